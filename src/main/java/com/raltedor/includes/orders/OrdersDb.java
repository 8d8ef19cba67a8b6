/*
 * Data-access layer for orders stored in the local SQLite table ord_orders, with their lines in
 * ord_products, built on TableDb and reached through the lazily created singleton from
 * getInstance. Most methods build SQL strings and run them through SqlFactory, reading settings
 * from ConfigDb and tenant switches from Const.TENANT. Editing entry points check editable()
 * first, write rows, then call update_totals, which calls refresh_port_amount so the port line is
 * rebuilt before totals are summed. refresh, promotions_verified and refresh_promotions chain
 * together to reprice lines. switch_id renumbers an order as a resumable sequence of steps
 * recorded in SyncDb.
 */
package com.raltedor.includes.orders;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.text.format.DateUtils;

import com.raltedor.R;
import com.raltedor.auth.Authenticator;
import com.raltedor.includes.Const;
import com.raltedor.includes.TableDb;
import com.raltedor.includes.catalog.ProductsDb;
import com.raltedor.includes.catalog.prd.PrdDepositsDb;
import com.raltedor.includes.catalog.prices.PricesCategoriesDb;
import com.raltedor.includes.catalog.prices.PricesDb;
import com.raltedor.includes.catalog.promotions.PmtCodesDb;
import com.raltedor.includes.catalog.promotions.PmtOffersDb;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.delivery.EventsDb;
import com.raltedor.includes.delivery.ExpeditionPeriodsDb;
import com.raltedor.includes.delivery.HolidaysDb;
import com.raltedor.includes.delivery.ServicesDb;
import com.raltedor.includes.fld.FldObjValuesDb;
import com.raltedor.includes.other.ConfigDb;
import com.raltedor.includes.other.HistoryDb;
import com.raltedor.includes.other.SyncDb;
import com.raltedor.includes.tools.CursorDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.Tools;
import com.raltedor.includes.tools.ToolsRes;
import com.raltedor.includes.users.UsersDb;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OrdersDb extends TableDb {
    /**
     * Shared instance returned by getInstance; its creation is not synchronized, and the
     * constructor only assigns configuration fields.
     */
    private static OrdersDb INSTANCE = null;

    /**
     * Sets the TableDb metadata. Class id 4 is the value the SQL in this file uses for orders in
     * the sync, history, search_cache and fld_object_notes rows. ord_id is the key column and
     * ord_is_lock the lock column. ord_piece, ord_ref and ord_id are the columns offered to
     * search.
     */
    public OrdersDb(){
        this.cls_id = 4;
        this.is_editable = true;
        this.table_name = "ord_orders";
        this.col_obj_1 = "ord_id";
        this.col_lock = "ord_is_lock";
        this.is_searchable = true;
        this.search_col_ref = "ord_piece";
        this.search_col_text_0 = "ord_ref";
        this.search_col_text_1 = "ord_id";
    }

    // An order exists only if it is not masked
    @Override
    public Boolean exists(int ord_id, int obj_id_1, int obj_id_2) {
        // The order id is concatenated straight into the SQL, and a masked row (ord_is_mask=1)
        // counts as absent. delete() relies on this to report success, and switch_id masks an
        // order while it is being renumbered. The two other id arguments are ignored; the cursor
        // is closed before the count is returned.
        Cursor cursor = SqlFactory.query(" select 1  from " + this.table_name + " where " + this.col_obj_1 + " = " + ord_id + " and ord_is_mask=0");
        int count = cursor.getCount();
        cursor.close();
        return count > 0;
    }

    public static OrdersDb getInstance() {
        // Lazy initialization
        if (INSTANCE == null) {
            INSTANCE = new OrdersDb();
        }
        return INSTANCE;
    }

    // Get new order ID
    public int get_new_ord_id() {
        // Starts 10000 above the highest stored id, then steps up one at a time until SyncDb has
        // no entry for this class with that id. The new id therefore also avoids ids that are
        // still queued in the sync table. Example: with max(ord_id)=250 the query gives 10250, and
        // the first candidate tested is 10251. If sync holds 10251, the next candidate is 10252.
        // The loop has no upper bound.
        int new_ord_id = SqlFactory.scalarInt("select max(ord_id)+10000 from ord_orders", 0);
        Boolean found = false;
        while( found == false ) {
            new_ord_id++;
            if( SyncDb.getInstance().get(this.cls_id,new_ord_id,0,0).size() == 0 ) {
                found = true;
            }
        }
        return new_ord_id;
    }

    // Check if order is editable
    public Boolean editable(Integer ord_id) {
        // Uses the quick check without force_check, which reads the stored state and the owner's
        // rights instead of the time window and the sync table.
        return editable(ord_id,false);
    }

    /**
     * Two different checks share this name. With force_check, the order is editable when its piece
     * is empty, it is within 900 seconds of ord_date or the device is offline, its state is not
     * listed, it is unmasked and it has a sync row; a non-empty sync_export_lock setting then
     * vetoes it. Without force_check, the order must be unmasked, have an empty piece and
     * ord_need_sync=0, and its state must be one of the listed ids. Its owner must also pass
     * UsersDb.can_order.
     */
    public Boolean editable(Integer ord_id,Boolean force_check) {
        if( force_check == true ) {
            String sql = "";
            sql += "select CASE WHEN ord_piece=''";
            // ord_date plus 900 seconds is compared with the local current time. An order dated
            // 10:00:00 stays inside the window until 10:15:00, so at 10:10 the CASE yields 1. At
            // 10:20 it yields 0 unless the offline branch applies.
            sql += " and (" + "datetime(ord_date,'+900 seconds') > datetime('now','localtime')";
            // When Tools.isConnected() is false, the appended 'or 1' makes the time condition
            // always true, so an offline order with an empty piece stays editable whatever its
            // age. Online, 'or 0' leaves only the 900-second window.
            if( Tools.isConnected() == false ) {
                sql += " or 1";
            } else {
                sql += " or 0";
            }
            sql += ") THEN 1 ELSE 0 END as editable ";
            sql += "from ord_orders ";
            // Orders whose state is one of these five ids are excluded in this branch. The
            // non-forced branch below requires a state from the same five ids instead.
            sql += "where ord_state_id not in (28,1,14,21,26) ";
            sql += "and ord_id = " + ord_id + " ";
            sql += "and ord_is_mask = 0 ";
            // The order must also have a sync entry for class 4 whose first object id is this
            // order. If there is no such entry, or the order is missing or masked, the scalar is
            // not 1 and the result is false.
            Boolean b = (SqlFactory.scalarInt(sql + "and exists (select 1 from sync where sync_cls_id=4 and sync_obj_0=ord_id) ") == 1);
            if( b == true ) {
                // Any non-empty sync_export_lock configuration value blocks editing, even when
                // every SQL condition held.
                if( !ConfigDb.getString("sync_export_lock", "", false).equals("") ) {
                    return false;
                } else {
                    return true;
                }
            } else {
                return false;
            }
        } else {
            // An order that is masked, already has a piece, still needs sync or does not exist
            // matches no row. Only a stored state from the five listed ids can lead on to the user
            // check.
            int state_id = SqlFactory.scalarInt("select ord_state_id from ord_orders where ord_is_mask=0 and ord_piece='' and ord_need_sync=0 and ord_id=" + ord_id);
            if( state_id == 28 || state_id == 1 || state_id == 14 || state_id == 21 || state_id == 26 ) {
                // The owner's id is read in a second query and passed to UsersDb.can_order, whose
                // answer decides the result.
                if(UsersDb.getInstance().can_order(SqlFactory.scalarInt("select ord_usr_id from ord_orders where ord_id=" + ord_id))){
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
    }

    // Retrieve single ord_orders values by id
    public FdvContentValues getSingle(int ord_id) {
        // Returns null when get(int) finds no visible order: unknown, masked or in state 13.
        // Otherwise the first row is converted to an FdvContentValues keyed by the aliases of
        // get(Bundle), such as piece, ref, id and user.
        FdvContentValues fdv_content_values;
        Cursor cursor = this.get(ord_id);
        if( cursor.getCount() > 0 ) {
            cursor.moveToFirst();
        } else {
            return null;
        }
        fdv_content_values = CursorDb.toFdvContentValues(cursor);
        cursor.close();
        return fdv_content_values;
    }

    // Retrieve orders by id
    public Cursor get(Integer id) {
        // The id is wrapped under the key 'id', so get(Bundle) filters on ord_id. Because the key
        // is present, the default exclusion of state 26 is skipped; state 13 and masked rows are
        // still excluded.
        Bundle bundle = new Bundle();
        bundle.putInt("id",id);
        return this.get(bundle);
    }

    // Retrieve orders by bundle
    public Cursor get(Bundle bundle) {
        // Query
        String sql = "select ";
        // 'only_ids' returns just the _id column. Otherwise the full projection is built with
        // aliases that other methods here read by name: user, piece, srv_id, pmt_id, usr_prc_id,
        // date_archived, and the inv_* and dlv_* address columns. Renaming an alias affects
        // update_totals, refresh, duplicate and get_port_amount.
        if( bundle.containsKey("only_ids") ) {
            sql += "ord_id as _id ";
        } else {
            // ord_date and ord_date_livr are returned formatted as day/month/year strings (date,
            // date_simple, date_livr), and raw as date_en and date_livr_en.
            sql += " ord_id as _id, ord_usr_id as user, ord_id as id, strftime(\"%d/%m/%Y à %H:%M\",ord_date) as date, strftime(\"%d/%m/%Y\",ord_date) as date_simple, ";
            sql += " ord_state_id as state_id, ord_piece as piece, ord_ref as ref, ord_srv_id as srv_id, ord_pmt_id as pmt_id, ord_total_ht as total_ht, ord_total_ttc as total_ttc, ord_pay_id as pay_id, ord_dlv_notes as \"dlv-notes\", strftime(\"%d/%m/%Y\",ord_date_livr) as date_livr, ord_date_livr as date_livr_en, ord_date as date_en, ord_need_sync as need_sync, ";
            sql += " ord_wst_id as wst_id, ord_products as products, ord_date_archived as date_archived, ord_seller_id as seller_id, ";
            sql += " ord_comments as comments, ord_dps_id as dps_id, ";

            // usr_prc_id from the joined user is what update_totals and refresh use to choose the
            // price category, falling back to default_prc_id when it is not positive.
            sql += " usr_ref, usr_prc_id, usr_email, ";
            sql += " ord_adr_invoices as inv_id, inv.adr_type_id as inv_type_id, inv.adr_title_id as inv_title_id, inv.adr_firstname as inv_firstname, inv.adr_lastname as inv_lastname, ";
            sql += " inv.adr_society as inv_society, inv.adr_address1 as inv_address1, inv.adr_address2 as inv_address2, inv.adr_address3 as inv_address3, ";
            sql += " inv.adr_postal_code as inv_postal_code, inv.adr_city as inv_city, inv.adr_country as inv_country, inv.adr_phone as inv_phone, ";
            sql += " inv.adr_fax as inv_fax, inv.adr_mobile as inv_mobile, inv.adr_phone_work as inv_phone_work, inv.adr_email as inv_email, inv.adr_desc as inv_adr_desc,";

            sql += " ord_adr_delivery as dlv_id, dlv.adr_type_id as dlv_type_id, dlv.adr_title_id as dlv_title_id, dlv.adr_firstname as dlv_firstname, dlv.adr_lastname as dlv_lastname, ";
            sql += " dlv.adr_society as dlv_society, dlv.adr_address1 as dlv_address1, dlv.adr_address2 as dlv_address2, dlv.adr_address3 as dlv_address3, ";
            sql += " dlv.adr_postal_code as dlv_postal_code, dlv.adr_city as dlv_city, dlv.adr_country as dlv_country, dlv.adr_phone as dlv_phone, ";
            sql += " dlv.adr_fax as dlv_fax, dlv.adr_mobile as dlv_mobile, dlv.adr_phone_work as dlv_phone_work, dlv.adr_email as dlv_email, dlv.adr_desc as dlv_adr_desc";
        }

        sql += " from ord_orders";
        // Left joins keep the order when its user or an address is masked or missing; the joined
        // columns then come back null.
        sql += " left join gu_users as usr on ord_usr_id=usr.usr_id and usr.usr_is_mask=0";
        sql += " left join gu_adresses as inv on ord_adr_invoices=inv.adr_id and inv.adr_is_mask=0";
        sql += " left join gu_adresses as dlv on ord_adr_delivery=dlv.adr_id and dlv.adr_is_mask=0";
        // Masked orders and state 13 are never returned by this query, whatever the bundle
        // contains.
        sql += " where ord_is_mask=0 ";
        sql += " 	and ord_state_id != 13";

        // Dates
        if( bundle.containsKey("date_start") && bundle.getSerializable("date_start") instanceof Date ) {
            // Date bounds apply only when the serialized value is really a java.util.Date. Both
            // bounds are inclusive and are compared as text against ord_date, using the format
            // produced by Strings.convertDateJavaToEN.
            sql += " and ord_date >= '" + Strings.convertDateJavaToEN((Date) bundle.getSerializable("date_start")) + "' ";
        }
        if( bundle.containsKey("date_end") && bundle.getSerializable("date_end") instanceof Date ) {
            sql += " and ord_date <= '" + Strings.convertDateJavaToEN((Date) bundle.getSerializable("date_end")) + "' ";
        }

        // id or ids
        if( bundle.containsKey("ids") ) {
            // 'ids' takes precedence over 'id'. A missing or non-positive 'id' adds no id filter,
            // because getInt returns 0 for an absent key.
            sql += " and ord_id in ( " + Strings.join(bundle.getIntegerArrayList("ids"), ",") + ")";
        } else {
            if( bundle.getInt("id") > 0 ) {
                sql += " and ord_id = " + bundle.getInt("id");
            }
        }
        // selected_user
        if( bundle.getInt("usr_id") > 0 ) {
            // A positive 'usr_id' wins; the 'users' list is only used when usr_id is absent or not
            // positive.
            sql += " and ord_usr_id = " + bundle.getInt("usr_id");
        }
        // Users List
        else if( bundle.getIntegerArrayList("users") != null ) {
            sql += " and ord_usr_id in (" + Strings.join(bundle.getIntegerArrayList("users"), ",") + ")";
        }

        // wst_id
        if( bundle.getInt("wst") > 0 ) {
            // A positive 'wst' limits the result to that ord_wst_id.
            sql += " and ord_wst_id = " + bundle.getInt("wst");
        }

        // We make a list of states
        ArrayList<Integer> states_list = new ArrayList<>();
        // A positive 'state' seeds the list. A non-null 'states' list then replaces it entirely
        // rather than being merged with it.
        if( bundle.containsKey("state") && bundle.getInt("state") > 0 ){
            if( bundle.getInt("state") > 0 ) {
                states_list.add(bundle.getInt("state"));
            }
        }
        // States
        if( bundle.containsKey("states") && bundle.getIntegerArrayList("states") != null ) {
            // The bundle's own list object is used, so removing 12 below also removes it from the
            // list the caller put in the bundle.
            states_list = bundle.getIntegerArrayList("states");
        }

        // We construct the SQL request
        if( states_list.size() > 0 ) {
            // New archive section
            Boolean archive_state = false;
            // State 12 is treated as the archive marker. Instead of matching ord_state_id, it
            // matches rows with a non-null ord_date_archived, because update_state(12) sets that
            // date without changing the state. Example: states [12, 5] give '(ord_date_archived is
            // not null or ord_state_id in (5))', while [12] alone gives only the archive
            // condition.
            if( states_list.contains(12) ) {
                archive_state = true;
                states_list.remove(states_list.indexOf(12));
            }

            // Default wording, if a date is put in the archive field, it is archived, else the current state is displayed
            if( archive_state == true && states_list.size() > 0 ) {
                sql += " and ( ord_date_archived is not null or ord_state_id in (" + Strings.join(states_list, ",") + ") )";
            }
            // No state but an archive
            else if( archive_state == true ) {
                sql += " and ord_date_archived is not null";
            }
            else {
                sql += " and ord_state_id in (" + Strings.join(states_list, ",") + ")";
            }
        } else {
            // With no state list, state 26 is hidden unless the bundle carries an 'id' key, so a
            // direct lookup by id can still return such an order.
            if( bundle.getInt("state") > 0 ) {
                sql += " and ord_state_id = " + bundle.getInt("state");
            } else if( !bundle.containsKey("id") ) {
                sql += " and ord_state_id != 26";
            }
        }

        // Sort
        if( bundle.containsKey("sort") ) {
            // 'ids-asc' keeps the order of the given ids through Strings.getSqlOrderByArray, and
            // only when 'ids' is present. Any unknown sort key adds no order by, and the rows keep
            // SQLite's natural order.
            if( bundle.getString("sort").equals("ids-asc") && bundle.containsKey("ids") ) {
                sql += " order by " + Strings.getSqlOrderByArray(bundle.getIntegerArrayList("ids"),"ord_id","asc","ord_ref");
            } else if( bundle.getString("sort").equals("ord-new") ) {
                sql += " order by ord_date desc";
            } else if( bundle.getString("sort").equals("ord-old") ) {
                sql += " order by ord_date asc";
            } else if( bundle.getString("sort").equals("total-asc") ) {
                sql += " order by ord_total_ht asc";
            } else if( bundle.getString("sort").equals("total-desc") ) {
                sql += " order by ord_total_ht desc";
            } else if( bundle.getString("sort").equals("ref-asc") ) {
                sql += " order by ord_ref asc";
            } else if( bundle.getString("sort").equals("ref-desc") ) {
                sql += " order by ord_ref desc";
            }
        }
        // Page
        if( bundle.getInt("page") > 0 ) {
            // 'page' is 1-based with 40 rows per page, so page 3 gives 'limit 80, 40'. Otherwise
            // 'offset' and 'limit' are used only when limit is positive. An absent offset reads as
            // 0, so limit 25 alone gives 'limit 0, 25'.
            sql += " limit " + ((Integer.valueOf(bundle.getInt("page")) -1) * 40) + ", 40";
        } else if( bundle.getInt("offset") >= 0 && bundle.getInt("limit") > 0 ) {
            sql += " limit " + bundle.getInt("offset") + ", " + bundle.getInt("limit");
        }


        return SqlFactory.query(sql);
    }

    // Get profit
    public Cursor get_profit(List<Integer> usrId_list, List<Integer> states, String date_start, String date_end, int seller_id) {
        // table ?
        String $table_to_use = "";
        // fdv_ca_invoice switches the whole query between invoices (ord_invoices with
        // ord_inv_products, prefix inv) and orders (ord_orders with ord_products, prefix ord).
        // Later column names are built from that prefix, for example inv_usr_id, ord_date or
        // prd_inv_id.
        if( ConfigDb.getBoolean("fdv_ca_invoice",false) == true ) {
            $table_to_use = "inv";
        } else {
            $table_to_use = "ord";
        }

        // Effective quantity of a line: prd_qte times the package quantity, or, for products sold
        // by weight, prd_qte times col_qte divided by weight_col_calc_lines. A line without a
        // package counts its plain quantity. Example: quantity 2 with a package of 6 gives 12; a
        // weight product with col_qte 500 and a divisor of 1000 gives 2 x 0.5 = 1.
        String col_qte = "prd_qte * CASE WHEN IFNULL(p.prd_sell_weight, 0)=1 THEN IFNULL(col_qte / " + ConfigDb.getInt("weight_col_calc_lines") + ", 1) ELSE IFNULL(col_qte, 1) END";
        String sql = "";
        sql += "select ";
        // The margin of a line is price HT minus the line's ecotaxe minus the purchase average,
        // all times the effective quantity. The line's purchase average is used if set, otherwise
        // the product's. total_ttc multiplies the same margin by prd_tva_rate. Example: price 20,
        // ecotaxe 1, purchase 12 and quantity 3 give 21. When both purchase averages are null the
        // line's margin is null, and sum() skips it.
        sql += "	sum((prd_price_ht - op.prd_ecotaxe - IFNULL(op.prd_purchase_avg, p.prd_purchase_avg)) * (" + col_qte + ")) as total_ht, ";
        sql += "	sum((prd_price_ht - op.prd_ecotaxe - IFNULL(op.prd_purchase_avg, p.prd_purchase_avg)) * (" + col_qte + ") * prd_tva_rate) as total_ttc, ";
        sql += "	sum(" + col_qte + ") as count_qte, ";
        sql += $table_to_use + "_usr_id as usr_id ";

        if( $table_to_use.equals("inv") ) {
            sql += " from ord_invoices ";
            sql += " join ord_inv_products as op on inv_id = prd_inv_id ";
        } else {
            sql += " from ord_orders ";
            sql += " join ord_products as op on ord_id = prd_ord_id ";
        }

        sql += "  left join prd_products as p on op.prd_id = p.prd_id ";
        // fld1 brings the package chosen on the line: field 490, matched on document id, product
        // and line, in the configured language or with no language. It is then joined to
        // prd_colisage_types to supply col_qte; a missing value joins on 0.
        sql += "	left join fld_object_values as fld1 on ";
        sql += "		( prd_" + $table_to_use + "_id = fld1.pv_obj_id_0 and op.prd_id = fld1.pv_obj_id_1 and prd_line_id = fld1.pv_obj_id_2 and IFNULL(fld1.pv_fld_id, 490) = 490 and IFNULL(fld1.pv_lng_code, '" + ConfigDb.getString("i18n_lng") + "') = '" + ConfigDb.getString("i18n_lng") + "' ) ";
        sql += " 	left join fld_object_values as fld2 on ";
        // fld2 reads product-level field 3784. Products whose value is 'Oui' are left out of the
        // margin by the where clause below.
        sql += "		p.prd_id = fld2.pv_obj_id_0 and 0=fld2.pv_obj_id_1 and 0=fld2.pv_obj_id_2 and fld2.pv_fld_id=3784 ";
        sql += " 	left join prd_colisage_types on IFNULL(fld1.pv_value, 0) = col_id ";
        sql += "where 1 ";

        // Orders part
        if( $table_to_use.equals("ord") ) {
            sql += " and ord_is_mask = 0 ";
        }

        sql += " and (fld2.pv_value!='Oui' or fld2.pv_value is null) ";
        // References listed in ca_prd_ref_exclude are removed. Entries are joined inside quotes,
        // so each one is compared as a string literal.
        if( ConfigDb.getListString("ca_prd_ref_exclude").size() > 0 ) {
            sql += " and op.prd_ref not in ('" + Strings.join(ConfigDb.getListString("ca_prd_ref_exclude"), "','") + "') ";
        }

        // Filters
        if( date_start != null && Strings.isDate(date_start) ) {
            // Date filters apply only when Strings.isDate accepts the text, which
            // Strings.parseDate then normalises. Both bounds are inclusive, on the prefix's _date
            // column.
            sql += " and " + $table_to_use + "_date >= '" + Strings.parseDate(date_start) + "' ";
        }
        if( date_end != null && Strings.isDate(date_end) ) {
            sql += " and " + $table_to_use + "_date <= '" + Strings.parseDate(date_end) + "' ";
        }

        // A null or empty user list means all users.
        if( usrId_list != null && usrId_list.size() > 0 ) {
            sql += " and " + $table_to_use + "_usr_id in (" + Strings.join(usrId_list, ",") + ")";
        }

        // In invoice mode the seller filter applies to each line through prd_seller_id. In order
        // mode it applies to the order's seller column.
        if( seller_id > 0 && $table_to_use.equals("inv") ) {
            sql += " and prd_seller_id = " + seller_id;
        } else {
            if( seller_id > 0 ) {
                sql += " and " + $table_to_use + "_seller_id = " + seller_id;
            }
        }

        // Orders states
        if( states != null && $table_to_use.equals("ord") ) {
            // Archive handling of 12 works as in get(Bundle), but only in order mode; invoices are
            // not filtered by state. The 12 is removed from the caller's list object.
            boolean archive_state = false;
            if( states.contains(12) ) {
                archive_state = true;
                states.remove(states.indexOf(12));
            }
            if( archive_state == true && states.size() > 0 ) {
                sql += " and ( ord_date_archived is not null or ord_state_id in (" + Strings.join(states, ",") + ") ) ";
            } else if( archive_state == true ) {
                sql += " and ord_date_archived is not null ";
            } else {
                if( states.size() > 0 ) {
                    sql += " and ord_state_id in (" + Strings.join(states, ",") + ") ";
                }
            }
        }

        // One row per user, keyed by usr_id; a null user forms its own group.
        sql += " group by " + $table_to_use + "_usr_id";

        return SqlFactory.query(sql);
    }

    // Get sum
    public Cursor get_sum(List<Integer> usrId_list) {
        // Uses the finalize states, no date bounds and one row per user.
        return get_sum(usrId_list, null, null, null, true);
    }
    /**
     * Same as the full form with no date bounds and one row per user; a null states list still
     * falls back to the finalize states.
     */
    public Cursor get_sum(List<Integer> usrId_list, List<Integer> states) {
        return get_sum(usrId_list, states, null, null, true);
    }
    /**
     * Sums the stored document totals per user, not line totals, and returns the earliest date as
     * min_date. With with_users false, a single row covers every selected user. Orders must be
     * unmasked; invoices have no mask filter.
     */
    public Cursor get_sum(List<Integer> usrId_list, List<Integer> states, String date_start, String date_end, boolean with_users) {
        String $table_to_use = "";
        if( ConfigDb.getBoolean("fdv_ca_invoice",false) == true ) {
            $table_to_use = "inv";
        } else {
            $table_to_use = "ord";
        }

        String sql = "select ";
        if( with_users ) {
            sql += $table_to_use + "_usr_id as usr_id,";
        }
        sql += " sum(" + $table_to_use + "_total_ht) as total_ht, sum(" + $table_to_use + "_total_ttc) as total_ttc, min(" + $table_to_use + "_date) as min_date ";

        if( $table_to_use.equals("inv") ) {
            sql += " from ord_invoices where 1 ";
        } else {
            sql += " from ord_orders where ord_is_mask = 0 ";
        }
        if( usrId_list != null && usrId_list.size() > 0 ) {
            sql += " and " + $table_to_use + "_usr_id in (" + Strings.join(usrId_list, ",") + ")";
        }

        // Orders states
        if( states == null ) {
            // A null state list falls back to Const.ORD.finalize_states; a non-null empty list
            // adds no state filter. State filtering happens only in order mode.
            states = Const.ORD.finalize_states;
        }
        if( states.size() > 0 && $table_to_use.equals("ord") ) {
            Boolean archive_state = false;
            if( states.contains(12) ) {
                archive_state = true;
                states.remove(states.indexOf(12));
            }
            if( archive_state == true && states.size() > 0 ) {
                sql += " and ( ord_date_archived is not null or ord_state_id in (" + Strings.join(states, ",") + ") )";
            } else if( archive_state ) {
                sql += " and ord_date_archived is not null";
            } else {
                if( states.size() > 0 ) {
                    sql += " and ord_state_id in (" + Strings.join(states, ",") + ")";
                }
            }
        }

        if( date_start != null && Strings.isDate(date_start) ) {
            sql += " and " + $table_to_use + "_date >= '" + Strings.parseDate(date_start) + "' ";
        }
        if( date_end != null && Strings.isDate(date_end) ) {
            sql += " and " + $table_to_use + "_date <= '" + Strings.parseDate(date_end) + "' ";
        }

        if( with_users ) {
            sql += " group by " + $table_to_use + "_usr_id";
        }
        // Rows are sorted by total_ttc descending, so the largest user total comes first.
        sql += " order by total_ttc desc";
        return SqlFactory.query(sql);
    }

    // Get count
    public Cursor get_count(List<Integer> usrId_list, List<Integer> states) {
        // Counts unmasked orders per user for the given users and states. Both lists are joined
        // straight into 'in (...)', so each must be non-null and non-empty for the SQL to be
        // valid.
        String sql = "";
        sql += "select ord_usr_id as usr_id, count(ord_id) as orders ";
        sql += "from ord_orders ";
        sql += "where ";
        sql += "	ord_is_mask = 0 ";
        sql += "	and ord_usr_id in (" + Strings.join(usrId_list, ",") + ") ";
        sql += "	and ord_state_id in (" + Strings.join(states, ",") + ") ";
        sql += "group by ord_usr_id ";

        return SqlFactory.query(sql);
    }

    // Retrieve status of an order
    public int get_state(int ord_id) {
        // A non-positive id short-circuits to 0. Unlike exists(), this query also reads masked
        // orders.
        int state = 0;
        if(ord_id <= 0 ){
            return state;
        }
        state = SqlFactory.scalarInt("select ord_state_id from ord_orders where ord_id=" + ord_id);
        return state;
    }

    /**
     * Counts this class's sync entries whose order still exists unmasked and fails the quick
     * editable() check.
     */
    public int get_sync_count() {
        int i = 0;
        Bundle bundle = new Bundle();
        bundle.putInt("cls_id",this.cls_id);
        List<FdvContentValues> sync = SyncDb.getInstance().get(bundle);
        if( sync.size() > 0 ) {
            for(FdvContentValues sync_row : sync) {
                if( exists(sync_row.getAsInteger("obj_0")) && getInstance().editable(sync_row.getAsInteger("obj_0")) == false ) {
                    i++;
                }
            }
        }
        return i;
    }

    // Delete an order
    public Boolean delete(Integer ord_id) {
        // Delete products
        SqlFactory.sql("delete from ord_products where prd_ord_id = " + ord_id);
        // Update status
        this.del_row(ord_id);

        // Delete the history
        HistoryDb.getInstance().delete(4,ord_id);

        // Return the existence of the order
        if( exists(ord_id) ) {
            // Success is judged by exists(), which ignores masked rows, so an order that del_row
            // leaves masked counts as deleted. The ord_products rows and the class-4 history were
            // already removed before this check.
            return false;
        } else {
            return true;
        }
    }

    // Totals update
    public Boolean update_totals(Integer ord_id) {
        // Recomputes ord_total_ht, ord_total_ttc and ord_products from the lines, then subtracts
        // the order's promotion. When get(int) cannot see the order, nothing is written.
        Cursor orders = get(ord_id);
        if( orders.getCount() == 0 ) {
            return false;
        }
        // Retrieve user info
        orders.moveToFirst();
        // The port line is rebuilt first, so the sums below already include the current port
        // amount. refresh_port_amount does nothing when the order fails the quick editable()
        // check.
        refresh_port_amount(ord_id);

        int default_prc_id = ConfigDb.getInt("default_prc_id");
        // The user's price category wins over default_prc_id. Only its round-TTC flag is used
        // here, to round each unit TTC to 2 decimals before it is multiplied by the quantity.
        int prc_id = default_prc_id;
        if( orders.getInt(orders.getColumnIndex("usr_prc_id")) > 0 ) {
            prc_id = orders.getInt(orders.getColumnIndex("usr_prc_id"));
        }
        Boolean is_round_ttc = PricesCategoriesDb.getInstance().is_round_ttc(prc_id);

        // Total computation
        String col_qte = "prd_qte * CASE WHEN IFNULL(p.prd_sell_weight, 0)=1 THEN IFNULL(col_qte/" + ConfigDb.getInt("weight_col_calc_lines", 1000) + ", 1) ELSE IFNULL(col_qte,1) END";
        // Uses the same effective-quantity expression as get_profit, with a divisor that defaults
        // to 1000 through the second argument of ConfigDb.getInt.
        String sql = "";
        // TTC uses the stored prd_price_ttc when present, otherwise price HT times prd_tva_rate.
        // Lines written with a null TTC, as duplicate() writes them, fall into the second case.
        // Example with rounding: HT 9.99 at rate 1.2 gives 11.988, which rounds to 11.99; times
        // quantity 3 this gives 35.97.
        sql += "select ";
        // HT amount
        sql += "sum( prd_price_ht * (" + col_qte + ") ) as total_ht, ";
        // TTC amount
        sql += "sum( " + (is_round_ttc ? "round(" : "") + "IFNULL(prd_price_ttc, prd_price_ht * prd_tva_rate)" + (is_round_ttc ? ",2)" : "") + " * (" + col_qte + ") ) as total_ttc,  ";
        // Quantity
        sql += "sum( " + col_qte + " ) as products ";

        sql += "from ";
        sql += "ord_products as op ";
        sql += "left join prd_products as p on op.prd_id=p.prd_id ";
        // The package join uses field 490 on order, product and line, with no language condition,
        // unlike the other queries here.
        sql += "left join fld_object_values on prd_ord_id=pv_obj_id_0 and op.prd_id=pv_obj_id_1 and prd_line_id=pv_obj_id_2 and pv_fld_id=490 ";
        sql += "left join prd_colisage_types on IFNULL(pv_value, 0)=col_id ";
        sql += "where ";
        sql += "	prd_ord_id = " + ord_id;
        Cursor products = SqlFactory.query(sql);
        // The sums are kept only when positive; a null or non-positive sum becomes 0 for HT, TTC
        // and the product count.
        if( products.getCount() > 0 ) {
            products.moveToFirst();
            Double ord_total_ht = 0.0;
            if(products.getDouble(products.getColumnIndex("total_ht")) > 0) {
                ord_total_ht = products.getDouble(products.getColumnIndex("total_ht"));
            }
            Double ord_total_ttc = 0.0;
            if(products.getDouble(products.getColumnIndex("total_ttc")) > 0) {
                ord_total_ttc = products.getDouble(products.getColumnIndex("total_ttc"));
            }
            Integer ord_products = 0;
            if( products.getInt(products.getColumnIndex("products")) > 0 ) {
                ord_products = products.getInt(products.getColumnIndex("products"));
            }
            if( ord_products < 0 ) {
                ord_products = ord_products * -1;
            }

            // Delivery reference
            Double dlv_tot_ht = 0.0;
            // Port lines are the top-level lines whose reference is in dlv_prd_references. Their
            // plain HT and TTC, computed with the quantity and no package factor, set the floor
            // that is applied after the promotion.
            Double dlv_tot_ttc = 0.0;
            sql = "";
            sql += "select";
            sql += "	sum(prd_price_ht*prd_qte) as total_ht, ";
            sql += "	sum( " + (is_round_ttc ? "round(" : "") + "IFNULL(prd_price_ttc,prd_price_ht*prd_tva_rate)" + (is_round_ttc ? ",2)" : "") + "*prd_qte ) as total_ttc ";
            sql += "from ";
            sql += "	ord_products ";
            sql += "where ";
            sql += "	prd_ord_id=" + ord_id;
            sql += "	and prd_parent_id is null";
            sql += "	and prd_ref in ('" + Strings.join(ConfigDb.getListString("dlv_prd_references"), "','") + "')";
            Cursor dlv = SqlFactory.query(sql);
            if( dlv.getCount() > 0 ) {
                dlv.moveToFirst();
                dlv_tot_ht = dlv.getDouble(dlv.getColumnIndex("total_ht"));
                dlv_tot_ttc = dlv.getDouble(dlv.getColumnIndex("total_ttc"));
            }
            dlv.close();

            // Promotion computation
            if( orders.getInt(orders.getColumnIndex("pmt_id")) > 0 ){
                // Only a positive ord_pmt_id leads to a promotion, and only code types 1, 2, 6, 7
                // and 8 change the totals. Any other type leaves the computed totals as they are,
                // apart from the port floor.
                List<FdvContentValues> pmt_code = PmtCodesDb.getInstance().get(orders.getInt(orders.getColumnIndex("pmt_id")));
                if( pmt_code.size() > 0 ) {
                    FdvContentValues pmt_codes = pmt_code.get(0);

                    switch( pmt_codes.getAsInteger("type") ) {
                        case 1:
                        case 2:
                        case 6:
                        case 7:
                        case 8:
                            // Get pmt_offers
                            Cursor pmt_offers = PmtOffersDb.getInstance().get(pmt_codes.getAsInteger( (pmt_codes.getAsInteger("parent") > 0) ? "parent" : "id" ));
                            // Offers are read from the parent code when the code has one,
                            // otherwise from the code itself. Only the first offer row is used.
                            if( pmt_offers.getCount() > 0 ) {
                                pmt_offers.moveToFirst();

                                sql = "";
                                // The candidate lines leave out references listed in
                                // pmt_exclude_prd_total. total_ht and price_ttc here ignore the
                                // package quantity; the percentage branch multiplies by col_qte
                                // itself.
                                sql += "select o.prd_id as id, o.prd_ref as ref, o.prd_price_ht as price_ht, o.prd_qte as qte, (o.prd_price_ht*o.prd_qte) as total_ht, (o.prd_price_ht*o.prd_tva_rate) as price_ttc, IFNULL(col_qte, 1) as col_qte, o.prd_tva_rate as tva_rate, o.prd_ecotaxe as ecotaxe ";
                                sql += " from ord_products o ";
                                sql += " left join fld_object_values as vc on ";
                                sql += " 	o.prd_ord_id = vc.pv_obj_id_0 and o.prd_id = vc.pv_obj_id_1 ";
                                sql += " 	and o.prd_line_id = vc.pv_obj_id_2 and vc.pv_fld_id = 490";
                                sql += " left join prd_colisage_types on IFNULL(vc.pv_value, 0) = col_id ";
                                sql += " where o.prd_ord_id=" + orders.getInt(orders.getColumnIndex("id"));
                                if( ConfigDb.getListString("pmt_exclude_prd_total").size() > 0 ) {
                                    sql += " and o.prd_ref not in ('" + Strings.join(ConfigDb.getListString("pmt_exclude_prd_total"), "','") + "')";
                                }
                                // An apply_on of 'order' discounts the whole order, but only when
                                // the order has no piece yet or ord_pmt_sync_update is off. Every
                                // other apply_on value goes to the branch that picks the cheapest
                                // or dearest product or line.
                                Cursor all_products = SqlFactory.query(sql);

                                // apply_on
                                if( pmt_offers.getString(pmt_offers.getColumnIndex("apply_on")).equals("order") ) {
                                    // Only if piece is empty or not ord_pmt_sync_update
                                    if( orders.getString(orders.getColumnIndex("piece")).equals("") == true || ConfigDb.getBoolean("ord_pmt_sync_update") == false ) {
                                        // Amount type
                                        if( pmt_offers.getInt(pmt_offers.getColumnIndex("discount_type")) == 0 ) {
                                            // Amount discount: the unit HT prices of the included,
                                            // priced, non-port lines are added up without their
                                            // quantities, and the discount is capped at that sum.
                                            // Example: included lines priced 10 and 4 give 14, so
                                            // a discount of 20 is capped to 14. HT then drops by
                                            // 14 and TTC by 14 x 1.2 = 16.8.
                                            Double totals = 0.0;
                                            while (all_products.moveToNext()) {
                                                if (all_products.getDouble(all_products.getColumnIndex("price_ht")) > 0
                                                    && !ProductsDb.getInstance().is_port(all_products.getInt(all_products.getColumnIndex("id")))
                                                    && PmtCodesDb.getInstance().products_is_included(pmt_codes, all_products.getInt(all_products.getColumnIndex("id")), (orders.getInt(orders.getColumnIndex("user")) > 0) ? orders.getInt(orders.getColumnIndex("user")) : 0, all_products.getDouble(all_products.getColumnIndex("qte")), 0)) {
                                                    totals += all_products.getDouble(all_products.getColumnIndex("price_ht"));
                                                }
                                            }
                                            if (totals > 0) {
                                                Double amount;
                                                if (totals < pmt_offers.getDouble(pmt_offers.getColumnIndex("discount"))) {
                                                    amount = totals;
                                                } else {
                                                    amount = pmt_offers.getDouble(pmt_offers.getColumnIndex("discount"));
                                                }
                                                ord_total_ht -= amount;
                                                // TTC is reduced by a fixed 1.2 ratio, whatever VAT
                                                // rates the lines carry.
                                                ord_total_ttc -= amount * 1.2;
                                            }
                                        } else {
                                            // Percentage type
                                            while (all_products.moveToNext()) {
                                                if (!ProductsDb.getInstance().is_port(all_products.getInt(all_products.getColumnIndex("id")))
                                                    && PmtCodesDb.getInstance().products_is_included(pmt_codes, all_products.getInt(all_products.getColumnIndex("id")), (orders.getInt(orders.getColumnIndex("user")) > 0) ? orders.getInt(orders.getColumnIndex("user")) : 0, all_products.getDouble(all_products.getColumnIndex("qte")), 0)) {
                                                    // Percentage discount per included non-port line:
                                                    // price HT, minus ecotaxe when apply_remise_ecotaxe
                                                    // is on, times quantity times package quantity times
                                                    // pct/100. Example: price 10, ecotaxe 0.5, quantity
                                                    // 2, package 1 and pct 10 give 9.5 x 2 x 0.1 = 1.9
                                                    // off HT.
                                                    Double result = 0.0;
                                                    Double pct = pmt_offers.getDouble(pmt_offers.getColumnIndex("discount"));

                                                    // col_qte is read as an int, and a line without a
                                                    // package reads 1 through the IFNULL in the query.
                                                    double PRD_QTE_COL = all_products.getDouble(all_products.getColumnIndex("qte")) * all_products.getInt(all_products.getColumnIndex("col_qte"));
                                                    double port = 0;
                                                    if( ConfigDb.getBoolean("apply_remise_ecotaxe",true) == true ) {
                                                        port = all_products.getDouble(all_products.getColumnIndex("ecotaxe"));
                                                    }

                                                    ord_total_ht -= (all_products.getDouble(all_products.getColumnIndex("price_ht")) - port) * PRD_QTE_COL * pct / 100;
                                                    // With a rounding price category, the unit TTC minus
                                                    // the ecotaxe is first rounded to round_digits_count
                                                    // digits, and only then multiplied.
                                                    if( is_round_ttc == true ) {
                                                        result = Strings.round(Double.valueOf(all_products.getDouble(all_products.getColumnIndex("price_ttc")) - port), Integer.valueOf(ConfigDb.getInt("round_digits_count")));
                                                        ord_total_ttc -= result * PRD_QTE_COL * pct / 100;
                                                    } else {
                                                        ord_total_ttc -= (all_products.getDouble(all_products.getColumnIndex("price_ttc")) - port) * PRD_QTE_COL * pct / 100;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                // Filter - The cheapest or most expensive product or line
                                else {
                                    // These values carry the line chosen so far from one row to
                                    // the next. amount_ht_reduct is the chosen HT amount,
                                    // price_ttc_reduct its TTC, and ecotaxe and taxes are that
                                    // line's ecotaxe and its VAT-applied value.
                                    Double amount_ht_reduct = null;
                                    Double price_ttc_reduct = null;
                                    Double ecotaxe = null;
                                    Double taxes = null;
                                    while (all_products.moveToNext()) {
                                        Double total_ttc = 0.0;
                                        Double total_ht = 0.0;
                                        Double price_ttc = 0.0;
                                        Double price_ht = 0.0;
                                        boolean set_ecotaxe = false;

                                        String apply_on = pmt_offers.getString(pmt_offers.getColumnIndex("apply_on"));
                                        total_ttc = all_products.getDouble(all_products.getColumnIndex("total_ttc"));
                                        total_ht = all_products.getDouble(all_products.getColumnIndex("total_ht"));
                                        price_ttc = all_products.getDouble(all_products.getColumnIndex("price_ttc"));
                                        price_ht = all_products.getDouble(all_products.getColumnIndex("price_ht"));

                                        switch (apply_on) {
                                            // Cheapest product
                                            case "min-prd":
                                                if (amount_ht_reduct == null || amount_ht_reduct > price_ht) {
                                                    price_ttc_reduct = price_ttc;
                                                    set_ecotaxe = true;
                                                } else {
                                                    price_ht = amount_ht_reduct;
                                                }
                                                break;
                                            // Most expensive product
                                            case "max-prd":
                                                if (amount_ht_reduct == null || amount_ht_reduct < price_ht) {
                                                    price_ttc_reduct = price_ttc;
                                                    set_ecotaxe = true;
                                                } else {
                                                    price_ht = amount_ht_reduct;
                                                }
                                                break;

                                            // Cheapest line
                                            case "min-line":
                                                if (amount_ht_reduct == null || amount_ht_reduct > total_ht) {
                                                    price_ht = total_ht;
                                                    price_ttc_reduct = total_ttc;
                                                    set_ecotaxe = true;
                                                } else {
                                                    price_ht = amount_ht_reduct;
                                                }
                                                break;
                                            // Most expensive line
                                            case "max-line":
                                                if (amount_ht_reduct == null || amount_ht_reduct < total_ht) {
                                                    price_ht = total_ht;
                                                    price_ttc_reduct = total_ttc;
                                                    set_ecotaxe = true;
                                                } else {
                                                    price_ht = amount_ht_reduct;
                                                }
                                                break;

                                            // An unknown apply_on keeps the previous value, which
                                            // is null on the first row.
                                            default:
                                                price_ht = amount_ht_reduct;
                                                break;
                                        }
                                        amount_ht_reduct = price_ht;

                                        if( set_ecotaxe && ConfigDb.getBoolean("apply_remise_ecotaxe",true) == true ) {
                                            // The ecotaxe is captured only when this row became
                                            // the chosen one, as ecotaxe x quantity, together with
                                            // its VAT-applied value for the TTC side.
                                            ecotaxe = all_products.getDouble(all_products.getColumnIndex("ecotaxe")) * all_products.getDouble(all_products.getColumnIndex("qte"));
                                            taxes = ecotaxe * all_products.getDouble(all_products.getColumnIndex("tva_rate"));
                                        }
                                    }
                                    // amount discount
                                    if( pmt_offers.getInt(pmt_offers.getColumnIndex("discount_type")) == 0 ){
                                        // An amount offer here does not use the chosen line: it
                                        // subtracts the discount from HT and 1.2 times it from
                                        // TTC. A percentage offer applies pct to the chosen HT and
                                        // TTC, after removing the captured ecotaxe when
                                        // apply_remise_ecotaxe is on. Example: chosen line HT 12,
                                        // TTC 14.4 and pct 50 give 6 off HT and 7.2 off TTC.
                                        ord_total_ht -= pmt_offers.getDouble(pmt_offers.getColumnIndex("discount"));
                                        ord_total_ttc -= pmt_offers.getDouble(pmt_offers.getColumnIndex("discount")) * 1.2;
                                    } else {
                                        if( ConfigDb.getBoolean("apply_remise_ecotaxe",true) == true ) {
                                            amount_ht_reduct -= ecotaxe;
                                            price_ttc_reduct -= taxes;
                                        }
                                        // Percentage discount
                                        ord_total_ht -= amount_ht_reduct * pmt_offers.getDouble(pmt_offers.getColumnIndex("discount")) / 100;
                                        if( is_round_ttc ) {
                                            ord_total_ttc -= Strings.round(price_ttc_reduct, Integer.valueOf(ConfigDb.getInt("round_digits_count"))) * pmt_offers.getDouble(pmt_offers.getColumnIndex("discount")) / 100;
                                        } else {
                                            ord_total_ttc -= price_ttc_reduct * pmt_offers.getDouble(pmt_offers.getColumnIndex("discount")) / 100;
                                        }
                                    }
                                }
                                all_products.close();
                            }
                            pmt_offers.close();
                            break;

                        default:
                            break;
                    }

                    // The amount of the order cannot be lower than the amount of the port
                    if( ord_total_ht - dlv_tot_ht < 0 ) {
                        // After promotions, the totals may not fall below the port amounts.
                        // Example: HT 50 with port 8 and a discount of 60 gives -10, which is
                        // raised to 8; TTC is handled the same way.
                        ord_total_ht = dlv_tot_ht;
                    }
                    if( ord_total_ttc - dlv_tot_ttc < 0 ) {
                        ord_total_ttc = dlv_tot_ttc;
                    }

                    pmt_codes.getAsInteger("free_shipping").intValue();
                }
            }

            // Save totals / products in table
            SqlFactory.sql("update ord_orders set ord_total_ht=" + Strings.round(ord_total_ht, 2) + ", ord_total_ttc=" + Strings.round(ord_total_ttc, 2) + ", ord_products=" + ord_products + " where ord_id=" + ord_id);
        }
        products.close();
        orders.close();
        return false;
    }

    // Refresh the port line of the order
    public Boolean refresh_port_amount(int ord_id) {
        // Deletes and re-adds the port line of an order that passes the quick editable() check.
        // Tenants ccd9f2 and a7273f use one fixed port reference. All other tenants use the
        // references in dlv_prd_references and the prd_id returned by get_port_amount. The result
        // is true when a line was added, or when no port product is configured.
        if( ord_id <= 0 ) {
            return false;
        }
        if( !editable(ord_id) ) {
            return false;
        }

        // Tenant flow using a fixed port reference: the old line is removed by that reference, and
        // a new one is added priced at the bundle's amount.
        if(Const.TENANT.isHim("ccd9f2") || Const.TENANT.isHim("a7273f")){
            boolean display_port = true;
            // delete the lines containing the reference from the port product
            SqlFactory.sql("delete from ord_products where prd_ord_id=" + ord_id + " and prd_ref='ZPORTSOUMIS'");

            // get_port_amount sees the order after the old port line was deleted. An
            // ord_amount_without_port of 0 means no counted line, so an empty order ends up with
            // no port line.
            Bundle bundle = get_port_amount(ord_id);
            if(bundle == null) {
                return false;
            }
            // We check that the product is in the order
            double ord_amount_without_port = bundle.getDouble("ord_amount_without_port");
            // The order must have a minimum of lines
            if(ord_amount_without_port == 0) {
                return false;
            }

            // The port product is looked up by the same fixed reference; if it is not in the
            // catalog, the method stops with false after the deletion.
            Bundle prd_bundle = new Bundle();
            prd_bundle.putString("ref","ZPORTSOUMIS");
            Cursor prd = ProductsDb.getInstance().get(prd_bundle);
            if( prd.getCount() <= 0 ) {
                return false;
            }
            prd.moveToFirst();

            // The VAT rate comes from PricesDb for the port product, with UsersDb.get_cac_id
            // applied to Const.ord_usr_id, the user held in Const, rather than to the order's
            // stored ord_usr_id.
            ContentValues data = new ContentValues();
            // TVA in port product for the delivery address country
            Double tva_rate = PricesDb.getInstance().get_tva( prd.getInt(prd.getColumnIndex("id")), UsersDb.getInstance().get_cac_id(Const.ord_usr_id) );

            // The bundle contains amount and product_id
            data.put("prd_ord_id",ord_id);
            data.put("prd_id",prd.getInt(prd.getColumnIndex("id")));
            data.put("prd_qte",1);
            data.put("prd_ref",prd.getString(prd.getColumnIndex("ref")));
            data.put("prd_name",prd.getString(prd.getColumnIndex("name")));
            // The line has quantity 1 and HT equal to the bundle's amount, which is 0 once the
            // free-port threshold is met because display_free_port defaults to true. TTC is stored
            // precomputed as amount x rate.
            data.put("prd_price_ht",bundle.getDouble("amount"));
            data.put("prd_tva_rate",tva_rate);
            data.put("prd_price_ttc",bundle.getDouble("amount") * tva_rate);
            data.put("prd_notes","");
            data.put("prd_date_created", Strings.getCurrentDatetime());
            data.put("prd_line_id",0);
            data.put("prd_ecotaxe",0);

            prd.close();

            if( display_port ) {
                if( OrdProductsDb.getInstance().add_row(data) == -1 ) {
                    return false;
                }
            }

            return true;
        }
        // Other brands use the delivery references
        else {
            // Without a configured port product, nothing is to be done
            if( !Const.TENANT.isHim("90aa91") && !Const.TENANT.isHim("c4c282") && ConfigDb.getString("fdv_prd_port_ref","").equals("") ) {
                // Except for tenants 90aa91 and c4c282, which have fixed port products in
                // get_port_amount, an empty fdv_prd_port_ref means there is nothing to add, and
                // that counts as success.
                return true;
            }

            // Existing port lines are removed by reference before the amount is recomputed without
            // them; the third argument of Strings.join is passed as true here and at the other
            // reference list joined the same way.
            SqlFactory.sql("delete from ord_products where prd_ord_id=" + ord_id + " and prd_ref in (" + Strings.join(ConfigDb.getListString("dlv_prd_references"), ",", true) + ")");

            Bundle bundle = get_port_amount(ord_id);
            if( bundle == null ) {
                return false;
            }
            // We check that the product is in the order
            double ord_amount_without_port = bundle.getDouble("ord_amount_without_port");
            // The order must have a minimum of lines
            if( ord_amount_without_port == 0 ) {
                return false;
            }
            // A prd_id is put in the bundle only by the tenant branches and by the default branch
            // when fdv_prd_port_ref resolves to a product. Without it, no line is added.
            if( !bundle.containsKey("prd_id") ) {
                return false;
            }

            Cursor prd = ProductsDb.getInstance().get(bundle.getInt("prd_id"));
            if (prd.getCount() <= 0) {
                return false;
            }
            prd.moveToFirst();

            ContentValues data = new ContentValues();
            // TVA in port product for the delivery address country
            Double tva_rate = PricesDb.getInstance().get_tva(prd.getInt(prd.getColumnIndex("id")), UsersDb.getInstance().get_cac_id(Const.ord_usr_id));
            // A null VAT rate stops the method before any line is inserted, leaving the order
            // without a port line.
            if (tva_rate == null) {
                return false;
            }

            // The bundle contains amount and product_id
            data.put("prd_ord_id", ord_id);
            data.put("prd_id", prd.getInt(prd.getColumnIndex("id")));
            data.put("prd_qte", 1);
            data.put("prd_ref", prd.getString(prd.getColumnIndex("ref")));
            data.put("prd_name", prd.getString(prd.getColumnIndex("name")));
            data.put("prd_price_ht", bundle.getDouble("amount"));
            data.put("prd_tva_rate", tva_rate);
            data.put("prd_price_ttc", bundle.getDouble("amount") * tva_rate);
            data.put("prd_notes", "");
            data.put("prd_date_created", Strings.getCurrentDatetime());
            data.put("prd_line_id", 0);
            data.put("prd_ecotaxe", 0);

            prd.close();

            if (OrdProductsDb.getInstance().add_row(data) == -1) {
                return false;
            }
            return true;
        }
    }

    // Get the port amount of an order
    public Bundle get_port_amount(int ord_id) {
        return get_port_amount(ord_id, true);
    }
    /**
     * Returns a Bundle with amount (the port HT to charge), completion (0 to 100, progress towards
     * the free-port threshold), completion_desc (the message) and ord_amount_without_port; some
     * branches add prd_id. Returns null for a non-positive id or when the order cannot be read.
     */
    public Bundle get_port_amount(int ord_id,Boolean display_free_port) {
        if( ord_id <= 0 ) {
            return null;
        }

        // Initiate the bundle
        Bundle bundle = new Bundle();
        bundle.putDouble("amount", 0);
        bundle.putInt("completion", 0);
        bundle.putString("completion_desc", "");

        // For these tenants the port price comes from a zip and weight table held in Const.TENANT.
        // It is waived when the goods total reaches a threshold that depends on the user's field
        // 3194 and price category. For orders made only of references starting with I, it is also
        // waived once their packaged quantity reaches 130.
        if(Const.TENANT.isHim("ccd9f2") || Const.TENANT.isHim("a7273f")) {
            // and the free port rate
            Double amount_free_port = 0.0;
            Boolean only_products_i = true;

            // Check user type 'brico' or 'delbard'
            Boolean is_brico = false;
            Boolean is_delbard = false;

            // Are shipment customers different from customers
            Boolean delivery_to_carrier = false;
            // Delivery to a relay point
            Boolean delivery_relay_point = false;

            // Retrieve user info - Brand type tells if the delivery is in branch or in-store
            int usr_id = SqlFactory.scalarInt("select ord_usr_id from ord_orders where ord_id=" + ord_id, 0);
            // The user's field 3194 is compared in upper case against two fixed values, which set
            // is_brico or is_delbard.
            if (usr_id > 0) {
                String brand_industry = FldObjValuesDb.getInstance().getString(usr_id, 0, 0, 3194);
                if (brand_industry.toUpperCase().equals("BRICO")) {
                    is_brico = true;
                } else if( brand_industry.toUpperCase().equals("DELBARD")) {
                    is_delbard = true;
                }
            }

            Cursor order = getInstance().get(ord_id);
            if( order.getCount() <= 0 ) {
                return null;
            }
            order.moveToFirst();
            // A missing delivery postal code falls back to a fixed default zip. A delivery country
            // of BELGIQUE sets delivery_to_carrier, and a zip starting with 20 sets
            // delivery_relay_point.
            String zipcode = order.getString(order.getColumnIndex("dlv_postal_code"));
            if (zipcode == null) {
                zipcode = "17000";
            }
            if (order.getString(order.getColumnIndex("dlv_country")) != null) {
                if (order.getString(order.getColumnIndex("dlv_country")).toUpperCase().equals("BELGIQUE")) {
                    delivery_to_carrier = true;
                }
            }

            if (zipcode != null){
                // Relay point
                if (zipcode.matches("20.*")) {
                    delivery_relay_point = true;
                }
            }

            // Fill with 5 digits
            zipcode = Strings.padLeft(zipcode, 5, "0");
            // The zip is left-padded with zeros to 5 characters and cut to its first two digits,
            // which is the key of the table rows. Example: '6400' becomes '06400', then '06'.
            zipcode = zipcode.substring(0, 2);
            // The price category of the order's user is checked against the two special category
            // sets held in Const.TENANT; both sets change the free-port threshold below.
            int prc_id = UsersDb.getInstance().get_prc_id(order.getInt(order.getColumnIndex("user")));
            // Special price categories
            Boolean is_hugonnet = (Const.TENANT.SARDECO.prc_id_is_hugonnet.contains(prc_id) ||
                    Const.TENANT.DSL.prc_id_is_hugonnet.contains(prc_id));
            Boolean prc_is_cli = (Const.TENANT.SARDECO.prc_id_is_cli.contains(prc_id) ||
                    Const.TENANT.DSL.prc_id_is_cli.contains(prc_id));
            order.close();

            // Initialize the free_port_amount
            amount_free_port = 0.0;
            // The goods weight in kg plus a fixed 8 selects the column of the matching zip row.
            // Under 10 uses tab[1], under 20 tab[2], and so on in steps of 10 up to tab[8] under
            // 80. Then tab[9] covers under 100, tab[10] under 300, tab[11] under 500 and tab[12]
            // anything above. Example: 15 kg of goods gives 23, so tab[3]. A later matching row
            // overrides an earlier one.
            double weight = getInstance().weight_get(ord_id,"kg",false) + 8;
            try {
                for (int condition = 0; condition < Const.TENANT.SARDECO.schenker.size(); condition++) {
                    String[] tab = Const.TENANT.SARDECO.schenker.get(condition).split(";");
                    String zip = tab[0]; // 0 for zip code 1+ for weight
                    if (zip.equals(zipcode)) {
                        if (weight < 10) {
                            amount_free_port = Double.valueOf(tab[1]);
                        } else if (weight < 20) {
                            amount_free_port = Double.valueOf(tab[2]);
                        } else if (weight < 30) {
                            amount_free_port = Double.valueOf(tab[3]);
                        } else if (weight < 40) {
                            amount_free_port = Double.valueOf(tab[4]);
                        } else if (weight < 50) {
                            amount_free_port = Double.valueOf(tab[5]);
                        } else if( weight < 60 ) {
                            amount_free_port = Double.valueOf(tab[6]);
                        } else if( weight < 70) {
                            amount_free_port = Double.valueOf(tab[7]);
                        } else if( weight < 80) {
                            amount_free_port =  Double.valueOf(tab[8]);
                        } else if( weight < 100) {
                            amount_free_port =  Double.valueOf(tab[9]);
                        } else if( weight < 300 ){
                            amount_free_port =  Double.valueOf(tab[10]);
                        } else if( weight < 500 ) {
                            amount_free_port =  Double.valueOf(tab[11]);
                        } else{
                            amount_free_port =  Double.valueOf(tab[12]);
                        }
                    }
                }
            }catch(Exception e){
                // A row with too few columns or a non-numeric cell ends the scan. The amount found
                // before the failure, or 0, is kept, and the failure is only logged with the zip
                // and weight.
                Tools.addlog("Port calculate","Pas de port pour zip:"+zipcode+" weight:"+weight);
            }

            // Calculation of the amount to know if it exceeds the minimum amount
            Double amount = 0.0;
            int completion = 0;

            // Port reference lines are skipped. Lines whose reference starts with I, in any case,
            // add quantity x package quantity to line_qte; any other line clears only_products_i.
            // Every counted line adds its total_ht to amount.
            int line_qte = 0;
            Cursor products = OrdProductsDb.getInstance().get(ord_id);
            if (products.getCount() > 0) {
                while (products.moveToNext()) {
                    // Do not take into account prd_ref which must not be counted
                    if( ConfigDb.getListString("dlv_prd_references").size() > 0 ) {
                        if( ConfigDb.getListString("dlv_prd_references").contains(products.getString(products.getColumnIndex("ref"))) ) {
                            continue;
                        }
                    }

                    // Products whose reference starts with I are counted by quantity
                    if(products.getString(products.getColumnIndex("ref")).toUpperCase().matches("I.*")) {
                        // Column qte is taken into account
                        line_qte += products.getDouble(products.getColumnIndex("qte"))
                                * products.getInt(products.getColumnIndex("col_qte"));
                    } else {
                        only_products_i = false;
                    }

                    amount += products.getDouble(products.getColumnIndex("total_ht"));
                }
            }
            products.close();

            String compl_text = ToolsRes.getString(R.string.total_must_be_sup_to, 600);

            // The free-port threshold defaults to 600. Users outside the special price-category
            // sets get 580 or 500 depending on their field 3194 value, and users inside those sets
            // get 1500. The first test excludes these same tenants, so inside this branch it does
            // not apply.
            int amount_free_port_min = 600;
            if (!Const.TENANT.isHim("ccd9f2") && !Const.TENANT.isHim("a7273f")) {
                amount_free_port_min = -1;
            }
            // Default price categories
            else if( !is_hugonnet && !prc_is_cli ) {
                // If user is Brico
                if( is_brico ) {
                    amount_free_port_min = 580;
                } else if( is_delbard ) {
                    amount_free_port_min = 500;
                }
            } else {
                amount_free_port_min = 1500;
            }

            // Completion is the rounded share of the threshold reached. Example: 300 of 600 gives
            // 50. At or above the threshold completion is 100, and the port amount becomes 0 when
            // display_free_port is true.
            if (amount_free_port_min > 0) {
                // Message on the amount
                compl_text = ToolsRes.getString(R.string.total_must_be_sup_to, amount_free_port_min);
                // If the minimum amount is reached the port is free
                if( amount >= amount_free_port_min ) {
                    amount_free_port = display_free_port ? 0.0 : amount_free_port;
                    completion = 100;
                } else {
                    completion = Strings.round(Double.valueOf((amount / amount_free_port_min) *100)).intValue();
                }
            }

            // Only products starting with I: the port is also free from a quantity
            if (only_products_i) {
                compl_text += ToolsRes.getString(R.string.or_ref_with_i);
                // The column quantity is taken into account
                if (line_qte >= 130) {
                    amount_free_port = display_free_port ? 0.0 : amount_free_port;
                    completion = 100;
                } else {
                    // Transformation to a percentage
                    int tmp = Strings.round(Double.valueOf(line_qte / 130.0 * 100)).intValue();
                    // Retrieval of the completion
                    if( tmp > completion ) {
                        completion = tmp;
                    }
                }
            }

            // ord_amount_without_port is the sum of the counted line totals, which
            // refresh_port_amount requires to be non-zero before it inserts a line.
            bundle.putDouble("ord_amount_without_port",amount);
            bundle.putDouble("amount",amount_free_port);
            bundle.putInt("completion",completion);
            bundle.putString("completion_desc",compl_text);
        }
        else if( Const.TENANT.isHim("90aa91") ) {
            // For tenant 90aa91, usr_id is read from every line, so the value from the last line
            // is the one that is kept.
            Cursor products = OrdProductsDb.getInstance().get(ord_id);
            double amount = 0;
            int usr_id = 0;
            if( products.getCount() > 0 ) {
                while( products.moveToNext() ) {
                    usr_id = products.getInt(products.getColumnIndex("usr_id"));
                    // Do not take into account prd_ref which must not be counted
                    if( ConfigDb.getListString("dlv_prd_references").size() > 0 ) {
                        if( ConfigDb.getListString("dlv_prd_references").contains(products.getString(products.getColumnIndex("ref"))) ) {
                            continue;
                        }
                    }
                    amount += products.getDouble(products.getColumnIndex("total_ht"));
                }
            }
            products.close();

            // The port amount and the port product depend on the order amount
            double port_amount = 24;
            // Port costs 24 on one fixed product, or 14 on another once counted goods reach 100.
            // Reaching the minimum (150, or 0 for users with field 3761 set) makes it free.
            // Example: goods of 120 give 14, with completion round(120/150 x 100) = 80.
            int prd_id = 1078657;
            if( amount >= 100 ) {
                port_amount = 14;
                prd_id = 1078655;
            }

            // Users flagged with a free port have no minimum amount
            Boolean free_port = FldObjValuesDb.getInstance().getBoolean(usr_id, 0, 0, 3761);
            // getBoolean may return null, and only an explicit true removes the minimum. With
            // amount_min at 0, any amount, even 0, counts as reached.
            double amount_min = 150;
            if( free_port != null && free_port ) {
                amount_min = 0;
            }

            // Message on the amount
            String compl_text = ToolsRes.getString(R.string.total_must_be_sup_to, amount_min);
            int completion;

            // If the minimum amount is reached the port is free
            if( amount >= amount_min ) {
                port_amount = 0;
                completion = 100;
            } else {
                completion = Strings.round(Double.valueOf((amount / amount_min) *100)).intValue();
            }
            bundle.putDouble("ord_amount_without_port",amount);
            bundle.putDouble("amount",port_amount);
            bundle.putInt("completion",completion);
            bundle.putString("completion_desc",compl_text);
            bundle.putInt("prd_id",prd_id);
        }
        else if( Const.TENANT.isHim("c4c282") ) {
            Cursor products = OrdProductsDb.getInstance().get(ord_id);
            double amount = 0;
            if( products.getCount() > 0 ) {
                while( products.moveToNext() ) {
                    // Do not take into account prd_ref which must not be counted
                    if( ConfigDb.getListString("dlv_prd_references").size() > 0 ) {
                        if( ConfigDb.getListString("dlv_prd_references").contains(products.getString(products.getColumnIndex("ref"))) ) {
                            continue;
                        }
                    }
                    amount += products.getDouble(products.getColumnIndex("total_ht"));
                }
            }
            products.close();

            // A delivery zip whose first two digits are in this list halves the free-port minimum
            // from 400 to 200.
            List<String> idf_zones = new ArrayList<String>() {{
                add("75");

                add("77");
                add("78");
                add("91");
                add("92");
                add("93");
                add("94");
                add("95");
            }};

            Cursor ords = getInstance().get(Integer.valueOf(ord_id));
            if( ords == null || ords.getCount() == 0 ) {
                return null;
            }
            ords.moveToFirst();
            // A blank delivery postal code falls back to the invoice postal code, but a null one
            // does not. The prefix test also needs more than two characters.
            String zipcode = ords.getString(ords.getColumnIndex("dlv_postal_code"));
            if (zipcode != null && zipcode.trim().equals("")) {
                zipcode = ords.getString(ords.getColumnIndex("inv_postal_code"));
            }

            double amount_min = 400;
            if (zipcode != null && zipcode.length() > 2 && idf_zones.contains(zipcode.trim().substring(0, 2))) {
                amount_min = 200;
            }

            // Message on the amount
            String compl_text = ToolsRes.getString(R.string.total_must_be_sup_to, amount_min);
            double port_amount;
            int completion;

            // If the minimum amount is reached the port is free, otherwise a flat rate is applied
            if( amount >= amount_min ) {
                port_amount = 0;
                completion = 100;
            } else {
                // Below the minimum, a flat 15 is charged on the fixed product and completion is
                // the share reached. Example: goods of 150 with a minimum of 200 give 75.
                completion = Strings.round(Double.valueOf((amount / amount_min) *100)).intValue();
                port_amount = 15;
            }
            bundle.putDouble("ord_amount_without_port",amount);
            bundle.putDouble("amount",port_amount);
            bundle.putInt("completion",completion);
            bundle.putString("completion_desc",compl_text);
            bundle.putInt("prd_id",843671);
        }
        else {
            // Other tenants need a delivery service on the order; without a positive srv_id the
            // method returns null, and refresh_port_amount stops. The port price and the free
            // threshold come from the service's dealer_price_ht and dealer_free_ht, read as
            // integers.
            Cursor orders = getInstance().get(Integer.valueOf(ord_id));
            if( orders == null || orders.getCount() <= 0 ) {
                return null;
            }
            orders.moveToFirst();
            if( orders.getInt(orders.getColumnIndex("srv_id")) <= 0 ) {
                return null;
            }

            // Attempt to find the product with the config reference
            if( ConfigDb.getString("fdv_prd_port_ref","").equals("") == false ) {
                // The port product is found through fdv_prd_port_ref; an unknown reference leaves
                // prd_id out of the bundle, and refresh_port_amount then adds no line.
                Bundle prd_bundle = new Bundle();
                prd_bundle.putString("ref",ConfigDb.getString("fdv_prd_port_ref",""));
                FdvContentValues data = ProductsDb.getInstance().get_single(prd_bundle);
                if( data != null ) {
                    bundle.putInt("prd_id",data.getAsInteger("id"));
                }
            }
            double amount = get_total_without_port(ord_id,false);
            List<FdvContentValues> service = ServicesDb.getInstance().get(orders.getInt(orders.getColumnIndex("srv_id")));
            FdvContentValues service_single = new FdvContentValues();
            // When the service row is missing, amount, completion and completion_desc keep their
            // initial defaults, so no port is charged.
            if( service.size() > 0 ) {
                service_single = service.get(0);

                // A dealer_free_ht of 0 makes every order reach the threshold, so the division in
                // the else branch is never reached with a zero divisor.
                double min = service_single.getAsInteger("dealer_free_ht",0);
                double port_amount = service_single.getAsInteger("dealer_price_ht",0);

                String compl_text = ToolsRes.getString(R.string.total_must_be_sup_to, min);
                int completion = 0;

                if( amount >= min ) {
                    port_amount = 0;
                    completion = 100;
                } else {
                    completion = Strings.round(Double.valueOf((amount / min) *100)).intValue();
                }

                bundle.putDouble("amount",port_amount);
                bundle.putInt("completion",completion);
                bundle.putString("completion_desc",compl_text);
            }
            bundle.putDouble("ord_amount_without_port",amount);
            orders.close();
        }
        return bundle;
    }

    // Calculation of the total amount without port
    public double get_total_without_port(int ord_id,boolean with_tva) {
        // Sums the line totals with the same effective-quantity rule, as HT or as HT x VAT,
        // leaving out port references. The inner join drops lines whose product row is missing.
        // Returns 0.0 when nothing matches.
        String col_qte = "op.prd_qte * CASE WHEN IFNULL(p.prd_sell_weight, 0)=1 THEN IFNULL(col_qte / " + ConfigDb.getInt("weight_col_calc_lines") + ", 1) ELSE IFNULL(col_qte, 1) END";

        String sql = "";
        sql += "select sum(";
        // HT or TTC
        sql += with_tva ? "op.prd_price_ht * op.prd_tva_rate" : "op.prd_price_ht";
        sql += " * " + col_qte + ") as total ";
        sql += "from ord_products op ";
        // Products
        sql += "join prd_products p on op.prd_id = p.prd_id ";
        // Fld values
        sql += "left join fld_object_values as fld1 on ";
        sql += "		( prd_ord_id = fld1.pv_obj_id_0 and op.prd_id = fld1.pv_obj_id_1 and prd_line_id = fld1.pv_obj_id_2 and IFNULL(fld1.pv_fld_id, 490) = 490 and IFNULL(fld1.pv_lng_code, '" + ConfigDb.getString("i18n_lng") + "') = '" + ConfigDb.getString("i18n_lng") + "' ) ";
        // Colisage
        sql += "left join prd_colisage_types on IFNULL(fld1.pv_value, 0) = col_id ";
        sql += "where op.prd_ord_id= " + ord_id + " ";
        sql += "and op.prd_ref not in (" + Strings.join(ConfigDb.getListString("dlv_prd_references"),",",true) + ") ";

        return SqlFactory.scalarDouble(sql,0.0);
    }

    // Update the user_id
    public Boolean update_user(Integer ord_id, Integer usr_id) {
        // Needs an order that passes the quick editable() check and a non-negative id. A usr_id of
        // 0 clears the user and both addresses.
        if( !editable(ord_id) ) {
            return false;
        }

        if( usr_id < 0 ) {
            return false;
        }

        Boolean return_b = false;
        ContentValues data = new ContentValues();
        data.put("ord_id",ord_id);

        // Empty value
        if( usr_id == 0 ){
            data.putNull("ord_usr_id");
            data.putNull("ord_adr_invoices");
            data.putNull("ord_adr_delivery");
        }
        // Value present
        else{
            // Retrieve user info
            FdvContentValues user = UsersDb.getInstance().get_single(usr_id);
            // The delivery address falls back to the invoice address. Neither address is written
            // when the user has no invoice address, so the previous addresses stay on the order.
            if( user != null ) {
                data.put("ord_usr_id",usr_id);
                if( user.getAsInteger("adr_invoices",null) != null ) {
                    data.put("ord_adr_invoices",user.getAsInteger("adr_invoices"));
                    if( user.getAsInteger("adr_delivery",null) != null ) {
                        data.put("ord_adr_delivery",user.getAsInteger("adr_delivery"));
                    } else {
                        data.put("ord_adr_delivery",user.getAsInteger("adr_invoices"));
                    }
                }
            }
        }

        // On a one-row update, the lines are repriced for the new user and then the promotions are
        // re-verified, so the promotion checks see the new prices.
        if(upd_row(data) == 1) {
            return_b = true;
            // refreshproducts
            refresh(ord_id);
            promotions_verified(ord_id);
        }

        return return_b;
    }
    /**
     * Rejects non-positive ids and payment types that OrdPaymentTypesDb does not know. Unlike most
     * updaters here, it does not check editable().
     */
    public Boolean update_pay(Integer ord_id, Integer pay_id) {
        if( ord_id <= 0) {
            return false;
        }

        if( pay_id <= 0 ) {
            return false;
        }

        if( OrdPaymentTypesDb.getInstance().exists(pay_id) == false ){
            return false;
        }

        ContentValues data = new ContentValues();
        data.put("ord_id",ord_id);
        data.put("ord_pay_id",pay_id);
        if(upd_row(data) != 1) {
            return false;
        } else {
            return true;
        }
    }


    // Modify the status
    public Boolean update_state(Integer ord_id, Integer state_id) {
        // State 12 archives the order: it stamps ord_date_archived and leaves ord_state_id as it
        // was, which is why the filters treat 12 as 'archive date not null'. The method returns
        // true whatever upd_row returns, and it does not check editable().
        if( state_id <= 0 ) {
            return false;
        }
        ContentValues data = new ContentValues();
        data.put("ord_id",ord_id);

        // Archived status
        if( state_id == 12 ){
            data.put("ord_date_archived",Strings.getCurrentDatetime());
        } else {
            data.put("ord_state_id", state_id);
        }

        // New quote or switch to order
        if( (state_id == 3) || (state_id == 21) ) {
            // For states 3 and 21 the seller is recorded again and ord_date is reset to now. This
            // also restarts the 900-second window used by editable(ord_id, true).
            update_seller_id(ord_id);
            data.put("ord_date",Strings.getCurrentDatetime());
        }

        upd_row(data);
        return true;
    }

    // Modify the delivery date
    public Boolean update_date_livr(Integer ord_id, Date date_livr) {
        // The date is stored in the format produced by Strings.convertDateJavaToEN, without an
        // editable() check.
        ContentValues data = new ContentValues();
        data.put("ord_id",ord_id);
        data.put("ord_date_livr",Strings.convertDateJavaToEN(date_livr));
        upd_row(data);
        return true;
    }

    // Register the seller
    public Boolean update_seller_id(Integer ord_id) {
        ContentValues data = new ContentValues();
        data.put("ord_id",ord_id);
        // With fdv_ord_use_usr_seller, the seller is the one attached to the order's user, or 0
        // when there is none. Otherwise it is the seller from Authenticator.
        if( ConfigDb.getBoolean("fdv_ord_use_usr_seller",false) ){
            data.put("ord_seller_id",SqlFactory.scalarInt("select usr_seller_id from gu_users join ord_orders on ord_usr_id=usr_id where ord_id=" + ord_id,0));
        } else {
            data.put("ord_seller_id", Authenticator.getSellerId());
        }
        upd_row(data);
        return true;
    }

    // Register the piece
    public Boolean update_piece(Integer ord_id, String piece) {
        // Once a piece is set, neither mode of editable() returns true, and is_sync_in_gescom
        // reports the order as transmitted unless the piece is 'TMP' followed by the order id.
        ContentValues data = new ContentValues();
        data.put("ord_id",ord_id);
        data.put("ord_piece",piece);
        upd_row(data);
        return true;
    }

    // Record the reference
    public Boolean update_ref(Integer ord_id, String ref) {
        // The reference is written only for an order that passes the quick editable() check; the
        // upd_row result is not checked.
        if( !editable(ord_id) ) {
            return false;
        }
        ContentValues data = new ContentValues();
        data.put("ord_id",ord_id);
        data.put("ord_ref",ref);
        upd_row(data);
        return true;
    }

    // Record the dps_id
    public Boolean update_dps_id(Integer ord_id, Integer dps_id) {
        // The deposit id is written only for an order that passes the quick editable() check.
        if( !editable(ord_id) ) {
            return false;
        }

        ContentValues data = new ContentValues();
        data.put("ord_id",ord_id);
        data.put("ord_dps_id",dps_id);
        upd_row(data);
        return true;
    }

    // Update the service that made the shipment
    public Boolean update_srv_id(int ord_id,int srv_id) {
        if( !editable(ord_id) ) {
            return false;
        }
        // A service id of 0 or less is stored without the availability check, which clears the
        // service.
        if( srv_id > 0 ) {
            if( !getInstance().service_is_available(ord_id,srv_id) ){
                return false;
            }
        }
        ContentValues data = new ContentValues();
        data.put("ord_id",ord_id);
        data.put("ord_srv_id",srv_id);
        upd_row(data);
        // Changing the service changes the delivery cost
        update_totals(ord_id);
        return true;
    }

    // Get the dps_id
    public int get_dps_id(Integer ord_id) {
        // When no row is found, the call falls back to Const.ord_dps_id, passed as its default.
        return SqlFactory.scalarInt("SELECT ord_dps_id FROM ord_orders WHERE ord_id = " + ord_id,Const.ord_dps_id);
    }

    // Change of delivery note
    public Boolean update_dlv_notes(Integer ord_id, String dlv_notes) {
        // The note is written only for an order that passes the quick editable() check.
        if( !editable(ord_id) ) {
            return false;
        }
        ContentValues data = new ContentValues();
        data.put("ord_id",ord_id);
        data.put("ord_dlv_notes",dlv_notes);
        upd_row(data);
        return true;
    }

    // Modify the delivery address
    public Boolean address_delivery_set(Integer ord_id, Integer adr_id) {
        if( !editable(ord_id) ) {
            return false;
        }
        ContentValues data = new ContentValues();
        data.put("ord_id",ord_id);

        // Empty value
        if( adr_id == 0 ) {
            // We retrieve the user's address
            String sql = "";
            // With adr_id 0, the owner's delivery address is copied, or the invoice address when
            // there is none. If the order has no user, the column is not set.
            sql += "select ";
            sql += "IFNULL(usr_adr_delivery, usr_adr_invoices) ";
            sql += "from gu_users ";
            sql += "join ord_orders on usr_id=ord_usr_id and ord_id = " + ord_id;
            Cursor delivery = SqlFactory.query(sql);
            if( delivery.getCount() > 0 ) {
                delivery.moveToFirst();
                data.put("ord_adr_delivery",delivery.getInt(0));
            }
            delivery.close();
        }
        // Not null
        else {
            data.put("ord_adr_delivery",adr_id);
        }

        // Only -1 counts as failure here, whereas update_user requires exactly one updated row.
        // The port line is then rebuilt, because the delivery postal code feeds get_port_amount.
        if( upd_row(data) == -1) {
            return false;
        }

        refresh_port_amount(ord_id);
        return true;
    }

    // Duplicate a quote
    public Integer duplicate(int src_ord_id) {
        // Copies an order into a new local one with a new id from get_new_ord_id, the current date
        // and state 28. The user, seller, addresses and promotion code are copied; the piece,
        // reference, service and notes are not. Returns the new id, or -1.
        Cursor orders_ = get(src_ord_id);
        if( orders_.getCount() == 0 ) {
            return -1;
        }
        orders_.moveToFirst();

        int new_ord_id = 0;
        // Preparation de l'ordre
        ContentValues data = new ContentValues();
        data.put("ord_id",get_new_ord_id());
        data.put("ord_date", Strings.getCurrentDatetime());
        data.put("ord_products",orders_.getInt(orders_.getColumnIndex("products")));

        // addresses
        data.put("ord_adr_invoices",orders_.getInt(orders_.getColumnIndex("inv_id")));
        data.put("ord_adr_delivery",orders_.getInt(orders_.getColumnIndex("dlv_id")));

        // user
        data.put("ord_usr_id",orders_.getInt(orders_.getColumnIndex("user")));
        data.put("ord_seller_id",orders_.getInt(orders_.getColumnIndex("seller_id")));
        data.put("ord_state_id",28);
        if(orders_.getInt(orders_.getColumnIndex("pmt_id")) > 0) {
            data.put("ord_pmt_id",orders_.getInt(orders_.getColumnIndex("pmt_id")));
        }

        // The result of add_row is used as the new id; a non-positive value stops the copy before
        // any line is written.
        new_ord_id = add_row(data);

        if( new_ord_id <= 0 ) {
            return -1;
        }

        // Products of the source order
        Bundle bundle = new Bundle();
        bundle.putInt("ord_id",src_ord_id);
        bundle.putInt("with_childs",-3);
        Cursor products = OrdProductsDb.getInstance().get(bundle);
        if( products.getCount() > 0 ) {
            while( products.moveToNext() ) {
                int prd_id = products.getInt(products.getColumnIndex("id"));
                int line_id = products.getInt(products.getColumnIndex("line"));

                // We must check that the reference still exists
                if( ProductsDb.getInstance().exists(prd_id) == false ) {
                    continue;
                }

                // If we have a package on this line
                Integer col_id = FldObjValuesDb.getInstance().getInteger(src_ord_id,prd_id,line_id,490);
                double prd_qte = products.getDouble(products.getColumnIndex("qte"));

                // When the source order was already transmitted, each stored quantity is divided
                // by its package quantity and rounded to whole units unless use_decimal_qte is
                // set. Example: 24 stored units on a package of 6 become 4. Lines whose quantity
                // ends at 0 are not copied.
                boolean is_defin = is_sync_in_gescom(orders_.getInt(orders_.getColumnIndex("id")), orders_.getString(orders_.getColumnIndex("piece")));
                if( is_defin ) {
                    if( col_id != null && col_id > 0 ) {
                        prd_qte = prd_qte / products.getInt(products.getColumnIndex("col_qte"));
                    }
                    if( !ConfigDb.getBoolean("use_decimal_qte", false) ) {
                        prd_qte = Strings.round(prd_qte);
                    }
                }
                if( prd_qte == 0 ) {
                    continue;
                }

                data = new ContentValues();
                data.put("prd_ord_id", new_ord_id);
                data.put("prd_id", prd_id);
                data.put("prd_line_id", line_id);
                data.put("prd_qte", prd_qte);
                data.put("prd_ref", products.getString(products.getColumnIndex("ref")));
                data.put("prd_name", products.getString(products.getColumnIndex("name")));
                data.put("prd_price_ht", products.getDouble(products.getColumnIndex("price_ht")));
                data.put("prd_tva_rate", products.getDouble(products.getColumnIndex("tva_rate")));
                // TTC is left null, so update_totals falls back to price HT x VAT rate for these
                // lines.
                data.putNull("prd_price_ttc");
                data.put("prd_ecotaxe", products.getDouble(products.getColumnIndex("ecotaxe")));

                data.put("prd_date_created", Strings.getCurrentDatetime());

                // Update the promotion code
                if( products.getInt(products.getColumnIndex("cod")) > 0 ) {
                    data.put("prd_cod_id", products.getInt(products.getColumnIndex("cod")));
                }
                if( products.getInt(products.getColumnIndex("parent")) > 0 ) {
                    data.put("prd_parent_id", products.getInt(products.getColumnIndex("parent")));
                }
                if( products.getInt(products.getColumnIndex("child-line")) > 0 ) {
                    data.put("prd_childs_line_id", products.getInt(products.getColumnIndex("child-line")));
                }

                if( OrdProductsDb.getInstance().add_row(data) == -1 ) {
                    return -1;
                }

                // On ajoute le package
                if( col_id != null && col_id > 0 ) {
                    // The package choice (field 490) is copied to the same product and line on the
                    // new order.
                    FldObjValuesDb.getInstance().set(new_ord_id,prd_id,line_id,490,String.valueOf(col_id));
                }

                // personnalised price
                Boolean personalized_price = FldObjValuesDb.getInstance().getBoolean(src_ord_id,prd_id,line_id,491);
                // The personalized-price flag (field 491) is copied as 'Oui', so refresh() keeps
                // the copied price on that line.
                if( personalized_price != null && personalized_price == true ) {
                    FldObjValuesDb.getInstance().set(new_ord_id,prd_id,line_id,491,"Oui");
                }

                // Verrouillage de tarif ponctuel personnalisé
                Double tarif_perso_ttc = FldObjValuesDb.getInstance().getDouble(src_ord_id,prd_id,line_id,3257);
                // A positive value in field 3257 is copied to the new line.
                if( tarif_perso_ttc != null && tarif_perso_ttc > 0 ) {
                    FldObjValuesDb.getInstance().set(new_ord_id,prd_id,line_id,3257,String.valueOf(tarif_perso_ttc));
                }
            }
        }
        products.close();
        orders_.close();

        // Totals are recomputed once all the lines exist. This also adds the port line when the
        // new order passes the quick editable() check.
        update_totals(new_ord_id);

        return new_ord_id;
    }

    // Control of the synchronization, a "piece" means the order has been transmitted
    public Boolean is_sync_in_gescom(int ord_id, String piece) {
        // An empty piece, or 'TMP' followed by the id, means not transmitted. Example: order 42
        // with piece 'TMP42' returns false, and with piece 'A1001' it returns true.
        if(piece.equals("") || piece.equals("TMP"+ord_id)) {
            return false;
        }
        return true;
    }

    // Sync order
    public Boolean need_sync(int ord_id) {
        // The result is true only when exactly one row was updated.
        ContentValues data = new ContentValues();
        data.put("ord_id",ord_id);
        data.put("ord_need_sync",1);
        return (upd_row(data) == 1);
    }

    /**
     * Uses no grouping and no limit.
     */
    public List<FdvContentValues> get_average_totals(ArrayList<Integer> states, Date date_start, Date date_end, Integer seller_id, Integer usr_id, Integer ord_id, Boolean only_i_ref) {
        return get_average_totals(states , date_start, date_end,seller_id,usr_id,ord_id,only_i_ref,"");
    }

    public List<FdvContentValues> get_average_totals(ArrayList<Integer> states, Date date_start, Date date_end, Integer seller_id, Integer usr_id, Integer ord_id, Boolean only_i_ref, String group_by) {
        return get_average_totals(states, date_start, date_end,seller_id,usr_id,ord_id,only_i_ref,group_by,null);
    }
    /**
     * Rows are first built per order line in a subquery and then summed, grouped by period when
     * group_by is not empty. Each result holds the total HT and TTC, the purchase total, the
     * margin, one ord_date, the period and the comma-joined order ids.
     */
    public List<FdvContentValues> get_average_totals(ArrayList<Integer> states, Date date_start, Date date_end, Integer seller_id, Integer usr_id, Integer ord_id, Boolean only_i_ref, String group_by,Integer limit) {
        String col_qte = "op.prd_qte * CASE WHEN IFNULL(p.prd_sell_weight, 0)=1 THEN IFNULL(col_qte / " + ConfigDb.getInt("weight_col_calc_lines") + ", 1) ELSE IFNULL(col_qte, 1) END";

        String sql = "";
        sql += " select sum(prd_price_ht) as total_ht, sum(prd_price_ttc) as total_ttc, sum(purchase_avg) as purchase_avg, sum(marge) as marge, ord_date as date, period, group_concat(ord_id, ',') as ord_ids ";
        sql += "	from ( ";

        // Less the ecotaxe
        sql += "		select ";

        // month and all group by month-year, year by year, week by the week number only and day by
        // the day of the month only. Any other non-empty value groups by the full ord_date. Week
        // 05 of two different years therefore falls into one group.
        switch(group_by) {
            case "month":
                sql += " strftime('%m-%Y', ord_date) as period, ";
                break;
            case "year":
                sql += " strftime('%Y', ord_date) as period, ";
                break;
            case "week":
                sql += " strftime('%W', ord_date) as period, ";
                break;
            case "day":
                sql += " strftime('%d', ord_date) as period, ";
                break;
            case "all":
                sql += " strftime('%m-%Y', ord_date) as period,  ";
                break;
            default:
                sql += " ord_date as period, ";
                break;
        }
        // Line HT here is net of the product's ecotaxe from prd_products, times prd_qte with no
        // package factor, whereas marge uses the package-aware quantity.
        sql += "			ord_id, ( ( op.prd_price_ht - p.prd_ecotaxe ) *op.prd_qte) as prd_price_ht, ";
        sql += "			(op.prd_price_ttc*op.prd_qte) as prd_price_ttc, ";
        // Purchase amount net and without coating
        sql += "			CASE WHEN op.prd_purchase_avg IS NOT NULL THEN op.prd_purchase_avg ELSE IFNULL(p.prd_purchase_avg, op.prd_price_ht - p.prd_ecotaxe )*op.prd_qte END as purchase_avg, ";
        // Margin excluding ecotaxe and coating
        sql += "			( op.prd_price_ht - p.prd_ecotaxe - IFNULL(op.prd_purchase_avg, p.prd_purchase_avg) ) * " + col_qte + " as marge, ord_date ";

        sql += "		from ";
        sql += "			ord_products as op ";
        sql += "		join prd_products as p on op.prd_id = p.prd_id ";
        sql += "		join ord_orders on op.prd_ord_id = ord_id ";
        sql += "		join gu_users on usr_id = ord_usr_id ";
        // Product field 3784 is read in language 'fr'. Products with the value 'Oui' are left out
        // further down.
        sql += "		left join fld_object_values as fld on p.prd_id = fld.pv_obj_id_0 and 0=fld.pv_obj_id_1 and 0=fld.pv_obj_id_2 and 3784=fld.pv_fld_id and fld.pv_lng_code='fr' ";
        sql += "		left join fld_object_values as fld1 on ( prd_ord_id = fld1.pv_obj_id_0 and op.prd_id = fld1.pv_obj_id_1 and prd_line_id = fld1.pv_obj_id_2 ";
        sql += "				and IFNULL(fld1.pv_fld_id, 490) = 490 and IFNULL(fld1.pv_lng_code, '" + ConfigDb.getString("i18n_lng") + "') = '" + ConfigDb.getString("i18n_lng") + "' ) ";
        sql += " 		left join prd_colisage_types on IFNULL(fld1.pv_value, 0) = col_id ";
        sql += "		where ord_is_mask = 0 ";

        // Archive handling of 12 works as in get(Bundle); the caller's list loses the 12. A null
        // list means no state filter.
        if( states != null ) {
            Boolean archive_state = false;
            if( states.contains(12) ) {
                archive_state = true;
                states.remove(states.indexOf(12));
            }
            // New archive section
            if( archive_state == true && states.size() > 0 ) {
                sql += " and ( ord_date_archived is not null or ord_state_id in (" + Strings.join(states, ",") + ") ) ";
            } else if( archive_state == true ) {
                sql += " and ord_date_archived is not null ";
            } else if( states.size() > 0 ) {
                sql += " and ord_state_id in (" + Strings.join(states, ",") + ") ";
            }
        }

        // Dates
        if( date_start != null && !group_by.equals("all") ) {
            // The 'all' grouping ignores both date bounds.
            sql += " and ord_date >= '" + Strings.convertDateJavaToEN(date_start) + "' ";
        }
        if( date_end != null && !group_by.equals("all") ) {
            sql += " and ord_date <= '" + Strings.convertDateJavaToEN(date_end) + "' ";
        }

        // If the user is the seller
        if( seller_id > 0 ) {
            // When Const.get('stats_only_seller_orders') is 1, only orders recorded for that
            // seller count. Otherwise orders without a seller also count when the user's own
            // seller matches.
            if( Const.get("stats_only_seller_orders") == 1 ) {
                sql += " and ord_seller_id = " + seller_id;
            } else {
                sql += " and (ord_seller_id = " + seller_id + " or ( ord_seller_id is null and usr_seller_id = " + seller_id + " )) ";
            }
        }

        // user
        if( usr_id > 0 ) {
            sql += " and ord_usr_id = " + usr_id;
        }

        // Limit the query by order
        if( ord_id > 0 ) {
            sql += " and ord_id = " + ord_id;
        }

        // We exclude the products flagged with personalized prices sur le CA
        sql += " and (fld.pv_value is null or fld.pv_value!='Oui') ";

        if( ConfigDb.getListString("ca_prd_ref_exclude").size() > 0 ) {
            sql += " and op.prd_ref not in ('" + Strings.join(ConfigDb.getListString("ca_prd_ref_exclude"), "','") + "') ";
        }

        sql += "	) t1 ";
        // With an empty group_by, the outer select has aggregates and no grouping, so it returns
        // one row for all matching lines.
        if( !group_by.equals("") ) {
            sql += " group by period";
            sql += " order by date asc";
        }

        // A null limit means no limit.
        if( limit != null ) {
            sql += " limit " + limit;
        }

        return SqlFactory.queryList(sql);
    }

    // Compute the estimated delivery date of an order
    public Bundle get_date_livr(int ord_id) {
        // Starts from now and moves the date to the latest restocking date among lines that stock
        // cannot cover. It then applies the daily cutoff and skips unavailable days. Returns the
        // date string and is_real, which becomes false when any such line had no restocking date.
        if( ord_id <= 0 ) {
            return null;
        }
        Bundle bundle = new Bundle();
        bundle.putString("date","");
        bundle.putBoolean("is_real",true);

        // Retrieve the products of the array
        Date date_livr = new Date();
        Cursor products = OrdProductsDb.getInstance().get(ord_id);
        while( products.moveToNext() ) {
            // We don't take into account the delivery products
            if( ConfigDb.getListString("dlv_prd_references").contains(products.getString(products.getColumnIndex("ref"))) ) {
                // Port lines never delay delivery.
                continue;
            }

            // We are looking for child products
            ArrayList<Integer> childs = new ArrayList<Integer>();
            // Child products of the line are collected by its child-line id so ProductsDb can take
            // them into account for the restocking date.
            if( products.getInt(products.getColumnIndex("child-line")) > 0 ) {
                Bundle bundle_child = new Bundle();
                bundle_child.putInt("ord_id",ord_id);
                bundle_child.putInt("with_childs",-1);
                bundle_child.putInt("child_line",products.getInt(products.getColumnIndex("child-line")));
                Cursor childs_cursor = OrdProductsDb.getInstance().get(bundle_child);
                while( childs_cursor.moveToNext() ) {
                    childs.add(childs_cursor.getInt(childs_cursor.getColumnIndex("id")));
                }
                childs_cursor.close();
            }

            // We take the column into account
            double col_qte = products.getDouble(products.getColumnIndex("qte")) * products.getInt(products.getColumnIndex("col_qte"));

            // Products whose quantity can be fulfilled in stock don't increase the delivery time
            if( col_qte <= products.getDouble(products.getColumnIndex("stock")) ) {
                // A line needing 2 packages of 6 (12 units) with a stock of 15 is covered and
                // skipped. With a stock of 10, ProductsDb is asked for a restocking date.
                continue;
            }

            // We are looking for the delivery date of the article
            String date_stock = ProductsDb.getInstance().get_livr_stock(CursorDb.toFdvContentValues(products),childs);

            // No date found
            if( date_stock == null ) {
                bundle.putBoolean("is_real",false);
                continue;
            }
            // Only a later date replaces date_livr. A date that does not convert is ignored and
            // leaves is_real unchanged.
            Date date_fake = Strings.convertDateEnToJava(date_stock);
            // We have a date
            if( date_fake != null && date_livr.before(date_fake) ) {
                date_livr = date_fake;
            }
        }
        products.close();

        // Past the time limit, delivery cannot be today
        Calendar calendar = Calendar.getInstance();
        // The cutoff applies only while the date is still today. With the default limit of 12, a
        // computation at 14:xx moves to tomorrow, while one at 12:xx stays, because the test is
        // strictly greater. Restocking dates in the future are not affected.
        if( DateUtils.isToday(date_livr.getTime()) ) {
            calendar.setTime(date_livr);
            int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
            int time_cmd = ConfigDb.getInt("fdv_time_limit_ord_dlv",12);

            if( hourOfDay > time_cmd ) {
                calendar.add(Calendar.DAY_OF_YEAR, 1);
                date_livr = calendar.getTime();
            }
        }

        // We verify the date against holidays, expedition periods and events
        date_livr = get_date_livr_control(date_livr,0);

        // For this tenant, 2 days are added after the day checks, and the result is not checked
        // again.
        if( Const.TENANT.isHim("ccd9f2") ) {
            calendar.setTime(date_livr);
            calendar.add(Calendar.DAY_OF_YEAR, 2);
            date_livr = calendar.getTime();
        }

        bundle.putString("date",Strings.convertDateJavaToEN(date_livr,false));
        return bundle;
    }


    /**
     * Moves the date forward until it is not a disabled day, is an available expedition day and
     * EventsDb returns it unchanged, checking all three again after each move. Each call makes at
     * most one move. The recursion stops after 100 moves and returns the date reached.
     */
    private Date get_date_livr_control(Date date_livr,int count) {
        if( count > 100 ) {
            return date_livr;
        }

        Boolean loop = false;
        Calendar calendar = Calendar.getInstance();

        // We exclude the days off
        if( HolidaysDb.getInstance().isDayDisable(date_livr) ) {
            calendar.setTime(date_livr);
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            date_livr = calendar.getTime();
            loop = true;
        }

        // If the day is not available ex : Tuesday
        if( loop == false && ExpeditionPeriodsDb.getInstance().isDayAvailable(date_livr) == false ) {
            calendar.setTime(date_livr);
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            // Leaving an unavailable expedition day also resets the time to midnight, whereas the
            // holiday move keeps the time of day.
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            date_livr = calendar.getTime();
            loop = true;
        }

        // Date check on the calendar
        if( loop == false ) {
            // EventsDb may return a different date; it is then taken and checked again in the next
            // round.
            Date date_livr_free = EventsDb.getInstance().getFreeDate(date_livr);
            if( !date_livr_free.equals(date_livr) ) {
                loop = true;
                date_livr = date_livr_free;
            }
        }
        if( loop ) {
            return get_date_livr_control(date_livr, count + 1);
        } else {
            return date_livr;
        }
    }

    // Refresh an order (product synchronization)
    public Boolean refresh(int ord_id) {
        // Reprices every line of an order, children included, for its user and price category,
        // then recomputes the totals. The order must pass the quick editable() check and not be
        // archived. ord_in_refresh is 1 while this runs, which is what is_in_refresh reports.
        if( !editable(ord_id) ) {
            return false;
        }

        Cursor orders = get(ord_id);
        if( orders.getCount() == 0 ) {
            return false;
        }
        orders.moveToFirst();

        // We do not refresh archive orders
        if( orders.getString(orders.getColumnIndex("date_archived")) != null ) {
            return false;
        }

        // Flag the order as being refreshed
        SqlFactory.sql("update ord_orders set ord_in_refresh=1 where ord_id=" + ord_id);

        // Default Price Category
        int default_prc_id = ConfigDb.getInt("default_prc_id");
        if( orders.getInt(orders.getColumnIndex("usr_prc_id")) > 0 ) {
            default_prc_id = orders.getInt(orders.getColumnIndex("usr_prc_id"));
        }

        //Retrieve all products
        int usr_id = orders.getInt(orders.getColumnIndex("user"));
        Bundle bundle = new Bundle();
        bundle.putInt("ord_id",ord_id);
        bundle.putInt("with_childs",1);
        Cursor products = OrdProductsDb.getInstance().get(bundle);
        while( products.moveToNext() ) {
            // Retrieving the product details
            Integer prd_id = products.getInt(products.getColumnIndex("id"));
            Integer line_id = products.getInt(products.getColumnIndex("line"));

            bundle = new Bundle();
            bundle.putInt("id",prd_id);
            bundle.putInt("usr",usr_id);
            Cursor products_db = ProductsDb.getInstance().get(bundle);
            // A line whose product is not returned by ProductsDb.get for this user is deleted,
            // except the port product, which keeps its line.
            if( products_db == null || products_db.getCount() == 0 ) {
                // The product no longer exists, the line is removed unless it is the port product
                if( ProductsDb.getInstance().is_port(products.getInt(products.getColumnIndex("id"))) == false ) {
                    OrdProductsDb.getInstance().delete(ord_id, prd_id, line_id);
                }
                products_db.close();
                continue;
            }
            products_db.moveToFirst();

            // The price is forced
            Boolean dont_use_price = false;
            // The price is kept, and only the reference and name refreshed, in four cases: the
            // line has a personalized price (field 491), the order is in state 26, it is a child
            // line priced 0, or it was added by a promotion (prd_cod_id). For the port product
            // even the name is kept.
            Boolean personalized_price = FldObjValuesDb.getInstance().getBoolean(ord_id,prd_id,line_id,491);
            if( (personalized_price != null && personalized_price) || orders.getInt(orders.getColumnIndex("state_id")) == 26 ) {
                dont_use_price = true;
            }

            // Its' a child product
            if( dont_use_price == false && products.getInt(products.getColumnIndex("parent")) > 0 ) {
                if( products.getDouble(products.getColumnIndex("price_ht")) == 0 ) {
                    dont_use_price = true;
                }
            }
            // Entered by the promotions it does not have its products re-recovered
            if( dont_use_price == false && products.getInt(products.getColumnIndex("cod")) > 0 ) {
                dont_use_price = true;
            }

            // Only the reference and the name are updated
            if( dont_use_price ){
                String sql = "";
                // Values are escaped with DatabaseUtils.sqlEscapeString because they are
                // concatenated into the statement.
                sql += "update ord_products set prd_ref=" + DatabaseUtils.sqlEscapeString(String.valueOf(products_db.getString(products_db.getColumnIndex("ref")))) + " ";
                if( ProductsDb.getInstance().is_port(products.getInt(products.getColumnIndex("id"))) == false ){
                    sql += ", prd_name=" + DatabaseUtils.sqlEscapeString(products_db.getString(products_db.getColumnIndex("name"))) + " ";
                }
                sql += "where ";
                sql += "prd_ord_id=" + ord_id + " ";
                sql += "and prd_id=" + prd_id + " ";
                sql += "and prd_line_id=" + line_id + " ";
                SqlFactory.sql(sql);
            }
            else{
                // We try to retrieve the package
                Integer col_id = FldObjValuesDb.getInstance().getInteger(ord_id, prd_id, line_id, 490);
                // A missing or non-positive package means no package (0) for the price lookup.
                if( col_id == null || col_id <= 0 ) {
                    col_id = 0;
                }

                // The quantity of the line must be taken into account
                Double qte = products.getDouble(products.getColumnIndex("qte"));

                // Update the price of the product
                Double prd_price_ttc = products.getDouble(products.getColumnIndex("price_ttc"));
                Double prd_price_ht = products.getDouble(products.getColumnIndex("price_ht"));

                Double tva_rate = products.getDouble(products.getColumnIndex("tva_rate"));

                // Retrieve the price of the product
                bundle = ProductsDb.getInstance().get_price(
                        prd_id, // id
                        Integer.valueOf(usr_id), // usr
                        Integer.valueOf(default_prc_id), // prc
                        Integer.valueOf(ord_id),
                        qte,
                        col_id // Column qte
                );

                // A null price bundle keeps the line's current prices, and a missing VAT rate
                // becomes 1.2.
                if( bundle != null ) {
                    prd_price_ht = bundle.getDouble("price_ht");
                    tva_rate = bundle.getDouble("tva_rate");
                    prd_price_ttc = bundle.getDouble("price_ttc");
                }
                if( tva_rate == null ) {
                    tva_rate = 1.2;
                }

                // Determine if the price category is eligible for an entry in the history
                bundle = PricesDb.getInstance().promotions_get(prd_id, usr_id,qte, col_id);

                // A promotional price from the price history replaces the computed one only when
                // it is lower, and then brings its own VAT and TTC. Example: catalog price 10.00
                // and history price 8.50 give 8.50.
                if( bundle != null ) { // prices_history table
                    // We keep the lowest price
                    if( bundle.getDouble("price_ht") < prd_price_ht ) {
                        prd_price_ht = bundle.getDouble("price_ht");
                        tva_rate = bundle.getDouble("tva_rate");
                        prd_price_ttc = bundle.getDouble("price_ttc");
                    }
                }
                // Prepare order data
                ContentValues data_update = new ContentValues();
                data_update.put("prd_ord_id",ord_id);
                data_update.put("prd_id",prd_id);
                data_update.put("prd_line_id",line_id);

                data_update.put("prd_ref",products_db.getString(products_db.getColumnIndex("ref")));
                data_update.put("prd_name",products_db.getString(products_db.getColumnIndex("name")));
                data_update.put("prd_ecotaxe",products_db.getDouble(products_db.getColumnIndex("ecotaxe")));
                data_update.put("prd_price_ht",prd_price_ht);
                data_update.put("prd_price_ttc",prd_price_ttc);
                data_update.put("prd_tva_rate",tva_rate);

                OrdProductsDb.getInstance().upd_row(data_update);
            }
            products_db.close();
        }
        products.close();

        // All updated, we can refresh the order amounts
        update_totals(ord_id);
        // Totals are recomputed before the flag is cleared, so is_in_refresh stays true through
        // update_totals and its port refresh.
        orders.close();

        // Returns to 0 so that the prices are refreshed again
        SqlFactory.sql("update ord_orders set ord_in_refresh=0 where ord_id=" + ord_id);

        return true;
    }

    // To change number
    public Boolean switch_id(int old_ord_id, int new_ord_id, Boolean no_sync) throws Exception {
        // Renumbers an order and every row that points to it. After each step, the step number is
        // stored in SyncDb's switch table, so a call that threw can be repeated and resumes at the
        // first unfinished step; -1 means no switch is in progress. Returns true, or throws with a
        // message naming the table that failed.
        if( old_ord_id == new_ord_id ) {
            return true;
        }
        int gs_new_ord_id = new_ord_id;
        // We retrieve a new order number
        if( gs_new_ord_id == 0 ) {
            // A new_ord_id of 0 asks for max(ord_id)+1, but the id stored in the switch table is
            // used afterwards, so a resumed call targets the same number as the first attempt.
            gs_new_ord_id = SqlFactory.scalarInt("select max(ord_id) from " + this.table_name) + 1;
        }

        Tools.verbose("Sync switch old_ord_id " + old_ord_id + " - new_ord_id " + gs_new_ord_id + " start");
        // Retrieve action
        int action = SyncDb.getInstance().get_switch_action(this.cls_id,old_ord_id,0,0);

        // Insert the table switch and if action = 0 we start the process
        if( action == -1 ) {
            // Step -1 registers the switch with its target id and the no_sync flag, then falls
            // through to step 0 in the same call.
            SyncDb.getInstance().set_switch(this.cls_id,old_ord_id,0,0,gs_new_ord_id,0,0,no_sync);
            ++action;
        }

        if( action == 0 ) {
            // If we switch an order lock, we stop
            if( islock(old_ord_id) ) {
                // A locked order stops the switch before anything changes. Step 0 is not advanced,
                // so the next call checks the lock again.
                throw new Exception("Commande locké switch entamé");
            }
            SyncDb.getInstance().set_switch_action(this.cls_id,old_ord_id,0,0,++action);
        }

        // With new_ord_id 0, the target recorded in the switch table overrides the max+1 guess
        // computed above.
        if( new_ord_id == 0 ){
            // we use the same new_id to avoid it to be switch
            List<FdvContentValues> switch_values = SyncDb.getInstance().get_switch(this.cls_id,old_ord_id,0,0);
            if( switch_values.size() > 0 ) {
                gs_new_ord_id = switch_values.get(0).getAsInteger("new_obj_0");
            } else {
                throw new Exception("Soucis sur la table de switch ?");
            }
        }


        // We hide the current order
        if( action == 1 ) {
            // Step 1 masks the old row, so exists() and get() ignore it while its dependent rows
            // are moved.
            SqlFactory.sql("update " + this.table_name + " set ord_is_mask=1 where ord_id=" + old_ord_id);
            SyncDb.getInstance().set_switch_action(this.cls_id,old_ord_id,0,0,++action);
        }

        // Sécuriser le new_id
        if( action == 2 ) {
            // We look for an order with the new order number
            Cursor orders = SqlFactory.query("select 1 from ord_orders where ord_id=" + gs_new_ord_id);

            // If we find an order
            if( orders != null && orders.getCount() > 0 ) {
                // If the new order is lock we do not continue otherwise we switch the number
                if( islock(gs_new_ord_id) ) {
                    // Step 2 frees the target id. An unlocked order already using it is itself
                    // renumbered, recursively, to a fresh get_new_ord_id value with no_sync true;
                    // a locked one stops the switch.
                    throw new Exception("Lock sur new_id");
                }
                // we switch the order which was the new order to an unused number
                switch_id(gs_new_ord_id, get_new_ord_id(), true);
            }
            orders.close();
            SyncDb.getInstance().set_switch_action(this.cls_id,old_ord_id,0,0,++action);
        }

        // Replace the order numbers in the products
        if( action == 3) {
            // Steps 3 to 11 repoint one table each: order lines, signatures, order field values
            // (class 4), line field values (class 8), the order row itself, sync rows, history,
            // the search cache and object notes. Only -1 counts as failure, so zero updated rows
            // is accepted.
            ContentValues data = new ContentValues();
            data.put("prd_ord_id",gs_new_ord_id);
            long count = SqlFactory.update("ord_products",data,"prd_ord_id = " + old_ord_id);
            if( count == -1 ){
                throw new Exception("Erreur de changement dans la table ord_products : old_id : " + old_ord_id + ":new_id:" + gs_new_ord_id);
            }
            SyncDb.getInstance().set_switch_action(this.cls_id,old_ord_id,0,0,++action);
            Tools.verbose("Sync switch old_ord_id " + old_ord_id + " - new_ord_id " + gs_new_ord_id + " ord_products ok");
        }

        // Replace the order numbers in the signatures
        if( action == 4) {
            ContentValues data = new ContentValues();
            data.put("sig_ord_id", gs_new_ord_id);
            long count = SqlFactory.update("ord_orders_signature", data, "sig_ord_id = " + old_ord_id);
            if( count == -1 ) {
                throw new Exception("Erreur de changement dans la table ord_orders_signature : old_id : " + old_ord_id + ":new_id:" + gs_new_ord_id);
            }
            SyncDb.getInstance().set_switch_action(this.cls_id,old_ord_id,0,0,++action);
            Tools.verbose("Sync switch old_ord_id " + old_ord_id + " - new_ord_id " + gs_new_ord_id + " ord_orders_signatures ok");
        }

        // Replace the order numbers in the field values of the order
        if( action == 5 ) {
            // Replace the id in the object
            FldObjValuesDb.getInstance().switch_id(this.cls_id,old_ord_id,0,0,gs_new_ord_id,0,0);
            SyncDb.getInstance().set_switch_action(this.cls_id,old_ord_id,0,0,++action);
            Tools.verbose("Sync switch old_ord_id " + old_ord_id + " - new_ord_id " + gs_new_ord_id + " fld_object orders ok");
        }

        // Replace the order numbers in the field values of the order products
        if( action == 6 ) {
            // Replace the id in the object
            FldObjValuesDb.getInstance().switch_id(8,old_ord_id,0,0,gs_new_ord_id,0,0);
            SyncDb.getInstance().set_switch_action(this.cls_id,old_ord_id,0,0,++action);
            Tools.verbose("Sync switch old_ord_id " + old_ord_id + " - new_ord_id " + gs_new_ord_id + " fld_object ord_products ok");
        }

        if( action == 7 ) {
            ContentValues data = new ContentValues();
            data.put("ord_id",gs_new_ord_id);
            long count = SqlFactory.update(this.table_name,data,"ord_id = " + old_ord_id);
            if( count == -1 ) {
                throw new Exception("Erreur de changement dans la table " + this.table_name + " old_id : " + old_ord_id + ":new_id:" + gs_new_ord_id);
            }
            SyncDb.getInstance().set_switch_action(this.cls_id,old_ord_id,0,0,++action);
            Tools.verbose("Sync switch old_ord_id " + old_ord_id + " - new_ord_id " + gs_new_ord_id + " ord_orders ok");
        }

        // Step added to check if the quotation exists
        Cursor cursor = SqlFactory.query("select 1 from ord_orders where ord_id=" + gs_new_ord_id);
        // After the order row has moved, the target id must exist. If the order has disappeared,
        // the switch stops here with its step kept, so a retry stops here as well.
        if( cursor == null || cursor.getCount() == 0 ) {
            throw new Exception("le devis a peut être été switché mais il était vide et à été supprimé entre temps. old_id : " + old_ord_id + ":new_id:" + gs_new_ord_id);
        }
        cursor.close();

        // Step 8 repoints the queued sync entries of this class, so pending changes follow the
        // order to its new id.
        if( action == 8 ) {
            // Same for the id in the synchronization table
            ContentValues data = new ContentValues();
            data.put("sync_obj_0",gs_new_ord_id);
            long count = SqlFactory.update("sync",data,"sync_cls_id=" + this.cls_id + " and sync_obj_0 = " + old_ord_id);
            if( count == -1 ) {
                throw new Exception("Erreur de changement dans la table de sync old_id : " + old_ord_id + ":new_id:" + gs_new_ord_id);
            }
            SyncDb.getInstance().set_switch_action(this.cls_id,old_ord_id,0,0,++action);
        }

        if( action == 9) {
            // Same for the history
            ContentValues data = new ContentValues();
            data.put("h_obj_0",gs_new_ord_id);
            long count = SqlFactory.update("history",data,"h_cls_id=" + this.cls_id + " and h_obj_0 = " + old_ord_id);
            if( count == -1 ) {
                throw new Exception("Erreur de changement dans la table de history : old_id : " + old_ord_id + ":new_id:" + gs_new_ord_id);
            }
            SyncDb.getInstance().set_switch_action(this.cls_id,old_ord_id,0,0,++action);
        }

        // Change order in search cache
        if( action == 10 ) {
            ContentValues data = new ContentValues();
            data.put("sc_obj_id_0",gs_new_ord_id);
            data.put("sc_text_2",gs_new_ord_id);
            long count = SqlFactory.update("search_cache",data,"sc_cls_id=" + this.cls_id + " and sc_obj_id_0 = " + old_ord_id);
            if( count == -1 ) {
                throw new Exception("Erreur de changement dans la table de search_cache : old_id : " + old_ord_id + ":new_id:" + gs_new_ord_id);
            }
            SyncDb.getInstance().set_switch_action(this.cls_id,old_ord_id,0,0,++action);
        }

        // replace the order numbers in the object notes
        if( action == 11 ) {
            ContentValues data = new ContentValues();
            data.put("ono_obj_id_0", gs_new_ord_id);
            long count = SqlFactory.update("fld_object_notes", data, "ono_cls_id=" + this.cls_id + " and ono_obj_id_0 = " + old_ord_id);
            if( count == -1 ) {
                throw new Exception("Erreur de changement dans la table de obj note : old_id : " + old_ord_id + ":new_id:" + gs_new_ord_id);
            }
            SyncDb.getInstance().set_switch_action(this.cls_id, old_ord_id, 0, 0, ++action);
        }

        // When all steps are done, the switch marker goes back to -1 and the new row is unmasked,
        // since the row moved in step 7 still carries the mask from step 1. Listeners for
        // 'OrderFragment-switch-' followed by the old id then receive the new id.
        SyncDb.getInstance().set_switch_action(this.cls_id,old_ord_id,0,0,-1);
        SqlFactory.sql("update ord_orders set ord_is_mask=0 where ord_id=" + gs_new_ord_id);
        Tools.verbose("Sync switch old_ord_id " + old_ord_id + " - new_ord_id " + gs_new_ord_id + " end");

        //Signal the new value
        Bundle broadcast_data = new Bundle();
        broadcast_data.putInt("new_id",gs_new_ord_id);
        Tools.sendBroadcast("OrderFragment-switch-" + old_ord_id,broadcast_data);
        return true;
    }

    // Retrieve the order reference
    public String getRef(FdvContentValues order) {
        // Example: piece 'A1' with ref 'X' gives 'A1 / X'; an empty piece with ref 'X' gives 'X';
        // both empty give the order id.
        String ref = order.getAsString("piece");
        String tmp = order.getAsString("ref");
        String id = order.getAsString("id");
        if( !ref.equals("") ) {
            if( !tmp.equals("") ) {
                ref += " / " + tmp;
            }
        } else if( !tmp.equals("") ) {
            ref = tmp;
        } else {
            ref = id;
        }
        return ref;
    }

    // Update the promotions attached to an order
    public Boolean refresh_promotions(int ord_id,int pmt_id,Boolean force_update) {
        // Applies self-acting promotion codes, or the code pmt_id, to the order lines, then
        // applies the port-type codes (type 9) to line prices. Type 3 adds an offered product,
        // type 5 adds free units and type 4 reprices units by their position. Totals are
        // recomputed only when something set update, or force_update was given. Returns false when
        // an offer insert or a port price lookup fails.
        Tools.promolog("---------------------- debugpromo : refresh_promotions : start");

        boolean update = force_update;

        // Promotion types which are not applied here
        ArrayList<Integer> exclude_types = new ArrayList<>();
        // Types 2, 7 and 9 are left out of the first list. Type 9 codes are fetched separately
        // below, and 2 and 7 are among the types update_totals applies to the totals.
        exclude_types.add(2);
        exclude_types.add(7);
        exclude_types.add(9);

        List<FdvContentValues> promotion_codes = new ArrayList<>();
        // Without a given code, the codes applying by themselves are retrieved
        if( pmt_id <= 0 ){
            // We retrieve the codes
            Bundle bundle = new Bundle();
            // Without a pmt_id, only self-acting codes of types 3, 5 and 4 are loaded.
            bundle.putBoolean("self_action",true);
            bundle.putIntegerArrayList("types",new ArrayList<Integer>(){{
                add(3);
                add(5);
                add(4);
            }});
            bundle.putIntegerArrayList("exclude_types",exclude_types);
            promotion_codes = PmtCodesDb.getInstance().get(bundle);
        } else {
            // Apply the promotion code
            Bundle bundle = new Bundle();
            bundle.putInt("id",pmt_id);
            bundle.putIntegerArrayList("exclude_types",exclude_types);
            promotion_codes = PmtCodesDb.getInstance().get(bundle);
        }

        // We isolate the port promotions in another list
        List<FdvContentValues> promotion_codes_ports = new ArrayList<>();
        Bundle bundle = new Bundle();
        bundle.putBoolean("self_action",true);
        bundle.putIntegerArrayList("types",new ArrayList<Integer>(){{
            add(9);
        }});
        // Self-acting port codes are loaded whether or not a pmt_id was given.
        promotion_codes_ports = PmtCodesDb.getInstance().get(bundle);

        Tools.promolog("debugpromo : refresh_promotions : start : nbpromo " + promotion_codes.size());

        // Retrieve products from the order
        HashMap<Integer, Integer> line_products = new HashMap<Integer, Integer>();
        Cursor line_products_with_promo = null;

        // The line query, which leaves out port references, runs only when some code was found.
        // line_products maps a product id to its cursor position; when a product appears on
        // several lines, the last position wins.
        if((promotion_codes.size() > 0) || (promotion_codes_ports.size() > 0) ){
            String sql = "";
            sql += "select ";
            sql += "	op.prd_id as id, op.prd_ref as ref, op.prd_line_id as line, op.prd_name as name, op.prd_cod_id as cod, op.prd_qte as qte, ";
            sql += "	op.prd_price_ht as price_ht, op.prd_tva_rate as tva_rate, p.prd_follow_stock as follow_stock ";
            sql += "from ord_products as op ";
            sql += "join prd_products as p on op.prd_id=p.prd_id ";
            sql += "where ";
            sql += "	op.prd_ord_id=" + ord_id + " ";
            sql += "and op.prd_ref not in ('" + Strings.join(ConfigDb.getListString("dlv_prd_references"), "','") + "') ";
            line_products_with_promo = SqlFactory.query(sql);

            // We put the positions in a hashmap so that we can move to the product we are looking for
            if( line_products_with_promo.getCount() > 0 ) {
                while(line_products_with_promo.moveToNext()) {
                    line_products.put(line_products_with_promo.getInt(line_products_with_promo.getColumnIndex("id")),line_products_with_promo.getPosition());
                }
            }
        }

        if( promotion_codes.size() > 0 ) {
            for(int i = 0;i< promotion_codes.size();i++) {
                FdvContentValues code_single = promotion_codes.get(i);
                // The type of promo
                int promo = code_single.getAsInteger("type");

                Tools.promolog("debugpromo : refresh_promotions : while " + code_single.getAsInteger("id")+" : promo "+promo);
                // Verify if the promo code is applicable
                if( PmtCodesDb.getInstance().is_applicable(code_single,ord_id) ) {

                    Tools.promolog("debugpromo : refresh_promotions : while " + code_single.getAsInteger("id")+" : promo "+promo+" : applicable");
                    // Retrieve the offers from the code
                    Cursor codes_offers = PmtOffersDb.getInstance().get(code_single.getAsInteger("id"));

                    if( codes_offers.getCount() != 0 ) {

                        Tools.promolog("debugpromo : refresh_promotions : while " + code_single.getAsInteger("id")+" : promo "+promo+" : applicable : offers");
                        // Promotions working on the order lines need products in the order
                        if( ((promo == 5) || (promo == 4))
                                && ((line_products_with_promo == null) || (line_products_with_promo.getCount() <= 0)) ) {
                            // Types 4 and 5 need at least one non-port line; type 3 can still run
                            // without one.
                            continue;
                        }

                        Tools.promolog("debugpromo : refresh_promotions : while " + code_single.getAsInteger("id")+": promo "+promo+" : applicable : offers : ligneprdok");

                        switch(promo) {
                            case 3:
                                Tools.promolog("debugpromo : refresh_promotions : type prd ");
                                codes_offers.moveToFirst();
                                // Only a code whose offer yields exactly one product is handled.
                                // The granted quantity is the offer qty times conditions_apply,
                                // which is 1 with one_by_cart and otherwise the count returned by
                                // PmtCodesDb; a count of 0 or less skips the code.
                                Boolean prd_in_cart = codes_offers.getInt(codes_offers.getColumnIndex("prd_in_cart")) == 1;
                                Boolean one_by_cart = codes_offers.getInt(codes_offers.getColumnIndex("one_by_cart")) == 1;
                                Cursor offer_products = PmtOffersDb.getInstance().products_get(code_single.getAsInteger("id"), codes_offers.getInt(codes_offers.getColumnIndex("id")), prd_in_cart ? ord_id : 0);
                                if( offer_products != null && offer_products.getCount() == 1 ) {
                                    offer_products.moveToFirst();
                                    // Number of times the offer is granted
                                    int conditions_apply;
                                    if( !one_by_cart ) {
                                        conditions_apply = PmtCodesDb.getInstance().conditions_apply(code_single.getAsInteger("id"), ord_id, true);
                                        if( conditions_apply <= 0 ) {
                                            continue;
                                        }
                                    } else {
                                        conditions_apply = 1;
                                    }
                                    // We verify the stock
                                    if( ProductsDb.getInstance().is_follow_stock(offer_products.getInt(offer_products.getColumnIndex("prd_id"))) && code_single.getAsInteger("available_stocks") == 1 ) {
                                        // When the product follows stock and the code requires
                                        // available stock, the main deposit's quantity minus its
                                        // prepared quantity must cover the existing line quantity
                                        // plus the granted quantity. Example: stock 10 and prepa 3
                                        // give 7; a line of 5 plus 2 granted gives 7, so the offer
                                        // is added.
                                        Cursor stock_cursor = ProductsDb.getInstance().dps_stocks_get(offer_products.getInt(offer_products.getColumnIndex("prd_id")), PrdDepositsDb.getInstance().get_main());
                                        int available_qte;
                                        if( stock_cursor.getCount() > 0 ) {
                                            stock_cursor.moveToFirst();
                                            available_qte = stock_cursor.getInt(stock_cursor.getColumnIndex("qte")) - stock_cursor.getInt(stock_cursor.getColumnIndex("prepa"));
                                        } else {
                                            available_qte = 0;
                                        }
                                        stock_cursor.close();
                                        if( line_products_with_promo != null ) {
                                            line_products_with_promo.moveToPosition(line_products.get(offer_products.getInt(offer_products.getColumnIndex("prd_id"))));
                                            if( available_qte < line_products_with_promo.getDouble(line_products_with_promo.getColumnIndex("qte")) + offer_products.getInt(offer_products.getColumnIndex("qty")) * conditions_apply ) {
                                                continue;
                                            }
                                        }
                                    }
                                    Tools.promolog("debugpromo : refresh_promotions : type prd : add offer");
                                    // A failed add_offer ends the whole refresh with false, before
                                    // the port promotions and the totals update.
                                    if( OrdProductsDb.getInstance().add_offer(ord_id, offer_products.getInt(offer_products.getColumnIndex("prd_id")), code_single.getAsInteger("id"), offer_products.getInt(offer_products.getColumnIndex("qty")) * conditions_apply, true) == -1 ) {
                                        return false;
                                    }
                                }
                                break;
                            case 5:
                                Tools.promolog("debugpromo : refresh_promotions : type buyx ");
                                // There is a priori only one offer
                                codes_offers.moveToFirst();

                                line_products_with_promo.moveToPosition(-1);
                                while(line_products_with_promo.moveToNext()) {
                                    int prd_id = line_products_with_promo.getInt(line_products_with_promo.getColumnIndex("id"));
                                    Double qte = line_products_with_promo.getDouble(line_products_with_promo.getColumnIndex("qte"));
                                    Integer cod_id = line_products_with_promo.getInt(line_products_with_promo.getColumnIndex("cod"));

                                    // A line qualifies when its product is included, it has at
                                    // least buy_x units, and it is not already tied to this code
                                    // or to its parent. It then receives floor(qte / buy_x) x
                                    // free_y free units, at least free_y. Example: 7 units with
                                    // buy 3 get 1 give floor(7/3) = 2 free units.
                                    Integer nb_to_buy = codes_offers.getInt(codes_offers.getColumnIndex("buy_x"));
                                    Integer nb_free = codes_offers.getInt(codes_offers.getColumnIndex("free_y"));

                                    // We check that the required quantity is met and that the promotion has not been attached to it
                                    if( PmtCodesDb.getInstance().products_is_included(code_single,prd_id) && !(qte < nb_to_buy) && !cod_id.equals(code_single.getAsInteger("id")) && (!(code_single.getAsInteger("parent") > 0) || !cod_id.equals(code_single.getAsInteger("parent"))) ) {
                                        int nb_off_gratuit = new Double(Math.floor(qte / nb_to_buy)).intValue();
                                        if( nb_off_gratuit < 1 ) {
                                            nb_off_gratuit = 1;
                                        }
                                        nb_off_gratuit = nb_off_gratuit * nb_free;

                                        // We verify the stock
                                        if( line_products_with_promo.getInt(line_products_with_promo.getColumnIndex("follow_stock")) == 1 && code_single.getAsInteger("available_stocks") == 1 ) {
                                            Cursor stock_cursor = ProductsDb.getInstance().dps_stocks_get(prd_id, PrdDepositsDb.getInstance().get_main());
                                            int available_qte = 0;
                                            if(stock_cursor != null && stock_cursor.getCount() > 0) {
                                                stock_cursor.moveToFirst();
                                                available_qte = stock_cursor.getInt(stock_cursor.getColumnIndex("qte")) - stock_cursor.getInt(stock_cursor.getColumnIndex("prepa"));
                                            }
                                            stock_cursor.close();

                                            // Not enough stock for the ordered and the free quantities
                                            if( qte + nb_off_gratuit > available_qte ) {
                                                // Short on stock, offers are granted one at a time
                                                // while the bought and free units both fit. Example:
                                                // 7 units, stock 8, buy 3 get 1. Round 1 keeps 3
                                                // bought and 1 free, round 2 keeps 6 and 2, and
                                                // round 3 needs 9 bought and stops. The remainder is
                                                // 7 - (6 + 2) = -1, so the line quantity becomes 6 +
                                                // (-1) = 5, with 2 free units.
                                                double qte_to_calc = qte;
                                                // Quantity to buy kept
                                                int x = 0;
                                                // Free quantity accumulated
                                                int y = 0;
                                                nb_off_gratuit = 0;

                                                boolean continue_loop = true;
                                                // We take as many offers as the ordered quantity and the stock allow
                                                while(continue_loop) {
                                                    qte_to_calc -= nb_to_buy;
                                                    int x_1 = nb_to_buy + x;
                                                    y = nb_free + y;

                                                    if( x_1 <= qte && (x_1 + y) <= available_qte ) {
                                                        x = x_1;
                                                        nb_off_gratuit = y;
                                                    }
                                                    // we get out of the loop
                                                    else {
                                                        continue_loop = false;
                                                    }
                                                }

                                                // The rest that we take into account
                                                qte_to_calc = qte - (x + nb_off_gratuit);

                                                // The quantity of the line is limited to what the stock allows
                                                OrdProductsDb.getInstance().upd( ord_id, prd_id, x + qte_to_calc, 0, 0 );

                                                // update order Need Sync
                                                update = true;
                                            }
                                        }

                                        // We update the free quantity for the offer concerned.
                                        OrdProductsDb.getInstance().add_free( ord_id, prd_id, 0.0, nb_off_gratuit, null, "", null, code_single.getAsInteger("id"));
                                    }
                                }
                                break;
                            case 4:
                                Tools.promolog("debugpromo : refresh_promotions : type reduct");

                                // Each included line is repriced to the average over its units,
                                // where unit number n gets the discount of any offer whose prd_pos
                                // is n. Example: unit price 10, quantity 3 and one offer at
                                // position 2 with 50% give units at 10, 5 and 10, so the line's
                                // unit price becomes 25/3, about 8.33.
                                line_products_with_promo.moveToPosition(-1);
                                while(line_products_with_promo.moveToNext()){
                                    Double promo_discount = null;
                                    int prd_id = line_products_with_promo.getInt(line_products_with_promo.getColumnIndex("id"));
                                    Double  qte = line_products_with_promo.getDouble(line_products_with_promo.getColumnIndex("qte"));

                                    Tools.promolog("debugpromo : refresh_promotions : type reduct : " + prd_id);

                                    if( PmtCodesDb.getInstance().products_is_included(code_single,prd_id) ) {
                                        // The base is get_price for Const.ord_usr_id, replaced by
                                        // a lower promotional price when there is one. A missing
                                        // or non-positive price skips the line.
                                        Bundle p = ProductsDb.getInstance().get_price(prd_id,Const.ord_usr_id);
                                        if( p == null || p.getDouble("price_ht") <= 0) {
                                            continue;
                                        }

                                        Tools.promolog("debugpromo : refresh_promotions : type reduct : " + prd_id + " : is include");

                                        // Attempt to find a price associated with the promotion to be more advantageous
                                        Bundle prices_history = PricesDb.getInstance().promotions_get(prd_id,Const.ord_usr_id);

                                        if( prices_history != null ) {
                                            if(p.getDouble("price_ht") > prices_history.getDouble("price_ht") ) {
                                                p.putDouble("price_ht",prices_history.getDouble("price_ht"));
                                            }
                                        }

                                        // If sold by weight
                                        if( ProductsDb.getInstance().get_is_selling_weight(prd_id) ){
                                            // We retrieve the net weight
                                            int weight = ProductsDb.getInstance().get_weight_net(prd_id);
                                            // For products sold by weight, the price is multiplied
                                            // by the net weight, or by the gross weight when the
                                            // net is 0, and divided by 1000; with neither weight
                                            // the line is skipped. Example: 12.00 with a net
                                            // weight of 250 gives 3.00.
                                            if( weight == 0) {
                                                weight = ProductsDb.getInstance().get_weight_brut(prd_id);
                                            }
                                            if( weight == 0 ) {
                                                continue;
                                            }

                                            p.putDouble("price_ht", ((p.getDouble("price_ht")* weight) / 1000));
                                        }

                                        // There is at least one offer in reduction
                                        Boolean has_promo = false;
                                        // Promo on the price of the product
                                        Double prd_price_ht = 0.0;
                                        // index of the product
                                        int prd_pos = 1;

                                        // The offers are not in the data of the order so we must re-run the qte order
                                        for( int i_2 = 1; i_2 <= qte; i_2++ ) {
                                            // We attempt to go through the offers
                                            codes_offers.moveToPosition(-1);
                                            // Sub prd_price
                                            Double sub_price = 0.0;
                                            // The discount is read as an int and divided by 100.0.
                                            // When several offers share a position, the last one
                                            // read wins.
                                            Boolean detected = false;
                                            while(codes_offers.moveToNext()) {
                                                // If the index of the product unit matches a position in the promotion
                                                if( codes_offers.getInt(codes_offers.getColumnIndex("prd_pos")) == prd_pos ) {
                                                    has_promo = true;
                                                    // Promo on the price of the product
                                                    sub_price = p.getDouble("price_ht") - (p.getDouble("price_ht") * ( codes_offers.getInt(codes_offers.getColumnIndex("discount")) / 100.0));
                                                    detected = true;
                                                    Tools.promolog("debugpromo : refresh_promotions : type reduct : " + prd_id + " : sub_total " + sub_price);
                                                }
                                            }

                                            // Promotions amount, no promotions so the unit price is taken into account
                                            prd_price_ht += (detected || (sub_price > 0) ) ? sub_price: p.getDouble("price_ht");
                                            Tools.promolog("debugpromo : refresh_promotions : type reduct : " + prd_id + " : total " + prd_price_ht);
                                            prd_pos++;
                                        }
                                        // Promotions to take into account
                                        if( has_promo ) {
                                            promo_discount = prd_price_ht / qte;
                                        }
                                    }

                                    Tools.promolog("debugpromo : refresh_promotions : type reduct : " + prd_id + " : upd_tarif " + promo_discount);

                                    // Promotion to update of the product
                                    if( (promo_discount != null) && (promo_discount != line_products_with_promo.getDouble(line_products_with_promo.getColumnIndex("price_ht"))) ) {
                                        // The line is rewritten with the averaged HT, a TTC from
                                        // its own VAT rate and the code id. refresh() keeps the
                                        // price of a line that carries a code id.
                                        ContentValues vals = new ContentValues();
                                        vals.put("prd_price_ht",promo_discount);
                                        vals.put("prd_price_ttc",promo_discount * line_products_with_promo.getDouble(line_products_with_promo.getColumnIndex("tva_rate")));
                                        vals.put("prd_cod_id",code_single.getAsInteger("id"));
                                        vals.put("prd_id",line_products_with_promo.getInt(line_products_with_promo.getColumnIndex("id")));
                                        vals.put("prd_line_id",line_products_with_promo.getInt(line_products_with_promo.getColumnIndex("line")));
                                        vals.put("prd_ord_id",ord_id);
                                        vals.put("prd_date_modified", Strings.getCurrentDatetime());
                                        Tools.promolog("debugpromo : refresh_promotions : type reduct : " + prd_id + " : update row ");
                                        OrdProductsDb.getInstance().upd_row(vals);
                                    }
                                }
                                break;
                            default:
                                break;
                        }

                        codes_offers.close();
                    }
                }
            }
        } // End of promotions per product

        if( promotion_codes_ports != null && promotion_codes_ports.size() > 0 ) {
            // For each port code that has offers, its first offer and its product ids are stored
            // together with the code's index, so they can be matched line by line.
            ArrayList<Bundle> promo_validated_for_ords = new ArrayList<Bundle>();

            // In the table we record the code and the offers to apply
            for(int i=0;i<promotion_codes_ports.size();i++) {
                FdvContentValues cod = promotion_codes_ports.get(i);
                Cursor offers_cursor = PmtOffersDb.getInstance().get(cod.getAsInteger("id"));

                if( offers_cursor.getCount() > 0 ) {
                    offers_cursor.moveToFirst();

                    // Recover products attached to the promo code
                    ArrayList<Integer> prd_ids = new ArrayList<Integer>();

                    List<FdvContentValues> products = PmtCodesDb.getInstance().products_get(cod,0);

                    if( products != null && products.size() > 0 ) {
                        for( int prd_id = 0; prd_id < products.size(); prd_id++){
                            FdvContentValues prd = products.get(prd_id);

                            prd_ids.add(prd.getAsInteger("prd_id"));
                        }
                    }
                    Bundle validated = new Bundle();
                    validated.putInt("cod_pos",i);
                    validated.putParcelable("offer", CursorDb.toFdvContentValues(offers_cursor).getValues());
                    validated.putIntegerArrayList("products",prd_ids);

                    promo_validated_for_ords.add(validated);
                }
                offers_cursor.close();
            }

            // Loop on order products
            if( line_products_with_promo != null && line_products_with_promo.getCount() > 0 ) {
                line_products_with_promo.moveToPosition(-1);
                while(line_products_with_promo.moveToNext()){
                    int prd_id = line_products_with_promo.getInt(line_products_with_promo.getColumnIndex("id"));
                    double  qte = line_products_with_promo.getDouble(line_products_with_promo.getColumnIndex("qte"));

                    // Flag exclude for shipping promotion
                    Boolean prd_is_excluded = FldObjValuesDb.getInstance().getBoolean(ord_id,prd_id,line_products_with_promo.getInt(line_products_with_promo.getColumnIndex("line")), 3395);
                    // Lines flagged with field 3395 are never given a port-code price.
                    if( prd_is_excluded != null && prd_is_excluded == true ) {
                        continue;
                    }

                    // We check in the promotion codes if the product is present and get the cheapest price for it
                    Double price = 0.0;
                    int cod_id = 0;

                    for(int i = 0;i<promo_validated_for_ords.size();i++) {
                        Bundle validated = promo_validated_for_ords.get(i);

                        // We look for the prd_id in the order lines
                        if( validated.getIntegerArrayList("products").contains(prd_id) ){
                            ContentValues data_offer = (ContentValues) validated.getParcelable("offer");
                            FdvContentValues code_single = promotion_codes_ports.get(validated.getInt("cod_pos"));

                            // Applicability is checked separately for each code and each matching
                            // line.
                            if( PmtCodesDb.getInstance().is_applicable(code_single, ord_id,null, new ArrayList<Integer>(prd_id)) ){
                                // promo price => prix ht, px ttc
                                Bundle promo_amount = null;
                                // Modes 0 and 2 price a single unit, while 1 and 3 pass the line
                                // quantity. Modes 0 and 1 use no user or category; 2 and 3 use
                                // Const.ord_usr_id with default_prc_id. Any other mode leaves
                                // promo_amount null.
                                int calc_type = ConfigDb.getInt("calc_promotions_type", 0);
                                // 0=> origin, no line price modification, 1=> line price modification and decoration calcul, 2=> place the standard price ie config.default_prc_id, 3=>calcul price determine by price category and decoration
                                if (calc_type == 0) {
                                    promo_amount = ProductsDb.getInstance().get_price(   //get price for promotion
                                            prd_id,// id
                                            0, // usr
                                            0, // prc
                                            0, // ord_id
                                            1.0, // Column qte
                                            0
                                    );
                                } else if (calc_type == 1) {
                                    promo_amount = ProductsDb.getInstance().get_price(   //get price for promotion
                                            prd_id,// id
                                            0, // usr
                                            0, // prc
                                            0, // ord_id
                                            qte, // Column qte
                                            0
                                    );
                                } else if (calc_type == 2) {
                                    promo_amount = ProductsDb.getInstance().get_price(   //get price for promotion
                                            prd_id,// id
                                            Const.ord_usr_id, // usr
                                            ConfigDb.getInt("default_prc_id"), // prc
                                            0, // ord_id
                                            1.0, // Column qte
                                            0
                                    );
                                } else if (calc_type == 3) {
                                    promo_amount = ProductsDb.getInstance().get_price(   //get price for promotion
                                            prd_id,// id
                                            Const.ord_usr_id, // usr
                                            ConfigDb.getInt("default_prc_id"), // prc
                                            0, // ord_id
                                            qte, // Column qte
                                            0
                                    );
                                }
                                // A missing price returns false at once, skipping the remaining
                                // lines, the cancellation of the order's code and the totals
                                // update.
                                Double prd_price_ht = (promo_amount != null) ? promo_amount.getDouble("price_ht") : null;
                                if( prd_price_ht == null ) {
                                    // No price found for the promo code cannot be applied
                                    return false;
                                }
                                // Amount to deduct
                                Double prd_price_ht_ecotaxe = 0.0;

                                // Type, amount or percentage
                                if( data_offer.getAsInteger("discount_type") == 0) {
                                    // Amount offers subtract the discount, percentage offers scale
                                    // the price, and results below 0 become 0. Example: a price of
                                    // 40 with 25% gives 30; with an amount of 50 it gives 0.
                                    Double discount = data_offer.getAsDouble("discount");
                                    prd_price_ht_ecotaxe = prd_price_ht - (discount != null ? discount : 0.0);
                                } else {
                                    prd_price_ht_ecotaxe = prd_price_ht * (1 - data_offer.getAsDouble("discount")/100);
                                }

                                prd_price_ht_ecotaxe = (prd_price_ht_ecotaxe < 0) ? 0: prd_price_ht_ecotaxe;
                                // If no price is kept yet or the price is lower, we override the price.
                                if( ( price == 0.0) || (price > prd_price_ht_ecotaxe) ) {
                                    // Across all matching codes the lowest resulting price wins. A
                                    // kept price of 0.0 counts as nothing kept yet, so a later
                                    // code can still replace it.
                                    price = prd_price_ht_ecotaxe;
                                    cod_id = data_offer.getAsInteger("cod_id");
                                }
                            }
                        }
                    }
                    // If the cod_id is not zero, so the price is applicable.
                    if( cod_id > 0 ) {
                        // The line gets the price, a TTC from its VAT rate, and a link in
                        // ord_products_promotions through promotions_add. update is set only when
                        // that link succeeds, although the price was already written.
                        ContentValues vals = new ContentValues();
                        vals.put("prd_price_ht",price);
                        vals.put("prd_price_ttc",price * line_products_with_promo.getDouble(line_products_with_promo.getColumnIndex("tva_rate")));
                        vals.put("prd_ord_id",ord_id);
                        vals.put("prd_id",prd_id);
                        vals.put("prd_line_id",line_products_with_promo.getInt(line_products_with_promo.getColumnIndex("line")));
                        vals.put("prd_date_modified", Strings.getCurrentDatetime());
                        OrdProductsDb.getInstance().upd_row(vals);

                        if( OrdProductsDb.getInstance().promotions_add(ord_id, prd_id,line_products_with_promo.getInt(line_products_with_promo.getColumnIndex("line")),cod_id) == false ){
                            continue;
                        }
                        update = true;
                    }
                }
            }
        }
        if( line_products_with_promo != null ) {
            line_products_with_promo.close();
        }

        // Cancel the promotion code of the order if it no longer applies
        int pmt = SqlFactory.scalarInt("select ord_pmt_id from ord_orders where ord_id = " + ord_id,0);
        // If the order's own code no longer applies and codes_cancel succeeds, the method returns
        // at once, skipping the totals update below.
        if( pmt > 0 ) {
            if( PmtCodesDb.getInstance().is_applicable(pmt, ord_id) == false ) {
                if( PmtCodesDb.getInstance().codes_cancel(pmt,ord_id) ) {
                    return true;
                }
            }
        }

        // We update the prices if there was a promotion.
        if( update ) {
            // Totals are recomputed only when a line changed or the caller forced it.
            getInstance().update_totals(ord_id);
        }

        Tools.promolog("debugpromo : refresh_promotions : end");
        return true;
    }

    // Calculation of the total weight
    public Double weight_get(int ord_id) {
        return weight_get(ord_id,"kg",false);
    }
    public Double weight_get(int ord_id,String unit) {
        return weight_get(ord_id,unit,false);
    }
    /**
     * Sums gross or net weight times quantity over the lines; non-positive weights add nothing.
     * The raw sum is divided by 1000 for 'kg' and any unknown unit, and kept for 'g'; both are
     * rounded to 2 decimals. Example: two lines of 500 x 3 and 0 give 1500, which is 1.5 in kg.
     */
    public Double weight_get(int ord_id,String unit,Boolean net_weight) {
        Double weight = 0.00;
        Double col_weight = 0.00;
        Cursor products = OrdProductsDb.getInstance().get(ord_id);
        while( products.moveToNext() ) {
            // The calculation is based on the prd_qte
            Double qte = products.getDouble(products.getColumnIndex("qte"));

            if( net_weight) {
                if( products.getDouble(products.getColumnIndex("weight_net")) > 0 ) {
                    weight += (products.getDouble(products.getColumnIndex("weight_net")) * qte);
                }
            } else {
                if( products.getDouble(products.getColumnIndex("weight")) > 0 ) {
                    weight += (products.getDouble(products.getColumnIndex("weight")) * qte);
                }
            }
        }
        products.close();

        // We add the packing
        if( ConfigDb.getInt("cmd_pourcent_packing") > 0 ) {
            // cmd_pourcent_packing adds a percentage before the unit conversion; a value of 10
            // turns 1500 into 1650.
            weight = weight * (1 + (new Integer(ConfigDb.getInt("cmd_pourcent_packing")).doubleValue()/100));
        }
        if( unit.equals("kg") ) {
            return Strings.round(Double.valueOf(weight/1000), 2);
        } else if( unit.equals("g") ) {
            return Strings.round(weight,2);
        }
        return Strings.round(Double.valueOf(weight/1000), 2);
    }

    // Check if the promotion is properly attached.
    public Boolean promotions_verified(int ord_id) {
        // Undoes promotion effects on the lines. Type 3 lines that no longer apply are removed,
        // all type 5 free lines are removed, and lines linked in ord_products_promotions are
        // repriced. The link table is then cleared, and refresh_promotions is called with force
        // set when such lines existed, so the totals get recomputed.
        if( ord_id <= 0 ) {
            return false;
        }

        String sql = "";
        // The union yields 1 when any line carries a code id or any promotion link exists for the
        // order.
        sql += "select 1 from ord_products where prd_ord_id=" + ord_id + " and IFNULL(prd_cod_id,'')!='' ";
        sql += "union ";
        sql += "select 1 from ord_products_promotions where opm_ord_id=" + ord_id;

        Boolean orders_refresh = false;
        // We check if a code is attached to the order lines
        if( SqlFactory.scalarInt(sql) == 1 ) {
            sql = "";
            sql += "select ";
            sql += "op.prd_id as id, op.prd_ref as ref, op.prd_line_id as line, op.prd_name as name, op.prd_cod_id as cod, op.prd_qte as qte, op.prd_price_ht as price_ht, p.prd_follow_stock as follow_stock, ";
            sql += "(op.prd_price_ht * op.prd_qte) as total_ht, (op.prd_price_ht * op.prd_tva_rate * op.prd_qte) as total_ttc, hp.prd_parent_id as parent, op.prd_tva_rate as tva_rate, p.prd_ecotaxe as ecotaxe, ";
            sql += "IFNULL(p.prd_weight_net, p.prd_weight) as weight_net, ifnull(p.prd_sell_weight, 0) as sell_weight, o.ord_usr_id as usr_id, ";
            sql += "o.ord_state_id as state_id ";
            sql += "from ord_products as op ";
            sql += "join ord_orders as o on op.prd_ord_id = o.ord_id ";
            sql += "join prd_products as p on op.prd_id=p.prd_id ";
            sql += "left join prd_hierarchy as hp on p.prd_id=hp.prd_child_id ";
            sql += "where op.prd_ord_id=" + ord_id + " ";
            sql += "and op.prd_ref not in ('" + Strings.join(ConfigDb.getListString("dlv_prd_references"), "','") + "') ";
            Cursor cursor = SqlFactory.query(sql);
            if( cursor.getCount() > 0 ) {
                // The calculations must be executed only once for optimisation purposes
                Boolean loop = false;
                // The price category, the rounding flag and the weight divisor are read once, at
                // the first line that needs repricing.
                int prc_id = 0;
                int col_qte = 0;
                // If the col_qte setting is defined then we take it otherwise it takes 1000 because the weight of the products already takes the packing into account
                Boolean round_ttc = false;
                int round_ttc_qty = ConfigDb.getInt("round_digits_count");

                while( cursor.moveToNext() ) {
                    int usr_id = cursor.getInt(cursor.getColumnIndex("usr_id"));
                    int prd_id = cursor.getInt(cursor.getColumnIndex("id"));
                    int line_id = cursor.getInt(cursor.getColumnIndex("line"));

                    int cod_id = cursor.getInt(cursor.getColumnIndex("cod"));
                    double qte = cursor.getDouble(cursor.getColumnIndex("qte"));

                    int type_promo = 0;
                    List<FdvContentValues> promotion_codes = null;

                    // The code type is looked up only for lines with a positive code id; lines
                    // without one keep type 0.
                    if( (cod_id > 0) && ((promotion_codes = PmtCodesDb.getInstance().get(cursor.getInt(cursor.getColumnIndex("cod")))).size() > 0) ){
                        type_promo = promotion_codes.get(0).getAsInteger("type");
                    }

                    // Offered products: the line is removed when the code is no longer applicable
                    if( type_promo == 3 ) {
                        // Check the values for the application of the code
                        if( promotion_codes != null && PmtCodesDb.getInstance().is_applicable(promotion_codes.get(0), ord_id) == false ) {
                            // An offered product (type 3) whose code no longer applies loses its
                            // line. When the code still applies, the line stays with its price
                            // untouched.
                            sql = "";
                            sql += "delete from ord_products ";
                            sql += "where prd_ord_id=" + ord_id + " ";
                            sql += "and prd_id=" + prd_id + " ";
                            sql += "and prd_line_id=" + line_id + " ";
                            sql += "and prd_cod_id=" + cod_id + " ";
                            SqlFactory.sql(sql);
                        }
                        continue;
                    }
                    // Free products are removed, they are added again by the refresh of the promotions
                    else if( type_promo == 5 ) {
                        // Free-unit lines (type 5) are always removed; refresh_promotions adds
                        // them again when the code still applies.
                        sql = "";
                        sql += "delete from ord_products ";
                        sql += "where prd_ord_id=" + ord_id + " ";
                        sql += "and prd_id=" + prd_id + " ";
                        sql += "and prd_line_id=" + line_id + " ";
                        sql += "and prd_cod_id=" + cod_id + " ";
                        SqlFactory.sql(sql);
                        continue;
                    }

                    // Only lines attached to a promotion are recalculated
                    int cod_count = SqlFactory.scalarInt("select opm_cod_id from ord_products_promotions where opm_ord_id=" + ord_id + " and opm_prd_id=" + prd_id + " and opm_line_id=" + line_id + " ");

                    // scalarInt returns the first linked code id rather than a count; 0 means the
                    // line has no link and keeps its price.
                    if( cod_count == 0 ) {
                        continue;
                    }

                    // We have to recalculate
                    if( loop == false ) {
                        // round_ttc is true when the category does not round TTC, and it controls
                        // the rounding of the HT price below. The divisor defaults to 1000 when
                        // weight_col_calc_lines is not positive.
                        prc_id = UsersDb.getInstance().get_prc_id(usr_id);
                        round_ttc = (!PricesCategoriesDb.getInstance().is_round_ttc(prc_id));
                        col_qte = (ConfigDb.getInt("weight_col_calc_lines") > 0) ? ConfigDb.getInt("weight_col_calc_lines") : 1000;
                        loop = true;
                    }

                    // If the product has a personalized price, we don't update it
                    Boolean personalized_price = FldObjValuesDb.getInstance().getBoolean(ord_id,prd_id,line_id,491);
                    if( personalized_price != null && personalized_price == true ) {
                        continue;
                    }
                    // Orders in state 26 keep their line prices, as in refresh().
                    if( cursor.getInt(cursor.getColumnIndex("state_id")) == 26 ) {
                        continue;
                    }

                    // Its' a child product
                    if( cursor.getInt(cursor.getColumnIndex("parent")) > 0 ) {
                        // A child product without price is not updated
                        if( cursor.getDouble(cursor.getColumnIndex("price_ht")) == 0 ) {
                            continue;
                        }
                    }

                    // fld_obj_values
                    Integer col_id = FldObjValuesDb.getInstance().getInteger(ord_id, prd_id, line_id, 490);
                    if( col_id == null) {
                        col_id = 0;
                    }

                    // The quantity of the line must be taken into account
                    Double prd_price_ht = cursor.getDouble(cursor.getColumnIndex("price_ht"));

                    Double tva_rate = cursor.getDouble(cursor.getColumnIndex("tva_rate"));
                    // A stored VAT rate of 0 is treated as missing and replaced by 1.2 before the
                    // lookups.
                    if( tva_rate == 0.0 ) {
                        // Default tva
                        tva_rate = 1.2;
                    }

                    // Retrieve the price of the product
                    Bundle bundle = ProductsDb.getInstance().get_price(
                            prd_id,// id
                            usr_id, // usr_id
                            prc_id, // prc
                            ord_id,
                            qte, // Column qte
                            col_id
                    );
                    // The price exists so we have the values
                    if( bundle != null ) {
                        prd_price_ht = bundle.getDouble("price_ht");
                        tva_rate = bundle.getDouble("tva_rate");
                    }

                    // Determine if the price category is eligible for an entry in the history
                    bundle = PricesDb.getInstance().promotions_get(prd_id,usr_id,qte, col_id,true);
                    // A lower promotional price from the price history replaces the computed HT,
                    // but the VAT rate stays the one found above.
                    if( bundle != null ) {
                        if( bundle.getDouble("price_ht") < prd_price_ht ) {
                            prd_price_ht = bundle.getDouble("price_ht");
                        }
                    }

                    // If it is by weight there is a special calculation
                    if( (cursor.getInt(cursor.getColumnIndex("weight_net")) > 0 )
                            && (cursor.getInt(cursor.getColumnIndex("weight_net")) != col_qte)
                            && (cursor.getInt(cursor.getColumnIndex("sell_weight")) == 1)
                            && (col_id == 0)) {
                        // Weight products without a package are priced for their net weight
                        // relative to the divisor. Example: price 20 with net weight 250 and
                        // divisor 1000 gives 5. A net weight equal to the divisor leaves the price
                        // unchanged.
                        prd_price_ht = prd_price_ht * ( (new Double(cursor.getInt(cursor.getColumnIndex("weight_net")))) / col_qte );
                    }

                    // We round the price only if there is no column, otherwise we do not round anything
                    if( round_ttc && col_id == 0 ) {
                        // Rounding to round_digits_count digits applies only to lines without a
                        // package.
                        prd_price_ht = Strings.round(prd_price_ht, round_ttc_qty);
                    }

                    ContentValues vals = new ContentValues();

                    // In any case the data is updated in the order table
                    vals.put("prd_ref",cursor.getString(cursor.getColumnIndex("ref")));
                    vals.put("prd_name",cursor.getString(cursor.getColumnIndex("name")));
                    vals.put("prd_ecotaxe",cursor.getDouble(cursor.getColumnIndex("ecotaxe")));
                    vals.put("prd_price_ht",prd_price_ht);
                    vals.put("prd_price_ttc",prd_price_ht * tva_rate);
                    vals.put("prd_tva_rate",tva_rate);

                    vals.put("prd_ord_id",ord_id);
                    vals.put("prd_id",prd_id);
                    vals.put("prd_line_id",line_id);

                    vals.put("prd_date_modified", Strings.getCurrentDatetime());
                    // A failed line update stops the method with false, before the links are
                    // cleared and before refresh_promotions runs.
                    if( OrdProductsDb.getInstance().upd_row(vals) == -1 ) {
                        cursor.close();
                        return false;
                    }
                }

                // Reset
                if( OrdProductsDb.getInstance().promotions_del(ord_id) == false ) {
                    // The links are cleared only after every line was recomputed;
                    // refresh_promotions rebuilds them through promotions_add.
                    cursor.close();
                    return false;
                }
                orders_refresh = true;
            }
            cursor.close();
        }

        return refresh_promotions(ord_id, 0,orders_refresh);
    }

    // Check if the order is being refreshed
    public Boolean is_in_refresh(int ord_id) {
        // Reads the ord_in_refresh flag that refresh() sets to 1 while it runs and resets to 0 at
        // the end.
        Cursor cursor = SqlFactory.query("select 1 from ord_orders where 1 and ord_in_refresh=1 and ord_id=" + ord_id);
        if( cursor != null && cursor.getCount() > 0 ) {
            return true;
        }
        return false;
    }

    // Check that the service is available for the order.
    public Boolean service_is_available(int ord_id,int srv_id) {
        // A service matches when it is active and both the order's summed net weight and its goods
        // HT total without port fall within the service's bounds. A null bound is open, read as 0
        // or 999999999.
        double amount = getInstance().get_total_without_port(ord_id,false);

        String weight_sub_query = "";
        weight_sub_query += " select sum(ifnull(prd_weight_net,0)) as weight";
        weight_sub_query += " from ord_orders as oo ";
        weight_sub_query += " left join ord_products op on oo.ord_id = op.prd_ord_id ";
        weight_sub_query += " left join prd_products pp on op.prd_id = pp.prd_id ";
        weight_sub_query += " where oo.ord_id = "+ord_id+" ";

        String sql = "";
        sql += "select 1 from dlv_services where srv_id="+srv_id+" and srv_is_active=1 ";
        sql += " and ifnull(srv_weight_min,0.0) <= ("+weight_sub_query+") ";
        sql += " and ifnull(srv_weight_max,999999999) >=("+weight_sub_query+") ";
        sql += " and ifnull(srv_ord_amount_min,0.0) <="+amount+" ";
        sql += "and ifnull(srv_ord_amount_max,999999999) >="+amount+" ";

        return (SqlFactory.scalarInt(sql) > 0);
    }

    // Parse the configured signature delays
    public List<FdvContentValues> get_sign_delay() throws Exception {
        // Reads fdv_ord_pipe_sign_delay_cols as lines of 'name:text' and returns, for each line,
        // the name and the first run of digits in the text as an integer. Example: 'Reminder:15
        // days' gives name 'Reminder' and value 15. A text without digits throws. An empty setting
        // returns an empty list.
        List<FdvContentValues> results = new ArrayList<>();

        String values = ConfigDb.getString("fdv_ord_pipe_sign_delay_cols");
        Pattern pattern = Pattern.compile("[0-9]++");

        if(values.length() > 0 ){
            // Lines may end with CRLF, LF or CR.
            for( String value: values.split("\\r\\n|\\n|\\r") ) {
                FdvContentValues delay = new FdvContentValues();

                String[] split = value.split(":");
                if(split[1] == null) {
                    throw new Exception("La structure de la variable de configuration n\'est pas valide\n" + values);
                }

                Matcher matcher = pattern.matcher(split[1]);
                if(matcher.find()==false) {
                    throw new Exception("La valeur de la configuration n\'est pas valide:\n" + values);
                }

                delay.put("name",split[0]);
                delay.put("value",Integer.valueOf(matcher.group(0).trim()));

                results.add(delay);
            }
        }
        return results;
    }
}
