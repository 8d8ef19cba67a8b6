package com.raltedor;

import static org.junit.Assert.*;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.raltedor.auth.AuthenticatorActivity;
import com.raltedor.auth.FirstsyncActivity;
import com.raltedor.auth.TenantActivity;
import com.raltedor.host.Host;
import com.raltedor.includes.Const;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class FirstStartTest extends AppCase {

	@Test
	public void tenantLoginFirstSyncThenHome() throws Exception {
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
	 * Runs the sync that the app requested, launching meanwhile the activity that the app starts on
	 * top; puts in `shown` the progress texts that FirstsyncActivity shows while on top. Returns the
	 * activity on top.
	 */
	private static Activity syncLaunching(Activity first, List<String> shown) throws Exception {
		Activity[] top = {first};
		Host.sync(AccountManager.get(first).getAccountsByType(Const.ACCOUNT_TYPE)[0], () -> {
			Activity a = Host.follow(top[0]);
			if (a == null)
				return;
			top[0] = a;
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
		});
		return top[0];
	}
}
