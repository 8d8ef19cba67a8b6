/*
 * Adds one product line to the current order, Const.ord_id, in the background behind a loader. For
 * nomenclature type 6 it also stores the chosen composition on the new line. Promotions are
 * rechecked after a successful add. A success or error alert follows, and then the optional
 * completion callback runs.
 */
package com.raltedor.components.asynctask;

import android.os.AsyncTask;

import com.raltedor.R;
import com.raltedor.includes.Const;
import com.raltedor.includes.catalog.ProductsDb;
import com.raltedor.includes.orders.OrdProductsDb;
import com.raltedor.includes.orders.OrdersDb;
import com.raltedor.includes.tools.Tools;
import com.raltedor.includes.tools.ToolsRes;

import java.util.ArrayList;

public class OrdProductsAddAsyncTask extends AsyncTask<Void, Void, Boolean> {
    public interface OrdProductsAddAsyncTaskInterface {
        public void OrdProductsAddAsyncTaskComplete();
    }
    OrdProductsAddAsyncTaskInterface mInterface;
    int prd_id = 0;
    double qte = 0;
    int col_id = 0;
    ArrayList<Integer> composition = new ArrayList<>();

    /**
     * The integer quantity is widened to double. No callback is set, so completion is shown only
     * by the alerts, and composition stays an empty list.
     */
    public OrdProductsAddAsyncTask(int prdId,int q,int c) {
        prd_id = prdId;
        qte = q;
        col_id = c;
    }

    public OrdProductsAddAsyncTask(OrdProductsAddAsyncTaskInterface i, int prdId, double q, int c,ArrayList<Integer> compo) {
        prd_id = prdId;
        qte = q;
        col_id = c;
        mInterface = i;
        composition = compo;
    }

    @Override
    protected void onPreExecute() {
        // The five-argument constructor may pass null, and replacing it here on the UI thread
        // before doInBackground keeps composition.size() from throwing.
        if(composition == null)
            composition = new ArrayList<>();
        super.onPreExecute();
        Tools.showLoader(ToolsRes.getString(R.string.product_adding_to_cart));
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        int nomenc_type = ProductsDb.getInstance().get_nomenclature_type(prd_id);
        // nomenclature type 6 requires a chosen composition
        if (nomenc_type == 6 && composition.size() == 0){
            return false;
        }
        // The line is added first because the composition call needs its line id; if storing the
        // composition then fails, the added line stays and the task reports failure.
        int line_id = OrdProductsDb.getInstance().add(Const.ord_id, prd_id, qte, col_id, 0);
        if (line_id == -1) {
            return false;
        }
        if (nomenc_type == 6 && !OrdProductsDb.getInstance().set_nomenclature_composition_opt(Const.ord_id,prd_id,line_id,qte,composition)){
            return false;
        }
        OrdersDb.getInstance().promotions_verified(Const.ord_id);
        return true;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        Tools.hideLoader();
        if (success) {
            Tools.alertSuccess(ToolsRes.getString(R.string.prd_add_this_success));
        } else
            Tools.alertError(ToolsRes.getString(R.string.prd_add_this_error));
        // The callback runs after both success and failure, once the loader is hidden and the
        // alert is shown.
        if (mInterface != null)
            mInterface.OrdProductsAddAsyncTaskComplete();
    }
}
