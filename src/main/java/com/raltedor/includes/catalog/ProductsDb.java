/*
 * Builds and runs SQLite queries over the product table and the stock, availability, brand, unit,
 * price, category and hierarchy tables joined to it, through one shared instance. The central
 * get(Bundle) turns optional Bundle keys (filters, joins, sort, paging) into a single select and
 * returns a cursor. Most other lookups either call get or run small scalar queries through
 * SqlFactory. get_max_stock and get_livr_stock recurse into the components of type 6 nomenclature
 * products. refresh_prd_availability writes results from get and get_max_stock into
 * prd_availability, which get then reads back as its availability column. Several answers are
 * memoized in the static Cache maps or in in_reap, and nothing here clears them.
 */
package com.raltedor.includes.catalog;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Build;
import android.os.Bundle;

import com.raltedor.auth.Authenticator;
import com.raltedor.includes.Cache;
import com.raltedor.includes.Const;
import com.raltedor.includes.DbTools;
import com.raltedor.includes.TableDb;
import com.raltedor.includes.catalog.prd.PrdCategoriesSortDb;
import com.raltedor.includes.catalog.prd.PrdDepositsDb;
import com.raltedor.includes.catalog.prd.PrdNomenclaturesProductsDb;
import com.raltedor.includes.catalog.prices.PricesDb;
import com.raltedor.includes.catalog.restrictions.RestrictionsDb;
import com.raltedor.includes.database.Database;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.fld.FldObjValuesDb;
import com.raltedor.includes.orders.OrdProductsDb;
import com.raltedor.includes.other.ConfigDb;
import com.raltedor.includes.other.SearchDb;
import com.raltedor.includes.tools.CursorDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.Tools;
import com.raltedor.includes.users.UsersDb;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Extends TableDb and sets the inherited table, class and search settings in the constructor;
 * everything else works by concatenating raw SQL strings and running them through SqlFactory or
 * the Database handle.
 */
public class ProductsDb extends TableDb
{
    /**
     * Per-instance memo keyed by product id, read and written only in get_max_stock for one
     * tenant. False is stored before the category scan and switched to true once one of the
     * product's categories is in the tenant's reappro list. Entries are never removed, so later
     * category changes go unseen for the life of the instance.
     */
    HashMap<Integer,Boolean> in_reap = new HashMap<Integer,Boolean>();

    private static ProductsDb INSTANCE;

    /**
     * Creates the shared instance lazily on first call. The constructor is public, so a separately
     * built instance keeps its own in_reap map that this one does not share.
     */
    public static ProductsDb getInstance() {
        if ( INSTANCE == null ) {
            INSTANCE = new ProductsDb();
        }
        return INSTANCE;
    }

    /**
     * The class id 1 set here is the same literal passed as the class argument to search_sql,
     * RestrictionsDb.get_ids and translate further down.
     */
    public ProductsDb() {
        cls_id = 1;
        table_name = "prd_products";
        col_obj_1 = "prd_id";

        //config setup search
        is_searchable= true;
        // The search reference column and the four text columns are the same columns that get()
        // exposes as ref, name, title, desc and desc_long.
        search_col_ref = "prd_ref";
        search_col_text_0 = "prd_name";
        search_col_text_1 = "prd_title";
        search_col_text_2 = "prd_desc";
        search_col_text_3 = "prd_desc_long";
    }

    /**
     * The "id" key makes get() filter on prd_id and skip the prd_childonly=0 filter, so child-only
     * products are found too. The row is passed through translate(1) before it is returned, and
     * the result is null when no row matches.
     */
    public FdvContentValues get_single(Integer id) {
        Bundle params = new Bundle();

        params.putInt("id", id);
        FdvContentValues fcv = get_single(params);
        if (fcv != null) {
            return fcv.translate(1);
        }
        return null;
    }

    /**
     * Copies only the first row of the cursor into values, so extra rows from a broad Bundle are
     * ignored. The cursor is closed on both paths, and the result is null when get returns null or
     * an empty cursor.
     */
    public FdvContentValues get_single(Bundle params) {
        Cursor products = get(params);

        if (products != null && products.getCount() > 0) {
            FdvContentValues values;

            products.moveToFirst();
            values = CursorDb.toFdvContentValues(products);
            products.close();
            return values;
            }
        if (products != null) {
            products.close();
        }
        return null;
    }

    /**
     * Single-id shortcut over get(Bundle); the caller owns the returned cursor and must close it.
     */
    public Cursor get(Integer id) {
        Bundle params = new Bundle();

        params.putInt("id", id);
        return get(params);
    }

