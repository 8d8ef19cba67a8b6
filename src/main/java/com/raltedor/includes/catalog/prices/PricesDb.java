/*
 * Computes customer-specific product prices from the prc_prices table and answers related pricing
 * questions. The main get path first collects a category and its ancestors for each product. It
 * then runs one SQL query for the candidate non-promotion rows of all requested products, filters
 * each row with is_apply and its condition helpers, and orders the survivors with
 * prices_compare_priority. After that it folds a fixed price and discounts into one value before
 * optional VAT and kit summing. promotions_get ranks promotion rows and promotion codes the same
 * way, against a base price obtained from ProductsDb, and results are memoized in shared Cache
 * maps so a repeated call with the same arguments usually reuses the stored value.
 */
package com.raltedor.includes.catalog.prices;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;

import com.raltedor.auth.Authenticator;
import com.raltedor.includes.Cache;
import com.raltedor.includes.Const;
import com.raltedor.includes.TableDb;
import com.raltedor.includes.catalog.CategoriesDb;
import com.raltedor.includes.catalog.ProductsDb;
import com.raltedor.includes.catalog.prd.PrdNomenclaturesProductsDb;
import com.raltedor.includes.catalog.promotions.PmtCodesDb;
import com.raltedor.includes.catalog.promotions.PmtOffersDb;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.fld.FldObjValuesDb;
import com.raltedor.includes.other.ConfigDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.Tools;
import com.raltedor.includes.users.UsersDb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Singleton table helper: the private constructor sets the inherited table_name and col_obj_1 to
 * prc_prices and prc_id, while the methods below build their own SQL directly through SqlFactory
 * and the other Db singletons.
 */
public class PricesDb extends TableDb {

    /**
     * Created lazily by getInstance on first use and then reused by every caller, including the
     * internal call in the VAT step of get.
     */
    private static PricesDb INSTANCE = null;

    private PricesDb() {
        table_name = "prc_prices";
        col_obj_1 = "prc_id";
    }

    public static PricesDb getInstance() {

        if (INSTANCE == null)
        {
            INSTANCE = new PricesDb();
        }
        return INSTANCE;
    }

    /**
     * Builds the memo key for Cache.prices and for the returned maps by joining every argument
     * with dashes. Quantity prints as a double and ttc as a Boolean, so prdId 12, usrId 5,
     * quantity 2, qty_id 0 and ttc true give prd-12-5-2.0-0-true. A null ttc prints as null and
     * gives a distinct key. Readers must rebuild the key with exactly the same arguments, which is
     * why get keys results by the caller's original user id and quantity.
     */
    public String getKey(int prdId, int usrId, double quantity, int qty_id, Boolean ttc) {
        return "prd-"+prdId+"-"+usrId+"-"+quantity+"-"+qty_id+"-"+ttc;
    }

    /**
     * Single-product shortcut that takes the tax mode from the current display setting
     * Const.DISPLAY.is_ttc().
     */
    public Double get(int prdId, int usrId, double quantity, int qty_id) {
        return get(prdId, usrId, quantity, qty_id, Const.DISPLAY.is_ttc());
    }

    /**
     * Wraps the id in a one-element list, runs the batch computation and picks this product's
     * entry out of the returned map, so the result is null whenever the computed price for that
     * key is null.
     */
    public Double get(int prdId, int usrId, double quantity, int qty_id, Boolean ttc) {

        List<Integer> prd_ids = new ArrayList<Integer>();
        prd_ids.add(prdId);

        HashMap<String, Double> results = get(prd_ids, usrId, quantity, qty_id, ttc);

        return results.get(getKey(prdId, usrId, quantity, qty_id, ttc));

    }

    /**
     * Batch form without a forced price list; passing 0 leaves the customer's own or the
     * configured default price list in effect.
     */
    public HashMap<String, Double> get(List<Integer> prd_ids, int usrId, double quantity, int qty_id, Boolean ttc) {
        return get(prd_ids, usrId, quantity, qty_id, ttc, 0);
    }

