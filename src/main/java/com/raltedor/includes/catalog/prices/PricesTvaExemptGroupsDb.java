/*
 * Maps the prc_tva_exempt_groups table, keyed by ptg_id, for the TableDb base. getInstance creates
 * one shared instance on its first call and returns it on every later call.
 */
package com.raltedor.includes.catalog.prices;

import com.raltedor.includes.TableDb;

public class PricesTvaExemptGroupsDb extends TableDb {
    private static PricesTvaExemptGroupsDb INSTANCE = null;

    public PricesTvaExemptGroupsDb() {
        table_name = "prc_tva_exempt_groups";
        col_obj_1 = "ptg_id";
    }

    public static PricesTvaExemptGroupsDb getInstance() {
        if( INSTANCE == null ) {
            INSTANCE = new PricesTvaExemptGroupsDb();
        }
        return INSTANCE;
    }
}
