/*
 * Reads and writes order lines in the ord_products table, keyed by order id, product id and line
 * number, with per-line extra values kept in fld_object_values through FldObjValuesDb. Adding or
 * updating a line prices it through ProductsDb.get_price and PricesDb.promotions_get, and keeps
 * the promotion only when its price excluding tax is lower. It then builds or resizes child lines
 * for composed products through set_nomenclature, add_nomenclature_products or
 * nomenclature_refresh. A child line points to its parent product in prd_parent_id and shares the
 * parent's group number in prd_childs_line_id, which delete uses to remove a parent together with
 * its children. Most writes end by recomputing order totals through OrdersDb.update_totals; upd
 * and delete also queue a sync entry when no sync is running.
 */
package com.raltedor.includes.orders;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;

import com.raltedor.includes.Cache;
import com.raltedor.includes.Const;
import com.raltedor.includes.TableDb;
import com.raltedor.includes.catalog.ProductsDb;
import com.raltedor.includes.catalog.prd.PrdColisageClassifyDb;
import com.raltedor.includes.catalog.prd.PrdColisageTypesDb;
import com.raltedor.includes.catalog.prd.PrdDepositsDb;
import com.raltedor.includes.catalog.prd.PrdNomenclaturesOptionsDb;
import com.raltedor.includes.catalog.prd.PrdNomenclaturesProductsDb;
import com.raltedor.includes.catalog.prd.PrdOptionsProductsDb;
import com.raltedor.includes.catalog.prices.PricesCategoriesDb;
import com.raltedor.includes.catalog.prices.PricesDb;
import com.raltedor.includes.catalog.restrictions.RestrictionsDb;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.fld.FldObjValuesDb;
import com.raltedor.includes.other.ConfigDb;
import com.raltedor.includes.other.StatsDb;
import com.raltedor.includes.other.SyncDb;
import com.raltedor.includes.tools.CursorDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.Tools;
import com.raltedor.includes.users.UsersDb;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Table helper for order lines, used as a shared instance; the inherited TableDb fields set in the
 * constructor tell add_row and upd_row which table and key columns to address.
 */
public class OrdProductsDb extends TableDb{

	/**
	 * Created on the first getInstance call and reused by every later call, so state held in
	 * fields such as get_not_ordered_cache lasts as long as this instance.
	 */
	private static OrdProductsDb INSTANCE;
	// Constructeur
	public OrdProductsDb(){
		// Class id 8 is also the cls_id that get_last reports for order rows and the one delete
		// and upd pass to FldObjValuesDb and SyncDb. The three col_obj columns name the composite
		// key of a line.
		this.cls_id = 8;
		this.is_editable = true;
		this.table_name = "ord_products";
		this.col_obj_1 = "prd_ord_id";
		this.col_obj_2 = "prd_id";
		this.col_obj_3 = "prd_line_id";
	}
	// Singleton permettant d'etre appelé et utilisé depuis n'importe quelle classe
	public static OrdProductsDb getInstance()
	{
		// Si aucune instance n'a été exécuté bien évidement il faut la créer
	     if(INSTANCE == null)
	     {
	    	 INSTANCE = new OrdProductsDb();
	     }
	     return INSTANCE;
	}

	/** Liste des produits dans la commande **/
	public Cursor get(int ord_id){
		// With no with_childs key, get(Bundle) applies its default of 0, so only top-level lines
		// (no parent product) of the order come back.
		Bundle filters = new Bundle();
		filters.putInt("ord_id", ord_id);
		return get(filters);
	}
	/**
	 * Returns one row per order line, joined to the product, stock and availability in the order's
	 * deposit (the main deposit when the order has none), colisage, net weight and option values,
	 * and the buyer's price category. Recognised filter keys are ord_id, prd_id, line_id,
	 * child_line, father_id and with_childs; rows come out oldest first. add, upd and
	 * add_nomenclature_products-related checks in add read lines back through this method.
	 */
	public Cursor get(Bundle filters){
		int main_dps_id = PrdDepositsDb.getInstance().get_main();
		// Divisor that turns the colisage quantity of a product sold by weight into units; the
		// configured value is used only when it is positive, otherwise 1000.
		int weight_div = ConfigDb.getInt("weight_col_calc_lines") > 0 ? ConfigDb.getInt("weight_col_calc_lines") : 1000;
		// Per-line quantity multiplier: 1 when the order has a piece number, otherwise the
		// colisage quantity, divided by weight_div for products sold by weight, or 1 when no
		// colisage applies. Example: col_qte 500 and weight_div 1000 give 0.5, so a line of
		// quantity 4 at 10 HT totals 4 × 10 × 0.5 = 20.
		String qte_calc = "";
		qte_calc += "(CASE WHEN IFNULL(od.ord_piece, '')!='' ";
		qte_calc += "THEN ";
		qte_calc += "    1 ";
		qte_calc += "ELSE ";
		qte_calc += "    (CASE WHEN IFNULL(p.prd_sell_weight, 0) = 1 THEN IFNULL(col_qte / "+weight_div+", 1) ELSE IFNULL(col_qte, 1) END) ";
		qte_calc += "END) ";

		// have_stock is true when the product does not follow stock, has free stock (quantity
		// minus preparation) in the deposit outside nomenclature type 6, is countermark, or has at
		// least one published, orderable child in prd_hierarchy that meets the same test in the
		// same deposit.
		String have_stock_cond = " "
			+ " p.prd_follow_stock = 0 "
			+ "		or (CASE WHEN p.prd_nomenclature_type!=6 THEN sto_qte - sto_prepa > 0 ELSE 0 END) "
			+ "		or p.prd_countermark = 1 "
			+ "		or exists ( "
			+ "			select 1 from prd_products as pch "
			+ "			join prd_hierarchy as ph on pch.prd_id = ph.prd_child_id "
			+ "			left join prd_stocks as pchs on pch.prd_id = pchs.sto_prd_id and ifnull(od.ord_dps_id, "+main_dps_id+") = pchs.sto_dps_id "
			+ "			where "
			+ "				ph.prd_parent_id = p.prd_id "
			+ "				and pch.prd_publish and pch.prd_orderable and ( "
			+ "					pch.prd_follow_stock = 0 or "
			+ "					IFNULL(pchs.sto_qte, 0) - IFNULL(pchs.sto_prepa, 0) > 0 or "
			+ "					pch.prd_countermark = 1 "
			+ "				) "
			+ "		) ";

		String sql = "";
		// The unit TTC falls back to price_ht × tva_rate when prd_price_ttc is null, so tva_rate
		// is a multiplier such as 1.2. total_ttc rounds that unit price to 2 decimals before
		// multiplying only when the buyer's price category, or the default category when the buyer
		// has none, has prc_ttc = 1. weight_net_total uses field 665 of the line only when the
		// order has a piece number and the field is set, otherwise net weight × absolute quantity.
		sql += "select o.prd_ord_id as ord_id, o.prd_id as id, o.prd_line_id as line, o.prd_ref as ref, o.prd_name as name, "
			+ "o.prd_qte as qte, p.prd_desc as \"desc\",  o.prd_price_ht as price_ht, o.prd_tva_rate as tva_rate, "
			+ "IFNULL(o.prd_price_ttc, o.prd_price_ht * o.prd_tva_rate) as price_ttc, "
			+ "o.prd_price_ht * abs(o.prd_qte) * " + qte_calc + " as total_ht, "
			+ "( "
			+ " case when IFNULL(ppc1.prc_ttc, IFNULL(ppc2.prc_ttc, 0)) = 1 "
			+ " then round(IFNULL(o.prd_price_ttc, o.prd_price_ht * o.prd_tva_rate), 2) "
			+ " else IFNULL(o.prd_price_ttc, o.prd_price_ht * o.prd_tva_rate) end "
			+ " ) * abs(o.prd_qte) * " + qte_calc + " as total_ttc, "
			+ "o.prd_notes as notes, strftime(\"%d/%m/%Y\",o.prd_date_livr) as \"date-livr\" , "
			+ "o.prd_date_created as \"date_created\", o.prd_date_livr as date_livr_en, prd_publish as publish,p.prd_weight as weight, "
			+ "p.prd_weight_net as weight_net, prd_img_id as img_id, prd_parent_id as parent, sto_qte-sto_prepa as stock, "
			+ "sto_qte as stock_qte, sto_res as stock_res, sto_com as stock_com, sto_prepa as stock_prepa, "
			+ " sto_mini as stock_mini, sto_maxi as stock_maxi, strftime(\"%d/%m/%Y\", p.prd_stock_livr) as stock_livr, "
			+ "p.prd_stock_livr as stock_livr_en, "
			+ " prd_childs_line_id as \"child-line\", o.prd_ecotaxe as ecotaxe, IFNULL(p.prd_sell_weight, 0) as sell_weight, "
			+ "IFNULL(col_id, 0) as col_id, IFNULL(col_name, \"\") as col_name, IFNULL(col_qte, 1) as col_qte, "
			+ "IFNULL(prd_orderable, 0) as orderable, vo.pv_value as opt, p.prd_nomenclature_type as nomenclature_type, "
			+ " IFNULL( CASE "
			+ " WHEN IFNULL(od.ord_piece, \"\") = \"\" THEN p.prd_weight_net * abs(o.prd_qte) ELSE IFNULL(vp.pv_value, p.prd_weight_net * abs(o.prd_qte)) END"
			+ ", 0) as weight_net_total, "
			+ "prd_cod_id as cod, ("+have_stock_cond+") as have_stock, "
			+ "ifnull(pa_availability, -2) as availability, "
			+ "od.ord_piece as piece, "
			+ "o.prd_date_modified as date_modified, "
			+ "p.prd_childonly as childonly, "
			+ "p.prd_follow_stock as follow_stock, "
			+ "usr.usr_id as usr_id ";
		// Every join below is a left join, so a line whose product, stock or field values are
		// missing still comes back with nulls in those columns.
		sql += "from ord_products as o";
		sql += " left join ord_orders as od on o.prd_ord_id = od.ord_id ";
		sql += " left join prd_products as p on o.prd_id = p.prd_id ";
		// Availability and stock are read for the order's deposit, falling back to the main
		// deposit; with no row there, availability reads -2 and the stock columns are null.
		sql += " left join prd_availability on (pa_prd_id = p.prd_id AND pa_dps_id = ifnull(od.ord_dps_id, "+main_dps_id+") ) ";
		sql += " left join prd_stocks on (p.prd_id=sto_prd_id AND sto_dps_id = ifnull(od.ord_dps_id, "+main_dps_id+") ) ";
		// Field 490 holds the line's colisage id, as upd also reads it. A missing value is joined
		// as colisage id 0; when no colisage type has that id the select reports col_id 0, an
		// empty col_name and col_qte 1.
		sql += " left join fld_object_values as vc on ";
		sql += " 	o.prd_ord_id = vc.pv_obj_id_0 and o.prd_id = vc.pv_obj_id_1";
		sql += " 	and o.prd_line_id = vc.pv_obj_id_2 and vc.pv_fld_id = 490";
		sql += " left join prd_colisage_types on IFNULL(vc.pv_value, 0) = col_id";
		sql += " left join fld_object_values as vp on";
		sql += " 	o.prd_ord_id = vp.pv_obj_id_0 and o.prd_id = vp.pv_obj_id_1";
		sql += " 	and o.prd_line_id = vp.pv_obj_id_2 and vp.pv_fld_id = 665";
		// Field 1138 holds the option id under which add_nomenclature_products added a child line;
		// it is exposed as opt and compared with selected options in add.
		sql += " left join fld_object_values as vo on";
		sql += " 	o.prd_ord_id = vo.pv_obj_id_0 and o.prd_id = vo.pv_obj_id_1";
		sql += " 	and o.prd_line_id = vo.pv_obj_id_2 and vo.pv_fld_id = 1138";
		// Masked users are excluded from the join, so for their orders usr_id is null, ppc1 finds
		// nothing and only the default category in ppc2 decides TTC rounding.
		sql += " left join gu_users as usr on od.ord_usr_id = usr.usr_id and usr_is_mask=0 ";

		sql += " left join prd_prices_categories as ppc1 on usr.usr_prc_id = ppc1.prc_id ";
		sql += " left join prd_prices_categories as ppc2 on ppc2.prc_id = "+ConfigDb.getInt("default_prc_id");

		// ord_is_mask=0 also drops lines whose order row is missing, because the left-joined
		// column is then null and the comparison is not true.
		sql += " where ord_is_mask=0 ";

		/** Ajout des filtres en fonction des paramètres **/
		// On filtre par commande
		if (filters.containsKey("ord_id"))
			sql += " and o.prd_ord_id = "+filters.getInt("ord_id");

		// On filtre par produit
		if (filters.containsKey("prd_id"))
			sql += " and o.prd_id = "+filters.getInt("prd_id");

		// On filtre par ligne
		if (filters.containsKey("line_id"))
			sql += " and o.prd_line_id = "+filters.getInt("line_id");

		// child_line -1 means no child group filter, father_id 0 means any parent, and with_childs
		// 0 means top-level lines only.
		Integer child_line, parent, with_childs;
		child_line = filters.containsKey("child_line") ? filters.getInt("child_line") : -1;
		parent = filters.containsKey("father_id") ? filters.getInt("father_id") : 0;
		with_childs = filters.containsKey("with_childs") ? filters.getInt("with_childs") : 0;

		// On filtre les enfants et parents
		if( with_childs == 0){
			// with_childs 0: only lines that are not children of another product.
			sql += " and prd_parent_id is null";
		} else if ( with_childs == -1 ){
			// with_childs -1: child lines only, of father_id or of any parent when father_id is 0,
			// optionally limited to one child group.
			if(child_line >= 0){
				sql += " and prd_childs_line_id="+child_line;
			}
			sql += " and prd_parent_id"+( (parent == 0)? " is not null" : "="+parent );
		} else if ( with_childs == -2 ){
			if(child_line >= 0){
				sql += " and prd_childs_line_id="+child_line;
			}
			// with_childs -2: lines whose parent differs from father_id; the SQL comparison is
			// never true for a null parent, so top-level lines are excluded here as well.
			sql += " and prd_parent_id!="+parent;
		} else {
			// Any other with_childs value keeps both parent and child lines, optionally narrowed
			// to one child group.
			if(child_line >= 0){
				sql += " and prd_childs_line_id="+child_line;
			}
		}

		sql += " order by o.prd_date_created asc";
		return SqlFactory.query(sql);
	}

	/** retourne le nombre de produit dans la commande **/
	public Integer get_count(Integer ord_id, Boolean with_delivery){
		// Counts every line of the order, child lines included. With with_delivery false, lines
		// whose reference is in the configured dlv_prd_references list are left out; that list is
		// joined into a quoted SQL IN list.
		String sql = "select count(*) as products from ord_products where prd_ord_id = "+ord_id;
		if(!with_delivery){
			sql += " and prd_ref not in ('"+Strings.join(ConfigDb.getListString("dlv_prd_references"), "','")+"') ";
		}
		return SqlFactory.scalarInt(sql, 0);
	}

	/**
	 * Results of get_not_ordered keyed by user id and requested period. Nothing in this class
	 * removes entries, so once computed a result is returned unchanged for the life of the shared
	 * instance.
	 */
	HashMap<String, HashMap<Integer, ArrayList<Integer>>> get_not_ordered_cache = new HashMap<String, HashMap<Integer, ArrayList<Integer>>>();

