/*
 * Reads typed product-to-product relations, keyed by source, destination and type. get returns the
 * destinations of one type for a source. getByParent returns every outgoing relation of a source
 * in the obj_0/obj_1/obj_2 shape.
 */
package com.raltedor.includes.catalog.prd;

import android.database.Cursor;

import com.raltedor.includes.TableDb;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.tools.FdvContentValues;

import java.util.List;

public class PrdRelationsDb extends TableDb
{

    private static PrdRelationsDb INSTANCE = null;

    public PrdRelationsDb()
    {
        table_name = "prd_relations";
        col_obj_1 = "rel_src_id";
        col_obj_2 = "rel_dst_id";
        // Unlike the two-column link tables, the relation type is part of the key.
        col_obj_3 = "rel_type_id";
    }

    public static PrdRelationsDb getInstance()
    {
        if (INSTANCE == null)
        {
            INSTANCE = new PrdRelationsDb();
        }
        return INSTANCE;
    }

    public Cursor get(Integer srcSid, Integer rel_type_id)
    {
        String query = "";
        query += " select ";
        query += " rel_src_id as src_id, ";
        query += " rel_dst_id as dst_id, ";
        query += " rel_type_id as type_id ";
        query += " from prd_relations ";
        // Both the source and the type are required. For source 10 and type 2, every destination
        // linked from 10 with type 2 is returned.
        query += " where rel_src_id = " + srcSid + " and rel_type_id = " + rel_type_id;
        Cursor c = SqlFactory.query(query);
        return c;
    }

    public List<FdvContentValues> getByParent(int src_id)
    {
        if (src_id <= 0)
        {
            // A non-positive id returns null rather than an empty list.
            return null;
        }
        String query = "";
        // obj_2 carries the real relation type here, not a fixed 0.
        query += "select rel_src_id as obj_0, rel_dst_id as obj_1, rel_type_id as obj_2 ";
        query += "from prd_relations ";
        // Only relations where the product is the source are returned, across all types.
        query += "where rel_src_id=" + src_id;
        List<FdvContentValues> lCV = SqlFactory.queryList(query);
        return lCV;
    }
}
