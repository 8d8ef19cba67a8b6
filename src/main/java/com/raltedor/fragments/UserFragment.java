/*
 * Shows one customer's page. It reads the user record from UsersDb, locks it while the page is
 * attached, fills the header text, outstanding-credit lines and warning banners, and fills a
 * series of sections. Most sections are loaded by a *Load method that starts a background task
 * with this fragment as its listener, and the matching callback clears and refills that section's
 * grid, list or table. init drives every loader and runs again after each successful
 * pull-to-refresh sync. Prospects skip orders, invoices, delayed lines and statistics. Two
 * broadcast receivers, active between onResume and onPause, reload addresses, quotations and
 * reports.
 */
package com.raltedor.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.raltedor.MainApplication;
import com.raltedor.R;
import com.raltedor.components.FragmentsSupervisor;
import com.raltedor.components.adapters.InvoiceAdapter;
import com.raltedor.components.adapters.OrderAdapter;
import com.raltedor.components.asynctask.AddressAsyncTask;
import com.raltedor.components.asynctask.InvoicesAsyncTask;
import com.raltedor.components.asynctask.OrdersAsyncTask;
import com.raltedor.components.asynctask.ReportsAsyncTask;
import com.raltedor.components.asynctask.UsrContactsAsyncTask;
import com.raltedor.components.asynctask.UsrDelayedAsyncTask;
import com.raltedor.components.display.TurnoverDisplay;
import com.raltedor.components.display.UsrDisplay;
import com.raltedor.components.display.list.AddressListDisplay;
import com.raltedor.components.display.list.ReportListDisplay;
import com.raltedor.components.display.list.UsrContactsListDisplay;
import com.raltedor.components.popup.Popup;
import com.raltedor.components.popup.SendMailPopup;
import com.raltedor.components.popup.TaskPopup;
import com.raltedor.components.popupmenu.AddressPopupMenu;
import com.raltedor.components.popupmenu.AddressPopupMenuInterface;
import com.raltedor.components.popupmenu.UsrContactsPopupMenu;
import com.raltedor.includes.Const;
import com.raltedor.includes.catalog.CategoriesDb;
import com.raltedor.includes.catalog.prices.PricesDb;
import com.raltedor.includes.fld.FldObjValuesDb;
import com.raltedor.includes.fld.ModelsFieldsDb;
import com.raltedor.includes.other.ConfigDb;
import com.raltedor.includes.other.HistoryDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.Tools;
import com.raltedor.includes.tools.ToolsRes;
import com.raltedor.includes.users.UsersDb;
import com.raltedor.includes.users.UsersRiskCodesDb;
import com.raltedor.sync.task.users.UsersTask;
import com.raltedor.views.FdvTextView;
import com.raltedor.views.IcBtnView;
import com.raltedor.views.LinearLayoutFloating;
import com.raltedor.views.TableView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Each implemented listener interface pairs with one loader below. The loader passes this fragment
 * to its task, and the task's completion callback fills the matching section.
 */
public class UserFragment extends ParentFragment implements OrdersAsyncTask.OrdersAsyncTaskInterface, UsrDelayedAsyncTask.UsrDelayedAsyncTaskInterface, AddressPopupMenuInterface, UsrContactsAsyncTask.UsrContactsAsyncTaskInterface, AddressAsyncTask.AddressAsyncTaskInterface, InvoicesAsyncTask.InvoicesAsyncTaskInterface, ReportsAsyncTask.ReportsAsyncTaskInterface
{
	/**
	 * Read from the "id" argument in onCreateView. A value of 0 sends the activity to its error
	 * screen, and no layout is inflated.
	 */
	private Integer _usr_id = 0;
	SwipeRefreshLayout _layout;
	private LinearLayoutFloating _address_list;
	private GridView _invoices_list;
	private InvoiceAdapter _invoice_adapter;
	private LinearLayoutFloating _contacts_list;
	private LinearLayout _usr_features;
	private GridView _devis_list;
	private OrderAdapter _devis_adapter;
	/**
	 * The user's database row. init reads every header value from it, so it must be non-null
	 * before init runs. A successful refresh replaces it with a freshly read row.
	 */
	private FdvContentValues _user = null;
	/**
	 * Recomputed at the start of each init. It decides which tabs are shown and which loaders run.
	 */
	private Boolean _is_prospect = false;
	/**
	 * Kept so that documentsLoad can remove the previous child fragment before adding a new one.
	 */
	private DocumentsFragment _documents_fragment;
	private GridView _orders_list;
	private OrderAdapter _order_adapter;
	private Button _usr_tab_comments_btn;
	private LinearLayout _reports_list;
	/**
	 * Holds only the banner views that init inserted next to the description. init is the only
	 * method that fills and empties this list.
	 */
	private List<View> _error_banners = new ArrayList<>();

	/**
	 * breadcrumb stays empty until init replaces it with the user's display name.
	 */
	public UserFragment()
	{
		breadcrumb = "";
		menu_select.add("4");
		is_unique = true;
	}

