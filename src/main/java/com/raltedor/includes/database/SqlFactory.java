/*
 * Static helpers that run SQL on the shared connection from Database.getSqlInstance and turn
 * cursors into FdvContentValues. Every call fetches the connection itself, so the first call opens
 * the database. Errors are logged and, depending on the method, become null, an empty result, -1
 * or a caller-supplied default instead of an exception.
 */
package com.raltedor.includes.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.raltedor.includes.Const;
import com.raltedor.includes.tools.CursorDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Tools;

import java.util.ArrayList;
import java.util.List;

public class SqlFactory {

    public static void dropDatabase() {
        // Deletes the database file and reopens an empty one through Database.drop.
        Database.getInstance().drop();
    }

    public static void refreshDatabase() {
        // Reruns the schema check on the open connection; it still does nothing when there is no
        // account token.
        Database.getInstance().check_database(Database.getSqlInstance());
    }

    public static Boolean isReady() {
        return Database.database_created;
    }

    public static Cursor query(String fetchSql) {
        return query(fetchSql, new String[]{});
    }

    /**
     * Returns an open cursor that the caller must close, or null on failure. In DEV builds,
     * queries taking more than 500 ms are logged.
     */
    public static Cursor query(String fetchSql, String[] fetchReplacements) {

        try {
            long time_begin = 0;
            if(Const.DEV)
                time_begin = System.currentTimeMillis();
            Cursor c = Database.getSqlInstance().rawQuery(fetchSql, fetchReplacements);
            if(Const.DEV) {
                long time_finish = System.currentTimeMillis() - time_begin;
                if (time_finish > 500) {
                    Tools.log("Requete trop longue : " + time_finish + " : " + fetchSql);
                }
            }
            return c;


        } catch (Exception e) {
            Tools.log("SQLFACTORY", e.getMessage(), e);
            return null;
        }
    }

    /**
     * Closes the cursor itself. On failure it returns an empty list, never null.
     */
    public static List<FdvContentValues> queryList(String fetchSql)
    {
        Cursor c = null;
        try {
            long time_begin = 0;
            if(Const.DEV)
                time_begin = System.currentTimeMillis();
            c = Database.getSqlInstance().rawQuery(fetchSql, new String[]{});
            List<FdvContentValues> map = CursorDb.toArray(c);
            c.close();
            if(Const.DEV) {
                long time_finish = System.currentTimeMillis() - time_begin;
                if (time_finish > 500) {
                    Tools.log("Requete trop longue : " + time_finish + " : " + fetchSql);
                }
            }
            return map;

        } catch (Exception e) {
            Tools.log("SQLFACTORY", e.getMessage(), e);
            if (c != null && !c.isClosed())
                c.close();
            return new ArrayList<FdvContentValues>();
        }
    }

    /**
     * Returns only the first row. No rows gives null, but an exception gives an empty
     * FdvContentValues, so callers see two different results.
     */
    public static FdvContentValues queryObject(String fetchSql)
    {
        Cursor c = null;
        try {
            c = Database.getSqlInstance().rawQuery(fetchSql, new String[]{});
            if(c == null || c.getCount() == 0) {
                if (c != null)
                    c.close();
                return null;
            }
            c.moveToFirst();
            FdvContentValues map = CursorDb.toFdvContentValues(c);
            c.close();
            return map;
        } catch (Exception e) {
            Tools.log("SQLFACTORY", e.getMessage(), e);
            if (c != null && !c.isClosed())
                c.close();
            return new FdvContentValues();
        }
    }

    public static long insert(String table, ContentValues values) {
        try {
            // insertOrThrow lets constraint errors reach the catch, which then returns -1;
            // otherwise the new row id is returned.
            return Database.getSqlInstance().insertOrThrow(table, null, values);
        } catch (Exception e) {
            Tools.log("SQLFACTORY", e.getMessage(), e);
        }
        return -1;
    }

    public static long update(String table, ContentValues values, String Cond)
    {
        try {
            // Cond is the full where clause with no bound arguments. Returns the number of rows
            // changed, or -1 on error.
            return Database.getSqlInstance().update(table, values, Cond, null);
        } catch (Exception e) {
            Tools.log("SQLFACTORY", e.getMessage(), e);
        }
        return -1;
    }

    public static long replace(String table, ContentValues values, String nullColumnHack)
    {
        try {
            // Returns the row id, or -1 on error.
            return Database.getSqlInstance().replace(table,nullColumnHack, values);
        } catch (Exception e) {
            Tools.log("SQLFACTORY", e.getMessage(), e);
        }
        return -1;
    }

    public static void sql(String sql)
    {
        try {
            // Errors are logged and then dropped, so the caller cannot tell whether the statement
            // ran.
            Database.getSqlInstance().execSQL(sql);
        } catch (Exception e) {
            Tools.log("SQLFACTORY", e.getMessage(), e);
        }
    }

    public static String scalarString(String sql)
    {
        return scalarString(sql,null);
    }

    /**
     * Reads column 0 of the first row. An SQL NULL, an empty result or any error all yield
     * val_default; for example, a max() over an empty table returns NULL and so gives the default.
     */
    public static String scalarString(String sql, String val_default)
    {
        Cursor cr = null;
        try {
            cr = query(sql);
            cr.moveToFirst();
            String val = cr.getString(0);
            val_default = val != null ? val : val_default;
        } catch (Exception e) {
            return val_default;

        } finally {
            if (cr != null)
                cr.close();
        }
        return val_default;
    }

    public static int scalarInt(String sql)
    {
        return scalarInt(sql, 0);
    }

    /**
     * An empty result makes getInt throw, and a null cursor from query throws too; both cases
     * return val_default, which is 0 in the one-argument form.
     */
    public static int scalarInt(String sql, int val_default)
    {
        Cursor cr = null;
        try {
            cr = query(sql);
            cr.moveToFirst();
            return cr.getInt(0);
        } catch (Exception e) {
            return val_default;

        } finally {
            if (cr != null)
                cr.close();
        }
    }

    public static Double scalarDouble(String sql)
    {
        return scalarDouble(sql,null);
    }

    /**
     * Same path as scalarInt, but the one-argument form's default is null, so callers must handle
     * a null Double.
     */
    public static Double scalarDouble(String sql, Double val_default)
    {
        Cursor cr = null;
        try {
            cr = query(sql);
            cr.moveToFirst();
            return cr.getDouble(0);
        } catch (Exception e) {
            return val_default;

        } finally {
            if (cr != null)
                cr.close();
        }
    }
}
