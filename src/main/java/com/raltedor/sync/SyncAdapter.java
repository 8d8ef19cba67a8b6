/*
 * Runs one background sync pass for the app. On each system-triggered sync it holds a partial wake
 * lock and registers the device with the server. When the server marks the device active, it runs
 * a fixed series of named tasks, then server-selected tasks, media downloads and default price
 * calculation. init drives the pass and calls itself again while the server still lists pending
 * tasks, with _sync_count capping the repeats. Each task helper checks a per-task flag in TasksDb
 * and clears it and refreshes its date only after success, so a failed task is retried on the next
 * pass; progress goes out as app broadcasts.
 */
package com.raltedor.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import com.raltedor.MainApplication;
import com.raltedor.components.exceptions.LockException;
import com.raltedor.components.exceptions.NetworkEmptyException;
import com.raltedor.components.exceptions.NetworkException;
import com.raltedor.includes.documents.DocumentsDb;
import com.raltedor.includes.other.ConfigDb;
import com.raltedor.includes.other.ImagesDb;
import com.raltedor.includes.other.SyncDb;
import com.raltedor.includes.other.TasksDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.HttpLoader;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.Tools;
import com.raltedor.sync.task.ConfigTask;
import com.raltedor.sync.task.DebugTask;
import com.raltedor.sync.task.ModelTask;
import com.raltedor.sync.task.PriceDefaultTask;
import com.raltedor.sync.task.RiashopsyncTask;
import com.raltedor.sync.task.TaskPrimaryCls;
import com.raltedor.sync.task.catalog.RestrictionsTask;
import com.raltedor.sync.task.delivery.EventsTask;
import com.raltedor.sync.task.delivery.ExpeditionPeriodsTask;
import com.raltedor.sync.task.delivery.HolidaysTask;
import com.raltedor.sync.task.export.ExportLocationsTask;
import com.raltedor.sync.task.export.ExportTask;
import com.raltedor.sync.task.orders.OrdStatesTask;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncAdapter extends AbstractThreadedSyncAdapter {

    /**
     * Set while onPerformSync runs init; a call arriving meanwhile on this instance does nothing
     * instead of starting a second pass.
     */
    Boolean _in_sync = false;
    /**
     * Number of init calls in the current sync; reset to 0 in onPerformSync and compared against 5
     * to stop the recursion.
     */
    int _sync_count = 0;

    public SyncAdapter(Context context,
                       boolean autoInitialize) {
        super(context, autoInitialize);
    }



    @Override
    public void onPerformSync(Account account, Bundle extras,
                              String authority, ContentProviderClient provider,
                              SyncResult syncResult) {

        Thread.currentThread().setName("SyncService");

        if( !_in_sync){

            PowerManager pm = (PowerManager) MainApplication.getAppContext().getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FdvWakeLockTag");
            // The partial lock keeps the CPU running for the whole pass, including the recursive
            // init calls, and is released after the end broadcast.
            wl.acquire();

            Tools.log("acquire lock");
            MainApplication.getAppContext().sendBroadcast(new Intent("com.raltedor.sync_start"));
            // Reset before init(true) so the cap in init counts only the passes of this sync.
            _sync_count = 0;
            _in_sync = true;
            init(true);
            _in_sync = false;
            MainApplication.getAppContext().sendBroadcast(new Intent("com.raltedor.sync_ending"));

            wl.release();
            Tools.log("release lock");
        }
    }

    /**
     * notify is true only for the first call from onPerformSync; recursive calls pass false, which
     * turns on the cap. Trace: the first call makes the count 1, recursive calls raise it to 2
     * through 6, and the seventh call sees 6 > 5, marks sync_is_complete if it is still -1,
     * broadcasts that, and returns. So one sync runs at most six full passes.
     */
    public void init( Boolean notify) {

        if( !notify && _sync_count>5){

            if( ConfigDb.getInt("sync_is_complete", -1, false) == -1 ) {
                ConfigDb.set("sync_is_complete", 1);
                MainApplication.getAppContext().sendBroadcast(new Intent("com.raltedor.sync_is_complete"));
            }
            return;
        }

        _sync_count ++;

        Tools.log("Lancement sync Fdv");
        List<FdvContentValues> tasks;

        // Offline: no request is made; only the once-only sync setting is cleared.
        if( !Tools.isConnected() ){
            disable_sync_if_only_once();
            return;
        }

        HttpLoader loader;

        try{

            // The device registration PUT sends app version, SDK level, brand and model; the
            // reply's content.is_active is stored as sync_is_active, which gates everything below.
            loader = new HttpLoader("/devices/", "PUT");
            loader.addParameter("version", Tools.AppVersion() );
            loader.addParameter("os_version", Build.VERSION.SDK_INT );
            loader.addParameter("brand", Tools.deviceBrand() );
            loader.addParameter("model", Tools.deviceModel() );

            JSONObject jObj = loader.loadObject();

            if( jObj.getBoolean("result") ) {
                ConfigDb.set("sync_is_active", jObj.getJSONObject("content").getInt("is_active") );
                new ExportLocationsTask();

            } else {
                throw new Exception("Result ko");
            }

        }catch(NetworkEmptyException e){

            // An empty network reply aborts the pass the same way being offline does. Any other
            // failure is only logged, and the pass goes on using the sync_is_active value stored
            // earlier, which defaults to 0.
            disable_sync_if_only_once();
            return;

        } catch ( Exception e ){
            Tools.log("SyncAdapter", "Erreur de mise à jour de la version sur riashop", e, Tools.LG_GRAVITY_WARNING);
        }

        Tools.sendLog(0);


        // Only an active device syncs; an inactive one clears the once-only setting and returns
        // before the status report and the sync_last_time update.
        if( ConfigDb.getInt("sync_is_active",0) == 1 ) {

            MainApplication.getAppContext().sendBroadcast(new Intent("com.raltedor.sync_is_active"));

            sync_debug();

            notifyUi("Synchronisation en cours ...");
            // Fixed-name tasks run in this order, each guarded by its own needSync flag and each
            // catching its own errors, so one failing does not stop the others.
            sync_config();
            sync_riashopsynctask();
            sync_ord_state();
            sync_model();

            sync_restrictions();

            try {
                new ExportTask(false);

                // Required server-selected tasks run only while SyncDb lists no pending switch
                // entries. An exception from the export or from the task request skips them, is
                // logged, and the pass continues.
                if( SyncDb.getInstance().get_switch().size() == 0 ){

                    Tools.log( "Lancement des taches obligatoire" );
                    sync_primary_tasks( true );

                }else{
                    Tools.addlog("Sync", "Switch en cours, synchronisation bloqué, temporaire ?");
                }
            } catch (NetworkException e) {
                Tools.log("SyncAdapter : Erreur connexion durant la sync");

            }catch (Exception e){

                Tools.log("SyncAdapter", e.getMessage(), e);
            }
            sendTasksStatus(0);

            Tools.sendLog(0);

            notifyUi("Vérification des données");

            // While the sync has never been marked complete, the local task dates are posted and
            // the reply decides. A non-empty list means tasks remain; an empty one marks
            // completion and broadcasts it. Both branches recurse into init(false) for another
            // pass, and since the recursion returns here, this level still runs the optional
            // tasks, media and prices afterwards.
            int sync_is_complete = ConfigDb.getInt("sync_is_complete", -1, false);
            if( sync_is_complete == -1 ) {

                Tools.log("Check sync Fdv fini " + sync_is_complete );
                tasks = TasksDb.get(0, true, true);

                try{

                    JSONArray jsonSync = new JSONArray();
                    JSONObject jobj;

                    if( tasks.size() >0 ){
                        for ( FdvContentValues task : tasks ){

                            String date = "";

                            // A null date is sent as an empty string.
                            if( task.getAsString("date_last_obj_sync") != null ){
                                date = task.getAsString("date_last_obj_sync");
                            }

                            jobj = new JSONObject();
                            jobj.put("cls_id", task.getAsInteger("cls_id") );
                            jobj.put("date", date);
                            jsonSync.put(jobj);
                        }
                    }

                    loader = new HttpLoader("/devices/task/", "POST");
                    loader.setRaw(jsonSync);
                    JSONObject jObj = loader.loadObject();

                    if( jObj.getBoolean("result") ) {

                        JSONArray jsonPages = jObj.getJSONArray("content");

                        if( jsonPages.length() >0 ){

                            init(false);

                        }else{

                            ConfigDb.set("sync_is_complete", 1);
                            MainApplication.getAppContext().sendBroadcast(new Intent("com.raltedor.sync_is_complete"));
                            init(false);
                        }

                    }else{
                        throw new Exception("Result ko");
                    }

                }catch ( Exception e ){
                    Tools.log("SyncAdapter", "Erreur de vérification de fin de sync", e);
                }
            }

            Tools.log("Lancement des taches non requise");

            try{
                // Optional tasks are the rows TasksDb.get returns with needSync false; errors here
                // are logged and do not stop media or price calculation.
                sync_primary_tasks( false );
            }catch (NetworkException e) {
                Tools.log("SyncAdapter : Erreur connexion durant la sync");
            }catch (Exception e){

                Tools.log("SyncAdapter", e.getMessage(), e);
            }

            sync_medias();
            calc_price();
        } else {
            disable_sync_if_only_once();
            return;
        }

        sendTasksStatus(0);
        // This timestamp is written only when an active pass reaches its end.
        ConfigDb.set("sync_last_time", Strings.getCurrentDatetime());
        disable_sync_if_only_once();
        MainApplication.getAppContext().sendBroadcast(new Intent("com.raltedor.sync_status"));
    }

    /**
     * Called on each early exit of init and at the end of an active pass, so a one-off sync
     * request switches sync off again after its attempt, even when the device is offline.
     */
    private void disable_sync_if_only_once() {

        // disable sync if only_once = 1

        if( ConfigDb.getInt("sync_only_one",0) == 1){
            Tools.setSync(0);
            ConfigDb.set("sync_only_one", 0);
        }

    }

    /**
     * Reports local task dates to the server with a PUT, sending null dates as empty strings. init
     * calls it with 0, and sync_primary_tasks calls it with one server cls after that task
     * succeeds. Every failure is only logged, so status reporting never interrupts the sync.
     */
    private void sendTasksStatus( int tasks_id ) {

        List<FdvContentValues> tasks = TasksDb.get(tasks_id, true, null);

        try{

            HttpLoader loader;
            JSONObject jobj;

            JSONArray jsonSync = new JSONArray();

            if( tasks.size() >0 ){
                for ( FdvContentValues task : tasks ){

                    String date_obj = "";
                    if( task.getAsString("date_last_obj_sync") != null ){
                        date_obj = task.getAsString("date_last_obj_sync");
                    }

                    String date_sync = "";
                    if( task.getAsString("date_last_sync") != null ){
                        date_sync = task.getAsString("date_last_sync");
                    }

                    jobj = new JSONObject();
                    jobj.put("cls_id", task.getAsInteger("cls_id") );
                    jobj.put("date_last_sync", date_sync );
                    jobj.put("date_last_obj", date_obj );

                    jsonSync.put(jobj);
                }
            }

            loader = new HttpLoader("/devices/task/", "PUT");
            loader.setRaw(jsonSync);

            JSONObject jObj = loader.loadObject();

            if( !jObj.getBoolean("result") ) {
                throw new Exception("Result ko");
            }

        }catch(NetworkEmptyException e){

            Tools.log("Erreur de notification riashop " + e.getMessage() );

        }catch(NetworkException e){

            Tools.log("Erreur de notification riashop " + e.getMessage() );

        }catch ( Exception e ){

            Tools.log("Task status", "Erreur de notification riashop", e);
        }
    }

    /**
     * Progress text reaches the UI as a broadcast carrying it in the text extra.
     */
    private void notifyUi( String txt ) {
        Intent intent = new Intent( "com.raltedor.sync_progess" );
        intent.putExtra("text", txt);
        MainApplication.getAppContext().sendBroadcast(intent);
    }

    /**
     * Downloads images, then documents, from the lists their stores return. Losing the connection
     * mid-list returns at once, which also skips the documents when it happens during the images.
     * Items synced within the store's time window are skipped. A failed load is logged only once
     * the store reports 10 or more attempts: the tenth failure of image 42 logs, earlier ones stay
     * silent. A successful load resets the count.
     */
    private void sync_medias( ) {

        notifyUi("Importation des médias");

        List<FdvContentValues> images = ImagesDb.getImagesToSync();

        if( images.size() > 0 ){

            Tools.log("Import des "+ images.size() +" images");

            for ( FdvContentValues image : images ){

                if( !Tools.isConnected() ) {
                    return;
                }

                int img_id = image.getAsInteger("id");

                if( ImagesDb.getInstance().isSyncedWithinTime(img_id) ) {
                    continue;
                }

                Tools.verbose("Chargement de l'image : "+img_id+"");
                boolean error = false;

                try{

                    ImagesDb.getInstance().imgLoad(img_id);

                }catch ( Exception e ){
                    error = true;
                    int nb = ImagesDb.getInstance().getSyncedCount(img_id);
                    if( nb >= 10 ){
                        Tools.log("Import d'image", "Erreur de chargement pour l'image suivante ( "+nb+" tentatives ): "+img_id, e);
                    }
                }

                if( !error ){
                    ImagesDb.getInstance().resetSyncedCount( img_id );
                }
            }
        }

        List<FdvContentValues> docs = DocumentsDb.getInstance().getDocumentsToSync();

        if( docs.size() > 0 ){

            Tools.log("Import des "+ docs.size() +" documents");

            for ( FdvContentValues doc : docs ){

                if( !Tools.isConnected() ) {
                    return;
                }

                int doc_id = doc.getAsInteger("id");

                if( DocumentsDb.getInstance().isSyncedWithinTime(doc_id) ) {
                    continue;
                }

                Tools.verbose("Chargement du document : "+doc_id+"");
                boolean error = false;

                try{

                    DocumentsDb.getInstance().docLoad(doc_id);

                }catch ( Exception e ){
                    error = true;
                    int nb = DocumentsDb.getInstance().getSyncedCount(doc_id);
                    if( nb >= 10 ){
                        Tools.log("Import de document", "Erreur de synchronisation du document suivant ( "+nb+" tentatives ): "+doc_id, e);
                    }
                }

                if( !error ){
                    DocumentsDb.getInstance().resetSyncedCount( doc_id );
                }
            }
        }
    }

    // récupération des restrictions du catalogue
    private void sync_restrictions(  ) {

        // The task is created before the config check because resetData needs it: with
        // restrictions turned off, their data is wiped on every pass and the flag is never
        // checked.
        RestrictionsTask catalog_restrictions = new RestrictionsTask();

        if( !ConfigDb.getBoolean("use_catalog_restrictions") ){
            catalog_restrictions.resetData();
            return;
        }

        // The flag is cleared and the date refreshed only after performSync succeeds, so a failure
        // leaves the flag set for a retry on the next pass.
        if( TasksDb.needSync("Restrictions") ){

            try{
                catalog_restrictions.performSync(getContext());
                TasksDb.needSync("Restrictions", false);
                TasksDb.refreshDateSync("Restrictions");

            }catch ( Exception e ){
                Tools.log("Restriction", "Erreur de sync pour les Restrictions "+e.getMessage(), e);
            }
        }
    }

    /**
     * Same flag pattern under Model: runs only when flagged, clears the flag on success, keeps it
     * on failure.
     */
    private void sync_model(  ) {

        if( TasksDb.needSync("Model") ){

            ModelTask mtssk = new ModelTask();
            try{
                mtssk.performSync(getContext());
                TasksDb.needSync("Model", false);
                TasksDb.refreshDateSync("Model");

            }catch ( Exception e ){
                Tools.log("Erreur de sync pour le Model "+e.getMessage());
            }
        }
    }

    /**
     * Same flag pattern under OrdStates.
     */
    private void sync_ord_state(  ) {

        if( TasksDb.needSync("OrdStates") ){

            OrdStatesTask ctssk = new OrdStatesTask();
            try{
                ctssk.performSync(getContext());
                TasksDb.needSync("OrdStates", false);
                TasksDb.refreshDateSync("OrdStates");

            }catch ( Exception e ){
                Tools.log("Erreur de sync pour les status "+e.getMessage());
            }
        }
    }

    /**
     * The four config-related tasks run in sequence under the single Config flag. A failure in any
     * of them stops the rest and leaves the flag set, so all four rerun on the next pass,
     * including those that already succeeded.
     */
    private void sync_config(  ) {

        if( TasksDb.needSync("Config") ){

            ConfigTask ctssk = new ConfigTask();
            try{
                ctssk.performSync();

                HolidaysTask htssk = new HolidaysTask();
                htssk.performSync();

                ExpeditionPeriodsTask eptssk = new ExpeditionPeriodsTask();
                eptssk.performSync();

                EventsTask ettssk = new EventsTask();
                ettssk.performSync();

                TasksDb.needSync("Config", false);
                TasksDb.refreshDateSync("Config");

            }catch ( Exception e ){
                Tools.log("Erreur de sync pour la Config "+e.getMessage());
            }
        }
    }

    /**
     * Same flag pattern under RiashopsyncTask.
     */
    private void sync_riashopsynctask(  ) {

        if( TasksDb.needSync("RiashopsyncTask") ){

            RiashopsyncTask ctssk = new RiashopsyncTask();
            try{
                ctssk.performSync();
                TasksDb.needSync("RiashopsyncTask", false);
                TasksDb.refreshDateSync("RiashopsyncTask");

            }catch ( Exception e ){
                Tools.log("Erreur de sync pour la RiashopsyncTask "+e.getMessage());
            }
        }
    }

    /**
     * DebugTask is only instantiated, with nothing called on it; an exception from its
     * construction is logged so the pass goes on.
     */
    private void sync_debug( ) {
        try{
            DebugTask dtssk = new DebugTask();

        }catch ( Exception e ){
            Tools.log("Erreur de debug "+e.getMessage());
        }
    }

    /**
     * Runs last in an active pass, after the media downloads, using the same flag pattern under
     * PriceDefault.
     */
    private void calc_price( ) {

        if( TasksDb.needSync("PriceDefault") ){

            PriceDefaultTask pricessk = new PriceDefaultTask();
            try{
                pricessk.performSync( getContext() );
                TasksDb.needSync("PriceDefault", false);
                TasksDb.refreshDateSync("PriceDefault");

            }catch ( Exception e ){
                Tools.log("Erreur de calcul des tarifs par défault "+e.getMessage());
            }
        }
    }

    /**
     * needSync selects which local tasks are sent: true for the required stage, false for the
     * optional one. Each task's cls_id and last object date is posted, and the server answers with
     * the entries to run, each carrying a cls. Per-entry errors are logged and the loop continues.
     * Only a failed request or a false result propagates to the catch in init.
     */
    private void sync_primary_tasks( Boolean needSync ) throws Exception {

        List<FdvContentValues> tasks;
        HttpLoader loader;
        JSONArray jsonSync = new JSONArray();
        JSONObject jobj;
        TaskPrimaryCls tssk;

        tasks = TasksDb.get(0, true, needSync);

        if ( tasks.size() > 0 ) {
            for (FdvContentValues task : tasks) {

                String date = "";

                if (task.getAsString("date_last_obj_sync") != null) {
                    date = task.getAsString("date_last_obj_sync");
                }

                jobj = new JSONObject();
                jobj.put("cls_id", task.getAsInteger("cls_id"));
                jobj.put("date", date);

                jsonSync.put(jobj);
            }
        }

        loader = new HttpLoader("/devices/task/", "POST");
        loader.setRaw(jsonSync);
        JSONObject jObj = loader.loadObject();

        if (jObj.getBoolean("result")) {

            JSONArray jsonPages = jObj.getJSONArray("content");

            for (int i = 0; i < jsonPages.length(); i++) {

                JSONObject jsonPage = jsonPages.getJSONObject(i);

                String name = "";
                try {
                    // The server's cls is looked up in the local table; an unknown cls is raised
                    // as ClassNotFoundException so it shares the missing-class log, with name
                    // still empty.
                    List<FdvContentValues> t = TasksDb.get(jsonPage.getInt("cls"));

                    if (t.size() == 0) {
                        throw new ClassNotFoundException("Tache introuvable dans la base locale : " + jsonPage.getInt("cls"));
                    }

                    FdvContentValues task = t.get(0);
                    name = task.getAsString("name");

                    String pkg = task.getAsString("package");
                    // Example: name "Restrictions" with package "catalog" resolves to
                    // com.raltedor.sync.task.catalog.RestrictionsTask. With an empty package
                    // it resolves to com.raltedor.sync.task.RestrictionsTask.
                    String classname = "com.raltedor.sync.task." + name + "Task";

                    if (!pkg.equals("")) {
                        classname = "com.raltedor.sync.task." + pkg + "." + name + "Task";
                    }

                    // task classes are resolved by name from the local task table
                    tssk = (TaskPrimaryCls) Class.forName(classname).newInstance();
                    // The resolved class must extend TaskPrimaryCls and have an accessible
                    // no-argument constructor; otherwise the reflection or cast exception reaches
                    // the generic catch and is logged.
                    tssk.performSync(getContext());

                    // The date is refreshed by row id, and status is reported for this single cls,
                    // only after performSync succeeds.
                    TasksDb.refreshDateSync(task.getAsInteger("id"));
                    sendTasksStatus(jsonPage.getInt("cls"));

                } catch (ClassNotFoundException e) {
                    Tools.log("Fichier non trouvé pour la tache : " + name);
                } catch (NetworkException e) {
                    Tools.log("SyncAdapter : Erreur connexion durant la tache : " + name);
                } catch (LockException e) {
                    Tools.log("SyncAdapter", "Erreur de sync pour la tache : " + name, e, Tools.LG_GRAVITY_WARNING);

                } catch (Exception e) {
                    Tools.log("SyncAdapter", "Erreur de sync pour la tache : " + name, e);
                }
            }
        } else {
            throw new Exception("Result ko");
        }
    }


}
