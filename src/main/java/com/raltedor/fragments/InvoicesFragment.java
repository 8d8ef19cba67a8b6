/*
 * Shows a paged, filterable, sortable grid of invoices, optionally for a single user, and opens an
 * invoice's detail screen when one is tapped. onCreateView wires the unpaid filter, the date
 * filter, the sort spinner and the scroll listener, and each of them calls invoicesLoad. That
 * method packs the current paging, filter and sort state into a Bundle and starts an
 * InvoicesAsyncTask, cancelling any task still running. The task reports back through
 * onInvoicesAsyncTaskStart and onInvoicesAsyncTaskComplete, which update the paging flags the
 * scroll listener reads and toggle the loader, the empty text and the count label.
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
import com.raltedor.components.adapters.InvoiceAdapter;
import com.raltedor.components.asynctask.InvoicesAsyncTask;
import com.raltedor.includes.Const;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.ToolsRes;
import com.raltedor.views.DateFilterView;
import com.raltedor.views.FilterView;
import com.raltedor.views.LinearLayoutFloating;
import com.raltedor.views.ScrollingView;
import com.raltedor.views.interfaces.OnScrollViewListener;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class InvoicesFragment extends ParentFragment implements InvoicesAsyncTask.InvoicesAsyncTaskInterface {

    /**
     * Shared "preference" file; only the key invoices_sort_filter is read and written here, so the
     * chosen sort survives between visits.
     */
    protected SharedPreferences pref = MainApplication.getAppContext().getSharedPreferences("preference", Context.MODE_PRIVATE);

    private TextView empty;
    private TextView grid_count;
    private RelativeLayout loader;
    /**
     * 1-based page index used for the next scroll-triggered load; it goes back to 1 when a load
     * starts with reset true and is recomputed from the row count after each load.
     */
    private Integer currentPage = 1;
    /**
     * Set from the task's stopLoad result; while true, scrolling to the bottom requests no further
     * pages.
     */
    private Boolean list_end = false;
    /**
     * True from task start to task completion, so the scroll listener does not queue another page
     * while one is in flight.
     */
    private Boolean currentLoad = false;
    private InvoicesAsyncTask InvoicesAsyncTask;
    private InvoiceAdapter invoiceAdapter;

    /**
     * Zero means all users; a positive value from the "usr_id" argument is sent to the task to
     * restrict the list.
     */
    private Integer usr_id = 0;
    Boolean filter_inv_unpay = false; // Filter

    /**
     * Null means that end of the range is open; both are set by the date filter and cleared by its
     * onInit.
     */
    Calendar date_start;
    Calendar date_end;

    private String sort_filter; // displayed
    String[] filter_array; // values of selector

    // Sort
    private ArrayAdapter<CharSequence> sortAdapter;

    public InvoicesFragment() {
        // The plural form of the invoice label, also reused, lowercased, in the count text.
        breadcrumb = ToolsRes.getQuantityString(R.plurals.invoice_voucher,2);

        // Menu menu_select
        menu_select.add("1");
        menu_select.add("13");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Sort by
        sort_filter = pref.getString("invoices_sort_filter", "inv-new");

        // Sort keys in the same order as the entries of R.array.invoices_filters, so a spinner
        // position maps straight to the key sent to the task; the two must stay in step.
        filter_array = new String[6];
        filter_array[0] = "inv-new";
        filter_array[1] = "inv-old";
        filter_array[2] = "total-asc";
        filter_array[3] = "total-desc";
        filter_array[4] = "ref-asc";
        filter_array[5] = "ref-desc";

        // Layout
        ScrollingView root = (ScrollingView) inflater.inflate(R.layout.fragment_orders, container, false);
        list = (GridView) root.findViewById(R.id.list);
        empty = (TextView) root.findViewById(R.id.empty);
        loader = (RelativeLayout) root.findViewById(R.id.loader);

        // Invoice adapter
        invoiceAdapter = new InvoiceAdapter(null);

        // Retrieve parameter
        Bundle bundle = this.getArguments();
        // getArguments is read without a null check, so this fragment must be created with an
        // arguments Bundle, even an empty one.
        if(bundle.containsKey("usr_id")) {
            usr_id = bundle.getInt("usr_id");
        }

        // Refresh breadcrumb
        activity.refreshBreadcrumb();

        // List
        list.setAdapter(invoiceAdapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listView, View itemView, int position, long id) {
                Bundle bundle = new Bundle();
                // The adapter's item views must carry their invoice id under TAG_INV_ID; the cast
                // to Integer depends on it.
                bundle.putInt("id", (Integer) itemView.getTag(R.string.TAG_INV_ID));
                FragmentsSupervisor.add(InvoiceFragment.class, bundle);
            }
        });

        // Init grid count
        grid_count = (TextView) root.findViewById(R.id.grid_count);

        // If the user scroll down, display more invoices
        root.setOnScrollViewListener(new OnScrollViewListener() {
            @Override
            public void onScrollChanged(ScrollingView scrollingView, int x, int y, int old_x, int old_y) {
                // We take the last son in the scrollview
                View view = scrollingView.getChildAt(scrollingView.getChildCount() - 1);

                // Distance in pixels between the bottom of the last child and the bottom of the
                // visible area; for example a child bottom of 2000, a view height of 800 and a
                // scroll of 1160 give 40, under the threshold of 50, so the next page loads.
                int diff = (view.getBottom() - (scrollingView.getHeight() + scrollingView.getScrollY()));

                // Load the next page when close to the bottom
                if (!list_end && !currentLoad && diff < 50) {
                    // The page is advanced before loading because invoicesLoad() with no offset
                    // derives the offset from currentPage.
                    currentPage++;
                    invoicesLoad();
                }
            }
        });


        /*
         * Filter
         */

        LinearLayoutFloating filters = (LinearLayoutFloating) root.findViewById(R.id.content_filter);

        final FilterView filter = new FilterView(activity, ToolsRes.getString(R.string.unpaid), filter_inv_unpay);
        filter.setOrdStateId(3960);

        filter.addOnClickListener(new FilterView.OnClickListener() {
            @Override
            public void onClick(FilterView filterView) {
                filter_inv_unpay = filterView.isActive();
                // Every filter change reloads from offset 0 with one page and reset true, which
                // sets currentPage back to 1 and clears list_end when the task starts.
                invoicesLoad(true, 0, Const.PAGE_LIMIT);
            }
        });
        filters.addView(filter);


        final DateFilterView date_filter = new DateFilterView(getContext());

        date_filter.set_interface(new DateFilterView.DateFilterViewInterface() {
            @Override
            public void onValid(Calendar start, Calendar end) {
                // Stored as given and read by every later load, including scroll-triggered pages.
                date_start = start;
                date_end = end;
                invoicesLoad(true, 0, Const.PAGE_LIMIT);
            }

            @Override
            public void onInit() {
                // Clearing both ends removes the date range from later requests.
                date_start = null;
                date_end = null;
                invoicesLoad(true, 0, Const.PAGE_LIMIT);
            }
        });
        filters.addView(date_filter);


        // Sort by
        Spinner sort = (Spinner) root.findViewById(R.id.sort);
        sortAdapter = ArrayAdapter.createFromResource(activity, R.array.invoices_filters, R.layout.primary_spinner);
        sortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sort.setAdapter(sortAdapter);
        // Restores the saved sort by finding its key's position in filter_array.
        sort.setSelection(Arrays.asList(filter_array).indexOf(sort_filter));
        sort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The choice is saved with apply, and then the list reloads from the first page
                // under the new sort.
                sort_filter = filter_array[position];
                SharedPreferences.Editor ed = pref.edit();
                ed.putString("invoices_sort_filter", sort_filter);
                ed.apply();
                invoicesLoad(true, 0, Const.PAGE_LIMIT);

                if (view instanceof TextView) {
                    TextView text_view = (TextView) view;
                    // Prefixes the label of the view shown for the selection with the "sort by"
                    // text.
                    text_view.setText(ToolsRes.getString(R.string.sort_by) + " : " + text_view.getText());
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // Set list type
        initListType("" ,root);

        // First call
        invoicesLoad();
        return root;
    }

    /**
     * Load invoices from DB
     */
    public void invoicesLoad() {
        // Continues paging: offset and limit of -1 mean the offset comes from currentPage and the
        // limit is one page, and reset is false.
        invoicesLoad(false, -1, -1);
    }
    public void invoicesLoad(Boolean reset) {
        invoicesLoad(reset, -1, -1);
    }
    /**
     * Offset and limit of -1 are sentinels; for example with currentPage 3 and no explicit offset
     * the request starts at 2 × PAGE_LIMIT and asks for PAGE_LIMIT rows.
     */
    public void invoicesLoad(Boolean reset, Integer offset, Integer limit) {

        // Create a bundle to pass search parameters
        Bundle attrs = new Bundle();

        // Arrange offset and limit
        if (offset.equals(-1)) {
            attrs.putInt("offset", (currentPage - 1) * Const.PAGE_LIMIT);
        } else {
            attrs.putInt("offset", offset);
        }

        if (limit.equals(-1)) {
            attrs.putInt("limit", Const.PAGE_LIMIT);
        } else {
            attrs.putInt("limit", limit);
        }

        // Specific user
        if(usr_id > 0) {
            attrs.putInt("usr_id", usr_id);
        }

        // Filter only unpay
        attrs.putBoolean("only_unpay", filter_inv_unpay);

        // Filter date range
        if(date_start != null) {
            // Dates are stored as java.util.Date through getTime; an absent key means no bound on
            // that side.
            attrs.putSerializable("date_start", date_start.getTime());
        }
        if(date_end != null) {
            attrs.putSerializable("date_end", date_end.getTime());
        }

        attrs.putString("sort", sort_filter);

        // Only the newest request runs: cancelling the previous AsyncTask keeps a slower earlier
        // load from delivering its result after a newer one.
        if (InvoicesAsyncTask != null) InvoicesAsyncTask.cancel(true);
        // The task receives the adapter's current rows together with the reset flag.
        InvoicesAsyncTask = new InvoicesAsyncTask(this, attrs, invoiceAdapter.getList(), reset);
        InvoicesAsyncTask.execute();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // In grid mode the column count is reread from the integer resource, which can resolve to
        // a different value for the new configuration, and the cells are redrawn.
        if(Const.get("list_type") == Const.DISPLAY.grid) {
            list.setNumColumns(ToolsRes.getDim(R.integer.orders_grid_column));
            list.invalidateViews();
        }
    }

    /**
     * Invoices async collection loading tasks
     * - onInvoicesAsyncTaskStart
     * - onInvoicesAsyncTaskComplete
     */
    @Override
    public void onInvoicesAsyncTaskStart(Boolean reset) {
        currentLoad = true;
        // A reset starts paging over: page 1, and list_end is cleared so scrolling can fetch
        // again.
        if(reset) { currentPage = 1; list_end = false; }
        loader.setVisibility(View.VISIBLE);
        empty.setVisibility(View.GONE);
        // The grid is hidden only when it has nothing to show, so existing rows stay visible while
        // the next page loads.
        if (invoiceAdapter.getCount() == 0) list.setVisibility(View.GONE);
    }

    @Override
    public void onInvoicesAsyncTaskComplete(List<FdvContentValues> list_ov, int total, Boolean stopLoad) {
        // The adapter's list is replaced by whatever the task returns, so that list must hold
        // every row to display, not just the new page.
        invoiceAdapter.swapList(list_ov);
        invoiceAdapter.notifyDataSetChanged();
        if (list.getVisibility() == View.GONE) list.setVisibility(View.VISIBLE);
        loader.setVisibility(View.GONE);
        currentLoad = false;
        list_end = stopLoad;
        // An empty result shows the empty message and hides the count.
        if(list_ov.size() == 0) {
            empty.setText(ToolsRes.getString(R.string.inv_empty));
            empty.setVisibility(View.VISIBLE);
            grid_count.setVisibility(View.GONE);
        } else {
            // Page index is derived by integer division of the rows held: 2 × PAGE_LIMIT rows give
            // 2, and 2 × PAGE_LIMIT + 5 also give 2; fewer than one page gives 0, which the next
            // scroll turns into page 1 and offset 0.
            currentPage = list_ov.size() / Const.PAGE_LIMIT;
            grid_count.setVisibility(View.VISIBLE);
            // total is the overall count reported by the task.
            grid_count.setText(total + " " + breadcrumb.toLowerCase());
        }
    }

}
