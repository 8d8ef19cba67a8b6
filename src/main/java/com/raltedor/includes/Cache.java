/*
 * Process-wide store of lookup maps and bundles held in public static fields, so every caller
 * shares the same instances without creating a Cache. Only the has_promotions flag expires: set
 * stamps it with a deadline and get returns it only before that deadline. The other maps and
 * bundles keep their entries until a caller changes them. Decoded images go in a separate cache
 * that is bounded by entry count.
 */
package com.raltedor.includes;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.LruCache;

import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Cache {
    /**
     * Nothing in this class fills or clears these maps and bundles; callers read and write them
     * directly.
     */
    public static HashMap<String, Double> prices = new HashMap<>();
    public static HashMap<String, Bundle> promo_cache = new HashMap<>();
    public static HashMap<String, Double> tva = new HashMap<>();
    public static HashMap<Integer, Boolean> usr_id_exempt = new HashMap<>();
    public static HashMap<Integer, Boolean> prd_is_parent = new HashMap<>();
    public static HashMap<String, Boolean> prd_is_destock = new HashMap<>();
    public static HashMap<Integer, List<Integer>> prd_is_negotiate = new HashMap<>();
    public static HashMap<String, Integer> prd_is_nomenclature = new HashMap<>();
    public static HashMap<Integer, ArrayList<Integer>> get_products_to_order = new HashMap<>();
    public static HashMap<String, String> restrictions_get_ids = new HashMap<>();
    public static HashMap<Integer, String> state_name = new HashMap<>();
    public static HashMap<Integer, String> prf_name = new HashMap<>();
    public static HashMap<Integer, String> rco_name = new HashMap<>();
    public static HashMap<Integer, Integer> usr_prc_id = new HashMap<>();
    public static HashMap<Integer, Boolean> user_has_cadencier = new HashMap<>();
    public static Bundle ord_devis = new Bundle();
    public static Bundle ord_wait = new Bundle();
    public static Bundle ord_profits = new Bundle();
    public static Bundle ord_sum = new Bundle();
    public static Bundle ord_sum_date = new Bundle();
    public static Bundle usr_distance = new Bundle();
    public static HashMap<String, Integer> config_int = new HashMap<>();
    public static HashMap<String, List<String>> config_list_string = new HashMap<>();
    public static HashMap<String, List<Integer>> config_list_integer = new HashMap<>();
    public static HashMap<String, String> config_string = new HashMap<>();
    public static HashMap<String, Boolean> config_boolean = new HashMap<>();
    public static HashMap<String, Double> config_double = new HashMap<>();
    public static HashMap<String, List<FdvContentValues>> pmt_codes_get = new HashMap<>();
    public static HashMap<String, List<FdvContentValues>> pmt_codes_products_get = new HashMap<>();
    public static HashMap<Integer, ArrayList<Integer>> products_get_maybe_childs = new HashMap<>();
    public static HashMap<Integer, Integer> usr_get_cac_id = new HashMap<>();
    public static List<Integer> usr_sellers = new ArrayList<>();
    public static HashMap<String, Integer> fld_obj_int = new HashMap<>();
    public static HashMap<String, String> fld_obj_string = new HashMap<>();
    /**
     * Deadlines per key, in the units of Strings.getTimestamp(); within this class only set writes
     * here, and only under has_promotions.
     */
    private static HashMap<String, Long> expire_date = new HashMap<>();
    /**
     * Boxed, so it can hold null.
     */
    private static Boolean has_promotions;
    /**
     * LruCache counts each entry as size one by default, so this keeps at most 50 bitmaps and
     * evicts the least recently used one when a 51st is put.
     */
    public static final android.util.LruCache<String, Bitmap> bitmapCache = new android.util.LruCache<String, Bitmap>(50);

    /**
     * Returns null for any other key, for a key never set, and after the deadline, so null cannot
     * tell expired apart from a stored null.
     */
    public static Boolean get(String key) {
        if (key.equals("has_promotions")) {
            // The comparison is strict: a set at timestamp 1000 gives a deadline of 1900, so a
            // read at 1899 returns the flag and a read at 1900 returns null.
            if (expire_date.containsKey(key) && expire_date.get(key) > Strings.getTimestamp())
                return has_promotions;
        }
        return null;
    }

    /**
     * Ignores every other key; each call restarts the deadline, even when the value is unchanged.
     */
    public static void set(String key, Boolean has_promotions) {
        if (key.equals("has_promotions")) {
            expire_date.put(key, Strings.getTimestamp() + 900L); // 15mn
            Cache.has_promotions = has_promotions;
        }
    }
}
