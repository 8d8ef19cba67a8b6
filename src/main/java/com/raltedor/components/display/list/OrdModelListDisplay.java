/*
 * Builds a two-line row for order models from the listview_ord_models layout. The constructor
 * caches the reference and description TextViews in a tagged ViewHolder. The static setData fills
 * them from one FdvContentValues row: the reference comes from OrdersDb and the description from
 * the comments column. It shows no customer name, state, date or amount.
 */
package com.raltedor.components.display.list;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.raltedor.MainApplication;
import com.raltedor.R;
import com.raltedor.includes.orders.OrdersDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.ToolsRes;

public class OrdModelListDisplay extends ListDisplay {

	public static class ViewHolder {
		
		public TextView ord_ref;
        public TextView ord_desc;

    }

	public OrdModelListDisplay() {
		retView = LayoutInflater.from( MainApplication.getAppContext() ).inflate(
				R.layout.listview_ord_models,
				null,
				false
		);
		// Ok, la factory redonne une View
		OrdModelListDisplay.ViewHolder holder = new OrdModelListDisplay.ViewHolder();
		
		holder.ord_ref = (TextView) retView.findViewById(R.id.ord_ref);
		holder.ord_desc = (TextView) retView.findViewById(R.id.ord_desc);
		
		retView.setTag(R.string.TAG_HOLDER, holder);
	}
	
	public static void setData(View view, FdvContentValues data, int p) {
        OrdModelListDisplay.ViewHolder holder = (OrdModelListDisplay.ViewHolder) view.getTag(R.string.TAG_HOLDER);
		
		// The id is stored under TAG_ORD_ID, the same key the order rows use.
		view.setTag(R.string.TAG_ORD_ID, data.getAsInteger("id"));
		
		view.setBackgroundDrawable(ToolsRes.getDrawable(p));
		
        holder.ord_ref.setText(OrdersDb.getInstance().getRef(data));
		// The comments column is shown as the description line.
		holder.ord_desc.setText(data.getAsString("comments"));
	}
}
