/*
 * Builds and shows a popup for editing one product line of an order: unit price, discount,
 * quantity, delivery date and, for some customers, a final retail price. The constructor reads its
 * arguments and loads the line through refreshDataFromDb. That data comes from catalog prices when
 * line_id is -1, and from the stored order line otherwise. The constructor then builds the tables
 * and shows the popup. Text watchers write into the shared fields current_price_u,
 * current_discount and current_qte and call refreshTotalLine, which recomputes totals and margin
 * and, after a one-second delay, enables or disables the validate button against a trading-rule
 * minimum price. The validate button reloads data, saves either a plain quantity change or a
 * negotiated price, and broadcasts reload messages to the order screens.
 */
package com.raltedor.components.popup;

import android.app.DatePickerDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.raltedor.MainApplication;
import com.raltedor.R;
import com.raltedor.components.display.PrdDisplay;
import com.raltedor.includes.Const;
import com.raltedor.includes.catalog.ProductsDb;
import com.raltedor.includes.catalog.prd.PrdColisageTypesDb;
import com.raltedor.includes.catalog.prices.PricesDb;
import com.raltedor.includes.fld.FldObjValuesDb;
import com.raltedor.includes.orders.OrdProductsDb;
import com.raltedor.includes.other.ConfigDb;
import com.raltedor.includes.other.StatsDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.Tools;
import com.raltedor.includes.tools.ToolsRes;
import com.raltedor.includes.users.TradingRulesDb;
import com.raltedor.includes.users.UsersDb;
import com.raltedor.views.NumberPickerView;
import com.raltedor.views.TableView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One instance backs one opened popup. All editing state lives in fields shared by the
 * constructor, the anonymous listeners and refreshTotalLine, so the listeners always see the
 * latest values typed.
 */
public class ProductPricePopup {
    Popup popup;

    /**
     * line_id -1 means the product has no order line yet and validation creates one. col_id 0
     * means no packaging type, so package quantities stay 1.
     */
    private int ord_id = 0, prd_id = 0, line_id = -1, col_id = 0, usr_id = 0;
    /**
     * Product row from ProductsDb. refreshDataFromDb overwrites price_ht, qte and tva_rate on it,
     * and also name for an existing line. Each call replaces the whole object.
     */
    private FdvContentValues cline;

    /**
     * current_price_u is the price of one package before discount, current_discount is a
     * percentage, and current_qte is the raw value typed in the quantity picker.
     */
    private double current_base_price = 0, current_price_u = 0, current_discount = 0, current_qte = 0, pdv_final = 0, purchase_avg = 0;

    /**
     * Set only when the final-price popup saves; the cancel button reads it to decide whether to
     * broadcast a reload.
     */
    private Boolean need_refresh = false;

    /**
     * gtr_min_price stays null when no trading rule applies. price_unitaire_ht is written by
     * refreshTotalLine and read later by its delayed check. When pdv_coef_final is null, the
     * final-price table is not built.
     */
    private Double gtr_min_price = 0.0, price_unitaire_ht=0.0, pdv_coef_final=0.0;
    /**
     * Number of packages for the product; the final price is divided by it only when it is above
     * 1.
     */
    private double pckqte = 1.0;

    private NumberPickerView v_qte;
    /**
     * alert_nego is created near the end of the constructor, after the first refreshTotalLine
     * call. The delayed check runs a second later, so by then the field is set.
     */
    private TextView v_marge, v_total, v_total_tva, v_total_ttc, v_total_remise, v_total_base, v_unitaire_ht, v_unitaire_final, date_livr_wrap, alert_nego;
    private Button previous;

    /**
     * Used only to display a date picked in the dialog.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
    /**
     * Starts at the current time and is moved to the stored delivery date when one parses; the
     * date picker opens on this calendar's day.
     */
    private Calendar myCalendar = Calendar.getInstance();
    /**
     * Becomes true only in the date listener; each save path writes the delivery date only when it
     * is set.
     */
    private Boolean myCalendar_selected = false;
    /**
     * Stored delivery date string, empty when none. At validation a non-empty value forces the
     * negotiated-price path.
     */
    private String date_livr;

