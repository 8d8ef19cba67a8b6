package com.raltedor.sync.task.catalog.prices;

import android.content.ContentValues;

import com.raltedor.includes.catalog.prices.PricesCategoriesDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.sync.task.TaskPrimaryCls;

import java.util.List;

import org.json.JSONObject;

/**
 * <p>Code metier complementaire pour la synchronisation des categories de prix.</p>
 * Gestion des categories de prix
 * pour les taches de synchronisation et ichirage des donnees.
*/
public class PricesCategoriesTask  extends TaskPrimaryCls {

	public PricesCategoriesTask() {

		cls_id			= 33;
		tsk_name		= "Prix de catégorie";

	}

	@Override
	protected Boolean del(int obj1, int obj2, int obj3) throws Exception {
		// on supprime le prix de catégorie
		return PricesCategoriesDb.getInstance().del_row(obj1);
	}

	@Override
	protected List<FdvContentValues> getByParent(int obj1, int obj2, int obj3) throws Exception {
		return null;
	}

	/**
	 * getInt and getString throw JSONException when id, name or ttc is missing, so an incomplete
	 * movement aborts add instead of inserting a partial row.
	 */
	@Override
	protected Boolean add(JSONObject mvt) throws Exception {

		ContentValues values = new ContentValues();

		values.put("prc_id",	mvt.getInt("id") );
		values.put("prc_name",	mvt.getString("name") );
		values.put("prc_ttc",	mvt.getInt("ttc") );

		// An add_row result of -1 counts as a failed insert. Any other row id is success.
		return PricesCategoriesDb.getInstance().add_row(values) != -1;
	}

}
