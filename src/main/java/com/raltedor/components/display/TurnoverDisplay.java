/*
 * Builds a four-column turnover table for the current period and the two periods before it, and
 * adds it to the given layout once the figures are loaded. The constructor reads the period,
 * seller, user and last-year options from a Bundle, then init writes the column headers and starts
 * a background task. That task works out start and end instants for each period and queries
 * ordered totals (orders in the finalize states) and invoiced totals, plus the same spans one year
 * earlier when asked. Its completion step fills the rows from the first record of each result and
 * attaches the table only when every required result is non-empty.
 */
package com.raltedor.components.display;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;

import com.raltedor.R;
import com.raltedor.includes.Const;
import com.raltedor.includes.orders.OrdInvoicesDb;
import com.raltedor.includes.orders.OrdersDb;
import com.raltedor.includes.other.ConfigDb;
import com.raltedor.includes.other.RiashopSyncTasksDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.ToolsRes;
import com.raltedor.views.TableView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class TurnoverDisplay {

    ViewGroup layout;
    TableView table;
    TurnoverAsyncTask TurnoverAsyncTask;

    /**
     * Period key; stays "year" unless the Bundle supplies one that is found in the periods map.
     */
    String period = "year";
    /**
     * Zero when the Bundle omits it; both ids go unchanged to every totals query.
     */
    int usr_id = 0;
    int seller_id = 0;
    /**
     * When true, each ordered and invoiced figure is also fetched for the same span one year
     * earlier, which adds rows to the table.
     */
    boolean show_last_year = false;
    /**
     * Known period keys, used here only to validate the requested period.
     */
    HashMap<String, String> periods = Const.STATS.periods;

    /**
     * Reads each option only if its key is present, then builds the table head and starts loading;
     * the table reaches the layout later, from the task's completion step.
     */
    public TurnoverDisplay(ViewGroup l, Bundle params) {
        layout = l;

        // An unknown or missing period keeps the default, so the switches below only ever see keys
        // from the periods map.
        if (params.containsKey("period") && periods.containsKey(params.getString("period")))
            period = params.getString("period");
        if (params.containsKey("seller_id"))
            seller_id = params.getInt("seller_id");
        if (params.containsKey("show_last_year"))
            show_last_year = params.getBoolean("show_last_year");
        if (params.containsKey("usr_id"))
            usr_id = params.getInt("usr_id");

        init();
    }

    /**
     * Computes the three column labels, newest first, by formatting the current date and stepping
     * a Calendar back one period at a time, then creates the table and launches the loader. For a
     * period key the switch does not handle, the labels stay empty strings.
     */
    private void init() {

        String str_current_period = "";
        String str_current_period_m_1 = "";
        String str_current_period_m_2 = "";
        SimpleDateFormat sdf = null;
        Locale l = Locale.getDefault();
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());

        switch(period) {
            default:break;
            case "day":
                // Day labels are the locale's short weekday names: today, yesterday, then the day
                // before.
                sdf = new SimpleDateFormat("E", l);
                str_current_period = sdf.format(c.getTime());
                c.add(Calendar.DAY_OF_YEAR, -1);
                str_current_period_m_1 = sdf.format(c.getTime());
                c.add(Calendar.DAY_OF_YEAR, -1);
                str_current_period_m_2 = sdf.format(c.getTime());
                break;
            case "week":
                sdf = new SimpleDateFormat("w", l);
                str_current_period = ToolsRes.getString(R.string.week)+" "+sdf.format(c.getTime());
                // Lowering WEEK_OF_YEAR relies on the lenient Calendar: in week 1 the value 0 is
                // normalized into the last week of the previous year.
                c.set(Calendar.WEEK_OF_YEAR, (c.get(Calendar.WEEK_OF_YEAR) - 1));
                str_current_period_m_1 = ToolsRes.getString(R.string.week)+" "+sdf.format(c.getTime());
                c.set(Calendar.WEEK_OF_YEAR, (c.get(Calendar.WEEK_OF_YEAR) - 1));
                str_current_period_m_2 = ToolsRes.getString(R.string.week)+" "+sdf.format(c.getTime());
                break;
            case "month":
                sdf = new SimpleDateFormat("MMMM", l);
                str_current_period = sdf.format(c.getTime());
                // Day 1 is set first so that stepping the month back cannot overflow: on the 31st,
                // moving to a 30-day month would roll forward into the following month and repeat
                // a label.
                c.set(Calendar.DAY_OF_MONTH, 1);
                // In January MONTH becomes -1, which the lenient Calendar turns into December of
                // the previous year.
                c.set(Calendar.MONTH, (c.get(Calendar.MONTH) - 1));
                str_current_period_m_1 = sdf.format(c.getTime());
                c.set(Calendar.MONTH, (c.get(Calendar.MONTH) - 1));
                str_current_period_m_2 = sdf.format(c.getTime());
                break;
            case "quarter":
                // Quarter and half-year headers are fixed resource strings, not formatted dates.
                str_current_period = ToolsRes.getString(R.string.quarter);
                str_current_period_m_1 = ToolsRes.getString(R.string.quarter_n_1);
                str_current_period_m_2 = ToolsRes.getString(R.string.quarter_n_2);
                break;
            case "half":
                str_current_period = ToolsRes.getString(R.string.semester);
                str_current_period_m_1 = ToolsRes.getString(R.string.semester_n_1);
                str_current_period_m_2 = ToolsRes.getString(R.string.semester_n_2);
                break;
            case "year":
                // Year labels are four-digit years, current year first.
                sdf = new SimpleDateFormat("yyyy", l);
                str_current_period = sdf.format(c.getTime());
                c.set(Calendar.YEAR, (c.get(Calendar.YEAR) - 1));
                str_current_period_m_1 = sdf.format(c.getTime());
                c.set(Calendar.YEAR, (c.get(Calendar.YEAR) - 1));
                str_current_period_m_2 = sdf.format(c.getTime());
                break;
        }

        // Four equal columns: a row label column with an empty header, then the current, previous
        // and second previous period.
        table = new TableView(4);
        table.setSize(0, 25);
        table.setSize(1, 25);
        table.setSize(2, 25);
        table.setSize(3, 25);

        table.addHeadCell(0, "");
        table.addHeadCell(1, Strings.ucfirst(str_current_period));
        table.addHeadCell(2, Strings.ucfirst(str_current_period_m_1));
        table.addHeadCell(3, Strings.ucfirst(str_current_period_m_2));

        // Loading runs off the UI thread; the table head is complete before it starts, and rows
        // are only added in onPostExecute.
        TurnoverAsyncTask = new TurnoverAsyncTask();

        TurnoverAsyncTask.execute();
    }

    /**
     * Loads twelve totals lists in doInBackground and turns them into table rows in onPostExecute.
     * Every list starts null, and the last-year lists stay null when show_last_year is false.
     */
    private class TurnoverAsyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * current, m_1 and m_2 are the current, previous and second previous period; the _inv
         * lists hold invoiced totals and the _last_year lists the same span one year earlier.
         */
        List<FdvContentValues> current = null;
        List<FdvContentValues> m_1 = null;
        List<FdvContentValues> m_2 = null;
        List<FdvContentValues> current_last_year = null;
        List<FdvContentValues> m_1_last_year = null;
        List<FdvContentValues> m_2_last_year = null;
        List<FdvContentValues> current_inv_last_year = null;
        List<FdvContentValues> m_1_inv_last_year = null;
        List<FdvContentValues> m_2_inv_last_year = null;
        List<FdvContentValues> current_inv = null;
        List<FdvContentValues> m_1_inv = null;
        List<FdvContentValues> m_2_inv = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                Calendar c_start = Calendar.getInstance();
                c_start.setTime(new Date());
                // first second of the current period
                switch(period) {
                    default:break;
                    case "day":
                        break;
                    case "week":
                        // Moves to the locale's first day of the current week.
                        c_start.set(Calendar.DAY_OF_WEEK, c_start.getFirstDayOfWeek());
                        break;
                    case "month":
                        c_start.set(Calendar.DAY_OF_MONTH, 1);
                        break;
                    case "quarter":
                        // Integer division rounds the month down to the first month of its
                        // quarter, e.g. May (index 4) gives 4 / 3 * 3 = 3, April; day 1 is set
                        // before the month to avoid overflow.
                        int quarter_m = c_start.get(Calendar.MONTH) / 3 * 3;
                        c_start.set(Calendar.DAY_OF_MONTH, 1);
                        c_start.set(Calendar.MONTH, quarter_m);
                        break;
                    case "half":
                        // Same rounding by six: September (index 8) gives 8 / 6 * 6 = 6, July.
                        int half_m = c_start.get(Calendar.MONTH) / 6 * 6;
                        c_start.set(Calendar.DAY_OF_MONTH, 1);
                        c_start.set(Calendar.MONTH, half_m);
                        break;
                    case "year":
                        c_start.set(Calendar.DAY_OF_YEAR, 1);
                        break;
                }
                // Time goes to midnight for every period, so a day period runs from 00:00:00 to
                // the 23:59:59 set below on the same date.
                c_start.set(Calendar.HOUR_OF_DAY, 0);
                c_start.set(Calendar.MINUTE, 0);
                c_start.set(Calendar.SECOND, 0);

                Calendar c_end = Calendar.getInstance();
                c_end.setTime(new Date());
                // last second of the current period
                switch(period) {
                    default:break;
                    case "day":
                        break;
                    case "week":
                        c_end.set(Calendar.DAY_OF_WEEK, c_end.getFirstDayOfWeek());
                        // The last day of the week is six days after its first day.
                        c_end.add(Calendar.DAY_OF_WEEK, 6);
                        break;
                    case "month":
                        // Last day of the current month: 28, 29, 30 or 31.
                        c_end.set(Calendar.DAY_OF_MONTH, c_end.getActualMaximum(Calendar.DAY_OF_MONTH));
                        break;
                    case "half":
                        c_end.set(Calendar.DAY_OF_MONTH, 1);
                        // Last month of the half comes from c_start: index 6 gives (1 + 1) * 6 - 1
                        // = 11, December; index 0 gives 5, June. Day 1 is set before the month
                        // change so the day cannot overflow.
                        c_end.set(Calendar.MONTH, ((c_start.get(Calendar.MONTH) / 6) + 1) * 6 - 1);
                        c_end.set(Calendar.DAY_OF_MONTH, c_end.getActualMaximum(Calendar.DAY_OF_MONTH));
                        break;
                    case "quarter":
                        c_end.set(Calendar.DAY_OF_MONTH, 1);
                        // Last month of the quarter: May (index 4) gives (1 + 1) * 3 - 1 = 5,
                        // June, whose real last day is then applied.
                        c_end.set(Calendar.MONTH, ((c_end.get(Calendar.MONTH) / 3) + 1) * 3 - 1);
                        c_end.set(Calendar.DAY_OF_MONTH, c_end.getActualMaximum(Calendar.DAY_OF_MONTH));
                        break;
                    case "year":
                        // Last day of the year, 365 or 366.
                        c_end.set(Calendar.DAY_OF_YEAR, c_end.getActualMaximum(Calendar.DAY_OF_YEAR));
                        break;
                }
                c_end.set(Calendar.HOUR_OF_DAY, 23);
                c_end.set(Calendar.MINUTE, 59);
                c_end.set(Calendar.SECOND, 59);

                // ordered
                current = OrdersDb.getInstance().get_average_totals(Const.ORD.finalize_states, c_start.getTime(), c_end.getTime(), seller_id, usr_id, 0, true);
                // invoiced
                current_inv = OrdInvoicesDb.getInstance().get_average_totals(c_start.getTime(), c_end.getTime(), seller_id, usr_id, 0, true);

                // Ordered and invoiced totals for the current span are loaded just above with the
                // seller and user filters. For last year the bounds are saved as Dates, moved back
                // a year, queried and restored, once for orders and once for invoices.
                if (show_last_year) {
                    // pour l'année précédente même période
                    Date start = c_start.getTime();
                    Date end = c_end.getTime();
                    // Calendar.add clamps the day, so an end on a leap day moves to the 28th of
                    // the earlier year.
                    c_start.add(Calendar.YEAR, -1);
                    c_end.add(Calendar.YEAR, -1);

                    // ordered
                    current_last_year = OrdersDb.getInstance().get_average_totals(Const.ORD.finalize_states, c_start.getTime(), c_end.getTime(), seller_id, usr_id, 0, true);
                    // remise à l'année en cours
                    c_start.setTime(start);
                    // Restoring makes the invoice query and the next period shift start again from
                    // the current-year bounds.
                    c_end.setTime(end);

                    // invoiced
                    c_start.add(Calendar.YEAR, -1);
                    c_end.add(Calendar.YEAR, -1);
                    current_inv_last_year = OrdInvoicesDb.getInstance().get_average_totals(c_start.getTime(), c_end.getTime(), seller_id, usr_id, 0, true);
                    // remise à l'année en cours
                    c_start.setTime(start);
                    c_end.setTime(end);
                }
                // shift to the previous period
                switch(period) {
                    // For period keys outside these cases the bounds do not move.
                    default:break;
                    case "month":
                        // The start stays on day 1 after moving a month back.
                        c_start.add(Calendar.MONTH, -1);
                        c_end.add(Calendar.MONTH, -1);
                        // The end is reset to the month's real last day because add keeps the day
                        // number where it fits: an end on the 30th moved into a 31-day month would
                        // otherwise drop the 31st.
                        c_end.set(Calendar.DAY_OF_MONTH, c_end.getActualMaximum(Calendar.DAY_OF_MONTH));
                        break;
                    case "quarter":
                        // Three months back, with the same end correction: a quarter ending on the
                        // 30th becomes one ending on the 31st when the earlier quarter's last
                        // month has 31 days.
                        c_start.add(Calendar.MONTH, -3);
                        c_end.add(Calendar.MONTH, -3);
                        c_end.set(Calendar.DAY_OF_MONTH, c_end.getActualMaximum(Calendar.DAY_OF_MONTH));
                        break;
                    case "half":
                        // Six months back, again re-extending the end to the month's last day.
                        c_start.add(Calendar.MONTH, -6);
                        c_end.add(Calendar.MONTH, -6);
                        c_end.set(Calendar.DAY_OF_MONTH, c_end.getActualMaximum(Calendar.DAY_OF_MONTH));
                        break;
                    case "week":
                        // Whole weeks back keep both bounds on the same weekdays.
                        c_start.add(Calendar.WEEK_OF_YEAR, -1);
                        c_end.add(Calendar.WEEK_OF_YEAR, -1);
                        break;
                    case "day":
                        c_start.add(Calendar.DAY_OF_YEAR, -1);
                        c_end.add(Calendar.DAY_OF_YEAR, -1);
                        break;
                    case "year":
                        // A year back; setting DAY_OF_YEAR to its maximum keeps the end on the
                        // last day whether that year has 365 or 366 days.
                        c_start.add(Calendar.YEAR, -1);
                        c_end.add(Calendar.YEAR, -1);
                        c_end.set(Calendar.DAY_OF_YEAR, c_end.getActualMaximum(Calendar.DAY_OF_YEAR));
                        break;
                }
                // ordered
                m_1 = OrdersDb.getInstance().get_average_totals(Const.ORD.finalize_states, c_start.getTime(), c_end.getTime(), seller_id, usr_id, 0, true);
                // invoiced
                m_1_inv = OrdInvoicesDb.getInstance().get_average_totals(c_start.getTime(), c_end.getTime(), seller_id, usr_id, 0, true);

                // Same save, shift, query and restore for the previous period's span one year
                // earlier.
                if (show_last_year) { // pour l'année précédente même période
                    Date start = c_start.getTime();
                    Date end = c_end.getTime();
                    // ordered
                    c_start.add(Calendar.YEAR, -1);
                    c_end.add(Calendar.YEAR, -1);
                    m_1_last_year = OrdersDb.getInstance().get_average_totals(Const.ORD.finalize_states, c_start.getTime(), c_end.getTime(), seller_id, usr_id, 0, true);
                    // remise à l'année en cours
                    c_start.setTime(start);
                    c_end.setTime(end);

                    // invoiced
                    c_start.add(Calendar.YEAR, -1);
                    c_end.add(Calendar.YEAR, -1);
                    m_1_inv_last_year = OrdInvoicesDb.getInstance().get_average_totals(c_start.getTime(), c_end.getTime(), seller_id, usr_id, 0, true);
                    // remise à l'année en cours
                    c_start.setTime(start);
                    c_end.setTime(end);
                }

                // shift to the previous period
                switch(period) {
                    // Second step back, from the previous-period bounds restored above, giving the
                    // second previous period for m_2.
                    default:break;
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
                    case "week":
                        c_start.add(Calendar.WEEK_OF_YEAR, -1);
                        c_end.add(Calendar.WEEK_OF_YEAR, -1);
                        break;
                    case "day":
                        c_start.add(Calendar.DAY_OF_YEAR, -1);
                        c_end.add(Calendar.DAY_OF_YEAR, -1);
                        break;
                    case "year":
                        c_start.add(Calendar.YEAR, -1);
                        c_end.add(Calendar.YEAR, -1);
                        c_end.set(Calendar.DAY_OF_YEAR, c_end.getActualMaximum(Calendar.DAY_OF_YEAR));
                        break;
                }

                // ordered
                m_2 = OrdersDb.getInstance().get_average_totals(Const.ORD.finalize_states, c_start.getTime(), c_end.getTime(), seller_id, usr_id, 0, true);
                // invoiced
                m_2_inv = OrdInvoicesDb.getInstance().get_average_totals(c_start.getTime(), c_end.getTime(), seller_id, usr_id, 0, true);

                // Last-year span for the second previous period; after this block the calendars
                // are not used again.
                if (show_last_year) { // pour l'année précédente même période
                    Date start = c_start.getTime();
                    Date end = c_end.getTime();
                    // ordered
                    c_start.add(Calendar.YEAR, -1);
                    c_end.add(Calendar.YEAR, -1);
                    m_2_last_year = OrdersDb.getInstance().get_average_totals(Const.ORD.finalize_states, c_start.getTime(), c_end.getTime(), seller_id, usr_id, 0, true);
                    // remise à l'année en cours
                    c_start.setTime(start);
                    c_end.setTime(end);

                    // invoiced
                    c_start.add(Calendar.YEAR, -1);
                    c_end.add(Calendar.YEAR, -1);
                    m_2_inv_last_year = OrdInvoicesDb.getInstance().get_average_totals(c_start.getTime(), c_end.getTime(), seller_id, usr_id, 0, true);
                    // remise à l'année en cours
                    c_start.setTime(start);
                    c_end.setTime(end);
                }
                return true;
            } catch (Error er) {
                // Only Error subclasses are caught here and turned into a false result.
                return false;
            }

        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task adds nothing to the layout.
            if (isCancelled()) {
                return;
            }

            // All three ordered results must hold at least one record, and each cell reads only
            // the first record of its list. If this or any later check fails, the method returns
            // before the table is attached, so nothing is shown.
            if (current.size() > 0 && m_1.size() > 0 && m_2.size() > 0) {

                table.addCell(0, 0, ToolsRes.getString(R.string.turnover_ordered));
                // The column read follows the display setting: total_ttc when is_turnover_ttc is
                // true, total_ht otherwise.
                table.addCell(0, 1, Strings.viewPrice(current.get(0).getAsDouble(Const.DISPLAY.is_turnover_ttc()? "total_ttc" : "total_ht")), Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                table.addCell(0, 2, Strings.viewPrice(m_1.get(0).getAsDouble(Const.DISPLAY.is_turnover_ttc()? "total_ttc" : "total_ht")), Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                table.addCell(0, 3, Strings.viewPrice(m_2.get(0).getAsDouble(Const.DISPLAY.is_turnover_ttc()? "total_ttc" : "total_ht")), Gravity.RIGHT | Gravity.CENTER_VERTICAL);

                // Index of the last filled row; each later row uses n++ so rows stay contiguous,
                // e.g. with the margin row hidden, the last-year row lands at 1 instead of 2.
                int n = 0;

                // The margin row appears unless the configuration key is false; a missing key
                // counts as true.
                if (ConfigDb.getBoolean("fdv_usr_show_marge", true)) {
                    n = 1;
                    table.addCell(n, 0, ToolsRes.getString(R.string.gross_margin));
                    table.addCell(n, 1, Strings.viewPrice(current.get(0).getAsDouble("marge")), Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    table.addCell(n, 2, Strings.viewPrice(m_1.get(0).getAsDouble("marge")), Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    table.addCell(n, 3, Strings.viewPrice(m_2.get(0).getAsDouble("marge")), Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                }

                if (show_last_year) {
                    // An empty last-year result drops the whole table, not only this row.
                    if (current_last_year.size() > 0 && m_1_last_year.size() > 0 && m_2_last_year.size() > 0) {
                        n++;
                        table.addCell(n, 0, ToolsRes.getString(R.string.turnover_last_year));
                        table.addCell(n, 1, Strings.viewPrice(current_last_year.get(0).getAsDouble(Const.DISPLAY.is_turnover_ttc()? "total_ttc" : "total_ht")), Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                        table.addCell(n, 2, Strings.viewPrice(m_1_last_year.get(0).getAsDouble(Const.DISPLAY.is_turnover_ttc()? "total_ttc" : "total_ht")), Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                        table.addCell(n, 3, Strings.viewPrice(m_2_last_year.get(0).getAsDouble(Const.DISPLAY.is_turnover_ttc()? "total_ttc" : "total_ht")), Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    } else return;
                }

                // Invoiced rows need all three invoiced results to be non-empty.
                if (current_inv.size() > 0 && m_1_inv.size() > 0 && m_2_inv.size() > 0) {
                    n++;
                    table.addCell(n, 0, ToolsRes.getString(R.string.turnover_inv));
                    table.addCell(n, 1, Strings.viewPrice(current_inv.get(0).getAsDouble(Const.DISPLAY.is_turnover_ttc()? "total_ttc" : "total_ht")), Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    table.addCell(n, 2, Strings.viewPrice(m_1_inv.get(0).getAsDouble(Const.DISPLAY.is_turnover_ttc()? "total_ttc" : "total_ht")), Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    table.addCell(n, 3, Strings.viewPrice(m_2_inv.get(0).getAsDouble(Const.DISPLAY.is_turnover_ttc()? "total_ttc" : "total_ht")), Gravity.RIGHT | Gravity.CENTER_VERTICAL);

                    // The invoiced margin row also needs isInvLinesPurchaseAvgActive to return
                    // true.
                    if (ConfigDb.getBoolean("fdv_usr_show_marge", true) && RiashopSyncTasksDb.getInstance().isInvLinesPurchaseAvgActive()) {
                        n++;
                        table.addCell(n, 0, ToolsRes.getString(R.string.gross_margin_inv));
                        table.addCell(n, 1, Strings.viewPrice(current_inv.get(0).getAsDouble("marge")), Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                        table.addCell(n, 2, Strings.viewPrice(m_1_inv.get(0).getAsDouble("marge")), Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                        table.addCell(n, 3, Strings.viewPrice(m_2_inv.get(0).getAsDouble("marge")), Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    }

                    if (show_last_year) {
                        // Same rule as for the ordered last-year figures: any empty list stops the
                        // table from being shown.
                        if (current_inv_last_year.size() > 0 && m_1_inv_last_year.size() > 0 && m_2_inv_last_year.size() > 0) {
                            n++;
                            table.addCell(n, 0, ToolsRes.getString(R.string.turnover_inv_last_year));
                            table.addCell(n, 1, Strings.viewPrice(current_inv_last_year.get(0).getAsDouble(Const.DISPLAY.is_turnover_ttc()? "total_ttc" : "total_ht")), Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                            table.addCell(n, 2, Strings.viewPrice(m_1_inv_last_year.get(0).getAsDouble(Const.DISPLAY.is_turnover_ttc()? "total_ttc" : "total_ht")), Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                            table.addCell(n, 3, Strings.viewPrice(m_2_inv_last_year.get(0).getAsDouble(Const.DISPLAY.is_turnover_ttc()? "total_ttc" : "total_ht")), Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                        } else return;
                    }

                } else return;

                // Reached only when every required result was non-empty; the table goes into the
                // layout given to the constructor.
                layout.addView(table.getView());
            } else return;
        }
    }

}
