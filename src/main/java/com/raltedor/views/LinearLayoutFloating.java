/*
 * A ViewGroup that flows visible children left to right and wraps them onto new rows. Children
 * keep their own widths, or, when col is above 0, share equal widths so col of them fit per row.
 * onMeasure measures each child, counts rows and stores the tallest child height in line_height.
 * onLayout reuses that value, so every row and every child gets that height. Children are spaced
 * marginRight apart horizontally and marginBottom between rows.
 */
package com.raltedor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class LinearLayoutFloating extends ViewGroup {

    /**
     * Written by onMeasure and read by onLayout, so layout relies on a measure pass having run
     * first.
     */
    private int line_height;
    private int marginRight = 10;
    private int marginBottom = 10;
    /**
     * 0 keeps natural widths; a new value takes effect at the next measure pass.
     */
    private int col =0;

    public LinearLayoutFloating(Context context) {
        super(context);
    }

    public LinearLayoutFloating(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCol(int c) {
        col=c;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        final int width = MeasureSpec.getSize(widthMeasureSpec);

        // Vertical padding is removed here, but the size goes to children as UNSPECIFIED, so it
        // does not limit their height.
        final int height = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();

        final int count = getChildCount();
        int line_height = 0;

        int xpos = getPaddingLeft();

        int line_count=1;

        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {

                final android.view.ViewGroup.LayoutParams lp = child.getLayoutParams();

                // By default a child may take up to the full width. A positive lp.width or
                // lp.height forces that exact size; MATCH_PARENT and WRAP_CONTENT are negative, so
                // they fall back to these defaults.
                int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
                int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED);
                if (lp.width > 0) {
                    childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY);
                }
                if (lp.height > 0) {
                    childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
                }

                if (col>0) {
                    // Example: width 400, padding 10 each side, col 3 gives (400-20-20)/3 = 120 px
                    // per column; integer division drops any remainder.
                    childWidthMeasureSpec = MeasureSpec.makeMeasureSpec((width-getPaddingLeft()-getPaddingRight()-marginRight*(col-1))/col, MeasureSpec.EXACTLY);
                    childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED);
                }

                child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
                // The maximum is taken over all children, not per row, so one tall child sets the
                // height of every row.
                line_height = Math.max(line_height, child.getMeasuredHeight());

                // A child wraps when its right edge would pass the full width; the right padding
                // is not subtracted.
                if (child.getMeasuredWidth() + xpos > width) {
                    xpos = getPaddingLeft();
                    line_count++;
                }

                xpos += child.getMeasuredWidth()+marginRight;

            }
        }
        this.line_height=line_height;
        // Example: 3 rows, line_height 40, no padding gives 3*40 + 2*10 = 140.
        setMeasuredDimension(width, getPaddingTop()+getPaddingBottom()+(line_height*line_count)+(marginBottom*(line_count-1)));

    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Both values are negative constants, so onMeasure uses its fallback specs for children
        // added without params.
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        // LayoutParams here is ViewGroup.LayoutParams, so any non-null params pass.
        return p instanceof LayoutParams;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int count = getChildCount();
        int line_height=this.line_height;

        final int width = r - l;
        int xpos = getPaddingLeft();
        int ypos = getPaddingTop();

        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                final LayoutParams lp = child.getLayoutParams();
                // A positive lp.width is used as given; otherwise lp.width is a negative constant
                // and the max yields the measured width.
                int childWidth=(lp.width > 0)?lp.width:Math.max(lp.width, child.getMeasuredWidth());
                if (col>0) {
                    childWidth=(width-getPaddingLeft()-getPaddingRight()-marginRight*(col-1))/col;
                }

                // Uses the same wrap rule as onMeasure, with this layout's own width r - l.
                if (xpos + childWidth > width) {
                    xpos = getPaddingLeft();
                    ypos += line_height+marginBottom;
                }

                // Re-measures each child at its chosen width and the shared line_height, so every
                // child fills a cell of the same height.
                child.measure(MeasureSpec.makeMeasureSpec(childWidth,MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(line_height,MeasureSpec.EXACTLY));
                child.layout(xpos, ypos, xpos + childWidth, ypos + line_height);

                xpos += childWidth+marginRight;

            }
        }
    }

}
