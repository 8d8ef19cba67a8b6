// Part of the stand-in for the app's API server (see ApiServer): what the app sends up (customers,
// addresses, payment terms, bank details, notes, field values, orders, reports, check-ins), stored
// in the rows the syncs send, under the server's own ids.
package com.raltedor.stubs;

import com.raltedor.stubs.ApiServer.Req;
import com.raltedor.stubs.Store.Row;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.raltedor.stubs.ApiServer.ko;
import static com.raltedor.stubs.ApiServer.ok;

final class Exports {

	static final String USER = "ref=ref email=email prf_id=prf prc_id=prc naf=naf taxcode=taxcode opm_id=opm_id parent_id=parent"
		+ " seller_id=seller_id adr_delivery=adr_delivery";
	static final String ADDRESS = "title_id=title firstname=firstname lastname=lastname society=society siret=siret address1=address1"
		+ " address2=address2 address3=address3 postal_code=zipcode city=city country=country phone=phone mobile=mobile fax=fax";
	static final String ADDRESS_MORE = " phone_work=work longitude=longitude latitude=latitude manual_location=manual_location"
		+ " date_location=date_location description=desc";
	static final String BANK = "usr_id=usr_id name=name cbank=rib_code_bank counter=rib_counter account=rib_account key=rib_key iban=iban"
		+ " bic=bic structure_type=structure_type agency_name=agency_name address1=address1 address2=address2 zipcode=zipcode city=city"
		+ " country_code=country_code comments=comments";
	static final String ORDER = "date_en=date products=products total_ht=total_ht total_ttc=total_ttc adr_invoices=adr_invoices"
		+ " adr_delivery=adr_delivery ref=ref ord_livr=date-livr user=usr srv_id=srv_id dlv-notes=dlv_notes pay_id=pay_id pmt_id=pmt_id"
		+ " seller_id=seller_id state_id=state";
	static final String LINE = "id=prd line=line qte=qte ref=ref name=name price_ht=price_ht tva_rate=tva price_ttc=price_ttc"
		+ " ecotaxe=ecotaxe date_livr_en=datelivr notes=notes date_created=date_created parent=parent child-line=child_line cod=cod_id";
	static final String REPORT = "type_id=rpt_id usr_id=usr_id author_id=author_id comments=comments date_created_en=date_created";
	static final String CHECKIN = "usr_id=usr_id author_id=author_id date_start_en=date_start date_end_en=date_end latitude=latitude"
		+ " longitude=longitude date_created_en=date_created";

