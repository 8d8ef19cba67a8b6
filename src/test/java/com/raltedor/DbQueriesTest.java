package com.raltedor;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.os.Bundle;

import com.raltedor.includes.Const;
import com.raltedor.includes.TableDb;
import com.raltedor.includes.catalog.CategoriesDb;
import com.raltedor.includes.catalog.ProductsDb;
import com.raltedor.includes.catalog.promotions.PmtCodesDb;
import com.raltedor.includes.cms.CmsDb;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.delivery.ServicesAvailableDb;
import com.raltedor.includes.documents.DocumentsDb;
import com.raltedor.includes.orders.OrdBlDb;
import com.raltedor.includes.orders.OrdInvoicesDb;
import com.raltedor.includes.orders.OrdPlDb;
import com.raltedor.includes.orders.OrdersDb;
import com.raltedor.includes.other.SearchDb;
import com.raltedor.includes.other.StatsDb;
import com.raltedor.includes.reports.ReportTypesDb;
import com.raltedor.includes.reports.ReportsDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.users.UsersDb;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** After a first sync, the app's own queries run against the tables that schema.xml created. */
public class DbQueriesTest extends AppCase {

	@Test
	public void appQueriesMeetEveryTableAndColumn() throws Exception {
		firstStart();
		assertEquals("", schemaErrors());

		// Every TableDb names its table and key columns: exists, islock and getByParent query them
		List<String> classes = new ArrayList<>();
		listClasses(new File("target/classes/com/raltedor/includes"), "com.raltedor.includes", classes);
		int tables = 0;
		for (String name : classes) {
			Class<?> cls = Class.forName(name);
			if (!TableDb.class.isAssignableFrom(cls) || cls == TableDb.class) continue;
			TableDb db = (TableDb) cls.getMethod("getInstance").invoke(null);
			// StatsDb names no table; nothing uses ServicesAvailableDb, so the schema leaves its table out
			if (db.getName() == null || cls == ServicesAvailableDb.class) continue;
			db.exists(1, 1, 1);
			db.islock(1, 1, 1);
			db.getByParent(1);
			tables++;
		}
		assertTrue(tables > 90);

		// The lists and statistics the screens show
		int usr_id = SqlFactory.scalarInt("select ord_usr_id from ord_orders order by ord_id limit 1");
		int prd_id = SqlFactory.scalarInt("select prd_id from ord_products order by prd_ord_id limit 1");
		assertTrue(usr_id > 0 && prd_id > 0);
		for (String sort : new String[]{"name-asc", "name-desc", "ref-asc", "ref-desc", "ord-asc", "ord-desc", "zipcode-asc", "city-desc", "ord-sum-desc"}) {
			Bundle b = new Bundle();
			b.putString("sort", sort);
			assertFalse(sort, UsersDb.getInstance().get(b).isEmpty());
		}
		// A chosen order of ids (Strings.join, getSqlOrderByArray)
		List<FdvContentValues> two = UsersDb.getInstance().get(new Bundle());
		Bundle ids = new Bundle();
		ids.putIntegerArrayList("ids", new ArrayList<>(Arrays.asList(two.get(1).getAsInteger("id"), two.get(0).getAsInteger("id"))));
		ids.putString("sort", "ids-asc");
		List<FdvContentValues> sorted = UsersDb.getInstance().get(ids);
		assertEquals(2, sorted.size());
		assertEquals(two.get(1).getAsInteger("id"), sorted.get(0).getAsInteger("id"));
		Bundle users = new Bundle();
		users.putString("search", "a");
		users.putString("ref_like", "a");
		users.putInt("page", 1);
		UsersDb.getInstance().get(users);
		assertNotNull(UsersDb.getInstance().get_single(usr_id));
		UsersDb.getInstance().can_order(usr_id);
		UsersDb.getInstance().has_invoice_deadline_expired(usr_id);

		for (String sort : new String[]{"", "pertinence", "price-asc", "name-asc", "ref-desc"}) {
			Bundle b = new Bundle();
			b.putString("sort", sort);
			b.putInt("usr", usr_id);
			closeNonEmpty(sort, ProductsDb.getInstance().get(b));
		}
		Bundle prds = new Bundle();
		prds.putString("search", "a");
		prds.putBoolean("have_stock", true);
		prds.putBoolean("promo", true);
		prds.putInt("cat", SqlFactory.scalarInt("select cat_id from prd_categories limit 1"));
		close(ProductsDb.getInstance().get(prds));
		assertNotNull(ProductsDb.getInstance().get_single(prd_id));
		assertNotNull(ProductsDb.getInstance().get_price(prd_id, usr_id));
		ProductsDb.getInstance().get_livr_stock(ProductsDb.getInstance().get_single(prd_id), new ArrayList<Integer>());
		assertFalse(CategoriesDb.getInstance().get(new Bundle()).isEmpty());

		for (String sort : new String[]{"ord-new", "ord-old", "total-desc", "ref-asc"}) {
			Bundle b = new Bundle();
			b.putString("sort", sort);
			b.putIntegerArrayList("states", Const.ORD.common_states);
			closeNonEmpty(sort, OrdersDb.getInstance().get(b));
		}
		// The API's FR dates are stored EN (ProductsTask); a date filters the orders (OrdersDb)
		assertTrue(SqlFactory.scalarInt("select count(*) from prd_products where prd_date_created like '____-__-__%'") > 0);
		assertEquals(0, SqlFactory.scalarInt("select count(*) from prd_products where prd_date_created not like '____-__-__%'"));
		Bundle later = new Bundle();
		later.putSerializable("date_start", new Date(System.currentTimeMillis() + 86400000L));
		close(OrdersDb.getInstance().get(later), 0);
		int ord_id = SqlFactory.scalarInt("select ord_id from ord_orders order by ord_id limit 1");
		assertNotNull(OrdersDb.getInstance().getSingle(ord_id));
		OrdersDb.getInstance().get_port_amount(ord_id);
		OrdersDb.getInstance().weight_get(ord_id);
		OrdersDb.getInstance().get_date_livr(ord_id);
		close(OrdersDb.getInstance().get_sum(Arrays.asList(usr_id), Const.ORD.common_states, "2000-01-01", "2100-01-01", true));
		close(OrdersDb.getInstance().get_profit(Arrays.asList(usr_id), Const.ORD.common_states, "2000-01-01", "2100-01-01", 0));
		PmtCodesDb.getInstance().get(new Bundle());

		Bundle all = new Bundle();
		all.putString("sort", "total-desc");
		assertFalse(OrdInvoicesDb.getInstance().get(all).isEmpty());
		assertFalse(OrdBlDb.getInstance().get(all).isEmpty());
		assertFalse(OrdPlDb.getInstance().get(new Bundle()).isEmpty());
		assertFalse(ReportsDb.getInstance().get(new Bundle()).isEmpty());
		assertFalse(ReportTypesDb.getInstance().get().isEmpty());
		CmsDb.getInstance().get();
		DocumentsDb.getInstance().get(0, 0, 0, 0, 0, 0);
		close(SearchDb.getInstance().search("a"));

		Calendar from = Calendar.getInstance();
		from.add(Calendar.YEAR, -5);
		Date start = from.getTime(), end = new Date();
		for (String group : new String[]{"", "month", "year", "week", "day", "all"}) {
			OrdersDb.getInstance().get_average_totals(Const.ORD.finalize_states, start, end, 0, 0, 0, true, group);
			OrdInvoicesDb.getInstance().get_average_totals(start, end, 0, 0, 0, true, group);
			StatsDb.getInstance().get_pipeline(start, end, group, 0);
		}
		StatsDb.getInstance().get_group_time_stat(start, end, 0);
		StatsDb.getInstance().get_report_spent_time(start, end, 0);
		close(StatsDb.getInstance().user_products_ordered(usr_id, "01/01/2000", null, true, true, new ArrayList<FdvContentValues>(), false));
		StatsDb.getInstance().user_products_period(usr_id, "2000-01-01", "2100-01-01", Arrays.asList("n", "n_1"), 0, false, Const.ORD.common_states, true);
		StatsDb.getInstance().user_orders_last(usr_id, Arrays.asList(prd_id));
		StatsDb.getInstance().user_orders_history(usr_id, prd_id);
		StatsDb.getInstance().user_bl_delivred(usr_id, prd_id, Arrays.asList(prd_id), "2000-01-01", "2100-01-01");

		assertEquals("", schemaErrors());
	}

	/** The "no such table/column" errors the app logged (Tools.log keeps them in the logs table). */
	private static String schemaErrors() {
		StringBuilder sb = new StringBuilder();
		for (FdvContentValues row : SqlFactory.queryList("select lg_message from logs where lg_message like '%no such%' or lg_message like '%syntax error%'"))
			sb.append(row.getAsString("lg_message")).append('\n');
		return sb.toString();
	}

	private static void listClasses(File dir, String pkg, List<String> out) {
		for (File f : dir.listFiles()) {
			if (f.isDirectory())
				listClasses(f, pkg + "." + f.getName(), out);
			else if (f.getName().endsWith(".class") && !f.getName().contains("$"))
				out.add(pkg + "." + f.getName().replace(".class", ""));
		}
	}

	private static void close(Cursor c) {
		assertNotNull(c);
		c.close();
	}

	private static void close(Cursor c, int rows) {
		assertNotNull(c);
		assertEquals(rows, c.getCount());
		c.close();
	}

	private static void closeNonEmpty(String what, Cursor c) {
		assertNotNull(what, c);
		assertTrue(what, c.getCount() > 0);
		c.close();
	}
}
