/*
 * Stores VAT-exempt groups: add writes a group's id and name to PricesTvaExemptGroupsDb and del
 * removes one by id. check_related_class forwards the group's nested conditions array to a
 * PricesTvaExemptConditionsTask that carries the same three ids.
 */
package com.raltedor.sync.task.catalog.prices;

import android.content.ContentValues;

import com.raltedor.includes.catalog.prices.PricesTvaExemptGroupsDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.sync.task.TaskPrimaryCls;
import com.raltedor.sync.task.catalog.prices.secondary.PricesTvaExemptConditionsTask;

import java.util.List;

import org.json.JSONObject;

public class PricesTvaExemptGroupsTask extends TaskPrimaryCls {

	public PricesTvaExemptGroupsTask() {
		cls_id			= 63;
		tsk_name		= "Groupe exempt de tva";
	}

	@Override
	protected Boolean check_related_class(int obj1, int obj2, int obj3, JSONObject obj) throws Exception {

		PricesTvaExemptConditionsTask task = new PricesTvaExemptConditionsTask();
		// A null obj or a missing conditions array passes null to set; a false result from set
		// fails the check.
		if( !task.set(obj1, obj2, obj3, obj != null ? obj.optJSONArray("conditions") : null) )
			return false;
		return true;
	}

	@Override
	protected Boolean del(int obj1, int obj2, int obj3) throws Exception {
		// on supprime le groupe exempt de tva
		return PricesTvaExemptGroupsDb.getInstance().del_row(obj1);
	}

	@Override
	protected List<FdvContentValues> getByParent(int obj1, int obj2, int obj3) throws Exception {
		return null;
	}

	@Override
	protected Boolean add(JSONObject mvt) throws Exception {

		ContentValues values = new ContentValues();

		// Both keys are required: getInt and getString throw when id or name is absent.
		values.put("ptg_id",		mvt.getInt("id") );
		values.put("ptg_name",		mvt.getString("name") );

		return PricesTvaExemptGroupsDb.getInstance().add_row(values) != -1;
	}

}
