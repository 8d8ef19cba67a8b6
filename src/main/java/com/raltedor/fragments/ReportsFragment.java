/*
 * Shows a paged list of notes for the user id passed in the fragment arguments, and loads more
 * rows as the list is scrolled near its bottom. Every load goes through reportsLoad, which works
 * out the offset and limit, requests cancellation of the previous task and starts a
 * ReportsAsyncTask. The task reports back through onReportsAsyncTaskStart and
 * onReportsAsyncTaskComplete, which keep currentPage, currentLoad and list_end in step and push
 * the returned list into the adapter. A "ReportsList" broadcast reloads from offset 0, but only
 * between onResume and onPause.
 */
package com.raltedor.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.raltedor.MainApplication;
import com.raltedor.R;
import com.raltedor.components.adapters.ReportAdapter;
import com.raltedor.components.asynctask.ReportsAsyncTask;
import com.raltedor.includes.Const;

import java.util.List;

public class ReportsFragment extends ParentFragment implements ReportsAsyncTask.ReportsAsyncTaskInterface {

    private ListView layout;
    private ReportAdapter reportAdapter;
    private ReportsAsyncTask reportsAsyncTask;
    private TextView grid_count;
    /**
     * One-based page counter; a non-refresh load fetches from offset (currentPage - 1) *
     * Const.PAGE_LIMIT.
     */
    private Integer currentPage = 1;
    /**
     * Set from the task's result; once true, scrolling no longer asks for more pages until a
     * refresh clears it.
     */
    private Boolean list_end = false;
    /**
     * True from the task's start callback until its complete callback, so a second
     * scroll-triggered load cannot start meanwhile.
     */
    private Boolean currentLoad = false;
    /**
     * Stays 0 when the arguments carry no "usr_id", which sends the view down the error branch.
     */
    private Integer usr_id = 0;

    public ReportsFragment() {
        breadcrumb = "Notes";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        layout = (ListView) inflater.inflate(R.layout.fragment_reports, container, false);
        LinearLayout header = (LinearLayout) inflater.inflate(R.layout.report_header, null, false);
        layout.addHeaderView(header);
        layout.addFooterView(new View(MainApplication.getAppContext()));
        // The adapter starts with no list; its list is handed to each task and replaced by the one
        // the task returns.
        reportAdapter = new ReportAdapter(MainApplication.getAppContext(), null);

        Bundle args = getArguments();
        if (args.containsKey("usr_id")) {
            usr_id = args.getInt("usr_id");
        }

        // With no user id, no adapter, scroll listener or first load is set up; only the error
        // fragment is requested.
        if (usr_id == 0) {
            Const.main_activity.getFragmentError();
        } else {
            activity.refreshBreadcrumb();

            layout.setAdapter(reportAdapter);

            grid_count = (TextView) header.findViewById(R.id.grid_count);

            layout.setOnItemClickListener(null);
            // chargement auto
            layout.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                    // Pixels between the bottom of the last laid-out child and the bottom of the
                    // list's visible area; below 50 means the end is nearly in view.
                    int y = view.getChildAt(view.getChildCount() - 1).getBottom() - (view.getHeight() + view.getScrollY());

                    // rechargement de la liste ?
                    if (!list_end && !currentLoad && y < 50) {
                        // The page is advanced before loading so the offset points at the next
                        // page, e.g. page 2 to 3 gives offset 2 * PAGE_LIMIT.
                        currentPage++;
                        reportsLoad();
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }
            });

            // Premier chargement
            reportsLoad();
        }

        return layout;
    }

    public void reportsLoad() {
        reportsLoad(false, -1, -1);
    }

    public void reportsLoad(Boolean refresh) {
        reportsLoad(refresh, -1, -1);
    }

    /**
     * An offset or limit of -1 means "use the default": offset 0 on refresh, otherwise from
     * currentPage, and a limit of Const.PAGE_LIMIT.
     */
    public void reportsLoad(Boolean refresh, Integer offset, Integer limit) {
        Bundle args = new Bundle();
        if (offset.equals(-1)) {
            // For example, with currentPage 3 and a PAGE_LIMIT of 20, a non-refresh load starts at
            // offset 40.
            offset = refresh ? 0 : ((currentPage - 1) * Const.PAGE_LIMIT);
        }

        args.putInt("offset", offset);

        if (limit.equals(-1)) {
            limit = Const.PAGE_LIMIT;
        }
        args.putInt("limit", limit);

        // The user id is sent only when positive.
        if (usr_id > 0) {
            args.putInt("usr_id", usr_id);
        }
        if (reportsAsyncTask != null) {
            reportsAsyncTask.cancel(true);
        }

        reportsAsyncTask = new ReportsAsyncTask(this, args, reportAdapter.getList(), refresh);
        reportsAsyncTask.execute();
    }

    public void onReportsAsyncTaskStart(Boolean refresh) {
        currentLoad = true;
        if (refresh) {
            list_end = false;
            currentPage = 1;
        }
    }

    public void onReportsAsyncTaskComplete(List data, int total, Boolean list_end) {
        reportAdapter.swapList(data);
        reportAdapter.notifyDataSetChanged();
        currentLoad = false;
        this.list_end = list_end;
        if (data.size() == 0) {
            grid_count.setVisibility(View.GONE);
        } else {
            // The page is rebuilt from the total rows now held, by integer division: 40 rows with
            // a PAGE_LIMIT of 20 give page 2, so the next scroll load asks for offset 40.
            currentPage = (data.size() / Const.PAGE_LIMIT);
            grid_count.setVisibility(View.VISIBLE);
            // The header shows the server total with the lower-cased breadcrumb, for example "57
            // notes".
            grid_count.setText(total + " " + breadcrumb.toLowerCase());
        }
    }


    private BroadcastReceiver _refresh_reports = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
          reportsLoad(true);
      }
    };

    @Override
    public void onResume() {
        // The receiver is only registered while the fragment is resumed, so "ReportsList"
        // broadcasts sent while paused trigger no reload.
        activity.registerBroadcast(_refresh_reports, "ReportsList");
        super.onResume();
    }

    @Override
    public void onPause() {
        activity.unregisterBroadcast(_refresh_reports);
        super.onPause();
    }

}
