/*
 * Builds and fills one product row for a catalog list or grid. The constructor inflates either the
 * grid or the list layout into retView and stores a ViewHolder of its child views under the
 * TAG_HOLDER tag. setData reads that holder back to bind one product's name, reference, image,
 * background colour, add-to-cart button and prices, and resetData blanks the same views. Because
 * rows are recycled, setData sets or clears most visual states it touches, and it reuses a cached
 * bitmap only when the tagged image id matches. Prices come from the shared Cache maps, with
 * promotions and package quantities applied before display.
 */
package com.raltedor.components.display.list;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltedor.MainApplication;
import com.raltedor.R;
import com.raltedor.components.asynctask.ImageAsyncTask;
import com.raltedor.components.display.PrdDisplay;
import com.raltedor.components.popup.ProductPopup;
import com.raltedor.includes.Cache;
import com.raltedor.includes.Const;
import com.raltedor.includes.catalog.ProductsDb;
import com.raltedor.includes.catalog.prices.PricesDb;
import com.raltedor.includes.other.ConfigDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.ToolsRes;

public class PrdListDisplay extends ListDisplay
{
    /**
     * Stock colours are resolved once, when the class is loaded, and shared by every row: ok for
     * positive availability, reap for negative, ko for zero.
     */
    static int color_stock_ok = ToolsRes.getColor(R.color.prd_stock_ok);
    static int color_stock_ko = ToolsRes.getColor(R.color.prd_stock_ko);
    static int color_stock_reap = ToolsRes.getColor(R.color.prd_stock_reap);

    public PrdListDisplay()
    {
        this(false);
    }

    /**
     * Construit la vue liste produits
     */
    public PrdListDisplay(boolean is_grid)
    {
        // The view is inflated without a parent. is_grid picks the large grid layout, otherwise
        // the list layout, and both must contain every id looked up below or that holder field
        // stays null.
        LayoutInflater inflater = LayoutInflater.from(MainApplication.getAppContext());
        if(is_grid)
        {
            retView     = inflater.inflate(R.layout.listview_product_grid_large, null, false);
        }
        else
        {
            retView     = inflater.inflate(R.layout.listview_product, null, false);
        }

        ViewHolder viewHolder  = new ViewHolder();
        viewHolder.prd_wrap                 = (LinearLayout)retView.findViewById(R.id.prd_wrap);
        viewHolder.add_to_basket            = (ImageView)retView.findViewById(R.id.add_to_cart);
        viewHolder.negotiated_flag          = (ImageView) retView.findViewById(R.id.negotiated_flag);
        viewHolder.prd_img                  = (ImageView) retView.findViewById(R.id.prd_img);
        viewHolder.prd_ref                  = (TextView)retView.findViewById(R.id.prd_ref);
        viewHolder.prd_name                 = (TextView)retView.findViewById(R.id.prd_name);
        viewHolder.prd_price                = (TextView)retView.findViewById(R.id.prd_price);
        viewHolder.prd_price_promo          = (TextView)retView.findViewById(R.id.prd_price_promo);
        viewHolder.prd_stock                = (TextView)retView.findViewById(R.id.prd_stock);
        retView.setTag(R.string.TAG_HOLDER, viewHolder);
    }

