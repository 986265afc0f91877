/*
 * Receives location broadcasts; when the intent carries a LocationResult it keeps the latest one
 * in a field and logs it, and ignores intents without one.
 */
package com.callavex.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.LocationResult;

public class LocationReceiver extends BroadcastReceiver {

	private LocationResult mLocationResult;
	
	private String TAG = getClass().getSimpleName();

	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		
		if (LocationResult.hasResult(intent)) 
		{
			mLocationResult = LocationResult.extractResult(intent);
			
			
			Log.i(TAG, "Location Received: " + mLocationResult.toString());
		}
		
	}

}
