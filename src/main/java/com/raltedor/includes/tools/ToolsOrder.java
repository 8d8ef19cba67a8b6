/*
 * Gives an order a quote link and starts its export. It loads the order, reuses the key stored for
 * it or creates and stores a new one, builds an HTML message around the link, unlocks the order
 * and runs an export task whose callback locks it again.
 */
package com.raltedor.includes.tools;

import com.raltedor.components.asynctask.ExportSyncAsyncTask;
import com.raltedor.includes.fld.FldObjValuesDb;
import com.raltedor.includes.orders.OrdersDb;
import com.raltedor.includes.other.ConfigDb;
import com.raltedor.includes.other.SyncDb;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class ToolsOrder {

    /**
     * prepare the link to the devis, unlock the order and export it
     * @param ordId id string Devis
     * @return false if the order doesn't exist
     */
    public static Boolean sendDevisByMail(final int ordId) {
        // A null result means no order has this id; nothing is written and false is returned.
        FdvContentValues order = OrdersDb.getInstance().getSingle(ordId);

        if (order == null)
            return false;


        FldObjValuesDb fldObjValuesDb = FldObjValuesDb.getInstance();
        String key = fldObjValuesDb.getString(ordId, 0, 0, 3264);

        // A key is made only when none is stored, so later calls reuse it and keep the same link.
        if (key == null || key.equals("")) {
            SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Date date = new Date();

            // The random UUID keeps keys distinct even for calls on the same order on the same
            // day.
            key = Strings.md5(order.getAsInteger("user") + ordId + date_format.format(date) + UUID.randomUUID().toString());

            fldObjValuesDb.set(ordId, 0, 0, 3264, key);
            SyncDb.getInstance().add(4, ordId, 0, 0, 2);
        }

        String final_url = ConfigDb.getString("site_url") + ConfigDb.getString("devis_pdf_url") + "?k=" + key;
        String message = "";

        message += "<p>Bonjour, </p>";
        message += "<p>Comme convenu ensemble je vous adresse votre devis visible en cliquant sur le lien ci-dessous : </p>";
        message += "<p><a href=\"" + final_url + "\">" + final_url + "</a></p>";
        message += "<p>Cordialement,</p>";

        // The order stays unlocked until the export finishes; onFinish then locks it again,
        // whether or not the export succeeded.
        OrdersDb.getInstance().lock(ordId, false);
        new ExportSyncAsyncTask(new ExportSyncAsyncTask.ExportSyncAsyncTaskInterface() {

            @Override
            public void onFinish(Boolean success) {
                if (ordId != 0) {
                    OrdersDb.getInstance().lock(ordId, true);
                }
            }
        }).execute();

        // True means the export was started, not that it succeeded.
        return true;
    }
}
