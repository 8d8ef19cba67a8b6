/*
 * Reads recorded positions from the location table as raw cursors, aliasing columns to id, lat,
 * lng, accuracy and date_created. get lists all rows oldest first, getLast only the newest, and
 * getExport only rows with loc_exported 0. is_exported sets loc_exported 1 for the given ids so
 * they drop out of getExport. None of these methods closes its cursor; the caller does, as
 * HistoryDb.get does with its own.
 */
package com.raltedor.includes.other;

import android.database.Cursor;

import com.raltedor.includes.TableDb;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.tools.Strings;

import java.util.List;

public class LocationDb extends TableDb {
    private static LocationDb INSTANCE;

    public LocationDb() {
        table_name = "location";
        col_obj_1 = "loc_id";
    }

    public static LocationDb getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new LocationDb();
        }

        return INSTANCE;
    }

    public Cursor get() {
        String SQL = "select loc_id as id, loc_lat as lat, loc_lng as lng, loc_accuracy as accuracy, loc_date_created as date_created from location where 1 order by loc_date_created asc";
        return SqlFactory.query(SQL);
    }

    public Cursor getLast() {
        String SQL = "select loc_id as id, loc_lat as lat, loc_lng as lng, loc_accuracy as accuracy, loc_date_created as date_created from location where 1 order by loc_date_created desc limit 0,1";
        return SqlFactory.query(SQL);
    }

    public Cursor getExport() {
        String SQL = "select loc_id as id, loc_lat as lat, loc_lng as lng, loc_accuracy as accuracy, loc_date_created as date_created from location where loc_exported=0 order by loc_date_created asc";
        return SqlFactory.query(SQL);
    }

    /**
     * The ids are joined with commas into the IN list, and the result is always true.
     */
    public Boolean is_exported(List<Integer> ids) {
        SqlFactory.sql("update location set loc_exported=1 where loc_id in ("+ Strings.join(ids,",") + ")");
        return true;
    }
}
