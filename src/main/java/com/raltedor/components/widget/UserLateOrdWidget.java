/*
 * Home-screen widget that lists users in a one-column grid, loaded in the background by
 * UsersAsyncTask with sort ord-late and a limit of 4. show() creates the grid and adapter and
 * starts the task, and the completion callback swaps the fetched list into the adapter. Tapping a
 * row opens UserFragment for that user. It keeps no settings beyond the base name.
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
import com.raltedor.components.adapters.UserAdapter;
import com.raltedor.components.asynctask.UsersAsyncTask;
import com.raltedor.fragments.UserFragment;
import com.raltedor.includes.tools.ToolsRes;
import com.raltedor.views.ScrollingGridView;

import java.util.ArrayList;
import java.util.List;

public class UserLateOrdWidget extends Widget implements UsersAsyncTask.UsersAsyncTaskInterface {
	GridView list;
	public ArrayList<Integer> states = new ArrayList<>();
	UserAdapter userAdapter;

	public UserLateOrdWidget(){
		init("UserLateOrdWidget");
	}

	public UserLateOrdWidget(String id){
		init("UserLateOrdWidget", id);
	}

	@Override
	public void initialize(){
		name = ToolsRes.getString(R.string.widget_user_late_name);
		description = ToolsRes.getString(R.string.widget_user_late_desc);
	}

	@Override
	protected void loadParams(){
	}

	@Override
	public void saveParams(){
		super.saveParams();
	}

	public LinearLayout show(final LayoutInflater inflater){
		layout = (LinearLayout) inflater.inflate(R.layout.widget, null, false);
		layout.setTag(R.string.TAG_INSTANCE, this);

		// title
		((TextView) layout.findViewById(R.id.title)).setText(name );

		// populate
		final LinearLayout l = (LinearLayout) layout.findViewById(R.id.content);

		list = new ScrollingGridView(MainApplication.getAppContext());
		list.setNumColumns(1);
		list.setVerticalSpacing(10);

		userAdapter = new UserAdapter(null, R.drawable.item_grey);
		list.setAdapter(userAdapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Bundle arg = new Bundle();
				// Each row view must carry an Integer under TAG_USR_ID; a missing tag would throw
				// when unboxed.
				arg.putInt("id", (Integer) v.getTag(R.string.TAG_USR_ID));
				arg.putBoolean("arbo", true);
				FragmentsSupervisor.add(UserFragment.class, arg);
			}
		});

		Bundle b = new Bundle();
		b.putString("sort","ord-late");
		b.putInt("limit",4);
		// The adapter is created before the task starts because the completion callback writes
		// into userAdapter; its current list is passed to the task.
		new UsersAsyncTask(this, b, userAdapter.getList(), true).execute();

		l.addView(list);

		return layout;
	}

	public LinearLayout show_edit(final LayoutInflater inflater){
		super.show_edit(inflater);

		return layout;
	}

	@Override
	public void onUsersAsyncTaskStart(Boolean isReset) {

	}

	@Override
	public void onUsersAsyncTaskComplete(List users, int tot, Boolean isEnd) {
		// Replaces the adapter's data with the fetched users and tells the grid to redraw; tot and
		// isEnd are not used here.
		userAdapter.swapList(users);
		userAdapter.notifyDataSetChanged();
	}
}
