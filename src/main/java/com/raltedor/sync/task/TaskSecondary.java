/*
 * Replaces the dependent rows under one key triple. set deletes the existing rows through del,
 * then adds one row per element, built from that element's "data" object.
 */
package com.raltedor.sync.task;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class TaskSecondary extends Task {
	protected abstract Boolean add(int obj0, int obj1, int obj2, JSONObject data) throws Exception;

	protected abstract Boolean del(int obj0, int obj1, int obj2) throws Exception;

	/**
	 * A null array means delete only. A false from del or from any add returns false at once and
	 * keeps rows already added; an element without "data" makes getJSONObject throw.
	 */
	public Boolean set(int obj0, int obj1, int obj2, JSONArray data) throws Exception
	{
		if (!this.del(obj0, obj1, obj2)) {
			return false;
		}
		if ( data == null ) {
			return true;
		}
		if ( data.length() > 0 ) {
			for (int indice=0 ; indice < data.length() ; indice++) {
				if (!this.add(obj0, obj1, obj2, data.getJSONObject(indice).getJSONObject("data"))) {
					return false;
				}
			}
		}
		return true;
	}
}