    //by default return products include in selected catalog
    //send parameter "cat" if you want products in a custom catalog
    public Cursor get(Bundle params) {
        // Appends clauses in a fixed order: select list, from, inner joins, left joins, "where 1"
        // plus "and …" filters, group by, order by, limit. A block that reads a joined alias only
        // works if the join was added under the same condition. Integer params are concatenated as
        // numbers, and string params go through DatabaseUtils.sqlEscapeString.
        int dps_id;
        String sql, stock_ok;

        // The deposit defaults to the main one and an int "dps_id" key overrides it. It scopes
        // prd_stocks, prd_availability and the child-stock check inside stock_ok. stock_ok counts
        // a product as in stock when it does not follow stock, or when its free quantity (sto_qte
        // - sto_prepa) is positive and its type is not 6. It also counts when it is a countermark
        // product, or when any published orderable child passes the same tests, with a missing
        // child stock row counting as 0. The same fragment feeds both the have_stock column and
        // the have_stock filter.
        dps_id = PrdDepositsDb.getInstance().get_main();
        if (params.containsKey("dps_id")) {
            dps_id = params.getInt("dps_id");
        }

        //check stock quantity for product
        stock_ok =" prd_follow_stock = 0 " +
                "\t\tor (CASE WHEN prd_nomenclature_type!=6 THEN sto_qte - sto_prepa > 0 ELSE 0 END) ";
        // or product is an orderable parent product
        stock_ok+= "\t\tor prd_countermark = 1 \t\tor exists ( " +
            "\t\t\tselect 1 from prd_products as pch " +
            "\t\t\tjoin prd_hierarchy as ph on pch.prd_id = ph.prd_child_id " +
            "\t\t\tleft join prd_stocks as pchs on pch.prd_id = pchs.sto_prd_id and "+dps_id+" = pchs.sto_dps_id " +
            "\t\t\twhere " +
            "\t\t\t\tph.prd_parent_id = prd.prd_id " +
            "\t\t\t\tand pch.prd_publish and pch.prd_orderable and ( " +
            "\t\t\t\t\tpch.prd_follow_stock = 0 or " +
            "\t\t\t\t\tIFNULL(pchs.sto_qte, 0) - IFNULL(pchs.sto_prepa, 0) > 0 or " +
            "\t\t\t\t\tpch.prd_countermark = 1 " +
            "\t\t\t\t) " +
            "\t\t) ";

        // Set when the price subqueries are needed: a price-asc or price-desc sort, or a
        // pertinence sort whose category rule has type 3. It turns on the price joins and, in the
        // new tariff mode, the prc_value_sort column.
        Boolean use_promotions = false;

        if (    params.containsKey("sort")
                && (   params.getString("sort", "").equals("price-asc")
                    || params.getString("sort", "").equals("price-desc")
                   )
            ) {
            use_promotions = true;
        }

        // The category sort rule is loaded only for a pertinence sort with a non-zero "cat" and
        // without price_default_is_null. When it stays null, the pertinence branch falls back to
        // the user's order list or to sorting by name.
        FdvContentValues sort_cat = null;

        if ( params.getString("sort", "").equals("pertinence") ) {
            if (!params.getBoolean("price_default_is_null")) {
                if ( params.containsKey("cat")
                        && params.getInt("cat") != 0
                        ) {
                    sort_cat = PrdCategoriesSortDb.getInstance().sort_get(params.getInt("cat"));
                }
            }

            // Type 3 orders by price (case 3 in the pertinence switch), so it needs the same price
            // joins as the price sorts.
            if (sort_cat != null && sort_cat.getAsInteger("type") == 3) {
                use_promotions = true;
            }
        }

        // Lean select used for existence checks such as has_promotions. All joins and filters
        // below are still appended, so filters on joined columns keep working.
        if (     params.containsKey("only_id") &&  params.getBoolean("only_id") ) {
            sql = "select prd_id as _id, prd_id as id ";
        } else {
            // _id is the column name Android cursor adapters require. "new" is 0 when prd_new is
            // "-1", 1 when it is "1", and otherwise depends on creation within prd_new_days days.
            // For example, with prd_new_days 30 a product created 10 days ago gives 1.
            // "availability" falls back to -2 when prd_availability has no row for this deposit.
            sql = " select prd_id as _id, prd_id as id, prd_ref as ref, IFNULL(prd_title,prd_name) as title, prd_name as name, prd_desc as \"desc\", prd_desc_long as \"desc_long\", prd_barcode as barcode, " +
                    " prd_publish as publish,  prd_childonly as childonly, prd_ecotaxe as ecotaxe,  prd_new!=\"-1\" and (prd_new=\"1\" or datetime(prd_date_created,'+" + ConfigDb.getInt("prd_new_days") + " days') >= datetime('now','localtime') ) as new, " +
                    " prd_brd_id as brd_id, brd_name, " +
                    " sto_qte-sto_prepa as stock, (" + stock_ok + ") as have_stock, IFNULL(pa_availability, -2) as availability, sto_qte as stock_qte, " +
                    " sto_res as stock_res, sto_com as stock_com, sto_prepa as stock_prepa,  sto_mini as stock_mini, sto_maxi as stock_maxi, prd_weight as weight, prd_weight_net as weight_net, prd_length as \"length\", prd_width as width, prd_height as height, " +
                    " prd_stock_livr as stock_livr_en, prd_img_id as img_id, " +
                    " prd_garantie as garantie, prd_sleep as sleep, " +
                    " prd_sell_weight as sell_weight, prd_nomenclature_type as nomenclature_type, " +
                    " prd_follow_stock as follow_stock, prd_orderable as is_orderable, " +
                    "sun_name as unit_name, " +
                    "prd_purchase_avg as purchase_avg ";

            // Must use the same condition as the prd_classify join below; otherwise cly_cat_id
            // refers to a table that is not in the query.
            if (    params.containsKey("cat")
                    && params.getInt("cat") != 0 ) {
                sql += ", cly_cat_id as cat_id ";
            }
        }

        // These columns read pp1, which only exists when the promo join below is added under the
        // same key. Dates come out as day/month/year.
        if ( params.containsKey("promo") ) {
            sql += ", strftime(\"%d/%m/%Y\",pp1.prc_date_start) as pmt_date_start, strftime(\"%d/%m/%Y\",pp1.prc_date_end) as pmt_date_stop, pp1.prc_id as pmt_id ";
        }

        // In the new tariff mode, the sort value is the price under the default tariff condition
        // when one exists, else the price with no condition at all. The old mode sorts on
        // pp2.prc_value instead.
        if (! ConfigDb.getBoolean("dsl_old_tarif_sort", false)) {
            if (use_promotions) {
                sql += ", case when prc_value_default.prc_value is not null then prc_value_default.prc_value else prc_value_no_cond.prc_value end as prc_value_sort ";
            }
        }

        sql += "from prd_products prd ";

        // Inner join on the SearchDb subquery for class 1, whose obj_0 must hold product ids;
        // products without a match drop out.
        if ( params.containsKey("search") ) {
            sql += "join ( ";
            sql += SearchDb.getInstance().search_sql(params.getString("search"), 1);
            sql += ") as search on prd.prd_id = search.obj_0 ";
        }

        // Inner join, so a product classified in several categories yields one row per category
        // until group by prd.prd_id collapses them.
        if (    params.containsKey("cat")
                && params.getInt("cat") != 0 ) {
            sql += "join prd_classify on prd.prd_id=cly_prd_id  ";
        }

        // One row per price of the product; the promo filter further down keeps only active
        // promotions.
        if ( params.containsKey("promo") ) {
            sql += "join prc_prices pp1 on pp1.prc_prd_id=prd.prd_id ";
        }

        // "parent" lists the children of the given product and "child" lists the parents of the
        // given product; both join the hierarchy under the alias hch.
        if ( params.containsKey("parent") ) {
            sql += " join prd_hierarchy as hch on prd.prd_id = hch.prd_child_id and hch.prd_parent_id = " + params.getInt("parent") + " ";
        }
        if (params.containsKey("child") ) {
            sql += " join prd_hierarchy as hch on prd.prd_id = hch.prd_parent_id and hch.prd_child_id = " + params.getInt("child") + " ";
        }

        // Left joins keep products that have no stock, availability, brand or unit row; the
        // matching columns are then null and stock_ok's own-stock test does not pass.
        sql += "left join prd_stocks on (prd.prd_id=sto_prd_id and sto_dps_id="+dps_id+") ";
        sql += "left join prd_availability on pa_prd_id=prd.prd_id AND pa_dps_id ="+dps_id+" ";
        sql += "left join prd_brands on prd.prd_brd_id=brd_id ";
        sql += "left join prd_sell_units on prd.prd_sun_id=sun_id ";

        if (use_promotions) {
            if (ConfigDb.getBoolean("dsl_old_tarif_sort", false)) {
                // Old tariff mode: joins active non-promotion prices of category 0 together with
                // their conditions. The rows are narrowed by the default-tariff check after "where
                // 1".
                sql += "left join prc_prices pp2 on prd.prd_id=pp2.prc_prd_id and pp2.prc_date_start <= date('now') and pp2.prc_date_end > date('now') and pp2.prc_is_promotion = 0 and pp2.prc_cat_id=" + 0 + " ";
                sql += "left join prc_price_conditions pc1 on pc1.ppc_prc_id=pp2.prc_id  ";
            } else {
                // Active non-promotion price of category 0 whose condition is field 456 equal to
                // the configured default_prc_id. It is narrowed to the same ids or id as the outer
                // where clause.
                sql += "left join ( ";
                sql += "    select prc_value, prc_prd_id ";
                sql += "    from prc_prices pp1 ";
                sql += "    join prc_price_conditions pc1 on pc1.ppc_prc_id=pp1.prc_id ";
                sql += "    where   ";
                sql += "      pp1.prc_date_start <= date('now') and pp1.prc_date_end > date('now') ";
                sql += "      and pp1.prc_is_promotion = 0 and pp1.prc_cat_id=" + 0 + " ";
                sql += "      and pc1.ppc_symbol='=' and pc1.ppc_fld_id=456 AND pc1.ppc_value=" + ConfigDb.getInt("default_prc_id") + " ";
                if (params.containsKey("ids")) {
                    sql += "and pp1.prc_prd_id in ( " + Strings.join(params.getIntegerArrayList("ids"), ",") + ") ";
                } else if (params.containsKey("id")) {
                    sql += "and pp1.prc_prd_id = " + params.getInt("id") + " ";
                }
                // One row per product; if several prices match, SQLite takes prc_value from one
                // row of the group without a defined choice.
                sql += " group by pp1.prc_prd_id ";
                sql += ") as prc_value_default on prd.prd_id=prc_value_default.prc_prd_id ";

                // Active non-promotion prices of category 0 that have no condition row at all,
                // used when no default-tariff price exists.
                sql += "left join ( ";
                sql += "    select prc_value, prc_prd_id  ";
                sql += "    from prc_prices pp1 ";
                sql += "    where   ";
                sql += "      pp1.prc_date_start <= date('now') and pp1.prc_date_end > date('now') ";
                sql += "      and pp1.prc_is_promotion = 0 and pp1.prc_cat_id=" + 0 + " ";
                sql += "      and pp1.prc_id not in ( select ppc_prc_id from prc_price_conditions ) ";
                if (params.containsKey("ids")) {
                    sql += "and pp1.prc_prd_id in ( " + Strings.join(params.getIntegerArrayList("ids"), ",") + ") ";
                } else if (params.containsKey("id")) {
                    sql += "and pp1.prc_prd_id = " + params.getInt("id") + " ";
                }
                sql += " group by pp1.prc_prd_id ";
                sql += ") as prc_value_no_cond on prd.prd_id=prc_value_no_cond.prc_prd_id ";
            }
        }

        // "where 1" lets every later filter start with "and" whatever the combination of keys.
        sql += "where 1 ";

        // Keeps rows with no price or no condition, or whose condition matches the default tariff.
        // For the tenant token checked here, the no-price test uses pp2.prc_id; for the others it
        // uses pc1.ppc_prc_id.
        if (ConfigDb.getBoolean("dsl_old_tarif_sort", false) && use_promotions) {
            if (Const.TENANT.isHim("a7273f")) {
                sql += " and (pp2.prc_id is null or (pc1.ppc_symbol='=' and pc1.ppc_fld_id=456 AND pc1.ppc_value=" + ConfigDb.getInt("default_prc_id") + ")) ";
            } else {
                sql += " and (pc1.ppc_prc_id is null or (pc1.ppc_symbol='=' and pc1.ppc_fld_id=456 AND pc1.ppc_value=" + ConfigDb.getInt("default_prc_id") + ")) ";
            }
        }

        if (    params.containsKey("cat")
                && params.getInt("cat") != 0 ) {
            // With catchilds, products classified in any descendant category listed in
            // prd_cat_hierarchy are kept as well as those in the category itself.
            if ( params.getBoolean("catchilds", false) ) {
                String subSelect;
                subSelect = " select cat_child_id "
                          + " from prd_cat_hierarchy "
                          + "  where cat_child_id=cly_cat_id and cat_parent_id = " + params.getInt("cat");
                sql += " and (exists ("+ subSelect+") or cly_cat_id = " + params.getInt("cat") + ") ";
            } else {
                sql += " and cly_cat_id = " + params.getInt("cat") + " ";
            }
        }

        // "ids" wins over "id" when both are present.
        if (params.containsKey("ids")) {
            sql += "and prd_id in ( " + Strings.join(params.getIntegerArrayList("ids"), ",") + ") ";
        } else if ( params.containsKey("id") ) {
            sql += "and prd_id = " + params.getInt("id") + " ";
        }

        if ( params.containsKey("exclude_ids") ) {
            sql += "and prd_id not in ( " + Strings.join(params.getIntegerArrayList("exclude_ids"), ",") + ") ";
        }

        // A non-empty brds_id list wins over a single brd_id; an empty list falls through to
        // brd_id.
        if ( params.containsKey("brds_id") && params.getIntegerArrayList("brds_id").size() > 0) {
            sql += "and prd_brd_id in ( " + Strings.join(params.getIntegerArrayList("brds_id"), ",") + " ) ";
        } else if ( params.containsKey("brd_id") ) {
            sql += "and prd_brd_id = " + params.getInt("brd_id") + " ";
        }

        // Only the presence of the key matters, so even a false value applies the stock filter.
        if (    params.containsKey("have_stock") ) {
            sql += " and (" + stock_ok + ") ";
        }

        if (    params.containsKey("have_image")
                && params.getBoolean("have_image")) {
            sql += " and prd_img_id is not null ";
        }

        if (    params.containsKey("publish")
                && params.getBoolean("publish")
                ) {

            // With include_sleeping, any sleeping product passes whether or not it is published,
            // next to published non-sleeping ones.
            if (params.getBoolean("include_sleeping", false)) {
                // sleeping article even not publish...
                sql += " and ((prd_publish and prd_publish_cat and prd_sleep=0) or prd_sleep=1) ";
            } else {
                // include_sleeping is always false on this path, so prd_sleep_cond receives false.
                sql += " and prd_publish and prd_publish_cat and  " + DbTools.prd_sleep_cond(params.getBoolean("include_sleeping", false));
            }
        }
        else {
            sql += " and " + DbTools.prd_sleep_cond(params.getBoolean("include_sleeping", false));
        }

        // Any "orderable" key, whatever its value, adds the orderable and sleep conditions;
        // repeating conditions from the publish block does not change the rows.
        if (    params.containsKey("orderable")
                ) {
            if (    params.containsKey("publish")
                    && params.getBoolean("publish")
                    ) {
                sql += " and prd_publish";
            }
            sql += " and prd_orderable and " + DbTools.prd_sleep_cond(params.getBoolean("include_sleeping", false));
        }

        // Case-insensitive substring match on the reference; % and _ typed in the value still act
        // as LIKE wildcards after escaping.
        if ( params.containsKey("ref_like") ) {
            sql += " and lower(prd_ref) like " + DatabaseUtils.sqlEscapeString("%"+ params.getString("ref_like", "").toLowerCase() +"%") + " ";
        }
        if ( params.containsKey("ref") ) {
            sql += " and lower(prd_ref) = " + DatabaseUtils.sqlEscapeString(params.getString("ref", "").toLowerCase()) + " ";
        }

        // Child-only products are hidden unless "id" or "childs" is given. A bare "ids" list does
        // not lift this, which is why the callers here add "childs" to their ids.
        if (    (    ! params.containsKey("id")
                  && ! params.containsKey("childs")
                )
            ) {
            sql += " and prd_childonly=0 ";
        }

        // Keeps products whose free stock is strictly below the value; for example, stock-max 5
        // keeps 4 and drops 5. Negative values disable the filter, and products with no stock row
        // are dropped because the comparison is null.
        if (    params.containsKey("stock-max")
                && params.getInt("stock-max") >= 0
            ) {
            sql += " and (sto_qte-sto_prepa) < " + params.getInt("stock-max") + " ";
        }

        if (    params.containsKey("new")) {
            sql += " and prd_new!=-1 and (prd_new=1 or datetime(prd_date_created,'+" + ConfigDb.getInt("prd_new_days") + " days') >= datetime('now','localtime')) ";
        }

        // Limits the promo join rows to promotions whose date window contains today.
        if ( params.containsKey("promo") ) {
            sql += "and pp1.prc_date_start<=date('now') ";
            sql += "and pp1.prc_is_promotion=1 ";
            sql += "and pp1.prc_date_end > date('now') ";
        }

        // Clearance listing: published, sleeping, with positive free stock in the chosen deposit,
        // the same test is_destock uses.
        if ( params.containsKey("destockage") && params.getBoolean("destockage") ) {
            if (ConfigDb.getBoolean("hide_prd_sleeping")) {
                sql += "and not prd_sleep  ";
            }
            sql += "and prd_publish and prd_publish_cat and prd_sleep and (sto_qte-sto_prepa)>0 ";
        }

        // Each barcode is escaped separately, then the escaped values are joined into an IN list.
        if ( params.containsKey("barcode") && params.getStringArrayList("barcode") != null ) {
            ArrayList<String> bcs = new ArrayList<>();
            for (String code : params.getStringArrayList("barcode")) {
                bcs.add(DatabaseUtils.sqlEscapeString(code));
            }
            sql += " and prd_barcode in ("+ Strings.join(bcs, ",") +")";
        }

        // Adds the restriction subquery for class 1 against prd.prd_id, for the "usr" user when it
        // is positive, else for Const.ord_usr_id.
        if ( ConfigDb.getBoolean("use_catalog_restrictions")) {
            sql += " and exists ("+RestrictionsDb.getInstance().get_ids(1,"prd.prd_id",params.containsKey("usr") && params.getInt("usr")>0 ? params.getInt("usr"):Const.ord_usr_id)+") ";
        }

        // Selects products whose default price was never set or was last modified more than 24
        // hours ago. Never-modified ones come first, then the oldest. Any "sort" key is ignored on
        // this path.
        if (params.getBoolean("price_default_is_null")) {
            sql += " and (prd_price_default_modified is null or datetime(prd_price_default_modified,'+24 hours') < datetime('now','localtime')) ";
            sql += " group by prd.prd_id ";
            sql += " order by case when prd_price_default_modified is null then 1 else 0 end desc, prd_price_default_modified asc";
        } else {
            // Collapses the duplicate rows produced by the category and promotion joins.
            sql += " group by prd.prd_id ";
            if ( params.containsKey("sort") ) {
                String sort_type = params.getString("sort", "");

                // Orders rows following the order of the ids list through
                // Strings.getSqlOrderByArray. Without an "ids" key this sort adds nothing, and
                // neither does an unknown sort name.
                if (       sort_type.equals("ids-asc")
                        && params.containsKey("ids")) {
                    sql += " order by "+Strings.getSqlOrderByArray(params.getIntegerArrayList("ids"), "prd_id", "asc", "prd_name");
                } else if (sort_type.equals("name-asc") ) {
                    sql += " order by prd_name asc";
                } else if (sort_type.equals("name-desc") ) {
                    sql += " order by prd_name desc";
                } else if (sort_type.equals("ref-asc") ) {
                    sql += " order by prd_ref asc";
                } else if (sort_type.equals("ref-desc") ) {
                    sql += " order by prd_ref desc";
                } else if (sort_type.equals("price-asc") ) {
                    if ((ConfigDb.getBoolean("dsl_old_tarif_sort", false))) {
                        sql += " order by pp2.prc_value asc";
                    } else {
                        sql += " order by prc_value_sort asc";
                    }
                } else if (sort_type.equals("price-desc") ) {
                    if ((ConfigDb.getBoolean("dsl_old_tarif_sort", false))) {
                            sql += " order by pp2.prc_value desc";
                    } else {
                        sql += " order by prc_value_sort desc";
                    }
                } else if (sort_type.equals("selled-asc") ) {
                    sql += " order by prd_selled asc";
                } else if (sort_type.equals("selled-desc") ) {
                    sql += " order by prd_selled desc";
                } else if (sort_type.equals("pertinence") ) {
                    if (sort_cat != null) {
                        sql += " order by ";
                        switch (sort_cat.getAsInteger("type")){
                            case 10:
                                sql += "prd_selled " + sort_cat.getAsString("dir");
                            break;
                            case 1:
                                sql += "cly_prd_pos " + sort_cat.getAsString("dir");
                            break;

                            case 7:
                                sql += "prd_date_created " + sort_cat.getAsString("dir");
                            break;

                            case 8:
                                sql += "prd_date_published " + sort_cat.getAsString("dir");
                            break;
                            // With a promo key this orders by publish date; otherwise it orders by
                            // title, or name when the title is empty, always ascending whatever
                            // "dir" says.
                            case 9 : {
                                sql += "" + (params.containsKey("promo") ?
                                        "prd_date_published " + sort_cat.getAsString("dir") :
                                        "case when length(prd_title) > 0 then prd_title else prd_name end asc");
                            }
                            break;

                            case 2:
                                sql += "case when ifnull(length(prd_title), 0) > 0 then prd_title else prd_name end " + sort_cat.getAsString("dir");
                            break;

                            case      4:
                                sql += "prd_ref " + sort_cat.getAsString("dir");
                            break;

                            case      5:
                                sql += "case when ifnull(length(brd_name), 0) > 0 then brd_name else brd_name end " + sort_cat.getAsString("dir");
                            break;

                            // Products sold by weight are ordered on price times net weight /
                            // 1000; for example, price 12 and net weight 500 sort as 6.
                            case 3:
                                if ((ConfigDb.getBoolean("dsl_old_tarif_sort", false))) {
                                    sql += "case when prd_sell_weight is not null and ifnull(prd_weight_net, 0)>0 then pp2.prc_value*prd_weight_net/1000 else pp2.prc_value end " + sort_cat.getAsString("dir");
                                } else {
                                    sql += "case when prd_sell_weight is not null and ifnull(prd_weight_net, 0)>0 then prc_value_sort*prd_weight_net/1000 else prc_value_sort end " + sort_cat.getAsString("dir");
                                }
                            break;

                            case 11:
                                sql += "random()";
                            break;

                            case 12:
                                sql += "ifnull(sto_qte, 0)-ifnull(sto_prepa,0) " + sort_cat.getAsString("dir");
                            break;
                        }
                    } else if (params.getInt("usr") > 0) {
                        ArrayList<Integer> prd_to_order_ids = OrdProductsDb.getInstance().get_products_to_order(params.getInt("usr"));
                        if (prd_to_order_ids.size() > 0) {
                            sql += "order by "+Strings.getSqlOrderByArray(prd_to_order_ids, "prd_id", "asc", "prd_name");
                        }
                    } else {
                        sql += " order by prd_name asc";
                    }
                }
            }
        }

        // A missing key reads as 0, so paging is added only when limit is positive. SQLite reads
        // "limit a, b" as offset a, count b; offset 20 with limit 10 returns rows 21 to 30.
        if (    params.getInt("offset") >= 0
                && params.getInt("limit") > 0) {
            sql += " limit " + params.getInt("offset")
                    + ", " +
                    params.getInt("limit");
        }

        // The caller owns the returned cursor and must close it.
        return SqlFactory.query(sql);
    }

