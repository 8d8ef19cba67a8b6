// Stand-in for MPAndroidChart (com.github.mikephil.charting): only what this app calls, written from its callers.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IScatterDataSet;

import java.util.List;

/**
 * The data of a scatter chart: its sets of points.
 */
public class ScatterData {

    private final List<IScatterDataSet> mDataSets;

    public ScatterData(List<IScatterDataSet> dataSets) {
        mDataSets = dataSets;
    }

    public List<IScatterDataSet> getDataSets() {
        return mDataSets;
    }

    public int getEntryCount() {
        int count = 0;
        for (IScatterDataSet set : mDataSets) count += set.getEntryCount();
        return count;
    }

    /**
     * The largest x of all points, 0 without points.
     */
    public float getXMax() {
        return bound(true, true);
    }

    public float getXMin() {
        return bound(true, false);
    }

    public float getYMax() {
        return bound(false, true);
    }

    public float getYMin() {
        return bound(false, false);
    }

    private float bound(boolean x, boolean max) {
        Float bound = null;
        for (IScatterDataSet set : mDataSets) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                float v = x ? set.getEntryForIndex(i).getX() : set.getEntryForIndex(i).getY();
                if (bound == null || (max ? v > bound : v < bound)) bound = v;
            }
        }
        return bound == null ? 0f : bound;
    }
}
