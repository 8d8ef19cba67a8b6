/*
 * Shows a popup table of a product's monthly quantities for the current order user: 13 rows,
 * starting with the current month and going back a year. The product id, colisage id and product
 * name come from the tapped view's tags. Each row queries StatsDb for one calendar month, filtered
 * on that product. It then shows the quantity of the returned row whose col_id matches the tapped
 * colisage.
 */
package com.raltedor.components.popup;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.raltedor.MainApplication;
import com.raltedor.R;
import com.raltedor.fragments.OrderCadencierFragment;
import com.raltedor.includes.Const;
import com.raltedor.includes.catalog.prd.PrdColisageTypesDb;
import com.raltedor.includes.other.ConfigDb;
import com.raltedor.includes.other.StatsDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.Tools;
import com.raltedor.includes.tools.ToolsRes;
import com.raltedor.views.TableView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class OrdProductCadencierPopup  {
	LayoutInflater inflater;
	ViewGroup table_view;
	Popup popup;
	
	public OrdProductCadencierPopup(OrderCadencierFragment fragment, ViewGroup parent, View view) {
        LinearLayout wrap = new LinearLayout(MainApplication.getAppContext());
		wrap.setPadding(Tools.dip(10), Tools.dip(10), Tools.dip(10), Tools.dip(10));
		wrap.setOrientation(LinearLayout.VERTICAL);
		
		/* generate table content */
		TableView table_v = new TableView(6);
		table_v.setMarginBottom(10);
		table_v.setSize(0, 50);
		table_v.setSize(1, 50);
		table_v.addHeadCell(0, ToolsRes.getString(R.string.period));
		table_v.addHeadCell(1, ToolsRes.getString(R.string.quantity_short));
		// The range opens on day 1 at 00:00:01 of this month, and date_max closes today at
		// 23:59:59, so the first row covers the month so far.
		Calendar date_min 		= Calendar.getInstance(Locale.getDefault());
        Date today = new Date();
        date_min.setTime(today);
        date_min.set(Calendar.HOUR_OF_DAY, 0);
        date_min.set(Calendar.MINUTE, 0);
        date_min.set(Calendar.SECOND, 1);
		date_min.set(Calendar.DATE, 1);
		Calendar date_max 		= Calendar.getInstance(Locale.getDefault());
        date_max.setTime(today);
        date_max.set(Calendar.HOUR_OF_DAY, 23);
        date_max.set(Calendar.MINUTE, 59);
        date_max.set(Calendar.SECOND, 59);
		ArrayList<String> periods = new ArrayList<>();
		periods.add("month");
		ArrayList<Integer> filter_prd = new ArrayList<>();
		filter_prd.add((Integer) view.getTag(R.string.TAG_PRD_ID));
		int col_id = (int) view.getTag(R.string.TAG_COL_ID);

		for (int i = 0; i < 13; i++) {
			// Category root is fdv_cadencier_cat_root, with cat_root as the fallback.
			List<FdvContentValues> datas = StatsDb.getInstance().user_products_period(Const.ord_usr_id, Strings.convertDateJavaToEN(date_min.getTime()), Strings.convertDateJavaToEN(date_max.getTime()), periods, ConfigDb.getInt("fdv_cadencier_cat_root", ConfigDb.getInt("cat_root")), true, null, true, false, filter_prd);
			// Label is the month name in the default locale, capitalized, followed by the year in
			// parentheses.
			table_v.addCell(i, 0, Strings.ucfirst( new SimpleDateFormat("MMMM").format(date_min.getTime())) + " ( " + date_min.get(Calendar.YEAR) + " ) ");
			// With no rows the quantity cell is "0"; when rows come back but none has the tapped
			// col_id, no quantity cell is added for that month.
			if (datas.size() > 0) {
				for (FdvContentValues d : datas) {
					if (d.getAsInteger("col_id") == col_id) {
						table_v.addCell(i, 1, ""+Strings.roundInt(d.getAsDouble("qte")), Gravity.CENTER);
					}
				}
            } else {
                table_v.addCell(i, 1, "0", Gravity.CENTER);
            }

			// previous month
			int month = date_min.get(Calendar.MONTH)-1;
			date_min.set(Calendar.MONTH, month);
			date_min.set(Calendar.DATE, 1);
			date_max.set(Calendar.MONTH, month);
			// date_max then ends on the last day of the month date_min has just moved to, for
			// example 28 or 29 for February, still at 23:59:59.
			date_max.set(Calendar.DATE, date_min.getActualMaximum(Calendar.DAY_OF_MONTH));
		}
		table_view = table_v.getView();
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
		// Zero-size focusable view added ahead of the table, so focus can land on something that
		// shows nothing.
		LinearLayout focus = new LinearLayout(MainApplication.getAppContext());
		focus.setLayoutParams(params);
		focus.setFocusable(true);
		focus.setFocusableInTouchMode(true);

		wrap.addView(focus);
		wrap.addView(table_view);
		
		// The subtitle joins the product name tag and the colisage type name with no separator.
		popup = new Popup(ToolsRes.getString(R.string.product_cadencier), view.getTag(R.string.TAG_PRD_NAME) + "" + PrdColisageTypesDb.getInstance().get_name((int)view.getTag(R.string.TAG_COL_ID)), wrap);
		popup.shadow_is_clicable(true);
        popup.setInterface(new Popup.PopupInterface() {
            @Override
            public void onPopupShow() {
            }
            @Override
            public void onPopupClose() {
            }
        });
		popup.show(parent, false);
	}
}
