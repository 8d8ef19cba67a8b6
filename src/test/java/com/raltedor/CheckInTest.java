package com.raltedor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.DatabaseUtils;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.raltedor.fragments.UserFragment;
import com.raltedor.host.Host;
import com.raltedor.includes.Const;
import com.raltedor.includes.database.Database;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.other.ConfigDb;
import com.raltedor.includes.reports.CheckInDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Strings;
import com.raltedor.sync.LocationService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class CheckInTest extends AppCase {

	@Test
	public void stayConfirmReportSync() throws Exception {
		MainActivity home = firstStart();
		assertEquals(2, count("rp_checkin"));
		yuto();
		Context app = MainApplication.getAppContext();
		Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		// At the customer's door, then away from it 16 minutes later
		shadowOf(lm).simulateLocation(fix(45.7578, 4.832));
		Host.idle();
		assertEquals("Ce client est à proximité", shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
		// The stay began 16 minutes ago: the app times it by the wall clock, which a test can't move
		String start = Strings.convertDateJavaToEN(new Date(System.currentTimeMillis() - 16 * 60000));
		ConfigDb.set("notif_time_start", start);
		ShadowSystemClock.advanceBy(Duration.ofMinutes(16));
		shadowOf(lm).simulateLocation(fix(45.7000, 4.9000));
		Host.idle();
		FdvContentValues check = CheckInDb.getInstance().get_single(3);
		assertEquals(101, (int) check.getAsInteger("usr_id"));
		assertEquals(start, check.getAsString("date_start_en"));
		assertEquals(0, (int) check.getAsInteger("confirmed"));
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		Notification ask = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Avez-vous rendu visite à Boulangerie Durand ?", ask.extras.getString(Notification.EXTRA_TEXT));

		// Yes: confirmed, and the report types open on the home screen with the check-in
		assertEquals("Oui", ask.actions[0].title);
		ask.actions[0].actionIntent.send();
		Host.idle();
		assertEquals(1, (int) CheckInDb.getInstance().get_single(3).getAsInteger("confirmed"));
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
		Activity main = Host.follow(home);
		assertTrue(main instanceof MainActivity);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals("Rapport de visite\nBoulangerie Durand\nCheck-in " + Strings.convertDateEnToFrenchTxt(start)
				+ "\nDéveloppement\nVisite client\nPrésentation\nAppel téléphonique\n", texts(popup()));
		clickText(popup(), "Appel téléphonique");
		clickText(popup(), "Suivant");
		((EditText) find(popup(), EditText.class)).setText("Commande passée sur place.");
		clickText(popup(), "Suivant");
		assertEquals(1, DatabaseUtils.longForQuery(Database.getSqlInstance(), "select count(*) from rp_report_objects join rp_reports on rpr_id = rpro_rpr_id"
				+ " where rpr_comments = ? and rpro_cls_id = 112 and rpro_obj_id_0 = 3", new String[] {"Commande passée sur place."}));

		// The check-in goes up with the next sync; the report a quarter of an hour after it was written
		Host.sync(account());
		Map<String, Object> sent = served("checkins").get(2);
		assertEquals("101", sent.get("usr_id").toString());
		assertEquals(start, sent.get("date_start_en"));
		assertEquals(2, served("reports").size());
		Database.getSqlInstance().execSQL("update rp_reports set rpr_date_created = datetime(rpr_date_created, '-16 minutes') where rpr_id = 3");
		Host.sync(account());
		Map<String, Object> report = served("reports").get(2);
		assertEquals("Commande passée sur place.", report.get("comments"));
		boolean linked = false;
		for (Map<String, Object> o : served("report_objects"))
			linked |= o.get("rpr_id").equals(report.get("id")) && o.get("cls_id").toString().equals("112") && o.get("obj_id_0").toString().equals(sent.get("id").toString());
		assertTrue(linked);

		// A visit entered by hand from the customer's sheet: back in this month from an earlier one, the
		// day stops at today; a January 31st moved to February stays in February; the visit ends after
		// it starts
		Bundle b = new Bundle();
		b.putInt("id", 101);
		UserFragment user = open(UserFragment.class, b);
		waitFor(() -> user.getView() != null);
		assertTrue(user.getView().findViewById(R.id.btn_add_task).performClick());
		Host.idle();
		clickText(popup(), "Rapport de visite");
		clickText(popup(), "Saisir temps");
		Calendar now = Calendar.getInstance();
		if (now.get(Calendar.MONTH) >= Calendar.MARCH) {
			pick(R.id.month_picker, Calendar.JANUARY);
			pick(R.id.day_picker, 1);
			pick(R.id.month_picker, now.get(Calendar.MONTH));
			assertEquals(now.get(Calendar.DAY_OF_MONTH), ((NumberPicker) popup().findViewById(R.id.day_picker)).getMaxValue());
			pick(R.id.month_picker, Calendar.JANUARY);
			pick(R.id.day_picker, 31);
			pick(R.id.month_picker, Calendar.FEBRUARY);
			assertTrue(texts(popup()), texts(popup()).contains(" février "));
			pick(R.id.month_picker, now.get(Calendar.MONTH));
		}
		assertTrue(popup().findViewById(R.id.submit).performClick());
		FdvContentValues visit = CheckInDb.getInstance().get_single(SqlFactory.scalarInt("select max(rck_id) from rp_checkin", 0));
		assertTrue(visit.toString(), visit.getAsString("date_start_en").compareTo(Strings.getCurrentDatetime()) <= 0);
		assertTrue(visit.toString(), visit.getAsString("date_end_en").compareTo(visit.getAsString("date_start_en")) > 0);
	}

	/** Turns a picker of the visit's time to a value, as a swipe of it does. */
	private static void pick(int id, int value) {
		NumberPicker picker = (NumberPicker) popup().findViewById(id);
		int old = picker.getValue();
		picker.setValue(value);
		shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
	}

	private static Location fix(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(10);
		l.setTime(System.currentTimeMillis() + SystemClock.uptimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return l;
	}

	/** Check-ins are detected in the YUTO build only: this test runs as that build. */
	static void yuto() throws Exception {
		Field f = Const.class.getField("YUTO");
		Field uf = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
		uf.setAccessible(true);
		sun.misc.Unsafe u = (sun.misc.Unsafe) uf.get(null);
		u.putObject(u.staticFieldBase(f), u.staticFieldOffset(f), Boolean.TRUE);
	}

	private static android.accounts.Account account() {
		return android.accounts.AccountManager.get(MainApplication.getAppContext()).getAccountsByType(Const.ACCOUNT_TYPE)[0];
	}
}
