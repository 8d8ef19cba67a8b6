/*
 * Reads price categories from prd_prices_categories, each with a count of the gu_users rows that
 * point at it. is_round_ttc goes through get(int), which wraps the id in a Bundle for get(Bundle),
 * so both lookups share one query builder. Callers of either get receive the Cursor and must close
 * it.
 */
package com.raltedor.includes.catalog.prices;

import android.database.Cursor;
import android.os.Bundle;

import com.raltedor.includes.TableDb;
import com.raltedor.includes.database.SqlFactory;

public class PricesCategoriesDb extends TableDb {
    private static PricesCategoriesDb INSTANCE = null;

    public PricesCategoriesDb() {
        table_name = "prd_prices_categories";
        col_obj_1 = "prc_id";

    }

    public static PricesCategoriesDb getInstance() {
        if( INSTANCE == null ) {
            INSTANCE = new PricesCategoriesDb();
        }
        return INSTANCE;
    }

    /**
     * An id of 0 returns every category, because get(Bundle) ignores a zero id.
     */
    public Cursor get(int id) {
        Bundle bundle = new Bundle();
        bundle.putInt("id", id);

        return get(bundle);
    }

    public Cursor get(Bundle bundle){
        String strSql;

        strSql = "";
        strSql+= "select ";
        strSql+= "prc_id as id, prc_name as name, prc_ttc as ttc, ";
        // This correlated subquery counts the users whose usr_prc_id matches the row's prc_id and
        // returns the count as "users".
        strSql+= "( ";
        strSql+= "select count(*) from gu_users ";
        strSql+= "where usr_prc_id = prc_id ";
        strSql+= ") as users ";
        strSql+= "from prd_prices_categories ";
        strSql+= "where 1 ";

        // A null bundle, a missing "id" key or an id of 0 leaves the filter off, so all categories
        // come back ordered by prc_id.
        if( bundle != null && bundle.containsKey("id") && bundle.getInt("id") != 0){
            strSql+= " and prc_id = " + bundle.getInt("id");
        }

        strSql+= " order by prc_id";

        return SqlFactory.query(strSql);
    }

    //region Functions
    public Boolean is_round_ttc(Integer prc_id) {
        Cursor cursor;
        Boolean bln_rst = true;

        cursor = get(prc_id);
        if(cursor.getCount() > 0) {
            cursor.moveToFirst();
            bln_rst = (cursor.getInt(cursor.getColumnIndex("ttc")) == 1);
        }
        cursor.close();
        return bln_rst;
    }
    //endregion
}
