/*
 * Reads and evaluates promotion codes kept in a local SQLite schema. It turns a pmt_codes row, its
 * parent code and its offer into a value row, works out which products a code covers, and checks
 * whether an order meets the code's customer, product and condition rules. The lookups feed one
 * another: get supplies the code row, products_get and products_get_maybe_childs resolve the
 * covered catalog, and groups_get and conditions_get load the condition groups that
 * conditions_apply, conditions_completion and conditions_describe walk. is_applicable chains these
 * checks, while codes_apply and codes_cancel write or clear a code on an order and ask OrdersDb to
 * refresh its promotions. The results of get, products_get and products_get_maybe_childs are
 * stored in static maps on Cache and handed back as the stored instances, so every caller shares
 * the same lists.
 */
package com.raltedor.includes.catalog.promotions;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;

import com.raltedor.includes.Cache;
import com.raltedor.includes.Const;
import com.raltedor.includes.TableDb;
import com.raltedor.includes.catalog.ProductsDb;
import com.raltedor.includes.catalog.prices.PricesDb;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.orders.OrdPaymentTypesDb;
import com.raltedor.includes.orders.OrdPmtOffersDb;
import com.raltedor.includes.orders.OrdProductsDb;
import com.raltedor.includes.orders.OrdersDb;
import com.raltedor.includes.other.ConfigDb;
import com.raltedor.includes.tools.CursorDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.Tools;
import com.raltedor.includes.users.UsersDb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Single shared access point to the pmt_codes table and its related promotion tables; the
 * constructor is private, so callers go through getInstance.
 */
public class PmtCodesDb extends TableDb {


    /**
     * Created lazily on the first getInstance call and reused afterwards.
     */
    private static PmtCodesDb INSTANCE = null;


    /**
     * Fills the table name and key column fields inherited from TableDb for this table.
     */
    private PmtCodesDb() {
        table_name = "pmt_codes";
        col_obj_1 = "cod_id";
    }

    public static PmtCodesDb getInstance() {

        if (INSTANCE == null) {

            INSTANCE = new PmtCodesDb();

        }

        return INSTANCE;

    }


    /**
     * Avec la clé en parametre on retourne la liste des codes promotionnels
     * Faire attention avec cette fonction car il n'y a aucune regle appliquer
     *
     * @param cod_id
     */
    public List<FdvContentValues> get(int cod_id) {

        // Wraps the key in a bundle so the lookup goes through the same date window, child-usage
        // filter and cache as get(Bundle); filtering on one pc1.cod_id under the final group by
        // yields zero or one row.
        Bundle bnd = new Bundle();
        bnd.putInt("id", cod_id);

        return get(bnd);

    }

    /**
     * Le bundle permet d'appliquer des règles sur une requete
     * <p>
     * id - Method::int
     * code - Method::string
     * type - Method::int
     * types - Method::ArrayList<Integer></>
     * exclude_types - Method::ArrayList<Integer></>
     * self_action - Method::Boolean
     * parent - Method::int
     * date_start - Method::string
     * date_stop - Method::string
     *
     * @param bnd
     */
    public List<FdvContentValues> get(Bundle bnd) {

        // The cache key is built from the whole bundle by Strings.getKeyFromBundle, so two calls
        // with the same filters share one list; this method never removes entries, so the same
        // list object answers later calls even when the current time has moved past an offer's
        // window.
        String cache_key = Strings.getKeyFromBundle(bnd);

        if (Cache.pmt_codes_get.containsKey(cache_key)) {

            return Cache.pmt_codes_get.get(cache_key);

        }


        // discount_extras becomes the OR list inside the CASE expression of the select: the offer
        // discount is returned only when the effective type (the parent's type if there is a
        // parent, else the code's own) is one of the types added here; any other type reads as a
        // discount of 0.
        ArrayList<String> discount_extras = new ArrayList<>();
        ArrayList<Integer> typed_for_discount = new ArrayList<>();

        // Types de promotion pour lesquels la remise est retournee
        typed_for_discount.add(1);
        typed_for_discount.add(6);
        typed_for_discount.add(2);
        typed_for_discount.add(7);
        typed_for_discount.add(8);
        typed_for_discount.add(9);

        // With the six types added, the loop yields six clauses such as IFNULL(pc2.cod_type_id,
        // pc1.cod_type_id)=1, later joined with or.
        for (int i = 0; i < typed_for_discount.size(); i++) {

            discount_extras.add("IFNULL(pc2.cod_type_id, pc1.cod_type_id)=" + typed_for_discount.get(i));

        }


        String sql = "";

        sql = sql + "select ";
        sql = sql + "\tpc1.cod_id as id, pc1.cod_code as code, ";
        sql = sql + "\tIFNULL(pc2.cod_name, pc1.cod_name) as name, ";
        sql = sql + "\tIFNULL(pc2.cod_type_id, pc1.cod_type_id) as type, ";
        sql = sql + "\tpc1.cod_parent_id as parent, ";
        sql = sql + "\tpc1.cod_used as used, ";
        sql = sql + "\toff_used_max as used_max, ";
        sql = sql + "\toff_reusable as reusable, ";
        sql = sql + "\toff_free_shipping as free_shipping, ";
        sql = sql + "\toff_all_catalog as \"all-catalog\", ";
        sql = sql + "\toff_all_customers as \"all-customers\", ";
        sql = sql + "\toff_include_pmt as include_pmt, ";
        sql = sql + "\toff_first_order as first_order, ";
        sql = sql + "\tIFNULL(pc2.cod_desc, pc1.cod_desc) as \"desc\", ";
        sql = sql + "\toff_available_stocks as available_stocks, ";
        sql = sql + "\tCASE WHEN  " + Strings.join(discount_extras, " or ") + " THEN off_discount ELSE 0 END as discount, ";
        sql = sql + "\tIFNULL(off_discount_type, 0) as discount_type, ";
        sql = sql + "\toff_date_start as date_start_en, off_date_stop as date_stop_en, ";
        sql = sql + "\toff_prd_in_cart as prd_in_cart, ";
        sql = sql + "\toff_one_by_cart as one_by_cart, ";
        sql = sql + "\toff_apply_on as apply_on, off_only_destock as only_destock ";
        // pc1 is the requested code and pc2 its parent, if any; name, type and description fall
        // back from the parent to the code itself through IFNULL, while id, code, parent and used
        // always come from pc1.
        sql = sql + "from pmt_codes as pc1 ";
        sql = sql + "left join pmt_codes as pc2 on ( pc1.cod_parent_id=pc2.cod_id ) ";
        // The offer is joined on the parent when one exists and on the code otherwise, so a child
        // code reads its parent's offer flags, dates and discount.
        sql = sql + "left join pmt_offers on ( IFNULL(pc2.cod_id, pc1.cod_id)=off_cod_id ) ";
        // where 1 is always true and lets each following filter begin with and.
        sql = sql + "where 1 ";

        // Numeric filters are concatenated straight from getInt; the string filter below goes
        // through DatabaseUtils.sqlEscapeString, which wraps the value in quotes and doubles any
        // single quote inside it.
        if (bnd.containsKey("id")) sql = sql + "and pc1.cod_id=" + bnd.getInt("id") + " ";
        if (bnd.containsKey("code")) sql = sql + "and pc1.cod_code=" + DatabaseUtils.sqlEscapeString(bnd.getString("code")) + " ";

        // Only offers whose window contains the device's local current time pass; a null start or
        // stop counts as open-ended, and a code with no offer row has both null and passes.
        sql = sql + "and ( off_date_start<=datetime('now','localtime') or off_date_start is null ) ";
        sql = sql + "and ( off_date_stop>=datetime('now','localtime') or off_date_stop is null ) ";


        // Keeps a code only if it has no child codes, or if at least one of its children has
        // cod_used at or below zero; a code whose children all have a positive cod_used is
        // dropped.
        sql = sql + "and ( ";
        sql = sql + "\t\t( select count(*) from pmt_codes as pc_used where pc_used.cod_parent_id=pc1.cod_id and pc_used.cod_used<=0 ) > 0 ";
        sql = sql + "\t\tor ";
        sql = sql + "\t\t( select count(*) from pmt_codes as pc_used where pc_used.cod_parent_id=pc1.cod_id ) = 0 ";
        sql = sql + ") ";

        // type, types and exclude_types all test pc1.cod_type_id, the code's own type, not the
        // parent-fallback value returned in the type column.
        if (bnd.containsKey("type")) sql = sql + "and pc1.cod_type_id = " + bnd.getInt("type") + " ";

        // The integer list is joined with commas into the IN list, e.g. [1, 4] gives in (1,4).
        if (bnd.containsKey("types"))
            sql = sql + "and pc1.cod_type_id in (" + Strings.join(bnd.getIntegerArrayList("types"), ",") + ") ";

        if (bnd.containsKey("exclude_types"))
            sql = sql + "and pc1.cod_type_id not in (" + Strings.join(bnd.getIntegerArrayList("exclude_types"), ",") + ") ";

        // Only a true self_action narrows the result, to codes whose cod_code is null or empty; a
        // false value adds nothing.
        if (bnd.containsKey("self_action") && bnd.getBoolean("self_action")) {

            sql = sql + "and IFNULL( pc1.cod_code, '')='' ";

        }

        // Restricts the result to the children of the given code id.
        if (bnd.containsKey("parent")) sql = sql + "and pc1.cod_parent_id=" + bnd.getInt("parent") + " ";

        // Both date filters compare the calendar date of an offer bound with >= against the given
        // string; SQLite's date() yields YYYY-MM-DD, so the argument must use that form for the
        // text comparison to order correctly.
        if (bnd.containsKey("date_start"))
            sql = sql + "and date(off_date_start)>=" + DatabaseUtils.sqlEscapeString(bnd.getString("date_start")) + " ";
        if (bnd.containsKey("date_stop"))
            sql = sql + "and date(off_date_stop)>=" + DatabaseUtils.sqlEscapeString(bnd.getString("date_stop")) + " ";

        // Grouping by pc1.cod_id returns one row per code even when the joins produce several
        // offer rows.
        sql = sql + "group by pc1.cod_id ";

        // Newest start first, then latest stop; SQLite sorts nulls lowest, so open-ended dates
        // come last in descending order.
        sql = sql + "order by off_date_start desc, off_date_stop desc ";

        // The cursor is copied into a list by CursorDb.toArray and closed right away, so the
        // cached list stays usable without the cursor.
        Cursor c = SqlFactory.query(sql);
        List<FdvContentValues> comps = CursorDb.toArray(c);
        c.close();

        Cache.pmt_codes_get.put(cache_key, comps);

        return comps;

    }


    /**
     * Returns 0 for a non-positive id without querying; otherwise the code's own cod_type_id, with
     * a null type read as 1. Unlike get, the parent's type is not consulted.
     */
    public int get_type(int cod_id) {

        if (cod_id <= 0) return 0;

        String sql = "";
        sql = sql + "select IFNULL(cod_type_id, 1) as type from pmt_codes where cod_id=" + cod_id;

        return SqlFactory.scalarInt(sql);

    }


