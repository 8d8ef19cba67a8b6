/*
 * Static helpers that fill product views from a product record: availability text and colour, a
 * colour band for stock, the selling unit, packaging names, a clickable thumbnail and the starting
 * value of a quantity picker. showDispo and showStockColor share one rule. Stock is shown only
 * when follow_stock is present and non-zero, and an availability that reads as -2 triggers a
 * recompute against the main deposit and a reload of the record. Availability codes map to three
 * colours: 1 in stock, -1 restock expected, 0 out of stock. showDispo and showQte can write fields
 * into the record they are given, so callers see those changes afterwards.
 */
package com.raltedor.components.display;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltedor.R;
import com.raltedor.components.FragmentsSupervisor;
import com.raltedor.components.asynctask.ImageAsyncTask;
import com.raltedor.fragments.ImagesFragment;
import com.raltedor.includes.catalog.ProductsDb;
import com.raltedor.includes.catalog.prd.PrdColisageClassifyDb;
import com.raltedor.includes.catalog.prd.PrdDepositsDb;
import com.raltedor.includes.catalog.prd.PrdNomenclaturesProductsDb;
import com.raltedor.includes.Const;
import com.raltedor.includes.fld.FldObjValuesDb;
import com.raltedor.includes.other.ConfigDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.ToolsRes;
import com.raltedor.views.NumberPickerView;

import java.util.ArrayList;

public class PrdDisplay {
    
    /**
     * Uses a quantity of 1 and no child ids, so the nomenclature children are read from the
     * database when the product needs them.
     */
    public static void showDispo(FdvContentValues prd_entity, TextView availability)
    {
           showDispo(prd_entity, availability, 1.0, null);
    }
    
