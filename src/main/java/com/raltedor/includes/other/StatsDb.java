/*
 * Builds SQL statistics queries on customer orders, invoices, delivery notes and visit check-ins,
 * and runs them through SqlFactory. Each method assembles its query text from the user id, date
 * bounds and optional filters, and returns either a Cursor or a list of FdvContentValues rows.
 * Field-value joins use the interface language read from ConfigDb. Most order queries keep only
 * the order states in Const.ORD.finalize_states. Several methods merge order lines with invoice
 * lines whose prd_ord_id is null. user_has_cadencier chains user_products_period with ProductsDb
 * and stores its answer per user in Cache.user_has_cadencier.
 */
package com.raltedor.includes.other;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;

import com.raltedor.includes.Cache;
import com.raltedor.includes.Const;
import com.raltedor.includes.TableDb;
import com.raltedor.includes.catalog.ProductsDb;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Strings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Application StatsDb
 * <p/>
 * Fonctions de statistiques liées aux commandes.
 */
public class StatsDb extends TableDb {

    /**
     * Shared instance, created the first time getInstance runs. The public constructor can still
     * create other instances, and none of them hold state of their own.
     */
    private static StatsDb _instance = null;

    public static StatsDb getInstance() {
        if (_instance == null) {
            _instance = new StatsDb();
        }
        return _instance;
    }

    public StatsDb() {
    }

