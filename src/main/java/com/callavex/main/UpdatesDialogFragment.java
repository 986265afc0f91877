/*
 * Shows when data last moved from the car to the phone and from the phone to the server, and lets
 * the user send pending trip summaries. Creating the view starts a background thread that requests
 * today's and the previous seven days' stats and trips; a spinner hides the send area until that
 * thread posts back to the UI thread. The host activity must implement
 * UpdatesDialogFragmentListener: the send button calls onUpdatesClickSendData, and the activity
 * then reports back through updateSynchronizationProgress and finalizeSynchronization, which both
 * hand their view changes to the UI thread. Progress sits in a static field that every instance
 * shares.
 */
package com.callavex.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.callavex.datastorage.InfoStorage;
import com.callavex.network.DataSynchronization;
import com.callavex.network.NetworkUtils;
import com.callavex.network.ServerCommunication;
import com.callavex.ui.TypefaceButton;
import com.callavex.ui.TypefaceTextView;
import com.callavex.utils.DateUtils;
import com.callavex.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdatesDialogFragment extends DialogFragment {

	private static final int REQUEST_ENABLE_NETWORK = 10;

	private Context mContext;
	private TextView mTvUpdatesTitle;
	private ImageView mImClose;
	private Bundle mArguments;
	/**
	 * Static, so one value is shared by all instances; it is written by whichever thread calls
	 * updateSynchronizationProgress and read later on the UI thread by the posted runnable.
	 */
	private static double mUpdateProgress;

	private TypefaceButton mBtSendData;

	private UpdatesDialogFragmentListener mUpdatesDialogFragmentListener;
	private TypefaceTextView mTvUpdatesCarToPhone;
	private TypefaceTextView mTvUpdatesPhoneToServer;
	private ImageView mImWaitForTrips;
	private TypefaceTextView mTvSendDataLabel;
	private RelativeLayout mLyUpdatesProgress;
	private SeekBar mPbUpdatesProgress;
	private TypefaceTextView mTvUpdatesProgress;
	private RelativeLayout mLyUpdatesSendData;
	private Thread mUpdateResourcesThread;
	private ProgressBar mPbUpdateResources;

	public static UpdatesDialogFragment newInstance() {
		return new UpdatesDialogFragment();
	}

	public UpdatesDialogFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// If the activity does not implement the listener, the cast failure is only printed
			// and this field stays null.
			mUpdatesDialogFragmentListener = (UpdatesDialogFragmentListener) activity;
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mArguments = getArguments();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The application context is what storage, network checks and the background fetch
		// receive, and it outlives the activity.
		mContext = getActivity().getApplicationContext();
		View v = inflater.inflate(R.layout.fragment_dialog_update, container,
				false);
		mImClose = (ImageView) v.findViewById(R.id.updatesImClose);
		mLyUpdatesSendData = (RelativeLayout) v.findViewById(R.id.updatesLySendData);
		
		mTvUpdatesCarToPhone = (TypefaceTextView) v.findViewById(R.id.updatesTvUpdatesCarToPhone);
		mTvUpdatesPhoneToServer = (TypefaceTextView) v.findViewById(R.id.updatesTvUpdatesPhoneToServer);
		
		mImWaitForTrips = (ImageView) v.findViewById(R.id.updatesImWaitForTrips);
		
		mTvSendDataLabel = (TypefaceTextView) v.findViewById(R.id.updatesTvSendDataLabel);
		
		mLyUpdatesProgress = (RelativeLayout) v.findViewById(R.id.updatesLyProgress);
		mPbUpdatesProgress = (SeekBar) v.findViewById(R.id.updatesPbProgress);
		mTvUpdatesProgress = (TypefaceTextView) v.findViewById(R.id.updatesTvProgress);
		
		mBtSendData = (TypefaceButton) v.findViewById(R.id.updatesBtSendData);

		mPbUpdateResources = (ProgressBar) v.findViewById(R.id.updatesPbUpdateResources);
		
		// The fetch starts before initialize, so it runs while the dialog is set up; the send area
		// stays hidden and the spinner stays shown until finalizeUpdateResourcesRunnable swaps
		// them after updateResources returns.
		mUpdateResourcesThread = new Thread(updateResourcesRunnable);
		mUpdateResourcesThread.start();
		mLyUpdatesSendData.setVisibility(View.GONE);
		mPbUpdateResources.setVisibility(View.VISIBLE);
		
		initialize();
		
		return v;
	}

	private void initialize() {
		
		// requestFeature must run before the window gets its content, and onCreateView runs before
		// DialogFragment puts this view into the dialog.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE); 
		getDialog().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		Utils.hideSoftwareKeyboard(getActivity());

		mImClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cancelDialog();
			}
		});

		mBtSendData.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without a connection nothing changes on screen except the prompt to enable the
				// network, so the user must tap again afterwards.
				if (NetworkUtils.isNetworkConnected(mContext)) {
					mPbUpdatesProgress.setVisibility(View.VISIBLE);
					mTvUpdatesProgress.setVisibility(View.VISIBLE);
					// Hiding the button keeps it from being pressed again while the activity
					// sends.
					mBtSendData.setVisibility(View.GONE);
					mUpdatesDialogFragmentListener.onUpdatesClickSendData();
				} else {
					setupNetworkDialog();
				}
			}
		});
		
		// The progress bar only displays progress; swallow touches so the user can't drag it
		mPbUpdatesProgress.setOnTouchListener( new View.OnTouchListener() {
	        @SuppressLint("ClickableViewAccessibility")
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	            return true;
	        }
	    });
		
		populateFragment();
	}

	private void populateFragment() {
		// A stored time of zero or less counts as never, so the label keeps its text from the
		// layout.
		long lastDeviceUpdateTime = InfoStorage.getLastDeviceUpdateTime(mContext); 
		if(lastDeviceUpdateTime > 0) {
			String deviceUpdateTime = DateUtils.toUTCIsoFormatDate(lastDeviceUpdateTime);
			deviceUpdateTime = DateUtils.getLiteralDateDescription(deviceUpdateTime, getResources());
			mTvUpdatesCarToPhone.setText(deviceUpdateTime);
		}
		
		long lastTripUpdateTime = InfoStorage.getLastTripSentToServerTime(mContext);
		if(lastTripUpdateTime > 0) {
			String tripUpdateTime = DateUtils.toUTCIsoFormatDate(lastTripUpdateTime);
			tripUpdateTime = DateUtils.getLiteralDateDescription(tripUpdateTime, getResources());
			mTvUpdatesPhoneToServer.setText(tripUpdateTime);
		}
		
		boolean haveStats = true;
		JSONObject dailyStats = InfoStorage.loadDailyStats(mContext);
		JSONObject lastDaysStats = InfoStorage.loadLastDaysStats(mContext);


		// Stats count as present if either the daily or the last-days object loaded.
		if ((dailyStats == null) && (lastDaysStats == null)) {
			haveStats = false;
		}
		
		int summariesToSync = DataSynchronization.getTotalNumberOfTripSummariesToSynchronize();
		
		// Three outcomes: nothing pending but stats present shows the waiting image; nothing
		// pending and no stats leaves every view as inflated; pending summaries show the button
		// and progress area, with the bar and percentage hidden until sending starts.
		if(summariesToSync == 0) {
			if(haveStats) {
				mTvSendDataLabel.setText(getString(R.string.update_send_data_no_trips));
				mImWaitForTrips.setVisibility(View.VISIBLE);
				mPbUpdatesProgress.setVisibility(View.GONE);
				mTvUpdatesProgress.setVisibility(View.GONE);
				mBtSendData.setVisibility(View.GONE);
				mLyUpdatesProgress.setVisibility(View.GONE);
			}
		} else {
			mTvSendDataLabel.setText(getString(R.string.update_send_data_trips));
			mImWaitForTrips.setVisibility(View.GONE);
			mPbUpdatesProgress.setVisibility(View.GONE);
			mTvUpdatesProgress.setVisibility(View.GONE);
			mBtSendData.setVisibility(View.VISIBLE);
			mLyUpdatesProgress.setVisibility(View.VISIBLE);
		}

	}

	private void cancelDialog() {
		dismiss();
	}

	private void setupNetworkDialog() {
		String message = getString(R.string.update_message_ask_for_network);
		String yesLabel = getString(R.string.update_message_yes);
		String noLabel = getString(R.string.update_message_no);
		NetworkUtils.askEnableNetworkDialog(getActivity(), message,
				yesLabel, noLabel);
	}
	
	private Runnable updateSynchronizationProgressRunnable = new Runnable() {
		
		@Override
		public void run() {
			// A report of zero or less changes nothing, so the screen switches to sending mode
			// only once some data has gone out.
			if(mUpdateProgress > 0) {
				mImWaitForTrips.setVisibility(View.GONE);
				mPbUpdatesProgress.setVisibility(View.VISIBLE);
				mTvUpdatesProgress.setVisibility(View.VISIBLE);
				mBtSendData.setVisibility(View.GONE);
				mLyUpdatesProgress.setVisibility(View.VISIBLE);
				mTvSendDataLabel.setText(getString(R.string.update_send_data_sending));
				// The fraction is scaled and truncated: 0.456 gives 45 on the bar and "45%" in the
				// text.
				mPbUpdatesProgress.setProgress((int) (mUpdateProgress * 100));
				mTvUpdatesProgress.setText(((int) (mUpdateProgress * 100)) + "%");				
			}
		}
	};
	
	public void updateSynchronizationProgress(double sentDataProgress, Activity activity) {
		mUpdateProgress = sentDataProgress;
		// Views are touched only while the fragment is attached; otherwise the value is still
		// stored in the static field.
		if((activity != null) && isAdded()) {
			activity.runOnUiThread(updateSynchronizationProgressRunnable);
		}
	}
	
	private Runnable finalizeSynchronizationRunnable = new Runnable() {
		
		@Override
		public void run() {
				mImWaitForTrips.setVisibility(View.VISIBLE);
				mPbUpdatesProgress.setVisibility(View.GONE);
				mTvUpdatesProgress.setVisibility(View.GONE);
				mBtSendData.setVisibility(View.GONE);
				mLyUpdatesProgress.setVisibility(View.GONE);

				// Resetting bar and text to zero means a later send starts from an empty bar; the
				// activity is told only after the views are reset.
				mPbUpdatesProgress.setProgress(0);
				mTvUpdatesProgress.setText("0%");				
				mTvSendDataLabel.setText(getString(R.string.update_send_data_no_trips));
				mUpdatesDialogFragmentListener.onUpdatesFinished();
		}
	};
	
	public void finalizeSynchronization(Activity activity) {
		if((activity != null) && isAdded()) {
			activity.runOnUiThread(finalizeSynchronizationRunnable);
		}
	}
	
	public interface UpdatesDialogFragmentListener {
		public void onUpdatesClickSendData();
		public void onUpdatesFinished();
	}
	
	/**
	 * Runs on the background thread: resolves the user and vehicle for the request path, works out
	 * today's date and the previous seven-day range, then issues four requests, each tagged with
	 * its own key.
	 */
	private void updateResources() {
		
		ServerCommunication sv = new ServerCommunication(mContext);
		String userId = InfoStorage.getUserID(mContext);
		
		String vehicleId = "";
		try {
			// Vehicle info without an id (as the vehicle form stores it) falls back to the
			// current vehicle code, which every other vehicle URL uses.
			vehicleId = InfoStorage.loadVehicleInfo(mContext).getString("id");
		} catch (JSONException e) {
			vehicleId = InfoStorage.getCurrentVehicleCode(mContext);
		}
		
		String currentIsoDate = DateUtils.toIsoFormatDate(System.currentTimeMillis());
		
		
		int day = DateUtils.getDayFromIsoDate(currentIsoDate);
		int month = DateUtils.getMonthFromIsoDate(currentIsoDate);
		int year = DateUtils.getYearFromIsoDate(currentIsoDate);

		int daysInterval = 7;
		
		// Parts are joined without zero padding, so month 3 and day 5 give year-3-5.
		String todayDate = year+"-"+month+"-"+day;

		String lastDaysStartDate;
		String lastDaysEndDate;
		
		// January's previous month is December of the year before.
		int month_before = month-1;
		int year_before = year;
		if(month==1){
			month_before = 12;
			year_before = year-1;
		}
		// Range of the previous days, possibly reaching back into the previous month
		if(day>daysInterval){
			lastDaysStartDate = year+"-"+month+"-"+(day-daysInterval);
			lastDaysEndDate = year+"-"+month+"-"+(day-1);	
		}else{
			if(day>1){
				lastDaysStartDate = year_before+"-"+month_before+"-"+(DateUtils.getLastDayOfMonth(month_before, year_before)-(daysInterval-day));
				lastDaysEndDate = year+"-"+month+"-"+(day-1);	
			}else{
				// On day 1 both ends fall in the previous month, from its last day minus 6 up to
				// its last day.
				lastDaysStartDate = year_before+"-"+month_before+"-"+(DateUtils.getLastDayOfMonth(month_before, year_before)-(daysInterval-day));
				lastDaysEndDate = year_before+"-"+month_before+"-"+DateUtils.getLastDayOfMonth(month_before, year_before);	
			}
		}
		
		
		String url_base = "https://stats.fleetdata.example/user/"+userId+"/vehicle/"+vehicleId;
		
		// Today's endpoints take a single date parameter, the last-days endpoints a start and end
		// date.
		String requestStatUrl = url_base+"/day?date="+todayDate;
		String requestTripsUrl = url_base+"/day/trips?date="+todayDate;
		String requestLastDaysStatUrl = url_base+"/days?start_date="+lastDaysStartDate+"&end_date="+lastDaysEndDate;
		String requestLastDaysTripsUrl = url_base+"/days/trips?start_date="+lastDaysStartDate+"&end_date="+lastDaysEndDate;
		
		// The key given with each URL is the only thing that tells the four results apart.
		sv.getResourceFromServer(requestStatUrl, "day", true);
		sv.getResourceFromServer(requestTripsUrl, "trips_day", true);
		
		sv.getResourceFromServer(requestLastDaysStatUrl, "last_days", true);
		sv.getResourceFromServer(requestLastDaysTripsUrl, "trips_last_days", true);
	}
	

	private Runnable updateResourcesRunnable = new Runnable() {
		
		@Override
		public void run() {
			
			updateResources();
			
			// The fragment may have been detached while the requests ran; then nothing is posted
			// and the spinner is never swapped for the send area.
			Activity activity = getActivity();
			if(activity != null) {
				activity.runOnUiThread(finalizeUpdateResourcesRunnable);
			}
		}
	};
	
	private Runnable finalizeUpdateResourcesRunnable = new Runnable() {
		
		@Override
		public void run() {
			// Runs on the UI thread once the fetch returns; this is the only place the send area
			// becomes visible.
			mLyUpdatesSendData.setVisibility(View.VISIBLE);
			mPbUpdateResources.setVisibility(View.GONE);
		}
	};
}
