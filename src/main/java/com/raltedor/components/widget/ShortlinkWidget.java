/*
 * Builds a dashboard widget of tappable tiles, each opening a fragment with preset arguments. Both
 * constructors fill shortlinks with every entry the current configuration allows, and fill
 * active_shortlinks with the default selection, before calling init. loadParams replaces that
 * default selection with the comma-separated ids saved under "active". show renders one tile per
 * active id that has a matching entry, in the order of active_shortlinks. show_edit lists a
 * checkbox per entry and saves the selection after each toggle, so the next show call renders the
 * new choice.
 */
package com.raltedor.components.widget;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltedor.MainApplication;
import com.raltedor.R;
import com.raltedor.components.FragmentsSupervisor;
import com.raltedor.fragments.CatalogFragment;
import com.raltedor.fragments.CatalogPaperFragment;
import com.raltedor.fragments.OrdModelsFragment;
import com.raltedor.fragments.OrderFragment;
import com.raltedor.fragments.OrdersFragment;
import com.raltedor.fragments.UserNewFragment;
import com.raltedor.fragments.UsersFragment;
import com.raltedor.fragments.UsersTourFragment;
import com.raltedor.includes.Const;
import com.raltedor.includes.catalog.ProductsDb;
import com.raltedor.includes.other.ConfigDb;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.Tools;
import com.raltedor.includes.tools.ToolsRes;
import com.raltedor.views.FdvCheckBox;
import com.raltedor.views.LinearLayoutFloating;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Widget of shortlinks
 */
public class ShortlinkWidget extends Widget {

    /**
     * Ids identifying each shortlink; they are the values held in active_shortlinks and persisted
     * by saveParams, so changing one makes saved selections point at a different entry or none.
     */
    protected static final int tag_new_devis = 100,
            tag_catalogue = 101,
            tag_catalogue_new = 103,
            tag_users_new = 102,
            tag_users_prospect = 104,
            tag_catalogue_promo = 106,
            tag_catalogue_paper = 107,
            tag_users_clients = 105,
            tag_orders = 108,
            tag_order_models = 110,
            tag_catalogue_destockage = 111,
            tag_users_reseller = 109,
            tag_user_tour = 112;

    /**
     * Entries available in this configuration, in the order show_edit lists them; optional entries
     * are absent when their condition is false at construction.
     */
    protected ArrayList<Shortlink> shortlinks;
    /**
     * Ids chosen for display, in display order; may contain ids with no entry in shortlinks, such
     * as tag_catalogue_promo when there are no promotions, which show then skips.
     */
    protected ArrayList<Integer> active_shortlinks;
    /**
     * Content area of the inflated widget layout, set in show.
     */
    protected LinearLayout content;

    /**
     * Shortlink entry shown in the widget
     */
    private class Shortlink {

        /**
         * Drawable resource shown as the tile icon.
         */
        int res_id;
        /**
         * One of the tag_ ids, matched against active_shortlinks and used as the checkbox tag in
         * show_edit.
         */
        int id;
        String name;
        /**
         * Fragment class opened through FragmentsSupervisor on tap, with params as its arguments.
         */
        Class fragment;
        Bundle params;

        public Shortlink(int id, String name, Class fragment, Bundle params, int res_id) {
            this.id = id;
            this.name = name;
            this.fragment = fragment;
            this.params = params;
            this.res_id = res_id;
        }

    }