    /**
     * Returns a Cursor of quantities per product, and per packaging type and extra field value
     * when requested, or null when a bound is not a date or a field descriptor fails the checks
     * below. An inner query groups the lines, and an outer query regroups them over the derived
     * table tmp. The caller owns the returned Cursor and must close it.
     */
    public Cursor user_products_ordered(int user_id, String from, String to, Boolean with_colisage, Boolean order_with_invoice, ArrayList<FdvContentValues> order_fields, Boolean order_seller_group) {
        if (from != null && !Strings.isDate(from)) return null;
        if (to != null && !Strings.isDate(to)) return null;
        for (int i = 0; i < order_fields.size(); i++) {
            FdvContentValues fields = order_fields.get(i);
            // Every descriptor must carry exactly 4 keys when invoices are merged and 3 when they
            // are not, so one bad entry rejects the whole call.
            if (fields.size() != (order_with_invoice ? 4 : 3)) return null;
            if (fields.getAsString("fld_alias").equals("")) return null;
            // Without invoices only field class 8 is accepted. With invoices, classes 8 and 24 are
            // both accepted, and the next check rejects anything else.
            if (!order_with_invoice && fields.getAsInteger("fld_cls_id") != 8) return null;
            if (fields.getAsInteger("fld_cls_id") != 8 && fields.getAsInteger("fld_cls_id") != 24)
                return null;
        }
        // The inner select groups by prd_id. The outer select sums the inner quantities and counts
        // the inner rows that fall into each outer group.
        ArrayList<String> select_first = new ArrayList<String>();
        select_first.add("prd_id");
        select_first.add("sum(prd_qte) as 'qte'");
        ArrayList<String> group_first = new ArrayList<String>();
        group_first.add("prd_id");
        ArrayList<String> select_second = new ArrayList<String>();
        select_second.add("tmp.prd_id");
        select_second.add("sum(tmp.qte) as \"qte\"");
        select_second.add("count(*) as \"frequency\"");
        ArrayList<String> group_second = new ArrayList<String>();
        group_second.add("tmp.prd_id");
        if (with_colisage) {
            // Index 1 replaces the plain quantity sum. Quantities become packaging units: a line
            // of 12 with col_qte 6 counts as 2, and a line with no packaging row divides by 1.
            select_first.set(1, "sum(prd_qte / ifnull(col_qte, 1)) as 'qte'");
            // A missing packaging maps to col_id 0, so unpackaged lines form one group instead of
            // a null group, and the outer query groups on the same column.
            select_first.add("ifnull(col_id, 0) as col_id");
            group_first.add("ifnull(col_id, 0)");
            select_second.add("tmp.col_id");
            group_second.add("tmp.col_id");
        }
        // Join aliases are numbered from 1 by list position, and the join loop below uses the same
        // numbering, so v1 in the select list always refers to the first descriptor's join.
        for (int i = 1; i <= order_fields.size(); i++) {
            FdvContentValues fields = order_fields.get(i - 1);
            if (order_with_invoice && !fields.getAsInteger("fld_cls_id").equals(8)) continue; // On ne gère pas les aliases dans les factures
            // When a line has no stored value, the column falls back to the descriptor's
            // fld_value. Both the default and the alias go through sqlEscapeString, so they enter
            // the SQL as quoted literals.
            select_first.add("ifnull(v" + i + ".pv_value, " + DatabaseUtils.sqlEscapeString(fields.getAsString("fld_value")) + ") as " + DatabaseUtils.sqlEscapeString(fields.getAsString("fld_alias")));
            group_first.add("ifnull(v" + i + ".pv_value, " + DatabaseUtils.sqlEscapeString(fields.getAsString("fld_value")) + ")");
            select_second.add("tmp." + DatabaseUtils.sqlEscapeString(fields.getAsString("fld_alias")));
            group_second.add("tmp." + DatabaseUtils.sqlEscapeString(fields.getAsString("fld_alias")));
        }
        // The outer select reads every column back through tmp, so its list must stay in step with
        // select_first.
        String select_query = "select " + Strings.join(select_second, ",") + " ";
        select_query += "from ( ";
        select_query += "    select " + Strings.join(select_first, ",") + " ";
        select_query += "    from ord_orders ";
        select_query += "    join ord_products on ord_id = prd_ord_id ";
        if (with_colisage) {
            // The packaging id is read from field 490 in the current language on the order line's
            // three object ids, then cast to join prd_colisage_types.
            select_query += "left join fld_object_values as vcol on prd_ord_id = vcol.pv_obj_id_0 and prd_id = vcol.pv_obj_id_1 and prd_line_id = vcol.pv_obj_id_2 ";
            select_query += "and vcol.pv_lng_code = '" + ConfigDb.getString("i18n_lng") + "' and vcol.pv_fld_id = 490 ";
            select_query += "left join prd_colisage_types on cast(vcol.pv_value as unsigned) = col_id ";
        }
        for (int i = 1; i <= order_fields.size(); i++) {
            FdvContentValues fields = order_fields.get(i - 1);
            if (order_with_invoice && !fields.getAsInteger("fld_cls_id").equals(8)) continue; // On ne gère pas les aliases dans les factures
            // One left join per descriptor, keyed on order id, product id and line id plus the
            // descriptor's fld_id. A line without a value keeps its row, and the default from
            // select_first takes its place.
            select_query += "left join fld_object_values as v" + i + " on prd_ord_id = v" + i + ".pv_obj_id_0 ";
            select_query += "and prd_id = v" + i + ".pv_obj_id_1 and prd_line_id = v" + i + ".pv_obj_id_2 ";
            select_query += "and v" + i + ".pv_lng_code = '" + ConfigDb.getString("i18n_lng") + "' and v" + i + ".pv_fld_id = " + fields.getAsInteger("fld_id") + " ";
        }
        select_query += "where ord_usr_id=" + user_id + " ";
        select_query += "and ord_state_id in (" + Strings.join(Const.ORD.finalize_states, ",") + ") ";
        // The from bound is inclusive and the to bound is exclusive, so consecutive ranges sharing
        // a boundary date do not overlap.
        if (from != null) select_query += " and ord_date >= '" + from + "' ";
        if (to != null) select_query += " and ord_date < '" + to + "' ";
        // With the seller-group option, a packaged line is kept only if that packaging is
        // classified for the product in prd_colisage_classify. Lines without packaging pass
        // through the col_id null branch.
        if (with_colisage && order_seller_group) {
            select_query += "and ( ";
            select_query += "    col_id is null or exists ( ";
            select_query += "        select 1 from prd_colisage_classify as colcly ";
            select_query += "        where colcly.cly_prd_id = prd_id and colcly.cly_col_id = col_id ";
            select_query += "    ) ";
            select_query += ") ";
        }
        select_query += "group by " + Strings.join(group_first, ",");
        // The invoice branch reuses select_first, so both halves of the union all yield the same
        // columns. Its packaging comes from field 3018, and only class-24 descriptors get joins
        // here.
        if (order_with_invoice) {
            select_query += " union all ";
            select_query += "select " + Strings.join(select_first, ",") + " ";
            select_query += "from ord_invoices ";
            select_query += "join ord_inv_products on inv_id = prd_inv_id ";
            if (with_colisage) {
                select_query += "left join fld_object_values as vcol ";
                select_query += "on prd_inv_id = vcol.pv_obj_id_0 and prd_id = vcol.pv_obj_id_1 and prd_line_id = vcol.pv_obj_id_2 ";
                select_query += "and vcol.pv_lng_code = '" + ConfigDb.getString("i18n_lng") + "' and vcol.pv_fld_id = 3018 ";
                select_query += "left join prd_colisage_types on cast(vcol.pv_value as unsigned) = col_id ";
            }
            for (int i = 1; i <= order_fields.size(); i++) {
                FdvContentValues fields = order_fields.get(i - 1);
                if (!fields.getAsInteger("fld_cls_id").equals(24)) continue;
                select_query += "left join fld_object_values as v" + i + " on prd_inv_id = v" + i + ".pv_obj_id_0 ";
                select_query += "and prd_id = v" + i + ".pv_obj_id_1 and prd_line_id = v" + i + ".pv_obj_id_2 ";
                select_query += "and v" + i + ".pv_lng_code = '" + ConfigDb.getString("i18n_lng") + "' and v" + i + ".pv_fld_id = " + fields.getAsInteger("fld_id") + " ";
            }
            // Unlike the order branch, invoices are not filtered by state. The same from/to bounds
            // are applied to inv_date.
            select_query += "where inv_usr_id=" + user_id + " ";
            if (from != null) select_query += " and inv_date >= '" + from + "' ";
            if (to != null) select_query += " and inv_date < '" + to + "' ";
            if (with_colisage && order_seller_group) {
                select_query += "and ( ";
                select_query += "    col_id is null or exists ( ";
                select_query += "        select 1 from prd_colisage_classify as colcly ";
                select_query += "        where colcly.cly_prd_id = prd_id and colcly.cly_col_id = col_id ";
                select_query += "    ) ";
                select_query += ") ";
            }
            // Only invoice lines that are not tied to an order are taken, which keeps lines
            // already read from ord_products out of this branch.
            select_query += "and prd_ord_id is null ";
            select_query += "group by " + Strings.join(group_first, ",");
        }
        select_query += ") as tmp ";
        select_query += "group by " + Strings.join(group_second, ",") + " ";
        return SqlFactory.query(select_query);
    }

