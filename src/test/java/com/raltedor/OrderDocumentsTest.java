package com.raltedor;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TableRow;

import com.raltedor.components.FragmentsSupervisor;
import com.raltedor.fragments.BlsFragment;
import com.raltedor.fragments.InvoicesFragment;
import com.raltedor.fragments.OrdersFragment;
import com.raltedor.fragments.ParentFragment;
import com.raltedor.fragments.PlsFragment;
import com.raltedor.host.Host;
import com.raltedor.includes.database.Database;
import com.raltedor.views.ScrollingView;

import org.junit.Test;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

public class OrderDocumentsTest extends AppCase {

	@Test
	public void listsAndSheets() throws Exception {
		MainActivity main = firstStart();
		// 40 more orders, older than the others, as a sync would bring them: the list takes 40 a page
		for (int i = 0; i < 40; i++) {
			ContentValues o = new ContentValues();
			o.put("ord_id", 5100 + i);
			o.put("ord_usr_id", 103);
			o.put("ord_date", LocalDate.now().minusDays(500) + " 10:00:00");
			o.put("ord_state_id", 3);
			o.put("ord_piece", "CMD" + (5100 + i));
			o.put("ord_total_ht", 1000);
			o.put("ord_total_ttc", 1200);
			Database.getSqlInstance().insert("ord_orders", null, o);
		}
		OrdersFragment orders = open(OrdersFragment.class, new Bundle());
		AdapterView<?> list = OrderTest.list(orders);
		OrderTest.shows(orders::getView, "46 commandes\nLeroy Distribution\nC1003\nCMD5004 / Commande salon\n");
		assertEquals(40, list.getAdapter().getCount());
		ScrollingView page = (ScrollingView) orders.getView();
		page.scrollTo(0, page.getChildAt(0).getHeight());
		waitFor(() -> list.getAdapter().getCount() == 46);

		// sorted by amount (orders_filters), then one state only
		((Spinner) orders.getView().findViewById(R.id.sort)).setSelection(2);
		OrderTest.shows(orders::getView, "46 commandes\nMarie Petit\nC1002\nCMD5009\n");
		assertTrue(OrderTest.text(orders.getView(), "Expédiée").performClick());
		OrderTest.shows(orders::getView, "1 commandes\nBoulangerie Durand\nC1001\nCMD5002 / Réassort hebdomadaire\n");
		sheet(list, "Commande n°CMD5002 / Réassort hebdomadaire", "Farine T65 25 kg\nFAR-T65-25\n18,90 €\n12\n226,80 €\n", "Total HT\n298,80 €\n");
		main.onBackPressed();
		main.onBackPressed();

		// the quotes
		Bundle quotes = new Bundle();
		ArrayList<Integer> states = new ArrayList<>();
		states.add(28);
		quotes.putIntegerArrayList("states", states);
		OrdersFragment devis = open(OrdersFragment.class, quotes);
		OrderTest.shows(devis::getView, "2 devis\n");
		OrderTest.shows(devis::getView, "Devis fêtes");
		OrderTest.shows(devis::getView, "Devis ouverture");
		main.onBackPressed();

		// the vouchers and invoices, the most recent first
		for (Object[] kind : List.of(
			new Object[] {PlsFragment.class, "2 bons de préparation\n", "Bon de préparation n°PL6002", "Farine T80 25 kg\n21,50 €\n40\n860,00 €\n", "Total HT\n1 245,20 €\n"},
			new Object[] {BlsFragment.class, "3 bons de livraison\n", "Bon de livraison n°BL7001", "Chocolat noir 70 % 1 kg\n16,50 €\n3\n49,50 €\n", "Total HT\n298,80 €\n"},
			new Object[] {InvoicesFragment.class, "3 factures\n", "Facture n°FA8003", "Boîte à gâteaux 25 cm\n0,45 €\n50\n22,50 €\n", "Total HT\n298,80 €\n"})) {
			@SuppressWarnings("unchecked")
			ParentFragment screen = open((Class<? extends ParentFragment>) kind[0], new Bundle());
			AdapterView<?> rows = OrderTest.list(screen);
			OrderTest.shows(screen::getView, (String) kind[1]);
			sheet(rows, (String) kind[2], (String) kind[3], (String) kind[4]);
			// prices shown HT: the preparation voucher's header total is HT, its label says no TTC
			if (kind[0] == PlsFragment.class)
				OrderTest.shows(FragmentsSupervisor.getLastFragment()::getView, "Total\n1 245,20 €\n");
			main.onBackPressed();
			main.onBackPressed();
		}
	}

	/** Opens the first document of the list and checks its sheet: title, a product line, total. */
	static void sheet(AdapterView<?> list, String title, String line, String total) throws InterruptedException {
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Host.idle();
		ParentFragment sheet = FragmentsSupervisor.getLastFragment();
		OrderTest.shows(sheet::getView, title);
		OrderTest.shows(sheet::getView, line);
		OrderTest.shows(sheet::getView, total);
		// the unit price label starts over the unit prices
		View price = OrderTest.find(sheet.getView(), v -> v.getId() == R.id.prd_price_u);
		waitFor(() -> cell(OrderTest.text(sheet.getView(), "Prix unitaire HT")).getLeft() == cell(price).getLeft());
	}

	/** The table cell that holds the view. */
	static View cell(View v) {
		while (!(v.getParent() instanceof TableRow))
			v = (View) v.getParent();
		return v;
	}
}
