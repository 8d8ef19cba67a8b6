/*
 * Turns a class id and an outer column expression into an SQL subquery that selects 1 when that
 * column is covered by the restriction rule applying to a user. It first picks one rule row from
 * prd_restrictions by matching the user's id, price list, cac id, profile and country against
 * fixed field ids. It then rewrites that row as a correlated query on the product, category or
 * brand restriction table. Results are cached in Cache.restrictions_get_ids, so later rule changes
 * are not seen until that entry is removed.
 */
package com.raltedor.includes.catalog.restrictions;

import android.database.Cursor;
import android.database.DatabaseUtils;

import com.raltedor.R;
import com.raltedor.auth.Authenticator;
import com.raltedor.includes.Cache;
import com.raltedor.includes.TableDb;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.other.ConfigDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Tools;
import com.raltedor.includes.tools.XmlTools;
import com.raltedor.includes.users.UsersDb;

public class RestrictionsDb extends TableDb
{
	private static RestrictionsDb INSTANCE = null;

	public static RestrictionsDb getInstance( ) {
		if( INSTANCE == null ) { INSTANCE = new RestrictionsDb(); }
		return INSTANCE;
	}
		
	/**
	 * With usr_id 0, the profile comes from Authenticator and the price list from the
	 * default_prc_id setting, while cac id stays 0 and country stays empty.
	 */
	public String get_ids( int cls_id , String field )
	{
		return get_ids( cls_id , field , 0 );
	}
	