	static Object handle(Store st, Req q, Row device) {
		String id = q.p("id");
		switch (q.method + " " + q.path) {
			case "GET /users/": {
				List<Object> l = new ArrayList<>();
				for (Row u : st.rows("users")) if (!u.containsKey("_del") && (id.isEmpty() || u.is("id", id))) l.add(u);
				return ok(l);
			}
			case "POST /users/": {
				Row u = st.blank("users"), a = st.blank("addresses");
				int uid = st.nextId("users", "id"), aid = st.nextId("addresses", "id");
				u.put("id", uid);
				u.put("prf_id", 2);
				u.put("prc_id", st.find("config", "code", "default_prc_id").s("value"));
				u.put("cac_id", st.find("config", "code", "default_cac_id").s("value"));
				u.put("is_locked", 0);
				set(u, q, USER);
				if (u.s("ref").isEmpty()) u.put("ref", "C" + uid);
				u.put("adr_invoices", aid);
				if (u.s("adr_delivery").isEmpty()) u.put("adr_delivery", aid);
				address(a, q, uid, aid, ADDRESS);
				a.put("email", q.p("email"));
				st.rows("users").add(u);
				st.rows("addresses").add(a);
				st.touch(u);
				Row c = new Row();
				c.put("usr_id", uid);
				c.put("adr_id", aid);
				return ok(c);
			}
			case "PUT /users/": {
				Row u = st.find("users", "id", id);
				if (u == null) return ko("Utilisateur inconnu : " + id);
				set(u, q, USER);
				Row a = st.find("addresses", "id", u.s("adr_invoices"));
				if (a != null) set(a, q, ADDRESS);
				st.touch(u);
				return ok(null);
			}
			case "DELETE /users/": {
				Row u = st.find("users", "id", id);
				if (u == null) return ko("Utilisateur inconnu : " + id);
				u.put("_del", true);
				st.touch(u);
				return ok(null);
			}
			case "POST /users/payments/":
			case "PUT /users/payments/":
			case "DELETE /users/payments/": {
				Row u = st.find("users", "id", q.p("usr_id"));
				if (u == null) return ko("Utilisateur inconnu : " + q.p("usr_id"));
				Row pay = null;
				for (Row p : st.children("payments", "usr", u.s("id"))) if (p.is("id", q.p("pay_id"))) pay = p;
				if (q.method.equals("DELETE")) st.rows("payments").remove(pay);
				else {
					if (pay == null) {
						pay = st.blank("payments");
						pay.put("usr", u.get("id"));
						pay.put("id", q.p("pay_id"));
						st.rows("payments").add(pay);
					}
					set(pay, q, "days=days days_type=days_type day_stop=day_stop");
				}
				st.touch(u);
				return ok(null);
			}
			case "PUT /users/bank/": {
				Row u = st.find("users", "id", q.p("usr_id"));
				if (u == null) return ko("Utilisateur inconnu : " + q.p("usr_id"));
				u.put("bnk_id", q.p("bnk_id"));
				st.touch(u);
				return ok(null);
			}
			case "POST /banks/":
			case "PUT /banks/": {
				Row b = q.method.equals("PUT") ? st.find("banks", "id", id) : st.blank("banks");
				if (b == null) return ko("Coordonnées bancaires inconnues : " + id);
				if (q.method.equals("POST")) {
					b.put("id", st.nextId("banks", "id"));
					st.rows("banks").add(b);
				}
				set(b, q, BANK);
				st.touch(b);
				return ok(idOf(b));
			}
			case "POST /addresses/":
			case "PUT /addresses/": {
				Row a = q.method.equals("PUT") ? st.find("addresses", "id", q.p("adr_id")) : st.blank("addresses");
				Row u = st.find("users", "id", q.method.equals("PUT") && a != null ? a.s("usr_id") : q.p("usr_id"));
				if (a == null || u == null) return ko("Adresse ou utilisateur inconnu");
				if (q.method.equals("POST")) {
					address(a, q, u.i("id"), st.nextId("addresses", "id"), ADDRESS + ADDRESS_MORE);
					st.rows("addresses").add(a);
				} else set(a, q, ADDRESS + ADDRESS_MORE);
				st.touch(u);
				return ok(idOf(a));
			}
			case "DELETE /addresses/": {
				Row a = st.find("addresses", "id", id);
				if (a == null) return ko("Adresse inconnue : " + id);
				st.rows("addresses").remove(a);
				st.touch(2, a.s("usr_id"));
				return ok(null);
			}
			case "GET /orders/": {
				Row o = st.find("orders", "id", id);
				if (o == null) return ko("Commande introuvable : " + id);
				Row c = new Row();
				c.putAll(o);
				c.put("need_sync", o.get("nsync"));
				return ok(c);
			}
			case "POST /orders/complete/":
			case "PUT /orders/complete/":
				return order(st, q);
			case "PUT /orders/state/": {
				Row o = st.find("orders", "id", q.p("ord"));
				if (o == null) return ko("Commande introuvable : " + q.p("ord"));
				o.put("state_id", q.p("state"));
				// A validated order gets its number
				if ((q.p("state").equals("3") || q.p("state").equals("4")) && o.s("piece").isEmpty()) o.put("piece", "CMD" + o.s("id"));
				st.touch(o);
				return ok(null);
			}
			case "POST /notes/": {
				Row n = st.blank("notes");
				n.put("id", st.nextId("notes", "id"));
				set(n, q, "cls_id=cls_id obj_id_0=obj_id_0 obj_id_1=obj_id_1 obj_id_2=obj_id_2 name=name content=content"
					+ " date_created_en=date_created date_modified_en=date_modified usr_id=usr_id");
				st.rows("notes").add(n);
				st.touch(n.i("cls_id"), n.s("obj_id_0"));
				return ok(idOf(n));
			}
			case "PUT /notes/":
			case "DELETE /notes/": {
				Row n = st.find("notes", "id", id);
				if (n == null) return ko("Note inconnue : " + id);
				if (q.method.equals("DELETE")) st.rows("notes").remove(n);
				else {
					set(n, q, "name=name content=content");
					n.put("date_modified_en", Store.now());
				}
				st.touch(n.i("cls_id"), n.s("obj_id_0"));
				return ok(null);
			}
			case "POST /reports/": {
				Map<String, Object> m = q.obj();
				Row r = st.blank("reports");
				r.put("id", st.nextId("reports", "id"));
				set(r, m, REPORT);
				Row author = st.find("users", "id", r.s("author_id"));
				Row a = author == null ? null : st.find("addresses", "id", author.s("adr_invoices"));
				r.put("author_name", a == null ? "" : (a.s("firstname") + " " + a.s("lastname")).trim());
				for (Object o : list(m.get("notes"))) {
					Row n = new Row();
					n.put("rpr_id", r.get("id"));
					set(n, (Map<?, ?>) o, "note_id=rptn_id value=value comments=comments");
					st.rows("report_notes").add(n);
				}
				for (Object o : list(m.get("objects"))) {
					Row n = new Row();
					n.put("rpr_id", r.get("id"));
					set(n, (Map<?, ?>) o, "cls_id=cls_id obj_id_0=obj_id_0 obj_id_1=obj_id_1 obj_id_2=obj_id_2");
					st.rows("report_objects").add(n);
				}
				st.rows("reports").add(r);
				st.touch(r);
				return ok(idOf(r));
			}
			case "POST /check-in/": {
				Map<String, Object> m = q.obj();
				Row c = st.find("checkins", "id", str(m.get("id")));
				if (c == null) {
					c = st.blank("checkins");
					c.put("id", st.nextId("checkins", "id"));
					st.rows("checkins").add(c);
				}
				set(c, m, CHECKIN);
				st.touch(c);
				return ok(idOf(c));
			}
			case "PUT /fields/object_values/": {
				Row f = st.find("meta_2", "id", q.p("fld_id"));
				if (f == null) return ko("Champ inconnu : " + q.p("fld_id"));
				String[] obj = {q.p("obj_id_0"), q.p("obj_id_1"), q.p("obj_id_2")};
				value(st, f.i("cls_id"), obj, f.s("id"), q.p("value"));
				st.touch(f.i("cls_id"), obj[0]);
				return ok(null);
			}
		}
		return null;
	}

