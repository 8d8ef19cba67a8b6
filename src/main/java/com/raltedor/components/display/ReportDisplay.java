/*
 * Inflates a titled seekbar row for a rating note, giving the seekbar a caller-chosen id and
 * starting progress so the caller can read each note back later.
 */
package com.raltedor.components.display;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.raltedor.R;
import com.raltedor.includes.Const;
import com.raltedor.includes.tools.Tools;

public class ReportDisplay {

    public static ViewGroup getNotesView(int seekbar_id, String title, int note) {
        LayoutInflater inflater = Const.main_activity.getLayoutInflater();
        LinearLayout line = (LinearLayout) inflater.inflate(R.layout.seekbar_view, null);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, Tools.dip(10));
        line.setLayoutParams(params);

        ((TextView) line.findViewById(R.id.title)).setText(title);
        SeekBar seekbar = ((SeekBar) line.findViewById(R.id.seekbar));
        // The caller's id replaces the layout id, so R.id.seekbar no longer finds this seekbar and
        // ids must differ between rows in one parent.
        seekbar.setId(seekbar_id);
        seekbar.setProgress(note);
        return line;
    }
}
