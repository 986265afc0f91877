/*
 * Robolectric tests that drive OBDDeviceChatService against a simulated dongle reached through the
 * Dongle.Device shadow, and check where the dongle's messages end up. JUnit builds a new instance
 * for each test, so each test gets its own dongle, its own chat service and an empty states list.
 * The listener added in the @Before method records every connection state, and @After destroys the
 * service. The connect helper does setup, then the connection attempt, and returns once two states
 * are recorded. Each test then has the dongle send readings, trip data, alarms or DTCs, and checks
 * what a receive listener got: RealTimeDataProcessing, DataStorage files, or a listener that
 * collects replies.
 */
package com.callavex.obd;

import static org.junit.Assert.*;

import android.os.Looper;

import com.callavex.dataprocessing.RealTimeDataProcessing;
import com.callavex.dataprocessing.RealTimeDynamics;
import com.callavex.dataprocessing.RealTimeInfoInterface;
import com.callavex.datastorage.DataStorage;
import com.callavex.datastorage.LocationDataStorage;
import com.callavex.host.Dongle;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Registers Dongle.Device as a Robolectric shadow for every test here, so the link the chat
 * service opens can reach the dongle plugged in under DONGLE.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Dongle.Device.class)
public class OBDDeviceChatServiceTest {
	private static final String DONGLE = "00:11:22:33:44:55";

	/**
	 * Connection states in the order they were reported; connect waits until this list holds two
	 * entries.
	 */
	private final List<String> states = new ArrayList<>();
	private final Dongle dongle = Dongle.plugIn(DONGLE);
	private final OBDDeviceChatService chat = new OBDDeviceChatService();

	@Before public void listenToStates() {
		chat.addBluetoothStateChangesListener(new OBDDeviceStateInterface() {
			@Override public void onDeviceStateConnecting() { state("connecting"); }
			@Override public void onDeviceStateConnected() { state("connected"); }
			@Override public void onDeviceStateDisconnected() { state("disconnected"); }
		});
	}

	private void state(String name) {
		// A state reported off the main looper gets a suffix, so comparing the whole list also
		// checks that callbacks run on the main thread.
		states.add(Looper.myLooper() == Looper.getMainLooper() ? name : name + " off the main thread");
	}

	@After public void closeLink() {
		// Destroying the service after each test stops the link and its work from carrying into
		// the next test.
		chat.destroy();
	}

	/** Listeners first, then the link, as ConnectionHandlingService does. */
	private void connect(String address) {
		chat.setupBluetooth();
		chat.tryConnection(address, false);
		// The first state is "connecting" and the second is "connected" or "disconnected", so
		// waiting for two means the attempt has finished either way.
		Dongle.await(() -> states.size() == 2);
	}

	@Test public void realTimeDataReachRealTimeDynamics() {
		RealTimeDataProcessing processing = new RealTimeDataProcessing();
		// A one-slot array lets the anonymous listener store the latest update; only the most
		// recent dynamics are kept.
		RealTimeDynamics[] latest = new RealTimeDynamics[1];
		processing.addRealTimeInfoListener(new RealTimeInfoInterface() {
			@Override public void onMileageChanged(long mileage) { }
			@Override public void onRealTimeDynamicsUpdate(RealTimeDynamics dynamics) { latest[0] = dynamics; }
		});
		// The processor is registered before connecting, so it is already listening when the
		// dongle starts to send.
		chat.addOBDReceiveMessagesListener(processing);
		connect(DONGLE);
		assertEquals(Arrays.asList("connecting", "connected"), states);

		dongle.readings.put(Dongle.SPEED, 72);
		dongle.readings.put(Dongle.RPM, 2100);
		dongle.readings.put(Dongle.ENGINE_TEMPERATURE, 91);
		dongle.mileage = 12345;
		dongle.sendRealTime();
		// All readings and the mileage are set before the single send, so the first update that
		// arrives carries all four.
		Dongle.await(() -> latest[0] != null);

		assertEquals(72, latest[0].getSpeed());
		assertEquals(2100, latest[0].getRpm());
		assertEquals(91, latest[0].getEngineTemperature());
		// The mileage the dongle reports comes back as the trip mileage, 12345 in and 12345 out.
		assertEquals(12345, latest[0].getTripMileage());
	}

