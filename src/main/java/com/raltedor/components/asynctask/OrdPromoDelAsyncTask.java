/*
 * Removes a promotion code from an order on a background thread. On the UI thread it then calls
 * the completion callback on success or shows a localized error alert.
 */
package com.raltedor.components.asynctask;

import android.os.AsyncTask;

import com.raltedor.R;
import com.raltedor.includes.catalog.promotions.PmtCodesDb;
import com.raltedor.includes.tools.Tools;
import com.raltedor.includes.tools.ToolsRes;

public class OrdPromoDelAsyncTask extends AsyncTask<Void, Void, Boolean>{

	OrdPromoDelAsyncTaskInterface mInterface;
	int ord_id = 0;
	int pmt_id = 0;
	
	public interface OrdPromoDelAsyncTaskInterface{
		public void OrdPromoDelAsyncTaskComplete();
	}

	/**
	 * Takes the promotion id before the order id, the same order that codes_cancel receives.
	 */
	public OrdPromoDelAsyncTask(OrdPromoDelAsyncTaskInterface m_interface,int pmt_id,int ord_id){
		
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
		
		return PmtCodesDb.getInstance().codes_cancel(pmt_id, ord_id) ? true : false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
			
		if(result){
			// On failure this callback is not called, so a caller waiting to refresh will not
			// refresh.
			mInterface.OrdPromoDelAsyncTaskComplete();
		}
		else{
			Tools.alertError(ToolsRes.getString(R.string.promo_del_error));
		}
		
	}
}
