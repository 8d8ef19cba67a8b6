package com.raltedor;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;

import com.raltedor.components.FragmentsSupervisor;
import com.raltedor.fragments.CatalogFragment;
import com.raltedor.fragments.CatalogPaperFragment;
import com.raltedor.host.Host;
import com.raltedor.includes.Const;
import com.raltedor.includes.database.Database;
import com.raltedor.includes.tools.ToolsRes;

import org.junit.Test;

/** The catalogue: a category's products with prices, stock colour, filters, sort, pages; sub-categories; the listings. */
public class CatalogTest extends AppCase {

	@Test
	public void categoryProductsFiltersSortPagesAndListings() throws Exception {
		MainActivity home = firstStart();

		// the menu's Catalogue > Pâtisserie
		Bundle b = new Bundle();
		b.putInt("id", 3);
		b.putBoolean("arbo", true);
		CatalogFragment cat = open(CatalogFragment.class, b);
		String shown = shows(cat, "Vanille Bourbon\nVAN-BOU-10\nRupture de stock\n24,00 €");
		assertTrue(shown, shown.contains("3 produits"));
		assertTrue(shown, shown.contains("Beurre doux AOP\nBEU-AOP-1\n90 en stock\n12,80 €"));
		// the promotion (15 %) shows beside the struck price
		assertTrue(shown, shown.contains("Chocolat de couverture 70 %\nCHO-70-1\n36 en stock\n16,50 €\n14,03 €"));
		assertEquals(ToolsRes.getColor(R.color.prd_stock_ok), colour(row(cat, "Beurre doux AOP")));
		assertEquals(ToolsRes.getColor(R.color.prd_stock_ko), colour(row(cat, "Vanille Bourbon")));
		// the back-to-top button has its image and shows only once the list is scrolled
		ImageView toTop = (ImageView) cat.getView().findViewById(R.id.fab_to_top);
		assertEquals(View.GONE, toTop.getVisibility());
		assertNotNull(toTop.getDrawable());

		// filter: in stock only
		click(cat, ToolsRes.getString(R.string.in_stock));
		shows(cat, "2 produits\nBeurre doux AOP");
		assertFalse(texts(cat.getView()).contains("Vanille Bourbon"));

		// sort: by price, highest first
		Spinner sort = (Spinner) cat.getView().findViewById(R.id.sort);
		sort.setSelection(6);
		shows(cat, "2 produits\nChocolat de couverture 70 %\nCHO-70-1\n36 en stock\n16,50 €\n14,03 €\nBeurre doux AOP");
		assertEquals("price-desc", home.getSharedPreferences("preference", Context.MODE_PRIVATE).getString("catalog_sort_filter", ""));

		// the root opens a sub-category, which lists its own sub-categories and their products
		b = new Bundle();
		b.putInt("id", 1);
		CatalogFragment root = open(CatalogFragment.class, b);
		shows(root, "Boulangerie");
		click(root, "Boulangerie");
		CatalogFragment bakery = (CatalogFragment) FragmentsSupervisor.getLastFragment();
		shown = shows(bakery, "Levure de boulanger");
		assertTrue(shown, shown.startsWith("Farines\n"));
		assertTrue(shown, shown.contains("Farine de blé T65") && !shown.contains("Beurre"));

		// the promotions listing, with prices including VAT once the setting says so
		home.getSharedPreferences("preference", Context.MODE_PRIVATE).edit().putString("display_ttc", "1001").commit();
		b = new Bundle();
		b.putBoolean("promo", true);
		CatalogFragment promo = open(CatalogFragment.class, b);
		shown = shows(promo, "1 produit\n");
		// the category counts only its promotions too
		assertTrue(shown, shown.contains("Pâtisserie\n1\n"));
		assertTrue(shown, shown.contains("Chocolat de couverture 70 %\nCHO-70-1\n36 en stock\n17,41 €\n14,80 €"));
		assertFalse(shown, shown.contains("Beurre"));

		// the next page (40 a page) loads as the user scrolls down
		SQLiteDatabase db = Database.getSqlInstance();
		db.execSQL("create temp table copy as select * from prd_products where prd_id = 1007");
		for (int i = 1; i <= 45; i++) {
			db.execSQL("update copy set prd_id = ?, prd_name = ?, prd_title = ?, prd_ref = ?", new Object[]{2000 + i, "Boîte " + i, "Boîte " + i, "BOI-" + (100 + i)});
			db.execSQL("insert into prd_products select * from copy");
			db.execSQL("insert into prd_classify (cly_cat_id, cly_prd_id) values (6, ?)", new Object[]{2000 + i});
			db.execSQL("insert into prd_restrictions_products select rec_usr_fld_id, rec_usr_value, ? from prd_restrictions_products where rec_prd_id = 1007", new Object[]{2000 + i});
		}
		home.getSharedPreferences("preference", Context.MODE_PRIVATE).edit().putString("catalog_sort_filter", "ref-asc").commit();
		b = new Bundle();
		b.putInt("id", 6);
		CatalogFragment boxes = open(CatalogFragment.class, b);
		shows(boxes, "47 produits");
		GridView grid = (GridView) boxes.getView().findViewById(R.id.products_list);
		grid.setSelection(grid.getCount() - 1);
		shows(boxes, "Boîte 45\nBOI-145");
		assertEquals(View.VISIBLE, boxes.getView().findViewById(R.id.fab_to_top).getVisibility());

		// the paper catalogue, as its menu opens it, shows its first page
		CatalogPaperFragment paper = open(CatalogPaperFragment.class, Const.catalog_paper.get(0));
		ImageView page = (ImageView) waitFor(() -> find(paper.getView().findViewById(R.id.pager), ImageView.class));
		assertNotNull(page.getDrawable());
	}

	/** Waits until the screen shows the text; returns what it shows. */
	private static String shows(CatalogFragment f, String text) {
		long end = System.currentTimeMillis() + 60000;
		String shown;
		while (!(shown = texts(f.getView())).contains(text) && System.currentTimeMillis() < end)
			Host.idle();
		assertTrue(shown, shown.contains(text));
		return shown;
	}

	/** The grid cell that shows a product's name. */
	private static View row(CatalogFragment f, String name) {
		GridView grid = (GridView) f.getView().findViewById(R.id.products_list);
		for (int i = 0; i < grid.getChildCount(); i++)
			if (texts(grid.getChildAt(i)).startsWith(name + "\n"))
				return grid.getChildAt(i);
		throw new AssertionError(name + " not shown");
	}

	private static int colour(View v) {
		return ((ColorDrawable) v.getBackground()).getColor();
	}

	/** Clicks the view showing the text. */
	private static void click(CatalogFragment f, String text) {
		View v = findText(f.getView(), text);
		assertNotNull(text, v);
		while (!v.hasOnClickListeners())
			v = (View) v.getParent();
		assertTrue(v.performClick());
		Host.idle();
	}
}
