package com.raltedor;

import static org.junit.Assert.*;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.raltedor.host.Host;
import com.raltedor.includes.Const;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.other.RiashopSyncTasksDb;

import org.junit.Test;

import java.util.Map;

public class SyncTasksTest extends AppCase {

	@Test
	public void debugQueriesAreAnsweredAndTheTaskListFollowsTheApi() throws Exception {
		firstStart();
		// the debug requests of the API: each query run and its result sent back
		int i = api.received.indexOf("debug:international::getlocale");
		assertEquals("fr", api.received.get(i + 1));
		i = api.received.indexOf("debug:select tsk_cls, tsk_date_last_obj_sync from tasks");
		assertTrue(api.received.get(i + 1).toString().matches("(?s)tsk_cls;tsk_date_last_obj_sync;\\s+1;.*"));

		assertTrue(RiashopSyncTasksDb.getInstance().isExportDevisActive());
		assertFalse(RiashopSyncTasksDb.getInstance().isEcoTaxeAsLinkActive());
		assertTrue(RiashopSyncTasksDb.getInstance().isInvLinesPurchaseAvgActive());
		assertEquals(1, count("ord_states where state_id=27"));
		assertEquals(1, count("fld_models where mdl_id=300"));
		assertEquals(1, count("cfg where cfg_code='turnover_goal_month_2'"));

		// a day later, the API's lists have changed: task 120 on, 329 gone, order state 27, model 300 and a setting gone
		for (Map<String, Object> t : api.rows("riashopsync_tasks"))
			if (t.get("tsk_id").equals("120")) t.put("tsk_active", "1");
		api.rows("riashopsync_tasks").removeIf(t -> t.get("tsk_id").equals("329"));
		api.rows("states").removeIf(t -> t.get("id").equals("27"));
		api.rows("meta_5").removeIf(t -> t.get("id").equals("300"));
		api.rows("config").removeIf(t -> t.get("code").equals("turnover_goal_month_2"));
		SqlFactory.sql("update tasks set tsk_date_last_sync=datetime('now','-25 hours') where tsk_name in ('Config','RiashopsyncTask','OrdStates','Model')");
		Account account = AccountManager.get(MainApplication.getAppContext()).getAccountsByType(Const.ACCOUNT_TYPE)[0];
		Host.sync(account);
		assertTrue(RiashopSyncTasksDb.getInstance().isEcoTaxeAsLinkActive());
		assertFalse(RiashopSyncTasksDb.getInstance().isExportDevisActive());
		assertEquals(0, count("ord_states where state_id=27"));
		assertEquals(0, count("fld_models where mdl_id=300"));
		assertEquals(0, count("cfg where cfg_code='turnover_goal_month_2'"));
		// answered queries are not asked again
		assertEquals(1, api.received.stream().filter("debug:international::getlocale"::equals).count());
	}
}
