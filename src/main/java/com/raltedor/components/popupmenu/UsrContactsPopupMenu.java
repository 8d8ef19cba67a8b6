/*
 * Shows a one-item popup for a contact row that starts an email to that user. The user id is read
 * from the view's TAG_USR_ID tag once, in the constructor, and is used when the item is chosen.
 */
package com.raltedor.components.popupmenu;

import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;

import com.raltedor.R;
import com.raltedor.components.popup.SendMailPopup;
import com.raltedor.includes.Const;
import com.raltedor.includes.tools.Tools;
import com.raltedor.includes.tools.ToolsRes;

public class UsrContactsPopupMenu implements PopupMenu.OnMenuItemClickListener {
    View view;
    PopupMenu popupMenu;

    /**
     * Any id of 0 or less is treated as a contact with no address to mail.
     */
    int usr_id = 0;

    public UsrContactsPopupMenu(View view) {
        usr_id = (int) view.getTag(R.string.TAG_USR_ID);

        popupMenu = new PopupMenu(Const.main_activity, view);
    }

    public void show() {
        popupMenu.getMenu().add(1, 1, 1, ToolsRes.getString(R.string.action_send_email));

        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        if (item.getItemId() == 1) // send email
        {
            // A positive id goes into a bundle under "usr_id" for SendMailPopup; otherwise an
            // error alert says the contact has no email.
            if (usr_id > 0) {
                Bundle bundle = new Bundle();
                bundle.putInt("usr_id", usr_id);

                SendMailPopup popup = new SendMailPopup(bundle);
            } else {
                Tools.alertError(ToolsRes.getString(R.string.contact_has_no_email));
            }
        }
        popupMenu.dismiss();

        return false;
    }


}
