/*
 * Shows the order cadencier for the customer of the current order (Const.ord_id,
 * Const.ord_usr_id). It lists products by category with the quantities bought over three
 * consecutive periods, and lets the user set a quantity and a price for each product/colisage
 * line, writing them into the order. reload_products loads the order's existing lines into
 * selection maps keyed "prdId-colId". LoadProducts builds the grouped rows in the background and
 * hands them to OrderCadencierAdapter. Tapping a row opens show_line_action's panel, whose picker
 * saves edits after a delay from a Timer thread. Every filter restarts loading through reloadList,
 * and a broadcast rebuilds the selection maps while the fragment is resumed.
 */
package com.raltedor.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.raltedor.MainActivity;
import com.raltedor.MainApplication;
import com.raltedor.R;
import com.raltedor.components.FragmentsSupervisor;
import com.raltedor.components.asynctask.ImageAsyncTask;
import com.raltedor.components.display.PrdDisplay;
import com.raltedor.components.popup.OrdProductCadencierPopup;
import com.raltedor.components.popup.OrdProductHistoryPopup;
import com.raltedor.components.popup.ProductPricePopup;
import com.raltedor.includes.Const;
import com.raltedor.includes.catalog.CategoriesDb;
import com.raltedor.includes.catalog.ProductsDb;
import com.raltedor.includes.catalog.prd.PrdColisageTypesDb;
import com.raltedor.includes.catalog.prices.PricesDb;
import com.raltedor.includes.fld.FldObjValuesDb;
import com.raltedor.includes.orders.OrdProductsDb;
import com.raltedor.includes.other.ConfigDb;
import com.raltedor.includes.other.StatsDb;
import com.raltedor.includes.tools.CursorDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.Tools;
import com.raltedor.includes.tools.ToolsRes;
import com.raltedor.views.FdvEditTextSearchView;
import com.raltedor.views.FdvTextView;
import com.raltedor.views.FilterView;
import com.raltedor.views.LinearLayoutFloating;
import com.raltedor.views.NumberPickerView;
import com.raltedor.views.TableView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The selection maps and the products map are shared by the adapter, the background loader and the
 * Timer save path; reload_products and the save block lock on this instance.
 */
public class OrderCadencierFragment extends ParentFragment {
    /**
     * Built at field initialisation, so Const.main_activity must already be set when the fragment
     * is constructed; it holds the persisted sort choice under "cadencier_sort_filter".
     */
    protected SharedPreferences pref = Const.main_activity.getApplicationContext().getSharedPreferences("preference", Context.MODE_PRIVATE);

    LinearLayout header;
    RelativeLayout layout;
    ViewGroup container_view;
    LayoutInflater inflater;
    OrderCadencierAdapter adapter;
    ExpandableListView list;
    TextView list_empty;
    RelativeLayout loader;
    LinearLayout popup_content;
    /**
     * Current product load; reloadList cancels it before starting a new one, because an AsyncTask
     * can run only once.
     */
    LoadProducts async;
    ArrayAdapter<CharSequence> sortAdapter;
    String sort_filter;
    String[] filter_array;
    /**
     * Trimmed search text; the empty string means no search and drives several branches in
     * LoadProducts.
     */
    String show_ref = "";
    /**
     * Set by the "all products" checkbox; it widens the product query only when combined with a
     * non-empty search.
     */
    Boolean show_all_products = false;
    Boolean show_only_selected = false;
    Boolean show_only_promo = false;
    /**
     * Stays false until the first LoadProducts finishes, so the spinner's first selection callback
     * does not start an extra load; init_products starts that first one.
     */
    Boolean first_loading_finish = false;
    /**
     * Product ids that are already in the order or that the user edited; they become the "ids"
     * filter when only-selected is on. Ids are appended on each edit without a membership check.
     */
    ArrayList<Integer> product_select_ids = new ArrayList<>();
    /**
     * Chosen quantity per "prdId-colId" key, taken from the order or from the picker; rows and the
     * picker read it to show the current quantity.
     */
    HashMap<String, Double> product_select_qte = new HashMap<>();
    /**
     * Order line number per key; when a key is absent, the next positive save inserts a new line
     * instead of updating one.
     */
    HashMap<String, Integer> product_select_line_ids = new HashMap<>();
    /**
     * Overriding unit price per key; when present, save_prd_changes writes through the negotiation
     * calls with this price instead of the plain add/upd calls.
     */
    HashMap<String, Double> product_select_price = new HashMap<>();
    /**
     * Catalog row per product id, filled by LoadProducts and read by the adapter and the detail
     * panel; the stored objects are mutated in place with prd_id, col_id and period fields.
     */
    HashMap<Integer, FdvContentValues> products = new HashMap<>();
    /**
     * Order line values per key; reload_products uses it to keep just the first line it meets for
     * each key.
     */
    HashMap<String, FdvContentValues> product_in_order = new HashMap<>();
    /**
     * Alternates the row style in the detail panel's complement tables; reset for each panel and
     * each table.
     */
    Boolean show_line_action_complement_odd = false;
    /**
     * Codes for the three middle columns; the header reads at most the first three entries, and
     * getChildView calls get(0..2), so any configured list must hold at least three entries.
     */
    List<String> cols = new ArrayList<String>() {{
        add("qte_n_2");
        add("qte_n_1");
        add("qte_n");
    }};

