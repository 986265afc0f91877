/*
 * Drives MainActivity end to end under Robolectric, starting from a finished setup whose user and
 * vehicle already exist on a local BackendServer. Tests reach screens by clicking, feed data
 * through simulated pushes or the Dongle shadow, and check texts, app states and what the server
 * received. endProcess resets the static connection state of ConnectionHandlingService and the
 * chat conversation before and after each test, because all tests share one JVM. push and
 * connectDongle run the services the app asked to start by hand, because Robolectric only records
 * service starts.
 */
package com.callavex.main;

import static com.callavex.utils.Consts.AppState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.callavex.datastorage.InfoStorage;
import com.callavex.host.BackendServer;
import com.callavex.host.Dongle;
import com.callavex.host.Start;
import com.callavex.network.DataSynchronization;
import com.callavex.network.ServerCommunication;
import com.callavex.obd.OBDDeviceChatService;
import com.callavex.service.ConnectionHandlingService;
import com.callavex.service.GcmIntentService;
import com.callavex.service.ManualDataSynchronizationService;

import io.smooch.core.Message;
import io.smooch.core.Smooch;
import io.smooch.ui.ConversationActivity;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The main screens on the whole app, from Home on, against the replacement backend and the dongle. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Dongle.Device.class)
public class MainScreensTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private BackendServer server;
	private MainActivity activity;

	/** A finished setup stored as the setup screens store it (user, device, vehicle), then the app started on it. */
	@Before public void startOnHome() throws Exception {
		// This also runs first, so leftovers from a test that failed before its @After cannot leak
		// into this one.
		endProcess();
		server = new BackendServer(0);
		// The property has to be set before the first ServerCommunication call below, so that
		// every request goes to this test's server.
		System.setProperty("callavex.server", server.url());
		assertTrue(new ServerCommunication(app).createUser("Ana Souza", "11987654321", "ana@example.com", "SP", true));
		InfoStorage.setUserName("Ana Souza", app);
		InfoStorage.setUserPhone("11987654321", app);
		InfoStorage.setUserEmail("ana@example.com", app);
		// The chat is set up here because the Home badge and the assistant button read Smooch's
		// conversation.
		CallavexApplication.setupSmooch(app, app);
		InfoStorage.setDeviceMACAddress(Start.DONGLE_ADDRESS, app);
		InfoStorage.setDeviceInitialConnectionOk(true, app);
		InfoStorage.setCurrentVehicleCode("VC1", app);
		InfoStorage.saveVehicleInfo(new JSONObject("{label:FIAT,model:Uno,year:2012,plate:ABC1234,motor:'1.0',gears:5,"
				+ "fuel_type:GAS,mode:MANUAL,km_base:12000,km_oil:15000}"), app);
		// This is the first of the two /vehicle/VC1 requests the settings test expects; the second
		// is the edit.
		new ServerCommunication(app).createVehicle();
		activity = Start.launch(server);
	}

	@After public void stopServer() {
		server.stop();
		endProcess();
	}

	/** One JVM runs all tests, where the app's static connection and chat would outlive it: end them as the process would. */
	private static void endProcess() {
		Class<?> service = ConnectionHandlingService.class;
		// The fields are looked up by name at run time, so renaming them in
		// ConnectionHandlingService breaks this only when the tests run.
		OBDDeviceChatService chatter = ReflectionHelpers.getStaticField(service, "mOBDDeviceChatter");
		DataSynchronization sync = ReflectionHelpers.getStaticField(service, "mDataSynchronizer");
		Handler checker = ReflectionHelpers.getStaticField(service, "mConnectionCheckerHandler");
		// Each object is torn down only if a previous test created it.
		if (chatter != null) chatter.destroy();
		if (sync != null) sync.destroy();
		if (checker != null) checker.getLooper().quit();
		// The references are nulled and the flags cleared so that the next start builds the
		// connection objects again.
		for (String field : "mOBDDeviceChatter mDataSynchronizer mConnectionCheckerHandler".split(" ")) ReflectionHelpers.setStaticField(service, field, null);
		for (String flag : "mIsDeviceConnected mIsCheckingConnection".split(" ")) ReflectionHelpers.setStaticField(service, flag, false);
		ReflectionHelpers.setStaticField(Smooch.class, "conversation", null); // the local chat goes with it
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static Object state() {
		// The state is returned as Object, so assertEquals compares it with the imported state
		// constants whatever their type.
		return StateManagement.getAppState();
	}

	private void type(int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private int shown(int id) {
		return activity.findViewById(id).getVisibility();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		// Every click is followed by the same Start.settle(300), so callers check the screen only
		// after it.
		Start.settle(300);
	}

	/** The last start of this service that the app asked Android for. */
	private Intent started(Class<?> type) {
		Intent last = null;
		// The whole queue of started services is drained and the last match is kept. Starts read
		// here are consumed, so a later call sees only newer ones.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			if (intent.getComponent().getClassName().equals(type.getName())) last = intent;
		}
		// The check fails if the app never asked for the service.
		assertNotNull(type + " not started", last);
		return last;
	}

	/** Pushes the resource's URL as the backend does (putting the resource on the server first, if given). */
	private void push(String subarea, String path, JSONObject resource, Function<Context, JSONObject> slot) {
		// A null resource means the server already answers the path itself, as with the day built
		// from posted trips.
		if (resource != null) server.publish(path, resource);
		// setPackage keeps the broadcast inside the app, where GcmBroadcastReceiver turns it into
		// a GcmIntentService start.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.putExtra("notification_type", "UPDATE").putExtra("action", "update").putExtra("subarea", subarea)
				.putExtra("resource", server.url() + path));
		Start.settle(100);
		// The service is run with exactly the intent the app started it with.
		Robolectric.buildService(GcmIntentService.class, started(GcmIntentService.class)).create().startCommand(0, 1);
		// The push counts as handled once the given InfoStorage loader returns something.
		Dongle.await(() -> slot.apply(app) != null);
	}

	/** The user leaves the app and comes back: the connection service it starts then links the dongle. */
	private Dongle connectDongle() {
		// The dongle is plugged in before the resume, so it is there when the connection service
		// looks for it.
		Dongle dongle = Dongle.plugIn(Start.DONGLE_ADDRESS);
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
		// The connection service is run with the intent the resume started it with.
		Robolectric.buildService(ConnectionHandlingService.class, started(ConnectionHandlingService.class)).create().startCommand(0, 1);
		Dongle.await(() -> dongle.requests.size() >= 2); // the VIN, then the login
		return dongle;
	}

	private View dialog(String tag) {
		// This throws a NullPointerException when no dialog with that tag is showing.
		return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getView();
	}

	@Test public void homeShowsStatusPushBadgesNavigatesAndAsksPermissions() throws Exception {
		assertEquals(STATE_SCREEN_HOME, state());
		// Before the dongle connects, the Dynamics label carries the offline mark.
		assertEquals("Dynamics (offline)", text(R.id.homeTvDynamics));
		String location = Manifest.permission.ACCESS_FINE_LOCATION, storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		// The three permissions are asked for together, in this order.
		assertEquals(Arrays.asList(location, storage, Manifest.permission.WRITE_CONTACTS), Arrays.asList(asked.requestedPermissions));
		shadowOf(app).grantPermissions(location);
		// 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED. After location is granted, only
		// storage is asked for again, and contacts are not.
		activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {0, -1, -1});
		assertArrayEquals(new String[] {storage}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

		Dongle dongle = connectDongle();
		// The offline mark goes once the dongle is linked.
		Dongle.await(() -> text(R.id.homeTvDynamics).equals("Dynamics"));
		dongle.endTrip(0.7); // a trip summary waits to be sent
		// These values are checked after the navigation loop: grade 0.87 shows as "8.7", and
		// weekly_cost 42.5 shows as "R$ 42.50".
		push("home", "/home/1", new JSONObject("{grade:0.87,date:'2024-05-06T10:00:00',weekly_cost:42.5,score:120}"), InfoStorage::loadHomeInfo);
		// One unread message gives the chat badge "1".
		Smooch.getConversation().receiveMessage(new Message("Hi, I am your assistant"));
		int[] buttons = {R.id.homeIbNavReport, R.id.homeIbNavStats, R.id.homeIbNavCarStatus, R.id.homeIbNavDynamics, R.id.homeIbNavSettings};
		String[] titles = {"REPORT", "STATS", "CAR STATUS", "DYNAMICS", "SETTINGS"};
		// Each nav button opens its screen with the matching title, and back returns to Home
		// before the next button.
		for (int i = 0; i < buttons.length; i++) {
			click(buttons[i]);
			assertEquals(titles[i], text(R.id.mainTvTitle));
			click(R.id.mainIbGoBack);
		}
		assertEquals("8.7", text(R.id.homeTvGrade));
		assertEquals("R$ 42.50", text(R.id.homeTvWeeklyCost));
		assertEquals("1", text(R.id.homeTvChatMessages));
		// The update indicator stays visible because the trip summary from endTrip has not been
		// sent.
		assertEquals(View.VISIBLE, shown(R.id.mainTvUpdates));
		click(R.id.homeIbNavAssistant);
		// The assistant button opens the chat's ConversationActivity.
		assertEquals(ConversationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test public void dynamicsShowsTheDonglesLiveData() throws Exception {
		click(R.id.homeIbNavDynamics);
		// The connecting view shows until the dongle is linked.
		assertEquals(View.VISIBLE, shown(R.id.dynamicsContainerConnectingToDevice));
		Dongle dongle = connectDongle();
		dongle.readings.put(Dongle.SPEED, 80);
		dongle.readings.put(Dongle.RPM, 2500);
		dongle.readings.put(Dongle.ENGINE_TEMPERATURE, 90);
		dongle.mileage = 12345;
		// One real-time packet carries the readings and the mileage set above.
		dongle.sendRealTime();

		// Mileage 12345 is shown in thousands with one decimal, as "12.3".
		Dongle.await(() -> text(R.id.dynamicsTvMileage).equals("12.3"));
		assertEquals(View.VISIBLE, shown(R.id.dynamicsContainerDynamicsInfo));
		assertTrue(text(R.id.dynamicsTvTemperature).startsWith("90 ")); // the speed shows with a jitter of 1 %
		int speed = Integer.parseInt(text(R.id.dynamicsTvSpeed));
		// 80 with up to 1 % jitter downward leaves only 79 or 80.
		assertTrue(speed + "", speed >= 79 && speed <= 80);

		// The threads are read from the fragment by field name before leaving the screen.
		Object dynamics = activity.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof DynamicsFragment).findFirst().get();
		Thread animation = ReflectionHelpers.getField(dynamics, "connectionAnimationThread");
		Thread interpolation = ReflectionHelpers.getField(dynamics, "interpolateDynamicsThread");
		activity.onBackPressed();
		Start.settle(300);
		// Each thread gets up to 1000 ms to end after the screen closes.
		animation.join(1000);
		interpolation.join(1000);
		assertFalse(animation.isAlive() || interpolation.isAlive()); // the screen's threads end with it
	}

	/** Posts the summary of a trip today (UTC, as the server sums its days), as the sync does. */
	private void postTrip(int number, int startHour, long seconds, double km) throws Exception {
		// For startHour 8 this is the UTC day's start plus 28800 + 60 s, which is 08:01 UTC. The
		// extra minute keeps the start inside its hour.
		long start = LocalDate.now(ZoneOffset.UTC).atStartOfDay().toEpochSecond(ZoneOffset.UTC) + startHour * 3600 + 60;
		// Fuel is km / 12, so every posted trip averages 12 km per litre.
		assertTrue(new ServerCommunication(app).sendVehicleTripSummary(new JSONObject().put("number", number)
				.put("date_start", start).put("date_end", start + seconds).put("km", km).put("fuel_consumed", km / 12), number));
	}

	@Test public void updatesDialogDownloadsStatsAndSendsData() throws Exception {
		// This trip goes straight to the server, 20 km from 00:01 UTC.
		postTrip(7, 0, 1800, 20);
		// The dongle's trip stays local as the one summary waiting to be sent.
		connectDongle().endTrip(0.4);
		Dongle.await(() -> DataSynchronization.getTotalNumberOfTripSummariesToSynchronize() == 1);
		// Opening the updates dialog starts the downloads, and the send-data section appears after
		// them.
		click(R.id.mainIbUpdate);
		View updates = dialog("UPDATES_DIALOG");
		Dongle.await(() -> updates.findViewById(R.id.updatesLySendData).getVisibility() == View.VISIBLE);
		// The day holds only the posted trip's 20 km, since the dongle's trip has not been sent
		// yet.
		assertEquals(20.0, InfoStorage.loadDailyStats(app).getJSONObject("day").getDouble("km"), 0);
		assertNotNull(InfoStorage.loadLastDaysTrips(app)); // the last of the four downloads

		// The send button starts ManualDataSynchronizationService, which is then run by hand with
		// that intent.
		updates.findViewById(R.id.updatesBtSendData).performClick();
		ServiceController<ManualDataSynchronizationService> sync = Robolectric.buildService(ManualDataSynchronizationService.class,
				started(ManualDataSynchronizationService.class)).create();
		ReflectionHelpers.setField(sync.get(), "PROCESSING_BUFFER", 4); // 2 s of made-up progress instead of 90
		sync.startCommand(0, 1);
		TextView label = updates.findViewById(R.id.updatesTvSendDataLabel);
		// The label goes from "Sending data…" to the empty message once the one pending summary is
		// sent.
		Dongle.await(() -> label.getText().toString().equals("Sending data…"));
		assertEquals(View.VISIBLE, updates.findViewById(R.id.updatesTvProgress).getVisibility());
		Dongle.await(() -> label.getText().toString().equals("No trips waiting to be sent."));
		// With nothing left to send, the update indicator hides.
		assertEquals(View.GONE, shown(R.id.mainTvUpdates));
		// The dongle's trip reaches the server exactly once.
		assertEquals(1, server.received("/trip/1/summary").size());
	}

	@Test public void reportShowsPushedGradeAndChallenge() throws Exception {
		// main 0.82 shows as "8.2", and security's current value of 0.9 becomes a SeekBar progress
		// of 90.
		push("grade", "/grade", new JSONObject("{grade:{main:0.82,difference:-0.03,detail:{economy:{current:0.7},"
				+ "ability:{current:0.6},security:{current:0.9}}}}"), InfoStorage::loadReportGrade);
		// percentage_already_reached 0.45 shows as "45% completed", and the category shown is
		// Ability, matching the id's prefix.
		push("challenge", "/challenge", new JSONObject("{challenge:{summary:{title:'Smooth braking',tips:'Brake early'}},"
				+ "grade:{percentage_already_reached:0.45},id:'ability_3'}"), InfoStorage::loadReportChallenge);
		click(R.id.homeIbNavReport);
		assertEquals("8.2", text(R.id.reportGradeTvGradeGeneral));
		assertEquals(90, ((SeekBar) activity.findViewById(R.id.reportPbSkillSecurity)).getProgress());
		assertEquals("45% completed", text(R.id.reportChallengeTvProgressAchieved));
		assertEquals("Ability", text(R.id.reportChallengeTvSkillCategory));
	}

	@Test public void statsShowPushedDayAndItsTrips() throws Exception {
		postTrip(1, 8, 2520, 12.5);
		postTrip(2, 9, 2700, 14.5); // 5220 s driving
		LocalDate day = LocalDate.now(ZoneOffset.UTC);
		// Month and day are not zero-padded here, as getMonthValue and getDayOfMonth return them.
		String query = "?date=" + day.getYear() + "-" + day.getMonthValue() + "-" + day.getDayOfMonth();
		// No resource is published, because the server sums the day from the two posted trips.
		push("day", "/user/1/vehicle/VC1/day" + query, null, InfoStorage::loadDailyStats);
		push("trips_day", "/user/1/vehicle/VC1/day/trips" + query, null, InfoStorage::loadDailyTrips);
		click(R.id.homeIbNavStats);
		// 12.5 + 14.5 = 27 km.
		assertEquals("27", text(R.id.summaryTvKmValue));
		// 5220 s is 87 min, which shows as 1 h 27 min.
		assertEquals("1", text(R.id.summaryTvDrivingTimeHoursValue));
		assertEquals("27", text(R.id.summaryTvDrivingTimeMinutesValue));
		// 27 km over 27 / 12 = 2.25 L gives 12.0 km per litre. The expected text is built with
		// String.format in the default locale, so its decimal separator matches the app's.
		assertEquals(String.format("%.1f", 12.0), text(R.id.summaryTvFuelConsumptionValue)); // km per litre

		// Tapping the km card opens the trips details.
		click(R.id.summaryLyKm);
		assertEquals(STATE_SCREEN_DETAILS_TRIPS, state());
		// Both trips' km appear in the details panel.
		assertTrue(Start.visibleTexts(activity.findViewById(R.id.mainLyDetails)).containsAll(Arrays.asList("12.5", "14.5")));
		((ExpandableListView) activity.findViewById(R.id.tripsDetailsLvList)).expandGroup(0);
		Start.settle(100);
		// A single trip also gives 12.0, since each one used km / 12 litres.
		assertEquals(String.format("%.1f", 12.0), text(R.id.tripsDetailsTvConsumptionValue)); // a trip's km per litre
		click(R.id.tripsDetailsImClose);
		// Closing the details returns to the stats screen.
		assertEquals(STATE_SCREEN_MAIN_STATS, state());
	}

	@Test public void carStatusDetailsAndMaintenanceDone() throws Exception {
		// remaining_km 0 shows "0" on the card and puts the details in the danger state checked
		// below.
		push("next_maintenance", "/maintenance", new JSONObject("{remaining_km:0,change_interval:10000,"
				+ "changes_list:[{title:'Brake pads'}]}"), InfoStorage::loadCarStatusNextMaintenance);
		// The expected date is 30 days ahead at noon, and the details show it as dd/MM/yyyy.
		LocalDate oilDate = LocalDate.now(ZoneOffset.UTC).plusDays(30);
		push("next_oil_change", "/oil", new JSONObject("{expected_km:16000,remaining_km:1000,last_change_km:11000,"
				+ "expected_date:'" + oilDate + "T12:00:00',expected_cost_min:80,expected_cost_max:120}"), InfoStorage::loadCarStatusNextOilChange);
		click(R.id.homeIbNavCarStatus);
		assertEquals("0", text(R.id.carStatusTvMaintenanceMileageLeft));
		click(R.id.carStatusLyOilChange);
		// expected_cost_min and expected_cost_max are shown as a range with two decimals.
		assertEquals("R$80.00 - R$120.00", text(R.id.nextOilChangeDetailsTvCostValue));
		assertEquals(oilDate.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), text(R.id.nextOilChangeDetailsTvDateValue));
		click(R.id.nextOilChangeDetailsImClose);
		click(R.id.carStatusLyMaintenance);
		assertEquals("- Brake pads\n", text(R.id.nextMaintenanceDetailsTvChangesValue));
		assertEquals("Analyzing…", text(R.id.nextMaintenanceDetailsTvDateValue)); // no expected date
		assertEquals(R.drawable.callavex_v2_details_next_maintenance_notification, // due now: the danger state
				shadowOf(((ImageView) activity.findViewById(R.id.nextMaintenanceDetailsImIcon)).getDrawable()).getCreatedFromResId());

		click(R.id.nextMaintenanceDetailsBtMaintenanceDone);
		View confirm = dialog("dialog");
		// Confirming with no cost is refused with a toast, and nothing reaches the server.
		confirm.findViewById(R.id.confirmServicesBtConfirm).performClick();
		assertEquals("Please enter the cost.", ShadowToast.getTextOfLatestToast());
		assertTrue(server.received("/maintenance/done").isEmpty());
		((EditText) confirm.findViewById(R.id.confirmServicesEtCost)).setText("350");
		((EditText) confirm.findViewById(R.id.confirmServicesEtOtherServices)).setText("Oil filter");
		confirm.findViewById(R.id.confirmServicesBtConfirm).performClick();
		// After a maintenance is done, the km left resets to change_interval, 10000.
		Dongle.await(() -> text(R.id.nextMaintenanceDetailsTvMileageLeft).equals("10000"));
		// The entered cost is sent as cost_done and shown as "R$ 350.00".
		assertEquals(350, server.received("/maintenance/done").get(0).getDouble("cost_done"), 0);
		assertEquals("R$ 350.00", text(R.id.nextMaintenanceDetailsTvCostValue));

		// confirmed again while the user leaves the app: the dialog still goes
		click(R.id.nextMaintenanceDetailsBtMaintenanceDone);
		View again = dialog("dialog");
		((EditText) again.findViewById(R.id.confirmServicesEtCost)).setText("90");
		again.findViewById(R.id.confirmServicesBtConfirm).performClick();
		// Saving the instance state stands in for the user leaving the app right after confirming.
		InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(activity, new Bundle());
		Dongle.await(() -> server.received("/maintenance/done").size() == 2);
		Start.settle(300);
		// The second report still arrives, and the dialog is gone afterwards.
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
	}

	@Test public void statsWithoutReadableDaysShowNoDataAndCostsToTheCent() throws Exception {
		// An empty days array leaves stats with nothing to show, so the no-data panel appears.
		InfoStorage.saveLastDaysStats(new JSONObject("{days:[]}"), app);
		click(R.id.homeIbNavStats);
		assertEquals(View.VISIBLE, shown(R.id.summaryLyNoData));

		click(R.id.mainIbGoBack);
		String day = "2026-12-17T00:00:00"; // no trips today: the details find the day among the last days
		// fuel_costs 3.05 puts the cents ",05" beside the unit.
		InfoStorage.saveDailyStats(new JSONObject().put("day", new JSONObject().put("date", day).put("count_trips", 1).put("fuel_costs", 3.05).put("fuel_price", 5.19)), app);
		InfoStorage.saveLastDaysTrips(new JSONObject().put("days", new JSONArray().put(new JSONObject().put("date", day)
				.put("trips", new JSONArray().put(new JSONObject().put("km", 10).put("fuel_expenses", 2.3))))), app);
		click(R.id.homeIbNavStats);
		// The whole part and the cents are shown apart, and the unit text holds the comma, the
		// cents, two spaces and R$.
		assertEquals(",05  R$", text(R.id.summaryTvFuelCostsUnity));
		click(R.id.summaryLyKm);
		((ExpandableListView) activity.findViewById(R.id.tripsDetailsLvList)).expandGroup(0);
		Start.settle(100);
		// fuel_expenses 2.3 shows its cents as ",30".
		assertEquals(",30  R$", text(R.id.tripsDetailsTvExpensesUnity));
	}

	@Test public void generalNotificationWithoutACodeShowsAsAReminder() throws Exception {
		// A notification with only a title, flagged as present, is shown on the next resume.
		InfoStorage.saveGeneralNotification(new JSONObject().put("title", "Check your tyres"), app);
		InfoStorage.setIsGeneralNotificationPresent(true, app);
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
		Start.settle(300);
		assertEquals(STATE_SCREEN_GENERAL_NOTIFICATIONS, state());
		assertEquals("Check your tyres", text(R.id.generalNotificationsTvTitle));
	}

	@Test public void failuresAndPollutantsFromCarStatus() throws Exception {
		connectDongle().sendDtcs(true, "P0420");
		// The dongle's trouble code is in storage before the pushes.
		Dongle.await(() -> InfoStorage.getVehicleDtcs(app) != null);
		push("failures_info", "/failures", new JSONObject("{number_of_failures:1}"), InfoStorage::loadCarStatusFailuresInfo);
		// A pollutants level of 99 with score E gives the red card.
		push("poluents_info", "/poluents", new JSONObject("{level:99,score:'E'}"), InfoStorage::loadCarStatusPoluentsInfo);
		click(R.id.homeIbNavCarStatus);
		assertEquals("1", text(R.id.carStatusTvFailuresNumber));
		assertEquals("E", text(R.id.carStatusTvPoluentsScore));
		// the red card shows the red icon
		assertEquals(R.drawable.callavex_v2_car_status_ic_poluents_red,
				shadowOf(((ImageView) activity.findViewById(R.id.carStatusImPoluentsIcon)).getDrawable()).getCreatedFromResId());

		click(R.id.carStatusLyFailures);
		// The failures details list the code reported by the dongle.
		assertEquals("P0420", text(R.id.failuresInfoDetailsTvDtcsValue));
		click(R.id.failuresInfoDetailsImClose);
		// Closing the details returns to Car Status.
		assertEquals(STATE_SCREEN_MAIN_CAR_STATUS, state());
		click(R.id.carStatusLyPoluents);
		assertEquals("99%", text(R.id.poluentsInfoDetailsTvLevelValue));
		// The home icon on the details jumps straight to Home.
		click(R.id.poluentsInfoDetailsImHome);
		assertEquals(STATE_SCREEN_HOME, state());
	}

	@Test public void settingsRefuseABadPlateAndSyncEdits() throws Exception {
		click(R.id.homeIbNavSettings);
		// All three settings sections are opened so that their fields can be reached.
		for (int header : new int[] {R.id.settingsLyMyDataHeader, R.id.settingsLyMyCarHeader, R.id.settingsLyAppDataHeader}) click(header);
		assertEquals("Ana Souza", text(R.id.settingsEtName));
		// "ABCD12345" has 9 characters, over the limit of 7.
		type(R.id.settingsEtPlate, "ABCD12345");
		click(R.id.settingsBtConfirm);
		assertEquals("The plate must have at most 7 characters.", ShadowToast.getTextOfLatestToast());
		// A refused plate keeps the user on Settings.
		assertEquals(STATE_SCREEN_MAIN_SETTINGS, state());

		type(R.id.settingsEtName, "Ana Maria Souza");
		type(R.id.settingsEtCity, "Campinas");
		((DatePicker) activity.findViewById(R.id.settingsDpBirthDate)).updateDate(1990, 4, 15);
		// "XYZ9876" has exactly 7 characters.
		type(R.id.settingsEtPlate, "XYZ9876");
		click(R.id.settingSwEnableAutomaticBt);
		click(R.id.settingsBtConfirm);
		// A valid confirm returns to Home.
		assertEquals(STATE_SCREEN_HOME, state());
		// On each path, index 0 is the request made at setup or start, and index 1 is the one
		// produced by this edit.
		Dongle.await(() -> server.received("/app/settings").size() == 1 && server.received("/vehicle/VC1").size() == 2
				&& server.received("/data").size() == 2); // the vehicle and the user had been sent at setup and start
		assertTrue(server.received("/app/settings").get(0).getBoolean("bt_auto"));
		assertEquals("XYZ9876", server.received("/vehicle/VC1").get(1).getString("plate"));
		JSONObject user = server.received("/data").get(1);
		assertEquals("Ana Maria Souza", user.getString("name"));
		assertEquals("Campinas", user.getString("city"));
	}

	@Test public void backGoesDetailsToCarStatusToHomeThenCloses() {
		click(R.id.homeIbNavCarStatus);
		click(R.id.carStatusLyFailures);
		// The failures details show as a panel over Car Status.
		assertEquals(View.VISIBLE, shown(R.id.mainLyDetails));
		// The first back closes only the details panel.
		activity.onBackPressed();
		Start.settle(300);
		assertEquals(STATE_SCREEN_MAIN_CAR_STATUS, state());
		assertEquals(View.GONE, shown(R.id.mainLyDetails));
		activity.onBackPressed();
		Start.settle(300);
		assertEquals(STATE_SCREEN_HOME, state());
		// From Car Status, back goes to Home without closing the activity.
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		// Back on Home finishes the activity.
		assertTrue(activity.isFinishing());
	}
}
