/*
 * Reads offers from pmt_offers, and reads the products attached to them through pmt_offer_products
 * joined to prd_products. get lists one cod_id's offers, and products_get builds its query from
 * whichever of cod_id, off_id and ord_id are positive. Both return Cursors that the caller must
 * close. The constructor is private, so getInstance is the only entry point.
 */
package com.raltedor.includes.catalog.promotions;

import android.database.Cursor;

import com.raltedor.includes.TableDb;
import com.raltedor.includes.database.SqlFactory;

public class PmtOffersDb extends TableDb {
    private static PmtOffersDb INSTANCE = null;

    private PmtOffersDb() {
        table_name = "pmt_offers";
        col_obj_1 = "off_id";

    }

    public static PmtOffersDb getInstance() {
        if( INSTANCE == null ) {
            INSTANCE = new PmtOffersDb();
        }
        return INSTANCE;
    }

    /**
     * Rows come back in ascending off_prd_pos order. Unlike products_get, this method does not
     * skip a zero cod_id; it matches rows whose off_cod_id is 0.
     */
    public Cursor get(int cod_id) {
        String sql;

        sql = "";
        sql+= "select ";
        sql+= "off_id as id, off_discount as discount, off_discount_type as discount_type, off_prd_offered as prd_offered, off_buy_x as buy_x, off_free_y as free_y, ";
        sql+= "off_prd_pos as prd_pos, off_apply_on as apply_on, off_prd_in_cart as prd_in_cart, off_one_by_cart as one_by_cart, off_cod_id as cod_id ";
        sql+= "from pmt_offers ";
        sql+= "where off_cod_id=" + cod_id + " ";
        sql+= "order by off_prd_pos asc";

        return SqlFactory.query(sql);
    }

    //region Functions
    public Cursor products_get(int cod_id, int off_id, int ord_id) {
        String sql;

        sql = "";

        // IFNULL falls back to prd_name when prd_title is null, so prd_title has a value whenever
        // prd_name does.
        sql+= "select pop_prd_id as prd_id, prd_ref, prd_name, IFNULL(prd_title, prd_name) as prd_title, pop_qty_free as qty ";
        sql+= "from pmt_offer_products ";
        sql+= "join prd_products ";
        sql+= "on pop_prd_id=prd_id ";

        // pmt_offers is joined only when filtering by code, because off_cod_id is in that table.
        // The same condition adds the matching filter below.
        if(cod_id > 0) {
            sql+= "join pmt_offers ";
            sql+= "on pop_off_id=off_id ";
        }

        sql+= "where 1 ";

        if(cod_id > 0) {
            sql+= "and off_cod_id=" + cod_id + " ";
        }

        if(off_id > 0) {
            sql+= "and pop_off_id=" + off_id + " ";
        }

        // Excludes products already on order ord_id, except order lines that carry this cod_id.
        // IFNULL turns a null prd_cod_id into '', which never equals the code, so such lines are
        // excluded too. For example, products_get(5, 0, 9) drops products on order 9 whose
        // prd_cod_id is null or not 5.
        if(ord_id > 0) {
            sql+= "and pop_prd_id not in ( ";
            sql+= "    select prd_id ";
            sql+= "    from ord_products ";
            sql+= "    where prd_ord_id=" + ord_id + " ";
            sql+= "    and IFNULL(prd_cod_id, '')!=" + cod_id + " ";
            sql+= ") ";
        }

        return SqlFactory.query(sql);
    }
    //endregion
}
