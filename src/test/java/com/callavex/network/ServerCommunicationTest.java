/*
 * Runs ServerCommunication, DataSynchronization and TopExceptionHandler against a BackendServer
 * whose address is put in the callavex.server system property before each test. Tests check what
 * InfoStorage holds after a call and which request bodies the server recorded, using await for
 * work finished on other threads. The sync tests write files under external storage, run one
 * manual pass and check which files were uploaded and deleted.
 */
package com.callavex.network;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.callavex.datastorage.InfoStorage;
import com.callavex.host.BackendServer;
import com.callavex.utils.TopExceptionHandler;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ServerCommunicationTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private BackendServer server;

	@Before public void startServer() throws Exception {
		server = new BackendServer(0);
		System.setProperty("callavex.server", server.url());
	}

	@After public void stopServer() {
		server.stop();
	}

	/**
	 * Polls at most 200 times, 25 ms apart, so for about 5 seconds. It then asserts the condition,
	 * so a timeout fails the test.
	 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(25);
		assertTrue(done.getAsBoolean());
	}

	private boolean createUser() {
		return new ServerCommunication(context).createUser("Ana Maria Souza", "11987654321", "ana@example.com", "SP", true);
	}

	@Test public void createUserStoresTheServersIdAndUserInfo() throws Exception {
		assertTrue(createUser());

		String id = InfoStorage.getUserID(context);
		JSONObject info = InfoStorage.loadUserInfo(context);
		assertEquals(id, info.getString("id"));
		// The full name is split at its first space: the first word becomes first_name and the
		// rest, two words here, becomes last_name.
		assertEquals("Ana", info.getString("first_name"));
		assertEquals("Maria Souza", info.getString("last_name"));
		// This call stores bt_auto as false.
		assertFalse(InfoStorage.loadAppInfo(context).getBoolean("bt_auto"));
		// the push id goes under the new id, which the server only takes for a user it made
		await(() -> server.received("/user/" + id + "/device/").size() == 1);
	}

	/** A historical, an alarms, a DTC and a trip summary file synced by the manual pass, once the service's own sync thread sleeps. */
	private List<File> syncFiles() throws Exception {
		InfoStorage.setIsServerSetupOk(context, true);
		InfoStorage.setCurrentVehicleCode("VC1", context);
		InfoStorage.setDeviceMACAddress("00:11:22:33:44:55", context);
		DataSynchronization sync = new DataSynchronization(context);
		// The field is static, so the reflective read passes null.
		Field field = DataSynchronization.class.getDeclaredField("mSynchronizeDataThread");
		field.setAccessible(true);
		Thread thread = (Thread) field.get(null);
		await(() -> thread.getState() == Thread.State.TIMED_WAITING);

		List<File> files = new ArrayList<>();
		// Each pair is a path under the storage folder and the JSON it holds. The DTC file sits
		// outside any vehicle code folder, while the others sit under VC1.
		for (String[] file : new String[][] {{"historical-data/VC1/1000.srl", "{\"tripID\":7,\"sequenceInTrip\":1}"},
				{"alarms/VC1/2000.srl", "{\"type\":3}"}, {"dtcs/3000.srl", "{\"dtcs\":[\"P0420\"]}"},
				{"trip-summary/VC1/4000.srl", "{\"number\":7,\"date_end\":90}"}}) {
			File f = new File(Environment.getExternalStorageDirectory(), "Orvanta/" + file[0]);
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), file[1].getBytes());
			files.add(f);
		}
		// One manual pass sends everything, and the sync object is destroyed before the files are
		// checked.
		DataSynchronization.doManualDataSynchronization();
		sync.destroy();
		// No zip- copy of the historical file is left in its folder after the pass.
		assertFalse(new File(files.get(0).getParent(), "zip-1000.srl").exists());
		return files;
	}

	@Test public void syncUploadsAndDeletesEachFile() throws Exception {
		assertTrue(createUser());
		// This trip summary is cut off partway through its JSON and sits beside the good one.
		File unreadable = new File(Environment.getExternalStorageDirectory(), "Orvanta/trip-summary/VC1/3000.srl");
		unreadable.getParentFile().mkdirs();
		Files.write(unreadable.toPath(), "{\"number\":".getBytes());

		for (File file : syncFiles()) assertFalse(file.getPath(), file.exists());
		assertFalse(unreadable.exists()); // it could never be sent
		assertEquals(7, server.received("/historical").get(0).getInt("tripID"));
		assertEquals(3, server.received("/alarm").get(0).getInt("type"));
		assertEquals("P0420", server.received("/dtcs").get(0).getJSONArray("dtcs").getString(0));
		// The stored MAC is sent with its colons removed, so 00:11:22:33:44:55 becomes
		// 001122334455.
		assertEquals("001122334455", server.received("/trip/7/summary").get(0).getString("mac"));
		// The summary's date_end of 90 is kept as a last-sent time of 90000, a factor of 1000.
		assertEquals(90000, InfoStorage.getLastTripSentToServerTime(context));
	}

	@Test public void tripSummaryGoesWithoutAMacWhenNoneIsStored() throws Exception {
		assertTrue(createUser());
		InfoStorage.setCurrentVehicleCode("VC1", context);

		// No MAC is stored in this test, so the summary body has no mac key at all rather than an
		// empty one.
		assertTrue(new ServerCommunication(context).sendVehicleTripSummary(new JSONObject().put("number", 8), 8));
		assertFalse(server.received("/trip/8/summary").get(0).has("mac"));
	}

	@Test public void refusedFilesAreKept() throws Exception {
		InfoStorage.setUserID("99", context); // a user the server does not know: PARAMETER_ERROR

		// With the user refused, every file stays on disk and no historical data reaches the
		// server.
		for (File file : syncFiles()) assertTrue(file.getPath(), file.exists());
		assertTrue(server.received("/historical").isEmpty());
	}

	@Test public void nothingIsSentWhileOffline() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// An active Wi-Fi network in the disconnected state makes the device count as offline.
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));

		// While offline, createUser returns false without storing an id or sending anything.
		assertFalse(createUser());
		assertNull(InfoStorage.getUserID(context));
		assertTrue(server.received("/user").isEmpty());
	}

	@Test public void uncaughtExceptionIsReportedAndPassedOn() throws Exception {
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		List<Throwable> passedOn = new ArrayList<>();
		// The collecting handler must be the default before TopExceptionHandler is installed,
		// because the test expects the crash to reach it after it has been replaced.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
		Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(context));
		IllegalStateException crash = new IllegalStateException("boom");
		try {
			Thread thread = new Thread(() -> { throw crash; });
			thread.start();
			thread.join();
		} finally {
			// Restored in finally so later tests keep the default handler they started with.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}

		// The crash is passed on exactly once, as the same object.
		assertEquals(List.of(crash), passedOn);
		await(() -> server.received("/report/error").size() == 1);
		String report = server.received("/report/error").get(0).getString("report");
		// The report body holds the exception's type and message and a stack frame from this test
		// class.
		assertTrue(report, report.contains("IllegalStateException: boom") && report.contains("at com.callavex.network.ServerCommunicationTest"));
	}
}
