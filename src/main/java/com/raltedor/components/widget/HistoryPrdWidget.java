/*
 * Shows a card with the products recorded in the history store, and tapping a row opens that
 * product's screen. show reads history entries from HistoryDb, collects each entry's object id,
 * and asks ProductsAsyncTask for those products sorted "ids-asc", with this widget as listener.
 * onProductsAsyncTaskComplete only swaps the returned cursor into the adapter. Rows are drawn with
 * the grey item background and the list type taken from Const.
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
import com.raltedor.components.adapters.ProductAdapter;
import com.raltedor.components.asynctask.ProductsAsyncTask;
import com.raltedor.fragments.ProductFragment;
import com.raltedor.includes.Const;
import com.raltedor.includes.other.HistoryDb;
import com.raltedor.includes.tools.ToolsRes;
import com.raltedor.views.ScrollingGridView;

import java.util.ArrayList;

public class HistoryPrdWidget extends Widget  implements ProductsAsyncTask.ProductsAsyncTaskInterface {
	GridView list;
	ProductAdapter productAdapter;
	public ArrayList<Integer> states = new ArrayList<>();
	public HistoryPrdWidget(){
		super();
		init("HistoryPrdWidget");
	}
	public HistoryPrdWidget(String data){
		super();
		init("HistoryPrdWidget", data);
	}

	@Override
	public void initialize(){
		name = ToolsRes.getString(R.string.widget_prd_history_name);
		description = ToolsRes.getString(R.string.widget_prd_history_desc);
	}

	@Override
	public void saveParams(){
		super.saveParams();
	}

	@Override
	public LinearLayout show(LayoutInflater inflater){
		this.layout = (LinearLayout) inflater.inflate(R.layout.widget, null, false);
		// Tagging the root with this instance lets the widget be recovered from its view.
		this.layout.setTag(R.string.TAG_INSTANCE, this);


		TextView textView = this.layout.findViewById(R.id.title);
		textView.setText(name);

		LinearLayout contentLayout = this.layout.findViewById(R.id.content);
		list = new ScrollingGridView(MainApplication.getAppContext());
		list.setNumColumns(1);
		list.setVerticalSpacing(10);

		// The row layout style comes from Const.get("list_type") rather than from the adapter's
		// default.
		productAdapter = new ProductAdapter(MainApplication.getAppContext(), null, R.drawable.item_grey, Const.get("list_type"));
		list.setAdapter(productAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The product id is read from the row view's TAG_PRD_ID tag, not from the clicked
				// position.
				int id_prd = (int) view.getTag(R.string.TAG_PRD_ID);

				Bundle args = new Bundle();
				args.putBoolean("arbo", true);
				args.putInt("id", id_prd);
				FragmentsSupervisor.add(ProductFragment.class, args);
			}
		});

		Bundle args = new Bundle();
		args.putString("sort", "ids-asc");
		// Retrieve the products histories
		ArrayList<Integer> ids = new ArrayList<>();
		// History is read on the calling thread; these arguments differ from the order widget's
		// call.
		ArrayList<History> history = HistoryDb.getInstance().get(1, 4);
		// An empty history yields an empty ids list, which is still sent to the query.
		for(Integer i=0; i<history.size(); i++){
			ids.add(history.get(i).getObj().getId());
		}
		args.putIntegerArrayList("ids", ids);

		// The adapter's current cursor goes to ProductsAsyncTask with the id list and sort.
		new ProductsAsyncTask(this, args, productAdapter.getCursor()).execute();

		contentLayout.addView(list);
		return this.layout;
	}

	@Override
	public LinearLayout show_edit(LayoutInflater inflater){
		super.show_edit(inflater);
		return this.layout;
	}

	@Override
	public void onProductsAsyncTaskStart(Boolean isReset){}
	@Override
	public void onProductsAsyncTaskComplete(Cursor result, int total, Boolean isEnd){
		// Unlike the order widget, no notifyDataSetChanged call follows the cursor swap.
		productAdapter.swapCursor(result);
	}
	@Override
	protected void loadParams() {

	}
}
