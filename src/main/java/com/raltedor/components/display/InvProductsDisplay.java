/*
 * Renders an invoice's product lines into a LinearLayout: a header, then one row per product or a
 * single empty-state row, then HT and TTC total rows. While walking the lines it gathers their
 * distinct order ids. When an adapter and a callback are given, it starts OrdersAsyncTask with
 * those ids and the adapter's cursor.
 */
package com.raltedor.components.display;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.raltedor.R;
import com.raltedor.components.FragmentsSupervisor;
import com.raltedor.components.adapters.OrderAdapter;
import com.raltedor.components.asynctask.OrdersAsyncTask;
import com.raltedor.fragments.ProductFragment;
import com.raltedor.includes.Const;
import com.raltedor.includes.other.ConfigDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.ToolsRes;

import java.util.ArrayList;
import java.util.List;

public class InvProductsDisplay {
    /**
     * Clears the layout first, so a repeated call replaces the previous table; total supplies the
     * footer sums and datas supplies the lines.
     */
    public static void displayPrdTable(OrdersAsyncTask.OrdersAsyncTaskInterface mInterface, FdvContentValues total, List<FdvContentValues> datas, LinearLayout layout, OrderAdapter adapter){
        TableRow row;
        layout.removeAllViews();
        // Passing layout as the root attaches the header directly.
        Const.main_activity.getLayoutInflater().inflate(R.layout.row_inv_header, layout);
        if(datas.size() == 0){
            row = (TableRow) Const.main_activity.getLayoutInflater().inflate(R.layout.row_inv_prd, null);
            ((TextView) row.findViewById(R.id.prd_name)).setText(ToolsRes.getString(R.string.x_item_zero));
            ((TextView)row.findViewById(R.id.prd_qte)).setVisibility(View.GONE);
            layout.addView(row);
        }
        else{
            ArrayList<Integer> ord_ids = new ArrayList<>();
            Integer ord_id;
            for(FdvContentValues prd : datas){
                ord_id = prd.getAsInteger("ord_id");
                // Only non-null, positive order ids are kept, each once.
                if(ord_id != null && ord_id > 0 && !ord_ids.contains(ord_id)) ord_ids.add(ord_id);
                row = (TableRow) Const.main_activity.getLayoutInflater().inflate(R.layout.row_inv_prd, null);
                layout.addView(row);
                TextView prd_name = ((TextView)row.findViewById(R.id.prd_name));
                if(ConfigDb.getBoolean("fdv_prd_offers_show_img")) PrdDisplay.showImgList(prd, (ImageView) row.findViewById(R.id.prd_img));
                prd_name.setText(prd.getAsString("name"));
                // The product id travels in a tag so the click listener can read it back from the
                // clicked view.
                prd_name.setTag(R.string.TAG_PRD_ID, prd.getAsInteger("id"));
                prd_name.setClickable(true);
                prd_name.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle args = new Bundle();
                        args.putInt("id", (int) view.getTag(R.string.TAG_PRD_ID));
                        FragmentsSupervisor.add(ProductFragment.class, args);
                    }
                });
                ((TextView)row.findViewById(R.id.prd_price_u)).setText(Strings.viewPrice(prd.getAsDouble("price_ht")));
                ((TextView)row.findViewById(R.id.prd_qte)).setText(String.valueOf(Strings.roundInt(prd.getAsDouble("qte"))));
                ((TextView)row.findViewById(R.id.prd_price)).setText(Strings.viewPrice(prd.getAsDouble("total_ht")));
            }
            // Skipped when no line has an order id or when adapter or mInterface is null.
            if(adapter != null && mInterface != null && ord_ids.size() > 0) {
                Bundle args2 = new Bundle();
                args2.putIntegerArrayList("ids", ord_ids);
                OrdersAsyncTask order_task = new OrdersAsyncTask(mInterface, args2, adapter.getCursor(), true);
                order_task.execute();
            }
        }
        // The footer rows appear in both branches, even with no lines; the first shows total_ht
        // and the second shows total_ttc in the secondary colour.
        row = (TableRow) Const.main_activity.getLayoutInflater().inflate(R.layout.row_inv_footer, null);
        layout.addView(row);
        TableRow row2 = (TableRow) Const.main_activity.getLayoutInflater().inflate(R.layout.row_inv_footer, null);
        layout.addView(row2);
        if(row != null && row2 != null){
            ((TextView)row.findViewById(R.id.label)).setText(ToolsRes.getString(R.string.total_ht));
            ((TextView)row.findViewById(R.id.value)).setText(Strings.viewPrice(total.getAsDouble("total_ht")));
            ((TextView)row2.findViewById(R.id.label)).setText(ToolsRes.getString(R.string.total_ttc));
            TextView ttc = (TextView)row2.findViewById(R.id.value);
            ttc.setText(Strings.viewPrice(total.getAsDouble("total_ttc")));
            ttc.setTextColor(ToolsRes.getColor(R.color.secondary));
        }
    }
}