    /**
     * Returns a map from getKey strings to prices for the requested products, reusing cached
     * values where present. Work is split into two passes over prd_ids. The first gathers a
     * last-invoice price or the category chain for uncached products. The second matches rows from
     * one shared query, ranks them, applies discounts, VAT and kit summing, and writes each result
     * to Cache.prices. A positive forced_prc_id replaces the price list id that the SQL customer
     * filter compares against.
     */
    public HashMap<String, Double> get(List<Integer> prd_ids, int usrId, double quantity, int qty_id, Boolean ttc, int forced_prc_id) {

        // An empty id list yields null rather than an empty map, so callers iterating the result
        // must check for null.
        if (prd_ids.size() == 0)
        {
            return null;
        }

        // A forced price list is only accepted without a customer: when both are positive the
        // method returns null before touching the database.
        if (forced_prc_id > 0 && usrId > 0)
        {
            return null;
        }

        // la quantité d'origine reste utilisée pour les clés de cache
        double real_quantity = quantity;
        // Quantities below 1, such as 0 or 0.5, are priced as 1 when matched against prc_qte_min
        // and prc_qte_max; a quantity of 2.5 stays 2.5.
        if (quantity < 1)
        {
            real_quantity = 1;
        }

        // Maps each uncached product id to its chosen category followed by that category's
        // ancestors, so the second pass can tell which category-level rows of the shared query
        // belong to which product.
        HashMap<Integer, List<Integer>> cat_id_product = new HashMap<>();

        List<Integer> ids_prices = new ArrayList<Integer>();
        // Seeding the category list with 0 keeps the SQL IN list non-empty when every product is
        // cached, and it also lets rows with prc_prd_id 0 and prc_cat_id 0, which cover the whole
        // catalogue, pass the query.
        ids_prices.add(0);

        HashMap<String, Double> retour = new HashMap<String, Double>();

        String usr_ref = "";
        // Without a customer, the configured default price list and an empty usr_ref are what the
        // SQL customer filter compares conditions against.
        int default_prc_id = ConfigDb.getInt("default_prc_id");
        int user_prc_id = default_prc_id;
        // origin_usr_id keeps the caller's id for cache keys and kit component lookups, while
        // usrId may be replaced below by the parent that holds the prices.
        int origin_usr_id = usrId;

        if (usrId > 0)
        {
            int real_id = usrId;
            // si le parent est le propriétaire des tarifs, son tarif sera appliqué pour ce client
            if (ConfigDb.getBoolean("parent_is_prices_holder"))
            {
                // IFNULL makes a customer without a parent resolve to itself.
                real_id = SqlFactory.scalarInt("SELECT IFNULL(usr_parent_id, " + usrId + ") FROM gu_users WHERE usr_id=" + usrId, 0);
            }
            usr_ref = SqlFactory.scalarString("SELECT usr_ref FROM gu_users WHERE usr_id=" + real_id, "");
            user_prc_id = UsersDb.getInstance().get_prc_id(real_id);
            // From here on usrId is the prices holder: the last-invoice lookup, is_apply and the
            // VAT cac_id lookup all use it, but results are still keyed by origin_usr_id.
            usrId = real_id;
        }

        // Because of the early return above, the forced list can only replace the default price
        // list of an anonymous call.
        if (forced_prc_id > 0)
        {
            user_prc_id = forced_prc_id;
        }

        Tools.pricelog("prix info user "+origin_usr_id+": id="+usrId+", ref="+usr_ref+", prc_id="+user_prc_id+" ");

        // Number of days an invoiced price stays valid for the customer; 0 or less skips the
        // invoice lookup entirely.
        int use_last_known_price = ConfigDb.getInt("use_last_known_price");

        for (int prd_id : prd_ids) {

            String user_cache_key = getKey(prd_id, origin_usr_id, quantity, qty_id, ttc);

            // Cached products are skipped here so no invoice or category query runs for them; the
            // second pass copies their cached value into the result.
            if (Cache.prices.containsKey(user_cache_key))
            {
                continue;
            }

            // check last known user price

            if (use_last_known_price > 0)
            {
                String sql_last_price = "SELECT prd_price_ht FROM ord_inv_products JOIN ord_invoices ON prd_inv_id=inv_id WHERE inv_usr_id="+usrId+" AND prd_id="+prd_id+" ";
                // With use_last_known_price 30, an invoice counts when inv_date plus 30 days falls
                // on or after today, so only invoices from the last 30 days are used; the newest
                // invoice and then the highest line id win.
                Double last_price = SqlFactory.scalarDouble(sql_last_price + "AND DATETIME(inv_date, '+" + use_last_known_price + " day') >= date('now') ORDER BY inv_date DESC, prd_line_id DESC ");
                // A found invoice price is returned exactly as stored in prd_price_ht, without
                // price rows, discounts, VAT or rounding. It is not written to Cache.prices, so
                // the query runs again on every call.
                if (last_price != null) {
                    retour.put(user_cache_key, last_price);
                    continue;
                }
            }

            // check prd_category parent

            List<Integer> list_cats = new ArrayList<>();

            // When cat_id_prices is set, the category is picked among descendants of that
            // configured category, preferring synchronised, then published, then lowest cat_pos;
            // if none qualifies, the fallback below searches every category of the product.
            int cat_id_prices_parent = ConfigDb.getInt("cat_id_prices");
            int top_level_cat_id = 0;

            if (cat_id_prices_parent > 0)
            {
                // uniquement les enfants de la catégorie paramétrée
                top_level_cat_id = SqlFactory.scalarInt("SELECT c.cat_id " +
                        "FROM prd_categories as c " +
                        "JOIN prd_classify ON c.cat_id = cly_cat_id " +
                        "JOIN prd_cat_hierarchy AS h ON c.cat_id = h.cat_child_id " +
                        "WHERE cly_prd_id="+prd_id+" " +
                        "	AND h.cat_parent_id="+ ConfigDb.getInt("cat_id_prices")+" " +
                        "ORDER BY cat_is_sync DESC, cat_publish DESC, cat_pos ASC LIMIT 0,1");
            }

            // Only one category per product is used, chosen with the same sync, publish and
            // position ordering, so prices attached to the product's other categories are not
            // considered.
            if (top_level_cat_id == 0)
            {
                // toutes catégories
                top_level_cat_id = SqlFactory.scalarInt("SELECT cat_id " +
                        "FROM prd_categories " +
                        "JOIN prd_classify ON cat_id=cly_cat_id " +
                        "WHERE cly_prd_id="+prd_id+" " +
                        "ORDER BY cat_is_sync DESC, cat_publish DESC, cat_pos ASC LIMIT 0,1");
            }

            // The chosen category and every ancestor recorded in prd_cat_hierarchy are collected,
            // so a price set on a parent category reaches products classified in its children.
            list_cats.add(top_level_cat_id);

            // Récupére tous les parents de ces catégories

            Cursor cursor_hierarchy = SqlFactory.query("SELECT cat_parent_id FROM prd_cat_hierarchy WHERE cat_child_id = " + top_level_cat_id);

            while (cursor_hierarchy.moveToNext()) {
                list_cats.add(cursor_hierarchy.getInt(0));
            }
            cursor_hierarchy.close();

            cat_id_product.put(prd_id, list_cats);
            // ids_prices merges the categories of all products for the single query below;
            // duplicates are harmless inside an SQL IN list.
            ids_prices.addAll(list_cats);

        }

        // A packaging type multiplies the quantity by its col_qte before range matching, so
        // quantity 3 with a col_qte of 12 is matched as 36. real_quantity is computed once and
        // shared by every product of the batch, and it also scales kit prices further down.
        if (qty_id > 0)
        {
            int qty_prd = SqlFactory.scalarInt("SELECT col_qte FROM prd_colisage_types WHERE col_id = " + qty_id, 1);
            real_quantity = (real_quantity * qty_prd);
        }

        // One query fetches the candidate rows for the whole batch: active non-promotion rows
        // whose quantity range covers real_quantity and that target either a requested product
        // directly or one of the collected categories, 0 included. The NOT EXISTS clause drops
        // rows carrying an '=' condition on field 455 that differs from usr_ref, or on field 456
        // that differs from user_prc_id. The remaining conditions are checked per product by
        // is_apply.
        String sql = "SELECT prc_id, prc_prd_id, prc_cat_id " +
                        "FROM prc_prices " +
                        "WHERE prc_is_promotion = 0 " +
                        "AND prc_date_start <= date('now') " +
                        "AND prc_date_end > date('now') " +
                        "AND ( " +
        "		( " +
        "			prc_prd_id in ("+Strings.join(prd_ids, ",")+") " +
        "			AND prc_cat_id=0 " +
        "		) OR ( " +
        "			prc_prd_id=0 " +
        "			AND prc_cat_id IN ("+Strings.join(ids_prices, ",")+") " +
        "		) " +
        " " +
        ") " +
        "AND prc_qte_min <= "+real_quantity+" " +
        "AND prc_qte_max >= "+real_quantity+" " +
        "AND NOT EXISTS ( " +
	    "SELECT 1 FROM prc_price_conditions " +
        "WHERE ppc_symbol='=' " +
        "	AND ( " +
        "		(ppc_fld_id=455 AND ppc_value!="+DatabaseUtils.sqlEscapeString(usr_ref)+") " +
            "	OR " +
        "	(ppc_fld_id=456 AND ppc_value!="+user_prc_id+") " +
        ") AND ppc_prc_id = prc_id " +
        ")";
        Tools.pricelog(sql);
        // The cursor is read once per product and rewound afterwards, so rows belonging to other
        // products are discarded by the membership test below rather than by SQL.
        Cursor cursor = SqlFactory.query(sql);


        for (int prd_id : prd_ids) {

            String user_cache_key = getKey(prd_id, origin_usr_id, quantity, qty_id, ttc);

            // Cached products, including those skipped in the first pass, are copied from the
            // cache without recomputation.
            if (Cache.prices.containsKey(user_cache_key))
            {
                retour.put(user_cache_key, Cache.prices.get(user_cache_key));
                continue;
            }

            // Products priced from their last invoice are already in retour.
            if (retour.containsKey(user_cache_key))
            {
                continue;
            }

            ArrayList<Integer> list_prc_applicables = new ArrayList<>();
            ArrayList<Integer> list_prc_actives = new ArrayList<>();

            // negatif records whether the winning fixed price is negative; it flips the sign of
            // amount discounts and lets a negative result survive. tarif starts at 0.0, so when no
            // fixed-price row is ranked, discounts are applied to zero.
            Boolean negatif = false;
            Double tarif = 0.0;

            while (cursor.moveToNext()) {

                // A row belongs to this product when it targets the product itself, one of the
                // product's collected categories, or the whole catalogue with both ids at 0.
                if (
                    (
                        (cursor.getInt(1) == prd_id
                            || cat_id_product.get(prd_id).contains(cursor.getInt(2))
                        )
                        || (cursor.getInt(1) == 0 && cursor.getInt(2) == 0)
                    )
                )
                {
                    // is_apply receives the prices holder id, the configured default_prc_id as its
                    // price-list argument, and the fixed language code fr.
                    if (is_apply(cursor.getInt(0), prd_id, usrId, qty_id, default_prc_id, "fr"))
                    {
                        list_prc_applicables.add(cursor.getInt(0));
                    }
                }

            }
            cursor.moveToPosition(-1);

            if (list_prc_applicables.size() > 0)
            {
                // With several applicable rows, a selection sort orders them. Each round starts
                // from the first unranked id, replaces it with any unranked id that wins
                // prices_compare_priority against it, and appends the round's winner. For [10, 20,
                // 30], where 20 beats 10 and 30 beats 20, the rounds yield 30, then 20, then 10.
                // Each comparison queries the database, so the cost grows with the square of the
                // row count.
                if (list_prc_applicables.size() > 1)
                {
                    while (list_prc_actives.size() < list_prc_applicables.size())
                    {
                        // premier tarif pas encore classé
                        int start_comp = 0;
                        Boolean start_loop = true;
                        Boolean leave_loop = false;
                        // The flags make this loop run at least once while it advances start_comp
                        // past ids already ranked; an unranked id exists whenever the outer
                        // condition holds, so it stops inside the list.
                        while (start_loop || !leave_loop) {
                            start_loop = false;
                            if (list_prc_actives.contains(list_prc_applicables.get(start_comp)))
                            {
                                start_comp++;
                            } else {
                                leave_loop = true;
                            }
                        }

                        for (int y = 0; y < list_prc_applicables.size(); y++) {
                            // A tie (0) or a win for the current candidate leaves start_comp
                            // unchanged, so among equal rows the earliest position is ranked
                            // first.
                            if (
                                !list_prc_actives.contains(list_prc_applicables.get(y))
                                && prices_compare_priority(list_prc_applicables.get(start_comp), list_prc_applicables.get(y)) == list_prc_applicables.get(y)
                            )
                            {
                                start_comp = y;
                            }
                        }

                        list_prc_actives.add(list_prc_applicables.get(start_comp));
                    }
                } else {
                    // A single applicable row needs no ranking.
                    list_prc_actives = list_prc_applicables;
                }

            }

            Tools.pricelog(Strings.join(list_prc_actives, ","));

            List<Integer> list_prc_type = new ArrayList<>();
            List<Double> list_prc_type_value = new ArrayList<>();

            Boolean first = true;

            // Rows are consumed in priority order. Discount rows ranked above the first
            // fixed-price row (type 1) are collected, the fixed price becomes tarif, and
            // everything ranked below it is ignored. The first discount met is always kept; later
            // ones are kept only when prc_is_cumuled is 1 or discount_apply_type is 2. For a
            // ranking of [10% discount, non-cumulative amount 5, fixed 100] in mode 1 with ecotaxe
            // included, only the 10% applies, giving 90.
            for (int cpt = 0; cpt < list_prc_actives.size(); cpt++) {
                int prc_id = list_prc_actives.get(cpt);

                Tools.pricelog("Check price_rows_ordered " + prc_id + ": "+user_cache_key);

                // Type, value and cumulation flag are read per ranked row here, because the shared
                // cursor only carries ids.
                FdvContentValues object = SqlFactory.queryObject("SELECT prc_type_id, prc_value, prc_is_cumuled FROM prc_prices WHERE prc_id="+prc_id);

                if (object != null)
                {
                    if (object.getAsInteger("prc_type_id") == 1 ) {
                        tarif = object.getAsDouble("prc_value");
                        negatif = (tarif < 0);
                        break;
                    }
                    else if (first || object.getAsInteger("prc_is_cumuled") == 1 || ConfigDb.getInt("discount_apply_type") == 2) {
                        first = false;

                        list_prc_type.add(object.getAsInteger("prc_type_id"));
                        list_prc_type_value.add(object.getAsDouble("prc_value"));
                    }

                }

            }

            // application des remises
            if (tarif != null) {

                // Unless apply_remise_ecotaxe is set, percentage discounts leave the product's
                // ecotaxe untouched: it is removed before the percentage and added back
                // afterwards. Amount discounts always act on the full price.
                Boolean apply_remise_ecotaxe = ConfigDb.getBoolean("apply_remise_ecotaxe");

                double dble_cur_ecotaxe = 0;

                if (!apply_remise_ecotaxe)
                {
                    dble_cur_ecotaxe = SqlFactory.scalarDouble("select prd_ecotaxe from prd_products where prd_id=" + prd_id);
                }

                if (list_prc_type.size() > 0) {

                    // Mode 1 applies the discounts one after another, starting with the
                    // lowest-ranked collected discount. With tarif 100, ecotaxe 2 excluded and
                    // collected [10%, amount 5], the amount runs first and gives 95, then (95 - 2)
                    // * 0.9 + 2 = 85.7.
                    if (ConfigDb.getInt("discount_apply_type") == 1) {

                        for (int i = list_prc_type.size() - 1; i >= 0; --i) {

                            Double remise = list_prc_type_value.get(i);

                            if (list_prc_type.get(i).equals(2)) {

                                if (apply_remise_ecotaxe) {
                                    // The percentage is converted as (100 - remise) / 100, so a 15
                                    // becomes a factor of 0.85.
                                    tarif = tarif * ((100 - remise) / 100);
                                } else {
                                    tarif = (tarif - dble_cur_ecotaxe) * ((100 - remise) / 100) + dble_cur_ecotaxe;
                                }

                            } else if (list_prc_type.get(i).equals(3)) {

                                // For a negative fixed price the amount is added, moving the value
                                // toward zero: -50 with an amount of 5 becomes -45.
                                if (negatif) {
                                    tarif = tarif+remise;
                                } else {
                                    tarif = tarif-remise;
                                }

                            }

                            Tools.pricelog("remise:type:"+list_prc_type.get(i)+":valeur:"+remise+":prix:"+tarif);

                        }
                    } else if (ConfigDb.getInt("discount_apply_type") == 0) {

                        // Mode 0 sums all percentage discounts into one rate and applies it once,
                        // after the amount discounts. On 100, 10% and 15% give 75 instead of the
                        // 76.5 of mode 1, and an amount of 5 with 10% gives (100 - 5) * 0.9 =
                        // 85.5.
                        Double taux_remise_total = 0.0;

                        for (int i = list_prc_type.size() - 1; i >= 0; --i) {

                            Double remise = list_prc_type_value.get(i);

                            if (list_prc_type.get(i).equals(2)) {

                                taux_remise_total = taux_remise_total+(remise/100);

                            } else if (list_prc_type.get(i).equals(3)) {

                                if (negatif) {
                                    tarif = tarif+remise;
                                } else {
                                    tarif = tarif-remise;
                                }

                            }

                        }

                        // A combined rate above 100%, for example 60% plus 50%, sets the price to
                        // 0. Exactly 100% still goes through the formula, which leaves only the
                        // excluded ecotaxe.
                        if (taux_remise_total > 1)
                        {
                            tarif = 0.0;
                        }
                        else
                        {
                            if (apply_remise_ecotaxe) {
                                tarif = tarif * (1 -taux_remise_total);
                            } else {
                                tarif = (tarif - dble_cur_ecotaxe) * (1-taux_remise_total) + dble_cur_ecotaxe;
                            }
                        }
                    } else if (ConfigDb.getInt("discount_apply_type") == 2) {

                        // Mode 2 keeps the single best discount. Each candidate is computed from
                        // the same base tarif and the lowest result wins, ignoring results of 0 or
                        // below unless the fixed price is negative. On 100, 10% gives 90 and an
                        // amount of 15 gives 85, so 85 is kept. If no candidate qualifies,
                        // tarif_min stays at -1.0, which the negative check below turns into null.
                        Double tarif_min = -1.0;
                        Boolean set = false;

                        for (int i = list_prc_type.size() - 1; i >= 0; --i) {

                            Double remise = list_prc_type_value.get(i);
                            Integer type = list_prc_type.get(i);

                            if (type.equals(2)) {

                                Double new_tarif = 0.0;

                                if (apply_remise_ecotaxe) {
                                    new_tarif = tarif * (1-(remise/100));
                                } else {
                                    new_tarif = (tarif - dble_cur_ecotaxe) * (1-(remise/100)) + dble_cur_ecotaxe;
                                }

                                if (new_tarif > 0 || negatif)
                                {
                                    if (!set || tarif_min > new_tarif)
                                    {
                                        tarif_min = new_tarif;
                                        set = true;
                                    }
                                }

                            } else if (list_prc_type.get(i).equals(3)) {

                                Double new_tarif = 0.0;

                                if (negatif) {
                                    new_tarif = tarif+remise;
                                } else {
                                    new_tarif = tarif-remise;
                                }

                                if (new_tarif > 0 || negatif)
                                {
                                    if (!set || tarif_min > new_tarif)
                                    {
                                        tarif_min = new_tarif;
                                        set = true;
                                    }
                                }

                            }
                        }

                        tarif = tarif_min;

                    }

                }

            }

            // A negative result is only kept when the fixed price itself was negative; otherwise
            // the product gets no price. A fixed price of 10 with an amount discount of 15 in mode
            // 1 becomes -5 and therefore null.
            if (tarif != null && tarif < 0 && !negatif) {
                tarif = null;
            }

            // For tax-inclusive prices, the VAT multiplier comes from get_tva for the product and
            // the holder's cac_id from UsersDb, or from default_cac_id without a customer. The
            // stored rate is multiplied in directly, so 50 with a rate of 1.2 becomes 60; with no
            // matching rate the multiplier stays 1.0.
            if (ttc && tarif != null) {
                Double taux = 1.0;
                if (ttc) {

                    int cac_id = ConfigDb.getInt("default_cac_id");
                    if (usrId > 0)
                    {
                        UsersDb users_db = UsersDb.getInstance();
                        cac_id = users_db.get_cac_id(usrId);
                    }

                    Double taux_new = getInstance().get_tva(prd_id, cac_id);

                    if (taux_new != null)
                    {
                        taux = taux_new;
                    }

                    tarif = tarif * taux;


                }
            }

            Tools.pricelog(user_cache_key+" : "+tarif);

            // A zero price on a product that ProductsDb reports as a nomenclature is replaced by a
            // sum over its components. Each component is priced through the single-product get
            // with origin_usr_id, its qte and the display tax mode, and the returned value is
            // added as is. The sum is then multiplied by real_quantity, so components at 4.0 and
            // 6.5 with real_quantity 2 give 21.0. Components without a price are skipped, and a
            // nomenclature with no component rows keeps its price of 0.
            if (tarif != null && tarif == 0 && ProductsDb.getInstance().is_nomenclature(prd_id) != 0)
            {

                PrdNomenclaturesProductsDb prd_nomenclatures = PrdNomenclaturesProductsDb.getInstance();

                Cursor cursor_nome = prd_nomenclatures.get(prd_id);
                if (cursor_nome.getCount() > 0) {

                    Double nome_price = 0.0;
                    while (cursor_nome.moveToNext()) {

                        // The recursive call goes through Cache.prices, so a component already
                        // priced under the same key is not recomputed.
                        Double prc = get(cursor_nome.getInt(cursor_nome.getColumnIndex("id")), origin_usr_id, cursor_nome.getDouble(cursor_nome.getColumnIndex("qte")), 0);
                        if (prc != null)
                        {
                            nome_price = nome_price + prc;
                        }
                    }

                    tarif = (nome_price * real_quantity);
                }

                cursor_nome.close();

            }

            // Rounding to six decimals happens after VAT and kit summing, so the cached value is
            // the final figure.
            tarif = Strings.round(tarif, 6);

            retour.put(user_cache_key, tarif);

            // The same value goes to the returned map and to Cache.prices, so later calls with an
            // identical key skip all of the work above.
            Cache.prices.put(user_cache_key, tarif);

        }

        // The shared candidate cursor stays open until every product of the batch has been matched
        // against it.
        cursor.close();

        return retour;

    }