	/** Copies the given parameters (row key=parameter); an empty value leaves a number as it is. */
	private static void set(Row r, Req q, String spec) {
		for (String kv : spec.split(" ")) {
			String[] p = kv.split("=");
			if (q.has(p[1])) put(r, p[0], q.p(p[1]));
		}
	}

	private static void set(Row r, Map<?, ?> m, String spec) {
		for (String kv : spec.split(" ")) {
			String[] p = kv.split("=");
			if (m.containsKey(p[1])) put(r, p[0], str(m.get(p[1])));
		}
	}

	private static void put(Row r, String k, String v) {
		if (v.isEmpty() && r.s(k).matches("-?\\d+(\\.\\d+)?")) return;
		r.put(k, v.isEmpty() && k.equals("title_id") ? null : v);
	}

	private static String str(Object o) {
		return o == null || o.equals("null") ? "" : o.toString();
	}

	private static List<?> list(Object o) {
		return o instanceof List ? (List<?>) o : List.of();
	}

	private static Row idOf(Row r) {
		Row c = new Row();
		c.put("id", r.get("id"));
		return c;
	}

	private static void address(Row a, Req q, int uid, int aid, String spec) {
		a.put("usr_id", uid);
		a.put("id", aid);
		a.put("manual_location", 0);
		set(a, q, spec);
		a.put("type_id", q.p("society").isEmpty() ? 1 : 2);
		a.put("date_created", Store.now());
		if (a.s("title_id").isEmpty()) a.put("title_id", null);
	}

