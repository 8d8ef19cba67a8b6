/*
 * Syncs rows of PrdColisageTypesDb (cls_id 64), each made of an id, a name and an integer
 * quantity. These rows have no children or related data, and a row is deleted by its id.
 */
package com.raltedor.sync.task.catalog.prd;

import android.content.ContentValues;

import com.raltedor.includes.catalog.prd.PrdColisageTypesDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.sync.task.TaskPrimaryCls;

import java.util.List;

import org.json.JSONObject;

public class PrdColisageTypesTask extends TaskPrimaryCls {
	public PrdColisageTypesTask() {
		this.cls_id = 64;
		this.tsk_name = "Colisage types";
	}

	@Override
	protected Boolean add(JSONObject data_get) throws Exception {
		ContentValues tmpContentValues = new ContentValues();
		tmpContentValues.put("col_id", data_get.getInt("id"));
		tmpContentValues.put("col_name", data_get.getString("name"));
		// getInt throws when qte is missing or not numeric. The line then fails with a
		// JSONException rather than with a false return.
		tmpContentValues.put("col_qte", data_get.getInt("qte"));

		// Insertion dans la base de données
		if (PrdColisageTypesDb.getInstance().add_row(tmpContentValues) == -1)
		{
			// A -1 from add_row marks a failed insert, which parseLine reports as a
			// DatabaseException.
			return false;
		}
		return true;
	}

	@Override
	protected Boolean del(int obj0, int obj1, int obj2) throws Exception {
		// Only obj0, the row id, selects the row.
		return PrdColisageTypesDb.getInstance().del_row(obj0);
	}

	@Override
	protected List<FdvContentValues> getByParent(int obj0, int obj1, int obj2) throws Exception {
		// cette classe n'a pas d'enfant.
		return null;
	}
}
