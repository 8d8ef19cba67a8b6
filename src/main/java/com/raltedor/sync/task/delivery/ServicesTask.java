package com.raltedor.sync.task.delivery;

import android.content.ContentValues;

import com.raltedor.includes.delivery.ServicesDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.sync.task.TaskPrimaryCls;

import java.util.List;

import org.json.JSONObject;

/**
 * Delivery services are synced as class 40.
 */
public class ServicesTask extends TaskPrimaryCls {
    public ServicesTask() {
        super.cls_id = 40;
        super.tsk_name = "Service de livraison";
    }

    @Override
    protected List<FdvContentValues> getByParent(int parent_1, int parent_2, int parent_3) throws Exception {
        // Services have no parent rows to list, so null is returned for every parent combination.
        return null;
    }

    @Override
    protected Boolean check_related_class(int parent_1, int parent_2, int parent_3, JSONObject jsonObjects) throws Exception {
        // Services depend on no other class, so every record passes this check.
        return true;
    }

    @Override
    protected Boolean del(int id, int parent_1, int parent_2) throws Exception {
        return ServicesDb.getInstance().del_row(id);
    }

    @Override
    protected Boolean add(JSONObject jsonObjects) throws Exception {
        ContentValues cv = new ContentValues();
        cv.put("srv_id", jsonObjects.getInt("id"));
        cv.put("srv_name", jsonObjects.getString("name"));
        cv.put("srv_desc", jsonObjects.getString("desc"));
        // Both URLs are optional; an absent key is stored as an empty string.
        cv.put("srv_url_site", jsonObjects.optString("url-site",""));
        cv.put("srv_url_colis", jsonObjects.optString("url-colis",""));
        cv.put("srv_is_active", jsonObjects.getInt("is_active"));
        // JSON keys mix hyphens and underscores ("price_ht" but "dealer-price-ht"); each must
        // match the server spelling exactly.
        putDecimalValue(cv, jsonObjects, "srv_price_ht", "price_ht");
        putDecimalValue(cv, jsonObjects, "srv_dealer_price_ht", "dealer-price-ht");
        putDecimalValue(cv, jsonObjects, "srv_dealer_free_ht", "dealer-free-ht");
        putIntValue(cv, jsonObjects, "srv_weight_min", "weight_min");
        putIntValue(cv, jsonObjects, "srv_weight_max", "weight_max");
        putDecimalValue(cv, jsonObjects, "srv_ord_amount_min", "ord_amount_min");
        putDecimalValue(cv, jsonObjects, "srv_ord_amount_max", "ord_amount_max");
        putIntValue(cv, jsonObjects, "srv_pos", "pos");
        // add_row signals failure with -1, which becomes false.
        if (ServicesDb.getInstance().add_row(cv) == -1) {
            return false;
        } else {
            return true;
        }
    }
}
