/*
 * Shows one product as a page of a swipeable product pager: a swipe-to-refresh layout holds a
 * loader view and a scroll page that stays hidden until a background load ends. init starts
 * productLoad, which reads the product, its relation types and its images off the main thread,
 * then fills the header, features, documents, stock, offers and related-product grids on the main
 * thread. A swipe re-syncs the product, clears the price caches and calls init again. The position
 * argument keys the product's title into the parent pager's name map, so the parent can update its
 * breadcrumb and history.
 */
package com.raltedor.fragments;

import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.raltedor.MainApplication;
import com.raltedor.R;
import com.raltedor.components.FragmentsSupervisor;
import com.raltedor.components.adapters.ProductAdapter;
import com.raltedor.components.display.PrdHeaderDisplay;
import com.raltedor.components.display.PrdOffersDisplay;
import com.raltedor.includes.Cache;
import com.raltedor.includes.Const;
import com.raltedor.includes.catalog.ProductsDb;
import com.raltedor.includes.catalog.prd.PrdImagesDb;
import com.raltedor.includes.catalog.prd.PrdRelationsDb;
import com.raltedor.includes.catalog.prd.PrdRelationsTypesDb;
import com.raltedor.includes.catalog.prd.PrdStockDb;
import com.raltedor.includes.fld.FldObjValuesDb;
import com.raltedor.includes.fld.ModelsFieldsDb;
import com.raltedor.includes.other.ConfigDb;
import com.raltedor.includes.tools.CursorDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.Tools;
import com.raltedor.includes.tools.ToolsRes;
import com.raltedor.sync.task.catalog.prd.ProductsTask;
import com.raltedor.views.FdvTextView;
import com.raltedor.views.TableView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ProductDetailFragment extends ParentFragment
{
	SwipeRefreshLayout result;
	ScrollView page;
	View loader;
	LayoutInflater inflater;

	private DocumentsFragment documentsFragment;

	/**
	 * Grids and their product cursors built by addRelated. Both lists are emptied on every load,
	 * with the cursors closed first. The grids are kept so onConfigurationChanged can reset their
	 * column count.
	 */
	ArrayList<GridView> gridViews = new ArrayList<>();
	ArrayList<Cursor> relatedCursors = new ArrayList<>();

	TableView table;

	/**
	 * Product id and page index come from the arguments; position is the key this page writes into
	 * the parent's prds_name map.
	 */
	int prd_id = 0;
	int position = 0;

	/**
	 * Owning pager fragment, set through setParent before the view is created; onPostExecute uses
	 * it to record the title and refresh the breadcrumb.
	 */
	ProductFragment parent;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		result = (SwipeRefreshLayout)inflater.inflate(R.layout.fragment_product,container,false);

		// refresh
		result.setDistanceToTriggerSync(Tools.dip(200));
		result.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				// Disabling the layout blocks another swipe while this sync runs; onPostExecute
				// enables it again whatever the outcome.
				result.setEnabled(false);

				AsyncTask<Void,Void,Boolean> task = new AsyncTask<Void, Void, Boolean>()
				{
					@Override
					protected Boolean doInBackground(Void... voids)
					{
						// Runs the product sync off the main thread; its boolean result decides
						// between a reload and an error alert.
						return new ProductsTask().getRiashopChange(prd_id,0,0);
					}

					@Override
					protected void onPostExecute(Boolean aBoolean)
					{
						// The price and promotion caches are cleared even when the sync failed, so
						// no cached price or promotion outlives a refresh attempt.
						Cache.prices.clear();
						Cache.promo_cache.clear();

						if(aBoolean)
						{
							// Only a successful sync reloads the page, rebuilding every section
							// from the database.
							init(prd_id);
							Tools.alertSuccess(ToolsRes.getString(R.string.updating));
						}else{
							Tools.alertError(ToolsRes.getString(R.string.error_while_getting_infos));
						}

						result.setRefreshing(false);
						result.setEnabled(true);
					}
				};
				task.execute();
			}
		});

		// loader
		loader = inflater.inflate(R.layout.loader,container,false);
		// The loader sits over the hidden page until onPostExecute hides it and shows the page.
		result.addView(loader);

		// page
		page = (ScrollView)result.findViewById(R.id.page);
		page.setVisibility(View.GONE);

		// prd_id must be set before init, because init and the load task both read this field.
		prd_id = this.getArguments().getInt("prd_id");
		position = getArguments().getInt("position");

		init(prd_id);

		return result;
	}

	private void init(int prd_id)
	{
		// Cancelling a running load first means only the newest load builds the page. A cancelled
		// AsyncTask runs onCancelled instead of onPostExecute, and onCancelled releases that
		// task's cursor.
		if (prdloader != null) prdloader.cancel(true);

		Bundle bundle = new Bundle();
		bundle.putInt("id",prd_id);

		prdloader = new productLoad();
		prdloader.execute(bundle);
	}

	@Override
	public void onDetach()
	{
		// Cancelling here keeps a pending load from building views after the fragment has left its
		// activity.
		prdloader.cancel(true);
		super.onDetach();
	}

	productLoad prdloader;
	/**
	 * Loads one product in the background and builds the whole page in onPostExecute. Each call to
	 * init creates a new instance, so feature_odd and has_features start again at false.
	 */
	private class productLoad extends AsyncTask<Bundle,Void,FdvContentValues>
	{
		Drawable color_odd;
		Drawable color_even;

		List<FdvContentValues> img_secondaries;

		PrdOffersDisplay PrdOffersDisplay;

		Cursor types;
		Boolean feature_odd = false;
		Boolean has_features = false;

		@Override
		protected void onPreExecute()
		{
			// The drawables are loaded on the main thread before the work starts; addFeature
			// alternates between them to stripe the rows.
			color_odd  = ToolsRes.getDrawable(R.drawable.row_cell_odd);
			color_even = ToolsRes.getDrawable(R.drawable.row_cell);

			super.onPreExecute();
		}

		@Override
		protected FdvContentValues doInBackground(Bundle... bundle)
		{
			// A null result means the product could not be read. It is returned as is, and
			// onPostExecute then shows the access error instead of the page.
			FdvContentValues s = ProductsDb.getInstance().get_single(bundle[0]);

			if(s == null)
				return null;

			s.translate(1);
			s.put("prd_from_catalog",1);

			// The types cursor stays open until onPostExecute reads it for the related sections,
			// or until onCancelled closes it.
			types = PrdRelationsTypesDb.getInstance().get(null);
			// fill the cursor in the background
			types.getCount();

			img_secondaries = CursorDb.toArray(PrdImagesDb.getInstance().get(prd_id));

			// When the config flag is on, each child product's image with an id above zero is
			// appended to the secondary images and tagged with this product's id, so the header
			// shows it with the product's own images.
			if(ConfigDb.getBoolean("fdv_prd_show_childs_img",false))
			{
				if(ProductsDb.getInstance().is_parent(prd_id))
				{
					Bundle filter = new Bundle();
					filter.putInt("parent", prd_id);

					Cursor childs = ProductsDb.getInstance().get(filter);

					if(childs.getCount() > 0)
					{
						while(childs.moveToNext())
						{
							if(childs.getInt(childs.getColumnIndex("img_id")) > 0)
							{
								FdvContentValues prd = new FdvContentValues();
								prd.put("id",childs.getInt(childs.getColumnIndex("img_id")));
								prd.put("prd_id",s.getAsInteger("id"));

								img_secondaries.add(prd);
							}
						}
					}

					childs.close();
				}
			}

			return s;
		}

		@Override
		protected void onPostExecute(FdvContentValues the_prd)
		{
			if(isCancelled()) return;

			// With no product, only an error text fills the wrapper, and the title map gets the
			// unavailable label so the breadcrumb still has a value for this position.
			if(the_prd == null)
			{
				// vue prd
				LinearLayout prd_wrap = (LinearLayout)page.findViewById(R.id.prd_wrap);
				prd_wrap.removeAllViews();
				TextView tx = new TextView(MainApplication.getAppContext());
				tx.setPadding(Tools.dip(20),Tools.dip(20),Tools.dip(20),Tools.dip(20));
				tx.setText(ToolsRes.getString(R.string.prd_access_error));
				tx.setTextColor(ToolsRes.getColor(R.color.text));
				prd_wrap.addView(tx);

				parent.prds_name.put(position,ToolsRes.getString(R.string.unavailable));
				parent.refreshBreadcrumb();
			}else{
				// view header
				LinearLayout prd_header = (LinearLayout)page.findViewById(R.id.prd_header);
				prd_header.removeAllViews();
				new PrdHeaderDisplay(the_prd,prd_header,true,img_secondaries);

				parent.prds_name.put(position,the_prd.getAsString("title"));
				parent.refreshBreadcrumb();

				// features
				TableLayout prd_table_features = (TableLayout)page.findViewById(R.id.prd_table_features);
				prd_table_features.removeAllViews();
				String feature_value = "";
				Cursor cursor;

				// features weight dimensions
				int weight_net = the_prd.getAsInteger("weight_net");
				// weight_net is divided by 1000 and given a kg suffix: 1500 gives
				// Strings.round(1.5,2) followed by kg. Zero or a negative value adds no row.
				if(weight_net > 0) addFeature(prd_table_features,ToolsRes.getString(R.string.feature_weight),Strings.round(weight_net/1000.0,2) + "kg",false);

				int width = the_prd.getAsInteger("width");
				int height = the_prd.getAsInteger("height");
				int length = the_prd.getAsInteger("length");
				// Each positive dimension adds its own line, so width 300 and length 120 with no
				// height make one row of two lines; addFeature trims the trailing newline.
				if(width > 0) feature_value += width + "mm\n";
				if(height > 0) feature_value += height + "mm\n";
				if(length > 0) feature_value += length + "mm\n";
				if(! feature_value.equals(""))
				{
					addFeature(prd_table_features,ToolsRes.getString(R.string.feature_dimension),feature_value,false);
				}

				// garantie
				int garantie = the_prd.getAsInteger("garantie");
				// garantie is divided by 12 with integer division to pick the years plural: 24
				// gives 2, 18 gives 1 and 6 gives 0.
				if(garantie > 0) addFeature(prd_table_features,ToolsRes.getString(R.string.feature_garantie),ToolsRes.getQuantityString(R.plurals.x_years,garantie / 12),false);

				// For each product field model, every field with a non-empty value for this
				// product becomes a row, and long-text fields are rendered as HTML. The
				// isCancelled check ends the loop once the task is cancelled.
				for(int i=0;i < Const.FLD.PRODUCT.MODELS.size();i++)
				{
					cursor  = ModelsFieldsDb.getInstance().get(Const.FLD.PRODUCT.MODELS.get(i));

					while (cursor.moveToNext() && !isCancelled())
					{
						feature_value = FldObjValuesDb.getInstance().getString(prd_id,0,0,cursor.getInt(cursor.getColumnIndex("fld_id")),false,Locale.getDefault());
						if(! feature_value.equals(""))
							addFeature(prd_table_features, cursor.getString(cursor.getColumnIndex("fld_name")), feature_value, cursor.getInt(cursor.getColumnIndex("fld_type")) == Const.FLD.TYPES.TXT_LONG);
					}

					cursor.close();
				}

				// The features section is shown only if addFeature ran at least once during this
				// load.
				if(has_features)
				{
					LinearLayout prd_features = (LinearLayout)page.findViewById(R.id.prd_features);
					prd_features.setVisibility(View.VISIBLE);
				}

				// add docs
				if(!Const.main_activity.isFinishing() && !isDetached() && !isCancelled())
				{
					Bundle dp_bundle = new Bundle();
					dp_bundle.putInt("cls",1);
					dp_bundle.putInt("obj_1",prd_id);

					if(documentsFragment != null)
					{
						FragmentManager fm = getChildFragmentManager();
						if(fm != null) {
							FragmentTransaction ft = fm.beginTransaction();
							ft.remove(documentsFragment);
							ft.commit();
						}
					}

					documentsFragment = new DocumentsFragment();
					documentsFragment.setArguments(dp_bundle);
					documentsFragment.setWrapper(page.findViewById(R.id.prd_documents));

					FragmentManager fm = getChildFragmentManager();
					if(fm != null)
					{
						FragmentTransaction ft = fm.beginTransaction();
						ft.add(page.findViewById(R.id.documentsFragment).getId(),documentsFragment);
						ft.commit();
					}
				}

				// stock
				if(ConfigDb.getBoolean("fdv_show_product_stock_table",true) && the_prd.getAsString("follow_stock").equals("1"))
				{
					List<FdvContentValues> stocks = PrdStockDb.getInstance().get(prd_id,0);

					if(stocks.size() > 0)
					{
						// display stock
						LinearLayout prd_dps_stock = (LinearLayout)page.findViewById(R.id.prd_dps_stock);
						prd_dps_stock.setVisibility(View.VISIBLE);

						// Six columns: the first gets size 20 and the other five get 16.
						table = new TableView(6);
						table.setSize(0,20);
						table.setSize(1,16);
						table.setSize(2,16);
						table.setSize(3,16);
						table.setSize(4,16);
						table.setSize(5,16);
						table.addHeadCell(0,ToolsRes.getString(R.string.prd_tab_stock_deposit));
						table.addHeadCell(1,ToolsRes.getString(R.string.prd_tab_stock_real_stock));
						table.addHeadCell(2,ToolsRes.getString(R.string.prd_tab_stock_ord_customers));
						table.addHeadCell(3,ToolsRes.getString(R.string.prd_tab_stock_available));
						table.addHeadCell(4,ToolsRes.getString(R.string.prd_tab_stock_ord_users));
						table.addHeadCell(5,ToolsRes.getString(R.string.prd_tab_stock_stock_finished));

						int total = 0, total_com = 0, total_res = 0, total_dispo = 0, total_reel = 0, i = 0;
						for(FdvContentValues stock : stocks)
						{
							// For each deposit, reserved is res plus prepa, available is qte minus
							// reserved, and the last column adds com to available. With qte 10,
							// res 2, prepa 1 and com 4 the row reads 10, 3, 7, 4, 11.
							int reel  = stock.getAsInteger("qte",0);
							int res   = stock.getAsInteger("res",0) + stock.getAsInteger("prepa",0);
							int dispo = reel - res;
							int com   = stock.getAsInteger("com",0);
							int total_stock = dispo + com;

							// The two gravity constants use different bits, so adding them
							// combines both flags and centres the text both ways.
							table.addCell(i,0,stock.getAsString("name"),Gravity.CENTER_VERTICAL + Gravity.CENTER_HORIZONTAL);
							table.addCell(i,1,Integer.toString(reel),Gravity.CENTER_VERTICAL + Gravity.CENTER_HORIZONTAL);
							table.addCell(i,2,Integer.toString(res),Gravity.CENTER_VERTICAL + Gravity.CENTER_HORIZONTAL);
							table.addCell(i,3,Integer.toString(dispo),Gravity.CENTER_VERTICAL + Gravity.CENTER_HORIZONTAL);
							table.addCell(i,4,Integer.toString(com),Gravity.CENTER_VERTICAL + Gravity.CENTER_HORIZONTAL);
							table.addCell(i,5,Integer.toString(total_stock),Gravity.CENTER_VERTICAL + Gravity.CENTER_HORIZONTAL);
							i++;

							total_reel  += reel;
							total_res   += res;
							total_dispo += dispo;
							total_com   += com;
							total += total_stock;
						}

						// The footer shows the column sums gathered in the loop above.
						table.addFooterCell(0,ToolsRes.getString(R.string.prd_tab_stock_total),Gravity.CENTER_VERTICAL + Gravity.CENTER_HORIZONTAL);
						table.addFooterCell(1,""+total_reel,Gravity.CENTER_VERTICAL + Gravity.CENTER_HORIZONTAL);
						table.addFooterCell(2,""+total_res,Gravity.CENTER_VERTICAL + Gravity.CENTER_HORIZONTAL);
						table.addFooterCell(3,""+total_dispo,Gravity.CENTER_VERTICAL + Gravity.CENTER_HORIZONTAL);
						table.addFooterCell(4,""+total_com,Gravity.CENTER_VERTICAL + Gravity.CENTER_HORIZONTAL);
						table.addFooterCell(5,""+total,Gravity.CENTER_VERTICAL + Gravity.CENTER_HORIZONTAL);

						LinearLayout prd_stock_table = (LinearLayout)page.findViewById(R.id.prd_stock_table);
						prd_stock_table.removeAllViews();
						prd_stock_table.addView(table.getView());
					}
				}

				// offers
				LinearLayout table_add = (LinearLayout)page.findViewById(R.id.prd_table_add);
				// The offers display is kept in a field so onCancelled can cancel it.
				PrdOffersDisplay = new PrdOffersDisplay(the_prd,table_add);

				// related
				LinearLayout prd_related = (LinearLayout)page.findViewById(R.id.prd_related);
				prd_related.removeAllViews();
				// Cursors from the previous load still back the old grid adapters; they are closed
				// and both lists emptied before new grids are added.
				for(Cursor c : relatedCursors) c.close();
				relatedCursors.clear();
				gridViews.clear();
				if(types.getCount() > 0)
				{
					while(types.moveToNext() && ! isCancelled())
					{
						addRelated(prd_related,types.getInt(types.getColumnIndex("id")),types.getString(types.getColumnIndex("plural")));
					}
				}
				types.close();

				// After every relation type, type -1 is queried as a separate best-sales section.
				addRelated(prd_related,-1," " + ToolsRes.getString(R.string.best_sales));
			}

			loader.setVisibility(View.GONE);
			page.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onCancelled()
		{
			// On cancellation, the offers display is cancelled if one was started, and the types
			// cursor opened in doInBackground is closed.
			if(PrdOffersDisplay != null) PrdOffersDisplay.cancel();
			if(types != null) types.close();
			super.onCancelled();
		}

		/**
		 * Inflates one label-and-value row and trims the value; html decides whether the value is
		 * parsed as HTML. Flipping feature_odd makes rows alternate backgrounds, and has_features
		 * records that a row exists.
		 */
		private void addFeature(ViewGroup parent, String title, String feature, Boolean html)
		{
			View row = ViewGroup.inflate(activity,R.layout.row_prd_feature,null);
			parent.addView(row);

			feature = feature.trim();

			FdvTextView title_tx = (FdvTextView) row.findViewById(R.id.feature_label);
			title_tx.setText(title);

			FdvTextView value_tx = (FdvTextView) row.findViewById(R.id.feature_value);
			value_tx.setText(html ? Html.fromHtml(feature) : feature);

			// color
			if(feature_odd)
			{
				title_tx.setBackgroundDrawable(color_odd);
				value_tx.setBackgroundDrawable(color_odd);
			}else{
				title_tx.setBackgroundDrawable(color_even);
				value_tx.setBackgroundDrawable(color_even);
			}

			// padding
			title_tx.setPadding(Tools.dip(10),Tools.dip(10),Tools.dip(10),Tools.dip(10));
			value_tx.setPadding(Tools.dip(10),Tools.dip(10),Tools.dip(10),Tools.dip(10));

			feature_odd = ! feature_odd;
			has_features = true;
		}

		private void addRelated(ViewGroup parent, int type, String title)
		{
			// prd_related
			Cursor relations = PrdRelationsDb.getInstance().get(prd_id,type);
			// A type with no relations, or whose related ids match no product under the publish
			// filter, adds no section; each early exit closes its cursor first.
			if(relations.getCount() == 0)
			{
				relations.close();
				return;
			}

			// inflate
			LinearLayout related = (LinearLayout)page.inflate(activity,R.layout.prd_related,null);

			TextView tx;
			tx = (TextView)related.findViewById(R.id.prd_related_title);
			tx.setText(title);

			ArrayList<Integer> prd_ids = new ArrayList<>();
			while(relations.moveToNext())
				prd_ids.add(relations.getInt(relations.getColumnIndex("dst_id")));
			relations.close();

			Bundle filter = new Bundle();
			filter.putIntegerArrayList("ids",prd_ids);
			filter.putBoolean("publish",Const.DISPLAY.catalog_prd_publish);
			Cursor prds = ProductsDb.getInstance().get(filter);
			if(prds.getCount() == 0)
			{
				prds.close();
				return;
			}

			ProductAdapter adapter = new ProductAdapter(activity,prds,R.drawable.item_grey);

			GridView prd_grid = (GridView)related.findViewById(R.id.prd_related_list);
			gridViews.add(prd_grid);
			// The products cursor stays open behind the adapter; relatedCursors lets the next load
			// close it.
			relatedCursors.add(prds);

			prd_grid.setAdapter(adapter);
			// The related id list is stored as the grid tag, so a click opens a ProductFragment
			// that pages through the whole related list, starting at the clicked product's id read
			// from the item view's tag.
			prd_grid.setTag(prd_ids);
			prd_grid.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id)
				{
					Bundle bundle = new Bundle();
					bundle.putIntegerArrayList("prds_id",(ArrayList)parent.getTag());
					bundle.putInt("id", (Integer) v.getTag(R.string.TAG_PRD_ID));
					FragmentsSupervisor.add(ProductFragment.class, bundle);
				}
			});

			parent.addView(related);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration conf)
	{
		super.onConfigurationChanged(conf);

		// The column count comes from a resource that may differ per configuration; each stored
		// grid gets the new count and is redrawn.
		for(int i=0;i < gridViews.size();i++)
		{
			gridViews.get(i).setNumColumns(ToolsRes.getDim(R.integer.product_grid_column));
			gridViews.get(i).invalidateViews();
		}
	}

	public void setParent(ProductFragment parent)
	{
		this.parent = parent;
	}
}
