package com.raltedor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.raltedor.fragments.DocumentsFragment;
import com.raltedor.host.Host;
import com.raltedor.includes.documents.DocumentsDb;
import com.raltedor.includes.other.ImagesDb;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

public class SyncMediaTest extends AppCase {

	@Test
	public void imagesAndDocumentsDownloadAndShow() throws Exception {
		// the API has lost the file of image 103
		for (Map<String, Object> img : api.rows("images"))
			if (img.get("id").equals("103")) img.put("src_name", "perdue.png");
		MainActivity home = firstStart();

		for (String size : ImagesDb.getInstance().sizes)
			assertTrue(size, new File(ImagesDb.getInstance().imgPath(101, size)).isFile());
		assertNotSame(ImagesDb.noimg, ImagesDb.getInstance().getBitmap(102, "250x250"));
		// the missing one waits for a later pass and shows the placeholder meanwhile
		assertEquals(1, count("img_images where img_id=103 and img_local=0 and img_sync_count>0"));
		assertSame(ImagesDb.noimg, ImagesDb.getInstance().getBitmap(103, "250x250"));

		// the documents of a product, as its sheet shows them; a tap opens the file that came from the API
		Bundle args = new Bundle();
		args.putInt("cls", 1);
		args.putInt("obj_1", 1001);
		DocumentsFragment docs = new DocumentsFragment();
		docs.setArguments(args);
		docs.setWrapper(new FrameLayout(home));
		home.getSupportFragmentManager().beginTransaction().add(docs, "docs").commitNow();
		TextView doc = waitFor(() -> find(docs.getView(), "Fiche technique Farine T65 (fiche-farine-t65.pdf)"));
		doc.performClick();
		Intent view = shadowOf((Application) MainApplication.getAppContext()).getNextStartedActivity();
		assertEquals(DocumentsDb.getInstance().docPath(1), view.getData().getPath());
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/files/fiche-farine-t65.pdf").toPath()),
			Files.readAllBytes(new File(view.getData().getPath()).toPath()));
	}

	private static TextView find(View v, String text) {
		Host.idle();
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
			return (TextView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView t = find(((ViewGroup) v).getChildAt(i), text);
				if (t != null)
					return t;
			}
		return null;
	}
}