    public String get_desc_long(int id) {
        return SqlFactory.scalarString("select prd_desc_long from prd_products where prd_id=" + id);
    }

    /**
     * True when the product has at least one child in prd_hierarchy, unless it also has
     * nomenclature components. is_nomenclature is called with with_cache false, so linked type 4
     * products count as nomenclatures here. The answer is memoized per id in Cache.prd_is_parent.
     */
    public Boolean is_parent(int id) {
        if (Cache.prd_is_parent.containsKey(id)) {
            return Cache.prd_is_parent.get(id);
        } else {
            String query;

            query = "select 1 from prd_hierarchy as h where prd_parent_id=" + id;

            Boolean ret = SqlFactory.scalarInt(query) == 1;

            //are no longer the parent a nomenclature
            if (ret && getInstance().is_nomenclature(id, false, false) != 0) {
                ret = false;
            }

            Cache.prd_is_parent.put(id, ret);
            return ret;
        }
    }

    /**
     * Collects every parent id of the given child from prd_hierarchy, in database order; the list
     * is empty when the product has no parent.
     */
    public List<Integer> parents_get(int id) {
        List<Integer> ids = new ArrayList<>();
        String sql;
        Cursor cur;

        sql = "select prd_parent_id from prd_hierarchy as h where prd_child_id="+id;
        cur = SqlFactory.query(sql);
        if (cur.getCount() > 0) {
            while (cur.moveToNext()) {
                ids.add(cur.getInt(0));
            }
        }
        cur.close();
        return ids;
    }

