/*
 * Cursor-backed adapter for order rows. newView builds an OrdListDisplay and applies the user-name
 * flag to it. bindView converts the cursor row with CursorDb.toFdvContentValues and passes it to
 * OrdListDisplay.setData with the background.
 */
package com.raltedor.components.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.raltedor.R;
import com.raltedor.components.display.list.OrdListDisplay;
import com.raltedor.includes.tools.CursorDb;

public class OrderAdapter extends CursorAdapter {
	int background = 0;
	Boolean showUsrName = true;

	public OrderAdapter(Context context, Cursor cursor) {
		this(context,cursor,R.drawable.item_white);
	}

	public OrderAdapter(Context context, Cursor cursor,int background) {
		super(context, cursor);
		this.background = background;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		OrdListDisplay display = new OrdListDisplay();
		// The showUsrName field is read only here, when a view is created. A view that
		// CursorAdapter recycles keeps the setting it was built with.
		display.showUsrName(showUsrName);
		return display.getView();
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The last argument is fixed at true here, whatever showUsrName holds.
		OrdListDisplay.setData(view,CursorDb.toFdvContentValues(cursor),background,true);
	}
	
	public void setBackground(int background) {
		this.background = background;
	}

	public void showUsrName(Boolean Display) {
		this.showUsrName = Display;
	}
}
