/*
 * Fetches one page of rows through OrdBlDb on a background thread and either appends it to the
 * caller's list or replaces that list on reset. The start callback gets the reset flag on the UI
 * thread. The completion callback gets the merged list, the unpaged total and whether this page
 * was the last, and is skipped once the task is cancelled.
 */
package com.raltedor.components.asynctask;

import android.os.AsyncTask;
import android.os.Bundle;

import com.raltedor.includes.orders.OrdBlDb;
import com.raltedor.includes.tools.FdvContentValues;

import java.util.List;

public class BlAsyncTask extends AsyncTask<Void, Void, List<FdvContentValues>> {
    public interface BlAsyncTaskInterface{
        public void onBlAsyncTaskStart(Boolean is_reset);
        public void onBlAsyncTaskComplete(List<FdvContentValues> cursor, int max_result, Boolean is_end);
    }

    private Bundle _param;
    private Boolean _is_reset = false;
    private Boolean _is_end = false;
    private List<FdvContentValues> _current_list = null;
    private int _max_result = 0;
    private BlAsyncTaskInterface _m_interface;

    public BlAsyncTask(BlAsyncTaskInterface i,Bundle p,List<FdvContentValues> l,Boolean reset){
        _is_reset = reset;
        // The Bundle is cloned so that later edits by the caller cannot change the query while it
        // runs.
        _param = (Bundle)p.clone();
        _m_interface = i;
        _current_list = l;

    }

    @Override
    protected void onPreExecute() {
        _m_interface.onBlAsyncTaskStart(_is_reset);
        super.onPreExecute();
    }

    @Override
    protected List<FdvContentValues> doInBackground(Void... params) {
        // Returning null when cancelled is harmless because onPostExecute delivers nothing for a
        // cancelled task.
        if (isCancelled())
            return null;
        List<FdvContentValues> a = OrdBlDb.getInstance().get(_param);
        // A page shorter than 40 rows is taken as the last one, e.g. 25 rows sets _is_end while
        // exactly 40 does not.
        if (a.size() < 40)
            _is_end = true;
        if (isCancelled())
            return null;

        // The total is a second query on a copy with offset and limit removed and only_ids set,
        // e.g. a 40-row page out of 130 matches gives 130; without a limit key the page size
        // itself is the total.
        if (a.size() > 0 && _param.containsKey("limit")) {
            Bundle _param_total = (Bundle) _param.clone();
            _param_total.remove("offset");
            _param_total.remove("limit");
            _param_total.putBoolean("only_ids", true);
            _max_result = OrdBlDb.getInstance().get(_param_total).size();
        } else
            _max_result = a.size();
        // Without reset, the new rows are appended in place to the list the caller passed in; on
        // reset, or when no list was given, the fresh page becomes the result.
        if (!_is_reset && _current_list != null) {
            _current_list.addAll(a);
        } else
            _current_list = a;
        return _current_list;
    }

    @Override
    protected void onPostExecute(final List<FdvContentValues> a) {
        if (!isCancelled()) {
            _m_interface.onBlAsyncTaskComplete(a, _max_result, _is_end);
        }
    }
}
