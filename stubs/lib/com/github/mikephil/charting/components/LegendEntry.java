// Stand-in for MPAndroidChart (com.github.mikephil.charting): only what this app calls, written from its callers.
package com.github.mikephil.charting.components;

import android.graphics.DashPathEffect;

/**
 * One line of a legend: a coloured square and its label. The form, its size, line width and dash
 * are accepted; the legend draws every form as a square of its own form size.
 */
public class LegendEntry {

    public String label;
    public int formColor;

    public LegendEntry(String label, Legend.LegendForm form, float formSize, float formLineWidth, DashPathEffect formLineDashEffect, int formColor) {
        this.label = label;
        this.formColor = formColor;
    }
}
