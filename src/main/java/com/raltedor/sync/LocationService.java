/*
 * Records the device's position into a local location table and drives a proximity notification
 * for the nearest user record. On start it registers one listener with the GPS and network
 * providers, with an interval and distance chosen by battery level, and each received fix
 * re-checks the battery and may re-register. Each fix is filtered by age and by a 3 m movement
 * threshold, then either overwrites the last stored row or adds a new one. When auto check-in is
 * enabled, being within 50 m of the nearest user shows a notification, whose start time and
 * position are kept in ConfigDb until hiding it, possibly creating a check-in.
 */
package com.raltedor.sync;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import com.raltedor.R;
import com.raltedor.auth.Authenticator;
import com.raltedor.components.display.UsrDisplay;
import com.raltedor.includes.Const;
import com.raltedor.includes.database.Database;
import com.raltedor.includes.other.ConfigDb;
import com.raltedor.includes.other.LocationDb;
import com.raltedor.includes.reports.CheckInDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.NotificationTools;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.Tools;
import com.raltedor.includes.tools.ToolsRes;
import com.raltedor.includes.users.UsersDb;

import java.util.List;

public class LocationService extends Service {

	/**
	 * 4 * 60 * 1000 = 240000 ms, which is both the minimum update interval (doubled on low
	 * battery) and the window in which a new fix may overwrite the previous row.
	 */
	private final static int DELAY = 4 * 60 * 1000;
	public LocationManager locationManager;
	public ServiceLocationListener listener;
	/**
	 * Reference for the age and distance filters; a time of 0 means no fix has been accepted yet,
	 * so the age check is skipped.
	 */
	public Location previousBestLocation = null;
	public long previousLocationTime = 0;

	/**
	 * Id of the last row written to the location table; 0 disables the overwrite path so the first
	 * fix always inserts.
	 */
	int last_loc_id = 0;

	private Boolean low_battery = null;
	/**
	 * Set to true when a registered listener sees the battery drop below 20 and cleared when it
	 * rises again; a change either way triggers re-registration.
	 */
	private Boolean low_battery_listener = null;

	@Override
	public void onCreate() {
		Tools.log("LocationService : Create service");
		super.onCreate();
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// Safe to reach on every start command because initLocationUpdates only re-registers when
		// no listener exists or the battery state changed.
		initLocationUpdates();
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		locationManager.removeUpdates(listener);
		super.onDestroy();
	}

	/**
	 * Example: with a listener registered and the battery at 15, low_battery_listener goes from
	 * null to true and updates are re-requested with low-battery parameters; at 25 it goes back to
	 * null and normal parameters return.
	 */
	private void initLocationUpdates() {

		double battery_level = Tools.getBatteryLevel();
		boolean request = false;

		if(listener == null) {
			request = true;
		}

		low_battery = battery_level < 20;

		if(low_battery && low_battery_listener == null && listener != null) {
			low_battery_listener = true;
			request = true;
		}

		if(!low_battery && low_battery_listener != null  && listener != null) {
			low_battery_listener = null;
			request = true;
		}

		if(request) {

			Tools.log("LocationService : request : " + low_battery);

			// The old listener is removed before being replaced so that updates are not delivered
			// to two listeners.
			if(listener != null) {
				this.locationManager.removeUpdates(listener);
				listener = null;
			}

			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			listener = new ServiceLocationListener();

			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				// Low battery asks for 480000 ms and 1000 m, otherwise 240000 ms and 200 m; the
				// network request below shares the same listener.
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, (low_battery) ? DELAY * 2 : DELAY, (low_battery) ? 1000 : 200, listener);
			}

