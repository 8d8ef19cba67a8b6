/*
 * Stores one product include or exclude rule for a promotion code, with lng_id as the code, and
 * removes such rules by key.
 */
package com.raltedor.sync.task.catalog.promotions.secondary;

import android.content.ContentValues;

import com.raltedor.includes.catalog.promotions.PmtProductsDb;
import com.raltedor.sync.task.TaskSecondary;

import org.json.JSONObject;

public class PmtProductsTask extends TaskSecondary {
    @Override
    protected Boolean add (int lng_id, int parent_id, int parent_type, JSONObject row) throws Exception {
        ContentValues values = new ContentValues();
        values.put("pmt_cod_id", lng_id);
        // The product id is the row's id key. include is copied as an int.
        values.put("pmt_prd_id", row.getInt("id"));
        values.put("pmt_include", row.getInt("include"));
        // Any add_row result other than -1 is treated as success.
        return PmtProductsDb.getInstance().add_row(values) != -1;
    }

    @Override
    protected Boolean del (int lng_id, int parent_id, int parent_type) throws Exception {
        // parent_id and parent_type are not used; lng_id alone selects what del_row removes.
        return PmtProductsDb.getInstance().del_row(lng_id);
    }
}
