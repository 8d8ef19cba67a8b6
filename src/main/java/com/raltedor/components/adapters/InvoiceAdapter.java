/*
 * Adapter that draws each list row through OrdInvListDisplay. It passes the row's values along
 * with a background drawable and a flag for showing the user name.
 */
package com.raltedor.components.adapters;

import android.view.View;
import android.view.ViewGroup;

import com.raltedor.R;
import com.raltedor.components.display.list.OrdInvListDisplay;
import com.raltedor.includes.tools.FdvContentValues;

import java.util.List;

public class InvoiceAdapter  extends BaseListAdapter {
	int background = 0;
	Boolean showUsrName = true;

	public InvoiceAdapter (List<FdvContentValues> list) {
		this(list,R.drawable.item_white);
	}

	public InvoiceAdapter (List<FdvContentValues> list,int background) {
		// A null list keeps the empty list from BaseListAdapter, so getCount reports 0.
		if(list != null){
			this.list = list;
		}
		this.background = background;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored and every row gets a fresh view. Later calls to setBackground or
		// showUsrName therefore apply to each row as it is next drawn.
		View display = new OrdInvListDisplay().getView();
		OrdInvListDisplay.setData(display,getItem(position),background,showUsrName);

		return display;
	}

	public void setBackground(int background) {
		this.background = background;
	}

	public void showUsrName(Boolean Display) {
		this.showUsrName = Display;
	}
}
