/*
 * Handles GCM pushes on the IntentService worker thread. Only regular data messages with non-empty
 * extras are parsed; send-error and deleted messages fall through with no action. Parsing branches
 * on the "notification_type" extra. An "UPDATE" with action "update" asks ServerCommunication to
 * fetch a resource. A "GENERAL_NOTIFICATION" records the receipt, stores the notification as one
 * JSON object and sets the text to show. A system notification is posted only when that text is
 * non-empty and vehicle info is stored, and the wake lock taken by GcmBroadcastReceiver is
 * released at the end of onHandleIntent.
 */
package com.callavex.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.callavex.datastorage.DataStorage;
import com.callavex.datastorage.InfoStorage;
import com.callavex.main.MainActivity;
import com.callavex.network.ServerCommunication;
import com.callavex.utils.Consts;
import com.callavex.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 */
public class GcmIntentService extends IntentService
{
	public static final int NOTIFICATION_ID = 1;
	 NotificationCompat.Builder builder;
	/**
	 * Looked up again on every sendNotification call, so it holds nothing between intents.
	 */
	private NotificationManager mNotificationManager;

	public GcmIntentService() 
	{
		// The string is the name IntentService gives its worker thread.
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty()) 
		{  // has effect of unparcelling Bundle
			/*
			 * Filter messages based on message type. Only regular messages
			 * are handled.
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) 
			{

			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) 
			{

			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) 
			{
				// Only MESSAGE_TYPE_MESSAGE reaches parsing, and only when the extras are not
				// empty.
				parseNotification(extras);
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}


	/**
	 * msg starts empty and only the GENERAL_NOTIFICATION branch sets it, so an UPDATE push never
	 * shows anything to the user. pushNotificationType becomes the notification id: 0 by default,
	 * 1 for general notifications.
	 */
	private void parseNotification(Bundle extras)
	{
		Intent intent;
		//  TEXTS
		//  ======
		String msg = "";
		String title = "Callavex";
		int pushNotificationType = 0;

		intent = new Intent(this, MainActivity.class);
		// With SINGLE_TOP, a MainActivity already on top of its task gets this intent through
		// onNewIntent instead of a new instance being created.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// ====================================================
		// PUSH NOTIFICATION TYPE
		if (extras.containsKey("notification_type"))
		{
			String type = extras.getString("notification_type");

			// ========================================================================================================
			// UPDATE
			if (type.equals("UPDATE"))
			{
				ServerCommunication sc;
				String area;
				String subarea;
				String action;
				String resource;

				area = extras.getString("area");
				subarea = extras.getString("subarea");
				action = extras.getString("action");
				resource = extras.getString("resource");


				// Only the action "update" triggers a fetch; any other action in an UPDATE push is
				// ignored.
				if (action.equals("update"))
				{
					sc = new ServerCommunication(getApplicationContext());
					sc.getResourceFromServer(resource, subarea, false);
				}
			}

			//=======================================================================
			//GENERAL NOTIFICATION
			else if (type.equals("GENERAL_NOTIFICATION"))
			{
				// GENERAL NOTIFICATION TYPE
				pushNotificationType = 1;

				// ---- BUNDLE
				String notificationCode;
				String textBrief;
				String title_str;
				String textTop;
				String textBottom;
				String canShare;

				notificationCode = extras.getString("notification_code");
				textBrief = extras.getString("text_brief");
				title_str = extras.getString("title");
				textTop = extras.getString("text_top");
				textBottom = extras.getString("text_bottom");
				canShare = extras.getString("can_share");

				// The receipt is tracked with the push's code before anything is stored or shown.
				DataStorage.storeTrackActions(Consts.Action.RECEIVE_PUSH_GENERAL_NOTIFICATIONS, notificationCode);

				msg = textBrief;
				title = title_str;
				// These extras let MainActivity recognise that it was opened from a general
				// notification and which type it was.
				intent.putExtra("PUSH_EXTRA_HAS_PUSH", true);
				intent.putExtra("PUSH_EXTRA_NOTIFICATION_TYPE", type);

				// Boolean has Push - Set to True
				InfoStorage.setIsGeneralNotificationPresent(true, getApplicationContext());

				// ================
				// STORE DATA IN ONLY ONE INTERFACE
				JSONObject generaNotification = new JSONObject();
				try
				{
					generaNotification.put("notification_code", notificationCode);
					generaNotification.put("text_brief", textBrief);
					generaNotification.put("title", title_str);
					generaNotification.put("text_top", textTop);
					generaNotification.put("text_bottom", textBottom);
					// can_share is stored as a boolean that is true only for the exact string
					// "true"; "TRUE" or "1" become false.
					generaNotification.put("can_share", canShare.equals("true"));

				}
				catch (JSONException e)
				{
					// A JSONException is only printed, and the object is still saved with whatever
					// fields were added before it.
					e.printStackTrace();
				}

				// All fields go into a single stored JSON object, so each new general notification
				// replaces the one saved before.
				InfoStorage.saveGeneralNotification(generaNotification, getApplicationContext());


			}
		}

		// Send Notification
		if (!msg.equals(""))
		{
			// Intent
			final PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

			// Send
			sendNotification(title, msg, pushNotificationType, contentIntent);
		}

	}

	/**
	 * notificationID is the type chosen in parseNotification, so a second general push replaces
	 * the first on screen. contentIntent was created with FLAG_CANCEL_CURRENT and request code 0,
	 * which cancels any earlier PendingIntent matching it, so only the newest extras reach
	 * MainActivity.
	 */
	private void sendNotification(String tile, String message, int notificationID, PendingIntent contentIntent)
	{
	    
		// Verifica se o usuario esta logado
		Boolean isUserLogged = false;
		// A non-null stored vehicle info counts as a logged-in user. Without it the notification
		// is dropped, but data stored by parseNotification stays stored.
		if ( InfoStorage.loadVehicleInfo(getApplicationContext()) != null )
		{
			isUserLogged = true;
		}
		
		// So exibir no caso do veiculo estar cadastrado
		if (isUserLogged)
		{
			mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

			// The collapsed view shows the message as content text, and BigTextStyle shows it in
			// full when expanded. Auto-cancel removes the notification once it is tapped.
			NotificationCompat.Builder mBuilder =  new NotificationCompat.Builder(this)
			.setSmallIcon(Utils.getNotificationIcon())
			.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
			.setContentTitle(tile)
			.setAutoCancel(true)
			.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
			.setContentText(message);

			// Intent
			mBuilder.setContentIntent(contentIntent);
			mNotificationManager.notify(notificationID, mBuilder.build());
		}


	}


}
