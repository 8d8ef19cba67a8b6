/*
 * Shows a one-item popup for a report row. When delete is chosen, it passes the report id from the
 * view's TAG_REPORT_ID tag to the host's onDeleteReport, which does the deletion.
 */
package com.raltedor.components.popupmenu;

import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.raltedor.R;
import com.raltedor.includes.Const;
import com.raltedor.includes.tools.ToolsRes;

public class ReportPopupMenu implements PopupMenu.OnMenuItemClickListener {
    ViewGroup view;
    ReportPopupMenuInterface mInterface;
    PopupMenu popupMenu;

    public ReportPopupMenu(ViewGroup view, ReportPopupMenuInterface mInterface) {

        this.view = view;
        this.mInterface = mInterface;

        popupMenu = new PopupMenu(Const.main_activity, view);
    }

    public void show() {

        popupMenu.getMenu().add(1, 1, 1, ToolsRes.getString(R.string.action_delete));

        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.show();

    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        // Id 1 is the only item show() adds. The tag is unboxed to int, so it must be set.
        if (item.getItemId() == 1)  // delete report
            mInterface.onDeleteReport((int) view.getTag(R.string.TAG_REPORT_ID));

        popupMenu.dismiss();

        return false;
    }
}
