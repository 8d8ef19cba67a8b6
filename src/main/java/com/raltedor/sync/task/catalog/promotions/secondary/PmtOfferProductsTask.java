/*
 * Copies the free-product lines of an offer from JSON rows into PmtOfferProductsDb.
 */
package com.raltedor.sync.task.catalog.promotions.secondary;

import android.content.ContentValues;

import com.raltedor.includes.catalog.promotions.PmtOfferProductsDb;
import com.raltedor.sync.task.TaskSecondary;

import org.json.JSONObject;

public class PmtOfferProductsTask extends TaskSecondary {
    @Override
    protected Boolean add (int lng_id, int parent_id, int parent_type, JSONObject row) throws Exception {
        ContentValues values = new ContentValues();
        // The offer id comes from the row's off_id. The row's qty key fills pop_qty_free.
        values.put("pop_off_id", row.getInt("off_id"));
        values.put("pop_prd_id", row.getInt("prd_id"));
        values.put("pop_qty_free", row.getInt("qty"));
        return PmtOfferProductsDb.getInstance().add_row(values) != -1;
    }

    @Override
    protected Boolean del (int lng_id, int parent_id, int parent_type) throws Exception {
        // Touches no table and reports success. PmtOffersTask.del is the code shown that passes
        // offer ids to PmtOfferProductsDb.del_row.
        return true;
    }
}
