/*
 * Syncs product stock (cls_id 71) into PrdStockDb, one row per product and deposit pair holding
 * the quantity, reservation and threshold figures. Stock rows are listed by product and deleted by
 * the product and deposit keys. The related-data hook is used only to refresh the product's
 * availability.
 */
package com.raltedor.sync.task.catalog.prd;

import android.content.ContentValues;

import com.raltedor.includes.catalog.ProductsDb;
import com.raltedor.includes.catalog.prd.PrdStockDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.sync.task.TaskPrimaryCls;

import java.util.List;

import org.json.JSONObject;

public class PrdStockTask extends TaskPrimaryCls {
	public PrdStockTask() {
		this.cls_id = 71;
		this.tsk_name = "Stock des produits";
		this.db_instance = PrdStockDb.getInstance();
	}

	@Override
	protected Boolean add(JSONObject data_get) throws Exception {
		ContentValues tmpContentValues = new ContentValues();
		// The product id comes from the "prd" key and the deposit from "dps_id". Every field is
		// required, and getInt or getDouble throws when one is missing.
		tmpContentValues.put("sto_prd_id", data_get.getInt("prd"));
		tmpContentValues.put("sto_dps_id", data_get.getInt("dps_id"));
		// The four quantity fields are stored as doubles, while mini and maxi are stored as
		// integers.
		tmpContentValues.put("sto_qte", data_get.getDouble("qte"));
		tmpContentValues.put("sto_com", data_get.getDouble("com"));
		tmpContentValues.put("sto_res", data_get.getDouble("res"));
		tmpContentValues.put("sto_prepa", data_get.getDouble("prepa"));
		tmpContentValues.put("sto_mini", data_get.getInt("mini"));
		tmpContentValues.put("sto_maxi", data_get.getInt("maxi"));

		// Insertion dans la base de données
		if (PrdStockDb.getInstance().add_row(tmpContentValues) == -1)
		{
			// A -1 from add_row marks a failed insert, which parseLine reports as a
			// DatabaseException.
			return false;
		}
		return true;
	}

	@Override
	protected Boolean del(int obj0, int obj1, int obj2) throws Exception {
		// obj0 and obj1 select the row, and obj2 is ignored.
		return PrdStockDb.getInstance().del_row(obj0, obj1);
	}

	@Override
	protected List<FdvContentValues> getByParent(int obj0, int obj1, int obj2) throws Exception {
		// Returns every stock row of product obj0 across all deposits.
		return PrdStockDb.getInstance().getByParent(obj0);
	}

	@Override
	protected Boolean check_related_class(int obj0, int obj1, int obj2, JSONObject jsonObj) throws Exception {
		// In parseLine this runs after the new row is inserted, but in delLine it runs first,
		// before del removes the row. It always returns true.
		ProductsDb.getInstance().refresh_prd_availability(obj0, obj1);
		return true;
	}
}
