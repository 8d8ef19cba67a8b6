/*
 * Builds and fills the rows of a two-level list of delayed order lines. The constructor inflates
 * either a parent-row or a child-row layout and attaches a ViewHolder to it under TAG_HOLDER. The
 * static setData and setChildData then look that holder up to bind one FdvContentValues record.
 * setData only uses holder fields set for the parent layout and setChildData only those set for
 * the child layout, so each needs a view built with the matching flag. Child rows carry three
 * buttons that open the order, product or user screen through FragmentsSupervisor, passing the id
 * stored on that button's tag.
 */
package com.raltedor.components.display.list;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.raltedor.MainApplication;
import com.raltedor.R;
import com.raltedor.components.FragmentsSupervisor;
import com.raltedor.components.display.UsrDisplay;
import com.raltedor.fragments.OrderFragment;
import com.raltedor.fragments.ProductFragment;
import com.raltedor.fragments.UserFragment;
import com.raltedor.includes.catalog.ProductsDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.ToolsRes;

public class UsrDelayedListDisplay extends ListDisplay{
    /**
     * Records which layout was chosen at construction; setChild can overwrite it later without
     * reinflating anything.
     */
    private boolean is_child = false;

    /**
     * Looks each widget up once and keeps it in the holder, so binding needs no findViewById
     * calls; holder fields that belong to the other layout stay null.
     */
    public UsrDelayedListDisplay(Boolean child) {
        LayoutInflater inflater = LayoutInflater.from(MainApplication.getAppContext());

        is_child = child;

        ViewHolder holder = new ViewHolder();

        if (child) {
            retView = inflater.inflate(R.layout.listview_user_delayed_child, null, false);

            holder.ord_button = (Button) retView.findViewById(R.id.ord_button);
            holder.prd_button = (Button) retView.findViewById(R.id.prd_button);
            // Keeps the layout's own background so setChildData can put it back after it has
            // replaced it with the disabled color.
            holder.prd_button_bg = holder.prd_button.getBackground();
            holder.usr_button = (Button) retView.findViewById(R.id.usr_button);

            holder.prd_price = (TextView) retView.findViewById(R.id.prd_price);
            holder.ord_date = (TextView) retView.findViewById(R.id.ord_date);
            holder.ord_date_livr = (TextView) retView.findViewById(R.id.ord_date_livr);
            holder.prd_date_free = (TextView) retView.findViewById(R.id.prd_date_free);
        } else {
            retView = inflater.inflate(R.layout.listview_user_delayed, null, false);

            holder.usr_ref = (TextView) retView.findViewById(R.id.usr_ref);
            holder.prd_item = (TextView) retView.findViewById(R.id.prd_item);
            holder.ord_ref = (TextView) retView.findViewById(R.id.ord_ref);
            holder.prd_qte = (TextView) retView.findViewById(R.id.prd_qte);
        }

        retView.setTag(R.string.TAG_HOLDER, holder);
    }

    public void setChild(Boolean child) {
        is_child = child;
    }

    /**
     * Fills a parent row with the client name above its reference, the product name above its
     * reference, the order piece and the quantity, and tags the view with ord_usr_id.
     */
    public static void setData(View view, FdvContentValues data) {
        ViewHolder holder = (ViewHolder) view.getTag(R.string.TAG_HOLDER);

        int qte = data.getAsInteger("prd_qte");

        view.setTag(R.string.TAG_USR_ID, data.getAsInteger("ord_usr_id").intValue());

        SpannableString client_name = new SpannableString(UsrDisplay.getUsrName(data) + "\n" + data.getAsString("usr_ref"));
        // Colors only the name part: for a name of length 6 the span covers characters 0 to 6,
        // leaving the newline and the reference in the default color.
        client_name.setSpan(new ForegroundColorSpan(ToolsRes.getColor(R.color.txt_color_darker)), 0, UsrDisplay.getUsrName(data).length(), 0);

        holder.usr_ref.setText(client_name);
        holder.prd_item.setText(data.getAsString("prd_name") + "\n" + data.getAsString("prd_ref"));
        holder.ord_ref.setText(data.getAsString("ord_piece"));
        holder.prd_qte.setText(Integer.toString(qte));
    }

