/*
 * Reads, upserts and deletes rows of cms_categories through SqlFactory, using one lazily created
 * shared instance. Reads come back as lists ordered by position. Hard deletes are also recorded in
 * SyncDb unless a sync is in progress.
 */
package com.raltedor.includes.cms;

import android.content.ContentValues;

import com.raltedor.includes.TableDb;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.other.SyncDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Tools;

import java.util.List;

public class CmsDb extends TableDb
{
    private static CmsDb INSTANCE = null;
	
	public CmsDb() {
		super();
		// This class id is passed to SyncDb when a category is hard-deleted.
		cls_id = 11;
		
		table_name = "cms_categories";
		col_obj_1  = "cat_id";
	}
	
	public static  CmsDb getInstance( ){
        if( INSTANCE == null ){ INSTANCE = new CmsDb(); }
        return INSTANCE;
	}
	
	public List<FdvContentValues> get()
	{
		return get(0,0);
	}
	
	public List<FdvContentValues> get(int id )
	{
		return get(id,0);
	}
	
	/**
	 * A zero id or parent_id means no filter on that column, so get() returns every category
	 * sorted by cat_pos.
	 */
	public List<FdvContentValues> get(int id, int parent_id )
	{
		String sql = "";
		
		sql += "SELECT cat_id as id, cat_name as name, cat_parent_id as parent_id, cat_desc as desc, cat_short_desc as short_desc, cat_publish_date as date, cat_pos as pos, cat_date_modified as date_modified ";
		sql += "FROM cms_categories";
		sql += " WHERE 1 ";
		
		if( parent_id > 0 ) sql += " AND cat_parent_id = " + parent_id;
		
		if( id > 0 ) sql += " AND cat_id =" + id;
		
		sql += " ORDER BY cat_pos ASC ";
		
		return SqlFactory.queryList(sql);
	}
	
	/**
	 * If cat_id already exists the row is updated through upd_row; otherwise it is inserted, and a
	 * failed insert gives -1.
	 */
	public int add(ContentValues cv )
	{
		if(exists(cv.getAsInteger("cat_id")))
		{
			return upd_row(cv);
		}
		 
		Tools.log("Insertion cms_categorie : " + cv.getAsInteger("cat_id"));

		int id = (int) SqlFactory.insert("cms_categories",cv);
		
		if ( id == -1 ) return -1;
		 
		return id;
	}
	
	/**
	 * With is_trash false, the row only gets date_deleted set and true is returned. With is_trash
	 * true, the row is removed, SyncDb gets code 3 for it, and the result is whether it is now
	 * gone.
	 */
	public Boolean delete(Integer id, Boolean is_trash)
	{
		if (!is_trash){
			SqlFactory.sql("update cms_categories set date_deleted = datetime() where cat_id = " +id);
			return true;
		}else{
			SqlFactory.sql("delete from cms_categories where cat_id = " +id);
			
			if(!Tools.isSync()) SyncDb.getInstance().add(cls_id,id,0,0,3);
			
			return !exists(id);
		}
	}
}
