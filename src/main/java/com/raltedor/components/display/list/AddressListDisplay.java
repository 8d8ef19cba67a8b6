/*
 * Builds one address row from the listview_address layout and fills it from a database cursor. The
 * constructor inflates the view, finds its six TextViews once and stores them in a ViewHolder
 * under TAG_HOLDER. The static setData reads that holder back from the view's tag, so it only
 * works on views made by this constructor, and the cursor must already sit on the row to show.
 */
package com.raltedor.components.display.list;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.raltedor.MainApplication;
import com.raltedor.R;

public class AddressListDisplay extends ListDisplay {

	public static class ViewHolder {
		public TextView adr_name;
		public TextView adr_address1;
        public TextView adr_address2;
        public TextView adr_address3;
        public TextView adr_city;
        public TextView adr_country;
	}

	public AddressListDisplay() {
		retView = LayoutInflater.from( MainApplication.getAppContext() ).inflate(
				R.layout.listview_address,
				null,
				false
		);
		
		// Ok, la factory redonne une View
		AddressListDisplay.ViewHolder holder = new AddressListDisplay.ViewHolder();
		
		holder.adr_name = (TextView) retView.findViewById(R.id.adr_name);
		holder.adr_address1 = (TextView) retView.findViewById(R.id.adr_address1);
		holder.adr_address2 = (TextView) retView.findViewById(R.id.adr_address2);
		holder.adr_address3 = (TextView) retView.findViewById(R.id.adr_address3);
		holder.adr_city = (TextView) retView.findViewById(R.id.adr_city);
		holder.adr_country = (TextView) retView.findViewById(R.id.adr_country);
		
		// Keeping the holder on the view lets setData refill a reused row without repeating the
		// six findViewById lookups.
		retView.setTag(R.string.TAG_HOLDER, holder);
	}
	
	
	public static void setData(View view, Cursor data) {
	    AddressListDisplay.ViewHolder holder = (AddressListDisplay.ViewHolder) view.getTag(R.string.TAG_HOLDER);
        String adrName="";

        // Stores the row's id on the view under TAG_ADR_ID, separately from the holder tag.
        view.setTag(R.string.TAG_ADR_ID, data.getInt(data.getColumnIndex("id")));
		adrName = data.getString(data.getColumnIndex("firstname"))+" "+data.getString(data.getColumnIndex("lastname"));
        // The name defaults to firstname, a space, then lastname, so Ana and Ruiz give "Ana Ruiz";
        // when type_id is 2, the society column replaces it entirely.
        if(data.getInt(data.getColumnIndex("type_id")) == 2)
            adrName = data.getString(data.getColumnIndex("society"));
			
        holder.adr_name.setText(adrName);
        holder.adr_address1.setText(data.getString(data.getColumnIndex("address1")));

        // Visibility is reset first because a reused view may still be GONE from an earlier row.
        // An empty address2 hides the line and leaves its old text as it was.
        holder.adr_address2.setVisibility(View.VISIBLE);
        if (data.getString(data.getColumnIndex("address2")).equals(""))
            holder.adr_address2.setVisibility(View.GONE);
        else
            holder.adr_address2.setText(data.getString(data.getColumnIndex("address2")));

        // Same reset-then-hide rule as address2.
        holder.adr_address3.setVisibility(View.VISIBLE);
        if (data.getString(data.getColumnIndex("address3")).equals(""))
            holder.adr_address3.setVisibility(View.GONE);
        else
            holder.adr_address3.setText(data.getString(data.getColumnIndex("address3")));

        // Zip code and city share one line, so "1000" and "Town" give "1000 Town".
        holder.adr_city.setText(data.getString(data.getColumnIndex("zipcode"))+" "+data.getString(data.getColumnIndex("city")));
        String countryName = data.getString(data.getColumnIndex("country"));
        holder.adr_country.setText(countryName);
	}
}
