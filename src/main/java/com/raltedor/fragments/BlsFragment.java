package com.raltedor.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.raltedor.MainApplication;
import com.raltedor.R;
import com.raltedor.components.FragmentsSupervisor;
import com.raltedor.components.adapters.BlAdapter;
import com.raltedor.components.asynctask.BlAsyncTask;
import com.raltedor.includes.Const;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.ToolsRes;
import com.raltedor.views.DateFilterView;
import com.raltedor.views.LinearLayoutFloating;
import com.raltedor.views.ScrollingView;
import com.raltedor.views.interfaces.OnScrollViewListener;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Liste des bons de livraison
 */
public class BlsFragment extends ParentFragment implements BlAsyncTask.BlAsyncTaskInterface {


    /**
     * Preferences file shared with other screens; this fragment uses the "bl_sort_filter" key.
     */
    protected SharedPreferences pref = MainApplication.getAppContext().getSharedPreferences("preference", Context.MODE_PRIVATE);


    /**
     * Adapter pour la liste bl
     */
    private BlAdapter _bl_adapter;

    /**
     * Asynctask pour charger la liste
     */
    private BlAsyncTask _bl_async_task;

    /**
     * Affiche le nombre de bl affiché
     */
    private TextView _grid_count;

    /**
     * Textview lorsque la liste est vide
     */
    private TextView _empty;

    /**
     * Loader de la liste
     */
    private RelativeLayout _loader;

    /**
     * Usr ID
     */
    private Integer _usr_id = 0;

    /**
     * Page actuelle
     */
    private Integer _current_page = 1;

    /**
     * Fin de la liste
     */
    private Boolean _list_end = false;

    /**
     * Chargement en cours
     */
    private Boolean _current_load = false;

    /**
     * Spinner filter
     */
    private ArrayAdapter<CharSequence> _sort_adapter;
    private String _sort_filter;

    /**
     *  Dates de début et de fin
     */
    Calendar date_start;
    Calendar date_end;

    /**
     * Index-aligned with the spinner entries: the selected position indexes this array, so both
     * must list the filters in the same order.
     */
    String[] filter_array;

    /**
     * Constructeur
     */
    public BlsFragment() {
        super();
        this.breadcrumb = ToolsRes.getQuantityString(R.plurals.delivery_voucher, 2);
        menu_select.add("1");
        menu_select.add("14");
    }

    /**
     * Afficher le contenu du fragment
     *
     * @param inflater
     * @param parent
     * @param savedInstanceState
     * @return View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Last chosen sort, or "bl-new" on first use.
        _sort_filter = pref.getString("bl_sort_filter", "bl-new");


        filter_array = new String[]{"bl-new","bl-old","total-asc","total-desc","ref-asc","ref-desc"};

        // Charger le layout
        ScrollingView ord_view = (ScrollingView) inflater.inflate(R.layout.fragment_orders, parent, false);

        // Get la liste et l'empty
        list = (GridView) ord_view.findViewById(R.id.list);
        _empty = (TextView) ord_view.findViewById(R.id.empty);
        _loader = (RelativeLayout) ord_view.findViewById(R.id.loader);

        // Chargement de l'adapter
        _bl_adapter = new BlAdapter(null);

        // Récupération des paramètres
        final Bundle args = getArguments();
        // _usr_id stays 0 without this argument, and 0 means no client filter (blLoad only sends
        // it when > 0).
        if (args.containsKey("usr_id")) {
            _usr_id = args.getInt("usr_id");
        }

        // Rafraichir le breadcrumb
        activity.refreshBreadcrumb();

        // Encapsuler l'adapter à la liste
        list.setAdapter(_bl_adapter);

        // Au clic sur un élement
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                Bundle arguments = new Bundle();
                arguments.putInt("id", (Integer) view.getTag(R.string.TAG_BL_ID));
                FragmentsSupervisor.add(BlFragment.class, arguments);
            }
        });

        // Liste de compte
        _grid_count = (TextView) ord_view.findViewById(R.id.grid_count);

        // Chargement de la liste en SCROLL
        ord_view.setOnScrollViewListener(new OnScrollViewListener() { // Lors du scroll dans la liste
            @Override
            public void onScrollChanged(ScrollingView scrollView, int scrollX, int scrollY, int oldX, int oldY) {
                // Distance between the bottom of the last child and the bottom of the visible
                // area. For example, a bottom at 2000, a height of 800 and a scrollY of 1170 give
                // 30.
                int scroll_size = scrollView.getChildAt(scrollView.getChildCount() - 1).getBottom() - (scrollView.getHeight() + scrollView.getScrollY()); // Hauteur entre le scroller et le bottom
                // Within 50 px of the end, the next page loads, unless the last page was reached
                // or a load is already running.
                if (!_list_end && !_current_load && scroll_size < 50) {
                    _current_page++;
                    blLoad();
                }
            }
        });

        // Initialisation du Spinner
        Spinner orderSpinner = (Spinner) ord_view.findViewById(R.id.sort);
        // The labels come from the invoices filter array; its order must match filter_array.
        _sort_adapter = ArrayAdapter.createFromResource(activity, R.array.invoices_filters, R.layout.primary_spinner);
        _sort_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        orderSpinner.setAdapter(_sort_adapter);

        // Changer le filtre
        orderSpinner.setSelection(Arrays.asList(filter_array).indexOf(_sort_filter));
        orderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                _sort_filter = filter_array[position];
                // A new sort restarts from the first 40 rows.
                blLoad(true,0, Const.PAGE_LIMIT);
                // Stored so the list reopens with the same sort.
                SharedPreferences.Editor preferenceEditor = pref.edit();
                preferenceEditor.putString("bl_sort_filter", _sort_filter);
                preferenceEditor.apply();

                if (view instanceof TextView) {
                    TextView tv = (TextView) view;
                    // Prefixes the shown label with "sort by".
                    tv.setText(ToolsRes.getString(R.string.sort_by) + " : " + tv.getText());
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Filtre de date
        DateFilterView dateFilterView = new DateFilterView(getContext());
        dateFilterView.set_interface(new DateFilterView.DateFilterViewInterface() {
            @Override
            public void onValid(Calendar start, Calendar end) {
                date_start = start;
                date_end = end;
                // A new date range also restarts from the first 40 rows.
                blLoad(true,0, Const.PAGE_LIMIT);
            }

            @Override
            public void onInit() {
                // Clearing the dates removes the date filter from the next request.
                date_start = null;
                date_end = null;
                blLoad(true,0,Const.PAGE_LIMIT);
            }
        });

        // Ajouter dans le floating
        ((LinearLayoutFloating) ord_view.findViewById(R.id.content_filter)).addView(dateFilterView);

        // Initialise le type de liste de réglage
        initListType("", ord_view);

        // Chargement de la liste (async)
        blLoad();

        // Retourner la liste
        return ord_view;
    }


    /**
     * Charge les bls
     */
    public void blLoad() {
        // -1 means: compute from the current page / use 40.
        blLoad(false, -1, -1);
    }

