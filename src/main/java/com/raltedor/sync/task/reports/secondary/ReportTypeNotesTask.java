/*
 * Stores a report note type in ReportTypeNotesDb, keeping the server id and name from JSON and
 * linking the row to the report type passed as id. del removes by the parent value through
 * ReportTypeNotesDb.del.
 */
package com.raltedor.sync.task.reports.secondary;

import android.content.ContentValues;

import com.raltedor.includes.reports.ReportTypeNotesDb;
import com.raltedor.sync.task.TaskSecondary;

import org.json.JSONObject;

public class ReportTypeNotesTask extends TaskSecondary {
	
	public ReportTypeNotesTask() {
        
		this.tsk_name = "Type de notes pour les rapports";
	}

	@Override
	protected Boolean add(int id, int tab, int field, JSONObject json) throws Exception {
		
		ContentValues values = new ContentValues();
		// The row keeps its own id from the JSON, while the id argument is only the report type
		// link.
		values.put("rptn_id", json.getInt("id"));
		values.put("rptn_name",json.getString("name"));
		values.put("rptn_rpt_id", id);
		
		return ReportTypeNotesDb.getInstance().add_row(values) != -1;
	}
	
	@Override
	protected Boolean del(int parent, int tab, int field) throws Exception {
		
		return ReportTypeNotesDb.getInstance().del(parent);
	}
}
