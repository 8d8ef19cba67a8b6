/*
 * Reads the signatures attached to orders. When the signature row lacks the signer's name or
 * function, it fills them from the signing user's invoice address and profile. get returns the
 * signatures of one order. get_distinct_users lists the distinct signers across one customer's
 * orders with a display label. getByParent returns key rows keyed by order alone.
 */
package com.raltedor.includes.orders;

import android.database.Cursor;

import com.raltedor.includes.TableDb;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.tools.FdvContentValues;

import java.util.List;

public class OrdSignaturesDb extends TableDb {
	private static OrdSignaturesDb INSTANCE = null;

	public OrdSignaturesDb()
	{
		super();
		cls_id = 72;
		is_editable = true;
		table_name = "ord_orders_signature";
		col_obj_1 = "sig_ord_id";
	}

	public static OrdSignaturesDb getInstance()
    {
        if(INSTANCE == null)
        	INSTANCE = new OrdSignaturesDb();

        return INSTANCE;
    }
    
	/**
	 * IFNULL prefers the name and function stored on the signature; the address name and the
	 * profile name are used only when those are null. The filter uses the ord_id alias of
	 * sig_ord_id.
	 */
	public Cursor get(Integer ord_id)
	{
		String q =	"select " +
					"\tsig_ord_id as ord_id, sig_signature as signature, sig_usr_id as usr_id, " +
					"\tIFNULL(sig_firstname, adr_firstname) as firstname, IFNULL(sig_lastname, adr_lastname) as lastname, IFNULL(sig_function, prf_name) as function " +
					"from " +
					"\tord_orders_signature " +
					"\tleft join gu_users on sig_usr_id = usr_id " +
					"\tleft join gu_profiles on usr_prf_id = prf_id " +
					"\tleft join gu_adresses on usr_adr_invoices = adr_id and usr_id = adr_usr_id " +
					"where ord_id = " + ord_id;
		return SqlFactory.query(q);
	}
	
	/**
	 * Uses the reverse priority: address names first, signature names as fallback, and the
	 * function only from the signature. The label reads "firstname lastname (function)". Because
	 * || with a NULL yields NULL in SQL, a missing function makes the label null. distinct applies
	 * to all four columns together.
	 */
	public Cursor get_distinct_users(Integer usr_id)
	{
		String q =	"select distinct " +
					"\tIFNULL(adr_firstname, sig_firstname) as firstname, " +
					"\tIFNULL(adr_lastname, sig_lastname) as lastname, " +
					"\tsig_function as function, " +
					"\tIFNULL(adr_firstname, sig_firstname) || ' ' || IFNULL(adr_lastname, sig_lastname) || ' (' || sig_function || ')' as label " +
					" from " +
					"\tord_orders_signature " +
					"\tjoin ord_orders on sig_ord_id = ord_id " +
					"\tleft join gu_users on sig_usr_id = usr_id " +
					"\tleft join gu_adresses on usr_id = adr_usr_id and usr_adr_invoices = adr_id " +
					"where  " +
					"\tord_usr_id =  " + usr_id;
		return SqlFactory.query(q);
	}
	
	/**
	 * Signatures are keyed only by the order, so obj_1 and obj_2 are constant zeros. A
	 * non-positive parent returns null.
	 */
	public List<FdvContentValues> getByParent(int parent_id)
	{
    	if(parent_id <= 0)
    		return null;
 
    	String q = "";
    	q += "select ";
    	q += "sig_ord_id as obj_0, 0 as obj_1, 0 as obj_2 ";
    	q += "from ord_orders_signature ";
    	q += "where sig_ord_id=" + parent_id;

    	return SqlFactory.queryList(q);
    }
}