	/** Produits non commandés depuis l'année permettant d'alimenter la liste des produits commercaux **/
	@SuppressWarnings("resource")
	public HashMap<Integer, ArrayList<Integer>> get_not_ordered(int usr_id, String period){
		// The key uses the period as passed, before values other than year, year_rolling and month
		// are turned into year, so such values get their own cache entry holding year data.
		String cache_key = usr_id+"-"+period;
		if(get_not_ordered_cache.containsKey(cache_key)){
			return get_not_ordered_cache.get(cache_key);
		}
		// usr_id 0 or below means all users. A positive id that does not exist returns null, and
		// that result is not cached.
		if(usr_id > 0 && !UsersDb.getInstance().exists(usr_id)){
			return null;
		}

		// états pour comptablisers les commandes
		ArrayList<Integer> state_ids = new ArrayList<Integer>();
		// Order states whose lines count as sales in both windows; invoice lines below are not
		// filtered by state.
		state_ids.add(3);
		state_ids.add(4);
		state_ids.add(5);
		state_ids.add(6);
		state_ids.add(7);
		state_ids.add(8);
		state_ids.add(11);
		state_ids.add(12);
		state_ids.add(24);
		state_ids.add(25);
		state_ids.add(27);
		// Values other than year, year_rolling and month fall back to year.
		if(!period.equals("year") && !period.equals("year_rolling") && !period.equals("month")){
			period = "year";
		}
		// Query principale
		String sql = "";
		// Returns user and product pairs whose sales value (price_ht × quantity over orders and
		// invoices) in an earlier window is higher than in the following window. Each window is
		// summed per product and user in its own subquery, and the two are joined on product and
		// user.
		sql += "select ";
		sql += "	tmp1.usr_id, p.prd_id ";
		sql += "from ( ";
		sql += "	select prd_id, sum(tot_n) as tot_n, usr_id ";
		sql += "	from ( ";
		sql += "		select prd_id, prd_price_ht * prd_qte as tot_n, ord_usr_id as usr_id ";
		sql += "		from ord_products as op ";
		sql += "			join ord_orders as o on prd_ord_id = ord_id ";
		sql += "		where ord_is_mask = 0 and ";
		// Earlier window. year is last calendar year. year_rolling is from 24 to 12 months ago.
		// month is the previous calendar month.
		if(period.equals("year")){
			sql += "strftime('%Y', ord_date)+0 = strftime('%Y', date('now'))-1 ";
		} else if(period.equals("year_rolling")){
			sql += "ord_date >= datetime('now','-2 year') and ord_date < datetime('now','-1 year') ";
		} else if(period.equals("month")){
			sql += "strftime('%Y-%m', ord_date) = strftime('%Y-%m', date('now', 'start of month', '-1 month')) ";
		} else if(period.equals("month_rolling")){
			sql += "ord_date >= datetime('now','-2 month') and ord_date < datetime('now','-1 month') ";
		}
		// A positive usr_id narrows both order and invoice sales to that user; otherwise all users
		// are grouped separately.
		if(usr_id > 0) {sql += "and ord_usr_id = "+usr_id+" ";}
		sql += "			and o.ord_state_id in ("+Strings.join(state_ids, ",")+") ";
		// FACTURES
		sql += "		union all ";
		// Only invoice lines not tied to an order are added, since sales of order lines are
		// already taken from ord_products above.
		sql += "		select prd_id, prd_price_ht * prd_qte as tot_n, inv_usr_id as usr_id ";
		sql += "		from ord_inv_products as ip ";
		sql += "			join ord_invoices as i on prd_inv_id = inv_id ";
		sql += "		where ";
		if(period.equals("year")){
			sql += "strftime('%Y', inv_date)+0 = strftime('%Y', date('now'))-1 ";
		} else if(period.equals("year_rolling")){
			sql += "inv_date >= datetime('now','-2 year') and inv_date < datetime('now','-1 year') ";
		} else if(period.equals("month")){
			sql += "strftime('%Y-%m', inv_date) = strftime('%Y-%m', date('now', 'start of month', '-1 month')) ";
		} else if(period.equals("month_rolling")){
			sql += "inv_date >= datetime('now','-2 month') and inv_date < datetime('now','-1 month') ";
		}
		if(usr_id > 0) {sql += "and inv_usr_id = "+usr_id+" ";}
		sql += "			and ip.prd_ord_id is null ";
		sql += "	) as products ";
		// One earlier-window total per product and user; because tot_n sums price_ht × prd_qte,
		// lines with negative quantities reduce it.
		sql += "	group by prd_id, usr_id ";
		sql += ") as tmp1 ";


		// Later window, joined by product and user: this calendar year, the last 12 months, or the
		// current calendar month.
		sql += "join prd_products as p on (tmp1.prd_id = p.prd_id) ";
		// Stock is read in the main deposit only and is used below to keep sleeping products that
		// still have free stock.
		sql += "left join prd_stocks on (p.prd_id=sto_prd_id and sto_dps_id="+PrdDepositsDb.getInstance().get_main()+") ";

		/* two query */
		sql += "left join ( ";
		// Commandes
		sql += "	select prd_id, sum(tot_n) as tot_n, usr_id ";
		// The later window repeats the same order and invoice union with the later dates.
		sql += "	from ( ";
		sql += "		select prd_id, prd_price_ht * prd_qte as tot_n, ord_usr_id as usr_id ";
		sql += "		from ord_products as op ";
		sql += "			join ord_orders as o on prd_ord_id = ord_id ";
		sql += "		where ord_is_mask = 0 and ";
		if(period.equals("year")){
			sql += "strftime('%Y', ord_date)+0 = strftime('%Y', date('now'))+0 ";
		} else if(period.equals("year_rolling")){
			sql += "ord_date >= datetime('now','-1 year') ";
		} else if(period.equals("month")){
			sql += "strftime('%Y-%m', ord_date) = strftime('%Y-%m', date('now')) ";
		} else if(period.equals("month_rolling")){
			sql += "ord_date >= datetime('now','-1 month') ";
		}
		if(usr_id > 0) {sql += "and ord_usr_id = "+usr_id+" ";}
		sql += "			and o.ord_state_id in ("+Strings.join(state_ids, ",")+") ";
		// FACTURES
		sql += "		union all ";
		sql += "		select prd_id, prd_price_ht * prd_qte as tot_n, inv_usr_id as usr_id ";
		sql += "		from ord_inv_products as ip ";
		sql += "			join ord_invoices as i on prd_inv_id = inv_id ";
		sql += "		where ";
		if(period.equals("year")){
			sql += "strftime('%Y', inv_date)+0 = strftime('%Y', date('now'))+0 ";
		} else if(period.equals("year_rolling")){
			sql += "inv_date >= datetime('now','-1 year') ";
		} else if(period.equals("month")){
			sql += "strftime('%Y-%m', inv_date) = strftime('%Y-%m', date('now')) ";
		} else if(period.equals("month_rolling")){
			sql += "inv_date >= datetime('now','-1 month') ";
		}
		if(usr_id > 0) {sql += "and inv_usr_id = "+usr_id+" ";}
		sql += "			and ip.prd_ord_id is null ";
		sql += "	) as products ";
		sql += "	group by prd_id, usr_id ";
		// Left join, so a pair with no sales in the later window has a null total there, counted
		// as 0 below.
		sql += ") as tmp2 on tmp1.prd_id = tmp2.prd_id and tmp1.usr_id = tmp2.usr_id ";
		// Sleeping products stay only when main-deposit stock minus preparation is positive;
		// products must also be published in product and category.
		sql += "where ( not p.prd_sleep or (sto_qte-sto_prepa)>0 ) ";
		sql += "	and p.prd_publish and p.prd_publish_cat ";
		// With catalog restrictions on, the product must be allowed for Const.ord_usr_id, which is
		// a separate value from the usr_id argument.
		if(ConfigDb.getBoolean("use_catalog_restrictions")){
			sql += " and exists ("+RestrictionsDb.getInstance().get_ids(1, " p.prd_id ", Const.ord_usr_id)+") ";
		}
		// Example: 1200 earlier and 300 later gives 900 and is kept; 500 earlier and 600 later
		// gives -100 and is dropped; a pair with no later sales keeps its full earlier total. Rows
		// are ordered by that difference, largest first.
		sql += "	and tmp1.tot_n - IFNULL(tmp2.tot_n, 0) > 0 ";
		sql += "order by tmp1.tot_n - IFNULL(tmp2.tot_n, 0) desc ";
		// Groups product ids by user id; within each user's list, ids keep the order of the query,
		// largest drop first.
		HashMap <Integer, ArrayList<Integer>> uo = new HashMap<Integer, ArrayList<Integer>>();
		Cursor c = SqlFactory.query(sql);
		if(c.getCount() > 0){
			while(c.moveToNext()){
				ArrayList<Integer> puo = new ArrayList<Integer>();
				if(uo.containsKey(c.getInt(0))){
					puo = uo.get(c.getInt(0));
				}
				puo.add(c.getInt(1));
				uo.put(c.getInt(0), puo);
			}
		}
		c.close();
		// An empty map is cached too, so later calls with the same key skip the query.
		get_not_ordered_cache.put(cache_key, uo);
		return uo;
	}
	public Cursor get_last(int usr_id){
		// Product 0, no colisage, no conditions, default states and orders only.
		return get_last(usr_id, 0, 0, null, null, false);
	}
	/**
	 * Returns at most one row: the latest order line for this user and product, or, with
	 * search_in_invoices, the latest order or invoice line, with piece id, cls_id (8 for order
	 * rows, 24 for invoice rows), date, colisage, reference, quantity and prices. Each condition
	 * names a field (fld_id), its class (fld_cls_id), a default (fld_value) and an expected value
	 * (fld_alias).
	 */
	public Cursor get_last(int usr_id, int prd_id, int col_id, ArrayList<FdvContentValues> conds, ArrayList<Integer> exclude_state_ids, Boolean search_in_invoices){
		// On contrôle les règles de filtres
		if(conds != null) for(int i=0; i<conds.size(); i++){
			// Any malformed condition makes the method return null instead of a cursor: a size
			// other than 3 values (4 with invoices), an empty fld_alias, or a class other than 8
			// (orders) or 24 (invoices, accepted only with search_in_invoices).
			if(conds.get(i).size() != (search_in_invoices ? 4 : 3)){
				return null;
			}
			if(conds.get(i).getAsString("fld_alias").equals("")){
				return null;
			}
			if(!search_in_invoices && conds.get(i).getAsInteger("fld_cls_id") != 8){
				return null;
			}
			if(conds.get(i).getAsInteger("fld_cls_id") != 8 && conds.get(i).getAsInteger("fld_cls_id") != 24){
				return null;
			}
		}
		// On s'assure d'avoir une liste d'états
		ArrayList<Integer> state_ids = (exclude_state_ids != null && exclude_state_ids.size() != 0) ? exclude_state_ids : Const.ORD.finalize_states;
		// Query principale
		String sql = "";
		// The state list (exclude_state_ids when it has entries, otherwise
		// Const.ORD.finalize_states) is matched with IN, so lines are kept only for orders in
		// those states.
		sql += "select ord_id as piece_id, 8 as cls_id, ord_date as \"date\", prd_id, prd_line_id as line_id, "
			+ "v0.pv_value as col_id, prd_ref, prd_name, prd_qte as \"qte\", prd_price_ht as price_ht, prd_tva_rate as tva_rate ";
		sql += "from ord_products ";
		sql += "join ord_orders on prd_ord_id = ord_id ";
		// Field 490 is read in the configured i18n_lng language only; with col_id > 0 a line is
		// kept when its colisage, or "0" when unset, equals col_id.
		sql += "left join fld_object_values as v0 on v0.pv_fld_id = 490 and v0.pv_lng_code = '"+ConfigDb.getString("i18n_lng")+"' ";
		sql += "and prd_ord_id = v0.pv_obj_id_0 and prd_id = v0.pv_obj_id_1 and prd_line_id = v0.pv_obj_id_2 ";
		sql += "where "
			+ "ord_usr_id = "+usr_id+" and prd_id = "+prd_id+" ";
		sql += "and ord_state_id in ("+Strings.join(state_ids, ",")+") ";
		// conditions de filtres sur les commandes
		if(col_id > 0) sql += " and ifnull(v0.pv_value, \"0\") = "+col_id;
		// Each order condition compares the line's value of field fld_id, or fld_value when the
		// line has none, with fld_alias. Example: fld_value "Non" and fld_alias "Non" keep lines
		// where the field is unset or equals "Non". Both strings go through
		// DatabaseUtils.sqlEscapeString.
		if(conds != null) for(int i=0; i<conds.size(); i++){
			// In invoice mode, invoice conditions are skipped here and applied to the invoice
			// query instead.
			if(search_in_invoices && conds.get(i).getAsInteger("fld_cls_id") != 8){
				continue;
			}
			sql += "and ifnull(( ";
			sql += "    select vsub.pv_value from fld_object_values as vsub ";
			sql += "    where vsub.pv_obj_id_0 = prd_ord_id and vsub.pv_obj_id_1 = prd_id and vsub.pv_obj_id_2 = prd_line_id ";
			sql += "    and vsub.pv_lng_code = '"+ConfigDb.getString("i18n_lng")+"' ";
			sql += "    and vsub.pv_fld_id = "+conds.get(i).getAsInteger("fld_id")+" ";
			sql += "    ), "+DatabaseUtils.sqlEscapeString(conds.get(i).getAsString("fld_value"))+" )";
			sql += " = ";
			sql += DatabaseUtils.sqlEscapeString(conds.get(i).getAsString("fld_alias"))+" ";
		}
		// avec les factures on fusionne commandes et factures, sinon on prend la dernière commande
		if(search_in_invoices){
			// On construit la requete pour les factures
			String sql_inv = "";
			// Invoice rows take their colisage from field 3018, exposed as col_id, and are limited
			// to lines without a linked order; no state filter applies to invoices.
			sql_inv += "select inv_id as piece_id, 24 as cls_id, inv_date as \"date\", prd_id, prd_line_id as line_id, "
				+ "v0.pv_value as col_id, prd_ref, prd_name, prd_qte as \"qte\", prd_price_ht as price_ht, prd_tva_rate as tva_rate ";
			sql_inv += "from ord_inv_products ";
			sql_inv += "join ord_invoices on prd_inv_id = inv_id ";
			sql_inv += "left join fld_object_values as v0 on v0.pv_fld_id = 3018 and v0.pv_lng_code = '"+ConfigDb.getString("i18n_lng")+"' ";
			sql_inv += "and prd_inv_id = v0.pv_obj_id_0 and prd_id = v0.pv_obj_id_1 and prd_line_id = v0.pv_obj_id_2 ";
			sql_inv += "where "
				+ "inv_usr_id = "+usr_id+" and prd_id = "+prd_id+" and prd_ord_id is null ";
			// conditions de filtres sur les factures
			if(col_id > 0) sql_inv += " and ifnull(v0.pv_value, \"0\") = "+col_id;
			if(conds != null) for(int i=0; i<conds.size(); i++){
				// Only class 24 conditions apply to invoice lines; order conditions were already
				// applied above.
				if(conds.get(i).getAsInteger("fld_cls_id") != 24){
					continue;
				}
				sql_inv += "and ifnull(( ";
				sql_inv += "    select vsub.pv_value from fld_object_values as vsub ";
				sql_inv += "    where vsub.pv_obj_id_0 = prd_inv_id and vsub.pv_obj_id_1 = prd_id and vsub.pv_obj_id_2 = prd_line_id ";
				sql_inv += "    and vsub.pv_lng_code='"+ConfigDb.getString("i18n_lng")+"' ";
				sql_inv += "    and vsub.pv_fld_id = "+conds.get(i).getAsInteger("fld_id")+" ";
				sql_inv += "    ), "+DatabaseUtils.sqlEscapeString(conds.get(i).getAsString("fld_value"))+" )";
				sql_inv += " = ";
				sql_inv += DatabaseUtils.sqlEscapeString(conds.get(i).getAsString("fld_alias"))+" ";
			}

			// On fusionne les résultats!
			sql = "select * from ( "+sql+" union all "+sql_inv+" ) as tmp_rows ";
			sql += "order by tmp_rows.date desc ";
			sql += "limit 0, 1";
		} else {
			// order
			sql += "order by ord_date desc ";
			// Without invoices, the single most recent order line is returned.
			sql += "limit 0, 1 ";
		}
		return SqlFactory.query(sql);
	}
	/**
	 * Suggests products the user should reorder, at most 20. For each product from StatsDb over
	 * the last year, the latest order or invoice quantity in colisage units is compared with the
	 * expected use since that purchase; products whose last purchase should be used up are kept,
	 * sorted and returned as ids.
	 */
	public ArrayList<Integer> get_products_to_order(int usr_id){
		// Cached per user in Cache.get_products_to_order, including empty lists, so the stats
		// query runs once per user until that cache is cleared.
		if(Cache.get_products_to_order.containsKey(usr_id)){
			return Cache.get_products_to_order.get(usr_id);
		}
		List<FdvContentValues> list = new ArrayList<FdvContentValues>();
		// produits commandés sur l'année écoulée
		Calendar start = Calendar.getInstance();
		start.setTime(new Date());
		// Window from the first day of the month one year ago to the first day of the current
		// month; on the 15th of a month, it starts on the 1st of that month last year and ends on
		// the 1st of this month.
		start.add(Calendar.YEAR, -1);
		start.set(Calendar.DAY_OF_MONTH, 1);
		Calendar end = Calendar.getInstance();
		end.setTime(new Date());
		end.set(Calendar.DAY_OF_MONTH, 1);
		// Each stats row must expose prd_id, col_id, qte and frequency, as read below and in the
		// sort.
		Cursor products = StatsDb.getInstance().user_products_ordered(usr_id, Strings.convertDateJavaToEN(start.getTime()), Strings.convertDateJavaToEN(end.getTime()), true, true, new ArrayList<FdvContentValues>(), true);
		if(products.getCount() > 0){
			int count = 0;
			while(products.moveToNext()){
				// Latest order or invoice line for this product and colisage, restricted to
				// Const.ORD.finalize_states; a null or empty result skips the product.
				Cursor c = get_last(usr_id, products.getInt(products.getColumnIndex("prd_id")), products.getInt(products.getColumnIndex("col_id")), null, null, true);
				if( c != null && c.getCount() > 0 ){
					c.moveToFirst();
					Date date_en = Strings.convertDateEnToJava(c.getString(c.getColumnIndex("date")));
					Calendar last_ordered = Calendar.getInstance();
					last_ordered.setTime(date_en);
					Calendar today = Calendar.getInstance();
					today.setTime(new Date());

					// on regarde le nombre de mois moyens entre les 2 commandes puis on recalcule le nombre d'unités commandés par an
					int last_ord_diff = ( (today.get(Calendar.YEAR)-last_ordered.get(Calendar.YEAR)) * 12)+(today.get(Calendar.MONTH)-last_ordered.get(Calendar.MONTH));
					// last_ord_diff counts calendar months between the latest purchase and today,
					// ignoring days. col_qte falls back to 1 when the colisage has no positive
					// quantity.
					int col_qte = PrdColisageTypesDb.getInstance().get_qte(c.getInt(c.getColumnIndex("col_id")));
					col_qte = col_qte > 0 ? col_qte : 1;
					
					// Example: the last purchase of 24 units in a colisage of 6 gives 4; 48 units
					// over the year give 4 per month; after 2 months expected use is 8, and 4 − 8
					// < 0, so the product is suggested. The yearly quantity is read as an integer
					// before dividing by 12.0.
					double last_ordered_quantity = c.getDouble(c.getColumnIndex("qte")) / col_qte;
					double year_ordered_quantity = products.getInt(products.getColumnIndex("qte")) / 12.0;

					if( ( last_ordered_quantity - ( year_ordered_quantity * last_ord_diff ) ) < 0 ){
						list.add(CursorDb.toFdvContentValues(products));
						count++;
						// Stops at 20 suggestions in the stats cursor's order, so the sort below
						// only reorders those 20.
						if(count == 20){
							c.close();
							break;
						}
					}
				}
				c.close();
			}
		}
		products.close();
		// tri par quantité et fréquence
		Collections.sort(list , new Comparator<FdvContentValues>() {
			// Descending by yearly quantity, then by frequency when quantities are equal.
			@Override public int compare(FdvContentValues a, FdvContentValues b) {
				int ret = b.getAsDouble("qte").compareTo(a.getAsDouble("qte"));
				if(ret == 0){
					ret = b.getAsInteger("frequency").compareTo(a.getAsInteger("frequency"));
				}
				return ret;
			}
		});
		ArrayList<Integer> products_ids = new ArrayList<Integer>();
		for(int i=0; i < list.size(); i++){
			products_ids.add(list.get(i).getAsInteger("prd_id"));
		}
		// Only product ids are cached and returned, in sorted order.
		Cache.get_products_to_order.put(usr_id, products_ids);
		return products_ids;
	}
	/** Mise à jour d'un produit **/
	public int upd(Integer ord_id, Integer id, double qte, Integer line, Integer col_id){
		// Shortcut: col_id 0 keeps the colisage stored on the line; no code, child group -1 and no
		// options.
		return upd(ord_id, id, qte, line, col_id, 0, -1, null);
	}
	public int upd(Integer ord_id, Integer id, double qte, Integer line, Integer col_id, Integer cod){
		return upd(ord_id, id, qte, line, col_id, cod, -1, null);
	}
	public int upd(Integer ord_id, Integer id, double qte, Integer line, Integer col_id, Integer cod, Integer line_child){
		return upd(ord_id, id, qte, line, col_id, cod, line_child, null);
	}
	/**
	 * Reprices an existing line for a new quantity and writes quantity, prices and modification
	 * date, then resizes its composed children and option children, stores a changed colisage and
	 * refreshes linked children when configured. Outside sync it updates order totals and queues a
	 * sync update (mode 2). Returns the line number, or -1 on a non-positive quantity, a
	 * non-editable order or a failed step; writes made before a failure are not undone.
	 */
	public int upd(Integer ord_id, Integer id, double qte, Integer line, Integer col_id, Integer cod, Integer line_child, HashMap <Integer, Integer> selected_options){
		// quantité
		if(qte <= 0) return -1;
		// controles
		if(!OrdersDb.getInstance().editable(ord_id)) return -1;
		// nomenclatures
		int type_nomenclature = ProductsDb.getInstance().is_nomenclature(id, true);
		// colisage actuellement enregistré sur la ligne
		Integer col_id_default = FldObjValuesDb.getInstance().getInteger(ord_id, id, line, 490);
		// Field 490 holds the line's current colisage; null or non-positive counts as 0.
		col_id_default = (col_id_default != null && col_id_default > 0) ? col_id_default : 0;
		// col_id 0 means keep the stored colisage; the result drives pricing and the colisage
		// write below.
		Integer col_id_final = (col_id == 0) ? col_id_default : col_id;
		// On contrôle si le produit est offert ou non car dans ce cas on ne doit pas le recalculer!
		Boolean is_free = FldObjValuesDb.getInstance().getBoolean(ord_id, id, line, 491);
		// Field 491 marks a free line; a free line keeps its stored price and only its quantity
		// changes.
		is_free = is_free == null ? false : is_free;
		// On récupère le prix actuel du produit et on le réinitialise s'il a été promotionné!
		String sql = "select ord_usr_id from ord_orders where ord_id = "+ord_id;
		Integer usr_id = SqlFactory.scalarInt(sql, 0);
		// Defaults used when no price is found: 1.2 VAT multiplier and zero prices.
		Double tva_rate = 1.2;
		Double ret_price_ht = 0.0;
		Double ret_price_ttc = 0.0;
        if (is_free) {
            //OFFERT
            Bundle fp = new Bundle();
            fp.putInt("ord_id", ord_id);
            fp.putInt("prd_id", id);
            fp.putInt("line_id", line);
            // The stored price is read back through get with default with_childs 0, so for a child
            // line no row is found and the update returns -1.
            Cursor c = get(fp);
            if (c == null || c.getCount() == 0) {
                return -1;
            }
            c.moveToFirst();
            ret_price_ht = c.getDouble(c.getColumnIndex("price_ht"));
            tva_rate = c.getDouble(c.getColumnIndex("tva_rate"));
            // TTC is recomputed from the stored HT and rate, not read from prd_price_ttc.
            ret_price_ttc = ret_price_ht * tva_rate;
            c.close();
        } else {
			// PRIX CALCULES
			int prc_id = UsersDb.getInstance().get_prc_id( usr_id );
			// Catalogue price for the buyer's price category at this quantity and colisage; a null
			// result leaves the defaults above.
			Bundle price = ProductsDb.getInstance().get_price(id, usr_id, prc_id, ord_id, qte, col_id_final);
			if(price != null){
				ret_price_ht = price.getDouble("price_ht");
				tva_rate = price.getDouble("tva_rate");
				ret_price_ttc = price.getDouble("price_ttc");
			}
			// On regarde s'il y a pas une promotion ou pas
			Bundle offer_price = PricesDb.getInstance().promotions_get(id, usr_id, qte, col_id_final);
			// A promotion replaces price and rate only when its HT price is strictly lower; an
			// equal price keeps the catalogue values.
			if(offer_price != null){
				if(offer_price.getDouble("price_ht") < ret_price_ht){
					ret_price_ht = offer_price.getDouble("price_ht");
					tva_rate = offer_price.getDouble("tva_rate");
					ret_price_ttc = offer_price.getDouble("price_ttc");
				}
			}
		}
		// mise à jour
		ContentValues values = new ContentValues();
		values.put("prd_qte", qte);
		values.put("prd_price_ht", ret_price_ht);
		values.put("prd_tva_rate", tva_rate);
		values.put("prd_price_ttc", ret_price_ttc);
		values.put("prd_date_modified", Strings.getCurrentDatetime());
		// The update targets the row matching all three keys; a -1 result aborts before any child
		// work.
		if(SqlFactory.update(table_name, values, "prd_ord_id = "+ord_id+" and prd_id = "+id+" and prd_line_id = "+line) == -1){
			return -1;
		}
		/** On mets à jour la quantité des produits enfants si l'on est sur un produit parent **/
		if(type_nomenclature != 0){
			// composé figé - normal ou bien on a pas le choix par composition passé par option
			int order_state_id = OrdersDb.getInstance().get_state(ord_id);
			// Children are rebuilt with prices only when is_nomenclature returned a negative type
			// and the order state is not 26. reload true makes set_nomenclature rescale existing
			// children for nomenclature type 6 instead of recreating them.
			if(!set_nomenclature(ord_id, id, line, qte, type_nomenclature < 0 && order_state_id != 26, true)){
				return -1;
			}
		}
		// option
		if(selected_options != null && selected_options.size() > 0){
			// Option children are handled with reload true, so an existing child's quantity is not
			// added to the new quantity again.
			if(!add_nomenclature_products(ord_id, id, selected_options, line_child, qte, true)){
				return -1;
			}
		}
		// On met à jour le choix du colisage si cela a changé
		if(col_id_final > 0 && col_id_default != col_id_final){
			// Only a positive colisage that differs from the stored one is written; col_id 0 never
			// clears the stored value.
			FldObjValuesDb.getInstance().set(ord_id, id, line, 490,  String.valueOf(col_id_final));
		}
		// With fdv_prd_link_locked, linked children are refreshed through nomenclature_refresh; a
		// failure only notifies the user and does not change the return value.
		if( ConfigDb.getBoolean("fdv_prd_link_locked", false) ){
			if(nomenclature_refresh(ord_id, id, qte, line, col_id_final) == -1){
				Tools.notify("Une erreur est survenue pendant la mise à jour des produits enfant", "error");
			}
		}
		// mise à jour des totaux de la commande si on est pas en sync
		if(!Tools.isSync()){
			// mise à jour des totaux de la commande
			OrdersDb.getInstance().update_totals(ord_id);
			// On prépare l'enregistrement pour le synchroniser avec le serveur
			SyncDb.getInstance().add(cls_id, ord_id, id, line, 2);
		}
		// Returns the same line number it was given, so callers such as add can hand it back as
		// the merged line.
		return line;
	}