    /**
     * Returns true when every condition attached to price row prc_id holds for the given product,
     * user and packaging type, so a row without conditions applies. Only conditions whose field
     * belongs to class 2, 1 or 9 are loaded. Every condition is evaluated even after one fails,
     * and any single failure makes the result false.
     */
    public Boolean is_apply(int prc_id, int prd_id, int usr_id, int qty_id, int usr_prc_id, String lng_code) {

        Boolean isApply = true;

        String sql = "SELECT fld_type_id, ppc_value, ppc_symbol, fld_is_physical, IFNULL(fld_physical_name, '') as fld_physical_name, fld_id, fld_cls_id FROM prc_price_conditions " +
                     "JOIN fld_fields ON ppc_fld_id=fld_id " +
                     "WHERE ppc_prc_id="+prc_id+" AND fld_cls_id in (2, 1, 9)";
        
        Cursor cursor_criteria = SqlFactory.query(sql);

        // Column indexes are resolved once by name before the loop, so each condition row reads
        // its values by position.
        final int TYPE_ID = cursor_criteria.getColumnIndex("fld_type_id");
        final int VALUE = cursor_criteria.getColumnIndex("ppc_value");
        final int SYMBOL = cursor_criteria.getColumnIndex("ppc_symbol");
        final int FIELD_PHYSICAL_NAME = cursor_criteria.getColumnIndex("fld_physical_name");
        final int FIELD_IS_PHYSICAL = cursor_criteria.getColumnIndex("fld_is_physical");
        final int FIELD_ID = cursor_criteria.getColumnIndex("fld_id");
        final int FIELD_CLS_ID = cursor_criteria.getColumnIndex("fld_cls_id");

        if (cursor_criteria.getCount() > 0) {
            while (cursor_criteria.moveToNext()) {

                Boolean bool = false;

                if (cursor_criteria.getInt(FIELD_ID) == 3027) {
                    // champ 3027 : le tarif ne s'applique pas si le tarif client figure dans la liste du produit

                        String all_users = SqlFactory.scalarString("SELECT pv_value FROM fld_object_values WHERE pv_fld_id = "+cursor_criteria.getInt(FIELD_ID)+" AND pv_lng_code = " + DatabaseUtils.sqlEscapeString(lng_code) + " AND pv_obj_id_0 = " + prd_id + " AND pv_obj_id_1 = 0 AND pv_obj_id_2 = 0", "");

                        // The field value is a comma-separated list of price-list ids. With a
                        // value of 3, 7, 12 and usr_prc_id 7, the middle pattern matches, bool
                        // becomes true and is then negated, so the condition fails. The four
                        // patterns cover an exact match and the last, first and middle positions.
                        // They expect a comma followed by a space before every id except the
                        // first.
                        bool = (
                                        all_users.equals(String.valueOf(usr_prc_id))
                                    ||  all_users.endsWith(", " + usr_prc_id)
                                    ||  all_users.startsWith(usr_prc_id + ",")
                                    ||  all_users.contains(", " + usr_prc_id + ",")
                               );

                        bool = !bool;
                } else {

                    // Class 9 conditions are tested on the product with the packaging type as the
                    // second object id, class 1 conditions on the product alone, and class 2
                    // conditions on the user. Without a product, class 9 and class 1 conditions
                    // count as met.
                    int cls_id = cursor_criteria.getInt(FIELD_CLS_ID);

                    if (cls_id == 9) {

                        if (prd_id > 0)
                        {
                            Tools.pricelog("Check is_apply "+prc_id+" "+qty_id);

                            bool = prc_conditions_test_value(
                                cursor_criteria.getInt(FIELD_ID),
                                cursor_criteria.getInt(TYPE_ID),
                                cursor_criteria.getString(VALUE),
                                cursor_criteria.getString(SYMBOL),
                                cursor_criteria.getInt(FIELD_IS_PHYSICAL) == 1,
                                cursor_criteria.getString(FIELD_PHYSICAL_NAME),
                                prd_id,
                                qty_id,
                                usr_prc_id,
                                lng_code
                            );
                        } else {
                            bool = true;
                        }

                    } else {
                        switch (cls_id) {

                            case 2:

                                // A user id of 0 reaches prc_conditions_test_value, which then
                                // judges the condition against an empty value instead of querying.
                                bool = prc_conditions_test_value(
                                    cursor_criteria.getInt(FIELD_ID),
                                    cursor_criteria.getInt(TYPE_ID),
                                    cursor_criteria.getString(VALUE),
                                    cursor_criteria.getString(SYMBOL),
                                    cursor_criteria.getInt(FIELD_IS_PHYSICAL) == 1,
                                    cursor_criteria.getString(FIELD_PHYSICAL_NAME),
                                    usr_id,
                                    0,
                                    usr_prc_id,
                                    lng_code
                                );
                                break;

                            case 1:

                                if (prd_id > 0)
                                {
                                    bool = prc_conditions_test_value(
                                        cursor_criteria.getInt(FIELD_ID),
                                        cursor_criteria.getInt(TYPE_ID),
                                        cursor_criteria.getString(VALUE),
                                        cursor_criteria.getString(SYMBOL),
                                        cursor_criteria.getInt(FIELD_IS_PHYSICAL) == 1,
                                        cursor_criteria.getString(FIELD_PHYSICAL_NAME),
                                        prd_id,
                                        0,
                                        usr_prc_id,
                                        lng_code
                                    );
                                } else {
                                    bool = true;
                                }
                                break;
                            default:
                                bool = false;
                        }
                    }

                }

                if (!bool)
                {
                    isApply = false;
                }

            }
        }

        cursor_criteria.close();

        Tools.pricelog("is_apply nb "+prc_id+": "+isApply);

        return isApply;

    }

    /**
     * Vérification si un prix est applicable au
     * criteria et produit
     */
    public Boolean price_is_apply(int prd_id, int usr_id, int colisage_id, int prc_id, int prc_usr_prc_id) {

        // Unlike the main get path, which passes the fixed code fr, conditions here are evaluated
        // in the configured i18n_lng language.
        String lng_code = ConfigDb.getString("i18n_lng");

        int usr_parent_id = usr_id;

        if (usr_id > 0) {
            // When parent_is_prices_holder is set, conditions are tested against the parent
            // customer, falling back to the customer itself through IFNULL.
            if (ConfigDb.getBoolean("parent_is_prices_holder"))
            {
                usr_parent_id = SqlFactory.scalarInt("SELECT IFNULL(usr_parent_id, usr_id) FROM gu_users WHERE usr_id="+usr_id);
            }
        }

        return is_apply(prc_id, prd_id, usr_parent_id, colisage_id, prc_usr_prc_id, lng_code);
    }

