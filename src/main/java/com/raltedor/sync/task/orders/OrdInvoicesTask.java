/*
 * Turns server JSON records of class 27 into OrdInvoicesDb rows and passes each record's products
 * array to OrdInvProductsTask. Unlike its sibling tasks, it puts the JSON-to-row mapping in
 * convert(), which add() then inserts. The constructor sets the inherited cls_id, tsk_name and
 * db_instance.
 */
package com.raltedor.sync.task.orders;

import android.content.ContentValues;

import com.raltedor.components.exceptions.LockException;
import com.raltedor.includes.orders.OrdInvoicesDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.sync.task.TaskPrimaryCls;
import com.raltedor.sync.task.orders.secondary.OrdInvProductsTask;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OrdInvoicesTask extends TaskPrimaryCls {

    public OrdInvoicesTask() {
        cls_id = 27;
        tsk_name = "Factures";
        db_instance = OrdInvoicesDb.getInstance();
    }

    @Override
    protected ContentValues convert(JSONObject json) throws JSONException {
        ContentValues val = new ContentValues();
        val.put("inv_id", json.getInt("id"));
        val.put("inv_usr_id", json.getInt("usr_id"));
        val.put("inv_total_ht", json.getDouble("total_ht"));
        val.put("inv_total_ttc", json.getDouble("total_ttc"));
        val.put("inv_piece", json.getString("piece"));
        val.put("inv_ref", json.getString("ref"));
        val.put("inv_date", json.getString("date_en"));
        val.put("inv_date_modified", json.getString("date_modified"));
        val.put("inv_discount", json.getDouble("discount"));
        return val;
    }

    @Override
    protected Boolean add(JSONObject obj) throws LockException, Exception {
        ContentValues val = convert(obj);
        return OrdInvoicesDb.getInstance().add_row(val) != -1;
    }

    @Override
    protected Boolean del(int obj_id, int obj_id_1, int obj_id_2) throws LockException, Exception {
        return OrdInvoicesDb.getInstance().del_row(obj_id);
    }

    @Override
    protected Boolean check_related_class(int obj_id, int obj_id_1, int obj_id_2, JSONObject content) throws Exception {
        if(!new OrdInvProductsTask().set(obj_id,obj_id_1,obj_id_2,content !=null ? content.optJSONArray("products") : null)){
            return false;
        }
        return true;
    }

    @Override
    protected List<FdvContentValues> getByParent(int ctr_id_parent, int ctr_id_parent_1, int ctr_id_2) throws Exception {
        return null;
    }
}
