/*
 * Maps prc_tva_exempt_conditions, whose rows pair a ptc_ptg_id with a ptc_fld_id, and lists the
 * pairs for one ptc_ptg_id. getInstance creates a single shared instance lazily.
 */
package com.raltedor.includes.catalog.prices;

import com.raltedor.includes.TableDb;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.tools.FdvContentValues;

import java.util.List;

public class PricesTvaExemptConditionsDb extends TableDb {
    private static PricesTvaExemptConditionsDb INSTANCE = null;

    public PricesTvaExemptConditionsDb() {
        table_name = "prc_tva_exempt_conditions";
        col_obj_1 = "ptc_ptg_id";
        col_obj_2 = "ptc_fld_id";
    }

    public static PricesTvaExemptConditionsDb getInstance() {
        if( INSTANCE == null ) {
            INSTANCE = new PricesTvaExemptConditionsDb();
        }

        return INSTANCE;
    }

    @Override
    public List<FdvContentValues> getByParent(int intFld_1) {
        // A value of zero or below returns null. Otherwise the pairs come back as obj_0 and obj_1,
        // with obj_2 fixed at 0.
        if (intFld_1 <= 0)
            return null;

        String strSql = "";

        strSql += "select ptc_ptg_id as obj_0, ptc_fld_id as obj_1, 0 as obj_2 ";
        strSql += "from prc_tva_exempt_conditions ";
        strSql += "where ptc_ptg_id=" + intFld_1;

        return SqlFactory.queryList(strSql);
    }
}
