/*
 * Manages notes attached to objects in fld_object_notes, under class id 47, with ono_is_lock as
 * the lock column. The get overloads pack their arguments into a Bundle that get(Bundle) turns
 * into a query joined with each note's author and address. switch_id moves a note from its old id
 * to a new id in numbered steps whose progress is stored in SyncDb, so a call that stops partway
 * can resume at the last recorded step. del_row and islock act on all notes of one object.
 */
package com.raltedor.includes.fld;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.raltedor.MainApplication;
import com.raltedor.fragments.NotesFragment;
import com.raltedor.includes.TableDb;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.other.SyncDb;
import com.raltedor.includes.tools.Tools;

public class FldObjNotesDb extends TableDb {

	// Singleton
	private static FldObjNotesDb INSTANCE = null;

	public FldObjNotesDb() {
		cls_id = 47;
		is_editable = true;
		table_name = "fld_object_notes";
		col_obj_1 = "ono_id";
		col_lock = "ono_is_lock";
	}

	public static FldObjNotesDb getInstance() {

		if ( INSTANCE == null) INSTANCE = new FldObjNotesDb();
		return INSTANCE;

	}

	// ----------------------------------------------------

	// Renvi les notes relatives à la demande
	public Cursor get( Integer id) {

		Bundle params = new Bundle();
		params.putInt("id", id);

		return get( params );
	}

	// Renvi les notes relatives à la demande
	public Cursor get( Integer cls_id, Integer obj_1, Integer obj_2, Integer obj_3 ) {

		Bundle params = new Bundle();
		params.putInt("cls_id", cls_id);
		params.putInt("obj_1", obj_1);
		params.putInt("obj_2", obj_2);
		params.putInt("obj_3", obj_3);

		return get( params );
	}

	public Cursor get( Bundle params ) {

		String sql = "";
		sql += " select ";

		// The _id column duplicates ono_id, because Android's CursorAdapter expects a column with
		// that name.
		sql += "\tono_id as _id, ono_id as id, ono_cls_id as cls_id, ono_obj_id_0 as obj_id, ";
		sql += "\tono_obj_id_0 as obj_id_0, ono_obj_id_1 as obj_id_1, ono_obj_id_2 as obj_id_2, ";
		sql += "\tono_name as \"name\", ono_content as \"content\", ";
		// usr_exist is 1 only when the left join found an unmasked author.
		sql += "\tono_usr_id as usr_id, CASE WHEN IFNULL(author.usr_id, 0)=0 THEN 0 ELSE 1 END as usr_exist, ";
		sql += "\tadr.adr_firstname || \" \" ||  adr.adr_lastname as author, author.usr_img_id as author_img_id, ";
		sql += "\tstrftime(\"%d/%m/%Y à %H:%M\", ono_date_created) as date_created, ono_date_created as date_created_en, ";
		sql += "\tstrftime(\"%d/%m/%Y à %H:%M\", ono_date_modified) as date_modified, ono_date_modified as date_modified_en ";

		sql += " from ";

		sql += "\tfld_object_notes ";
		// The left joins keep notes whose author or address is missing or masked; the author
		// fields are then null.
		sql += "\tleft join gu_users as author on ono_usr_id = author.usr_id and usr_is_mask=0 ";
		sql += "\tleft join gu_adresses as adr on author.usr_adr_invoices = adr.adr_id and adr_is_mask=0 ";

		sql += " where ono_is_mask=0 ";

		// Object filters apply only when cls_id is present, so obj keys without a class are
		// ignored.
		if( params.containsKey("cls_id") ){

			sql += " \tand ono_cls_id = " + params.getInt("cls_id");

			if( params.containsKey("obj_1") ) sql += " \tand ono_obj_id_0 = " + params.getInt("obj_1");
			if( params.containsKey("obj_2") ) sql += " \tand ono_obj_id_1 = " + params.getInt("obj_2");
			if( params.containsKey("obj_3") ) sql += " \tand ono_obj_id_2 = " + params.getInt("obj_3");

		}

		if( params.containsKey("id") ){
			sql += " \tand ono_id = " + params.getInt("id");
		}

		// Newest notes come first.
		sql += " order by ono_date_created desc";

		Cursor cursor = SqlFactory.query( sql );

		return cursor;

	}

	// ----------------------------------------------------

