/*
 * Drives a dashboard screen that switches among three containers: connecting to a device, loading
 * stored data with a progress arc, and live vehicle dynamics. The host activity pushes values
 * through updateDynamicsData and showLoadingDataScreen, and may call the other public methods. Two
 * background threads each post a UI-thread runnable on a fixed tick. One animates the connecting
 * arc. The other redraws speed, RPM, temperature, mileage and trip time with a small random
 * jitter, and falls back to the connecting screen once updates stop. Static fields shared by all
 * instances hold the live-connection flag and the loading-progress bounds; onCreateView resets
 * them.
 */
package com.callavex.main;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callavex.datastorage.InfoStorage;
import com.callavex.ui.TypefaceTextView;
import com.callavex.utils.DateUtils;
import com.triggertrap.seekarc.SeekArc;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main - Dynamics Fragment
 */
public class DynamicsFragment extends Fragment {
	
	/**
	 * Milliseconds between render ticks; it also sets the disconnect timeout, since 31 ticks
	 * without data is about 9.3 s.
	 */
	private static final int INTERPOLATOR_UPDATE_INTERVAL = 300;

	/**
	 * Gauge scales: 0 to 10000 RPM maps onto 0 to 340 degrees of arc, and 0 to 200 km/h onto a
	 * full 360 degrees.
	 */
	private static final int MAX_RPM_ANGLE = 340;
	private static final int MAX_RPM_VALUE = 10000;
	private static final int MAX_SPEED_ANGLE = 360;
	private static final int MAX_SPEED_VALUE = 200;
	
	private Context mContext;
	
	/**
	 * Ticks of the connecting animation. Below 72 the arc sweeps counter*5 degrees; from 72 on,
	 * the arc clears and the Connect Now button shows.
	 */
	private int counter = 0;
	private VehicleDynamicsListener mVehicleDynamicsListener;
	/**
	 * Becomes true on the first live update, after which showLoadingDataScreen does nothing.
	 * onCreateView sets it back to false.
	 */
	private static boolean mHasRealTimeConnection = false;
	private DynamicsData mDynamicsData;
	/**
	 * Bounds used for loading progress: the earliest shifted sample time seen, and the wall-clock
	 * time of the latest sample.
	 */
	private static long mDateStart = 0;
	private static long mDateEnd = 0;
	
	// Threads
	private Thread connectionAnimationThread;
	private Thread interpolateDynamicsThread;
	
	// Views
	private TypefaceTextView mVehicleModel;
	private Button mBtConnectNow;
	private RelativeLayout mContainerConnectingToDevice, mContainerLoadingData, mContainerDynamicsInfo;
	private TypefaceTextView mTvConnecting;
	private SeekArc mArcConnecting;
	private TypefaceTextView mTvLoadingDate;
	private TypefaceTextView mTvLoadingPercent;
	private SeekArc mArcLoadingProgress;
	private TextView mTvSpeed;
	private TextView mTvTemperature;
	private TextView mTvMileage;
	private SeekArc mArcRpm, mArcSpeed;
	private TextView mTvTripTime;
	
	// Listeners, listeners everywhere.
	private View.OnClickListener connectNowListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The host is notified before the UI enters its connecting state.
			mVehicleDynamicsListener.onDynamicsConnectNow();
			mTvConnecting.setText(getString(R.string.dynamics_connecting));
			mBtConnectNow.setVisibility(View.GONE);
			
