/*
 * Reads and writes the prd_categories table and maintains prd_cat_hierarchy, which holds one row
 * per ancestor and descendant pair. The cat_parent_depth of each row is the ancestor's level, with
 * 0 for an ancestor that has no ancestors of its own. Every query is built as a SQL string and run
 * through SqlFactory; get is the shared filterable reader behind get_single, upd, delete and
 * hierarchy_rebuild. add and upd keep the hierarchy in step with cat_parent_id: an insert adds the
 * new category's rows, while a parent change rebuilds the branches under the old and the new
 * parent.
 */
package com.raltedor.includes.catalog;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import com.raltedor.includes.Const;
import com.raltedor.includes.DbTools;
import com.raltedor.includes.TableDb;
import com.raltedor.includes.catalog.prd.PrdDepositsDb;
import com.raltedor.includes.catalog.restrictions.RestrictionsDb;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.other.ConfigDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.Tools;
import com.raltedor.includes.users.UsersDb;

import java.util.ArrayList;
import java.util.List;

public class CategoriesDb extends TableDb {
    /**
     * Shared instance created lazily by getInstance; the public constructor still allows separate
     * instances.
     */
    private static CategoriesDb INSTANCE;

    public CategoriesDb() {
        // Class id 3 is also the value handed to translate and to the catalog restriction lookup.
        this.cls_id = 3;
        this.table_name = "prd_categories";
        this.col_obj_1 = "cat_id";
    }

