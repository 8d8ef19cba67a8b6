/*
 * Gives access to prd_classify, which links categories (cly_cat_id) to products (cly_prd_id),
 * through a lazily created shared instance.
 */
package com.raltedor.includes.catalog;

import com.raltedor.includes.TableDb;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.tools.FdvContentValues;

import java.util.List;

public class ClassifyDb extends TableDb {
    private static ClassifyDb INSTANCE;

    public ClassifyDb() {
        this.cls_id = 30;
        this.table_name = "prd_classify";
        this.col_obj_1 = "cly_cat_id";
        this.col_obj_2 = "cly_prd_id";
    }

    public static ClassifyDb getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ClassifyDb();
        }
        return INSTANCE;
    }

    /**
     * Lists one product's category links as obj_0 category id, obj_1 product id and a constant 0
     * in obj_2; a non-positive product id returns null without querying.
     */
    public List<FdvContentValues> getByParent(int id_prd) {
        if (id_prd <= 0) {
            return null;
        }
        String sql = "";
        sql = sql + "select cly_cat_id as obj_0, cly_prd_id as obj_1, 0 as obj_2 ";
        sql = sql + "from prd_classify ";
        sql = sql + "where cly_prd_id=" + id_prd;
        return SqlFactory.queryList(sql);
    }
}
