/*
 * Gives access to the options table through the shared TableDb base. The only behaviour defined
 * here is the table name and the key column.
 */
package com.raltedor.includes.catalog.prd;

import com.raltedor.includes.TableDb;

/**
 * Product Options Entity (One-to-many relation with options)
 */
public class PrdOptionsDb extends TableDb
{
    private static PrdOptionsDb INSTANCE = null;
    
    public PrdOptionsDb()
    {
        table_name = "prd_options";
        col_obj_1 = "opt_id";
    }
    
    public static PrdOptionsDb getInstance()
    {
        if (INSTANCE == null)
        {
            INSTANCE = new PrdOptionsDb();
        }
        return INSTANCE;
    }

}
