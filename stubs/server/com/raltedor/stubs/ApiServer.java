// Stand-in for the app's API server, which can't be had here: it answers each call the app makes
// (tenant check, login and devices, sync, bulk and restriction zips, exports, images, documents)
// from the rows it holds under stubs/server/data/ and what it receives; changes are kept in memory.
// Tests start it in-process with ApiServer.start(0); main() starts it on a port; the app reaches it
// through the system property raltedor.api_url (see Const.get_api_url).
package com.raltedor.stubs;

import com.raltedor.stubs.Store.Cls;
import com.raltedor.stubs.Store.Row;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public final class ApiServer {

	/** Where the data files are; the default suits a start from the project's root. */
	public static final String DATA_PROPERTY = "raltedor.stub_data";

	private final HttpServer http;
	private final ExecutorService pool = Executors.newFixedThreadPool(4);
	private final Store store;
	private boolean verbose;
	/** What the devices sent that no sync sends back: positions, logs, task states, debug answers. */
	public final List<Object> received = new ArrayList<>();

	private ApiServer(int port) throws IOException {
		store = new Store(new File(System.getProperty(DATA_PROPERTY, "stubs/server/data")));
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.setExecutor(pool);
		http.start();
	}

	/** Starts a server on the loopback port given (0: a free one). */
	public static ApiServer start(int port) throws IOException {
		return new ApiServer(port);
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** The value for raltedor.api_url. */
	public String url() {
		return "http://127.0.0.1:" + port();
	}

	/** The rows of a table of the data; a test may change them (test support). */
	public List<? extends Map<String, Object>> rows(String table) {
		return store.rows(table);
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8180);
		s.verbose = true;
		Row t = s.store.rows("tenant").get(0);
		Row a = s.store.rows("accounts").get(0);
		System.out.println("API stand-in on " + s.url() + " (tenant " + t.s("code") + ", " + a.s("email") + " / " + a.s("password") + ")");
	}

	/** One request: its parameters (query, form or multipart body), or its JSON body. */
	static final class Req {
		String method, path;
		Map<String, List<String>> params = new LinkedHashMap<>();
		Object raw;

		/** The last value given that is not empty; "null" (a missing value on the app's side) reads as empty. */
		String p(String k) {
			String v = "";
			for (String x : params.getOrDefault(k, List.of())) if (!x.isEmpty() && !x.equals("null")) v = x;
			return v;
		}

		boolean has(String k) {
			return params.containsKey(k);
		}

		@SuppressWarnings("unchecked")
		Map<String, Object> obj() {
			return raw instanceof Map ? (Map<String, Object>) raw : new LinkedHashMap<>();
		}

		@SuppressWarnings("unchecked")
		List<Object> list() {
			return raw instanceof List ? (List<Object>) raw : new ArrayList<>();
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		Req q = new Req();
		q.method = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override") != null
			? ex.getRequestHeaders().getFirst("X-HTTP-Method-Override") : ex.getRequestMethod();
		q.path = ex.getRequestURI().getPath().endsWith("/") ? ex.getRequestURI().getPath() : ex.getRequestURI().getPath() + "/";
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		Object out;
		int status = 200;
		try {
			form(ex.getRequestURI().getRawQuery(), q.params);
			if (type != null && type.contains("boundary=")) multipart(body, type.substring(type.indexOf("boundary=") + 9), q.params);
			else {
				String b = new String(body, StandardCharsets.UTF_8).trim();
				if (b.startsWith("[") || b.startsWith("{")) q.raw = Json.parse(b);
				else form(b, q.params);
			}
			synchronized (store) {
				out = route(q);
			}
		} catch (RuntimeException | IOException e) {
			out = ko("Erreur du serveur : " + e);
			status = 500;
		}
		if (out == null) {
			out = ko("Introuvable : " + q.method + " " + q.path);
			status = 404;
		}
		byte[] bytes = out instanceof byte[] ? (byte[]) out : Json.write(out).getBytes(StandardCharsets.UTF_8);
		if (out instanceof byte[] && bytes.length == 0) status = 404;
		if (verbose) System.out.println(q.method + " " + q.path + " " + q.params.keySet() + " -> " + status + " " + bytes.length + " o");
		ex.getResponseHeaders().set("Content-Type", out instanceof byte[] ? "application/octet-stream" : "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	private static void form(String s, Map<String, List<String>> params) {
		if (s == null || s.isEmpty()) return;
		for (String pair : s.split("&")) {
			String[] kv = pair.split("=", 2);
			params.computeIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
				.add(kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
	}

	/** The app writes each part's text a byte a character, its lines ending with "\n". */
	private static void multipart(byte[] body, String boundary, Map<String, List<String>> params) {
		String[] parts = new String(body, StandardCharsets.ISO_8859_1).replace("\r\n", "\n").split(Pattern.quote("--" + boundary));
		for (int i = 1; i < parts.length; i++) {
			String part = parts[i];
			int cut = part.indexOf("\n\n");
			int name = part.indexOf("name=\"");
			if (part.startsWith("--") || cut < 0 || name < 0 || name > cut) continue;
			String v = part.substring(cut + 2);
			if (v.endsWith("\n")) v = v.substring(0, v.length() - 1);
			if (i == parts.length - 2 && v.endsWith("\n")) v = v.substring(0, v.length() - 1);
			params.computeIfAbsent(part.substring(name + 6, part.indexOf('"', name + 6)), k -> new ArrayList<>()).add(v);
		}
	}

	static Row ok(Object content) {
		Row r = new Row();
		r.put("result", true);
		r.put("content", content);
		return r;
	}

	static Row ko(String message) {
		Row r = new Row();
		r.put("result", false);
		r.put("message", message);
		return r;
	}

	private Object route(Req q) throws IOException {
		Row tenant = store.rows("tenant").get(0);
		boolean binary = q.path.startsWith("/images/") || q.path.startsWith("/documents/") || q.path.equals("/devices/sync_bulk/")
			|| q.path.equals("/devices/restrictions/");
		if (!q.p("logtoken").equals(tenant.s("code")))
			return binary ? new byte[0] : ko(q.path.equals("/") ? "La clé saisie est invalide" : "Clé client inconnue");
		if (q.path.equals("/")) {
			Row c = new Row();
			c.put("tnt_name", tenant.s("name"));
			return ok(c);
		}
		if (q.path.equals("/devices/") && !q.method.equals("PUT")) return login(q, tenant);
		Row device = store.find("devices", "token", q.p("token"));
		if (device == null) return binary ? new byte[0] : ko("Jeton d'accès invalide");
		switch (q.method + " " + q.path) {
			case "PUT /devices/":
				for (String k : new String[] {"version", "os_version", "brand", "model"}) device.put(k, q.p(k));
				device.put("date_last_call", Store.now());
				Row d = new Row();
				d.put("is_active", device.get("is_active"));
				return ok(d);
			case "GET /devices/config/":
				return ok(store.rows("config"));
			case "GET /devices/states/":
				return ok(store.rows("states"));
			case "GET /devices/riashopsync_tasks/":
				return ok(store.rows("riashopsync_tasks"));
			case "GET /delivery/holiday/":
				return ok(store.rows("holidays"));
			case "GET /delivery/expedition_period/":
				return ok(store.rows("expedition_periods"));
			case "GET /delivery/event/":
				return ok(store.rows("events"));
			case "GET /devices/meta/": {
				List<Object> l = new ArrayList<>();
				for (Row r : store.rows("meta_" + q.p("meta_cls_id"))) {
					Row w = new Row();
					w.put("content", r);
					l.add(w);
				}
				return ok(l);
			}
			case "POST /devices/task/": {
				// The classes with rows changed after the date given for each, and how many
				List<Object> l = new ArrayList<>();
				for (Object o : q.list()) {
					Map<?, ?> t = (Map<?, ?>) o;
					Cls c = store.classes.get(Integer.parseInt(String.valueOf(t.get("cls_id"))));
					int n = c == null ? 0 : store.changed(c, since(String.valueOf(t.get("date")))).size();
					if (n == 0) continue;
					Row r = new Row();
					r.put("cls", c.id);
					r.put("count", n);
					l.add(r);
				}
				return ok(l);
			}
			case "GET /devices/sync/": {
				Cls c = store.classes.get(Integer.parseInt("0" + q.p("cls_id")));
				List<Row> rows = c == null ? List.of() : store.changed(c, since(q.p("date")));
				List<Object> data = new ArrayList<>();
				for (Row r : rows.subList(0, Math.min(Store.PAGE, rows.size()))) data.add(store.line(c, r));
				Row ct = new Row();
				ct.put("data", data);
				ct.put("count", rows.size());
				return ok(ct);
			}
			case "GET /devices/sync_bulk/": {
				Cls c = store.classes.get(Integer.parseInt("0" + q.p("cls_id")));
				return c == null ? new byte[0] : store.bulk(c, since(q.p("date")));
			}
			case "GET /devices/restrictions/":
				return store.restrictions();
			case "GET /devices/refresh/":
				return refresh(q);
			case "PUT /devices/task/":
			case "POST /devices/logs/":
			case "POST /devices/locations/":
				received.add(q.path);
				received.addAll(q.list());
				return ok(null);
			case "GET /devices/debug/": {
				// The requests whose queries are not answered yet
				List<Object> l = new ArrayList<>();
				for (Row r : store.rows("debug")) {
					List<String> open = new ArrayList<>();
					for (String sql : r.s("queries").split("\\|")) if (!received.contains("debug:" + sql)) open.add(sql);
					if (open.isEmpty()) continue;
					Row w = new Row();
					w.put("receivers", List.of(r.s("receivers").split(",")));
					w.put("queries", open);
					l.add(w);
				}
				return ok(l);
			}
			case "POST /devices/debug/":
				received.add("debug:" + q.p("query"));
				received.add(q.p("data"));
				return ok(null);
			case "GET /images/file/": {
				Row img = store.find("images", "id", q.p("id"));
				return file(img == null ? "" : img.s("src_name"));
			}
			case "GET /documents/file/": {
				Row doc = store.find("documents", "id", q.p("id"));
				return file(doc == null ? "" : doc.s("filename"));
			}
			default:
				return Exports.handle(store, q, device);
		}
	}

	/** A date the app sent, in the API's form. */
	private static String since(String date) {
		date = date == null || date.equals("null") ? "" : date.replace('T', ' ');
		return date.length() > 19 ? date.substring(0, 19) : date;
	}

	private byte[] file(String name) throws IOException {
		File f = new File(store.dir, "files/" + name);
		return name.isEmpty() || !f.isFile() ? new byte[0] : Files.readAllBytes(f.toPath());
	}

	/**
	 * GET checks the e-mail and password and gives the token of this device, empty for a device
	 * not seen yet; POST records the device and gives its new token.
	 */
	private Row login(Req q, Row tenant) {
		Row acc = store.find("accounts", "email", q.p("email").toLowerCase());
		if (acc == null || !acc.is("password", q.p("password"))) return ko("Adresse e-mail ou mot de passe incorrect");
		Row device = null;
		for (Row d : store.rows("devices")) if (d.is("device", q.p("device")) && d.is("usr_id", acc.s("usr_id"))) device = d;
		if (q.method.equals("POST") && device == null) {
			device = new Row();
			device.put("device", q.p("device"));
			device.put("usr_id", acc.get("usr_id"));
			device.put("token", UUID.randomUUID().toString().replace("-", ""));
			device.put("is_active", tenant.get("auto_activate"));
			for (String k : new String[] {"version", "os_version", "brand", "model"}) device.put(k, q.p(k));
			store.rows("devices").add(device);
		}
		Row c = new Row();
		c.put("token", device == null ? "" : device.get("token"));
		c.put("usr_id", acc.get("usr_id"));
		c.put("prf_id", acc.get("prf_id"));
		c.put("seller_id", acc.get("seller_id"));
		return ok(c);
	}

	/** The object, and the rows of the classes it owns, as /devices/sync/ lines per class. */
	private Row refresh(Req q) {
		Cls c = store.classes.get(Integer.parseInt("0" + q.p("cls_id")));
		if (c == null) return ko("Classe inconnue");
		List<Object> l = new ArrayList<>();
		String[] key = {q.p("obj_id"), q.p("obj_id_1"), q.p("obj_id_2")};
		for (Cls k : store.classes.values()) {
			List<Object> lines = new ArrayList<>();
			for (Row r : store.rows(k.table)) {
				if (r.containsKey("_del")) continue;
				boolean own = k == c && r.is(c.keys[0], key[0]) && (c.keys.length < 2 || key[1].isEmpty() || r.is(c.keys[1], key[1]));
				if (own || (k.owner == c.id && r.is(k.ownerKey, key[0]))) lines.add(store.line(k, r));
			}
			if (lines.isEmpty()) continue;
			Row w = new Row();
			w.put("cls", k.id);
			w.put("content", lines);
			l.add(w);
		}
		return ok(l);
	}
}
