/*
 * Reads invoices with their customer, invoice address and two per-invoice field values, and
 * computes revenue and margin totals from invoice lines. get builds a filtered, sorted and
 * paginated query from Bundle keys, and get_single and get(int) are shortcuts for one id.
 * get_average_totals nests two aggregates: an inner query sums line amounts, optionally grouped by
 * a period label, and an outer query sums those rows again. Both read ConfigDb settings: the
 * language code for field values and reference lists for exclusions.
 */
package com.raltedor.includes.orders;

import android.os.Bundle;

import com.raltedor.includes.TableDb;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.other.ConfigDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Strings;

import java.util.Date;
import java.util.List;

public class OrdInvoicesDb extends TableDb {
    private static OrdInvoicesDb INSTANCE = null;
    public OrdInvoicesDb() {
        this.cls_id = 27;
        this.table_name = "ord_invoices";
        this.col_obj_1 = "inv_id";
    }

    public static OrdInvoicesDb getInstance() {
        if(INSTANCE == null){
            INSTANCE = new OrdInvoicesDb();
        }

        return INSTANCE;
    }

    /**
     * Returns the first row from get, or null when nothing is found, for example an invoice
     * without lines or one whose user is masked.
     */
    public FdvContentValues get_single(int id) {
        Bundle bdl = new Bundle();
        bdl.putInt("id", id);
        List<FdvContentValues> res = this.get(bdl);
        if(res!=null && res.size()>0){
            return res.get(0);
        }

        return null;
    }

    public List<FdvContentValues> get(int inv_id) {
        Bundle bdl = new Bundle();
        bdl.putInt("id", inv_id);
        return this.get(bdl);
    }

