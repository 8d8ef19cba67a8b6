/*
 * Keeps the links between reports and objects in rp_report_objects, a table keyed on five columns:
 * report id, class id and three object ids. upd_row, add_row and del_row each build their where
 * clause from those five values read out of the ContentValues, so callers must put all five in.
 * add_row first checks whether the key exists and turns into an update if it does, so it acts as
 * an insert-or-update. This class does not extend TableDb; it holds its own table name and
 * singleton.
 */
package com.raltedor.includes.reports;

import android.content.ContentValues;
import android.database.Cursor;

import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Tools;

import java.util.List;

/**
 * Objets associés aux rapports
 *
 */

public class ReportObjectsDb {

    // #### Variables de base
    private static ReportObjectsDb INSTANCE = null;
    private String table_name = "rp_report_objects";

    // #### Constructeurs
    public static ReportObjectsDb getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ReportObjectsDb();
        }
        return INSTANCE;
    }


    // ##### Méthodes de base
    // #######################################################

    // Mise à jour d'une ligne
    public int upd_row(ContentValues values) {
        // The key is read back from values, which is also the SET list, so the key columns are
        // rewritten with their own values; a key missing from values is appended as the text null,
        // and a comparison with null matches no row.
        String where = " rpro_rpr_id ="   + values.getAsInteger("rpro_rpr_id");
        where += " and rpro_cls_id ="     + values.getAsInteger("rpro_cls_id");
        where += " and rpro_obj_id_0 ="   + values.getAsInteger("rpro_obj_id_0");
        where += " and rpro_obj_id_1 ="   + values.getAsInteger("rpro_obj_id_1");
        where += " and rpro_obj_id_2 ="   + values.getAsInteger("rpro_obj_id_2");
        // Only -1 from SqlFactory.update counts as failure; any other result, including zero rows
        // changed, returns 1.
        if (SqlFactory.update(table_name, values, where) == -1) {
            return -1;
        }
        Tools.verbose("Mise à jour " + table_name + " " + values.getAsString("rpro_rpr_id") + " " + values.getAsInteger("rpro_cls_id") + " " + values.getAsInteger("rpro_obj_id_0") + " " + values.getAsInteger("rpro_obj_id_1") + " " + values.getAsInteger("rpro_obj_id_2"));
        return 1;

    }

    // Ajout d'une ligne
    public int add_row(ContentValues values) {
        // Vérification d'existence d'une ligne
        // La clé de rp_report_objects c'est rpro_rpr_id + rpro_cls_id + rpro_obj_id_0 + rpro_obj_id_1 + rpro_obj_id_2
        String s_sql = "select 1 from " + table_name + " where rpro_rpr_id =" + values.getAsInteger("rpro_rpr_id");
        s_sql += " and rpro_cls_id =" + values.getAsInteger("rpro_cls_id");
        s_sql += " and rpro_obj_id_0 =" + values.getAsInteger("rpro_obj_id_0");
        s_sql += " and rpro_obj_id_1 =" + values.getAsInteger("rpro_obj_id_1");
        s_sql += " and rpro_obj_id_2 =" + values.getAsInteger("rpro_obj_id_2");
        // Exécution de la requete de test avec comptage du nb de lignes
        Cursor cursor = SqlFactory.query(s_sql);
        // The count is used only as an existence test, and the cursor is closed before branching
        // so neither path leaves it open.
        int c = cursor.getCount();
        cursor.close();
        if (c > 0) {
            // On an existing key the result is upd_row's 1 or -1, not a row id.
            return upd_row(values);
        }
        // Ajout
        long insert_rowid = SqlFactory.insert(table_name, values);
        if (insert_rowid == -1) {
            return -1;
        }
        Tools.verbose("Ajout " + table_name + " " + values.getAsString("rpro_rpr_id") + " " + values.getAsInteger("rpro_cls_id") + " " + values.getAsInteger("rpro_obj_id_0") + " " + values.getAsInteger("rpro_obj_id_1") + " " + values.getAsInteger("rpro_obj_id_2"));
        // On a new key the long row id from insert is narrowed to int; -1 from insert is passed on
        // as failure.
        return (int) insert_rowid;
    }


    // Suppression d'une ligne
    public Boolean del_row(ContentValues values) {
        // Deletes only the row matching all five key values; the result of SqlFactory.sql is not
        // checked, so true comes back unless it throws.
        String s_sql = "delete from " + table_name + " where rpro_rpr_id =" + values.getAsInteger("rpro_rpr_id");
        s_sql += " and rpro_cls_id =" + values.getAsInteger("rpro_cls_id");
        s_sql += " and rpro_obj_id_0 =" + values.getAsInteger("rpro_obj_id_0");
        s_sql += " and rpro_obj_id_1 =" + values.getAsInteger("rpro_obj_id_1");
        s_sql += " and rpro_obj_id_2 =" + values.getAsInteger("rpro_obj_id_2");
        SqlFactory.sql(s_sql);
        Tools.verbose("Suppression " + table_name + " " + values.getAsString("rpro_rpr_id") + " " + values.getAsInteger("rpro_cls_id") + " " + values.getAsInteger("rpro_obj_id_0") + " " + values.getAsInteger("rpro_obj_id_1") + " " + values.getAsInteger("rpro_obj_id_2"));
        return true;
    }

    // Suppression de toutes les lignes d'un rapport
    public Boolean del(int rpr_id) {
        // Uses the report id alone, so every link of that report goes; an rpr_id of 0 is not a
        // wildcard here, unlike in get.
        String s_sql = "delete from " + table_name + " where rpro_rpr_id =" + rpr_id;
        SqlFactory.sql(s_sql);
        return true;
    }

    // ##### Get
    // #######################################################

    // Lecture des objets liés à un rapport
    public List<FdvContentValues> get(int rpr_id) {
        String result_str = "";
        result_str  = result_str + "select  ";
        result_str  = result_str + "    rpro_rpr_id as rpr_id, rpro_cls_id as cls_id, rpro_obj_id_0 as obj_id_0, rpro_obj_id_1 as obj_id_1, rpro_obj_id_2 as obj_id_2 ";
        result_str  = result_str + "from rp_report_objects ";
        // An rpr_id of 0 or below leaves the filter off and lists the links of all reports.
        result_str  = result_str + "where 1 ";
        // Where supplémentaires
        if (rpr_id > 0) {
            result_str  = result_str + "and rpro_rpr_id=" + rpr_id + " ";
        }
        return SqlFactory.queryList(result_str);
    }

}