	// Synchronisation : changement d'id d'une note
	public Boolean switch_id( int old_note_id, int new_note_id ) throws Exception {

		// Identical ids need no work and count as success.
		if( old_note_id == new_note_id ) return true;

		Tools.verbose("Sync switch old_note_id " + old_note_id + " - new_note_id " + new_note_id + " start");

		// -1 means SyncDb holds no switch in progress for this note, so a record is created and
		// the method starts at step 0.
		int action = SyncDb.getInstance().get_switch_action( cls_id, old_note_id, 0, 0 );

		if ( action == -1 ){

			// Enregistrer pour ce changement
			SyncDb.getInstance().set_switch( cls_id, old_note_id, 0, 0, new_note_id, 0, 0, false );
			action ++;

		}

		if( action == 0 ){

			// Step 0 records step 1 before masking the old note, which hides it from get while the
			// switch runs.
			SyncDb.getInstance().set_switch_action( cls_id, old_note_id, 0, 0, ++action );

			String sql = "update fld_object_notes set ono_is_mask=1 where ono_id=" + old_note_id;
			SqlFactory.sql(sql);

		}

		// Step 1 frees the target id when another note, masked or not, already holds it.
		if( action == 1 ){

			// Masked notes count too, since get() would miss them and the update would hit their id.
			Cursor cursor = SqlFactory.query("select 1 from " + table_name + " where ono_id=?", new String[]{String.valueOf(new_note_id)});
			try {
				if (cursor != null && cursor.getCount() > 0) {

					// Lock : Sortie immédiate si lock
					if( islock(new_note_id) ) throw new Exception("Lock sur new_id");

					// L'id cible est déjà pris : déplacer cette note vers un nouvel id
					int new_id = SqlFactory.scalarInt("select max(ono_id) from " + table_name);
					switch_id(new_note_id, ++new_id);

				}
			} finally {
				cursor.close();
			}

			// Records step 2 once the target id is free.
			SyncDb.getInstance().set_switch_action( cls_id, old_note_id, 0, 0, ++action );

		}

		// Update objet
		ContentValues cv = new ContentValues();
		cv.put("ono_id", new_note_id);

		// Exactly one row must change; 0 means the old id no longer exists. A resumed run whose
		// update was already applied finds the note at the new id and skips it.
		boolean already_moved = SqlFactory.scalarInt("select count(*) from " + table_name + " where ono_id=" + old_note_id) == 0
				&& SqlFactory.scalarInt("select count(*) from " + table_name + " where ono_id=" + new_note_id) == 1;
		// Any other count than one changed row throws, which leaves the recorded step in place for
		// a later call.
		if( !already_moved && SqlFactory.update( table_name, cv, "ono_id = " + old_note_id ) != 1 ){
			throw new Exception("Erreur de changement dans la table " + table_name);
		}

		// These locals shadow the cls_id field, which is why the SyncDb calls below use
		// this.cls_id.
		int cls_id = 0;
		int obj_id_0 = 0;
		int obj_id_1 = 0;
		int obj_id_2 = 0;

		// Récupération de l'objet lié à la note
		Cursor cursor = SqlFactory.query("select ono_cls_id as cls_id, ono_obj_id_0 as obj_id_0, ono_obj_id_1 as obj_id_1, ono_obj_id_2 as obj_id_2 from fld_object_notes where ono_id=" + new_note_id );
		try {
			if ( cursor != null && cursor.getCount() != 0 ) {

				cursor.moveToFirst();
				cls_id = cursor.getInt( cursor.getColumnIndex( "cls_id" ) );
				obj_id_0 = cursor.getInt( cursor.getColumnIndex( "obj_id_0" ) );
				obj_id_1 = cursor.getInt( cursor.getColumnIndex( "obj_id_1" ) );
				obj_id_2 = cursor.getInt( cursor.getColumnIndex( "obj_id_2" ) );

			} else throw new Exception("Erreur de récupération");
		} finally {
			if ( cursor != null ) cursor.close();
		}

		// Step 2 points sync rows for class 47, the class id set in the constructor, from the old
		// note id to the new one.
		if( action == 2 ){

			try {

				// Update table Sync
				ContentValues tmp = new ContentValues();
				tmp.put("sync_obj_0", new_note_id);
				SqlFactory.update("sync", tmp, "sync_cls_id=47 and sync_obj_0 = " + old_note_id);

			} catch (Exception e) {
				throw new Exception("Erreur de changement dans la table de sync : " + e.getMessage());
			}

			SyncDb.getInstance().set_switch_action(this.cls_id, old_note_id, 0, 0, action+1 );

		}

		// Fin du changement
		SyncDb.getInstance().set_switch_action( this.cls_id, old_note_id, 0, 0, -1 );

		// Affichage de la note
		String sql = "update fld_object_notes set ono_is_mask=0 where ono_id=" + new_note_id;
		SqlFactory.sql(sql);

		Tools.verbose("Sync switch old_note_id " + old_note_id + " - new_note_id " + new_note_id + " end");

		// The broadcast action is "com.raltedor." plus NotesFragment's string for the owning
		// object, so receivers for that object's notes are notified.
		MainApplication.getAppContext().sendBroadcast( new Intent("com.raltedor." + NotesFragment.getBroadcastString( cls_id, obj_id_0, obj_id_1, obj_id_2 )));

		cursor.close();

		return true;

	}

	// ----------------------------------------------------------------

	public Boolean del_row(int cls_id, int obj_id_0, int obj_id_1, int obj_id_2) {

		String sql = "delete from " + table_name + " where 1 ";
		sql += " and ono_obj_id_0 =" + obj_id_0;
		sql += " and ono_obj_id_1 =" + obj_id_1;
		sql += " and ono_obj_id_2 =" + obj_id_2;
		sql += " and ono_cls_id =" + cls_id;

		// Locked notes are kept; the method returns true however many rows were deleted.
		sql += " and ono_is_lock=0";

		SqlFactory.sql(sql);

		return true;

	}

	public Boolean islock( int cls_id, int obj_id_0, int obj_id_1, int obj_id_2 ) {

		String sql = "select 1 from " + table_name + " where 1 ";
		sql += " and ono_obj_id_0 =" + obj_id_0;
		sql += " and ono_obj_id_1 =" + obj_id_1;
		sql += " and ono_obj_id_2 =" + obj_id_2;
		sql += " and ono_cls_id =" + cls_id;

		sql += " and ono_is_lock=1";

		// True only when the query yields 1, meaning the object has a note with ono_is_lock=1.
		return SqlFactory.scalarInt( sql ) == 1;

	}

}
