/*
 * Reads rows of site_bank_details and moves a record from one bnk_id to another. get builds an
 * aliased select and filters by bank id and owner user id when they are positive. switch_id does
 * the move as numbered steps and saves its progress in SyncDb after each one, so a call made after
 * an exception starts again at the saved step. The owning user is masked in gu_users while the
 * move runs and unmasked at the end.
 */
package com.raltedor.includes.other;

import android.content.ContentValues;
import android.database.Cursor;

import com.raltedor.includes.TableDb;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.tools.Tools;
import com.raltedor.includes.users.UsersDb;

public class SiteBankDetailsDb extends TableDb{

    private static SiteBankDetailsDb INSTANCE = null;

    /**
     * Sets the TableDb fields; cls_id 85 keys the SyncDb switch records and the sync rows that
     * switch_id updates.
     */
    public SiteBankDetailsDb() {
        table_name = "site_bank_details";
        col_obj_1 = "bnk_id";
        is_editable = true;
        cls_id = 85;
    }

    public static SiteBankDetailsDb getInstance() {
        if (INSTANCE == null)
            INSTANCE = new SiteBankDetailsDb();
        return INSTANCE;
    }

    public Cursor get(int bnk_id) {
        return get(bnk_id, 0);
    }

    /**
     * Zero or negative ids add no filter, so get(0, 0) returns every row; "where 1" lets each
     * optional filter start with "and".
     */
    public Cursor get(int bnk_id, int usr_id) {
        String sql = "";
        sql += "select ";
        sql += "   bnk_id as id, bnk_usr_id as usr_id, bnk_name as 'name', bnk_rib_code_bank as rib_code_bank, bnk_rib_counter as rib_counter, ";
        sql += "   bnk_rib_account as rib_account, bnk_rib_key as rib_key, bnk_iban as iban, bnk_bic as bic, ";
        sql += "   bnk_structure_type as structure_type, bnk_agency_name as agency_name, ";
        sql += "   bnk_address1 as address1, bnk_address2 as address2, bnk_zipcode as zipcode, bnk_city as city, bnk_country_code as country_code, ";
        sql += "   bnk_comments as comments ";
        sql += "from site_bank_details ";
        sql += "where 1 ";
        if (bnk_id > 0)
            sql += " and bnk_id=" + bnk_id;
        if (usr_id > 0)
            sql += " and bnk_usr_id=" + usr_id;

        Cursor cursor = SqlFactory.query(sql);
        return cursor;
    }

    /**
     * Steps by status: -1 creates the switch record, 0 masks the user, 1 clears the target id, 2
     * repoints gu_users.usr_bnk_id, 3 changes the primary key, 4 repoints sync rows. Each block
     * checks the current value and then advances it, so one call runs the remaining blocks in
     * order and a rerun skips the finished ones. Returns true or throws.
     */
    public Boolean switch_id(int old_bnk_id, int new_bnk_id) throws Exception {

        // Same id: nothing to move, and no switch record is created.
        if (old_bnk_id == new_bnk_id)
            return true;

        Tools.verbose("Sync switch old_bnk_id " + old_bnk_id + " - new_bnk_id " + new_bnk_id + " start");

        // Étape du switch en cours (-1 : aucune)
        int status = SyncDb.getInstance().get_switch_action(cls_id, old_bnk_id, 0, 0);
        // The owner is read while old_bnk_id still exists, for the mask at step 0.
        int usr_id = SqlFactory.scalarInt("select bnk_usr_id from site_bank_details where bnk_id=" + old_bnk_id);

        // On crée l'enregistrement dans sync
        if (status == -1) {
            SyncDb.getInstance().set_switch(cls_id, old_bnk_id, 0, 0, new_bnk_id, 0, 0, false);
            // Only the local counter moves here, so the step-0 block runs in this same call.
            status++;
        }

        // On lock l'utilisateur en écriture sur cet User !
        if (status == 0) {
            SqlFactory.sql("update gu_users set usr_is_mask=1 where usr_id=" + usr_id);
            SyncDb.getInstance().set_switch_action(cls_id, old_bnk_id, 0, 0, ++status);
        }

        // Si new_id est déjà pris, on le déplace d'abord vers un ID disponible
        if (status == 1) {

            // Si new_id exists
            Cursor site_bank_details = get(new_bnk_id);
            try {
            if (site_bank_details != null && site_bank_details.getCount() > 0) {
                // Si lock alors retour
                int new_usr_id = SqlFactory.scalarInt("select bnk_usr_id from site_bank_details where bnk_id=" + new_bnk_id);
                if (new_usr_id > 0 && UsersDb.getInstance().islock(new_usr_id))
                    throw new Exception("Lock users sur new_id");
                // Alors on switch nouvel ID avec un ID disponible
                switch_id(new_bnk_id, SqlFactory.scalarInt("select max(bnk_id) from " + table_name) + 1);
            }
            } finally {
                site_bank_details.close();
            }
            SyncDb.getInstance().set_switch_action(cls_id, old_bnk_id, 0, 0, ++status);
        }

        // usr_bnk_id de la table users
        if (status == 2) {
            ContentValues args = new ContentValues();
            args.put("usr_bnk_id", new_bnk_id);
            SqlFactory.update("gu_users", args, "usr_bnk_id = " + old_bnk_id);
            SyncDb.getInstance().set_switch_action(cls_id, old_bnk_id, 0, 0, ++status);
            Tools.verbose("Sync switch old_bnk_id " + old_bnk_id + " - new_bnk_id " + new_bnk_id + " gu_users");
        }

        // id de la table sinon car PK
        if (status == 3) {
            ContentValues args = new ContentValues();
            args.put("bnk_id", new_bnk_id);
            // Exactly one row must change; otherwise it throws and the saved status stays at 3.
            if (SqlFactory.update(table_name, args, "bnk_id = " + old_bnk_id) != 1)
                throw new Exception("Erreur de changement dans la table " + table_name);
            SyncDb.getInstance().set_switch_action(cls_id, old_bnk_id, 0, 0, ++status);
        }

        // The owner is read again from the row now at new_bnk_id, to unmask after the move; if no
        // row is found it throws before unmasking.
        Cursor cursor = SqlFactory.query("select bnk_usr_id as usr_id from " + table_name + " where bnk_id=" + new_bnk_id);
        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null)
                cursor.close();
            throw new Exception("Erreur de récupération");
        }
        cursor.moveToFirst();
        int cursor_usr_id = cursor.getInt(cursor.getColumnIndex("usr_id"));
        cursor.close();

        // sync parent id
        if (status == 4) {
            try {
                ContentValues args = new ContentValues();
                args.put("sync_obj_0", new_bnk_id);
                // Sync rows of this class that pointed at the old id now point at the new one.
                SqlFactory.update("sync", args, "sync_cls_id=" + cls_id + " and sync_obj_0 = " + old_bnk_id);
            } catch (Exception ex) {
                throw new Exception("Erreur de changement dans la table de sync : " + ex.getMessage());
            }
            SyncDb.getInstance().set_switch_action(cls_id, old_bnk_id, 0, 0, ++status);
        }

        // On délock
        SyncDb.getInstance().set_switch_action(cls_id, old_bnk_id, 0, 0, -1);
        SqlFactory.sql("update gu_users set usr_is_mask=0 where usr_id=" + cursor_usr_id);

        Tools.verbose("Sync switch old_bnk_id " + old_bnk_id + " - new_bnk_id " + new_bnk_id + " end");

        return true;
    }
}
