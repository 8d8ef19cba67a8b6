/*
 * Search screen that sends a keyword, plus an optional list of result class ids, to a
 * SearchAsyncTask, which fills the results container. Typing, the button and filter taps all go
 * through execSearch. It removes any pending run of the searchtask runnable, then runs it at once
 * or posts it 500 ms later, so quick successive changes collapse into one search. The runnable
 * reads current_keyword and search_cls only when it runs. The task's start and complete callbacks
 * swap between the loader, the results and the empty message.
 */
package com.raltedor.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.raltedor.R;
import com.raltedor.components.asynctask.SearchAsyncTask;
import com.raltedor.includes.Const;
import com.raltedor.includes.tools.Tools;
import com.raltedor.includes.tools.ToolsRes;
import com.raltedor.views.FdvEditTextSearchView;
import com.raltedor.views.FilterView;
import com.raltedor.views.LinearLayoutFloating;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SearchFragment extends ParentFragment implements SearchAsyncTask.SearchAsyncTaskInterface {

    ScrollView layout;
    TextView msg_empty;
    RelativeLayout loader;
    FdvEditTextSearchView input_search;
    SearchAsyncTask searchAsyncTask;
    Boolean currentLoad = false;
    Boolean list_end = false;
    int currentPage = 1;
    Button btn_search;

    /**
     * Class ids to search in; while empty, no "cls_ids" entry is put in the request.
     */
    ArrayList<Integer> search_cls = new ArrayList<Integer>();

    Handler handler = new Handler();
    Runnable searchtask = null;
    /**
     * Updated by the input view's callback just before execSearch, so the runnable always sees the
     * latest text.
     */
    String current_keyword = "";

    public SearchFragment() {
        breadcrumb = ToolsRes.getString(R.string.searching);
        is_unique_last = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        layout = (ScrollView) inflater.inflate(R.layout.fragment_search, container, false);
        activity.refreshBreadcrumb();

        searchtask = new Runnable() {

            @Override
            public void run() {

                // A blank or whitespace-only keyword starts no search, so toggling filters with an
                // empty field does nothing.
                if (!current_keyword.trim().equals("")) {

                    Bundle args = new Bundle();

                    args.putString("query", current_keyword);
                    if (search_cls.size() > 0) {
                        args.putIntegerArrayList("cls_ids", search_cls);
                    }
                    if (searchAsyncTask != null) {
                        // The previous task is destroyed before a new one is created, so only one
                        // search task is held at a time.
                        searchAsyncTask.destroy();
                    }

                    // Refresh is always true here, so each new search resets currentPage to 1 and
                    // clears list_end in the start callback.
                    searchAsyncTask = new SearchAsyncTask(SearchFragment.this, args, results, true);
                    searchAsyncTask.execute();
                }
            }
        };

        btn_search = (Button) layout.findViewById(R.id.btn_search);
        btn_search.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The button bypasses the 500 ms delay and also drops any search still waiting to
                // run.
                execSearch(true);
                Tools.hideKeyboard();
            }
        });

        // Pas de tri dans cette page
        ((Spinner) layout.findViewById(R.id.sort)).setVisibility(View.GONE);

        results = (LinearLayoutFloating) layout.findViewById(R.id.results);
        msg_empty = (TextView) layout.findViewById(R.id.empty);
        loader = (RelativeLayout) layout.findViewById(R.id.loader);

        input_search = (FdvEditTextSearchView) layout.findViewById(R.id.input_search);


        input_search.setInterface(new FdvEditTextSearchView.FdvEditTextSearchViewInterface() {

            @Override
            public void onSearchChange(String query, Boolean suggest) {
                current_keyword = query;
                // The input view's suggest flag decides whether the search runs immediately or
                // after the delay.
                execSearch(suggest);
            }
        });


        input_search.setOdd();
        input_search.getFocus();


        initListType("", layout);

        // When Const.ord_id is positive, the search is fixed to class 1 and no filter views are
        // built, so the user cannot change it.
        if (Const.ord_id > 0) {
            search_cls.add(1);
        } else {
            LinearLayoutFloating content_filter = (LinearLayoutFloating) layout.findViewById(R.id.content_filter);

            // A HashMap does not keep insertion order, so the filters may appear in a different
            // order from these put calls.
            Map<Integer, String> filter_search_cls_list = new HashMap<Integer, String>();

            filter_search_cls_list.put(1, ToolsRes.getString(R.string.products));
            filter_search_cls_list.put(4, ToolsRes.getString(R.string.orders));
            filter_search_cls_list.put(2, ToolsRes.getString(R.string.users));

            for (Map.Entry<Integer, String> filter_name : filter_search_cls_list.entrySet()) {
                // search_cls is still empty at this point, so every filter view starts inactive.
                FilterView filterView = new FilterView(activity, filter_name.getValue(), search_cls.contains(filter_name.getKey()));
                filterView.setOrdStateId(filter_name.getKey());

                filterView.addOnClickListener(new FilterView.OnClickListener() {

                    @Override
                    public void onClick(FilterView filterView) {
                        if (filterView.isActive()) {
                            search_cls.add(filterView.getFilterId());
                        } else {
                            // indexOf returns an int, so this calls remove by position, removing
                            // the element at the found index rather than searching by value.
                            search_cls.remove(search_cls.indexOf(filterView.getFilterId()));
                        }

                        // Filter changes use the delayed path, so several quick taps lead to one
                        // search.
                        execSearch(false);
                    }
                });

                content_filter.addView(filterView);
            }
        }

        return layout;
    }

    public void onSearchAsyncTaskStart(Boolean refresh) {
        currentLoad = true;
        if (refresh) {
            list_end = false;
            currentPage = 1;
        }

        loader.setVisibility(View.VISIBLE);
        msg_empty.setVisibility(View.GONE);
        results.setVisibility(View.GONE);
    }

    public void onSearchAsyncTaskComplete(Boolean list_end) {

        loader.setVisibility(View.GONE);
        results.setVisibility(View.VISIBLE);
        currentLoad = false;
        this.list_end = list_end;

        // The empty message is shown only when the task added no child views to the results
        // container.
        if (results.getChildCount() == 0) {

            msg_empty.setText(ToolsRes.getString(R.string.search_empty));
            msg_empty.setVisibility(View.VISIBLE);
        }
    }

    private void execSearch(Boolean immediat) {

        // Removing pending callbacks first means a new request always replaces one still waiting,
        // rather than adding another.
        if (handler != null) {
            handler.removeCallbacks(searchtask);
        }

        if (immediat) {
            searchtask.run();
        } else {
            // 500 ms is the debounce window; any change within it restarts the wait.
            handler.postDelayed(searchtask, 500);
        }
    }
}
