/*
 * Maps the pmt_categories table, whose rows pair pmt_cod_id with pmt_cat_id. The constructor is
 * private, so getInstance is the only way to get the lazily created instance.
 */
package com.raltedor.includes.catalog.promotions;

import com.raltedor.includes.TableDb;

public class PmtCategoriesDb extends TableDb {
    private static PmtCategoriesDb INSTANCE = null;

    private PmtCategoriesDb() {
        table_name = "pmt_categories";
        col_obj_1 = "pmt_cod_id";
        col_obj_2 = "pmt_cat_id";

    }

    public static PmtCategoriesDb getInstance() {
        if( INSTANCE == null ) {
            INSTANCE = new PmtCategoriesDb();
        }
        return INSTANCE;
    }
}
