/*
 * Builds the home screen: a two-column grid of widgets and a panel showing sync status. The
 * widgets are created by reflection from the list that WidgetTools.getCurrentWidget returns. init
 * rebuilds the whole screen, and init_sync_info rebuilds only the sync panel. Both read views
 * under _layout, so they can only run after onCreateView has bound it. Rebuilds are triggered by
 * onShow, by the "home" and "sync_status" broadcasts, and by the end of an export started from the
 * panel.
 */
package com.raltedor.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltedor.R;
import com.raltedor.components.FragmentsSupervisor;
import com.raltedor.components.asynctask.ExportSyncAsyncTask;
import com.raltedor.components.widget.Widget;
import com.raltedor.components.widget.WidgetTools;
import com.raltedor.fragments.params.ParamSyncFragment;
import com.raltedor.includes.Const;
import com.raltedor.includes.orders.OrdersDb;
import com.raltedor.includes.other.ConfigDb;
import com.raltedor.includes.other.TasksDb;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.Tools;
import com.raltedor.includes.tools.ToolsRes;
import com.raltedor.views.ScrollingView;

public class HomeFragment extends ParentFragment{

    /**
     * Content container inside the inflated scroll view. The column and sync panel lookups search
     * inside it, so it stays null when the main activity is absent.
     */
    LinearLayout _layout;

    public HomeFragment(){
        // The inherited selection is cleared first, so "3" is the only menu entry marked while
        // this screen shows.
        menu_select.clear();
        menu_select.add("3");
        breadcrumb = ToolsRes.getString(R.string.home);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final ScrollingView layout = (ScrollingView) inflater.inflate(R.layout.fragment_home, container, false);
        // With no main activity, the bare layout is returned: no content is built and no receivers
        // are registered.
        if(Const.main_activity == null){
            return layout;
        }
        _layout = (LinearLayout) layout.findViewById(R.id.content);
        Const.main_activity.refreshBreadcrumb();
        Bundle args = getArguments();
        // Content is built at once only when "in_front" is true. Otherwise it waits for onShow or
        // a "home" broadcast.
        if(args.containsKey("in_front") && args.getBoolean("in_front"))init();
        /**********  Broadcasted objects  **********/
        Const.main_activity.registerBroadcast(_init_sync_info_receiver, "sync_status");
        // The "sync_status" broadcast redraws only the sync panel; "home" rebuilds the widgets as
        // well.
        Const.main_activity.registerBroadcast(_init_receiver, "home");
        return layout;
    }

    private void init(){
        LinearLayout _col1 = (LinearLayout) _layout.findViewById(R.id.col1);
        LinearLayout _col2 = (LinearLayout) _layout.findViewById(R.id.col2);

        // Both columns are emptied, so repeated calls replace the widgets instead of stacking
        // copies.
        _col1.removeAllViews();
        _col2.removeAllViews();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Every widget shares these parameters: full column width and a 10 pixel gap below.
        lp.setMargins(0,0,0,10);

        String[] actual_widget = WidgetTools.getCurrentWidget();
        if(actual_widget.length > 0){
            for(int i = 0 ; i < actual_widget.length ; i++){
                try {
                    // The text before the first "-" names a class in the widget package. For
                    // example, the entry "Abc-2" loads class Abc and passes it the full string
                    // "Abc-2".
                    String class_name = "com.raltedor.components.widget."+actual_widget[i].split("-")[0];
                    Widget widget = (Widget) Class.forName(class_name).getConstructor(String.class).newInstance(actual_widget[i]);
                    View row = widget.show(Const.main_activity.getLayoutInflater());
                    row.setLayoutParams(lp);
                    // Widgets alternate by position: entries 0, 2 and 4 go to the left column, and
                    // 1 and 3 go to the right.
                    if(i % 2 == 0){
                        _col1.addView(row);
                    }else{
                        _col2.addView(row);
                    }
                } catch (Exception e) {
                    // A widget that fails to load or draw is logged and skipped, and the rest are
                    // still placed.
                    Tools.log("Home", "Erreur widget", e, Tools.LG_GRAVITY_DEBUG);
                }
            }
        }
        // The sync panel is refreshed after the widgets on every full rebuild.
        init_sync_info();
    }