	// Mise à jour de la note
	public Boolean update_note(Integer ord_id, Integer id, Integer line_id, String note){
		// Passes the three keys together with the note and modification date to upd_row; unlike
		// upd, no totals update or sync entry follows.
		ContentValues values = new ContentValues();
		values.put("prd_ord_id", ord_id);
		values.put("prd_id", id);
		values.put("prd_line_id", line_id);
		values.put("prd_notes", note);
		values.put("prd_date_modified", Strings.getCurrentDatetime());
		return upd_row(values) != -1;
	}
	// Ajout d'un produit
	public int add(int ord_id, int id, double qte, int col_id, int cod){
		// Overloads default to no options, reload_nomenclature false and an empty delivery date.
		return add(ord_id, id, qte, col_id, cod, null);
	}
	public int add(int ord_id, int id, double qte, int col_id, int cod, HashMap<Integer, Integer> selected_options){
		return add(ord_id, id, qte, col_id, cod, selected_options, false);
	}
	public int add(int ord_id, int id, double qte, int col_id, int cod, HashMap<Integer, Integer> selected_options, Boolean reload_nomenclature){
		return add(ord_id, id, qte, col_id, cod, selected_options, reload_nomenclature, "");
	}
	/**
	 * Adds a product to an order, or merges it into a matching line, and returns the line number
	 * used or -1. A match is a top-level, non-free line of the same product and colisage: without
	 * options, the first such line with no child group; with options, a line whose child group
	 * holds the same option children. Otherwise a new line gets the next line number, is priced,
	 * and its composed children, colisage, option children and linked children are added before
	 * totals are updated.
	 */
	public int add(int ord_id, int id, double qte, int col_id, int cod, HashMap<Integer, Integer> selected_options, Boolean reload_nomenclature, String date_livr){
		// quantité est obligatoire
		if(qte <= 0) return -1;
		// la commande doit être chargée sinon on retournes un -1
		if(ord_id == 0) return -1;

		// Exceptions thrown inside are logged at debug level and turned into -1 after the order
		// cursor is closed.
		Cursor c = null;
		try{
			// Cursor on the order row; its state_id column decides below whether the new line is
			// priced.
			c = OrdersDb.getInstance().get( ord_id );
			if(c.getCount() == 0) throw new Exception("echec ord");
			c.moveToFirst();
			// la commande doit être éditable sinon on retournes un -1
			if(!OrdersDb.getInstance().editable( ord_id )){
				throw new Exception("Tentative d'ajout de produit à une commande qui n'est pas à un état éditable : "+ord_id);
			}
			// Est-ce que c'est un produit composé?
			int type_nomenclature = ProductsDb.getInstance().is_nomenclature(id, true);
			// précaution pour voir si c'est un type de borne bidon ...
			boolean is_cabinet_box = false;
			// Only with prd_linked_nomenclature_activate; nomenclature type 4 marks a box whose
			// components are later added as separate lines.
			if(ConfigDb.getBoolean("prd_linked_nomenclature_activate")){
				is_cabinet_box = ProductsDb.getInstance().get_nomenclature_type(id) == 4;
			}
			// on parcours les lignes du produit pour voir s'il y a déjà des doublons et surtout on réajoute un colisage!
			int max_line = -1;
			ArrayList<Integer> childs_line = new ArrayList<Integer>();
			// Existing lines of this product in the order, lowest line first, with child group (-1
			// when unset), colisage from field 490, free flag from field 491, quantity, code and
			// parent, read in the configured language.
			Cursor cpc = SqlFactory.query(""
				+ "select "
				+ "    prd_line_id as line, IFNULL(prd_childs_line_id, -1) as child_line, IFNULL(ov1.pv_value, '0') as colisage, IFNULL(ov2.pv_value, '') as is_free, "
				+ "    IFNULL(ov1.pv_value, '0') as colisage, prd_qte as qte, IFNULL(prd_cod_id, 0) as cod, IFNULL(prd_parent_id, 0) as parent_id "
				+ "from ord_products "
				+ "left join fld_object_values as ov1 on ( "
				+ "    prd_ord_id=ov1.pv_obj_id_0 and prd_id=ov1.pv_obj_id_1 and prd_line_id=ov1.pv_obj_id_2 "
				+ "    and 490=ov1.pv_fld_id and '"+ConfigDb.getString("i18n_lng")+"'=ov1.pv_lng_code "
				+ " ) "
				+ "left join fld_object_values as ov2 on ( "
				+ "    prd_ord_id=ov2.pv_obj_id_0 and prd_id=ov2.pv_obj_id_1 and prd_line_id=ov2.pv_obj_id_2 "
				+ "    and 491=ov2.pv_fld_id and '"+ConfigDb.getString("i18n_lng")+"'=ov2.pv_lng_code "
				+ " ) "
				+ "where prd_ord_id="+ord_id+" "
				+ "    and prd_id="+id+" "
				+ "order by prd_line_id asc "
			);
			// Free lines ("oui" in any case) and lines with another colisage are never merged
			// into; a stored colisage "0" matches col_id 0.
			while(cpc.moveToNext()){
				// on ne doit pas incrémenter une ligne offerte ou d'un autre colisage
				boolean is_other_line =
					cpc.getString(cpc.getColumnIndex("is_free")).toLowerCase().equals("oui")
					|| col_id != cpc.getInt(cpc.getColumnIndex("colisage"));
				// On contrôle s'il y a pas des lignes identiques sans parent
				if(!is_other_line && cpc.getInt(cpc.getColumnIndex("parent_id")) == 0){
					// Without options, only a line with no child group is merged, with the
					// quantities summed through upd. Example: an existing 3 plus an added 2 calls
					// upd with 5, and its result is returned.
					if(selected_options == null){
						if(cpc.getInt(cpc.getColumnIndex("child_line")) < 0){
							int merged_line = upd(ord_id, id, qte + cpc.getDouble(cpc.getColumnIndex("qte")), cpc.getInt(cpc.getColumnIndex("line")), col_id, cod, cpc.getInt(cpc.getColumnIndex("child_line")));
							cpc.close();
							c.close();
							return merged_line;
						}
					}
					// cas des options à répétition
					if(selected_options != null && selected_options.size() > 0 && cpc.getInt(cpc.getColumnIndex("child_line")) >= 0){
						// is_similar stays true only if the line's child group holds exactly as
						// many children as there are selected options and, for each child, its
						// stored option (field 1138) is a key of selected_options and equals the
						// child's product id.
						boolean is_similar = true;
						Bundle params = new Bundle();
						params.putInt("ord_id", ord_id);
						params.putInt("with_childs", -1);
						params.putInt("father_id", id);
						params.putInt("child_line", cpc.getInt(cpc.getColumnIndex("child_line")));
						Cursor pr = get(params);
						if(pr.getCount() > 0){
							if(pr.getCount() == selected_options.size()){
								while(pr.moveToNext()){
									if(
										!selected_options.containsKey(pr.getInt(pr.getColumnIndex("opt")))
										|| pr.getInt(pr.getColumnIndex("opt")) != pr.getInt(pr.getColumnIndex("id"))
									){
										is_similar = false;
										break;
									}
								}
							} else {
								is_similar = false;
							}
						} else {
							is_similar = false;
						}
						pr.close();
						if(is_similar){
							// A matching line is updated with the summed quantity and the same
							// options; upd passes them to add_nomenclature_products with reload
							// true.
							int merged_line = upd(ord_id, id, qte + cpc.getDouble(cpc.getColumnIndex("qte")), cpc.getInt(cpc.getColumnIndex("line")), col_id, cod, cpc.getInt(cpc.getColumnIndex("child_line")), selected_options);
							cpc.close();
							c.close();
							return merged_line;
						}
					}
				}
				// Child groups of every line of this product are gathered, merged or not, so the
				// new line's group is one above the highest.
				if(cpc.getInt(cpc.getColumnIndex("child_line")) >= 0){
					childs_line.add( cpc.getInt(cpc.getColumnIndex("child_line")) );
				}
				// Rows are in ascending line order, so after the loop max_line holds the highest
				// line number.
				max_line = cpc.getInt(cpc.getColumnIndex("line"));
			}
			// Next free line number; 0 when the product has no line in the order yet.
			max_line++;
			cpc.close();
			// récupération des infos de bases du produit
			FdvContentValues prd = ProductsDb.getInstance().get_single(id);
			if(prd == null) throw new Exception("echec prd");
			// ENREGISTREMENT
			int childs_line_new = 1;
			/** En cas d'enfant c'est tout un nombre d'opérations différentes! **/
			if(childs_line.size() > 0){
				Collections.sort(childs_line);
				// Example: existing groups 1 and 3 give group 4; with none, the new group is 1.
				childs_line_new = childs_line.get(childs_line.size()-1) + 1;
			}
			/** quantité **/
			if( ConfigDb.getInt("prd_stock_rule") == 1 ){
				// With prd_stock_rule 1, a negative stock_orderable means no limit; otherwise a
				// quantity above it rejects the add with -1.
				Bundle fields = ProductsDb.getInstance().get_max_stock(prd, null);
				// contrôle sur les quaintités achetées si on utilise une configuration spécifique
				if(fields.getDouble("stock_orderable") >= 0 && qte > fields.getDouble("stock_orderable")){
					c.close();
					return -1;
				}
			}
			/** tarifs **/
			Double price_ht = 0.0;
			Double tva_rate = 1.2;
			Double price_ttc = 0.0;
            // The line is priced unless is_nomenclature returned -1 or the order is in state 26;
            // in those cases it is stored at 0 HT, rate 1.2 and 0 TTC.
            if( type_nomenclature != -1 && c.getInt(c.getColumnIndex("state_id")) != 26 ){ // Tarifs normaux au parent
				Integer usr_id = SqlFactory.scalarInt("select ord_usr_id from ord_orders where ord_id = "+ord_id, 0);
				Bundle price = ProductsDb.getInstance().get_price(
					id,
					usr_id,
					UsersDb.getInstance().get_prc_id( usr_id ),
					ord_id,
					qte,
					col_id
				);
				if(price != null){
					price_ht = price.getDouble("price_ht");
					tva_rate = price.getDouble("tva_rate");
					price_ttc = price.getDouble("price_ttc");
				}
				// On regarde s'il y a pas une promo pour cet article
				Bundle offer_price = PricesDb.getInstance().promotions_get(id, usr_id, qte, col_id, true);
				if(offer_price != null){
					if(offer_price.getDouble("price_ht") < price_ht){
						price_ht = offer_price.getDouble("price_ht");
						tva_rate = offer_price.getDouble("tva_rate");
						price_ttc = offer_price.getDouble("price_ttc");
					}
				}
            }
			ContentValues values = new ContentValues();
			values.put("prd_ord_id", ord_id);
			values.put("prd_id", id);
			values.put("prd_qte", qte);
			values.put("prd_ref", prd.getAsString("ref"));
			values.put("prd_name", prd.getAsString("name"));
			values.put("prd_price_ht", price_ht);
			values.put("prd_tva_rate", tva_rate);
			values.put("prd_price_ttc", price_ttc);
			// date_livr is stored as given, an empty string through the shorter overloads.
			values.put("prd_date_livr", date_livr);
			values.put("prd_notes", "");
			values.put("prd_date_created", Strings.getCurrentDatetime());
			values.put("prd_line_id", max_line);
			values.put("prd_ecotaxe", prd.getAsString("ecotaxe"));
			if(selected_options != null && selected_options.size() > 0){
				// A child group number is set only when options are chosen; composed children get
				// the group from set_nomenclature.
				values.put("prd_childs_line_id", childs_line_new);
			}
			if(cod > 0){
				values.put("prd_cod_id", cod);
			}
			// A -1 result is turned into an exception, so the catch returns -1.
			int added = add_row(values);
			if(added == -1) throw new Exception("Echec add");
			// composé figé - normal ou bien on a pas le choix par composition passé par option
			if(type_nomenclature != 0){
				// A negative nomenclature type rebuilds children with prices; reload false makes
				// set_nomenclature delete and recreate the children of this line's group.
				boolean is_fixed_product = (type_nomenclature < 0) ? true : false;
				
				if(!set_nomenclature(ord_id, id, max_line, qte, is_fixed_product, false)){
					c.close();
					return -1;
				}
			}
			// On description le colisage du produit s'il existe ...
			if(col_id > 0){
				// Field 490 is written only for a positive colisage, which matches how merges
				// treat an unset value as 0.
				FldObjValuesDb.getInstance().set(ord_id, id, max_line, 490,  String.valueOf(col_id));
			}
			// On ajoute les éléments composés
			if(selected_options != null && selected_options.size() > 0){
				// Option children are added with reload false, so an already present option child
				// has its quantity added instead of a new row.
				if(!add_nomenclature_products(ord_id, id, selected_options, childs_line_new, qte, false)){
					c.close();
					return -1;
				}
			}
			
			if( ConfigDb.getBoolean("fdv_prd_link_locked", false) ){
				// fdv_prd_link_locked takes precedence over the box expansion below; only one of
				// the two runs.
				if(nomenclature_refresh(ord_id, id, qte, max_line, col_id) == -1){
					Tools.notify("Une erreur est survenue pendant la mise à jour des produits enfant", "error");
				}
			}
			// ATTENTION: cas typique d'un cabinet bidon, il faut ajouer chacun des articles qui le composent!
			else if(ConfigDb.getBoolean("prd_linked_nomenclature_activate") && is_cabinet_box && !reload_nomenclature){
				// Each box component is added as its own top-level line by a recursive add with
				// reload_nomenclature true, so a component that is itself a box is not expanded
				// again; the results are not checked. Example: box quantity 2 and component
				// quantity 3 add 6.
				Cursor box_products = PrdNomenclaturesProductsDb.getInstance().get( id );
				if(box_products.getCount() > 0){
					while(box_products.moveToNext()){
						// appel récursif en mode rechargement
						add(ord_id, box_products.getInt(box_products.getColumnIndex("id")), qte * box_products.getDouble(box_products.getColumnIndex("qte")), 0, 0, null, true);
					}
				}
				box_products.close();
			}
			// Totals are recomputed once after all children and components are written.
			OrdersDb.getInstance().update_totals(ord_id);
			c.close();
			// On retourne la ligne
			return max_line;
		} catch(Exception e){
			Tools.log("debug "+e.getMessage(), "", e, Tools.LG_GRAVITY_DEBUG);
		}
		if(c != null){
			c.close();
		}
		return -1;
	}

