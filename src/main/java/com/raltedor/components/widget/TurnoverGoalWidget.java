/*
 * Shows the current user's turnover for this month and year against goals configured in ConfigDb.
 * show inflates the widget, makes the title open GoalFragment and starts a background task.
 * Depending on fdv_ca_invoice, the task reads totals from invoices or from orders in finalised
 * states. When the task finishes it adds either progress bars or two summary tables to content,
 * depending on selected_style. The spinner in show_edit changes selected_style and saveParams
 * persists it.
 */
package com.raltedor.components.widget;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.raltedor.MainApplication;
import com.raltedor.R;
import com.raltedor.auth.Authenticator;
import com.raltedor.components.FragmentsSupervisor;
import com.raltedor.components.display.GoalDisplay;
import com.raltedor.fragments.GoalFragment;
import com.raltedor.includes.Const;
import com.raltedor.includes.orders.OrdInvoicesDb;
import com.raltedor.includes.orders.OrdersDb;
import com.raltedor.includes.other.ConfigDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.ToolsRes;
import com.raltedor.includes.users.UsersDb;
import com.raltedor.views.TableView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Widget of goal of turnover
 */
public class TurnoverGoalWidget extends Widget {

    /**
     * Display style: 0 for progress bars, 1 for tables, matching the spinner positions in
     * show_edit; any other value shows nothing. Defaults to tables.
     */
    int selected_style = 1;
    /**
     * Filled by the background task once it finishes.
     */
    LinearLayout content;

    /**
     * Constructors you have to instantiate for a correct management of widgets
     * in dashboard and the display
     */
    public TurnoverGoalWidget() {
        init("TurnoverGoalWidget");
    }

    public TurnoverGoalWidget(String alias) {
        init("TurnoverGoalWidget", alias);
    }

    /**
     * Initialisation of properties to defaults values
     */
    @Override
    public void initialize() {
        this.name = "Objectifs de chiffre d'affaires";
        this.description = "Affiche l'évolution de l'objectif à atteindre.";
    }

    /**
     * Load params of widget
     */
    @Override
    protected void loadParams() {
        // The current field value serves as the default, so a widget with no saved style keeps
        // style 1.
        selected_style = pref.getInt("turnover_widget_selected_style", selected_style);
    }

    /**
     * Save params of widget
     */
    @Override
    public void saveParams() {
        super.saveParams();
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("turnover_widget_selected_style", selected_style);
        editor.commit();
    }

