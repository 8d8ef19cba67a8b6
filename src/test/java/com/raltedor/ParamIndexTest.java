package com.raltedor;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.raltedor.components.FragmentsSupervisor;
import com.raltedor.fragments.params.ParamIndexFragment;
import com.raltedor.host.Host;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ParamIndexTest extends AppCase {

	static ParamIndexFragment general() {
		Bundle b = new Bundle();
		b.putString("id", "index");
		return open(ParamIndexFragment.class, b);
	}

	/** The line of the preference with this title. */
	static View line(View v, String title) {
		if (v instanceof ViewGroup && ((ViewGroup) v).getChildCount() == 2 && ((ViewGroup) v).getChildAt(0) instanceof TextView
				&& ((TextView) ((ViewGroup) v).getChildAt(0)).getText().toString().equals(title))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (line(((ViewGroup) v).getChildAt(i), title) != null)
				return line(((ViewGroup) v).getChildAt(i), title);
		return null;
	}

	@Test
	public void eachPreferenceShowsItsValueAndAChangeIsKeptAndUsed() throws Exception {
		MainActivity main = firstStart();
		String orders = HomeTest.shows(main, "OrdersWidget", "CMD5004");
		// prices without tax
		assertTrue(orders.contains("1 245,20 €"));

		View page = general().getView();
		assertEquals("Affichage\nPrix affichés\nHT\nChiffre d'affaires\nHT\nBandeau de la commande en cours\nAffiché\n"
				+ "Présentation des listes\nGrille\nPrésentation du catalogue\nGrille\nLangue\nFrançais\n"
				+ "Statistiques\nCommandes comptées\nToutes les commandes de mes clients\n", texts(page));

		// prices with tax
		line(page, "Prix affichés").performClick();
		AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		ListView options = choice.getListView();
		assertEquals("HT", options.getItemAtPosition(0));
		assertEquals("TTC", options.getItemAtPosition(1));
		assertEquals(0, options.getCheckedItemPosition());
		options.performItemClick(null, 1, 1);
		Host.idle();
		assertFalse(choice.isShowing());
		assertEquals("TTC", ((TextView) ((ViewGroup) line(page, "Prix affichés")).getChildAt(1)).getText().toString());

		// the home screen's orders show their total with tax
		main.onBackPressed();
		Host.idle();
		orders = HomeTest.shows(main, "OrdersWidget", "CMD5004");
		assertTrue(orders.contains("1 324,80 €"));

		// and the settings keep it
		assertEquals("TTC", ((TextView) ((ViewGroup) line(general().getView(), "Prix affichés")).getChildAt(1)).getText().toString());
		assertEquals(2, FragmentsSupervisor.getSize());
	}
}
