/*
 * Provides a notification action that opens an activity which closes itself at once. When it is
 * destroyed, it cancels the notification whose id it received and tries to finish the main screen
 * too.
 */
package com.callavex.utils;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.callavex.main.MainActivity;

public class FinalizeActivity extends Activity {
	
	public static final String NOTIFICATION_ID = "NOTIFICATION_ID";

	private NotificationManager mNotificationManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}

    public static PendingIntent getDismissIntent(int notificationId, Context context) {

        Intent intent = new Intent(context, FinalizeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(NOTIFICATION_ID, notificationId);
        // All dismiss intents use request code 0 and FLAG_CANCEL_CURRENT, so building a new one
        // cancels the previously issued one.
        PendingIntent dismissIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        return dismissIntent;

    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		// The id comes from the extra set in getDismissIntent, defaulting to 0 when it is missing.
		mNotificationManager.cancel(getIntent().getIntExtra(NOTIFICATION_ID, 0));
		
		try{
			// Any exception is swallowed, so a missing main screen does not stop the teardown.
			MainActivity.mThisActivity.finish();
		}catch(Exception dontcare){}
		
	}

}
