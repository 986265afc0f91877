/*
 * Static helpers for the active network. getNetworkState sorts it into three values,
 * isNetworkConnected reduces them to a boolean, and askEnableNetworkDialog offers the wireless
 * settings screen.
 */
package com.callavex.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

public class NetworkUtils {

	public static final int NETWORK_NONE = 0;
	public static final int NETWORK_MOBILE = 1;
	public static final int NETWORK_WIFI = 2;

	public static boolean isNetworkConnected(Context context) {
		return getNetworkState(context) != NETWORK_NONE;
	}

	/** 0 with no connection, 1 on a mobile (metered) link, 2 on Wi-Fi or another unmetered link. */
	public static int getNetworkState(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network, or one that is not yet connected, counts as NETWORK_NONE.
		if (info == null || !info.isConnected()) {
			return NETWORK_NONE;
		}
		// Every connected type other than TYPE_MOBILE, Ethernet for example, is reported as
		// NETWORK_WIFI.
		return info.getType() == ConnectivityManager.TYPE_MOBILE ? NETWORK_MOBILE : NETWORK_WIFI;
	}

	/** Asks the user to turn the network on; yes opens the system's network settings. */
	public static void askEnableNetworkDialog(final Activity activity, String message, String yesLabel, String noLabel) {
		new AlertDialog.Builder(activity)
				.setMessage(message)
				.setPositiveButton(yesLabel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
					}
				})
				.setNegativeButton(noLabel, null)
				.show();
	}
}
