/*
 * Starts ConnectionHandlingService on every broadcast it receives, whatever the action, since the
 * intent's action is never checked.
 */
package com.callavex.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ConnectionHandlingReceiver extends BroadcastReceiver
{

	public static final String ACTION_REFRESH_SERVICE = "com.callavex.main.ACTION_REFRESH_SERVICE";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		final Intent startIntent = new Intent(context, ConnectionHandlingService.class);
		context.startService(startIntent);
	}

}
