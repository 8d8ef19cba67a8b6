/*
 * In-memory adapter that draws each user row through UsrListDisplay.setData, using the row's
 * values and a background drawable (item_white by default).
 */
package com.raltedor.components.adapters;

import android.view.View;
import android.view.ViewGroup;

import com.raltedor.R;
import com.raltedor.components.display.list.UsrListDisplay;
import com.raltedor.includes.tools.FdvContentValues;

import java.util.List;

public class UserAdapter  extends BaseListAdapter {
	int background = 0;
	public UserAdapter (List<FdvContentValues> list) {
		this(list,R.drawable.item_white);
	}
	public UserAdapter (List<FdvContentValues> list,int background) {

		// A null list keeps the empty list from BaseListAdapter, so getCount reports 0.
		if(list != null){
			this.list = list;
		}
		this.background = background;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View display = new UsrListDisplay().getView();
		UsrListDisplay.setData(display,getItem(position),background);

		return display;
	}

}