    /**
     * La fonction retourne le Label de la promotion
     * Par rapport à la clé
     * Retour -> String
     *
     * @param cod_id
     * @return String
     */
    public String describe_title(int cod_id) {

        // Goes through get, so a code outside its date window or dropped by the child-usage filter
        // yields an empty title.
        List<FdvContentValues> PromoCatalogProducts = get(cod_id);

        if (PromoCatalogProducts.size() == 0) return "";

        return describe_title(PromoCatalogProducts.get(0));

    }

    /**
     * La fonction retourne le Label de la promotion
     * Par rapport à la clé
     * Retour : 99% de remise
     * ou : 20€ de remise
     * ou : Frais de port offert
     * ou : vide (si aucun avantage)
     *
     * @param cod_row
     * @return String
     */
    public String describe_title(FdvContentValues cod_row) {

        String title = "";

        // Free shipping sets the title first and a positive discount then replaces it, so a code
        // with both shows only the discount.
        if (cod_row.getAsInteger("free_shipping") == 1) title = "Frais de port offert";

        // Example: discount 20 with discount_type 1 gives 20% de remise and with discount_type 0
        // gives 20€ de remise; any other discount_type leaves the free-shipping text or the empty
        // string in place.
        if (cod_row.getAsDouble("discount") > 0) {

            switch (cod_row.getAsInteger("discount_type")) {

                case 0:

                    title = Strings.roundInt(cod_row.getAsDouble("discount")) + "€ de remise";

                    break;

                case 1:

                    title = Strings.roundInt(cod_row.getAsDouble("discount")) + "% de remise";

                    break;

            }

        }

        return title;

    }


    public String describe_desc(FdvContentValues cod_row) {

        String desc = "";

        // Both date_start_en and date_stop_en must be non-empty for the dated wording, each
        // converted by Strings.convertDateEnToFr; otherwise only the generic prefix is used. The
        // condition text always follows on a new line, even when it is empty.
        if (!cod_row.getAsString("date_start_en").equals("") && !cod_row.getAsString("date_stop_en").equals(""))
            desc = "Offre  valable  du " + Strings.convertDateEnToFr(cod_row.getAsString("date_start_en")) + " au " + Strings.convertDateEnToFr(cod_row.getAsString("date_stop_en"));
        else desc = "Offre  valable ";

        desc = desc + "\n" + conditions_describe(cod_row);

        return desc;

    }

    /**
     * retourne le libellé des conditions de la promotion
     * utilisé dans l'apk par le catalogue
     *
     * @param cod_row
     * @return String
     */
    public String conditions_describe(FdvContentValues cod_row) {


        // Groups come in grp_priority order, which fixes the order of the sentences in the text.
        Cursor groups_conditions_row = groups_get(cod_row.getAsInteger("id"));

        // No groups means no condition text at all; the cursor is closed before returning.
        if (groups_conditions_row.getCount() <= 0) { groups_conditions_row.close(); return ""; }

        String res = "";

        int i = 0;

        while (groups_conditions_row.moveToNext()) {


            String rule = groups_conditions_row.getString(groups_conditions_row.getColumnIndex("rule"));
            String rule_items = groups_conditions_row.getString(groups_conditions_row.getColumnIndex("rule_items"));

            // From the second group on, that group's own rule joins it to the text before it: and
            // gives Et, any other value gives Ou.
            if (i > 0) res = res + "\n" + (rule.equals("and") ? "Et" : "Ou");

            // rule_items all is worded as every condition below; any other value as at least one
            // of them. Only the first group's wording starts with a capital.
            if (i == 0) res = res + " " + (rule_items.equals("all") ? "Toutes les conditions ci-dessous : \n" : "Au moins l'une des conditions suivante : \n");
            else res = res + " " + (rule_items.equals("all") ? "toutes les conditions ci-dessous : \n" : "au moins l'une des conditions suivante : \n");


            Cursor conditions_row = conditions_get(cod_row.getAsInteger("id"), groups_conditions_row.getInt(groups_conditions_row.getColumnIndex("id")));

            // A group with no conditions throws away everything built so far: both cursors are
            // closed and an empty string is returned.
            if (conditions_row.getCount() <= 0) { conditions_row.close(); groups_conditions_row.close(); return ""; }


            while (conditions_row.moveToNext()) {

                res = res + " - ";

                // quantity switches the comparison words to their feminine form, and price appends
                // a euro sign to the value; both start false for each condition.
                Boolean quantity = false, price = false;
                String value = conditions_row.getString(conditions_row.getColumnIndex("value"));

                // The cdt code picks the subject of the sentence; a code not listed here, such as
                // 8, adds no subject but still gets its comparison and value appended.
                switch (conditions_row.getInt(conditions_row.getColumnIndex("cdt"))) {

                    case 1:

                        price = true;
                        res = res + "Le montant HT de la commande doit être";

                        break;

                    case 2:

                        price = true;

                        res = res + "Le montant TTC de la commande doit être";

                        break;

                    case 3:

                        res = res + "Le nombre de ligne de commande doit être";

                        break;

                    case 4:

                        quantity = true;

                        res = res + "La quantité total de la commande doit être";

                        break;

                    case 5:

                        res = res + "Le poids total de la commande doit être";

                        break;

                    case 6:

                        res = res + "Le service de livraison doit être";

                        break;

                    case 7:

                        res = res + "Le moyen de paiement doit être";

                        break;

                    case 9:

                        quantity = true;
                        res = res + "La quantité du/des produits inclus";

                        // Reads the code's whole resolved product set (product 0) and lists each
                        // reference; products_get may answer null, which the check below handles
                        // by leaving out the reference list.
                        List<FdvContentValues> ProductsRow = products_get(cod_row, 0);

                        if (ProductsRow != null && ProductsRow.size() > 0) {

                            res = res + " (rèf : ";

                            for (int u = 0; u < ProductsRow.size(); u++)
                                res = res + (u > 0 ? ", " : "") + ProductsRow.get(u).getAsString("prd_ref");


                            res = res + ") doit être";

                        }

                        break;

                    case 10:

                        quantity = true;
                        price = true;

                        res = res + "Une ligne de commande à un prix total HT";

                        break;

                    case 11:

                        quantity = true;
                        price = true;

                        res = res + "Une ligne de commande à un prix total TTC";

                        break;


                    case 12:

                        quantity = true;
                        price = true;

                        res = res + "Une ligne de commande à un prix de vente HT";

                        break;

                    case 13:

                        quantity = true;
                        price = true;

                        res = res + "Une ligne de commande à un prix de vente TTC";

                        break;


                }


                // Example: >= on a quantity condition gives supérieure ou égale à, and on a price
                // condition supérieur ou égal à. A symbol not listed adds no comparison words.
                String symbol = conditions_row.getString(conditions_row.getColumnIndex("symbol"));

                if (symbol.equals("=")) {

                    res = res + " égal" + (quantity ? "e" : "") + " à";

                } else if (symbol.equals("!=")) {

                    res = res + " différent" + (quantity ? "e" : "") + " de";

                } else if (symbol.equals("<")) {

                    res = res + " inférieur" + (quantity ? "e" : "") + " à";

                } else if (symbol.equals("<=")) {

                    res = res + " inférieur" + (quantity ? "e" : "") + " ou égal" + (quantity ? "e" : "") + " à";

                } else if (symbol.equals(">")) {

                    res = res + " supérieur" + (quantity ? "e" : "") + " à";

                } else if (symbol.equals(">=")) {

                    res = res + " supérieur" + (quantity ? "e" : "") + " ou égal" + (quantity ? "e" : "") + " à";

                }

                // Delivery-service conditions (cdt 6) keep the raw stored value; payment
                // conditions (cdt 7) replace the stored payment id with its name from
                // OrdPaymentTypesDb.
                if (conditions_row.getInt(conditions_row.getColumnIndex("cdt")) == 6) {


                } else if (conditions_row.getInt(conditions_row.getColumnIndex("cdt")) == 7) {

                    final int payment_id = conditions_row.getInt(conditions_row.getColumnIndex("value"));

                    value = OrdPaymentTypesDb.getInstance().get_name(payment_id);

                }

                // Example: cdt 2, symbol >= and value 50 give " - Le montant TTC de la commande
                // doit être supérieur ou égal à 50€" followed by a newline.
                res = res + " " + value + (price ? "€" : "") + "\n";

            }

            conditions_row.close();

            i++;

        }

        groups_conditions_row.close();

        return res;

    }


