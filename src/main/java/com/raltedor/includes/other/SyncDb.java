/*
 * Keeps a local queue of pending changes in the sync table, each row keyed by a class id, three
 * object ids and an action of 1, 2 or 3, plus a logs_switch table that records an object key being
 * replaced by a new one. add checks any queued row for the same key and merges the new action with
 * it before inserting, and each accepted insert is also written to sync_log with the current call
 * stack. Most read queries add a filter only for positive values, so passing 0 matches any value,
 * while set, clean, get_switch_action and the non-archiving branch of set_switch_action match
 * every id exactly.
 */
package com.raltedor.includes.other;

import android.content.ContentValues;
import android.os.Bundle;

import com.raltedor.includes.Const;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.orders.OrdersDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.Tools;

import java.util.List;

public class SyncDb {
    private static SyncDb INSTANCE = null;
    /**
     * Creates the shared instance on first call; later calls return that same object.
     */
    public static SyncDb getInstance() {
        if (INSTANCE == null) {INSTANCE = new SyncDb();}
        return INSTANCE;
    }

    /**
     * Same check with no action filter, since an action of 0 adds no condition.
     */
    public Boolean exists(int cls_id, int obj_0, int obj_1, int obj_2) {
        return exists(cls_id, obj_0, obj_1, obj_2, 0);
    }

    /**
     * The class id is always filtered; ids and action add a condition only when positive. The
     * result is true only when the query's first value equals 1.
     */
    public Boolean exists(int cls_id, int obj_0, int obj_1, int obj_2, int action) {
        String sql = "select 1 from sync where sync_cls_id=" + cls_id;
        if(obj_0 > 0) sql+=" and sync_obj_0 = " + obj_0;
        if(obj_1 > 0) sql+=" and sync_obj_1 = " + obj_1;
        if(obj_2 > 0) sql+=" and sync_obj_2 = " + obj_2;
        if(action > 0) sql+=" and sync_action = " + action;
        return SqlFactory.scalarInt(sql) == 1;
    }

    public List<FdvContentValues> get(int cls_id) {
        Bundle options = new Bundle();
        options.putInt("cls_id", cls_id);
        return get(options);
    }

    public List<FdvContentValues> get(int cls_id, int obj_0, int obj_1, int obj_2) {
        Bundle options = new Bundle();
        options.putInt("cls_id", cls_id);
        options.putInt("obj_0", obj_0);
        options.putInt("obj_1", obj_1);
        options.putInt("obj_2", obj_2);
        return get(options);
    }

    public List<FdvContentValues> get(int cls_id, int obj_0, int obj_1, int obj_2, int action) {
        Bundle options = new Bundle();
        options.putInt("cls_id", cls_id);
        options.putInt("obj_0", obj_0);
        options.putInt("obj_1", obj_1);
        options.putInt("obj_2", obj_2);
        options.putInt("action", action);
        return get(options);
    }

    /**
     * Keys absent from the Bundle read as 0 through getInt, so they add no filter, and null
     * options return every row. The constant "where 1" lets each filter start with "and". Rows
     * come back oldest first by creation date.
     */
    public List<FdvContentValues> get(Bundle options) {
        String sql = "select " ;
        sql+= "sync_id as id, sync_cls_id as cls_id, sync_obj_0 as obj_0, sync_obj_1 as obj_1, sync_obj_2 as obj_2, sync_action as action ";
        sql+= "from sync ";
        sql+= "where 1 ";

        if(options != null){
            if(options.getInt("id") > 0)
                sql+= " and sync_id = " + options.getInt("id");

            if(options.getInt("cls_id") > 0)
                sql+= " and sync_cls_id = " + options.getInt("cls_id");

            if(options.getInt("obj_0") > 0)
                sql+= " and sync_obj_0 = " + options.getInt("obj_0");

            if(options.getInt("obj_1") > 0)
                sql+= " and sync_obj_1 = " + options.getInt("obj_1");

            if(options.getInt("obj_2") > 0)
                sql+= " and sync_obj_2 = " + options.getInt("obj_2");

            if(options.getInt("action") > 0)
                sql+= " and sync_action = " + options.getInt("action");
        }
        sql+= " order by sync_date_created asc";

        return SqlFactory.queryList(sql);
    }

