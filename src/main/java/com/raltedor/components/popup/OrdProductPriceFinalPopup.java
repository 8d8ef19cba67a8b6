/*
 * Shows a popup for editing the final unit price of one order line and saves the result. The
 * constructor reads the order, product and line ids and the current and edited final prices from
 * the Bundle. An AsyncTask then loads the product and a user price off the UI thread and builds
 * the form on the UI thread. Typing in the field updates user_final_price_edited directly. The
 * Valider button calls save, which either stores the edited price as a field value or deletes that
 * field value. save then stamps the order line's modification date and reports the resulting price
 * to the listener.
 */
package com.raltedor.components.popup;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.raltedor.MainApplication;
import com.raltedor.R;
import com.raltedor.includes.Const;
import com.raltedor.includes.catalog.ProductsDb;
import com.raltedor.includes.catalog.prices.PricesDb;
import com.raltedor.includes.fld.FldObjValuesDb;
import com.raltedor.includes.orders.OrdProductsDb;
import com.raltedor.includes.other.ConfigDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.Tools;
import com.raltedor.includes.tools.ToolsRes;
import com.raltedor.views.TableView;

import java.util.ArrayList;
import java.util.List;

public class OrdProductPriceFinalPopup {

    LayoutInflater inflater;

    Popup popup;
    ViewGroup parent;

    int ord_id = 0;
    int prd_id = 0;
    int line_id = 0;
    double user_price;
    /**
     * Starts from the Bundle's prd_final_price_alt, where 0 means no edited price; afterwards it
     * holds the last value parsed from the input field.
     */
    double user_final_price_edited;
    /**
     * The line's final price from prd_final_price; save falls back to it whenever the edited price
     * is 0 or equal to it.
     */
    double user_final_price;

    OrdProductPriceFinalPopupInterface mInterface;
	/**
	 * Receives the price that save settled on, after the database writes are done.
	 */
	public interface OrdProductPriceFinalPopupInterface {
        void onSave(double newPrice);
    }

    public OrdProductPriceFinalPopup(ViewGroup parent, Bundle args, OrdProductPriceFinalPopupInterface listener) {

        inflater = Const.main_activity.getLayoutInflater();
        this.parent = parent;
        this.mInterface = listener;

        ord_id = args.getInt("ord_id");
        prd_id = args.getInt("prd_id");
        line_id = args.getInt("line_id");
        user_final_price = args.getDouble("prd_final_price");
        user_final_price_edited = args.getDouble("prd_final_price_alt");

        if (popup != null)
            popup.close();

        new init().execute();
    }

    /**
     * Always returns true, so the Valider handler closes the popup after each save. Example with a
     * final price of 12: an edited 10 stores "10.0" and reports 10, while an edited 12 or 0
     * deletes the field value and reports 12.
     */
    public boolean save() {

        double final_price = 0;

        // field 3571 holds the edited final price of the order line
        if(user_final_price_edited!=user_final_price && user_final_price_edited!=0){
            FldObjValuesDb.getInstance().set(ord_id, prd_id, line_id, Const.FLD.PDV_CLIENT_FINAL, Double.toString(user_final_price_edited));
            final_price = user_final_price_edited;
        }
        else{
            // Targets the field value row matching the current language, the order, product and
            // line ids, and the field, so no stored edit is left once the price goes back to the
            // original.
            ContentValues cv = new ContentValues();
            cv.put("pv_lng_code", ConfigDb.getString("i18n_lng"));
            cv.put("pv_obj_id_0", ord_id);
            cv.put("pv_obj_id_1", prd_id);
            cv.put("pv_obj_id_2", line_id);
            cv.put("pv_fld_id", Const.FLD.PDV_CLIENT_FINAL);
            FldObjValuesDb.getInstance().del_row(cv);

            final_price = user_final_price;
        }

        // Only prd_date_modified changes here; the order, product and line ids are passed to
        // upd_row alongside it.
        ContentValues cv = new ContentValues();
        cv.put("prd_date_modified", Strings.getCurrentDatetime());

        cv.put("prd_ord_id", ord_id);
        cv.put("prd_id", prd_id);
        cv.put("prd_line_id", line_id);
        OrdProductsDb.getInstance().upd_row(cv);

        if(mInterface!=null)
            mInterface.onSave(final_price);

        return true;
    }

    private class init extends AsyncTask<Void, Void, Boolean> {

