/*
 * Keeps a Bluetooth link to an OBD adapter alive from a background service that is woken by
 * intents and by a repeating alarm, and turns what the adapter reports into stored state and
 * broadcasts. When nothing is running, an incoming intent rebuilds the chat object, the real-time
 * processor and their listeners. A runnable on a dedicated handler thread then reposts itself to
 * retry the connection at a fixed period until the device connects. Connection events stop or
 * restart that checker, and the VIN, trip, packet and DTC callbacks save progress through
 * InfoStorage and broadcast "ACTION_SERVICE_DATA_UPDATE" intents. Shared state lives in static
 * fields, so it survives when the service is destroyed and recreated.
 */
package com.callavex.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.callavex.dataprocessing.RealTimeDataProcessing;
import com.callavex.dataprocessing.RealTimeDynamics;
import com.callavex.dataprocessing.RealTimeInfoInterface;
import com.callavex.datastorage.DataStorage;
import com.callavex.datastorage.InfoStorage;
import com.callavex.network.DataSynchronization;
import com.callavex.obd.OBDDeviceChatService;
import com.callavex.obd.OBDDeviceReceiveInterface;
import com.callavex.obd.OBDDeviceStateInterface;
import com.callavex.utils.Consts;
import com.callavex.utils.DateUtils;
import com.callavex.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionHandlingService extends IntentService implements
		OBDDeviceStateInterface, OBDDeviceReceiveInterface, RealTimeInfoInterface
{
	private static final String TAG = "CALLAVEX_SERVICE";

	/**
	 * Set true once a connection attempt or checker has been launched; initializeService reads it
	 * to choose between a full rebuild and simply restarting the checker.
	 */
	private static boolean mIsServiceRunning = false;

	/**
	 * Guards startConnectionChecker so that only one reposting chain of mConnectionCheckerRunnable
	 * exists at a time; stopConnectionChecker clears it.
	 */
	private static boolean mIsCheckingConnection = false;
	/**
	 * Set only by the device state callbacks; tryConnection skips attempting while this is true.
	 */
	private static boolean mIsDeviceConnected = false;

	private static OBDDeviceChatService mOBDDeviceChatter;

	private static RealTimeDataProcessing mRealTimeDataProcessor;
	private static DataStorage mDataStorager;
	private static DataSynchronization mDataSynchronizer;
	/**
	 * Bound to its own HandlerThread looper, created on the first initializeConnection with an
	 * available adapter and reused afterwards.
	 */
	private static Handler mConnectionCheckerHandler;

	public static final int DTC_NOTIFICATION_ID = 2;

	private AlarmManager alarmManager;
	private PendingIntent alarmIntent;

	// Forced connection
	private ArrayList<String> mVehicleUsageStarts;
	private ArrayList<String> mVehicleUsageEnds;

	/**
	 * Delay in milliseconds between checker tries: 181000 (about 3 minutes) normally, 23000 after
	 * an "update now" request.
	 */
	private static int mUpdateFrequency = 181000;

	public ConnectionHandlingService()
	{
		super("ConnectionHandlingService");
	}

	public ConnectionHandlingService(String name)
	{
		super(name);
	}

	@Override
	public IBinder onBind(Intent arg0)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// The PendingIntent has to exist before any intent is handled, because refreshAlarm,
		// called from initializeService, schedules it.
		setupAlarm();
		Log.d(TAG, "SERVICE_CREATED");
	}

	private void setupAlarm()
	{
		alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
		Intent intentToFire = new Intent(ConnectionHandlingReceiver.ACTION_REFRESH_SERVICE);
		alarmIntent = PendingIntent.getBroadcast(this, 0, intentToFire, 0);
	}

	private void refreshAlarm()
	{
		int alarmType = AlarmManager.ELAPSED_REALTIME_WAKEUP;

		long timeToRefresh = SystemClock.elapsedRealtime() + 421000L;

		// Inexact repeating wakeup alarm, first firing 421000 ms (about 7 minutes) from now and
		// repeating at roughly that period. It broadcasts ACTION_REFRESH_SERVICE, which presumably
		// restarts this service. Each call replaces the previous schedule for the same
		// PendingIntent.
		alarmManager.setInexactRepeating(alarmType, timeToRefresh, 421000L, alarmIntent);
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time. Intents with extras but
	 * neither flag set do nothing at all.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		Bundle extras = intent.getExtras();

		if (extras != null)
		{
			if (extras.getBoolean("SERVICE_UPDATE_CONNECTION_NOW"))
			{
				Log.d(TAG, "CONNECTION_SHORT");
				// The shorter period, 23 s instead of 181 s, applies to every later checker repost
				// until a "pool" intent or a process restart resets it.
				mUpdateFrequency = 23000;
				stopConnectionChecker();
				initializeService();

				if (mOBDDeviceChatter != null)
				{
					if (mOBDDeviceChatter.isAdapterAvailable())
					{
						// Both branches make three tries 5 s apart, blocking this worker thread
						// for about 15 s. When no adapter is available, each try only stops the
						// checker and marks the device disconnected.
						for (int i = 0; i < 3; i++)
						{
							try
							{
								Thread.sleep(5000);
								tryConnection();
							}
							catch (InterruptedException e)
							{
								e.printStackTrace();
							}
						}
					}
					else
					{
						Log.d(TAG, "THERE IS NO ADAPTER");

						for (int i = 0; i < 3; i++)
						{
							try
							{
								Thread.sleep(5000);
								tryConnection();
							}
							catch (InterruptedException e)
							{
								e.printStackTrace();
							}
						}
					}
				}

			}
			else if (extras.getBoolean("SERVICE_POOL_CONNECTION"))
			{
				Log.d(TAG, "CONNECTION_LONG");
				mUpdateFrequency = 181000;
				stopConnectionChecker();
				initializeService();
			}
		}
		else
		{
			// An intent without extras, such as one started from the alarm broadcast, keeps the
			// current period and just re-runs initialization.
			Log.d(TAG, "SERVICE_WAKEUP");
			stopConnectionChecker();
			initializeService();
		}
	}

	private void initializeService()
	{
		// Re-arms the wakeup alarm on every pass, so the periodic wakeups continue even if nothing
		// else restarts the service.
		refreshAlarm();

		Log.d(TAG, "INIT_SERVICE");

		// A missing chat object or an unavailable adapter forces a full rebuild below, whatever
		// mIsServiceRunning said before.
		if (mOBDDeviceChatter == null)
		{
			mIsServiceRunning = false;
		}
		else
		{
			if (!mOBDDeviceChatter.isAdapterAvailable())
			{
				Log.d(TAG, "ADAPTER_NOT_AVAILABLE");
				mIsServiceRunning = false;
			}
		}

		// The full rebuild must run in this order: the objects are created, then the listeners
		// attached, then the connection started. registerListeners and initializeConnection both
		// dereference the new objects.
		if (!mIsServiceRunning)
		{
			Log.d(TAG, "REINIT_SERVICE");

			initializeObjects();
			registerListeners();

			initializeConnection();
		}
		else
		{
			// Already running, so only the checker is resumed; this is a no-op if the checker is
			// already active.
			startConnectionChecker();
		}
	}

	private void initializeObjects()
	{
		Log.d(TAG, "INIT_OBJECTS");

		// The old chat object is destroyed before it is replaced, so callbacks from the previous
		// instance do not reach this service alongside the new one.
		if (mOBDDeviceChatter != null)
		{
			mOBDDeviceChatter.destroy();
			mOBDDeviceChatter = null;
		}

		mOBDDeviceChatter = new OBDDeviceChatService();

		// The synchronizer is created once per process and kept across rebuilds, unlike the chat
		// object and the processor.
		if (mDataSynchronizer == null)
		{
			mDataSynchronizer = new DataSynchronization(getApplicationContext());
		}

		mRealTimeDataProcessor = new RealTimeDataProcessing();

		initializeVehicleUsages();
	}

	private void registerListeners()
	{
		Log.d(TAG, "REGISTER_LISTENERS");

		mOBDDeviceChatter.addBluetoothStateChangesListener(this);

		mRealTimeDataProcessor.addRealTimeInfoListener(this);

		mOBDDeviceChatter.addOBDReceiveMessagesListener(this);
		// The processor subscribes to the raw OBD messages and reports computed dynamics back to
		// this service through onRealTimeDynamicsUpdate.
		mOBDDeviceChatter.addOBDReceiveMessagesListener(mRealTimeDataProcessor);
	}

	private void initializeConnection()
	{
		Log.d(TAG, "INIT_CONNECTION");
		if (mOBDDeviceChatter.isAdapterAvailable())
		{
			if (mConnectionCheckerHandler == null)
			{
				// The handler gets a looper thread of its own, which outlives this service's worker
				// thread (it quits when the service is destroyed). Later calls reuse it.
				HandlerThread checkerThread = new HandlerThread("ConnectionChecker");
				checkerThread.start();
				mConnectionCheckerHandler = new Handler(checkerThread.getLooper());
			}
			else
			{
				// Clears any pending tries and resets mIsCheckingConnection, so that
				// startConnectionChecker below begins a fresh chain instead of being skipped.
				stopConnectionChecker();

			}

			mOBDDeviceChatter.setupBluetooth();
			startConnectionChecker();

			mIsServiceRunning = true;
		}
		else
		{
			// Without an adapter, the usage windows are reloaded for today, and Bluetooth may be
			// forced on if the current time falls inside one of them.
			updateVehicleUsages();
			handleForcedBluetoothEnable();
			stopConnectionChecker();
			mIsServiceRunning = false;
		}
	}

	@Override
	public void onDestroy()
	{
		Log.d(TAG, "SERVICE_DESTROYED");
		super.onDestroy();
	}

	/*
	 * ------------------------------------------------
	 * ----------- OBDDeviceChatService CALLS ---------
	 * ------------------------------------------------
	 */

	/*
	 * ---------- TRY CONNECTION METHODS ---------------
	 */

	private void tryConnection()
	{
		// Sets mIsServiceRunning from the outcome. It stays true while an attempt is in flight or
		// a device is already connected, and becomes false when the MAC is rejected or Bluetooth
		// is unavailable, which triggers a full rebuild on the next intent.
		Log.d(TAG, "CONNECTION_TRY");

		if (mOBDDeviceChatter.isAdapterAvailable())
		{
			String address = InfoStorage.getDeviceMACAddress(getApplicationContext());
			boolean isAddressOk = mOBDDeviceChatter.assertDeviceAddress(address);
			boolean isDisconnected = !mIsDeviceConnected;
			boolean isOBDOk = (mOBDDeviceChatter != null);

			if (isAddressOk && isDisconnected && isOBDOk)
			{
				Log.d(TAG, "Connection try, MAC = " + address);

				// Asynchronous: the result comes back through the onDeviceState callbacks, not
				// through a return value.
				mOBDDeviceChatter.tryConnection(address, false);

				mIsServiceRunning = true;
			}
			else
			{
				if (!isAddressOk)
				{
					Log.d(TAG, "Can't try connection, MAC not valid.");
					InfoStorage.setIsDeviceConnected(getApplicationContext(), false);
					mIsServiceRunning = false;
				}
				else if (!isDisconnected)
				{
					Log.d(TAG, "Can't try connection, already connected.");
					mIsServiceRunning = true;
				}
				else
				{
					Log.d(TAG, "Can't try connection, OBD not ready.");
					InfoStorage.setIsDeviceConnected(getApplicationContext(), false);
					mIsServiceRunning = false;
				}
			}
		}
		else
		{
			Log.d(TAG, "Can't try connection, BT not ok.");
			stopConnectionChecker();
			mIsServiceRunning = false;
			InfoStorage.setIsDeviceConnected(getApplicationContext(), false);
		}
	}

	private void startConnectionChecker()
	{
		if (mConnectionCheckerHandler != null && !mIsCheckingConnection)
		{
			Log.d(TAG, "Started connection checker");
			mIsCheckingConnection = true;

			// Drops any already-posted copy before running, so the chain cannot double up.
			mConnectionCheckerHandler.removeCallbacks(mConnectionCheckerRunnable);

			// The first try runs synchronously on the caller's thread; only the reposts made by
			// run() execute on the handler thread.
			mConnectionCheckerRunnable.run();
		}
	}

	private void stopConnectionChecker()
	{
		if (mConnectionCheckerHandler != null)
		{
			Log.d(TAG, "Stopped connection checker");
			mConnectionCheckerHandler.removeCallbacks(mConnectionCheckerRunnable);
			// Clears every callback and message queued on this handler, not only the checker
			// runnable.
			mConnectionCheckerHandler.removeCallbacksAndMessages(null);
			mIsCheckingConnection = false;
		}
	}

	/**
	 * Each run makes one try and, while checking stays enabled, schedules the next try after
	 * mUpdateFrequency ms. At the default that is one try roughly every 181 s until the device
	 * connects or Bluetooth goes off.
	 */
	Runnable mConnectionCheckerRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			Log.d(TAG, "Trying connection");
			tryConnection();

			// A try that stopped the checker (Bluetooth off) posts no further one.
			if (mConnectionCheckerHandler != null && mIsCheckingConnection)
			{
				mConnectionCheckerHandler.postDelayed(mConnectionCheckerRunnable, mUpdateFrequency);
			}
		}
	};

	/*
	 * ---------- CONNECTION EVENTS HANDLERS -----------
	 */

	@Override
	public void onReceivePing(long lastDate)
	{
		long currentDate = System.currentTimeMillis();

		// Integer division in whole minutes: a gap of 90 000 ms gives 1, so the VIN is requested;
		// 120 000 ms gives 2, which is greater than 1, so the device is reconfigured instead.
		long timeDiffMins = (currentDate - lastDate) / (60 * 1000);

		boolean doConfigure = false;
		boolean doClear = false;

		if (timeDiffMins > 1)
		{
			mOBDDeviceChatter.configure(1);
		}
		else
		{
			if (!doConfigure && !doClear)
			{
				mOBDDeviceChatter.getVIN();
			}
		}
	}

	@Override
	public void onReceiveVIN(String vin)
	{
		// The VIN passed in is never stored. A random 32-hex-character code is generated once (a
		// 36-character UUID without its four hyphens), and that code identifies the vehicle from
		// then on.
		boolean firstVinReceived = InfoStorage.getCurrentVehicleCode(getApplicationContext()) == null;

		if (firstVinReceived)
		{
			// Generate a random vehicle code
			String uniqueID = UUID.randomUUID().toString();

			// Removing hyphens
			uniqueID = uniqueID.replace("-", "");
			vin = uniqueID;

			InfoStorage.setCurrentVehicleCode(vin, getApplicationContext());
		}
		else
		{
			vin = InfoStorage.getCurrentVehicleCode(getApplicationContext());
		}

		// Only one DataStorage stays attached: the previous one is unsubscribed before a new one
		// keyed by this vehicle code is added.
		if (mDataStorager != null)
		{
			mOBDDeviceChatter.removeOBDReceiveMessagesListener(mDataStorager);
			mDataStorager = null;
		}

		mDataStorager = new DataStorage(vin, getApplicationContext());
		mOBDDeviceChatter.addOBDReceiveMessagesListener(mDataStorager);

		long lastDataPacketReceived = InfoStorage.getLastPackageReceived(getApplicationContext());

		// A stored value of 0 means no packet has been recorded locally, so the value is looked up
		// in the saved user info instead.
		if (lastDataPacketReceived == 0)
		{
			lastDataPacketReceived = getThisDeviceLastPackage();

			InfoStorage.setLastPackageReceived(lastDataPacketReceived, getApplicationContext());
		}

		Context context = getApplicationContext();

		long lastTripId = InfoStorage.getLastTripId(context);
		long lastTripSummaryTripId = InfoStorage.getLastTripSummaryTripId(context);
		long lastTripTotalPackages = InfoStorage.getLastTripNumberOfPackages(context);

		long lastTripStartTime = InfoStorage.getLastTripStartTime(context);
		long lastTripEndTime = InfoStorage.getLastTripEndTime(context);
		long lastTripTotalKm = InfoStorage.getLastTripTotalKm(context);

		// Logs in with the saved packet and trip progress, presumably so the device resumes from
		// where the app left off.
		mOBDDeviceChatter.login(lastDataPacketReceived, lastTripId, lastTripSummaryTripId, lastTripTotalPackages, lastTripStartTime, lastTripEndTime, lastTripTotalKm);
	}

	/**
	 * Starts from the stored value and overrides it with the "last_package" of the first "devices"
	 * entry whose "mac" matches this adapter's MAC with its colons removed. For example,
	 * "01:23:45:67:89:AB" is compared as "0123456789AB". A missing "devices" array leaves the
	 * default, and a malformed entry is skipped.
	 */
	private long getThisDeviceLastPackage()
	{
		long thisDeviceLastPackage = InfoStorage.getLastPackageReceived(getApplicationContext());

		// Attempt to get device info
		JSONObject userInfo = InfoStorage.loadUserInfo(getApplicationContext());
		JSONArray deviceInfo = null;
		if (userInfo != null)
		{
			try
			{
				deviceInfo = userInfo.getJSONArray("devices");
			}
			catch (JSONException e)
			{

			}

			if (deviceInfo != null)
			{
				String thisDeviceMacAddress = InfoStorage.getDeviceMACAddress(getApplicationContext());
				thisDeviceMacAddress = thisDeviceMacAddress.replace(":", "");

				int numberOfDevices = deviceInfo.length();
				for (int i = 0; i < numberOfDevices; ++i)
				{
					try
					{
						JSONObject currentDevice = deviceInfo.getJSONObject(i);

						String currentMacAddress = currentDevice.getString("mac");

						if (thisDeviceMacAddress.equals(currentMacAddress))
						{
							thisDeviceLastPackage = currentDevice.getLong("last_package");
							break;
						}
					}
					catch (JSONException | NullPointerException ex)
					{

					}
				}
			}
		}

		return thisDeviceLastPackage;
	}

	@Override
	public void onReceiveSerialNumber(String serialNumber)
	{
		InfoStorage.setDeviceSerialNumber(serialNumber, getApplicationContext());
	}

	@Override
	public void onReceiveDataPacket(long packetNumber)
	{
		InfoStorage.setLastPackageReceived(packetNumber, getApplicationContext());
	}

	@Override
	public void onReceiveTripId(long tripId)
	{
		InfoStorage.setLastTripId(tripId, getApplicationContext());
	}

	@Override
	public void onReceiveTripSummaryData(JSONObject totalTripData)
	{
		Context context = getApplicationContext();

		try
		{
			InfoStorage.setLastTripSummaryTripId(totalTripData.getLong("number"), context);
			long time = totalTripData.getLong("date_end");

			// "date_end" is in seconds, so it is multiplied by 1000 to get milliseconds.
			InfoStorage.setLastDeviceUpdateTime(time * 1000, context);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		// These two resets run even when parsing above fails, marking the last trip as closed.
		InfoStorage.setLastTripNumberOfPackages(0, context);
		InfoStorage.setLastTripStartTime(0L, context);
	}

	@Override
	public void onReceiveHistoricalData(JSONObject data)
	{
		Context context = getApplicationContext();
		long time = 0;

		try
		{
			InfoStorage.setLastTripNumberOfPackages(data.getInt("sequenceInTrip"), context);
			InfoStorage.setLastTripEndTime(data.getInt("time"), context);
			InfoStorage.setLastTripTotalKm(data.getInt("mileage"), context);

			JSONArray dynamicsData = data.getJSONArray("dynamicsData");
			JSONObject firstRecord = dynamicsData.getJSONObject(0);

			// The first dynamics record's time is in seconds. If any field is missing, time stays
			// 0, and the connected broadcast below still goes out with that 0.
			time = firstRecord.getLong("time") * 1000;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		sendConnectedMessage(time);
	}

	@Override
	public void onReceiveAlarmsData(JSONObject alarmsData)
	{
		long time = System.currentTimeMillis();

		try
		{
			// Falls back to the current time when the payload has no "time".
			time = alarmsData.getLong("time") * 1000;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		sendConnectedMessage(time);
	}

	@Override
	public void onReceiveRealTimeData(JSONObject realTimeData)
	{
	}

	@Override
	public void onRealTimeDynamicsUpdate(RealTimeDynamics dynamics)
	{
		Intent intent = new Intent("ACTION_SERVICE_DATA_UPDATE");
		intent.putExtra("SERVICE_TYPE", "SERVICE_TYPE_DATA");
		intent.putExtra("SERVICE_VALUE_DATA_RPM", dynamics.getRpm());
		intent.putExtra("SERVICE_VALUE_DATA_SPEED", dynamics.getSpeed());
		intent.putExtra("SERVICE_VALUE_DATA_TEMPERATURE", dynamics.getEngineTemperature());
		intent.putExtra("SERVICE_VALUE_DATA_GEAR_ENGAGED", dynamics.getTripMileage());
		intent.putExtra("SERVICE_VALUE_DATA_THROTTLE", dynamics.getThrottlePosition());
		intent.putExtra("SERVICE_VALUE_DATA_LOAD_PERCENTAGE", dynamics.getLoadPercentage());
		sendBroadcast(intent);
	}

	@Override
	public void onMileageChanged(long newMileage)
	{

	}

	@Override
	public void onReceiveStoredDtcs(JSONObject storedDtcs)
	{
		Log.i("STORED_DTCS", storedDtcs.toString());

		try
		{
			DataStorage.storeDtcs(storedDtcs.getJSONArray("codes"), "STORED");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onReceivePendingDtcs(JSONObject pendingDtcs)
	{
		Log.i("PENDING_DTCS", pendingDtcs.toString());

		try
		{
			DataStorage.storeDtcs(pendingDtcs.getJSONArray("codes"), "PENDING");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		// If we have received new PENDING DTCs, we add them to the saved vehicle DTCs
		try
		{
			JSONArray dtcsCodes = pendingDtcs.getJSONArray("codes");
			ArrayList<String> savedDtcs = ResourceUtils.getArrayListFromJSONArray(InfoStorage.getVehicleDtcs(getApplicationContext()));
			ArrayList<String> unsavedDtcs = ResourceUtils.getArrayListFromJSONArray(dtcsCodes);

			// Keeps only the codes not yet saved. For example, saved [A, B] and pending [B, C]
			// leave [C]; the stored list becomes [C, A, B], with new codes first.
			unsavedDtcs.removeAll(savedDtcs);

			if (unsavedDtcs.size() > 0)
			{
				dtcsCodes = new JSONArray(unsavedDtcs);

				// After this addAll, unsavedDtcs holds the merged list, so the broadcast below
				// carries every saved code, not only the new ones.
				unsavedDtcs.addAll(savedDtcs);
				JSONArray newDtcs = new JSONArray(unsavedDtcs);

				InfoStorage.setVehicleDtcs(newDtcs, getApplicationContext());
				InfoStorage.setVehicleTimeOfLastDtc(System.currentTimeMillis(), getApplicationContext());

				Intent dataIntent = new Intent("ACTION_SERVICE_DATA_UPDATE");
				dataIntent.putExtra("SERVICE_TYPE", "SERVICE_TYPE_DTCS");
				dataIntent.putExtra("SERVICE_VALUE_DTCS", unsavedDtcs);
				sendBroadcast(dataIntent);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/*
	 * ------------ DEVICE EVENTS HANDLERS -------------
	 */

	@Override
	public void onDeviceStateConnected()
	{		
		Log.d(TAG, "DEVICE_CONNECTED");
		
		mIsDeviceConnected = true;
		
		InfoStorage.setIsDeviceConnected(getApplicationContext(), true);	
		
		// No more retries are needed while connected; onDeviceStateDisconnected restarts the
		// checker.
		stopConnectionChecker();
		
		long time = System.currentTimeMillis();
		
		sendConnectedMessage(time);
		
		DataStorage.storeTrackActions(Consts.Action.ACTION_DEVICE_CONNECTION_OK);
	}

	/**
	 * Only clears the connected flag and broadcasts; the stored connection flag and the checker
	 * are left as they are.
	 */
	@Override
	public void onDeviceStateConnecting()
	{		
		mIsDeviceConnected = false;
		
		Intent connectionIntent = new Intent("ACTION_SERVICE_DATA_UPDATE");
		connectionIntent.putExtra("SERVICE_TYPE", "SERVICE_TYPE_CONNECTION_STATE");
		connectionIntent.putExtra("SERVICE_VALUE_CONNECTION_STATE", "SERVICE_VALUE_CONNECTION_CONNECTING");
		sendBroadcast(connectionIntent);
	}

	@Override
	public void onDeviceStateDisconnected()
	{
		Log.d(TAG, "DEVICE_DISCONNECTED");
		
		mIsDeviceConnected = false;
		
		InfoStorage.setIsDeviceConnected(getApplicationContext(), false);
		
		// This has to run before the checker restarts: Bluetooth is turned back off only if this
		// service forced it on and no usage window still allows forcing it.
		handleForcedBluetoothDisable();

		sendDisconnectedMessage();
			
		startConnectionChecker();
	}

	/*
	 * -------------------------------------------
	 * ------------- Service Actions --------------
	 * --------------------------------------------
	 */

	private void sendConnectedMessage(long dataTime)
	{		
		Intent connectionIntent = new Intent("ACTION_SERVICE_DATA_UPDATE");
		connectionIntent.putExtra("SERVICE_TYPE", "SERVICE_TYPE_CONNECTION_STATE");
		connectionIntent.putExtra("SERVICE_VALUE_CONNECTION_STATE", "SERVICE_VALUE_CONNECTION_CONNECTED");
		connectionIntent.putExtra("SERVICE_VALUE_CONNECTION_DATA_TIME", dataTime);
		sendBroadcast(connectionIntent);
	}

	private void sendDisconnectedMessage()
	{
		Intent connectionIntent = new Intent("ACTION_SERVICE_DATA_UPDATE");
		connectionIntent.putExtra("SERVICE_TYPE", "SERVICE_TYPE_CONNECTION_STATE");
		connectionIntent.putExtra("SERVICE_VALUE_CONNECTION_STATE", "SERVICE_VALUE_CONNECTION_DISCONNECTED");
		connectionIntent.putExtra("SERVICE_VALUE_CONNECTION_DATA_TIME", System.currentTimeMillis());
		sendBroadcast(connectionIntent);
	}

	/*
	 * ------------------------------------------
	 * ----- Forced Bluetooth Connection --------
	 * ------------------------------------------
	 */

	private void handleForcedBluetoothEnable()
	{
		if (canForceBluetooth())
		{
			Log.d(TAG, "FORCED_BT_ENABLE");
			// The flag records that Bluetooth was turned on by this service, so that
			// handleForcedBluetoothDisable turns off only what was forced.
			InfoStorage.setIsForcedBluetoothConnection(getApplicationContext(), true);
			mOBDDeviceChatter.forceBluetoothEnable();
		}
	}

	private void handleForcedBluetoothDisable()
	{
		boolean isForcedBtConnection = InfoStorage.getIsForcedBluetoothConnection(getApplicationContext());

		if (isForcedBtConnection)
		{
			Log.d(TAG, "FORCED_BT_DISABLE");

			if (!canForceBluetooth())
			{
				InfoStorage.setIsForcedBluetoothConnection(getApplicationContext(), false);
				mOBDDeviceChatter.forceBluetoothDisable();
			}
		}
	}

	/**
	 * Start and end lists are paired by index. The method returns true as soon as the current time
	 * falls inside one pair, provided the initial connection has succeeded and the app info has
	 * "bt_auto" set. Any exception returns false, including missing app info, a missing key, or
	 * reaching a start that has no matching end.
	 */
	private boolean canForceBluetooth()
	{
		try
		{
			for (int index = 0; index < mVehicleUsageStarts.size(); ++index)
			{
				String startTime = mVehicleUsageStarts.get(index);
				String endTime = mVehicleUsageEnds.get(index);

				boolean intervalOk = DateUtils.isTimeBetweenTwoTimes(startTime, endTime, System.currentTimeMillis());

				boolean initialConnectionOk = InfoStorage.getDeviceInitialConnectionOk(getApplicationContext());

				JSONObject appInfo = InfoStorage.loadAppInfo(getApplicationContext());

				boolean btAuto = appInfo.getBoolean("bt_auto");

				if (intervalOk && initialConnectionOk && btAuto)
				{
					return true;
				}
			}
		}
		catch (Exception e)
		{

		}

		return false;
	}

	private void initializeVehicleUsages()
	{
		mVehicleUsageStarts = new ArrayList<String>();
		mVehicleUsageEnds = new ArrayList<String>();

		// Two default 15-minute windows, 07:15–07:30 and 19:15–19:30, are always present;
		// updateVehicleUsages appends today's configured windows after them.
		mVehicleUsageStarts.add("07:15:00");
		mVehicleUsageStarts.add("19:15:00");

		mVehicleUsageEnds.add("07:30:00");
		mVehicleUsageEnds.add("19:30:00");
	}

	private void updateVehicleUsages()
	{
		initializeVehicleUsages();

		JSONObject vehicleUsage = InfoStorage.loadVehicleUsageInfo(getApplicationContext());

		if (vehicleUsage != null)
		{
			String isoFormatDay = DateUtils.toIsoFormatDate(System.currentTimeMillis());
			// The lowercased day name is the key into "vehicle_usage" → "intervals", so it must
			// match the stored JSON's day keys.
			String dayOfWeek = DateUtils.getDayOfWeek(isoFormatDay, false, false, this.getResources());

			dayOfWeek = dayOfWeek.toLowerCase();

			try
			{
				JSONObject currentDayUsage = vehicleUsage.getJSONObject("vehicle_usage").getJSONObject("intervals").getJSONObject(dayOfWeek);

				// START POINT
				if (currentDayUsage.get("start") instanceof JSONArray)
				{
					// Multiple usages in a day
					JSONArray startUsages = currentDayUsage.getJSONArray("start");

					if (startUsages != null)
					{
						int numberOfUsages = startUsages.length();

						// Limit the number of start points to 6
						if (numberOfUsages > 6)
						{
							// At most six starts are taken. Ends are not capped, but because
							// canForceBluetooth pairs by index, ends beyond the last start are
							// never read.
							numberOfUsages = 6;
						}

						for (int index = 0; index < numberOfUsages; ++index)
						{
							// Stored times are "HH:mm"; appending ":00" gives the "HH:mm:ss" form
							// the defaults use, e.g. "08:00" becomes "08:00:00".
							mVehicleUsageStarts.add(startUsages.getString(index) + ":00");
						}
					}
				}
				else
				{
					String startUsage = currentDayUsage.getString("start");

					// The literal text "null" means no window for that day and is skipped. A
					// JSONException anywhere keeps whatever was appended before it, including the
					// defaults.
					if (startUsage != null && !startUsage.equals("null"))
					{
						mVehicleUsageStarts.add(startUsage + ":00");
					}
				}

				// END POINT
				if (currentDayUsage.get("end") instanceof JSONArray)
				{
					// Multiple usages in a day
					JSONArray endUsages = currentDayUsage.getJSONArray("end");

					if (endUsages != null)
					{
						int numberOfUsages = endUsages.length();

						for (int index = 0; index < numberOfUsages; ++index)
						{
							mVehicleUsageEnds.add(endUsages.getString(index) + ":00");
						}
					}
				}
				else
				{
					String endUsage = currentDayUsage.getString("end");

					if (endUsage != null && !endUsage.equals("null"))
					{
						mVehicleUsageEnds.add(endUsage + ":00");
					}
				}

			}
			catch (JSONException e)
			{

			}
		}
	}
}
