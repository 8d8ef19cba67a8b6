/*
 * Shows a pageable grid of orders, filtered by status, date range, user and order ids, and sorted
 * by a key kept in shared preferences. Every filter change, sort choice, scroll near the bottom
 * and broadcast ends in ordersLoad. ordersLoad packs the current state into a Bundle and starts an
 * OrdersAsyncTask, cancelling the previous one first. The task reports back through
 * onOrdersAsyncTaskStart and onOrdersAsyncTaskComplete. Those two callbacks set currentLoad,
 * list_end and currentPage, and the scroll listener reads these flags to decide whether to fetch
 * the next page.
 */
package com.raltedor.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.raltedor.MainApplication;
import com.raltedor.R;
import com.raltedor.components.FragmentsSupervisor;
import com.raltedor.components.adapters.OrderAdapter;
import com.raltedor.components.asynctask.OrdersAsyncTask;
import com.raltedor.includes.Const;
import com.raltedor.includes.tools.ToolsRes;
import com.raltedor.views.DateFilterView;
import com.raltedor.views.FilterView;
import com.raltedor.views.LinearLayoutFloating;
import com.raltedor.views.ScrollingView;
import com.raltedor.views.interfaces.OnScrollViewListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class OrdersFragment extends ParentFragment implements OrdersAsyncTask.OrdersAsyncTaskInterface {

    /**
     * The preference file "preference" holds the chosen sort key under "orders_sort_filter".
     * onCreateView reads it and every spinner selection writes it.
     */
    protected SharedPreferences pref = MainApplication.getAppContext().getSharedPreferences("preference", Context.MODE_PRIVATE);

    /**
     * Holds the most recent load task, so that ordersLoad can cancel a request still in flight
     * before it starts a new one.
     */
    private OrdersAsyncTask OrdersAsyncTask;
    private OrderAdapter orderAdapter;
    private RelativeLayout loader;
    private TextView empty;
    /**
     * Page counter starting at 1. ordersLoad turns it into an offset, scrolling increments it, and
     * reset or completion callbacks set it again.
     */
    private Integer currentPage = 1;
    /**
     * Set from the task's end flag on completion. It stops scroll paging once the server has no
     * more rows.
     */
    private Boolean list_end = false;
    /**
     * True between the start and complete callbacks. It prevents the scroll listener from queuing
     * a second page while one is loading.
     */
    private Boolean currentLoad = false;
    /**
     * Status ids sent whenever no filter chip is active. It is filled while the status chips are
     * built in onCreateView.
     */
    private ArrayList<Integer> states_default = new ArrayList<>();
    /**
     * Active filter views. getFilterOrderStates maps them to the "states" request parameter.
     */
    private ArrayList<FilterView> states = new ArrayList<>();
    /**
     * Zero means no user restriction, because ordersLoad only sends positive ids.
     */
    private Integer usr_id = 0;
    private ArrayList<Integer> selected_ids = new ArrayList<>();
    private String sort_filter = "ord-new";
    private TextView grid_count;
    /**
     * True only when the arguments ask for the single state 28. In that case the status chips are
     * skipped and the request keeps that one state.
     */
    private Boolean is_devis = false;
    /**
     * Sort keys indexed by spinner position. Their order must match the entries of
     * R.array.orders_filters.
     */
    String filter_array[];

    /**
     * Menu entry "1" is always selected; onCreateView adds further entries depending on the
     * arguments.
     */
    public OrdersFragment() {
        breadcrumb = ToolsRes.getString(R.string.orders);
        menu_select.add("1");
    }

    /**
     * Reloads from offset 0 with a limit covering every page already shown, and with reset. For
     * example, on page 3 it fetches 3 × PAGE_LIMIT rows in one request, so the list keeps its
     * length.
     */
    private BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ordersLoad(true, 0, currentPage * Const.PAGE_LIMIT);
        }
    };


    /**
     * getArguments must not return null here, since containsKey is called on it directly. Each
     * optional key left absent keeps the field's default.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        sort_filter = pref.getString("orders_sort_filter", "ord-new");

        filter_array = new String[6];
        filter_array[0] = "ord-new";
        filter_array[1] = "ord-old";
        filter_array[2] = "total-asc";
        filter_array[3] = "total-desc";
        filter_array[4] = "ref-asc";
        filter_array[5] = "ref-desc";

        final ScrollingView result = (ScrollingView)inflater.inflate(R.layout.fragment_orders, container, false);

        list = (GridView) result.findViewById(R.id.list);
        empty = (TextView) result.findViewById(R.id.empty);
        loader = (RelativeLayout) result.findViewById(R.id.loader);

        orderAdapter = new OrderAdapter(activity, null);
        Bundle b = getArguments();



        if (b.containsKey("usr_id"))
            usr_id = b.getInt("usr_id");

        if (b.containsKey("selected_ids"))
            selected_ids = b.getIntegerArrayList("selected_ids");

        if (b.containsKey("date_start"))
            date_start = (Calendar)b.getSerializable("date_start");

        if (b.containsKey("date_end"))
            date_end = (Calendar)b.getSerializable("date_end");

        if (b.containsKey("selected_ids"))
            selected_ids = b.getIntegerArrayList("selected_ids");

        // Only a list of exactly one element equal to 28 switches to devis mode. Any other
        // "states" list adds no menu entry, and the key's absence adds "12".
        if (b.containsKey("states")) {
            ArrayList<Integer> selected_states = b.getIntegerArrayList("states");
            if (selected_states != null && selected_states.size() == 1 && selected_states.get(0).equals(28)) {
                breadcrumb = "Devis";
                menu_select.add("11");
                menu_select.add("112");
                is_devis = true;

                FilterView filterView = new FilterView(getActivity(), ToolsRes.getString(R.string.usr_devis), true);
                filterView.setOrdStateId(28);
                states.add(filterView);
            }
        }
        else
            menu_select.add("12");

        // Runs after the arguments have set breadcrumb and menu_select, so the activity shows the
        // devis labels when they apply.
        activity.refreshBreadcrumb();

        list.setAdapter(orderAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Bundle b = new Bundle();
                // The order id comes from the tapped view's tag under TAG_ORD_ID.
                b.putInt("id", (Integer)v.getTag(R.string.TAG_ORD_ID));
                FragmentsSupervisor.add(OrderFragment.class, b);
            }
        });

        grid_count = (TextView)result.findViewById(R.id.grid_count);

        result.setOnScrollViewListener(new OnScrollViewListener() {
            @Override
            public void onScrollChanged(ScrollingView v, int l, int t, int oldl, int oldt) {

                // Distance from the visible bottom to the end of the last child. For example, a
                // bottom of 2000, a height of 1200 and a scrollY of 760 give diff 40, which is
                // under 50, so the next page loads.
                View view = v.getChildAt(v.getChildCount() - 1);
                int diff = view.getBottom() - (v.getHeight() + v.getScrollY());

                if (!list_end && !currentLoad && diff < 50) {
                    // Incremented before loading so that the offset (currentPage − 1) × PAGE_LIMIT
                    // points at the new page.
                    currentPage++;
                    ordersLoad();
                }
            }
        });

        Spinner filter_spinner = (Spinner)result.findViewById(R.id.sort);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(activity,
                R.array.orders_filters, R.layout.primary_spinner);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        filter_spinner.setAdapter(adapter);
        // Maps the stored sort key back to its spinner position through filter_array.
        filter_spinner.setSelection(Arrays.asList(filter_array).indexOf(sort_filter));

        filter_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // Saves the choice with apply, which writes asynchronously, then reloads the first
                // page with reset.
                sort_filter = filter_array[position];
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("orders_sort_filter", sort_filter);
                editor.apply();
                ordersLoad(true, 0, Const.PAGE_LIMIT);
                // Prefixes the visible label with the "sort by" text.
                if (v instanceof TextView) {
                    TextView color = (TextView) v;
                    color.setText(ToolsRes.getString(R.string.sort_by) + " : " + color.getText());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        LinearLayoutFloating container_filter = (LinearLayoutFloating)result.findViewById(R.id.content_filter);
        // Status ids offered as chips. The same ids are copied into states_default, and the list
        // order sets the chip order.
        final ArrayList<Integer> status_states = new ArrayList<>();

        if (!is_devis) {

            status_states.add(3);
            status_states.add(4);
            status_states.add(5);
            status_states.add(11);
            status_states.add(7);
            status_states.add(8);

            for (int i = 0; i < status_states.size(); i++) {

                states_default.add(status_states.get(i));
                FilterView filterView = new FilterView(getActivity(), Const.ORD.getName(status_states.get(i)), states.contains(status_states.get(i)));
                filterView.setActive(states.contains(filterView));
                filterView.setOrdStateId(status_states.get(i));
                filterView.addOnClickListener(new FilterView.OnClickListener() {
                    @Override
                    public void onClick(FilterView v) {
                        // Adds or removes the view according to its new state, then reloads the
                        // first page. Clearing the last chip empties states, so the defaults are
                        // sent.
                        if (v.isActive())
                            states.add(v);
                        else {
                            if (states.contains(v))
                                states.remove(v);
                        }
                        ordersLoad(true, 0, Const.PAGE_LIMIT);
                    }
                });
                container_filter.addView(filterView);
            }
        }

        // onValid stores the chosen range and onInit clears it. Both reload the first page with
        // reset.
        DateFilterView date_filter = new DateFilterView(getContext());
        date_filter.set_interface(new DateFilterView.DateFilterViewInterface() {
            @Override
            public void onValid(Calendar date_start, Calendar date_end) {

                OrdersFragment.this.date_start = date_start;

                OrdersFragment.this.date_end = date_end;

                ordersLoad(true, 0, Const.PAGE_LIMIT);

            }

            @Override
            public void onInit() {

                date_start = null;
                date_end = null;

                ordersLoad(true, 0, Const.PAGE_LIMIT);
            }
        });
        container_filter.addView(date_filter);

        // An empty key makes the display preference key plain "list_type" and sets the grid's
        // column count.
        initListType("", result);

        // First load: page 1, with no reset.
        ordersLoad();

        return result;
    }

    /**
     * No reset; the offset comes from currentPage and the limit is PAGE_LIMIT.
     */
    public void ordersLoad() {
        ordersLoad(false, -1, -1);
    }

    public void ordersLoad(Boolean reset) {
        ordersLoad(reset, -1, -1);
    }

    /**
     * A value of -1 for offset or limit means "derive it". For example, currentPage 3 gives offset
     * 2 × PAGE_LIMIT and limit PAGE_LIMIT.
     */
    public void ordersLoad(Boolean reset, Integer offset, Integer limit) {

        Bundle bundle = new Bundle();

        if (offset.equals(-1))
            bundle.putInt("offset", (currentPage - 1) * Const.PAGE_LIMIT);
        else
            bundle.putInt("offset", offset);

        if (limit.equals(-1))
            bundle.putInt("limit", Const.PAGE_LIMIT);
        else
            bundle.putInt("limit", limit);

        if (usr_id > 0)
            bundle.putInt("usr_id", usr_id);

        if (selected_ids.size() > 0)
            bundle.putIntegerArrayList("ids", selected_ids);

        // An empty filter list sends the default statuses instead of nothing.
        bundle.putIntegerArrayList("states", states.size() == 0 ? states_default : getFilterOrderStates());

        bundle.putString("sort", sort_filter);

        // Dates are sent as java.util.Date values obtained from Calendar.getTime.
        if (date_start != null)
            bundle.putSerializable("date_start", date_start.getTime());

        if (date_end != null)
            bundle.putSerializable("date_end", date_end.getTime());

        if (OrdersAsyncTask != null)
            OrdersAsyncTask.cancel(true);

        // Passes the adapter's current cursor and the reset flag. The task reports back through
        // the two callbacks below.
        OrdersAsyncTask = new OrdersAsyncTask(this, bundle, orderAdapter.getCursor(), reset);
        OrdersAsyncTask.execute();
    }


    /**
     * A reset restarts paging at page 1. The list is hidden only when the adapter is empty, so
     * existing rows stay visible while the next page loads.
     */
    @Override
    public void onOrdersAsyncTaskStart(int code, Boolean reset) {
        currentLoad = true;
        if (reset) {
            list_end = false;
            currentPage = 1;
        }
        loader.setVisibility(View.VISIBLE);
        empty.setVisibility(View.GONE);
        if (orderAdapter.getCount() == 0)
            list.setVisibility(View.GONE);
    }

    /**
     * Stores the end flag for the scroll listener and clears currentLoad so that paging can
     * resume.
     */
    @Override
    public void onOrdersAsyncTaskComplete(int code, Cursor result, int full_count, Boolean end) {

        orderAdapter.swapCursor(result);
        orderAdapter.notifyDataSetChanged();

        if (list.getVisibility() == View.GONE)
            list.setVisibility(View.VISIBLE);

        loader.setVisibility(View.GONE);
        currentLoad = false;
        list_end = end;


        if (result.getCount() == 0) {
            empty.setText(ToolsRes.getString(R.string.ord_empty));
            empty.setVisibility(View.VISIBLE);
            grid_count.setVisibility(View.GONE);
        }
        else {
            // Integer division of the row count. For example, 45 rows with a limit of 20 give page
            // 2, and fewer rows than one page give 1.
            currentPage = Math.max(1, result.getCount() / Const.PAGE_LIMIT);
            grid_count.setVisibility(View.VISIBLE);
            // full_count is the total reported by the task. It is shown with the lowercased
            // breadcrumb, such as "120 devis".
            grid_count.setText(full_count + " " + breadcrumb.toLowerCase());
        }
    }

    /**
     * Recomputes the column count from resources after a configuration change, but only in grid
     * mode.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (Const.get("list_type") == Const.DISPLAY.grid) {
            list.setNumColumns(ToolsRes.getDim(R.integer.orders_grid_column));
            list.invalidateViews();
        }
    }

    /**
     * The receiver is registered on every resume and unregistered in onDetach.
     */
    @Override
    public void onResume() {
        activity.registerBroadcast(myReceiver, "OrdersFragment");
        super.onResume();
    }

    @Override
    public void onDetach() {
        activity.unregisterBroadcast(myReceiver);
        super.onDetach();
    }


    /**
     * Converts each active FilterView into its id, keeping the order of states.
     */
    private ArrayList<Integer> getFilterOrderStates() {
        ArrayList<Integer> result = new ArrayList<>();
        for (FilterView state : states) {
            result.add(state.getFilterId());
        }
        return result;
    }




}
