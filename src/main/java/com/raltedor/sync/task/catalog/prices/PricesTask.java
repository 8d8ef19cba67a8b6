/*
 * Turns one product-price JSON object into a row of PricesDb, and deletes and lists those rows by
 * id. add copies the fields, del and getByParent pass obj1 straight to PricesDb, and
 * check_related_class hands the price's nested conditions array to a PricesConditionsTask along
 * with the same three ids.
 */
package com.raltedor.sync.task.catalog.prices;

import android.content.ContentValues;

import com.raltedor.includes.catalog.prices.PricesDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.sync.task.TaskPrimaryCls;
import com.raltedor.sync.task.catalog.prices.secondary.PricesConditionsTask;

import java.util.List;

import org.json.JSONObject;

public class PricesTask 
						extends TaskPrimaryCls {

	public PricesTask() {
		cls_id			= 45;
		db_instance		= PricesDb.getInstance();
		tsk_name		= "Prix produit";
	}

	@Override
	protected Boolean check_related_class(int obj1, int obj2, int obj3, JSONObject obj) throws Exception {

		PricesConditionsTask task = new PricesConditionsTask();
		// optJSONArray yields null when obj is null or has no conditions array, so set then
		// receives null; any false from set makes the whole check fail.
		if( !task.set(obj1, obj2, obj3, obj != null ? obj.optJSONArray("conditions") : null) )
			return false;
		return true;
	}

	@Override
	protected Boolean del(int obj1, int obj2, int obj3) throws Exception {
		return PricesDb.getInstance().del_row(obj1);
	}

	@Override
	protected List<FdvContentValues> getByParent(int obj1, int obj2, int obj3) throws Exception {
		return PricesDb.getInstance().getByParent(obj1);
	}

	@Override
	protected Boolean add(JSONObject mvt) throws Exception {

		ContentValues values = new ContentValues();

		// getInt and getString throw when a required key is missing or not convertible, so an
		// incomplete price aborts the add; only is-promotion falls back to 0 through optInt.
		values.put("prc_id",mvt.getInt("id") );
		values.put("prc_prd_id",			mvt.getInt("prd") );
		values.put("prc_cat_id",			mvt.getInt("cat") );
		values.put("prc_type_id",			mvt.getInt("type") );
		values.put("prc_date_start",		mvt.getString("date-start") );
		values.put("prc_date_end",		mvt.getString("date-end") );
		values.put("prc_is_cumuled",		mvt.getInt("is-cumuled") );
		values.put("prc_is_sync",			mvt.getInt("is-sync") );
		values.put("prc_value",			mvt.getDouble("value") );
		values.put("prc_qte_min",			mvt.getInt("qte-min") );
		values.put("prc_qte_max",			mvt.getInt("qte-max") );
		values.put("prc_is_promotion",	mvt.optInt("is-promotion") );
		// Only a grp_id above zero is stored; absent, 0 or negative values become SQL NULL, e.g.
		// grp_id 7 stores 7 while a missing key stores NULL.
		if( mvt.optInt("grp_id") > 0 )
			values.put("prc_grp_id",		mvt.getInt("grp_id") );
		else
			values.putNull("prc_grp_id");

		return PricesDb.getInstance().add_row(values) != -1;
	}
}
