/*
 * Shows one order model with its priced product lines, and a button that turns the model into an
 * order. onCreateView reads the "id" argument, loads the order row into _ord, builds the header
 * and the button, then starts productsLoad. That task reads the order's lines off the UI thread
 * and keeps only those the catalogue query returns. It prices each kept line and adds the line
 * totals into _ord, so _ord is written in the background and read again only in onPostExecute,
 * which fills the table and the total.
 */
package com.raltedor.fragments;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.raltedor.MainActivity;
import com.raltedor.R;
import com.raltedor.components.display.InvProductsDisplay;
import com.raltedor.includes.Const;
import com.raltedor.includes.catalog.ProductsDb;
import com.raltedor.includes.catalog.prices.PricesDb;
import com.raltedor.includes.orders.OrdProductsDb;
import com.raltedor.includes.orders.OrdersDb;
import com.raltedor.includes.other.ConfigDb;
import com.raltedor.includes.tools.CursorDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.ToolsRes;
import com.raltedor.views.FdvScrollView;
import com.raltedor.views.IcBtnView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrdModelFragment extends ParentFragment {

    /**
     * Stays 0 when the "id" argument is missing, and getSingle is still called with it after the
     * error is raised.
     */
    private Integer _ord_id = 0;
    private FdvScrollView _layout = null;

    private FdvContentValues _ord;

    private TextView _ord_total;
    private FrameLayout _ord_products_loader;
    private TableLayout _products_content;
    private productsLoad _product_load;
    List<FdvContentValues> _products_list;

    IcBtnView _btn_model_order;


    public OrdModelFragment() {
        menu_select.add("1");
        menu_select.add("11");
        menu_select.add("113");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Id commande
        if (! getArguments().containsKey("id")) {
            // Execution goes on after this call, with _ord_id still 0.
            activity.getFragmentError();
        } else {
            _ord_id = getArguments().getInt("id");
        }

        _ord = OrdersDb.getInstance().getSingle(_ord_id);
        // When no order row is found, _layout stays null and onCreateView returns null.
        if(_ord == null)  {
            activity.getFragmentError();
        } else {
            _layout = (FdvScrollView) inflater.inflate(R.layout.fragment_order_model, container, false);

            _ord_total = (TextView) _layout.findViewById(R.id.ord_total);
            _btn_model_order = (IcBtnView) _layout.findViewById(R.id.btn_create_order);
            // Only one of the two buttons is made visible. With a non-zero Const.ord_id it is the
            // add-to-order button, which passes this model to addOrderFromModel; otherwise it is
            // the create-order button, which calls addOrder with this model's id.
            if (Const.ord_id != 0) {
                _btn_model_order = (IcBtnView) _layout.findViewById(R.id.btn_add_to_order);
                _btn_model_order.setVisibility(View.VISIBLE);
                _btn_model_order.setOnClickListener(new android.view.View.OnClickListener()
                {
                    @Override
                    public void onClick(final android.view.View v)
                    {
                        // Once addOrderFromModel reports completion, the callback runs
                        // OrdProductsAddAsyncTaskComplete on the main activity.
                        Const.main_activity.addOrderFromModel(_ord_id, new MainActivity.addOrderFromModelInterface() {
                            @Override
                            public void onComplete() {
                                Const.main_activity.OrdProductsAddAsyncTaskComplete();
                            }
                        });
                    }
                });
            } else {
                _btn_model_order = (IcBtnView) _layout.findViewById(R.id.btn_create_order);
                _btn_model_order.setVisibility(View.VISIBLE);
                _btn_model_order.setOnClickListener(new android.view.View.OnClickListener()
                {
                    @Override
                    public void onClick(final android.view.View v)
                    {
                        Const.main_activity.addOrder(true, _ord_id);
                    }
                });
            }

            _ord_products_loader = (FrameLayout) _layout.findViewById(R.id.ord_products_loader);
            _ord_products_loader.setVisibility(View.GONE);
            _products_content = (TableLayout) _layout.findViewById(R.id.ord_products);

            // The breadcrumb is the model label plus the order's ref, and it must be set before
            // refreshBreadcrumb so the activity shows it; the same text is reused as the page
            // title.
            breadcrumb = ToolsRes.getString(R.string.ord_model);
            breadcrumb += " " + _ord.getAsString("ref");
            activity.refreshBreadcrumb();

            ((TextView) _layout.findViewById(R.id.ord_title)).setText(breadcrumb);
            ((TextView) _layout.findViewById(R.id.ord_desc)).setText(_ord.getAsString("comments"));

            // Started last because the task touches _ord_products_loader, _products_content and
            // _ord_total, which must already be bound.
            productsLoad();
        }

        return _layout;
    }

    /**
     * Cancels any earlier task so two loads do not both render; a cancelled AsyncTask does not run
     * onPostExecute.
     */
    public void productsLoad() {
        if(_product_load != null) {
            _product_load.cancel(true);
        }
        _product_load = new productsLoad();
        _product_load.execute();
    }


    // AsyncTask chargement des produits
    private class productsLoad extends AsyncTask<Void, Void, List<FdvContentValues>> {

        @Override
        protected void onPreExecute() {
            _ord_products_loader.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<FdvContentValues> doInBackground(Void... voids) {
            // Récuperation des produits de la commande
            Cursor cursor = OrdProductsDb.getInstance().get(_ord_id);
            // Order lines are keyed by product id; when two lines share an id, the later one
            // replaces the earlier in the map.
            List<FdvContentValues> ord_products_data = CursorDb.toArray(cursor);
            cursor.close();
            Map<Integer, FdvContentValues> ord_products_hashmap = new HashMap<Integer, FdvContentValues>();
            for(FdvContentValues oProduct : ord_products_data) {
                ord_products_hashmap.put(oProduct.getAsInteger("id"), oProduct);
            }

            Bundle bundle_cat_prd = new Bundle();
            // The catalogue query is limited to the ids found in the order and starts at the root
            // category with child categories included. It asks for orderable products only, and
            // for published ones only when the fdv_ord_mdl_prd_published setting is true, which is
            // its default. Lines whose product the query does not return are left out of the list
            // and of the totals.
            bundle_cat_prd.putIntegerArrayList("ids", new ArrayList<Integer>(ord_products_hashmap.keySet()));
            bundle_cat_prd.putInt("cat", ConfigDb.getInt("cat_root"));
            bundle_cat_prd.putBoolean("catchilds", true);
            bundle_cat_prd.putBoolean("childs", true);
            bundle_cat_prd.putBoolean("orderable", true);
            if (ConfigDb.getBoolean("fdv_ord_mdl_prd_published", true)) {
                bundle_cat_prd.putBoolean("publish", true);
            }

            Cursor prd_cursor = ProductsDb.getInstance().get(bundle_cat_prd);
            List<FdvContentValues> prd_data = CursorDb.toArray(prd_cursor);
            prd_cursor.close();

            List<FdvContentValues> list = new ArrayList<FdvContentValues>();
            // The totals below add up the lines priced here, from zero.
            _ord.put("total_ht", 0d);
            _ord.put("total_ttc", 0d);
            for (FdvContentValues usr_product : prd_data) {
                // The order line, not the catalogue row, is what gets priced and returned; the
                // catalogue row only decides which lines are kept and in what order.
                FdvContentValues product = ord_products_hashmap.get(usr_product.getAsInteger("id"));

                // Prix du produit
                product.put("price_ht", PricesDb.getInstance().get(product.getAsInteger("id"), Const.ord_usr_id, product.getAsDouble("qte"), 0, false));
                // tva_rate is used as a multiplier: price_ht 10 with tva_rate 1.2 and qte 3 gives
                // price_ttc 12, total_ht 30 and total_ttc 36, and 30 and 36 are then added to the
                // order totals.
                product.put("price_ttc", product.getAsDouble("price_ht") * product.getAsDouble("tva_rate"));
                product.put("total_ht", product.getAsDouble("price_ht") * product.getAsDouble("qte"));
                product.put("total_ttc", product.getAsDouble("price_ttc") * product.getAsDouble("qte"));

                // HT
                _ord.put("total_ht", _ord.getAsDouble("total_ht") + product.getAsDouble("total_ht"));
                // TTC
                _ord.put("total_ttc", _ord.getAsDouble("total_ttc") + product.getAsDouble("total_ttc"));

                list.add(product);
            }
            // The list follows the catalogue query's order, not the order of the lines in the
            // order.
            return list;
        }

        @Override
        protected void onPostExecute(List<FdvContentValues> allProducts) {
            InvProductsDisplay.displayPrdTable(null, _ord, allProducts, _products_content, null);

            _ord_products_loader.setVisibility(View.GONE);
            // Only the tax-included total is shown, formatted by Strings.viewPrice.
            _ord_total.setText(Strings.viewPrice(_ord.getAsDouble("total_ttc")));
        }
    }

}
