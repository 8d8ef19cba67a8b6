/*
 * Shows a product catalog for one category, or for the new, promotion or clearance views, as a
 * scrolling grid. The grid has subcategory rows, filter chips, a sort spinner and a product count
 * as headers. onCreateView reads the arguments to choose the category and mode, sets the
 * breadcrumb and menu keys, and may queue parent fragments; init builds the headers and listeners
 * once, when the fragment is shown. Products load in two stages: productsLoad collects the
 * matching ids in the background, then hands a page of ids to ProductsAsyncTask, whose callback
 * appends rows to the adapter. Filter, sort and list-type changes restart loading with a reset,
 * and scrolling requests only ids near the visible rows that are not yet loaded.
 */
package com.raltedor.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.raltedor.MainApplication;
import com.raltedor.R;
import com.raltedor.components.FragmentsSupervisor;
import com.raltedor.components.adapters.ProductIdsAdapter;
import com.raltedor.components.asynctask.ProductsAsyncTask;
import com.raltedor.components.display.HeaderGridView;
import com.raltedor.includes.Const;
import com.raltedor.includes.catalog.CategoriesDb;
import com.raltedor.includes.catalog.ProductsDb;
import com.raltedor.includes.catalog.prd.PrdBrandsDb;
import com.raltedor.includes.other.ConfigDb;
import com.raltedor.includes.tools.CursorDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.ToolsRes;
import com.raltedor.views.FilterView;
import com.raltedor.views.LinearLayoutFloating;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class CatalogFragment extends ParentFragment {
    /**
     * Read when the fragment object is constructed, so Const.main_activity must already be set by
     * then; the chosen sort key is kept here under "catalog_sort_filter".
     */
    protected SharedPreferences pref = Const.main_activity.getApplicationContext().getSharedPreferences("preference", Context.MODE_PRIVATE);

    CoordinatorLayout coordinator;
    RelativeLayout loader;
    LayoutInflater inflater;
    /**
     * Set when a returned page is shorter than PAGE_LIMIT and cleared when a reset load rebuilds
     * the adapter.
     */
    Boolean list_end = false;
    private LinearLayout layout;
    private LinearLayoutFloating content_filter;
    private LinearLayout categories_list;
    private TextView grid_count;
    private ProductIdsAdapter productsAdapter;
    FloatingActionButton button_to_top;
    /**
     * The productsLoad most recently started; a new load cancels it in onPreExecute, and it is
     * cleared once a page of rows has been applied.
     */
    private productsLoad currentLoad = null;

    /**
     * Replaced in onCreateView by the configured "cat_root" category unless the arguments carry an
     * "id".
     */
    private Integer cat_id = 0;
    private Boolean is_new = false;
    private Boolean is_promo = false;
    private Boolean is_destockage = false;
    private Boolean is_init = false;
    /**
     * Ids of the brands ticked in the brand dialog, passed to the product query as "brds_id";
     * empty when no brand is ticked.
     */
    private ArrayList<Integer> brds_id = new ArrayList<>();
    private String sort_filter;
    boolean catalog_in_stock = false;
    boolean catalog_have_img = false;

    /**
     * Ordered ids of every product matching the current filters, rebuilt on a reset or when empty;
     * pages, scroll requests and the product screen all take ids from it.
     */
    private ArrayList<Integer> prds_id = new ArrayList<>();
    /**
     * Sort keys indexed like the spinner positions; the spinner labels come from
     * R.array.products_filters, so both must list the same sorts in the same order.
     */
    String[] filter_array;

    /**
     * "2" is the first of the menu keys this fragment adds to menu_select; onCreateView adds more
     * for the mode and category.
     */
    public CatalogFragment(){
        menu_select.add("2");
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle extras) {
        this.inflater = inflater;
        // The saved sort is restored before the spinner is built, with "pertinence" (index 0) as
        // the default.
        sort_filter = pref.getString("catalog_sort_filter", "pertinence");

        filter_array = new String[9];
        filter_array[0] = "pertinence";
        filter_array[1] = "name-asc";
        filter_array[2] = "name-desc";
        filter_array[3] = "ref-asc";
        filter_array[4] = "ref-desc";
        filter_array[5] = "price-asc";
        filter_array[6] = "price-desc";
        filter_array[7] = "selled-asc";
        filter_array[8] = "selled-desc";
        // Arguments must be set, since containsKey is called on them without a null check.
        Bundle extras_bundle = getArguments();
        cat_id = ConfigDb.getInt("cat_root");
        if (extras_bundle.containsKey("id")) {
            cat_id = extras_bundle.getInt("id");
        }
        if (extras_bundle.containsKey("new") && extras_bundle.getBoolean("new")) {
            is_new = true;
        }
        if (extras_bundle.containsKey("promo") && extras_bundle.getBoolean("promo")) {
            is_promo = true;
        }
        if (extras_bundle.containsKey("destockage") && extras_bundle.getBoolean("destockage")) {
            is_destockage = true;
        }

        // In tree mode the category row is looked up and, when it has a qualifying parent, a
        // CatalogFragment for that parent is inserted before this one. The parent is also created
        // with "arbo", so each created fragment climbs one more level, e.g. category 40 under 12
        // queues 12, which then queues 12's parent.
        if (extras_bundle.containsKey("arbo") && extras_bundle.containsKey("id") && extras_bundle.getBoolean("arbo")) {
            Bundle b = new Bundle();
            b.putBoolean("publish", true);
            b.putInt("id", extras_bundle.getInt("id"));

            List<FdvContentValues> cat_parent = CategoriesDb.getInstance().get(b);
            if (cat_parent != null && cat_parent.size() > 0) {
                FdvContentValues cat_values = cat_parent.get(0);
                // A parent id of 0 passes only when "cat_root" is itself 0; any positive parent id
                // passes.
                if (cat_values.getAsInteger("parent_id") > 0 || cat_values.getAsInteger("parent_id") == ConfigDb.getInt("cat_root")) {
                    Bundle parent_extras = new Bundle();
                    parent_extras.putBoolean("arbo", true);
                    parent_extras.putInt("id", cat_values.getAsInteger("parent_id"));
                    FragmentsSupervisor.addBefore(this, CatalogFragment.class, parent_extras);
                }
            }
        }

        // The new, promotion and clearance titles apply only at the root category; is_new with
        // cat_id 15, for example, falls through to the branch that names category 15.
        if (is_new && cat_id == ConfigDb.getInt("cat_root")) {
            breadcrumb = ToolsRes.getString(R.string.news);
            menu_select.add("21");
        } else if (is_promo && cat_id == ConfigDb.getInt("cat_root")) {
            breadcrumb = ToolsRes.getString(R.string.promotions);
            menu_select.add("22");
        } else if (is_destockage && cat_id == ConfigDb.getInt("cat_root")) {
            breadcrumb = ToolsRes.getString(R.string.menu_prd_destock);
            menu_select.add("26");
        } else {
            if (cat_id.equals(ConfigDb.getInt("cat_root"))) {
                breadcrumb = ToolsRes.getString(R.string.catalog);
                menu_select.add("23");
            } else {
                // An unknown category id shows the error screen, and null is returned as the view,
                // so layout stays null and init does nothing later.
                FdvContentValues cat_values = CategoriesDb.getInstance().get_single(cat_id);
                if (cat_values == null) {
                    activity.getFragmentError();
                    return null;
                }
                breadcrumb = cat_values.getAsString("name");
                menu_select.add("23");
                // When parent_get returns an "id", the submenu key is built from it; otherwise
                // from this category, e.g. "23" + 57 gives "2357".
                Bundle p = CategoriesDb.getInstance().parent_get(cat_id, 0, true);
                if (p.containsKey("id")) {
                    menu_select.add("23" + String.valueOf(p.getInt("id")));
                } else {
                    menu_select.add("23" + cat_id);
                }
            }
        }

        activity.refreshBreadcrumb();
        layout = (LinearLayout) inflater.inflate(R.layout.fragment_catalog, container, false);
        // Only a fragment opened in front builds its content now; the others wait for onShow,
        // which calls the same guarded init.
        if (extras_bundle.containsKey("in_front") && extras_bundle.getBoolean("in_front")) {
            init();
        }
        return layout;
    }

    private void init() {
        // The guard makes init run at most once, and skips it when onCreateView returned early
        // without a layout.
        if (is_init == true || layout == null) {return;}
        is_init = true;
        list = (HeaderGridView) layout.findViewById(R.id.products_list);
        coordinator = (CoordinatorLayout) layout.findViewById(R.id.coordinator);
        loader = (RelativeLayout) layout.findViewById(R.id.loader);

        //liste des catégories
        LinearLayout filter_declencher = new LinearLayout(MainApplication.getAppContext());
        // filter_declencher is a horizontal row that gets filter chips at 0.6 weight and the sort
        // menu at 0.4, with zero widths so the weights share the space.
        LinearLayout.LayoutParams paramsA = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        categories_list = new LinearLayout(MainApplication.getAppContext());
        categories_list.setOrientation(LinearLayout.VERTICAL);
        categories_list.setLayoutParams(paramsA);

        // Subcategories are not loaded in the "new" view, so the later products_loader call from
        // categoriesLoad does not happen there; the load at the end of init covers it. Header
        // order is categories, then the filter row, then the count; only the first header is
        // selectable.
        if (is_new == false) {
            new categoriesLoad().execute();
        }
        ((HeaderGridView) list).addHeaderView(categories_list, null, true);

        content_filter = new LinearLayoutFloating(MainApplication.getAppContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.weight = 0.6f;
        content_filter.setLayoutParams(params);
        filter_declencher.addView(content_filter);
        new filtersLoad().execute();

        //Menu du tri
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        params2.weight = 0.4f;
        LinearLayout content_tri = (LinearLayout) inflater.inflate(R.layout.list_sort, null);
        content_tri.setLayoutParams(params2);
        // The filter row is added as a non-selectable header, so taps on it do not reach the item
        // click listener.
        filter_declencher.addView(content_tri);
        ((HeaderGridView) list).addHeaderView(filter_declencher, null, false);

        grid_count = new TextView(MainApplication.getAppContext());
        grid_count.setVisibility(TextView.GONE);
        grid_count.setTextColor(ToolsRes.getColor(R.color.txt_color));
        ((HeaderGridView) list).addHeaderView(grid_count, null, false);

        //Bouton vers le haut de la liste
        button_to_top = (FloatingActionButton) layout.findViewById(R.id.fab_to_top);
        // Jumps to the top at once and then asks for a smooth scroll to position 0.
        button_to_top.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                list.setSelection(0);
                list.smoothScrollToPosition(0);
            }
        });

        //action quand on clique sur un produit
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Taps on headers or rows without a product id tag are ignored.
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (view.getTag(R.string.TAG_PRD_ID) == null){return;}
                Bundle extras = new Bundle();
                // The whole id list is passed along with the tapped id and the category.
                extras.putIntegerArrayList("prds_id", prds_id);
                extras.putInt("id", (Integer) view.getTag(R.string.TAG_PRD_ID));
                extras.putInt("cat_id", cat_id);
                FragmentsSupervisor.add(ProductFragment.class, extras);
            }
        });

        // The spinner adapter uses the labels in R.array.products_filters, and the stored key is
        // turned back into a position through filter_array.
        Spinner spinner_sort = (Spinner) content_tri.findViewById(R.id.sort);
        ArrayAdapter<CharSequence> sortAdapter = ArrayAdapter.createFromResource(activity, R.array.products_filters, R.layout.primary_spinner);
        sortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_sort.setAdapter(sortAdapter);
        spinner_sort.setSelection(Arrays.asList(filter_array).indexOf(sort_filter), false);
        // Android can report an initial selection once the spinner is laid out, which starts
        // another reset load; products_loader cancels the one started by init, so only the newer
        // load runs.
        spinner_sort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                sort_filter = filter_array[(int) position];
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("catalog_sort_filter", sort_filter);
                editor.apply();

                products_loader(true, new ArrayList<Integer>());
                // The selected label shown in the spinner is rewritten as "Sort by : <label>"
                // using the localized prefix.
                if(view instanceof TextView){
                    final TextView textView=(TextView)view;
                    textView.setText(ToolsRes.getString(R.string.sort_by) + " : " + textView.getText());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Starts with an empty id list; each reset load replaces this adapter with a fresh one.
        productsAdapter = new ProductIdsAdapter(activity, new ArrayList<Integer>(), R.drawable.item_white, Const.get("list_type_catalog"));
        list.setAdapter(productsAdapter);

        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            // onScroll fires for many small moves, so work runs only when the first visible row
            // changes.
            private int last_firstVisibleItem = 0;
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (last_firstVisibleItem == firstVisibleItem) {
                    return;
                }
                last_firstVisibleItem = firstVisibleItem;

                // The button appears once the view has scrolled past the second row and hides
                // again near the top.
                if (button_to_top.getVisibility() == FloatingActionButton.GONE && firstVisibleItem > 1) {
                    button_to_top.show();
                } else if (button_to_top.getVisibility() == FloatingActionButton.VISIBLE && firstVisibleItem <= 1) {
                    button_to_top.hide();
                }

                // Requests ids in a window of 10 rows before the first visible row to 10 rows
                // after the last. For example, with firstVisibleItem 20 and visibleItemCount 6, i
                // runs from -10 to 15, so positions 9 to 34 are checked and clipped to
                // 0..totalItemCount-1. Only ids whose product data is not already loaded are
                // collected.
                ArrayList<Integer> ids = new ArrayList<Integer>();
                int cache_item = 10;
                for (int i=0 - cache_item; i < visibleItemCount + cache_item; i++) {
                    int visible_item = firstVisibleItem + i - 1;
                    if (visible_item < 0 || visible_item > (totalItemCount - 1)) {
                        continue;
                    }
                    int prd_id = (int) productsAdapter.getItemId(visible_item);
                    if (productsAdapter.getIdsLoaded().contains(prd_id) == false) {
                        ids.add(prd_id);
                    }
                }
                // An empty request is skipped; a non-empty one cancels any running load and
                // fetches just these ids without a reset.
                if (ids.size() > 0) {
                    products_loader(false, ids);
                }
            }
        });

        // Changing the list type reloads from scratch, and the vertical scroll offset read before
        // the reset is written back afterwards.
        initListType("catalog", content_tri, new ParentFragment.ListTypeInterface() {
            @Override
            public void onChange(Integer old_list_type, Integer new_list_type) {
                int pos = list.getScrollY();
                products_loader(true, new ArrayList<Integer>());
                list.setScrollY(pos);
            }
        });

        // The first reset load; it builds prds_id and shows the first page.
        products_loader(true, new ArrayList<Integer>());
    }

    @Override
    public void onShow() {
        init();
    }

    productsLoad productsLoad;
    /**
     * Only one productsLoad is kept: the previous one is cancelled before the new one starts.
     * reset true rebuilds the adapter and the id list, and an empty ids list means the first page.
     */
    public void products_loader(Boolean reset, ArrayList<Integer> ids) {
        if (productsLoad != null) {
            productsLoad.cancel(true);
        }
        productsLoad = new productsLoad(reset, ids);
        productsLoad.execute();
    }

    /**
     * First loading stage: builds the query bundle and the id list, then starts ProductsAsyncTask
     * with the ids of one page and receives its rows through the callback methods.
     */
    private class productsLoad extends AsyncTask<Void, Void, Boolean> implements ProductsAsyncTask.ProductsAsyncTaskInterface{
        Bundle b = new Bundle();
        ProductsAsyncTask productsAsyncTask;
        Boolean reset = false;
        ArrayList<Integer> prd_to_load;

        productsLoad(Boolean reset_p, ArrayList<Integer> prd_to_load_p) {
            reset = reset_p;
            prd_to_load = prd_to_load_p;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // currentLoad is cleared only when a page arrives, so this also stops a load whose
            // page request is still running.
            if (currentLoad != null) {
                currentLoad.cancel(true);
            }
            currentLoad = this;

            // A reset swaps in an empty adapter at once, so rows for the old filters or sort
            // disappear before the new ids are ready.
            if (reset) {
                productsAdapter = null;
                productsAdapter = new ProductIdsAdapter(activity, new ArrayList<Integer>(), R.drawable.item_white, Const.get("list_type_catalog"));
                list.setAdapter(productsAdapter);
                list_end = false;
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The query is built from the fields at run time, so a filter or sort change made
            // after scheduling is still used.
            if (catalog_in_stock) {
                b.putBoolean("have_stock", true);
            }
            if (catalog_have_img) {
                b.putBoolean("have_image", true);
            }
            if (is_new) {b.putBoolean("new", true);}
            if (is_promo) {b.putBoolean("promo", true);}
            if (is_destockage) {b.putBoolean("destockage", true);}
            b.putInt("cat", cat_id);
            b.putBoolean("catchilds", true);
            b.putBoolean("publish", Const.DISPLAY.catalog_prd_publish);
            b.putInt("usr", Const.ord_usr_id);
            b.putString("sort", sort_filter);
            b.putIntegerArrayList("brds_id", brds_id);
            // The full id list is rebuilt on a reset or when it is still empty. The "only_id"
            // query puts ids in cursor column 0, and the loop stops early once the task is
            // cancelled.
            if (reset || prds_id.size() == 0) {
                prd_to_load = new ArrayList<>();
                prds_id = new ArrayList<>();
                Bundle b_clone = (Bundle) b.clone();
                b_clone.putBoolean("only_id", true);
                Cursor cursor = ProductsDb.getInstance().get(b_clone);
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext() && !isCancelled()) {
                        prds_id.add(cursor.getInt(0));
                    }
                }
                cursor.close();
                // A partial id list is dropped so the next load rebuilds it.
                if (isCancelled()) {
                    prds_id = new ArrayList<>();
                    return false;
                }
                // The adapter receives the complete id list; the rows for each id are added later
                // by addData.
                productsAdapter.setPrdIds(prds_id);
            }
            // With no ids requested, the first page is taken from the head of the list: with a
            // limit of 20 and 45 matching ids, ids 0 to 19 are loaded; with 12 ids, all 12.
            if (prd_to_load.size() == 0) {
                prd_to_load.addAll(prds_id.subList(0, prds_id.size() < Const.PAGE_LIMIT ? prds_id.size() : Const.PAGE_LIMIT));
            }
            b.putIntegerArrayList("ids", prd_to_load);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (productsAsyncTask != null) {
                productsAsyncTask.cancel(true);
            }
            // Second stage: this object is passed as the callback, and the bundle now carries the
            // page ids under "ids" as well as the filters.
            productsAsyncTask = new ProductsAsyncTask(this, b, null);
            productsAsyncTask.execute();
        }

        @Override
        protected void onCancelled() {
            // A cancelled load also cancels its page request, so no rows from it reach the
            // adapter.
            if (productsAsyncTask != null) {
                productsAsyncTask.cancel(true);
            }
            super.onCancelled();
        }

        @Override
        public void onProductsAsyncTaskStart(Boolean isReset) {}

        @Override
        public void onProductsAsyncTaskComplete(Cursor products, int count, Boolean isEnd) {
            // Results of a load that has been cancelled meanwhile are dropped, so they are not
            // appended to a newer adapter.
            if (isCancelled()) {
                return;
            }
            // A page with fewer rows than PAGE_LIMIT marks the end of the list.
            if (products.getCount() < Const.PAGE_LIMIT) {
                list_end = true;
            }
            // Rows are converted to an array and appended to the adapter, then the grid is
            // redrawn.
            productsAdapter.addData(CursorDb.toArray(products));
            productsAdapter.notifyDataSetChanged();
            currentLoad = null;

            // The count shows the size of the whole id list, not of this page, and it is hidden
            // when the page is empty.
            if (products.getCount() > 0) {
                grid_count.setVisibility(TextView.VISIBLE);
                grid_count.setText(ToolsRes.getQuantityString(R.plurals.x_products, R.string.x_product_zero, prds_id.size()));
            } else {
                grid_count.setVisibility(TextView.GONE);
            }
            // The first completed page swaps the loading view for the content.
            loader.setVisibility(RelativeLayout.GONE);
            coordinator.setVisibility(CoordinatorLayout.VISIBLE);
        }
    };

    private class categoriesLoad extends AsyncTask<Void, Void, List<FdvContentValues>> {
        Bundle b = new Bundle();
        /**
         * Category id to the number of its products counted under the current catalog
         * restrictions; filled in the background and read when the rows are built.
         */
        @SuppressLint("UseSparseArrays") HashMap<Integer, Integer> cat_prd_count = new HashMap<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            cat_prd_count.clear();
        }

        @Override
        protected List<FdvContentValues> doInBackground(Void... params) {
            b.putBoolean("publish", Const.DISPLAY.catalog_prd_publish);
            b.putInt("parent", cat_id);

            List<FdvContentValues> list;
            // Promotion mode lists categories through get_for_promotions; otherwise the children
            // of cat_id are listed through "parent".
            if (is_promo) {
                list = CategoriesDb.getInstance().get_for_promotions(cat_id);
            } else {
                list = CategoriesDb.getInstance().get(b);
            }
            // Counts are computed only when catalog restrictions are configured and not in
            // clearance mode; each child category costs one id query, including its own child
            // categories and the promotion flag when set.
            if (list != null && list.size() > 0 && is_destockage == false && ConfigDb.getBoolean("use_catalog_restrictions")) {
                for (FdvContentValues cat_values : list) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("only_id", true);
                    bundle.putInt("cat", cat_values.getAsInteger("id"));
                    bundle.putBoolean("catchilds", true);
                    bundle.putBoolean("publish", Const.DISPLAY.catalog_prd_publish);
                    bundle.putInt("usr", Const.ord_usr_id);
                    if (is_promo) bundle.putBoolean("promo", true);

                    Cursor products = ProductsDb.getInstance().get(bundle);
                    cat_prd_count.put(cat_values.getAsInteger("id"), products.getCount());
                    products.close();
                }
            }
            return list;
        }

        @Override
        protected void onPostExecute(List<FdvContentValues> list) {
            // With no category list, nothing is drawn and no product load is started from here.
            if (list == null) {
                return;
            }

            // At the root in plain mode, shortcut rows come before the categories: News always,
            // Promotions only when has_promotions reports any, and Clearance unless
            // "hide_prd_sleeping" is set.
            if ((cat_id == 0 || cat_id == ConfigDb.getInt("cat_root")) && !is_promo && !is_new && !is_destockage) {
                //Nouveautées
                View view = inflater.inflate(R.layout.listview_categories, null);
                ((TextView) view.findViewById(R.id.cat_name)).setText(R.string.news);
                ((TextView) view.findViewById(R.id.cat_products)).setVisibility(View.GONE);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("new", true);
                        FragmentsSupervisor.add(CatalogFragment.class, bundle);
                    }
                });
                categories_list.addView(view);

                //Promotions
                if (ProductsDb.getInstance().has_promotions()) {
                    // Each shortcut row opens a new CatalogFragment with just its mode flag, so
                    // the new screen falls back to the root category.
                    view = inflater.inflate(R.layout.listview_categories, null);
                    ((TextView) view.findViewById(R.id.cat_name)).setText(R.string.promotions);
                    ((TextView) view.findViewById(R.id.cat_products)).setVisibility(View.GONE);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("promo", true);
                            FragmentsSupervisor.add(CatalogFragment.class, bundle);
                        }
                    });
                    categories_list.addView(view);
                }

                //Déstockage
                if (ConfigDb.getBoolean("hide_prd_sleeping") == false) {
                    // The clearance shortcut sets "destockage", which suppresses subcategory rows
                    // on the opened screen.
                    view = inflater.inflate(R.layout.listview_categories, null);
                    ((TextView) view.findViewById(R.id.cat_name)).setText(R.string.menu_prd_destock);
                    ((TextView) view.findViewById(R.id.cat_products)).setVisibility(View.GONE);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("destockage", true);
                            FragmentsSupervisor.add(CatalogFragment.class, bundle);
                        }
                    });
                    categories_list.addView(view);
                }
            }

            // Clearance mode shows no subcategory rows.
            if (is_destockage == false) {
                for (FdvContentValues cat_values : list) {
                    cat_values.translate(3);
                    final FdvContentValues cat = cat_values;
                    View view = inflater.inflate(R.layout.listview_categories, null);
                    // The category id is stored as the view tag and read back in the click
                    // handler.
                    view.setTag(cat.getAsInteger("id"));
                    ((TextView) view.findViewById(R.id.cat_name)).setText(cat.getAsString("name"));
                    // The restricted count computed in the background is preferred; otherwise the
                    // row's own "products" value is shown.
                    TextView product_count_view = (TextView) view.findViewById(R.id.cat_products);
                    if (cat_prd_count.size() > 0 && cat_prd_count.containsKey(cat.getAsInteger("id"))) {
                        product_count_view.setText(String.valueOf(cat_prd_count.get(cat.getAsInteger("id"))));
                    } else {
                        product_count_view.setText(cat.getAsString("products"));
                    }
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Bundle bundle = new Bundle();
                            // The child screen keeps the current mode flags, so browsing inside
                            // promotions or new products stays in that mode.
                            bundle.putInt("id", (Integer) v.getTag());
                            bundle.putBoolean("promo", is_promo);
                            bundle.putBoolean("new", is_new);
                            bundle.putBoolean("destockage", is_destockage);
                            FragmentsSupervisor.add(CatalogFragment.class, bundle);
                        }
                    });
                    categories_list.addView(view);
                }
            }

            // Starts a load without a reset: it cancels any running load and, since no ids are
            // passed, asks for the first page; the id list is rebuilt only if it is still empty.
            products_loader(false, new ArrayList<Integer>());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // After a configuration change, both grid types reread their column count from resources;
        // other list types are left alone.
        if (list != null && Const.get("list_type_catalog") == Const.DISPLAY.grid) {
            list.setNumColumns(ToolsRes.getDim(R.integer.product_grid_column));
            list.invalidateViews();
        }
        if (list != null && Const.get("list_type_catalog") == Const.DISPLAY.grid_large) {
            list.setNumColumns(ToolsRes.getDim(R.integer.product_grid_large_column));
            list.invalidateViews();
        }
    }

    /**
     * Builds the filter chips: in stock, with pictures and brand. Brands are read in the
     * background, and all chips are placed into content_filter once loading ends; the brand chip
     * is left out when the category has no brands.
     */
    private class filtersLoad extends AsyncTask<Void, Void, Boolean> {
        FilterView stock_filter_view;
        FilterView picture_filter_view;
        FilterView brand_filter_view;
        FilterView view;
        List<FdvContentValues> brands;
        private ArrayList<FilterView> stateView = new ArrayList<FilterView>();

        /**
         * Both lists line up by index with brd_items and brd_items_ids; brd_selected holds the
         * committed ticks, and brd_selected_tmp holds dialog edits until they are confirmed.
         */
        ArrayList<Boolean> brd_selected = new ArrayList<>();
        ArrayList<Boolean> brd_selected_tmp = new ArrayList<>();

        ArrayList<Integer> brd_items_ids = new ArrayList<>();
        ArrayList<CharSequence> brd_items = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The chip starts in the current filter state; a click copies the chip's new state
            // into the flag and reloads with a reset.
            stock_filter_view = new FilterView(activity, ToolsRes.getString(R.string.in_stock), catalog_in_stock);
            stock_filter_view.addOnClickListener(new FilterView.OnClickListener() {
                @Override
                public void onClick(FilterView p) {
                    catalog_in_stock = p.isActive();
                    products_loader(true, new ArrayList<Integer>());
                }
            });
            stateView.add(stock_filter_view);

            picture_filter_view = new FilterView(activity, ToolsRes.getString(R.string.with_pictures), catalog_have_img);
            picture_filter_view.addOnClickListener(new FilterView.OnClickListener() {
                @Override
                public void onClick(FilterView p) {
                    catalog_have_img = p.isActive();
                    products_loader(true, new ArrayList<Integer>());
                }
            });
            stateView.add(picture_filter_view);

            // Copies the committed ticks into the working list, then shows a multi-choice dialog
            // of brand names checked from the committed ticks.
            final FilterView.OnClickListener onBrandClick = new FilterView.OnClickListener() {
                @Override
                public void onClick(final FilterView p) {
                    // The chip's index in stateView, used by the dialog buttons to set that chip's
                    // state.
                    final int position = stateView.indexOf(p);
                    brd_selected_tmp.clear();
                    brd_selected_tmp.addAll(brd_selected);

              AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Const.main_activity);
              dialogBuilder.setTitle(ToolsRes.getString(R.string.brand));

              final CharSequence[] brd_items_array = brd_items.toArray(new CharSequence[brd_items.size()]);
              // The checked array has the same length and order as brd_items, since both are
              // filled in the same loop.
              boolean[] checkedArray = new boolean[brd_selected.size()];
              for (int i = 0; i < brd_selected.size(); i++) {
                  checkedArray[i] = brd_selected.get(i).booleanValue();
              }

              dialogBuilder.setMultiChoiceItems(brd_items_array, checkedArray, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                  public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                      // Ticking only changes the working copy; nothing is applied until OK.
                      brd_selected_tmp.set(which, isChecked);
              }
                });
                        dialogBuilder.setPositiveButton(R.string.action_valid, new DialogInterface.OnClickListener() {
                    @Override
                           public void onClick(DialogInterface dialog, int which) {
                                // OK commits the ticks and rebuilds brds_id from the ticked
                                // indexes, e.g. brands with ids 4 and 9 ticked [false, true] give
                                // [9]. The chip is active only when at least one brand is ticked,
                                // then products reload with a reset.
                                brd_selected.clear();
                                brd_selected.addAll(brd_selected_tmp);
                                brds_id = new ArrayList<Integer>();
                                for (int i = 0; i < brd_items.size(); i++) {
                                    if (brd_selected.get(i).booleanValue()) {
                                        brds_id.add(brd_items_ids.get(i));
                                    }
                                }
                                if (brds_id.size() > 0) {
                                    stateView.get(position).setState(true);
                                } else {
                                    stateView.get(position).setState(false);
                                }
                                products_loader(true, new ArrayList<Integer>());
                            }
                        });
                        dialogBuilder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                                // Cancel discards the edits and resets the chip to match the
                                // brands already committed.
                                brd_selected_tmp.clear();
                                brd_selected_tmp.addAll(brd_selected);
                                if (brds_id.size() > 0) {
                                    stateView.get(position).setState(true);
                                } else {
                                    stateView.get(position).setState(false);
                                }
                            }
                        });
                        AlertDialog dialog = dialogBuilder.create();
                        dialog.show();
                    }
                };

            brand_filter_view = new FilterView(activity, ToolsRes.getString(R.string.brand), false);
            // With automatic toggling off, the brand chip changes state only when a dialog button
            // sets it.
            brand_filter_view.setAutoStateChange(false);
            brand_filter_view.addOnClickListener(onBrandClick);

            stateView.add(brand_filter_view);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Brands are read for this category, and those already in brds_id start ticked; ids,
            // names and ticks are appended together so their indexes match.
            Bundle b = new Bundle();
            b.putInt("cat", cat_id);
            b.putBoolean("publish", Const.DISPLAY.catalog_prd_publish);
            brands = PrdBrandsDb.getInstance().get(b);
            if (brands.size() > 0) {
                for (FdvContentValues brd : brands) {
                    brd.translate(5);
                    if (brds_id.contains(brd.getAsInteger("id"))) {
                        brd_selected.add(true);
                    } else {
                        brd_selected.add(false);
                    }

                    brd_items_ids.add(brd.getAsInteger("id"));
                    brd_items.add(brd.getAsString("name"));
                }
            }
            // The working copy starts equal to the committed ticks.
            brd_selected_tmp.addAll(brd_selected);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // Old chips are removed before the new ones are added, in the order stock, pictures,
            // brand.
            content_filter.removeAllViews();
            for (int i = 0; i < stateView.size(); i++) {
                if (stateView.get(i) != brand_filter_view || brands.size() > 0) {
                content_filter.addView(stateView.get(i));
            }
        }
    }
}
}
