/*
 * Maps prc_tva_fields, keyed by ptf_fld_id, and returns all of its field ids as a list of
 * integers. getInstance creates one shared instance lazily.
 */
package com.raltedor.includes.catalog.prices;

import android.database.Cursor;

import com.raltedor.includes.TableDb;
import com.raltedor.includes.database.SqlFactory;

import java.util.ArrayList;
import java.util.List;

public class PricesTvaFieldsDb extends TableDb {
    private static PricesTvaFieldsDb INSTANCE = null;

    public PricesTvaFieldsDb() {
        table_name = "prc_tva_fields";
        col_obj_1 = "ptf_fld_id";
    }

    public static PricesTvaFieldsDb getInstance() {
        if( INSTANCE == null ) {
            INSTANCE = new PricesTvaFieldsDb();
        }

        return INSTANCE;
    }

    //region Functions
    public List<Integer> get() {
        List<Integer>   lstRes = new ArrayList<Integer>();
        Cursor          cursor;

        cursor = SqlFactory.query("select ptf_fld_id as fld_id from prc_tva_fields");
        if(cursor.getCount() > 0) {
            // The cursor starts before the first row, so moveToNext visits each row exactly once.
            while (cursor.moveToNext()) {
                lstRes.add(cursor.getInt(cursor.getColumnIndex("fld_id")));
            }
        }
        cursor.close();

        return lstRes;
    }
    //endregion
}
