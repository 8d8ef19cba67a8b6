// Stand-in for MPAndroidChart (com.github.mikephil.charting): only what this app calls, written from its callers.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.ComponentBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;

import java.util.List;

/**
 * A view that draws the data it is given, with its legend, or its no-data text without data. It
 * has no touch actions and draws at once (no animation). Offsets are in dp.
 */
public abstract class Chart extends View {

    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final float mDensity;
    private String mNoDataText = "";
    private final ComponentBase mDescription = new ComponentBase();
    private final Legend mLegend = new Legend();
    private final RectF mExtraOffsets = new RectF();

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
    }

    public void setNoDataText(String text) {
        mNoDataText = text;
        invalidate();
    }

    /**
     * The description has no text in this app, so it only gets shown or hidden.
     */
    public ComponentBase getDescription() {
        return mDescription;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public void setTouchEnabled(boolean enabled) {}

    public void setExtraOffsets(float left, float top, float right, float bottom) {
        mExtraOffsets.set(left, top, right, bottom);
        invalidate();
    }

    public void animateXY(int durationMillisX, int durationMillisY) {
        invalidate();
    }

    protected abstract boolean hasData();

    /**
     * The legend's entries when none are set: one per slice or data set.
     */
    protected abstract List<LegendEntry> dataLegend();

    protected abstract void drawData(Canvas canvas, RectF area);

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!hasData()) {
            mPaint.setColor(Color.GRAY);
            mPaint.setTextSize(12 * mDensity);
            mPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mPaint);
            return;
        }
        RectF area = new RectF(getPaddingLeft() + mExtraOffsets.left * mDensity,
                getPaddingTop() + mExtraOffsets.top * mDensity,
                getWidth() - getPaddingRight() - mExtraOffsets.right * mDensity,
                getHeight() - getPaddingBottom() - mExtraOffsets.bottom * mDensity);
        if (mLegend.isEnabled()) {
            area.right -= mLegend.draw(canvas, area, mLegend.getCustom() != null ? mLegend.getCustom() : dataLegend(), mPaint, mDensity);
        }
        drawData(canvas, area);
    }
}
