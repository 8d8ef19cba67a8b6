/*
 * Runs remote debug commands on the device. It fetches a list of debug entries, each naming
 * receivers and commands. For every command it calls a known maintenance hook, runs a SELECT and
 * serializes the rows, or executes the text as a SQL statement, then posts the outcome back with
 * the receivers and the command. All of this happens in the constructor, so creating the object
 * performs the whole exchange.
 */
package com.raltedor.sync.task;

import android.database.Cursor;

import com.raltedor.components.exceptions.NetworkEmptyException;
import com.raltedor.components.exceptions.NetworkException;
import com.raltedor.includes.Fdvi18n;
import com.raltedor.includes.catalog.ProductsDb;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.other.SearchDb;
import com.raltedor.includes.tools.HttpLoader;
import com.raltedor.includes.tools.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class DebugTask
{
    /**
     * Downloads the debug requests, runs each query and sends its result back to the receivers
     */
    public DebugTask()
    {
        try
        {
            HttpLoader client = new HttpLoader("/devices/debug/", "GET");
            JSONObject jresult = client.loadObject();
            
            // Errors here or while reading the list reach the outer catches, which only log, so
            // the constructor does not throw.
            if ( !jresult.getBoolean("result") ) {
                throw new Exception("Erreur d'exportation de la note : " + jresult.getString("message"));
            }
            
            JSONArray jArray = jresult.getJSONArray("content");
            
            for( Integer i = 0; i < jArray.length(); i++ )
            {
                JSONObject jDebug = jArray.getJSONObject(i);
                
                // Entries with no receivers or no commands are skipped. A missing key throws
                // instead and abandons every remaining entry.
                if ( jDebug.getJSONArray("receivers").length() <= 0 || jDebug.getJSONArray("queries").length() <= 0 ) {
                    continue;
                }
                
                JSONArray recevArray = jDebug.getJSONArray("receivers");
                
                List<String> receivers = new ArrayList<String>();
                for(Integer j = 0; j < recevArray.length(); j++) {
                    receivers.add( recevArray.getString(j) );
                }
                
                
                for(Integer k = 0; k < jDebug.getJSONArray("queries").length(); k++)
                {
                    // Each command has its own try, so a failing command or failing POST is logged
                    // and the next command still runs.
                    try
                    {
                        // Line breaks are removed, not replaced with spaces, so "select *\nfrom t"
                        // becomes "select *from t".
                        String sql = jDebug.getJSONArray("queries").getString(k).trim().replace("\r\n", "").replace("\n", "").replace("\r", "");
                        Tools.log("Debug Execute : " + sql);
                        String data = "";
                        
                        if ( sql.toLowerCase().matches("^searchdb::reindex.*") ) {
                            int reindexParam;
                            try {
                                // The prefix is stripped case-sensitively. "searchdb::reindex::2"
                                // gives 2, while "searchdb::reindex" or an upper-case form fails
                                // to parse and falls back to 0.
                                reindexParam = Integer.parseInt( sql.replace("searchdb::reindex::", "") );
                            }
                            catch (Exception e) {
                                reindexParam = 0; 
                            }
                            
                            SearchDb.getInstance().reindex(reindexParam);
                        }
                        else if ( sql.toLowerCase().equals("productdb::refresh_all_prd_availability") ) {
                            ProductsDb.getInstance().refresh_all_prd_availability();
                        }
                        else if ( sql.toLowerCase().matches("^select.*") ) {
                            Cursor CR = SqlFactory.query( sql );
                            try {
                            if ( CR != null && CR.getCount() > 0 ) {
                                while ( CR.moveToNext() ) {
                                    // The header of column names is written once, before the first
                                    // row, and an empty result leaves data empty. For example,
                                    // columns id and name with one row give
                                    // "id;name;\r\n1;foo;\r\n".
                                    if ( data.equals("") ) {
                                        for (int j = 0; j < CR.getColumnCount(); j++) {
                                            data += CR.getColumnName(j) + ";";
                                        }
                                        data += "\r\n";
                                    }
                                    
                                    for (int j = 0; j < CR.getColumnCount(); j++) {
                                        // A null cell is concatenated as the text null.
                                        data += CR.getString(j) + ";";
                                    }
                                    data += "\r\n";
                                }
                            }
                            }
                            finally {
                                if ( CR != null ) {
                                    CR.close();
                                }
                            }
                        }
                        else if ( sql.toLowerCase().equals("international::setfrenchlocale") ) {
                            Fdvi18n.initLocale( Locale.FRENCH );
                            // Reports the default locale after initLocale runs, so the receiver
                            // sees the state left by that call.
                            data = Locale.getDefault() + "";
                        }
                        else if ( sql.toLowerCase().equals("international::getlocale") ) {
                            data = Locale.getDefault() + "";
                        }
                        else {
                            // Any other command is executed as a statement and yields no data, so
                            // an empty data field is posted.
                            SqlFactory.sql(sql);
                        }
                        
                        Tools.addlog("Debug Task - data sur debug data:", data);
                        Tools.addlog("Debug Task - data sur debug sql", sql);
                        
                        // A result is posted for every command that completes without throwing,
                        // including those with empty data.
                        HttpLoader client2 = new HttpLoader("/devices/debug/", "POST");
                        client2.addParameterStringList("receivers[]", new ArrayList<String>(receivers));
                        client2.addParameter("query", sql);
                        client2.addParameter("data", data);
                        client2.load();
                    }
                    catch ( NetworkEmptyException e ) {
                        Tools.log("Debug Task - Erreur sur un debug");
                    }
                    catch (Exception e) {
                        Tools.addlog("Debug Task - Erreur sur un debug", e.getMessage());
                    }
                }
            }
        }
        catch ( NetworkEmptyException e ) {
            Tools.log("Debug Task - Erreur sur un debug");
        }
        catch ( NetworkException e ) {
            Tools.log("Debug Task - Erreur sur un debug");
        }
        catch ( Exception e ) {
            Tools.addlog("Debug Task - Erreur sur un debug", e.getMessage());
        }
    }
}
