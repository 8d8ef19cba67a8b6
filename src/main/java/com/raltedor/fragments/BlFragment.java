package com.raltedor.fragments;

import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TableLayout;
import android.widget.TextView;

import com.raltedor.R;
import com.raltedor.components.FragmentsSupervisor;
import com.raltedor.components.adapters.OrderAdapter;
import com.raltedor.components.adapters.PlAdapter;
import com.raltedor.components.asynctask.OrdersAsyncTask;
import com.raltedor.components.display.AdrDisplay;
import com.raltedor.components.display.InvProductsDisplay;
import com.raltedor.includes.Const;
import com.raltedor.includes.orders.OrdBlDb;
import com.raltedor.includes.orders.OrdBlProductsDb;
import com.raltedor.includes.orders.OrdersDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.ToolsRes;
import com.raltedor.views.FdvScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment pour afficher un bon de livraison
 */
public class BlFragment extends ParentFragment implements OrdersAsyncTask.OrdersAsyncTaskInterface {


    /**
     * Identifiant du bon de livraison
     */
    private Integer _bl_id = 0;

    /**
     * Contient le bon de livraison
     */
    private FdvContentValues _bl;

    /**
     * Conteneur principal
     */
    private FdvScrollView _layout = null;

    /**
     * Asyntask pour charger les produits
     */
    private productsLoad _product_load;

    /**
     * Tableau des produits du BL
     */
    private TableLayout _products_content;

    /**
     * Loader des produits
     */
    private FrameLayout _ord_products_loader;

    /**
     * Constructeur
     */
    public BlFragment() {
        // Both this fragment and the voucher list add the same menu keys "1" and "14", so the same
        // menu entries stay selected.
        super();
        menu_select.add("1");
        menu_select.add("14");
    }

    /**
     * bon de livraison : adresse de facturation et de livraison
     */
    private TextView _address_title;
    private LinearLayout _address_content;

    /**
     * Liste des commandes du bon de livraison
     */
    private GridView _orders_list;
    private OrderAdapter _order_adapter;
    private List<Integer> _ord_ids = new ArrayList<>();

    /**
     * Liste des pl du bl
     */
    private GridView _pl_list;
    private PlAdapter _pl_adapter;

