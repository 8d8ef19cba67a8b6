/*
 * Reads price conditions from prc_price_conditions, each keyed by a price id and a field id.
 * get_value fetches one condition's value through SqlFactory.query, closes its cursor and returns
 * an empty string when nothing matches. getByParent lists the key pairs for one price id under the
 * generic obj_ aliases. The constructor is private, so getInstance is the only way to get the
 * shared instance, which it creates lazily.
 */
package com.raltedor.includes.catalog.prices;

import android.database.Cursor;

import com.raltedor.includes.TableDb;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.tools.FdvContentValues;

import java.util.List;

public class PricesConditionsDb extends TableDb {
    private static PricesConditionsDb INSTANCE = null;

    private PricesConditionsDb() {
        table_name = "prc_price_conditions";
        col_obj_1 = "ppc_prc_id";
        col_obj_2 = "ppc_fld_id";
    }

    public static PricesConditionsDb getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new PricesConditionsDb();
        }

        return INSTANCE;
    }

    //region Functions
    public String get_value(Integer ppf_prc_id, Integer ppf_fld_id) {
        Cursor cursor;
        String strValue = "";

        // Only the first matching row is read, so any further rows with the same price and field
        // ids are ignored.
        cursor = SqlFactory.query("SELECT ppc_value FROM prc_price_conditions WHERE ppc_prc_id=" + ppf_prc_id + " AND ppc_fld_id=" + ppf_fld_id);
        if(cursor.getCount() > 0) {
            cursor.moveToFirst();
            strValue = cursor.getString(0);
        }
        cursor.close();

        return strValue;
    }

    @Override
    public List<FdvContentValues> getByParent(int intFld_1) {
        // A non-positive price id gives null, not an empty list.
        if (intFld_1 <= 0)
            return null;

        String strSql = "";

        // obj_2 is the constant 0 and fills the slot that this two-column key leaves empty.
        strSql += "select ppc_prc_id as obj_0, ppc_fld_id as obj_1, 0 as obj_2 ";
        strSql += "from prc_price_conditions ";
        strSql += "where ppc_prc_id=" + intFld_1;

        return SqlFactory.queryList(strSql);
    }
    //endregion
}
