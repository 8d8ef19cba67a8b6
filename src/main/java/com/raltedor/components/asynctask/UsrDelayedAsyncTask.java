/*
 * Runs OrdProductsDb.get_delayed for one user on a background thread and hands the resulting
 * Cursor to the listener. After delivery the listener owns the cursor. If the task is cancelled,
 * onCancelled closes the cursor instead.
 */
package com.raltedor.components.asynctask;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;

import com.raltedor.includes.orders.OrdProductsDb;

public class UsrDelayedAsyncTask extends AsyncTask<Void, Void, Cursor> {

    public interface UsrDelayedAsyncTaskInterface {
        void onUsrDelayedAsyncTaskComplete(Cursor res);
    }

    UsrDelayedAsyncTaskInterface mInterface;
    int usr_id = 0;
    private Bundle param;

    public UsrDelayedAsyncTask(UsrDelayedAsyncTaskInterface i, int id, Bundle p) {
        mInterface = i;
        usr_id = id;
        // A null p leaves param null, and get_delayed then receives null.
        if (p != null)
            param = (Bundle) p.clone();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Cursor doInBackground(Void... params) {
        Cursor result = OrdProductsDb.getInstance().get_delayed(usr_id, 0, param);
        result.getCount();
        return result;
    }

    @Override
    protected void onPostExecute(Cursor list) {
        // This check skips delivery, but a cancelled task normally ends in onCancelled instead.
        if (this.isCancelled())
            return;
        mInterface.onUsrDelayedAsyncTaskComplete(list);
    }

    /**
     * The listener never sees this cursor, so it is closed here to release it.
     */
    @Override
    protected void onCancelled(Cursor list) {
        if (list != null)
            list.close();
    }
}
