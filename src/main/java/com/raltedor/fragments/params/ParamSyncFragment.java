/*
 * Shows the synchronisation screen: the "sync" preference section, the database, device id and
 * last update time, and two per-class tables. One counts local objects waiting for export, the
 * other the objects the server holds for import. Both tables are filled by AsyncTasks that
 * refreshTable restarts, cancelling any earlier run. The shared flag Const.sync_active decides
 * whether the sync button is enabled. The button and the broadcast receivers set or read that flag
 * and call controlSyncState, which reloads the tables once no sync is running.
 */
package com.raltedor.fragments.params;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltedor.MainApplication;
import com.raltedor.R;
import com.raltedor.auth.Authenticator;
import com.raltedor.components.display.PrefDisplay;
import com.raltedor.fragments.ParentFragment;
import com.raltedor.includes.Const;
import com.raltedor.includes.orders.OrdersDb;
import com.raltedor.includes.other.ConfigDb;
import com.raltedor.includes.other.SyncDb;
import com.raltedor.includes.other.TasksDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.HttpLoader;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.Tools;
import com.raltedor.includes.tools.ToolsRes;
import com.raltedor.includes.tools.XmlTools;
import com.raltedor.views.ScrollingView;
import com.raltedor.views.TableView;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParamSyncFragment extends ParentFragment implements PrefDisplay.PrefDisplayInterface {

    /**
     * Root view; the tasks look up their table containers in it when they finish.
     */
    ScrollingView layout = null;
    /**
     * Last started tasks, kept so refreshTable can cancel them before starting new ones.
     */
    SyncCountExportTask SyncCountExportTask;
    SyncCountImportTask SyncCountImportTask;
    Button sendSync = null;

    BroadcastReceiver sync_start = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            controlSyncState();
        }
    };

    /**
     * A progress message means a sync is running, so the flag is set before the button is updated,
     * and the tables are reloaded here because controlSyncState only reloads them when no sync is
     * active.
     */
    BroadcastReceiver sync_update = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Const.sync_active = true;
            controlSyncState();
            refreshTable();
        }
    };

    /**
     * Only re-checks the flag: while Const.sync_active is still set the button stays disabled and
     * the tables are not reloaded.
     */
    BroadcastReceiver sync_ending = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            controlSyncState();
        }
    };

    Context context = MainApplication.getAppContext();


    public ParamSyncFragment() {
        menu_select.clear();
        menu_select.add("5");
        menu_select.add("53");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = (ScrollingView) inflater.inflate(R.layout.fragment_params_sync, container, false);
        breadcrumb = ToolsRes.getString(R.string.sync_settings);
        activity.refreshBreadcrumb();
        Const.main_activity.unlockAll();

        new PrefDisplay("sync", (LinearLayout) layout.findViewById(R.id.config_xml), this);

        LinearLayout sync_info = (LinearLayout) layout.findViewById(R.id.sync_info);
        TextView info_devis = new TextView(MainApplication.getAppContext());
        info_devis.setTextColor(ToolsRes.getColor(R.color.text));
        // Shows the tenant name, followed by a debug label when Const.DEV is set.
        info_devis.setText(ToolsRes.getString(R.string.database) + " " + Authenticator.getTenantName() + " (" + 281 + ")" + (Const.DEV ? " - version Debug" : ""));
        sync_info.addView(info_devis);
        info_devis = new TextView(MainApplication.getAppContext());
        info_devis.setTextColor(ToolsRes.getColor(R.color.text));
        info_devis.setText(ToolsRes.getString(R.string.tab_id) + " " + Tools.deviceID());
        sync_info.addView(info_devis);
        info_devis = new TextView(MainApplication.getAppContext());
        info_devis.setTextColor(ToolsRes.getColor(R.color.text));
        // The last sync time is read from ConfigDb with an empty default and converted for
        // display.
        info_devis.setText(ToolsRes.getString(R.string.last_update) + " " + Strings.convertDateEnToFrenchTxt(ConfigDb.getString("sync_last_time", "", false)));
        sync_info.addView(info_devis);

        refreshTable();

        sendSync = (Button) layout.findViewById(R.id.sendSync);
        sendSync.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The flag is set at once so the button is disabled without waiting for a
                // broadcast.
                Tools.requestSync();
                Const.sync_active = true;
                controlSyncState();
            }
        });

        // Runs after sendSync is assigned, since controlSyncState uses it; the receivers are only
        // registered in onResume, which comes after onCreateView.
        controlSyncState();

        return layout;
    }

    /**
     * While a sync runs the button is disabled with the in-progress text; otherwise it is enabled
     * and both tables are reloaded, so counts are fresh after a sync ends.
     */
    private void controlSyncState() {
        if (Const.sync_active) {
            sendSync.setEnabled(false);
            sendSync.setText(ToolsRes.getString(R.string.sync_in_progress));
        } else {
            sendSync.setEnabled(true);
            sendSync.setText(ToolsRes.getString(R.string.sync_now));
            refreshTable();
        }
    }

    private void refreshTable() {
        // A cancelled AsyncTask does not run onPostExecute, so an older run cannot overwrite the
        // table filled by the new one.
        if (SyncCountExportTask != null) {
            SyncCountExportTask.cancel(true);
        }
        SyncCountExportTask = new SyncCountExportTask();
        SyncCountExportTask.execute();

        if (SyncCountImportTask != null) {
            SyncCountImportTask.cancel(true);
        }
        SyncCountImportTask = new SyncCountImportTask();
        SyncCountImportTask.execute();
    }

    /**
     * Counts, off the UI thread, the SyncDb rows waiting for each class in Const.SYNC.cls, one
     * table row per class in that order, with columns sized 80 and 20.
     */
    public class SyncCountExportTask extends AsyncTask<Void, Void, TableView> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected TableView doInBackground(Void... params) {
            TableView t = new TableView(2);
            t.setSize(0, 80);
            t.setSize(1, 20);
            t.addHeadCell(0, ToolsRes.getString(R.string.content_type));
            t.addHeadCell(1, ToolsRes.getString(R.string.objects_to_export));

            for (int i = 0; i < Const.SYNC.cls.size(); i++) {
                int count = 0;
                List<FdvContentValues> sync = SyncDb.getInstance().get(Const.SYNC.cls.get(i));
                if (sync.size() > 0) {
                    for (FdvContentValues data : sync) {
                        final int cls_id = data.getAsInteger("cls_id");
                        final int obj_id = data.getAsInteger("obj_0");
                        // Order rows count only when OrdersDb reports the order editable, so three
                        // order rows with one not editable give 2; rows of other classes always
                        // count.
                        if (cls_id == Const.CLS.ORDER) {
                            if (OrdersDb.getInstance().editable(obj_id, true)) {
                                count++;
                            }
                        } else {
                            count++;
                        }
                    }
                }
                // The label is the class name looked up by id in the classes resource.
                t.addCell(i, 0, XmlTools.getMenuListName(R.raw.classes, "id", String.valueOf(Const.SYNC.cls.get(i))));
                t.addCell(i, 1, String.valueOf(count), Gravity.CENTER);
            }

            return t;
        }

        @Override
        protected void onPostExecute(final TableView t) {
            super.onPostExecute(t);

            // Runs on the UI thread and replaces the previous export table.
            LinearLayout t_view = (LinearLayout) layout.findViewById(R.id.sync_table_export);
            t_view.removeAllViews();
            t_view.addView(t.getView());
        }
    }

    /**
     * Asks the server how many objects of each class wait for import and writes the counts into
     * the table.
     */
    public class SyncCountImportTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Count cell per class id; a later task with the same class id replaces the earlier cell
         * in the map.
         */
        HashMap<Integer, TextView> obj_count_view = new HashMap<Integer, TextView>();
        JSONArray objs_to_send = new JSONArray();
        JSONArray content_receive = new JSONArray();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            TableView t = new TableView(4);
            t.setSize(0, 80);
            t.setSize(1, 20);
            t.addHeadCell(0, ToolsRes.getString(R.string.content_type));
            t.addHeadCell(1, ToolsRes.getString(R.string.objects_to_import));

            // Runs on the UI thread before the request: one row per task from TasksDb, with an
            // empty count cell and a request entry {cls_id, date}, where date is the last object
            // sync time or an empty string when none is stored.
            List<FdvContentValues> tasks = TasksDb.get(0, true, null);
            if (tasks.size() > 0) {
                int i = 0;
                for (FdvContentValues task : tasks) {
                    TextView view = new TextView(Const.main_activity);
                    view.setGravity(Gravity.CENTER);
                    obj_count_view.put(task.getAsInteger("cls_id"), view);
                    t.addCell(i, 0, XmlTools.getMenuListName(R.raw.classes, "id", String.valueOf(task.getAsInteger("cls_id"))));
                    t.addCellView(i, 1, view, 1);
                    String date = "";
                    if (task.getAsString("date_last_obj_sync") != null) {
                        date = task.getAsString("date_last_obj_sync");
                    }

                    try {
                        JSONObject t_tmp = new JSONObject();
                        t_tmp.put("cls_id", task.getAsInteger("cls_id"));
                        t_tmp.put("date", date);
                        objs_to_send.put(t_tmp);
                    } catch (Exception e) {
                    }
                    i++;
                }
            }

            LinearLayout t_view = (LinearLayout) layout.findViewById(R.id.sync_table);
            t_view.removeAllViews();
            t_view.addView(t.getView());
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                //Charge task
                HttpLoader tasksLoader = new HttpLoader("/devices/task/", "POST");
                tasksLoader.setRaw(objs_to_send);
                JSONObject tasks = tasksLoader.loadObject();
                if (tasks.getBoolean("result")) {
                    content_receive = tasks.getJSONArray("content");
                } else {
                    throw new Exception("Result ko");
                }
            } catch (Exception e) {
                Tools.log("error asynctask:" + e.getMessage());
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            // A failed request shows a connection error and leaves the count cells empty.
            if (!success) {
                Tools.alertError(ToolsRes.getString(R.string.server_connection_error));
            } else {
                try {
                    if (content_receive.length() > 0) {
                        for (int i = 0; i < content_receive.length(); i++) {
                            JSONObject t_tmp = content_receive.getJSONObject(i);
                            // Each reply entry {cls, count} fills its cell and removes it from the
                            // map; an entry with no matching cell throws, which ends the loop.
                            obj_count_view.get(t_tmp.getInt("cls")).setText(String.valueOf(t_tmp.getInt("count")));
                            obj_count_view.remove(t_tmp.getInt("cls"));
                        }
                    }
                } catch (Exception e) {
                }
                // Cells still in the map show 0: the classes the server did not report, plus those
                // left after a failed entry.
                for (TextView v : obj_count_view.values()) {
                    v.setText("0");
                }
                obj_count_view.clear();
            }
        }
    }

    @Override
    public void OnPrefDisplaySelect(String key, String value) {
        // Only the frequency key is handled here; the value is parsed as an integer.
        if (key.equals("sync_frequency")) {
            Tools.setSync(new Integer(value));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onDetach.
        Const.main_activity.registerBroadcast(sync_start, "sync_start");
        Const.main_activity.registerBroadcast(sync_update, "sync_update");
        Const.main_activity.registerBroadcast(sync_ending, "sync_ending");
    }

    @Override
    public void onDetach() {
        super.onStop();
        Const.main_activity.unregisterBroadcast(sync_start);
        Const.main_activity.unregisterBroadcast(sync_update);
        Const.main_activity.unregisterBroadcast(sync_ending);
    }
}