    /**
     * Forwards to the next overload with order_seller_group set to false.
     */
    public List<FdvContentValues> user_products_period(int user_id, String start_date, String end_date, List<String> reqperiods, int cat_id, Boolean cat_childs, ArrayList<Integer> states_id, Boolean with_colisage) {
        return user_products_period(user_id, start_date, end_date, reqperiods, cat_id, cat_childs, states_id, with_colisage, false);
    }

    /**
     * Forwards to the full overload with order_seller_group set to false and no product filter.
     */
    public List<FdvContentValues> user_products_period(int user_id, String start_date, String end_date, List<String> reqperiods, int cat_id, Boolean cat_childs, ArrayList<Integer> states_id, Boolean with_colisage, Boolean order_seller_group) {
        return user_products_period(user_id, start_date, end_date, reqperiods, cat_id, cat_childs, states_id, with_colisage, false, null);
    }

    /**
     * Returns null when user_id is not positive or either date fails Strings.isDate. Otherwise it
     * returns one row per product, plus per packaging and per requested period bucket, with
     * quantity, line count and HT/TTC totals over the inclusive date range.
     */
    public List<FdvContentValues> user_products_period(int user_id, String start_date, String end_date, List<String> reqperiods, int cat_id, Boolean cat_childs, ArrayList<Integer> states_id, Boolean with_colisage, Boolean order_seller_group, List<Integer> products_id) {
        if (user_id <= 0) {
            return null;
        }
        if (!Strings.isDate(start_date)) return null;
        start_date = Strings.parseDate(start_date);
        if (!Strings.isDate(end_date)) return null;
        end_date = Strings.parseDate(end_date);
        // Requested period names are matched against this fixed list. Unknown names are ignored,
        // and columns come out in this list's order, not the order of reqperiods.
        List<String> periods = new ArrayList<String>();
        periods.add("year");
        periods.add("semester");
        periods.add("trimester");
        periods.add("twomonth");
        periods.add("month");
        periods.add("week");
        periods.add("dayofmonth");
        periods.add("dayofweek");
        List<String> sql_columns = new ArrayList<String>();
        int periods_size = periods.size();
        for (int i = 0; i < periods_size; i++) {
            if (reqperiods.contains(periods.get(i))) {
                sql_columns.add(periods.get(i));
            }
        }
        // A null states_id falls back to the fdv_cadencier_states config list. If that list is
        // empty, the finalized order states are used.
        if (states_id == null) {
            states_id = new ArrayList<Integer>(ConfigDb.getListInteger("fdv_cadencier_states"));
        }
        if (states_id == null || states_id.size() == 0) {
            states_id = Const.ORD.finalize_states;
        }
        String ordersum_query = "";
        ordersum_query += "(";
        // Orders with a non-empty ord_piece count packaging units when with_colisage is set. Other
        // orders count raw units. Without colisage both branches give the same plain sum.
        ordersum_query += "CASE WHEN IFNULL(ord_piece, '')!='' ";
        ordersum_query += "THEN ";
        ordersum_query += "   sum(prd_qte" + (with_colisage ? " / ifnull(col_qte, 1)" : "") + ") ";
        ordersum_query += "ELSE ";
        ordersum_query += "   sum(prd_qte) ";
        ordersum_query += "END) ";
        List<String> sel_columns = new ArrayList<String>();
        List<String> group_columns = new ArrayList<String>();
        sel_columns.add("p.prd_id");
        group_columns.add("p.prd_id");
        sel_columns.add("p.prd_ref");
        sel_columns.add("IFNULL(p.prd_title,p.prd_name) as title");
        sel_columns.add(ordersum_query + " as \"qte\"");
        sel_columns.add("count(*) as \"count\"");
        sel_columns.add("sum(prd_price_ht * prd_qte) as total_ht");
        // The TTC total uses the stored TTC price and falls back to HT times the VAT rate: price
        // 10, rate 1.2 and quantity 3 give 36.
        sel_columns.add("sum(ifnull(prd_price_ttc, prd_price_ht * prd_tva_rate) * prd_qte) as total_ttc");
        if (with_colisage) {
            sel_columns.add("ifnull(col_id, 0) as col_id");
            group_columns.add("ifnull(col_id, 0)");
        }
        for (int i = 0; i < sql_columns.size(); i++) {
            String period = sql_columns.get(i);
            // Each period adds the same expression to both the select and the group-by list, so
            // every bucket becomes its own result row next to prd_id.
            if (period.equals("semester")) {
                sel_columns.add("if(strftime('%m', ord_date) > 6, 2, 1) " + " as semester");
                group_columns.add("if(strftime('%m', ord_date) > 6, 2, 1) ");
            } else if (period.equals("trimester")) {
                sel_columns.add("if(strftime('%m', ord_date) < 4, 1, if(strftime('%m', ord_date) < 7, 2, if(strftime('%m', ord_date) < 10, 3, 4))) " + " as trimester");
                group_columns.add("if(strftime('%m', ord_date) < 4, 1, if(strftime('%m', ord_date) < 7, 2, if(strftime('%m', ord_date) < 10, 3, 4))) ");
            } else if (period.equals("month") || period.equals("twomonth")) {
                sel_columns.add("strftime('%m', ord_date) " + " as month");
                group_columns.add("strftime('%m', ord_date) ");
            } else if (period.equals("year")) {
                sel_columns.add("strftime('%Y', ord_date) " + " as year");
                group_columns.add("strftime('%Y', ord_date) ");
            } else if (period.equals("week")) {
                // %W is the week of the year with Monday as its first day. Further down, %w gives
                // the day of the week with Sunday as 0.
                sel_columns.add("strftime('%W', ord_date) " + " as week");
                group_columns.add("strftime('%W', ord_date) ");

            } else if (period.equals("dayofmonth")) {
                sel_columns.add("strftime('%d', ord_date)" + " as dayofmonth");
                group_columns.add("strftime('%d', ord_date)");

            } else if (period.equals("dayofweek")) {
                sel_columns.add("strftime('%w', ord_date) " + " as dayofweek");
                group_columns.add("strftime('%w', ord_date) ");
            }
        }
        String query = "select " + Strings.join(sel_columns, ",") + " ";
        query += "from ord_orders ";
        query += "join ord_products as op on ord_id = op.prd_ord_id ";
        query += "join prd_products as p on op.prd_id = p.prd_id ";
        if (with_colisage) {
            query += "left join fld_object_values on ";
            query += "op.prd_ord_id = pv_obj_id_0 and op.prd_id = pv_obj_id_1 and op.prd_line_id = pv_obj_id_2 ";
            query += "and pv_fld_id = 490 and pv_lng_code = \"" + ConfigDb.getString("i18n_lng") + "\" ";
            query += "left join prd_colisage_types on cast(pv_value as unsigned) = col_id ";
        }
        query += "where ord_usr_id=" + user_id + " ";
        query += "and ord_state_id in (" + Strings.join(states_id, ",") + ") ";
        // Both date bounds are inclusive here, unlike the exclusive upper bound in
        // user_products_ordered.
        query += " and ord_date >= \"" + start_date + "\" ";
        query += " and ord_date <= \"" + end_date + "\" ";
        // A null or empty products_id means every product. Otherwise only the listed ids are kept.
        if (products_id != null && products_id.size() > 0) {
            query += "and op.prd_id in (" + Strings.join(products_id, ",") + ") ";
        }
        // A positive cat_id keeps products classified directly in that category. With cat_childs,
        // products in any category that prd_cat_hierarchy lists as its child are kept too. Zero or
        // less disables the filter.
        if (cat_id > 0) {
            query += " and ( ";
            query += "    exists ( ";
            query += "        select 1 from prd_classify ";
            query += "        where cly_prd_id = p.prd_id ";
            query += "        and cly_cat_id = " + cat_id + " ";
            query += "    ) ";
            if (cat_childs) {
                query += " or exists ( ";
                query += "    select 1 from prd_classify ";
                query += "    join prd_cat_hierarchy on cly_cat_id = cat_child_id ";
                query += "    where cly_prd_id = p.prd_id and cat_parent_id = " + cat_id + " ";
                query += " ) ";
            }
            query += ") ";
        }
        query += "group by " + Strings.join(group_columns, ",") + " ";
        return SqlFactory.queryList(query);
    }