			if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, (low_battery) ? DELAY * 2 : DELAY, (low_battery) ? 1000 : 200, listener);
			}
		}

	}


	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public class ServiceLocationListener implements LocationListener {


		@Override
		public void onLocationChanged(Location location) {

			// Fixes arriving while the database is unavailable, locked by this thread or sync is
			// off are dropped without touching the reference fix.
			if(Database.getBdd() == null || Database.getBdd().isDbLockedByCurrentThread()) {return;}
			if(ConfigDb.getInt("sync_is_active", 0, false) == 0) {return;}

			// Battery is re-checked on every fix, so the listener serving this call may be
			// replaced here.
			initLocationUpdates();

			Tools.log("LocationService : " + location.getProvider() + " : Location receive : "	+ location.getLatitude() + ":"	+ location.getLongitude());

			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

			// While GPS is enabled, network fixes are ignored so that only GPS positions are
			// stored.
			if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
				return;
			}

			try {

				boolean location_update = false;

				//Si date plus ancienne, on ignore
				if (previousLocationTime > 0 && location.getTime() <= previousLocationTime) {
					return;
				}

				//Si distance moins de 3m, on ignore
				if(previousBestLocation != null) {
					if (location.distanceTo(previousBestLocation) < 3) {
						return;
					}
				}

				Tools.log("LocationService : " + location.getProvider() + " : Location change : " + location.getLatitude() + ":"	+ location.getLongitude());

				ContentValues data = new ContentValues();
				data.put("loc_lat", location.getLatitude());
				data.put("loc_lng", location.getLongitude());
				data.put("loc_accuracy", location.getAccuracy());
				data.put("loc_date_created", Strings.getCurrentDatetime());

				//Mise à jour de la dernière position si elle est récente et plus précise ou proche
				if (previousBestLocation != null && location.getTime() <= (previousLocationTime + DELAY)) {
					if (last_loc_id > 0 && location.getAccuracy() == 0) {
						location_update = true;
					} else if (last_loc_id > 0 && previousBestLocation.getAccuracy() > location.getAccuracy()) {
						location_update = true;
					} else if (last_loc_id > 0 && location.distanceTo(previousBestLocation) < 200) {
						location_update = true;
					}
				}

				if(location_update) {
					data.put("loc_id", last_loc_id);
					// An update returning -1 falls back to inserting, and the new id becomes the
					// overwrite target.
					if(LocationDb.getInstance().upd_row(data) == -1) {
						last_loc_id = LocationDb.getInstance().add_row(data);
					}
				} else {
					last_loc_id = LocationDb.getInstance().add_row(data);
				}

				// The accepted fix becomes the reference even when it only overwrote a row.
				previousLocationTime = location.getTime();
				previousBestLocation = location;

				/* NOTIFICATION CHECKIN */
				Boolean notif_is_show = false;
				// Proximity is only evaluated for fixes accurate to 50 m or better.
				if (Const.YUTO && ConfigDb.getBoolean("fdv_report_checkin_auto", false) && location.getAccuracy() <= 50) {

					Bundle args = new Bundle();
					args.putString("sort", "nearest");
					args.putInt("limit", 1);

					// Only the single nearest user record is fetched.
					List<FdvContentValues> rows = UsersDb.getInstance().get(args);

					if (rows != null && rows.size() > 0) {

						Location location_curent = new Location("gps");
						location_curent.setLatitude(location.getLatitude());
						location_curent.setLongitude(location.getLongitude());

						Location location_usr = new Location("gps");
						location_usr.setLatitude(rows.get(0).getAsDouble("latitude"));
						location_usr.setLongitude(rows.get(0).getAsDouble("longitude"));

						//Présence à moins de 50m
						if (location_curent.distanceTo(location_usr) < 50) {
							//Notification déjà affichée
							notif_is_show = true;

							// The same user keeps the existing notification and its start time, so
							// presence is measured from first arrival.
							if (ConfigDb.getInt("notif_usr_id", 0) != rows.get(0).getAsInteger("id")) {

								//Suppression de la précédente notification si on change de client cible
								if (ConfigDb.getInt("notif_usr_id", 0) > 0) {
									// Switching target closes the old notification first, which
									// may create a check-in for the previous user.
									hideNotification();
								}

								ConfigDb.set("notif_usr_id", rows.get(0).getAsInteger("id"));
								ConfigDb.set("notif_lat", location.getLatitude());
								ConfigDb.set("notif_lng", location.getLongitude());
								ConfigDb.set("notif_time_start", Strings.getCurrentDatetime());

								ConfigDb.set(
										"notif_id",
										NotificationTools.show(2, ConfigDb.getInt("notif_usr_id", 0),0,0, UsrDisplay.getUsrName(rows.get(0)), ToolsRes.getString(R.string.user_by_you))
								);

							}
						}
					}
				}

				/* HIDE NOTIFICATION */
				if(ConfigDb.getInt("notif_id", 0) > 0 && !notif_is_show){
					// Reached when a notification is stored but this fix did not confirm presence,
					// including fixes over 50 m accurate or with the option off.
					Tools.log("LocationService : hide notif classic");
					hideNotification();
				}

			} catch (Exception err) {
				// State set before the failure, such as the reference fix, is kept.
				Tools.log("Erreur de mise à jour de la position : " + err.getMessage());
			}
		}


		/**
		 * Cache la notification et créer un checkIn si la présence a duré plus de 15 minutes.
		 */
		private void hideNotification() {

			// If auto check-in is off, the notification is hidden and cleared but no check-in is created.
			boolean checkin_auto = ConfigDb.getBoolean("fdv_report_checkin_auto", false);

			NotificationTools.hide(ConfigDb.getInt("notif_id", 0));

			// A check-in needs the option on, a stored start time and over 900000 ms elapsed; a
			// start at 10:00 hidden at 10:16 qualifies.
			long now   = System.currentTimeMillis();

			//Création du checkIn
			if(checkin_auto && !ConfigDb.getString("notif_time_start").equals("") && now - Strings.convertDateEnToJava(ConfigDb.getString("notif_time_start", "")).getTime() > 15 * 60 * 1000) {

				FdvContentValues record_usr = UsersDb.getInstance().get_single(ConfigDb.getInt("notif_usr_id", 0));

				ContentValues data = new ContentValues();
				data.put("rck_usr_id", record_usr.getAsInteger("id"));
				data.put("rck_author_id", Authenticator.getUserId());
				data.put("rck_date_start", ConfigDb.getString("notif_time_start"));
				data.put("rck_date_end", Strings.getCurrentDatetime());
				data.put("rck_latitude", ConfigDb.getDouble("notif_lat", 0.0));
				data.put("rck_longitude", ConfigDb.getDouble("notif_lng", 0.0));
				data.put("rck_confirmed", 0);
				data.put("rck_date_created", Strings.getCurrentDatetime());

				// The follow-up notification carries the new check-in row id and asks the user to
				// confirm the unconfirmed visit.
				NotificationTools.show(
						112,
						CheckInDb.getInstance().add_row(data),
						0, 0,
						ToolsRes.getString(R.string.check_in),
						ToolsRes.getString(R.string.rck_visit_him) + " " +UsrDisplay.getUsrName(record_usr)+" ?"
				);
			}

			//Nettoyage
			ConfigDb.set("notif_lat", 0);
			// Every notification key is reset so the next arrival starts a fresh presence period.
			ConfigDb.set("notif_lng", 0);
			ConfigDb.set("notif_id", 0);
			ConfigDb.set("notif_usr_id", 0);
			ConfigDb.set("notif_time_start", "");
		}


		/**
		 * Provider changes are ignored; registration is only revisited on the next fix or start
		 * command.
		 */
		@Override
		public void onProviderDisabled(String provider) {
		}


		@Override
		public void onProviderEnabled(String provider) {
		}


		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}
	}
}
