/*
 * Gives access to the fixed choice lists of fields. Each row of fld_restricted_values is one
 * selectable value tied to a field, optionally to a parent value, and it has a position. The
 * singleton sets the inherited TableDb to this table and its val_id column, and adds a filtered,
 * ordered query plus an exact-name lookup.
 */
package com.raltedor.includes.fld;

import android.database.Cursor;
import android.database.DatabaseUtils;

import com.raltedor.includes.TableDb;
import com.raltedor.includes.database.SqlFactory;

public class FldRestrictedValuesDb extends TableDb {

    private static FldRestrictedValuesDb INSTANCE;

    public static FldRestrictedValuesDb getInstance() {
        if (FldRestrictedValuesDb.INSTANCE == null) {
            FldRestrictedValuesDb.INSTANCE = new FldRestrictedValuesDb();
        }
        return FldRestrictedValuesDb.INSTANCE;
    }

    public FldRestrictedValuesDb(){
        this.table_name = "fld_restricted_values";
        this.col_obj_1 = "val_id";
    }

    public Cursor get( int id ){
        return this.get( id, 0, 0 );
    }

    public Cursor get( int id, int fld_id ){
        return this.get( id, fld_id, 0 );
    }

    /**
     * The id and fld_id filters apply only when positive, so 0 means any. parent_id 0 leaves the
     * parent unfiltered.
     */
    public Cursor get( int id, int fld_id, int parent_id ){
        String sql = "";
        sql += "select ";
        sql += "v.val_id as id, v.val_name as name, ";
        sql += "v.val_fld_id as fld_id, v.val_alias as alias, v.val_parent_id as parent, v.val_pos as pos ";
        sql += "from fld_restricted_values v ";
        sql += "where 1 ";

        if( id > 0 ) sql += "and v.val_id=" + id + " ";
        if( fld_id > 0 ) sql += "and v.val_fld_id=" + fld_id + " ";

        // parent_id -1 selects values without a parent
        if( parent_id > 0 ) sql += "and v.val_parent_id=" + parent_id + " ";
        else if( parent_id == -1 ) sql += "and v.val_parent_id is null ";

        // Values without a position sort as -1, which puts them before positioned ones; ties are
        // then ordered by name.
        sql += "order by ifnull(v.val_pos, -1) asc, v.val_name asc ";

        return SqlFactory.query( sql );
    }

    /**
     * Retourne l'id correspondant à une parfaite correspondance entre l'entrée name et la base
     */
    public int getIdByName( String name){

        // Returns 0 when no value has exactly this name, since 0 is the default passed to
        // scalarInt. When names are duplicated, the id comes from whichever row the query returns
        // first.
        String sql = "";
        sql += "select v.val_id as id ";
        sql += "from fld_restricted_values v ";
        sql += "where v.val_name = "+ DatabaseUtils.sqlEscapeString(name) +" ";

        return SqlFactory.scalarInt( sql, 0 );
    }
}
