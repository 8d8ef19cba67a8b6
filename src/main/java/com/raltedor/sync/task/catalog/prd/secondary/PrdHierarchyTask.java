/*
 * Syncs parent-child links between products, one row per JSON entry holding parent, child and
 * position. ProductsTask builds the incoming array by merging the product's child and parent
 * lists, so each entry is keyed by its own parent and child ids rather than by the product being
 * synced.
 */
package com.raltedor.sync.task.catalog.prd.secondary;

import android.content.ContentValues;

import com.raltedor.includes.catalog.prd.PrdHierarchyDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.sync.task.TaskSecondaryCls;

import java.util.List;

import org.json.JSONObject;

public class PrdHierarchyTask extends TaskSecondaryCls {

    public PrdHierarchyTask() {
        cls_id = 57;
        tsk_name = "Hierarchie de produit";
    }

    /**
     * The (parent, child) pair identifies an entry and is also the pair del_row deletes by;
     * getByParent queries on obj1 only.
     */
    @Override
    protected int getObj1(JSONObject obj)
            throws Exception
    {
        return obj.getInt("parent");
    }

    @Override
    protected int getObj2(JSONObject obj)
            throws Exception
    {
        return obj.getInt("child");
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
        return PrdHierarchyDb.getInstance().getByParent(obj1);
    }

    @Override
    protected Boolean add(JSONObject obj)
            throws Exception
    {
        ContentValues cv = new ContentValues();

        cv.put("prd_parent_id", obj.getInt("parent"));
        cv.put("prd_child_id", obj.getInt("child"));
        // pos is mandatory here: a missing value throws instead of being stored as NULL or 0.
        cv.put("prd_child_pos", obj.getInt("pos"));

        long id = PrdHierarchyDb.getInstance().add_row(cv);

        if (id == -1)
            return false;

        return true;
    }

    @Override
    protected Boolean del(int obj1, int obj2, int obj3)
            throws Exception
    {
        return PrdHierarchyDb.getInstance().del_row(obj1, obj2);
    }
}
