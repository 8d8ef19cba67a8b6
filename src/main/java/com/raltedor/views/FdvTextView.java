/*
 * A TextView whose setBackground keeps the current padding. It saves all four padding values, sets
 * the drawable, then restores them, because a background drawable can replace the view's padding
 * with its own.
 */
package com.raltedor.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

public class FdvTextView extends TextView {

    public FdvTextView(Context context) {
        super(context);
    }

    public FdvTextView(Context context, AttributeSet attrs) {
        super(context,attrs);
    }

    public FdvTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context,attrs,defStyle);
    }

    @Override
    public void setBackground(Drawable d) {
        int l = getPaddingLeft();
        int t = getPaddingTop();
        int r = getPaddingRight();
        int b = getPaddingBottom();

        super.setBackgroundDrawable(d);

        setPadding(l, t, r, b);
    }
}