	@Test public void tripDataLandInDataStorageFiles() throws Exception {
		chat.addOBDReceiveMessagesListener(new DataStorage("VC1", RuntimeEnvironment.getApplication()));
		// One location point is stored now, with latitude -23.5, so the historical packet built
		// later can include it in its locationData.
		new LocationDataStorage(RuntimeEnvironment.getApplication()).insertLocationPoint(System.currentTimeMillis(), -23.5, -46.6, 760, 10, 90, 5);
		connect(DONGLE);
		// The login after the VIN reply restores the driver's trip counters.
		chat.login(0, 0, 0, 0, 0, 0, 0);
		// Waits until the login is the only request the dongle has received.
		Dongle.await(() -> dongle.requests.size() == 1);

		dongle.readings.put(Dongle.SPEED, 50);
		dongle.mileage = 4200;
		dongle.record(1, 2, 3);
		dongle.sendHistorical();
		dongle.endTrip(1.5);
		dongle.sendAlarm(3, 1);
		// The alarm is sent last, so once its file exists the historical packet and trip summary
		// sent before it are expected to be stored too.
		Dongle.await(() -> DataStorage.getFinishedAlarmsDataFiles() != null && DataStorage.getFinishedAlarmsDataFiles().length == 1);

		JSONObject packet = loadOnly(DataStorage.getFinishedHistoricalDataFiles());
		assertEquals(1, packet.getLong("tripID"));
		assertEquals(4200, packet.getLong("mileage"));
		assertEquals(50, packet.getJSONArray("dynamicsData").getJSONObject(0).getInt("speed"));
		assertEquals(3, packet.getJSONArray("accelerationData").getJSONObject(0).getInt("accelerationZ"));
		assertEquals(-23.5, packet.getJSONArray("locationData").getJSONObject(0).getDouble("latitude"), 1e-9);
		assertEquals(1, DataStorage.getFinishedAlarmsDataFiles().length);
		JSONObject summary = loadOnly(DataStorage.getFinishedTripSummaryDataFiles());
		assertEquals(1, summary.getLong("number"));
		// The summary's km is the reported mileage divided by 1000: 4200 gives 4.2.
		assertEquals(4.2, summary.getDouble("km"), 1e-9);
		assertEquals(1.5, summary.getDouble("fuel_consumed"), 1e-9);
		assertEquals(1, summary.getLong("trip_packages_number"));
		// The summary's start date is the time of the trip's first packet.
		assertEquals(packet.getLong("time"), summary.getLong("date_start"));

		// trip 2 ends without the dongle's summary: the first packet of trip 3 sums it up, and counts only in trip 3
		dongle.mileage = 900;
		dongle.sendHistorical();
		dongle.tripId = 3;
		dongle.mileage = 100;
		dongle.sendHistorical();
		// Two summary files: trip 1's summary from the dongle and the one made for trip 2.
		Dongle.await(() -> DataStorage.getFinishedTripSummaryDataFiles().length == 2);
		JSONObject made = null;
		for (File file : DataStorage.getFinishedTripSummaryDataFiles()) {
			JSONObject loaded = DataStorage.loadJSONFile(file);
			// Picks the made-up summary; if none is flagged, made stays null and the next assert
			// throws a NullPointerException, which fails the test.
			if (loaded.getBoolean("is_fake")) made = loaded;
		}
		assertEquals(2, made.getLong("number"));
		// Trip 2 had one packet, with mileage 900, which gives 0.9 km; trip 3's packet is not
		// counted in it.
		assertEquals(1, made.getLong("trip_packages_number"));
		assertEquals(0.9, made.getDouble("km"), 1e-9);
	}

	private static JSONObject loadOnly(File[] files) {
		// Checks that there is exactly one file before loading it, so an extra or missing file
		// fails here instead of a different file being read.
		assertEquals(1, files.length);
		return DataStorage.loadJSONFile(files[0]);
	}

	@Test public void driverRequestsReachTheDongleAndItsAnswersComeBack() {
		List<Object> received = new ArrayList<>();
		chat.addOBDReceiveMessagesListener(new RealTimeDataProcessing() {
			@Override public void onReceiveSerialNumber(String serialNumber) { received.add(serialNumber); }
			@Override public void onReceiveVIN(String vin) { received.add(vin); }
			@Override public void onReceiveDataPacket(long packetNumber) { received.add(packetNumber); }
		});
		connect(DONGLE);
		chat.getVIN();
		chat.login(41, 0, 0, 0, 0, 0, 0);
		// Two requests: the VIN read and the login.
		Dongle.await(() -> dongle.requests.size() == 2);
		dongle.sendDtcs(true, "P0301");
		Dongle.await(() -> received.size() == 3);

		// The login passes 41 as its first argument, and the DTC reply is expected to report
		// packet number 42, one past it.
		assertEquals(Arrays.asList(dongle.serialNumber, dongle.vin, 42L), received);
	}

	@Test public void failedConnectionIsReportedAsDisconnected() {
		// Only DONGLE is plugged in, so connecting to another address fails and is reported as
		// "disconnected" after "connecting".
		connect("66:77:88:99:AA:BB");

		assertEquals(Arrays.asList("connecting", "disconnected"), states);
	}
}
