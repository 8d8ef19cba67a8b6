/*
 * Loads one product's price off the UI thread and writes it, formatted, into a TextView,
 * optionally with a promotional price in a second view. doInBackground picks the base price,
 * fetches a promotion only when a promo view exists, detects weight-sold products and reads the
 * colisage quantity, storing all of these in fields. onPostExecute scales the price by colisage,
 * sets the texts and strike-through, then hands the computed values to the optional callback.
 * setInterface and showUnit must be called before execute, because the fields they set are read
 * only in onPostExecute.
 */
package com.raltedor.components.asynctask;

import android.database.Cursor;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.raltedor.includes.Const;
import com.raltedor.includes.catalog.ProductsDb;
import com.raltedor.includes.catalog.prd.PrdColisageClassifyDb;
import com.raltedor.includes.catalog.prices.PricesDb;
import com.raltedor.includes.other.ConfigDb;
import com.raltedor.includes.tools.Strings;

public class PricesAsyncTask extends AsyncTask<Void, Void, Boolean> {
    PricesAsynTaskInterface mInterface;
    int prd_id;
    int usr_id;
    double qte;
    int col_id;
    TextView view;
    TextView view_promo = null;
    Bundle promo;
    /**
     * Colisage quantity used to scale prices; it stays 1 when col_id is 0 or no colisage row
     * matches.
     */
    double col_qte = 1;
    /**
     * -1 means no price was found; onPostExecute then leaves the views untouched.
     */
    Double price = -1D;
    Boolean show_unit = false;
    /**
     * Divisor applied to col_qte for weight-sold products only; it stays 1 otherwise.
     */
    int col_qte_ratio = 1;
    boolean is_selling_weight = false;

    public PricesAsyncTask(TextView view, int prd_id, int usr_id, double qte, int col_id) {
        this.view = view;
        this.prd_id = prd_id;
        this.usr_id = usr_id;
        this.qte = qte;
        this.col_id = col_id;
    }
    public PricesAsyncTask(TextView view, TextView view_promo, int prd_id, int usr_id, double qte, int col_id) {
        this.view = view;
        this.view_promo = view_promo;
        this.prd_id = prd_id;
        this.usr_id = usr_id;
        this.qte = qte;
        this.col_id = col_id;
    }

    public void setInterface(PricesAsynTaskInterface mInterface) {
        this.mInterface = mInterface;
    }

    public void showUnit() {
        this.show_unit = true;
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the UI thread before the lookup: a user id of 0 is replaced by Const.ord_usr_id
        // when the tenant check passes.
        if (this.usr_id == 0 && Const.TENANT.isHim("a7273f")) {
            this.usr_id = Const.ord_usr_id;
        }
    }

    @Override
    protected Boolean doInBackground(Void... voids) {

        // Unless configuration allows ordering parent products, a parent shows the minimum price
        // from ProductsDb instead of its own price lookup.
        if (!ConfigDb.getBoolean("fdv_prd_parent_orderable", false) && ProductsDb.getInstance().is_parent(this.prd_id)) {
            this.price = ProductsDb.getInstance().get_min_price(this.prd_id);
        } else {
            this.price = PricesDb.getInstance().get(this.prd_id, this.usr_id, this.qte, this.col_id, Const.DISPLAY.is_ttc());
        }

        // Cancellation is checked between database steps so a cancelled task stops early and
        // onPostExecute writes nothing.
        if (isCancelled()) {
            return false;
        }

        if (view_promo != null) {
            promo = PricesDb.getInstance().promotions_get(this.prd_id, this.usr_id, this.qte, this.col_id);
        }
        if (ProductsDb.getInstance().get_is_selling_weight(this.prd_id)) {
            // Weight products take the ratio from weight_col_calc_lines when it is positive, else
            // 1000.
            this.col_qte_ratio = ConfigDb.getInt("weight_col_calc_lines") > 0 ? ConfigDb.getInt("weight_col_calc_lines") : 1000;
            this.is_selling_weight = true;
        }

        if (isCancelled()) {
            return false;
        }

        // Only the first matching colisage row is read; with no row, col_qte keeps its default of
        // 1.
        if (this.col_id > 0) {
            Cursor rec = PrdColisageClassifyDb.getInstance().get(this.col_id, this.prd_id, 0);
            if (rec.getCount() > 0) {
                rec.moveToFirst();
                col_qte = rec.getDouble(rec.getColumnIndex("qte"));
            }
            rec.close();
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean return_code) {
        if (this.isCancelled()) {
            return ;
        }

        String unite = "";
        if (show_unit) {
            if (Const.DISPLAY.is_ttc()) {
                unite = " TTC";
            } else {
                unite = " HT";
            }
        }

        // These stay 0 when nothing is displayed, and the callback then receives 0.
        double new_price = 0;
        double new_promo = 0;
        if (view != null && price != null && price != -1) {
            // Only a colisage above 1 scales the price: col_qte 6 with ratio 1 gives price × 6, a
            // weight product with col_qte 2500 and ratio 1000 gives price × 2.5, and col_qte 1
            // leaves the price as is.
            double plus = this.col_qte > 1 ? this.col_qte / this.col_qte_ratio : 1;
            new_price = price * plus;
            view.setText(Strings.viewPrice(new_price) + unite);
            if (view_promo != null) {
                // Clears any promo text and strike-through left from an earlier result before this
                // result is evaluated.
                view_promo.setVisibility(View.GONE);
                view_promo.setText("");
                view.setPaintFlags(view.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);

                // A promotion counts only when it is below the base price, both TTC or both HT to
                // match the display mode. It is scaled by col_qte without the weight ratio.
                String promo_key = Const.DISPLAY.is_ttc() ? "price_ttc" : "price_ht";
                if (promo != null && promo.getDouble(promo_key) < price) {
                    new_promo = promo.getDouble(promo_key) * col_qte;
                    view_promo.setText(Strings.viewPrice(new_promo) + unite);
                }

                // The promo view is shown only when a promotion applies, and then the regular
                // price is struck through.
                if (!view_promo.getText().equals("")) {
                    view_promo.setVisibility(View.VISIBLE);
                    view.setPaintFlags(view.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                }
            }
        }

        // The callback runs even when no price was shown, so listeners always hear about
        // completion unless the task was cancelled.
        if (mInterface != null) {
            mInterface.onComplete(view, view_promo, prd_id, usr_id, this.qte, this.col_id, new_price, new_promo);
        }

    }

    public interface PricesAsynTaskInterface {
        void onComplete(TextView view, TextView view_promo, int prd_id, int usr_id, double qte, int col_id, double price, double promo);
    }

}
