/*
 * Lists the fields attached to form models, joining fld_model_fields to fld_fields to get each
 * field's name and type. The singleton sets TableDb to the two-column key mf_mdl_id and mf_fld_id.
 */
package com.raltedor.includes.fld;

import android.database.Cursor;

import com.raltedor.includes.TableDb;
import com.raltedor.includes.database.SqlFactory;

public class ModelsFieldsDb extends TableDb {

    private static ModelsFieldsDb INSTANCE;

    public static ModelsFieldsDb getInstance() {
        if (ModelsFieldsDb.INSTANCE == null) {
            ModelsFieldsDb.INSTANCE = new ModelsFieldsDb();
        }
        return ModelsFieldsDb.INSTANCE;
    }

    public ModelsFieldsDb(){
        this.table_name = "fld_model_fields";
        this.col_obj_1 = "mf_mdl_id";
        this.col_obj_2 = "mf_fld_id";
    }

    /**
     * An mdl_id of 0 or less returns the links of every model. Rows come in mf_fld_pos order, and
     * links whose field has no row in fld_fields are dropped by the join.
     */
    public Cursor get(int mdl_id){
        String sql = "";
        sql += "select mf_mdl_id as mdl_id, mf_fld_id as fld_id, fld_name, fld_type_id as fld_type ";
        sql += "from fld_model_fields ";
        sql += "join fld_fields on fld_id=mf_fld_id ";
        sql += "where 1 ";

        if(mdl_id > 0) sql += " and mf_mdl_id = " + mdl_id + " ";

        sql += "order by mf_fld_pos asc ";

        return SqlFactory.query(sql);

    }
}
