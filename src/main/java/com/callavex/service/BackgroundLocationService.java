/*
 * Runs as a started Android service that subscribes to GPS fixes and stores each one in
 * LocationDataStorage with its time, position, altitude, speed, bearing and accuracy. The storage
 * and the subscription are created together on the first onStartCommand, and are released in
 * onDestroy. Binding is not supported.
 */
package com.callavex.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.callavex.datastorage.LocationDataStorage;

/**
 * Collects GPS points in the background and stores each in LocationDataStorage, from where
 * DataStorage attaches them to the historical data.
 */
public class BackgroundLocationService extends Service implements LocationListener {

	private static final String TAG = "BackLocationService";
	/**
	 * Together with a distance of 0, the provider is asked for a fix at most about once every 5000
	 * ms, whether or not the device has moved.
	 */
	private static final long MIN_TIME_MS = 5000;
	private static final float MIN_DISTANCE_M = 0;

	private LocationManager mLocationManager;
	private LocationDataStorage mLocationDataStorage;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Started again on every resume of the app; updates are requested only once.
		if (mLocationManager == null) {
			mLocationDataStorage = new LocationDataStorage(this);
			mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			try {
				// A SecurityException means location permission is missing, and an
				// IllegalArgumentException means the GPS provider does not exist. Either way the
				// service keeps running without updates.
				mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_MS, MIN_DISTANCE_M, this);
			} catch (SecurityException | IllegalArgumentException e) {
				Log.e(TAG, "Location updates not available: " + e);
			}
		}
		// START_STICKY asks Android to recreate the service after it has been killed.
		return START_STICKY;
	}

	@Override
	public void onLocationChanged(Location location) {
		// mLocationDataStorage is assigned just before the subscription, so it is set whenever a
		// fix can arrive.
		mLocationDataStorage.insertLocationPoint(location.getTime(), location.getLatitude(), location.getLongitude(),
				location.getAltitude(), location.getSpeed(), location.getBearing(), location.getAccuracy());
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onDestroy() {
		if (mLocationManager != null) {
			// The guard covers a service destroyed before onStartCommand ever ran.
			mLocationManager.removeUpdates(this);
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