    /**
     * Rejects actions outside 1 to 3 and a zero obj_0. Class ids 8 and 72 are rewritten as class 4
     * with action 2 and zero obj_1 and obj_2, so they queue under the same key as a class 4 entry
     * for that obj_0.
     */
    public Boolean add(int cls_id, int obj_0, int obj_1, int obj_2, int action) {
        if(action != 1 && action != 2 && action != 3) return false;
        if(obj_0 == 0) return false;

        if(cls_id == 8 || cls_id == 72){
            cls_id = 4;
            obj_1 = 0;
            obj_2 = 0;
            action = 2;
        }

        Bundle options = new Bundle();
        options.putInt("cls_id", cls_id);
        options.putInt("obj_0", obj_0);
        options.putInt("obj_1", obj_1);
        options.putInt("obj_2", obj_2);

        // The lookup leaves out the action, so it finds any queued row for this key. More than one
        // such row is logged and refused.
        List<FdvContentValues> check = get(options);
        if(check.size() > 1) {
            Tools.addlog("DEBUG ALEX IMPORTANT", "Tentative de plusieurs ligne du même id dans la table de sync : "+ obj_0 + " action:"+action, Tools.StackTraceToString(Thread.currentThread().getStackTrace()));
            return false;
        }

        // Merges with the queued action. Same action, or queued 1 then new 2, returns true with no
        // insert. Queued 1 then 3 deletes the row and queues nothing. Queued 2 then 3 deletes the
        // row and falls through to insert a 3. Queued 3 then 1 or 2 is logged and refused, and
        // queued 2 then 1 is refused.
        if(check.size() > 0){
            if(check.get(0).getAsInteger("action") == action) return true;
            else if(check.get(0).getAsInteger("action") == 1 && action == 2){
                return true;
            } else if(check.get(0).getAsInteger("action") == 2 && action == 3) {
                // No return follows this delete, so execution continues to the insert of the new
                // action.
                SqlFactory.sql("delete from sync where "+
                        "sync_cls_id = " + cls_id + " and "+
                        "sync_obj_0 = " + obj_0 + " and "+
                        "sync_obj_1 = " + obj_1 + " and "+
                        "sync_obj_2 = " + obj_2);
            } else if(check.get(0).getAsInteger("action") == 1 && action == 3) {
                SqlFactory.sql("delete from sync where "+
                        "sync_cls_id = " + cls_id + " and "+
                        "sync_obj_0 = " + obj_0 + " and "+
                        "sync_obj_1 = " + obj_1 + " and "+
                        "sync_obj_2 = " + obj_2);
                return true;
            } else if(check.get(0).getAsInteger("action") == 3 && (action == 2 || action == 1 )){
                Tools.addlog("Internal sync error", "Action incohérente ! cls_id = " + cls_id + " and obj_0 = " + obj_0 + " and obj_1 = " + obj_1 + " and obj_2 = " + obj_2);
                return false;
            } else if(check.get(0).getAsInteger("action") == 2 && action == 1 ){
                return false;
            }
        }

        // For class 4, the record is loaded through OrdersDb. An is_sync_in_gescom match is only
        // logged, while a state_id listed in finalize_states is logged and refused. A null record
        // skips both checks.
        if(cls_id == 4) {
            FdvContentValues order = OrdersDb.getInstance().getSingle(obj_0);
            if(order != null) {
                if (OrdersDb.getInstance().is_sync_in_gescom(order.getAsInteger("id"), order.getAsString("piece")))
                    Tools.addlog("DEBUG ALEX IMPORTANT", "Une commande synchronisé (avec numéro de pièce) à été ajouté dans la table de sync " + obj_0 + " action:" + action);

                if (Const.ORD.finalize_states.contains(order.getAsString("state_id"))) {
                    Tools.addlog("DEBUG ALEX IMPORTANT", "Une commande à un état finalisé vient d'être ajouté à la table de sync " + obj_0 + " action:" + action);
                    return false;
                }
            }
        }

        // ajout du log dans le log de sync
        ContentValues log = new ContentValues();
        log.put("sync_cls_id", cls_id);
        log.put("sync_obj_0", obj_0);
        log.put("sync_obj_1", obj_1);
        log.put("sync_obj_2", obj_2);
        log.put("sync_action", action);
        // The stack trace stored with each log row shows which caller queued the change.
        log.put("sync_trace",  Tools.StackTraceToString(Thread.currentThread().getStackTrace()));
        SqlFactory.insert("sync_log", log);

        // ajout dans la vrai table de synchronisation qui nous intéresse
        ContentValues datas = new ContentValues();
        datas.put("sync_cls_id", cls_id);
        datas.put("sync_obj_0", obj_0);
        datas.put("sync_obj_1", obj_1);
        datas.put("sync_obj_2", obj_2);
        datas.put("sync_action", action);

        // Returns true when the insert result is anything other than 0.
        return !(SqlFactory.insert("sync", datas) == 0);
    }

