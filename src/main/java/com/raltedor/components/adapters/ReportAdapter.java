/*
 * In-memory adapter that draws each report row through ReportListDisplay.setData, using the row's
 * values and a background drawable.
 */
package com.raltedor.components.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.raltedor.R;
import com.raltedor.components.display.list.ReportListDisplay;
import com.raltedor.includes.tools.FdvContentValues;

import java.util.List;

public class ReportAdapter  extends BaseListAdapter {
	int background = 0;
	
	public ReportAdapter (Context c, List<FdvContentValues> list) {
		this(c,list,R.drawable.item_white);
	}
	public ReportAdapter (Context c, List<FdvContentValues> list,int background) {

		this.background = background;
		// A null list is stored as given, and getCount then reports 0 through BaseListAdapter's
		// null check.
		this.list = list;
	}

	public void setBackground(int background) {
		this.background = background;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Builds a fresh view for every row, so a background set later applies when rows are next
		// drawn.
		View display = new ReportListDisplay().getView();
		ReportListDisplay.setData(display,getItem(position),background);

		return display;
	}

}
