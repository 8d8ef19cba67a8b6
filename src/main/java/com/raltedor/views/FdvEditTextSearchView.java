/*
 * A search field inflated from search_input: an EditText plus a clear button, with changes
 * reported through FdvEditTextSearchViewInterface. Typing shows the clear button whenever the
 * field holds text. It reports the text with enter_event false once the text is longer than two
 * characters. Enter and the clear button report with enter_event true. The listener is optional
 * and each callback checks it for null, so events before setInterface are dropped. reset and
 * setText make no direct call to the listener, but both still run through the TextWatcher below.
 */
package com.raltedor.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.raltedor.R;
import com.raltedor.includes.tools.Tools;
import com.raltedor.includes.tools.ToolsRes;

public class FdvEditTextSearchView extends RelativeLayout {

    FdvEditTextSearchViewInterface mInterface;
    EditText input_search_txt;
    ImageButton input_search_txt_del;

    public FdvEditTextSearchView(Context context) {
        super(context);
        init();
    }

    public FdvEditTextSearchView(Context context, AttributeSet attrs) {
        super(context,attrs);
        init();
    }

    public FdvEditTextSearchView(Context context, AttributeSet attrs, int defStyle) {
        super(context,attrs,defStyle);
        init();
    }

    public void setInterface(FdvEditTextSearchViewInterface i) {
        mInterface = i;
    }

    private void init() {
        // inflate attaches the layout's views as children of this layout, so the findViewById
        // calls below search them.
        inflate(getContext(), R.layout.search_input, this);
        input_search_txt_del = (ImageButton) findViewById(R.id.input_search_txt_del);
        input_search_txt_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting "" also fires afterTextChanged, which hides the button and stops at the
                // length check, so the only report is the explicit one below.
                input_search_txt.setText("");
                input_search_txt_del.setVisibility(View.GONE);
                if (mInterface!=null)
                    mInterface.onSearchChange("",true);
            }
        });
        // Assigned after the delete listener is attached; that listener reads the field only on
        // click, by which time it is set.
        input_search_txt = (EditText) findViewById(R.id.input_search_txt);
        input_search_txt.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Only the key-down of Enter is consumed; every other key or action returns false
                // and passes on to the EditText.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            if (mInterface!=null)
                                mInterface.onSearchChange(input_search_txt.getText().toString(),true);
                            Tools.hideKeyboard();
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });
        input_search_txt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (input_search_txt.getText().toString().length()>0)
                    input_search_txt_del.setVisibility(View.VISIBLE);
                else
                    input_search_txt_del.setVisibility(View.GONE);
                // Example: "ab" (length 2) stops here, while "abc" reports. The length counts
                // untrimmed text, so "a  " also reports.
                if (input_search_txt.getText().toString().length()<=2) return;
                if (mInterface!=null)
                    mInterface.onSearchChange(input_search_txt.getText().toString(),false);
            }
        });
    }
    public interface FdvEditTextSearchViewInterface {
        /**
         * s is the raw field text. enter_event is true for Enter and the clear button, and false
         * for typing.
         */
        void onSearchChange(String s, Boolean enter_event);
    }

    public void getFocus() {
        Tools.getFocus(input_search_txt);
    }

    public void setOdd() {
        input_search_txt.setBackgroundColor(ToolsRes.getColor(R.color.editText_background));
        input_search_txt_del.setBackgroundColor(ToolsRes.getColor(R.color.editText_background));
    }

    public void reset() {
        input_search_txt.setText("");
        input_search_txt_del.setVisibility(View.GONE);
    }

    public void setText(String s) {
        input_search_txt.setText(s);
    }

    /**
     * Trimmed, unlike the strings passed to onSearchChange.
     */
    public String getText() {
        return input_search_txt.getText().toString().trim();
    }
}
