/*
 * Starts the ping and location services for any broadcast this receiver gets, whatever its action.
 * Which broadcasts reach it depends on how it is registered.
 */
package com.raltedor.components.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.raltedor.sync.LocationService;
import com.raltedor.sync.PingService;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, PingService.class));
        context.startService(new Intent(context, LocationService.class));
    }
}
