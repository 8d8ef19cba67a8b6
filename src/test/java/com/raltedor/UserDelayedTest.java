package com.raltedor;

import static org.junit.Assert.*;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.raltedor.components.FragmentsSupervisor;
import com.raltedor.fragments.UserDelayedFragment;
import com.raltedor.fragments.UserFragment;
import com.raltedor.host.Host;

import org.junit.Test;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Customers with late orders: what is left to deliver, sorted by the filters, for all or one customer. */
public class UserDelayedTest extends AppCase {

	@Test
	public void lateLinesSortedAndByCustomer() throws Exception {
		restartWithLateOrders();
		MainActivity home = firstStart();

		View v = open(UserDelayedFragment.class, new Bundle()).getView();
		ExpandableListView list = listIn(v);
		waitFor(() -> list.getExpandableListAdapter() != null);
		// oldest order first: 10 ordered and 4 delivered leave 6
		List<String> rows = rows(list);
		assertEquals(3, rows.size());
		assertTrue(rows.get(0), rows.get(0).startsWith("Marie Petit\nC1002\nChocolat noir 70 % 1 kg\nCHO-70-1\nCMD5011\n6\n"));

		// by quantity, the largest first; the choice is kept for the next time
		Spinner sort = v.findViewById(R.id.sort);
		sort.setSelection(1);
		Host.idle();
		waitFor(() -> rows(list).get(0).contains("\n30\n"));
		assertTrue(rows(list).get(1).contains("\nCMD5011\n6\n") && rows(list).get(2).contains("\nCMD5010\n5\n"));

		// a tap on a line shows its details
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		Host.idle();
		assertTrue(list.isGroupExpanded(0));
		// 30 ordered, 160 in stock at the main deposit
		assertEquals(MainApplication.getAppContext().getString(R.string.available), ((TextView) list.getChildAt(1).findViewById(R.id.prd_date_free)).getText().toString());

		home.onBackPressed();
		v = open(UserDelayedFragment.class, new Bundle()).getView();
		assertEquals(1, ((Spinner) v.findViewById(R.id.sort)).getSelectedItemPosition());

		// from a customer's sheet, its own lines only
		Bundle b = new Bundle();
		b.putInt("id", 102);
		View sheet = open(UserFragment.class, b).getView();
		waitFor(() -> sheet.findViewById(R.id.usr_tab_delayed).getVisibility() == View.VISIBLE);
		assertTrue(texts(sheet.findViewById(R.id.usr_tab_delayed_table)).contains("CHO-70-1"));
		sheet.findViewById(R.id.usr_tab_delayed_btn).performClick();
		Host.idle();
		ExpandableListView own = listIn(FragmentsSupervisor.getLastFragment().getView());
		waitFor(() -> own.getExpandableListAdapter() != null);
		assertEquals(1, rows(own).size());
		assertTrue(rows(own).get(0).startsWith("Marie Petit\nC1002\n"));
	}

	private static ExpandableListView listIn(View v) {
		if (v instanceof ExpandableListView)
			return (ExpandableListView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ExpandableListView l = listIn(((ViewGroup) v).getChildAt(i));
				if (l != null)
					return l;
			}
		return null;
	}

	/** What each line of the list shows. */
	private static List<String> rows(ExpandableListView list) {
		ExpandableListAdapter a = list.getExpandableListAdapter();
		List<String> rows = new ArrayList<>();
		for (int i = 0; a != null && i < a.getGroupCount(); i++)
			rows.add(texts(a.getGroupView(i, false, null, list)));
		return rows;
	}

	/** Restarts the stand-in on a copy of its data with two orders due and not all delivered. */
	private void restartWithLateOrders() throws Exception {
		Path dir = UsersListTest.dataCopy();
		UsersListTest.append(dir, "orders.tsv", "5010\t@-15 10:00\t\t\t\t204\t204\t11\tCMD5010\t\t%-5\t103\t1\t\t\t0\t2\t\t7\t\t\t0",
			"5011\t@-40 09:00\t\t\t\t203\t203\t7\tCMD5011\t\t%-30\t102\t1\t\t\t0\t3\t\t7\t\t\t0");
		UsersListTest.append(dir, "ord_products.tsv", "5010\t1002\t1\t30\t\t\t\t\t\t", "5010\t1008\t2\t5\t\t\t\t\t\t", "5011\t1005\t1\t10\t\t\t\t\t\t");
		UsersListTest.append(dir, "bl.tsv", "7004\t102\tBL7004\t\t@-30 08:00\t7\t1");
		UsersListTest.append(dir, "bl_products.tsv", "7004\t1005\t1\t4\t5011\tCOL7004-1");
		UsersListTest.restart(this, dir);
	}
}
