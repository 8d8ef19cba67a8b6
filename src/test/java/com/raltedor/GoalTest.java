package com.raltedor;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import com.raltedor.fragments.GoalFragment;
import com.raltedor.fragments.UserFragment;
import com.raltedor.includes.Const;
import com.raltedor.includes.database.Database;
import com.raltedor.includes.other.ConfigDb;
import com.raltedor.includes.tools.Strings;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GoalTest extends AppCase {

	@Test
	public void goalsAndTurnoverByMonth() throws Exception {
		firstStart();

		// Each month of the year: what the orders made against the month's goal, then the year's
		GoalFragment goals = open(GoalFragment.class, new Bundle());
		View root = goals.getView();
		String shown = waitFor(() -> texts(root).contains("240 000,00 €") ? texts(root) : null);
		List<String> done = new ArrayList<>();
		Matcher m = Pattern.compile("\n(\\d[^\n]*€) / 20 000,00 €\n").matcher(shown);
		while (m.find())
			done.add(m.group(1));
		List<String> expected = new ArrayList<>();
		double year = 0;
		int busiest = 0;
		double most = 0;
		for (int month = 0; month < 12; month++) {
			Calendar c = Calendar.getInstance();
			c.set(Calendar.DAY_OF_MONTH, 1);
			c.set(Calendar.MONTH, month);
			expected.add(Strings.viewPrice(ordered(c, 0)));
			year += ordered(c, 0);
			if (ordered(c, 0) > most) {
				most = ordered(c, 0);
				busiest = month;
			}
		}
		assertEquals(expected, done);
		assertTrue(shown, shown.contains("\n" + Strings.viewPrice(year) + " / 240 000,00 €\n"));

		// a month left without its own goal still counts in the year's turnover
		ConfigDb.set("turnover_goal_month_" + (busiest + 1), 0.0);
		GoalFragment unset = open(GoalFragment.class, new Bundle());
		String partial = waitFor(() -> texts(unset.getView()).contains("240 000,00 €") ? texts(unset.getView()) : null);
		assertTrue(partial, partial.contains("Objectif non renseigné."));
		assertTrue(partial, partial.contains("\n" + Strings.viewPrice(year) + " / 240 000,00 €\n"));
		ConfigDb.set("turnover_goal_month_" + (busiest + 1), 20000.0);

		// A customer's turnover ordered this month and the two before
		Bundle b = new Bundle();
		b.putInt("id", 101);
		UserFragment user = open(UserFragment.class, b);
		String table = waitFor(() -> user.getView() != null && texts(user.getView().findViewById(R.id.tab_stats_content)).contains("CA commandé")
				? texts(user.getView().findViewById(R.id.tab_stats_content)) : null);
		StringBuilder months = new StringBuilder("\n");
		StringBuilder row = new StringBuilder("CA commandé\n");
		Calendar c = Calendar.getInstance();
		c.set(Calendar.DAY_OF_MONTH, 1);
		for (int i = 0; i < 3; i++, c.add(Calendar.MONTH, -1)) {
			months.append(Strings.ucfirst(new SimpleDateFormat("MMMM", Locale.getDefault()).format(c.getTime()))).append('\n');
			row.append(Strings.viewPrice(ordered(c, 101))).append('\n');
		}
		assertTrue(table, table.startsWith(months.toString() + row));
	}

	/** The orders of a month (of a customer, or all), in the states that count as turnover. */
	private static double ordered(Calendar month, int usr_id) {
		Cursor c = Database.getSqlInstance().rawQuery("select ifnull(sum(ord_total_ht), 0) from ord_orders where ord_state_id in ("
				+ Strings.join(Const.ORD.finalize_states, ",") + ") and strftime('%Y-%m', ord_date) = ? and (cast(? as integer) = 0 or ord_usr_id = ?)",
				new String[] {new SimpleDateFormat("yyyy-MM", Locale.US).format(month.getTime()), String.valueOf(usr_id), String.valueOf(usr_id)});
		c.moveToFirst();
		double total = c.getDouble(0);
		c.close();
		return total;
	}
}