	/**
	 * Creates or resizes the component lines of a composed parent line. It first makes sure the
	 * parent line has a child group. With reload and nomenclature type 6 it only rescales existing
	 * components; otherwise it deletes the group's components and re-adds one line per
	 * nomenclature entry, priced only when with_prices is true. Returns false on a non-positive
	 * id, zero quantity, an empty nomenclature or a failed write.
	 */
	public Boolean set_nomenclature(int ord_id, int id, int line_id, double qte, Boolean with_prices, Boolean reload){
		if(ord_id <= 0) return false;
		if(id <= 0) return false;
		if(qte == 0) return false;
		// Récupération de la ligne enfant
		int child_line = SqlFactory.scalarInt("select IFNULL(prd_childs_line_id,-1) from ord_products where prd_ord_id="+ord_id+" and prd_id="+id+" and prd_line_id="+line_id, -1);
		// A parent line without a group gets one above the highest group used by this product in
		// the order. Example: other lines with groups 0 and 2 give 3.
		if(child_line == -1){
			child_line = SqlFactory.scalarInt("select max(prd_childs_line_id) from ord_products where prd_ord_id="+ord_id+" and prd_id="+id, -1)+1;
			SqlFactory.sql("update ord_products set prd_childs_line_id="+child_line+" where prd_ord_id="+ord_id+" and prd_id="+id+" and prd_line_id="+line_id);
		}
		// Type 6 on reload keeps existing components and only rescales them; components missing
		// from the order are not added back in this branch.
		if(reload && ProductsDb.getInstance().get_nomenclature_type(id) == 6){
			Cursor c = PrdNomenclaturesProductsDb.getInstance().get(id);
			if(c.getCount() == 0){
				c.close();
				return false;
			}
			while(c.moveToNext()){
				// On récupère l'enfant s'il est déjà présent dans la commande
				String sql = "";
				sql += "select prd_id as id, prd_line_id as line ";
				sql += "from ord_products ";
				sql += "where 1 ";
				sql += "and prd_ord_id="+ord_id+" ";
				sql += "and prd_id="+c.getInt(c.getColumnIndex("id"))+" ";
				sql += "and prd_parent_id="+id+" ";
				sql += "and prd_childs_line_id="+child_line+" ";
				Cursor cpc = SqlFactory.query(sql);
				// s'il existe on mets à jour sa quantité
				if(cpc.getCount() > 0){
					while(cpc.moveToNext()){
						ContentValues values = new ContentValues();
						values.put("prd_ord_id", ord_id);
						values.put("prd_id", cpc.getInt(cpc.getColumnIndex("id")));
						values.put("prd_line_id", cpc.getInt(cpc.getColumnIndex("line")));
						// Component quantity is the nomenclature quantity per parent unit times
						// the parent quantity. Example: 2 per unit with a parent quantity of 5
						// gives 10.
						values.put("prd_qte", c.getDouble(c.getColumnIndex("qte")) * qte);
						values.put("prd_date_modified", Strings.getCurrentDatetime());
						if(upd_row(values) == -1){
							cpc.close();
							c.close();
							return false;
						}
					}
				}
				cpc.close();
			}
			c.close();
		} else {
			// Récupération des enfants de ce parent présent dans cette commande
			String sql = "";
			// All components currently in the parent's group are removed before the nomenclature
			// is re-added.
			sql += "select prd_id as id, prd_line_id as line, prd_childs_line_id as child_line ";
			sql += "from ord_products ";
			sql += "where 1 ";
			sql += "and prd_ord_id="+ord_id+" ";
			sql += "and prd_parent_id="+id+" ";
			sql += "and prd_childs_line_id="+child_line+" ";
			Cursor cpc = SqlFactory.query(sql);
			if(cpc.getCount() > 0){
				while(cpc.moveToNext()){
					// delete removes each old component with its field values and its own
					// children. Because the component has a parent and a group, delete also
					// appends its product id to field 3852 of the parent line, the list
					// nomenclature_refresh skips.
					delete(ord_id, cpc.getInt(cpc.getColumnIndex("id")), cpc.getInt(cpc.getColumnIndex("line")), cpc.getInt(cpc.getColumnIndex("child_line")));
				}
			}
			cpc.close();

			// An empty nomenclature returns false after the old components were already deleted.
			Cursor c = PrdNomenclaturesProductsDb.getInstance().get(id);
			if(c.getCount() == 0){
				c.close();
				return false;
			}
			int usr_id = 0;
			int prc_id = 0;
			Boolean round_ttc = true;
			if(with_prices){
				// ON RECREE LES JEUX D'ENFANTS AVEC LES BONS PRIX
				usr_id = SqlFactory.scalarInt("select ord_usr_id as usr_id from ord_orders where ord_id="+ord_id, 0);
				prc_id = UsersDb.getInstance().get_prc_id( usr_id );
				round_ttc = !PricesCategoriesDb.getInstance().is_round_ttc( prc_id );
			}


			while(c.moveToNext()){
				// Récupération de la ligne courante
				int line = SqlFactory.scalarInt("select prd_line_id as line from ord_products where prd_ord_id="+ord_id+" and prd_id="+c.getInt(c.getColumnIndex("id"))+" order by prd_line_id desc", -1)+1;
				String c_sql = "";
				c_sql += "select prd_ref as ref, prd_name as name, prd_ecotaxe as ecotaxe, prd_weight_net as weight_net, prd_sell_weight as sell_weight ";
				c_sql += "from prd_products ";
				c_sql += "where prd_id="+c.getInt(c.getColumnIndex("id"))+" ";
				Cursor c_prd = SqlFactory.query(c_sql);
				// Components whose product row is missing are skipped.
				if(c_prd.getCount() == 0){
					c_prd.close();
					continue;
				}
				c_prd.moveToFirst();
				// on récupère le tarif du produit si cela est souhaité
				Double price_ht = 0.0;
				// Without prices, components are stored at 0 HT with rate 1.0.
				Double tva_rate = 1.0;
				if(with_prices){
					// Priced for the component quantity; a promotion only lowers HT and keeps the
					// catalogue rate. A component with no price is skipped entirely.
					Bundle price = ProductsDb.getInstance().get_price(c.getInt(c.getColumnIndex("id")), usr_id, prc_id, ord_id, qte * c.getDouble(c.getColumnIndex("qte")));
					if(price != null){
						price_ht = price.getDouble("price_ht");
						tva_rate = price.getDouble("tva_rate");
						
						// On regarde s'il y a pas une promo pour cet article
						Bundle offer_price = PricesDb.getInstance().promotions_get(c.getInt(c.getColumnIndex("id")), usr_id, qte * c.getDouble(c.getColumnIndex("qte")));
						if(offer_price != null){
							if(offer_price.getDouble("price_ht") < price_ht){
								price_ht = offer_price.getDouble("price_ht");
							}
						}
					} else {
						c_prd.close();
						continue;
					}
				}
				// affectation du produit et des enfants choisis
				ContentValues values = new ContentValues();
				values.put("prd_ord_id", ord_id);
				values.put("prd_id", c.getInt(c.getColumnIndex("id")));
				values.put("prd_line_id", line);
				values.put("prd_childs_line_id", child_line);
				values.put("prd_parent_id", id);
				values.put("prd_price_ht", price_ht);
				values.put("prd_tva_rate", tva_rate);
				// TTC is stored as HT × rate, unrounded.
				values.put("prd_price_ttc", price_ht * tva_rate);
				values.put("prd_qte", c.getDouble(c.getColumnIndex("qte")) * qte);
				values.put("prd_ref", c_prd.getString(c_prd.getColumnIndex("ref")));
				values.put("prd_name", c_prd.getString(c_prd.getColumnIndex("name")));
				values.put("prd_ecotaxe", c_prd.getDouble(c_prd.getColumnIndex("ecotaxe")));
				values.put("prd_date_created", Strings.getCurrentDatetime());
				values.put("prd_notes", "");
				c_prd.close();
				if(add_row(values) == -1){
					c.close();
					return false;
				}
			}
			c.close();
		}

		return true;
	}

