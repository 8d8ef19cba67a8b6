/*
 * Reads articles from the cgv_articles table through SqlFactory, using a lazily created shared
 * instance whose constructor sets the table name and key column it inherits from TableDb. get
 * returns every article with its columns aliased to id, name, desc and pos, sorted by pos
 * ascending. getByParent returns each article id as obj_0, with constant zeros for obj_1 and
 * obj_2.
 */
package com.raltedor.includes.other;

import com.raltedor.includes.TableDb;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.tools.FdvContentValues;

import java.util.List;

public class CgvDb extends TableDb {
    private static CgvDb INSTANCE;

    public CgvDb() {
        table_name = "cgv_articles";
        col_obj_1 = "art_id";
    }

    public static CgvDb getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CgvDb();
        }

        return INSTANCE;
    }

    public List<FdvContentValues> get(){
        String SQL = "select " +
                "art_id as id, " +
                "art_name as name, " +
                "art_desc as desc, " +
                "art_pos as pos " +
                "from cgv_articles where 1 order by pos asc ";

        return SqlFactory.queryList(SQL);
    }

    public List<FdvContentValues> getByParent(){
        String SQL = "";
        SQL += "select art_id as obj_0, " +
                "0 as obj_1, " +
                "0 as obj_2 ";
        SQL += "from cgv_articles ";
        SQL += "where 1";


        return SqlFactory.queryList(SQL);
    }
}
