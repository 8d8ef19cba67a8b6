package com.raltedor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.raltedor.components.FragmentsSupervisor;
import com.raltedor.fragments.OrdModelFragment;
import com.raltedor.fragments.OrderCadencierFragment;
import com.raltedor.fragments.OrderFragment;
import com.raltedor.fragments.ParentFragment;
import com.raltedor.fragments.UserFragment;
import com.raltedor.host.Host;
import com.raltedor.includes.Const;
import com.raltedor.includes.catalog.promotions.PmtCodesDb;
import com.raltedor.includes.database.Database;
import com.raltedor.includes.tools.HttpLoader;
import com.raltedor.includes.tools.ToolsRes;
import com.raltedor.views.FdvEditTextSearchView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.Predicate;
import java.util.function.Supplier;

public class OrderTest extends AppCase {

	@Test
	public void newOrderForCustomer() throws Exception {
		MainActivity main = firstStart();
		Bundle customer = new Bundle();
		customer.putInt("id", 101);
		UserFragment sheet = open(UserFragment.class, customer);
		View newOrder = waitFor(() -> sheet.getView() == null ? null : sheet.getView().findViewById(R.id.usr_new_ord));
		assertTrue(newOrder.performClick());
		Host.idle();
		OrderFragment order = (OrderFragment) FragmentsSupervisor.getLastFragment();
		int ord = Const.ord_id;
		shows(order::getView, "Aucun article");
		shows(order::getView, "Devis n°" + ord);
		shows(order::getView, "Boulangerie Durand");

		// from the search: a carton of butter
		((FdvEditTextSearchView) order.getView().findViewById(R.id.input_search)).setText("Beurre");
		View add = waitFor(() -> order.getView().findViewById(R.id.btn_add_to_cart));
		View found = (View) add.getParent().getParent();
		// the search row's texts stand on white, inside the stock colour
		assertEquals(Color.WHITE, behind(found.findViewById(R.id.prd_name)));
		((TextView) found.findViewById(R.id.picker_value)).setText("1");
		assertTrue(add.performClick());
		shows(() -> row(order, "BEU-AOP-1"), "76,80 €");
		// so does the order line's "N en stock", framed by its colour
		assertEquals(ToolsRes.getColor(R.color.prd_stock_ok), behind(row(order, "BEU-AOP-1").findViewById(R.id.prd_availability)));
		assertEquals(Color.WHITE, behind(row(order, "BEU-AOP-1").findViewById(R.id.prd_stock)));
		// that stock text has room, and its quantity reads dark on the white row
		waitFor(() -> row(order, "BEU-AOP-1").findViewById(R.id.prd_stock).getHeight() > 0);
		assertEquals(ToolsRes.getColor(R.color.text), ((TextView) row(order, "BEU-AOP-1").findViewById(R.id.picker_value)).getCurrentTextColor());
		// 76,80 € HT: the code (from 100 € HT) does not apply yet, and the bar tells how far the order is
		View bar = waitFor(() -> text(order.getView(), "77 % pour 10% de remise"));
		assertTrue(((View) bar.getParent()).performClick());
		shows(OrderTest::popup, "Le montant HT de la commande doit être");
		assertNull(text(popup(), "Appliquer"));
		main.onBackPressed();

		// from the cadencier: the flour the customer buys (the pastry boxes he buys too are asleep, still in stock)
		Database.getSqlInstance().execSQL("update prd_products set prd_sleep = 1 where prd_id = 1007");
		assertTrue(order.getView().findViewById(R.id.ord_btn_cadencier).performClick());
		Host.idle();
		OrderCadencierFragment cadencier = (OrderCadencierFragment) FragmentsSupervisor.getLastFragment();
		ExpandableListView usual = waitFor(() -> {
			ExpandableListView l = cadencier.getView().findViewById(R.id.list);
			return l.getExpandableListAdapter() != null && l.getExpandableListAdapter().getGroupCount() > 0 ? l : null;
		});
		View flour = usual.getExpandableListAdapter().getChildView(0, 0, false, null, usual);
		assertTrue(texts(flour).startsWith("Farine de blé T65\nFAR-T65-25\n"));
		usual.performItemClick(flour, usual.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
		Host.idle();
		((TextView) cadencier.getView().findViewById(R.id.picker_value)).setText("4");
		waitFor(() -> count("ord_products where prd_ord_id=" + ord + " and prd_id=1001") == 1);
		// a sleeping product with stock left takes a quantity too, here one box, taken off again
		for (int g = 0; g < usual.getExpandableListAdapter().getGroupCount(); g++)
			for (int c = 0; c < usual.getExpandableListAdapter().getChildrenCount(g); c++) {
				View boxes = usual.getExpandableListAdapter().getChildView(g, c, false, null, usual);
				if (texts(boxes).startsWith("Boîte pâtissière\n"))
					usual.performItemClick(boxes, usual.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
			}
		Host.idle();
		((TextView) cadencier.getView().findViewById(R.id.picker_value)).setText("1");
		waitFor(() -> count("ord_products where prd_ord_id=" + ord + " and prd_id=1007") == 1);
		((TextView) cadencier.getView().findViewById(R.id.picker_value)).setText("0");
		waitFor(() -> count("ord_products where prd_ord_id=" + ord + " and prd_id=1007") == 0);
		Database.getSqlInstance().execSQL("update prd_products set prd_sleep = 0 where prd_id = 1007");
		main.onBackPressed();
		shows(() -> row(order, "FAR-T65-25"), "75,60 €");

		// from a model
		assertTrue(order.getView().findViewById(R.id.ord_btn_model).performClick());
		Host.idle();
		AdapterView<?> models = list(FragmentsSupervisor.getLastFragment());
		models.performItemClick(models.getAdapter().getView(0, null, models), 0, 0);
		Host.idle();
		OrdModelFragment model = (OrdModelFragment) FragmentsSupervisor.getLastFragment();
		shows(model::getView, "Levure fraîche 500 g");
		assertTrue(model.getView().findViewById(R.id.btn_add_to_order).performClick());
		Host.idle();
		assertSame(order, FragmentsSupervisor.getLastFragment());
		shows(() -> row(order, "LEV-500"), "24,00 €");
		// the promotions popup closed with Back does not come back with the added product
		for (PopupWindow p : main._popup)
			assertFalse(p.isShowing());

		// from a barcode scan
		ResolveInfo scanner = new ResolveInfo();
		scanner.activityInfo = new ActivityInfo();
		scanner.activityInfo.packageName = "com.google.zxing.client.android";
		scanner.activityInfo.name = "CaptureActivity";
		shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
		assertTrue(order.getView().findViewById(R.id.ord_btn_scan).performClick());
		Host.idle();
		assertTrue(popup().findViewById(R.id.btn_camera).performClick());
		ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
		shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "3760000030026").putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
		shows(OrderTest::popup, "SAC-PAIN-1000");
		assertTrue(popup().findViewById(R.id.btn_valid).performClick());
		shows(() -> row(order, "SAC-PAIN-1000"), "39,00 €");

		// a quantity, then a price
		TextView bags = row(order, "SAC-PAIN-1000").findViewById(R.id.picker_value);
		bags.setText("3");
		bags.onEditorAction(EditorInfo.IME_ACTION_DONE);
		shows(() -> row(order, "SAC-PAIN-1000"), "117,00 €");
		row(order, "BEU-AOP-1").findViewById(R.id.prd_price_u_wrap).performLongClick();
		Host.idle();
		((TextView) text(popup(), "76.8")).setText("70");
		assertTrue(text(popup(), "Valider").performClick());
		shows(() -> row(order, "BEU-AOP-1"), "70,00 €");
		shows(() -> order.getView().findViewById(R.id.ord_total), "520,00 €");

		// a code met once per order line (line count >= 1) repeats once for each of the order's 5 lines
		SQLiteDatabase db = Database.getSqlInstance();
		db.execSQL("insert into pmt_codes (cod_id, cod_name, cod_type_id, cod_used) values (91, 'Par ligne', 3, 0)");
		db.execSQL("insert into pmt_code_groups (grp_id, grp_cod_id, grp_rule, grp_rule_items, grp_priority) values (91, 91, 'and', 'all', 1)");
		db.execSQL("insert into pmt_code_conditions (pcc_id, pcc_cod_id, pcc_grp_id, pcc_cdt_id, pcc_psy_symbol, pcc_value, pcc_apply_on, pcc_same_qty) values (91, 91, 91, 3, '>=', '1', 'order', 0)");
		assertEquals(5, PmtCodesDb.getInstance().conditions_apply(91, ord, true));
		db.execSQL("delete from pmt_codes where cod_id = 91");

		// 520 € HT: the code applies now
		assertTrue(((View) text(order.getView(), "100 % pour 10% de remise").getParent()).performClick());
		assertTrue(text(popup(), "Appliquer").performClick());
		shows(() -> order.getView().findViewById(R.id.ord_total), "468,00 €");
		shows(() -> order.getView().findViewById(R.id.ord_products), "Code promotion\n10% de remise\n");

		// a line deleted
		assertTrue(row(order, "LEV-500").findViewById(R.id.prd_del).performClick());
		shows(() -> order.getView().findViewById(R.id.ord_total), "446,40 €");
		assertNull(row(order, "LEV-500"));

		// delivery address and payment
		assertTrue(text(order.getView(), "Modifier").performClick());
		Host.idle();
		ParentFragment addresses = FragmentsSupervisor.getLastFragment();
		View head_office = waitFor(() -> find(addresses.getView(), v -> Integer.valueOf(201).equals(v.getTag(R.string.TAG_ADR_ID))));
		assertTrue(head_office.performClick());
		ListView menu = (ListView) find(shadowOf(main.getApplication()).getLatestPopupWindow().getContentView(), v -> v instanceof ListView);
		assertEquals("Choisir cette adresse", menu.getAdapter().getItem(0).toString());
		menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
		Host.idle();
		assertSame(order, FragmentsSupervisor.getLastFragment());
		shows(order::getView, "Adresse de livraison\nBoulangerie Durand\n5 place Bellecour\n");
		CompoundButton transfer = (CompoundButton) text(order.getView(), "Virement");
		assertTrue(transfer.performClick());
		assertTrue(transfer.isChecked());

		// with VAT (Settings > Prix affichés: TTC), once the screen is built again
		main.getSharedPreferences(Const.PREF, 0).edit().putString("display_ttc", "1001").commit();
		Bundle again = new Bundle();
		again.putInt("id", ord);
		OrderFragment ttc = open(OrderFragment.class, again);
		shows(ttc::getView, "Montant TTC\n486,22 €\n");
		main.getSharedPreferences(Const.PREF, 0).edit().putString("display_ttc", "1000").commit();

		// the quote by e-mail: a mail with its link, and the quote sent to the API, which numbers it
		assertTrue(ttc.getView().findViewById(R.id.btn_mail).performClick());
		Host.idle();
		assertTrue(find(popup(), v -> "contact@boulangerie-durand.fr".equals(v.getTag(R.string.TAG_USR_EMAIL))).performClick());
		Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("mailto:contact@boulangerie-durand.fr", mail.getDataString());
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("https://www.exemple.fr/devis/pdf/?k="));
		int sent = waitFor(() -> Const.ord_id != ord && Const.ord_id > 0 ? Const.ord_id : null);
		OrderFragment quote = waitFor(() -> FragmentsSupervisor.getLastFragment() instanceof OrderFragment ? (OrderFragment) FragmentsSupervisor.getLastFragment() : null);
		shows(quote::getView, "Devis n°" + sent);

		// terms, signature: the order is completed and can no longer be changed
		assertTrue(quote.getView().findViewById(R.id.ord_sign).performClick());
		Host.idle();
		shows(OrderTest::popup, "Article 3 - Paiement");
		assertTrue(text(popup(), "J'accepte").performClick());
		Host.idle();
		View pad = popup().findViewById(R.id.gesture);
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		for (int i = 1; i <= 20; i++)
			pad.dispatchTouchEvent(MotionEvent.obtain(0, i, MotionEvent.ACTION_MOVE, 10 + 5 * i, 10 + 2 * i, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 21, MotionEvent.ACTION_UP, 110, 50, 0));
		assertTrue(popup().findViewById(R.id.btn_valid).performClick());
		shows(quote::getView, "Commande n°" + sent);
		shows(quote::getView, "Bon pour accord : Sophie Durand (Contact)");
		assertNull(find(quote.getView(), v -> v.getId() == R.id.prd_del || v.getId() == R.id.ord_sign || v.getId() == R.id.input_search));

		// the next sync sends it
		main.onBackPressed();
		Host.idle();
		Host.sync(AccountManager.get(main).getAccountsByType(Const.ACCOUNT_TYPE)[0]);
		HttpLoader get = new HttpLoader("/orders/", "GET");
		get.addParameter("id", sent);
		JSONObject remote = get.loadObject().getJSONObject("content");
		assertEquals(3, remote.getInt("state_id"));
		assertEquals("CMD" + sent, remote.getString("piece"));
		assertEquals(446.4, remote.getDouble("total_ht"), 0.001);
		assertEquals(201, remote.getInt("adr_delivery"));
		assertEquals(2, remote.getInt("pay_id"));
		assertEquals(1, remote.getInt("pmt_id"));
	}

