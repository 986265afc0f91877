/*
 * Runs the app's screen flow. It swaps fragments among three containers that are never visible
 * together: onboarding, the main area with its top bar, and details. It records the current screen
 * in a static AppState that the back and device-state handlers switch on, and it logs most screens
 * through DataStorage. Onboarding goes from splash to user info, tutorial, device connection and
 * vehicle info, in the order chosen by onSplashScreenEnded and the completion callbacks. Fragment,
 * dialog, Bluetooth and service callbacks enter through the on... methods, which pick the next
 * setup... method or update the visible fragment.
 */
package com.callavex.main;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.callavex.bluetooth.BluetoothManagement;
import com.callavex.datastorage.DataStorage;
import com.callavex.datastorage.InfoStorage;
import com.callavex.network.DataSynchronization;
import com.callavex.network.ServerCommunication;
import com.callavex.service.ConnectionHandlingService;
import com.callavex.ui.TopBarManagement;
import com.callavex.utils.Consts;
import com.callavex.utils.Consts.AppState;

import io.smooch.core.Conversation;
import io.smooch.core.Message;
import io.smooch.core.Smooch;
import io.smooch.core.User;
import io.smooch.ui.ConversationActivity;

import org.json.JSONObject;

public class StateManagement implements TopBarManagement.TopBarListener{

	/**
	 * Selectors for setContainerState; each one names which of the three containers is left
	 * visible.
	 */
	private static final int ACTIVITY_STATE_TUTORIAL = 0;
	private static final int ACTIVITY_STATE_MAIN = 1;
	private static final int ACTIVITY_STATE_DETAILS = 2;
	
	/**
	 * Static, so it is shared by all instances and replaced with a fresh PreviousState each time
	 * the constructor runs.
	 */
	private static PreviousState mPreviousState;
	/**
	 * Stats page position shared between the stats screen and trip details. It starts at -1, is
	 * reset to 0 whenever Home is set up, and is overwritten by the trip-details open and close
	 * callbacks.
	 */
	private static int mStatsPagination = -1;
	/**
	 * Static current screen, read by onBackPressed and the onDeviceState... handlers; every
	 * setup... method that shows a screen overwrites it.
	 */
	private static AppState mAppState = AppState.STATE_SCREEN_SPLASH;

	private FrameLayout mContainerWizards;
	private RelativeLayout mContainerMain;
	private FrameLayout mContainerDetails;
	
	/**
	 * Host activity, used for fragment transactions, for starting activities and as the parent of
	 * the chat screen.
	 */
	private FragmentActivity mMainActivity;

	private BluetoothManagement mBluetoothManager;
	private Context mContext;
	private ServerCommunication mServerCommunicator;
	private TopBarManagement mTopBarManager;
	
	/**
	 * References kept so that later callbacks can reach the live fragment. Each is replaced when
	 * its screen is set up again and is never cleared in this class.
	 */
	private HomeFragment mHomeFragment;
	private DynamicsFragment mDynamicsFragment;
	private StatsFragment mStatsFragment;
	private SetupDeviceConnectionFragment mSetupDeviceFragment;
	private UpdatesDialogFragment mUpdatesDialogFragment;

	/**
	 * The three containers are looked up on the activity, so its content layout must already be
	 * set when this is constructed, or the later visibility calls have no views to act on.
	 */
	public StateManagement(FragmentActivity mainActivity, BluetoothManagement bluetoothManager) {

		mMainActivity = mainActivity;
		mBluetoothManager = bluetoothManager;

		mContext = mMainActivity.getApplicationContext();
		mServerCommunicator = new ServerCommunication(mMainActivity.getApplicationContext());
		mContainerWizards = (FrameLayout) mMainActivity.findViewById(R.id.mainLyTutorial);
		mContainerMain = (RelativeLayout) mMainActivity.findViewById(R.id.mainLyMain);
		mContainerDetails = (FrameLayout) mMainActivity.findViewById(R.id.mainLyDetails);

		mTopBarManager = new TopBarManagement(mMainActivity, this);
		mPreviousState = new PreviousState();
	
	}

	public static AppState getAppState() {
		return mAppState;
	}

	public static void setAppState(AppState mAppState) {
		StateManagement.mAppState = mAppState;
	}

	public static PreviousState getPreviousAppState() {
		return mPreviousState;
	}

	public static void setPreviousAppState(PreviousState mAppState) {
		StateManagement.mPreviousState = mAppState;
	}
	
	/**
	 * Shows exactly one container and hides the other two; a value outside the three constants
	 * changes nothing. The details case also removes every view from the details container, and
	 * the detail setup methods call this after commit. Because commit only schedules the
	 * transaction, the old detail views are cleared before the new fragment's view is attached.
	 */
	private void setContainerState(int container){

		switch(container){
		case ACTIVITY_STATE_TUTORIAL:
			mContainerWizards.setVisibility(View.VISIBLE);
			mContainerMain.setVisibility(View.GONE);
			mContainerDetails.setVisibility(View.GONE);

			break;
		case ACTIVITY_STATE_MAIN:
			mContainerWizards.setVisibility(View.GONE);
			mContainerMain.setVisibility(View.VISIBLE);
			mContainerDetails.setVisibility(View.GONE);

			break;

		case ACTIVITY_STATE_DETAILS:
			mContainerDetails.removeAllViews();
			mContainerWizards.setVisibility(View.GONE);
			mContainerMain.setVisibility(View.GONE);
			mContainerDetails.setVisibility(View.VISIBLE);

			break;
		}

	}

	/**
	 * The boolean from onBackPressed is dropped, so a top-bar back on a screen the switch does not
	 * handle neither closes the activity nor changes the screen.
	 */
	@Override
	public void onTopBarGoBack() {
		onBackPressed();		
	}	
	