    /**
     * Fetches the children through get with "parent" and "childs", then asks PricesDb for their
     * prices for the current order user. It returns the lowest price, with 0 standing for "none
     * yet": prices 12, 9 and 15 give 9. With no children or no prices it returns 0.0.
     */
    public Double get_min_price(int id) {
        Bundle params = new Bundle();
        Cursor prds;

        Double min = 0.0;
        ArrayList<Integer> prd_ids = new ArrayList<Integer>();

        params.putInt("parent", id);
        params.putBoolean("childs", true);

        prds = ProductsDb.getInstance().get(params);
        if (prds.getCount() > 0) {
            while (prds.moveToNext()) {
                prd_ids.add(prds.getInt(prds.getColumnIndex("id")));
            }
        }
        prds.close();

        HashMap<String, Double> prices = PricesDb.getInstance().get(
                prd_ids,
                Const.ord_usr_id, 1.0, 0, Const.DISPLAY.is_ttc());
        if (prices != null) {
            for (Double price : prices.values()) {
                if (min == 0 || price < min)
                    min = price;
            }
        }

        return min;
    }

    public Cursor categories_get(Integer id) {
        return categories_get(id, false);
    }

    /**
     * Lists the categories the product is classified in, with cat id and name.
     */
    public Cursor categories_get(Integer id, Boolean only_published) {
        String sql = "";
        sql += "select cly_cat_id as cat, cat_name as name ";
        sql += "from prd_classify ";
        sql += "join prd_categories as c on cly_cat_id=cat_id ";
        sql += "where cly_prd_id="+id+" ";
        // A category passes only if it is published and none of its ancestors in prd_cat_hierarchy
        // is unpublished.
        if (only_published) {
            sql += "and cat_publish=1 ";
            sql += "and not exists ( ";
            sql += "    select 1 from prd_cat_hierarchy as h ";
            sql += "    join prd_categories as c2 on h.cat_parent_id=c2.cat_id ";
            sql += "    where c2.cat_publish!=1 and h.cat_child_id=c.cat_id ";
            sql += ") ";
        }
        // When a catalog root is configured, only categories listed in prd_cat_hierarchy as
        // descendants of that root are kept.
        if (ConfigDb.getInt("cat_root") > 0) {
            sql += "and exists ( ";
            sql += "    select 1 from prd_cat_hierarchy as h ";
            sql += "    where c.cat_id=h.cat_child_id ";
            sql += "    and h.cat_parent_id="+ConfigDb.getInt("cat_root")+" ";
            sql += ") ";
        }
        return SqlFactory.query(sql);
    }

