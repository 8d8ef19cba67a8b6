/*
 * Turns server records of class 84 into OrdPaymentModelsDb rows and passes each record's detail
 * array to OrdPaymentModelDetailsTask. The constructor sets only cls_id and tsk_name.
 */
package com.raltedor.sync.task.orders;

import android.content.ContentValues;

import com.raltedor.includes.orders.OrdPaymentModelsDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.sync.task.TaskPrimaryCls;
import com.raltedor.sync.task.orders.secondary.OrdPaymentModelDetailsTask;

import java.util.List;

import org.json.JSONObject;

public class OrdPaymentModelsTask extends TaskPrimaryCls {
    public OrdPaymentModelsTask() {
        cls_id = 84;
        tsk_name = "Modèles de paiement";
    }


    @Override
    protected Boolean add(JSONObject obj) throws Exception {
        ContentValues raw_values = new ContentValues();
        raw_values.put("opm_id", obj.getInt("id"));
        raw_values.put("opm_name", obj.getString("name"));
        return OrdPaymentModelsDb.getInstance().add_row(raw_values) != -1;
    }

    @Override
    protected Boolean del(int obj_id, int obj_id_1, int obj_id_2) throws Exception {
        return OrdPaymentModelsDb.getInstance().del_row(obj_id, obj_id_1, obj_id_2);
    }

    @Override
    protected Boolean check_related_class(int obj_id, int obj_id_1, int obj_id_2, JSONObject content) throws Exception {
        if(!new OrdPaymentModelDetailsTask().set(obj_id,obj_id_1,obj_id_2,content !=null ? content.optJSONArray("detail") : null)){
            return false;
        }
        return true;
    }

    @Override
    protected List<FdvContentValues> getByParent(int ctr_id_parent, int ctr_id_parent_1, int ctr_id_2) throws Exception {
        return null;
    }
}
