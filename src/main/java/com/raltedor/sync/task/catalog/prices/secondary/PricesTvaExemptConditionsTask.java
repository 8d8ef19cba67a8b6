/*
 * Stores the conditions of VAT-exempt groups, keyed by group id rather than price id: getObj1
 * reads group, getObj2 reads fld and getObj3 is always 0.
 */
package com.raltedor.sync.task.catalog.prices.secondary;

import android.content.ContentValues;

import com.raltedor.includes.catalog.prices.PricesTvaExemptConditionsDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.sync.task.TaskSecondaryCls;

import java.util.List;

import org.json.JSONObject;

public class PricesTvaExemptConditionsTask extends TaskSecondaryCls {

	public PricesTvaExemptConditionsTask() {	
		cls_id			= 66;
		tsk_name		= "Condition des groupes exempt de tva";
	}

	/**
	 * Removes the condition identified by group id obj1 and field id obj2.
	 */
	@Override
	protected Boolean del(int obj1, int obj2, int obj3) throws Exception {
		// on supprime les conditions des groupes exempt de tva
		return PricesTvaExemptConditionsDb.getInstance().del_row(obj1, obj2);
	}

	@Override
	protected int getObj1(JSONObject mvt) throws Exception {
		return mvt.getInt("group");
	}

	@Override
	protected int getObj2(JSONObject mvt) throws Exception {
		return mvt.getInt("fld");
	}
	
	@Override
	protected int getObj3(JSONObject mvt) throws Exception {
		return 0;
	}

	/**
	 * Looks up the conditions of group obj1 in PricesTvaExemptConditionsDb.
	 */
	@Override
	protected List<FdvContentValues> getByParent(int obj1, int obj2, int obj3) throws Exception {
		return PricesTvaExemptConditionsDb.getInstance().getByParent(obj1);
	}

	@Override
	protected Boolean add(JSONObject mvt) throws Exception {

		ContentValues values = new ContentValues();

		// fld and group here must match what getObj2 and getObj1 read, since del and getByParent
		// locate rows by those ids.
		values.put("ptc_fld_id",	mvt.getInt("fld") );
		values.put("ptc_ptg_id",	mvt.getInt("group") );
		values.put("ptc_value", 	mvt.getString("value") );
		values.put("ptc_symbol", 	mvt.getString("symbol") );

		return PricesTvaExemptConditionsDb.getInstance().add_row(values) != -1;
	}

}
