package com.raltedor.includes.reports;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import com.raltedor.includes.TableDb;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.other.SyncDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Tools;

import java.util.List;

/**
 * Gestion des rapports (rp_reports)
 *
 */

public class ReportsDb extends TableDb {

    // #### Variables de base
    private static ReportsDb INSTANCE = null;

    // #### Constructeurs
    public ReportsDb( ) {

        // Paramètres de base
        cls_id           = 87;
        is_editable      = true;
        table_name       = "rp_reports";
        col_obj_1        = "rpr_id";

    }
    public static ReportsDb getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ReportsDb();
        }
        return INSTANCE;
    }

    // ##### Get & Set Def
    // #######################################################

    // Lecture d'une liste de rapports
    public List<FdvContentValues> get(int rpr_id) {
        // A single id goes through the Bundle form. An id of 0 or less lists every report, newest
        // first, with no paging.
        Bundle sr_param = new Bundle();
        sr_param.putInt("id", rpr_id);
        return get(sr_param);
    }

    // Lecture d'une liste de rapports
    public List<FdvContentValues> get(Bundle sr_param)    {

        String s_result;
        String s_filter             = "";
        String s_report_filter      = "";

        // #### Paramètres
        // Filtres supplémentaires
        // Sur l'id du rapport
        if ((sr_param.containsKey(("id"))) && (sr_param.getInt("id") > 0)) {
            s_filter = s_filter + " and rpr_id = " + sr_param.getInt("id");
        }
        // Sur le commercial
        if ((sr_param.containsKey(("usr_id"))) && (sr_param.getInt("usr_id") > 0)) {
            s_filter = s_filter + " and rpr_usr_id = " + sr_param.getInt("usr_id");
            // The user filter is also added to the last_report subquery under the alias sr. The
            // latest report per type is then taken among this user's reports only.
            s_report_filter = s_report_filter + " and sr.rpr_usr_id = " + sr_param.getInt("usr_id");
        }

        // ##### Exécution
        // Requete de selection
        s_result  = " ";
        s_result  = s_result + "select ";
        if ((sr_param.containsKey("ago")) && (sr_param.getBoolean("ago"))) {
            // ago is the age in days and can be fractional, e.g. 1.5 for a report created 36 hours
            // ago. It comes first, so its trailing comma is needed.
            s_result = s_result + " julianday('now') - julianday(rpr_date_created) as ago, ";
        }
        s_result  = s_result + "    rpr_id as _id, rpr_id as id, rpr_comments as comments, rpr_date_created as date_created, ";
        s_result  = s_result + "    rpr_usr_id as usr_id, rpr_author_id as author_id, rpt_name as type_name, rpt_id as type_id, ";
        s_result  = s_result + "    rpr_author_name as author_name ";
        s_result  = s_result + "from rp_reports r1 ";
        s_result  = s_result + "join rp_report_types on rpt_id=rpr_rpt_id ";
        if ((sr_param.containsKey("last_report")) && (sr_param.getBoolean("last_report"))) {
            // last_report keeps, for each type, only the reports whose creation date equals the
            // latest one of that type. Reports tied on that date all stay.
            s_result = s_result + "join ( select max(sr.rpr_date_created) as date, sr.rpr_rpt_id as type from rp_reports sr where 1 " + s_report_filter + " group by rpr_rpt_id ) r2 on r2.date=r1.rpr_date_created and r2.type=r1.rpr_rpt_id ";
        }
        s_result  = s_result + "where 1 " + s_filter;

        // Ordonancement
        s_result  = s_result + " order by rpr_date_created desc ";

        // Pagination
        if (sr_param.getInt("page") > 0) {
            // page takes precedence over offset and limit. It is 1-based with 40 rows per page, so
            // page 3 gives "limit 80, 40". Bundle.getInt returns 0 for a missing key, so an absent
            // page falls through.
            s_result  = s_result + " limit " + (40 * (Integer.valueOf(sr_param.getInt("page")) - 1)) + ", " + 40;
        } else if ((sr_param.getInt("offset") >= 0) && (sr_param.getInt("limit") > 0)) {
            // offset and limit apply only when limit is positive. A missing offset reads as 0.
            s_result = s_result + " limit " + sr_param.getInt("offset") + ", " + sr_param.getInt("limit");
        }

        // Exécution de la requete
        return SqlFactory.queryList(s_result);

    }

    // ##### Switch d'un ID en cas de collision lors de la synchro
    // #########################################################
    // On switch en relatif le rpr_id
    public Boolean switch_id(int old_rpr_id, int new_rpr_id) throws Exception {

        // Vérification des ID
        if (old_rpr_id == new_rpr_id) {
            // Nothing to move when both ids are the same.
            return true;
        }

        // Controle Assez critique donc on y va prudemment !!!
        Tools.verbose("Sync switch old_rpr_id " + old_rpr_id + " - new_rpr_id " + new_rpr_id + " start");

        // Recherche d'un flag sur le controle de sync
        int pos = SyncDb.getInstance().get_switch_action(cls_id, old_rpr_id, 0, 0);
        // Steps: 0 frees the target id, 1 and 2 move the notes and objects, 3 renames the report,
        // 4 rewrites the sync entries. A stored position resumes at that step, and -1 starts at
        // step 0.
        if (pos == -1) {
            // Aucun controle en cours : on part de la première étape
            pos++;
        }

        if (pos == 0) {
            // Switch de l'enregistrement
            // On controle si l'id existe déjà
            List<FdvContentValues> list_def = get(new_rpr_id);
            // If the target id is taken, its occupant is first switched to one past the current
            // maximum. For example, a max of 57 moves it to 58.
            if ((list_def != null) && (list_def.size() > 0)) {
                // L'id cible est occupé : on le déplace d'abord
                switch_id(
                        new_rpr_id,
                        SqlFactory.scalarInt("select max(rpr_id) from " + table_name) + 1
                );
            }
            // Etape suivante
            SyncDb.getInstance().set_switch_action(cls_id, old_rpr_id, 0, 0, pos + 1);
            pos++;
        }

        if (pos == 1) {
            // On met à jour dans rp_report_notes
            ContentValues values = new ContentValues();
            values.put("rprn_rpr_id", new_rpr_id);
            // A failed update throws with the stored position unchanged, so a later call retries
            // this same step.
            if (SqlFactory.update("rp_report_notes", values, "rprn_rpr_id = " + old_rpr_id) == -1) {
                throw new Exception("Erreur de switch dans la table " + "rp_report_notes");
            }
            // Etape suivante
            SyncDb.getInstance().set_switch_action(cls_id, old_rpr_id, 0, 0, pos + 1);
            pos++;
        }

        if (pos == 2) {
            // On met à jour dans rp_report_objects
            ContentValues values = new ContentValues();
            values.put("rpro_rpr_id", new_rpr_id);
            if (SqlFactory.update("rp_report_objects", values, "rpro_rpr_id = " + old_rpr_id) == -1) {
                throw new Exception("Erreur de switch dans la table " + "rp_report_objects");
            }
            // Etape suivante
            SyncDb.getInstance().set_switch_action(cls_id, old_rpr_id, 0, 0, pos + 1);
            pos++;
        }

        if (pos == 3) {
            // On met à jour dans rp_reports
            ContentValues values = new ContentValues();
            values.put("rpr_id", new_rpr_id);
            // The report row is renamed only after its notes and objects already point to the new
            // id.
            if (SqlFactory.update(table_name, values, "rpr_id = " + old_rpr_id) == -1) {
                throw new Exception("Erreur de switch dans la table " + table_name);
            }
            // Etape suivante
            SyncDb.getInstance().set_switch_action(cls_id, old_rpr_id, 0, 0, pos + 1);
            pos++;
        }

        // Vérification du changement d'ID
        Cursor cursor = SqlFactory.query("select rpr_id as id from " + table_name + " where rpr_id=" + new_rpr_id);
        // This check runs on every call, including resumed ones. If no report carries the new id,
        // it throws and leaves the stored position as it was.
        if ((cursor == null) || (cursor.getCount() == 0)) {
            if (cursor != null) {
                cursor.close();
            }
            throw new Exception("Erreur de récupération");
        } else {
            cursor.moveToFirst();
        }

        if (pos == 4) {
            // L'id a été modifié on switch la table de sync
            try {
                ContentValues values = new ContentValues();
                values.put("sync_obj_0", new_rpr_id);
                // Only sync rows of this class whose first object id is the old id are rewritten.
                SqlFactory.update("sync", values, "sync_cls_id=" + cls_id + " and sync_obj_0 = " + old_rpr_id);
            } catch (Exception e) {
                cursor.close();
                throw new Exception("Erreur de switch dans la table de sync : " + e.getMessage());
            }
            // Etape suivante
            SyncDb.getInstance().set_switch_action(cls_id, old_rpr_id, 0, 0, pos + 1);
        }

        // Fin controle
        SyncDb.getInstance().set_switch_action(cls_id, old_rpr_id, 0, 0, -1);
        Tools.verbose("Sync switch old_rpr_id " + old_rpr_id + " - new_rpr_id " + new_rpr_id + " end");
        cursor.close();

        return true;

    }


}
