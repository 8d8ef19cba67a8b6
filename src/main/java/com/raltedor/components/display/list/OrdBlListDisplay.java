/*
 * Builds an order-style row from the listview_orders layout, caching its TextViews in a ViewHolder
 * tagged on the view. The static setData fills such a view from one FdvContentValues row: it
 * stores the id, sets a background chosen from p, sets the optional customer name, the reference
 * from OrdersDb, the date and an amount. The state column is always hidden here. showUsrName
 * toggles the name on this instance's own view.
 */
package com.raltedor.components.display.list;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.raltedor.MainApplication;
import com.raltedor.R;
import com.raltedor.includes.Const;
import com.raltedor.includes.orders.OrdersDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.ToolsRes;

public class OrdBlListDisplay extends ListDisplay {

	public static class ViewHolder {
		
		public TextView usr_name;
		public TextView ord_ref;
        public TextView order_state_name;
        public TextView ord_date;
        public TextView order_amount;
    
	}

	public OrdBlListDisplay() {
		retView = LayoutInflater.from( MainApplication.getAppContext() ).inflate(
				R.layout.listview_orders,
				null,
				false
		);
		// Ok, la factory redonne une View
		OrdBlListDisplay.ViewHolder holder = new OrdBlListDisplay.ViewHolder();
		
		holder.usr_name = (TextView) retView.findViewById(R.id.usr_name);
		holder.ord_ref = (TextView) retView.findViewById(R.id.ord_ref);
		holder.order_state_name = (TextView) retView.findViewById(R.id.order_state_name);
		holder.ord_date = (TextView) retView.findViewById(R.id.ord_date);
		holder.order_amount = (TextView) retView.findViewById(R.id.order_amount);
		
		retView.setTag(R.string.TAG_HOLDER, holder);
	}
	
	public static void setData(View view, FdvContentValues data, int p, Boolean showUsrName) {
        OrdBlListDisplay.ViewHolder holder = (OrdBlListDisplay.ViewHolder) view.getTag(R.string.TAG_HOLDER);
		double amount = 0.00d;
        
		// The id is kept under TAG_BL_ID, a key distinct from the order, invoice and other list
		// tags.
		view.setTag(R.string.TAG_BL_ID, data.getAsInteger("id"));
		
		view.setBackgroundDrawable(ToolsRes.getDrawable(p));
		
		// setData only ever hides usr_name and never sets it back to VISIBLE; showUsrName(true)
		// does that. When shown, a non-empty inv_society wins. Otherwise firstname and "
		// "+lastname are appended, each skipped when null, so null first and "Ruiz" give " Ruiz".
		if(!showUsrName)
            holder.usr_name.setVisibility(View.GONE);
		else {
            String usrName = "";
            usrName = data.getAsString("inv_society");
            if(usrName == null || usrName.equals(""))
            {
                if(usrName == null) usrName = "";
                String firstName = data.getAsString("inv_firstname");
                if(firstName != null) usrName+=firstName;
                String lastName = data.getAsString("inv_lastname");
                if(lastName != null) usrName+=" "+lastName;
            }
            holder.usr_name.setText(usrName);
        }

        holder.ord_ref.setText(OrdersDb.getInstance().getRef(data));

        // The layout is shared with other order lists, but this row never shows a state name.
        holder.order_state_name.setVisibility(View.GONE);
        holder.ord_date.setText(data.getAsString("date"));

        // Const.DISPLAY.is_ttc() chooses between the total_ttc and total_ht columns.
        if(Const.DISPLAY.is_ttc()) amount = data.getAsDouble("total_ttc");
        else amount = data.getAsDouble("total_ht");

        holder.order_amount.setText(Strings.viewPrice(amount));

	}
	
	/**
	 * Looks the view up by id on retView instead of going through the holder, and sets VISIBLE or
	 * GONE.
	 */
	public void showUsrName(Boolean show) {
		TextView u = (TextView) this.retView.findViewById(R.id.usr_name);
		if(show)
			u.setVisibility(View.VISIBLE);
		else
			u.setVisibility(View.GONE);
	}
}
