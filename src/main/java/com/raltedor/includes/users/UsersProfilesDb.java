/*
 * Looks up profile names in gu_profiles by id, keeping the names found in the shared
 * Cache.prf_name map.
 */
package com.raltedor.includes.users;

import com.raltedor.includes.Cache;
import com.raltedor.includes.TableDb;
import com.raltedor.includes.database.SqlFactory;

public class UsersProfilesDb extends TableDb {

    private static UsersProfilesDb INSTANCE;

    public UsersProfilesDb() {

        table_name = "gu_profiles";

        col_obj_1 = "prf_id";
    }

    public static UsersProfilesDb getInstance() {
        if (INSTANCE == null)
            INSTANCE = new UsersProfilesDb();
        return INSTANCE;
    }


    public String getName(int prf_id) {

        // Only non-empty names are cached, so an unknown id queries the table again on every call
        // and returns "".
        if (Cache.prf_name.containsKey(prf_id))
            return Cache.prf_name.get(prf_id);

        String name = SqlFactory.scalarString("select prf_name from gu_profiles where prf_id=" + prf_id, "");
        if (!name.equals(""))
            Cache.prf_name.put(prf_id, name);

        return name;

    }

}
