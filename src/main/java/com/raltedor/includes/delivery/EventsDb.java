/*
 * Lazily created singleton over dlv_events. getFreeDate pushes a date past any event whose start
 * and stop bracket it.
 */
package com.raltedor.includes.delivery;

import android.database.DatabaseUtils;

import com.raltedor.includes.TableDb;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.tools.Strings;

import java.util.Date;

public class EventsDb extends TableDb {
	private static EventsDb INSTANCE = null;

	public EventsDb() {
		super();
		this.table_name = "dlv_events";
		this.col_obj_1 = "evt_id";
	}

	public static EventsDb getInstance() {
		if(INSTANCE == null) {
			INSTANCE = new EventsDb();
		}
		return INSTANCE;
	}

	public Date getFreeDate(Date date) {
		String query = "";

		// Returns the day after the covering event's stop as a date string.
		query += "select date(evt_date_stop, '+1 day') ";
		query += "from dlv_events ";
		query += "where evt_date_start <= datetime(" + DatabaseUtils.sqlEscapeString(Strings.convertDateJavaToEN(date)) + ") ";
		query += "and evt_date_stop >= datetime(" + DatabaseUtils.sqlEscapeString(Strings.convertDateJavaToEN(date)) + ") ";

		String free_date = SqlFactory.scalarString(query);
		// A null result means no event covers the date, so it is returned unchanged.
		if (free_date != null) return Strings.convertDateEnToJava(free_date);

		return date;
	}
}
