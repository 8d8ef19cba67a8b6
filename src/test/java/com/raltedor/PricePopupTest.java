package com.raltedor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.raltedor.fragments.OrderFragment;
import com.raltedor.host.Host;
import com.raltedor.includes.Const;
import com.raltedor.includes.database.Database;
import com.raltedor.views.FdvEditTextSearchView;
import com.raltedor.views.NumberPickerView;

import org.junit.Test;

import java.time.Duration;

/** An order line's price popup (a long press on its unit price): the customer's prices, the history of its sales, both HT under prices TTC too, a negotiated line. */
public class PricePopupTest extends AppCase {

	@Test
	public void customerPricesHistoryAndNegotiation() throws Exception {
		MainActivity home = firstStart();

		// Leroy's price list (3) has 10 % off the catalogue
		PopupWindow prices = pricePopup(home, 5004);
		String shown = texts(prices.getContentView());
		assertTrue(shown, shown.startsWith("Farine T80 25 kg\nPrix unitaire de base HT\n21,50 €\nRemise ERP\n10.0%\nPrix unitaire client HT\n19,35 €\nPrix d'achat HT\n16,10 €\nDernier prix de vente\n21,50 €\n"));
		assertFalse(shown, shown.contains("Valider"));

		// the last price opens the history of the customer's orders of the product
		assertTrue(find(prices.getContentView(), "21,50 €", true).performClick());
		PopupWindow history = waitFor(() -> last(home) == prices ? null : last(home));
		shown = texts(history.getContentView());
		assertTrue(shown, shown.contains("CMD5004\n"));
		assertTrue(shown, shown.contains("\n40\n21,50 €\n22,68 €\n0 %\nCMD5008\n"));
		assertTrue(shown, shown.endsWith("\n20\n21,50 €\n22,68 €\n0 %\n"));

		// with prices TTC, the HT amounts and the discounts stay
		home.getSharedPreferences(Const.PREF, Context.MODE_PRIVATE).edit().putString("display_ttc", "1001").commit();
		PopupWindow ttc = pricePopup(home, 5004);
		shown = texts(ttc.getContentView());
		assertTrue(shown, shown.startsWith("Farine T80 25 kg\nPrix unitaire de base HT\n21,50 €\nRemise ERP\n10.0%\nPrix unitaire client HT\n19,35 €\n"));
		assertTrue(find(ttc.getContentView(), "22,68 €", true).performClick());
		history = waitFor(() -> last(home) == ttc ? null : last(home));
		shown = texts(history.getContentView());
		assertTrue(shown, shown.endsWith("\n20\n21,50 €\n22,68 €\n0 %\n"));
		// Café des Arts pays 13,90 € HT (14,66 € TTC) for the chocolate, less than its promotion (14,03 € HT, 14,80 € TTC): no promotion shows
		Bundle b = new Bundle();
		b.putInt("id", 5005);
		OrderFragment quote = open(OrderFragment.class, b);
		((FdvEditTextSearchView) quote.getView().findViewById(R.id.input_search)).setText("Chocolat");
		View results = waitFor(() -> quote.getView().findViewById(R.id.results));
		OrderTest.shows(() -> results, "CHO-70-1\n14,66 €\n");
		assertTrue(texts(results), texts(results).startsWith("Chocolat de couverture 70 %\nCHO-70-1\n14,66 €\n-\n"));
		// a line at its customer price strikes nothing through
		View flour = waitFor(() -> OrderTest.row(quote, "FAR-T65-25"));
		assertEquals(View.GONE, flour.findViewById(R.id.prd_price_u_promo).getVisibility());
		home.getSharedPreferences(Const.PREF, Context.MODE_PRIVATE).edit().putString("display_ttc", "1000").commit();

		// a quote: 10 % off and one more
		PopupWindow line = pricePopup(home, 5006);
		View content = line.getContentView();
		assertTrue(texts(content).startsWith("Chocolat noir 70 % 1 kg\n"));
		EditText discount = (EditText) find(content, "0", false);
		discount.setText("10");
		NumberPickerView qte = (NumberPickerView) content.findViewById(R.id.picker_value);
		assertTrue(((View) qte.getParent()).findViewWithTag("plus").performClick());
		assertEquals("5", qte.getText().toString());
		shown = texts(content);
		assertTrue(shown, shown.contains("Total brut HT\n82,50 €\nRemise\n10.0 %\nPrix unitaire net HT\n14,85 €\nTotal net HT\n74,25 €\n"));
		// the trading rules are checked a moment later
		View valid = find(content, "Valider", false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertTrue(valid.isEnabled());
		assertTrue(valid.performClick());
		Host.idle();
		Cursor c = Database.getSqlInstance().rawQuery("select prd_qte, prd_price_ht from ord_products where prd_ord_id = 5006 and prd_id = 1005", null);
		assertTrue(c.moveToFirst());
		assertEquals(5, c.getDouble(0), 0.0001);
		assertEquals(14.85, c.getDouble(1), 0.0001);
		c.close();

		// prices shown TTC: the line's HT column strikes through the HT price before the promotion, and a negotiated line's HT base price
		Database.getSqlInstance().execSQL("update ord_products set prd_price_ttc = prd_price_ttc * 22 / prd_price_ht, prd_price_ht = 22 where prd_ord_id = 5006 and prd_id = 1006");
		home.getSharedPreferences(Const.PREF, Context.MODE_PRIVATE).edit().putString("display_ttc", "1001").commit();
		b.putInt("id", 5006);
		OrderFragment o = open(OrderFragment.class, b);
		OrderTest.shows(() -> OrderTest.row(o, "CHO-70-1"), "16,50 €\n14,85 €\n");
		OrderTest.shows(() -> OrderTest.row(o, "VAN-BOU-10"), "24,00 €\n22,00 €\n");
		TextView origin = OrderTest.row(o, "CHO-70-1").findViewById(R.id.prd_price_u);
		assertTrue((origin.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
	}

	/** Opens the order and long-presses its first line's unit price. */
	private static PopupWindow pricePopup(MainActivity home, int ord_id) throws Exception {
		Bundle b = new Bundle();
		b.putInt("id", ord_id);
		OrderFragment o = open(OrderFragment.class, b);
		View price = waitFor(() -> o.getView().findViewById(R.id.prd_price_u_wrap));
		PopupWindow before = last(home);
		price.performLongClick();
		Host.idle();
		assertNotSame(before, last(home));
		return last(home);
	}

	private static PopupWindow last(MainActivity home) {
		return home._popup.isEmpty() ? null : home._popup.get(home._popup.size() - 1);
	}

	private static View find(View v, String text, boolean clickable) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && (!clickable || v.hasOnClickListeners()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text, clickable);
				if (f != null)
					return f;
			}
		return null;
	}
}
