/*
 * Fetches one page of invoice rows through OrdInvoicesDb in the background and either appends it
 * to the caller's list or replaces that list on reset. The start callback receives the reset flag.
 * The completion callback receives the merged list, the unpaged total and an end-of-data flag, and
 * it is skipped when the task is cancelled. Cancellation is only checked at delivery time, so both
 * queries always run.
 */
package com.raltedor.components.asynctask;

import android.os.AsyncTask;
import android.os.Bundle;

import com.raltedor.includes.orders.OrdInvoicesDb;
import com.raltedor.includes.tools.FdvContentValues;

import java.util.List;

public class InvoicesAsyncTask extends AsyncTask<Void, Void, List<FdvContentValues>> {
    public interface InvoicesAsyncTaskInterface{
        public void onInvoicesAsyncTaskStart(Boolean is_reset);
        public void onInvoicesAsyncTaskComplete(List<FdvContentValues> cursor, int max_result, Boolean is_end);
    }

    private Bundle _param;
    private Boolean _is_reset = false;
    private Boolean _is_end = false;
    private List<FdvContentValues> _current_list = null;
    private int _max_result = 0;
    private InvoicesAsyncTaskInterface _m_interface;

    /**
     * This constructor neither copies the Bundle nor sets reset, so rows are always appended to a
     * given list; _param itself is never modified here, since the total query works on a clone.
     */
    public InvoicesAsyncTask(InvoicesAsyncTaskInterface i,Bundle p,List<FdvContentValues> l){
        _param = p;
        _m_interface = i;
        _current_list = l;

    }

    /**
     * Copies the Bundle so that edits made by the caller after construction do not reach the
     * background query.
     */
    public InvoicesAsyncTask(InvoicesAsyncTaskInterface i,Bundle p,List<FdvContentValues> l,Boolean reset){
        _is_reset = reset;
        _param = (Bundle)p.clone();
        _m_interface = i;
        _current_list = l;

    }

    @Override
    protected void onPreExecute() {
        _m_interface.onInvoicesAsyncTaskStart(_is_reset);
        super.onPreExecute();
    }

    @Override
    protected List<FdvContentValues> doInBackground(Void... params) {
        List<FdvContentValues> a = OrdInvoicesDb.getInstance().get(_param);
        // A page shorter than 40 rows marks the end, e.g. 12 rows sets _is_end.
        if (a.size() < 40)
            _is_end = true;
        // The total comes from a copy with offset and limit dropped and only_ids set, e.g. a
        // 40-row page of 95 matching invoices yields 95; without a limit key the page size is
        // used.
        if (a.size() > 0 && _param.containsKey("limit")) {
            Bundle _param_total = (Bundle) _param.clone();
            _param_total.remove("offset");
            _param_total.remove("limit");
            _param_total.putBoolean("only_ids", true);
            _max_result = OrdInvoicesDb.getInstance().get(_param_total).size();
        } else
            _max_result = a.size();
        // Without reset, rows are added in place to the caller's list; on reset, or when no list
        // was passed, the new page becomes the result.
        if (!_is_reset && _current_list != null)
            _current_list.addAll(a);
        else
            _current_list = a;
        return _current_list;
    }

    @Override
    protected void onPostExecute(final List<FdvContentValues> a) {
        if (!isCancelled()) {
            _m_interface.onInvoicesAsyncTaskComplete(a, _max_result, _is_end);
        }
    }
}
