/*
 * Maps one trading rule JSON object into a TradingRulesDb row, keeping the server id and the user
 * id, and deletes rules by id through del_row. Rates and discounts are read with getDouble and
 * dates are copied as strings. getByParent returns null.
 */
package com.raltedor.sync.task.users;

import android.content.ContentValues;

import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.users.TradingRulesDb;
import com.raltedor.sync.task.TaskPrimaryCls;

import java.util.List;

import org.json.JSONObject;

public class TradingRulesTask extends TaskPrimaryCls {

	public TradingRulesTask() {
		this.cls_id = 91;
		this.tsk_name = "Règles de négociations";
	}

	@Override
	protected Boolean add(JSONObject object) throws Exception {
		ContentValues live_values = new ContentValues();
		live_values.put("gtr_id", object.getInt("id"));
		live_values.put("gtr_usr_id", object.getInt("usr_id"));
		// isNull is true both for a missing key and for an explicit JSON null, so in either case
		// gtr_fld_id is left out of the values rather than stored.
		if (!object.isNull("fld_id")) {
			live_values.put("gtr_fld_id", object.getInt("fld_id"));
		}
		live_values.put("gtr_value", object.getString("value"));
		live_values.put("gtr_price_fld_id", object.getString("price_fld_id"));
		live_values.put("gtr_price_rate", object.getDouble("price_rate"));
		live_values.put("gtr_price_discount", object.getDouble("price_discount"));
		// min_ord and the other keys read with get methods are required; a missing key throws a
		// JSONException out of add before anything is stored.
		live_values.put("gtr_min_ord", object.getInt("min_ord"));
		live_values.put("gtr_date_created", object.getString("date_created"));
		live_values.put("gtr_date_modified", object.getString("date_modified"));
		return TradingRulesDb.getInstance().add_row(live_values) != -1;
	}

	@Override
	protected Boolean del(int parent, int tab, int field) throws Exception {
		return TradingRulesDb.getInstance().del_row(parent);
	}

	@Override
	protected List<FdvContentValues> getByParent(int parent, int tab, int field) throws Exception {
		return null;
	}

}
