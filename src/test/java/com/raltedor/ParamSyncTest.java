package com.raltedor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.raltedor.fragments.params.ParamSyncFragment;
import com.raltedor.host.Host;
import com.raltedor.includes.Const;
import com.raltedor.includes.fld.FldObjNotesDb;
import com.raltedor.includes.other.ConfigDb;
import com.raltedor.includes.tools.Strings;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

public class ParamSyncTest extends AppCase {

	@Test
	public void showsWhatWaitsAndItsButtonsSync() throws Exception {
		MainActivity home = firstStart();
		Account account = AccountManager.get(home).getAccountsByType(Const.ACCOUNT_TYPE)[0];
		// a customer added on another device, a note written here
		otherDevice("POST", "/users/", null, "firstname", "Anne", "lastname", "Roux", "email", "anne@roux.fr");
		ContentValues n = new ContentValues();
		n.put("ono_cls_id", 2);
		n.put("ono_obj_id_0", 101);
		n.put("ono_obj_id_1", 0);
		n.put("ono_obj_id_2", 0);
		n.put("ono_date_created", "2026-01-06 09:00:00");
		n.put("ono_usr_id", 10);
		n.put("ono_name", "Mienne");
		n.put("ono_content", "Rappeler lundi");
		n.put("ono_date_modified", "2026-01-06 09:00:00");
		FldObjNotesDb.getInstance().add_row(n);

		ParamSyncFragment screen = open(ParamSyncFragment.class, new Bundle());
		View v = screen.getView();
		// the objects to send, then those to receive, by class
		waitFor(() -> texts(v).contains("À recevoir\n") && texts(v).split("À recevoir\n")[1].contains("Clients\n1\n"));
		String shown = texts(v);
		assertTrue(shown.contains("Clients\n0\nAdresses"));
		assertTrue(shown.contains("Notes\n1\n"));
		assertTrue(shown.contains("Produits\n0\n"));
		assertTrue(shown.contains("Identifiant de la tablette : 5a1e5d3f09c2b7e4"));
		assertTrue(shown.contains("Dernière mise à jour : " + Strings.convertDateEnToFrenchTxt(ConfigDb.getString("sync_last_time", ""))));
		assertTrue(shown.contains("Synchronisation automatique\nToutes les 15 minutes\n"));

		// automatic sync is on: the button asks for a sync, which sends and takes what waited
		Button send = v.findViewById(R.id.sendSync);
		assertTrue(send.performClick());
		assertFalse(send.isEnabled());
		assertEquals(0, ConfigDb.getInt("sync_only_one", 0));
		assertEquals(1, Host.runRequestedSyncs());
		Host.idle();
		assertTrue(send.isEnabled());
		waitFor(() -> texts(v).split("À recevoir\n")[1].contains("Clients\n0\n") && texts(v).contains("Notes\n0\n"));
		assertTrue(ContentResolver.getSyncAutomatically(account, Const.SYNC_AUTHORITY));

		// automatic sync off, then the button: a one-shot sync, automatic sync off again after it
		clickText(v, "Synchronisation automatique");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertTrue(texts(v).contains("Synchronisation automatique\nDésactivée\n"));
		assertFalse(ContentResolver.getSyncAutomatically(account, Const.SYNC_AUTHORITY));
		send.performClick();
		assertEquals(1, ConfigDb.getInt("sync_only_one", 0));
		assertEquals(1, Host.runRequestedSyncs());
		assertEquals(0, ConfigDb.getInt("sync_only_one", 0));
		assertFalse(ContentResolver.getSyncAutomatically(account, Const.SYNC_AUTHORITY));
	}

	/** Clicks the line that shows the text. */
	protected static void clickText(View v, String text) {
		ArrayList<View> found = new ArrayList<>();
		v.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		assertTrue(((View) found.get(0).getParent()).performClick());
		Host.idle();
	}
}
