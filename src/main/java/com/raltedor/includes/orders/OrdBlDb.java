/*
 * Builds and runs SQLite queries that read delivery notes from ord_bl, each joined with its
 * customer and that customer's invoice address. Callers describe the search in a Bundle. Filter
 * keys extend the where clause, sort picks the order by, and page or offset with limit adds a
 * limit clause. get_single is a shortcut for looking up one id. getInstance returns one lazily
 * created shared object.
 */
package com.raltedor.includes.orders;

import android.os.Bundle;

import com.raltedor.includes.TableDb;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Strings;

import java.util.ArrayList;
import java.util.List;

public class OrdBlDb extends TableDb {
    private static OrdBlDb INSTANCE = null;

    public OrdBlDb() {
        this.cls_id = 29;
        this.table_name = "ord_bl";
        this.col_obj_1 = "bl_id";
    }

    public static OrdBlDb getInstance() {
        if(INSTANCE == null){
            INSTANCE = new OrdBlDb();
        }

        return INSTANCE;
    }

    /**
     * Returns the first row from get, or null when nothing matches, for example a note with no
     * product lines or one whose user is masked.
     */
    public FdvContentValues get_single(int id) {
        Bundle bdl = new Bundle();
        bdl.putInt("id", id);
        List<FdvContentValues> bls = this.get(bdl);
        if(bls!=null && bls.size()>0){
            return bls.get(0);
        }

        return null;
    }

    public List<FdvContentValues> get(Bundle bdl) {
        String query = "";
        query = query.concat("select ");

        // With only_ids the query selects just bl_id as _id and leaves out the customer and
        // address columns.
        if (bdl.containsKey("only_ids")) {
            query = query.concat("bl_id as _id ");
        } else {
            query = query.concat("bl_id as id, bl_piece as piece, bl_ref as 'ref', " );
            // date is formatted as day/month/year, while date_en keeps the stored value unchanged.
            query = query.concat("strftime(\"%d/%m/%Y\", bl_date) as date, bl_date as date_en, ");
            query = query.concat("bl_usr_id as usr_id, bl_total_ht as total_ht, bl_total_ttc as total_ttc, " );
            query = query.concat("bl_srv_id as srv_id, "  );

            query = query.concat("usr.usr_ref as usr_ref, adr.adr_id as adr_inv_id, adr.adr_type_id as inv_type_id, adr.adr_title_id as inv_title_id, adr.adr_firstname as inv_firstname, ");
            query = query.concat("adr.adr_lastname as inv_lastname, adr.adr_society as inv_society, adr.adr_address1 as inv_address1, adr.adr_address2 as inv_address2, adr.adr_address3 as inv_address3, ");
            query = query.concat("adr.adr_postal_code as inv_postal_code, adr.adr_city as inv_city, adr.adr_country as inv_country, adr.adr_phone as inv_phone, adr.adr_fax as inv_fax, ");
            query = query.concat("adr.adr_mobile as inv_mobile, adr.adr_phone_work as inv_phone_work, adr.adr_email as inv_email, adr.adr_desc as inv_adr_desc ");
        }
        query = query.concat("from ");
        query = query.concat("    ord_bl ");
        // The inner join on product lines drops notes that have no lines and repeats a note once
        // per line; the group by below folds those back into one row. The user join keeps only
        // notes whose user has usr_is_mask=0.
        query = query.concat("join ord_bl_products on prd_bl_id = bl_id ");
        query = query.concat("join gu_users as usr on bl_usr_id=usr.usr_id and usr.usr_is_mask=0 ");
        // This is a left join, so the inv_ address columns are null when the user has no unmasked
        // invoice address.
        query = query.concat("left join gu_adresses as adr on usr.usr_adr_invoices=adr.adr_id and adr.adr_is_mask=0 ");
        query = query.concat("where 1 ");

        // When both ids and id are given, ids wins and id is ignored.
        if (bdl.containsKey("ids")) {
            query = query.concat("and bl_id in (" + Strings.join(bdl.getIntegerArrayList("ids"), ",") + ") ");
        }
        else if (bdl.containsKey("id")) {
            query = query.concat("and bl_id = " + bdl.getInt("id") + " ");
        }
        if (bdl.containsKey("usr_id")) {
            query = query.concat("and bl_usr_id = " + bdl.getInt("usr_id") + " ");
        }
        if (bdl.containsKey("states")) {
            query = query.concat("and bl_state_id in (" + Strings.join(bdl.getIntegerArrayList("states"), ",") + ") ");
        }

        // ords and ord are merged into one list, so passing both filters on their union. A note
        // matches when any of its product lines belongs to one of these orders.
        ArrayList<Integer> ords = new ArrayList<>();
        if (bdl.containsKey("ords")) {
            ords = bdl.getIntegerArrayList("ords");
        }
        if (bdl.containsKey("ord")) {
            ords.add(bdl.getInt("ord"));
        }
        if (ords.size() > 0) {
            query = query.concat(" and prd_ord_id in (" + Strings.join(ords, ",") + ") ");
        }
        query = query.concat(" group by bl_id ");

        /******************************
         * Tri
         * **************************** */
        if (bdl.containsKey("sort")) {
            if (bdl.getString("sort").equals("bl-old")) {
                query = query.concat(" order by bl_date asc ");
            } else if (bdl.getString("sort").equals("bl-new")) {
                query = query.concat(" order by bl_date desc ");
            } else if (bdl.getString("sort").equals("total-asc")) {
                query = query.concat(" order by bl_total_ht asc ");
            } else if (bdl.getString("sort").equals("total-desc")) {
                query = query.concat(" order by bl_total_ht desc ");
            } else if (bdl.getString("sort").equals("ref-asc")) {
                query = query.concat(" order by bl_piece asc ");
            } else if (bdl.getString("sort").equals("ref-desc")) {
                query = query.concat(" order by bl_piece desc ");
            }
        }
        else{
            query = query.concat("order by bl_date desc ");
        }

        /******************************
         * Pagination
         * **************************** */
        if (bdl.getInt("page") > 0) {
            query = query.concat(" limit " + ((bdl.getInt("page")-1) *40) + ", 40");
        }
        else if (bdl.getInt("offset") >= 0 && bdl.getInt("limit")>0) {
            query = query.concat(" limit " + bdl.getInt("offset") + ", " + bdl.getInt("limit"));
        }

        List<FdvContentValues> result = SqlFactory.queryList(query);

        return result;
    }
}
