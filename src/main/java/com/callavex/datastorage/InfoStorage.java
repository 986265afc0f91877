/*
 * Persists the app's small state values and cached JSON documents in Android SharedPreferences,
 * using static get/set and load/save pairs that each work on one key. Scalars for the user, the
 * paired device, the current vehicle code and the app registration live in the default
 * preferences. Status flags, JSON documents, reports, car status, notifications and trip stats
 * each use a named private file. The manual, DTC and drive-stats methods open a file named after
 * the current vehicle code, so setCurrentVehicleCode must run before them and decides which
 * vehicle's data they see. Every write goes through commit, and every JSON load returns null when
 * nothing is stored or the text fails to parse.
 */
package com.callavex.datastorage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state. Each method opens its preferences through the Context it is given, and
 * every call starts from a new lookup of the file, so no caching happens here.
 */
public class InfoStorage {
	
	/**
	 * Name of the private file that holds the three status flags below. The constants are public,
	 * so other code may read the same keys directly. Changing any of these values leaves flags
	 * stored under the old text unreachable.
	 */
	public static final String PREF_APP_STATUS_FILE = "PREF_APP_STATUS";
	/**
	 * Keys inside PREF_APP_STATUS_FILE. Each is read as a boolean with a false default, so a flag
	 * that was never written reports false.
	 */
	public static final String PREF_APP_STATUS_IS_SERVER_SETUP_OK = "PREF_APP_IS_SERVER_SETUP_OK";
	public static final String PREF_APP_STATUS_DEVICE_IS_CONNECTED = "PREF_DEVICE_IS_CONNECTED";
	public static final String PREF_APP_STATUS_DEVICE_IS_FORCED_CONNECTION = "PREF_DEVICE_IS_FORCED_CONNECTION";
	
	/**
	 * The local false is always replaced by getBoolean, whose own false default applies when the
	 * key is absent. A stored false and a never-written flag therefore look the same to callers.
	 */
	public static boolean getIsForcedBluetoothConnection(Context appC){
		boolean isForced = false;
		SharedPreferences prefs =  appC.getSharedPreferences(PREF_APP_STATUS_FILE, Context.MODE_PRIVATE);
		isForced = prefs.getBoolean(PREF_APP_STATUS_DEVICE_IS_FORCED_CONNECTION, false);
		return isForced;
	}
	
	/**
	 * commit writes the value to storage on the calling thread before returning, so a later
	 * getIsForcedBluetoothConnection sees the new value. The boolean result of commit is not
	 * looked at.
	 */
	public static void setIsForcedBluetoothConnection(Context appC, boolean isForced){
		SharedPreferences prefs =  appC.getSharedPreferences(PREF_APP_STATUS_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(PREF_APP_STATUS_DEVICE_IS_FORCED_CONNECTION, isForced);
		edit.commit();
		return;
	}
	
	/**
	 * Reads a key separate from the forced flag, so the connected and forced flags can both be
	 * true, or both false, at the same time.
	 */
	public static boolean getIsDeviceConnected(Context appC){
		boolean isC = false;
		SharedPreferences prefs =  appC.getSharedPreferences(PREF_APP_STATUS_FILE, Context.MODE_PRIVATE);
		isC = prefs.getBoolean(PREF_APP_STATUS_DEVICE_IS_CONNECTED, false);
		return isC;
	}
	
	/**
	 * Overwrites only the connected flag; the other two status flags in the same file stay as they
	 * were.
	 */
	public static void setIsDeviceConnected(Context appC, boolean isConnected){
		SharedPreferences prefs =  appC.getSharedPreferences(PREF_APP_STATUS_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(PREF_APP_STATUS_DEVICE_IS_CONNECTED, isConnected);
		edit.commit();
		return;
	}
	
	/**
	 * Returns false until setIsServerSetupOk(true) has been committed.
	 */
	public static boolean getIsServerSetupOk(Context appC){
		boolean isSetup = false;
		SharedPreferences prefs =  appC.getSharedPreferences(PREF_APP_STATUS_FILE, Context.MODE_PRIVATE);
		isSetup = prefs.getBoolean(PREF_APP_STATUS_IS_SERVER_SETUP_OK, false);
		return isSetup;
	}
	
	public static void setIsServerSetupOk(Context appC, boolean isSetupOk){
		SharedPreferences prefs =  appC.getSharedPreferences(PREF_APP_STATUS_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(PREF_APP_STATUS_IS_SERVER_SETUP_OK, isSetupOk);
		edit.commit();
		return;
	}
	
	/**
	 * Serves both as the file name and as the single key this code writes inside that file.
	 */
	public static final String PREF_APP_INFO = "PREF_APP_INFO";
	
	/**
	 * Parses the stored text into a new JSONObject on every call, so changes a caller makes to the
	 * result are not stored until saveAppInfo runs. When nothing was saved, or when parsing
	 * throws, the result is null, and callers cannot tell corrupt data from absent data.
	 */
	public static JSONObject loadAppInfo(Context appC){
		JSONObject appJSONInfo = null;
		SharedPreferences prefsUserInfo = appC.getSharedPreferences(PREF_APP_INFO, Context.MODE_PRIVATE);
		String jsonUserInfoString = prefsUserInfo.getString(PREF_APP_INFO, null);

		
		// Skipping the parse when no entry exists keeps null away from the JSONObject constructor
		// and leaves the result null.
		if (jsonUserInfoString != null) {
			// Parse the stored JSON object
			try {				
				appJSONInfo = new JSONObject(jsonUserInfoString);
			} catch (Exception e) {
				e.printStackTrace();				
			}
		}
		return appJSONInfo;
	}
	
	/**
	 * A null argument returns without touching storage, so this method cannot erase saved info.
	 * Otherwise toString serializes the whole object and replaces the previous entry; nothing is
	 * merged with it.
	 */
	public static void saveAppInfo(JSONObject appInfo, Context appC){
		if (appInfo == null){
			return;
		}
		
		SharedPreferences prefsAppInfo = appC.getSharedPreferences(PREF_APP_INFO, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefsAppInfo.edit();
		editor.putString(PREF_APP_INFO, appInfo.toString());
		editor.commit();
	}
	
	/**
	 * Keys in the default preferences file. The device, vehicle-code and registration keys further
	 * down share that file, so every key value must stay distinct there.
	 */
	private static final String PREF_USER_NAME = "PREF_USER_NAME";
	private static final String PREF_USER_PHONE = "PREF_USER_PHONE";
	private static final String PREF_USER_EMAIL = "PREF_USER_EMAIL";
	private static final String PREF_USER_STATE = "PREF_USER_STATE";
	private static final String PREF_USER_ID = "PREF_USER_ID";
	
	/**
	 * The initial null is always replaced by getString, whose null default is returned when no
	 * name was saved.
	 */
	public static String getUserName(Context appC){
		String user = null;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appC);
		user = prefs.getString(PREF_USER_NAME, null);
		return user;
	}
	
	/**
	 * Ignores null, so an existing name cannot be cleared through this setter. Any non-null
	 * string, including an empty one, is committed over the old value.
	 */
	public static void setUserName(final String userName, Context appC){
		if (userName == null){
			return;
		}
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appC);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(PREF_USER_NAME, userName);
		edit.commit();
	}
	
	/**
	 * Phone, email, state and ID below follow the same rules as the name: the getter returns null
	 * when unset, and the setter ignores null input.
	 */
	public static String getUserPhone(Context appC){
		String phone = null;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appC);
		phone = prefs.getString(PREF_USER_PHONE, null);
		return phone;
	}
	
	public static void setUserPhone(final String phone, Context appC){
		if (phone == null){
			return;
		}
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appC);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(PREF_USER_PHONE, phone);
		edit.commit();
	}
	
