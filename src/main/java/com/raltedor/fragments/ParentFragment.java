/*
 * Base fragment that exposes a breadcrumb label, a list of menu ids and a uniqueness flag for the
 * hosting MainActivity. It also drives three display-type buttons. initListType wires the buttons
 * to a preference key suffix, and setListType persists a choice and applies its column count to
 * whichever of list or results is set. An optional ListTypeInterface receives the old and new
 * values. On detach it clears the support Fragment's child fragment manager through reflection.
 */
package com.raltedor.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;

import com.raltedor.MainActivity;
import com.raltedor.MainApplication;
import com.raltedor.R;
import com.raltedor.includes.Const;
import com.raltedor.includes.tools.ToolsRes;
import com.raltedor.views.LinearLayoutFloating;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;

public class ParentFragment extends Fragment {

    /**
     * Label returned by getBreadcrumbName; subclasses set it.
     */
    protected String breadcrumb = "";
    protected Boolean is_unique = false;
    protected Boolean is_unique_last = false;
    /**
     * Menu ids returned by getMenuSelect; subclasses append to it.
     */
    protected ArrayList<String> menu_select = new ArrayList<>();
    /**
     * Stays null unless the fragment is attached to a MainActivity.
     */
    protected MainActivity activity;

    /**
     * Either list or results may be null. setListType applies the column count to whichever one is
     * present.
     */
    GridView list;
    LinearLayoutFloating results;
    ImageButton list_type_list;
    ImageButton list_type_grid;
    ImageButton list_type_grid_large;
    /**
     * Set by every initListType call, which replaces any earlier listener, including with null.
     */
    private ParentFragment.ListTypeInterface mInterface = null;
    /**
     * Date bounds shared with subclasses; null means no bound.
     */
    Calendar date_start;
    Calendar date_end;


    public interface ListTypeInterface {
        void onChange(Integer old_val, Integer new_val);
    }

    public String getBreadcrumbName() {
        return breadcrumb;
    }

    public ArrayList<String> getMenuSelect() {
        return menu_select;
    }

    public Boolean isUnique() {
        return is_unique;
    }

    public Boolean isUniqueLast() {
        return is_unique_last;
    }

    public void onShow() {}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof MainActivity) {
            this.activity = (MainActivity)activity;
        }
    }


    public void initListType(String key, View v) {
        initListType(key, v, null);
    }

    // List types: 1 = grid, 2 = list, 3 = large grid (catalog only)
    public void initListType(String key, View v, ParentFragment.ListTypeInterface pInterface) {

        // The key becomes a suffix. For example, "catalog" becomes "_catalog", and the preference
        // key becomes "list_type_catalog".
        mInterface = pInterface;

        if (!key.equals(""))
            key = "_" + key;

        list_type_list = (ImageButton) v.findViewById(R.id.list_type_list);
        // Each button stores the suffix in its tag. A click on the type that is already active
        // does nothing.
        list_type_list.setTag(key);
        list_type_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v2) {
                if (Const.get("list_type"+list_type_list.getTag().toString()) != Const.DISPLAY.list)
                    setListType(list_type_list.getTag().toString(), Const.DISPLAY.list);
            }
        });

        list_type_grid = (ImageButton) v.findViewById(R.id.list_type_grid);
        list_type_grid.setTag(key);
        list_type_grid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v2) {
                if (Const.get("list_type" + list_type_list.getTag().toString()) != Const.DISPLAY.grid)
                    setListType(list_type_list.getTag().toString(), Const.DISPLAY.grid);
            }
        });

        list_type_grid_large = (ImageButton)v.findViewById(R.id.list_type_grid_large);
        list_type_grid_large.setTag(key);
        // The large-grid button gets a listener and becomes visible only for the "_catalog" key.
        if (key.equals("_catalog")) {
            list_type_grid_large.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v2) {
                    if (Const.get("list_type" + list_type_list.getTag().toString()) != Const.DISPLAY.grid_large)
                        setListType(list_type_list.getTag().toString(), Const.DISPLAY.grid_large);
                }
            });
            list_type_grid_large.setVisibility(View.VISIBLE);
        }
        // A null override applies the stored type without writing a preference.
        setListType(key, null);
    }

    public void setListType(String key, Integer value_override) {

        // Read before any write, so the listener receives the previous value as old_val.
        Integer current_value = Const.get("list_type"+key);
        SharedPreferences pref = MainApplication.getAppContext().getSharedPreferences("preference", Context.MODE_PRIVATE);

        // Writes only when the override differs; commit saves synchronously.
        if (value_override != null && Const.get("list_type"+key) != value_override) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("list_type"+key, String.valueOf(value_override));
            editor.commit();
        }

        // Every button is dimmed first, and then the active type's button is brought back to full
        // opacity.
        list_type_list.setAlpha(0.5f);
        list_type_grid.setAlpha(0.5f);
        list_type_grid_large.setAlpha(0.5f);

        if (list_type_grid_large != null)
            list_type_grid_large.setAlpha(0.5f);

        // Grid and large grid take their column counts from resources. Any other value, including
        // an unset one, falls to a single-column list.
        if (Const.get("list_type"+key) == Const.DISPLAY.grid) {
            list_type_grid.setAlpha(1f);
            if (list != null)
                list.setNumColumns(ToolsRes.getDim(R.integer.orders_grid_column));
            if (results != null)
                results.setCol(ToolsRes.getDim(R.integer.orders_grid_column));
        }
        else if (Const.get("list_type"+key) == Const.DISPLAY.grid_large) {
            list_type_grid_large.setAlpha(1f);
            if (list != null)
                list.setNumColumns(ToolsRes.getDim(R.integer.product_grid_large_column));
            if (results != null)
                results.setCol(ToolsRes.getDim(R.integer.product_grid_large_column));
        }
        else {
            list_type_list.setAlpha(1f);
            if (list != null)
                list.setNumColumns(1);
            if (results != null)
                results.setCol(1);
        }

        if (list != null)
            list.invalidateViews();

        if (results != null)
            results.requestLayout();

        // After a call with a null override, the listener receives null as new_val.
        if (mInterface != null)
            mInterface.onChange(current_value, value_override);

    }


    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Sets the private field mChildFragmentManager to null. Any exception, such as the
            // field being absent, is silently ignored.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (Exception e) {}
    }

    /**
     * Returns null by default; subclasses may override it.
     */
    public ParentFragment getBreadcrumbFragment() { return null; }
}
