/*
 * Resolves which deposit id stock queries should use, and lists deposits by id and published flag.
 * The resolved id is cached in the shared Const.default_dps_id, so later calls skip the query.
 * PrdBrandsDb uses get_main in its stock subquery.
 */
package com.raltedor.includes.catalog.prd;

import com.raltedor.includes.Const;
import com.raltedor.includes.TableDb;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.tools.FdvContentValues;

import java.util.List;

/**
 * Product Deposits (Dépôts)
 */
public class PrdDepositsDb extends TableDb
{

    private static PrdDepositsDb INSTANCE = null;

    public PrdDepositsDb()
    {
        table_name = "prd_deposits";
        col_obj_1 = "dps_id";
    }

    public static PrdDepositsDb getInstance()
    {
        if (INSTANCE == null)
        {
            INSTANCE = new PrdDepositsDb();
        }
        return INSTANCE;
    }

    public Integer get_main()
    {
        // Precedence: the current order's deposit, then the cached default, then the deposit
        // flagged as main in the table.
        if (Const.ord_dps_id > 0)
        {
            return Const.ord_dps_id;
        }
        else if (Const.default_dps_id > 0)
        {
            return Const.default_dps_id;
        }
        // select the main deposit
        Const.default_dps_id = SqlFactory.scalarInt(
                "select dps_id from prd_deposits where dps_is_main",
                Const.default_dps_id);
        return Const.default_dps_id;
    }

    public List<FdvContentValues> get()
    {
        // Id 0 means all deposits, and false means published and unpublished ones alike.
        return get(0, false);
    }

    public List<FdvContentValues> get(int dpsId)
    {
        return get(dpsId, false);
    }

    public List<FdvContentValues> get(int dpsId, boolean onlyPublish)
    {
        String query = "";
        query += "SELECT ";
        query += "dps_id as id, ";
        query += "dps_name as name ";
        query += "FROM prd_deposits ";
        query += " where 1 ";
        // An id of 0 or less lists every deposit.
        if (dpsId > 0)
        {
            query += "AND dps_id =" + dpsId + " ";
        }
        if (onlyPublish)
        {
            query += "AND dps_publish = 1 ";
        }
        List<FdvContentValues> lCV = SqlFactory.queryList(query);
        return lCV;
    }
}
