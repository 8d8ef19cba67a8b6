/*
 * Sync task under cls_id 42 that inserts image records (id, source name, type) into ImagesDb and
 * deletes them with ImagesDb.delete. It also sets db_instance to the same ImagesDb singleton for
 * the base class. It declares no related class, and getByParent returns null.
 */
package com.raltedor.sync.task.other;

import android.content.ContentValues;

import com.raltedor.includes.other.ImagesDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.sync.task.TaskPrimaryCls;

import java.util.List;

import org.json.JSONObject;

public class ImagesTask extends TaskPrimaryCls {

	public ImagesTask()
	{
		cls_id = 42;
		tsk_name = "Images";
		db_instance = ImagesDb.getInstance();
	}

    @Override
    protected  Boolean add(JSONObject vals) throws Exception
    {
        boolean result;

        ContentValues lst = new ContentValues();

        lst.put("img_id", vals.getInt("id"));
        lst.put("img_src_name", vals.getString("src_name"));
        lst.put("img_type", vals.getString("type"));

        // A missing id, src_name or type makes a getter throw before this insert runs.
        long new_id = ImagesDb.getInstance().add_row(lst);
        result = new_id != -1;
        return result;
	}

	@Override protected  Boolean del(int id, int parent_id, int parent2_id) throws Exception  { return ImagesDb.getInstance().delete(id, true); }

    @Override
    protected List<FdvContentValues> getByParent(int id, int parent_id, int parent2_id) throws Exception
    {
        return null;
    }

}
