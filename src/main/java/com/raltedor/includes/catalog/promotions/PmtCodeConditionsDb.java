/*
 * Maps the pmt_code_conditions table, keyed by pcc_id. The constructor is private, so getInstance
 * is the only way to get the single instance, which it creates on first use.
 */
package com.raltedor.includes.catalog.promotions;

import com.raltedor.includes.TableDb;

public class PmtCodeConditionsDb extends TableDb {
    private static PmtCodeConditionsDb INSTANCE = null;

    private PmtCodeConditionsDb() {
        table_name = "pmt_code_conditions";
        col_obj_1 = "pcc_id";

    }

    public static PmtCodeConditionsDb getInstance() {
        if( INSTANCE == null ) {
            INSTANCE = new PmtCodeConditionsDb();
        }
        return INSTANCE;
    }
}