    /**
     * Recomputes the brut and net totals, VAT, inclusive total, discount share, unit net price,
     * margin and final price from the shared fields, then schedules the minimum-price check. It
     * returns early until every total view exists, so watcher calls made while the constructor is
     * still building do nothing.
     */
    private void refreshTotalLine()
    {
        if (v_total == null) return;

        if (v_total_tva == null) return;

        if (v_total_ttc == null) return;

        if (v_total_remise == null) return;

        if (v_total_base == null) return;

        int mod_qte = 1;
        // Without a packaging type the divisor stays 1.
        if(col_id > 0) mod_qte = PrdColisageTypesDb.getInstance().get_qte(col_id);

        //Acheter par colis dans une palette
        double qte_per_colis = current_qte;
        // With prd_col_is_modulo the picker counts units, converted here into packages: 24 typed
        // with 6 per package gives 4.
        if(ConfigDb.getBoolean("prd_col_is_modulo")) qte_per_colis = qte_per_colis/mod_qte;

        // current_base_price was already scaled to a package price in the constructor when col_id
        // is set.
        double total_base = current_base_price * qte_per_colis;

        double total;
        // Ecotaxe is added once to the unit price and once to the line total, not per quantity.
        // With price 10, discount 20, ecotaxe 0.5 and 3 packages, the unit price is 8.5 and the
        // total is 24.5.
        if(ConfigDb.getBoolean("fdv_prd_nego_wo_ecotaxe", true))
        {
            price_unitaire_ht = current_price_u * (1-(current_discount/100)) + cline.getAsDouble("ecotaxe");
            total = (current_price_u * (1-(current_discount/100))) * qte_per_colis + cline.getAsDouble("ecotaxe");
        }
        else
        {
            price_unitaire_ht = current_price_u * (1-(current_discount/100));
            total = (current_price_u * (1-(current_discount/100))) * qte_per_colis;
        }
        // tva_rate is a multiplier such as 1.2, so VAT on 24.5 is 24.5 × 1.2 − 24.5 = 4.9. VAT and
        // the inclusive total are computed from the unrounded total, before the rounding below.
        double total_tva = total * cline.getAsDouble("tva_rate") - total;
        double total_ttc = total + total_tva;

        total = Strings.round(Double.valueOf(total), 2);
        total_base = Strings.round(Double.valueOf(total_base), 2);
        // Discount share of the brut total: a net total of 80 against a base of 100 gives 1 − 0.80
        // = 0.2, shown as 20%.
        double total_remise = 1 - Strings.round(Double.valueOf( total / total_base ), 2);

        v_total_base.setText(Strings.viewPrice(total_base));

        v_total.setText(Strings.viewPrice(total));

        // Margin as a percentage of the net unit price. With purchase 6, price 10, discount 20 and
        // no ecotaxe: −(100 × (6 − 10 + 2) / 8) = 25%. Without a purchase price the margin shows
        // 100.
        if (v_marge != null) {
            double marge;
            if(purchase_avg > 0)
                marge = - ( 100 * ( ( purchase_avg - current_price_u + current_price_u * (current_discount/100) ) / price_unitaire_ht ) );
            else
                marge = 100;

            // A zero net unit price makes the ratio infinite; it is then shown as 0%.
            if(Double.isInfinite(marge))
                v_marge.setText(0 + "%");
            else
                v_marge.setText(ToolsRes.getString(R.string.percent_number, Strings.round(Double.valueOf(marge), 2)));
        }
        v_total_tva.setText(Strings.viewPrice(total_tva));
        v_total_ttc.setText(Strings.viewPrice(total_ttc));
        v_unitaire_ht.setText(Strings.viewPrice(price_unitaire_ht));
        v_total_remise.setText(ToolsRes.getString(R.string.percent_number, Strings.round(Double.valueOf(total_remise*100), 2)));

        // The minimum price is looked up from the user, product and raw typed quantity on every
        // refresh.
        gtr_min_price = TradingRulesDb.getInstance().get_min(usr_id, prd_id, current_qte);
        // Each refresh posts a new one-second runnable and none is cancelled. Every runnable reads
        // the fields when it runs, so queued ones all apply the latest price, and previous and
        // alert_nego are already set by then even on the first call from the constructor.
        new android.os.Handler().postDelayed(
            new Runnable() {
                public void run() {
                    if (previous != null) {
                        // With no trading rule, validation is always allowed.
                        if (gtr_min_price != null) {
                            //Contrôle du min price du pdv
                            if (price_unitaire_ht < gtr_min_price) {
                                //Le pdv ne respecte pas le min price et peuvent le vendre gratuitement si l'option est activée
                                if (price_unitaire_ht == 0 && ConfigDb.getBoolean("fdv_nego_free_is_active", false)) {
                                    alert_nego.setVisibility(View.GONE);
                                    previous.setEnabled(true);
                                } else {
                                    if (price_unitaire_ht == 0)
                                        alert_nego.setText(ToolsRes.getString(R.string.free_is_not_allowed));
                                    else
                                        alert_nego.setText(ToolsRes.getString(R.string.nego_rule_min_price, Strings.viewPrice(gtr_min_price)));
                                    alert_nego.setVisibility(View.VISIBLE);
                                    previous.setEnabled(false);
                                }
                            } else {
                                alert_nego.setVisibility(View.GONE);
                                previous.setEnabled(true);
                            }
                        } else {
                                previous.setEnabled(true);
                        }
                    }
                }
            }, 1000);

        //Gestion du prix final
        if(v_unitaire_final != null)
        {
            Tools.log(""+pckqte+"ok:"+current_base_price);
            // Brings the net line total back to one retail unit: per package, per unit in the
            // packaging, per package count, then times the coefficient. With a total of 120, 2
            // packages, 6 per package and coefficient 1.5: 60 / 6 × 1.5 = 15. v_unitaire_final
            // exists only when pdv_coef_final is non-null.
            pdv_final = total / (qte_per_colis);
            if(col_id > 0) pdv_final = pdv_final / (double)mod_qte;

            if(pckqte > 1.0) pdv_final = pdv_final / pckqte;
            pdv_final = pdv_final * pdv_coef_final;
            Tools.log("ok2:"+ pdv_final);
            // A final price stored for this line takes precedence over the computed one.
            Double pdv_final_locate = FldObjValuesDb.getInstance().getDouble(ord_id, prd_id, line_id, Const.FLD.PDV_CLIENT_FINAL);
            if(pdv_final_locate != null)
                v_unitaire_final.setText(Strings.viewPrice(pdv_final_locate));
            else
                v_unitaire_final.setText(Strings.viewPrice(pdv_final));
        }
    }