    /**
     * A product counts as a delivery line when its reference is in the configured
     * dlv_prd_references list; an unknown id gives false.
     */
    public Boolean is_port(int id) {
        String ref = SqlFactory.scalarString("select prd_ref from prd_products where prd_id = "+id);
        if (ref == null) {
            return false;
        }
        return ConfigDb.getListString("dlv_prd_references").contains(ref);
    }

    public Boolean is_port(String ref) {
        return ConfigDb.getListString("dlv_prd_references").contains(ref);
    }

    /**
     * The shorter overloads fill in user 0, quantity 0, deposit 0, rate 1 and category 0.
     */
    public Bundle get_price(Integer prd_id) {
        return get_price(prd_id, 0, 0, 0, 1, 0);
    }

    public Bundle get_price(Integer prd_id, Integer usr_id) {
        return get_price(prd_id, usr_id, 0, 0, 1, 0);
    }

    public Bundle get_price(Integer prd_id, Integer usr_id, Integer qte) {
        return get_price(prd_id, usr_id, qte, 0, 1, 0);
    }

    public Bundle get_price(Integer prd_id, Integer usr_id, Integer qte, Integer dps_id) {
        return get_price(prd_id, usr_id, qte, dps_id, 1, 0);
    }

    public Bundle get_price(Integer prd_id, Integer usr_id, Integer qte, Integer dps_id, double devise_rate) {
        return get_price(prd_id, usr_id, qte, dps_id, devise_rate,0);
    }

    public Bundle get_price(Integer prd_id, Integer usr_id, Integer qte, Integer dps_id, double devise_rate, Integer prd_cat_id) {
        Bundle ret;

        // Rejects a non-positive product id and any negative user, deposit, rate or category with
        // null before any query runs.
        if (prd_id <= 0) { return null; }
        if (usr_id < 0) { return null; }
        if (dps_id < 0) { return null; }
        if (devise_rate < 0) { return null; }
        if (prd_cat_id < 0) { return null; }

        ret = new Bundle();
        Double d = PricesDb.getInstance().get(prd_id, usr_id, devise_rate, prd_cat_id, false);
        // A missing price is stored as 0 so that price_ttc can always be computed.
        ret.putDouble("price_ht", d != null ? d : 0);

        // tva_rate is a multiplier: 1 for exempt users, otherwise the product's rate for the
        // user's cac_id, falling back to 1.2. For example, a price_ht of 10 at 1.2 gives a
        // price_ttc of 12.
        if ( ! PricesDb.getInstance().usr_is_exempt(usr_id)) {
            Double dd = PricesDb.getInstance().get_tva(prd_id, UsersDb.getInstance().get_cac_id(usr_id));
            ret.putDouble("tva_rate", dd != null ? dd : 1.2);
        } else {
            ret.putDouble("tva_rate", 1);
        }

        ret.putDouble("price_ttc", ret.getDouble("price_ht") * ret.getDouble("tva_rate"));
        return ret;
    }

    public Boolean get_orderable(int prd_id) {
        return SqlFactory.scalarInt("select prd_orderable from prd_products where prd_id="+prd_id) == 1;
    }

    public Boolean is_destock(int prd_id) {
        return is_destock(prd_id, 0);
    }

