/*
 * Mirrors a user's payment terms between the server and the local payment-types table, keyed by
 * the pair of user id and payment id. TaskSecondaryCls drives add, del and the key getters for
 * incoming rows. The static send pushes one local change: a delete sends only the two ids, while
 * an add or modify reads the local row and sends its day settings by POST or PUT.
 */
package com.raltedor.sync.task.users.secondary;

import android.content.ContentValues;
import android.database.Cursor;

import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.HttpLoader;
import com.raltedor.includes.users.UsersPaymentTypesDb;
import com.raltedor.sync.task.TaskSecondaryCls;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UsersPaymentsTypesTask extends TaskSecondaryCls
{
    public UsersPaymentsTypesTask()
    {
        cls_id = 59;
        tsk_name = "Users payments";
    }

    /**
     * Builds the local row from the server JSON. amount_type and amount_value are written only
     * when their key is present; otherwise those columns are absent from the values passed to
     * add_row. The required keys throw JSONException when missing. Returns true unless add_row
     * gives -1.
     */
    @Override
    protected Boolean add(JSONObject obj) throws Exception
    {
        ContentValues values = new ContentValues();
        values.put("upt_usr_id",obj.getInt("usr"));
        values.put("upt_pay_id",obj.getInt("id"));
        values.put("upt_days",obj.getInt("days"));
        values.put("upt_days_type",obj.getInt("days_type"));
        values.put("upt_day_stop",obj.getInt("day_stop"));
        if(obj.has("amount_type"))
            putIntValue(values,obj,"upt_amount_type","amount_type");
        if(obj.has("amount_value"))
            putDecimalValue(values,obj,"upt_amount_value","amount_value");

        return UsersPaymentTypesDb.getInstance().add_row(values) != -1;
    }

    /**
     * Deletes the row for user obj1 and payment obj2, the same pair that getObj1 and getObj2
     * extract.
     */
    @Override
    protected Boolean del(int obj1, int obj2, int obj3) throws Exception
    {
        return UsersPaymentTypesDb.getInstance().del_row(obj1,obj2);
    }

    @Override
    protected int getObj1(JSONObject obj) throws Exception
    {
        return obj.getInt("usr");
    }

    @Override
    protected int getObj2(JSONObject obj) throws Exception
    {
        return obj.getInt("id");
    }

    @Override
    protected int getObj3(JSONObject obj) throws Exception
    {
        return 0;
    }

    /**
     * Lists the payment rows of user parent; p2 and p3 are not used.
     */
    @Override
    protected List<FdvContentValues> getByParent(int parent,int p2,int p3) throws Exception
    {
        return UsersPaymentTypesDb.getInstance().getByParent(parent);
    }

    /**
     * Sends the change for user objid1 and payment objid2, where clsid is 3 for delete, 1 for add
     * and 2 for modify. Returns true when sent or when the local row is missing, and false for any
     * other clsid. Throws with the server message when the server reports failure.
     */
    public static Boolean send(Integer clsid, Integer objid1, Integer objid2) throws  JSONException, Exception
    {
        Boolean state = false;
        Cursor cursor;

        // 3 : suppression
        if (clsid == 3)
        {
            HttpLoader loader = new HttpLoader("/users/payments/", "DELETE");
            loader.addParameter("usr_id", objid1);
            loader.addParameter("pay_id", objid2);

            JSONObject obj = loader.loadObject();

            if (!obj.getBoolean("result"))
                throw new Exception("Erreur de suppression du moyen de paiement " + objid1 + "-" + objid2 +" : " + obj.getString("message"));
            state = true;
        }
        else
        {
            // A null or empty cursor means the row no longer exists locally, so there is nothing
            // to send and true is returned.
            cursor = UsersPaymentTypesDb.getInstance().get(objid1,objid2);
            if(cursor == null)
                return true;
            try
            {
            if(cursor.getCount() == 0)
                return true;

            // Only the first row is read; the request carries the two ids plus days, days_type and
            // day_stop.
            cursor.moveToFirst();

            HttpLoader loader = new HttpLoader("/users/payments/", "POST");
            loader.addParameter("usr_id", objid1);
            loader.addParameter("pay_id", objid2);
            loader.addParameter("days", Integer.valueOf(cursor.getInt(cursor.getColumnIndex("days"))));
            loader.addParameter("days_type", Integer.valueOf(cursor.getInt(cursor.getColumnIndex("days_type"))));
            loader.addParameter("day_stop", Integer.valueOf(cursor.getInt(cursor.getColumnIndex("day_stop"))));

            // 1 : ajout, 2 : modification
            switch(clsid)
            {
                case 1:
                {
                    JSONObject obj = loader.loadObject();

                    if (!obj.getBoolean("result"))
                        throw new Exception("Erreur d'ajout du moyen de paiement "+objid1+ "-"+objid2+ " : " + obj.getString("message"));
                    state = true;

                }
                break;
                case 2:
                {
                    // Modify reuses the same parameters and only switches the method to PUT.
                    loader.setMethod("PUT");
                    JSONObject obj = loader.loadObject();

                    if (!obj.getBoolean("result"))
                        throw new Exception("Erreur de modification du moyen de paiement "+objid1+ "-"+objid2+ " : " + obj.getString("message"));
                    state = true;
                }
                break;
            }
            }
            finally
            {
                // Runs on every exit once the cursor is non-null, including the empty-cursor
                // return and any thrown exception.
                cursor.close();
            }
        }

        return state;
    }
}
