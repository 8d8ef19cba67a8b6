/*
 * Builds and fills the table row that shows one product line of an order. The constructor inflates
 * the row layout once and stores a ViewHolder of its child views under the TAG_HOLDER tag. The
 * static setData (main line) and setDataChild (child line) read that holder back from the row and
 * fill it from a FdvContentValues record: labels, promotion texts, struck-through original prices,
 * consumer price, quantity picker, stock, comment and delete button. User actions go to the caller
 * through OrdProductListDisplayInterface. Each listener reads the order id, product id and line
 * number from a Bundle set as the clicked view's tag.
 */
package com.raltedor.components.display.list;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.raltedor.MainApplication;
import com.raltedor.R;
import com.raltedor.components.FragmentsSupervisor;
import com.raltedor.components.display.PrdDisplay;
import com.raltedor.fragments.ProductFragment;
import com.raltedor.includes.Const;
import com.raltedor.includes.catalog.ProductsDb;
import com.raltedor.includes.catalog.prices.PricesDb;
import com.raltedor.includes.catalog.promotions.PmtCodesDb;
import com.raltedor.includes.fld.FldObjValuesDb;
import com.raltedor.includes.orders.OrdProductsDb;
import com.raltedor.includes.orders.OrdersDb;
import com.raltedor.includes.other.ConfigDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.Tools;
import com.raltedor.includes.tools.ToolsRes;
import com.raltedor.views.FdvEditTextView;
import com.raltedor.views.NumberPickerView;

import java.util.ArrayList;
import java.util.List;

public class OrdProductListDisplay extends ListDisplay {

    /**
     * Callbacks the caller implements. No listener in this class invokes them when the interface
     * passed in is null. Each receives ids copied from the row's Bundle tag.
     */
    public interface OrdProductListDisplayInterface {
        /**
         * qte is the number typed in the picker. When the line has a packaging (col_id > 0),
         * prd_col_is_modulo is on and col_qte > 0, it is first divided by col_qte: typing 12 with
         * col_qte 6 sends 2.
         */
        public void onLineUpd (int ordId, int prdId,int line,double qte);
        public void onLineDel (int ordId, int prdId,int line);
        /**
         * Fired by a long press on the unit-price area, with the line's packaging id.
         */
        public void onPriceClick(int ordId, int prdId,int line,int colId);
        public void onPromoCountClick(int prdId);
    }

    /**
     * Constructor
     */
    public OrdProductListDisplay() {
        // The inflated row is kept in retView with no parent (attachToRoot false). Its holder is
        // attached below, so the static setters can work on it later.
        super();
        LayoutInflater inflater = LayoutInflater.from(MainApplication.getAppContext());
        retView = (TableRow) inflater.inflate(R.layout.row_ord_prd, null, false);

        // Caches every child lookup once so the setters never search the row again. The quantity
        // picker is found under R.id.picker_value.
        OrdProductListDisplay.ViewHolder holder = new OrdProductListDisplay.ViewHolder();
        holder.prd_img = (ImageView) retView.findViewById(R.id.prd_img);
        holder.prd_del = (ImageButton) retView.findViewById(R.id.prd_del);
        holder.prd_line_comment = (FdvEditTextView) retView.findViewById(R.id.prd_line_comment);
        holder.prd_name = (TextView) retView.findViewById(R.id.prd_name);
        holder.prd_name_promo = (TextView) retView.findViewById(R.id.prd_name_promo);
        holder.prd_promo_count = (TextView) retView.findViewById(R.id.prd_promo_count);
        holder.prd_ref = (TextView) retView.findViewById(R.id.prd_ref);
        holder.prd_price = (TextView) retView.findViewById(R.id.prd_price);
        holder.prd_price_u = (TextView) retView.findViewById(R.id.prd_price_u);
        holder.prd_price_u_promo = (TextView) retView.findViewById(R.id.prd_price_u_promo);
        holder.prd_price_u_pvc = (TextView) retView.findViewById(R.id.prd_price_u_pvc);
        holder.prd_stock = (TextView) retView.findViewById(R.id.prd_stock);
        holder.prd_qte = (NumberPickerView) retView.findViewById(R.id.picker_value);
        holder.negotiated_flag = (ImageView) retView.findViewById(R.id.negotiated_flag);
        holder.prd_availability = (LinearLayout) retView.findViewById(R.id.prd_availability);
        holder.prd_price_u_wrap = (LinearLayout) retView.findViewById(R.id.prd_price_u_wrap);

        holder.prd_name_wrap = (LinearLayout) retView.findViewById(R.id.prd_name_wrap);

        // setData and setDataChild cast this tag back to ViewHolder, so they only work on views
        // built by this constructor.
        retView.setTag(R.string.TAG_HOLDER, holder);

    }

