package com.raltedor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * GridView for a page that scrolls as a whole (the home widgets, the lists of a sheet): it takes
 * the height of all its rows, since a GridView inside a ScrollView would otherwise show one row
 * only.
 */
public class ScrollingGridView extends GridView {

    public ScrollingGridView(Context context) {
        super(context);
    }

    public ScrollingGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Largest size an AT_MOST spec can carry.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
