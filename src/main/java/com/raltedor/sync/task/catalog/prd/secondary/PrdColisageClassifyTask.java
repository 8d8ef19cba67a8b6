/*
 * Syncs colisage classification rows. Each JSON entry links a col_id to a product (prd_id), with a
 * default flag and an optional reference and barcode, and add writes it through
 * PrdColisageClassifyDb.
 */
package com.raltedor.sync.task.catalog.prd.secondary;

import android.content.ContentValues;

import com.raltedor.includes.catalog.prd.PrdColisageClassifyDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.sync.task.TaskSecondaryCls;

import java.util.List;

import org.json.JSONObject;

public class PrdColisageClassifyTask extends TaskSecondaryCls {

    public PrdColisageClassifyTask() {
        cls_id = 9;
        tsk_name = "Colisage classification";
    }

    @Override
    protected Boolean add(JSONObject obj)
            throws Exception
    {
        ContentValues cv = new ContentValues();

        cv.put("cly_col_id", obj.getInt("col_id"));
        cv.put("cly_prd_id", obj.getInt("prd_id"));
        // col_id, prd_id and is_default are mandatory: getInt throws if any of them is missing.
        cv.put("cly_is_default", obj.getInt("is_default"));

        // An empty or absent reference or barcode is stored as NULL, so neither column ever holds
        // an empty string from this path.
        if (!obj.optString("prd_ref").equals(""))
            cv.put("cly_prd_ref", obj.getString("prd_ref"));
        else
            cv.putNull("cly_prd_ref");

        if (!obj.optString("prd_barcode").equals(""))
            cv.put("cly_prd_barcode", obj.getString("prd_barcode"));
        else
            cv.putNull("cly_prd_barcode");

        // add_row's -1 failure value maps to false.
        long id = PrdColisageClassifyDb.getInstance().add_row(cv);

        if (id == -1)
            return false;

        return true;
    }

    @Override
    protected Boolean del(int obj1, int obj2, int obj3)
            throws Exception
    {
        return PrdColisageClassifyDb.getInstance().del_row(obj1, obj2);
    }

    /**
     * An entry is keyed by the (col_id, prd_id) pair, which matches the two arguments passed to
     * del_row; getByParent filters on obj1 alone.
     */
    @Override
    protected int getObj1(JSONObject obj)
            throws Exception
    {
        return obj.getInt("col_id");
    }

    @Override
    protected int getObj2(JSONObject obj)
            throws Exception
    {
        return obj.getInt("prd_id");
    }

    @Override
    protected int getObj3(JSONObject obj)
            throws Exception
    {
        return 0;
    }

    @Override
    protected List<FdvContentValues> getByParent(int obj1, int obj2, int obj3)
            throws Exception
    {
        return PrdColisageClassifyDb.getInstance().getByParent(obj1);
    }
}
