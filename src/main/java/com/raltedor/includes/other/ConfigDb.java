/*
 * Stores typed configuration values in the cfg table, one row per cfg_code, and memoizes reads in
 * per-type maps held by Cache. Each set overload writes the code with a numeric cfg_type tied to
 * its Java type and cfg_local 1, then drops that code from the matching cache map so the next read
 * goes back to the table. Each getter checks its cache map first (unless apply_cache is false),
 * queries for the code filtered on its type, and caches whatever it got, including a default.
 * resetCache swaps in empty maps.
 */
package com.raltedor.includes.other;

import android.content.ContentValues;
import android.database.DatabaseUtils;

import com.raltedor.includes.Cache;
import com.raltedor.includes.TableDb;
import com.raltedor.includes.database.SqlFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ConfigDb extends TableDb {
    private static ConfigDb INSTANCE;

    public ConfigDb() {
        table_name = "cfg";
        col_obj_1 = "cfg_code";
    }

    public static ConfigDb getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ConfigDb();
        }

        return INSTANCE;
    }

    /**
     * Writes type 4, the only type getDouble filters on. Removing the cached entry after the write
     * means a getDouble that had cached the old value reads the new one next time.
     */
    public static int set(String cfg_code,double cfg_value) {
        ContentValues cv = new ContentValues();

        cv.put("cfg_code",   cfg_code);
        cv.put("cfg_type",   4);
        cv.put("cfg_value",  cfg_value);
        cv.put("cfg_local",  1);

        int ret_val = ConfigDb.getInstance().add_row(cv);
        if (Cache.config_double.containsKey(cfg_code)) {
            Cache.config_double.remove(cfg_code);
        }

        return ret_val;
    }

    /**
     * Writes type 8; getBoolean reads type 8 rows and turns a stored value equal to "true" or to 1
     * into true, and anything else into false.
     */
    public static int set(String cfg_code,boolean cfg_value) {
        ContentValues cv = new ContentValues();

        cv.put("cfg_code",   cfg_code);
        cv.put("cfg_type",   8);
        cv.put("cfg_value",  cfg_value);
        cv.put("cfg_local",  1);

        int ret_val = ConfigDb.getInstance().add_row(cv);
        if (Cache.config_boolean.containsKey(cfg_code)) {
            Cache.config_boolean.remove(cfg_code);
        }

        return ret_val;
    }

    /**
     * Writes type 3, the type getInt filters on.
     */
    public static int set(String cfg_code,int cfg_value) {
        ContentValues cv = new ContentValues();

        cv.put("cfg_code",   cfg_code);
        cv.put("cfg_type",   3);
        cv.put("cfg_value",  cfg_value);
        cv.put("cfg_local",  1);

        int ret_val = ConfigDb.getInstance().add_row(cv);
        if (Cache.config_int.containsKey(cfg_code)) {
            Cache.config_int.remove(cfg_code);
        }

        return ret_val;
    }

    /**
     * Writes type 1; getString accepts rows of type 1 or 2.
     */
    public static int set(String cfg_code,String cfg_value) {
        ContentValues cv = new ContentValues();

        cv.put("cfg_code",   cfg_code);
        cv.put("cfg_type",   1);
        cv.put("cfg_value",  cfg_value);
        cv.put("cfg_local",  1);
        int ret_val = ConfigDb.getInstance().add_row(cv);
        if (Cache.config_string.containsKey(cfg_code)) {
            Cache.config_string.remove(cfg_code);
        }

        return ret_val;
    }

    /**
     * Hands the row to SqlFactory.replace with a cfg_code condition built from the row's own code
     * and escaped with sqlEscapeString. It returns 1 without looking at the outcome, so the set
     * methods always return 1.
     */
    @Override
    public int add_row(ContentValues cv) {
        SqlFactory.replace(table_name,cv,
                col_obj_1+"="+ DatabaseUtils.sqlEscapeString(cv.getAsString(col_obj_1)));
        return 1;
    }

    /**
     * Only these four maps are replaced; config_double and config_list_integer keep their entries.
     */
    public static void resetCache() {
        Cache.config_int = new HashMap<String,Integer>();
        Cache.config_list_string = new HashMap<String,List<String>>();
        Cache.config_string = new HashMap<String,String>();
        Cache.config_boolean = new HashMap<String, Boolean>();
    }

    public static int getInt(String cfg_code) {
        return getInt(cfg_code,0,true);
    }

    public static int getInt(String cfg_code,int default_value) {
        return getInt(cfg_code,default_value,true);
    }

    /**
     * IFNULL puts the default in place of a null cfg_value on a matching row, and the same default
     * is passed to scalarInt as its fallback.
     */
    public static int getInt(String cfg_code,int default_value,Boolean apply_cache) {
        if (apply_cache) {
            if (Cache.config_int.containsKey(cfg_code)) {
                return Cache.config_int.get(cfg_code);
            }
        }

        String SQL = "select IFNULL(cfg_value,"+default_value+") from "+ ConfigDb.getInstance().table_name+" where cfg_code="+ DatabaseUtils.sqlEscapeString(cfg_code)+" and cfg_type=3";
        int ret_value = SqlFactory.scalarInt(SQL,default_value);
        // The result is cached even when it came from the default. A later call for the same code
        // with another default and the cache on returns the first result: getInt("a",5) then
        // getInt("a",9) both give the value cached by the first call.
        Cache.config_int.put(cfg_code,ret_value);
        return ret_value;
    }

    /**
     * Reads type 6 rows. The text is split on commas as is, without trimming the pieces, and a
     * blank or whitespace-only value gives an empty list. Arrays.asList returns a fixed-size list,
     * and the cached list is the one returned to callers.
     */
    public static List<String> getListString(String cfg_code){
        if (Cache.config_list_string.containsKey(cfg_code)) {
            return Cache.config_list_string.get(cfg_code);
        }

        String SQL = "select cfg_value from " + ConfigDb.getInstance().table_name+" where cfg_code="+DatabaseUtils.sqlEscapeString(cfg_code)+" and cfg_type=6";
        String tmp_return = SqlFactory.scalarString(SQL,"");


        List<String> return_value = new ArrayList<String>();

        if (!tmp_return.trim().equals("")) { // Si valeur, on remplis la liste
            return_value = Arrays.asList(tmp_return.split(","));
        }

        Cache.config_list_string.put(cfg_code,return_value);

        return return_value;
    }

    /**
     * Also reads type 6 rows. Double quotes are stripped before splitting, so a stored "1","2"
     * becomes [1, 2]. Pieces are not trimmed, and a piece Integer.valueOf cannot parse throws
     * NumberFormatException out of this method before anything is cached.
     */
    public static List<Integer> getListInteger(String cfg_code) {
        if (Cache.config_list_integer.containsKey(cfg_code)) {
            return Cache.config_list_integer.get(cfg_code);
        }

        List<Integer> return_value = new ArrayList<Integer>();
        String SQL = "select cfg_value from "+ ConfigDb.getInstance().table_name+" where cfg_code="+ DatabaseUtils.sqlEscapeString(cfg_code)+" and cfg_type=6";
        String value = SqlFactory.scalarString(SQL,"");
        if (!value.equals("")) {
            value = value.replace("\"","");
            String[] value_s = value.split(",");
            if (value_s.length > 0) {
                for (int i = 0; i < value_s.length; i++) {
                    return_value.add(Integer.valueOf(value_s[i]));
                }
            }
        }
        Cache.config_list_integer.put(cfg_code,return_value);
        return return_value;
    }

    public static String getString(String cfg_code) {
        return getString(cfg_code,"",true);
    }

    public static String getString(String cfg_code, String default_value) {
        return getString(cfg_code,default_value,true);
    }

    /**
     * No IFNULL here, so a null stored value is left to scalarString with the given default.
     */
    public static String getString(String cfg_code, String default_value,Boolean apply_cache) {
        if (apply_cache) {
            if (Cache.config_string.containsKey(cfg_code)) {
                return Cache.config_string.get(cfg_code);
            }
        }

        String SQL = "select cfg_value from "+ ConfigDb.getInstance().table_name+" where cfg_code="+DatabaseUtils.sqlEscapeString(cfg_code)+ " and cfg_type in (1,2)";

        String ret_value = SqlFactory.scalarString(SQL,default_value);
        Cache.config_string.put(cfg_code,ret_value);
        return ret_value;
    }

    public static Boolean getBoolean(String cfg_code) {
        return getBoolean(cfg_code,false);
    }

    /**
     * This overload always consults the cache, with no bypass. The default is turned into 1 or 0
     * as scalarInt's fallback, and the result is true only when the query or fallback gives 1.
     */
    public static Boolean getBoolean(String cfg_code,Boolean default_value) {
        if (Cache.config_boolean.containsKey(cfg_code)) {
            return Cache.config_boolean.get(cfg_code);
        }

        String SQL = "select CASE WHEN cfg_value=\"true\" THEN 1 WHEN cfg_value=1 THEN 1 ELSE 0 END as value from "+ ConfigDb.getInstance().table_name+" where cfg_code="+ DatabaseUtils.sqlEscapeString(cfg_code)+" and cfg_type=8";
        Boolean ret_value = SqlFactory.scalarInt(SQL,default_value ? 1 : 0)==1;
        Cache.config_boolean.put(cfg_code,ret_value);

        return ret_value;
    }

    public static Double getDouble(String cfg_code) {
        return getDouble(cfg_code,0.0);
    }

    public static Double getDouble(String cfg_code, Double default_value) {
        return getDouble(cfg_code,default_value,true);
    }

    public static Double getDouble(String cfg_code, Double default_value,Boolean apply_cache) {
        if (apply_cache) {
            if (Cache.config_double.containsKey(cfg_code)) {
                return Cache.config_double.get(cfg_code);
            }
        }

        // The Double default is concatenated into the SQL text, so the one-argument overload's 0.0
        // gives IFNULL(cfg_value,0.0).
        String SQL = "select IFNULL(cfg_value,"+default_value+") from " + ConfigDb.getInstance().table_name+" where cfg_code="+DatabaseUtils.sqlEscapeString(cfg_code)+ " and cfg_type=4";

        Double ret_value = SqlFactory.scalarDouble(SQL,default_value);

        Cache.config_double.put(cfg_code,ret_value);

        return ret_value;
    }
}