    /**
     * The cache key is "prd-dps", and a dps_id of 0 is resolved to the main deposit only inside
     * the query. That means "5-0" and "5-<main id>" are cached separately. Destock means sleeping
     * and published with positive free stock, the same as the destockage filter.
     */
    public Boolean is_destock(int prd_id, int dps_id) {
        Boolean ret;
        String key;

        key = prd_id+"-"+dps_id;
        if (Cache.prd_is_destock.containsKey(key)) {
            ret = Cache.prd_is_destock.get(key);
        } else {
            String  query = "";

            query = "select 1 from prd_products " +
                    "join prd_stocks on prd_id=sto_prd_id and sto_dps_id=" + (dps_id==0 ? PrdDepositsDb.getInstance().get_main() : dps_id) + " " +
                    "where prd_id=" + prd_id + " and prd_sleep and (sto_qte-sto_prepa)>0 and prd_publish and prd_publish_cat ";
            ret = SqlFactory.scalarInt(query) == 1;
            Cache.prd_is_destock.put(key, ret);
        }
        return ret;
    }

    public int is_nomenclature (int prd_id) {
        return is_nomenclature(prd_id,false, true);
    }

    public int is_nomenclature (int prd_id, Boolean just_with_price) {

        return is_nomenclature(prd_id, just_with_price, true);
    }

    /**
     * The cache is always read and written; with_cache only decides whether a linked type 4
     * product is exempted. The key holds both flags, for example "42-false-true". The result is
     * the component count, or with just_with_price 1 when the product has a positive price, -1
     * when it has none, and 0 without components.
     */
    public int is_nomenclature (int prd_id, Boolean just_with_price, Boolean with_cache) {
        Cursor cur;
        Cursor nomenclatures;
        String sql;
        int ret = 0;
        String key;

        key = prd_id+"-"+just_with_price + "-" + with_cache;
        if (Cache.prd_is_nomenclature.containsKey(key)) {
            return Cache.prd_is_nomenclature.get(key);
        }

        if (prd_id > 0) {

            // Goes through get, so the sleep and restriction filters apply; a product hidden by
            // them yields 0 and is cached as 0.
            cur = get(prd_id);
            if (cur.getCount() > 0) {
                cur.moveToFirst();
                // is nomenclature of type product with linked file ?
                if (    with_cache
                     && ConfigDb.getBoolean("prd_linked_nomenclature_activate")
                     && cur.getInt(cur.getColumnIndex("nomenclature_type")) == 4) {

                    // yes: linked product nomenclature, not treated as a nomenclature here
                } else {
                    sql = "";
                    sql += "select 1 ";
                    sql += "from prd_nomenclatures_products ";
                    // Joining prd_products drops component rows whose product no longer exists.
                    sql += "join prd_products on pnp_child_id = prd_id ";
                    sql += "where pnp_parent_id="+prd_id+" ";

                    nomenclatures = SqlFactory.query(sql);
                    if (!just_with_price) {
                        ret = nomenclatures.getCount();
                    } else {
                        if (nomenclatures.getCount() > 0) {
                            Double prix = PricesDb.getInstance().get(prd_id, 0, 1, 0,false);
                            if (prix != null && prix > 0) {
                                ret = 1;
                            } else {
                                ret = -1;
                            }
                        }
                    }

                    nomenclatures.close();
                }
            }
            cur.close();

        }

        // Results are cached even for a non-positive id and for 0, so later changes to the
        // components are not seen until the cache is cleared.
        Cache.prd_is_nomenclature.put(key, ret);

        return ret;
    }

    /**
     * These column getters return 0 (or false) for a non-positive id without querying, and pass 0
     * as the second argument of scalarInt.
     */
    public int get_nomenclature_type(int prd_id){
        if (prd_id <= 0) return 0;
        return SqlFactory.scalarInt("select prd_nomenclature_type from prd_products where prd_id=" + prd_id ,0);
    }

    public Boolean get_is_selling_weight(int prd_id) {
        if (prd_id <= 0) return false;
        return SqlFactory.scalarInt("select prd_sell_weight from prd_products where prd_id=" + prd_id ,0) == 1;
    }

    public int get_weight_net(int prd_id) {
        if (prd_id <= 0) return 0;
        return SqlFactory.scalarInt("select prd_weight_net from prd_products where prd_id=" + prd_id ,0);
    }

    public int get_weight_brut(int prd_id) {
        if (prd_id <= 0) return 0;
        return SqlFactory.scalarInt("select prd_weight from prd_products where prd_id=" + prd_id ,0);
    }


    /**
     * Delivery lines never follow stock; otherwise the query returns the id only when
     * prd_follow_stock is 1, so a positive result means true.
     */
    public Boolean is_follow_stock(int prd_id) {
        if (is_port(prd_id)) {
            return false;
        }
        return SqlFactory.scalarInt("select prd_id from prd_products where prd_follow_stock=1 and prd_id = "+prd_id) > 0;
    }

    public String get_ref(int prd_id) {
        return SqlFactory.scalarString("select prd_ref from prd_products where prd_id="+prd_id,"");
    }

    /**
     * Lists deposits with their stock for a product, main deposit first then by name. The product
     * filter sits on a stock column in the where clause, so deposits without a stock row for that
     * product drop out. A prd_id of 0 returns every deposit-stock pair.
     */
    public Cursor dps_stocks_get(int prd_id, int dps_id) {
        String sql;

        sql = "";
        sql += "select ";
        sql += "dps_id, dps_name, dps_is_main, sto_prd_id as prd, ifnull(sto_qte, 0) as qte, ";
        sql += "IFNULL(sto_res, 0) as res, IFNULL(sto_com, 0) as com, IFNULL(sto_prepa, 0) as prepa, sto_mini as mini, sto_maxi as maxi ";
        sql += "from prd_deposits ";
        sql += "left join prd_stocks on dps_id = sto_dps_id ";
        sql += "where 1 ";
        if (prd_id > 0) {
            sql += "and sto_prd_id = "+prd_id+" ";
        }

        if (dps_id > 0) {
            sql += "and dps_id = "+dps_id+" ";
        }

        sql += "order by dps_is_main desc, dps_name ";
        return SqlFactory.query(sql);
    }