	/**
	 * Aligns the component lines of a parent line with a chosen subset of its nomenclature:
	 * components listed in products_ids are added at zero price when missing, and present
	 * components not listed are deleted. Components already present and still selected keep their
	 * quantity. Returns false when the product has no nomenclature or the parent line has no child
	 * group.
	 */
	public Boolean set_nomenclature_composition_opt(int ord_id, int id, int line_id, double qte, ArrayList<Integer> products_ids){
		if(ord_id <= 0) return false;
		if(id <= 0) return false;

		// On récupère les produits enfants s'ilexiste
		Cursor c = PrdNomenclaturesProductsDb.getInstance().get(id);
		if(c.getCount() == 0){
			c.close();
			return false;
		}
		// Récupération de la ligne enfant
		int child_line = SqlFactory.scalarInt("select prd_childs_line_id from ord_products where prd_ord_id="+ord_id+" and prd_id="+id+" and prd_line_id="+line_id, -1);
		if(child_line == -1){
			c.close();
			return false;
		}

		while(c.moveToNext()){
			// On récupère l'enfant s'il est déjà présent dans la commande
			String sql = "";
			sql += "select prd_id as id, prd_line_id as line, prd_childs_line_id as child_line ";
			sql += "from ord_products ";
			sql += "where 1 ";
			sql += "and prd_ord_id="+ord_id+" ";
			sql += "and prd_id="+c.getInt(c.getColumnIndex("id"))+" ";
			sql += "and prd_parent_id="+id+" ";
			sql += "and prd_childs_line_id="+child_line+" ";
			Cursor cpc = SqlFactory.query(sql);
			// s'il existe on l'enlève s'il n'est plus sélectionné
			if(cpc.getCount() > 0){
				while(cpc.moveToNext()){
					// si le composant n'est plus selectionné on l'enleve
					if(!products_ids.contains( c.getInt(c.getColumnIndex("id")) )){
						// delete with the group number also records the removed component in the
						// parent's field 3852 list.
						delete(ord_id, cpc.getInt(cpc.getColumnIndex("id")), cpc.getInt(cpc.getColumnIndex("line")), cpc.getInt(cpc.getColumnIndex("child_line")));
					}
				}
			}
			// Sinon On ajoute l'enfant s'il est selectionné
			else {
				if(products_ids.contains( c.getInt(c.getColumnIndex("id")) )){
					// Récupération de la ligne courante
					int line = SqlFactory.scalarInt("select prd_line_id as line from ord_products where prd_ord_id="+ord_id+" and prd_id="+c.getInt(c.getColumnIndex("id"))+" order by prd_line_id desc", -1)+1;
					String c_sql = "";
					c_sql += "select prd_ref as ref, prd_name as name, prd_ecotaxe as ecotaxe, prd_weight_net as weight_net, prd_sell_weight as sell_weight ";
					c_sql += "from prd_products ";
					c_sql += "where prd_id="+c.getInt(c.getColumnIndex("id"))+" ";
					Cursor c_prd = SqlFactory.query(c_sql);
					if(c_prd.getCount() == 0){
						c_prd.close();
						cpc.close();
						continue;
					}
					c_prd.moveToFirst();
					// affectation du produit et des enfants choisis
					ContentValues values = new ContentValues();
					values.put("prd_ord_id", ord_id);
					values.put("prd_id", c.getInt(c.getColumnIndex("id")));
					values.put("prd_line_id", line);
					values.put("prd_childs_line_id", child_line);
					values.put("prd_parent_id", id);
					// Selected components are added free: 0 HT, rate 1 and 0 TTC.
					values.put("prd_price_ht", 0);
					values.put("prd_tva_rate", 1);
					values.put("prd_price_ttc", 0);
					values.put("prd_qte", c.getDouble(c.getColumnIndex("qte")) * qte);
					values.put("prd_ref", c_prd.getString(c_prd.getColumnIndex("ref")));
					values.put("prd_name", c_prd.getString(c_prd.getColumnIndex("name")));
					values.put("prd_ecotaxe", c_prd.getDouble(c_prd.getColumnIndex("ecotaxe")));
					values.put("prd_date_created", Strings.getCurrentDatetime());
					values.put("prd_notes", "");
					c_prd.close();
					if(add_row(values) == -1){
						cpc.close();
						c.close();
						return false;
					}
				}
			}
			cpc.close();
		}
		c.close();
		return true;
	}

