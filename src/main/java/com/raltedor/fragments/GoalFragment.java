/*
 * Shows the seller's turnover and margin for each month of the current year against configured
 * goals, in three tables: monthly progress, running totals up to the current month, and the year's
 * total. onCreateView starts GoalAsyncTask. Its onPreExecute shows a loader and builds the tables
 * with headers and month labels. doInBackground queries each month, fills the cells and sums the
 * running totals. onPostExecute then adds the yearly row, attaches the three tables to their
 * sections and hides the loader.
 */
package com.raltedor.fragments;

import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.raltedor.MainApplication;
import com.raltedor.R;
import com.raltedor.auth.Authenticator;
import com.raltedor.components.display.GoalDisplay;
import com.raltedor.includes.Const;
import com.raltedor.includes.orders.OrdInvoicesDb;
import com.raltedor.includes.orders.OrdersDb;
import com.raltedor.includes.other.ConfigDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.Tools;
import com.raltedor.includes.tools.ToolsRes;
import com.raltedor.views.TableView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class GoalFragment extends ParentFragment {
    ScrollView layout;
    LayoutInflater inflater;
    /**
     * Reused for every month; only its first row is read.
     */
    List<FdvContentValues> month_turnover;

    public GoalFragment() {
        breadcrumb = ToolsRes.getString(R.string.turnover_goal);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        activity.refreshBreadcrumb();
        layout = (ScrollView) inflater.inflate(R.layout.fragment_goal, null, false);

        // The tables the task fills are attached to layout only in onPostExecute, so the view is
        // returned empty and filled later.
        new GoalAsyncTask().execute();

        return layout;
    }

    public class GoalAsyncTask extends AsyncTask<Void, Void, Boolean> {

        GridView list;
        LinearLayout section_progress, section_cumulated, section_annual;
        TableView table_progress, table_cumulated, table_annual;
        View pbl, pbr;
        TextView month_name_view, year_view;

        /**
         * Loop index shared by onPreExecute and doInBackground; the two loops run one after the
         * other, never at the same time.
         */
        int row_loop;

        /**
         * Running totals over the months processed so far. The cumulated table shows their value
         * at each month, and onPostExecute uses their final values for the year.
         */
        Double
                month_margin_cumulated = 0.0,
                month_turnover_cumulated = 0.0;

        Calendar cal_start;
        Calendar cal_end;

        Cursor month_margin;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Tools.showLoader("Chargement des données...");
            cal_start = Calendar.getInstance();
            cal_end = Calendar.getInstance();

            section_progress = (LinearLayout) layout.findViewById(R.id.goal_tab_progress);
            // Three columns sized 20, 40 and 40 for period, turnover and margin; the same layout
            // is repeated for all three tables.
            table_progress = new TableView(3);
            table_progress.setSize(0, 20);
            table_progress.setSize(1, 40);
            table_progress.setSize(2, 40);

            table_progress.addHeadCell(0, ToolsRes.getString(R.string.period));
            table_progress.addHeadCell(1, ToolsRes.getString(R.string.turnover));
            table_progress.addHeadCell(2, ToolsRes.getString(R.string.margin));


            section_cumulated = (LinearLayout) layout.findViewById(R.id.goal_tab_cumulated);
            table_cumulated = new TableView(3);
            table_cumulated.setSize(0, 20);
            table_cumulated.setSize(1, 40);
            table_cumulated.setSize(2, 40);

            table_cumulated.addHeadCell(0, ToolsRes.getString(R.string.period));
            table_cumulated.addHeadCell(1, ToolsRes.getString(R.string.turnover));
            table_cumulated.addHeadCell(2, ToolsRes.getString(R.string.margin));

            section_annual = (LinearLayout) layout.findViewById(R.id.goal_tab_annual);
            table_annual = new TableView(3);
            table_annual.setSize(0, 20);
            table_annual.setSize(1, 40);
            table_annual.setSize(2, 40);

            table_annual.addHeadCell(0, ToolsRes.getString(R.string.period));
            table_annual.addHeadCell(1, ToolsRes.getString(R.string.turnover));
            table_annual.addHeadCell(2, ToolsRes.getString(R.string.margin));

            // Every month gets a label in the progress table, but the cumulated table gets labels
            // only up to the current month. Calendar.MONTH is 0-based like row_loop, so in April
            // (MONTH 3) rows 0 to 3 are labelled.
            for (row_loop = 0; row_loop < 12; row_loop++) {
                month_name_view = new TextView(MainApplication.getAppContext());
                month_name_view.setGravity(Gravity.CENTER);
                month_name_view.setTextColor(getResources().getColor(R.color.txt_color_darker));
                month_name_view.setTypeface(null, Typeface.BOLD);
                month_name_view.setText(Strings.getMonth(row_loop));
                table_progress.addCellView(row_loop, 0, month_name_view, 1, Gravity.CENTER);

                month_name_view = new TextView(MainApplication.getAppContext());
                month_name_view.setGravity(Gravity.CENTER);
                month_name_view.setTextColor(getResources().getColor(R.color.txt_color_darker));
                month_name_view.setTypeface(null, Typeface.BOLD);
                month_name_view.setText(Strings.getMonth(row_loop));
                if (row_loop <= Calendar.getInstance().get(Calendar.MONTH))
                    table_cumulated.addCellView(row_loop, 0, month_name_view, 1, Gravity.CENTER);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            for (row_loop = 0; row_loop < 12; row_loop++) {

                // Both calendars restart from today on each pass, so the year is always the
                // current one. The month, time and day are all set before anything reads the
                // calendar, so Calendar resolves them together. With today the 31st and row_loop
                // 1, the day becomes 1 before the date is computed, which gives the 1st of
                // February rather than a date rolled into March.
                cal_start.setTime(new Date());
                cal_start.set(Calendar.MONTH, row_loop);
                cal_start.set(Calendar.HOUR_OF_DAY, 00);
                cal_start.set(Calendar.MINUTE, 00);
                cal_start.set(Calendar.SECOND, 00);

                cal_end.setTime(new Date());
                cal_end.set(Calendar.MONTH, row_loop);
                cal_end.set(Calendar.HOUR_OF_DAY, 23);
                cal_end.set(Calendar.MINUTE, 59);
                cal_end.set(Calendar.SECOND, 59);

                cal_start.set(Calendar.DAY_OF_MONTH, 1);
                // The end day is the last day of cal_start's month: for example 30 for row_loop 3
                // (April), or 28 or 29 for February depending on the year.
                cal_end.set(Calendar.DAY_OF_MONTH, cal_start.getActualMaximum(Calendar.DAY_OF_MONTH));

                // Config keys are 1-based: row_loop 0 reads "turnover_goal_month_1". Every month
                // adds to the cumulated turnover; a month without a positive goal only shows no
                // progress bar.
                // Facturation
                if (ConfigDb.getBoolean("fdv_ca_invoice", false))
                    month_turnover = OrdInvoicesDb.getInstance().get_average_totals(cal_start.getTime(), cal_end.getTime(), Authenticator.getSellerId(), 0, 0, false);
                else
                    month_turnover = OrdersDb.getInstance().get_average_totals(Const.ORD.finalize_states, cal_start.getTime(), cal_end.getTime(), Authenticator.getSellerId(), 0, 0, false);

                Bundle conf_turnover = new Bundle();
                // Turnover is the total_ttc or total_ht column of the first row, chosen by the
                // display setting; a missing row or a zero total records 0 and leaves the running
                // total unchanged. The rows come from invoices when fdv_ca_invoice is set,
                // otherwise from orders in the finalize states, and both sources are limited to
                // the logged-in seller.
                if (month_turnover.size() > 0 && month_turnover.get(0).getAsDouble((Const.DISPLAY.is_turnover_ttc() ? "total_ttc" : "total_ht"), 0.0) != 0) {
                    Double turnover = month_turnover.get(0).getAsDouble((Const.DISPLAY.is_turnover_ttc() ? "total_ttc" : "total_ht"));
                    conf_turnover.putDouble("total", turnover);

                    if (turnover != 0)
                        month_turnover_cumulated += turnover;
                    else
                        month_turnover_cumulated = 0.0;
                } else
                    conf_turnover.putDouble("total", 0.0);


                // showProgressBar reads the month's total and total_goal from the bundle; the
                // three flags passed with it are the same for every monthly bar.
                if (ConfigDb.getDouble("turnover_goal_month_" + (row_loop + 1)) > 0) {
                    conf_turnover.putDouble("total_goal", ConfigDb.getDouble("turnover_goal_month_" + (row_loop + 1)));
                    pbl = GoalDisplay.showProgressBar(conf_turnover, false, true, true);
                    table_progress.addCellView(row_loop, 1, pbl, 1, Gravity.CENTER);
                } else {
                    table_progress.addCell(row_loop, 1, "Objectif non renseigné.", Gravity.CENTER);
                }

                // Cumulated cells stop at the current month, matching the labels added in
                // onPreExecute. For example, turnovers of 100, 0 and 250 make the first three
                // cells read 100, 100 and 350.
                if (row_loop <= Calendar.getInstance().get(Calendar.MONTH))
                    table_cumulated.addCell(row_loop, 1, Strings.viewPrice(month_turnover_cumulated), Gravity.CENTER);


                // Margin always comes from orders, whatever fdv_ca_invoice says. A month without a
                // positive margin goal still adds to the cumulated margin.
                Bundle conf_margin = new Bundle();

                Double total_margin = 0.0;
                // Margin is the sum of the ttc or ht column over every row the profit query
                // returns for the month; the query takes the dates as formatted strings rather
                // than Date objects.
                month_margin = OrdersDb.getInstance().get_profit(null, Const.ORD.finalize_states, Strings.convertDateJavaToEN(cal_start.getTime()), Strings.convertDateJavaToEN(cal_end.getTime()), Authenticator.getSellerId());
                if (month_margin.getCount() > 0) {
                    while (month_margin.moveToNext()) {
                        total_margin += month_margin.getDouble(month_margin.getColumnIndex((Const.DISPLAY.is_turnover_ttc() ? "total_ttc" : "total_ht")));
                    }

                    conf_margin.putDouble("total", total_margin);
                    month_margin_cumulated += total_margin;
                } else
                    conf_margin.putDouble("total", 0.0);
                // Closed on every pass because the next month opens a new cursor.
                month_margin.close();

                if (ConfigDb.getDouble("margin_goal_month_" + (row_loop + 1)) > 0) {
                    conf_margin.putDouble("total_goal", ConfigDb.getDouble("margin_goal_month_" + (row_loop + 1)));
                    pbr = GoalDisplay.showProgressBar(conf_margin, false, true, true);
                    table_progress.addCellView(row_loop, 2, pbr, 1, Gravity.CENTER);
                } else {
                    table_progress.addCell(row_loop, 2, "Objectif non renseigné.", Gravity.CENTER);
                }

                if (row_loop <= Calendar.getInstance().get(Calendar.MONTH))
                    table_cumulated.addCell(row_loop, 2, Strings.viewPrice(month_margin_cumulated), Gravity.CENTER);

            }
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            year_view = new TextView(MainApplication.getAppContext());
            // cal_start still holds December of the current year from the last loop pass, so only
            // its year is used here.
            year_view.setText(new SimpleDateFormat("yyyy", Locale.getDefault()).format(cal_start.getTime()));
            year_view.setTypeface(null, Typeface.BOLD);
            year_view.setGravity(Gravity.CENTER);
            year_view.setTextColor(MainApplication.getAppContext().getResources().getColor(R.color.txt_color_darker));
            table_annual.addCellView(0, 0, year_view, 1, Gravity.CENTER);

            Bundle conf_turnover = new Bundle();
            conf_turnover.putString("period", ToolsRes.getString(R.string.by_year));
            conf_turnover.putString("period_date", new SimpleDateFormat("yyyy", Locale.getDefault()).format(cal_start.getTime()));
            // The yearly figures are the running totals after all twelve months, compared with
            // turnover_goal_year and margin_goal_year. The third flag passed to showProgressBar is
            // true only when that yearly goal is positive.
            conf_turnover.putDouble("total", month_turnover_cumulated);
            conf_turnover.putDouble("total_goal", ConfigDb.getDouble("turnover_goal_year", 0.0));

            table_annual.addCellView(0, 1, GoalDisplay.showProgressBar(conf_turnover, false, (ConfigDb.getDouble("turnover_goal_year", 0.0) > 0 ? true : false), true), 1, Gravity.CENTER);

            Bundle conf_margin = new Bundle();
            conf_margin.putString("period", ToolsRes.getString(R.string.by_year));
            conf_margin.putString("period_date", new SimpleDateFormat("yyyy", Locale.getDefault()).format(cal_start.getTime()));
            conf_margin.putDouble("total", month_margin_cumulated);
            conf_margin.putDouble("total_goal", ConfigDb.getDouble("margin_goal_year", 0.0));

            table_annual.addCellView(0, 2, GoalDisplay.showProgressBar(conf_margin, false, (ConfigDb.getDouble("margin_goal_year", 0.0) > 0 ? true : false), true), 1, Gravity.CENTER);


            // The tables are attached only now, after every cell is filled, and the loader shown
            // in onPreExecute is hidden last.
            section_progress.addView(table_progress.getView());
            section_cumulated.addView(table_cumulated.getView());
            section_annual.addView(table_annual.getView());

            Tools.hideLoader();
        }
    }
}
