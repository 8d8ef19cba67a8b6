/*
 * Syncs deposits (cls_id 70) into PrdDepositsDb, one row per "data" object holding the identity,
 * address and contact fields, the main flag and the publish flag. Deposits have no children or
 * related data and are deleted by id.
 */
package com.raltedor.sync.task.catalog.prd;

import android.content.ContentValues;

import com.raltedor.includes.catalog.prd.PrdDepositsDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.sync.task.TaskPrimaryCls;

import java.util.List;

import org.json.JSONObject;

public class PrdDepositsTask extends TaskPrimaryCls {
	public PrdDepositsTask() {
		this.cls_id = 70;
		this.tsk_name = "Dépôt";
	}

	@Override
	protected Boolean add(JSONObject data_get) throws Exception {
		ContentValues tmpContentValues = new ContentValues();
		tmpContentValues.put("dps_id", data_get.getInt("id"));
		// ref is optional and stores "" when missing. The other text fields use getString and
		// throw when absent.
		tmpContentValues.put("dps_ref", data_get.optString("ref"));
		tmpContentValues.put("dps_name", data_get.getString("name"));
		tmpContentValues.put("dps_desc", data_get.getString("desc"));
		tmpContentValues.put("dps_address1", data_get.getString("address1"));
		tmpContentValues.put("dps_address2", data_get.getString("address2"));
		tmpContentValues.put("dps_zipcode", data_get.getString("zipcode"));
		tmpContentValues.put("dps_city", data_get.getString("city"));
		tmpContentValues.put("dps_country", data_get.getString("country"));
		tmpContentValues.put("dps_phone", data_get.getString("phone"));
		tmpContentValues.put("dps_fax", data_get.getString("fax"));
		tmpContentValues.put("dps_email", data_get.getString("email"));
		// is_main is required, and a missing value throws.
		tmpContentValues.put("dps_is_main", data_get.getInt("is_main"));
		// publish falls back to 0 when missing or not numeric.
		tmpContentValues.put("dps_publish", data_get.optInt("publish", 0));

		// Insertion dans la base de données
		if (PrdDepositsDb.getInstance().add_row(tmpContentValues) == -1)
		{
			// A -1 from add_row marks a failed insert, which parseLine reports as a
			// DatabaseException.
			return false;
		}
		return true;
	}

	@Override
	protected Boolean del(int obj0, int obj1, int obj2) throws Exception {
		// Only obj0, the deposit id, selects the row.
		return PrdDepositsDb.getInstance().del_row(obj0);
	}

	@Override
	protected List<FdvContentValues> getByParent(int obj0, int obj1, int obj2) throws Exception {
		// cette classe n'a pas d'enfant.
		return null;
	}
}
