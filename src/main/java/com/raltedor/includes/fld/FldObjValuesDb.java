/*
 * Reads and writes per-object field values in fld_object_values, where each row is keyed by
 * language code, three object id parts and a field id. Writes go through add_row, which looks the
 * key up first and then either updates the existing row through upd_row or inserts a new one. When
 * checkLock is set, add_row refuses with LockException if the row is still flagged pv_need_sync =
 * 1. The typed getters all build on get_cursor, which joins fld_fields and filters by the given
 * locale's language or by the configured i18n_lng; getInteger and getString can keep results in
 * the shared static Cache maps. get_need_sync and set_need_sync read and toggle the export flag,
 * and switch_id rekeys a class's values when an object id changes.
 */
package com.raltedor.includes.fld;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.raltedor.components.exceptions.LockException;
import com.raltedor.includes.Cache;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.other.ConfigDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.Tools;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

public class FldObjValuesDb {

    private static FldObjValuesDb INSTANCE;
    private String table_name = "fld_object_values";

    public static FldObjValuesDb getInstance() {
        if (FldObjValuesDb.INSTANCE == null) {
            FldObjValuesDb.INSTANCE = new FldObjValuesDb();
        }
        return FldObjValuesDb.INSTANCE;
    }

    /**
     * Updates the row matching the full key taken from values (language, three object id parts,
     * field id), so values must carry all five key columns. Every other column in values, such as
     * pv_value or pv_need_sync, is written too. Returns -1 only when SqlFactory.update reports -1,
     * and 1 otherwise, including when no row matched.
     */
    public int upd_row(ContentValues values) {
        String sql = "pv_lng_code = " + DatabaseUtils.sqlEscapeString(values.getAsString("pv_lng_code"));
        // Integer parts are concatenated as text, so a missing key column becomes the literal
        // null, and the comparison then matches no row.
        sql += " and pv_obj_id_0 =" + values.getAsInteger("pv_obj_id_0");
        sql += " and pv_obj_id_1 =" + values.getAsInteger("pv_obj_id_1");
        sql += " and pv_obj_id_2 =" + values.getAsInteger("pv_obj_id_2");
        sql += " and pv_fld_id =" + values.getAsInteger("pv_fld_id");

        long retour = SqlFactory.update(table_name, values, sql);
        if (retour == -1) {
            return -1;
        }
        Tools.verbose("Mise à jour object values " + values.getAsString("pv_lng_code") + " " +
                values.getAsInteger("pv_obj_id_0") + " " + values.getAsInteger("pv_obj_id_1") + " " +
                values.getAsInteger("pv_obj_id_2") + " " + values.getAsInteger("pv_fld_id"));
        return 1;
    }

    /**
     * Works as an upsert on the full key. When a row exists, the call is handed to upd_row and its
     * 1 or -1 is returned. Otherwise the row is inserted and the insert result is returned, with
     * -1 meaning failure.
     */
    public int add_row(ContentValues values, Boolean checkLock) throws LockException {

        String sql = "select pv_need_sync as need_sync from " + table_name + " where pv_lng_code = " + DatabaseUtils.sqlEscapeString(values.getAsString("pv_lng_code"));
        sql += " and pv_obj_id_0 =" + values.getAsInteger("pv_obj_id_0");
        sql += " and pv_obj_id_1 =" + values.getAsInteger("pv_obj_id_1");
        sql += " and pv_obj_id_2 =" + values.getAsInteger("pv_obj_id_2");
        sql += " and pv_fld_id =" + values.getAsInteger("pv_fld_id");

        Cursor rows = SqlFactory.query(sql);

        if (rows.getCount() > 0) {
            rows.moveToFirst();
            // A row flagged 1 still holds changes waiting for export, and with checkLock true it
            // is not overwritten. The cursor is closed on each branch before the method returns or
            // throws.
            if (rows.getString(rows.getColumnIndex("need_sync")).equals("1") && checkLock) {
                rows.close();
                throw new LockException("Un ou plusieurs champs avancés nécessitent d'être exportés avant une mise à jour: " + values.getAsInteger("pv_fld_id"));
            }
            rows.close();
            return this.upd_row(values);
        }
        rows.close();

        long retour = SqlFactory.insert(table_name, values);
        if (retour == -1) {
            return -1;
        }
        Tools.verbose("Ajout object values " + values.getAsString("pv_lng_code") + " " + values.getAsInteger("pv_obj_id_0") + " " + values.getAsInteger("pv_obj_id_1") + " " + values.getAsInteger("pv_obj_id_2") + " " + values.getAsInteger("pv_fld_id") + " " + values.getAsInteger("pv_need_sync"));
        // The long insert result is narrowed to int; callers such as set only compare it with -1.
        return (int) retour;
    }

