/*
 * Shows the failures and pollutants detail fragments on a bare FragmentActivity. Their data is
 * stored through InfoStorage beforehand, and each test then checks the texts and text colours they
 * render.
 */
package com.callavex.main;

import static org.junit.Assert.*;

import android.app.Application;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.callavex.datastorage.InfoStorage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CarStatusDetailsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private FragmentActivity show(Fragment fragment) {
		FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
		// commitNow attaches the fragment synchronously, so its views can be found as soon as show
		// returns.
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		return activity;
	}

	private String text(FragmentActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test public void failuresShowTheStoredCodesInRed() throws Exception {
		// Two stored codes give the count "2", and the list joins them with a newline.
		InfoStorage.setVehicleDtcs(new JSONArray("[\"P0420\",\"P0300\"]"), app);
		InfoStorage.setVehicleTimeOfLastDtc(1500000000000L, app);

		FragmentActivity activity = show(new FailuresInfoDetailsFragment());

		assertEquals("2", text(activity, R.id.failuresInfoDetailsTvNumber));
		assertEquals("P0420\nP0300", text(activity, R.id.failuresInfoDetailsTvDtcsValue));
		// Only the month and the separator are checked, which stay the same for this instant in
		// any time zone.
		assertTrue(text(activity, R.id.failuresInfoDetailsTvLastDtcValue).contains("/07, "));
		assertEquals(app.getResources().getColor(R.color.callavex_v2_default_red_dark),
				((TextView) activity.findViewById(R.id.failuresInfoDetailsTvNumber)).getCurrentTextColor());
	}

	@Test public void pollutantsLevelPicksTheTangerineState() throws Exception {
		// A level of 85 is expected to pick the tangerine colour rather than green or red.
		InfoStorage.saveCarStatusPoluentsInfo(new JSONObject("{\"level\":85,\"score\":\"C\"}"), app);

		FragmentActivity activity = show(new PoluentsInfoDetailsFragment());

		assertEquals("C", text(activity, R.id.poluentsInfoDetailsTvScore));
		// The level is shown as a whole-number percentage.
		assertEquals("85%", text(activity, R.id.poluentsInfoDetailsTvLevelValue));
		assertEquals(app.getResources().getColor(R.color.callavex_v2_default_tangerine_dark),
				((TextView) activity.findViewById(R.id.poluentsInfoDetailsTvLevelValue)).getCurrentTextColor());
	}
}
