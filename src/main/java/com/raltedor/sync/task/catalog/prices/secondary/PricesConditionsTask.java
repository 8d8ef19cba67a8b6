/*
 * Stores the conditions attached to a price. Each JSON movement is keyed by its price id and field
 * id, which getObj1 and getObj2 read, while obj3 is fixed at 0. del and getByParent use that key
 * against PricesConditionsDb, and add inserts one condition row.
 */
package com.raltedor.sync.task.catalog.prices.secondary;

import android.content.ContentValues;

import com.raltedor.includes.catalog.prices.PricesConditionsDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.sync.task.TaskSecondaryCls;

import java.util.List;

import org.json.JSONObject;

/**
 * <p>Code metier complementaire pour la synchronisation des conditions d'un prix parent.</p>
 * Gestion des conditions de prix
 * pour les taches de synchronisation et ichirage des donnees.
*/
public class PricesConditionsTask extends TaskSecondaryCls {

	public PricesConditionsTask() {
		cls_id			= 65;
		tsk_name		= "Prix condition";
	}

	@Override
	protected Boolean islock(int obj1, int obj2, int obj3, JSONObject opt) {
		// Conditions are never reported as locked, whatever the ids or options.
		return false;
	}

	@Override
	protected int getObj1(JSONObject mvt) throws Exception {
		return mvt.getInt("price");
	}

	@Override
	protected int getObj2(JSONObject mvt) throws Exception {
		return mvt.getInt("fld");
	}

	@Override
	protected int getObj3(JSONObject mvt) throws Exception {
		return 0;
	}

	@Override
	protected Boolean del(int obj1, int obj2, int obj3) throws Exception {
		// on supprime la condition du prix
		return PricesConditionsDb.getInstance().del_row(obj1, obj2);
	}

	@Override
	protected List<FdvContentValues> getByParent(int obj1, int obj2, int obj3) throws Exception {
		return PricesConditionsDb.getInstance().getByParent(obj1);
	}

	@Override
	protected Boolean add(JSONObject mvt) throws Exception {

		ContentValues values = new ContentValues();

		// value and symbol are kept as strings; every key here is required, so a missing one
		// throws.
		values.put("ppc_fld_id",	mvt.getInt("fld") );
		values.put("ppc_prc_id",	mvt.getInt("price") );
		values.put("ppc_value",		mvt.getString("value") );
		values.put("ppc_symbol",	mvt.getString("symbol") );

		return PricesConditionsDb.getInstance().add_row(values) != -1;
	}

}
