/*
 * The calls OBDDeviceChatService makes on its driver: commands to the dongle and listener
 * registration, which the service repeats for every driver it builds.
 */
package com.callavex.obd;

import org.json.JSONObject;

/** A device-specific OBD driver, between OBDDeviceChatService and the dongle. */
public interface DeviceDriverInterface {

    /**
     * Gets one whole message at a time; OBDDeviceChatService splits the byte stream first.
     */
    void parseDeviceResponse(JSONObject message);

    void login(long lastPackageReceived, long lastTripId, long lastTripSummaryTripId, long lastTripTotalPackages, long lastTripStartTime, long lastTripEndTime, long lastTripTotalKm);

    void configure(int parameter);

    void getVIN();

    void sendMessageToDevice(JSONObject request);

    void addOBDReceivedMessagesListener(OBDDeviceReceiveInterface listener);

    void removeOBDReceivedMessagesListener(OBDDeviceReceiveInterface listener);
}
