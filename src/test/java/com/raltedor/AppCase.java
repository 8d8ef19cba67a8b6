package com.raltedor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.raltedor.components.FragmentsSupervisor;
import com.raltedor.fragments.ParentFragment;
import com.raltedor.host.Host;
import com.raltedor.includes.Const;
import com.raltedor.stubs.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/** The app against a fresh stand-in API; each test class runs in its own JVM (pom.xml). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
	public static final String TENANT = "demo01";
	public static final String EMAIL = "julie.martin@exemple.fr";
	public static final String PASSWORD = "demo1234";

	protected ApiServer api;
	private String otherToken;

	@Before
	public void startApi() throws Exception {
		Host.boot();
		api = ApiServer.start(0);
		System.setProperty("raltedor.api_url", api.url());
	}

	@After
	public void stopApi() {
		api.stop();
	}

	/** Idles the main looper until the condition holds (background tasks run meanwhile). */
	public static <T> T waitFor(Supplier<T> condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		T value;
		while (((value = condition.get()) == null || Boolean.FALSE.equals(value)) && System.currentTimeMillis() < end) {
			Host.idle();
			Thread.sleep(10);
		}
		assertTrue("timed out", value != null && !Boolean.FALSE.equals(value));
		return value;
	}

	/** Calls the API as another device of the rep: query parameters (name, value...) and a JSON body or none. */
	protected JSONObject otherDevice(String method, String path, String json, String... params) throws Exception {
		if (otherToken == null) {
			otherToken = "";
			otherToken = otherDevice("POST", "/devices/", null, "email", EMAIL, "password", PASSWORD, "device", "tablette-2").getString("token");
		}
		StringBuilder q = new StringBuilder("?logtoken=" + TENANT + "&token=" + otherToken);
		for (int i = 0; i < params.length; i += 2)
			q.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL(api.url() + path + q).openConnection();
		c.setRequestMethod(method);
		if (json != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
		}
		JSONObject r = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		assertTrue(r.toString(), r.getBoolean("result"));
		return r.optJSONObject("content");
	}

	/** Chooses an item of the popup menu shown last. */
	public static void popupMenu(String title) {
		PopupWindow shown = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView items = (ListView) find(shown.getContentView(), ListView.class);
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (items.getAdapter().getItem(i).toString().equals(title)) {
				items.performItemClick(null, i, i);
				Host.idle();
				return;
			}
		fail(title);
	}

	/** Rows in a table of the app's database. */
	public static int count(String table) {
		android.database.Cursor c = com.raltedor.includes.database.Database.getSqlInstance().rawQuery("select count(*) from " + table, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	/** Opens a screen of the app as its menu does, and lets it load. */
	@SuppressWarnings("unchecked")
	public static <T extends ParentFragment> T open(Class<T> screen, Bundle args) {
		FragmentsSupervisor.add(screen, args);
		Host.idle();
		return (T) FragmentsSupervisor.getLastFragment();
	}

	/** Every text shown in a view tree, one per line. */
	public static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		if (v.getVisibility() != View.VISIBLE)
			return "";
		if (v instanceof TextView)
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	public static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	public static void click(Activity a, int id) {
		View v = a.findViewById(id);
		assertNotNull(v);
		assertTrue(v.performClick());
		Host.idle();
	}

	/** Waits until `from` starts an activity, then launches it. */
	public static Activity next(Activity from) throws Exception {
		return waitFor(() -> Host.follow(from));
	}

	/** The first start as a user goes through it: tenant code, login, first sync; returns the home screen. */
	public static MainActivity firstStart() throws Exception {
		Activity login = next(Host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN)));
		Activity tenant = next(login);
		type(tenant, R.id.token, TENANT);
		click(tenant, R.id.submit);
		login = next(tenant);
		return login(login);
	}

	/** Logs in on the login screen and follows the app to the home screen, running the syncs it asks for. */
	public static MainActivity login(Activity login) throws Exception {
		type(login, R.id.accountName, EMAIL);
		type(login, R.id.accountPassword, PASSWORD);
		click(login, R.id.submit);
		Activity a = next(login);
		while (!(a instanceof MainActivity) || a.isFinishing()) {
			Host.runRequestedSyncs();
			a = next(a);
		}
		return (MainActivity) a;
	}

	/** The rows the stand-in API holds in one of its tables. */
	protected List<? extends Map<String, Object>> served(String table) {
		return api.rows(table);
	}

	/** The content of the popup the app opened last. */
	protected static View popup() {
		return Const.main_activity._popup.get(Const.main_activity._popup.size() - 1).getContentView();
	}

	/** The first view of a class in a view tree, or null. */
	protected static View find(View v, Class<?> cls) {
		if (cls.isInstance(v))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), cls);
				if (f != null)
					return f;
			}
		return null;
	}

	/** The first text view showing exactly the text in a view tree, or null. */
	protected static View findText(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = findText(((ViewGroup) v).getChildAt(i), text);
				if (f != null)
					return f;
			}
		return null;
	}

	/** Clicks the view showing exactly the text. */
	protected static void clickText(View root, String text) {
		View v = findText(root, text);
		assertNotNull(text, v);
		assertTrue(v.performClick());
		Host.idle();
	}
}