			// Restarts the sweep: 72 ticks of 250 ms means about 18 s before the button comes
			// back.
			counter = 0;
			mArcConnecting.setSweepAngle(0);
			mArcConnecting.invalidate();
		}
	};
	
	//	Runnables
	private Runnable connectionRunnable = new Runnable() {
		@Override
		public void run() {
			// Runs until onDestroyView interrupts it. Any other failure (such as a detached
			// activity) is ignored and the loop keeps going
			while(true){  
                try {  
                    Thread.sleep(250);   
                    // Views are touched only on the UI thread, so each tick is posted there.
                    getActivity().runOnUiThread(connectionLayoutRunnable);
                } catch (InterruptedException e) {
                    return;
                } catch (Exception e) {}
            }
		}
	};
	
	private Runnable connectionLayoutRunnable = new Runnable() {
		@Override
		public void run() {
			// Example: at counter 71 the sweep is 355 degrees; at 72 it clears.
			counter++;
			if(counter < 72) {
				mArcConnecting.setSweepAngle(counter * 5);
				mArcConnecting.invalidate();
			} else {
				mArcConnecting.setSweepAngle(0);
				mArcConnecting.invalidate();
				mBtConnectNow.setVisibility(View.VISIBLE);
				try {
					// getString needs the fragment to be attached. If it fails, the label keeps
					// its old text.
					mTvConnecting.setText(getString(R.string.dynamics_label_searching));
				} catch (Exception e) {}
			}
		}
	};
	
	private Runnable interpolatorRunnable = new Runnable() {
		@Override
		public void run() {
			// Runs until onDestroyView interrupts it. Any other failure (such as a detached
			// activity) is ignored and the loop keeps going
			while(true) {
				try {
					Thread.sleep(INTERPOLATOR_UPDATE_INTERVAL);
					getActivity().runOnUiThread(setDynamicsLayoutRunnable);
				} catch (InterruptedException e) {
					return;
				} catch (Exception e) {}
			}
		}
	};
	
	private Runnable setDynamicsLayoutRunnable = new Runnable() {
		@Override
		public void run() {
			int tempSpeed, tempRpm, tempTemperature;
			// Jitter is applied only while moving. Speed varies by up to 1% and RPM by up to 2%,
			// while temperature passes through unchanged.
			if(mDynamicsData.speed > 1) {
				tempSpeed = interpolateData(mDynamicsData.speed, 0.01);
				tempRpm = interpolateData(mDynamicsData.rpm, 0.02);
				tempTemperature = interpolateData(mDynamicsData.temperature, 0);
			} else {
				tempSpeed = mDynamicsData.speed;
				tempRpm = mDynamicsData.rpm;
				tempTemperature = mDynamicsData.temperature;
			}
			// canDisconnect stays false until the first update. After that, each tick counts up
			// until updateDynamicsData resets it to 0, and every tick past 30 calls
			// showConnectingToDeviceScreen again.
			if(mDynamicsData.canDisconnect) {
				mDynamicsData.timesDisconnected++;
				if(mDynamicsData.timesDisconnected > 30)
					showConnectingToDeviceScreen();
				else {
					setTripDrivingTime();
					setDynamicsInfo(tempSpeed, tempRpm, tempTemperature, mDynamicsData.mileage);
				}
			}
		}
	};
	
	/**
	 * Latest values pushed by the host, plus the trip timing and disconnect counters read on every
	 * render tick.
	 */
	private class DynamicsData {
		/** Vehicle speed (km/h) */
		int speed = 0;
		/** Vehicle engine rotation (RPM) */
		int rpm = 0; 
		/** Vehicle engine temperature */
		int temperature = 0;
		/** Vehicle mileage (meters) */
		long mileage = 0;
		/** Time when the trip started (Unix time in milliseconds) */
		long timeStarted = 0;
		/** The current driving time (milliseconds) */
		long timeDriving = 0;
		/** Update ticks since the last data was received */
		int timesDisconnected = 0;
		/** Whether data has been received and the disconnect timeout is active */
		boolean canDisconnect = false;
	}
	
	/**
	 * Callback interface implemented by the host activity
	 */
	public interface VehicleDynamicsListener {
		/**
		 * Called when the user taps Connect Now.
		 */
		void onDynamicsConnectNow();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host must implement the interface; otherwise the exception is printed and the
			// listener stays null.
			mVehicleDynamicsListener =  (VehicleDynamicsListener) activity;
		} catch(ClassCastException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Page and title go into the arguments bundle, which Android keeps when it recreates the
	 * fragment.
	 */
	public static DynamicsFragment newInstance(int pPage, String pTitle) {
	    DynamicsFragment fragment = new DynamicsFragment();
	    Bundle args = new Bundle();
	    args.putInt("someInt", pPage);
	    args.putString("someTitle", pTitle);
	    fragment.setArguments(args);
	    return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created here rather than with the view, so its values outlive view recreation while the
		// fragment instance lives.
		mDynamicsData = new DynamicsData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The application context is what InfoStorage reads use.
		mContext = getActivity().getApplicationContext();
		View v = inflater.inflate(R.layout.fragment_main_dynamics, container, false);
		
		// Init Views
		mVehicleModel = (TypefaceTextView) v.findViewById(R.id.dynamicsCarModel);
		
		mContainerConnectingToDevice = (RelativeLayout) v.findViewById(R.id.dynamicsContainerConnectingToDevice);
		mTvConnecting = (TypefaceTextView) v.findViewById(R.id.dynamicsTvConnecting);
		mArcConnecting = (SeekArc) v.findViewById(R.id.dynamicsArcConnecting);
		mBtConnectNow = (Button) v.findViewById(R.id.dynamicsBtConnectNow);
		mBtConnectNow.setOnClickListener(connectNowListener);
		
		mContainerLoadingData = (RelativeLayout) v.findViewById(R.id.dynamicsContainerLoadingData);
		mTvLoadingDate = (TypefaceTextView) v.findViewById(R.id.dynamicsTvLoadingDate);
		mTvLoadingPercent = (TypefaceTextView) v.findViewById(R.id.dynamicsTvLoadingPercent);
		mArcLoadingProgress = (SeekArc) v.findViewById(R.id.dynamicsArcLoading);
		
		mContainerDynamicsInfo = (RelativeLayout) v.findViewById(R.id.dynamicsContainerDynamicsInfo);
		mTvSpeed = (TextView) v.findViewById(R.id.dynamicsTvSpeed);
		mTvTemperature = (TextView) v.findViewById(R.id.dynamicsTvTemperature);
		mTvMileage = (TextView) v.findViewById(R.id.dynamicsTvMileage);
		mTvTripTime = (TextView) v.findViewById(R.id.dynamicsTvTripTimes);
		mArcRpm = (SeekArc) v.findViewById(R.id.dynamicsArcRpm);	
		mArcSpeed = (SeekArc) v.findViewById(R.id.dynamicsArcSpeed);
		
		// Init Animation Threads
		connectionAnimationThread = new Thread(connectionRunnable);
		connectionAnimationThread.start();
		
		// Because 80 is at least 72, the first tick shows the Connect Now button and the searching
		// label instead of animating.
		counter = 80;
		
		interpolateDynamicsThread = new Thread(interpolatorRunnable);
		interpolateDynamicsThread.start();
		
		// A fresh view starts in loading mode with empty progress bounds.
		mHasRealTimeConnection = false;
		mDateStart = 0;
		mDateEnd = 0;
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The animation threads started with the view end with it.
		connectionAnimationThread.interrupt();
		interpolateDynamicsThread.interrupt();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, because the stored connection flag may have changed.
		populateDynamicsFragment();
	}

	private void populateDynamicsFragment() {
		// With no stored info, or a missing key, the model label is left untouched.
		JSONObject vehicleInfo = InfoStorage.loadVehicleInfo(mContext);
		if(vehicleInfo != null) {
			try {
				// Init String Properties
				String label = vehicleInfo.getString("label");
				String model = vehicleInfo.getString("model");
				int year =  vehicleInfo.getInt("year");
				
				mVehicleModel.setVisibility(View.VISIBLE);
				mVehicleModel.setText(label + " " + model + " " + year);
			} catch(JSONException e) {
				e.printStackTrace();
			}
		}
		
		// showLoadingDataScreen(0) skips progress and goes straight to the dynamics screen, unless
		// live data has already arrived, in which case it does nothing.
		if(InfoStorage.getIsDeviceConnected(mContext))
			showLoadingDataScreen(0);
		else 
			showConnectingToDeviceScreen();
	}
	
	/**
	 * Resetting timeStarted to 0 makes the next showDynamicsInfoScreen begin a new trip.
	 */
	public void showConnectingToDeviceScreen() {
		// Can be reached from the render tick or the host before the views exist; the data reset
		// below still runs.
		try {
			mContainerConnectingToDevice.setVisibility(View.VISIBLE);
			mContainerLoadingData.setVisibility(View.GONE);
			mContainerDynamicsInfo.setVisibility(View.GONE);
		} catch (NullPointerException e) {}
		
		// Reset Data
		setTripStartTime(0);
	}
	
	/**
	 * Shows the Loading Data screen
	 * @param dataTime
	 */
	public void showLoadingDataScreen(long dataTime) {
		// Ignored once live data has arrived, and before the view has been created.
		if(!mHasRealTimeConnection && mContainerConnectingToDevice != null) {
			mContainerConnectingToDevice.setVisibility(View.GONE);
			mContainerLoadingData.setVisibility(View.VISIBLE);
			mContainerDynamicsInfo.setVisibility(View.GONE);
			if(dataTime > 0) {
				// Shift back by three hours
				dataTime = dataTime - 3*60*60*1000;
				// mDateEnd moves to now only when the shifted time stays positive.
				if(dataTime > 0)
					mDateEnd = System.currentTimeMillis();
				// The first past sample sets the start; any older sample later lowers it.
				if(dataTime < System.currentTimeMillis() && mDateStart == 0) {
					mDateStart = dataTime;
					mTvLoadingDate.setVisibility(View.VISIBLE);
				}
				if(mDateStart > dataTime)
					mDateStart = dataTime;
				// Format date
				String date = DateUtils.toIsoFormatDate(dataTime);
				date = DateUtils.getLiteralDateDescription(date, getResources());
				
				mTvLoadingDate.setText(getString(R.string.dynamics_analyzing_data_from) + date);
				// Gives where the sample falls between start and end. Example: start 1000, end
				// 2000, sample 1500 gives (1 - 500/1000)*100 = 50, so "50%" and a 180-degree
				// sweep.
				double progressPercent =  (1 - (double)(mDateEnd - dataTime)/(mDateEnd - mDateStart))*100;
				// A sample at or before the start gives 0 or less, and the display is left as it
				// was.
				if(progressPercent > 0){
					mTvLoadingPercent.setText((int) progressPercent + "%");
					mArcLoadingProgress.setSweepAngle((int) (progressPercent / 100 * 360));
					mArcLoadingProgress.invalidate();
				}
			} else if(dataTime == 0) {
				showDynamicsInfoScreen();
			}
		}
	}
	
	public void showDynamicsInfoScreen() {
		mContainerConnectingToDevice.setVisibility(View.GONE);
		mContainerLoadingData.setVisibility(View.GONE);
		mContainerDynamicsInfo.setVisibility(View.VISIBLE);
		
		// A trip already running keeps its start; a new one begins only after a reset to 0.
		if(mDynamicsData.timeStarted == 0)
			setTripStartTime(System.currentTimeMillis());
	}
	
	/**
	 * Called from the main activity to update this fragment with the latest Vehicle Dynamics Data
	 * @param speed
	 * @param rpm
	 * @param temperature
	 * @param mileage
	 */
	public void updateDynamicsData(int speed, int rpm, int temperature, long mileage){
		// The flag is set before the null check, so loading-screen updates stop even without a
		// data holder.
		mHasRealTimeConnection = true;
		if(mDynamicsData != null){
			mDynamicsData.speed = speed;
			mDynamicsData.rpm = rpm;
			mDynamicsData.temperature = temperature;
			mDynamicsData.mileage = mileage;
			
			showDynamicsInfoScreen();
			
			// The timeout is armed only after the screen is shown, and the tick count restarts at
			// 0.
			mDynamicsData.canDisconnect = true;
			mDynamicsData.timesDisconnected = 0;
		}
	}
	
	/**
	  * Sets the vehicle dynamics values to the corresponding View
	 * @param speed
	 * @param rpm
	 * @param temperature
	 * @param mileage
	 */
	public void setDynamicsInfo(int speed, int rpm, int temperature, long mileage){
		// The render tick can fire while the fragment is detached.
		if(isAdded()){
			mTvSpeed.setText("" + speed);
			mTvTemperature.setText(temperature + " ºC");
			// Meters to kilometres at one decimal: 12345 m shows as "12.3", using the default
			// locale's decimal separator.
			float distance = mileage/1000F;
			mTvMileage.setText(""+String.format("%.1f", distance));
			// Integer math runs before jitter. 5000 rpm gives 5000*340/10000 = 170 degrees, and
			// 100 km/h gives 180 degrees.
			mArcRpm.setSweepAngle(interpolateData(rpm * DynamicsFragment.MAX_RPM_ANGLE / DynamicsFragment.MAX_RPM_VALUE, 0));
			mArcSpeed.setSweepAngle(interpolateData(speed * DynamicsFragment.MAX_SPEED_ANGLE / DynamicsFragment.MAX_SPEED_VALUE, 0));
			mArcRpm.invalidate();
			mArcSpeed.invalidate();
			mTvTripTime.setText(this.getFormattedTripTime());
		}
	}
	
	/**
	 * Sets the Trip start time (Unix in milliseconds)
	 * Note: Setting the value as System.currentTimeMillis() indicates that it's starting a new trip NOW
	 * @param tripStart
	 */
	public void setTripStartTime(long tripStart){
		mDynamicsData.timeStarted = tripStart;
	}
	
	public void setTripDrivingTime(){
		// Elapsed milliseconds since the trip started, read by getFormattedTripTime.
		mDynamicsData.timeDriving = System.currentTimeMillis() - mDynamicsData.timeStarted;
	}
	
	public String getFormattedTripTime(){
		String tripTime = "";
		
		// The start line shows the hour and minute taken from the ISO form of timeStarted.
		String isoDate = DateUtils.toIsoFormatDate(mDynamicsData.timeStarted);
		tripTime = getString(R.string.dynamics_label_start) + DateUtils.getHourFromIsoDate(isoDate) + ":" + DateUtils.parseUnitaryNumber(DateUtils.getMinuteFromIsoDate(isoDate)) + "h\n" + getString(R.string.dynamics_label_duration);
		// Example: 3,725,000 ms gives 5 s, 62 % 60 = 2 min and 1 h, so "1h 2min 5s". Zero parts
		// are left out, so 0 ms leaves the duration empty, and hours wrap at 24.
		int second = (int)((mDynamicsData.timeDriving / 1000) % 60);
        int minutes = (int)((mDynamicsData.timeDriving / (60 * 1000)) % 60);
        int hours   = (int)((mDynamicsData.timeDriving / (60 * 60 * 1000)) % 24);
        if(hours > 0)
        	tripTime += hours + "h ";
        if(minutes > 0)
        	tripTime += minutes + "min ";
        if(second > 0)
        	tripTime +=  second + "s ";
        
		return tripTime;
	}
	
	/**
	 * Generates the interpolated value for the given value
	 * @param source
	 * @param range
	 * @return Interpolated value
	 */
	private int interpolateData(int source, double range) {
		// The factor lies between 1 - range and 1 + range, so with range 0 the value is unchanged.
		double oscilator = 2*(Math.random() * range) - range;
		double result = source * (1 + oscilator);
		// The cast truncates toward zero. Example: speed 100 with range 0.01 gives a value in [99,
		// 101), which shows as 99 or 100.
		return (int) result;
	}
}