	/**
	 * A field value of an object. Values of fields with restricted values (types 5 and 6) come as
	 * ids and are held, and sent, as their names.
	 */
	private static void value(Store st, int cls, String[] obj, String fld, String value) {
		Row f = st.find("meta_2", "id", fld);
		if (f != null && (f.is("type_id", 5) || f.is("type_id", 6)) && !value.isEmpty()) {
			List<String> names = new ArrayList<>();
			for (String v : value.split(", *")) {
				Row rv = st.find("meta_3", "id", v);
				names.add(rv == null ? v : rv.s("name"));
			}
			value = String.join(", ", names);
		}
		Row v = null;
		for (Row r : st.values(cls, obj)) if (r.is("id", fld)) v = r;
		if (v == null) {
			v = new Row();
			v.put("cls", cls);
			v.put("obj0", obj[0]);
			v.put("obj1", obj[1].isEmpty() ? "0" : obj[1]);
			v.put("obj2", obj[2].isEmpty() ? "0" : obj[2]);
			v.put("id", fld);
			v.put("lng_code", st.find("config", "code", "i18n_lng").s("value"));
			st.rows("field_values").add(v);
		}
		v.put("obj_value", value);
	}

	/**
	 * An order with its lines, field values and signature; a new one (POST) gets the server's id.
	 */
	private static Row order(Store st, Req q) {
		Map<String, Object> m = q.obj();
		if (!(m.get("head") instanceof Map)) return ko("Commande sans en-tête");
		Map<?, ?> head = (Map<?, ?>) m.get("head");
		Row o = st.find("orders", "id", str(head.get("id")));
		if (q.method.equals("PUT") && o == null) return ko("Commande introuvable : " + str(head.get("id")));
		if (q.method.equals("POST")) {
			o = st.blank("orders");
			o.put("id", st.nextId("orders", "id"));
			o.put("piece", "");
			o.put("comments", "");
			st.rows("orders").add(o);
		}
		String state = o.s("state_id");
		for (String k : new String[] {"pmt_id", "ord_livr", "dlv-notes"}) o.put(k, "");
		set(o, head, ORDER);
		// The app always sends state 28 and validates after: a validated order keeps its state
		if (!state.isEmpty() && !List.of("28", "1", "14", "21").contains(state)) o.put("state_id", state);
		o.put("nsync", 0);
		o.put("masked", 0);
		String id = o.s("id");
		st.rows("ord_products").removeIf(l -> l.is("ord_id", id));
		st.rows("field_values").removeIf(v -> (v.is("cls", 4) && v.is("obj0", id)) || (v.is("cls", 8) && v.is("obj0", id)));
		for (Object fo : list(head.get("fields"))) value(st, 4, new String[] {id, "0", "0"}, str(((Map<?, ?>) fo).get("fld_id")), str(((Map<?, ?>) fo).get("value")));
		if (!str(head.get("ord_notify_key")).isEmpty()) value(st, 4, new String[] {id, "0", "0"}, "3264", str(head.get("ord_notify_key")));
		for (Object lo : list(m.get("lines"))) {
			Map<?, ?> lm = (Map<?, ?>) lo;
			Row l = new Row();
			l.put("ord_id", id);
			set(l, lm, LINE);
			st.rows("ord_products").add(l);
			for (Object fo : list(lm.get("fields")))
				value(st, 8, new String[] {id, l.s("id"), l.s("line")}, str(((Map<?, ?>) fo).get("fld_id")), str(((Map<?, ?>) fo).get("value")));
		}
		if (m.get("signature") instanceof Map) {
			st.rows("signatures").removeIf(s -> s.is("ord_id", id));
			Row s = new Row();
			s.put("ord_id", id);
			set(s, (Map<?, ?>) m.get("signature"), "signature=signature usr_id=usr_id firstname=firstname lastname=lastname function=function");
			st.rows("signatures").add(s);
		}
		st.touch(o);
		Row c = new Row();
		c.put("ord_id", o.get("id"));
		return ok(c);
	}
}
