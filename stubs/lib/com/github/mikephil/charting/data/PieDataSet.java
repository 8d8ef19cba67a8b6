// Stand-in for MPAndroidChart (com.github.mikephil.charting): only what this app calls, written from its callers.
package com.github.mikephil.charting.data;

import java.util.List;

/**
 * The slices of a pie chart, with the space between them and where their values are written:
 * inside the slice, or outside on a line starting at a percentage of the radius and reaching out
 * a part of it. The stand-in highlights nothing, so the selection shift is accepted only.
 */
public class PieDataSet extends DataSet<PieEntry> {

    public enum ValuePosition { INSIDE_SLICE, OUTSIDE_SLICE }

    private float mSliceSpace = 0f;
    private float mLinePart1Offset = 75f;
    private float mLinePart1Length = 0.3f;
    private ValuePosition mYValuePosition = ValuePosition.INSIDE_SLICE;

    public PieDataSet(List<PieEntry> values, String label) {
        super(values, label);
    }

    public void setSliceSpace(float space) {
        mSliceSpace = space;
    }

    public float getSliceSpace() {
        return mSliceSpace;
    }

    public void setSelectionShift(float shift) {}

    public void setValueLinePart1OffsetPercentage(float percent) {
        mLinePart1Offset = percent;
    }

    public float getValueLinePart1OffsetPercentage() {
        return mLinePart1Offset;
    }

    public void setValueLinePart1Length(float length) {
        mLinePart1Length = length;
    }

    public float getValueLinePart1Length() {
        return mLinePart1Length;
    }

    public void setYValuePosition(ValuePosition position) {
        mYValuePosition = position;
    }

    public ValuePosition getYValuePosition() {
        return mYValuePosition;
    }
}
