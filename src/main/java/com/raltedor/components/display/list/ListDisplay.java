/*
 * Base for row builders: each subclass inflates retView in its constructor, and getView returns
 * it.
 */
package com.raltedor.components.display.list;

import android.database.Cursor;
import android.view.View;

public abstract class ListDisplay {

	private static class ViewHolder {
		
	}
	
	protected View retView;

	public View getView() {
		return retView;
	}
	
	public static void setData(View view, Cursor data) {
		
	}
}
