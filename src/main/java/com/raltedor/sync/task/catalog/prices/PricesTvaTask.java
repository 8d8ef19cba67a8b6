package com.raltedor.sync.task.catalog.prices;

import android.content.ContentValues;

import com.raltedor.includes.catalog.prices.PricesTvaDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.sync.task.TaskPrimaryCls;

import java.util.List;

import org.json.JSONObject;

/**
 * <p>Code metier complementaires pour la synchronisation des taux de tva.</p>
 * Gestion des taux de tva
 * pour les taches de synchronisation et ichirage des donnees.
*/
public class PricesTvaTask 
						extends TaskPrimaryCls {

	public PricesTvaTask() {

		cls_id			= 61;
		db_instance		= PricesTvaDb.getInstance();
		tsk_name		= "Taux de tva";

	}

	@Override
	protected Boolean del(int obj1, int obj2, int obj3) throws Exception {
		// on supprime les taux de tva
		return PricesTvaDb.getInstance().del_row(obj1);
	}

	@Override
	protected List<FdvContentValues> getByParent(int obj1, int obj2, int obj3) throws Exception {
		// Looks up rows by obj1 only; obj2 and obj3 are unused.
		return PricesTvaDb.getInstance().getByParent(obj1);
	}

	@Override
	protected Boolean add(JSONObject mvt) throws Exception {

		ContentValues values = new ContentValues();

		values.put("ptv_id",			mvt.getInt("id") );
		values.put("ptv_tva_rate",		mvt.getDouble("rate") );
		values.put("ptv_prd_id",		mvt.getInt("prd") );

		// cac is optional: when it is missing, zero or negative, ptv_cac_id is stored as SQL NULL
		// instead of 0. id, rate and prd are required and throw if absent.
		if( mvt.optInt("cac") > 0 )
			values.put("ptv_cac_id",	mvt.optInt("cac") );
		else
			values.putNull("ptv_cac_id");

		return PricesTvaDb.getInstance().add_row(values) != -1;
	}

}
