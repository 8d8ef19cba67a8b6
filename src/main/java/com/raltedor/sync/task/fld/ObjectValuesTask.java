/*
 * Keeps the free-field values of objects in step between the server and the local FldObjValuesDb
 * table. set replaces an object's stored values with those received from the server. sendOne, send
 * and sendAll push values to the server. getJsonObj returns the same value and fld_id pairs as a
 * JSONArray instead of sending them. For field types 5 and 6, the outgoing and JSON paths turn
 * stored value names back into ids through FldRestrictedValuesDb. sendAll walks the rows flagged
 * as needing sync and clears each row's flag right after that row is sent.
 */
package com.raltedor.sync.task.fld;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.raltedor.includes.Const;
import com.raltedor.includes.fld.FldObjValuesDb;
import com.raltedor.includes.fld.FldRestrictedValuesDb;
import com.raltedor.includes.tools.CursorDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.HttpLoader;
import com.raltedor.includes.tools.Tools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controller de gestion des champs libres
 */
public class ObjectValuesTask {


    /**
     * remplace les valeurs de champs d'un objet
     *
     * @param cls_id
     * @param obj_id
     * @param obj_id_1
     * @param obj_id_2
     * @param list_values
     */
    public static Boolean set(int cls_id, int obj_id, int obj_id_1, int obj_id_2, JSONArray list_values) throws Exception {
        // Deleting first means any field missing from list_values disappears locally. cls_id is
        // used only to select the rows to delete and is not stored in the new rows.
        FldObjValuesDb.getInstance().del_row(cls_id, obj_id, obj_id_1, obj_id_2);
        if (list_values != null && list_values.length() > 0) {
            for (int i = 0; i < list_values.length(); i++) {
                JSONObject obj = list_values.getJSONObject(i);
                // optString returns "" for a missing key, so entries with no value or an empty
                // value are skipped, as are field ids in the exclusion set. A field cleared on the
                // server therefore ends up absent locally rather than empty.
                if (obj.optString("obj_value") != null && !obj.optString("obj_value").equals("") && !Const.FLD.fld_id_exlude.contains(obj.getInt("id"))) {
                    ContentValues val = new ContentValues();
                    val.put("pv_lng_code", obj.getString("lng_code"));
                    val.put("pv_obj_id_0", obj_id);
                    val.put("pv_obj_id_1", obj_id_1);
                    val.put("pv_obj_id_2", obj_id_2);
                    val.put("pv_fld_id", obj.getInt("id"));
                    val.put("pv_value", obj.getString("obj_value"));
                    FldObjValuesDb.getInstance().add_row(val, true);
                }
            }
        }
        return true;
    }

    /**
     * Either returns true or throws. A false result from the server becomes an Exception naming
     * the three object ids, the field id and the server message. The keys read here (obj_id, val,
     * type_id, lng) are the names of the query columns, not the pv_ columns written by set.
     */
    private static Boolean sendOne(FdvContentValues val) throws Exception {
        HttpLoader httpLoader = new HttpLoader("/fields/object_values/", "PUT");

        // The local obj_id key is sent under the parameter name obj_id_0.
        httpLoader.addParameter("obj_id_0", val.getAsInteger("obj_id"));
        httpLoader.addParameter("obj_id_1", val.getAsInteger("obj_id_1"));
        httpLoader.addParameter("obj_id_2", val.getAsInteger("obj_id_2"));
        // type 5 : valeur unique restreinte, type 6 : valeurs multiples restreintes
        if (val.getAsInteger("type_id") == 5) {
            // A single restricted value is stored as its name, and the server receives the
            // matching id instead.
            httpLoader.addParameter("value", FldRestrictedValuesDb.getInstance().getIdByName(val.getAsString("val")));

        } else if (val.getAsInteger("type_id") == 6) {
            List<Integer> list_id = new ArrayList<>();
            // Multiple restricted values are stored as names joined by ", ". Each name is mapped
            // to its id and the ids are joined the same way. For example, "Red, Blue" with ids 4
            // and 9 is sent as "4, 9".
            String[] values = val.getAsString("val").split(", ");

            for (String value : values) {
                list_id.add(FldRestrictedValuesDb.getInstance().getIdByName(value));
            }
            httpLoader.addParameter("value", TextUtils.join(", ", list_id));
        } else {
            httpLoader.addParameter("value", val.getAsString("val"));
        }
        httpLoader.addParameter("fld_id", val.getAsInteger("fld_id"));

        JSONObject json = httpLoader.loadObject();

        if (!json.getBoolean("result")) {
            throw new Exception("Erreur export des valeurs de champs avancés : " + val.getAsInteger("obj_id") + "-" + val.getAsInteger("obj_id_1") + "-" + val.getAsInteger("obj_id_2") + "-" + val.getAsInteger("fld_id") + "- " + json.getString("message"));
        } else {
            return true;
        }
    }