	@Override
	public void onTopBarUpdate() {
		setupUpdatesDialog();
	}

	/**
	 * Returns true only for states not listed below, which tells the caller it may close; every
	 * handled state returns false. Main screens and the report, stats, car status, dynamics and
	 * settings screens go back to Home with the reverse animation. The four car detail screens go
	 * back to car status, and trip details goes back to stats with no animation. For example,
	 * STATE_SCREEN_DETAILS_TRIPS rebuilds stats with the page saved in mStatsPagination.
	 */
	public boolean onBackPressed() {

		boolean canClose = false;

		AppState currAppState = StateManagement.getAppState();

		switch (currAppState)
		{
		case STATE_DETAILS:
			setContainerState(ACTIVITY_STATE_MAIN);
			setupHomeScreen(true);			
			canClose = false;			
			break;
		case STATE_SCREEN_MAIN_REPORT:
			setContainerState(ACTIVITY_STATE_MAIN);
			setupHomeScreen(true);
			canClose = false;			
			break;
		case STATE_SCREEN_MAIN_STATS:
			setContainerState(ACTIVITY_STATE_MAIN);
			setupHomeScreen(true);
			canClose = false;			
			break;
		case STATE_SCREEN_MAIN_CAR_STATUS:
			setContainerState(ACTIVITY_STATE_MAIN);
			setupHomeScreen(true);
			canClose = false;			
			break;
		case STATE_SCREEN_MAIN_DYNAMICS:
			setContainerState(ACTIVITY_STATE_MAIN);
			setupHomeScreen(true);
			canClose = false;			
			break;
		case STATE_SCREEN_MAIN_SETTINGS:
			setContainerState(ACTIVITY_STATE_MAIN);
			setupHomeScreen(true);
			canClose = false;			
			break;
		case STATE_SCREEN_DETAILS_NEXT_MAINTENANCE:
			setContainerState(ACTIVITY_STATE_MAIN);
			setupCarStatusScreen(false);
			canClose = false;
			break;
		case STATE_SCREEN_DETAILS_NEXT_OIL_CHANGE:
			setContainerState(ACTIVITY_STATE_MAIN);
			setupCarStatusScreen(false);
			canClose = false;
			break;
		case STATE_SCREEN_DETAILS_POLUENTS_INFO:
			setContainerState(ACTIVITY_STATE_MAIN);
			setupCarStatusScreen(false);
			canClose = false;
			break;
		case STATE_SCREEN_DETAILS_FAILURES_INFO:
			setContainerState(ACTIVITY_STATE_MAIN);
			setupCarStatusScreen(false);
			canClose = false;
			break;
		// Back is consumed here without any change of container, fragment or state.
		case STATE_SCREEN_GENERAL_NOTIFICATIONS:
			canClose = false;
			break;
		case STATE_SCREEN_DETAILS_TRIPS:
		
			setContainerState(ACTIVITY_STATE_MAIN);
			setupStatsScreen(false);
			canClose = false;
			break;
		default:
			canClose = true;
			break;		
		}

		return canClose;

	}

	/**
	 * The checks run in a fixed priority: missing user name, phone or email first, then an initial
	 * device connection that has not succeeded, then missing vehicle info, and Home only when all
	 * three pass. For example, a user with complete profile data but no device connection yet sees
	 * the tutorial even if the vehicle info is also missing.
	 */
	public void onSplashScreenEnded() {
		
		DataStorage.storeTrackActions(Consts.Action.SCREEN_SPLASH);
		
		// Restarts the connection service before any screen is chosen; refreshConnectionService
		// does nothing until a device address is stored.
		refreshConnectionService();
		
		boolean userInfoNotOk = InfoStorage.getUserName(mContext) == null || InfoStorage.getUserPhone(mContext) == null || InfoStorage.getUserEmail(mContext) == null;

		boolean deviceConnectionNotOk = !InfoStorage.getDeviceInitialConnectionOk(mContext);

		boolean vehicleInfoNotOk = InfoStorage.loadVehicleInfo(mContext) == null;
		
		if(userInfoNotOk){
			
			setupUserInfoScreen();		
		
		}else if(deviceConnectionNotOk){ 
			
			// An IllegalStateException raised while setting up the tutorial is caught here. When
			// that happens, setupTutorialScreen stops before it updates the app state, so the
			// previous state stays in place.
			try{
			setupTutorialScreen();
			}catch(IllegalStateException e){
				
			}
		
		}else if(vehicleInfoNotOk){
			
			setupVehicleInfoScreen();
		
		}else{

			// If everything is ok, go to Home.
			setupHomeScreen(false);

		}
		
	}

	public void onTutorialClickOpenChat() {

		setupAssistantScreen();

	}

	/**
	 * Tells the server about the purchase intent with the "BUY_DEVICE" tag before opening the
	 * store page in a browser.
	 */
	public void onTutorialClickBuyDevice() {

		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.store.example/precos"));
		mServerCommunicator.notifyUserPurchase("BUY_DEVICE");
		mMainActivity.startActivity(browserIntent);

	}

	/**
	 * The Bluetooth enable request and the switch to the connection screen happen together; the
	 * screen is shown without waiting for the user's answer.
	 */
	public void onTutorialClickConnect() {

		mBluetoothManager.askEnableBluetooth();

		setupDeviceConnectionScreen();

	}

