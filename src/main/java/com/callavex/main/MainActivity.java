package com.callavex.main;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;

import com.callavex.bluetooth.BluetoothManagement;
import com.callavex.datastorage.DataStorage;
import com.callavex.datastorage.InfoStorage;
import com.callavex.network.ServerCommunication;
import com.callavex.service.ConnectionHandlingService;
import com.callavex.service.GcmManagement;
import com.callavex.service.ManualDataSynchronizationService;
import com.callavex.utils.Consts;
import com.callavex.utils.FinalizeActivity;
import com.callavex.utils.Utils;

/**
 * Every fragment callback is forwarded to mStateManager. That field is only set in initialize()
 * when isGcmOk() returns true, so all forwarding methods assume GCM setup succeeded.
 */
public class MainActivity extends FragmentActivity implements BluetoothManagement.BluetoothManagementListener,
        SplashScreenFragment.SplashScreenListener, UserInfoFragment.UserInfoListener, TutorialFragment.TutorialListener,
        SetupDeviceConnectionFragment.SetupDeviceListener, VehicleInfoFragment.VehicleInfoListener,
        HomeFragment.HomeFragmentListener, CarStatusFragment.CarStatusFragmentListener,
        DynamicsFragment.VehicleDynamicsListener,
        StatsFragment.StatsFragmentListener, SettingsFragment.SettingsFragmentListener,
        TripsDetailsFragment.TripsDetailsFragmentListener, NextMaintenanceDetailsFragment.NextMaintenanceDetailsFragmentListener,
        NextOilChangeDetailsFragment.NextOilChangeDetailsFragmentListener, FailuresInfoDetailsFragment.FailuresInfoFragmentListener,
        PoluentsInfoDetailsFragment.PoluentsInfoFragmentListener, GeneralNotificationsFragment.GeneralNotificationsListener, ConfirmServicesDialogFragment.ConfirmServicesDialogFragmentListener,
        UpdatesDialogFragment.UpdatesDialogFragmentListener{

    /**
     * Serves as both the notification id and the PendingIntent request code.
     * cancelRunningNotification() relies on the same value to remove what
     * launchRunningNotification() posted.
     */
    private static final int NOTIFICATION_RUNNING_ID = 0;

    private StateManagement mStateManager;
    private BluetoothManagement mBluetoothManager;
    private ManualDataSynchronizationReceiver mManualDataSynchronizationReceiver;
    private DataUpdateReceiver mDataUpdateReceiver;
    /**
     * Static, so it always points at the most recently created instance. Each recreation
     * overwrites it in onCreate.
     */
    public static FragmentActivity mThisActivity;
    private GcmManagement mGcmManager;

    /**
     * Called when the activity is first created or recreated after screen rotation, theme change, etc
     * @param savedInstanceState If the activity is being re-initialized after
     *     previously being shut down then this Bundle contains the data it most
     *     recently supplied in onSaveInstanceState(Bundle). <b><i>Note: Otherwise it is null.</i></b>
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Set before initialize() so that code running during setup can already reach this
        // instance.
        mThisActivity=this;

        initialize();
    }

    /**
     * Called when the activity receives a new intent, while it is already running.
     * The newly received intent is set with the possible extras for this activity, so that
     * onResume() still works properly.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that getIntent() in onResume reads the extras of the
        // newest launch, not the original one.
        setIntent(intent);
    }

    /**
     * Called when the activity will start interacting with the user.
     */
    @Override
    public synchronized void onResume() {
        super.onResume();

        // Resume the bluetooth connection
        if (mBluetoothManager != null) {
            mBluetoothManager.onResume();
        }

        // Check if GCM services are available
        mGcmManager.checkPlayServices();

        // Check if a notification received extra data
        Bundle extrasNotification = getIntent().getExtras();
        // The intent stays the same until onNewIntent replaces it, so the same extras are read
        // again on every resume.
        processOngoingNotifications(extrasNotification);

        // Start the background location receiver
        Intent i = new Intent("com.callavex.main.ACTION_START_BACKGROUND_LOCATION_RECEIVER");
        // Implicit broadcast by action string. Any receiver registered for that action starts
        // background location.
        sendBroadcast(i);

        // The receiver object is kept across pause and resume cycles. It is registered on every
        // resume and unregistered in onPause, so the two must stay paired.
        if (mDataUpdateReceiver == null) {
            mDataUpdateReceiver = new DataUpdateReceiver();
        }
        IntentFilter dataUpdateIntentFilter = new IntentFilter("ACTION_SERVICE_DATA_UPDATE");
        // Only broadcasters holding the app's C2D_MESSAGE permission reach this receiver.
        registerReceiver(mDataUpdateReceiver, dataUpdateIntentFilter, Manifest.permission.C2D_MESSAGE, null);

        if (mManualDataSynchronizationReceiver == null) {
            mManualDataSynchronizationReceiver = new ManualDataSynchronizationReceiver();
        }
        IntentFilter intentFilter = new IntentFilter("ACTION_SERVICE_MANUAL_DATA_SYNC");
        registerReceiver(mManualDataSynchronizationReceiver, intentFilter, Manifest.permission.C2D_MESSAGE, null);

        // Cancel any notifications regarding this app
        cancelRunningNotification();

        DataStorage.storeTrackActions(Consts.Action.ACTION_APP_RESUME);
    }

    private void processOngoingNotifications(Bundle extrasNotification) {
        // Push extras are ignored until a user id has been stored.
        if (extrasNotification != null && InfoStorage.getUserID(getApplicationContext()) != null) {
            // extract the receiver
            final boolean hasPush = extrasNotification.getBoolean("PUSH_EXTRA_HAS_PUSH", false);
            if (hasPush) {
                // extract notification type
                final String notificationType = extrasNotification.getString("PUSH_EXTRA_NOTIFICATION_TYPE");
                // Go to state accordingly
                //nothing so far
            }
        }

        // check to see if the user has general notifications to presented
        if (InfoStorage.getIsGeneralNotificationPresent(getApplicationContext())) {
            // Runs on every resume for as long as the stored flag stays set.
            mStateManager.setupGeneralNotificationsScreen();
        }
    }

    /**
     * Called when the system is about to start resuming another activity. This method is the opposite of
     * onResume() and needs to complete quickly, because the next activity will not be resumed until it returns
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Null when GCM setup failed and initialize() created no Bluetooth manager, as in onResume.
        if (mBluetoothManager != null) {
            mBluetoothManager.onPause();
        }

        if (InfoStorage.getDeviceMACAddress(getApplicationContext()) != null) {
            Intent serviceIntent = new Intent(this, ConnectionHandlingService.class);
            // Stopped before being started again, so the service begins fresh with whichever extra
            // is chosen below instead of keeping earlier ones.
            stopService(serviceIntent);

            // A stored vehicle setup selects continuous polling. Without one, the connection is
            // only updated once.
            if (InfoStorage.loadVehicleInfo(getApplicationContext()) != null) {
                // if the user has done the setup for the vehicle, the connection service keeps polling the connection
                serviceIntent.putExtra("SERVICE_POOL_CONNECTION", true);

            } else {
                // if the user has not done the setup for the vehicle yet, the connection is only updated now
                serviceIntent.putExtra("SERVICE_UPDATE_CONNECTION_NOW", true);
            }
            startService(serviceIntent);
        }

        // Always non-null here once onResume has run, because onResume creates and registers both
        // receivers.
        if (mDataUpdateReceiver != null) {
            unregisterReceiver(mDataUpdateReceiver);
        }

        if (mManualDataSynchronizationReceiver != null) {
            unregisterReceiver(mManualDataSynchronizationReceiver);
        }

        DataStorage.storeTrackActions(Consts.Action.ACTION_APP_PAUSE);
    }

    /**
     * The final call you receive before your activity is destroyed
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        DataStorage.storeTrackActions(Consts.Action.ACTION_APP_CLOSE);
    }

    /**
     * Called when the user presses the Home button, but not when back or power button is pressed
     */
    protected void onUserLeaveHint() {
        // Posts the ongoing notification only when the user leaves via Home. onResume cancels it
        // when the app returns.
        launchRunningNotification();
    }

    /**
     * Deliberately empty, so user interaction triggers nothing.
     */
    @Override
    public void onUserInteraction() {
    }

    /**
     * Called when an activity launched exits, giving the requestCode started with, the
     * resultCode it returned, and any additional data from it
     * @param requestCode The integer request code originally supplied when started with startActivityForResult(intent, requestCode)
     * @param resultCode The integer result code returned by the child activity through its setResult()
     * @param data An intent which can return result data to the caller (various data can be attached to Intent "extras")
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes 1 and 2 share the same handling. A null data intent, such as after a
        // cancelled picker, leaves the stored state untouched.
        switch (requestCode) {
            case 1:
            case 2:
                // When the device list returns with a device to connect
                if (data != null) {
                    // Get the device MAC address
                    String address = data.getExtras().getString("DEVICE_ADDRESS");

                    // "DEVICE_NOT_FOUND" is a marker value and is handled the same way as a
                    // missing address.
                    if (address != null && !address.equals("DEVICE_NOT_FOUND")) {
                        // Save the current device address
                        InfoStorage.setDeviceMACAddress(address, getApplicationContext());

                        // The state switches to connecting before the connect attempt, so
                        // callbacks arriving during the attempt find the expected state.
                        mStateManager.onDeviceStateConnecting();

                        // Attempt to connect to the device
                        mStateManager.doManualConnect(address);
                    } else {
                        // did not receive an address, so remove it
                        InfoStorage.setDeviceMACAddress(null, getApplicationContext());

                        // go back to the connection setup state
                        StateManagement.setAppState(Consts.AppState.STATE_SETUP_CONNECTION);

                        // Runs after the app state was reset to STATE_SETUP_CONNECTION and the
                        // stored address was cleared.
                        mStateManager.setupDeviceErrorNotFound();
                    }
                }
                break;
        }
    }

    /**
     * Initializes this activity
     */
    private void initialize() {
        // GCM management is created first because its result decides whether the Bluetooth and
        // state managers exist at all.
        Context context = getApplicationContext();

        // initiate GCM working threads
        mGcmManager = new GcmManagement(context, this);

        // proceed with normal app operation
        if (mGcmManager.isGcmOk()) {
            //initiate bluetooth services and management
            mBluetoothManager = new BluetoothManagement(context, this);
            // Give the bt manager to the state manager
            mStateManager = new StateManagement(this, mBluetoothManager);
            // The splash screen is only shown when GCM setup succeeded. Otherwise the activity
            // stays without a state manager.
            mStateManager.setupSplashScreen();

            //do a server comms svc to update user
            ServerCommunication sv=new ServerCommunication(getApplicationContext());
            // The user is updated on the server once per activity creation, including recreations.
            sv.updateUser();
        }

        // Recorded whether or not GCM setup succeeded.
        DataStorage.storeTrackActions(Consts.Action.ACTION_APP_OPEN);
    }



    /**
     * Gets called when the back key is pressed
     */
    @Override
    public void onBackPressed() {
        // StateManagement decides whether back leaves the screen. Only a true result lets the
        // default back handling run; without a state manager (GCM setup failed) back just leaves.
        boolean pause = mStateManager == null || mStateManager.onBackPressed();
        if (pause) {
            super.onBackPressed();
        }
    }

    @Override
    public void
    onSplashScreenEnded() {
        mStateManager.onSplashScreenEnded();
    }

    @Override
    public void onUserInfoEnded() {
        mStateManager.onUserInfoEnded();
    }

    @Override
    public void onTutorialClickBuyDevice() {
        mStateManager.onTutorialClickBuyDevice();
    }

    @Override
    public void onTutorialClickOpenChat() {
        mStateManager.onTutorialClickOpenChat();
    }

    @Override
    public void onTutorialClickConnect() {
        mStateManager.onTutorialClickConnect();
    }

    @Override
    public void onSetupDeviceConnectionClick() {
        mStateManager.onSetupDeviceConnectionClick();
    }

    @Override
    public void onSetupDeviceConnectionReconnect() {
        mStateManager.onSetupDeviceConnectionReconnect();
    }

    @Override
    public void onSetupDeviceConnectionBuyDevice() {
        mStateManager.onSetupDeviceConnectionBuyDevice();
    }

    @Override
    public void onSetupDeviceConnectionOk() {
        mStateManager.onSetupDeviceConnectionOk();
    }

    @Override
    public void onVehicleInfoEnded() {
        mStateManager.onVehicleInfoEnded();
    }

    @Override
    public void onHomeGoToReportScreen() {
        mStateManager.onHomeGoToReportScreen();
    }

    @Override
    public void onHomeGoToStatsScreen() {
        mStateManager.onHomeGoToStatsScreen();
    }

    @Override
    public void onHomeGoToCarStatusScreen() {
        mStateManager.onHomeGoToCarStatusScreen();
    }

    @Override
    public void onHomeGoToDynamicsScreen() {
        mStateManager.onHomeGoToDynamicsScreen();
    }

    @Override
    public void onHomeGoToSettingsScreen() {
        mStateManager.onHomeGoToSettingsScreen();
    }

    @Override
    public void onHomeGoToAssistantScreen() {
        mStateManager.onHomeGoToAssistantScreen();
    }

    @Override
    public void onHomeGoToPerformancePopupScreen() {
        mStateManager.onHomeGoToPerformancePopupScreen();
    }

    @Override
    public void onHomeGoToCostsPopupScreen() {
        mStateManager.onHomeGoToCostsPopupScreen();
    }

    @Override
    public void onHomeGoToMaintenancePopupScreen() {
        mStateManager.onHomeGoToMaintenancePopupScreen();
    }

    @Override
    public void onHomeGoToScorePopupScreen() {
        mStateManager.onHomeGoToScorePopupScreen();
    }

    @Override
    public void onStatsClickTripsDetails(String tripsDate, int datePosition) {
        mStateManager.onStatsClickTripsDetails(tripsDate, datePosition);
    }

    @Override
    public void onDynamicsConnectNow() {
        mStateManager.onDynamicsConnectNow();
    }

    @Override
    public void onCarStatusMaintenaceDetails() {
        mStateManager.onCarStatusMaintenaceDetails();
    }

    @Override
    public void onCarStatusOilChangeDetails() {
        mStateManager.onCarStatusOilChangeDetails();
    }

    @Override
    public void onCarStatusFailuresInfoDetails() {
        mStateManager.onCarStatusFailuresInfoDetails();
    }

    @Override
    public void onCarStatusPoluentsInfoDetails() {
        mStateManager.onCarStatusPoluentsInfoDetails();
    }

    @Override
    public void onSettingsFragmentSyncInfo(boolean userInfoChanged, boolean vehicleInfoChanged, boolean appInfoChanged) {
        mStateManager.onSettingsFragmentSyncInfo(userInfoChanged, vehicleInfoChanged, appInfoChanged);
    }

    @Override
    public void onTripsDetailsClickHome() {
        mStateManager.onTripsDetailsClickHome();
    }

    @Override
    public void onTripsDetailsClickClose(int datePosition) {
        mStateManager.onTripsDetailsClickClose(datePosition);
    }

    @Override
    public void onNextMaintenanceDetailsClickHome() {
        mStateManager.onNextMaintenanceDetailsClickHome();
    }

    @Override
    public void onNextMaintenanceDetailsClickClose() {
        mStateManager.onNextMaintenanceDetailsClickClose();
    }

    @Override
    public void onNextMaintenanceDetailsClickDone() {
        mStateManager.onNextMaintenanceDetailsClickDone();
    }

    @Override
    public void onNextOilChangeDetailsClickHome() {
        mStateManager.onNextOilChangeDetailsClickHome();
    }

    @Override
    public void onNextOilChangeDetailsClickClose() {
        mStateManager.onNextOilChangeDetailsClickClose();
    }

    @Override
    public void onNextOilChangeDetailsClickDone() {
        mStateManager.onNextOilChangeDetailsClickDone();
    }

    @Override
    public void onFailuresInfoDetailsClickHome() {
        mStateManager.onFailuresInfoDetailsClickHome();
    }

    @Override
    public void onFailuresInfoDetailsClickClose() {
        mStateManager.onFailuresInfoDetailsClickClose();
    }

    @Override
    public void onPoluentsInfoDetailsClickHome() {
        mStateManager.onPoluentsInfoDetailsClickHome();
    }

    @Override
    public void onPoluentsInfoDetailsClickClose() {
        mStateManager.onPoluentsInfoDetailsClickClose();
    }

    @Override
    public void onGeneralNotificationsClickOk(Consts.AppState stateToGo) {
        mStateManager.onGeneralNotificationsClickOk(stateToGo);
    }

    @Override
    public void onConfirmServicesClickConfirm(int serviceType) {
        mStateManager.onConfirmServicesClickConfirm(serviceType);
    }

    @Override
    public void onUpdatesClickSendData() {
        Intent updateService = new Intent(this, ManualDataSynchronizationService.class);
        // Progress and completion of this service come back through
        // ManualDataSynchronizationReceiver while the activity is resumed.
        startService(updateService);
    }

    @Override
    public void onUpdatesFinished() {
        mStateManager.showUpdatesNotification(false);
    }


    @Override
    public void onBluetoothConnectionStatusChanged(String connectionState) {
        // Direct callbacks use the current time. Service broadcasts pass their own timestamp
        // instead.
        handleBluetoothState(connectionState, System.currentTimeMillis());
    }

    /**
     * connectionState must be non-null. Values other than the three listed are ignored, and
     * "connecting" deliberately changes nothing.
     */
    public void handleBluetoothState(String connectionState, long dataTime) {
        if (connectionState.equals("SERVICE_VALUE_CONNECTION_CONNECTED")) {
            mStateManager.onDeviceStateConnected(dataTime);

        } else if (connectionState.equals("SERVICE_VALUE_CONNECTION_CONNECTING")) {
            // Don't do anything on simple connecting sequence

        } else if (connectionState.equals("SERVICE_VALUE_CONNECTION_DISCONNECTED")) {
            mStateManager.onDeviceStateDisconnected();
        }
    }

    @Override
    public void onBluetoothPairingDialog() {
        mStateManager.onBluetoothPairingDialog();
    }

    @Override
    public void onBluetoothPairingOK() {
        mStateManager.onBluetoothPairingOK();
    }

    @Override
    public void onBluetoothPairingCancel() {
        mStateManager.onBluetoothPairingCancel();
    }

    private void launchRunningNotification() {
        String message = getString(R.string.main_callavex_connected_to_car);

        boolean isConnected = InfoStorage.getIsDeviceConnected(getApplicationContext());
        // Without a connected device, nothing is posted.
        if(isConnected) {
            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Intent notificationIntent = new Intent(this, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings back the running instance through onNewIntent
            // instead of stacking a new one.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with this request code, so only
            // the newest intent stays valid.
            PendingIntent contentIntent = PendingIntent.getActivity(
                    this,
                    NOTIFICATION_RUNNING_ID,
                    notificationIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);

            // setOngoing(true) keeps the notification from being swiped away, which is why a
            // dismiss action is added below.
            final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(
                    Utils.getNotificationIcon()).setContentTitle("Callavex").setAutoCancel(true).setOngoing(true)
                    .setPriority(Notification.PRIORITY_MAX).setWhen(0).setStyle(new NotificationCompat.BigTextStyle().bigText(message)).setContentText(message);

            PendingIntent dismissIntent = FinalizeActivity.getDismissIntent(NOTIFICATION_RUNNING_ID, this);

            mBuilder.setContentIntent(contentIntent);
            mBuilder.addAction(R.drawable.ic_clear_normal, getString(R.string.main_dismiss), dismissIntent);
            mBuilder.setAutoCancel(true);

            Notification n = mBuilder.build();

            // Reusing the same id replaces any earlier running notification instead of adding a
            // second one.
            mNotificationManager.notify(NOTIFICATION_RUNNING_ID, n);
        }
    }

    private void cancelRunningNotification() {
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling an id with nothing posted has no effect, so this is harmless on every resume.
        mNotificationManager.cancel(NOTIFICATION_RUNNING_ID);
    }

    /**
     * Receiver for all the information coming from the manual data sync service
     */
    private class ManualDataSynchronizationReceiver extends BroadcastReceiver {
        /**
         * If both keys are present, progress wins and the finished event is not delivered for that
         * broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ACTION_SERVICE_MANUAL_DATA_SYNC")) {
                Bundle extras = intent.getExtras();
                if(extras != null) {
                    if (extras.containsKey("SERVICE_VALUE_DATA_SYNC_PROGRESS")) {
                        double progress = extras.getDouble("SERVICE_VALUE_DATA_SYNC_PROGRESS");
                        mStateManager.onManualDataUpdateProgressChanged(progress);
                    } else if (extras.containsKey("SERVICE_VALUE_DATA_SYNC_FINISHED")) {
                        mStateManager.onManualDataUpdateFinished();
                    }
                }
            }
        }
    }

    /**
     * Receiver for INFO from service
     */
    private class DataUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ACTION_SERVICE_DATA_UPDATE")) {
                Bundle extras = intent.getExtras();
                if (extras == null) {
                    return;
                }

                // Verify what type of information we have
                String type = extras.getString("SERVICE_TYPE");
                // SERVICE_TYPE must be present. DTCS and unknown types cause no change.
                if (type.equals("SERVICE_TYPE_DATA")) {
                    // Any incoming data broadcast marks the device as connected.
                    InfoStorage.setIsDeviceConnected(getApplicationContext(), true);
                    mStateManager.onDynamicsDataChanged(extras);
                } else if (type.equals("SERVICE_TYPE_DTCS")) {

                } else if (type.equals("SERVICE_TYPE_CONNECTION_STATE")) {
                    String connectionState = extras.getString("SERVICE_VALUE_CONNECTION_STATE");
                    // Falls back to 0 when the broadcast carries no timestamp.
                    long dataTime = extras.getLong("SERVICE_VALUE_CONNECTION_DATA_TIME");
                    handleBluetoothState(connectionState, dataTime);
                }
            }
        }
    }

}
