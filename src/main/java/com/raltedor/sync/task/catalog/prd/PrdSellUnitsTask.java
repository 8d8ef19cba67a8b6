/*
 * Syncs product sell units (cls_id 81) into PrdSellUnitsDb, each with an id, a name and an
 * optional plural name. The units have no children or related data.
 */
package com.raltedor.sync.task.catalog.prd;

import android.content.ContentValues;

import com.raltedor.includes.catalog.prd.PrdSellUnitsDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.sync.task.TaskPrimaryCls;

import java.util.List;

import org.json.JSONObject;

public class PrdSellUnitsTask extends TaskPrimaryCls {
	public PrdSellUnitsTask() {
		this.cls_id = 81;
		this.tsk_name = "Unité de vente sur les produits";
	}

	@Override
	protected Boolean add(JSONObject data_get) throws Exception {
		ContentValues tmpContentValues = new ContentValues();
		tmpContentValues.put("sun_id", data_get.getInt("id"));
		tmpContentValues.put("sun_name", data_get.getString("name"));
		// A missing or empty name_pl stores NULL instead of "". getString is reached only when the
		// value is non-empty.
		if ( ! data_get.optString("name_pl", "").equals("") ) {
			tmpContentValues.put("sun_name_pl", data_get.getString("name_pl"));
		}
		else {
			tmpContentValues.putNull("sun_name_pl");
		}

		// Insertion dans la base de données
		if (PrdSellUnitsDb.getInstance().add_row(tmpContentValues) == -1)
		{
			// A -1 from add_row marks a failed insert, which parseLine reports as a
			// DatabaseException.
			return false;
		}
		return true;
	}

	@Override
	protected Boolean del(int obj0, int obj1, int obj2) throws Exception {
		// Deletion uses the first two keys, although add writes only sun_id from the data.
		return PrdSellUnitsDb.getInstance().del_row(obj0, obj1);
	}

	@Override
	protected List<FdvContentValues> getByParent(int obj0, int obj1, int obj2) throws Exception {
		// cette classe n'a pas d'enfant.
		return null;
	}
}