    /**
     * Looks up values with the third object id fixed at 0 and sends them one at a time. The first
     * failure throws and stops the remaining sends. need_sync flags are left unchanged on this
     * path.
     */
    public static Boolean send(int cls_id, int obj_id, int obj_id_1) throws Exception {
        List<FdvContentValues> vals = FldObjValuesDb.getInstance().get_cursor(cls_id, obj_id, obj_id_1, 0);
        if (vals.size() > 0) {
            for (FdvContentValues val : vals) {
                sendOne(val);
            }
        }
        return true;
    }

    /**
     * Never throws. Any exception is logged and turned into false. Rows sent before the failure
     * keep their cleared flag, and the rest stay flagged.
     */
    public static Boolean sendAll() {
        try {

            Cursor vals = FldObjValuesDb.getInstance().get_need_sync();
            if (vals != null) {
                try {
                if (vals.getCount() > 0) {
                    while (vals.moveToNext()) {
                        FdvContentValues val = CursorDb.toFdvContentValues(vals);
                        if(sendOne(val)){
                            // The flag is cleared per row, keyed by the three object ids, field id
                            // and language, immediately after that row's send succeeds.
                            FldObjValuesDb.getInstance().set_need_sync(val.getAsInteger("obj_id"),val.getAsInteger("obj_id_1"),val.getAsInteger("obj_id_2"),val.getAsInteger("fld_id"),val.getAsString("lng"),false);
                        }
                    }
                }
                } finally {
                    vals.close();
                }
            }
        } catch (Exception e) {
            Tools.log("Synchro des champs : sendall :" + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Applies the same type 5 and type 6 name-to-id conversion as sendOne, but collects the
     * results instead of sending them. Each entry holds only value and fld_id, with no object ids.
     * An object with no values yields an empty array.
     */
    public static JSONArray getJsonObj(int cls_id, int obj_id, int obj_id_1) throws JSONException, Exception {
        JSONArray list = new JSONArray();
        List<FdvContentValues> vals = FldObjValuesDb.getInstance().get_cursor(cls_id, obj_id, obj_id_1, 0);
        if (vals.size() > 0) {
            for (FdvContentValues val : vals) {
                JSONObject json = new JSONObject();
                if (val.getAsInteger("type_id") == 5) {
                    json.put("value", FldRestrictedValuesDb.getInstance().getIdByName(val.getAsString("val")));

                } else if (val.getAsInteger("type_id") == 6) {
                    List<Integer> list_id = new ArrayList<>();
                    String[] values = val.getAsString("val").split(", ");

                    for (String value : values) {
                        list_id.add(FldRestrictedValuesDb.getInstance().getIdByName(value));
                    }
                    json.put("value", TextUtils.join(", ", list_id));
                } else {
                    json.put("value", val.getAsString("val"));
                }
                json.put("fld_id", val.getAsInteger("fld_id"));
                list.put(json);
            }
        }
        return list;
    }

}