	/**
	 * Copies the stored name and email to the chat user. If a user ID is stored, it sets up the
	 * chat library and then applies the same two fields again. It then sends a greeting made of
	 * two string resources around the user name, and moves on to the tutorial.
	 */
	public void onUserInfoEnded() {
		
		String userId = InfoStorage.getUserID(mContext);
		
		User.getCurrentUser().setFirstName(InfoStorage.getUserName(mContext));
		User.getCurrentUser().setEmail(InfoStorage.getUserEmail(mContext));
		
		if(userId != null ){
		
			CallavexApplication.setupSmooch(mMainActivity.getApplication(), mContext);
		
			User.getCurrentUser().setFirstName(InfoStorage.getUserName(mContext));
			User.getCurrentUser().setEmail(InfoStorage.getUserEmail(mContext));
		
		}
		
	    Conversation conversation = Smooch.getConversation();	
	    Message message = new Message(mContext.getResources().getString(R.string.state_i_am) + InfoStorage.getUserName(mContext) + mContext.getResources().getString(R.string.state_callavex_new_user));
	    conversation.sendMessage(message);
		
		setupTutorialScreen();
	}	

	/**
	 * Does nothing to the connection unless the device-setup fragment exists. With no stored
	 * address it starts a device search; with one it delegates to the reconnect path. When the
	 * reconnect path runs, both the reconnect and the connect click actions are logged, and the
	 * state is set twice to the same value.
	 */
	public void onSetupDeviceConnectionClick() {

		if( mSetupDeviceFragment != null){
			
			String address = InfoStorage.getDeviceMACAddress(mContext);
			
			if( address == null ){
				
				mBluetoothManager.searchDevice();
				mSetupDeviceFragment.showSearchingDeviceScreen();
			
			}else{
				
				onSetupDeviceConnectionReconnect();
				
			}
		
		}
		
		DataStorage.storeTrackActions(Consts.Action.ACTION_DEVICE_CLICK_CONNECT);		
		setAppState(Consts.AppState.STATE_SETUP_CONNECTION);
	}

	/**
	 * Always drops any manual connection first. It then connects straight to the stored address,
	 * or searches for a device when none is stored, and the setup fragment, if present, shows the
	 * matching progress screen.
	 */
	public void onSetupDeviceConnectionReconnect() {

		String address = InfoStorage.getDeviceMACAddress(mContext);

		if( address != null ){
			
			doManualDisconnect();
			doManualConnect(address);
			
			if( mSetupDeviceFragment != null ){
				mSetupDeviceFragment.showTryingConnectionScreen();
			}

		} else {
			
			doManualDisconnect();
			mBluetoothManager.searchDevice();
			
			if (mSetupDeviceFragment != null) {
				mSetupDeviceFragment.showSearchingDeviceScreen();
			}
			
		}
		
		DataStorage.storeTrackActions(Consts.Action.ACTION_DEVICE_CLICK_RECONNECT);		
		setAppState(Consts.AppState.STATE_SETUP_CONNECTION);

	}

	/**
	 * Called when the search finds no device. It drops the manual connection and shows the problem
	 * screen with false; setupDeviceErrorCantConnect passes true for the same screen.
	 */
	public void setupDeviceErrorNotFound() {		

		doManualDisconnect();
		
		if( mSetupDeviceFragment != null){
			mSetupDeviceFragment.showDeviceProblemScreen(false);
		}		
		
		DataStorage.storeTrackActions(Consts.Action.ACTION_DEVICE_NOT_FOUND);

	}

	/**
	 * Acts only while the initial connection has not yet succeeded. Once the stored flag is true,
	 * connection failures pass through here with only a log line, so the setup screen is left as
	 * it is.
	 */
	public void setupDeviceErrorCantConnect() {		
		
		boolean isInitialConnectionOk = InfoStorage.getDeviceInitialConnectionOk(mContext);
		Log.i("INITIAL_CONN", "CANT_CONNECT");
		
		if (!isInitialConnectionOk) {

			doManualDisconnect();
			
			if( mSetupDeviceFragment != null ){
				mSetupDeviceFragment.showDeviceProblemScreen(true);
			}
			
			DataStorage.storeTrackActions(Consts.Action.ACTION_DEVICE_CANT_CONNECT);
		}

	}

	/**
	 * Same purchase notice and browser launch as onTutorialClickBuyDevice, reached from the
	 * device-setup screen.
	 */
	public void onSetupDeviceConnectionBuyDevice() {

		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.store.example/precos"));
		mServerCommunicator.notifyUserPurchase("BUY_DEVICE");
		mMainActivity.startActivity(browserIntent);

	}

	/**
	 * Registers the device on the server. It then asks for vehicle info only if none is stored
	 * yet; otherwise it goes straight through the vehicle-info completion path.
	 */
	public void onSetupDeviceConnectionOk() {

		// If device connection is ok, jump to the Vehicle Info, if it was not filled yet.
		mServerCommunicator.createDevice();
		
		JSONObject vehicleInfo = InfoStorage.loadVehicleInfo(mContext);

		if(vehicleInfo == null ){
			setupVehicleInfoScreen();
		}else{
			onVehicleInfoEnded();
		}

	}

	/**
	 * The order matters: the manual connection used during setup is dropped before the background
	 * service is restarted, so the service can take over the device. The vehicle is then created
	 * on the server, and the dynamics screen opens.
	 */
	public void onVehicleInfoEnded() {
		
		doManualDisconnect();
		refreshConnectionService();
		
		mServerCommunicator.createVehicle();

		setupDynamicsScreen();
		
	}

	public void onHomeGoToReportScreen() {

		setupReportScreen(true);

	}

	public void onHomeGoToStatsScreen() {

		setupStatsScreen(true);

	}

	public void onHomeGoToCarStatusScreen() {

		setupCarStatusScreen(true);

	}

	public void onHomeGoToDynamicsScreen() {
		
		setupDynamicsScreen();

	}

	public void onHomeGoToSettingsScreen() {

		setupSettingsScreen(true);

	}

