package com.raltedor.includes.reports;

import android.content.ContentValues;
import android.database.Cursor;

import com.raltedor.includes.TableDb;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.other.SyncDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Tools;

import java.util.List;

/**
 * Gestion des checkins (rp_checkin)
 *
 */

public class CheckInDb extends TableDb {

    // #### Variables de base
    private static CheckInDb INSTANCE = null;

    // #### Constructeurs
    public CheckInDb( ) {

        // Paramètres de base
        cls_id           = 112;
        is_editable      = true;
        table_name       = "rp_checkin";
        col_obj_1        = "rck_id";

    }
    /**
     * Created on the first call and reused by every later call.
     */
    public static CheckInDb getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CheckInDb();
        }
        return INSTANCE;
    }

    // ##### Get & Set Def
    // #######################################################

    // Lecture d'un checkin
    public FdvContentValues get_single(int rck_id) {
        // An id of 0 or less drops the filter, so this would return the first row of the whole
        // table. Returns null when nothing matches.
        List<FdvContentValues> list_def = get(rck_id);
        if (list_def.size() > 0) {
            return list_def.get(0);
        } else {
            return null;
        }
    }

    // Lecture d'une liste de checkins
    public List<FdvContentValues> get(int rck_id) {
        String result_str = "";
        result_str  = result_str + "select rck_id as id, rck_usr_id as usr_id, rck_author_id as author_id, rck_date_start as date_start_en, ";
        result_str  = result_str + "    rck_date_end as date_end_en, rck_latitude as latitude, rck_longitude as longitude, rck_confirmed as confirmed, ";
        result_str  = result_str + "    rck_date_created as date_created_en ";
        result_str  = result_str + "from rp_checkin ";
        // "where 1" is always true, so each optional filter can be appended as " and ..." without
        // tracking whether it is the first. An id of 0 or less returns every checkin.
        result_str  = result_str + "where 1 ";
        // Where supplémentaires
        if (rck_id > 0) {
            result_str  = result_str + " and rck_id = " + rck_id;
        }
        return SqlFactory.queryList(result_str);
    }

    // Confirmation checkin
    public boolean setConfirmed(int rck_id, int rck_confirmed) {

        // Non-positive ids are rejected without touching the table.
        if (rck_id <= 0) {
            return false;
        }

        // Paramètres
        ContentValues values = new ContentValues();
        values.put("rck_id", rck_id);
        values.put("rck_confirmed", rck_confirmed);

        // True only when upd_row reports exactly one row.
        if (upd_row(values) == 1) {
            return true;
        } else {
            return false;
        }

    }

    // ##### Switch d'un ID en cas de collision lors de la synchro
    // #########################################################
    // On switch en relatif le rck_id
    public Boolean switch_id(int old_rck_id, int new_rck_id) throws Exception {

        // Vérification des ID
        if (old_rck_id == new_rck_id) {
            // Nothing to move when both ids are the same.
            return true;
        }

        // Controle Assez critique donc on y va prudemment !!!
        Tools.verbose("Sync switch old_rck_id " + old_rck_id + " - new_rck_id " + new_rck_id + " start");

        // Recherche d'un flag sur le controle de sync
        int pos = SyncDb.getInstance().get_switch_action(cls_id, old_rck_id, 0, 0);
        // The switch runs in stored steps: 0 frees the target id, 1 renames the checkin, 2
        // rewrites the sync entries. A stored position resumes at that step. -1 means no switch is
        // in progress, so a flag is created and the switch starts at step 0.
        if (pos == -1) {
            // Aucun controle en cours : création du flag de switch
            SyncDb.getInstance().set_switch(cls_id, old_rck_id, 0, 0, new_rck_id, 0, 0, false);
            pos++;
        }

        if (pos == 0) {
            // Switch de l'enregistrement
            // On controle si l'id existe déjà
            List<FdvContentValues> list_def = get(new_rck_id);
            // If the target id is taken, its occupant is first switched to one past the current
            // maximum. For example, a max of 57 moves it to 58. That inner switch keeps its own
            // steps under the occupant's id.
            if ((list_def != null) && (list_def.size() > 0)) {
                // L'id cible est occupé : on le déplace d'abord
                switch_id(
                        new_rck_id,
                        SqlFactory.scalarInt("select max(rck_id) from " + table_name) + 1
                );
            }
            // Etape suivante
            SyncDb.getInstance().set_switch_action(cls_id, old_rck_id, 0, 0, pos + 1);
            pos++;
        }

        if (pos == 1) {
            // On met à jour dans rp_checkin
            ContentValues values = new ContentValues();
            values.put("rck_id", new_rck_id);
            // A failed update throws while the stored position is still 1, so a later call retries
            // this step.
            if (SqlFactory.update("rp_checkin", values, "rck_id = " + old_rck_id) == -1) {
                throw new Exception("Erreur de switch dans la table " + "rp_checkin");
            }
            // Etape suivante
            SyncDb.getInstance().set_switch_action(cls_id, old_rck_id, 0, 0, pos + 1);
            pos++;
        }

        // Vérification du changement d'ID
        Cursor cursor = SqlFactory.query("select rck_id as id from " + table_name + " where rck_id=" + new_rck_id);
        // This check runs on every call, including resumed ones. If no row carries the new id, it
        // throws and leaves the stored position as it was.
        if ((cursor == null) || (cursor.getCount() == 0)) {
            if (cursor != null) {
                cursor.close();
            }
            throw new Exception("Erreur de récupération");
        } else {
            cursor.moveToFirst();
        }

        if (pos == 2) {
            // L'id a été modifié on switch la table de sync
            try {
                ContentValues values = new ContentValues();
                values.put("sync_obj_0", new_rck_id);
                // Only sync rows of this class whose first object id is the old id are rewritten.
                SqlFactory.update("sync", values, "sync_cls_id=" + cls_id + " and sync_obj_0 = " + old_rck_id);
            } catch (Exception e) {
                cursor.close();
                throw new Exception("Erreur de switch dans la table de sync : " + e.getMessage());
            }
            // Etape suivante
            SyncDb.getInstance().set_switch_action(cls_id, old_rck_id, 0, 0, pos + 1);
        }

        // Fin controle
        SyncDb.getInstance().set_switch_action(cls_id, old_rck_id, 0, 0, -1);
        Tools.verbose("Sync switch old_rck_id " + old_rck_id + " - new_rck_id " + new_rck_id + " end");
        cursor.close();

        return true;

    }

}