    /**
     * Verifie la completion
     *
     * @param cod_row
     * @param ord_row
     * @return int : (pourcentage de complétion maximal)
     */
    public int conditions_completion(FdvContentValues cod_row, FdvContentValues ord_row) {


        // Returns 100 straight away when is_applicable accepts the code for this order, so only
        // orders that do not yet qualify get a partial score.
        if (is_applicable(cod_row, ord_row.getAsInteger("id"))) return 100;


        Cursor groups_conditions_row = groups_get(cod_row.getAsInteger("id"));

        // A code with no condition groups counts as fully complete.
        if (groups_conditions_row.getCount() <= 0) return 100;


        // The order lines are loaded once and rewound with moveToPosition(-1) by each per-line
        // condition below; an order with no lines scores 0.
        Cursor OrdProductsCursor = OrdProductsDb.getInstance().get(ord_row.getAsInteger("id").intValue());

        if (OrdProductsCursor.getCount() == 0) {

            return 0;

        }


        // completion holds one score per group. rule is overwritten by each group, so after the
        // loop it holds the rule of the last group read, and that rule alone decides how the group
        // scores are combined.
        ArrayList<Integer> completion = new ArrayList<>();

        String rule = "";


        while (groups_conditions_row.moveToNext()) {

            ArrayList<Integer> completion_conditions_group = new ArrayList<>();

            rule = groups_conditions_row.getString(groups_conditions_row.getColumnIndex("rule"));
            String rule_items = groups_conditions_row.getString(groups_conditions_row.getColumnIndex("rule_items"));

            Cursor conditions_row = conditions_get(cod_row.getAsInteger("id"), groups_conditions_row.getInt(groups_conditions_row.getColumnIndex("id")));

            // A group without conditions ends the evaluation at 99.
            if (conditions_row.getCount() <= 0) {

                return 99;

            }

            while (conditions_row.moveToNext()) {


                Double value = conditions_row.getDouble(conditions_row.getColumnIndex("value"));
                String symbol = conditions_row.getString(conditions_row.getColumnIndex("symbol"));


                switch (conditions_row.getInt(conditions_row.getColumnIndex("cdt"))) {


                    case 1:

                    case 2:

                    case 10:

                    case 11:

                    case 12:

                    case 13:


                        ArrayList<Double> prices = new ArrayList<>();

                        // Cases 1 and 2 give one value, the order's HT or TTC total; cases 10 to
                        // 13 give one value per order line (the line's HT or TTC total, or its HT
                        // or TTC unit price), and each value adds its own score to the group.
                        if (conditions_row.getInt(conditions_row.getColumnIndex("cdt")) != 10
                                && conditions_row.getInt(conditions_row.getColumnIndex("cdt")) != 11
                                && conditions_row.getInt(conditions_row.getColumnIndex("cdt")) != 12
                                && conditions_row.getInt(conditions_row.getColumnIndex("cdt")) != 13) {

                            if (conditions_row.getInt(conditions_row.getColumnIndex("cdt")) == 1)
                                prices.add(ord_row.getAsDouble("total_ht"));
                            else prices.add(ord_row.getAsDouble("total_ttc"));

                        } else {

                            OrdProductsCursor.moveToPosition(-1);

                            while (OrdProductsCursor.moveToNext()) {

                                if (conditions_row.getInt(conditions_row.getColumnIndex("cdt")) == 10)
                                    prices.add(OrdProductsCursor.getDouble(OrdProductsCursor.getColumnIndex("total_ht")));
                                else if (conditions_row.getInt(conditions_row.getColumnIndex("cdt")) == 11)
                                    prices.add(OrdProductsCursor.getDouble(OrdProductsCursor.getColumnIndex("total_ttc")));
                                else if (conditions_row.getInt(conditions_row.getColumnIndex("cdt")) == 12)
                                    prices.add(OrdProductsCursor.getDouble(OrdProductsCursor.getColumnIndex("price_ht")));
                                else if (conditions_row.getInt(conditions_row.getColumnIndex("cdt")) == 13)
                                    prices.add(OrdProductsCursor.getDouble(OrdProductsCursor.getColumnIndex("price_ttc")));

                            }

                        }

                        // A met comparison scores 100; a missed one scores the smaller side over
                        // the larger, as a percentage. Example: >= 100 with an order total of 80
                        // scores round(100 * 80 / 100) = 80, and <= 40 with 80 scores round(100 *
                        // 40 / 80) = 50. A failed != scores 0.
                        for (int i = 0; i < prices.size(); i++) {

                            Double price = prices.get(i);

                            if (symbol.equals("=")) {

                                if (value == price) {

                                    completion_conditions_group.add(100);

                                } else if (value > price) {

                                    completion_conditions_group.add(Strings.round(100 * (price / value)).intValue());

                                } else {

                                    completion_conditions_group.add(Strings.round(100 * (value / price)).intValue());

                                }

                            } else if (symbol.equals("!=")) {

                                if (value.doubleValue() != price.doubleValue()) {

                                    completion_conditions_group.add(100);

                                } else {

                                    completion_conditions_group.add(0);

                                }

                            } else if (symbol.equals("<")) {

                                if (price < value) {

                                    completion_conditions_group.add(100);

                                } else {

                                    completion_conditions_group.add(Strings.round(100 * (value / price)).intValue());

                                }

                            } else if (symbol.equals("<=")) {

                                if (price <= value) {

                                    completion_conditions_group.add(100);

                                } else {

                                    completion_conditions_group.add(Strings.round(100 * (value / price)).intValue());

                                }

                            } else if (symbol.equals(">")) {

                                if (price > value) {

                                    completion_conditions_group.add(100);

                                } else {

                                    completion_conditions_group.add(Strings.round(100 * (price / value)).intValue());

                                }

                            } else if (symbol.equals(">=")) {

                                if (price >= value) {

                                    completion_conditions_group.add(100);

                                } else {

                                    completion_conditions_group.add(Strings.round(100 * (price / value)).intValue());

                                }

                            }

                        }

                        break;

                    case 9:

                    case 4:

                    case 3:

                    case 5:

                        // Case 3 counts the order lines, case 4 reads the order's products field,
                        // case 5 takes the order weight in grams from OrdersDb, and case 9
                        // collects the quantity of every order line whose id is among the products
                        // the code covers.
                        ArrayList<Integer> quantities = new ArrayList<>();

                        if (conditions_row.getInt(conditions_row.getColumnIndex("cdt")) == 3)
                            quantities.add(OrdProductsCursor.getCount());
                        else if (conditions_row.getInt(conditions_row.getColumnIndex("cdt")) == 9) {

                            OrdProductsCursor.moveToPosition(-1);

                            while (OrdProductsCursor.moveToNext()) {

                                // products_get is called again for each line, but after the first
                                // call it answers from Cache.
                                List<FdvContentValues> car_cod_rows = products_get(cod_row, 0);

                                if (car_cod_rows != null && car_cod_rows.size() > 0)
                                    for (int s = 0; s < car_cod_rows.size(); s++)
                                        if (OrdProductsCursor.getInt(OrdProductsCursor.getColumnIndex("id"))
                                                == car_cod_rows.get(s).getAsInteger("prd_id"))
                                            quantities.add(new Double(OrdProductsCursor.getDouble(OrdProductsCursor.getColumnIndex("qte"))).intValue());

                            }

                        } else if (conditions_row.getInt(conditions_row.getColumnIndex("cdt")) == 4)
                            quantities.add(ord_row.getAsInteger("products"));
                        else if (conditions_row.getInt(conditions_row.getColumnIndex("cdt")) == 5)
                            quantities.add(OrdersDb.getInstance().weight_get(ord_row.getAsInteger("id").intValue(), "g").intValue());

                        // Same scoring as the price branch, applied to the integer quantities; the
                        // division still runs in double because value is a Double. Example: > 10
                        // with a quantity of 4 scores round(100 * 4 / 10) = 40.
                        for (int i = 0; i < quantities.size(); i++) {

                            Integer quantity = quantities.get(i);

                            if (symbol.equals("=")) {

                                if (value.intValue() == quantity) {

                                    completion_conditions_group.add(100);

                                } else if (value > quantity) {

                                    completion_conditions_group.add(Strings.round(100 * (quantity / value)).intValue());

                                } else {

                                    completion_conditions_group.add(Strings.round(100 * (value / quantity)).intValue());

                                }

                            } else if (symbol.equals("!=")) {

                                if (value.intValue() != quantity) {

                                    completion_conditions_group.add(100);

                                } else {

                                    completion_conditions_group.add(0);

                                }

                            } else if (symbol.equals("<")) {

                                if (quantity < value) {

                                    completion_conditions_group.add(100);

                                } else {

                                    completion_conditions_group.add(Strings.round(100 * (value / quantity)).intValue());

                                }

                            } else if (symbol.equals("<=")) {

                                if (quantity <= value) {

                                    completion_conditions_group.add(100);

                                } else {

                                    completion_conditions_group.add(Strings.round(100 * (value / quantity)).intValue());

                                }

                            } else if (symbol.equals(">")) {

                                if (quantity > value) {

                                    completion_conditions_group.add(100);

                                } else {

                                    completion_conditions_group.add(Strings.round(100 * (quantity / value)).intValue());

                                }

                            } else if (symbol.equals(">=")) {

                                if (quantity >= value) {

                                    completion_conditions_group.add(100);

                                } else {

                                    completion_conditions_group.add(Strings.round(100 * (quantity / value)).intValue());

                                }

                            }

                        }

                        break;

                    // A payment condition is all or nothing: 100 when the stored payment id equals
                    // the order's pay_id, else 0. Delivery-service conditions and codes not
                    // handled here add no score at all.
                    case 7:

                        if (conditions_row.getInt(conditions_row.getColumnIndex("value")) == ord_row.getAsInteger("pay_id")) {

                            completion_conditions_group.add(100);

                        } else {

                            completion_conditions_group.add(0);

                        }

                        break;

                }

            }

            conditions_row.close();

            Tools.promolog("completion : " + cod_row.getAsInteger("id") + " :cdt " + Strings.join(completion_conditions_group, ","));


            // Combines one group's scores: all takes the mean, any other value the maximum.
            // Example: scores 80 and 50 give 65 under all and 80 otherwise.
            Double completion_condition_max = 0.0;

            if (rule_items.equals("all")) {

                for (int i = 0; i < completion_conditions_group.size(); i++) {

                    completion_condition_max += completion_conditions_group.get(i);

                }

                completion_condition_max = completion_condition_max / completion_conditions_group.size();

            } else {

                for (int i = 0; i < completion_conditions_group.size(); i++) {

                    if (completion_condition_max < completion_conditions_group.get(i))
                        completion_condition_max = completion_conditions_group.get(i).doubleValue();

                }

            }

            completion.add(Strings.round(completion_condition_max).intValue());

        }


        Tools.promolog("completion : " + cod_row.getAsInteger("id") + " :grp " + Strings.join(completion, ","));


        // Group scores combine the same way, with and averaging and any other rule taking the
        // maximum.
        Double final_result = 0.0;

        if (rule.equals("and")) {

            for (int i = 0; i < completion.size(); i++) {

                final_result += completion.get(i);

            }

            final_result = final_result / completion.size();

        } else {

            for (int i = 0; i < completion.size(); i++) {

                if (final_result < completion.get(i)) {

                    final_result = completion.get(i).doubleValue();

                }

            }

        }


        groups_conditions_row.close();
        OrdProductsCursor.close();


        // A combined score of 100 is lowered to 99, so that 100 stays tied to the is_applicable
        // case at the top.
        if (final_result.intValue() < 100) return final_result.intValue();


        // la promotion n'est pas applicable : jamais 100%
        return 99;

    }


    /**
     * Reads four flags for the code: the user listed as included or excluded in pmt_users, and the
     * user's profile listed as included or excluded in pmt_profiles. A flag is true only when its
     * query returns 1.
     */
    public Boolean users_is_included(FdvContentValues cod_row, int user_id) {

        UsersDb userRow = UsersDb.getInstance();


        int user_profil_id = userRow.get_prf_id(user_id);


        Boolean user_elu = false;
        Boolean user_exclu = false;
        Boolean user_prf_elu = false;
        Boolean user_prf_exclu = false;

        int id = cod_row.getAsInteger("id");

        user_elu = SqlFactory.scalarInt("select 1 from pmt_users where pmt_cod_id=" + id + " and pmt_include=1 and pmt_usr_id=" + user_id) == 1;

        user_exclu = SqlFactory.scalarInt("select 1 from pmt_users where pmt_cod_id=" + id + " and pmt_include=0 and pmt_usr_id=" + user_id) == 1;


        user_prf_elu = SqlFactory.scalarInt("select 1 from pmt_profiles where pmt_cod_id=" + id + " and pmt_include=1 and pmt_prf_id=" + user_profil_id) == 1;

        user_prf_exclu = SqlFactory.scalarInt("select 1 from pmt_profiles where pmt_cod_id=" + id + " and pmt_include=0 and pmt_prf_id=" + user_profil_id) == 1;


        // When the code is not open to all customers, an exclusion wins at each level; when it is,
        // an inclusion is checked first. A user-level entry always beats a profile-level one.
        // Example: a user listed both as excluded and as included gets false when all-customers is
        // 0 and true when it is 1.
        if (cod_row.getAsInteger("all-customers") == 0) {

            if (user_exclu) return false;
            else if (user_elu) return true;
            else if (user_prf_exclu) return false;
            else if (user_prf_elu) return true;

        } else {

            if (user_elu) return true;
            else if (user_exclu) return false;
            else if (user_prf_elu) return true;
            else if (user_prf_exclu) return false;

        }

        // With no matching entry at either level, the all-customers flag alone decides.
        if (cod_row.getAsInteger("all-customers") == 1) return true;

        return false;

    }

