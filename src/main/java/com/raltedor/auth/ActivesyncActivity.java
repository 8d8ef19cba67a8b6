/*
 * Holds the user on a waiting screen until sync is active, then opens MainActivity. If the config
 * value sync_is_active is already 1 it moves on at once. Otherwise it listens for the
 * "com.raltedor.sync_is_active" broadcast and offers a button that requests a sync. The receiver
 * is unregistered either in onReceive or in onDestroy, and the field is nulled so this happens
 * once.
 */
package com.raltedor.auth;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.raltedor.MainActivity;
import com.raltedor.MainApplication;
import com.raltedor.R;
import com.raltedor.includes.Cache;
import com.raltedor.includes.other.ConfigDb;
import com.raltedor.includes.tools.Tools;

public class ActivesyncActivity extends Activity {
	private BroadcastReceiver syncReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activesync);

		if(ConfigDb.getInt("sync_is_active",0) == 1) {
			goToMain();
		} else {
			IntentFilter filter = new IntentFilter("com.raltedor.sync_is_active");
			// Registered on the application context rather than the activity, so it must be
			// unregistered explicitly.
			MainApplication.getAppContext().registerReceiver(syncReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					MainApplication.getAppContext().unregisterReceiver(this);
					syncReceiver = null;
					// Drops the cached sync_is_active entry so Cache.config_int no longer holds
					// the value seen before the broadcast.
					if(Cache.config_int.containsKey("sync_is_active")) {
						Cache.config_int.remove("sync_is_active");
					}
					goToMain();
				}
			}, filter);
			final Button sync_active = (Button) findViewById(R.id.check_active);
			sync_active.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Tools.requestSync();
				}
			});
		}
	}

	private void goToMain() {
		startActivity(new Intent(this, MainActivity.class));
		// Finishing removes this screen, so Back from MainActivity does not return here.
		finish();
	}

	@Override
	protected void onDestroy() {
		// Null when the receiver already ran or was never registered; unregistering twice would
		// throw IllegalArgumentException.
		if(syncReceiver != null) {
			MainApplication.getAppContext().unregisterReceiver(syncReceiver);
			syncReceiver = null;
		}
		super.onDestroy();
	}
}
