/*
 * Builds, off the UI thread, the list of ways a catalog product can be ordered, then renders that
 * list as table rows inside the given parent view. The offers are its child products or the
 * product itself, each as a unit offer, one offer per packaging (colisage) and promotion offers.
 * The constructor starts OfferAsyncTask at once: doInBackground collects FdvContentValues offers
 * through check_line, and onPostExecute turns each one into a row with addOffer or addpromo. It
 * then appends nomenclature component rows below their owner's row and finally swaps the table
 * into _parent. Add buttons send the picked quantity to the main activity's order and notify the
 * optional PrdOffersDisplayInterface, while option rows share state with their owner row through
 * the composition list tagged on its add button.
 */
package com.raltedor.components.display;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.raltedor.R;
import com.raltedor.components.asynctask.PricesAsyncTask;
import com.raltedor.includes.Const;
import com.raltedor.includes.catalog.ProductsDb;
import com.raltedor.includes.catalog.prd.PrdColisageClassifyDb;
import com.raltedor.includes.catalog.prd.PrdNomenclaturesProductsDb;
import com.raltedor.includes.catalog.prices.PricesDb;
import com.raltedor.includes.catalog.promotions.PmtCodesDb;
import com.raltedor.includes.catalog.promotions.PmtOffersDb;
import com.raltedor.includes.fld.FldObjValuesDb;
import com.raltedor.includes.other.ConfigDb;
import com.raltedor.includes.tools.CursorDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.Tools;
import com.raltedor.views.NumberPickerView;

import java.util.ArrayList;
import java.util.List;

//#####################################################################################################
//Class PrdOffersDisplay
//#####################################################################################################
public class PrdOffersDisplay {

    /**
     * Product whose offers are shown; its nomenclature_type decides whether child products are
     * looked up.
     */
    FdvContentValues _product;
    /**
     * Container whose children are all replaced by the offers table once loading finishes.
     */
    ViewGroup _parent;
    /**
     * Built in onPostExecute; stays null until then.
     */
    TableLayout prd_table_add = null;
    /**
     * Taken from Const.main_activity in the constructor and used to inflate every row.
     */
    LayoutInflater inflater = null;

    /**
     * Optional listener notified after each add to the order; it is read at click time, so
     * setInterface may be called after construction.
     */
    PrdOffersDisplayInterface mInterface = null;
    /**
     * Running loader; it stays null when the constructor returned early, which makes cancel a
     * no-op.
     */
    OfferAsyncTask loadOfferAsyncTask;

    //constructor
    public PrdOffersDisplay(FdvContentValues product, ViewGroup parent) {
        // A null product or parent leaves the object empty: no task is started and nothing is ever
        // displayed.
        if (product == null) return;
        if (parent == null) return;
        _product = product;
        _parent = parent;

        this.inflater = Const.main_activity.getLayoutInflater();
        this.loadOfferAsyncTask = new OfferAsyncTask();
        // Loading starts from the constructor, so no further call is needed; the rows appear when
        // onPostExecute runs on the UI thread.
        this.loadOfferAsyncTask.execute();
    }
    /**
     * Cancels with interruption; doInBackground and onPostExecute check isCancelled between steps,
     * so a cancelled load never replaces the parent's content.
     */
    public void cancel() {
        if (this.loadOfferAsyncTask != null) {
            this.loadOfferAsyncTask.cancel(true);
        }
    }

