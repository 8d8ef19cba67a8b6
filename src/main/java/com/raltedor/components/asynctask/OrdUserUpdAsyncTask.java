/*
 * Changes the user of an order on a background thread while a loader is shown. It then reports the
 * new user id to the callback, or shows an error alert if the update failed.
 */
package com.raltedor.components.asynctask;

import android.os.AsyncTask;

import com.raltedor.includes.orders.OrdersDb;
import com.raltedor.includes.tools.Tools;

public class OrdUserUpdAsyncTask extends AsyncTask<Void, Void, Boolean>{

	OrdUpdUserAsyncTaskInterface mInterface;
	int ord_id = 0;
	int usr_id = 0;
	
	public interface OrdUpdUserAsyncTaskInterface{
		public void onOrdUpdUserAsyncTaskComplete(int usr_id);
	}

	/**
	 * Takes the order id before the user id, the opposite order from the promotion tasks.
	 */
	public OrdUserUpdAsyncTask(OrdUpdUserAsyncTaskInterface m_interface,int ord_id,int usr_id){
		
		mInterface = m_interface;
		this.ord_id = ord_id;
		this.usr_id = usr_id;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		Tools.showLoader("Changement de l'utilisateur");
	}
	
	@Override
	protected Boolean doInBackground(Void... v) {			

		return OrdersDb.getInstance().update_user(ord_id, usr_id);
		
	}

	@Override
	protected void onPostExecute(Boolean result) {
			
		// The loader is hidden first whatever the result, so it never stays on screen after the
		// update ends.
		Tools.hideLoader();
		if(result){
			// Passes back the usr_id given to the constructor, not a value read from the database.
			mInterface.onOrdUpdUserAsyncTaskComplete(usr_id);
		}
		else{
			Tools.alertError("Une erreur est survenue lors de la mise à jour de votre utilisateur");
		}
		
	}
}
