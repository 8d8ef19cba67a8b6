/*
 * Downloads the device configuration list from the server, writes each entry through ConfigDb,
 * then drops stale non-local rows and broadcasts a reset intent. performSync only logs and
 * delegates to getRiashopList. Any JSON or network error propagates to the caller and leaves the
 * rows already written in place.
 */
package com.raltedor.sync.task;

import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;

import com.raltedor.MainApplication;
import com.raltedor.components.exceptions.NetworkException;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.other.ConfigDb;
import com.raltedor.includes.tools.HttpLoader;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.Tools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigTask
{
    public void performSync() throws Exception
	{
        Tools.log("Lancement tache Config");
        getRiashopList();
	}
    
    protected void getRiashopList() throws NetworkException, Exception
    {
        HttpLoader client2 = new HttpLoader("/devices/config/", "GET");
        JSONObject jResult = client2.loadObject();
        
        // A result of false, whether boolean or text, aborts before any row is touched, so the
        // local table keeps its previous contents.
        if ( jResult.getString("result").equals("false")) {
            throw new Exception("Erreur chargement de la config : " + jResult.getString("message"));
        }
        
        JSONArray jConfigs = jResult.getJSONArray("content");
        List<String> list_configs = new ArrayList<String>();
        
        for ( int i = 0; i < jConfigs.length(); ++i ) {
            JSONObject jConfig = jConfigs.getJSONObject(i);
            // An entry with an empty code is neither stored nor put on the keep-list, so an
            // existing non-local row with an empty code is deleted below.
            if ( jConfig.getString("code").equals("") ) {
                continue;
            }
            
            ContentValues cv = new ContentValues();
            cv.put("cfg_code", jConfig.getString("code") );
            cv.put("cfg_type", jConfig.getInt("type") );
            
            if ( jConfig.optJSONArray("value") != null ) {
                // Array values are joined with commas and stripped of quotes, so ["a","b"] is
                // stored as a,b.
                cv.put("cfg_value", jConfig.getJSONArray("value").join(",").replace("\"", "") );
            }
            else if ( jConfig.getInt("type") == 3 && jConfig.optString("value", "").trim().equals("") ) {
                cv.putNull("cfg_value");
            }
            else {
                cv.put("cfg_value", jConfig.optString("value") );
            }
            
            if ( ConfigDb.getInstance().add_row(cv) == -1 ) {
                Tools.addlog("Sync Config", "Erreur d'ajout pour le code : " + jConfig.getString("code") );
            }
            
            // The code is kept even when add_row failed, so a failed entry does not delete its
            // existing row. Escaping quotes each code for the IN list, so abc becomes 'abc'.
            list_configs.add( DatabaseUtils.sqlEscapeString( jConfig.getString("code") ) );
        }
        
        // Removes the non-local configs that the server no longer sends
        SqlFactory.sql("delete from cfg where cfg_local=0 and cfg_code not in ("+Strings.join(list_configs, ",")+")");
        
        MainApplication.getAppContext().sendBroadcast( new Intent("com.raltedor.configReset") );
    }
}