	/**
	 * Adds one child line per chosen option of a nomenclature type 5 product, under child group
	 * parent_line. products_ids_options maps option id to chosen product id; options are taken in
	 * ascending id and must match, position by position, the parent's option list from
	 * PrdNomenclaturesOptionsDb. A mismatch, a product not offered by the option or a missing
	 * product returns false, after earlier options may already have been written.
	 */
	public Boolean add_nomenclature_products(int ord_id, int id, HashMap <Integer, Integer> products_ids_options, int parent_line, double qte, Boolean reload){
		if(ord_id <= 0) return false;
		if(id <= 0) return false;
		
		if(ProductsDb.getInstance().get_nomenclature_type(id) != 5){
			return false;
		}
		
		if(products_ids_options.size() <= 0){
			return false;
		}
		
		if(qte <= 0){
			return false;
		}
		
		// The order state is read once; state 26 stores every new child without price.
		int order_state = OrdersDb.getInstance().get_state(ord_id);
		
		// On récupère les produit parent que l'on va associer avec les options - On va chercher ses options
		Cursor c = PrdNomenclaturesOptionsDb.getInstance().get(id, 0, true);
		if(c.getCount() == 0){
			c.close();
			return false;
		}
		
		// Number of options defined on the parent, used as the upper bound for the option
		// position.
		int nb_opt = c.getCount();
		
		// On va parcourir toutes les options et récupérés les produit à ajouter
		Boolean round_ttc = null;
		int usr_id = -1;
		int prc_id = -1;
		List<Integer> option_ids = new ArrayList<Integer>(products_ids_options.keySet());
		// Sorting the chosen option ids gives a fixed order to compare with the parent's option
		// rows.
		Collections.sort( option_ids );
		// position dans les options du parent, avance à chaque option parcourue
		int pos = 0;
		// pos advances with i, so the i-th sorted chosen option must equal the option at row i of
		// the parent's list; chosen options must therefore be the leading ones of that list.
		for(int i=0; i<option_ids.size(); i++){
			int opt_id = option_ids.get(i);
			int product_child_id = products_ids_options.get(option_ids.get(i));
			c.moveToPosition( pos );
			if( pos >= products_ids_options.size() || pos >= nb_opt){
				c.close();
				return false;
			}
			if( opt_id != c.getInt(c.getColumnIndex("opt")) ){
				c.close();
				return false;
			}
			// Quantity multiplier and free flag of the option on the parent, applied to the child
			// line below.
			double qte_coef = c.getDouble(c.getColumnIndex("qte"));
			Boolean is_free = c.getInt(c.getColumnIndex("free")) == 1;
			// The chosen product must be one of the products offered by this option.
			Cursor o = PrdOptionsProductsDb.getInstance().get(opt_id, product_child_id);
			if(o.getCount() == 0){
				o.close();
				c.close();
				return false;
			}
			o.close();
			// on récupère les infos du produits à ajouter pour mettre à jour les colisages
			String c_sql = "";
			c_sql += "select prd_id as id, prd_ref as ref, prd_name as name, prd_ecotaxe as ecotaxe, ";
			c_sql += "prd_sell_weight as sell_weight, prd_weight_net as weight_net, prd_orderable as orderable ";
			c_sql += "from prd_products ";
			c_sql += "where prd_id="+product_child_id;
			Cursor d = SqlFactory.query(c_sql);
			
			if(d.getCount() <= 0){
				d.close();
				c.close();
				return false;
			}
			d.moveToFirst();
			String sql;
			
			// On contrôle si le choix existe déjà, si c'est le cas mise à jour des quantité sinon on créé le produit
			sql = "";
			// Looks for a child of this product already present in the parent's group.
			sql += "select prd_qte from ord_products ";
			sql += "join fld_object_values on prd_ord_id=pv_obj_id_0 and prd_id=pv_obj_id_1 and prd_line_id=pv_obj_id_2 ";
			sql += "where prd_ord_id="+ord_id+" and prd_id="+d.getInt(d.getColumnIndex("id"))+" and prd_childs_line_id="+parent_line+" ";
			int qte_exists = SqlFactory.scalarInt(sql);
			
			if(qte_exists > 0){
				
				// When the child exists, no row is written for this option; outside reload its
				// quantity, converted back to parent units by dividing by qte_coef, is added to
				// qte.
				if(!reload) qte += qte_exists / qte_coef;
				
			} else {
				// on récupère le dernier numero de ligne
				sql = "";
				// Next line number for this product in the order, 0 when it has none.
				sql += "select (ifnull(max(prd_line_id), -1) + 1) as l ";
				sql += "from ord_products ";
				sql += "where prd_ord_id="+ord_id+" and prd_id="+d.getInt(d.getColumnIndex("id"));
	
				int new_prd_line_id = SqlFactory.scalarInt(sql);
				
				// On s'assure que pour les commandes offertes s'il y a un prix qu'il ne soit pas pris en compte
				Double price_ht = 0.0;
				Double ecotaxe = 0.0;
				// on ajoute les options
				Double tva_rate = 1.0;
				// Free options and orders in state 26 store the child at 0 HT, rate 1.0 and no
				// ecotaxe.
				if(!is_free && order_state != 26){
					ecotaxe = d.getDouble(d.getColumnIndex("ecotaxe"));
					
					// on récupère les prix
					if(round_ttc == null || prc_id < 0 || usr_id < 0){
						usr_id = SqlFactory.scalarInt("select ord_usr_id as usr_id from ord_orders where ord_id="+ord_id, 0);
						prc_id = UsersDb.getInstance().get_prc_id( usr_id ); 
						round_ttc = !PricesCategoriesDb.getInstance().is_round_ttc( prc_id );
					}
					Bundle price = ProductsDb.getInstance().get_price(
						d.getInt(d.getColumnIndex("id")),
						usr_id,
						prc_id,
						ord_id,
						qte * qte_coef
					);
					if(price != null){
						price_ht = price.getDouble("price_ht");
						tva_rate = price.getDouble("tva_rate");
						
						
						Bundle offer_price = PricesDb.getInstance().promotions_get(d.getInt(d.getColumnIndex("id")), usr_id, qte * qte_coef);
						if(offer_price != null){
							if(offer_price.getDouble("price_ht") < price_ht){
								price_ht = offer_price.getDouble("price_ht");
							}
						}
					} else {
						// A product with no price is skipped without a row; pos still advances.
						d.close();
						pos++;
						continue;
					}			
					// ATTENTION POIDS!
					int weight_div = ConfigDb.getInt("weight_col_calc_lines") > 0 ? ConfigDb.getInt("weight_col_calc_lines") : 1000;
					// For products sold by weight whose net weight differs from weight_div, HT is
					// scaled by net weight / weight_div. Example: weight 250 with weight_div 1000
					// and price 12 gives 3.
					if(d.getInt(d.getColumnIndex("weight_net")) > 0 && d.getInt(d.getColumnIndex("weight_net")) != weight_div && d.getInt(d.getColumnIndex("sell_weight")) == 1){
						price_ht = price_ht * ((double) d.getInt(d.getColumnIndex("weight_net")) / weight_div);
					}
					// round_ttc is the negation of is_round_ttc for the category; when true, HT is
					// rounded to round_digits_count digits.
					if(round_ttc){
						price_ht = Strings.round(price_ht, ConfigDb.getInt("round_digits_count"));
					}
				}
				// on ajoute
				ContentValues values = new ContentValues();
				values.put("prd_ord_id", ord_id);
				values.put("prd_id", d.getInt(d.getColumnIndex("id")));
				values.put("prd_line_id", new_prd_line_id);
				values.put("prd_parent_id", id);
				values.put("prd_ref", d.getString(d.getColumnIndex("ref")));
				values.put("prd_name", d.getString(d.getColumnIndex("name")));
				// Child quantity is the parent quantity times the option's multiplier. Example:
				// parent 3 with multiplier 2 stores 6.
				values.put("prd_qte", qte * qte_coef);
				values.put("prd_date_created", Strings.getCurrentDatetime());
				values.put("prd_notes", "");
				values.put("prd_price_ht", price_ht);
				values.put("prd_tva_rate", tva_rate);
				values.put("prd_price_ttc", price_ht * tva_rate);
				values.put("prd_childs_line_id", parent_line);
				values.put("prd_ecotaxe", ecotaxe);
				if(add_row(values) == -1){
					d.close();
					c.close();
					return false;
				}
				
				//Cas de l'offert sur le contenu d'une option
				if(is_free){
					// Field 491 marks the child as free, the same flag upd checks before
					// repricing.
					FldObjValuesDb.getInstance().set(ord_id, d.getInt(d.getColumnIndex("id")), new_prd_line_id, 491, "Oui");
				}	
				
				// on enregistre l'option choisie
				FldObjValuesDb.getInstance().set(ord_id, d.getInt(d.getColumnIndex("id")), new_prd_line_id, 1138, String.valueOf( opt_id ));
			}
			d.close();
			pos++;
		}
		c.close();
		return true;
	}
	// suprresion d'un produit et de ses dérivés si c'est un produit composé!
	public Boolean delete(Integer ord_id, Integer id, Integer line){
		// child_line -1 lets delete read the group from the line itself.
		return delete(ord_id, id, line, -1);
	}
	/**
	 * Deletes one line, or several (id 0 or below means any product, line below 0 means any line),
	 * with its field values and its child lines. Returns true when no row matching the order,
	 * product and line filters remains.
	 */
	public Boolean delete(Integer ord_id, Integer id, Integer line, Integer child_line){
		String parent_sql = " select prd_parent_id from ord_products where prd_ord_id = "+ord_id;
		String base_sql = " select 1 from ord_products where prd_ord_id = "+ord_id;
		// Reads the child group of the first matching line, -1 when it has none.
		String bonlight_sql = " select IFNULL(prd_childs_line_id,-1) from ord_products where prd_ord_id = "+ord_id;
		String sql = " delete from ord_products where prd_ord_id = "+ord_id;
		// On détermine la suppression
		if(id > 0){
			base_sql += " and prd_id = "+id;
			parent_sql += " and prd_id = "+id;
			bonlight_sql += " and prd_id = "+id;
			sql += " and prd_id = "+id;
		}
		if(line >= 0){
			base_sql += " and prd_line_id = "+line;
			parent_sql += " and prd_line_id = "+line;
			bonlight_sql += " and prd_line_id = "+line;
			sql += " and prd_line_id = "+line;
		}
		// enlèvement des champs personalisés
		FldObjValuesDb.getInstance().del_row(cls_id, ord_id, id, line);
		// Suppression des enfants
		String d_sql = "";
		d_sql += "select prd_ord_id, prd_id, prd_line_id ";
		d_sql += "from ord_products ";
		d_sql += "where 1 ";
		d_sql += "and prd_ord_id = "+ord_id+" ";
		d_sql += "and prd_parent_id = "+id+" ";
		// With no group given, the line's own group is used; when that is -1 too, children are
		// matched by parent product only, across all groups of the order.
		if(child_line == -1){
			child_line = SqlFactory.scalarInt(bonlight_sql, -1);
		}
		// Lines in the group get a fresh modification date before deletion, parent included.
		if(child_line >= 0){
			d_sql += "and prd_childs_line_id = "+child_line+" ";
			// mise à jour des enfants
			SqlFactory.sql("update ord_products set prd_date_modified='"+Strings.getCurrentDatetime()+"' where prd_ord_id="+ord_id+" and prd_childs_line_id="+child_line);
		}
		// When the deleted line is itself a child, every line of its parent product gets a fresh
		// modification date.
		int parent_id = SqlFactory.scalarInt(parent_sql);
		if(parent_id > 0){
			// On touche au champ de date de modif du parent!
			SqlFactory.sql("update ord_products set prd_date_modified='"+Strings.getCurrentDatetime()+"' where prd_ord_id="+ord_id+" and prd_id="+parent_id);
			// on touche au champ qui indique si on a deja ajouté une option
			if(child_line >= 0){
				// The parent line in the same group carries field 3852, a comma list of product
				// ids; unparsable parts are ignored, and the deleted product id is appended once.
				String sql_chi = "";
				sql_chi += "select prd_ord_id, prd_id, prd_line_id ";
				sql_chi += "from ord_products ";
				sql_chi += "where prd_ord_id = "+ord_id+" and prd_id = "+parent_id+" and prd_childs_line_id = "+child_line+" ";
				FdvContentValues cls_entry = SqlFactory.queryObject(sql_chi);
				if(cls_entry != null){
					List<Integer> opt_ids = new ArrayList<Integer>();
					String oid = FldObjValuesDb.getInstance().getString(ord_id, parent_id, cls_entry.getAsInteger("prd_line_id"), 3852);
					if(oid != null && !oid.trim().equals("") ){
						for (String part : oid.split(",")) {
							try{
								opt_ids.add( new Integer( part.trim() ) );
							} catch(Exception err){}
						}
					}
					// on ajoute l'enfant
					if( !opt_ids.contains(id) ){
						opt_ids.add(id);
					}
					FldObjValuesDb.getInstance().set(ord_id, parent_id, cls_entry.getAsInteger("prd_line_id"), 3852,  Strings.join(opt_ids, ","));
				}
			}
		}
		// The line itself is removed only after its parent and group were read from it.
		SqlFactory.sql(sql);
		// Children found by parent product and group are deleted one by one, each with its field
		// values.
		Cursor d = SqlFactory.query(d_sql);
		if(d.getCount() > 0){
			while(d.moveToNext()){
				// Suppression des produits
				String subsql = "delete from ord_products where 1 ";
				subsql += " and prd_ord_id="+d.getInt(d.getColumnIndex("prd_ord_id"));
				subsql += " and prd_id="+d.getInt(d.getColumnIndex("prd_id"));
				subsql += " and prd_line_id="+d.getInt(d.getColumnIndex("prd_line_id"));
				SqlFactory.sql(subsql);
				// enlèvement des champs personalisés
				FldObjValuesDb.getInstance().del_row(cls_id, d.getInt(d.getColumnIndex("prd_ord_id")), d.getInt(d.getColumnIndex("prd_id")), d.getInt(d.getColumnIndex("prd_line_id")));
			}
		}
		d.close();
		// mise à jour des totaux de la commande si on est pas en sync
		if(!Tools.isSync()){
			// mise à jour des totaux de la commande
			OrdersDb.getInstance().update_totals(ord_id);
			// On prépare l'enregistrement pour le synchroniser avec le serveur
			SyncDb.getInstance().add(cls_id, ord_id, id, line, 3);
		}
		// The existence query falls back to -1 when no row matches, so true means the filtered
		// lines are gone.
		return SqlFactory.scalarInt(base_sql, -1) == -1;
	}

