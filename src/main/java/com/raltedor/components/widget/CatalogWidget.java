/*
 * Shows up to four products from a chosen category and its child categories, filtered by a stock
 * threshold sent as stock-max. In edit mode the user can pick that category and threshold.
 * loadParams reads stock_value (default 5) and categorie (default 0) from the widget's
 * preferences. saveParams writes both back after the base fields. show queries ProductsAsyncTask
 * through an anonymous listener that fills the grid or shows an alert-stock message. show_edit
 * builds a category spinner and a numeric field, and each one saves on change. show reads cat_id
 * and stock_value when it runs, so edits appear only when the card is shown again.
 */
package com.raltedor.components.widget;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.raltedor.MainApplication;
import com.raltedor.R;
import com.raltedor.components.FragmentsSupervisor;
import com.raltedor.components.adapters.ProductAdapter;
import com.raltedor.components.asynctask.ProductsAsyncTask;
import com.raltedor.fragments.ProductFragment;
import com.raltedor.includes.Const;
import com.raltedor.includes.catalog.CategoriesDb;
import com.raltedor.includes.other.ConfigDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Tools;
import com.raltedor.includes.tools.ToolsRes;
import com.raltedor.views.ScrollingGridView;

import java.util.ArrayList;
import java.util.List;

public class CatalogWidget extends Widget{
	GridView list;
	ProductAdapter productAdapter;
	/**
	 * The stock threshold, sent to the product query as "stock-max".
	 */
	int stock_value;
	/**
	 * The selected category id, stored under the "categorie" key; 0 when nothing was saved.
	 */
	int cat_id;
	String cat_name;
	LinearLayout content;
	/**
	 * Filled by show_edit with the published children of the root category.
	 */
	List<FdvContentValues> categories;
	public CatalogWidget(){
		super();
		init("CatalogWidget");
	}
	public CatalogWidget(String data){
		super();
		init("CatalogWidget", data);
	}
	@Override
	protected void loadParams() {
		name = pref.getString("name", ToolsRes.getString(R.string.widget_catalog_name_alt));
		stock_value = pref.getInt("stock_value", 5);
		cat_id = pref.getInt("categorie", 0);
	}

	@Override
	public void initialize(){
		name = ToolsRes.getString(R.string.widget_catalog_name);
		description = ToolsRes.getString(R.string.widget_catalog_desc);
	}

	@Override
	public void saveParams(){
		super.saveParams();
		// The base fields are saved first, then the two extra keys; apply writes to disk in the
		// background.
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("stock_value", stock_value);
		editor.putInt("categorie" , cat_id);
		editor.apply();
	}

	@Override
	public LinearLayout show(LayoutInflater inflater){
		super.show_edit(inflater);
		this.layout = (LinearLayout) inflater.inflate(R.layout.widget, null, false);
		this.layout.setTag(R.string.TAG_INSTANCE, this);

		TextView textView = this.layout.findViewById(R.id.title);
		textView.setText(name);

		content = this.layout.findViewById(R.id.content);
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
		// With catchilds set, products in child categories of cat_id are included too.
		args.putInt("cat", cat_id);
		args.putBoolean("catchilds", true);

		args.putBoolean("publish", Const.DISPLAY.catalog_prd_publish);
		args.putInt("offset", 0);
		args.putInt("stock-max", this.stock_value);
		args.putInt("limit", 4);
		// The listener is anonymous, so this class does not implement the callback interface
		// itself.
		new ProductsAsyncTask(new ProductsAsyncTask.ProductsAsyncTaskInterface() {
			@Override
			public void onProductsAsyncTaskStart(Boolean isReset){

			}
			@Override
			public void onProductsAsyncTaskComplete(Cursor result, int total, Boolean isEnd){
				productAdapter.swapCursor(result);

				// No matching product means no product is below the alert stock, so the grid is
				// swapped for that message.
				if(productAdapter.getCount() <= 0) {
					content.removeView(list);
					TextView textView = new TextView(MainApplication.getAppContext());
					textView.setText(ToolsRes.getString(R.string.no_product_less_than_alert_stock));
					content.addView(textView);
				}
			}
		}, args, productAdapter.getCursor()).execute();
		content.addView(list);
		return this.layout;
	}

	@Override
	public LinearLayout show_edit(LayoutInflater inflater){
		super.show_edit(inflater);
		LinearLayout linearLayout;

		linearLayout= (LinearLayout) inflater.inflate(R.layout.widget_el_catalog, null, false);

		Spinner spinner = linearLayout.findViewById(R.id.categories_spinner);
		EditText stockValue = linearLayout.findViewById(R.id.stock_value);

		Bundle args = new Bundle();
		// Only published categories directly under cat_root are offered in the spinner.
		args.putBoolean("publish", true);
		args.putInt("parent", ConfigDb.getInt("cat_root"));

		categories = CategoriesDb.getInstance().get(args);
		final List<String> cats_name = new ArrayList<>();
		final List<Integer> cats_id = new ArrayList<>();

		if(categories != null && categories.size() > 0) {
			for(FdvContentValues object : categories) {
				object.translate(3);

				// cats_name and cats_id keep spinner order. A selection is mapped back to its id
				// through its position.
				cats_name.add(object.getAsString("name"));
				cats_id.add(object.getAsInteger("id"));
			}
		}

		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(
				MainApplication.getAppContext(), R.layout.simple_spinner_item, cats_name);
		arrayAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(arrayAdapter);

		// If cat_id is not among the listed categories, indexOf returns -1.
		spinner.setSelection(cats_id.indexOf(cat_id));
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
	        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        		// A spinner position is turned back into a category id through the parallel
        		// cats_id list.
        		Integer cat = cats_id.get(position);

        		if(cat != null)
        			cat_id = cat;
        		// Spinner also reports its initial selection, so this can save once without any
        		// user action.
        		saveParams();
	        }

	        @Override
	        public void onNothingSelected(AdapterView<?> parent) {
	        }
		});


		// The text is set before the watcher is added, so filling in the current value does not
		// trigger a save.
		stockValue.setText(String.valueOf(stock_value));
		stockValue.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				try {
					// Clearing the field makes new Integer("") throw; the error is logged,
					// stock_value keeps its old value, and saveParams still runs.
					stock_value = new Integer(s.toString());
				} catch (Exception e) {
					Tools.log(ToolsRes.getString(R.string.value_must_be_number) + e.getMessage());
				}
				saveParams();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

		// This local content is the edit area from the inflated layout, not the content field used
		// by show.
		LinearLayout content = this.layout.findViewById(R.id.content_more);
		content.addView(linearLayout);
		return this.layout;
	}
}
