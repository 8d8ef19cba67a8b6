/*
 * Looks up risk-code names in gu_risk_codes by id, keeping the names found in the shared
 * Cache.rco_name map.
 */
package com.raltedor.includes.users;

import com.raltedor.includes.Cache;
import com.raltedor.includes.TableDb;
import com.raltedor.includes.database.SqlFactory;

public class UsersRiskCodesDb extends TableDb {

    private static UsersRiskCodesDb INSTANCE;

    public UsersRiskCodesDb() {

        table_name = "gu_risk_codes";

        col_obj_1 = "rco_id";

    }

    public static UsersRiskCodesDb getInstance() {
        if (INSTANCE == null)
            INSTANCE = new UsersRiskCodesDb();
        return INSTANCE;
    }

    public String getName(int rco_id) {

        // Only non-empty names are cached, so an id with no name runs the query each time and
        // returns "".
        if (Cache.rco_name.containsKey(rco_id))
            return Cache.rco_name.get(rco_id);

        String name = SqlFactory.scalarString("select rco_name from gu_risk_codes where rco_id=" + rco_id, "");
        if (!name.equals(""))
            Cache.rco_name.put(rco_id, name);

        return name;

    }

}
