/*
 * Account authenticator for the "com.raltedor" account type, plus static helpers for session data.
 * Among the overrides, addAccount returns an intent for AuthenticatorActivity and hasFeatures and
 * getAuthTokenLabel return values; the rest return null. The static getters cache tokens and names
 * in static fields, loaded from the "auth_pref" preferences or AccountManager on first use, and
 * reset clears only the tokens. getSyncFrequency reads ContentResolver sync settings, and needAuth
 * combines ConfigDb values with the stored last login time.
 */
package com.raltedor.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.PeriodicSync;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.raltedor.MainApplication;
import com.raltedor.includes.other.ConfigDb;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.Tools;

import java.util.List;

/**
 * This class is an implementation of AbstractAccountAuthenticator for
 * authenticating accounts of the com.raltedor account type.
 */
public class Authenticator extends AbstractAccountAuthenticator {
	// Authentication Service context
	private final Context mContext;
	/**
	 * Static caches shared by the whole process; "" means not loaded, so an empty stored value is
	 * read again on every call.
	 */
	private static String accountName = "";
	private static String authToken = "";
	private static String tenantName = "";
	private static String tenantToken = "";

	public Authenticator(Context context) {
		super(context);
		mContext = context;
	}

	/**
	 * accountName and tenantName keep their cached values.
	 */
	public static void reset() {
		tenantToken = authToken = "";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response,
	    String accountType, String authTokenType, String[] requiredFeatures,
	    Bundle options) throws NetworkErrorException {
		final Intent intent = new Intent(mContext, AuthenticatorActivity.class);
		final Bundle bundle = new Bundle();
		// Returning KEY_INTENT makes AccountManager launch AuthenticatorActivity to collect
		// credentials.
		bundle.putParcelable(AccountManager.KEY_INTENT, intent);
		return bundle;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response,
	    Account account, Bundle options) throws NetworkErrorException {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response,
	    String accountType) {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response,
	    Account account, String[] features) throws NetworkErrorException {
		final Bundle result = new Bundle();
		// TODO Implement hasFeatures
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response,
	    Account account, String authTokenType, Bundle options) throws NetworkErrorException {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getAuthTokenLabel(String authTokenType) {
		// TODO Implement getAuthTokenLabel
		return authTokenType;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response,
	    Account account, String authTokenType, Bundle options) throws NetworkErrorException {
		// TODO check rules for getAuthToken to complete
		return null;
	}

	/**
	 * get auth token
	 * @return
	 */
	public static String getAccountToken() {
		/** Validate Tenant then authentication **/
		if(getTenantToken().equals("")) {
			// Without a tenant token no auth token is returned, even a cached one.
			return "";
		}
		if(authToken.equals("")) {
			SharedPreferences sharedPreferences = MainApplication.getAppContext().getSharedPreferences("auth_pref", Context.MODE_PRIVATE);
			// A token stored under "token" takes precedence over AccountManager.
			authToken = sharedPreferences.getString("token", "");
		}
		if(authToken.equals("")) {
			// Fallback: peekAuthToken only reads a cached token; with several accounts the last
			// non-null one wins, and a failure on one account is logged and the loop goes on.
			final AccountManager manager = AccountManager.get(MainApplication.getAppContext());
			final Account[] accounts = manager.getAccountsByType("com.raltedor");
			if ( accounts.length > 0 ) {
				for (final Account account : accounts) {
					try {
						// peekAuthToken returns null when no token is cached
						String token = manager.peekAuthToken(account, "com.raltedor");
						if(token != null) {
							authToken = token;
						}
					}catch(Exception e) {
						Tools.log("ERROR TOKEN ==== "+e.getMessage());
					}
				}
			}
		}
		// May still be "", which leaves nothing cached so the next call tries again.
		return authToken;
	}



	/**
	 * get current account name
	 * @return
	 */
	public static String getAccountName() {
		if(accountName.equals("")) {
			AccountManager am = AccountManager.get(MainApplication.getAppContext());
			Account[] accounts = am.getAccountsByType("com.raltedor");
			for(Account names: accounts) {
				// Each account overwrites the last, so the final listed name is kept; with no
				// accounts the lookup repeats next call.
				accountName = names.name;
			}
		}
		return accountName;
	}

	/**
	 * Get User id
	 * @return
	 */
	public static Integer getUserId() {
		SharedPreferences sharedPreferences = MainApplication.getAppContext().getSharedPreferences("auth_pref", Context.MODE_PRIVATE);
		return sharedPreferences.getInt("usr_id", 0);
	}
	/**
	 * Get Profile id
	 * @return
	 */
	public static Integer getPrfId() {
		SharedPreferences sharedPreferences = MainApplication.getAppContext().getSharedPreferences("auth_pref", Context.MODE_PRIVATE);
		// Profile id defaults to 5 when none is stored, unlike usr_id and seller_id, which default
		// to 0.
		return sharedPreferences.getInt("prf_id", 5);
	}

	/**
	 * Get fdv_seller id
	 * @return
	 */
	public static Integer getSellerId() {
		SharedPreferences sharedPreferences = MainApplication.getAppContext().getSharedPreferences("auth_pref", Context.MODE_PRIVATE);
		return sharedPreferences.getInt("seller_id", 0);
	}


	/**
	 * Get tenant token
	 * @return
	 */
	public static String getTenantToken() {
		if(tenantToken.equals("")) {
			SharedPreferences sharedPreferences = MainApplication.getAppContext().getSharedPreferences("auth_pref", Context.MODE_PRIVATE);
			tenantToken = sharedPreferences.getString("tenantToken", "");
		}
		return tenantToken;
	}

	/**
	 * get Tenant Name
	 * @return
	 */
	public static String getTenantName() {
		if(tenantName.equals("")) {
			SharedPreferences sharedPreferences = MainApplication.getAppContext().getSharedPreferences("auth_pref", Context.MODE_PRIVATE);
			tenantName = sharedPreferences.getString("tenantName", "");
		}
		return tenantName;
	}

	/**
	 * Get the frequency of the sync
	 * @return integer of the frequency of the sync, 0 if no sync
	 */
	public static int getSyncFrequency() {
		int frequency = 0;
		final AccountManager manager = AccountManager.get(MainApplication.getAppContext());
		final Account[] accounts = manager.getAccountsByType("com.raltedor");
		for (Account account : accounts) {
			// Any account with automatic sync off makes the result 0 and stops, even if an earlier
			// account set a value.
			if(! ContentResolver.getSyncAutomatically(account, "com.raltedor.sync")) {
				frequency = 0;
				break;
			} else {
				List<PeriodicSync> periods = ContentResolver.getPeriodicSyncs(account, "com.raltedor.sync");
				for(PeriodicSync period:periods) {
					// Period is in seconds, so integer division gives minutes, e.g. 3600 gives 60
					// and 90 gives 1; the last periodic sync of the last account wins.
					frequency = (int) period.period/60;
				}
			}
		}
		return frequency;
	}
	/**
	 * 
	 * @return true if we need to auth the user
	 */
	public static Boolean needAuth() {
		// Minutes; 1440 (one day) when unset.
		int locked_frequency = ConfigDb.getInt("fdv_login_frequency",1440);
		// -1 skips both the time check and the logout flag.
		if(locked_frequency == -1) {
			return false;
		}
		if(locked_frequency == 0) {
			// 0 is treated as 1 minute, so re-auth comes after 60 seconds instead of on every
			// call.
			locked_frequency = 1;
		}
		// fdv_login_frequency : is in min
		SharedPreferences sharedPreferences = MainApplication.getAppContext().getSharedPreferences("auth_pref", Context.MODE_PRIVATE);
		// E.g. 1440 gives 86400, so auth is needed once more than that has passed since
		// last_login; a missing last_login reads as 0.
		if(Strings.getTimestamp() - sharedPreferences.getLong("last_login",0) > locked_frequency * 60) {
			return true;
		}
		// Check if the user has to be disconnected
		int logout = ConfigDb.getInt("fdv_logout", 0);
		// A logout flag of 1 forces auth even inside the time window.
		if(logout == 1) {
			return true;
		}
		return false;
	}
}
