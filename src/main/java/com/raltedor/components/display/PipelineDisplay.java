package com.raltedor.components.display;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.raltedor.MainApplication;
import com.raltedor.R;
import com.raltedor.includes.Const;
import com.raltedor.includes.other.StatsDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.Tools;
import com.raltedor.includes.tools.ToolsRes;
import com.github.mikephil.charting.charts.ScatterChart;
import com.github.mikephil.charting.components.AxisBase;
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

/**
 * Shows the pipeline: the quotes (state 28) by the period they are expected to be signed, with
 * their amount, one series per signing rate tier (StatsDb.get_pipeline). The arguments supply
 * date_start, date_end, period, seller_id and the optional setScaleEnabled, setTouchEnabled and
 * setLegendEnabled.
 */
public class PipelineDisplay
{
    private Bundle arguments;
    private StatPipelineAsyncTaskInterface mInterface;
    private LinearLayout graph;
    private ScatterChart mChart;
    // Periods in the order of their expected date; the x value of a point is its index here.
    private List<String> periods = new ArrayList<String>();

    public PipelineDisplay(Bundle arguments, StatPipelineAsyncTaskInterface mInterface)
    {
        this.arguments = arguments;
        this.mInterface = mInterface;
        this.mChart = new ScatterChart(MainApplication.getAppContext(), null);
        this.mChart.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Tools.dip(400)));
        this.graph = new LinearLayout(MainApplication.getAppContext());
        this.graph.addView(this.mChart);
        StatSpentTimeDisplay.setUpChart(this.mChart, this.arguments);

        new StatPipelineAsyncTask().execute();
    }

    public LinearLayout getView()
    {
        return graph;
    }

    private class StatPipelineAsyncTask extends AsyncTask<Void, Void, ScatterData>
    {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            XAxis xAxis = mChart.getXAxis();
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setValueFormatter(new IAxisValueFormatter() {
                @Override
                public String getFormattedValue(float value, AxisBase axis) {
                    int i = Math.round(value);
                    return (i >= 0 && i < periods.size()) ? periods.get(i) : "";
                }

                @Override
                public int getDecimalDigits() {
                    return 0;
                }
            });
            YAxis yAxis = mChart.getAxisLeft();
            yAxis.setValueFormatter(new IAxisValueFormatter() {
                @Override
                public String getFormattedValue(float value, AxisBase axis) {
                    return Strings.viewPrice((double) value);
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
            List<FdvContentValues> rows = StatsDb.getInstance().get_pipeline(
                    (Date) arguments.getSerializable("date_start"),
                    (Date) arguments.getSerializable("date_end"),
                    arguments.getString("period", "month"),
                    arguments.getInt("seller_id"));

            // Tier 1 is a rate of 7 to 10, tier 2 of 4 to 6 and tier 3 of 0 to 3.
            List<ArrayList<Entry>> tiers = new ArrayList<ArrayList<Entry>>();
            for (int i = 0; i < 3; i++) tiers.add(new ArrayList<Entry>());

            for (FdvContentValues row : rows) {
                if (!periods.contains(row.getAsString("period")))
                    periods.add(row.getAsString("period"));
                tiers.get(row.getAsInteger("tiers_percent") - 1).add(new Entry(
                        periods.indexOf(row.getAsString("period")),
                        Strings.round(row.getAsDouble(Const.DISPLAY.is_turnover_ttc() ? "total_ttc" : "total_ht"), 2).floatValue()));
            }

            String[] labels = {"7 - 10", "4 - 6", "0 - 3"};
            int[] colors = {R.color.success, R.color.alert, R.color.error};
            ArrayList<IScatterDataSet> sets = new ArrayList<IScatterDataSet>();
            for (int i = 0; i < 3; i++) {
                ScatterDataSet set = new ScatterDataSet(tiers.get(i), labels[i]);
                set.setColor(ToolsRes.getColor(colors[i]));
                set.setDrawValues(false);
                set.setScatterShape(ScatterChart.ScatterShape.CIRCLE);
                set.setScatterShapeSize(10f);
                sets.add(set);
            }
            return new ScatterData(sets);
        }

        @Override
        protected void onPostExecute(ScatterData result)
        {
            if (result.getEntryCount() > 0) {
                mChart.getXAxis().setAxisMinimum(-1f);
                mChart.getXAxis().setAxisMaximum(periods.size());
                mChart.setData(result);
            } else {
                mChart.clear();
            }
            mInterface.OnPipelineAsyncTaskFinished(PipelineDisplay.this);
        }
    }

    public interface StatPipelineAsyncTaskInterface {
        void OnPipelineAsyncTaskFinished(PipelineDisplay display);
    }
}
