/*
 * A fixed-height toggle button used as a filter chip. It keeps an active flag and paints the
 * secondary color with white text when active, or its default background with txt_color text when
 * inactive. A click optionally flips that state and then calls the single
 * FilterView.OnClickListener, which addOnClickListener replaces. Height is 30 dp converted to
 * pixels and is forced in onMeasure whatever the parent asks.
 */
package com.raltedor.views;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.raltedor.R;
import com.raltedor.includes.tools.ToolsRes;

public class FilterView extends Button {

    Boolean active=false;
    Integer id;
    Integer height;
    /**
     * When false, neither init nor clicks call setState, so colors change only through explicit
     * setState calls.
     */
    Boolean auto_active=true;
    /**
     * Holds a color resource id, not a color value; ToolsRes.getColor resolves it when painting.
     */
    int default_background_color = R.color.white;
    String label;
    private OnClickListener mOnClickListener;

    public FilterView(Context context) {
        super(context);
        height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
        init();
    }

    public FilterView(Context context, String _label, Boolean _active) {
        super(context);
        label=_label;
        active=_active;
        // 30 dp converted to pixels, e.g. 60 px at density 2.0. The one-argument constructor
        // sets the same height.
        height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
        init();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        // Keeps the width the button measured for itself but replaces the height with the fixed
        // pixel height.
        setMeasuredDimension(width,height);
    }

    public void init() {
        // init runs inside the constructor before any setAutoStateChange call, so auto_active is
        // still true here and the initial colors always follow active.
        if (auto_active) setState(active);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height);
        this.setLayoutParams(layoutParams);
        // label stays null with the one-argument constructor.
        this.setText(label);
        // These paddings are raw pixels, not dp.
        this.setPadding(15,0,15,0);
        this.setMinHeight(0);
        this.setGravity(Gravity.CENTER_VERTICAL);
        this.setTextSize(16);
        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // The state flips before the listener runs, so isActive inside the listener already
            // returns the new state.
            if (auto_active) setState(!active);
            if (null!=mOnClickListener) mOnClickListener.onClick(FilterView.this);
            }
        });
    }

    public void setAutoStateChange(Boolean b) {
        auto_active=b;
    }

    public void setState(Boolean b) {
        if (b) {
            active=true;
            setBackgroundColor(ToolsRes.getColor(R.color.secondary));
            setTextColor(ToolsRes.getColor(R.color.white));
        }
        else {
            active=false;
            setBackgroundColor(ToolsRes.getColor(default_background_color));
            setTextColor(ToolsRes.getColor(R.color.txt_color));
        }
    }

    /**
     * Repaints with the default color at once, even while active, without changing the active
     * flag.
     */
    public void setDefaultBackground(int color) {
        default_background_color=color;
        setBackgroundColor(ToolsRes.getColor(default_background_color));
    }

    public int getFilterId() {
        return id;
    }

    public boolean isActive() {
        return active;
    }

    public void setOrdStateId(int id) {
        this.id=id;
    }

    /**
     * Changes only the flag, with no repaint, unlike setState.
     */
    public void setActive(boolean b) {
        active=b;
    }

    public void addOnClickListener(OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

    public interface OnClickListener
    {
        void onClick(FilterView view);
    }
}