	public String get_ids( int cls_id , String field , int usr_id )
	{
		// During sync the bare select 1 always yields a row, so restrictions filter nothing.
		if( Tools.isSync() ) return "select 1";
		
		// For example, cls_id 1, field p.prd_id and usr_id 0 give the key 1-p.prd_id-0.
		String cache_key = cls_id + "-" + field + "-" + usr_id;
		
		if( Cache.restrictions_get_ids.containsKey( cache_key ) ) return Cache.restrictions_get_ids.get( cache_key );
		
		// Only class ids 1, 3 and 5 have a restriction table. For the others, rec_prd_id !=
		// rec_prd_id matches no row, so the subquery finds nothing, and this result is not cached.
		if(cls_id != 5 && cls_id != 1 && cls_id != 3)
		{
			return "select 1 from prd_restrictions_products where rec_prd_id != rec_prd_id";
		}
		
		int prf_id = Authenticator.getPrfId();
		int prc_id = ConfigDb.getInt( "default_prc_id" );
		int cac_id = 0;
		String cnt_code = "";

		// For an explicit user, all match inputs come from that user's record, and an unknown user
		// gets the empty subquery.
		if( usr_id > 0 )
		{
			FdvContentValues usr = UsersDb.getInstance().get_single( usr_id );
			
			if( usr == null ) return "select 1 from prd_restrictions_products where rec_prd_id != rec_prd_id";
			
			prf_id = usr.getAsInteger( "prf_id" );
			prc_id = usr.getAsInteger( "prc_id" );
			cac_id = usr.getAsInteger( "cac_id" );
			cnt_code = usr.getAsString( "cnt_code" );
			
			// An empty country code is looked up in the raw country list using the user's country
			// value.
			if( usr.getAsString( "cnt_code" ).equals( "" ) )
				cnt_code = XmlTools.getMenuListText( R.raw.country , "code" , usr.getAsString( "country" ) );
		}
		
		// sqlEscapeString adds its own quotes, which is why the country comparisons below have
		// none while the numeric ids are quoted by hand.
		String cnt_code_sql = DatabaseUtils.sqlEscapeString( String.valueOf( cnt_code ) );
		
		// Most specific restriction wins: user, then price list, then category, then profile, then country, then default
		String sql = "";
		
		// Each later branch requires that no row exists for any earlier key, so only rows of the
		// highest tier present can match. For example, with usr_id 0 and prc_id 2, a 456/'2' row
		// is returned unless a 1210/'0' row exists.
		sql += "select ";
		sql += "rec_usr_fld_id as usr_fld_id, rec_usr_value as usr_value ";
		sql += "from prd_restrictions ";
		sql += "where 1 ";
		sql += "and ( ";
		sql += "    ( ";
		sql += "        rec_usr_fld_id=1210 and rec_usr_value='" + usr_id + "' ";
		sql += "     ) or ( ";
		sql += "        rec_usr_fld_id=456 and rec_usr_value='" + prc_id + "' ";
		sql += "        and not exists ( ";
		sql += "            select 1 from prd_restrictions as r2 where r2.rec_usr_fld_id=1210 and r2.rec_usr_value='" + usr_id + "' ";
		sql += "        ) ";
		sql += "     ) or ( ";
		sql += "        rec_usr_fld_id=513 and rec_usr_value='" + cac_id + "' ";
		sql += "        and not exists ( ";
		sql += "            select 1 from prd_restrictions as r2 where r2.rec_usr_fld_id=1210 and r2.rec_usr_value='" + usr_id + "' ";
		sql += "        ) ";
		sql += "        and not exists ( ";
		sql += "            select 1 from prd_restrictions as r2 where r2.rec_usr_fld_id=456 and r2.rec_usr_value='" + prc_id + "' ";
		sql += "        ) ";
		sql += "     ) or ( ";
		sql += "        rec_usr_fld_id=1212 and rec_usr_value='" + prf_id + "' ";
		sql += "        and not exists ( ";
		sql += "            select 1 from prd_restrictions as r2 where r2.rec_usr_fld_id=1210 and r2.rec_usr_value='" + usr_id + "' ";
		sql += "        ) ";
		sql += "        and not exists ( ";
		sql += "            select 1 from prd_restrictions as r2 where r2.rec_usr_fld_id=456 and r2.rec_usr_value='" + prc_id + "' ";
		sql += "        ) ";
		sql += "        and not exists ( ";
		sql += "            select 1 from prd_restrictions as r2 where r2.rec_usr_fld_id=513 and r2.rec_usr_value='" + cac_id + "' ";
		sql += "        ) ";
		sql += "     ) or ( ";
		sql += "        rec_usr_fld_id=3844 and rec_usr_value=" + cnt_code_sql + " ";
		sql += "        and not exists ( ";
		sql += "            select 1 from prd_restrictions as r2 where r2.rec_usr_fld_id=1210 and r2.rec_usr_value='" + usr_id + "' ";
		sql += "        ) ";
		sql += "        and not exists ( ";
		sql += "            select 1 from prd_restrictions as r2 where r2.rec_usr_fld_id=456 and r2.rec_usr_value='" + prc_id + "' ";
		sql += "        ) ";
		sql += "        and not exists ( ";
		sql += "            select 1 from prd_restrictions as r2 where r2.rec_usr_fld_id=513 and r2.rec_usr_value='" + cac_id + "' ";
		sql += "        ) ";
		sql += "        and not exists ( ";
		sql += "            select 1 from prd_restrictions as r2 where r2.rec_usr_fld_id=1212 and r2.rec_usr_value='" + prf_id + "' ";
		sql += "        ) ";
		sql += "     ) or ( ";
		sql += "        rec_usr_fld_id is null and rec_usr_value is null ";
		sql += "        and not exists ( ";
		sql += "            select 1 from prd_restrictions as r2 where r2.rec_usr_fld_id=1210 and r2.rec_usr_value='" + usr_id + "' ";
		sql += "        ) ";
		sql += "        and not exists ( ";
		sql += "            select 1 from prd_restrictions as r2 where r2.rec_usr_fld_id=456 and r2.rec_usr_value='" + prc_id + "' ";
		sql += "        ) ";
		sql += "        and not exists ( ";
		sql += "            select 1 from prd_restrictions as r2 where r2.rec_usr_fld_id=513 and r2.rec_usr_value='" + cac_id + "' ";
		sql += "        ) ";
		sql += "        and not exists ( ";
		sql += "            select 1 from prd_restrictions as r2 where r2.rec_usr_fld_id=1212 and r2.rec_usr_value='" + prf_id + "' ";
		sql += "        ) ";
		sql += "        and not exists ( ";
		sql += "            select 1 from prd_restrictions as r2 where r2.rec_usr_fld_id=3844 and r2.rec_usr_value=" + cnt_code_sql + " ";
		sql += "        ) ";
		sql += "     ) ";
		sql += ") ";
		// Only one row is read, and if a tier holds several rows, SQLite decides which comes
		// first.
		sql += "limit 0,1";
		
		Cursor cursor = SqlFactory.query( sql );
		
		if( cursor.getCount() == 0 )
		{
			cursor.close();
			return "select 1 from prd_restrictions_products where rec_prd_id != rec_prd_id";
		}
		
		cursor.moveToFirst();
		
		String return_col_id = "rec_prd_id";
		String table_name = "prd_restrictions_products";
		
		if(cls_id == 3)
		{
			return_col_id = "rec_cat_id";
			table_name = "prd_restrictions_categories";
		}
		else if(cls_id == 5)
		{
			return_col_id = "rec_brd_id";
			table_name = "prd_restrictions_brands";
		}
		
		String sql_final = "";
		
		sql_final += "select 1 from " + table_name + " ";
		sql_final += "where ";
		// A null field or value must become is null, since = NULL never matches in SQL.
		sql_final += "rec_usr_fld_id" + ( cursor.isNull( cursor.getColumnIndex("usr_fld_id") ) ? " is null" : "=" + cursor.getInt( cursor.getColumnIndex("usr_fld_id") ) ) + " and ";
		sql_final += "rec_usr_value" + ( cursor.isNull( cursor.getColumnIndex("usr_value") ) ? " is null" : "=" + DatabaseUtils.sqlEscapeString( cursor.getString( cursor.getColumnIndex("usr_value") ) ) ) + " and ";
		// field is pasted in unchanged, so it must name a column of the outer query. For example,
		// rule 456/'2' with cls_id 1 and field p.prd_id gives: select 1 from
		// prd_restrictions_products where rec_usr_fld_id=456 and rec_usr_value='2' and rec_prd_id
		// = p.prd_id.
		sql_final += return_col_id + " = " + field + " ";
		
		cursor.close();
		
		Tools.log( "sql_final:" + sql_final );
		
		Cache.restrictions_get_ids.put( cache_key , sql_final );
		
		return sql_final;
		
	}
	
}
