/*
 * Keeps the first data synchronisation running and shows its progress, power and network status
 * until a completion broadcast arrives. onCreate sends the user to ActivesyncActivity when sync is
 * not active and straight to MainActivity when it has already completed. Otherwise it registers
 * completion, power, network and progress receivers on the application context, requests a sync
 * and starts a timer. ProgressReceiver stamps last_sync_msg with the time of each progress
 * message, and the timer uses that stamp to decide whether to request the sync again. onDestroy
 * unregisters the receivers and cancels the timer.
 */
package com.raltedor.auth;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltedor.MainActivity;
import com.raltedor.MainApplication;
import com.raltedor.R;
import com.raltedor.components.receiver.NetworkReceiver;
import com.raltedor.components.receiver.PowerReceiver;
import com.raltedor.includes.Cache;
import com.raltedor.includes.other.ConfigDb;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.Tools;
import com.raltedor.includes.tools.ToolsRes;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class FirstsyncActivity extends Activity {

	LinearLayout msg_power;
	LinearLayout msg_network;
	TextView msg_sync;
	Boolean isCharging = false;
	/**
	 * Empty until the first progress broadcast; afterwards the current datetime string of the
	 * latest one.
	 */
	String last_sync_msg = "";
	BroadcastReceiver CompleteReceiver;
	Timer timer;

	/**
	 * The power state comes from the "old_action" extra carried by the app's own power broadcast.
	 */
	PowerReceiver PowerReceiver = new PowerReceiver(){
		
		@Override
		public void onReceive(Context context,Intent intent)
		{
			String intentAction = intent.getStringExtra("old_action");

			if (intentAction.equals(Intent.ACTION_POWER_CONNECTED))
			{
				msg_power.setVisibility(View.INVISIBLE);
			}
			else if (intentAction.equals(Intent.ACTION_POWER_DISCONNECTED))
			{
				msg_power.setVisibility(View.VISIBLE);
			}
		}
	};

	NetworkReceiver NetworkReceiver = new NetworkReceiver(){
		
		@Override
		public void onReceive(Context context,Intent intent)
		{
			if(Tools.isConnected())
			{
				msg_network.setVisibility(View.INVISIBLE);
			}
			else
			{
				msg_network.setVisibility(View.VISIBLE);
			}
		}
	};
	
	BroadcastReceiver ProgressReceiver = new BroadcastReceiver(){
		
		@Override
		public void onReceive(Context context,Intent intent)
		{
			last_sync_msg = Strings.getCurrentDatetime();
			Bundle Data = intent.getExtras();

			// Falls back to the generic in-progress text when the broadcast carries no "text"
			// extra or an empty one.
			if(Data != null && Data.containsKey("text") && !Data.getString("text").equals(""))
			{
				msg_sync.setText(Data.getString("text"));
			}
			else
			{
				msg_sync.setText(ToolsRes.getString(R.string.sync_in_progress));
			}
		}
	};
	
	@Override
	public void onCreate(Bundle saveInstanceState)
	{
		super.onCreate(saveInstanceState);
		setContentView(R.layout.activity_firstsync);
		
        if(ConfigDb.getInt("sync_is_active", 0) == 0)
        {
        	startActivity(new Intent(this, ActivesyncActivity.class));
    		finish();
    		return;
        }
        
        if(ConfigDb.getInt("sync_is_complete", 0) == 1)
        {
        	goToMain();
    		return;
        }
        
		IntentFilter Filter = new IntentFilter("com.raltedor.sync_is_complete");
		CompleteReceiver = new BroadcastReceiver(){
			
			@Override
			public void onReceive(Context context,Intent intent)
			{
	              // The cached "sync_is_complete" entry is removed before leaving for the main
	              // screen.
	              if (Cache.config_int.containsKey("sync_is_complete"))
	              {
	            	  Cache.config_int.remove("sync_is_complete");
	              }
				goToMain();
			}
		};
		MainApplication.getAppContext().registerReceiver(CompleteReceiver, Filter);
	        
    	msg_sync = (TextView)findViewById(R.id.msg_sync);
    	msg_power = (LinearLayout)findViewById(R.id.msg_power);
    	msg_network = (LinearLayout)findViewById(R.id.msg_network);

    	
		// Sets the initial state of both warnings here; the receivers only update them on later
		// changes.
		if(Tools.isPowerConnected())
		{
			msg_power.setVisibility(View.INVISIBLE);
		}
		else 
		{
			msg_power.setVisibility(View.VISIBLE);
		}
		
		if(Tools.isConnected())
		{
			msg_network.setVisibility(View.INVISIBLE);
		}
		else
		{
			msg_network.setVisibility(View.VISIBLE);
		}

		//Launch sync automatic every 30min
		Tools.requestSync();
		timer = new java.util.Timer();
		// Runs immediately (delay 0), then every 30 × 60 × 1000 = 1,800,000 ms. With the last
		// progress at 10:00 and a run at 10:30, the cutoff is 10:15 and 10:00 is before it, so a
		// sync is requested; with no progress yet, one is always requested.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if(last_sync_msg.equals(""))
				{
					Tools.requestSync();
				}
				else
				{
					Date last_sync = Strings.convertDateEnToJava(last_sync_msg);
					Calendar calendar = Calendar.getInstance();
					calendar.add(Calendar.MINUTE, -15); //restart sync if no reception of sync open broadcast after 15min

					if(last_sync.before(calendar.getTime()))
					{
						Tools.requestSync();
					}
				}
			}
		}, 0, 30 * 60 * 1000);

		MainApplication.getAppContext().registerReceiver(PowerReceiver, new IntentFilter("com.raltedor.PowerReceiver"));
		MainApplication.getAppContext().registerReceiver(NetworkReceiver, new IntentFilter("com.raltedor.NetworkReceiver"));
		MainApplication.getAppContext().registerReceiver(ProgressReceiver, new IntentFilter("com.raltedor.sync_progess"));

		// Keeps the screen awake while the first sync runs.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	@Override
	protected void onDestroy()
	{
		// CompleteReceiver is set only when onCreate reached registration, so the early-exit paths
		// skip unregistering receivers that were never registered.
		if(CompleteReceiver != null)
		{
			MainApplication.getAppContext().unregisterReceiver(CompleteReceiver);
			MainApplication.getAppContext().unregisterReceiver(PowerReceiver);
			MainApplication.getAppContext().unregisterReceiver(NetworkReceiver);
			MainApplication.getAppContext().unregisterReceiver(ProgressReceiver);
			CompleteReceiver = null;
		}
		if(timer != null)
		{
			timer.cancel();
			timer = null;
		}
		super.onDestroy();
	}

	private void goToMain()
	{
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}

}
