/*
 * Lists and upserts image links of CMS categories in cms_img, keyed by category and image id,
 * using one lazily created shared instance.
 */
package com.raltedor.includes.cms;

import android.content.ContentValues;
import android.database.Cursor;

import com.raltedor.includes.TableDb;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.tools.Tools;

public class CmsImagesDb extends TableDb 
{
private static CmsImagesDb INSTANCE = null;
	
	public CmsImagesDb() {
		super();
		  
		table_name = "cms_img";
		
		col_obj_1  = "ci_cat_id";
		col_obj_2  = "ci_img_id";
	}
	
	public static  CmsImagesDb getInstance( ) {
        if( INSTANCE == null ) { INSTANCE = new CmsImagesDb(); }
        return INSTANCE;
	}
	
	/**
	 * Returns an open cursor sorted by ci_pos, which the caller must close.
	 */
	public Cursor get( int cat_id )
	{
		String sql = "";
		
		sql += "SELECT ci_cat_id as cat_id, ci_img_id as img_id, ci_pos as pos ";
		sql += "FROM cms_img ";
		sql += " WHERE 1 ";
		sql += " AND ci_cat_id = " + cat_id;
		sql += " ORDER BY ci_pos ASC";
		
		return SqlFactory.query( sql );
	}
	
	/**
	 * Uses the cat_id entry of cv to choose between upd_row and a plain insert into cms_img, and
	 * returns -1 if the insert fails.
	 */
	public int add(ContentValues cv )
	{
		if(exists(cv.getAsInteger("cat_id")))
		{
			return upd_row(cv);
		}
		 
		Tools.log("Insertion cms_img : " + cv.getAsInteger("cat_id"));

		int id = (int) SqlFactory.insert(table_name,cv);
		
		if ( id == -1 ) return -1;
		 
		return id;
	}
}
