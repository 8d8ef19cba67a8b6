/*
 * Keeps a search_cache table of accent-stripped text for each object key (a class id plus three
 * object ids) and builds a weighted full-text search over it. set_content inserts or updates one
 * row and writes only the fields that have a value. search_sql joins a LIKE test on the reference
 * and MATCH tests on five text columns with UNION ALL, then adds up each object's weights and
 * sorts them from highest. search runs that SQL through SqlFactory. reindex clears and refills the
 * rows for orders, products, users and addresses by passing each source row to that table's
 * setSearch method, and del removes rows by class and first object id.
 */
package com.raltedor.includes.other;

import android.content.ContentValues;
import android.database.Cursor;

import com.raltedor.includes.catalog.ProductsDb;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.orders.OrdersDb;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.Tools;
import com.raltedor.includes.users.UsersAddressDb;
import com.raltedor.includes.users.UsersDb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SearchDb {

    /**
     * Shared instance, created by the first getInstance call.
     */
    private static SearchDb INSTANCE = null;

    public static SearchDb getInstance() {
        if (INSTANCE == null)
            INSTANCE = new SearchDb();
        return INSTANCE;
    }

    /**
     * Null or empty arguments are left out of args, so an update never blanks a stored column:
     * passing "" for a field keeps its old text. If every text argument is empty the method
     * returns early and writes nothing, not even a key row.
     */
    public void set_content(int sc_cls_id, int sc_obj_id_0, int sc_obj_id_1, int sc_obj_id_2, String sc_ref, String sc_text_0, String sc_text_1, String sc_text_2, String sc_text_3, String sc_text_4) {

        ContentValues args = new ContentValues();

        if (sc_ref != null && !sc_ref.equals("")) {
            args.put("sc_ref", Strings.removeAccent(sc_ref));
        }

        if (sc_text_0 != null && !sc_text_0.equals("")) {
            args.put("sc_text_0", Strings.removeAccent(sc_text_0));
        }

        if (sc_text_1 != null && !sc_text_1.equals("")) {
            args.put("sc_text_1", Strings.removeAccent(sc_text_1));
        }

        if (sc_text_2 != null && !sc_text_2.equals("")) {
            args.put("sc_text_2", Strings.removeAccent(sc_text_2));
        }

        if (sc_text_3 != null && !sc_text_3.equals("")) {
            args.put("sc_text_3", Strings.removeAccent(sc_text_3));
        }

        if (sc_text_4 != null && !sc_text_4.equals("")) {
            args.put("sc_text_4", Strings.removeAccent(sc_text_4));
        }

        // Rien
        if (args.size() == 0)
            return;

        // One cache row is identified by all four key parts; for example class 1, object 42 gives
        // "sc_cls_id=1 and sc_obj_id_0=42 and sc_obj_id_1=0 and sc_obj_id_2=0".
        String where = "sc_cls_id=" + sc_cls_id + " and sc_obj_id_0=" + sc_obj_id_0 + " and sc_obj_id_1=" + sc_obj_id_1 + " and sc_obj_id_2=" + sc_obj_id_2;

        // Existe ?
        if (SqlFactory.scalarInt("select 1 from search_cache where " + where) == 1) {
            // Update !
            SqlFactory.update("search_cache", args, where);
        } else {
            // The key columns are added only on insert, because on update the where clause already
            // fixes them.
            args.put("sc_cls_id", sc_cls_id);
            args.put("sc_obj_id_0", sc_obj_id_0);
            args.put("sc_obj_id_1", sc_obj_id_1);
            args.put("sc_obj_id_2", sc_obj_id_2);
            // Create !
            SqlFactory.insert("search_cache", args);
        }
    }

    /**
     * A null class list adds no sc_cls_id filter, so every class is searched.
     */
    public Cursor search(String keyword) {
        return search(keyword, null);
    }

    /**
     * The cursor comes straight from SqlFactory.query and is not closed here, so closing it is
     * left to the caller.
     */
    public Cursor search(String keyword, ArrayList<Integer> cls_ids) {

        return SqlFactory.query(search_sql(keyword, cls_ids));
    }

    /**
     * Wraps the single class id in a one-element list, so each branch gets "sc_cls_id in (id)".
     */
    public String search_sql(String keyword, int cls_id) {
        return search_sql(keyword, new ArrayList<Integer>(Collections.singletonList(cls_id)));
    }

    /**
     * Each UNION ALL branch gives a fixed weight per matching field: ref 20, sc_text_0 20,
     * sc_text_1 15, sc_text_2 10, sc_text_3 3, sc_text_4 2. The outer query adds these up per
     * object, so an object whose ref contains the keyword and whose sc_text_1 matches scores 35
     * and ranks above one that matches only sc_text_0 (20). keyword must not be null, because trim
     * is called on it.
     */
    public String search_sql(String keyword, ArrayList<Integer> cls_ids) {

        String sql = "";
        String match = "";
        Boolean star = false;
        // Quotes become spaces because the keyword is spliced into quoted SQL literals and the
        // MATCH expression. Accents are stripped as set_content strips them from the stored texts.
        keyword = Strings.removeAccent(keyword.trim()).replace("\"", " ").replace("'", " ");
        // For the reference test, hyphens and underscores are dropped, as the SQL also drops them
        // from sc_ref, so "AB-12" finds a stored "AB_12" or "AB12".
        String keyword_treated1 = keyword.replace("-", "").replace("_", "");
        // For MATCH they become spaces instead, so "ab-12" gives the separate terms "ab" and "12".
        String keyword_treated2 = keyword.replace("-", " ").replace("_", " ");

        sql += "select sum(tmp.weight) as weight, tmp.cls_id, tmp.obj_0 as obj_0, tmp.obj_1 as obj_1, tmp.obj_2 as obj_2 ";
        sql += "from ( ";

        // REF
        sql += "    select 20 as weight, sc_cls_id as cls_id, sc_obj_id_0 as obj_0, sc_obj_id_1 as obj_1, sc_obj_id_2 as obj_2 ";
        sql += "    from search_cache ";
        // The keyword is wrapped in % so it matches anywhere in the reference, and lower is
        // applied to both sides so case does not matter.
        sql += "    where  lower(replace(replace(sc_ref,'_',''),'-','')) like '%" + Strings.addslashes(keyword_treated1.toLowerCase()) + "%' ";
        // The class filter is added to each branch separately, because each subquery of the UNION
        // ALL has its own where clause.
        if (cls_ids != null && cls_ids.size() > 0)
            sql += " and sc_cls_id in (" + Strings.join(cls_ids, ",") +") ";

        // The words are split on single spaces after escaping and lowercasing, so each one can be
        // rewritten on its own before being joined back.
        String[] words = Strings.addslashes(keyword_treated2.toLowerCase()).split(" ");
        // "pinceau" becomes an OR group. The trailing star is added only when the last word is not
        // "pinceau".
        for (int i = 0; i < words.length; i++) {
            // Exemple : pinceau et pinceaux
            if (words[i].equals("pinceau")) {
                words[i] = "(pinceau OR pinceaux)";
                star = false;
            } else {
                words[i] = words[i].trim();
                star = true;
            }
        }
        // Worked case: "brosse pinceau" gives "brosse (pinceau OR pinceaux)" with no star, while
        // "pinceau ron" gives "(pinceau OR pinceaux) ron*". In SQLite full-text syntax the star
        // makes the last term a prefix search.
        match = Strings.join(words, " ") + (star?"*":"");

        sql += "    UNION ALL ";

        // TEXT_0
        sql += "    select 20 as weight, sc_cls_id as cls_id, sc_obj_id_0 as obj_0, sc_obj_id_1 as obj_1, sc_obj_id_2 as obj_2 ";
        sql += "    from search_cache ";
        sql += "    where sc_text_0 MATCH '" + match + "' ";
        if (cls_ids != null && cls_ids.size() > 0)
            sql += " and sc_cls_id in (" + Strings.join(cls_ids, ",") +") ";

        sql += "    UNION ALL ";

        // TEXT_1
        sql += "    select 15 as weight, sc_cls_id as cls_id, sc_obj_id_0 as obj_0, sc_obj_id_1 as obj_1, sc_obj_id_2 as obj_2 ";
        sql += "    from search_cache ";
        sql += "    where sc_text_1 MATCH '" + match + "' ";
        if (cls_ids != null && cls_ids.size() > 0)
            sql += " and sc_cls_id in (" + Strings.join(cls_ids, ",") +") ";

        sql += "    UNION ALL ";

        // TEXT_2
        sql += "    select 10 as weight, sc_cls_id as cls_id, sc_obj_id_0 as obj_0, sc_obj_id_1 as obj_1, sc_obj_id_2 as obj_2 ";
        sql += "    from search_cache ";
        sql += "    where sc_text_2 MATCH '" + match + "' ";
        if (cls_ids != null && cls_ids.size() > 0)
            sql += " and sc_cls_id in (" + Strings.join(cls_ids, ",") +") ";

        sql += "    UNION ALL ";

        // TEXT_3
        sql += "    select 3 as weight, sc_cls_id as cls_id, sc_obj_id_0 as obj_0, sc_obj_id_1 as obj_1, sc_obj_id_2 as obj_2 ";
        sql += "    from search_cache ";
        sql += "    where sc_text_3 MATCH '" + match + "' ";
        if (cls_ids != null && cls_ids.size() > 0)
            sql += " and sc_cls_id in (" + Strings.join(cls_ids, ",") +") ";

        sql += "    UNION ALL ";

        // TEXT_4
        sql += "    select 2 as weight, sc_cls_id as cls_id, sc_obj_id_0 as obj_0, sc_obj_id_1 as obj_1, sc_obj_id_2 as obj_2 ";
        sql += "    from search_cache ";
        sql += "    where sc_text_4 MATCH '" + match + "' ";
        if (cls_ids != null && cls_ids.size() > 0)
            sql += " and sc_cls_id in (" + Strings.join(cls_ids, ",") +") ";

        // Grouping by the four key columns folds an object that matches several columns into one
        // result row with the combined weight; "where 1" is always true.
        sql += ") as tmp ";
        sql += "where 1 ";
        sql += "group by tmp.cls_id, tmp.obj_0, tmp.obj_1, tmp.obj_2 ";
        // weight here is the summed alias from the outer select, so objects are ranked by total
        // score.
        sql += "order by weight desc ";

        return sql;
    }

    /**
     * index_obj 0 rebuilds every group, 4 rebuilds orders, 1 products, 2 users and addresses; any
     * other value does nothing. Each group deletes its class's cache rows first, so rows of
     * deleted source records go away, then adds one entry per source row through setSearch with
     * the other two object ids as 0.
     */
    public void reindex(int index_obj) {

        if (index_obj == 0 || index_obj == 4) {
            Tools.log("Rebuild search cache orders");
            SqlFactory.sql("delete from search_cache where sc_cls_id=4");
            String sql = "select ord_id as id, ord_piece, ord_ref, ord_id from ord_orders where 1";
            Cursor cursor = SqlFactory.query(sql);
            while (cursor.moveToNext()) {
                ContentValues values = new ContentValues();
                values.put("ord_piece", cursor.getString(cursor.getColumnIndex("ord_piece")));
                values.put("ord_ref", cursor.getString(cursor.getColumnIndex("ord_ref")));
                values.put("ord_id", cursor.getString(cursor.getColumnIndex("ord_id")));
                OrdersDb.getInstance().setSearch(
                        cursor.getInt(cursor.getColumnIndex("id")),
                        0,
                        0,
                        values
                );
            }
            // Each cursor is closed after its loop before the next group queries again.
            cursor.close();
        }

        if (index_obj == 0 || index_obj == 1) {
            Tools.log("Rebuild search cache produits");
            SqlFactory.sql("delete from search_cache where sc_cls_id=1");
            String sql = "select prd_id as id, prd_ref, prd_name, prd_title, prd_desc, prd_desc_long from prd_products where 1";
            Cursor cursor = SqlFactory.query(sql);
            while (cursor.moveToNext()) {
                ContentValues values = new ContentValues();
                values.put("prd_ref", cursor.getString(cursor.getColumnIndex("prd_ref")));
                values.put("prd_name", cursor.getString(cursor.getColumnIndex("prd_name")));
                values.put("prd_title", cursor.getString(cursor.getColumnIndex("prd_title")));
                values.put("prd_desc", cursor.getString(cursor.getColumnIndex("prd_desc")));
                values.put("prd_desc_long", cursor.getString(cursor.getColumnIndex("prd_desc_long")));
                ProductsDb.getInstance().setSearch(
                        cursor.getInt(cursor.getColumnIndex("id")),
                        0,
                        0,
                        values
                );
            }
            cursor.close();
        }

        if (index_obj == 0 || index_obj == 2) {
            Tools.log("Rebuild search cache users");
            SqlFactory.sql("delete from search_cache where sc_cls_id=2");
            String sql = "select usr_id as id, usr_ref, usr_email from gu_users where 1";
            Cursor cursor = SqlFactory.query(sql);
            while (cursor.moveToNext()) {
                ContentValues values = new ContentValues();
                values.put("usr_ref", cursor.getString(cursor.getColumnIndex("usr_ref")));
                values.put("usr_email", cursor.getString(cursor.getColumnIndex("usr_email")));
                UsersDb.getInstance().setSearch(
                        cursor.getInt(cursor.getColumnIndex("id")),
                        0,
                        0,
                        values
                );
            }
            cursor.close();

            sql = "select adr_id as id, adr_usr_id, adr_society, adr_firstname, adr_lastname, adr_postal_code from gu_adresses where 1";
            // The same variables are reused for the address pass, which runs after the user cursor
            // is closed and inside the same index_obj 0 or 2 branch.
            cursor = SqlFactory.query(sql);
            while (cursor.moveToNext()) {
                ContentValues values = new ContentValues();
                // adr_usr_id is stored as an int, while the other address fields are read as
                // strings.
                values.put("adr_usr_id", cursor.getInt(cursor.getColumnIndex("adr_usr_id")));
                values.put("adr_society", cursor.getString(cursor.getColumnIndex("adr_society")));
                values.put("adr_firstname", cursor.getString(cursor.getColumnIndex("adr_firstname")));
                values.put("adr_lastname", cursor.getString(cursor.getColumnIndex("adr_lastname")));
                values.put("adr_postal_code", cursor.getString(cursor.getColumnIndex("adr_postal_code")));
                UsersAddressDb.getInstance().setSearch(
                        cursor.getInt(cursor.getColumnIndex("id")),
                        0,
                        0,
                        values
                );
            }
            cursor.close();
        }
    }

    /**
     * A class id of zero or less returns without deleting. Otherwise every row of that class whose
     * first object id is in the list is removed, whatever its other two ids; for example class 1
     * with [3, 7] deletes "sc_cls_id=1 and sc_obj_id_0 in (3,7)".
     */
    public void del(int sc_cls_id, List<Integer> obj_0_list) {
        if (sc_cls_id <= 0)
            return;
        SqlFactory.sql("delete from search_cache where sc_cls_id=" + sc_cls_id + " and sc_obj_id_0 in (" + Strings.join(obj_0_list, ",") + ") ");
    }
}
