/*
 * Stores order signatures through OrdSignaturesDb, with the order id as the only key. getObj2 and
 * getObj3 always return 0, and del and getByParent use just that id. A signature counts as locked
 * when its order is locked in OrdersDb or when SyncDb holds a matching entry.
 */
package com.raltedor.sync.task.orders.secondary;

import android.content.ContentValues;

import com.raltedor.includes.orders.OrdSignaturesDb;
import com.raltedor.includes.orders.OrdersDb;
import com.raltedor.includes.other.SyncDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.sync.task.TaskSecondaryCls;

import java.util.List;

import org.json.JSONObject;

public class OrdSignaturesTask extends TaskSecondaryCls {

    public OrdSignaturesTask(){
        tsk_name  = "Signature de commande";
        cls_id = 72;
    }

    protected Boolean add(JSONObject obj)throws Exception{

        ContentValues row = new ContentValues();
        row.put("sig_ord_id", obj.getInt("ord_id"));
        row.put("sig_signature", obj.getString("signature"));
        // Only ord_id and signature are required; the user id and name fields go through the
        // inherited put helpers.
        putIntValue(row, obj, "sig_usr_id", "usr_id");
        putStringValue(row, obj, "sig_firstname", "firstname");
        putStringValue(row, obj, "sig_lastname", "lastname");
        putStringValue(row, obj, "sig_function", "function");

        // A -1 id from add_row is the only case that returns false.
        int id = OrdSignaturesDb.getInstance().add_row(row);

        if (id == -1)
            return false;
        else
            return true;
    }

    protected Boolean del(int id, int obj2, int obj3)throws Exception{
        // obj2 and obj3 are ignored, so the delete is keyed by the id alone.
        return OrdSignaturesDb.getInstance().del_row(id);
    }

    protected Boolean islock(int id, int obj2, int obj3, JSONObject obj4) {
        //On cherche si la sync verrouille le bon.
        if (OrdersDb.getInstance().islock(id))
            return true;
        else if (SyncDb.getInstance().exists(4, id, 0, 0))
            return true;

        // Reached only when neither OrdersDb nor SyncDb reports a lock for this order id.
        return false;
    }

    protected int getObj1(JSONObject obj)throws Exception{
        return obj.getInt("ord_id");
    }

    protected int getObj2(JSONObject obj)throws Exception{
        // Signatures carry no second or third key, so a constant 0 is returned.
        return 0;
    }

    protected int getObj3(JSONObject obj)throws Exception{
        return 0;
    }

    @Override
    protected List<FdvContentValues> getByParent(int parentId, int obj2, int obj3) throws Exception {
        return OrdSignaturesDb.getInstance().getByParent(parentId);
    }
}
