/*
 * Lazily created singleton TableDb bound to dlv_service_available, with avl_srv_id and avl_zone_id
 * set as col_obj_1 and col_obj_2.
 */
package com.raltedor.includes.delivery;

import com.raltedor.includes.TableDb;

public class ServicesAvailableDb extends TableDb {
	private static ServicesAvailableDb INSTANCE = null;

	public ServicesAvailableDb() {
		super();
		this.table_name = "dlv_service_available";
		this.col_obj_1 = "avl_srv_id";
		this.col_obj_2 = "avl_zone_id";
	}

	public static ServicesAvailableDb getInstance() {
		if(INSTANCE == null) {
			INSTANCE = new ServicesAvailableDb();
		}
		return INSTANCE;
	}
}