	/** Produits livrés n fois **/
	public Cursor get_delayed(int usr_id, int prd_id, Bundle filters){
		// états des commandes à prendre en compte
		ArrayList<Integer> state_ids = new ArrayList<Integer>();

		// Lists backorders: for each order and product, the ordered quantity minus quantities on
		// invoices, ord_bl and ord_pl pieces, keeping positive remainders, with customer, address,
		// product and main-deposit stock. filters may carry states (order states to include) and
		// sort.
		if(filters != null){
			if(filters.containsKey("states")){
				// A states list from filters replaces the defaults; an empty list falls back to
				// them below.
				state_ids = filters.getIntegerArrayList("states");
			}
		}
		// Utilisateur existe ?
		if(usr_id > 0 && !UsersDb.getInstance().exists( usr_id )){
			// A positive user or product id that does not exist returns null; 0 or below means no
			// filter.
			return null;
		}
		// Produit existe ?
		if(prd_id > 0 && !ProductsDb.getInstance().exists( prd_id )){
			return null;
		}
		if(state_ids.size() <= 0){
			state_ids.add( 11 );
			state_ids.add( 6 );
			state_ids.add( 7 );
			state_ids.add( 8 );
			state_ids.add( 16 );
			state_ids.add( 17 );
			state_ids.add( 18 );
			state_ids.add( 19 );
		}
		// Query principale
		String sql = "";
		sql += "select";
		sql += "    u.usr_ref, u.usr_id, ";
		sql += "    a.adr_society as society, a.adr_firstname, a.adr_lastname, ";
		sql += "    o.ord_date_livr, o.ord_ref, o.ord_id, o.ord_usr_id, o.ord_piece, o.ord_ref, strftime(\"%d/%m/%Y à %H:%M\",o.ord_date) as ord_date, ";
		sql += "    p.prd_id, p.prd_ref, p.prd_name, IFNULL(p.prd_title,p.prd_name) as prd_title, reliquats.prd_qte as prd_qte, p.prd_sell_weight as sell_weight, IFNULL(p.prd_orderable, 0) as orderable, ";
		sql += "    sto_qte-sto_prepa as prd_stock, strftime(\"%d/%m/%Y\",p.prd_stock_livr) as prd_stock_livr, ";
		sql += "    prd_img_id, reliquats.price_ht as price_ht, reliquats.tva_rate as tva_rate, ( reliquats.price_ht * reliquats.tva_rate ) as price_ttc ";
		sql += "from ( ";
		sql += "     select ";
		sql += "         ord_id, prd_id, sum(prd_qte) as prd_qte, ";
		sql += "         max(name) as name, max(price_ht) as price_ht, max(tva_rate) as tva_rate, min(ord_qte) as ord_qte ";
		sql += "     from ( ";
		// Ordered side: absolute quantities per order and product from non-archived orders;
		// references in dlv_prd_references are left out on every side.
		sql += "         select ord_id, prd_id, sum(abs(prd_qte)) as prd_qte, ";
		sql += "         min(prd_name) as name, min(prd_price_ht) as price_ht, min(prd_tva_rate) as tva_rate, sum(prd_qte) as ord_qte ";
		sql += "         from ord_products ";
		sql += "         join ord_orders on prd_ord_id = ord_id ";
		sql += "         where ord_date_archived is null ";
		sql += "        "+(usr_id > 0 ? "and ord_usr_id = "+usr_id : "")+" ";
		sql += "        "+(prd_id > 0 ? "and prd_id = "+prd_id : "")+" ";
		sql += "        and ord_state_id in ("+Strings.join(state_ids, ",")+") ";
		sql += "        "+(ConfigDb.getListString("dlv_prd_references").size() > 0 ? "and prd_ref not in ('"+Strings.join(ConfigDb.getListString("dlv_prd_references"), "','")+"')" : "")+" ";
		sql += "        group by ord_id, prd_id ";
		sql += "        union all ";
		sql += "        select ";
		sql += "            prd_ord_id as ord_id, prd_id, prd_qte, ";
		sql += "            null as name, null as price_ht, null as tva_rate, null as ord_qte ";
		sql += "        from ( ";
		// Each output side is negated, so summing per order and product gives the remainder.
		// Example: 10 ordered, 3 invoiced and 5 on ord_bl leave 2.
		sql += "            select prd_ord_id, prd_id, -sum(abs(prd_qte)) as prd_qte ";
		sql += "            from ord_invoices ";
		sql += "            join ord_inv_products on inv_id = prd_inv_id ";
		sql += "            "+(usr_id > 0 ? "and inv_usr_id = "+usr_id : "")+" ";
		sql += "            "+(prd_id > 0 ? "and prd_id = "+prd_id : "")+" ";
		sql += "            "+(ConfigDb.getListString("dlv_prd_references").size() > 0 ? "and prd_ref not in ('"+Strings.join(ConfigDb.getListString("dlv_prd_references"), "','")+"')" : "")+" ";
		sql += "            group by prd_ord_id, prd_id ";
		sql += "            union ";
		sql += "            select prd_ord_id, prd_id, -sum(abs(prd_qte)) as prd_qte ";
		sql += "            from ord_bl ";
		sql += "            join ord_bl_products on bl_id = prd_bl_id ";
		sql += "            "+(usr_id > 0 ? "and bl_usr_id = "+usr_id : "")+" ";
		sql += "            "+(prd_id > 0 ? "and prd_id = "+prd_id : "")+" ";
		sql += "            "+(ConfigDb.getListString("dlv_prd_references").size() > 0 ? "and prd_ref not in ('"+Strings.join(ConfigDb.getListString("dlv_prd_references"), "','")+"')" : "")+" ";
		sql += "            group by prd_ord_id, prd_id ";
		sql += "            union ";
		sql += "            select prd_ord_id, prd_id, -sum(abs(prd_qte)) as prd_qte ";
		sql += "            from ord_pl ";
		sql += "            join ord_pl_products on pl_id = prd_pl_id ";
		sql += "            "+(usr_id > 0 ? "and pl_usr_id = "+usr_id : "")+" ";
		sql += "            "+(prd_id > 0 ? "and prd_id = "+prd_id : "")+" ";
		sql += "            "+(ConfigDb.getListString("dlv_prd_references").size() > 0 ? "and prd_ref not in ('"+Strings.join(ConfigDb.getListString("dlv_prd_references"), "','")+"')" : "")+" ";
		sql += "            group by prd_ord_id, prd_id ";
		sql += "        ) as sorties ";
		sql += "    ) as diff_rel ";
		sql += "    group by ord_id, prd_id ";
		// Only positive remainders are kept.
		sql += "    having sum(prd_qte) > 0 ";
		sql += ") as reliquats ";
		sql += "join ord_orders as o on reliquats.ord_id = o.ord_id ";
		sql += "join gu_users as u on o.ord_usr_id = u.usr_id ";
		sql += "join gu_adresses as a on u.usr_id = a.adr_usr_id ";
		sql += "join prd_products as p on reliquats.prd_id = p.prd_id ";
		sql += "left join prd_stocks on p.prd_id = sto_prd_id and sto_dps_id = "+PrdDepositsDb.getInstance().get_main()+" ";
		// Grouped by product and customer, so one row per pair; the order columns then come from
		// one of the grouped rows.
		sql += "group by p.prd_id, u.usr_id ";

		// ORDER BY
		if(filters == null || !filters.containsKey("sort")){
			// Default order: order date, then product reference; sort keys other than the listed
			// ones add no ordering.
			sql += "order by o.ord_date asc, p.prd_ref asc ";
		} else {
			ArrayList<String> conditions = new ArrayList<String>();
			if(filters.getString("sort").equals("prd_qte-asc")){
				sql += "order by prd_qte asc";
			}
			else if(filters.getString("sort").equals("prd_qte-desc")){
				sql += "order by prd_qte desc";
			} else
			if(filters.getString("sort").equals("prd_name-asc")){
				sql += "order by prd_name asc";
			}
			else if(filters.getString("sort").equals("prd_name-desc")){
				sql += "order by prd_name desc";
			} else
			if(filters.getString("sort").equals("usr_ref-asc")){
				sql += "order by usr_ref asc";
			}
			else if(filters.getString("sort").equals("usr_ref-desc")){
				sql += "order by usr_ref desc";
			} else
			if(filters.getString("sort").equals("ord_date-asc")){
				sql += "order by ifnull(ord_date_livr, o.ord_date )asc ";
			}
			else if(filters.getString("sort").equals("ord_date-desc")){
				sql += "order by ifnull(ord_date_livr, o.ord_date) desc";
			}
		}
		return SqlFactory.query(sql);
	}
	// liste des produits pour lesquels on doit faire une promotion
	public Cursor get_products_for_promotion(){
		// First three products from ProductsDb.get with offset 0 and limit 3; no order data is
		// involved.
		Bundle Filters = new Bundle();
		Filters.putInt("offset", 0);
		Filters.putInt("limit", 3);
		return ProductsDb.getInstance().get(Filters);
	}
	// ajout d'un produit offert lié à une promoton
	public int add_offer(int ord_id, int prd_id, int cod_id, int qte){
		return add_offer(ord_id, prd_id, cod_id, qte, false);
	}
	/**
	 * Adds a promotion's free product. With replace, every line of the order carrying this code is
	 * deleted first; otherwise an existing line of the same product and code has its quantity
	 * added to qte and is deleted. The product is then added through add_free at 0 HT and rate
	 * 1.2, tied to cod_id.
	 */
	public int add_offer(int ord_id, int prd_id, int cod_id, int qte, Boolean replace){
		Tools.promolog("debugpromo : add_offer : start ");
		if(ord_id <= 0) return -1;
		if(prd_id <= 0) return -1;
		if(cod_id <= 0) return -1;
		if(qte <= 0) return -1;
		if(replace){
			// on efface le produit si c'est un remplacement bien entendu ...
			Tools.promolog("debugpromo : add_offer : delete : "+ord_id+" : "+cod_id);
			SqlFactory.sql("delete from ord_products where prd_ord_id="+ord_id+" and prd_cod_id="+cod_id);
		} else {
			// D'abord on regarde si une promo a été déjà offerte avant de l'incrémenter
			int qte_exists = SqlFactory.scalarInt("select prd_qte from ord_products where prd_ord_id="+ord_id+" and prd_cod_id="+cod_id+" and prd_id="+prd_id);
			// Example: 1 already given plus 2 now adds a single line of 3.
			if(qte_exists > 0){
				qte = qte + qte_exists;
				// on supprime la promotion et on laisse la fonction de freee s'occuper du reste
				SqlFactory.sql("delete from ord_products where prd_ord_id="+ord_id+" and prd_cod_id="+cod_id+" and prd_id="+prd_id);
			}
		}
		Tools.promolog("debugpromo : add_offer : add_free ");
		return add_free(ord_id, prd_id, 0.0, qte, null, "", 1.2, cod_id);
	}
	// ajout d'un produit offert
	public int add_free(int ord_id, int prd_id, Double price_ht, double qte){
		// Overloads default to no delivery date, no notes, a looked-up rate, no code, no colisage
		// and replace false.
		return add_free(ord_id, prd_id, price_ht, qte, null);
	}
	public int add_free(int ord_id, int prd_id, Double price_ht, double qte, String date_livr){
		return add_free(ord_id, prd_id, price_ht, qte, date_livr, "");
	}
	public int add_free(int ord_id, int prd_id, Double price_ht, double qte, String date_livr, String notes){
		return add_free(ord_id, prd_id, price_ht, qte, date_livr, notes, null);
	}
	public int add_free(int ord_id, int prd_id, Double price_ht, double qte, String date_livr, String notes, Double tva_rate){
		return add_free(ord_id, prd_id, price_ht, qte, date_livr, notes, tva_rate, 0);
	}
	public int add_free(int ord_id, int prd_id, Double price_ht, double qte, String date_livr, String notes, Double tva_rate, int cod_id){
		return add_free(ord_id, prd_id, price_ht, qte, date_livr, notes, tva_rate, cod_id, 0);
	}
	public int add_free(int ord_id, int prd_id, Double price_ht, double qte, String date_livr, String notes, Double tva_rate, int cod_id, int col_id){
		return add_free(ord_id, prd_id, price_ht, qte, date_livr, notes, tva_rate, cod_id, col_id, false);
	}
	/**
	 * Adds a free line, marked by field 491 = "Oui", at the given HT with prd_price_ttc left null,
	 * so readers fall back to HT × rate. Without replace, an existing free top-level line with the
	 * same code and colisage is updated through update_free with the quantities summed. Returns
	 * the line number used, or -1 on invalid input or a missing product.
	 */
	public int add_free(int ord_id, int prd_id, Double price_ht, double qte, String date_livr, String notes, Double tva_rate, int cod_id, int col_id, Boolean replace){
		Tools.promolog("debugpromo : add_free : start ");
		
		// les vérifications d'usages avant tout ...
		if(qte <= 0){
			return -1;
		}
		if(tva_rate != null){
			if(tva_rate <= 0){
				return -1;
			}
		}
		if(prd_id <= 0){
			return -1;
		}
		if(cod_id < 0){
			return -1;
		}
		if(col_id < 0){
			return -1;
		}
		Tools.promolog("debugpromo : add_free : testok ");
		// A positive colisage must be classified for this product.
		if(col_id > 0 && !PrdColisageClassifyDb.getInstance().exists(col_id, prd_id)){
			return -1;
		}
		Tools.promolog("debugpromo : add_free : colisage ok ");
		// On commence par voir si le produit existe pas déjà si oui on envoi dans upd_free
		if(!replace){
			Tools.promolog("debugpromo : add_free : replace ok ");
			String s_sub_sql = "";
			s_sub_sql += "select prd_qte ";
			s_sub_sql += "from ord_products ";
			s_sub_sql += "join fld_object_values as v1 on prd_ord_id = v1.pv_obj_id_0 and prd_id = v1.pv_obj_id_1 and prd_line_id = v1.pv_obj_id_2 ";
			s_sub_sql += "left join fld_object_values as v2 on prd_ord_id = v2.pv_obj_id_0 and prd_id = v2.pv_obj_id_1 ";
			s_sub_sql += "    and prd_line_id = v2.pv_obj_id_2 and 490= v2.pv_fld_id and "+DatabaseUtils.sqlEscapeString(ConfigDb.getString("i18n_lng"))+"=v2.pv_lng_code ";
			s_sub_sql += "where prd_ord_id="+ord_id+" ";
			s_sub_sql += "and prd_id="+prd_id+" ";
			s_sub_sql += "and prd_parent_id is null ";
			s_sub_sql += "and v1.pv_fld_id=491 ";
			s_sub_sql += "and v1.pv_lng_code="+DatabaseUtils.sqlEscapeString(ConfigDb.getString("i18n_lng"))+" ";
			s_sub_sql += "and ( lower(v1.pv_value)=\"oui\" or v1.pv_value=\"1\" ) ";
			s_sub_sql += "and ifnull(prd_cod_id, 0)="+cod_id+" ";
			s_sub_sql += "and ifnull(v2.pv_value, 0) ="+col_id+" ";
			Tools.promolog("debugpromo:"+s_sub_sql);
			// A null result means no matching free line exists, so a new line is added.
			Double exists = SqlFactory.scalarDouble(s_sub_sql, null);
			if(exists != null){
				// update free
				Tools.log("debugpromo : add_free : update ");
				return update_free(ord_id, prd_id, price_ht, qte+exists, date_livr, notes, tva_rate, cod_id, col_id);
			}
		}
		// récupérations des infos basiques du produit
		Cursor prd = ProductsDb.getInstance().get( prd_id );
		if(prd.getCount() == 0){
			prd.close();
			return -1;
		}
		prd.moveToFirst();
		Tools.promolog("debugpromo : add_free :prdok ");
		// affectation
		int line_id = SqlFactory.scalarInt("select prd_line_id from ord_products where prd_ord_id="+ord_id+" and prd_id="+prd_id+" order by prd_line_id desc", -1);
		if(line_id!=-1){
			// On est dans le cas où 1 ou plusieurs lignes existe! et que le produit n'était pas offert sinon on est passé à la fonction de mise à jour
			// donc si replace est à false le produit est toujours ajouté sans remplacement des autres lignes et dans ce cas
			// on incrémente la ligne
			if(!replace){
				line_id = line_id+1;
			}
		} else {
			line_id = 0;
		}
        ContentValues values = new ContentValues();
        values.put("prd_qte", qte);
        values.put("prd_ref", prd.getString( prd.getColumnIndex("ref") ));
        values.put("prd_name", prd.getString( prd.getColumnIndex("name") ));
        values.put("prd_ecotaxe", prd.getDouble( prd.getColumnIndex("ecotaxe") ));
        values.put("prd_price_ht", price_ht);
        values.putNull("prd_price_ttc");
        values.put("prd_date_created", Strings.getCurrentDatetime());
        // Without an explicit rate, the rate is looked up for the product and the category of
        // Const.ord_usr_id; the column is left out when none is found.
        Double new_tva_rate = tva_rate == null ? PricesDb.getInstance().get_tva( prd_id, UsersDb.getInstance().get_cac_id( Const.ord_usr_id ) ) : tva_rate;
        if(new_tva_rate != null) values.put("prd_tva_rate", new_tva_rate);
        if(notes != null){
        	if(!notes.equals("")) values.put("prd_notes", notes);
        }
        if( date_livr != null ){
            // An invalid or missing delivery date is stored as null.
            if (Strings.isDate(date_livr)) {
                values.put("prd_date_livr", Strings.parseDate(date_livr));
            } else {
            	values.putNull("prd_date_livr");
            }
        } else {
        	values.putNull("prd_date_livr");
        }
        if(cod_id > 0){
        	values.put("prd_cod_id", cod_id);
        } else {
        	values.putNull("prd_cod_id");
        }

        // ID
        values.put("prd_ord_id", ord_id);
        values.put("prd_id", prd_id);

        // LIGNE
        values.put("prd_line_id", line_id);

        // The free flag is written right after the insert; colisage is written only when the
        // insert succeeded.
        int ret = add_row(values);
        FldObjValuesDb.getInstance().set(ord_id, prd_id, line_id, 491, "Oui");
        
        // On description le colisage du produit s'il existe ...
		if(ret != -1 && col_id > 0){
			FldObjValuesDb.getInstance().set(ord_id, prd_id, line_id, 490, String.valueOf(col_id));
		}
        // Totals are recomputed only for lines without a promotion code.
        if(ret != -1 && cod_id <= 0){
            OrdersDb.getInstance().update_totals( ord_id );
        }

		Tools.promolog("debugpromo : add_free : end : "+ret);
		prd.close();
        return line_id;
	}
	

	// mise à jour d'une ligne offerte
	public int update_free(int ord_id, int prd_id, double price_ht, double qte, String date_livr, String notes, Double tva_rate, int cod_id, int col_id){
		// Finds the free line of this product with the same colisage and code (first match) and
		// rewrites quantity, name, HT, rate, notes, delivery date and modification date, clearing
		// stored TTC. Unlike the search in add_free, the line may have a parent. Returns the
		// upd_row result or -1.
		if(qte <= 0){
			return -1;
		}
		if(tva_rate != null)
			if(tva_rate <= 0){
				return -1;
			}
		if(prd_id <= 0){
			return -1;
		}
		if(cod_id < 0){
			return -1;
		}
		if(col_id < 0){
			return -1;
		}
		// récupérations des infos basiques du produit
		Cursor prd = ProductsDb.getInstance().get( prd_id );
		if(prd.getCount() == 0){
			prd.close();
			return -1;
		}
		prd.moveToFirst();
		// recherche de ce produit qui est offert!
		String sub_sql = "";
		sub_sql += "select prd_line_id as line ";
		sub_sql += "from ord_products ";
		sub_sql += "join fld_object_values as v1 on ( prd_ord_id = v1.pv_obj_id_0 and prd_id = v1.pv_obj_id_1 and prd_line_id = v1.pv_obj_id_2 )";
		sub_sql += "left join fld_object_values as v2 on ( ";
		sub_sql += "    prd_ord_id = v2.pv_obj_id_0 and prd_id = v2.pv_obj_id_1 and prd_line_id = v2.pv_obj_id_2 ";
		sub_sql += "    and 490=v2.pv_fld_id and "+DatabaseUtils.sqlEscapeString(ConfigDb.getString("i18n_lng"))+"=v2.pv_lng_code ";
		sub_sql += ") ";
		sub_sql += "where ";
		sub_sql += "prd_ord_id = "+ord_id+" ";
		sub_sql += "and prd_id = "+prd_id+" ";
		sub_sql += "and ifnull(v2.pv_value, 0) = "+col_id+" ";
		sub_sql += "and ( lower(v1.pv_value)=\"oui\" or v1.pv_value=\"1\" ) ";
		sub_sql += "and ifnull(prd_cod_id, 0)="+cod_id+" ";
		Tools.promolog("debugpromo upd: "+sub_sql);
		// -1 when no free line matches, and nothing is written.
		int line_id = SqlFactory.scalarInt(sub_sql, -1);
		if(line_id == -1){
			prd.close();
			return -1;
		}
		
		// ON PASSE A LA MISE A JOUR
        ContentValues values = new ContentValues();
        values.put("prd_qte", qte);
        values.put("prd_name", prd.getString( prd.getColumnIndex("name") ));
        values.put("prd_price_ht", price_ht);
        values.putNull("prd_price_ttc");
        Double new_tva_rate = tva_rate == null ? PricesDb.getInstance().get_tva( prd_id, UsersDb.getInstance().get_cac_id( Const.ord_usr_id ) ) : tva_rate;
        if(new_tva_rate != null)values.put("prd_tva_rate", new_tva_rate);
        if(notes != null){
        	if(!notes.equals("")) values.put("prd_notes", notes);
        }
        if( date_livr != null ){
            if (Strings.isDate(date_livr)) {
                values.put("prd_date_livr", Strings.parseDate(date_livr));
            } else {
            	values.putNull("prd_date_livr");
            }
        } else {
        	values.putNull("prd_date_livr");
        }

        // ID
        values.put("prd_ord_id", ord_id);
        values.put("prd_id", prd_id);
        values.put("prd_line_id", line_id);
        // date de modif
        values.put("prd_date_modified", Strings.getCurrentDatetime());

        int ret = upd_row(values);
        // Totals are recomputed only when cod_id is 0.
        if(ret != -1 && cod_id == 0){
            OrdersDb.getInstance().update_totals( ord_id );
        }
        prd.close();
        return ret;
	}
	
