/*
 * Lists all product relation types, with their singular and plural names, as a cursor.
 */
package com.raltedor.includes.catalog.prd;

import android.database.Cursor;
import android.os.Bundle;

import com.raltedor.includes.TableDb;
import com.raltedor.includes.database.SqlFactory;

public class PrdRelationsTypesDb extends TableDb
{

    private static PrdRelationsTypesDb INSTANCE = null;

    public PrdRelationsTypesDb()
    {
        table_name = "prd_relations_types";
        col_obj_1 = "type_id";
    }

    public static PrdRelationsTypesDb getInstance()
    {
        if (INSTANCE == null)
        {
            INSTANCE = new PrdRelationsTypesDb();
        }
        return INSTANCE;
    }

    /**
     * The bundle argument is not read, and every type is returned.
     */
    public Cursor get(Bundle b)
    {
        String query = "";
        query += "select type_id as id, type_name as name, type_name_plural as plural ";
        query += "from prd_relations_types ";
        query += "where 1";
        return SqlFactory.query(query);
    }


}
