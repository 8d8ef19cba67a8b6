/*
 * Maps the pmt_code_groups table, keyed by grp_id. The constructor is private, so getInstance is
 * the only way to get the single instance, which it creates on first use.
 */
package com.raltedor.includes.catalog.promotions;

import com.raltedor.includes.TableDb;

public class PmtCodeGroupsDb extends TableDb {
    private static PmtCodeGroupsDb INSTANCE = null;

    private PmtCodeGroupsDb() {
        table_name = "pmt_code_groups";
        col_obj_1 = "grp_id";

    }

    public static PmtCodeGroupsDb getInstance() {
        if( INSTANCE == null ) {
            INSTANCE = new PmtCodeGroupsDb();
        }
        return INSTANCE;
    }
}