	public void onHomeGoToAssistantScreen() {

		setupAssistantScreen();

	}

	public void onHomeGoToPerformancePopupScreen() {

	}

	public void onHomeGoToCostsPopupScreen() {

	}

	public void onHomeGoToMaintenancePopupScreen() {

	}

	public void onHomeGoToScorePopupScreen() {

	}

	/**
	 * datePosition is kept so that closing trip details can reopen stats on the same page.
	 */
	public void onStatsClickTripsDetails(String tripsDate, int datePosition) {

		mStatsPagination = datePosition;
		setupTripsDetailsScreen(tripsDate);

	}

	/**
	 * Asks for Bluetooth and restarts the connection service right away, without waiting for the
	 * user to answer the enable request.
	 */
	public void onDynamicsConnectNow() {

		mBluetoothManager.askEnableBluetooth();
		refreshConnectionService();
	}

	public void onCarStatusMaintenaceDetails() {

		setupNextMaintenanceDetailsScreen();

	}

	public void onCarStatusOilChangeDetails() {

		setupNextOilChangeDetailsScreen();

	}

	public void onCarStatusFailuresInfoDetails() {

		setupFailuresInfoDetailsScreen();

	}

	public void onCarStatusPoluentsInfoDetails() {

		setupPoluentsInfoDetailsScreen();

	}

	/**
	 * Each flag independently triggers its own server update, and the vehicle update is always
	 * called with false. Home is then shown with the back animation whatever the flags are,
	 * including when all three are false.
	 */
	public void onSettingsFragmentSyncInfo(boolean user, boolean vehicle, boolean application) {

		if(user){
			mServerCommunicator.updateUser();
		}
		if(vehicle){
			mServerCommunicator.updateVehicle(false);
		}
		if(application){
			mServerCommunicator.updateSettings();
		}
		
		setupHomeScreen(true);

	}

	public void onTripsDetailsClickHome() {

		setupHomeScreen(false);

	}

	/**
	 * The position handed back by trip details is stored first, so the rebuilt stats screen opens
	 * on that page, without an animation.
	 */
	public void onTripsDetailsClickClose(int datePosition) {

		mStatsPagination = datePosition;
		setupStatsScreen(false);

	}

	public void onNextMaintenanceDetailsClickHome() {

		setupHomeScreen(false);

	}

	public void onNextMaintenanceDetailsClickClose() {

		setupCarStatusScreen(false);

	}

	/**
	 * Opens the confirmation dialog tagged for maintenance. Its confirm callback reopens the
	 * matching detail screen through onConfirmServicesClickConfirm.
	 */
	public void onNextMaintenanceDetailsClickDone() {

		setupConfirmServicesDialog(ConfirmServicesDialogFragment.CONFIRM_SERVICES_TYPE_MAINTENANCE);

	}

	public void onNextOilChangeDetailsClickHome() {

		setupHomeScreen(false);

	}

	public void onNextOilChangeDetailsClickClose() {

		setupCarStatusScreen(false);

	}

	public void onNextOilChangeDetailsClickDone() {

		setupConfirmServicesDialog(ConfirmServicesDialogFragment.CONFIRM_SERVICES_TYPE_OIL_CHANGE);

	}

	public void onFailuresInfoDetailsClickHome() {

		setupHomeScreen(false);

	}

	public void onFailuresInfoDetailsClickClose() {

		setupCarStatusScreen(false);

	}

	public void onPoluentsInfoDetailsClickHome() {

		setupHomeScreen(false);

	}

	public void onPoluentsInfoDetailsClickClose() {

		setupCarStatusScreen(false);

	}

	/**
	 * Maps the target state to its screen. Main screens are rebuilt without a transition
	 * animation, and any state not listed, such as the onboarding states, lands on Home the same
	 * way as STATE_SCREEN_HOME.
	 */
	public void onGeneralNotificationsClickOk(AppState stateToGo) {

		switch (stateToGo) {
		case STATE_SCREEN_MAIN_REPORT:
			setupReportScreen(false);
			break;
		case STATE_SCREEN_MAIN_STATS:
			setupStatsScreen(false);
			break;
		case STATE_SCREEN_MAIN_CAR_STATUS:
			setupCarStatusScreen(false);
			break;
		case STATE_SCREEN_MAIN_DYNAMICS:
			setupDynamicsScreen();
			break;
		case STATE_SCREEN_DETAILS_NEXT_MAINTENANCE:
			setupNextMaintenanceDetailsScreen();
			break;
		case STATE_SCREEN_DETAILS_NEXT_OIL_CHANGE:
			setupNextOilChangeDetailsScreen();
			break;
		case STATE_SCREEN_DETAILS_POLUENTS_INFO:
			setupPoluentsInfoDetailsScreen();
			break;
		case STATE_SCREEN_DETAILS_FAILURES_INFO:
			setupFailuresInfoDetailsScreen();
			break;
		case STATE_SCREEN_HOME:
			setupHomeScreen(false);
			break;
		default:
			setupHomeScreen(false);
			break;
		}

	}

	/**
	 * The type is the one given to setupConfirmServicesDialog. Any other value does nothing.
	 */
	public void onConfirmServicesClickConfirm(int type) {

		switch (type) {
		case ConfirmServicesDialogFragment.CONFIRM_SERVICES_TYPE_MAINTENANCE:
			setupNextMaintenanceDetailsScreen();
			break;
		case ConfirmServicesDialogFragment.CONFIRM_SERVICES_TYPE_OIL_CHANGE:
			setupNextOilChangeDetailsScreen();
			break;
		default:
			break;
		}

	}

	public void onBluetoothPairingDialog() {

		this.onDeviceStateConnecting();

	}

