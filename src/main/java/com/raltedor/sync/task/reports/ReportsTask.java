/*
 * Synchronises visit reports in both directions. Incoming JSON reports are stored in ReportsDb,
 * and their notes and objects arrays are handed to ReportNotesTask and ReportObjetsTask. islock
 * reports a lock when the report's user or the report itself has a pending SyncDb entry. The
 * static send exports one local report, with its notes and linked objects, to the server. Only
 * creation is allowed, and on success the local row takes the id the server assigned.
 */
package com.raltedor.sync.task.reports;

import android.content.ContentValues;

import com.raltedor.includes.other.SyncDb;
import com.raltedor.includes.reports.ReportNotesDb;
import com.raltedor.includes.reports.ReportObjectsDb;
import com.raltedor.includes.reports.ReportsDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.HttpLoader;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.Tools;
import com.raltedor.includes.users.UsersDb;
import com.raltedor.sync.task.TaskPrimaryCls;
import com.raltedor.sync.task.reports.secondary.ReportNotesTask;
import com.raltedor.sync.task.reports.secondary.ReportObjetsTask;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportsTask extends TaskPrimaryCls {

	public ReportsTask() {
		this.cls_id = 87;
		this.tsk_name = "Rapport de visite";
	}

	/* INSERER NOUVEL OBJET */
	@Override
	protected Boolean add(JSONObject item) throws Exception
	{
		ContentValues values = new ContentValues();
		values.put("rpr_id", item.getInt("id"));
		values.put("rpr_rpt_id", item.getInt("type_id"));
		values.put("rpr_usr_id", item.getInt("usr_id"));
		values.put("rpr_author_id", item.getInt("author_id"));
		values.put("rpr_author_name", item.getString("author_name"));
		// comments goes through the putStringValue helper, unlike the other fields, which use
		// getString directly.
		putStringValue(values,item,"rpr_comments","comments");
		values.put("rpr_date_created", item.getString("date_created_en"));

		return ReportsDb.getInstance().add_row(values) != -1;
	}

	/* SUPPRIMER UN OBJET */
	@Override
	protected Boolean del(int id, int obj1, int obj2) throws Exception
	{
		return ReportsDb.getInstance().del_row(id);
	}

	/* FONCTION ISLOCK */
	@Override
	protected Boolean islock(int id, int obj1, int obj2, JSONObject item)
	{
		// Checks two cases in order: first a class 2 SyncDb entry for the item's usr_id, then a
		// class 87 entry (this task's cls_id) for the report id. Any exception while reading
		// usr_id, such as a missing key, counts as locked.
		boolean islock = false;
		try {
			if(item != null)
			{
				int usr_id = item.getInt("usr_id");
				// A usr_id of 0 or below skips the user check.
				if(usr_id>0) { islock = SyncDb.getInstance().exists(2, usr_id, 0, 0, 1); if(islock) { return true; } }
			}
		} catch (Exception e) { return true; }

		islock = SyncDb.getInstance().exists(87, id, 0, 0); if(islock) { return true; }

		return false;
	}

	/* FONCTION AVANT SET */
	@Override
	protected Boolean check_related_class(int id, int obj1, int obj2, JSONObject content) throws Exception
	{
		/* Tableau notes */
		JSONArray jsa_notes = null;
		// Notes are synced before objects; if the notes fail, objects are not attempted and false
		// is returned.
		if(content != null) { jsa_notes = content.optJSONArray("notes"); }


		ReportNotesTask  t = new ReportNotesTask();
		if(!t.set(id, obj1, obj2, jsa_notes)) { return false; }

		/* Tableau objets */
		JSONArray jsa_objects = null;
		if(content != null) { jsa_objects = content.optJSONArray("objects"); }

		ReportObjetsTask t2 = new ReportObjetsTask();
		if(!t2.set(id, obj1, obj2, jsa_objects)) { return false; }

		return true;
	}

	/* FONCTION DE RECUPERATION */
	@Override
	protected List<FdvContentValues> getByParent(int id, int obj1, int obj2) throws Exception
	{
		return null;
	}

	// ENVOYER UN RAPPORT
	public static Boolean send(Integer action, Integer id) throws JSONException, Exception
	{
		Boolean return_value = false;
		// action 1 creates; 3 throws here and 2 throws in the switch, so only creation can
		// succeed.
		if(action==3) { throw new Exception("Un rapport à été supprimé alors que cela n'est pas possible"); }

		List<FdvContentValues>  data = ReportsDb.getInstance().get(id);
		if(data!=null && data.size()!=0)
		{
			FdvContentValues row = data.get(0);

			if(UsersDb.getInstance().islock(row.getAsInteger("usr_id"))) { return false; }

			Calendar date_ck = Calendar.getInstance();
			date_ck.setTime(new Date());
			date_ck.add(Calendar.MINUTE, -15);

			// Reports created in the last 15 minutes are held back. For example, a report created
			// at 10:05 with the time now 10:12 gives a cutoff of 09:57; the creation date is after
			// it, so false is returned.
			if(Strings.convertDateEnToJava(row.getAsString("date_created")).after(date_ck.getTime()))
			{
				return false;
			}
			// A pending class 2 SyncDb entry for the user also stops the export.
			if(SyncDb.getInstance().exists(2, row.getAsInteger("usr_id"), 0, 0, 1) ) { return false; }

			// The user must exist on the server. A false result or an empty content array is
			// logged and returns false.
			HttpLoader h = new HttpLoader("/users/","GET");
			h.addParameter("id", row.getAsInteger("usr_id"));
			JSONObject jso = h.loadObject();
			if(!jso.getBoolean("result"))
			{
				Tools.addlog("Export report","Utilisateur non trouve sur riashop usr:"+row.getAsInteger("usr_id"));
				return false;
			}
			if(jso.getJSONArray("content").length() == 0)
			{
				Tools.addlog("Export report","Utilisateur non trouve sur riashop usr:"+row.getAsInteger("usr_id"));
				return false;
			}

			h = new HttpLoader("/reports/", "POST");
			JSONObject jo = new JSONObject();
			jo.put("rpt_id", row.getAsInteger("type_id"));
			jo.put("usr_id", row.getAsInteger("usr_id"));
			jo.put("author_id", row.getAsInteger("author_id"));
			jo.put("comments", row.getAsString("comments"));
			jo.put("date_created", row.getAsString("date_created"));

            // Each local note becomes an object with rptn_id, value and comments. With no notes,
            // an empty array is still sent.
            JSONArray jsa = new JSONArray();
            List<FdvContentValues> notes = ReportNotesDb.getInstance().get(id);
            if(notes.size()>0)
            {
                for(int i = 0; i<notes.size(); i++)
                {
                    JSONObject jso_notes = new JSONObject();
                    jso_notes.put("rptn_id", notes.get(i).getAsInteger("id"));
                    jso_notes.put("value",notes.get(i).getAsString("value"));
                    jso_notes.put("comments", notes.get(i).getAsString("comments"));
                    jsa.put(jso_notes);
                }
            }
            jo.put("notes", jsa);


            // Each linked object is sent as cls_id plus its three obj_id keys, and an empty list
            // again yields an empty array.
            jsa = new JSONArray();
            List<FdvContentValues> object = ReportObjectsDb.getInstance().get(id);
            if(object.size()>0)
            {
                for(int i = 0; i<object.size(); i++)
                {
                    JSONObject jso_obj = new JSONObject();
                    jso_obj.put("cls_id", object.get(i).getAsInteger("cls_id"));
                    jso_obj.put("obj_id_0",object.get(i).getAsInteger("obj_id_0"));
                    jso_obj.put("obj_id_1",object.get(i).getAsInteger("obj_id_1"));
                    jso_obj.put("obj_id_2",object.get(i).getAsInteger("obj_id_2"));
                    jsa.put(jso_obj);
                }
            }
            jo.put("objects", jsa);


			// The body is set before the switch because only the creation case sends it.
			h.setRaw(jo);

			Integer new_id = 0;
			switch (action)
			{
			case 1:
				JSONObject jso_add = h.loadObject();
				if(!jso_add.getBoolean("result"))
				{
					throw new Exception("Erreur d'exportation add du rapport : "+jso_add.getString("message"));
				}
				// When the server id differs from the local one, switch_id renames the local row.
				// A zero or negative id throws.
				new_id = jso_add.getJSONObject("content").getInt("id");
				if(new_id>0)
				{
					if(!new_id.equals(id))
					{
						ReportsDb.getInstance().switch_id(id, new_id);
					}
					return_value = true;
				}
				else {
					throw new Exception("Erreur d'exportation add du rapport new_id = "+new_id);
				}
				break;
			case 2:
				// Updates are refused by throwing, so an edited report is never re-sent.
				throw new Exception("Erreur d'exportation upd du rapport, modification non permise");
			}
		}
		else
		{
			// Pas de rapport trouvé en local
			return_value = true;
		}
		// Remains false only for an action other than 1, 2 or 3.
		return return_value;
	}
}
