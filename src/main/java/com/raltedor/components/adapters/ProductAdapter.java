/*
 * Cursor-backed product list whose rows are drawn by PrdListDisplay at one of two sizes chosen by
 * display_type. Type 3 builds the view with true and binds 500x500 images, and any other type
 * binds 120x120. addData grows the list by placing a new cursor after the current one. The public
 * count field can cap how many rows are reported.
 */
package com.raltedor.components.adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.raltedor.R;
import com.raltedor.components.display.list.PrdListDisplay;
import com.raltedor.includes.Const;
import com.raltedor.includes.tools.CursorDb;

public class ProductAdapter extends CursorAdapter {
	int background = 0;
	Context context;
	int display_type;
    public int count = 0;

    public ProductAdapter(Context context, Cursor cursor){
        // Defaults to the item_white background and display type 1, which gives the 120x120
        // layout.
        this(context,cursor,R.drawable.item_white,1);
    }
	
	public ProductAdapter(Context context, Cursor cursor,int background) {
		// Takes the display type from Const under the "list_type" key.
		this(context,cursor,background,Const.get("list_type"));
	}
	
	public ProductAdapter(Context context, Cursor cursor,int background, int display_type) {
		super(context, cursor);
		this.background = background;
		this.context = context;
		this.display_type = display_type;
        swapCursor(cursor);
	}

    public void addData(Cursor c) {
        Cursor oldCursor = getCursor();

        if(oldCursor != null){
            // The old cursor stays open inside the MergeCursor, which yields its rows first and
            // then those of c. For example, 20 existing rows plus 10 new ones give 30 rows, with
            // the new ones at positions 20 to 29.
            swapCursor( new MergeCursor(new Cursor[] { oldCursor, c }) );
        }else{
            swapCursor(c);
        }
    }

    @Override
    public int getCount() {
        // A positive count replaces the cursor's row count, up to the rows present. For example,
        // count 50 over 20 rows reports 20.
        return count > 0 ? Math.min(count, super.getCount()) : super.getCount();
    }

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return new PrdListDisplay(display_type == 3).getView();
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		PrdListDisplay.setData(view,CursorDb.toFdvContentValues(cursor),background,display_type == 3? "500x500":"120x120");
	}
}
