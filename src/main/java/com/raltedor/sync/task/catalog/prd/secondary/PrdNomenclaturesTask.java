/*
 * Syncs nomenclature entries for a product. Each JSON entry becomes a row that links the product
 * given as obj1 to a child product id, with a quantity and an optional price, written through
 * PrdNomenclaturesProductsDb.
 */
package com.raltedor.sync.task.catalog.prd.secondary;

import android.content.ContentValues;

import com.raltedor.includes.catalog.prd.PrdNomenclaturesProductsDb;
import com.raltedor.sync.task.TaskSecondary;

import org.json.JSONObject;

public class PrdNomenclaturesTask extends TaskSecondary {

    public PrdNomenclaturesTask() {
        tsk_name = "Nomenclature produit";
    }

    @Override
    protected Boolean add(int obj1, int obj2, int obj3, JSONObject obj)
            throws Exception
    {
        ContentValues cv = new ContentValues();

        // The parent comes from obj1, not from the JSON, so the same entry stored under another
        // product id produces a different row.
        cv.put("pnp_parent_id", obj1);
        cv.put("pnp_child_id", obj.getInt("id"));
        cv.put("pnp_qte", obj.getInt("qte"));
        putDecimalValue(cv, obj, "pnp_price_ht", "price_ht");

        int id = PrdNomenclaturesProductsDb.getInstance().add_row(cv);

        if (id == -1)
            return false;

        return true;
    }

    @Override
    protected Boolean del(int obj1, int obj2, int obj3)
            throws Exception
    {
        // Deletion keys on obj1 alone.
        return PrdNomenclaturesProductsDb.getInstance().del_row(obj1);
    }
}
