package com.callavex.obd;

/** Receives the connection states of the OBD dongle, on the main thread. */
public interface OBDDeviceStateInterface {

    void onDeviceStateConnecting();

    void onDeviceStateConnected();

    void onDeviceStateDisconnected();
}
