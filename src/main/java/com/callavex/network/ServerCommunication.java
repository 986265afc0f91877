/*
 * Builds requests for the fleet server and turns its replies into local state through InfoStorage.
 * Most network calls first check connectivity with NetworkUtils and build their URL from the user
 * id and current vehicle code read from InfoStorage at call time, so a user must exist before most
 * calls can reach the right path. The historical, DTC, alarm, trip summary and confirm calls block
 * the calling thread and report success. The exception report, update, device, vehicle, purchase
 * and registration calls post from a new thread and report nothing back, while createUser and
 * getResourceFromServer let the caller choose. assertsServerSetup chains the user, vehicle and
 * device creation calls and polls storage after each one until all three are saved.
 */
package com.callavex.network;

import android.content.Context;
import android.util.Log;

import com.callavex.datastorage.DataStorage;
import com.callavex.datastorage.InfoStorage;
import com.callavex.utils.Consts;
import com.callavex.utils.ResourceUtils;

import java.io.File;
import java.io.IOException;
import java.util.TimeZone;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *         ServerCommunication class is responsible for all communications
 *         between the application and server sides. Here are included the
 *         server setup parts as creating user, vehicle, device, as well as
 *         updating the data on server. Here are also included the exchanging of
 *         information as the historical data, trip summary and the server
 *         informative areas as Home, Report Challenge, Next Failures, etc.
 */
public class ServerCommunication {

    private static final String TAG = "FLEET_SERVER";

    /**
     * Static, so all instances share one context: constructing any instance replaces the context
     * that every other instance, and any worker thread still running, uses for storage and
     * connectivity checks.
     */
    private static Context mContext;

    /**
     * ServerCommunication
     * 
     * @param c
     *            Application context
     */
    public ServerCommunication(Context c) {
        mContext = c;
    }

