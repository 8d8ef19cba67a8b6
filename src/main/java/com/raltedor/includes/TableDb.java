/*
 * Base for table wrappers. A subclass sets the table name, up to three key columns, a class id and
 * flags, and inherits generic SQL operations keyed on those columns. add_row chooses update or
 * insert by checking whether the key exists. Inserts and updates are logged in SyncDb when the
 * table is editable, has a positive class id and no sync is running, and then refresh SearchDb
 * through setSearch. del_row logs the deletion in SyncDb, or cleans it there during a sync. Lock
 * helpers read and write an optional lock column, and getByParent lists key tuples for a first
 * key.
 */
package com.raltedor.includes;

import android.content.ContentValues;
import android.database.Cursor;

import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.other.SearchDb;
import com.raltedor.includes.other.SyncDb;
import com.raltedor.includes.tools.CursorDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Tools;

import java.util.ArrayList;
import java.util.List;

public abstract class TableDb {
    protected String table_name;
    /**
     * Key columns in order; col_obj_2 and col_obj_3 are null for tables with fewer keys, and
     * queries add a filter only for a nonzero key value.
     */
    protected String col_obj_1;
    protected String col_obj_2;
    protected String col_obj_3;
    /**
     * Class id written to SyncDb and SearchDb; 0 or less turns off sync logging.
     */
    protected int cls_id;
    /**
     * Only editable tables with a positive cls_id record their changes in SyncDb.
     */
    protected Boolean is_editable = false;
    /**
     * When true, setSearch copies the search columns into SearchDb after each insert or update.
     */
    protected Boolean is_searchable = false;
    /**
     * Null turns off the lock helpers, which then return false, do nothing or return null.
     */
    protected String col_lock = null;
    /**
     * Column names that setSearch reads from the ContentValues.
     */
    protected String search_col_ref = "";
    protected String search_col_text_0 = "";
    protected String search_col_text_1 = "";
    protected String search_col_text_2 = "";
    protected String search_col_text_3 = "";
    protected String search_col_text_4 = "";

    public String getName(){
        return table_name;
    }

    public Boolean exists(int cle1) {
        return this.exists(cle1, 0);
    }

    public Boolean exists(int cle1, int cle2) {
        return this.exists(cle1, cle2, 0);
    }

    /**
     * A key of 0 adds no filter, so exists(5, 0, 0) matches any row whose first key is 5.
     */
    public Boolean exists(int cle1, int cle2, int cle3) {
        String req = " select 1  from " + table_name + " where " + col_obj_1 + " = " + cle1;
        if (cle2 != 0)
            req += " and " + col_obj_2 + " = " + cle2;
        if (cle3 != 0)
            req += " and " + col_obj_3 + " = " + cle3;

        return SqlFactory.scalarInt(req) > 0;
    }

    /**
     * Returns the new row id after an insert, -1 when the insert fails, or upd_row's 1 or -1 when
     * the key already exists.
     */
    public int add_row(ContentValues cv) {
        // Détection du type d'action à réaliser: insertion OU update OU erreur
        int p_col_obj_1 = 0, p_col_obj_2 = 0, p_col_obj_3 = 0;

        if (cv.getAsInteger(col_obj_1) != null)
            p_col_obj_1 = cv.getAsInteger(col_obj_1);
        if (cv.getAsInteger(col_obj_2) != null)
            p_col_obj_2 = cv.getAsInteger(col_obj_2);
        if (cv.getAsInteger(col_obj_3) != null)
            p_col_obj_3 = cv.getAsInteger(col_obj_3);

        // Ligne existante : mise à jour
        if (
                (col_obj_1 != null && col_obj_2 != null && col_obj_3 != null && this.exists(p_col_obj_1, p_col_obj_2, p_col_obj_3))
                        ||
                        (col_obj_1 != null && col_obj_2 != null && col_obj_3 == null && this.exists(p_col_obj_1, p_col_obj_2))
                        ||
                        (col_obj_1 != null && col_obj_2 == null && col_obj_3 == null && this.exists(p_col_obj_1))
        )
            return this.upd_row(cv);
        else {
            Tools.verbose("Insertion " + table_name + " : " + p_col_obj_1 + " - " + p_col_obj_2 + " - " + p_col_obj_3);
            // Insertion & récup de l'ID inséré
            long insert_id = SqlFactory.insert(table_name, cv);

            if (insert_id == -1) return -1;

            // During a sync, inserts are not logged back into SyncDb.
            if (!Tools.isSync()) {
                // Historiquage de l'ID inséré, 'a' = 1
                if (is_editable && cls_id > 0) {
                    // Sans clé fournie, on utilise l'ID inséré
                    if (p_col_obj_1 == 0 && p_col_obj_2 == 0 && p_col_obj_3 == 0)
                        p_col_obj_1 = (int) insert_id;

                    SyncDb.getInstance().add(cls_id, p_col_obj_1, p_col_obj_2, p_col_obj_3, 1);
                }
            }
            // Gets the keys as read from cv, with the insert id in place only when the logging
            // branch above ran.
            setSearch(p_col_obj_1, p_col_obj_2, p_col_obj_3, cv);

            return (int) insert_id;
        }
    }

