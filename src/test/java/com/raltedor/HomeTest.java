package com.raltedor;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.raltedor.components.FragmentsSupervisor;
import com.raltedor.components.widget.Widget;
import com.raltedor.fragments.HomeFragment;
import com.raltedor.fragments.OrderFragment;
import com.raltedor.fragments.ProductFragment;
import com.raltedor.fragments.UserFragment;
import com.raltedor.fragments.UsersTourFragment;
import com.raltedor.host.Host;
import com.raltedor.includes.tools.Strings;

import org.junit.Test;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class HomeTest extends AppCase {

	/** The home screen's widgets by class, from the tag each widget puts on its view. */
	static Map<String, View> widgets(MainActivity main) {
		Map<String, View> res = new HashMap<>();
		for (int col : new int[] { R.id.col1, R.id.col2 }) {
			ViewGroup g = FragmentsSupervisor.getLastFragment().getView().findViewById(col);
			for (int i = 0; i < g.getChildCount(); i++)
				res.put(((Widget) g.getChildAt(i).getTag(R.string.TAG_INSTANCE)).getClass().getSimpleName(), g.getChildAt(i));
		}
		return res;
	}

	/** Taps the row of a widget's list that shows the text, then goes back home through the breadcrumb. */
	static void openFrom(MainActivity main, String widget, String text, Class<?> screen) throws Exception {
		AdapterView<?> list = waitFor(() -> {
			AdapterView<?> l = (AdapterView<?>) ((ViewGroup) widgets(main).get(widget).findViewById(R.id.content)).getChildAt(0);
			return texts(l).contains(text) ? l : null;
		});
		for (int i = 0; i < list.getChildCount(); i++)
			if (texts(list.getChildAt(i)).contains(text))
				list.performItemClick(list.getChildAt(i), i, 0);
		Host.idle();
		assertEquals(screen, FragmentsSupervisor.getLastFragment().getClass());
		waitFor(() -> FragmentsSupervisor.getLastFragment().getView() != null);
		LinearLayout crumbs = main.getSupportActionBar().getCustomView().findViewById(R.id.wrap);
		((ViewGroup) crumbs.getChildAt(0)).getChildAt(0).performClick();
		Host.idle();
		assertEquals(1, FragmentsSupervisor.getSize());
	}

	static String shows(MainActivity main, String widget, String... expected) throws Exception {
		return waitFor(() -> {
			String t = texts(widgets(main).get(widget));
			for (String e : expected)
				if (!t.contains(e))
					return null;
			return t;
		});
	}

	@Test
	public void homeShowsTheChosenWidgetsWithTheirData() throws Exception {
		// the widgets the user chose (Settings > Home page saves them so)
		MainApplication.getAppContext().getSharedPreferences("pref_home_widgets", 0).edit().putString("active",
				"TurnoverWidget-1,TurnoverGoalWidget-2,MarginGoalWidget-3,OrdersWidget-4,BestUserWidget-5,UserLateOrdWidget-6,"
						+ "CatalogWidget-7,CatalogNewWidget-8,HistoryUsrWidget-9,HistoryPrdWidget-10,HistoryOrdWidget-11,ShortlinkWidget-12,PipelineWidget-13").commit();
		MainActivity main = firstStart();
		assertTrue(FragmentsSupervisor.getLastFragment() instanceof HomeFragment);
		View home = FragmentsSupervisor.getLastFragment().getView();
		assertTrue(texts(home.findViewById(R.id.sync)).startsWith("Dernière mise à jour "));
		// PipelineWidget shows in the YUTO build only
		assertEquals(12, widgets(main).size());

		shows(main, "TurnoverWidget", "Chiffre d'affaires", "CA commandé", "Marge brute");
		shows(main, "TurnoverGoalWidget", "Objectifs de chiffre d'affaires", "240 000,00 €");
		// this month's margin goal and the goals to date (the stand-in's: 3 250 € in January, 500 € more
		// each month), then the year's
		int month = Calendar.getInstance().get(Calendar.MONTH) + 1;
		shows(main, "MarginGoalWidget", "Objectif de marge", "\nObjectif\n" + Strings.viewPrice(2750d + 500 * month) + "\n"
				+ Strings.viewPrice(2750d * month + 250 * month * (month + 1)) + "\n72 000,00 €\n");
		// waiting for payment, the default state of an orders widget
		shows(main, "OrdersWidget", "CMD5004 / Commande salon", "1 245,20 €");
		shows(main, "UserLateOrdWidget", "Clients en retard", "Leroy Distribution");
		shows(main, "CatalogWidget", "Vanille Bourbon", "Rupture de stock");
		shows(main, "CatalogNewWidget", "Chocolat de couverture 70 %");
		shows(main, "ShortlinkWidget", "Nouveau devis", "Nouveau prospect", "Commandes");
		// ranked by their orders' total
		String best = shows(main, "BestUserWidget", "Meilleurs clients", "Leroy Distribution", "Boulangerie Durand");
		assertTrue(best.indexOf("Leroy Distribution") < best.indexOf("Boulangerie Durand"));

		// what the user opens from the home screen comes back in the history widgets
		openFrom(main, "BestUserWidget", "Boulangerie Durand", UserFragment.class);
		openFrom(main, "CatalogNewWidget", "Coffret chocolat et vanille", ProductFragment.class);
		openFrom(main, "OrdersWidget", "CMD5004", OrderFragment.class);
		shows(main, "HistoryUsrWidget", "Clients récents", "Boulangerie Durand");
		shows(main, "HistoryPrdWidget", "Produits récents", "Coffret chocolat et vanille");
		shows(main, "HistoryOrdWidget", "Commandes récentes", "CMD5004");

		// back home as the YUTO build, its shortcut "Carte" opens the customers' tour map (which
		// Google Play services, absent here, would draw)
		CheckInTest.yuto();
		openFrom(main, "HistoryOrdWidget", "CMD5004", OrderFragment.class);
		assertTrue(((View) findText(widgets(main).get("ShortlinkWidget"), "Carte").getParent()).performClick());
		Host.idle();
		assertEquals(UsersTourFragment.class, FragmentsSupervisor.getLastFragment().getClass());
		assertEquals("", MenuTest.errors());
	}
}
