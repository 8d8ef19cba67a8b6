/*
 * Stores user risk codes, each an id and a name, in UsersRiskCodesDb and deletes them by id.
 * getByParent returns null.
 */
package com.raltedor.sync.task.users;

import android.content.ContentValues;

import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.users.UsersRiskCodesDb;
import com.raltedor.sync.task.TaskPrimaryCls;

import java.util.List;

import org.json.JSONObject;

public class UsersRiskCodesTask extends TaskPrimaryCls {
	
	public UsersRiskCodesTask() {
		
		this.cls_id = 88;
		this.tsk_name = "Users risk codes";
	}

	@Override
	protected Boolean add(JSONObject json) throws Exception {
		
		ContentValues live_values = new ContentValues();
		// getInt and getString throw a JSONException when a key is missing, and add passes it on
		// to its caller without writing a row.
		live_values.put("rco_id",json.getInt("id"));
		live_values.put("rco_name",json.getString("name"));
		
		return UsersRiskCodesDb.getInstance().add_row(live_values) != -1;	
	}


	@Override
	protected Boolean del(int parent, int tab, int field) throws Exception {
		return UsersRiskCodesDb.getInstance().del_row(parent);
	}
	@Override
	protected List<FdvContentValues> getByParent(int parent, int tab, int field) throws Exception {
		return null;
	}

}