    // Display dispo 'en savoir plus'
    public static void showDispo(FdvContentValues prd_entity, TextView availability, double qte, ArrayList<Integer> children_ids)
    {
        
        // If follow_stock is missing or 0, nothing below runs and the view keeps its previous text
        // and visibility.
        if(prd_entity == null) return;
        
        
        if(prd_entity.containsKey("follow_stock") &&
                prd_entity.getAsInteger("follow_stock", -1) != 0) {
            
            // The view is made visible before the sleep check so the sleeping label is also shown.
            availability.setVisibility(View.VISIBLE);
            
            // Sleeping
            if(prd_entity.containsKey("sleep") &&  prd_entity.getAsInteger("sleep") == 1) {
                availability.setText(ToolsRes.getString(R.string.sleeping_product));
                availability.setTextColor(ToolsRes.getColor(R.color.prd_stock_ko));
                return;
            }
            
            // Nomenclature
            if(prd_entity.getAsInteger("nomenclature_type") == 6)
            {
                // Child ids are looked up only when the caller passed none; an empty cursor leaves
                // children_ids null, and the stock fields then keep the reset values written
                // below.
                if(children_ids == null) {
                    Cursor c = PrdNomenclaturesProductsDb.getInstance().get(prd_entity.getAsInteger("id"));
                    if(c.getCount() > 0) {
                        ArrayList<Integer> ids = new ArrayList<>();
                        while ((c.moveToNext())) ids.add(c.getInt(c.getColumnIndex("id")));
                        children_ids = ids;
                    }
                    c.close();
                }
                // The stock fields are reset before aggregating the children, so a type-6 product
                // with no children ends with availability 0 and shows as out of stock.
                prd_entity.put("stock_livr", "");
                prd_entity.put("stock_livr_en", "");
                prd_entity.put("stock_com", 0);
                prd_entity.put("stock", 0);
                prd_entity.put("availability", 0);
                if(children_ids != null && children_ids.size() > 0) {
                 
                    // The children's aggregate decides the state: -1 means awaiting delivery, zero
                    // available but orderable also means awaiting delivery, and anything else
                    // copies the available amount.
                    Bundle get_max_stock = ProductsDb.getInstance().get_max_stock(prd_entity, children_ids);
                    if(get_max_stock.getDouble("stock_dispo") == -1) // Gestion uniquement pour les enfants ?
                    {
                        prd_entity.put("stock", 0);
                        prd_entity.put("stock_livr", Strings.convertDateEnToFr(ProductsDb.getInstance().get_livr_stock(prd_entity, children_ids), false));
                        prd_entity.put("stock_livr_en", ProductsDb.getInstance().get_livr_stock(prd_entity, children_ids));
                        prd_entity.put("availability", -1);
                    } else if(get_max_stock.getDouble("stock_dispo") == 0 && get_max_stock.getDouble("stock_orderable") != 0) {
                        // Rupture
                        prd_entity.put("availability", -1);
                        // The delivery date is stored twice: converted for display in stock_livr
                        // and raw in stock_livr_en, which the -1 case below reads.
                        prd_entity.put("stock_livr", Strings.convertDateEnToFr(ProductsDb.getInstance().get_livr_stock(prd_entity, children_ids), false));
                        prd_entity.put("stock_livr_en", ProductsDb.getInstance().get_livr_stock(prd_entity, children_ids));
                    } else {
                        // Availability becomes 1 only for a positive amount; with stock_dispo 0
                        // and stock_orderable 0 it stays 0 from the reset, giving out of stock.
                        prd_entity.put("stock", get_max_stock.getDouble("stock_dispo"));
                        if(get_max_stock.getDouble("stock_dispo") > 0) prd_entity.put("availability", 1);
                    }
                     
                }
            }
            
            // availability 
            if(prd_entity.getAsInteger("availability", -2) == -2) {
                // Recomputes availability for the main deposit and reloads the record, so fields
                // set on the old record object are not carried over.
                ProductsDb.getInstance().refresh_prd_availability(prd_entity.getAsInteger("id"), PrdDepositsDb.getInstance().get_main());
                prd_entity = ProductsDb.getInstance().get_single(prd_entity.getAsInteger("id"));
            }
            
            // The reload can come back null, in which case the view is left as it is.
            if(prd_entity == null) return;
            
            // Any code other than 1, -1 or 0 leaves the text and colour unchanged.
            switch(prd_entity.getAsInteger("availability")) {
                
                case 1:
                    
                    availability.setTextColor(ToolsRes.getColor(R.color.prd_stock_ok));
                    
                    // With a delivery date, the label gives the stock count and the date; asking
                    // for more than is in stock switches to the restock colour, e.g. stock 5 and
                    // qte 8.
                    String livr_stock = ProductsDb.getInstance().get_livr_stock(prd_entity, children_ids);
                    if(livr_stock != null) {
                        availability.setText(ToolsRes.getString(R.string.x_in_stock_get_more_on, Strings.roundInt(prd_entity.getAsDouble("stock")), Strings.convertDateEnToFr(livr_stock)));
                        if(qte > prd_entity.getAsDouble("stock")) {
                            availability.setTextColor(ToolsRes.getColor(R.color.prd_stock_reap));
                        }
                        
                    } else {
                        // Without a delivery date, a stock of 0 or less still shows a plain
                        // in-stock label with no count.
                        if(prd_entity.getAsDouble("stock") > 0) {
                            availability.setText(ToolsRes.getString(R.string.x_in_stock, Strings.roundInt(prd_entity.getAsDouble("stock"))));
                        } else {
                            availability.setText(ToolsRes.getString(R.string.in_stock));
                        }
                    }
                    break;
                
                case -1:
                    // A null or empty raw date falls back to the generic soon-available label.
                    if(prd_entity.getAsString("stock_livr_en") != null && !prd_entity.getAsString("stock_livr_en").equals("")) {
                        availability.setText(ToolsRes.getString(R.string.available_from, Strings.convertDateEnToFr(prd_entity.getAsString("stock_livr_en"))));
                    } else {
                        availability.setText(ToolsRes.getString(R.string.soon_available));
                    }
                    availability.setTextColor(ToolsRes.getColor(R.color.prd_stock_reap));
                    break;
                
                case 0:
                    availability.setText(ToolsRes.getString(R.string.out_of_stock));
                    availability.setTextColor(ToolsRes.getColor(R.color.prd_stock_ko));
                    break;
                    
            }
            
            
        }
        
    }
    
