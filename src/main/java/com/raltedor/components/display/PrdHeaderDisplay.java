/*
 * Builds the product header panel by inflating prd_header, filling it from the product record and
 * appending it to the parent. All of the work happens in the constructor, and the object keeps
 * only the inflater and the inflated header. The main and secondary images and the prices load on
 * the thread pool, while titles, stock, documents, description and brand are filled synchronously
 * from local database helpers. Stock colour, availability, selling unit and packaging are
 * delegated to PrdDisplay. A null product or parent returns at once, so nothing is inflated or
 * added.
 */
package com.raltedor.components.display;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltedor.R;
import com.raltedor.components.FragmentsSupervisor;
import com.raltedor.components.asynctask.ImageAsyncTask;
import com.raltedor.components.asynctask.PricesAsyncTask;
import com.raltedor.components.popup.SendMailPopup;
import com.raltedor.fragments.ImagesFragment;
import com.raltedor.includes.Const;
import com.raltedor.includes.catalog.ProductsDb;
import com.raltedor.includes.catalog.prices.PricesDb;
import com.raltedor.includes.documents.DocumentsDb;
import com.raltedor.includes.other.ConfigDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.Tools;
import com.raltedor.includes.tools.ToolsRes;
import com.raltedor.views.LinearLayoutFloating;

import java.util.List;

public class PrdHeaderDisplay {
    
    /**
     * Both fields stay null when the constructor returns early.
     */
    LinearLayout prd_header = null; 
    LayoutInflater inflater = null;
    