    /**
     * Test d'une condition de prix sur un objet
     */
    private Boolean prc_conditions_test_value(int fld_id, int type_id, String value, String symbol, Boolean is_physical, String field_physic_name, int obj_id_1, int obj_id_2, int prc_usr_prc_id, String lng_code) {

        Boolean bool = true;
        String str_value = value;
        // test format valeur saisie
        if (obj_id_1 == 0)
        {
            // Type 10 conditions hold only for the '!=' symbol when there is no object.
            if (type_id == 10) {
                if (symbol.equals("!=")) {
                    bool = true;
                } else {
                    bool = false;
                }
            } else if (
                (
                    type_id == 1
                        || type_id == 2
                        || type_id == 6
                        || type_id == 5
                        || type_id == 12
                )
            ) {
                // For types 1, 2, 5, 6 and 12, an absent object behaves like an empty string: '='
                // or LIKE hold only when the condition value is empty, while '!=' or NOT LIKE hold
                // unless it is empty. A value of ABC with '!=' holds.
                if (
                        symbol.equals("=")
                                || symbol.equals("LIKE")
                ) {
                    if (value.equals("")) {
                        bool = true;
                    } else {
                        bool = false;
                    }
                } else if (
                        symbol.equals("!=")
                                || symbol.equals("NOT LIKE")
                ) {
                    if (value.equals("")) {
                        bool = false;
                    }
                } else {
                    bool = false;
                }
            } else if (
                    type_id == 3
                            || type_id == 4
                            || type_id == 11
            )
            {
                // usr_prc_id is compared with prc_usr_prc_id rather than with zero. With a value
                // of 4 and prc_usr_prc_id 4, '=' holds and '!=' fails; a non-numeric value fails
                // '=' and passes '!='.
                if (field_physic_name.equals("usr_prc_id")) {
                    if (symbol.equals("=")) {
                        if (!Tools.isNumeric(value) || Integer.parseInt(value) != prc_usr_prc_id) {
                            bool = false;
                        }
                    } else if (symbol.equals("!=")) {
                        if (Tools.isNumeric(value) && Integer.parseInt(value) == prc_usr_prc_id) {
                            bool = false;
                        }
                    } else {
                        bool = false;
                    }
                } else if (field_physic_name.equals("usr_cac_id")) {
                    // usr_cac_id, prd_brd_id and type 3 fields compare the condition value with 0
                    // as integers, and type 11 always fails. The remaining type 4 compares with 0
                    // as a double, so 0.0 with '=' holds.
                    if (symbol.equals("=")) {
                        if (!Tools.isNumeric(value) || Integer.parseInt(value) != 0) {
                            bool = false;
                        }
                    } else if (symbol.equals("!=")) {
                        if (Tools.isNumeric(value) && Integer.parseInt(value) == 0) {
                            bool = false;
                        }
                    } else {
                        bool = false;
                    }
                } else if (field_physic_name.equals("prd_brd_id")) {
                    if (symbol.equals("=")) {
                        if (!Tools.isNumeric(value) || Integer.parseInt(value) != 0) {
                            bool = false;
                        }
                    } else if (symbol.equals("!=")) {
                        if (Tools.isNumeric(value) && Integer.parseInt(value) == 0) {
                            bool = false;
                        }
                    } else {
                        bool = false;
                    }
                } else if (type_id == 11) {
                    bool = false;
                } else if (type_id == 3) {
                    if (symbol.equals("=")) {
                        if (!Tools.isNumeric(value) || Integer.parseInt(value) != 0) {
                            bool = false;
                        }
                    } else if (symbol.equals("!=")) {
                        if (Tools.isNumeric(value) && Integer.parseInt(value) == 0) {
                            bool = false;
                        }
                    } else {
                        bool = false;
                    }
                } else if (symbol.equals("=")) {
                    if (!Tools.isDouble(value) || Double.parseDouble(value) != 0) {
                        bool = false;
                    }
                } else if (symbol.equals("!=")) {
                    if (Tools.isDouble(value) && Double.parseDouble(value) == 0) {
                        bool = false;
                    }
                } else {
                    bool = false;
                }
            } else if (type_id == 8 && !is_physical) {

                // A non-physical type 8 value is normalised to 0 for non, 0 or empty and to 1 for
                // oui or 1, with the words matched case-insensitively. An absent object counts as
                // 0, so only '= 0' and '!= 1' hold. Any other text leaves casValue empty and
                // fails, and a physical type 8 field falls through to the final branch and fails.
                String casValue = "";

                // valeur saisie
                if (value.toLowerCase().equals("non") || value.equals("0") || value.equals("")) {
                    casValue = "0";
                } else if (value.toLowerCase().equals("oui") || value.equals("1")) {
                    casValue = "1";
                }

                if (casValue.equals("1") && symbol.equals("!=") || casValue.equals("0") && symbol.equals("=")) {
                    bool = true;
                } else {
                    bool = false;
                }

            } else {
                bool = false;
            }
        } else {
            // On controle que les valeurs saisies sont conformes aux champs
            if (!is_physical) {
                // Fields without a physical column are read from fld_object_values; physical ones
                // are read from their own table column.
                bool = check_virtual_condition(type_id, symbol, str_value, fld_id, obj_id_1, obj_id_2, lng_code);
            } else {
                bool = check_physic_condition(symbol, field_physic_name, obj_id_1, obj_id_2, str_value);
            }
        }

        return bool;

    }

    /**
     * Public entry to the priority rule, used when promotions_get ranks promotion rows; it returns
     * the winning id or 0.
     */
    public int compare_prices(int prc_id1, int prc_id2) {
        return prices_compare_priority(prc_id1, prc_id2);
    }

    /**
     * Returns whichever of the two price ids has priority, or 0 when they are equal or a row is
     * missing. A promotion beats a non-promotion. Otherwise the prc_price_fields rows are walked
     * in ascending ppf_priority, with a built-in quantity and scope block inserted at the first
     * gap, and the first decisive rule wins. Remaining ties fall back to minimum quantity, product
     * over category scope, category priority and finally the shorter validity period.
     */
    private int prices_compare_priority(int prc_id1, int prc_id2) {

        if (prc_id1 == prc_id2)
        {
            return 0;
        }

        int obj_compare = 0;

        // Récupération des données supplémentaires des tarifs

        Cursor cursor_prc = SqlFactory.query("SELECT prc_is_promotion, prc_qte_min, prc_prd_id, prc_cat_id, prc_is_sync FROM prc_prices WHERE prc_id="+prc_id1);

        // A missing row makes the pair a tie, which keeps the caller's current choice.
        if (cursor_prc.getCount() == 0) {
            return 0;
        }

        cursor_prc.moveToFirst();

        boolean is_promo_1 = (cursor_prc.getInt(0) == 1);
        int qte_min_1 = cursor_prc.getInt(1);
        int prd_id_1 = cursor_prc.getInt(2);
        int cat_id_1 = cursor_prc.getInt(3);
        // prc_is_sync is read here and passed to get_price_cat_priority through the parameters
        // named cat1_is_promo and cat2_is_promo.
        Boolean cat_is_sync_1 = cursor_prc.getInt(4) == 1;
        cursor_prc.close();

        cursor_prc = SqlFactory.query("SELECT prc_is_promotion, prc_qte_min, prc_prd_id, prc_cat_id, prc_is_sync FROM prc_prices WHERE prc_id="+prc_id2);

        if (cursor_prc.getCount() == 0) {
            return 0;
        }

        cursor_prc.moveToFirst();

        boolean is_promo_2 = (cursor_prc.getInt(0) == 1);
        int qte_min_2 = cursor_prc.getInt(1);
        int prd_id_2 = cursor_prc.getInt(2);
        int cat_id_2 = cursor_prc.getInt(3);
        Boolean cat_is_sync_2 = cursor_prc.getInt(4) == 1;
        cursor_prc.close();

        Tools.pricelog("prices_compare_priority : "+prc_id1+":"+prc_id2);

        Boolean mixed = false;

        // Promotion status overrides every other rule; the field walk only runs when both rows are
        // promotions or both are not.
        if (is_promo_1 && !is_promo_2) {
            return prc_id1;
        } else if (is_promo_2 && !is_promo_1) {
            return prc_id2;
        } else {

            String sql = "SELECT ppf_fld_id, ppf_fld_id_1, ppf_fld_id_2, ppf_fld_id_3, ppf_priority " +
                    "FROM prc_price_fields ";

            sql += "ORDER BY ppf_priority ASC ";

            Cursor cursor_prc_fields = SqlFactory.query(sql);

            // old_priority tracks the next expected priority and becomes a field's priority plus
            // one after that field is compared, so the built-in block runs at the first gap in the
            // sequence. With field priorities 1, 2 and 5, fields 1 and 2 are compared first, and
            // the quantity, product and category rules run before field 5. With a first priority
            // of 3, those rules run before any field.
            int old_priority = 1;

            if (cursor_prc_fields.getCount() > 0) {
                while (cursor_prc_fields.moveToNext()) {

                    int fld_id = cursor_prc_fields.getInt(0);
                    int fld_id_1 = cursor_prc_fields.getInt(1);
                    int fld_id_2 = cursor_prc_fields.getInt(2);
                    int fld_id_3 = cursor_prc_fields.getInt(3);
                    int ppf_priority = cursor_prc_fields.getInt(4);

                    // Runs at most once per comparison, since mixed is set afterwards. A higher
                    // prc_qte_min wins, then a product-specific row beats a general one, then a
                    // category row beats one without a category. Two category rows go to
                    // get_price_cat_priority, whose 0 keeps the tie.
                    if (ppf_priority > old_priority && !mixed && obj_compare == 0) {

                        if (qte_min_1 > qte_min_2) {
                            obj_compare = prc_id1;
                        } else if (qte_min_1 < qte_min_2) {
                            obj_compare = prc_id2;
                        }

                        if (obj_compare == 0 && prd_id_1 != 0 && prd_id_2 == 0) {
                            obj_compare = prc_id1;
                        } else if (obj_compare == 0 && prd_id_1 == 0 && prd_id_2 != 0) {
                            obj_compare = prc_id2;
                        }

                        if (obj_compare == 0 && cat_id_1 != 0 && cat_id_2 == 0) {
                            obj_compare = prc_id1;
                        } else if (cat_id_1 == 0 && cat_id_2 != 0 && obj_compare == 0) {
                            obj_compare = prc_id2;
                        } else if (obj_compare == 0 && cat_id_1 != 0 && cat_id_2 != 0) {
                            obj_compare = get_price_cat_priority(prc_id1, cat_id_1, cat_is_sync_1, prc_id2, cat_id_2, cat_is_sync_2);
                            if (obj_compare <= 0) {
                                obj_compare = 0;
                            }
                        }

                        old_priority++;
                        mixed = true;
                    }

                    // Field comparisons only run while the pair is still tied, and field 3027 is
                    // skipped here.
                    if (obj_compare == 0) {

                        if (fld_id != 3027) {

                            Tools.pricelog("Comp force_done_id");

                            String cndValue1 = PricesConditionsDb.getInstance().get_value(prc_id1, fld_id);
                            String cndValue2 = PricesConditionsDb.getInstance().get_value(prc_id2, fld_id);

                            // A row with a non-empty condition value for the field beats a row
                            // whose value is empty.
                            if (!cndValue1.equals("") && cndValue2.equals("")) {
                                obj_compare = prc_id1;
                            } else if (cndValue1.equals("") && !cndValue2.equals("")) {
                                obj_compare = prc_id2;
                            } else if (!cndValue1.equals("") && !cndValue2.equals("")) {
                                if (obj_compare == 0 && prd_id_1 != 0 && prd_id_2 == 0) {
                                    obj_compare = prc_id1;
                                } else if (obj_compare == 0 && prd_id_2 != 0 && prd_id_1 == 0) {
                                    obj_compare = prc_id2;
                                }

                                if (fld_id_1 > 0) {
                                    cndValue1 = PricesConditionsDb.getInstance().get_value(prc_id1, fld_id_1);
                                    cndValue2 = PricesConditionsDb.getInstance().get_value(prc_id2, fld_id_1);

                                    if (!cndValue1.equals("") && cndValue2.equals("")) {
                                        obj_compare = prc_id1;
                                    } else if (cndValue1.equals("") && !cndValue2.equals("")) {
                                        obj_compare = prc_id2;
                                    }
                                }

                                if (obj_compare == 0 && fld_id_2 > 0) {
                                    cndValue1 = PricesConditionsDb.getInstance().get_value(prc_id1, fld_id_2);
                                    cndValue2 = PricesConditionsDb.getInstance().get_value(prc_id2, fld_id_2);

                                    if (!cndValue1.equals("") && cndValue2.equals("")) {
                                        obj_compare = prc_id1;
                                    } else if (cndValue1.equals("") && !cndValue2.equals("")) {
                                        obj_compare = prc_id2;
                                    }
                                }

                                if (obj_compare == 0 && fld_id_3 > 0) {
                                    cndValue1 = PricesConditionsDb.getInstance().get_value(prc_id1, fld_id_3);
                                    cndValue2 = PricesConditionsDb.getInstance().get_value(prc_id2, fld_id_3);

                                    if (!cndValue1.equals("") && cndValue2.equals("")) {
                                        obj_compare = prc_id1;
                                    } else if (cndValue1.equals("") && !cndValue2.equals("")) {
                                        obj_compare = prc_id2;
                                    }
                                }

                                if (obj_compare == 0 && cat_id_1 != 0 && cat_id_2 == 0) {
                                    obj_compare = prc_id1;
                                } else if (obj_compare == 0 && cat_id_1 == 0 && cat_id_2 != 0) {
                                    obj_compare = prc_id2;
                                } else if (obj_compare == 0 && cat_id_1 != 0 && cat_id_2 != 0) {
                                    obj_compare = get_price_cat_priority(prc_id1, cat_id_1, cat_is_sync_1, prc_id2, cat_id_2, cat_is_sync_2);
                                    if (obj_compare <= 0) {
                                        obj_compare = 0;
                                    }
                                }
                            }
                        }

                        // old_priority moves past the field just compared. Once a decision is
                        // made, later fields neither compare nor trigger the built-in block.
                        ppf_priority++;
                        old_priority = ppf_priority;
                    }
                }

            }

            cursor_prc_fields.close();

        }

        if (obj_compare > 0)
        {
            return obj_compare;
        }

        // The quantity rule is applied here only when the built-in block never ran, for instance
        // when prc_price_fields is empty or a field decided first.
        if (!mixed)
        {
            if (qte_min_1 > qte_min_2) {
                return prc_id1;
            } else if (qte_min_1 < qte_min_2) {
                return prc_id2;
            }
        }

        if (prd_id_1 != 0 && prd_id_2 == 0) {
            return prc_id1;
        } else if (prd_id_2 != 0 && prd_id_1 == 0) {
            return prc_id2;
        } else if (cat_id_1 != 0 && cat_id_2 == 0) {
            return prc_id1;
        } else if (cat_id_2 != 0 && cat_id_1 == 0) {
            return prc_id2;
        } else if (cat_id_2 != 0 && cat_id_1 != 0) {
            obj_compare = get_price_cat_priority(prc_id1, cat_id_1, cat_is_sync_1, prc_id2, cat_id_2, cat_is_sync_2);

            if (obj_compare != 0)
            {
                return obj_compare;
            }
        }

        // As a last resort, the row with the smaller prc_date_end minus prc_date_start sorts first
        // and wins, with 0 given as the fallback value.
        return SqlFactory.scalarInt("SELECT prc_id FROM prc_prices WHERE prc_id IN ("+prc_id1+", "+prc_id2+") ORDER BY prc_date_end-prc_date_start LIMIT 0, 1", 0);
    }

