/*
 * Stores a product reference range, from ref_start to ref_stop, as an include or exclude rule for
 * a promotion code, and removes such rules by key.
 */
package com.raltedor.sync.task.catalog.promotions.secondary;

import android.content.ContentValues;

import com.raltedor.includes.catalog.promotions.PmtProductSetsDb;
import com.raltedor.sync.task.TaskSecondary;

import org.json.JSONObject;

public class PmtProductSetsTask extends TaskSecondary {
    @Override
    protected Boolean add (int lng_id, int parent_id, int parent_type, JSONObject row) throws Exception {
        ContentValues values = new ContentValues();
        // lng_id is the owning code. The range bounds are kept as strings, exactly as the row
        // gives them.
        values.put("pmt_cod_id", lng_id);
        values.put("pmt_ref_start", row.getString("ref_start"));
        values.put("pmt_ref_stop", row.getString("ref_stop"));
        values.put("pmt_include", row.getInt("include"));
        return PmtProductSetsDb.getInstance().add_row(values) != -1;
    }

    @Override
    protected Boolean del (int lng_id, int parent_id, int parent_type) throws Exception {
        // Only lng_id is passed to del_row, and its boolean is returned.
        return PmtProductSetsDb.getInstance().del_row(lng_id);
    }
}
