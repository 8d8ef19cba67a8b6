/*
 * Lists option-to-product links, joined to the option name, the product's reference, name and
 * description, and the product's brand. Either id can be 0 to leave that side unfiltered.
 */
package com.raltedor.includes.catalog.prd;

import android.database.Cursor;

import com.raltedor.includes.TableDb;
import com.raltedor.includes.database.SqlFactory;

/**
 * Product Options Entity (One-to-many relation with options)
 */
public class PrdOptionsProductsDb extends TableDb
{

    private static PrdOptionsProductsDb INSTANCE = null;

    public PrdOptionsProductsDb()
    {
        table_name = "prd_options_products";
        col_obj_1 = "opt_id";
        col_obj_2 = "prd_id";
    }

    public static PrdOptionsProductsDb getInstance()
    {
        if (INSTANCE == null)
        {
            INSTANCE = new PrdOptionsProductsDb();
        }
        return INSTANCE;
    }

    /**
     * @param optId option id, 0 for all
     * @param prdId product id, 0 for all
     * @return cursor, or null if a parameter is negative
     */
    public Cursor get(int optId, int prdId)
    {
        // Check params
        if (optId < 0)
        {
            return null;
        }
        if (prdId < 0)
        {
            return null;
        }

        String query = "";
        query += "select ";

        // options
        query += "o.opt_id as opt, ";
        query += "o.opt_name as name, ";

        // options / products
        query += "p.prd_id as prd, ";
        // These aliases are quoted because they contain hyphens.
        query += "p.prd_ref as \"prd-ref\", ";
        query += "p.prd_name as \"prd-name\", ";
        query += "p.prd_desc as \"prd-desc\", ";
        
        query += "p.prd_brd_id as \"prd-brand-id\", ";
        query += "b.brd_name as \"prd-brand-name\" ";

        query += "from prd_options_products as oc ";
        // Inner joins drop links whose option or product row is missing.
        query += "join prd_options as o on oc.opt_id=o.opt_id ";
        query += "join prd_products as p on oc.prd_id=p.prd_id ";
        // A left join keeps products that have no brand, with a null brand name.
        query += "left join prd_brands as b on p.prd_brd_id=b.brd_id ";
        
        query += "where 1 ";
        // 0 leaves the column unfiltered, and negatives were already rejected above.
        if (optId > 0)
        {
            query += " and oc.opt_id=" + optId;
        }
        if (prdId > 0)
        {
            query += " and oc.prd_id=" + prdId;
        }
        // There is no order by, so the database decides the row order.
        return SqlFactory.query(query);
    }
}
