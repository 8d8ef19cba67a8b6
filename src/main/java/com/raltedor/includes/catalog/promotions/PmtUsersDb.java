/*
 * Maps the pmt_users table, whose rows pair pmt_cod_id with pmt_usr_id. The constructor is
 * private, so getInstance is the only way to get the lazily created instance.
 */
package com.raltedor.includes.catalog.promotions;

import com.raltedor.includes.TableDb;

public class PmtUsersDb extends TableDb {
    private static PmtUsersDb INSTANCE = null;

    private PmtUsersDb() {
        table_name = "pmt_users";
        col_obj_1 = "pmt_cod_id";
        col_obj_2 = "pmt_usr_id";

    }

    public static PmtUsersDb getInstance() {
        if( INSTANCE == null ) {
            INSTANCE = new PmtUsersDb();
        }
        return INSTANCE;
    }
}
