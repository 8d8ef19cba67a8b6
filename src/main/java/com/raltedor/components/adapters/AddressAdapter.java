/*
 * Cursor-backed adapter for address rows. Each new row view comes from an AddressListDisplay, and
 * binding passes that view and the cursor, already moved to the row, to
 * AddressListDisplay.setData.
 */
package com.raltedor.components.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.raltedor.components.display.list.AddressListDisplay;

public class AddressAdapter extends CursorAdapter {
	
	/**
	 * Swaps in the new cursor and refreshes the list. swapCursor hands back the old cursor without
	 * closing it, so closing it stays with the caller.
	 */
	public void setData(Cursor cursor){
		swapCursor(cursor);
	}

    public AddressAdapter (Context context, Cursor cursor) {
        super(context, cursor);
    }


    @Override
    public View newView (Context context, Cursor cursor, ViewGroup parent) {
        return new AddressListDisplay().getView();
    }

    @Override
    public void bindView (View view, Context context, Cursor cursor) {
		AddressListDisplay.setData(view, cursor);
    }

	
}
