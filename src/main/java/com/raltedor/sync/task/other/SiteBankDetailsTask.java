/*
 * Synchronizes bank details in both directions. add and del apply server records to
 * SiteBankDetailsDb, and islock reports a record as locked while SyncDb holds an entry for this
 * class and id. The static send exports one local change to the HTTP API: it checks a config flag,
 * verifies that the owning user exists remotely, then posts or puts the bank record, renumbers the
 * local row to the server id on creation, and re-links the user's bank id. The Cursor opened in
 * send is closed in the finally block whichever way send exits.
 */
package com.raltedor.sync.task.other;

import android.content.ContentValues;
import android.database.Cursor;

import com.raltedor.includes.other.ConfigDb;
import com.raltedor.includes.other.SiteBankDetailsDb;
import com.raltedor.includes.other.SyncDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.HttpLoader;
import com.raltedor.includes.tools.Tools;
import com.raltedor.includes.users.UsersDb;
import com.raltedor.sync.task.TaskPrimaryCls;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SiteBankDetailsTask extends TaskPrimaryCls {

	public SiteBankDetailsTask()
	{
		cls_id = 85;
		tsk_name = "Rib bancaires";
	}

	@Override
	protected  Boolean add(JSONObject vals) throws Exception
	{
		ContentValues lst = new ContentValues();

        lst.put("bnk_id", vals.getInt("id"));

        // The RIB, IBAN and BIC keys below use getString, which throws when a key is absent, so
        // those six keys are required; the other columns go through the putIntValue and
        // putStringValue helpers.
        putIntValue(lst, vals, "bnk_usr_id", "usr_id");
        putStringValue(lst, vals, "bnk_name", "name");

        lst.put("bnk_rib_code_bank", vals.getString("cbank"));
        lst.put("bnk_rib_counter", vals.getString("counter"));
        lst.put("bnk_rib_account", vals.getString("account"));
        lst.put("bnk_rib_key", vals.getString("key"));
        lst.put("bnk_iban", vals.getString("iban"));
        lst.put("bnk_bic", vals.getString("bic"));

        putIntValue(lst, vals, "bnk_structure_type", "structure_type");
        putStringValue(lst, vals, "bnk_agency_name", "agency_name");
        putStringValue(lst, vals, "bnk_address1", "address1");
        putStringValue(lst, vals, "bnk_address2", "address2");
        putStringValue(lst, vals, "bnk_zipcode", "zipcode");
        putStringValue(lst, vals, "bnk_city", "city");
        putStringValue(lst, vals, "bnk_country_code", "country_code");
        putStringValue(lst, vals, "bnk_comments", "comments");

        long new_id = SiteBankDetailsDb.getInstance().add_row(lst);
        return new_id != -1;
	}

	@Override protected  Boolean del(int id, int parent_id, int parent2_id) throws Exception  { return SiteBankDetailsDb.getInstance().del_row(id); }

	@Override
	protected  Boolean islock(int id, int parent_id, int parent2_id, JSONObject vals)
	{
        // 85 is this class's own cls_id, so any SyncDb entry for this class and this bank id marks
        // the record as locked.
        if(SyncDb.getInstance().exists(85, id, 0, 0) ) return true;
		return false;
	}

    /**
     * Returns false without exporting when fdv_usr_rib_edtable is off, when the owner is locked,
     * has a matching SyncDb entry or cannot be found remotely. Returns true when the local row no
     * longer exists; otherwise returns whether the link step ran. action_type 1 creates, 2 updates
     * and 3 throws. Any other value builds the request but never sends it and returns false.
     */
    public static Boolean send(Integer action_type, Integer old_id) throws JSONException, Exception//old_id = bnk_id
    {
        if(!ConfigDb.getBoolean("fdv_usr_rib_edtable")) return false;

        Boolean do_link = false;

        if(action_type == 3) throw new Exception("Un rib à été supprimé alors que cela n'est pas possible");

        Cursor c = SiteBankDetailsDb.getInstance().get(old_id);
        try {

        if(c == null || c.getCount() == 0) return  true; //rib introuvable : ce n'est pas une erreur

        c.moveToFirst();

        // The owner must exist on the server before the bank record is sent: the GET /users/
        // lookup fails the export both when result is false and when content is an empty array.
        if(!c.isNull(c.getColumnIndex("usr_id")) && c.getInt(c.getColumnIndex("usr_id")) > 0)
        {
            // A locked owner or a matching SyncDb entry for the owner returns false before any
            // network call is made.
            if(UsersDb.getInstance().islock(c.getInt(c.getColumnIndex("usr_id")))) return false;

            if(SyncDb.getInstance().exists(2, c.getInt(c.getColumnIndex("usr_id")), 0, 0, 1)) return false;

            HttpLoader rql = null;
            rql = new HttpLoader("/users/", "GET");
            rql.addParameter("id", c.getInt(c.getColumnIndex("usr_id")));

            JSONObject result = rql.loadObject();

            if(!result.getBoolean("result"))
            {
                Tools.addlog("Export bank detail", "Utilisateur non trouve sur riashop usr:" + c.getInt(c.getColumnIndex("usr_id")));
                return false;
            }
            else
            {
                if(result.getJSONArray("content").length() == 0)
                {
                    Tools.addlog("Export bank detail", "Utilisateur non trouve sur riashop usr:" + c.getInt(c.getColumnIndex("usr_id")));
                    return false;
                }
            }
        }
        else
        {
            throw new Exception("Le rib modifié n'a pas d'utilisateur.");
        }

        // The POST to /banks/ is built once and shared: case 2 switches its method to PUT and adds
        // id, so both actions send the same fields. Nullable address and comment columns are added
        // only when not NULL, while usr_id, name, the RIB parts, iban, bic and structure_type are
        // always sent.
        HttpLoader rql = null;

        rql = new HttpLoader("/banks/", "POST");

        rql.addParameter("usr_id", c.getInt(c.getColumnIndex("usr_id")));

        rql.addParameter("name", c.getString(c.getColumnIndex("name")));

        rql.addParameter("rib_code_bank", c.getString(c.getColumnIndex("rib_code_bank")));
        rql.addParameter("rib_counter", c.getString(c.getColumnIndex("rib_counter")));
        rql.addParameter("rib_account", c.getString(c.getColumnIndex("rib_account")));
        rql.addParameter("rib_key", c.getString(c.getColumnIndex("rib_key")));

        rql.addParameter("iban", c.getString(c.getColumnIndex("iban")));
        rql.addParameter("bic", c.getString(c.getColumnIndex("bic")));

        rql.addParameter("structure_type", c.getInt(c.getColumnIndex("structure_type")));

        if(!c.isNull(c.getColumnIndex("agency_name")))
            rql.addParameter("agency_name", c.getString(c.getColumnIndex("agency_name")));

        if(!c.isNull(c.getColumnIndex("address1")))
            rql.addParameter("address1", c.getString(c.getColumnIndex("address1")));

        if(!c.isNull(c.getColumnIndex("address2")))
            rql.addParameter("address2", c.getString(c.getColumnIndex("address2")));

        if(!c.isNull(c.getColumnIndex("zipcode")))
            rql.addParameter("zipcode", c.getString(c.getColumnIndex("zipcode")));

        if(!c.isNull(c.getColumnIndex("city")))
            rql.addParameter("city", c.getString(c.getColumnIndex("city")));

        if(!c.isNull(c.getColumnIndex("country_code")))
            rql.addParameter("country_code", c.getString(c.getColumnIndex("country_code")));

        if(!c.isNull(c.getColumnIndex("comments")))
            rql.addParameter("comments", c.getString(c.getColumnIndex("comments")));

        // new_id stays 0 until a create returns a positive server id or an update keeps old_id.
        Integer new_id = 0;

        switch(action_type){

            case 1: //crée

                JSONObject result = rql.loadObject();

                if(!result.getBoolean("result"))
                {
                    throw new Exception("Erreur d'exportation add du rib : " + result.getString("message"));
                }
                else
                {
                    // When the server assigns a different id, switch_id renumbers the local row
                    // from old_id to new_id, so a local 5 returned as 1203 becomes 1203; a zero or
                    // negative id throws.
                    new_id = result.getJSONObject("content").getInt("id");
                    if(new_id > 0)
                    {
                        if(!new_id.equals(old_id))
                            SiteBankDetailsDb.getInstance().switch_id(old_id, new_id);

                        do_link = true;

                    }else
                    {
                        throw new Exception("Erreur d'exportation add du rib new_id = " + new_id);
                    }

                }

                do_link = true;

                break;

            case 2: //Modifié

                rql.setMethod("PUT");

                rql.addParameter("id", old_id);
                // Updates keep the local id, so new_id equals old_id for the link check below.
                new_id = old_id;

                result = rql.loadObject();

                if(!result.getBoolean("result"))
                {
                    throw new Exception("Erreur d'exportation upd du rib : " + result.getString("message"));
                }

                do_link = true;

                break;
        }

        if(do_link)
        {
            // The user's bank link is pushed through PUT /users/bank/ only when the bank id stored
            // for the user in UsersDb equals new_id; otherwise send still returns true without
            // touching the user.
            Integer user_bnk_id = UsersDb.getInstance().get_bnk_id(c.getInt(c.getColumnIndex("usr_id")));

            if(user_bnk_id.equals(new_id))
            {
                rql = new HttpLoader("/users/bank/", "PUT");
                rql.addParameter("usr_id", c.getInt(c.getColumnIndex("usr_id")));
                rql.addParameter("bnk_id", new_id);

                JSONObject result = rql.loadObject();
                if(!result.getBoolean("result"))
                {

                    throw new Exception("Erreur d'exportation de maj du rib sur l'utilisateur " + c.getInt(c.getColumnIndex("usr_id")) + " : " + result.getString("message"));
                }
            }
        }
        return do_link;
        } finally {
            if(c != null) c.close();
        }
    }

    @Override
    protected List<FdvContentValues> getByParent(int id, int parent_id, int parent2_id) throws Exception
    {
        return null;
    }

}
