package com.raltedor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.raltedor.host.Host;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.reports.CheckInDb;
import com.raltedor.includes.tools.NotificationTools;
import com.raltedor.sync.LocationService;
import com.raltedor.sync.PingService;

import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

public class SyncReceiversTest extends AppCase {

	@Test
	public void broadcastsDoWhatTheReceiversSay() throws Exception {
		firstStart();
		Application app = (Application) MainApplication.getAppContext();
		ShadowApplication shadow = shadowOf(app);
		started(shadow);

		// boot: both services start
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Host.idle();
		List<String> services = started(shadow);
		assertTrue(services.contains(PingService.class.getName()));
		assertTrue(services.contains(LocationService.class.getName()));

		// power and network changes are passed on under the app's own actions
		app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.idle();
		assertEquals(Intent.ACTION_POWER_CONNECTED, relayed(shadow, "com.raltedor.PowerReceiver"));
		assertEquals(ConnectivityManager.CONNECTIVITY_ACTION, relayed(shadow, "com.raltedor.NetworkReceiver"));

		// the check-in notification: "no" refuses the visit, "yes" confirms it and opens its report
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		int refused = checkin(), confirmed = checkin();
		int n1 = NotificationTools.show(112, refused, 0, 0, "Check-in", "Visite ?");
		int n2 = NotificationTools.show(112, confirmed, 0, 0, "Check-in", "Visite ?");
		Notification.Action[] actions = shadowOf(nm).getNotification(n1).actions;
		actions[1].actionIntent.send();
		Host.idle();
		assertEquals(-1, SqlFactory.scalarInt("select rck_confirmed from rp_checkin where rck_id=" + refused));
		assertNull(shadowOf(nm).getNotification(n1));
		shadowOf(nm).getNotification(n2).actions[0].actionIntent.send();
		Host.idle();
		assertEquals(1, SqlFactory.scalarInt("select rck_confirmed from rp_checkin where rck_id=" + confirmed));
		assertNull(shadowOf(nm).getNotification(n2));
		Intent report = shadow.getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), report.getComponent().getClassName());
		assertEquals(confirmed, report.getBundleExtra("extras").getInt("checkin_id"));
	}

	/** A check-in to confirm, as LocationService records one after a visit. */
	private static int checkin() {
		ContentValues c = new ContentValues();
		c.put("rck_usr_id", 101);
		c.put("rck_author_id", 10);
		c.put("rck_date_start", "2026-01-06 09:00:00");
		c.put("rck_date_end", "2026-01-06 09:40:00");
		c.put("rck_latitude", 45.76);
		c.put("rck_longitude", 4.83);
		c.put("rck_confirmed", 0);
		c.put("rck_date_created", "2026-01-06 09:40:00");
		return CheckInDb.getInstance().add_row(c);
	}

	private static List<String> started(ShadowApplication shadow) {
		List<String> l = new ArrayList<>();
		for (Intent i = shadow.getNextStartedService(); i != null; i = shadow.getNextStartedService())
			l.add(i.getComponent().getClassName());
		return l;
	}

	/** The system action that the app's broadcast `action` passed on last. */
	private static String relayed(ShadowApplication shadow, String action) {
		String old = null;
		for (Intent i : shadow.getBroadcastIntents())
			if (action.equals(i.getAction()))
				old = i.getStringExtra("old_action");
		return old;
	}
}
