/*
 * Shows a card with up to four new products from the root category and its children. Tapping a row
 * opens a product screen, and a no-news message appears when nothing comes back. show builds the
 * grid and asks ProductsAsyncTask for the first page, offset 0 and limit 4, with this widget as
 * listener. onProductsAsyncTaskComplete swaps the cursor in. If the cursor has no rows, the grid
 * is removed from the content layout and a text view takes its place.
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
import com.raltedor.components.adapters.ProductAdapter;
import com.raltedor.components.asynctask.ProductsAsyncTask;
import com.raltedor.fragments.ProductFragment;
import com.raltedor.includes.Const;
import com.raltedor.includes.other.ConfigDb;
import com.raltedor.includes.tools.ToolsRes;
import com.raltedor.views.ScrollingGridView;

public class CatalogNewWidget extends Widget implements ProductsAsyncTask.ProductsAsyncTaskInterface{
	GridView list;
	ProductAdapter productAdapter;
	LinearLayout content;
	public CatalogNewWidget(){
		super();
		init("CatalogNewWidget");
	}
	public CatalogNewWidget(String data){
		super();
		init("CatalogNewWidget", data);
	}
	@Override
	protected void loadParams() {
		// Only the saved name is read here; the saved value is used when present, and the catalog
		// string is used when it is not.
		name = pref.getString("name", ToolsRes.getString(R.string.catalog));
	}

	@Override
	public void initialize(){
		name = ToolsRes.getString(R.string.news);
		description = ToolsRes.getString(R.string.widget_catalog_news_desc);
	}

	@Override
	public void saveParams(){
		super.saveParams();
	}

	@Override
	public LinearLayout show(LayoutInflater inflater){
		layout = (LinearLayout) inflater.inflate(R.layout.widget, null, false);
		layout.setTag(R.string.TAG_INSTANCE, this);

		TextView textView = layout.findViewById(R.id.title);
		textView.setText(name);

		// content is kept in a field so the completion callback can swap the grid for a message.
		content = layout.findViewById(R.id.content);
		list = new ScrollingGridView(MainApplication.getAppContext());
		list.setNumColumns(1);
		list.setVerticalSpacing(10);

		productAdapter = new ProductAdapter(MainApplication.getAppContext(), null);
		list.setAdapter(productAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Bundle args = new Bundle();
				args.putInt("id", (int) view.getTag(R.string.TAG_PRD_ID));
				args.putBoolean("arbo", true);
				FragmentsSupervisor.add(ProductFragment.class, args);
			}
		});

		Bundle args = new Bundle();
		args.putBoolean("new", true);
		// Products are searched from the configured root category, and catchilds extends the
		// search to its child categories.
		args.putInt("cat", ConfigDb.getInt("cat_root"));
		args.putBoolean("catchilds", true);

		// Whether only published products are listed follows the Const.DISPLAY setting.
		args.putBoolean("publish", Const.DISPLAY.catalog_prd_publish);
		args.putInt("offset", 0);
		args.putInt("limit", 4);

		// The adapter's current cursor is handed to the task along with the query arguments.
		new ProductsAsyncTask(this, args, productAdapter.getCursor()).execute();
		content.addView(list);
		return layout;
	}

	@Override
	public LinearLayout show_edit(LayoutInflater inflater){
		super.show_edit(inflater);
		return this.layout;
	}

	@Override
	public void onProductsAsyncTaskStart(Boolean isReset){
	}

	@Override
	public void onProductsAsyncTaskComplete(Cursor result, int total, Boolean isEnd){
		productAdapter.swapCursor(result);

		// A count of zero or less means nothing was found, so the grid is replaced rather than
		// left empty.
		if(productAdapter.getCount() <= 0) {
			content.removeView(list);
			TextView textView = new TextView(MainApplication.getAppContext());
			textView.setText(ToolsRes.getString(R.string.no_news));
			content.addView(textView);
		}
	}
}
