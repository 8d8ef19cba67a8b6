/*
 * Stores option-product links from the "opt-prd" array that PrdOptionsTask forwards. Each row
 * holds the option and product ids read from the JSON.
 */
package com.raltedor.sync.task.catalog.prd.secondary;

import android.content.ContentValues;

import com.raltedor.includes.catalog.prd.PrdOptionsProductsDb;
import com.raltedor.sync.task.TaskSecondary;

import org.json.JSONObject;

public class PrdOptionsProductsTask extends TaskSecondary {

    public PrdOptionsProductsTask() {
        tsk_name = "Options relations produit";
    }

    @Override
    protected Boolean add(int obj1, int obj2, int obj3, JSONObject obj)
            throws Exception
    {
        // add ignores obj1 to obj3 and takes both ids from the entry; qte or free are not read.
        ContentValues cv = new ContentValues();

        cv.put("opt_id", obj.getInt("opt"));
        cv.put("prd_id", obj.getInt("prd"));

        int id = PrdOptionsProductsDb.getInstance().add_row(cv);

        if (id == -1)
            return false;

        return true;
    }

    @Override
    protected Boolean del(int obj1, int obj2, int obj3)
            throws Exception
    {
        // Deletion passes obj1 only.
        return PrdOptionsProductsDb.getInstance().del_row(obj1);
    }
}
