/*
 * Points the inherited TableDb fields at the product restriction table and its user field, user
 * value and product id columns, and hands out one lazily created shared instance.
 */
package com.raltedor.includes.catalog.restrictions;

import com.raltedor.includes.TableDb;

public class RestrictionsPrdDb extends TableDb
{
	private static RestrictionsPrdDb INSTANCE = null;

	public RestrictionsPrdDb() {
		super();
		table_name = "prd_restrictions_products";
		col_obj_1 = "rec_usr_fld_id";
		col_obj_2 = "rec_usr_value";
		col_obj_3 = "rec_prd_id";
	   }
	
	public static RestrictionsPrdDb getInstance( ) {
		if( INSTANCE == null ) { INSTANCE = new RestrictionsPrdDb(); }
		return INSTANCE;
	}
		
}
