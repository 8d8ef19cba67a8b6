/*
 * Stores the alternative codes of a promotion code, with lng_id as the owning code. Deletion lists
 * the variations through PmtCodeVariationsDb.get(lng_id) and removes each one by its id column.
 */
package com.raltedor.sync.task.catalog.promotions.secondary;

import android.content.ContentValues;
import android.database.Cursor;

import com.raltedor.includes.catalog.promotions.PmtCodeVariationsDb;
import com.raltedor.sync.task.TaskSecondary;

import org.json.JSONObject;

public class PmtCodeVariationsTask extends TaskSecondary {
    @Override
    protected Boolean add (int lng_id, int parent_id, int parent_type, JSONObject row) throws Exception {
        ContentValues values = new ContentValues();
        // lng_id is stored as the parent code. id and code come from the row, and the code text is
        // kept as a string.
        values.put("cvt_cod_id", lng_id);
        values.put("cvt_id", row.getInt("id"));
        values.put("cvt_code", row.getString("code"));
        return PmtCodeVariationsDb.getInstance().add_row(values) != -1;
    }

    @Override
    protected Boolean del (int lng_id, int parent_id, int parent_type) throws Exception {
        // Unlike the condition and group tasks, the lookup goes through the variations table
        // itself rather than through PmtCodesDb.
        Cursor rowset = PmtCodeVariationsDb.getInstance().get(lng_id);
        if (rowset.getCount() > 0) {
            while (rowset.moveToNext()) {
                PmtCodeVariationsDb.getInstance().del_row(rowset.getInt(rowset.getColumnIndex("id")));
            }
        };
        rowset.close();
        // Returns true after the cursor is closed, even when there were no rows.
        return true;
    }
}
