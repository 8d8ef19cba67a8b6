/*
 * Base for in-memory list adapters. It holds a list of FdvContentValues rows, and count and item
 * lookups read from that list. Subclasses draw the rows by overriding getView.
 */
package com.raltedor.components.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.raltedor.includes.tools.FdvContentValues;

import java.util.ArrayList;
import java.util.List;

public class BaseListAdapter extends BaseAdapter {
	List<FdvContentValues> list = new ArrayList<FdvContentValues>();

    public List<FdvContentValues> getList() {
        return list;
    }

    /**
     * Only replaces the reference and does not call notifyDataSetChanged, so the caller must
     * notify the adapter. A null list makes getCount report 0.
     */
    public void swapList(List<FdvContentValues> list){
		this.list = list;
	}   





	@Override
	public int getCount() {
		return list == null? 0:list.size();
	}
	
	@Override
	public FdvContentValues getItem(int position) {
		return list.get(position);
	}	

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Subclasses supply the row view.
		return null;
	}

}