    /**
     * The record must not be null; an empty or missing unit_name leaves tv's text and visibility
     * untouched.
     */
    public static void showSellUnit(FdvContentValues prd_entity, TextView tv)
    {
        String unit_name = prd_entity.getAsString("unit_name");
        if(tv != null && unit_name != null && !unit_name.equals("")) {
            tv.setText(ToolsRes.getString(R.string.unit_selling, unit_name));
            tv.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Applies the same follow_stock and recompute rule as showDispo, but paints the view's
     * background instead of writing text.
     */
    public static void showStockColor(FdvContentValues prd_entity, View view)
    {
        if(prd_entity == null) return;
        if(prd_entity.containsKey("follow_stock") &&
                prd_entity.getAsInteger("follow_stock", -1) != 0) {
            
            // availability 
            if(prd_entity.getAsInteger("availability", -2) == -2) {
                ProductsDb.getInstance().refresh_prd_availability(prd_entity.getAsInteger("id"), PrdDepositsDb.getInstance().get_main());
                prd_entity = ProductsDb.getInstance().get_single(prd_entity.getAsInteger("id"));
            }
            
            if(prd_entity == null) return;
                        
            switch (prd_entity.getAsInteger("availability")) {
                case 1:
                    view.setBackgroundColor(ToolsRes.getColor(R.color.prd_stock_ok));
                    break;
                case -1:
                    view.setBackgroundColor(ToolsRes.getColor(R.color.prd_stock_reap));
                    break;
                case 0:
                    view.setBackgroundColor(ToolsRes.getColor(R.color.prd_stock_ko));
                    break;
            }
        }
    }
    
    /**
     * Joins the col_name of every packaging row for the product with ", "; with no rows the view
     * stays hidden or unchanged.
     */
    public static void showColisage(FdvContentValues prd_entity, TextView colisage_tv)
    {
        Cursor c = PrdColisageClassifyDb.getInstance().get(0, prd_entity.getAsInteger("id"), 0);
        if(c.getCount() > 0) {
            ArrayList<String> names = new ArrayList<>();
            while (c.moveToNext()) {
                names.add(c.getString(c.getColumnIndex("col_name")));
            }
            colisage_tv.setVisibility(View.VISIBLE);
            colisage_tv.setText("Conditionnements : " + Strings.join(names, ", "));
        }
        c.close();
    }

    /**
     * The ids are kept as view tags and read back in the click listener, so a click opens the
     * images screen for the product currently bound to this view; the 120x120 thumbnail loads on
     * the thread pool.
     */
    public static void showImgList(FdvContentValues prd, ImageView prd_img)
    {
        prd_img.setVisibility(View.VISIBLE);
        prd_img.setClickable(true);
        prd_img.setTag(R.string.TAG_PRD_ID, prd.getAsInteger("id"));
        prd_img.setTag(R.string.TAG_CLS, 1);
        prd_img.setTag(R.string.TAG_IMG_ID, prd.getAsInteger("img_id"));
        prd_img.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Bundle b = new Bundle();
                b.putInt("prd_id", (int) view.getTag(R.string.TAG_PRD_ID));
                b.putInt("cls_id", (int) view.getTag(R.string.TAG_CLS));
                FragmentsSupervisor.add(ImagesFragment.class, b);
            }
        });
        new ImageAsyncTask(prd_img, "120x120", true, prd.getAsInteger("img_id")).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Example: no stored qte and a step of 6 give a picker stepping by 6 that starts at 6; with
     * modulo packaging, qte 2, qte_is_col true and col_qte 12 give 24 and a step of 12.
     */
    public static void showQte(FdvContentValues prd, NumberPickerView prd_qte, Boolean force_prd_colisage, Boolean qte_is_col) {

        Double qte = 0.0;
        if(prd.containsKey("prd_from_catalog") && prd.getAsInteger("prd_from_catalog") ==1) { qte = 1.0; }


        // A null step or a step of 1 or less leaves the picker's step as it was.
        Integer prd_qte_pas = FldObjValuesDb.getInstance().getInteger(prd.getAsInteger("id"), 0, 0, Const.FLD.PRD_UDV, true);
        if(prd_qte_pas != null && prd_qte_pas > 1) prd_qte.setPas(prd_qte_pas);


        // A stored qte takes priority over both the catalog default of 1 and the step.
        if(prd.containsKey("qte")) { qte = prd.getAsDouble("qte");
        } else if(prd.containsKey("qte")) { qte = prd.getAsDouble("qte");
        } else if(prd_qte_pas != null && prd_qte_pas > 1) { qte = (double) prd_qte_pas;
        }

        // Use decimal
        if(ConfigDb.getBoolean("use_decimal_qte", false)) {
            // Decimal mode makes the step optional; the packaging block below runs later, so its
            // setPasOptional(false) wins when both settings apply.
            prd_qte.init(true);
            prd_qte.setPasOptional(true);
        }

        // Pas Colisage
        if(ConfigDb.getBoolean("prd_col_is_modulo") && force_prd_colisage != true) {
            // A missing col_qte is written into the record as 1, so the step and the multiplier
            // below never read null.
            if(!prd.containsKey("col_qte")) prd.put("col_qte", 1);
            if(qte_is_col) { qte = qte * prd.getAsInteger("col_qte"); }
            prd_qte.setPas(prd.getAsInteger("col_qte"));
            prd_qte.setPasOptional(false);

        }
        // The result is written to the picker as text, formatted by Strings.roundInt with 3 as its
        // precision argument.
        prd_qte.setText(Strings.roundInt(qte, 3, false));
    }

}
