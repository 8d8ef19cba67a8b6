// Stand-in for Google Analytics (com.google.android.gms.analytics): builds the hits the app makes and sends nothing.
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Gives the trackers. The dispatch period is accepted; nothing is ever dispatched.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics instance = null;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    public void setLocalDispatchPeriod(int seconds) {}

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
