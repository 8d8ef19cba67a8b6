/*
 * Applies one synchronised record of an object class to the local store. A JSON line with a "data"
 * object inserts the main row, then replaces its field values, notes, documents and related data
 * in that order; a null line deletes the record and those attachments. Subclasses supply the
 * table-specific add, del and getByParent, and may override the lock check and the related-data
 * hook. The three integer keys identify the record and are passed unchanged to every step. A
 * failed step raises DatabaseException naming cls_id and the keys, so the message shows which
 * stage broke.
 */
package com.raltedor.sync.task;

import com.raltedor.components.exceptions.DatabaseException;
import com.raltedor.components.exceptions.LockException;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.sync.task.documents.DocObjectsTask;
import com.raltedor.sync.task.fld.FldObjNotesTask;
import com.raltedor.sync.task.fld.ObjectValuesTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class TaskCls extends Task {

	/**
	 * Class identifier set by each subclass constructor. It keys the shared field, note and
	 * document tasks and appears in every lock and error message; it is 0 when a subclass does not
	 * set it.
	 */
	protected int cls_id = 0;

	protected ArrayList<Integer> export_cls_ids = new ArrayList<Integer>();

	/**
	 * Returns the existing child rows under a parent key. TaskSecondaryCls.set reads obj_0, obj_1
	 * and obj_2 from each row to delete it, and treats null or an empty list as no children.
	 */
	protected abstract List<FdvContentValues> getByParent(int obj1, int obj2, int obj3) throws Exception;


	/**
	 * Deletes the main row for the keys. A false result makes delLine throw DatabaseException.
	 */
	protected abstract Boolean del(int obj1, int obj2, int obj3) throws Exception;

	/**
	 * Inserts the main row from the line's "data" object. A false result makes parseLine throw
	 * DatabaseException.
	 */
	protected abstract Boolean add(JSONObject data_get) throws Exception;

	/**
	 * The lock check runs before anything else, for deletions too, and receives the "data" object
	 * when one is present.
	 */
	protected Boolean parseLine(int obj1, int obj2, int obj3, JSONObject jsonObj) throws Exception {
		if ( this.islock(obj1, obj2, obj3, ( jsonObj != null ? jsonObj.optJSONObject("data") : null) ) ) {
			throw new LockException("Lock "+this.cls_id+": "+obj1+" "+obj2+" "+obj3);
		}

		// A null line means the record is gone upstream, so the whole deletion is handed to
		// delLine. delLine repeats the lock check with a null data object.
		if ( jsonObj == null ) {
			return this.delLine(obj1, obj2, obj3);
		}

		// A line without a "data" object is rejected by returning false rather than throwing, and
		// TaskSecondaryCls.set then stops its loop.
		if ( jsonObj.optJSONObject("data") == null ) {
			return false;
		}

		// The main row is written before its attachments. For each attachment, the opt getters
		// pass null when its key is absent from the line.
		if( ! this.add(jsonObj.getJSONObject("data")) ) {
			throw new DatabaseException("Echec parseLine insertion : "+this.cls_id+" : "+obj1+" "+obj2+" "+obj3);
		}
		if( ! this.check_objects_values(obj1, obj2, obj3, jsonObj.optJSONArray("field_values")) ) {
			throw new DatabaseException("Echec parseLine field_values : "+this.cls_id+" : "+obj1+" "+obj2+" "+obj3);
		}
		if( ! this.check_note_values(obj1, obj2, obj3, jsonObj.optJSONArray("note_values")) ) {
			throw new DatabaseException("Echec parseLine note_values : "+this.cls_id+" : "+obj1+" "+obj2+" "+obj3);
		}
		if( ! this.check_doc_values(obj1, obj2, obj3, jsonObj.optJSONArray("doc_values")) ) {
			throw new DatabaseException("Echec parseLine doc_values : "+this.cls_id+" : "+obj1+" "+obj2+" "+obj3);
		}
		if( ! this.check_related_class(obj1, obj2, obj3, jsonObj.optJSONObject("related")) ) {
			throw new DatabaseException("Echec parseLine related : "+this.cls_id+" : "+obj1+" "+obj2+" "+obj3);
		}
		return true;
	}

	/**
	 * Removes attachments in the order related data, field values, notes, documents, and deletes
	 * the main row last. Each step receives null, so no new entries are supplied.
	 */
	protected Boolean delLine(int obj0, int obj1, int obj2) throws Exception {
		if ( this.islock(obj0, obj1, obj2, null) ) {
			throw new LockException("Lock "+this.cls_id+": "+obj0+" "+obj1+" "+obj2);
		}
		if( ! this.check_related_class(obj0, obj1, obj2, null) ) {
			throw new DatabaseException("Echec delete related : "+this.cls_id+" : "+obj0+" "+obj1+" "+obj2);
		}
		if( ! this.check_objects_values(obj0, obj1, obj2, null) ) {
			throw new DatabaseException("Echec delete field_values : "+this.cls_id+" : "+obj0+" "+obj1+" "+obj2);
		}
		if( ! this.check_note_values(obj0, obj1, obj2, null) ) {
			throw new DatabaseException("Echec delete note_values : "+this.cls_id+" : "+obj0+" "+obj1+" "+obj2);
		}
		if( ! this.check_doc_values(obj0, obj1, obj2, null) ) {
			throw new DatabaseException("Echec delete doc_values : "+this.cls_id+" : "+obj0+" "+obj1+" "+obj2);
		}
		if( ! this.del(obj0, obj1, obj2) ) {
			throw new DatabaseException("Echec delete : "+this.cls_id+" : "+obj0+" "+obj1+" "+obj2);
		}
		return true;
	}

	/**
	 * Default hook with no related data, and it always succeeds. Subclasses override it to replace
	 * child data or refresh derived values.
	 */
	protected Boolean check_related_class(int obj0, int obj1, int obj2, JSONObject jsonObj) throws Exception {
		return true;
	}

	/**
	 * Delegates to ObjectValuesTask under this class's cls_id with the same three keys.
	 */
	protected Boolean check_objects_values(int obj0, int obj1, int obj2, JSONArray jsonObj) throws Exception {
		return ObjectValuesTask.set(this.cls_id, obj0, obj1, obj2, jsonObj);
	}

	protected Boolean check_doc_values(int obj0, int obj1, int obj2, JSONArray jsonObj) throws Exception {
		return DocObjectsTask.set(this.cls_id, obj0, obj1, obj2, jsonObj);
	}

	protected Boolean check_note_values(int obj0, int obj1, int obj2, JSONArray jsonObj) throws Exception {
		return FldObjNotesTask.set(this.cls_id, obj0, obj1, obj2, jsonObj);
	}



	/**
	 * Default is unlocked. An override that returns true makes parseLine and delLine throw
	 * LockException before any row is changed.
	 */
	protected Boolean islock(int obj1, int obj2, int obj3, JSONObject jsonObj) {
		return false;
	}
}