	//mise à jour d'une ligne pour une négociation
	public Boolean update_negociation(int ord_id, int prd_id, int line_id, double qte, double price_ht, double price_ht_o){
		// Stores a negotiated price on an existing line: the line is flagged free (field 491) and
		// negotiated (field 3395), the original price goes to field 3257 when not negative, and HT
		// is raised to the product's ecotaxe when lower. Returns true when the line was updated;
		// totals follow.
		if(ord_id <= 0){
			return false;
		}
		if(prd_id <= 0){
			return false;
		}
		if(line_id < 0){
			return false;
		}
		if(qte <= 0){
			return false;
		}
		
		if(!OrdersDb.getInstance().editable( ord_id )){
			return false;
		}
		
		//récupération du prix de vente HT et de la tva
		String sql = "select ord_usr_id from ord_orders where ord_id = "+ord_id;
		Integer usr_id = SqlFactory.scalarInt(sql, 0);
		// The rate comes from the catalogue price for colisage 0, else 1.2.
		Double tva_rate = 1.2;
		Bundle price = ProductsDb.getInstance().get_price(
			prd_id,
			usr_id,
			UsersDb.getInstance().get_prc_id( usr_id ),
			ord_id,
			qte,
			0
		);
		if(price != null){
			tva_rate = price.getDouble("tva_rate");
		}
		
		// Ligne marquée comme offerte
		FldObjValuesDb.getInstance().set(ord_id, prd_id, line_id, 491, "Oui");
		// Négociation
		FldObjValuesDb.getInstance().set(ord_id, prd_id, line_id, 3395, "Oui");
		// Prix d'origine
		if (price_ht_o >= 0.0) {
        	FldObjValuesDb.getInstance().set(ord_id, prd_id, line_id, 3257,  String.valueOf(price_ht_o));
		}
		// On s'assure que l'ecotaxe soit pris en compte!
        Cursor prd = ProductsDb.getInstance().get( prd_id );
        // Example: ecotaxe 0.5 and a negotiated 0.3 store 0.5.
        if(prd != null){
        	if(prd.getCount() > 0){
        		prd.moveToFirst();
        		Double ecotaxe = prd.getDouble( prd.getColumnIndex("ecotaxe") );
        		if( ecotaxe != null ){
        			if(ecotaxe > 0.0){
        				if(price_ht < ecotaxe){
        					price_ht = ecotaxe;
        				}
        			}
        		}
        	}
        	prd.close();
        }

		Boolean ret = false;
		if (price_ht >= 0.0) {
			ContentValues values = new ContentValues();
	        values.put("prd_ord_id", ord_id);
	        values.put("prd_id", prd_id);
	        values.put("prd_line_id", line_id);
	        values.put("prd_qte", qte);
	        values.put("prd_price_ht", price_ht);
	        if (tva_rate != null){
	        	values.put("prd_tva_rate", tva_rate);
	        }
	        // TTC is stored as HT × rate.
	        values.put("prd_price_ttc", price_ht * tva_rate);
	        // date de modif
	        values.put("prd_date_modified", Strings.getCurrentDatetime());
	
	        ret = upd_row(values) != -1;
	        if (ret) {
	        	OrdersDb.getInstance().update_totals(ord_id);
	        }
		}
		return ret;
	}

	//ajout d'un produit avec négociation du prix de vente
	public int add_negociation(int ord_id, int prd_id, double qte, double price_ht, double price_ht_o, int col_id, int cod_id){
		// Adds the product through the normal add, which may merge into an existing line, then
		// applies the negotiated price to the returned line. Returns that line or -1.
		if(ord_id <= 0){
			return -1;
		}
		if(prd_id <= 0){
			return -1;
		}
		if(qte <= 0){
			return -1;
		}
		
		if(!OrdersDb.getInstance().editable( ord_id )){
			return -1;
		}
		
		// On verifie que l'ecotaxe soit pris en compte!
        Cursor prd = ProductsDb.getInstance().get( prd_id );
        if(prd.getCount() > 0){
        	prd.moveToFirst();
        	Double ecotaxe = prd.getDouble( prd.getColumnIndex("ecotaxe") );
        	if( ecotaxe != null ){
        		if(ecotaxe > 0.0){
        			if(price_ht < ecotaxe){
        				price_ht = ecotaxe;
        			}
        		}
	        }
        }
        prd.close();
		
		// On ajoute le produit avec l'option de negociation
		int line_id = add(ord_id, prd_id, qte, col_id, cod_id);
		if(line_id == -1){
			return -1;
		}
		
		// update_negociation applies the ecotaxe floor again to the price it receives.
		if(!update_negociation(ord_id, prd_id, line_id, qte, price_ht, price_ht_o)){
			return -1;
		}

        return line_id;
	}
	

	/** Ajout d'une promotion à la ligne du produit y implicitement lié **/
	public Boolean promotions_add(int ord_id, int prd_id, int line_id, int cod_id){
		// Links a promotion code to one order line in ord_products_promotions through
		// OrdProductsPromotionsDb; false on invalid ids or a failed insert.
		if(ord_id <= 0){
			return false;
		}
		if(prd_id <= 0){
			return false;
		}
		if(line_id < 0){
			return false;
		}
		if(cod_id <= 0){
			return false;
		}
		ContentValues values = new ContentValues();
        values.put("opm_ord_id", ord_id);
        values.put("opm_prd_id", prd_id);
        values.put("opm_line_id", line_id);
        values.put("opm_cod_id", cod_id);
        Boolean ret = OrdProductsPromotionsDb.getInstance().add_row(values) != -1;
        return ret;
	}
	/** Suppression des promotions liées à une commande ou produit ou ligne du produit **/
	public Boolean promotions_del(int ord_id){
		// Shortcuts widen the delete: any product, any line, any code.
		return promotions_del(ord_id, 0, -1, 0);
	}
	public Boolean promotions_del(int ord_id, int prd_id){
		return promotions_del(ord_id, prd_id, -1, 0);
	}
	public Boolean promotions_del(int ord_id, int prd_id, int line_id){
		return promotions_del(ord_id, prd_id, line_id, 0);
	}
	/**
	 * prd_id 0 means any product, line_id -1 any line and cod_id 0 any code. Returns true once the
	 * delete is issued; its result is not checked.
	 */
	public Boolean promotions_del(int ord_id, int prd_id, int line_id, int cod_id){
		if(ord_id <= 0){
			return false;
		}
		if(prd_id < 0){
			return false;
		}
		if(line_id != -1){
			if(line_id < 0){
				return false;
			}
		}
		if(cod_id < 0){
			return false;
		}
		String sql = "";
		sql += "delete from ord_products_promotions where opm_ord_id="+ord_id+" ";
		if(prd_id > 0){
			sql += "and opm_prd_id="+prd_id+" ";
		}
		if(line_id >= 0){
			sql += "and opm_line_id="+line_id+" ";
		}
		if(cod_id > 0){
			sql += "and opm_cod_id="+cod_id+" ";
		}
		SqlFactory.sql(sql);
		return true;
	}
	
	/** Identifiants des lignes de la commande **/
	public List<FdvContentValues> getByParent(int ord_id){
		// Key triples of every line of the order, aliased obj_0 to obj_2; null for a non-positive
		// order id.
		if(ord_id <= 0){
			return null;
		}
		String sql = "";
		sql += "select prd_ord_id as obj_0, prd_id as obj_1, prd_line_id as obj_2 ";
		sql += "from ord_products ";
		sql += "where prd_ord_id="+ord_id;
		return SqlFactory.queryList(sql);
	}
	
	/** Produits de la commande associés à la référence du port dans cette commande **/
	public Cursor get_port_details(int ord_id){
		// Top-level lines whose reference is one of the configured dlv_prd_references; null when
		// none are configured or the order id is not positive.
		if(ord_id <= 0){
			return null;
		}
		if(ConfigDb.getListString("dlv_prd_references").size() == 0){
			return null;
		}
		String sql = "";
		sql += "select ";
		sql += "    prd_id, prd_ref, prd_name, prd_qte, prd_price_ht, prd_tva_rate, ";
		sql += "    ifnull(prd_price_ttc, prd_price_ht * prd_tva_rate) as prd_price_ttc ";
		sql += "from ";
		sql += "    ord_products ";
		sql += "where ";
		sql += "    prd_ord_id="+ord_id+" ";
		sql += "    and prd_parent_id is null ";
		sql += "    and prd_ref in ('"+Strings.join( ConfigDb.getListString("dlv_prd_references"), "','")+"') ";
		// requete
		return SqlFactory.query(sql);
	}
	
	/** Met à jour les produits enfants liés à un produit donné **/
	public Integer nomenclature_refresh(int ord_id, int prd_parent_id, Double prd_parent_qte, int prd_line_id, int prd_col_id){
		// Re-creates the children of a linked parent line when its product has nomenclature type
		// 4. Each component not listed in the parent's field 3852 history has its old child line
		// deleted and is re-added as a free line through add_free, then tied to the parent.
		// Returns 1 after a refresh, 0 when the product is not type 4, and -1 on bad input or a
		// failed update.
		if(prd_line_id < 0){
			return -1;
		}
		if(ord_id <= 0){
			return -1;
		}
		if(prd_parent_id <= 0){
			return -1;
		}
		
		int prd_childs_line_id = prd_line_id + 1;
		
		// On commence donc par mettre à jour le code de parenté s'il n'est pas défini
		ContentValues default_values = new ContentValues();
        default_values.put("prd_ord_id", ord_id);
        default_values.put("prd_id", prd_parent_id);
        default_values.put("prd_line_id", prd_line_id);
        default_values.put("prd_childs_line_id", prd_childs_line_id);
		upd_row( default_values );

		// On récupère l'historique des produits enfants dans le champ 3852
		List<Integer> opt_ids = new ArrayList<Integer>();
		// Product ids already recorded in field 3852, as appended by delete; parts that do not
		// parse are ignored.
		String oid = FldObjValuesDb.getInstance().getString(ord_id, prd_parent_id, prd_line_id, 3852);
		if(oid != null && !oid.trim().equals("") ){
			for (String part : oid.split(",")) {
				try{
					opt_ids.add( new Integer( part.trim() ) );
				} catch(Exception err){

				}
			}
		}
		
		if(ProductsDb.getInstance().get_nomenclature_type(prd_parent_id) == 4){
			Cursor pn = PrdNomenclaturesProductsDb.getInstance().get( prd_parent_id );
			if(pn.getCount() > 0){
				while(pn.moveToNext()){
					
					// On contrôle l'insertion ou non ...
					if( opt_ids.contains( pn.getInt(pn.getColumnIndex("id")) ) ){
						// Components listed in the history are neither deleted nor re-added.
						continue;
					}
					
					// quantité du parent éventuellement divisée selon le champ du produit
					Double qte = prd_parent_qte;
					// For one tenant, the parent quantity is divided by field 3567 stored on the
					// parent product, 1 when missing or not positive. Example: parent quantity 6
					// with value 3 gives 2.
					if(Const.TENANT.isHim("f3eb9e")){
						Integer cph_opt_ids = FldObjValuesDb.getInstance().getInteger(prd_parent_id, 0, 0, 3567);
						Integer cph_correct_qte = (cph_opt_ids != null && cph_opt_ids > 0) ? cph_opt_ids : 1;
						qte = prd_parent_qte / cph_correct_qte;
					}
					
					// Removes this component's previous child line in the group before it is
					// re-added.
					SqlFactory.sql("delete from "+table_name+" where prd_ord_id="+ord_id+" and prd_id="+pn.getInt(pn.getColumnIndex("id"))+" and prd_parent_id="+prd_parent_id+" and prd_childs_line_id="+prd_childs_line_id);
					
					Double tva_rate = 1.2;
					Double price_ht = 0.0;
					
					// Priced for Const.ord_usr_id and its category at the parent's colisage; a
					// promotion replaces HT and rate only when lower.
					Bundle prices = ProductsDb.getInstance().get_price(
						pn.getInt(pn.getColumnIndex("id")),
						Const.ord_usr_id,
						UsersDb.getInstance().get_prc_id( Const.ord_usr_id ),
						ord_id,
						qte,
						prd_col_id
					);
					if( prices != null ){

						price_ht = prices.getDouble("price_ht");
						tva_rate = prices.getDouble("tva_rate");
					}

					Bundle offer_price = PricesDb.getInstance().promotions_get(pn.getInt(pn.getColumnIndex("id")), Const.ord_usr_id, qte, prd_col_id, true);
					if (offer_price != null) {
						if (offer_price.getDouble("price_ht") < price_ht) {
							price_ht = offer_price.getDouble("price_ht");
							tva_rate = offer_price.getDouble("tva_rate");
						}
					}
					
					// The component goes in as a free top-level line, quantity nomenclature
					// quantity × parent quantity; the upd_row below then attaches it to the parent
					// and group. Example: 2 per unit with parent 3 gives 6.
					int r_prd_line_id = add_free(ord_id, pn.getInt(pn.getColumnIndex("id")), price_ht, pn.getDouble(pn.getColumnIndex("qte")) * qte, "", "", tva_rate);
					
					// @ATTENTION, on va faire une mise à jour depuis la table POUR LES SEULS produits libres
					ContentValues pl_values = new ContentValues();
					pl_values.put("prd_ord_id", ord_id);
					pl_values.put("prd_id", pn.getInt(pn.getColumnIndex("id")));
					pl_values.put("prd_parent_id", prd_parent_id);
					pl_values.put("prd_line_id", r_prd_line_id);
					pl_values.put("prd_childs_line_id", prd_childs_line_id);
					// A failed attach returns -1 while the component cursor is still open.
					if(upd_row(pl_values) == -1){
						return -1;
					}
				}
			}
			pn.close();
		} else {
			return 0;
		}
		return 1;
	}
	
	/**
	 * Stored delivery date of one line, or an empty string when unset or when the line does not
	 * exist.
	 */
	public String get_date_livr(int prd_id, int ord_id, int line_id){
		String sql = "select ifnull(prd_date_livr, \"\") as prd_date_livr from ord_products where 1 ";
		sql += " and prd_id = "+prd_id;
		sql += " and prd_ord_id = "+ord_id;
		sql += " and prd_line_id = "+line_id;
		return SqlFactory.scalarString(sql, "");
	}

	public void update_date_livr(int ord_id, int prd_id, int line_id, Date date){
		ContentValues v = new ContentValues();
		v.put("prd_ord_id", ord_id);
		v.put("prd_id", prd_id);
		v.put("prd_line_id", line_id);
		// The date is converted by Strings.convertDateJavaToEN; the upd_row result is ignored and
		// totals are not touched.
		v.put("prd_date_livr", Strings.convertDateJavaToEN(date));
		upd_row(v);
	}
}
