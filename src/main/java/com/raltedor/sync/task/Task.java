/*
 * Abstract base holding a task name and a TableDb instance, plus static helpers that copy a JSON
 * key into ContentValues and store SQL NULL when the value is absent.
 */
package com.raltedor.sync.task;

import android.content.ContentValues;

import com.raltedor.includes.TableDb;

import org.json.JSONObject;

public abstract class Task
{
	protected String tsk_name = "";
	protected TableDb db_instance;

	public static void putStringValue( ContentValues cv, JSONObject json, String field, String value )
	{
		String obj = json.optString(value, "");
		// Missing, empty or null in any letter case all become NULL.
		if ( obj != null && !obj.equals("") && !obj.toLowerCase().equals("null") ) {
			cv.put( field, obj );
		}
		else {
			cv.putNull( field );
		}
	}
	
	public static void putIntValue( ContentValues cv, JSONObject json, String field, String value )
	{
		// Integer.MAX_VALUE marks absence, so a real value of that size is stored as NULL, as is a
		// non-numeric one.
		int val = json.optInt(value, Integer.MAX_VALUE);
		if ( val != Integer.MAX_VALUE ) {
			cv.put( field, val );
		}
		else {
			cv.putNull( field );
		}
	}
	
	public static void putDecimalValue( ContentValues cv, JSONObject json, String field, String value )
	{
		double val = json.optDouble(value, Double.MAX_VALUE);
		if ( val != Double.MAX_VALUE ) {
			cv.put( field, val );
		}
		else {
			cv.putNull( field );
		}
	}

    protected ContentValues convert(JSONObject obj) throws Exception
    {
        return null;
    }

    protected void after() throws Exception
    {

    }
	
}
