/*
 * Reads order states: whether a state is custom, its name, and the list of common states in
 * position order. getName keeps the names it finds in the shared Cache.state_name map, so later
 * calls skip the database. get limits the list to the ids in Const.ORD.common_states.
 */
package com.raltedor.includes.orders;

import android.database.Cursor;

import com.raltedor.includes.Cache;
import com.raltedor.includes.Const;
import com.raltedor.includes.TableDb;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.tools.CursorDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Strings;

import java.util.ArrayList;
import java.util.List;

public class OrdStatesDb extends TableDb {
    private static OrdStatesDb INSTANCE = null;

    public OrdStatesDb()
    {
        super();
        table_name = "ord_states";
        col_obj_1 = "state_id";
    }

    public static OrdStatesDb getInstance()
    {
        if(INSTANCE == null)
        	INSTANCE = new OrdStatesDb();

        return INSTANCE;
    }

    /**
     * True only when state_custom equals 1; any other value gives false.
     */
    public Boolean isCustom(int state_id)
    {
        String q = "select state_custom from ord_states where state_id=" + state_id;
        return SqlFactory.scalarInt(q) == 1;
    }

    /**
     * The cache is checked first. An empty result is not cached, so an unknown state is queried
     * again on each call.
     */
    public String getName(int state_id)
    {
        if(Cache.state_name.containsKey(state_id))
            return Cache.state_name.get(state_id);

        String q = "select state_name from ord_states where state_id=" + state_id;
        String res = SqlFactory.scalarString(q, "");

        if(!res.equals(""))
            Cache.state_name.put(state_id, res);

        return res;
    }

    /**
     * Returns null if the query gives no cursor, and an empty list when no common state exists.
     */
    public List<FdvContentValues> get()
    {
    	List<FdvContentValues> rows = new ArrayList<FdvContentValues>();
        String q = "";
        q += "select ";
        q += "state_id as id, state_name as name, state_pos as pos ";
        q += "from ord_states ";
        q += "where state_id in (" + Strings.join(Const.ORD.common_states, ",") + ") ";
        q += "order by state_pos asc ";

        Cursor c = SqlFactory.query(q);

        if(c == null)
        	return null;

        if(c.getCount() > 0)
        	rows = CursorDb.toArray(c);

        // The cursor is closed after its rows have been copied into the list.
        c.close();

        return rows;
    }
}
