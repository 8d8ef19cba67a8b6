// Stand-in for the host's part that Robolectric leaves out: the activity manager, which launches
// the activity that the app starts (and skips onStart/onResume once onCreate has called finish()),
// and the sync manager, which binds the app's sync service and has its adapter perform a sync
// that the app requested (ContentResolver.requestSync).
package com.raltedor.host;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import com.raltedor.MainApplication;
import com.raltedor.includes.Const;
import com.raltedor.sync.SyncService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class Host {

	private Host() {
	}

	/** Launches an activity as the system does. */
	public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).create();
		if (!c.get().isFinishing())
			c.start().postCreate(null).resume().visible();
		idle();
		return c.get();
	}

	/**
	 * Launches the activity that `from` started last, which the user sees on top (the others it
	 * started are not created), or returns null when it started none.
	 */
	@SuppressWarnings("unchecked")
	public static Activity follow(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null)
			return null;
		shadowOf(from).clearNextStartedActivities();
		try {
			return launch((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The device's state that the app reads: its id, and on charge (the sticky battery broadcast). */
	public static void boot() {
		Settings.Secure.putString(MainApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID, "5a1e5d3f09c2b7e4");
		MainApplication.getAppContext().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the syncs the app has requested since the last call; returns how many ran. */
	public static int runRequestedSyncs() throws Exception {
		int ran = 0;
		for (Account account : AccountManager.get(MainApplication.getAppContext()).getAccountsByType(Const.ACCOUNT_TYPE)) {
			ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, Const.SYNC_AUTHORITY, true);
			if (status.syncRequests == 0)
				continue;
			status.syncRequests = 0;
			sync(account);
			ran++;
		}
		return ran;
	}

	/** Binds the sync service and has its adapter perform one sync for the account. */
	public static SyncResult sync(Account account) throws Exception {
		return sync(account, null);
	}

	/** As sync(account), running `step` on the main thread each time it idles while the sync runs. */
	public static SyncResult sync(Account account, Runnable step) throws Exception {
		ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(Robolectric.buildService(SyncService.class).create().get()
				.onBind(new Intent("android.content.SyncAdapter")));
		final CountDownLatch done = new CountDownLatch(1);
		final SyncResult[] result = new SyncResult[1];
		// the adapter takes start calls from the system only
		ShadowBinder.setCallingUid(Process.SYSTEM_UID);
		adapter.startSync(new ISyncContext.Stub() {
			@Override
			public void sendHeartbeat() {
			}

			@Override
			public void onFinished(SyncResult r) {
				result[0] = r;
				done.countDown();
			}
		}, Const.SYNC_AUTHORITY, account, new Bundle());
		ShadowBinder.reset();
		long end = System.currentTimeMillis() + 300000;
		while (!done.await(20, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) {
			idle();
			if (step != null)
				step.run();
		}
		idle();
		return result[0];
	}
}
