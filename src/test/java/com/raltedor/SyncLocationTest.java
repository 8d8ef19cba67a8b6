package com.raltedor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.raltedor.host.Host;
import com.raltedor.includes.Const;
import com.raltedor.sync.LocationService;
import com.raltedor.sync.PingService;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

public class SyncLocationTest extends AppCase {

	@Test
	public void positionsAreRecordedAndSentAndThePingReachesTheApi() throws Exception {
		firstStart();
		Application app = (Application) MainApplication.getAppContext();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
		long now = System.currentTimeMillis();
		shadowOf(lm).simulateLocation(fix(45.7640, 4.8357, 10, now));
		// 2 m further: not recorded
		shadowOf(lm).simulateLocation(fix(45.76402, 4.8357, 10, now + 60000));
		// 5 km further, ten minutes later: a new position
		shadowOf(lm).simulateLocation(fix(45.7640, 4.9000, 12, now + 600000));
		Host.idle();
		assertEquals(2, count("location where loc_exported=0"));

		// the next sync sends them, once
		Account account = AccountManager.get(app).getAccountsByType(Const.ACCOUNT_TYPE)[0];
		Host.sync(account);
		int i = api.received.indexOf("/devices/locations/");
		assertEquals(45.764, Double.parseDouble(((Map<?, ?>) api.received.get(i + 1)).get("latitude").toString()), 1e-6);
		assertEquals(4.9, Double.parseDouble(((Map<?, ?>) api.received.get(i + 2)).get("longitude").toString()), 1e-6);
		assertEquals(0, count("location where loc_exported=0"));

		// the alarm MainApplication set starts PingService, which tells the API the device is alive
		for (Map<String, Object> d : api.rows("devices"))
			d.remove("date_last_call");
		shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
		Intent ping = shadowOf(app).getNextStartedService();
		while (!ping.getComponent().getClassName().equals(PingService.class.getName()))
			ping = shadowOf(app).getNextStartedService();
		Robolectric.buildService(PingService.class, ping).create().startCommand(0, 1);
		waitFor(() -> api.rows("devices").stream().anyMatch(d -> d.get("date_last_call") != null));
	}

	private static Location fix(double lat, double lng, float accuracy, long time) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(accuracy);
		l.setTime(time);
		l.setElapsedRealtimeNanos(time * 1000000);
		return l;
	}
}
