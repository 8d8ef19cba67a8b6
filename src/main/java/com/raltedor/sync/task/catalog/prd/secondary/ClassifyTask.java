/*
 * Syncs links between categories and products. Each JSON entry names a category ("cat"), a product
 * ("prd") and an optional position, and add stores it as one row through ClassifyDb.
 */
package com.raltedor.sync.task.catalog.prd.secondary;

import android.content.ContentValues;

import com.raltedor.R;
import com.raltedor.includes.catalog.ClassifyDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.ToolsRes;
import com.raltedor.sync.task.TaskSecondaryCls;

import java.util.List;

import org.json.JSONObject;

public class ClassifyTask extends TaskSecondaryCls {

    public ClassifyTask() {
        cls_id      = 30;
        tsk_name    = ToolsRes.getString(R.string.prd_classify);
    }

    /**
     * getObj1 and getObj2 return the category and product ids that identify an entry, and del
     * deletes by that same pair; getObj3 is always 0.
     */
    @Override
    protected int getObj1(JSONObject obj)
            throws Exception
    {
        return obj.getInt("cat");
    }

    @Override
    protected int getObj2(JSONObject obj)
            throws Exception
    {
        return obj.getInt("prd");
    }

    @Override
    protected int getObj3(JSONObject obj)
            throws Exception
    {
        return 0;
    }

    /**
     * Looks up existing rows by obj1 alone.
     */
    @Override
    protected List<FdvContentValues> getByParent(int obj1, int obj2, int obj3)
            throws Exception
    {
        return ClassifyDb.getInstance().getByParent(obj1);
    }

    @Override
    protected Boolean add(JSONObject obj)
            throws Exception
    {
        ContentValues cv = new ContentValues();

        cv.put("cly_cat_id", obj.getInt("cat"));
        cv.put("cly_prd_id", obj.getInt("prd"));

        // A position that is 0, negative or missing is stored as NULL; pos 5 is stored as 5.
        if (obj.optInt("pos") > 0) {
            cv.put("cly_prd_pos", obj.optInt("pos"));
        } else {
            cv.putNull("cly_prd_pos");
        }

        // add_row's -1 failure value maps to false.
        int class_id = ClassifyDb.getInstance().add_row(cv);

        if (class_id == -1)
            return false;

        return true;
    }

    @Override
    protected Boolean del(int obj1, int obj2, int obj3)
            throws Exception
    {
        return ClassifyDb.getInstance().del_row(obj1, obj2);
    }
}