    public PrdHeaderDisplay(FdvContentValues prd, ViewGroup parent, Boolean description_full, List<FdvContentValues> prd_img_s)
    {
        if(prd == null) return;
        if(parent == null) return;
        
        inflater = Const.main_activity.getLayoutInflater();
        // The header is inflated without a root and attached only at the very end, after every
        // child view is filled.
        prd_header = (LinearLayout) inflater.inflate(R.layout.prd_header, null);
        
        // Both values are unboxed to int, so the record must contain id and img_id.
        int prd_id = prd.getAsInteger("id");
        int img_id = prd.getAsInteger("img_id");
        
        // The negotiated badge depends on the user of the current order, not only on the product.
        if (PricesDb.getInstance().prd_is_negotiate(Const.ord_usr_id, prd_id))
        {
            prd_header.findViewById(R.id.negotiated_flag).setVisibility(View.VISIBLE);
        }
        
        ImageView img_view = (ImageView) prd_header.findViewById(R.id.prd_img);
        // An img_id of 0 or less skips both loading and the click; the image opens the images
        // screen only when the full description is shown.
        if (img_id > 0)
        {
            img_view.setClickable(true);
            img_view.setTag(R.string.TAG_PRD_ID, prd_id);
            img_view.setTag(R.string.TAG_CLS, 1);
            img_view.setTag(R.string.TAG_IMG_ID, img_id);
            if(description_full) {
                img_view.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View view)
                    {
                        Bundle b = new Bundle();
                        b.putInt("prd_id", (int) view.getTag(R.string.TAG_PRD_ID));
                        b.putInt("cls_id", (int) view.getTag(R.string.TAG_CLS));
                        FragmentsSupervisor.add(ImagesFragment.class, b);
                    }
                });
            }
            new ImageAsyncTask(img_view, "500x500", true, img_id).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        
        // Secondary images
        if (prd_img_s != null && prd_img_s.size() > 0) {
            
            // Rows without an id are skipped; each remaining image gets its own 120dp view, and
            // its click also passes the image id as img_s.
            LinearLayoutFloating contains_prd_img_s = (LinearLayoutFloating) prd_header.findViewById(R.id.prd_secondary_img);

            for(FdvContentValues local_img : prd_img_s) {

                if(local_img.getAsInteger("id") == null) continue;
                
                ImageView local_img_view = new ImageView(contains_prd_img_s.getContext());
                local_img_view.setLayoutParams(new LinearLayout.LayoutParams(Tools.dip(120), Tools.dip(120)));
                local_img_view.setClickable(true);
                local_img_view.setTag(R.string.TAG_PRD_ID, local_img.getAsInteger("prd_id"));
                local_img_view.setTag(R.string.TAG_IMG_ID, local_img.getAsInteger("id"));
                local_img_view.setTag(R.string.TAG_CLS, 1);
                local_img_view.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        Bundle b = new Bundle();
                        b.putInt("prd_id", (int)view.getTag(R.string.TAG_PRD_ID));
                        b.putInt("img_s", (int)view.getTag(R.string.TAG_IMG_ID));
                        b.putInt("cls_id", (int)view.getTag(R.string.TAG_CLS));
                        FragmentsSupervisor.add(ImagesFragment.class, b);
                    }
                });
                contains_prd_img_s.addView(local_img_view);
                new ImageAsyncTask(local_img_view, "120x120", true, local_img.getAsInteger("id")).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                
            }
            
        }
        
        ((TextView)prd_header.findViewById(R.id.prd_name)).setText(prd.getAsString("title"));
        ((TextView)prd_header.findViewById(R.id.prd_ref)).setText(prd.getAsString("ref"));

        LinearLayout prd_stock = (LinearLayout) prd_header.findViewById(R.id.prd_stock);
        // showStockColor may refresh and reload availability; showDispo below reads the same prd
        // object again.
        PrdDisplay.showStockColor(prd, prd_stock);
        
        final LinearLayout prd_btn_mail = (LinearLayout) prd_header.findViewById(R.id.btn_mail);
        // The mail button appears only when at least one document exists for the product;
        // Const.ord_id and Const.ord_usr_id are read at click time, not now.
        List<FdvContentValues> doc_prd = DocumentsDb.getInstance().get(0, 0, 1, prd_id, 0, 0);
        if(doc_prd != null && doc_prd.size() > 0) {
            prd_btn_mail.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Bundle args = new Bundle();
                    args.putInt("prd_id", prd_id);
                    args.putInt("ord_id", Const.ord_id); 
                    args.putInt("usr_id", Const.ord_usr_id); 
                    new SendMailPopup(args);
                }
            });
            prd_btn_mail.setVisibility(View.VISIBLE);
        }

        
        TextView tv_prd_price_default = (TextView)prd_header.findViewById(R.id.prd_price_default); 
        TextView tv_prd_price_promo = (TextView)prd_header.findViewById(R.id.prd_price_promo);
        // Prices are requested for a quantity of 1; the task fills both views, and onComplete may
        // overwrite them afterwards.
        PricesAsyncTask mPrice = new PricesAsyncTask(tv_prd_price_default,tv_prd_price_promo,prd_id, 0, 1, 0);
        mPrice.showUnit();
        mPrice.setInterface(new PricesAsyncTask.PricesAsynTaskInterface()
        {
            
            @Override
            public void onComplete(TextView prd_price_default, TextView prd_price_promo, int prd_id, int usr_id, double qte, int prd_col_id, double price, double promo) {
                // With a package count of 1 or less the task's prices stay; a promo of 0 or less
                // is never overwritten.
                double prd_col_qte_max = ProductsDb.getInstance().get_packages_qte(prd_id);
                // For products sold in packages, prices are shown per unit: a price of 24 over 12
                // units shows 2.
                if(prd_col_qte_max > 1) {
                    prd_price_default.setText(Strings.viewPrice(price / prd_col_qte_max));
                    if (promo > 0) prd_price_promo.setText(Strings.viewPrice(promo / prd_col_qte_max));
                }
            }
        });
        mPrice.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);

        
        // Ecotaxe
        if (prd.getAsDouble("ecotaxe") > 0)
        {
            // ecotaxe is unboxed for the test above, so the record must contain it.
            TextView prd_ecotaxe = (TextView) prd_header.findViewById(R.id.prd_ecotaxe);
            prd_ecotaxe.setText(String.format("dont %s d'écotaxe", Strings.viewPrice(prd.getAsDouble("ecotaxe"))));
            prd_ecotaxe.setVisibility(View.VISIBLE);
        }
        
        // Description
        TextView prd_desc = (TextView) prd_header.findViewById(R.id.prd_desc);
        // desc must not be null, nor desc_long when the long-description setting is on; two line
        // breaks go between them only when both are non-blank, and the result is rendered as HTML.
        if (! description_full)
        {
            prd_desc.setVisibility(View.GONE);
        } else
        {
            String desc = prd.getAsString("desc");
            if (ConfigDb.getBoolean("fdv_prd_show_long_desc", true))
            {
                String desc_long = prd.getAsString("desc_long");
                if (! desc.trim().equals("") && ! desc_long.trim().equals("")) desc += "<br/><br/>";
                desc += desc_long;
            }
            prd_desc.setText(Html.fromHtml(desc));
        }
        
        
        // Availability
        if(ConfigDb.getBoolean("fdv_prd_parent_orderable", false) == false && 
           ProductsDb.getInstance().is_parent(prd_id))
        {
            // Parents that cannot be ordered get a white band, overriding the colour set by
            // showStockColor, and no availability text.
            prd_stock.setBackgroundColor(ToolsRes.getColor(R.color.white));
        } else {
            PrdDisplay.showDispo(prd, (TextView) prd_header.findViewById(R.id.prd_availability));
        }
        
        // Sell Units
        PrdDisplay.showSellUnit(prd, (TextView) prd_header.findViewById(R.id.prd_sell_units));
        
        // Colisage
        PrdDisplay.showColisage(prd, (TextView) prd_header.findViewById(R.id.prd_colisage));
        
        // Brand name
        String prd_brand = prd.getAsString("brd_name");
        // An empty or missing brand leaves the brand view untouched.
        if(prd_brand != null && ! prd_brand.equals("")) {
            TextView tv_prd_brand = (TextView) prd_header.findViewById(R.id.prd_brand_name);
            tv_prd_brand.setText(prd_brand);
            tv_prd_brand.setVisibility(View.VISIBLE);
        }
        
        // The header joins the parent only after all synchronous filling; images and prices may
        // still arrive later.
        parent.addView(prd_header);
    }
    
}