    /**
     * Deletes the row for the full key only when pv_need_sync is not 1, so rows pending export are
     * kept. Returns true whatever the statement did.
     */
    public Boolean del_row(ContentValues values)
    {
        String sql = "delete from " + table_name + " where pv_lng_code = " + DatabaseUtils.sqlEscapeString(values.getAsString("pv_lng_code"));
        sql += " and pv_obj_id_0 =" + values.getAsInteger("pv_obj_id_0");
        sql += " and pv_obj_id_1 =" + values.getAsInteger("pv_obj_id_1");
        sql += " and pv_obj_id_2 =" + values.getAsInteger("pv_obj_id_2");
        sql += " and pv_fld_id =" + values.getAsInteger("pv_fld_id");
        sql += " and pv_need_sync != 1";
        SqlFactory.sql(sql);
        Tools.verbose("Suppression object values " + values.getAsString("pv_lng_code") + " " + values.getAsInteger("pv_obj_id_0") + " " + values.getAsInteger("pv_obj_id_1") + " " + values.getAsInteger("pv_obj_id_2") + " " + values.getAsInteger("pv_fld_id"));
        return true;
    }


    /**
     * Removes the values of one object in all languages, for every field that belongs to class
     * clsId. All three id parts must match exactly, and unlike the keyed overload this one does
     * not look at pv_need_sync.
     */
    public Boolean del_row(int clsId, int obj_id0, int obj_id1, int obj_id2 )
    {
        // The always-true where 1 lets each following condition begin with and.
        String sql = "delete from " + table_name + " where 1 ";
        sql += " and pv_obj_id_0 =" + obj_id0;
        sql += " and pv_obj_id_1 =" + obj_id1;
        sql += " and pv_obj_id_2 =" + obj_id2;
        sql += " and pv_fld_id in ( select fld_id from fld_fields where fld_cls_id = " + clsId + " )";
        SqlFactory.sql(sql);
        return true;
    }

    public Integer getInteger(Integer obj_id_0, Integer obj_id_1, Integer obj_id_2, Integer fld_id) {
        return getInteger(obj_id_0, obj_id_1, obj_id_2, fld_id, false);
    }

    /**
     * Reads val as Integer through get_cursor in the configured language. With is_cached, the key
     * id0-id1-id2-fld (for example 5-0-0-12) is checked first. A miss is stored even when the
     * result is null, so later calls with the same key skip the query.
     */
    public Integer getInteger(Integer obj_id_0, Integer obj_id_1, Integer obj_id_2, Integer fld_id, Boolean is_cached) {
        Integer result = null;

        String fld_obj_id = obj_id_0 + "-" + obj_id_1 + "-" + obj_id_2 + "-" + fld_id;

        if (is_cached && Cache.fld_obj_int.containsKey(fld_obj_id)) {
            return Cache.fld_obj_int.get(fld_obj_id);
        }

        List<FdvContentValues> rows = get_cursor(obj_id_0, obj_id_1, obj_id_2, fld_id);
        if (rows.size() > 0) {
            result = rows.get(0).getAsInteger("val");
        }
        if (is_cached) {
            Cache.fld_obj_int.put(fld_obj_id, result);
        }
        return result;
    }

    public String getString(Integer obj_id_0, Integer obj_id_1, Integer obj_id_2, Integer fld_id) {
        return getString(obj_id_0, obj_id_1, obj_id_2, fld_id, false, null);
    }

    public String getString(Integer obj_id_0, Integer obj_id_1, Integer obj_id_2, Integer fld_id, Boolean is_cached) {
        return getString(obj_id_0, obj_id_1, obj_id_2, fld_id, is_cached, null);
    }

    /**
     * Returns an empty string rather than null when no row exists, and can filter by the language
     * of lng_code. The cache key carries no language, so a cached entry is returned for whatever
     * locale is asked later.
     */
    public String getString(Integer obj_id_0, Integer obj_id_1, Integer obj_id_2, Integer fld_id, Boolean is_cached, Locale lng_code) {
        String result = "";

        String fld_obj_id = obj_id_0 + "-" + obj_id_1 + "-" + obj_id_2 + "-" + fld_id;

        if (is_cached && Cache.fld_obj_string.containsKey(fld_obj_id)) {
            return Cache.fld_obj_string.get(fld_obj_id);
        }

        List<FdvContentValues> rows = get_cursor(obj_id_0, obj_id_1, obj_id_2, fld_id, lng_code);
        if (rows.size() > 0) {
            result = rows.get(0).getAsString("val");
        }
        if (is_cached) {
            Cache.fld_obj_string.put(fld_obj_id, result);
        }
        return result;
    }