        FdvContentValues prd = null;
        List<FdvContentValues> lines = new ArrayList<FdvContentValues>();

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Boolean doInBackground(Void... params) {

            prd = ProductsDb.getInstance().get_single(prd_id);
            user_price = PricesDb.getInstance().get(prd_id, Const.ord_usr_id, 1,0);

            return true;
        }

        protected void onPostExecute(Boolean result) {

            LinearLayout ly = new LinearLayout(MainApplication.getAppContext());
            ly.setPadding(Tools.dip(10), Tools.dip(10), Tools.dip(10), Tools.dip(10));
            ly.setOrientation(LinearLayout.VERTICAL);

            TableRow.LayoutParams l;
            LinearLayout.LayoutParams ll;

            TableView t = new TableView(2);
            t.setMarginBottom(10);
            t.setSize(0, 60);
            t.setSize(1, 40);

            t.addCell(0, 0, ToolsRes.getString(R.string.unit_price_ht));

            EditText input = (EditText) Const.main_activity.getLayoutInflater().inflate(R.layout.form_edittext, null);

            l = new TableRow.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            ll = new LinearLayout.LayoutParams(Tools.dip(80), LinearLayout.LayoutParams.WRAP_CONTENT);

            LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(Tools.dip(20), LinearLayout.LayoutParams.WRAP_CONTENT);

            input.setBackgroundColor(ToolsRes.getColor(R.color.white));
            // Prefills the edited price when there is one, otherwise the original final price;
            // both go through Strings.roundInt.
            if(user_final_price_edited!=0){
                input.setText(Strings.roundInt(user_final_price_edited));
            }
            else{
                input.setText(Strings.roundInt(user_final_price));
            }
            input.setSelectAllOnFocus(true);
            input.setLayoutParams(ll);
            input.setGravity(Gravity.RIGHT);
            // Numeric keyboard with decimals allowed.
            input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Each keystroke re-parses the whole text; a failed parse is swallowed, so
                    // user_final_price_edited keeps the last value that parsed.
                    try{
                        user_final_price_edited = Strings.parseDouble(s.toString().trim());
                    }
                    catch (Exception e){
                    }
                }
                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            TextView eur = (TextView) Const.main_activity.getLayoutInflater().inflate(R.layout.text, null);
            eur.setLayoutParams(p2);
            eur.setGravity(Gravity.CENTER);
            eur.setText("\u20AC");

            LinearLayout lly = new LinearLayout(MainApplication.getAppContext());
            lly.setOrientation(LinearLayout.HORIZONTAL);
            lly.setGravity(Gravity.CENTER_VERTICAL);
            lly.setLayoutParams(l);
            lly.addView(input);
            lly.addView(eur);

            // The input and the currency label sit side by side in the second column of the single
            // row, next to the label in column 0.
            t.addCellView(0,1, lly,1,5);

            ly.addView(t.getView());

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout ll_btns = new LinearLayout(Const.main_activity);
            ll_btns.setOrientation(LinearLayout.HORIZONTAL);
            ll_btns.setGravity(Gravity.RIGHT);
            ll_btns.setPadding(0,Tools.dip(20),0,Tools.dip(10));
            ll_btns.setLayoutParams(lp);

            // Annuler closes the popup without calling save, so no database write happens and the
            // listener is not called.
            Button btn = (Button)inflater.inflate(R.layout.btn_del, null);
            btn.setText("Annuler");
            btn.setTag(R.string.TAG_VIEW, (ViewGroup) parent);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup.close();
                }
            });
            ll_btns.addView(btn);

            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            p.setMargins(Tools.dip(10),0,0,0);

            Button btn2 = (Button)inflater.inflate(R.layout.btn_upd, null);
            btn2.setText("Valider");
            btn2.setLayoutParams(p);
            // Valider runs save first and closes the popup only when it returns true.
            btn2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(save()){
                        popup.close();
                    }
                }
            });
            btn2.setTag(R.string.TAG_VIEW, (ViewGroup) parent);
            ll_btns.addView(btn2);

            ly.addView(ll_btns);

            // The popup is created after every view exists; the button handlers read the popup
            // field only when clicked, by which time it is set.
            popup = new Popup(ToolsRes.getString(R.string.unit_price_ht)  + " " + prd.getAsString("name"), "", ly);
            popup.shadow_is_clicable(true);
            popup.setInterface(new Popup.PopupInterface() {
                public void onPopupShow() {

                }

                public void onPopupClose() {

                }
            });
            popup.show(parent, false);
        }
    }
}
