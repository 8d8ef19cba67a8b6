/*
 * Builds and fills one row of the user list. The constructor inflates the row layout and stores a
 * ViewHolder under TAG_HOLDER, and the static setData binds a user record to a view made that way.
 * Binding draws on three sources: the record itself, per-user figures in Cache maps keyed by
 * "usr_id_" plus the user id, and flags from ConfigDb and UsersDb. Users that UsersDb reports as
 * prospects get their order and money sections hidden. Other users show their pending-order count
 * and turnover, plus margin and outstanding amount when the matching config flags are set.
 */
package com.raltedor.components.display.list;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltedor.MainApplication;
import com.raltedor.R;
import com.raltedor.components.display.UsrDisplay;
import com.raltedor.includes.Cache;
import com.raltedor.includes.Const;
import com.raltedor.includes.other.ConfigDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.ToolsRes;
import com.raltedor.includes.users.UsersDb;

public class UsrListDisplay extends ListDisplay{

	/**
	 * Resolved once when the class loads and shared by every row.
	 */
	private static int color_cust_pro = ToolsRes.getColor(R.color.usr_cust_pro);
	private static int color_cust = ToolsRes.getColor(R.color.usr_customer);
	private static int color_prospect = ToolsRes.getColor(R.color.usr_prospect);

    public UsrListDisplay() {
		LayoutInflater inflater = LayoutInflater.from(MainApplication.getAppContext());

		retView = inflater.inflate(R.layout.listview_users, null, false);
		ViewHolder holder = new ViewHolder();

		holder.usr_cust_content = (LinearLayout) retView.findViewById(R.id.usr_cust_content);

		holder.usr_name = (TextView) retView.findViewById(R.id.usr_name);
		holder.usr_ref = (TextView) retView.findViewById(R.id.usr_ref);
		holder.usr_nb_devis = (TextView) retView.findViewById(R.id.usr_nb_devis);
		holder.usr_nb_wait = (TextView) retView.findViewById(R.id.usr_nb_wait);
		holder.usr_nb_wait_wrap = (RelativeLayout) retView.findViewById(R.id.usr_nb_wait_wrap);
		holder.usr_turnover = (TextView) retView.findViewById(R.id.usr_turnover);
		holder.usr_business_amount = (TextView) retView.findViewById(R.id.usr_turnover_amount);
		holder.usr_business_wrap = (RelativeLayout) retView.findViewById(R.id.usr_turnover_wrap);
		holder.usr_benefice_wrap = (RelativeLayout) retView.findViewById(R.id.usr_benefice_wrap);
		holder.usr_loans_wrap = (RelativeLayout) retView.findViewById(R.id.usr_loans_wrap);
		holder.usr_benefice = (TextView) retView.findViewById(R.id.usr_benefice);
		holder.usr_loans = (TextView) retView.findViewById(R.id.usr_loans);
		holder.usr_distance_wrap = (RelativeLayout) retView.findViewById(R.id.usr_distance_wrap);
		holder.usr_distance = (TextView) retView.findViewById(R.id.usr_distance);

		retView.setTag(R.string.TAG_HOLDER, holder);
	}