    public static CategoriesDb getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CategoriesDb();
        }
        return INSTANCE;
    }

    /**
     * Goes through get with only the id filter, so the publish filter is skipped but catalog
     * restrictions still apply; returns null when nothing matches, otherwise the first row passed
     * through translate with this class id.
     */
    public FdvContentValues get_single(int categoryId) {
        Bundle params = new Bundle();
        params.putInt("id", categoryId);
        List<FdvContentValues> list = get(params);
        return (list == null || list.size() <= 0) ? null : list.get(0).translate(this.cls_id);
    }

    public List<FdvContentValues> get(Bundle params) {
        // "where 1" is always true, so every optional filter below can start with " and " whatever
        // filters came before it.
        String sql = "select cat_id as _id, cat_id as id, cat_name as name, " +
                "cat_desc as \"desc\", cat_parent_id as parent_id, cat_publish as publish, " +
                " cat_products as products, cat_pos as pos, cat_date_from as date_from, " +
                "cat_date_to as date_to from prd_categories  where 1";

        if (params.containsKey("id")) {
            sql = sql + " and cat_id = " + params.getInt("id");
        }
        if (params.containsKey("publish")) {
            // True keeps only categories whose cat_publish and cat_products are both nonzero,
            // since SQLite reads a nonzero value as true.
            if (params.getBoolean("publish")) {
                sql = sql + " and cat_publish and cat_products";
            } else {
                // False keeps categories holding, directly or through a descendant, a classified
                // product that has a stock row in the main deposit and passes the sleeping-product
                // condition; the left join lets a direct classification match even with no
                // hierarchy row.
                int mainDeposit = PrdDepositsDb.getInstance().get_main();
                sql = sql + " and exists ( ";
                sql = sql + "    select 1 ";
                sql = sql + "    from prd_classify ";
                sql = sql + "    left join prd_cat_hierarchy on cly_cat_id=cat_child_id ";
                sql = sql + "    join prd_products on cly_prd_id=prd_id ";
                sql = sql + "    join prd_stocks on (prd_id=sto_prd_id and sto_dps_id=" + mainDeposit + ") ";
                sql = sql + "    where (cat_parent_id=cat_id or cly_cat_id=cat_id) ";
                sql = sql + "        and " + DbTools.prd_sleep_cond(params.getBoolean("include_sleeping", false));
                sql = sql + " ) ";
            }
        }
        if (params.containsKey("parent")) {
            sql = sql + " and cat_parent_id = " + params.getInt("parent");
        }
        // With the config flag set, a category is returned only if the restriction subquery built
        // for class 3 and the current order user yields a row.
        if (ConfigDb.getBoolean("use_catalog_restrictions")) {
            sql = sql + " and exists (" + RestrictionsDb.getInstance().get_ids(3, "cat_id", Const.ord_usr_id) + ") ";
        }
        sql = sql + " order by cat_pos asc, cat_name asc ";
        return SqlFactory.queryList(sql);
    }

    // Published categories containing products currently in promotion
    public List<FdvContentValues> get_for_promotions(int parentId) {
        // Deposit of the current order user, used only when sleeping products are allowed, to
        // admit a sleeping product whose stock there minus the prepared quantity is above zero.
        int numDeposit = UsersDb
                .getInstance().get_dps_id(Const.ord_usr_id);

        String sql = new String();
        sql = sql + "";
        sql = sql + "select ";
        sql = sql + "    cat_id as id, cat_name as name, cat_desc as \"desc\", ";
        sql = sql + "    cat_parent_id as parent_id, cat_publish as \"publish\", ";
        sql = sql + "    cat_pos as \"pos\", cat_is_sync as is_sync, ";

        // The products column counts distinct promoted product ids from two union all sources:
        // products in published descendants, attributed to each ancestor through
        // hry.cat_parent_id, and products classified directly in the category; distinct keeps a
        // product seen in both sources or with several matching price rows from counting twice.
        sql = sql + "    ( ";
        sql = sql + "        select count(distinct p_id) from ( ";

        // Step 1: Products in child categories (if parent)

        sql = sql + "            select prd_id as p_id, hry.cat_parent_id as cat_id from ";
        sql = sql + "            prd_cat_hierarchy as hry ";
        sql = sql + "            join prd_categories as cat2 on hry.cat_child_id = cat2.cat_id ";
        sql = sql + "            join prd_classify on cat2.cat_id = cly_cat_id ";
        sql = sql + "            join prd_products on cly_prd_id = prd_id ";
        sql = sql + "            join prc_prices on prd_id = prc_prd_id ";
        sql = sql + "            where cat2.cat_publish = 1 and prd_publish = 1 and prd_publish_cat = 1 and ( ";
        // With hide_prd_sleeping set, only non-sleeping products count; otherwise a sleeping
        // product counts too when its available stock is positive, and IFNULL turns a missing
        // stock row into 0 so that product is excluded.
        if (ConfigDb.getBoolean("hide_prd_sleeping")) {
            sql = sql + "                prd_sleep = 0 ";
        } else
            sql = sql + "                prd_sleep = 0 or IFNULL((select sto_qte - sto_prepa from prd_stocks where sto_prd_id = prd_id and sto_dps_id = " + numDeposit + " ), 0) > 0 ";
        // A price is a running promotion when prc_is_promotion is 1 and local now lies between
        // prc_date_start inclusive and prc_date_end exclusive.
        sql = sql + "            ) and prc_date_start <= datetime('now','localtime') and prc_date_end > datetime('now','localtime') and prc_is_promotion = 1 ";

        sql = sql + "            union all ";

        // Step 2: Products in same category

        sql = sql + "            select prd_id as p_id, cly_cat_id as cat_id ";
        sql = sql + "            from prd_classify ";
        sql = sql + "            join prd_products on cly_prd_id = prd_id ";
        sql = sql + "            join prc_prices on prd_id = prc_prd_id ";
        sql = sql + "            where prd_publish = 1 and prd_publish_cat = 1 and ( ";
        if (ConfigDb.getBoolean("hide_prd_sleeping")) {
            sql = sql + "                prd_sleep = 0 ";
        } else
            sql = sql + "                prd_sleep = 0 or IFNULL((select sto_qte - sto_prepa from prd_stocks where sto_prd_id = prd_id and sto_dps_id = " + numDeposit + " ), 0) > 0 ";

        sql = sql + "            ) and prc_date_start <= datetime('now','localtime') and prc_date_end > datetime('now','localtime') and prc_is_promotion = 1 ";
        sql = sql + "        ) as tmp ";
        // Correlates the count with the outer category row so each category gets its own total.
        sql = sql + "        where tmp.cat_id = cat.cat_id ";
        sql = sql + "    ) as products ";

        sql = sql + "from prd_categories as cat ";
        sql = sql + "where cat_publish = 1 ";

        // Filter by parent of the categories
        if (parentId >= 0) {
            // Values of 0 and above select direct children of that id, -1 applies no parent
            // filter, and any other negative value such as -2 lists top-level categories whose
            // cat_parent_id is null.
            sql = sql + "and cat_parent_id = " + parentId + " ";
        } else if (parentId == -1) {
            // Do nothing, means all parents
        } else {
            sql = sql + "and cat_parent_id is null ";
        }

        // check if category contains promoted products
        sql = sql + "and exists ( ";
        // Repeats both product sources of the count, so a published category is listed only when
        // its products column would be at least 1.
        sql = sql + "    select prd_id as p_id ";
        sql = sql + "    from prd_cat_hierarchy as hry ";
        sql = sql + "    join prd_categories as cat2 on hry.cat_child_id = cat2.cat_id ";
        sql = sql + "    join prd_classify on cat2.cat_id = cly_cat_id ";
        sql = sql + "    join prd_products on cly_prd_id = prd_id ";
        sql = sql + "    join prc_prices on prd_id = prc_prd_id ";
        sql = sql + "    where cat2.cat_publish = 1 and prd_publish = 1 and prd_publish_cat = 1 and ( ";
        if (ConfigDb.getBoolean("hide_prd_sleeping")) {
            sql = sql + "                prd_sleep = 0 ";
        } else
            sql = sql + "                prd_sleep = 0 or IFNULL((select sto_qte - sto_prepa from prd_stocks where sto_prd_id = prd_id and sto_dps_id = " + numDeposit + " ), 0) > 0 ";

        sql = sql + "    ) and prc_date_start <= datetime('now','localtime') and prc_date_end > datetime('now','localtime') and prc_is_promotion = 1 ";
        // Limits this branch to descendants of the outer category.
        sql = sql + "    and hry.cat_parent_id = cat.cat_id ";

        sql = sql + "    union all ";

        sql = sql + "    select prd_id as p_id ";
        sql = sql + "    from prd_classify ";
        sql = sql + "    join prd_products on cly_prd_id = prd_id ";
        sql = sql + "    join prc_prices on prd_id = prc_prd_id ";
        sql = sql + "    where prd_publish = 1 and prd_publish_cat = 1 and ( ";
        if (ConfigDb.getBoolean("hide_prd_sleeping")) {
            sql = sql + "                prd_sleep = 0 ";
        } else
            sql = sql + "                prd_sleep = 0 or IFNULL((select sto_qte - sto_prepa from prd_stocks where sto_prd_id = prd_id and sto_dps_id = " + numDeposit + " ), 0) > 0 ";
        sql = sql + "    ) and prc_date_start <= datetime('now','localtime') and prc_date_end > datetime('now','localtime') and prc_is_promotion = 1 ";
        // Limits this branch to products classified directly in the outer category.
        sql = sql + "    and cly_cat_id = cat.cat_id ";


        sql = sql + ") ";

        sql = sql + "order by cat_pos, cat_name ";
        return SqlFactory.queryList(sql);
    }

    /**
     * Acts as an upsert: an existing cat_id is sent to upd. After a successful insert, hierarchy
     * rows are written only for a positive cat_parent_id, so a missing, 0 or negative parent
     * leaves the category with none. Returns -1 when the insert fails, otherwise the insert result
     * cast to int.
     */
    public int add(ContentValues c_elt) {
        if (exists(c_elt.getAsInteger("cat_id")))
            return upd(c_elt);

        Tools.log("Insertion catégorie : " + c_elt.getAsInteger("cat_id"));
        int r = (int) SqlFactory.insert("prd_categories", c_elt);
        if (r == -1) {
            return -1;
        }

        int parent;
        if (c_elt.containsKey("cat_parent_id")) {
            parent = c_elt.getAsInteger("cat_parent_id");
        } else {
            parent = 0;
        }
        if (parent > 0) {
            hierarchy_add(parent, c_elt.getAsInteger("cat_id"));
        }
        return r;
    }

    /**
     * Returns -1 for an unknown id; the current row is read before the update so the old parent
     * can be compared with the new one.
     */
    public int upd(ContentValues c_upd) {
        if (!exists(c_upd.getAsInteger("cat_id")))
            return -1;

        Tools.log("Mise à jour catégorie : " + c_upd.getAsInteger("cat_id"));
        // get current one
        Bundle b = new Bundle();
        b.putInt("id", c_upd.getAsInteger("cat_id"));
        List<FdvContentValues> r = get(b);
        if (r != null && r.size() > 0) {
            FdvContentValues r_current = r.get(0);

            // The update runs before any rebuild because hierarchy_rebuild finds children through
            // get, which must already see the new cat_parent_id.
            long r1 = SqlFactory.update("prd_categories",
                    c_upd, "cat_id = " + c_upd.getAsInteger("cat_id"));
            if (r1 == -1) {
                return -1;
            }

            // A c_upd without cat_parent_id is compared as parent 0.
            int parent;
            if (c_upd.containsKey("cat_parent_id")) {
                parent = c_upd.getAsInteger("cat_parent_id");
            } else {
                parent = 0;
            }
            // Example: moving 7 from parent 3 to 5 first rebuilds under 3, dropping the rows of 7
            // and its descendants, then rebuilds under 5, which re-adds them with 5's ancestors; a
            // new parent of 0 wipes and rebuilds the whole table.
            if (r_current.getAsInteger("parent_id") != parent) { // hierarchy has changed
                hierarchy_rebuild(r_current.getAsInteger("parent_id"), true);
                hierarchy_rebuild(parent, true);
            }
        }
        return 1;
    }

    /**
     * Depth first: each direct child found through get is deleted recursively before this
     * category's hierarchy rows, its product classifications and its own row go. Returns true when
     * the id no longer exists afterwards.
     */
    public Boolean delete(Integer id) {
        Bundle b = new Bundle();
        b.putInt("parent", id);
        List<FdvContentValues> r = get(b);
        if (r != null && r.size() > 0) {
            for (FdvContentValues r_item : r) {
                this.delete(r_item.getAsInteger("id"));
            }
        }
        hierarchy_del(id);
        SqlFactory.sql("delete from prd_classify where cly_cat_id = " + id);
        SqlFactory.sql("delete from prd_categories where cat_id = " + id);

        return !exists(id);
    }


    /**
     * Picks one ancestor from the nearest-first list of parents_get; a cat_root of 0 turns root
     * exclusion off.
     */
    public Bundle parent_get(int cat_id, int parent_lvl, Boolean excluds_root) {
        Bundle bReturn = new Bundle();
        Boolean have_root = false;
        int incr = 0;

        int cat_root = ConfigDb.getInt("cat_root");
        if (cat_root == 0) { // root category not defined
            excluds_root = false;
        }

        List<FdvContentValues> r = parents_get(cat_id);
        if (r.size() > 0) {
            for (FdvContentValues r_item : r) {
                // With exclusion on, every row up to and including the one whose id equals
                // cat_root is skipped, and counting starts after it.
                if (excluds_root && r_item.getAsInteger("id") == ConfigDb.getInt("cat_root")) {
                    have_root = true;
                    continue;
                } else if (excluds_root && !have_root) {
                    continue;
                } else {
                    // incr counts kept rows, so parent_lvl 0 picks the first kept ancestor; kept
                    // rows A, B, C with parent_lvl 1 return B with depth 1. The bundle stays empty
                    // when fewer rows remain.
                    if (incr == parent_lvl) {
                        bReturn.putInt("id", r_item.getAsInteger("id"));
                        bReturn.putString("name", r_item.getAsString("name"));
                        bReturn.putString("desc", r_item.getAsString("desc"));
                        bReturn.putInt("depth", incr);
                        break;
                    }
                    incr++;
                }
            }
        }
        return bReturn;
    }

    public List<FdvContentValues> parents_get(int cat_id) {
        ArrayList<Integer> al = new ArrayList<Integer>();
        al.add(cat_id);
        return parents_get(al, -1);
    }

    /**
     * depth -1 means any depth. Row depth comes from cat_parent_depth. Rows come nearest ancestor
     * first.
     */
    public List<FdvContentValues> parents_get(ArrayList<Integer> cat_id, int depth) {
        String sql = new String();
        sql = sql + "";

        sql = sql + "select cat_id as id, cat_name as name, cat_child_id as child_id, ";
        sql = sql + "cat_publish as publish, cat_desc as \"desc\", cat_parent_depth as depth, ";
        sql = sql + " prd_categories.cat_parent_id as parent_id ";

        sql = sql + " from prd_cat_hierarchy, prd_categories ";

        // Joins each hierarchy row to the ancestor's category row, so name, desc and publish
        // describe the ancestor while child_id is the queried category.
        sql = sql + " where prd_cat_hierarchy.cat_parent_id=cat_id ";

        sql = sql + " and cat_child_id in(" + Strings.join(cat_id, ",") + ") ";
        if (depth > -1) {
            sql = sql + " and cat_parent_depth=" + depth + " ";
        }
        // Since depth is the ancestor's level, the highest depth is the nearest ancestor.
        sql = sql + " order by cat_parent_depth desc ";
        return SqlFactory.queryList(sql);
    }

    /**
     * Writes the direct row with depth equal to the number of ancestors parent has, then copies
     * each ancestor row of parent for the child with the same depth. Example: with P top-level, C
     * under P gives (P,C,0); G under C finds one ancestor of C and writes (C,G,1) and (P,G,0).
     * Returns false without writing when either id is not positive.
     */
    private Boolean hierarchy_add(Integer parent, Integer child) {
        if (parent <= 0) {
            return false;
        }
        if (child <= 0) {
            return false;
        }
        List<FdvContentValues> parents = parents_get(parent);
        ContentValues c;

        c = new ContentValues();
        c.put("cat_parent_id", parent);
        c.put("cat_child_id", child);
        c.put("cat_parent_depth", parents.size());
        SqlFactory.insert("prd_cat_hierarchy", c);

        for (FdvContentValues r : parents) {
            c = new ContentValues();
            c.put("cat_parent_id", r.getAsInteger("id"));
            c.put("cat_child_id", child);
            c.put("cat_parent_depth", r.getAsInteger("depth"));
            SqlFactory.insert("prd_cat_hierarchy", c);
        }

        return true;
    }

    /**
     * Removes only rows where the category is the descendant; rows naming it as ancestor stay.
     */
    private Boolean hierarchy_del(Integer child) {
        if (child <= 0)
            return false;

        SqlFactory.sql("delete from prd_cat_hierarchy where cat_child_id=" + child);

        return true;
    }

    //détection des catégories parentes et enfant
    public Boolean hierarchy_rebuild(Integer parent, Boolean forced) {
        // 0 wipes the table and rebuilds from categories whose parent is 0. Otherwise, forced
        // removes every hierarchy row of the categories that have this id as an ancestor.
        if (parent == 0) {// clear all hierarchy
            SqlFactory.sql("delete from prd_cat_hierarchy");
            Tools.log("hierarchy delete all");
        } else {
            if (forced) { // clear only this part of hierarchy
                // The subquery picks every descendant of parent, so all their ancestor rows go,
                // including those above parent; parent's own rows stay and are reused by the
                // re-adds below.
                SqlFactory.sql("delete from prd_cat_hierarchy where cat_child_id in (select cat_child_id from prd_cat_hierarchy where cat_parent_id=" + parent + ")");
                Tools.log("hierarchy delete " + parent);
            }
        }
        // Each child's rows are added before recursing with forced false, because hierarchy_add
        // needs the child's ancestor rows to exist when its own children are processed. For parent
        // 0, top-level children get no rows since hierarchy_add rejects a non-positive parent, but
        // their descendants do.
        Bundle b = new Bundle();
        b.putInt("parent", parent);
        List<FdvContentValues> r = get(b);
        if (r != null && r.size() > 0) {
            for (FdvContentValues r_child : r) {
                hierarchy_add(r_child.getAsInteger("parent_id"), r_child.getAsInteger("id")); // direct parent too
                hierarchy_rebuild(r_child.getAsInteger("id"), false);
            }
        }

        return true;
    }

    /**
     * Returns ids of descendants at any depth, not only direct children; publish_only keeps
     * cat_publish 1, products_only keeps cat_products above 0, and catalog restrictions apply as
     * in get.
     */
    public List<Integer> childs_get_array(Integer cat_id, Boolean publish_only, Boolean products_only) {
        String sql = "";

        sql = sql + " select cat_child_id as id ";
        sql = sql + " from prd_cat_hierarchy as hry ";
        sql = sql + " join prd_categories on cat_child_id=cat_id ";
        sql = sql + " where hry.cat_parent_id = " + cat_id;
        if (publish_only) {
            sql = sql + " and cat_publish = " + (publish_only ? "1" : "0");
        }
        if (products_only) {
            sql = sql + " and cat_products > 0";
        }
        if (ConfigDb.getBoolean("use_catalog_restrictions")) {
            sql = sql + " and exists (" + RestrictionsDb.getInstance().get_ids(3, "cat_id", Const.ord_usr_id) + ") ";
        }

        List<Integer> cats = new ArrayList<Integer>();
        // A null cursor leaves the returned list empty.
        Cursor cursor = SqlFactory.query(sql);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                cats.add(cursor.getInt(0));
            }
            cursor.close();
        }

        return cats;
    }
}