    /**
     * Rebuilds the selection maps from the database and redraws the rows with the new quantities,
     * without re-running the product query; the open panel and the selection are cleared first
     * because they refer to old state.
     */
    private BroadcastReceiver broadcastReloadList = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            popup_content.removeAllViews();
            Tools.hideKeyboard();
            adapter.setSelected(-1, -1);
            reload_products();
            adapter.notifyDataSetChanged();
            MainActivity.refreshOrderFlag();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in fields because init and init_products inflate and look up views later; init must
        // run first, since it inflates the layout that init_products searches.
        this.container_view = container;
        this.inflater = inflater;
        init();
        init_products();
        return layout;
    }

    /**
     * Inflates the layout, sets the breadcrumb, picks the columns, loads the order selection and
     * wires the sort spinner; it does not start a product load.
     */
    public void init() {
        layout = (RelativeLayout) inflater.inflate(R.layout.fragment_order_cadencier, container_view, false);

        breadcrumb = ToolsRes.getString(R.string.action_cadencier);
        Const.main_activity.refreshBreadcrumb();

        // A non-empty configured column list replaces the three default quantity columns.
        if (ConfigDb.getListString("fdv_cadencier_cols").size() > 0) {
            cols = ConfigDb.getListString("fdv_cadencier_cols");
        }

        // Fills the selection maps before the first list load, so the rows show the quantities
        // already in the order.
        reload_products();

        sort_filter = pref.getString("cadencier_sort_filter", "name-asc");

        // Array positions must match the entries of R.array.cadencier_filters: spinner position 4,
        // for example, maps to "price-asc". The stored code is turned back into a position with
        // indexOf.
        filter_array = new String[6];
        filter_array[0] = "name-asc";
        filter_array[1] = "name-desc";
        filter_array[2] = "ref-asc";
        filter_array[3] = "ref-desc";
        filter_array[4] = "price-asc";
        filter_array[5] = "price-desc";

        Spinner spinner = (Spinner) layout.findViewById(R.id.sort);
        sortAdapter = ArrayAdapter.createFromResource(activity, R.array.cadencier_filters, R.layout.primary_spinner);
        sortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(sortAdapter);
        spinner.setSelection(Arrays.asList(filter_array).indexOf(sort_filter));

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> spr, View view, int position, long id) {
                // Maps the spinner position to its sort code and persists it asynchronously with
                // apply.
                sort_filter = filter_array[position];
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("cadencier_sort_filter", sort_filter);
                editor.apply();
                // Reloading is skipped until the first load has finished, so the spinner's initial
                // callback does not cancel that load.
                if (first_loading_finish) reloadList();

                // Prefixes the shown item with the "sort by" label; the instanceof check also
                // rejects a null view.
                if (view instanceof TextView) {
                    TextView vw = (TextView) view;
                    vw.setText(ToolsRes.getString(R.string.sort_by) + " : " + vw.getText());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private synchronized void reload_products() {
        product_select_ids.clear();
        product_select_line_ids.clear();
        product_select_qte.clear();
        product_select_price.clear();
        product_in_order.clear();
        Cursor cursor = OrdProductsDb.getInstance().get(Const.ord_id);
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                // Keys combine product id and colisage id; the same key format is used by
                // LoadProducts, the adapter and the save path.
                String key = cursor.getInt(cursor.getColumnIndex("id")) + "-" + cursor.getInt(cursor.getColumnIndex("col_id"));
                // Lines with a price_ht of zero or less are skipped entirely, and a second line
                // for an existing key is ignored.
                if (cursor.getDouble(cursor.getColumnIndex("price_ht")) > 0 && !product_in_order.containsKey(key)) {
                    product_select_ids.add(cursor.getInt(cursor.getColumnIndex("id")));
                    product_select_line_ids.put(key, cursor.getInt(cursor.getColumnIndex("line")));
                    product_select_qte.put(key, cursor.getDouble(cursor.getColumnIndex("qte")));
                    FdvContentValues contentValues = CursorDb.toFdvContentValues(cursor);
                    // The free flag is an object field value for this order line; a null result
                    // counts as not free.
                    Boolean is_free = FldObjValuesDb.getInstance().getBoolean(cursor.getInt(cursor.getColumnIndex("ord_id")), cursor.getInt(cursor.getColumnIndex("id")), cursor.getInt(cursor.getColumnIndex("line")), Const.FLD.PRD_ORD_FREE);
                    if (is_free != null && is_free) {
                        // For a free line, its price becomes the override for the key, so later
                        // quantity saves go through update_negociation with that price.
                        product_select_price.put(key, cursor.getDouble(cursor.getColumnIndex("price_ht")));
                        contentValues.put("is_free", 1);
                    } else {
                        contentValues.put("is_free", 0);
                    }
                    product_in_order.put(key, contentValues);
                }
            }
        }
        cursor.close();
    }

    /**
     * Wires the panel area, the list, its click handlers, the header, the filters, the search and
     * the all-products checkbox, then starts the first load. onShow calls it again, so every
     * container is emptied before it is refilled and a fresh adapter replaces the old one.
     */
    private void init_products() {
        popup_content = (LinearLayout) layout.findViewById(R.id.popup_content);
        // Hides the list-type switch, which this screen does not use.
        layout.findViewById(R.id.list_type_wrap).setVisibility(View.GONE);

        adapter = new OrderCadencierAdapter();
        loader = (RelativeLayout) layout.findViewById(R.id.loader);
        list_empty = (TextView) layout.findViewById(R.id.list_empty);
        list = (ExpandableListView) layout.findViewById(R.id.list);
        list.setDivider(null);
        list.setAdapter(adapter);
        // A second tap on the selected row closes the panel and clears the highlight; a tap on
        // another row selects it and builds its panel. It returns false so the list keeps its
        // default child-click handling.
        list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                if (adapter.isSelected(groupPosition, childPosition)) {
                    popup_content.removeAllViews();
                    Tools.hideKeyboard();
                    adapter.setSelected(-1, -1);
                } else {
                    adapter.setSelected(groupPosition, childPosition);
                    // The tags were set on the row view in getChildView and carry the product id,
                    // the colisage id and the row's values.
                    show_line_action((Integer) v.getTag(R.string.TAG_PRD_ID), (Integer) v.getTag(R.string.TAG_COL_ID), (FdvContentValues) v.getTag(R.string.TAG_INSTANCE), v);
                }
                return false;
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                // Only child rows open the long-press popup, identified from the packed position
                // type; returning true consumes the event so no click follows.
                if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                    new OrdProductCadencierPopup(OrderCadencierFragment.this, parent, v);
                    return true;
                }
                return false;
            }
        });

        header = (LinearLayout) layout.findViewById(R.id.header);
        header.removeAllViews();
        // Six columns: name 45, price 15, then 10 for each of columns 2 to 5, which adds up to
        // 100.
        TableView head = new TableView(6);
        head.setSize(0, 45);
        head.setSize(1, 15);
        for (int i = 2; i <= 5; i++) {
            head.setSize(i, 10);
        }

        head.addHeadCell(0, ToolsRes.getString(R.string.item_name));
        head.addHeadCell(1, ToolsRes.getString(R.string.price));

        // Header labels for the configured columns go to cells 2 to 4; a code not matched here
        // leaves its cell without a label.
        for (int i = 0; i < cols.size(); i++) {
            if (i < 3) {
                if (cols.get(i).equals("qte_n_2")) {
                    head.addHeadCell(2 + i, ToolsRes.getString(R.string.quantity_n_2));
                } else if (cols.get(i).equals("qte_n_1")) {
                    head.addHeadCell(2 + i, ToolsRes.getString(R.string.quantity_n_1));
                } else if (cols.get(i).equals("qte_n")) {
                    head.addHeadCell(2 + i, ToolsRes.getString(R.string.quantity_n));
                } else if (cols.get(i).equals("price_last_sell")) {
                    head.addHeadCell(2 + i, ToolsRes.getString(R.string.last_price_sell));
                } else if (cols.get(i).equals("price_base")) {
                    head.addHeadCell(2 + i, ToolsRes.getString(R.string.base_price));
                } else if (cols.get(i).equals("bl_last_qte")) {
                    head.addHeadCell(2 + i, ToolsRes.getString(R.string.last_quantity_shipped));
                } else if (cols.get(i).equals("bl_qte_n_2")) {
                    head.addHeadCell(2 + i, ToolsRes.getString(R.string.quantity_shipped_n_2));
                } else if (cols.get(i).equals("bl_qte_n_1")) {
                    head.addHeadCell(2 + i, ToolsRes.getString(R.string.quantity_shipped_n_1));
                } else if (cols.get(i).equals("bl_qte_n")) {
                    head.addHeadCell(2 + i, ToolsRes.getString(R.string.quantity_shipped_n));
                }
            }
        }

        // Cell 5 is the quantity column and is filled for every row in getChildView.
        head.addHeadCell(5, ToolsRes.getString(R.string.quantity_short));
        header.addView(head.getView());

        LinearLayoutFloating content_filter = (LinearLayoutFloating) layout.findViewById(R.id.content_filter);
        // Emptied because init_products can run more than once; without this the filter chips
        // would pile up.
        content_filter.removeAllViews();

        FilterView only_selected = new FilterView(activity, ToolsRes.getString(R.string.show_only_selected_products), false);
        only_selected.addOnClickListener(new FilterView.OnClickListener() {
            @Override
            public void onClick(FilterView filterView) {
                // Reads the chip's state after the toggle and restarts loading with the new
                // filter.
                show_only_selected = filterView.isActive();
                Tools.hideKeyboard();
                reloadList();
            }
        });
        content_filter.addView(only_selected);

        FilterView promo = new FilterView(activity, ToolsRes.getString(R.string.promotions), false);
        promo.addOnClickListener(new FilterView.OnClickListener() {
            @Override
            public void onClick(FilterView filterView) {
                show_only_promo = filterView.isActive();
                Tools.hideKeyboard();
                reloadList();
            }
        });
        content_filter.addView(promo);

        ((FdvEditTextSearchView) layout.findViewById(R.id.input_search)).setInterface(new FdvEditTextSearchView.FdvEditTextSearchViewInterface() {
            @Override
            public void onSearchChange(String text, Boolean empty) {
                // Each change in the search text restarts loading with the trimmed text.
                show_ref = text.trim();
                reloadList();
            }
        });

        CheckBox show_all_products_checkbox = (CheckBox) layout.findViewById(R.id.input_search_all_products);
        show_all_products_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean value) {
                // Restarts loading; the flag changes the query only when a search text is also
                // present.
                show_all_products = value;
                reloadList();
            }
        });

        // First product load; first_loading_finish becomes true when it completes.
        reloadList();
    }

    /**
     * Cancels any running load and starts a new one. The open panel and the selection are cleared
     * because row positions change with new data.
     */
    private void reloadList() {
        if (async != null) async.cancel(true);
        async = new LoadProducts();
        // On API 11 and later, execute runs tasks one at a time, so the new task starts after the
        // cancelled one leaves doInBackground; its isCancelled checks shorten that wait.
        async.execute();
        popup_content.removeAllViews();
        adapter.setSelected(-1, -1);
    }

    /**
     * Builds the detail panel for the tapped row in popup_content. The panel shows the image,
     * name, reference, availability and sell unit, an editable price, and a number picker whose
     * edits are saved after a 750 ms pause. Extra statistics are loaded afterwards by
     * show_line_action_complement_async.
     */
    private void show_line_action(final int prd_id, final int col_id, FdvContentValues content_values, View view_line) {
        // Each new panel starts its complement tables on the even row style.
        show_line_action_complement_odd = false;

        // Same "prdId-colId" key as the selection maps.
        final String keyline = prd_id + "-" + col_id;
        Boolean picker_editable = false;

        // Editing is allowed when the product is not sleeping, or when it is sleeping but
        // stock_qte minus stock_prepa is above zero. Example: sleep 1, stock 10, prepa 10 gives 0,
        // so the panel is read-only.
        if (content_values.getAsInteger("sleep") == 0 || (content_values.getAsInteger("sleep") == 1 && ((content_values.getAsInteger("stock_qte") - content_values.getAsInteger("stock_prepa")) > 0))) {
            picker_editable = true;
        }

        LinearLayout linearLayout = (LinearLayout) Const.main_activity.getLayoutInflater().inflate(R.layout.ord_cadencier_product, null);

        // If the product is not in the loaded map, no panel is built, although the row was already
        // marked selected by the click handler.
        FdvContentValues product = products.get(prd_id);
        if (product == null) return;

        PrdDisplay.showStockColor(product, linearLayout);

        ImageView image = (ImageView) linearLayout.findViewById(R.id.prd_img);
        image.setClickable(true);
        image.setTag(R.string.TAG_PRD_ID, prd_id);
        // Tapping the image opens the product screen with the id stored in the tag.
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle arguments = new Bundle();
                arguments.putInt("id", (Integer) view.getTag(R.string.TAG_PRD_ID));
                FragmentsSupervisor.add(ProductFragment.class, arguments);
            }
        });

        // Loads a 250x250 thumbnail when the product has an image id above zero.
        if (product.getAsInteger("img_id") > 0) {
            image.setTag(R.string.TAG_IMG_ID, product.getAsInteger("img_id"));
            new ImageAsyncTask(image, "250x250", false, product.getAsInteger("img_id")).execute();
        }
        ((TextView) linearLayout.findViewById(R.id.prd_name)).setText(product.getAsString("title"));
        ((TextView) linearLayout.findViewById(R.id.prd_ref)).setText(product.getAsString("ref"));

        PrdDisplay.showDispo(product, (TextView) linearLayout.findViewById(R.id.prd_availability));

        PrdDisplay.showSellUnit(product, (TextView) linearLayout.findViewById(R.id.prd_sell_units));

        final EditText prd_price_edit = (EditText) linearLayout.findViewById(R.id.prd_price_edit);
        final TextView prd_price_text = (TextView) linearLayout.findViewById(R.id.prd_price);
        // Price order: an override for the key wins. Otherwise, when the apply-last-price option
        // is on and either the negotiate-first option is off or the product has no negotiated
        // price, the last order price is used if it is above zero. Otherwise the PricesDb price
        // for quantity 1 and this colisage is used. TTC or HT follows the display setting.
        Double price;
        if (product_select_price.containsKey(keyline)) {
            price = product_select_price.get(keyline);
        } else if (ConfigDb.getBoolean("fdv_cadencier_apply_last_price", false) && (!ConfigDb.getBoolean("fdv_cadencier_price_negociate_first", false)
                || !PricesDb.getInstance().prd_is_negotiate(Const.ord_usr_id, prd_id))) {
            List<FdvContentValues> last_orders = StatsDb.getInstance().user_orders_last(Const.ord_usr_id, Arrays.asList(prd_id));
            // The above-zero test reads prd_price_ht even when the TTC price is then shown.
            if (last_orders.size() > 0 && last_orders.get(0).getAsDouble("prd_price_ht") > 0) {
                price = (Const.DISPLAY.is_ttc()) ? last_orders.get(0).getAsDouble("prd_price_ttc") : last_orders.get(0).getAsDouble("prd_price_ht");
            } else {
                price = PricesDb.getInstance().get(prd_id, Const.ord_usr_id, 1.0, col_id, Const.DISPLAY.is_ttc());
            }
        } else {
            price = PricesDb.getInstance().get(prd_id, Const.ord_usr_id, 1.0, col_id, Const.DISPLAY.is_ttc());
        }

        // A null price leaves both price views with their layout defaults.
        if (price != null) {
            prd_price_edit.setText(String.valueOf(price));
            prd_price_text.setText(Strings.viewPrice(price));
        }

        // The typed price is committed when the field loses focus. It is stored only in memory and
        // reaches the order on the next quantity save for this key. A parse failure shows an alert
        // and changes nothing.
        if (picker_editable) {
            prd_price_edit.setTag(R.string.TAG_INSTANCE, prd_price_text);
            prd_price_edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        TextView price_text = (TextView) v.getTag(R.string.TAG_INSTANCE);
                        try {
                            Double value_double = Double.parseDouble(((EditText) v).getText().toString());
                            product_select_price.put(keyline, value_double);
                            product_select_ids.add(prd_id);
                            price_text.setText(Strings.viewPrice(value_double));
                            price_text.setVisibility(View.VISIBLE);
                            v.setVisibility(View.GONE);
                        } catch (Exception e) {
                            Tools.alertError(ToolsRes.getString(R.string.price_set_error));
                        }
                    }
                }
            });
        }

        prd_price_text.setTextSize(18);
        prd_price_text.setLongClickable(true);
        // The price text and the edit field hold each other in tags, so the focus handler can
        // update the text it belongs to.
        prd_price_text.setTag(R.string.TAG_INSTANCE, prd_price_edit);
        if (picker_editable) {
            // A long press opens the price popup for this order, product, customer and colisage;
            // line_id is passed only when the key already has an order line.
            prd_price_text.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    Bundle arguments = new Bundle();
                    arguments.putInt("ord_id", Const.ord_id);
                    arguments.putInt("prd_id", prd_id);
                    if (product_select_line_ids.containsKey(keyline)) {
                        arguments.putInt("line_id", product_select_line_ids.get(keyline));
                    }
                    arguments.putInt("usr_id", Const.ord_usr_id);
                    arguments.putBoolean("editable", true);
                    arguments.putInt("col_id", col_id);
                    new ProductPricePopup(container_view, arguments);
                    return true;
                }
            });
        }

        // The picker shows its buttons, keeps the keyboard open and cannot go below zero.
        NumberPickerView number_picker = (NumberPickerView) linearLayout.findViewById(R.id.picker_value);
        number_picker.showButtonByDefault(true);
        number_picker.keyboardAutoHide(false);
        number_picker.setMin(0);
        Tools.getFocus(number_picker);

        // Copies the chosen quantity into the row values before showQte, so the picker starts at
        // the quantity already selected.
        if (product_select_qte.containsKey(keyline)) {
            content_values.put("qte", product_select_qte.get(keyline));
        }
        PrdDisplay.showQte(content_values, number_picker, false, false);
        if (!picker_editable) {
            number_picker.setReadonly(true);
        } else {
            // Each change cancels the pending timer and schedules a save 750 ms later, so only the
            // last value of a burst is written. Example: typing "1" and then "12" within 750 ms
            // leads to a single save of 12.
            number_picker.addTextChangedListener(new TextWatcher() {
                private Timer timer;
                private final long DELAY = 750;

                @Override
                public void onTextChanged(CharSequence value, int start, int before, int count) {
                    try {
                        if (timer != null) timer.cancel();
                        timer = new Timer();
                        // Anything thrown in this block lands in the empty catch, and that change
                        // is dropped without a save.
                        product_select_qte.put(keyline, Strings.parseDouble(value.toString().trim()));
                        product_select_ids.add(prd_id);

                        // Scans the loaded rows for this product, matched by id alone. When the
                        // apply-last-price rules hold and a row has a last_price_sell above zero,
                        // that price becomes the override, so the save goes through the
                        // negotiation path with it.
                        for (Map.Entry<String, List<FdvContentValues>> entry : adapter.getData().entrySet()) {
                            for (FdvContentValues obj : entry.getValue()) {
                                if (obj.getAsInteger("id") == prd_id && ConfigDb.getBoolean("fdv_cadencier_apply_last_price", false)
                                        && obj.getAsDouble("last_price_sell") > 0
                                        && (!ConfigDb.getBoolean("fdv_cadencier_price_negociate_first", false) ||
                                        !PricesDb.getInstance().prd_is_negotiate(Const.ord_usr_id, prd_id))) {
                                    product_select_price.put(keyline, obj.getAsDouble("last_price_sell"));
                                }
                            }
                        }

                        final Double qte = Strings.parseDouble(value.toString().trim());
                        // The row's quantity cell has id prd_id + col_id, set in getChildView;
                        // updating it here shows the new value before the save runs.
                        final FdvTextView qte_view = (FdvTextView) view_line.findViewById(prd_id + col_id);
                        if (qte_view != null) {
                            qte_view.setText(value.toString().trim());
                        }
                        // Captured so the task can cancel its own Timer after running, which ends
                        // that Timer's thread.
                        final Timer current = timer;
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // Same lock as reload_products. The line id is read inside the
                                // lock, so a line inserted by an earlier save is seen and updated
                                // instead of being inserted twice.
                                synchronized (OrderCadencierFragment.this) {
                                    Integer line_id = (product_select_line_ids.containsKey(keyline)) ? product_select_line_ids.get(keyline) : null;
                                    // Runs on the Timer's thread, not the UI thread;
                                    // save_prd_changes posts all UI work to the main looper.
                                    save_prd_changes(keyline, qte, prd_id, line_id, col_id);
                                }
                                current.cancel();
                            }
                        }, DELAY);
                    } catch (Exception e) {
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });
        }

        // complements and complements_2 are shown once the async fill completes; complements_hide
        // starts hidden and is toggled by the button.
        final TableLayout complements = (TableLayout) linearLayout.findViewById(R.id.complements);
        final TableLayout complements_hide = (TableLayout) linearLayout.findViewById(R.id.complements_hide);
        final TableLayout complements_2 = (TableLayout) linearLayout.findViewById(R.id.complements_2);
        final TextView btn_complements_hide = (TextView) linearLayout.findViewById(R.id.btn_complements_hide);
        // Switches the extra table between shown and hidden and swaps the button label to match.
        btn_complements_hide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (complements_hide.getVisibility() == View.GONE) {
                    btn_complements_hide.setText(ToolsRes.getString( R.string.hide_informations));
                    complements_hide.setVisibility(View.VISIBLE);
                } else {
                    btn_complements_hide.setText(ToolsRes.getString(R.string.show_more_informations));
                    complements_hide.setVisibility(View.GONE);
                }
            }
        });

        // Emptied before the async task adds rows, so a rebuilt panel does not keep rows from
        // before.
        complements.removeAllViews();
        complements_hide.removeAllViews();
        complements_2.removeAllViews();

        // The panel area holds one product at a time, so the previous panel is replaced.
        popup_content.removeAllViews();
        popup_content.addView(linearLayout);

        // The statistics lookups run in the background; rows are added on the UI thread when they
        // finish.
        new show_line_action_complement_async(complements, complements_2, complements_hide, btn_complements_hide, content_values).execute();
    }

    /**
     * Appends a label/value row to the table and returns the value view so the caller can attach a
     * click handler; it returns null when the table is null. The label takes weight 0.6 and the
     * value 0.4. value must not be null because it is trimmed.
     */
    private FdvTextView show_line_action_complement(ViewGroup table, String key, String value) {
        if (table == null) return null;
        View tr;
        if (show_line_action_complement_odd) {
            tr = View.inflate(Const.main_activity, R.layout.row_prd_feature_right_odd, null);
        } else {
            tr = View.inflate(Const.main_activity, R.layout.row_prd_feature_right, null);
        }
        FdvTextView text_key = (FdvTextView) tr.findViewById(R.id.feature_label);
        text_key.setText(key);
        FdvTextView text_value = (FdvTextView) tr.findViewById(R.id.feature_value);
        text_value.setText(value.trim());
        text_key.setPadding(Tools.dip(5), Tools.dip(5), Tools.dip(5), Tools.dip(5));
        text_value.setPadding(Tools.dip(5), Tools.dip(5), Tools.dip(5), Tools.dip(5));

        // Flips after each row so consecutive rows alternate between the two layouts.
        show_line_action_complement_odd = !show_line_action_complement_odd;
        TableRow.LayoutParams params_key = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT);
        params_key.weight = (float) 0.6;
        TableRow.LayoutParams params_value = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT);
        params_value.weight = (float) 0.4;
        text_key.setLayoutParams(params_key);
        text_value.setLayoutParams(params_value);
        table.addView(tr);
        return text_value;
    }

    private void save_prd_changes(final String keyline, final Double qte, final Integer prd_id, final Integer line_id, final Integer col_id) {
        // Called from a Timer thread, so alerts and the order flag refresh are posted to the main
        // looper.
        final Handler handler = new Handler(MainApplication.getAppContext().getMainLooper());
        if (qte > 0) {
            if (line_id != null) {
                if (product_select_price.containsKey(keyline)) {
                    boolean updated = OrdProductsDb.getInstance().update_negociation(Const.ord_id, prd_id, line_id, qte, product_select_price.get(keyline).doubleValue(), -1.0);
                    if (!updated) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Tools.alertError(ToolsRes.getString(R.string.ord_prd_edit_error));
                            }
                        });
                    }
                } else {
                    int result = OrdProductsDb.getInstance().upd(Const.ord_id, prd_id, qte, line_id, col_id);
                    // A result of -1 is taken as a failed update, and an alert is posted.
                    if (result == -1) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Tools.alertError(ToolsRes.getString(R.string.ord_prd_edit_error));
                            }
                        });
                    }
                }
            } else {
                int insert_id;
                if (product_select_price.containsKey(keyline)) {
                    insert_id = OrdProductsDb.getInstance().add_negociation(Const.ord_id, prd_id, qte, product_select_price.get(keyline).doubleValue(), -1.0, col_id, 0);
                } else {
                    insert_id = OrdProductsDb.getInstance().add(Const.ord_id, prd_id, qte, col_id, 0);
                }

                // An insert id of -1 is taken as failure; no line id is stored, so the next save
                // for this key tries another insert.
                if (insert_id == -1) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Tools.alertError(ToolsRes.getString(R.string.ord_prd_edit_error));
                        }
                    });
                } else {
                    // Later edits of this key update this line instead of inserting a new one.
                    product_select_line_ids.put(keyline, insert_id);
                }
            }
        } else {
            if (line_id != null) {
                Boolean result = OrdProductsDb.getInstance().delete(Const.ord_id, prd_id, line_id);
                if (!result) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Tools.alertError(ToolsRes.getString(R.string.ord_prd_edit_error));
                        }
                    });
                } else {
                    // Forgetting the line means a later positive quantity inserts a fresh line.
                    product_select_line_ids.remove(keyline);
                }
            }
        }

        // Posted after every save, whether it succeeded or failed.
        handler.post(new Runnable() {
            @Override
            public void run() {
                MainActivity.refreshOrderFlag();
            }
        });
    }

    @Override
    public void onShow() {
        // init_products already ends with reloadList, so the reloadList below cancels that load
        // and starts another.
        init_products();
        reloadList();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onDetach() {
        // Sends the reload action on detach, so any receiver still registered for it refreshes.
        Const.main_activity.sendBroadcast("OrderCadencierFragment-reloadProduct", null);
        super.onDetach();
    }

    @Override
    public void onResume() {
        // Registered while resumed and removed in onPause, so the receiver touches the views and
        // the adapter only while the fragment is in front.
        activity.registerBroadcast(broadcastReloadList, "OrderCadencierFragment-reloadProduct");
        super.onResume();
    }

    @Override
    public void onPause() {
        activity.unregisterBroadcast(broadcastReloadList);
        super.onPause();
    }

    /**
     * Groups are category names in insertion order, and children are product rows. The selection
     * is stored as a (group, child) pair, with -1/-1 meaning none, and is drawn with the highlight
     * layouts.
     */
    public class OrderCadencierAdapter extends BaseExpandableListAdapter {
        LinkedHashMap<String, List<FdvContentValues>> data = new LinkedHashMap<>();
        int groupPos = -1;
        int childPos = -1;

        /**
         * Takes the loader's map itself rather than a copy, then redraws.
         */
        public void setData(LinkedHashMap<String, List<FdvContentValues>> data) {
            this.data = data;
            notifyDataSetChanged();
        }

        public LinkedHashMap<String, List<FdvContentValues>> getData() {
            return data;
        }

        public int getGroupCount() {
            return data.size();
        }

        public int getChildrenCount(int groupPosition) {
            // Copies the values into a list on each call to reach the group by position, so the
            // cost grows with the number of groups.
            return (new ArrayList<>(data.values()).get(groupPosition)).size();
        }

        public String getGroup(int groupPosition) {
            return new ArrayList<>(data.keySet()).get(groupPosition);
        }

        public FdvContentValues getChild(int groupPosition, int childPosition) {
            return (new ArrayList<>(data.values()).get(groupPosition)).get(childPosition);
        }

        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        public long getChildId(int groupPosition, int childPosition) {
            return groupPosition + childPosition;
        }

        public boolean hasStableIds() {
            return false;
        }

        /**
         * Group headers reuse a recycled view when one is given, and only the text and size
         * change.
         */
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            AbsListView.LayoutParams lparams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            if (convertView == null) {
                convertView = (FdvTextView) Const.main_activity.getLayoutInflater().inflate(R.layout.table_cell_head_odd, null);
                convertView.setLayoutParams(lparams);
            }
            FdvTextView tv = (FdvTextView) convertView;
            tv.setText(getGroup(groupPosition));
            tv.setTextSize(18);
            return convertView;
        }

        /**
         * Rebuilds every cell of the row on each bind. Cells: name, ref and availability with an
         * optional negotiated icon (weight 0.45), price (0.15), three info columns (0.1 each) and
         * quantity (0.1), which adds up to 1.0. The selected row uses the select layouts and white
         * text.
         */
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            FdvContentValues row = getChild(groupPosition, childPosition);
            String key = row.getAsInteger("prd_id") + "-" + row.getAsInteger("col_id");
            FdvContentValues product = products.get(row.getAsInteger("prd_id"));
            // A product missing from the products map returns the recycled view unchanged, which
            // may be null.
            if (product == null) return convertView;

            if (convertView == null) {
                convertView = new LinearLayout(MainApplication.getAppContext());
                AbsListView.LayoutParams lparams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                convertView.setLayoutParams(lparams);
                ((LinearLayout) convertView).setOrientation(LinearLayout.HORIZONTAL);
            }
            LinearLayout convertLayout = ((LinearLayout) convertView);
            // The recycled row is emptied because all cells are recreated below.
            convertLayout.removeAllViews();

            // Read back by the child click listener to build the detail panel.
            convertView.setTag(R.string.TAG_PRD_ID, row.getAsInteger("prd_id"));
            convertView.setTag(R.string.TAG_COL_ID, row.getAsInteger("col_id"));
            convertView.setTag(R.string.TAG_PRD_NAME, row.getAsString("name"));
            convertView.setTag(R.string.TAG_INSTANCE, row);

            LinearLayout.LayoutParams lparams;

            TextView col_ref = new TextView(Const.main_activity);
            TextView col_availability = new TextView(Const.main_activity);
            TextView col_name = new TextView(Const.main_activity);
            TextView col_price = new TextView(Const.main_activity);
            LinearLayout lref;
            LinearLayout lreftab;
            LinearLayout lpricetab;
            FdvTextView ln1;
            FdvTextView ln2;
            FdvTextView ln3;
            FdvTextView col_qte;

            // The highlight comes from the adapter's stored position, so setSelected must redraw
            // for it to move.
            if (groupPos == groupPosition && childPos == childPosition) {
                lref = (LinearLayout) Const.main_activity.getLayoutInflater().inflate(R.layout.table_cell_select_view, null);
                lreftab = (LinearLayout) Const.main_activity.getLayoutInflater().inflate(R.layout.table_cell_select_view, null);
                lpricetab = (LinearLayout) Const.main_activity.getLayoutInflater().inflate(R.layout.table_cell_select_view, null);
                ln1 = (FdvTextView) Const.main_activity.getLayoutInflater().inflate(R.layout.table_cell_select, null);
                ln2 = (FdvTextView) Const.main_activity.getLayoutInflater().inflate(R.layout.table_cell_select, null);
                ln3 = (FdvTextView) Const.main_activity.getLayoutInflater().inflate(R.layout.table_cell_select, null);
                col_qte = (FdvTextView) Const.main_activity.getLayoutInflater().inflate(R.layout.table_cell_select, null);
                col_ref.setTextColor(ToolsRes.getColor(R.color.white));
                col_availability.setTextColor(ToolsRes.getColor(R.color.white));
                col_name.setTextColor(ToolsRes.getColor(R.color.white));
                col_price.setTextColor(ToolsRes.getColor(R.color.white));
            } else {
                lref = (LinearLayout) Const.main_activity.getLayoutInflater().inflate(R.layout.table_cell_view, null);
                lreftab = (LinearLayout) Const.main_activity.getLayoutInflater().inflate(R.layout.table_cell_view, null);
                lpricetab = (LinearLayout) Const.main_activity.getLayoutInflater().inflate(R.layout.table_cell_view, null);
                ln1 = (FdvTextView) Const.main_activity.getLayoutInflater().inflate(R.layout.table_cell, null);
                ln2 = (FdvTextView) Const.main_activity.getLayoutInflater().inflate(R.layout.table_cell, null);
                ln3 = (FdvTextView) Const.main_activity.getLayoutInflater().inflate(R.layout.table_cell, null);
                col_qte = (FdvTextView) Const.main_activity.getLayoutInflater().inflate(R.layout.table_cell_odd, null);
                col_ref.setTextColor(ToolsRes.getColor(R.color.text));
                col_availability.setTextColor(ToolsRes.getColor(R.color.text));
                col_name.setTextColor(ToolsRes.getColor(R.color.text));
                col_price.setTextColor(ToolsRes.getColor(R.color.secondary));
            }

            lref.setPadding(Tools.dip(5), 0, 0, 0);
            lref.setOrientation(LinearLayout.HORIZONTAL);
            lreftab.setOrientation(LinearLayout.HORIZONTAL);
            lreftab.setGravity(Gravity.CENTER_VERTICAL);

            col_ref.setText(product.getAsString("ref"));
            col_ref.setTextSize(12);

            String prd_name = product.getAsString("title");
            // A colisage id above zero adds the colisage name on a second line under the product
            // title.
            col_name.setText((row.getAsInteger("col_id") > 0) ? prd_name + "\n" + PrdColisageTypesDb.getInstance().get_name(row.getAsInteger("col_id")) : prd_name);
            col_name.setTextSize(18);

            lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            LinearLayout lcolumn = new LinearLayout(MainApplication.getAppContext());
            lcolumn.setOrientation(LinearLayout.VERTICAL);
            lcolumn.setLayoutParams(lparams);
            lcolumn.addView(col_name);
            lcolumn.addView(col_ref);
            lcolumn.addView(col_availability);

            lreftab.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            lreftab.addView(lcolumn);

            // PricesDb is asked on each bind whether the customer has a negotiated price; if so, a
            // marker icon is added beside the name.
            if (PricesDb.getInstance().prd_is_negotiate(Const.ord_usr_id, row.getAsInteger("prd_id"))) {
                ImageView neg_image = new ImageView(MainApplication.getAppContext());
                neg_image.setImageResource(R.drawable.negotiated_price);
                neg_image.setPadding(0, 0, 0, 5);
                lparams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
                lparams.weight = (float) 0.1;
                LinearLayout neg = new LinearLayout(MainApplication.getAppContext());
                neg.setGravity(Gravity.NO_GRAVITY | Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                neg.setLayoutParams(lparams);
                neg.addView(neg_image);
                lreftab.addView(neg);
            }

            lparams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
            lparams.weight = (float) 0.45;
            lref.setLayoutParams(lparams);
            lref.addView(lreftab);

            convertLayout.addView(lref);

            PrdDisplay.showDispo(product, col_availability);

            PrdDisplay.showStockColor(product, lref);

            // An override price is written into the row, so the price column and later reads of
            // "price" (such as the margin) use it.
            if (product_select_price.containsKey(key)) {
                row.put("price", product_select_price.get(key));
            }

            col_price.setText(Strings.viewPrice(row.getAsDouble("price")));
            col_price.setTextSize(16);
            col_price.setGravity(Gravity.CENTER);

            lparams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
            lparams.weight = (float) 0.15;

            lpricetab.setLayoutParams(lparams);
            lpricetab.addView(col_price);
            lpricetab.setGravity(Gravity.CENTER);
            convertLayout.addView(lpricetab);

            // The three info columns follow cols[0] to cols[2], in the same order as the header
            // cells.
            setColInfo(ln1, row, cols.get(0), groupPos == groupPosition && childPos == childPosition);
            setColInfo(ln2, row, cols.get(1), groupPos == groupPosition && childPos == childPosition);
            setColInfo(ln3, row, cols.get(2), groupPos == groupPosition && childPos == childPosition);

            convertLayout.addView(ln1);
            convertLayout.addView(ln2);
            convertLayout.addView(ln3);

            // The id lets the picker's watcher find this cell with findViewById. Example: product
            // 12 with colisage 0 gives id 12.
            col_qte.setId(row.getAsInteger("prd_id") + row.getAsInteger("col_id"));
            col_qte.setTextSize(16);
            col_qte.setGravity(Gravity.CENTER);
            // Shows the chosen quantity for the key, or "0" when none was chosen.
            if (product_select_qte.containsKey(key)) {
                col_qte.setText(Strings.roundInt(product_select_qte.get(key), 3, true));
            } else {
                col_qte.setText("0");
            }
            lparams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
            lparams.weight = (float) 0.1;
            col_qte.setLayoutParams(lparams);
            convertLayout.addView(col_qte);

            return convertView;
        }

        /**
         * Fills one info column according to its code, each code reading its own row key. The
         * last-sell-price column opens the order history popup for the row's product and colisage
         * when tapped. A code not listed leaves the inflated text unchanged.
         */
        private void setColInfo(TextView col, FdvContentValues row, String col_type, boolean selected) {
            LinearLayout.LayoutParams lparams;
            lparams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
            lparams.weight = (float) 0.1;
            col.setTextSize(16);
            col.setGravity(Gravity.CENTER);
            col.setLayoutParams(lparams);
            if (col_type.equals("qte_n_2")) {
                col.setText(Strings.roundInt(row.getAsDouble("n_2"), 3, true));
            } else if (col_type.equals("qte_n_1")) {
                col.setText(Strings.roundInt(row.getAsDouble("n_1"), 3, true));
            } else if (col_type.equals("qte_n")) {
                col.setText(Strings.roundInt(row.getAsDouble("n"), 3, true));
            } else if (col_type.equals("price_last_sell")) {
                col.setText(Strings.viewPrice(row.getAsDouble("last_price_sell")));
                col.setTag(R.string.TAG_PRD_ID, row.getAsInteger("id"));
                col.setTag(R.string.TAG_COL_ID, row.getAsInteger("col_id"));
                col.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new OrdProductHistoryPopup(layout, Const.ord_usr_id, (Integer) view.getTag(R.string.TAG_PRD_ID), (Integer) view.getTag(R.string.TAG_COL_ID));
                    }
                });
                if (selected) {
                    col.setTextColor(ToolsRes.getColor(R.color.white));
                } else {
                    col.setTextColor(ToolsRes.getColor(R.color.secondary));
                }
            } else if (col_type.equals("price_base")) {
                col.setText(Strings.viewPrice(row.getAsDouble("price_base", 0D)));
                if (selected) {
                    col.setTextColor(ToolsRes.getColor(R.color.white));
                } else {
                    col.setTextColor(ToolsRes.getColor(R.color.secondary));
                }
            } else if (col_type.equals("bl_last_qte")) {
                // Shows the last delivered quantity and its date on two lines; qte_last_bl is read
                // as an integer with a default of 0.
                col.setText(row.getAsInteger("qte_last_bl", 0) + "\n" + Strings.convertDateEnToFrenchTxt(row.getAsString("date_last_bl")));
            } else if (col_type.equals("bl_qte_n_2")) {
                col.setText(Strings.roundInt(row.getAsDouble("bl_qte_n_2", 0D), 3, true));
            } else if (col_type.equals("bl_qte_n_1")) {
                col.setText(Strings.roundInt(row.getAsDouble("bl_qte_n_1", 0D), 3, true));
            } else if (col_type.equals("bl_qte_n")) {
                col.setText(Strings.roundInt(row.getAsDouble("bl_qte_n", 0D), 3, true));
            }
        }

        /**
         * Redraws the whole list so the highlight moves to the new position.
         */
        public void setSelected(int gpos, int cpos) {
            groupPos = gpos;
            childPos = cpos;
            notifyDataSetChanged();
        }

        public Boolean isSelected(int gpos, int cpos) {
            return groupPos == gpos && childPos == cpos;
        }

        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * Fills in missing statistics on the row's own content_values in the background, so the values
     * stay on the row object the list holds. It then adds the panel rows on the UI thread.
     */
    private class show_line_action_complement_async extends AsyncTask<Void, Void, Void> {
        TableLayout complements;
        TableLayout complements_2;
        TableLayout complements_hide;
        TextView btn_complements_hide;
        FdvContentValues content_values;

        public show_line_action_complement_async(TableLayout complements, TableLayout complements_2, TableLayout complements_hide, TextView btn_complements_hide, FdvContentValues content_values) {
            this.complements = complements;
            this.complements_2 = complements_2;
            this.complements_hide = complements_hide;
            this.btn_complements_hide = btn_complements_hide;
            this.content_values = content_values;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The public price is looked up with customer id 0, the same call LoadProducts uses
            // for price_base.
            if (!content_values.containsKey("price_public") || content_values.getAsDouble("price_public", null) == null)
                content_values.put("price_public", PricesDb.getInstance().get(content_values.getAsInteger("prd_id"), 0, 1.0, content_values.getAsInteger("col_id"), Const.DISPLAY.is_ttc()));
            // The last invoiced price is fetched only when the row has none, in TTC or HT
            // following the display.
            if (!content_values.containsKey("price_last_inv") || content_values.getAsDouble("price_last_inv", null) == null) {
                FdvContentValues last_prd = StatsDb.getInstance().user_invoices_last(Const.ord_usr_id, content_values.getAsInteger("prd_id"));
                if (last_prd != null) {
                    content_values.put("price_last_inv", (Const.DISPLAY.is_ttc()) ? last_prd.getAsDouble("prd_price_ttc") : last_prd.getAsDouble("prd_price_ht"));
                }
            }
            // The last delivery quantity and date are fetched only when the row has no quantity
            // yet.
            if (!content_values.containsKey("qte_last_bl") || (content_values.getAsInteger("qte_last_bl", null) == null)) {
                FdvContentValues last_bl = StatsDb.getInstance().user_bl_last(Const.ord_usr_id, content_values.getAsInteger("prd_id"));
                if (last_bl != null) {
                    content_values.put("qte_last_bl", last_bl.getAsDouble("qte"));
                    content_values.put("date_last_bl", last_bl.getAsString("date"));
                }
            }
            // A last_price_sell of 0 counts as missing, since LoadProducts sets 0 as its default,
            // so it is looked up again from the last order.
            if (!content_values.containsKey("last_price_sell") || content_values.getAsDouble("last_price_sell", 0D) == 0) {
                List<FdvContentValues> last_prd = StatsDb.getInstance().user_orders_last(Const.ord_usr_id, new ArrayList<Integer>() {{
                    add(content_values.getAsInteger("prd_id"));
                }});
                if (last_prd != null && last_prd.size() > 0) {
                    content_values.put("last_price_sell", (Const.DISPLAY.is_ttc()) ? last_prd.get(0).getAsDouble("prd_price_ttc") : last_prd.get(0).getAsDouble("prd_price_ht"));
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // The first table gets the public price and the stock; an empty string is shown when a
            // value is missing.
            show_line_action_complement(complements, "Prix public", (content_values.getAsDouble("price_public") != null) ? Strings.viewPrice(content_values.getAsDouble("price_public")) : "");
            show_line_action_complement(complements, "Stock", Strings.roundInt(content_values.getAsDouble("stock"), 3, true));

            // complements_2 starts again on the even style, independent of the first table.
            show_line_action_complement_odd = false;
            show_line_action_complement(complements_2, ToolsRes.getString(R.string.last_price_sold), (content_values.containsKey("price_last_inv") && content_values.getAsDouble("price_last_inv", null) != null) ? Strings.viewPrice(content_values.getAsDouble("price_last_inv")) : "");
            show_line_action_complement(complements_2, ToolsRes.getString(R.string.last_quantity_shipped), (content_values.containsKey("qte_last_bl") && content_values.getAsDouble("qte_last_bl", null) != null) ? content_values.getAsInteger("qte_last_bl") + " " + Strings.convertDateEnToFrenchTxt(content_values.getAsString("date_last_bl")) : "");
            // The last-sell-price value opens the order history popup for this product and
            // colisage when tapped.
            FdvTextView text_price_last_sell = show_line_action_complement(complements_2, ToolsRes.getString(R.string.last_price_sell), (content_values.containsKey("last_price_sell") && content_values.getAsDouble("last_price_sell", null) != null) ? Strings.viewPrice(content_values.getAsDouble("last_price_sell")) : "");
            if (text_price_last_sell != null) {
                text_price_last_sell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new OrdProductHistoryPopup(layout, Const.ord_usr_id, content_values.getAsInteger("id"), content_values.getAsInteger("col_id"));
                    }
                });
            }

            // The purchase price and margin are shown unless fdv_usr_show_marge is set to false.
            // Margin = (1 − purchase_avg / price) × 100, rounded to 2 decimals. Example: purchase
            // 6 and price 8 give 25. It is skipped when either value is zero or less.
            if (ConfigDb.getBoolean("fdv_usr_show_marge", true)) {
                show_line_action_complement(complements_hide, "Prix d'achat", Strings.viewPrice(content_values.getAsDouble("purchase_avg")));

                if (content_values.getAsDouble("purchase_avg") > 0 && content_values.getAsDouble("price") > 0) {
                    show_line_action_complement(complements_hide, "Marge", Strings.round((1 - (content_values.getAsDouble("purchase_avg") / content_values.getAsDouble("price"))) * 100, 2) + "%");
                }
            }

            // The tables and the toggle button are made visible only once their rows exist.
            complements.setVisibility(View.VISIBLE);
            complements_2.setVisibility(View.VISIBLE);
            btn_complements_hide.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the category-to-rows map in the background. For each category it works out the period
     * window and fetches statistics per product/colisage key, sorting them into n-2, n-1 and n. It
     * can add products from delivery notes, queries the matching products, computes the delivery
     * columns, and expands each product into rows. After all categories it sets the prices, and
     * onPostExecute hands the map to the adapter.
     */
    private class LoadProducts extends AsyncTask<Void, Void, Boolean> {
        /**
         * Each task builds its own map, and the adapter keeps that map after setData.
         */
        LinkedHashMap<String, List<FdvContentValues>> data = new LinkedHashMap<>();
        int total = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The list is hidden while loading, so stale rows cannot be tapped.
            loader.setVisibility(View.VISIBLE);
            list_empty.setVisibility(View.GONE);
            list.setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            data.clear();
            List<Integer> prd_ids = new ArrayList<>();
            Bundle arguments;

            arguments = new Bundle();
            arguments.putBoolean("publish", Const.DISPLAY.catalog_prd_publish);
            // The root category comes from fdv_cadencier_cat_root, falling back to cat_root.
            arguments.putInt("parent", ConfigDb.getInt("fdv_cadencier_cat_root", ConfigDb.getInt("cat_root")));
            arguments.putBoolean("include_sleeping", ConfigDb.getBoolean("fdv_cadencier_prd_sleeping", false));
            List<FdvContentValues> cats = CategoriesDb.getInstance().get(arguments);

            if (cats != null && cats.size() > 0) {

                for (FdvContentValues prd_cat : cats) {
                    if (isCancelled()) break;
                    prd_cat.translate(3);
                    HashMap<String, Integer> prds = new HashMap<>();
                    List<String> prds_abook = new ArrayList<>();
                    HashMap<String, Double> qte_n_2 = new HashMap<>();
                    HashMap<String, Double> qte_n_1 = new HashMap<>();
                    HashMap<String, Double> qte_n = new HashMap<>();
                    // cal_date_n_min is the start and cal_date_n the end of the three-period
                    // window. Month, for a date in May: 1 March to 31 May. Twomonth: first day of
                    // the month six months back to the end of this month. Week: the Monday two
                    // weeks back to this week's Sunday, with weeks starting on Monday. Year: 1
                    // January two years back to 31 December of this year.
                    Calendar cal_date_n_min = Calendar.getInstance();
                    cal_date_n_min.setTime(new Date());
                    Calendar cal_date_n = Calendar.getInstance();
                    cal_date_n.setTime(new Date());
                    List<String> objs = new ArrayList<>();
                    objs.add(Const.DISPLAY.getCadencierPeriod());
                    List<FdvContentValues> res;
                    if (Const.DISPLAY.getCadencierPeriod().equals("month")) {
                        cal_date_n_min.add(Calendar.MONTH, -2);
                        cal_date_n_min.set(Calendar.DAY_OF_MONTH, 1);
                        cal_date_n.set(Calendar.DAY_OF_MONTH, cal_date_n.getActualMaximum(Calendar.DAY_OF_MONTH));
                    } else if (Const.DISPLAY.getCadencierPeriod().equals("twomonth")) {
                        cal_date_n_min.add(Calendar.MONTH, -6);
                        cal_date_n_min.set(Calendar.DAY_OF_MONTH, 1);
                        cal_date_n.set(Calendar.DAY_OF_MONTH, cal_date_n.getActualMaximum(Calendar.DAY_OF_MONTH));
                    } else if (Const.DISPLAY.getCadencierPeriod().equals("week")) {
                        cal_date_n_min.setFirstDayOfWeek(Calendar.MONDAY);
                        cal_date_n.setFirstDayOfWeek(Calendar.MONDAY);
                        cal_date_n_min.add(Calendar.WEEK_OF_YEAR, -2);
                        cal_date_n_min.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                        cal_date_n.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                    } else if (Const.DISPLAY.getCadencierPeriod().equals("year")) {
                        cal_date_n_min.add(Calendar.YEAR, -2);
                        cal_date_n_min.set(Calendar.MONTH, Calendar.JANUARY);
                        cal_date_n_min.set(Calendar.DAY_OF_MONTH, 1);
                        // getActualMaximum(MONTH) is December, so the window ends on the last day
                        // of the current year.
                        cal_date_n.set(Calendar.MONTH, cal_date_n.getActualMaximum(Calendar.MONTH));
                        cal_date_n.set(Calendar.DAY_OF_MONTH, cal_date_n.getActualMaximum(Calendar.DAY_OF_MONTH));
                    }
                    // One statistics query per category, over the window computed above and the
                    // configured period type.
                    res = StatsDb.getInstance().user_products_period(Const.ord_usr_id, Strings.convertDateJavaToEN(cal_date_n_min.getTime()), Strings.convertDateJavaToEN(cal_date_n.getTime()), objs, prd_cat.getAsInteger("id"), true, null, true);
                    if (res != null && res.size() > 0) {
                        for (int p = 0; p < res.size() && !isCancelled(); p++) {
                            FdvContentValues r = res.get(p);
                            // Records every key with history; the map value is the product id, and
                            // it later drives both the "ids" filter and the row expansion.
                            String keyline = r.getAsInteger("prd_id") + "-" + r.getAsInteger("col_id");
                            if (!prds.containsKey(keyline)) {
                                prds.put(keyline, r.getAsInteger("prd_id"));
                            }
                            if (Const.DISPLAY.getCadencierPeriod().equals("month")) {
                                // Calendar months are 0-based, hence the +1. For a date in May,
                                // March rows go to n-2, May rows to n and April rows to n-1.
                                if (r.getAsInteger("month") == (cal_date_n_min.get(Calendar.MONTH) + 1)) { //n-2
                                    qte_n_2.put(keyline, r.getAsDouble("qte"));
                                } else if (r.getAsInteger("month") == (cal_date_n.get(Calendar.MONTH) + 1)) { //n
                                    qte_n.put(keyline, r.getAsDouble("qte"));
                                } else {
                                    qte_n_1.put(keyline, r.getAsDouble("qte")); //n-1
                                }
                            } else if (Const.DISPLAY.getCadencierPeriod().equals("twomonth")) {
                                // n-2 holds the window's first two months (m_1, m_2), n its last
                                // two (m__1, m__2), and every other month goes to n-1, with
                                // quantities summed. The calendars are shifted and restored to
                                // read the neighbouring months. The end day is reset because
                                // stepping back and forth can clamp it: 31 May becomes 30 April
                                // and then 30 May.
                                int m_1 = cal_date_n_min.get(Calendar.MONTH);
                                cal_date_n_min.add(Calendar.MONTH, 1);
                                int m_2 = cal_date_n_min.get(Calendar.MONTH);
                                cal_date_n_min.add(Calendar.MONTH, -1);

                                int m__1 = cal_date_n.get(Calendar.MONTH);
                                cal_date_n.add(Calendar.MONTH, -1);
                                int m__2 = cal_date_n.get(Calendar.MONTH);
                                cal_date_n.add(Calendar.MONTH, 1);
                                cal_date_n.set(Calendar.DAY_OF_MONTH, cal_date_n.getActualMaximum(Calendar.DAY_OF_MONTH));

                                if (r.getAsInteger("month").equals(m_1 + 1) || r.getAsInteger("month").equals(m_2 + 1)) { //n-2
                                    if (qte_n_2.containsKey(keyline)) {
                                        qte_n_2.put(keyline, qte_n_2.get(keyline) + r.getAsDouble("qte"));
                                    } else {
                                        qte_n_2.put(keyline, r.getAsDouble("qte"));
                                    }
                                } else if (r.getAsInteger("month").equals(m__1 + 1) || r.getAsInteger("month").equals(m__2 + 1)) { //n
                                    if (qte_n.containsKey(keyline)) {
                                        qte_n.put(keyline, qte_n.get(keyline) + r.getAsDouble("qte"));
                                    } else {
                                        qte_n.put(keyline, r.getAsDouble("qte"));
                                    }
                                } else { //n-1
                                    if (qte_n_1.containsKey(keyline)) {
                                        qte_n_1.put(keyline, qte_n_1.get(keyline) + r.getAsDouble("qte"));
                                    } else {
                                        qte_n_1.put(keyline, r.getAsDouble("qte"));
                                    }
                                }
                            } else if (Const.DISPLAY.getCadencierPeriod().equals("week")) {
                                // The statistics week number is compared with Calendar's
                                // WEEK_OF_YEAR minus one, for the window's start week and end
                                // week.
                                if (r.getAsInteger("week").equals(cal_date_n_min.get(Calendar.WEEK_OF_YEAR) - 1)) { //n-2
                                    qte_n_2.put(keyline, r.getAsDouble("qte"));
                                } else if (r.getAsInteger("week").equals(cal_date_n.get(Calendar.WEEK_OF_YEAR) - 1)) { //n
                                    qte_n.put(keyline, r.getAsDouble("qte"));
                                } else {
                                    qte_n_1.put(keyline, r.getAsDouble("qte")); //n-1
                                }
                            } else if (Const.DISPLAY.getCadencierPeriod().equals("year")) {
                                // The start year goes to n-2, the current year to n and the year
                                // between to n-1.
                                if (r.getAsInteger("year").equals(cal_date_n_min.get(Calendar.YEAR))) { //n-2
                                    qte_n_2.put(keyline, r.getAsDouble("qte"));
                                } else if (r.getAsInteger("year").equals(cal_date_n.get(Calendar.YEAR))) { //n
                                    qte_n.put(keyline, r.getAsDouble("qte"));
                                } else {
                                    qte_n_1.put(keyline, r.getAsDouble("qte")); //n-1
                                }
                            }
                        }
                    }

                    // When fdv_cadencier_include_bl is on, products delivered in the window are
                    // added under colisage 0, so they become candidates without any period
                    // quantities.
                    if (ConfigDb.getBoolean("fdv_cadencier_include_bl", false)) {
                        List<FdvContentValues> bls_delivred = StatsDb.getInstance().user_bl_delivred(Const.ord_usr_id, 0, null, Strings.convertDateJavaToEN(cal_date_n_min.getTime()), Strings.convertDateJavaToEN(cal_date_n.getTime()));
                        for (FdvContentValues bl_delivred : bls_delivred) {
                            String keyline = bl_delivred.getAsInteger("prd_id") + "-" + 0;
                            if (!prds.containsKey(keyline)) {
                                prds.put(keyline, bl_delivred.getAsInteger("prd_id"));
                            }
                        }
                    }

                    // Products are queried only when the category has statistics or when all
                    // products is on, so a category with delivery-note products alone is skipped
                    // otherwise.
                    if ((res != null && res.size() > 0) || show_all_products) {
                        Bundle optsProduct = new Bundle();
                        // When fdv_cadencier_prd_publish is set to false, that false is passed;
                        // otherwise the catalog display setting decides.
                        if (!ConfigDb.getBoolean("fdv_cadencier_prd_publish", true)) {
                            optsProduct.putBoolean("publish", ConfigDb.getBoolean("fdv_cadencier_prd_publish", true));
                        } else {
                            optsProduct.putBoolean("publish", Const.DISPLAY.catalog_prd_publish);
                        }
                        optsProduct.putInt("cat", prd_cat.getAsInteger("id"));
                        optsProduct.putBoolean("catchilds", true);
                        optsProduct.putBoolean("childs", true);
                        if (!show_ref.equals("")) optsProduct.putString("search", show_ref);
                        if (show_only_promo) optsProduct.putBoolean("promo", true);
                        // The product query is limited to the keys with history unless all
                        // products is on and a search text is present. With all products on and an
                        // empty search it is still limited.
                        if (!show_all_products || show_ref.equals("")) {
                            optsProduct.putIntegerArrayList("ids", new ArrayList<>(prds.values()));
                            optsProduct.putString("sort", "pertinence");
                        }
                        // Only-selected replaces the ids with the order's and the edited products.
                        if (show_only_selected) {
                            optsProduct.putIntegerArrayList("ids", product_select_ids);
                            optsProduct.putString("sort", "pertinence");
                        }
                        // A chosen sort code replaces "pertinence".
                        if (sort_filter != null && !sort_filter.trim().equals("")) {
                            optsProduct.putString("sort", sort_filter);
                        }
                        optsProduct.putBoolean("include_sleeping", ConfigDb.getBoolean("fdv_cadencier_prd_sleeping", false));
                        Cursor cursor_prd = ProductsDb.getInstance().get(optsProduct);
                        // A category whose product query returns nothing adds no group.
                        if (cursor_prd.getCount() == 0) {
                            cursor_prd.close();
                            continue;
                        } else {
                            List<Integer> prd_ids_cat = new ArrayList<>();
                            while (cursor_prd.moveToNext()) {
                                // A fresh row object per product id replaces the one stored for
                                // that id by an earlier load or category.
                                products.put(cursor_prd.getInt(cursor_prd.getColumnIndex("id")), CursorDb.toFdvContentValues(cursor_prd));
                                prd_ids_cat.add(cursor_prd.getInt(cursor_prd.getColumnIndex("id")));
                                // When the last-delivery column is configured, the last delivery
                                // is fetched with one query per product.
                                if (cols.contains("bl_last_qte")) {
                                    FdvContentValues last_bl = StatsDb.getInstance().user_bl_last(Const.ord_usr_id, cursor_prd.getInt(cursor_prd.getColumnIndex("id")));
                                    if (last_bl != null) {
                                        FdvContentValues p = products.get(cursor_prd.getInt(cursor_prd.getColumnIndex("id")));
                                        p.put("qte_last_bl", last_bl.getAsDouble("qte"));
                                        p.put("date_last_bl", last_bl.getAsString("date"));
                                    }
                                }
                            }
                            cursor_prd.close();

                            // Each configured delivery column gets its own window, separate from
                            // the statistics window. For a date in May, month: n_2 is March, n_1
                            // April, n May. Twomonth: n_2 is December–January, n_1 February–March,
                            // n April–May. Week: Monday to Sunday of the week two back, one back
                            // or the current one. Year: the whole year two back, one back or the
                            // current one.
                            for (String col_bl : new ArrayList<String>() {{
                                add("bl_qte_n_2");
                                add("bl_qte_n_1");
                                add("bl_qte_n");
                            }}) {
                                if (cols.contains(col_bl)) {
                                    Calendar cal_date_n_min_bl = Calendar.getInstance(Locale.getDefault());
                                    cal_date_n_min_bl.setTime(new Date());
                                    // The window runs from 00:00:01 on the first day to 23:59:59
                                    // on the last.
                                    cal_date_n_min_bl.set(Calendar.HOUR_OF_DAY, 0);
                                    cal_date_n_min_bl.set(Calendar.MINUTE, 0);
                                    cal_date_n_min_bl.set(Calendar.SECOND, 1);

                                    Calendar cal_date_n_bl = Calendar.getInstance(Locale.getDefault());
                                    cal_date_n_bl.setTime(new Date());
                                    cal_date_n_bl.set(Calendar.HOUR_OF_DAY, 23);
                                    cal_date_n_bl.set(Calendar.MINUTE, 59);
                                    cal_date_n_bl.set(Calendar.SECOND, 59);

                                    if (Const.DISPLAY.getCadencierPeriod().equals("month")) {
                                        if (col_bl.equals("bl_qte_n_2")) {
                                            cal_date_n_min_bl.add(Calendar.MONTH, -2);
                                            cal_date_n_min_bl.set(Calendar.DAY_OF_MONTH, 1);
                                            cal_date_n_bl.add(Calendar.MONTH, -2);
                                            cal_date_n_bl.set(Calendar.DAY_OF_MONTH, cal_date_n_bl.getActualMaximum(Calendar.DAY_OF_MONTH));
                                        } else if (col_bl.equals("bl_qte_n_1")) {
                                            cal_date_n_min_bl.add(Calendar.MONTH, -1);
                                            cal_date_n_min_bl.set(Calendar.DAY_OF_MONTH, 1);
                                            cal_date_n_bl.add(Calendar.MONTH, -1);
                                            cal_date_n_bl.set(Calendar.DAY_OF_MONTH, cal_date_n_bl.getActualMaximum(Calendar.DAY_OF_MONTH));
                                        } else if (col_bl.equals("bl_qte_n")) {
                                            cal_date_n_min_bl.set(Calendar.DAY_OF_MONTH, 1);
                                            cal_date_n_bl.set(Calendar.DAY_OF_MONTH, cal_date_n_bl.getActualMaximum(Calendar.DAY_OF_MONTH));
                                        }
                                    } else if (Const.DISPLAY.getCadencierPeriod().equals("twomonth")) {
                                        if (col_bl.equals("bl_qte_n_2")) {
                                            cal_date_n_min_bl.add(Calendar.MONTH, -5);
                                            cal_date_n_min_bl.set(Calendar.DAY_OF_MONTH, 1);
                                            cal_date_n_bl.add(Calendar.MONTH, -4);
                                            cal_date_n_bl.set(Calendar.DAY_OF_MONTH, cal_date_n_bl.getActualMaximum(Calendar.DAY_OF_MONTH));
                                        } else if (col_bl.equals("bl_qte_n_1")) {
                                            cal_date_n_min_bl.add(Calendar.MONTH, -3);
                                            cal_date_n_min_bl.set(Calendar.DAY_OF_MONTH, 1);
                                            cal_date_n_bl.add(Calendar.MONTH, -2);
                                            cal_date_n_bl.set(Calendar.DAY_OF_MONTH, cal_date_n_bl.getActualMaximum(Calendar.DAY_OF_MONTH));
                                        } else if (col_bl.equals("bl_qte_n")) {
                                            cal_date_n_min_bl.add(Calendar.MONTH, -1);
                                            cal_date_n_min_bl.set(Calendar.DAY_OF_MONTH, 1);
                                            cal_date_n_bl.set(Calendar.DAY_OF_MONTH, cal_date_n_bl.getActualMaximum(Calendar.DAY_OF_MONTH));
                                        }
                                    } else if (Const.DISPLAY.getCadencierPeriod().equals("week")) {
                                        cal_date_n_min_bl.setFirstDayOfWeek(Calendar.MONDAY);
                                        cal_date_n_bl.setFirstDayOfWeek(Calendar.MONDAY);
                                        if (col_bl.equals("bl_qte_n_2")) {
                                            cal_date_n_min_bl.add(Calendar.WEEK_OF_MONTH, -2);
                                            cal_date_n_min_bl.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                                            cal_date_n_bl.add(Calendar.WEEK_OF_MONTH, -2);
                                            cal_date_n_bl.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                                        } else if (col_bl.equals("bl_qte_n_1")) {
                                            cal_date_n_min_bl.add(Calendar.WEEK_OF_MONTH, -1);
                                            cal_date_n_min_bl.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                                            cal_date_n_bl.add(Calendar.WEEK_OF_MONTH, -1);
                                            cal_date_n_bl.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                                        } else if (col_bl.equals("bl_qte_n")) {
                                            cal_date_n_min_bl.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                                            cal_date_n_bl.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                                        }
                                    } else if (Const.DISPLAY.getCadencierPeriod().equals("year")) {
                                        if (col_bl.equals("bl_qte_n_2")) {
                                            cal_date_n_min_bl.add(Calendar.YEAR, -2);
                                            cal_date_n_min_bl.set(Calendar.DAY_OF_YEAR, 1);
                                            cal_date_n_bl.add(Calendar.YEAR, -2);
                                            cal_date_n_bl.set(Calendar.DAY_OF_YEAR, cal_date_n_bl.getActualMaximum(Calendar.DAY_OF_YEAR));
                                        } else if (col_bl.equals("bl_qte_n_1")) {
                                            cal_date_n_min_bl.add(Calendar.YEAR, -1);
                                            cal_date_n_min_bl.set(Calendar.DAY_OF_YEAR, 1);
                                            cal_date_n_bl.add(Calendar.YEAR, -1);
                                            cal_date_n_bl.set(Calendar.DAY_OF_YEAR, cal_date_n_bl.getActualMaximum(Calendar.DAY_OF_YEAR));
                                        } else if (col_bl.equals("bl_qte_n")) {
                                            cal_date_n_min_bl.set(Calendar.DAY_OF_YEAR, 1);
                                            cal_date_n_bl.set(Calendar.DAY_OF_YEAR, cal_date_n_bl.getActualMaximum(Calendar.DAY_OF_YEAR));
                                        }
                                    }
                                    List<FdvContentValues> bl_products_delivred = StatsDb.getInstance().user_bl_delivred(Const.ord_usr_id, 0, prd_ids_cat, Strings.convertDateJavaToEN(cal_date_n_min_bl.getTime()), Strings.convertDateJavaToEN(cal_date_n_bl.getTime()));
                                    for (FdvContentValues r : bl_products_delivred) {
                                        FdvContentValues p = products.get(r.getAsInteger("prd_id"));
                                        // A null delivered amount is stored as 0 so the column
                                        // shows zero.
                                        if (r.getAsDouble("delivred") != null) {
                                            p.put(col_bl, r.getAsDouble("delivred"));
                                        } else {
                                            p.put(col_bl, 0D);
                                        }
                                    }
                                }
                            }


                            // Stops the category loop entirely when cancelled, leaving the groups
                            // built so far.
                            if (isCancelled()) break;
                            List<FdvContentValues> prds_lst = new ArrayList<>();
                            for (Integer prd : prd_ids_cat) {
                                if (isCancelled()) break;
                                FdvContentValues row_prd = products.get(prd);
                                // Base row: colisage 0, period quantities 0, and defaults for the
                                // extra columns that are missing, so setColInfo finds every key it
                                // reads.
                                row_prd.put("prd_id", prd);
                                row_prd.put("col_id", 0);
                                row_prd.put("n_2", 0);
                                row_prd.put("n_1", 0);
                                row_prd.put("n", 0);
                                if (!row_prd.containsKey("last_price_sell")) row_prd.put("last_price_sell", 0);
                                if (!row_prd.containsKey("date_last_bl")) row_prd.put("date_last_bl", "");
                                if (!row_prd.containsKey("qte_last_bl")) row_prd.putNull("qte_last_bl");
                                if (!row_prd.containsKey("bl_qte_n_2")) row_prd.put("bl_qte_n_2", 0D);
                                if (!row_prd.containsKey("bl_qte_n_1")) row_prd.put("bl_qte_n_1", 0D);
                                if (!row_prd.containsKey("bl_qte_n")) row_prd.put("bl_qte_n", 0D);

                                Boolean show_line = false;

                                // Expands the product into one row per key with history, each a
                                // clone carrying its colisage and its three period quantities.
                                // prds_abook stops a key from being added twice within this
                                // category, and only-selected skips keys without a chosen
                                // quantity.
                                if ((!show_all_products || show_ref.equals("")) && prds != null) {
                                    for (Map.Entry<String, Integer> entry : prds.entrySet()) {
                                        if (entry.getValue().equals(prd)) {
                                            String key = entry.getKey();
                                            if (prds_abook.contains(key)) continue;

                                            if (show_only_selected && !product_select_qte.keySet().contains(key))
                                                continue;

                                            FdvContentValues row = row_prd.clone();
                                            // The colisage id is taken from the key's suffix and
                                            // stored as a string. Example: key "12-3" gives "3".
                                            row.put("col_id", key.replace(prd.toString() + "-", ""));
                                            row.put("n_2", (qte_n_2.containsKey(key)) ? qte_n_2.get(key) : 0);
                                            row.put("n_1", (qte_n_1.containsKey(key)) ? qte_n_1.get(key) : 0);
                                            row.put("n", (qte_n.containsKey(key)) ? qte_n.get(key) : 0);

                                            prds_lst.add(row);
                                            // prd_ids gathers every listed product for the batched
                                            // price and last-order lookups done after the loop.
                                            prd_ids.add(prd);
                                            show_line = true;
                                            prds_abook.add(key);
                                        }
                                    }
                                }

                                // The base colisage-0 row is added when only-selected produced no
                                // row for the product, or in the all-products search mode.
                                if ((!show_line && show_only_selected) || (show_all_products && !show_ref.equals(""))) {
                                    prds_lst.add(row_prd);
                                }
                            }

                            // Empty categories add no group; the category name is the group key,
                            // so a later category with the same name replaces the earlier group.
                            if (prds_lst.size() > 0) {
                                total += prds_lst.size();
                                data.put(prd_cat.getAsString("name"), prds_lst);
                            }
                        }
                    }
                }

                List<FdvContentValues> last_prd = new ArrayList<>();
                // The last orders are fetched once for all listed products, and only when the
                // last-price column or the apply-last-price option needs them.
                if (cols.contains("price_last_sell") || ConfigDb.getBoolean("fdv_cadencier_apply_last_price", false)) {
                    last_prd = StatsDb.getInstance().user_orders_last(Const.ord_usr_id, prd_ids);
                }
                PricesDb.getInstance().get(prd_ids, Const.ord_usr_id, 1.0, 0, Const.DISPLAY.is_ttc());
                if (cols.contains("price_base")) {
                    PricesDb.getInstance().get(prd_ids, 0, 1.0, 0, Const.DISPLAY.is_ttc());
                }
                // When a last order exists for the row's product, price is the PricesDb price and
                // last_price_sell the last order price. When the apply-last-price option is on,
                // that order's HT price is above zero, and either negotiate-first is off or the
                // product is not negotiated, price becomes the last order price. Example: last HT
                // 4.5, option on, negotiate-first off gives price 4.5.
                for (List<FdvContentValues> entry : data.values()) {
                    for (FdvContentValues row : entry) {
                        Boolean found_last_prd = false;
                        if (last_prd != null && last_prd.size() > 0) {
                            for (FdvContentValues last : last_prd) {
                                if (row.getAsInteger("prd_id").equals(last.getAsInteger("prd_id"))) {
                                    row.put("price", PricesDb.getInstance().get(row.getAsInteger("prd_id"), Const.ord_usr_id, 1.0, row.getAsInteger("col_id"), Const.DISPLAY.is_ttc()));
                                    if (Const.DISPLAY.is_ttc()) {
                                        row.put("last_price_sell", last.getAsDouble("prd_price_ttc"));
                                    } else {
                                        row.put("last_price_sell", last.getAsDouble("prd_price_ht"));
                                    }

                                    if (ConfigDb.getBoolean("fdv_cadencier_apply_last_price", false) &&
                                            (
                                                    last.getAsDouble("prd_price_ht") > 0 &&
                                                            (!ConfigDb.getBoolean("fdv_cadencier_price_negociate_first", false) ||
                                                                    !PricesDb.getInstance().prd_is_negotiate(Const.ord_usr_id, row.getAsInteger("prd_id")))
                                            )) {
                                        if (Const.DISPLAY.is_ttc()) {
                                            row.put("price", last.getAsDouble("prd_price_ttc"));
                                        } else {
                                            row.put("price", last.getAsDouble("prd_price_ht"));
                                        }
                                    }
                                    found_last_prd = true;
                                }
                            }
                        }
                        // Rows with no matching last order get the PricesDb price for quantity 1
                        // and their colisage.
                        if (last_prd == null || last_prd.size() <= 0 || !found_last_prd) {
                            row.put("price", PricesDb.getInstance().get(row.getAsInteger("prd_id"), Const.ord_usr_id, 1.0, row.getAsInteger("col_id"), Const.DISPLAY.is_ttc()));
                        }

                        // The base price uses customer id 0, the same as the panel's public price.
                        if (cols.contains("price_base")) {
                            row.put("price_base", PricesDb.getInstance().get(row.getAsInteger("prd_id"), 0, 1.0, row.getAsInteger("col_id"), Const.DISPLAY.is_ttc()));
                        }
                    }
                }
                return true;
            }

            // Reached when no categories were found; data stays empty and the empty message is
            // shown.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task leaves the screen to the task that replaced it.
            if (isCancelled()) return;
            loader.setVisibility(View.GONE);

            if (data.size() == 0) {
                list_empty.setVisibility(View.VISIBLE);
                list.setVisibility(View.GONE);
            } else {
                list_empty.setVisibility(View.GONE);
                list.setVisibility(View.VISIBLE);
                adapter.setData(data);
                // Collapses and then expands each group, so every category shows open after new
                // data.
                for (int i = 0; i < data.size(); i++) {
                    list.collapseGroup(i);
                    list.expandGroup(i);
                }

            }
            // From here on, spinner changes reload the list.
            first_loading_finish = true;
        }
    }
}