    /**
     * Builds the entry list and default selection, then registers under the widget type name
     * alone.
     */
    public ShortlinkWidget() {
        shortlinks = new ArrayList<Shortlink>() {{

            // The first four entries share this empty bundle, so their fragments open with no
            // arguments.
            Bundle params = new Bundle();
            add(new Shortlink(tag_new_devis, ToolsRes.getString(R.string.action_new_order), OrderFragment.class, params, R.drawable.menu_order_new));
            add(new Shortlink(tag_order_models, ToolsRes.getString(R.string.action_model), OrdModelsFragment.class, params, R.drawable.menu_society));
            add(new Shortlink(tag_catalogue, ToolsRes.getString(R.string.catalog), CatalogFragment.class, params, R.drawable.menu_catalog));
            add(new Shortlink(tag_users_new, ToolsRes.getString(R.string.create_prospect), UserNewFragment.class, params, R.drawable.menu_prospect_new));

            params = new Bundle();
            // Customers are users of profiles 2 and 3, passed as a list under prf_ids.
            ArrayList<Integer> profiles = new ArrayList<>();
            profiles.add(2);
            profiles.add(3);
            params.putIntegerArrayList("prf_ids", profiles);
            add(new Shortlink(tag_users_clients, ToolsRes.getString(R.string.customers), UsersFragment.class, params, R.drawable.menu_client));

            params = new Bundle();
            // Prospects are requested with prf_id -1.
            params.putInt("prf_id", -1);
            add(new Shortlink(tag_users_prospect, ToolsRes.getString(R.string.prospects), UsersFragment.class, params, R.drawable.menu_prospect));

            params = new Bundle();
            params.putBoolean("new", true);
            add(new Shortlink(tag_catalogue_new, ToolsRes.getString(R.string.news), CatalogFragment.class, params, R.drawable.menu_new_product));

            // The promotions entry exists only when the product database reports promotions.
            if (ProductsDb.getInstance().has_promotions()) {
                params = new Bundle();
                params.putBoolean("promo", true);
                add(new Shortlink(tag_catalogue_promo, ToolsRes.getString(R.string.promotions), CatalogFragment.class, params, R.drawable.menu_catalog));
            }

            // The clearance entry is left out when the config flag hide_prd_sleeping is true.
            if (!ConfigDb.getBoolean("hide_prd_sleeping")) {
                params = new Bundle();
                params.putBoolean("destockage", true);
                add(new Shortlink(tag_catalogue_destockage, ToolsRes.getString(R.string.menu_prd_destock), CatalogFragment.class, params, R.drawable.menu_catalog));
            }

            // No new bundle is created here, so this entry and the orders entry get the bundle
            // params last held: the destockage bundle when that entry was added, otherwise the
            // promo bundle, otherwise the news bundle.
            if (Const.paper_catalog)
                add(new Shortlink(tag_catalogue_paper, ToolsRes.getString(R.string.paper_catalog), CatalogPaperFragment.class, params, R.drawable.menu_catalog));

            add(new Shortlink(tag_orders, ToolsRes.getString(R.string.orders), OrdersFragment.class, params, R.drawable.menu_orders));

            params = new Bundle();
            // Resellers are profile 4; the map entry below receives this same bundle.
            params.putInt("prf_id", 4);
            add(new Shortlink(tag_users_reseller, ToolsRes.getString(R.string.resellers), UsersFragment.class, params, R.drawable.menu_catalog_reseller));

            if (Const.YUTO)
                add(new Shortlink(tag_user_tour, ToolsRes.getString(R.string.map), UsersTourFragment.class, params, R.drawable.menu_map));
        }};

        // Default selection used until loadParams finds a saved list; tag_order_models and
        // tag_catalogue_destockage are not selected by default.
        active_shortlinks = new ArrayList<Integer>() {{
            add(tag_new_devis);
            add(tag_catalogue);
            add(tag_users_new);
            add(tag_catalogue_new);
            add(tag_users_prospect);
            add(tag_users_clients);
            add(tag_catalogue_promo);
            add(tag_catalogue_paper);
            add(tag_orders);
            add(tag_users_reseller);
            if (Const.YUTO) {
                add(tag_user_tour);
            }
        }};
        init("ShortlinkWidget");
    }

