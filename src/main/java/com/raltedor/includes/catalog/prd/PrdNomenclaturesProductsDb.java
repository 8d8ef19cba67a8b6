/*
 * Lists the child products that make up a parent product, each with its quantity and a pre-tax
 * price, as a cursor.
 */
package com.raltedor.includes.catalog.prd;

import android.database.Cursor;

import com.raltedor.includes.TableDb;
import com.raltedor.includes.database.SqlFactory;

public class PrdNomenclaturesProductsDb extends TableDb
{

    private static PrdNomenclaturesProductsDb INSTANCE = null;

    public PrdNomenclaturesProductsDb()
    {
        table_name = "prd_nomenclatures_products";
        col_obj_1 = "pnp_parent_id";
        col_obj_2 = "pnp_child_id";
    }

    public static PrdNomenclaturesProductsDb getInstance()
    {
        if (INSTANCE == null)
        {
            INSTANCE = new PrdNomenclaturesProductsDb();
        }
        return INSTANCE;
    }


    public Cursor get(int pid)
    {
        // check params
        if (pid <= 0)
        {
            // Callers must handle a null cursor when the id is not positive.
            return null;
        }
        
        // variables
        String query = "";
        
        // select the child products of the nomenclature
        query += "select pnp_child_id as id, pnp_qte as qte, pnp_price_ht as price_ht ";
        query += "from prd_nomenclatures_products ";
        // Only direct children are returned. Children of children need another call.
        query += "where pnp_parent_id=" + pid;

        Cursor c = SqlFactory.query(query);
        return c;
    }
}
