/*
 * Keeps document records in doc_documents, joined to doc_types, together with the files on
 * external storage they name. get lists local documents filtered by id, type or linked object
 * through doc_objects, and getDocumentsToSync lists those with doc_local = 0. docLoad updates the
 * sync stamp and count, calls delete with delete_from_server false to drop the file and clear
 * doc_local, then downloads the file and sets doc_local back to 1 on success. docPath builds file
 * paths under dirPath, and the sync-time and sync-count methods read or reset the columns docLoad
 * updates.
 */
package com.raltedor.includes.documents;

import android.os.Environment;

import com.raltedor.includes.TableDb;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.other.SyncDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.HttpLoader;
import com.raltedor.includes.tools.Tools;

import java.io.File;
import java.util.List;

public class DocumentsDb extends TableDb {

	// Singleton
	private static DocumentsDb INSTANCE = null;

	public DocumentsDb() {

		cls_id = 17;
		table_name = "doc_documents";
		col_obj_1 = "doc_id";

	}

	public static DocumentsDb getInstance() {
		if (INSTANCE == null) INSTANCE = new DocumentsDb();
		return INSTANCE;
	}

	// ----------------------------------------------------

	public List<FdvContentValues> get( int doc_id, int type_id, int cls_id, int obj_id_0, int obj_id_1, int obj_id_2 ) {

		String sql = "";

		sql += "select";
		sql += "\tdoc_id as id, doc_filename as filename, doc_size as size, ";
		sql += "\tdoc_name as name, doc_desc as \"desc\", ";
		// date_created is formatted as day/month/year à hour:minute for display, while
		// date_created_en keeps the stored value as is.
		sql += "\tstrftime(\"%d/%m/%Y à %H:%M\",doc_date_created) as date_created, doc_date_created as date_created_en, ";
		sql += "\ttype_id, type_name, doc_pos as pos ";

		sql += "from doc_documents, doc_types ";

		// Only rows with doc_local=1 are returned, so documents whose file has been dropped
		// locally are left out.
		sql += "where doc_type=type_id and doc_local=1 ";

		// Zero or negative ids and types mean no filter on that column.
		if( doc_id > 0 ) sql += " and doc_id=" + doc_id + " ";

		if( type_id > 0 ) sql += " and doc_type=" + type_id + " ";

		// The object filter applies only when both cls_id and obj_id_0 are positive, and obj_id_1
		// and obj_id_2 narrow it only when positive; cls 47 with objects 8, 0, 0 matches links
		// with any second and third object id.
		if( cls_id>0 && obj_id_0>0 ){

			String _obj_id_1 = "";
			if( obj_id_1>0 ) _obj_id_1 += " and dob_obj_id_1 = " + obj_id_1 + " ";

			String _obj_id_2 = "";
			if( obj_id_2>0 ) _obj_id_2 += " and dob_obj_id_2 = " + obj_id_2 + " ";

			sql += " and doc_id in ";
			sql += " ( select dob_doc_id from doc_objects where dob_cls_id=" + cls_id + " and dob_obj_id_0=" + obj_id_0 + " " + _obj_id_1 + _obj_id_2 + " ) ";
		}

		return SqlFactory.queryList( sql );

	}

	// Liste des documents à synchroniser
	public List<FdvContentValues> getDocumentsToSync() {

		String sql = "select doc_id as id ";
		sql += "from doc_documents ";
		sql += "where doc_local = 0";

		return SqlFactory.queryList( sql );

	}

