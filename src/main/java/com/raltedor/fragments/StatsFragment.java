/*
 * Builds a statistics screen that shows one of three reports, chosen by the "6" argument, under a
 * floating bar that holds a seller filter and a date filter. The chosen load method builds a
 * display object from the shared arguments Bundle, and its callback fills the content area with a
 * chart and, for two of the reports, a sortable table capped at 50 rows. The filters and onShow
 * write the new seller or dates into the same Bundle through date_init and then call
 * refresh_fragment. refresh_fragment replays the runnables that the finished callbacks queued, so
 * each completed report requests itself again with the updated arguments.
 */
package com.raltedor.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.raltedor.MainApplication;
import com.raltedor.R;
import com.raltedor.components.display.PipelineDisplay;
import com.raltedor.components.display.StatReportDisplay;
import com.raltedor.components.display.StatSpentTimeDisplay;
import com.raltedor.includes.Const;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.ToolsRes;
import com.raltedor.views.DateFilterView;
import com.raltedor.views.FdvScrollView;
import com.raltedor.views.LinearLayoutFloating;
import com.raltedor.views.SellerFilterView;
import com.raltedor.views.TableView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class StatsFragment extends ParentFragment {
    FdvScrollView layout;
    LayoutInflater inflater;
    View loader;
    LinearLayout content;
    DateFilterView dateFilterView;
    Integer seller_id;
    protected SharedPreferences pref;
    Bundle arguments;
    /**
     * Sort choices for the table of the current report; each entry holds a display name, the
     * column index "col_id" and "asc" or "desc".
     */
    List<FdvContentValues> sort_list;
    /**
     * The callbacks are kept in fields so the queued refresh runnables can build a new display
     * with the same callback and reach this fragment again.
     */
    StatReportDisplay.StatReportAsyncTaskInterface statReportAsyncTaskInterface;
    PipelineDisplay.StatPipelineAsyncTaskInterface statPipelineAsyncTaskInterface;
    StatSpentTimeDisplay.StatSpentTimeAsyncTaskInterface statSpentTimeAsyncTaskInterface;
    /**
     * Set by the first touch on any sort spinner; nothing here sets it back to false, and it is
     * shared by every selector this fragment builds.
     */
    private Boolean spinnerTouched = false;

    /**
     * Each finished report load adds one runnable here; refresh_fragment runs and removes them, so
     * a refresh only re-requests reports whose previous load has completed.
     */
    List<Runnable> refresh_runnables = new ArrayList<>();


    /**
     * Reads the app-private "preference" store, and adds "6" to the inherited menu_select list.
     */
    public StatsFragment() {
        pref = MainApplication.getAppContext().getSharedPreferences("preference", MainApplication.getAppContext().MODE_PRIVATE);

        menu_select.add("6");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;

        // Stays -1 unless the "6" argument matches one of the three known values, and then no
        // report is loaded.
        int section = -1;
        layout = (FdvScrollView) inflater.inflate(R.layout.fragment_stats, container, false);
        loader = layout.findViewById(R.id.loader);
        content = (LinearLayout) layout.findViewById(R.id.content);

        arguments = getArguments();
        LinearLayoutFloating floating = (LinearLayoutFloating) layout.findViewById(R.id.content_filter);
        SellerFilterView seller_filter = new SellerFilterView(getContext());

        // A seller choice is written into the shared arguments before the refresh, so the next
        // display built from them receives the new seller_id.
        seller_filter.set_interface(new SellerFilterView.SellerFilterViewInterface() {
            @Override
            public void onValid(Integer seller_id) {
                arguments.putInt("seller_id", seller_id);
                refresh_fragment();
            }
        });
        // The starting seller is read from the "stat_sort_seller" preference, with 0 when it is
        // missing.
        seller_filter.setDefaultSeller(pref.getInt("stat_sort_seller", 0));
        floating.addView(seller_filter);

        dateFilterView = new DateFilterView(getContext());
        // onValid stores the chosen range, while onInit clears both dates; in both cases date_init
        // inside refresh_fragment then rewrites the date keys of the arguments.
        dateFilterView.set_interface(new DateFilterView.DateFilterViewInterface() {
            @Override
            public void onValid(Calendar date_start, Calendar date_end) {
                StatsFragment.this.date_start = date_start;
                StatsFragment.this.date_end = date_end;
                refresh_fragment();
            }

            @Override
            public void onInit() {
                StatsFragment.this.date_start = null;
                StatsFragment.this.date_end = null;
                refresh_fragment();
            }
        });
        floating.addView(dateFilterView);
        floating.invalidate();
        // Runs after the date filter exists because it reads its start and end dates into the
        // arguments before any report is requested.
        date_init();

        // Base breadcrumb; each load method appends " - " and the name of its report.
        breadcrumb = ToolsRes.getString(R.string.stats);

        // The loader stays visible until a report callback hides it.
        loader.setVisibility(View.VISIBLE);
        // For example, "62" gives section 1 and loads the visit reports; an unknown value loads
        // nothing.
        if(arguments != null && arguments.containsKey("6") && arguments.getString("6") != null){
            String section_param = arguments.getString("6", "");
            switch(section_param){
                case "61": section = 0; break;
                case "62": section = 1; break;
                case "63": section = 2; break;
            }
            switch(section){
                case 0: load_pipeline(); break;
                case 1: load_checkins(); break;
                case 2: load_spent_time(); break;
            }
        }
        activity.refreshBreadcrumb();
        return layout;
    }


    /**
     * Copies the date filter's range into the inherited date fields and into the arguments, and
     * derives a "period" granularity from the range's length.
     */
    private void date_init(){

        date_start = dateFilterView.getDateStart();
        date_end = dateFilterView.getDateEnd();

        if(date_start != null && date_end != null) {
            long diff = date_end.getTimeInMillis() - date_start.getTimeInMillis();
            // The checks use strict comparisons, so exactly 7 days gives "week", 3 days gives
            // "week", and 12 hours gives "day".
            if (diff > TimeUnit.DAYS.toMillis(7))
                arguments.putString("period", "month");
            else if (diff > TimeUnit.DAYS.toMillis(1))
                arguments.putString("period", "week");
            else
                arguments.putString("period", "day");
            arguments.putSerializable("date_start", date_start.getTime());
            arguments.putSerializable("date_end", date_end.getTime());
        }
        else {
            // When either date is missing, both date keys are dropped but any earlier "period"
            // value is left in the arguments.
            arguments.remove("date_start");
            arguments.remove("date_end");
        }

    }

    /**
     * Sort choices for the visit report are columns 1 and 2, each ascending and descending.
     */
    private void load_checkins() {
        sort_list = new ArrayList<>();

        FdvContentValues cv = new FdvContentValues();
        cv.put("name", ToolsRes.getString(R.string.reports_number)+" "+ToolsRes.getString(R.string.increasing));
        cv.put("col_id", 1);
        cv.put("sort_way", "asc");
        cv.setPrintableCol("name");
        sort_list.add(cv);

        cv = new FdvContentValues();
        cv.put("name", ToolsRes.getString(R.string.reports_number)+" "+ToolsRes.getString(R.string.decreasing));
        cv.put("col_id", 1);
        cv.put("sort_way", "desc");
        cv.setPrintableCol("name");
        sort_list.add(cv);

        cv = new FdvContentValues();
        cv.put("name", ToolsRes.getString(R.string.time_spent)+" "+ToolsRes.getString(R.string.increasing));
        cv.put("col_id", 2);
        cv.put("sort_way", "asc");
        cv.setPrintableCol("name");
        sort_list.add(cv);

        cv = new FdvContentValues();
        cv.put("name", ToolsRes.getString(R.string.time_spent)+" "+ToolsRes.getString(R.string.decreasing));
        cv.put("col_id", 2);
        cv.put("sort_way", "desc");
        cv.setPrintableCol("name");
        sort_list.add(cv);

        // Creating the StatReportDisplay at the end of this method starts the load, and the
        // callback builds the screen.
        breadcrumb = breadcrumb + " - "+ToolsRes.getString(R.string.report_visit);

        statReportAsyncTaskInterface = new StatReportDisplay.StatReportAsyncTaskInterface() {

            @Override
            public void OnStatReportAsyncTaskFinished(StatReportDisplay stat) {
                // Clears the content first so that a reload replaces the previous chart and table
                // instead of adding to them.
                content.removeAllViews();
                content.addView(stat.mChart);
                if(stat.has_data()) {
                    TableView table = stat.tableView;
                    table.setLimit(50);
                    table.setMarginTop(20);
                    ViewGroup view = table.getView();
                    // The first sort is column 1 ascending, which matches entry 0 of sort_list,
                    // the entry the spinner shows first.
                    table.sort(sort_list.get(0).getAsInteger("col_id"), "asc");
                    content.addView(get_table_sort_selector(sort_list, table));
                    content.addView(view);
                }
                loader.setVisibility(View.GONE);
                // Queued only after this load finishes, so refresh_fragment can build a new
                // display with the arguments as they are then.
                refresh_runnables.add(new Runnable() {
                    @Override
                    public void run() {
                        StatReportDisplay stat = new StatReportDisplay(arguments, statReportAsyncTaskInterface);
                    }
                });
            }
        };
        StatReportDisplay stat = new StatReportDisplay(arguments, statReportAsyncTaskInterface);

    }

    /**
     * Turnover report without a sort table; it calls setLimitToday(false) on the date filter for
     * this report only.
     */
    private void load_pipeline() {
        breadcrumb = breadcrumb + " - "+ToolsRes.getString(R.string.turnover);

        dateFilterView.setLimitToday(false);

        // With the filter period "all", the end date is dropped and the period is forced to
        // "month".
        if(dateFilterView._period.equals("all")) {
            arguments.remove("date_end");
            arguments.putString("period", "month");
        }

        statPipelineAsyncTaskInterface = new PipelineDisplay.StatPipelineAsyncTaskInterface() {

            @Override
            public void OnPipelineAsyncTaskFinished(PipelineDisplay stat) {
                content.removeAllViews();
                content.addView(stat.getView());
                loader.setVisibility(View.GONE);
                refresh_runnables.add(new Runnable() {
                    @Override
                    public void run() {
                        // This repeats the "all" rule because refresh_fragment runs date_init
                        // first, and date_init may have put date_end back into the arguments.
                        if(dateFilterView._period.equals("all")) {
                            arguments.remove("date_end");
                            arguments.putString("period", "month");
                        }
                        PipelineDisplay stat = new PipelineDisplay(arguments, statPipelineAsyncTaskInterface);
                    }
                });
            }
        };
        PipelineDisplay stat = new PipelineDisplay(arguments, statPipelineAsyncTaskInterface);

    }

    /**
     * Sort choices for the time-spent table are columns 0 to 3, each ascending and descending;
     * entry 0 is column 0 ascending, and the callback sorts the table that way first.
     */
    private void load_spent_time() {
        breadcrumb = breadcrumb + " - "+ToolsRes.getString(R.string.time_spent);

        sort_list = new ArrayList<>();

        FdvContentValues cv = new FdvContentValues();
        cv.put("name", ToolsRes.getString(R.string.user)+" "+ToolsRes.getString(R.string.increasing));
        cv.put("col_id", 0);
        cv.put("sort_way", "asc");
        cv.setPrintableCol("name");
        sort_list.add(cv);

        cv = new FdvContentValues();
        cv.put("name", ToolsRes.getString(R.string.user)+" "+ToolsRes.getString(R.string.decreasing));
        cv.put("col_id", 0);
        cv.put("sort_way", "desc");
        cv.setPrintableCol("name");
        sort_list.add(cv);

        cv = new FdvContentValues();
        cv.put("name", ToolsRes.getString(R.string.time)+" "+ToolsRes.getString(R.string.increasing));
        cv.put("col_id", 1);
        cv.put("sort_way", "asc");
        cv.setPrintableCol("name");
        sort_list.add(cv);

        cv = new FdvContentValues();
        cv.put("name", ToolsRes.getString(R.string.time)+" "+ToolsRes.getString(R.string.decreasing));
        cv.put("col_id", 1);
        cv.put("sort_way", "desc");
        cv.setPrintableCol("name");
        sort_list.add(cv);

        cv = new FdvContentValues();
        cv.put("name", ToolsRes.getString(R.string.turnover)+" "+ToolsRes.getString(R.string.increasing));
        cv.put("col_id", 2);
        cv.put("sort_way", "asc");
        cv.setPrintableCol("name");
        sort_list.add(cv);

        cv = new FdvContentValues();
        cv.put("name", ToolsRes.getString(R.string.turnover)+" "+ToolsRes.getString(R.string.decreasing));
        cv.put("col_id", 2);
        cv.put("sort_way", "desc");
        cv.setPrintableCol("name");
        sort_list.add(cv);

        cv = new FdvContentValues();
        cv.put("name", ToolsRes.getString(R.string.yield)+" "+ToolsRes.getString(R.string.increasing));
        cv.put("col_id", 3);
        cv.put("sort_way", "asc");
        cv.setPrintableCol("name");
        sort_list.add(cv);

        cv = new FdvContentValues();
        cv.put("name", ToolsRes.getString(R.string.yield)+" "+ToolsRes.getString(R.string.decreasing));
        cv.put("col_id", 3);
        cv.put("sort_way", "desc");
        cv.setPrintableCol("name");
        sort_list.add(cv);

        statSpentTimeAsyncTaskInterface = new StatSpentTimeDisplay.StatSpentTimeAsyncTaskInterface() {

            @Override
            public void OnStatSpentTimeAsyncTaskFinished(StatSpentTimeDisplay stat) {
                content.removeAllViews();
                content.addView(stat.graph);
                if(stat.has_data()) {
                    TableView table = stat.tableView;
                    table.setLimit(50);
                    table.setMarginTop(20);
                    ViewGroup view = table.getView();
                    table.sort(sort_list.get(0).getAsInteger("col_id"), "asc");
                    content.addView(get_table_sort_selector(sort_list, table));
                    content.addView(view);
                }
                loader.setVisibility(View.GONE);
                refresh_runnables.add(new Runnable() {
                    @Override
                    public void run() {
                        StatSpentTimeDisplay stat = new StatSpentTimeDisplay(arguments, statSpentTimeAsyncTaskInterface);
                    }
                });
            }
        };
        StatSpentTimeDisplay stat = new StatSpentTimeDisplay(arguments, statSpentTimeAsyncTaskInterface);


    }

    /**
     * Builds a right-aligned spinner listing the sort choices, and sorts the given table when the
     * user picks one.
     */
    private LinearLayout get_table_sort_selector(List<FdvContentValues> sort_list, TableView table){
        LinearLayout layout = new LinearLayout(MainApplication.getAppContext());
        Spinner spinner = (Spinner) inflater.inflate(R.layout.simple_spinner, null);
        // The spinner's width is a fixed 750 pixels, and its height wraps its content.
        spinner.setLayoutParams(new LinearLayout.LayoutParams(750, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.setPadding(0,20,0,0);
        layout.setGravity(Gravity.RIGHT);
        ArrayAdapter arrayAdapter = new ArrayAdapter(Const.main_activity, R.layout.primary_spinner, sort_list);
        spinner.setAdapter(arrayAdapter);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The table is stored as the spinner's tag, so the selection listener finds the table it
        // must sort.
        spinner.setTag(R.string.TAG_HOLDER, table);

        spinner.setSelection(0);
        // Returning false leaves the touch to the spinner, so it still opens; the listener only
        // records that a user has touched a spinner.
        spinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                spinnerTouched = true;
                return false;
            }
        });
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // A Spinner also reports its initial selection once it is laid out; the touch flag
                // keeps that first call from re-sorting the table or relabelling it.
                if(spinnerTouched) {
                    if(view instanceof TextView) {
                        TextView textView = (TextView) view;
                        textView.setText(ToolsRes.getString(R.string.sort_by)+" : "+textView.getText());
                    }
                    FdvContentValues sort = (FdvContentValues) adapterView.getItemAtPosition(i);
                    TableView table = (TableView) adapterView.getTag(R.string.TAG_HOLDER);
                    table.sort(sort.getAsInteger("col_id"), sort.getAsString("sort_way"));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        layout.addView(spinner);
        return layout;
    }

    /**
     * Shows the loader, empties the content, updates the date arguments, and then re-requests each
     * completed report.
     */
    private void refresh_fragment(){
        loader.setVisibility(View.VISIBLE);
        content.removeAllViews();

        date_init();

        // The loop works on a copy because it removes entries from refresh_runnables during the
        // iteration, and the new loads add to that list when they finish.
        for(Runnable runnable : new ArrayList<>(refresh_runnables)){
            runnable.run();
            refresh_runnables.remove(runnable);
        }
    }

    /**
     * Every time the fragment is shown it refreshes, and only reports whose last load completed
     * are requested again.
     */
    @Override
    public void onShow() {
        super.onShow();
        refresh_fragment();
    }


}
