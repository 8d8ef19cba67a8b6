/*
 * Sync task registered under cls_id 11 that maps each incoming CMS category JSON object to cat_*
 * columns in CmsDb and deletes categories through CmsDb.delete. Through check_related_class, it
 * passes the record's "images" array to CmsImagesTask, which stores the image links. getByParent
 * returns null.
 */
package com.raltedor.sync.task.other;

import android.content.ContentValues;

import com.raltedor.includes.cms.CmsDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.sync.task.TaskPrimaryCls;

import java.util.List;

import org.json.JSONObject;

public class CmsTask extends TaskPrimaryCls {

	public CmsTask()
	{
		cls_id = 11;
		tsk_name = "Cms";
	}

    @Override
    protected  Boolean add(JSONObject vals) throws Exception
    {
        boolean result;

        ContentValues lst = new ContentValues();

        // Every key is read with a throwing getter, so one missing field aborts the insert with a
        // JSONException, and "parent" and "pos" must parse as integers.
        lst.put("cat_id", vals.getInt("id"));
        lst.put("cat_parent_id", vals.getInt("parent"));
        lst.put("cat_name", vals.getString("name"));
        lst.put("cat_short_desc", vals.getString("short_desc"));
        lst.put("cat_desc", vals.getString("desc"));
        lst.put("cat_pos", vals.getInt("pos"));
        lst.put("cat_publish_date", vals.getString("publish_date"));

        // The add reports success only when add_row returns an id other than -1.
        long new_id = CmsDb.getInstance().add_row(lst);
        result = new_id != -1;

        return result;
    }

	@Override protected  Boolean del(int id, int parent_id, int parent2_id) throws Exception  {return CmsDb.getInstance().delete(id, true);   }

    @Override
    protected Boolean check_related_class(int id, int parent_id, int parent2_id, JSONObject vals) throws Exception
    {
        CmsImagesTask task = new CmsImagesTask();
        if(!task.set(id, parent_id, parent2_id, (vals != null ? vals.optJSONArray("images") : null))) return false;

        return true;
    }

    @Override
    protected List<FdvContentValues> getByParent(int id, int parent_id, int parent2_id) throws Exception
    {
        return null;
    }

}
