/*
 * Reads each category's product sort setting (type, direction, recursive flag) and resolves which
 * setting applies to a category. The lookup first tries the category's own row. Failing that, it
 * walks the ancestors returned by CategoriesDb.parents_get and takes the first recursive setting,
 * starting from the root.
 */
package com.raltedor.includes.catalog.prd;

import com.raltedor.includes.TableDb;
import com.raltedor.includes.catalog.CategoriesDb;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.tools.FdvContentValues;

import java.util.Collections;
import java.util.List;

public class PrdCategoriesSortDb extends TableDb
{
    private static PrdCategoriesSortDb INSTANCE = null;

    public PrdCategoriesSortDb()
    {
        table_name = "prd_categories_sort";
        col_obj_1 = "sort_cat_id";
    }

    public static PrdCategoriesSortDb getInstance()
    {
        if (INSTANCE == null)
        {
            INSTANCE = new PrdCategoriesSortDb();
        }
        return INSTANCE;
    }

    public FdvContentValues get(int cat_id)
    {
        // A non-positive id returns null without querying.
        if (cat_id <= 0)
        {
            return null;
        }
        String query = "";
        // A missing recursive flag becomes 0, so sort_get treats that row as non-recursive rather
        // than failing when it unboxes the value.
        query += "select sort_cat_id as cat_id, sort_type as type, sort_dir as dir, ifnull(sort_is_recursive, 0) as is_recursive ";
        query += "from prd_categories_sort ";
        query += "where sort_cat_id=" + cat_id;
        List<FdvContentValues> lCV = SqlFactory.queryList(query);
        // If several rows exist for one category, only the first is used.
        if (lCV.size() > 0)
        {
            return lCV.get(0);
        }
        else
        {
            return null;
        }
    }

    public FdvContentValues sort_get(int cat_id)
    {
        // return the first sort directive found moving up the tree from cat_id
        // return null if not found any
        FdvContentValues sort = get(cat_id);
        if (sort != null)
        {
            return sort;
        }

        // loop through parent cats
        List<FdvContentValues> parents = CategoriesDb.getInstance().parents_get(cat_id);
        // A category with no parents and no row of its own has no sort setting.
        if (parents.size() <= 0)
        {
            return null;
        }
        // revert cats to start with the root one
        Collections.reverse(parents);
        for (FdvContentValues cv : parents)
        {
            FdvContentValues sort_tmp = get(cv.getAsInteger("id"));
            // Ancestor rows that are not recursive are skipped. Because the scan starts at the
            // root, the outermost recursive ancestor wins. For example, if root A has a recursive
            // ascending sort and parent B has a recursive descending one, A's setting is returned.
            if (sort_tmp != null && sort_tmp.getAsInteger("is_recursive") == 1)
            {
                return sort_tmp;
            }
        }

        return null;
    }

}
