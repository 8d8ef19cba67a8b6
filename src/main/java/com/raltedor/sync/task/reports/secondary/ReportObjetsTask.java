/*
 * Stores one object link of a visit report in ReportObjectsDb, copying a class id and three object
 * ids from JSON under the parent report id. del removes by the parent value, and the tab and field
 * arguments are not read.
 */
package com.raltedor.sync.task.reports.secondary;

import android.content.ContentValues;

import com.raltedor.includes.reports.ReportObjectsDb;
import com.raltedor.sync.task.TaskSecondary;

import org.json.JSONObject;

public class ReportObjetsTask extends TaskSecondary {
	
	public ReportObjetsTask() {
		
		this.tsk_name = "Objets liées au rapport de visite";
	}

	@Override
	protected Boolean add(int id, int tab, int field, JSONObject json) throws Exception {
		
		ContentValues live_values = new ContentValues();
		live_values.put("rpro_rpr_id", id);
		live_values.put("rpro_cls_id", json.getInt("cls_id"));
		// The three object ids are read with getInt, so a missing or non-numeric key throws a
		// JSONException instead of storing a default.
		live_values.put("rpro_obj_id_0",json.getInt("obj_id_0"));
		live_values.put("rpro_obj_id_1",json.getInt("obj_id_1"));
		live_values.put("rpro_obj_id_2",json.getInt("obj_id_2"));
		
		return ReportObjectsDb.getInstance().add_row(live_values) != -1;
	}
	
	@Override
	protected Boolean del(int parent, int tab, int field) throws Exception {
		
		return ReportObjectsDb.getInstance().del(parent);
	}
}
