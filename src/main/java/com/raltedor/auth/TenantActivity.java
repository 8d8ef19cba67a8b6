/*
 * Collects a tenant key from the user and checks it with a background GET request. A good key is
 * saved to the "auth_pref" preferences, every account of type "com.raltedor" is removed, and then
 * AuthenticatorActivity opens. The button stays disabled while the check runs, and an error brings
 * it back. The `reload` extra read at creation is passed on to that next activity.
 */
package com.raltedor.auth;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.raltedor.R;
import com.raltedor.components.exceptions.NetworkException;
import com.raltedor.includes.tools.HttpLoader;
import com.raltedor.includes.tools.Tools;

import org.json.JSONObject;

/**
 * Asks for the tenant token, checks it against the server, stores it, removes every existing
 * "com.raltedor" account and then opens AuthenticatorActivity.
 */
public class TenantActivity extends AccountAuthenticatorActivity{
	TextView tokenField;
	Button btn;
	/**
	 * Copied from the launching intent's "reload" extra, if present, and forwarded unchanged by
	 * goToAuth.
	 */
	Boolean reload = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        if(getIntent().hasExtra("reload")) {
            reload = getIntent().getExtras().getBoolean("reload");
        }
        // A non-empty stored tenant token means a tenant is already known, so the login screen is
        // started right away and this activity is finished.
        if(!Authenticator.getTenantToken().equals("")){
            Intent login = new Intent(this, AuthenticatorActivity.class);
            startActivity(login);
            finish();
        }

		setContentView(R.layout.activity_tenant);
		tokenField = (TextView)findViewById(R.id.token);
		tokenField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
            	// Enter is consumed on both key-down and key-up, but submit runs only on key-up,
            	// so one press sends a single request.
            	if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER){
            		if(event.getAction() == KeyEvent.ACTION_UP) submit();
            		return true;
            	}
                return false;
            };
        });
		btn = (Button)findViewById(R.id.submit);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}


	public void submit(){
		final String token = tokenField.getText().toString();
		Boolean hasError = false;
		// A token that is blank after trimming only shows an error on the field and sends no
		// request.
		if(token.trim().equals("")){
			tokenField.setError(getString(R.string.error_required));
			hasError = true;
		}
		if(!hasError){
			btn.setEnabled(false);
			btn.setText(R.string.please_wait);
			// The returned Bundle is always empty. The outcome is carried by the `error` field: it
			// stays empty on success and holds the message to show on failure.
			final AsyncTask<String, Void, Bundle> task = new AsyncTask<String, Void, Bundle>(){
				String error = "";
				@Override
				protected Bundle doInBackground(String... params) {
					Bundle result = new Bundle();
					try{
						HttpLoader tn = new HttpLoader("/","GET");
						tn.addParameter("logtoken", token);
						JSONObject res = tn.loadObject();
						// A false "result" is turned into an exception so that the generic catch
						// below builds the message shown to the user.
						if(!res.getBoolean("result")){
							throw new Exception("La clé saisie est invalide, veuillez vérifier");
						}else{
							JSONObject content = res.getJSONObject("content");
							if(!content.getString("tnt_name").equals("")){
								SharedPreferences.Editor editor = getSharedPreferences("auth_pref", MODE_PRIVATE).edit();
								editor.putString("tenantName", content.getString("tnt_name"));
		    					editor.commit();
							}
						}
					}catch(NetworkException e){
						error = "Veuillez vérifier votre connexion à internet ou le code renseigné.";
					}catch(Exception e){
						error = "Erreur de connexion : " + e.getMessage();	
					}
					return result;
				}
				@Override
				protected void onPostExecute(Bundle result) {
					// Runs on the UI thread, so re-enabling the button here is allowed. On failure
					// the user can edit the key and submit again.
					if(!error.equals("")){
						Tools.alertError(error);
						btn.setEnabled(true);
						btn.setText(R.string.valid);
					}else{
						finishAuthTenant(token);
					}
				}
			};
			task.execute();
		}
	}

	private void finishAuthTenant(String token){
		SharedPreferences.Editor editor = getSharedPreferences("auth_pref", MODE_PRIVATE).edit();
		editor.putString("tenantToken", token);
		editor.commit();
        AccountManager mAccountManager = AccountManager.get(getBaseContext());
        // Each removal finishes asynchronously, so a shared countdown is kept in a one-element
        // array that the callbacks can change. Only the callback that brings it to zero calls
        // goToAuth. For example, with 3 accounts the count goes 3→2→1→0, and navigation happens
        // once.
        if(mAccountManager.getAccountsByType("com.raltedor").length > 0){
            final Account[] accounts = mAccountManager.getAccountsByType("com.raltedor");
            final int[] pending = {accounts.length};
            for(Account a : accounts){
                mAccountManager.removeAccount(a, new AccountManagerCallback<Boolean>() {
                    @Override
                    public void run(AccountManagerFuture<Boolean> future) {
                        if(--pending[0] == 0){
                            goToAuth();
                        }
                    }
                }, null);
            }
        }else{
            goToAuth();
        }
	}

    private void goToAuth(){
        Intent login = new Intent(this, AuthenticatorActivity.class);
        login.putExtra("reload", reload);
        startActivity(login);
        finish();
    }

}
