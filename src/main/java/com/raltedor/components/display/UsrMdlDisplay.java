/*
 * Builds a three-column table for one customer against one field model: the model name as header,
 * then each model field's name beside the customer's stored value for it. getView returns the
 * table's view, or null when the model is not found.
 */
package com.raltedor.components.display;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;

import com.raltedor.MainApplication;
import com.raltedor.includes.fld.FldObjValuesDb;
import com.raltedor.includes.fld.ModelsDb;
import com.raltedor.includes.fld.ModelsFieldsDb;
import com.raltedor.views.TableView;

import java.util.Locale;

/**
 * Affichage des informations sur un client
 */

public class UsrMdlDisplay {

    TableView table = null;

    public UsrMdlDisplay(int usr_id, int model_id) {
        LayoutInflater.from(MainApplication.getAppContext());

        Cursor modelsCurs = ModelsDb.getInstance().get(model_id, 0);
        // Unknown model: table stays null, which getView reports as a null view.
        if (modelsCurs.getCount() <= 0) {
            modelsCurs.close();
            return;
        }
        modelsCurs.moveToFirst();
        table = new TableView(3);
        table.setSize(0, 30);
        table.setSize(1, 60);
        table.setSize(2, 10);

        table.addHeadCell(0, modelsCurs.getString(modelsCurs.getColumnIndex("name")));
        table.addHeadCell(1, "");
        table.addHeadCell(2, "");

        Cursor modelFieldsCurs = ModelsFieldsDb.getInstance().get(model_id);
        // With no fields, getView still returns the header-only table.
        if (modelFieldsCurs.getCount() <= 0) {
            modelFieldsCurs.close();
            modelsCurs.close();
            return;
        }
        while (modelFieldsCurs.moveToNext()) {
            // The value is looked up by field id in the default locale.
            String val = FldObjValuesDb.getInstance().getString(usr_id, 0, 0, modelFieldsCurs.getInt(modelFieldsCurs.getColumnIndex("fld_id")), false, Locale.getDefault());
            table.addCell(0, 0, modelFieldsCurs.getString(modelFieldsCurs.getColumnIndex("fld_name")));
            table.addCell(0, 1, val);
        }
        // Both cursors are closed on every exit path.
        modelFieldsCurs.close();
        modelsCurs.close();
    }

    public View getView() {
        if (table != null)
            return table.getView();
        else return null;
    }
}
