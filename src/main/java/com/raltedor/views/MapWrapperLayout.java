package com.raltedor.views;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Layout around a map filling it, that makes the views of a marker's info window touchable: the
 * map shows the window as a still picture, so each touch is also handed to the window's view, at
 * the place the window has above its marker.
 */
public class MapWrapperLayout extends RelativeLayout {

    GoogleMap map;
    int bottom_offset;
    int horizontal_offset;
    Marker marker;
    View info_window;

    public MapWrapperLayout(Context context) {
        super(context);
    }

    public MapWrapperLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * bottomOffsetPixels: from the marker's anchor up to the window's bottom (the marker's
     * height); horizontalOffsetPixels: from the marker's anchor to the window's centre.
     */
    public void init(GoogleMap map, int bottomOffsetPixels, int horizontalOffsetPixels) {
        this.map = map;
        this.bottom_offset = bottomOffsetPixels;
        this.horizontal_offset = horizontalOffsetPixels;
    }

    public void setMarkerWithInfoWindow(Marker marker, View infoWindow) {
        this.marker = marker;
        this.info_window = infoWindow;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = false;
        if (map != null && marker != null && info_window != null && marker.isInfoWindowShown()) {
            Point anchor = map.getProjection().toScreenLocation(marker.getPosition());
            MotionEvent copy = MotionEvent.obtain(ev);
            copy.offsetLocation(info_window.getWidth() / 2f - anchor.x - horizontal_offset,
                    info_window.getHeight() + bottom_offset - anchor.y);
            handled = info_window.dispatchTouchEvent(copy);
            copy.recycle();
        }
        return handled || super.dispatchTouchEvent(ev);
    }
}
