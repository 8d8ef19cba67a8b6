/*
 * Syncs product categories (cls_id 3) into CategoriesDb, together with each category's sort rules
 * as related data. Each insert or delete that may change the parent tree sets a flag. after() then
 * rebuilds the hierarchy once for the whole run instead of once per row.
 */
package com.raltedor.sync.task.catalog;

import android.content.ContentValues;

import com.raltedor.includes.catalog.CategoriesDb;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.sync.task.TaskPrimaryCls;
import com.raltedor.sync.task.catalog.prd.PrdCategoriesSortTask;

import java.util.List;

import org.json.JSONObject;

public class CategoriesTask extends TaskPrimaryCls {

	/**
	 * Set by add when a category is new or its parent changes, and by every del; after() reads it.
	 * Once it is true, add skips the parent lookup for the rest of the run.
	 */
	Boolean need_rebuild_hierarchy = false;

	public CategoriesTask() {
		this.cls_id = 3;
		this.tsk_name = "Categories";
		this.db_instance = CategoriesDb.getInstance();
	}

	@Override
	protected Boolean add(JSONObject data_get) throws Exception {
		ContentValues tmpContentValues = new ContentValues();
		tmpContentValues.put("cat_id", data_get.getInt("id"));
		tmpContentValues.put("cat_name", data_get.getString("title"));
		tmpContentValues.put("cat_desc", data_get.getString("desc"));
		tmpContentValues.put("cat_parent_id", data_get.optInt("parent_id"));
		tmpContentValues.put("cat_publish", data_get.getInt("publish"));
		tmpContentValues.put("cat_products", data_get.getInt("products"));
		tmpContentValues.put("cat_is_sync", data_get.getInt("is_sync"));
		// A pos that is zero, negative or missing stores NULL instead of 0.
		if ( data_get.optInt("pos") > 0 ) {
			tmpContentValues.put("cat_pos", data_get.optInt("pos"));
		}
		else {
			tmpContentValues.putNull("cat_pos");
		}
		// optString returns "" for a missing key, so an absent or empty date stores NULL.
		if ( ! data_get.optString("date_from_en").equals("") ) {
			tmpContentValues.put("cat_date_from", data_get.optString("date_from_en"));
		}
		else {
			tmpContentValues.putNull("cat_date_from");
		}
		if ( ! data_get.optString("date_to_en").equals("") ) {
			tmpContentValues.put("cat_date_to", data_get.optString("date_to_en"));
		}
		else {
			tmpContentValues.putNull("cat_date_to");
		}

		// détection d'un changement de hiérarchie sur les catégories
		if (!this.need_rebuild_hierarchy) {
			// The stored parent is read before add_row overwrites the row, and -1 is returned when
			// no row is found. For example, a stored parent 4 with an incoming parent_id 7 sets
			// the flag; an incoming 4 leaves it unchanged.
			int tmp_currentParentCatId = SqlFactory.scalarInt("select cat_parent_id from prd_categories where cat_id="+data_get.getInt("id"), -1);
			if( tmp_currentParentCatId == -1 ) {
				// catégorie inconnue : la hiérarchie doit être reconstruite
				this.need_rebuild_hierarchy = true;
			}
			else {
				if( data_get.optInt("parent_id") != tmp_currentParentCatId ) {
					this.need_rebuild_hierarchy = true;
				}
			}
		}

		// Insertion dans la base de données
		if (CategoriesDb.getInstance().add_row(tmpContentValues) == -1) {
			return false;
		}
		return true;
	}

	@Override
	protected Boolean del(int obj0, int obj1, int obj2) throws Exception {
		// Every deletion may remove a node from the tree, so it always flags a rebuild.
		this.need_rebuild_hierarchy = true;
		// Only obj0, the category id, selects the row.
		return CategoriesDb.getInstance().del_row(obj0);
	}

	@Override
	protected void after() {
		// Rebuild hierarchy
		if (this.need_rebuild_hierarchy) {
			// Runs at most once per task run, and only when some add or del set the flag.
			CategoriesDb.getInstance().hierarchy_rebuild(0, true);
		}
	}

	@Override
	protected Boolean check_related_class(int obj0, int obj1, int obj2, JSONObject relatedObj) throws Exception {
		// Sort rules come from the "sort" array of the related object. On deletion relatedObj is
		// null, so PrdCategoriesSortTask.set only removes the category's existing rules.
		PrdCategoriesSortTask tmpChildTask = new PrdCategoriesSortTask();
		Boolean ret = tmpChildTask.set(obj0, obj1, obj2, relatedObj != null ? relatedObj.optJSONArray("sort") : null);
		return ret;
	}

	@Override
	protected List<FdvContentValues> getByParent(int obj0, int obj1, int obj2) throws Exception {
		// cette classe n'a pas d'enfant.
		return null;
	}


}