    /**
     * Affichage du contenu du fragment
     *
     * @param inflater
     * @param parent
     * @param savedInstanceState
     * @return View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // When "id" is missing, the error is reported but _bl_id keeps its default 0, and the
        // lookup below still runs with that value.
        if (!getArguments().containsKey("id")) {
            activity.getFragmentError();
        } else {
            this._bl_id = getArguments().getInt("id");
        }

        // Chargement du contenu du bon de livraison
        _bl = OrdBlDb.getInstance().get_single(_bl_id);
        // When no record is found, nothing is inflated and the method returns the null _layout.
        if (_bl == null) {
            activity.getFragmentError();
        } else {
            _layout = (FdvScrollView) inflater.inflate(R.layout.fragment_bl, parent, false);

            // Affichage du total ttc ou ht suivant la configuration
            if (Const.DISPLAY.is_ttc()) {
                String val = Strings.viewPrice(_bl.getAsDouble("total_ttc"));
                ((TextView) _layout.findViewById(R.id.ord_total)).setText(val);
            } else {
                String val = Strings.viewPrice(_bl.getAsDouble("total_ht"));
                ((TextView) _layout.findViewById(R.id.ord_total)).setText(val);
            }

            // Créé le loader global pour le bon de livraison
            _ord_products_loader = (FrameLayout) _layout.findViewById(R.id.ord_products_loader);
            // Hidden until the products task's onPreExecute shows it again.
            _ord_products_loader.setVisibility(View.GONE);

            // Créé le layout global des produits
            _products_content = (TableLayout) _layout.findViewById(R.id.ord_products);

            // Créé le titre du bon de livraison
            String ordu_id = (_bl.getAsString("piece") != null) ? _bl.getAsString("piece") : _bl.getAsString("id");
            // The breadcrumb is assigned before refreshBreadcrumb so the activity reads the new
            // title. The singular plural form (quantity 1) is used, for example "<label> n°"
            // followed by the piece.
            BlFragment.this.breadcrumb = ToolsRes.getQuantityString(R.plurals.delivery_voucher, 1) + " n°" + ordu_id;
            activity.refreshBreadcrumb();
            ((TextView) _layout.findViewById(R.id.ord_title)).setText(breadcrumb);

            // Affiche la date du bon de livraison
            ((TextView) _layout.findViewById(R.id.ord_date)).setText(_bl.getAsString("date"));

            // On affiche la societé plutot que le prénom et nom pour le nom du client
            String usr_name = _bl.getAsString("inv_society");
            // Society wins when non-empty; otherwise first and last name are joined, and a null
            // part is concatenated as the text "null".
            if (usr_name == null || usr_name.equals("")) {
                usr_name = _bl.getAsString("inv_firstname") + " " + _bl.getAsString("inv_lastname");
            }
            TextView _usr_title = (TextView) _layout.findViewById(R.id.ord_usr_title);
            _usr_title.setText(usr_name);
            // The click listener reads the user id back from this tag instead of capturing _bl.
            _usr_title.setTag(R.string.TAG_USR_ID, _bl.getAsInteger("usr_id"));
            _usr_title.setClickable(true);
            _usr_title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle args = new Bundle();
                    args.putInt("id", (Integer) view.getTag(R.string.TAG_USR_ID));
                    args.putBoolean("arbo", true);
                    // The stack is cleared first, so the user screen replaces the navigation
                    // rather than stacking on top of this voucher.
                    FragmentsSupervisor.removeAll();
                    FragmentsSupervisor.add(UserFragment.class, args);
                }
            });
            String usr_ref = ToolsRes.getString(R.string.usr_ref) + " : " + _bl.getAsString("usr_ref");
            ((TextView) _layout.findViewById(R.id.ord_usr_ref)).setText(usr_ref);

            // Adresses du bon de livraison
            _address_title = (TextView) _layout.findViewById(R.id.address_title);
            _address_content = (LinearLayout) _layout.findViewById(R.id.address_content);

            // Liste des commandes dans le bon de livraison
            _orders_list = (GridView) _layout.findViewById(R.id.orders_list);
            // Starts without a cursor; onOrdersAsyncTaskComplete supplies one through swapCursor.
            _order_adapter = new OrderAdapter(activity, null);
            _order_adapter.setBackground(R.color.item_background);
            _order_adapter.showUsrName(false);
            _orders_list.setAdapter(_order_adapter);

            // Au clic sur une commande
            _orders_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Bundle arguments = new Bundle();
                    // Order rows carry their id under TAG_ORD_ID; the cast fails if a row has no
                    // tag.
                    arguments.putInt("id", (Integer) view.getTag(R.string.TAG_ORD_ID));
                    FragmentsSupervisor.add(OrderFragment.class, arguments);
                }
            });

            // Liste des pls
            _pl_list = (GridView) _layout.findViewById(R.id.pl_list);
            _pl_adapter = new PlAdapter(null);
            _pl_adapter.setBackground(R.color.item_background);
            _pl_adapter.showUsrName(false);
            _pl_list.setAdapter(_pl_adapter);

            // Au clic sur un pl
            _pl_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Bundle arguments = new Bundle();
                    // PL rows are read with the same TAG_ORD_ID key as order rows.
                    arguments.putInt("id", (Integer) view.getTag(R.string.TAG_ORD_ID));
                    FragmentsSupervisor.add(PlFragment.class, arguments);
                }
            });

            // Chargement des produits du bon de livraison
            productsLoad();
        }
        // Null when the voucher could not be loaded.
        return this._layout;
    }

    /**
     * Charge les produits par asyntask
     */
    public void productsLoad() {
        // A cancelled AsyncTask runs onCancelled instead of onPostExecute, so only the newest load
        // fills the product table.
        if (_product_load != null) {
            _product_load.cancel(true);
        }
        _product_load = new productsLoad();
        _product_load.execute();
    }

    /**
     * Destruction de la vue : arrêt du chargement des produits
     */
    @Override
    public void onDestroyView() {
        if (_product_load != null) {
            _product_load.cancel(true);
            _product_load = null;
        }
        super.onDestroyView();
    }

