/*
 * Hosts the app's one-window navigation: at start it sends the user to login, device activation or
 * first sync when needed, and otherwise builds the side menu, a breadcrumb bar in the action bar
 * and the first screen, and registers app-wide broadcast receivers. Screens are kept as a stack in
 * FragmentsSupervisor. Menu clicks, breadcrumb taps, back presses and notification intents push or
 * pop that stack and then redraw the breadcrumb, which also refreshes the menu and the order
 * banner. The current order is held in Const.ord_id, which addOrder sets and which the banner,
 * product adds and order broadcasts read. Const.main_activity points at the live instance so
 * static helpers such as refreshOrderFlag can reach its views.
 */
package com.raltedor;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.raltedor.auth.ActivesyncActivity;
import com.raltedor.auth.Authenticator;
import com.raltedor.auth.AuthenticatorActivity;
import com.raltedor.auth.FirstsyncActivity;
import com.raltedor.components.FragmentsSupervisor;
import com.raltedor.components.MenuElement;
import com.raltedor.components.asynctask.ModelProductAsynctask;
import com.raltedor.components.asynctask.OrdProductsAddAsyncTask;
import com.raltedor.components.display.UsrDisplay;
import com.raltedor.components.popup.TaskPopup;
import com.raltedor.fragments.ErrorFragment;
import com.raltedor.fragments.HomeFragment;
import com.raltedor.fragments.OrderFragment;
import com.raltedor.fragments.ParentFragment;
import com.raltedor.fragments.SearchFragment;
import com.raltedor.fragments.params.ParamSyncFragment;
import com.raltedor.includes.Const;
import com.raltedor.includes.documents.DocumentsDb;
import com.raltedor.includes.fld.FldObjNotesDb;
import com.raltedor.includes.orders.OrdProductsDb;
import com.raltedor.includes.orders.OrdersDb;
import com.raltedor.includes.other.ConfigDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.NotificationTools;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.Tools;
import com.raltedor.includes.tools.ToolsRes;
import com.raltedor.includes.users.UsersAddressDb;
import com.raltedor.includes.users.UsersDb;
import com.raltedor.views.FdvEditTextView;
import com.raltedor.views.NumberPickerView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Receives drawer menu clicks through NavigationDrawerCallbacks and the end of each product-add
 * task through OrdProductsAddAsyncTaskInterface.
 */
public class MainActivity extends AppCompatActivity implements MenuFragment.NavigationDrawerCallbacks, OrdProductsAddAsyncTask.OrdProductsAddAsyncTaskInterface{

    /**
     * Created only when onCreate gets past all redirects; until then it is null, which is why
     * onCreateOptionsMenu checks _is_finish before touching it.
     */
    private MenuFragment _menu_fragment;
    /**
     * True between onPause and onResume.
     */
    public Boolean _in_pause=false;
    /**
     * Set when this activity has started another activity and called finish(); onCreate, onResume
     * and onCreateOptionsMenu stop early when it is true.
     */
    private Boolean _is_finish=false;

    /**
     * Popups added here by other code are closed by the back button, one per press, before any
     * screen is popped.
     */
    public List<PopupWindow> _popup = new ArrayList<>();
    /**
     * Set by onActivityResult so that the onResume which follows skips the login prompt once;
     * onResume clears it again.
     */
    private Boolean _is_activity_result = false;

