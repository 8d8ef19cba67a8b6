package com.raltedor;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import com.raltedor.fragments.StatsFragment;
import com.raltedor.host.Host;
import com.raltedor.includes.tools.Strings;
import com.raltedor.views.DateFilterView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class StatsTest extends AppCase {

	static final String DEVELOPMENT = "#ff8172";

	@Test
	public void reportsTimeSpentPipeline() throws Exception {
		firstStart();

		// Visit reports: the customer visit of 15 days ago, 1 h 05 at the customer's
		StatsFragment stats = open(StatsFragment.class, menu("62"));
		LinearLayout content = (LinearLayout) stats.getView().findViewById(R.id.content);
		ViewGroup filters = (ViewGroup) stats.getView().findViewById(R.id.content_filter);
		String visit = "Catégorie\nNombre de rapports\nTemps de visite\nDéveloppement\n1\n1h05\n";
		waitFor(() -> texts(content).endsWith(visit));
		List<String> pie = drawn(content.getChildAt(0));
		assertTrue(pie.toString(), pie.contains(DEVELOPMENT) && pie.contains("100,0 %"));

		// The last 7 days hold none; 20 to 10 days ago holds it
		period(filters, -7, 0);
		assertEquals("Du " + day(-7) + "  - au " + day(0) + " ", texts(filters).split("\n")[1]);
		waitFor(() -> texts(content).isEmpty() && content.getChildCount() == 1);
		assertEquals("[Aucune donnée disponible]", drawn(content.getChildAt(0)).toString());
		period(filters, -20, -10);
		waitFor(() -> texts(content).endsWith(visit));

		// The seller of that customer
		clickText(filters, "Tous les vendeurs");
		AlertDialog sellers = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Martin Julie", sellers.getListView().getAdapter().getItem(1));
		sellers.getListView().performItemClick(null, 1, 1);
		Host.idle();
		waitFor(() -> texts(content).endsWith(visit));
		assertTrue(drawn(content.getChildAt(0)).contains(DEVELOPMENT));

		// This week: from its Monday to its Sunday
		DateFilterView dates = (DateFilterView) filters.getChildAt(1);
		assertTrue(dates.performClick());
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
		Host.idle();
		assertEquals(Calendar.MONDAY, dates.getDateStart().get(Calendar.DAY_OF_WEEK));
		assertEquals(Calendar.SUNDAY, dates.getDateEnd().get(Calendar.DAY_OF_WEEK));
		assertTrue(dates.getDateEnd().after(dates.getDateStart()));

		// Time spent: the two check-ins, against the customers' turnover
		StatsFragment spent = open(StatsFragment.class, menu("63"));
		LinearLayout times = (LinearLayout) spent.getView().findViewById(R.id.content);
		String table = waitFor(() -> times.getChildCount() > 1 ? texts(times) : null);
		assertTrue(table, table.contains("\nCommercial\nTemps\nChiffre d'affaires\nRendement\nBoulangerie Durand\n1h05\n"));
		assertTrue(table, table.contains("\nLeroy Distribution\n1h20\n"));
		assertEquals(2, drawn(times.getChildAt(0)).stream().filter("#000000"::equals).count());

		// Pipeline: the two quotes, by their signing rate (8: 7 to 10, 5: 4 to 6)
		StatsFragment pipeline = open(StatsFragment.class, menu("61"));
		LinearLayout quotes = (LinearLayout) pipeline.getView().findViewById(R.id.content);
		waitFor(() -> quotes.getChildCount() > 0);
		List<String> points = drawn(quotes.getChildAt(0));
		String success = String.format("#%06x", stats.getResources().getColor(R.color.success) & 0xffffff);
		String alert = String.format("#%06x", stats.getResources().getColor(R.color.alert) & 0xffffff);
		assertEquals(points.toString(), 1, points.stream().filter(success::equals).count());
		assertEquals(points.toString(), 1, points.stream().filter(alert::equals).count());
	}

	/** The arguments the Statistics menu gives a section. */
	private static Bundle menu(String section) {
		Calendar cal = Calendar.getInstance();
		Bundle bundle = new Bundle();
		cal.add(Calendar.MONTH, -8);
		bundle.putSerializable("date_start", cal.getTime());
		cal.setTime(new Date());
		cal.add(Calendar.MONTH, 4);
		bundle.putSerializable("date_end", cal.getTime());
		bundle.putInt("setScaleEnabled", -1);
		bundle.putBoolean("setLegendEnabled", true);
		bundle.putBoolean("setTouchEnabled", false);
		bundle.putString("6", section);
		return bundle;
	}

	/** Picks a custom period, from and to a number of days from today, in the date range picker. */
	private static void period(ViewGroup filters, int from, int to) {
		View filter = filters.getChildAt(1);
		assertTrue(filter instanceof DateFilterView);
		assertTrue(filter.performClick());
		AlertDialog periods = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Période personnalisée", periods.getListView().getAdapter().getItem(8).toString());
		periods.getListView().performItemClick(null, 8, 8);
		Host.idle();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		List<DatePicker> dates = new ArrayList<>();
		pickers(picker.getWindow().getDecorView(), dates);
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, from);
		dates.get(0).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		c = Calendar.getInstance();
		c.add(Calendar.DATE, to);
		dates.get(1).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		assertTrue(picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
		Host.idle();
	}

	private static void pickers(View v, List<DatePicker> out) {
		if (v instanceof DatePicker)
			out.add((DatePicker) v);
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				pickers(((ViewGroup) v).getChildAt(i), out);
	}

	private static String day(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, days);
		return Strings.convertDateJavaToFR(c.getTime(), false);
	}

	/** What a chart draws: its texts, and the colour ("#rrggbb") of each slice or point. */
	private static List<String> drawn(View chart) {
		List<String> out = new ArrayList<>();
		Canvas canvas = new Canvas(Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				out.add(text);
			}

			@Override
			public void drawArc(RectF oval, float start, float sweep, boolean center, Paint paint) {
				if (paint.getStyle() == Paint.Style.FILL)
					out.add(String.format("#%06x", paint.getColor() & 0xffffff));
			}

			@Override
			public void drawCircle(float x, float y, float radius, Paint paint) {
				out.add(String.format("#%06x", paint.getColor() & 0xffffff));
			}
		};
		chart.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		chart.layout(0, 0, 800, 400);
		chart.draw(canvas);
		return out;
	}
}
