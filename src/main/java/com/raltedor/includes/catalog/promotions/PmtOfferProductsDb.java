/*
 * Maps the pmt_offer_products table, whose rows pair pop_off_id with pop_prd_id. The constructor
 * is private, so getInstance is the only way to get the lazily created instance.
 */
package com.raltedor.includes.catalog.promotions;

import com.raltedor.includes.TableDb;

public class PmtOfferProductsDb extends TableDb {
    private static PmtOfferProductsDb INSTANCE = null;

    private PmtOfferProductsDb() {
        table_name = "pmt_offer_products";
        col_obj_1 = "pop_off_id";
        col_obj_2 = "pop_prd_id";

    }

    public static PmtOfferProductsDb getInstance() {
        if( INSTANCE == null ) {
            INSTANCE = new PmtOfferProductsDb();
        }
        return INSTANCE;
    }
}
