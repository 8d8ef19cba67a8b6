/*
 * Maps the prc_price_fields table, keyed by ppf_id, for the TableDb base. getInstance creates one
 * shared instance lazily and then reuses it.
 */
package com.raltedor.includes.catalog.prices;

import com.raltedor.includes.TableDb;

public class PricesFieldsDb extends TableDb {
    private static PricesFieldsDb INSTANCE = null;

    public PricesFieldsDb() {
        table_name = "prc_price_fields";
        col_obj_1 = "ppf_id";
    }

    public static PricesFieldsDb getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new PricesFieldsDb();
        }

        return INSTANCE;
    }
}
