/*
 * Handles the yes/no answers from a check-in notification. A yes marks the check-in confirmed with
 * 1 and brings MainActivity forward with a request to show TaskPopup for that user and check-in. A
 * no marks it -1. Any other action changes nothing, but the notification is cancelled in every
 * case.
 */
package com.raltedor.components.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.raltedor.MainActivity;
import com.raltedor.MainApplication;
import com.raltedor.components.popup.TaskPopup;
import com.raltedor.includes.reports.CheckInDb;

public class CheckinReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Missing extras default to 0.
        int notificationId = intent.getIntExtra("notification_id", 0);
        int checkin_id = intent.getIntExtra("checkin_id", 0);
        int usr_id = intent.getIntExtra("usr_id", 0);

        if (action.equals("CHECKIN_ACTION_YES")) {
            CheckInDb.getInstance().setConfirmed(checkin_id, 1);

            Bundle args = new Bundle();
            args.putInt("usr_id", usr_id);
            args.putInt("checkin_id", checkin_id);

            Intent i = new Intent(context, MainActivity.class);
            // NEW_TASK is needed because the activity is started from the application context
            // rather than from an activity. The reorder flag brings an existing MainActivity to
            // the front instead of stacking a new one.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            i.putExtra("popup", true);
            i.putExtra("class", TaskPopup.class);
            i.putExtra("extras", args);
            MainApplication.getAppContext().startActivity(i);

        } else if (action.equals("CHECKIN_ACTION_NO")) {
            CheckInDb.getInstance().setConfirmed(checkin_id, -1);
        }

        NotificationManager notificationManager = (NotificationManager)MainApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }
};
