// Part of the stand-in for the app's API server (see ApiServer): the rows it holds, read from the
// plain files of its data folder (one TSV file per table, first line the column names), and the
// sync answers, bulk and restriction zips built from them.
package com.raltedor.stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class Store {

	static final int PAGE = 10, BULK_PAGE = 50;
	static final DateTimeFormatter EN = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	/**
	 * The classes the app syncs one by one: class id, table, key columns (id, id_1, id_2), the
	 * related arrays (name=table.column of the parent id) and the class whose object owns the row
	 * (^class:column), which /devices/refresh/ sends along with that object.
	 */
	static final String[] CLASSES = {
		"34 profiles id", "33 price_categories id", "88 risk_codes id", "41 payment_types id",
		"84 payment_models id detail=payment_model_details.opm_id", "70 deposits id", "81 sell_units id",
		"64 colisage_types id", "73 relation_types id", "61 tva id ^1:prd", "42 images id",
		"3 categories id sort=cat_sort.cat_id", "5 brands id",
		"1 products id child=hierarchy.parent classify=classify.prd colisage=colisage.prd_id image=prd_images.prd_id",
		"45 prices id conditions=price_conditions.price ^1:prd", "71 stocks prd,dps_id ^1:prd",
		"21 relations src_id,dst_id,type_id ^1:src_id",
		"36 pmt_codes id code_conditions=pmt_conditions.cod code_groups=pmt_groups.cod offers=pmt_offers.cod_id",
		"40 services id", "2 users id address=addresses.usr_id payment=payments.usr", "85 banks id ^2:usr_id",
		"91 trading_rules id ^2:usr_id", "4 orders id products=ord_products.ord_id signature=signatures.ord_id ^2:user",
		"60 pl id products=pl_products.pl_id ^2:usr_id", "29 bl id products=bl_products.bl_id ^2:usr_id",
		"27 invoices id products=inv_products.inv_id ^2:usr_id", "86 report_types id notes=report_type_notes.rpt_id",
		"87 reports id notes=report_notes.rpr_id objects=report_objects.rpr_id ^2:usr_id", "112 checkins id ^2:usr_id",
		"11 cms id images=cms_images.cat_id", "62 cgv_versions id articles=cgv_articles.ver", "12 doc_types id",
		"17 documents id",
	};

	/**
	 * What /devices/sync_bulk/ writes for the classes the app takes in bulk: class, zip entry, table
	 * of the rows ("-" for the category hierarchy, computed), app table, then app column=API key
	 * (+: NULL unless above 0, ~: NULL when empty, F: a French date turned to the API form). The
	 * first column of an entry holds the object's id (or, for related rows, the parent's id).
	 */
	static final String[] BULK = {
		"1 obj products prd_products prd_id=id prd_ref=ref prd_name=name prd_title=title prd_desc=desc prd_desc_long=desc-long"
			+ " prd_publish=publish prd_publish_cat=publish_cat prd_date_published=date_publishedF prd_brd_id=brd_id+ prd_weight=weight~"
			+ " prd_weight_net=weight_net~ prd_length=length+ prd_width=width+ prd_height=height+ prd_garantie=garantie+"
			+ " prd_stock_livr=stock_livrF prd_date_created=date_createdF prd_img_id=img_id+ prd_orderable=orderable"
			+ " prd_countermark=countermark prd_childonly=childonly prd_new=new_rule prd_sleep=sleep prd_taxcode=taxcode prd_barcode=barcode"
			+ " prd_selled=selled+ prd_purchase_avg=purchase_avg+ prd_nomenclature_type=nomenclature_type prd_sell_weight=sell_weight"
			+ " prd_ecotaxe=ecotaxe prd_selled_web=selled_web+ prd_follow_stock=follow_stock prd_sun_id=sun_id+",
		"1 classify classify prd_classify cly_prd_id=prd cly_cat_id=cat cly_prd_pos=pos+",
		"1 colisage colisage prd_colisage_classify cly_prd_id=prd_id cly_col_id=col_id cly_is_default=is_default cly_prd_ref=prd_ref~"
			+ " cly_prd_barcode=prd_barcode~",
		"1 child hierarchy prd_hierarchy prd_parent_id=parent prd_child_id=child prd_child_pos=pos",
		"1 image prd_images prd_images img_prd_id=prd_id img_id=id img_pos=pos",
		"2 obj users gu_users usr_id=id usr_ref=ref usr_email=email usr_prf_id=prf_id usr_prc_id=prc_id usr_adr_invoices=adr_invoices"
			+ " usr_adr_delivery=adr_delivery usr_cac_id=cac_id+ usr_img_id=img_id+ usr_seller_id=seller_id+ usr_dps_id=dps_id+"
			+ " usr_encours=encours~ usr_encours_allow=encours_allow~ usr_naf=naf~ usr_taxcode=taxcode~ usr_is_locked=is_locked"
			+ " usr_parent_id=parent_id+ usr_opm_id=opm_id~ usr_bnk_id=bnk_id~ usr_rco_id=rco_id~",
		"2 address addresses gu_adresses adr_usr_id=usr_id adr_id=id adr_type_id=type_id adr_desc=description adr_title_id=title_id~"
			+ " adr_firstname=firstname adr_lastname=lastname adr_society=society adr_siret=siret adr_address1=address1"
			+ " adr_address2=address2 adr_address3=address3 adr_postal_code=postal_code adr_city=city adr_country=country"
			+ " adr_phone=phone adr_fax=fax adr_mobile=mobile adr_phone_work=phone_work adr_latitude=latitude adr_longitude=longitude"
			+ " adr_manual_location=manual_location adr_date_location=date_location adr_email=email~ adr_date_created=date_created"
			+ " adr_cnt_code=country_code~",
		"2 payment payments gu_users_payment_types upt_usr_id=usr upt_pay_id=id upt_days=days upt_days_type=days_type"
			+ " upt_day_stop=day_stop upt_amount_type=amount_type~ upt_amount_value=amount_value~",
		"3 obj categories prd_categories cat_id=id cat_name=title cat_desc=desc cat_parent_id=parent_id cat_publish=publish"
			+ " cat_products=products cat_is_sync=is_sync cat_pos=pos+ cat_date_from=date_from_en~ cat_date_to=date_to_en~",
		"3 hierarchy - prd_cat_hierarchy cat_child_id=id",
		"3 sort cat_sort prd_categories_sort sort_cat_id=cat_id sort_type=type sort_dir=dir sort_is_recursive=is_recursive",
		"4 obj orders ord_orders ord_id=id ord_date=date_en ord_products=products ord_total_ht=total_ht ord_total_ttc=total_ttc"
			+ " ord_adr_invoices=adr_invoices+ ord_adr_delivery=adr_delivery+ ord_state_id=state_id ord_piece=piece ord_ref=ref"
			+ " ord_date_livr=ord_livr ord_usr_id=user+ ord_srv_id=srv_id+ ord_dlv_notes=dlv-notes ord_comments=comments"
			+ " ord_need_sync=nsync ord_pay_id=pay_id+ ord_pmt_id=pmt_id+ ord_seller_id=seller_id+ ord_date_archived=date_archived~"
			+ " ord_wst_id=wst_id+",
		"4 products ord_products ord_products prd_ord_id=ord_id prd_id=id prd_line_id=line prd_qte=qte prd_ref=ref prd_name=name"
			+ " prd_price_ht=price_ht prd_tva_rate=tva_rate prd_price_ttc=price_ttc prd_ecotaxe=ecotaxe prd_date_livr=date_livr_en~"
			+ " prd_notes=notes prd_date_created=date_created prd_parent_id=parent+ prd_childs_line_id=child-line+ prd_cod_id=cod+",
		"27 obj invoices ord_invoices inv_id=id inv_usr_id=usr_id inv_total_ht=total_ht inv_total_ttc=total_ttc inv_piece=piece"
			+ " inv_ref=ref inv_date=date_en inv_date_modified=date_modified inv_discount=discount",
		"27 products inv_products ord_inv_products prd_inv_id=inv_id" + Store.LINE,
		"29 obj bl ord_bl bl_id=id bl_usr_id=usr_id bl_total_ht=total_ht bl_total_ttc=total_ttc bl_piece=piece bl_ref=ref"
			+ " bl_date=date_en bl_state_id=state_id bl_srv_id=srv_id+",
		"29 products bl_products ord_bl_products prd_bl_id=bl_id prd_colis=colis" + Store.LINE,
		"42 obj images img_images img_id=id img_src_name=src_name img_type=type",
		"45 obj prices prc_prices prc_id=id prc_prd_id=prd prc_cat_id=cat prc_type_id=type prc_date_start=date-start"
			+ " prc_date_end=date-end prc_is_cumuled=is-cumuled prc_is_sync=is-sync prc_value=value prc_qte_min=qte-min"
			+ " prc_qte_max=qte-max prc_is_promotion=is-promotion prc_grp_id=grp_id+",
		"45 conditions price_conditions prc_price_conditions ppc_prc_id=price ppc_fld_id=fld ppc_value=value ppc_symbol=symbol",
		"60 obj pl ord_pl pl_id=id pl_usr_id=usr_id pl_total_ht=total_ht pl_total_ttc=total_ttc pl_piece=piece pl_ref=ref pl_date=date_en",
		"60 products pl_products ord_pl_products prd_pl_id=pl_id" + Store.LINE,
		"71 obj stocks prd_stocks sto_prd_id=prd sto_dps_id=dps_id sto_qte=qte sto_com=com sto_res=res sto_prepa=prepa sto_mini=mini"
			+ " sto_maxi=maxi",
	};

	static final String LINE = " prd_id=id prd_line_id=line prd_qte=qte prd_ref=ref prd_name=name prd_price_ht=price_ht"
		+ " prd_tva_rate=tva_rate prd_price_ttc=price_ttc+ prd_ord_id=ord_id+ prd_ecotaxe=ecotaxe";

	static final class Row extends LinkedHashMap<String, Object> {
		String s(String k) { Object v = get(k); return v == null ? "" : v.toString(); }
		int i(String k) { try { return (int) Double.parseDouble(s(k)); } catch (NumberFormatException e) { return 0; } }
		double d(String k) { try { return Double.parseDouble(s(k)); } catch (NumberFormatException e) { return 0; } }
		boolean is(String k, Object v) { return s(k).equals(String.valueOf(v)); }
	}

	static final class Cls {
		int id;
		String table;
		String[] keys;
		List<String[]> rels = new ArrayList<>();
		int owner;
		String ownerKey;
	}

	final File dir;
	final Map<String, List<Row>> tables = new HashMap<>();
	final Map<Integer, Cls> classes = new LinkedHashMap<>();
	long clock = LocalDateTime.of(2020, 1, 1, 0, 0).toEpochSecond(ZoneOffset.UTC);

	Store(File dir) throws IOException {
		this.dir = dir;
		File[] files = dir.listFiles((d, n) -> n.endsWith(".tsv"));
		if (files == null) throw new IOException("Pas de données dans " + dir);
		for (File f : files) {
			List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
			String[] head = lines.get(0).split("\t", -1);
			List<Row> rows = rows(f.getName().replace(".tsv", ""));
			for (String line : lines.subList(1, lines.size())) {
				if (line.isEmpty()) continue;
				String[] cells = line.split("\t", -1);
				Row r = new Row();
				for (int c = 0; c < head.length; c++) r.put(head[c], cell(c < cells.length ? cells[c] : ""));
				rows.add(r);
			}
		}
		for (String spec : CLASSES) {
			Cls c = new Cls();
			String[] t = spec.split(" ");
			c.id = Integer.parseInt(t[0]);
			c.table = t[1];
			c.keys = t[2].split(",");
			for (String x : Arrays.copyOfRange(t, 3, t.length)) {
				if (x.startsWith("^")) {
					c.owner = Integer.parseInt(x.substring(1, x.indexOf(':')));
					c.ownerKey = x.substring(x.indexOf(':') + 1);
				} else c.rels.add(x.split("[=.]"));
			}
			classes.put(c.id, c);
			for (Row r : rows(c.table)) r.put("_date", date(++clock));
		}
		derive();
	}

	/**
	 * A cell "null" is JSON null; "@-30" or "@-30 14:15" is a date and time that many days from
	 * today, "%-30" the same day alone and "#-30" that day in the French form.
	 */
	static Object cell(String v) {
		if (v.equals("null")) return null;
		if (v.matches("[@%#][-+]\\d+( \\d\\d:\\d\\d)?")) {
			String[] p = v.substring(1).split(" ");
			LocalDate day = LocalDate.now().plusDays(Integer.parseInt(p[0].replace("+", "")));
			if (v.charAt(0) == '%') return day.toString();
			if (v.charAt(0) == '#') return day.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
			return day.atTime(p.length > 1 ? java.time.LocalTime.parse(p[1]) : java.time.LocalTime.of(9, 0)).format(EN);
		}
		return v;
	}

	static String date(long sec) {
		return LocalDateTime.ofEpochSecond(sec, 0, ZoneOffset.UTC).format(EN);
	}

	static String now() {
		return LocalDateTime.now().format(EN);
	}

	List<Row> rows(String table) {
		return tables.computeIfAbsent(table, k -> new ArrayList<>());
	}

	Row find(String table, String key, Object v) {
		for (Row r : rows(table)) if (r.is(key, v) && !r.containsKey("_del")) return r;
		return null;
	}

	List<Row> children(String table, String key, Object v) {
		List<Row> l = new ArrayList<>();
		for (Row r : rows(table)) if (r.is(key, v)) l.add(r);
		return l;
	}

	/**
	 * A new row with the columns of the table's rows, empty.
	 */
	Row blank(String table) {
		Row n = new Row();
		if (!rows(table).isEmpty()) for (String k : rows(table).get(0).keySet()) if (!k.startsWith("_")) n.put(k, "");
		return n;
	}

	int nextId(String table, String key) {
		int max = 0;
		for (Row r : rows(table)) max = Math.max(max, r.i(key));
		return max + 1;
	}

	/**
	 * Marks the row changed now, so the next sync of its class sends it again.
	 */
	void touch(Row r) {
		clock = Math.max(LocalDateTime.now().toEpochSecond(ZoneOffset.UTC), clock + 1);
		r.put("_date", date(clock));
	}

	void touch(int cls, Object id) {
		Cls c = classes.get(cls);
		Row r = c == null ? null : find(c.table, c.keys[0], id);
		if (r != null) touch(r);
	}

	/**
	 * Fills what the data files leave out: the product's reference, name, price, VAT and ecotax on
	 * the lines of orders, notes and invoices, their totals, the counts of categories and brands
	 * and the size of documents.
	 */
	private void derive() {
		for (String t : new String[] {"ord_products", "bl_products", "pl_products", "inv_products"})
			for (Row l : rows(t)) {
				Row p = find("products", "id", l.s("id"));
				if (p == null) continue;
				double ht = l.s("price_ht").isEmpty() ? basePrice(l.i("id")) : l.d("price_ht");
				double tva = 1.2;
				Row v = find("tva", "prd", l.s("id"));
				if (v != null) tva = v.d("rate");
				fill(l, "ref", p.s("ref"));
				fill(l, "name", p.s("name"));
				fill(l, "price_ht", ht);
				fill(l, "tva_rate", tva);
				fill(l, "price_ttc", Math.round(ht * tva * 100) / 100.0);
				fill(l, "ecotaxe", p.s("ecotaxe"));
			}
		for (String[] t : new String[][] {{"orders", "ord_products", "ord_id"}, {"bl", "bl_products", "bl_id"},
				{"pl", "pl_products", "pl_id"}, {"invoices", "inv_products", "inv_id"}})
			for (Row o : rows(t[0])) {
				double ht = 0, ttc = 0;
				List<Row> lines = children(t[1], t[2], o.s("id"));
				for (Row l : lines) {
					ht += l.d("qte") * l.d("price_ht");
					ttc += l.d("qte") * l.d("price_ttc");
				}
				if (t[0].equals("orders")) fill(o, "products", lines.size());
				fill(o, "total_ht", Math.round(ht * 100) / 100.0);
				fill(o, "total_ttc", Math.round(ttc * 100) / 100.0);
			}
		for (Row c : rows("categories")) fill(c, "products", children("classify", "cat", c.s("id")).size());
		for (Row b : rows("brands")) fill(b, "products", children("products", "brd_id", b.s("id")).size());
		for (Row d : rows("documents")) fill(d, "size", new File(dir, "files/" + d.s("filename")).length());
	}

	private static void fill(Row r, String k, Object v) {
		if (r.s(k).isEmpty()) r.put(k, String.valueOf(v));
	}

	double basePrice(int prd) {
		Row best = null;
		for (Row p : rows("prices"))
			if (p.i("prd") == prd && p.i("type") == 1 && (best == null || p.i("qte-min") < best.i("qte-min"))) best = p;
		return best == null ? 0 : best.d("value");
	}

	/**
	 * The rows of the class changed after the date (all when it is empty), oldest first.
	 */
	List<Row> changed(Cls c, String after) {
		List<Row> l = new ArrayList<>();
		for (Row r : rows(c.table)) if (r.s("_date").compareTo(after) > 0) l.add(r);
		l.sort((a, b) -> a.s("_date").compareTo(b.s("_date")));
		return l;
	}

	/**
	 * One line of /devices/sync/ and /devices/refresh/: the keys, the date and the content, which
	 * is null for a deleted row.
	 */
	Row line(Cls c, Row r) {
		Row out = new Row();
		out.put("id", r.get(c.keys[0]));
		if (c.keys.length > 1) out.put("id_1", r.get(c.keys[1]));
		if (c.keys.length > 2) out.put("id_2", r.get(c.keys[2]));
		out.put("date", r.get("_date"));
		if (r.containsKey("_del")) {
			out.put("content", null);
			return out;
		}
		Row ct = new Row();
		String[] ids = objIds(c, r);
		ct.put("data", r);
		List<Object> fv = new ArrayList<>();
		for (Row v : values(c.id, ids)) {
			Row f = new Row();
			f.put("id", v.get("id"));
			f.put("lng_code", v.get("lng_code"));
			f.put("obj_value", v.get("obj_value"));
			fv.add(f);
		}
		ct.put("field_values", fv);
		ct.put("note_values", objRows("notes", c.id, ids));
		ct.put("doc_values", objRows("doc_objects", c.id, ids));
		Row rel = new Row();
		for (String[] l : c.rels) {
			List<Object> a = new ArrayList<>();
			for (Row ch : children(l[1], l[2], r.get(c.keys[0]))) {
				Row w = new Row();
				w.put("data", ch);
				a.add(w);
			}
			rel.put(l[0], a);
		}
		ct.put("related", rel);
		out.put("content", ct);
		return out;
	}

	String[] objIds(Cls c, Row r) {
		return new String[] {r.s(c.keys[0]), c.keys.length > 1 ? r.s(c.keys[1]) : "0", c.keys.length > 2 ? r.s(c.keys[2]) : "0"};
	}

	List<Row> values(int cls, String[] ids) {
		List<Row> l = new ArrayList<>();
		for (Row v : rows("field_values"))
			if (v.is("cls", cls) && v.is("obj0", ids[0]) && v.is("obj1", ids[1]) && v.is("obj2", ids[2])) l.add(v);
		return l;
	}

	List<Object> objRows(String table, int cls, String[] ids) {
		List<Object> l = new ArrayList<>();
		for (Row n : rows(table))
			if (n.is("cls_id", cls) && n.is("obj_id_0", ids[0]) && n.is("obj_id_1", ids[1]) && n.is("obj_id_2", ids[2])) l.add(n);
		return l;
	}

	/**
	 * The zip of /devices/sync_bulk/: header.json, ids.json (the keys of the rows sent),
	 * ids_del.json (those deleted) and the SQL files the app runs (the _del files first), for the
	 * changed rows of the class after the date, a package at a time.
	 */
	byte[] bulk(Cls c, String after) throws IOException {
		List<Row> all = changed(c, after);
		List<Row> page = all.subList(0, Math.min(BULK_PAGE, all.size())), live = new ArrayList<>();
		List<String> ids = new ArrayList<>(), keys = new ArrayList<>(), dels = new ArrayList<>();
		for (Row r : page) {
			String[] k = objIds(c, r);
			ids.add(k[0]);
			keys.add("[" + String.join(",", Arrays.copyOf(k, c.keys.length)) + "]");
			if (r.containsKey("_del")) dels.add("[" + k[0] + "]");
			else if (!r.is("masked", 1)) live.add(r);
		}
		List<String> liveIds = new ArrayList<>();
		for (Row r : live) liveIds.add(r.s(c.keys[0]));
		String in = " in (" + String.join(",", ids.isEmpty() ? List.of("0") : ids) + ")";
		Map<String, StringBuilder> sql = new LinkedHashMap<>();
		for (String spec : BULK) {
			String[] t = spec.split(" ");
			if (!t[0].equals(String.valueOf(c.id))) continue;
			String[][] cols = new String[t.length - 4][];
			for (int k = 4; k < t.length; k++) cols[k - 4] = t[k].split("=");
			if (c.keys.length > 1) {
				for (Row r : page)
					add(sql, t[1] + "_del", "delete from " + t[3] + " where " + cols[0][0] + "=" + r.s(c.keys[0]) + " and " + cols[1][0] + "=" + r.s(c.keys[1]));
			} else add(sql, t[1] + "_del", "delete from " + t[3] + " where " + cols[0][0] + in);
			if (t[2].equals("-")) {
				// Each category with each of its ancestors, and the ancestor's depth from the top
				for (Row r : live) {
					List<String> up = new ArrayList<>();
					for (Row p = find("categories", "id", r.s("parent_id")); p != null && !up.contains(p.s("id")); p = find("categories", "id", p.s("parent_id")))
						up.add(p.s("id"));
					for (int k = 0; k < up.size(); k++)
						add(sql, t[1], "insert into " + t[3] + " (cat_parent_id,cat_child_id,cat_parent_depth) values (" + up.get(k) + "," + r.s("id") + "," + (up.size() - 1 - k) + ")");
				}
				continue;
			}
			String fk = cols[0][1].replaceAll("[+~F]$", "");
			for (Row r : t[1].equals("obj") ? live : rows(t[2])) {
				if (!liveIds.contains(r.s(fk))) continue;
				List<String> names = new ArrayList<>(), vals = new ArrayList<>();
				for (String[] col : cols) {
					char flag = col[1].charAt(col[1].length() - 1);
					Object v = r.get(col[1].replaceAll("[+~F]$", ""));
					if (flag == 'F') v = v == null || v.toString().isEmpty() ? null : en(v.toString());
					names.add(col[0]);
					vals.add(sqlValue(v, flag));
				}
				add(sql, t[1], "insert into " + t[3] + " (" + String.join(",", names) + ") values (" + String.join(",", vals) + ")");
			}
		}
		if (c.keys.length == 1) {
			add(sql, "field_values_del", "delete from fld_object_values where pv_obj_id_0" + in
				+ " and pv_obj_id_1=0 and pv_obj_id_2=0 and pv_fld_id in (select fld_id from fld_fields where fld_cls_id=" + c.id + ")");
			add(sql, "note_values_del", "delete from fld_object_notes where ono_cls_id=" + c.id + " and ono_obj_id_0" + in);
			add(sql, "doc_values_del", "delete from doc_objects where dob_cls_id=" + c.id + " and dob_obj_id_0" + in);
		}
		for (Row r : live) {
			String[] oid = objIds(c, r);
			String id = oid[0];
			for (Row v : values(c.id, oid))
				add(sql, "field_values", "insert into fld_object_values (pv_lng_code,pv_obj_id_0,pv_obj_id_1,pv_obj_id_2,pv_fld_id,pv_value) values ("
					+ sqlValue(v.get("lng_code"), ' ') + "," + id + ",0,0," + v.s("id") + "," + sqlValue(v.get("obj_value"), ' ') + ")");
			for (Object o : objRows("notes", c.id, oid)) {
				Row n = (Row) o;
				add(sql, "note_values", "insert into fld_object_notes (ono_id,ono_cls_id,ono_obj_id_0,ono_obj_id_1,ono_obj_id_2,ono_name,ono_content,"
					+ "ono_date_created,ono_date_modified,ono_usr_id) values (" + n.s("id") + "," + c.id + "," + id + ",0,0," + sqlValue(n.get("name"), ' ')
					+ "," + sqlValue(n.get("content"), ' ') + "," + sqlValue(n.get("date_created_en"), ' ') + "," + sqlValue(n.get("date_modified_en"), ' ')
					+ "," + sqlValue(n.get("usr_id"), '+') + ")");
			}
			for (Object o : objRows("doc_objects", c.id, oid))
				add(sql, "doc_values", "insert into doc_objects (dob_obj_id_0,dob_obj_id_1,dob_obj_id_2,dob_cls_id,dob_doc_id) values ("
					+ id + ",0,0," + c.id + "," + ((Row) o).s("doc_id") + ")");
			String search = search(c.id, r);
			if (search != null)
				add(sql, "search", "insert into search_cache (sc_cls_id,sc_obj_id_0,sc_obj_id_1,sc_obj_id_2,sc_ref,sc_text_0,sc_text_1,sc_text_2,"
					+ "sc_text_3) values (" + c.id + "," + id + ",0,0," + search + ")");
		}
		Row head = new Row();
		head.put("last_date", page.isEmpty() ? (after.isEmpty() ? date(clock) : after) : page.get(page.size() - 1).s("_date"));
		head.put("count", all.size());
		head.put("count_in_package", page.size());
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bos)) {
			entry(zip, "header.json", Json.write(head));
			entry(zip, "ids.json", "[" + String.join(",", keys) + "]");
			entry(zip, "ids_del.json", "[" + String.join(",", dels) + "]");
			for (Map.Entry<String, StringBuilder> e : sql.entrySet()) entry(zip, e.getKey() + ".sql", e.getValue().toString());
		}
		return bos.toByteArray();
	}

	/**
	 * dd/MM/yyyy [HH:mm[:ss]] to yyyy-MM-dd [HH:mm:ss], as the app turns the French dates it reads.
	 */
	static String en(String fr) {
		String[] p = fr.split("[/ ]", 4);
		if (p.length < 3) return fr;
		String time = p.length > 3 ? " " + (p[3].length() == 5 ? p[3] + ":00" : p[3]) : "";
		return p[2] + "-" + p[1] + "-" + p[0] + time;
	}

	/**
	 * The searched texts of a product (reference, name, title, descriptions), a user (reference,
	 * company, name, e-mail, postcode of the invoice address) or an order (number, reference, id),
	 * without accents; null for the other classes.
	 */
	private String search(int cls, Row r) {
		String[] t;
		if (cls == 1) t = new String[] {r.s("ref"), r.s("name"), r.s("title"), r.s("desc"), r.s("desc-long")};
		else if (cls == 2) {
			Row a = find("addresses", "id", r.s("adr_invoices"));
			if (a == null) a = new Row();
			t = new String[] {r.s("ref"), a.s("society"), (a.s("firstname") + " " + a.s("lastname")).trim(), r.s("email"), a.s("postal_code")};
		} else if (cls == 4) t = new String[] {r.s("piece"), r.s("ref"), r.s("id"), "", ""};
		else return null;
		List<String> l = new ArrayList<>();
		for (String s : t) l.add(sqlValue(Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", ""), ' '));
		return String.join(",", l);
	}

	private static void add(Map<String, StringBuilder> sql, String file, String stmt) {
		StringBuilder sb = sql.computeIfAbsent(file, k -> new StringBuilder());
		sb.append(sb.length() == 0 ? "" : "_$$$_\n").append(stmt);
	}

	/**
	 * A SQL literal: a number as it is, a text quoted, its letters outside ASCII through char() so
	 * that it stays whole however the app cuts the bytes it reads.
	 */
	static String sqlValue(Object v, char flag) {
		String s = v == null ? null : v.toString();
		if (s == null || (flag == '~' && s.isEmpty()) || (flag == '+' && (s.isEmpty() || Double.parseDouble(s) <= 0))) return "NULL";
		if (s.matches("-?(0|[1-9]\\d{0,15})(\\.\\d+)?")) return s;
		StringBuilder sb = new StringBuilder("'");
		for (char ch : s.toCharArray()) {
			if (ch < 128) sb.append(ch == '\'' ? "''" : String.valueOf(ch));
			else sb.append("'||char(").append((int) ch).append(")||'");
		}
		return sb.append("'").toString();
	}

	/**
	 * The zip of /devices/restrictions/: for each rule of restrictions.tsv (a user field and value,
	 * or none for everyone), the products, categories and brands it lets see, which are all those
	 * held but the ones it excludes.
	 */
	byte[] restrictions() throws IOException {
		StringBuilder sb = new StringBuilder();
		for (Row rule : rows("restrictions")) {
			String f = sqlValue(rule.get("fld"), '~'), v = sqlValue(rule.get("value"), '~');
			if (!v.equals("NULL") && !v.startsWith("'")) v = "'" + v + "'";
			sb.append("insert into prd_restrictions (rec_usr_fld_id,rec_usr_value) values (").append(f).append(",").append(v).append(")\n");
			for (String[] t : new String[][] {{"products", "prd"}, {"categories", "cat"}, {"brands", "brd"}}) {
				List<String> excl = Arrays.asList(rule.s(t[1] + "_excl").split(","));
				for (Row r : rows(t[0]))
					if (!r.containsKey("_del") && !excl.contains(r.s("id")))
						sb.append("insert into prd_restrictions_").append(t[0]).append(" (rec_usr_fld_id,rec_usr_value,rec_").append(t[1])
							.append("_id) values (").append(f).append(",").append(v).append(",").append(r.s("id")).append(")\n");
			}
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bos)) {
			entry(zip, "restrictions.sql", sb.toString());
		}
		return bos.toByteArray();
	}

	private static void entry(ZipOutputStream zip, String name, String text) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
	}
}