    /**
     * Fills a child line. Unlike setData, the unit price is price_ht as stored, not multiplied by
     * col_qte. The quantity is always read-only, and the delete button is always visible but does
     * nothing without an interface.
     */
    public static void setDataChild(final View pView, final FdvContentValues pCols, final Boolean pEditable, final OrdProductListDisplayInterface m_interface ){
        final ViewHolder view_holder = (ViewHolder) pView.getTag(R.string.TAG_HOLDER);

        // Same keys as setData's bundle. It becomes the delete button's tag so the click handler
        // can rebuild the ids.
        Bundle parent_bundle = new Bundle();
        parent_bundle.putInt("ord_id", pCols.getAsInteger("ord_id"));
        parent_bundle.putInt("id", pCols.getAsInteger("id"));
        parent_bundle.putInt("line", pCols.getAsInteger("line"));
        parent_bundle.putInt("col_id", pCols.getAsInteger("col_id"));
        parent_bundle.putInt("col_qte", pCols.getAsInteger("col_qte"));
        parent_bundle.putInt("sell_weight", pCols.getAsInteger("sell_weight"));

        if (ConfigDb.getBoolean("fdv_prd_offers_show_img")) {
            PrdDisplay.showImgList(pCols, view_holder.prd_img);
        }

        // The 25dp left padding indents the child name under its parent line.
        view_holder.prd_name_wrap.setPadding(Tools.dip(25),Tools.dip(0),Tools.dip(1),Tools.dip(1));

        view_holder.prd_ref.setText(pCols.getAsString("ref"));
        view_holder.prd_name.setText(pCols.getAsString("name"));
        view_holder.prd_price_u.setText(Strings.viewPrice(pCols.getAsDouble("price_ht")));
        view_holder.prd_price.setText(Strings.viewPrice(pCols.getAsDouble("total_ht")));
        view_holder.prd_qte.setText(Strings.roundInt(pCols.getAsDouble("qte")));
        view_holder.prd_qte.setReadonly(true);

        if (pEditable && m_interface != null) {
            // The nomenclature type comes from the parent product. Type 6 hides the quantity, and
            // only when the list is editable with an interface.
            int nomenclature_type = ProductsDb.getInstance().get_nomenclature_type(pCols.getAsInteger("parent"));
            // no quantity shown for nomenclature type 6
            if (nomenclature_type == 6) {
                view_holder.prd_qte.setVisibility(View.GONE);
            }
        }

        view_holder.prd_del.setVisibility(View.VISIBLE);
        view_holder.prd_del.setTag(parent_bundle);
        view_holder.prd_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_interface == null) {
                    return;
                }
                Bundle bundle = (Bundle) v.getTag();
                m_interface.onLineDel(bundle.getInt("ord_id"), bundle.getInt("id"), bundle.getInt("line"));
            }
        });

    }

    /**
     * public setData
     */
    public static void setData(final View pView, final FdvContentValues pCols, final List<FdvContentValues> pChilds, final Boolean pEditable, final OrdProductListDisplayInterface m_interface ){
        // Fills a main order line and wires its listeners; the order of steps matters because
        // later steps overwrite earlier texts and visibilities.
        final ViewHolder view_holder = (ViewHolder) pView.getTag(R.string.TAG_HOLDER);

        // A line is locked when it has a positive cod and a zero unit price. For example cod 3
        // with price_ht 0 is not editable, while cod 0 is editable at any price. Such lines with a
        // zero total are shown as "Offert" further down.
        Boolean row_editable_cod = pCols.getAsInteger("cod") <= 0 || pCols.getAsDouble("price_ht") != 0;
        Boolean row_editable = pEditable && row_editable_cod;

        Bundle parent_bundle = new Bundle();
        parent_bundle.putInt("ord_id", pCols.getAsInteger("ord_id"));
        parent_bundle.putInt("id", pCols.getAsInteger("id"));
        parent_bundle.putInt("line", pCols.getAsInteger("line"));
        parent_bundle.putInt("col_id", pCols.getAsInteger("col_id"));
        parent_bundle.putInt("col_qte", pCols.getAsInteger("col_qte"));
        parent_bundle.putInt("sell_weight", pCols.getAsInteger("sell_weight"));

        // Both start hidden. Delete is shown again at the end only for editable rows with an
        // interface, and the stock text is left to showDispo.
        view_holder.prd_del.setVisibility(View.GONE);
        view_holder.prd_stock.setVisibility(View.GONE);

        // Stays null unless the record is flagged child-line > 0. Then it holds the ids of
        // pChilds, which get_max_stock and showDispo use for stock.
        ArrayList<Integer> childs_ids = null;
        if (pCols.getAsInteger("child-line") > 0) {
            childs_ids = new ArrayList<>();
            for (FdvContentValues r:pChilds) {
                childs_ids.add(r.getAsInteger("id"));
            }
        }

        view_holder.prd_name.setText(pCols.getAsString("name"));

        // TAG_PRD_ID holds the product to open and TAG_INSTANCE holds the row for the long-press
        // handler. When prd_parent_id > 0, the parent replaces the line's own product, so a click
        // opens the parent.
        view_holder.prd_name.setTag(R.string.TAG_PRD_ID,pCols.getAsInteger("id"));
        view_holder.prd_name.setTag(R.string.TAG_INSTANCE, pView);

        view_holder.prd_name.setClickable(true);
        if (pCols.getAsInteger("prd_parent_id") > 0) {
            view_holder.prd_name.setTag(R.string.TAG_PRD_ID,pCols.getAsInteger("prd_parent_id"));
        }
        view_holder.prd_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int prd_id = (int) v.getTag(R.string.TAG_PRD_ID);

                Bundle b = new Bundle();
                b.putInt("id", prd_id);
                FragmentsSupervisor.add(ProductFragment.class, b);
            }
        });

        // A long press on the name reveals the comment field and focuses it. This is only wired
        // for editable rows, and it requires pView to be a TableRow.
        if (row_editable) {
            view_holder.prd_name.setLongClickable(true);
            view_holder.prd_name.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    TableRow row = (TableRow) v.getTag(R.string.TAG_INSTANCE);
                    FdvEditTextView prd_line_comment = (FdvEditTextView) row.findViewById(R.id.prd_line_comment);
                    prd_line_comment.setVisibility(View.VISIBLE);
                    Tools.getFocus(prd_line_comment);
                    return true;
                }
            });
        }

        // The comment is saved when it loses focus. Empty text only hides the field; update_note
        // is called only for non-empty text, and a failed save shows an error alert.
        view_holder.prd_line_comment.setTag(parent_bundle);
        if (pEditable) {
            view_holder.prd_line_comment.setEnabled(true);
            view_holder.prd_line_comment.setLooseFocusOnClickOutside(true);
            view_holder.prd_line_comment.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        Bundle bundle = (Bundle) v.getTag();
                        EditText prd_line_comment = (EditText) v;
                        if (prd_line_comment.getText().toString().equals("")) {
                            v.setVisibility(View.GONE);
                        }
                        else {
                            boolean success = OrdProductsDb.getInstance().update_note(bundle.getInt("ord_id"), bundle.getInt("id"), bundle.getInt("line"), prd_line_comment.getText().toString());
                            if (!success) {
                                Tools.alertError(ToolsRes.getString(R.string.comment_add_error));
                            }
                        }
                    }
                }
            });
        }
        // Any note already stored on the line is shown even when the list is not editable.
        if (!pCols.getAsString("notes").equals("")) {
            view_holder.prd_line_comment.setText(pCols.getAsString("notes"));
            view_holder.prd_line_comment.setVisibility(View.VISIBLE);
        }

        if (ConfigDb.getBoolean("fdv_prd_offers_show_img")) {
            PrdDisplay.showImgList(pCols, view_holder.prd_img);
        }

        // With a packaging, its name goes on a second line, plus " par N" unless sold by weight.
        // For example ref A12, col_name Carton, col_qte 6 gives "A12\nCarton par 6".
        String libelle_ref = pCols.getAsString("ref");
        if (pCols.getAsInteger("col_id") > 0){
            libelle_ref += "\n" + pCols.getAsString("col_name");
            //pas pondéral
            if (pCols.getAsInteger("sell_weight") == 0) {
                libelle_ref += " par " + pCols.getAsInteger("col_qte");
            }
        }

        view_holder.prd_ref.setText(libelle_ref);

        if (pEditable && row_editable) {

            if(m_interface != null) {
                // The promotions badge appears only when at least one promotion exists. Tapping it
                // reports the product id.
                int promotions_count = PricesDb.getInstance().promotions_count(parent_bundle.getInt("id"));
                if (promotions_count > 0) {
                    view_holder.prd_promo_count.setText(String.valueOf(promotions_count));
                    view_holder.prd_promo_count.setVisibility(View.VISIBLE);
                    view_holder.prd_promo_count.setTag(parent_bundle);

                    view_holder.prd_promo_count.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Bundle bundle = (Bundle) v.getTag();
                            m_interface.onPromoCountClick(bundle.getInt("id"));
                        }
                    });
                }
            }

            // Loads the promotion codes queried with self_action set. For each code that includes
            // this product at this quantity for the order's customer, its show_promotions text is
            // appended, separated by newlines. The promo label is shown only if some text
            // resulted.
            Bundle bundlePmtCodes = new Bundle();
            bundlePmtCodes.putBoolean("self_action",true);
            List<FdvContentValues> pmt_codes = PmtCodesDb.getInstance().get(bundlePmtCodes);
            if (pmt_codes.size() > 0) {
                String html_promo = "";

                for (FdvContentValues pmt_code : pmt_codes) {

                    if (PmtCodesDb.getInstance().products_is_included(pmt_code, pCols.getAsInteger("id"), Const.ord_usr_id, pCols.getAsDouble("qte"), 0)) {

                        if (!html_promo.equals("")) {
                            html_promo += '\n';
                        }
                        html_promo += PmtCodesDb.getInstance().show_promotions(pCols.getAsInteger("id"), pmt_code, pCols.getAsDouble("price_ht"), pCols.getAsDouble("qte"),true);

                    }
                }
                if (!html_promo.equals("")) {
                    view_holder.prd_name_promo.setText(html_promo);
                    view_holder.prd_name_promo.setVisibility(View.VISIBLE);
                }

            }
        }

        // The unit price shown is per packaging: price_ht times col_qte, so 2.50 with col_qte 6
        // shows 15.00. A zero price_ht shows viewPrice(0.0).
        view_holder.prd_price_u.setText(Strings.viewPrice(0.0));
        if (pCols.getAsDouble("price_ht") != 0) {
            view_holder.prd_price_u.setText(Strings.viewPrice(pCols.getAsDouble("price_ht") * pCols.getAsDouble("col_qte")));
        }

        if (PricesDb.getInstance().prd_is_negotiate(Const.ord_usr_id, pCols.getAsInteger("id"))) {
            view_holder.negotiated_flag.setVisibility(View.VISIBLE);
        }

        view_holder.prd_price_u.setTag(parent_bundle);

        if (pEditable) {

            Double col_qte = pCols.getAsDouble("col_qte");

            // Quantity is read as an integer here. If a promotion comes back with both origin
            // prices and its origin HT exceeds price_ht, the origin is shown struck through and
            // the current price beside it. For example origin 3.00, price 2.40, col_qte 6 shows
            // 18.00 struck and 14.40.
            Bundle origin_price = PricesDb.getInstance().promotions_get(pCols.getAsInteger("id"), Const.ord_usr_id, pCols.getAsInteger("qte"), pCols.getAsInteger("col_id"));
            if (origin_price!=null) {

                //si promo en pourcentage on affiche prix original barré pour bien monter la promo
                //origine price doit etre superieure au prix total final
                if (( origin_price.containsKey("origin_price_ht") && origin_price.containsKey("origin_price_ttc") ) && origin_price.getDouble("origin_price_ht") > pCols.getAsDouble("price_ht")) {

                    view_holder.prd_price_u.setText(Strings.viewPrice(col_qte * origin_price.getDouble("origin_price_ht")));

                    view_holder.prd_price_u_promo.setText(Strings.viewPrice(col_qte * pCols.getAsDouble("price_ht")));
                    view_holder.prd_price_u_promo.setVisibility(View.VISIBLE);

                    view_holder.prd_price_u.setPaintFlags(view_holder.prd_price_u.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                }
            }

            else {

                //Prix négocié à afficher barré (avec base_price_ht)
                if (ConfigDb.getBoolean("fdv_can_negotiate")) {

                    // Both prices are rounded to 2 decimals so a tiny floating difference is not
                    // taken as a negotiation. A missing base_price_ht counts as 0.0. When they
                    // differ, the base price is struck through; when equal, the strike flag is
                    // cleared and the promo price hidden.
                    double price = Strings.round(pCols.getAsDouble("price_ht"), 2);
                    double base_price = Strings.round(pCols.getAsDouble("base_price_ht",0.0), 2);

                    if(base_price != price) {

                        view_holder.prd_price_u.setText(Strings.viewPrice(base_price *col_qte));

                        view_holder.prd_price_u_promo.setText(Strings.viewPrice(pCols.getAsDouble("price_ht") * col_qte));
                        view_holder.prd_price_u_promo.setVisibility(View.VISIBLE);

                        view_holder.prd_price_u.setPaintFlags(view_holder.prd_price_u.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);


                    }else{
                        view_holder.prd_price_u_promo.setVisibility(View.GONE);
                        view_holder.prd_price_u.setPaintFlags(view_holder.prd_price_u.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
                    }
                }
            }

            //PVC each ligne
            if(ConfigDb.getBoolean("fdv_user_show_coef")) {

                //if coeff is available for every line (field 3571)
                String coeff = FldObjValuesDb.getInstance().getString(Const.ord_id, parent_bundle.getInt("id"), parent_bundle.getInt("line"), Const.FLD.PDV_CLIENT_FINAL);

                // The consumer price stored on this order line is displayed as parsed, without any
                // computation.
                if (coeff != null && !coeff.isEmpty()) {
                    Double pvc = Strings.parseDouble(coeff);
                    view_holder.prd_price_u_pvc.setText("PVC: " + Strings.viewPrice(pvc));
                    view_holder.prd_price_u_pvc.setVisibility(View.VISIBLE);
                }
                else {
                    //another possibily if no coeff retrieved, use the client main coeff default (field 3570)
                    String coeff_def = FldObjValuesDb.getInstance().getString(Const.ord_usr_id, 0, 0, Const.FLD.PDV_COEF_FINAL);
                    // Without a line value, the customer's default coefficient is used. The
                    // formula is price_ht divided by the product's package quantity, times the
                    // coefficient: price 12.00, 6 packages, coefficient 1.5 gives 3.00.
                    if (coeff_def != null && !coeff_def.isEmpty()) {

                        if(pCols.getAsDouble("price_ht") != null) {

                            Integer qte_packages = ProductsDb.getInstance().get_packages_qte(parent_bundle.getInt("id"));
                            Double pvc = (pCols.getAsDouble("price_ht") / qte_packages) * Strings.parseDouble(coeff_def);
                            view_holder.prd_price_u_pvc.setText("PVC: " + Strings.viewPrice(pvc));
                            view_holder.prd_price_u_pvc.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }

        // Locked free lines (cod > 0, total 0) replace both prices with an empty unit price and
        // the text "Offert", hiding any promo price.
        view_holder.prd_price.setText(Strings.viewPrice(pCols.getAsDouble("total_ht")));
        if (pCols.getAsInteger("cod") > 0 && pCols.getAsDouble("total_ht") == 0.0) {

            view_holder.prd_price_u_promo.setVisibility(View.GONE);
            view_holder.prd_price_u.setText("");
            view_holder.prd_price.setText("Offert");

        }

        if (m_interface != null) {

            view_holder.prd_price_u_wrap.setTag(parent_bundle);

            view_holder.prd_price_u_wrap.setLongClickable(true);
            // Returning false reports the long press as not consumed after forwarding it to
            // onPriceClick with the packaging id.
            view_holder.prd_price_u_wrap.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Bundle bundle = (Bundle) v.getTag();
                    m_interface.onPriceClick(bundle.getInt("ord_id"), bundle.getInt("id"),bundle.getInt("line"),bundle.getInt("col_id"));
                    return false;
                }
            });
        }

        // The picker starts read-only. showQte also receives whether the order's piece is already
        // synced, per is_sync_in_gescom.
        view_holder.prd_qte.setReadonly(true);
        view_holder.prd_qte.setTag(parent_bundle);
        PrdDisplay.showQte(pCols, view_holder.prd_qte, OrdersDb.getInstance().is_sync_in_gescom(pCols.getAsInteger("ord_id"), pCols.getAsString("piece")), true);

        if (pEditable) {
            // With stock rule 1, the picker maximum is the orderable stock, computed with the
            // child ids. A negative result sets no maximum here.
            if (ConfigDb.getInt("prd_stock_rule") == 1) {
                //on définit le max possible
                Bundle bundle_max = ProductsDb.getInstance().get_max_stock(pCols, childs_ids);
                if (bundle_max.getDouble("stock_orderable") >= 0) {
                    view_holder.prd_qte.setMax(bundle_max.getDouble("stock_orderable"));
                }
            }

        }

        // Only editable rows with an interface unlock the picker. On completion the typed text is
        // trimmed, parsed and possibly divided by col_qte, then sent to onLineUpd. Any exception
        // on that path shows the invalid-quantity alert instead.
        if (row_editable && m_interface != null) {
            view_holder.prd_qte.setReadonly(false);
            view_holder.prd_qte.addOnCompleteListener(new NumberPickerView.OnCompleteListener() {
                @Override
                public void onComplete(View v) {
                    Bundle bundle = (Bundle) v.getTag();
                    try {
                        Double qte = Strings.parseDouble(((EditText) v).getText().toString().trim());
                        Bundle bundle_qte = (Bundle) v.getTag();
                        if (bundle_qte.getInt("col_id") > 0) {
                            if (ConfigDb.getBoolean("prd_col_is_modulo")) {
                                if (bundle_qte.getInt("col_qte") > 0) {
                                    qte = qte / bundle_qte.getInt("col_qte");
                                }
                            }
                        }
                        Tools.log("qte:on update : " + qte);
                        m_interface.onLineUpd(bundle.getInt("ord_id"), bundle.getInt("id"), bundle.getInt("line"), qte);
                    }
                    catch (Exception ex) {
                        Tools.alertError(ToolsRes.getString(R.string.quantity_is_invalid));
                    }
                }
            });
        }

        if (pEditable) {
            //display product in stock or not
            PrdDisplay.showStockColor(pCols, view_holder.prd_availability);
            // Availability is checked in units, so qte 2 with col_qte 6 checks 12 units.
            PrdDisplay.showDispo(pCols, view_holder.prd_stock, pCols.getAsDouble("qte") * pCols.getAsInteger("col_qte") ,childs_ids);
        }

        // Delete is offered only on rows that passed both the editable and interface checks; it
        // reports the line through onLineDel.
        if (row_editable && m_interface != null) {
            view_holder.prd_del.setVisibility(View.VISIBLE);
            view_holder.prd_del.setTag(parent_bundle);
            view_holder.prd_del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = (Bundle) v.getTag();
                    m_interface.onLineDel(bundle.getInt("ord_id"), bundle.getInt("id"), bundle.getInt("line"));
                }
            });
        }

    }

    /**
     * ViewHolder
     */
    public static class ViewHolder {
        public ImageView prd_img;
        public ImageButton prd_del;
        /**
         * prd_name_promo shows the promotion texts built from the codes, and prd_promo_count is
         * the tappable promotions badge.
         */
        public TextView prd_name,prd_name_promo,prd_promo_count;
        public TextView prd_ref;
        public TextView prd_price;
        public TextView prd_price_u;
        public TextView prd_price_u_promo;
        /**
         * Shows the "PVC:" consumer price, visible only when a line value or a default coefficient
         * is found.
         */
        public TextView prd_price_u_pvc;
        public TextView prd_stock;

        /**
         * Read-only by default; its tag carries the line bundle used by the completion listener.
         */
        public NumberPickerView prd_qte;
        public ImageView negotiated_flag;
        public LinearLayout prd_availability;

        /**
         * Target of the long press that triggers onPriceClick.
         */
        public LinearLayout prd_price_u_wrap;
        public LinearLayout prd_name_wrap;
        /**
         * Hidden until a note exists or the name is long-pressed; it saves its text on focus loss.
         */
        public FdvEditTextView prd_line_comment;

    }

}
