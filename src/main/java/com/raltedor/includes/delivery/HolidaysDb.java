/*
 * Lazily created singleton over dlv_holidays. isDayDisable looks up the holiday row for the date's
 * day and reads its hld_expedition value.
 */
package com.raltedor.includes.delivery;

import android.database.DatabaseUtils;

import com.raltedor.includes.TableDb;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.tools.Strings;

import java.util.Date;

public class HolidaysDb extends TableDb {
	private static HolidaysDb INSTANCE = null;

	public HolidaysDb() {
		super();
		this.table_name = "dlv_holidays";
		this.col_obj_1 = "hld_date";
	}

	public static HolidaysDb getInstance() {
		if(INSTANCE == null) {
			INSTANCE = new HolidaysDb();
		}
		return INSTANCE;
	}

	public Boolean isDayDisable(Date date) {
		String query = "";
		query += "select hld_expedition from dlv_holidays where hld_date="+DatabaseUtils.sqlEscapeString(Strings.convertDateJavaToEN(date, false));
		// A result of 0 gives false; any other value gives true.
		if (SqlFactory.scalarInt(query, 0)==0) return false;
		return true;
	}
}