    /**
     * Reloads cline and returns false when the product or the stored order line is missing. Both
     * callers then stop: the constructor shows nothing and the validate button does nothing.
     */
    private boolean refreshDataFromDb()
    {
        cline = ProductsDb.getInstance().get_single(prd_id);
        if (cline == null) return false;

        // For a new line the price comes from the order customer's tariff at current_qte as it
        // stands, which is 0 on the first load and the picker value on validation.
        if(line_id == -1)
        {
            Double qte = 1.0;
            Double price = PricesDb.getInstance().get(prd_id, Const.ord_usr_id, current_qte, col_id);
            Double tva = 1.0;
            // Without a customer on the order the VAT multiplier stays 1.0, so no VAT is added.
            if(Const.ord_usr_id > 0)
            {
                Integer cac_id = UsersDb.getInstance().get_cac_id(Const.ord_usr_id);
                tva = PricesDb.getInstance().get_tva(prd_id, cac_id);
            }
            cline.put("tva_rate", tva);
            cline.put("price_ht", price);
            cline.put("qte", qte);
        }
        else
        {
            // For an existing line, price, quantity, name and VAT are read as strings from the
            // first matching order-line row.
            Bundle filter = new Bundle();
            filter.putInt("ord_id", ord_id);
            filter.putInt("prd_id", prd_id);
            filter.putInt("line_id", line_id);
            Cursor cursor = OrdProductsDb.getInstance().get(filter);
            if (cursor == null) return false;
            // An empty result still closes the cursor before reporting failure.
            if (cursor.getCount() == 0) { cursor.close(); return false; }
            cursor.moveToFirst();
            cline.put("price_ht", cursor.getString(cursor.getColumnIndex("price_ht")));
            cline.put("qte", cursor.getString(cursor.getColumnIndex("qte")));
            cline.put("name", cursor.getString(cursor.getColumnIndex("name")));
            cline.put("tva_rate", cursor.getString(cursor.getColumnIndex("tva_rate")));
            cursor.close();
        }

        return true;
    }

    /**
     * Inflater taken from the main activity when the instance is created; used for the date
     * selector and the buttons.
     */
    LayoutInflater inflater = Const.main_activity.getLayoutInflater();
    ViewGroup parent;
    /**
     * Reads ord_id, prd_id, col_id, usr_id and editable from args. line_id keeps -1 when the key
     * is absent, which marks a new line.
     */
    public ProductPricePopup(ViewGroup parent, final Bundle args)
    {
        this.parent = parent;
        //Récupération des paramètres
        Boolean editable = args.getBoolean("editable");
        ord_id = args.getInt("ord_id");
        prd_id = args.getInt("prd_id");
        if(args.containsKey("line_id")) line_id = args.getInt("line_id");
        col_id = args.getInt("col_id");
        usr_id = args.getInt("usr_id");

        // The delivery date is read even for a new line; the calendar moves only when the string
        // parses to a date.
        date_livr = OrdProductsDb.getInstance().get_date_livr(prd_id, ord_id, line_id);
        if(!date_livr.equals(""))
        {
            Date locateDate = Strings.convertDateEnToJava(date_livr);
            if (locateDate != null) {
                myCalendar.setTime(locateDate);
            }
        }

        if(popup != null) popup.close();

        // Nothing is built or shown when the product or line cannot be loaded.
        if (!refreshDataFromDb()) return;

        /* -------------------------
        * --- Layout CONSTRUCT ---
        * -------------------------
        */
        final TableRow.LayoutParams look_rows = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        //Layout
        LinearLayout.LayoutParams look_res = new LinearLayout.LayoutParams(Tools.dip(80), ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams look_euro = new LinearLayout.LayoutParams(Tools.dip(20), ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout layout = new LinearLayout(MainApplication.getAppContext());
        layout.setPadding(Tools.dip(10), Tools.dip(10), Tools.dip(10), Tools.dip(10));
        layout.setOrientation(LinearLayout.VERTICAL);

        //Prix général du produit
        TableView table = new TableView(2);
        table.setMarginBottom(10);
        table.setSize(0, 60);
        table.setSize(1, 40);

        //Tarif de base propre à ce tenant
        int fdv_seller_tariff_id = 0;
        // For the tenant matched by isHim, the base price uses the order customer's id as tariff;
        // otherwise tariff 0 is used.
        if(Const.TENANT.isHim("a7273f")) fdv_seller_tariff_id = Const.ord_usr_id;

        //Factor qte
        int mod_qte = PrdColisageTypesDb.getInstance().get_qte(col_id);
        // -1 from the packaging lookup is treated as 1 unit per package; the result is also stored
        // on cline as col_qte.
        if(mod_qte == -1) mod_qte = 1;
        cline.put("col_qte", mod_qte);

        //Base price
        current_base_price = PricesDb.getInstance().get(prd_id, fdv_seller_tariff_id, 1.0, 0, false);
        if (col_id > 0)
            current_base_price = current_base_price * mod_qte;

        int row = 0;
        // Same lookup for the order customer, giving the customer price shown below and the start
        // of the final price.
        double customer_price = PricesDb.getInstance().get(prd_id, Const.ord_usr_id, 1.0, 0, false);
        Double current_base_price_total = customer_price;
        if (col_id > 0)
            current_base_price_total = current_base_price_total * mod_qte;

        //Discount G from Base price to total price HT
        double discount = (1-(current_base_price_total/current_base_price))*100;

        table.addCell(row, 0, ToolsRes.getString(R.string.base_unit_price_ht));
        table.addCell(row, 1, Strings.viewPrice(current_base_price), Gravity.RIGHT); row++;

        if(discount != 0)
        {
            table.addCell(row, 0, ToolsRes.getString(R.string.erp_discount));
            table.addCell(row, 1, (Double.isNaN(discount) ? 0 : String.valueOf(Strings.round(discount, 0))) + "%", Gravity.RIGHT); row++;
        }

        table.addCell(row, 0, ToolsRes.getString(R.string.unit_price_customer_ht));
        table.addCell(row, 1, Strings.viewPrice(current_base_price_total), Gravity.RIGHT);
        row++;

        // The purchase price row and the margin section share the same option. A second product
        // lookup feeds purchase_avg; if it fails, the constructor returns without showing the
        // popup.
        if(ConfigDb.getBoolean("fdv_usr_show_marge", true))
        {
            FdvContentValues prd = ProductsDb.getInstance().get_single(prd_id);
            if(prd == null) return;
            purchase_avg = prd.getAsDouble("purchase_avg");
            table.addCell(row, 0, ToolsRes.getString(R.string.purchase_price_ht));
            table.addCell(row, 1, Strings.viewPrice(purchase_avg), Gravity.RIGHT);
            row++;
        }

        // Last order of this product by the order customer. Only the first entry is shown,
        // inclusive or exclusive of tax according to the display mode, and tapping it opens the
        // history popup.
        List<FdvContentValues> prd_prices = StatsDb.getInstance().user_orders_last(Const.ord_usr_id, new ArrayList<Integer>(){{add(prd_id);}});
        if (prd_prices != null && prd_prices.size() > 0)
        {
            table.addCell(row, 0, ToolsRes.getString(R.string.last_price_sell));
            TextView price_txt;
            if(Const.DISPLAY.is_ttc())
                price_txt = table.addCell(row, 1, Strings.viewPrice(prd_prices.get(0).getAsDouble("prd_price_ttc")), Gravity.RIGHT);
            else
                price_txt = table.addCell(row, 1, Strings.viewPrice(prd_prices.get(0).getAsDouble("prd_price_ht")), Gravity.RIGHT);

            price_txt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OrdProductHistoryPopup productHistoryPopup = new OrdProductHistoryPopup(parent, usr_id, prd_id, col_id);
                }
            });
            row++;
        }