	/**
	 * The state is set to setup-connection first so that onDeviceStateConnecting shows the
	 * trying-connection screen on the setup fragment. The manual connection is dropped before the
	 * background service is started.
	 */
	public void onBluetoothPairingOK() {

		setAppState(AppState.STATE_SETUP_CONNECTION);
		doManualDisconnect();
		onDeviceStateConnecting();
		startConnectionService();

	}

	/**
	 * Marks the setup state and then treats the cancel as a failed connection. That has a visible
	 * effect only before the initial connection has succeeded.
	 */
	public void onBluetoothPairingCancel() {

		setAppState(AppState.STATE_SETUP_CONNECTION);
		setupDeviceErrorCantConnect();

	}

	public void showUpdatesNotification(boolean show){
		mTopBarManager.showUpdatesNotification(show);
	}

	/* SCREEN SETUP METHODS... */
	public void setupSplashScreen(){

		// Onboarding screens go into the tutorial container, and each one replaces whatever
		// onboarding fragment was there before.
		setContainerState(ACTIVITY_STATE_TUTORIAL);

		FragmentTransaction ft = mMainActivity.getSupportFragmentManager().beginTransaction();

		SplashScreenFragment mSplashScreenFragment = new SplashScreenFragment();
		ft.replace(R.id.mainLyTutorial, mSplashScreenFragment);
		ft.commit();

		// Upadte state...
		setAppState(AppState.STATE_SCREEN_SPLASH);
	
	}	
	
	public void setupUserInfoScreen(){

		setContainerState(ACTIVITY_STATE_TUTORIAL);

		FragmentTransaction ft = mMainActivity.getSupportFragmentManager().beginTransaction();

		UserInfoFragment mUserInfoFragment = new UserInfoFragment();
		ft.replace(R.id.mainLyTutorial, mUserInfoFragment);
		ft.commit();

		// Upadte state...
		setAppState(AppState.STATE_SCREEN_USER_INFO);
	
	}	
	
	public void setupTutorialScreen() {

		setContainerState(ACTIVITY_STATE_TUTORIAL);

		FragmentTransaction ft = mMainActivity.getSupportFragmentManager()
				.beginTransaction();

		TutorialFragment tutorialFragment = new TutorialFragment();
		ft.replace(R.id.mainLyTutorial, tutorialFragment);
		// commitAllowingStateLoss lets this run even after the activity has saved its state, at
		// the cost that the change may be lost if the activity is recreated.
		ft.commitAllowingStateLoss();

		// Upadte state...
		setAppState(AppState.STATE_SCREEN_TUTORIAL);

	}

	public void setupDeviceConnectionScreen() {

		setContainerState(ACTIVITY_STATE_TUTORIAL);

		// Make the UI visible and update the state...
		FragmentTransaction ft = mMainActivity.getSupportFragmentManager()
				.beginTransaction();

		// Kept in a field because the connection callbacks and the device-setup handlers call into
		// this fragment later; each visit creates a new one.
		mSetupDeviceFragment = new SetupDeviceConnectionFragment();
		ft.replace(R.id.mainLyTutorial, mSetupDeviceFragment);
		ft.commit();

		// Upadte state...
		setAppState(AppState.STATE_CLICK_CONNECTION);

	}

	public void setupVehicleInfoScreen() {

		setContainerState(ACTIVITY_STATE_TUTORIAL);

		// Make the UI visible and update the state...
		FragmentTransaction ft = mMainActivity.getSupportFragmentManager()
				.beginTransaction();

		VehicleInfoFragment vehicleInfoFragment = new VehicleInfoFragment();
		ft.replace(R.id.mainLyTutorial, vehicleInfoFragment);
		ft.commit();

		// Upadte state...
		setAppState(AppState.STATE_SCREEN_VEHICLE_INFO);

	}	
	
	/**
	 * Shows the Updates button only when at least one trip summary is waiting to be synchronized.
	 * For example, a count of 3 shows it and a count of 0 hides it. The stats page position is
	 * reset to 0 so that stats opened from Home starts on the first page.
	 */
	public void setupHomeScreen(boolean backAnim) {
		
		//Check if there are trip summaries to synchronize and manage the Updates button on the top bar.
		int numberOfTripSummariesToSync = DataSynchronization.getTotalNumberOfTripSummariesToSynchronize();
		if (numberOfTripSummariesToSync > 0) {
			showUpdatesNotification(true);
		} else {
			showUpdatesNotification(false);
		}
		
		mStatsPagination = 0;
		
		setContainerState(ACTIVITY_STATE_MAIN);

		mTopBarManager.showTopBarBackButton(false);
		mTopBarManager.setTitle(mContext.getResources().getString(R.string.app_name_caps));

		FragmentTransaction ft = mMainActivity.getSupportFragmentManager().beginTransaction();
		
		// With backAnim, the animation pair slides in from the left, the reverse of the forward
		// screens, so that returning to Home looks like going back.
		if(backAnim)
			ft.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right, R.anim.enter_from_right, R.anim.exit_to_left);
		
		mHomeFragment = new HomeFragment();
		ft.replace(R.id.mainLyContent, mHomeFragment);
		ft.commitAllowingStateLoss();
		
		// Upadte state...
		setAppState(AppState.STATE_SCREEN_HOME);

