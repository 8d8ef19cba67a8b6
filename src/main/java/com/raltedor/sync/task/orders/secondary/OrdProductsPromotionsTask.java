package com.raltedor.sync.task.orders.secondary;

import android.content.ContentValues;

import com.raltedor.includes.orders.OrdProductsPromotionsDb;
import com.raltedor.sync.task.TaskSecondary;

import org.json.JSONObject;

public class OrdProductsPromotionsTask extends TaskSecondary {

    /**
     * The row is built from line alone; obj1, obj2 and obj3 are not used. All four keys are
     * required and getInt throws if one is missing.
     */
    protected Boolean add(int obj1, int obj2, int obj3, JSONObject line)throws Exception{

        ContentValues row = new ContentValues();
        row.put("opm_ord_id", line.getInt("ord_id"));
        row.put("opm_prd_id", line.getInt("prd_id"));
        row.put("opm_line_id", line.getInt("line_id"));
        row.put("opm_cod_id", line.getInt("cod_id"));

        int id = OrdProductsPromotionsDb.getInstance().add_row(row);
        if (id == -1)
            return false;
        else
            return true;

    }

    /**
     * The three keys go to del_row in the order received.
     */
    protected Boolean del(final int obj1, final int obj2, final int obj3)throws Exception{
        return OrdProductsPromotionsDb.getInstance().del_row(obj1, obj2, obj3);
    }
}