    public List<FdvContentValues> get(Bundle bdl) {
        String query = "";

        query = query.concat("select ");
        // only_ids selects just inv_id as _id; otherwise both _id and id carry inv_id.
        if (bdl.containsKey("only_ids")) {
            query = query.concat("inv_id as _id ");
        } else {
            query = query + "inv_id as _id, inv_id as id, inv_usr_id as usr_id, inv_total_ht as total_ht, inv_total_ttc as total_ttc, ";
            query = query + "inv_piece as piece, inv_ref as ref, strftime(\"%d/%m/%Y\",inv_date) as date, ";
            query = query + "inv_discount as discount, inv_date as date_en, ";

            query = query + "usr.usr_ref as usr_ref, adr.adr_type_id as inv_type_id, adr.adr_title_id as inv_title_id, adr.adr_firstname as inv_firstname, ";
            query = query + "adr.adr_lastname as inv_lastname, adr.adr_society as inv_society, adr.adr_address1 as inv_address1, adr.adr_address2 as inv_address2, adr.adr_address3 as inv_address3, ";
            query = query + "adr.adr_postal_code as inv_postal_code, adr.adr_city as inv_city, adr.adr_country as inv_country, adr.adr_phone as inv_phone, ";
            query = query + "adr.adr_fax as inv_fax, adr.adr_mobile as inv_mobile, adr.adr_phone_work as inv_phone_work, adr.adr_email as inv_email, ";
            query = query + "adr.adr_desc as inv_adr_desc, ";

            // inv_deadline_date and inv_is_pay hold the text values of fields 3719 and 3960 for
            // this invoice, or null when absent.
            query = query + "fld.pv_value as inv_deadline_date, ";

            query = query + "fld2.pv_value as inv_is_pay ";
        }

        query = query + "from ord_invoices ";
        // Joining product lines repeats each invoice once per line, and group by inv_id folds them
        // back. Invoices without lines, or with a masked user, are left out.
        query = query + "join ord_inv_products on prd_inv_id = inv_id ";
        query = query + "join gu_users as usr on inv_usr_id=usr.usr_id and usr.usr_is_mask=0 ";
        query = query + "left join gu_adresses as adr on usr.usr_adr_invoices=adr.adr_id and adr.adr_is_mask=0 ";
        // Both field joins require pv_obj_id_1 and pv_obj_id_2 to be 0 and the language code to
        // equal ConfigDb's i18n_lng, so only values stored for that language are used.
        query = query + "left join fld_object_values as fld on fld.pv_obj_id_0 = inv_id and fld.pv_obj_id_1=0 and fld.pv_obj_id_2=0 and fld.pv_fld_id = 3719 and '"+ ConfigDb.getString("i18n_lng") +"'=fld.pv_lng_code ";
        query = query + "left join fld_object_values as fld2 on fld2.pv_obj_id_0 = inv_id and fld2.pv_obj_id_1=0 and fld2.pv_obj_id_2=0 and fld2.pv_fld_id = 3960 and '"+ ConfigDb.getString("i18n_lng") +"'=fld2.pv_lng_code ";
        query = query + "where 1 ";

        // Here id wins over ids, and usr_id wins over usr_ids.
        if (bdl.containsKey("id")) {
            query = query + "and inv_id=" + bdl.getInt("id") + " ";
        }
        else if (bdl.containsKey("ids")) {
            query = query + "and inv_id in(" + Strings.join(bdl.getIntegerArrayList("ids"), ",") + ") ";
        }

        if (bdl.containsKey("usr_id")) {
            query = query + "and inv_usr_id=" + bdl.getInt("usr_id") + " ";
        }
        else if (bdl.containsKey("usr_ids")) {
            query = query + "and inv_usr_id in(" + Strings.join(bdl.getIntegerArrayList("usr_ids"), ",") + ") ";
        }

        // Matches invoices that have at least one line from that order.
        if (bdl.containsKey("ord_id")) {
            query = query + "and prd_ord_id=" + bdl.getInt("ord_id") + " ";
        }

        // Unpaid means fld2 is missing or equals 'Non'; any other stored value counts as paid.
        if (bdl.containsKey("only_unpay") && bdl.getBoolean("only_unpay")) {
            query = query + "and (fld2.pv_value is null or fld2.pv_value = 'Non') ";
        }
        query = query + " group by inv_id ";

        /******************************
         * Tri
         * **************************** */
        if (bdl.containsKey("sort")) {
            if (bdl.getString("sort").equals("inv-old")) {
                query = query + " order by inv_date asc ";
            } else if (bdl.getString("sort").equals("inv-new")) {
                query = query + " order by inv_date desc ";
            } else if (bdl.getString("sort").equals("total-asc")) {
                query = query + " order by inv_total_ht asc ";
            } else if (bdl.getString("sort").equals("total-desc")) {
                query = query + " order by inv_total_ht desc ";
            } else if (bdl.getString("sort").equals("ref-asc")) {
                query = query + " order by inv_piece asc ";
            } else if (bdl.getString("sort").equals("ref-desc")) {
                query = query + " order by inv_piece desc ";
            }
        }
        else{
            query = query +"order by inv_date desc ";
        }

        /******************************
         * Pagination
         * **************************** */
        if (bdl.getInt("page") > 0) {
            query = query + " limit " + ((bdl.getInt("page")-1) *40) + ", 40";
        }
        else if (bdl.getInt("offset") >= 0 && bdl.getInt("limit")>0) {
            query = query + " limit " + bdl.getInt("offset") + ", " + bdl.getInt("limit");
        }

        return SqlFactory.queryList(query);
    }