    /**
     * A product counts as a gift when its reference appears in the gifts_products configuration
     * list; a reference that is blank after trimming never does.
     */
    public Boolean gifts_exists(int PrdId) {

        ProductsDb prdRow = ProductsDb.getInstance();

        String ref = prdRow.get_ref(PrdId);

        if (ref.trim().equals("")) return false;

        List<String> gifts_products = ConfigDb.getListString("gifts_products");

        return gifts_products.contains(ref);

    }


    /**
     * Check si prod appartien ou non à la promo
     *
     * @param cod_row
     * @param product_id
     * @return
     */
    public Boolean products_is_included(FdvContentValues cod_row, int product_id) {

        // Uses user 0, quantity 1 and stock 0 for the price-promotion check in the full overload.
        return products_is_included(cod_row, product_id, 0, 1, 0);

    }

    /**
     * Check si prod appartien ou non à la promo
     *
     * @param cod_row
     * @param product_id
     * @param user_id
     * @param qty
     * @param stock_id
     * @return
     */
    public Boolean products_is_included(FdvContentValues cod_row, int product_id, int user_id, double qty, int stock_id) {

        // Gift products are refused outright unless the gifts_into_promo setting is true.
        if (gifts_exists(product_id)) {

            if (ConfigDb.getBoolean("gifts_into_promo") == false) {

                return false;

            }

        }

        // Passing product_id limits products_get to this product and its parents; a null or empty
        // answer means the code does not cover the product.
        List<FdvContentValues> cod_prds = products_get(cod_row, product_id);

        if (cod_prds == null || cod_prds.size() == 0) {

            return false;

        }


        Boolean res = false;

        for (int i = 0; i < cod_prds.size(); i++) {

            FdvContentValues prod_row = cod_prds.get(i);

            // Si le produits appartient a la selection par rapport au parametre
            if (prod_row.getAsInteger("prd_id") == product_id) {

                // With only_destock set, a covered product must also be reported as destock by
                // ProductsDb; with it at 0, the id match alone is enough.
                if (cod_row.getAsInteger("only_destock") == 0 || ProductsDb.getInstance().is_destock(product_id)) {

                    res = true;

                    break;

                }

            }


        }

        // When the code does not stack with other promotions (include_pmt 0), a product that
        // already has a price promotion for this user, quantity and stock is refused.
        if (res && cod_row.getAsInteger("include_pmt") == 0) {

            if (PricesDb.getInstance().promotions_get(product_id, user_id, qty, stock_id, true) != null) {

                return false;

            }

        }


        return res;

    }

    /**
     * Retourne les produits concernés par la promotion
     * (limités au produit et à ses parents si product_id > 0)
     *
     * @param cod_row
     * @param product_id
     * @return
     */
    public List<FdvContentValues> products_get(FdvContentValues cod_row, int product_id) {

        // The cache key joins the code id and the product id, e.g. code 12 and product 42 give
        // 12-42; product 0 caches the code's whole product set. The early null return below
        // happens before anything is cached.
        String key = cod_row.getAsInteger("id") + "-" + product_id;

        if (Cache.pmt_codes_products_get.containsKey(key)) {

            return Cache.pmt_codes_products_get.get(key);

        }

        // elu_ids gathers included product ids, leurs_id_filtered the excluded ones,
        // leurs_id_filtered_alls the all-catalog set, and leurs_id the given product and its
        // parents, used to narrow every query that follows.
        ArrayList<Integer> elu_ids = new ArrayList<>();

        ArrayList<Integer> leurs_id = new ArrayList<Integer>();

        ArrayList<Integer> leurs_id_filtered = new ArrayList<Integer>();
        ArrayList<Integer> leurs_id_filtered_alls = new ArrayList<Integer>();

        String sql = "";

        // Si ce produit est passé en parametre.
        if (product_id > 0) {

            // Parents are added because a rule may name a parent: a parent found below is expanded
            // to its children by products_get_maybe_childs, which brings the product back in.
            // Example: product 42 under parent 7, with 7 in an included category, reaches elu_ids
            // through 7's child list.
            leurs_id.add(product_id);
            sql = sql + "select prd_parent_id as id ";
            sql = sql + "from prd_hierarchy ";
            sql = sql + "where prd_child_id=" + product_id;

            Cursor childs = SqlFactory.query(sql);

            while (childs.moveToNext()) {

                leurs_id.add(childs.getInt(childs.getColumnIndex("id")));

            }

            childs.close();

        }


        // An all-catalog code starts from every product in prd_products, narrowed to leurs_id when
        // a product is given; if none is found the method returns null.
        if (cod_row.getAsInteger("all-catalog") == 1) {

            // --On filtre le catalog si destock a 1
            sql = "";

            // With only_destock, products must have a stock row in the depot of the user given by
            // Const.ord_usr_id, have prd_sleep, prd_publish and prd_publish_cat set, and have
            // sto_qte minus sto_prepa above zero.
            if (cod_row.getAsInteger("only_destock") == 1) {

                sql = sql + "select prd_id as id from prd_products " +
                        "join prd_stocks on (prd_id=sto_prd_id and sto_dps_id=" + UsersDb.getInstance().get_dps_id(Const.ord_usr_id) + ") ";

            } else {

                sql = sql + "select prd_id as id from prd_products ";

            }

            sql = sql + "where 1 ";

            // --On filtre le catalog si destock a 1
            if (cod_row.getAsInteger("only_destock") == 1) {

                sql = sql + "and prd_sleep and (sto_qte-sto_prepa)>0 and prd_publish and prd_publish_cat ";

            }

            if (leurs_id.size() > 0) {

                sql = sql + "and prd_id in (" + Strings.join(leurs_id, ",") + ") ";

            }


            Cursor catalog_products = SqlFactory.query(sql);

            if (catalog_products.getCount() == 0) {

                catalog_products.close();
                return null;

            }

            while (catalog_products.moveToNext()) {

                leurs_id_filtered_alls.add(catalog_products.getInt(catalog_products.getColumnIndex("id")));

            }

            catalog_products.close();

        }


        /**
         * Partie sur les parents de categories
         */


        sql = "";
        sql = sql + "select pmt_cat_id, pmt_include ";
        sql = sql + "from pmt_categories ";
        sql = sql + "where pmt_cod_id=" + cod_row.getAsInteger("id") + " ";
        // Categories are read from the lowest to the highest maximum parent depth, with -1 for a
        // category absent from the hierarchy, and exclusions before inclusions at the same depth.
        // Each category only feeds one of two lists and exclusions are applied at the end, so this
        // order does not change which products are returned.
        sql = sql + "order by ( IFNULL((select max(cat_parent_depth) from prd_cat_hierarchy where cat_child_id=pmt_cat_id),-1)  ), pmt_include ";

        Cursor categories_ligns = SqlFactory.query(sql);

        while (categories_ligns.moveToNext()) {

            ArrayList<Integer> cat_products = new ArrayList<>();


            sql = "";
            // The union takes products classified directly in the category and those classified in
            // any category whose hierarchy row names it as parent; union also drops duplicate ids.
            sql = sql + "select cly_prd_id as p ";
            sql = sql + "from prd_classify ";
            sql = sql + "where cly_cat_id=" + categories_ligns.getInt(categories_ligns.getColumnIndex("pmt_cat_id")) + " ";

            // Si l'on doit regarder qun produit en peticulier
            if (leurs_id.size() > 0) {

                sql = sql + "and cly_prd_id in (" + Strings.join(leurs_id, ",") + ") ";

            }

            sql = sql + "union ";

            sql = sql + "select cly_prd_id as p ";
            sql = sql + "from prd_classify ";
            sql = sql + "join prd_cat_hierarchy on cat_child_id=cly_cat_id  ";
            sql = sql + "where cat_parent_id=" + categories_ligns.getInt(categories_ligns.getColumnIndex("pmt_cat_id")) + " ";

            // Si l'on doit regarder qun produit en peticulier
            if (leurs_id.size() > 0) {

                sql = sql + "and cly_prd_id in (" + Strings.join(leurs_id, ",") + ") ";

            }


            Cursor childs = SqlFactory.query(sql);


            if (childs.getCount() > 0) {

                while (childs.moveToNext()) {

                    cat_products.addAll(products_get_maybe_childs(childs.getInt(childs.getColumnIndex("p"))));

                }

                // pmt_include 1 sends the category's products, with their children, to the
                // inclusions; any other value sends them to the exclusions.
                if (categories_ligns.getInt(categories_ligns.getColumnIndex("pmt_include")) == 1) {

                    elu_ids.addAll(cat_products);

                } else {

                    leurs_id_filtered.addAll(cat_products);

                }

            }

            // --ferme cursor
            childs.close();

        }

        // --ferme cursor
        categories_ligns.close();


        /*
          --Partie sur les marques
         */
        sql = "";
        // Brand rules work like categories: excluded brands first, then included ones, each
        // product expanded with its children.
        sql = sql + "select prd_id as p ";
        sql = sql + "from pmt_brands ";
        sql = sql + "join prd_products on pmt_brd_id=prd_brd_id ";
        sql = sql + "where pmt_cod_id=" + cod_row.getAsInteger("id") + " ";
        // exclus
        sql = sql + "and pmt_include=0 ";

        if (leurs_id.size() > 0) sql = sql + "and prd_id in (" + Strings.join(leurs_id, ",") + ") ";

        Cursor exlcu_products_brands = SqlFactory.query(sql);

        if (exlcu_products_brands.getCount() > 0) {


            while (exlcu_products_brands.moveToNext()) {

                leurs_id_filtered.addAll(products_get_maybe_childs(exlcu_products_brands.getInt(exlcu_products_brands.getColumnIndex("p"))));

            }


        }

        exlcu_products_brands.close();


        sql = "";
        sql = sql + "select prd_id as p ";
        sql = sql + "from pmt_brands ";
        sql = sql + "join prd_products on pmt_brd_id=prd_brd_id ";
        sql = sql + "where pmt_cod_id=" + cod_row.getAsInteger("id") + " ";
        // inclus
        sql = sql + "and pmt_include=1 ";

        if (leurs_id.size() > 0) sql = sql + "and prd_id in (" + Strings.join(leurs_id, ",") + ") ";

        Cursor elu_products_brands = SqlFactory.query(sql);

        if (elu_products_brands.getCount() > 0) {

            while (elu_products_brands.moveToNext()) {

                elu_ids.addAll(products_get_maybe_childs(elu_products_brands.getInt(elu_products_brands.getColumnIndex("p"))));

            }

        }

        elu_products_brands.close();


        /** POUR LES EXCLUS */

        sql = "";
        // Reference ranges match products whose prd_ref lies between pmt_ref_start and
        // pmt_ref_stop inclusive; the comparison is on text, so for example REF10 falls between
        // REF1 and REF2.
        sql = sql + "select prd_id as p ";
        sql = sql + "from pmt_products_sets ";
        sql = sql + "join prd_products on prd_ref>=pmt_ref_start and prd_ref<=pmt_ref_stop ";
        sql = sql + "where pmt_cod_id=" + cod_row.getAsInteger("id") + " ";

        sql = sql + "and pmt_include=0 ";

        if (leurs_id.size() > 0) {

            sql = sql + "and prd_id in (" + Strings.join(leurs_id, ",") + ") ";

        }

        Cursor exclu_ref_ranges = SqlFactory.query(sql);

        if (exclu_ref_ranges.getCount() > 0) {

            while (exclu_ref_ranges.moveToNext()) {

                leurs_id_filtered.addAll(products_get_maybe_childs(exclu_ref_ranges.getInt(exclu_ref_ranges.getColumnIndex("p"))));

            }

        }

        exclu_ref_ranges.close();


        /** POUR LES INCLUS */
        sql = "";
        sql = sql + "select prd_id as p ";
        sql = sql + "from pmt_products_sets ";
        sql = sql + "join prd_products on prd_ref>=pmt_ref_start and prd_ref<=pmt_ref_stop ";
        sql = sql + "where pmt_cod_id=" + cod_row.getAsInteger("id") + " ";

        sql = sql + "and pmt_include=1 ";

        if (leurs_id.size() > 0) {

            sql = sql + "and prd_id in (" + Strings.join(leurs_id, ",") + ") ";

        }


        Cursor elu_ref_ranges = SqlFactory.query(sql);

        if (elu_ref_ranges.getCount() > 0) {

            while (elu_ref_ranges.moveToNext()) {

                elu_ids.addAll(products_get_maybe_childs(elu_ref_ranges.getInt(elu_ref_ranges.getColumnIndex("p"))));

            }

        }

        elu_ref_ranges.close();


        /**
         * Partie sur les elu, et les inclus. en fonction de promo
         */
        sql = "";
        // Explicitly listed products come last, again split into exclusions and inclusions and
        // expanded with their children.
        sql = sql + "select pmt_prd_id as p ";
        sql = sql + "from pmt_products ";
        sql = sql + "where pmt_cod_id=" + cod_row.getAsInteger("id") + " ";
        sql = sql + "and pmt_include=0 ";

        if (leurs_id.size() > 0) {

            sql = sql + "and pmt_prd_id in (" + Strings.join(leurs_id, ",") + ") ";

        }

        Cursor exclu_products = SqlFactory.query(sql);

        if (exclu_products.getCount() > 0) {

            while (exclu_products.moveToNext()) {

                leurs_id_filtered.addAll(products_get_maybe_childs(exclu_products.getInt(exclu_products.getColumnIndex("p"))));

            }

        }

        exclu_products.close();


        sql = "";
        sql = sql + "select pmt_prd_id as p ";
        sql = sql + "from pmt_products ";
        sql = sql + "where pmt_cod_id=" + cod_row.getAsInteger("id") + " ";
        sql = sql + "and pmt_include=1 ";

        if (leurs_id.size() > 0) {

            sql = sql + "and pmt_prd_id in (" + Strings.join(leurs_id, ",") + ") ";

        }


        Cursor elu_products = SqlFactory.query(sql);

        if (elu_products.getCount() > 0) {

            while (elu_products.moveToNext()) {

                elu_ids.addAll(products_get_maybe_childs(elu_products.getInt(elu_products.getColumnIndex("p"))));

            }


        }

        elu_products.close();


        /**
         * Merge avec les prod exclu et inclu
         */
        for (int i = 0; i < leurs_id_filtered_alls.size(); i++) {

            // All-catalog products join the inclusions, skipping ids already present.
            if (!elu_ids.contains(leurs_id_filtered_alls.get(i))) {

                elu_ids.add(leurs_id_filtered_alls.get(i));

            }

        }


        /**
         * Select des prod
         *
         */
        sql = "";
        sql = sql + "select prd_id, prd_ref, prd_name ";
        sql = sql + "from prd_products ";
        sql = sql + "where ";

        // On enleve les prod exclus
        elu_ids.removeAll(leurs_id_filtered);

        // Exclusions are removed only once every inclusion is known, so an exclusion from any
        // source beats an inclusion from any other; products whose reference is in the
        // dlv_prd_references setting are also left out.
        sql = sql + "prd_ref not in ('" + Strings.join(ConfigDb.getListString("dlv_prd_references"), "','") + "') and ";

        sql = sql + "prd_id in (" + Strings.join(elu_ids, ",") + ") ";


        Cursor cursor = SqlFactory.query(sql);
        List<FdvContentValues> prd_list = CursorDb.toArray(cursor);
        cursor.close();


        // The list of prd_id, prd_ref and prd_name rows is stored under the key and the same
        // instance is returned.
        Cache.pmt_codes_products_get.put(key, prd_list);

        return prd_list;

    }


