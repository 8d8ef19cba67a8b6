package com.raltedor.sync.task.delivery;

import android.content.ContentValues;

import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.tools.HttpLoader;
import com.raltedor.includes.tools.Tools;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExpeditionPeriodsTask {

    public void performSync() throws Exception {
        Tools.log("Lancement tache périodes d'expéditions");
        getRiashopList();
    }

    protected void getRiashopList() throws Exception {
        HttpLoader sync = new HttpLoader("/delivery/expedition_period/", "GET");
        JSONObject jsonObj = sync.loadObject();
        // The check runs before the delete below, so an error response leaves the stored periods
        // untouched.
        if (jsonObj.getString("result").equals("false")) {
            throw new Exception("Erreur chargement des périodes d'expéditions : " + jsonObj.getString("message"));
        }
        JSONArray vacArray = jsonObj.getJSONArray("content");

        // The table is rebuilt on every run. Several periods can share one day, so the log below
        // identifies a failed row only by its day.
        SqlFactory.sql("delete from dlv_expedition_periods");
        for (int i = 0; i < vacArray.length(); i++) {
            JSONObject value = vacArray.getJSONObject(i);
            ContentValues cv = new ContentValues();
            cv.put("epp_day_id",value.getInt("day"));
            cv.put("epp_hour_start",value.getString("start"));
            cv.put("epp_hour_stop",value.getString("end"));
            // A failed insert returns -1; it is logged and the remaining periods are still
            // inserted.
            if (SqlFactory.insert("dlv_expedition_periods", cv) == -1) {
                Tools.addlog("Sync expedition_periods","Erreur d'ajout pour les périodes d'expéditions : " + value.getInt("day"));
            }
        }
    }

}
