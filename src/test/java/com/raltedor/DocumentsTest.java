package com.raltedor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.raltedor.components.MenuElement;
import com.raltedor.fragments.ProductFragment;
import com.raltedor.host.Host;
import com.raltedor.includes.documents.DocumentsDb;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** The documents downloaded by the sync open in a viewer: from a product's page and from the Catalogue menu. */
public class DocumentsTest extends AppCase {

	@Test
	public void productAndMenuDocumentsOpen() throws Exception {
		MainActivity home = firstStart();

		// the product's technical sheet
		Bundle b = new Bundle();
		b.putInt("id", 1001);
		ProductFragment p = open(ProductFragment.class, b);
		View sheet = waitFor(() -> findText(p.getView(), "Fiche technique Farine T65 (fiche-farine-t65.pdf)"));
		assertTrue(sheet.performClick());
		assertOpened(1, "fiche-farine-t65.pdf");

		// Catalogue > Catalogues > Catalogue 2026
		ListView level1 = (ListView) home.findViewById(R.id.menu_level1);
		click(level1, "Catalogue");
		AdapterView<?> level2 = (AdapterView<?>) home.findViewById(R.id.menu_level2);
		click(level2, "Catalogues");
		click(level2, "Catalogue 2026");
		assertOpened(2, "catalogue-2026.pdf");
	}

	/** The app started a viewer on the document's file, which the sync downloaded. */
	private static void assertOpened(int doc_id, String name) throws Exception {
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(view);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		File file = new File(view.getData().getPath());
		assertEquals(DocumentsDb.getInstance().docPath(doc_id), file.getPath());
		assertTrue(file.getName().endsWith(name));
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/files/" + name).toPath()), Files.readAllBytes(file.toPath()));
	}

	private static void click(AdapterView<?> list, String name) throws Exception {
		int position = waitFor(() -> {
			int i = position(list, name);
			return i < 0 ? null : i;
		});
		list.performItemClick(null, position, list.getItemIdAtPosition(position));
		Host.idle();
	}

	private static int position(AdapterView<?> list, String name) {
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) instanceof MenuElement && name.equals(((MenuElement) list.getItemAtPosition(i)).getName()))
				return i;
		return -1;
	}
}