	// Suppression d'un document
	public Boolean delete(Integer doc_id, Boolean delete_from_server){

		if (doc_id <= 0) return false;

		// Suppression du fichier
		File file = new File(docPath(doc_id));
		// The file goes first because docPath reads its filename from the row, which the delete
		// branch then removes.
		file.delete();

		String sql;

		// A local-only removal keeps the row with doc_local = 0, so getDocumentsToSync lists the
		// document again.
		if( ! delete_from_server ){

			// Il ne faut pas le détruire du server
			sql = "update doc_documents set doc_local = 0 where doc_id = " + doc_id;
			SqlFactory.sql(sql);

			return true;

		}else{

			sql = "delete from doc_documents where doc_id = " + doc_id;
			SqlFactory.sql(sql);

			// Unless Tools.isSync() is true, the deletion is queued in SyncDb under this class id
			// and the document id.
			if (!Tools.isSync()) SyncDb.getInstance().add(cls_id, doc_id, 0, 0, 3 );

		}

		// True only when exists no longer finds the row; the local-only branch has already
		// returned true.
		return !exists( doc_id );

	}

	// Chargement d'un document
	public Boolean docLoad(Integer doc_id) throws Exception {

		if (doc_id <= 0) return false;

		// The stamp and count change before the download, so a failed download is still counted;
		// ifnull turns a null count into 0, so the first load stores 1.
		String sql = "update doc_documents " +
			"set doc_date_last_sync = datetime('now','localtime'), doc_sync_count = ( ifnull(doc_sync_count,0) + 1 ) " +
			"where doc_id = " + doc_id;
		SqlFactory.sql(sql);

		// Suppression
		delete(doc_id, false);

		// Téléchargement depuis le serveur
		if( HttpLoader.loadDoc( doc_id ) ){

			sql = "update doc_documents set doc_local = 1 where doc_id = " + doc_id;
			SqlFactory.sql(sql);
		}

		// Returns true whether or not the download succeeded; doc_local shows the outcome.
		return true;

	}

	public String dirPath() {
		String dir_path = Environment.getExternalStorageDirectory().toString() + "/documents/";
		File fichier = new File(dir_path);
		// mkdirs creates the whole documents folder when it is missing, so later file writes have
		// a target directory.
		if( ! fichier.isDirectory() ) fichier.mkdirs();
		return dir_path;
	}

	public String docPath(Integer doc_id) {
		String dir_path = dirPath();
		String doc_path;
		// Id 0 gives an empty path, and delete then targets a file with an empty name.
		if( doc_id == 0 ) doc_path = "";
		else {
			String sql = "select doc_filename from doc_documents where doc_id = " + doc_id;
			doc_path = dir_path + SqlFactory.scalarString(sql);
		}

		return doc_path;

	}


	// Synchronisation : Delai par défaut est de 6 heures
	public Boolean isSyncedWithinTime( int doc_id) {
		return isSyncedWithinTime( doc_id, "6 hours");
	}

	// Synchronisation : Renvoi TRUE si le document a été synchronisé dans le délai 'ppt_sync_time' (sans délai si vide)
	public Boolean isSyncedWithinTime( int doc_id, String ppt_sync_time ) {

		// Returns null rather than false for non-positive ids, so unboxing the result into a
		// boolean would throw.
		if( doc_id <= 0 ) return null;

		String sql = " select 1 from " + table_name + " where 1";
		sql += " and doc_id = " + doc_id;

		// An empty delay drops the time test, so the result only says whether the row exists; "6
		// hours" compares doc_date_last_sync with datetime('now','-6 hours','localtime').
		if( ! ppt_sync_time.equals( "" ) ){
			sql += " and doc_date_last_sync not null and doc_date_last_sync > datetime( 'now', '-" + ppt_sync_time + "', 'localtime' )";
		}

		return SqlFactory.queryList(sql).size()>0;

	}

	// Renvoi le nombre de fois que le document a été synchronisé
	public int getSyncedCount( int doc_id ){

		// ifnull makes a document that was never synced report 0.
		String sql = "select ifnull(doc_sync_count,0) from " + table_name + " where doc_id = " + doc_id;
		int res = SqlFactory.scalarInt(sql);

		return res;

	}

	// Remet à zéro le nombre de fois
	public void resetSyncedCount( int doc_id ){

		String sql = "update doc_documents set doc_sync_count = 0 where doc_id=" + doc_id;
		SqlFactory.sql(sql);

	}

}
