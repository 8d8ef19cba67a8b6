/*
 * Syncs relation types (cls_id 73) into PrdRelationsTypesDb, each with an id, a name and a plural
 * name. The types have no children or related data and are deleted by id.
 */
package com.raltedor.sync.task.catalog.prd;

import android.content.ContentValues;

import com.raltedor.includes.catalog.prd.PrdRelationsTypesDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.sync.task.TaskPrimaryCls;

import java.util.List;

import org.json.JSONObject;

public class PrdRelationsTypesTask extends TaskPrimaryCls {
	public PrdRelationsTypesTask() {
		this.cls_id = 73;
		this.tsk_name = "Type de relations";
	}

	@Override
	protected Boolean add(JSONObject data_get) throws Exception {
		ContentValues tmpContentValues = new ContentValues();
		// All three fields are required, and getInt or getString throws when one is missing, which
		// fails the line with an exception.
		tmpContentValues.put("type_id", data_get.getInt("id"));
		tmpContentValues.put("type_name", data_get.getString("name"));
		tmpContentValues.put("type_name_plural", data_get.getString("name_plural"));

		// Insertion dans la base de données
		if (PrdRelationsTypesDb.getInstance().add_row(tmpContentValues) == -1) {
			// A -1 from add_row marks a failed insert, which parseLine reports as a
			// DatabaseException.
			return false;
		}
		return true;
	}

	@Override
	protected Boolean del(int obj0, int obj1, int obj2) throws Exception {
		// Only obj0, the type id, selects the row.
		return PrdRelationsTypesDb.getInstance().del_row(obj0);
	}

	@Override
	protected List<FdvContentValues> getByParent(int obj0, int obj1, int obj2) throws Exception {
		// cette classe n'a pas d'enfant.
		return null;
	}
}