    /**
     * Rebuilt by each refreshBreadcrumb as "ClassSimpleName~breadcrumb name" of the last non-home
     * screen and sent as a page view; it stays "" when only the home screen is stacked.
     */
    String last_name_for_tracking = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // In dev builds only, leaked closeable objects and SQLite objects are logged rather than
        // punished.
        if (Const.DEV) {
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectLeakedClosableObjects()
                    .detectLeakedSqlLiteObjects()
                    .penaltyLog()
                    .build());
        }

        super.onCreate(savedInstanceState);

        // Assigned before any redirect so static helpers always find the newest instance.
        Const.main_activity = this;

        setContentView(R.layout.activity_main);

        // Without an account token nothing else can load, so the login screen is opened with
        // "reload" and this activity ends before touching the menu or the data.
        if(Authenticator.getAccountToken().equals("")){
            Intent intent = new Intent(this,AuthenticatorActivity.class);
            intent.putExtra("reload",true);
            startActivity(intent);
            _is_finish = true;
            finish();
            return;
        }

        // on check si le device est activé
        check_device_is_active();
        // check_device_is_active may have opened the activation screen and finished this activity.
        if(_is_finish){
            return;
        }

        // A missing or zero "sync_is_complete" sends the user to the first full sync instead of
        // the main screens.
        if(ConfigDb.getInt("sync_is_complete",0)==0){
            Intent intent = new Intent(this,FirstsyncActivity.class);
            startActivity(intent);
            _is_finish = true;
            finish();
            return;
        }


        // suppression des fragments précédements créés
        FragmentsSupervisor.reset();

        // on deverouille toutes les données
        unlockAll();

        // initialisation de la config de l'apli
        MainApplication.initConfig();

        // The menu fragment is added first and then set up with the drawer layout, so clicks on it
        // reach onMenuClick.
        _menu_fragment = new MenuFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.menuFragment, _menu_fragment).commit();

        _menu_fragment.setUp(this, (DrawerLayout) findViewById(R.id.drawer_layout));

        // gestion de la barre supérieure
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);

        // initialisation de la barre de navigation (fil d'arianne)
        ab.setDisplayShowCustomEnabled(true);
        // The title is hidden so the breadcrumb view fills the bar; refreshBreadcrumb casts this
        // custom view to HorizontalScrollView, so the breadcrumb layout root must be one.
        ab.setDisplayShowTitleEnabled(false);
        LayoutInflater inflator = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflator.inflate(R.layout.breadcrumb, null);
        ab.setCustomView(v);

        // The home screen is pushed only when the stack is empty, so it is the first breadcrumb
        // element.
        if (FragmentsSupervisor.getSize() == 0) {
            FragmentsSupervisor.add(HomeFragment.class, new Bundle());
        }

        // The previous instance's receivers are replaced, so one set stays registered, also after
        // this activity ends (a background sync still resets the config cache), without piling up.
        for(BroadcastReceiver r : _own_receivers){
            // unregisterBroadcast ignores errors, so a receiver that is no longer registered does
            // not stop this loop.
            unregisterBroadcast(r);
        }
        _own_receivers.clear();

        // registerBroadcast prefixes "com.raltedor." to the action, matching
        // sendBroadcast(String), so this receiver hears "com.raltedor.configReset".
        registerBroadcast(keepReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // reset du cache de la config
                ConfigDb.resetCache();
            }
        }),"configReset"
        );

        // Const.sync_active is true from a "sync_start" broadcast until a "sync_ending" broadcast.
        registerBroadcast(keepReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Const.sync_active = true;
            }
        }),"sync_start"
        );

        registerBroadcast(keepReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Const.sync_active = false;
            }
        }),"sync_ending"
        );

        // on garde l'écran allumé sur toute l'appli
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    /**
     * The new intent is stored so that the onResume which follows reads its extras instead of
     * those of the intent that first started the activity.
     */
    @Override // reception du intent
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * Listener pour les éléments utilisateurs cliqués à gauche
     */
    @Override
    public void onMenuClick(MenuElement element) {

        // A menu element without a fragment class opens a document file, and only when its params
        // hold a "doc_id" above 0; otherwise the click does nothing.
        if(element.getFragmentClass()==null){
            Bundle params = element.getFragmentParams();
            if(params.containsKey("doc_id") && params.getInt("doc_id")>0){
                Tools.openFile(DocumentsDb.getInstance().docPath(params.getInt("doc_id")));
            }
        } else {
            // on supprime tous les fragments précédents afin de ne pas avoir de fil d'arianne trop long
            FragmentsSupervisor.removeAll();
            // After removeAll the pushed screen becomes the whole breadcrumb, unlike doSearch,
            // which stacks on top.
            FragmentsSupervisor.add(element.getFragmentClass(), element.getFragmentParams());
        }
    }

    /**
     * Pushes the search screen on top of the current stack and closes the drawer.
     */
    public void doSearch(MenuItem item){
        FragmentsSupervisor.add(SearchFragment.class,new Bundle());
        _menu_fragment.close();
    }

    /**
     * Affichage du message d'erreur
     */
    public void getFragmentError() {
        // on supprime le fragment précédent
        onBackPressed();

        // onBackPressed first pops the current screen, or exits the app when it was the only one;
        // if a popup is showing, it only closes that popup and the error screen is stacked above
        // the current one.
        FragmentsSupervisor.add(ErrorFragment.class, new Bundle());
    }
    /**
     *  On envoie un broadcast vers tout dans l'appli
     * */
    public void sendBroadcast(String name){
        // Sends the given action with an empty param bundle.
        sendBroadcast(name,new Bundle());
    }
    /**
     * The action gets the "com.raltedor." prefix that registerBroadcast adds too, and param
     * travels under the "param" extra; for example sendBroadcast("sync_start") reaches the
     * receiver registered for "sync_start" in onCreate.
     */
    public void sendBroadcast(String name,Bundle param){
        Tools.log("broadcast : com.raltedor."+name);

        Intent intent = new Intent("com.raltedor."+name);
        intent.putExtra("param",param);

        // This calls the Context method taking an Intent, not the String overloads above.
        sendBroadcast(intent);
    }

    /**
     * Rebuilds the breadcrumb and also refreshes the side menu.
     */
    public void refreshBreadcrumb() {
        refreshBreadcrumb(Boolean.valueOf(true));
    }

    /**
     * Clears and rebuilds every breadcrumb element from the fragment stack, styles the arrows by
     * position, then refreshes the order banner and, when asked, the menu.
     */
    public void refreshBreadcrumb(Boolean refreshMenu) {
        int i;
        last_name_for_tracking = "";
        HorizontalScrollView display = (HorizontalScrollView) getSupportActionBar().getCustomView();
        LinearLayout wrap = (LinearLayout) display.findViewById(R.id.wrap);
        wrap.removeAllViews();
        View arrowPrincipal = display.findViewById(R.id.arrow_principal);
        // With a single stacked screen the leading arrow takes the "before last" style, because
        // the only element is also the last.
        if (FragmentsSupervisor.getSize() == 1) {
            arrowPrincipal.setBackgroundDrawable(ToolsRes.getDrawable(R.drawable.breadcrumbs_arrow_before_last));
        } else {
            arrowPrincipal.setBackgroundDrawable(ToolsRes.getDrawable(R.drawable.breadcrumbs_arrow));
        }

        i = 0;
        // i counts positions from 1, so it equals getSize() on the last element.
        for (ParentFragment fragment : FragmentsSupervisor.getFragments()) {
            i++;
            LinearLayout view = (LinearLayout) getLayoutInflater().inflate(R.layout.breadcrumb_element, null);
            View arrow = view.findViewById(R.id.arrow);
            TextView txt = (TextView) view.findViewById(R.id.txt);
            // The home screen is shown as a 30dip icon in place of its text; like the text, the
            // icon carries its fragment as tag for onClickBreadcrumb.
            if (fragment.getClass().equals(HomeFragment.class)) {
                LinearLayout.LayoutParams img_params = new LinearLayout.LayoutParams(Tools.dip(30), -1);
                img_params.setMargins(10, 10, 10, 10);
                ImageView img = new ImageView(this);
                img.setLayoutParams(img_params);
                img.setImageDrawable(ToolsRes.getDrawable(R.drawable.home));
                img.setScaleType(ImageView.ScaleType.FIT_CENTER);
                img.setClickable(true);
                img.setTag(fragment);
                img.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        onClickBreadcrumb(v);
                    }
                });
                view.removeView(txt);
                view.addView(img, 0);
            } else {
                last_name_for_tracking = fragment.getClass().getSimpleName()+"~"+fragment.getBreadcrumbName();
                txt.setText(fragment.getBreadcrumbName());
                txt.setTag(fragment);
                txt.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        onClickBreadcrumb(v);
                    }
                });
            }


            // Example with three stacked screens: element 1 keeps the default arrow, element 2
            // gets the "before last" arrow, and element 3 gets the "last" arrow and the hover
            // background.
            if (i == FragmentsSupervisor.getSize()) {
                view.setBackgroundColor(ToolsRes.getColor(R.color.action_bar_background_hover));
                arrow.setBackgroundDrawable(ToolsRes.getDrawable(R.drawable.breadcrumbs_arrow_last));
            } else if (i == FragmentsSupervisor.getSize() - 1) {
                arrow.setBackgroundDrawable(ToolsRes.getDrawable(R.drawable.breadcrumbs_arrow_before_last));
            }

            wrap.addView(view);

        }
        // Posted with a 100 ms delay on the main looper so the scroll runs after the new elements
        // are laid out; the page view reads last_name_for_tracking at that moment, so a newer
        // refresh within that delay wins.
        Handler handler = new Handler(MainApplication.getAppContext().getMainLooper());
        Runnable runnable = new Runnable() {
            public void run() {
                HorizontalScrollView scroller = (HorizontalScrollView) getSupportActionBar().getCustomView();
                scroller.fullScroll(66);

                MainApplication application = (MainApplication) getApplication();
                application.pageView(last_name_for_tracking);


            }
        };
        handler.postDelayed(runnable, 100);
        // refreshOrderFlag runs on every refresh; only the menu rebuild depends on refreshMenu.
        if (refreshMenu.booleanValue()) {
            _menu_fragment.refreshMenuContent();
        }
        refreshOrderFlag();

    }
    /**
     * Pops every screen above the tapped one, shows the tapped one, then rebuilds the breadcrumb
     * and closes the drawer.
     */
    public void onClickBreadcrumb(View v) {
        try {
            FragmentManager fm = getSupportFragmentManager();
            ParentFragment fragment = (ParentFragment) v.getTag();
            // The tag set in refreshBreadcrumb holds the fragment itself, so its list index is the
            // stack position.
            int k = FragmentsSupervisor.getFragments().indexOf(fragment);
            FragmentTransaction transaction = fm.beginTransaction();
            if (FragmentsSupervisor.getSize() > k) {
                // Removal goes from the top down so the indices still to remove stay valid; for
                // example with four screens and a tap on index 1, indices 3 then 2 are removed.
                for (int i = FragmentsSupervisor.getSize() - 1; i >= k + 1; i--) {
                    transaction.remove(FragmentsSupervisor.getFragments().get(i));
                    FragmentsSupervisor.getFragments().remove(i);
                }
                // Tapping the top element removes nothing, but onShow is still called and the
                // fragment is shown again.
                FragmentsSupervisor.getFragments().get(k).onShow();
                transaction.show(FragmentsSupervisor.getFragments().get(k));
                transaction.commit();
            }
            refreshBreadcrumb();
            _menu_fragment.close();
        } catch (Exception e) {
            // Any exception is logged as a warning and the later steps, including the breadcrumb
            // refresh, are skipped.
            Tools.log("MainActivity", "Erreur onClickBreadcrumb", e, Tools.LG_GRAVITY_WARNING);
        }
    }

    /**
     * An open popup takes the back press; otherwise the top screen is popped, and with a single
     * screen left the activity finishes and the process is ended.
     */
    @Override
    public void onBackPressed() {
        // on retire un fichier au breadcrumb
        if(closePopup()) return; // prioritaire sur tout le reste
        // With an empty stack the back press does nothing.
        if (FragmentsSupervisor.getSize() > 0) {
            if (FragmentsSupervisor.getSize() == 1) {
                finish();
                // System.exit ends the process, so the breadcrumb refresh below is not reached in
                // this case.
                System.exit(0);
            } else {
                FragmentsSupervisor.onBackPressed();
            }

            refreshBreadcrumb();
        }
    }

    /**
     * Returns true after dismissing the first showing popup, which leaves _popup.
     */
    public Boolean closePopup(){
        // Returning right after the removal stops the loop before it goes on over the changed
        // list; popups that are not showing stay in the list.
        if(_popup!=null && _popup.size()>0){
            for(PopupWindow p : _popup ) {
                if(p.isShowing()){
                    p.dismiss();
                    _popup.remove(p);
                    return true;
                }
            }
        }
        return false;
    }



    /**
     * When finishing, no menu is shown and the menu fragment, still null, is not touched.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        if(_is_finish){
            return false;
        }

        getMenuInflater().inflate(R.menu.main, menu);

        // With the drawer closed the inflated menu is returned as is; only with the drawer open
        // does the call fall through to the parent.
        if(!_menu_fragment.isDrawerOpen()){
            return true;
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Refresh de la barre d'information autours de la commande
     */
    public static void refreshOrderFlag(){
        ParentFragment currentFrag = FragmentsSupervisor.getLastFragment();
        LinearLayout view = (LinearLayout) Const.main_activity.findViewById(R.id.ord_flag);
        // The banner shows only when the config value "show_order_flag" is 1, an order is current,
        // and the top screen is neither the order screen nor the home screen, compared by simple
        // class name; in every other case it is hidden.
        if (Const.get("show_order_flag")==1 && Const.ord_id>0 && currentFrag!=null && !currentFrag.getClass().getSimpleName().equals("OrderFragment") && !currentFrag.getClass().getSimpleName().equals("HomeFragment")) {

            TextView total_products = (TextView)view.findViewById(R.id.ord_flag_total_products);
            TextView total_order = (TextView)view.findViewById(R.id.ord_flag_total_order);
            TextView order_id = (TextView)view.findViewById(R.id.ord_flag_order_id);
            TextView order_user = (TextView)view.findViewById(R.id.ord_flag_order_user);

            view.setVisibility(View.VISIBLE);

            // A tap pops every screen above the OrderFragment; for example with five screens and
            // the OrderFragment at index 1, cpt_init is 5, so three pops run and two screens
            // remain.
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    List<ParentFragment> fragments = FragmentsSupervisor.getFragments();
                    int cpt_init = fragments.size();
                    for(int i=0; i<fragments.size(); i++){
                        if(fragments.get(i).getClass().getSimpleName().equals("OrderFragment")){
                            for(int a=(i+1); a<cpt_init; a++){
                                FragmentsSupervisor.onBackPressed();
                            }
                            Const.main_activity.refreshBreadcrumb();
                        }
                    }

                }
            });

            FdvContentValues ord = OrdersDb.getInstance().getSingle(Const.ord_id);
            //si aucun produit dans la commande on affiche directement zero
            if (ord!=null && ord.size()>0){
                // An order whose "products" value is 0 shows "0" without counting its lines.
                if (ord.getAsDouble("products")==0){
                    total_products.setText("0");
                } else {
                    total_products.setText(String.valueOf(OrdProductsDb.getInstance().get_count(Const.ord_id, false)));
                }
                //on met à jour le montant de la commande
                total_order.setText(Strings.viewPrice(OrdersDb.getInstance().get_total_without_port(Const.ord_id,true)));
                order_id.setText(OrdersDb.getInstance().getRef(ord));
                //mise à jour de l'utilisateur (si utilisateur = 0 alors on affiche directement dans la vue le nom du CA)
                if (ord.getAsInteger("user")>0) {
                    FdvContentValues data_usr = UsersDb.getInstance().get_single(ord.getAsInteger("user"));    //recuperation dans la base des données utilisateurs
                    if(data_usr!=null && data_usr.size()>0){
                        order_user.setText(UsrDisplay.getUsrName(data_usr));
                    }
                }else{
                    order_user.setText(ToolsRes.getString(R.string.turnover));
                }
            }
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Called by addOrderFromModel once it has started the copy and popped two screens.
     */
    public interface addOrderFromModelInterface{
        public void onComplete();
    }

    /**
     * Same as the four-argument version with no dft_ids.
     */
    public void addProductToOrder(int prd_id, double fdv_promo, int qty){
        addProductToOrder(prd_id,fdv_promo,qty,null);
    }

    /**
     * When no order is current, one is created first and its OrderFragment is put at the bottom of
     * the stack, then the product is added by an async task whose end calls
     * OrdProductsAddAsyncTaskComplete.
     */
    public void addProductToOrder(int prd_id, double fdv_promo, int qty,ArrayList<Integer> dft_ids){
        if(Const.ord_id==0){
            addOrder(true,null);
        }

        new OrdProductsAddAsyncTask(this,prd_id,fdv_promo,qty,dft_ids).execute();
    }

    /**
     * Tells listeners that a product was added: the promo popup, the product table of the current
     * order (for order 12 the action ends in "-TableProducts-12") and the banner.
     */
    public void OrdProductsAddAsyncTaskComplete(){
        sendBroadcast("OrdPromoPopup");
        sendBroadcast("OrderFragment-TableProducts-"+Const.ord_id);
        MainActivity.refreshOrderFlag();
    }

    /**
     * Returns 0, not the id, when an order is already current; otherwise inserts a new order row
     * and returns its row id, which also becomes Const.ord_id.
     */
    public int addOrder(Boolean addFragement,Integer addModel){
        if(Const.ord_id>0){
            return 0;
        }else{

            // on initie les valeurs de la premiere sauvegarde
            ContentValues values = new ContentValues();
            values.put("ord_date", Strings.getCurrentDatetime());
            values.put("ord_state_id", 28);
            values.put("ord_seller_id", Authenticator.getSellerId());
            // The "ord_id" column gets a value from get_new_ord_id, while Const.ord_id below takes
            // the value returned by add_row.
            values.put("ord_id", OrdersDb.getInstance().get_new_ord_id());

            // on ajout la commande dans la base de données et retourn son id
            Const.ord_id = OrdersDb.getInstance().add_row(values);

            // With a model the OrderFragment is pushed on top through the callback; without one it
            // is inserted with addFirst.
            if (addModel!=null) {
                addOrderFromModel(addModel, new addOrderFromModelInterface() {
                    @Override
                    public void onComplete() {
                        if(addFragement){
                            Bundle params = new Bundle();
                            params.putInt("id", Const.ord_id);
                            FragmentsSupervisor.add(OrderFragment.class, params);
                        }
                    }
                });
            }else if(addFragement){
                Bundle params = new Bundle();
                params.putInt("id", Const.ord_id);
                FragmentsSupervisor.addFirst(OrderFragment.class, params);
            }

        }


        return Const.ord_id;
    }


    /**
     * Starts the copy of the model's products, pops two screens and then calls the callback right
     * away, before the task has ended.
     */
    public void addOrderFromModel(Integer ord_id_model,addOrderFromModelInterface callback){
        new ModelProductAsynctask(ord_id_model).execute();

        //retour automatique sur la page categorie pour les produits de type model
        onBackPressed();
        onBackPressed();
        callback.onComplete();
    }

    /**
     * Registered on the application context, so the receiver stays active after this activity is
     * destroyed until unregisterBroadcast is called.
     */
    public void registerBroadcast(BroadcastReceiver receiver,String act){
        MainApplication.getAppContext().registerReceiver(receiver, new IntentFilter("com.raltedor."+act));
    }

    /**
     * Static so the receivers of a previous instance can still be found and unregistered by the
     * next onCreate.
     */
    private static List<BroadcastReceiver> _own_receivers = new ArrayList<>();

    private BroadcastReceiver keepReceiver(BroadcastReceiver receiver){
        _own_receivers.add(receiver);
        return receiver;
    }

    /**
     * Errors are ignored, so a receiver that was never registered or is already unregistered can
     * be passed safely.
     */
    public void unregisterBroadcast(BroadcastReceiver receiver){
        try {
            MainApplication.getAppContext().unregisterReceiver(receiver);
        }catch(Exception e){

        }
    }

    /**
     * Hides the keyboard and drops focus when the user taps outside the focused number picker or
     * edit field, then hands the event on as usual.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event){
        View v = this.getCurrentFocus();
        // on test si une NumberPicker view existe
        if(v instanceof NumberPickerView){
            // on ferme la clavier automatiquement si on clique à l'exterieur du champ
            if(((NumberPickerView)v).isKeyboardAutoHide() && event.getAction()== MotionEvent.ACTION_UP) {
                View edit_quantity = (View) v.getParent();

                int[] coordinates = new int[2];
                edit_quantity.getLocationOnScreen(coordinates);
                //Now we can fetch the correct coordinates inside the view
                float relativeX = (event.getRawX() + edit_quantity.getLeft() - coordinates[0]);
                float relativeY = (event.getRawY() + edit_quantity.getTop() - coordinates[1]);

                // The left and top edges count as inside, the right edge counts as outside, and
                // the bottom edge counts as inside.
                if (relativeX < edit_quantity.getLeft() || relativeX >= edit_quantity.getRight() || relativeY < edit_quantity.getTop() || relativeY > edit_quantity.getBottom()) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    v.clearFocus();
                }
            }
        }else if(v instanceof FdvEditTextView){
            FdvEditTextView edittext = (FdvEditTextView) v;
            // Only short taps count: the time of ACTION_DOWN is kept and an ACTION_UP less than
            // 200 ms later is tested, so drags and long presses keep the focus.
            if(edittext.looseFocusOnClickOutside()){
                if(event.getAction()== MotionEvent.ACTION_DOWN){
                    down_time = new Date().getTime();
                }
                if(down_time>0 && event.getAction()== MotionEvent.ACTION_UP){
                    if((new Date().getTime()-down_time)<200){
                        int[] coordinates = new int[2];
                        edittext.getLocationOnScreen(coordinates);
                        //Now we can fetch the correct coordinates inside the view
                        float relativeX = (event.getRawX() + edittext.getLeft() - coordinates[0]);
                        float relativeY = (event.getRawY() + edittext.getTop() - coordinates[1]);

                        if (relativeX < edittext.getLeft() || relativeX >= edittext.getRight() || relativeY < edittext.getTop() || relativeY > edittext.getBottom()) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                            v.clearFocus();
                        }

                        // Reset only after a qualifying short tap; a slower ACTION_UP leaves the
                        // old down time until the next ACTION_DOWN replaces it.
                        down_time=0;
                    }

                }

            }

        }


        // An exception from the normal dispatch is swallowed and the event is reported as not
        // handled.
        try {
            return super.dispatchTouchEvent(event);
        } catch (Exception e){
            return false;
        }
    }
    /**
     * 0 means no ACTION_DOWN has been recorded for the focused edit field.
     */
    long down_time = 0;


    @Override
    protected void onPause(){
        super.onPause();
        _in_pause = true;
    }

    /**
     * Runs the device check again, prompts for login when needed, then performs the navigation
     * asked by the current intent's extras.
     */
    @Override
    protected void onResume(){
        super.onResume();
        _in_pause = false;

        // on check si le device est activé
        check_device_is_active();

        if(_is_finish){
            return;
        }

        // demande d'authentification si nécessaire
        if(!_is_activity_result && Authenticator.needAuth()){
            startActivity(new Intent(this,AuthenticatorActivity.class));
        }
        _is_activity_result = false; // on reset le flag is_activity_result à Faux, afin de pouvoir demander un nouveau login à la prochaine fois

        Intent intent = getIntent();
        if(intent!=null) {
            // These extras are removed from the stored intent once handled, so they act only once.
            // ParamSyncFragment is pushed only when it is not already on top.
            if (intent.hasExtra("fragment") && intent.getExtras().getString("fragment").equals("ParamSyncFragment")) {
                if(!(FragmentsSupervisor.getLastFragment() instanceof ParamSyncFragment))
                    FragmentsSupervisor.add(ParamSyncFragment.class,new Bundle());
            }else if (intent.hasExtra("from_notification")&&intent.getExtras().getBoolean("from_notification")) {
                FragmentsSupervisor.add((Class)intent.getExtras().getSerializable("class"),intent.getExtras().getBundle("extras"));
            }else if(intent.hasExtra("popup")&& intent.getExtras().getBoolean("popup") && intent.hasExtra("class") && intent.getSerializableExtra("class").equals(TaskPopup.class)){
                // The task popup opens 1.5 s later with the user and check-in ids from "extras",
                // both 0 when absent.
                new Handler().postDelayed(  new Runnable() {
                    public void run() {
                        TaskPopup task_popup = new TaskPopup((ViewGroup) _menu_fragment.getView(), intent.getBundleExtra("extras").getInt("usr_id", 0), intent.getBundleExtra("extras").getInt("checkin_id", 0),1);
                    }
                },1500);

            }
            // "class" and "extras" stay in the stored intent but cannot act alone, since each
            // branch needs one of the removed keys.
            Intent cleared = new Intent(intent);
            cleared.removeExtra("fragment");
            cleared.removeExtra("from_notification");
            cleared.removeExtra("popup");
            setIntent(cleared);


        }

    }

    /**
     * Errors while unlocking or hiding notifications are ignored so that super.onDestroy always
     * runs.
     */
    @Override
    protected void onDestroy(){
        try {
            unlockAll();
            NotificationTools.hideAll();
        } catch (Exception e){
            //on ne fait rien
        }
        super.onDestroy();
    }

    /**
     * Releases the locks on orders, notes, addresses and users; skipped when no account token is
     * stored, since the data needs a logged-in account.
     */
    public void unlockAll(){
        if(Authenticator.getAccountToken().equals("")){
            return;
        }
        // on débloque forcément le verrou de toutes les tables
        OrdersDb.getInstance().unlockall();
        FldObjNotesDb.getInstance().unlockall();
        UsersAddressDb.getInstance().unlockall();
        UsersDb.getInstance().unlockall();
    }

    // fragment qui attend le résultat d'une autre activity
    ParentFragment fragment_wait_result = null;
    /**
     * Only one fragment can wait at a time; a new call replaces the previous one.
     */
    public void  setFragmentWaitResult(ParentFragment fragment){
        fragment_wait_result = fragment;
    }

    /**
     * The result goes to the waiting fragment once and the link is cleared; the flag is set in
     * every case so the following onResume skips the login prompt.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(fragment_wait_result!=null){

            fragment_wait_result.onActivityResult(requestCode, resultCode, data);

            fragment_wait_result = null;
        }
        _is_activity_result = true;
    }

    private void check_device_is_active(){

        // When the device is not active, this opens ActivesyncActivity and finishes. The callers
        // check _is_finish after it and stop there.
        if(ConfigDb.getInt("sync_is_active",0,false)==0){

            //on propose à l'utilisateur de re_activer cet Device
            Intent intent = new Intent(this,ActivesyncActivity.class);
            startActivity(intent);
            _is_finish = true;
            finish();
            return;
        }
    }

    /**
     * Like the token check in onCreate, but driven by needAuth: it opens the login screen with
     * "reload" and finishes, so callers must check _is_finish afterwards.
     */
    public void check_device_need_auth() {
        if (Authenticator.needAuth()) {
            Intent intent = new Intent(this, AuthenticatorActivity.class);
            intent.putExtra("reload",true);
            startActivity(intent);
            _is_finish = true;
            finish();
        }
    }


}