    /**
     * Builds the same lists as the no-argument constructor and differs only in passing alias to
     * init.
     */
    public ShortlinkWidget(String alias) {
        shortlinks = new ArrayList<Shortlink>() {{

            Bundle params = new Bundle();
            add(new Shortlink(tag_new_devis, ToolsRes.getString(R.string.action_new_order), OrderFragment.class, params, R.drawable.menu_order_new));
            add(new Shortlink(tag_order_models, ToolsRes.getString(R.string.action_model), OrdModelsFragment.class, params, R.drawable.menu_society));
            add(new Shortlink(tag_catalogue, ToolsRes.getString(R.string.catalog), CatalogFragment.class, params, R.drawable.menu_catalog));
            add(new Shortlink(tag_users_new, ToolsRes.getString(R.string.create_prospect), UserNewFragment.class, params, R.drawable.menu_prospect_new));

            params = new Bundle();
            ArrayList<Integer> profiles = new ArrayList<>();
            profiles.add(2);
            profiles.add(3);
            params.putIntegerArrayList("prf_ids", profiles);
            add(new Shortlink(tag_users_clients, ToolsRes.getString(R.string.customers), UsersFragment.class, params, R.drawable.menu_client));

            params = new Bundle();
            params.putInt("prf_id", -1);
            add(new Shortlink(tag_users_prospect, ToolsRes.getString(R.string.prospects), UsersFragment.class, params, R.drawable.menu_prospect));

            params = new Bundle();
            params.putBoolean("new", true);
            add(new Shortlink(tag_catalogue_new, ToolsRes.getString(R.string.news), CatalogFragment.class, params, R.drawable.menu_new_product));

            if (ProductsDb.getInstance().has_promotions()) {
                params = new Bundle();
                params.putBoolean("promo", true);
                add(new Shortlink(tag_catalogue_promo, ToolsRes.getString(R.string.promotions), CatalogFragment.class, params, R.drawable.menu_catalog));
            }

            if (!ConfigDb.getBoolean("hide_prd_sleeping")) {
                params = new Bundle();
                params.putBoolean("destockage", true);
                add(new Shortlink(tag_catalogue_destockage, ToolsRes.getString(R.string.menu_prd_destock), CatalogFragment.class, params, R.drawable.menu_catalog));
            }

            if (Const.paper_catalog)
                add(new Shortlink(tag_catalogue_paper, ToolsRes.getString(R.string.paper_catalog), CatalogPaperFragment.class, params, R.drawable.menu_catalog));

            add(new Shortlink(tag_orders, ToolsRes.getString(R.string.orders), OrdersFragment.class, params, R.drawable.menu_orders));

            params = new Bundle();
            params.putInt("prf_id", 4);
            add(new Shortlink(tag_users_reseller, ToolsRes.getString(R.string.resellers), UsersFragment.class, params, R.drawable.menu_catalog_reseller));

            if (Const.YUTO)
                add(new Shortlink(tag_user_tour, ToolsRes.getString(R.string.map), UsersTourFragment.class, params, R.drawable.menu_map));
        }};

        active_shortlinks = new ArrayList<Integer>() {{
            add(tag_new_devis);
            add(tag_catalogue);
            add(tag_users_new);
            add(tag_catalogue_new);
            add(tag_users_prospect);
            add(tag_users_clients);
            add(tag_catalogue_promo);
            add(tag_catalogue_paper);
            add(tag_orders);
            add(tag_users_reseller);
            if (Const.YUTO) {
                add(tag_user_tour);
            }
        }};
        init("ShortlinkWidget", alias);
    }

    @Override
    public void initialize() {
        this.name = ToolsRes.getString(R.string.widget_shortlink_name);
        this.description = ToolsRes.getString(R.string.widget_shortlink_desc);
    }

    @Override
    protected void loadParams() {
        // A saved name overrides the localized default.
        this.name = pref.getString("name", ToolsRes.getString(R.string.widget_shortlink_name));

        // An empty or missing value keeps the default selection; otherwise each comma-separated
        // entry must be an integer, since a non-numeric one throws NumberFormatException. Example:
        // "100,101,108" yields [100, 101, 108] in that order.
        String active = pref.getString("active", "");
        if (!active.equals("")) {
            String[] actives = active.split(",");
            if (actives.length > 0) {
                // Clearing first makes the saved list replace the defaults rather than extend
                // them.
                active_shortlinks.clear();
                for (int i = 0; i < actives.length; i++) {
                    active_shortlinks.add(Integer.parseInt(actives[i]));
                }
            }
        }
    }

    @Override
    public void saveParams() {
        super.saveParams();
        // Passing through a HashSet drops duplicate ids, but HashSet iteration order is
        // unspecified, so the saved string, and the tile order after the next load, may differ
        // from the current list order.
        ArrayList collection = new ArrayList<>(new HashSet(active_shortlinks));

        SharedPreferences.Editor editor = pref.edit();
        editor.putString("active", Strings.join(collection, ","));
        // commit writes synchronously, so the value is stored before this method returns.
        editor.commit();
    }