    //#################################################################################################
    //Method : addpromo()
    //#################################################################################################
    private ViewGroup addpromo(FdvContentValues product) {
        // Builds the row for a promotion offer made by check_line (type addpromo) by reusing the
        // row_prd_add layout in promo mode; the caller adds the returned row to the table.
        ViewGroup product_promo = (ViewGroup) inflater.inflate(R.layout.row_prd_add, null);
        product_promo.setLayoutParams(new TableLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        );

        // Promo rows swap the normal label for the promo label.
        product_promo.findViewById(R.id.prd_label).setVisibility(View.GONE);
        product_promo.findViewById(R.id.prd_label_promo).setVisibility(View.VISIBLE);
        ((TextView) product_promo.findViewById(R.id.prd_name)).setText(product.getAsString("name"));
        ((TextView) product_promo.findViewById(R.id.prd_ref)).setText(product.getAsString("ref"));
        // Images are loaded only when the fdv_prd_offers_show_img setting is on.
        if (ConfigDb.getBoolean("fdv_prd_offers_show_img"))  PrdDisplay.showImgList(product, (ImageView) product_promo.findViewById(R.id.prd_img));
        ((TextView) product_promo.findViewById(R.id.prd_price)).setText(Strings.viewPrice(product.getAsDouble("price")));

        // prd_name_promo holds the promotion text built by show_promotions in check_line.
        TextView prd_name_promo = (TextView) product_promo.findViewById(R.id.prd_name_promo);
        prd_name_promo.setVisibility(View.VISIBLE);
        prd_name_promo.setText(product.getAsString("prd_name_promo"));

        // The bundle quantity is the minimum. For example, a type 5 offer with buy_x 2 starts at 2
        // with step 2, so the picker moves 2, 4, 6, while a type 4 offer starts at its tier
        // position with step 1.
        NumberPickerView tbxpromo = (NumberPickerView) product_promo.findViewById(R.id.picker_value);
        tbxpromo.setMin(product.getAsDouble("qte"));
        if (product.getAsInteger("pas") != null) {
            tbxpromo.setPas(product.getAsInteger("pas"));
        }
        tbxpromo.showButtonByDefault(true);
        tbxpromo.setText(Strings.roundInt(product.getAsDouble("qte")));

        Button buttonpromo = (Button) product_promo.findViewById(R.id.button_add);
        buttonpromo.setText("J'en profite");

        // These tags use the same keys as addOffer's button. The empty composition list lets
        // option rows placed under a promo row register their ids on it.
        buttonpromo.setTag(R.string.TAG_PRD_ID, product.getAsInteger("id"));
        buttonpromo.setTag(R.string.TAG_COD_ID, product.getAsInteger("cod_id"));
        buttonpromo.setTag(R.string.TAG_COMPOSITION, new ArrayList<Integer>());
        buttonpromo.setTag(R.string.TAG_FDVCONTENTVALUES, product);

        buttonpromo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The button sits two levels below the TableRow, so the picker is looked up from
                // the clicked row rather than captured.
                TableRow product = (TableRow) v.getParent().getParent();
                NumberPickerView tbx = (NumberPickerView) product.findViewById(R.id.picker_value);
                int prd_id = (int) v.getTag(R.string.TAG_PRD_ID);

                // The picker text is parsed as an integer here and 0 is passed as the third
                // argument, whereas addOffer passes a colisage id and a composition.
                Const.main_activity.addProductToOrder(prd_id, Integer.parseInt(tbx.getText().toString()), 0);
                if (mInterface != null) mInterface.OnProductAddedToCart();
            }//event
        });

        // Non-orderable products keep their promo text but lose the picker and the button. The
        // value is unboxed, so is_orderable must be present in the map.
        if (product.getAsInteger("is_orderable") == 0) {
            tbxpromo.hideButton();
            tbxpromo.setVisibility(View.GONE);
            buttonpromo.setVisibility(View.GONE);
        }

        return product_promo;
    }

    //#################################################################################################
    //Method : addOffer
    //#################################################################################################
    private ViewGroup addOffer(FdvContentValues product, Boolean readonly, Double price_ht, Boolean is_composition, ViewGroup parent, FdvContentValues product_parent) {
        // Builds the row for a plain or packaging offer, or for a nomenclature component when
        // is_composition is true; in that case parent must be the owner's row, whose add button
        // holds the composition list. readonly decides whether a non-orderable row keeps a
        // read-only picker, and a positive price_ht is shown directly instead of being fetched.
        ViewGroup product_add = (ViewGroup) inflater.inflate(R.layout.row_prd_add, null);
        product_add.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // col_id and col_qte default to 0 for offers without packaging.
        int col_id = 0;
        if (product.containsKey("col_id"))  col_id = product.getAsInteger("col_id");
        int col_qte = 0;
        if (product.containsKey("col_qte")) col_qte = product.getAsInteger("col_qte");
        NumberPickerView picker_value = (NumberPickerView) product_add.findViewById(R.id.picker_value);

        ((TextView) product_add.findViewById(R.id.prd_name)).setText(product.getAsString("name"));
        if (product.containsKey("prd_name_promo")) {
            TextView prd_name_promo = (TextView) product_add.findViewById(R.id.prd_name_promo);
            prd_name_promo.setVisibility(View.VISIBLE);
            prd_name_promo.setText(product.getAsString("prd_name_promo"));
        }

        ((TextView) product_add.findViewById(R.id.prd_ref)).setText(product.getAsString("ref"));

        if (ConfigDb.getBoolean("fdv_prd_offers_show_img"))  PrdDisplay.showImgList(product, (ImageView) product_add.findViewById(R.id.prd_img)); // display image if exists

        // With the modulo setting, a packaging offer's quantity becomes the pack size, so col_qte
        // 6 makes it 6 units. This changes the offer's own map, which later drives the price
        // lookup and showQte.
        if (col_id > 0 && ConfigDb.getBoolean("prd_col_is_modulo"))  product.put("qte", col_qte);

        if (product.containsKey("pas")) picker_value.setPas(product.getAsInteger("pas"));

        TextView price_ht_textview = (TextView) product_add.findViewById(R.id.prd_price);
        TextView price_ht_promo_textview = (TextView) product_add.findViewById(R.id.prd_promo);
        // the components of a composition built on the fly (nomenclature type 6) show no price
        if (!is_composition || product.getAsInteger("parent_nomenclature_type") != 6) {
            // A positive given price (a component's price_ht) is shown as is. Otherwise
            // PricesAsyncTask fetches the price for this quantity and packaging on the shared
            // thread pool, so rows are priced in parallel rather than queued one behind another.
            if (price_ht != null && price_ht > 0)  price_ht_textview.setText(Strings.viewPrice(price_ht));
            else  new PricesAsyncTask(price_ht_textview, price_ht_promo_textview, product.getAsInteger("id"), Const.ord_usr_id, product.getAsDouble("qte"), col_id).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        }
        // Starts empty; it is filled by the option rows of a type 6 composition that pass this row
        // as their parent.
        ArrayList composition = new ArrayList<Integer>();
        picker_value.showButtonByDefault(true);
        PrdDisplay.showQte(product, picker_value, false, false);

        // STOCK
        if (ConfigDb.getInt("prd_stock_rule") == 1) {
            // Stock rule 1 caps the picker at the orderable stock; a negative stock_orderable
            // skips both the cap and the check below.
            Bundle result = ProductsDb.getInstance().get_max_stock(product, null);
            if (result.getDouble("stock_orderable") >= 0) {
                picker_value.setMax(result.getDouble("stock_orderable"));
                // If the starting quantity already exceeds the stock, for example a stock of 4
                // against a starting quantity of 6, the offer is marked not orderable and its add
                // controls are hidden further down.
                if (result.getDouble("stock_orderable") < Double.parseDouble(picker_value.getText().toString()))
                    { product.put("orderable", 0); }
            }
        }
        PrdDisplay.showDispo( product, (TextView) product_add.findViewById(R.id.prd_stock), product.getAsDouble("qte"), null );

        Button button = (Button) product_add.findViewById(R.id.button_add);

        // put the ids on the button
        button.setTag(R.string.TAG_PRD_ID, product.getAsInteger("id"));
        button.setTag(R.string.TAG_COL_ID, col_id);
        button.setTag(R.string.TAG_COL_QTE, col_qte);
        button.setTag(R.string.TAG_COMPOSITION, composition);
        button.setTag(R.string.TAG_FDVCONTENTVALUES, product);

        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The listener reads everything from the tags and from the clicked row, so it
                // keeps no reference to this call's locals.
                TableRow row = (TableRow) v.getParent().getParent();
                NumberPickerView picker_value = (NumberPickerView) row.findViewById(R.id.picker_value);
                int p_id = (int) v.getTag(R.string.TAG_PRD_ID);
                int c_id = (int) v.getTag(R.string.TAG_COL_ID);
                int c_qte = (int) v.getTag(R.string.TAG_COL_QTE);
                ArrayList composition = (ArrayList) v.getTag(R.string.TAG_COMPOSITION);
                double p_qte = Strings.parseDouble(picker_value.getText().toString());
                // With modulo packaging the picker counts units, so the value is turned back into
                // packs: 12 units with col_qte 6 orders 2. A zero col_qte skips the division.
                if (c_id > 0 && ConfigDb.getBoolean("prd_col_is_modulo") && c_qte > 0) p_qte = p_qte / c_qte;

                Const.main_activity.addProductToOrder(p_id, p_qte, c_id, composition);

                if (mInterface != null) mInterface.OnProductAddedToCart();
            }//event
        });

        //если есть вложения то сдвигаем поле вправо для вложенных :
        if (is_composition) {
            // Component rows are indented by 20dp to show that they belong to the row above.
            LinearLayout prd_name_wrap = (LinearLayout) product_add.findViewById(R.id.prd_name_wrap);
            prd_name_wrap.setPadding(Tools.dip(20), Tools.dip(2), Tools.dip(2), Tools.dip(2));

            // Components of a type 6 nomenclature are options toggled by a switch, not quantities.
            if (product.getAsInteger("parent_nomenclature_type") == 6) {
                // options
                price_ht_promo_textview.setVisibility(View.GONE);
                price_ht_textview.setVisibility(View.GONE);
                picker_value.setVisibility(View.GONE);

                Switch lgnchecked = (Switch) product_add.findViewById(R.id.prd_active);
                lgnchecked.setVisibility(View.VISIBLE);

                // the component is selected by default in the parent's composition
                Button button_addToCart = (Button) parent.findViewById(R.id.button_add);
                ArrayList compo = (ArrayList) button_addToCart.getTag(R.string.TAG_COMPOSITION);

                compo.add(product.getAsInteger("id"));
                lgnchecked.setChecked(true);
                // This is the same list object; setting the tag again keeps the owner's tag
                // pointing at it.
                button_addToCart.setTag(R.string.TAG_COMPOSITION, compo);

                // The switch keeps its product id and owner row as tags for the listener.
                lgnchecked.setTag(R.string.TAG_PRD_ID, product.getAsInteger("id"));
                lgnchecked.setTag(R.string.TAG_INSTANCE, parent);

                lgnchecked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton switchView, boolean isChecked) {
                        Integer prd_id = (Integer) switchView.getTag(R.string.TAG_PRD_ID);
                        ViewGroup parent = (ViewGroup) switchView.getTag(R.string.TAG_INSTANCE);
                        final Button button_addToCart = (Button) parent.findViewById(R.id.button_add);

                        ArrayList compo = (ArrayList) button_addToCart.getTag(R.string.TAG_COMPOSITION);
                        FdvContentValues product_parent = (FdvContentValues) button_addToCart.getTag(R.string.TAG_FDVCONTENTVALUES);

                        // The guards keep the list free of duplicates. prd_id is an Integer, so
                        // remove resolves to remove(Object) and deletes the id value, not an
                        // index.
                        if (isChecked && !compo.contains(prd_id)) {
                            compo.add(prd_id);
                        } else if (!isChecked && compo.contains(prd_id)) {
                            compo.remove(prd_id);
                        }

                        //сохраняем данные в родителя
                        button_addToCart.setTag(R.string.TAG_COMPOSITION, compo);

                        // The owner's availability text is recomputed for the current selection.
                        PrdDisplay.showDispo(product_parent, (TextView) parent.findViewById(R.id.prd_stock), product_parent.getAsDouble("qte"), compo);

                        // Under stock rule 1, the owner's orderable stock for this selection
                        // decides its controls. Zero hides the picker and button, a positive value
                        // caps the picker, and a negative value passes -1 to setMax.
                        if (ConfigDb.getInt("prd_stock_rule") == 1) {
                            Bundle result = ProductsDb.getInstance().get_max_stock(product_parent, compo);
                            NumberPickerView picker_value = (NumberPickerView) parent.findViewById(R.id.picker_value);
                            if (result.getDouble("stock_orderable") == 0) {
                                picker_value.setVisibility(View.GONE);
                                picker_value.hideButton();
                                button_addToCart.setVisibility(View.GONE);
                            } else {
                                picker_value.setVisibility(View.VISIBLE);
                                picker_value.showButton();
                                button_addToCart.setVisibility(View.VISIBLE);

                                if (result.getDouble("stock_orderable") > 0) {
                                    picker_value.setMax(result.getDouble("stock_orderable"));
                                } else {
                                    picker_value.setMax(-1);
                                }

                                // Runs after setMax, so the picker's check sees the new limit.
                                picker_value.controlData();
                            } // stock
                        } //load_max_stock
                    }//onCheckedChanged

                });// switch toggle

                //end options
            } //compo_ots
        }//child

        // hide the add controls when the product can't be ordered
        if (product.getAsInteger("orderable") == 0) {
            // Components arrive with orderable 0 and readonly true, so they keep a read-only
            // quantity; other non-orderable offers lose the picker, and every one loses the
            // button.
            picker_value.hideButton();
            if (!readonly) picker_value.setVisibility(View.GONE);
            else picker_value.setReadonly(true);
            button.setVisibility(View.GONE);
        }

        return product_add;
    }//addOffers






    //#################################################################################################
    //Class OfferAsyncTask
    //#################################################################################################
    private class OfferAsyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Filled only in doInBackground and read in onPostExecute, which AsyncTask runs after the
         * background work ends.
         */
        ArrayList<FdvContentValues> offers = new ArrayList<>();

        @Override
        protected Boolean doInBackground(Void... params) {
            // For nomenclature types 4 and 6 the product is offered alone; otherwise its child
            // products are listed, sorted by ref ascending.
            if (_product.getAsInteger("nomenclature_type") != 6 &&  _product.getAsInteger("nomenclature_type") != 4) {
                Bundle filters = new Bundle();
                filters.putInt("parent", _product.getAsInteger("id"));
                filters.putBoolean("childs", true);
                filters.putString("sort", "ref-asc");
                filters.putBoolean("publish", Const.DISPLAY.catalog_prd_publish);

                Cursor products = ProductsDb.getInstance().get(filters);
                // When children exist, the parent itself comes first only if
                // fdv_prd_parent_orderable is set. With no children, the parent is the only line.
                if (products.getCount() > 0) {
                    if (ConfigDb.getBoolean("fdv_prd_parent_orderable", false)) {
                        //add parent in the offers table
                        check_line(_product);
                    }

                    while (products.moveToNext()) {
                        check_line(CursorDb.toFdvContentValues(products));
                    }
                } else {
                    //No child products was found - add only parent.
                    check_line(_product);
                }
                products.close();
            }
            else {
                check_line(_product);
            }

            // Always true; cancellation is handled in onPostExecute instead.
            return true;
        }//doInBackground

        /**
         * Appends every way to order one product to offers: a unit offer, one offer per packaging
         * and the offers from applicable self-action promotion codes. Each offer is a clone of the
         * product with its own type, qte and orderable.
         */
        private void check_line(FdvContentValues enfant) {
            /**
             * offers list are : addoffer -> and composition, addpromo -> promotions
             */
            if (isCancelled()) return;
            Boolean is_orderable = (enfant.getAsInteger("is_orderable") == 1);

            //Colisage and offer query
            Cursor colisage_items = PrdColisageClassifyDb.getInstance().get(0, enfant.getAsInteger("id"), 0);
            // The unit offer starts at quantity 1 and inherits the product's orderability.
            FdvContentValues offer = enfant.clone();
            offer.put("type", "addoffer"); //addoffer, addpromo
            offer.put("qte", 1);
            offer.put("orderable", is_orderable ? 1 : 0);

            // A unit offer exists when there is no packaging, or when unit sale is allowed
            // alongside packs (prd_col_allow_unit_sell, true by default).
            if (colisage_items.getCount() == 0 || (colisage_items.getCount() > 0 && ConfigDb.getBoolean("prd_col_allow_unit_sell", true))) {
                Integer addvalue = FldObjValuesDb.getInstance().getInteger(enfant.getAsInteger("id"), 0, 0, Const.FLD.PRD_UDV, true);
                // A sales unit value above 1 sets both the step and the start, so 3 makes the
                // picker start at 3 and move 3, 6, 9.
                if (addvalue != null && addvalue > 1) {
                    offer.put("pas", addvalue);
                    offer.put("qte", addvalue);
                }
                offers.add(offer);
            }

            //one offer per colisage
            while (colisage_items.moveToNext()) {
                // Packaging names get the pack size appended unless the product is sold by weight,
                // giving the product name, a new line and then col_name par 12 for a pack of 12.
                String col_name = colisage_items.getString(colisage_items.getColumnIndex("col_name"));
                if (enfant.getAsInteger("sell_weight") == 0) {
                    col_name += " par " + Strings.roundInt(colisage_items.getDouble(colisage_items.getColumnIndex("qte")));
                }
                offer = enfant.clone();
                offer.put("type", "addoffer");
                offer.put("name", enfant.getAsString("name") + "\n" + col_name);
                offer.put("qte", 1);
                offer.put("col_id", colisage_items.getInt(colisage_items.getColumnIndex("col_id")));
                offer.put("col_qte", colisage_items.getInt(colisage_items.getColumnIndex("qte")));
                offer.put("orderable", is_orderable ? 1 : 0);

                offers.add(offer);
            }
            colisage_items.close();

            //promotions
            Bundle filter = new Bundle();
            filter.putBoolean("self_action", true);
            List<FdvContentValues> promos = PmtCodesDb.getInstance().get(filter);
            if (promos.size() > 0) {
                // This is the base price at quantity 1, lowered to the promotion price when that
                // is smaller, in TTC or HT depending on the display mode. For example, a base of
                // 10 and a promo of 8 gives 8.
                Double price_ht = PricesDb.getInstance().get(enfant.getAsInteger("id"), Const.ord_usr_id, 1, 0, Const.DISPLAY.is_ttc());
                Bundle result = PricesDb.getInstance().promotions_get(enfant.getAsInteger("id"), Const.ord_usr_id, 1, 0);
                if (result != null) {
                    if (Const.DISPLAY.is_ttc() == true) price_ht = result.getDouble("price_ttc") < price_ht ? result.getDouble("price_ttc") : price_ht;
                    else price_ht = result.getDouble("price_ht") < price_ht ? result.getDouble("price_ht") : price_ht;
                }
                // Uses physical stock when it is positive and stock_com otherwise; a promo becomes
                // an offer only when this covers its quantity.
                double real_qte = enfant.getAsDouble(enfant.getAsDouble("stock") > 0 ? "stock" : "stock_com");
                int i ;

                for (i = 0; i < promos.size(); i++) {
                    FdvContentValues cod = promos.get(i);

                    Boolean is_included = PmtCodesDb.getInstance().products_is_included(cod, enfant.getAsInteger("id"), Const.ord_usr_id, 1, 0);
                    if (is_included) {
                        //загрузка списка скидок определённого промоукода
                        Cursor cod_offers = PmtOffersDb.getInstance().get(cod.getAsInteger("id"));
                        if (cod_offers != null && cod_offers.getCount() > 0) {
                            switch (cod.getAsInteger("type")) {
                                // Type 3, for a code not covering the whole catalog whose first
                                // offer row gives a product: the gift name is added to the offer
                                // most recently built in this call, not to a new row, and only
                                // when exactly one gift product matches.
                                case 3:
                                    if (cod.getAsInteger("all-catalog") == 0) { //если функция должна работать не над всеми продуктами
                                        //проверка наличия подарка(free), т.е. нужно подсветить его в списке
                                        cod_offers.moveToFirst();
                                        if (cod_offers.getInt(cod_offers.getColumnIndex("prd_offered")) == 1) {
                                            Cursor prd_offered = PmtOffersDb.getInstance().products_get(0, cod_offers.getInt(cod_offers.getColumnIndex("id")), 0);
                                            if (prd_offered != null) {
                                                if (prd_offered.getCount() == 1) {
                                                    prd_offered.moveToFirst();
                                                    offer.put("prd_name_promo", "+ " + prd_offered.getString(prd_offered.getColumnIndex("prd_title")) + " offert");
                                                }
                                                prd_offered.close();
                                            }
                                        }
                                    }
                                    break;
                                case 4: //discount by position of the product in the quantity
                                    // Type 4 builds one bundle per position tier and prices it
                                    // cumulatively: each tier adds the full-price units since the
                                    // previous tier plus one unit at its discount. With price 10
                                    // and tiers (2, 50%) and (3, 100%), the first bundle costs
                                    // 10+5 = 15 for 2 items and the second 15+0+0 = 15 for 3.
                                    Double sum_qte = 0.0 ;
                                    int last_qty = 0;
                                    while (cod_offers.moveToNext()) {
                                        int qty = cod_offers.getInt(cod_offers.getColumnIndex("prd_pos"));
                                        sum_qte += ( price_ht * (new Integer(qty - last_qty - 1)).doubleValue()) + ( price_ht * ((100 - cod_offers.getDouble(cod_offers.getColumnIndex("discount"))) / 100));
                                        // Tiers above the available quantity still add to the
                                        // running total but produce no offer.
                                        if (real_qte >= qty) {
                                            String promo = PmtCodesDb.getInstance().show_promotions(enfant.getAsInteger("id"), cod, price_ht, cod_offers.getInt(cod_offers.getColumnIndex("prd_pos")), false);
                                            offer = enfant.clone();
                                            offer.put("type", "addpromo");
                                            offer.put("prd_name_promo", promo);
                                            offer.put("qte", qty);
                                            offer.put("pas", 1);
                                            offer.put("cod_id", cod.getAsInteger("id"));
                                            offer.put("price", sum_qte);
                                            offers.add(offer);
                                        }
                                        last_qty = qty;
                                    }
                                    break;
                                case 5:
                                    // Type 5 reads buy_x and free_y from the first offer row only
                                    // and needs stock for buy_x + free_y. With price 10 and buy 2
                                    // get 1, a stock of 3 or more gives an offer with qte and step
                                    // 2 at price 20.
                                    cod_offers.moveToFirst();
                                    int buy_x = cod_offers.getInt(cod_offers.getColumnIndex("buy_x"));
                                    int free_y = cod_offers.getInt(cod_offers.getColumnIndex("free_y"));
                                    if (real_qte >= (buy_x + free_y)) {
                                        String promo_actions = PmtCodesDb.getInstance().show_promotions(enfant.getAsInteger("id"), cod, price_ht, buy_x, true);
                                        offer = enfant.clone();
                                        offer.put("type", "addpromo");
                                        offer.put("prd_name_promo", promo_actions);
                                        offer.put("qte", buy_x);
                                        offer.put("pas", buy_x);
                                        offer.put("cod_id", cod.getAsInteger("id"));
                                        offer.put("price", price_ht * buy_x);
                                        offers.add(offer);
                                    }
                                    break;
                            }//Promocode Type
                        }//foreach.inside
                        if (cod_offers != null) cod_offers.close();
                    }//is included
                }//for all rows
            }// promo enabled
        }//check_line()


        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled load leaves _parent untouched.
            if (!result || isCancelled()) return;

            prd_table_add = (TableLayout) inflater.inflate(R.layout.prd_table_add, null);
            for (int i = 0; i < offers.size() ; i++) {
                if (isCancelled()) return;
                FdvContentValues product = offers.get(i);

                //Product Callback
                ViewGroup product_view;

                if (product.getAsString("type").equals("addpromo")) {
                    product_view = addpromo(product);
                } else {
                    product_view = addOffer(product, false, null, false, null, null);
                }
                prd_table_add.addView(product_view);

                // A nonzero result marks a nomenclature, whose components are listed right below
                // its row.
                int ret = ProductsDb.getInstance().is_nomenclature(product.getAsInteger("id"), false, false);
                if (ret != 0) {
                    // This is a nomenclature - Find the child components, then display them.
                    Boolean compo_found = false;
                    Cursor compo = PrdNomenclaturesProductsDb.getInstance().get(product.getAsInteger("id"));
                    if (compo.getCount() > 0) {
                        while (compo.moveToNext()) {
                            if (isCancelled()) return;

                            Bundle filters = new Bundle();
                            filters.putInt("id", compo.getInt(compo.getColumnIndex("id")));
                            filters.putBoolean("orderable", true);
                            filters.putBoolean("publish", true);

                            FdvContentValues enfant_line = ProductsDb.getInstance().get_single(filters);
                            // Components not found with the orderable and publish filters are
                            // skipped.
                            if (enfant_line == null) continue;

                            // Each component takes its quantity from the composition and is forced
                            // not orderable, so it shows a read-only quantity and no button.
                            // parent_nomenclature_type switches type 6 components to option
                            // switches.
                            enfant_line.put("qte", compo.getDouble(compo.getColumnIndex("qte")));
                            enfant_line.put("orderable", 0);
                            enfant_line.put("parent_id", product.getAsInteger("id"));
                            enfant_line.put("parent_nomenclature_type", product.getAsInteger("nomenclature_type"));

                            // The composition row's price_ht is passed so components show it
                            // instead of fetching a price. product_view lets option rows register
                            // in the owner's composition list.
                            ViewGroup product_add_view = addOffer(enfant_line, true, compo.getDouble(compo.getColumnIndex("price_ht")), true, product_view, product);
                            prd_table_add.addView(product_add_view);
                            compo_found = true;
                        }//while
                    }
                    compo.close();
                    // A nomenclature with no displayable component cannot be ordered from its row.
                    if (!compo_found) {
                        product_view.findViewById(R.id.prd_qte).setVisibility(View.GONE);
                        product_view.findViewById(R.id.button_add).setVisibility(View.GONE);
                    }
                }
            }

            // The table is attached only after every row is built, replacing whatever the parent
            // showed while loading.
            _parent.removeAllViews();
            _parent.addView(prd_table_add);
        }//postexecite
    }//class

    //#################################################################################################
    //Interface
    //#################################################################################################
    //Just call this function to register an interface
    public void setInterface(PrdOffersDisplayInterface Callback) {
        // Replaces any earlier listener; passing null stops notifications.
        mInterface = Callback;
    }
    //Interfaces definition
    public interface PrdOffersDisplayInterface {
        /**
         * Called after each call to addProductToOrder made from a row's add button.
         */
        public void OnProductAddedToCart();
    }


}//Class END
