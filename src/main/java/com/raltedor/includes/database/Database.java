/*
 * Manages the app's one SQLite connection. getInstance builds a single helper on first use, opens
 * a writable database and caches both in static fields, which getSqlInstance and getBdd hand out.
 * The table list comes from parsing the R.xml.schema resource into Table objects. check_database
 * walks that list and asks each Table to check its schema and fill its data, but only when an
 * account token is present. onUpgrade runs SQL steps gated by version (some only for certain
 * tenants), reruns the schema check through onCreate, then runs data migrations and background
 * refreshes.
 */
package com.raltedor.includes.database;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.raltedor.MainApplication;
import com.raltedor.R;
import com.raltedor.auth.Authenticator;
import com.raltedor.components.exceptions.DatabaseException;
import com.raltedor.includes.Const;
import com.raltedor.includes.catalog.ProductsDb;
import com.raltedor.includes.other.SearchDb;
import com.raltedor.includes.tools.HttpLoader;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.Tools;
import com.raltedor.sync.task.ModelTask;
import com.raltedor.sync.task.PriceDefaultTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.xmlpull.v1.XmlPullParser;

public class Database extends SQLiteOpenHelper {

    /**
     * helper and bdd are set together in getInstance and cleared together in drop. bdd stays null
     * until the first successful getInstance.
     */
    private static Database helper;
    private static SQLiteDatabase bdd;
    /**
     * Holds the last open failure with a timestamp. The reporting thread reads this static field
     * when it runs, not a local copy.
     */
    public static String crash_stack_trace = "";
    /**
     * Replaced wholesale by populateTable. The constructor fills it only when it is empty, while
     * check_database rebuilds it on every call.
     */
    public static List<Table> tables = new ArrayList<Table>();
    /**
     * Set to true in the constructor when an account token exists, and read by SqlFactory.isReady.
     * Nothing in this class sets it back to false.
     */
    public static Boolean database_created = false;

