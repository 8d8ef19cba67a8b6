/*
 * Queries ord_pl records together with their user and invoice address. Filters, sorting and paging
 * are passed as keys in a Bundle. get builds a single SQL string from those keys. get_single puts
 * an "id" key into a Bundle, calls get and keeps the first row. Each record is joined to its
 * product lines and then grouped back to one row per pl_id.
 */
package com.raltedor.includes.orders;

import android.os.Bundle;

import com.raltedor.includes.TableDb;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Strings;

import java.util.ArrayList;
import java.util.List;

public class OrdPlDb extends TableDb {
    private static OrdPlDb INSTANCE = null;

    public OrdPlDb()
    {
        super();
        cls_id = 60;
        table_name = "ord_pl";
        col_obj_1 = "pl_id";
    }

    public static OrdPlDb getInstance()
    {
        if(INSTANCE == null)
        	INSTANCE = new OrdPlDb();

        return INSTANCE;
    }
    
	/**
	 * Returns null when no record matches or when get returns null.
	 */
	public FdvContentValues get_single(int id)
	{
        Bundle b = new Bundle();

        b.putInt("id", id);

        List<FdvContentValues> rows = get(b);

        if(rows != null && rows.size() > 0)
            return rows.get(0);

        return null;
	}

    public List<FdvContentValues> get(Bundle params)
    {
        String q = "";

        q += "select ";

        // With "only_ids", the query selects only pl_id, aliased as _id, and skips the record and
        // address columns.
        if(params.containsKey("only_ids"))
            q += "pl_id as _id ";
        else
        {
            q += "     pl_id as id, pl_piece as piece, pl_ref as 'ref', ";
            // The date is returned twice: formatted as day/month/year, and raw in date_en for
            // sorting or parsing.
            q += "     strftime(\"%d/%m/%Y\", pl_date) as date, pl_date as date_en, ";
            q += "     pl_usr_id as usr_id, pl_total_ht as total_ht, pl_total_ttc as total_ttc, ";
            q += "usr.usr_ref as usr_ref, adr.adr_id as adr_inv_id, adr.adr_type_id as inv_type_id, adr.adr_title_id as inv_title_id, adr.adr_firstname as inv_firstname, adr.adr_lastname as inv_lastname, adr.adr_society as inv_society, adr.adr_address1 as inv_address1, adr.adr_address2 as inv_address2, adr.adr_address3 as inv_address3, adr.adr_postal_code as inv_postal_code, adr.adr_city as inv_city, adr.adr_country as inv_country, adr.adr_phone as inv_phone, adr.adr_fax as inv_fax, adr.adr_mobile as inv_mobile, adr.adr_phone_work as inv_phone_work, adr.adr_email as inv_email, adr.adr_desc as inv_adr_desc ";
        }

        q += "from ";
        q += "     ord_pl ";
        // This inner join drops records that have no product lines. The group by further down
        // merges the duplicate rows that the join creates.
        q += "join ord_pl_products on prd_pl_id = pl_id ";
        // The user must exist and must not be masked. The invoice address is optional, so its
        // columns can be null.
        q += "join gu_users as usr on pl_usr_id=usr.usr_id and usr.usr_is_mask=0 ";
        q += "left join gu_adresses as adr on usr.usr_adr_invoices=adr.adr_id and adr.adr_is_mask=0 ";

        q += "where 1 ";

        // "ids" takes priority, and "id" is used only when "ids" is absent.
        if(params.containsKey("ids"))
            q += "and pl_id in (" + Strings.join(params.getIntegerArrayList("ids"), ",") + ") ";
        else if(params.containsKey("id"))
            q += "and pl_id = " + params.getInt("id") + " ";

        if(params.containsKey("usr_id"))
            q += "and pl_usr_id = " + params.getInt("usr_id") + " ";

        if(params.containsKey("states"))
            q += "and pl_state_id in (" + Strings.join(params.getIntegerArrayList("states"), ",") + ") ";

        List<Integer> ords = new ArrayList<>();
        if(params.containsKey("ords"))
            ords = params.getIntegerArrayList("ords");

        // A single "ord" value is added to the list taken from "ords", and the two are then used
        // as one filter.
        if(params.containsKey("ord"))
            ords.add(params.getInt("ord"));

        // Keeps records that have at least one product line from any of the given order ids.
        if(ords.size() > 0)
            q += " and prd_ord_id in (" + Strings.join(ords, ",") + ") ";

        q += " group by pl_id ";

        // An unknown sort value adds no order clause at all. A missing sort key falls back to
        // newest date first.
        if(params.containsKey("sort"))
        {
            if (params.getString("sort").equals("pl-old"))
                q += " order by pl_date asc ";
            else if (params.getString("sort").equals("pl-new"))
                q += " order by pl_date desc ";
            else if (params.getString("sort").equals("total-asc"))
                q += " order by pl_total_ht asc ";
            else if (params.getString("sort").equals("total-desc"))
                q += " order by pl_total_ht desc ";
            else if (params.getString("sort").equals("ref-asc"))
                q += " order by pl_piece asc ";
            else if (params.getString("sort").equals("ref-desc"))
                q += " order by pl_piece desc ";
        }
        else
            q += "order by pl_date desc ";

        // Bundle.getInt returns 0 for a missing key. Pages start at 1 and hold 40 rows, so page 3
        // gives offset (3-1)*40 = 80, which becomes "limit 80, 40".
        if(params.getInt("page") > 0)
        {
        	int limit = 40;
        	int offset = params.getInt("page") - 1;
        	offset = offset * limit;
            q += " limit " + offset + ", " + limit;
        }
        else if(params.getInt("offset") >= 0 && params.getInt("limit") > 0)
            q += " limit " + params.getInt("offset") + ", " + params.getInt("limit");

        return SqlFactory.queryList(q);
    }
}
