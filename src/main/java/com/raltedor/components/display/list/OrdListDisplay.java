/*
 * Builds a full order row from the listview_orders layout, which also carries a customer
 * reference. The ViewHolder caches six TextViews and is tagged on the view. The static setData
 * reads it back to show the optional name, order and customer references, the state name, a short
 * date and the amount. Unlike the other order-style rows, this one shows the state instead of
 * hiding it.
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

public class OrdListDisplay extends ListDisplay {

	public static class ViewHolder {
		
		public TextView usr_name;
		public TextView ord_ref;
        public TextView usr_ref;
        public TextView order_state_name;
        public TextView ord_date;
        public TextView order_amount;
    
	}

	public OrdListDisplay() {
		retView = LayoutInflater.from( MainApplication.getAppContext() ).inflate(
				R.layout.listview_orders,
				null,
				false
		);
		// Ok, la factory redonne une View
		OrdListDisplay.ViewHolder holder = new OrdListDisplay.ViewHolder();
		
		holder.usr_name = (TextView) retView.findViewById(R.id.usr_name);
		holder.ord_ref = (TextView) retView.findViewById(R.id.ord_ref);
        holder.usr_ref = (TextView) retView.findViewById(R.id.usr_ref);
		holder.order_state_name = (TextView) retView.findViewById(R.id.order_state_name);
		holder.ord_date = (TextView) retView.findViewById(R.id.ord_date);
		holder.order_amount = (TextView) retView.findViewById(R.id.order_amount);
		
		retView.setTag(R.string.TAG_HOLDER, holder);
	}
	
	public static void setData(View view, FdvContentValues data, int p, Boolean showUsrName) {
        OrdListDisplay.ViewHolder holder = (OrdListDisplay.ViewHolder) view.getTag(R.string.TAG_HOLDER);
		double amount = 0.00d;
        
		// The id is stored under TAG_ORD_ID, which the order model rows also use.
		view.setTag(R.string.TAG_ORD_ID, data.getAsInteger("id"));
		
		view.setBackgroundDrawable(ToolsRes.getDrawable(p));
		
		if(!showUsrName)
            holder.usr_name.setVisibility(View.GONE);
		else {
            String usrName = "";
            usrName = data.getAsString("inv_society");
            // A non-empty inv_society is used as is. Otherwise the name is built from firstname
            // and " "+lastname, each skipped when null, so "Ana" with a null lastname gives "Ana".
            if(null == usrName || usrName.equals(""))
            {
                if(null == usrName) usrName = "";
                String firstName = data.getAsString("inv_firstname");
                if(firstName != null) usrName+=firstName;
                String lastName = data.getAsString("inv_lastname");
                if(lastName != null) usrName+=" "+lastName;
            }
            holder.usr_name.setText(usrName);
		}

        holder.ord_ref.setText(OrdersDb.getInstance().getRef(data));
		// Unlike the other order-style rows, this one fills usr_ref and maps state_id to a display
		// name through Const.ORD.getName.
		holder.usr_ref.setText(data.getAsString("usr_ref"));
    	holder.order_state_name.setText(Const.ORD.getName(data.getAsInteger("state_id")));
    	// Reads date_simple, while the other order-style rows read date.
    	holder.ord_date.setText(data.getAsString("date_simple"));

        // Const.DISPLAY.is_ttc() chooses between the total_ttc and total_ht columns.
        if(Const.DISPLAY.is_ttc()) amount = data.getAsDouble("total_ttc");
        else amount = data.getAsDouble("total_ht");

        holder.order_amount.setText(Strings.viewPrice(amount));

	}
	
	/**
	 * Toggles usr_name on retView; setData alone never makes it visible again.
	 */
	public void showUsrName(Boolean show) {
		TextView u = (TextView) this.retView.findViewById(R.id.usr_name);
		if(show)
			u.setVisibility(View.VISIBLE);
		else
			u.setVisibility(View.GONE);
	}
}