    /**
     * Synchronized so two threads cannot each create a helper. getWritableDatabase is what
     * triggers onCreate or onUpgrade on first open, so all schema work happens inside this call.
     */
    public static synchronized Database getInstance() {
        try {
            if(null == helper) {
                helper = new Database(MainApplication.getAppContext());
                bdd = helper.getWritableDatabase();
            }
        } catch (Exception e) {
            // Clearing helper makes the next call try to open again instead of returning a helper
            // whose database never opened.
            helper = null;
            crash_stack_trace = Strings.getCurrentDatetime()+"**** CRASH DATABASE **** \n\t"+Tools.StackTraceToString(e.getStackTrace());
            // Report the crash to the server in the background before rethrowing
            Thread crash_thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONArray array= new JSONArray();
                        // The trace is sent as a one-element JSON array in a POST to
                        // /devices/logs/. Any error while sending is ignored, so the original
                        // exception is the one that propagates.
                        HttpLoader param = new HttpLoader("/devices/logs/","POST");
                        array.put(Database.crash_stack_trace);
                        param.setRaw(array);
                        param.loadObject();
                    }
                    catch (Exception ex)
                    {

                    }
                }
            });
            crash_thread.start();
            throw e;
        }
        return helper;
    }

    /**
     * If the open fails, getInstance rethrows, so the exception reaches the caller instead of a
     * null being returned.
     */
    public static synchronized SQLiteDatabase getSqlInstance() {
        if(null == helper) {
            getInstance();
        }
        return bdd;
    }

    /**
     * Not synchronized and never opens anything. It returns null before the first getInstance, and
     * also after drop if the reopen fails.
     */
    public static SQLiteDatabase getBdd() {
        return bdd;
    }

    /**
     * Parses the schema only when the list is empty, so building the helper again reuses tables
     * already parsed.
     */
    public Database(Context context) {
        super(context, "raltedor.db", null, Const.DATABASE_VERSION);
        if(tables.size()==0)
            populateTable();

        // The flag is set only when a non-empty account token exists; otherwise it keeps its
        // current value.
        if(!Authenticator.getAccountToken().equals(""))
            Database.database_created = true;
    }

    /**
     * Closing first releases the file before it is deleted. Nulling both statics makes getInstance
     * build a fresh helper, which creates a new file and runs onCreate.
     */
    public void drop()
    {
        Tools.log("Drop database");

        if(null != helper)
            helper.close();

        MainApplication.getAppContext().deleteDatabase("raltedor.db");

        helper = null;
        bdd = null;

        getInstance();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // On a new file, tables are created only if an account token exists; otherwise the file is
        // left without them.
        check_database(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Tools.log("onUpgrade");

        if(   oldVersion < 98 && newVersion >=98) {
            // The tasks table is dropped here and immediately rebuilt from the schema by onCreate.
            db.execSQL("DROP TABLE IF EXISTS tasks");
            onCreate(db);
        }

        if(   oldVersion < 102 && newVersion >=102) {
            db.execSQL("update tasks set tsk_date_last_obj_sync=null where tsk_id=31");
        }

        if(   oldVersion < 107 && newVersion >=107) {
            db.execSQL("update ord_orders set ord_date_archived = null where ord_date_archived='null'");
        }

        if(   oldVersion < 131 && newVersion >=131) {
            db.execSQL("update tasks set tsk_date_last_obj_sync=null where tsk_id=27");
        }


        if(   oldVersion < 135 && newVersion >=135) {
            db.execSQL("update tasks set tsk_need_sync=1 where tsk_id=2 OR tsk_id=24");
        }

        if(   oldVersion < 137 && newVersion >=137) {
            db.execSQL("drop table if exists rp_report_objects");
        }

        if(   oldVersion < 149 && newVersion >=149) {
            db.execSQL("update tasks set tsk_need_sync=1 where tsk_id=26");
        }

        if(   oldVersion < 154 && newVersion >=154) {
            // Failures in these two deletes are swallowed, so the remaining steps still run.
            try {
                db.execSQL("delete from sync where sync_cls_id = 55 and sync_obj_0 in (select usr_adr_invoices from gu_users where usr_prf_id in (1,2,3,4,5,6))");
                db.execSQL("delete from sync where sync_cls_id = 47 and sync_obj_0 in (select rpr_id from rp_reports join gu_users on rpr_usr_id=usr_id where usr_prf_id in (1,2,3,4,5,6))");
            }
            catch(Exception ex)
            {

            }
        }

        if (Const.TENANT.isHim("f3eb9e") && (oldVersion < 153 && newVersion >= 153)) {
            db.execSQL("update tasks set tsk_date_last_obj_sync=null where tsk_id=27");
        }

        if (oldVersion < 160 && newVersion >= 160) {
            db.execSQL("update tasks set tsk_need_sync=1 where tsk_id=4");
        }

        if (oldVersion < 171 && newVersion >= 171) {
            db.execSQL("update tasks set tsk_need_sync=1 where tsk_id=2");
        }

        if ( oldVersion < 200 && newVersion >= 200) {
            db.execSQL("update tasks set tsk_need_sync=1 where tsk_id=24");
        }

        if (( Const.TENANT.isHim("1da424") ||  Const.TENANT.isHim("e3cfc9") || Const.TENANT.isHim("90aa91"))  && (oldVersion < 241 && newVersion >= 241)) {
            db.execSQL("update tasks set tsk_date_last_obj_sync=null where tsk_id=5");
        }

        if( oldVersion < 281 && newVersion >= 281) {
            // Dropped before the onCreate call below, so the schema check rebuilds the table from
            // its current definition.
            db.execSQL("drop table if exists prc_price_fields");
        }
        // Bring the schema up to date before the data migrations below
        onCreate(db);

        if(   oldVersion <  168 && newVersion >= 168) {
            // Stamps every row of ord_products with the current datetime string.
            db.execSQL("update ord_products set prd_date_modified='" + Strings.getCurrentDatetime()+"'");
        }


        // The two ranges are joined with OR, so the reindex starts once even when both versions
        // are crossed. It runs on its own thread, so the upgrade returns without waiting for it.
        if( (  oldVersion < 104 && newVersion >= 104 ) || (  oldVersion < 145 && newVersion >= 145 ) ) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    SearchDb.getInstance().reindex(0);
                }
            });
            thread.start();
        }

        // Starts one background refresh if any of the four versions is crossed.
        if( (  oldVersion < 115 && newVersion >= 115 ) || (  oldVersion < 126 && newVersion >= 126 ) || (  oldVersion < 150 && newVersion >= 150 ) || (  oldVersion < 180 && newVersion >= 180 )) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    ProductsDb.getInstance().refresh_all_prd_availability();
                }
            });
            thread.start();
        }

        if ( oldVersion < 191 && newVersion >= 191 && Const.TENANT.isHim("a7273f")) {
            // Clears every default price, then runs PriceDefaultTask synchronously on the
            // upgrading thread with Const.main_activity as its context. A failure there is
            // ignored.
            db.execSQL("update prd_products set prd_price_default=null");
            PriceDefaultTask price_default = new PriceDefaultTask();
            try {
                price_default.setNbFor(50);
                price_default.performSync(Const.main_activity);
            } catch (Exception ex) {

            }
        }

        if ( oldVersion < 247 && newVersion >= 247) {
            db.execSQL("update tasks set tsk_date_last_obj_sync=null where tsk_id=34");
        }

        if ( oldVersion < 255 && newVersion >= 255) {
            db.execSQL("update tasks set tsk_date_last_obj_sync=null where tsk_id=3");
        }

        if ( oldVersion < 281 && newVersion >= 281) {
            db.execSQL("update tasks set tsk_need_sync=1 where tsk_id=26");
            // The thread is named SyncService during the model sync and then set to Main, whatever
            // its name was before. A sync error is only logged.
            Thread.currentThread().setName("SyncService");

            ModelTask model_task = new ModelTask();
            try {
                model_task.performSync(MainApplication.getAppContext());
            } catch (Exception ex) {
                Tools.log("Erreur de sync pour le Model " + ex.getMessage());
            }

            Thread.currentThread().setName("Main");
        }



    }

    /**
     * Rebuilds the table list on every call, then binds, checks and fills each table in schema
     * order. The first DatabaseException stops the loop as an SQLException, and tables already
     * handled keep their changes. Inside onCreate or onUpgrade, that exception makes the database
     * open fail.
     */
    public void check_database(SQLiteDatabase db) {
        if(Authenticator.getAccountToken().equals(""))
            return;

        populateTable();

        for (Table t : tables) {
            try {
                t.setDb(db);
                t.check();
                t.populateData();
            } catch(DatabaseException e) {
                Tools.log("DATABASE", "Erreur de mise à jour du schéma", e);
                throw new SQLException("Erreur de mise à jour du schéma");
            }
        }
    }

    // Builds the table definitions from the R.xml.schema resource
    private void populateTable( ) {
        Tools.log("Database populate table");

        // Assigns a new list rather than clearing the old one, so a list obtained earlier is left
        // as it was.
        tables = new ArrayList<Table>();
        Context context = MainApplication.getAppContext();


        Resources res = context.getResources();
        XmlResourceParser xpp = null;
        try {
            xpp = res.getXml(R.xml.schema);
            Table table = null;
            List<String> index = null;
            int eventType = xpp.getEventType();
            // A table start tag opens a Table, and its field, primary, index and key children
            // attach to that current Table. The Table is added to the list only at its end tag.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = xpp.getName();
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if (name.equals("table")) {
                            table = new Table(xpp.getAttributeValue(null, "name"), xpp.getAttributeValue(null, "type"));
                        } else if(name.equals("field")) {
                            String nom = xpp.getAttributeValue(null, "name");
                            String type = xpp.getAttributeValue(null, "type");
                            String default_val = xpp.getAttributeValue(null, "default");
                            String null_str = xpp.getAttributeValue(null, "null");
                            // Not-null is true only when the null attribute is exactly "yes"; a
                            // missing attribute gives false.
                            Boolean nn = (null != null_str) ? null_str.equals("yes") : false;

                            // int and varchar need a length attribute and decimal needs precision
                            // and scale; a missing value makes parseInt throw, which ends in an
                            // SQLException. tinyint always gets length 1, and a field of any other
                            // type adds nothing.
                            if(type.equals("int") || type.equals("varchar")){
                                int longueur = Integer.parseInt(xpp.getAttributeValue(null, "length"));

                                table.addFields(new TableField(type, nom, nn, default_val, longueur, 0, 0));
                            } else if(type.equals("tinyint")) {

                                table.addFields(new TableField(type, nom, nn, default_val, 1, 0, 0));

                            } else if(type.equals("datetime")) {

                                // A default of "now" becomes CURRENT_DATE; any other default, or
                                // none, passes through unchanged.
                                default_val = (default_val != null && default_val.equals("now")) ? "CURRENT_DATE" : default_val;
                                table.addFields(new TableField(type, nom, nn, default_val, 0, 0, 0));

                            } else if(type.equals("text") || type.equals("integer") || type.equals("float")) {

                                table.addFields(new TableField(type, nom, nn, default_val, 0, 0, 0));
                            } else if(type.equals("decimal")) {
                                int decimal_precision = Integer.parseInt(xpp.getAttributeValue(null, "precision"));
                                int decimal_scale = Integer.parseInt(xpp.getAttributeValue(null, "scale"));
                                table.addFields(new TableField(type, nom, nn, default_val, 0, decimal_precision, decimal_scale));
                            }
                        } else if(name.equals("primary")) {

                            table.addPrimary(xpp.getAttributeValue(null, "name"));
                        } else if(name.equals("index")) {
                            // Each index element starts a new column list, and each key inside it
                            // appends one column name.
                            index = new ArrayList<String>();
                        } else if(name.equals("key")) {
                            index.add(xpp.getAttributeValue(null, "name"));
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if ( table != null && name.equals("table")) {
                            tables.add(table);
                        }
                        // An index with no keys is dropped. Otherwise it is attached to whichever
                        // table is current.
                        if ( index != null && index.size() > 0 && name.equals("index")) {
                            table.addIndex(index);
                        }
                        break;
                }
                eventType = xpp.next();
            }
        } catch(Exception e) {
            // Any parse or lookup error becomes an SQLException, and finally closes the parser in
            // every case.
            Tools.log("DATABASE", "Erreur de population des tables", e);
            throw new SQLException("Erreur de population de table");
        } finally {
            if (xpp != null)
                xpp.close();
        }
    }

}