	/**
	 * Registered in onResume under a key that includes this user's id, so only broadcasts for this
	 * user reach it. It reloads addresses, quotations and reports; every other section keeps its
	 * current content.
	 */
	private BroadcastReceiver _refresh_receiver = new BroadcastReceiver()
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			addressLoad();
			devisLoad();
			reportLoad();
		}
	};

	/**
	 * Registered under the shared "ReportsList" key, so any such broadcast reloads only the report
	 * block of this page.
	 */
	private BroadcastReceiver _refresh_reports = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			reportLoad();
		}
	};
	/**
	 * When the id is 0, or no user row exists, the error screen is requested. With a 0 id, _layout
	 * is never inflated and null is returned. Otherwise every view field and adapter is bound
	 * before init, because init's loaders and their callbacks write into them.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Bundle args = this.getArguments();
		_usr_id = args.getInt("id");

		if( _usr_id.equals(0) ){ activity.getFragmentError(); }
		else
		{
			_layout = (SwipeRefreshLayout) inflater.inflate(R.layout.fragment_user, container, false);

			_layout.setDistanceToTriggerSync(Tools.dip(200));
			_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override public void onRefresh() {
					// Disabling the layout stops a second pull from starting another sync while
					// this one runs. onPostExecute re-enables it on both success and failure.
					_layout.setEnabled(false);

					new AsyncTask<Void, Void, Boolean>() {
						@Override protected Boolean doInBackground(Void... params) {
							// unlockAll runs before the sync, and this user is locked again once
							// the sync returns. That keeps the lock in place until onDetach
							// releases it.
							Const.main_activity.unlockAll();
							// refresh values for the user
							UsersTask usersTask = new UsersTask();
							Boolean result = usersTask.getRiashopChange(_usr_id, 0, 0);

							UsersDb.getInstance().lock(_usr_id, true);

							return result;
						}

						// On success the row is read again and init rebuilds the whole page; a
						// missing row leads to the error screen. On failure only an error alert is
						// shown, and the current content stays.
						@Override protected void onPostExecute(Boolean synchronised) {
							if( synchronised )
							{
								_user = UsersDb.getInstance().get_single(_usr_id);

								if( _user == null ){ activity.getFragmentError(); }
								else{ init(); }

								Tools.alertSuccess(ToolsRes.getString(R.string.updating));
							}
							else
							{
								Tools.alertError(ToolsRes.getString(R.string.error_while_getting_infos));
							}

							_layout.setRefreshing(false);
							_layout.setEnabled(true);
						}
					}.execute();
				}
			});

			// The lock is taken before the row is read and is released only in onDetach.
			UsersDb.getInstance().lock(_usr_id, true);
			_user = UsersDb.getInstance().get_single(_usr_id);
			if( _user == null ){ activity.getFragmentError(); }
			else
			{
				// When "arbo" is true, the users list is inserted before this page in the
				// navigation. Prospects open the folder with prf_id -1; every other user opens the
				// folder of their own prf_id.
				if( args.containsKey("arbo") && args.containsKey("id") && args.getBoolean("arbo") )
				{
					Bundle b = new Bundle();
					// If prospect we open the prospect folder
					b.putInt("prf_id", UsersDb.getInstance().isProspect(_usr_id) ? -1 : _user.getAsInteger("prf_id"));
					FragmentsSupervisor.addBefore(this, UsersFragment.class, b);
				}

				IcBtnView user_edit = (IcBtnView) _layout.findViewById(R.id.btn_edit);
				user_edit.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Bundle b = new Bundle();
						// Opened from the user page
						b.putBoolean("from_user", true);
						b.putInt("usr_id", _usr_id);
						// We open the user form
						FragmentsSupervisor.add(UserNewFragment.class, b);
					}
				});

				// If neither option is activated
				if( !ConfigDb.getBoolean("fdv_can_create_user", true) && !ConfigDb.getBoolean("fdv_can_only_edit_user", false)){ user_edit.setVisibility(View.GONE); }

				IcBtnView btn_mail = (IcBtnView) _layout.findViewById(R.id.btn_mail);
				btn_mail.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v)
					{
						Bundle b = new Bundle();
						b.putInt("usr_id", _usr_id);
						new SendMailPopup(b);
					}
				});
				// If the e-mail address is unknown or is not from the default domain, sending is possible
				if( _user.getAsString("email").equals("") || _user.getAsString("email").indexOf(ConfigDb.getString("usr_email_default_domain", "riashop")) == -1 ){ btn_mail.setVisibility(View.VISIBLE); }

				Button usr_new_ord = (Button) _layout.findViewById(R.id.usr_new_ord);
				usr_new_ord.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v)
					{
						Bundle b = new Bundle();
						b.putInt("usr_id", _usr_id);
						FragmentsSupervisor.add(OrderFragment.class, b);

						// The quotation list is requested again right after the order screen is
						// pushed.
						devisLoad();
					}
				});
				Button usr_tab_devis_btn = (Button) _layout.findViewById(R.id.usr_tab_devis_btn);
				usr_tab_devis_btn.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v)
					{
						Bundle b = new Bundle();
						b.putInt("usr_id", _usr_id);
						// We pass a state filter to keep only quotation
						b.putIntegerArrayList("states", new ArrayList<Integer>(){{ add(28); }});
						FragmentsSupervisor.add(OrdersFragment.class, b);
					}
				});
				// deactivate the "new order" button if ordering is not allowed
				if( !UsersDb.getInstance().can_order(_usr_id) ){ usr_new_ord.setVisibility(View.GONE); }

				Button usr_new_adr = (Button) _layout.findViewById(R.id.usr_new_adr);
				usr_new_adr.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v)
					{
						Bundle b = new Bundle();
						b.putInt("usr_id", _usr_id);
						FragmentsSupervisor.add(AddressFragment.class, b);
					}
				});
				Button usr_tab_orders_btn = (Button) _layout.findViewById(R.id.usr_tab_orders_btn);
				usr_tab_orders_btn.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v)
					{
						Bundle b = new Bundle();
						b.putInt("usr_id", _usr_id);
						FragmentsSupervisor.add(OrdersFragment.class, b);
					}
				});
				Button usr_tab_invoices_btn = (Button) _layout.findViewById(R.id.usr_tab_invoices_btn);
				usr_tab_invoices_btn.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v)
					{
						Bundle b = new Bundle();
						b.putInt("usr_id", _usr_id);
						FragmentsSupervisor.add(InvoicesFragment.class, b);
					}
				});

				_usr_tab_comments_btn = (Button)_layout.findViewById(R.id.usr_tab_comments_btn);
				// Hidden here. onReportsAsyncTaskComplete shows it once at least one report comes
				// back.
				_usr_tab_comments_btn.setVisibility(View.GONE);
				_usr_tab_comments_btn.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v)
				{
					Bundle b = new Bundle();
					b.putInt("usr_id", _usr_id);
					FragmentsSupervisor.add(ReportsFragment.class, b);
				}
			});

				// The object that will field the block where the addresses will appear
				_address_list = (LinearLayoutFloating) _layout.findViewById(R.id.address_list);

				_usr_features = (LinearLayout) _layout.findViewById(R.id.usr_features);

				// The object that will field the block where the contacts will appear
				_contacts_list = (LinearLayoutFloating) _layout.findViewById(R.id.contacts_list);
				// Object who will receive the list of quotations
				_devis_list = (GridView) _layout.findViewById(R.id.devis_list);
				// The adapter will display the quotations in the list
				_devis_adapter = new OrderAdapter(activity, null);
				_devis_adapter.setBackground(R.color.item_background);
				_devis_adapter.showUsrName(false);
				_devis_list.setAdapter(_devis_adapter);
				// We listen for clicks on the quotations so that we can open the order form
				_devis_list.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override public void onItemClick(AdapterView<?> parent, View vv, int position, long id)
					{
						Bundle b = new Bundle();
						// The order id is read from the tag that the adapter stores on each item
						// view.
						b.putInt("id", (Integer)vv.getTag(R.string.TAG_ORD_ID));

						FragmentsSupervisor.add(OrderFragment.class, b);
					}
				});
				_reports_list = (LinearLayout) _layout.findViewById(R.id.reports_list);
				_orders_list = (GridView) _layout.findViewById(R.id.orders_list);
				// A second OrderAdapter with the same setup as the quotations. It receives
				// finalized orders through case 4 of onOrdersAsyncTaskComplete.
				_order_adapter = new OrderAdapter(activity, null);
				_order_adapter.setBackground(R.color.item_background);
				_order_adapter.showUsrName(false);
				_orders_list.setAdapter(_order_adapter);
				_orders_list.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override public void onItemClick(AdapterView<?> parent, View vv, int position, long id)
					{
						Bundle b = new Bundle();
						b.putInt("id", (Integer)vv.getTag(R.string.TAG_ORD_ID));

						FragmentsSupervisor.add(OrderFragment.class, b);
					}
				});
				_invoices_list = (GridView) _layout.findViewById(R.id.invoices_list);
				// List-based adapter that starts empty. onInvoicesAsyncTaskComplete fills it with
				// swapList.
				_invoice_adapter = new InvoiceAdapter(null);
				_invoice_adapter.setBackground(R.color.item_background);
				_invoice_adapter.showUsrName(false);
				_invoices_list.setAdapter(_invoice_adapter);
				_invoices_list.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override public void onItemClick(AdapterView<?> parent, View vv, int position, long id)
					{
						Bundle b = new Bundle();
						b.putInt("id", (Integer)vv.getTag(R.string.TAG_INV_ID));

						FragmentsSupervisor.add(InvoiceFragment.class, b);
					}
				});

				// Runs only after every view and adapter above is bound, because the loaders and
				// callbacks it triggers use them.
				init();

				// Recorded after init, so breadcrumb holds the user's name rather than the empty
				// string set in the constructor.
				HistoryDb.getInstance().add(breadcrumb, 2, _usr_id);
			}
		}

		return _layout;
	}

	/**
	 * Builds the page from _user and starts every section loader. It runs at first display and
	 * again after each successful refresh, so sections that may already hold content are cleared
	 * by their loaders or callbacks before refilling.
	 */
	private void init()
	{
		_is_prospect = UsersDb.getInstance().isProspect(_usr_id);

		// The chained assignment stores the display name both in the local variable and in
		// breadcrumb, which refreshBreadcrumb then shows.
		String usr_name = breadcrumb = UsrDisplay.getUsrName(_user);
		// We change the title on the bar of the application
		activity.refreshBreadcrumb();

		String ref = _user.getAsString("ref");
		TextView tv = (TextView)_layout.findViewById(R.id.usr_ref);
		tv.setText(ref + " - " + Const.PRF.getName(_user.getAsInteger("prf_id")));
		tv = (TextView)_layout.findViewById(R.id.usr_title);
		tv.setText(usr_name);

		// The three address lines are joined with spaces, then a new line holds zipcode, city and
		// country. Phone, mobile and email each add a line only when non-empty. For example, a
		// phone value of 0102 appends "\r\nTél : 0102".
		String desc = _user.getAsString("address1") + " " + _user.getAsString("address2");
		desc += " " + _user.getAsString("address3");
		desc += "\r\n" + _user.getAsString("zipcode");
		desc += " " + _user.getAsString("city");
		desc += " " + _user.getAsString("country");
		if( !_user.getAsString("phone").equals("") ){ desc += "\r\n"+ "Tél : " + _user.getAsString("phone"); }
		if( !_user.getAsString("mobile").equals("") ){ desc += "\r\n"	+ "Mobile : " + _user.getAsString("mobile"); }
		if( !_user.getAsString("email").equals("") ){ desc += "\r\n" + "Email : " + _user.getAsString("email"); }

		TextView usr_desc = (TextView)_layout.findViewById(R.id.usr_desc);
		usr_desc.setText(desc);

		String usr_encours_info = "";

		// The credit text has up to three parts. The allowance line appears when encours_allow is
		// above 0. The outstanding line appears when encours is non-zero. The risk-code name
		// appears when rco_id is above 0.
		if( _user.getAsDouble("encours_allow") > 0 ){ usr_encours_info = ToolsRes.getString(R.string.usr_encours_allow)+" "+Strings.viewPrice(_user.getAsDouble("encours_allow")); }

		int encours_start = 0, encours_end = 0;

		if( _user.getAsDouble("encours") != 0 )
		{
			// encours_start and encours_end bound the outstanding line, including its leading
			// "\n". For example, a 20-character allowance line followed by a 25-character
			// outstanding part gives a span of 20 to 45.
			encours_start = usr_encours_info.length();

			usr_encours_info += "\n" + ToolsRes.getString(R.string.usr_encours) + " " + Strings.viewPrice(_user.getAsDouble("encours"));

			encours_end = usr_encours_info.length();
		}

		if( _user.getAsInteger("rco_id") > 0 ){ usr_encours_info += "\n"+ UsersRiskCodesDb.getInstance().getName(_user.getAsInteger("rco_id")); }

		// If the object to display is not empty
		if( !usr_encours_info.equals("") )
		{
			// Display the object
			Spannable usr_encours_text = new SpannableString(usr_encours_info);

			// The outstanding line turns red only when it exceeds a positive allowance.
			// encours_start is above 0 only if the allowance line came first, so an outstanding
			// line without an allowance line keeps the default colour. Example: allowance 1000
			// with outstanding 1200 is red; outstanding 800 is not.
			if( _user.getAsDouble("encours") != 0 && _user.getAsDouble("encours_allow") > 0 && _user.getAsDouble("encours") > _user.getAsDouble("encours_allow") && encours_start > 0 && encours_end > 0 ){ usr_encours_text.setSpan(new ForegroundColorSpan(Color.RED), encours_start, encours_end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); }
			tv = (TextView)_layout.findViewById(R.id.usr_encours_info);
			tv.setVisibility(View.VISIBLE);
			tv.setText(usr_encours_text);
		}

		if( UsersDb.getInstance().has_invoice_deadline_expired(_usr_id) )
		{
			tv = (TextView)_layout.findViewById(R.id.usr_warn_unpaid);
			tv.setText(R.string.user_got_unpaid_invoice);
			tv.setVisibility(View.VISIBLE);
		}

		// Banners added by a previous init are removed before new ones are added
		LinearLayout desc_parent = (LinearLayout) usr_desc.getParent();
		for( View banner : _error_banners ){ desc_parent.removeView(banner); }
		_error_banners.clear();
		// If the account is disabled
		if( _user.getAsInteger("is_locked") == 1 )
		{
			LayoutInflater li = Const.main_activity.getLayoutInflater();
			View error_layout = li.inflate(R.layout.msg_error, desc_parent, false);
			desc_parent.addView(error_layout);
			_error_banners.add(error_layout);
			TextView error = (TextView)error_layout.findViewById(R.id.msg);
			error.setText(ToolsRes.getString(R.string.account_disabled));
		}
		// A sleeping account gets its own banner, so a locked and sleeping account shows two
		// banners.
		if( UsersDb.getInstance().is_sleep(_usr_id) )
		{
			LayoutInflater li = Const.main_activity.getLayoutInflater();
			View error_layout = li.inflate(R.layout.msg_error, desc_parent, false);
			desc_parent.addView(error_layout);
			_error_banners.add(error_layout);
			TextView error = (TextView)error_layout.findViewById(R.id.msg);
			error.setText(ToolsRes.getString(R.string.account_deactivate));
		}
		// Both branches set visibility explicitly because a refresh can change the prospect status
		// between two init runs.
		if( _is_prospect )
		{
			_layout.findViewById(R.id.usr_tab_orders).setVisibility(View.GONE);
			_layout.findViewById(R.id.usr_tab_orders_content).setVisibility(View.GONE);
		}
		else
		{
			_layout.findViewById(R.id.usr_tab_orders).setVisibility(View.VISIBLE);
			_layout.findViewById(R.id.usr_tab_orders_content).setVisibility(View.VISIBLE);
		}

		// Addresses, quotations, orders, invoices, delayed lines, reports and contacts are loaded
		// by background tasks whose callbacks can arrive in any order. Documents, fields,
		// statistics and promotions are started directly from here.
		addressLoad();
		devisLoad();
		// If the user is not a prospect
		if( !_is_prospect )
		{
			ordersLoad();
			invoicesLoad();

			delayedLoad();
		}

		documentsLoad();
		fieldsLoad();
		reportLoad();

		// If the user is not a prospect
		if( !_is_prospect ){ statsLoad(); }
		promotionsLoad();
		contactsLoad();
		modelLoad();
	}

	/**
	 * Shows the report tab and binds the add-task button again on each call. It then requests the
	 * first 4 reports with the last_report flag; the result arrives in onReportsAsyncTaskComplete.
	 * Both broadcast receivers also call it.
	 */
	private void reportLoad()
	{
		_layout.findViewById(R.id.usr_report_tab).setVisibility(View.VISIBLE);

		// Button to add a new task for the user
		Button btn_add_task = (Button) _layout.findViewById(R.id.btn_add_task);
		btn_add_task.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new TaskPopup(_layout, _usr_id, 0, 0);
			}
		});

		Bundle b = new Bundle();
		b.putInt("usr_id", _usr_id);
		b.putBoolean("last_report", true);
		b.putInt("offset", 0);
		b.putInt("limit", 4);
		new ReportsAsyncTask(this, b, null, true).execute();
	}
	private void delayedLoad()
	{
		// The setting defaults to true when absent. The result arrives in
		// onUsrDelayedAsyncTaskComplete.
		if( ConfigDb.getBoolean("fdv_usr_show_delayed", true) ){ new UsrDelayedAsyncTask(UserFragment.this, _usr_id, null).execute(); }
	}

	private void modelLoad()
	{
	}

	private void documentsLoad()
	{
		// The child fragment receives cls 2 and the user id as obj_1.
		Bundle b = new Bundle();
		b.putInt("cls", 2);
		b.putInt("obj_1", _usr_id);

		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		// Any earlier child is removed in its own committed transaction. A fresh child is then
		// added in a second transaction, so a repeated init never leaves two document lists.
		if( _documents_fragment != null ){ ft.remove(_documents_fragment); ft.commit(); }
		_documents_fragment = new DocumentsFragment();

		_documents_fragment.setArguments(b);
		// The child is handed the documents tab view as its wrapper before it is added.
		_documents_fragment.setWrapper(_layout.findViewById(R.id.usr_tab_documents));

		ft = getChildFragmentManager().beginTransaction();
		ft.add(_layout.findViewById(R.id.documentsFragment).getId(), _documents_fragment);
		ft.commit();
	}

	/**
	 * Runs synchronously. It empties the feature table, then for each model id in the
	 * fdv_usr_show_models setting it adds one row for every field whose value for this user is
	 * non-empty. The block becomes visible when at least one row was added.
	 */
	private void fieldsLoad()
	{
		Boolean is_values = false;

		TableLayout table = (TableLayout)_usr_features.findViewById(R.id.usr_table_features);
		table.removeAllViews();

		// For all the models that are configured for this fiche
		for(int v : ConfigDb.getListInteger("fdv_usr_show_models"))
		{
			// Row striping restarts for each model, so the first row of every model gets the plain
			// cell background.
			Boolean row_odd = false;
			// We ask the list of fields for the current model
			Cursor mod_cursor = ModelsFieldsDb.getInstance().get(v);
			// For each field of the model
			while( mod_cursor.moveToNext() )
			{
				// We fetch the value of the field.
				String fld_value = FldObjValuesDb.getInstance().getString(_usr_id, 0, 0, mod_cursor.getInt(mod_cursor.getColumnIndex("fld_id")), false, Locale.getDefault());

				// If the value of the field is not empty
				if( !fld_value.equals("") )
				{
					// Retrieving the feature line object
					View view_row = TableLayout.inflate(Const.main_activity, R.layout.row_prd_feature, null);
					// Add the line to the displayed table
					table.addView(view_row);
					// Remove leading and trailing spaces
					fld_value = fld_value.trim();
					// If the field type is HTML, the value is rendered as HTML
					CharSequence value = fld_value;
					// Long-text fields are rendered as HTML; every other type is shown as the
					// trimmed plain string.
					if( mod_cursor.getInt(mod_cursor.getColumnIndex("fld_type")) == Const.FLD.TYPES.TXT_LONG ){ value = Html.fromHtml(fld_value); }
					// Label field setting
					FdvTextView textview = (FdvTextView) view_row.findViewById(R.id.feature_label);
					textview.setText(mod_cursor.getString(mod_cursor.getColumnIndex("fld_name")));
					// Setting the field value
					textview = (FdvTextView) view_row.findViewById(R.id.feature_value);
					textview.setText(value);

					if( row_odd )
					{
						view_row.findViewById(R.id.feature_label).setBackgroundDrawable(ToolsRes.getDrawable(R.drawable.row_cell_odd));
						view_row.findViewById(R.id.feature_value).setBackgroundDrawable(ToolsRes.getDrawable(R.drawable.row_cell_odd));
					}
					else
					{
						view_row.findViewById(R.id.feature_label).setBackgroundDrawable(ToolsRes.getDrawable(R.drawable.row_cell));
						view_row.findViewById(R.id.feature_value).setBackgroundDrawable(ToolsRes.getDrawable(R.drawable.row_cell));
					}

					// We configure the size and margins
					view_row.findViewById(R.id.feature_label).setPadding(Tools.dip(10), Tools.dip(10), Tools.dip(10), Tools.dip(10));
					view_row.findViewById(R.id.feature_value).setPadding(Tools.dip(10), Tools.dip(10), Tools.dip(10), Tools.dip(10));

					// Flipping after each added row alternates the backgrounds. Rows 1, 3, 5 get
					// row_cell and rows 2, 4 get row_cell_odd. Empty values are skipped, so they
					// do not affect the alternation.
					row_odd = !row_odd;
					is_values = true;
				}
			}

			// We close the cursor
			mod_cursor.close();
		}

		// is_values turns true only after a row has actually been added.
		if( is_values ){ _usr_features.setVisibility(View.VISIBLE); }
	}

	// Lance le chargement des adresses du client
	private void addressLoad()
	{
		// The result arrives in onAddressAsyncTaskComplete, which empties and rebuilds the address
		// block. init, the refresh receiver and OnDeleteAddress all call this method.
		Bundle b = new Bundle();
		b.putInt("usr_id", _usr_id);
		new AddressAsyncTask(this, b).execute();
	}
	// Lance le chargement des contacts du client
	private void contactsLoad()
	{
		Bundle b = new Bundle();
		b.putInt("usr_id", _usr_id);
		// The task receives the user id directly. Its list arrives in onUsrContactsComplete.
		new UsrContactsAsyncTask(this, _usr_id).execute();
	}

	// Lance le chargement des derniers devis du client
	private void devisLoad()
	{
		Bundle b = new Bundle();
		b.putInt("usr_id", _usr_id);
		// State 28 is the quotation filter also used by the quotations tab button. Only the 4
		// newest are asked for, matching the small preview grid.
		b.putInt("state", 28);
		b.putInt("offset", 0);
		b.putInt("limit", 4);
		// Définit le tri à effectuer sur la liste
		b.putString("sort", "ord-new");

		// Results reach the default branch of onOrdersAsyncTaskComplete, which also toggles the
		// "no quotation" message.
		new OrdersAsyncTask(this, b, _devis_adapter.getCursor(), true).execute();
	}

	// Lance le chargement des dernières commandes du client
	private void ordersLoad()
	{
		Bundle b = new Bundle();
		b.putInt("usr_id", _usr_id);
		// On définit les états recherchés
		b.putIntegerArrayList("states", Const.ORD.finalize_states);
		// Définit le tri à effectuer sur la liste
		b.putString("sort", "ord-new");

		b.putInt("offset", 0);
		b.putInt("limit", 4);

		// The trailing 4 matches case 4 of onOrdersAsyncTaskComplete, which sends the cursor to
		// the orders adapter instead of the quotation adapter.
		new OrdersAsyncTask(this, b, _order_adapter.getCursor(), true, 4).execute();
	}

	// Lance le chargement des dernières factures du client
	private void invoicesLoad()
	{
		// The grid is shown before the request starts. onInvoicesAsyncTaskComplete then either
		// fills it or replaces the content with an empty message.
		_layout.findViewById(R.id.invoices_list).setVisibility(View.VISIBLE);

		Bundle b = new Bundle();
		b.putInt("usr_id", _usr_id);
		// Définit le tri à effectuer sur la liste
		b.putString("sort", "inv-new");
		b.putInt("offset", 0);
		b.putInt("limit", 4);

		// Newest invoices first, limited to 4. The adapter's current list is passed along with the
		// request.
		new InvoicesAsyncTask(this, b, _invoice_adapter.getList(), true).execute();
	}

	// Lance le chargement des statistiques du client
	private void statsLoad()
	{
		// The stats tab is shown and emptied before a monthly turnover display with the previous
		// year is built into it. That keeps a second init from stacking two charts.
		_layout.findViewById(R.id.tab_stats_wrap).setVisibility(View.VISIBLE);
		LinearLayout content = (LinearLayout) _layout.findViewById(R.id.tab_stats_content);
		content.setVisibility(View.VISIBLE);
		content.removeAllViews();

		TurnoverDisplay td;
		Bundle b;

		b = new Bundle();
		b.putInt("usr_id", _usr_id);
		b.putBoolean("show_last_year", true);
		b.putString("period", "month");
		td = new TurnoverDisplay(content, b);
	}

	/**
	 * Maps a parent category id to the category discounts grouped under it. LinkedHashMap keeps
	 * the order in which parents_get returned the categories.
	 */
	LinkedHashMap<Integer, List<FdvContentValues>> categories_discount;
	/**
	 * Type 0 discounts for this user. Filled in the background task and read in onPostExecute.
	 */
	List<FdvContentValues> general_discount;

	// Chargement lié à la gestion des conditions tarifaires
	private void promotionsLoad()
	{
		// The block is only displayed when YUTO is enabled
		if( !Const.YUTO ){ return; }

		// Both holders are reset before the task starts, so a repeated call never shows discounts
		// from an earlier run.
		categories_discount = new LinkedHashMap<>();
		general_discount = new ArrayList<>();

		// We retrieve the discounts in the background
		new AsyncTask<Void, Void, List<FdvContentValues>>() {
            @Override protected List<FdvContentValues> doInBackground(Void... params) {
                ArrayList<Integer> list_category_ids = new ArrayList<>();
                // Display discount rules
				// We will recover the so-called promotional and category prices
                for( final Integer type : new ArrayList<Integer>(){{ add(0); add(3); }} )
                {
                    List<FdvContentValues> discounts = PricesDb.getInstance().get_discounts(_usr_id, type);
                    switch( type )
                    {
                        default:
                            break;
                        case 0:
							general_discount = discounts;
                            break;
                        case 3:
                            for( FdvContentValues discount : discounts )
                            {
                                list_category_ids.add(discount.getAsInteger("cat_id"));
                            }

                            // Determine the categories that can be displayed
                            List<FdvContentValues> discount_categories = CategoriesDb.getInstance().parents_get(list_category_ids, 0);
                            // We sort the discount by categories
                            for( FdvContentValues category : discount_categories )
                            {
                                // A discount joins a parent's list when the parent row's child_id
                                // equals the discount's cat_id. Example: discounts on categories
                                // 12 and 14 with rows (id 5, child_id 12) and (id 5, child_id 14)
                                // both land in the list under key 5. The containsKey guard keeps
                                // one list per parent.
                                if( !categories_discount.containsKey(category.getAsInteger("id")) ){ categories_discount.put(category.getAsInteger("id"), new ArrayList<FdvContentValues>()); }
                                for( FdvContentValues discount : discounts )
                                {
                                    if( category.getAsInteger("child_id").equals(discount.getAsInteger("cat_id")) ){ categories_discount.get(category.getAsInteger("id")).add(discount); }
                                }
                            }
                            break;
                    }
                }

                // Nothing is returned. Results travel through the two fields, which onPostExecute
                // reads on the UI thread.
                return null;
            }

			@Override protected void onPostExecute(List<FdvContentValues> result) {
                super.onPostExecute(result);

				// Whether there is something to display
				Boolean apply_default_value = false;

				// The condition list is emptied first, so repeated calls replace its content
				// instead of adding to it.
				LinearLayout list_discount = (LinearLayout) _layout.findViewById(R.id.condition_list);
				list_discount.removeAllViews();
                if( general_discount.size() > 0 )
                {
                    // Title of the general conditions
                    TextView textview = new TextView(MainApplication.getAppContext());
                    textview.setTextSize(22);
                    textview.setText(ToolsRes.getString(R.string.discount_all));
                    list_discount.addView(textview);
                    // For all general conditions
                    for( FdvContentValues discount : general_discount )
                    {
                        // A general discount is listed only when is_apply accepts it for this
                        // user, using the configured default price id and language. Only listed
                        // discounts turn apply_default_value on.
                        if( PricesDb.getInstance().is_apply(discount.getAsInteger("prc_id"), 0, _usr_id, 0, ConfigDb.getInt("default_prc_id"), ConfigDb.getString("i18n_lng")) )
						{
							textview = new TextView(MainApplication.getAppContext());
							textview.setTextSize(18);
							textview.setPadding(30, 10, 0, 10);
							String text = PricesDb.getInstance().get_price_desc(0, discount.getAsDouble("value"), discount.getAsInteger("type_id"), discount.getAsInteger("is_cumuled"), 0);
							textview.setText(text);
							list_discount.addView(textview);
							apply_default_value = true;
						}
                    }
                }
                // Display price list conditions
                // Call for the generation of the content when clicking on the category
                final View.OnClickListener view_more_categories_listener = new View.OnClickListener()
                {
                    // Reads the name, publish flag and discount list that were stored as tags on
                    // the clicked category row. It then builds a popup listing those discounts.
                    @Override public void onClick(View v)
                    {
                        Boolean category_publish = (Boolean)v.getTag(R.string.TAG_CAT_PUBLISH);
                        List<FdvContentValues> discount_holder = (ArrayList<FdvContentValues>) v.getTag(R.string.TAG_HOLDER);
                        // We order the discount from highest to lowest
                        Collections.sort(discount_holder, new Comparator<FdvContentValues>()
                        {
                            public int compare(FdvContentValues f1, FdvContentValues f2)
                            { return Double.compare(f2.getAsDouble("value"), f1.getAsDouble("value")); }
                        });

                        // We display the table of conditions
                        LinearLayout list_discount = new LinearLayout(MainApplication.getAppContext());
                        list_discount.setPadding(Tools.dip(10), Tools.dip(10), Tools.dip(10), Tools.dip(10));
                        list_discount.setOrientation(LinearLayout.VERTICAL);

                        for( FdvContentValues discount : discount_holder )
                        {
                            TextView textview = new TextView(MainApplication.getAppContext());
                            textview.setTextSize(18);
                            textview.setPadding(0, 10, 0, 10);
                            String text = PricesDb.getInstance().get_price_desc(discount.getAsInteger("cat_id"), discount.getAsDouble("value"), discount.getAsInteger("type_id"), discount.getAsInteger("is_cumuled"), 3);
                            textview.setText(text);
                            textview.setTag(R.string.TAG_CAT_ID, discount.getAsInteger("cat_id"));
                            // If the category is published
                            if( category_publish && discount.getAsInteger("products") > 0 && discount.getAsInteger("publish") == 1 )
                            {
                                // We run the click event to open the category
                                textview.setOnClickListener(new View.OnClickListener()
                                {
                                    @Override public void onClick(View view_menu_subcategory)
                                    {
                                        // If the category can still be used
                                        if( CategoriesDb.getInstance().exists((Integer)view_menu_subcategory.getTag(R.string.TAG_CAT_ID)) )
                                        {
                                            // Existence is checked again at click time, so a
                                            // category removed after the popup was built is not
                                            // opened.
                                            Bundle b = new Bundle();
                                            b.putInt("id", (Integer)view_menu_subcategory.getTag(R.string.TAG_CAT_ID));
                                            FragmentsSupervisor.add(CatalogFragment.class, b);
                                        }
                                    }
                                });
                            }

                            list_discount.addView(textview);
                        }

                        new Popup((String)v.getTag(R.string.TAG_CAT_NAME), "", list_discount).show(_layout, true);
                    }
                };
                // If there are discounts by category
                if( categories_discount != null && categories_discount.size() > 0 )
                {
                    apply_default_value = true;
                    TextView textview = new TextView(MainApplication.getAppContext());
                    textview.setTextSize(22);
                    textview.setText(ToolsRes.getString(R.string.categories_discount));
                    list_discount.addView(textview);

                    // We display the options for opening the discounts for each of the categories
                    for( Map.Entry<Integer, List<FdvContentValues>> category_discount : categories_discount.entrySet() )
                    {
                        textview = new TextView(MainApplication.getAppContext());
                        textview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        textview.setTextSize(18);
                        textview.setPadding(30, 10, 0, 10);
                        // We load the category to display it
                        FdvContentValues category = CategoriesDb.getInstance().get_single(category_discount.getKey());
                        // If the category exists
                        if( category != null && category.size() > 0 )
                        {
                            // The label is the category name followed, in parentheses, by the
                            // plural count text for the number of grouped discounts. It is also
                            // reused as the popup title.
                            String category_name = category.getAsString("name") + " (" + ToolsRes.getQuantityString(R.plurals.x_conditions, category_discount.getValue().size()) + ")";
                            textview.setText(category_name);
                            textview.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ico_eye, 0);
                            // We add the different pieces of information in order to define the type of view to be displayed
                            textview.setTag(R.string.TAG_CAT_NAME, category_name);
                            // The publish tag is true only when the category has products and
                            // publish is 1. The popup listener later combines it with each
                            // discount's own flags.
                            textview.setTag(R.string.TAG_CAT_PUBLISH, category.getAsInteger("products") > 0 && category.getAsInteger("publish") == 1 ? true : false);
                            textview.setTag(R.string.TAG_HOLDER, category_discount.getValue());

                            list_discount.addView(textview);
                            // We add the click event to display the related discounts
                            textview.setOnClickListener(view_more_categories_listener);
                        }
                    }
                }

                // The wrapper is shown only when at least one general discount applied or a
                // category group exists.
                if( apply_default_value ){ _layout.findViewById(R.id.condition_wrapper).setVisibility(View.VISIBLE); }
			}
		}.execute();
	}

	/**
	 * Releases the lock taken in onCreateView and again after each refresh.
	 */
	@Override
	public void onDetach()
	{
		// We tell that the user can be edited
		UsersDb.getInstance().lock(_usr_id, false);

		super.onDetach();
	}

	@Override
	public void onResume()
	{
		// Receivers are registered here and removed in onPause, so broadcasts reload sections only
		// while the page is in the foreground.
		activity.registerBroadcast(_refresh_receiver, "UserFragment-"+_usr_id);
		activity.registerBroadcast(_refresh_reports, "ReportsList");

		super.onResume();
	}
	@Override
	public void onPause()
	{
		activity.unregisterBroadcast(_refresh_receiver);
		activity.unregisterBroadcast(_refresh_reports);

		super.onPause();
	}

	// Function called when loading the list of orders has been completed
	@Override public void onOrdersAsyncTaskComplete(int type, Cursor order, int total, Boolean is_end)
	{
		// Type 4 marks the finalized orders requested by ordersLoad. Any other type is treated as
		// the quotation result.
		switch( type )
		{
			case 4:
			{
				_order_adapter.swapCursor(order);

				break;
			}
			// Otherwise these are quotations
			default:
			{

				_devis_adapter.swapCursor(order);
				// An empty quotation cursor shows the "no quotation" text; any row hides it.
				if( order.getCount() > 0 )
				{
					_layout.findViewById(R.id.no_devis).setVisibility(View.GONE);
				}
				else
				{
					((TextView)_layout.findViewById(R.id.no_devis)).setText(ToolsRes.getString(R.string.no_devis));
					_layout.findViewById(R.id.no_devis).setVisibility(View.VISIBLE);
				}

				break;
			}
		}
	}

	@Override public void onOrdersAsyncTaskStart(int type, Boolean reset_before){}

	/**
	 * Removing an address from its popup menu reloads the whole address block.
	 */
	@Override public void OnDeleteAddress ()
	{ addressLoad(); }

	@Override public void OnSelectAddress (Integer adr_id)
	{ }

	@Override public void onUsrDelayedAsyncTaskComplete(Cursor order)
	{
		// If there is at least one delayed line we create the tab for its display
		if( order.getCount() <= 0){ order.close(); return; }

		// Rewinding to before the first row lets the while loop below start at row 0.
		order.moveToPosition(-1);

		TextView usr_tab_delayed = (TextView) _layout.findViewById(R.id.usr_tab_delayed);
		LinearLayout usr_tab_delayed_content = (LinearLayout) _layout.findViewById(R.id.usr_tab_delayed_content);
		LinearLayout usr_tab_delayed_table = (LinearLayout) _layout.findViewById(R.id.usr_tab_delayed_table);

		usr_tab_delayed.setVisibility(View.VISIBLE);
		usr_tab_delayed_content.setVisibility(View.VISIBLE);
		usr_tab_delayed_table.removeAllViews();

		// Five columns whose widths add up to 100: reference, name, quantity, price excluding tax
		// and availability.
		TableView tableview = new TableView(5);
		tableview.setSize(0, 20);
		tableview.setSize(1, 30);
		tableview.setSize(2, 10);
		tableview.setSize(3, 25);
		tableview.setSize(4, 15);
		tableview.addHeadCell(0, ToolsRes.getString(R.string.table_delayed_ref));
		tableview.addHeadCell(1, ToolsRes.getString(R.string.item_name));
		tableview.addHeadCell(2, ToolsRes.getString(R.string.table_delayed_qte));
		tableview.addHeadCell(3, ToolsRes.getString(R.string.price_ht));
		tableview.addHeadCell(4, ToolsRes.getString(R.string.table_delayed_available));

		// The button opens the full delayed-lines screen for this user.
		Button btn = (Button) _layout.findViewById(R.id.usr_tab_delayed_btn);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle b = new Bundle();
				b.putInt("usr_id", _usr_id);
				FragmentsSupervisor.add(UserDelayedFragment.class, b);
			}
		});

		// If we have delayed lines
		 if( order.getCount() > 0 )
		 {
	        double stock;
	        int qte,
	        	idx_line = 0;
	        double total = 0.0,
	        		price_ht;

			// We browse all the lines to display them
			while( order.moveToNext() )
			{
				// We stop after 100 items
				if( idx_line > 100 )
				{
					// When idx_line reaches 101, one notice row spanning all 5 columns reports
					// what is left, and the loop stops. Example: with 150 lines, rows 0 to 100 are
					// shown and the notice reports 49.
					tableview.addCell(idx_line, 0, "Il reste encore "+(order.getCount()-idx_line)+" reliquats non affiché.", Gravity.CENTER, 5);
					break;
				}

				stock = 		order.getDouble(order.getColumnIndex("prd_stock"));
				qte =			order.getInt(order.getColumnIndex("prd_qte"));
				price_ht = 		order.getDouble(order.getColumnIndex("price_ht"));
				// The total only covers rows that are displayed, since lines after the notice are
				// never read. Example: 3 units at 12.5 add 37.5.
				total += price_ht * qte;

				// Delivery date of the product
				String date = order.getString(order.getColumnIndex("prd_stock_livr"));
				tableview.addCell(idx_line, 0, order.getString(order.getColumnIndex("prd_ref")));
				tableview.addCell(idx_line, 1, order.getString(order.getColumnIndex("prd_title")));
				tableview.addCell(idx_line, 2, String.valueOf(qte), Gravity.CENTER);
				// We determine the availability text
				String cell_text;
				// Availability text is chosen in four cases. Example: quantity 5 with stock 3
				// gives the partially-available text with 3. Stock 0 with a delivery date gives
				// available-from that date. With no date, the no-availability text is used.
				if( stock > 0 && qte <= stock ){ cell_text = ToolsRes.getString(R.string.available); }
				else if( stock > 0 && qte > stock ){ cell_text = ToolsRes.getString(R.string.partially_available, Strings.roundInt(stock)); }
				else if( date != null && !date.equals("") ){ cell_text = ToolsRes.getString(R.string.available_from, date); }
				else{ cell_text = ToolsRes.getString(R.string.no_date_availability); }

				// The price column shows the line amount, price_ht times quantity, not the unit
				// price.
				tableview.addCell(idx_line, 3, Strings.viewPrice(price_ht * qte), Gravity.RIGHT|Gravity.CENTER_VERTICAL);
				tableview.addCell(idx_line, 4, cell_text);
				idx_line++;
			}

			// The footer shows the total of all displayed lines under the price column.
			tableview.addFooterCell(0, ToolsRes.getString(R.string.total_ht), 5, 4);
			tableview.addFooterCell(3, Strings.viewPrice(total), 5);

			usr_tab_delayed_table.addView(tableview.getView());
		}
		else
		{
			TextView textview = new TextView(MainApplication.getAppContext());
			textview.setText(ToolsRes.getString(R.string.no_historical));
			usr_tab_delayed_table.addView(textview);

			// Nothing to see because there is nothing to display
			btn.setVisibility(View.GONE);
		}

		// The cursor is closed once every displayed row has been read.
		order.close();
	}

	/* Recompute the number of grid columns when the configuration changes */
	@Override public void onConfigurationChanged(Configuration newConfig)
	{
		// Column counts come from resources that can differ per configuration, so each grid and
		// floating layout rereads its count and redraws.
		super.onConfigurationChanged(newConfig);
		_address_list.setCol(ToolsRes.getDim(R.integer.address_grid_column));
		_address_list.invalidate();

		_devis_list.setNumColumns(ToolsRes.getDim(R.integer.orders_grid_column));
		_devis_list.invalidateViews();

		_invoices_list.setNumColumns(ToolsRes.getDim(R.integer.orders_grid_column));
		_invoices_list.invalidateViews();

		_orders_list.setNumColumns(ToolsRes.getDim(R.integer.orders_grid_column));
		_orders_list.invalidateViews();

		_contacts_list.setCol(ToolsRes.getDim(R.integer.contact_grid_column));
		_contacts_list.invalidate();
	}

	@Override
	public void onUsrContactsComplete(List<FdvContentValues> usrContacts)
	{
		// We display the block if there are contacts
		LinearLayout usr_tab_contact = (LinearLayout) _layout.findViewById(R.id.usr_tab_contact);
		// The block is hidden and emptied first, then shown again only when contacts exist. An
		// empty result therefore leaves it hidden.
		usr_tab_contact.setVisibility(View.GONE);
		_contacts_list.removeAllViews();
		_contacts_list.setCol(ToolsRes.getDim(R.integer.contact_grid_column));

		if( usrContacts.size() > 0 )
		{
			UsrContactsListDisplay address_list;
			View vv;

			for( FdvContentValues usrContact : usrContacts )
			{
				address_list = new UsrContactsListDisplay();
				vv = address_list.getView();
				address_list.setData(address_list.getView(), usrContact);
				vv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Each contact card opens its own popup menu anchored on the clicked view.
						new UsrContactsPopupMenu(view).show();
					}
				});

				_contacts_list.addView(vv);
			}

			usr_tab_contact.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onAddressAsyncTaskStart() {}

	@Override
	public void onAddressAsyncTaskComplete(Cursor table)
	{
		// Clearing first and resetting the column count lets repeated loads replace the address
		// block instead of adding to it.
		_address_list.removeAllViews();
		_address_list.setCol(ToolsRes.getDim(R.integer.address_grid_column));

		if( table.getCount() > 0 )
		{
			AddressListDisplay address_list;
			View vv;

			// Each display object fills its view from the cursor's current row, so views are built
			// while the cursor is still open.
			while( table.moveToNext() )
			{
				address_list = new AddressListDisplay();

				vv = address_list.getView();
				address_list.setData(address_list.getView(), table);
				vv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AddressPopupMenu menu = new AddressPopupMenu(v, UserFragment.this);
						// The invoice address can't be deleted
						if( _user.getAsInteger("adr_invoices").equals((Integer)v.getTag(R.string.TAG_ADR_ID)) ){ menu.setDeletable(false); }
						menu.show();
					}
				});

				_address_list.addView(vv);
			}
		}

		// Closed only after every row has been turned into a view.
		table.close();
	}

	@Override
	public void onInvoicesAsyncTaskStart(Boolean reset_before)
	{ }

	@Override
	public void onInvoicesAsyncTaskComplete(List<FdvContentValues> invoices, int total, Boolean is_end)
	{
		// With no invoices, every view in the invoices content is removed and replaced by a "no
		// invoices" text. Otherwise the adapter receives the new list.
		if( invoices.size() == 0 )
		{
			LinearLayout usr_tab_invoices_content = (LinearLayout) _layout.findViewById(R.id.usr_tab_invoices_content);
			usr_tab_invoices_content.removeAllViews();

			TextView textview = (TextView) Const.main_activity.getLayoutInflater().inflate(R.layout.text, null);
			textview.setText(ToolsRes.getString(R.string.no_invoices));
			usr_tab_invoices_content.addView(textview);
		}
		else
		{
			_invoice_adapter.swapList(invoices);
		}

		// The invoices wrapper becomes visible in both cases.
		_layout.findViewById(R.id.usr_tab_invoices_wrap).setVisibility(View.VISIBLE);
	}

	// Function called when loading the list of reports has been completed
	@Override public void onReportsAsyncTaskComplete(List<FdvContentValues> reports, int total, Boolean is_end)
	{
		// The list is emptied on every result, so reloads from the broadcast receivers never
		// duplicate reports. The comments tab button is shown only when reports exist. One shared
		// layout-params object gives each row a 10dp bottom margin.
		_reports_list.removeAllViews();

		if( reports.size() > 0 )
		{
			_usr_tab_comments_btn.setVisibility(View.VISIBLE);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 0, 0, Tools.dip(10));

			for( FdvContentValues report : reports )
			{
				ReportListDisplay report_list = new ReportListDisplay();
				View vv = report_list.getView();
				vv.setLayoutParams(params);
				report_list.setData(vv, report, R.color.item_background);

				_reports_list.addView(vv);
			}
		}
	}

	@Override public void onReportsAsyncTaskStart(Boolean reset_before) { }

}
