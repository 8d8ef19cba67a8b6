package com.raltedor.components.asynctask;

import android.database.Cursor;
import android.database.MergeCursor;
import android.os.AsyncTask;
import android.os.Bundle;

import com.raltedor.includes.orders.OrdersDb;

/**
 * Task de récupération des commandes.
 */
public class OrdersAsyncTask extends AsyncTask<Void,Void,Cursor>{
	
	private Boolean isReset = false;
	private Boolean isEnd = false;
	private int id = 0;
	
	private Cursor current_cursor = null;
	private Cursor page_cursor = null;
	private int max_result = 0;
	Bundle param;
	OrdersAsyncTaskInterface mInterface;
	
	/**
	 * Constructeur
	 * @param m_interface	Interface de renvoi de curseur
	 * @param param			Valeur de filtre
	 * @param cursor		curseur existant afin d'ajouter des données.
	 */
	public OrdersAsyncTask(OrdersAsyncTaskInterface m_interface,Bundle param,Cursor cursor){
		this.param = param;
		mInterface = m_interface;
		current_cursor = cursor;
	}
	/**
	 * Constructeur
	 * @param m_interface	Interface de renvoi de curseur
	 * @param param			Valeur de filtre
	 * @param cursor		curseur existant afin d'ajouter des données.
	 * @param force_reset	Force le remplacement du curseur.
	 */
	public OrdersAsyncTask(OrdersAsyncTaskInterface m_interface,Bundle param,Cursor cursor,Boolean force_reset){
		
		isReset = force_reset;
		this.param = param;
		mInterface = m_interface;
		current_cursor = cursor;
	}
	/**
	 * Constructeur
	 * @param m_interface	Interface de renvoi de curseur
	 * @param param			Valeur de filtre
	 * @param cursor		curseur existant afin d'ajouter des données.
	 * @param force_reset	Force le remplacement du curseur.
	 * @param id			Id de la tache de chargement.
	 */
	public OrdersAsyncTask(OrdersAsyncTaskInterface m_interface,Bundle param,Cursor cursor,Boolean force_reset,int id){

		isReset = force_reset;
		this.param = param;
		mInterface = m_interface;
		current_cursor = cursor;
		this.id = id;
	}
	/**
	 * Runs on the UI thread before the fetch. The interface must be non-null.
	 */
	protected void onPreExecute() {
		
		mInterface.onOrdersAsyncTaskStart(id,isReset);
		super.onPreExecute();
	}

	@Override
	protected Cursor doInBackground(Void... v) {
	
		//Récupération des informations.
		Cursor cursor = OrdersDb.getInstance().get(param); 
	
		if(cursor == null) return null;
		page_cursor = cursor;
		
		final int resultCount = cursor.getCount();
	
		//Si le nombre de résultat est inférieur à la limite par page, on arrête le défilement.
		if(resultCount < 40) isEnd = true;
			
		//Optimisation, récupération du count.
		if(resultCount > 0 && param.containsKey("limit")){
		
			// The filter is cloned so the caller's bundle keeps offset and limit. The total is
			// counted over the same filters without paging, fetching only ids.
			Bundle clause = (Bundle)param.clone();
			clause.remove("offset");
			clause.remove("limit");
			clause.putBoolean("only_ids",true);
			
			Cursor subCr = OrdersDb.getInstance().get(clause);
			max_result = subCr.getCount();
			subCr.close();
		}
		else max_result = resultCount;
	
		//Fusion avec le curseur existant, sauf en cas de remplacement forcé.
		if(isReset || current_cursor == null)
			return cursor;
		
		// The merged cursor lists the previous rows first, then the new page. Closing it also
		// closes current_cursor.
		return new MergeCursor(new Cursor[] { current_cursor , cursor });
		
	}

	@Override
	protected void onPostExecute(Cursor cursor){
		
		// A result that is not delivered is closed. For a merged result, this also closes the
		// caller's current_cursor.
		if(cursor == null || isCancelled()){
			if(cursor != null)
				cursor.close();
			return;
		}
		
		mInterface.onOrdersAsyncTaskComplete(id,cursor,max_result,isEnd);
	
	}
	
	@Override
	protected void onCancelled(Cursor cursor){
		
		// Only the page fetched here is closed: current_cursor stays the caller's, still shown.
		if(page_cursor != null)
			page_cursor.close();
	}
	
	public interface OrdersAsyncTaskInterface {
		void onOrdersAsyncTaskStart(int id,Boolean isReset);
		void onOrdersAsyncTaskComplete(int id,Cursor cursor,int result_count,Boolean is_end);
	}
}
