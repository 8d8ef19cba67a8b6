/*
 * Shows a margin goal widget that compares this month's and this year's turnover against goals
 * stored in ConfigDb, as progress bars or as two summary tables. show() inflates the frame, keeps
 * its content area in a field and starts MarginGoalAsyncTask. doInBackground queries OrdersDb and
 * fills month_bundle, year_bundle and goal_todo, and onPostExecute reads them on the UI thread and
 * adds views to content. selected_style, kept in preferences by loadParams and saveParams, picks
 * the rendering, and the edit view's spinner changes and saves it.
 */
package com.raltedor.components.widget;

import android.content.SharedPreferences;
import android.database.Cursor;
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
import com.raltedor.includes.orders.OrdersDb;
import com.raltedor.includes.other.ConfigDb;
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

public class MarginGoalWidget extends Widget {
	LinearLayout content;

	/**
	 * Index into the edit spinner's entries: 0 means progress bars and 1 means tables. 1 is also
	 * the value used when nothing is saved.
	 */
	int selected_style = 1;

	public MarginGoalWidget() {
		init("MarginGoalWidget");
	}

	public MarginGoalWidget(String instance_id) {
		init("MarginGoalWidget", instance_id);
	}

	@Override
	public void initialize() {
		this.name = ToolsRes.getString(R.string.margin_goal);
		this.description = ToolsRes.getString(R.string.goal_show_evo);
	}

	@Override
	protected void loadParams() {
		selected_style = pref.getInt("margin_widget_selected_style", selected_style);
	}

	public void saveParams() {
		super.saveParams();

		// Stored under the same key that loadParams reads. apply() writes the change in the
		// background.
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("margin_widget_selected_style", selected_style);
		editor.apply();
	}

