// Stand-in for MPAndroidChart (com.github.mikephil.charting): only what this app calls, written from its callers.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * A pie: one slice per entry, clockwise from the top, each in its colour, with its value
 * (as a percentage of the total when percent values are on) and, if wanted, its label.
 */
public class PieChart extends Chart {

    private PieData mData = null;
    private boolean mDrawEntryLabels = true;
    private boolean mUsePercentValues = false;

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(PieData data) {
        mData = data;
        invalidate();
    }

    public void clear() {
        setData(null);
    }

    public void setDrawEntryLabels(boolean enabled) {
        mDrawEntryLabels = enabled;
    }

    public void setUsePercentValues(boolean enabled) {
        mUsePercentValues = enabled;
    }

    /**
     * Nothing is ever highlighted here.
     */
    public void highlightValues(Object[] highs) {}

    @Override
    protected boolean hasData() {
        return mData != null && mData.getEntryCount() > 0;
    }

    @Override
    protected List<LegendEntry> dataLegend() {
        PieDataSet set = mData.getDataSet();
        List<LegendEntry> entries = new ArrayList<LegendEntry>();
        for (int i = 0; i < set.getEntryCount(); i++) {
            entries.add(new LegendEntry(set.getEntryForIndex(i).getLabel(), Legend.LegendForm.DEFAULT, Float.NaN, Float.NaN, null, set.getColor(i)));
        }
        return entries;
    }

    @Override
    protected void drawData(Canvas canvas, RectF area) {
        PieDataSet set = mData.getDataSet();
        boolean outside = set.getYValuePosition() == PieDataSet.ValuePosition.OUTSIDE_SLICE;
        float total = 0;
        for (int i = 0; i < set.getEntryCount(); i++) total += set.getEntryForIndex(i).getValue();
        // Values written outside need room around the pie.
        float radius = Math.min(area.width(), area.height()) / 2f / (outside ? 1f + set.getValueLinePart1Length() + 0.3f : 1f);
        float cx = area.centerX();
        float cy = area.centerY();
        RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
        float angle = 270f;
        for (int i = 0; i < set.getEntryCount(); i++) {
            float value = set.getEntryForIndex(i).getValue();
            float sweep = total > 0 ? value / total * 360f : 0f;
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(set.getColor(i));
            canvas.drawArc(oval, angle, sweep, true, mPaint);
            if (set.getSliceSpace() > 0) {
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeWidth(set.getSliceSpace() * mDensity);
                mPaint.setColor(Color.WHITE);
                canvas.drawArc(oval, angle, sweep, true, mPaint);
            }
            double middle = Math.toRadians(angle + sweep / 2f);
            float cos = (float) Math.cos(middle);
            float sin = (float) Math.sin(middle);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setTextAlign(Paint.Align.CENTER);
            if (set.isDrawValuesEnabled()) {
                float shown = mUsePercentValues && total > 0 ? value / total * 100f : value;
                String text = mData.getValueFormatter() != null ? mData.getValueFormatter().getFormattedValue(shown, null) : String.valueOf(shown);
                mPaint.setTextSize(mData.getValueTextSize() * mDensity);
                mPaint.setColor(mData.getValueTextColor());
                if (outside) {
                    float from = radius * set.getValueLinePart1OffsetPercentage() / 100f;
                    float to = radius * (1f + set.getValueLinePart1Length());
                    mPaint.setStrokeWidth(mDensity);
                    canvas.drawLine(cx + cos * from, cy + sin * from, cx + cos * to, cy + sin * to, mPaint);
                    mPaint.setTextAlign(cos >= 0 ? Paint.Align.LEFT : Paint.Align.RIGHT);
                    canvas.drawText(text, cx + cos * (to + 4 * mDensity), cy + sin * to - (mPaint.ascent() + mPaint.descent()) / 2f, mPaint);
                } else {
                    canvas.drawText(text, cx + cos * radius * 0.6f, cy + sin * radius * 0.6f, mPaint);
                }
            }
            String label = set.getEntryForIndex(i).getLabel();
            if (mDrawEntryLabels && label != null) {
                mPaint.setTextAlign(Paint.Align.CENTER);
                mPaint.setTextSize(13 * mDensity);
                mPaint.setColor(Color.WHITE);
                canvas.drawText(label, cx + cos * radius * 0.6f, cy + sin * radius * 0.6f + mPaint.getTextSize(), mPaint);
            }
            angle += sweep;
        }
    }
}
