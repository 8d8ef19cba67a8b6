// Stand-in for MPAndroidChart (com.github.mikephil.charting): only what this app calls, written from its callers.
package com.github.mikephil.charting.components;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.List;

/**
 * The legend of a chart: the custom entries when set, else one entry per slice or data set. It is
 * drawn as a column at the top right, beside the data; the alignment, orientation and inside
 * settings are accepted for that one layout. Sizes are in dp.
 */
public class Legend extends ComponentBase {

    public enum LegendForm { DEFAULT }
    public enum LegendVerticalAlignment { TOP }
    public enum LegendHorizontalAlignment { RIGHT }
    public enum LegendOrientation { VERTICAL }

    private List<LegendEntry> mCustom = null;
    private float mTextSize = 10f;
    private float mFormSize = 8f;
    private float mXEntrySpace = 6f;
    private float mYEntrySpace = 0f;
    private float mYOffset = 3f;

    public void setCustom(List<LegendEntry> entries) {
        mCustom = entries;
    }

    public List<LegendEntry> getCustom() {
        return mCustom;
    }

    public void setVerticalAlignment(LegendVerticalAlignment alignment) {}

    public void setHorizontalAlignment(LegendHorizontalAlignment alignment) {}

    public void setOrientation(LegendOrientation orientation) {}

    public void setDrawInside(boolean inside) {}

    public void setTextSize(float size) {
        mTextSize = size;
    }

    public void setFormSize(float size) {
        mFormSize = size;
    }

    public void setXEntrySpace(float space) {
        mXEntrySpace = space;
    }

    public void setYEntrySpace(float space) {
        mYEntrySpace = space;
    }

    public void setYOffset(float offset) {
        mYOffset = offset;
    }

    /**
     * Draws the entries at the top right of area and gives the width taken, gap included.
     */
    public float draw(Canvas canvas, RectF area, List<LegendEntry> entries, Paint paint, float density) {
        float form = mFormSize * density;
        float space = mXEntrySpace * density;
        paint.setTextSize(mTextSize * density);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setStyle(Paint.Style.FILL);
        float width = 0;
        for (LegendEntry e : entries) width = Math.max(width, form + space + paint.measureText(e.label));
        float x = area.right - width;
        float y = area.top + mYOffset * density;
        float line = Math.max(form, paint.getTextSize());
        for (LegendEntry e : entries) {
            paint.setColor(e.formColor);
            canvas.drawRect(x, y + (line - form) / 2f, x + form, y + (line + form) / 2f, paint);
            paint.setColor(Color.BLACK);
            canvas.drawText(e.label, x + form + space, y + line / 2f - (paint.ascent() + paint.descent()) / 2f, paint);
            y += line + mYEntrySpace * density;
        }
        return width + space;
    }
}