    /**
     * Changes the action of rows matching all four ids exactly, so a 0 id matches only 0, not any
     * value. It uses the same checks as add but none of its merge rules. Returns true when at
     * least one row was updated.
     */
    public Boolean set(int cls_id, int obj_0, int obj_1, int obj_2, int action) {
        if(action != 1 && action != 2 && action != 3) return false;
        if(obj_0 == 0) return false;

        ContentValues options = new ContentValues();
        options.put("sync_action", action);
        String sql = "sync_cls_id=" + cls_id +
                " and sync_obj_0=" + obj_0 +
                " and sync_obj_1=" + obj_1 +
                " and sync_obj_2= " + obj_2;
        return !(SqlFactory.update("sync", options, sql) == 0);
    }

    /**
     * Identical old and new keys are refused. If a non-archived switch already exists for the old
     * key, no row is added and its action is reset to 1 instead.
     */
    public Boolean set_switch(int cls_id, int old_obj_0, int old_obj_1, int old_obj_2,
                              int new_obj_0, int new_obj_1, int new_obj_2, Boolean is_internal) {
        if(old_obj_0 == new_obj_0 && old_obj_1 == new_obj_1 && old_obj_2 == new_obj_2) return false;
        if(get_switch(cls_id, old_obj_0, old_obj_1, old_obj_2).size() > 0 )
            return set_switch_action(cls_id, old_obj_0, old_obj_1, old_obj_2, 1);

        ContentValues datas = new ContentValues();
        datas.put("lgs_cls_id", cls_id);
        datas.put("lgs_old_obj_0", old_obj_0);
        datas.put("lgs_old_obj_1", old_obj_1);
        datas.put("lgs_old_obj_2", old_obj_2);
        datas.put("lgs_new_obj_0", new_obj_0);
        datas.put("lgs_new_obj_1", new_obj_1);
        datas.put("lgs_new_obj_2", new_obj_2);
        datas.put("lgs_action", 1);
        datas.put("lgs_is_internal", is_internal ? 1 : 0);
        datas.put("lgs_date_created", Strings.getCurrentDatetime());

        // Returns true only when the insert result is exactly 1.
        return !(SqlFactory.insert("logs_switch", datas) != 1);
    }

    /**
     * An action of -1 archives every non-archived row for the exact old key and always returns
     * true. Any other action updates those rows and returns true only when exactly one row
     * changed, so 0 or several matches give false.
     */
    public Boolean set_switch_action(int cls_id, int old_obj_0, int old_obj_1, int old_obj_2, int action) {
        if(action == -1) {
            String sql = "update logs_switch " +
                    "set lgs_is_archived=1 " +
                    "where lgs_is_archived=0 " +
                    "and lgs_cls_id=" + cls_id +
                    " and lgs_old_obj_0=" + old_obj_0 +
                    " and lgs_old_obj_1=" + old_obj_1 +
                    " and lgs_old_obj_2=" + old_obj_2;

            SqlFactory.sql(sql);
            return true;

        } else {
            ContentValues options = new ContentValues();
            options.put("lgs_action", action);

            String sql = "lgs_is_archived=0 and lgs_cls_id=" + cls_id +
                    " and lgs_old_obj_0=" + old_obj_0 +
                    " and lgs_old_obj_1=" + old_obj_1 +
                    " and lgs_old_obj_2=" + old_obj_2;
            return !(SqlFactory.update("logs_switch", options, sql) != 1);
        }
    }

