/*
 * Lets the user choose and order the widgets shown on the home screen: active widgets sit in a
 * drag-sortable list, and every class in Const.WIDGET.available is listed below with an add
 * button. Widgets are built by reflection from class names in com.raltedor.components.widget. The
 * active widgets and their cached edit views live in two lists that must stay index-aligned. Every
 * drop, add or remove therefore updates them and then calls saveChange, which stores the order and
 * redraws the list.
 */
package com.raltedor.fragments.params;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;

import com.raltedor.MainApplication;
import com.raltedor.R;
import com.raltedor.components.widget.Widget;
import com.raltedor.components.widget.WidgetTools;
import com.raltedor.fragments.ParentFragment;
import com.raltedor.includes.Const;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.Tools;
import com.raltedor.includes.tools.ToolsRes;
import com.raltedor.views.dragsort.DragSortListView;

import java.util.ArrayList;

public class ParamHomeFragment extends ParentFragment implements Widget.WidgetInterface {

    WidgetActivedAdapter adapter;

    DragSortListView w_actived; // Tableau des widgets actifs
    LinearLayout w_available;
    ArrayList<Widget> w_actived_view = new ArrayList<Widget>();
    /**
     * Edit views built by the adapter, kept at the same index as their widget in w_actived_view so
     * getView can reuse them.
     */
    ArrayList<View> w_actived_view_convert = new ArrayList<View>();

    /**
     * Moves the widget and its cached view in both lists, then saves the new order; with [A, B,
     * C], drop(0, 2) removes A to give [B, C] and inserts it at 2 to give [B, C, A].
     */
    private DragSortListView.DropListener onDrop =
            new DragSortListView.DropListener() {
                @Override
                public void drop(int from, int to) {
                    Widget item = w_actived_view.get(from);
                    w_actived_view.remove(from);
                    w_actived_view.add(to, item);

                    View itemc = w_actived_view_convert.get(from);
                    w_actived_view_convert.remove(from);
                    w_actived_view_convert.add(to, itemc);
                    saveChange();
                }
            };

    public ParamHomeFragment() {
        menu_select.clear();
        menu_select.add("5");
        menu_select.add("52");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stops the window from resizing for the soft keyboard while this screen is shown;
        // onDetach restores ADJUST_RESIZE.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        breadcrumb = ToolsRes.getString(R.string.hom_settings);
        activity.refreshBreadcrumb();

        View view = inflater.inflate(R.layout.fragment_params_home, container, false);

        w_actived = (DragSortListView) view.findViewById(R.id.w_actived);
        w_actived.setDropListener(onDrop);
        w_available = (LinearLayout) view.findViewById(R.id.w_available);

        //Widgets actifs
        try {
            // Only reading the stored list is caught here, so if it fails the screen opens with no
            // active widgets.
            String[] w_tmp = WidgetTools.getCurrentWidget();
            if (w_tmp.length > 0) {
                for (int i = 0; i < w_tmp.length; i++) {
                    try {
                        // The text before the first dash names the class and the whole entry goes
                        // to its String constructor, so "Name-3" builds
                        // com.raltedor.components.widget.Name with "Name-3"; a failing entry is
                        // logged and skipped while the rest still load.
                        Widget w = (Widget) Class.forName("com.raltedor.components.widget." + w_tmp[i].split("-")[0]).getConstructor(String.class).newInstance(w_tmp[i]);
                        w.setInterface(this);
                        w_actived_view.add(w);
                    } catch (Exception e) {
                        Tools.log("Home", "Erreur widget", e);
                    }
                }
            }
        } catch (Exception e) {
            Tools.log("Param-HomeFragment", "Erreur de récupération des préférences", e);
        }

        adapter = new WidgetActivedAdapter();
        w_actived.setAdapter(adapter);

        // Must run after the adapter is set, since show_available_widget calls
        // adapter.notifyDataSetChanged.
        show_available_widget();

        return view;
    }

    @Override
    public void onDetach() {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        super.onDetach();
    }

    /**
     * Rebuilds the panel from scratch with a no-argument instance of each available class; one try
     * covers the whole loop, so a class that fails to load hides every class after it.
     */
    private void show_available_widget() {
        w_available.removeAllViews();
        adapter.notifyDataSetChanged();
        try {
            for (int i = 0; i < Const.WIDGET.available.size(); i++) {
                Widget w = (Widget) Class.forName("com.raltedor.components.widget." + Const.WIDGET.available.get(i)).getConstructor().newInstance();
                w.setInterface(this);
                View w_view = w.show_new(getLayoutInflater(null));
                Button a = (Button) w_view.findViewById(R.id.button_add);
                a.setTag(R.string.TAG_INSTANCE, w);
                a.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Widget w = (Widget) view.getTag(R.string.TAG_INSTANCE);
                        w_actived_view.add(w);
                        saveChange();
                        // Rebuilding gives each class a fresh instance, so the widget just added
                        // is not handed out again by a later click.
                        show_available_widget();
                    }
                });
                w_available.addView(w_view);
            }
        } catch (Exception e) {
            Tools.log("Param-HomeFragment", "Erreur d'instanciation des widgets", e);
        }
    }

    /**
     * Each widget saves its own settings and contributes getId in list order; ids "A-1" and "B-2"
     * are stored as "A-1,B-2" under key "active", and commit writes synchronously before the list
     * is redrawn.
     */
    private void saveChange() {
        ArrayList<String> w = new ArrayList<>();
        for (Widget a : w_actived_view) {
            w.add(a.getId());
            a.saveParams();
        }
        SharedPreferences settings = MainApplication.getAppContext().getSharedPreferences("pref_home_widgets", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putString("active", Strings.join(w, ","));
        editor.commit();

        w_actived.resetAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onWidgetRemove(Widget w) {
        // The index is taken before removal so the cached view at the same position can go too;
        // the bounds check covers a widget not in the list (index -1) and a view never built.
        int idx = w_actived_view.indexOf(w);
        w_actived_view.remove(w);
        if (idx >= 0 && idx < w_actived_view_convert.size()) {
            w_actived_view_convert.remove(idx);
        }
        saveChange();
    }

    /*
     *
     * Adaptateur affichant les widgets actifs
     *
     */
    public class WidgetActivedAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return w_actived_view.size();
        }

        @Override
        public Object getItem(int i) {
            return w_actived_view.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Reuses the cached view only when the list hands back that same view; otherwise
            // show_edit builds one and stores it at index i. When the cache is shorter, get throws
            // and return_ stays null, so with two cached views row 2 is built and appended as the
            // third.
            View return_ = null;
            try {
                return_ = w_actived_view_convert.get(i);
            } catch (Exception e) {
            }
            if (view == null || return_ == null || return_ != view) {
                return_ = w_actived_view.get(i).show_edit(getLayoutInflater(null));
                if (i < w_actived_view_convert.size()) {
                    w_actived_view_convert.set(i, return_);
                } else {
                    w_actived_view_convert.add(i, return_);
                }
            }
            return return_;
        }
    }

}
