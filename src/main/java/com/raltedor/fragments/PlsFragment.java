/*
 * Lists preparation vouchers in a paged grid, optionally limited to one user through the "usr_id"
 * argument. Every load goes through plLoad, which packs offset, limit, date range, user and sort
 * key into a Bundle, cancels any running PlAsyncTask and starts a new one on the adapter's current
 * list. The task reports back through onPlAsyncTaskStart and onPlAsyncTaskComplete, which keep
 * _current_page, _current_load and _list_end in step. Scrolling near the bottom uses those flags
 * to request the next page, while the date filter and the sort spinner restart from offset 0 with
 * a refresh. The chosen sort key is saved in shared preferences and read back in onCreateView.
 */
package com.raltedor.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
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
import com.raltedor.components.adapters.PlAdapter;
import com.raltedor.components.asynctask.PlAsyncTask;
import com.raltedor.includes.Const;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.ToolsRes;
import com.raltedor.views.DateFilterView;
import com.raltedor.views.LinearLayoutFloating;
import com.raltedor.views.ScrollingView;
import com.raltedor.views.interfaces.OnScrollViewListener;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class PlsFragment extends ParentFragment implements PlAsyncTask.PlAsyncTaskInterface
{
    private PlAsyncTask                     _pl_async_task;
    private PlAdapter                       _pl_adapter;
    private TextView                        _grid_count;
    /**
     * One-based page number; a default load uses the offset (_current_page - 1) *
     * Const.PAGE_LIMIT.
     */
    private Integer                         _current_page = 1;
    /**
     * Copied from the task's list_end flag; while it is true, scrolling requests no more pages.
     */
    private Boolean                         _list_end = false;
    /**
     * True between task start and completion, so scrolling cannot start a second page load while
     * one is running.
     */
    private Boolean                         _current_load = false;
    /**
     * 0 means no user filter; only positive values are sent to the task.
     */
    private Integer                         _usr_id = 0;
    private RelativeLayout                  _loader;
    private ArrayAdapter<CharSequence>      _sort_adapter;
    private TextView                        _empty;
    private String                          _sort_filter;
    /**
     * Opened from the application context when the fragment is created; holds the "pl_sort_filter"
     * key.
     */
    protected SharedPreferences             pref = MainApplication.getAppContext().getSharedPreferences("preference", Context.MODE_PRIVATE);
    Calendar                                date_start;
    Calendar                                date_end;

    /**
     * Entry i must match entry i of R.array.invoices_filters, because the spinner position is used
     * as the index into this array.
     */
    String[]                                filter_array;

    public PlsFragment()
    {
        // The plural voucher label; it is lowercased later for the result count text.
        this.breadcrumb = ToolsRes.getQuantityString(R.plurals.preparation_voucher, 2);
        this.menu_select.add("1");      /* Select left menu */
        this.menu_select.add("15");     /* Select primary tab */
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        /* ***************************************
         * Get pref
         * *************************************** */
        /* Get Filters */
        _sort_filter = pref.getString("pl_sort_filter", "pl-new");

        filter_array = new String[] {
                "pl-new",
                "pl-old",
                "total-asc",
                "total-desc",
                "ref-asc",
                "ref-desc"
        };

        /* ***************************************
         * Get Layout
         * *************************************** */
        ScrollingView layout = (ScrollingView)inflater.inflate(R.layout.fragment_orders, container, false);

        // list is inherited from ParentFragment; the grid is found in the inflated fragment_orders
        // layout.
        list        = (GridView)layout.findViewById(R.id.list);
        _empty          = (TextView)layout.findViewById(R.id.empty);
        _loader         = (RelativeLayout)layout.findViewById(R.id.loader);

        /* ***************************************
         * Init adapter
         * *************************************** */
        _pl_adapter = new PlAdapter(null);

        /* ***************************************
         * Get bundle
         * *************************************** */
        Bundle arg = getArguments();

        // Without usr_id the list is not limited to one user.
        if (arg.containsKey("usr_id"))
            _usr_id = arg.getInt("usr_id");

        /* ***************************************
         * Display the breadcrumb
         * *************************************** */
        activity.refreshBreadcrumb();

        /* ***************************************
         * Init organism display element
         * *************************************** */
        list.setAdapter(_pl_adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Bundle arg = new Bundle();
                // The tapped view must carry the voucher id under TAG_PL_ID; PlFragment reads it
                // as its "id" argument.
                arg.putInt("id", (Integer) v.getTag(R.string.TAG_PL_ID));

                /* **********************************************
                 * Init PlFragment
                 * ********************************************** */
                FragmentsSupervisor.add(PlFragment.class, arg);
            }
        });

        /* ***************************************
         * List Count
         * *************************************** */
        _grid_count = (TextView)layout.findViewById(R.id.grid_count);

        /* ***************************************
         * List Scroll event : Load more pl
         * *************************************** */
        layout.setOnScrollViewListener(new OnScrollViewListener()
        {
            @Override
            public void onScrollChanged(ScrollingView v, int l, int t, int oldl, int oldt)
            {
                /* Get limit of the page */
                View view = v.getChildAt(v.getChildCount() - 1);
                // diff is the gap in pixels between the last child's bottom edge and the bottom of
                // the visible area. For example, a content bottom of 2000, height 800 and scrollY
                // 1160 give 40, which is under 50 and loads the next page.
                int diff = (view.getBottom() - (v.getHeight() + v.getScrollY()));

                if (!_list_end && !_current_load && diff < 50)
                {
                    // The page is advanced before plLoad so the default offset points at the next
                    // block: if Const.PAGE_LIMIT is 20, page 3 asks for offset 40.
                    _current_page++;
                    plLoad();
                }
            }
        });

        /* ***************************************
         * PlsFilters
         * *************************************** */
        LinearLayoutFloating linear_floating = (LinearLayoutFloating)layout.findViewById(R.id.content_filter);
        DateFilterView date_filter = new DateFilterView(getContext());

        date_filter.set_interface(new DateFilterView.DateFilterViewInterface()
        {
            @Override
            public void onValid(Calendar date_start, Calendar date_end)
            {
                // Stored on the fragment so that later page loads keep the same range.
                PlsFragment.this.date_start = date_start;
                PlsFragment.this.date_end = date_end;

                // Restarts from offset 0 with refresh true, which resets the page counter and the
                // end flag in onPlAsyncTaskStart.
                plLoad(true, 0, Const.PAGE_LIMIT);
            }

            @Override
            public void onInit() {
                // Clearing both dates drops the range from every following load.
                PlsFragment.this.date_start = null;
                PlsFragment.this.date_end = null;

                plLoad(true, 0, Const.PAGE_LIMIT);
            }
        });

        /* **********************************************
         * Sort
         * ********************************************** */
        Spinner spinner = (Spinner)layout.findViewById(R.id.sort);

        /* Create an ArrayAdapter using the string array and a default spinner layout */
        _sort_adapter = ArrayAdapter.createFromResource(activity, R.array.invoices_filters, R.layout.primary_spinner);
        /* Specify the layout to use when the list of choices appears */
        _sort_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        /* Initialise the spinner adapter */
        spinner.setAdapter(_sort_adapter);
        // Restores the saved sort key to its spinner position.
        spinner.setSelection(Arrays.asList(filter_array).indexOf(_sort_filter));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(final AdapterView<?> arg0, View itemSelected, int selectedItemPosition, long selectedId) {

                _sort_filter = filter_array[selectedItemPosition];
                // Reloads with the new key at offset 0, then saves the key so the next
                // onCreateView starts with it.
                plLoad(true, 0, Const.PAGE_LIMIT);

                /* Write into shared preference */
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("pl_sort_filter", _sort_filter);
                editor.apply();

                // The selected row's text is prefixed with the "sort by" label; only TextView rows
                // are changed.
                if (itemSelected instanceof TextView) {
                    TextView tv = (TextView) itemSelected;

                    tv.setText(ToolsRes.getString(R.string.sort_by) + " : " + tv.getText());
                }
            }

            public void onNothingSelected(final AdapterView<?> arg0) {

            }
        });

        /* ***************************************
         * Fill the layout :  Add date Filters + refresh List Type
         * *************************************** */
        linear_floating.addView(date_filter);
        initListType("", layout);

        /* ***************************************
         * Pl Load
         * *************************************** */
        plLoad();

        return layout;
    }

    /**
     * Load pl with the last provided parameters.
     */
    public void plLoad()
    {
        // -1 for both values means the offset is derived from the current page and the limit is
        // Const.PAGE_LIMIT.
        plLoad(false, -1, -1);
    }

    public void plLoad(Boolean refresh)
    {
        plLoad(refresh, -1, -1);
    }

    /**
     * Offset and limit use -1 to mean "derive it": the offset becomes (_current_page - 1) *
     * PAGE_LIMIT and the limit becomes PAGE_LIMIT. refresh is handed to the task and comes back in
     * onPlAsyncTaskStart.
     */
    public void plLoad(Boolean refresh, Integer offset, Integer limit)
    {
        Bundle arg = new Bundle();

        if (offset.equals(-1))
            arg.putInt("offset", (_current_page - 1) * Const.PAGE_LIMIT);
        else
            arg.putInt("offset", offset);

        if (limit.equals(-1))
            arg.putInt("limit", Const.PAGE_LIMIT);
        else
            arg.putInt("limit", limit);

        // Dates are sent as java.util.Date values taken from Calendar.getTime().
        if (date_start != null)
            arg.putSerializable("date_start", date_start.getTime());

        if (date_end != null)
            arg.putSerializable("date_end", date_end.getTime());

        if (_usr_id > 0)
            arg.putInt("usr_id", _usr_id);

        arg.putString("sort", _sort_filter);

        // Starting a new request cancels the previous task, so one load is active at a time.
        if (_pl_async_task != null)
            _pl_async_task.cancel(true);

        // The task receives the adapter's current list and the refresh flag; its result is swapped
        // back into the adapter on completion.
        _pl_async_task = new PlAsyncTask(this, arg, _pl_adapter.getList(), refresh);
        _pl_async_task.execute();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        /********************************************************************
         * On Rotate, autodetect number of columns
         ********************************************************************/
        super.onConfigurationChanged(newConfig);

        // Only grid mode gets a new column count; other list types keep their layout.
        if (Const.get("list_type") == Const.DISPLAY.grid)
        {
            list.setNumColumns(ToolsRes.getDim(R.integer.orders_grid_column));
            list.invalidateViews();
        }
    }

    @Override
    public void onPlAsyncTaskStart(Boolean refresh)
    {
        // Marks a load in progress so the scroll listener stops requesting pages.
        _current_load = true;

        // A refresh restarts paging at page 1 and clears the end flag.
        if (refresh)
        {
            _list_end = false;
            _current_page = 1;
        }

        _loader.setVisibility(View.VISIBLE);
        _empty.setVisibility(View.GONE);

        // Existing rows stay visible while more pages load; the grid is hidden only when the
        // adapter is empty.
        if (_pl_adapter.getCount() == 0)
            list.setVisibility(View.GONE);
    }

    @Override
    public void onPlAsyncTaskComplete(List<FdvContentValues> pls, int result_count, Boolean list_end)
    {
        // The returned list replaces the adapter's list, and the grid is then told to redraw.
        _pl_adapter.swapList(pls);
        _pl_adapter.notifyDataSetChanged();

        if (list.getVisibility() == View.GONE)
            list.setVisibility(View.VISIBLE);

        _loader.setVisibility(View.GONE);

        _current_load = false;
        // From here on the scroll listener may request again, unless list_end is true.
        _list_end = list_end;

        // With no rows, the empty message is shown and the count is hidden.
        if (pls.size() == 0)
        {
            _empty.setText(ToolsRes.getString(R.string.preparation_voucher_zero));
            _empty.setVisibility(View.VISIBLE);
            _grid_count.setVisibility(View.GONE);
        }
        else
        {
            // The page comes from the row count by integer division: 40 rows with a limit of 20
            // give page 2, so the next scroll asks for page 3 at offset 40; 45 rows also give page
            // 2.
            _current_page = pls.size() / Const.PAGE_LIMIT;
            _grid_count.setVisibility(View.VISIBLE);
            // result_count is shown as the count, followed by the lowercase list title.
            _grid_count.setText(result_count + " " + breadcrumb.toLowerCase());
        }
    }
}
