/*
 * Syncs product brands (cls_id 5) into PrdBrandsDb, one row per "data" object, and deletes by
 * brand id. Brands have no child records and no related data.
 */
package com.raltedor.sync.task.catalog.prd;

import android.content.ContentValues;

import com.raltedor.includes.catalog.prd.PrdBrandsDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.sync.task.TaskPrimaryCls;

import java.util.List;

import org.json.JSONObject;

public class PrdBrandsTask extends TaskPrimaryCls {
	public PrdBrandsTask() {
		this.cls_id = 5;
		this.tsk_name = "Marques";
	}

	@Override
	protected Boolean add(JSONObject data_get) throws Exception {
		ContentValues tmpContentValues = new ContentValues();
		tmpContentValues.put("brd_id", data_get.getInt("id"));
		tmpContentValues.put("brd_name", data_get.getString("title"));
		tmpContentValues.put("brd_publish", data_get.getInt("publish"));
		tmpContentValues.put("brd_products", data_get.getInt("products"));
		// optInt yields 0 for a missing or non-numeric img_id, so getInt is reached only for a
		// positive value; otherwise NULL is stored.
		if ( data_get.optInt("img_id") > 0 ) {
			tmpContentValues.put("brd_img_id", data_get.getInt("img_id"));
		}
		else {
			tmpContentValues.putNull("brd_img_id");
		}
		// desc is required, and getString throws if it is missing, which fails the whole line.
		tmpContentValues.put("brd_desc", data_get.getString("desc"));
		// A pos of zero, negative or missing stores NULL.
		if ( data_get.optInt("pos") > 0 ) {
			tmpContentValues.put("brd_pos", data_get.getInt("pos"));
		}
		else {
			tmpContentValues.putNull("brd_pos");
		}

		// Insertion dans la base de données
		if (PrdBrandsDb.getInstance().add_row(tmpContentValues) == -1)
		{
			// add_row returns -1 on a failed insert, and parseLine turns this false into a
			// DatabaseException.
			return false;
		}
		return true;
	}

	@Override
	protected Boolean del(int obj0, int obj1, int obj2) throws Exception {
		// Only obj0, the brand id, selects the row.
		return PrdBrandsDb.getInstance().del_row(obj0);
	}

	@Override
	protected List<FdvContentValues> getByParent(int obj0, int obj1, int obj2) throws Exception {
		// cette classe n'a pas d'enfant.
		return null;
	}
}
