/*
 * Points the inherited TableDb fields at the category restriction table and its user field, user
 * value and category id columns, and hands out one lazily created shared instance.
 */
package com.raltedor.includes.catalog.restrictions;

import com.raltedor.includes.TableDb;

public class RestrictionsCatDb extends TableDb
{
	private static RestrictionsCatDb INSTANCE = null;

	public RestrictionsCatDb() {
		super();
		table_name = "prd_restrictions_categories";
		col_obj_1 = "rec_usr_fld_id";
		col_obj_2 = "rec_usr_value";
		col_obj_3 = "rec_cat_id";
	   }
	
	public static RestrictionsCatDb getInstance( ) {
		if( INSTANCE == null ) { INSTANCE = new RestrictionsCatDb(); }
		return INSTANCE;
	}
		
}
