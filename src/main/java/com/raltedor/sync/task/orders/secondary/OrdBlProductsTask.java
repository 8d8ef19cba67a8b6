/*
 * Maps one delivery-note product line from JSON into a row and stores, deletes or lists such rows
 * through the OrdBlProductsDb singleton. The three getObj methods read the bl_id, id and line
 * keys, which add stores as prd_bl_id, prd_id and prd_line_id.
 */
package com.raltedor.sync.task.orders.secondary;

import android.content.ContentValues;

import com.raltedor.components.exceptions.LockException;
import com.raltedor.includes.orders.OrdBlProductsDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.sync.task.TaskSecondaryCls;

import java.util.List;

import org.json.JSONObject;

public class OrdBlProductsTask extends TaskSecondaryCls {

    public OrdBlProductsTask(){
        cls_id = 25;
        tsk_name = "Ligne de bon de livraison";
    }

    protected Boolean add(JSONObject line)throws LockException, Exception{

        ContentValues row = new ContentValues();
        row.put("prd_bl_id", line.getInt("bl_id"));
        row.put("prd_id", line.getInt("id"));
        row.put("prd_line_id", line.getInt("line"));
        row.put("prd_qte", line.getDouble("qte"));
        row.put("prd_ref", line.getString("ref"));
        row.put("prd_name", line.getString("name"));
        row.put("prd_price_ht", line.getDouble("price_ht"));
        row.put("prd_tva_rate", line.getDouble("tva_rate"));
        // optDouble yields NaN for a missing key, and NaN > 0 is false. So a missing, zero or
        // negative price_ttc is stored as null: for example, 19.8 is kept and 0 becomes null.
        if(line.optDouble("price_ttc") > 0) {
            row.put("prd_price_ttc", line.getDouble("price_ttc"));
        }
        else{
            row.putNull("prd_price_ttc");
        }
        // optInt yields 0 for a missing key, so an absent or non-positive ord_id is stored as
        // null.
        if(line.optInt("ord_id") > 0) {
            row.put("prd_ord_id", line.getInt("ord_id"));
        }
        else{
            row.putNull("prd_ord_id");
        }
        // colis is the only optional key that is tested with has rather than by value. Any present
        // value is read as a string, and only absence gives null.
        if(line.has("colis")) {
            row.put("prd_colis", line.getString("colis"));
        }
        else{
            row.putNull("prd_colis");
        }
        row.put("prd_ecotaxe", line.getDouble("ecotaxe"));

        // Only a -1 from add_row makes add return false; any other id counts as success.
        int id = OrdBlProductsDb.getInstance().add_row(row);
        if (id == -1)
            return false;
        else
            return true;

    }

    protected Boolean del(final int obj1, final int obj2, final int obj3)throws LockException, Exception{

        return OrdBlProductsDb.getInstance().del_row(obj1, obj2, obj3);
    }

    protected int getObj1(JSONObject line)throws Exception{
        return line.getInt("bl_id");
    }

    protected int getObj2(JSONObject line)throws Exception{
        return line.getInt("id");
    }

    protected int getObj3(JSONObject line)throws Exception{
        return line.getInt("line");
    }

    @Override
    protected List<FdvContentValues> getByParent(int parentId, int obj2, int obj3) throws Exception {
        // Only parentId reaches the query; obj2 and obj3 do not narrow it.
        return OrdBlProductsDb.getInstance().getByParent(parentId);
    }
}
