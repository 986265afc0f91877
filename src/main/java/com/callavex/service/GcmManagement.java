/*
 * Checks that Google Play services are usable and makes sure the server has this device's GCM
 * registration ID. isGcmOk runs checkPlayServices first. If services are available it either
 * registers in the background, when no ID is stored, or resends the stored ID. checkPlayServices
 * shows a resolution dialog for recoverable errors and finishes the parent activity otherwise. The
 * context and activity are static and overwritten by each constructor call, so every instance uses
 * the ones passed most recently.
 */
package com.callavex.service;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.callavex.datastorage.InfoStorage;
import com.callavex.network.ServerCommunication;

import java.io.IOException;

public class GcmManagement
{
	//  CONSTANTS
	//  =========
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	//  OBJECTS
	//  =======
	private String SENDER_ID = "YOUR_GCM_SENDER_ID";
	/**
	 * Set in isGcmOk and fetched again inside the background task if still null.
	 */
	private GoogleCloudMessaging googleCloudMessager;

	/**
	 * Written on the AsyncTask thread once registration succeeds.
	 */
	private String registrationID; 

	private static Context mContext;
	private static Activity mParentActivity;


	// ------------------------------------------------------------
	// Constructor
	// ------------------------------------------------------------
	public GcmManagement(Context context, Activity parentActivity)
	{
		mContext = context;
		mParentActivity = parentActivity;
	}

	// ------------------------------------------------------------
	// isGcmOK(): Checks if the GCM is ok so we can get a
	// registrationID. Otherwise, this is a custom device
	// that can't be used
	// ------------------------------------------------------------
	public boolean isGcmOk()
	{
		boolean isGcmOK = false;

		if (checkPlayServices())
		{
			googleCloudMessager = GoogleCloudMessaging.getInstance(mContext);
			registrationID = InfoStorage.getRegistrationId(mContext);

			// An empty stored ID means the device was never registered or its last registration
			// failed.
			if (registrationID.isEmpty())
			{
				registerInBackground();
			}
			else 
			{
				ServerCommunication sv = new ServerCommunication(mContext);
				sv.sendRegistrationID(registrationID);
			}	
			// Returns true as soon as Play services are available, before the background
			// registration has finished, and even if it later fails.
			isGcmOK = true;
		}

		return isGcmOK;
	}

	// ------------------------------------------------------------
	// checkPlayServices()
	// ------------------------------------------------------------
	public boolean checkPlayServices()
	{
		boolean gcmOk = true;

		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
		if (resultCode != ConnectionResult.SUCCESS)
		{
			gcmOk = false;
			// For a recoverable error the dialog's result reaches the parent activity with request
			// code 9000; for any other error the activity is closed. Both cases return false.
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) 
			{
				GooglePlayServicesUtil.getErrorDialog(resultCode, mParentActivity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			}
			else 
			{
				mParentActivity.finish();
			}
		}
		return gcmOk;
	}

	// ------------------------------------------------------------
	// registerInBackground(): Registers the application with GCM
	// servers asynchronously.
	//
	// Stores the registration ID through InfoStorage and sends it to the server.
	// ------------------------------------------------------------
	private void registerInBackground() 
	{
		// Registration blocks on network I/O, so it runs on an AsyncTask thread rather than the
		// caller's thread.
		new AsyncTask<Void, Void, String>() 
		{
			@Override
			protected String doInBackground(Void... params) 
			{
				String msg = "";
				try 
				{
					if (googleCloudMessager == null) 
					{
						googleCloudMessager = GoogleCloudMessaging.getInstance(mContext);
					}
					// On IOException nothing is stored or sent, so the next isGcmOk call tries
					// registering again.
					registrationID = googleCloudMessager.register(SENDER_ID);

					msg = "Device registered, registration ID=" + registrationID;

					// Save the regid - no need to register again.
					InfoStorage.setRegistrationID(registrationID, mContext);
					// The ID is saved before it is sent, so later isGcmOk calls take the resend
					// branch instead of registering again.
					new ServerCommunication(mContext).sendRegistrationID(registrationID);

				} catch (IOException ex) 
				{
					
				}
				// The message goes to onPostExecute, which does nothing with it.
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) 
			{
			
			} 

		}.execute	(null, null, null);
	}

}
