/*
 * Maps pmt_codes_variations, keyed by cvt_id, and lists the variations that belong to one cod_id.
 * The constructor is private, so getInstance is the only way to get the lazily created instance.
 */
package com.raltedor.includes.catalog.promotions;

import android.database.Cursor;

import com.raltedor.includes.TableDb;
import com.raltedor.includes.database.SqlFactory;

public class PmtCodeVariationsDb extends TableDb {
    private static PmtCodeVariationsDb INSTANCE = null;

    private PmtCodeVariationsDb() {
        table_name = "pmt_codes_variations";
        col_obj_1 = "cvt_id";

    }

    public static PmtCodeVariationsDb getInstance() {
        if( INSTANCE == null ) {
            INSTANCE = new PmtCodeVariationsDb();
        }
        return INSTANCE;
    }

    //region Functions
    public Cursor get(int cod_id) {
        String sql;

        sql = "";
        sql+= "select ";
        sql+= "cvt_id as id, cvt_code as code, cvt_cod_id as cod_id ";
        sql+= "from pmt_codes_variations ";
        sql+= "where cvt_cod_id=" + cod_id;

        return SqlFactory.query(sql);
    }
    //endregion
}
