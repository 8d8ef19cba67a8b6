/*
 * Loads a product, its public price and one user's order history for that product on a background
 * AsyncTask, then shows those history lines in a popup table, 20 at a time. The first showResult
 * call builds the layout, header row, "more" button and popup, and keeps table_view. Each later
 * call comes from that button: it builds a fresh TableView and appends only its body rows to
 * table_view. The task's offset field marks where the next page starts, so pages are rendered in
 * order by the same task instance.
 */
package com.raltedor.components.popup;

import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableRow;

import com.raltedor.MainApplication;
import com.raltedor.R;
import com.raltedor.includes.Const;
import com.raltedor.includes.catalog.ProductsDb;
import com.raltedor.includes.catalog.prices.PricesDb;
import com.raltedor.includes.other.StatsDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.Tools;
import com.raltedor.includes.tools.ToolsRes;
import com.raltedor.views.TableView;

import java.util.ArrayList;
import java.util.List;

public class OrdProductHistoryPopup {

    Popup popup;
    ViewGroup parent;
    /**
     * Stays null until the first page is built; showResult uses that null to choose between
     * building the whole popup and appending rows to the existing table.
     */
    ViewGroup table_view;

    int prd_id = 0;
    int usr_id = 0;
    int col_id = 0;

    LayoutInflater inflater = Const.main_activity.getLayoutInflater();
    Button btn_more;

    public OrdProductHistoryPopup(ViewGroup parent, int usr_id, int prd_id, int col_id) {

        this.parent = parent;
        this.prd_id = prd_id;
        this.usr_id = usr_id;
        this.col_id = col_id;

        if (popup != null)
            popup.close();

        new HistoryLoad().execute();
    }

    /**
     * doInBackground fills prd, public_price and lines off the UI thread, and onPostExecute runs
     * on the UI thread, so showResult and every later button-triggered page read these fields only
     * after loading has finished.
     */
    private class HistoryLoad extends AsyncTask<Void, Void, Boolean> {

        FdvContentValues prd = null;
        List<FdvContentValues> lines = new ArrayList<>();
        int pagination = 20;
        int offset = 0;
        double public_price = 0;

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Boolean doInBackground(Void... params) {

            prd = ProductsDb.getInstance().get_single(prd_id);
            public_price = PricesDb.getInstance().get(prd_id, 0,1, col_id, false);
            lines = StatsDb.getInstance().user_orders_history(usr_id,prd_id);

            return true;
        }

        protected void onPostExecute(Boolean result) {
            showResult();
        }

        private void showResult() {

            // Column widths 20/20/10/20/20/10 add up to 100; a new table is created on every call.
            TableView t = new TableView(6);
            t.setMarginBottom(10);
            t.setSize(0, 20);
            t.setSize(1, 20);
            t.setSize(2, 10);
            t.setSize(3, 20);
            t.setSize(4, 20);
            t.setSize(5, 10);

            if (lines.size() == 0) {
                t.addCell(0,0,ToolsRes.getString(R.string.no_historic_found),1,6);
            }
            else {
                // m is the row index inside this page's own TableView, separate from i, which
                // indexes lines; with 45 lines the third call reads i from 40 to 44 while m goes
                // from 0 to 4.
                int m = 0;
                for (int i = offset; i < lines.size() && i < (offset + pagination); i++) {

                    FdvContentValues ln = lines.get(i);
                    String add_txt = "";

                    // For negotiated lines, the localized marker is put in front of both the HT
                    // and TTC prices.
                    if(ln.getAsInteger("negociate")==1)
                        add_txt = ToolsRes.getString(R.string.negociated);

                    t.addCell(m, 0, ln.getAsString("piece"));
                    t.addCell(m, 1, Strings.convertDateEnToFr(ln.getAsString("date"),false), 1);
                    t.addCell(m, 2, Strings.roundInt(ln.getAsDouble("qte") ), 1);
                    t.addCell(m, 3, add_txt + Strings.viewPrice(ln.getAsDouble("prd_price_ht")), 5);
                    t.addCell(m, 4, add_txt + Strings.viewPrice(ln.getAsDouble("prd_price_ttc")), 5);
                    // Discount against public_price as a percentage: a line at 40 with a public
                    // price of 50 gives 100 - 40 * 100 / 50 = 20 %.
                    t.addCell(m, 5, Strings.roundInt(100 - ln.getAsDouble("prd_price_ht") * 100 / public_price) +" %", 5);
                    
                    m++;
                }
                // Advanced only when there are lines; with an empty history offset stays 0, so the
                // check below (0 > 0) hides the button.
                offset += pagination;
            }

            if (table_view == null) {

                LinearLayout ly = new LinearLayout(MainApplication.getAppContext());
                ly.setPadding(Tools.dip(10), Tools.dip(10), Tools.dip(10), Tools.dip(10));
                ly.setOrientation(LinearLayout.VERTICAL);

                LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(0, 0);
                LinearLayout ll = new LinearLayout(MainApplication.getAppContext());
                ll.setLayoutParams(l);
                ll.setFocusable(true);
                ll.setFocusableInTouchMode(true);

                LinearLayout ll_btn = new LinearLayout(MainApplication.getAppContext());
                ll_btn.setGravity(Gravity.CENTER);
                btn_more = (Button) ViewGroup.inflate(Const.main_activity, R.layout.btn_upd, null);
                btn_more.setText(ToolsRes.getString(R.string.show_more_historic));
                ll_btn.addView(btn_more);

                t.addHeadCell(0, ToolsRes.getString(R.string.ord_sale_item));
                t.addHeadCell(1, ToolsRes.getString(R.string.date));
                t.addHeadCell(2, ToolsRes.getString(R.string.quantity));
                t.addHeadCell(3, ToolsRes.getString(R.string.price_ht));
                t.addHeadCell(4, ToolsRes.getString(R.string.price_ttc));
                t.addHeadCell(5, ToolsRes.getString(R.string.orders));
                // Header cells are added only on this first pass; later pages reuse the header
                // already in table_view.
                table_view = t.getView();

                ly.addView(ll);
                ly.addView(table_view);
                ly.addView(ll_btn);

                popup = new Popup(ToolsRes.getString(R.string.historic_selling_price) + " " + prd.getAsString("name"), "", ly);
                popup.shadow_is_clicable(true);
                popup.setInterface(new Popup.PopupInterface() {
                    public void onPopupShow() {

                    }

                    public void onPopupClose() {

                    }
                });

                popup.show(parent, false);
            } else {

                // Later pages: the body rows of the new TableView are appended after the rows of
                // earlier pages.
                List<TableRow> rows = t.getBodyView();
                for (TableRow r : rows) {
                    table_view.addView(r);
                }
            }

            // Shown while the line count exceeds offset. With 45 lines it stays visible after
            // offsets 20 and 40 and is hidden at 60. btn_more is created in the first call, which
            // always runs before this point.
            if (lines.size() > offset && lines.size() > 0) {
                btn_more.setVisibility(View.VISIBLE);
                // A listener is set again on every page; each click renders the next page from the
                // current offset, without reloading data.
                btn_more.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showResult();
                    }
                });
            }
            else
                btn_more.setVisibility(View.GONE);
        }
    }
}
