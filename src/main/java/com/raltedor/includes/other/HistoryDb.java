/*
 * Keeps a short list of recently opened items in the history table, keyed by a class id and up to
 * three object ids, and turns it into History entries that point at UI fragments. add removes any
 * row with the same key, inserts a fresh one stamped with the current datetime, then trims that
 * class to its newest ten rows. As a result, re-adding an item moves it to the top. get reads rows
 * newest first and maps class ids to a fragment, bundle and title. delete removes rows with an
 * exact key.
 */
package com.raltedor.includes.other;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import com.raltedor.components.History;
import com.raltedor.components.ObjectClass;
import com.raltedor.fragments.OrderFragment;
import com.raltedor.fragments.ProductFragment;
import com.raltedor.fragments.UserFragment;
import com.raltedor.includes.TableDb;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.tools.Strings;

import java.util.ArrayList;

public class HistoryDb extends TableDb {
    private static HistoryDb INSTANCE;

    public HistoryDb() {
        table_name = "history";
        col_obj_1 = "h_id";
    }

    public static HistoryDb getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new HistoryDb();
        }

        return INSTANCE;
    }

    // Ajout d'un historique
    public Boolean add(String name,int h_cls_id,int h_obj_0){
        return add(name,h_cls_id,h_obj_0,0,0);
    }

    public Boolean add(String name,int h_cls_id,int h_obj_0,int h_obj_1){
        return add(name,h_cls_id,h_obj_0,h_obj_1,0);
    }

    /**
     * The shorter overloads pass 0 for missing ids. An all-zero object key is treated as nothing
     * to record and returns true without touching the table.
     */
    public Boolean add(String name,int h_cls_id,int h_obj_0,int h_obj_1,int h_obj_2){
        if (h_obj_0 == 0 && h_obj_1 == 0 && h_obj_2 == 0) {
            return true;
        }

        // Suppression doublons
        SqlFactory.sql("delete from "+this.table_name+" where h_cls_id="+h_cls_id+" and h_obj_0="+h_obj_0+" and h_obj_1="+h_obj_1+" and h_obj_2="+h_obj_2);

        ContentValues cv = new ContentValues();

        cv.put("h_name",          name);
        cv.put("h_cls_id",        h_cls_id);
        cv.put("h_obj_0",         h_obj_0);
        cv.put("h_obj_1",         h_obj_1);
        cv.put("h_obj_2",         h_obj_2);
        cv.put("h_date_created",  Strings.getCurrentDatetime());

        // Success means add_row did not return -1, and the trim runs only then. The subquery keeps
        // the ten rows with the latest h_date_created for this class: with eleven rows in class 2,
        // the oldest one is deleted.
        if (this.add_row(cv)!=-1) {
            // Optimisation de la table pour ne garder que 10 lignes par classe
            SqlFactory.sql("delete from "+this.table_name+" where h_cls_id = " +h_cls_id+" and h_id not in (select h_id from "+this.table_name+" where h_cls_id = " +h_cls_id+" order by h_date_created desc limit 0,10)");

            return true;
        }
        return false;
    }

    // Toutes classes confondues, limité à "limit" lignes
    public ArrayList<History> get(int limit) {
        return get(0,limit);
    }

    /**
     * A class id of 0 skips the class filter, which is how get(limit) lists every class.
     */
    public ArrayList<History> get(int h_cls_id,Integer limit){
        ArrayList<History> return_array = new ArrayList<History>();

        String SQL = "";
        SQL += "select h_name as name, " +
                "h_cls_id as cls_id, " +
                "h_obj_0 as obj_0, " +
                "h_obj_1 as obj_1, " +
                "h_obj_2 as obj_2 ";
        SQL += "from "+this.table_name+" ";
        SQL += "where 1 ";
        if (h_cls_id!=0) {
            SQL += " and h_cls_id="+h_cls_id+" ";
        }
        SQL += "order by h_date_created desc ";
        SQL += "limit 0,"+limit;

        Cursor cursor = SqlFactory.query(SQL);
        if (cursor.getCount()>0){
            while ( cursor.moveToNext() ) {
                ObjectClass obj = new ObjectClass(
                        cursor.getInt(cursor.getColumnIndex("cls_id")),
                        cursor.getInt(cursor.getColumnIndex("obj_0")),
                        cursor.getInt(cursor.getColumnIndex("obj_1")),
                        cursor.getInt(cursor.getColumnIndex("obj_2")));

                Class ui_class = null;
                Bundle bundle = new Bundle();
                String title = "";

                // Only class ids 1, 2 and 4 map to a fragment, each with obj.getId() under the key
                // "id". Rows of any other class leave ui_class null and are skipped, so the result
                // can hold fewer than limit entries.
                switch (obj.getCls()) {
                    case 1:
                        ui_class = ProductFragment.class;
                        bundle.putInt("id",obj.getId());
                        title = "Produits";
                        break;
                    case 2:
                        ui_class = UserFragment.class;
                        bundle.putInt("id", obj.getId());
                        title = "Clients";
                        break;
                    case 4:
                        ui_class = OrderFragment.class;
                        bundle.putInt("id", obj.getId());
                        title = "Pièces de vente";
                        break;
                }

                if (ui_class==null){ continue; }

                return_array.add(new History(
                    obj,
                    ui_class,
                    bundle,
                    cursor.getString(cursor.getColumnIndex("name")),
                    title)
                );
            }
        }
        // The cursor is closed only after every row has been turned into a History, so the
        // returned list does not depend on it.
        cursor.close();

        return return_array;
    }

    public void delete(int h_cls_id,int h_obj_0){
        this.delete(h_cls_id,h_obj_0,0,0);
    }

    public void delete(int h_cls_id,int h_obj_0,int h_obj_1){
        this.delete(h_cls_id,h_obj_0,h_obj_1,0);
    }

    /**
     * All four columns must match exactly, so delete(cls, obj0) removes only rows whose obj_1 and
     * obj_2 are 0.
     */
    public void delete(int h_cls_id,int h_obj_0,int h_obj_1,int h_obj_2) {
        String SQL = "delete from "+this.table_name+" where h_cls_id = "+h_cls_id+" and h_obj_0="+h_obj_0+" and h_obj_1="+h_obj_1+" and h_obj_2="+h_obj_2;
        SqlFactory.sql(SQL);
    }
}
