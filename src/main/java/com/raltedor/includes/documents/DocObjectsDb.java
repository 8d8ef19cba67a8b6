/*
 * Records which documents are linked to which objects in the doc_objects table, where one link is
 * the combination of a class id, three object ids and a document id. getInstance hands out one
 * shared instance whose constructor sets the table name. add_row inserts a link only when that
 * exact combination is not already stored, and the two del_row overloads remove either one link or
 * all links of an object.
 */
package com.raltedor.includes.documents;

import android.content.ContentValues;
import android.database.Cursor;

import com.raltedor.includes.TableDb;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.tools.Tools;

public class DocObjectsDb extends TableDb {

	// Singleton
	private static DocObjectsDb INSTANCE = null;

	public DocObjectsDb() {
		table_name = "doc_objects";
	}

	public static DocObjectsDb getInstance() {
		if (INSTANCE == null) INSTANCE = new DocObjectsDb();
		return INSTANCE;
	}

	// ----------------------------------------------------

	public Boolean del_row(ContentValues row) {

		String sql = "delete " +
				"from " + table_name + " " +
				"where 1";

		// ContentValues.getAsInteger gives null for a missing key, which is written into the SQL
		// as null; a comparison with NULL matches no row, so nothing is deleted.
		sql += " and dob_obj_id_0 =" + row.getAsInteger("dob_obj_id_0");
		sql += " and dob_obj_id_1 =" + row.getAsInteger("dob_obj_id_1");
		sql += " and dob_obj_id_2 =" + row.getAsInteger("dob_obj_id_2");
		sql += " and dob_cls_id =" + row.getAsInteger("dob_cls_id");
		sql += " and dob_doc_id =" + row.getAsInteger("dob_doc_id");

		SqlFactory.sql(sql);

		Tools.verbose("Suppression doc object " + row.getAsInteger("dob_doc_id") + " " + row.getAsInteger("dob_cls_id") + " " + row.getAsInteger("dob_obj_id_0") + " " + row.getAsInteger("dob_obj_id_1") + " " + row.getAsInteger("dob_obj_id_2"));

		return true;

	}

	/**
	 * Unlike the ContentValues overload, this one does not filter on the document id, so the
	 * object loses its link to every document.
	 */
	public Boolean del_row(int cls_id, int obj_id_0, int obj_id_1, int obj_id_2) {

		String sql = "delete from " + table_name + " where 1 ";

		sql += " and dob_obj_id_0 =" + obj_id_0;
		sql += " and dob_obj_id_1 =" + obj_id_1;
		sql += " and dob_obj_id_2 =" + obj_id_2;
		sql += " and dob_cls_id =" + cls_id;

		SqlFactory.sql(sql);

		return true;

	}

	@Override
	public int add_row(ContentValues row) {

		String sql = "select 1 " +
				"from " + table_name + " " +
				"where 1";

		sql += " and dob_obj_id_0 =" + row.getAsInteger("dob_obj_id_0");
		sql += " and dob_obj_id_1 =" + row.getAsInteger("dob_obj_id_1");
		sql += " and dob_obj_id_2 =" + row.getAsInteger("dob_obj_id_2");
		sql += " and dob_cls_id =" + row.getAsInteger("dob_cls_id");
		sql += " and dob_doc_id =" + row.getAsInteger("dob_doc_id");

		Cursor cursor = SqlFactory.query(sql);
		int nb = cursor.getCount();
		cursor.close();

		// An existing link counts as success without a second insert, so callers get 1 for both a
		// new link and one already present.
		if (nb > 0) return 1;

		long res = SqlFactory.insert(table_name, row);

		// Only an insert result of -1 is reported as failure.
		if (res == -1) return -1;

		Tools.verbose("Ajout doc object id:" + row.getAsInteger("dob_doc_id") + " cls:" + row.getAsInteger("dob_cls_id") + " obj:" + row.getAsInteger("dob_obj_id_0") + " " + row.getAsInteger("dob_obj_id_1") + " " + row.getAsInteger("dob_obj_id_2"));

		return 1;

	}

}
