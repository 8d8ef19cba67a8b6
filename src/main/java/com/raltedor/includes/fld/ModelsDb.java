/*
 * Queries form models in fld_models and the choice lists used by their fields. The singleton sets
 * the inherited TableDb to this table and its mdl_id key. get lists models, and getListValues
 * returns a field's restricted values as name and id rows, with translated names when Const.YUTO
 * is set.
 */
package com.raltedor.includes.fld;

import android.database.Cursor;

import com.raltedor.includes.Const;
import com.raltedor.includes.TableDb;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.tools.FdvContentValues;

import java.util.List;
import java.util.Locale;

public class ModelsDb extends TableDb {

    private static ModelsDb INSTANCE;

    public static ModelsDb getInstance() {
        if (ModelsDb.INSTANCE == null) {
            ModelsDb.INSTANCE = new ModelsDb();
        }
        return ModelsDb.INSTANCE;
    }

    public ModelsDb(){
        this.table_name = "fld_models";
        this.col_obj_1 = "mdl_id";
    }

    /**
     * Each filter is skipped when it is 0 or less, so get(0, 0) returns all models. No order by is
     * applied.
     */
    public Cursor get(int mdl_id, int cls_id){
        String sql = "";
        sql += "SELECT mdl_id as id, ";
        sql += "mdl_name as name, ";
        sql += "mdl_pos as pos ";
        sql += "FROM fld_models ";
        sql += "WHERE 1 ";

        if(mdl_id > 0) sql += " AND mdl_id = " + mdl_id;
        if(cls_id > 0) sql += " AND mdl_cls_id = " + cls_id;


        return SqlFactory.query(sql);

    }

    public List<FdvContentValues> getListValues(int fld_id){
        String sql = "";
        // Without Const.YUTO, the base names are returned in val_pos order.
        if(!Const.YUTO) {
            sql += "";
            sql += "select val_name as name, ";
            sql += "val_id as id ";
            sql += "from fld_restricted_values ";
            sql += "WHERE 1 ";
            sql += "AND val_fld_id = " + fld_id;
            sql += " ORDER BY val_pos ASC ";
        }else {
            sql += "";
            // Takes the translation for the full Locale.getDefault() string and falls back to
            // val_name when vlg_name is null. The inner join leaves out values that have no
            // translation row for that locale.
            sql += "select ifnull(vlg_name, val_name) as name, ";
            sql += "val_id as id ";
            sql += "from fld_restricted_values ";
            sql += "join fld_restricted_values_translates on val_id = vlg_val_id and vlg_lng_code = '" + Locale.getDefault() + "' ";
            sql += "WHERE 1 ";
            sql += "AND val_fld_id = " + fld_id;
            sql += " ORDER BY val_pos ASC ";
        }

        return SqlFactory.queryList(sql);
    }

}
