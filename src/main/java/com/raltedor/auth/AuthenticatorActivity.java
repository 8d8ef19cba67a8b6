/*
 * Signs a user in to the app's account type, either online against the /devices/ endpoint or
 * offline against a password hash kept in the "auth_pref" preferences. submit checks the two
 * fields, then starts loginTask when connected or calls localLogin when not. After a successful
 * online reply, loginTask chains resetDatabase, resetAccount and createAccount through Callback
 * objects, and each step calls the next only once its own asynchronous work (a confirm dialog or
 * account removals) has reported back. When the server answers with an empty token,
 * createAccountTask first posts the device details to obtain one. Successful paths end in
 * finishLogin, and failure paths call btnEnable(true) so the user can retry.
 */
package com.raltedor.auth;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.raltedor.MainActivity;
import com.raltedor.MainApplication;
import com.raltedor.R;
import com.raltedor.components.exceptions.NetworkException;
import com.raltedor.includes.database.Database;
import com.raltedor.includes.database.SqlFactory;
import com.raltedor.includes.other.ConfigDb;
import com.raltedor.includes.tools.HttpLoader;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.Tools;
import com.raltedor.includes.tools.ToolsRes;

import org.json.JSONObject;

public class AuthenticatorActivity extends AccountAuthenticatorActivity {

    /**
     * Holds the running online login, and a non-null value makes submit ignore further presses;
     * only btnEnable(true) clears it.
     */
    private loginTask loginTask = null;

