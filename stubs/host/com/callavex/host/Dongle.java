/*
 * Stand-in for the OBD-II Bluetooth dongle that SinoDeviceDriver talks to. It lives behind
 * Robolectric's Bluetooth shadows: a run plugs it in at a MAC address and registers Dongle.Device
 * (@Config(shadows = Dongle.Device.class)); every RFCOMM socket the app opens to that address is
 * wired to it, and the bytes travel through ShadowBluetoothSocket's streams, framed by the
 * JSonNative stand-in. A socket to any other address fails to connect. The dongle pings when the
 * app connects, answers login, VIN, set-time and configuration requests, and sends real-time data,
 * historical packets, trip summaries, alarms and DTCs built from the values the run sets.
 */
package com.callavex.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import com.uuhelper.Application.JSonNative;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

public class Dongle {
    // Message types, as in SinoDeviceDriver's code table
    private static final int LOGIN = 0x1001, GET_VIN = 0x1217, SET_TIME = 0x110C, PING = 0x2001, HISTORICAL = 0x2004,
            DTC_STORED = 0x2008, DTC_PENDING = 0x2009, ALARM = 0x200A, TRIP_SUMMARY = 0x200D, REAL_TIME = 0x200E,
            VIN = 0x2217, CONFIG = 0x9999;
    /** Reading types: the keys of {@link #readings}. */
    public static final int RPM = 0x210C, SPEED = 0x210D, ENGINE_TEMPERATURE = 0x2105, INTAKE_AIR_TEMPERATURE = 0x210F,
            THROTTLE = 0x2111, LOAD = 0x2104, FUEL_STATUS_1 = 0x2103, FUEL_STATUS_2 = 0x214F, MAF = 0x2110, MAP = 0x210B,
            DISTANCE_MIL_ON = 0x2121;

    private static volatile Dongle plugged;

    public final String address;
    public String serialNumber = "OBD2-000001";
    public String vin = "9BWZZZ377VT004251";
    /** The car's current readings, reading type to value, as every data message reports them. */
    public final Map<Integer, Number> readings = new LinkedHashMap<>();
    /** Distance of the current trip, in 1/1000 km. */
    public long mileage;
    public long tripId = 1;
    /** Seconds the dongle's clock runs ahead of the phone's; a set-time request sets it. */
    public volatile long clockSkew;
    /** Number of the last packet sent; a login resumes after the app's last package. */
    public volatile long dataNumber;
    /** The requests received, in order. */
    public final List<JSONObject> requests = new CopyOnWriteArrayList<>();

    private final List<JSONArray> mRecords = new ArrayList<>();
    private final List<JSONArray> mAccelerations = new ArrayList<>();
    private volatile OutputStream mLink;

    private Dongle(String address) {
        this.address = address;
    }

    /** The dongle at this address, replacing the one plugged in before. */
    public static Dongle plugIn(String address) {
        plugged = new Dongle(address);
        return plugged;
    }

    /** Runs the main looper until the condition holds; fails after 5 s. */
    public static void await(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out waiting on the dongle link");
    }

    public void ping() {
        send(PING, object("time", now()));
    }

    public void sendRealTime() {
        send(REAL_TIME, object("gc", readingsArray(), "mileage", mileage));
    }

    /** Records the current readings and one accelerometer sample for the next historical packet. */
    public synchronized void record(int x, int y, int z) {
        mRecords.add(readingsArray());
        mAccelerations.add(new JSONArray().put(object("x", x, "y", y, "z", z)));
    }

    /** Sends the records made since the last packet. */
    public synchronized void sendHistorical() {
        send(HISTORICAL, object("tripid", tripId, "rtctime", now(), "mileage", mileage, "datanum", ++dataNumber,
                "gc", new JSONArray(mRecords), "gsen", new JSONArray(mAccelerations)));
        mRecords.clear();
        mAccelerations.clear();
    }

