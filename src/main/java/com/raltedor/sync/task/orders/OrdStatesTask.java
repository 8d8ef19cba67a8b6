/*
 * Downloads the full list of order states from the server with a GET on /devices/states/ and
 * writes each state to OrdStatesDb. It then deletes the local states whose id was not in the
 * response, so the table ends up holding only the received ids. The class stands alone rather than
 * extending TaskPrimaryCls, and performSync is its entry point.
 */
package com.raltedor.sync.task.orders;

import android.content.ContentValues;
import android.content.Context;

import com.raltedor.components.exceptions.NetworkException;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.orders.OrdStatesDb;
import com.raltedor.includes.tools.HttpLoader;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.Tools;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrdStatesTask{
    Context context;

    public OrdStatesTask() {

    }

    /**
     * Stores the context, logs the start, then runs the download; any network or server error
     * propagates to the caller.
     */
    public void performSync(Context mcontext) throws Exception {
        context=mcontext;
        Tools.log("Lancement tache status");
        getRiashopList();
    }

    protected void getRiashopList() throws NetworkException, Exception {
        HttpLoader httpLoader = new HttpLoader("/devices/states/", "GET");
        JSONObject root_json = httpLoader.loadObject();

        // A false result aborts with the server's message before any local row is written or
        // deleted.
        if(root_json.getString("result").equals("false")){
            throw new Exception("Erreur chargement des status : "+root_json.getString("message"));
        }

        JSONArray val_state = root_json.getJSONArray("content");
        ArrayList<Integer> list_ids = new ArrayList<>();
        for (int i = 0; i < val_state.length(); i++) {
                JSONObject json = val_state.getJSONObject(i);
                ContentValues raw_values = new ContentValues();
                raw_values.put("state_id", json.getInt("id"));
                raw_values.put("state_name", json.getString("name"));
                raw_values.put("state_name_plural", json.getString("name_plural"));
                raw_values.put("state_pos", json.getInt("pos"));
                raw_values.put("state_custom", json.getInt("is_custom"));
                // A failed insert is only logged, and the loop carries on with the next state.
                if(OrdStatesDb.getInstance().add_row(raw_values)==-1){
                    Tools.addlog("Sync status","Erreur d'ajout pour le status : "+json.getString("name"));
                }
                // Each received id is recorded even when its insert failed, so the final delete
                // keeps that existing local row.
                list_ids.add(json.getInt("id"));
            }
        // supprime les status locaux absents de la liste reçue
        SqlFactory.sql("delete from ord_states where state_id not in (" + Strings.join(list_ids, ",") + ")");
    }

}
