/*
 * Sets up process-wide state when the app starts. It chains a crash logger in front of the
 * previous uncaught-exception handler, fires PingService every five minutes through a repeating
 * alarm, starts LocationService and creates a Google Analytics tracker. The static context it
 * stores is what getAppContext returns, so initConfig and other static helpers that call
 * getAppContext work only after onCreate has run. initConfig seeds the "preference" store from
 * params.xml and picks the locale, and pageView sends screen views tagged with the account and
 * tenant names.
 */
package com.raltedor;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.raltedor.auth.Authenticator;
import com.raltedor.includes.Const;
import com.raltedor.includes.Fdvi18n;
import com.raltedor.includes.tools.Tools;
import com.raltedor.includes.tools.XmlTools;
import com.raltedor.sync.LocationService;
import com.raltedor.sync.PingService;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MainApplication extends Application {
	/**
	 * Static field stays null until onCreate assigns it, so getAppContext returns null before
	 * then.
	 */
	private static Context context;
	/**
	 * The handler that was installed before this app's own, kept so that crashes still reach it
	 * after being logged.
	 */
	private java.lang.Thread.UncaughtExceptionHandler oldHandler;
	// GA Tracking
	private GoogleAnalytics analytics;
	public Tracker mTracker;

	@Override
	public void onCreate() {
		this.oldHandler = Thread.getDefaultUncaughtExceptionHandler();  
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() { 
			@Override 
			public void uncaughtException(Thread thread, Throwable ex)
			{
				Tools.log("Application","Crash", ex);
				// Passing the crash on keeps the earlier handling; without this line the exception
				// would stop at the log.
				oldHandler.uncaughtException(thread, ex);
			} 
		});
		super.onCreate();
		context = getApplicationContext();
		final Intent intent = new Intent(this, PingService.class);
	    // With request code 0 and the same intent, each run of onCreate gets the matching
	    // PendingIntent, so setRepeating replaces the alarm instead of adding a second one.
	    final PendingIntent pIntent = PendingIntent.getService(this, 0, intent,0);
	    final AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
	    // The first run is now, then every 300000 ms (5 min); RTC_WAKEUP wakes the device for it.
	    alarm.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 300000, pIntent);/*5 min*/

	    Thread th = new Thread() {
	        @Override
	        public void run() {
	            startService(new Intent(getBaseContext(), LocationService.class));
	        }
	    };
	    th.start();

		this.analytics = GoogleAnalytics.getInstance(this);
		// 1800 seconds, so queued hits are dispatched every 30 minutes.
		this.analytics.setLocalDispatchPeriod(1800);

		this.mTracker = analytics.newTracker("UA-00000000-0");
		this.mTracker.enableExceptionReporting(true);
	}

	public static Context getAppContext() {
		return MainApplication.context;
	}
	/**
	 * Load the params.xml file, loop on its entries, if lang param get if from local or languages, else get it from param file
	 * If no lang grab default locale lang, else set the config from param.xml
	 */
	public static void initConfig() {
		SharedPreferences sharedPreferences = MainApplication.getAppContext().getSharedPreferences("preference", MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		Document params = XmlTools.load(R.raw.params); 
		if(params != null) {
            NodeList nodes = params.getElementsByTagName("param");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element node = (Element) nodes.item(i);
                if(node.getAttribute("id").equals("lang")) {
                	// A stored, non-empty lang value wins; otherwise the device language is used.
                	if(!sharedPreferences.getString(node.getAttribute("id"),"").equals("")) {
                		Fdvi18n.initLocale(new Locale(sharedPreferences.getString(node.getAttribute("id"),node.getAttribute("default"))));
                	} else {
                    	Fdvi18n.initLocale(new Locale(Locale.getDefault().getLanguage()));
                    }
                }
                // Only missing or empty keys get their default, so values already set survive
                // repeated calls; on first run lang is seeded here too.
                if(sharedPreferences.getString(node.getAttribute("id"),"").equals("")) {
                	editor.putString(node.getAttribute("id"), node.getAttribute("default"));
                }
            }
        }
        // Runs after the loop, so when Const.YUTO is false French overrides whatever lang chose.
        if(Const.YUTO == false) {
            Fdvi18n.initLocale(Locale.FRENCH);
        }
        // The defaults stay in the editor until this point, so reads inside the loop still see the
        // old values.
        editor.apply();
	}
	/**
	 * Synchronized because the tracker's screen name is shared state that is set and then read by
	 * the send, so two threads could otherwise mix up the pair.
	 */
	synchronized public void pageView(String screenName) {
	    // Set screen name.
	    this.mTracker.setScreenName(screenName);
	    // Send a screen view.
	    mTracker.send(new HitBuilders.ScreenViewBuilder()
	    .setCustomDimension(1, Authenticator.getAccountName())
	    .setCustomDimension(2, Authenticator.getTenantName())
	    .build());
	}
}
