package com.raltedor;

import static org.junit.Assert.*;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;

import com.raltedor.components.asynctask.ExportSyncAsyncTask;
import com.raltedor.host.Host;
import com.raltedor.includes.Const;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.fld.FldObjNotesDb;
import com.raltedor.includes.reports.CheckInDb;
import com.raltedor.includes.tools.Tools;

import org.json.JSONObject;
import org.junit.Test;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;


public class SyncExportTest extends AppCase {


	@Test
	public void localRowsGoUpUnderTheServerIdsAndWaitWhileTheApiIsDown() throws Exception {
		firstStart();
		Account account = AccountManager.get(MainApplication.getAppContext()).getAccountsByType(Const.ACCOUNT_TYPE)[0];

		// another device adds a note and a check-in first: the API holds the ids the tablet gives next
		int theirNote = otherDevice("POST", "/notes/", null, "cls_id", "2", "obj_id_0", "101", "obj_id_1", "0", "obj_id_2", "0", "name", "Autre",
			"content", "Vue par un collègue", "usr_id", "10").getInt("id");
		int theirCheckin = otherDevice("POST", "/check-in/", "{\"usr_id\":101,\"author_id\":10,\"date_start\":\"2026-01-05 10:00:00\","
			+ "\"date_end\":\"2026-01-05 10:30:00\",\"latitude\":45.1,\"longitude\":4.1,\"date_created\":\"2026-01-05 10:00:00\"}").getInt("id");

		// the rep's own note (as NoteFragment saves it) and check-in (as TaskPopup saves it)
		ContentValues n = new ContentValues();
		n.put("ono_cls_id", 2);
		n.put("ono_obj_id_0", 101);
		n.put("ono_obj_id_1", 0);
		n.put("ono_obj_id_2", 0);
		n.put("ono_date_created", "2026-01-06 09:00:00");
		n.put("ono_usr_id", 10);
		n.put("ono_name", "Mienne");
		n.put("ono_content", "Commande la semaine prochaine");
		n.put("ono_date_modified", "2026-01-06 09:00:00");
		assertEquals(theirNote, FldObjNotesDb.getInstance().add_row(n));
		ContentValues c = new ContentValues();
		c.putNull("rck_id");
		c.put("rck_usr_id", 101);
		c.put("rck_author_id", 10);
		c.put("rck_date_start", "2026-01-06 09:00:00");
		c.put("rck_date_end", "2026-01-06 09:30:00");
		c.put("rck_confirmed", 1);
		c.put("rck_latitude", 45.2);
		c.put("rck_longitude", 4.2);
		c.put("rck_date_created", "2026-01-06 09:00:00");
		assertEquals(theirCheckin, CheckInDb.getInstance().add_row(c));
		assertEquals(2, count("sync"));

		// the API can't be reached: the rows wait for the next pass
		String url = System.getProperty("raltedor.api_url");
		System.setProperty("raltedor.api_url", "http://127.0.0.1:1");
		Host.sync(account);
		assertEquals(2, count("sync"));
		System.setProperty("raltedor.api_url", url);

		Host.sync(account);
		assertEquals(0, count("sync"));
		// both reached the API, which gave them new ids, and came back beside the other device's rows
		int mine = SqlFactory.scalarInt("select ono_id from fld_object_notes where ono_name='Mienne'", 0);
		assertTrue(mine > theirNote);
		assertEquals(1, count("fld_object_notes where ono_id=" + theirNote + " and ono_name='Autre'"));
		assertEquals(1, count("rp_checkin where rck_id=" + theirCheckin + " and rck_latitude=45.1"));
		assertEquals(1, count("rp_checkin where rck_id>" + theirCheckin + " and rck_latitude=45.2"));

		// a manual export (as the e-mail of a quote runs it) leaves its pool thread out of the sync
		ExecutorService pool = Executors.newSingleThreadExecutor();
		new ExportSyncAsyncTask(ok -> { }).executeOnExecutor(pool);
		assertFalse(pool.submit(Tools::isSync).get());
		pool.shutdown();
	}
}