    /**
     * Answers from Cache.user_has_cadencier when the user is already there. Otherwise it looks for
     * ordered products within a window set by the display's cadencier period, checks that at least
     * one of them is listed by ProductsDb, and caches the boolean, false included.
     */
    public Boolean user_has_cadencier(int user_id) {
        if (Cache.user_has_cadencier.containsKey(user_id)) {
            return Cache.user_has_cadencier.get(user_id);
        }
        Boolean has_cadencier = false;
        Calendar start_cal = Calendar.getInstance();
        start_cal.setTime(new Date());
        Calendar end_cal = Calendar.getInstance();
        end_cal.setTime(new Date());
        List<String> cadencier_period = new ArrayList<String>();
        cadencier_period.add(Const.DISPLAY.getCadencierPeriod());
        // Month period: the window runs from the first day of the month two months back to the
        // last day of the current month, so today in month M gives day 1 of M-2 through the end of
        // M.
        if (Const.DISPLAY.getCadencierPeriod().equals("month")) {
            start_cal.add(Calendar.MONTH, -2);
            start_cal.set(Calendar.DATE, 1);
            end_cal.set(Calendar.DATE, end_cal.getActualMaximum(Calendar.DATE));
        } else if (Const.DISPLAY.getCadencierPeriod().equals("twomonth")) {
            // Two-month period: the window starts on the first day of the month six months back
            // and ends on the last day of the current month.
            start_cal.add(Calendar.MONTH, -6);
            start_cal.set(Calendar.DATE, 1);
            end_cal.set(Calendar.DATE, end_cal.getActualMaximum(Calendar.DATE));
        } else if (Const.DISPLAY.getCadencierPeriod().equals("week")) {
            // Start moves to Monday two weeks back and end to Sunday of the current week, in
            // weeks that begin on Monday.
            start_cal.setFirstDayOfWeek(Calendar.MONDAY);
            end_cal.setFirstDayOfWeek(Calendar.MONDAY);
            start_cal.add(Calendar.WEEK_OF_YEAR, -2);
            start_cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            end_cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        } else if (Const.DISPLAY.getCadencierPeriod().equals("year")) {
            // Year period: the window runs from January 1 two years back to December 31 of the
            // current year, since the month maximum is December. Any other period leaves both ends
            // on today.
            start_cal.add(Calendar.YEAR, -2);
            start_cal.set(Calendar.MONTH, Calendar.JANUARY);
            start_cal.set(Calendar.DATE, 1);
            end_cal.set(Calendar.MONTH, end_cal.getActualMaximum(Calendar.MONTH));
            end_cal.set(Calendar.DATE, end_cal.getActualMaximum(Calendar.DATE));
        }
        // A null states list makes the callee use the configured cadencier states. The search
        // covers the root category and its children, without packaging.
        List<FdvContentValues> cadencier_products = getInstance().user_products_period(
                user_id,
                Strings.convertDateJavaToEN(start_cal.getTime()),
                Strings.convertDateJavaToEN(end_cal.getTime()),
                cadencier_period,
                ConfigDb.getInt("cat_root"),
                true,
                null,
                false
        );
        if (cadencier_products != null && cadencier_products.size() > 0) {
            ArrayList<Integer> ids = new ArrayList<Integer>();
            for (int i = 0; i < cadencier_products.size(); i++) {
                ids.add(cadencier_products.get(i).getAsInteger("prd_id"));
            }
            // The ids found are checked against the catalog query with the publish rule from
            // Const.DISPLAY, under the cadencier root category or cat_root when that is not
            // configured, with child categories and child products included.
            Bundle input = new Bundle();
            input.putBoolean("publish", Const.DISPLAY.catalog_prd_publish);
            input.putInt("cat", ConfigDb.getInt("fdv_cadencier_cat_root", ConfigDb.getInt("cat_root")));
            input.putBoolean("catchilds", true);
            input.putBoolean("childs", true);
            input.putIntegerArrayList("ids", ids);
            // The Cursor is only used for its row count and is closed right away.
            Cursor products = ProductsDb.getInstance().get(input);
            int products_count = products.getCount();
            products.close();
            if (products_count > 0) {
                has_cadencier = true;
            }
        }
        // The result is stored, false included, so later calls for this user skip both queries.
        Cache.user_has_cadencier.put(user_id, has_cadencier);
        return has_cadencier;
    }

