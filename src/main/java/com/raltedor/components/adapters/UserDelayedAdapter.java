/*
 * Expandable list in which each FdvContentValues entry forms one group with exactly one child. The
 * group header and the child are both drawn from that same entry through UsrDelayedListDisplay,
 * built with false for the header and true for the child. Every id method returns 0 and stable ids
 * are off.
 */
package com.raltedor.components.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.raltedor.components.display.list.UsrDelayedListDisplay;
import com.raltedor.includes.tools.FdvContentValues;

import java.util.ArrayList;
import java.util.List;

public class UserDelayedAdapter extends BaseExpandableListAdapter{
	List<FdvContentValues> list;
	
	/**
	 * A null list becomes an empty list, so the group methods never meet null.
	 */
	public UserDelayedAdapter(List<FdvContentValues> list){
		if(list != null) {
			this.list = list;
		} else {
			this.list = new ArrayList<FdvContentValues>();
		}
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// childPosition is not used, because each group's single child is the group's own entry.
		return list.get(groupPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		
		
		// Builds a fresh child view on every call and ignores convertView.
		View display = new UsrDelayedListDisplay(true).getView();
		UsrDelayedListDisplay.setChildData(display,list.get(groupPosition));
		
		return display;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Every group has exactly one child.
		return 1;
	}

	@Override
	public long getCombinedChildId(long groupId, long childId) {
		return 0;
	}

	@Override
	public long getCombinedGroupId(long groupId) {
		return 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return list.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return list.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		
		// Builds a fresh header view on every call and ignores convertView.
		View display = new UsrDelayedListDisplay(false).getView();
		UsrDelayedListDisplay.setData(display,list.get(groupPosition));
		
		return display;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	@Override
	public boolean isEmpty() {
		// Reports non-empty even when the list has no groups.
		return false;
	}

	@Override
	public void onGroupCollapsed(int groupPosition) {
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
		
	}

	/**
	 * The observer passed in is not stored, so data-change notifications are not passed on to it.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		
	}

}