    /**
     * Retourne le CA total des factures sur la période souhaitée, en excluant les produits marqués comme hors CA
     * le period permet de regrouper le CA par day, week, month, year ou encore ""
     */
    public List<FdvContentValues> get_average_totals(Date date_start, Date date_end, Integer seller_id, Integer usr_id, Integer inv_id, Boolean incl_prd_dlv) {
        // The empty period leaves the inner query ungrouped, so all matching lines collapse into
        // one row. The period column then uses the default month format.
        return this.get_average_totals(date_start, date_end, seller_id, usr_id, inv_id, incl_prd_dlv, "");
    }
    public List<FdvContentValues> get_average_totals(Date date_start, Date date_end, Integer seller_id, Integer usr_id, Integer inv_id, Boolean incl_prd_dlv, String period) {
        String query = "";
        query = query + "select sum(prd_price_ht) as total_ht, sum(prd_price_ttc) as total_ttc, sum(purchase_avg) as purchase_avg, sum(marge) as marge, inv_date as date, period ";
        query = query + " from ( ";

            query = query + "	select inv_id, sum( oip.prd_price_ht * oip.prd_qte) as prd_price_ht, inv_date, ";
            // year gives the four-digit year, and month and the default give month-year. day gives
            // the day of the month. week uses %w, which SQLite returns as the weekday 0 to 6 with
            // Sunday as 0.
            switch (period) {
                case "year":
                    query = query + " strftime('%Y', inv_date) as period, ";
                    break;

                case "month":
                    query = query + " strftime('%m-%Y', inv_date) as period,  ";
                    break;

                case "week":
                    query = query + " strftime('%w', inv_date) as period, ";
                    break;

                case "day":
                    query = query + " strftime('%d', inv_date) as period, ";
                    break;

                case "all":;
                default:
                    query = query + " strftime('%m-%Y', inv_date) as period,  ";
                    break;
            }
        query = query + "        sum(oip.prd_price_ttc*oip.prd_qte) as prd_price_ttc, ";
        // Cost uses the line's stored prd_purchase_avg when present. Otherwise it takes the
        // product's prd_purchase_avg, or failing that price_ht minus ecotaxe, multiplied by qte.
        query = query + "        sum(CASE WHEN oip.prd_purchase_avg IS NOT NULL THEN oip.prd_purchase_avg ELSE IFNULL(p.prd_purchase_avg, oip.prd_price_ht - oip.prd_ecotaxe)*oip.prd_qte END) as purchase_avg, ";
        // Margin is price_ht minus the line's purchase average, counted as 0 when null, times
        // quantity: price_ht 10, purchase 6 and qte 3 give 12.
        query = query + "		sum(( oip.prd_price_ht - IFNULL(oip.prd_purchase_avg, 0)) * oip.prd_qte) as marge ";
        query = query + "	from ord_inv_products as oip ";
        query = query + "	join prd_products as p on oip.prd_id = p.prd_id ";
        query = query + "	join ord_invoices on oip.prd_inv_id = inv_id ";
        // Field 3784 is always read with language code 'fr'. Lines whose product holds 'Oui' there
        // are excluded further down.
        query = query + "	left join fld_object_values as fld on p.prd_id = fld.pv_obj_id_0 and 0=fld.pv_obj_id_1 and 0=fld.pv_obj_id_2 and fld.pv_fld_id=3784 and fld.pv_lng_code='fr'";
        query = query + "	where 1 ";

            // Date bounds are inclusive string comparisons on inv_date. They are skipped when a
            // date is null or period is 'all'.
            if(date_start != null && !period.equals("all")){
                query = query +" and inv_date >= '"+Strings.convertDateJavaToEN(date_start)+"' " ;
            }
            if(date_end != null && !period.equals("all")){
                query = query +" and inv_date <= '"+Strings.convertDateJavaToEN(date_end)+"' " ;
            }
            // A zero or negative seller, user or invoice id disables that filter.
            if(seller_id > 0){
                query = query +" and prd_seller_id = "+seller_id ;
            }
            if(usr_id > 0){
                query = query +" and inv_usr_id = "+usr_id ;
            }
            if(inv_id > 0 ){
                query = query +" and inv_id = "+inv_id ;
            }
            // Delivery references are excluded only when incl_prd_dlv is false and the configured
            // list is non-empty. The ca_prd_ref_exclude list applies whenever it is non-empty.
            if (!incl_prd_dlv && ConfigDb.getListString("dlv_prd_references").size()>0) {
                query = query +" and oip.prd_ref not in ('"+ Strings.join(ConfigDb.getListString("dlv_prd_references"), "','") +"') ";
            }
            query = query +" and (fld.pv_value is null or fld.pv_value!='Oui') ";
            if (ConfigDb.getListString("ca_prd_ref_exclude").size()>0) {
                query = query +" and oip.prd_ref not in ('"+ Strings.join(ConfigDb.getListString("ca_prd_ref_exclude"), "','") +"') ";
            }

            // Grouping and ordering stay inside the subquery. The outer select has no group by, so
            // it sums the grouped rows into a single result row.
            if(!period.equals("")) {
                query = query + " group by period";
                query = query + " order by inv_date asc";
            }
        query = query + " 	) t1 ";
        List<FdvContentValues> result = SqlFactory.queryList(query);

        return result;
    }
}
