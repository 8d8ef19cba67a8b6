/*
 * Shows one invoice, chosen by the "id" argument: its total, an overdue warning, the customer
 * header, a grid of originating orders and a product table. onCreateView binds every view before
 * starting productsTableLoad, because the background task's completion writes into
 * products_content and the loader. The loaded rows go to InvProductsDisplay.displayPrdTable
 * together with this fragment and order_adapter. As OrdersAsyncTaskInterface, the fragment
 * receives the resulting order cursor in onOrdersAsyncTaskComplete, which fills the grid. If the
 * invoice cannot be found, no layout is inflated and null is returned.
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
import android.widget.TableLayout;
import android.widget.TextView;

import com.raltedor.R;
import com.raltedor.components.FragmentsSupervisor;
import com.raltedor.components.adapters.OrderAdapter;
import com.raltedor.components.asynctask.OrdersAsyncTask;
import com.raltedor.components.display.InvProductsDisplay;
import com.raltedor.includes.Const;
import com.raltedor.includes.fld.FldObjValuesDb;
import com.raltedor.includes.orders.OrdInvProductsDb;
import com.raltedor.includes.orders.OrdInvoicesDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.ToolsRes;
import com.raltedor.views.FdvScrollView;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class InvoiceFragment extends ParentFragment implements  OrdersAsyncTask.OrdersAsyncTaskInterface {

    /**
     * Stays 0 when the "id" argument is missing, and the lookup still runs with 0.
     */
    private Integer inv_id = 0;
    FrameLayout ord_products_loader;
    TableLayout products_content;
    LinearLayout tab_orders;
    GridView orders_list;
    OrderAdapter order_adapter;

    TextView ord_title;
    TextView ord_date;
    TextView ord_usr_title;
    TextView ord_usr_ref;

    /**
     * Only the most recent loading task is kept, so a reload can cancel the one before it.
     */
    productTableLoad productTableLoadasync;
    LayoutInflater inflater;
    FdvScrollView layout = null;
    FdvContentValues inv;


    public InvoiceFragment(){
        menu_select.add("1");
        menu_select.add("13");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.inflater = inflater;
        if(!getArguments().containsKey("id")){
            activity.getFragmentError();
        }else{
            inv_id = getArguments().getInt("id");
        }
        inv = OrdInvoicesDb.getInstance().get_single(inv_id);
        // A missing invoice shows the error fragment, and layout stays null.
        if(inv == null){
            activity.getFragmentError();
        }else{
            layout = (FdvScrollView) inflater.inflate(R.layout.fragment_invoice, container, false);

            TextView total_ttc = (TextView) layout.findViewById(R.id.ord_total);
            total_ttc.setText(Strings.viewPrice(inv.getAsDouble("total_ttc")));

            ord_products_loader = (FrameLayout) layout.findViewById(R.id.ord_products_loader);
            ord_products_loader.setVisibility(View.GONE);

            /*******  Delai de paiement dépassé  ********/
            if(inv.containsKey("inv_deadline_date") && !inv.getAsString("inv_deadline_date", "").equals("")){
                Calendar today = Calendar.getInstance();
                today.setTime(new Date());
                Date dl_date = Strings.convertDateEnToJava(inv.getAsString("inv_deadline_date"));
                // The warning appears only when the deadline parses, lies before now, and the paid
                // field is false. For example, a deadline of yesterday with no paid flag shows it;
                // an unparsable deadline does not.
                if(dl_date != null && dl_date.before(today.getTime()) && FldObjValuesDb.getInstance().getBoolean(inv_id, 0, 0, Const.FLD.INV_IS_PAID) == false){
                    LinearLayout warn = (LinearLayout)layout.findViewById(R.id.inv_deadline_warn);
                    warn.setVisibility(View.VISIBLE);
                }
            }

            products_content = (TableLayout)layout.findViewById(R.id.ord_products);

            ord_title = (TextView) layout.findViewById(R.id.ord_title);
            ord_date = (TextView) layout.findViewById(R.id.ord_date);
            ord_usr_title = (TextView) layout.findViewById(R.id.ord_usr_title);
            ord_usr_ref = (TextView) layout.findViewById(R.id.ord_usr_ref);
            /*******  Breadcrumb   *************/
            String ord_ref = (inv.getAsString("piece") != null)?inv.getAsString("piece"):inv.getAsString("id");
            breadcrumb = ToolsRes.getQuantityString(R.plurals.invoice_voucher, 1)+" n°"+ord_ref;
            activity.refreshBreadcrumb();
            ord_title.setText(breadcrumb);
            ord_date.setText(inv.getAsString("date"));
            String ord_usr_txt = inv.getAsString("inv_society");
            // A company name is preferred; a null or empty one falls back to "first last".
            if(ord_usr_txt == null || ord_usr_txt.equals("")){
                ord_usr_txt = inv.getAsString("inv_firstname")+" "+inv.getAsString("inv_lastname");
            }
            ord_usr_title.setText(ord_usr_txt);
            // The user id is stored on the view and read back at click time.
            ord_usr_title.setTag(R.string.TAG_USR_ID, inv.getAsInteger("usr_id"));
            ord_usr_title.setClickable(true);
            ord_usr_title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("id", (Integer) v.getTag(R.string.TAG_USR_ID));
                    bundle.putBoolean("arbo", true);
                    // The fragment stack is cleared before the user screen opens, with "arbo" set
                    // to true.
                    FragmentsSupervisor.removeAll();
                    FragmentsSupervisor.add(UserFragment.class, bundle);
                }
            });
            ord_usr_ref.setText(ToolsRes.getString(R.string.usr_ref)+" : "+inv.getAsString("usr_ref"));

            /*******   Commande d'origine  ************/
            tab_orders = (LinearLayout) layout.findViewById(R.id.tab_orders);
            orders_list = (GridView) layout.findViewById(R.id.orders_list);
            // The adapter starts with no cursor and is filled later by swapCursor in
            // onOrdersAsyncTaskComplete.
            order_adapter = new OrderAdapter(activity, null);
            order_adapter.setBackground(R.color.item_background);
            order_adapter.showUsrName(false);
            orders_list.setAdapter(order_adapter);
            orders_list.setOnItemClickListener(new GridView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Bundle bundle = new Bundle();
                    // Each grid item view is expected to carry its order id under TAG_ORD_ID.
                    bundle.putInt("id", (Integer) view.getTag(R.string.TAG_ORD_ID));
                    FragmentsSupervisor.add(OrderFragment.class, bundle);
                }
            });

            // Called last, because the task's callbacks use the views bound above.
            productsTableLoad();
        }
        return layout;
    }


    /************** Products table   *******************/

    public void productsTableLoad(){
        // A running load is cancelled first. AsyncTask then skips onPostExecute for it, so only
        // the newest load fills the table.
        if(productTableLoadasync != null)productTableLoadasync.cancel(true);
        productTableLoadasync = new productTableLoad();
        productTableLoadasync.execute();
    }

    private class productTableLoad extends AsyncTask<Void, Void, List<FdvContentValues>>{

        @Override
        protected void onPreExecute() {
            // The loader spinner stays visible from before the query until the table is drawn.
            ord_products_loader.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<FdvContentValues> doInBackground(Void... params) {
            Bundle bundle = new Bundle();
            bundle.putInt("inv_id", inv_id);
            return OrdInvProductsDb.getInstance().get(bundle);
        }

        @Override
        protected void onPostExecute(List<FdvContentValues> products) {
            InvProductsDisplay.displayPrdTable(InvoiceFragment.this, inv, products, products_content, order_adapter);
            ord_products_loader.setVisibility(View.GONE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The column count is re-read from resources, so it follows the new orientation.
        orders_list.setNumColumns(ToolsRes.getDim(R.integer.orders_grid_column));
        orders_list.invalidateViews();
    }

    @Override
    public void onOrdersAsyncTaskStart(int id, Boolean init) {

    }

    @Override
    public void onOrdersAsyncTaskComplete(int id, Cursor orders, int orders_total, Boolean is_end) {
        // The orders tab is shown only when at least one order exists, and nothing here hides it
        // again.
        if(orders.getCount() > 0)tab_orders.setVisibility(View.VISIBLE);
        order_adapter.swapCursor(orders);
    }
}
