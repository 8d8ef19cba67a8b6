/*
 * Fetches, off the UI thread, the users whose parent_id equals the given id, and hands the list to
 * the listener unless the task was cancelled.
 */
package com.raltedor.components.asynctask;

import android.os.AsyncTask;
import android.os.Bundle;

import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.users.UsersDb;

import java.util.List;

public class UsrContactsAsyncTask extends AsyncTask<Void, Void, List<FdvContentValues>> {

    public interface UsrContactsAsyncTaskInterface {
        void onUsrContactsComplete(List<FdvContentValues> contacts);
    }

    UsrContactsAsyncTaskInterface mInterface;
    int usr_id = 0;

    public UsrContactsAsyncTask(UsrContactsAsyncTaskInterface i, int id) {
        mInterface = i;
        usr_id = id;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected List<FdvContentValues> doInBackground(Void... params) {
        // The Bundle holds only parent_id, so no sort, offset or limit is applied.
        Bundle B = new Bundle();
        B.putInt("parent_id", usr_id);
        List<FdvContentValues> result = UsersDb.getInstance().get(B);
        result.size();
        return result;
    }

    @Override
    protected void onPostExecute(List<FdvContentValues> list) {
        // Once cancelled, the listener is never called with the list.
        if (this.isCancelled())
            return;
        mInterface.onUsrContactsComplete(list);
    }
}
