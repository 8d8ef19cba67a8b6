/*
 * Reads the notes recorded on a report, each joined to its note definition so the note name comes
 * back with the value and comments. One shared instance comes from getInstance, and the built
 * query text goes to SqlFactory.queryList.
 */
package com.raltedor.includes.reports;

import com.raltedor.includes.TableDb;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.tools.FdvContentValues;

import java.util.List;

/**
 * Détail des notes du rapport
 *
 */

public class ReportNotesDb extends TableDb {

    // #### Variables de base
    private static ReportNotesDb INSTANCE = null;

    // #### Constructeurs
    public ReportNotesDb() {

        // Paramètres de base
        table_name       = "rp_report_notes";
        // Two key columns are named here, the report id and the note-definition id, for the
        // TableDb base class.
        col_obj_1        = "rprn_rpr_id";
        col_obj_2        = "rprn_rptn_id";

    }
    public static ReportNotesDb getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ReportNotesDb();
        }
        return INSTANCE;
    }


    // ##### Get
    // #######################################################

    // Lecture des notes d'un rapport
    public List<FdvContentValues> get(int rpr_id) {
        String result_str = "";
        result_str  = result_str + "select rprn_rptn_id as id, rptn_name as name, rprn_value as value, rprn_comments as comments ";
        result_str  = result_str + "from rp_report_notes ";
        // Inner join: a note whose rprn_rptn_id has no matching definition is left out of the
        // result.
        result_str  = result_str + "join rp_report_type_notes on rptn_id=rprn_rptn_id ";
        // "where 1" is always true in SQLite, so the optional filter can simply start with "and";
        // an rpr_id of 0 or below leaves it off and returns the notes of every report.
        result_str  = result_str + "where 1 ";
        // Where supplémentaires
        if (rpr_id > 0) {
            result_str  = result_str + "and rprn_rpr_id=" + rpr_id + " ";
        }
        return SqlFactory.queryList(result_str);
    }

}
