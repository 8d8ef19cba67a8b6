/*
 * Reads product image records: ordered image ids for one product as a cursor, and the link keys in
 * the obj_0/obj_1/obj_2 shape through getByParent.
 */
package com.raltedor.includes.catalog.prd;

import android.database.Cursor;

import com.raltedor.includes.TableDb;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.tools.FdvContentValues;

import java.util.List;

public class PrdImagesDb extends TableDb
{

    private static PrdImagesDb INSTANCE = null;

    public PrdImagesDb()
    {
        table_name = "prd_images";
        col_obj_1 = "img_id";
        col_obj_2 = "img_prd_id";
    }

    public static PrdImagesDb getInstance()
    {
        if (INSTANCE == null)
        {
            INSTANCE = new PrdImagesDb();
        }
        return INSTANCE;
    }

    public Cursor get(Integer pid)
    {
        String query = "";
        // Images are ordered by position. Images sharing a position come with the higher id first.
        query += "select img_id as id, img_prd_id as prd_id from prd_images where img_prd_id = " + pid + " order by img_pos asc, img_id desc ";
        Cursor c = SqlFactory.query(query);
        return c;
    }
    
    public List<FdvContentValues> getByParent(int img_prd_id)
    {
        // A non-positive product id returns null rather than an empty list.
        if (img_prd_id <= 0)
        {
            return null;
        }
        String query = "";
        // obj_2 is fixed at 0 because only two key columns identify an image here.
        query += "select img_id as obj_0, img_prd_id as obj_1, 0 as obj_2 ";
        query += "from prd_images ";
        query += "where img_prd_id=" + img_prd_id;
        List<FdvContentValues> lCV = SqlFactory.queryList(query);
        return lCV;
    }
}
