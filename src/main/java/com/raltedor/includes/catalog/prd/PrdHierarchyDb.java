/*
 * Reads parent/child links between products. getByParent returns the link keys touching one
 * product in the obj_0/obj_1/obj_2 shape.
 */
package com.raltedor.includes.catalog.prd;

import com.raltedor.includes.TableDb;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.tools.FdvContentValues;

import java.util.List;

public class PrdHierarchyDb extends TableDb
{
    private static PrdHierarchyDb INSTANCE = null;

    public PrdHierarchyDb()
    {
        table_name = "prd_hierarchy";
        col_obj_1 = "prd_parent_id";
        col_obj_2 = "prd_child_id";
    }

    public static PrdHierarchyDb getInstance()
    {
        if (INSTANCE == null)
        {
            INSTANCE = new PrdHierarchyDb();
        }
        return INSTANCE;
    }
    
    public List<FdvContentValues> getByParent(int prd_id)
    {
        if (prd_id <= 0)
        {
            // A non-positive id returns null rather than an empty list.
            return null;
        }
        String query = "";
        query += "select prd_parent_id as obj_0, prd_child_id as obj_1, 0 as obj_2 ";
        query += "from prd_hierarchy ";
        // A product can appear on either side, so both its child links and its parent links are
        // returned. For product 4, this gives rows such as (4, 9) and (2, 4).
        query += "where prd_parent_id=" + prd_id + " or prd_child_id=" + prd_id;
        List<FdvContentValues> lCV = SqlFactory.queryList(query);
        return lCV;
    }

}
