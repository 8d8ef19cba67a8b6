/*
 * Mirrors user addresses between the server feed and the local address table, and pushes local
 * address changes back to the server. The sync framework in TaskSecondaryCls calls add, del,
 * islock and the key getters to apply incoming JSON rows, keying each address by its id alone. The
 * static send handles one outgoing change for an address id. A delete goes straight to the server.
 * An add or modify first checks the local lock, the local row and that the owning user exists
 * remotely, then sends the address by POST or PUT, and also updates the user when this address is
 * its delivery address.
 */
package com.raltedor.sync.task.users.secondary;

import android.content.ContentValues;

import com.raltedor.includes.other.SyncDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.HttpLoader;
import com.raltedor.includes.tools.Tools;
import com.raltedor.includes.users.UsersAddressDb;
import com.raltedor.includes.users.UsersDb;
import com.raltedor.sync.task.TaskSecondaryCls;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UsersAddressTask extends TaskSecondaryCls
{
    public UsersAddressTask()
    {
        cls_id = 55;
        tsk_name = "Users Address";
    }

    /**
     * Copies one server address into a content row, renaming each JSON key to its adr_ column.
     * Description, title_id and email become SQL NULL when their JSON value is null. The other
     * getInt/getString reads throw JSONException when their key is absent, so such a row is never
     * passed to add_row. Returns true unless add_row reports -1.
     */
    @Override
    protected Boolean add(JSONObject obj) throws Exception
    {
        ContentValues values = new ContentValues();
        values.put("adr_usr_id",obj.getInt("usr_id"));
        values.put("adr_id",obj.getInt("id"));
        values.put("adr_type_id",obj.getInt("type_id"));
        if(!obj.isNull("description"))
            values.put("adr_desc",obj.getString("description"));
        else values.putNull("adr_desc");
        if(!obj.isNull("title_id"))
            values.put("adr_title_id",obj.getInt("title_id"));
        else  values.putNull("adr_title_id");
        values.put("adr_firstname",obj.getString("firstname"));
        values.put("adr_lastname",obj.getString("lastname"));
        values.put("adr_society",obj.getString("society"));
        values.put("adr_siret",obj.getString("siret"));
        values.put("adr_address1",obj.getString("address1"));
        values.put("adr_address2",obj.getString("address2"));
        values.put("adr_address3",obj.getString("address3"));
        values.put("adr_postal_code",obj.getString("postal_code"));
        values.put("adr_city",obj.getString("city"));
        values.put("adr_country",obj.getString("country"));
        values.put("adr_phone",obj.getString("phone"));
        values.put("adr_fax",obj.getString("fax"));
        values.put("adr_mobile",obj.getString("mobile"));
        values.put("adr_phone_work",obj.getString("phone_work"));
        values.put("adr_latitude",obj.getString("latitude"));
        values.put("adr_longitude",obj.getString("longitude"));
        values.put("adr_manual_location",obj.getString("manual_location"));
        values.put("adr_date_location",obj.getString("date_location"));
        if(!obj.isNull("email"))
            values.put("adr_email",obj.optString("email"));
        else values.putNull("adr_email");
        values.put("adr_date_created",obj.getString("date_created"));
        putStringValue(values,obj,"adr_cnt_code","country_code");

        return UsersAddressDb.getInstance().add_row(values) != -1;
    }

    /**
     * Deletes by the address id alone; obj2 and obj3 are not used here.
     */
    @Override
    protected Boolean del(int obj1, int obj2, int obj3) throws Exception
    {
        return UsersAddressDb.getInstance().del_row(obj1);
    }

    /**
     * An address counts as locked when its local row reports a lock or when SyncDb already has an
     * entry under this task's cls_id (55) for the same address id, with the other two keys at 0.
     */
    @Override
    protected Boolean islock(int obj1,int obj2,int obj3,JSONObject row)
    {
        if (UsersAddressDb.getInstance().islock(obj1))
            return true;

        if(SyncDb.getInstance().exists(cls_id,obj1,0,0))
            return true;

        return false;
    }

    /**
     * The address id is the whole key, so the second and third key parts below stay 0.
     */
    @Override
    protected int getObj1(JSONObject obj) throws Exception
    {
        return obj.getInt("id");
    }

    @Override
    protected int getObj2(JSONObject obj) throws Exception
    {
        return 0;
    }

    @Override
    protected int getObj3(JSONObject obj) throws Exception
    {
        return 0;
    }

    /**
     * Returns the local addresses of the given parent; p2 and p3 are not used.
     */
    @Override
    protected List<FdvContentValues> getByParent(int parent,int p2,int p3) throws Exception
    {
        return UsersAddressDb.getInstance().getByParent(parent);
    }

    /**
     * Sends one local change to the server: clsid selects the operation (3 delete, 1 add, 2
     * modify) and objid1 is the local address id. Returns true when the change was sent or there
     * is nothing left to send. Returns false when the change was held back or the operation code
     * has no case. A server refusal is thrown as an exception carrying the server message.
     */
    public static Boolean send(Integer clsid, Integer objid1) throws  JSONException, Exception
    {
        Boolean state = false;
        FdvContentValues data;

        // 3 : suppression
        if (clsid == 3)
        {
            // Deletion needs only the id, so it runs before the lock and local-row checks and
            // never reads the local row.
            HttpLoader loader = new HttpLoader("/addresses/", "DELETE");
            loader.addParameter("id", objid1);

            JSONObject obj = loader.loadObject();

            if (!obj.getBoolean("result"))
                throw new Exception("Erreur de suppression de l'adresse : " + obj.getString("message"));
            return true;
        }

        // A locked row, or a row whose owner still has an entry under class 2 in SyncDb, returns
        // false without any request. A row that no longer exists locally returns true, since there
        // is nothing to send.
        if(UsersAddressDb.getInstance().islock(objid1))
            return false;

        data = UsersAddressDb.getInstance().get_single(objid1);

        if(data == null)
            return true;


        if(SyncDb.getInstance().exists(2,data.getAsInteger("usr_id"),0,0))
            return false;

        // Confirms the owning user exists on the server before posting its address. A failed
        // lookup returns false. A successful lookup with an empty content array returns true, so
        // the change counts as done without the address being sent.
        HttpLoader loader = new HttpLoader("/users/","GET");
        loader.addParameter("id",data.getAsInteger("usr_id"));

        JSONObject usr = loader.loadObject();

        if(usr.getBoolean("result") == false)
        {
            Tools.addlog("Export adresse", "Utilisateur non trouve sur riashop usr:" + data.getAsInteger("usr_id") );
            return false;
        }

        if(usr.getJSONArray("content").length() == 0)
        {
            Tools.addlog("Export adresse", "Utilisateur non trouve sur riashop supression de la table de sync:" + data.getAsInteger("usr_id"));
            return true;
        }

        // One parameter set serves both add and modify; the modify case only switches the method
        // to PUT and adds adr_id.
        loader = new HttpLoader("/addresses/", "POST");
        loader.addParameter("usr_id", data.getAsInteger("usr_id"));
        loader.addParameter("title", data.getAsInteger("title_id"));
        loader.addParameter("firstname", data.getAsString("firstname"));
        loader.addParameter("lastname", data.getAsString("lastname"));
        loader.addParameter("society", data.getAsString("society"));
        loader.addParameter("siret", data.getAsString("siret"));
        loader.addParameter("address1", data.getAsString("address1"));
        loader.addParameter("address2", data.getAsString("address2"));
        loader.addParameter("address3", data.getAsString("address3"));
        loader.addParameter("zipcode", data.getAsString("zipcode"));
        loader.addParameter("city", data.getAsString("city"));
        loader.addParameter("country", data.getAsString("country"));
        loader.addParameter("phone", data.getAsString("phone"));
        loader.addParameter("fax", data.getAsString("fax"));
        loader.addParameter("mobile", data.getAsString("mobile"));
        loader.addParameter("work", data.getAsString("phone_work"));
        loader.addParameter("longitude", data.getAsString("longitude"));
        loader.addParameter("latitude", data.getAsString("latitude"));
        loader.addParameter("manual_location", data.getAsString("manual_location"));
        loader.addParameter("date_location", data.getAsString("date_location"));
        loader.addParameter("desc", data.getAsString("desc"));
        loader.addParameter("is_sync", "0");

        // Stays 0 for a clsid with no case, and since state also stays false, no user update
        // follows.
        Integer adr_id = 0;

        // 1 : ajout, 2 : modification
        switch(clsid)
        {
            case 1:
                {
                    JSONObject obj = loader.loadObject();

                    if(!obj.getBoolean("result"))
                        throw new Exception("Erreur d'exportation add de l'adresse : " + obj.getString("message"));

                    // The server assigns its own id, and when it differs from the local one the
                    // local row is renamed. For example, local 5 with server 812 gives
                    // switch_id(5, 812).
                    adr_id  = obj.getJSONObject("content").getInt("id");

                    if(!adr_id.equals(objid1))
                        UsersAddressDb.getInstance().switch_id(objid1,adr_id);
                    state = true;
                }
                break;
            case 2:
                {
                    adr_id = data.getAsInteger("id");
                    loader.setMethod("PUT");
                    loader.addParameter("adr_id", data.getAsInteger("id"));

                    JSONObject obj = loader.loadObject();

                    if (!obj.getBoolean("result"))
                        throw new Exception("Erreur d'exportation upd de l'adresse : " + obj.getString("message"));
                    state = true;
                }
                break;
        }

        // After a successful add or modify, the user's adr_delivery is also set on the server when
        // the user's local delivery address id equals adr_id. For an add, adr_id is the
        // server-assigned id.
        if(state && UsersDb.getInstance().get_adr_dlv_id(data.getAsInteger("usr_id")).equals(adr_id))
        {
            loader = new HttpLoader("/users/","PUT");
            loader.addParameter("id",data.getAsInteger("usr_id"));
            loader.addParameter("adr_delivery",adr_id);
            JSONObject obj = loader.loadObject();
            if(!obj.getBoolean("result"))
                throw new Exception("Erreur d'exportation de maj du dlv_address sur l'utilisateur "+data.getAsInteger("usr_id")+" : "+ obj.getString("message"));
        }

        return state;
    }
}
