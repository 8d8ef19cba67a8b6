/*
 * Lazily created singleton over dlv_expedition_periods. isDayAvailable tells whether the date's
 * weekday has a period that still ends after the relevant hour.
 */
package com.raltedor.includes.delivery;

import android.text.format.DateUtils;

import com.raltedor.includes.TableDb;
import com.raltedor.includes.database.SqlFactory;

import java.util.Calendar;
import java.util.Date;

public class ExpeditionPeriodsDb extends TableDb {
	private static ExpeditionPeriodsDb INSTANCE = null;

	public ExpeditionPeriodsDb() {
		super();
		this.table_name = "dlv_expedition_periods";
		this.col_obj_1 = "epp_day_id";
		this.col_obj_2 = "epp_hour_start";
	}

	public static ExpeditionPeriodsDb getInstance() {
		if(INSTANCE == null) {
			INSTANCE = new ExpeditionPeriodsDb();
		}
		return INSTANCE;
	}

	public Boolean isDayAvailable(Date date) {
		Calendar check = Calendar.getInstance();
		check.setTime(date);

		// DAY_OF_WEEK runs Sunday=1 to Saturday=7; after the shift Monday=1 and Sunday, at 0,
		// becomes 7.
		int dayOfWeek = check.get(Calendar.DAY_OF_WEEK)-1;
		if (dayOfWeek==0) dayOfWeek = 7;

		// For today the current hour is used, otherwise the hour carried by the given date, e.g. a
		// date of today at 00:00 checked at 15:20 uses hour 15.
		check = Calendar.getInstance();
		if (!DateUtils.isToday(date.getTime())) check.setTime(date);

		int hour = check.get(Calendar.HOUR_OF_DAY);

		String query = "";
		query += "select 1 ";
		query += "from dlv_expedition_periods ";
		query += "where epp_day_id = "+dayOfWeek+" ";
		// The first two characters of epp_hour_stop are read as the hour, so "17:30" gives 17,
		// which passes for hour 15.
		query += "and cast(substr(epp_hour_stop,1,2) as integer) > "+hour;

		if (SqlFactory.scalarInt(query) != 1) return false;
		return true;
	}
}