    /**
     * Returns stock_dispo and stock_orderable as doubles, where stock_orderable -1 marks a product
     * that cannot be ordered. Under prd_stock_rule 1, type 6 nomenclatures are computed from their
     * components and other products from their own stock columns. Under other rules, free stock
     * plus stock on order is used.
     */
    public Bundle get_max_stock(FdvContentValues prd, ArrayList<Integer> included_article_without_price) {
        Bundle ret = new Bundle();
        Cursor prds_included, cur_prestations_in_reap;
        Bundle included_params;
        FdvContentValues article_included;
        Bundle max_stock_for_included_products;
        Boolean orderable_article_included_blocked;

        // Both branches reset these to 0, so callers only see -1 where it is set again for a
        // blocked nomenclature or a reappro category.
        ret.putDouble("stock_dispo", -1);
        ret.putDouble("stock_orderable", -1);
        if (ConfigDb.getInt("prd_stock_rule") == 1) {
            ret.putDouble("stock_dispo",0);
            ret.putDouble("stock_orderable",0);
            if (prd.getAsInteger("nomenclature_type") == 6) {
                orderable_article_included_blocked = false;
                // A caller may pass the component ids; otherwise they are read from
                // PrdNomenclaturesProductsDb, and the list stays null when there are none.
                if (included_article_without_price == null) {
                    prds_included = PrdNomenclaturesProductsDb.getInstance().get(prd.getAsInteger("id"));
                    if (prds_included.getCount() > 0) {
                        included_article_without_price = new ArrayList<Integer>();
                        while (prds_included.moveToNext()) {
                            included_article_without_price.add(prds_included.getInt(prds_included.getColumnIndex("id")));
                        }
                    }
                    prds_included.close();
                }

                if (included_article_without_price == null || included_article_without_price.size() == 0) {
                    ret.putDouble("stock_orderable",0);
                    return ret;
                } else {
                    // "childs" lifts the child-only filter, while orderable and publish silently
                    // skip unpublished or non-orderable components. Each remaining component is
                    // evaluated recursively with its own component list.
                    included_params = new Bundle();
                    included_params.putIntegerArrayList("ids", included_article_without_price);
                    included_params.putBoolean("childs", true);
                    included_params.putBoolean("orderable", true);
                    included_params.putBoolean("publish", true);
                    prds_included = ProductsDb.getInstance().get(included_params);
                    if (prds_included.getCount() > 0) {
                        while (prds_included.moveToNext()) {
                            article_included = CursorDb.toFdvContentValues(prds_included);
                            max_stock_for_included_products = get_max_stock(article_included,null);
                            // Components with dispo 3 and 5 and orderable 4 and 0 give a dispo of
                            // 8 and an orderable of 4. Because 4 is not above 8, orderable then
                            // becomes 8.
                            if (max_stock_for_included_products.getDouble("stock_dispo") >= 0) {
                                ret.putDouble("stock_dispo", ret.getDouble("stock_dispo") + max_stock_for_included_products.getDouble("stock_dispo"));
                            }
                            if (max_stock_for_included_products.getDouble("stock_orderable") > 0) {
                                ret.putDouble("stock_orderable", (ret.getDouble("stock_orderable") > 0 ? ret.getDouble("stock_orderable"):0) + max_stock_for_included_products.getDouble("stock_orderable"));
                            }
                            // if one of the included article is not orderable, the container is not orderable
                            if (max_stock_for_included_products.getDouble("stock_orderable") == -1) {
                                orderable_article_included_blocked = true;
                            }
                        }
                        // if there is at least one blocking article in the composition, the nomenclature cannot be ordered
                        if (orderable_article_included_blocked) {
                            ret.putDouble("stock_orderable",-1);
                        } else if (ret.getDouble("stock_orderable") > ret.getDouble("stock_dispo")) {
                            // Keeps the larger of the summed orderable and dispo values; this line
                            // stores orderable back unchanged when it is already larger.
                            ret.putDouble("stock_orderable",ret.getDouble("stock_orderable"));
                        } else {
                            ret.putDouble("stock_orderable", ret.getDouble("stock_dispo"));
                        }
                    }
                    prds_included.close();
                }
            } else {
                // The stock value is the free quantity sto_qte - sto_prepa, and only a positive
                // value is copied.
                if (prd.getAsDouble("stock") > 0) {
                    ret.putDouble("stock_dispo", prd.getAsDouble("stock"));
                }
                // Divides by the packing quantity unless prd_col_is_modulo is set; for example, 24
                // in stock with col_qte 6 gives 4. get() in this class does not select col_id or
                // col_qte, so they must come from values built elsewhere.
                if (prd.containsKey("col_id") && prd.getAsInteger("col_id") > 0 && !ConfigDb.getBoolean("prd_col_is_modulo"))  {
                    ret.putDouble("stock_dispo", ret.getDouble("stock_dispo")/prd.getAsInteger("col_qte"));
                }
                // Missing keys count as 0; for example, qte 10, res 2, prepa 1 and com 5 give 12,
                // and a negative result is stored as 0.
                int qte = prd.getAsInteger("stock_qte", 0) - prd.getAsInteger("stock_res", 0) - prd.getAsInteger("stock_prepa", 0) + prd.getAsInteger("stock_com", 0);
                ret.putDouble("stock_orderable", qte > 0 ? qte : 0);
            }

            // For this tenant, a product in any category listed in cat_with_reappro gets
            // stock_orderable -1. The check result is memoized in in_reap per product id.
            if (Const.TENANT.isHim("ccd9f2") ) {
                if (in_reap.containsKey(prd.getAsInteger("id"))) {
                    if (in_reap.get(prd.getAsInteger("id"))) {
                        ret.putDouble("stock_orderable", -1);
                    }
                } else {
                    in_reap.put(prd.getAsInteger("id"), false);

                    cur_prestations_in_reap = getInstance().categories_get(prd.getAsInteger("id"));
                    if (cur_prestations_in_reap.getCount() > 0) {
                        while (cur_prestations_in_reap.moveToNext()) {
                            if (Const.TENANT.SARDECO.cat_with_reappro.contains(cur_prestations_in_reap.getInt(cur_prestations_in_reap.getColumnIndex("cat")))) {
                                ret.putDouble("stock_orderable", -1);
                                in_reap.put(prd.getAsInteger("id"), true);
                                break;
                            }
                        }
                    }
                    cur_prestations_in_reap.close();
                }
            }
        } else {
            // Free stock plus stock on order when positive, else the free stock; for example,
            // stock 3 with com 4 gives 7, while stock -2 with com 1 gives 0.
            ret.putDouble("stock_dispo",0);
            ret.putDouble("stock_orderable",0);
            if (prd.getAsDouble("stock") > 0) {
                ret.putDouble("stock_dispo", prd.getAsDouble("stock"));
            }
            if (prd.containsKey("col_id") && prd.getAsInteger("col_id") > 0 && !ConfigDb.getBoolean("prd_col_is_modulo")) {
                ret.putDouble("stock_dispo", ret.getDouble("stock_dispo")/prd.getAsInteger("col_qte"));
            }
            if (prd.getAsDouble("stock") + prd.getAsDouble("stock_com") > 0) {
                ret.putDouble("stock_orderable", prd.getAsDouble("stock") + prd.getAsDouble("stock_com"));
            }
            if (ret.getDouble("stock_orderable") == 0) {
                ret.putDouble("stock_orderable", ret.getDouble("stock_dispo"));
            }
        }
        return ret;
    }

