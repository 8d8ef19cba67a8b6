package com.raltedor;

import static org.junit.Assert.*;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.raltedor.host.Host;
import com.raltedor.includes.Const;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.sync.task.users.UsersTask;

import org.json.JSONObject;
import org.junit.Test;


public class SyncImportTest extends AppCase {


	@Test
	public void changesMadeOnTheApiComeInAndDeletedRowsGo() throws Exception {
		firstStart();
		// bulk zips and the restriction zip filled what only they write
		assertTrue(count("prd_cat_hierarchy") > 0);
		assertTrue(count("prd_restrictions_products") > 0);

		// another device of the rep changes the API
		int usr = otherDevice("POST", "/users/", null, "firstname", "Anne", "lastname", "Roux", "society", "Épicerie Roux", "email", "anne@roux.fr").getInt("usr_id");
		otherDevice("DELETE", "/users/", null, "id", "105");
		otherDevice("PUT", "/users/", null, "id", "103", "society", "Leroy et Fils");
		otherDevice("DELETE", "/notes/", null, "id", "2");
		int rck = otherDevice("POST", "/check-in/", "{\"usr_id\":102,\"author_id\":10,\"date_start\":\"2026-01-05 10:00:00\",\"date_end\":\"2026-01-05 10:30:00\","
			+ "\"latitude\":45.75,\"longitude\":4.85,\"date_created\":\"2026-01-05 10:00:00\"}").getInt("id");

		// the refresh of one customer (as its sheet asks) brings that customer alone
		Thread t = new Thread(() -> assertTrue(new UsersTask().getRiashopChange(103, 0, 0)), "refresh");
		t.start();
		t.join();
		assertEquals("refresh", t.getName());
		assertEquals("Leroy et Fils", SqlFactory.scalarString("select adr_society from gu_adresses where adr_id=204", ""));
		assertEquals(0, count("fld_object_notes where ono_id=2"));
		assertEquals(0, count("gu_users where usr_id=" + usr));

		Account account = AccountManager.get(MainApplication.getAppContext()).getAccountsByType(Const.ACCOUNT_TYPE)[0];
		Host.sync(account);
		assertEquals("Épicerie Roux", SqlFactory.scalarString("select adr_society from gu_users, gu_adresses where usr_adr_invoices=adr_id and usr_id=" + usr, ""));
		assertEquals(0, count("gu_users where usr_id=105"));
		assertEquals(1, count("rp_checkin where rck_id=" + rck + " and rck_usr_id=102"));
	}
}