    /**
     * Returns the HT/TTC price and invoice id from the user's most recent invoice line for the
     * product, or null when none exists. limit 0,1 keeps only the first row after sorting by
     * descending date.
     */
    public FdvContentValues user_invoices_last(int user_id, int prd_id) {
        String query = "";
        query += "select sub_ip.prd_price_ht, sub_ip.prd_price_ttc, sub_i.inv_id ";
        query += "from ord_inv_products sub_ip ";
        query += "join ord_invoices sub_i on sub_ip.prd_inv_id=sub_i.inv_id ";
        query += "where sub_i.inv_usr_id=" + user_id + " and sub_ip.prd_id=" + prd_id + " ";
        query += "order by sub_i.inv_date desc ";
        query += "limit 0,1";
        List<FdvContentValues> product = SqlFactory.queryList(query);
        return product.size() == 0 ? null : product.get(0);
    }

    /**
     * Returns price, quantity and date of the newest line among the user's invoice lines with no
     * order and delivery-note lines for the product, or null. union drops rows that are identical
     * in all four columns before sorting.
     */
    public FdvContentValues user_bl_last(int user_id, int prd_id) {
        String query = "";
        query += "select tmp.prd_price_ht, tmp.prd_price_ttc, tmp.qte, tmp.date ";
        query += "from ( ";
        query += "select sub_ip.prd_price_ht as prd_price_ht, sub_ip.prd_price_ttc as prd_price_ttc, sub_ip.prd_qte as qte, sub_i.inv_date as \"date\" ";
        query += "from ord_inv_products sub_ip ";
        query += "join ord_invoices sub_i on sub_ip.prd_inv_id=sub_i.inv_id ";
        query += "where sub_i.inv_usr_id=" + user_id + " and sub_ip.prd_id=" + prd_id + " and sub_ip.prd_ord_id is null ";
        query += "union ";
        query += "select sub_bp.prd_price_ht as prd_price_ht, sub_bp.prd_price_ttc as prd_price_ttc, sub_bp.prd_qte as qte, sub_b.bl_date as \"date\" ";
        query += "from ord_bl_products sub_bp ";
        query += "join ord_bl sub_b on sub_bp.prd_bl_id=sub_b.bl_id ";
        query += "where sub_b.bl_usr_id=" + user_id + " and sub_bp.prd_id=" + prd_id + " ";
        query += ") as tmp ";
        query += "order by tmp.date desc ";
        query += "limit 0,1 ";
        List<FdvContentValues> brute_result = SqlFactory.queryList(query);
        return brute_result.size() == 0 ? null : brute_result.get(0);
    }

