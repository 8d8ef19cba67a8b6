/*
 * Reads document types from doc_types: the shared instance ties class id 12 to that table, keyed
 * by type_id, and getName returns one type's name and id.
 */
package com.raltedor.includes.documents;

import com.raltedor.includes.TableDb;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.tools.FdvContentValues;

import java.util.List;

public class DocTypesDb extends TableDb {

	// Singleton
	private static DocTypesDb INSTANCE = null;

	public DocTypesDb() {
		cls_id = 12;
		table_name = "doc_types";
		col_obj_1 = "type_id";
	}

	public static DocTypesDb getInstance() {
		if (INSTANCE == null) INSTANCE = new DocTypesDb();
		return INSTANCE;
	}

	// ---------------------------------------------

	public FdvContentValues getName(int id){
		List<FdvContentValues> list = SqlFactory.queryList("select type_name, type_id as id from doc_types where type_id=" + id);
		// Taking the first row assumes the type exists; an empty list makes get(0) throw.
		return list.get(0);
	}
}
