/*
 * Stores the sort rules of one category as a list of dependent rows. TaskSecondary.set clears the
 * category's rules through del and re-adds each rule from its "data" object. CategoriesTask calls
 * it with the category's keys.
 */
package com.raltedor.sync.task.catalog.prd;

import android.content.ContentValues;

import com.raltedor.includes.catalog.prd.PrdCategoriesSortDb;
import com.raltedor.sync.task.TaskSecondary;

import org.json.JSONObject;

public class PrdCategoriesSortTask extends TaskSecondary {
	public PrdCategoriesSortTask() {
		this.tsk_name = "PrdCategoriesSort";
	}

	@Override
	protected Boolean add(int obj0, int obj1, int obj2, JSONObject data_get) throws Exception {
		ContentValues tmpContentValues = new ContentValues();
		// The category id is taken from the rule's own data, not from obj0, although del removes
		// rows by obj0.
		tmpContentValues.put("sort_cat_id", data_get.getInt("cat_id"));
		tmpContentValues.put("sort_type", data_get.getString("type"));
		tmpContentValues.put("sort_dir", data_get.getString("dir"));
		tmpContentValues.put("sort_is_recursive", data_get.getString("is_recursive"));

		// Insertion dans la base de données
		return PrdCategoriesSortDb.getInstance().add_row(tmpContentValues) != -1;
	}

	@Override
	protected Boolean del(int obj0, int obj1, int obj2) throws Exception {
		// Only obj0 selects the rows to delete, and obj1 and obj2 are ignored.
		return PrdCategoriesSortDb.getInstance().del_row(obj0);
	}
}
