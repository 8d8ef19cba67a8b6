/*
 * Maps the pmt_codes_services table, keyed by cod_id. The constructor is private, so getInstance
 * is the only way to get the single instance, which it creates on first use.
 */
package com.raltedor.includes.catalog.promotions;

import com.raltedor.includes.TableDb;

public class PmtCodeServicesDb extends TableDb {
    private static PmtCodeServicesDb INSTANCE = null;

    private PmtCodeServicesDb() {
        table_name = "pmt_codes_services";
        col_obj_1 = "cod_id";
    }

    public static PmtCodeServicesDb getInstance() {
        if( INSTANCE == null ) {
            INSTANCE = new PmtCodeServicesDb();
        }
        return INSTANCE;
    }
}