        TableView table2 = new TableView(2);
        table2.setMarginBottom(10);
        table2.setSize(0, 60);
        table2.setSize(1, 40);
        row = 0;

        // Package price before discount: price_ht (catalog or stored line) times units per
        // package.
        current_price_u = cline.getAsDouble("price_ht") * mod_qte;

        // A stored discount means price_ht holds the net price, so the gross price is recovered:
        // net 8 with 20% gives 8 / 0.8 = 10.
        Double discount_field = FldObjValuesDb.getInstance().getDouble(ord_id, prd_id, line_id, Const.FLD.PRD_ORD_DISCOUNT);
        if(discount_field != null && discount_field > 0)
        {
            current_price_u = current_price_u / (1-(discount_field/100));
            current_discount = discount_field;
        }

        // Inflated in all cases, but placed in the table and focused on show only when
        // fdv_can_negotiate is on.
        EditText v_price = (EditText)Const.main_activity.getLayoutInflater().inflate(R.layout.form_edittext, null);
        if(ConfigDb.getBoolean("fdv_can_negotiate"))
        {
            table2.addCell(row, 0, ToolsRes.getString(R.string.unit_price_customer_ht));
            v_price.setBackgroundColor(ToolsRes.getColor(R.color.white));
            v_price.setText(Strings.roundInt(current_price_u));
            v_price.setSelectAllOnFocus(true);
            v_price.setLayoutParams(look_res);
            v_price.setGravity(Gravity.RIGHT);
            v_price.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            // Empty text counts as 0. Unparseable text keeps the previous price because the
            // exception is swallowed, and totals refresh either way.
            v_price.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try
                    {
                        if(s.toString().equals(""))
                            current_price_u = 0d;
                        else
                            current_price_u = Double.parseDouble(s.toString());
                    } catch (Exception e) {
                    }
                    refreshTotalLine();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // setText above runs before this watcher is attached, so this only fires on
                    // user edits, after previous exists. Re-enabling comes from the delayed check
                    // in refreshTotalLine.
                    previous.setEnabled(false);
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            TextView v_euro = (TextView)Const.main_activity.getLayoutInflater().inflate(R.layout.text, null);
            v_euro.setLayoutParams(look_euro);
            v_euro.setGravity(Gravity.CENTER);
            v_euro.setText("€");

            LinearLayout unitaire = new LinearLayout(MainApplication.getAppContext());
            unitaire.setOrientation(LinearLayout.HORIZONTAL);
            unitaire.setGravity(Gravity.CENTER_VERTICAL);
            unitaire.setLayoutParams(look_rows);
            unitaire.addView(v_price);
            unitaire.addView(v_euro);
            table2.addCellView(row, 1, unitaire, 1, Gravity.RIGHT);
            row++;

            table2.addCell(row, 0, ToolsRes.getString(R.string.discount));
            final EditText v_discount = (EditText)Const.main_activity.getLayoutInflater().inflate(R.layout.form_edittext, null);
            v_discount.setBackgroundColor(ToolsRes.getColor(R.color.white));
            // Set before the watcher is attached, for the same reason as the price field.
            v_discount.setText(Strings.roundInt(current_discount));
            v_discount.setSelectAllOnFocus(true);
            v_discount.setLayoutParams(look_res);
            v_discount.setGravity(Gravity.RIGHT);
            v_discount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            v_discount.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try
                    {
                        if(s.toString().equals(""))
                            current_discount = 0d;
                        else
                            current_discount = Double.parseDouble(s.toString());
                    } catch (Exception e) {
                    }
                    refreshTotalLine();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    previous.setEnabled(false);
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            // In read-only mode both fields stay visible but cannot be edited.
            if(!editable) {
                v_price.setEnabled(false);
                v_discount.setEnabled(false);
            }

            TextView v_percent = (TextView)Const.main_activity.getLayoutInflater().inflate(R.layout.text, null);
            v_percent.setLayoutParams(look_euro);
            v_percent.setGravity(Gravity.CENTER);
            v_percent.setText("%");

            LinearLayout disc = new LinearLayout(MainApplication.getAppContext());
            disc.setOrientation(LinearLayout.HORIZONTAL);
            disc.setGravity(Gravity.CENTER_VERTICAL);
            disc.setLayoutParams(look_rows);
            disc.addView(v_discount);
            disc.addView(v_percent);
            table2.addCellView(row, 1, disc, 1, Gravity.RIGHT);

            row++;
        }

