package com.raltedor;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.raltedor.components.FragmentsSupervisor;
import com.raltedor.fragments.AddressFragment;
import com.raltedor.fragments.OrderFragment;
import com.raltedor.fragments.UserFragment;
import com.raltedor.fragments.UserNewFragment;
import com.raltedor.host.Host;
import com.raltedor.includes.other.SyncDb;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** A customer's sheet: details, contacts, quotes, orders, invoices, reports, its buttons, addresses and the edit forms. */
public class UserSheetTest extends AppCase {

	@Test
	public void sheetAddressesAndForms() throws Exception {
		MainActivity home = firstStart();
		Bundle b = new Bundle();
		b.putInt("id", 101);
		View sheet = open(UserFragment.class, b).getView();
		waitFor(() -> texts(sheet).contains("FA8003"));
		String shown = texts(sheet);
		for (String s : new String[] {"C1001 - Professionnel", "5 place Bellecour", "Encours : 1 250,50 €", "Aucun risque", "8 rue Mercière",
				"sophie.durand@boulangerie-durand.fr", "Devis fêtes", "CMD5002 / Réassort hebdomadaire", "Présentation de la gamme chocolat", "Boulangerie"})
			assertTrue(s, shown.contains(s));

		// the buttons start an order and a report
		sheet.findViewById(R.id.usr_new_ord).performClick();
		Host.idle();
		assertTrue(FragmentsSupervisor.getLastFragment() instanceof OrderFragment);
		home.onBackPressed();
		Host.idle();
		sheet.findViewById(R.id.btn_add_task).performClick();
		Host.idle();
		PopupWindow task = home._popup.get(home._popup.size() - 1);
		assertTrue(task.isShowing());
		home.onBackPressed();
		assertFalse(task.isShowing());

		// a new address, then edited, then deleted through the address menu
		sheet.findViewById(R.id.usr_new_adr).performClick();
		Host.idle();
		View form = FragmentsSupervisor.getLastFragment().getView();
		((TextView) form.findViewById(R.id.usr_society)).setText("Boulangerie Durand");
		((TextView) form.findViewById(R.id.usr_address1)).setText("3 rue de la République");
		((TextView) form.findViewById(R.id.usr_zipcode)).setText("69001");
		form.findViewById(R.id.adr_btn_save).performClick();
		assertNotNull(((TextView) form.findViewById(R.id.usr_city)).getError());
		((TextView) form.findViewById(R.id.usr_city)).setText("Lyon");
		form.findViewById(R.id.adr_btn_save).performClick();
		Host.idle();
		ViewGroup addresses = sheet.findViewById(R.id.address_list);
		waitFor(() -> card(addresses, "3 rue de la République") != null);
		int adr = UserNewTest.scalar("select adr_id from gu_adresses where adr_usr_id=101 and adr_address1='3 rue de la République'");
		assertTrue(SyncDb.getInstance().exists(55, adr, 0, 0, 1));

		card(addresses, "3 rue de la République").performClick();
		tapMenu("Modifier");
		AddressFragment edit = (AddressFragment) FragmentsSupervisor.getLastFragment();
		((TextView) edit.getView().findViewById(R.id.usr_zipcode)).setText("69100");
		((TextView) edit.getView().findViewById(R.id.usr_city)).setText("Villeurbanne");
		edit.getView().findViewById(R.id.adr_btn_save).performClick();
		Host.idle();
		waitFor(() -> texts(card(addresses, "3 rue de la République")).contains("69100 Villeurbanne"));

		card(addresses, "3 rue de la République").performClick();
		tapMenu("Supprimer");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		waitFor(() -> card(addresses, "3 rue de la République") == null);
		assertEquals(0, UserNewTest.scalar("select count(*) from gu_adresses where adr_id=" + adr));
		// never sent, it is not to be sent any more
		assertFalse(SyncDb.getInstance().exists(55, adr, 0, 0));
		// the invoice address can't be deleted
		card(addresses, "5 place Bellecour").performClick();
		assertFalse(menu().contains("Supprimer"));
		View menu = menuList().getRootView();
		menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Host.idle();
		assertFalse(menu.isAttachedToWindow());

		// the edit forms: a wrong IBAN is refused, a right one saved, each change marked for export
		sheet.findViewById(R.id.btn_edit).performClick();
		Host.idle();
		UserNewFragment forms = (UserNewFragment) FragmentsSupervisor.getLastFragment();
		View f = forms.getView();
		assertEquals("Boulangerie Durand", ((TextView) f.findViewById(R.id.usr_society)).getText().toString());
		assertEquals("16807", ((TextView) f.findViewById(R.id.rib_code_bank)).getText().toString());
		((TextView) f.findViewById(R.id.usr_phone)).setText("0478999999");
		TextView comments = f.findViewById(R.id.usr_comments);
		assertEquals("Livrer avant 7 h, accès par la cour.", comments.getText().toString());
		comments.setText("Livrer avant 6 h");
		Spinner sector = UserNewTest.spinnerWith(f, "Restauration");
		sector.setSelection(UserNewTest.index(sector, "Restauration"));
		((TextView) f.findViewById(R.id.rib_code_bank)).setText("30004");
		((TextView) f.findViewById(R.id.rib_counter)).setText("00823");
		((TextView) f.findViewById(R.id.rib_account)).setText("00010123456");
		((TextView) f.findViewById(R.id.rib_key)).setText("69");
		((TextView) f.findViewById(R.id.rib_iban)).setText("FR7630004008230001012345668");
		f.findViewById(R.id.btn_save).performClick();
		Host.idle();
		assertNotNull(((TextView) f.findViewById(R.id.rib_iban)).getError());
		assertEquals(MainApplication.getAppContext().getString(R.string.for_submit_error), ShadowToast.getTextOfLatestToast());
		assertSame(forms, FragmentsSupervisor.getLastFragment());
		assertEquals("0478111111", UserNewTest.string("select adr_phone from gu_adresses where adr_id=201"));

		((TextView) f.findViewById(R.id.rib_iban)).setText("FR7630004008230001012345669");
		f.findViewById(R.id.btn_save).performClick();
		Host.idle();
		View again = FragmentsSupervisor.getLastFragment().getView();
		waitFor(() -> texts(again).contains("Tél : 0478999999"));
		assertEquals("FR7630004008230001012345669", UserNewTest.string("select bnk_iban from site_bank_details where bnk_id=1"));
		assertEquals("Restauration", UserNewTest.string("select pv_value from fld_object_values where pv_obj_id_0=101 and pv_fld_id=5003 and pv_need_sync=1"));
		assertEquals("Livrer avant 6 h", UserNewTest.string("select ono_content from fld_object_notes where ono_id=1"));
		assertTrue(SyncDb.getInstance().exists(2, 101, 0, 0, 2));
		assertTrue(SyncDb.getInstance().exists(55, 201, 0, 0, 2));
		assertTrue(SyncDb.getInstance().exists(85, 1, 0, 0, 2));
		assertTrue(SyncDb.getInstance().exists(47, 1, 0, 0, 2));
	}

	/** The card of the list that shows the text, null when none does. */
	private static View card(ViewGroup list, String text) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (texts(list.getChildAt(i)).contains(text))
				return list.getChildAt(i);
		return null;
	}

	/** The list of the popup menu shown last (the windows the window manager holds). */
	@SuppressWarnings("unchecked")
	private static ListView menuList() throws Exception {
		Host.idle();
		Object wm = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
		Field views = wm.getClass().getDeclaredField("mViews");
		views.setAccessible(true);
		List<View> roots = (List<View>) views.get(wm);
		return find(roots.get(roots.size() - 1));
	}

	private static ListView find(View v) {
		if (v instanceof ListView)
			return (ListView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView l = find(((ViewGroup) v).getChildAt(i));
				if (l != null)
					return l;
			}
		return null;
	}

	private static List<String> menu() throws Exception {
		ListView list = menuList();
		List<String> items = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			items.add(String.valueOf(list.getAdapter().getItem(i)));
		return items;
	}

	private static void tapMenu(String item) throws Exception {
		ListView list = menuList();
		int i = menu().indexOf(item);
		assertTrue(item, i >= 0);
		list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
		Host.idle();
	}
}
