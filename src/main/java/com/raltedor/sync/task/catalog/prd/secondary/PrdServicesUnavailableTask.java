/*
 * Records the services listed as unavailable for a product, one row per JSON entry pairing prd_id
 * with srv_id, written through PrdServicesUnavailableDb.
 */
package com.raltedor.sync.task.catalog.prd.secondary;

import android.content.ContentValues;

import com.raltedor.includes.catalog.prd.PrdServicesUnavailableDb;
import com.raltedor.sync.task.TaskSecondary;

import org.json.JSONObject;

public class PrdServicesUnavailableTask extends TaskSecondary {

    public PrdServicesUnavailableTask() {
        tsk_name = "Produit - Service indisponible";
    }

    @Override
    protected Boolean add(int obj1, int obj2, int obj3, JSONObject obj)
            throws Exception
    {
        ContentValues cv = new ContentValues();

        // Both ids come from the JSON and obj1 to obj3 are ignored, whereas del deletes by the
        // (obj1, obj2) pair.
        cv.put("psu_prd_id", obj.getInt("prd_id"));
        cv.put("psu_srv_id", obj.getInt("srv_id"));

        // add_row's -1 failure value maps to false.
        int id = PrdServicesUnavailableDb.getInstance().add_row(cv);

        if (id == -1)
            return false;

        return true;
    }

    @Override
    protected Boolean del(int obj1, int obj2, int obj3)
            throws Exception
    {
        return PrdServicesUnavailableDb.getInstance().del_row(obj1, obj2);
    }

}
