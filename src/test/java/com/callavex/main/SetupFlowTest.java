/*
 * Drives MainActivity through its first-run setup screens under Robolectric, with the Dongle
 * device shadow applied and a BackendServer whose recorded requests the tests read. Each test
 * either types through the user info form or presets InfoStorage so that Start.launch opens a
 * later screen. It then clicks views by id and checks the screen shown, the stored values and the
 * request bodies the server got. The click and select helpers always call Start.settle after
 * acting, and Dongle.await waits for results that are not there when a click settles, such as
 * backend requests and state changes.
 */
package com.callavex.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.callavex.bluetooth.BluetoothSearchService;
import com.callavex.datastorage.InfoStorage;
import com.callavex.host.BackendServer;
import com.callavex.host.Dongle;
import com.callavex.host.Start;
import com.callavex.network.ServerCommunication;
import com.callavex.service.ConnectionHandlingService;
import com.callavex.utils.Consts.AppState;

import io.smooch.core.Conversation;
import io.smooch.core.Message;
import io.smooch.core.Smooch;
import io.smooch.ui.ConversationActivity;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Dongle.Device.class)
public class SetupFlowTest {
	/**
	 * These values also serve the asserts. The form splits PHONE into its first two digits and the
	 * rest, so "11987654321" is typed as "11" and "987654321", yet the backend must still receive
	 * the whole number.
	 */
	private static final String NAME = "Ana Souza", PHONE = "11987654321", EMAIL = "ana@example.com";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * A new server is made before each test and stopped after it, so requests recorded by one test
	 * never show up in another.
	 */
	private BackendServer server;
	private MainActivity activity;

	@Before public void startServer() throws Exception {
		server = new BackendServer(0);
	}

	@After public void stopServer() {
		server.stop();
	}

	/** The driver as the user info screen leaves them: created on the backend, then saved. */
	private void registered() {
		// The property is set before ServerCommunication is built, so the user is created on this
		// test's server and not wherever the property last pointed.
		System.setProperty("callavex.server", server.url());
		new ServerCommunication(app).createUser(NAME, PHONE, EMAIL, "SP", true);
		InfoStorage.setUserName(NAME, app);
		InfoStorage.setUserPhone(PHONE, app);
		InfoStorage.setUserEmail(EMAIL, app);
	}

