/*
 * Loads one page of user records from UsersDb on a background thread, then fills the shared Cache
 * bundles with per-user order figures, plus distances when Const.YUTO is set. onPreExecute reports
 * the reset flag to the listener. doInBackground runs the queries in order, checks for
 * cancellation between stages and returns null once cancelled. onPostExecute passes the merged
 * list, the total match count and the end flag to the listener, and only if the task was not
 * cancelled. When not resetting, new rows are appended in place to the list the caller passed in.
 */
package com.raltedor.components.asynctask;

import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;

import com.raltedor.auth.Authenticator;
import com.raltedor.includes.Cache;
import com.raltedor.includes.Const;
import com.raltedor.includes.orders.OrdProductsDb;
import com.raltedor.includes.orders.OrdersDb;
import com.raltedor.includes.other.LocationDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.users.UsersDb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class UsersAsyncTask extends AsyncTask<Void, Void, List<FdvContentValues>> {

    public interface UsersAsyncTaskInterface {
        void onUsersAsyncTaskStart(Boolean isReset);

        void onUsersAsyncTaskComplete(List<FdvContentValues> users, int total_matching, Boolean isEnd);
    }

    private Boolean isReset = false;
    private Bundle param;
    private UsersAsyncTaskInterface mInterface;
    /**
     * Set when the page holds fewer than 40 rows, which tells the listener there is nothing more
     * to fetch.
     */
    private Boolean isEnd = false;
    private List<FdvContentValues> current_list = null;
    /**
     * Total number of matching users; it stays 0 unless the page is non-empty and the query has a
     * "limit" key.
     */
    private int max_result = 0;

    /**
     * The Bundle is cloned so that rewriting "sort" and "ids" later does not change the caller's
     * Bundle, which means p must be non-null. clist is kept by reference and may be appended to.
     */
    public UsersAsyncTask(UsersAsyncTaskInterface i, Bundle p, List<FdvContentValues> clist, Boolean reset) {
        isReset = reset;
        param = (Bundle) p.clone();
        mInterface = i;
        current_list = clist;
    }

    @Override
    protected void onPreExecute() {
        mInterface.onUsersAsyncTaskStart(isReset);
        super.onPreExecute();
    }

    @Override
    protected List<FdvContentValues> doInBackground(Void... params) {
        // The "ord-late" sort is turned into an id filter over the users that get_not_ordered
        // returns as keys, sorted with "ids-asc". The ids come from a HashSet, so their list order
        // is not defined.
        if (param.containsKey("sort") && param.getString("sort").equals("ord-late")) {
            HashMap delayed = OrdProductsDb.getInstance().get_not_ordered(0, "year");
            ArrayList<Integer> ids = new ArrayList<Integer>();
            HashSet hs = new HashSet(delayed.keySet());
            for (Iterator iterator = hs.iterator(); iterator.hasNext(); ) {
                Integer id = (Integer) iterator.next();
                ids.add(id);
            }
            param.putString("sort", "ids-asc");
            param.putIntegerArrayList("ids", ids);
        }
        List<FdvContentValues> result = UsersDb.getInstance().get(param);
        // A page of 25 rows sets isEnd. A page of exactly 40 does not, so the next request may
        // come back empty.
        if (result.size() < 40)
            isEnd = true;
        if (this.isCancelled())
            return null;
        // Counts every match by repeating the query without offset, limit or sort and asking only
        // for ids. For example, with limit 40 and offset 80 over 130 matching users, max_result
        // becomes 130.
        if (result.size() > 0 && param.containsKey("limit")) {
            Bundle nb_res = (Bundle) param.clone();
            nb_res.remove("offset");
            nb_res.remove("limit");
            nb_res.remove("sort");
            nb_res.putBoolean("only_ids", true);
            List<FdvContentValues> cntres = UsersDb.getInstance().get(nb_res);
            max_result = cntres.size();
        }
        if (result.size() > 0) {
            if (this.isCancelled())
                return null;
            List<Integer> user_ids = new ArrayList<>();
            if (Const.YUTO) {
                // Calculate Distance
                Cursor l = LocationDb.getInstance().getLast();
                double lat = 0;
                double lng = 0;
                if (l != null && l.getCount() > 0) {
                    l.moveToFirst();
                    lat = l.getDouble(l.getColumnIndex("lat"));
                    lng = l.getDouble(l.getColumnIndex("lng"));
                }
                if (l != null)
                    l.close();
                // A stored position of exactly 0 latitude or 0 longitude counts as no position.
                // Users missing either coordinate get no new distance entry, so any older cached
                // value for them stays.
                if (lat != 0 && lng != 0) {
                    for (FdvContentValues contentValues : result) {
                        user_ids.add(contentValues.getAsInteger("id"));
                        if (contentValues.getAsDouble("latitude", 0.0) != 0 && contentValues.getAsDouble("longitude", 0.0) != 0) {
                            Location locationA = new Location("gps");
                            locationA.setLatitude(lat);
                            locationA.setLongitude(lng);
                            Location locationB = new Location("gps");
                            locationB.setLatitude(contentValues.getAsDouble("latitude"));
                            locationB.setLongitude(contentValues.getAsDouble("longitude"));
                            // distanceTo gives metres; dividing by 1000 stores kilometres, so 2500
                            // m becomes 2.5 under a key such as "usr_id_17".
                            double distance = (locationA.distanceTo(locationB) / 1000);
                            Cache.usr_distance.putDouble("usr_id_" + contentValues.getAsInteger("id"), distance);
                        }
                    }
                } else {
                    for (FdvContentValues contentValues : result) {
                        user_ids.add(contentValues.getAsInteger("id"));
                    }
                }
            } else {
                for (FdvContentValues contentValues : result) {
                    user_ids.add(contentValues.getAsInteger("id"));
                }
            }

            List<Integer> ord_state = new ArrayList<>();
            ord_state.add(28); //devis
            // Counts this page's users' orders in state 28, keyed per user. Users with no row get
            // no key written, so earlier cached counts for them are not cleared.
            Cursor co_ttc = OrdersDb.getInstance().get_count(user_ids, ord_state);
            if (co_ttc.getCount() > 0) {
                while (co_ttc.moveToNext()) {
                    Cache.ord_devis.putInt("usr_id_" + co_ttc.getInt(co_ttc.getColumnIndex("usr_id")), co_ttc.getInt(co_ttc.getColumnIndex("orders")));
                }
            }
            co_ttc.close();

            if (this.isCancelled())
                return null;
            List<Integer> ord_state_w = new ArrayList<>();
            ord_state_w.add(3); //waiting
            Cursor co_ttc_w = OrdersDb.getInstance().get_count(user_ids, ord_state_w);
            if (co_ttc_w != null && co_ttc_w.getCount() > 0) {
                while (co_ttc_w.moveToNext()) {
                    Cache.ord_wait.putInt("usr_id_" + co_ttc_w.getInt(co_ttc_w.getColumnIndex("usr_id")), co_ttc_w.getInt(co_ttc_w.getColumnIndex("orders")));
                }
            }
            co_ttc_w.close();

            if (this.isCancelled())
                return null;
            // Sums total_ttc over orders in the finalize states, restricted to the logged-in
            // seller's id, for each user on the page.
            Cursor co_ttc_p = OrdersDb.getInstance().get_profit(user_ids, Const.ORD.finalize_states, null, null, Authenticator.getSellerId());
            if (co_ttc_p != null && co_ttc_p.getCount() > 0) {
                while (co_ttc_p.moveToNext()) {
                    Cache.ord_profits.putDouble("usr_id_" + co_ttc_p.getInt(co_ttc_p.getColumnIndex("usr_id")), co_ttc_p.getDouble(co_ttc_p.getColumnIndex("total_ttc")));
                }
            }
            co_ttc_p.close();

            if (this.isCancelled())
                return null;
            // Stores each user's order total and the earliest order date under the same "usr_id_"
            // key scheme.
            Cursor co_ttc_s = OrdersDb.getInstance().get_sum(user_ids);
            if (co_ttc_s != null && co_ttc_s.getCount() > 0) {
                while (co_ttc_s.moveToNext()) {
                    Cache.ord_sum.putDouble("usr_id_" + co_ttc_s.getInt(co_ttc_s.getColumnIndex("usr_id")), co_ttc_s.getDouble(co_ttc_s.getColumnIndex("total_ttc")));
                    Cache.ord_sum_date.putString("usr_id_" + co_ttc_s.getInt(co_ttc_s.getColumnIndex("usr_id")), co_ttc_s.getString(co_ttc_s.getColumnIndex("min_date")));
                }
            }
            co_ttc_s.close();
        }
        if (this.isCancelled())
            return null;
        // Appending returns the caller's own list object, now longer. A reset, or no list to
        // append to, makes this page alone the result.
        if (!isReset && current_list != null)
            current_list.addAll(result);
        else
            current_list = result;
        return current_list;
    }

    @Override
    protected void onPostExecute(List<FdvContentValues> users) {
        // A null result means doInBackground stopped on cancellation, so the listener is not
        // called.
        if (users != null && !this.isCancelled())
            mInterface.onUsersAsyncTaskComplete(users, max_result, isEnd);
        else
            return;
    }
}
