// Stand-in for Material Date Range Picker (com.borax12.materialdaterangepicker): a dialog to pick a start and an end date.
package com.borax12.materialdaterangepicker.date;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Calendar;

/**
 * Shows a start date picker above an end date picker. OK hands both dates to the listener
 * (months from 0, as in Calendar); cancel, the back key or a touch outside calls the cancel
 * listener. Neither date can pass the max date when one is set.
 */
public class DatePickerDialog extends DialogFragment {

    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth, int yearEnd, int monthOfYearEnd, int dayOfMonthEnd);
    }

    private OnDateSetListener mCallback;
    private int[] mStart;
    private int[] mEnd;
    private Calendar mMaxDate = null;
    private DialogInterface.OnCancelListener mOnCancelListener = null;

    public static DatePickerDialog newInstance(OnDateSetListener callback, int year, int monthOfYear, int dayOfMonth,
                                               int yearEnd, int monthOfYearEnd, int dayOfMonthEnd) {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.mCallback = callback;
        dialog.mStart = new int[]{year, monthOfYear, dayOfMonth};
        dialog.mEnd = new int[]{yearEnd, monthOfYearEnd, dayOfMonthEnd};
        return dialog;
    }

    public void setMaxDate(Calendar calendar) {
        mMaxDate = calendar;
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        mOnCancelListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        final DatePicker start = addPicker(layout, "Début", mStart);
        final DatePicker end = addPicker(layout, "Fin", mEnd);
        ScrollView scroll = new ScrollView(getActivity());
        scroll.addView(layout);
        return new AlertDialog.Builder(getActivity())
                .setView(scroll)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mCallback.onDateSet(DatePickerDialog.this, start.getYear(), start.getMonth(), start.getDayOfMonth(),
                                end.getYear(), end.getMonth(), end.getDayOfMonth());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create();
    }

    private DatePicker addPicker(LinearLayout layout, String title, int[] date) {
        TextView label = new TextView(getActivity());
        label.setText(title);
        label.setPadding(24, 16, 24, 0);
        layout.addView(label);
        DatePicker picker = new DatePicker(getActivity());
        if (mMaxDate != null) picker.setMaxDate(mMaxDate.getTimeInMillis());
        picker.updateDate(date[0], date[1], date[2]);
        layout.addView(picker);
        return picker;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mOnCancelListener != null) mOnCancelListener.onCancel(dialog);
    }
}
