/*
 * Shows, for one seller and a date range, each user's spent time against their turnover as a
 * scatter chart and as a four-column table. The constructor builds the chart, applies the settings
 * from the arguments Bundle and starts a background task. That task loads the time rows, adds each
 * user's order total and display name to every row, and hands the finished chart data back on the
 * UI thread. There the chart is filled, the table is built from the same rows and the listener is
 * called. Callers should read graph, tableView and has_data only after that callback, because
 * rtimes and tableView are set by the task.
 */
package com.raltedor.components.display;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltedor.MainApplication;
import com.raltedor.R;
import com.raltedor.components.FragmentsSupervisor;
import com.raltedor.fragments.UserFragment;
import com.raltedor.includes.Const;
import com.raltedor.includes.orders.OrdersDb;
import com.raltedor.includes.other.StatsDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.Tools;
import com.raltedor.includes.tools.ToolsRes;
import com.raltedor.includes.users.UsersDb;
import com.raltedor.views.TableView;
import com.github.mikephil.charting.charts.ScatterChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.ScatterData;
import com.github.mikephil.charting.data.ScatterDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IScatterDataSet;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StatSpentTimeDisplay
{
    private Bundle arguments;
    /**
     * Rows from the spent-time report, assigned in doInBackground, which adds total_amount and,
     * when the user exists, printable_name to each row; onPostExecute and has_data read it
     * afterwards.
     */
    private List<FdvContentValues> rtimes;
    private StatSpentTimeAsyncTaskInterface mInterface;
    public LinearLayout graph;
    /**
     * Stays null until onPostExecute builds it, just before the listener is notified.
     */
    public TableView tableView;
    private ScatterChart mChart;
    private Date date_start;
    private Date date_end;

    public StatSpentTimeDisplay(Bundle arguments, StatSpentTimeAsyncTaskInterface mInterface)
    {
        this.arguments = arguments;
        this.mInterface = mInterface;
        this.mChart = new ScatterChart(MainApplication.getAppContext(), null);
        int dip = Tools.dip(600);
        this.mChart.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dip));
        this.graph = new LinearLayout(MainApplication.getAppContext());
        this.graph.addView(this.mChart);
        // The dates must be read before the task starts, because doInBackground passes them to
        // both database queries.
        this.date_start = (Date)this.arguments.getSerializable("date_start");
        this.date_end = (Date)this.arguments.getSerializable("date_end");
        setUpChart(this.mChart, this.arguments);

        new StatSpentTimeAsyncTask().execute();
    }

    /**
     * The chart settings the arguments give (setScaleEnabled, setTouchEnabled, setLegendEnabled),
     * shared with PipelineDisplay.
     */
    static void setUpChart(ScatterChart chart, Bundle arguments)
    {
        // Scaling is first switched off, so a setScaleEnabled value outside -1 to 2, or a missing
        // key (getInt gives 0 then, which enables X scaling), is handled only by the branches
        // below.
        chart.setScaleEnabled(false);
        if(arguments.getInt("setScaleEnabled") == -1) {
            chart.setScaleEnabled(false);
        } else if(arguments.getInt("setScaleEnabled") == 0) {
            chart.setScaleXEnabled(true);
        } else if(arguments.getInt("setScaleEnabled") == 1) {
            chart.setScaleYEnabled(true);
        } else if(arguments.getInt("setScaleEnabled") == 2) {
            chart.setScaleEnabled(true);
        }
        // Touch and legend stay off unless the Bundle turns them on.
        chart.setTouchEnabled(arguments.getBoolean("setTouchEnabled", false));
        chart.setNoDataText(ToolsRes.getString(R.string.no_data_available));
        Legend l = chart.getLegend();
        l.setEnabled(arguments.getBoolean("setLegendEnabled", false));
        l.isEnabled();
        chart.getDescription().setEnabled(false);
        chart.getAxisRight().setEnabled(false);
    }

    private class StatSpentTimeAsyncTask extends AsyncTask<Void, Void, ScatterData>
    {
        XAxis xAxis;
        YAxis yAxis;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // apply styling
            xAxis = mChart.getXAxis();
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            // X values are hours, so labels are rounded and get an " h" suffix, e.g. 7.4 is shown
            // as the rounded value followed by " h".
            xAxis.setValueFormatter(new IAxisValueFormatter() {
                @Override
                public String getFormattedValue(float value, AxisBase axis) {
                    return Strings.roundInt(value)+" h" ;
                }

                @Override
                public int getDecimalDigits() {
                    return 0;
                }
            });
            yAxis = mChart.getAxisLeft();
            yAxis.setAxisMinimum(yAxis.getAxisMinimum());
            // Y values are turnover amounts, formatted as prices.
            yAxis.setValueFormatter(new IAxisValueFormatter() {
                @Override
                public String getFormattedValue(float value, AxisBase axis) {
                    return Strings.viewPrice(((double)value * 1.0)) ;
                }

                @Override
                public int getDecimalDigits() {
                    return 2;
                }
            });
        }
        @Override
        protected ScatterData doInBackground(Void... params)
        {
                // Runs off the UI thread, so the three database singletons are queried here, once
                // for the report and then twice for each row.
                rtimes = StatsDb.getInstance().get_report_spent_time(date_start, date_end, arguments.getInt("seller_id"));
                // x: spent time in hours, y: turnover
                ArrayList<Entry> yVals1 = new ArrayList<Entry>();
                if(rtimes.size() > 0) {
                    for (FdvContentValues r : rtimes) {
                        // Asks for one user's order totals in the same date range and for the same
                        // seller, and uses only the first returned row.
                        List<FdvContentValues> totals = OrdersDb.getInstance().get_average_totals(Const.ORD.common_states, date_start, date_end, arguments.getInt("seller_id"), r.getAsInteger("usr_id"), 0, false);
                        if (totals.size() > 0) {
                            // The display setting picks the total with or without tax.
                            Double f = totals.get(0).getAsDouble(Const.DISPLAY.is_ttc() ? "total_ttc" : "total_ht");
                            // Spent time is stored in seconds, so it is divided by 3600 to give
                            // hours on the x axis, e.g. 5400 s gives 1.5 before rounding; the
                            // turnover is rounded to 2 decimals for y.
                            yVals1.add(new Entry(Strings.round(r.getAsDouble("spent_time") / 3600).floatValue(), Strings.round(f, 2).floatValue()));
                            // total_amount is put on the row here, or as 0 when no totals exist.
                            // The table reads it later.
                            r.put("total_amount", f);
                        } else {
                            // A user with no totals is still plotted, at turnover 0, and still
                            // gets a table row.
                            yVals1.add(new Entry(Strings.round(r.getAsDouble("spent_time") / 3600).floatValue(), 0));
                            r.put("total_amount", 0d);
                        }
                        // The name is set only when the user is found; otherwise the table cell
                        // reads a missing printable_name.
                        FdvContentValues u = UsersDb.getInstance().get_single(r.getAsInteger("usr_id"));
                        if(u != null) {
                            r.put("printable_name", u.getAsString("printable_name"));
                        }

                    }
                }

                // All points go into one black circle data set with value labels off; the legend
                // that would show its label is off by default.
                ScatterDataSet d1 = new ScatterDataSet(yVals1, "DS");
                d1.setColor(ToolsRes.getColor(R.color.black));
                d1.setDrawValues(false);
                d1.setScatterShape(ScatterChart.ScatterShape.CIRCLE);
                d1.setScatterShapeSize(8f);

                ArrayList<IScatterDataSet> sets = new ArrayList<IScatterDataSet>();
                sets.add(d1);
                return new ScatterData(sets);
        }

        @Override
        protected void onPostExecute(ScatterData result)
        {
            // An empty result clears the chart so that its no-data text from setUpChart is shown
            // instead of empty axes.
            if(result.getEntryCount() > 0) {
                mChart.setData(result);
            } else {
                mChart.clear();
            }
            // Columns are user, time, turnover and yield, with widths 30, 30, 20 and 20.
            tableView = new TableView(4);
            tableView.setSize(0, 30);
            tableView.setSize(1, 30);
            tableView.setSize(2, 20);
            tableView.setSize(3, 20);
            tableView.addHeadCell(0, ToolsRes.getString(R.string.user));
            tableView.addHeadCell(1, ToolsRes.getString(R.string.time));
            tableView.addHeadCell(2, ToolsRes.getString(R.string.turnover));
            tableView.addHeadCell(3, ToolsRes.getString(R.string.yield));

            if(rtimes.size() > 0) {
                int line = 0;
                for (final FdvContentValues r : rtimes) {
                    TextView tv = new TextView(MainApplication.getAppContext());
                    tv.setText(r.getAsString("printable_name"));
                    tv.setTextColor(ToolsRes.getColor(R.color.txt_color));
                    // Tapping a name opens UserFragment with the row's usr_id as "id"; the row is
                    // declared final so this listener can capture it.
                    tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Bundle b = new Bundle();
                            b.putInt("id", r.getAsInteger("usr_id"));
                            FragmentsSupervisor.add(UserFragment.class, b);
                        }
                    });
                    tableView.addCellView(line, 0, tv, 1);

                    // The time cell shows the seconds turned into a time string, and passes the
                    // raw seconds as a float.
                    tableView.addCell(line, 1, Strings.convert_seconds_to_time(Strings.round(r.getAsDouble("spent_time")).intValue()), 19, 1, r.getAsDouble("spent_time").floatValue());
                    tableView.addCell(line, 2, Strings.viewPrice(r.getAsDouble("total_amount")), 5, 1, r.getAsDouble("total_amount").floatValue());
                    // Yield is turnover per hour: total_amount divided by hours, e.g. 300 over
                    // 7200 s (2 h) gives 150.
                    Double yield = r.getAsDouble("total_amount")/(r.getAsDouble("spent_time")/3600);
                    tableView.addCell(line, 3, ToolsRes.getString(R.string.x_yield, Strings.viewPrice(yield)), 5, 1, yield.floatValue());

                    line++;
                }
            }

            // The x axis starts at 0 and ends 2 hours past the largest point, e.g. a maximum of
            // 7.5 h gives an axis up to 9.5.
            xAxis.setAxisMaximum(result.getXMax() + 2f);
            xAxis.setAxisMinimum(0f);
            mChart.animateXY(3000, 3000);
            // Called last, so graph already holds the filled chart and tableView is complete when
            // the listener receives this instance.
            mInterface.OnStatSpentTimeAsyncTaskFinished(StatSpentTimeDisplay.this);
        }
    }

    /**
     * Implemented by the owner to learn when the chart and table are ready to be shown.
     */
    public interface StatSpentTimeAsyncTaskInterface{
        void OnStatSpentTimeAsyncTaskFinished(StatSpentTimeDisplay p);
    }

    /**
     * True when the report returned at least one row; it reads rtimes, which the task assigns, so
     * it belongs after the callback.
     */
    public Boolean has_data(){
        return rtimes.size() > 0;
    }
}