        table2.addCell(row, 0, ToolsRes.getString(R.string.quantity));
        LinearLayout unity = (LinearLayout)Const.main_activity.getLayoutInflater().inflate(R.layout.view_number_picker, null);
        unity.setLayoutParams(look_rows);
        v_qte = (com.raltedor.views.NumberPickerView) unity.findViewById(R.id.picker_value);
        v_qte.showButtonByDefault(true);
        // Unlike price and discount, quantity edits do not disable validation first. Unparseable
        // text keeps the previous quantity.
        v_qte.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try
                {
                    current_qte = Strings.parseDouble(s.toString().trim());
                } catch (Exception e) {
                }
                refreshTotalLine();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
        // Read-only mode hides the picker buttons and blocks typing.
        if(!editable)
        {
            v_qte.showButtonByDefault(false);
            v_qte.hideButton();
            v_qte.setReadonly(true);
        }

        // Fills the picker from cline after the watcher is attached. Any change it triggers
        // reaches refreshTotalLine while the total views are still null, and is ignored there.
        PrdDisplay.showQte(cline, v_qte, false, true);
        table2.addCellView(row, 1, unity, 1, Gravity.RIGHT);

        //Tableau Both
        row = 0;
        TableView table_final = null;
        // Coefficient stored per customer, under object ids 0 and 0. A null value means no
        // final-price section and no v_unitaire_final.
        pdv_coef_final = FldObjValuesDb.getInstance().getDouble(usr_id, 0, 0, Const.FLD.PDV_COEF_FINAL);
        pckqte = ProductsDb.getInstance().get_packages_qte(prd_id);

