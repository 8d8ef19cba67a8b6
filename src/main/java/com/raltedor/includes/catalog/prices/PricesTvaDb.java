/*
 * Maps the prc_tvas table, keyed by ptv_id, and lists the rows attached to a product through
 * ptv_prd_id. getInstance creates one shared instance lazily.
 */
package com.raltedor.includes.catalog.prices;

import com.raltedor.includes.TableDb;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.tools.FdvContentValues;

import java.util.List;

public class PricesTvaDb extends TableDb {
    private static PricesTvaDb INSTANCE = null;

    public PricesTvaDb() {
        table_name = "prc_tvas";
        col_obj_1 = "ptv_id";
    }

    public static PricesTvaDb getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new PricesTvaDb();
        }

        return INSTANCE;
    }

    @Override
    public List<FdvContentValues> getByParent(int intFld_1) {
        // A non-positive product id returns null. Otherwise each row gives its ptv_id as obj_0,
        // with obj_1 and obj_2 fixed at 0, because the match is on ptv_prd_id and not on a key
        // column.
        if (intFld_1 <= 0)
            return null;

        String strSql = "";

        strSql += "select ptv_id as obj_0, 0 as obj_1, 0 as obj_2 ";
        strSql += "from prc_tvas ";
        strSql += "where ptv_prd_id = " + intFld_1;

        return SqlFactory.queryList(strSql);
    }
}
