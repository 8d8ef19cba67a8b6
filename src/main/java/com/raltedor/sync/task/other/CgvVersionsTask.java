/*
 * Sync task registered under cls_id 62 whose add and del store and delete nothing and simply
 * report success. Its only real work is in check_related_class, which hands the record's
 * "articles" array to a CgvArticlesTask. getByParent returns null, so the task supplies no local
 * rows for a parent.
 */
package com.raltedor.sync.task.other;

import com.raltedor.R;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.ToolsRes;
import com.raltedor.sync.task.TaskPrimaryCls;
import com.raltedor.sync.task.other.secondary.CgvArticlesTask;

import java.util.List;

import org.json.JSONObject;

public class CgvVersionsTask extends TaskPrimaryCls {

	public CgvVersionsTask()
	{
		cls_id = 62;
		tsk_name = ToolsRes.getString(R.string.cgv_version);
	}

    @Override
    protected  Boolean add(JSONObject vals) throws Exception
    {
		return true;
	}

	@Override
	 protected  Boolean del(int id, int parent_id, int parent2_id) throws Exception
	{
		return true;
	}

    @Override
    protected Boolean check_related_class(int id, int parent_id, int parent2_id, JSONObject vals) throws Exception
    {
        CgvArticlesTask task = new CgvArticlesTask();
        // A null vals or a missing "articles" key passes null to set, and a false from set makes
        // this check fail.
        if(!task.set(id, parent_id, parent2_id, (vals != null ? vals.optJSONArray("articles") : null))) return false;

        return true;
    }

    @Override
    protected List<FdvContentValues> getByParent(int id, int parent_id, int parent2_id) throws Exception
    {
        return null;
    }

}
