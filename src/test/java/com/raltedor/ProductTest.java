package com.raltedor;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.TableLayout;

import com.raltedor.fragments.ProductDetailFragment;
import com.raltedor.fragments.ProductFragment;
import com.raltedor.host.Host;
import com.raltedor.includes.Cache;
import com.raltedor.includes.Const;
import com.raltedor.includes.database.Database;
import com.raltedor.includes.tools.ToolsRes;
import com.raltedor.views.NumberPickerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/** A product's pager: details, prices, stock, documents, related products, options, and adding it to the order. */
public class ProductTest extends AppCase {

	@Test
	public void pagerDetailsOffersAndAddToOrder() throws Exception {
		firstStart();
		// the tasting box is sold with its two products as options
		SQLiteDatabase db = Database.getSqlInstance();
		db.execSQL("update prd_products set prd_nomenclature_type = 6 where prd_id = 1009");
		db.execSQL("insert into prd_nomenclatures_products (pnp_parent_id, pnp_child_id, pnp_qte, pnp_price_ht) values (1009, 1005, 1, 0), (1009, 1006, 1, 0)");
		Cache.prd_is_parent.clear();
		Cache.prd_is_nomenclature.clear();
		Cache.prices.clear();

		// as a click in the catalogue opens it
		Bundle b = new Bundle();
		b.putIntegerArrayList("prds_id", new ArrayList<>(Arrays.asList(1001, 1002, 1009)));
		b.putInt("id", 1001);
		b.putInt("cat_id", 5);
		ProductFragment p = open(ProductFragment.class, b);
		View page = page(p, 0);
		String shown = shows(page, "Alternatives\nFarine bise T80");
		assertEquals("Farine de blé T65", p.getBreadcrumbName());
		assertTrue(shown, shown.startsWith("Farine de blé T65\nFAR-T65-25\nMoulins Dubois\n228 en stock\n18,90 € HT\n"));
		// the stock colour marks a block beside the stock text, not behind it
		View header = page.findViewById(R.id.prd_header);
		assertEquals(ToolsRes.getColor(R.color.prd_stock_ok), ((ColorDrawable) header.findViewById(R.id.prd_stock).getBackground()).getColor());
		assertNull(((View) header.findViewById(R.id.prd_availability).getParent()).getBackground());
		// one offer by the unit, one by the pallet of 40, priced for 40 (17,50 from 10 on); each price comes from its own task
		shown = shows(page, "Farine T65 25 kg\nFAR-T65-25\n18,90 €\n228 en stock\n-\n1\n+\nAjouter\n");
		shown = shows(page, "Farine T65 25 kg\nPalette de 40 sacs par 40\nFAR-T65-25\n700,00 €\n");
		assertTrue(shown, shown.contains("Poids\n25.0kg\nOrigine\nFrance\nAllergènes\nGluten\n"));
		// stock by deposit: real, reserved, available, ordered from suppliers, total
		assertTrue(shown, shown.contains("Dépôt de Lyon\n240\n12\n228\n40\n268\nDépôt de Grenoble\n80\n0\n80\n0\n80\nTotal\n320\n12\n308\n40\n348\n"));
		assertTrue(shown, shown.contains("Fiches techniques\nFiche technique Farine T65 (fiche-farine-t65.pdf)\n"));
		assertTrue(shown, shown.contains("Produits associés\nLevure de boulanger\n"));

		// the quantity stays within the stock that can be ordered (228 available, 40 coming), then 12 sacks go to a new order
		TableLayout offers = (TableLayout) ((ViewGroup) page.findViewById(R.id.prd_table_add)).getChildAt(0);
		View unit = ((ViewGroup) offers.getChildAt(0));
		NumberPickerView qte = (NumberPickerView) unit.findViewById(R.id.picker_value);
		assertTrue(unit.findViewWithTag("plus").performClick());
		assertEquals("2", qte.getText().toString());
		assertTrue(unit.findViewWithTag("minus").performClick());
		assertTrue(unit.findViewWithTag("minus").performClick());
		assertTrue(unit.findViewWithTag("minus").performClick());
		assertEquals("0", qte.getText().toString());
		qte.setText("999");
		qte.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("268", qte.getText().toString());
		qte.setText("12");
		qte.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(0, Const.ord_id);
		add(unit);
		assertEquals("12.0 17.5", line(1001));

		// the next page
		ViewPager pager = (ViewPager) p.getView().findViewById(R.id.pager);
		pager.setCurrentItem(1);
		waitFor(() -> "Farine bise T80".equals(p.getBreadcrumbName()));

		// the box: its options are both chosen at first; without the vanilla, only the chocolate goes with it
		pager.setCurrentItem(2);
		page = page(p, 2);
		shown = shows(page, "Vanille Bourbon (10 gousses)\nVAN-BOU-10\n");
		assertTrue(shown, shown.contains("Coffret dégustation\nCOF-DEG\n34,90 €\n"));
		offers = (TableLayout) ((ViewGroup) page.findViewById(R.id.prd_table_add)).getChildAt(0);
		assertEquals(shown, 3, offers.getChildCount());
		CompoundButton vanilla = (CompoundButton) offers.getChildAt(2).findViewById(R.id.prd_active);
		assertTrue(vanilla.isChecked());
		vanilla.setChecked(false);
		add(offers.getChildAt(0));
		assertEquals("1.0 34.9", line(1009));
		assertEquals("1.0 0.0", line(1005));
		assertNull(line(1006));

		// a buy-one-get-one-free offer on the box adds its row, with the options listed under it too
		db.execSQL("insert into pmt_codes (cod_id, cod_name, cod_type_id, cod_used) values (90, 'Un acheté, un offert', 5, 0)");
		db.execSQL("insert into pmt_offers (off_id, off_cod_id, off_buy_x, off_free_y, off_all_catalog, off_all_customers) values (90, 90, 1, 1, 1, 1)");
		Cache.pmt_codes_get.clear();
		b.putInt("id", 1009);
		page = page(open(ProductFragment.class, b), 2);
		shown = shows(page, "J'en profite\n");
		offers = (TableLayout) ((ViewGroup) page.findViewById(R.id.prd_table_add)).getChildAt(0);
		assertEquals(shown, 6, offers.getChildCount());
	}