    /**
     * Affiche les adresses si elle existe
     */
    private void addressLoad() {
        // Pas d'activité principale : rien à afficher
        if (Const.main_activity == null) {
            // Views are built with this activity as context; without it the address block is left
            // as it was.
            return;
        }

        // Vider l'ancien contenu
        _address_content.removeAllViews();

        // Rien à afficher
        if (_ord_ids.size() == 0) {
            // No order referenced by the products, so the title and the block are both hidden.
            _address_title.setVisibility(View.GONE);
            _address_content.setVisibility(View.GONE);
            return;
        }

        // afficher le container
        _address_title.setVisibility(View.VISIBLE);
        // Addresses are taken from the first collected order only, even when the voucher spans
        // several orders.
        _address_content.setVisibility(View.VISIBLE);

        // Récupérer la première commande
        FdvContentValues ord = OrdersDb.getInstance().getSingle(_ord_ids.get(0));

        // Créer le layout et ajouter les bons paramètres
        LinearLayout linear = new LinearLayout(Const.main_activity);
        // The same params object is also given to line1.
        LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        linear.setLayoutParams(params);
        linear.setOrientation(LinearLayout.VERTICAL);

        // Ajouter - ligne 1
        LinearLayout line1 = new LinearLayout(Const.main_activity);
        line1.setOrientation(LinearLayout.HORIZONTAL);
        // Each address gets weight 1 out of 2 with a width of 0, so each takes half the row.
        line1.setWeightSum(2);
        line1.setLayoutParams(params);
        linear.addView(line1);

        // paramètre weight
        LayoutParams params_weight = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
        params_weight.weight = 1;
        // This right margin, in pixels, applies to both addresses because they share this params
        // object.
        params_weight.rightMargin = 10;

        // Ajout adresse facturation 50%
        LinearLayout inv = AdrDisplay.showPieceAdrInv(ord);
        inv.setLayoutParams(params_weight);
        line1.addView(inv);

        // Ajout adresse livraison 50%
        LinearLayout dlv = AdrDisplay.showPieceAdrDlv(ord);
        dlv.setLayoutParams(params_weight);
        line1.addView(dlv);

        // Ajouter le contenu
        _address_content.addView(linear);

    }

    /**
     * Changement de configuration : recalcul des colonnes
     *
     * @param config
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        // The column count is re-read from resources, which follow the new configuration.
        _orders_list.setNumColumns(ToolsRes.getDim(R.integer.orders_grid_column));
        _orders_list.invalidateViews();
    }

    /**
     * le chargement des commandes est terminé
     */
    @Override
    public void onOrdersAsyncTaskComplete(int id, Cursor ord_clist, int result_count, Boolean is_end) {
        // The orders tab is only ever made visible here, never hidden again.
        if (ord_clist.getCount() > 0) {
            _layout.findViewById(R.id.tab_orders).setVisibility(View.VISIBLE);
        }
        this._order_adapter.swapCursor(ord_clist);
    }

    /**
     * Le chargement des commandes va commencer
     */
    @Override
    public void onOrdersAsyncTaskStart(int id, Boolean ord_reset) {

    }

    /**
     * Remplir le layout des produits
     */
    private class productsLoad extends AsyncTask<Void, Void, List<FdvContentValues>> {

        /**
         * Rendre le loader visible
         */
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background query.
            _ord_products_loader.setVisibility(View.VISIBLE);
        }

        /**
         * Récupérer la liste des produits du bon de livraison
         *
         * @param args
         * @return liste des produits
         */
        @Override
        protected List<FdvContentValues> doInBackground(final Void... args) {
            // Runs off the UI thread and touches no views.
            return OrdBlProductsDb.getInstance().get(_bl_id);
        }

        /**
         * Mise à jour du contenu
         *
         * @param prds
         */
        @Override
        protected void onPostExecute(final List<FdvContentValues> prds) {
            // récupereation des ord_ids
            if (prds.size() > 0) {
                // Récupération de la liste des commandes
                for (FdvContentValues p : prds) {
                    // Only positive order ids are kept. One entry is added per product line, so an
                    // order with several products appears several times; addressLoad reads only
                    // index 0.
                    if (p.getAsInteger("ord_id") > 0) {
                        _ord_ids.add(p.getAsInteger("ord_id"));
                    }
                }

                // Chargement des adresses liées aux commandes
                addressLoad();
            }

            // Affichage de la liste des produits du BL
            InvProductsDisplay.displayPrdTable(BlFragment.this, _bl, prds, _products_content, _order_adapter);

            // Cacher le loader
            _ord_products_loader.setVisibility(View.GONE);
        }

    }
}
