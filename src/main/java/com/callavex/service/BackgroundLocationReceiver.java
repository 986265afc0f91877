/*
 * Starts BackgroundLocationService when the device finishes booting, when location providers
 * change, or when the app broadcasts its own start action, unless a saved preference has turned
 * background running off. The flag is read from the app's private preferences on each broadcast.
 */
package com.callavex.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class BackgroundLocationReceiver extends BroadcastReceiver
{
	public static final String TAG = "BackLocationReceiver";
	private SharedPreferences mPrefs;
	public static final String ACTION_START_BACKGROUND_LOCATION_RECEIVER = "com.callavex.main.ACTION_START_BACKGROUND_LOCATION_RECEIVER";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		boolean mUpdatesRequested;
		// Each listed string acts as a regular expression that must match the whole action.
		if (intent.getAction().matches("android.intent.action.BOOT_COMPLETED") || intent.getAction().matches("android.location.PROVIDERS_CHANGED") || intent.getAction().matches(ACTION_START_BACKGROUND_LOCATION_RECEIVER))
		{
			mPrefs = context.getSharedPreferences("com.callavex.main", Context.MODE_PRIVATE);

			// The service starts unless the user has turned running in background off.
			mUpdatesRequested = true;
			// With no stored key the service starts, so only a saved false stops it.
			if (mPrefs.contains("runningInBackground"))
			{
				mUpdatesRequested = mPrefs.getBoolean("runningInBackground", false);
			}

			if (mUpdatesRequested)
			{
				Intent serviceIntent = new Intent();
				ComponentName comp = new ComponentName(context.getPackageName(), BackgroundLocationService.class.getName());
				// Start the service by explicitly specifying the component using an intent
				ComponentName service = context.startService(serviceIntent.setComponent(comp));
				// startService returns null when no matching service is found.
				if (service == null)
				{
					Log.e(TAG, "Could not start service " + comp.toString());
				}
			}
		}
		else
		{
			// No service is started for other actions.
			Log.e(TAG, "Received unexpected intent " + intent.toString());
		}

	}
}
