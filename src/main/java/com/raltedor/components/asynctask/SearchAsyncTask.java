/*
 * Runs a global search and shows the hits as product, user and order rows. doInBackground queries
 * SearchDb, splits hit ids by class (1 products, 2 users, 4 orders) and builds one child task per
 * non-empty class, each limited to 50 rows. onPostExecute starts them, and each completion
 * callback stores the loaded rows in tmp_results_2, decrements current_task and calls display.
 * display renders only once every child has answered, in search-hit order, then reports
 * completion. destroy cancels the children along with this task.
 */
package com.raltedor.components.asynctask;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.raltedor.R;
import com.raltedor.components.FragmentsSupervisor;
import com.raltedor.components.display.list.OrdListDisplay;
import com.raltedor.components.display.list.PrdListDisplay;
import com.raltedor.components.display.list.UsrListDisplay;
import com.raltedor.fragments.OrderFragment;
import com.raltedor.fragments.ProductFragment;
import com.raltedor.fragments.UserFragment;
import com.raltedor.includes.Const;
import com.raltedor.includes.other.SearchDb;
import com.raltedor.includes.tools.CursorDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.views.LinearLayoutFloating;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchAsyncTask extends AsyncTask<Void, Void, Boolean> implements ProductsAsyncTask.ProductsAsyncTaskInterface, UsersAsyncTask.UsersAsyncTaskInterface, OrdersAsyncTask.OrdersAsyncTaskInterface {

    SearchAsyncTaskInterface mInterface;
    Bundle param;
    private LinearLayoutFloating adapter;
    private Cursor results;
    private ProductsAsyncTask prdtask;
    private UsersAsyncTask usrtask;
    private OrdersAsyncTask ordtask;
    /**
     * Number of child tasks still pending; display does nothing until it is back to 0.
     */
    private int current_task = 0;
    private Boolean is_reset;
    private int limit = 50;
    private List<View> finals_results = new ArrayList<>();
    /**
     * Loaded rows keyed by class and id, for example "1-42" for product 42, matching the keys
     * display builds from search hits.
     */
    private HashMap<String, FdvContentValues> tmp_results_2 = new HashMap<>();

    public SearchAsyncTask(SearchAsyncTaskInterface searchAsyncTaskInterface, Bundle param, LinearLayoutFloating adapter, Boolean is_reset) {
        this.param = param;
        this.adapter = adapter;
        this.mInterface = searchAsyncTaskInterface;
        this.is_reset = is_reset;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        this.mInterface.onSearchAsyncTaskStart(is_reset);
        // Clears any views from a previous search at start.
        adapter.removeAllViews();
        current_task = 0;
    }

    /**
     * Child tasks run separately and call back into this object, so they are cancelled too.
     */
    public void destroy() {
        if (ordtask != null) ordtask.cancel(true);
        if (usrtask != null) usrtask.cancel(true);
        if (prdtask != null) prdtask.cancel(true);
        this.cancel(true);
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        this.results = null;

        // A blank query returns false, so onPostExecute starts no child tasks and no completion
        // callback fires.
        if (this.param.getString("query", "").trim().equals("")) return false;

        this.results = SearchDb.getInstance().search(this.param.getString("query"), this.param.getIntegerArrayList("cls_ids"));

        if (results.getCount() > 0) {

            if (isCancelled()) return false;
            ArrayList<Integer> prd_ids = new ArrayList<>();
            ArrayList<Integer> usr_ids = new ArrayList<>();
            ArrayList<Integer> ord_ids = new ArrayList<>();

            while (results.moveToNext()) {
                if (isCancelled()) return false;
                // The object id sits in column obj_0; classes other than 1, 2 and 4 are ignored.
                switch (results.getInt(results.getColumnIndex("cls_id"))) {
                    case 1:
                        prd_ids.add(results.getInt(results.getColumnIndex("obj_0")));
                        break;
                    case 2:
                        usr_ids.add(results.getInt(results.getColumnIndex("obj_0")));
                        break;
                    case 4:
                        ord_ids.add(results.getInt(results.getColumnIndex("obj_0")));
                        break;
                }
            }

            if (prd_ids.size() > 0) {
                Bundle param = new Bundle();
                param.putIntegerArrayList("ids", prd_ids);
                param.putBoolean("publish", Const.DISPLAY.catalog_prd_publish);
                param.putBoolean("childs", true);
                param.putString("sort", "ids-asc");
                param.putInt("offset", 0);
                param.putInt("limit", limit);
                // Child tasks are only built here; AsyncTask.execute must be called on the UI
                // thread, so they are started in onPostExecute.
                prdtask = new ProductsAsyncTask(this, param, null);
                current_task++;
            }

            if (usr_ids.size() > 0) {
                Bundle param = new Bundle();
                param.putIntegerArrayList("ids", usr_ids);
                param.putInt("offset", 0);
                param.putInt("limit", limit);
                usrtask = new UsersAsyncTask(this, param, null, true);
                current_task++;
            }

            if (ord_ids.size() > 0) {
                Bundle param = new Bundle();
                param.putIntegerArrayList("ids", ord_ids);
                param.putInt("offset", 0);
                param.putInt("limit", limit);
                ordtask = new OrdersAsyncTask(this, param, null);
                current_task++;
            }

        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean is_true) {

        if (is_true) {
            // display also runs right away: with no child tasks current_task is 0, so an empty
            // list is shown and completion is reported at once.
            if (prdtask != null) prdtask.execute();
            if (usrtask != null) usrtask.execute();
            if (ordtask != null) ordtask.execute();
            display();
        }
    }

    private void display() {
        if (this.isCancelled()) return ;

        // Waits until every child task has called back.
        if (current_task > 0) return ;

        // List type 1 shows two columns, any other value shows one.
        if (Const.get("list_type") == 1) {
            this.adapter.setCol(2);
        } else {
            this.adapter.setCol(1);
        }

        this.finals_results.clear();

        if (this.results != null) {
            this.results.moveToPosition(-1);
            int i = 0;
            while (this.results.moveToNext()) {
                // Hits with no loaded row are skipped and do not count toward the limit.
                String key = this.results.getInt(this.results.getColumnIndex("cls_id")) + "-" + this.results.getInt(this.results.getColumnIndex("obj_0"));
                if (!tmp_results_2.containsKey(key)) {
                    continue;
                }

                i++;
                // At most limit views are built; with 60 loaded hits, only the first 50 appear.
                if (i > this.limit) {
                    break;
                }

                if (this.results.getInt(this.results.getColumnIndex("cls_id")) == 1) {

                    View view       = new PrdListDisplay().getView();
                    PrdListDisplay.setData(view, tmp_results_2.get(key), R.drawable.item_white, "120x120");
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Bundle param = new Bundle();
                            // The product id is read back from the clicked view's tag.
                            param.putInt("id", (int) v.getTag(R.string.TAG_PRD_ID));
                            FragmentsSupervisor.add(ProductFragment.class, param);
                        }
                    });
                    finals_results.add(view);
                } else if (this.results.getInt(this.results.getColumnIndex("cls_id")) == 2) {

                    View view       = new UsrListDisplay().getView();
                    UsrListDisplay.setData(view, tmp_results_2.get(key), R.drawable.item_white);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Bundle param = new Bundle();
                            param.putInt("id", (int) v.getTag(R.string.TAG_USR_ID));
                            FragmentsSupervisor.add(UserFragment.class, param);
                        }
                    });
                    finals_results.add(view);
                } else if (this.results.getInt(this.results.getColumnIndex("cls_id")) == 4) {

                    View view       = new OrdListDisplay().getView();
                    OrdListDisplay.setData(view, tmp_results_2.get(key), R.drawable.item_white, true);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Bundle param = new Bundle();
                            param.putInt("id", (int) v.getTag(R.string.TAG_ORD_ID));
                            FragmentsSupervisor.add(OrderFragment.class, param);
                        }
                    });
                    finals_results.add(view);
                }
            }
            // The search cursor is closed after this pass, so the rows are rendered only once.
            this.results.close();
        }
        this.adapter.removeAllViews();
        for (int i = 0; i < this.finals_results.size(); i++) {
            this.adapter.addView(this.finals_results.get(i));
        }

        this.mInterface.onSearchAsyncTaskComplete(true);
    }

    @Override
    public void onProductsAsyncTaskStart(Boolean isReset) {

    }

    @Override
    public void onProductsAsyncTaskComplete(Cursor result, int max_result, Boolean isEnd) {
        if (this.isCancelled()) return ;

        // Each row is copied into FdvContentValues so the cursor can be closed right away.
        if (result.getCount() > 0) {
            while (result.moveToNext()) {
                this.tmp_results_2.put("1-" + result.getInt(result.getColumnIndex("id")), CursorDb.toFdvContentValues(result));
            }
        }
        result.close();
        current_task--;
        this.display();

    }

    @Override
    public void onUsersAsyncTaskStart(Boolean isReset) {

    }

    @Override
    public void onUsersAsyncTaskComplete(List<FdvContentValues> results, int max_result, Boolean isEnd) {
        if (this.isCancelled()) return ;

        if (results.size() > 0) {
            for (FdvContentValues result : results) {
                // Users already arrive as FdvContentValues and are stored as they are.
                this.tmp_results_2.put("2-" + result.getAsInteger("id"), result);
            }
        }
        current_task--;
        this.display();
    }

    @Override
    public void onOrdersAsyncTaskStart(int id, Boolean isReset) {

    }

    @Override
    public void onOrdersAsyncTaskComplete(int id, Cursor result, int max_result, Boolean isEnd) {
        if (this.isCancelled()) return ;

        if (result.getCount() > 0) {
            while (result.moveToNext()) {
                // The id parameter is not used; rows are keyed by class 4 and the order id.
                this.tmp_results_2.put("4-" + result.getInt(result.getColumnIndex("id")), CursorDb.toFdvContentValues(result));
            }
        }
        result.close();
        current_task--;
        this.display();
    }

    public interface SearchAsyncTaskInterface {
        void onSearchAsyncTaskStart(Boolean isReset);
        void onSearchAsyncTaskComplete(Boolean has_results);
    }


}
