/*
 * Re-broadcasts each received broadcast under the app's own action "com.raltedor.NetworkReceiver".
 * The original action is kept in the "old_action" extra so listeners can tell the events apart.
 */
package com.raltedor.components.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.raltedor.MainApplication;

public class NetworkReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = "com.raltedor.NetworkReceiver";

        Intent newIntent = new Intent(action);
        newIntent.putExtra("old_action", intent.getAction());
        MainApplication.getAppContext().sendBroadcast(newIntent);
    }
}
