/*
 * Stores promotion codes: add writes the code row to PmtCodesDb and del removes it by id.
 * check_related_class then pushes thirteen nested JSON arrays to one secondary task each: brands,
 * categories, conditions, groups, services, variations, offers, offer products, products, product
 * sets, profiles, segments and users. Each of these tasks gets the code's three ids. islock always
 * returns false.
 */
package com.raltedor.sync.task.catalog.promotions;

import android.content.ContentValues;

import com.raltedor.includes.catalog.promotions.PmtCodesDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.sync.task.TaskPrimaryCls;
import com.raltedor.sync.task.catalog.promotions.secondary.PmtBrandsTask;
import com.raltedor.sync.task.catalog.promotions.secondary.PmtCategoriesTask;
import com.raltedor.sync.task.catalog.promotions.secondary.PmtCodeConditionsTask;
import com.raltedor.sync.task.catalog.promotions.secondary.PmtCodeGroupsTask;
import com.raltedor.sync.task.catalog.promotions.secondary.PmtCodeServicesTask;
import com.raltedor.sync.task.catalog.promotions.secondary.PmtCodeVariationsTask;
import com.raltedor.sync.task.catalog.promotions.secondary.PmtOfferProductsTask;
import com.raltedor.sync.task.catalog.promotions.secondary.PmtOffersTask;
import com.raltedor.sync.task.catalog.promotions.secondary.PmtProductSetsTask;
import com.raltedor.sync.task.catalog.promotions.secondary.PmtProductsTask;
import com.raltedor.sync.task.catalog.promotions.secondary.PmtProfilesTask;
import com.raltedor.sync.task.catalog.promotions.secondary.PmtSegmentsTask;
import com.raltedor.sync.task.catalog.promotions.secondary.PmtUsersTask;

import java.util.List;

import org.json.JSONObject;

public class PmtCodesTask
						extends TaskPrimaryCls {

	public PmtCodesTask() {

		cls_id			= 36;
		tsk_name		= "Codes promotions";

	}

	// ---------------------------------------- Fonctions basiques de synchronisation sur cette classe ----------------------------------------

	@Override
	protected Boolean islock(int obj1, int obj2, int obj3, JSONObject opt) {
		// Promotion codes are never locked, so the ids and options are ignored.
		return false;
	}
	
	@Override
	protected Boolean del(int obj1, int obj2, int obj3) throws Exception {
		// Only the code row is deleted here; a false from del_row is passed on unchanged.
		if( ! PmtCodesDb.getInstance().del_row(obj1) )
			return false;
		return true;
	}

	@Override
	protected List<FdvContentValues> getByParent(int obj1, int obj2, int obj3) throws Exception {
		return null;
	}

	// ---------------------------------------- Fonctions applicatives de synchronisation sur cette classe ----------------------------------------

	@Override
	protected Boolean add(JSONObject mvt) throws Exception  {

		ContentValues values = new ContentValues();

		// id, type and used are required and throw JSONException when missing; code, name, desc
		// and parent go through the inherited putStringValue and putIntValue helpers.
		values.put("cod_id",			mvt.getInt("id") );
		putStringValue(values, mvt,						"cod_code",			"code");
		putStringValue(values, mvt,						"cod_name",			"name");
		putStringValue(values, mvt,						"cod_desc",			"desc");
		values.put("cod_type_id",		mvt.getInt("type") );
		values.put("cod_used",			mvt.getInt("used") );
		putIntValue(values, mvt,						"cod_parent_id",	"parent");

		// An insert result of -1 means failure and turns into false; any other row id counts as
		// success.
		if( PmtCodesDb.getInstance().add_row(values) == -1 )
			return false;

		return true;

	}

	@Override
	protected Boolean check_related_class(int obj1, int obj2, int obj3, JSONObject obj) throws Exception {

		// Each secondary task is handed the array under its key, or null when obj is null or the
		// key is absent or not an array, with the same obj1, obj2 and obj3 as the code.
		PmtBrandsTask task1 = new PmtBrandsTask();
		// The first set returning false ends the method, so later tasks in the sequence are not
		// run; e.g. if categories fail, conditions through users are left untouched.
		if( !task1.set(obj1, obj2, obj3, obj != null ? obj.optJSONArray("brands") : null) )
			return false;
		
		PmtCategoriesTask task2 = new PmtCategoriesTask();
		if( !task2.set(obj1, obj2, obj3, obj != null ? obj.optJSONArray("categories") : null) )
			return false;
		
		PmtCodeConditionsTask task3 = new PmtCodeConditionsTask();
		if( !task3.set(obj1, obj2, obj3, obj != null ? obj.optJSONArray("code_conditions") : null) )
			return false;
		
		PmtCodeGroupsTask task4 = new PmtCodeGroupsTask();
		if( !task4.set(obj1, obj2, obj3, obj != null ? obj.optJSONArray("code_groups") : null) )
			return false;
		
		PmtCodeServicesTask task5 = new PmtCodeServicesTask();
		// Key names must match the incoming JSON exactly: this one is codes_services, with a
		// plural prefix, unlike code_conditions and code_groups above.
		if( !task5.set(obj1, obj2, obj3, obj != null ? obj.optJSONArray("codes_services") : null) )
			return false;
		
		PmtCodeVariationsTask task6 = new PmtCodeVariationsTask();
		if( !task6.set(obj1, obj2, obj3, obj != null ? obj.optJSONArray("codes_variations") : null) )
			return false;
		
		PmtOffersTask task7 = new PmtOffersTask();
		if( !task7.set(obj1, obj2, obj3, obj != null ? obj.optJSONArray("offers") : null) )
			return false;

		PmtOfferProductsTask task8 = new PmtOfferProductsTask();
		if( !task8.set(obj1, obj2, obj3, obj != null ? obj.optJSONArray("offer_products") : null) )
			return false;
		
		PmtProductsTask task9 = new PmtProductsTask();
		if( !task9.set(obj1, obj2, obj3, obj != null ? obj.optJSONArray("products") : null) )
			return false;
		
		PmtProductSetsTask task10 = new PmtProductSetsTask();
		if( !task10.set(obj1, obj2, obj3, obj != null ? obj.optJSONArray("products_sets") : null) )
			return false;
		
		PmtProfilesTask task11 = new PmtProfilesTask();
		if( !task11.set(obj1, obj2, obj3, obj != null ? obj.optJSONArray("profiles") : null) )
			return false;
		
		PmtSegmentsTask task12 = new PmtSegmentsTask();
		if( !task12.set(obj1, obj2, obj3, obj != null ? obj.optJSONArray("segments") : null) )
			return false;
		
		PmtUsersTask task13 = new PmtUsersTask();
		if( !task13.set(obj1, obj2, obj3, obj != null ? obj.optJSONArray("users") : null) )
			return false;
		
		// Reached only when all thirteen tasks accepted their arrays.
		return true;

	}
}
