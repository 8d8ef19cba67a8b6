/*
 * Turns server JSON records of class 29 into rows of OrdBlDb and passes each record's products
 * array to OrdBlProductsTask. It does this through the TaskPrimaryCls hooks add, del,
 * check_related_class and getByParent. The constructor sets the inherited cls_id, tsk_name and
 * db_instance.
 */
package com.raltedor.sync.task.orders;

import android.content.ContentValues;

import com.raltedor.components.exceptions.LockException;
import com.raltedor.includes.orders.OrdBlDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.sync.task.TaskPrimaryCls;
import com.raltedor.sync.task.orders.secondary.OrdBlProductsTask;

import java.util.List;

import org.json.JSONObject;

public class OrdBlTask extends TaskPrimaryCls{


    public OrdBlTask() {
        cls_id=29;
        tsk_name = "Bon de livraison";
        db_instance= OrdBlDb.getInstance();
    }

    @Override
    protected Boolean add(JSONObject obj) throws LockException, Exception {
        ContentValues val = new ContentValues();
        val.put("bl_id", obj.getInt("id"));
        val.put("bl_usr_id", obj.getInt("usr_id"));
        val.put("bl_total_ht", obj.getDouble("total_ht"));
        val.put("bl_total_ttc", obj.getDouble("total_ttc"));
        val.put("bl_piece", obj.getString("piece"));
        val.put("bl_ref", obj.getString("ref"));
        val.put("bl_date", obj.getString("date_en"));
        val.put("bl_state_id", obj.getInt("state_id"));
        // optInt gives 0 when srv_id is absent or null, so that case is stored as SQL NULL rather
        // than 0.
        if (obj.optInt("srv_id")>0) {
            val.put("bl_srv_id", obj.getInt("srv_id"));
        }else{
            val.putNull("bl_srv_id");
        }
        return OrdBlDb.getInstance().add_row(val) != -1;
    }

    @Override
    protected Boolean del(int obj_id, int obj_id_1, int obj_id_2) throws LockException, Exception {
        return OrdBlDb.getInstance().del_row(obj_id);
    }

    @Override
    protected Boolean check_related_class(int obj_id, int obj_id_1, int obj_id_2, JSONObject content) throws Exception {
        if(!new OrdBlProductsTask().set(obj_id,obj_id_1,obj_id_2,content !=null ? content.optJSONArray("products") : null)){
            return false;
        }
        return true;
    }

    @Override
    protected List<FdvContentValues> getByParent(int ctr_id_parent, int ctr_id_parent_1, int ctr_id_2) throws Exception {
        return null;
    }


}
