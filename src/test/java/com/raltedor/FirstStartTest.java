package com.raltedor;

import static org.junit.Assert.*;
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
import android.os.Process;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.raltedor.auth.AuthenticatorActivity;
import com.raltedor.auth.FirstsyncActivity;
import com.raltedor.auth.TenantActivity;
import com.raltedor.host.Host;
import com.raltedor.includes.Const;
import com.raltedor.sync.SyncService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class FirstStartTest extends AppCase {

	@Test
	public void tenantLoginFirstSyncThenHome() throws Exception {
		// the system's battery state, which FirstsyncActivity reads
		MainApplication.getAppContext().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
		Activity login = next(Host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN)));
		assertTrue(login instanceof AuthenticatorActivity);
		Activity tenant = next(login);
		assertTrue(tenant instanceof TenantActivity);

		type(tenant, R.id.token, "nope");
		click(tenant, R.id.submit);
		waitFor(() -> ShadowToast.getTextOfLatestToast());
		assertNull(Host.follow(tenant));

		type(tenant, R.id.token, TENANT);
		click(tenant, R.id.submit);
		Activity auth = next(tenant);
		assertEquals("Démo Distribution", ((TextView) auth.findViewById(R.id.tenantName)).getText().toString());

		click(auth, R.id.submit);
		assertNotNull(((TextView) auth.findViewById(R.id.accountName)).getError());

		type(auth, R.id.accountName, EMAIL);
		type(auth, R.id.accountPassword, "wrong");
		click(auth, R.id.submit);
		waitFor(() -> auth.findViewById(R.id.submit).isEnabled());
		assertEquals(auth.getString(R.string.bad_password), ShadowToast.getTextOfLatestToast());
		assertNull(Host.follow(auth));

		type(auth, R.id.accountPassword, PASSWORD);
		click(auth, R.id.submit);
		List<String> shown = new ArrayList<>();
		Activity home = syncLaunching(next(auth), shown);
		assertTrue(shown.toString(), shown.contains("Vérification des données"));
		assertTrue(home instanceof MainActivity);
		assertNotNull(home.findViewById(R.id.drawer_layout));
		assertFalse(home.isFinishing());
		assertTrue(count("prd_products") > 0);
	}

	/**
	 * Runs the sync that the app requested and meanwhile launches, as the system does, the activity
	 * that the app starts on top (Host.sync launches none before the sync ends); puts in `shown` the
	 * progress texts that FirstsyncActivity shows while on top. Returns the activity on top.
	 */
	@SuppressWarnings("unchecked")
	private static Activity syncLaunching(Activity top, List<String> shown) throws Exception {
		Account account = AccountManager.get(top).getAccountsByType(Const.ACCOUNT_TYPE)[0];
		ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(Robolectric.buildService(SyncService.class).create().get()
				.onBind(new Intent("android.content.SyncAdapter")));
		CountDownLatch done = new CountDownLatch(1);
		ShadowBinder.setCallingUid(Process.SYSTEM_UID);
		adapter.startSync(new ISyncContext.Stub() {
			@Override
			public void sendHeartbeat() {
			}

			@Override
			public void onFinished(SyncResult r) {
				done.countDown();
			}
		}, Const.SYNC_AUTHORITY, account, new Bundle());
		ShadowBinder.reset();
		while (!done.await(20, TimeUnit.MILLISECONDS)) {
			Host.idle();
			Intent next = shadowOf(top).getNextStartedActivity();
			if (next == null)
				continue;
			// the system creates the one on top only
			shadowOf(top).clearNextStartedActivities();
			Activity a = top = Host.launch((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next);
			if (a instanceof FirstsyncActivity)
				((TextView) a.findViewById(R.id.msg_sync)).addTextChangedListener(new TextWatcher() {
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}

					public void afterTextChanged(Editable s) {
						if (!a.isFinishing())
							shown.add(s.toString());
					}
				});
		}
		Host.idle();
		return top;
	}
}