    /**
     * col_obj_1 must be in cv because its value is unboxed to int; the other keys join the WHERE
     * only when present.
     */
    public int upd_row(ContentValues cv) {
        // Mise à jour
        int p_col_obj_1 = cv.getAsInteger(col_obj_1), p_col_obj_2 = 0, p_col_obj_3 = 0;
        String where = col_obj_1 + " = " + p_col_obj_1;

        if (cv.getAsInteger(col_obj_2) != null) {
            p_col_obj_2 = cv.getAsInteger(col_obj_2);
            where += " and " + col_obj_2 + " = " + p_col_obj_2;
        }
        if (cv.getAsInteger(col_obj_3) != null) {
            p_col_obj_3 = cv.getAsInteger(col_obj_3);
            where += " and " + col_obj_3 + " = " + p_col_obj_3;
        }

        // Checked first, so a missing row returns -1 and writes neither a sync nor a search entry.
        if (!this.exists(p_col_obj_1, p_col_obj_2, p_col_obj_3))
            return -1;


        Tools.verbose("Mise à jour " + table_name + " : " + p_col_obj_1 + " - " + p_col_obj_2 + " - " + p_col_obj_3);
        if (SqlFactory.update(table_name, cv, where) == -1)
            return -1;

        if (!Tools.isSync()) {
            // Historiquage de l'ID modifié, 'a' = 2
            if (is_editable && cls_id > 0)
                SyncDb.getInstance().add(cls_id, p_col_obj_1, p_col_obj_2, p_col_obj_3, 2);
        }

        setSearch(p_col_obj_1, p_col_obj_2, p_col_obj_3, cv);

        return 1;
    }

    public Boolean del_row(int cle1) {
        return this.del_row(cle1, 0);
    }

    public Boolean del_row(int cle1, int cle2) {
        return this.del_row(cle1, cle2, 0);
    }

    /**
     * Zero keys add no filter, so del_row(5) deletes every row whose first key is 5; success is
     * judged by re-running exists afterwards.
     */
    public Boolean del_row(int cle1, int cle2, int cle3) {
        // Recherche de l'élement à supprimer
        String req = " delete from " + table_name + " where " + col_obj_1 + " = " + cle1;
        if (cle2 != 0)
            req += " and " + col_obj_2 + " = " + cle2;
        if (cle3 != 0)
            req += " and " + col_obj_3 + " = " + cle3;

        Tools.verbose("Suppression " + table_name + " : " + cle1 + " - " + cle2 + " - " + cle3);
        SqlFactory.sql(req);

        if (this.exists(cle1, cle2, cle3))
            return false;
        else {
            // Historiquage de l'ID supprimé, 'a' = 3
            if (is_editable && cls_id > 0) {
                // Outside a sync the deletion is logged with action 3; during a sync SyncDb.clean
                // is called for the key instead.
                if (!Tools.isSync())
                    SyncDb.getInstance().add(cls_id, cle1, cle2, cle3, 3);
                else
                    SyncDb.getInstance().clean(cls_id, cle1, cle2, cle3);
            }

            return true;
        }
    }

    public Boolean islock(int cle1) {
        return this.islock(cle1, 0);
    }

