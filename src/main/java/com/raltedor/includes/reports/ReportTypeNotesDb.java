package com.raltedor.includes.reports;

import com.raltedor.includes.TableDb;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.tools.FdvContentValues;

import java.util.List;

/**
 * Définition des notes sur les rapports
 *
 */

public class ReportTypeNotesDb extends TableDb {

    // #### Variables de base
    private static ReportTypeNotesDb INSTANCE = null;

    // #### Constructeurs
    public ReportTypeNotesDb() {

        // Paramètres de base
        table_name       = "rp_report_type_notes";
        col_obj_1        = "rptn_id";

    }
    /**
     * Created on the first call and reused by every later call.
     */
    public static ReportTypeNotesDb getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ReportTypeNotesDb();
        }
        return INSTANCE;
    }

    // ##### Get
    // #######################################################

    // Lecture d'une définition de note
    public List<FdvContentValues> get(int rptn_id) {
        // A type of 0 means no type filter.
        return get(rptn_id, 0);
    }

    // Lecture des définitions de notes, filtrées par note et/ou par type de rapport
    public List<FdvContentValues> get(int rptn_id, int rpt_id) {
        String result_str = "";
        result_str  = result_str + "select rptn_id as id, rptn_name as name, rptn_rpt_id as type_id ";
        result_str  = result_str + "from rp_report_type_notes ";
        result_str  = result_str + "where 1 ";
        // Where supplémentaires
        if (rptn_id > 0) {
            // Each filter applies only when it is positive. Both filters combine with and, and
            // passing 0 for both returns every definition.
            result_str  = result_str + " and rptn_id=" + rptn_id;
        }
        if (rpt_id > 0) {
            result_str  = result_str + " and rptn_rpt_id=" + rpt_id;
        }
        return SqlFactory.queryList(result_str);
    }
    
    // Suppression des notes associées à un type de rapport
    public Boolean del(int type_id) {
        String result_str = "";
        // Deletes every note definition of the type. Report notes that refer to them are left in
        // rp_report_notes.
        result_str  = result_str + "delete from rp_report_type_notes where rptn_rpt_id=" + type_id ;
        SqlFactory.sql(result_str);
        return true;
    }
    
}