    /**
     * Returns whichever of two restricted-value ids sits deeper in the val_parent_id chain of
     * fld_restricted_values. It returns 0 when they are equal, both non-positive, or at the same
     * depth, and a single positive id wins outright. Depth counts the lookups until a parent of 0,
     * capped at 256: value 40 under 12 under the root has depth 2 and beats 12, which has depth 1.
     */
    private int get_val_id_depth_max(int val_id_1, int val_id_2) {

        if (val_id_1 <= 0 && val_id_2 > 0) {
            return val_id_2;
        } else if (val_id_1 > 0 && val_id_2 <= 0) {
            return val_id_1;
        } else if (val_id_1 <= 0 && val_id_2 <= 0) {
            return 0;
        }

        if (val_id_1 == val_id_2) {
            return 0;
        }

        int cur_depth_val_id_1 = 0;
        int cur_val_id = val_id_1;
        for (int j = 0; j <= 255; j++) {

            if (cur_val_id == 0)
            {
                break;
            }

            cur_val_id = SqlFactory.scalarInt("SELECT IFNULL(val_parent_id, 0) FROM fld_restricted_values WHERE val_id=" + cur_val_id, 0);
            cur_depth_val_id_1++;
        }

        int cur_depth_val_id_2 = 0;
        cur_val_id = val_id_2;
        for (int j = 0; j <= 255; j++) {
            if (cur_val_id == 0)
                break;

            cur_val_id = SqlFactory.scalarInt("SELECT IFNULL(val_parent_id, 0) FROM fld_restricted_values WHERE val_id=" + cur_val_id, 0);
            cur_depth_val_id_2++;
        }

        if (cur_depth_val_id_1 > cur_depth_val_id_2) {
            return val_id_1;
        } else if (cur_depth_val_id_1 < cur_depth_val_id_2){
            return val_id_2;
        }

        return 0;
    }

    /**
     * Decides between two category-scoped price rows. A published category beats an unpublished
     * one. Then the prc_is_sync flags passed in are combined with the categories' cat_is_sync, and
     * finally the category with the larger maximum cat_parent_depth wins. Returns 0 when the
     * categories are the same or nothing separates them.
     */
    private int get_price_cat_priority(int prc_id1, int cat_id1, Boolean cat1_is_promo, int prc_id2, int cat_id2, Boolean cat2_is_promo) {

        if (cat_id1 == cat_id2)
            return 0;

        // A zero category loses to any real one, checked before the category rows are queried.
        if (cat_id1 == 0)
            return prc_id2;

        if (cat_id2 == 0)
            return prc_id1;

        String sql1 = "SELECT cat_publish, cat_is_sync FROM prd_categories WHERE cat_id=" + cat_id1;
        Cursor cursor_cat1 = SqlFactory.query(sql1);

        Boolean cat_1_is_publish = false;
        Boolean cat_1_is_sync = false;
        Boolean cat_2_is_publish = false;
        Boolean cat_2_is_sync = false;

        if (cursor_cat1.getCount() > 0) {
            cursor_cat1.moveToFirst();

            cat_1_is_publish = cursor_cat1.getInt(0) == 1;
            cat_1_is_sync = cursor_cat1.getInt(1) == 1;
        }
        cursor_cat1.close();

        String sql2 = "SELECT cat_publish, cat_is_sync FROM prd_categories WHERE cat_id=" + cat_id2;
        Cursor cursor_cat2 = SqlFactory.query(sql2);

        if (cursor_cat2.getCount() > 0) {
            cursor_cat2.moveToFirst();

            cat_2_is_publish = cursor_cat2.getInt(0) == 1;
            cat_2_is_sync = cursor_cat2.getInt(1) == 1;
        }

        cursor_cat2.close();

        if (cat_1_is_publish && !cat_2_is_publish) {
            return prc_id1;
        } else if (!cat_1_is_publish && cat_2_is_publish) {
            return prc_id2;
        }

        // When both rows carry the flag, a synchronised category beats an unsynchronised one. When
        // at most one row carries it, a flagged row wins if its own category is synchronised, with
        // the first row checked first.
        if (cat1_is_promo && cat2_is_promo) {
            if (cat_1_is_sync && !cat_2_is_sync) {
                return prc_id1;
            } else if (!cat_1_is_sync && cat_2_is_sync) {
                return prc_id2;
            }
        } else {
            if (cat1_is_promo && cat_1_is_sync) {
                return prc_id1;
            } else if (cat2_is_promo && cat_2_is_sync) {
                return prc_id2;
            }
        }

        // Equal depths fall through to 0, which callers treat as a tie.
        int cat1_depth = SqlFactory.scalarInt("SELECT MAX(cat_parent_depth) FROM prd_cat_hierarchy WHERE cat_child_id = " + cat_id1, 0);
        int cat2_depth = SqlFactory.scalarInt("SELECT MAX(cat_parent_depth) FROM prd_cat_hierarchy WHERE cat_child_id = " + cat_id2, 0);

        if (cat1_depth > cat2_depth) {
            return prc_id1;
        } else if (cat2_depth > cat1_depth) {
            return prc_id2;
        }

        return 0;
    }

