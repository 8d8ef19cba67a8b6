/*
 * Writes payment model detail rows built from a JSON object into OrdPaymentModelDetailsDb. The
 * five id and day fields are read with getInt, which throws when a key is missing. amount_type and
 * amount_value go through the inherited putIntValue and putDecimalValue helpers.
 */
package com.raltedor.sync.task.orders.secondary;

import android.content.ContentValues;

import com.raltedor.includes.orders.OrdPaymentModelDetailsDb;
import com.raltedor.sync.task.TaskSecondary;

import org.json.JSONObject;

/**
 * No cls_id is set here, and add reads every column from data, ignoring obj1, obj2 and obj3.
 */
public class OrdPaymentModelDetailsTask extends TaskSecondary {

    public OrdPaymentModelDetailsTask(){
        tsk_name = "Détail des models de paiement";
    }

    protected Boolean add(int obj1, int obj2, int obj3, JSONObject data)throws Exception{

        ContentValues row = new ContentValues();
        row.put("omd_opm_id", data.getInt("opm_id"));
        row.put("omd_pay_id", data.getInt("pay_id"));
        row.put("omd_days", data.getInt("days"));
        row.put("omd_days_type", data.getInt("days_type"));
        row.put("omd_day_stop", data.getInt("day_stop"));
        putIntValue(row, data, "omd_amount_type", "amount_type");
        putDecimalValue(row, data, "omd_amount_value", "amount_value");

        // A -1 id from add_row gives false; every other id gives true.
        int id = OrdPaymentModelDetailsDb.getInstance().add_row(row);
        if (id == -1)
            return false;
        else
            return true;

    }

    protected Boolean del(final int obj1, final int obj2, final int obj3)throws Exception{

        // Deletion passes obj1 alone, so obj2 and obj3 have no effect here.
        return OrdPaymentModelDetailsDb.getInstance().del_row(obj1);
    }

}
