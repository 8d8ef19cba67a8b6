package com.raltedor.sync.task.delivery;

import android.content.ContentValues;

import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.delivery.HolidaysDb;
import com.raltedor.includes.tools.HttpLoader;
import com.raltedor.includes.tools.Tools;

import org.json.JSONArray;
import org.json.JSONObject;

public class HolidaysTask {

    public void performSync() throws Exception {
        Tools.log("Lancement tache Période de vacances");
        getRiashopList();
    }

    protected void getRiashopList() throws Exception {

        HttpLoader sync = new HttpLoader("/delivery/holiday/", "GET");
        JSONObject jsonObj = sync.loadObject();
        // Checked before the delete, so an error response keeps the stored holidays.
        if (jsonObj.getString("result").equals("false")) {
            throw new Exception("Erreur chargement des périodes de vacances : " + jsonObj.getString("message"));
        }

        JSONArray vacArray = jsonObj.getJSONArray("content");

        // Full replace: an empty content array clears every holiday.
        SqlFactory.sql("delete from dlv_holidays");
        for (int i = 0; i < vacArray.length(); i++) {
            JSONObject value = vacArray.getJSONObject(i);
            ContentValues cv = new ContentValues();
            cv.put("hld_date",value.getString("date"));
            // getInt throws when "exp" is missing or not numeric; the table has already been
            // cleared by then, so only the earlier rows remain.
            cv.put("hld_expedition",value.getInt("exp"));

            if (HolidaysDb.getInstance().add_row(cv) == -1) {
                Tools.addlog("Sync holidays","Erreur d'ajout pour les vacances : " + value.getString("date"));
            }
        }

    }

}