	/** Waits until the view shows the text. */
	static void shows(Supplier<View> view, String text) throws InterruptedException {
		try {
			waitFor(() -> view.get() != null && texts(view.get()).contains(text));
		} catch (AssertionError e) {
			throw new AssertionError("no " + text + " in\n" + (view.get() == null ? null : texts(view.get())));
		}
	}

	/** The content of the popup in front. */
	protected static View popup() {
		PopupWindow front = null;
		for (PopupWindow p : Const.main_activity._popup)
			if (p.isShowing())
				front = p;
		assertNotNull(front);
		return front.getContentView();
	}

	/** The list of a list screen, once it holds rows. */
	static AdapterView<?> list(ParentFragment screen) throws InterruptedException {
		return waitFor(() -> {
			AdapterView<?> l = screen.getView() == null ? null : screen.getView().findViewById(R.id.list);
			return l != null && l.getAdapter() != null && l.getAdapter().getCount() > 0 ? l : null;
		});
	}

	/** The first visible view under root (root included) that passes the test. */
	static View find(View root, Predicate<View> test) {
		if (root == null || root.getVisibility() != View.VISIBLE)
			return null;
		if (test.test(root))
			return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = find(((ViewGroup) root).getChildAt(i), test);
				if (v != null)
					return v;
			}
		return null;
	}

	/** The first visible text view under root that shows the text. */
	static View text(View root, String text) {
		return find(root, v -> v instanceof TextView && ((TextView) v).getText().toString().contains(text));
	}

	/** The colour of the nearest background at or above the view. */
	static int behind(View v) {
		while (v.getBackground() == null)
			v = (View) v.getParent();
		return ((ColorDrawable) v.getBackground()).getColor();
	}

	/** The line of the order's table for the product reference. */
	static View row(OrderFragment order, String ref) {
		View v = find(order.getView().findViewById(R.id.ord_products), t -> t.getId() == R.id.prd_ref && ((TextView) t).getText().toString().startsWith(ref));
		while (v != null && !(v instanceof TableRow))
			v = (View) v.getParent();
		return v;
	}
}
