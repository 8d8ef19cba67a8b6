/*
 * Shows and edits one order record on screen. onCreateView resolves or creates the order id, locks
 * the row, wires the widgets and then calls init(). init() runs an Init task that reloads the
 * order from OrdersDb and decides whether it is editable. It then fills each section in turn:
 * header, customer and addresses, payment, delivery, services, products table and models, plus the
 * invoice, BL and PL lists for read-only orders. Edits are written through OrdersDb or through
 * async tasks whose completion callbacks reload the products table, services and delivery. The
 * static Const fields, set in onResume and cleared in onDetach, expose the current order to other
 * components, and broadcasts keyed by order id trigger a re-init, a table reload or a switch to
 * another order.
 */
package com.raltedor.fragments;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.raltedor.MainActivity;
import com.raltedor.MainApplication;
import com.raltedor.R;
import com.raltedor.auth.Authenticator;
import com.raltedor.components.FragmentsSupervisor;
import com.raltedor.components.adapters.BlAdapter;
import com.raltedor.components.adapters.InvoiceAdapter;
import com.raltedor.components.adapters.PlAdapter;
import com.raltedor.components.asynctask.BlAsyncTask;
import com.raltedor.components.asynctask.InvoicesAsyncTask;
import com.raltedor.components.asynctask.OrdProductDelAsyncTask;
import com.raltedor.components.asynctask.OrdProductUpdAsyncTask;
import com.raltedor.components.asynctask.OrdProductsAsyncTask;
import com.raltedor.components.asynctask.OrdPromoAddAsyncTask;
import com.raltedor.components.asynctask.OrdPromoDelAsyncTask;
import com.raltedor.components.asynctask.OrdUserUpdAsyncTask;
import com.raltedor.components.asynctask.PlAsyncTask;
import com.raltedor.components.display.AdrDisplay;
import com.raltedor.components.display.OrdPromoCompletion;
import com.raltedor.components.display.PrdSearchDisplay;
import com.raltedor.components.display.list.OrdProductListDisplay;
import com.raltedor.components.form.ModelsForm;
import com.raltedor.components.popup.OrdBarcodePopup;
import com.raltedor.components.popup.OrdCgvPopup;
import com.raltedor.components.popup.OrdPromoPopup;
import com.raltedor.components.popup.OrdSignPopup;
import com.raltedor.components.popup.ProductPopup;
import com.raltedor.components.popup.ProductPricePopup;
import com.raltedor.components.popup.SendMailPopup;
import com.raltedor.includes.Const;
import com.raltedor.includes.catalog.ProductsDb;
import com.raltedor.includes.catalog.prd.PrdDepositsDb;
import com.raltedor.includes.catalog.promotions.PmtCodesDb;
import com.raltedor.includes.delivery.ServicesDb;
import com.raltedor.includes.fld.FldObjValuesDb;
import com.raltedor.includes.orders.OrdPaymentModelDetailsDb;
import com.raltedor.includes.orders.OrdPaymentTypesDb;
import com.raltedor.includes.orders.OrdProductsDb;
import com.raltedor.includes.orders.OrdSignaturesDb;
import com.raltedor.includes.orders.OrdersDb;
import com.raltedor.includes.other.CgvDb;
import com.raltedor.includes.other.ConfigDb;
import com.raltedor.includes.other.HistoryDb;
import com.raltedor.includes.other.RiashopSyncTasksDb;
import com.raltedor.includes.other.StatsDb;
import com.raltedor.includes.tools.CursorDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.Tools;
import com.raltedor.includes.tools.ToolsRes;
import com.raltedor.includes.users.UsersDb;
import com.raltedor.includes.users.UsersPaymentTypesDb;
import com.raltedor.views.FdvEditTextSearchView;
import com.raltedor.views.FdvEditTextView;
import com.raltedor.views.FdvScrollView;
import com.raltedor.views.FilterView;
import com.raltedor.views.IcBtnView;
import com.raltedor.views.LinearLayoutFloating;
import com.raltedor.views.SignatureView;
import com.raltedor.views.TableView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements the completion interfaces of every async task it starts, so each task reports back
 * here and the fragment decides which sections to rebuild.
 */