	/** The page of the pager at a position, once created. */
	private static View page(ProductFragment p, int position) throws Exception {
		return waitFor(() -> {
			for (Fragment f : p.getChildFragmentManager().getFragments())
				if (f instanceof ProductDetailFragment && f.getArguments().getInt("position") == position && f.getView() != null)
					return f.getView();
			return null;
		});
	}

	/** Waits until the view shows the text; returns what it shows. */
	private static String shows(View v, String text) {
		long end = System.currentTimeMillis() + 60000;
		String shown;
		while (!(shown = texts(v)).contains(text) && System.currentTimeMillis() < end)
			Host.idle();
		assertTrue(shown, shown.contains(text));
		return shown;
	}

	/** Clicks the offer's button and waits until the product is in the order. */
	private static void add(View offer) throws Exception {
		ShadowToast.reset();
		assertTrue(offer.findViewById(R.id.button_add).performClick());
		assertEquals(ToolsRes.getString(R.string.prd_add_this_success), waitFor(() -> ShadowToast.getTextOfLatestToast()));
	}

	/** "quantity price" of the product's line in the current order, or null. */
	private static String line(int prd_id) {
		Cursor c = Database.getSqlInstance().rawQuery("select prd_qte, prd_price_ht from ord_products where prd_ord_id = ? and prd_id = ?", new String[]{"" + Const.ord_id, "" + prd_id});
		String line = c.moveToFirst() ? c.getDouble(0) + " " + c.getDouble(1) : null;
		c.close();
		return line;
	}
}
