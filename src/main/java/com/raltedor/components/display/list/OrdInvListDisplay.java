/*
 * Builds an invoice row from the listview_invoices layout and fills it from one FdvContentValues
 * row. Besides the TextViews, the ViewHolder keeps the deadline date and label text colors as they
 * were when the view was inflated. setData restores those colors on every bind before it may
 * switch both to R.color.error for an overdue invoice. A reused row that was red for an earlier
 * invoice therefore goes back to normal. The amount always comes from total_ttc, and the deadline
 * block is hidden when there is no deadline.
 */
package com.raltedor.components.display.list;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltedor.MainApplication;
import com.raltedor.R;
import com.raltedor.includes.fld.FldObjValuesDb;
import com.raltedor.includes.orders.OrdersDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.ToolsRes;

import java.util.Calendar;
import java.util.Date;

public class OrdInvListDisplay extends ListDisplay {

	public static class ViewHolder {
		
		public TextView usr_name;
		public TextView ord_ref;
        public TextView order_state_name;
        public TextView ord_date;
        public RelativeLayout inv_deadline_date_wrap;
        public TextView order_amount;
        /**
         * Original color lists captured once in the constructor, so later binds can undo an error
         * color.
         */
        public ColorStateList inv_deadline_date_color;
        public ColorStateList inv_deadline_date_label_color;

	}

	public OrdInvListDisplay() {
		retView = LayoutInflater.from( MainApplication.getAppContext() ).inflate(
				R.layout.listview_invoices,
				null,
				false
		);
		// Ok, la factory redonne une View
		ViewHolder holder = new ViewHolder();
		
		holder.usr_name = (TextView) retView.findViewById(R.id.usr_name);
		holder.ord_ref = (TextView) retView.findViewById(R.id.ord_ref);
		holder.order_state_name = (TextView) retView.findViewById(R.id.order_state_name);
		holder.ord_date = (TextView) retView.findViewById(R.id.ord_date);
		holder.inv_deadline_date_wrap = (RelativeLayout) retView.findViewById(R.id.inv_deadline_date_wrap);
		holder.order_amount = (TextView) retView.findViewById(R.id.order_amount);
		// Read before any setData call changes the colors, so these are the layout's own defaults.
		holder.inv_deadline_date_color = ((TextView) holder.inv_deadline_date_wrap.findViewById(R.id.inv_deadline_date)).getTextColors();
		holder.inv_deadline_date_label_color = ((TextView) holder.inv_deadline_date_wrap.findViewById(R.id.inv_deadline_date_label)).getTextColors();
		
		retView.setTag(R.string.TAG_HOLDER, holder);
	}
	
	public static void setData(View view, FdvContentValues data, int p, Boolean showUsrName) {
        OrdInvListDisplay.ViewHolder holder = (OrdInvListDisplay.ViewHolder) view.getTag(R.string.TAG_HOLDER);
        
		// The id is stored under TAG_INV_ID.
		view.setTag(R.string.TAG_INV_ID, data.getAsInteger("id"));
		view.setBackgroundDrawable(ToolsRes.getDrawable(p));

		if(!showUsrName)
            holder.usr_name.setVisibility(View.GONE);
		else {
            String usrName = "";
            usrName = data.getAsString("inv_society");
            // Same name rule as the other order rows: a non-empty inv_society is used as is, else
            // firstname and " "+lastname, skipping nulls.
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

        holder.order_state_name.setVisibility(View.GONE);
        holder.ord_date.setText(data.getAsString("date"));

        // Unlike the other order rows, this does not check Const.DISPLAY.is_ttc(); it always shows
        // total_ttc.
        holder.order_amount.setText(Strings.viewPrice(data.getAsDouble("total_ttc")));

        // The block is filled only when the deadline key exists and is non-empty. Otherwise the
        // wrap is hidden.
        if(data.containsKey("inv_deadline_date") && !data.getAsString("inv_deadline_date", "").equals(""))
        {
            Date jDead;
            Calendar cCur = Calendar.getInstance();
            String d = data.getAsString("inv_deadline_date");
            TextView tdead = (TextView) holder.inv_deadline_date_wrap.findViewById(R.id.inv_deadline_date);
            // The raw deadline string is converted once for display here and parsed again below
            // for the date comparison.
            tdead.setText(Strings.convertDateEnToFr(d, false));
            holder.inv_deadline_date_wrap.setVisibility(View.VISIBLE);
            // Both colors are restored before the overdue check, so only the current invoice
            // decides whether they end up red.
            tdead.setTextColor(holder.inv_deadline_date_color);
            ((TextView) holder.inv_deadline_date_wrap.findViewById(R.id.inv_deadline_date_label)).setTextColor(holder.inv_deadline_date_label_color);

            cCur.setTime(new Date());
            // The deadline is compared against the current moment. If it lies earlier, and the
            // stored boolean for this invoice id (looked up with 0, 0, 3960) is false, both the
            // date and its label are colored with R.color.error.
            jDead = Strings.convertDateEnToJava(d);
            // Overdue and not flagged as paid: highlight the deadline in the error color
            if(jDead.before(cCur.getTime()) && !FldObjValuesDb.getInstance().getBoolean(data.getAsInteger("id"), 0, 0, 3960))
            {
                tdead = (TextView) holder.inv_deadline_date_wrap.findViewById(R.id.inv_deadline_date_label);
                ((TextView) holder.inv_deadline_date_wrap.findViewById(R.id.inv_deadline_date)).setTextColor(ToolsRes.getColor(R.color.error));
                tdead.setTextColor(ToolsRes.getColor(R.color.error));
            }
        }
        else
            holder.inv_deadline_date_wrap.setVisibility(View.GONE);
	}
	
	/**
	 * Same toggle as the other order rows, done on this instance's retView.
	 */
	public void showUsrName(Boolean show) {
		TextView u = (TextView) this.retView.findViewById(R.id.usr_name);
		if(show)
			u.setVisibility(View.VISIBLE);
		else
			u.setVisibility(View.GONE);
	}
}
