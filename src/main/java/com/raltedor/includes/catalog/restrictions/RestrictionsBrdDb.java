/*
 * Points the inherited TableDb fields at the brand restriction table and its user field, user
 * value and brand id columns, and hands out one lazily created shared instance.
 */
package com.raltedor.includes.catalog.restrictions;

import com.raltedor.includes.TableDb;

public class RestrictionsBrdDb extends TableDb
{
	private static RestrictionsBrdDb INSTANCE = null;

	public RestrictionsBrdDb() {
		super();
		table_name = "prd_restrictions_brands";
		col_obj_1 = "rec_usr_fld_id";
		col_obj_2 = "rec_usr_value";
		col_obj_3 = "rec_brd_id";
	   }
	
	public static RestrictionsBrdDb getInstance( ) {
		if( INSTANCE == null ) { INSTANCE = new RestrictionsBrdDb(); }
		return INSTANCE;
	}
		
}
