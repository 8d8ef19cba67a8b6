/*
 * Syncs visit-report types into ReportTypesDb. Each JSON item becomes a row holding its id, name
 * and rtg_id, and deletion is by id. Before a type is set, its nested notes array is handed to
 * ReportTypeNotesTask under the same ids, so the notes follow their type.
 */
package com.raltedor.sync.task.reports;

import android.content.ContentValues;

import com.raltedor.includes.reports.ReportTypesDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.sync.task.TaskPrimaryCls;
import com.raltedor.sync.task.reports.secondary.ReportTypeNotesTask;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportTypesTask extends TaskPrimaryCls {

	public ReportTypesTask() {

		this.cls_id = 86;
		this.tsk_name = "Type de rapport de visite";
	}

	/* INSERER NOUVEL OBJET */
	@Override
	protected Boolean add(JSONObject item) throws Exception
	{
		ContentValues values = new ContentValues();
		values.put("rpt_id", item.getInt("id"));
		values.put("rpt_name", item.getString("name"));
		values.put("rpt_rtg_id", item.getInt("rtg_id"));

		return ReportTypesDb.getInstance().add_row(values)!=-1;
	}

	/* SUPPRIMER UN OBJET */
	@Override
	protected Boolean del(int id, int obj1, int obj2) throws Exception
	{
		return ReportTypesDb.getInstance().del_row(id);
	}

	/* FONCTION AVANT SET */
	@Override
	protected Boolean check_related_class(int id, int obj1, int obj2, JSONObject content) throws Exception
	{
		/* Tableau notes */
		JSONArray jsa_notes = null;
		// A null content leaves jsa_notes null, and that null is still passed to the notes task.
		if(content != null) { jsa_notes = content.optJSONArray("notes"); }

		// If the notes fail to sync, the whole type reports failure.
		if(!new ReportTypeNotesTask().set(id, obj1, obj2, jsa_notes))
		{
			return false;
		}

		return true;
	}

	/* FONCTION DE RECUPERATION */
	@Override
	protected List<FdvContentValues> getByParent(int id, int obj1, int obj2) throws Exception
	{
		return null;
	}
}
