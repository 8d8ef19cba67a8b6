/*
 * Shows a user's delayed items in an expandable list that an async task loads. A sort spinner
 * picks one of eight "field-direction" keys, saves it to preferences, and starts
 * UsrDelayedAsyncTask with that key and usr_id. The task calls onUsrDelayedAsyncTaskComplete with
 * a cursor, which is turned into an array for the adapter or leads to the empty message.
 */
package com.raltedor.fragments;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.raltedor.MainApplication;
import com.raltedor.R;
import com.raltedor.components.adapters.UserDelayedAdapter;
import com.raltedor.components.asynctask.UsrDelayedAsyncTask;
import com.raltedor.includes.tools.CursorDb;
import com.raltedor.includes.tools.ToolsRes;
import com.raltedor.views.ScrollingView;

import java.util.Arrays;

public class UserDelayedFragment extends ParentFragment implements UsrDelayedAsyncTask.UsrDelayedAsyncTaskInterface {

    LayoutInflater inflater;
    ExpandableListView list_view;
    ScrollingView list_view_wrapper;
    RelativeLayout loader;
    TextView empty;
    BaseExpandableListAdapter userDelayedAdapter;
    int usr_id = 0;
    /**
     * The app-private "preference" store holds the last chosen sort under sort_filters_name.
     */
    protected SharedPreferences pref = MainApplication.getAppContext().getSharedPreferences("preference", MainApplication.getAppContext().MODE_PRIVATE);
    private Bundle param = new Bundle();
    private ArrayAdapter<CharSequence> sortAdapter;
    private String sort_filter;
    String [] filter_array;
    String sort_filters_name = "usr_delayed_filters";

    /**
     * usr_id 0 means no user was given in the arguments.
     */
    public UserDelayedFragment() {
        breadcrumb = ToolsRes.getString(R.string.menu_usr_delayed);
        menu_select.add("4");
        usr_id = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        activity.refreshBreadcrumb();
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fragment_user_delayed, container, false);

        list_view = new ExpandableListView(MainApplication.getAppContext());
        list_view.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        list_view.setPadding(10,0,10,10);
        // Keeps at most one group open by collapsing the previously expanded group whenever a
        // different group is expanded.
        list_view.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            int previousItem = -1;

            @Override
            public void onGroupExpand(int groupPosition) {
                if(groupPosition != previousItem )
                    list_view.collapseGroup(previousItem);
                previousItem = groupPosition;
            }
        });

        list_view_wrapper = (ScrollingView) layout.findViewById(R.id.list_view_wrapper);

        loader = (RelativeLayout) layout.findViewById(R.id.loader);
        empty = (TextView) layout.findViewById(R.id.empty);

        Bundle arguments = getArguments();

        // A missing usr_id, or one of 0 or less, keeps usr_id at 0.
        if(arguments.containsKey("usr_id") && arguments.getInt("usr_id") > 0)
            usr_id = arguments.getInt("usr_id");

        //Initialize Sort Filters
        sort_filter = pref.getString("usr_delayed_filters", "ord_date-asc");
        // Spinner positions map straight onto this array, so its order must match the order of the
        // entries in R.array.usr_delayed_filters; the default key "ord_date-asc" is position 6.
        filter_array = new String[8];
        filter_array[0] = "prd_qte-asc";
        filter_array[1] = "prd_qte-desc";
        filter_array[2] = "prd_name-asc";
        filter_array[3] = "prd_name-desc";
        filter_array[4] = "usr_ref-asc";
        filter_array[5] = "usr_ref-desc";
        filter_array[6] = "ord_date-asc";
        filter_array[7] = "ord_date-desc";


        Spinner mSort = (Spinner) layout.findViewById(R.id.sort);

        //Sort spinner init
        sortAdapter = ArrayAdapter.createFromResource(activity, R.array.usr_delayed_filters, R.layout.primary_spinner);
        sortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSort.setAdapter(sortAdapter);
        // If the saved key is not in the array, indexOf returns -1.
        mSort.setSelection(Arrays.asList(filter_array).indexOf(sort_filter));

        //Sort spinner
        mSort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                sort_filter = filter_array[position];
                // apply() writes the chosen key in the background, and the next onCreateView
                // restores it as the starting selection.
                pref.edit().putString(sort_filters_name, sort_filter).apply();
                loadUserDelayed();
                // Puts the localized "sort by" prefix in front of the label of the selected item.
                if(view instanceof TextView) {
                    TextView textView = (TextView) view;
                    textView.setText(ToolsRes.getString(R.string.sort_by) + " : " + textView.getText());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        list_view_wrapper.addView(list_view);
        return layout;
    }

    @Override
    public void onUsrDelayedAsyncTaskComplete(Cursor cursor) {
        // The rows are copied into an array before the cursor is closed below, so the adapter does
        // not depend on the cursor.
        if(cursor.getCount() > 0) {
            userDelayedAdapter = new UserDelayedAdapter(CursorDb.toArray(cursor));
            list_view.setAdapter(userDelayedAdapter);
            list_view_wrapper.setVisibility(View.VISIBLE);
        }
        else {
            empty.setText(ToolsRes.getString(R.string.delayed_empty));
            empty.setVisibility(View.VISIBLE);
        }
        cursor.close();
        loader.setVisibility(View.GONE);
    }

    /**
     * The same param Bundle is reused, and each call overwrites its "sort" key with the current
     * choice.
     */
    private void loadUserDelayed(){
        param.putString("sort", sort_filter);
        new UsrDelayedAsyncTask(this, usr_id, param).execute();
    }
}
