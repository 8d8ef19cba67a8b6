package com.raltedor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.raltedor.components.FragmentsSupervisor;
import com.raltedor.components.MenuElement;
import com.raltedor.fragments.HomeFragment;
import com.raltedor.fragments.OrderFragment;
import com.raltedor.fragments.ParentFragment;
import com.raltedor.fragments.ProductFragment;
import com.raltedor.fragments.UserFragment;
import com.raltedor.fragments.UsersFragment;
import com.raltedor.host.Host;
import com.raltedor.includes.database.Database;
import com.raltedor.includes.tools.Tools;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MenuTest extends AppCase {

	static MainActivity main;

	static ListView level1() {
		return main.getSupportFragmentManager().findFragmentById(R.id.menuFragment).getView().findViewById(R.id.menu_level1);
	}

	static ExpandableListView level2() {
		return main.getSupportFragmentManager().findFragmentById(R.id.menuFragment).getView().findViewById(R.id.menu_level2);
	}

	static int position(String id) {
		for (int i = 0; i < level1().getCount(); i++)
			if (((MenuElement) level1().getItemAtPosition(i)).getId().equals(id))
				return i;
		throw new AssertionError("no menu entry " + id);
	}

	/** Taps a top-level entry and waits for the menu built again with its submenu. */
	static MenuElement section(String id) throws Exception {
		MenuElement before = (MenuElement) level1().getItemAtPosition(position(id));
		level1().performItemClick(null, position(id), 0);
		return waitFor(() -> {
			MenuElement m = (MenuElement) level1().getItemAtPosition(position(id));
			ExpandableListAdapter a = level2().getExpandableListAdapter();
			return m != before && (!m.hasMenu() || a.getGroupCount() > 0 && a.getGroup(0) == m.getMenu().get(0)) ? m : null;
		});
	}

	/** Taps an entry of the second level: a group (level 1) or a group's child (level 2). */
	static MenuElement tap(String group, String child) {
		ExpandableListAdapter a = level2().getExpandableListAdapter();
		for (int g = 0; g < a.getGroupCount(); g++) {
			MenuElement m = (MenuElement) a.getGroup(g);
			if (!m.getId().equals(group))
				continue;
			long packed = ExpandableListView.getPackedPositionForGroup(g);
			if (child != null) {
				level2().expandGroup(g);
				for (int c = 0; c < a.getChildrenCount(g); c++)
					if (((MenuElement) a.getChild(g, c)).getId().equals(child)) {
						m = (MenuElement) a.getChild(g, c);
						packed = ExpandableListView.getPackedPositionForChild(g, c);
					}
			}
			level2().performItemClick(null, level2().getFlatListPosition(packed), 0);
			Host.idle();
			return m;
		}
		throw new AssertionError("no menu entry " + group + " " + child);
	}

	/** Lets the screen draw for half a second, as the drawer's slide needs. */
	static void frames() {
		Bitmap screen = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			main.getWindow().getDecorView().draw(new Canvas(screen));
		}
	}

	static String crumbs() {
		return texts(main.getSupportActionBar().getCustomView().findViewById(R.id.wrap));
	}

	static void tapCrumb(int i) {
		LinearLayout wrap = main.getSupportActionBar().getCustomView().findViewById(R.id.wrap);
		((ViewGroup) wrap.getChildAt(i)).getChildAt(0).performClick();
		Host.idle();
	}

	@Test
	public void menuOpensEachScreenHistoryAndBreadcrumb() throws Exception {
		main = firstStart();
		DrawerLayout drawer = main.findViewById(R.id.drawer_layout);

		// the action bar's home button opens the drawer
		assertFalse(drawer.isDrawerOpen(main.findViewById(R.id.menuFragment)));
		shadowOf(main).clickMenuItem(android.R.id.home);
		frames();
		assertTrue(drawer.isDrawerOpen(main.findViewById(R.id.menuFragment)));

		// every entry and sub-entry opens its screen
		List<String[]> leaves = new ArrayList<>();
		for (String s : new String[] { "4", "1", "2", "6", "9", "5" })
			for (MenuElement g : section(s).getMenu()) {
				if (!g.hasMenu())
					leaves.add(new String[] { s, g.getId(), null });
				for (MenuElement c : g.getMenu())
					leaves.add(new String[] { s, g.getId(), c.getId() });
			}
		// tapping the company pages asks nothing (the logout entry asks to confirm)
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		List<String> opened = new ArrayList<>();
		ParentFragment previous = null;
		for (String[] leaf : leaves) {
			section(leaf[0]);
			MenuElement m = tap(leaf[1], leaf[2]);
			if (m.getFragmentClass() == null) {
				// a document opens in the viewer
				Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				assertEquals(Intent.ACTION_VIEW, view.getAction());
				assertTrue(view.getData().getPath().endsWith(".pdf"));
			} else {
				ParentFragment top = waitFor(() -> FragmentsSupervisor.getLastFragment().getView() != null ? FragmentsSupervisor.getLastFragment() : null);
				assertEquals(m.getName(), m.getFragmentClass(), top.getClass());
				// a menu choice starts the trail again from home
				assertFalse(FragmentsSupervisor.getFragments().contains(previous));
				previous = top;
				for (String k : m.getFragmentParams().keySet())
					assertEquals(m.getFragmentParams().get(k), top.getArguments().get(k));
				frames();
				assertFalse(drawer.isDrawerOpen(main.findViewById(R.id.menuFragment)));
			}
			opened.add(m.getId());
		}
		assertTrue(opened.toString(), opened.containsAll(Arrays.asList("412", "411", "413", "422", "421", "43", "111", "113", "112", "12",
				"15", "14", "13", "21", "22", "26", "232", "233", "234", "236", "2511", "2522", "61", "62", "63",
				"Conditions commerciales 2026", "Nouveautés de la saison", "51", "52", "53")));

		// the agenda opens the calendar
		section("7");
		Intent agenda = shadowOf(main).getNextStartedActivity();
		assertTrue(agenda.getData().toString().startsWith("content://com.android.calendar/time/"));

		// breadcrumb: home > customers > a customer; its taps go back, and so does back
		section("4");
		tap("41", "411");
		Host.idle();
		UsersFragment users = (UsersFragment) FragmentsSupervisor.getLastFragment();
		open(UserFragment.class, bundle(101));
		waitFor(() -> crumbs().equals(users.getBreadcrumbName() + "\nBoulangerie Durand\n"));
		tapCrumb(1);
		assertSame(users, FragmentsSupervisor.getLastFragment());
		assertEquals(users.getBreadcrumbName() + "\n", crumbs());
		assertFalse(users.isHidden());
		main.onBackPressed();
		Host.idle();
		assertEquals(1, FragmentsSupervisor.getSize());
		assertTrue(FragmentsSupervisor.getLastFragment() instanceof HomeFragment);
		assertEquals("", crumbs());

		// the history lists the customers, products and orders seen last
		open(ProductFragment.class, bundle(1005));
		open(OrderFragment.class, bundle(5004));
		waitFor(() -> FragmentsSupervisor.getLastFragment().getView() != null);
		section("3");
		ExpandableListAdapter a = level2().getExpandableListAdapter();
		String seen = "";
		for (int g = 0; g < a.getGroupCount(); g++) {
			seen += ((MenuElement) a.getGroup(g)).getName() + ":";
			for (int c = 0; c < a.getChildrenCount(g); c++)
				seen += " " + ((MenuElement) a.getChild(g, c)).getName();
			seen += "\n";
		}
		assertEquals("Pièces de vente: Commande n°CMD5004 / Commande salon\nClients: Boulangerie Durand\nProduits: Chocolat de couverture 70 %\n", seen);
		// and opens them again
		MenuElement customer = (MenuElement) a.getChild(1, 0);
		tap(((MenuElement) a.getGroup(1)).getId(), customer.getId());
		assertTrue(FragmentsSupervisor.getLastFragment() instanceof UserFragment);
		assertEquals(101, FragmentsSupervisor.getLastFragment().getArguments().getInt("id"));
		assertEquals("", errors());
	}

	/** The errors the app logged (a screen or task that failed), one a line. */
	static String errors() {
		Cursor c = Database.getSqlInstance().rawQuery("select lg_module, lg_message from logs where lg_gravity = ?", new String[] { String.valueOf(Tools.LG_GRAVITY_ERROR) });
		String res = "";
		while (c.moveToNext())
			res += c.getString(0) + ": " + c.getString(1) + "\n";
		c.close();
		return res;
	}

	static Bundle bundle(int id) {
		Bundle b = new Bundle();
		b.putInt("id", id);
		return b;
	}
}
