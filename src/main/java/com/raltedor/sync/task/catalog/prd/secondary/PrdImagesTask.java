/*
 * Syncs a product's image rows. Each JSON entry carries an image id, a product id and a position,
 * and add writes it through PrdImagesDb.
 */
package com.raltedor.sync.task.catalog.prd.secondary;

import android.content.ContentValues;

import com.raltedor.includes.catalog.prd.PrdImagesDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.sync.task.TaskSecondaryCls;

import java.util.List;

import org.json.JSONObject;

public class PrdImagesTask extends TaskSecondaryCls {

    public PrdImagesTask() {
        cls_id      = 58;
        tsk_name    = "Image produit";
    }


    /**
     * An entry is keyed by (id, prd_id); del_row deletes by that pair, while getByParent passes
     * only obj1.
     */
    @Override
    protected int getObj1(JSONObject obj)
            throws Exception
    {
        return obj.getInt("id");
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
        return PrdImagesDb.getInstance().getByParent(obj1);
    }

    @Override
    protected Boolean add(JSONObject obj)
            throws Exception
    {
        ContentValues cv = new ContentValues();

        cv.put("img_id", obj.getInt("id"));
        cv.put("img_prd_id", obj.getInt("prd_id"));
        // pos is optional and falls back to 0 when missing, unlike ClassifyTask, which stores
        // NULL.
        cv.put("img_pos", obj.optInt("pos"));

        // add_row's -1 failure value maps to false.
        int id = PrdImagesDb.getInstance().add_row(cv);

        if (id == -1)
            return false;

        return true;
    }

    @Override
    protected Boolean del(int obj1, int obj2, int obj3)
            throws Exception
    {
        return PrdImagesDb.getInstance().del_row(obj1, obj2);
    }
}
