/*
 * A CheckBox whose every constructor replaces its box image with the platform's holo-light check
 * drawable, looked up by name, and sets its text color to black.
 */
package com.raltedor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.raltedor.MainApplication;
import com.raltedor.R;

public class FdvCheckBox extends CheckBox {
    public FdvCheckBox(Context context) {
        super(context);
        init();
    }

    public FdvCheckBox(Context context, AttributeSet attrs) {
        super(context,attrs);
        init();
    }

    public FdvCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context,attrs,defStyle);
        init();
    }

    public void init() {
        // The drawable is resolved by name in the framework's "android" package at run time;
        // getIdentifier returns 0 when no drawable of that name exists.
        int id = MainApplication.getAppContext().getResources().getIdentifier("btn_check_holo_light", "drawable", "android");
        this.setButtonDrawable(id);
        setTextColor(MainApplication.getAppContext().getResources().getColor(R.color.black));
    }
}
