/*
 * Loads an order's product lines on a background thread, adds computed values to each line, then
 * rebuilds a table of row views on the UI thread. Each line gets a package price summed from its
 * sub-lines, a negotiable base price and a parent product id, and the task also fetches the
 * order's purchase, shipping and pre-shipping totals. The static maps cache_view and childs are
 * shared by all instances and are emptied by each constructor. Background code fills childs and
 * cache_view is checked there, while onPostExecute reads both to reuse views and add sub-line
 * rows. Set the interfaces before launchTask so the start and end callbacks and the row listeners
 * are in place.
 */
package com.raltedor.components.asynctask;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import com.raltedor.R;
import com.raltedor.components.display.list.OrdProductListDisplay;
import com.raltedor.components.display.list.OrdProductListDisplay.OrdProductListDisplayInterface;
import com.raltedor.includes.Const;
import com.raltedor.includes.catalog.ProductsDb;
import com.raltedor.includes.catalog.prices.PricesDb;
import com.raltedor.includes.catalog.promotions.PmtCodesDb;
import com.raltedor.includes.orders.OrdProductsDb;
import com.raltedor.includes.orders.OrdersDb;
import com.raltedor.includes.other.ConfigDb;
import com.raltedor.includes.tools.CursorDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.ToolsRes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OrdProductsAsyncTask {

	/**
	 * The task currently running; launchTask cancels it before starting a new one, and a cancelled
	 * task skips its table rebuild in onPostExecute.
	 */
	private Task _tsk;

	/**
	 * Row views keyed by Strings.getKeyFromContentValues; a line already here skips background
	 * enrichment and its view is reused.
	 */
	protected  static HashMap<String,View> cache_view = new HashMap<String, View>();
	/**
	 * Sub-line lists keyed as "ord_id-id-line", filled in doInBackground and read in
	 * onPostExecute.
	 */
	protected static HashMap<String,List<FdvContentValues>> childs = new HashMap<String, List<FdvContentValues>>();

	private OrdProductsAsyncTaskInterface _m_interface;
	private OrdProductListDisplayInterface _m_list_interface;
	private OrdProductListDisplayInterface _m_list_child_interface;

	/**
	 * Reassigning the static maps drops every view and sub-line list cached by any earlier
	 * instance.
	 */
	public OrdProductsAsyncTask(){
		cache_view = new HashMap<String, View>();
		childs = new HashMap<String,List<FdvContentValues>>();
	}

	/**
	 * Only the newest call's task can rebuild the table, since the previous one is cancelled
	 * first.
	 */
	public void launchTask(FdvContentValues fdv_data,boolean is_editable,boolean show_childs,ViewGroup table_content){

		if(_tsk != null) _tsk.cancel(true);
		_tsk = new Task(fdv_data, is_editable,show_childs,table_content);
		_tsk.execute();

	}

	public void setInterface(OrdProductsAsyncTaskInterface m_interface){
		_m_interface = m_interface;
	}

	public void setLineInterface(OrdProductListDisplayInterface m_interface){
		_m_list_interface = m_interface;
	}
	public void setChildLineInterface(OrdProductListDisplayInterface m_interface){
		_m_list_child_interface = m_interface;
	}

	public interface OrdProductsAsyncTaskInterface{
		void onOrdProductsAsyncTaskStart();
		/**
		 * Called with has_childs when any order line has sub-lines, and has_lines when the order
		 * has at least one line, followed by the four amounts computed in the background.
		 */
		void onOrdProductsAsyncTaskEnd(Boolean has_childs,Boolean has_lines,Double marge,Double amount_purchase,Double port_amount,Double amount_without_port);
	}

	private class Task extends AsyncTask<Void,Void,List<FdvContentValues>>{

		private Double order_marge = 0d;
		private Double order_amount_purchase = 0d;
		private Double order_port_amount = 0d;
		private Double ord_amount_without_port = 0d;

		private FdvContentValues _order;
		private ViewGroup _table_content;
		private Boolean _is_editable;
		private Boolean _show_childs;

		public Task (FdvContentValues order,boolean is_editable,boolean show_childs,ViewGroup table_content){
			_order = order;
			_table_content = table_content;
			_is_editable = is_editable;
			_show_childs = show_childs;
		}

		@Override
		protected void onPreExecute() {

			if(_m_interface != null) _m_interface.onOrdProductsAsyncTaskStart();
		}
		@Override
		protected List<FdvContentValues> doInBackground(Void... v) {

			// A null order makes onPostExecute return at once, so neither the table nor the end
			// callback is touched.
			if(_order == null) return null;

			List<FdvContentValues> lines				= new ArrayList<FdvContentValues>();
			FdvContentValues row;

			long start 						= System.currentTimeMillis();
			Bundle clause 					= new Bundle();

			clause.putInt("ord_id",_order.getAsInteger("id"));

			Cursor cursor = OrdProductsDb.getInstance().get(clause);
			//Boucle sur les lines de la commande.
			//ajout des package contenus dans le panier.
			Cursor subCursor = null;
			cursor.getCount();
			while(cursor.moveToNext()){

				// Checked once per row so a new launchTask call stops this loop quickly; the
				// cursor is closed before leaving.
				if(isCancelled()){
					cursor.close();
					return null;
				}

				row = CursorDb.toFdvContentValues(cursor);

				lines.add(row);

				// Lines found in the cache are still added to the result but skip all the queries
				// below.
				String linekey = Strings.getKeyFromContentValues(row);

				//Si la cache contiens déjà la ligne on l'épargne de se retraîter.
				if(cache_view.containsKey(linekey)) continue;

				Double child_price_ht_sum = 0d;


				/**
				 * ajout des sous-ligne (bundle)
				 */
				Bundle childOption = new Bundle();
				childOption.putInt("ord_id",_order.getAsInteger("id"));
				// Sub-lines are those of the same order whose father_id is this line's product id.
				childOption.putInt("father_id",cursor.getInt(cursor.getColumnIndex("id")));

				if(cursor.getInt(cursor.getColumnIndex("child-line")) > 0){
					childOption.putInt("child_line",cursor.getInt(cursor.getColumnIndex("child-line")));
				}

				childOption.putInt("with_childs", -1);

				String key = _order.getAsInteger("id")+"-"+cursor.getInt(cursor.getColumnIndex("id"))+"-"+cursor.getInt(cursor.getColumnIndex("line"));

				// Clears any old list, so a line whose sub-lines are gone has no entry left.
				if(childs.containsKey(key)) childs.remove(key);

				subCursor = OrdProductsDb.getInstance().get(childOption);

				//on Calcul le prix HT du package

				if(subCursor.getCount() > 0){

					while (subCursor.moveToNext()){

						// Each sub-line adds price_ht times qte, divided by the parent's qte.
						// Example: sub-lines at 10 × 4 and 5 × 2 under a parent with qte 2 give
						// 40/2 + 10/2 = 25.
						child_price_ht_sum = child_price_ht_sum + ((subCursor.getDouble(subCursor.getColumnIndex("price_ht")) * subCursor.getDouble(subCursor.getColumnIndex("qte"))) / cursor.getInt(cursor.getColumnIndex("qte")));

					}


					// Stored only when sub-lines exist, so childs.size() later reflects lines that
					// have children.
					childs.put(key,CursorDb.toArray(subCursor));
				}

				subCursor.close();



				// The summed price is used only when the line has no price of its own. Continuing
				// the example, price_ht becomes 25 and total_ht is 25 × 2 = 50.
				if(child_price_ht_sum != 0 && row.getAsDouble("price_ht") == 0){

					row.put("price_ht",child_price_ht_sum);
					row.put("total_ht", child_price_ht_sum *  cursor.getDouble(cursor.getColumnIndex("qte")));

				}

				// Defaults to 0 so the key is always present, even when negotiation is off or the
				// order is read-only.
				row.put("base_price_ht", 0d);

				//obtention du prix de base si la commande est modifiable.
				if(_is_editable && ConfigDb.getBoolean("fdv_can_negotiate")){

					// The base price is looked up from the product id, the order's user, the
					// quantity and col_id.
					row.put("base_price_ht",PricesDb.getInstance().get(cursor.getInt(cursor.getColumnIndex("id")),Const.ord_usr_id,cursor.getDouble(cursor.getColumnIndex("qte")),cursor.getInt(cursor.getColumnIndex("col_id")), false));

				}


				// Defaults to 0 when the product is not childonly or no parent is found.
				row.put("prd_parent_id" , 0 );

				//si le produit est childonly, on récupère l'id du produit parent
				if(cursor.getInt(cursor.getColumnIndex("childonly")) == 1){

					Bundle filter_parent = new Bundle();
					filter_parent.putBoolean("publish",Const.DISPLAY.catalog_prd_publish);
					filter_parent.putInt("child", cursor.getInt(cursor.getColumnIndex("id")));

					Cursor csrParent = ProductsDb.getInstance().get(filter_parent);

					// Only the first matching parent is used.
					if(csrParent.getCount() > 0){

						csrParent.moveToFirst();

						row.put("prd_parent_id",csrParent.getInt(csrParent.getColumnIndex("id")));

					}

					csrParent.close();

				}

			}

			cursor.close();

			// The first row of the order's average totals provides the purchase amount and the
			// total without shipping; with no rows both stay 0.
			List<FdvContentValues> Order_amounts = OrdersDb.getInstance().get_average_totals(null,null, null, 0, 0, _order.getAsInteger("id"), true);

			if(Order_amounts.size() > 0){

				order_amount_purchase = Order_amounts.get(0).getAsDouble("purchase_avg");
				ord_amount_without_port = Order_amounts.get(0).getAsDouble("total_ht");
			}

			// Checked again before the shipping query; a non-null result leaves the shipping
			// amount at 0 if the query returns nothing.
			if(isCancelled()) return null;
			Bundle arrayValues = OrdersDb.getInstance().get_port_amount(_order.getAsInteger("id"),false);

			if(arrayValues != null){

				order_port_amount 	= arrayValues.getDouble("amount");

			}

			return lines;
		}

		@Override
		protected void onPostExecute(List<FdvContentValues> lines){


			// A null list or a cancelled task leaves the current table and listeners untouched.
			if(lines == null || isCancelled()) return;

			// The table is rebuilt from scratch each run; cached views are put back rather than
			// recreated.
			_table_content.removeAllViews();

			long start = System.currentTimeMillis();
			TableRow row_header 	= (TableRow)Const.main_activity.getLayoutInflater().inflate(R.layout.row_ord_header, null);
			_table_content.addView(row_header);

			// With no lines, a single placeholder row is shown and its quantity picker and delete
			// button are hidden.
			if(lines.size() == 0){
				TableRow currentRow = (TableRow)Const.main_activity.getLayoutInflater().inflate(R.layout.row_ord_prd, null);
				((TextView)currentRow.findViewById(R.id.prd_name)).setText("Aucun article");
				currentRow.findViewById(R.id.picker_value).setVisibility(View.GONE);
				currentRow.findViewById(R.id.prd_del).setVisibility(View.GONE);
				_table_content.addView(currentRow);
			}

			for(FdvContentValues line:lines){

				if(isCancelled()) return;


				//verification des lignes à cacher.
				if(ConfigDb.getListString("dlv_prd_references").size() > 0 && ConfigDb.getListString("dlv_prd_references").contains(line.getAsString("ref"))){
					// Lines whose reference is in dlv_prd_references are not shown, and their
					// sub-lines are skipped too.
					continue;
				}


				String linekey = Strings.getKeyFromContentValues(line);

				//si la ligne est trouvée dans la cache mais possède un parent, on la détache avant de la réutiliser
				if(cache_view.containsKey(linekey) && ((ViewGroup)cache_view.get(linekey).getParent()) != null){

					// An Android View can have only one parent, so a cached view still attached
					// elsewhere is removed from that parent before being added here.
					try{
						((ViewGroup)cache_view.get(linekey).getParent()).removeView(cache_view.get(linekey));
					}catch(Exception e){

					}

					_table_content.addView(cache_view.get(linekey));
				} // si la ligne n'existe pas
				else{

					// Reached when the key is not cached, or when the cached view has no parent;
					// in that case a new view is built and replaces the cached one.
					View view = new OrdProductListDisplay().getView();
					List<FdvContentValues> lline_childs = new ArrayList<FdvContentValues>();

					// The lookup uses linekey, and any list found is passed to the row as its
					// sub-lines.
					if(childs.containsKey(linekey)){
						lline_childs = childs.get(linekey);
					}

					OrdProductListDisplay.setData(
							view,
							line,
							lline_childs,
							_is_editable,
							_m_list_interface
							);

					cache_view.put(linekey, view);

					_table_content.addView(view);

				}

				// Built from the line's own columns in the same "ord_id-id-line" format used as
				// the childs key in doInBackground.
				String father_key = line.getAsInteger("ord_id")+"-"+line.getAsInteger("id")+"-"+line.getAsInteger("line");

				if(_show_childs && childs.containsKey(father_key)){

					List<FdvContentValues> lineChilds = childs.get(father_key);

					for(FdvContentValues data:lineChilds){

						String childkey = Strings.getKeyFromContentValues(data);
						// A cached sub-line view is added again without first being detached.
						if(cache_view.containsKey(childkey)){
							_table_content.addView(cache_view.get(childkey));
							continue;
						}

						View viewChild = new OrdProductListDisplay().getView();
						OrdProductListDisplay.setDataChild(viewChild, data, _is_editable,_m_list_child_interface);

						cache_view.put(childkey, viewChild);
						_table_content.addView(viewChild);

					}

				}

			}

			//Ajout du Code Promotionnel
			if(_order.getAsInteger("pmt_id",0) > 0){

				TableRow row_promo 	= (TableRow)Const.main_activity.getLayoutInflater().inflate(R.layout.row_ord_footer, null);
				_table_content.addView(row_promo);
				((TextView)row_promo.findViewById(R.id.label)).setText(ToolsRes.getString(R.string.order_code_promo));
				((TextView)row_promo.findViewById(R.id.value)).setText(PmtCodesDb.getInstance().describe_title(_order.getAsInteger("pmt_id",0)));

			}

			// When shipping references are set, each shipping product is shown as its own footer
			// with its name and price, replacing the hidden lines.
			if(ConfigDb.getListString("dlv_prd_references").size() > 0){

				Cursor csrPrd = OrdProductsDb.getInstance().get_port_details(_order.getAsInteger("id"));
				if(csrPrd.getCount() > 0){
					while(csrPrd.moveToNext()){
						TableRow row_port 	= (TableRow)Const.main_activity.getLayoutInflater().inflate(R.layout.row_ord_footer, null);
						_table_content.addView(row_port);
						((TextView)row_port.findViewById(R.id.label)).setText(csrPrd.getString(csrPrd.getColumnIndex("prd_name")));
						((TextView)row_port.findViewById(R.id.value)).setText(Strings.viewPrice(csrPrd.getDouble(csrPrd.getColumnIndex("prd_price_ht"))));
					}
				}

				csrPrd.close();
			}

			TableRow row_ht 	= (TableRow)Const.main_activity.getLayoutInflater().inflate(R.layout.row_ord_footer, null);
			TableRow row_ttc 	= (TableRow)Const.main_activity.getLayoutInflater().inflate(R.layout.row_ord_footer, null);
			_table_content.addView(row_ht);
			_table_content.addView(row_ttc);

			// Both rows show the order's stored total_ht and total_ttc, not the values computed in
			// the background.
			if(row_ht != null && row_ttc != null){

				((TextView)row_ht.findViewById(R.id.label)).setText(ToolsRes.getString(R.string.total_ht));
				((TextView)row_ht.findViewById(R.id.value)).setText(Strings.viewPrice(_order.getAsDouble("total_ht")));

				((TextView)row_ttc.findViewById(R.id.label)).setText(ToolsRes.getString(R.string.total_ttc));
				TextView tview = ((TextView)row_ttc.findViewById(R.id.value));
				tview.setText(Strings.viewPrice(_order.getAsDouble("total_ttc")));

				tview.setTextColor(ToolsRes.getColor(R.color.secondary));

			}

			// has_childs counts sub-line lists from every line, including lines skipped because
			// they were cached.
			if(_m_interface != null) _m_interface.onOrdProductsAsyncTaskEnd(childs.size() > 0, lines.size() > 0, order_marge, order_amount_purchase, order_port_amount, ord_amount_without_port);
		}

	}
}
