/*
 * Shows a card with the orders found in the history store, and tapping a row opens that order's
 * screen. show reads history entries from HistoryDb, collects each entry's object id, and asks
 * OrdersAsyncTask for those orders sorted "ids-asc", with this widget as listener.
 * onOrdersAsyncTaskComplete swaps the result cursor into the adapter and asks the grid to redraw.
 * No parameters are loaded or saved beyond those of the base class.
 */
package com.raltedor.components.widget;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltedor.MainApplication;
import com.raltedor.R;
import com.raltedor.components.FragmentsSupervisor;
import com.raltedor.components.History;
import com.raltedor.components.adapters.OrderAdapter;
import com.raltedor.components.asynctask.OrdersAsyncTask;
import com.raltedor.fragments.OrderFragment;
import com.raltedor.includes.other.HistoryDb;
import com.raltedor.includes.tools.ToolsRes;
import com.raltedor.views.ScrollingGridView;

import java.util.ArrayList;

public class HistoryOrdWidget extends Widget implements OrdersAsyncTask.OrdersAsyncTaskInterface {
	GridView list;
	OrderAdapter orderAdapter;
	public ArrayList<Integer> states = new ArrayList<>();
	public HistoryOrdWidget(){
		super();
		init("HistoryOrdWidget");
	}
	public HistoryOrdWidget(String data){
		super();
		init("HistoryOrdWidget", data);
	}

	@Override
	public void initialize(){
		name = ToolsRes.getString(R.string.widget_ord_history_name);
		description = ToolsRes.getString(R.string.widget_ord_history_desc);
	}

	@Override
	public void saveParams(){
		super.saveParams();
	}

	@Override
	public LinearLayout show(LayoutInflater inflater){
		// Tagging the root with this instance lets the widget be recovered from its view.
		this.layout = (LinearLayout) inflater.inflate(R.layout.widget, null, false);
		this.layout.setTag(R.string.TAG_INSTANCE, this);


		TextView textView = this.layout.findViewById(R.id.title);
		textView.setText(name);

		LinearLayout contentLayout = this.layout.findViewById(R.id.content);
		list = new ScrollingGridView(MainApplication.getAppContext());
		list.setNumColumns(1);
		list.setVerticalSpacing(10);

		// The adapter starts with no cursor; the grid stays empty until the task completes.
		orderAdapter = new OrderAdapter(MainApplication.getAppContext(), null, R.drawable.item_grey);
		list.setAdapter(orderAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Bundle args = new Bundle();
				// Unlike the product and user widgets, no "arbo" flag goes to the order screen.
				args.putInt("id", (int) view.getTag(R.string.TAG_ORD_ID));
				FragmentsSupervisor.add(OrderFragment.class, args);
			}
		});

		Bundle args = new Bundle();
		args.putString("sort", "ids-asc");
		// Retrieve the histories
		ArrayList<Integer> ids = new ArrayList<>();
		// History is read on the calling thread, before the background query starts.
		ArrayList<History> history = HistoryDb.getInstance().get(4, 4);
		// An empty history yields an empty ids list, which is still passed to the query.
		for(Integer i=0; i<history.size(); i++){
			ids.add(history.get(i).getObj().getId());
		}
		args.putIntegerArrayList("ids", ids);

		// The adapter's current cursor goes to OrdersAsyncTask with the id list and sort.
		new OrdersAsyncTask(this, args, orderAdapter.getCursor()).execute();
		contentLayout.addView(list);
		return this.layout;
	}

	@Override
	public LinearLayout show_edit(LayoutInflater inflater){
		super.show_edit(inflater);
		return this.layout;
	}

	@Override
	public void onOrdersAsyncTaskStart(int id, Boolean isReset){
	}
	@Override
	public void onOrdersAsyncTaskComplete(int id, Cursor result, int total, Boolean isEnd){
		// The new cursor replaces the old one, and notifyDataSetChanged refreshes the grid.
		orderAdapter.swapCursor(result);
		orderAdapter.notifyDataSetChanged();
	}
	@Override
	protected void loadParams() {

	}
}
