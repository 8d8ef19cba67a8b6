package com.raltedor.sync.task.export;

import android.database.Cursor;

import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.other.LocationDb;
import com.raltedor.includes.tools.HttpLoader;
import com.raltedor.includes.tools.Tools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All work runs in the constructor: creating the object sends pending positions and purges old
 * ones.
 */
public class ExportLocationsTask {

    public ExportLocationsTask() throws Exception {

        try {
            Tools.log("Exportation des positions ... ");
            Cursor cur = LocationDb.getInstance().getExport();
            if (cur.getCount() > 0) {
                try {
                    List<Integer> export_ids = new ArrayList<>();
                    JSONArray bulk = new JSONArray();
                    while (cur.moveToNext()) {
                        export_ids.add(cur.getInt(cur.getColumnIndex("id")));
                        JSONObject obj = new JSONObject();
                        obj.put("latitude", cur.getDouble(cur.getColumnIndex("lat")));
                        obj.put("longitude", cur.getDouble(cur.getColumnIndex("lng")));
                        obj.put("accuracy", cur.getFloat(cur.getColumnIndex("accuracy")));
                        obj.put("date", cur.getString(cur.getColumnIndex("date_created")));
                        bulk.put(obj);

                        // Positions go out in batches of 20, and only the ids of a batch already
                        // posted are marked exported. For example, 45 pending rows give posts of
                        // 20, 20 and 5.
                        if (bulk.length() > 19) {
                            sendData(bulk);
                            LocationDb.getInstance().is_exported(export_ids);
                            bulk = new JSONArray();
                            export_ids = new ArrayList<>();
                        }
                    }
                    // Sends the final partial batch.
                    if (bulk.length() > 0) {
                        sendData(bulk);
                        LocationDb.getInstance().is_exported(export_ids);
                    }
                } catch (Exception exc) {
                    // A failed post stops the export; rows from that batch onward stay unexported
                    // for the next run.
                    throw new Exception("Erreur d'envoi des positions " + exc.getMessage());
                }
            }
            cur.close();
        } finally {
            // Dans tous les cas, on supprime les enregistrements trop vieux
            SqlFactory.sql("delete from location where datetime(loc_date_created,'+30 days') < datetime('now','localtime')");
        }
    }

    /**
     * Posts the array as the raw request body. Returns true or throws, never false.
     */
    public Boolean sendData(JSONArray bulk) throws Exception {
        HttpLoader sync = new HttpLoader("/devices/locations/", "POST");
        sync.setRaw(bulk);

        JSONObject jsonObj = sync.loadObject();
        // Any response whose result is not true throws, so the caller does not mark that batch as
        // exported.
        if (!jsonObj.getBoolean("result")) {
            throw new Exception("Résultat riashop faux");
        }

        return true;
    }

}