	/**
	 * drawable_id sets the background of the inner content layout, while the row view itself gets
	 * a color chosen from prf_id.
	 */
	public static void setData(View view, FdvContentValues data, int drawable_id) {
		String out;

		ViewHolder holder = (ViewHolder) view.getTag(R.string.TAG_HOLDER);

		holder.usr_cust_content.setBackgroundDrawable(ToolsRes.getDrawable(drawable_id));

		int cust_id = data.getAsInteger("id");
		// The prospect flag comes from UsersDb, independently of the prf_id used for the row
		// color.
		Boolean prospect = UsersDb.getInstance().isProspect(cust_id);

		view.setTag(R.string.TAG_USR_ID, cust_id);

		// prf_id 2 gives the customer color, 3 the pro color, and any other value keeps the
		// prospect color.
		int bg_color = color_prospect;
		switch (data.getAsInteger("prf_id")) {
			case 2:
				bg_color = color_cust;
				break;
			case 3:
				bg_color = color_cust_pro;
				break;
		}

		view.setBackgroundColor(bg_color);

        holder.usr_name.setText(UsrDisplay.getUsrName(data));

		// Example: ref C12, zipcode 75001 and city Paris give the reference label, then "C12" on
		// the first line and "75001 - Paris" below; the city is added only when the zipcode is
		// present and not blank.
		out = ToolsRes.getString(R.string.reference_short) + " " + data.getAsString("ref");
		if (data.containsKey("zipcode") && !data.getAsString("zipcode").trim().isEmpty()) {
			out += "\n" + data.getAsString("zipcode");
			if (data.containsKey("city") && !data.getAsString("city").trim().isEmpty()) {
				out += " - " + data.getAsString("city");
			}
		}
		holder.usr_ref.setText(out);

		// Reset to 0 before the cache lookup, so a reused row never keeps the count of the user
		// bound to it before.
		holder.usr_nb_devis.setText("0");

		if (Cache.ord_devis.containsKey("usr_id_" + cust_id)) {
			holder.usr_nb_devis.setText(String.valueOf(Cache.ord_devis.getInt("usr_id_" + cust_id)));
		}

		if (!prospect) {
			holder.usr_nb_wait.setText("0");
			holder.usr_nb_wait_wrap.setVisibility(View.VISIBLE);
			if (Cache.ord_wait.containsKey("usr_id_" + cust_id)) {
				holder.usr_nb_wait.setText(String.valueOf(Cache.ord_wait.getInt("usr_id_" + cust_id)));
			}

			holder.usr_business_wrap.setVisibility(View.VISIBLE);
			holder.usr_turnover.setText(ToolsRes.getString(R.string.turnover));
			// With a start date cached, the label becomes turnover_from followed by that date
			// converted by Strings.convertDateEnToFr; otherwise the plain turnover label stays.
			if (Cache.ord_sum_date.containsKey("usr_id_" + cust_id)) {
				holder.usr_turnover.setText(ToolsRes.getString(R.string.turnover_from) + " " + Strings.convertDateEnToFr(Cache.ord_sum_date.getString("usr_id_" + cust_id), false));
			}
			// A user missing from ord_sum shows a price of 0, and a missing encours below likewise
			// shows 0.0.
			holder.usr_business_amount.setText(Strings.viewPrice(Cache.ord_sum.getDouble("usr_id_" + cust_id, 0)));

			if (ConfigDb.getBoolean("fdv_usr_show_marge", false)) {
				holder.usr_benefice_wrap.setVisibility(View.VISIBLE);
				holder.usr_benefice.setText(Strings.viewPrice(Cache.ord_profits.getDouble("usr_id_" + cust_id, 0)));
			} else {
				holder.usr_benefice_wrap.setVisibility(View.GONE);
			}

			// The loans section is only made visible here; this branch never sets it to GONE.
			if (ConfigDb.getBoolean("fdv_usr_show_loans", false)) {
				holder.usr_loans.setText(Strings.viewPrice(data.getAsDouble("encours", 0.0)));
				holder.usr_loans_wrap.setVisibility(View.VISIBLE);
			}
		} else {
			holder.usr_nb_wait_wrap.setVisibility(View.GONE);
			holder.usr_business_wrap.setVisibility(View.GONE);
			holder.usr_benefice_wrap.setVisibility(View.GONE);
			holder.usr_loans_wrap.setVisibility(View.GONE);
		}

		// The distance section is handled only when Const.YUTO is set.
		if (Const.YUTO) {
			holder.usr_distance_wrap.setVisibility(View.VISIBLE);
			// Cleared first so a reused row does not show the previous user's distance when none
			// is cached for this one.
			holder.usr_distance.setText("");
			if (Cache.usr_distance.containsKey("usr_id_" + cust_id)) {
				String distance = String.valueOf(Strings.round(Cache.usr_distance.getDouble("usr_id_" + cust_id), 0).intValue());
				// Distances of 5 or more are rounded by Strings.round with 0 digits and cut to an
				// int; smaller ones go through Strings.roundInt with 3 and true.
				if (Cache.usr_distance.getDouble("usr_id_" + cust_id) < 5) {
					distance = String.valueOf(Strings.roundInt(Cache.usr_distance.getDouble("usr_id_" + cust_id), 3, true));
				}
				holder.usr_distance.setText(ToolsRes.getString(R.string.km, distance));
			}
		}
	}


    private static class ViewHolder {
		LinearLayout usr_cust_content;

		TextView usr_name;
		TextView usr_ref;
		TextView usr_nb_devis;
		TextView usr_nb_wait;
		RelativeLayout usr_nb_wait_wrap;
		TextView usr_turnover;
		TextView usr_business_amount;
		TextView usr_benefice;
		TextView usr_loans;
		TextView usr_distance;

		RelativeLayout usr_business_wrap;
		RelativeLayout usr_benefice_wrap;
		RelativeLayout usr_loans_wrap;
		RelativeLayout usr_distance_wrap;
	}
}