    /**
     * @param codes_designation
     * @param order_id
     * @return
     */
    public Boolean codes_apply(int codes_designation, int order_id) {

        // Looks the code up through get, so a code outside its date window cannot be applied; the
        // first row is used.
        List<FdvContentValues> cProm = get(codes_designation);

        if (cProm.size() == 0) return false;

        FdvContentValues cod_row = cProm.get(0);

        return codes_apply(cod_row, order_id);

    }

    /**
     * @param cod_row
     * @param order_id
     * @return
     */
    public Boolean codes_apply(FdvContentValues cod_row, int order_id) {

        // A child code is swapped for its parent before writing, so the order stores the parent id
        // and copies the parent's offer.
        if (cod_row.getAsInteger("parent", 0) > 0) {

            List<FdvContentValues> cProm = get(cod_row.getAsInteger("parent"));

            if (cProm.size() == 0) return false;

            cod_row = cProm.get(0);

        }

        boolean has_frais_de_port = (cod_row.getAsInteger("free_shipping") == 1);


        // The row carries ord_id to identify the order and sets ord_pmt_id; a result of -1 from
        // upd_row counts as failure and the method returns false.
        ContentValues row = new ContentValues();
        row.put("ord_pmt_id", cod_row.getAsInteger("id"));
        row.put("ord_id", order_id);

        if (OrdersDb.getInstance().upd_row(row) != -1) {

            // Only the first offer row of the code is copied into the order's offer table, with
            // its discount, discount type and apply_on.
            Cursor offers_cursor = PmtOffersDb.getInstance().get(cod_row.getAsInteger("id"));

            if (offers_cursor.getCount() > 0) {

                offers_cursor.moveToFirst();

                ContentValues oppRow = new ContentValues();

                oppRow.put("opo_ord_id", order_id);
                oppRow.put("opo_cod_id", cod_row.getAsInteger("id"));
                oppRow.put("opo_discount", offers_cursor.getDouble(offers_cursor.getColumnIndex("discount")));
                oppRow.put("opo_discount_type", offers_cursor.getInt(offers_cursor.getColumnIndex("discount_type")));
                oppRow.put("opo_apply_on", offers_cursor.getString(offers_cursor.getColumnIndex("apply_on")));

                OrdPmtOffersDb.getInstance().add_row(oppRow);

            }

            offers_cursor.close();

            // The order's promotions are recomputed after the code is recorded.
            OrdersDb.getInstance().refresh_promotions(order_id, 0, true);

            return true;

        }

        return false;

    }

    /**
     * @param codes_designation
     * @param order_id
     * @return
     */
    public Boolean codes_cancel(int codes_designation, int order_id) {

        List<FdvContentValues> cProm = get(codes_designation);

        if (cProm.size() == 0) return false;

        FdvContentValues cod_row = cProm.get(0);

        // For types other than 4, every order line linked to the code is deleted.
        if (cod_row.getAsInteger("type") != 4) {

            SqlFactory.sql("delete from ord_products where prd_ord_id=" + order_id + " and prd_cod_id=" + cod_row.getAsInteger("id"));

        } else {

            // For type 4 only the first linked line is handled: the matching line tied to a type-4
            // code gets its HT price written back, its TTC price set to null and its code link set
            // to null, since putNull replaces the value put just before.
            Cursor category_promo_products_cursor = SqlFactory.query("select prd_id as id, prd_line_id as line from ord_products where prd_ord_id=" + order_id + " and prd_cod_id=" + cod_row.getAsInteger("id"));

            if (category_promo_products_cursor.getCount() > 0) {

                category_promo_products_cursor.moveToFirst();

                String sql = "";
                sql = sql + "select prd_qte as qte, prd_price_ht as price, prd_cod_id as cod ";
                sql = sql + "from ord_products ";
                sql = sql + "join pmt_codes on prd_cod_id=cod_id ";
                sql = sql + "where prd_ord_id=" + order_id + " ";
                sql = sql + "and prd_id=" + category_promo_products_cursor.getInt(category_promo_products_cursor.getColumnIndex("id")) + " ";
                sql = sql + "and prd_line_id=" + category_promo_products_cursor.getInt(category_promo_products_cursor.getColumnIndex("line")) + " ";
                sql = sql + "and ifnull(prd_cod_id, 0)!=0 ";
                sql = sql + "and cod_type_id=4 ";

                Cursor affected_products_cursor = SqlFactory.query(sql);

                if (affected_products_cursor.getCount() > 0) {

                    affected_products_cursor.moveToFirst();

                    ContentValues oplRow = new ContentValues();

                    oplRow.put("prd_price_ht", affected_products_cursor.getDouble(affected_products_cursor.getColumnIndex("price")));
                    oplRow.putNull("prd_price_ttc");
                    oplRow.put("prd_ord_id", order_id);
                    oplRow.put("prd_cod_id", cod_row.getAsInteger("id"));
                    oplRow.putNull("prd_cod_id");

                    // A failed line update returns false before the order itself is touched.
                    if (OrdProductsDb.getInstance().upd_row(oplRow) == -1) return false;

                }

                affected_products_cursor.close();

            }

            category_promo_products_cursor.close();

        }

        // Clears the code on the order; the order's offer rows are deleted and its promotions
        // refreshed only when that update succeeds. The method returns true either way.
        ContentValues torderRow = new ContentValues();

        torderRow.putNull("ord_pmt_id");
        torderRow.put("ord_id", order_id);

        if (OrdersDb.getInstance().upd_row(torderRow) != -1) {

            OrdPmtOffersDb.getInstance().del_row(order_id);

            OrdersDb.getInstance().refresh_promotions(order_id, 0, true);

        }

        return true;

    }

