/*
 * Builds a four-column table comparing order totals for the current period with the two periods
 * before it, and can add the same three periods one year earlier. The constructor reads filters
 * from a Bundle and calls init, which labels the columns and starts TurnoverAsyncTask. The task
 * works out each period's start and end on a background thread and queries OrdersDb once per
 * column, or twice per column with last-year figures. On the UI thread it then fills the rows and
 * attaches the table to the given layout, so nothing appears in that layout until every query has
 * finished.
 */
package com.raltedor.components.display;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;

import com.raltedor.R;
import com.raltedor.includes.Const;
import com.raltedor.includes.orders.OrdersDb;
import com.raltedor.includes.other.ConfigDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.ToolsRes;
import com.raltedor.views.TableView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CatalogDisplay {
    /**
     * Container that receives the finished table; it is only touched in onPostExecute, after all
     * queries have run.
     */
    ViewGroup layout;
    private TableView table;
    /**
     * Period key read by both init and the task; it stays "year" when the Bundle has none or names
     * a key missing from Const.STATS.periods.
     */
    private String period = "year";
    /**
     * usr_id and seller_id are passed unchanged to every get_average_totals call; each is 0 when
     * absent from the Bundle.
     */
    private int usr_id = 0;
    private int seller_id = 0;
    /**
     * When true the task runs three extra queries and the table gets a last-year row.
     */
    private boolean show_last_year = false;

    /**
     * args must not be null, because containsKey is called on it, but every key is optional. The
     * table is built and the query task is started from here.
     */
    public CatalogDisplay(ViewGroup layout, Bundle args){
        this.layout = layout;
        if(args.containsKey("period") && Const.STATS.periods.containsKey(args.getString("period"))) this.period = args.getString("period");
        if(args.containsKey("seller_id")) this.seller_id = args.getInt("seller_id");
        if(args.containsKey("show_last_year")) this.show_last_year = args.getBoolean("show_last_year");
        if(args.containsKey("usr_id")) this.usr_id = args.getInt("usr_id");
        this.init();
    }

    /**
     * Derives the header labels for the current, previous and before-previous period, sets up the
     * table, then starts the background task; the rows are filled later in onPostExecute.
     */
    private void init(){
        String current_label = "", m_1_label = "", m_2_label = "";
        SimpleDateFormat sdf;
        Calendar calendar;
        // A period not handled below leaves all three labels empty.
        switch (this.period){
            case "year":
                sdf = new SimpleDateFormat("yyyy", Locale.getDefault());
                calendar = Calendar.getInstance();
                calendar.setTime(new Date());
                current_label = sdf.format(calendar.getTime());
                // Steps back one year at a time, so for a current year Y the headers read Y, Y-1
                // and Y-2.
                calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - 1);
                m_1_label = sdf.format(calendar.getTime());
                calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - 1);
                m_2_label = sdf.format(calendar.getTime());
                break;
            case "half":
                current_label = ToolsRes.getString(R.string.semester);
                m_1_label = ToolsRes.getString(R.string.semester_n_1);
                m_2_label = ToolsRes.getString(R.string.semester_n_2);
                break;
            case "quarter":
                current_label = ToolsRes.getString(R.string.quarter);
                m_1_label = ToolsRes.getString(R.string.quarter_n_1);
                m_2_label = ToolsRes.getString(R.string.quarter_n_2);
                break;
            case "month":
                sdf = new SimpleDateFormat("MMMM", Locale.getDefault());
                calendar = Calendar.getInstance();
                calendar.setTime(new Date());
                current_label = sdf.format(calendar.getTime());
                // Moving to day 1 first stops the lenient Calendar from overflowing: on March 31,
                // stepping to February would give February 31, which normalizes back into March
                // and repeats the current label. A month index of -1 in January rolls back to
                // December of the year before.
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) - 1);
                m_1_label = sdf.format(calendar.getTime());
                calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) - 1);
                m_2_label = sdf.format(calendar.getTime());
                break;
            case "week":
                sdf = new SimpleDateFormat("w", Locale.getDefault());
                calendar = Calendar.getInstance();
                calendar.setTime(new Date());
                // Week number follows the default locale's week rules and gets a fixed prefix; the
                // same field is stepped back one week for each earlier column.
                current_label = "Semaine " + sdf.format(calendar.getTime());
                calendar.set(Calendar.WEEK_OF_YEAR, calendar.get(Calendar.WEEK_OF_YEAR) - 1);
                m_1_label = "Semaine " + sdf.format(calendar.getTime());
                calendar.set(Calendar.WEEK_OF_YEAR, calendar.get(Calendar.WEEK_OF_YEAR) - 1);
                m_2_label = "Semaine " + sdf.format(calendar.getTime());
                break;
            case "day":
                sdf = new SimpleDateFormat("E", Locale.getDefault());
                calendar = Calendar.getInstance();
                calendar.setTime(new Date());
                current_label = sdf.format(calendar.getTime());
                // add carries into the previous month or year, so the day before the first of a
                // month resolves correctly.
                calendar.add(Calendar.DAY_OF_YEAR, -1);
                m_1_label = sdf.format(calendar.getTime());
                calendar.add(Calendar.DAY_OF_YEAR, -1);
                m_2_label = sdf.format(calendar.getTime());
                break;
            default:
                break;
        }

        // Column 0 holds the row labels, so its header is empty; columns 1 to 3 line up with
        // current, m_1 and m_2 in the task. All four columns get the same size of 25.
        this.table = new TableView(4);
        this.table.setSize(0, 25);
        this.table.setSize(1, 25);
        this.table.setSize(2, 25);
        this.table.setSize(3, 25);
        this.table.addHeadCell(0, "");
        this.table.addHeadCell(1, Strings.ucfirst(current_label));
        this.table.addHeadCell(2, Strings.ucfirst(m_1_label));
        this.table.addHeadCell(3, Strings.ucfirst(m_2_label));

        // The table stays detached from layout until onPostExecute adds it.
        TurnoverAsyncTask turnover_task = new TurnoverAsyncTask();
        turnover_task.execute();
    }

    /**
     * Runs up to six OrdersDb queries off the UI thread, then renders them. It reads the enclosing
     * period, filters and table directly.
     */
    private class TurnoverAsyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Each list is read in onPostExecute through element 0, so each query must return at least
         * one row. The last-year lists stay null unless show_last_year is set.
         */
        List<FdvContentValues> current = null;
        List<FdvContentValues> m_1 = null;
        List<FdvContentValues> m_2 = null;
        List<FdvContentValues> current_last_year = null;
        List<FdvContentValues> m_1_last_year = null;
        List<FdvContentValues> m_2_last_year = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // c_start becomes midnight on the first day of the current period.
            Calendar c_start = Calendar.getInstance();
            c_start.setTime(new Date());
            switch(period){
                // default falls through to "day", so an unknown period starts at today's midnight.
                default:
                case "day":
                    break;
                case "week":
                    // The locale's first day of week anchors the week.
                    c_start.set(Calendar.DAY_OF_WEEK, c_start.getFirstDayOfWeek());
                    break;
                case "month":
                    c_start.set(Calendar.DAY_OF_MONTH, 1);
                    break;
                case "quarter":
                    // Integer division rounds the zero-based month down to its quarter: August (7)
                    // gives 7 / 3 * 3 = 6, which is July.
                    int quarter_start = c_start.get(Calendar.MONTH) / 3 * 3;
                    // Day 1 is set before the month so that a day such as 31 cannot overflow into
                    // the month after the target.
                    c_start.set(Calendar.DAY_OF_MONTH, 1);
                    c_start.set(Calendar.MONTH, quarter_start);
                    break;
                case "half":
                    // August (7) gives 7 / 6 * 6 = 6, so the half starts in July; May (4) gives 0,
                    // which is January.
                    int half_start = c_start.get(Calendar.MONTH) / 6 * 6;
                    c_start.set(Calendar.DAY_OF_MONTH, 1);
                    c_start.set(Calendar.MONTH, half_start);
                    break;
                case "year":
                    c_start.set(Calendar.DAY_OF_YEAR, 1);
                    break;
            }
            c_start.set(Calendar.HOUR_OF_DAY, 0);
            c_start.set(Calendar.MINUTE, 0);
            c_start.set(Calendar.SECOND, 0);

            // c_end becomes the last second of the current period; with no matching case it stays
            // on today.
            Calendar c_end = Calendar.getInstance();
            c_end.setTime(new Date());
            switch(period){
                case "day":
                    break;
                case "week":
                    c_end.set(Calendar.DAY_OF_WEEK, c_end.getFirstDayOfWeek());
                    // The first day of the week plus six days gives the week's last day.
                    c_end.add(Calendar.DAY_OF_WEEK, 6);
                    break;
                case "month":
                    c_end.set(Calendar.DAY_OF_MONTH, c_end.getActualMaximum(Calendar.DAY_OF_MONTH));
                    break;
                case "half":
                    c_end.set(Calendar.DAY_OF_MONTH, 1);
                    // Takes the month from c_start, which already holds the half's first month: 6
                    // gives (1 + 1) * 6 - 1 = 11, December, and 0 gives 5, June.
                    c_end.set(Calendar.MONTH, (c_start.get(Calendar.MONTH) / 6 + 1) * 6 - 1);
                    c_end.set(Calendar.DAY_OF_MONTH, c_end.getActualMaximum(Calendar.DAY_OF_MONTH));
                    break;
                case "quarter":
                    c_end.set(Calendar.DAY_OF_MONTH, 1);
                    // Uses c_end's own month to reach the last month of its quarter: August (7)
                    // gives (2 + 1) * 3 - 1 = 8, September.
                    c_end.set(Calendar.MONTH, (c_end.get(Calendar.MONTH) / 3 + 1) * 3 - 1);
                    c_end.set(Calendar.DAY_OF_MONTH, c_end.getActualMaximum(Calendar.DAY_OF_MONTH));
                    break;
                case "year":
                    c_end.set(Calendar.DAY_OF_YEAR, c_end.getActualMaximum(Calendar.DAY_OF_YEAR));
                    break;
            }
            c_end.set(Calendar.HOUR_OF_DAY, 23);
            c_end.set(Calendar.MINUTE, 59);
            c_end.set(Calendar.SECOND, 59);

            // Column 1: orders in Const.ORD.finalize_states between the two bounds, filtered by
            // seller_id and usr_id.
            current = OrdersDb.getInstance().get_average_totals(Const.ORD.finalize_states, c_start.getTime(), c_end.getTime(), seller_id, usr_id, 0, true);
            if(show_last_year) {
                // The bounds are saved and restored because the period shift below must start from
                // the current-period bounds, not from the year-earlier ones.
                Date start_time = c_start.getTime(), end_time = c_end.getTime();
                c_start.add(Calendar.YEAR, -1);
                c_end.add(Calendar.YEAR, -1);
                current_last_year = OrdersDb.getInstance().get_average_totals(Const.ORD.finalize_states, c_start.getTime(), c_end.getTime(), seller_id, usr_id, 0, true);
                c_start.setTime(start_time);
                c_end.setTime(end_time);
            }

            // Moves both bounds back one period for column 2.
            switch(period){
                case "day":
                    c_start.add(Calendar.DAY_OF_YEAR, -1);
                    c_end.add(Calendar.DAY_OF_YEAR, -1);
                    break;
                case "week":
                    c_start.add(Calendar.WEEK_OF_YEAR, -1);
                    c_end.add(Calendar.WEEK_OF_YEAR, -1);
                    break;
                case "month":
                    c_start.add(Calendar.MONTH, -1);
                    c_end.add(Calendar.MONTH, -1);
                    // Calendar.add clamps the day to the shorter month, so an end of April 30
                    // lands on March 30; resetting to the month's maximum gives March 31. The
                    // quarter, half and year cases repeat this for the same reason.
                    c_end.set(Calendar.DAY_OF_MONTH, c_end.getActualMaximum(Calendar.DAY_OF_MONTH));
                    break;
                case "quarter":
                    c_start.add(Calendar.MONTH, -3);
                    c_end.add(Calendar.MONTH, -3);
                    c_end.set(Calendar.DAY_OF_MONTH, c_end.getActualMaximum(Calendar.DAY_OF_MONTH));
                    break;
                case "half":
                    c_start.add(Calendar.MONTH, -6);
                    c_end.add(Calendar.MONTH, -6);
                    c_end.set(Calendar.DAY_OF_MONTH, c_end.getActualMaximum(Calendar.DAY_OF_MONTH));
                    break;
                case "year":
                    c_start.add(Calendar.YEAR, -1);
                    c_end.add(Calendar.YEAR, -1);
                    c_end.set(Calendar.DAY_OF_YEAR, c_end.getActualMaximum(Calendar.DAY_OF_YEAR));
                    break;
            }

            m_1 = OrdersDb.getInstance().get_average_totals(Const.ORD.finalize_states, c_start.getTime(), c_end.getTime(), seller_id, usr_id, 0, true);
            if (show_last_year) {
                Date start_time = c_start.getTime(), end_time = c_end.getTime();
                c_start.add(Calendar.YEAR, -1);
                c_end.add(Calendar.YEAR, -1);
                m_1_last_year = OrdersDb.getInstance().get_average_totals(Const.ORD.finalize_states, c_start.getTime(), c_end.getTime(), seller_id, usr_id, 0, true);
                c_start.setTime(start_time);
                c_end.setTime(end_time);
            }

            // The same shift again, from the m_1 bounds to the period before them, for column 3.
            switch(period){
                case "day":
                    c_start.add(Calendar.DAY_OF_YEAR, -1);
                    c_end.add(Calendar.DAY_OF_YEAR, -1);
                    break;
                case "week":
                    c_start.add(Calendar.WEEK_OF_YEAR, -1);
                    c_end.add(Calendar.WEEK_OF_YEAR, -1);
                    break;
                case "month":
                    c_start.add(Calendar.MONTH, -1);
                    c_end.add(Calendar.MONTH, -1);
                    c_end.set(Calendar.DAY_OF_MONTH, c_end.getActualMaximum(Calendar.DAY_OF_MONTH));
                    break;
                case "quarter":
                    c_start.add(Calendar.MONTH, -3);
                    c_end.add(Calendar.MONTH, -3);
                    c_end.set(Calendar.DAY_OF_MONTH, c_end.getActualMaximum(Calendar.DAY_OF_MONTH));
                    break;
                case "half":
                    c_start.add(Calendar.MONTH, -6);
                    c_end.add(Calendar.MONTH, -6);
                    c_end.set(Calendar.DAY_OF_MONTH, c_end.getActualMaximum(Calendar.DAY_OF_MONTH));
                    break;
                case "year":
                    c_start.add(Calendar.YEAR, -1);
                    c_end.add(Calendar.YEAR, -1);
                    c_end.set(Calendar.DAY_OF_YEAR, c_end.getActualMaximum(Calendar.DAY_OF_YEAR));
                    break;
            }

            m_2 = OrdersDb.getInstance().get_average_totals(Const.ORD.finalize_states, c_start.getTime(), c_end.getTime(), seller_id, usr_id, 0,  true);
            if(show_last_year) {
                Date start_time = c_start.getTime(), end_time = c_end.getTime();
                c_start.add(Calendar.YEAR, -1);
                c_end.add(Calendar.YEAR, -1);
                m_2_last_year = OrdersDb.getInstance().get_average_totals(Const.ORD.finalize_states, c_start.getTime(), c_end.getTime(), seller_id, usr_id, 0, true);
                c_start.setTime(start_time);
                c_end.setTime(end_time);
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Leaves the table untouched if the task was cancelled.
            if(isCancelled()) return;
            // row counts the filled rows, so skipping the margin row leaves no gap before the
            // last-year row.
            int row = 0;
            table.addCell(row, 0, ToolsRes.getString(R.string.turnover_ordered));
            // Each cell shows the first result row's total_ttc, formatted as a price and
            // right-aligned.
            table.addCell(row, 1, Strings.viewPrice(current.get(0).getAsDouble("total_ttc")), Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            table.addCell(row, 2, Strings.viewPrice(m_1.get(0).getAsDouble("total_ttc")), Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            table.addCell(row, 3, Strings.viewPrice(m_2.get(0).getAsDouble("total_ttc")), Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            row++;
            // The margin row shows unless the config flag is false; when the flag is unset it
            // defaults to true.
            if(ConfigDb.getBoolean("fdv_usr_show_marge", true)) {
                table.addCell(row, 0, ToolsRes.getString(R.string.gross_margin));
                table.addCell(row, 1, Strings.viewPrice(current.get(0).getAsDouble("marge")), Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                table.addCell(row, 2, Strings.viewPrice(m_1.get(0).getAsDouble("marge")), Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                table.addCell(row, 3, Strings.viewPrice(m_2.get(0).getAsDouble("marge")), Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                row++;
            }

            // Only shown when show_last_year is set, the only case in which these lists were
            // filled.
            if(show_last_year) {
                table.addCell(row, 0, ToolsRes.getString(R.string.turnover_last_year));
                table.addCell(row, 1, Strings.viewPrice(current_last_year.get(0).getAsDouble("total_ttc")), Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                table.addCell(row, 2, Strings.viewPrice(m_1_last_year.get(0).getAsDouble("total_ttc")), Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                table.addCell(row, 3, Strings.viewPrice(m_2_last_year.get(0).getAsDouble("total_ttc")), Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            }

            // Because the table is added only here, the layout stays empty while the queries run.
            layout.addView(table.getView());
        }
    }
}
