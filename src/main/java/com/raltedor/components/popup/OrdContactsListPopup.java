/*
 * Lists the order user's contacts, filtered on email, plus the user record itself, as a grid of
 * contact cards in a Popup. Each card carries the order id and an email address in its view tags;
 * tapping any card only closes the popup.
 */
package com.raltedor.components.popup;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.raltedor.MainApplication;
import com.raltedor.R;
import com.raltedor.components.display.list.UsrContactsListDisplay;
import com.raltedor.fragments.OrderFragment;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Tools;
import com.raltedor.includes.tools.ToolsRes;
import com.raltedor.includes.users.UsersDb;
import com.raltedor.views.LinearLayoutFloating;

import java.util.List;

public class OrdContactsListPopup {
    PopupWindow p           = null;
    OrderFragment fragment  = null;
    LinearLayout content;
    FdvContentValues order  = null;
    private LinearLayoutFloating _contacts_list;
    Popup popup;

    public OrdContactsListPopup(OrderFragment frg, FdvContentValues ord, ViewGroup parent) {
        fragment            = frg;
        order               = ord;

        LinearLayout wrap = new LinearLayout(MainApplication.getAppContext());
        LinearLayoutFloating contacts_list = new LinearLayoutFloating(MainApplication.getAppContext());
        wrap.setPadding(Tools.dip(10), Tools.dip(10), Tools.dip(10), Tools.dip(10));

        /* contacts_list */
        Bundle ext      = new Bundle();
        // Contacts are the users whose parent is the order's user, filtered further by the
        // email_isnt_null key.
        ext.putInt("parent_id", order.getAsInteger("user"));
        ext.putBoolean("email_isnt_null", true);
        List<FdvContentValues> list   = UsersDb.getInstance().get(ext);
        // The order's user is appended after its contacts when found; a null lookup adds nothing.
        FdvContentValues moi = UsersDb.getInstance().get_single(order.getAsInteger("user"));
        contacts_list.setCol( ToolsRes.getDim(R.integer.contact_grid_column) );
        if (moi != null) {
        	list.add(moi);
        }
        for (FdvContentValues contact : list) {
        	UsrContactsListDisplay display = new UsrContactsListDisplay();
        	View to_view = display.getView();
        	to_view.setTag(R.string.TAG_ORD_ID, order.getAsInteger("id"));
        	// Uses "email" when that key exists and is non-empty, otherwise "adr_email"; a contact
        	// whose email is "" therefore gets its adr_email.
        	to_view.setTag(R.string.TAG_USR_EMAIL, contact.getAsString((contact.containsKey("email") && !"".equals(contact.getAsString("email")) ) ? "email" : "adr_email"));
        	UsrContactsListDisplay.setData(display.getView(), contact);
        	// The listener reads the popup field at click time, so it is already assigned below
        	// even though it is still null while the cards are built.
        	to_view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					popup.close();
				}
			});
            contacts_list.addView(to_view);
        }
        wrap.addView(contacts_list);

        /* open window */
        popup = new Popup(ToolsRes.getString(R.string.get_receiver), ToolsRes.getString(R.string.yes), wrap);
        popup.shadow_is_clicable(true);
        popup.setInterface(new Popup.PopupInterface() {
			@Override
			public void onPopupShow() {
			}
			@Override
			public void onPopupClose() {
			}
		});
        popup.show(parent, false);
    }
}
