/*
 * Shows a card listing up to four users taken from order sums over the last five years. Tapping a
 * row opens that user's screen. show builds the card and starts BestAsyncTask, which reads the
 * sums on a background thread and keeps the first four usr_id values in cursor order. Its
 * onPostExecute passes those ids to UsersAsyncTask with this widget as listener, and
 * onUsersAsyncTaskComplete swaps the returned rows into the adapter. The adapter is created in
 * show, so show must run before any completion callback arrives.
 */
package com.raltedor.components.widget;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltedor.MainApplication;
import com.raltedor.R;
import com.raltedor.components.FragmentsSupervisor;
import com.raltedor.components.adapters.UserAdapter;
import com.raltedor.components.asynctask.UsersAsyncTask;
import com.raltedor.fragments.UserFragment;
import com.raltedor.includes.orders.OrdersDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.ToolsRes;
import com.raltedor.views.ScrollingGridView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class BestUserWidget extends Widget  implements UsersAsyncTask.UsersAsyncTaskInterface {
	GridView list;
	UserAdapter userAdapter;
	public ArrayList<Integer> states = new ArrayList<>();
	public BestUserWidget(){
		super();
		init("BestUserWidget");
	}
	public BestUserWidget(String data){
		super();
		init("BestUserWidget", data);
	}

	@Override
	protected void loadParams() {

	}

	@Override
	public void initialize(){
		name = ToolsRes.getString(R.string.widget_best_users_name);
		description = ToolsRes.getString(R.string.widget_best_users_desc);
	}

	@Override
	public void saveParams(){
		super.saveParams();
	}

	@Override
	public LinearLayout show(LayoutInflater inflater){
		// Tagging the root with this instance lets the widget be recovered from its view through
		// getTag(R.string.TAG_INSTANCE).
		this.layout = (LinearLayout) inflater.inflate(R.layout.widget, null, false);
		this.layout.setTag(R.string.TAG_INSTANCE, this);

		TextView textView = this.layout.findViewById(R.id.title);
		textView.setText(name);

		LinearLayout contentLayout = this.layout.findViewById(R.id.content);
		list = new ScrollingGridView(MainApplication.getAppContext());
		list.setNumColumns(1);
		list.setVerticalSpacing(10);

		// The adapter starts with a null list and is only filled by onUsersAsyncTaskComplete.
		userAdapter = new UserAdapter(null, R.drawable.item_grey);
		list.setAdapter(userAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Bundle args = new Bundle();
				// The user id comes from the row view's TAG_USR_ID tag, not from the clicked
				// position.
				args.putInt("id", (int) view.getTag(R.string.TAG_USR_ID));
				args.putBoolean("arbo", true);
				FragmentsSupervisor.add(UserFragment.class, args);
			}
		});
		// The task starts before the grid is attached, but its results go only through
		// userAdapter.
		new BestAsyncTask(this, userAdapter).execute();

		contentLayout.addView(list);
		return this.layout;
	}

	@Override
	public LinearLayout show_edit(LayoutInflater inflater){
		super.show_edit(inflater);
		return this.layout;
	}

	@Override
	public void onUsersAsyncTaskStart(Boolean isReset){
	}
	@Override
	public void onUsersAsyncTaskComplete(List<FdvContentValues> result, int total, Boolean isEnd){
		// swapList replaces the rows, and notifyDataSetChanged makes the grid redraw them.
		userAdapter.swapList(result);
		userAdapter.notifyDataSetChanged();
	}

	/**
	 * Keeps the ids in a field so that onPostExecute, on the UI thread, can read what
	 * doInBackground collected.
	 */
	private class BestAsyncTask extends AsyncTask<Void, Void, Void>
	{
		BestUserWidget widget;
		UserAdapter userAdapter;
		ArrayList<Integer> ids;
		public BestAsyncTask(BestUserWidget widget, UserAdapter userAdapter){
			this.widget = widget;
			this.userAdapter = userAdapter;
		}

		@Override
		protected Void doInBackground(Void... voids) {
			Cursor cursor;
			Calendar begin_cal = Calendar.getInstance();
			begin_cal.setTime(new Date());
			// The query window is from exactly five years ago up to now, both formatted by
			// Strings.convertDateJavaToEN.
			begin_cal.add(Calendar.YEAR, -5);
			String begin_date = Strings.convertDateJavaToEN(begin_cal.getTime());

			Calendar end_cal = Calendar.getInstance();
			end_cal.setTime(new Date());
			String end_date = Strings.convertDateJavaToEN(end_cal.getTime());
			ids = new ArrayList<>();
			cursor = OrdersDb.getInstance().get_sum(null, null, begin_date, end_date, true);
			// An empty cursor leaves ids as an empty list, which is still sent on to
			// UsersAsyncTask.
			if(cursor.getCount() > 0) {
				// With ten rows, rows one to four are added and the loop stops once ids.size()
				// reaches 4.
				while (cursor.moveToNext() && ids.size() < 4) {
					ids.add(cursor.getInt(cursor.getColumnIndex("usr_id")));
				}
			}
			// The cursor is closed on both the empty and non-empty paths.
			cursor.close();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			Bundle args = new Bundle();
			// Ids are requested in "ids-asc" order, so the display order comes from that sort
			// rather than from the sum query.
			args.putString("sort", "ids-asc");

			args.putIntegerArrayList("ids", ids);

			// The adapter's current list and the true flag go to UsersAsyncTask, whose completion
			// callback is this widget.
			new UsersAsyncTask(widget, args, this.userAdapter.getList(), true).execute();
		}
	}
}