		DataStorage.storeTrackActions(Consts.Action.SCREEN_HOME);

	}	

	public void setupReportScreen(boolean transitionAni) {
		
		setContainerState(ACTIVITY_STATE_MAIN);

		FragmentTransaction ft = mMainActivity.getSupportFragmentManager()
				.beginTransaction();

		if (transitionAni)
			ft.setCustomAnimations(R.anim.enter_from_right,
					R.anim.exit_to_left, R.anim.enter_from_left,
					R.anim.exit_to_right);

		ReportFragment reportFragment = new ReportFragment();
		ft.replace(R.id.mainLyContent, reportFragment);
		ft.commit();

		// Upadte state...
		setAppState(AppState.STATE_SCREEN_MAIN_REPORT);

		mTopBarManager.showTopBarBackButton(true);
		mTopBarManager.setTitle(mContext.getResources().getString(R.string.screen_name_report_caps));

		DataStorage.storeTrackActions(Consts.Action.SCREEN_PERFORMANCE);
		
	}	

	/**
	 * Unlike the other main screens, the slide animation is always applied here. The title
	 * reflects the connected flag stored by the onDeviceState... handlers at the moment the screen
	 * is built.
	 */
	public void setupDynamicsScreen() {

		setContainerState(ACTIVITY_STATE_MAIN);

		FragmentTransaction ft = mMainActivity.getSupportFragmentManager()
				.beginTransaction();

		ft.setCustomAnimations(R.anim.enter_from_right,
				R.anim.exit_to_left, R.anim.enter_from_left,
				R.anim.exit_to_right);

		mDynamicsFragment = new DynamicsFragment();
		ft.replace(R.id.mainLyContent, mDynamicsFragment);
		ft.commit();

		// Upadte state...
		setAppState(AppState.STATE_SCREEN_MAIN_DYNAMICS);

		mTopBarManager.showTopBarBackButton(true);

		boolean isDeviceConnected = InfoStorage.getIsDeviceConnected(mContext);
		if (isDeviceConnected) {
			mTopBarManager.setTitle(mContext.getResources().getString(R.string.screen_name_dynamics_on_caps));
		} else {
			mTopBarManager.setTitle(mContext.getResources().getString(R.string.screen_name_dynamics_off_caps));
		}

		DataStorage.storeTrackActions(Consts.Action.SCREEN_DYNAMICS);
		
	}

	public void setupStatsScreen(boolean transitionAni) {
		
		setContainerState(ACTIVITY_STATE_MAIN);
		
		FragmentTransaction ft = mMainActivity.getSupportFragmentManager()
				.beginTransaction();
		if(transitionAni)
			ft.setCustomAnimations(R.anim.enter_from_right,
				R.anim.exit_to_left, R.anim.enter_from_left,
				R.anim.exit_to_right);
		

		mStatsFragment = new StatsFragment();

		// The current page position goes into the fragment arguments; it is -1 if Home has never
		// been set up and no trip-details callback has stored a value.
		Bundle bundle = new Bundle();
		bundle.putInt("TRIP_DETAILS_DATE_POSITION", mStatsPagination);
		mStatsFragment.setArguments(bundle);
		
		ft.replace(R.id.mainLyContent, mStatsFragment);
		ft.commit();

		mTopBarManager.showTopBarBackButton(true);
		mTopBarManager.setTitle( mContext.getResources().getString(R.string.screen_name_stats_caps));

		// Upadte state...
		setAppState(AppState.STATE_SCREEN_MAIN_STATS);

		DataStorage.storeTrackActions(Consts.Action.SCREEN_STATS_DAY);
		
	}

	public void setupCarStatusScreen(boolean transitionAni) {
		
		setContainerState(ACTIVITY_STATE_MAIN);
		
		FragmentTransaction ft = mMainActivity.getSupportFragmentManager().beginTransaction();

		if(transitionAni)
			ft.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left,R.anim.exit_to_right);

		CarStatusFragment carStatusFragment = new CarStatusFragment();
		ft.replace(R.id.mainLyContent, carStatusFragment);
		ft.commit();

		mTopBarManager.showTopBarBackButton(true);
		mTopBarManager.setTitle(mContext.getResources().getString(R.string.screen_name_car_status_caps));

		// Upadte state...
		setAppState(AppState.STATE_SCREEN_MAIN_CAR_STATUS);

		DataStorage.storeTrackActions(Consts.Action.SCREEN_CAR_STATUS);
		
	}

	public void setupSettingsScreen(boolean transitionAni) {
		
		setContainerState(ACTIVITY_STATE_MAIN);

		FragmentTransaction ft = mMainActivity.getSupportFragmentManager()
				.beginTransaction();

		if(transitionAni)
			ft.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left,R.anim.exit_to_right);

		SettingsFragment settingsFragment = new SettingsFragment();
		ft.replace(R.id.mainLyContent, settingsFragment);
		ft.commit();

		mTopBarManager.showTopBarBackButton(true);
		mTopBarManager.setTitle(mContext.getResources().getString(R.string.screen_name_settings_caps));

		// Upadte state...
		setAppState(AppState.STATE_SCREEN_MAIN_SETTINGS);

		DataStorage.storeTrackActions(Consts.Action.SCREEN_SETTINGS);
		
	}

	/**
	 * Copies the stored name and email to the chat user before the chat activity opens, so the
	 * conversation shows up-to-date details.
	 */
	public void setupAssistantScreen() {

		User.getCurrentUser().setFirstName(InfoStorage.getUserName(mContext));
		User.getCurrentUser().setEmail(InfoStorage.getUserEmail(mContext));

		ConversationActivity.show(mMainActivity);
		
	}

	/**
	 * Detail screens replace the fragment in the details container. The container switch comes
	 * last and clears old detail views, and the top bar is not touched here.
	 */
	public void setupNextMaintenanceDetailsScreen() {

		FragmentTransaction ft = mMainActivity.getSupportFragmentManager().beginTransaction();

		NextMaintenanceDetailsFragment nextMaintenanceDetailsFragment = new NextMaintenanceDetailsFragment();
		ft.replace(R.id.mainLyDetails, nextMaintenanceDetailsFragment);
		ft.commit();

		// Upadte state...
		setAppState(AppState.STATE_SCREEN_DETAILS_NEXT_MAINTENANCE);

		DataStorage.storeTrackActions(Consts.Action.SCREEN_CAR_STATUS_NEXT_MAINTENANCE);
		setContainerState(ACTIVITY_STATE_DETAILS);
		
	}

	public void setupNextOilChangeDetailsScreen() {

		FragmentTransaction ft = mMainActivity.getSupportFragmentManager().beginTransaction();

		NextOilChangeDetailsFragment nextOilChangeDetailsFragment = new NextOilChangeDetailsFragment();
		ft.replace(R.id.mainLyDetails, nextOilChangeDetailsFragment);
		ft.commit();

		// Upadte state...
		setAppState(AppState.STATE_SCREEN_DETAILS_NEXT_OIL_CHANGE);

		DataStorage.storeTrackActions(Consts.Action.SCREEN_CAR_STATUS_NEXT_OIL_CHANGE);
		setContainerState(ACTIVITY_STATE_DETAILS);
		
	}

	public void setupFailuresInfoDetailsScreen() {

		FragmentTransaction ft = mMainActivity.getSupportFragmentManager().beginTransaction();

		FailuresInfoDetailsFragment failuresInfoDetailsFragment = new FailuresInfoDetailsFragment();
		ft.replace(R.id.mainLyDetails, failuresInfoDetailsFragment);
		ft.commit();

		// Upadte state...
		setAppState(AppState.STATE_SCREEN_DETAILS_FAILURES_INFO);

		DataStorage.storeTrackActions(Consts.Action.SCREEN_CAR_STATUS_FAILURES_INFO);
		setContainerState(ACTIVITY_STATE_DETAILS);
		
	}

	public void setupPoluentsInfoDetailsScreen() {

		FragmentTransaction ft = mMainActivity.getSupportFragmentManager().beginTransaction();

		PoluentsInfoDetailsFragment poluentsInfoDetailsFragment = new PoluentsInfoDetailsFragment();
		ft.replace(R.id.mainLyDetails, poluentsInfoDetailsFragment);
		ft.commit();

		// Upadte state...
		setAppState(AppState.STATE_SCREEN_DETAILS_POLUENTS_INFO);

		DataStorage.storeTrackActions(Consts.Action.SCREEN_CAR_STATUS_POLUENTS_INFO);
		setContainerState(ACTIVITY_STATE_DETAILS);
		
	}

	public void setupTripsDetailsScreen(String tripsDate) {

		FragmentTransaction ft = mMainActivity.getSupportFragmentManager().beginTransaction();

		TripsDetailsFragment tripsDetailsFragment = new TripsDetailsFragment();

		// Both the selected date and the current stats page position are passed in, so that the
		// close callback can return the page to onTripsDetailsClickClose.
		Bundle bundle = new Bundle();
		bundle.putString(TripsDetailsFragment.TRIP_DETAILS_DATE, tripsDate);
		bundle.putInt(TripsDetailsFragment.TRIP_DETAILS_DATE_POSITION, mStatsPagination);
		tripsDetailsFragment.setArguments(bundle);

		ft.replace(R.id.mainLyDetails, tripsDetailsFragment);
		ft.commit();

		DataStorage.storeTrackActions(Consts.Action.SCREEN_STATS_TRIPS);
		setContainerState(ACTIVITY_STATE_DETAILS);
		
		// Upadte state...
		setAppState(AppState.STATE_SCREEN_DETAILS_TRIPS);			
	
	}

	public void setupGeneralNotificationsScreen() {

		FragmentTransaction ft = mMainActivity.getSupportFragmentManager().beginTransaction();

		GeneralNotificationsFragment generalNotificationsFragment = new GeneralNotificationsFragment();

		ft.replace(R.id.mainLyDetails, generalNotificationsFragment);
		// Only this detail screen is added to the fragment back stack, and it is committed with
		// state loss allowed.
		ft.addToBackStack(null);
		ft.commitAllowingStateLoss();

		// Upadte state...
		setAppState(AppState.STATE_SCREEN_GENERAL_NOTIFICATIONS);

		setContainerState(ACTIVITY_STATE_DETAILS);
		
	}

	public void setupUpdatesDialog() {

		FragmentTransaction ft = mMainActivity.getSupportFragmentManager().beginTransaction();

		// Kept in a field so that progress and completion callbacks from the manual data update
		// reach the dialog currently open; it is shown with the "UPDATES_DIALOG" tag and empty
		// arguments.
		mUpdatesDialogFragment = UpdatesDialogFragment.newInstance();

		Bundle bundle = new Bundle();
		mUpdatesDialogFragment.setArguments(bundle);
		
		mUpdatesDialogFragment.show(ft, "UPDATES_DIALOG");
		
	}
	
	public void setupConfirmServicesDialog(int type) {

		FragmentTransaction ft = mMainActivity.getSupportFragmentManager().beginTransaction();

		ConfirmServicesDialogFragment newFragment = ConfirmServicesDialogFragment.newInstance();

		Bundle bundle = new Bundle();
		// The type travels in the arguments, and the dialog's confirm callback hands the same
		// value back to onConfirmServicesClickConfirm.
		bundle.putInt(ConfirmServicesDialogFragment.CONFIRM_SERVICES_TYPE, type);
		newFragment.setArguments(bundle);

		newFragment.show(ft, "dialog");

	}

	public void doManualConnect(String address) {		
		mBluetoothManager.executeManualConnection(address);
	}

	public void doManualDisconnect() {
		mBluetoothManager.destroyManualConnection();
	}
	
	/**
	 * Drops the manual connection and then starts the service with the update-now extra. Unlike
	 * refreshConnectionService, it does not stop the service first and does not require a stored
	 * address.
	 */
	public void startConnectionService() {

		doManualDisconnect();
		
		Intent startServiceIntent = new Intent(mContext, ConnectionHandlingService.class);
		startServiceIntent.putExtra("SERVICE_UPDATE_CONNECTION_NOW", true);
		mContext.startService(startServiceIntent);

	}
	
	/**
	 * Only runs once a device address is stored. It stops the service and then starts it again
	 * with the update-now extra, so a running service is replaced rather than reused.
	 */
	public void refreshConnectionService() {

		String deviceAddress = InfoStorage.getDeviceMACAddress(mContext);

		if (deviceAddress != null) {

			Intent startServiceIntent = new Intent(mContext, ConnectionHandlingService.class);
			mContext.stopService(startServiceIntent);
			startServiceIntent.putExtra("SERVICE_UPDATE_CONNECTION_NOW", true);
			mContext.startService(startServiceIntent);

		}

	}
	
	/**
	 * Reads the values the connection service put in the bundle. Bundle.getInt and getLong return
	 * 0 for a missing key, so an incomplete bundle gives zeros rather than an error.
	 */
	public void onDynamicsDataChanged(Bundle data) {

		int speed = data.getInt("SERVICE_VALUE_DATA_SPEED");
		int rpm = data.getInt("SERVICE_VALUE_DATA_RPM");
		int temperature = data.getInt("SERVICE_VALUE_DATA_TEMPERATURE");
		long tripMileage = data.getLong("SERVICE_VALUE_DATA_GEAR_ENGAGED");
		
		updateDynamicsInfoFragmentLayout(speed, rpm, temperature, tripMileage);		
	}
	
	/**
	 * Drops the update when no dynamics fragment has ever been created. Because the field is never
	 * cleared, updates still go to the last one created after the user leaves that screen.
	 */
	private void updateDynamicsInfoFragmentLayout(int newSpeed, int newRPM, int newTemperature, long newTripMileage){
		if(mDynamicsFragment != null){
			mDynamicsFragment.updateDynamicsData(newSpeed, newRPM, newTemperature, newTripMileage);
		}
	}

	/**
	 * Ignored until setupUpdatesDialog has created a dialog; after that, progress always goes to
	 * the most recently shown one.
	 */
	public void onManualDataUpdateProgressChanged(double percentageDone) {
		if(mUpdatesDialogFragment != null) {
			mUpdatesDialogFragment.updateSynchronizationProgress(percentageDone, mMainActivity);
		}
	}
	
	public void onManualDataUpdateFinished() {
		if(mUpdatesDialogFragment != null) {
			mUpdatesDialogFragment.finalizeSynchronization(mMainActivity);
		}
	}	
			
	/**
	 * Stores the connected flag first, so that screens built afterwards read the right value. The
	 * current state decides what else happens: dynamics shows its loading screen, or is built if
	 * it does not exist yet; Home refreshes its status; and device setup shows the connected
	 * screen. Any other state only gets the stored flag.
	 */
	public void onDeviceStateConnected(long timeNow) {
		
		InfoStorage.setIsDeviceConnected(mContext, true);

		switch(getAppState()){

		case STATE_SCREEN_MAIN_DYNAMICS:
			if(mDynamicsFragment != null){
				mDynamicsFragment.showLoadingDataScreen(timeNow);
			}else{
				setupDynamicsScreen();
			}
			
			break;
		case STATE_SCREEN_HOME:
			if(mHomeFragment != null){
				mHomeFragment.setConnectionStatus();
			}
			break;
		case STATE_SETUP_CONNECTION:
			if(mSetupDeviceFragment != null){				
				mSetupDeviceFragment.showDeviceConnectedScreen();
			}
			break;
		}
		
	}
	
	/**
	 * Clears the connected flag, then shows the matching progress view for dynamics, Home or
	 * device setup. Other states only have the flag cleared.
	 */
	public void onDeviceStateConnecting() {
		
		InfoStorage.setIsDeviceConnected(mContext, false);
		
		switch(getAppState()){

		case STATE_SCREEN_MAIN_DYNAMICS:
			if(mDynamicsFragment != null){
				mDynamicsFragment.showConnectingToDeviceScreen();
			}				
			break;
		case STATE_SCREEN_HOME:
			if(mHomeFragment != null){
				mHomeFragment.setConnectionStatus();
			}				
			break;
		case STATE_SETUP_CONNECTION:
			if(mSetupDeviceFragment != null){
				mSetupDeviceFragment.showTryingConnectionScreen();
			}
			break;
		}		
		
	}
	
	/**
	 * Same as connecting for dynamics and Home. During device setup, a disconnect is handled as a
	 * failed connection, which has a visible effect only before the first connection succeeds.
	 */
	public void onDeviceStateDisconnected() {
		
		InfoStorage.setIsDeviceConnected(mContext, false);
		
		switch(getAppState()){

			case STATE_SCREEN_MAIN_DYNAMICS:
				if(mDynamicsFragment != null){
					mDynamicsFragment.showConnectingToDeviceScreen();
				}				
				break;
			case STATE_SCREEN_HOME:
				if(mHomeFragment != null){
					mHomeFragment.setConnectionStatus();
				}				
				break;
			case STATE_SETUP_CONNECTION:
				setupDeviceErrorCantConnect();
				break;
		}		
		
	}
	
	/**
	 * Pairs a screen state with a page position; each new instance starts at the splash state and
	 * page 0.
	 */
	private class PreviousState{
		public AppState mPreviousAppState;
		public int mPagePostion;
		
		PreviousState(){
			mPreviousAppState = AppState.STATE_SCREEN_SPLASH;
			mPagePostion = 0;
		}
	}
	

}
