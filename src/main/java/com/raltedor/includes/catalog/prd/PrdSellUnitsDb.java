/*
 * Gives access to the sell units table through the shared TableDb base, keyed by sun_id.
 */
package com.raltedor.includes.catalog.prd;

import com.raltedor.includes.TableDb;

public class PrdSellUnitsDb extends TableDb
{
    private static PrdSellUnitsDb INSTANCE = null;

    public PrdSellUnitsDb()
    {
        table_name = "prd_sell_units";
        col_obj_1 = "sun_id";
    }

    public static PrdSellUnitsDb getInstance()
    {
        if (INSTANCE == null)
        {
            INSTANCE = new PrdSellUnitsDb();
        }
        return INSTANCE;
    }

}
