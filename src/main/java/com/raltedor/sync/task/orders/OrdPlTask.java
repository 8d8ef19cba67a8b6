/*
 * Turns server records of class 60 into OrdPlDb rows and passes each record's products array to
 * OrdPlProductsTask. It does this through the TaskPrimaryCls hooks. The constructor sets cls_id,
 * tsk_name and db_instance.
 */
package com.raltedor.sync.task.orders;

import android.content.ContentValues;

import com.raltedor.components.exceptions.LockException;
import com.raltedor.includes.orders.OrdPlDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.sync.task.TaskPrimaryCls;
import com.raltedor.sync.task.orders.secondary.OrdPlProductsTask;

import java.util.List;

import org.json.JSONObject;

public class OrdPlTask extends TaskPrimaryCls {


    public OrdPlTask() {
        cls_id = 60;
        tsk_name = "Bon de preparation";
        db_instance = OrdPlDb.getInstance();
    }

    @Override
    protected Boolean add(JSONObject obj) throws LockException, Exception {
        ContentValues val = new ContentValues();
        val.put("pl_id", obj.getInt("id"));
        val.put("pl_usr_id", obj.getInt("usr_id"));
        val.put("pl_total_ht", obj.getDouble("total_ht"));
        val.put("pl_total_ttc", obj.getDouble("total_ttc"));
        val.put("pl_piece", obj.getString("piece"));
        val.put("pl_ref", obj.getString("ref"));
        val.put("pl_date", obj.getString("date_en"));
        return OrdPlDb.getInstance().add_row(val) != -1;
    }

    @Override
    protected Boolean del(int obj_id, int obj_id_1, int obj_id_2) throws LockException, Exception {
        return OrdPlDb.getInstance().del_row(obj_id);
    }

    @Override
    protected Boolean check_related_class(int obj_id, int obj_id_1, int obj_id_2, JSONObject content) throws Exception {
        if(!new OrdPlProductsTask().set(obj_id,obj_id_1,obj_id_2,content !=null ? content.optJSONArray("products") : null)){
            return false;
        }
        return true;
    }

    @Override
    protected List<FdvContentValues> getByParent(int ctr_id_parent, int ctr_id_parent_1, int ctr_id_2) throws Exception {
        return null;
    }
}