    /**
     * Returns, for each listed product, the price and quantity from the user's most recent
     * finalized order or invoice. Documents with zero totals and lines with zero prices are
     * ignored.
     */
    public List<FdvContentValues> user_orders_last(int user_id, List<Integer> products_id) {
        String ecotaxe = "0";
        // When the eco-tax link is active, the product's prd_ecotaxe is added to both prices, so
        // HT 10 with ecotaxe 0.5 becomes 10.5. Otherwise 0 is added.
        if (RiashopSyncTasksDb.getInstance().isEcoTaxeAsLinkActive()) {
            ecotaxe = "tmp.ecotaxe";
        }

        String query = "";
        // Finds the latest order date and the latest invoice date per product, then keeps the
        // later of the two.
        query += "    select tableView.prd_id as prd_id, max(tableView.date) as date";
        query += "    from ( ";
        query += "        select prd_id, max(ord_date) as date ";
        query += "        from ord_orders ";
        query += "        join ord_products on ord_id = prd_ord_id ";
        query += "        where ord_usr_id=" + user_id + " ";
        query += "        and ord_state_id in (" + Strings.join(Const.ORD.finalize_states, ",") + ") ";
        query += "        and prd_id in (" + Strings.join(products_id, ",") + ") ";
        query += "        and  ord_total_ht != 0.00";
        query += "        and  ord_total_ttc != 0.00";
        query += "        group by prd_id ";
        query += "        union ";
        query += "        select prd_id, max(inv_date) as date ";
        query += "        from ord_invoices ";
        query += "        join ord_inv_products on inv_id = prd_inv_id ";
        query += "        where inv_usr_id=" + user_id + " ";
        query += "        and prd_id in (" + Strings.join(products_id, ",") + ") ";
        query += "        and  inv_total_ht != 0.00";
        query += "        and  inv_total_ttc != 0.00";
        query += "        group by prd_id ";
        query += "    ) as tableView ";
        query += "    group by tableView.prd_id ";

        // The date subquery is embedded twice. Each copy joins back to the orders or invoices
        // dated exactly at that maximum to fetch the line's price and quantity.
        String query_2 = "select tmp.prd_id, tmp.prd_price_ht + " + ecotaxe + " as prd_price_ht, tmp.prd_price_ttc + " + ecotaxe + " as prd_price_ttc, tmp.qte, tmp.date ";
        query_2 += "from ( ";
        query_2 += "select op.prd_id, op.prd_price_ht as prd_price_ht, op.prd_price_ttc as prd_price_ttc, op.prd_qte as qte, o.ord_date as \"date\", p.prd_ecotaxe as ecotaxe ";
        query_2 += "from ( ";
        query_2 += query;
        query_2 += ") as t1 ";
        query_2 += "join ord_orders o on o.ord_date = t1.date ";
        query_2 += "join ord_products op on o.ord_id = op.prd_ord_id ";
        query_2 += "join prd_products p on op.prd_id = p.prd_id ";
        query_2 += "where o.ord_usr_id=" + user_id + " and op.prd_id = t1.prd_id and o.ord_state_id in (" + Strings.join(Const.ORD.finalize_states, ",") + ") ";
        query_2 += "and  op.prd_price_ht != 0.00 ";
        query_2 += "and  op.prd_price_ttc != 0.00 ";
        query_2 += "union ";
        query_2 += "select op.prd_id, op.prd_price_ht as prd_price_ht, op.prd_price_ttc as prd_price_ttc, op.prd_qte as qte, o.inv_date as \"date\", p.prd_ecotaxe as ecotaxe ";
        query_2 += "from ( ";
        query_2 += query;
        query_2 += ") as t2 ";
        query_2 += "join ord_invoices o on o.inv_date = t2.date ";
        query_2 += "join ord_inv_products op on o.inv_id = op.prd_inv_id ";
        query_2 += "join prd_products p on op.prd_id = p.prd_id ";
        query_2 += "where o.inv_usr_id=" + user_id + " and op.prd_id = t2.prd_id ";
        query_2 += "and  op.prd_price_ht != 0.00 ";
        query_2 += "and  op.prd_price_ttc != 0.00 ";
        query_2 += ") as tmp ";
        // Grouping by product keeps one row per product. When several documents share the latest
        // date, the query does not fix which line is kept.
        query_2 += "group by tmp.prd_id ";
        return SqlFactory.queryList(query_2);
    }

    /**
     * Lists the user's finalized order lines that have a piece number, plus invoice lines that
     * have a piece number and no order, for one product, newest first.
     */
    public List<FdvContentValues> user_orders_history(int user_id, int prd_id) {
        String query = "";
        query += "select tmp.piece, tmp.prd_id, tmp.prd_name, tmp.prd_price_ht, tmp.prd_price_ttc, tmp.qte, tmp.date, tmp.negociate ";
        query += "from ( ";

        query += "select o.ord_piece as piece, op.prd_id, op.prd_name, op.prd_price_ht as prd_price_ht, op.prd_price_ttc as prd_price_ttc, op.prd_qte as qte, o.ord_date as \"date\", ";
        // negociate is 1 when field 3395 on the order line is 'oui' in any case or '1'. Invoice
        // lines always carry 0.
        query += "    CASE WHEN lower(ov2.pv_value)='oui' or ov2.pv_value='1' THEN 1 ELSE 0 END as negociate ";
        query += "from ord_orders o ";
        query += "join ord_products op on o.ord_id = op.prd_ord_id ";
        query += "left join fld_object_values as ov2 on ( ";
        query += "    op.prd_ord_id=ov2.pv_obj_id_0 and op.prd_id=ov2.pv_obj_id_1 and op.prd_line_id=ov2.pv_obj_id_2 ";
        query += "    and 3395=ov2.pv_fld_id and '" + ConfigDb.getString("i18n_lng") + "'=ov2.pv_lng_code ";
        query += " ) ";
        query += "where o.ord_piece != '' and o.ord_usr_id = " + user_id + " and op.prd_id = " + prd_id + " and o.ord_state_id in (" + Strings.join(Const.ORD.finalize_states, ",") + ") ";
        query += "union ";
        query += "select o.inv_piece as piece, op.prd_id, op.prd_name, op.prd_price_ht as prd_price_ht, op.prd_price_ttc as prd_price_ttc, op.prd_qte as qte, o.inv_date as \"date\", ";
        query += "    0 as negociate ";
        query += "from ord_invoices o ";
        query += "join ord_inv_products op on o.inv_id = op.prd_inv_id ";
        query += "where o.inv_piece != '' and op.prd_ord_id is null and o.inv_usr_id = " + user_id + " and op.prd_id = " + prd_id;

        query += ") as tmp ";
        query += "order by tmp.date desc ";
        return SqlFactory.queryList(query);
    }

