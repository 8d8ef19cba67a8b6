// Stand-in for Google Analytics (com.google.android.gms.analytics): builds the hits the app makes and sends nothing.
package com.google.android.gms.analytics;

import java.util.Map;

/**
 * Takes the screen name, values and hits of the app, and sends nothing.
 */
public class Tracker {

    Tracker(String trackingId) {}

    public void enableExceptionReporting(boolean enable) {}

    public void setScreenName(String screenName) {}

    public void set(String key, String value) {}

    public void send(Map<String, String> params) {}
}
