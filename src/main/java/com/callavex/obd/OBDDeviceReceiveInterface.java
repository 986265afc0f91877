/*
 * Declares the callbacks through which the OBD driver hands over what it parsed from the dongle.
 * JSON payloads arrive as JSONObject, while identifiers, trip ids, ping times and packet numbers
 * arrive as strings or longs.
 */
package com.callavex.obd;

import org.json.JSONObject;

/** Receives the messages that the OBD driver parses from the dongle. */
public interface OBDDeviceReceiveInterface {

    void onReceiveHistoricalData(JSONObject historicalData);

    void onReceiveAlarmsData(JSONObject alarmsData);

    void onReceiveTripSummaryData(JSONObject tripSummaryData);

    void onReceiveVIN(String vin);

    void onReceiveSerialNumber(String serialNumber);

    void onReceiveRealTimeData(JSONObject realTimeData);

    void onReceiveTripId(long tripId);

    void onReceiveStoredDtcs(JSONObject storedDtcs);

    void onReceivePendingDtcs(JSONObject pendingDtcs);

    void onReceivePing(long lastDate);

    void onReceiveDataPacket(long packetNumber);
}
