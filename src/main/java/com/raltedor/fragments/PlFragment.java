/*
 * Shows one preparation voucher. onCreateView loads the voucher record by its "id" argument, fills
 * the header, total and customer block, and makes the order and delivery-list grids open their own
 * fragments. It then starts the productsLoad task, which reads the voucher's product rows off the
 * UI thread. When the rows arrive, the task collects their order ids, builds the address block
 * from the first of them, and passes the rows to InvProductsDisplay together with the order
 * adapter. Order rows arrive separately through onOrdersAsyncTaskComplete. The views found in
 * onCreateView and _ord_ids are shared state, so addressLoad and the task callbacks rely on
 * onCreateView having found a voucher first.
 */
package com.raltedor.fragments;

import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TableLayout;
import android.widget.TextView;

import com.raltedor.R;
import com.raltedor.components.FragmentsSupervisor;
import com.raltedor.components.adapters.BlAdapter;
import com.raltedor.components.adapters.OrderAdapter;
import com.raltedor.components.asynctask.OrdersAsyncTask;
import com.raltedor.components.display.AdrDisplay;
import com.raltedor.components.display.InvProductsDisplay;
import com.raltedor.includes.Const;
import com.raltedor.includes.orders.OrdPlDb;
import com.raltedor.includes.orders.OrdPlProductsDb;
import com.raltedor.includes.orders.OrdersDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.ToolsRes;
import com.raltedor.views.FdvScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the OrdersAsyncTask callback, so order query results can be swapped into
 * _order_adapter.
 */
public class PlFragment extends ParentFragment implements OrdersAsyncTask.OrdersAsyncTaskInterface {
    /**
     * Stays 0 when the "id" argument is absent, and get_single is still called with that 0.
     */
    private Integer                     _pl_id = 0;
    /**
     * Voucher record. It is null when no voucher matches _pl_id, and in that case no view is
     * built.
     */
    private FdvContentValues            _pl;

    private BlAdapter                   _bl_adapter;
    private OrderAdapter                _order_adapter;
    /**
     * Holds the running product load so productsLoad can cancel it before starting another.
     */
    private productsLoad                _product_load;

    private FdvScrollView               _layout = null;
    private GridView                    _orders_list;
    private FrameLayout                 _ord_products_loader;
    private TableLayout                 _products_content;
    private LinearLayout                _address_content;
    private TextView                    _address_title;
    private GridView                    _bl_list;
    /**
     * Order ids gathered from product rows with a positive ord_id. Entries are appended on every
     * completed load and never removed, so three products of one order add that id three times.
     */
    private List<Integer>               _ord_ids = new ArrayList<>();