    /**
     * Fills a child row with the price, an availability text worked out from stock against ordered
     * quantity, the order dates and the three navigation buttons.
     */
    public static void setChildData(View view, FdvContentValues data) {
        String prd_date_free;

        ViewHolder holder = (ViewHolder) view.getTag(R.string.TAG_HOLDER);

        double prd_stock = data.getAsDouble("prd_stock");
        int qte = data.getAsInteger("prd_qte");
        String prd_stock_livr = data.getAsString("prd_stock_livr");

        holder.prd_price.setText(Strings.viewPrice(data.getAsDouble("price_ht")));

        // Example: stock 10 and quantity 4 gives available; stock 3 and quantity 5 gives partially
        // available with the rounded stock 3; stock 0 or below falls through to the delivery date,
        // or to no date when that is null or empty.
        if (prd_stock > 0 && qte <= prd_stock) {
            prd_date_free = ToolsRes.getString(R.string.available);
        } else if (prd_stock > 0 && qte > prd_stock) {
            prd_date_free = ToolsRes.getString(R.string.partially_available, Strings.roundInt(prd_stock));
        } else if (prd_stock_livr != null && !prd_stock_livr.equals("")) {
            prd_date_free = ToolsRes.getString(R.string.available_from, prd_stock_livr);
        } else {
            prd_date_free = ToolsRes.getString(R.string.no_date_availability);
        }

        holder.prd_date_free.setText(prd_date_free);
        holder.ord_date_livr.setText(data.getAsString("ord_date_livr"));
        holder.ord_date.setText(data.getAsString("ord_date"));

        // The listener reads the id back from the tag at click time, so it always opens the record
        // most recently bound to this button.
        holder.ord_button.setTag(R.string.TAG_ORD_ID, data.getAsInteger("ord_id"));
        holder.ord_button.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putInt("id", (Integer) v.getTag(R.string.TAG_ORD_ID));

                FragmentsSupervisor.add(OrderFragment.class, args);
            }
        });

        holder.prd_button.setTag(R.string.TAG_PRD_ID, data.getAsInteger("prd_id"));
        // The product button is active only when the product is found in ProductsDb.
        if (ProductsDb.getInstance().exists(data.getAsInteger("prd_id"))) {
            holder.prd_button.setEnabled(true);
            // A view bound earlier to a missing product has had its background replaced by a
            // color, so the saved drawable is put back; the reference comparison skips this when
            // it is already in place.
            if (holder.prd_button.getBackground() != holder.prd_button_bg) {
                holder.prd_button.setBackgroundDrawable(holder.prd_button_bg);
            }
            holder.prd_button.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle args = new Bundle();
                    args.putInt("id", (Integer) v.getTag(R.string.TAG_PRD_ID));

                    FragmentsSupervisor.add(ProductFragment.class, args);
                }
            });
        } else {
            holder.prd_button.setEnabled(false);
            // Replaces the background drawable, which is what the enabled branch detects and
            // undoes; no click listener is set here.
            holder.prd_button.setBackgroundColor(ToolsRes.getColor(R.color.btn_delete_disable));
        }

        holder.usr_button.setTag(R.string.TAG_USR_ID, data.getAsInteger("usr_id"));
        holder.usr_button.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putInt("id", (Integer) v.getTag(R.string.TAG_USR_ID));

                FragmentsSupervisor.add(UserFragment.class, args);
            }
        });
    }

    public static class ViewHolder {
        TextView usr_ref;
        TextView prd_item;
        TextView ord_ref;
        TextView prd_price;
        TextView ord_date;
        TextView ord_date_livr;
        TextView prd_qte;
        TextView prd_date_free;
        Button prd_button;
        Drawable prd_button_bg;
        Button ord_button;
        Button usr_button;
    }
}
