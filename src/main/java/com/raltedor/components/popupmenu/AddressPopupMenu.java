/*
 * Builds and handles the popup menu for one address row, whose id is read from the row view's
 * TAG_ADR_ID tag. After construction the caller may set the selectable and deletable flags, then
 * calls show(), which fills the menu and registers this object as its click handler. A choice
 * either reports back through the AddressPopupMenuInterface callbacks, opens the address editor,
 * opens a map, or asks for confirmation before deleting the stored row.
 */
package com.raltedor.components.popupmenu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;

import com.raltedor.R;
import com.raltedor.components.FragmentsSupervisor;
import com.raltedor.fragments.AddressFragment;
import com.raltedor.includes.Const;
import com.raltedor.includes.tools.Tools;
import com.raltedor.includes.tools.ToolsIntent;
import com.raltedor.includes.tools.ToolsRes;
import com.raltedor.includes.users.UsersAddressDb;

public class AddressPopupMenu implements PopupMenu.OnMenuItemClickListener, AddressFragment.AddressFragmentListener {
    View view;
    AddressPopupMenuInterface fragment;
    PopupMenu popupMenu;

    /**
     * When true, show() adds item 1 (select); it is off by default.
     */
    Boolean isSelectable = false;
    /**
     * When true, show() adds item 4 (delete); it is on by default.
     */
    Boolean isDeletable = true;

    public AddressPopupMenu(View view, AddressPopupMenuInterface fragment) {

        this.view = view;
        this.fragment = fragment;

        // The popup is anchored to the row view, but its context is the shared main activity held
        // in Const.
        popupMenu = new PopupMenu(Const.main_activity, view);
    }

    public void setSelectable(Boolean selectable) {
        isSelectable = selectable;
    }

    public void setDeletable(Boolean deletable) {
        isDeletable = deletable;
    }

    /**
     * The flags are read only here, so they must be set before this call. Item ids 1 to 4 match
     * the cases in onMenuItemClick and also fix the display order, so a hidden item leaves a gap
     * rather than renumbering the others.
     */
    public void show() {

        if (isSelectable)
            popupMenu.getMenu().add(1, 1, 1, ToolsRes.getString(R.string.adr_select_this));
        popupMenu.getMenu().add(1, 2, 2, ToolsRes.getString(R.string.action_edit));
        popupMenu.getMenu().add(1, 3, 3, ToolsRes.getString(R.string.action_see_on_map));
        if (isDeletable)
            popupMenu.getMenu().add(1, 4, 4, ToolsRes.getString(R.string.action_delete));

        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        Tools.log(" item id : " + item.getItemId());

        switch (item.getItemId()) {

            case 1: // select this address
                // The tag is cast to Integer, so a missing tag reaches the listener as null; the
                // other cases unbox it to int and need it to be set.
                Integer adr_id = (Integer) view.getTag(R.string.TAG_ADR_ID);

                fragment.OnSelectAddress(adr_id);
                break;

            case 2: // edit address

                Bundle args = new Bundle();
                args.putInt("id", (int) view.getTag(R.string.TAG_ADR_ID));
                ((AddressFragment) FragmentsSupervisor.add(AddressFragment.class, args)).setListener(this);
                break;

            case 3: // show address on map
                int item_id = (int) view.getTag(R.string.TAG_ADR_ID);
                // Only a non-empty cursor opens the map. The finally block closes the cursor even
                // if building the text or opening the map throws.
                Cursor c = UsersAddressDb.getInstance().get(item_id);

                try {
                    if (c != null && c.getCount() > 0) {
                        c.moveToFirst();

                        String address = "";

                        // The parts are joined with single spaces, and a null second or third
                        // line is skipped.
                        address = c.getString(c.getColumnIndex("address1"));
                        // For example, address1 "1 Main St", address2 null, address3 "Bldg C",
                        // zipcode "75001", city "Paris" and country "France" give "1 Main St Bldg
                        // C 75001 Paris France".
                        address += optionalPart(c, "address2");
                        address += optionalPart(c, "address3");
                        address += " " + c.getString(c.getColumnIndex("zipcode"));
                        address += " " + c.getString(c.getColumnIndex("city"));
                        address += " " + c.getString(c.getColumnIndex("country"));

                        ToolsIntent.openMap(address);
                    }
                } finally {
                    if (c != null)
                        c.close();
                }
                break;

            case 4: // remove address

                // confirm
                new AlertDialog.Builder(Const.main_activity)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(ToolsRes.getString(R.string.adr_del_confirm))
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // The id tag is read again when yes is tapped. On success the host
                                // is notified through OnDeleteAddress; otherwise an error alert is
                                // shown.
                                boolean ret = UsersAddressDb.getInstance().del_row((int) view.getTag(R.string.TAG_ADR_ID));

                                if (ret)
                                    fragment.OnDeleteAddress();
                                else
                                    Tools.alertError(ToolsRes.getString(R.string.adr_del_error));
                            }
                        })
                        .show();

                break;
        }

        // Every choice ends here and closes the menu. Returning false reports the click as not
        // consumed.
        popupMenu.dismiss();

        return false;
    }

    /**
     * Forwards the id handed back by the address editor as a selection, whatever the mode.
     */
    @Override
    public void OnAddressFragmentFinish(Integer mode, Integer adrid) {
        fragment.OnSelectAddress(adrid);
    }

    /**
     * Returns the column's value with a leading space, or an empty string when it is null, so a
     * missing line adds neither text nor an extra space.
     */
    private static String optionalPart(Cursor c, String column) {
        String value = c.getString(c.getColumnIndex(column));
        return value == null ? "" : " " + value;
    }
}
