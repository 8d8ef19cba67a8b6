package com.raltedor.views;

import android.content.Context;
import android.graphics.Rect;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.raltedor.includes.tools.Strings;

import java.util.ArrayList;
import java.util.List;

/**
 * Quantity field of R.layout.view_number_picker, whose "-" and "+" buttons are its siblings tagged
 * "minus" and "plus". A button moves the value by the step (pas) and controlData brings a typed
 * value back between min and max (a negative max means no upper bound). Unless the step is
 * optional, the value stays on a multiple of the step. The buttons show while the field is editable and not
 * hidden, always when shown by default, otherwise while the field has the focus. The complete
 * listeners run when a button or the end of typing has changed the value.
 */
public class NumberPickerView extends FdvEditTextView {

    double pas = 1;
    double min = 0;
    double max = -1;
    boolean pas_optional = false;
    boolean decimal = false;
    boolean readonly = false;
    boolean button_by_default = false;
    boolean button_hidden = false;
    boolean keyboard_auto_hide = true;
    String focus_text = "";
    List<OnCompleteListener> complete_listeners = new ArrayList<OnCompleteListener>();

    public NumberPickerView(Context context) {
        super(context);
        init(false);
    }

    public NumberPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(false);
    }

    public NumberPickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(false);
    }

    /**
     * Sets whether the value may hold decimals (3 at most); the constructors call it with false.
     */
    public void init(Boolean use_decimal) {
        decimal = use_decimal;
        setInputType(InputType.TYPE_CLASS_NUMBER | (decimal ? InputType.TYPE_NUMBER_FLAG_DECIMAL : 0));
        setImeOptions(EditorInfo.IME_ACTION_DONE);
        setGravity(Gravity.CENTER);
        setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    controlData();
                    complete(focus_text);
                    focus_text = getText().toString();
                }
                // false lets the keyboard close as usual.
                return false;
            }
        });
        refreshButtons();
    }

    public void setPas(double p) {
        pas = p;
    }

    public void setPasOptional(Boolean optional) {
        pas_optional = optional;
    }

    public void setMin(double m) {
        min = m;
    }

    public void setMax(double m) {
        max = m;
    }

    public void setReadonly(Boolean b) {
        readonly = b;
        setFocusable(!b);
        setFocusableInTouchMode(!b);
        setCursorVisible(!b);
        refreshButtons();
    }

    public Boolean isReadonly() {
        return readonly;
    }

    public void showButtonByDefault(Boolean b) {
        button_by_default = b;
        refreshButtons();
    }

    public void showButton() {
        button_hidden = false;
        refreshButtons();
    }

    public void hideButton() {
        button_hidden = true;
        refreshButtons();
    }

    /**
     * Whether MainActivity closes the keyboard when the user touches outside the field.
     */
    public void keyboardAutoHide(Boolean b) {
        keyboard_auto_hide = b;
    }

    public Boolean isKeyboardAutoHide() {
        return keyboard_auto_hide;
    }

    public void addOnCompleteListener(OnCompleteListener listener) {
        complete_listeners.add(listener);
    }

    /**
     * Rewrites the text as a valid value: unreadable text becomes min; the value is rounded (to an
     * integer unless decimal), raised to the next multiple of the step unless the step is
     * optional, then kept between min and max.
     */
    public void controlData() {
        double value;
        try {
            value = Strings.parseDouble(getText().toString());
        } catch (NumberFormatException e) {
            value = min;
        }
        if (!decimal) value = Math.round(value);
        if (!pas_optional && pas > 0) value = Math.ceil(value / pas - 1e-9) * pas;
        setValue(value);
    }

    private void setValue(double value) {
        if (value < min) value = min;
        if (max >= 0 && value > max) value = max;
        String text = Strings.roundInt(value, decimal ? 3 : 0, false);
        // Text watchers of the callers run on every setText, so an unchanged text is left as is.
        if (!text.equals(getText().toString())) setText(text);
    }

    /**
     * One step up (direction 1) or down (-1): to the next multiple of the step unless it is
     * optional, else by the step from the current value.
     */
    private void step(int direction) {
        String before = getText().toString();
        double value;
        try {
            value = Strings.parseDouble(before);
        } catch (NumberFormatException e) {
            value = min;
        }
        if (pas_optional || pas <= 0) {
            value += direction * pas;
        } else if (direction > 0) {
            value = (Math.floor(value / pas + 1e-9) + 1) * pas;
        } else {
            value = (Math.ceil(value / pas - 1e-9) - 1) * pas;
        }
        setValue(value);
        complete(before);
    }

    private void complete(String before) {
        if (getText().toString().equals(before)) return;
        for (OnCompleteListener listener : complete_listeners) listener.onComplete(this);
    }

    private Boolean buttonsShown() {
        return !readonly && !button_hidden && (button_by_default || isFocused());
    }

    private void refreshButtons() {
        // Before the field is in its layout there are no buttons yet: onAttachedToWindow comes back.
        if (!(getParent() instanceof View)) return;
        refreshButton("minus", -1);
        refreshButton("plus", 1);
    }

    private void refreshButton(String tag, final int direction) {
        View button = ((View) getParent()).findViewWithTag(tag);
        if (button == null) return;
        button.setVisibility(buttonsShown() ? VISIBLE : GONE);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                step(direction);
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        refreshButtons();
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused) {
            focus_text = getText().toString();
        } else {
            controlData();
            complete(focus_text);
        }
        refreshButtons();
    }

    public interface OnCompleteListener {
        void onComplete(View v);
    }
}