    /**
     * Show the widget
     */
    @Override
    public LinearLayout show(LayoutInflater inflater) {
        layout = (LinearLayout) inflater.inflate(R.layout.widget, null, false);
        layout.setTag(R.string.TAG_INSTANCE, this);

        TextView title = (TextView) layout.findViewById(R.id.title);
        title.setText(name);
        // Tapping the title opens the goals screen with an empty bundle.
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentsSupervisor.add(GoalFragment.class, new Bundle());
            }
        });

        content = (LinearLayout) layout.findViewById(R.id.content);

        // Runs the queries off the UI thread; results are added to content in onPostExecute.
        new TurnoverGoalAsyncTask().execute();

        return layout;
    }

    /**
     * doInBackground stores totals and goals in the two bundles and goal_todo, and onPostExecute
     * reads them on the UI thread. Keys left unset when no totals are found make Bundle.getDouble
     * return 0.0.
     */
    private class TurnoverGoalAsyncTask extends AsyncTask<Void, Void, Void> {
        Bundle month_bundle, year_bundle;
        double goal_todo;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            month_bundle = new Bundle();
            year_bundle = new Bundle();

            Calendar calendar = Calendar.getInstance();
            // Labels for the progress bars: the full month name in the default locale, and the
            // year number.
            month_bundle.putString("period", ToolsRes.getString(R.string.goal_month));
            month_bundle.putString("period_date", new SimpleDateFormat("MMMM", Locale.getDefault()).format(calendar.getTime()));

            year_bundle.putString("period", ToolsRes.getString(R.string.goal_year));
            year_bundle.putString("period_date", "" + calendar.get(Calendar.YEAR));

            // calendar becomes today at 00:00:00 and calendar2 today at 23:59:59; the day fields
            // are widened below to cover the whole month and then the whole year.
            Date now = new Date();
            calendar.setTime(now);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);

            Calendar calendar2 = Calendar.getInstance();
            calendar2.setTime(now);
            calendar2.set(Calendar.HOUR_OF_DAY, 23);
            calendar2.set(Calendar.MINUTE, 59);
            calendar2.set(Calendar.SECOND, 59);

            // A user with no seller id is queried as seller 0.
            Integer seller_id = UsersDb.getInstance().get_seller_id(Authenticator.getUserId());
            if (seller_id == null)
                seller_id = 0;

            List<FdvContentValues> totals_month = null, totals_year = null;
            // When fdv_ca_invoice is true, turnover comes from invoices; otherwise it comes from
            // orders whose state is in Const.ORD.finalize_states.
            if (ConfigDb.getBoolean("fdv_ca_invoice", false)) {
                // Month range runs from the first day at 00:00:00 to the last day at 23:59:59; in
                // February of a leap year calendar2 moves to the 29th.
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar2.set(Calendar.DAY_OF_MONTH, calendar2.getActualMaximum(Calendar.DAY_OF_MONTH));
                totals_month = OrdInvoicesDb.getInstance().get_average_totals(calendar.getTime(), calendar2.getTime(), seller_id, 0, 0, true);

                // The year range reuses the same calendars, from day 1 of the year to its last
                // day, 365 or 366.
                calendar.set(Calendar.DAY_OF_YEAR, 1);
                calendar2.set(Calendar.DAY_OF_YEAR, calendar2.getActualMaximum(Calendar.DAY_OF_YEAR));
                totals_year = OrdInvoicesDb.getInstance().get_average_totals(calendar.getTime(), calendar2.getTime(), seller_id, 0, 0, true);
            } else {
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar2.set(Calendar.DAY_OF_MONTH, calendar2.getActualMaximum(Calendar.DAY_OF_MONTH));
                totals_month = OrdersDb.getInstance().get_average_totals(Const.ORD.finalize_states, calendar.getTime(), calendar2.getTime(), seller_id, 0, 0, true);

                calendar.set(Calendar.DAY_OF_YEAR, 1);
                calendar2.set(Calendar.DAY_OF_YEAR, calendar2.getActualMaximum(Calendar.DAY_OF_YEAR));
                totals_year = OrdersDb.getInstance().get_average_totals(Const.ORD.finalize_states, calendar.getTime(), calendar2.getTime(), seller_id, 0, 0, true);
            }

            // Null results leave both bundles without totals or goals, so the widget shows zeros
            // or the no-goal message.
            if (totals_year == null || totals_month == null)
                return null;

            // Only the first row of each result is used.
            if (totals_month.size() > 0 && totals_year.size() > 0) {
                Date currentDate = new Date();
                Calendar calendar3 = Calendar.getInstance();
                calendar3.setTime(currentDate);
                // Calendar.MONTH is zero-based, so adding 1 gives 1 to 12, matching the keys
                // turnover_goal_month_1 to turnover_goal_month_12.
                int currentMonth = calendar3.get(Calendar.MONTH) + 1;

                Double previousMonthVolumeGoal = 0.0;
                // Sums the goals from the current month back to January; in March it adds the
                // goals of months 3, 2 and 1.
                for (int i = currentMonth; i != 0; i--) {
                    previousMonthVolumeGoal += ConfigDb.getDouble("turnover_goal_month_" + i);
                }

                // The display setting decides whether the tax-inclusive or the tax-exclusive total
                // is read.
                month_bundle.putDouble("total", totals_month.get(0).getAsDouble(Const.DISPLAY.is_turnover_ttc() ? "total_ttc" : "total_ht"));
                month_bundle.putDouble("total_goal", ConfigDb.getDouble("turnover_goal_month_" + currentMonth));
                month_bundle.putDouble("total_goal_last_monthes", previousMonthVolumeGoal);

                year_bundle.putDouble("total", totals_year.get(0).getAsDouble(Const.DISPLAY.is_turnover_ttc() ? "total_ttc" : "total_ht"));
                year_bundle.putDouble("total_goal", ConfigDb.getDouble("turnover_goal_year"));

                // Remaining yearly amount, which turns negative once the year's total passes the
                // goal: goal 100000 with total 120000 gives -20000.
                goal_todo = year_bundle.getDouble("total_goal") - year_bundle.getDouble("total");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (selected_style == 0) {
                boolean at_least_one = false;
                // A bar appears only for a positive goal; if neither goal is positive, a no-goal
                // message is shown instead.
                if (month_bundle.getDouble("total_goal") > 0) {
                    LinearLayout elLinearLayout = GoalDisplay.showProgressBar(month_bundle, true, true, true);
                    content.addView(elLinearLayout);
                    at_least_one = true;
                }
                if (year_bundle.getDouble("total_goal") > 0) {
                    LinearLayout elLinearLayout = GoalDisplay.showProgressBar(year_bundle, true, true, true);
                    content.addView(elLinearLayout);
                    at_least_one = true;
                }
                if (!at_least_one) {
                    TextView tv = (TextView) Const.main_activity.getLayoutInflater().inflate(R.layout.text, null);
                    tv.setText(ToolsRes.getString(R.string.no_goal_defined));
                    content.addView(tv);
                }
            } else if (selected_style == 1) {
                // First table: a label column, month total, year total and remaining yearly goal.
                TableView table = new TableView(5);
                table.setSize(0, 25);
                table.setSize(1, 25);
                table.setSize(2, 25);
                table.setSize(3, 25);

                table.addHeadCell(0, "");
                table.addHeadCell(1, ToolsRes.getString(R.string.widget_turnover_month_done));
                table.addHeadCell(2, ToolsRes.getString(R.string.widget_turnover_year_done));
                table.addHeadCell(3, ToolsRes.getString(R.string.widget_goal_todo));

                table.addCell(0, 0, ToolsRes.getString(Const.DISPLAY.is_turnover_ttc() ?
                        R.string.widget_turnover_ttc : R.string.widget_turnover_ht), Gravity.CENTER);

                table.addCell(0, 1, Strings.viewPrice(month_bundle.getDouble("total")), Gravity.CENTER);
                table.addCell(0, 2, Strings.viewPrice(year_bundle.getDouble("total")), Gravity.CENTER);
                table.addCell(0, 3, Strings.viewPrice(goal_todo), Gravity.CENTER);

                content.addView(table.getView());

                // Second table: this month's goal, the cumulative goal since January, and the
                // yearly goal.
                TableView table2 = new TableView(4);
                table2.setSize(0, 20);
                table2.setSize(1, 20);
                table2.setSize(2, 20);
                table2.setSize(3, 20);

                table2.addHeadCell(0, "");
                table2.addHeadCell(1, ToolsRes.getString(R.string.widget_goal_month));
                table2.addHeadCell(2, ToolsRes.getString(R.string.widget_goal_done));
                table2.addHeadCell(3, ToolsRes.getString(R.string.widget_goal_year));

                table2.addCell(0, 0, ToolsRes.getString(R.string.widget_goal_headline), Gravity.CENTER);

                table2.addCell(0, 1, Strings.viewPrice(month_bundle.getDouble("total_goal")), Gravity.CENTER);
                table2.addCell(0, 2, Strings.viewPrice(month_bundle.getDouble("total_goal_last_monthes")), Gravity.CENTER);
                table2.addCell(0, 3, Strings.viewPrice(year_bundle.getDouble("total_goal")), Gravity.CENTER);

                content.addView(table2.getView());
            }
        }
    }

    /**
     * Show the edit_layout
     */
    @Override
    public LinearLayout show_edit(LayoutInflater inflater) {
        super.show_edit(inflater);

        // This layout holds a spinner whose item position maps directly to selected_style.
        LinearLayout edit_layout = (LinearLayout) inflater.inflate(R.layout.widget_el_goal, null, false);

        //Styles spinner
        Spinner spinner = (Spinner) edit_layout.findViewById(R.id.goal_styles);

        List<String> elements = new ArrayList<>();
        elements.add(ToolsRes.getString(R.string.progress_bar));
        elements.add(ToolsRes.getString(R.string.table));

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(MainApplication.getAppContext(), R.layout.simple_spinner_item, elements);

        dataAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
        // getPosition of the element at index selected_style returns that same index; a stored
        // style outside 0 to 1 makes elements.get throw IndexOutOfBoundsException.
        spinner.setSelection(dataAdapter.getPosition(elements.get(selected_style)));

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Persists the choice at once; the content already shown is not redrawn here.
                selected_style = pos;
                saveParams();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Falls back to progress bars without saving.
                selected_style = 0;
            }
        });

        LinearLayout widget_more = (LinearLayout) layout.findViewById(R.id.content_more);
        widget_more.addView(edit_layout);

        return layout;
    }

}
