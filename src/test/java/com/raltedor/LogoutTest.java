package com.raltedor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import com.raltedor.auth.AuthenticatorActivity;
import com.raltedor.components.MenuElement;
import com.raltedor.host.Host;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class LogoutTest extends AppCase {

	@Test
	public void logoutAsksThenLoginOpensHomeWithoutFirstSync() throws Exception {
		MainActivity home = firstStart();
		ListView menu = home.findViewById(R.id.menu_level1);
		int logout = waitFor(() -> {
			for (int i = 0; i < menu.getCount(); i++)
				if (((MenuElement) menu.getItemAtPosition(i)).getName().equals(home.getString(R.string.logout)))
					return i;
			return null;
		});

		menu.performItemClick(menu.getAdapter().getView(logout, null, menu), logout, logout);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.confirm_logout), shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.idle();
		assertFalse(home.isFinishing());

		menu.performItemClick(menu.getAdapter().getView(logout, null, menu), logout, logout);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertTrue(home.isFinishing());
		Activity auth = next(home);
		assertTrue(auth instanceof AuthenticatorActivity);
		assertEquals(EMAIL, ((TextView) auth.findViewById(R.id.accountName)).getText().toString());

		type(auth, R.id.accountPassword, PASSWORD);
		click(auth, R.id.submit);
		Activity again = next(auth);
		assertTrue(again instanceof MainActivity);
		assertFalse(again.isFinishing());
		assertEquals(0, Host.runRequestedSyncs());
	}
}