    /**
     * Trims the first row's text. Oui, oui or 1 give true; Non, non or 0 give false; any other
     * text, or no row at all, gives null.
     */
    public Boolean getBoolean(Integer obj_id_0, Integer obj_id_1, Integer obj_id_2, Integer fld_id) {
        List<FdvContentValues> cursor = get_cursor(obj_id_0, obj_id_1, obj_id_2, fld_id);

        if (cursor.size() > 0) {
            String val = cursor.get(0).getAsString("val");
            val = val.trim();

            if (val.equals("Oui") || val.equals("oui") || val.equals("1")) {
                return true;
            }
            if (val.equals("Non") || val.equals("non") || val.equals("0")) {
                return false;
            }
        }
        return null;
    }

    /**
     * Returns null when no row exists, and otherwise the double conversion FdvContentValues
     * applies to val.
     */
    public Double getDouble(Integer obj_id_0, Integer obj_id_1, Integer obj_id_2, Integer fld_id) {
        Double result6 = null;
        List<FdvContentValues> cursor = get_cursor(obj_id_0, obj_id_1, obj_id_2, fld_id);

        if (cursor.size() > 0) {
            result6 = cursor.get(0).getAsDouble("val");
        }
        return result6;
    }


    /**
     * Returns the stored text as is, or an empty string when nothing is stored; no cache is used.
     */
    public String getValueForPrint(Integer obj_id_0, Integer obj_id_1, Integer obj_id_2, Integer fld_id) {
        String result = "";
        List<FdvContentValues> cursor = get_cursor(obj_id_0, obj_id_1, obj_id_2, fld_id);

        if (cursor != null && cursor.size() > 0) {
            result = cursor.get(0).getAsString("val");
        }
        return result;
    }


    public List<FdvContentValues> get_cursor(Integer obj_id_0, Integer obj_id_1, Integer obj_id_2, Integer fld_id) {
        return get_cursor(obj_id_0, obj_id_1, obj_id_2, fld_id, null);
    }

    /**
     * Joins fld_fields so that each row carries the field type as type_id next to the value as
     * val. Rows are limited to the language of lng_code, or to the configured i18n_lng when
     * lng_code is null. A fld_id of 0 or less drops the field filter and returns every field of
     * the object, and the single-value getters then read only the first row.
     */
    public List<FdvContentValues> get_cursor(Integer obj_id_0, Integer obj_id_1, Integer obj_id_2, Integer fld_id, Locale lng_code) {
        String sql = "";
        sql += "SELECT fld_type_id as type_id, pv_value as val, pv_lng_code as lng, pv_obj_id_0 as obj_id, pv_obj_id_1 as obj_id_1, pv_obj_id_2 as obj_id_2, pv_fld_id as fld_id ";
        sql += "FROM fld_object_values ";
        sql += "JOIN fld_fields ";
        sql += "ON fld_fields.fld_id = fld_object_values.pv_fld_id ";
        sql += "WHERE pv_obj_id_0=" + obj_id_0 + " and pv_obj_id_1=" + obj_id_1 + " and pv_obj_id_2=" + obj_id_2 + " ";

        if (lng_code != null) {
            sql += "AND pv_lng_code= " + DatabaseUtils.sqlEscapeString(lng_code.getLanguage()) + " ";
        } else {
            sql += "AND pv_lng_code= " + DatabaseUtils.sqlEscapeString(ConfigDb.getString("i18n_lng")) + " ";
        }
        if (fld_id > 0) sql += "and pv_fld_id= " + fld_id + " ";

        return SqlFactory.queryList(sql);
    }

