/*
 * Reads field definitions from fld_fields and fills translated field values from
 * fld_object_values. get returns one field definition with its columns renamed. The static
 * fld_translates_get looks up the values of a set of field ids for one language and object, then
 * copies each value into rec under the key the fields map gives for that id.
 */
package com.raltedor.includes.fld;

import android.content.ContentValues;

import com.raltedor.includes.TableDb;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Strings;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

public class FieldsDb extends TableDb {

	// Singleton
	private static FieldsDb INSTANCE = null;

	public FieldsDb() {
		table_name = "fld_fields";
		col_obj_1 = "fld_id";
	}

	public static FieldsDb getInstance() {
		if (INSTANCE == null) INSTANCE = new FieldsDb();
		return INSTANCE;
	}

	// ----------------------------------------------------------

	public List<FdvContentValues> get( Integer fld_id ) {

		String sql = "";
		sql += "select fld_id as id, fld_name as name, fld_cls_id as cls_id, ";
		sql += "fld_type_id as type_id, fld_related_class as \"related_class\", ";
		sql += "fld_is_physical as physical, fld_physical_name as \"physical-name\" ";
		sql += "from fld_fields ";

		sql += "where 1 ";

		// A null fld_id is written as null, and that comparison matches no row.
		sql += " and fld_id=" + fld_id;

		return SqlFactory.queryList(sql);

	}

	/**
	 * fields maps each field id to the key that receives its value in rec; rec is changed in place
	 * and is also the return value.
	 */
	public static ContentValues fld_translates_get( int cls_id, int obj_id_0, int obj_id_1, int obj_id_2, String lng_code, ContentValues rec, LinkedHashMap<Integer, String> fields ) {

		String sql = "";
		sql += " select pv_fld_id, pv_value ";
		sql += " from fld_object_values ";
		sql += " join fld_fields on fld_id = pv_fld_id";

		sql += " where 1 ";

		// The map keys are joined with " ,", so fields with ids 3 and 7 give "in (3 ,7)".
		sql += " and pv_fld_id in (" + Strings.join(Arrays.asList( fields.keySet().toArray() ), " ,") + ") ";
		// The language code is lowercased before the comparison, so "FR" and "fr" select the same
		// values.
		sql += " and pv_lng_code = '" + lng_code.toLowerCase() + "' ";

		// Object ids of zero or less add no condition, while the class id is always filtered.
		if ( obj_id_0 > 0 ) sql += " and pv_obj_id_0 = "+obj_id_0;
		sql += " and fld_cls_id = " + cls_id;
		if ( obj_id_1 > 0 ) sql += " and pv_obj_id_1 = " + obj_id_1;
		if ( obj_id_2 > 0 ) sql += " and pv_obj_id_2 = " + obj_id_2;

		List<FdvContentValues> lst = SqlFactory.queryList(sql);

		for (FdvContentValues row : lst) {
			// Only keys that rec already holds are overwritten, so fields absent from rec are
			// ignored; if several rows share a field id, the last one wins.
			if( rec.containsKey(fields.get(row.getAsInteger("pv_fld_id"))) ){
				rec.put( fields.get(row.getAsInteger("pv_fld_id")), row.getAsString("pv_value"));
			}
		}

		return rec;
	}

}
