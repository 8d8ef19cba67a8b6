/*
 * Loads one page of reports for a paged list with the same pattern as the product loader, but over
 * a list of FdvContentValues instead of a cursor. The start callback fires, the page and the total
 * count are queried in the background, and the page is appended to the existing list unless this
 * is a reset before the callback receives it.
 */
package com.raltedor.components.asynctask;

import android.os.AsyncTask;
import android.os.Bundle;

import com.raltedor.includes.reports.ReportsDb;
import com.raltedor.includes.tools.FdvContentValues;

import java.util.List;

public class ReportsAsyncTask extends AsyncTask<Void, Void, List<FdvContentValues>> {

    ReportsAsyncTaskInterface mInterface;

    Bundle param;
    Boolean isReset = false;
    Boolean isEnd = false;
    List<FdvContentValues> current_cursor = null;
    int max_result = 0;


    public ReportsAsyncTask(ReportsAsyncTaskInterface asyncInterface, Bundle param, List<FdvContentValues> current_cursor, Boolean isReset) {
        this.isReset = isReset;
        this.param = param;
        this.mInterface = asyncInterface;
        this.current_cursor = current_cursor;
    }

    @Override
    protected void onPreExecute() {
        this.mInterface.onReportsAsyncTaskStart(this.isReset);
        super.onPreExecute();
    }

    @Override
    protected List<FdvContentValues> doInBackground(Void... voids) {
        List<FdvContentValues> reports = ReportsDb.getInstance().get(this.param);

        // A page with fewer than 40 entries marks the list as ended.
        if (reports.size() < 40) {
            this.isEnd = true;
        }

        // The total is the size of the same query run without offset and limit, for example 130
        // for a page of 40 out of 130.
        if (reports.size() > 0 && this.param.containsKey("limit")) {

            Bundle new_param = (Bundle) this.param.clone();
            new_param.remove("offset");
            new_param.remove("limit");

            this.max_result = ReportsDb.getInstance().get(new_param).size();
        } else {
            this.max_result = reports.size();
        }

        if (!this.isReset && this.current_cursor != null) {
            // Appending mutates the caller's list in place and returns that same list object.
            this.current_cursor.addAll(reports);
            return this.current_cursor;
        } else {
            return reports;
        }

    }

    @Override
    protected void onPostExecute(List<FdvContentValues> result) {
        // Cancelled or null results are not delivered.
        if (result == null || isCancelled()) {
            return;
        }
        this.mInterface.onReportsAsyncTaskComplete(result, this.max_result, this.isEnd);
    }

    public interface ReportsAsyncTaskInterface {
        void onReportsAsyncTaskStart(Boolean isReset);
        void onReportsAsyncTaskComplete(List<FdvContentValues> results, int max_result, Boolean isEnd);
    }


}
