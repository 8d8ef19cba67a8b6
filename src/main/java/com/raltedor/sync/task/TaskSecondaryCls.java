/*
 * Replaces the child records of one parent, where each child is itself a full class record with
 * attachments. set first deletes every existing child through delLine, using the keys read back
 * from getByParent. It then applies each incoming line through parseLine, taking that line's key
 * triple from its "data" object with getObj1, getObj2 and getObj3.
 */
package com.raltedor.sync.task;

import com.raltedor.includes.tools.FdvContentValues;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class TaskSecondaryCls extends TaskCls {

	protected abstract int getObj1(JSONObject jsonObj) throws Exception;


	protected abstract int getObj2(JSONObject jsonObj) throws Exception;


	protected abstract int getObj3(JSONObject jsonObj) throws Exception;

	public Boolean set(int obj0, int obj1, int obj2, JSONArray jsonArr) throws Exception
	{
		JSONObject jsonObj;

		// A null or empty list skips deletion. A false or thrown delLine stops the loop with the
		// earlier children already removed.
		List<FdvContentValues> list = this.getByParent(obj0, obj1, obj2);
		if ( list != null && list.size() > 0 ) {
			for (FdvContentValues element : list) {
				if( ! this.delLine(element.getAsInteger("obj_0"), element.getAsInteger("obj_1"), element.getAsInteger("obj_2")) ) {
					return false;
				}
			}
		}

		if ( jsonArr == null ) {
			return true;
		}
		if ( jsonArr.length() > 0 ) {
			for (int indice=0 ; indice < jsonArr.length() ; indice++) {
				jsonObj = jsonArr.getJSONObject(indice);

				JSONObject dataObj = jsonObj.optJSONObject("data");
				// A line without "data" ends the whole set with false. Children deleted above stay
				// deleted, and lines already parsed stay written.
				if ( dataObj == null ) {
					return false;
				}
				if (!this.parseLine( this.getObj1( dataObj ), this.getObj2( dataObj ), this.getObj3( dataObj ), jsonObj ) ) {
					return false;
				}
			}
		}
		return true;
	}



}
