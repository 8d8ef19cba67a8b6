package com.raltedor.components.display;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.raltedor.R;
import com.raltedor.includes.Const;
import com.raltedor.includes.tools.Tools;
import com.raltedor.includes.tools.ToolsRes;

/**
 * A bar of how far the order is towards a promotion (0 to 100), with its text written over it.
 * clickable tells whether the bar takes clicks (the order screen opens the promotions from it).
 */
public class OrdPromoCompletion {

    FrameLayout layout;

    public OrdPromoCompletion(String text, int completion, boolean clickable) {
        layout = new FrameLayout(Const.main_activity);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Tools.dip(30)));
        layout.setClickable(clickable);

        ProgressBar bar = new ProgressBar(Const.main_activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        bar.setProgress(completion);
        layout.addView(bar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        TextView tv = new TextView(Const.main_activity);
        tv.setText(text);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(ToolsRes.getColor(R.color.text));
        layout.addView(tv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    public FrameLayout getView() {
        return layout;
    }
}
