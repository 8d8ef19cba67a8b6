/*
 * Reads report types from rp_report_types, either one by id or all of them, ordered by their
 * rpt_rtg_id group. The class id and key column are set for the TableDb base, and one instance is
 * shared through getInstance.
 */
package com.raltedor.includes.reports;

import com.raltedor.includes.TableDb;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.tools.FdvContentValues;

import java.util.List;

/**
 * Types des rapports
 *
 */

public class ReportTypesDb extends TableDb {

    // #### Variables de base
    private static ReportTypesDb INSTANCE = null;

    // #### Constructeurs
    public ReportTypesDb() {

        // Paramètres de base
        cls_id           = 86;
        table_name       = "rp_report_types";
        col_obj_1        = "rpt_id";

    }
    public static ReportTypesDb getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ReportTypesDb();
        }
        return INSTANCE;
    }

    // ##### Get & Set Def
    // #######################################################

    // Lecture des types de rapports
    public List<FdvContentValues> get() {
        // Passing 0 skips the id filter, so every type is listed.
        return get(0);
    }

    // Lecture d'un type de rapport
    public List<FdvContentValues> get(int rpt_id) {
        String result_str = "";
        result_str  = result_str + "select rpt_id as id, rpt_name as name, rpt_rtg_id as rtg_id ";
        result_str  = result_str + "from rp_report_types ";
        result_str  = result_str + "where 1 ";
        // Where supplémentaires
        if (rpt_id > 0) {
            result_str  = result_str + " and rpt_id=" + rpt_id;
        }
        // ifnull turns a missing group into 99, so types without a group sort after those with a
        // group below 99; groups 2, null, 1 come out as 1, 2, null.
        result_str  = result_str + " order by ifnull(rpt_rtg_id,99) asc ";
        return SqlFactory.queryList(result_str);
    }

}
