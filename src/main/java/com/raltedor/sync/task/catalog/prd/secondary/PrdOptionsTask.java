/*
 * Syncs product options across two tables. add first writes the option itself (id and name)
 * through PrdOptionsDb, then the link between product, option, quantity and free flag through
 * PrdNomenclaturesOptionsDb. getByParent and del both work on the link table. After that,
 * check_related_class forwards the entry's "opt-prd" array to PrdOptionsProductsTask.
 */
package com.raltedor.sync.task.catalog.prd.secondary;

import android.content.ContentValues;

import com.raltedor.includes.catalog.prd.PrdNomenclaturesOptionsDb;
import com.raltedor.includes.catalog.prd.PrdOptionsDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.sync.task.TaskSecondaryCls;

import java.util.List;

import org.json.JSONObject;

public class PrdOptionsTask extends TaskSecondaryCls {

    public PrdOptionsTask() {
        cls_id = 83;
        tsk_name = "Options produit";
    }

    @Override
    protected int getObj1(JSONObject obj)
            throws Exception
    {
        return obj.getInt("opt");
    }

    /**
     * obj2 and obj3 are always 0, so an entry is identified by "opt" alone.
     */
    @Override
    protected int getObj2(JSONObject obj)
            throws Exception
    {
        return 0;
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
        return PrdNomenclaturesOptionsDb.getInstance().getByParent(obj1);
    }

    @Override
    protected Boolean add(JSONObject obj)
            throws Exception
    {
        ContentValues cv = new ContentValues();

        cv.put("opt_id", obj.getInt("opt"));
        cv.put("opt_name", obj.getString("opt-name"));

        // If the option insert fails, the link row is not attempted. If the link insert fails, the
        // option row already written stays in place.
        int id = PrdOptionsDb.getInstance().add_row(cv);

        if (id == -1)
            return false;

        ContentValues cv2 = new ContentValues();

        // The product id comes from the entry's "id" key, not from obj1.
        cv2.put("prd_id", obj.getInt("id"));
        cv2.put("prd_opt_id", obj.getInt("opt"));
        cv2.put("prd_opt_qte", obj.getInt("qte"));
        cv2.put("prd_opt_free", obj.getInt("free"));

        int link_id = PrdNomenclaturesOptionsDb.getInstance().add_row(cv2);

        if (link_id == -1)
            return false;

        return true;
    }

    @Override
    protected Boolean del(int obj1, int obj2, int obj3)
            throws Exception
    {
        return PrdNomenclaturesOptionsDb.getInstance().del_row(obj1, obj2);
    }

    @Override
    protected Boolean check_related_class(int obj1, int obj2, int obj3, JSONObject obj)
            throws Exception
    {
        // Passes obj1 to obj3 on unchanged; a null obj gives the sub-task a null array.
        if (!new PrdOptionsProductsTask().set(obj1, obj2, obj3,
                (obj != null) ? obj.optJSONArray("opt-prd") : null
            ))
            return false;

        return true;
    }

}
