/*
 * Maps the pmt_brands table, whose rows pair pmt_cod_id with pmt_brd_id. The constructor is
 * private, so getInstance is the only way to get the lazily created instance.
 */
package com.raltedor.includes.catalog.promotions;

import com.raltedor.includes.TableDb;

public class PmtBrandsDb extends TableDb {
    private static PmtBrandsDb INSTANCE = null;

    private PmtBrandsDb() {
        table_name = "pmt_brands";
        col_obj_1 = "pmt_cod_id";
        col_obj_2 = "pmt_brd_id";

    }

    public static PmtBrandsDb getInstance() {
        if( INSTANCE == null ) {
            INSTANCE = new PmtBrandsDb();
        }
        return INSTANCE;
    }
}
