/*
 * Maps a synced promotion offer, with its dates, discount, buy-x-get-y counts and eligibility
 * flags, into one PmtOffersDb row. Deletion reads the offers returned for lng_id. For each one it
 * removes the offer row and passes the same id to PmtOfferProductsDb.del_row.
 */
package com.raltedor.sync.task.catalog.promotions.secondary;

import android.content.ContentValues;
import android.database.Cursor;

import com.raltedor.includes.catalog.promotions.PmtOfferProductsDb;
import com.raltedor.includes.catalog.promotions.PmtOffersDb;
import com.raltedor.sync.task.Task;
import com.raltedor.sync.task.TaskSecondary;

import org.json.JSONObject;

public class PmtOffersTask extends TaskSecondary {
    @Override
    protected Boolean add (int lng_id, int parent_id, int parent_type, JSONObject row) throws Exception {
        ContentValues values = new ContentValues();
        // The Task helpers take the ContentValues, the source row, the target column and then the
        // JSON key, in that order. Only discount goes through putDecimalValue; dates and apply_on
        // are stored as strings.
        Task.putIntValue(values, row, "off_id", "id");
        Task.putStringValue(values, row, "off_date_start", "date_start");
        Task.putStringValue(values, row, "off_date_stop", "date_stop");
        Task.putDecimalValue(values, row, "off_discount", "discount");
        Task.putIntValue(values, row, "off_discount_type", "discount_type");
        Task.putIntValue(values, row, "off_prd_offered", "prd_offered");
        Task.putIntValue(values, row, "off_buy_x", "buy_x");
        Task.putIntValue(values, row, "off_free_y", "free_y");
        Task.putIntValue(values, row, "off_prd_pos", "prd_pos");
        Task.putStringValue(values, row, "off_apply_on", "apply_on");
        Task.putIntValue(values, row, "off_used_max", "used_max");
        Task.putIntValue(values, row, "off_prd_pos", "prd_pos");
        Task.putIntValue(values, row, "off_reusable", "reusable");
        Task.putIntValue(values, row, "off_free_shipping", "free_shipping");
        Task.putIntValue(values, row, "off_all_catalog", "all_catalog");
        Task.putIntValue(values, row, "off_all_customers", "all_customers");
        Task.putIntValue(values, row, "off_include_pmt", "include_pmt");
        Task.putIntValue(values, row, "off_only_destock", "only_destock");
        Task.putIntValue(values, row, "off_first_order", "first_order");
        Task.putIntValue(values, row, "off_available_stocks", "available_stocks");
        Task.putIntValue(values, row, "off_only_newsletter", "only_newsletter");
        Task.putIntValue(values, row, "off_nlr_cat", "nlr_cat");
        // The owning code id is read from the row's cod_id, not from lng_id.
        Task.putIntValue(values, row, "off_cod_id", "cod_id");
        Task.putIntValue(values, row, "off_prd_in_cart", "prd_in_cart");
        Task.putIntValue(values, row, "off_one_by_cart", "one_by_cart");
        // Success means add_row did not return -1.
        return PmtOffersDb.getInstance().add_row(values) != -1;
    }

    @Override
    protected Boolean del (int lng_id, int parent_id, int parent_type) throws Exception {
        // The cursor holds the offers returned by PmtOffersDb.get for lng_id. Each row's id column
        // drives two deletions.
        Cursor rowset = PmtOffersDb.getInstance().get(lng_id);
        if (rowset.getCount() > 0) {
            while (rowset.moveToNext()) {
                PmtOffersDb.getInstance().del_row(rowset.getInt(rowset.getColumnIndex("id")));
                // The offer-products task's own del removes nothing, so this call is the shown
                // path that clears an offer's product lines.
                PmtOfferProductsDb.getInstance().del_row(rowset.getInt(rowset.getColumnIndex("id")));
            }
        };
        rowset.close();
        // Returns true whatever the del_row calls reported, after the cursor is closed.
        return true;
    }
}
