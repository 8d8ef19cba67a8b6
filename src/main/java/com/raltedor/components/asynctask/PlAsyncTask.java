package com.raltedor.components.asynctask;

import android.os.AsyncTask;
import android.os.Bundle;

import com.raltedor.includes.orders.OrdPlDb;
import com.raltedor.includes.tools.FdvContentValues;

import java.util.List;

public class PlAsyncTask extends AsyncTask<Void,Void,List<FdvContentValues>>{
	
	private Boolean _is_reset = false;
	private Boolean _is_end = false;
	private List<FdvContentValues> _current_list = null;
	
	private int _max_result = 0;
	
	private Bundle _param;
	private PlAsyncTaskInterface _m_interface;
	
	/**
	 * Constructeur
	 * @param m_interface	Interface d'echange d'information.
	 * @param param			Valeur de filtre
	 * @param list			Liste existante afin d'ajouter des données.
	 * @param force_reset	Force le remplacement de la liste.
	 */
	public PlAsyncTask(PlAsyncTaskInterface m_interface,Bundle param,List<FdvContentValues> list,Boolean force_reset){
		
		_is_reset = force_reset;
		// The filter is cloned so that later top-level changes to the caller's bundle do not
		// affect this query.
		_param = (Bundle)param.clone();
		_m_interface = m_interface;
		_current_list = list;
	}

	protected void onPreExecute() {
		
		_m_interface.onPlAsyncTaskStart(_is_reset);
		super.onPreExecute();
	}
	@Override
	protected List<FdvContentValues> doInBackground(Void... v) {
	
		if(isCancelled()) return null;
		
		//Récupération des informations.
		List<FdvContentValues> buffers_list = OrdPlDb.getInstance().get(_param); 
	
		//Si le nombre de résultat est inférieur à la limite par page, on arrête le défilement.
		if(buffers_list.size() < 40) _is_end = true;
		
		if(isCancelled()) return null;
		
		//Optimisation, récupération du count.
		if(buffers_list.size() > 0 && _param.containsKey("limit")){
		
			Bundle clause = (Bundle)_param.clone();
			clause.remove("offset");
			clause.remove("limit");
			clause.putBoolean("only_ids",true);
			
			// The full unpaged list is fetched only to get its size as the total result count.
			_max_result = OrdPlDb.getInstance().get(clause).size();
		}
		else _max_result = buffers_list.size();
	
		// New rows are appended to the caller's own list on the background thread and that same
		// list is returned. The caller must not change it while the task runs.
		if(!_is_reset && _current_list != null){
			
			_current_list.addAll(buffers_list);
		}
		else{
			
			_current_list = buffers_list;
		}

		return _current_list;
		

	}

	@Override
	protected void onPostExecute(List<FdvContentValues> list){
		
		// Nothing is delivered after cancellation, including the null returned when cancellation
		// happens before the fetch.
		if(isCancelled()) return;
		
		_m_interface.onPlAsyncTaskComplete(list,_max_result,_is_end);
	}
		
	public interface PlAsyncTaskInterface {
		
		void onPlAsyncTaskStart(Boolean is_reset);
		void onPlAsyncTaskComplete(List<FdvContentValues> data,int result_count,Boolean is_end);
	}
}