    /**
     * sendHistoricalDataFile
     * 
     * @param vehicleID
     *            id of the vehicle
     * @param histFile
     *            File with the historical data to be sent to server
     * @return The server response, or "ERROR" if nothing was sent.
     */
    public String sendHistoricalDataFile(String vehicleID, File histFile) {
        // Stays "ERROR" when the device is offline or when building or finishing the upload
        // throws; otherwise it holds whatever MultipartRequest.finish returns, so a caller detects
        // failure by comparing against this literal.
        String res = "ERROR";
        if (NetworkUtils.isNetworkConnected(mContext)) {

            // The path is the stored user id, then the current vehicle code from storage, then the
            // historical endpoint; both ids are read when the call runs.
            String URL_HISTORICAL = "https://api-v1.fleetapp.example" + "/user/" + InfoStorage.getUserID(mContext) + "/vehicle/"
                    + InfoStorage.getCurrentVehicleCode(mContext) + "/historical";

            try {

                // The request gets a single file part named "file" and is sent by finish, which
                // returns the reply as a string; both catch blocks leave res at its initial value.
                MultipartRequest multipartRequest = new MultipartRequest(URL_HISTORICAL, "UTF-8");
                multipartRequest.addFilePart("file", histFile);
                res = multipartRequest.finish();
                Log.i(TAG, "Send historical data: " + URL_HISTORICAL);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    /**
     * sendVehicleDtcs send vehicle DTCs to server
     * 
     * @param vehicleDtcs
     *            JSONObject array of Dtcs to be sent
     * @return True id sent data to server was successful, false otherwise.
     */
    public boolean sendVehicleDtcs(JSONObject vehicleDtcs) {
        boolean isOk = false;
        if (NetworkUtils.isNetworkConnected(mContext)) {
            String URL_SEND_DTCS = "https://api-v1.fleetapp.example" + "/user/" + InfoStorage.getUserID(mContext) + "/vehicle/"
                    + InfoStorage.getCurrentVehicleCode(mContext) + "/dtcs";
            try {
                // doPost returns the reply as a JSONObject carrying a "responseCode" field; if
                // that field is missing, getInt throws JSONException, which is caught below and
                // leaves the result false.
                JSONObject dtcs = RESTMethods.doPost(URL_SEND_DTCS, vehicleDtcs);
                Log.i(TAG, "DTC " + dtcs.toString());
                int responseCode = dtcs.getInt("responseCode");
                // Success is judged by RESTMethods.assertSynchronizationResponse rather than a
                // fixed 200 check, unlike the update and confirm calls further down.
                boolean res = RESTMethods.assertSynchronizationResponse(responseCode);
                if (res) {
                    isOk = true;
                    Log.i(TAG, "Send DTCs: " + URL_SEND_DTCS);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return isOk;
    }

    /**
     * sendVehicleAlarms send vehicle alarems to server
     * 
     * @param vehicleAlarms
     *            JSONObject array of Alarms to be sent
     * @return True id sent data to server was successful, false otherwise.
     */
    public boolean sendVehicleAlarms(JSONObject vehicleAlarms) {
        boolean isOk = false;
        if (NetworkUtils.isNetworkConnected(mContext)) {
            String URL_SEND_ALARMS = "https://api-v1.fleetapp.example" + "/user/" + InfoStorage.getUserID(mContext) + "/vehicle/"
                    + InfoStorage.getCurrentVehicleCode(mContext) + "/alarm";
            try {
                // Same flow as sendVehicleDtcs against the alarm endpoint, except that the reply
                // itself is not logged, only the URL on success.
                JSONObject alarms = RESTMethods.doPost(URL_SEND_ALARMS, vehicleAlarms);

                boolean res = RESTMethods.assertSynchronizationResponse(alarms.getInt("responseCode"));
                if (res) {
                    isOk = true;
                    Log.i(TAG, "Send Alarms: " + URL_SEND_ALARMS);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return isOk;
    }

    /**
     * sendVehicleTripSummary send vehicle Trip Summary to server
     * 
     * @param tripSummary
     *            JSONOBject with the trip summary
     * @param tripID
     *            id of trip
     * @return True if send to server was successful, false otherwise.
     */
    public boolean sendVehicleTripSummary(JSONObject tripSummary, long tripID) {
        boolean isOk = false;
        if (NetworkUtils.isNetworkConnected(mContext)) {
            // The trip id goes into the path, e.g. trip 42 for the current vehicle gives a URL
            // ending in /trip/42/summary.
            String URL_SEND_TRIP_SUMMARY = "https://api-v1.fleetapp.example" + "/user/" + InfoStorage.getUserID(mContext)
                    + "/vehicle/" + InfoStorage.getCurrentVehicleCode(mContext) + "/trip/" + tripID + "/summary";
            try {
                // The MAC is sent without colons, e.g. "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF".
                // With no MAC stored the key is left out, as put removes a key given null.
                String mac = InfoStorage.getDeviceMACAddress(mContext);
                tripSummary.put("mac", mac == null ? null : mac.replace(":", ""));

                // These puts add keys to the caller's own tripSummary object, so after the call it
                // also holds "mac" and "last_package"; a JSONException from either put skips the
                // post and the method returns false.
                tripSummary.put("last_package", InfoStorage.getLastPackageReceived(mContext));

                JSONObject response = RESTMethods.doPost(URL_SEND_TRIP_SUMMARY, tripSummary);
                int responseCode = response.getInt("responseCode");
                boolean res = RESTMethods.assertSynchronizationResponse(responseCode);
                if (res) {
                    isOk = true;
                    Log.i(TAG, "Send trips summary: " + URL_SEND_TRIP_SUMMARY);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return isOk;
    }

    public boolean sendTrackAction(JSONObject trackFile) {
        return true;
    }

    /**
     * sendExceptionReportToServer sends an exeption to the server so the server
     * can be notified of errors.
     * 
     * @param report
     *            the exception
     * @param fakeId
     *            user id to report with, or null to use the stored user id
     * @return Always false; the report is sent in a background thread.
     */
    public boolean sendExceptionReportToServer(final String report, String fakeId) {
        boolean isOK = false;

        if (NetworkUtils.isNetworkConnected(mContext)) {

            String URL_EXCEPTION;
            // A non-null fakeId replaces the stored user id in the path, so a report can be filed
            // even when no user id is stored.
            if (fakeId == null) {
                URL_EXCEPTION = "https://api-v1.fleetapp.example" + "/user/" + InfoStorage.getUserID(mContext) + "/report/error";
            } else {
                URL_EXCEPTION = "https://api-v1.fleetapp.example" + "/user/" + fakeId + "/report/error";
            }
            final JSONObject request = new JSONObject();
            try {
                // A failure to add the report is swallowed, in which case an empty object is
                // posted.
                request.put("report", report);
            } catch (JSONException e) {
            }
            // Copied to a final local so the anonymous Runnable below can capture it.
            final String exceptionUrl = URL_EXCEPTION;
            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        JSONObject response = RESTMethods.doPost(exceptionUrl, request);

                        Log.i(TAG, "EXCEPTION " + response.toString());
                        int responseCode = response.getInt("responseCode");
                        // The outcome of the general-response check is discarded; nothing is
                        // retried or stored, and a missing "responseCode" only prints a stack
                        // trace.
                        RESTMethods.assertGeneralResponse(responseCode);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            t.start();
        }

        return isOK;
    }

    /**
     * Create user on server
     * 
     * @param name
     *            System user name
     * @param phone
     *            System user phone number
     * @param email
     *            System user email
     * @param state
     *            System user state
     * @param shouldSyncronize
     *            True to create the user in the calling thread
     * @return True if the user was created synchronously, false otherwise.
     */
    public boolean createUser(String name, String phone, String email, String state, boolean shouldSyncronize) {
        boolean isOk = false;
        // Posts to the bare user collection, the only endpoint here whose path needs no stored
        // user id, which is why user creation has to come first in assertsServerSetup.
        final String URL_CREATE_USER = "https://api-v1.fleetapp.example" + "/user";
        if (NetworkUtils.isNetworkConnected(mContext)) {

            JSONObject req = new JSONObject();
            try {
                req.put("name", name);
                req.put("phone", phone);
                req.put("email", email);
                req.put("state", state);
                // The timezone comes from the device default as an ID such as "Europe/Lisbon", and
                // the language comes from ResourceUtils; if any put throws, the keys added before
                // it are still sent.
                String timeZone = TimeZone.getDefault().getID();
                req.put("timezone", timeZone);
                String userLanguage = ResourceUtils.getUserLanguage();

                req.put("language", userLanguage);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            final JSONObject request = req;
            // With shouldSyncronize set the call blocks and returns the real outcome; otherwise
            // the post runs on a new thread and this method returns false at once, so callers such
            // as assertsServerSetup must poll storage for the user id instead.
            if (shouldSyncronize) {
                isOk = doCreateUser(URL_CREATE_USER, request);
            } else {

                Thread t = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        doCreateUser(URL_CREATE_USER, request);
                    }
                });
                t.start();
            }

        }
        return isOk;
    }

    /**
     * On an accepted reply the server's "id" is stored first, which matters because
     * sendRegistrationID at the end returns without posting while no user id is stored. The whole
     * reply is then kept as user info, and its "settings" object, when present, is kept as app
     * info.
     */
    private boolean doCreateUser(String URL_CREATE_USER, JSONObject request) {
        boolean isOk = false;
        try {
            JSONObject userInfo = RESTMethods.doPost(URL_CREATE_USER, request);
            if (RESTMethods.assertGeneralResponse(userInfo.getInt("responseCode"))) {
                isOk = true;
                String userID = userInfo.getString("id");
                InfoStorage.setUserID(userID, mContext);
                InfoStorage.saveUserInfo(userInfo, mContext);
                if (userInfo.has("settings")) {
                    JSONObject appInfo = userInfo.getJSONObject("settings");
                    InfoStorage.saveAppInfo(appInfo, mContext);
                }
                sendRegistrationID(InfoStorage.getRegistrationId(mContext));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return isOk;
    }

    /**
     * Updates user on server
     * 
     */
    public void updateUser() {
        if (NetworkUtils.isNetworkConnected(mContext)) {
            String userId = InfoStorage.getUserID(mContext);
            // Returns without posting when no user id is stored, since the path needs it.
            if (userId == null) {
                return;
            }
            JSONObject userInfo = null;
            final String URL_UPDATE_USER = "https://api-v1.fleetapp.example" + "/user/" + userId + "/data";
            userInfo = InfoStorage.loadUserInfo(mContext);
            // The body is rebuilt from stored user info rather than sent as it is: first_name and
            // last_name are joined with a space, e.g. "Ana" and "Silva" give "Ana Silva". Timezone
            // and language are added first, so if a stored field is missing the JSONException
            // leaves them and any earlier fields in the body, and the PUT still goes out.
            JSONObject req = new JSONObject();
            try {
                String timeZone = TimeZone.getDefault().getID();
                req.put("timezone", timeZone);
                String userLanguage = ResourceUtils.getUserLanguage();
                req.put("language", userLanguage);

                req.put("name", userInfo.getString("first_name") + " " + userInfo.getString("last_name"));
                req.put("state", userInfo.getString("state"));
                req.put("city", userInfo.getString("city"));
                req.put("gender", userInfo.getString("gender"));
                req.put("birth_date", userInfo.getString("birth_date"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            final JSONObject methodData = req;

            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        JSONObject userInfo = RESTMethods.doPut(URL_UPDATE_USER, methodData);
                        // Only a 200 reply is logged; the reply is not stored, unlike
                        // updateVehicle, which saves its reply.
                        if (userInfo != null && userInfo.getInt("responseCode") == 200) {
                            Log.i(TAG, "Updated user");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            t.start();
        }
    }

    /**
     * Updates application info on server
     * 
     * @see InfoStorage#saveAppInfo(JSONObject, Context)
     */
    public void updateSettings() {
        if (NetworkUtils.isNetworkConnected(mContext)) {

            String userId = InfoStorage.getUserID(mContext);
            if (userId == null) {
                return;
            }
            JSONObject appInfo = null;
            final String URL_UPDATE_APP_SETTINGS = "https://api-v1.fleetapp.example" + "/user/" + userId + "/app/settings";
            // The object from loadAppInfo is posted unchanged, with nothing added, and no part of
            // the reply is saved.
            appInfo = InfoStorage.loadAppInfo(mContext);

            final JSONObject methodData = appInfo;

            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        JSONObject appInfo = RESTMethods.doPost(URL_UPDATE_APP_SETTINGS, methodData);
                        if (appInfo != null) {
                            int responseCode = appInfo.getInt("responseCode");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            t.start();
        }
    }

    /**
     * Creates device on server from the stored MAC address, serial number and
     * last received package.
     */
    public void createDevice() {

        if (NetworkUtils.isNetworkConnected(mContext)) {
            // The user id is not checked here, so a null id ends up in the path;
            // assertsServerSetup calls this only once hasUser is true.
            String userId = InfoStorage.getUserID(mContext);
            String deviceMac = InfoStorage.getDeviceMACAddress(mContext);
            String serialNumber = InfoStorage.getDeviceSerialNumber(mContext);
            long lastPackageRead = InfoStorage.getLastPackageReceived(mContext);

            // Both values are required: the MAC forms the last path segment and the serial number
            // goes in the body.
            if (deviceMac == null || serialNumber == null) {
                return;
            }
            // Colons are stripped the same way as in sendVehicleTripSummary, so the path segment
            // contains no colons.
            deviceMac = deviceMac.replace(":", "");
            final String URL_CREATE_DEVICE = "https://api-v1.fleetapp.example" + "/user/" + userId + "/vehicle/device/" + deviceMac;

            JSONObject req = new JSONObject();
            try {
                req.put("last_package", lastPackageRead);
                req.put("serial_number", serialNumber);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            final JSONObject request = req;
            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        JSONObject deviceInfo = RESTMethods.doPost(URL_CREATE_DEVICE, request);
                        // Only a reply accepted by assertGeneralResponse is saved as device info,
                        // which assertsServerSetup then looks for through loadDeviceInfo.
                        if (RESTMethods.assertGeneralResponse(deviceInfo.getInt("responseCode"))) {
                            InfoStorage.saveDeviceInfo(deviceInfo, mContext);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            t.start();
        }
    }

    /**
     * Creates vehicle on server from the stored vehicle information
     * 
     * @see InfoStorage#saveVehicleManual(JSONObject, Context)
     */
    public void createVehicle() {
        if (NetworkUtils.isNetworkConnected(mContext)) {
            String userId = InfoStorage.getUserID(mContext);
            String vehicleId = InfoStorage.getCurrentVehicleCode(mContext);
            // A vehicle code must already be stored locally; the server vehicle is created under
            // that code, with the body taken from loadVehicleInfo.
            if (vehicleId == null) {
                return;
            }

            final String URL_CREATE_VEHICLE = "https://api-v1.fleetapp.example" + "/user/" + userId + "/vehicle/" + vehicleId;

            JSONObject req = InfoStorage.loadVehicleInfo(mContext);

            final JSONObject methodData = req;

            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        JSONObject vehicleInfo = RESTMethods.doPost(URL_CREATE_VEHICLE, methodData);
                        // Creation counts as done only on a 200; the reply is saved through
                        // saveVehicleManual, and assertsServerSetup checks loadVehicleManual to
                        // see whether it arrived.
                        if (vehicleInfo != null && vehicleInfo.getInt("responseCode") == 200) {
                            InfoStorage.saveVehicleManual(vehicleInfo, mContext);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            t.start();
        }
    }

    /**
     * Updates vehicle on server
     * 
     * @param isMileageManual
     *            False to leave the mileage fields out of the update
     * @see InfoStorage#saveVehicleManual(JSONObject, Context)
     */
    public void updateVehicle(boolean isMileageManual) {
        if (NetworkUtils.isNetworkConnected(mContext)) {
            String userId = InfoStorage.getUserID(mContext);
            String vehicleId = InfoStorage.getCurrentVehicleCode(mContext);
            if (vehicleId == null) {
                return;
            }
            final String URL_UPDATE_VEHICLE = "https://api-v1.fleetapp.example" + "/user/" + userId + "/vehicle/" + vehicleId;
            JSONObject req = InfoStorage.loadVehicleInfo(mContext);
            // When mileage was not entered by hand, km_base and km_oil are removed from the loaded
            // object, so the PUT body carries no mileage fields.
            if (!isMileageManual) {
                req.remove("km_base");
                req.remove("km_oil");
            }
            final JSONObject methodData = req;

            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // Uses PUT on the same path that createVehicle POSTs to; a 200 reply
                        // replaces the saved vehicle data.
                        JSONObject vehicleInfo = RESTMethods.doPut(URL_UPDATE_VEHICLE, methodData);
                        if (vehicleInfo != null && vehicleInfo.getInt("responseCode") == 200) {
                            InfoStorage.saveVehicleManual(vehicleInfo, mContext);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            t.start();
        }
    }

    /**
     * assertsServerSetup assert if user and vehicle was successfully created on
     * server.
     * 
     * @return True if the user and vehicle necessary information was already
     *         saved at phone, false otherwise.
     * 
     */
    public boolean assertsServerSetup() {
        // Once the stored flag is set, the method returns at once without any network call or
        // polling.
        boolean isServerSetupOk = InfoStorage.getIsServerSetupOk(mContext);

        if (!isServerSetupOk) {
            boolean hasUser = false;
            boolean hasVehicle = false;
            boolean hasDevice = false;

            // Up to five rounds. Each missing item is requested asynchronously and then checked
            // after a fixed 3 s sleep, so one round can take about 9 s and the whole method can
            // block its thread for about 45 s.
            for (int i = 0; i < 5; i++) {

                String userID = InfoStorage.getUserID(mContext);
                if (userID != null) {
                    hasUser = true;
                } else {
                    hasUser = false;
                }

                if (!hasUser) {
                    String name = InfoStorage.getUserName(mContext);
                    String phone = InfoStorage.getUserPhone(mContext);
                    String email = InfoStorage.getUserEmail(mContext);
                    String state = InfoStorage.getUserState(mContext);
                    // createUser is called in its threaded mode, so its return value says nothing;
                    // success is seen only if the worker thread stores the user id before the
                    // sleep ends.
                    createUser(name, phone, email, state, false);

                    try {
                        Thread.sleep(3000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (InfoStorage.getUserID(mContext) != null) {
                        hasUser = true;
                    } else {
                        hasUser = false;
                    }
                }

                JSONObject vehicleManual = InfoStorage.loadVehicleManual(mContext);

                if (vehicleManual != null) {
                    hasVehicle = true;
                } else {
                    hasVehicle = false;
                }

                // The vehicle and the device are requested only once a user id exists, because
                // both create URLs include it.
                if (hasUser && !hasVehicle) {
                    createVehicle();

                    try {
                        Thread.sleep(3000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (InfoStorage.loadVehicleManual(mContext) != null) {
                        hasVehicle = true;
                    } else {
                        hasVehicle = false;
                    }
                }

                JSONObject deviceInfo = InfoStorage.loadDeviceInfo(mContext);

                if (deviceInfo != null) {
                    hasDevice = true;
                } else {
                    hasDevice = false;
                }

                if (hasUser && !hasDevice) {
                    createDevice();

                    try {
                        Thread.sleep(3000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (InfoStorage.loadDeviceInfo(mContext) != null) {
                        hasDevice = true;
                    } else {
                        hasDevice = false;
                    }
                }

                // The flag is stored only when user, vehicle and device are all present, and it
                // lets later calls skip the loop entirely.
                if (hasUser && hasVehicle && hasDevice) {
                    InfoStorage.setIsServerSetupOk(mContext, true);
                    break;
                }
            }

            // The device is left out of this result, so the method can return true while the flag
            // stays unset, and the next call then runs the loop again.
            return hasUser && hasVehicle;
        } else {
            return isServerSetupOk;
        }
    }

    public boolean confirmMaintenanceDone(String resultDate, double cost, String garage, String comments) {
        boolean isMaintenanceDone = false;
        // Blocks the calling thread and uses the separate maintenance host. A 200 reply replaces
        // the next-maintenance status, the same store that the "next_maintenance" sub-area writes
        // in saveResourcesToLocalStorage; any JSONException is swallowed and the method returns
        // false.
        if (NetworkUtils.isNetworkConnected(mContext)) {
            String userId = InfoStorage.getUserID(mContext);
            String vehicleId = InfoStorage.getCurrentVehicleCode(mContext);
            if (vehicleId == null) {
                return isMaintenanceDone;
            }

            final String URL_CONFIRM_MAINTENANCE = "https://maintenance.fleetapp.example" + "/user/" + userId
                    + "/vehicle/" + vehicleId + "/maintenance/done";

            JSONObject req = new JSONObject();
            try {
                req.put("date_done", resultDate);
                req.put("cost_done", cost);
                req.put("garage_done", garage);
                req.put("info_done", comments);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            final JSONObject methodData = req;
            try {
                JSONObject confirmationResponse = RESTMethods.doPost(URL_CONFIRM_MAINTENANCE, methodData);
                if (confirmationResponse != null && confirmationResponse.getInt("responseCode") == 200) {
                    InfoStorage.saveCarStatusNextMaintenance(confirmationResponse, mContext);
                    Log.i(TAG, "Confirm maintenance: " + URL_CONFIRM_MAINTENANCE);
                    isMaintenanceDone = true;
                }
            } catch (JSONException e) {
            }
        }
        return isMaintenanceDone;
    }

    public boolean confirmOilChangeDone(String date, double cost, String garage, String comments, String type,
            long nextOilMaintenanceKM) {
        boolean isOilChangedDone = false;
        // Same flow as confirmMaintenanceDone, with the oil type and the next change distance
        // added to the body; a 200 reply replaces the next-oil-change status, the store that the
        // "next_oil_change" sub-area also writes.
        if (NetworkUtils.isNetworkConnected(mContext)) {
            String userId = InfoStorage.getUserID(mContext);
            String vehicleId = InfoStorage.getCurrentVehicleCode(mContext);
            if (vehicleId == null) {
                return isOilChangedDone;
            }

            final String URL_CONFIRM_OIL_CHANGE = "https://maintenance.fleetapp.example" + "/user/" + userId + "/vehicle/"
                    + vehicleId + "/oil/done";

            JSONObject req = new JSONObject();
            try {
                req.put("date_done", date);
                req.put("cost_done", cost);
                req.put("garage_done", garage);
                req.put("info_done", comments);
                req.put("oil_type", type);
                req.put("next_oil_change_km", nextOilMaintenanceKM);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            final JSONObject methodData = req;
            try {
                JSONObject confirmationResponse = RESTMethods.doPost(URL_CONFIRM_OIL_CHANGE, methodData);
                if (confirmationResponse != null && confirmationResponse.getInt("responseCode") == 200) {
                    InfoStorage.saveCarStatusNextOilChange(confirmationResponse, mContext);
                    Log.i(TAG, "Confirm oil change: " + URL_CONFIRM_OIL_CHANGE);
                    isOilChangedDone = true;
                }
            } catch (JSONException e) {
            }
        }
        return isOilChangedDone;
    }

    /**
     * Gets a resource from server and stores it locally by its sub area.
     *
     */
    public boolean getResourceFromServer(String GCM_AREA, String GCM_SUB_AREA, boolean shouldSyncronize) {

        // GCM_AREA is used whole as the request URL, and GCM_SUB_AREA only picks the local store.
        // In the synchronous mode the result reflects a 200 reply; in the threaded mode the method
        // returns false straight away.
        boolean isResourceOk = false;
        if (NetworkUtils.isNetworkConnected(mContext)) {

            final String URL_GET_RESOURCES = GCM_AREA;
            final String subArea = GCM_SUB_AREA;

            if (shouldSyncronize) {
                isResourceOk = doGetResourceFromServer(URL_GET_RESOURCES, subArea);
            } else {
                Thread getResource = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        doGetResourceFromServer(URL_GET_RESOURCES, subArea);
                    }
                });
                getResource.start();
            }
        }

        return isResourceOk;
    }

    private boolean doGetResourceFromServer(String URL_GET_RESOURCES, String subArea) {
        boolean isResourceOk = false;
        JSONObject server_info;
        try {
            server_info = RESTMethods.doGet(URL_GET_RESOURCES);
            if (server_info != null) {
                // The fetch time in milliseconds is added before the status check, so any stored
                // resource carries an "updated" field holding the value System.currentTimeMillis
                // returned at fetch.
                server_info.put("updated", System.currentTimeMillis());
                int responseCode = server_info.getInt("responseCode");
                // Only a 200 stores the resource, and the result is true even when the sub-area
                // matches no store.
                if (responseCode == 200) {
                    isResourceOk = true;
                    saveResourcesToLocalStorage(server_info, URL_GET_RESOURCES, subArea);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return isResourceOk;
    }

    private void saveResourcesToLocalStorage(JSONObject resource, String URL_GET_RESOURCES, String areaCode) {
        // The sub-area name picks both the store and the track action recorded with the URL; names
        // are compared exactly and case-sensitively, and an unknown name stores and records
        // nothing.
        if (areaCode.equals("home")) {
            InfoStorage.saveHomeInfo(resource, mContext);
            DataStorage.storeTrackActions(Consts.Action.RECEIVE_PUSH_HOME, URL_GET_RESOURCES);
        } else if (areaCode.equals("grade")) {
            InfoStorage.saveReportGrade(resource, mContext);
            DataStorage.storeTrackActions(Consts.Action.RECEIVE_PUSH_GRADE, URL_GET_RESOURCES);
        } else if (areaCode.equals("challenge")) {
            InfoStorage.saveReportChallenge(resource, mContext);
            DataStorage.storeTrackActions(Consts.Action.RECEIVE_PUSH_CHALLENGE_UPDATE, URL_GET_RESOURCES);
        } else if (areaCode.equals("next_maintenance")) {
            InfoStorage.saveCarStatusNextMaintenance(resource, mContext);
            DataStorage.storeTrackActions(Consts.Action.RECEIVE_PUSH_NEXT_MAINTENANCE, URL_GET_RESOURCES);
        } else if (areaCode.equals("next_oil_change")) {
            InfoStorage.saveCarStatusNextOilChange(resource, mContext);
            DataStorage.storeTrackActions(Consts.Action.RECEIVE_PUSH_NEXT_OIL_CHANGE, URL_GET_RESOURCES);
        } else if (areaCode.equals("failures_info")) {
            InfoStorage.saveCarStatusFailuresInfo(resource, mContext);
            DataStorage.storeTrackActions(Consts.Action.RECEIVE_PUSH_FAILURES_INFO, URL_GET_RESOURCES);
        } else if (areaCode.equals("poluents_info")) {
            InfoStorage.saveCarStatusPoluentsInfo(resource, mContext);
            DataStorage.storeTrackActions(Consts.Action.RECEIVE_PUSH_POLUENTS_INFO, URL_GET_RESOURCES);
        } else if (areaCode.equals("day")) {
            InfoStorage.saveDailyStats(resource, mContext);
            DataStorage.storeTrackActions(Consts.Action.RECEIVE_PUSH_DAY, URL_GET_RESOURCES);
        } else if (areaCode.equals("last_days")) {
            InfoStorage.saveLastDaysStats(resource, mContext);
            DataStorage.storeTrackActions(Consts.Action.RECEIVE_PUSH_DAYS, URL_GET_RESOURCES);
        } else if (areaCode.equals("trips_day")) {
            InfoStorage.saveDailyTrips(resource, mContext);
            DataStorage.storeTrackActions(Consts.Action.RECEIVE_PUSH_TRIP_DAY, URL_GET_RESOURCES);
        } else if (areaCode.equals("trips_last_days")) {
            InfoStorage.saveLastDaysTrips(resource, mContext);
            DataStorage.storeTrackActions(Consts.Action.RECEIVE_PUSH_TRIP_DAYS, URL_GET_RESOURCES);
        } else if (areaCode.equals("vehicle_usage")) {
            InfoStorage.saveVehicleUsageInfo(resource, mContext);
            DataStorage.storeTrackActions(Consts.Action.RECEIVE_PUSH_VEHICLE_USAGE, URL_GET_RESOURCES);
        }
    }

    public void notifyUserPurchase(String purchaseType) {
        if (NetworkUtils.isNetworkConnected(mContext)) {
            final String URL_NOTIFY_DEVICE_BUY = "https://api-v1.fleetapp.example" + "/user/" + InfoStorage.getUserID(mContext)
                    + "/purchase";
            JSONObject req = new JSONObject();
            try {
                req.put("purchase_type", purchaseType);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            final JSONObject methodData = req;

            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {
                    // The setup check runs inside the worker because it can block for tens of
                    // seconds; the purchase is posted afterwards whatever the check returns, and
                    // the reply is ignored.
                    assertsServerSetup();
                    RESTMethods.doPost(URL_NOTIFY_DEVICE_BUY, methodData);
                }
            });
            t.start();
        }
    }

    public void sendRegistrationID(String regid) {
        if (NetworkUtils.isNetworkConnected(mContext)) {

            // Returns early while no user id is stored, which is why doCreateUser saves the id
            // before calling this. The registration id is sent under the "android" key, and a null
            // regid makes put drop the key, so an empty body is posted.
            String userId = InfoStorage.getUserID(mContext);
            if (userId == null) {
                return;
            }

            final String URL_REGISTER_PUSH = "https://api-v1.fleetapp.example" + "/user/" + InfoStorage.getUserID(mContext)
                    + "/device/";

            JSONObject req = new JSONObject();
            try {
                req.put("android", regid);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            final JSONObject inquiry = req;
            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        JSONObject response = RESTMethods.doPost(URL_REGISTER_PUSH, inquiry);
                        RESTMethods.assertGeneralResponse(response.getInt("responseCode"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            t.start();
        }
    }

}
