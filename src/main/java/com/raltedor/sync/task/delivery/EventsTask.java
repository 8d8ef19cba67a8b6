package com.raltedor.sync.task.delivery;

import android.content.ContentValues;

import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.delivery.EventsDb;
import com.raltedor.includes.tools.HttpLoader;
import com.raltedor.includes.tools.Tools;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventsTask {

    public void performSync() throws Exception {
        Tools.log("Lancement tache Période de vacances");
        getRiashopList();
    }

    protected void getRiashopList() throws Exception {

        HttpLoader sync = new HttpLoader("/delivery/event/", "GET");
        JSONObject jsonObj = sync.loadObject();
        // The result flag is checked before the table is emptied, so a refused request keeps the
        // previously stored events.
        if (jsonObj.getString("result").equals("false")) {
            throw new Exception("Erreur chargement des evenements : " + jsonObj.getString("message"));
        }

        JSONArray evntList = jsonObj.getJSONArray("content");

        // Full replace: the table ends up matching the server list exactly, and an empty content
        // array leaves it empty.
        SqlFactory.sql("delete from dlv_events");
        for (int i = 0; i < evntList.length(); i++) {
            JSONObject value = evntList.getJSONObject(i);
            ContentValues cv = new ContentValues();
            cv.put("evt_id",value.getInt("id"));
            cv.put("evt_name",value.getString("name"));
            cv.put("evt_date_start",value.getString("start_en"));
            cv.put("evt_date_stop",value.getString("end_en"));
            // A row that fails to insert is only logged, and the loop goes on with the other
            // events.
            if (EventsDb.getInstance().add_row(cv) == -1) {
                Tools.addlog("Sync events","Erreur d'ajout pour les evenements : " + value.getInt("id"));
            }
        }

    }

}
