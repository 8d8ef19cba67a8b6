/*
 * Stores the conditions attached to a promotion code, keyed to that code through lng_id. Deletion
 * first reads the code's conditions through PmtCodesDb.conditions_get, then removes each condition
 * row by its own id through PmtCodeConditionsDb.
 */
package com.raltedor.sync.task.catalog.promotions.secondary;

import android.content.ContentValues;
import android.database.Cursor;

import com.raltedor.includes.catalog.promotions.PmtCodeConditionsDb;
import com.raltedor.includes.catalog.promotions.PmtCodesDb;
import com.raltedor.sync.task.TaskSecondary;

import org.json.JSONObject;

public class PmtCodeConditionsTask extends TaskSecondary {
    @Override
    protected Boolean add (int lng_id, int parent_id, int parent_type, JSONObject row) throws Exception {
        ContentValues values = new ContentValues();
        values.put("pcc_id", row.getInt("id"));
        // The parent code id is lng_id, not a row field. The condition's own id goes into pcc_id.
        values.put("pcc_cod_id", lng_id);
        values.put("pcc_cdt_id", row.getInt("cdt"));
        values.put("pcc_grp_id", row.getInt("grp"));
        values.put("pcc_same_qty", row.getInt("same_qty"));
        values.put("pcc_value", row.getString("value"));
        values.put("pcc_psy_symbol", row.getString("symbol"));
        // A missing or empty apply_on stores SQL NULL, so the column never holds an empty string.
        if (!row.optString("apply_on").equals("")) {
            values.put("pcc_apply_on", row.getString("apply_on"));
        } else {
            values.putNull("pcc_apply_on");
        };
        return PmtCodeConditionsDb.getInstance().add_row(values) != -1;
    }

    @Override
    protected Boolean del (int lng_id, int parent_id, int parent_type) throws Exception {
        // del_row works on single condition ids, so the code's conditions are listed first and
        // each row's id column is handed over in turn.
        Cursor rowset = PmtCodesDb.getInstance().conditions_get(lng_id);
        if (rowset.getCount() > 0) {
            while (rowset.moveToNext()) {
                PmtCodeConditionsDb.getInstance().del_row(rowset.getInt(rowset.getColumnIndex("id")));
            }
        };
        // The cursor is closed after the loop, on both the empty and the non-empty path.
        rowset.close();
        // Reports true whatever each del_row returned, and also when the code had no conditions.
        return true;
    }
}
