// Stand-in for MPAndroidChart (com.github.mikephil.charting): only what this app calls, written from its callers.
package com.github.mikephil.charting.components;

/**
 * A part of a chart that can be shown or hidden.
 */
public class ComponentBase {

    protected boolean mEnabled = true;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }
}
