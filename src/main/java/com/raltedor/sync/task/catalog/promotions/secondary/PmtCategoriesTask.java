/*
 * Copies one synced category rule for a promotion code from a JSON row into PmtCategoriesDb, and
 * removes category rules by key.
 */
package com.raltedor.sync.task.catalog.promotions.secondary;

import android.content.ContentValues;

import com.raltedor.includes.catalog.promotions.PmtCategoriesDb;
import com.raltedor.sync.task.TaskSecondary;

import org.json.JSONObject;

public class PmtCategoriesTask extends TaskSecondary {
    @Override
    protected Boolean add (int lng_id, int parent_id, int parent_type, JSONObject row) throws Exception {
        // Unlike the brand task, the category id is read from the row's plain id key, while the
        // code id still comes from cod_id in the row.
        ContentValues values = new ContentValues();
        values.put("pmt_cod_id", row.getInt("cod_id"));
        values.put("pmt_cat_id", row.getInt("id"));
        values.put("pmt_include", row.getInt("include"));
        // Any add_row result other than -1 counts as success.
        return PmtCategoriesDb.getInstance().add_row(values) != -1;
    }

    @Override
    protected Boolean del (int lng_id, int parent_id, int parent_type) throws Exception {
        // Only lng_id reaches del_row; parent_id and parent_type are ignored.
        return PmtCategoriesDb.getInstance().del_row(lng_id);
    }
}