    private TextView emailField;
    private TextView passwordField;
    Button btn;
    private AccountManager mAccountManager;
    private SharedPreferences settings;
    /**
     * Taken from the "reload" intent extra; when true, finishLogin opens MainActivity before
     * closing this screen.
     */
    private Boolean reload = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getIntent().hasExtra("reload")) reload = getIntent().getExtras().getBoolean("reload");

        //Check if tenant exists, if not goto tenantactivity
        if(Authenticator.getTenantToken().equals(""))
        {
            Intent intent = new Intent(AuthenticatorActivity.this, TenantActivity.class);
            intent.putExtra("reload", true);
            startActivity(intent);
            finish();
        }

        setContentView(R.layout.activity_login);
        mAccountManager = AccountManager.get(getBaseContext());

        emailField = (TextView)findViewById(R.id.accountName);
        passwordField = (TextView)findViewById(R.id.accountPassword);
        // Enter submits only on key release, but both press and release return true, so the key is
        // consumed and submit runs once per press.
        passwordField.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    if(event.getAction() == KeyEvent.ACTION_UP) submit();
                    return true;
                }
                return false;
            }
        });

        settings = getSharedPreferences("auth_pref", MODE_PRIVATE);
        TextView new_login = (TextView)findViewById(R.id.new_login);
        new_login.setClickable(true);
        // Tapping the new-login link unlocks the email field that the prefill below may have
        // disabled, so another account's login can be typed.
        new_login.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                emailField.setEnabled(true);
                emailField.setBackgroundDrawable(ToolsRes.getDrawable(R.drawable.input_text));
                emailField.requestFocus();
            }
        });
        // With no stored account token the link is hidden; otherwise, if a previous login was
        // saved and exactly one account of the type exists, the email is prefilled and locked so
        // only the password is asked for.
        if(Tools.empty(Authenticator.getAccountToken()))
        {
            new_login.setVisibility(View.GONE);
        }
        else
        {
            String usrLogin = settings.getString("usr_login","");
            if(!usrLogin.equals(""))
            {
                Account[] accounts = mAccountManager.getAccountsByType("com.raltedor");
                if(accounts.length == 1)
                {
                    emailField.setText(usrLogin);
                    emailField.setEnabled(false);
                    emailField.setBackgroundColor(ToolsRes.getColor(R.color.editText_background_disable));
                    passwordField.requestFocus();
                }

            }
        }

        ((TextView)findViewById(R.id.tenantName)).setText(Authenticator.getTenantName());

        btn = (Button)findViewById(R.id.submit);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                submit();
            }
        });
    }

    /**
     * Emptiness is tested on trimmed text, but the untrimmed email and password are what get sent
     * or compared.
     */
    public void submit()
    {
        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();
        
        Boolean error = false;
        if(email.trim().equals(""))
        {
            emailField.setError(getString(R.string.error_email));
            error = true;
        }
        if(password.trim().equals(""))
        {
            passwordField.setError(getString(R.string.error_password));
            error = true;
        }

        if(!error)
        {
            // The button is disabled first; the offline branch re-enables it straight away because
            // localLogin finishes synchronously.
            btnEnable(false);

            if(Tools.isConnected() )
            {
                if(loginTask == null)
                {
                    loginTask = new loginTask(email, password);
                    loginTask.execute();
                }
            }
            else
            {
                btnEnable(true);
                localLogin(password);
            }
        }
    }

    /**
     * Compares the stored "usr_password" value with a hash of the typed password, built with the
     * stored value as the second argument. An empty stored value means no online login has been
     * saved yet, so offline login is refused with the bad-password alert.
     */
    private void localLogin(String password)
    {
        String usr_password = settings.getString("usr_password","");
        if(usr_password.equals(""))
        {
            Tools.alertError(ToolsRes.getString(R.string.bad_password));
        }
        // A plain MD5 stored by an earlier version is still read, until the next online login replaces it
        else if(usr_password.equals(Strings.passwordHash(password, usr_password)) || usr_password.equals(Strings.md5(password)))
        {
            finishLogin();
        }
        else
        {
            Tools.alertError(ToolsRes.getString(R.string.bad_password));
        }
    }
     
	/**
	 * Re-enabling also drops the loginTask reference, which is what lets submit start a new task.
	 */
	private void btnEnable(Boolean enable)
    {
        if(enable)
        {
            btn.setEnabled(true);
            btn.setText(R.string.login);
            loginTask = null;
        }
        else
        {
            btn.setEnabled(false);
            btn.setText(R.string.please_wait);
        }
    }

    /**
     * Carries one success flag from an asynchronous step to the one that follows it.
     */
    private interface Callback {
        public void execute(Boolean execute);
    }

    /**
     * Its fields are filled by doInBackground (or by createAccountTask, which writes into the same
     * fields) and read on the UI thread by onPostExecute and the helper steps.
     */
    private class loginTask extends AsyncTask<String, Void, Boolean> {
        String email;
        String password;
        String error = "";
        String auth_token = "";
        int usr_id = 0;
        int usr_prf_id = 0;
        int usr_seller_id = 0;
        Boolean is_new_in_riashop = false;
        Boolean rejected = false;

        public loginTask(String email, String password) {
            this.email = email;
            this.password = password;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                HttpLoader HttpLoader = new HttpLoader("/devices/", "GET");
                HttpLoader.setAuthToken(false);

                HttpLoader.addParameter("device", Tools.deviceID());
                HttpLoader.addParameter("version", Tools.AppVersion());

                HttpLoader.addParameter("email", email);
                HttpLoader.addParameter("password", password);

                JSONObject json = HttpLoader.loadObject();

                if (json.getString("result").equals("false")) {
                    // Marks an explicit refusal by the server, so onPostExecute can tell a wrong
                    // password apart from a network or parsing failure, both of which also land in
                    // the catch below.
                    rejected = true;
                    throw new Exception(json.getString("message"));
                } else {
                    JSONObject content = json.getJSONObject("content");

                    if (!content.getString("token").equals("")) {
                        auth_token = content.getString("token");
                        usr_id = content.getInt("usr_id");
                        usr_prf_id = content.optInt("prf_id", 5);
                        usr_seller_id = content.optInt("seller_id", 0);

                        return true;
                    } else {
                        return false;
                    }
                }

            } catch (Exception e) {
                error = "Erreur de connexion : " + e.getMessage();
            }

            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Order matters: the database token is checked first, then the stored account, and an
            // account is created only when none is left to reuse.
            if (success) {
                Tools.log("debug : login task : account ");
                //On reset la base si le token a changé
                resetDatabase(new Callback(){
                    public void execute(Boolean success)
                    {
                        Tools.log("debug : login task : account : reset database ");
                        if (success) {
                            //On reset le compte si il a été supprimé (reset base)
                            resetAccount(new Callback() {
                                public void execute(Boolean success) {
                                    Tools.log("debug : login task : account : reset account ");
                                    if (success) {
                                        //On créé le compte si il n'éxiste pas
                                        createAccount(new Callback() {
                                            public void execute(Boolean success) {
                                                Tools.log("debug : login task : account : create account ");
                                                if (success) finishTaskLogin(); else btnEnable(true);
                                            }
                                        });
                                    } else {
                                        finishTaskLogin();
                                    }
                                }
                            });
                        }
                        else
                        {
                            btnEnable(true);
                        }
                    }
                });
            } else {
                Tools.log("debug : login task : noaccount ");
                // Empty error with a false result means the server answered but gave no token; the
                // same checks run, but a device registration POST supplies the token before the
                // account is created.
                if(error.equals(""))
                {
                    //On reset la base si le token a changé
                    resetDatabase(new Callback() {
                        public void execute(Boolean success) {
                            if (success) {
                                //On reset le compte si il a été supprimé (reset base)
                                resetAccount(new Callback() {
                                    public void execute(Boolean success) {
                                        if (success) {
                                            //On créé le compte si il n'éxiste pas
                                            new createAccountTask().execute();
                                        } else {
                                            // The existing account already matches, so no
                                            // registration is needed.
                                            finishTaskLogin();
                                        }
                                    }
                                });
                            }
                            else
                            {
                                btnEnable(true);
                            }
                        }
                    });
                }
                else if(rejected)
                {
                    // Server refused the credentials: no offline fallback is tried.
                    Tools.alertError(ToolsRes.getString(R.string.bad_password));
                    btnEnable(true);
                }
                else
                {
                    // Network or parsing failure: the typed password is checked offline against
                    // the saved hash instead.
                    localLogin(password);
                    btnEnable(true);
                }
            }
        }


        /**
         * Calls back true when no account exists or after all accounts with a different token have
         * been removed, and false when the stored token equals the new one. The callback fires
         * once, after the last removal: with two accounts, the first completion lowers remaining
         * to 1 and returns, the second lowers it to 0 and calls back.
         */
        private void resetAccount(final Callback callback)
        {
            //Si le compte eciste mais que le token a changé (reset database)
            if (mAccountManager.getAccountsByType("com.raltedor").length > 0) {
                if (!Authenticator.getAccountToken().equals(auth_token)) {
                    //Suppression du compte
                    Account[] accounts = mAccountManager.getAccountsByType("com.raltedor");

                    // A one-element array so the anonymous callbacks can decrement a shared
                    // counter.
                    final int[] remaining = {accounts.length};
                    for (Account account : accounts) {
                        mAccountManager.removeAccount(account,
                                new AccountManagerCallback<Boolean>() {
                                    @Override
                                    public void run(AccountManagerFuture<Boolean> future) {
                                        if (--remaining[0] > 0) return;
                                        callback.execute(true);
                                    }
                                }, null);
                    }
                }
                else
                {
                    callback.execute(false);
                }
            }
            else
            {
                callback.execute(true);
            }
        }
        /**
         * Reads the token saved in the database only when it exists; an empty or unchanged token
         * proceeds at once. A different token asks the user: No calls back false, and Yes drops
         * the database, removes every account of the type, stores the new token and then calls
         * back true.
         */
        private void resetDatabase(final Callback callback)
        {
            String token = "";
            if(Database.database_created)
            {
                token = ConfigDb.getString("token");
            }

            //Si le token est vide ou inchangé
            if (token.equals("") || token.equals(auth_token)) {
                callback.execute(true);
                return;
            }

            //Si le token est différent et que la base existe vide (suppression de la base)
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(AuthenticatorActivity.this);
            // set the message
            dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.confirm)
                    .setMessage(R.string.confirm_database_reset)
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            callback.execute(false);
                        }
                    })
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            //DROP DATABASE
                            SqlFactory.dropDatabase();

                            // The new token is written only after the last removal completes,
                            // using the same countdown as resetAccount.
                            if (mAccountManager.getAccountsByType("com.raltedor").length > 0) {
                                //Suppression du compte
                                Account[] accounts = mAccountManager.getAccountsByType("com.raltedor");
                                final int[] remaining = {accounts.length};
                                for (Account account : accounts) {
                                    mAccountManager.removeAccount(account,
                                            new AccountManagerCallback<Boolean>() {
                                                @Override
                                                public void run(AccountManagerFuture<Boolean> future) {
                                                    if (--remaining[0] > 0) return;
                                                    store_data_in_database();
                                                    callback.execute(true);
                                                }
                                            }, null);
                                }
                            }
                            else
                            {
                                store_data_in_database();
                                callback.execute(true);
                            }

                        }
                    }).show();
        }

        /**
         * Registers the account with the server's token, profile and seller ids, and saves the
         * password only as a hash in the user data. If addAccountExplicitly returns false, as
         * Android does when the account already exists, an alert is shown and the callback gets
         * false.
         */
        private void createAccount(final Callback callback)
        {
            //Create and Account
            Bundle userData = new Bundle();
            userData.putString("tenantToken", Authenticator.getTenantToken());
            userData.putString("token", auth_token);
            userData.putInt("usr_id", usr_id);
            userData.putInt("prf_id", usr_prf_id);
            userData.putInt("seller_id", usr_seller_id);
            userData.putString("usr_login", email);
            userData.putString("usr_password", Strings.passwordHash(password, null));

            final Account account = new Account(email, "com.raltedor");

            if(mAccountManager.addAccountExplicitly(account, password, userData)) {
                // Add Auth Token
                mAccountManager.setAuthToken(account, "com.raltedor", auth_token);
                store_data_in_account();

                Authenticator.reset();
                SqlFactory.refreshDatabase();

                // Add to content sync
                int syncInterval = 60 * 15;  // 15 minutes (in seconds)
                ContentResolver.setIsSyncable(account, "com.raltedor.sync", 1);
                ContentResolver.setSyncAutomatically(account, "com.raltedor.sync", true);
                ContentResolver.addPeriodicSync(account, "com.raltedor.sync", new Bundle(), syncInterval);

                //Launch sync
                Bundle settingsBundle = new Bundle();
                settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);

                ContentResolver.requestSync(account, "com.raltedor.sync", settingsBundle);
                MainApplication.initConfig();

                callback.execute(true);
            }
            else
            {
                Tools.alertError(ToolsRes.getString(R.string.turnover));
                callback.execute(false);
            }
        }

        /**
         * Mirrors the account data into "auth_pref", where onCreate and localLogin read it on
         * later visits. It sets the token on the first account of the type, so at least one
         * account must exist when it is called.
         */
        private void store_data_in_account()
        {
            //Store data in account
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("tenantToken", Authenticator.getTenantToken());
            editor.putString("token", auth_token);
            editor.putLong("last_login", Strings.getTimestamp());
            editor.putInt("usr_id", usr_id);
            editor.putInt("prf_id", usr_prf_id);
            editor.putInt("seller_id", usr_seller_id);
            editor.putString("usr_login", email);
            editor.putString("usr_password", Strings.passwordHash(password, null));
            editor.commit();

            Account[] accounts = mAccountManager.getAccountsByType("com.raltedor");
            mAccountManager.setAuthToken(accounts[0], "com.raltedor", auth_token);

        }
        /**
         * This database token is what resetDatabase compares against on the next login.
         */
        private void store_data_in_database()
        {
            //Store data in database
            ConfigDb.set("token", auth_token);
        }

        /**
         * Preferences and database are both updated before finishLogin closes the screen.
         */
        private void finishTaskLogin()
        {
            store_data_in_account();
            store_data_in_database();

            finishLogin();
        }

        /**
         * Registers the device with a POST that also sends OS version, brand and model, and fills
         * the outer task's token and ids from the reply. Unlike the GET, it does not check for an
         * empty token.
         */
        private class createAccountTask extends AsyncTask<String, Void, Boolean> {
            @Override
            protected Boolean doInBackground(String... params) {
                try {
                    HttpLoader HttpLoader = new HttpLoader("/devices/", "POST");
                    HttpLoader.setAuthToken(false);

                    HttpLoader.addParameter("device", Tools.deviceID());
                    HttpLoader.addParameter("version", Tools.AppVersion());
                    HttpLoader.addParameter("os_version", Build.VERSION.SDK_INT);
                    HttpLoader.addParameter("brand", Tools.deviceBrand());
                    HttpLoader.addParameter("model", Tools.deviceModel());

                    HttpLoader.addParameter("email", email);
                    HttpLoader.addParameter("password", password);

                    JSONObject json = HttpLoader.loadObject();

                    if (json.getString("result").equals("false")) {
                        throw new Exception(json.getString("message"));
                    } else {
                        JSONObject content = json.getJSONObject("content");
                        auth_token = content.getString("token");
                        usr_id = content.getInt("usr_id");
                        usr_prf_id = content.optInt("prf_id", 5);
                        usr_seller_id = content.optInt("seller_id", 0);

                        return true;
                    }

                } catch (NetworkException ne)
                {
                    // A network failure gets the localized connection message instead of the raw
                    // exception text.
                    error = ToolsRes.getString(R.string.please_check_internet);
                } catch (Exception e) {
                    error = "Erreur de connexion : " + e.getMessage();
                }

                return false;
            }

            @Override
            protected void onPostExecute(final Boolean success) {
                // On failure the error is shown and the button re-enabled; on success the account
                // is created and the login completed.
                if (!success) {
                    Tools.alertError(error);
                    btnEnable(true);
                } else {
                    Tools.log("debug : create account task");
                    //On créé le compte
                    createAccount(new Callback(){
                        public void execute(Boolean success) {
                            Tools.log("debug : create account task finish");
                            if (success) finishTaskLogin(); else btnEnable(true);
                        }
                    });
                }
            }
        }
    }

    /**
     * Records the login time and sets "fdv_logout" to 0 in the database config before closing; the
     * main screen is opened only when this activity was started with reload.
     */
    private void finishLogin()
    {
        // store new last login
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("last_login", Strings.getTimestamp());
        editor.commit();

        ConfigDb.set("fdv_logout", 0);

        if(reload)
        {
            Intent HomeActivity = new Intent(AuthenticatorActivity.this, MainActivity.class);
            startActivity(HomeActivity);
        }

        finish();
    }
}