    /**
     * @param Product_Parent_ID
     * @return
     */
    public ArrayList<Integer> products_get_maybe_childs(int Product_Parent_ID) {

        // Cached per parent id, and the cached list instance itself is returned, so callers must
        // copy it rather than change it; the callers in this class only read it through addAll.
        if (Cache.products_get_maybe_childs.containsKey(new Integer(Product_Parent_ID))) {

            return Cache.products_get_maybe_childs.get(new Integer(Product_Parent_ID));

        }

        ArrayList<Integer> maybe_childs = new ArrayList<>();
        // The id itself always comes first, so a product without children yields a one-element
        // list.
        maybe_childs.add(Product_Parent_ID);

        String sql = "";
        sql = sql + "select prd_child_id as id ";
        sql = sql + "from prd_hierarchy ";
        sql = sql + "where prd_parent_id=" + Product_Parent_ID;

        Cursor cursor = SqlFactory.query(sql);

        if (cursor.getCount() > 0) {

            while (cursor.moveToNext()) {

                maybe_childs.add(cursor.getInt(cursor.getColumnIndex("id")));

            }

        }

        cursor.close();

        Cache.products_get_maybe_childs.put(new Integer(Product_Parent_ID), maybe_childs);

        return maybe_childs;

    }

    /**
     * Cette fonction s'applique a l'affichage dans la liste des promotion sur le panier
     *
     * @param order_id
     * @param cod_row
     * @param total_pmt
     * @param total
     * @param show_price
     * @return
     */
    public String show_promotions(int order_id, FdvContentValues cod_row, Double total_pmt, double total, Boolean show_price) {

        String sql2 = "";

        // Builds the cart label from the code's offer rows; a code without offers gets an empty
        // label, and a type not handled below leaves it empty.
        Cursor cur_opp = PmtOffersDb.getInstance().get(cod_row.getAsInteger("id"));

        if (cur_opp == null || cur_opp.getCount() <= 0) {

            return "";

        }


        switch (cod_row.getAsInteger("type")) {


            // With no promotional amount the label is Produit offert. Otherwise, for a code not
            // covering the whole catalog whose first offer has prd_offered set, the label names
            // the offered product, but only when exactly one product is attached to that offer.
            case 3:

                if (total_pmt <= 0) {

                    sql2 = sql2 + "Produit offert";

                    break;

                }

                cur_opp.moveToFirst();

                if (cod_row.getAsInteger("all-catalog") == 0 && cur_opp.getInt(cur_opp.getColumnIndex("prd_offered")) == 1) {

                    // Produit offert
                    Cursor prodsCursor = PmtOffersDb.getInstance().products_get(0, cur_opp.getInt(cur_opp.getColumnIndex("id")), 0);


                    if (prodsCursor != null) {

                        if (prodsCursor.getCount() == 1) {

                            prodsCursor.moveToFirst();

                            sql2 = "+ " + prodsCursor.getString(prodsCursor.getColumnIndex("prd_title")) + " offert";

                        }

                        prodsCursor.close();

                    }

                }

                break;

            case 4:

                Boolean first_reduction = true;
                Double reduction_total = 0.0;
                int i = 1;

                // Each offer row gives a discount for one position in the cart. Example: rows of
                // 50 for position 2 and 100 for position 3, with total_pmt 10 and total 3, list
                // the 2nd at 50% and the 3rd at 100% joined by et, and a reduction of 10 * 50 /
                // 100 + 10 * 100 / 100 = 15.
                if (total_pmt > 0) {

                    while (cur_opp.moveToNext()) {

                        // les positions au-dela de la quantite sont ignorees
                        if (total > 0 && total < cur_opp.getInt(cur_opp.getColumnIndex("prd_pos"))) continue;

                        reduction_total = reduction_total + total_pmt * cur_opp.getDouble(cur_opp.getColumnIndex("discount")) / 100;


                        // Commas separate the shown rows; et goes before a row only when the
                        // counter i, which counts shown rows, reaches the cursor's row count.
                        if (i == cur_opp.getCount() && !first_reduction) sql2 = sql2 + " et ";
                        else if (!first_reduction) sql2 = sql2 + ", ";

                        sql2 = sql2 + Strings.round(cur_opp.getDouble(cur_opp.getColumnIndex("discount")), 0) + "% sur le " + cur_opp.getInt(cur_opp.getColumnIndex("prd_pos")) + "ème";

                        i++;
                        first_reduction = false;

                    }


                    if (reduction_total > 0) {

                        sql2 = sql2 + " soit une réduction de " + Strings.viewPrice(reduction_total);

                    }

                }


                break;


            case 5:

                cur_opp.moveToFirst();

                // Buy X, get Y: the free count is floor(max(total, X) / X) * Y. Example: X 3, Y 1
                // and total 7 give floor(7 / 3) * 1 = 2, shown as +2 offerts when show_price is
                // true, else as a reduction of 2 * total_pmt. Below X items the label stays empty.
                int buy_x = cur_opp.getInt(cur_opp.getColumnIndex("buy_x"));
                int free_y = cur_opp.getInt(cur_opp.getColumnIndex("free_y"));

                double buy_qty = buy_x;

                int qty_to_count = (int) Math.floor((total > buy_qty ? total : buy_qty) / buy_qty) * free_y;


                if (total >= buy_qty) {

                    if (show_price && total >= buy_qty) {

                        sql2 = "+" + qty_to_count + " offert" + ((qty_to_count > 1) ? "s" : "");

                        break;

                    }

                    if (total_pmt > 0) {

                        Double value = qty_to_count * total_pmt;

                        sql2 = "Pour " + buy_x + " acheté" + ((buy_x > 1) ? "s" : "") + ", +" + free_y + " offert" + ((free_y > 1) ? "s" : "") + " soit une réduction de " + Strings.viewPrice(value);

                    }

                }

                break;


        }

        cur_opp.close();


        return sql2;

    }


    /**
     * Group id 0 means every group of the code.
     */
    public Cursor groups_get(int cod_id) {

        return groups_get(cod_id, 0);

    }

    /**
     * @param cod_id
     * @param grp_id
     * @return
     */
    public Cursor groups_get(int cod_id, int grp_id) {

        // Non-positive code ids and negative group ids return null instead of a cursor; the caller
        // owns and must close a returned cursor.
        if (cod_id <= 0) return null;
        if (grp_id < 0) return null;

        String sql = "";
        sql = sql + "select grp_id as id, grp_rule as rule, grp_rule_items as rule_items, grp_priority as priority ";
        sql = sql + "from pmt_code_groups ";
        sql = sql + "where grp_cod_id=" + cod_id + " ";
        if (grp_id > 0) sql = sql + "and grp_id=" + grp_id + " ";

        sql = sql + "order by grp_priority";

        return SqlFactory.query(sql);

    }

    /**
     * conditions_apply
     *
     * @param codes_designation
     * @param order_id
     * @return
     */
    public int conditions_apply(int codes_designation, int order_id) {

        // The default call returns 1 or 0 rather than a count.
        return conditions_apply(codes_designation, order_id, false);

    }

