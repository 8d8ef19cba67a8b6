/*
 * Loads a user-address Cursor off the UI thread from a caller-supplied filter Bundle. The caller
 * is told before the query starts and is handed the open Cursor afterwards, unless the task was
 * cancelled, in which case the cursor is closed here instead.
 */
package com.raltedor.components.asynctask;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;

import com.raltedor.includes.users.UsersAddressDb;

public class AddressAsyncTask extends AsyncTask<Void, Void, Cursor> {
    public interface AddressAsyncTaskInterface{
        public void onAddressAsyncTaskStart();
        public void onAddressAsyncTaskComplete(Cursor c);
    }
    Bundle param;
    AddressAsyncTaskInterface mInterface;

    public AddressAsyncTask(AddressAsyncTaskInterface i,Bundle p){
        param = p;
        mInterface = i;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mInterface.onAddressAsyncTaskStart();
    }

    @Override
    protected Cursor doInBackground(Void... params) {
        Cursor c = UsersAddressDb.getInstance().get(param);
        // forces the query to run on the background thread
        c.getCount();
        return c;
    }

    @Override
    protected void onPostExecute(final Cursor a) {
        if (!isCancelled()) {
            mInterface.onAddressAsyncTaskComplete(a);
        }
    }

    @Override
    protected void onCancelled(Cursor a) {
        if (a != null && !a.isClosed()) {
            a.close();
        }
    }
}
