/*
 * Builds and shows a popup for one product. The product row is looked up by id, its header and
 * offers are rendered into two vertical layouts inside a top-padded wrapper, and the wrapper is
 * shown in a Popup over the given parent after other open popups are closed. If the row is
 * missing, the constructor returns before anything is built or shown.
 */
package com.raltedor.components.popup;

import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.raltedor.components.display.PrdHeaderDisplay;
import com.raltedor.components.display.PrdOffersDisplay;
import com.raltedor.includes.Const;
import com.raltedor.includes.catalog.ProductsDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Tools;

public class ProductPopup
{
    Popup popup;

    public ProductPopup(int prd_id, ViewGroup parent,String title,String description, Boolean quick_buy)
    {

        LinearLayout.LayoutParams popup_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout wrapper = new LinearLayout(Const.main_activity);
        wrapper.setLayoutParams(popup_params);
        wrapper.setOrientation(LinearLayout.VERTICAL);
        wrapper.setPadding(0, Tools.dip(20), 0, 0);

        FdvContentValues data;

        // A null lookup ends the constructor here, so the popup field stays null and nothing is
        // displayed.
        if((data = ProductsDb.getInstance().get_single(prd_id)) == null)
            return;

        LinearLayout prd_header = new LinearLayout(Const.main_activity);
        prd_header.setLayoutParams(popup_params);
        prd_header.setOrientation(LinearLayout.VERTICAL);
        new PrdHeaderDisplay(data, prd_header, false, null);

        LinearLayout prd_content = new LinearLayout(Const.main_activity);
        prd_content.setLayoutParams(popup_params);
        prd_content.setOrientation(LinearLayout.VERTICAL);
        prd_content.setPadding(Tools.dip(20),Tools.dip(20),Tools.dip(20),Tools.dip(20));
        PrdOffersDisplay prd_offer = new PrdOffersDisplay(data, prd_content);

        if(quick_buy)
        {
            // The callback reads the popup field when it fires, and that field is only assigned at
            // the end of the constructor; the null check covers a callback that comes earlier.
            prd_offer.setInterface(new PrdOffersDisplay.PrdOffersDisplayInterface() {
                @Override
                public void OnProductAddedToCart()
                {
                    if(popup != null)
                        popup.close();
                }
            });
        }

        wrapper.addView(prd_header);
        wrapper.addView(prd_content);

        popup = new Popup(title, description, wrapper);
        // Passing true dismisses every other registered popup window before this one appears.
        popup.show(parent, true);

    }
}
