/*
 * Lets the user choose the delivery address of an order. It needs non-zero usr_id and ord_id
 * arguments, lists that user's addresses through AddressAsyncTask and embeds an AddressFragment as
 * a child. A pick from an address's popup menu and a finish reported by the child both end in
 * OnSelectAddress. That method stores the address on the order, sends a broadcast for that order
 * and goes back.
 */
package com.raltedor.fragments;

import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raltedor.R;
import com.raltedor.components.asynctask.AddressAsyncTask;
import com.raltedor.components.display.list.AddressListDisplay;
import com.raltedor.components.popupmenu.AddressPopupMenu;
import com.raltedor.components.popupmenu.AddressPopupMenuInterface;
import com.raltedor.includes.orders.OrdersDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Tools;
import com.raltedor.includes.tools.ToolsRes;
import com.raltedor.includes.users.UsersDb;
import com.raltedor.views.LinearLayoutFloating;

public class OrderAddressFragment extends ParentFragment implements AddressPopupMenuInterface, AddressFragment.AddressFragmentListener, AddressAsyncTask.AddressAsyncTaskInterface
{

    private Integer usr_id = 0;
    private Integer ord_id = 0;
    private FdvContentValues user;
    LinearLayoutFloating address_list;

    public OrderAddressFragment()
    {
        breadcrumb = ToolsRes.getString(R.string.address);
        menu_select.add("1");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (getArguments().containsKey("usr_id")) {
            usr_id = getArguments().getInt("usr_id");
        }
        if (getArguments().containsKey("ord_id")) {
            ord_id = getArguments().getInt("ord_id");
        }

        View layout = null;

        // Either id left at 0 means a missing argument, and a null view is returned after the
        // error.
        if (usr_id.equals(0) || ord_id.equals(0)) {
            activity.getFragmentError();
            return layout;
        }

        layout =  inflater.inflate(R.layout.fragment_order_address, container, false);

        // Récuperation des informations utilisateur
        user = UsersDb.getInstance().get_single(usr_id);

        // Si l'utilisateur n'existe pas, erreur
        if (user.size() == 0) {
            // Execution goes on after the error, and the layout is still built and returned.
            activity.getFragmentError();
        }

        address_list = (LinearLayoutFloating) layout.findViewById(R.id.address_list);
        // The column count comes from a resource so it can differ by configuration;
        // onConfigurationChanged applies it again.
        address_list.setCol(ToolsRes.getDim(R.integer.address_grid_column));

        loadAddress();

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        Bundle arg = getArguments();
        // This puts order_wrap into this fragment's own arguments Bundle, which is then handed to
        // the child as is, so the child also gets usr_id and ord_id.
        arg.putBoolean("order_wrap", true);
        AddressFragment address_fragment = new AddressFragment();
        // Makes the child report back through OnAddressFragmentFinish.
        address_fragment.setListener(this);
        address_fragment.setArguments(arg);
        ft.add(layout.findViewById(R.id.addressFragment).getId(), address_fragment);
        ft.commit();

        return layout;
    }

    private void loadAddress()
    {
        Bundle adrloader_bundle = new Bundle();
        adrloader_bundle.putInt("usr_id", usr_id);

        AddressAsyncTask adr_async_task = new AddressAsyncTask(this, adrloader_bundle);
        adr_async_task.execute();
    }

    @Override
    public void OnSelectAddress(Integer adr_id) {
        // On failure the order is left as it was and the screen stays open. On success the
        // broadcast "OrderFragment-" plus the order id, for example "OrderFragment-57", is sent
        // before going back.
        if (!OrdersDb.getInstance().address_delivery_set(ord_id, adr_id)) {
            Tools.alertError(ToolsRes.getString(R.string.ord_address_swap_error));
        } else {
            activity.sendBroadcast("OrderFragment-" + ord_id);
            activity.onBackPressed();
        }
    }
    @Override
    public void OnDeleteAddress() {
        // A deleted address is dropped by reloading the whole list.
        loadAddress();
    }
    @Override
    public void OnAddressFragmentFinish(Integer result_code, Integer adr_id) {
        // result_code is not checked, and adr_id is applied exactly as a pick from the list would
        // be.
        OnSelectAddress(adr_id);
    }
    @Override
    public void onAddressAsyncTaskStart() {}
    @Override
    public void onAddressAsyncTaskComplete(Cursor cursor) {
        // address_list is cleared, then one view is added per address. The loop stops once i
        // passes 100, i.e. after 102 addresses.
        address_list.removeAllViews();
        if (cursor.getCount() > 0) {
            int i = 0;
            while (cursor.moveToNext()) {
                AddressListDisplay add = new AddressListDisplay();
                View v = add.getView();
                AddressListDisplay.setData(v, cursor);

                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AddressPopupMenu mPopupMenu = new AddressPopupMenu(view, OrderAddressFragment.this);
                        mPopupMenu.setSelectable(true);
                        // The popup can select the address but cannot delete it when its tag
                        // matches the user's invoice address.
                        if (user.getAsInteger("adr_invoices").equals((Integer) view.getTag(R.string.TAG_ADR_ID))) {
                            mPopupMenu.setDeletable(false);
                        }
                        mPopupMenu.show();
                    }
                });

                address_list.addView(v);
                if (i > 100) {
                    break;
                }
                i++;
            }
        }
        // This callback closes the cursor after the views are built, whether or not it had rows.
        cursor.close();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        address_list.setCol(ToolsRes.getDim(R.integer.address_grid_column));
        address_list.invalidate();
    }
}
