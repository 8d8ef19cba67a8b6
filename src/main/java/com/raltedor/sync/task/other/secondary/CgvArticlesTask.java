/*
 * Maps synced article JSON items to rows in CgvDb for the secondary sync base class. add inserts
 * one row per item, del removes a row by id, and getByParent returns CgvDb's list without using
 * any of the id arguments it receives.
 */
package com.raltedor.sync.task.other.secondary;

import android.content.ContentValues;

import com.raltedor.includes.other.CgvDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.sync.task.TaskSecondaryCls;

import java.util.List;

import org.json.JSONObject;

public class CgvArticlesTask extends TaskSecondaryCls {

	public CgvArticlesTask() {
		this.cls_id = 20;
		this.tsk_name = "Cgv articles";
	}
	
	@Override
	protected Boolean add(JSONObject item) throws Exception
	{
		ContentValues values = new ContentValues();
		values.put("art_id", item.getInt("id"));
		values.put("art_name", item.getString("name"));
		values.put("art_desc", item.getString("desc"));
		values.put("art_pos", item.getInt("pos"));
		// add_row returns -1 when the insert fails, so any other result counts as success.
		return CgvDb.getInstance().add_row(values) != -1;
	}

	@Override
	protected Boolean del(int id, int obj1, int obj2) throws Exception
	{
		return CgvDb.getInstance().del_row(id);
	}

	@Override
	protected int getObj1(JSONObject oitem) throws Exception
	{
		// The item's own id is the first key, and the second and third keys are fixed at 0, so
		// items are told apart by id alone.
		return oitem.getInt("id");
	}
	@Override
	protected int getObj2(JSONObject oitem) throws Exception { return 0; }
	@Override
	protected int getObj3(JSONObject oitem) throws Exception { return 0; }
	@Override
	protected List<FdvContentValues> getByParent(int id, int obj1, int obj2) throws Exception
	{
		return CgvDb.getInstance().getByParent();
	}

}
