/*
 * Maps the pmt_profiles table, whose rows pair pmt_cod_id with pmt_prf_id. The constructor is
 * private, so getInstance is the only way to get the lazily created instance.
 */
package com.raltedor.includes.catalog.promotions;

import com.raltedor.includes.TableDb;

public class PmtProfilesDb extends TableDb {
    private static PmtProfilesDb INSTANCE = null;

    private PmtProfilesDb() {
        table_name = "pmt_profiles";
        col_obj_1 = "pmt_cod_id";
        col_obj_2 = "pmt_prf_id";

    }

    public static PmtProfilesDb getInstance() {
        if( INSTANCE == null ) {
            INSTANCE = new PmtProfilesDb();
        }
        return INSTANCE;
    }
}