    /**
     * Charge la liste des bls
     *
     * @param reset
     */
    public void blLoad(Boolean reset) {
        blLoad(reset, -1, -1);
    }

    /**
     * Charge la liste des bls
     *
     * @param reset
     * @param offset
     * @param limit
     */
    public void blLoad(Boolean reset, Integer offset, Integer limit) {

        // Paramètres de chargement des bons de livraison
        Bundle args = new Bundle();
        // Offset comes from the page number, for example page 3 gives (3 - 1) * 40 = 80.
        if (offset.equals(-1)) {
            offset = (_current_page - 1) * Const.PAGE_LIMIT;
        }
        args.putInt("offset", offset);
        if (limit.equals(-1)) {
            limit = Const.PAGE_LIMIT;
        }
        args.putInt("limit", limit);

        // Filtre par client
        if (_usr_id > 0) {
            args.putInt("usr_id", _usr_id);
        }

        if(date_start != null) {
            // Sent as java.util.Date values, not Calendar.
            args.putSerializable("date_start", date_start.getTime());
        }
        if(date_end != null) {
            args.putSerializable("date_end", date_end.getTime());
        }

        // Filtre du spinner
        args.putString("sort", _sort_filter);

        // Annuler le chargement en cours
        if (_bl_async_task != null) {
            // The previous request is cancelled so a slower older result cannot replace a newer
            // one.
            _bl_async_task.cancel(true);
        }

        // Exécuter la récupération des bons de livraisons
        _bl_async_task = new BlAsyncTask(this, args, _bl_adapter.getList(), reset);

        // Lancer l'asynctask
        _bl_async_task.execute();
    }


    /**
     * Changement de configuration : recalcul des colonnes en mode grille
     *
     * @param config
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Columns are recomputed only when list_type is 1.
        if (Const.get("list_type") == Const.DISPLAY.grid) {
            list.setNumColumns(ToolsRes.getDim(R.integer.orders_grid_column));
            list.invalidateViews();
        }
    }

    /**
     * Démarrage de l'asyntask
     */
    @Override
    public void onBlAsyncTaskStart(Boolean reset) {
        // Blocks scroll-triggered loads until onBlAsyncTaskComplete clears it.
        _current_load = true;
        if (reset) {
            // A reset starts paging over at page 1 and allows loading again.
            _list_end = false;
            _current_page = 1;
        }

        // Afficher le loader
        _loader.setVisibility(View.VISIBLE);

        // Cacher le message de liste vide
        _empty.setVisibility(View.GONE);
        // The list is hidden only when it has no rows, so existing rows stay visible while the
        // next page loads.
        if (_bl_adapter.getCount() == 0) {
            list.setVisibility(View.GONE);
        }
    }

    /**
     * Fini pour le chargement de la liste
     */
    @Override
    public void onBlAsyncTaskComplete(List<FdvContentValues> bl_list, int total, Boolean list_end) {

        // Remplir l'adapter et afficher
        _bl_adapter.swapList(bl_list);
        _bl_adapter.notifyDataSetChanged();


        if (list.getVisibility() == View.GONE) {
            list.setVisibility(View.VISIBLE);
        }

        // Cacher le loader
        _loader.setVisibility(View.GONE);

        _current_load = false;
        // Once the end is reported, scrolling stops requesting pages.
        _list_end = list_end;


        if (bl_list.size() == 0) {
            _empty.setText(ToolsRes.getString(R.string.delivery_voucher_zero));
            _empty.setVisibility(View.VISIBLE);
            _grid_count.setVisibility(View.GONE);
        } else {
            // The page is derived from the row count. For example, 80 rows give page 2, and the
            // next scroll asks for page 3 at offset 80. With 95 rows, integer division also gives
            // 2.
            _current_page = bl_list.size() / Const.PAGE_LIMIT;
            _grid_count.setVisibility(View.VISIBLE);
            _grid_count.setText(total + " " + this.breadcrumb.toLowerCase());
        }
    }
}