    @Override
    public LinearLayout show(LayoutInflater inflater) {
        // Inflated fresh on each call and kept in layout, which show_edit later searches for
        // content_more.
        layout = (LinearLayout) inflater.inflate(R.layout.widget, null, false);
        layout.setTag(R.string.TAG_INSTANCE, this);

        TextView title = (TextView) layout.findViewById(R.id.title);
        // The shared title bar is hidden, so the tiles alone fill the widget.
        title.setVisibility(View.GONE);

        content = (LinearLayout) layout.findViewById(R.id.content);
        content.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams params_shortlink_line = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Every tile goes into this single LinearLayoutFloating row.
        LinearLayoutFloating line = new LinearLayoutFloating(MainApplication.getAppContext());
        line.setLayoutParams(params_shortlink_line);
        content.addView(line);

        // The outer loop follows active_shortlinks, so tiles appear in the chosen order. The inner
        // loop finds the entry with that id and breaks after the first match. One tile is added
        // per occurrence of an id, and ids with no entry produce nothing.
        for (int i = 0; i < active_shortlinks.size(); i++) {
            for (int j = 0; j < shortlinks.size(); j++) {
                Shortlink shortlink = shortlinks.get(j);
                if (shortlink.id == active_shortlinks.get(i)) {
                    // The create-prospect tile is skipped when config fdv_can_create_user is
                    // false, which defaults to true; the break leaves the lookup without adding a
                    // tile.
                    if (shortlink.id == tag_users_new) {
                        if (!ConfigDb.getBoolean("fdv_can_create_user", true)) { //Hide user creation if disabled in config
                            break;
                        }
                    }

                    // Each tile is 105 dp wide, with a 50 dp icon above its label.
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(Tools.dip(105), ViewGroup.LayoutParams.WRAP_CONTENT);

                    LinearLayout l = new LinearLayout(MainApplication.getAppContext());
                    l.setOrientation(LinearLayout.VERTICAL);
                    l.setPadding(Tools.dip(5), Tools.dip(5), Tools.dip(5), Tools.dip(5));
                    l.setLayoutParams(params);
                    l.setBackgroundColor(MainApplication.getAppContext().getResources().getColor(R.color.box_background));
                    l.setGravity(Gravity.CENTER);

                    LinearLayout.LayoutParams param_icon = new LinearLayout.LayoutParams(Tools.dip(50), Tools.dip(50));
                    param_icon.gravity = Gravity.CENTER_HORIZONTAL;

                    ImageView icon = new ImageView(MainApplication.getAppContext());
                    icon.setImageResource(shortlink.res_id);
                    icon.setLayoutParams(param_icon);

                    LinearLayout.LayoutParams param_text = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    param_text.gravity = Gravity.CENTER_HORIZONTAL;

                    TextView name = new TextView(MainApplication.getAppContext());
                    name.setText(shortlink.name);
                    name.setTextColor(MainApplication.getAppContext().getResources().getColor(R.color.black));
                    name.setLayoutParams(param_text);
                    name.setPadding(0, Tools.dip(5), 0, 0);
                    name.setGravity(Gravity.CENTER_HORIZONTAL);

                    l.addView(icon);
                    l.addView(name);

                    l.setClickable(true);
                    // The entry is stored as the tile's tag so the listener reads its fragment and
                    // params from the clicked view.
                    l.setTag(shortlink);
                    l.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Shortlink s = (Shortlink) v.getTag();
                            // Opens the entry's fragment with its preset bundle; the same Bundle
                            // instance is passed on every tap.
                            FragmentsSupervisor.add(s.fragment, s.params);
                        }

                    });

                    line.addView(l);

                    break;
                }
            }

        }

        return layout;
    }

    @Override
    public LinearLayout show_edit(LayoutInflater inflater) {
        // content_more is looked up in layout further down, so this relies on layout already
        // holding the inflated widget.
        super.show_edit(inflater);

        LinearLayout edit_layout = (LinearLayout) inflater.inflate(R.layout.widget_el_shortlink, null, false);

        // One checkbox per available entry, checked when its id is in active_shortlinks; selected
        // ids with no entry get no checkbox.
        for (int i = 0; i < shortlinks.size(); i++) {
            Shortlink shortlink = shortlinks.get(i);
            FdvCheckBox cb = new FdvCheckBox(MainApplication.getAppContext());
            cb.setText(shortlink.name);

            if (active_shortlinks.contains(shortlink.id))
                cb.setChecked(true);

            cb.setTag(shortlink.id);
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean active) {
                    // The id comes from the checkbox tag set above.
                    int id = (Integer) compoundButton.getTag();
                    if (active) {
                        // Checking appends the id, so a newly enabled tile appears last; the
                        // contains test prevents duplicates.
                        if (!active_shortlinks.contains(id))
                            active_shortlinks.add(new Integer(id));
                    } else {
                        // Boxing to Integer selects remove(Object), which deletes the first
                        // occurrence of the id; remove(int) would treat a value such as 100 as an
                        // index.
                        active_shortlinks.remove(new Integer(id));
                    }

                    // Each toggle is persisted at once; the tiles already shown are not rebuilt
                    // here.
                    saveParams();
                }

            });

            edit_layout.addView(cb);
        }

        LinearLayout widget_more = (LinearLayout) layout.findViewById(R.id.content_more);
        widget_more.addView(edit_layout);

        return layout;
    }
}
