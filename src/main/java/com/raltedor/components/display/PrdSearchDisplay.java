/*
 * Builds one product row for a search result list from a product's content values and returns it
 * through getView for the caller to attach. The constructor fills the name, reference and stock
 * colour, starts an asynchronous price load, and prepares the quantity picker and add button,
 * storing product and packaging data as button tags. Pressing add reads those tags and the picker,
 * converts the quantity and hands it to the main activity's order, then notifies the optional
 * listener.
 */
package com.raltedor.components.display;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltedor.R;
import com.raltedor.components.FragmentsSupervisor;
import com.raltedor.components.asynctask.PricesAsyncTask;
import com.raltedor.fragments.ProductFragment;
import com.raltedor.includes.Const;
import com.raltedor.includes.catalog.prd.PrdColisageClassifyDb;
import com.raltedor.includes.other.ConfigDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Strings;
import com.raltedor.views.NumberPickerView;

public class PrdSearchDisplay {

    LayoutInflater inflater = Const.main_activity.getLayoutInflater();
    /**
     * Inflated with no parent, so the layout parameters declared on the root in XML are not
     * applied; the constructor sets them itself.
     */
    LinearLayout line = (LinearLayout) inflater.inflate(R.layout.ord_prd_search, null);

    PrdSearchDisplayInterface mInterface = null;

    public PrdSearchDisplay(FdvContentValues values, Integer nbr, Boolean enable_add, Boolean showQte) {

        PrdDisplay.showStockColor(values, line);


        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = 10;
        line.setLayoutParams(params);

        TextView prd_name = (TextView) line.findViewById(R.id.prd_name);
        prd_name.setText(values.getAsString("title"));
        prd_name.setClickable(true);
        // The product id travels on the view tag, so the click handler reads it back from the
        // clicked view rather than from the values object.
        prd_name.setTag(values.getAsInteger("id"));
        prd_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = (int) v.getTag();

                Bundle args = new Bundle();
                args.putInt("id", id);
                // Pushes a ProductFragment for this product through the fragment supervisor,
                // passing the id under "id".
                FragmentsSupervisor.add(ProductFragment.class, args);

            }
        });


        ((TextView) line.findViewById(R.id.prd_ref)).setText(values.getAsString("ref"));

        TextView tvPrice = ((TextView) line.findViewById(R.id.prd_price));
        TextView tvPricePromo = ((TextView) line.findViewById(R.id.prd_price_promo));
        // Runs on the shared thread pool rather than the default serial executor, so price lookups
        // for many rows can proceed in parallel, each filling both price views when done.
        new PricesAsyncTask(tvPrice, tvPricePromo, values.getAsInteger("id"), Const.ord_usr_id, 1, 0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);


        Button btn_add = line.findViewById(R.id.btn_add_to_cart);
        btn_add.setTag(R.string.TAG_PRD_ID, values.getAsInteger("id"));
        // Defaults meaning no packaging, column id 0 and quantity 0, overwritten below only when a
        // packaging row is applied.
        btn_add.setTag(R.string.TAG_COL_ID, 0);
        // Must be boxed as a Double, because the click handler unboxes this tag with a double cast
        // and an Integer would throw ClassCastException.
        btn_add.setTag(R.string.TAG_COL_QTE, (double) 0);

        NumberPickerView picker = (NumberPickerView) line.findViewById(R.id.picker_value);
        picker.showButtonByDefault(true);
        picker.setText(nbr.toString());
        // With quantities hidden the picker stays at nbr and cannot be edited; the packaging tags
        // then keep their zero defaults.
        if (!showQte) {
            picker.setReadonly(true);
        } else {
            PrdDisplay.showQte(values, picker, false, false);

            // Colisage classique
            Cursor c = PrdColisageClassifyDb.getInstance().get(0, values.getAsInteger("id"), 0);
            // A packaging row is applied when one exists and either it is the only one or the
            // config allows unit selling (default true); only the first row is used.
            if (c.getCount() > 0 && (c.getCount() == 1 || ConfigDb.getBoolean("prd_col_allow_unit_sell", true))) {
                c.moveToFirst();

                // In modulo mode with a real packaging (col_id above 0), the picker starts at one
                // pack's quantity and steps by it, e.g. a pack of 6 shows 6 and moves through 6,
                // 12, 18.
                if (c.getInt(c.getColumnIndex("col_id")) > 0 && ConfigDb.getBoolean("prd_col_is_modulo")) {
                    picker.setText(Strings.roundInt(c.getDouble(c.getColumnIndex("qte"))));
                    picker.setPas(c.getDouble(c.getColumnIndex("qte")));
                }

                // Records the packaging on the button so the add handler can convert the picked
                // units into packs.
                btn_add.setTag(R.string.TAG_COL_ID, c.getInt(c.getColumnIndex("col_id")));
                btn_add.setTag(R.string.TAG_COL_QTE, c.getDouble(c.getColumnIndex("qte")));
            }
            c.close();
        }

        if (enable_add) {
            btn_add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int prd = (int) v.getTag(R.string.TAG_PRD_ID);
                    int col = (int) v.getTag(R.string.TAG_COL_ID);
                    double col_qte = (double) v.getTag(R.string.TAG_COL_QTE);
                    // This relies on the button sitting exactly two levels below the row's white
                    // block. Moving it in ord_prd_search breaks the picker lookup.
                    LinearLayout line = (LinearLayout) v.getParent().getParent();
                    NumberPickerView value = line.findViewById(R.id.picker_value);
                    // Fallback used when the picker text cannot be parsed: the exception is
                    // swallowed and qte stays 1.
                    double qte = 1;
                    try {
                        qte = Strings.parseDouble(value.getText().toString());

                        // Converts units into a pack count, e.g. 24 picked with a pack quantity of
                        // 6 sends 4; the col_qte check keeps a zero pack size out of the division.
                        if (col > 0 && ConfigDb.getBoolean("prd_col_is_modulo") && col_qte > 0) {
                            qte = qte / col_qte;
                        }

                    } catch (Exception e) {
                    }
                    // Adds with the packaging id, which is 0 when no packaging applies; the
                    // listener is told only after this call returns.
                    Const.main_activity.addProductToOrder(prd, qte, col);
                    if (mInterface != null) {
                        mInterface.onClickAdd();
                    }
                }
            });
        } else {
            // Rows created without add support hide the button entirely, so no click listener is
            // attached.
            btn_add.setVisibility(View.GONE);
        }
    }

    /**
     * Optional; when unset, adding still works and only the callback is skipped.
     */
    public void setInterface(PrdSearchDisplay.PrdSearchDisplayInterface item) {
        mInterface = item;
    }

    public View getView() {
        return line;
    }

    public interface PrdSearchDisplayInterface {
        public void onClickAdd();
    }
}
