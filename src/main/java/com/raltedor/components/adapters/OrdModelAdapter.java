/*
 * Cursor-backed adapter for order model rows. Binding converts the current cursor row with
 * CursorDb.toFdvContentValues and hands it to OrdModelListDisplay.setData with the chosen
 * background.
 */
package com.raltedor.components.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.raltedor.R;
import com.raltedor.components.display.list.OrdModelListDisplay;
import com.raltedor.includes.tools.CursorDb;

public class OrdModelAdapter extends CursorAdapter {
	int background = 0;

	public OrdModelAdapter(Context context, Cursor cursor) {
		// Uses the item_white drawable as the default background.
		this(context,cursor, R.drawable.item_white);
	}

	public OrdModelAdapter(Context context, Cursor cursor,int background) {
		super(context, cursor);
		this.background = background;
	}
	
	
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return new OrdModelListDisplay().getView();
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		OrdModelListDisplay.setData(view,CursorDb.toFdvContentValues(cursor),background);
	}
	
	/**
	 * Only rows bound after this call pick up the new background. Rows already on screen keep the
	 * old one until they are bound again.
	 */
	public void setBackground(int background) {
		this.background = background;
	}
}