    /**
     * Sums delivered quantity per product from delivery notes of the user between start_date and
     * end_date. A positive prd_id and a non-null products_id can both narrow the result, and both
     * apply together.
     */
    public List<FdvContentValues> user_bl_delivred(int user_id, int prd_id, List<Integer> products_id, String start_date, String end_date) {
        String query = "";
        query += "SELECT ord_bl_products.prd_id, SUM(ord_bl_products.prd_qte) as delivred ";
        query += "FROM ord_bl_products ";
        query += "JOIN ord_bl ON ord_bl.bl_id = ord_bl_products.prd_bl_id ";
        query += "WHERE 1 ";
        if (prd_id > 0) {
            query += "AND prd_id = " + prd_id + " ";
        }
        if (products_id != null) {
            query += "AND prd_id IN (" + Strings.join(products_id, ",") + ") ";
        }
        query += "AND bl_date >= '" + start_date + "' AND bl_date <= '" + end_date + " ' ";
        query += "AND bl_usr_id = '" + user_id + " ' ";
        query += "GROUP BY prd_id ";
        return SqlFactory.queryList(query);
    }


    /**
     * Sums order totals in state 28 by expected date, which is ord_date plus the day count stored
     * in field 4161. Rows are grouped by a period derived from step_type and by the rate in field
     * 4162.
     */
    public List<FdvContentValues> get_pipeline(Date min, Date max, String step_type, Integer seller) {
        String query = "";

        // julianday turns the order date into a day number, the delay is added, and date converts
        // back: an order date plus a delay of 30 gives the date 30 days later.
        query += " Select sum(ord_total_ht) as total_ht, sum(ord_total_ttc) as total_ttc, date(julianday(date(ord_date)) + fld_delay.pv_value ) as delay, group_concat(ord_id, ',') as ord_ids, fld_rate.pv_value as rate, ";
        // Rates from 0 to 3 map to 3, from 4 to 6 to 2, and from 7 to 10 to 1. Other values, such
        // as 3.5 or 12, give null and are dropped by the where clause.
        query += " case when cast(fld_rate.pv_value as real) >= 0 and cast(fld_rate.pv_value as real) <= 3 then 3";
        query += "\t   when cast(fld_rate.pv_value as real) >= 4 and cast(fld_rate.pv_value as real) <= 6 then 2";
        query += "\t   when cast(fld_rate.pv_value as real) >= 7 and cast(fld_rate.pv_value as real) <= 10 then 1 ";
        query += " end as tiers_percent, fld_rate.pv_value as pv_value ";

        // day, week and year format the expected date as day of month, week of year and year.
        // month and all give month-year, and any other value keeps the full date.
        switch (step_type) {
            case "day":
                query += " ,strftime('%d', date(julianday(date(ord_date)) + fld_delay.pv_value)) as period ";
                break;
            case "week":
                query += " ," + "strftime('%W', date(julianday(date(ord_date)) + fld_delay.pv_value)) as period";
                break;
            case "month":
            case "all":
                query += " ,strftime('%m-%Y', date(julianday(date(ord_date)) + fld_delay.pv_value)) as period ";
                break;
            case "year":
                query += " ,strftime('%Y', date(julianday(date(ord_date)) + fld_delay.pv_value)) as period ";
                break;
            default:
                query += " ,date(julianday(date(ord_date)) + fld_delay.pv_value) as period ";
                break;

        }
        query += " \tfrom ord_orders";
        query += "\tjoin gu_users on usr_id = ord_usr_id ";

        query += " \tjoin fld_object_values fld_rate on fld_rate.pv_obj_id_0 = ord_orders.ord_id and fld_rate.pv_lng_code = '" + ConfigDb.getString("i18n_lng") + "' and fld_rate.pv_obj_id_1 = 0 and fld_rate.pv_obj_id_2 = 0 and fld_rate.pv_fld_id = 4162";
        query += " \tjoin fld_object_values fld_delay on fld_delay.pv_obj_id_0 = ord_orders.ord_id and  fld_delay.pv_lng_code = '" + ConfigDb.getString("i18n_lng") + "' and fld_delay.pv_obj_id_1 = 0 and fld_delay.pv_obj_id_2 = 0 and fld_delay.pv_fld_id = 4161";

        query += " \twhere 1 ";
        query += "\tand ord_state_id = 28";
        query += "\tand tiers_percent is not null ";
        query += "\tand fld_rate.pv_value > 0 ";
        // A positive seller keeps that seller's orders. When stats_only_seller_orders is not 1,
        // orders with no seller are also kept if the customer's usr_seller_id matches.
        if (seller > 0) {
            if (Const.get("stats_only_seller_orders") == 1) {
                query += " and ord_seller_id = " + seller;
            } else {
                query += " and ( ord_seller_id = " + seller + " or ( ord_seller_id is null and usr_seller_id = " + seller + " ) ) ";
            }
        }

        if (min != null) {
            String formatedDate = Strings.convertDateJavaToEN(min);
            // The all step ignores both date bounds, and the bounds compare the expected date, not
            // ord_date.
            if (Strings.isDate(formatedDate) && !step_type.equals("all")) {
                query += "\tand date(julianday(date(ord_date)) + fld_delay.pv_value) >= date( '" + Strings.parseDate(formatedDate) + "' ) ";
            }
        }
        if (max != null) {
            String formatedDate = Strings.convertDateJavaToEN(max);
            if (Strings.isDate(formatedDate) && !step_type.equals("all")) {
                query += "\tand date(julianday(date(ord_date)) + fld_delay.pv_value) <= date( '" + Strings.parseDate(formatedDate) + "' ) ";
            }
        }

        // An empty step_type adds no grouping or ordering, so the aggregates collapse into a
        // single row.
        if (!step_type.equals("")) {
            query += " group by period, fld_rate.pv_value ";
            query += " order by delay asc ";
        }

        return SqlFactory.queryList(query);
    }

