/*
 * Stores user profiles from JSON in UsersProfilesDb and deletes them by id. id and name are
 * required, while the optional plural name and description are written as NULL when absent.
 * getByParent returns null.
 */
package com.raltedor.sync.task.users;

import android.content.ContentValues;

import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.users.UsersProfilesDb;
import com.raltedor.sync.task.TaskPrimaryCls;

import java.util.List;

import org.json.JSONObject;

public class UsersProfilesTask extends TaskPrimaryCls {
	
	public UsersProfilesTask() {
		
		this.cls_id = 34;
		this.tsk_name = "Users profiles";
	}

	@Override
	protected Boolean add(JSONObject json) throws Exception {
		
		ContentValues live_values = new ContentValues();
		// optString with an empty default makes a missing key and an empty string behave alike, so
		// both end up as SQL NULL in the branches below.
		live_values.put("prf_id",json.getInt("id"));
		live_values.put("prf_name",json.getString("name"));
		
		// Gestion du champ pl_name du profil
		if(!json.optString("pl_name","").equals(""))
			live_values.put("prf_pl_name",json.getString("pl_name"));
		else 
			live_values.putNull("prf_pl_name");
		
		// Gestion de la description du profil
		if(!json.optString("desc","").equals(""))
			live_values.put("prf_desc",json.getString("desc"));
		else 
			live_values.putNull("prf_desc");
		
		return UsersProfilesDb.getInstance().add_row(live_values) != -1;	
	}


	@Override
	protected Boolean del(int parent, int tab, int field) throws Exception {
		return UsersProfilesDb.getInstance().del_row(parent);
	}
	
	@Override
	protected List<FdvContentValues> getByParent(int parent, int tab, int field) throws Exception {
		return null;
	}
}
