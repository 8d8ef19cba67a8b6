/*
 * Maps the pmt_segments table, whose rows pair pmt_cod_id with pmt_seg_id. The constructor is
 * private, so getInstance is the only way to get the lazily created instance.
 */
package com.raltedor.includes.catalog.promotions;

import com.raltedor.includes.TableDb;

public class PmtSegmentsDb extends TableDb {
    private static PmtSegmentsDb INSTANCE = null;

    private PmtSegmentsDb() {
        table_name = "pmt_segments";
        col_obj_1 = "pmt_cod_id";
        col_obj_2 = "pmt_seg_id";

    }

    public static PmtSegmentsDb getInstance() {
        if( INSTANCE == null ) {
            INSTANCE = new PmtSegmentsDb();
        }
        return INSTANCE;
    }
}
