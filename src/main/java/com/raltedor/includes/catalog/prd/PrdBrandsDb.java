/*
 * Builds and runs one SQL query that returns brand rows (id, name, publish flag, product count,
 * image, description, position), filtered by optional keys in an Android Bundle and by
 * configuration flags read from ConfigDb. The query is a UNION of two selects that share the same
 * where clause. The first keeps products classified directly in the requested category. The second
 * keeps products classified in categories whose prd_cat_hierarchy parent is that category. The
 * UNION also folds together the duplicate brand rows produced when several products of one brand
 * match. Stock checks use the deposit id from PrdDepositsDb.get_main, and catalog restrictions use
 * a subquery from RestrictionsDb.
 */
package com.raltedor.includes.catalog.prd;

import android.os.Bundle;

import com.raltedor.includes.Const;
import com.raltedor.includes.TableDb;
import com.raltedor.includes.catalog.restrictions.RestrictionsDb;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.other.ConfigDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Strings;

import java.util.ArrayList;
import java.util.List;

/**
 * Brands (Marques) table
 */
public class PrdBrandsDb extends TableDb
{
    /**
     * Single shared instance, created on the first getInstance call and reused afterwards.
     */
    private static PrdBrandsDb INSTANCE = null;
    
    public PrdBrandsDb()
    {
        // Names the table and its key column for the TableDb base class.
        table_name = "prd_brands";
        col_obj_1 = "brd_id";
    }
    
    public static PrdBrandsDb getInstance()
    {
        if (INSTANCE == null)
        {
            INSTANCE = new PrdBrandsDb();
        }
        return INSTANCE;
    }
    
    // return the list of brands matching the bundle's filters
    public List<FdvContentValues> get(Bundle bundle)
    {
        // check product or category filtering
        ArrayList<Integer> prd = new ArrayList<>();
        // Without a "prd" key the list stays empty, so the product id filter further down is
        // skipped.
        if (bundle.containsKey("prd"))
        {
            prd = bundle.getIntegerArrayList("prd");
        }
        // SQL REQUEST
        String req_filters = " where 1 ";
        // Holds the exact-category condition, which is appended only to the first half of the
        // UNION.
        String req_brand_caterory = "";
        // get all brand infos
        String req_brand = "select brd_id as id, brd_name as name, brd_publish as publish, "
                + "brd_products as products, brd_img_id as img_id, brd_desc as \"desc\", brd_pos as \"pos\" "
                + "from prd_brands ";
        // same request, extended to the sub-categories of the filtered category
        String req_brand_hierarchy = req_brand;
        
        // if product, categories or publish
        if (prd.size() > 0 || bundle.containsKey("cat") || (bundle.containsKey("prd_publish") && bundle.getBoolean("prd_publish")))
        {
            // manage filtering by products / brands
            req_brand += "join prd_products on prd_brd_id = brd_id ";
            
            // manage filtering by categories
            if (bundle.containsKey("cat"))
            {
                // manage filtering by categories / products
                req_brand += "join prd_classify on prd_id=cly_prd_id ";
            }
            // Copied after the product and classify joins but before the hierarchy join, so the
            // second half of the UNION has the same joins plus its own. When none of the three
            // filters is set, both halves are the bare brand select and the UNION returns each
            // brand once.
            req_brand_hierarchy = req_brand;
            // manage filtering by categories / products / categories hierarchy
            if (bundle.containsKey("cat"))
            {
                // For cat = 12, the first half keeps classifications with cly_cat_id = 12. The
                // second half keeps classifications whose category has cat_parent_id = 12 in
                // prd_cat_hierarchy.
                req_brand_hierarchy += "join prd_cat_hierarchy on cat_child_id=cly_cat_id and cat_parent_id = " + bundle.getInt("cat");
                req_brand_caterory += " and cly_cat_id = " + bundle.getInt("cat") + " ";
            }
            
            if (bundle.containsKey("prd_publish") && bundle.getBoolean("prd_publish"))
            {
                // At this point req_filters still holds only the base clause, so resetting it
                // loses no condition.
                req_filters = " where 1 ";
                // exclude products not publish and not available
                req_filters += ""
                        + "    and prd_publish = 1 and prd_publish_cat = 1 and ( ";
                // With hide_prd_sleeping on, only non-sleeping products count. Otherwise a
                // sleeping product still counts if its stock at the main deposit, minus the
                // quantity being prepared, is above zero, and a missing stock row counts as 0. For
                // example, sto_qte 5 with sto_prepa 5 gives 0, so the product is excluded.
                if (ConfigDb.getBoolean("hide_prd_sleeping"))
                {
                    req_filters += ""
                            + "                prd_sleep = 0 ";
                }
                else
                {
                    req_filters += ""
                            + "                prd_sleep = 0 or IFNULL(( "
                            + "                    select sto_qte - sto_prepa from prd_stocks "
                            + "                    where sto_prd_id = prd_id"
                            + " and sto_dps_id = " + PrdDepositsDb.getInstance().get_main() + " "
                            + "                ), 0) > 0 ";
                }
                // Closes the parenthesis opened after prd_publish_cat, so the OR alternative stays
                // inside the AND chain.
                req_filters += ""
                        + "    ) ";
            }
            
            // manage filtering by products
            if (prd.size() > 0)
            {
                // This filter sits inside the join branch because prd_id only exists once
                // prd_products has been joined.
                req_filters += " and prd_id in (" + Strings.join(prd, ",") + ") ";
            }
        }
        
        // if publish_brand param is set
        if (bundle.containsKey("publish"))
        {
            // Whether "publish" is true or false, brands with no attached products are also
            // dropped.
            req_filters += "and brd_publish = " + (bundle.getBoolean("publish") ? 1 : 0) + " ";
            // drop brands without attached products
            req_filters += "and brd_products>0 ";
        }
        if (bundle.containsKey("id"))
        {
            req_filters += "and brd_id=" + bundle.getInt("id") + " ";
        }
        if (bundle.containsKey("ids"))
        {
            ArrayList<Integer> ids = bundle.getIntegerArrayList("ids");
            // A null list still produces the condition, with an empty in-list.
            req_filters += "and brd_id in (" + (ids != null ? Strings.join(ids, ",") : "") + ")";
        }
        if (ConfigDb.getBoolean("use_catalog_restrictions"))
        {
            // Keeps only brands for which the RestrictionsDb subquery, built for the current order
            // user, returns a row.
            req_filters += " and exists (" + RestrictionsDb.getInstance().get_ids(5, "brd_id", Const.ord_usr_id) + ") ";
        }
        
        // Both halves receive the same req_filters, and only the first gets the exact-category
        // condition. The outer select exposes the aliases pos and name to the order by.
        String query = "select * from (" + req_brand + req_filters + req_brand_caterory
                + " UNION " + req_brand_hierarchy + req_filters + ")";
        // order by
        if (ConfigDb.getString("orderby_brands", "alpha").equals("perso"))
        {
            // For "perso", rows are sorted by position with a null position treated as 0, and ties
            // are sorted by name. Any other value, including the default "alpha", sorts by name
            // only.
            query += " order by IFNULL(pos, 0) asc, name";
        }
        else
        {
            query += " order by name ";
        }
        
        List<FdvContentValues> lCV = SqlFactory.queryList(query);
        return lCV;
    }
}
