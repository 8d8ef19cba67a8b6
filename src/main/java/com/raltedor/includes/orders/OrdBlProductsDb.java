/*
 * Reads delivery-note product lines from ord_bl_products. get returns display rows with order,
 * catalogue and computed price data. getByParent returns only the key columns of one note's lines.
 * get(int) builds the bl_id Bundle filter and passes it to get(Bundle).
 */
package com.raltedor.includes.orders;

import android.os.Bundle;

import com.raltedor.includes.TableDb;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.tools.FdvContentValues;

import java.util.List;

public class OrdBlProductsDb extends TableDb {

    private static OrdBlProductsDb INSTANCE = null;

    public OrdBlProductsDb() {
        this.cls_id = 25;
        this.table_name = "ord_bl_products";
        this.col_obj_1 = "prd_bl_id";
        this.col_obj_2 = "prd_id";
        this.col_obj_3 = "prd_line_id";
    }

    public static OrdBlProductsDb getInstance() {
        if(INSTANCE == null){
            INSTANCE = new OrdBlProductsDb();
        }

        return INSTANCE;
    }

    public List<FdvContentValues> get(int bl_id){
        Bundle bdl = new Bundle();
        bdl.putInt("bl_id", bl_id);
        return this.get(bdl);
    };

    public List<FdvContentValues> get(Bundle bdl){
        String query = "";
        query = query.concat("select ");
        query = query.concat("    bp.prd_bl_id as bl_id, bp.prd_id as id, prd_line_id as line, prd_img_id as img_id, prd_qte as qte, bp.prd_colis as colis, ord_id, ord_piece, ord_ref, " );
        query = query.concat("    bp.prd_ref as ref, bp.prd_name as name, bp.prd_ecotaxe as ecotaxe, ifnull(prd_orderable, 0) as orderable, ");
        // When prd_price_ttc is null, the price with tax is price_ht times tva_rate, so tva_rate
        // acts as a multiplier: price_ht 10 and tva_rate 1.2 give 12.
        query = query.concat("    prd_price_ht as price_ht, ifnull(prd_price_ttc, prd_price_ht * prd_tva_rate) as price_ttc, prd_tva_rate as tva_rate, ");
        query = query.concat("    ifnull(p.prd_sell_weight, 0) as sell_weight, ifnull(pv_value, \"0\") as weight_net, ");
        // Line totals multiply by quantity, so with qte 3 the example above gives total_ht 30 and
        // total_ttc 36.
        query = query.concat("    bp.prd_price_ht * bp.prd_qte as total_ht, ifnull(bp.prd_price_ttc, bp.prd_price_ht * bp.prd_tva_rate) * bp.prd_qte as total_ttc ");
        query = query.concat("from ord_bl_products as bp ");
        query = query.concat("join ord_bl on prd_bl_id = bl_id ");
        query = query.concat("left join ord_orders on prd_ord_id = ord_id ");
        query = query.concat("left join prd_products as p on  bp.prd_id = p.prd_id ");
        // The fld_object_values row with pv_fld_id 663 must match note, product and line together.
        // When it is absent, weight_net comes back as "0".
        query = query.concat("left join fld_object_values on bp.prd_bl_id = pv_obj_id_0 and bp.prd_id = pv_obj_id_1 ");
        query = query.concat("    and bp.prd_line_id = pv_obj_id_2 and pv_fld_id = 663 ");
        query = query.concat("where 1 ");
        // Without bl_id, every line of every note is returned.
        if(bdl.containsKey("bl_id")){
            query = query.concat("and bp.prd_bl_id = " + bdl.getInt("bl_id") );
        }

        return SqlFactory.queryList(query);
    }

    public List<FdvContentValues> getByParent(int bl_id) {
        // Non-positive ids return null without querying. The keys come back as obj_0 to obj_2, in
        // the order of the three columns set in the constructor.
        if (bl_id<=0) return null;

        String query = "";
        query = query.concat("select prd_bl_id as obj_0, prd_id as obj_1, prd_line_id as obj_2 ");
        query = query.concat("from ord_bl_products ");
        query = query.concat("where prd_bl_id="+bl_id);

        List<FdvContentValues> result = SqlFactory.queryList(query);
        return result;
    }
}
