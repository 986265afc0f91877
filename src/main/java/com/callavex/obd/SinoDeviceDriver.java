/*
 * Translates JSON messages from an OBD device into typed listener callbacks, and builds the JSON
 * commands sent back to it over Bluetooth. parseDeviceResponse dispatches on the numeric message
 * type and reshapes each payload. It shifts device timestamps by the clock offset measured at the
 * last ping, then reports results through notifyOBDReceivedMessagesToAll, which maps a callback
 * name to the matching listener method. Trip bookkeeping lives in static fields, so every instance
 * shares it: login seeds it from values the caller supplies, historical packets grow it, and
 * either a device trip summary or a change of trip id seen by validateTripSummaryGeneration
 * reports it and clears it. Every outgoing command passes through sendMessageToDevice, which
 * writes only while the Bluetooth service is connected.
 */
package com.callavex.obd;

import android.util.Log;

import com.callavex.bluetooth.BluetoothChatService;
import com.uuhelper.Application.JSonNative;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The instance fields hold the listeners and the transport, while the clock offset and trip
 * counters are static and so outlive any single driver object.
 */
public class SinoDeviceDriver implements DeviceDriverInterface {
    private static final String TAG = "SINO";

    /**
     * Observers are called in registration order. A listener added twice is called twice, and
     * remove drops only its first occurrence, as ArrayList.remove(Object) does.
     */
    private ArrayList<OBDDeviceReceiveInterface> mOBDDeviceReceiverListeners;
    /**
     * Transport for every outgoing command; its connection state is checked before each write.
     */
    private BluetoothChatService mBluetoothChatService;

    // Time measure
    private static long mDateDifference = 0;

    // Trip summary
    private static long mLastTripId = 0;
    /**
     * Set from each nonzero trip id passed to validateTripSummaryGeneration, then copied into
     * mLastTripId at the end of that same call.
     */
    private static long mCurrentTripId = 0;
    /**
     * Trip id of the last device-sent summary. While it is 0 (none seen, or login passed 0),
     * validateTripSummaryGeneration never synthesizes a summary.
     */
    private static long mLastTripSummaryTripId = 0;
    /**
     * Historical packets handled since the last reset. It also numbers each packet as
     * sequenceInTrip, so the first packet after a reset gets 1.
     */
    private static long mLastTripTotalPackages = 0;
    /**
     * Corrected time of the first historical packet since the last reset. It stays 0 until one
     * arrives, and the summaries treat 0 as unknown.
     */
    private static long mLastTripStartTime = 0;
    /**
     * Corrected time of the latest historical packet, or 0 if none has arrived since the last
     * reset.
     */
    private static long mLastTripEndTime = 0;
    /**
     * Mileage field of the latest historical packet, overwritten each time rather than summed; the
     * summaries divide it by 1000.0.
     */
    private static long mLastTripTotalKm = 0;

    // Alarm threshold values
    private static final int VALUE_ALARM_SPEEDING = 80;
    private static final int VALUE_ALARM_LOW_VOLTAGE = 105;
    private static final int VALUE_ALARM_TEMPERATURE = 138;
    private static final int VALUE_ALARM_ACCELERATION = 3;
    private static final int VALUE_ALARM_DECELERATION = 7;
    private static final int VALUE_ALARM_IDLE = 10;
    private static final int VALUE_ALARM_OVER_RPM = 3500;
    private static final int VALUE_ALARM_SHARP_TURN = 1;
    private static final int VALUE_ALARM_SHARP_LANE_CHANGE = 1;
    private static final int VALUE_ALARM_CRASH = 10;

    /**
     * Starts with no listeners. Nothing is sent until a caller invokes login, getVIN, configure or
     * sendMessageToDevice.
     */
    public SinoDeviceDriver(BluetoothChatService bluetoothChatService) {
        mOBDDeviceReceiverListeners = new ArrayList<>();
        mBluetoothChatService = bluetoothChatService;
    }