    /**
     * @param codes_designation
     * @param order_id
     * @param is_lines
     * @return 0/1, ou le nombre de fois que les conditions sont remplies si is_lines
     */
    public int conditions_apply(int codes_designation, int order_id, Boolean is_lines) {
        Boolean all_group = false;
        Tools.promolog("conditions_apply : start");

        // A code that get does not return (unknown, outside its date window, or dropped by the
        // child-usage filter) fails with 0.
        List<FdvContentValues> cProm = get(codes_designation);

        if (cProm.size() == 0) {

            return 0;

        }

        Tools.promolog("conditions_apply : rpmtok");

        FdvContentValues cod_row = cProm.get(0);

        Cursor groups_row = groups_get(codes_designation);

        // A null group cursor fails with 0; a code with no groups passes with 1.
        if (groups_row == null) return 0;

        Tools.promolog("conditions_apply : groups_getok");

        if (groups_row.getCount() == 0) {

            return 1;

        }

        Tools.promolog("conditions_apply : testsok");

        ArrayList<Integer> ids = new ArrayList<Integer>();

        HashMap<Integer, Cursor> conds = new HashMap<Integer, Cursor>();

        // precharge les conditions.
        while (groups_row.moveToNext()) {

            Cursor conditions_row = conditions_get(codes_designation, groups_row.getInt(groups_row.getColumnIndex("id")));

            if (conditions_row != null && conditions_row.getCount() > 0)
                conds.put(groups_row.getInt(groups_row.getColumnIndex("id")), conditions_row);
            else if (conditions_row != null)
                conditions_row.close();

        }


        // products_done, group_done_and and a non-zero weight_total mark data already loaded, so
        // the order lines, the order's payment and service ids, and its weight are each read at
        // most once across all passes.
        Boolean products_done = false;
        Boolean group_done_and = false;

        Double Value2save_ht = 0.0;
        Double Value2save_ttc = 0.0;
        Double weight_total = 0.0;

        // Payment and service ids default to 0 until a payment or service condition reads them
        // from ord_orders.
        HashMap<String, Integer> factures_infos = new HashMap<String, Integer>();

        factures_infos.put("pay_id", 0);
        factures_infos.put("srv_id", 0);

        ArrayList<ContentValues> groups = new ArrayList<>();

        // vrai si une condition ne peut pas etre cumulee par lignes
        Boolean cond_one = false;

        // loops is the pass number in line mode, starting at 1; each earlier successful pass
        // consumes one condition value, so value * (loops - 1) is subtracted from the measured
        // amount before comparing.
        Integer loops = 1;

        int lines = 0;

        Cursor srce_cur = null;

        int passes = 0;

        int i = 0;

        // In plain mode the groups are evaluated three times (passes 0, 1 and 2) before stopping;
        // in line mode the evaluation repeats while every group holds and no condition forbids
        // repetition. The counter i stops the loop after 1001 rounds in any case.
        while (true) {

            if (i > 1000) {
                break;
            }

            i++;

            Tools.promolog("conditions_apply : while " + i);

            groups_row.moveToPosition(-1);

            while (groups_row.moveToNext()) {

                // gestion cond par cond
                if (!conds.containsKey(groups_row.getInt(groups_row.getColumnIndex("id")))) continue;

                Boolean group_res = true;

                Tools.promolog("conditions_apply : while grp");

                Cursor conds_row = conds.get(groups_row.getInt(groups_row.getColumnIndex("id")));

                conds_row.moveToPosition(-1);

                while (conds_row.moveToNext()) {

                    Double value = 0.0;
                    Double value_ttc = 0.0;

                    Tools.promolog("conditions_apply : while one_cdt");

                    double qty_sum;
                    double qty_same;

                    // pour chaque conditions
                    switch (conds_row.getInt(conds_row.getColumnIndex("cdt"))) {

                        case 5:

                            if (weight_total == 0) {

                                // The weight is read in grams, minus what earlier passes consumed;
                                // since it is read only while weight_total is zero, later passes
                                // keep the first value.
                                weight_total = OrdersDb.getInstance().weight_get(order_id, "g") - conds_row.getInt(conds_row.getColumnIndex("value")) * (loops.doubleValue() - 1.0);

                            }

                            qty_same = 0;
                            qty_sum = 0;

                            break;

                        case 6:

                        case 7:

                            // Service and payment ids are read from ord_orders by the first
                            // condition of either kind.
                            if (!group_done_and) {

                                Cursor CFacts = SqlFactory.query("select ord_srv_id as srv_id, ord_pay_id as pay_id from ord_orders where ord_id=" + order_id);

                                if (CFacts.getCount() > 0) {

                                    CFacts.moveToFirst();
                                    factures_infos.put("pay_id", CFacts.getInt(CFacts.getColumnIndex("pay_id")));
                                    factures_infos.put("srv_id", CFacts.getInt(CFacts.getColumnIndex("srv_id")));

                                }

                                CFacts.close();

                                group_done_and = true;

                            }

                            qty_same = 0;
                            qty_sum = 0;

                            break;

                        default:

                            // The first amount-type condition loads the order lines and sums HT
                            // and TTC totals over the kept lines: products flagged by is_port are
                            // skipped, as are promotional lines with an HT price at or below zero
                            // and, when that condition's apply_on is rules, lines whose product
                            // the code does not cover. The positions of the kept lines are saved
                            // in ids for the per-line checks.
                            if (!products_done) {

                                srce_cur = OrdProductsDb.getInstance().get(order_id);

                                if (srce_cur != null && srce_cur.getCount() > 0) {

                                    while (srce_cur.moveToNext()) {

                                        int product_id = srce_cur.getInt(srce_cur.getColumnIndex("id"));

                                        if (ProductsDb.getInstance().is_port(product_id)) continue;

                                        if (srce_cur.getInt(srce_cur.getColumnIndex("cod")) > 0 &&
                                                srce_cur.getDouble(srce_cur.getColumnIndex("price_ht")) <= 0)
                                            continue;

                                        if (conds_row.getString(conds_row.getColumnIndex("apply_on")).equals("rules")) {

                                            List<FdvContentValues> leurs_produits = products_get(cod_row, srce_cur.getInt(srce_cur.getColumnIndex("id")));

                                            if (leurs_produits == null || leurs_produits.size() == 0) continue;

                                        }

                                        Value2save_ht = Value2save_ht + srce_cur.getDouble(srce_cur.getColumnIndex("total_ht"));
                                        Value2save_ttc = Value2save_ttc + srce_cur.getDouble(srce_cur.getColumnIndex("total_ttc"));

                                        lines++;

                                        ids.add(srce_cur.getPosition());

                                    }

                                }

                                products_done = true;

                            }

                            // Quantities are taken over every line of the cursor, not only the
                            // kept ones, and last_qty ends as the smallest line quantity. Example:
                            // quantities 3 and 5 with 2 kept lines give qty_sum 8 and qty_same 3 *
                            // 2 = 6.
                            srce_cur.moveToPosition(-1);

                            double qty_all = 0;

                            double last_qty = 0;

                            int first_once = 1;

                            while (srce_cur.moveToNext()) {

                                if (first_once != 0 || last_qty > srce_cur.getDouble(srce_cur.getColumnIndex("qte"))) {

                                    last_qty = srce_cur.getDouble(srce_cur.getColumnIndex("qte"));

                                }

                                qty_all = qty_all + srce_cur.getDouble(srce_cur.getColumnIndex("qte"));

                                first_once = 0;

                            }

                            // part deja consommee par les passages precedents
                            Double already_used = conds_row.getDouble(conds_row.getColumnIndex("value")) * (loops.doubleValue() - 1.0);

                            // The amounts are rounded to the configured number of digits before
                            // the part used by earlier passes is subtracted.
                            value = Strings.round(Value2save_ht, ConfigDb.getInt("round_digits_count")) - already_used;
                            value_ttc = Strings.round(Value2save_ttc, ConfigDb.getInt("round_digits_count")) - already_used;
                            qty_sum = qty_all - already_used.intValue();
                            qty_same = last_qty * lines - already_used.intValue();

                            break;

                    }

                    // Weight, delivery-service and payment conditions, and any condition whose
                    // value is 0, set cond_one, which stops line mode from repeating.
                    ArrayList<Integer> cdts_cantbe_loop = new ArrayList<>();
                    cdts_cantbe_loop.add(6);
                    cdts_cantbe_loop.add(7);
                    cdts_cantbe_loop.add(5);

                    if (cdts_cantbe_loop.contains(conds_row.getInt(conds_row.getColumnIndex("cdt"))) ||
                            conds_row.getInt(conds_row.getColumnIndex("value")) == 0)
                        cond_one = true;


                    Boolean res = false;
                    String symbol = conds_row.getString(conds_row.getColumnIndex("symbol"));
                    // The amount consumed by earlier passes, applied below to the line count and
                    // to the per-line checks.
                    Double value_char = conds_row.getDouble(conds_row.getColumnIndex("value")) * (loops.doubleValue() - 1.0);

                    String value_str = conds_row.getString(conds_row.getColumnIndex("value"));

                    // Each condition is tested by Strings.symbols_exec with the stored symbol and
                    // the raw stored value string.
                    switch (conds_row.getInt(conds_row.getColumnIndex("cdt"))) {

                        case 1:

                            res = Strings.symbols_exec(value, symbol, value_str);

                            break;

                        case 2:

                            res = Strings.symbols_exec(value_ttc, symbol, value_str);

                            break;

                        case 3:

                            // The line count minus the lines consumed by earlier passes.
                            res = Strings.symbols_exec(lines - value_char.intValue(), symbol, value_str);

                            break;

                        case 4:

                            // same_qty 1 compares the smallest line quantity times the kept line
                            // count; any other value compares the total quantity.
                            res = Strings.symbols_exec(Double.valueOf(conds_row.getInt(conds_row.getColumnIndex("same_qty")) == 1 ? qty_same : qty_sum), symbol, value_str);

                            break;

                        case 5:

                            res = Strings.symbols_exec(weight_total, symbol, value_str);

                            break;

                        case 6:

                            res = Strings.symbols_exec(factures_infos.get("srv_id").intValue(), symbol, value_str);

                            break;

                        case 7:

                            // An order without a payment type yet (pay_id 0) passes any payment
                            // condition.
                            if (factures_infos.get("pay_id") > 0) {

                                res = Strings.symbols_exec(factures_infos.get("pay_id").intValue(), symbol, value_str);

                            } else {

                                res = true;

                            }

                            break;

                        case 9:

                        case 10:
                        case 11:

                        case 12:
                        case 13:

                            // Per-line conditions pass when at least one kept line satisfies them,
                            // and the search stops at the first match; with no line cursor loaded
                            // they fail.
                            res = false;

                            if (srce_cur == null) break;

                            int show_last_digits = ConfigDb.getInt("round_digits_count");

                            for (int g = 0; g < ids.size(); g++) {

                                srce_cur.moveToPosition(ids.get(g));

                                switch (conds_row.getInt(conds_row.getColumnIndex("cdt"))) {

                                    case 9:

                                        res = Strings.symbols_exec(Strings.round(srce_cur.getDouble(srce_cur.getColumnIndex("qte")) - value_char, show_last_digits), symbol, value_str);

                                        break;

                                    case 10:

                                        res = Strings.symbols_exec(Strings.round((srce_cur.getDouble(srce_cur.getColumnIndex("qte")) * srce_cur.getDouble(srce_cur.getColumnIndex("price_ht"))), show_last_digits) - value_char, symbol, value_str);

                                        break;

                                    case 11:

                                        res = Strings.symbols_exec(Strings.round((srce_cur.getDouble(srce_cur.getColumnIndex("qte")) * srce_cur.getDouble(srce_cur.getColumnIndex("price_ttc"))), show_last_digits) - value_char, symbol, value_str);

                                        break;

                                    case 12:

                                        res = Strings.symbols_exec(Strings.round((srce_cur.getDouble(srce_cur.getColumnIndex("price_ht")) - value_char), show_last_digits), symbol, value_str);

                                        break;

                                    case 13:

                                        res = Strings.symbols_exec(Strings.round((srce_cur.getDouble(srce_cur.getColumnIndex("price_ttc")) - value_char), show_last_digits), symbol, value_str);

                                        break;

                                }

                                if (res) break;

                            }

                            break;

                    }

                    Tools.promolog("conditions_apply : while res_cdt = " + res);

                    // A group whose rule_items is any stops at its first true condition; any false
                    // condition met first ends the group as false, whatever its rule_items.
                    if (groups_row.getString(groups_row.getColumnIndex("rule_items")).equals("any") && res) {

                        group_res = true;

                        break;

                    } else if (!res) {

                        group_res = false;
                        break;

                    }

                }

                Tools.promolog("conditions_apply : while result = " + group_res);

                // Each evaluated group appends its rule and result to groups; the list is not
                // reset between passes, so every later pass also combines the entries of the
                // earlier ones.
                ContentValues one_group = new ContentValues();

                one_group.put("rule", groups_row.getString(groups_row.getColumnIndex("rule")));
                one_group.put("res", group_res);

                groups.add(one_group);

            }

            // If no group had conditions, the code passes with 1.
            if (groups.size() == 0) {

                return 1;

            }

            all_group = true;


            // Entries are folded in order starting from true: and combines with &&, any other rule
            // with ||. Example: results true and false under rules and and or give (true && true)
            // || false = true.
            for (int g = 0; g < groups.size(); g++) {

                ContentValues one_group = groups.get(g);

                all_group = one_group.getAsString("rule").equals("and") ? (all_group && one_group.getAsBoolean("res")) : (all_group || one_group.getAsBoolean("res"));

            }


            // Example in line mode: one group with rule and and condition cdt 1 >= 50 on an order
            // with an HT total of 120. Pass 1 compares 120, pass 2 compares 120 - 50 = 70, pass 3
            // compares 20 and fails, so loops ends at 3 and the result is 2.
            if (is_lines) {

                // on recommence tant que les conditions restent remplies
                if (all_group && !cond_one) {
                    loops = loops + 1;
                    continue;
                }

            } else if (passes <= 1) {

                passes++;
                continue;

            }

            break;
        }


        // The line cursor, every preloaded condition cursor and the group cursor are closed before
        // the result is built.
        if (srce_cur != null) srce_cur.close();
        for (Cursor conds_row : conds.values()) conds_row.close();
        groups_row.close();

        int result;

        // Plain mode returns 1 or 0 from the last fold; line mode returns the number of passes
        // that added to loops.
        if (!is_lines) {

            result = all_group ? 1 : 0;

        } else {

            result = loops - 1;

        }

        Tools.promolog("conditions_apply : end :" + result);

        return result;

    }


