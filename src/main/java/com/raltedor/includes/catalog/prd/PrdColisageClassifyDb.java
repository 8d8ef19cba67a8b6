/*
 * Reads packaging assignments that link packaging types to products. get joins the links with
 * packaging types and products and returns a cursor, where each link's own reference and barcode
 * override the product's. getByParent returns the raw link keys of one product in the
 * obj_0/obj_1/obj_2 shape that the other catalog tables also use.
 */
package com.raltedor.includes.catalog.prd;

import android.database.Cursor;

import com.raltedor.includes.TableDb;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.tools.FdvContentValues;

import java.util.List;

public class PrdColisageClassifyDb extends TableDb
{
    private static PrdColisageClassifyDb INSTANCE = null;

    public PrdColisageClassifyDb()
    {
        table_name = "prd_colisage_classify";
        col_obj_1 = "cly_col_id";
        // The link is keyed by the pair of packaging id and product id.
        col_obj_2 = "cly_prd_id";
    }

    public static PrdColisageClassifyDb getInstance()
    {
        if (INSTANCE == null)
        {
            INSTANCE = new PrdColisageClassifyDb();
        }
        return INSTANCE;
    }

    public Cursor get(int cly_col_id, int cly_prd_id, int qte)
    {
        String sub_query = "";
        sub_query += "select ";
        // The link's own reference is used when set, otherwise the product's. For example, a null
        // cly_prd_ref with prd_ref "A1" yields "A1".
        sub_query += "    cly_col_id as col_id, col_name, prd_id, col_qte as qte, IFNULL(cly_prd_ref, prd_ref) as prd_ref, ";
        sub_query += "    IFNULL(cly_prd_barcode, prd_barcode) as prd_barcode, cly_is_default as is_default ";
        sub_query += "from prd_colisage_classify ";
        sub_query += "join prd_colisage_types on cly_col_id = col_id ";
        sub_query += "join prd_products on cly_prd_id = prd_id ";
        // define query
        String query = "";
        query += sub_query;
        query += "where 1 ";
        // Each argument that is 0 or less means no filter on that column. For example, get(0, 5,
        // 0) returns every packaging of product 5.
        if (cly_col_id > 0)
        {
            query += "and col_id = " + cly_col_id + " ";
        }
        if (cly_prd_id > 0)
        {
            query += "and prd_id = " + cly_prd_id + " ";
        }
        if (qte > 0)
        {
            query += "and col_qte = " + qte + " ";
        }
        // Smallest packaging quantity comes first.
        query += "order by qte asc ";

        return SqlFactory.query(query);
    }
    
    public List<FdvContentValues> getByParent(int prd_id)
    {
        // A non-positive id returns null rather than an empty list.
        if (prd_id <= 0)
        {
            return null;
        }
        String query = "";
        // obj_2 is fixed at 0 because this link has only two key columns.
        query += "select cly_col_id as obj_0, cly_prd_id as obj_1, 0 as obj_2 ";
        query += "from prd_colisage_classify ";
        query += "where cly_prd_id=" + prd_id;
        List<FdvContentValues> lCV = SqlFactory.queryList(query);
        return lCV;
    }

}
