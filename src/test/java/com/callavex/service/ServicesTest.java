/*
 * Robolectric tests of the app's services, run against BackendServer, a loopback HTTP server.
 * Before each test a new server is started, its URL is put in the callavex.server system property,
 * and server setup is marked done. The listen helper collects every broadcast of one action. The
 * push helper delivers a GCM-style broadcast and runs the GcmIntentService it starts. The tests
 * cover ConnectionHandlingService with the simulated dongle, manual sync progress broadcasts, a
 * GCM registration reaching the backend, and two kinds of push. Static and private fields of the
 * services are read through ReflectionHelpers.
 */
package com.callavex.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.callavex.datastorage.InfoStorage;
import com.callavex.host.BackendServer;
import com.callavex.host.Dongle;
import com.callavex.network.DataSynchronization;
import com.callavex.network.ServerCommunication;
import com.callavex.obd.OBDDeviceChatService;

import java.util.ArrayList;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
	private static final String DONGLE = "00:11:22:33:44:55";

	private final Application app = RuntimeEnvironment.getApplication();
	private BackendServer server;

	@Before public void startServer() throws Exception {
		// Port 0 lets the system pick a free port; url() reports the port it picked.
		server = new BackendServer(0);
		// The property is set before any service runs, so the address the app reads is this test's
		// server.
		System.setProperty("callavex.server", server.url());
		// set up as after the setup screens, so no sync pass creates users of its own
		InfoStorage.setIsServerSetupOk(app, true);
	}

	@After public void stopServer() {
		// Each test gets its own server, so stopping it here ends the listener opened in @Before.
		server.stop();
	}

	private List<Intent> listen(String action) {
		List<Intent> received = new ArrayList<>();
		// The list fills as broadcasts are dispatched on the main looper, so callers wait on its
		// size.
		app.registerReceiver(new BroadcastReceiver() {
			@Override public void onReceive(Context context, Intent intent) { received.add(intent); }
		}, new IntentFilter(action));
		return received;
	}

	private static List<String> extras(List<Intent> intents, String key) {
		List<String> values = new ArrayList<>();
		// An intent without the key gives null, which the assertion on connection states expects
		// for the data and DTC updates.
		intents.forEach(intent -> values.add(intent.getStringExtra(key)));
		return values;
	}

	@Test @Config(shadows = Dongle.Device.class)
	public void connectionServiceBroadcastsConnectionStatesLiveDataAndDtcs() throws Exception {
		Dongle dongle = Dongle.plugIn(DONGLE);
		// The default adapter is enabled and the stored MAC is the plugged-in dongle, so the
		// service can connect when it starts.
		BluetoothAdapter.getDefaultAdapter().enable();
		InfoStorage.setDeviceMACAddress(DONGLE, app);
		InfoStorage.saveVehicleInfo(new JSONObject().put("plate", "ABC1234"), app);
		List<Intent> updates = listen("ACTION_SERVICE_DATA_UPDATE");
		// as MainActivity.onPause starts it once a vehicle is stored
		Intent start = new Intent(app, ConnectionHandlingService.class).putExtra("SERVICE_POOL_CONNECTION", true);
		ServiceController<ConnectionHandlingService> service = Robolectric.buildService(ConnectionHandlingService.class, start).create().startCommand(0, 1);
		Dongle.await(() -> dongle.requests.size() == 2); // the VIN, then the login
		// The service keeps its chat service in a static field, read here by reflection.
		OBDDeviceChatService chatter = ReflectionHelpers.getStaticField(ConnectionHandlingService.class, "mOBDDeviceChatter");
		chatter.getVIN(); // read again, as after a reconnect
		// Waits for two more requests after the repeated VIN read, four in all.
		Dongle.await(() -> dongle.requests.size() == 4);

		dongle.readings.put(Dongle.SPEED, 72);
		dongle.readings.put(Dongle.RPM, 2100);
		dongle.sendRealTime();
		dongle.sendDtcs(true, "P0420");
		// Four updates: connecting, connected, the live data, then the DTCs.
		Dongle.await(() -> updates.size() == 4);

		assertEquals(Arrays.asList("SERVICE_VALUE_CONNECTION_CONNECTING", "SERVICE_VALUE_CONNECTION_CONNECTED", null, null),
				extras(updates, "SERVICE_VALUE_CONNECTION_STATE"));
		assertEquals(Arrays.asList("SERVICE_TYPE_CONNECTION_STATE", "SERVICE_TYPE_CONNECTION_STATE", "SERVICE_TYPE_DATA",
				"SERVICE_TYPE_DTCS"), extras(updates, "SERVICE_TYPE"));
		assertEquals(72, updates.get(2).getIntExtra("SERVICE_VALUE_DATA_SPEED", 0));
		assertEquals(2100, updates.get(2).getIntExtra("SERVICE_VALUE_DATA_RPM", 0));
		assertEquals(Arrays.asList("P0420"), updates.get(3).getStringArrayListExtra("SERVICE_VALUE_DTCS"));
		// the service, the live data processor and one storage: the storage of the first VIN has gone
		assertEquals(3, ReflectionHelpers.<List<?>>getField(chatter, "mOBDReceiveListeners").size());

		// destroyed after its intent, as IntentService is: its worker thread ends, the connection checker's goes on
		Thread worker = ((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).getThread();
		service.destroy();
		// Joining for at most one second keeps the test from hanging if the thread does not end.
		worker.join(1000);
		assertFalse(worker.isAlive());
		Handler checker = ReflectionHelpers.getStaticField(ConnectionHandlingService.class, "mConnectionCheckerHandler");
		// The connection checker's handler thread is expected to outlive the service.
		assertTrue(checker.getLooper().getThread().isAlive());
	}

	@Test public void manualSyncBroadcastsProgressThenFinished() throws Exception {
		// The sync object is made before the service starts and destroyed once the service has
		// stopped.
		DataSynchronization sync = new DataSynchronization(app); // as ConnectionHandlingService makes it
		List<Intent> broadcasts = listen("ACTION_SERVICE_MANUAL_DATA_SYNC");
		Service service = Robolectric.buildService(ManualDataSynchronizationService.class).create().startCommand(0, 1).get();
		// Its threads sleep 500 ms a tick, 90 s in all; waking them only cuts the sleeps short.
		String name = ManualDataSynchronizationService.class.getName();
		// Loops for at most ten seconds, and stops as soon as the service stops itself. Each pass
		// interrupts every thread with a frame in a class whose name starts with the service's
		// name, which includes its nested classes.
		for (long end = System.currentTimeMillis() + 10000; !shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end; ) {
			Thread.getAllStackTraces().forEach((thread, frames) -> {
				if (Arrays.stream(frames).anyMatch(frame -> frame.getClassName().startsWith(name))) thread.interrupt();
			});
		}
		// Idling delivers the broadcasts the service posted to the receiver from listen.
		shadowOf(Looper.getMainLooper()).idle();
		sync.destroy();

		// The last broadcast is the finish message; removing it leaves only the progress ticks.
		Intent finished = broadcasts.remove(broadcasts.size() - 1);
		assertEquals("SERVICE_VALUE_DATA_SYNC_FINISHED", finished.getStringExtra("SERVICE_VALUE_DATA_SYNC_FINISHED"));
		// 90 s at 500 ms per tick is 180 ticks, and progress rises by 1/180 per tick: index 89 is
		// 90/180 = 0.5 and index 179 is 180/180 = 1.
		assertEquals(180, broadcasts.size()); // no files: the 180 ticks of the processing buffer
		assertEquals(0.5, broadcasts.get(89).getDoubleExtra("SERVICE_VALUE_DATA_SYNC_PROGRESS", 0), 1e-9);
		assertEquals(1, broadcasts.get(179).getDoubleExtra("SERVICE_VALUE_DATA_SYNC_PROGRESS", 0), 1e-9);
	}

	@Test public void gcmRegistrationIdReachesTheBackendOnceTheUserExists() throws Exception {
		// The registration id arrives later, so the test waits for it to be non-empty before
		// reading it.
		assertTrue(new GcmManagement(app, null).isGcmOk()); // as MainActivity.initialize calls it
		Dongle.await(() -> !InfoStorage.getRegistrationId(app).isEmpty());
		String id = InfoStorage.getRegistrationId(app);

		assertTrue(new ServerCommunication(app).createUser("Ana Souza", "11987654321", "ana@example.com", "SP", true));
		// Waits until some body posted to a path ending in /device/ carries the registration id
		// under "android".
		Dongle.await(() -> server.received("/device/").stream().anyMatch(body -> id.equals(body.optString("android"))));
	}

	/** A push as GCM delivers it: a broadcast to GcmBroadcastReceiver, which starts GcmIntentService. */
	private void push(String... extras) {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		// Extras come in key-value pairs, a key at each even index followed by its value; an odd
		// count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < extras.length; i += 2) push.putExtra(extras[i], extras[i + 1]);
		app.sendBroadcast(push);
		// Idling delivers the broadcast, and the receiver's service start is then recorded.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1);
	}

	@Test public void updatePushFetchesItsResourceIntoStorage() throws Exception {
		// The resource is published before the push names its URL, so the service's fetch finds
		// it.
		server.publish("/resources/home/7", new JSONObject().put("grade", 0.8));

		push("notification_type", "UPDATE", "action", "update", "subarea", "home", "resource", server.url() + "/resources/home/7");
		// The resource's JSON is expected to be stored as the home info, because the push's
		// subarea is "home".
		Dongle.await(() -> InfoStorage.loadHomeInfo(app) != null);

		assertEquals(0.8, InfoStorage.loadHomeInfo(app).getDouble("grade"), 1e-9);
	}

	@Test public void generalNotificationPushIsStoredAndNotified() throws Exception {
		InfoStorage.saveVehicleInfo(new JSONObject().put("plate", "ABC1234"), app);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		push("notification_type", "GENERAL_NOTIFICATION", "notification_code", "CODE_MAINTENANCE_NEAR", "title", "Revisao",
				"text_brief", "Revisao proxima", "text_top", "Faltam 500 km", "text_bottom", "Agende", "can_share", "false");
		// Waits for the single notification the push produces.
		Dongle.await(() -> shadowOf(manager).size() == 1);

		assertTrue(InfoStorage.getIsGeneralNotificationPresent(app));
		assertEquals("CODE_MAINTENANCE_NEAR", InfoStorage.loadGeneralNotification(app).getString("notification_code"));
		// The notification is expected under id 1, titled with the push's title.
		assertEquals("Revisao", shadowOf(shadowOf(manager).getNotification(1)).getContentTitle());
	}
}
