/*
 * Reads payment types (id and name) from ord_payment_types through one lazily created shared
 * object. get lists them in pay_pos order, either all of them or a single one, and get_name
 * fetches one name with a scalar query.
 */
package com.raltedor.includes.orders;

import android.database.Cursor;

import com.raltedor.includes.TableDb;
import com.raltedor.includes.database.SqlFactory;

public class OrdPaymentTypesDb extends TableDb{
    private static OrdPaymentTypesDb INSTANCE = null;

    public OrdPaymentTypesDb()
    {
        super();
        table_name = "ord_payment_types";
        col_obj_1 = "pay_id";
    }

    public static OrdPaymentTypesDb getInstance()
    {
        if(INSTANCE == null)
        	INSTANCE = new OrdPaymentTypesDb();

        return INSTANCE;
    }

    /**
     * A pay_id of 0 or less returns every type.
     */
    public Cursor get(int pay_id)
    {
        String q = "";
        q += "select pay_id as id, pay_name as name ";
        q += "from ord_payment_types ";
        if(pay_id > 0)
            q += "where pay_id=" + pay_id + " ";
        // The order clause comes after the optional where, so the query is valid either way.
        q += "order by pay_pos asc ";

        return SqlFactory.query(q);
    }

    public String get_name(int pay_id)
    {
        String q = "select pay_name as name from ord_payment_types where pay_id=" + pay_id;
        return SqlFactory.scalarString(q);
    }
}
