package com.raltedor;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.raltedor.auth.AuthenticatorActivity;
import com.raltedor.auth.FirstsyncActivity;
import com.raltedor.auth.TenantActivity;
import com.raltedor.host.Host;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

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
		assertNull(Host.follow(auth));

		MainActivity home = login(auth);
		assertNotNull(home.findViewById(R.id.drawer_layout));
		assertFalse(home.isFinishing());
		assertTrue(count("prd_products") > 0);
	}
}