	public static String getUserEmail(Context appC){
		String email = null;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appC);
		email = prefs.getString(PREF_USER_EMAIL, null);
		return email;
	}
	
	public static void setUserEmail(final String email, Context appC){
		if (email == null){
			return;
		}
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appC);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(PREF_USER_EMAIL, email);
		edit.commit();
	}
	
	public static String getUserState(Context appC){
		String state = null;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appC);
		state = prefs.getString(PREF_USER_STATE, null);
		return state;
	}
	
	public static void setUserState(final String state, Context appC){
		if (state == null){
			return;
		}
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appC);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(PREF_USER_STATE, state);
		edit.commit();
	}
	
	/**
	 * The ID is kept as a String, so a caller holding a numeric ID must convert it before set and
	 * after get.
	 */
	public static String getUserID(Context appC){
		String user = null;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appC);
		user = prefs.getString(PREF_USER_ID, null);
		return user;
	}
	
	public static void setUserID(final String id, Context appC){
		if (id == null){
			return;
		}
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appC);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(PREF_USER_ID, id);
		edit.commit();
	}
	
	/**
	 * Serves as both the file name and the key, the same layout as PREF_APP_INFO.
	 */
	private static final String PREF_USER_INFO = "PREF_USER_INFO";
	
	/**
	 * Behaves like loadAppInfo: it returns null both for a missing entry and for text that fails
	 * to parse.
	 */
	public static JSONObject loadUserInfo(Context appC){
		JSONObject userJSONInfo = null;
		SharedPreferences prefsUserInfo = appC.getSharedPreferences(PREF_USER_INFO, Context.MODE_PRIVATE);
		String jsonUserInfoString = prefsUserInfo.getString(PREF_USER_INFO, null);

		
		if (jsonUserInfoString != null) {
			// Parse the stored JSON object
			try {				
				userJSONInfo = new JSONObject(jsonUserInfoString);
			} catch (Exception e) {
				e.printStackTrace();				
			}
		}
		return userJSONInfo;
	}
	
	/**
	 * Null input is ignored; otherwise the entire stored user object is replaced by this one.
	 */
	public static void saveUserInfo(JSONObject userInfo, Context appC){
		if (userInfo == null){
			return;
		}
		
		SharedPreferences prefsUserInfo = appC.getSharedPreferences(PREF_USER_INFO, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefsUserInfo.edit();
		editor.putString(PREF_USER_INFO, userInfo.toString());
		editor.commit();
	}
	
	/**
	 * Device and last-trip keys in the default preferences. Some stored texts differ from their
	 * constant names, for example the update-time key, so code that looks these up by text must
	 * use the values, not the names.
	 */
	private static final String PREF_DEVICE_MAC_ADDRRESS = "PREF_DEVICE_MAC_ADDRRESS";
	private static final String PREF_DEVICE_SERIAL_NUMBER = "PREF_DEVICE_SERIAL_NUMBER";
	private static final String PREF_DEVICE_LAST_PACKAGE_READ = "PREF_DEVICE_LAST_PACKAGE_READ";
	private static final String PREF_DEVICE_LAST_UPDATE_TIME = "PREF_DEVICE_LAST_DEVICE_UPDATE_TIME";
	private static final String PREF_DEVICE_INITIAL_CONN_OK = "PREF_DEVICE_INITIAL_CONN_OK";
	private static final String PREF_DEVICE_LAST_TRIP_ID = "PREF_DEVICE_LAST_TRIP_ID";
	private static final String PREF_DEVICE_LAST_TRIP_SUMMARY_ID = "PREF_DEVICE_LAST_TRIP_SUMMARY_ID";
	private static final String PREF_DEVICE_LAST_TRIP_NUMBER_OF_PACKAGES = "PREF_DEVICE_LAST_TRIP_NUMBER_OF_PACKAGES";
	private static final String PREF_DEVICE_LAST_TRIP_START_TIME = "PREF_DEVICE_LAST_TRIP_START_TIME";
	private static final String PREF_DEVICE_LAST_TRIP_END_TIME = "PREF_DEVICE_LAST_TRIP_END_TIME";
	private static final String PREF_DEVICE_LAST_TRIP_TOTAL_KM = "PREF_DEVICE_LAST_TRIP_TOTAL_KM";
	private static final String PREF_DEVICE_LAST_TRIP_SENT_TIME = "PREF_DEVICE_LAST_TRIP_SENT_TIME";
	
	/**
	 * Returns null when no address was saved, or after a null was passed to setDeviceMACAddress.
	 */
	public static String getDeviceMACAddress(Context appC){
		String mac = null;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appC);
		mac = prefs.getString(PREF_DEVICE_MAC_ADDRRESS, null);
		return mac;
	}
	
	/**
	 * Unlike the user setters, there is no null check. putString with null removes the key, so
	 * passing null clears the saved address.
	 */
	public static void setDeviceMACAddress(final String mac, Context appC){		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appC);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(PREF_DEVICE_MAC_ADDRRESS, mac);
		edit.commit();
	}
	
	public static String getDeviceSerialNumber(Context appC){
		String serialNumber = null;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appC);
		serialNumber = prefs.getString(PREF_DEVICE_SERIAL_NUMBER, null);
		return serialNumber;
	}
	
	/**
	 * Like setDeviceMACAddress, a null serial number removes the entry instead of being ignored.
	 */
	public static void setDeviceSerialNumber(final String serialNumber, Context appC){		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appC);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(PREF_DEVICE_SERIAL_NUMBER, serialNumber);
		edit.commit();
	}
	
	/**
	 * Returns 0 when nothing was stored, so a stored 0 and a missing value look the same. This key
	 * must only be written with putLong, because reading an entry of another type with getLong
	 * throws ClassCastException.
	 */
	public static long getLastPackageReceived(Context appC){
		long read = 0;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appC);
		read = prefs.getLong(PREF_DEVICE_LAST_PACKAGE_READ, 0);
		return read;
	}
	
	/**
	 * Overwrites the previous value unconditionally; no check is made that the new value is larger
	 * than the old one.
	 */
	public static void setLastPackageReceived(long lastPackageRead, Context appC){		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appC);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putLong(PREF_DEVICE_LAST_PACKAGE_READ, lastPackageRead);
		edit.commit();
	}
	
	/**
	 * The unit of the time is set by the caller; this code stores and returns the long as given,
	 * with 0 when unset.
	 */
	public static long getLastDeviceUpdateTime(Context appC){
		long read = 0;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appC);
		read = prefs.getLong(PREF_DEVICE_LAST_UPDATE_TIME, 0);
		return read;
	}
	
	public static void setLastDeviceUpdateTime(long lastUpdateTime, Context appC){		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appC);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putLong(PREF_DEVICE_LAST_UPDATE_TIME, lastUpdateTime);
		edit.commit();
	}
	
	/**
	 * Defaults to false, so it reports no successful initial connection until the setter has
	 * stored true.
	 */
	public static boolean getDeviceInitialConnectionOk(Context appC){
		boolean isOK = false;
		SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(appC);
		isOK = prefs.getBoolean(PREF_DEVICE_INITIAL_CONN_OK, false);
		return isOK;
	}
	
	public static void setDeviceInitialConnectionOk( boolean connectionOk, Context appC){
		SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(appC);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(PREF_DEVICE_INITIAL_CONN_OK, connectionOk);
		edit.commit();
	}
	
	/**
	 * Returns 0 when no trip ID was stored, so a real trip ID of 0 cannot be told apart from "none
	 * yet".
	 */
	public static long getLastTripId(Context appC){
		long lastTripId = 0;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appC);
		lastTripId = prefs.getLong(PREF_DEVICE_LAST_TRIP_ID, 0);
		return lastTripId;
	}
	
	public static void setLastTripId(long lastTripId, Context appC){		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appC);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putLong(PREF_DEVICE_LAST_TRIP_ID, lastTripId);
		edit.commit();
	}
	
	/**
	 * Kept under its own key, separate from getLastTripId, so the two IDs can differ; for example,
	 * the last trip may be 42 while the last summary is still 41.
	 */
	public static long getLastTripSummaryTripId(Context appC){
		long lastSummaryTripId = 0;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appC);
		lastSummaryTripId = prefs.getLong(PREF_DEVICE_LAST_TRIP_SUMMARY_ID, 0);
		return lastSummaryTripId;
	}
	
	public static void setLastTripSummaryTripId(long lastTripSummaryId, Context appC){		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appC);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putLong(PREF_DEVICE_LAST_TRIP_SUMMARY_ID, lastTripSummaryId);
		edit.commit();
	}
	
	/**
	 * Stored as an int, unlike the neighbouring long trip values. The setter and getter must keep
	 * using putInt and getInt for this key, or the read throws ClassCastException.
	 */
	public static int getLastTripNumberOfPackages(Context appC){
		int lastTripNumberOfPackages = 0;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appC);
		lastTripNumberOfPackages = prefs.getInt(PREF_DEVICE_LAST_TRIP_NUMBER_OF_PACKAGES, 0);
		return lastTripNumberOfPackages;
	}
	
	public static void setLastTripNumberOfPackages(int numberOfPackages, Context appC){		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appC);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt(PREF_DEVICE_LAST_TRIP_NUMBER_OF_PACKAGES, numberOfPackages);
		edit.commit();
	}
	
	/**
	 * Start and end times are saved by separate commits, so a reader between the two calls can see
	 * a new trip's start paired with the previous trip's end.
	 */
	public static long getLastTripStartTime(Context appC){
		long lastTripStartTime = 0;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appC);
		lastTripStartTime = prefs.getLong(PREF_DEVICE_LAST_TRIP_START_TIME, 0);
		return lastTripStartTime;
	}
	
	public static void setLastTripStartTime(long startTime, Context appC){		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appC);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putLong(PREF_DEVICE_LAST_TRIP_START_TIME, startTime);
		edit.commit();
	}
	
	/**
	 * Returns 0 until an end time has been stored, which also happens for the first trip before
	 * its end is saved.
	 */
	public static long getLastTripEndTime(Context appC){
		long lastTripEndTime = 0;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appC);
		lastTripEndTime = prefs.getLong(PREF_DEVICE_LAST_TRIP_END_TIME, 0);
		return lastTripEndTime;
	}
	
	public static void setLastTripEndTime(long endTime, Context appC){		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appC);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putLong(PREF_DEVICE_LAST_TRIP_END_TIME, endTime);
		edit.commit();
	}
	
	/**
	 * Stored as a whole-number long, so any fractional distance must be converted by the caller; a
	 * value of 12.7 cast to long, for example, becomes 12.
	 */
	public static long getLastTripTotalKm(Context appC){
		long lastTripTotalKm = 0;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appC);
		lastTripTotalKm = prefs.getLong(PREF_DEVICE_LAST_TRIP_TOTAL_KM, 0);
		return lastTripTotalKm;
	}
	
	public static void setLastTripTotalKm(long totalKm, Context appC){		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appC);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putLong(PREF_DEVICE_LAST_TRIP_TOTAL_KM, totalKm);
		edit.commit();
	}
	
	/**
	 * Returns 0 when no send time was stored, which a caller comparing times will see as earlier
	 * than any positive stored time.
	 */
	public static long getLastTripSentToServerTime(Context appC){
		long lastTripSentTime = 0;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appC);
		lastTripSentTime = prefs.getLong(PREF_DEVICE_LAST_TRIP_SENT_TIME, 0);
		return lastTripSentTime;
	}
	
	public static void setLastTripSentToServerTime(long lastTripSent, Context appC){		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appC);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putLong(PREF_DEVICE_LAST_TRIP_SENT_TIME, lastTripSent);
		edit.commit();
	}
	
	/**
	 * Serves as both the file name and the key for the serialized device info.
	 */
	private static final String PREF_DEVICE_INFO = "PREF_DEVICE_INFO";
	
	/**
	 * Returns null for a missing entry and for text that fails to parse; the local variable names
	 * do not change which file is read.
	 */
	public static JSONObject loadDeviceInfo(Context appC){
		JSONObject userJSONInfo = null;
		SharedPreferences prefsUserInfo = appC.getSharedPreferences(PREF_DEVICE_INFO, Context.MODE_PRIVATE);
		String jsonUserInfoString = prefsUserInfo.getString(PREF_DEVICE_INFO, null);

		
		if (jsonUserInfoString != null) {
			// Parse the stored JSON object
			try {				
				userJSONInfo = new JSONObject(jsonUserInfoString);
			} catch (Exception e) {
				e.printStackTrace();				
			}
		}
		return userJSONInfo;
	}
	
	/**
	 * Null input leaves the stored device info unchanged.
	 */
	public static void saveDeviceInfo(JSONObject deviceInfo, Context appC){
		if (deviceInfo == null){
			return;
		}
		
		SharedPreferences prefsUserInfo = appC.getSharedPreferences(PREF_DEVICE_INFO, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefsUserInfo.edit();
		editor.putString(PREF_DEVICE_INFO, deviceInfo.toString());
		editor.commit();
	}	
	
	/**
	 * Serves as both the file name and the key for the general vehicle info. This is one fixed
	 * file, unlike the per-vehicle file used further down.
	 */
	private static final String PREF_VEHICLE_INFO = "PREF_VEHICLE_INFO";
	
	/**
	 * Reads the fixed PREF_VEHICLE_INFO file, so the result does not depend on the current vehicle
	 * code.
	 */
	public static JSONObject loadVehicleInfo(Context appC){
		JSONObject vehicleInfo = null;
		SharedPreferences prefsVehicleInfo = appC.getSharedPreferences(PREF_VEHICLE_INFO, Context.MODE_PRIVATE);
		String jsonVehicleInfoString = prefsVehicleInfo.getString(PREF_VEHICLE_INFO, null);
		
		if (jsonVehicleInfoString != null) {
			// Parse the stored JSON object
			try {
				vehicleInfo = new JSONObject(jsonVehicleInfoString);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return vehicleInfo;
	}
	
	public static void saveVehicleInfo(JSONObject vehicleInfo, Context appC){
		if (vehicleInfo == null){
			return;
		}
		
		SharedPreferences prefsVehicleInfo = appC.getSharedPreferences(PREF_VEHICLE_INFO, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefsVehicleInfo.edit();
		editor.putString(PREF_VEHICLE_INFO, vehicleInfo.toString());
		editor.commit();
	}
	
	/**
	 * Key in the default preferences whose value becomes the file name for the manual, DTC and
	 * daily-stats methods.
	 */
	private static final String PREF_VEHICLE_CURRENT_VIN = "PREF_VEHICLE_CURRENT_VIN";
	
	/**
	 * Keys inside the per-vehicle file. The same key text under a different vehicle code refers to
	 * a separate entry in a separate file.
	 */
	private static final String PREF_VEHICLE_MANUAL = "PREF_VEHICLE_MANUAL";
	private static final String PREF_VEHICLE_TIME_LAST_DTC = "PREF_VEHICLE_TIME_LAST_DTC";
	private static final String PREF_VEHICLE_DTCS = "PREF_VEHICLE_DTCS";
	
	/**
	 * Looks up the current vehicle code on every call. After setCurrentVehicleCode switches to
	 * another code, this returns that vehicle's manual, or null if none was saved for it.
	 */
	public static JSONObject loadVehicleManual(Context appC){
		JSONObject vehicleInfo = null;
		SharedPreferences prefsVehicleInfo = appC.getSharedPreferences(getCurrentVehicleCode(appC), Context.MODE_PRIVATE);
		String jsonVehicleInfoString = prefsVehicleInfo.getString(PREF_VEHICLE_MANUAL, null);
		
		if (jsonVehicleInfoString != null) {
			// Parse the stored JSON object
			try {
				vehicleInfo = new JSONObject(jsonVehicleInfoString);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return vehicleInfo;
	}
	
	/**
	 * Writes into the file of the vehicle code current at the moment of the call. Calling
	 * setCurrentVehicleCode afterwards does not move the manual to the new vehicle.
	 */
	public static void saveVehicleManual(JSONObject vehicleManual, Context appC){
		if (vehicleManual == null){
			return;
		}
		
		SharedPreferences prefsVehicleInfo = appC.getSharedPreferences(getCurrentVehicleCode(appC), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefsVehicleInfo.edit();
		editor.putString(PREF_VEHICLE_MANUAL, vehicleManual.toString());
		editor.commit();
	}
	
	/**
	 * Reads from the default preferences rather than from a per-vehicle file. It returns null when
	 * no code has been set.
	 */
	public static String getCurrentVehicleCode(Context appC){
		String vin = null;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appC);
		vin = prefs.getString(PREF_VEHICLE_CURRENT_VIN, null);
		return vin;
	}
	
	/**
	 * Null is ignored, so once a code is set it can be switched but not unset. Switching leaves
	 * the previous vehicle's file untouched, and switching back makes its data visible again.
	 */
	public static void setCurrentVehicleCode(String vin, Context appC){
		if (vin == null){
			return;
		}
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appC);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(PREF_VEHICLE_CURRENT_VIN, vin);
		edit.commit();
	}
	
	/**
	 * Returns 0 when the current vehicle has no saved DTC time, including right after a switch to
	 * a code that has never been used.
	 */
	public static long getVehicleTimeOfLastDtc(Context appC){
		long dtc = 0;
		SharedPreferences prefs = appC.getSharedPreferences(getCurrentVehicleCode(appC), Context.MODE_PRIVATE);
		dtc = prefs.getLong(PREF_VEHICLE_TIME_LAST_DTC, 0);
		return dtc;
	}
	
	/**
	 * Parses the stored text into a new JSONArray. Only JSONException is caught, which is what the
	 * JSONArray string constructor throws on bad text, so bad data yields null, the same as a
	 * missing entry.
	 */
	public static JSONArray getVehicleDtcs(Context appC){
		JSONArray jsonDtcs = null;		
		SharedPreferences prefs = appC.getSharedPreferences(getCurrentVehicleCode(appC), Context.MODE_PRIVATE);
		String dtcs = prefs.getString(PREF_VEHICLE_DTCS, null);
		if (dtcs != null){
			try {
				jsonDtcs = new JSONArray(dtcs);
			} catch (JSONException e) {				
				e.printStackTrace();
			}
		}
		
		return jsonDtcs;
	}
	
	/**
	 * Time and DTC list are saved by separate methods and commits. Updating both for one reading
	 * takes two calls, and both must run while the same vehicle code is current.
	 */
	public static void setVehicleTimeOfLastDtc(long lastDtcTime, Context appC){		
		SharedPreferences prefs = appC.getSharedPreferences(getCurrentVehicleCode(appC), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(PREF_VEHICLE_TIME_LAST_DTC, lastDtcTime);
		editor.commit();
	}
	
	/**
	 * Null is ignored; otherwise the whole serialized array replaces the previous list rather than
	 * adding to it.
	 */
	public static void setVehicleDtcs(JSONArray dtcs, Context appC){
		if (dtcs == null){
			return;
		}
		
		SharedPreferences prefsVehicleInfo = appC.getSharedPreferences(getCurrentVehicleCode(appC), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefsVehicleInfo.edit();
		editor.putString(PREF_VEHICLE_DTCS, dtcs.toString());
		editor.commit();
	}
	
	/**
	 * Serves as both the file name and the key for the home info.
	 */
	private static final String PREF_HOME_INFO = "PREF_HOME_INFO";
	
	/**
	 * Returns null when nothing is stored or the text fails to parse; the variable names come from
	 * the vehicle methods, but the file read is PREF_HOME_INFO.
	 */
	public static JSONObject loadHomeInfo(Context appC){
		JSONObject vehicleInfo = null;
		SharedPreferences prefsVehicleInfo = appC.getSharedPreferences(PREF_HOME_INFO, Context.MODE_PRIVATE);
		String jsonVehicleInfoString = prefsVehicleInfo.getString(PREF_HOME_INFO, null);
		
		if (jsonVehicleInfoString != null) {
			// Parse the stored JSON object
			try {
				vehicleInfo = new JSONObject(jsonVehicleInfoString);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return vehicleInfo;
	}
	
	/**
	 * A null argument leaves the stored home info unchanged.
	 */
	public static void saveHomeInfo(JSONObject vehicleInfo, Context appC){
		if (vehicleInfo == null){
			return;
		}
		
		SharedPreferences prefsVehicleInfo = appC.getSharedPreferences(PREF_HOME_INFO, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefsVehicleInfo.edit();
		editor.putString(PREF_HOME_INFO, vehicleInfo.toString());
		editor.commit();
	}
	
	/**
	 * One file holds the grade and challenge reports under separate keys, so saving one leaves the
	 * other as it was.
	 */
	private static final String FILE_REPORT_NAME= "FILE_REPORT";
	private static final String PREF_REPORT_GRADE = "PREF_REPORT_GRADE";
	private static final String PREF_REPORT_CHALLENGE = "PREF_REPORT_CHALLENGE";
	
	
	/**
	 * Reads only the grade key from FILE_REPORT_NAME and returns null when it is missing or cannot
	 * be parsed.
	 */
	public static JSONObject loadReportGrade(Context appC){
		JSONObject vehicleInfo = null;
		SharedPreferences prefsVehicleInfo = appC.getSharedPreferences(FILE_REPORT_NAME, Context.MODE_PRIVATE);
		String jsonVehicleInfoString = prefsVehicleInfo.getString(PREF_REPORT_GRADE, null);
		
		if (jsonVehicleInfoString != null) {
			// Parse the stored JSON object
			try {
				vehicleInfo = new JSONObject(jsonVehicleInfoString);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return vehicleInfo;
	}
	
	/**
	 * Replaces the stored grade with this object's serialized text; null input is ignored.
	 */
	public static void saveReportGrade(JSONObject vehicleInfo, Context appC){
		if (vehicleInfo == null){
			return;
		}
		
		SharedPreferences prefsVehicleInfo = appC.getSharedPreferences(FILE_REPORT_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefsVehicleInfo.edit();
		editor.putString(PREF_REPORT_GRADE, vehicleInfo.toString());
		editor.commit();
	}
	
	/**
	 * Independent of the grade: the result is null whenever no challenge was saved, even if a
	 * grade exists.
	 */
	public static JSONObject loadReportChallenge(Context appC){
		JSONObject reportChallenge = null;
		SharedPreferences prefsReportInfo = appC.getSharedPreferences(FILE_REPORT_NAME, Context.MODE_PRIVATE);
		String jsonReportChallengeString = prefsReportInfo.getString(PREF_REPORT_CHALLENGE, null);
		
		if (jsonReportChallengeString != null) {
			// Parse the stored JSON object
			try {
				reportChallenge = new JSONObject(jsonReportChallengeString);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return reportChallenge;
	}
	
	/**
	 * Writes the challenge key of FILE_REPORT_NAME; null input is ignored.
	 */
	public static void saveReportChallenge(JSONObject reportChallenge, Context appC){
		if (reportChallenge == null){
			return;
		}
		
		SharedPreferences prefsVehicleInfo = appC.getSharedPreferences(FILE_REPORT_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefsVehicleInfo.edit();
		editor.putString(PREF_REPORT_CHALLENGE, reportChallenge.toString());
		editor.commit();
	}
	
	/**
	 * File name plus four keys for car status entries. All four JSON entries share this one file,
	 * but each load and save touches only its own key.
	 */
	private static final String PREF_CAR_STATUS_INFO = "PREF_CAR_STATUS_INFO";
	private static final String PREF_CAR_STATUS_NEXT_MAINTENANCE = "PREF_CAR_STATUS_NEXT_MAINTENANCE";
	private static final String PREF_CAR_STATUS_NEXT_OIL_CHANGE = "PREF_CAR_STATUS_NEXT_OIL_CHANGE";
	private static final String PREF_CAR_STATUS_FAILURES = "PREF_CAR_STATUS_FAILURES";
	private static final String PREF_CAR_STATUS_POLUENTS = "PREF_CAR_STATUS_POLUENTS";
	
	/**
	 * Returns null when no maintenance entry exists or its text fails to parse.
	 */
	public static JSONObject loadCarStatusNextMaintenance(Context appC){
		JSONObject nextMaintenance = null;
		SharedPreferences prefsReportInfo = appC.getSharedPreferences(PREF_CAR_STATUS_INFO, Context.MODE_PRIVATE);
		String jsonNextMaintenanceString = prefsReportInfo.getString(PREF_CAR_STATUS_NEXT_MAINTENANCE, null);
		
		if (jsonNextMaintenanceString != null) {
			// Parse the stored JSON object
			try {
				nextMaintenance = new JSONObject(jsonNextMaintenanceString);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return nextMaintenance;
	}
	
	/**
	 * Null input keeps the previous maintenance entry; the other car status keys are never
	 * touched.
	 */
	public static void saveCarStatusNextMaintenance(JSONObject nextMaintenance, Context appC){
		if (nextMaintenance == null){
			return;
		}
		
		SharedPreferences prefsVehicleInfo = appC.getSharedPreferences(PREF_CAR_STATUS_INFO, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefsVehicleInfo.edit();
		editor.putString(PREF_CAR_STATUS_NEXT_MAINTENANCE, nextMaintenance.toString());
		editor.commit();
	}
	
	/**
	 * Same rules as the maintenance entry, using the oil-change key.
	 */
	public static JSONObject loadCarStatusNextOilChange(Context appC){
		JSONObject nextOilChange = null;
		SharedPreferences prefsReportInfo = appC.getSharedPreferences(PREF_CAR_STATUS_INFO, Context.MODE_PRIVATE);
		String jsonNextOilChange = prefsReportInfo.getString(PREF_CAR_STATUS_NEXT_OIL_CHANGE, null);
		
		if (jsonNextOilChange!= null) {
			// Parse the stored JSON object
			try {
				nextOilChange = new JSONObject(jsonNextOilChange);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return nextOilChange;
	}
	
	public static void saveCarStatusNextOilChange(JSONObject nextOilChange, Context appC){
		if (nextOilChange == null){
			return;
		}
		
		SharedPreferences prefsVehicleInfo = appC.getSharedPreferences(PREF_CAR_STATUS_INFO, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefsVehicleInfo.edit();
		editor.putString(PREF_CAR_STATUS_NEXT_OIL_CHANGE, nextOilChange.toString());
		editor.commit();
	}
	
	/**
	 * Returns the failures entry parsed anew on each call, or null.
	 */
	public static JSONObject loadCarStatusFailuresInfo(Context appC){
		JSONObject failuresInfo = null;
		SharedPreferences prefsReportInfo = appC.getSharedPreferences(PREF_CAR_STATUS_INFO, Context.MODE_PRIVATE);
		String jsonFailuresInfo = prefsReportInfo.getString(PREF_CAR_STATUS_FAILURES, null);
		
		if (jsonFailuresInfo != null) {
			// Parse the stored JSON object
			try {
				failuresInfo = new JSONObject(jsonFailuresInfo);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return failuresInfo;
	}
	
	public static void saveCarStatusFailuresInfo(JSONObject failuresInfo, Context appC){
		if (failuresInfo == null){
			return;
		}
		
		SharedPreferences prefsVehicleInfo = appC.getSharedPreferences(PREF_CAR_STATUS_INFO, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefsVehicleInfo.edit();
		editor.putString(PREF_CAR_STATUS_FAILURES, failuresInfo.toString());
		editor.commit();
	}
	
	/**
	 * Same rules as the other car status loads, using the pollutants key.
	 */
	public static JSONObject loadCarStatusPoluentsInfo(Context appC){
		JSONObject poluentsInfo = null;
		SharedPreferences prefsReportInfo = appC.getSharedPreferences(PREF_CAR_STATUS_INFO, Context.MODE_PRIVATE);
		String jsonPoluentsInfo = prefsReportInfo.getString(PREF_CAR_STATUS_POLUENTS, null);
		
		if (jsonPoluentsInfo != null) {
			// Parse the stored JSON object
			try {
				poluentsInfo = new JSONObject(jsonPoluentsInfo);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return poluentsInfo;
	}
	
	/**
	 * Null input is ignored; otherwise this entry alone is overwritten.
	 */
	public static void saveCarStatusPoluentsInfo(JSONObject poluentsInfo, Context appC){
		if (poluentsInfo == null){
			return;
		}
		
		SharedPreferences prefsVehicleInfo = appC.getSharedPreferences(PREF_CAR_STATUS_INFO, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefsVehicleInfo.edit();
		editor.putString(PREF_CAR_STATUS_POLUENTS, poluentsInfo.toString());
		editor.commit();
	}
	
	/**
	 * A separate file whose only key in this code holds the vehicle usage info.
	 */
	private static final String PREF_INTERNAL_SETTINGS_FILE = "PREF_INTERNAL_SETTINGS_FILE";
	private static final String PREF_INTERNAL_SETTINGS_VEHICLE_USAGE= "PREF_INTERNAL_SETTINGS_VEHICLE_USAGE";
	
	/**
	 * Returns null when nothing is stored or the text fails to parse.
	 */
	public static JSONObject loadVehicleUsageInfo(Context appC){
		JSONObject vehicleInfo = null;
		SharedPreferences prefsVehicleInfo = appC.getSharedPreferences(PREF_INTERNAL_SETTINGS_FILE, Context.MODE_PRIVATE);
		String jsonVehicleInfoString = prefsVehicleInfo.getString(PREF_INTERNAL_SETTINGS_VEHICLE_USAGE, null);
		
		if (jsonVehicleInfoString != null) {
			// Parse the stored JSON object
			try {
				vehicleInfo = new JSONObject(jsonVehicleInfoString);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return vehicleInfo;
	}
	
	/**
	 * Null input leaves the stored usage info unchanged.
	 */
	public static void saveVehicleUsageInfo(JSONObject vehicleInfo, Context appC){
		if (vehicleInfo == null){
			return;
		}
		
		SharedPreferences prefsVehicleInfo = appC.getSharedPreferences(PREF_INTERNAL_SETTINGS_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefsVehicleInfo.edit();
		editor.putString(PREF_INTERNAL_SETTINGS_VEHICLE_USAGE, vehicleInfo.toString());
		editor.commit();
	}
	
	/**
	 * The notification flag and content share one file but are written independently.
	 * saveGeneralNotification does not set the flag, and setting the flag to false does not delete
	 * the content.
	 */
	private static final String PREF_GENERAL_NOTIFICATION_IS_PRESENT = "PREF_GENERAL_NOTIFICATION_IS_PRESENT";
	private static final String PREF_GENERAL_NOTIFICATION_CONTENT = "PREF_GENERAL_NOTIFICATION_CONTENT";
	private static final String PREF_GENERAL_NOTIFICATION_FILE = "PREF_GENERAL_NOTIFICATION_FILE";
	
	/**
	 * Returns false when the flag was never written, whether or not content was saved.
	 */
	public static boolean getIsGeneralNotificationPresent(Context appC){
		boolean isGeneralNotificationPress = false;
		SharedPreferences preGeneralNotificationInfo = appC.getSharedPreferences(PREF_GENERAL_NOTIFICATION_FILE, Context.MODE_PRIVATE);
		isGeneralNotificationPress = preGeneralNotificationInfo.getBoolean(PREF_GENERAL_NOTIFICATION_IS_PRESENT, false);
		return isGeneralNotificationPress;
	}
	
	public static void setIsGeneralNotificationPresent(boolean isGeneralNotificationPress, Context appC){
		SharedPreferences preGeneralNotificationInfo = appC.getSharedPreferences(PREF_GENERAL_NOTIFICATION_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preGeneralNotificationInfo.edit();
		editor.putBoolean(PREF_GENERAL_NOTIFICATION_IS_PRESENT, isGeneralNotificationPress);
		editor.commit();
	}
	
	/**
	 * Returns null when no content was saved or it fails to parse, regardless of the presence
	 * flag.
	 */
	public static JSONObject loadGeneralNotification(Context appC){
		JSONObject generalNotificationInfo = null;
		SharedPreferences prefGeneralNotificationInfo = appC.getSharedPreferences(PREF_GENERAL_NOTIFICATION_FILE, Context.MODE_PRIVATE);
		String jsonGNotificationString = prefGeneralNotificationInfo.getString(PREF_GENERAL_NOTIFICATION_CONTENT, null);
		if (jsonGNotificationString != null) {
			// Parse the stored JSON object
			try {
				generalNotificationInfo = new JSONObject(jsonGNotificationString);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		
		return generalNotificationInfo;
	}
	
	/**
	 * Null input is ignored, so stored content cannot be removed through this method.
	 */
	public static void saveGeneralNotification(JSONObject generalNotification, Context appC){
		if (generalNotification == null){
			return;
		}
		
		SharedPreferences prefsVehicleInfo = appC.getSharedPreferences(PREF_GENERAL_NOTIFICATION_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefsVehicleInfo.edit();
		editor.putString(PREF_GENERAL_NOTIFICATION_CONTENT, generalNotification.toString());
		editor.commit();
	}
	
	
	/**
	 * The registration ID and the app version it was saved under, both in the default preferences.
	 * Keeping them together lets getRegistrationId discard an ID once the app's versionCode
	 * changes.
	 */
	private static final String PREF_GCM_REG_ID = "PREF_REG_ID";
	private static final String PREF_GCM_APP_VERSION = "PREF_APP_VERSION";
	
	/**
	 * Stamps the ID with the current versionCode in the same commit, so the pair is written
	 * together. A null ID writes nothing and keeps any previous pair.
	 */
	public static void setRegistrationID(final String regId, Context appC){	
		if (regId != null){
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appC);
			// If getAppVersion throws its RuntimeException, the method stops here and nothing is
			// written.
			int appVersion = getAppVersion(appC);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString(PREF_GCM_REG_ID, regId);
			edit.putInt(PREF_GCM_APP_VERSION, appVersion);
			edit.commit();
		} 
	}
	
	/**
	 * Returns an empty string rather than null when there is no usable ID. For example, an ID
	 * saved at versionCode 7 and read after an update to 8 compares 7 with 8 and yields "", while
	 * the old ID itself stays stored.
	 */
	public static String getRegistrationId(Context appC) {
	    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appC);
	    String registrationId = prefs.getString(PREF_GCM_REG_ID, "");
	    // An empty stored ID and a missing one both return early, before any package lookup is
	    // made.
	    if (registrationId.isEmpty()) {
	        return "";	        
	    } else {
		    // An ID stored under a different app version is treated as missing
		    int registeredVersion = prefs.getInt(PREF_GCM_APP_VERSION, Integer.MIN_VALUE);
		    int currentVersion = getAppVersion(appC);
		    // The version read above falls back to Integer.MIN_VALUE, so an ID without a saved
		    // version fails this test unless versionCode is exactly that value.
		    if (registeredVersion != currentVersion) {
		        return "";
		    }
		    
	    }
	    return registrationId;
	}
	
	/**
	 * Reads versionCode from this app's own package info. A lookup failure is rethrown as an
	 * unchecked RuntimeException, which reaches callers of both registration methods.
	 */
	private static int getAppVersion(Context c) {
	    try {
	        PackageInfo packageInfo = c.getPackageManager()
	                .getPackageInfo(c.getPackageName(), 0);
	        return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}
	
	/**
	 * The stored key text differs from the constant name. Both drive-stats entries live in the
	 * current vehicle's file, so each vehicle code keeps its own copies.
	 */
	private static final String PREF_STATS_DAILY = "PREF_VEHICLE_DRIVE_SUMMARY";
	private static final String PREF_STATS_LAST_DAYS = "PREF_STATS_LAST_DAYS";
	
	/**
	 * Resolves the current vehicle code on each call; after a switch to a new code it returns null
	 * until stats are saved for that vehicle.
	 */
	public static JSONObject loadDailyStats(Context appC){
		JSONObject dailyStats = null;
		SharedPreferences prefs = appC.getSharedPreferences(getCurrentVehicleCode(appC), Context.MODE_PRIVATE);
		String dailyStatsString = prefs.getString(PREF_STATS_DAILY, null);
		
		if (dailyStatsString != null) {
			try {
				dailyStats = new JSONObject(dailyStatsString);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return dailyStats;
	}
	
	/**
	 * Writes into the file of the vehicle code current at call time; null input is ignored.
	 */
	public static void saveDailyStats(JSONObject dailyStats, Context appC){
		if (dailyStats == null){
			return;
		}
		
		SharedPreferences prefsVehicleInfo = appC.getSharedPreferences(getCurrentVehicleCode(appC), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefsVehicleInfo.edit();
		editor.putString(PREF_STATS_DAILY, dailyStats.toString());
		editor.commit();
	}
	
	/**
	 * Same per-vehicle lookup as loadDailyStats, but under the last-days key.
	 */
	public static JSONObject loadLastDaysStats(Context appC){
		JSONObject dailyStats = null;
		SharedPreferences prefs = appC.getSharedPreferences(getCurrentVehicleCode(appC), Context.MODE_PRIVATE);
		String dailyStatsString = prefs.getString(PREF_STATS_LAST_DAYS, null);
		
		if (dailyStatsString != null) {
			try {
				dailyStats = new JSONObject(dailyStatsString);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return dailyStats;
	}
	
	/**
	 * Null input is ignored, and the daily entry in the same file is left unchanged.
	 */
	public static void saveLastDaysStats(JSONObject lastDaysStats, Context appC){
		if (lastDaysStats == null){
			return;
		}
		
		SharedPreferences prefsVehicleInfo = appC.getSharedPreferences(getCurrentVehicleCode(appC), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefsVehicleInfo.edit();
		editor.putString(PREF_STATS_LAST_DAYS, lastDaysStats.toString());
		editor.commit();
	}
	
	/**
	 * Trip stats go to the fixed FILE_STATS file, unlike the drive stats above. They are shared
	 * across vehicle codes, and switching vehicles does not change what these methods return.
	 */
	private static final String FILE_STATS = "FILE_STATS";
	private static final String PREF_STATS_TRIPS_DAY = "PREF_STATS_TRIPS_DAY";
	private static final String PREF_STATS_TRIPS_DAYS = "PREF_STATS_TRIPS_LAST_DAYS";
	
	/**
	 * Returns null when no daily trips were saved or the text fails to parse.
	 */
	public static JSONObject loadDailyTrips(Context appC){
		JSONObject dailyTrips = null;
		SharedPreferences prefs = appC.getSharedPreferences(FILE_STATS, Context.MODE_PRIVATE);
		String dailyTripsString = prefs.getString(PREF_STATS_TRIPS_DAY, null);
		
		if (dailyTripsString != null) {
			try {
				dailyTrips = new JSONObject(dailyTripsString);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return dailyTrips;
	}
	
	/**
	 * Replaces the whole daily trips entry with the serialized object; null input is ignored.
	 */
	public static void saveDailyTrips(JSONObject dailyStats, Context appC){
		if (dailyStats == null){
			return;
		}
		
		SharedPreferences prefsVehicleInfo = appC.getSharedPreferences(FILE_STATS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefsVehicleInfo.edit();
		editor.putString(PREF_STATS_TRIPS_DAY, dailyStats.toString());
		editor.commit();
	}
	
	/**
	 * Reads the last-days key, whose stored text differs from its constant name; the result is
	 * null when missing or unparsable.
	 */
	public static JSONObject loadLastDaysTrips(Context appC){
		JSONObject lastDaysTrips = null;
		SharedPreferences prefs = appC.getSharedPreferences(FILE_STATS, Context.MODE_PRIVATE);
		String lastDaysTripsString = prefs.getString(PREF_STATS_TRIPS_DAYS, null);
		
		if (lastDaysTripsString != null) {
			try {
				lastDaysTrips = new JSONObject(lastDaysTripsString);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return lastDaysTrips;
	}
	
	/**
	 * Writes only the last-days key of FILE_STATS, so the daily trips entry is kept as it was.
	 */
	public static void saveLastDaysTrips(JSONObject lastDaysTrips, Context appC){
		if (lastDaysTrips == null){
			return;
		}
		
		SharedPreferences prefsVehicleInfo = appC.getSharedPreferences(FILE_STATS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefsVehicleInfo.edit();
		editor.putString(PREF_STATS_TRIPS_DAYS, lastDaysTrips.toString());
		editor.commit();
	}
}
