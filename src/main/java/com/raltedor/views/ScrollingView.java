package com.raltedor.views;

import android.content.Context;
import android.util.AttributeSet;

import com.raltedor.views.interfaces.OnScrollViewListener;

/**
 * FdvScrollView that reports every scroll to its listener, so a list can load its next page
 * when the bottom comes near.
 */
public class ScrollingView extends FdvScrollView {

    private OnScrollViewListener mListener = null;

    public ScrollingView(Context context) {
        super(context);
    }

    public ScrollingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnScrollViewListener(OnScrollViewListener listener) {
        mListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mListener != null) mListener.onScrollChanged(this, l, t, oldl, oldt);
    }
}