    public PlFragment()
    {
        this.menu_select.add("1");          /* Select left menu */
        this.menu_select.add("15");         /* Select primary tab */
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Bundle arg = getArguments();

        /* ************************************************
         * Get preparation voucher informations
         * ************************************************ */
        if (!arg.containsKey("id"))
            activity.getFragmentError();
        else
            _pl_id = arg.getInt("id");

        // Looked up even when the error branch above ran, so a missing argument means a lookup of
        // voucher 0.
        _pl = OrdPlDb.getInstance().get_single(_pl_id);

        // On failure only the error is reported; _layout stays null and that null is what
        // onCreateView returns.
        if (_pl == null)
            activity.getFragmentError();
        else
        {
            _layout = (FdvScrollView)inflater.inflate(R.layout.fragment_pl, container, false);

            // The displayed total follows the global display mode: total_ttc when is_ttc() is
            // true, otherwise total_ht.
            if (Const.DISPLAY.is_ttc())
                ((TextView)_layout.findViewById(R.id.ord_total)).setText(Strings.viewPrice(_pl.getAsDouble("total_ttc")));
            else
                ((TextView)_layout.findViewById(R.id.ord_total)).setText(Strings.viewPrice(_pl.getAsDouble("total_ht")));

            /* ************************************************
             * Init products table
             * ************************************************ */
            _ord_products_loader    = (FrameLayout)_layout.findViewById(R.id.ord_products_loader);
            // The loader starts hidden; the products task shows it in onPreExecute and hides it
            // again once the rows are displayed.
            _ord_products_loader.setVisibility(View.GONE);
            _products_content       = (TableLayout)_layout.findViewById(R.id.ord_products);

            /* ************************************************
             * Init header details
             * ************************************************ */
            String piece_ref = (_pl.getAsString("piece") != null ? _pl.getAsString("piece") : _pl.getAsString("id"));

            // The title is the singular plural form plus " n°" and the piece reference, falling
            // back to the id when piece is null (piece null, id 42 gives "... n°42"). It is stored
            // in breadcrumb before refreshBreadcrumb so the activity shows the same text.
            breadcrumb = ToolsRes.getQuantityString(R.plurals.preparation_voucher, 1) + " n°" + piece_ref;
            activity.refreshBreadcrumb();

            ((TextView)_layout.findViewById(R.id.ord_title)).setText(breadcrumb);
            ((TextView)_layout.findViewById(R.id.ord_date)).setText(_pl.getAsString("date"));

            /* ************************************************
             * Init customer informations
             * ************************************************ */
            String inv_society = _pl.getAsString("inv_society");
            // A null or empty inv_society falls back to firstname, a space and lastname; a
            // non-empty society name always takes precedence.
            String usr_name = (inv_society == null || inv_society.equals("") ? _pl.getAsString("inv_firstname") + " " + _pl.getAsString("inv_lastname") : inv_society);

            TextView usr_title  = (TextView)_layout.findViewById(R.id.ord_usr_title);
            usr_title.setText(usr_name);
            // The user id travels on the view tag, so the click handler reads it from v rather
            // than from _pl.
            usr_title.setTag(R.string.TAG_USR_ID, _pl.getAsInteger("usr_id"));
            usr_title.setClickable(true);
            usr_title.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    Bundle arg = new Bundle();
                    arg.putInt("id", (Integer)v.getTag(R.string.TAG_USR_ID));
                    arg.putBoolean("arbo", true);

                    // The fragment stack is cleared first, so the user screen opens as a new root
                    // with "arbo" set instead of on top of this voucher.
                    FragmentsSupervisor.removeAll();
                    FragmentsSupervisor.add(UserFragment.class, arg);
                }
            });

            ((TextView)_layout.findViewById(R.id.ord_usr_ref)).setText(ToolsRes.getString(R.string.usr_ref) + " : " + _pl.getAsString("usr_ref"));

            /* ************************************************
             * Init orders list
             * ************************************************ */
            _address_title   = (TextView)_layout.findViewById(R.id.address_title);
            _address_content = (LinearLayout)_layout.findViewById(R.id.address_content);

            _orders_list = (GridView)_layout.findViewById(R.id.orders_list);
            // Created without a cursor; rows appear only once onOrdersAsyncTaskComplete swaps one
            // in.
            _order_adapter = new OrderAdapter(activity, null);
            _order_adapter.setBackground(R.color.item_background);
            _order_adapter.showUsrName(false);
            _orders_list.setAdapter(_order_adapter);
            _orders_list.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id)
                {
                    Bundle arg = new Bundle();
                    // The order id is read from the tapped item's TAG_ORD_ID tag, so the adapter's
                    // row views must carry it; OrderFragment is pushed on top of this one.
                    arg.putInt("id", (Integer) v.getTag(R.string.TAG_ORD_ID));

                    /* **********************************************
                     * Init FragmentOrder
                     * ********************************************** */
                    FragmentsSupervisor.add(OrderFragment.class, arg);
                }
            });

            /* ************************************************
             * Init bl list
             * ************************************************ */
            _bl_list = (GridView)_layout.findViewById(R.id.bl_list);
            _bl_adapter = new BlAdapter(null);
            _bl_adapter.setBackground(R.color.item_background);
            _bl_adapter.showUsrName(false);
            _bl_list.setAdapter(_bl_adapter);
            _bl_list.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id)
                {
                    Bundle arg = new Bundle();
                    // Delivery-list rows are read through the same TAG_ORD_ID tag key as order
                    // rows, and that value opens BlFragment.
                    arg.putInt("id", (Integer) v.getTag(R.string.TAG_ORD_ID));

                    /* **********************************************
                     * Init FragmentBl
                     * ********************************************** */
                    FragmentsSupervisor.add(BlFragment.class, arg);
                }
            });

            /* ************************************************
             * Init products load
             * ************************************************ */
            this.productsLoad();
        }

        // Null when the voucher could not be loaded.
        return _layout;
    }

    /**
     * cancel(true) on the previous AsyncTask keeps its onPostExecute from running, so only the
     * newest load fills the table.
     */
    public void productsLoad() {
        if (_product_load != null)
            _product_load.cancel(true);

        _product_load = new productsLoad();
        _product_load.execute();
    }

    /**
     * Init address content
     */
    private void addressLoad()
    {
        // Returns early when no main activity is set, since every view below is built with it as
        // its Context.
        if (Const.main_activity == null)
            return;

        LayoutParams param;

        /* ********************************************
         * Clean if necessary
         * ******************************************** */
        _address_content.removeAllViews();

        /* ********************************************
         * Set visibility
         * ******************************************** */
        if (_ord_ids.size() == 0)
        {
            _address_title.setVisibility(View.GONE);
            _address_content.setVisibility(View.GONE);
            return;
        }

        _address_title.setVisibility(View.VISIBLE);
        _address_content.setVisibility(View.VISIBLE);

        // Only the first collected order supplies the billing and shipping addresses; later ids do
        // not affect this block.
        FdvContentValues order = OrdersDb.getInstance().getSingle(_ord_ids.get(0));

        /* ********************************************
         * Add layout container
         * ******************************************** */
        LinearLayout container = new LinearLayout(Const.main_activity);
        param = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        container.setLayoutParams(param);
        container.setOrientation(LinearLayout.VERTICAL);

        /* ********************************************
         * Add row container
         * ******************************************** */
        LinearLayout row_container = new LinearLayout(Const.main_activity);
        row_container.setOrientation(LinearLayout.HORIZONTAL);
        // A weight sum of 2, with each column at weight 1 and width 0, gives the billing and
        // shipping columns half the row each.
        row_container.setWeightSum(2);
        row_container.setLayoutParams(param);
        container.addView(row_container);

        /* ********************************************
         * Add Column container (Billing address)
         * ******************************************** */
        param  = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
        // One LayoutParams instance is shared by both columns, so the 10-pixel right margin
        // applies to the shipping column as well.
        param.weight = 1;
        param.rightMargin = 10;

        LinearLayout col_container = AdrDisplay.showPieceAdrInv(order);
        col_container.setLayoutParams(param);

        row_container.addView(col_container);

        /* ********************************************
         * Add Column container (Shipping address)
         * ******************************************** */
        col_container = AdrDisplay.showPieceAdrDlv(order);
        col_container.setLayoutParams(param);

        row_container.addView(col_container);

        /* ********************************************
         * Final add
         * ******************************************** */
        _address_content.addView(container);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        /* **********************************************
         * onConfigurationChanged update
         * ********************************************** */
        _orders_list.setNumColumns(ToolsRes.getDim(R.integer.orders_grid_column));
        // Only the orders grid gets the new column count; invalidateViews redraws its existing
        // rows with it.
        _orders_list.invalidateViews();
    }

    @Override
    public void onOrdersAsyncTaskStart(int id, Boolean refresh)
    {

    }

    @Override
    public void onOrdersAsyncTaskComplete(int id, Cursor orders, int result_count, Boolean list_end)
    {
        // The orders tab is only ever shown here, never hidden, so an empty cursor leaves it as
        // the layout declares it.
        if (orders.getCount() > 0)
            _layout.findViewById(R.id.tab_orders).setVisibility(View.VISIBLE);

        // The cursor is swapped in even when it is empty, so the grid shows the latest result.
        _order_adapter.swapCursor(orders);
    }

    /******************************************************************************
     * productsLoad
     *      Load products into the products table
     ******************************************************************************/
    private class productsLoad extends AsyncTask<Void, Void, List<FdvContentValues>> {
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the query, so the loader is visible while
            // doInBackground works.
            _ord_products_loader.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<FdvContentValues> doInBackground(Void... params) {
            // Runs off the UI thread and only queries the database; _pl_id is already fixed when
            // the task starts.
            return OrdPlProductsDb.getInstance().get(_pl_id);
        }

        @Override
        protected void onPostExecute(List<FdvContentValues> pl_products) {

            // Addresses are rebuilt only when rows came back; with none, the address block is left
            // as it was.
            if (pl_products.size() > 0)
            {
                for (FdvContentValues product : pl_products)
                {
                    // Rows whose ord_id is 0 or below add no id.
                    if (product.getAsInteger("ord_id") > 0)
                        _ord_ids.add(product.getAsInteger("ord_id"));
                }

                // Called after the ids are collected, because addressLoad reads _ord_ids.get(0).
                addressLoad();
            }

            // The table is drawn even for an empty list; this fragment and _order_adapter are
            // passed along with the voucher record.
            InvProductsDisplay.displayPrdTable(PlFragment.this, _pl, pl_products, _products_content, _order_adapter);
            _ord_products_loader.setVisibility(View.GONE);
        }
    }
}