    /**
     * Builds a boolean SQL expression over pv_value for the field's type and symbol, then
     * evaluates it on the fld_object_values row for field_id, the object ids val_id and cat_id,
     * and the language. It returns true when the expression yields 1. An unsupported type, symbol
     * or malformed value leaves the expression empty and the result false. val_id and cat_id
     * receive the object ids from prc_conditions_test_value, such as a product id and a packaging
     * type.
     */
    private Boolean check_virtual_condition(int type_id, String symbol, String value, int field_id, int val_id, int cat_id, String lng_code) {
        Boolean result = false;

        String sql = "";

        if (type_id == 3 || type_id == 4 || type_id == 11) {
            // The range symbol expects two numbers separated by a semicolon and is inclusive: 5;10
            // accepts stored values from 5 to 10.
            if (symbol.equals("><"))
            {
                String values[] = value.split(";");
                if (values.length > 1 && Tools.isDouble(values[0]) && Tools.isDouble(values[1])) {
                    sql = "CAST(pv_value AS  NUMERIC) >= " + Double.parseDouble(values[0]) + " AND CAST(pv_value AS  NUMERIC) <= " + Double.parseDouble(values[1]) + " ";
                }
            } else {
                // The symbol is spliced into the SQL only after it matches this list of comparison
                // operators, and the value only after it parses as a number.
                if (Tools.isDouble(value) &&
                    (
                        symbol.equals("=")
                            || symbol.equals("!=")
                            || symbol.equals("<")
                            || symbol.equals(">")
                            || symbol.equals("<=")
                            || symbol.equals(">=")
                    )
                ) {
                    sql = "CAST(pv_value AS NUMERIC) " + symbol + " " + Double.parseDouble(value) + " ";
                } else {
                    sql = "";
                }
            }
        } else if (
            type_id == 12
            && Tools.isNumeric(value)
        ) {
            // Type 12 matches the chosen value id and its descendants down to four levels below
            // it, through chained joins on val_parent_id. For value 7, the IN list holds 7, its
            // children, its grandchildren and two further generations.
            sql = "CAST(pv_value AS NUMERIC) IN ( " +
                "SELECT " + Integer.parseInt(value) + " " +
                "UNION ALL SELECT val_id FROM fld_restricted_values WHERE val_parent_id=" + Integer.parseInt(value) + " " +
                "UNION ALL SELECT v1.val_id FROM fld_restricted_values AS v0 JOIN fld_restricted_values AS v1 ON (v0.val_id=v1.val_parent_id) WHERE v0.val_parent_id=" + Integer.parseInt(value) + " " +
                "UNION ALL SELECT v2.val_id FROM fld_restricted_values AS v0 JOIN fld_restricted_values AS v1 ON (v0.val_id=v1.val_parent_id ) JOIN fld_restricted_values AS v2 ON (v1.val_id=v2.val_parent_id ) WHERE v0.val_parent_id=" + Integer.parseInt(value) + " " +
                "UNION ALL SELECT v3.val_id FROM fld_restricted_values AS v0 JOIN fld_restricted_values AS v1 ON (v0.val_id=v1.val_parent_id ) JOIN fld_restricted_values AS v2 ON (v1.val_id=v2.val_parent_id ) JOIN fld_restricted_values AS v3 ON (v2.val_id=v3.val_parent_id ) WHERE v0.val_parent_id=" + Integer.parseInt(value) + " " +
                " )";
        } else if (
            (
                type_id == 1
                || type_id == 2
                || type_id == 6
                || type_id == 5
            )
        ) {
            if (
                symbol.equals("LIKE")
                || symbol.equals("NOT LIKE")
            ) {
                // LIKE and NOT LIKE become substring tests, so a value of abc is matched as %abc%
                // after escaping with sqlEscapeString.
                value = "%" + value + "%";
            }
            if (
                symbol.equals("LIKE")
                    || symbol.equals("NOT LIKE")
                    || symbol.equals("=")
                    || symbol.equals("!=")
            ) {
                sql = "pv_value " + symbol + " " + DatabaseUtils.sqlEscapeString(value) + " ";
            }
        } else if (
                type_id == 8
        )
        {

            // valeur saisie
            if (value.toLowerCase().equals("non") || value.equals("0") || value.equals("")) {
                // The value is normalised to 0 or 1 so that the no-row fallback after the query
                // can recognise it.
                value = "0";
                if (
                    symbol.equals("=")
                        || symbol.equals("!=")
                ) {
                    sql = "( LOWER(pv_value) = 'non' " +
                        "or LOWER(pv_value) = '0' ) ";
                }
            } else if (value.toLowerCase().equals("oui") || value.equals("1")) {
                value = "1";
                if (
                    symbol.equals("=")
                        || symbol.equals("!=")
                ) {
                    sql = "( LOWER(pv_value) = 'oui' " +
                        "or LOWER(pv_value) = '1' ) ";
                }
            }

        } else if (
            type_id == 10
        )
        {
            // A numeric date condition selects a recurrence rather than a date: 1 matches the same
            // day and month as today, 2 the same week number, and 3 the same month.
            if (Tools.isNumeric(value))
            {
                if (Integer.parseInt(value) == 1)
                {
                    if (
                        symbol.equals("=")
                            || symbol.equals("!=")
                            || symbol.equals("<")
                            || symbol.equals(">")
                            || symbol.equals("<=")
                            || symbol.equals(">=")
                    ) {
                        // anniv
                        sql = "strftime('%m', pv_value) = strftime('%m', 'NOW') AND strftime('%d',pv_value) = strftime('%d','NOW')";
                    }
                } else if (Integer.parseInt(value) == 2)
                {
                    if (symbol.equals("=")
                            || symbol.equals("!=")
                            || symbol.equals("<")
                            || symbol.equals(">")
                            || symbol.equals("<=")
                            || symbol.equals(">="))
                    {
                        // anniv semaine
                        sql = "strftime('%W', pv_value) = strftime('%W', 'NOW') ";
                    }
                } else if (Integer.parseInt(value) == 3)
                {
                    // anniv mois
                    if (symbol.equals("=")
                            || symbol.equals("!=")
                            || symbol.equals("<")
                            || symbol.equals(">")
                            || symbol.equals("<=")
                            || symbol.equals(">="))
                    {
                        sql = "strftime('%m', pv_value) = strftime('%m', 'NOW') ";
                    }
                }
            } else {
                // date normal :
                if (Strings.isDate(value)) {
                    // A single date matches only that exact date after Strings.parseDate, and two
                    // dates separated by a semicolon form an inclusive range.
                    if (symbol.equals("=")
                            || symbol.equals("!=")
                            || symbol.equals("<")
                            || symbol.equals(">")
                            || symbol.equals("<=")
                            || symbol.equals(">="))
                    {
                        sql = "pv_value = '"+Strings.parseDate(value)+"'";
                    }
                } else {
                    String values[] = value.split(";");
                    if (values.length > 1 && Strings.isDate(values[0]) && Strings.isDate(values[1])) {
                        sql = "pv_value >= '"+Strings.parseDate(values[0])+"' and pv_value <= '"+Strings.parseDate(values[1])+"'";
                    }
                }
            }
        }

        if (!sql.equals("")) {
            // The expression is evaluated as the only column of a lookup on the object's value
            // row. When no row exists for a yes/no field, '= 0' and '!= 1' still hold, matching
            // how prc_conditions_test_value treats an absent object.
            sql = "SELECT "+sql+" FROM fld_object_values WHERE pv_lng_code="+DatabaseUtils.sqlEscapeString(lng_code)+" AND pv_fld_id="+field_id+" AND pv_obj_id_0="+val_id+" AND pv_obj_id_1="+cat_id;

            Tools.pricelog("Test cond"+sql);

            Cursor cursor = SqlFactory.query(sql);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = cursor.getInt(0) == 1;
            } else if (
                type_id == 8 &&
                (
                    (value.equals("1") && symbol.equals("!="))
                    || (value.equals("0") && symbol.equals("="))
                )

            )
            {
                // Pas de record correspond à une valeur à false dans les champs
                result = true;
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Evaluates a condition on a real table column by selecting a comparison as a single value.
     * usr_ref, usr_prc_id and usr_cac_id read gu_users for the user id carried in prd_id, while
     * prd_brd_id and cly_col_id read the product tables. The condition holds when the query
     * returns 1.
     */
    private Boolean check_physic_condition(String symbol, String field_physic_name, int prd_id, int colisage_id, String value) {
        String sql = "";
        if (field_physic_name.equals("usr_ref")) {
            if (symbol.equals("LIKE") || symbol.equals("NOT LIKE")) {
                // The reference is escaped, and the LIKE forms match it anywhere inside usr_ref.
                sql = "SELECT usr_ref " + symbol + " " + DatabaseUtils.sqlEscapeString("%" + value + "%") + " FROM gu_users WHERE usr_id=" + prd_id;
            } else if (symbol.equals("=") || symbol.equals("!=")) {
                sql = "SELECT usr_ref " + symbol + " " + DatabaseUtils.sqlEscapeString(value) + " FROM gu_users WHERE usr_id=" + prd_id;
            }
        } else if (field_physic_name.equals("usr_prc_id")) {
            if (Tools.isNumeric(value) && (symbol.equals("=") || symbol.equals("!="))) {
                sql = "SELECT usr_prc_id " + symbol + " " + Integer.parseInt(value) + " FROM gu_users WHERE usr_id=" + prd_id;
            }
        } else if (field_physic_name.equals("usr_cac_id")) {

            if (Tools.isNumeric(value) && (symbol.equals("=") || symbol.equals("!="))) {
                // A customer without usr_cac_id compares as 0, so a value of 0 with '=' holds for
                // such customers.
                sql = "SELECT IFNULL(usr_cac_id, 0) " + symbol + " " + Integer.parseInt(value) + " FROM gu_users WHERE usr_id=" + prd_id;
            }
        } else if (field_physic_name.equals("prd_brd_id")) {
            if (Tools.isNumeric(value)) {
                if (Integer.parseInt(value) == 0)
                {
                    if (symbol.equals("="))
                    {
                        // A brand value of 0 means no brand and is tested with IS NULL instead of
                        // a comparison with 0.
                        sql = "SELECT prd_brd_id IS NULL FROM prd_products WHERE prd_id="+prd_id;
                    } else if (symbol.equals("!="))
                    {
                        sql = "SELECT prd_brd_id IS NOT NULL FROM prd_products WHERE prd_id="+prd_id;
                    }
                } else if (symbol.equals("=") || symbol.equals("!="))
                {
                    sql = "SELECT prd_brd_id " + symbol + " " + Integer.parseInt(value) + " FROM prd_products WHERE prd_id=" + prd_id;
                }
            }
        } else if (field_physic_name.equals("cly_col_id")) {
            if (Tools.isNumeric(value)) {

                // colisage_id is the packaging type of the price request. A value of 0 with '='
                // holds when the product is not classified under that type. Any other value with
                // '=' holds only when the request's type equals the value and the product is
                // classified under it, so value 5 with packaging 5 and a classification row gives
                // COUNT(*) > 0, that is 1.
                if (Integer.parseInt(value) == 0) {

                    if (symbol.equals("=")) {
                        sql = "SELECT COUNT(*) = 0 FROM prd_colisage_classify WHERE cly_col_id="+colisage_id+" and cly_prd_id=" + prd_id;
                    } else if (symbol.equals("!=")) {
                        sql = "SELECT COUNT(*) > 0 FROM prd_colisage_classify WHERE cly_col_id="+colisage_id+" and cly_prd_id=" + prd_id;
                    }
                } else {
                    if (symbol.equals("=")) {
                        sql = "SELECT COUNT(*) > 0 FROM prd_colisage_classify WHERE cly_col_id="+colisage_id+" and cly_col_id=" + Integer.parseInt(value) + " and cly_prd_id=" + prd_id;
                    } else if (symbol.equals("!=")) {
                        sql = "SELECT COUNT(*) = 0 FROM prd_colisage_classify WHERE cly_col_id="+colisage_id+" and cly_col_id=" + Integer.parseInt(value) + " and cly_prd_id=" + prd_id;
                    }
                }
            }
        }

        // SQLite comparisons yield 1 or 0, so only a true comparison counts as met.
        Boolean result = (SqlFactory.scalarInt(sql, 0) == 1);
        return result;
    }

    /**
     * Counts the promotion codes returned by PmtCodesDb for the self_action filter whose product
     * list from products_get has at least one entry for the product.
     */
    public int promotions_count(Integer prd_id) {

        Bundle filtre = new Bundle();
        filtre.putBoolean("self_action", true);
        List<FdvContentValues> list = PmtCodesDb.getInstance().get(filtre);

        int val = 0;

        if (list.size() > 0)
        {
            for( int i=0; i < list.size(); i++ )
            {
                FdvContentValues pmt = list.get(i);
                List<FdvContentValues> list_prds = PmtCodesDb.getInstance().products_get(pmt, prd_id);

                if (list_prds != null && list_prds.size() > 0)
                {
                    val++;
                }
            }
        }

        return val;
    }

    /**
     * Returns the VAT rate for a product, preferring a row for the given cac_id over a row without
     * cac_id. The answer is memoized per product and cac_id in Cache.tva, storing whatever the
     * query returned. get uses the value as a multiplier on the tax-exclusive price.
     */
    public Double get_tva(int prd_id, int cac_id) {

        String key = prd_id+"-"+cac_id;
        if (Cache.tva.containsKey(key))
        {
            return Cache.tva.get(key);
        }

        String sql = "";

        sql += " SELECT ptv_tva_rate FROM prc_tvas";

        sql += " WHERE ptv_prd_id = "+prd_id;

        sql += " AND (ptv_cac_id IS NULL OR ptv_cac_id = "+cac_id+")";

        // Rows for the requested cac_id sort before rows with a null cac_id, so with LIMIT 1 a
        // specific rate overrides the generic one; with cac_id 0 both kinds sort equally.
        sql += " ORDER BY IFNULL(ptv_cac_id, 0) DESC";

        sql += " LIMIT 0, 1";

        Double val = SqlFactory.scalarDouble(sql);

        Cache.tva.put(key, val);

        return val;

    }

    /**
     * Decides whether a user is VAT exempt by testing the conditions of each exemption group
     * against the user. The user is exempt when some group has at least one condition and
     * ch_exporte is still true after reading them. User 0 is never exempt and is not cached; other
     * answers are cached per user in Cache.usr_id_exempt.
     */
    public Boolean usr_is_exempt(int usr_id) {

        if (usr_id == 0)
            return false;

        if (Cache.usr_id_exempt.containsKey(usr_id))
        {
            return Cache.usr_id_exempt.get(usr_id);
        }

        Boolean exporte = false;

        String sql = "SELECT ptg_id FROM prc_tva_exempt_groups";

        Cursor cursor_groups = SqlFactory.query(sql);

        while (cursor_groups.moveToNext()) {

            Boolean ch_exporte = true;

            int l = 0;

            sql = "SELECT fld_id, fld_cls_id, fld_type_id, ptc_value, ptc_symbol, fld_is_physical, IFNULL(fld_physical_name,'') as fld_physical_name ";
            sql += "FROM prc_tva_exempt_conditions ";
            sql += "JOIN fld_fields	ON ptc_fld_id=fld_id ";
            sql += "JOIN prc_tva_exempt_groups ON ( ptc_ptg_id=ptg_id ) ";

            // Only conditions on fields listed by PricesTvaFieldsDb are read for a group.
            sql += "WHERE ptc_fld_id in ("+Strings.join(PricesTvaFieldsDb.getInstance().get(), ",")+") and ptg_id=" + cursor_groups.getInt(0);

            Cursor conditions = SqlFactory.query(sql);

            if (conditions.getCount() > 0) {

                while (conditions.moveToNext()) {

                    l++;

                    // Conditions are tested on the user with the configured default price list and
                    // language, and a condition whose field is not of class 2 sets ch_exporte to
                    // false.
                    if (conditions.getInt(conditions.getColumnIndex("fld_cls_id")) == 2) {
                        ch_exporte = prc_conditions_test_value(
                            conditions.getInt(conditions.getColumnIndex("fld_id")),
                            conditions.getInt(conditions.getColumnIndex("fld_type_id")),
                            conditions.getString(conditions.getColumnIndex("ptc_value")),
                            conditions.getString(conditions.getColumnIndex("ptc_symbol")),
                            conditions.getInt(conditions.getColumnIndex("fld_is_physical")) == 1,
                            conditions.getString(conditions.getColumnIndex("fld_physical_name")),
                            usr_id,
                            0,
                            ConfigDb.getInt("default_prc_id"),
                            ConfigDb.getString("i18n_lng")
                        );
                    } else {
                        ch_exporte = false;
                    }

                }
            }
            conditions.close();

            // A group without matching conditions, where l stays 0, never makes the user exempt.
            if (ch_exporte && l > 0)
            {
                exporte = true;
            }

        }

        cursor_groups.close();

        Cache.usr_id_exempt.put(usr_id, exporte);

        return exporte;
    }

    /**
     * The overloads fill the missing arguments with user 0, quantity 1, packaging type 0 and
     * bon_compatible false.
     */
    public Bundle promotions_get(int obj_id1) {
        return promotions_get(obj_id1, 0, 1, 0);
    }
    public Bundle promotions_get(int obj_id1, int usrId) {
        return promotions_get(obj_id1, usrId, 1, 0);
    }
    public Bundle promotions_get(int obj_id1, int usrId, double quantity) {
        return promotions_get(obj_id1, usrId, quantity, 0);
    }
    public Bundle promotions_get(int obj_id1, int usrId, double quantity, int qty_id) {
        return promotions_get(obj_id1, usrId, quantity, qty_id, false);
    }

    /**
     * Returns a Bundle with the original and promotional prices for one product, or null when an
     * argument is out of range, no base price exists or no promotion applies. The base price comes
     * from ProductsDb according to calc_promotions_type. The best promotion row is picked with
     * price_is_apply and compare_prices, and unless bon_compatible is set, promotion codes may
     * lower price_ht further. The value reached at the end, possibly null, is memoized in
     * Cache.promo_cache.
     */
    public Bundle promotions_get(int obj_id1, int usrId, double quantity, int qty_id, Boolean bon_compatible) {

        if (obj_id1 <= 0)
        {
            return null;
        }
        if (usrId < -1)
        {
            return null;
        }
        if (quantity < 0)
        {
            return null;
        }
        if (qty_id < 0)
        {
            return null;
        }

        // -1 is replaced by the logged-in user from Authenticator.getUserId() before the key is
        // built.
        if (usrId == -1) {
            usrId = Authenticator.getUserId();
        }

        // The key uses the display tax mode and appends bon_compatible, so product 12, user 5,
        // quantity 1, packaging 0 and tax-inclusive display without bon_compatible give
        // prd-12-5-1.0-0-truefalse.
        String cache_key = getKey(obj_id1, usrId, quantity, qty_id, Const.DISPLAY.is_ttc()) + bon_compatible;
        if (Cache.promo_cache.containsKey(cache_key)) {
            return Cache.promo_cache.get(cache_key);
        }

        // on récup le prix classique
        int prc_id = UsersDb.getInstance().get_prc_id(usrId);

        Bundle values = new Bundle();

        Bundle origin_values = null;
        // calc_promotions_type chooses the base price. 0 asks ProductsDb.get_price without a
        // customer at quantity 1, 1 without a customer at the requested quantity, 2 for the
        // customer and their price list at quantity 1, and 3 for the customer at the requested
        // quantity. Any other value leaves origin_values null, and the method returns null.
        if (ConfigDb.getInt("calc_promotions_type") == 0) {
            origin_values = ProductsDb.getInstance().get_price(obj_id1, 0, 0, 0, 1, qty_id);
        } else if (ConfigDb.getInt("calc_promotions_type") == 1) {
            origin_values = ProductsDb.getInstance().get_price(obj_id1, 0, 0, 0, quantity, qty_id);
        } else if (ConfigDb.getInt("calc_promotions_type") == 2) {
            origin_values = ProductsDb.getInstance().get_price(obj_id1, usrId, prc_id, 0, 1, qty_id);
        } else if (ConfigDb.getInt("calc_promotions_type") == 3) {
            origin_values = ProductsDb.getInstance().get_price(obj_id1, usrId, prc_id, 0, quantity, qty_id);
        }

        Double origin_prix = 0.0;
        Double tx_tva = 0.0;

        FdvContentValues object = ProductsDb.getInstance().get_single(obj_id1);
        double cur_ecotaxe = 0;
        // When apply_remise_ecotaxe is true, which is also the default here, the product's ecotaxe
        // is read and later excluded from percentage promotions; otherwise it stays 0.
        if (ConfigDb.getBoolean("apply_remise_ecotaxe", true) && object != null) {
            cur_ecotaxe = object.getAsDouble("ecotaxe", 0d);
        }

        Double prix_ht = null;
        // Bundle.getDouble returns 0.0 for an absent key, so price_ht and tva_rate default to 0
        // when the base price bundle omits them.
        if (origin_values != null) {
            prix_ht = origin_values.getDouble("price_ht");
            origin_prix = origin_values.getDouble("price_ht");
            tx_tva = origin_values.getDouble("tva_rate");
        }

        if (origin_values != null) {
            prix_ht = origin_values.getDouble("price_ht");
            origin_prix = origin_values.getDouble("price_ht");
            tx_tva = origin_values.getDouble("tva_rate");
        }

        // Without a base price the method returns null before anything is cached.
        if (prix_ht == null)
        {
            return null;
        }

        values.putDouble("origin_price_ht", origin_prix);
        // tva_rate is used as a multiplier: a base of 50 with rate 1.2 gives an origin_price_ttc
        // of 60.
        values.putDouble("origin_price_ttc", (origin_prix * tx_tva));
        values.putDouble("tva_rate", tx_tva);

        String sql = "";
        sql += "select prc_id as id, prc_type_id as type, prc_value as value, prc_grp_id ";
        sql += "from prc_prices ";

        sql += "where ";

        // Promotion rows are matched on the raw quantity, which is not multiplied by the packaging
        // quantity, and on the datetime string from Strings rather than SQLite's date('now').
        sql += "	prc_qte_min<=" + quantity + " and ( prc_qte_max>=" + quantity + " ) and ";

        sql += "	prc_is_promotion=1 and ";

        sql += "	prc_prd_id=" + obj_id1 + " and prc_date_end > " + DatabaseUtils.sqlEscapeString(Strings.getCurrentDatetime()) + " and prc_date_start <= " + DatabaseUtils.sqlEscapeString(Strings.getCurrentDatetime());
        Cursor cursor = SqlFactory.query(sql);

        if (cursor != null && cursor.getCount() > 0) {

            int line_id = 0;
            int best_line_id = 0;
            int cur_line_id = 0;
            Boolean is_applicable = false;

            while(cursor.moveToNext()) {

                // Among applicable rows, the first one starts as the winner, and a later row
                // replaces it only when compare_prices returns that row's id, so ties keep the
                // earlier row. best_line_id records the winner's cursor position so the cursor can
                // be moved back to it.
                if (price_is_apply(obj_id1, usrId, qty_id, cursor.getInt( cursor.getColumnIndex( "id" ) ), prc_id)) {
                    if ( line_id == 0 ) {
                        line_id = cursor.getInt( cursor.getColumnIndex( "id" ) );
                        best_line_id = cur_line_id;
                    } else {
                        int cur_prc_id = cursor.getInt( cursor.getColumnIndex( "id" ) );
                        if ( cur_prc_id == compare_prices( line_id, cur_prc_id )) {
                            line_id = cur_prc_id;
                            best_line_id = cur_line_id;
                        }
                    }
                    is_applicable = true;
                }

                cur_line_id++;
            }

            // When promotion rows exist but none applies, null is returned at once, so promotion
            // codes are not examined and nothing is cached for this key.
            if (!is_applicable)
            {
                cursor.close();
                return null;
            }

            cursor.moveToPosition( best_line_id );

            // price_ht starts at the base price, so a promotion type outside 1 to 3 leaves it
            // unchanged.
            values.putDouble("price_ht", prix_ht);

            // Type 1 replaces the price and type 3 subtracts an amount. Type 2 is a percentage
            // that excludes cur_ecotaxe: a base of 100, ecotaxe 2 and value 10 give (100 - 2) *
            // 0.9 + 2 = 90.2.
            switch (cursor.getInt(cursor.getColumnIndex("type"))) {
                case 1:
                    values.putDouble("price_ht", cursor.getDouble( cursor.getColumnIndex( "value" ) ));
                    break;
                case 2:
                    values.putDouble("price_ht", (prix_ht - cur_ecotaxe) * ((100 - cursor.getDouble(cursor.getColumnIndex("value"))) / 100) + cur_ecotaxe);
                    break;
                case 3:
                    values.putDouble("price_ht", (prix_ht - cursor.getDouble( cursor.getColumnIndex( "value" ) )));
                    break;
            }

            values.putDouble("price_ttc", (values.getDouble("price_ht") * tx_tva));

        }

        if (cursor != null)
        {
            cursor.close();
        }

        // Unless the caller asked for bon_compatible, open promotion codes of type 9 are scanned.
        // A code counts only if it includes the product, is not set to all-customers, includes the
        // user when there is one, and is applicable to the current order Const.ord_id.
        if (!bon_compatible)
        {
            Bundle filtre = new Bundle();
            filtre.putBoolean("opened", true);
            filtre.putInt("type", 9);
            List<FdvContentValues> list = PmtCodesDb.getInstance().get(filtre);

            if (list.size() > 0)
            {
                for (FdvContentValues code : list)
                {
                    Boolean applicable = PmtCodesDb.getInstance().products_is_included(code, obj_id1, usrId, quantity, qty_id);

                    if (!applicable)
                        continue;

                    if (code.getAsInteger("all-customers") == 1) {
                        continue;
                    }

                    if (usrId > 0 && !PmtCodesDb.getInstance().users_is_included(code, usrId))
                    {
                        continue;
                    }

                    if (!PmtCodesDb.getInstance().is_applicable(code, Const.ord_id))
                        continue;

                    Cursor offers_cursor = PmtOffersDb.getInstance().get(code.getAsInteger("id"));

                    if ( offers_cursor.getCount() > 0 ) {
                        while(offers_cursor.moveToNext()) {

                            // With available_stocks set, offers are skipped for products whose
                            // stock is 0 or less.
                            if (code.getAsInteger("available_stocks") == 1) {
                                if (object != null && object.getAsInteger("stock") <= 0) {
                                    // Available only if stock is superior to 0
                                    continue;
                                }

                            }

                            Double new_prc;

                            // Code discounts are always computed from the base prix_ht, not from
                            // the promotion price: discount_type 0 subtracts an amount and any
                            // other type takes a percentage, so 20% on a base of 100 gives 80.
                            if (code.getAsInteger("discount_type") == 0) {
                                // euro
                                new_prc = prix_ht - code.getAsDouble("discount");
                            } else {
                                // percent
                                new_prc = prix_ht * (1 - (code.getAsDouble("discount") / 100));
                            }

                            // A code only replaces the current price when it is lower: with a
                            // promotion at 90 and a code giving 80, the result is 80 and price_ttc
                            // is recomputed from it.
                            if (!values.containsKey("price_ht") || new_prc < values.getDouble("price_ht")) {
                                values.putDouble("price_ht", new_prc);
                                values.putDouble("price_ttc", (new_prc * tx_tva));
                            }
                        }
                    }

                    offers_cursor.close();

                }
            }
        }

        // No price_ht means neither a promotion row nor a code applied, and null is cached for the
        // key.
        if (!values.containsKey("price_ht"))
        {
            values = null;
        }

        Cache.promo_cache.put(cache_key, values);

        return values;
    }

    /**
     * Lists every price row attached directly to the product, shaped as obj_0, obj_1 and obj_2
     * columns with the price id in obj_0; a non-positive id gives null.
     */
    public List<FdvContentValues> getByParent(int prd_id) {

        if (prd_id <= 0)
            return null;

        String sql = "";
        sql += "select prc_id as obj_0, 0 as obj_1, 0 as obj_2 ";
        sql += "from prc_prices ";
        sql += "where prc_prd_id="+prd_id;

        List<FdvContentValues> liste = SqlFactory.queryList( sql );

        return liste;
    }

    /**
     * True when the product appears among the products of currently active price rows that carry a
     * condition on field 455 equal to the user's reference, or on field 3634 equal to the user's
     * own value for field 3634. The list is built once per user and kept in
     * Cache.prd_is_negotiate, so later calls only test membership. Users 0 or below return false.
     */
    public Boolean prd_is_negotiate(int usr_id, int prd_id) {

        if (usr_id <= 0)
            return false;

        Boolean islock = false;

        if (!Cache.prd_is_negotiate.containsKey(usr_id)) {
            String referrence = UsersDb.getInstance().get_ref(usr_id);
            String prodListVue = FldObjValuesDb.getInstance().getString(usr_id, 0, 0, 3634, true);
            String sql = "";
            sql += "select prc_prd_id ";
            sql += "from prc_prices ";
            sql += "join prc_price_conditions on prc_id=ppc_prc_id ";
            // Validity is checked against the string from Strings.getCurrentDatetime(), strictly
            // after the start and before the end.
            sql += "where prc_date_start < \"" + Strings.getCurrentDatetime() + "\" and prc_date_end > \"" + Strings.getCurrentDatetime() + "\" and prc_prd_id is not null ";
            sql += "    and ((ppc_fld_id=455 and ppc_value=" + DatabaseUtils.sqlEscapeString(referrence) + ") or (ppc_fld_id=3634 and ppc_value=" + DatabaseUtils.sqlEscapeString(prodListVue) + ")) ";
            List<Integer> u_list = new ArrayList<>();

            Cursor cursor = SqlFactory.query(sql);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    u_list.add(cursor.getInt(cursor.getColumnIndex("prc_prd_id")));
                }
                cursor.close();
                Cache.prd_is_negotiate.put(usr_id, u_list);
            }
        }
        islock = Cache.prd_is_negotiate.get(usr_id).contains(prd_id);

        return islock;
    }

