package com.raltedor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.view.menu.ActionMenuItemView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltedor.components.FragmentsSupervisor;
import com.raltedor.fragments.SearchFragment;
import com.raltedor.host.Host;
import com.raltedor.includes.catalog.ProductsDb;
import com.raltedor.includes.other.SearchDb;

import org.junit.Test;

import java.time.Duration;

public class SearchTest extends AppCase {

	/** Types the words in the search field and waits for the results, shown after half a second. */
	static String search(View screen, String words) throws Exception {
		((TextView) screen.findViewById(R.id.input_search_txt)).setText(words);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		return waitFor(() -> screen.findViewById(R.id.loader).getVisibility() == View.GONE
				? texts(screen.findViewById(R.id.results)) + texts(screen.findViewById(R.id.empty)) : null);
	}

	@Test
	public void searchFindsCustomersProductsAndOrders() throws Exception {
		MainActivity main = firstStart();
		// the action bar's search button
		find(main.getWindow().getDecorView(), ActionMenuItemView.class).performClick();
		Host.idle();
		assertTrue(FragmentsSupervisor.getLastFragment() instanceof SearchFragment);
		View screen = FragmentsSupervisor.getLastFragment().getView();

		// a customer, by name
		String found = search(screen, "Durand");
		assertTrue(found.startsWith("Boulangerie Durand\nRéf. C1001\n"));
		// products, by a word of their title
		found = search(screen, "chocolat");
		assertTrue(found.startsWith("Chocolat de couverture 70 %\nCHO-70-1\n"));
		assertTrue(found.contains("\nCoffret chocolat et vanille\nCOF-DEG\n"));
		// a word typed with its accents, which the search stores without them
		assertTrue(search(screen, "Boîte").contains("BOI-GAT-25"));
		// an order, by its piece number
		assertTrue(search(screen, "CMD5004").contains("CMD5004 / Commande salon"));
		// no match says so
		assertEquals("Aucun résultat\n", search(screen, "zzzz"));

		// the products filter leaves the customers out
		for (int i = 0; i < ((ViewGroup) screen.findViewById(R.id.content_filter)).getChildCount(); i++) {
			View chip = ((ViewGroup) screen.findViewById(R.id.content_filter)).getChildAt(i);
			if (texts(chip).equals("Produits\n"))
				chip.performClick();
		}
		assertEquals("Aucun résultat\n", search(screen, "Durand"));
		assertTrue(search(screen, "chocolat").startsWith("Chocolat de couverture 70 %\n"));

		// the product list's search leaves out a customer whose id is that of a product
		SearchDb.getInstance().set_content(2, 1005, 0, 0, "", "Pâtisserie Lumière", "", "", "", "");
		Bundle params = new Bundle();
		params.putString("search", "Lumière");
		Cursor products = ProductsDb.getInstance().get(params);
		assertEquals(0, products.getCount());
		products.close();
	}
}
