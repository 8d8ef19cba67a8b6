/*
 * Lists order models in a single-column grid, one page at a time, and opens OrdModelFragment for
 * the tapped one. modelLoad builds the offset, limit, state and sort for OrdersAsyncTask, which
 * calls back onOrdersAsyncTaskStart and then onOrdersAsyncTaskComplete. The second callback swaps
 * the returned cursor into the adapter. Scrolling near the bottom bumps _current_page and loads
 * again, gated by _current_load and _list_end, which the callbacks set.
 */
package com.raltedor.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltedor.R;
import com.raltedor.components.FragmentsSupervisor;
import com.raltedor.components.adapters.OrdModelAdapter;
import com.raltedor.components.asynctask.OrdersAsyncTask;
import com.raltedor.includes.Const;
import com.raltedor.includes.tools.ToolsRes;
import com.raltedor.views.ScrollingView;
import com.raltedor.views.interfaces.OnScrollViewListener;

public class OrdModelsFragment extends ParentFragment implements OrdersAsyncTask.OrdersAsyncTaskInterface {

    private OrdModelAdapter _model_adapter;
    private TextView _grid_count, _empty;
    private RelativeLayout _loader;
    private String _sort_filter = "ord-new";
    private OrdersAsyncTask _ord_async_task;
    /**
     * Pages count from 1, and page n starts at offset (n-1) times Const.PAGE_LIMIT.
     */
    private Integer _current_page  = 1;
    private Boolean _list_end = false;
    private Boolean _current_load = false;

    public OrdModelsFragment()
    {
        // Also used, lower-cased, after the item count under the grid.
        breadcrumb = ToolsRes.getString(R.string.ord_model_pluriel);
        menu_select.add("1");
        menu_select.add("11");
        menu_select.add("113");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollingView layout = (ScrollingView) inflater.inflate(R.layout.fragment_orders, container, false);
        list = (GridView) layout.findViewById(R.id.list);
        _empty = (TextView) layout.findViewById(R.id.empty);
        _loader = (RelativeLayout) layout.findViewById(R.id.loader);
        // On supprime les filtres
        layout.findViewById(R.id.content_filter_wrap).setVisibility(View.GONE);

        // Starts with no cursor; each load hands the adapter's current cursor to the task, and the
        // result is swapped in.
        _model_adapter = new OrdModelAdapter(Const.main_activity, null);
        activity.refreshBreadcrumb();

        list.setAdapter(_model_adapter);
        list.setNumColumns(1);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Opens the model through the "id" argument, which OrdModelFragment reads.
                int ord_id = (Integer) v.getTag(R.string.TAG_ORD_ID);
                Bundle b = new Bundle();
                b.putInt("id", ord_id);
                FragmentsSupervisor.add(OrdModelFragment.class, b);
            }
        });
        _grid_count = (TextView) layout.findViewById(R.id.grid_count);

        layout.setOnScrollViewListener(new OnScrollViewListener() {
            public void onScrollChanged(ScrollingView v, int l, int t, int oldl, int oldt)
            {
                View view = v.getChildAt(v.getChildCount() - 1);
                // Pixels between the bottom of the last child and the bottom of the visible area:
                // a child bottom of 2000 with height 1200 and scrollY 760 gives 40, which is under
                // 50, so the next page loads.
                int diff = (view.getBottom() - (v.getHeight() + v.getScrollY()));

                // No load starts while one is running or once the last page has been reached.
                if (!_list_end && !_current_load && (diff < 50) ) {
                    _current_page++;
                    modelLoad();
                }
            }
        });

        modelLoad();

        return layout;
    }

    public void modelLoad()
    {
        // -1 means the offset is derived from _current_page and Const.PAGE_LIMIT is used as the
        // limit.
        modelLoad(false, -1, -1);
    }

    public void modelLoad(Boolean reset)
    {
        modelLoad(reset, -1, -1);
    }

    public void modelLoad(Boolean reset, Integer offset, Integer limit)
    {
        Bundle args = new Bundle();
        if (offset == -1) {
            args.putInt("offset", (_current_page-1)*Const.PAGE_LIMIT);
        } else {
            args.putInt("offset", offset);
        }
        if (limit == -1) {
            args.putInt("limit", Const.PAGE_LIMIT);
        } else {
            args.putInt("limit", limit);
        }
        args.putInt("state", 26);
        args.putString("sort", _sort_filter);

        // Any earlier task is cancelled before the new one starts.
        if(_ord_async_task != null) { _ord_async_task.cancel(true); }
        _ord_async_task = new OrdersAsyncTask(this , args, _model_adapter.getCursor(), reset);
        _ord_async_task.execute();
    }

    @Override
    public void onOrdersAsyncTaskStart(int id,Boolean reset) {
        _current_load = true;
        if (reset) {
            _list_end = false;
            _current_page = 1;
        }

        _loader.setVisibility(View.VISIBLE);
        _empty.setVisibility(View.GONE);
        // The grid is hidden only when it has no rows, so rows already shown stay visible while a
        // further page loads.
        if (_model_adapter.getCount() == 0) {
            list.setVisibility(View.GONE);
        }
    }

    @Override
    public void onOrdersAsyncTaskComplete(int id, Cursor cursor, int nb, Boolean is_end) {
        _model_adapter.swapCursor(cursor);
        _model_adapter.notifyDataSetChanged();
        if (list.getVisibility() == View.GONE) {
            list.setVisibility(View.VISIBLE);
        }
        _loader.setVisibility(View.GONE);
        _current_load = false;
        // When is_end is true, the scroll listener stops asking for more pages.
        _list_end = is_end;

        if (cursor.getCount() == 0) {
            _empty.setText(ToolsRes.getString(R.string.ord_model_empty));
            _empty.setVisibility(View.VISIBLE);
            _grid_count.setVisibility(View.GONE);
        } else {
            // The page is recomputed from the rows held by the cursor by integer division: with a
            // limit of 20, 45 rows give page 2.
            _current_page = cursor.getCount() / Const.PAGE_LIMIT;
            _grid_count.setVisibility(View.VISIBLE);
            _grid_count.setText(nb + " " + breadcrumb.toLowerCase());
        }
    }

}
