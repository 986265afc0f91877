/*
 * Checks how MainActivity starts and how it is left. The first screen is chosen from what
 * InfoStorage holds, the screen still pauses and exits when Google Play services report missing,
 * and a running notification is posted on leaving with Home. Each test gets its own BackendServer
 * for Start.launch, and the Dongle device shadow applies to the whole class.
 */
package com.callavex.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.callavex.datastorage.InfoStorage;
import com.callavex.host.BackendServer;
import com.callavex.host.Dongle;
import com.callavex.host.Start;
import com.callavex.utils.Consts.AppState;
import com.callavex.utils.FinalizeActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Dongle.Device.class)
public class StartTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private BackendServer backend;

	@Before public void startBackend() throws Exception {
		backend = new BackendServer(0);
	}

	@After public void stopBackend() {
		backend.stop();
	}

	@Test public void firstRunShowsUserInfoAfterTheSplash() {
		MainActivity activity = Start.launch(backend);
		// With nothing stored the app stops on user info, and the welcome text is among the
		// visible texts.
		assertEquals(AppState.STATE_SCREEN_USER_INFO, StateManagement.getAppState());
		assertTrue(Start.visibleTexts(activity.getWindow().getDecorView()).contains("Welcome!"));
	}

	/**
	 * Stored data builds up over three launches, and each one opens a later screen. User details
	 * give the tutorial; adding a finished first connection gives vehicle info; adding a vehicle
	 * with label and model gives home.
	 */
	@Test public void storedStateChoosesTheFirstScreen() throws Exception {
		InfoStorage.setUserName("Ana Souza", context);
		InfoStorage.setUserPhone("11987654321", context);
		InfoStorage.setUserEmail("ana@example.com", context);
		Start.launch(backend);
		assertEquals(AppState.STATE_SCREEN_TUTORIAL, StateManagement.getAppState());

		InfoStorage.setDeviceInitialConnectionOk(true, context);
		Start.launch(backend);
		assertEquals(AppState.STATE_SCREEN_VEHICLE_INFO, StateManagement.getAppState());

		InfoStorage.saveVehicleInfo(new JSONObject().put("label", "FIAT").put("model", "UNO"), context);
		Start.launch(backend);
		assertEquals(AppState.STATE_SCREEN_HOME, StateManagement.getAppState());
	}

	/** Google Play services missing from the phone. */
	@Implements(GooglePlayServicesUtil.class)
	public static class MissingPlayServices {
		/**
		 * Every availability check made through this shadow answers SERVICE_MISSING.
		 */
		@Implementation protected static int isGooglePlayServicesAvailable(Context context) {
			return ConnectionResult.SERVICE_MISSING;
		}
	}

	/**
	 * The gms package is listed as instrumented so that the shadow replaces its static method.
	 */
	@Test @Config(shadows = MissingPlayServices.class, instrumentedPackages = "com.google.android.gms.common")
	public void withoutPlayServicesTheScreenStillPausesAndBackLeaves() {
		// Built directly rather than through Start.launch, so no backend takes part.
		ActivityController<MainActivity> started = Robolectric.buildActivity(MainActivity.class).setup();
		started.pause();
		started.get().onBackPressed();
		assertTrue(started.get().isFinishing());
	}

	@Test public void leavingWithHomePostsTheRunningNotificationThatDismissCloses() {
		MainActivity activity = Start.launch(backend);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Called directly, standing in for the user pressing Home.
		activity.onUserLeaveHint();
		assertEquals("without a connected device nothing is posted", 0, shadowOf(manager).size());

		InfoStorage.setIsDeviceConnected(context, true);
		activity.onUserLeaveHint();
		// The first action on the posted notification is the dismiss action.
		Notification running = shadowOf(manager).getAllNotifications().get(0);
		assertEquals(context.getString(R.string.main_dismiss), running.actions[0].title.toString());

		// The dismiss action's saved intent starts FinalizeActivity. Running that activity through
		// to destroy must cancel the notification and also finish the main activity.
		Robolectric.buildActivity(FinalizeActivity.class, shadowOf(running.actions[0].actionIntent).getSavedIntent()).setup().destroy();
		assertEquals(0, shadowOf(manager).size());
		assertTrue(activity.isFinishing());
	}
}
