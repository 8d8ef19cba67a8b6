/*
 * Maps one report note from JSON into a ContentValues row tied to the parent report id, stores it
 * through ReportNotesDb, and removes rows by that parent id in del. The tab and field arguments
 * are not read by either method.
 */
package com.raltedor.sync.task.reports.secondary;

import android.content.ContentValues;

import com.raltedor.includes.reports.ReportNotesDb;
import com.raltedor.sync.task.TaskSecondary;

import org.json.JSONObject;

public class ReportNotesTask extends TaskSecondary {
	
	public ReportNotesTask() {
        
		this.tsk_name = "Notes liées à un rapport";
	}

	@Override
	protected Boolean add(int id, int tab, int field, JSONObject json) throws Exception {
		
		ContentValues live_values = new ContentValues();
		live_values.put("rprn_rpr_id", id);
		live_values.put("rprn_rptn_id",json.getInt("note_id"));
		live_values.put("rprn_value",json.getInt("value"));
		putStringValue(live_values,json,"rprn_comments","comments");
		
		// add_row returning -1 counts as failure; any other value counts as success.
		return ReportNotesDb.getInstance().add_row(live_values) != -1;	
	}
	
	@Override
	protected Boolean del(int parent, int tab, int field) throws Exception {
		
		return ReportNotesDb.getInstance().del_row(parent);
	}
}
