/*
 * Lazily created singleton over dlv_services. get lists services, either all of them or one.
 * get_ord_services keeps the active services that fit an order's weight and its total without
 * shipping. It also drops any service that an order product excludes through
 * prd_services_unavailable, and sorts the rest by srv_pos.
 */
package com.raltedor.includes.delivery;

import android.database.Cursor;

import com.raltedor.includes.TableDb;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.orders.OrdProductsDb;
import com.raltedor.includes.orders.OrdersDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Strings;

import java.util.ArrayList;
import java.util.List;

public class ServicesDb extends TableDb {
	private static ServicesDb INSTANCE = null;

	public ServicesDb() {
		super();
		this.cls_id = 40;
		this.table_name = "dlv_services";
		this.col_obj_1 = "srv_id";
	}

	public static ServicesDb getInstance() {
		if(INSTANCE == null) {
			INSTANCE = new ServicesDb();
		}
		return INSTANCE;
	}

	public List<FdvContentValues> get(int id) {
		String query = "";
		query += " select";
		query += "	srv_id as id, srv_name as name, srv_desc as desc, srv_is_active as is_active, srv_price_ht as price_ht, srv_dealer_price_ht as dealer_price_ht ";
		query += " 	, srv_dealer_free_ht as dealer_free_ht, srv_weight_min as weight_min, srv_weight_max as weight_max ";
		query += " 	, srv_ord_amount_min as ord_amount_min, srv_ord_amount_max as ord_amount_max ";
		query += " from "+this.table_name+" ";
		// "where 1" lets optional conditions each start with "and"; an id of 0 or below returns
		// every service.
		query += " where 1 ";
		if (id > 0) query += " and srv_id="+id+" ";

		return SqlFactory.queryList(query);
	}
	public List<FdvContentValues> get_ord_services(int ord_id) {
		// A non-positive order id gives null, not an empty list.
		if (ord_id <= 0 ) return null;

		// The ids come from the "id" column of the order's product cursor, which is closed once
		// read.
		Cursor ord_products = OrdProductsDb.getInstance().get(ord_id);

		List<Integer> products = new ArrayList<Integer>();
		if (ord_products != null) {
			if(ord_products.getCount() > 0)
				while(ord_products.moveToNext())
					products.add( ord_products.getInt(ord_products.getColumnIndex("id")) );
			ord_products.close();
		}

		Double weight = OrdersDb.getInstance().weight_get(ord_id, "g");
		Double ht     = OrdersDb.getInstance().get_total_without_port(ord_id, false);

		String query = "";
		query += "select distinct";
		query += "	srv_id as id, srv_name as name, srv_desc as desc, srv_price_ht as price_ht, srv_dealer_price_ht as dealer_price_ht ";
		query += " 	, srv_dealer_free_ht as srv_dealer_free_ht, srv_weight_min as weight_min, srv_weight_max as weight_max ";
		query += " 	, srv_ord_amount_min as ord_amount_min, srv_ord_amount_max as ord_amount_max ";
		query += "from "+this.table_name+" ";
		// One service can join several exclusion rows, so select distinct collapses the
		// duplicates.
		query += " left join prd_services_unavailable on psu_srv_id=srv_id";
		query += " where 1 ";

		// A null bound counts as 0 or 9999999999999, leaving that side open; e.g. weight 1200
		// passes a service with no minimum and maximum 2000. The filter applies only to a positive
		// weight, and the total filter likewise only to a positive amount.
		if (weight > 0) query += " and ifnull(srv_weight_min,0) <= "+weight+" and ifnull(srv_weight_max,9999999999999) >= "+weight+" ";
		if (ht     > 0) query += " and ifnull(srv_ord_amount_min,0) <= "+ht+" and ifnull(srv_ord_amount_max,9999999999999) >= "+ht+" ";

		// With products 5 and 8, a service is dropped if either product has a
		// prd_services_unavailable row for it.
		if (products.size() > 0) query += " and not exists( select 1 from prd_services_unavailable where psu_prd_id in("+ Strings.join(products, ",") +") and psu_srv_id=srv_id ) ";

		query += " and srv_is_active = 1 ";
		query += " order by srv_pos ASC ";

		return SqlFactory.queryList(query);
	}
}
