package com.raltedor;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltedor.fragments.NotesFragment;
import com.raltedor.host.Host;
import com.raltedor.includes.Const;
import com.raltedor.includes.database.Database;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.fld.FldObjNotesDb;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class NotesTest extends AppCase {

	@Test
	public void noteWrittenSentDeleted() throws Exception {
		firstStart();
		Bundle b = new Bundle();
		b.putInt("cls", 2);
		b.putInt("obj_1", 101);
		NotesFragment notes = open(NotesFragment.class, b);
		View root = notes.getView();
		View list = root.findViewById(R.id.note_list);
		waitFor(() -> texts(list).startsWith("Livraison\nJulie Martin\n"));

		clickText(root, "Ajouter une note");
		View edit = root.findViewById(R.id.noteFragment);
		clickText(edit, "Valider");
		assertEquals("Veuillez saisir un titre", ShadowToast.getTextOfLatestToast());
		((TextView) edit.findViewById(R.id.note_title)).setText("Horaires");
		clickText(edit, "Valider");
		assertEquals("Veuillez saisir un commentaire", ShadowToast.getTextOfLatestToast());
		assertEquals(3, count("fld_object_notes"));
		((TextView) edit.findViewById(R.id.note_text)).setText("Ouvert le lundi dès 6 h.");
		clickText(edit, "Valider");
		waitFor(() -> texts(list).startsWith("Horaires\nJulie Martin\n"));

		// The next sync sends it; what comes back shows the same
		Host.sync(android.accounts.AccountManager.get(MainApplication.getAppContext()).getAccountsByType(Const.ACCOUNT_TYPE)[0]);
		Map<String, Object> sent = served("notes").get(3);
		assertEquals("Horaires", sent.get("name"));
		assertEquals("101", sent.get("obj_id_0").toString());
		View before = ((ViewGroup) list).getChildAt(0);
		notes.init();
		waitFor(() -> ((ViewGroup) list).getChildAt(0) != before);
		String shown = texts(list);
		assertTrue(shown, shown.startsWith("Horaires\nJulie Martin\n"));
		assertTrue(shown, shown.contains("\nOuvert le lundi dès 6 h.\nLivraison\n"));
		assertTrue(shown, shown.matches("(?s)Horaires\nJulie Martin\n\\d\\d/\\d\\d/\\d{4} à \\d\\d:\\d\\d\n.*"));

		// Its author edits it in its own row
		View row = findText(list, "Horaires");
		while (row.getTag(R.string.TAG_NOTE_ID) == null)
			row = (View) row.getParent();
		assertTrue(row.performClick());
		Host.idle();
		popupMenu("Modifier");
		TextView title = row.findViewById(R.id.note_title);
		assertNotNull(title);
		assertEquals("Horaires", title.getText().toString());
		title.setText("Horaires d'été");
		clickText(row, "Modifier");
		waitFor(() -> texts(list).startsWith("Horaires d'été\nJulie Martin\n"));

		// Its author deletes it from its popup menu, and the next sync deletes it there
		row = findText(list, "Horaires d'été");
		while (row.getTag(R.string.TAG_NOTE_ID) == null)
			row = (View) row.getParent();
		assertTrue(row.performClick());
		Host.idle();
		popupMenu("Supprimer");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> texts(list).startsWith("Livraison\n"));
		Host.sync(android.accounts.AccountManager.get(MainApplication.getAppContext()).getAccountsByType(Const.ACCOUNT_TYPE)[0]);
		assertEquals(3, served("notes").size());

		// A note moved to the id of a note that is masked: that one moves aside to the next free id
		Database.getSqlInstance().execSQL("insert into fld_object_notes (ono_id, ono_cls_id, ono_obj_id_0, ono_obj_id_1, ono_obj_id_2, ono_name, ono_is_mask) values (900, 2, 101, 0, 0, 'Accès', 0), (901, 2, 101, 0, 0, 'Quai', 1)");
		assertTrue(FldObjNotesDb.getInstance().switch_id(900, 901));
		assertEquals("Accès", SqlFactory.scalarString("select ono_name from fld_object_notes where ono_id=901"));
		assertEquals("Quai", SqlFactory.scalarString("select ono_name from fld_object_notes where ono_id=902"));
	}
}
