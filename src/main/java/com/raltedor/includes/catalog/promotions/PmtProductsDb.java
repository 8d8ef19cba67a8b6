/*
 * Maps the pmt_products table, whose rows pair pmt_cod_id with pmt_prd_id. The constructor is
 * private, so getInstance is the only way to get the lazily created instance.
 */
package com.raltedor.includes.catalog.promotions;

import com.raltedor.includes.TableDb;

public class PmtProductsDb extends TableDb {
    private static PmtProductsDb INSTANCE = null;

    private PmtProductsDb() {
        table_name = "pmt_products";
        col_obj_1 = "pmt_cod_id";
        col_obj_2 = "pmt_prd_id";

    }

    public static PmtProductsDb getInstance() {
        if( INSTANCE == null ) {
            INSTANCE = new PmtProductsDb();
        }
        return INSTANCE;
    }
}
