/*
 * Synchronises check-in records. As a primary task it stores incoming JSON check-ins in CheckInDb
 * and deletes them by id, with no related class to sync, no lock and no parent list. The static
 * send exports one local check-in. It refuses deletions and skips locked users or users with a
 * pending sync entry. It then checks that the user exists on the server, posts the record and, on
 * creation, moves the local row to the id the server assigned.
 */
package com.raltedor.sync.task.reports;

import android.content.ContentValues;

import com.raltedor.includes.other.SyncDb;
import com.raltedor.includes.reports.CheckInDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.HttpLoader;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.Tools;
import com.raltedor.includes.users.UsersDb;
import com.raltedor.sync.task.TaskPrimaryCls;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckInTask extends TaskPrimaryCls {

	public CheckInTask() {
		this.cls_id = 112;
		this.tsk_name = "Check-In";
	}

	@Override
	protected Boolean add(JSONObject item) throws Exception
	{
		ContentValues values = new ContentValues();
		values.put("rck_id", item.getInt("id"));
		values.put("rck_usr_id", item.getInt("usr_id"));
		values.put("rck_author_id", item.getInt("author_id"));
		values.put("rck_date_start", item.getString("date_start_en"));
		values.put("rck_date_end", item.getString("date_end_en"));
		values.put("rck_latitude",item.getString("latitude"));
		values.put("rck_longitude", item.getString("longitude"));
		values.put("rck_date_created", item.getString("date_created_en"));
		// A result of -1 from add_row means the insert failed.
		return CheckInDb.getInstance().add_row(values)!=-1;
	}

	@Override
	protected Boolean del(int id, int obj1, int obj2) throws Exception
	{
		return CheckInDb.getInstance().del_row(id);
	}

	@Override
	protected Boolean check_related_class(int id, int obj1, int obj2, JSONObject content) throws Exception
	{
		// Nothing related is synchronised before a check-in, so this step always passes.
		return true;
	}

	@Override
	protected List<FdvContentValues> getByParent(int id, int obj1, int obj2) throws Exception
	{
		return null;
	}

	@Override
	protected Boolean islock(int id, int obj1, int obj2, JSONObject content)
	{
		return false;
	}

	/**
	 * action 1 creates and 2 updates, while 3 is a deletion and throws. It returns true when the
	 * record was sent or no local row exists. It returns false when the user is locked, pending or
	 * unknown on the server, and it throws when the server rejects the record.
	 */
	public static Boolean send(Integer action, Integer id) throws JSONException, Exception
	{
		Boolean return_value = false;
		if(action==3) { throw new Exception("Un check-in à été supprimé alors que cela n'est pas possible"); }

		List<FdvContentValues>  data = CheckInDb.getInstance().get(id);
		// When no local row is found, the method returns true at the end without contacting the
		// server.
		if(data!=null && data.size()!=0)
		{
			FdvContentValues row = data.get(0);

			// A locked user stops the export before any network call.
			if(UsersDb.getInstance().islock(row.getAsInteger("usr_id"))) {
				return false;
			}

			Calendar date_ck = Calendar.getInstance();
			date_ck.setTime(new Date());
			date_ck.add(Calendar.MINUTE, -15);

			Strings.convertDateEnToJava(row.getAsString("date_created_en")).after(date_ck.getTime());

			// A matching SyncDb entry for this user under class 2 also stops the export.
			if(SyncDb.getInstance().exists(2, row.getAsInteger("usr_id"), 0, 0, 1) )
			{
				return false;
			}

			// The user is looked up on the server first. A false result or an empty content array
			// is logged and returns false.
			HttpLoader h = new HttpLoader("/users/","GET");
			h.addParameter("id", row.getAsInteger("usr_id"));
			JSONObject jso = h.loadObject();
			if(!jso.getBoolean("result"))
			{
				Tools.addlog("Export checkin","Utilisateur non trouve sur riashop usr:"+row.getAsInteger("usr_id"));
				return false;
			}

			if(jso.getJSONArray("content").length() == 0)
			{
				Tools.addlog("Export checkin","Utilisateur non trouve sur riashop usr:"+row.getAsInteger("usr_id"));
				return false;
			}

			// The payload is built once for both actions; the update case only adds the id.
			h = new HttpLoader("/check-in/", "POST");
			JSONObject jo = new JSONObject();
			jo.put("usr_id", row.getAsInteger("usr_id"));
			jo.put("author_id", row.getAsInteger("author_id"));
			jo.put("date_start", row.getAsString("date_start_en"));
			jo.put("date_end", row.getAsString("date_end_en"));
			jo.put("latitude", row.getAsString("latitude"));
			jo.put("longitude", row.getAsString("longitude"));
			jo.put("confirmed", row.getAsInteger("confirmed"));
			jo.put("date_created", row.getAsString("date_created_en"));

			Integer new_id = 0;
			switch (action)
			{
			case 1:

				h.setRaw(jo);

				JSONObject jso_add = h.loadObject();
				if(!jso_add.getBoolean("result"))
				{
					throw new Exception("Erreur d'exportation add du checkin : "+jso_add.getString("message"));
				}
				// The server assigns the id. When it differs from the local one, switch_id renames
				// the local row: for example, local 5 and server 132 turns row 5 into 132. A zero
				// or negative id throws.
				new_id = jso_add.getJSONObject("content").getInt("id");
				if(new_id>0)
				{
					if(!new_id.equals(id))
					{
						CheckInDb.getInstance().switch_id(id, new_id);
					}
					return_value = true;
				}
				else {
					throw new Exception("Erreur d'exportation add du checkin new_id = "+new_id);
				}
				break;
			case 2:
				// Updates put the local id in the body. A false result throws with that id.
				jo.put("id", row.getAsInteger("id"));
				h.setRaw(jo);

				JSONObject jso_upd = h.loadObject();
				if(!jso_upd.getBoolean("result"))
				{
					throw new Exception("Erreur d'exportation upd du checkin id = "+row.getAsInteger("id"));
				}
				return_value = true;
				break;
			}
		}
		else {
			return true;
		}

		// Stays false only when action is neither 1 nor 2.
		return return_value;

	}

}
