package com.raltedor;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.raltedor.components.FragmentsSupervisor;
import com.raltedor.fragments.UserFragment;
import com.raltedor.fragments.UsersFragment;
import com.raltedor.host.Host;
import com.raltedor.includes.Cache;
import com.raltedor.stubs.ApiServer;
import com.raltedor.views.ScrollingView;

import org.junit.Test;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.stream.Stream;

/** Customers by profile and prospects: the list, its sort, its next page and a tap. */
public class UsersListTest extends AppCase {

	@Test
	public void profileCustomersSortNextPageAndOpen() throws Exception {
		// one page and a bit of prospects: the two of the data and 41 more
		restartWith(41);
		firstStart();

		Bundle b = new Bundle();
		b.putInt("prf_id", 3);
		View pros = loaded(open(UsersFragment.class, b));
		String shown = texts(pros);
		assertTrue(shown, shown.contains("1 professionnel\n") && shown.contains("Boulangerie Durand"));
		// a professional without orders is a prospect
		assertFalse(shown.contains("Café des Arts"));

		b = new Bundle();
		b.putInt("prf_id", -1);
		View view = loaded(open(UsersFragment.class, b));
		GridView grid = view.findViewById(R.id.list);
		assertTrue(texts(view).contains("43 prospects\n"));
		assertEquals(40, grid.getAdapter().getCount());
		assertEquals("Paul Bernard", name(grid, 0));

		// the user scrolls to the bottom: the next page comes
		ScrollingView scroll = (ScrollingView) view;
		scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
		waitFor(() -> grid.getAdapter().getCount() == 43);
		loaded(view);

		// sorted by name from Z to A, from the first page again, and kept for the next time
		Spinner sort = view.findViewById(R.id.sort);
		sort.setSelection(1);
		Host.idle();
		loaded(view);
		assertEquals(40, grid.getAdapter().getCount());
		assertEquals("Jean Client 41", name(grid, 0));
		assertEquals("name-desc", MainApplication.getAppContext().getSharedPreferences("preference", Context.MODE_PRIVATE).getString("users_sort_filter", ""));

		// a tap opens the customer
		sort.setSelection(0);
		Host.idle();
		loaded(view);
		grid.performItemClick(grid.getChildAt(1), 1, grid.getAdapter().getItemId(1));
		Host.idle();
		UserFragment user = (UserFragment) FragmentsSupervisor.getLastFragment();
		assertEquals("Café des Arts", ((TextView) user.getView().findViewById(R.id.usr_title)).getText().toString());

		// the YUTO build, with no position known yet, still counts the customers' quotes
		CheckInTest.yuto();
		Cache.ord_devis.clear();
		b = new Bundle();
		b.putInt("prf_id", 3);
		View pro = loaded(open(UsersFragment.class, b));
		assertEquals("1", ((TextView) pro.findViewById(R.id.usr_nb_devis)).getText().toString());
	}

	private static View loaded(UsersFragment f) throws InterruptedException {
		return loaded(f.getView());
	}

	private static View loaded(View v) throws InterruptedException {
		waitFor(() -> v.findViewById(R.id.loader).getVisibility() == View.GONE);
		return v;
	}

	private static String name(GridView grid, int i) {
		return texts(grid.getChildAt(i)).split("\n")[0];
	}

	/** Restarts the stand-in on a copy of its data with n more prospects (no orders). */
	private void restartWith(int n) throws Exception {
		String[] users = new String[n], addresses = new String[n];
		for (int i = 1; i <= n; i++) {
			users[i - 1] = String.format("%d\tP3%03d\t\t2\t1\t%d\t%d\t1\t\t7\t1\t0\t0\t\t\t0\t\t\t\t", 400 + i, i, 500 + i, 500 + i);
			addresses[i - 1] = String.format("%d\t%d\t1\t\t1\tJean\tClient %02d\t\t\t%d rue de la Paix\t\t\t69001\tLyon\tFRANCE\t\t\t\t\t\t\t0\t\t\t@-10\tFR", 400 + i, 500 + i, i, i);
		}
		Path dir = dataCopy();
		append(dir, "users.tsv", users);
		append(dir, "addresses.tsv", addresses);
		restart(this, dir);
	}

	/** A copy of the stand-in's data, to change before restart(). */
	static Path dataCopy() throws IOException {
		Path src = Paths.get("stubs/server/data"), dir = Files.createTempDirectory("users");
		try (Stream<Path> files = Files.walk(src)) {
			for (Path p : (Iterable<Path>) files::iterator)
				if (!p.equals(src))
					Files.copy(p, dir.resolve(src.relativize(p).toString()));
		}
		return dir;
	}

	static void append(Path dir, String file, String... lines) throws IOException {
		Files.write(dir.resolve(file), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
	}

	/** Restarts the test's stand-in on the data of dir. */
	static void restart(AppCase test, Path dir) throws Exception {
		test.api.stop();
		System.setProperty(ApiServer.DATA_PROPERTY, dir.toString());
		test.startApi();
	}
}