    /**
     * Populate data.
     */
    public static void setData(View view, FdvContentValues data, int cell_color, String access_token)
    {
        if(view == null) return;

        // On passe les clefs en TITLE.
        data.translate(1);
        // geton les données
        final int prd_id                    = data.getAsInteger("id");
        final int prd_availability          = data.getAsInteger("availability");
        final int prd_img_id                = data.getAsInteger("img_id");
        final String prd_ref                = data.getAsString("ref");
        final String prd_name               = data.getAsString("title");
        final Integer is_sellable           = data.getAsInteger("follow_stock");

        ViewHolder viewHolder = (ViewHolder)view.getTag(R.string.TAG_HOLDER);
        // A view not built by this class has no holder and is left untouched.
        if (viewHolder == null) return;

        view.setTag(R.string.TAG_PRD_ID,    prd_id);

        // Add to basket button.
        if (Const.ord_id != 0 && ConfigDb.getBoolean("fdv_catalog_list_show_addtocart", false) && !ProductsDb.getInstance().is_parent(prd_id))
        {
            // Set data
            view.findViewById(R.id.add_to_cart).setVisibility(View.VISIBLE);
                // Reached only when an order is open (Const.ord_id non-zero), the config flag is
                // on and the product is not a parent.
                view.findViewById(R.id.add_to_cart).setTag(R.string.TAG_PRD_ID, prd_id);
                // The listener reads the product id back from the button's tag at click time and
                // opens a ProductPopup attached to the button's parent.
                view.findViewById(R.id.add_to_cart).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        // Ajout panier.
                        new ProductPopup((Integer) view.getTag(R.string.TAG_PRD_ID), (ViewGroup)view.getParent(), "", "", true);
                    }
                });
        }
        else
        {
            // Hidden explicitly so a recycled row does not keep the button of a previous product.
            view.findViewById(R.id.add_to_cart).setVisibility(View.GONE);
        }

        // Cells border
        viewHolder.prd_wrap.setBackgroundDrawable(ToolsRes.getDrawable(cell_color));
        // Is negotiated
        if (PricesDb.getInstance().prd_is_negotiate(Const.ord_usr_id, prd_id)) viewHolder.negotiated_flag.setVisibility(View.VISIBLE);
        // Produits "parents" qui ne sont la que pour organiser les déclinaisons,
        // ou produits sans suivi de stock : fond blanc.
        if (!ConfigDb.getBoolean("fdv_prd_parent_orderable", false) && (ProductsDb.getInstance().is_parent(prd_id)) || (is_sellable == null) || (is_sellable == 0))
        {
            // White marks rows where stock colouring does not apply; otherwise the sign of
            // availability picks a static colour, e.g. availability -3 gives color_stock_reap.
            view.setBackgroundColor(ToolsRes.getColor(R.color.white));
        }
        // Si le suivi des stocks est activé ...
        else
        {
            // Selon la dispo on colore la cell
            if (prd_availability > 0)       view.setBackgroundColor(color_stock_ok);
            else if (prd_availability < 0)  view.setBackgroundColor(color_stock_reap);
            else                            view.setBackgroundColor(color_stock_ko);
        }

        // Reset des images.
        viewHolder.prd_img.setImageResource(R.drawable.noimg);
        // Asynctasks.
        if (prd_img_id > 0)
        {
            // On va chercher l'id dans le tag
            Integer img_id = 0;
            // The tag holds the id of the image last shown and is null after resetData, so the
            // default 0 never equals a positive prd_img_id.
            if (viewHolder.prd_img.getTag(R.string.TAG_IMG_ID) != null) {
                img_id = (Integer) viewHolder.prd_img.getTag(R.string.TAG_IMG_ID);
            }

            // On vérifie si l'image à changée (utile sur liste recyclés getView).
            if (img_id.equals(prd_img_id) && Cache.bitmapCache.get(prd_img_id + access_token) != null)
            {
                // Bitmaps are cached under the image id concatenated with the token, e.g. id 42
                // and token "t1" give key "42t1".
                viewHolder.prd_img.setImageBitmap(Cache.bitmapCache.get(prd_img_id + access_token));
            }
            else
            {
                // Until this task fills the view for prd_img_id, the noimg placeholder set above
                // is shown.
                new ImageAsyncTask(viewHolder.prd_img, access_token, true, prd_img_id).execute();
            }
        }

        viewHolder.prd_name.setText(prd_name);

        // Display product reference
        viewHolder.prd_ref.setText(prd_ref);

        // Retrieve price information
        String price_key = PricesDb.getInstance().getKey(prd_id, Const.ord_usr_id, 1.0, 0, Const.DISPLAY.is_ttc());
        // The key is built for quantity 1.0 and the current TTC/HT display mode; a key missing
        // from Cache.prices leaves price null, which displays as an empty price.
        Double price                = Cache.prices.containsKey(price_key) ? Cache.prices.get(price_key) : null;
        Double price_promo          = null;
        // Promo price
        if(Cache.promo_cache.containsKey(price_key + "false") && Cache.promo_cache.get(price_key + "false") != null)
        {
            // Promotions are cached under the price key with "false" appended. In TTC mode with a
            // price_ttc entry the TTC values are used; otherwise, including TTC mode without
            // price_ttc, the HT values are tried.
            Bundle promo = Cache.promo_cache.get(price_key + "false");
            if(Const.DISPLAY.is_ttc() && promo.containsKey("price_ttc"))
            {
                // Calcul du spromos..
                if(price == null || price > promo.getDouble("price_ttc"))        price     = promo.getDouble("price_ttc");
                // The lower of the cached and promo prices becomes the promo price and the origin
                // price the struck-through one: cached 12.0, price_ttc 10.0 and origin_price_ttc
                // 15.0 give price_promo 10.0 and price 15.0.
                price_promo = price;
                price       = promo.getDouble("origin_price_ttc");
            }
            // Prix HT.
            else if(promo.containsKey("price_ht"))
            {
                // Calcul des prix...
                if(price == null || price > promo.getDouble("price_ht"))         price     = promo.getDouble("price_ht");
                // Same rule as the TTC branch, with HT values.
                price_promo = price;
                price       = promo.getDouble("origin_price_ht");
            }
        }
        // NB: qte_per_packages affichage prix unitaires
        double qte_per_packages = ProductsDb.getInstance().get_packages_qte(prd_id);
        // Prices are shown per unit: with 6 units per package, 15.0 becomes 2.5 and 10.0 about
        // 1.67. Null or zero prices stay as they are, and a quantity of 1 or less changes nothing.
        if(qte_per_packages > 1)
        {
            if(price != null && price > 0)              price       = price / qte_per_packages;
            if(price_promo != null && price_promo > 0)  price_promo = price_promo / qte_per_packages;
        }

        // Display price
        viewHolder.prd_price.setVisibility(View.VISIBLE);
        // Visibility is restored first because resetData hides the price.
        if(price != null)
            viewHolder.prd_price.setText(Strings.viewPrice(price));
        else
            viewHolder.prd_price.setText("");
        // The strike-through flag is set or cleared on every bind because a recycled TextView
        // keeps the paint flags of the previous product.
        if(price_promo != null && price_promo > 0)
        {
            viewHolder.prd_price_promo.setVisibility(View.VISIBLE);
            viewHolder.prd_price_promo.setText(Strings.viewPrice(price_promo));
            // Set strikethrough in static price display
            viewHolder.prd_price.setPaintFlags(viewHolder.prd_price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        else
        {
            viewHolder.prd_price_promo.setVisibility(View.GONE);
            viewHolder.prd_price.setPaintFlags(viewHolder.prd_price.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
        }

        // Tracking stock.
        if(is_sellable != null && is_sellable == 1) PrdDisplay.showDispo(data, viewHolder.prd_stock);
    }

    /**
     * Reset / flush data
     */
    public static void resetData(View view)
    {
        // Zeroes the product id tag, hides the negotiated flag, prices and stock, and restores the
        // placeholder image and white background. Clearing TAG_IMG_ID makes the next setData start
        // a fresh image load.
        if(view == null) return;
        // Any exception during the reset is caught and ignored.
        try
        {
            ViewHolder viewHolder = (ViewHolder)view.getTag(R.string.TAG_HOLDER);
            if (viewHolder == null) return;

            view.setTag(R.string.TAG_PRD_ID,    0);

            viewHolder.negotiated_flag.setVisibility(View.INVISIBLE);
            view.setBackgroundColor(ToolsRes.getColor(R.color.white));
            viewHolder.prd_img.setImageResource(R.drawable.noimg);
            viewHolder.prd_img.setTag(R.string.TAG_IMG_ID, null);
            viewHolder.prd_name.setText("");
            viewHolder.prd_ref.setText("");
            viewHolder.prd_price.setVisibility(View.GONE);
            viewHolder.prd_price_promo.setVisibility(View.GONE);
            viewHolder.prd_stock.setVisibility(View.GONE);
        }
        catch(Exception e) {}
    }
    /**
     * References to the row's child views, looked up once in the constructor.
     */
    public static class ViewHolder
    {
        public LinearLayout prd_wrap;
        public ImageView add_to_basket;
        public ImageView negotiated_flag;
        public ImageView prd_img;
        public TextView prd_ref;
        public TextView prd_name;
        public TextView prd_price;
        public TextView prd_price_promo;
        public TextView prd_stock;
    }
}
