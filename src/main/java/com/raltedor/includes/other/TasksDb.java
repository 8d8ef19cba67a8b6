/*
 * Reads and updates the tasks table that schedules sync work, keyed by class id or task name. Its
 * methods list tasks, stamp last-sync times, decide from time rules and flags whether a named task
 * is due, and read bulk flags. All methods are static and keep no state in memory. Times are
 * written in SQLite local time, and a successful setDateLastObjSync broadcasts
 * com.raltedor.sync_update.
 */
package com.raltedor.includes.other;

import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;

import com.raltedor.MainApplication;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Strings;

import java.util.Date;
import java.util.List;

public class TasksDb {
    public static List<FdvContentValues> get(Integer cls_id){
        return get(cls_id, null, null);
    }
    /**
     * Null flags and a class id of 0 or less add no filter. A null package is returned as an empty
     * string. Rows are ordered by highest priority first, then by id.
     */
    public static List<FdvContentValues> get(Integer cls_id, Boolean primary, Boolean require_flag){
        String sql = "";
        sql+= "select ";
        sql+= "tsk_id as id, tsk_cls as cls_id, IFNULL(tsk_package,\"\") as package, tsk_name as name, tsk_date_last_sync as date_last_sync, ";
        sql+= "tsk_date_last_obj_sync as date_last_obj_sync ";
        sql+= "from tasks ";
        sql+= "where 1 ";
        if(cls_id>0) sql+= " and tsk_cls="+cls_id;
        if(primary != null) sql+= " and tsk_primary="+(primary?1:0);
        if(require_flag != null) sql+= " and tsk_is_require="+(require_flag?1:0);
        sql+= " order by tsk_priority desc, tsk_id asc ";
        return SqlFactory.queryList(sql);
    }

    public static void refreshDateSync(Integer id){
        SqlFactory.sql("update tasks set tsk_date_last_sync = datetime('now','localtime') where tsk_id = " + id);
    }
    /**
     * Identifies the task by name, escaped as a SQL string literal.
     */
    public static void refreshDateSync(String id){
        SqlFactory.sql("update tasks set tsk_date_last_sync = datetime('now','localtime') where tsk_name = " + DatabaseUtils.sqlEscapeString(id));
    }
    /**
     * Returns true when no task has a last sync within the past 72 hours, including when the table
     * is empty, since the fallback value is 0.
     */
    public static Boolean isSyncDisabled() {
        return SqlFactory.scalarInt("select 1 from tasks where datetime(tsk_date_last_sync, '+72 hours') > datetime('now', 'localtime')", 0) == 0;
    }
    public static Date getDateLastObjSync(int cls_id) {
        String time = SqlFactory.scalarString("select tsk_date_last_obj_sync from tasks where tsk_cls=" + cls_id, "");
        // A missing row or empty value gives null rather than a parsed date.
        return time.equals("")?null:Strings.convertDateEnToJava(time);
    }
    /**
     * A null time, or an update that changes no row, returns false without broadcasting.
     */
    public static Boolean setDateLastObjSync(int cls_id, Date time) {
        if(time == null)
            return false;

        ContentValues context = new ContentValues();
        context.put("tsk_date_last_obj_sync", Strings.convertDateJavaToEN(time));

        if(SqlFactory.update("tasks", context, "tsk_cls="+cls_id) <= 0)
            return false;

        MainApplication.getAppContext().sendBroadcast(new Intent("com.raltedor.sync_update"));
        return true;
    }

    /**
     * The first matching case decides. Night tasks are never due from 06:00 to 22:59. With
     * tsk_hour 7 at 09:xx, the current hour key "YYYYMMDD09" is at least "YYYYMMDD07", built from
     * '0'||7 cut to its last two digits, so the task is due when its last sync came before 07:00
     * today. Later cases cover 24 hours since the last sync, tsk_period hours since the last sync,
     * the tsk_need_sync flag, and a task that has never synced.
     */
    public static Boolean needSync(String task) {
        String sql = "";
        sql+= "select ";
        sql+= "\t(case ";
        sql+= "\t\twhen tsk_do_night=1 ";
        sql+= "\t\t     and cast(strftime(\"%H\", 'now','localtime') as integer) > cast(5 as integer) ";
        sql+= "\t\t     and cast(strftime(\"%H\", 'now','localtime') as integer) < cast(23 as integer) ";
        sql+= "\t\tthen 0 ";
        sql+= "\t\twhen tsk_hour>=0   ";
        sql+= "\t\t     and strftime(\"%Y%m%d%H\", 'now','localtime') >= strftime(\"%Y%m%d\"||substr('0'||tsk_hour,-2),'now','localtime') ";
        sql+= "\t\t     and strftime(\"%Y%m%d%H\", tsk_date_last_sync) < strftime(\"%Y%m%d\"||substr('0'||tsk_hour,-2),'now','localtime') ";
        sql+= "\t\tthen 1 ";
        sql+= "\t\twhen tsk_hour>0 and datetime(tsk_date_last_sync, \"+24 Hour\") < datetime('now','localtime') then 1 ";
        sql+= "\t\twhen tsk_period>0 and datetime(tsk_date_last_sync, \"+\"||tsk_period||\" Hour\") < datetime('now','localtime') then 1 ";
        sql+= " \t\twhen tsk_need_sync=1 then 1 ";
        sql+= " \t\twhen tsk_date_last_sync is null then 1 ";
        sql+= " \t\telse 0 ";
        sql+= " \tend) as need_sync ";

        sql+= "from tasks ";
        sql+= "where tsk_name = " + DatabaseUtils.sqlEscapeString(task);

        // An unknown task name yields no row, and only a result of 1 counts as due.
        return SqlFactory.scalarInt(sql) == 1;
    }

    public static Boolean isBulk(int cls_id) {
        String sql = "";
        sql+= "select tsk_bulk ";
        sql+= "from tasks ";
        sql+= "where tsk_cls = " + cls_id;

        // True only when tsk_bulk of the class's task equals 1.
        return SqlFactory.scalarInt(sql) == 1;
    }

    public static Boolean isBulkFirstSync(int cls_id) {
        String sql = "";
        sql+= "select tsk_bulk_first_sync ";
        sql+= "from tasks ";
        sql+= "where tsk_cls = " + cls_id;

        // True only when tsk_bulk_first_sync of the class's task equals 1.
        return SqlFactory.scalarInt(sql) == 1;
    }

    /**
     * Sets the tsk_need_sync flag for the named task. needSync consults this flag only after its
     * time rules.
     */
    public static void needSync(String task, Boolean state) {
        ContentValues value = new ContentValues();
        value.put("tsk_need_sync", state);
        SqlFactory.update("tasks", value, "tsk_name = " + DatabaseUtils.sqlEscapeString(task));
    }
}