	public LinearLayout show(LayoutInflater inflater) {
		this.layout = (LinearLayout) inflater.inflate(R.layout.widget, null, false);
		this.layout.setTag(R.string.TAG_INSTANCE, this);

		TextView tv_title = (TextView) this.layout.findViewById(R.id.title);
		tv_title.setText(this.name);
		// Tapping the title opens GoalFragment with an empty Bundle.
		tv_title.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bundle params = new Bundle();
				FragmentsSupervisor.add(GoalFragment.class, params);
			}
		});

		this.content = (LinearLayout) this.layout.findViewById(R.id.content);

		MarginGoalAsyncTask margingoalasynctask = new MarginGoalAsyncTask();
		margingoalasynctask.execute();

		return this.layout;
	}

	public LinearLayout show_edit(LayoutInflater inflater) {
		super.show_edit(inflater);

		LinearLayout goal = (LinearLayout) inflater.inflate(R.layout.widget_el_goal, null, false);

		Spinner spinner = (Spinner) goal.findViewById(R.id.goal_styles);

		// The order of these entries must match the selected_style values handled in
		// onPostExecute: progress bar first, then table.
		List<String> styles = new ArrayList<String>();
		styles.add(ToolsRes.getString(R.string.progress_bar));
		styles.add(ToolsRes.getString(R.string.table));

		ArrayAdapter<String> albums_adapter = new ArrayAdapter<String>(MainApplication.getAppContext(), R.layout.simple_spinner_item, styles);
		albums_adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(albums_adapter);

		// styles.get(selected_style) relies on the saved value being 0 or 1. Any other value
		// throws IndexOutOfBoundsException here.
		spinner.setSelection(albums_adapter.getPosition(styles.get(selected_style)));
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The spinner position becomes the style and is saved at once. Nothing here
				// redraws the widget; the style is only read when MarginGoalAsyncTask next
				// finishes.
				selected_style = position;
				saveParams();
			}

			public void onNothingSelected(AdapterView<?> parent) {
				selected_style = 0;
			}
		});

		LinearLayout r_more = (LinearLayout) this.layout.findViewById(R.id.content_more);
		r_more.addView(goal);

		return this.layout;
	}

	private class MarginGoalAsyncTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Filled in doInBackground and read in onPostExecute. The month bundle holds the period
		 * label, month name, turnover total, current month goal and cumulative goal. The year
		 * bundle holds the same fields except the cumulative goal.
		 */
		Bundle month_bundle;
		Bundle year_bundle;
		/**
		 * Year goal minus year turnover, which turns negative once the year's goal is exceeded.
		 */
		double goal_todo;

		MarginGoalAsyncTask() {}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			this.month_bundle = new Bundle();
			this.year_bundle = new Bundle();

			double total_turnover = 0;
			double total_turnover_year = 0;

			Calendar calendar = Calendar.getInstance();
			Calendar calendar2 = Calendar.getInstance();

			this.month_bundle.putString("period", ToolsRes.getString(R.string.goal_month));
			this.month_bundle.putString("period_date", new SimpleDateFormat("MMMM", Locale.getDefault()).format(calendar.getTime()));
			this.year_bundle.putString("period", ToolsRes.getString(R.string.goal_year));
			this.year_bundle.putString("period_date", "" + calendar.get(Calendar.YEAR));

			// calendar becomes the start of today (00:00:00) and calendar2 the end of today
			// (23:59:59). The day fields are moved below to widen this range to the whole month,
			// and then to the whole year.
			calendar.setTime(new Date());
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar2.setTime(new Date());
			calendar2.set(Calendar.HOUR_OF_DAY, 23);
			calendar2.set(Calendar.MINUTE, 59);
			calendar2.set(Calendar.SECOND, 59);

			// The seller id is looked up for the current user but not used further
			UsersDb.getInstance().get_seller_id(Authenticator.getUserId());

			// Example: in February of a leap year getActualMaximum gives 29, so the month range
			// runs from 1 February 00:00:00 to 29 February 23:59:59.
			calendar.set(Calendar.DAY_OF_MONTH, 1);

			int max = calendar2.getActualMaximum(Calendar.DAY_OF_MONTH);
			calendar2.set(Calendar.DAY_OF_MONTH, max);

			// Somme des montants d'achats.
			Cursor cursor_orders = OrdersDb.getInstance().get_profit(null, Const.ORD.finalize_states, Strings.convertDateJavaToEN(calendar.getTime()), Strings.convertDateJavaToEN(calendar2.getTime()), Authenticator.getSellerId());

			// The month query has already received its date strings, so the calendars can now move
			// to 1 January and to the last day of the year (day 365 or 366).
			calendar.set(Calendar.DAY_OF_YEAR, 1);

			max = calendar2.getActualMaximum(Calendar.DAY_OF_YEAR);
			calendar2.set(Calendar.DAY_OF_YEAR, max);

			// Somme des montants d'achats.
			Cursor cursor_orders_year = OrdersDb.getInstance().get_profit(null, Const.ORD.finalize_states, Strings.convertDateJavaToEN(calendar.getTime()), Strings.convertDateJavaToEN(calendar2.getTime()), Authenticator.getSellerId());

			// Each row adds its total_ttc or total_ht column, chosen by
			// Const.DISPLAY.is_turnover_ttc(). With no rows, the totals stay 0.
			if (cursor_orders.getCount() > 0) {
				while (cursor_orders.moveToNext()) {
					total_turnover += cursor_orders.getDouble(cursor_orders.getColumnIndex(Const.DISPLAY.is_turnover_ttc() ? "total_ttc" : "total_ht"));
				}
			}
			if (cursor_orders_year.getCount() > 0) {
				while (cursor_orders_year.moveToNext()) {
					total_turnover_year += cursor_orders_year.getDouble(cursor_orders_year.getColumnIndex(Const.DISPLAY.is_turnover_ttc() ? "total_ttc" : "total_ht"));
				}
			}

			cursor_orders.close();
			cursor_orders_year.close();

			Calendar today = Calendar.getInstance();
			today.setTime(new Date());
			// Calendar.MONTH is zero-based, so adding 1 gives 1 to 12, matching the
			// margin_goal_month_ key suffixes.
			int month = today.get(Calendar.MONTH) + 1;

			// Adds margin_goal_month_ of the current month down to month 1, and a missing key
			// counts as 0. In March, for example, 1000 + 1200 + 800 gives 3000.
			Double month_goal_last3_last_value = 0d;
			for (int m = month; m != 0; m--) {
				month_goal_last3_last_value += ConfigDb.getDouble("margin_goal_month_" + m, 0d);
			}

			this.month_bundle.putDouble("total", total_turnover);
			// This is the current month's goal, also part of the sum above.
			this.month_bundle.putDouble("total_goal", ConfigDb.getDouble("margin_goal_month_" + month, 0d));
			this.month_bundle.putDouble("total_goal_last_monthes", month_goal_last3_last_value);
			this.year_bundle.putDouble("total", total_turnover_year);
			this.year_bundle.putDouble("total_goal", ConfigDb.getDouble("margin_goal_year", 0d));
			// Example: a year goal of 50000 with 42000 already done leaves 8000 to do.
			goal_todo = this.year_bundle.getDouble("total_goal") - this.year_bundle.getDouble("total");

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			boolean is_goal = false;

			// Style 0 adds a progress bar only for a period whose goal is above 0. When neither
			// period has a goal, a single text line says that no goal is defined.
			if (selected_style == 0) {
				TextView tv_title;

				if (month_bundle.getDouble("total_goal") > 0) {
					LinearLayout l_pb_month = GoalDisplay.showProgressBar(month_bundle, true, true, true);
					content.addView(l_pb_month);

					is_goal = true;
				}

				if (year_bundle.getDouble("total_goal") > 0) {
					LinearLayout l_pb_year = GoalDisplay.showProgressBar(year_bundle, true, true, true);
					content.addView(l_pb_year);

					is_goal = true;
				}

				if (!is_goal) {
					tv_title = (TextView) Const.main_activity.getLayoutInflater().inflate(R.layout.text, null);
					tv_title.setText(ToolsRes.getString(R.string.no_goal_defined));
					content.addView(tv_title);
				}
			} else if (selected_style == 1) {
				// Style 1 builds two tables. The first shows the month turnover, year turnover and
				// remaining year goal. The second shows the current month goal, the cumulative
				// goal from January through this month, and the year goal.
				TableView table_marges = new TableView(5);

				table_marges.setSize(0, 25);
				table_marges.setSize(1, 25);
				table_marges.setSize(2, 25);
				table_marges.setSize(3, 25);

				table_marges.addHeadCell(0, "");
				table_marges.addHeadCell(1, ToolsRes.getString(R.string.widget_margin_month_done));
				table_marges.addHeadCell(2, ToolsRes.getString(R.string.widget_margin_year_done));
				table_marges.addHeadCell(3, ToolsRes.getString(R.string.widget_goal_todo));

				// The row label says whether the totals are TTC or HT, using the same flag that
				// picked the summed column.
				table_marges.addCell(0, 0, ToolsRes.getString(Const.DISPLAY.is_turnover_ttc() ? R.string.widget_marge_ttc : R.string.widget_marge_ht), Gravity.CENTER);
				table_marges.addCell(0, 1, Strings.viewPrice(month_bundle.getDouble("total")), Gravity.CENTER);
				table_marges.addCell(0, 2, Strings.viewPrice(year_bundle.getDouble("total")), Gravity.CENTER);
				table_marges.addCell(0, 3, Strings.viewPrice(goal_todo), Gravity.CENTER);

				content.addView(table_marges.getView());

				TableView table_marges2 = new TableView(4);

				table_marges2.setSize(0, 20);
				table_marges2.setSize(1, 20);
				table_marges2.setSize(2, 20);
				table_marges2.setSize(3, 20);

				table_marges2.addHeadCell(1, "");
				table_marges2.addHeadCell(1, ToolsRes.getString(R.string.widget_goal_month));
				table_marges2.addHeadCell(2, ToolsRes.getString(R.string.widget_goal_done));
				table_marges2.addHeadCell(3, ToolsRes.getString(R.string.widget_goal_year));

				table_marges2.addCell(0, 0, ToolsRes.getString(R.string.widget_goal_headline), Gravity.CENTER);
				table_marges2.addCell(0, 1, Strings.viewPrice(month_bundle.getDouble("total_goal")), Gravity.CENTER);
				table_marges2.addCell(0, 2, Strings.viewPrice(month_bundle.getDouble("total_goal_last_monthes")), Gravity.CENTER);
				table_marges2.addCell(0, 3, Strings.viewPrice(year_bundle.getDouble("total_goal")), Gravity.CENTER);

				content.addView(table_marges2.getView());
			}
		}
	}
}
