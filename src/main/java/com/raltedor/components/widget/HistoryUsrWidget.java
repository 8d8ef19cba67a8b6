/*
 * Shows a dashboard widget that lists users taken from HistoryDb entries and opens a user's detail
 * screen when a row is tapped. show() builds the frame and gathers the user ids from the history
 * query. It then starts UsersAsyncTask, which calls back onUsersAsyncTaskComplete with the loaded
 * list for the adapter. The adapter starts with a null list, so the grid stays empty until that
 * callback arrives.
 */
package com.raltedor.components.widget;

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
import com.raltedor.components.History;
import com.raltedor.components.adapters.UserAdapter;
import com.raltedor.components.asynctask.UsersAsyncTask;
import com.raltedor.fragments.UserFragment;
import com.raltedor.includes.other.HistoryDb;
import com.raltedor.includes.tools.ToolsRes;
import com.raltedor.views.ScrollingGridView;

import java.util.ArrayList;
import java.util.List;

public class HistoryUsrWidget extends Widget implements UsersAsyncTask.UsersAsyncTaskInterface{
	public ArrayList<Integer> states = new ArrayList<Integer>();

	GridView list;
	UserAdapter userAdapter;

	public HistoryUsrWidget() {
		init("HistoryUsrWidget");
	}

	public HistoryUsrWidget(String instance_id) {
		init("HistoryUsrWidget", instance_id);
	}

	@Override
	public void initialize() {
		this.name = ToolsRes.getString(R.string.widget_usr_history_name);
		this.description = ToolsRes.getString(R.string.widget_usr_history_desc);
	}

	@Override
	protected void loadParams() {
	}

	public void saveParams() {
		super.saveParams();
	}

	public LinearLayout show(LayoutInflater inflater) {
		this.layout = (LinearLayout) inflater.inflate(R.layout.widget, null, false);
		this.layout.setTag(R.string.TAG_INSTANCE, this);

		TextView tv_title = (TextView) this.layout.findViewById(R.id.title);
		tv_title.setText(this.name);

		LinearLayout l_content = (LinearLayout) this.layout.findViewById(R.id.content);

		list = new ScrollingGridView(MainApplication.getAppContext());
		list.setNumColumns(1);
		list.setVerticalSpacing(10);

		userAdapter = new UserAdapter(null, R.drawable.item_grey);
		list.setAdapter(userAdapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final Bundle bundle = new Bundle();
				// The tapped row's view carries the user id under TAG_USR_ID. A row without that
				// tag gives null, and unboxing it for putInt throws a NullPointerException.
				bundle.putInt("id", (Integer) view.getTag(R.string.TAG_USR_ID));
				bundle.putBoolean("arbo", true);
				FragmentsSupervisor.add(UserFragment.class, bundle);
			}
		});

		Bundle param = new Bundle();
		param.putString("sort", "ids-asc");

		ArrayList<Integer> tmp = new ArrayList<Integer>();
		// Each History entry's object id becomes one entry of the ids list, in the order HistoryDb
		// returns them. The task is also asked to sort by "ids-asc". An empty history gives an
		// empty ids list.
		ArrayList<History> history = HistoryDb.getInstance().get(2, 4);
		for (Integer i = 0; i < history.size(); ++i) {
			tmp.add(history.get(i).getObj().getId());
		}

		param.putIntegerArrayList("ids", tmp);

		new UsersAsyncTask(this, param, userAdapter.getList(), true).execute();

		l_content.addView(list);

		return this.layout;
	}

	public LinearLayout show_edit(LayoutInflater inflater) {
		super.show_edit(inflater);

		return this.layout;
	}

	@Override
	public void onUsersAsyncTaskComplete(List users, int users_count, Boolean isEnd) {
		// Runs when the task finishes. Swapping the list and notifying the adapter redraws the
		// grid with the loaded users. users_count and isEnd are not consulted.
		userAdapter.swapList(users);
		userAdapter.notifyDataSetChanged();
	}

	@Override
	public void onUsersAsyncTaskStart(Boolean isReset) {}
}