    /**
     * Returns a delivery date string or null. For type 6 it is the latest date among the orderable
     * published components. Otherwise it is the stored stock_livr_en, or for one tenant today plus
     * a per-product number of days.
     */
    public String get_livr_stock(FdvContentValues prd, ArrayList<Integer> prds_without_price) {


        if (prd.getAsInteger("nomenclature_type") == 6) {
            // for nomenclatures, the latest delivery date among the included articles is used
            String ret = null;
            Cursor prds_included;
            FdvContentValues article_included;
            Bundle included_params;

            // Same component lookup as get_max_stock: use the caller's list if given, else read
            // the list from PrdNomenclaturesProductsDb.
            if (prds_without_price == null) {
                prds_included = PrdNomenclaturesProductsDb.getInstance().get(prd.getAsInteger("id"));
                if (prds_included.getCount() > 0) {
                    prds_without_price = new ArrayList<Integer>();
                    while (prds_included.moveToNext()) {
                        prds_without_price.add(prds_included.getInt(prds_included.getColumnIndex("id")));
                    }
                }
                prds_included.close();
            }

            if (prds_without_price == null || prds_without_price.size() == 0) {
                return null;
            } else {
                included_params = new Bundle();
                included_params.putIntegerArrayList("ids", prds_without_price);
                included_params.putBoolean("orderable", true);
                included_params.putBoolean("publish", true);
                included_params.putBoolean("childs", true);
                prds_included = ProductsDb.getInstance().get(included_params);
                Date latest_date = null;
                Date current_date;
                String current_s_date;

                // Each component's date comes from a recursive call. Dates that cannot be parsed
                // are skipped, and a component due later replaces the current latest.
                while (prds_included.moveToNext()) {
                    article_included = CursorDb.toFdvContentValues(prds_included);
                    current_s_date = get_livr_stock(article_included,null);
                    if (current_s_date != null && current_s_date != "") {
                        current_date = Strings.convertDateEnToJava(current_s_date);
                        if (current_date != null) {
                            if (latest_date == null || latest_date.before(current_date)) {
                                latest_date = current_date;
                            }
                        }
                    }
                }
                prds_included.close();
                if (latest_date != null) {
                    ret = Strings.convertDateJavaToEN(latest_date, false);
                }
            }
            return ret;
        } else {
            // A stored delivery date is returned as it is, without parsing.
            if (!prd.getAsString("stock_livr_en", "").equals("")) {
                return prd.getAsString("stock_livr_en");
            }

            // This tenant check goes through Authenticator.getTenantToken rather than
            // Const.TENANT.isHim. A positive day count n returns today's date plus n days.
            if (Authenticator.getTenantToken().equals("ccd9f2") ) {
                // delay the delivery date by the number of days stored in field 3200
                Integer number_of_days_reporting = FldObjValuesDb.getInstance().getInteger(prd.getAsInteger("id"), 0, 0, 3200, true);
                if (number_of_days_reporting != null && number_of_days_reporting > 0) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(new Date());
                    cal.add(Calendar.DAY_OF_YEAR, number_of_days_reporting);
                    return Strings.convertDateJavaToEN(cal.getTime(), false);
                }
            }
            return null;
        }
    }

    public Boolean refresh_prd_availability(int prd_id, int deposit_id) {
        ArrayList<Integer> tab_prd_id = new ArrayList<>();
        tab_prd_id.add(prd_id);
        return refresh_prd_availability(tab_prd_id, deposit_id);
    }

    /**
     * Recomputes availability for the given products in one deposit and writes them with "replace
     * into". It stores 1 when have_stock is positive or the free stock is positive, 0 when
     * stock_orderable is 0, and -1 otherwise. Exceptions are logged and still give true; false
     * comes only from a null cursor. Products that get filters out, such as by sleep or
     * restriction rules, keep their old row.
     */
    public Boolean refresh_prd_availability(ArrayList<Integer> prds_to_refresh_ids, int dps_id) {
		
		String sql_delete="";
        int start, end, last, batch_size;
        Cursor prds;
        FdvContentValues article;
        Bundle params;
        List<String> insert_values_where;
		ArrayList<Integer> prd_id_to_insert;
        try {
			if (prds_to_refresh_ids.size() == 0) {
                return true;
            }
			
			// Walks the ids in chunks of 1000; for example, 2500 ids give chunks 0–999, 1000–1999
			// and 2000–2499.
			for (start = 0; start < prds_to_refresh_ids.size(); start = end) {
                // products are processed by chunks of 1000
				end = start + 1000;
                last = end > prds_to_refresh_ids.size() ? prds_to_refresh_ids.size() : end;
                prd_id_to_insert = new ArrayList<>();
                // When the whole list fits in one chunk, the caller's list is used directly
                // instead of a copied sublist.
                if (start == 0 && prds_to_refresh_ids.size() < 1000) {
					prd_id_to_insert = prds_to_refresh_ids;
				} else {
					prd_id_to_insert.addAll(prds_to_refresh_ids.subList(start,last));
				}

                params = new Bundle();
                params.putIntegerArrayList("ids", prd_id_to_insert);
                params.putInt("dps_id", dps_id);
                // "childs" is needed because a bare ids list would still hide child-only products.
                params.putBoolean("childs", true);
                prds = getInstance().get(params);
                if (prds == null) {
                    return false;
                }

                insert_values_where = new ArrayList<>();
				
                while (prds.moveToNext()) {
                    article = CursorDb.toFdvContentValues(prds);
                    int availability;
                    if (article.getAsInteger("have_stock") > 0) {
                        availability = 1;
                    } else {
                        Bundle max_stock = getInstance().get_max_stock(article, null);
                        if (max_stock.getDouble("stock_dispo") > 0) {
                            availability = 1;
                        } else {
                            availability = max_stock.getDouble("stock_orderable") == 0 ? 0 : -1;
                        }
                    }

                    insert_values_where.add("("+article.getAsInteger("id") + "," + dps_id + "," + availability+")");
                }

                if ( insert_values_where.size() > 0 ) {
					// Rows per statement: 499 from Jelly Bean on, one row per statement before it.
					// For example, 1200 rows give statements of 499, 499 and 202 rows.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						batch_size = 499;
					} else {
						batch_size = 1;
					}
                    for (int i=0; i<insert_values_where.size(); i+=batch_size) {
                        int z=i+batch_size;
                        z = z > insert_values_where.size() ? insert_values_where.size() : z;

                        // Despite its name, this holds the replace statement; it is reset after
                        // each execution so the next batch starts fresh.
                        sql_delete+="replace into prd_availability (pa_prd_id,pa_dps_id,pa_availability) values ";
                        sql_delete+=Strings.join(insert_values_where.subList(i,z),",");
                        Database.getBdd().execSQL(sql_delete);
                        sql_delete="";
                    }
                }
                prds.close();

			}
        } catch (Exception e) {
            Tools.log(e.getMessage());
        }

        return true;
    }

    /**
     * Rebuilds availability for every product id in each deposit returned by PrdDepositsDb, one
     * full pass per deposit.
     */
    public void refresh_all_prd_availability() {
        ArrayList<Integer> ids = new ArrayList<>();
        Cursor ids_cur = SqlFactory.query("select prd_id from prd_products where 1");
        if(ids_cur.getCount() > 0){
            while(ids_cur.moveToNext()){
                ids.add(ids_cur.getInt(ids_cur.getColumnIndex("prd_id")));
            }
        }
        ids_cur.close();

        List<FdvContentValues> deposits = PrdDepositsDb.getInstance().get();
        for(FdvContentValues deposit : deposits){
            ProductsDb.getInstance().refresh_prd_availability(ids,deposit.getAsInteger("id"));
        }
    }

    /**
     * Memoized under "has_promotions" in Cache. It runs an id-only query for active promotions,
     * applying the catalog publish setting from the display configuration.
     */
    public Boolean has_promotions() {
        if (Cache.get("has_promotions") != null) {
            return (Boolean) Cache.get("has_promotions");
        }
        Bundle params = new Bundle();
        params.putBoolean("promo", true);
        params.putBoolean("publish", Const.DISPLAY.catalog_prd_publish);
        params.putBoolean("only_id", true);

        Cursor promotions = getInstance().get(params);
        if (promotions.getCount() > 0) {
            promotions.close();
            Cache.set("has_promotions", true);
            return true;
        }
        promotions.close();
        Cache.set("has_promotions", false);
        return false;
    }

    /**
     * For the tenant checked here, a positive value of object field 3573 is the package quantity;
     * every other case returns 1.
     */
    public int get_packages_qte(int id) {
        if (Const.TENANT.isHim("a7273f")) {
            Integer qte = FldObjValuesDb.getInstance().getInteger(id, 0, 0, 3573);
            if (qte != null && qte > 0) {
                return qte;
            }
        }
        return 1;
    }
}
