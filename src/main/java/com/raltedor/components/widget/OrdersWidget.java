/*
 * Shows a dashboard widget with the newest orders whose state is in a saved list of state ids, and
 * lets the edit view choose that state. loadParams reads the comma-separated ids from preferences
 * into states. show() passes them to OrdersAsyncTask with a limit of four rows, and the task hands
 * a Cursor back to onOrdersAsyncTaskComplete for the adapter. Tapping the title opens the full
 * orders list for the same states, and tapping a row opens that order. The edit spinner replaces
 * states with the single chosen id and saves it through saveParams.
 */
package com.raltedor.components.widget;

import android.content.SharedPreferences;
import android.database.Cursor;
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
import com.raltedor.components.FragmentsSupervisor;
import com.raltedor.components.adapters.OrderAdapter;
import com.raltedor.components.asynctask.OrdersAsyncTask;
import com.raltedor.fragments.OrderFragment;
import com.raltedor.fragments.OrdersFragment;
import com.raltedor.includes.orders.OrdStatesDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.ToolsRes;
import com.raltedor.views.ScrollingGridView;

import java.util.ArrayList;
import java.util.List;

public class OrdersWidget extends Widget implements OrdersAsyncTask.OrdersAsyncTaskInterface{
	public ArrayList<Integer> states = new ArrayList<Integer>();

	GridView list;
	OrderAdapter orderAdapter;

	public OrdersWidget() {
		init("OrdersWidget");
	}

	public OrdersWidget(String instance_id) {
		init("OrdersWidget", instance_id);
	}

	@Override
	public void initialize() {
		this.name = ToolsRes.getString(R.string.orders);
		this.description = ToolsRes.getString(R.string.orders_list_w_state_filter);
	}

	@Override
	protected void loadParams() {
		this.name = pref.getString("name", ToolsRes.getString(R.string.orders));
		// When nothing is saved, the default "3" yields the list [3]. Each comma-separated piece
		// is parsed as an int, so "3,5" adds 3 and 5 to states. A non-numeric piece makes
		// Integer.parseInt throw NumberFormatException.
		String ords_states = pref.getString("states", String.valueOf(3));

		// Comma-separated list of state ids
		if (!ords_states.equals("")) {
			String[] st;
			st = ords_states.split(",");

			if (st.length > 0) {
				for (int i = 0; i < st.length; ++i) {
					states.add(Integer.parseInt(st[i]));
				}
			}
		}
	}

	public void saveParams() {
		super.saveParams();

		SharedPreferences.Editor editor = pref.edit();
		// Writes states back in the same comma-separated form that loadParams parses. commit()
		// writes the change synchronously.
		editor.putString("states", Strings.join(states, ","));

		editor.commit();
	}

	public LinearLayout show(LayoutInflater inflater) {
		this.layout = (LinearLayout) inflater.inflate(R.layout.widget, null, false);
		this.layout.setTag(R.string.TAG_INSTANCE, this);

		TextView tv_title = (TextView) this.layout.findViewById(R.id.title);
		tv_title.setText(this.name);
		tv_title.setClickable(true);
		tv_title.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				// The listener reads the states field at click time. After an edit it therefore
				// passes the newly chosen list, not the one in use when the view was built.
				bundle.putIntegerArrayList("states", states);

				FragmentsSupervisor.add(OrdersFragment.class, bundle);
			}
		});

		LinearLayout l_content = (LinearLayout) this.layout.findViewById(R.id.content);

		list = new ScrollingGridView(MainApplication.getAppContext());
		list.setNumColumns(1);
		list.setVerticalSpacing(10);

		orderAdapter = new OrderAdapter(MainApplication.getAppContext(), null, R.drawable.item_grey);
		list.setAdapter(orderAdapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Bundle bundle = new Bundle();
				bundle.putInt("id", (Integer) view.getTag(R.string.TAG_ORD_ID));
				FragmentsSupervisor.add(OrderFragment.class, bundle);
			}
		});

		Bundle param = new Bundle();
		param.putString("sort", "ord-new");
		param.putInt("offset", 0);
		param.putInt("limit", 4);
		param.putIntegerArrayList("states", states);

		new OrdersAsyncTask(this, param, orderAdapter.getCursor()).execute();

		l_content.addView(list);

		return this.layout;
	}

	public LinearLayout show_edit(LayoutInflater inflater) {
		super.show_edit(inflater);

		LinearLayout orders = (LinearLayout) inflater.inflate(R.layout.widget_el_orders, null, false);

		Spinner spinner = (Spinner) orders.findViewById(R.id.ord_states);

		final List items = OrdStatesDb.getInstance().get();
		final List<String> list = new ArrayList<String>();
		final List<Integer> ids = new ArrayList<Integer>();

		for (int i = 0; i < items.size(); ++i) {
			list.add(((FdvContentValues) items.get(i)).getAsString("name"));
			ids.add(((FdvContentValues) items.get(i)).getAsInteger("id"));
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		ArrayAdapter<String> adp = new ArrayAdapter(MainApplication.getAppContext(), R.layout.simple_spinner_item, list);
		adp.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adp);

		// stored is the spinner position of the first saved state id. It is -1 when nothing is
		// saved or when that id is no longer among OrdStatesDb's rows. Example: states [3] with
		// ids [1, 2, 5] gives -1, so skipInitial starts true.
		final int stored = states.size() > 0 ? ids.indexOf(states.get(0)) : -1;
		// When the stored state is missing, the spinner's initial report of position 0 is ignored.
		final boolean[] skipInitial = { states.size() > 0 && stored < 0 };
		if (stored >= 0) {
			spinner.setSelection(stored);
		}

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (skipInitial[0]) {
					skipInitial[0] = false;
					return;
				}
				// This also runs for the spinner's first report. When stored was found, that
				// report carries the saved id and the equality check below returns without saving.
				// With nothing saved, the first report of position 0 is saved as the new state.
				Integer tmp = ((FdvContentValues) items.get(position)).getAsInteger("id");

				if (states.size() > 0 && states.get(0).equals(tmp)) {
					return;
				}

				// A fresh list replaces states, so the single chosen id is all that saveParams
				// stores. The state's label is passed to changeWidgetName.
				states = new ArrayList<Integer>();
				states.add(tmp);
				changeWidgetName((String) list.get(position));

				saveParams();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});

		LinearLayout r_more = (LinearLayout) this.layout.findViewById(R.id.content_more);
		r_more.addView(orders);

		return this.layout;
	}

	@Override
	public void onOrdersAsyncTaskComplete(int id, Cursor orders, int result_count, Boolean is_end) {
		// Swapping the adapter's cursor shows the fetched orders. id, result_count and is_end are
		// not consulted.
		orderAdapter.swapCursor(orders);
		orderAdapter.notifyDataSetChanged();
	}

	@Override
	public void onOrdersAsyncTaskStart(int id, Boolean is_reset) {}
}
