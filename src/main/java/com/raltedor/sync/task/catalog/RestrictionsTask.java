/*
 * Fully reloads the restriction tables from a zip archive downloaded from the API, with the tenant
 * and account tokens in the query string. After the download it empties the four prd_restrictions
 * tables. It then executes every "insert into" statement found in each file entry and, in all
 * outcomes, clears the cached restriction ids and deletes the temporary file.
 */
package com.raltedor.sync.task.catalog;

import android.content.Context;

import com.raltedor.auth.Authenticator;
import com.raltedor.includes.Cache;
import com.raltedor.includes.Const;
import com.raltedor.includes.database.Database;
import com.raltedor.includes.tools.HttpLoader;
import com.raltedor.includes.tools.Tools;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class RestrictionsTask {
	public void performSync(Context pContext) throws Exception {
		Tools.log("Lancement tache des restrictions");

		this.getRiashopList();
	}

	protected void getRiashopList() throws Exception {
		String tmpZipFile = HttpLoader.loadZip(Const.get_api_url()+"/devices/restrictions/?logtoken="+Authenticator.getTenantToken()+"&token="+Authenticator.getAccountToken());

		// An empty path from loadZip marks a failed download. The exception is thrown before the
		// tables are emptied, so the old restrictions remain.
		if ( tmpZipFile.equals("") ) {
			throw new Exception("Erreur lors du transfert du fichier zip des restrictions");
		}

		try (FileInputStream in = new FileInputStream(tmpZipFile);
			ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(in))) {
			ZipEntry zipEntry = null;
			byte[] buffer = new byte[1024];
			int read;
			StringBuilder contents;
			String[] insert_tab;

			// The tables are emptied only once the archive has opened. A failure later in the
			// import leaves them partly reloaded.
			this.resetData();

			while ((zipEntry = zipInputStream.getNextEntry()) != null)
			{
				if (zipEntry.isDirectory()) {
					continue;
				}
				contents = new StringBuilder();
				ByteArrayOutputStream entryBytes = new ByteArrayOutputStream();
				// read returns -1 at the end of the current entry, not at the end of the archive.
				while ( (read = zipInputStream.read(buffer, 0, 1024)) >= 0)
				{
					entryBytes.write(buffer, 0, read);
				}
				// The bytes are decoded with the platform default charset.
				contents.append(entryBytes.toString());
				// chaque entrée contient une suite de requêtes "insert into"
				insert_tab = contents.toString().split("insert into");
				for (String tmpElement : insert_tab) {
					if (tmpElement.trim().equals("")) {
						continue;
					}
					tmpElement = "insert into " + tmpElement;
					Database.getBdd().execSQL(tmpElement);
				}
				zipInputStream.closeEntry();
			}
			zipInputStream.close();
		}
		catch (Exception exc) {
			// The original error is rewrapped with its message only, and its stack trace is lost.
			Cache.restrictions_get_ids.clear();
			throw new Exception("Erreur lors de l'import du fichier zip des restrictions : "+exc.getMessage() );
		}
		finally {
			// The cached restriction ids are cleared and the temporary zip is removed whether the
			// import succeeded or failed.
			Cache.restrictions_get_ids.clear();
			File tmp_file = new File(tmpZipFile);
			if ( tmp_file.exists() ) {
				tmp_file.delete();
			}
		}
	}

	public void resetData()
	{
		Database.getBdd().execSQL("delete from prd_restrictions");
		Database.getBdd().execSQL("delete from prd_restrictions_products");
		Database.getBdd().execSQL("delete from prd_restrictions_brands");
		Database.getBdd().execSQL("delete from prd_restrictions_categories");
	}
}
