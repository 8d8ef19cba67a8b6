/*
 * Reads the product lines of ord_pl records. get(int) puts the pl_id into a Bundle for
 * get(Bundle). That query joins each line to its record, to an optional order and to an optional
 * catalog product. getByParent returns only the key columns of one record's lines.
 */
package com.raltedor.includes.orders;

import android.os.Bundle;

import com.raltedor.includes.TableDb;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.tools.FdvContentValues;

import java.util.List;

public class OrdPlProductsDb extends TableDb {
    private static OrdPlProductsDb INSTANCE = null;

    public OrdPlProductsDb()
    {
        super();
		cls_id = 26;
        table_name = "ord_pl_products";
        col_obj_1 = "prd_pl_id";
        col_obj_2 = "prd_id";
        col_obj_3 = "prd_line_id";
    }

    public static OrdPlProductsDb getInstance()
    {
        if(INSTANCE == null)
        	INSTANCE = new OrdPlProductsDb();

        return INSTANCE;
    }

    public List<FdvContentValues> get(int pl_id)
    {
    	Bundle params = new Bundle();
    	params.putInt("pl_id", pl_id);
        return get(params);
    }

    /**
     * Without a "pl_id" key, product lines of every record are returned.
     */
    public List<FdvContentValues> get(Bundle params)
    {
        String q = "";

        q += "select ";
        q += "    pp.prd_pl_id as pl_id, pp.prd_id as id, prd_line_id as line, prd_img_id as img_id, prd_qte as qte, ord_id, ord_piece, ord_ref, ";
        // orderable falls back to 0 when the line has no matching catalog product.
        q += "    pp.prd_ref as ref, pp.prd_name as name, pp.prd_ecotaxe as ecotaxe, ifnull(prd_orderable, 0) as orderable, ";
        // When the stored price including tax is null, it is derived as price_ht times tva_rate.
        // For example, 10 × 1.2 gives 12.
        q += "    prd_price_ht as price_ht, ifnull(prd_price_ttc, prd_price_ht * prd_tva_rate) as price_ttc, prd_tva_rate as tva_rate, ";
        // The line totals multiply the unit prices by qte. With qte 3 and the unit prices above,
        // total_ht is 30 and total_ttc is 36.
        q += "    pp.prd_price_ht * pp.prd_qte as total_ht, ifnull(pp.prd_price_ttc, pp.prd_price_ht * pp.prd_tva_rate) * pp.prd_qte as total_ttc ";

        q += "from ord_pl_products as pp ";
        q += "join ord_pl on prd_pl_id = pl_id ";
        q += "left join ord_orders on prd_ord_id = ord_id ";
        q += "left join prd_products as p on " + " pp.prd_id = p.prd_id ";

        q += "where 1 ";

        if(params.containsKey("pl_id"))
            q += "and pp.prd_pl_id = " + params.getInt("pl_id");

        return SqlFactory.queryList(q);
    }

	/**
	 * Returns null for a non-positive parent; otherwise the three key columns come back as obj_0
	 * to obj_2.
	 */
	public List<FdvContentValues> getByParent(int parent_id)
	{
    	if(parent_id <= 0)
    		return null;
 
    	String q = "";
    	q += "select ";
    	q += "prd_pl_id as obj_0, prd_id as obj_1, prd_line_id as obj_2 ";
    	q += "from ord_pl_products ";
    	q += "where prd_pl_id=" + parent_id;

    	return SqlFactory.queryList(q);
    }
}
