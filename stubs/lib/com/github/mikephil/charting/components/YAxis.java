// Stand-in for MPAndroidChart (com.github.mikephil.charting): only what this app calls, written from its callers.
package com.github.mikephil.charting.components;

/**
 * A vertical axis; the chart draws the left one.
 */
public class YAxis extends AxisBase {
}
