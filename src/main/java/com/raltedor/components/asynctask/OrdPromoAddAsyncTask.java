/*
 * Applies a promotion code to an order on a background thread. On the UI thread it then either
 * calls the completion callback or shows a fixed error alert.
 */
package com.raltedor.components.asynctask;

import android.os.AsyncTask;

import com.raltedor.includes.catalog.promotions.PmtCodesDb;
import com.raltedor.includes.tools.Tools;

public class OrdPromoAddAsyncTask extends AsyncTask<Void, Void, Boolean>{

	OrdPromoAddAsyncTaskInterface mInterface;
	int ord_id = 0;
	int pmt_id = 0;
	
	public interface OrdPromoAddAsyncTaskInterface{
		public void OrdPromoAddAsyncTaskComplete();
	}

	public OrdPromoAddAsyncTask(OrdPromoAddAsyncTaskInterface m_interface,int pmt_id,int ord_id){	
		
		mInterface = m_interface;
		this.ord_id = ord_id;
		this.pmt_id = pmt_id;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	
	@Override
	protected Boolean doInBackground(Void... v) {			
		// The Boolean result is the return value of codes_apply for this promotion and order.
		return PmtCodesDb.getInstance().codes_apply(pmt_id, ord_id) ? true : false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
			
		if(result){
			// The callback is called only on success; on failure the user sees an alert and the
			// caller receives no callback.
			mInterface.OrdPromoAddAsyncTaskComplete();
		}
		else{
			Tools.alertError("Une erreur est survenue lors de l'ajout de votre code promotion");
		}
		
	}
}
