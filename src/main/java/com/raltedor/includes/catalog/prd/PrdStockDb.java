/*
 * Reads product stock rows from prd_stocks, keyed by product id and deposit id. getInstance
 * creates one shared instance on its first call and then reuses it, though the public constructor
 * still allows separate ones. Each get overload passes zeros or false down to the three-argument
 * version, where a zero id leaves that filter off, so get() lists every stock row. getByParent
 * returns product and deposit id pairs under the generic obj_ aliases.
 */
package com.raltedor.includes.catalog.prd;

import com.raltedor.includes.TableDb;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.tools.FdvContentValues;

import java.util.List;

public class PrdStockDb extends TableDb {
    private static PrdStockDb INSTANCE = null;

    /**
     * Sets the table name and its two key columns for the TableDb base, with the product id first
     * and the deposit id second.
     */
    public PrdStockDb() {
        table_name = "prd_stocks";
        col_obj_1 = "sto_prd_id";
        col_obj_2 = "sto_dps_id";
    }

    public static PrdStockDb getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new PrdStockDb();
        }

        return INSTANCE;
    }

    @Override
    public List<FdvContentValues> getByParent(int intFld_1) {
        // A non-positive product id gives null rather than an empty list, so callers must check
        // for null.
        if (intFld_1 <= 0)
            return null;

        String strSql = "";

        // The third alias is the constant 0, because this table fills only two key slots.
        strSql += "select sto_prd_id as obj_0, sto_dps_id as obj_1, 0 as obj_2 ";
        strSql += "from prd_stocks ";
        strSql += "where sto_prd_id = " + intFld_1;

        return SqlFactory.queryList(strSql);
    }

    public List<FdvContentValues> get() {
        return get(0);
    }

    public List<FdvContentValues> get(int prd_id) {
        return get(prd_id,0);
    }

    public List<FdvContentValues> get(int prd_id, int dps_id) {
        return get(prd_id, dps_id, false);
    }

    public List<FdvContentValues> get(int prd_id, int dps_id, boolean only_publish_deposit) {
        String sql = "";

        sql += "SELECT ";
        sql += "sto_qte as qte, ";
        sql += "sto_com as com, ";
        sql += "sto_res as res, ";
        sql += "sto_prepa as prepa, ";
        sql += "dps_name as name ";

        sql += "FROM prd_stocks ";
        // The left join keeps stock rows that have no matching deposit, and their name comes back
        // null.
        sql += " LEFT JOIN prd_deposits ";
        sql += " ON prd_deposits.dps_id = prd_stocks.sto_dps_id ";
        // "where 1" is always true, so each optional filter below can be added with a leading AND.
        sql += " where 1 ";

        if (prd_id > 0)
            sql+=" AND sto_prd_id = " + prd_id;

        if (dps_id > 0)
            sql+=" AND sto_dps_id = " + dps_id;

        // Rows without a deposit have a null dps_publish, so this filter also drops them. For
        // example, get(12, 0, true) ends in "where 1 AND sto_prd_id = 12 AND dps_publish = 1".
        if (only_publish_deposit)
            sql+=" AND dps_publish = 1 ";

        return SqlFactory.queryList(sql);
    }
}
