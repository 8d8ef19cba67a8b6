/*
 * Returns the ids of the home-screen widgets, stored comma-joined under "active" in the
 * pref_home_widgets preferences. If nothing is stored yet, it first creates a default set: a
 * shortlink widget, three order widgets with fixed states, and a catalog-news widget. It saves the
 * params of each order and news widget and records all ids in creation order.
 */
package com.raltedor.components.widget;

import android.content.Context;
import android.content.SharedPreferences;

import com.raltedor.MainApplication;
import com.raltedor.R;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.ToolsRes;

import java.util.ArrayList;

public abstract class WidgetTools{
	public static String[] getCurrentWidget(){
		SharedPreferences pref = MainApplication.getAppContext().getSharedPreferences("pref_home_widgets", Context.MODE_PRIVATE);

		// An absent key and an empty value are treated alike, so the defaults are built only when
		// the list is empty; later calls return the stored list.
		if( pref.getString("active","").equals("") ){
			ArrayList<String> default_widgets = new ArrayList<>();

			ShortlinkWidget shortlinkWidget = new ShortlinkWidget();
			default_widgets.add(shortlinkWidget.getId());

			// ORDERS 28
			{
				ArrayList<Integer> states = new ArrayList<Integer>();
				states.add(28);
				OrdersWidget orderWidget = new OrdersWidget();
				orderWidget.name = ToolsRes.getString(R.string.devis);
				orderWidget.states = states;
				// Saving stores this widget's settings under its own id, where a later restore by
				// that id can read them.
				orderWidget.saveParams();
				default_widgets.add( orderWidget.getId());
			}

			CatalogNewWidget newWidget = new CatalogNewWidget();
			newWidget.name = ToolsRes.getString(R.string.news);
			newWidget.saveParams();
			default_widgets.add( newWidget.getId());

			// ORDERS 3
			{
				ArrayList<Integer> ordersWithStates = new ArrayList<Integer>();
				ordersWithStates.add(3);
				OrdersWidget orderWidget = new OrdersWidget();
				orderWidget.name = ToolsRes.getString(R.string.wait_pay);
				orderWidget.states = ordersWithStates;
				orderWidget.saveParams();
				default_widgets.add( orderWidget.getId());
			}

			// ORDERS 7
			{
				ArrayList<Integer> states = new ArrayList<>();
				states.add(7);
				states.add(7);
				OrdersWidget orderWidget = new OrdersWidget();
				orderWidget.name = ToolsRes.getString(R.string.shipped);
				orderWidget.states = states;
				orderWidget.saveParams();
				default_widgets.add( orderWidget.getId());
			}

			SharedPreferences.Editor edit = pref.edit();
			edit.putString("active", Strings.join(default_widgets, ","));
			// apply() updates the in-memory preferences at once, so the read below already sees
			// the new list; a stored "A,B" is returned as {"A","B"}.
			edit.apply();
		}

		return pref.getString("active", "").split(",");
	}
}
