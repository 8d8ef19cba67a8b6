/*
 * An EditText that only stores a looseFocus flag, false by default, with a getter and setter.
 * Nothing in this class acts on the flag; it is read through looseFocusOnClickOutside.
 */
package com.raltedor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class FdvEditTextView extends EditText {

    Boolean looseFocus=false;

    public FdvEditTextView(Context context) {
        super(context);
    }

    public FdvEditTextView(Context context, AttributeSet attrs) {
        super(context,attrs);
    }

    public FdvEditTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context,attrs,defStyle);
    }

    public Boolean looseFocusOnClickOutside() {
        return looseFocus;
    }

    public void setLooseFocusOnClickOutside(Boolean b) {
        looseFocus=b;
    }

}
