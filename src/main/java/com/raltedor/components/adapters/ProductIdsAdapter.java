/*
 * Product list driven by an ordered list of ids, with row data arriving separately and possibly
 * incomplete. getCount follows ids, while addData fills a map from id to values. getView draws a
 * row from the map when its id is present, clears the view otherwise, and records each drawn id in
 * ids_loaded. reset empties all three and notifies the list.
 */
package com.raltedor.components.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.raltedor.components.display.list.PrdListDisplay;
import com.raltedor.includes.tools.FdvContentValues;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProductIdsAdapter  extends BaseAdapter {
	int background = 0;
    /**
     * Keyed by each value's "id". A later addData for the same id replaces the earlier entry.
     */
    HashMap<Integer,FdvContentValues> data;
	Context context;
	List<Integer> ids = new ArrayList<Integer>();
    /**
     * Grows on every getView of a row with data, so an id appears again each time its row is
     * redrawn.
     */
    List<Integer> ids_loaded = new ArrayList<Integer>();
	int display_type;

	public ProductIdsAdapter(Context context, List<Integer> ids, int background, int display_type) {
        this.data = new HashMap<Integer,FdvContentValues>();
		this.background = background;
		this.context = context;
		this.display_type = display_type;
        this.ids = ids;
	}

    public void setPrdIds(List<Integer> ids){
        this.ids = ids;
    }

    /**
     * Does not notify the list, so rows already shown stay cleared until the list redraws them.
     */
    public void addData(List<FdvContentValues> data){
        for(FdvContentValues d:data) {
            this.data.put(d.getAsInteger("id"), d);
        }

    }

    public void reset(){
        this.ids = new ArrayList<Integer>();
        this.ids_loaded = new ArrayList<Integer>();
        this.data = new HashMap<Integer, FdvContentValues>();
        notifyDataSetChanged();
    }

	@Override
	public Object getItem(int position) {
        // Past the end this returns Boolean false instead of an id.
        if(ids.size() <= position){
            return false;
        }
		return ids.get(position);
	}	

	@Override
	public long getItemId(int position) {
		// Returns -1 past the end. Otherwise it returns the product id widened to long.
		return ids.size() <= position?-1:ids.get(position);
	}

	@Override
	public int getCount() {
		// Reports 0 when setPrdIds was given null.
		return ids == null? 0:ids.size();
	}

    public int getDataCount() {
        return data.size();
    }

    public List<Integer> getIdsLoaded() {
        return ids_loaded;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses convertView when one is given. That is sound because display_type is fixed at
		// construction, so every row view has the same layout.
		View display = convertView == null?new PrdListDisplay(display_type == 3).getView():convertView;

        if(data.containsKey(ids.get(position))){
            FdvContentValues fv = data.get(ids.get(position));
            ids_loaded.add(fv.getAsInteger("id"));
            PrdListDisplay.setData(display,fv,background,display_type == 3?"500x500":"120x120");
        } else {
            // Clears a reused view whose id has no data yet, so it does not keep showing another
            // product.
            PrdListDisplay.resetData(display);
        }
        return display;
	}
}