    public Boolean islock(int cle1, int cle2) {
        return this.islock(cle1, cle2, 0);
    }

    /**
     * Without a lock column this returns false; otherwise it is true only when the value read
     * equals 1.
     */
    public Boolean islock(int cle1, int cle2, int cle3) {
        if (col_lock == null)
            return false;

        String req = "select " + col_lock + " from " + table_name + " where " + col_obj_1 + " = " + cle1;
        if (cle2 != 0)
            req += " and " + col_obj_2 + " = " + cle2;
        if (cle3 != 0)
            req += " and " + col_obj_3 + " = " + cle3;

        return SqlFactory.scalarInt(req, 0) == 1;
    }

    public void lock(int cle1, Boolean lock) {
        this.lock(cle1, 0, lock);
    }

    public void lock(int cle1, int cle2, Boolean lock) {
        this.lock(cle1, cle2, 0, lock);
    }

    /**
     * Sets the lock on every row matching the nonzero keys, so lock(7, true) on a composite-key
     * table locks all rows whose first key is 7.
     */
    public void lock(int cle1, int cle2, int cle3, Boolean lock) {
        if (col_lock == null)
            return;

        String req = "update " + table_name + " set " + col_lock + "=" + ((lock) ? 1 : 0) + " where " + col_obj_1 + " = " + cle1;
        if (cle2 != 0)
            req += " and " + col_obj_2 + " = " + cle2;
        if (cle3 != 0)
            req += " and " + col_obj_3 + " = " + cle3;

        SqlFactory.sql(req);
    }

    /**
     * Clears the lock on every row of the table.
     */
    public void unlockall() {
        if (col_lock == null)
            return;

        SqlFactory.sql("update "+table_name+" set "+col_lock+"=0");
    }

    /**
     * Gives only the first key column of each locked row.
     */
    public List<FdvContentValues> getAllLocked() {
        if (col_lock == null)
            return null;

        return  SqlFactory.queryList("select "+col_obj_1+" from "+table_name+" where "+col_lock+"=1");
    }

    /**
     * The keys of the rows whose first key is parent_id, as obj_0 to obj_2 (0 for a column the
     * table lacks). Returns null for an id of 0 or less.
     */
    public List<FdvContentValues> getByParent(int parent_id) {
        if (parent_id <= 0)
            return null;

        Cursor c = SqlFactory.query("select " + col_obj_1 + " as obj_0, " + (col_obj_2 == null ? "0" : col_obj_2) + " as obj_1, " + (col_obj_3 == null ? "0" : col_obj_3) + " as obj_2 from " + table_name + " where " + col_obj_1 + " = ?", new String[]{String.valueOf(parent_id)});
        // A null cursor gives an empty list, unlike the null returned for an id of 0 or less.
        if (c == null)
            return new ArrayList<FdvContentValues>();
        List<FdvContentValues> res = CursorDb.toArray(c);
        // Closed only after CursorDb.toArray has copied the rows.
        c.close();
        return res;
    }

    /**
     * Does nothing unless is_searchable; a search column absent from cv, as in an update that sets
     * other columns, is passed to SearchDb as an empty string.
     */
    public void setSearch(int cle1, int cle2, int cle3, ContentValues cv) {
        if (is_searchable) {
            String ref_dial = (cv.getAsString(search_col_ref) != null) ? cv.getAsString(search_col_ref) : "",
                    text0 = (cv.getAsString(search_col_text_0) != null) ? cv.getAsString(search_col_text_0) : "",
                    text1 = (cv.getAsString(search_col_text_1) != null) ? cv.getAsString(search_col_text_1) : "",
                    text2 = (cv.getAsString(search_col_text_2) != null) ? cv.getAsString(search_col_text_2) : "",
                    text3 = (cv.getAsString(search_col_text_3) != null) ? cv.getAsString(search_col_text_3) : "",
                    text4 = (cv.getAsString(search_col_text_4) != null) ? cv.getAsString(search_col_text_4) : "";

            SearchDb.getInstance().set_content(cls_id, cle1, cle2, cle3, ref_dial, text0, text1, text2, text3, text4);
        }
    }
}