    /**
     * Deletes rows matching all four ids exactly, then returns exists for the same ids, which
     * ignores zero ids. For example, clean(4, 10, 0, 0) removes only rows with obj_1 and obj_2
     * equal to 0, and still returns true while a row (4, 10, 5, 0) remains. False means nothing is
     * left under that key.
     */
    public Boolean clean(int cls_id, int obj_0, int obj_1, int obj_2) {
        String sql_clean = "delete from sync where sync_cls_id="+cls_id+" and sync_obj_0="+obj_0+" and sync_obj_1="+obj_1+" and sync_obj_2="+obj_2;
        SqlFactory.sql(sql_clean);
        return exists(cls_id, obj_0, obj_1, obj_2);
    }

    public List<FdvContentValues> get_switch() {
        return get_switch(0, 0, 0, 0);
    }

    public List<FdvContentValues> get_switch(int cls_id) {
        return get_switch(cls_id, 0, 0, 0);
    }

    /**
     * Lists only non-archived switches, newest first. Zero arguments add no filter, so the
     * no-argument overload returns all of them.
     */
    public List<FdvContentValues> get_switch(int cls_id, int old_obj_0, int old_obj_1, int old_obj_2) {
        String sql = "select " ;
        sql+= "lgs_cls_id as cls_id, lgs_old_obj_0 as old_obj_0, lgs_old_obj_1 as old_obj_1, lgs_old_obj_2 as old_obj_2, ";
        sql+= "lgs_new_obj_0 as new_obj_0, lgs_new_obj_1 as new_obj_1, lgs_new_obj_2 as new_obj_2, lgs_action as action, lgs_is_internal as is_internal ";
        sql+= "from logs_switch ";
        sql+= "where lgs_is_archived=0 ";

        if(cls_id > 0) sql+= " and lgs_cls_id="+cls_id;
        if(old_obj_0 > 0) sql+= " and lgs_old_obj_0="+old_obj_0;
        if(old_obj_1 > 0) sql+= " and lgs_old_obj_1="+old_obj_1;
        if(old_obj_2 > 0) sql+= " and lgs_old_obj_2="+old_obj_2;

        sql+= " order by lgs_date_created desc";
        return SqlFactory.queryList(sql);
    }

    /**
     * Each positive id may match either the old or the new side of a switch, so an object is found
     * both before and after its key changed.
     */
    public Boolean in_switch(int cls_id, int old_obj_0, int old_obj_1, int old_obj_2) {
        String sql = "select 1 ";
        sql+= "from logs_switch ";
        sql+= "where lgs_is_archived=0 ";

        if(cls_id > 0) sql+= " and lgs_cls_id="+cls_id;
        if(old_obj_0 > 0) sql+= " and ( lgs_old_obj_0="+old_obj_0+" or lgs_new_obj_0="+old_obj_0+" ) ";
        if(old_obj_1 > 0) sql+= " and ( lgs_old_obj_1="+old_obj_1+" or lgs_new_obj_1="+old_obj_1+" ) ";
        if(old_obj_2 > 0) sql+= " and ( lgs_old_obj_2="+old_obj_2+" or lgs_new_obj_2="+old_obj_2+" ) ";

        return SqlFactory.scalarInt(sql) == 1;
    }

    /**
     * Matches all four old ids exactly among non-archived rows and passes -1 to scalarInt as the
     * fallback value.
     */
    public int get_switch_action(int cls_id, int old_obj_0, int old_obj_1, int old_obj_2) {
        String sql = "select lgs_action ";
        sql+= "from logs_switch ";
        sql+= "where lgs_is_archived=0 ";
        sql+= " and lgs_cls_id="+cls_id;
        sql+= " and lgs_old_obj_0="+old_obj_0;
        sql+= " and lgs_old_obj_1="+old_obj_1;
        sql+= " and lgs_old_obj_2="+old_obj_2;

        return SqlFactory.scalarInt(sql, -1);
    }
}