	private View view(int id) {
		return activity.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private void click(int id) {
		view(id).performClick();
		Start.settle(100);
	}

	/**
	 * Selects by item text and sets every matching position in turn. With duplicates the last
	 * match wins, and an absent item leaves the spinner unchanged without failing here.
	 */
	private void select(int spinner, String item) {
		Spinner s = (Spinner) view(spinner);
		for (int i = 0; i < s.getCount(); i++) {
			if (item.equals(s.getItemAtPosition(i))) {
				s.setSelection(i);
			}
		}
		Start.settle(100);
	}

	/** Fills the user info form and sends it. */
	private void sendUserInfo(String email) {
		((EditText) view(R.id.userInfoName)).setText(NAME);
		((EditText) view(R.id.userInfoDDD)).setText(PHONE.substring(0, 2));
		((EditText) view(R.id.userInfoPhone)).setText(PHONE.substring(2));
		((EditText) view(R.id.userInfoEmail)).setText(email);
		// The spinner shows the state's full name, yet the request body carries "SP", as the
		// assert on the /user body checks.
		select(R.id.userInfoState, "São Paulo");
		((CheckBox) view(R.id.userInfoCbAgree)).setChecked(true);
		// Only the send settles; the text and checkbox changes above take effect at once.
		click(R.id.userInfoBtNext);
	}

	/**
	 * Unlike sendUserInfo, this returns only once the app state has reached the tutorial, which is
	 * where registration ends.
	 */
	private void register() {
		sendUserInfo(EMAIL);
		Dongle.await(() -> StateManagement.getAppState() == AppState.STATE_SCREEN_TUTORIAL);
	}

	@Test public void registersTheDriverAfterRefusingABadEmail() throws Exception {
		activity = Start.launch(server);
		// The terms dialog is opened and confirmed before the form is sent, and confirming must
		// close it.
		click(R.id.userInfoIbStart);
		click(R.id.userInfoTvTerms);
		Dialog terms = ShadowDialog.getLatestDialog();
		assertTrue(terms.isShowing());
		terms.findViewById(R.id.termsOfServiceBtConfirm).performClick();
		assertFalse(terms.isShowing());

		// An incomplete address is refused on the device: a toast names the problem and the
		// backend gets no /user request.
		sendUserInfo("ana@");
		assertEquals("Please enter a valid e-mail.", ShadowToast.getTextOfLatestToast());
		assertTrue(server.received("/user").isEmpty());

		register();
		JSONObject user = server.received("/user").get(0);
		// A single compare covers four fields by joining them, so a mismatch shows the whole
		// joined string.
		assertEquals(NAME + PHONE + EMAIL + "SP", user.getString("name") + user.getString("phone") + user.getString("email") + user.getString("state"));
		assertEquals(InfoStorage.loadUserInfo(app).getString("id"), InfoStorage.getUserID(app));
		assertTrue(view(R.id.tutorialPager).isShown());
	}

	@Test public void tutorialBuysTheDevice() throws Exception {
		registered();
		InfoStorage.setIsServerSetupOk(app, true); // so the purchase waits for no setup retries
		activity = Start.launch(server);
		click(R.id.tutorial1TvTextSkip);
		click(R.id.tutorial5IbBuy);

		// Buying opens the store page in a browser and also reports the purchase to the backend
		// under the user's id. That request is awaited before its body is read.
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.store.example/precos", browser.getDataString());
		Dongle.await(() -> !server.received("/purchase").isEmpty());
		assertEquals("BUY_DEVICE", server.received("/user/" + InfoStorage.getUserID(app) + "/purchase").get(0).getString("purchase_type"));
	}

	@Test public void findsAndConnectsThePairedDongle() throws Exception {
		registered();
		activity = Start.launch(server);
		click(R.id.tutorial1TvTextSkip);
		click(R.id.tutorial5IbStart);
		assertTrue(view(R.id.setupContainerConnectToDevice).isShown());

		click(R.id.setupBtConnectToDevice);
		ShadowActivity.IntentForResult search = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(BluetoothSearchService.class.getName(), search.intent.getComponent().getClassName());
		// The search screen must be started for result with request code 2.
		assertEquals(2, search.requestCode);
		// The search returns DEVICE_NOT_FOUND in place of an address. This shows the not-found
		// error and offers the buy button.
		shadowOf(activity).receiveResult(search.intent, Activity.RESULT_OK, new Intent().putExtra("DEVICE_ADDRESS", "DEVICE_NOT_FOUND"));
		Start.settle(100);
		assertEquals(app.getString(R.string.setup_device_connection_error_not_found), text(R.id.setupTvDeviceError));
		assertTrue(view(R.id.setupBtBuyDevice).isShown());

		// the paired dongle is chosen while it is unplugged: no link, and the system's pairing fails
		click(R.id.setupBtTryAgain);
		search = shadowOf(activity).getNextStartedActivityForResult();
		// The real search screen is built from the same intent and its first list item clicked, so
		// its result intent carries what a user's choice would give.
		BluetoothSearchService searchScreen = Robolectric.buildActivity(BluetoothSearchService.class, search.intent).setup().get();
		((ListView) searchScreen.findViewById(R.id.bluetoothSearchLvDevices)).performItemClick(null, 0, 0);
		Dongle.plugIn("00:00:00:00:00:00"); // none at the dongle's address
		shadowOf(activity).receiveResult(search.intent, Activity.RESULT_OK, shadowOf(searchScreen).getResultIntent());
		Start.settle(300);
		// The second step label is shown before any bond change arrives.
		assertEquals(app.getString(R.string.setup_device_connection_step2), text(R.id.setupTvTryingConnectionLabel));
		bond(BluetoothDevice.BOND_BONDING);
		assertTrue(view(R.id.setupContainerTryingConnection).isShown());
		// Dropping back to no bond after bonding ends the attempt with the try again error. Unlike
		// the not-found case, the buy button stays hidden.
		bond(BluetoothDevice.BOND_NONE);
		assertEquals(app.getString(R.string.setup_device_connection_error_try_again), text(R.id.setupTvDeviceError));
		assertFalse(view(R.id.setupBtBuyDevice).isShown());

		// plugged in, Try again reconnects to the stored address
		Dongle.plugIn(Start.DONGLE_ADDRESS);
		click(R.id.setupBtTryAgain);
		// The connected container is awaited, not checked after a fixed settle.
		Dongle.await(() -> view(R.id.setupContainerDeviceConnected).isShown());
		assertEquals(Start.DONGLE_ADDRESS, InfoStorage.getDeviceMACAddress(app));

		// a finished pairing hands the connection to the connection service
		bond(BluetoothDevice.BOND_BONDED);
		// get() throws if no start of ConnectionHandlingService was recorded, which fails the test
		// at this point.
		Intent service = shadowOf(app).getAllStartedServices().stream()
				.filter(i -> i.getComponent().getClassName().equals(ConnectionHandlingService.class.getName())).findFirst().get();
		assertTrue(service.getBooleanExtra("SERVICE_UPDATE_CONNECTION_NOW", false));
		click(R.id.setupBtConnectionOk);
		assertEquals(AppState.STATE_SCREEN_VEHICLE_INFO, StateManagement.getAppState());
	}

	/**
	 * Broadcasts a bond state change that carries only the state extra, with no device attached.
	 */
	private void bond(int state) {
		activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
		Start.settle(100);
	}

	/**
	 * Presets what a finished registration and first connection leave behind, so the launch opens
	 * vehicle info directly.
	 */
	private void onVehicleInfo() {
		registered();
		InfoStorage.setDeviceMACAddress(Start.DONGLE_ADDRESS, app);
		InfoStorage.setDeviceInitialConnectionOk(true, app);
		InfoStorage.setCurrentVehicleCode("4f1c0de5", app); // as the connection service keeps it on the dongle's first VIN
		activity = Start.launch(server);
		assertEquals(AppState.STATE_SCREEN_VEHICLE_INFO, StateManagement.getAppState());
	}

	@Test public void vehicleFromTheRawDataIsStoredAndCreatedOnTheBackend() throws Exception {
		onVehicleInfo();
		// The model and year items depend on the label chosen before them, so these selections
		// must come in this order.
		select(R.id.vehicleInfoSpLabel, "VOLKSWAGEN");
		select(R.id.vehicleInfoSpModel, "Gol 1.0");
		select(R.id.vehicleInfoSpYear, "2015");
		((EditText) view(R.id.vehicleInfoEtPlate)).setText("ABC1D23");
		((EditText) view(R.id.vehicleInfoEtKmBase)).setText("42000");
		((EditText) view(R.id.vehicleInfoEtKmOil)).setText("45000");
		click(R.id.vehicleInfoBtNext);

		JSONObject stored = InfoStorage.loadVehicleInfo(app);
		// model, motor, gears, transmission and version come from res/raw/vehicles
		assertEquals("VOLKSWAGEN GOL 1.0 5 M 1.0 8V 2015 ABC1D23", stored.getString("label") + " " + stored.getString("model") + " " + stored.getString("motor")
				+ " " + stored.getInt("gears") + " " + stored.getString("transmission") + " " + stored.getString("version") + " " + stored.getInt("year")
				+ " " + stored.getString("plate"));
		String vehicle = "/user/" + InfoStorage.getUserID(app) + "/vehicle/4f1c0de5";
		Dongle.await(() -> !server.received(vehicle).isEmpty());
		// The bodies are compared as strings, so the backend body must match the stored JSON key
		// for key and in the same order.
		assertEquals(stored.toString(), server.received(vehicle).get(0).toString());
		assertEquals(AppState.STATE_SCREEN_MAIN_DYNAMICS, StateManagement.getAppState());
	}

	@Test public void otherModelIsSavedAsLastTyped() throws Exception {
		onVehicleInfo();
		select(R.id.vehicleInfoSpLabel, "VOLKSWAGEN");
		// Golf is chosen first so the test can show that switching to the other model entry drops
		// its catalog fields.
		select(R.id.vehicleInfoSpModel, "Golf 1.4 TSI");
		select(R.id.vehicleInfoSpModel, app.getString(R.string.vehicle_info_model_other));
		((EditText) view(R.id.vehicleInfoEtModel)).setText("Kombi");
		select(R.id.vehicleInfoSpYear, "2012");
		((EditText) view(R.id.vehicleInfoEtPlate)).setText("ABC1D23");
		// With a typed model, motor and gears are picked by hand.
		select(R.id.vehicleInfoSpMotor, "1.4");
		select(R.id.vehicleInfoSpGears, "4");
		click(R.id.vehicleInfoBtNext); // no km yet
		// Without the km fields the form is not accepted and the app stays on vehicle info.
		assertEquals(AppState.STATE_SCREEN_VEHICLE_INFO, StateManagement.getAppState());

		((EditText) view(R.id.vehicleInfoEtModel)).setText("Kombi 1.4");
		((EditText) view(R.id.vehicleInfoEtKmBase)).setText("42000");
		((EditText) view(R.id.vehicleInfoEtKmOil)).setText("45000");
		click(R.id.vehicleInfoBtNext);
		JSONObject stored = InfoStorage.loadVehicleInfo(app);
		// The model saved is the text in the field at the second Next, not the text from the first
		// attempt.
		assertEquals("Kombi 1.4", stored.getString("model"));
		assertEquals("", stored.getString("version")); // nothing left from the Golf
	}

	@Test public void assistantRepliesShowOnTheTutorialBadgeAndInTheConversation() throws Exception {
		activity = Start.launch(server);
		click(R.id.userInfoIbStart);
		register();
		// Registering posts an introduction from the user into the assistant conversation, as its
		// last message.
		Conversation conversation = Smooch.getConversation();
		List<Message> messages = conversation.getMessages();
		Message intro = messages.get(messages.size() - 1);
		assertEquals("Hi, I am Ana Souza, a new Callavex user.", intro.getText());
		assertTrue(intro.isFromUser());

		// A reply received before the last tutorial page opens counts as one unread message on
		// that page's badge.
		conversation.receiveMessage(new Message("Welcome, Ana! Ask me anything."));
		click(R.id.tutorial1TvTextSkip);
		assertTrue(view(R.id.tutorial5TvChatMessages).isShown());
		assertEquals("1", text(R.id.tutorial5TvChatMessages));
		click(R.id.tutorial5IbOpenChat);
		Intent chat = shadowOf(activity).getNextStartedActivity();
		assertEquals(ConversationActivity.class.getName(), chat.getComponent().getClassName());
		ConversationActivity screen = Robolectric.buildActivity(ConversationActivity.class, chat).setup().get();
		// Only the last two visible texts are compared, whatever else the conversation screen
		// shows above them.
		List<String> shown = Start.visibleTexts(screen.getWindow().getDecorView());
		assertEquals(Arrays.asList(intro.getText(), "Welcome, Ana! Ask me anything."), shown.subList(shown.size() - 2, shown.size()));
		// Opening the conversation marks the reply as read.
		assertEquals(0, conversation.getUnreadCount());
	}
}
