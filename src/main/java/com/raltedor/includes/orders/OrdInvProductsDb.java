/*
 * Reads invoice product lines from ord_inv_products, joined with the catalogue for image, weight
 * and title, and computes line prices and totals. get narrows the rows by optional Bundle keys and
 * always sorts by product reference. getByParent lists only the key columns of one invoice's
 * lines.
 */
package com.raltedor.includes.orders;

import android.os.Bundle;

import com.raltedor.includes.TableDb;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.tools.FdvContentValues;

import java.util.List;

public class OrdInvProductsDb extends TableDb {

    private static OrdInvProductsDb INSTANCE = null;

    public OrdInvProductsDb() {
        this.cls_id = 27;
        this.table_name = "ord_inv_products";
        this.col_obj_1 = "prd_inv_id";
        this.col_obj_2 = "prd_id";
        this.col_obj_3 = "prd_line_id";
    }

    public static OrdInvProductsDb getInstance() {
        if(INSTANCE == null){
            INSTANCE = new OrdInvProductsDb();
        }

        return INSTANCE;
    }

    public List<FdvContentValues> get(Bundle bdl){
        String query = "";
        query = query.concat("select ");
        query = query.concat("i.prd_id as id, i.prd_ref as ref, i.prd_line_id as line, p.prd_img_id as img_id, i.prd_name as name, i.prd_qte as qte, prd_ord_id as ord_id, ");
        // A missing prd_price_ttc is rebuilt as price_ht times tva_rate, so 10 and 1.2 give 12,
        // and both totals multiply by qte.
        query = query.concat("i.prd_price_ht as price_ht, ifnull(i.prd_price_ttc, i.prd_price_ht * i.prd_tva_rate) as price_ttc, i.prd_tva_rate as tva_rate, ");
        query = query.concat("i.prd_price_ht * i.prd_qte as total_ht, ifnull(i.prd_price_ttc, i.prd_price_ht * i.prd_tva_rate) * i.prd_qte as total_ttc, ");
        query = query.concat("p.prd_img_id as img_id, i.prd_ecotaxe as ecotaxe, ifnull(p.prd_sell_weight, 0) as sell_weight, ifnull(i.prd_weight, \"0\") as weight_net, ifnull(prd_orderable, 0) as orderable, i.prd_inv_id as inv_id, ");
        // title falls back to the invoice line's own name when the catalogue has none or the
        // product is not found.
        query = query.concat("ifnull(prd_title, i.prd_name) as title ");
        query = query.concat("from ");
        query = query.concat("    ord_inv_products as i ");
        query = query.concat("left join prd_products as p on i.prd_id = p.prd_id ");
        query = query.concat("where 1 ");
        if(bdl.containsKey("inv_id")){
            query = query.concat("and i.prd_inv_id="+bdl.getInt("inv_id")+" ");
        }

        if(bdl.containsKey("ord_id")){
            // Lines with no order compare as 0, so ord_id 0 selects lines not tied to any order.
            query = query.concat("and ifnull(i.prd_ord_id, 0) ="+bdl.getInt("ord_id")+" ");
        }

        // ord_null true keeps only lines without an order and false only lines with one; a missing
        // key applies neither filter.
        if(bdl.containsKey("ord_null")){
            if (bdl.getBoolean("ord_null")) {
                query = query.concat("and i.prd_ord_id is null ");
            }
            else{
                query = query.concat("and i.prd_ord_id is not null ");
            }
        }

        // Keeps lines that have no order, plus lines whose product, order and line number have no
        // matching delivery-note line.
        if(bdl.containsKey("bl_null") && bdl.getBoolean("bl_null")){
            query = query.concat("and ( ");
                query = query.concat("    i.prd_ord_id is null or not exists ( ");
                    query = query.concat("        select 1 from ord_bl_products as bl ");
                    query = query.concat("        where bl.prd_id = i.prd_id ");
                    query = query.concat("        and bl.prd_ord_id = i.prd_ord_id and bl.prd_line_id = i.prd_line_id ");
                    query = query.concat("    ) ");
            query = query.concat(") ");
        }

        // Restricts the result to lines whose invoice belongs to that user and has inv_masked = 0.
        if(bdl.containsKey("usr_id")){
            query = query.concat("and exists ( ");
                query = query.concat("    select 1 ");
                    query = query.concat("    from ord_invoices ");
                    query = query.concat("    where inv_id = i.prd_inv_id ");
                    query = query.concat("    and inv_usr_id = " + bdl.getInt("usr_id") + " and inv_masked = 0 ");
            query = query.concat(") ");
        }

        query = query.concat("order by i.prd_ref asc ");

        return SqlFactory.queryList(query);
    }

    public List<FdvContentValues> getByParent(int inv_id) {
        // Non-positive ids return null without querying. The keys come back as obj_0 to obj_2, in
        // the order of the constructor's columns.
        if (inv_id<=0) return null;

        String query = "";
        query = query.concat("select prd_inv_id as obj_0, prd_id as obj_1, prd_line_id as obj_2 ");
        query = query.concat("from ord_inv_products ");
        query = query.concat("where prd_inv_id="+inv_id);

        List<FdvContentValues> result = SqlFactory.queryList(query);
        return result;
    }
}
