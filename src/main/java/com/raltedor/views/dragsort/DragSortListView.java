package com.raltedor.views.dragsort;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView whose rows can be moved: a long press on a row picks it up, the row follows the finger,
 * and on release the DropListener is told the row's position and the position of the row under
 * the finger. The listener reorders the data; the list is redrawn from its adapter.
 */
public class DragSortListView extends ListView {

    private DropListener mDropListener;
    private int pressed_position = INVALID_POSITION;
    private int drag_position = INVALID_POSITION;
    private View drag_view;
    private float down_y;

    private final Runnable startDrag = new Runnable() {
        @Override
        public void run() {
            drag_view = getChildAt(pressed_position - getFirstVisiblePosition());
            if (drag_view == null) return;
            drag_position = pressed_position;
            drag_view.setAlpha(0.6f);
            getParent().requestDisallowInterceptTouchEvent(true);
            // The rows and the list forget the press that became a drag.
            long now = SystemClock.uptimeMillis();
            MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0);
            DragSortListView.super.dispatchTouchEvent(cancel);
            cancel.recycle();
        }
    };

    public DragSortListView(Context context) {
        super(context);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDropListener(DropListener listener) {
        mDropListener = listener;
    }

    /**
     * Sets the adapter again, so every row is rebuilt from it.
     */
    public void resetAdapter(ListAdapter adapter) {
        setAdapter(adapter);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (drag_position == INVALID_POSITION) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    pressed_position = pointToPosition((int) ev.getX(), (int) ev.getY());
                    down_y = ev.getY();
                    if (pressed_position != INVALID_POSITION) postDelayed(startDrag, ViewConfiguration.getLongPressTimeout());
                    break;
                case MotionEvent.ACTION_MOVE:
                    // A finger that moves first scrolls instead.
                    if (Math.abs(ev.getY() - down_y) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) removeCallbacks(startDrag);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    removeCallbacks(startDrag);
                    break;
            }
            return super.dispatchTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                drag_view.setTranslationY(ev.getY() - down_y);
                break;
            case MotionEvent.ACTION_UP:
                int from = drag_position;
                int to = positionAt(ev.getY());
                endDrag();
                if (to != from && mDropListener != null) mDropListener.drop(from, to);
                break;
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                break;
        }
        return true;
    }

    /**
     * Position of the last row whose top is above y; above the first row, the first one.
     */
    private int positionAt(float y) {
        int position = getFirstVisiblePosition();
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getTop() <= y) position = getFirstVisiblePosition() + i;
        }
        return Math.min(position, getCount() - 1);
    }

    private void endDrag() {
        drag_view.setTranslationY(0);
        drag_view.setAlpha(1f);
        drag_view = null;
        drag_position = INVALID_POSITION;
    }

    public interface DropListener {
        void drop(int from, int to);
    }
}
