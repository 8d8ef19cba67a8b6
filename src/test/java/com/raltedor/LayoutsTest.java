package com.raltedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

	/** Every layout of res/layout inflates in the app's theme, inside a parent as the screens inflate them. */
	@Test
	public void everyLayoutInflates() throws Exception {
		Context c = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
		LayoutInflater inflater = LayoutInflater.from(c);
		ViewGroup parent = new FrameLayout(c);
		StringBuilder failed = new StringBuilder();
		int n = 0;
		for (Field f : R.layout.class.getFields()) {
			// R.layout also holds the support libraries' layouts
			if (!new File("src/main/res/layout", f.getName() + ".xml").exists())
				continue;
			n++;
			try {
				assertNotNull(inflater.inflate(f.getInt(null), parent, false));
			} catch (Throwable e) {
				while (e.getCause() != null)
					e = e.getCause();
				failed.append(f.getName()).append(": ").append(e).append('\n');
			}
		}
		assertEquals("", failed.toString());
		assertEquals(new File("src/main/res/layout").list().length, n);
	}
}
