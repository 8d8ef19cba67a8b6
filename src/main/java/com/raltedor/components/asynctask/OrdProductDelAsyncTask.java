/*
 * Deletes one order line in the background and, only if the delete succeeds, rechecks the order's
 * promotions. On success the caller's completion callback runs; on failure an error alert is shown
 * and the callback is not called.
 */
package com.raltedor.components.asynctask;

import android.os.AsyncTask;

import com.raltedor.R;
import com.raltedor.includes.orders.OrdProductsDb;
import com.raltedor.includes.orders.OrdersDb;
import com.raltedor.includes.tools.Tools;
import com.raltedor.includes.tools.ToolsRes;

public class OrdProductDelAsyncTask extends AsyncTask<Void, Void, Boolean> {
    public interface OrdProductDelAsyncTaskInterface{
        public void onOrdProductDelAsyncTaskComplete();
    }
    OrdProductDelAsyncTaskInterface mInterface;
    int ord_id = 0;
    int prd_id = 0;
    int line_id = 0;

    public OrdProductDelAsyncTask(OrdProductDelAsyncTaskInterface i,int o_id,int _prd_id,int _line_id){
        mInterface = i;
        ord_id = o_id;
        prd_id = _prd_id;
        line_id = _line_id;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        if (!OrdProductsDb.getInstance().delete(ord_id, prd_id, line_id)){
            return false;
        }
        OrdersDb.getInstance().promotions_verified(ord_id);
        return true;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        // A failed delete never reaches the caller, so a screen refresh tied to the callback only
        // happens after a real change.
        if (success){
            mInterface.onOrdProductDelAsyncTaskComplete();
        }else
            Tools.alertError(ToolsRes.getString(R.string.ord_prd_del_error));
    }
}
