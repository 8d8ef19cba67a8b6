/*
 * Loads one page of products for a paged list and prepares their prices. The start callback fires,
 * the page is queried, the total count is computed by re-running the query without paging, and the
 * page is appended to the existing cursor unless this is a reset. Every row then has its price
 * warmed: parents that are not orderable get their minimum price put in Cache.prices, the rest go
 * through a batch price lookup and a promotion lookup. The resulting cursor belongs to the
 * completion callback; on cancellation the newly queried cursor is closed instead.
 */
package com.raltedor.components.asynctask;

import android.database.Cursor;
import android.database.MergeCursor;
import android.os.AsyncTask;
import android.os.Bundle;

import com.raltedor.includes.Cache;
import com.raltedor.includes.Const;
import com.raltedor.includes.catalog.ProductsDb;
import com.raltedor.includes.catalog.prices.PricesDb;
import com.raltedor.includes.other.ConfigDb;

import java.util.ArrayList;

public class ProductsAsyncTask extends AsyncTask<Void, Void, Cursor> {

    ProductsAsyncTaskInterface mInterface;

    Bundle param;
    Cursor current_cursor;
    Boolean isReset = false;
    Boolean isEnd = false;
    int max_result = 0;


    public ProductsAsyncTask(ProductsAsyncTaskInterface asyncInterface, Bundle param, Cursor current_cursor) {
        this.param = param;
        this.current_cursor = current_cursor;
        this.mInterface = asyncInterface;
    }

    public ProductsAsyncTask(ProductsAsyncTaskInterface asyncInterface, Bundle param, Cursor current_cursor, Boolean isReset) {
        this.isReset = isReset;
        this.param = param;
        this.current_cursor = current_cursor;
        this.mInterface = asyncInterface;
    }

    @Override
    protected void onPreExecute() {
        // Notifies the listener on the UI thread before the background query starts.
        this.mInterface.onProductsAsyncTaskStart(this.isReset);
        super.onPreExecute();
    }

    @Override
    protected Cursor doInBackground(Void... voids) {
        Cursor prd_result = ProductsDb.getInstance().get(this.param);
        Cursor tmp_result = null;

        if (prd_result == null) {
            return null;
        } else {
            // A page with fewer than 40 rows marks the list as ended.
            if (prd_result.getCount() < 40) { this.isEnd = true; }
        }
        // Keeps a handle on the newly queried cursor so each cancellation path can close it even
        // after prd_result is replaced by a merged cursor.
        Cursor page_result = prd_result;

        if (isCancelled()) { page_result.close(); return null; }

        // The total count comes from re-running the query without offset and limit; for example, a
        // page of 40 rows out of 130 matches gives max_result 130. With no limit or an empty page,
        // the page count is used.
        if (prd_result.getCount() > 0 && this.param.containsKey("limit")) {
            Bundle new_param = (Bundle) this.param.clone();
            new_param.remove("offset");
            new_param.remove("limit");
            tmp_result = ProductsDb.getInstance().get(new_param);
            this.max_result = tmp_result.getCount();
            tmp_result.close();
        } else {
            this.max_result = prd_result.getCount();
        }
        if (isCancelled()) { page_result.close(); return null; }

        if (!this.isReset && this.current_cursor != null) {
            // When appending, earlier rows come first, then the new page.
            prd_result = new MergeCursor(new Cursor[]{this.current_cursor, prd_result});
        }

        ArrayList<Integer> ids = new ArrayList<>();
        if (prd_result.getCount() > 0) {
            while (prd_result.moveToNext()) {
                if (isCancelled()) { page_result.close(); return null; }
                // Parents that cannot be ordered get their minimum price stored in Cache.prices
                // under the key PricesDb builds for user Const.ord_usr_id, quantity 1 and colisage
                // 0.
                if (!ConfigDb.getBoolean("fdv_prd_parent_orderable", false) && ProductsDb.getInstance().is_parent(prd_result.getInt(prd_result.getColumnIndex("id")))) {
                    String key = PricesDb.getInstance().getKey(prd_result.getInt(prd_result.getColumnIndex("id")), Const.ord_usr_id, 1.0, 0, Const.DISPLAY.is_ttc());
                    Cache.prices.put(key, ProductsDb.getInstance().get_min_price(prd_result.getInt(prd_result.getColumnIndex("id"))));
                } else {
                    ids.add(prd_result.getInt(prd_result.getColumnIndex("id")));
                }
            }
        }

        // Rewinds so the consumer can iterate from the first row.
        prd_result.moveToPosition(-1);
        if (ids.size() > 0) {
            // Called for its effect on the remaining ids with the same arguments as the cache key
            // above; its return value is not used.
            PricesDb.getInstance().get(ids, Const.ord_usr_id, 1.0, 0, Const.DISPLAY.is_ttc());
            for (int i = 0; i < (int) ids.size(); i++) {
                if (isCancelled()) { page_result.close(); return null; }
                PricesDb.getInstance().promotions_get(ids.get(i), Const.ord_usr_id, 1.0, 0);
            }
        }

        if (isCancelled()) {
            page_result.close();
            return null;
        }
        return prd_result;
    }

    @Override
    protected void onPostExecute(Cursor prd_result) {
        // A result that will not be delivered is closed here, since no consumer will close it.
        if (prd_result == null || isCancelled()) {
            if (prd_result != null) prd_result.close();
            return;
        }
        this.mInterface.onProductsAsyncTaskComplete(prd_result, this.max_result, this.isEnd);
    }

    public interface ProductsAsyncTaskInterface {
        void onProductsAsyncTaskStart(Boolean isReset);
        void onProductsAsyncTaskComplete(Cursor result, int max_result, Boolean isEnd);
    }


}
