package com.raltedor;

import static org.junit.Assert.*;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.raltedor.components.FragmentsSupervisor;
import com.raltedor.fragments.AddressFragment;
import com.raltedor.fragments.UserFragment;
import com.raltedor.fragments.UserNewFragment;
import com.raltedor.fragments.UsersFragment;
import com.raltedor.host.Host;
import com.raltedor.includes.Const;
import com.raltedor.includes.database.Database;
import com.raltedor.includes.other.SyncDb;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** New prospect: the form with a contact and the model's fields, refused then saved, listed and sent up. */
public class UserNewTest extends AppCase {

	@Test
	public void newProspectSavedListedAndSent() throws Exception {
		// the API holds a customer this rep doesn't get: its next id is not the app's
		restartWithHiddenCustomer(150);
		MainActivity home = firstStart();
		int users = count("gu_users");
		// a new address on another customer waits for the sync too
		Bundle other = new Bundle();
		other.putInt("usr_id", 102);
		View a = open(AddressFragment.class, other).getView();
		text(a, R.id.usr_address1, "2 rue Neuve");
		text(a, R.id.usr_zipcode, "69001");
		text(a, R.id.usr_city, "Lyon");
		a.findViewById(R.id.adr_btn_save).performClick();
		Host.idle();

		View f = open(UserNewFragment.class, new Bundle()).getView();
		text(f, R.id.usr_society, "Fromagerie Lacroix");
		text(f, R.id.usr_address1, "14 rue Paul Bert");
		text(f, R.id.usr_zipcode, "69003");
		f.findViewById(R.id.adr_delivery_same).performClick();
		ViewGroup contact = (ViewGroup) ((ViewGroup) f.findViewById(R.id.form_wrap)).getChildAt(1);
		assertEquals("Contact", ((TextView) contact.getChildAt(0)).getText().toString());
		((TextView) contact.getChildAt(1)).setText("Lacroix");
		((TextView) contact.getChildAt(2)).setText("Anne");
		((TextView) contact.getChildAt(4)).setText("anne@fromagerie-lacroix.fr");
		Spinner sector = spinnerWith(f, "Commerce de gros");
		sector.setSelection(index(sector, "Commerce de gros"));

		// the city is missing
		f.findViewById(R.id.btn_save).performClick();
		Host.idle();
		assertEquals(MainApplication.getAppContext().getString(R.string.city_is_mandatory), String.valueOf(((TextView) f.findViewById(R.id.usr_city)).getError()));
		assertEquals(MainApplication.getAppContext().getString(R.string.for_submit_error), ShadowToast.getTextOfLatestToast());
		assertEquals(users, count("gu_users"));

		text(f, R.id.usr_city, "Lyon");
		f.findViewById(R.id.btn_save).performClick();
		Host.idle();
		UserFragment sheet = (UserFragment) FragmentsSupervisor.getLastFragment();
		assertEquals("Fromagerie Lacroix", ((TextView) sheet.getView().findViewById(R.id.usr_title)).getText().toString());
		int id = scalar("select usr_id from gu_users join gu_adresses on adr_id=usr_adr_invoices where adr_society='Fromagerie Lacroix'");
		assertEquals(3, scalar("select usr_prf_id from gu_users where usr_id=" + id));
		assertEquals("Lacroix", string("select adr_lastname from gu_users join gu_adresses on adr_id=usr_adr_invoices where usr_parent_id=" + id + " and usr_prf_id=7"));
		assertEquals("Commerce de gros", string("select pv_value from fld_object_values where pv_obj_id_0=" + id + " and pv_fld_id=5003 and pv_need_sync=1"));
		assertTrue(SyncDb.getInstance().exists(2, id, 0, 0, 1));

		Bundle b = new Bundle();
		b.putInt("prf_id", -1);
		View prospects = open(UsersFragment.class, b).getView();
		waitFor(() -> texts(prospects).contains("Fromagerie Lacroix"));
		// back home: the sheet, which holds the customer while it shows, is closed
		home.onBackPressed();
		home.onBackPressed();

		// the next sync sends it: the row takes the id and the reference the API gives it
		Account account = AccountManager.get(MainApplication.getAppContext()).getAccountsByType(Const.ACCOUNT_TYPE)[0];
		Host.sync(account);
		assertEquals(0, SyncDb.getInstance().get(2).size());
		assertEquals(0, scalar("select count(*) from gu_users where usr_id=" + id));
		assertEquals("C151", string("select usr_ref from gu_users join gu_adresses on adr_id=usr_adr_invoices where usr_id=151 and adr_society='Fromagerie Lacroix'"));
		assertEquals(151, scalar("select usr_parent_id from gu_users join gu_adresses on adr_id=usr_adr_invoices where adr_lastname='Lacroix' and usr_prf_id=7"));
		assertEquals("Commerce de gros", string("select pv_value from fld_object_values where pv_obj_id_0=151 and pv_fld_id=5003"));
		// the prospect's and its contact's addresses went up once, the other customer's too
		assertEquals(2, served("addresses").stream().filter(r -> "14 rue Paul Bert".equals(r.get("address1"))).count());
		assertEquals(1, served("addresses").stream().filter(r -> "2 rue Neuve".equals(r.get("address1"))).count());
	}

	private static void text(View f, int id, String s) {
		((TextView) f.findViewById(id)).setText(s);
	}

	static int scalar(String sql) {
		return Integer.parseInt(string(sql));
	}

	static String string(String sql) {
		Cursor c = Database.getSqlInstance().rawQuery(sql, null);
		assertTrue(sql, c.moveToFirst());
		String v = c.getString(0);
		c.close();
		return v;
	}

	static Spinner spinnerWith(View v, String item) {
		if (v instanceof Spinner && index((Spinner) v, item) >= 0)
			return (Spinner) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				Spinner s = spinnerWith(((ViewGroup) v).getChildAt(i), item);
				if (s != null)
					return s;
			}
		return null;
	}

	static int index(Spinner s, String item) {
		for (int i = 0; i < s.getCount(); i++)
			if (String.valueOf(s.getItemAtPosition(i)).equals(item))
				return i;
		return -1;
	}

	/** Restarts the stand-in on a copy of its data with one more customer, masked for this rep. */
	private void restartWithHiddenCustomer(int id) throws Exception {
		Path dir = UsersListTest.dataCopy(), tsv = dir.resolve("users.tsv");
		List<String> lines = Files.readAllLines(tsv, StandardCharsets.UTF_8);
		lines.set(0, lines.get(0) + "\tmasked");
		lines.add(id + "\tC" + id + "\t\t3\t2\t" + id + "\t" + id + "\t1\t\t8\t1\t0\t0\t\t\t0\t\t\t\t\t1");
		Files.write(tsv, lines, StandardCharsets.UTF_8);
		UsersListTest.restart(this, dir);
	}
}
