// Stand-in for MPAndroidChart (com.github.mikephil.charting): only what this app calls, written from its callers.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.ScatterData;
import com.github.mikephil.charting.interfaces.datasets.IScatterDataSet;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Points on two axes: the X axis at the bottom and the left Y axis, each with about five labels
 * written by its formatter and light grid lines; the bounds are those set on the axes, else the
 * data's. Every point is a circle in its set's colour. The view does not zoom.
 */
public class ScatterChart extends Chart {

    public enum ScatterShape { CIRCLE }

    private ScatterData mData = null;
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();

    public ScatterChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(ScatterData data) {
        mData = data;
        invalidate();
    }

    public void clear() {
        setData(null);
    }

    public void setScaleEnabled(boolean enabled) {}

    public void setScaleXEnabled(boolean enabled) {}

    public void setScaleYEnabled(boolean enabled) {}

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    /**
     * Accepted to be hidden; only the left axis is drawn.
     */
    public YAxis getAxisRight() {
        return mAxisRight;
    }

    @Override
    protected boolean hasData() {
        return mData != null && mData.getEntryCount() > 0;
    }

    @Override
    protected List<LegendEntry> dataLegend() {
        List<LegendEntry> entries = new ArrayList<LegendEntry>();
        for (IScatterDataSet set : mData.getDataSets()) {
            entries.add(new LegendEntry(set.getLabel(), Legend.LegendForm.DEFAULT, Float.NaN, Float.NaN, null, set.getColor()));
        }
        return entries;
    }

    @Override
    protected void drawData(Canvas canvas, RectF area) {
        float x_min = mXAxis.minimumOr(mData.getXMin());
        float x_max = Math.max(mXAxis.maximumOr(mData.getXMax()), x_min + 1f);
        float y_min = mAxisLeft.minimumOr(mData.getYMin());
        float y_max = Math.max(mAxisLeft.maximumOr(mData.getYMax()), y_min + 1f);
        float[] x_ticks = ticks(mXAxis, x_min, x_max);
        float[] y_ticks = ticks(mAxisLeft, y_min, y_max);

        mPaint.setTextSize(10 * mDensity);
        mPaint.setStyle(Paint.Style.FILL);
        float label_width = 0;
        if (mAxisLeft.isEnabled()) {
            for (float t : y_ticks) label_width = Math.max(label_width, mPaint.measureText(label(mAxisLeft, t)));
        }
        RectF plot = new RectF(area.left + label_width + 4 * mDensity, area.top + mPaint.getTextSize() / 2f,
                area.right - 4 * mDensity, area.bottom - (mXAxis.isEnabled() ? mPaint.getTextSize() + 4 * mDensity : 0));

        mPaint.setStrokeWidth(mDensity);
        for (float t : y_ticks) {
            float y = plot.bottom - (t - y_min) / (y_max - y_min) * plot.height();
            mPaint.setColor(Color.LTGRAY);
            canvas.drawLine(plot.left, y, plot.right, y, mPaint);
            if (mAxisLeft.isEnabled()) {
                mPaint.setColor(Color.DKGRAY);
                mPaint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(label(mAxisLeft, t), plot.left - 2 * mDensity, y - (mPaint.ascent() + mPaint.descent()) / 2f, mPaint);
            }
        }
        for (float t : x_ticks) {
            float x = plot.left + (t - x_min) / (x_max - x_min) * plot.width();
            mPaint.setColor(Color.LTGRAY);
            canvas.drawLine(x, plot.top, x, plot.bottom, mPaint);
            if (mXAxis.isEnabled()) {
                mPaint.setColor(Color.DKGRAY);
                mPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(label(mXAxis, t), x, area.bottom, mPaint);
            }
        }
        mPaint.setColor(Color.DKGRAY);
        canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, mPaint);
        canvas.drawLine(plot.left, plot.top, plot.left, plot.bottom, mPaint);

        for (IScatterDataSet set : mData.getDataSets()) {
            mPaint.setColor(set.getColor());
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                canvas.drawCircle(plot.left + (e.getX() - x_min) / (x_max - x_min) * plot.width(),
                        plot.bottom - (e.getY() - y_min) / (y_max - y_min) * plot.height(),
                        set.getScatterShapeSize() * mDensity / 2f, mPaint);
            }
        }
    }

    /**
     * Round values from min to max, about 4 steps apart (1, 2 or 5 times a power of ten, at least 1
     * when the axis shows no decimals).
     */
    private static float[] ticks(AxisBase axis, float min, float max) {
        double rough = (max - min) / 4.0;
        double power = Math.pow(10, Math.floor(Math.log10(rough)));
        double step = rough / power < 2 ? power : rough / power < 5 ? 2 * power : 5 * power;
        if (axis.getValueFormatter() != null && axis.getValueFormatter().getDecimalDigits() == 0) step = Math.max(1, Math.round(step));
        List<Float> values = new ArrayList<Float>();
        for (double t = Math.ceil(min / step) * step; t <= max + step / 1e6; t += step) values.add((float) t);
        float[] ticks = new float[values.size()];
        for (int i = 0; i < ticks.length; i++) ticks[i] = values.get(i);
        return ticks;
    }

    private static String label(AxisBase axis, float value) {
        return axis.getValueFormatter() != null ? axis.getValueFormatter().getFormattedValue(value, axis) : new DecimalFormat("0.##").format(value);
    }
}