    /**
     * Lists every value flagged for export, using the same aliases as get_cursor. Returns null
     * instead of an empty cursor, so callers must check for null and close what they receive.
     */
    public Cursor get_need_sync() {
        String sql = "";
        sql += "SELECT fld_type_id as type_id, pv_value as val, pv_lng_code as lng, pv_obj_id_0 as obj_id, pv_obj_id_1 as obj_id_1, pv_obj_id_2 as obj_id_2, pv_fld_id as fld_id ";
        sql += "FROM fld_object_values ";
        sql += "JOIN fld_fields ON fld_fields.fld_id = fld_object_values.pv_fld_id ";
        sql += "WHERE pv_need_sync=1 ";

        Cursor cursor = SqlFactory.query(sql);

        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        } else {
            return cursor;
        }
    }

    /**
     * Sets or clears pv_need_sync on an existing row through upd_row. It never inserts, so a
     * missing row still yields true, because only a -1 from upd_row gives false.
     */
    public Boolean set_need_sync(Integer obj_id_0, Integer obj_id_1, Integer obj_id_2, Integer pv_fld_id, String lng_code, Boolean set) {
        ContentValues val = new ContentValues();

        val.put("pv_obj_id_0", obj_id_0);
        val.put("pv_obj_id_1", obj_id_1);
        val.put("pv_obj_id_2", obj_id_2);
        val.put("pv_fld_id", pv_fld_id);
        val.put("pv_need_sync", set ? 1 : 0);
        val.put("pv_lng_code", lng_code);

        long id = this.upd_row(val);
        if (id == -1) {
            return false;
        }

        return true;
    }

    public Boolean set(Integer obj_id_0, Integer obj_id_1, Integer obj_id_2, Integer fld_id, String value) {
        return set(obj_id_0, obj_id_1, obj_id_2, fld_id, value, false);
    }

    /**
     * Stores value in the configured i18n_lng through add_row with checkLock false, so a row that
     * is pending export is overwritten rather than refused. The catch is only there to satisfy the
     * checked exception. need_sync marks the row for later export.
     */
    public Boolean set(Integer obj_id_0, Integer obj_id_1, Integer obj_id_2, Integer fld_id, String value, Boolean need_sync) {
        ContentValues val = new ContentValues();

        val.put("pv_obj_id_0", obj_id_0);
        val.put("pv_obj_id_1", obj_id_1);
        val.put("pv_obj_id_2", obj_id_2);
        val.put("pv_fld_id", fld_id);
        val.put("pv_need_sync", need_sync ? 1 : 0);
        val.put("pv_lng_code", ConfigDb.getString("i18n_lng"));
        val.put("pv_value", value);

        long id = -1;
        try {
            id = this.add_row(val, false);
        } catch (LockException e) {
            return false;
        }

        if (id == -1) {
            return false;
        }

        return true;
    }

    /**
     * Moves the values of class cls_id from the old object id to the new one. An id part is
     * matched and rewritten only when its old value is positive. For example, old (7, 0, 0) to new
     * (9, 3, 0) only changes pv_obj_id_0 from 7 to 9 and leaves pv_obj_id_1 as stored. Always
     * returns true.
     */
    public Boolean switch_id(Integer cls_id, Integer old_obj_id_0, Integer old_obj_id_1, Integer old_obj_id_2, Integer new_obj_id_0, Integer new_obj_id_1, Integer new_obj_id_2) throws Exception {
        ContentValues val = new ContentValues();

        val.put("pv_obj_id_0", new_obj_id_0);

        if (old_obj_id_1 > 0) {
            val.put("pv_obj_id_1", new_obj_id_1);
        }

        if (old_obj_id_2 > 0) {
            val.put("pv_obj_id_2", new_obj_id_2);
        }

        String sql = "";
        sql += "pv_obj_id_0 = " + old_obj_id_0 + " ";

        if (old_obj_id_1 > 0) {
            sql += "and pv_obj_id_1 = " + old_obj_id_1 + " ";
        }

        if (old_obj_id_2 > 0) {
            sql += "and pv_obj_id_2 = " + old_obj_id_2 + " ";
        }

        sql += "and pv_fld_id in (select fld_id from fld_fields where fld_cls_id=" + cls_id + ") ";

        SqlFactory.update("fld_object_values", val, sql);
        return true;
    }


    /**
     * tbl_traduction maps a field id to a key of ret. For each value of those fields stored in
     * lng_code (lowercased), the matching key in ret is overwritten with the stored text, and keys
     * not already in ret are never added. An id part narrows the lookup only when it is positive,
     * so rows of several objects can match and a later row overwrites an earlier one.
     */
    public static ContentValues fld_translates_get(int obj_id_0, int obj_id_1, int obj_id_2, String lng_code, ContentValues ret, LinkedHashMap<Integer, String> tbl_traduction) {

        String sql = "";
        sql += " select pv_fld_id, pv_value ";
        sql += " from fld_object_values ";
        sql += " join fld_fields on fld_id = pv_fld_id";
        sql += " where 1 ";
        sql += " and pv_fld_id in (" + Strings.join(Arrays.asList(tbl_traduction.keySet().toArray()), " ,") + ") ";
        sql += " and pv_lng_code = " + DatabaseUtils.sqlEscapeString(lng_code.toLowerCase()) + " ";
        if (obj_id_0 > 0) sql += " and pv_obj_id_0 = " + obj_id_0;
        if (obj_id_1 > 0) sql += " and pv_obj_id_1 = " + obj_id_1;
        if (obj_id_2 > 0) sql += " and pv_obj_id_2 = " + obj_id_2;

        List<FdvContentValues> rows = SqlFactory.queryList(sql);
        for (FdvContentValues r : rows) {
            if (ret.containsKey(tbl_traduction.get(r.getAsInteger("pv_fld_id")))) {
                ret.put(tbl_traduction.get(r.getAsInteger("pv_fld_id")), r.getAsString("pv_value"));
            }
        }

        return ret;
    }

}