    /**
     * Per report type, counts reports attached to check-ins (object class 112) and sums those
     * check-ins' durations in seconds. A day difference of 0.0625 gives 0.0625 × 86400 = 5400
     * seconds.
     */
    public List<FdvContentValues> get_group_time_stat(Date min, Date max, Integer seller) {

        String query = "";

        query += " ";
        query += " select ";
        query += "    count(rpt_rtg_id) rpr_total, ";
        query += "    sum((julianday(rck_date_end) - julianday(rck_date_start)  )* 24 * 60 * 60) as total_time, ";
        query += "    rpt_rtg_id as rtg_id, ";
        query += "    count(rpt_rtg_id) total_rtg ";
        query += " from rp_report_objects ";
        query += " join rp_reports on rpr_id = rpro_rpr_id";
        query += " join rp_report_types on rpt_id = rpr_rpt_id";
        query += " join rp_checkin on rck_id = rpro_obj_id_0";
        query += " where rpro_cls_id = 112 ";

        // seller is a seller id: the visited customer's seller, as in get_report_spent_time.
        if (seller > 0) {
            query += " and rck_usr_id in (select usr_id from gu_users where usr_seller_id = " + seller + ") ";
        }
        // The date bounds filter on the report's creation date, not on check-in times, and both
        // bounds are inclusive.
        if (min != null) {
            String dateMin = Strings.convertDateJavaToEN(min);
            if (Strings.isDate(dateMin)) {
                query += " and rpr_date_created >= '" + Strings.parseDate(dateMin) + "' ";
            }
        }
        if (max != null) {
            String dateMax = Strings.convertDateJavaToEN(max);
            if (Strings.isDate(dateMax)) {
                query += " and rpr_date_created <= '" + Strings.parseDate(dateMax) + "' ";
            }
        }
        // Only check-ins with rck_confirmed 0 or 1 are counted.
        query += " and rck_confirmed in (1, 0) ";
        query += " group by rpt_id ";

        return SqlFactory.queryList(query);
    }

    /**
     * Returns seconds spent in check-ins per user. A negative seller returns an empty list without
     * querying, zero covers every user, and a positive value keeps users whose usr_seller_id
     * matches.
     */
    public List<FdvContentValues> get_report_spent_time(Date min, Date max, Integer seller) {

        List<FdvContentValues> result = new ArrayList<>();
        if (seller < 0) {
            return result;
        }

        String query = "";

        query += "";
        query += " select rck_usr_id as usr_id, sum(( julianday(rck_date_end) - julianday(rck_date_start)) *24 *60*60)  as spent_time";
        query += " from rp_checkin";
        // The left join keeps check-ins whose user row is missing, unless a seller filter is
        // applied.
        query += " left join gu_users on usr_id = rck_usr_id";
        query += " where 1";
        // Both timestamps must be present and end after start, so every duration summed is
        // positive.
        query += " and rck_date_start is not null ";
        query += " and rck_date_end is not null ";
        query += " and rck_date_end > rck_date_start ";

        if (min != null) {
            String dateMin = Strings.convertDateJavaToEN(min);
            if (Strings.isDate(dateMin)) {
                query += " and rck_date_start >= '" + Strings.parseDate(dateMin) + "' ";
            }
        }
        if (max != null) {
            String dateMax = Strings.convertDateJavaToEN(max);
            if (Strings.isDate(dateMax)) {
                query += " and rck_date_end <= '" + Strings.parseDate(dateMax) + "' ";
            }
        }

        if (seller > 0) {
            query += " and usr_seller_id = " + seller + " ";
        }
        // Only visits longer than 60 seconds and shorter than 25200 seconds (7 hours) are counted,
        // both bounds exclusive.
        query += " and (( julianday(rck_date_end) - julianday(rck_date_start)) *24 *60*60) < 25200 ";
        query += " and (( julianday(rck_date_end) - julianday(rck_date_start)) *24 *60*60) > 60 ";
        query += " and rck_confirmed in (1, 0) ";
        query += " group by rck_usr_id";

        return SqlFactory.queryList(query);
    }

}