        if(pdv_coef_final != null)
        {
            table_final = new TableView(2);
            table_final.setMarginBottom(10);
            table_final.setSize(0, 60);
            table_final.setSize(1, 40);
            table_final.addCell(row, 0, ToolsRes.getString(R.string.unit_price_customer_ht) + " ");
            // Starts from the customer unit price, divided by units per package, by the package
            // count when above 1, then multiplied by the coefficient. For example, 12 with 4
            // packages and coefficient 2 gives 6.
            pdv_final = customer_price;

            if(col_id > 0)
                pdv_final = pdv_final / (double)mod_qte;

            if(pckqte > 1.0) pdv_final = pdv_final / pckqte;
            pdv_final = pdv_final * pdv_coef_final;

            //Récupération de la valeur du champ final price
            String pdv_final_fld = FldObjValuesDb.getInstance().getString(ord_id, prd_id, line_id, Const.FLD.PDV_CLIENT_FINAL);
            if(pdv_final_fld != null && !pdv_final_fld.equals("")) {
                v_unitaire_final = table_final.addCell(row, 1, Strings.viewPrice(Strings.parseDouble(pdv_final_fld)), Gravity.RIGHT);
            }
            else {
                v_unitaire_final = table_final.addCell(row, 1, Strings.viewPrice(pdv_final), Gravity.RIGHT);
            }
            row++;

            // Tags carry the ids and the computed price into the click handler, which passes them
            // to the final-price popup.
            if(editable) {
                v_unitaire_final.setTag(R.string.TAG_ORD_ID, ord_id);
                v_unitaire_final.setTag(R.string.TAG_PRD_ID, prd_id);
                v_unitaire_final.setTag(R.string.TAG_PRD_LINE, line_id);
                v_unitaire_final.setTag(R.string.TAG_PRD_PRICE, pdv_final);
                v_unitaire_final.setTag(R.string.TAG_USR_ID, usr_id);

                v_unitaire_final.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the shown price back by stripping the euro sign; it stays 0.0 when
                        // parsing fails.
                        Double pdv_final_locate = 0.0;
                        try {
                            pdv_final_locate = Strings.parseDouble(((TextView) v).getText().toString().replace("€", ""));
                        } catch (Exception e) {
                        }

                        Bundle params = new Bundle();
                        params.putInt("ord_id", (Integer) v.getTag(R.string.TAG_ORD_ID));
                        params.putInt("line_id", (Integer) v.getTag(R.string.TAG_PRD_LINE));
                        params.putInt("prd_id", (Integer) v.getTag(R.string.TAG_PRD_ID));
                        params.putDouble("prd_final_price", (Double) v.getTag(R.string.TAG_PRD_PRICE));
                        params.putDouble("prd_final_price_alt", pdv_final_locate);
                        params.putInt("usr_id", (Integer) v.getTag(R.string.TAG_USR_ID));

                        OrdProductPriceFinalPopup ordProductPriceFinalPopup = new OrdProductPriceFinalPopup(parent, params, new OrdProductPriceFinalPopup.OrdProductPriceFinalPopupInterface() {
                            @Override
                            public void onSave(double locate_new_price) {
                                // A zero result, or one equal to the computed price, shows the
                                // computed price again. Any save sets need_refresh, so cancel will
                                // broadcast.
                                if(locate_new_price != 0 && locate_new_price != pdv_final)
                                    v_unitaire_final.setText(Strings.viewPrice(locate_new_price));
                                else
                                    v_unitaire_final.setText(Strings.viewPrice(pdv_final));

                                need_refresh = true;
                            }
                        });
                    }
                });
            }
        }

        //table date
        TableView date = new TableView(2);
        date.setMarginBottom(10);
        date.setSize(0, 60);
        date.setSize(1, 40);

        // Date selector whose text view is not focusable but clickable, so tapping it opens the
        // dialog instead of a keyboard.
        RelativeLayout date_wrap = (RelativeLayout)inflater.inflate(R.layout.date_selector, null, false);
        date_wrap.setLayoutParams(new ViewGroup.LayoutParams(Tools.dip(150), ViewGroup.LayoutParams.WRAP_CONTENT));
        date_livr_wrap = (TextView)date_wrap.findViewById(R.id.dlv_date);
        date_livr_wrap.setBackgroundColor(ToolsRes.getColor(R.color.white));
        date_livr_wrap.setFocusable(false);

        // Stored dates are shown converted to French day-first order.
        if(!date_livr.equals(""))
            date_livr_wrap.setText(Strings.convertDateEnToFr(date_livr, false));

        date_livr_wrap.setClickable(true);
        date_livr_wrap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                java.util.Calendar currentDate = java.util.Calendar.getInstance();
                currentDate.setTime(new Date());

                // The dialog opens on the calendar's day and cannot go before today. The chosen
                // date goes to the date listener field below.
                DatePickerDialog dpkd = new DatePickerDialog(Const.main_activity, ProductPricePopup.this.date, myCalendar.get(java.util.Calendar.YEAR), myCalendar.get(java.util.Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH));
                dpkd.getDatePicker().setMinDate(currentDate.getTimeInMillis());
                dpkd.getDatePicker().setCalendarViewShown(false);

                dpkd.show();
            }
        });

        date.addCell(0, 0, ToolsRes.getString(R.string.order_dlv_date));
        date.addCellView(0, 1, date_wrap, 1, Gravity.RIGHT);

        TableView table3 = null;
        row = 0;
        // Without this option v_marge stays null and refreshTotalLine skips the margin.
        if(ConfigDb.getBoolean("fdv_usr_show_marge", true)) {
            table3 = new TableView(2);
            table3.setSize(0, 60);
            table3.setSize(1, 40);
            table3.setMarginBottom(10);
            v_marge = (TextView) Const.main_activity.getLayoutInflater().inflate(R.layout.price_txt, null);
            v_marge.setLayoutParams(look_rows);
            table3.addCell(row, 0, ToolsRes.getString(R.string.margin)); table3.addCellView(row, 1, v_marge, 1, Gravity.RIGHT); row++;
        }

        final TableView table4 = new TableView(2);
        table4.setSize(0, 60);
        table4.setSize(1, 40);
        row = 0;
        v_total_base = (TextView) Const.main_activity.getLayoutInflater().inflate(R.layout.price_txt, null);
        v_total_base.setLayoutParams(look_rows);
        table4.addCell(row, 0, ToolsRes.getString(R.string.total_brut_ht)); table4.addCellView(row, 1, v_total_base, 1, Gravity.RIGHT); row++;
        v_total_remise = (TextView) Const.main_activity.getLayoutInflater().inflate(R.layout.price_txt, null);
        v_total_remise.setLayoutParams(look_rows);
        table4.addCell(row, 0, ToolsRes.getString(R.string.discount)); table4.addCellView(row, 1, v_total_remise, 1, Gravity.RIGHT); row++;

        v_unitaire_ht = (TextView) Const.main_activity.getLayoutInflater().inflate(R.layout.price_txt, null);
        v_unitaire_ht.setLayoutParams(look_rows);
        table4.addCell(row, 0, ToolsRes.getString(R.string.unit_price_net_ht)); table4.addCellView(row, 1, v_unitaire_ht, 1, Gravity.RIGHT); row++;

        v_total = (TextView) Const.main_activity.getLayoutInflater().inflate(R.layout.price_txt, null);
        v_total.setLayoutParams(look_rows);
        table4.addCell(row, 0, ToolsRes.getString(R.string.total_net_ht)); table4.addCellView(row, 1, v_total, 1, Gravity.RIGHT); row++;

        v_total_tva = (TextView) Const.main_activity.getLayoutInflater().inflate(R.layout.price_txt, null);
        v_total_tva.setLayoutParams(look_rows);
        table4.addCell(row, 0, ToolsRes.getString(R.string.total_vat)); table4.addCellView(row, 1, v_total_tva, 1, Gravity.RIGHT); row++;

        v_total_ttc = (TextView) Const.main_activity.getLayoutInflater().inflate(R.layout.price_txt, null);
        v_total_ttc.setLayoutParams(look_rows);
        // First full computation, placed after v_total_ttc is created so the early-return guard
        // passes. previous is still null here, but the delayed check reads it later.
        refreshTotalLine();
        table4.addCell(row, 0, ToolsRes.getString(R.string.total_net_ttc)); table4.addCellView(row, 1, v_total_ttc, 1, Gravity.RIGHT); row++;

        /*----------------------------
        * --- Layout CONTRUCT END ---
        * ----------------------------
        */
        LinearLayout.LayoutParams button_layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout v_buttons = new LinearLayout(Const.main_activity);
        v_buttons.setOrientation(LinearLayout.HORIZONTAL);
        v_buttons.setGravity(Gravity.RIGHT);
        v_buttons.setPadding(0, Tools.dip(20), 0, Tools.dip(10));
        v_buttons.setLayoutParams(button_layout);
        // Inflated from the delete layout but labelled as cancel; it closes without saving.
        Button delete = (Button)inflater.inflate(R.layout.btn_del, null);

        delete.setText(ToolsRes.getString(R.string.action_cancel));

        delete.setTag(R.string.TAG_VIEW, parent);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reload broadcasts happen only after a final-price save, and only when there is
                // no minimum or the base price meets it.
                if(need_refresh && previous != null)
                {
                    if (gtr_min_price == null || current_base_price >= gtr_min_price)
                    {
                        Const.main_activity.sendBroadcast("OrderFragment-TableProducts-"+ord_id, null);
                        Const.main_activity.sendBroadcast("OrderCadencierFragment-reloadProduct", null);
                    }
                }
                popup.close();
            }
        });

        v_buttons.addView(delete);

        LinearLayout.LayoutParams button_layout_2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        button_layout_2.setMargins(Tools.dip(10), 0, 0, 0);
        // Validate button. refreshTotalLine enables or disables it according to the minimum-price
        // rule.
        previous = (Button)inflater.inflate(R.layout.btn_upd, null);

        previous.setText(R.string.valid);
        previous.setLayoutParams(button_layout_2);
        previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View buttonView) {

                // Reloads cline so the comparison below uses the current catalog or stored price.
                if (!refreshDataFromDb()) return;

                // Error alerts are posted to the main looper.
                final android.os.Handler handler = new android.os.Handler(MainApplication.getAppContext().getMainLooper());
                // Net package price: 10 with a 20% discount gives 8.
                final double current_price_u_discount = (current_discount != 0) ? current_price_u * (1-(current_discount/100)) : current_price_u;
                // In editable mode the picker validates its value and the quantity is re-read from
                // its text.
                if(v_qte != null && !v_qte.isReadonly())
                {
                    v_qte.controlData();
                    current_qte = Strings.parseDouble(v_qte.getText().toString().trim());
                }

                int mod_qte = 1;
                if(col_id > 0) mod_qte = PrdColisageTypesDb.getInstance().get_qte(col_id);

                //Acheter par colis dans une palette
                if(ConfigDb.getBoolean("prd_col_is_modulo"))
                    current_qte = current_qte/mod_qte;

                //Prix du colis ramené au prix unitaire
                double price_unitaire_ok = current_price_u_discount;

                // Package price back to unit price: 48 for 6 units gives 8.
                if(col_id > 0)
                    price_unitaire_ok = price_unitaire_ok / (double)mod_qte;

                //Si on est sur un même prix alors aucune modification
                if(price_unitaire_ok == cline.getAsDouble("price_ht") && date_livr.equals(""))
                {
                    if(line_id > -1)
                    {
                        // A quantity of zero or less removes the existing line.
                        if(current_qte <= 0)
                            OrdProductsDb.getInstance().delete(ord_id, prd_id, line_id);
                        else {
                            OrdProductsDb.getInstance().upd(ord_id, prd_id, current_qte, line_id, col_id, 0, -1, null);

                            //SET DATE
                            if(myCalendar_selected) {
                                OrdProductsDb.getInstance().update_date_livr(ord_id, prd_id, line_id, myCalendar.getTime());
                            }
                        }
                    } else {
                        // add returns the new line id, which is needed before the delivery date
                        // can be written.
                        line_id = OrdProductsDb.getInstance().add(ord_id, prd_id, current_qte, col_id, 0, null, false);
                        if(myCalendar_selected) {
                            OrdProductsDb.getInstance().update_date_livr(ord_id, prd_id, line_id, myCalendar.getTime());
                        }
                        Const.main_activity.sendBroadcast("OrderFragment-TableProducts-"+ord_id, null);
                        Const.main_activity.sendBroadcast("OrderCadencierFragment-reloadProduct", null);
                    }

                    // Broadcasts run on every plain save, after the line is added, updated or
                    // deleted, and then the popup closes.
                    Const.main_activity.sendBroadcast("OrderFragment-TableProducts-"+ord_id, null);
                    Const.main_activity.sendBroadcast("OrderCadencierFragment-reloadProduct", null);
                    popup.close();
                    return;
                }

                // The button shows a wait text and stops taking clicks until the save fails or the
                // popup closes.
                final Button validation_bt = (Button)buttonView;
                validation_bt.setText(ToolsRes.getString(R.string.please_wait));
                buttonView.setClickable(false);

                if(line_id > -1)
                {
                    if(myCalendar_selected) {
                        OrdProductsDb.getInstance().update_date_livr(ord_id, prd_id, line_id, myCalendar.getTime());
                    }

                    // A failed update shows an error and restores the button, leaving the popup
                    // open for another try.
                    if(!OrdProductsDb.getInstance().update_negociation(ord_id, prd_id, line_id, current_qte, price_unitaire_ok, current_discount))
                    {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Tools.alertError(ToolsRes.getString(R.string.ord_prd_edit_error));
                            }
                        });
                        validation_bt.setText(ToolsRes.getString(R.string.action_valid));
                        buttonView.setClickable(true);
                    }
                    else
                    {
                        popup.close();
                        Const.main_activity.sendBroadcast("OrderFragment-TableProducts-" + ord_id, null);
                        Const.main_activity.sendBroadcast("OrderCadencierFragment-reloadProduct", null);
                    }
                }
                else
                {
                    // add_negociation signals failure with -1; the delivery date is written only
                    // after a line id is obtained.
                    line_id = OrdProductsDb.getInstance().add_negociation(ord_id, prd_id, current_qte, price_unitaire_ok, current_discount, col_id, 0);
                    if(line_id == -1)
                    {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Tools.alertError(ToolsRes.getString(R.string.ord_prd_edit_error));
                            }
                        });
                        validation_bt.setText(ToolsRes.getString(R.string.action_valid));
                        buttonView.setClickable(true);
                    }
                    else
                    {
                        if(myCalendar_selected) {
                            OrdProductsDb.getInstance().update_date_livr(ord_id, prd_id, line_id, myCalendar.getTime());
                        }
                        popup.close();
                        Const.main_activity.sendBroadcast("OrderFragment-TableProducts-"+ord_id, null);
                        Const.main_activity.sendBroadcast("OrderCadencierFragment-reloadProduct", null);
                    }
                }
            }
        });

        //Affichage des champs si readonly
        previous.setTag(R.string.TAG_VIEW, parent);
        // Read-only mode hides validation entirely, so only cancel remains.
        if(!editable){
            previous.setVisibility(View.GONE);
            previous.setOnClickListener(null);
        }

        v_buttons.addView(previous);

        layout.addView(table.getView());

        if(table_final != null)
            layout.addView(table_final.getView());

        // Hidden until the minimum-price check finds a price below the rule.
        alert_nego = new TextView(MainApplication.getAppContext());
        alert_nego.setPadding(10, 10, 0, 10);
        alert_nego.setTextColor(ToolsRes.getColor(R.color.white));
        alert_nego.setBackgroundColor(ToolsRes.getColor(R.color.error));
        alert_nego.setVisibility(View.GONE);

        layout.addView(alert_nego);
        layout.addView(table2.getView());
        layout.addView(date.getView());

        if(table3 != null)
            layout.addView(table3.getView());

        layout.addView(table4.getView());
        layout.addView(v_buttons);

        // Titled with the product name. The shadow does not close it, so only the two buttons do.
        popup = new Popup(cline.getAsString("name"), "", layout);
        popup.shadow_is_clicable(false);
        popup.setInterface(new Popup.PopupInterface() {
            @Override
            public void onPopupClose() {

            }

            @Override
            public void onPopupShow() {
                // With negotiation on, the price field takes focus and the keyboard opens as soon
                // as the popup shows.
                if(ConfigDb.getBoolean("fdv_can_negotiate"))
                {
                    if(!v_price.hasFocus())
                        v_price.requestFocus();

                    Tools.showKeyboard();
                }
            }
        });
        popup.show(parent, true);
    }

    /**
     * Stores the picked day in myCalendar, flags it for the save paths and shows it as dd/MM/yyyy.
     */
    private DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            myCalendar.set(java.util.Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            myCalendar_selected = true;

            date_livr_wrap.setText(sdf.format(myCalendar.getTime()));
            date_livr_wrap.clearFocus();
        }

    };
}