    /***
     * Manage service incoming messages, it is a way to generalize and cast the message to a common format for central service
     * @param message JSON message received from SINO_DRIVER
     */
    @Override
    public void parseDeviceResponse(final JSONObject message){
        // A missing or mistyped key throws JSONException, which ends handling of this message
        // here, including the trip check after the switch. Callbacks already fired for the message
        // are not undone.
        try {
            int messageType;
            long packageReceived = 0 ;
            // tripId starts at 0, so every case that does not set it leaves the trip check after
            // the switch with nothing to do.
            long tripId = 0;
            // The type string is read as a decimal integer, so a ping must carry "8193" to match
            // 0x2001. A non-numeric value throws NumberFormatException, which the JSONException
            // handler below does not catch.
            messageType = Integer.parseInt(message.getString(OBDCodesTable.PIN_DEVICE_RESPONSE_TYPE));
            Log.i(TAG,String.format("0x%04X", messageType));
            switch(messageType)
            {
                // The serial number comes from the top-level device id key and the VIN from the
                // nested data object. The serial is announced before the VIN is read, so a message
                // lacking the VIN still delivers the serial.
                case OBDCodesTable.RESPONSE_VIN:
                    Log.i(TAG,message.toString());
                    String serialNumber = message.getString(OBDCodesTable.PIN_DEVICE_ID);
                    notifyOBDReceivedMessagesToAll("onReceiveSerialNumber",serialNumber);
                    JSONObject data = message.getJSONObject(OBDCodesTable.PIN_DATA);
                    String vin = data.getString(OBDCodesTable.PIN_VIN);
                    notifyOBDReceivedMessagesToAll("onReceiveVIN",vin);
                    break;
                // Configuration replies are only logged; they change no state and notify no one.
                case OBDCodesTable.RESPONSE_CONFIG:
                  Log.i(TAG,message.toString());
                  break;
                case OBDCodesTable.RESPONSE_PING:
                  Log.i(TAG,message.toString());

                  data = message.getJSONObject(OBDCodesTable.PIN_DATA);
                  long time = data.getLong(OBDCodesTable.PIN_TIME);
                  // Offset in whole seconds between the phone clock and the device clock. Example:
                  // the phone at 10,000,500 ms and the device at 9,990 s give 10,500 ms, which
                  // truncates to 10 s, so later device timestamps get +10. Before any ping the
                  // offset is 0.
                  mDateDifference = System.currentTimeMillis() - (time * 1000);
                  mDateDifference = mDateDifference / 1000;

                  // Listeners get the raw device time converted to milliseconds, not the corrected
                  // one.
                  notifyOBDReceivedMessagesToAll("onReceivePing",time * 1000);
                  break;

                case OBDCodesTable.RESPONSE_HISTORICAL_DATA:
                    Log.i(TAG, "historical");
                    Log.i(TAG,message.toString());
                    // The output is rebuilt under listener-facing key names rather than forwarding
                    // the device payload.
                    data = new JSONObject();

                    JSONArray vehicleDynamicsDataRecord = new JSONArray();
                    JSONArray accelerationDataRecord = new JSONArray();
                    JSONObject dataTemp = message.getJSONObject(OBDCodesTable.PIN_DATA);

                    tripId = dataTemp.getLong(OBDCodesTable.PIN_TRIPID);
                    // A previous trip that never got its summary is summed up before this packet
                    // counts toward the new trip.
                    validateTripSummaryGeneration(tripId);
                    // Shift the device time by the measured clock difference.
                    time = dataTemp.getLong(OBDCodesTable.PIN_RTCTIME);
                    time = time + mDateDifference;
                    // Taken as reported. It also becomes mLastTripTotalKm below, replacing the
                    // previous value.
                    long kmTravelled = dataTemp.getLong(OBDCodesTable.PIN_MILEAGE);
                    long packetId = dataTemp.getLong(OBDCodesTable.PIN_DATANUM);
                    JSONArray accelerationDataArray = dataTemp.getJSONArray(OBDCodesTable.PIN_ACCELERATION_DATA);


                    // Each element of the acceleration array is itself an array of samples, which
                    // getVehicleAccelerationData collapses into one object, so the output keeps
                    // one entry per element.
                    for(int i=0;i<accelerationDataArray.length();i++)
                    {
                        JSONArray accelerationDynamicsItem = accelerationDataArray.getJSONArray(i);
                        accelerationDataRecord.put(getVehicleAccelerationData(accelerationDynamicsItem));
                    }

                    JSONArray vehicleDynamicsDataArray = dataTemp.getJSONArray(OBDCodesTable.PIN_VEHICLE_DYNAMICS_DATA);


                    // Likewise, each dynamics element is an array of type/value records, merged
                    // into one object per element by parseVehicleDynamicsData.
                    for(int i=0;i<vehicleDynamicsDataArray.length();i++)
                    {
                        JSONArray vehicleDynamicsItem = vehicleDynamicsDataArray.getJSONArray(i);
                        vehicleDynamicsDataRecord.put(parseVehicleDynamicsData(vehicleDynamicsItem));
                    }

                    // Counted only after both arrays have parsed, so a packet that throws is not
                    // counted. The increment comes before the put, so sequenceInTrip starts at 1.
                    mLastTripTotalPackages = mLastTripTotalPackages + 1;

                    data.put("sequenceInTrip",mLastTripTotalPackages);
                    data.put("tripID",tripId);
                    data.put("time",time);
                    data.put("mileage",kmTravelled);
                    data.put("dataNumber",packetId);
                    data.put("dynamicsData",vehicleDynamicsDataRecord);
                    data.put("accelerationData",accelerationDataRecord);
                    notifyOBDReceivedMessagesToAll("onReceiveHistoricalData", data);
                    notifyOBDReceivedMessagesToAll("onReceiveDataPacket",packetId);

                    // Only the first packet since a reset sets the start time; every packet moves
                    // the end time and the mileage.
                    if(mLastTripStartTime == 0)
                    {
                        mLastTripStartTime = time;
                    }

                    mLastTripEndTime = time;
                    mLastTripTotalKm = kmTravelled;
                    break;
                case OBDCodesTable.RESPONSE_TRIP_SUMMARY:
                  // Summary sent by the device for a finished trip. It carries the number of
                  // historical packets this driver counted, alongside the device's own datanum.
                  data = new JSONObject();
                  dataTemp = message.getJSONObject(OBDCodesTable.PIN_DATA);

                  double fuelConsumed = dataTemp.getDouble(OBDCodesTable.PIN_FUEL_CONSUMPTION);
                  kmTravelled = dataTemp.getLong(OBDCodesTable.PIN_MILEAGE);
                  packageReceived = dataTemp.getLong(OBDCodesTable.PIN_DATANUM);
                  tripId = dataTemp.getLong(OBDCodesTable.PIN_TRIPID);
                  time = dataTemp.getLong(OBDCodesTable.PIN_RTCTIME)+mDateDifference;

                  data.put("number",tripId);
                  data.put("date",time);
                  data.put("trip_packages_number",mLastTripTotalPackages);
                  // Mileage over 1000.0, for example 12345 becomes 12.345.
                  data.put("km",kmTravelled/1000.0);
                  data.put("fuel_consumed",fuelConsumed);
                  data.put("package_number",packageReceived);
                  // false marks a device-sent summary; validateTripSummaryGeneration sends true
                  // for the ones it builds.
                  data.put("is_fake",false);

                    // With no historical packet since the last reset, the summary's own corrected
                    // time stands in as the start.
                    if(mLastTripStartTime != 0)
                    {
                        data.put("date_start",mLastTripStartTime);
                    }
                    else
                    {
                        data.put("date_start",time);
                    }

                    // Putting null with org.json removes the key, so a summary with no packets
                    // carries no date_end at all.
                    if(mLastTripEndTime != 0)
                    {
                        data.put("date_end",mLastTripEndTime);
                    }
                    else
                    {
                        data.put("date_end",null);
                    }

                  notifyOBDReceivedMessagesToAll("onReceiveTripSummaryData",data);
                  notifyOBDReceivedMessagesToAll("onReceiveDataPacket",packageReceived);

                    // Marks this trip as summarized and clears the counters, so the next
                    // historical packet starts again at sequence 1. The trip check after the
                    // switch then compares mLastTripId against this id.
                    mLastTripSummaryTripId = tripId;
                    mLastTripTotalPackages = 0;
                    mLastTripStartTime = 0;
                    mLastTripEndTime = 0;
                    mLastTripTotalKm = 0;

                  Log.i(TAG,"trip-summary");
                  Log.i(TAG,message.toString());

                  break;
                // Here the dynamics field is a flat array of records, unlike the nested arrays of
                // historical data, so it yields one object. Real-time data does not touch the trip
                // state.
                case OBDCodesTable.RESPONSE_REAL_TIME_DATA:
                  dataTemp = message.getJSONObject(OBDCodesTable.PIN_DATA);
                  JSONArray listOfData = dataTemp.getJSONArray(OBDCodesTable.PIN_VEHICLE_DYNAMICS_DATA);
                  data= parseVehicleDynamicsData(listOfData);
                  data.put("mileage",dataTemp.getLong(OBDCodesTable.PIN_MILEAGE));
                  notifyOBDReceivedMessagesToAll("onReceiveRealTimeData",data);
                  Log.i(TAG,"real-time");
                  Log.i(TAG,message.toString());


                  break;
                case OBDCodesTable.RESPONSE_DTC_STORED:
                  Log.i(TAG,"DTC_STORED");
                  Log.i(TAG,message.toString());
                  dataTemp =  message.getJSONObject(OBDCodesTable.PIN_DATA);
                  // Reports only when total is above zero; an empty report fires no callback and
                  // no packet number. date is phone time in milliseconds, while device-time is
                  // corrected device seconds, so the two differ in unit.
                  if(dataTemp.getInt(OBDCodesTable.PIN_DTC_TOTAL) > 0) {
                        data = new JSONObject();
                        data.put("date", System.currentTimeMillis());
                        data.put("device-time",dataTemp.getLong(OBDCodesTable.PIN_RTCTIME) + mDateDifference);
                        data.put("codes", dataTemp.getJSONArray(OBDCodesTable.PIN_DTC_CODES));
                        notifyOBDReceivedMessagesToAll("onReceiveStoredDtcs", data);
                        notifyOBDReceivedMessagesToAll("onReceiveDataPacket",dataTemp.getLong(OBDCodesTable.PIN_DATANUM));
                    }
                    break;
                case OBDCodesTable.RESPONSE_DTC_PENDING:
                  Log.i(TAG,"DTC_PENDING");
                  Log.i(TAG,message.toString());
                  dataTemp =  message.getJSONObject(OBDCodesTable.PIN_DATA);
                  // Same shape and rule as stored codes, delivered to onReceivePendingDtcs
                  // instead.
                  if(dataTemp.getInt(OBDCodesTable.PIN_DTC_TOTAL) > 0)
                    {
                        data = new JSONObject();
                        data.put("date", System.currentTimeMillis());
                        data.put("device-time",dataTemp.getLong(OBDCodesTable.PIN_RTCTIME) + mDateDifference);
                        data.put("codes", dataTemp.getJSONArray(OBDCodesTable.PIN_DTC_CODES));
                        notifyOBDReceivedMessagesToAll("onReceivePendingDtcs", data);
                        notifyOBDReceivedMessagesToAll("onReceiveDataPacket",dataTemp.getLong(OBDCodesTable.PIN_DATANUM));
                    }
                    break;
                case OBDCodesTable.RESPONSE_ALARMS:
                    // Alarm fields are forwarded unchanged except for the time shift, and the
                    // nested state object is passed on as received. The trip id read here feeds
                    // the check after the switch, so an alarm from a new trip can also close the
                    // previous one.
                    dataTemp =  message.getJSONObject(OBDCodesTable.PIN_DATA);
                    tripId = dataTemp.getLong(OBDCodesTable.PIN_TRIPID);
                    // Shift the device time by the measured clock difference.
                    time = dataTemp.getLong(OBDCodesTable.PIN_TIME);
                    time = time + mDateDifference;
                    kmTravelled = dataTemp.getLong(OBDCodesTable.PIN_MILEAGE);
                    packetId = dataTemp.getLong(OBDCodesTable.PIN_DATANUM);
                    int alarmType = dataTemp.getInt(OBDCodesTable.PIN_ALARM_TYPE);
                    int alarmDescription = dataTemp.getInt(OBDCodesTable.PIN_ALARM_DESCRIPTION);
                    JSONObject alarmStateData = dataTemp.getJSONObject(OBDCodesTable.PIN_ALARM_STATE);

                    data = new JSONObject();
                    data.put("tripID", tripId);
                    data.put("time", time);
                    data.put("mileage",kmTravelled);
                    data.put("dataNumber",packetId);
                    data.put("alarmType",alarmType);
                    data.put("alarmDescription",alarmDescription);
                    data.put("alarmState",alarmStateData);
                    notifyOBDReceivedMessagesToAll("onReceiveAlarmsData", data);
                    break;
                // Unknown types are logged and otherwise ignored.
                default:
                    Log.i(TAG,message.toString());
                    break;
            }

            /**
             * Validate the trip summary generation, if last trip summary generated is not equals to last trip received, send a trip summary to client
             * If is the same, it means that updated trip summary information already sent.
             */
            validateTripSummaryGeneration(tripId);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Detects a change of trip id and, if the previous trip has no device summary, sends one built
     * from the counters with is_fake true. A zero id is ignored entirely. Example: mLastTripId 5,
     * mLastTripSummaryTripId 4, new id 6 gives a summary for trip 5 and cleared counters, and
     * mLastTripId becomes 6. Had mLastTripSummaryTripId been 5, nothing would be sent.
     */
    private void validateTripSummaryGeneration(long pTripId)
    {
        if(pTripId != 0) {
            mCurrentTripId = pTripId;

            // Same id as last time: there is no trip to close, and only the id is re-announced
            // below.
            if (mLastTripId != mCurrentTripId) {
                // Avoid to send a repeat trip summary.
                if (mLastTripId != 0) {
                    // The second test means synthesis waits until some device summary is on
                    // record. While it is 0, the counters are neither reported nor cleared here.
                    if (mLastTripSummaryTripId != mLastTripId && mLastTripSummaryTripId != 0) {
                        JSONObject data = new JSONObject();
                        try {
                            data.put("number", mLastTripId);

                            // Both date keys use the first packet's time. With no packets, both
                            // are removed by putting null.
                            if (mLastTripStartTime != 0) {
                                data.put("date_start", mLastTripStartTime);
                                data.put("date", mLastTripStartTime);
                            }
                            else
                            {
                                data.put("date_start", null);
                                data.put("date", null);
                            }

                            if (mLastTripEndTime != 0) {
                                data.put("date_end", mLastTripEndTime);
                            }
                            else
                            {
                                data.put("date_end", null);
                            }

                            data.put("trip_packages_number",mLastTripTotalPackages);
                            // Latest mileage over 1000.0, the same scaling as the device summary.
                            data.put("km", mLastTripTotalKm/1000.0);
                            data.put("is_fake", true);
                            data.put("fuel_consumed", 0);//Always 0
                            data.put("package_number", 0);//Always 0

                            // Cleared so the new trip's packets count from zero.
                            // mLastTripSummaryTripId is left unchanged, so it still names the last
                            // device-summarized trip.
                            mLastTripTotalPackages = 0;
                            mLastTripStartTime = 0;
                            mLastTripEndTime = 0;
                            mLastTripTotalKm = 0;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        notifyOBDReceivedMessagesToAll("onReceiveTripSummaryData", data);
                    }
                }
            }
            // Updated for every nonzero id, including repeats, so the next call compares against
            // this trip.
            mLastTripId = mCurrentTripId;

            // Announced on every call with a nonzero id. A historical packet passes through two
            // checks, so its trip id is reported twice.
            notifyOBDReceivedMessagesToAll("onReceiveTripId", mLastTripId);
        }
    }

    /***
     * Driver API used to make the login.
     */
    @Override
    public void login(final long lastPackageReceived, long lastTripId, long lastTripSummaryTripId, long lastTripTotalPackages, long lastTripStartTime, long lastTripEndTime, long lastTripTotalKm ){
        // Restores the static trip state from the caller's values before sending, so
        // validateTripSummaryGeneration compares against those ids rather than zeros. The device
        // is then asked to log in with lastPackageReceived as datanum.
        JSONObject message = new JSONObject();
        JSONObject data = new JSONObject();
        mLastTripId = lastTripId;
        mLastTripSummaryTripId = lastTripSummaryTripId;
        mLastTripTotalPackages = lastTripTotalPackages;
        mLastTripStartTime = lastTripStartTime;
        mLastTripEndTime = lastTripEndTime;
        mLastTripTotalKm = lastTripTotalKm;
        try {
            message.put(OBDCodesTable.PIN_DEVICE_ID,OBDCodesTable.DEVICE_ID);
            message.put(OBDCodesTable.PIN_DEVICE_RESPONSE_TYPE,OBDCodesTable.DO_LOGIN);
            message.put(OBDCodesTable.PIN_DATA,data);
            data.put(OBDCodesTable.PIN_DATANUM,lastPackageReceived);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // If the link is not connected, the state above is still restored but the login request is
        // dropped.
        sendMessageToDevice(message);
    }

    @Override
    public void configure(int parameter) {
        // Only parameter 1 has an action, which sends the phone's current time to the device; any
        // other value does nothing.
        switch (parameter)
        {
            case 1: // start device recovering
                Log.i(TAG,"START_DEVICE_RECOVERING" );
                setDate();// Sync the device clock
                Log.i(TAG,"FINISH_DEVICE_RECOVERING");
                break;
        }
    }

    @Override
    public void getVIN() {
        // Only the device id and the command type are sent; this request has no data object.
        JSONObject message = new JSONObject();
        try {
            message.put(OBDCodesTable.PIN_DEVICE_ID, OBDCodesTable.DEVICE_ID);
            message.put(OBDCodesTable.PIN_DEVICE_RESPONSE_TYPE, OBDCodesTable.GET_VIN);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendMessageToDevice(message);
    }

    /**
     * Send message to device directly, controlling if device is connected first.
     */
    @Override
    public void sendMessageToDevice(JSONObject request){
        // Writes only in STATE_CONNECTED; otherwise the request is dropped without error or retry.
        // The serialized JSON text is converted by JSonNative.JSONToByte, and any exception from
        // conversion or write is only printed.
        if ( mBluetoothChatService.getState( ) == BluetoothChatService.STATE_CONNECTED ) {
            try {
                String jsonStringify = request.toString();
                byte[] messageBytes = JSonNative.JSONToByte( jsonStringify );
                mBluetoothChatService.write( messageBytes );

            } catch( Exception ex ) {
                ex.printStackTrace( );
            }

        }
    }

    private void configureOBDDataParameters()
    {
        JSONObject message = new JSONObject();
        JSONObject data = new JSONObject();
        JSONObject conditions = new JSONObject();
        JSONArray parametersArray = new JSONArray();

        try {
            // Readings the device is asked to report. Each has a matching case in
            // parseVehicleDynamicsData, which also handles fuel status 2 although it is not
            // requested here.
            parametersArray.put(OBDCodesTable.TYPE_OBD_SPEED);
            parametersArray.put(OBDCodesTable.TYPE_OBD_RPM);
            parametersArray.put(OBDCodesTable.TYPE_OBD_ENGINE_TEMPERATURE);
            parametersArray.put(OBDCodesTable.TYPE_OBD_INTAKE_AIR_TEMPERATURE);
            parametersArray.put(OBDCodesTable.TYPE_OBD_MAP);
            parametersArray.put(OBDCodesTable.TYPE_OBD_MAF);
            parametersArray.put(OBDCodesTable.TYPE_OBD_ABSOLUTE_THROTTLE_POSITION);
            parametersArray.put(OBDCodesTable.TYPE_OBD_LOAD_PERCENTAGE);
            parametersArray.put(OBDCodesTable.TYPE_OBD_DISTANCE_TRAVELLED_MIL_ON);
            parametersArray.put(OBDCodesTable.TYPE_OBD_FUEL_STATUS_1);

            // count is taken from the array length, 10 here, so adding or removing a type keeps it
            // in step with stype.
            conditions.put(OBDCodesTable.PIN_OBD_COUNT,parametersArray.length());
            conditions.put(OBDCodesTable.PIN_OBD_STYPE,parametersArray);

            data.put(OBDCodesTable.PIN_OBD_FLAG_CONDITION, 1);
            data.put(OBDCodesTable.PIN_OBD_FLAG_GPS, 0);
            data.put(OBDCodesTable.PIN_OBD_FLAG_G_SENSOR, 1);
            data.put(OBDCodesTable.PIN_OBD_INTERVAL, 60);
            data.put(OBDCodesTable.PIN_OBD_CONDITIONS,conditions);

            message.put(OBDCodesTable.PIN_DEVICE_ID,OBDCodesTable.DEVICE_ID);
            message.put(OBDCodesTable.PIN_DEVICE_RESPONSE_TYPE, OBDCodesTable.CONFIG_OBD_PARAMETERS);
            message.put(OBDCodesTable.PIN_DATA,data);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        sendMessageToDevice(message);
    }

    private void setDate()
    {
        JSONObject message = new JSONObject();
        JSONObject data = new JSONObject();
        // The device clock is set in seconds, so the phone time in milliseconds is divided by
        // 1000, for example 10,000,500 ms becomes 10,000 s. The offset used for incoming data is
        // still measured only from pings.
        long currentTime = System.currentTimeMillis() / 1000;

        try {
            data.put(OBDCodesTable.PIN_TIME, currentTime);

            message.put(OBDCodesTable.PIN_DEVICE_ID, OBDCodesTable.DEVICE_ID);
            // The set-time code is sent under the same type key used by every outgoing command.
            message.put(OBDCodesTable.PIN_DEVICE_RESPONSE_TYPE, OBDCodesTable.PIN_DEVICE_RESPONSE_TYPE_SET_TIME);
            message.put(OBDCodesTable.PIN_DATA, data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendMessageToDevice(message);
    }

    private void configureAlarmParameters()
    {
        JSONObject message = new JSONObject();
        JSONObject alarmsStructure = new JSONObject();
        JSONObject data = new JSONObject();
        // Ten entries of identical shape are built, each with its type code, flag 1, beep 0 and
        // its threshold from the VALUE_ALARM constants. All of them go to the device in a single
        // configuration message.
        JSONArray alarms = new JSONArray();

        try {

            JSONObject alarmSpeeding = new JSONObject();
            alarmSpeeding.put(OBDCodesTable.PIN_ALARM_TYPE, OBDCodesTable.TYPE_ALARM_SPEEDING);
            alarmSpeeding.put(OBDCodesTable.PIN_ALARM_FLAG, 1);
            alarmSpeeding.put(OBDCodesTable.PIN_ALARM_BEEP, 0);
            alarmSpeeding.put(OBDCodesTable.PIN_OBD_VALUE, VALUE_ALARM_SPEEDING);
            alarms.put(alarmSpeeding);

            JSONObject alarmVoltage = new JSONObject();
            alarmVoltage.put(OBDCodesTable.PIN_ALARM_TYPE, OBDCodesTable.TYPE_ALARM_LOW_VOLTAGE);
            alarmVoltage.put(OBDCodesTable.PIN_ALARM_FLAG, 1);
            alarmVoltage.put(OBDCodesTable.PIN_ALARM_BEEP, 0);
            alarmVoltage.put(OBDCodesTable.PIN_OBD_VALUE, VALUE_ALARM_LOW_VOLTAGE);
            alarms.put(alarmVoltage);

            JSONObject alarmTemperature = new JSONObject();
            alarmTemperature.put(OBDCodesTable.PIN_ALARM_TYPE, OBDCodesTable.TYPE_ALARM_TEMPERATURE);
            alarmTemperature.put(OBDCodesTable.PIN_ALARM_FLAG, 1);
            alarmTemperature.put(OBDCodesTable.PIN_ALARM_BEEP, 0);
            alarmTemperature.put(OBDCodesTable.PIN_OBD_VALUE, VALUE_ALARM_TEMPERATURE);
            alarms.put(alarmTemperature);

            JSONObject alarmAcceleration = new JSONObject();
            alarmAcceleration.put(OBDCodesTable.PIN_ALARM_TYPE, OBDCodesTable.TYPE_ALARM_ACCELERATION);
            alarmAcceleration.put(OBDCodesTable.PIN_ALARM_FLAG, 1);
            alarmAcceleration.put(OBDCodesTable.PIN_ALARM_BEEP, 0);
            alarmAcceleration.put(OBDCodesTable.PIN_OBD_VALUE, VALUE_ALARM_ACCELERATION);
            alarms.put(alarmAcceleration);

            JSONObject alarmDeceleration = new JSONObject();
            alarmDeceleration.put(OBDCodesTable.PIN_ALARM_TYPE, OBDCodesTable.TYPE_ALARM_DECELERATION);
            alarmDeceleration.put(OBDCodesTable.PIN_ALARM_FLAG, 1);
            alarmDeceleration.put(OBDCodesTable.PIN_ALARM_BEEP, 0);
            alarmDeceleration.put(OBDCodesTable.PIN_OBD_VALUE, VALUE_ALARM_DECELERATION);
            alarms.put(alarmDeceleration);

            JSONObject alarmIdle = new JSONObject();
            alarmIdle.put(OBDCodesTable.PIN_ALARM_TYPE, OBDCodesTable.TYPE_ALARM_IDLE);
            alarmIdle.put(OBDCodesTable.PIN_ALARM_FLAG, 1);
            alarmIdle.put(OBDCodesTable.PIN_ALARM_BEEP, 0);
            alarmIdle.put(OBDCodesTable.PIN_OBD_VALUE, VALUE_ALARM_IDLE);
            alarms.put(alarmIdle);

            JSONObject alarmRPM = new JSONObject();
            alarmRPM.put(OBDCodesTable.PIN_ALARM_TYPE, OBDCodesTable.TYPE_ALARM_OVER_RPM);
            alarmRPM.put(OBDCodesTable.PIN_ALARM_FLAG, 1);
            alarmRPM.put(OBDCodesTable.PIN_ALARM_BEEP, 0);
            alarmRPM.put(OBDCodesTable.PIN_OBD_VALUE, VALUE_ALARM_OVER_RPM);
            alarms.put(alarmRPM);

            JSONObject alarmSharpTurn = new JSONObject();
            alarmSharpTurn.put(OBDCodesTable.PIN_ALARM_TYPE, OBDCodesTable.TYPE_ALARM_SHARP_TURN);
            alarmSharpTurn.put(OBDCodesTable.PIN_ALARM_FLAG, 1);
            alarmSharpTurn.put(OBDCodesTable.PIN_ALARM_BEEP, 0);
            alarmSharpTurn.put(OBDCodesTable.PIN_OBD_VALUE, VALUE_ALARM_SHARP_TURN);
            alarms.put(alarmSharpTurn);

            JSONObject alarmSharpLaneChange = new JSONObject();
            alarmSharpLaneChange.put(OBDCodesTable.PIN_ALARM_TYPE, OBDCodesTable.TYPE_ALARM_SHARP_LANE_CHANGE);
            alarmSharpLaneChange.put(OBDCodesTable.PIN_ALARM_FLAG, 1);
            alarmSharpLaneChange.put(OBDCodesTable.PIN_ALARM_BEEP, 0);
            alarmSharpLaneChange.put(OBDCodesTable.PIN_OBD_VALUE, VALUE_ALARM_SHARP_LANE_CHANGE);
            alarms.put(alarmSharpLaneChange);

            JSONObject alarmCrash = new JSONObject();
            alarmCrash.put(OBDCodesTable.PIN_ALARM_TYPE, OBDCodesTable.TYPE_ALARM_CRASH);
            alarmCrash.put(OBDCodesTable.PIN_ALARM_FLAG, 1);
            alarmCrash.put(OBDCodesTable.PIN_ALARM_BEEP, 0);
            alarmCrash.put(OBDCodesTable.PIN_OBD_VALUE, VALUE_ALARM_CRASH);
            alarms.put(alarmCrash);

            // All entries travel in one array under the alarms key of the data object.
            data.put(OBDCodesTable.PIN_ALARMS,alarms);

            message.put(OBDCodesTable.PIN_DEVICE_ID,OBDCodesTable.DEVICE_ID);
            message.put(OBDCodesTable.PIN_DEVICE_RESPONSE_TYPE,OBDCodesTable.CONFIG_ALARM);
            message.put(OBDCodesTable.PIN_DATA,data);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        sendMessageToDevice(message);
    }

    /**
     * Merges an array of type/value records into one object keyed by fixed names. A record whose
     * type has no case is skipped, but its datetime still applies. A repeated type overwrites the
     * earlier value. Throttle and load are read as doubles, the rest as ints, and an empty array
     * gives an empty object.
     */
    private JSONObject parseVehicleDynamicsData(JSONArray vehicleDinamycsDataArray)throws JSONException
    {
        JSONObject vehicleDynamicsDataObject = new JSONObject();
        for(int i=0;i<vehicleDinamycsDataArray.length();i++)
        {
            JSONObject recordData = vehicleDinamycsDataArray.getJSONObject(i);

            int type = recordData.getInt(OBDCodesTable.PIN_OBD_TYPE);

            switch (type)
            {
                case OBDCodesTable.TYPE_OBD_RPM:
                  vehicleDynamicsDataObject.put("RPM",recordData.getInt(OBDCodesTable.PIN_OBD_VALUE));
                  break;
                case OBDCodesTable.TYPE_OBD_SPEED:
                  vehicleDynamicsDataObject.put("speed", recordData.getInt(OBDCodesTable.PIN_OBD_VALUE));
                  break;
                case OBDCodesTable.TYPE_OBD_ENGINE_TEMPERATURE:
                  vehicleDynamicsDataObject.put("engineTemperature",recordData.getInt(OBDCodesTable.PIN_OBD_VALUE));
                  break;
                case OBDCodesTable.TYPE_OBD_MAF:
                  vehicleDynamicsDataObject.put("MAF",recordData.getInt(OBDCodesTable.PIN_OBD_VALUE));
                  break;
                case OBDCodesTable.TYPE_OBD_MAP:
                  vehicleDynamicsDataObject.put("MAP",recordData.getInt(OBDCodesTable.PIN_OBD_VALUE));
                  break;
                case OBDCodesTable.TYPE_OBD_DISTANCE_TRAVELLED_MIL_ON:
                  vehicleDynamicsDataObject.put("distanceWithMilOn",recordData.getInt(OBDCodesTable.PIN_OBD_VALUE));
                  break;
                case OBDCodesTable.TYPE_OBD_INTAKE_AIR_TEMPERATURE:
                  vehicleDynamicsDataObject.put("intakeAirTemperature",recordData.getInt(OBDCodesTable.PIN_OBD_VALUE));
                  break;
                case OBDCodesTable.TYPE_OBD_ABSOLUTE_THROTTLE_POSITION:
                  vehicleDynamicsDataObject.put("throttlePosition",recordData.getDouble(OBDCodesTable.PIN_OBD_VALUE));
                  break;
                case OBDCodesTable.TYPE_OBD_LOAD_PERCENTAGE:
                  vehicleDynamicsDataObject.put("loadPercentage",recordData.getDouble(OBDCodesTable.PIN_OBD_VALUE));
                  break;
                case OBDCodesTable.TYPE_OBD_FUEL_STATUS_1:
                  vehicleDynamicsDataObject.put("fuelStatus1",recordData.getInt(OBDCodesTable.PIN_OBD_VALUE));
                  break;
                case OBDCodesTable.TYPE_OBD_FUEL_STATUS_2:
                  vehicleDynamicsDataObject.put("fuelStatus2",recordData.getInt(OBDCodesTable.PIN_OBD_VALUE));
                  break;

            }

            // isNull is true for both a missing key and an explicit JSON null, so such records
            // leave time untouched. When several records carry a datetime, the last one sets time.
            if(!recordData.isNull(OBDCodesTable.PIN_OBD_DATETIME))
            {
                long dateWithoutUTCDifference = recordData.getLong(OBDCodesTable.PIN_OBD_DATETIME);
                // Same seconds offset as elsewhere: datetime 9,990 with an offset of 10 gives time
                // 10,000.
                dateWithoutUTCDifference = dateWithoutUTCDifference + mDateDifference;
                vehicleDynamicsDataObject.put("time",dateWithoutUTCDifference);
            }
        }

        return vehicleDynamicsDataObject;
    }

    /**
     * Every sample writes the same three keys, so the result holds only the last sample's x, y and
     * z. An empty array yields an empty object.
     */
    private JSONObject getVehicleAccelerationData(JSONArray accelerationDataArray) throws JSONException
    {
        JSONObject accelerationObject = new JSONObject();
        for(int i=0;i<accelerationDataArray.length();i++)
        {
            JSONObject internalObject = accelerationDataArray.getJSONObject(i);

            accelerationObject.put("accelerationX",internalObject.getInt(OBDCodesTable.PIN_OBD_X));
            accelerationObject.put("accelerationY",internalObject.getInt(OBDCodesTable.PIN_OBD_Y));
            accelerationObject.put("accelerationZ",internalObject.getInt(OBDCodesTable.PIN_OBD_Z));
        }

        return accelerationObject;
    }

    /**
     * Handle the Observer interface
     */
    @Override
    public void addOBDReceivedMessagesListener(OBDDeviceReceiveInterface listener) {
        mOBDDeviceReceiverListeners.add(listener);
    }

    @Override
    public void removeOBDReceivedMessagesListener(OBDDeviceReceiveInterface listener) {
        mOBDDeviceReceiverListeners.remove(listener);
    }
    /**
     * Iterates by index over the live list with size re-read each pass, so a listener added during
     * a callback is also reached in this round.
     */
    private void notifyOBDReceivedMessagesToAll(String notification, Object data) {
        for (int i = 0; i < mOBDDeviceReceiverListeners.size(); i++) {
            OBDDeviceReceiveInterface listener = mOBDDeviceReceiverListeners.get(i);
            notifyOBDReceivedMessages(listener, notification, data);
        }
    }
    /**
     * Dispatch is by exact string, and an unknown name calls nothing. The numeric callbacks cast
     * to Long, so callers must pass a long (autoboxed); an int would cause a ClassCastException.
     */
    private void notifyOBDReceivedMessages(OBDDeviceReceiveInterface listener, String notification, Object data) {
        if (notification.equals("onReceiveHistoricalData")) {
            listener.onReceiveHistoricalData((JSONObject)data);
        } else if (notification.equals("onReceiveVIN")) {
            listener.onReceiveVIN((String)data);
        } else if (notification.equals("onReceiveSerialNumber")) {
            listener.onReceiveSerialNumber((String)data);
        } else if (notification.equals("onReceivePing")) {
            listener.onReceivePing((Long)data);
        } else if (notification.equals("onReceiveDataPacket")) {
            listener.onReceiveDataPacket((Long)data);
        } else if (notification.equals("onReceiveTripId")) {
            listener.onReceiveTripId((Long)data);
        } else if (notification.equals("onReceiveRealTimeData")) {
            listener.onReceiveRealTimeData((JSONObject)data);
        } else if (notification.equals("onReceiveTripSummaryData")) {
            listener.onReceiveTripSummaryData((JSONObject)data);
        } else if (notification.equals("onReceiveStoredDtcs")) {
            listener.onReceiveStoredDtcs((JSONObject)data);
        } else if (notification.equals("onReceivePendingDtcs")) {
            listener.onReceivePendingDtcs((JSONObject)data);
        } else if(notification.equals("onReceiveAlarmsData")) {
            listener.onReceiveAlarmsData((JSONObject)data);
        }
    }

    /**
     * Key names and numeric codes of the device protocol. "type" is the key for the message type,
     * for each dynamics record and for each alarm entry, each in a different object. The response
     * codes shown begin with 0x2 except RESPONSE_CONFIG, and the command codes begin with 0x1.
     */
    private class OBDCodesTable
    {
        private final static String PIN_ALARM_TYPE = "type";

        private static final int TYPE_ALARM_SPEEDING = 0x01;
        private static final int TYPE_ALARM_LOW_VOLTAGE = 0x02;
        private static final int TYPE_ALARM_TEMPERATURE = 0x03;
        private static final int TYPE_ALARM_ACCELERATION = 0x04;
        private static final int TYPE_ALARM_DECELERATION = 0x05;
        private static final int TYPE_ALARM_IDLE = 0x06;
        private static final int TYPE_ALARM_OVER_RPM = 0x08;
        private static final int TYPE_ALARM_SHARP_LANE_CHANGE = 0x0B;
        private static final int TYPE_ALARM_SHARP_TURN = 0x0C;
        private static final int TYPE_ALARM_CRASH = 0x0E;

        private static final String PIN_ALARM_FLAG = "flag";
        private static final String PIN_ALARM_BEEP = "beep";

        private final static String PIN_ALARM_DESCRIPTION = "desc";
        private final static String PIN_ALARM_STATE = "state";

        private final static String PIN_OBD_FLAG_CONDITION = "flagcondition";
        private final static String PIN_OBD_FLAG_GPS = "flaggps";
        private final static String PIN_OBD_FLAG_G_SENSOR = "flaggsensor";
        private final static String PIN_OBD_INTERVAL = "interval";
        private final static String PIN_OBD_CONDITIONS = "condition";
        private final static String PIN_OBD_COUNT = "count";
        private final static String PIN_OBD_STYPE = "stype";
        private final static String PIN_OBD_TYPE = "type";
        private final static String PIN_OBD_VALUE = "value";
        private final static String PIN_OBD_DATETIME = "datetime";
        private final static String PIN_OBD_X = "x";
        private final static String PIN_OBD_Y = "y";
        private final static String PIN_OBD_Z = "z";

        private final static String PIN_DATA = "data";
        private final static String PIN_VIN = "vin";
        private final static String PIN_TIME = "time";
        private final static String PIN_DEVICE_RESPONSE_TYPE = "type";
        private final static String PIN_DATANUM = "datanum";
        private final static String PIN_FUEL_CONSUMPTION = "fuelconsumption";

        private final static String PIN_DTC_CODES = "fault";
        private final static String PIN_DTC_TOTAL = "total";

        private final static String PIN_TRIPID = "tripid";
        private final static String PIN_RTCTIME = "rtctime";
        private final static String PIN_MILEAGE = "mileage";
        private final static String PIN_VEHICLE_DYNAMICS_DATA = "gc";
        private final static String PIN_ACCELERATION_DATA = "gsen";
        private final static String PIN_ALARMS = "alarms";

        /**
         * These are matched in parseDeviceResponse against the decimal value parsed from the
         * message's type string.
         */
        private final static int RESPONSE_PING = 0x2001;
        private final static int RESPONSE_HISTORICAL_DATA = 0x2004;
        private final static int RESPONSE_REAL_TIME_DATA = 0x200E;
        private final static int RESPONSE_DTC_STORED = 0x2008;
        private final static int RESPONSE_DTC_PENDING = 0x2009;
        private final static int RESPONSE_TRIP_SUMMARY = 0x200D;
        private final static int RESPONSE_VIN = 0x2217;
        private final static int RESPONSE_CONFIG = 0x9999;
        private final static int RESPONSE_ALARMS = 0x200A;

        /**
         * Fixed identifier placed under obdid in every outgoing message. In incoming VIN replies,
         * the same key is read as the serial number.
         */
        private final static String DEVICE_ID = "dqehpq6201132000527";
        private final static int GET_VIN = 0x1217;
        private final static int DO_LOGIN = 0x1001;
        private final static int CONFIG_OBD_PARAMETERS = 0x1105;
        private final static int CONFIG_ALARM = 0x1103;
        private final static int PIN_DEVICE_RESPONSE_TYPE_SET_TIME = 0x110C;


        /**
         * Record type codes matched in parseVehicleDynamicsData; all of them except fuel status 2
         * are requested in configureOBDDataParameters.
         */
        private static final int TYPE_OBD_DISTANCE_TRAVELLED_MIL_ON = 0x2121;
        private static final int TYPE_OBD_RPM = 0x210C;
        private static final int TYPE_OBD_SPEED = 0x210D;
        private static final int TYPE_OBD_ENGINE_TEMPERATURE = 0x2105;
        private static final int TYPE_OBD_FUEL_STATUS_1 = 0x2103;
        private static final int TYPE_OBD_FUEL_STATUS_2 = 0x214F;
        private static final int TYPE_OBD_ABSOLUTE_THROTTLE_POSITION = 0x2111;
        private static final int TYPE_OBD_LOAD_PERCENTAGE = 0x2104;
        private static final int TYPE_OBD_MAP = 0x210B;
        private static final int TYPE_OBD_MAF = 0x2110;
        private static final int TYPE_OBD_INTAKE_AIR_TEMPERATURE = 0x210F;

        private static final String PIN_DEVICE_ID = "obdid";
    }
}
