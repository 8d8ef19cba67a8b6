/*
 * Inflates a goal progress row and fills its title, ratio, percentage and bar from a Bundle.
 */
package com.raltedor.components.display;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.raltedor.MainApplication;
import com.raltedor.R;
import com.raltedor.includes.Const;
import com.raltedor.includes.tools.Strings;

public class GoalDisplay {
    /**
     * The title uses "period", with "period_date" in parentheses when present. Without both
     * "total" and "total_goal", the ratio, percentage and bar stay as inflated.
     */
    public static LinearLayout showProgressBar(Bundle args, Boolean with_title, Boolean with_pct, Boolean with_ratio) {
        LinearLayout view = (LinearLayout) Const.main_activity.getLayoutInflater().inflate(R.layout.goal_progressbar, null);
        if(with_title) {
            TextView txt = (TextView) view.findViewById(R.id.progress_title);
            if(args.containsKey("period_date")) txt.setText(args.getString("period") + " (" + args.getString("period_date") + ") :");
            else txt.setText(args.getString("period") + " :");
        }

        if(args.containsKey("total") && args.containsKey("total_goal")){
            // Rounded share of the goal: 750 of 1000 gives 75.
            int pct = (int) Math.round((args.getDouble("total") / args.getDouble("total_goal")) * 100);
            if(with_ratio) {
                TextView txt = (TextView) view.findViewById(R.id.progress_ratio);
                txt.setText(Strings.viewPrice(args.getDouble("total")) + " / " + Strings.viewPrice(args.getDouble("total_goal")));
            }
            if(with_pct) {
                TextView txt = (TextView) view.findViewById(R.id.progress_percent);
                txt.setText(pct + " %");
            }
            ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
            if(pct > 100){
                // Above 100 the bar shows 100 minus the remainder in a different drawable: 130
                // gives (30 - 100) * -1 = 70, while the percent text set above still reads 130.
                pct = ((pct % 100) - 100) * -1;
                Drawable progressDrawable = ContextCompat.getDrawable(MainApplication.getAppContext(), R.drawable.progressbar_overleap);
                progressBar.setProgressDrawable(progressDrawable);
            }
            progressBar.setProgress(pct);
        }
        return view;
    }
}
