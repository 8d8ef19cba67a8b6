/*
 * Shows a paged, sortable grid of users filtered by one or more profile ids. Pages are loaded
 * through UsersAsyncTask, which reports back through the start and complete callbacks.
 * onCreateView reads the profile filter, picks the title and menu codes, restores the saved sort
 * key, wires the scroll listeners that request the next page, and starts the first load.
 * currentPage, currentLoad and list_end are shared between the listeners and the callbacks, so a
 * new page is requested only while no load runs and the end has not been reported. A sort change
 * or a received broadcast reloads from page one.
 */
package com.raltedor.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.raltedor.MainApplication;
import com.raltedor.R;
import com.raltedor.components.FragmentsSupervisor;
import com.raltedor.components.adapters.UserAdapter;
import com.raltedor.components.asynctask.UsersAsyncTask;
import com.raltedor.includes.Const;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.ToolsRes;
import com.raltedor.views.ScrollingView;
import com.raltedor.views.interfaces.OnScrollViewListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UsersFragment extends ParentFragment implements UsersAsyncTask.UsersAsyncTaskInterface
{
    /**
     * The sort choice is kept under users_sort_filter in a private preference file, so it is
     * restored on the next visit.
     */
    protected SharedPreferences pref = MainApplication.getAppContext().getSharedPreferences("preference", Context.MODE_PRIVATE);

    private TextView empty;
    private RelativeLayout loader;
    private UserAdapter userAdapter;
    /**
     * The page number starts at 1; loadUsers turns it into an offset of (currentPage - 1) *
     * PAGE_LIMIT.
     */
    private Integer currentPage = 1;
    /**
     * True from onUsersAsyncTaskStart until onUsersAsyncTaskComplete; both scroll listeners skip
     * paging while it is set.
     */
    private Boolean currentLoad = false;
    /**
     * Copied from the task's end flag; it stops scroll paging until a reset load clears it.
     */
    private Boolean list_end = false;
    private TextView grid_count = null;
    /**
     * Reused for every load; each key it carries is overwritten in loadUsers.
     */
    Bundle param = new Bundle();
    /**
     * Profile ids to filter by; a prf_ids list argument replaces any single prf_id read before it.
     */
    private ArrayList<Integer> prf_id = new ArrayList<>();

    String sort_filter = "name-asc";
    String[] filter_array;
    private ArrayAdapter<CharSequence> sortAdapter;

    public UsersFragment()
    {
        breadcrumb = ToolsRes.getString(R.string.customers);
        menu_select.add("4");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        sort_filter = pref.getString("users_sort_filter", "name-asc");

        // Entry i must match item i of R.array.users_filters, because the spinner position indexes
        // this array; slot 12 is filled only when Const.YUTO is set.
        filter_array = new String[13];
        filter_array[0] = "name-asc";
        filter_array[1] = "name-desc";
        filter_array[2] = "ref-asc";
        filter_array[3] = "ref-desc";
        filter_array[4] = "ord-asc";
        filter_array[5] = "ord-desc";
        filter_array[6] = "ord-sum-asc";
        filter_array[7] = "ord-sum-desc";
        filter_array[8] = "city-asc";
        filter_array[9] = "city-desc";
        filter_array[10] = "zipcode-asc";
        filter_array[11] = "zipcode-desc";
        if (Const.YUTO)
            filter_array[12] = "nearest";

        ScrollingView view = (ScrollingView) inflater.inflate(R.layout.fragment_users, container, false);
        list = (GridView) view.findViewById(R.id.list);
        loader = (RelativeLayout) view.findViewById(R.id.loader);
        empty = (TextView) view.findViewById(R.id.empty);
        // The adapter starts with no list; onUsersAsyncTaskComplete supplies it through swapList.
        userAdapter = new UserAdapter(null);

        Bundle arguments = getArguments();

        if (arguments.containsKey("prf_id"))
            prf_id.add(arguments.getInt("prf_id"));
        if (arguments.containsKey("prf_ids"))
            prf_id = arguments.getIntegerArrayList("prf_ids");

        // Checked in order: prospect, then reseller, then a single customer type. For example,
        // [CUSTOMER] gets that profile's name and codes 41 and 412, while a list holding both
        // CUSTOMER and CUST_PRO matches none and keeps the default title and code 4.
        if (prf_id.contains(Const.PRF.PROSPECT))
        {
            breadcrumb = ToolsRes.getString(R.string.prospects);
            menu_select.add("42");
            menu_select.add("422");
        }
        else if (prf_id.contains(Const.PRF.RESELLER))
        {
            breadcrumb = Const.PRF.getName(prf_id.get(0));
            menu_select.add("41");
            menu_select.add("413");
        }
        else if (prf_id.size() == 1 && (prf_id.contains(Const.PRF.CUSTOMER) || prf_id.contains(Const.PRF.CUST_PRO)))
        {
            breadcrumb = Const.PRF.getName(prf_id.get(0));
            menu_select.add("41");
            if (prf_id.contains(Const.PRF.CUSTOMER))
                menu_select.add("412");
            else
                menu_select.add("411");
        }
        activity.refreshBreadcrumb();

        grid_count = (TextView) view.findViewById(R.id.grid_count);

        view.setOnScrollViewListener(new OnScrollViewListener()
        {
            @Override
            public void onScrollChanged(ScrollingView v, int l, int t, int oldl, int oldt)
            {
                // The last child's bottom minus the visible bottom edge is the distance left to
                // scroll; for example, bottom 2000, height 800 and scrollY 1160 give 40, which is
                // under 50, so the next page loads.
                View views = v.getChildAt(v.getChildCount() - 1);

                int diff = (views.getBottom() - (v.getHeight() + v.getScrollY()));

                if (!list_end && !currentLoad && diff < 50)
                {
                    currentPage++;
                    loadUsers();
                }
            }
        });

        loadUsers();

        list.setAdapter(userAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
            {
                Bundle args = new Bundle();
                // The user id is read from the row view's TAG_USR_ID tag and passed to the detail
                // screen under "id".
                args.putInt("id", (int) view.getTag(R.string.TAG_USR_ID));
                FragmentsSupervisor.add(UserFragment.class, args);
            }
        });
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // When scrolling stops, the next page loads if the last visible position is within
                // 50 items of the end; with 100 items, any position from 49 up triggers it.
                if (scrollState == SCROLL_STATE_IDLE && !list_end && !currentLoad && view.getLastVisiblePosition() >= view.getCount() - 1 - 50) {
                    currentPage++;
                    loadUsers();
                }
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        Spinner spinner = (Spinner) view.findViewById(R.id.sort);
        sortAdapter = ArrayAdapter.createFromResource(activity, R.array.users_filters, R.layout.primary_spinner);
        sortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(sortAdapter);

        // The saved sort key is restored by its index in filter_array, which lines up with the
        // spinner items.
        int filter_id = Arrays.asList(filter_array).indexOf(sort_filter);
        spinner.setSelection(filter_id);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // The position maps back to a key in filter_array, which is saved and then used to
                // reload the list from page one.
                sort_filter = filter_array[position];
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("users_sort_filter", sort_filter);
                editor.apply();

                loadUsers(true);

                // The collapsed spinner shows the chosen label after the "sort by" text.
                if (view instanceof TextView)
                {
                    TextView mTv = (TextView) view;
                    mTv.setText(ToolsRes.getString(R.string.sort_by) + " : " + mTv.getText());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        initListType("", view);

        return view;
    }

    private void loadUsers()
    {
        loadUsers(false);
    }

    private void loadUsers(Boolean reset)
    {
        if(reset)
            currentPage = 1;

        // For example, page 3 requests rows starting at 2 * PAGE_LIMIT, at most PAGE_LIMIT of
        // them, filtered by prf_id and ordered by sort_filter.
        param.putInt("offset", (currentPage-1) * Const.PAGE_LIMIT);
        param.putInt("limit", Const.PAGE_LIMIT);
        param.putIntegerArrayList("prf_ids", prf_id);
        param.putString("sort", sort_filter);

        // The task receives the adapter's current list and the reset flag, and hands its result
        // back through onUsersAsyncTaskComplete.
        new UsersAsyncTask(this, param, userAdapter.getList(), reset).execute();
    }

    @Override
    public void onResume()
    {
        // Registered on resume under the name "UsersFragment" and unregistered on detach; any
        // broadcast it receives reloads the list from page one.
        activity.registerBroadcast(myReceiver, "UsersFragment");
        super.onResume();
    }

    @Override
    public void onDetach()
    {
        activity.unregisterBroadcast(myReceiver);
        super.onDetach();
    }

    private BroadcastReceiver myReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            loadUsers(true);
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Only grid mode re-reads the column count from resources, since that resource can differ
        // with the new configuration.
        if (Const.get("list_type") == Const.DISPLAY.grid)
        {
            list.setNumColumns(ToolsRes.getDim(R.integer.users_grid_column));
            list.invalidateViews();
        }
    }

    @Override
    public void onUsersAsyncTaskStart(Boolean reset)
    {
        // A reset load also clears list_end and sets the page back to 1, so paging can start again
        // from the top.
        currentLoad = true;

        if(reset)
        {
            list_end = false;
            currentPage = 1;
        }

        loader.setVisibility(View.VISIBLE);
        empty.setVisibility(View.GONE);

        // The grid is hidden only when it has no rows, so existing rows stay visible while a
        // further page loads.
        if (userAdapter.getCount() == 0)
            list.setVisibility(View.GONE);
    }

    @Override
    public void onUsersAsyncTaskComplete(List<FdvContentValues> users, int count, Boolean user_end)
    {
        // The returned list replaces the adapter's list; an empty result hides the grid and count
        // and shows the prospect or generic empty message.
        userAdapter.swapList(users);
        userAdapter.notifyDataSetChanged();
        list.setVisibility(View.VISIBLE);

        if (userAdapter.getCount() == 0)
        {
            list.setVisibility(View.GONE);

            if (prf_id.contains(Const.PRF.PROSPECT))
                empty.setText(ToolsRes.getString(R.string.usr_empty_prospect));
            else
                empty.setText(ToolsRes.getString(R.string.usr_empty));

            empty.setVisibility(View.VISIBLE);
            grid_count.setVisibility(View.GONE);
        }
        else
        {
            grid_count.setVisibility(View.VISIBLE);
            // For example, count 42 with the title "Prospects" shows "42 prospects".
            grid_count.setText(count + " " + breadcrumb.toLowerCase());
        }

        loader.setVisibility(View.GONE);
        // Clearing currentLoad and storing the end flag re-enables scroll paging, unless the task
        // reported that no rows remain.
        currentLoad = false;
        list_end = user_end;
    }
}