    /**
     * Récupére les remises en fonction du mode de calculs des prix
     * et du client en cours
     * @param usr_id client
     * @param type Tout le catalogue : 0; Par produit : 1; Par catégorie : 3;
     * @return liste des remise en fonction du type de tarif
     */
    public List<FdvContentValues> get_discounts(int usr_id, int type) {

        String cond = "";
        String sql = "";

        String user_hash = UsersDb.getInstance().get_ref(usr_id);

        Integer user_prc_id = UsersDb.getInstance().get_prc_id(usr_id);

        String select = "";
        String join = "";

        // Type 0 keeps rows with neither product nor category, type 1 rows tied to a product, and
        // type 3 rows tied to a category, with that category's cat_products and cat_publish joined
        // in. Any other type, including 2, returns null.
        switch (type) {

            // Default prices
            case 0:
                      cond += " and prc_cat_id = 0 AND prc_prd_id = 0 ";
                      break;

            // User prices
            case 1:

                      cond += " \tand prc_cat_id = 0 AND prc_prd_id > 0 ";

                      break;

            // Cat ID user prices
            case 3:

                        select += ", cat_products as products, cat_publish as publish ";

                        join += " \tJOIN prd_categories pc on pc.cat_id = prc_cat_id ";

                        cond += " \tand prc_cat_id > 0 AND prc_prd_id = 0 ";
                            break;

            default:
                return null;
        }
        sql += "SELECT prc_id, prc_cat_id as cat_id, prc_prd_id as prd_id, prc_type_id as type_id, prc_value as value, prc_is_cumuled as is_cumuled  ";
        sql += select;
        sql += "FROM prc_prices ";

        sql += join;

        sql += "WHERE 1 ";

        sql += cond;
        // These filters mirror the main get query at quantity 1: active non-promotion rows and the
        // same NOT EXISTS customer filter on fields 455 and 456, without the per-condition checks
        // of is_apply.
        sql += " 		AND prc_is_promotion = 0";
        sql += " 		AND prc_date_start <= date('now')";
        sql += " 		AND prc_date_end > date('now')";
        sql += " 		AND prc_qte_min <= 1";
        sql += " 		AND prc_qte_max >= 1";
        sql += " 		AND ";

        // User conditions
        sql += " 		NOT EXISTS (";
        sql += " 			SELECT 1 FROM prc_price_conditions";
        sql += " 			WHERE ppc_symbol='='";
        sql += " 			AND ( ";
        sql += " 					(ppc_fld_id=455 AND ppc_value!=" + DatabaseUtils.sqlEscapeString(String.valueOf(user_hash)) + ") ";
        sql += " 						OR ";
        sql += " 					(ppc_fld_id=456 AND ppc_value!=" + user_prc_id + ") ";
        sql += " 				) ";

        sql += " 			AND ppc_prc_id = prc_id";
        sql += " 		) ";

        // Rows come back ordered by prc_value from highest to lowest, with percentage and amount
        // rows mixed when both are present.
        sql += " 		ORDER BY prc_value desc ";

        return SqlFactory.queryList(sql);

    }

