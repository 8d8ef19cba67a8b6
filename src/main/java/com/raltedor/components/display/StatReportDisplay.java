/*
 * Shows report statistics per group for one seller as a pie chart plus a table, over an optional
 * date range from the arguments. The constructor configures the chart and a fixed five-entry
 * legend, then starts an async task that queries the stats off the UI thread, computes each
 * group's share of reports and builds the pie data. onPostExecute publishes the rows, fills or
 * clears the chart, builds a fresh table and calls the finish callback; refresh repeats the load.
 * Callers read mChart and tableView after that callback.
 */
package com.raltedor.components.display;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.raltedor.MainApplication;
import com.raltedor.R;
import com.raltedor.includes.other.StatsDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.Tools;
import com.raltedor.includes.tools.ToolsRes;
import com.raltedor.views.TableView;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StatReportDisplay {

    /**
     * Pie data set whose slice colour follows the group id of the matching data row rather than
     * the slice position.
     */
    private class StatReportPieDataSet extends PieDataSet {

        StatReportPieDataSet(List<PieEntry> yVals, String label) {
            super(yVals, label);
        }

        @Override
        public int getColor(int index) {
            // index is the slice position; its row's grt_id picks from the list given to
            // setColors, e.g. if only groups with grt 1 and 3 exist, the slices get the second and
            // fourth colours. Returns 0 when there are no rows.
            if (charts_datas.size() > 0) {
                return mColors.get(charts_datas.get(index).grt_id);
            } else {
                return 0;
            }
        }
    }

    private List<Data> charts_datas;

    /**
     * Legend colours in group order; the task's slice colour list repeats the same five values in
     * the same order, and both must change together for legend and slices to match.
     */
    private int color1 = Color.rgb(255, 129, 114);
    private int color2 = Color.rgb(255, 200, 98);
    private int color3 = Color.rgb(120, 131, 183);
    private int color4 = Color.rgb(51, 152, 191);
    private int color5 = Color.rgb(57, 176, 159);

    private Bundle arguments;
    private StatReportAsyncTaskInterface mInterface;
    public TableView tableView;

    /**
     * Optional bounds from the arguments; left null when absent and passed to the stats query as
     * is.
     */
    private Date date_start = null;
    private Date date_end = null;

    /**
     * charts_datas is assigned only in onPostExecute, so call this once the finish callback has
     * run.
     */
    public Boolean has_data() {
        return charts_datas.size() > 0;
    }

    public PieChart mChart;

    StatReportAsyncTask statReportAsyncTask;


    public void refresh() {
        // Starts a fresh load with the same arguments; execute uses the serial executor, so
        // overlapping refreshes run one after another and each calls the finish callback.
        statReportAsyncTask = new StatReportAsyncTask();
        statReportAsyncTask.execute();
    }


    /**
     * onFinish is called without a null check after every load, so it must not be null.
     */
    public StatReportDisplay(Bundle args, StatReportAsyncTaskInterface onFinish) {
        arguments = args;
        mInterface = onFinish;

        // configure pie chart
        mChart = new PieChart(MainApplication.getAppContext(), null);
        mChart.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Tools.dip(400)));
        mChart.setNoDataText(ToolsRes.getString(R.string.no_data_available));
        mChart.setDrawEntryLabels(false);

        LinearLayout ll = new LinearLayout(MainApplication.getAppContext());
        ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Tools.dip(450)));

        // Slices are drawn as percentages of the total, and with touch disabled no slice can be
        // highlighted.
        mChart.setUsePercentValues(true);
        mChart.getDescription().setEnabled(false);
        mChart.setExtraOffsets(5, 10, 5, 20);
        mChart.highlightValues(null);

        mChart.setTouchEnabled(false);

        Legend l = mChart.getLegend();
        // The legend is on unless the arguments set setLegendEnabled to false; its five entries
        // are fixed, whatever groups the data holds.
        l.setEnabled(arguments.getBoolean("setLegendEnabled", true));
        if (l.isEnabled()) {
            l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
            List<LegendEntry> labels = new ArrayList<>();
            labels.add(new LegendEntry(ToolsRes.getString(R.string.development), Legend.LegendForm.DEFAULT, Float.NaN, Float.NaN, null, color1));
            labels.add(new LegendEntry(ToolsRes.getString(R.string.presentation), Legend.LegendForm.DEFAULT, Float.NaN, Float.NaN, null, color2));
            labels.add(new LegendEntry(ToolsRes.getString(R.string.signature), Legend.LegendForm.DEFAULT, Float.NaN, Float.NaN, null, color3));
            labels.add(new LegendEntry(ToolsRes.getString(R.string.meeting), Legend.LegendForm.DEFAULT, Float.NaN, Float.NaN, null, color4));
            labels.add(new LegendEntry(ToolsRes.getString(R.string.noncompliance), Legend.LegendForm.DEFAULT, Float.NaN, Float.NaN, null, color5));
            l.setCustom(labels);
            l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
            l.setOrientation(Legend.LegendOrientation.VERTICAL);
            l.setTextSize(20);
            l.setFormSize(20);
            l.setDrawInside(false);
            l.setXEntrySpace(7f);
            l.setYEntrySpace(0f);
            l.setYOffset(0f);
        }


        if (arguments.containsKey("date_start") && arguments.getSerializable("date_start") != null) {
            date_start = (Date) arguments.getSerializable("date_start");
        }

        if (arguments.containsKey("date_end") && arguments.getSerializable("date_end") != null) {
            date_end = (Date) arguments.getSerializable("date_end");
        }


        // The first load starts from the constructor, so the finish callback may run before the
        // caller has stored this object.
        statReportAsyncTask = new StatReportAsyncTask();
        statReportAsyncTask.execute();
    }

    private class Data {
        /**
         * Group names come from a string array indexed by grt, so grt must lie within that array.
         */
        private String[] gr_names = MainApplication.getAppContext().getResources().getStringArray(R.array.report_type_groups);

        private Data(Integer total_time, Integer rpr_total, Double percent, int grt) {
            this.total_time = total_time;
            this.rpr_total = rpr_total;
            this.percent = percent.floatValue();
            this.name = gr_names[grt];
            this.grt_id = grt;
        }

        float percent;
        Integer rpr_total;
        Integer total_time;
        public String name;
        int grt_id;
    }

    private class StatReportAsyncTask extends AsyncTask<Void, Void, PieData> {

        private List<Data> loadedDatas;

        @Override
        protected PieData doInBackground(Void... voids) {
            // Rows are built in a local list handed over through loadedDatas, so the outer
            // charts_datas changes only on the UI thread in onPostExecute.
            List<Data> charts_datas = new ArrayList<>();
            loadedDatas = charts_datas;

            List<FdvContentValues> stats = StatsDb.getInstance().get_group_time_stat(date_start, date_end, arguments.getInt("seller_id"));

            // Sums report counts over all groups, truncating to int at each step.
            int global_num = 0;
            for (FdvContentValues stat : stats) {
                global_num = (int) (global_num + stat.getAsDouble("rpr_total"));
            }

            // Each group's percent is its report count times this ratio, e.g. counts 3 and 1 give
            // a total of 4, a ratio of 25, and percents 75 and 25.
            Double ratio = 100. / global_num;

            for (FdvContentValues stat : stats) {
                // Group ids count from 1, as in TaskPopup; the names and colours from 0.
                charts_datas.add(new Data(Strings.round(stat.getAsDouble("total_time")).intValue(), stat.getAsInteger("rpr_total"), stat.getAsDouble("rpr_total") * ratio, stat.getAsInteger("rtg_id") - 1));
            }

            List<PieEntry> entries = new ArrayList<>();


            // Entries follow row order, which getColor relies on to map a slice index back to its
            // row.
            for (int i = 0; i < charts_datas.size(); i++) {
                Data data = charts_datas.get(i);
                entries.add(new PieEntry(data.percent, data.name));
            }

            PieDataSet dataSet = new StatReportPieDataSet(entries, "");
            dataSet.setValueLinePart1OffsetPercentage(80.f);
            dataSet.setValueLinePart1Length(0.4f);
            // Values are drawn outside the slices on lines starting at 80% of the radius.
            dataSet.setYValuePosition(PieDataSet.ValuePosition.OUTSIDE_SLICE);
            dataSet.setSliceSpace(3f);
            dataSet.setSelectionShift(5f);

            // slice colors
            ArrayList<Integer> colors = new ArrayList<>();
            colors.add(Color.rgb(255, 129, 114));
            colors.add(Color.rgb(255, 200, 98));
            colors.add(Color.rgb(120, 131, 183));
            colors.add(Color.rgb(51, 152, 191));
            colors.add(Color.rgb(57, 176, 159));
            dataSet.setColors(colors);


            // instantiate pie data object now
            PieData data = new PieData(dataSet);
            // Formats slice values with a percent sign.
            data.setValueFormatter(new PercentFormatter());
            data.setValueTextSize(20f);
            data.setValueTextColor(Color.BLACK);

            return data;
        }

        @Override
        protected void onPostExecute(PieData data) {
            // Published before setData, because drawing calls getColor, which reads charts_datas.
            charts_datas = loadedDatas;
            // With no entries the chart is cleared so its no-data text shows.
            if (data.getEntryCount() > 0) {
                mChart.setData(data);
            } else {
                mChart.clear();
            }

            // A new table is created on every load, so callers must take tableView again after
            // each finish callback; its rows follow the same order as the slices.
            tableView = new TableView(3);
            tableView.setSize(0, 40);
            tableView.setSize(1, 20);
            tableView.setSize(2, 40);
            tableView.addHeadCell(0, ToolsRes.getString(R.string.rules));
            tableView.addHeadCell(1, ToolsRes.getString(R.string.reports_number));
            tableView.addHeadCell(2, ToolsRes.getString(R.string.checkin_time));

            for (int i = 0; i < charts_datas.size(); i++) {
                Data dg = charts_datas.get(i);
                tableView.addCell(i, 0, dg.name);
                tableView.addCell(i, 1, String.valueOf(dg.rpr_total), Gravity.LEFT | Gravity.CENTER_VERTICAL, 1, (float) dg.rpr_total);
                tableView.addCell(i, 2, Strings.convert_seconds_to_time(dg.total_time), Gravity.LEFT | Gravity.CENTER_VERTICAL, 1, dg.total_time);
            }

            // Animates both axes over 3000 ms each time data is loaded.
            mChart.animateXY(3000, 3000);

            mInterface.OnStatReportAsyncTaskFinished(StatReportDisplay.this);
        }
    }

    public interface StatReportAsyncTaskInterface {
        void OnStatReportAsyncTaskFinished(StatReportDisplay v);
    }


}
