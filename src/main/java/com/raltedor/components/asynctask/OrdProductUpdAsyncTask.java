/*
 * Changes the quantity of one order line in the background, deleting the line instead when the new
 * quantity is zero or less, and then rechecks the order's promotions. Success triggers the
 * caller's callback. If the update or the delete fails, the promotion check is skipped and an
 * error alert is shown.
 */
package com.raltedor.components.asynctask;

import android.os.AsyncTask;

import com.raltedor.R;
import com.raltedor.includes.orders.OrdProductsDb;
import com.raltedor.includes.orders.OrdersDb;
import com.raltedor.includes.tools.Tools;
import com.raltedor.includes.tools.ToolsRes;

public class OrdProductUpdAsyncTask extends AsyncTask<Void, Void, Boolean> {
    public interface OrdProductUpdAsyncTaskInterface{
        public void onOrdProductUpdAsyncTaskComplete();
    }
    OrdProductUpdAsyncTaskInterface mInterface;
    int ord_id = 0;
    int prd_id = 0;
    double qte = 0;
    int line_id = 0;
    int col_id = 0;

    public OrdProductUpdAsyncTask(OrdProductUpdAsyncTaskInterface i, int o_id, int _prd_id, double _qte, int _line_id,int _col_id){
        mInterface = i;
        ord_id = o_id;
        prd_id = _prd_id;
        qte = _qte;
        line_id = _line_id;
        col_id = _col_id;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // A positive quantity updates the line with the given col_id, and upd returning -1 counts
        // as failure; a qte of 0 or -1 deletes the line instead.
        if (qte > 0){
            if (OrdProductsDb.getInstance().upd(ord_id, prd_id, qte, line_id, col_id) == -1){
                return false;
            }
        }else if (qte <= 0) {
            if (!OrdProductsDb.getInstance().delete(ord_id, prd_id,line_id)) {
                return false;
            }
        }
        OrdersDb.getInstance().promotions_verified(ord_id);
        return true;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        if (success){
            mInterface.onOrdProductUpdAsyncTaskComplete();
        }else
            Tools.alertError(ToolsRes.getString(R.string.qte_edit_error));
    }
}
