/*
 * Returns single values from the packaging types table: a type's quantity or its name, looked up
 * by id.
 */
package com.raltedor.includes.catalog.prd;

import com.raltedor.includes.TableDb;
import com.raltedor.includes.database.SqlFactory;

public class PrdColisageTypesDb extends TableDb
{
    private static PrdColisageTypesDb INSTANCE = null;

    public PrdColisageTypesDb()
    {
        table_name = "prd_colisage_types";
        col_obj_1 = "col_id";
    }

    public static PrdColisageTypesDb getInstance()
    {
        if (INSTANCE == null)
        {
            INSTANCE = new PrdColisageTypesDb();
        }
        return INSTANCE;
    }

    public int get_qte(int col_id)
    {
        // -1 is returned for a non-positive id, and it is also passed to scalarInt as the fallback
        // value.
        if (col_id <= 0)
        {
            return -1;
        }
        String query = "";
        query += "select col_qte from prd_colisage_types where col_id=" + col_id;
        return SqlFactory.scalarInt(query, -1);
    }

    public String get_name(int col_id)
    {
        // An empty string is returned for a non-positive id, and it is also passed to scalarString
        // as the fallback value.
        if (col_id <= 0)
        {
            return "";
        }
        String query = "";
        query += "select col_name from prd_colisage_types where col_id=" + col_id;
        return SqlFactory.scalarString(query, "");
    }

}
