/*
 * Reads translated names and aliases of restricted field values from
 * fld_restricted_values_translates, joined to fld_restricted_values to get the owning field id.
 * The singleton sets the inherited TableDb to this table and its vlg_val_id column.
 */
package com.raltedor.includes.fld;

import android.database.Cursor;
import android.database.DatabaseUtils;

import com.raltedor.includes.TableDb;
import com.raltedor.includes.database.SqlFactory;

public class FldRestrictedValuesTranslateDb extends TableDb {

    private static FldRestrictedValuesTranslateDb INSTANCE;

    public static FldRestrictedValuesTranslateDb getInstance() {
        if (FldRestrictedValuesTranslateDb.INSTANCE == null) {
            FldRestrictedValuesTranslateDb.INSTANCE = new FldRestrictedValuesTranslateDb();
        }
        return FldRestrictedValuesTranslateDb.INSTANCE;
    }

    public FldRestrictedValuesTranslateDb(){
        this.table_name = "fld_restricted_values_translates";
        this.col_obj_1 = "vlg_val_id";
    }

    /**
     * An id of 0 or less lists every translated value in the language. The left join keeps
     * translations whose base value row is missing, and their fld_id is then null. Results are
     * ordered by translated name.
     */
    public Cursor get( int id, String lng_code ){
        String sql = "";
        sql += "select ";
        sql += "v.vlg_val_id as id, v.vlg_name as name, ";
        sql += "val_fld_id as fld_id, v.vlg_alias as alias ";
        sql += "from fld_restricted_values_translates v ";
        sql += "left join fld_restricted_values on val_id = v.vlg_val_id ";
        sql += "where 1 ";

        if( id > 0 ) sql += " and v.vlg_val_id=" + id + " ";

        sql += " and vlg_lng_code=" + lng_code + " ";
        sql += " order by v.vlg_name asc ";

        return SqlFactory.query( sql );
    }

    /**
     * Retourne l'id correspondant à une parfaite correspondance entre l'entrée name et la base
     */
    public int getIdByName( String name){

        // Matches the untranslated name in fld_restricted_values, not in the translations table,
        // and returns 0 when nothing matches.
        String sql = "";
        sql += "select v.val_id as id ";
        sql += "from fld_restricted_values v ";
        sql += "where v.val_name = "+ DatabaseUtils.sqlEscapeString(name) +" ";

        return SqlFactory.scalarInt( sql, 0 );
    }
}
