/*
 * Lets the user type or scan barcodes for an order, finds the matching products in the background
 * and adds them to the order with derived quantities. Every edit of the barcode field cancels the
 * running searchBarcodeTask and starts a new one on the whole text. Each task rebuilds the results
 * area and fills a product-id-to-quantity map. The validate button writes that map into the order,
 * closes the window and broadcasts a refresh for the order. The PopupWindow joins the main
 * activity's popup list on open and is removed from it on each close path.
 */
package com.raltedor.components.popup;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltedor.R;
import com.raltedor.components.display.PrdSearchDisplay;
import com.raltedor.fragments.OrderFragment;
import com.raltedor.includes.Const;
import com.raltedor.includes.catalog.ProductsDb;
import com.raltedor.includes.fld.FldObjValuesDb;
import com.raltedor.includes.orders.OrdProductsDb;
import com.raltedor.includes.tools.CursorDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Tools;
import com.raltedor.includes.tools.ToolsIntent;
import com.raltedor.includes.tools.ToolsRes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class OrdBarcodePopup {
	PopupWindow p 					= null;
	OrderFragment fragment			= null;
	LinearLayout content;
	EditText prd_refs;
	FdvContentValues order			= null;
	/**
	 * Latest search only; the validate button reads its map, so while a search is still running
	 * the map it gets is the empty one the task started with.
	 */
	searchBarcodeTask current_task;
	
	public OrdBarcodePopup(OrderFragment frg, FdvContentValues ord, ViewGroup parent) {
		fragment = frg;
		order = ord;
        current_task = new searchBarcodeTask();
		
		LayoutInflater inflater		= fragment.getLayoutInflater(null);
		FrameLayout pop 			= (FrameLayout) inflater.inflate(R.layout.ord_popup, null);
		LinearLayout wrap 			= (LinearLayout) inflater.inflate(R.layout.ord_popup_scan, (LinearLayout) pop.findViewById(R.id.popup_content));
		content						= (LinearLayout) wrap.findViewById(R.id.content);
		
		/* products refs */
		prd_refs					= (EditText) wrap.findViewById(R.id.prd_refs);
		prd_refs.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {}
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	        public void onTextChanged(CharSequence s, int start, int before, int count) {
				// AsyncTask runs onCancelled instead of onPostExecute for a cancelled task, so an
				// older, slower search cannot write into content after a newer one, and its cursor
				// is still closed.
				current_task.cancel(true);
                current_task = new searchBarcodeTask();
                current_task.execute(s.toString());
	        }
	    });

		/* Cancel */
		Button btn_cancel       = (Button) pop.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
				p.dismiss();
				Const.main_activity._popup.remove(p);
            }
        });
		
		/* Reset btn */
		Button btn_reset        = (Button) pop.findViewById(R.id.btn_reset);
		btn_reset.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
				// Clearing the text fires the watcher, which searches the empty string; that
				// returns null, so the results area is emptied and the new task's map stays empty.
				prd_refs.setText("");
            }
        });
		
		/* Add products to orders */
		Button btn_valid		= (Button) pop.findViewById(R.id.btn_valid);
		btn_valid.setTag(R.string.TAG_ORD_ID, ord.getAsInteger("id"));
		btn_valid.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int ord_id = (Integer) v.getTag(R.string.TAG_ORD_ID);
				// One add per product id with its computed quantity; a -1 status is reported as an
				// error without stopping the loop.
				for(Map.Entry<Integer, Integer> products : current_task.getProducts().entrySet()) {
					long status = OrdProductsDb.getInstance().add(ord_id, products.getKey(), products.getValue(), 0, 0);
					if (status == -1) {
						Tools.alertError( ToolsRes.getString(R.string.prd_add_one_error) );
					}
				}
				// The window closes and unregisters even if some adds failed, and the broadcast
				// name carries the order id.
				p.dismiss();
				Const.main_activity._popup.remove(p);
				Tools.sendBroadcast("OrderFragment-TableProducts-"+ord_id, null);
			}
		});

        /* Camera */
        ImageButton cam       = (ImageButton) pop.findViewById(R.id.btn_camera);
        cam.setTag(R.string.TAG_INSTANCE, frg);
        cam.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                ToolsIntent.barcodeScan( (OrderFragment) v.getTag(R.string.TAG_INSTANCE) );
            }
        });
		
		/* open window */
		p = new PopupWindow(pop, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// A focusability change made after showing only takes effect on update(), hence the call
		// that follows.
		p.showAtLocation(parent, Gravity.CENTER, 40, 30);
		p.setFocusable(true);
		p.update();
		Const.main_activity._popup.add(p);
	}
	
	/**
	 * setText fires the watcher, so each appended code reruns the search over the full list; the
	 * CR of the CRLF ending is later removed by trim.
	 */
	public void addRef(String data) {
		if (prd_refs != null) {
			prd_refs.setText( prd_refs.getText()+data+"\r\n" );
		}
	}
	
	private class searchBarcodeTask extends AsyncTask<String, Void, Cursor> {
		HashMap<Integer, Integer> products	= new HashMap<>();
		LinearLayout ord_prd_wrap;
        ArrayList<String> barcodes;
		
		public HashMap<Integer, Integer> getProducts() {
			return products;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			LayoutInflater inflater = fragment.getLayoutInflater(null);
			ord_prd_wrap = (LinearLayout) inflater.inflate(R.layout.ord_search_wrap, null);
			
			content.removeAllViews();
			content.addView(ord_prd_wrap);
		}
	
		@Override
		protected Cursor doInBackground(String... args) {
			if (args[0].equals("")) {
				return null;
			}


			barcodes = new ArrayList<>();
			// Splits on LF and trims each line, so "A\r\nA\r\nB\r\n" yields [A, A, B]; blank lines
			// are dropped and repeats kept, because each repeat counts as one more unit.
			for (String barcode : args[0].split("\n")) {
				if (!barcode.trim().equals("")) {
					barcodes.add(barcode.trim());
				}
			}
			if (barcodes.size() <= 0) {
				return null;
			}

			Bundle ext		= new Bundle();
			ext.putStringArrayList("barcode", barcodes);
            ext.putBoolean("childs", true);

			Cursor cursor 	= ProductsDb.getInstance().get(ext);
			// For a lazily filled cursor, reading the count here makes the query run on the
			// background thread rather than in onPostExecute.
			cursor.getCount();
			return cursor;
		}
		
		@Override
		protected void onCancelled(Cursor c) {
			if (c != null) {
				c.close();
			}
		}
		
		@Override
		protected void onPostExecute(Cursor c) {
			if (c == null) {
				content.removeAllViews();
			} else {
				if (!isCancelled()) {
					RelativeLayout loader = (RelativeLayout) ord_prd_wrap.findViewById(R.id.loader);
					loader.setVisibility(View.GONE);

					if (c.getCount() == 0) {
						TextView no_result	= (TextView) ord_prd_wrap.findViewById(R.id.noresult);
						no_result.setVisibility(View.VISIBLE);
					} else {
						// A fresh map, so only products found by this search can be added on
						// validation.
						products			= new HashMap<>();
						Integer _barcode	= c.getColumnIndex("barcode");
	                    String barcode;
						while(c.moveToNext()) {
							if (isCancelled()) {
								break;
							}
	                        barcode = c.getString(_barcode);
	                        int qte = 0;
	                        // Quantity is how often this row's barcode occurs in the typed list,
	                        // multiplied by the product's PRD_UDV value when positive: with [A, A,
	                        // B] and a value of 6, product A gets 12, while a missing or zero
	                        // value leaves 2.
	                        for (String b : barcodes) {
	                            if (barcode.equals(b)) {
	                                qte++;
	                            }
	                        }
	                        Integer colisage = FldObjValuesDb.getInstance().getInteger(c.getInt(c.getColumnIndex("id")), 0, 0, Const.FLD.PRD_UDV);
	                        if (colisage != null && colisage > 0) {
	                            qte = qte * colisage;
	                        }
							// Rows sharing a product id overwrite each other in the map, the last
							// one winning.
							products.put(c.getInt(c.getColumnIndex("id")), qte);
							PrdSearchDisplay display = new PrdSearchDisplay(CursorDb.toFdvContentValues(c), qte, false, false);
							ord_prd_wrap.addView( display.getView() );
						}
					}
				}
				c.close();
			}
		}
	}
}
