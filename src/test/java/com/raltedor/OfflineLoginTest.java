package com.raltedor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.raltedor.auth.Authenticator;
import com.raltedor.auth.AuthenticatorActivity;
import com.raltedor.host.Host;
import com.raltedor.includes.tools.Strings;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class OfflineLoginTest extends AppCase {

	@Test
	public void storedPasswordOnlyWithoutNetwork() throws Exception {
		firstStart();
		// the stored password is salted, not a bare MD5 that a table reverses
		assertNotEquals(Strings.md5(PASSWORD), MainApplication.getAppContext().getSharedPreferences("auth_pref", 0).getString("usr_password", ""));
		// a day later, without a network
		MainApplication.getAppContext().getSharedPreferences("auth_pref", 0).edit().putLong("last_login", 0).commit();
		// online first: a password the API refuses no longer logs in, though the tablet stored it
		served("accounts").get(0).put("password", "demo4321");
		Activity refused = next(Host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN)));
		type(refused, R.id.accountPassword, PASSWORD);
		click(refused, R.id.submit);
		waitFor(() -> refused.findViewById(R.id.submit).isEnabled());
		assertFalse(refused.isFinishing());
		assertEquals(refused.getString(R.string.bad_password), ShadowToast.getTextOfLatestToast());
		shadowOf((ConnectivityManager) MainApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Activity auth = next(Host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN)));
		assertTrue(auth instanceof AuthenticatorActivity);
		TextView email = auth.findViewById(R.id.accountName);
		assertEquals(EMAIL, email.getText().toString());
		assertFalse(email.isEnabled());

		type(auth, R.id.accountPassword, "demo4321");
		click(auth, R.id.submit);
		assertEquals(auth.getString(R.string.bad_password), ShadowToast.getTextOfLatestToast());
		assertFalse(auth.isFinishing());

		type(auth, R.id.accountPassword, PASSWORD);
		click(auth, R.id.submit);
		assertTrue(auth.isFinishing());
		assertFalse(Authenticator.needAuth());
	}
}
