package com.raltedor.views.interfaces;

import com.raltedor.views.ScrollingView;

/**
 * Told by a ScrollingView each time its content scrolls, with the new and the old offsets.
 */
public interface OnScrollViewListener {
    void onScrollChanged(ScrollingView v, int l, int t, int oldl, int oldt);
}
