/*
 * Maps one order product line from JSON into a row in OrdProductsDb. It ties the line's lock state
 * to its order and forwards the line's prd-promo array to OrdProductsPromotionsTask. Unlike the
 * delivery, invoice and preparation line tasks, price_ttc is required here and read with
 * getDouble.
 */
package com.raltedor.sync.task.orders.secondary;

import android.content.ContentValues;

import com.raltedor.includes.orders.OrdProductsDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.sync.task.TaskSecondaryCls;
import com.raltedor.sync.task.orders.OrdersTask;

import java.util.List;

import org.json.JSONObject;

public class OrdProductsTask extends TaskSecondaryCls {


    public OrdProductsTask(){
        tsk_name  = "Ligne de commande";
        cls_id = 8;
    }

    protected Boolean add(JSONObject line)throws Exception{

        ContentValues row = new ContentValues();
        row.put("prd_ord_id", line.getInt("ord_id"));
        row.put("prd_id", line.getInt("id"));
        row.put("prd_line_id", line.getInt("line"));
        row.put("prd_qte", line.getDouble("qte"));
        row.put("prd_ref", line.getString("ref"));
        row.put("prd_name", line.getString("name"));
        row.put("prd_price_ht", line.getDouble("price_ht"));
        row.put("prd_tva_rate", line.getDouble("tva_rate"));
        // getDouble throws when price_ttc is missing, so a line without it fails add instead of
        // storing null.
        row.put("prd_price_ttc", line.getDouble("price_ttc"));
        row.put("prd_ecotaxe", line.getDouble("ecotaxe"));
        // isNull also treats an explicit JSON null as absent. So an empty, missing or null
        // date_livr_en stores null, and any other string is stored as is.
        if(line.optString("date_livr_en").equals("") || line.isNull("date_livr_en")) {
            row.putNull("prd_date_livr");
        }
        else{
            row.put("prd_date_livr", line.getString("date_livr_en"));
        }
        // optString falls back to an empty string, so missing notes or date_created are stored as
        // "" rather than null.
        row.put("prd_notes", line.optString("notes"));
        row.put("prd_date_created", line.optString("date_created"));
        // parent, child-line and cod follow one rule: optInt gives 0 when the key is missing, and
        // any value of 0 or below is stored as null. For example, "cod": 3 is kept and "cod": 0
        // becomes null.
        if(line.optInt("parent") > 0) {
            row.put("prd_parent_id", line.getInt("parent"));
        }
        else{
            row.putNull("prd_parent_id");
        }
        if(line.optInt("child-line") > 0) {
            row.put("prd_childs_line_id", line.getInt("child-line"));
        }
        else{
            row.putNull("prd_childs_line_id");
        }
        if(line.optInt("cod") > 0) {
            row.put("prd_cod_id", line.getInt("cod"));
        }
        else{
            row.putNull("prd_cod_id");
        }

        int id = OrdProductsDb.getInstance().add_row(row);
        if (id == -1)
            return false;
        else
            return true;

    }

    protected Boolean del(final int obj1, final int obj2, final int obj3)throws Exception{

        return OrdProductsDb.getInstance().del_row(obj1, obj2, obj3);
    }

    protected Boolean islock(int id, int obj2, int obj3, JSONObject data){

        // id is handed to OrdersTask.islock as an order id with the other arguments zeroed. The
        // line is therefore reported locked exactly when OrdersTask reports that order locked.
        OrdersTask orders = new OrdersTask();
        return orders.islock(id, 0, 0, null);
    }

    protected int getObj1(JSONObject line)throws Exception{
        return line.getInt("ord_id");
    }

    protected int getObj2(JSONObject line)throws Exception{
        return line.getInt("id");
    }

    protected int getObj3(JSONObject line)throws Exception{
        return line.getInt("line");
    }

    @Override
    protected List<FdvContentValues> getByParent(int parentId, int obj2, int obj3) throws Exception {
        return OrdProductsDb.getInstance().getByParent(parentId);
    }

    protected Boolean check_related_class(int obj1, int obj2, int obj3, JSONObject obj)throws Exception{

        OrdProductsPromotionsTask promotions = new OrdProductsPromotionsTask();
        // When obj is null, null is passed instead of calling optJSONArray. The method returns
        // false only when set returns false.
        if(!promotions.set(obj1, obj2, obj3, obj != null ? obj.optJSONArray("prd-promo") : null)){
            return false;
        }
        else{
            return true;
        }
    }
}
