package com.callavex.obd;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.callavex.bluetooth.BluetoothChatService;
import com.uuhelper.Application.JSonNative;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the OBD dongle: owns the Bluetooth link and the device driver, turns the bytes the
 * dongle sends into JSON messages for the driver, and reports the link's states to its listeners.
 * Link states and messages are handled on the main thread, whichever thread built this object.
 */
public class OBDDeviceChatService {
    private static final String TAG = "OBD_CHAT";

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothChatService mBluetoothChatService;
    private DeviceDriverInterface mDeviceDriver;

    private ArrayList<OBDDeviceStateInterface> mDeviceStateListeners = new ArrayList<>();
    /**
     * Callers register before setupBluetooth builds the driver, so the listeners are kept here and
     * handed to every driver built.
     */
    private ArrayList<OBDDeviceReceiveInterface> mOBDReceiveListeners = new ArrayList<>();
    /** Bytes received that do not make a whole message yet. */
    private ByteArrayOutputStream mReceivedBytes = new ByteArrayOutputStream();

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == BluetoothChatService.MESSAGE_STATE_CHANGE) {
                notifyDeviceState(msg.arg1);
            } else if (msg.what == BluetoothChatService.MESSAGE_READ && mDeviceDriver != null) {
                parseReceivedBytes((byte[]) msg.obj);
            }
        }
    };

    public OBDDeviceChatService() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /** True when the phone has a Bluetooth adapter and it is on. */
    public boolean isAdapterAvailable() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    public void forceBluetoothEnable() {
        if (mBluetoothAdapter != null)
            mBluetoothAdapter.enable();
    }

    public void forceBluetoothDisable() {
        if (mBluetoothAdapter != null)
            mBluetoothAdapter.disable();
    }

    /** Builds the Bluetooth link and the driver that talks over it. */
    public void setupBluetooth() {
        if (mBluetoothChatService != null)
            mBluetoothChatService.stop();
        mReceivedBytes.reset();
        mBluetoothChatService = new BluetoothChatService(mHandler);
        mDeviceDriver = new SinoDeviceDriver(mBluetoothChatService);
        for (OBDDeviceReceiveInterface listener : mOBDReceiveListeners)
            mDeviceDriver.addOBDReceivedMessagesListener(listener);
    }

    public boolean assertDeviceAddress(String address) {
        return address != null && BluetoothAdapter.checkBluetoothAddress(address);
    }

    /**
     * Connects to the device with this MAC address, over a secure RFCOMM socket or an insecure one.
     */
    public void tryConnection(String address, boolean secure) {
        mBluetoothChatService.connect(mBluetoothAdapter.getRemoteDevice(address), secure);
    }

    /** Closes the link and drops every listener. */
    public void destroy() {
        mDeviceStateListeners.clear();
        mOBDReceiveListeners.clear();
        if (mBluetoothChatService != null)
            mBluetoothChatService.stop();
        mDeviceDriver = null;
    }

    public void addBluetoothStateChangesListener(OBDDeviceStateInterface listener) {
        mDeviceStateListeners.add(listener);
    }

    public void addOBDReceiveMessagesListener(OBDDeviceReceiveInterface listener) {
        mOBDReceiveListeners.add(listener);
        if (mDeviceDriver != null)
            mDeviceDriver.addOBDReceivedMessagesListener(listener);
    }

    public void removeOBDReceiveMessagesListener(OBDDeviceReceiveInterface listener) {
        mOBDReceiveListeners.remove(listener);
        if (mDeviceDriver != null)
            mDeviceDriver.removeOBDReceivedMessagesListener(listener);
    }

    public void configure(int parameter) {
        if (mDeviceDriver != null)
            mDeviceDriver.configure(parameter);
    }

    public void getVIN() {
        if (mDeviceDriver != null)
            mDeviceDriver.getVIN();
    }

    public void login(long lastPackageReceived, long lastTripId, long lastTripSummaryTripId, long lastTripTotalPackages, long lastTripStartTime, long lastTripEndTime, long lastTripTotalKm) {
        if (mDeviceDriver != null)
            mDeviceDriver.login(lastPackageReceived, lastTripId, lastTripSummaryTripId, lastTripTotalPackages, lastTripStartTime, lastTripEndTime, lastTripTotalKm);
    }

    private void parseReceivedBytes(byte[] bytes) {
        mReceivedBytes.write(bytes, 0, bytes.length);
        String json;
        try {
            while ((json = JSonNative.byteToJSON(mReceivedBytes)) != null)
                mDeviceDriver.parseDeviceResponse(new JSONObject(json));
        } catch (JSONException e) {
            Log.e(TAG, "Unreadable message from the device", e);
            mReceivedBytes.reset();
        }
    }

    private void notifyDeviceState(int state) {
        for (int i = 0; i < mDeviceStateListeners.size(); i++) {
            OBDDeviceStateInterface listener = mDeviceStateListeners.get(i);
            if (state == BluetoothChatService.STATE_CONNECTING)
                listener.onDeviceStateConnecting();
            else if (state == BluetoothChatService.STATE_CONNECTED)
                listener.onDeviceStateConnected();
            else if (state == BluetoothChatService.STATE_NONE)
                listener.onDeviceStateDisconnected();
        }
    }
}