    /**
     * Builds a French label for a discount: the rounded value with a percent (type 2) or euro
     * (type 3) suffix, then its scope from type_id, then a cumulative marker. For type_id 3,
     * prd_id is looked up as a category id in CategoriesDb to show the category name. With type 2,
     * type_id 0 and is_cumul_able 1, the text is the rounded value followed by % de remise sur
     * tout le catalogue. (cumulable) with a trailing space.
     */
    public String get_price_desc(int prd_id, Double prix, int type, int is_cumul_able, int type_id) {
        String desc = "";
        switch (type) {

            case 2:
                desc += Strings.roundInt(prix) + "% de remise";
                break;
            case 3:
                desc += Strings.roundInt(prix) + "\u20AC de remise";
                break;
        }
        switch (type_id) {

            case 3:

                FdvContentValues cat = CategoriesDb.getInstance().get_single(prd_id);

                if (cat != null && cat.size() > 0) {
                    desc += " sur la catégorie " + cat.getAsString("name");
                }
                break;
            // Default prices
            case 0:

                desc += " sur tout le catalogue.";

                break;
            // User prices
            case 1:

                desc += " sur le produit...";

                break;
            
        }
        
        if (is_cumul_able == 1)
            desc += " (cumulable) ";

        return desc;
    }
    
}
