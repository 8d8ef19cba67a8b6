/*
 * Reads payment models, each an id and a name, from ord_payment_models through one lazily created
 * shared object. get returns either every model or a single one, and get_name fetches one name
 * with a scalar query.
 */
package com.raltedor.includes.orders;

import android.database.Cursor;

import com.raltedor.includes.TableDb;
import com.raltedor.includes.database.SqlFactory;

public class OrdPaymentModelsDb extends TableDb {
    private static OrdPaymentModelsDb INSTANCE = null;

    public OrdPaymentModelsDb()
    {
        super();
        table_name = "ord_payment_models";
        col_obj_1 = "opm_id";
    }

    public static OrdPaymentModelsDb getInstance()
    {
        if(INSTANCE == null)
        	INSTANCE = new OrdPaymentModelsDb();

        return INSTANCE;
    }

    /**
     * An opm_id of 0 or less leaves out the where clause, so all models are returned.
     */
    public Cursor get(int opm_id)
    {
        String q = "";
        q += "select opm_id as id, opm_name as name ";
        q += "from ord_payment_models ";
        if(opm_id > 0)
            q += "where opm_id=" + opm_id + " ";

        return SqlFactory.query(q);
    }

    public String get_name(int opm_id)
    {
        String q = "select opm_name as name from ord_payment_models where opm_id=" + opm_id;
        return SqlFactory.scalarString(q);
    }
}
