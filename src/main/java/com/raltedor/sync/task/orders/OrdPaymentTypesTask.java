/*
 * Turns flat server records of class 41 into OrdPaymentTypesDb rows. It overrides no
 * check_related_class, so it has no child array to pass on. The constructor sets only cls_id and
 * tsk_name.
 */
package com.raltedor.sync.task.orders;

import android.content.ContentValues;

import com.raltedor.includes.orders.OrdPaymentTypesDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.sync.task.TaskPrimaryCls;

import java.util.List;

import org.json.JSONObject;

public class OrdPaymentTypesTask extends TaskPrimaryCls{

    public OrdPaymentTypesTask() {
        cls_id=41;
        tsk_name = "Type de paiement";
    }

        @Override
    protected Boolean add(JSONObject obj) throws Exception {
        ContentValues raw_values = new ContentValues();
        raw_values.put("pay_id", obj.getInt("id"));
        raw_values.put("pay_name", obj.getString("name"));
            raw_values.put("pay_pos", obj.getInt("pos"));
        return OrdPaymentTypesDb.getInstance().add_row(raw_values) != -1;
    }

    @Override
    protected Boolean del(int obj_id, int obj_id_1, int obj_id_2) throws Exception {
        return OrdPaymentTypesDb.getInstance().del_row(obj_id, obj_id_1, obj_id_2);
    }

    @Override
    protected List<FdvContentValues> getByParent(int ctr_id_parent, int ctr_id_parent_1, int ctr_id_2) throws Exception {
        return null;
    }
}
