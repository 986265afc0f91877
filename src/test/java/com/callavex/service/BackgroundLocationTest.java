/*
 * Robolectric tests of background location. One test follows a start intent from
 * BackgroundLocationReceiver to BackgroundLocationService, then a simulated GPS fix into
 * LocationDataStorage. The other checks that boot does not start the service when the
 * runningInBackground preference is false. Robolectric records a started service instead of
 * running it, so the first test builds the service itself from the recorded intent.
 */
package com.callavex.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.callavex.datastorage.LocationDataStorage;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackgroundLocationTest {

	@Test public void pointsFromTheStartedServiceLandInLocationDataStorage() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// The receiver is called directly; the service start it makes is read back from the shadow
		// application.
		new BackgroundLocationReceiver().onReceive(app, new Intent(BackgroundLocationReceiver.ACTION_START_BACKGROUND_LOCATION_RECEIVER));

		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(BackgroundLocationService.class.getName(), started.getComponent().getClassName());
		// Runs create and then a start command with the recorded intent, as the system would.
		Robolectric.buildService(BackgroundLocationService.class, started).create().startCommand(0, 1);

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(-23.55);
		fix.setLongitude(-46.63);
		fix.setTime(1500000000000L);
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).simulateLocation(fix);
		// Idling the main looper runs the posted location callbacks before storage is queried.
		shadowOf(Looper.getMainLooper()).idle();

		LocationDataStorage storage = new LocationDataStorage(app);
		// The query window is ten seconds on each side of the fix time: 1499999990000 to
		// 1500000010000.
		JSONArray points = storage.getLocationsArray(1499999990000L, 1500000010000L);
		assertEquals(1, points.length());
		assertEquals(-23.55, points.getJSONObject(0).getDouble("latitude"), 1e-9);
		// The fix is expected to be the first row, id 1.
		Cursor point = storage.getDataById(1);
		assertTrue(point.moveToFirst());
		assertEquals(-46.63, point.getDouble(point.getColumnIndex(LocationDataStorage.LOCATION_DATA_COLUMN_LONGITUDE)), 1e-9);
		point.close();
	}

	@Test public void bootLeavesTheServiceOffWhenTheUserTurnedRunningInBackgroundOff() {
		Application app = RuntimeEnvironment.getApplication();
		// commit writes the preference synchronously, before the receiver reads it.
		app.getSharedPreferences("com.callavex.main", Context.MODE_PRIVATE).edit().putBoolean("runningInBackground", false).commit();
		new BackgroundLocationReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

		// Null means no service start was recorded.
		assertNull(shadowOf(app).getNextStartedService());
	}
}