    /**
     * Condition id 0 and group id 0 mean no filter, so this returns every condition of the code.
     */
    public Cursor conditions_get(int cod_id) {

        return conditions_get(cod_id, 0, 0);

    }

    /**
     * @param cod_id
     * @param grp_id
     * @return
     */
    public Cursor conditions_get(int cod_id, int grp_id) {

        return conditions_get(cod_id, grp_id, 0);

    }

    /**
     * @param cod_id
     * @param grp_id
     * @param cdt_id
     * @return
     */
    public Cursor conditions_get(int cod_id, int grp_id, int cdt_id) {

        // Non-positive code ids and negative group or condition ids return null; zero group or
        // condition ids add no filter. Rows come ordered by group id, and the caller must close
        // the cursor.
        if (cod_id <= 0) return null;
        if (grp_id < 0) return null;
        if (cdt_id < 0) return null;

        String sql = "";
        sql = sql + "select pcc_id as id, pcc_cdt_id as cdt, pcc_psy_symbol as symbol, pcc_value as value, pcc_grp_id as grp, pcc_apply_on as apply_on, pcc_same_qty as same_qty ";
        sql = sql + "from pmt_code_conditions ";
        sql = sql + "where pcc_cod_id=" + cod_id + " ";
        if (grp_id > 0) sql = sql + "and pcc_grp_id=" + grp_id + " ";
        if (cdt_id > 0) sql = sql + "and pcc_cdt_id=" + cdt_id + " ";

        sql = sql + "order by pcc_grp_id asc";

        Tools.promolog("conditions_apply : sql : " + sql);

        return SqlFactory.query(sql);

    }

    /**
     * @param codes_designation
     * @param order_id
     * @return
     */

    public Boolean is_applicable(int codes_designation, int order_id) {

        // Looks the code up by id and checks it with empty product lists and no forced condition,
        // so every check runs.
        List<FdvContentValues> cProm = get(codes_designation);

        if (cProm.size() == 0) return false;

        FdvContentValues cod_row = cProm.get(0);

        ArrayList<Integer> ls_products = new ArrayList<>();
        ArrayList<Integer> except_products = new ArrayList<>();

        return is_applicable(cod_row, order_id, ls_products, except_products, null);

    }

    public Boolean is_applicable(FdvContentValues cod_row, int order_id) {

        // Same as the full check with empty product lists and no forced condition.
        return is_applicable(cod_row, order_id, new ArrayList<Integer>(), new ArrayList<Integer>(), null);

    }

    /**
     * @param cod_row
     * @param order_id
     * @param ls_products
     * @return
     */
    public Boolean is_applicable(FdvContentValues cod_row, int order_id, ArrayList<Integer> ls_products) {

        // Restricts the product check to the given ids, with no forced condition.
        return is_applicable(cod_row, order_id, ls_products, new ArrayList<Integer>(), null);

    }

    public Boolean is_applicable(FdvContentValues cod_row, int order_id, ArrayList<Integer> ls_products, ArrayList<Integer> except_products) {

        return is_applicable(cod_row, order_id, ls_products, except_products, null);

    }

    /**
     * @param cod_row
     * @param order_id
     * @param ls_products
     * @param except_products
     * @param force_condition
     * @return
     */
    public Boolean is_applicable(FdvContentValues cod_row, int order_id, ArrayList<Integer> ls_products, ArrayList<Integer> except_products, Boolean force_condition) {

        Tools.promolog("is_applicable : Start");

        // A child code is checked with its parent's settings and conditions.
        if (cod_row.getAsInteger("parent", 0) > 0) {

            List<FdvContentValues> cProm = getInstance().get(cod_row.getAsInteger("parent"));

            if (cProm.size() == 0) return false;

            cod_row = cProm.get(0);

        }

        Tools.promolog("is_applicable : soucheok");

        // An order id of 0, or an id with no order row, is never eligible.
        if (order_id == 0) return false;


        Cursor orders_row = OrdersDb.getInstance().get(Integer.valueOf(order_id));

        if (orders_row.getCount() == 0) {

            orders_row.close();
            return false;

        }

        orders_row.moveToFirst();

        Tools.promolog("is_applicable : commandeok");

        // A positive used_max caps use: once used reaches it, the code is refused. Example:
        // used_max 5 with used 5 refuses, and used_max 0 means no cap.
        if (cod_row.getAsInteger("used_max") > 0) {

            if (cod_row.getAsInteger("used") >= cod_row.getAsInteger("used_max")) { orders_row.close(); return false; }

        }

        Tools.promolog("is_applicable : limite utilisation ok");

        // The customer, reuse and first-order checks run only when the order has a user id above
        // 0.
        if (orders_row.getInt(orders_row.getColumnIndex("user")) > 0) {

            if (!users_is_included(cod_row, orders_row.getInt(orders_row.getColumnIndex("user")))) { orders_row.close(); return false; }

            Tools.promolog("is_applicable : user ok");

            // A non-reusable code is refused once have_used finds an order of this user carrying
            // it.
            if (cod_row.getAsInteger("reusable") == 0 && have_used(cod_row.getAsInteger("id"), orders_row.getInt(orders_row.getColumnIndex("user")))) {
                orders_row.close();
                return false;
            }

            Tools.promolog("is_applicable : user used ok");

            // For first-order codes, any other order of the same user in one of the listed states
            // refuses the code; the current order itself is ignored.
            if (cod_row.getAsInteger("first_order") == 1) {

                ArrayList<Integer> states_allowed_on = new ArrayList<>();

                states_allowed_on.add(3);
                states_allowed_on.add(4);
                states_allowed_on.add(5);
                states_allowed_on.add(6);
                states_allowed_on.add(7);
                states_allowed_on.add(8);
                states_allowed_on.add(11);
                states_allowed_on.add(12);
                states_allowed_on.add(15);
                states_allowed_on.add(16);
                states_allowed_on.add(17);
                states_allowed_on.add(18);
                states_allowed_on.add(19);
                states_allowed_on.add(20);
                states_allowed_on.add(24);
                states_allowed_on.add(25);
                states_allowed_on.add(27);

                Bundle states_arguments = new Bundle();
                states_arguments.putInt("usr_id", orders_row.getInt(orders_row.getColumnIndex("user")));
                states_arguments.putIntegerArrayList("states", states_allowed_on);

                Cursor orders_sql = OrdersDb.getInstance().get(states_arguments);

                if (orders_sql.getCount() > 0) {

                    while (orders_sql.moveToNext()) {

                        if (orders_sql.getInt(orders_sql.getColumnIndex("id")) != order_id) {

                            orders_sql.close();
                            orders_row.close();
                            return false;

                        }

                    }

                }

                orders_sql.close();
                Tools.promolog("is_applicable : first order ok");

            }

        }


        Cursor ord_cur = null;

        Boolean is_ok = false;
        // verification si produit de la commande
        if (force_condition != null && !force_condition) {

            is_ok = true;

        } else {

            ord_cur = SqlFactory.query("select prd_id as id, prd_ref as ref, prd_price_ht as price_ht, prd_qte as qte, prd_cod_id as cod from ord_products where prd_ord_id=" + order_id);

            if (ord_cur.getCount() == 0 && force_condition != null && !force_condition) {

                is_ok = true;

            } else {

                // Lines flagged by is_port and promotional lines with a zero HT price are ignored.
                // When ls_products is given, a line qualifies if its product id is in that list;
                // otherwise products_is_included decides with the order's user and the line
                // quantity. One qualifying line is enough.
                while (ord_cur.moveToNext()) {

                    if (is_ok) break;

                    if (ProductsDb.getInstance().is_port(ord_cur.getInt(ord_cur.getColumnIndex("id")))) continue;

                    if (ord_cur.getInt(ord_cur.getColumnIndex("cod")) > 0 &&
                            ord_cur.getDouble(ord_cur.getColumnIndex("price_ht")) == 0) continue;

                    if (ls_products != null && ls_products.size() > 0) {

                        if (ls_products.contains(ord_cur.getInt(ord_cur.getColumnIndex("id")))) is_ok = true;

                    } else {

                        if (getInstance().products_is_included(cod_row, ord_cur.getInt(ord_cur.getColumnIndex("id")),
                                orders_row.getInt(orders_row.getColumnIndex("user")),
                                ord_cur.getDouble(ord_cur.getColumnIndex("qte")), 0)) {

                            is_ok = true;

                        }

                    }

                }

            }

        }


        if (!is_ok) {

            orders_row.close();
            if (ord_cur != null) ord_cur.close();
            return false;

        }


        Tools.promolog("is_applicable : checkcatalog ok");


        cod_row.getAsInteger("type").intValue();


        // The conditions pass when force_condition is false, when it is non-null and the order has
        // no lines, or when conditions_apply reports a success for the resolved code id.
        if ((force_condition != null && !force_condition)
                || (force_condition != null && (ord_cur == null || ord_cur.getCount() <= 0))
                || getInstance().conditions_apply(cod_row.getAsInteger("id"), orders_row.getInt(orders_row.getColumnIndex("id"))) != 0) {

            Tools.promolog("is_applicable : condition apply ok");
            orders_row.close();
            if (ord_cur != null) ord_cur.close();
            return true;

        }

        orders_row.close();
        if (ord_cur != null) ord_cur.close();
        return false;

    }

    /**
     * @param cod_id
     * @param usr_id
     * @return
     */
    public Boolean have_used(int cod_id, int usr_id) {

        // Non-positive ids count as never used.
        if (cod_id <= 0) return false;
        if (usr_id <= 0) return false;

        int order_id = -1;

        // An order counts when its state is outside the listed set and it carries the code either
        // on the order itself or, failing that, on one of its lines; -1 is the default returned
        // when no row is found.
        String sql = "select ord_id from ord_orders where ord_usr_id=" + usr_id + " and ord_pmt_id=" + cod_id + " and ord_state_id not in ( 1, 2, 9, 10, 13, 14, 21, 22, 23, 26 )";

        order_id = SqlFactory.scalarInt(sql, -1);

        if (order_id < 0) {

            sql = "select ord_id from ord_orders ";
            sql = sql + "join ord_products on ord_id=prd_ord_id ";
            sql = sql + "where ord_usr_id=" + usr_id + " ";
            sql = sql + "and prd_cod_id=" + cod_id + " ";
            sql = sql + "and ord_state_id not in ( 1, 2, 9, 10, 13, 14, 21, 22, 23, 26 )";

            order_id = SqlFactory.scalarInt(sql, -1);

            if (order_id < 0) return false;

        }

        return true;

    }


}