public class OrderFragment extends ParentFragment implements
        OrdUserUpdAsyncTask.OrdUpdUserAsyncTaskInterface,
        OrdProductUpdAsyncTask.OrdProductUpdAsyncTaskInterface,
        OrdProductDelAsyncTask.OrdProductDelAsyncTaskInterface,
        OrdPromoAddAsyncTask.OrdPromoAddAsyncTaskInterface,
        OrdPromoDelAsyncTask.OrdPromoDelAsyncTaskInterface,
        InvoicesAsyncTask.InvoicesAsyncTaskInterface,
        BlAsyncTask.BlAsyncTaskInterface,
        PlAsyncTask.PlAsyncTaskInterface
{
	/**
	 * Section containers looked up once in onCreateView from the fragment_order layout; the *Load
	 * methods clear and refill them on each init.
	 */
	LinearLayout address_content;
	LinearLayout delivery_content;
	LinearLayout payment_content;
	LinearLayout srv_delivery_content;
	RelativeLayout action_content;
	LinearLayout sign_content;
	LinearLayout ord_services;
	LinearLayout pipe_content;

	IcBtnView _btn_duplicate;
	IcBtnView _btn_mail;
	IcBtnView _btn_need_sync;
	LinearLayout models_content;
	
	Button ord_delete;
	Button ord_valid;
	Button ord_update;
	Button ord_sign;
	Button ord_btn_catalog;
	Button ord_btn_cadencier;
	/**
	 * Kept in a field so that onActivityResult can hand a scanned barcode to the popup that
	 * started the scan.
	 */
	OrdBarcodePopup ordBarcodePopup;
	SendMailPopup sendMailPopup;
    Button ord_btn_model;

    TextView ord_date;

	RelativeLayout add_ref_content;
	LinearLayout add_usr_content_wrap;
	LinearLayout add_ref_content_wrap;
	FdvEditTextSearchView input_search;
	ImageButton ord_btn_scan;
	
	EditText dlv_livr;
	FdvEditTextView ord_ref;
	FdvEditTextView ord_comments;
	
	public FrameLayout ord_products_loader;
	
	private GridView invoices_list;
	private InvoiceAdapter invoice_adapter;

	private GridView bl_list;
	private BlAdapter bl_adapter;

	private GridView pl_list;
	private PlAdapter pl_adapter;

	/**
	 * Handles to the last ref, comment and search tasks, so that a newer keystroke can cancel the
	 * previous pending task before queuing its own.
	 */
	private ordRefTask ordRefTask;
	private ordCommentTask ordCommentTask;
	private searchRefTask searchRefTask;
	
	/**
	 * Created once in onCreateView with its callbacks; productsTableLoad reuses it through
	 * launchTask for every later reload.
	 */
	private OrdProductsAsyncTask ordProductsAsyncTask;
	
	public LinearLayoutFloating products_filter;
	
    TextView ord_title;
    TextView ord_state;
    
    TextView ord_dlv_date_msg;
    TextView ord_dlv_date_msg_dlv;
    TextView ord_dlv_date_msg_alert;
    LinearLayout ord_dlv_date_msg_content;
    
    public TableLayout products_content;
    public LinearLayout order_total_more;
    public TextView ord_total;

    TextView order_comment;
    LinearLayout order_comment_container;

    TextView ord_usr_title;
    TextView ord_usr_ref;
    /**
     * Shared by both seek bars in loadPipe. The sign-rate listener also saves it, so a rate change
     * stores the current delay as well.
     */
    Integer ord_sign_delay;

    /**
     * Set in onCreateView either from the "id" argument or from activity.addOrder; 0 means no
     * usable order, and onCreateView then stops.
     */
    private Integer ord_id = 0;
	private Integer ord_usr_id = 0;
    /**
     * Latest snapshot of the order row, replaced by reloadOrder. It is null before the first
     * reload and when the row no longer exists, which is why many listeners return early on null.
     */
    public FdvContentValues order = null;
    /**
     * Computed in Init.doInBackground by OrdersDb.editable. It picks between the editable and
     * read-only branches of every loader and listener.
     */
    public Boolean editable = false;
    /**
     * Makes sure Init adds the history entry only once per fragment instance, even though init()
     * runs again after each change.
     */
    private Boolean is_push_in_history = false;
    public String ord_usr_name = "";
    /**
     * True when onCreateView created the order itself. The products callback then sets it from
     * has_lines, and onDetach deletes the order if it is still true, so a new order with no loaded
     * lines is removed on exit.
     */
    public Boolean devis_is_empty = false;
    /**
     * Starts from the fdv_ord_show_childs config value (default true). The filter view in
     * onCreateView toggles it and reloads the table.
     */
    public Boolean show_child = ConfigDb.getBoolean("fdv_ord_show_childs", true);

    /**
     * True from onSaveInstanceState until the next onResume. While it is set, broadcastSwitchId
     * stores the target id in need_broadcast_switch instead of navigating.
     */
    private Boolean fragment_state_saved= false;
    /**
     * Id of the order to open on the next onResume; 0 means no switch is pending.
     */
    private int need_broadcast_switch = 0;

    public FdvScrollView layout = null;
    Handler h = new Handler();
    /**
     * Current Init task. init() cancels it before starting a new one, and onDetach cancels it too.
     */
    Init init = null;

    public LayoutInflater inflater;

    /**
     * Spinner items rebuilt by deliveryLoad from the allowed deposits. deposit_id is the selected
     * deposit, which deliveryUpdate compares with the order's dps_id.
     */
    List<FdvContentValues> depositList = new ArrayList<>();
    int deposit_id;

    /**
     * Service picked in the radio group. serviceUpdate writes it when it differs from the order's
     * srv_id.
     */
    int service_id = 0;
    String date_livr;

    /**
     * myCalendar holds the date shown in the picker and saved on the user's choice.
     * myCalendar_estimated keeps the earliest date from get_date_livr for the auto path.
     * myCalendar_selected turns true only after a pick, so deliveryUpdate(false) called from the
     * deposit spinner does not overwrite the stored date.
     */
    Calendar myCalendar = Calendar.getInstance();
    Calendar myCalendar_estimated = Calendar.getInstance();
    Boolean myCalendar_selected = false;

	/**
	 * Sets the inherited menu_select and is_unique values before any view exists; Init appends a
	 * second menu entry later, depending on the order state.
	 */
	public OrderFragment() {
		menu_select.add("1");
		is_unique = true;
	}

    /**
     * Copies the picked date into myCalendar and flags it as chosen, so that deliveryUpdate(false)
     * formats it into dlv_livr and saves it on the order.
     */
    OnDateSetListener date = new OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            myCalendar_selected = true;
            deliveryUpdate(false);
            dlv_livr.clearFocus();
        }

    };

	/**
	 * Resolves the order id, bails out on a missing order, inflates the layout and looks up every
	 * view, attaching listeners that write straight to OrdersDb or go through confirmation
	 * dialogs. It then sets up the products task callbacks and ends with init(), so that every
	 * view already exists when Init.onPostExecute fills them in.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;

        // Without an "id" argument a new order is created and flagged empty, so onDetach deletes
        // it unless products are loaded. A "usr_id" argument assigns the customer right away.
        if(!getArguments().containsKey("id")) {
			ord_id = activity.addOrder(false, null);
            devis_is_empty = true;
            if (getArguments().containsKey("usr_id")) {
                OrdersDb.getInstance().update_user(ord_id, getArguments().getInt("usr_id"));
            }
        }
		else
		{
			ord_id = getArguments().getInt("id");
		}

		// Covers both a 0 from addOrder and an id whose row is gone. The method returns the layout
		// field, which has not been inflated yet at this point.
		if(ord_id.equals(0) || !OrdersDb.getInstance().exists(ord_id)) {
			activity.getFragmentError();
			return layout;
		}
		
		layout =  (com.raltedor.views.FdvScrollView) inflater.inflate(R.layout.fragment_order, container, false);
		// Publishes the id to the static Const used by other components. The lock set here is
		// released by lock(ord_id, false) in onDetach.
		Const.ord_id = ord_id;
		OrdersDb.getInstance().lock(ord_id, true);

        order_total_more = (LinearLayout) layout.findViewById(R.id.order_total_more);
        ord_total = (TextView) layout.findViewById(R.id.ord_total);

        TextView ord_total_label = (TextView) layout.findViewById(R.id.ord_total_label);
        // The suffix follows Const.DISPLAY.is_ttc, the same test the products callback uses to
        // choose between total_ttc and total_ht for ord_total.
        ord_total_label.setText(ToolsRes.getString(R.string.amount) + " " + (Const.DISPLAY.is_ttc() ? "TTC" : "HT"));

        LinearLayout ord_total_wrap = (LinearLayout) layout.findViewById(R.id.ord_total_wrap);
        ord_total_wrap.setLongClickable(true);
        // A long press toggles the detail table that the products callback fills. It returns
        // false, so the event is not marked as consumed.
        ord_total_wrap.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (order_total_more.getVisibility() == View.VISIBLE)
                    order_total_more.setVisibility(View.GONE);
                else
                    order_total_more.setVisibility(View.VISIBLE);

                return false;
            }
        });

        order_comment_container = (LinearLayout) layout.findViewById(R.id.order_comments_container);
        order_comment = (TextView) layout.findViewById(R.id.order_comment);

        // Reads Const.ord_usr_id as it stands when the view is created; Init and onResume update
        // it from the order afterwards.
        if (UsersDb.getInstance().is_locked(Const.ord_usr_id)) {
            LinearLayout msg_usr_locked_wrap = (LinearLayout) layout.findViewById(R.id.msg_usr_locked_wrap);
            msg_usr_locked_wrap.setVisibility(View.VISIBLE);
            TextView msg_usr_locked = ((TextView) layout.findViewById(R.id.msg_usr_locked));
            msg_usr_locked.setText(ToolsRes.getString(R.string.usr_account_locked));
        }

		ord_products_loader = ((FrameLayout) layout.findViewById(R.id.ord_products_loader));
		ord_products_loader.setVisibility(View.GONE);
		
		products_content = ((TableLayout) layout.findViewById(R.id.ord_products));
		products_filter = (LinearLayoutFloating) layout.findViewById(R.id.products_filter);

        // Toggling the filter copies its state into show_child and reloads the table, services
        // included.
        FilterView table_filter = new FilterView(Const.main_activity, ToolsRes.getString(R.string.show_child_products), false);
        table_filter.setState(show_child);
        table_filter.addOnClickListener(new FilterView.OnClickListener() {
            @Override
            public void onClick(FilterView filterView) {
                show_child = filterView.isActive();
                productsTableLoad(true);
            }
        });
        products_filter.addView(table_filter);

		add_ref_content_wrap = ((LinearLayout) layout.findViewById(R.id.add_ref_content_wrap));
		add_ref_content = ((RelativeLayout) layout.findViewById(R.id.add_ref_content));

        ord_btn_scan = (ImageButton) add_ref_content.findViewById(R.id.ord_btn_scan);
        // Opens the barcode popup on the current order and keeps it in ordBarcodePopup for
        // onActivityResult.
        ord_btn_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ordBarcodePopup = new OrdBarcodePopup(OrderFragment.this, order, layout);
            }
        });

		input_search = (FdvEditTextSearchView) add_ref_content.findViewById(R.id.input_search);
        // Each change cancels the previous searchRefTask and starts a new one. An empty search
        // makes the task return null, which clears the results area.
        input_search.setInterface(new FdvEditTextSearchView.FdvEditTextSearchViewInterface() {
            @Override
            public void onSearchChange(String search, Boolean is_on_action) {
                if (searchRefTask != null) searchRefTask.cancel(true);
                searchRefTask = new searchRefTask();
                searchRefTask.execute(new String[]{search});
            }
        });

		ord_ref = ((FdvEditTextView) layout.findViewById(R.id.ord_ref));
		ord_ref.setLooseFocusOnClickOutside(true);
		// Ignores changes before the order is loaded and text equal to the stored ref. Because of
		// this check, Init's setText does not write the same value back. Otherwise the pending
		// task is cancelled and the latest text is queued for update_ref.
		ord_ref.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if(order == null) {
					return;
				}
				if(!s.toString().equals(order.getAsString("ref"))) {
					if(ordRefTask != null) ordRefTask.cancel(true);
					ordRefTask = new ordRefTask();
					ordRefTask.execute(new String[] {s.toString()});
				}
			}

		});
		// Stays disabled until Init.onPostExecute enables it; read-only orders disable it again.
		ord_ref.setEnabled(false);

		ord_comments = ((FdvEditTextView) layout.findViewById(R.id.ord_comments));
		ord_comments.setLooseFocusOnClickOutside(true);
		// Same pattern as the ref field, comparing against and writing to the dlv-notes column
		// through ordCommentTask; it also ignores a null sequence.
		ord_comments.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				if(order == null) {
					return;
				}
				if (s == null) {
					return;
				}
				if (s.toString().equals(order.getAsString("dlv-notes"))) {
					return;
				}
				if(ordCommentTask != null) ordCommentTask.cancel(true);
				ordCommentTask = new ordCommentTask();
				ordCommentTask.execute(new String[] {s.toString()});
			}

		});
		ord_comments.setEnabled(false);

		ord_btn_catalog = (Button) layout.findViewById(R.id.ord_btn_catalog);
		ord_btn_catalog.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Bundle param = new Bundle();
				FragmentsSupervisor.add(CatalogFragment.class, param);
			}
		});
		
		ord_btn_cadencier = (Button) layout.findViewById(R.id.ord_btn_cadencier);
		ord_btn_cadencier.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FragmentsSupervisor.add(OrderCadencierFragment.class, new Bundle());
			}
		});
		
		// The models button is shown only when OrdersDb returns at least one order in state 26.
		// The cursor is closed either way.
		Bundle param_models = new Bundle();
		param_models.putInt("state", 26);
		Cursor c_models = OrdersDb.getInstance().get(param_models);
		if(c_models.getCount() > 0) {
			ord_btn_model = (Button) layout.findViewById(R.id.ord_btn_model);
			ord_btn_model.setVisibility(View.VISIBLE);
			ord_btn_model.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Bundle param = new Bundle();
					param.putInt("ord_id", ord_id);
					FragmentsSupervisor.add(OrdModelsFragment.class, param);
				}
			});
		}
		c_models.close();

		ord_delete = (Button) layout.findViewById(R.id.ord_delete);
		// After confirmation the order row is deleted, the dialog closed and the fragment popped
		// with onBackPressed.
		ord_delete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(Const.main_activity)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.confirm)
					.setMessage(R.string.confirm_ord_delete)
					.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					})
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							OrdersDb.getInstance().delete(ord_id);
							dialog.cancel();
							activity.onBackPressed();
						}
					})
					.show();
			}
		});

		ord_update = (Button) layout.findViewById(R.id.ord_update);
		// After confirmation the order is set back to state 28 and its stored signature deleted.
		// init() then re-reads editability and redraws every section.
		ord_update.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(Const.main_activity)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.confirm)
					.setMessage(R.string.confirm_ord_update)
					.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					})
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							OrdersDb.getInstance().update_state(ord_id, 28);
							OrdSignaturesDb.getInstance().del_row(ord_id);
							init();
						}
					})
					.show();
			}
		});

		ord_sign = (Button) layout.findViewById(R.id.ord_sign);
		// Runs ord_check first. When CgvDb has entries the CGV popup is shown; otherwise
		// ord_cgv_accepted opens the signature popup directly.
		ord_sign.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
                if(ord_check()) {
                    if (CgvDb.getInstance().get().size() > 0) {
                        new OrdCgvPopup(OrderFragment.this, layout);
                    } else {
                        ord_cgv_accepted();
                    }
                }
			}
		});

		ord_valid = (Button) layout.findViewById(R.id.ord_valid);
		// Validation without a signature also needs ord_check to pass, then a confirmation, before
		// ord_valid runs.
		ord_valid.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(ord_check()) {
					new AlertDialog.Builder(Const.main_activity)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.confirm)
						.setMessage(R.string.confirm_ord_valid_without_sign)
						.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						})
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								ord_valid();
							}
						})
						.show();
				}
			}
		});
		
		// With fdv_ord_sign_required set, only the sign path is offered. Init.onPostExecute makes
		// ord_valid visible again only when this flag is false.
		if(ConfigDb.getBoolean("fdv_ord_sign_required")) {
			ord_valid.setVisibility(View.GONE);
		}
		
		// A locked customer hides both finishing buttons unless fdv_usr_locked_can_valid_order
		// allows it.
		if(!ConfigDb.getBoolean("fdv_usr_locked_can_valid_order", false) && UsersDb.getInstance().is_locked(Const.ord_usr_id)) {
			ord_sign.setVisibility(View.GONE);
			ord_valid.setVisibility(View.GONE);
		}

        // tabs

		address_content = (LinearLayout) layout.findViewById(R.id.address_content);
		payment_content = (LinearLayout) layout.findViewById(R.id.payment_content);
		delivery_content = (LinearLayout) layout.findViewById(R.id.delivery_content);
        ord_services = (LinearLayout) layout.findViewById(R.id.tab_ord_services);
        srv_delivery_content = (LinearLayout) layout.findViewById(R.id.srv_delivery_content);
        models_content = (LinearLayout) layout.findViewById(R.id.ord_models_wrap);
		action_content = ((RelativeLayout) layout.findViewById(R.id.action_content));
		sign_content = (LinearLayout) layout.findViewById(R.id.sign_content);

		ord_title = ((TextView) layout.findViewById(R.id.ord_title));
		ord_date = (TextView) layout.findViewById(R.id.ord_date);
		ord_state = (TextView) layout.findViewById(R.id.ord_state);

		ord_usr_title = ((TextView) layout.findViewById(R.id.ord_usr_title));
		ord_usr_ref = ((TextView) layout.findViewById(R.id.ord_usr_ref));

		_btn_duplicate = (IcBtnView) layout.findViewById(R.id.btn_duplicate);
		// duplicate returns -1 on failure. On success this fragment is popped and a new
		// OrderFragment opens on the copy's id.
		_btn_duplicate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Integer new_id = OrdersDb.getInstance().duplicate(ord_id);
				if(new_id.equals(-1)) {
					Tools.alertError(ToolsRes.getString(R.string.error_while_duplicate));
				}
				else {
					Tools.alertSuccess(ToolsRes.getString(R.string.new_devis));
					Bundle param = new Bundle();
					param.putInt("id", new_id);
					activity.onBackPressed();
					FragmentsSupervisor.add(OrderFragment.class, param);
				}
			}
		});

		_btn_mail = (IcBtnView) layout.findViewById(R.id.btn_mail);
		// Passes the order and customer ids to the mail popup; Init shows this button only for
		// state 28 with a configured devis_pdf_url.
		_btn_mail.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle param = new Bundle();
				param.putInt("ord_id", ord_id);
				param.putInt("usr_id", ord_usr_id);
				sendMailPopup = new SendMailPopup(param);
			}
		});

        ord_btn_scan = (ImageButton) add_ref_content.findViewById(R.id.ord_btn_scan);
        ord_btn_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ordBarcodePopup = new OrdBarcodePopup(OrderFragment.this, order, layout);
            }
        });

		_btn_need_sync = (IcBtnView) layout.findViewById(R.id.btn_need_sync);
		// The confirmation is offered only when piece is empty and need_sync is 0; in every other
		// state the click does nothing. Confirming flags the order through need_sync and re-runs
		// init, which switches the button icon.
		_btn_need_sync.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!order.getAsString("piece").equals("") || order.getAsInteger("need_sync") != 0) {

				} else {
					new AlertDialog.Builder(Const.main_activity)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(R.string.confirm)
							.setMessage(R.string.confirm_ord_need_sync)
							.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
							})
							.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									OrdersDb.getInstance().need_sync(ord_id);
									dialog.cancel();
									init();
								}
							})
							.show();
				}
			}
		});

        // Starts at today's date. deliveryLoad later replaces it with the earliest delivery date
        // or the saved date.
        myCalendar.setTime(new Date());

        // Registered here and unregistered in onDetach, not in onResume/onPause, so a switch
        // request still arrives while the fragment is paused. That is why fragment_state_saved is
        // checked in the receiver.
        activity.registerBroadcast(broadcastSwitchId, "OrderFragment-switch-"+ord_id);
		
		ordProductsAsyncTask = new OrdProductsAsyncTask();
		// Start shows the loader. End hides it, shows the child filter only when the table has
		// child lines, and then rebuilds the totals detail and the promotion progress from the
		// current order.
		ordProductsAsyncTask.setInterface(new OrdProductsAsyncTask.OrdProductsAsyncTaskInterface() {
			@Override
			public void onOrdProductsAsyncTaskStart() {
				ord_products_loader.setVisibility(View.VISIBLE);
			}
			@Override
			public void onOrdProductsAsyncTaskEnd(Boolean has_childs, Boolean has_lines, Double total_ht, Double purchase_total_ht, Double shipping_total_ht, Double montant_ht_without_discount) {
				ord_products_loader.setVisibility(View.GONE);
				products_filter.setVisibility(View.GONE);
				if(has_childs) products_filter.setVisibility(View.VISIBLE);
                // The loader and filter are updated before this check, so they are reset even when
                // the order vanished.
                if(order == null) return;
                ord_total.setText(Const.DISPLAY.is_ttc() ? Strings.viewPrice(order.getAsDouble("total_ttc")) : Strings.viewPrice(order.getAsDouble("total_ht")));
                // Two-column table with widths 75 and 25. The row counter advances only when a row
                // is added, so the optional purchase and margin rows leave no gaps.
                TableView table = new TableView(2);
                table.setSize(0, 75);
                table.setSize(1, 25);
                int row = 0;
                table.addCell(row, 0, ToolsRes.getString(R.string.retail_price_ht));
                table.addCell(row, 1, Strings.viewPrice(montant_ht_without_discount), 5);
                row++;
                if(ConfigDb.getBoolean("fdv_usr_show_marge", true)) {
                    table.addCell(row, 0, ToolsRes.getString(R.string.purchase_price_ht));
                    table.addCell(row, 1, Strings.viewPrice(purchase_total_ht), 5);
                    row++;
                }
                table.addCell(row, 0, ToolsRes.getString(R.string.shipping_rate));
                table.addCell(row, 1, Strings.viewPrice(shipping_total_ht), 5);
                row++;
                if(ConfigDb.getBoolean("fdv_usr_show_marge", true)) {
                    // Margin is the HT amount without discount minus the purchase total; the rate
                    // divides it by the order's total_ht. Example: 200 − 150 = 50, and 50 / 250 ×
                    // 100 = 20%.
                    Double marge = montant_ht_without_discount - purchase_total_ht;
                    table.addCell(row, 0, ToolsRes.getString(R.string.margin));
                    table.addCell(row, 1, Strings.viewPrice(marge), 5);
                    row++;
                    table.addCell(row, 0, ToolsRes.getString(R.string.margin_rate));
                    table.addCell(row, 1, Strings.roundInt((marge / order.getAsDouble("total_ht") * 100))+"%", 5);
                    row++;
                }
                table.addCell(row, 0, ToolsRes.getString(R.string.vat));
                // VAT is derived rather than stored, e.g. total_ttc 120 − total_ht 100 = 20.
                table.addCell(row, 1, Strings.viewPrice(order.getAsDouble("total_ttc") - order.getAsDouble("total_ht")), 5);
                row++;
                table.addCell(row, 0, ToolsRes.getString(R.string.product_number));
                table.addCell(row, 1, String.valueOf(order.getAsInteger("products")), 5);
                row++;
                table.addCell(row, 0, ToolsRes.getString(R.string.yes));
                // Counts lines with get_count(ord_id, true); ord_check uses the false variant to
                // require at least one product.
                table.addCell(row, 1, String.valueOf(OrdProductsDb.getInstance().get_count(ord_id, true)), 5);
                row++;
                table.addCell(row, 0, ToolsRes.getString(R.string.yes));
                // The weight from weight_get is formatted with viewPrice(..., false) and followed
                // by the kg unit string.
                table.addCell(row, 1, Strings.viewPrice(OrdersDb.getInstance().weight_get(ord_id), false) + ToolsRes.getString(R.string.kg), 5);
                order_total_more.removeAllViews();
                order_total_more.addView(table.getView());
                // Once the task reports lines, the order is no longer treated as empty, so
                // onDetach keeps it.
                devis_is_empty = !has_lines;

                LinearLayout promo_completion_wrap = (LinearLayout) layout.findViewById(R.id.ord_promo_completion);
                promo_completion_wrap.removeAllViews();
                // For editable orders, looks through type 1 promotion codes that include the
                // current customer and picks the one whose conditions are closest to being met but
                // not yet reached.
                if(editable) {
                    Integer completion = 0;
                    Bundle promo_param = new Bundle();
                    promo_param.putInt("type", 1);
                    List<FdvContentValues> promo = PmtCodesDb.getInstance().get(promo_param);
                    FdvContentValues code = null;
                    for (int i=0; i<promo.size(); i++) {
                        FdvContentValues current_code = promo.get(i);
                        if(PmtCodesDb.getInstance().users_is_included(current_code, Const.ord_usr_id)) {
                            // The first code taken while completion is still 0 is the starting
                            // best. A code under 100 then replaces the best if the best is 100 or
                            // lower. Example: completions 100, 40, 70 give 100, then 40 (best was
                            // 100), then 70 (70 > 40); the result is 70.
                            Integer current_completion = PmtCodesDb.getInstance().conditions_completion(current_code, order);
                            if (completion == 0) {
                                completion = current_completion;
                                code = current_code;
                            }
                            if (current_completion < 100 &&
                                    (completion == 100 || current_completion > completion)) {
                                completion = current_completion;
                                code = current_code;
                            }
                        }
                    }
                    String text = "";
                    Bundle port_amount = OrdersDb.getInstance().get_port_amount(ord_id);
                    // The shipping threshold from get_port_amount wins when the promotion best is
                    // 100 or lower than its completion. Example: best 70, shipping completion 85
                    // gives 85 with the shipping_free text.
                    if (port_amount != null && port_amount.containsKey("completion") && (completion == 100 || port_amount.getInt("completion") > completion)) {
                        completion = port_amount.getInt("completion");
                        text = ToolsRes.getString(R.string.shipping_free);
                    } else if (code != null) {
                        text = PmtCodesDb.getInstance().describe_title(code);
                    }
                    // Nothing is drawn when neither source gave a text. Clicking the bar opens
                    // OrdPromoPopup, titled with the breadcrumb and, if known, the customer name.
                    if (!text.equals("")) {
                        FrameLayout view = new OrdPromoCompletion(ToolsRes.getString(R.string.ord_completion_for, completion, text), completion, true).getView();
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                new OrdPromoPopup(OrderFragment.this, order, layout, getBreadcrumbName() + (ord_usr_name.equals("") ? "" : " - " + ord_usr_name), ToolsRes.getString(R.string.to_optimize_order));
                            }
                        });
                        promo_completion_wrap.addView(view);
                    }
                }
			}
		});
		// Callbacks for top-level lines. Updates and deletes run async tasks whose completion
		// callbacks reload the table, services and delivery. The price click passes the editable
		// flag to ProductPricePopup, and the promo count opens ProductPopup.
		ordProductsAsyncTask.setLineInterface(new OrdProductListDisplay.OrdProductListDisplayInterface() {
			@Override
			public void onLineUpd(int ord_id, int prd_id, int qty, double price) {
				new OrdProductUpdAsyncTask(OrderFragment.this, ord_id, prd_id, price, qty, 0).execute();
			}
			@Override
			public void onLineDel(int ord_id, int prd_id, int qty) {
				new OrdProductDelAsyncTask(OrderFragment.this, ord_id, prd_id, qty).execute();
			}
			@Override
			public void onPriceClick(int ord_id, int prd_id, int parent_id, int depth_id) {
				Bundle param = new Bundle();
				param.putInt("ord_id", ord_id);
				param.putInt("prd_id", prd_id);
				param.putInt("line_id", parent_id);
				param.putInt("col_id", depth_id);
				param.putInt("usr_id", ord_usr_id);
				param.putBoolean("editable", editable);
				new ProductPricePopup(products_content, param);
			}

			@Override
			public void onPromoCountClick(int prd_id) {
				new ProductPopup(prd_id, layout, getBreadcrumbName() + (ord_usr_name.equals("") ? "" : " - " + ord_usr_name), ToolsRes.getString(R.string.product_propose), false);
			}
		});
		// Child lines can only be deleted; update, price and promo clicks are no-ops for them.
		ordProductsAsyncTask.setChildLineInterface(new OrdProductListDisplay.OrdProductListDisplayInterface() {
			@Override
			public void onLineUpd(int ord_id, int prd_id, int qty, double price) {
			}
			@Override
			public void onLineDel(int ord_id, int prd_id, int qty) {
				new OrdProductDelAsyncTask(OrderFragment.this, ord_id, prd_id, qty).execute();
			}
			@Override
			public void onPriceClick(int ord_id, int prd_id, int parent_id, int depth_id) {
			}

			@Override
			public void onPromoCountClick(int prd_id) {
			}
		});

		// Runs last so every view field is assigned before Init.onPostExecute uses it.
		init();

		return layout;
	}
	
	/**
	 * Re-reads the order row. If it is gone, the error screen is shown and order stays null.
	 * Otherwise ord_usr_id and Const.ord_dps_id follow the row. Init calls this from
	 * doInBackground, and productsTableLoad and ord_valid call it on the main thread.
	 */
	public void reloadOrder() {
		order = OrdersDb.getInstance().getSingle(ord_id);
		if(order == null) {
			activity.getFragmentError();
			return;
		}
		ord_usr_id = order.getAsInteger("user");
        Const.ord_dps_id = order.getAsInteger("dps_id");
	}

	/**
	 * Only one Init runs at a time: the previous one is cancelled, and its isCancelled checks stop
	 * its drawing. Nothing starts while the fragment is being removed.
	 */
	private void init() {
		if(init != null) init.cancel(true);
		if(isRemoving()) {
			return;
		}
		init = new Init();
		init.execute();
	}
	
	/**
	 * Reloads the order first so the task gets fresh totals. serviceUpdate passes false so the
	 * radio group that fired the change is not rebuilt from inside its own listener.
	 */
	public void productsTableLoad(boolean serviceLoad) {
		reloadOrder();
		if(serviceLoad) serviceLoad();
		ordProductsAsyncTask.launchTask(order, editable, show_child, products_content);
	}

    /**
     * Runs only when Const.YUTO is set; Init calls it only for state 28 orders, after hiding
     * pipe_content.
     */
    public void loadPipe() {
        if(!Const.YUTO) return;

        pipe_content = (LinearLayout) layout.findViewById(R.id.pipe_content);
        pipe_content.setVisibility(View.VISIBLE);


        // The stored rate ranges from 0 to 10 and is shown ×10, e.g. 7 shows as 70%. A missing or
        // negative value falls back to 0.
        Integer sign_rate = FldObjValuesDb.getInstance().getInteger(ord_id, 0, 0, Const.FLD.ORD_SIGN_RATE, false);
        if (sign_rate == null || sign_rate < 0)
            sign_rate = 0;

        LinearLayout sign_rate_wrap = (LinearLayout) pipe_content.findViewById(R.id.sign_rate_wrap);
        ((TextView) sign_rate_wrap.findViewById(R.id.title)).setText(R.string.order_sign_rate);
        sign_rate_wrap.setBackgroundColor(ToolsRes.getColor(R.color.white));
        sign_rate_wrap.setPadding(10, 10, 10, 0);
        final TextView sign_rate_text = ((TextView) sign_rate_wrap.findViewById(R.id.rate_text));
        sign_rate_text.setText(ToolsRes.getString(R.string.percent_number, sign_rate * 10));

        SeekBar sign_rate_seek_bar = ((SeekBar) sign_rate_wrap.findViewById(R.id.seekbar));
        // Max 10 matches the stored range, so each step is one tenth.
        sign_rate_seek_bar.setMax(10);
        sign_rate_seek_bar.setProgress(sign_rate);
        // onProgressChanged only caches the value and origin. The write happens on stop tracking
        // and only for user drags, so a drag saves once and setProgress saves nothing.
        sign_rate_seek_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int progress;
            boolean fromUser;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                this.fromUser = fromUser;
                this.progress = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if(!fromUser) return;
                FldObjValuesDb.getInstance().set(ord_id, 0, 0, Const.FLD.ORD_SIGN_RATE, String.valueOf(progress), true);
                FldObjValuesDb.getInstance().set(ord_id, 0, 0, Const.FLD.ORD_SIGN_DELAY, String.valueOf(ord_sign_delay), true);
                sign_rate_text.setText(ToolsRes.getString(R.string.percent_number, progress*10));
            }
        });

        // Failures while setting up the delay controls are logged and leave them as the layout
        // left them. For example, an empty sign_delays list makes get(0) throw and ends up in the
        // catch.
        try {
            LinearLayout sign_delay_wrap = (LinearLayout) pipe_content.findViewById(R.id.sign_delay_wrap);
            ((TextView) sign_delay_wrap.findViewById(R.id.title)).setText(R.string.order_sign_delay);
            sign_delay_wrap.setBackgroundColor(ToolsRes.getColor(R.color.white));
            sign_delay_wrap.setPadding(10, 0, 10, 10);
            final TextView sign_delay_text = ((TextView) sign_delay_wrap.findViewById(R.id.rate_text));
            final List<FdvContentValues> sign_delays = OrdersDb.getInstance().get_sign_delay();
            ord_sign_delay = FldObjValuesDb.getInstance().getInteger(ord_id, 0, 0, Const.FLD.ORD_SIGN_DELAY, false);
            Integer index = 0;
            // Without a stored delay, the first list entry's value is used at index 0. A stored
            // value found in the list selects its index, e.g. values 7, 15, 30 with 15 stored give
            // index 1; a value not found keeps index 0.
            if (ord_sign_delay == null || ord_sign_delay <= 0) {
                ord_sign_delay = sign_delays.get(index).getAsInteger("value");
            } else {
                if (Strings.get_index_of(sign_delays, "value", ord_sign_delay) > -1)
                    index = Strings.get_index_of(sign_delays, "value", ord_sign_delay);
            }
            sign_delay_text.setText(sign_delays.get(index).getAsString("name") + ": " + ToolsRes.getQuantityString(R.plurals.x_days, R.string.x_days_zero, sign_delays.get(index).getAsInteger("value")));

            SeekBar sign_delay_seek_bar = ((SeekBar) sign_delay_wrap.findViewById(R.id.seekbar));
            // Max is size − 1, so each progress step maps directly to a list index.
            sign_delay_seek_bar.setMax(sign_delays.size()-1);
            sign_delay_seek_bar.setProgress(index);
            sign_delay_seek_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                int progress;
                boolean fromUser;
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    this.fromUser = fromUser;
                    this.progress = progress;
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if(!fromUser) return;
                    // The picked index is turned back into its list value, saved and shown with
                    // the entry's name and a plural day count.
                    ord_sign_delay = sign_delays.get(progress).getAsInteger("value");
                    FldObjValuesDb.getInstance().set(ord_id, 0, 0, Const.FLD.ORD_SIGN_DELAY, String.valueOf(ord_sign_delay), true);
                    sign_delay_text.setText(sign_delays.get(progress).getAsString("name") + ": " + ToolsRes.getQuantityString(R.plurals.x_days, R.string.x_days_zero, sign_delays.get(progress).getAsInteger("value")));
                }
            });
        } catch(Exception e) {
            Tools.addlog("Erreur de variables de configuration du pipe", e.getMessage());
        }
    }

	/**
	 * Builds the address block only when the order has an invoice address id above 0. For editable
	 * orders, a replace button runs OrdUserUpdAsyncTask with user 0, whose callback clears
	 * Const.ord_usr_id and re-inits. Below it come the invoice and delivery addresses side by
	 * side; the delivery edit button opens OrderAddressFragment.
	 */
	private void addressLoad() {
        if(Const.main_activity == null) {
            return;
        }
        LayoutInflater inflater = Const.main_activity.getLayoutInflater();
        address_content.removeAllViews();
		if(order.getAsInteger("inv_id") > 0) {
            LinearLayout container = new LinearLayout(Const.main_activity);
            LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            container.setLayoutParams(params);
            container.setOrientation(LinearLayout.VERTICAL);

            if(editable) {
                LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                lp.bottomMargin = 10;
                Button btn_change = (Button) inflater.inflate(R.layout.btn_del, null);
                btn_change.setText(R.string.action_replace_usr);
                btn_change.setLayoutParams(lp);
                btn_change.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new OrdUserUpdAsyncTask(OrderFragment.this, ord_id, 0).execute();
                    }
                });
                container.addView(btn_change);
            }

            LinearLayout content = new LinearLayout(Const.main_activity);
            content.setOrientation(LinearLayout.HORIZONTAL);
            LayoutParams cparams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            // Both columns share cplp with width 0 and weight 1 out of a sum of 2, so each takes
            // half of the row.
            content.setWeightSum(2);
            content.setLayoutParams(cparams);
            container.addView(content);

            LayoutParams cplp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
            cplp.weight = 1;
            cplp.rightMargin = 10;

            LayoutParams btnlp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            btnlp.topMargin = 10;

            LinearLayout inv_content = AdrDisplay.showPieceAdrInv(order);
            inv_content.setLayoutParams(cplp);
            content.addView(inv_content);

            LinearLayout dlv_content = AdrDisplay.showPieceAdrDlv(order);
            dlv_content.setLayoutParams(cplp);
            if(editable) {
                Button btndlv_change = (Button) inflater.inflate(R.layout.btn_upd, null);
                btndlv_change.setLayoutParams(btnlp);
                btndlv_change.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("usr_id", order.getAsInteger("user"));
                        bundle.putInt("ord_id", ord_id);
                        FragmentsSupervisor.add(OrderAddressFragment.class, bundle);
                    }
                });
                dlv_content.addView(btndlv_change);
            }
            content.addView(dlv_content);
            address_content.addView(container);
		}
	}
	
	/**
	 * Collects payment choices into a map from pay id to label: the first detail row of the
	 * customer's payment model, then the customer's own payment types, with a later entry for the
	 * same id replacing the earlier one. Read-only orders show only the current choice. has_ok
	 * decides whether the payment tab is visible.
	 */
	private void paymentsLoad() {
        Boolean has_ok = false;
        payment_content.removeAllViews();
        int payment_id = order.getAsInteger("pay_id");
		if(order.getAsInteger("user") > 0) {
            Map<Integer, String> payment_types = new HashMap<Integer, String>();
            Integer model_id = UsersDb.getInstance().get_pay_model(order.getAsInteger("user"));
            if(model_id > 0) {
                Cursor c_models = OrdPaymentModelDetailsDb.getInstance().get(model_id, 0);
                if(c_models.getCount() > 0) {
                    c_models.moveToFirst();
                    payment_types.put(c_models.getInt(c_models.getColumnIndex("pay_id")), c_models.getString(c_models.getColumnIndex("opm_name")));
                }
                c_models.close();
            }
            Cursor c = UsersPaymentTypesDb.getInstance().get(order.getAsInteger("user"), 0);
            if(c.getCount() > 0) {
                while (c.moveToNext()) {
                    payment_types.put(c.getInt(c.getColumnIndex("id")), UsersPaymentTypesDb.getInstance().describe(c));
                }
            }
            c.close();
			if(payment_types.size() > 0) {
				LinearLayout radio = (LinearLayout) inflater.inflate(R.layout.ord_radio, null);
				RadioGroup rg = ((RadioGroup) radio.findViewById(R.id.ord_radio_item));
				
				// Buttons come out in HashMap iteration order, not in the order the cursors
				// returned them.
				Iterator it = payment_types.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry pair = (Map.Entry)it.next();
					int this_id = (int) pair.getKey();
					if(!editable && payment_id != this_id) {
						continue;
					}
					RadioButton rb = (RadioButton) inflater.inflate(R.layout.radio, null);
					rb.setId(this_id);
					rb.setText((String) pair.getValue());
					rb.setTextColor(ToolsRes.getColor(R.color.text));
					rb.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// In editable mode a failed update_pay shows an error; success reloads
							// the order so ord_check sees the new pay_id.
							if(!editable || OrdersDb.getInstance().update_pay(ord_id, v.getId())) {
								reloadOrder();
							}
							else {
								Tools.alertError(ToolsRes.getString(R.string.payment_edit_error));
							}
						}
					});
					if(!editable) {
						rb.setClickable(false);
					}
					else {

                        has_ok = true;
                        // With exactly one choice that is not yet the order's, it is checked and
                        // saved immediately, e.g. only type 5 available with pay_id 0 writes 5.
                        if (payment_types.size() == 1 && payment_id != this_id) {
                            rb.setChecked(true);
                            OrdersDb.getInstance().update_pay(ord_id, this_id);
                            payment_id = this_id;
                        }
                    }
					rg.addView(rb);
					if(payment_id == this_id) {
                        has_ok = true;
                        rg.check(this_id);
                    }
				}
				
				payment_content.addView(radio);
			}
            else {
                // Inflating with payment_content as root attaches the message directly. has_ok is
                // set, so the tab still shows with the message.
                LinearLayout msg_wrap = (LinearLayout) inflater.inflate(R.layout.msg_error, payment_content);
                TextView msg = (TextView) msg_wrap.findViewById(R.id.msg);
                msg.setText(ToolsRes.getString(R.string.user_has_no_payment_type));
                has_ok = true;
            }
		}
        else {
            LinearLayout msg_wrap = (LinearLayout) inflater.inflate(R.layout.msg_error, payment_content);
            TextView msg = (TextView) msg_wrap.findViewById(R.id.msg);
            msg.setText(ToolsRes.getString(R.string.you_must_set_user_before_selecting_payment));
            has_ok = true;
        }
        // has_ok stays false only when no button was added in editable mode and no button matched
        // the stored pay_id, e.g. a read-only order whose payment is not in the map; the tab is
        // then hidden. With fdv_ord_edit_payment false the method returns before touching the tab.
        if(has_ok) {
            if (!ConfigDb.getBoolean("fdv_ord_edit_payment", true)) return;
            layout.findViewById(R.id.tab_payment).setVisibility(View.VISIBLE);
        }
        else {
            layout.findViewById(R.id.tab_payment).setVisibility(View.GONE);
        }
	}
	
	/**
	 * Read-only orders only. The adapter starts empty and InvoicesAsyncTask fills it; the tab
	 * stays hidden until the completion callback gets at least one row. The filter key here is
	 * ord_id, while blLoad and plLoad pass ord.
	 */
	private void invoicesLoad() {
		if(editable) return;

		invoices_list = (GridView) layout.findViewById(R.id.invoices_list);
		invoice_adapter = new InvoiceAdapter(null);
        invoice_adapter.setBackground(R.color.item_background);
        invoice_adapter.showUsrName(false);
		invoices_list.setAdapter(invoice_adapter);

		invoices_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Bundle param = new Bundle();
				// Each grid item carries its invoice id as a view tag, which is used to open
				// InvoiceFragment.
				param.putInt("id", (int) view.getTag(R.string.TAG_INV_ID));
				FragmentsSupervisor.add(InvoiceFragment.class, param);

			}
		});

		Bundle param = new Bundle();
		param.putInt("ord_id", ord_id);

		new InvoicesAsyncTask(OrderFragment.this, param, invoice_adapter.getList(), true).execute();
	}

	/**
	 * Same flow as invoicesLoad for delivery vouchers, opening BlFragment from the TAG_BL_ID tag.
	 */
	private void blLoad() {
		if(editable) return;

		bl_list = (GridView) layout.findViewById(R.id.bl_list);
		bl_adapter = new BlAdapter(null);
        bl_adapter.setBackground(R.color.item_background);
        bl_adapter.showUsrName(false);
        bl_list.setAdapter(bl_adapter);

		bl_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Bundle param = new Bundle();
				param.putInt("id", (int) view.getTag(R.string.TAG_BL_ID));
                FragmentsSupervisor.add(BlFragment.class, param);

			}
		});

		Bundle param = new Bundle();
        param.putInt("ord", ord_id);

		new BlAsyncTask(OrderFragment.this, param, bl_adapter.getList(), true).execute();
	}

	/**
	 * Same flow for preparation vouchers, opening PlFragment from the TAG_PL_ID tag.
	 */
	private void plLoad() {
		if(editable) return;

        pl_list = (GridView) layout.findViewById(R.id.pl_list);
        pl_adapter = new PlAdapter(null);
        pl_adapter.setBackground(R.color.item_background);
        pl_adapter.showUsrName(false);
        pl_list.setAdapter(pl_adapter);

        pl_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle param = new Bundle();
                param.putInt("id", (int) view.getTag(R.string.TAG_PL_ID));
		    	FragmentsSupervisor.add(PlFragment.class, param);

            }
        });

        Bundle param = new Bundle();
        param.putInt("ord", ord_id);

        new PlAsyncTask(OrderFragment.this, param, pl_adapter.getList(), true).execute();
    }
	
	/**
	 * Gate before signing or validating, checked in a fixed order, where the first failure alerts
	 * and returns false: the customer exists, a payment type exists (if fdv_ord_edit_payment), a
	 * service is chosen (if fdv_ord_services_required), at least one product line, then the
	 * delivery date. It relies on dlv_livr, which deliveryLoad assigns.
	 */
	private Boolean ord_check() {
        if(!UsersDb.getInstance().exists(order.getAsInteger("user"))) {
            Tools.alertError(ToolsRes.getString(R.string.you_must_set_user_before_next));
            return false;
        }
        else if(ConfigDb.getBoolean("fdv_ord_edit_payment", true) && !OrdPaymentTypesDb.getInstance().exists(order.getAsInteger("pay_id"))) {
            Tools.alertError(ToolsRes.getString(R.string.please_select_payment_type_before_next));
            return false;
        }
        else if(ConfigDb.getBoolean("fdv_ord_services_required", true) &&
                order.getAsInteger("srv_id") <= 0) {
            Tools.alertError(ToolsRes.getString(R.string.please_select_delivery_service_before_next));
            return false;
        }
        else if (OrdProductsDb.getInstance().get_count(ord_id, false) == 0) {
            Tools.alertError(ToolsRes.getString(R.string.please_add_product));
            return false;
        } else if (!(dlv_livr.getText() == null || dlv_livr.getText().toString().equals(""))
                || !ConfigDb.getBoolean("fdv_ord_delivery_date_required")) {
            return true;
        } else {
            Tools.alertError(ToolsRes.getString(R.string.please_choose_delivery_date));
            return false;
        }

    }
	
	/**
	 * Reloads the order, optionally fills the estimated delivery date, sets state 3 and re-runs
	 * init. It then sends a purchase hit built from the order lines and broadcasts refreshes to
	 * the customer and order list screens.
	 */
	public void ord_valid() {
		reloadOrder();
        if(ConfigDb.getBoolean("fdv_ord_delivery_date_auto")) {
            // The auto path writes only when the order has no saved date and the estimated date is
            // later than now.
            deliveryUpdate(true);
        }
		OrdersDb.getInstance().update_state(ord_id, 3);
		init();

        // Each order line becomes an analytics Product; its quantity is cut to an int, so 2.7
        // becomes 2.
        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
        Cursor c = OrdProductsDb.getInstance().get(ord_id);
        while (c.moveToNext()) {
            builder.addProduct(new Product()
                    .setId(c.getString(c.getColumnIndex("ref")))
                    .setName(c.getString(c.getColumnIndex("name")))
                    .setPrice(c.getDouble(c.getColumnIndex("price_ht")))
                    .setQuantity(new Double(c.getDouble(c.getColumnIndex("qte"))).intValue()));
        }
        c.close();
        // The transaction id is the order id, revenue is total_ttc and tax is total_ttc −
        // total_ht, read from the order reloaded at the start of this method.
        builder.setProductAction(new ProductAction(ProductAction.ACTION_PURCHASE)
                .setTransactionId(String.valueOf(ord_id))
                .setTransactionAffiliation(Authenticator.getTenantName())
                .setTransactionRevenue((double) order.getAsDouble("total_ttc"))
                .setTransactionTax((double) (order.getAsDouble("total_ttc") - order.getAsDouble("total_ht")))
        );

        // Set screen name.
        Tracker mTracker = ((MainApplication) Const.main_activity.getApplication()).mTracker;
        mTracker.setScreenName("transaction");
        // Currency is sent as EUR through the &cu tracker field.
        mTracker.set("&cu", "EUR");
        mTracker.send(builder.build());

        activity.sendBroadcast("UserFragment-" + order.getAsInteger("user"));
		activity.sendBroadcast("OrdersFragment");
	}

	public void ord_cgv_accepted() {
		new OrdSignPopup(OrderFragment.this, order, layout);
	}

    /**
     * Reads service_id from the order before checking fdv_ord_services_active, so serviceUpdate
     * compares against the current value even when the section stays hidden. It then lists the
     * services returned for this order as radio buttons.
     */
    public void serviceLoad() {
        if(order == null) return;

        srv_delivery_content.removeAllViews();
        service_id = order.getAsInteger("srv_id");

        if (!ConfigDb.getBoolean("fdv_ord_services_active", false)) {
            return;
        }

        List<FdvContentValues> services = ServicesDb.getInstance().get_ord_services(ord_id);
        ord_services.setVisibility(View.VISIBLE);

        // With no available service, the choice is reset to 0 (serviceUpdate writes only if the
        // order had one) and an availability message is shown instead of the group.
        if (!(services != null && services.size() > 0)) {
            service_id = 0;
            serviceUpdate();
            LinearLayout msg_wrap = (LinearLayout) inflater.inflate(R.layout.msg_error, srv_delivery_content);
            TextView msg = (TextView) msg_wrap.findViewById(R.id.msg);
            msg.setText(R.string.ord_service_availability);

            return;
        }

        LinearLayout radio = (LinearLayout) inflater.inflate(R.layout.ord_radio, null);
        RadioGroup rg = ((RadioGroup) radio.findViewById(R.id.ord_radio_item));

        Boolean has_ok = false;
        for (FdvContentValues item : services) {
            item.translate(40);
            RadioButton rb = (RadioButton) inflater.inflate(R.layout.radio, null);
            // Read-only orders show only their own service, disabled. has_ok records whether it
            // was found among the returned services.
            if (!editable) {
                rb.setEnabled(false);
                if (!item.getAsInteger("id").equals(service_id)) {
                    continue;
                }
                has_ok = true;
            }
            rb.setText(item.getAsString("name"));
            rb.setTextColor(ToolsRes.getColor(R.color.txt_color));
            rb.setTag(R.string.TAG_SRV_ID, item.getAsInteger("id"));
            rb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // A checked button records its tagged service id and saves it through
                    // serviceUpdate.
                    if (isChecked) {
                        service_id = (int) buttonView.getTag(R.string.TAG_SRV_ID);
                        serviceUpdate();
                    } else {
                        buttonView.setChecked(false);
                    }
                }
            });
            rg.addView(rb);
            if (item.getAsInteger("id").equals(order.getAsInteger("srv_id"))) {
                rg.check(rb.getId());
            }
            if (!editable) {
                rb.setClickable(false);
            }
        }

        // A read-only order whose service is no longer returned gets an "unavailable" message
        // instead of an empty group.
        if (!editable && !has_ok) {
            LinearLayout msg_wrap = (LinearLayout) inflater.inflate(R.layout.msg_error, srv_delivery_content);
            TextView msg = (TextView) msg_wrap.findViewById(R.id.msg);
            msg.setText(R.string.ord_service_unavailable);
        } else {
            srv_delivery_content.addView(radio);
        }
	}

    /**
     * Looks up the delivery views on every call and shows the stored date_livr. The field is not
     * focusable, so taps go to the click listener instead of the keyboard. It also rebuilds the
     * deposit spinner.
     */
    public void deliveryLoad() {
        if(order == null) return;

        date_livr = order.getAsString("date_livr");
        ord_dlv_date_msg_content = ((LinearLayout) layout.findViewById(R.id.ord_dlv_date_msg_content));
        ord_dlv_date_msg = ((TextView) layout.findViewById(R.id.ord_dlv_date_msg));
        ord_dlv_date_msg_dlv = ((TextView) layout.findViewById(R.id.ord_dlv_date_msg_dlv));
        ord_dlv_date_msg_alert = ((TextView) layout.findViewById(R.id.ord_dlv_date_msg_alert));
        dlv_livr = ((EditText) layout.findViewById(R.id.dlv_date));
        dlv_livr.setText(date_livr);
        dlv_livr.setFocusable(false);

        if(editable) {
            // For editable orders the earliest delivery date is fetched off the main thread. The
            // result fills the message area, shows the alert when is_real is false, and seeds both
            // calendars.
            new AsyncTask<Void, Void, Bundle>() {
                @Override
                protected Bundle doInBackground(Void... voids) {
                    return OrdersDb.getInstance().get_date_livr(ord_id);
                }

                @Override
                protected void onPostExecute(Bundle bundle) {
                    if(order == null) return;

                    if(bundle != null) {
                        ord_dlv_date_msg_content.setVisibility(View.VISIBLE);
                        ord_dlv_date_msg.setText(ToolsRes.getString(R.string.earliest_delivery_date));
                        ord_dlv_date_msg_dlv.setText(Strings.convertDateEnToFr(bundle.getString("date")));
                        if(!bundle.getBoolean("is_real")) {
                            ord_dlv_date_msg_alert.setVisibility(View.VISIBLE);
                            ord_dlv_date_msg_alert.setText(ToolsRes.getString(R.string.product_unavailable_delivery_date));
                        }
                        Date minDate = Strings.convertDateEnToJava(bundle.getString("date"));
                        if(minDate != null) {
                            myCalendar.setTime(minDate);
                            myCalendar_estimated.setTime(minDate);
                        }
                    }
                    else {
                        ord_dlv_date_msg_content.setVisibility(View.GONE);
                    }
                    // A saved date_livr_en then overrides myCalendar only, so myCalendar_estimated
                    // keeps the earliest date for the auto path in ord_valid.
                    if(!(order.getAsString("date_livr_en") == null || order.getAsString("date_livr_en").equals(""))) {
                        Date saveDate = Strings.convertDateEnToJava(order.getAsString("date_livr_en"));
                        if(saveDate != null) {
                            myCalendar.setTime(saveDate);
                        }
                    }
                    dlv_livr.setClickable(true);
                    dlv_livr.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The picker's minimum is today, not the fetched earliest date. It
                            // opens on myCalendar and reports back through the date listener.
                            Calendar minCalendar = Calendar.getInstance();
                            minCalendar.setTime(new Date());
                            DatePickerDialog dialog = new DatePickerDialog(Const.main_activity, date, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH));
                            dialog.getDatePicker().setMinDate(minCalendar.getTimeInMillis());
                            dialog.getDatePicker().setCalendarViewShown(false);
                            dialog.show();
                        }
                    });
                }
            }.execute();

        }
        else {
            // A read-only order without a delivery date hides both the header and the section.
            if(date_livr == null || date_livr.equals("")) {
                ((TextView) layout.findViewById(R.id.ord_dlv_date_header)).setVisibility(View.GONE);
                delivery_content.setVisibility(View.GONE);
            }
            dlv_livr.setBackgroundColor(ToolsRes.getColor(R.color.white));
        }

        Spinner sp_deposit = (Spinner) layout.findViewById(R.id.order_deposit);

        depositList.clear();

        // Deposits come from the fdv_dps_allowed config list, using the first row PrdDepositsDb
        // returns for each id. An empty list hides the spinner block.
        if(ConfigDb.getListInteger("fdv_dps_allowed").size() <= 0) {
            LinearLayout display_dps = (LinearLayout) layout.findViewById(R.id.order_deposit_content);
            display_dps.setVisibility(View.GONE);
        }
        else{

            for (Integer dps_id : ConfigDb.getListInteger("fdv_dps_allowed")) {
                FdvContentValues value = PrdDepositsDb.getInstance().get(dps_id).get(0);
                value.setPrintableCol("name");
                depositList.add(value);

                if (dps_id.equals(order.getAsInteger("dps_id"))) {
                    deposit_id = value.getAsInteger("id");
                }
            }

        }
        // Falls back to the main deposit while no deposit has been chosen; deposit_id keeps its
        // value between calls.
        if(deposit_id == 0 ) {

            deposit_id = PrdDepositsDb.getInstance().get_main();
        }



        ArrayAdapter<FdvContentValues> dataAdp = new ArrayAdapter<>(Const.main_activity, R.layout.simple_spinner_item, depositList);
        dataAdp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_deposit.setAdapter(dataAdp);
        sp_deposit.setSelection(Strings.get_index_of(depositList, "id", deposit_id));
        if (!editable) {
            sp_deposit.setEnabled(false);
        } else {
            // Selecting a deposit records it and calls deliveryUpdate(false). That call writes a
            // date only if the user picked one, and saves the deposit when it differs from the
            // order's.
            sp_deposit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    FdvContentValues item = (FdvContentValues) parent.getItemAtPosition(position);
                    deposit_id = item.getAsInteger("id");
                    deliveryUpdate(false);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }
    }

    /**
     * With estimated true, fills the date only when the order has none and the estimate is in the
     * future. With false, writes myCalendar only after a user pick. Either way, a changed deposit
     * is saved and the table reloaded with services. Dates are shown in day/month/four-digit-year
     * form.
     */
    private void deliveryUpdate(Boolean estimated) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        if(estimated) {
            if(order.getAsString("date_livr_en") == null || order.getAsString("date_livr_en").equals("")) {
                if(myCalendar_estimated.getTime().compareTo(Calendar.getInstance().getTime()) > 0) {
                    dlv_livr.setText(sdf.format(myCalendar.getTime()));
                    OrdersDb.getInstance().update_date_livr(ord_id, myCalendar_estimated.getTime());
                }
            }
        }
        else if(myCalendar_selected) {
            dlv_livr.setText(sdf.format(myCalendar.getTime()));
            OrdersDb.getInstance().update_date_livr(ord_id, myCalendar.getTime());
        }
        if (order.getAsInteger("dps_id") != deposit_id) {
            OrdersDb.getInstance().update_dps_id(ord_id, deposit_id);
            productsTableLoad(true);
        }
    }

    /**
     * Writes only when the service changed and update_srv_id reports success, then reloads the
     * table without serviceLoad.
     */
    private void serviceUpdate() {
        if (order.getAsInteger("srv_id") != service_id && OrdersDb.getInstance().update_srv_id(ord_id, service_id)) {
            productsTableLoad(false);
        }
    }

    /**
     * Does nothing unless fdv_ord_edit_models lists model ids. The form is read-only for locked
     * orders and auto-saves for editable ones.
     */
    private void orderModelsLoad() {
        if(order == null || ConfigDb.getListInteger("fdv_ord_edit_models").size() <= 0) {
            return;
        }
        models_content.removeAllViews();

        ModelsForm form = new ModelsForm(4, ord_id, 0, 0, ConfigDb.getListInteger("fdv_ord_edit_models"));
        form.setReadonly(!editable);
        form.populate(ord_id);
        if(editable) form.setAutoSave();
        models_content.addView(form.getView());
    }

    /**
     * Product search by reference. onPreExecute swaps in a fresh result area, doInBackground
     * filters the matches, and showResult pages them 5 at a time starting at offset.
     */
    private class searchRefTask extends AsyncTask<String, Void, Boolean> {
        LinearLayout ord_prd_wrap;
        List<FdvContentValues> products = new ArrayList<FdvContentValues>();
        int pagination = 5;
        int offset = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ord_prd_wrap = (LinearLayout) getLayoutInflater(null).inflate(R.layout.ord_search_wrap, null);
            add_ref_content_wrap.removeAllViews();
            add_ref_content_wrap.addView(ord_prd_wrap);
        }

        @Override
        protected Boolean doInBackground(String... string) {

            // An empty search returns null, which onPostExecute takes as "clear the results".
            if(string[0].equals("")) {
                return null;
            }

            Bundle param = new Bundle();
            param.putString("search", string[0]);
            param.putBoolean("childs", true);
            param.putBoolean("publish", Const.DISPLAY.catalog_prd_publish);

            FdvContentValues values;
            Cursor c = ProductsDb.getInstance().get(param);
            while(c.moveToNext()) {
                if (isCancelled())
                    break;

                values = CursorDb.toFdvContentValues(c);

                // A child-only product is hidden when it has parents and every parent has
                // nomenclature type 6. One parent of another type, or no parents at all, keeps it
                // listed.
                if (values.getAsInteger("childonly") == 1) {
                    List<Integer> parents = ProductsDb.getInstance().parents_get(values.getAsInteger("id"));
                    if (parents.size() > 0) {
                        Boolean has_valid_depth = true;
                        for (int i = 0; i < parents.size(); i++) {
                            if (ProductsDb.getInstance().get_nomenclature_type(parents.get(i)) != 6) {
                                has_valid_depth = false;
                                break;
                            }
                        }
                        if (has_valid_depth) continue;
                    }
                }

                // Products whose own nomenclature type is 6 stay listed but are marked not
                // orderable, which PrdSearchDisplay receives through is_orderable.
                if(c.getInt(c.getColumnIndex("nomenclature_type")) == 6) {
                    values.put("is_orderable", 0);
                }
                products.add(values);
            }
            c.close();

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if(isCancelled()) {
                return;
            }
            if(result == null) {
                add_ref_content_wrap.removeAllViews();
            }
            else {
                RelativeLayout loader = (RelativeLayout) ord_prd_wrap.findViewById(R.id.loader);
                loader.setVisibility(View.GONE);
                if(products.size() == 0) {
                    TextView noresult = (TextView) ord_prd_wrap.findViewById(R.id.noresult);
                    noresult.setVisibility(View.VISIBLE);
                }
                else {
                    showResult();
                }
                layout.scrollToDeepChild(add_ref_content);
            }
        }

        /**
         * Appends the next page and advances offset, showing "more" while items remain. Example
         * with 12 matches: rows 0–4 then offset 5; rows 5–9 then offset 10; rows 10–11 then offset
         * 15 and the button hides.
         */
        public void showResult() {
            LinearLayout results = (LinearLayout) ord_prd_wrap.findViewById(R.id.results);
            for(int i = offset; i < products.size() && i < offset+ pagination; i++) {
                FdvContentValues item = products.get(i);
                Boolean is_orderable = (item.getAsInteger("is_orderable") == 1);
                final PrdSearchDisplay prdSearchDisplay = new PrdSearchDisplay(item, 1, is_orderable, is_orderable);
                prdSearchDisplay.setInterface(new PrdSearchDisplay.PrdSearchDisplayInterface() {
                    @Override
                    public void onClickAdd() {
                        add_ref_content_wrap.removeAllViews();
                        input_search.reset();
                    }
                });
                results.addView(prdSearchDisplay.getView());
            }
            offset += pagination;
            Button btn_more = (Button) ord_prd_wrap.findViewById(R.id.btn_more);
            if(products.size() > offset) {
                btn_more.setVisibility(View.VISIBLE);
                btn_more.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showResult();
                    }
                });
            }
            else {
                btn_more.setVisibility(View.GONE);
            }
        }

    }
	
	/**
	 * Writes the typed reference to the order; the Boolean result is not read.
	 */
	private class ordRefTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... string) {
			return OrdersDb.getInstance().update_ref(ord_id, string[0]);
		}
	}

	/**
	 * Writes the typed comment to the dlv-notes column; the Boolean result is not read.
	 */
	private class ordCommentTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... string) {
			return OrdersDb.getInstance().update_dlv_notes(ord_id, string[0]);
		}
	}
	
	/**
	 * Customer search shown when the order has no customer. It asks for at most 5 matches from
	 * offset 0 and lists only those that can_order allows.
	 */
	private class searchUserTask extends AsyncTask<String, Void, List<FdvContentValues>> {
		LinearLayout ord_search_wrap;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ord_search_wrap = (LinearLayout) getLayoutInflater(null).inflate(R.layout.ord_search_wrap, null);
			add_usr_content_wrap.removeAllViews();
			add_usr_content_wrap.addView(ord_search_wrap);
		}
		@Override
		protected List<FdvContentValues> doInBackground(String... string) {
			if(string == null || string[0].equals("")) {
				return null;
			}
			Bundle param = new Bundle();
			param.putString("search", string[0]);
			param.putInt("offset", 0);
			param.putInt("limit", 5);

			return UsersDb.getInstance().get(param);
			
		}
		@Override
		protected void onPostExecute(List<FdvContentValues> products) {
			if(products == null) {
				add_usr_content_wrap.removeAllViews();
			}
			else if(isCancelled()) {
				return;
			}
			else {
				LayoutInflater inflater = getLayoutInflater(null);
				RelativeLayout loader = (RelativeLayout) ord_search_wrap.findViewById(R.id.loader);
				loader.setVisibility(View.GONE);
				if(products.size() == 0) {
					TextView noresult = (TextView) ord_search_wrap.findViewById(R.id.noresult);
					noresult.setVisibility(View.VISIBLE);
				}
				else {
					for(FdvContentValues item : products) {
						if(isCancelled()) {
							break;
						}
                        if(!UsersDb.getInstance().can_order(item.getAsInteger("id"))) continue;

						LinearLayout usr_wrap = (LinearLayout) inflater.inflate(R.layout.ord_usr_search, null);
						LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
						lp.bottomMargin = 10;
						usr_wrap.setLayoutParams(lp);

						TextView usr_name = (TextView) usr_wrap.findViewById(R.id.usr_name);
						String title = item.getAsString("society");
						// The label falls back to the first and last name when the society is
						// empty.
						if(title == null || title.equals("")) {
							title = item.getAsString("adr_firstname") +" "+item.getAsString("adr_lastname");
						}

						usr_name.setText(title);

						TextView usr_ref = (TextView) usr_wrap.findViewById(R.id.usr_ref);
						usr_ref.setText(item.getAsString("ref"));

						Button btn_add = (Button) usr_wrap.findViewById(R.id.btn_add_usr);
						btn_add.setTag(item.getAsInteger("id"));
						btn_add.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(final View v) {
								// Changing the customer needs a confirmation, then runs
								// OrdUserUpdAsyncTask with the id tagged on the button; its
								// callback re-runs init.
								new AlertDialog.Builder(getContext())
										.setIcon(android.R.drawable.ic_dialog_alert)
										.setTitle(ToolsRes.getString(R.string.action_change_ors_user))
										.setMessage(ToolsRes.getString(R.string.ord_user_change_confirm))
										.setPositiveButton(ToolsRes.getString(R.string.yes),  new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												new OrdUserUpdAsyncTask(OrderFragment.this, ord_id, (Integer) v.getTag()).execute();
											}
										})
										.setNegativeButton(ToolsRes.getString(R.string.action_cancel), null)
										.show();

							}
						});

						ord_search_wrap.addView(usr_wrap);
					}
				}
                layout.scrollToDeepChild(address_content);
			}

		}
	}
	/**
	 * Recomputes the column count for whichever voucher grids were created, since read-only orders
	 * are the only ones that have them.
	 */
	@Override
	public void onConfigurationChanged(final Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if(invoices_list != null) {
			invoices_list.setNumColumns(ToolsRes.getDim(R.integer.orders_grid_column));
            invoices_list.invalidateViews();
		}
        if(bl_list != null) {
            bl_list.setNumColumns(ToolsRes.getDim(R.integer.orders_grid_column));
            bl_list.invalidateViews();
        }
        if(pl_list != null) {
            pl_list.setNumColumns(ToolsRes.getDim(R.integer.orders_grid_column));
            pl_list.invalidateViews();
        }
	}

    /**
     * doInBackground reloads the order, its display ref and editability. onPostExecute redraws the
     * whole screen in a fixed order, checking isCancelled between steps so a newer init() stops an
     * older redraw partway.
     */
    private class  Init extends AsyncTask<Void, Void, Void> {
        String ref = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... string) {
            reloadOrder();
            ref = OrdersDb.getInstance().getRef(order);
            editable = OrdersDb.getInstance().editable(ord_id);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if(order == null) {
                return;
            }
            ord_ref.setText(order.getAsString("ref"));
            ord_comments.setText(order.getAsString("dlv-notes"));
            // State 28 uses the devis_n breadcrumb, menu entry "11" and the new-order icon; other
            // states use order_n and "12". Entries are appended to menu_select on every init.
            if(order.getAsInteger("state_id") == 28) {
                breadcrumb = ToolsRes.getString(R.string.devis_n, ref);
                menu_select.add("11");
                ((ImageView) layout.findViewById(R.id.order_icon)).setImageResource(R.drawable.menu_order_new);
            }
            else {
                breadcrumb = ToolsRes.getString(R.string.order_n, ref);
                menu_select.add("12");
            }
            activity.refreshBreadcrumb();
            // History gets one entry per fragment, and only for a saved id whose order is not
            // flagged empty.
            if(!is_push_in_history && ord_id > 0 && !devis_is_empty) {
                HistoryDb.getInstance().add(breadcrumb, 4, ord_id);
                is_push_in_history = true;
            }
            if(isCancelled()) {
                return;
            }

            ord_title.setText(breadcrumb);
            ord_state.setText(Const.ORD.getName(order.getAsInteger("state_id")));
            ord_date.setText(Strings.convertDateEnToFrenchTxt(order.getAsString("date_en")));
            address_content.removeAllViews();
            // With a customer: duplicate is hidden if the customer cannot order, and the cadencier
            // button shows only for editable orders whose customer has cadencier stats.
            if(order.getAsInteger("user") != 0) {
                if (!UsersDb.getInstance().can_order(order.getAsInteger("user"))) {
                    _btn_duplicate.setVisibility(View.GONE);
                }

                if(editable && StatsDb.getInstance().user_has_cadencier(order.getAsInteger("user"))) {
                    ord_btn_cadencier.setVisibility(View.VISIBLE);
                } else {
                    ord_btn_cadencier.setVisibility(View.GONE);
                }
                if(isCancelled()) {
                    return;
                }
                // The static customer id follows the order here, which the payment, promotion and
                // lock checks read.
                Const.ord_usr_id = order.getAsInteger("user");
                ord_usr_name = order.getAsString("inv_society");
                if(ord_usr_name == null || ord_usr_name.equals("")) {
                    ord_usr_name = order.getAsString("inv_firstname") +" "+order.getAsString("inv_lastname");
                }
                ord_usr_title.setText(ord_usr_name);
                ord_usr_title.setTag(R.string.TAG_USR_ID, order.getAsInteger("user"));

                ord_usr_title.setClickable(true);
                ord_usr_title.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle param = new Bundle();
                        param.putInt("id", (int) v.getTag(R.string.TAG_USR_ID));
                        param.putBoolean("arbo", true);
                        FragmentsSupervisor.removeAll();
                        FragmentsSupervisor.add(UserFragment.class, param);
                    }
                });

                if(order.getAsInteger("state_id") == 28 && !ConfigDb.getString("devis_pdf_url", "").equals("")) {
                    _btn_mail.setVisibility(View.VISIBLE);
                }

                if(order.getAsInteger("state_id") == 28 && RiashopSyncTasksDb.getInstance().isExportDevisActive()) {
                    _btn_need_sync.setVisibility(View.VISIBLE);
                    // The hover icon is used when piece is non-empty or need_sync equals 1,
                    // matching the states in which the button's click does nothing.
                    if (!(order.getAsString("piece").equals("") && order.getAsInteger("need_sync") != 1)) {
                        _btn_need_sync.setImage(ToolsRes.getDrawable(R.drawable.ic_sync_hover));
                    }
                }

                ord_usr_ref.setText(ToolsRes.getString(R.string.usr_ref_is, order.getAsString("usr_ref")));

                if(isCancelled()) {
                    return;
                }
                addressLoad();
            }
            else {
                ord_btn_cadencier.setVisibility(View.GONE);

                ord_usr_title.setText("");
                ord_usr_ref.setText("");
                LinearLayout search = (LinearLayout) inflater.inflate(R.layout.ord_search_usr, address_content);
                add_usr_content_wrap = (LinearLayout) search.findViewById(R.id.add_usr_content_wrap);
                FdvEditTextSearchView input_search_usr = (FdvEditTextSearchView) search.findViewById(R.id.edittext_search_usr);
                input_search_usr.setInterface(new FdvEditTextSearchView.FdvEditTextSearchViewInterface() {
                    @Override
                    public void onSearchChange(String search, Boolean is_on_action) {
                        new searchUserTask().execute(new String[]{search});
                    }
                });

                Button btn_add_usr = (Button) search.findViewById(R.id.btn_new_usr);
                btn_add_usr.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle param = new Bundle();
                        param.putBoolean("from_devis", true);
                        FragmentsSupervisor.add(UserNewFragment.class, param);
                    }
                });

                if(!ConfigDb.getBoolean("fdv_can_create_user", true)) {
                    btn_add_usr.setVisibility(View.GONE);
                }
            }
            if(isCancelled()) {
                return;
            }
            // Applies the editable defaults first; the read-only block below then hides or
            // disables what does not apply, so these lines must stay ahead of it.
            if(!ConfigDb.getBoolean("fdv_ord_sign_required")) {
                ord_valid.setVisibility(View.VISIBLE);
            }
            ord_sign.setVisibility(View.VISIBLE);

            ord_delete.setVisibility(View.VISIBLE);
            ord_update.setVisibility(View.GONE);
            sign_content.setVisibility(View.GONE);
            ord_btn_catalog.setVisibility(View.VISIBLE);
            ord_ref.setEnabled(true);

            ord_comments.setBackgroundColor(ToolsRes.getColor(R.color.editText_background));
            ord_comments.setEnabled(true);
            layout.findViewById(R.id.ord_comments_wrap).setVisibility(View.VISIBLE);
            layout.findViewById(R.id.ord_dlv_date_header).setVisibility(View.VISIBLE);
            delivery_content.setVisibility(View.VISIBLE);
            ord_btn_catalog.setVisibility(View.VISIBLE);

            layout.findViewById(R.id.pipe_content).setVisibility(View.GONE);
            if(isCancelled()) {
                return;
            }
            if (order.getAsInteger("state_id") == 28) {
                loadPipe();
            }
            if(isCancelled()) {
                return;
            }
            // Payments, then delivery, which assigns dlv_livr used by ord_check and
            // deliveryUpdate, then services, products and models.
            paymentsLoad();
            if(isCancelled()) {
                return;
            }
            deliveryLoad();
            if(isCancelled()) {
                return;
            }
            serviceLoad();
            if(isCancelled()) {
                return;
            }
            productsTableLoad(true);
            if(isCancelled()) {
                return;
            }
            orderModelsLoad();
            if(isCancelled()) {
                return;
            }
            // Read-only orders load the voucher lists, lock the ref and comment fields, hide them
            // when blank, and hide every edit button. The update button returns only when
            // editable(ord_id, true) allows it.
            if(!editable) {
                invoicesLoad();
                plLoad();
                blLoad();
                ord_ref.setEnabled(false);
                ord_ref.setBackgroundColor(ToolsRes.getColor(R.color.white));
                if(ord_ref.getText().toString().trim().equals(""))  {
                    layout.findViewById(R.id.ord_ref_wrap).setVisibility(View.GONE);
                }

                if (!order.getAsString("dlv-notes").isEmpty()) {
                    order_comment_container.setVisibility(View.VISIBLE);
                    order_comment.setText(order.getAsString("dlv-notes"));
                }

                ord_comments.setEnabled(false);
                ord_comments.setBackgroundColor(ToolsRes.getColor(R.color.white));
                if(ord_comments.getText().toString().trim().equals(""))  {
                    layout.findViewById(R.id.ord_comments_wrap).setVisibility(View.GONE);
                }

                add_ref_content.setVisibility(View.GONE);
                ord_btn_catalog.setVisibility(View.GONE);
                if(ord_btn_model != null) {
                    ord_btn_model.setVisibility(View.GONE);
                }
                ord_btn_cadencier.setVisibility(View.GONE);
                ord_valid.setVisibility(View.GONE);
                ord_sign.setVisibility(View.GONE);
                ord_delete.setVisibility(View.GONE);
                if(OrdersDb.getInstance().editable(ord_id, true)) {
                    ord_update.setVisibility(View.VISIBLE);
                }
                // When a signature is stored, it is redrawn from its saved string with the
                // signer's name and function and the order date, and the sign section is shown.
                Cursor c_signature = OrdSignaturesDb.getInstance().get(ord_id);
                if(c_signature.getCount() > 0) {
                    c_signature.moveToFirst();
                    LinearLayout sign_wrap = (LinearLayout)
                            inflater.inflate(R.layout.ord_footer, sign_content);
                    SignatureView signatureView = ((SignatureView) sign_wrap.findViewById(R.id.sign));
                    signatureView.clear();
                    signatureView.draw(c_signature.getString(c_signature.getColumnIndex("signature")));

                    ((TextView) sign_wrap.findViewById(R.id.sign_name)).setText(ToolsRes.getString(R.string.good_for_agreement, c_signature.getString(c_signature.getColumnIndex("firstname")), c_signature.getString(c_signature.getColumnIndex("lastname")), c_signature.getString(c_signature.getColumnIndex("function"))));
                    ((TextView) sign_wrap.findViewById(R.id.sign_date)).setText(String.valueOf("le "+order.getAsString("date")));
                    sign_content.setVisibility(View.VISIBLE);

                }
                c_signature.close();
            }
        }
    }

	@Override
	public void onInvoicesAsyncTaskStart(Boolean is_reset) {
	}

	@Override
	public void onInvoicesAsyncTaskComplete(List<FdvContentValues> invoices, int totalItems, Boolean is_end) {
        // The tab stays hidden when no invoices came back; otherwise its title uses the plural
        // form for the count.
        if(invoices.size() > 0) {
            TextView tab_title = (TextView) layout.findViewById(R.id.tab_invoices).findViewById(R.id.tab_title_inv);
            tab_title.setText(ToolsRes.getQuantityString(R.plurals.invoice_voucher, invoices.size()));
            layout.findViewById(R.id.tab_invoices).setVisibility(View.VISIBLE);
            invoice_adapter.swapList(invoices);
        }
	}

	@Override
	public void onOrdUpdUserAsyncTaskComplete(int usr_id) {
		// usr_id 0 means the customer was removed, so the static id is cleared before init redraws
		// the customer search.
		if(usr_id == 0) {
			Const.ord_usr_id = 0;
		}
        init();

	}

	@Override
	public void onOrdProductUpdAsyncTaskComplete() {
		// A line change can affect totals and availability, so the table, services and delivery
		// date are all rebuilt.
		productsTableLoad(true);
        serviceLoad();
        deliveryLoad();
    }

	@Override
	public void onOrdProductDelAsyncTaskComplete() {
        productsTableLoad(true);
        serviceLoad();
        deliveryLoad();
    }

	@Override
	public void OrdPromoAddAsyncTaskComplete() {
		// Tells an open promotion popup to refresh through its broadcast, then rebuilds the same
		// sections as a line change.
		Tools.sendBroadcast("OrdPromoPopup", null);
        productsTableLoad(true);
        serviceLoad();
        deliveryLoad();
    }

	@Override
	public void OrdPromoDelAsyncTaskComplete() {
		Tools.sendBroadcast("OrdPromoPopup", null);
        productsTableLoad(true);
        serviceLoad();
        deliveryLoad();
    }
    @Override
    public void onBlAsyncTaskStart(Boolean is_reset) {

    }

    @Override
    public void onBlAsyncTaskComplete(List<FdvContentValues> bl_list, int totalItems, Boolean is_end) {
        // Same handling as the invoice callback for delivery vouchers.
        if(bl_list.size() > 0) {
            TextView tab_title = (TextView) layout.findViewById(R.id.tab_bl).findViewById(R.id.tab_title_bl);
            tab_title.setText(ToolsRes.getQuantityString(R.plurals.delivery_voucher, bl_list.size()));
            layout.findViewById(R.id.tab_bl).setVisibility(View.VISIBLE);
            bl_adapter.swapList(bl_list);
        }
    }

    @Override
    public void onPlAsyncTaskStart(Boolean is_reset) {

    }

    @Override
    public void onPlAsyncTaskComplete(List<FdvContentValues> pl_list, int totalItems, Boolean is_end) {
        // Same handling for preparation vouchers.
        if(pl_list.size() > 0) {
            TextView tab_title = (TextView) layout.findViewById(R.id.tab_pl).findViewById(R.id.tab_title_pl);
            tab_title.setText(ToolsRes.getQuantityString(R.plurals.preparation_voucher, pl_list.size()));
            layout.findViewById(R.id.tab_pl).setVisibility(View.VISIBLE);
            pl_adapter.swapList(pl_list);
        }
    }

    @Override
    public void onShow() {
        if(editable) {
            productsTableLoad(true);
        }
    }
	
	@Override
	public void onResume() {
        Const.ord_id = ord_id;
        Const.ord_usr_id = ord_usr_id;
        Const.order_fragment = this;
        activity.registerBroadcast(broadcastInit,  "OrderFragment-" + ord_id);
        activity.registerBroadcast(broadcastTableProducts,  "OrderFragment-TableProducts-" + ord_id);
        super.onResume();
        fragment_state_saved = false;
        if(need_broadcast_switch > 0) {
            activity.onBackPressed();
            Bundle param = new Bundle();
            param.putInt("id", need_broadcast_switch);
            FragmentsSupervisor.add(OrderFragment.class, param);
        }
	}
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	    super.onSaveInstanceState(savedInstanceState);
        fragment_state_saved = true;
	}
	@Override
	public void onDetach() {
		if(init != null) init.cancel(true);
		if(devis_is_empty) {
			OrdersDb.getInstance().delete(ord_id);
			activity.sendBroadcast("home");
		}
		OrdersDb.getInstance().lock(ord_id, false);
		activity.sendBroadcast("OrdersFragment");
		activity.sendBroadcast("UserFragment-" + Const.ord_usr_id);
        Const.ord_dps_id = 0;
		Const.ord_usr_id = 0;
		Const.ord_id = 0;
        Const.order_fragment = null;
        activity.unregisterBroadcast(broadcastSwitchId);
        MainActivity.refreshOrderFlag();
		super.onDetach();
	}
	@Override
	public void onPause() {
		activity.unregisterBroadcast(broadcastInit);
		activity.unregisterBroadcast(broadcastTableProducts);
		super.onPause();
	}

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data)
    {
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scanningResult != null && scanningResult.getContents() != null && ordBarcodePopup != null) {
           ordBarcodePopup.addRef(scanningResult.getContents());
        }
    }

    /**
     * Reached through "OrderFragment-<id>" broadcasts while resumed, triggering a full redraw.
     */
    private BroadcastReceiver broadcastInit = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			init();
		}
	};
    /**
     * Reached through "OrderFragment-TableProducts-<id>" broadcasts while resumed, reloading only
     * the table and services.
     */
    private BroadcastReceiver broadcastTableProducts = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            productsTableLoad(true);
        }
    };
    /**
     * Switches this screen to the order given as new_id in the "param" extras. When the state is
     * not saved it pops now and opens the new id; otherwise the id is stored and onResume performs
     * the switch.
     */
    private BroadcastReceiver broadcastSwitchId = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(isDetached()) return;
            if(!fragment_state_saved) {
                activity.onBackPressed();
                if(intent.hasExtra("param") && intent.getBundleExtra("param").containsKey("new_id")) {
                    Bundle param  = new Bundle();
                    param.putInt("id", intent.getBundleExtra("param").getInt("new_id"));
                    FragmentsSupervisor.add(OrderFragment.class, param);
                }
            }
            else {
                if(intent.hasExtra("param") && intent.getBundleExtra("param").containsKey("new_id")) {
                    need_broadcast_switch = intent.getBundleExtra("param").getInt("new_id");
                }
            }
        }
    };

}
