/*
 * Reads the promotion offers recorded for an order through one lazily created shared object. Each
 * offer row holds the code id, the discount value and type, and what it applies to.
 */
package com.raltedor.includes.orders;

import android.database.Cursor;

import com.raltedor.includes.TableDb;
import com.raltedor.includes.database.SqlFactory;

public class OrdPmtOffersDb extends TableDb {
    private static OrdPmtOffersDb INSTANCE = null;

    public OrdPmtOffersDb()
    {
        super();
        table_name = "ord_pmt_offers";
        col_obj_1 = "opo_ord_id";
    }

    public static OrdPmtOffersDb getInstance()
    {
        if(INSTANCE == null)
            INSTANCE = new OrdPmtOffersDb();

        return INSTANCE;
    }

    /**
     * Returns every offer row of one order id; the id is not checked, so an unknown id simply
     * yields no rows.
     */
    public Cursor get(int ord_id)
    {
        String q = "";
        q += "select ";
        q += "opo_ord_id as ord_id, opo_cod_id as cod_id, opo_discount as discount, opo_discount_type as discount_type, opo_apply_on as apply_on ";
        q += "from ord_pmt_offers ";
        q += "where opo_ord_id=" + ord_id;

        return SqlFactory.query(q);
    }
}
