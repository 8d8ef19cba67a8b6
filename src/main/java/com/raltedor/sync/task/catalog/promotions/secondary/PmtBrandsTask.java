/*
 * Copies one synced brand rule for a promotion code from a JSON row into PmtBrandsDb, and removes
 * brand rules by key. Both overrides are called through TaskSecondary.
 */
package com.raltedor.sync.task.catalog.promotions.secondary;

import android.content.ContentValues;

import com.raltedor.includes.catalog.promotions.PmtBrandsDb;
import com.raltedor.sync.task.TaskSecondary;

import org.json.JSONObject;

public class PmtBrandsTask extends TaskSecondary {
    @Override
    protected Boolean add (int lng_id, int parent_id, int parent_type, JSONObject row) throws Exception {
        // The code id comes from the row's cod_id field, not from lng_id. getInt throws if cod_id,
        // brd_id or include is absent, so the exception leaves add.
        ContentValues values = new ContentValues();
        values.put("pmt_cod_id", row.getInt("cod_id"));
        values.put("pmt_brd_id", row.getInt("brd_id"));
        values.put("pmt_include", row.getInt("include"));
        // Success means add_row returned anything other than -1.
        return PmtBrandsDb.getInstance().add_row(values) != -1;
    }

    @Override
    protected Boolean del (int lng_id, int parent_id, int parent_type) throws Exception {
        // The lng_id argument is the only value passed to del_row, and its boolean result is
        // returned unchanged.
        return PmtBrandsDb.getInstance().del_row(lng_id);
    }
}