    /** Sends the summary of the current trip and starts the next one. */
    public synchronized void endTrip(double fuelConsumption) {
        send(TRIP_SUMMARY, object("fuelconsumption", fuelConsumption, "mileage", mileage, "datanum", ++dataNumber,
                "tripid", tripId, "rtctime", now()));
        tripId++;
        mileage = 0;
    }

    public synchronized void sendAlarm(int type, int description) {
        send(ALARM, object("tripid", tripId, "time", now(), "mileage", mileage, "datanum", ++dataNumber,
                "type", type, "desc", description, "state", new JSONObject(readingsByName())));
    }

    public synchronized void sendDtcs(boolean pending, String... codes) {
        send(pending ? DTC_PENDING : DTC_STORED, object("total", codes.length, "rtctime", now(),
                "fault", new JSONArray(Arrays.asList(codes)), "datanum", ++dataNumber));
    }

    private void answer(JSONObject request) throws JSONException {
        requests.add(request);
        JSONObject data = request.optJSONObject("data");
        switch (request.getInt("type")) {
            case LOGIN:
                dataNumber = data.getLong("datanum");
                break;
            case GET_VIN:
                send(VIN, object("vin", vin));
                return;
            case SET_TIME:
                clockSkew = data.getLong("time") - System.currentTimeMillis() / 1000;
                break;
        }
        send(CONFIG, new JSONObject());
    }

    private long now() {
        return System.currentTimeMillis() / 1000 + clockSkew;
    }

    private JSONArray readingsArray() {
        JSONArray array = new JSONArray();
        for (Map.Entry<Integer, Number> reading : readings.entrySet()) {
            array.put(object("type", reading.getKey(), "value", reading.getValue(), "datetime", now()));
        }
        return array;
    }

    private Map<String, Object> readingsByName() {
        Map<String, Object> byName = new LinkedHashMap<>();
        readings.forEach((type, value) -> byName.put(Integer.toHexString(type), value));
        return byName;
    }

    private static JSONObject object(Object... keysAndValues) {
        try {
            JSONObject object = new JSONObject();
            for (int i = 0; i < keysAndValues.length; i += 2) {
                object.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
            return object;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private synchronized void send(int type, JSONObject data) {
        try {
            mLink.write(JSonNative.JSONToByte(object("obdid", serialNumber, "type", type, "data", data).toString()));
            mLink.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Pings, then answers the requests the app writes, until the app closes the socket. */
    private void serve(BluetoothSocket socket) {
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        mLink = shadow.getInputStreamFeeder();
        InputStream requestsIn = shadow.getOutputStreamSink();
        Thread thread = new Thread(() -> {
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            boolean connected = false;
            try {
                ping();
                while (!connected || socket.isConnected()) {
                    connected |= socket.isConnected();
                    if (requestsIn.available() == 0) {
                        Thread.sleep(10);
                        continue;
                    }
                    received.write(buffer, 0, requestsIn.read(buffer));
                    for (String json; (json = JSonNative.byteToJSON(received)) != null; ) {
                        answer(new JSONObject(json));
                    }
                }
            } catch (Exception e) {
                // the link is gone
            }
        }, "Dongle " + address);
        thread.setDaemon(true);
        thread.start();
    }

    private static BluetoothSocket socketTo(String address) {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        Dongle dongle = plugged;
        if (dongle != null && dongle.address.equals(address)) {
            dongle.serve(socket);
        } else {
            ShadowBluetoothSocket shadow = Shadow.extract(socket);
            shadow.setConnectException(new IOException("No device answers at " + address));
            try {
                socket.close();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return socket;
    }

    /** Hands every RFCOMM socket the app opens to the dongle plugged in at the device's address. */
    @Implements(BluetoothDevice.class)
    public static class Device extends ShadowBluetoothDevice {
        @RealObject
        private BluetoothDevice mDevice;

        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
            return socketTo(mDevice.getAddress());
        }

        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
            return socketTo(mDevice.getAddress());
        }
    }
}
