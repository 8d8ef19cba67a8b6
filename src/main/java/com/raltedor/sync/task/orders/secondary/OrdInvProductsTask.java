/*
 * Maps one invoice product line from JSON into a row and stores, deletes or lists such rows
 * through the OrdInvProductsDb singleton. The keys inv_id, id and line are required in add and are
 * the same values getObj1, getObj2 and getObj3 return. Unlike the delivery-note lines, this task
 * has no colis column.
 */
package com.raltedor.sync.task.orders.secondary;

import android.content.ContentValues;

import com.raltedor.components.exceptions.LockException;
import com.raltedor.includes.orders.OrdInvProductsDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.sync.task.TaskSecondaryCls;

import java.util.List;

import org.json.JSONObject;

public class OrdInvProductsTask extends TaskSecondaryCls {

    public OrdInvProductsTask(){
        cls_id = 24;
        tsk_name = "Ligne de Factures";
    }

    protected Boolean add(JSONObject line)throws LockException, Exception{

        ContentValues row = new ContentValues();
        row.put("prd_inv_id", line.getInt("inv_id"));
        row.put("prd_id", line.getInt("id"));
        row.put("prd_line_id", line.getInt("line"));
        row.put("prd_qte", line.getDouble("qte"));
        row.put("prd_ref", line.getString("ref"));
        row.put("prd_name", line.getString("name"));
        row.put("prd_price_ht", line.getDouble("price_ht"));
        row.put("prd_tva_rate", line.getDouble("tva_rate"));
        // A missing price_ttc gives NaN from optDouble and fails the > 0 test, as do 0 and
        // negatives, so all of these store null.
        if(line.optDouble("price_ttc") > 0) {
            row.put("prd_price_ttc", line.getDouble("price_ttc"));
        }
        else{
            row.putNull("prd_price_ttc");
        }
        // Zero, negative or absent ord_id (optInt returns 0) is stored as null rather than as 0.
        if(line.optInt("ord_id") > 0) {
            row.put("prd_ord_id", line.getInt("ord_id"));
        }
        else{
            row.putNull("prd_ord_id");
        }
        row.put("prd_ecotaxe", line.getDouble("ecotaxe"));

        // add_row returning -1 is the only case mapped to false.
        int id = OrdInvProductsDb.getInstance().add_row(row);
        if (id == -1)
            return false;
        else
            return true;

    }

    protected Boolean del(final int obj1, final int obj2, final int obj3)throws LockException, Exception{

        return OrdInvProductsDb.getInstance().del_row(obj1, obj2, obj3);
    }

    protected int getObj1(JSONObject line)throws Exception{
        return line.getInt("inv_id");
    }

    protected int getObj2(JSONObject line)throws Exception{
        return line.getInt("id");
    }

    protected int getObj3(JSONObject line)throws Exception{
        return line.getInt("line");
    }

    @Override
    protected List<FdvContentValues> getByParent(int parentId, int obj2, int obj3) throws Exception {
        // The lookup uses parentId alone and ignores obj2 and obj3.
        return OrdInvProductsDb.getInstance().getByParent(parentId);
    }
}
