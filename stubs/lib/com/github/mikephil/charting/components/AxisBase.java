// Stand-in for MPAndroidChart (com.github.mikephil.charting): only what this app calls, written from its callers.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

/**
 * An axis of a chart: its label formatter and its bounds, each taken from the data unless set.
 */
public class AxisBase extends ComponentBase {

    private IAxisValueFormatter mFormatter = null;
    private Float mMinimum = null;
    private Float mMaximum = null;

    public void setValueFormatter(IAxisValueFormatter formatter) {
        mFormatter = formatter;
    }

    public IAxisValueFormatter getValueFormatter() {
        return mFormatter;
    }

    public void setAxisMinimum(float min) {
        mMinimum = min;
    }

    public void setAxisMaximum(float max) {
        mMaximum = max;
    }

    /**
     * The minimum set, else 0.
     */
    public float getAxisMinimum() {
        return mMinimum == null ? 0f : mMinimum;
    }

    /**
     * The bound set, else the one given (from the data).
     */
    public float minimumOr(float data_min) {
        return mMinimum == null ? data_min : mMinimum;
    }

    public float maximumOr(float data_max) {
        return mMaximum == null ? data_max : mMaximum;
    }
}
