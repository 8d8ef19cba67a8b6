/*
 * Home-screen widget that shows turnover for the signed-in user's seller over a chosen period.
 * show() builds the card and hands a seller id and a period key to TurnoverDisplay, which fills
 * the content area. show_edit() adds a period spinner to the base edit card. The period is a key
 * of Const.STATS.periods and lives in this widget's own preferences file: loadParams() reads it
 * during init and saveParams() writes it.
 */
package com.raltedor.components.widget;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.raltedor.MainApplication;
import com.raltedor.R;
import com.raltedor.auth.Authenticator;
import com.raltedor.components.display.TurnoverDisplay;
import com.raltedor.includes.Const;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.ToolsRes;
import com.raltedor.includes.users.UsersDb;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class TurnoverWidget extends Widget {
	GridView list;
	String period = "month";
	/**
	 * Maps period keys to display labels; its iteration order sets the spinner's item order, and
	 * items_name lines up with it position by position.
	 */
	LinkedHashMap<String, String> items = Const.STATS.periods;

	public TurnoverWidget(){
		init("TurnoverWidget");
	}

	public TurnoverWidget(String id){
		init("TurnoverWidget", id);
	}

	@Override
	public void initialize(){
		name = ToolsRes.getString(R.string.turnover);
		description = ToolsRes.getString(R.string.turnover);
	}

	@Override
	protected void loadParams(){
		// Runs from init after initialize(), so a saved name overrides the default and an unsaved
		// one falls back to the same turnover string.
		name = pref.getString("name", ToolsRes.getString(R.string.turnover));
		period = pref.getString("period", "month" );
	}

	@Override
	public void saveParams(){
		super.saveParams();
		SharedPreferences.Editor edit = pref.edit();
		// The base call has already committed the name; the period is committed separately to the
		// same preferences file.
		edit.putString("period", period);
		edit.commit();
	}

	public LinearLayout show(final LayoutInflater inflater){

		layout = (LinearLayout) inflater.inflate(R.layout.widget, null, false);
		layout.setTag(R.string.TAG_INSTANCE, this);

		// title
		((TextView) layout.findViewById(R.id.title)).setText(name );

		// populate
		LinearLayout l = (LinearLayout) layout.findViewById(R.id.content);

		// A user with no seller id yields null, which becomes 0 so the Bundle always carries an
		// int.
		Integer seller_id = UsersDb.getInstance().get_seller_id(Authenticator.getUserId());
		if(seller_id == null){
			seller_id = 0;
		}
		Bundle b = new Bundle();
		b.putInt("seller_id", seller_id);
		b.putString("period", period );
		new TurnoverDisplay(l, b);

		return layout;
	}

	public LinearLayout show_edit(final LayoutInflater inflater){
		super.show_edit(inflater);

		LinearLayout l = (LinearLayout) inflater.inflate( R.layout.widget_el_turnover, null, false);

		Spinner sp = (Spinner) l.findViewById(R.id.period);
		final ArrayList<String> items_name = new ArrayList<String>(items.values());
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(MainApplication.getAppContext(), R.layout.simple_spinner_item, items_name);
		adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		sp.setAdapter(adapter);
		// Selects the row whose label matches the label of the stored period key.
		sp.setSelection(adapter.getPosition(items.get(period)));

		// on change period
		sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

				// The position indexes items_name, and that label is mapped back to a key of
				// items; a null result resets the period to month. Every selection is saved at
				// once.
				period = Strings.getKeyByValue(items, items_name.get(position));
				if(period == null)
					period = "month";

				saveParams();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {

			}
		});

		// add it to layout
		((LinearLayout) layout.findViewById(R.id.content_more)).addView(l);

		return layout;
	}
}
