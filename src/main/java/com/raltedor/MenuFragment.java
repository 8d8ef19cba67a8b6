/*
 * Builds and runs a two-level navigation drawer: a ListView of top-level sections with icons, and
 * an ExpandableListView that shows one section's submenu as groups and children. The list select
 * holds the tapped path of menu ids, top level first. Click handlers change it, the adapters read
 * it to highlight and expand rows, and InitTask reads it on a background thread to decide which
 * section gets its submenu filled. Each rebuild goes through init, which cancels the previous
 * InitTask and assembles a fresh data list and currentPosition; onPostExecute then loads both
 * lists. Leaf choices go to the host through NavigationDrawerCallbacks and close the drawer.
 */
package com.raltedor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.raltedor.components.FragmentsSupervisor;
import com.raltedor.components.History;
import com.raltedor.components.MenuElement;
import com.raltedor.fragments.BlsFragment;
import com.raltedor.fragments.CatalogFragment;
import com.raltedor.fragments.CatalogPaperFragment;
import com.raltedor.fragments.CmsFragment;
import com.raltedor.fragments.InvoicesFragment;
import com.raltedor.fragments.OrdModelsFragment;
import com.raltedor.fragments.OrderFragment;
import com.raltedor.fragments.OrdersFragment;
import com.raltedor.fragments.PlsFragment;
import com.raltedor.fragments.StatsFragment;
import com.raltedor.fragments.UserDelayedFragment;
import com.raltedor.fragments.UserNewFragment;
import com.raltedor.fragments.UsersFragment;
import com.raltedor.fragments.params.ParamHomeFragment;
import com.raltedor.fragments.params.ParamIndexFragment;
import com.raltedor.fragments.params.ParamSyncFragment;
import com.raltedor.includes.Const;
import com.raltedor.includes.catalog.CategoriesDb;
import com.raltedor.includes.catalog.ProductsDb;
import com.raltedor.includes.cms.CmsDb;
import com.raltedor.includes.documents.DocTypesDb;
import com.raltedor.includes.documents.DocumentsDb;
import com.raltedor.includes.other.ConfigDb;
import com.raltedor.includes.other.HistoryDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.ToolsIntent;
import com.raltedor.includes.tools.ToolsRes;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MenuFragment extends Fragment {

    /**
     * Adapter for the top-level list. While it is still null, before onCreateView has wired the
     * lists, InitTask returns false without building anything.
     */
    private menuAdapter menuAdapter1;
    private ListView menuLevel1;
    private menuAdapter2 menuAdapter2;
    private ExpandableListView menuLevel2;
    /**
     * Top-level entries from the latest build. Each InitTask assigns a new list here rather than
     * refilling the old one, and menuAdapter.setData relies on that.
     */
    List<MenuElement> data = new ArrayList<>();

    /**
     * Selected menu ids as a path: index 0 is the top-level section id and later entries are ids
     * picked in the second list. For example, ["1", "11", "111"] after opening section 1, its
     * group 11 and the child 111.
     */
    ArrayList<String> select = new ArrayList<>();
    /**
     * Copy of select taken in refreshMenuContent. onDrawerClosed restores select from it and then
     * empties it, so it only holds a value between a refresh and the next close.
     */
    ArrayList<String> select_backup = new ArrayList<>();
    /**
     * Index in data of the section whose submenu fills the second list. It is -1 until the first
     * build, then one of 0, 1, 2, 3, 4, 5 or 7 as set in doInBackground.
     */
    private int currentPosition = -1;
    /**
     * The most recently started build. init cancels it before starting another, so only the newest
     * result reaches the lists.
     */
    private InitTask inittask;

    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks mCallbacks;

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Drawer host, and the drawer view inside it (the host view with id menuFragment). Both are
     * set in setUp and used to open, close and query the drawer.
     */
    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;

    /**
     * Host set by setUp. It is null until then, and in that case onCreateView returns the bare
     * inflated layout.
     */
    MainActivity activity;

    /**
     * Empty public constructor, which the framework needs to recreate the fragment by reflection.
     */
    public MenuFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Indicate that this fragment would like to influence the set of actions in the action bar.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout is inflated even without a host, so the framework always gets a view. The
        // list setup below reaches the action bar through activity, so it is skipped until setUp
        // has run.
        LinearLayout view = (LinearLayout) inflater.inflate(
                R.layout.fragment_menu, container, false);
        if (activity == null) {
            return view;
        }

        menuLevel1 = (ListView) view.findViewById(R.id.menu_level1);
        menuLevel2 = (ExpandableListView) view.findViewById(R.id.menu_level2);

        menuAdapter1 = new menuAdapter(getActionBar().getThemedContext(), data);
        menuLevel1.setAdapter(menuAdapter1);
        // Checks the row of the section shown in the second list when the view is recreated after
        // an earlier build. Before the first build, currentPosition is still -1.
        menuLevel1.setItemChecked(currentPosition, true);

        menuLevel1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (menuLevel1 != null) {
                    menuLevel1.setItemChecked(position, true);
                    MenuElement m = (MenuElement) menuLevel1.getItemAtPosition(position);

                    // Agenda and logout have no submenu and act directly.
                    if (m.getId().equals("7")) {
                        ToolsIntent.openCalendar();
                    } else if (m.getId().equals("8")) {
                        // Logout needs confirmation, but the dialog is only shown here and the
                        // handler carries on at once. So the selection change and rebuild below
                        // run whether or not the user confirms.
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                        alertDialogBuilder
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(R.string.confirm)
                                .setMessage(R.string.confirm_logout)
                                .setNegativeButton(R.string.no,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        })
                                .setPositiveButton(R.string.yes,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // The logout flag is stored in the configuration
                                                // before check_device_need_auth is called, so that
                                                // check runs with the flag already written.
                                                ConfigDb.set("fdv_logout", 1);
                                                activity.check_device_need_auth();
                                            }
                                        });
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    }

                    // A top-level tap starts a fresh path. After clear the list is empty, so the
                    // else branch runs and select becomes just [m's id], dropping any second-level
                    // choices.
                    select.clear();
                    if (select.size() > 0) {
                        select.set(0, m.getId());
                    } else {
                        select.add(m.getId());
                    }

                    // Rebuilds the whole menu so the tapped section gets its submenu. For ids 7
                    // and 8 no section branch matches, so currentPosition stays 0 and the second
                    // list shows the history submenu.
                    init();
                }
            }
        });

        // The second list starts empty. InitTask.onPostExecute fills it with the chosen section's
        // submenu.
        menuAdapter2 = new menuAdapter2(getActionBar().getThemedContext(), new ArrayList<MenuElement>());
        menuLevel2.setAdapter(menuAdapter2);

        menuLevel2.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
                MenuElement m = (MenuElement) menuAdapter2.getGroup(groupPosition);
                onMenuClick(1, m);

                // Returning false keeps the default handling, so the ExpandableListView still
                // expands or collapses the group after onMenuClick has updated select.
                return false;
            }
        });

        menuLevel2.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Children count as level 2, so onMenuClick always forwards them to the host.
                MenuElement m = (MenuElement) menuAdapter2.getChild(groupPosition, childPosition);
                onMenuClick(2, m);

                return false;
            }
        });

        // Builds the menu for the current select as soon as the lists exist.
        init();

        return view;
    }

    /**
     * Tapping a group that is already in select removes its id, so getGroupView no longer forces
     * it open. Otherwise entry [level] is replaced if it exists, else the id is appended at the
     * end. Example: ["1"] plus group "11" gives ["1","11"]; child "111" then gives
     * ["1","11","111"]; group "12" next replaces index 1, giving ["1","12","111"].
     */
    private void onMenuClick(int level, MenuElement m) {
        if (level == 1 && select.contains(m.getId())) {
            select.remove(m.getId());
        } else {
            if (select.size() > level) {
                select.set(level, m.getId());
            } else {
                select.add(m.getId());
            }
        }

        // Only entries that open a screen are forwarded: a group without a submenu, or any child.
        // Groups with children just expand or collapse.
        if ((level == 1 && !m.hasMenu()) || level == 2) {
            // With no host attached, nothing is forwarded and the drawer stays open.
            if (mCallbacks != null) {
                mCallbacks.onMenuClick(m);
                mDrawerLayout.closeDrawer(mFragmentContainerView);
            }
        }
    }

    /**
     * cancel(true) asks the previous task to stop. doInBackground checks isCancelled between
     * sections and a cancelled task does not touch the lists, so after a quick series of taps the
     * newest select is what ends up on screen.
     */
    private void init() {
        if (inittask != null) {
            inittask.cancel(true);
        }
        inittask = new InitTask();
        inittask.execute();
    }

    public void close() {
        // Needs setUp to have run, since both drawer fields are set there.
        mDrawerLayout.closeDrawer(mFragmentContainerView);
    }

    /**
     * Makes the drawer match the screen last shown, as recorded by FragmentsSupervisor. Its menu
     * path replaces select, and a copy goes to select_backup so that closing the drawer after
     * browsing returns to this path. The menu is then rebuilt.
     */
    public void refreshMenuContent() {
        select.clear();
        select.addAll(FragmentsSupervisor.getLastFragment().getMenuSelect());
        select_backup.clear();
        select_backup.addAll(select);

        init();
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param activity       The activity to which this fragment is attached.
     * @param drawerLayout   The DrawerLayout containing this fragment's UI.
     */
    public void setUp(MainActivity activity, final DrawerLayout drawerLayout) {
        this.activity = activity;
        // The drawer view is looked up in the host's layout, so setUp has to run after the host
        // has set its content view.
        mFragmentContainerView = this.activity.findViewById(R.id.menuFragment);
        mDrawerLayout = drawerLayout;

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // The toggle both listens to the drawer and handles the action bar home button. The two
        // zeros are passed as its open and close description resources.
        mDrawerToggle = new ActionBarDrawerToggle(
                this.activity,                    /* host Activity */
                mDrawerLayout,           /* DrawerLayout object */
                0,
                0
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                // Closing the drawer discards browsing done inside it: select goes back to the
                // path saved by refreshMenuContent, and the backup is emptied. No rebuild is
                // started here, so the submenu built for the browsed section stays loaded until
                // the next init.
                select.clear();
                select.addAll(select_backup);
                select_backup.clear();
                super.onDrawerClosed(drawerView);
                // Drawer callbacks can arrive after the fragment has been removed. This check
                // stops them from touching the host then.
                if (!isAdded()) {
                    return;
                }

                MenuFragment.this.activity.supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }

                MenuFragment.this.activity.supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                if (newState == DrawerLayout.STATE_DRAGGING) {
                    isDrawerOpen();
                }

            }
        };

        // Defer code dependent on restoration of previous instance state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        // Without registering the toggle as the listener, neither its icon nor the open and close
        // handlers above would react to the drawer.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    private ActionBar getActionBar() {
        return activity.getSupportActionBar();
    }

    public boolean isDrawerOpen() {
        // False before setUp, when no drawer layout is known.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public static interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onMenuClick(MenuElement m);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host is cast first to MainActivity and then to the callbacks interface. Attaching to
        // any other activity, or to a MainActivity that does not implement the interface, throws
        // ClassCastException.
        mCallbacks = (NavigationDrawerCallbacks) (MainActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that onMenuClick stops forwarding to a host that is gone.
        mCallbacks = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes a home button press to open or close the drawer. Other items fall
        // through to the default handling.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Top-level rows show an icon and a label; the icon switches to its hover image while the
     * section id is in select. Entries flagged as hiding get a separate layout.
     */
    public class menuAdapter extends ArrayAdapter<MenuElement> {
        public menuAdapter(Context context, List<MenuElement> data) {
            super(context, R.layout.listview_menu_level_1, data);
        }

        /**
         * ArrayAdapter keeps the list it was constructed with. Because InitTask assigns a new list
         * to data instead of refilling the old one, clear() here empties only that first list, not
         * the list being copied in.
         */
        public void setData(List<MenuElement> data) {
            clear();
            addAll(data);
            notifyDataSetChanged();
        }

        /**
         * A new row is inflated on every call, without reusing convertView, so each row is rebuilt
         * from the current item and select. It uses the inflater of Const.main_activity, not the
         * adapter's context.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            MenuElement item = getItem(position);

            View view;

            if (item.isHiding()) {
                view = Const.main_activity.getLayoutInflater().inflate(R.layout.listview_menu_level_1_null, parent, false);
            } else {
                view = Const.main_activity.getLayoutInflater().inflate(R.layout.listview_menu_level_1, parent, false);

                ImageView img = (ImageView) view.findViewById(R.id.img);
                if (select.contains(item.getId())) {
                    img.setImageResource(item.getImgHover());
                } else {
                    img.setImageResource(item.getImg());
                }

                TextView txt = (TextView) view.findViewById(R.id.txt);
                txt.setText(item.getName());
            }

            return view;
        }
    }

    /**
     * Each element of menuAdapter2_data is a group, and its getMenu() list gives the children.
     * Both groups and children use one layout. Ids are plain positions and hasStableIds is false,
     * so expansion and checked state follow positions rather than elements.
     */
    public class menuAdapter2 extends BaseExpandableListAdapter {
        private List<MenuElement> menuAdapter2_data = null;
        private Context context;
        private final static int layoutResourceId = R.layout.listview_menu_level_2;

        public menuAdapter2(Context context, List<MenuElement> data) {
            this.context = context;
            this.menuAdapter2_data = data;
        }

        /**
         * Keeps the given list itself, with no copy, and then notifies the list so it redraws from
         * it.
         */
        public void setData(List<MenuElement> data) {
            menuAdapter2_data = data;
            notifyDataSetChanged();
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Children come straight from the group's getMenu(), so positions out of range throw
            // IndexOutOfBoundsException.
            return menuAdapter2_data.get(groupPosition).getMenu().get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // convertView is reused when given. The background colour is only set on a fresh
            // inflate, since nothing below changes it.
            View cv = convertView;
            if (cv == null) {
                cv = ((LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE))
                        .inflate(layoutResourceId, parent, false);
                cv.setBackgroundColor(ToolsRes.getColor(R.color.menu_ter_item_background));
            }

            MenuElement m = (MenuElement) menuAdapter2_data.get(groupPosition).getMenu().get(childPosition);

            TextView txt = (TextView) cv.findViewById(R.id.txt);
            txt.setText(m.getName());

            // A child on the select path is marked checked in the list at its flat position, then
            // activated and styled active. Every other child is reset to the default style, which
            // recycled views need.
            if (select.contains(m.getId())) {
                menuLevel2.setItemChecked(menuLevel2.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition)), true);
                cv.setActivated(true);
                txt.setTextAppearance(activity, R.style.menu_text_active);
            } else {
                cv.setActivated(false);
                txt.setTextAppearance(activity, R.style.menu_text_default);
            }

            return cv;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return menuAdapter2_data.get(groupPosition).getMenu().size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return menuAdapter2_data.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return menuAdapter2_data.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View cv = convertView;
            if (cv == null) {
                cv = ((LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE))
                        .inflate(layoutResourceId, parent, false);
            }

            MenuElement m = menuAdapter2_data.get(groupPosition);

            TextView txt = (TextView) cv.findViewById(R.id.txt);
            txt.setText(m.getName());

            //Expend menu
            if (select.contains(m.getId())) {
                // Expanding here opens any group on the select path as soon as it is drawn.
                // isExpanded is forced true so the code below styles it as open.
                menuLevel2.expandGroup(groupPosition);
                isExpanded = true;
                cv.setActivated(true);
            } else {
                cv.setActivated(false);
            }

            ImageView indicator = (ImageView) cv.findViewById(R.id.indicator);

            //default
            txt.setTextAppearance(activity, R.style.menu_text_default);
            // Text, indicator and background are reset on every call, because a recycled
            // convertView may still carry another group's open styling.
            indicator.setImageResource(R.drawable.group_indicator_default);
            cv.setBackgroundColor(ToolsRes.getColor(R.color.white));

            //Activated
            if (isExpanded) {
                indicator.setImageResource(R.drawable.group_indicator_hover);

                // An open group with children gets the sub-item background. An open leaf keeps the
                // white background but gets the active text style.
                if (m.hasMenu()) {
                    cv.setBackgroundColor(ToolsRes.getColor(R.color.menu_sub_item_background));
                } else {
                    txt.setTextAppearance(activity, R.style.menu_text_active);
                }
            }

            //For menu/submenu
            if (m.hasMenu()) {
                // INVISIBLE keeps the indicator's space, so the label sits in the same place
                // whether or not the group has children.
                indicator.setVisibility(View.VISIBLE);
            } else {
                indicator.setVisibility(View.INVISIBLE);
            }

            return cv;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }
    }

    /**
     * Rebuilds data on a background thread from select, the local databases and the configuration,
     * then applies the result on the UI thread. Sections are added in a fixed order, and only a
     * selected section gets its submenu; history is the exception and is always filled. The
     * selected section's index becomes currentPosition.
     */
    private class InitTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Without lists there is nothing to fill. Returning false makes onPostExecute leave
            // the adapters alone.
            if (menuAdapter1 == null) {
                return false;
            }

            // A new list is assigned rather than the old one cleared, because menuAdapter still
            // holds the previous list and setData clears that one.
            data = new ArrayList<MenuElement>();
            Bundle bundle = new Bundle();
            // Index in data of the top-level entry to open
            Integer position = 0;

            //Historique------------------------------------------------------------------------
            ArrayList<Integer> historics = new ArrayList<>();
            // History types are read in this order. Each non-empty type becomes one group with id
            // "31" plus the loop index, giving "310", "311" and "312".
            historics.add(4);
            historics.add(2);
            historics.add(1);
            List<MenuElement> m_h2, m_h1;
            m_h2 = new ArrayList<>();
            Integer id = 0;
            for (id = 0; id < historics.size(); id++) {
                Integer type = historics.get(id);

                ArrayList<History> histories = HistoryDb.getInstance().get(type, 5);
                m_h1 = new ArrayList<>();
                String group_name = "";
                for (History history : histories) {
                    m_h1.add(history.getMenuElement());
                    // Overwritten on each pass, so the group takes the group name of the last
                    // entry read.
                    group_name = history.getGroupName();
                }

                // Types with no entries add no group. The history section itself is added even
                // when all three types are empty.
                if (histories.size() > 0) {
                    m_h2.add(new MenuElement("31" + id, group_name, m_h1));
                }
            }
            // History always gets its submenu built, whatever select holds. Since position stays 0
            // unless another branch runs, it is what the second list shows when no other section
            // is selected.
            data.add(new MenuElement("3", ToolsRes.getString(R.string.historical), m_h2, R.drawable.menu_history, R.drawable.menu_history_hover, false));


            // Checked between sections so a superseded build stops early. Returning false keeps
            // onPostExecute from touching the lists.
            if (isCancelled()) return false;
            //CRM-------------------------------------------------------------------------------
            m_h2 = new ArrayList<>();
            // Section 4, index 1, contains: the prospects group 42, holding list 422 and, unless
            // fdv_can_create_user is false (default true), create entry 421; the customers group
            // 41, with one UsersFragment per prf_id 2, 3 and 4; and the delayed entry 43.
            if (select.contains("4")) {
                //Prospects
                m_h1 = new ArrayList<>();
                bundle = new Bundle();
                bundle.putInt("prf_id", -1);
                m_h1.add(new MenuElement("422", ToolsRes.getString(R.string.prospects), UsersFragment.class, bundle));

                //Nouveau
                if (ConfigDb.getBoolean("fdv_can_create_user", true)) {
                    m_h1.add(new MenuElement("421", ToolsRes.getString(R.string.create_prospect), UserNewFragment.class, new Bundle()));
                }

                m_h2.add(new MenuElement("42", ToolsRes.getString(R.string.prospects), m_h1));
                m_h1 = new ArrayList<>();

                bundle = new Bundle();
                bundle.putInt("prf_id", 2);
                m_h1.add(new MenuElement("412", Const.PRF.getName(2), UsersFragment.class, bundle));

                bundle = new Bundle();
                bundle.putInt("prf_id", 3);
                m_h1.add(new MenuElement("411", Const.PRF.getName(3), UsersFragment.class, bundle));

                bundle = new Bundle();
                bundle.putInt("prf_id", 4);
                m_h1.add(new MenuElement("413", Const.PRF.getName(4), UsersFragment.class, bundle));

                m_h2.add(new MenuElement("41", ToolsRes.getString(R.string.customers), m_h1));

                //Menu en retard
                bundle = new Bundle();
                m_h2.add(new MenuElement("43", ToolsRes.getString(R.string.menu_usr_delayed), UserDelayedFragment.class, bundle));
                position = 1;
            }
            data.add(new MenuElement("4", ToolsRes.getString(R.string.customers), m_h2, R.drawable.menu_client, R.drawable.menu_client_hover, false));

            if (isCancelled()) return false;
            //Order-------------------------------------------------------------------------------
            m_h2 = new ArrayList<>();
            // Section 1, index 2, contains: the quote group 11, holding 111 for a new order, 113
            // only when ord_models_actived is set (default off) and 112 listing orders with state
            // 28; then entries 12, 15, 14 and 13.
            if (select.contains("1")) {
                //Devis
                m_h1 = new ArrayList<>();
                bundle = new Bundle();
                m_h1.add(new MenuElement("111", ToolsRes.getString(R.string.is_new), OrderFragment.class, bundle));

                //Order model
                if (ConfigDb.getBoolean("ord_models_actived", false)) {
                    bundle = new Bundle();
                    m_h1.add(new MenuElement("113", ToolsRes.getString(R.string.ord_model_pluriel), OrdModelsFragment.class, bundle));
                }

                ArrayList<Integer> states = new ArrayList<>();
                states.add(28);
                bundle = new Bundle();
                bundle.putIntegerArrayList("states", states);
                m_h1.add(new MenuElement("112", ToolsRes.getString(R.string.usr_devis), OrdersFragment.class, bundle));

                m_h2.add(new MenuElement("11", ToolsRes.getString(R.string.quote), m_h1));
                //Commandes
                bundle = new Bundle();
                m_h2.add(new MenuElement("12", ToolsRes.getString(R.string.orders), OrdersFragment.class, bundle));
                //Bons de préparations
                bundle = new Bundle();
                // Quantity 2 selects the plural form of each label.
                m_h2.add(new MenuElement("15", ToolsRes.getQuantityString(R.plurals.preparation_voucher, 2), PlsFragment.class, bundle));
                //Bons de livraison
                bundle = new Bundle();
                m_h2.add(new MenuElement("14", ToolsRes.getQuantityString(R.plurals.delivery_voucher, 2), BlsFragment.class, bundle));
                //Factures
                bundle = new Bundle();
                m_h2.add(new MenuElement("13", ToolsRes.getQuantityString(R.plurals.invoice_voucher, 2), InvoicesFragment.class, bundle));
                position = 2;
            }
            data.add(new MenuElement("1", ToolsRes.getString(R.string.ord_sale_item), m_h2, R.drawable.menu_orders, R.drawable.menu_orders_hover, false));

            if (isCancelled()) return false;
            //Catalogue----------------------------------------------------------------------
            m_h2 = new ArrayList<>();
            // Section 2, index 3, contains: entry 21 for new products, 22 only when has_promotions
            // is true, 26 unless hide_prd_sleeping is set, a group 23 of published categories
            // under cat_root, paper catalogs under 24, and one group per configured document type.
            if (select.contains("2")) {
                // Nouveaux
                bundle = new Bundle();
                bundle.putBoolean("new", true);
                m_h2.add(new MenuElement("21", ToolsRes.getString(R.string.news), CatalogFragment.class, bundle));

                // Promotions
                if (ProductsDb.getInstance().has_promotions()) {
                    bundle = new Bundle();
                    bundle.putBoolean("promo", true);
                    m_h2.add(new MenuElement("22", ToolsRes.getString(R.string.promotions), CatalogFragment.class, bundle));
                }
                //Destockage
                if (!ConfigDb.getBoolean("hide_prd_sleeping")) {
                    bundle = new Bundle();
                    bundle.putBoolean("destockage", true);
                    m_h2.add(new MenuElement("26", ToolsRes.getString(R.string.menu_prd_destock), CatalogFragment.class, bundle));
                }
                // Catalog
                m_h1 = new ArrayList<>();
                bundle = new Bundle();
                bundle.putInt("parent", ConfigDb.getInt("cat_root"));
                bundle.putBoolean("publish", true);
                List<FdvContentValues> categories = CategoriesDb.getInstance().get(bundle);
                // Each top category becomes entry "23" plus its id; category 57, for example,
                // gives "2357". It opens CatalogFragment with that id and arbo set.
                if (categories != null && categories.size() > 0) {
                    int cat_id;
                    for (FdvContentValues cat : categories) {
                        cat_id = cat.getAsInteger("id");
                        cat.translate(3);

                        bundle = new Bundle();
                        bundle.putInt("id", cat_id);
                        bundle.putBoolean("arbo", true);

                        m_h1.add(new MenuElement("23" + String.valueOf(cat_id), cat.getAsString("name"), CatalogFragment.class, bundle));
                    }
                }
                m_h2.add(new MenuElement("23", ToolsRes.getString(R.string.action_consult), m_h1));

                //Paper catalog
                if (Const.paper_catalog) {
                    m_h1 = new ArrayList<>();
                    Bundle catalog;
                    for (int q = 0; q < Const.catalog_paper.size(); q++) {
                        catalog = Const.catalog_paper.get(q);
                        m_h1.add(new MenuElement("24" + catalog.getInt("id"), catalog.getString("name"), CatalogPaperFragment.class, catalog));
                    }

                    bundle = new Bundle();
                    m_h2.add(new MenuElement("24", ToolsRes.getString(R.string.paper_catalog), m_h1));
                }
                //Document
                List<Integer> doc_list = (List<Integer>) ConfigDb.getListInteger("fdv_doc_types");
                if (doc_list.size() > 0) {
                    for (Integer type_id : doc_list) {
                        m_h1 = new ArrayList<>();
                        List<FdvContentValues> docs = DocumentsDb.getInstance().get(0, type_id, 0, 0, 0, 0);
                        for (FdvContentValues doc : docs) {
                            doc.translate(17);

                            bundle = new Bundle();
                            bundle.putInt("doc_id", doc.getAsInteger("id"));
                            m_h1.add(new MenuElement("25" + type_id + doc.getAsInteger("id"), doc.getAsString("name"), null, bundle));
                        }

                        if (m_h1.size() > 0) {
                            FdvContentValues doc_type = DocTypesDb.getInstance().getName(type_id).translate(12);
                            m_h2.add(new MenuElement("25" + type_id, doc_type.getAsString("type_name"), m_h1));
                        }
                    }
                }
                position = 3;
            }
            data.add(new MenuElement("2", ToolsRes.getString(R.string.catalog), m_h2, R.drawable.menu_catalog, R.drawable.menu_catalog_hover, false));

            if (isCancelled()) return false;
            //Statistiques ----------------------------------------------------------------------
            m_h2 = new ArrayList<>();
            // Section 6, index 4, holds three StatsFragment entries sharing one date window, from
            // eight months before now to four months after now.
            if (select.contains("6")) {
                Calendar cal = Calendar.getInstance();
                bundle = new Bundle();
                cal.setTime(new Date());
                cal.add(Calendar.MONTH, -8);
                bundle.putSerializable("date_start", cal.getTime());
                // The calendar is reset to now before adding four months, so the end is now plus 4
                // months rather than the start plus 4.
                cal.setTime(new Date());
                cal.add(Calendar.MONTH, 4);
                bundle.putSerializable("date_end", cal.getTime());
                bundle.putInt("setScaleEnabled", 1);
                bundle.putBoolean("setLegendEnabled", true);
                bundle.putBoolean("setTouchEnabled", true);
                bundle.putString("6", "61");
                // One Bundle is reused and changed between entries, so each element gets a clone.
                // Without the clones, all three would end up with the last settings, where key "6"
                // holds "63".
                m_h2.add(new MenuElement("61", ToolsRes.getString(R.string.turnover), StatsFragment.class, (Bundle) bundle.clone()));
                bundle.putInt("setScaleEnabled", -1);
                bundle.putBoolean("setLegendEnabled", true);
                bundle.putBoolean("setTouchEnabled", false);
                bundle.putString("6", "62");
                m_h2.add(new MenuElement("62", ToolsRes.getString(R.string.report_visit), StatsFragment.class, (Bundle) bundle.clone()));
                bundle.putInt("setScaleEnabled", -1);
                bundle.putBoolean("setLegendEnabled", false);
                bundle.putBoolean("setTouchEnabled", false);
                bundle.putString("6", "63");
                m_h2.add(new MenuElement("63", ToolsRes.getString(R.string.time_spent), StatsFragment.class, (Bundle) bundle.clone()));
                position = 4;
            }
            // This section's last argument is !Const.YUTO, while most sections pass a fixed false.
            data.add(new MenuElement("6", ToolsRes.getString(R.string.stats), m_h2, R.drawable.menu_stats, R.drawable.menu_stats_hover, !Const.YUTO));

            if (isCancelled()) return false;
            //Entreprise----------------------------------------------------------------------
            String t = "";
            Boolean hidden = false;
            List<MenuElement> menus = new ArrayList<>();
            // Section 9, index 5, depends on the fdv_cms_root setting. With 0 (the default) or
            // less, its label stays empty and its last argument is true. With a root id above 0,
            // the last argument is false, and the label is the name of the first CMS row for that
            // id.
            int cms_id = ConfigDb.getInt("fdv_cms_root", 0);
            if (cms_id > 0) {
                hidden = true;
                List<FdvContentValues> list = CmsDb.getInstance().get(cms_id);
                // If no CMS row matches the root id, the label stays empty even though the last
                // argument passed is false, since hidden was already set.
                if (list.size() > 0) {
                    FdvContentValues c = list.get(0).translate(11);

                    if (select.contains("9")) {
                        //Liste sous menu cms
                        list = CmsDb.getInstance().get(0, cms_id);
                        for (FdvContentValues cms : list) {
                            cms.translate(11);
                            bundle = new Bundle();
                            bundle.putInt("id", cms.getAsInteger("id"));
                            String title = cms.getAsString("name");
                            // Titles longer than 20 characters are cut to 20 and followed by
                            // "...", so a 26-character name shows as 23 characters. The element id
                            // is the full, untruncated name, so select matches these entries by
                            // name.
                            if (title.length() > 20) title = title.substring(0, 20) + "...";
                            menus.add(new MenuElement(cms.getAsString("name"), title, CmsFragment.class, bundle));
                        }
                        position = 5;
                    }

                    t = c.getAsString("name");
                }
            }
            // Submenu items are built only when a CMS root is configured and "9" is selected.
            data.add(new MenuElement("9", t, menus, R.drawable.menu_society, R.drawable.menu_society_hover, !hidden));

            //Agenda----------------------------------------------------------------------------
            data.add(new MenuElement("7", ToolsRes.getString(R.string.agenda), new ArrayList<MenuElement>(), R.drawable.menu_agenda, R.drawable.menu_agenda_hover, false));

            if (isCancelled()) return false;
            //Paramètres------------------------------------------------------------------------
            m_h2 = new ArrayList<>();
            // Section 5, index 7, contains general 51, home page 52 and sync 53. Entries 51 and 53
            // also carry a string id for their fragments.
            if (select.contains("5")) {
                //Generales

                bundle = new Bundle();
                bundle.putString("id", "index");
                m_h2.add(new MenuElement("51", ToolsRes.getString(R.string.generals), ParamIndexFragment.class, bundle));
                //Page d'accueil
                bundle = new Bundle();
                m_h2.add(new MenuElement("52", ToolsRes.getString(R.string.homepage), ParamHomeFragment.class, bundle));

                bundle = new Bundle();
                bundle.putString("id", "sync");
                m_h2.add(new MenuElement("53", ToolsRes.getString(R.string.synchronization), ParamSyncFragment.class, bundle));

                position = 7;
            }
            data.add(new MenuElement("5", ToolsRes.getString(R.string.settings), m_h2, R.drawable.menu_param, R.drawable.menu_param_hover, false));

            if (isCancelled()) return false;
            //Déconnexion----------------------------------------------------------------------------
            data.add(new MenuElement("8", ToolsRes.getString(R.string.logout), new ArrayList<MenuElement>(), R.drawable.menu_logout, R.drawable.menu_logout_hover, false));

            // Written on the background thread and read by onPostExecute on the UI thread. If
            // several section ids are in select, the last matching section in build order wins.
            currentPosition = position;

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // Guard so that a build cancelled after doing its work does not replace the lists set
            // by a newer one.
            if (isCancelled()) return;

            if (result) {
                // The first list gets the new entries; the second list gets the submenu at
                // currentPosition below.
                menuAdapter1.setData(data);

                // currentPosition is at least 0 after a build, so this bounds the lookup. The
                // second level is given that section's submenu, or an empty list when it has none.
                if (menuLevel1.getCount() > 0 && menuLevel1.getCount() > currentPosition) {
                    MenuElement m = (MenuElement) menuLevel1.getItemAtPosition(currentPosition);
                    if (m.hasMenu()) {
                        menuAdapter2.setData(m.getMenu());

                        // Collapsing every group clears expansion carried over by position from
                        // the previous list. Groups on the select path are opened again by
                        // getGroupView as they are drawn.
                        for (int i = 0; i < menuAdapter2.getGroupCount(); i++) {
                            menuLevel2.collapseGroup(i);
                        }
                    } else {
                        menuAdapter2.setData(new ArrayList<MenuElement>());
                    }
                }
            }
        }
    }
}
