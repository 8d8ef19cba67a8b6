/*
 * Maps the pmt_products_sets table, keyed by pmt_cod_id. The constructor is private, so
 * getInstance is the only way to get the single instance, which it creates on first use.
 */
package com.raltedor.includes.catalog.promotions;

import com.raltedor.includes.TableDb;

public class PmtProductSetsDb extends TableDb {
    private static PmtProductSetsDb INSTANCE = null;

    private PmtProductSetsDb() {
        table_name = "pmt_products_sets";
        col_obj_1 = "pmt_cod_id";

    }

    public static PmtProductSetsDb getInstance() {
        if( INSTANCE == null ) {
            INSTANCE = new PmtProductSetsDb();
        }
        return INSTANCE;
    }
}
