package com.raltedor.fragments;

import android.view.MotionEvent;
import android.view.View;

import com.raltedor.R;
import com.google.android.gms.maps.model.Marker;

/**
 * Touch listener of a button inside a map info window (a view holding an R.id.drawable icon).
 * The map shows the window as a still picture, so MapWrapperLayout hands it the touches: a press
 * shows the hover icon, and a release on the button shows the icon again and confirms the click
 * for the marker given last to setMarker.
 */
public abstract class OnInfoWindowElemTouchListener implements View.OnTouchListener {

    private final View view;
    private final int drawable;
    private final int drawable_hover;
    private Marker marker;
    private boolean pressed = false;

    public OnInfoWindowElemTouchListener(View view, int drawable, int drawableHover) {
        this.view = view;
        this.drawable = drawable;
        this.drawable_hover = drawableHover;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean inside = event.getX() >= 0 && event.getX() <= view.getWidth() && event.getY() >= 0 && event.getY() <= view.getHeight();
        if (!inside) {
            if (pressed) release();
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressed = true;
                setIcon(drawable_hover);
                break;
            case MotionEvent.ACTION_UP:
                if (pressed) {
                    release();
                    onClickConfirmed(view, marker);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (pressed) release();
                break;
        }
        // Keeping the press lets the release come to this button.
        return true;
    }

    private void release() {
        pressed = false;
        setIcon(drawable);
    }

    private void setIcon(int res) {
        view.findViewById(R.id.drawable).setBackgroundResource(res);
        // The window's picture is taken again to show the new icon.
        if (marker != null && marker.isInfoWindowShown()) marker.showInfoWindow();
    }

    protected abstract void onClickConfirmed(View v, Marker marker);
}
