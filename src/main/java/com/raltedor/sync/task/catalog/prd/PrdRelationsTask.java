/*
 * Syncs product relations (cls_id 21) into PrdRelationsDb. Each row links a source product and a
 * destination product with a relation type and a position, and the row is keyed by all three
 * integers. Children are listed under their first key, so a parent-level set replaces every
 * relation under that key.
 */
package com.raltedor.sync.task.catalog.prd;

import android.content.ContentValues;

import com.raltedor.includes.catalog.prd.PrdRelationsDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.sync.task.TaskPrimaryCls;

import java.util.List;

import org.json.JSONObject;

public class PrdRelationsTask extends TaskPrimaryCls {
	public PrdRelationsTask() {
		this.cls_id = 21;
		this.tsk_name = "Relations entre produit";
		this.db_instance = PrdRelationsDb.getInstance();
	}

	@Override
	protected Boolean add(JSONObject data_get) throws Exception {
		ContentValues tmpContentValues = new ContentValues();
		tmpContentValues.put("rel_src_id", data_get.getInt("src_id") );
		tmpContentValues.put("rel_dst_id", data_get.getInt("dst_id") );
		tmpContentValues.put("rel_type_id", data_get.getInt("type_id") );
		// The position is copied through the shared putIntValue helper of Task.
		this.putIntValue(tmpContentValues, data_get, "rel_pos", "pos");

		if (PrdRelationsDb.getInstance().add_row(tmpContentValues) == -1) {
			return false;
		}
		return true;
	}

	@Override
	protected Boolean del(int obj1, int obj2, int obj3) throws Exception {
		// Unlike the single-key tasks, all three keys together select the row to delete.
		return PrdRelationsDb.getInstance().del_row( obj1, obj2, obj3);
	}

	@Override
	protected List<FdvContentValues> getByParent(int obj1, int obj2, int obj3) throws Exception {
		// Only obj1 is used, so every relation under that first key is returned and later deleted
		// by TaskSecondaryCls.set.
		return PrdRelationsDb.getInstance().getByParent(obj1);
	}
}
