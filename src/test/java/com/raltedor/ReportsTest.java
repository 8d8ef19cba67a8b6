package com.raltedor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.raltedor.components.FragmentsSupervisor;
import com.raltedor.fragments.ReportsFragment;
import com.raltedor.fragments.UserFragment;
import com.raltedor.host.Host;
import com.raltedor.includes.Const;
import com.raltedor.includes.database.Database;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class ReportsTest extends AppCase {

	@Test
	public void customerReportWrittenListedDeleted() throws Exception {
		firstStart();
		Bundle b = new Bundle();
		b.putInt("id", 101);
		UserFragment user = open(UserFragment.class, b);
		waitFor(() -> user.getView() != null && user.getView().findViewById(R.id.usr_tab_comments_btn).getVisibility() == View.VISIBLE);

		// A visit report: the ranges shown, the notes left at their default, a comment
		assertTrue(user.getView().findViewById(R.id.btn_add_task).performClick());
		Host.idle();
		clickText(popup(), "Rapport de visite");
		assertTrue(texts(popup()).contains("Développement\nVisite client\nPrésentation\nAppel téléphonique\n"));
		clickText(popup(), "Visite client");
		clickText(popup(), "Suivant");
		assertEquals("Veuillez sélectionner une gamme de produit", ShadowToast.getTextOfLatestToast());
		findText(popup(), "Pâtisserie").performClick();
		clickText(popup(), "Suivant");
		assertTrue(texts(popup()).contains("Accueil\n"));
		// The bar and its label show the 5 that a note left alone is saved with
		assertEquals(5, ((SeekBar) find(popup(), SeekBar.class)).getProgress());
		assertTrue(texts(popup()).contains("Accueil\nMoyen\n"));
		clickText(popup(), "Suivant");
		((EditText) find(popup(), EditText.class)).setText("Nouvelle gamme de tartes présentée.");
		clickText(popup(), "Suivant");
		assertTrue(Const.main_activity._popup.isEmpty());

		assertTrue(user.getView().findViewById(R.id.usr_tab_comments_btn).performClick());
		Host.idle();
		ListView list = (ListView) ((ReportsFragment) FragmentsSupervisor.getLastFragment()).getView();
		String shown = waitFor(() -> shown(list).contains("Nouvelle gamme") ? shown(list) : null);
		assertTrue(shown, shown.startsWith("2 notes\nVisite client\n"));
		assertTrue(shown, shown.contains("Pâtisserie\nAccueil\nMoyen\n"));

		// A report not yet sent can be deleted from its popup menu
		View row = findText(list, "Nouvelle gamme de tartes présentée.");
		while (row.getId() != R.id.report_content)
			row = (View) row.getParent();
		View toggle = ((ViewGroup) row.getParent()).findViewById(R.id.report_toggle);
		assertTrue(toggle.performLongClick());
		Host.idle();
		popupMenu("Supprimer");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		shown = waitFor(() -> shown(list).contains("Nouvelle gamme") ? null : shown(list));
		assertTrue(shown, shown.startsWith("1 notes\nVisite client\n"));
		assertEquals(2, count("rp_reports"));

		// With no report type on the device, the type list still opens, empty
		Database.getSqlInstance().execSQL("delete from rp_report_types");
		assertTrue(user.getView().findViewById(R.id.btn_add_task).performClick());
		Host.idle();
		clickText(popup(), "Rapport de visite");
		assertEquals("Rapport de visite\nBoulangerie Durand\nPrécédent\n", texts(popup()));
	}

	/** What a list shows once laid out. */
	private static String shown(ListView list) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		return texts(list);
	}
}
