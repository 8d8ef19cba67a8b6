/*
 * Replaces the local riashopsync task list with the one the server sends. performSync logs and
 * delegates to getRiashopList, which fetches the list, clears the table and inserts one row per
 * task with its id and active flag.
 */
package com.raltedor.sync.task;

import android.content.ContentValues;

import com.raltedor.components.exceptions.NetworkException;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.other.RiashopSyncTasksDb;
import com.raltedor.includes.tools.HttpLoader;
import com.raltedor.includes.tools.Tools;

import org.json.JSONArray;
import org.json.JSONObject;

public class RiashopsyncTask
{
    public void performSync() throws Exception
	{
        Tools.log("Lancement tache RiashopSyncTask");
        getRiashopList();
	}
    
    protected void getRiashopList() throws NetworkException, Exception
    {
        HttpLoader client2 = new HttpLoader("/devices/riashopsync_tasks/", "GET");
        JSONObject jResult = client2.loadObject();
        
        if ( jResult.getString("result").equals("false")) {
            throw new Exception("Erreur chargement des taches riashopsync : " + jResult.getString("message"));
        }
        
        JSONArray jTasks = jResult.getJSONArray("content");
        // The table is cleared only after a successful fetch, so a server error keeps the previous
        // list. An insert failure or a missing key, however, leaves it partly filled.
        SqlFactory.sql("delete from riashopsync_tasks");
        
        for ( int i = 0; i < jTasks.length(); ++i )
    	{
    		JSONObject jTask = jTasks.getJSONObject(i);
    		
    		ContentValues cv = new ContentValues();
    		cv.put("tta_tsk_id", jTask.getInt("tsk_id") );
    		cv.put("tta_is_active", jTask.getInt("tsk_active") );
    		
    		if ( RiashopSyncTasksDb.getInstance().add_row(cv) == -1 ) {
				Tools.addlog("Sync riashopsync tasks", "Erreur d'ajout pour la tache id : " + jTask.getInt("tsk_id") );
			}
    	}
    }
}
