package com.raltedor.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the SyncAdapter to Android's sync manager, which binds this service to run a sync. A
 * single adapter is shared by every binding.
 */
public class SyncService extends Service {

	private static SyncAdapter syncAdapter = null;
	private static final Object lock = new Object();

	@Override
	public void onCreate() {
		super.onCreate();
		synchronized (lock) {
			if (syncAdapter == null) {
				syncAdapter = new SyncAdapter(getApplicationContext(), true);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return syncAdapter.getSyncAdapterBinder();
	}
}
