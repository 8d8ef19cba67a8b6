/*
 * Copies the product lines of an order model into the current order, Const.ord_id, in the
 * background, showing a loader and then a success or error alert. Model lines are indexed by
 * product id, and the catalog is queried for those ids under category, orderable and optionally
 * published filters. Each product the query returns is added with the model line's qte and col_id.
 * Promotions are rechecked only after every add has succeeded.
 */
package com.raltedor.components.asynctask;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;

import com.raltedor.R;
import com.raltedor.includes.Const;
import com.raltedor.includes.catalog.ProductsDb;
import com.raltedor.includes.orders.OrdProductsDb;
import com.raltedor.includes.orders.OrdersDb;
import com.raltedor.includes.other.ConfigDb;
import com.raltedor.includes.tools.CursorDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Tools;
import com.raltedor.includes.tools.ToolsRes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ModelProductAsynctask extends AsyncTask<Void, Void, Boolean> {
    private int ord_mdl_id = 0;

    public ModelProductAsynctask(int order_model_id){
        super();
        ord_mdl_id = order_model_id;
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Tools.showLoader(ToolsRes.getString(R.string.products_adding_to_cart));
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Cursor c = OrdProductsDb.getInstance().get(ord_mdl_id);
        List<FdvContentValues> products = CursorDb.toArray(c);
        c.close();
        // The map is keyed by product id, so if a model has two lines for the same product, only
        // the later line is kept.
        HashMap<Integer,FdvContentValues> ids = new HashMap<>();
        for (FdvContentValues p:products){
            ids.put(p.getAsInteger("id"),p);
        }
        Bundle b = new Bundle();
        // Only products that the catalog query returns under these filters are added; ids that
        // fail a filter are skipped without any error.
        b.putIntegerArrayList("ids", new ArrayList<>(ids.keySet()));
        b.putInt("cat", ConfigDb.getInt("cat_root"));
        b.putBoolean("catchilds", true);
        b.putBoolean("childs", true);
        b.putBoolean("orderable", true);
        // The published filter applies unless the config flag is false, and the flag defaults to
        // true when it is unset.
        if (ConfigDb.getBoolean("fdv_ord_mdl_prd_published",true))
            b.putBoolean("publish", true);
        Cursor cursor = ProductsDb.getInstance().get(b);
        if (cursor.getCount() > 0){
            while (cursor.moveToNext()) {
                FdvContentValues prd = ids.get(cursor.getInt(cursor.getColumnIndex("id")));
                // An add returning -1 stops the copy at once; lines already added stay in the
                // order and promotions are not rechecked.
                if (OrdProductsDb.getInstance().add(Const.ord_id,prd.getAsInteger("id"),prd.getAsDouble("qte"),prd.getAsInteger("col_id"),0) == -1){
                    cursor.close();
                    return false;
                }
            }
        }
        cursor.close();
        OrdersDb.getInstance().promotions_verified(Const.ord_id);
        return true;
    }

    @Override
    protected void onPostExecute(final Boolean success) {

        Tools.hideLoader();
        if (success) {
            Tools.alertSuccess(ToolsRes.getString(R.string.products_add_success));
        }else
            Tools.alertError(ToolsRes.getString(R.string.prd_add_one_error));
    }
}
