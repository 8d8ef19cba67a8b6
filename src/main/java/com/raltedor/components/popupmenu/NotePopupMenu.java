/*
 * Shows an edit/delete popup for one note row and acts on the choice, taking the note id from the
 * row view's TAG_NOTE_ID tag. show() adds the two items and registers this object as the handler.
 * Editing is handed to the host through NotePopupMenuInterface with the id and the view. Deleting
 * first asks for confirmation, then removes the row from FldObjNotesDb.
 */
package com.raltedor.components.popupmenu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.raltedor.MainActivity;
import com.raltedor.R;
import com.raltedor.includes.fld.FldObjNotesDb;
import com.raltedor.includes.tools.Tools;
import com.raltedor.includes.tools.ToolsRes;

public class NotePopupMenu  implements PopupMenu.OnMenuItemClickListener {
    ViewGroup view;
    NotePopupMenuInterface fragment;
    PopupMenu popupMenu;

    MainActivity activity;

    public NotePopupMenu(MainActivity activity, ViewGroup view, NotePopupMenuInterface fragment) {

        this.activity = activity;
        this.view = view;
        this.fragment = fragment;

        popupMenu = new PopupMenu(activity, view);
    }

    public void show() {

        // Ids 1 and 2 must match the cases in onMenuItemClick.
        popupMenu.getMenu().add(1, 1, 1, ToolsRes.getString(R.string.action_edit));
        popupMenu.getMenu().add(1, 2, 2, ToolsRes.getString(R.string.action_delete));

        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        switch (item.getItemId()) {
            case 1: // edit note

                // The tag must hold an Integer; the same row view is passed along with the id.
                fragment.OnEditNote((Integer) view.getTag(R.string.TAG_NOTE_ID), view);

                break;

            case 2: // delete note

                // The dialog does not block: the popup is dismissed right away, and the delete
                // happens only when yes is tapped.
                new AlertDialog.Builder(activity)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(ToolsRes.getString(R.string.comment_del_confirm))
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // The tag is unboxed to int, so it must be set. A failed delete
                                // shows an error alert instead of calling OnDeleteNote.
                                boolean ret = FldObjNotesDb.getInstance().del_row((int) view.getTag(R.string.TAG_NOTE_ID));

                                if (ret)
                                    fragment.OnDeleteNote();
                                else
                                    Tools.alertError(ToolsRes.getString(R.string.comment_del_error));

                            }
                        })
                        .show();

                break;
        }

        // Reached after any choice; returning false reports the click as not consumed.
        popupMenu.dismiss();
        return false;
    }
}