    private void init_sync_info(){
        RelativeLayout sync_layout = (RelativeLayout) _layout.findViewById(R.id.sync);
        int ord_count = OrdersDb.getInstance().get_sync_count();
        String last_export_treatment_date = ConfigDb.getString("sync_last_time", "", false);
        TextView tv = (TextView) sync_layout.findViewById(R.id.text);
        final Button btn = (Button) sync_layout.findViewById(R.id.btn);
        btn.setText(ToolsRes.getString(R.string.action_sync));
        // Label and enabled state are reset because a previous export click disabled the button
        // and changed its text.
        btn.setEnabled(true);
        // If no sync time is stored, the panel is left unchanged. Otherwise one of three states is
        // applied: sync disabled, orders pending, or up to date.
        if(!last_export_treatment_date.equals("")){
            sync_layout.setVisibility(View.VISIBLE);
            String tv_text = "Derni\u00e8re mise \u00e0 jour "+Strings.convertDateEnToFrenchTxt(last_export_treatment_date).toLowerCase();
            if(TasksDb.isSyncDisabled()){
                sync_layout.setBackgroundColor(ToolsRes.getColor(R.color.error));
                tv.setTextColor(ToolsRes.getColor(R.color.white));
                // The text listener is cleared because these views are reused across calls and may
                // still carry the one set in the up-to-date state.
                tv.setOnClickListener(null);
                tv_text = ToolsRes.getString(R.string.warning_sync_disabled);
                btn.setVisibility(View.VISIBLE);
                btn.setText(R.string.menu_sync);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putString("id", "sync");
                        FragmentsSupervisor.add(ParamSyncFragment.class, bundle);
                    }
                });
            }else if(ord_count > 0){
                sync_layout.setBackgroundColor(ToolsRes.getColor(R.color.alert));
                tv.setTextColor(ToolsRes.getColor(R.color.white));
                btn.setVisibility(View.VISIBLE);
                // The pending count is rendered through a plural resource. The last sync time
                // follows it after two spaces, lowercased.
                tv_text = ToolsRes.getQuantityString(R.plurals.x_order_remain_to_sync, ord_count)+"  "+Strings.convertDateEnToFrenchTxt(last_export_treatment_date).toLowerCase();
                tv.setOnClickListener(null);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new ExportSyncAsyncTask(new ExportSyncAsyncTask.ExportSyncAsyncTaskInterface() {
                            @Override
                            public void onFinish(Boolean import_status) {
                                // A failed export shows an error alert. The screen is rebuilt
                                // either way, so the count and panel reflect what was sent.
                                if(!import_status){
                                    Tools.alertError(ToolsRes.getString(R.string.date_export_error) + ToolsRes.getString(R.string.please_check_internet));
                                }
                               init();
                            }
                        }).execute();
                        btn.setText(ToolsRes.getString(R.string.sync_in_progress));
                        // Disabling the button stops a second tap from starting another export
                        // while one is running.
                        v.setEnabled(false);
                    }
                });
            }else{
                sync_layout.setBackgroundColor(ToolsRes.getColor(R.color.white));
                tv.setTextColor(ToolsRes.getColor(R.color.text));
                btn.setVisibility(View.GONE);
                // When up to date, the button is hidden and tapping the text opens the sync
                // settings with empty arguments.
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentsSupervisor.add(ParamSyncFragment.class, new Bundle());
                    }
                });
            }
            tv.setText(tv_text);
        }
    }

    private BroadcastReceiver _init_sync_info_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            init_sync_info();
        }
    };

    private BroadcastReceiver _init_receiver= new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            init();
        }
    };

    @Override
    public void onShow() {
        // The screen is rebuilt each time it is shown, unless the fragment is detached.
        if(!isDetached())init();
    }
}
