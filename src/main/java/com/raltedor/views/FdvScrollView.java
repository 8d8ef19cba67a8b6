/*
 * A ScrollView that scrolls vertically to a descendant at any depth by adding up top offsets along
 * the parent chain.
 */
package com.raltedor.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class FdvScrollView extends ScrollView {

    int tmp_y=0;
    int tmp_x=0;

    public FdvScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FdvScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FdvScrollView(Context context) {
        super(context);
    }

    /**
     * Uses a Handler on the calling thread's looper, so positions are read 200 ms after the call,
     * not at call time. It then scrolls so the child's top edge is at the top of the view, with
     * horizontal scroll set to 0.
     */
    public void scrollToDeepChild(final View child) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                tmp_x=child.getLeft();
                tmp_y=child.getTop();
                getDeepChildOffset(child);
                scrollTo(0, tmp_y);
            }
        }, 200);
    }

    /**
     * Recursively adds each ancestor's left and top to tmp_x and tmp_y, stopping at this view or a
     * null parent. Example: a child with top 40 inside a container with top 300 gives tmp_y 340.
     */
    private void getDeepChildOffset(final View mChild) {
        View parent = (View)mChild.getParent();
        if (null!=parent && parent != this) {
            tmp_x += parent.getLeft();
            tmp_y += parent.getTop();
            getDeepChildOffset(parent);
        }
        else
            return;
    }
}
