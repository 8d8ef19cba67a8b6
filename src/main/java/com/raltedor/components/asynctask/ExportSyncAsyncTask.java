/*
 * Runs an export through ExportTask on a background thread and reports a single success flag to
 * the caller on the UI thread. The worker thread carries the name SyncService only while the
 * export runs.
 */
package com.raltedor.components.asynctask;

import android.os.AsyncTask;

import com.raltedor.includes.tools.Tools;
import com.raltedor.sync.task.export.ExportTask;

import java.util.ArrayList;

public class ExportSyncAsyncTask extends AsyncTask<Void, Void, Boolean> {
    public interface ExportSyncAsyncTaskInterface{
        public void onFinish(Boolean isSuccess);
    }
    ExportSyncAsyncTaskInterface _interface;

    public ExportSyncAsyncTask(ExportSyncAsyncTaskInterface i){
        _interface = i;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // The worker thread comes from a shared pool, so it gets its former name back when the
        // task ends.
        String name = Thread.currentThread().getName();
        Thread.currentThread().setName("SyncService");
        try {
            return export();
        } finally {
            Thread.currentThread().setName(name);
        }
    }

    /**
     * Returns false without exporting when Tools reports no connection. Otherwise success only
     * means that the ExportTask constructor returned without throwing, and any exception is logged
     * and turned into false.
     */
    private Boolean export() {
        if (!Tools.isConnected())
            return false;
        try {
            // A fixed list of five integers is handed to ExportTask together with true.
            ArrayList<Integer> obj = new ArrayList<Integer>(){
                {
                    add(2);
                    add(55);
                    add(59);
                    add(85);
                    add(4);
                }};
            new ExportTask(true,obj);
        }catch (Exception e){
            Tools.log("Sync manuel", "Export des donn\u00e9es", e);
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        _interface.onFinish(success);
    }
}
