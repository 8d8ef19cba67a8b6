/*
 * Stores and reads the link between a product line of an order and a promotion code. A line is
 * keyed by order, product and line id. add_row inserts directly through SqlFactory.insert, and get
 * looks up the codes of one exact line.
 */
package com.raltedor.includes.orders;

import android.content.ContentValues;
import android.database.Cursor;

import com.raltedor.includes.TableDb;
import com.raltedor.includes.database.SqlFactory;

public class OrdProductsPromotionsDb extends TableDb {
    private static OrdProductsPromotionsDb INSTANCE = null;

    public OrdProductsPromotionsDb()
    {
        super();
        table_name = "ord_products_promotions";
        col_obj_1 = "opm_ord_id";
        col_obj_2 = "opm_prd_id";
        col_obj_3 = "opm_line_id";
    }

    public static OrdProductsPromotionsDb getInstance()
    {
        if(INSTANCE == null)
            INSTANCE = new OrdProductsPromotionsDb();

        return INSTANCE;
    }

    /**
     * Overrides the inherited insert with a direct SqlFactory.insert on this table, casting the
     * returned long row id to int.
     */
    @Override
    public int add_row(ContentValues cv)
    {
        return (int)SqlFactory.insert(table_name, cv);
    }

    /**
     * All three ids are required in the where clause; unlike the other lookups here, no value
     * means "any".
     */
    public Cursor get(int ord_id, int prd_id, int line_id)
    {
        String q = "";
        q += "select ";
        q += "opm_ord_id as ord_id, opm_prd_id as prd_id, opm_line_id as line_id, opm_cod_id as cod_id ";
        q += "from ord_products_promotions ";
        q += "where opm_ord_id=" + ord_id + " and opm_prd_id=" + prd_id + " and opm_line_id=" + line_id + " ";

        return SqlFactory.query(q);
    }
}
