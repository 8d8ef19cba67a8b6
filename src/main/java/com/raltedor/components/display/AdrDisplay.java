/*
 * Builds a view showing an order's invoice or delivery address from one record whose keys start
 * with "inv_" or "dlv_". Each method inflates R.layout.ord_address and wraps it in a new vertical
 * LinearLayout, using Const.main_activity as the context and inflater, so that field must be set
 * before either call. The two methods differ only in the title string and the key prefix, so a
 * change to the layout or its fields must be made in both.
 */
package com.raltedor.components.display;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltedor.R;
import com.raltedor.includes.Const;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.ToolsRes;

public class AdrDisplay {

    /**
     * Returns a fresh wrapper on every call. The wrapper is not attached to any parent, so the
     * caller must add it somewhere.
     */
    static public LinearLayout showPieceAdrInv(FdvContentValues fields) {

        LinearLayout parent = new LinearLayout(Const.main_activity);
        parent.setOrientation(LinearLayout.VERTICAL);

        // The layout is inflated with no root, so layout parameters declared on its root element
        // are not applied until addView places it in the wrapper.
        LinearLayout addressLayout = (LinearLayout) Const.main_activity.getLayoutInflater().inflate(R.layout.ord_address, null);

        TextView adr_title = (TextView) addressLayout.findViewById(R.id.adr_title);
        adr_title.setText(ToolsRes.getString(R.string.invoice_address));

        TextView adr_name = (TextView) addressLayout.findViewById(R.id.adr_name);
        String inv_society = fields.getAsString("inv_society");
        // A non-empty company name is shown on its own. Otherwise the name line is the first and
        // last name joined with one space.
        if (inv_society == null || inv_society.equals("")) {
            adr_name.setText(fields.getAsString("inv_firstname") + " " + fields.getAsString("inv_lastname"));
        } else {
            adr_name.setText(inv_society);
        }
        TextView adr_address1 = (TextView) addressLayout.findViewById(R.id.adr_address1);
        // TextView shows empty text for a null value, so absent address lines simply appear blank.
        adr_address1.setText(fields.getAsString("inv_address1"));
        TextView adr_address2 = (TextView) addressLayout.findViewById(R.id.adr_address2);
        adr_address2.setText(fields.getAsString("inv_address2"));
        TextView adr_address3 = (TextView) addressLayout.findViewById(R.id.adr_address3);
        adr_address3.setText(fields.getAsString("inv_address3"));

        TextView adr_zipcode = (TextView) addressLayout.findViewById(R.id.adr_zipcode);
        adr_zipcode.setText(fields.getAsString("inv_postal_code"));
        TextView adr_city = (TextView) addressLayout.findViewById(R.id.adr_city);
        adr_city.setText(fields.getAsString("inv_city"));
        TextView adr_country = (TextView) addressLayout.findViewById(R.id.adr_country);
        adr_country.setText(fields.getAsString("inv_country"));
        parent.addView(addressLayout);

        return parent;
    }

    /**
     * Mirrors showPieceAdrInv line for line, with the delivery title and "dlv_" keys.
     */
    static public LinearLayout showPieceAdrDlv(FdvContentValues fields) {
        LinearLayout parent = new LinearLayout(Const.main_activity);
        parent.setOrientation(LinearLayout.VERTICAL);

        LinearLayout addressLayout = (LinearLayout) Const.main_activity.getLayoutInflater().inflate(R.layout.ord_address, null);

        TextView adr_title = (TextView) addressLayout.findViewById(R.id.adr_title);
        adr_title.setText(ToolsRes.getString(R.string.delivery_address));

        TextView adr_name = (TextView) addressLayout.findViewById(R.id.adr_name);
        String dlv_society = fields.getAsString("dlv_society");
        // Same rule as the invoice address: a non-empty "dlv_society" replaces the person's first
        // and last name.
        if (dlv_society == null || dlv_society.equals("")) {
            adr_name.setText(fields.getAsString("dlv_firstname") + " " + fields.getAsString("dlv_lastname"));
        } else {
            adr_name.setText(dlv_society);
        }
        TextView adr_address1 = (TextView) addressLayout.findViewById(R.id.adr_address1);
        adr_address1.setText(fields.getAsString("dlv_address1"));
        TextView adr_address2 = (TextView) addressLayout.findViewById(R.id.adr_address2);
        adr_address2.setText(fields.getAsString("dlv_address2"));
        TextView adr_address3 = (TextView) addressLayout.findViewById(R.id.adr_address3);
        adr_address3.setText(fields.getAsString("dlv_address3"));

        TextView adr_zipcode = (TextView) addressLayout.findViewById(R.id.adr_zipcode);
        adr_zipcode.setText(fields.getAsString("dlv_postal_code"));
        TextView adr_city = (TextView) addressLayout.findViewById(R.id.adr_city);
        adr_city.setText(fields.getAsString("dlv_city"));
        TextView adr_country = (TextView) addressLayout.findViewById(R.id.adr_country);
        adr_country.setText(fields.getAsString("dlv_country"));
        // Only the inflated address layout is added, so the returned wrapper has exactly one
        // child.
        parent.addView(addressLayout);

        return parent;
    }
}
