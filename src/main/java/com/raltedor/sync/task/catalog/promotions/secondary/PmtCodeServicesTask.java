/*
 * Copies one link between a promotion code and a service from a JSON row into PmtCodeServicesDb,
 * and removes such links by key.
 */
package com.raltedor.sync.task.catalog.promotions.secondary;

import android.content.ContentValues;

import com.raltedor.includes.catalog.promotions.PmtCodeServicesDb;
import com.raltedor.sync.task.TaskSecondary;

import org.json.JSONObject;

public class PmtCodeServicesTask extends TaskSecondary {
    @Override
    protected Boolean add (int lng_id, int parent_id, int parent_type, JSONObject row) throws Exception {
        ContentValues values = new ContentValues();
        // Both ids come from the row's cod_id and srv_id fields; lng_id is not stored.
        values.put("cod_id", row.getInt("cod_id"));
        values.put("cod_srv_id", row.getInt("srv_id"));
        return PmtCodeServicesDb.getInstance().add_row(values) != -1;
    }

    @Override
    protected Boolean del (int lng_id, int parent_id, int parent_type) throws Exception {
        // Passes lng_id to del_row and returns its boolean.
        return PmtCodeServicesDb.getInstance().del_row(lng_id);
    }
}
