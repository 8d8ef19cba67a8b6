package com.raltedor.auth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AuthenticatorService extends Service {
	/*
	 * The service registers the Authenticator with the Android accounts
	 * manager. This is done by binding to the service and providing the
	 * IBinder to the authenticator.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new Authenticator(this).getIBinder();
	}
}
