package com.raltedor.sync;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.raltedor.auth.Authenticator;
import com.raltedor.includes.tools.HttpLoader;
import com.raltedor.includes.tools.Tools;

/**
 * Started every 5 minutes by MainApplication (and at boot): tells the API that the device is
 * alive, with the same device update that opens each sync, then stops.
 */
public class PingService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		new Thread() {
			@Override
			public void run() {
				ping();
				stopSelf(startId);
			}
		}.start();
		return START_NOT_STICKY;
	}

	/**
	 * Nothing is sent before the login or without a network.
	 */
	private void ping() {
		if (Authenticator.getAccountToken().equals("") || !Tools.isConnected()) {
			return;
		}
		try {
			HttpLoader loader = new HttpLoader("/devices/", "PUT");
			loader.addParameter("version", Tools.AppVersion());
			loader.addParameter("os_version", Build.VERSION.SDK_INT);
			loader.addParameter("brand", Tools.deviceBrand());
			loader.addParameter("model", Tools.deviceModel());
			loader.loadObject();
		} catch (Exception e) {
			Tools.log("PingService : " + e.getMessage());
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
