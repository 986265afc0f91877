/*
 * Shows four car-status cards (maintenance, oil change, failures and pollutants) and sends taps on
 * them to the hosting activity. onCreateView inflates the layout and binds every view, then
 * initialize attaches touch and click listeners; those views must exist before anything else here
 * touches them. On each onResume, populateCarStatusFragment loads stored JSON for every card
 * through InfoStorage, works out mileage or counts, and passes them to a setup method per card.
 * Each setup method picks a colour state from the 80/98 thresholds and hands it to a matching
 * state method that recolours text, icons and progress drawables. Taps reach the activity through
 * the listener captured in onAttach.
 */
package com.callavex.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.callavex.datastorage.InfoStorage;
import com.callavex.ui.TypefaceTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class CarStatusFragment extends Fragment {
	
	/**
	 * Implemented by the hosting activity; each method is called by exactly one of the four
	 * OnClickListener fields at the bottom of the class.
	 */
	public interface CarStatusFragmentListener{
		public void onCarStatusMaintenaceDetails();
		public void onCarStatusOilChangeDetails();
		public void onCarStatusFailuresInfoDetails();
		public void onCarStatusPoluentsInfoDetails();
	}

	/**
	 * Colour states passed to the four set...CardState switches; a value outside these three
	 * matches no case and leaves the card unchanged.
	 */
	public static final int CAR_STATUS_STATE_YELLOW = 0;
	public static final int CAR_STATUS_STATE_TANGERINE = 1;
	public static final int CAR_STATUS_STATE_RED = 2;

	// alert levels
	public static final int CAR_STATUS_SEVERITY_YELLOW = 80;
	/**
	 * Thresholds on an integer percentage: below 80 is yellow, 80 to 97 is tangerine, 98 and above
	 * is red.
	 */
	public static final int CAR_STATUS_SEVERITY_TANGERINE = 98;

	// self
	private Bundle mArguments;
	/**
	 * Application context taken in onCreateView and later used for every InfoStorage load in
	 * populateCarStatusFragment.
	 */
	private Context mContext;
	
	// listener
	private CarStatusFragmentListener mCarStatusFragmentListener;

	// gui
	private LinearLayout mLyMaintenance;
	/**
	 * Maintenance and oil-change cards pair a "more" image with a notification image that share
	 * one click listener; the red state shows the notification and hides "more".
	 */
	private TypefaceTextView mTvMaintenanceMileageLeft;
	private TypefaceTextView mTvMaintenanceUnit;
	private SeekBar mPbMaintenanceProgress;
	private ImageView mImMaintenanceIcon;
	private ImageView mImMaintenanceMore;
	private ImageView mImMaintenanceNotification;

	private LinearLayout mLyOilChange;
	private TypefaceTextView mTvOilChangeMileageLeft;
	private TypefaceTextView mTvOilChangeUnit;
	private SeekBar mPbOilChangeProgress;
	private ImageView mImOilChangeIcon;
	private ImageView mImOilChangeMore;
	private ImageView mImOilChangeNotification;

	private LinearLayout mLyFailures;
	private TypefaceTextView mTvFailuresNumber;
	private ImageView mImFailuresIcon;
	private ImageView mImFailuresMore;
	private ImageView mImFailuresNotification;
	
	private LinearLayout mLyPoluents;
	private TypefaceTextView mTvPoluentsScore;
	private ImageView mImPoluentsIcon;
	private ImageView mImPoluentsMore;
	private ImageView mImPoluentsNotification;

	/**
	 * Create a new instance of {@link CarStatusFragment}.
	 */
	public static CarStatusFragment newInstance(int page, String title) {
		// The page and title go into the arguments bundle under fixed keys; onCreate copies that
		// bundle into mArguments.
		CarStatusFragment carStatusFragment = new CarStatusFragment();
		Bundle args = new Bundle();
		args.putInt("someInt", page);
		args.putString("someTitle", title);
		carStatusFragment.setArguments(args);
		return carStatusFragment;
	}

	// inherited methods

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {
			// If the activity does not implement CarStatusFragmentListener, the cast exception is
			// only printed and the listener field stays null.
			mCarStatusFragmentListener = (CarStatusFragmentListener) activity;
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Uses the application context rather than the activity, so the stored data is loaded with
		// a context that is not tied to this screen.
		mContext = getActivity().getApplicationContext();

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_main_car_status, container, false);

		mLyMaintenance = (LinearLayout) view.findViewById(R.id.carStatusLyMaintenance);
		mTvMaintenanceMileageLeft = (TypefaceTextView) view.findViewById(R.id.carStatusTvMaintenanceMileageLeft);
		mTvMaintenanceUnit = (TypefaceTextView) view.findViewById(R.id.carStatusTvMaintenanceMileageUnit);
		mPbMaintenanceProgress = (SeekBar) view.findViewById(R.id.carStatusPbMaintenanceProgress);
		mImMaintenanceIcon = (ImageView) view.findViewById(R.id.carStatusImMaintenanceIcon);
		mImMaintenanceMore = (ImageView) view.findViewById(R.id.carStatusImMaintenanceMore);
		mImMaintenanceNotification = (ImageView) view.findViewById(R.id.carStatusImMaintenanceNotification);

		mLyOilChange = (LinearLayout) view.findViewById(R.id.carStatusLyOilChange);
		mTvOilChangeMileageLeft = (TypefaceTextView) view.findViewById(R.id.carStatusTvOilChangeMileageLeft);
		mTvOilChangeUnit = (TypefaceTextView) view.findViewById(R.id.carStatusTvOilChangeMileageUnit);
		mPbOilChangeProgress = (SeekBar) view.findViewById(R.id.carStatusPbOilChangeProgress);
		mImOilChangeIcon = (ImageView) view.findViewById(R.id.carStatusImOilChangeIcon);
		mImOilChangeMore = (ImageView) view.findViewById(R.id.carStatusImOilChangeMore);
		mImOilChangeNotification = (ImageView) view.findViewById(R.id.carStatusImOilChangeNotification);

		mLyFailures = (LinearLayout) view.findViewById(R.id.carStatusLyFailures);
		mTvFailuresNumber = (TypefaceTextView) view.findViewById(R.id.carStatusTvFailuresNumber);
		mImFailuresIcon = (ImageView) view.findViewById(R.id.carStatusImFailuresIcon);
		mImFailuresMore = (ImageView) view.findViewById(R.id.carStatusImFailuresMore);
		mImFailuresNotification = (ImageView) view.findViewById(R.id.carStatusImFailuresNotification);
		
		mLyPoluents = (LinearLayout) view.findViewById(R.id.carStatusLyPoluents);
		mTvPoluentsScore = (TypefaceTextView) view.findViewById(R.id.carStatusTvPoluentsScore);
		mImPoluentsIcon = (ImageView) view.findViewById(R.id.carStatusImPoluentsIcon);
		mImPoluentsMore = (ImageView) view.findViewById(R.id.carStatusImPoluentsMore);
		mImPoluentsNotification = (ImageView) view.findViewById(R.id.carStatusImPoluentsNotification);
		
		// Must run after all findViewById calls above, because it dereferences the progress bars
		// and images.
		initialize();
		
		return view;
	}

	public void initialize() {
		// progress bars are display-only, swallow all touches
		mPbMaintenanceProgress.setOnTouchListener(new OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes every touch, so the user cannot drag the thumb, while
				// setProgress from code still moves it.
				return true;
			}
		});
		mPbOilChangeProgress.setOnTouchListener(new OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		// The "more" and notification images open the same details, so whichever one the current
		// state shows stays tappable.
		mImMaintenanceMore.setOnClickListener(onClickMaintenanceDetails);
		mImMaintenanceNotification.setOnClickListener(onClickMaintenanceDetails);
		
		mImOilChangeMore.setOnClickListener(onClickOilChangeDetails);
		mImOilChangeNotification.setOnClickListener(onClickOilChangeDetails);
		
		mImFailuresMore.setOnClickListener(onClickFailuresDetails);
		mImFailuresNotification.setOnClickListener(onClickFailuresDetails);
		
		mImPoluentsMore.setOnClickListener(onClickPoluentsDetails);
		mImPoluentsNotification.setOnClickListener(onClickPoluentsDetails);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on every resume, so data stored while the fragment was paused is shown when it
		// returns.
		populateCarStatusFragment();

	}

	private void populateCarStatusFragment() {

		JSONObject jsonNextMaintenace = InfoStorage.loadCarStatusNextMaintenance(mContext);
		if (jsonNextMaintenace != null) {

			// Defaults apply when keys are missing: with remaining 0 and interval 10000, progress
			// is (10000-0)/10000*100 = 100, so the card turns red.
			int nextKm = 0;
			int remainingKm = 0;
			int progressKm = 10000;

			// A JSONException from any getInt skips the keys after it, which then keep their
			// defaults.
			try {
				if (jsonNextMaintenace.has("expected_km")) {
					nextKm = jsonNextMaintenace.getInt("expected_km");
				}
				if (jsonNextMaintenace.has("remaining_km")) {
					remainingKm = jsonNextMaintenace.getInt("remaining_km");
					if (remainingKm < 0) {
						remainingKm = 0;
					}
				}
				if (jsonNextMaintenace.has("change_interval")) {
					progressKm = jsonNextMaintenace.getInt("change_interval");
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			// These come before setupMaintenanceCard, whose red branch swaps the two icons again.
			mImMaintenanceNotification.setVisibility(View.GONE);
			mImMaintenanceMore.setVisibility(View.VISIBLE);
			mLyMaintenance.setOnClickListener(onClickMaintenanceDetails);

			if (remainingKm < 0){
				remainingKm = 0;
			}
			setupMaintenanceCard(remainingKm, nextKm, progressKm);

		}else{

			// Without stored maintenance data, the values are derived from the vehicle's km_base
			// mileage, with a fixed 10000 km interval.
			int baseMileage = 0;
			int nextKm = 0;
			int remainingKm = 0;
			int progressKm = 10000;
			
			JSONObject jsonVehicleInfo = InfoStorage.loadVehicleInfo(mContext);
			if (jsonVehicleInfo != null) {

				try {
					baseMileage = jsonVehicleInfo.getInt("km_base");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			// In this branch only "more" is hidden; the notification image and the layout click
			// listener are left as they were.
			mImMaintenanceMore.setVisibility(View.GONE);
			
			// next maintenance at the next multiple of 10000 km
			nextKm = 10000*(1 + (baseMileage / 10000));
			// Example: km_base 23450 gives nextKm 30000 and remaining 6550; setupMaintenanceCard
			// then computes progress 34, which is yellow. A base of exactly 20000 gives remaining
			// 10000 and progress 0.
			remainingKm = nextKm - baseMileage;
			if (remainingKm < 0){
				remainingKm = 0;
			}
			setupMaintenanceCard(remainingKm, nextKm, progressKm);
		}
		
		JSONObject jsonNextOilChange = InfoStorage.loadCarStatusNextOilChange(mContext);
		if (jsonNextOilChange != null) {

			int nextKm = 0;
			int remainingKm = 0;
			// Fallback interval of 5000 km, used when last_change_km is absent.
			int progressKm = 5000;

			try {
				if (jsonNextOilChange.has("expected_km")) {
					nextKm = jsonNextOilChange.getInt("expected_km");
				}
				if (jsonNextOilChange.has("remaining_km")) {
					remainingKm = jsonNextOilChange.getInt("remaining_km");
					if (remainingKm < 0) {
						remainingKm = 0;
					}
				}
				if (jsonNextOilChange.has("last_change_km")) {
					// Depends on expected_km being read first. Example: expected 45000 and last
					// change 40000 give an interval of 5000; with 1200 remaining, progress is
					// (5000-1200)/5000*100 = 76, which is yellow.
					progressKm = nextKm - jsonNextOilChange.getInt("last_change_km");
				}

			} catch (JSONException e) {
			}

			// These come before setupNextOilChangeCard, whose red branch swaps the two icons again.
			mImOilChangeNotification.setVisibility(View.GONE);
			mImOilChangeMore.setVisibility(View.VISIBLE);
			mLyOilChange.setOnClickListener(onClickOilChangeDetails);

			if (remainingKm < 0){
				remainingKm = 0;
			}
			setupNextOilChangeCard(remainingKm, nextKm, progressKm);

		}else{
			
			// Without stored oil data, the values come from km_oil and km_base in the vehicle
			// info.
			int nextKm = 1;
			int remainingKm = 0;
			int progressKm = 5000;
			
			JSONObject jsonVehicleInfo = InfoStorage.loadVehicleInfo(mContext);
			if (jsonVehicleInfo != null) {

				try {
					// remainingKm briefly holds km_base and is turned into the distance left
					// further down. If km_base is missing, km_oil is never read and nextKm stays
					// 1.
					remainingKm = jsonVehicleInfo.getInt("km_base");
					nextKm = jsonVehicleInfo.getInt("km_oil");
				} catch (JSONException e) {
				}
			}
			
			mImOilChangeMore.setVisibility(View.GONE);
			
			// Example: km_oil 60000 and km_base 57000 give 3000 left and progress 40. With no
			// vehicle info, 1 - 0 = 1 left gives progress 99, which is red.
			remainingKm = nextKm - remainingKm;
			if (remainingKm < 0){
				remainingKm = 0;
			}
			setupNextOilChangeCard(remainingKm, nextKm, progressKm);
		}
		
		// The failures card has no progress bar; only the failure count decides its colour.
		JSONObject jsonFailuresInfo = InfoStorage.loadCarStatusFailuresInfo(mContext);
		if (jsonFailuresInfo != null) {

			int numberOfFailures = 0;
			try {
				// A missing key leaves the count at 0, which shows the yellow state.
				numberOfFailures = jsonFailuresInfo.getInt("number_of_failures");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			mImFailuresNotification.setVisibility(View.GONE);
			mImFailuresMore.setVisibility(View.VISIBLE);
			mLyFailures.setOnClickListener(onClickFailuresDetails);
			
			setupFailuresInfoCard(numberOfFailures);

		}else{
			
			// With no stored failures info, setupFailuresInfoCard is not called, so the number and
			// colours stay as the layout defines them, while the card remains clickable.
			mImFailuresNotification.setVisibility(View.GONE);
			mImFailuresMore.setVisibility(View.VISIBLE);
			mLyFailures.setOnClickListener(onClickFailuresDetails);
		}
		
		JSONObject jsonPoluentsInfo = InfoStorage.loadCarStatusPoluentsInfo(mContext);
		if (jsonPoluentsInfo != null) {

			String scoreL = "A";
			int level = 0;
			try {
				// level is read before score, so a missing level also leaves the score at "A"; a
				// missing score keeps the level already read.
				level = jsonPoluentsInfo.getInt("level");
				scoreL = jsonPoluentsInfo.getString("score");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			mImPoluentsNotification.setVisibility(View.GONE);
			mImPoluentsMore.setVisibility(View.VISIBLE);
			mLyPoluents.setOnClickListener(onClickPoluentsDetails);
			
			setupPoluentsInfoCard(scoreL, level);

		}else{
			
			mImPoluentsNotification.setVisibility(View.GONE);
			mImPoluentsMore.setVisibility(View.VISIBLE);
			mLyPoluents.setOnClickListener(onClickPoluentsDetails);
		}
	}

	private void setupMaintenanceCard(int remainingKm, int nextKm, int progressKm) {

		// The percentage of the interval already used. The double division keeps the fraction, and
		// the int cast truncates it. Example: interval 10000 with 1500 left gives 85, which is
		// tangerine; 100 left gives 99, which is red. If more than the interval remains, progress
		// is negative and the card stays yellow.
		int progress = (int) ((double) (progressKm - remainingKm) / progressKm * 100);

		if (progress < CAR_STATUS_SEVERITY_YELLOW) {
			setMaintenanceCardState(CAR_STATUS_STATE_YELLOW);
		} else if (progress < CAR_STATUS_SEVERITY_TANGERINE) {
			setMaintenanceCardState(CAR_STATUS_STATE_TANGERINE);
		} else{
			setMaintenanceCardState(CAR_STATUS_STATE_RED);
			// Swaps the icons that the caller has just reset, so the red state shows the
			// notification instead of "more".
			mImMaintenanceNotification.setVisibility(View.VISIBLE);
			mImMaintenanceMore.setVisibility(View.GONE);
		}

		mPbMaintenanceProgress.setProgress(progress);
		mTvMaintenanceMileageLeft.setText(remainingKm + "");
	}

	private void setupNextOilChangeCard(int remainingKm, int nextKm, int progressKm) {

		int progress = 0;
		// When nextKm is not positive, the percentage is skipped and progress stays 0, which is
		// yellow.
		if(nextKm > 0){
			progress = (int) ((double) (progressKm - remainingKm) / progressKm * 100);
		}

		if (progress < CAR_STATUS_SEVERITY_YELLOW) {
			setOilChangeCardState(CAR_STATUS_STATE_YELLOW);
		} else if (progress < CAR_STATUS_SEVERITY_TANGERINE) {
			setOilChangeCardState(CAR_STATUS_STATE_TANGERINE);
		} else{
			setOilChangeCardState(CAR_STATUS_STATE_RED);
			mImOilChangeNotification.setVisibility(View.VISIBLE);
			mImOilChangeMore.setVisibility(View.GONE);
		}

		mPbOilChangeProgress.setProgress(progress);
		mTvOilChangeMileageLeft.setText(remainingKm + "");
	}
	
	private void setupFailuresInfoCard(int numberOfFailures) {

		// Any non-zero count, negative ones included, gives red; this card never uses tangerine.
		if (numberOfFailures == 0) {
			setFailuresInfoCardState(CAR_STATUS_STATE_YELLOW);
		} else {
			setFailuresInfoCardState(CAR_STATUS_STATE_RED);
			mImFailuresNotification.setVisibility(View.VISIBLE);
			mImFailuresMore.setVisibility(View.GONE);
		}

		mTvFailuresNumber.setText(numberOfFailures + "");
	}

	private void setupPoluentsInfoCard(String scoreL, int level) {

		// The stored level is compared with the thresholds directly, without any interval scaling.
		if (level < CAR_STATUS_SEVERITY_YELLOW) {
			setPoluentsInfoCardState(CAR_STATUS_STATE_YELLOW);
		} else if (level < CAR_STATUS_SEVERITY_TANGERINE) {
			setPoluentsInfoCardState(CAR_STATUS_STATE_TANGERINE);
		} else{
			setPoluentsInfoCardState(CAR_STATUS_STATE_RED);
			mImPoluentsNotification.setVisibility(View.VISIBLE);
			mImPoluentsMore.setVisibility(View.GONE);
		}

		mTvPoluentsScore.setText(scoreL);
	}

	/**
	 * For the given state, recolours the mileage and unit text, swaps the progress drawable and
	 * sets the matching card and "more" icons.
	 */
	private void setMaintenanceCardState(int state) {

		switch (state) {
		case CAR_STATUS_STATE_YELLOW:
			mTvMaintenanceMileageLeft.setTextColor(getResources().getColor(R.color.callavex_v2_default_yellow_dark));
			mTvMaintenanceUnit.setTextColor(getResources().getColor(R.color.callavex_v2_default_yellow_dark));
			mPbMaintenanceProgress.setProgressDrawable(getResources().getDrawable(R.drawable.default_progress_bar_yellow));
			mImMaintenanceIcon.setImageResource(R.drawable.callavex_v2_car_status_ic_maintenance_yellow);
			mImMaintenanceMore.setImageResource(R.drawable.callavex_v2_car_status_ic_more_yellow);
			break;
		case CAR_STATUS_STATE_TANGERINE:
			mTvMaintenanceMileageLeft.setTextColor(getResources().getColor(R.color.callavex_v2_default_tangerine_dark));
			mTvMaintenanceUnit.setTextColor(getResources().getColor(R.color.callavex_v2_default_tangerine_dark));
			mPbMaintenanceProgress.setProgressDrawable(getResources().getDrawable(R.drawable.default_progress_bar_tangerine));
			mImMaintenanceIcon.setImageResource(R.drawable.callavex_v2_car_status_ic_maintenance_tangerine);
			mImMaintenanceMore.setImageResource(R.drawable.callavex_v2_car_status_ic_more_tangerine);
			break;
		case CAR_STATUS_STATE_RED:
			mTvMaintenanceMileageLeft.setTextColor(getResources().getColor(R.color.callavex_v2_default_red_dark));
			mTvMaintenanceUnit.setTextColor(getResources().getColor(R.color.callavex_v2_default_red_dark));
			mPbMaintenanceProgress.setProgressDrawable(getResources().getDrawable(R.drawable.default_progress_bar_red));
			mImMaintenanceIcon.setImageResource(R.drawable.callavex_v2_car_status_ic_maintenance_red);
			mImMaintenanceMore.setImageResource(R.drawable.callavex_v2_car_status_ic_more_red);
			break;
		}
	}
	
	/**
	 * Mirrors setMaintenanceCardState for the oil-change views, using the oil icon set.
	 */
	private void setOilChangeCardState(int state) {

		switch (state) {
		case CAR_STATUS_STATE_YELLOW:
			mTvOilChangeMileageLeft.setTextColor(getResources().getColor(R.color.callavex_v2_default_yellow_dark));
			mTvOilChangeUnit.setTextColor(getResources().getColor(R.color.callavex_v2_default_yellow_dark));
			mPbOilChangeProgress.setProgressDrawable(getResources().getDrawable(R.drawable.default_progress_bar_yellow));
			mImOilChangeIcon.setImageResource(R.drawable.callavex_v2_car_status_ic_oil_yellow);
			mImOilChangeMore.setImageResource(R.drawable.callavex_v2_car_status_ic_more_yellow);
			break;
		case CAR_STATUS_STATE_TANGERINE:
			mTvOilChangeMileageLeft.setTextColor(getResources().getColor(R.color.callavex_v2_default_tangerine_dark));
			mTvOilChangeUnit.setTextColor(getResources().getColor(R.color.callavex_v2_default_tangerine_dark));
			mPbOilChangeProgress.setProgressDrawable(getResources().getDrawable(R.drawable.default_progress_bar_tangerine));
			mImOilChangeIcon.setImageResource(R.drawable.callavex_v2_car_status_ic_oil_tangerine);
			mImOilChangeMore.setImageResource(R.drawable.callavex_v2_car_status_ic_more_tangerine);
			break;
		case CAR_STATUS_STATE_RED:
			mTvOilChangeMileageLeft.setTextColor(getResources().getColor(R.color.callavex_v2_default_red_dark));
			mTvOilChangeUnit.setTextColor(getResources().getColor(R.color.callavex_v2_default_red_dark));
			mPbOilChangeProgress.setProgressDrawable(getResources().getDrawable(R.drawable.default_progress_bar_red));
			mImOilChangeIcon.setImageResource(R.drawable.callavex_v2_car_status_ic_oil_red);
			mImOilChangeMore.setImageResource(R.drawable.callavex_v2_car_status_ic_more_red);
			break;
		}
	}
	
	/**
	 * Only the count text and the two icons change, because this card has no unit label or
	 * progress bar.
	 */
	private void setFailuresInfoCardState(int state) {

		switch (state) {
		case CAR_STATUS_STATE_YELLOW:
			mTvFailuresNumber.setTextColor(getResources().getColor(R.color.callavex_v2_default_yellow_dark));
			mImFailuresIcon.setImageResource(R.drawable.callavex_v2_car_status_ic_failures_yellow);
			mImFailuresMore.setImageResource(R.drawable.callavex_v2_car_status_ic_more_yellow);
			break;
		case CAR_STATUS_STATE_TANGERINE:
			mTvFailuresNumber.setTextColor(getResources().getColor(R.color.callavex_v2_default_tangerine_dark));
			mImFailuresIcon.setImageResource(R.drawable.callavex_v2_car_status_ic_failures_tangerine);
			mImFailuresMore.setImageResource(R.drawable.callavex_v2_car_status_ic_more_tangerine);
			break;
		case CAR_STATUS_STATE_RED:
			mTvFailuresNumber.setTextColor(getResources().getColor(R.color.callavex_v2_default_red_dark));
			mImFailuresIcon.setImageResource(R.drawable.callavex_v2_car_status_ic_failures_red);
			mImFailuresMore.setImageResource(R.drawable.callavex_v2_car_status_ic_more_red);
			break;
		}
	}
	
	/**
	 * Recolours the score text and swaps the pollutant and "more" icons for the state.
	 */
	private void setPoluentsInfoCardState(int state) {

		switch (state) {
		case CAR_STATUS_STATE_YELLOW:
			mTvPoluentsScore.setTextColor(getResources().getColor(R.color.callavex_v2_default_yellow_dark));
			mImPoluentsIcon.setImageResource(R.drawable.callavex_v2_car_status_ic_poluents_yellow);
			mImPoluentsMore.setImageResource(R.drawable.callavex_v2_car_status_ic_more_yellow);
			break;
		case CAR_STATUS_STATE_TANGERINE:
			mTvPoluentsScore.setTextColor(getResources().getColor(R.color.callavex_v2_default_tangerine_dark));
			mImPoluentsIcon.setImageResource(R.drawable.callavex_v2_car_status_ic_poluents_tangerine);
			mImPoluentsMore.setImageResource(R.drawable.callavex_v2_car_status_ic_more_tangerine);
			break;
		case CAR_STATUS_STATE_RED:
			mTvPoluentsScore.setTextColor(getResources().getColor(R.color.callavex_v2_default_red_dark));
			mImPoluentsIcon.setImageResource(R.drawable.callavex_v2_car_status_ic_poluents_red);
			mImPoluentsMore.setImageResource(R.drawable.callavex_v2_car_status_ic_more_red);
			break;
		}
	}
	
	//Listeners
	private OnClickListener onClickMaintenanceDetails = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Depends on onAttach having stored the activity as the listener; the other three
			// listeners below follow the same pattern.
			mCarStatusFragmentListener.onCarStatusMaintenaceDetails();
		}
	};
	
	private OnClickListener onClickOilChangeDetails = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			mCarStatusFragmentListener.onCarStatusOilChangeDetails();
		}
	};
	
	private OnClickListener onClickFailuresDetails = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			mCarStatusFragmentListener.onCarStatusFailuresInfoDetails();
		}
	};
	
	private OnClickListener onClickPoluentsDetails = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			mCarStatusFragmentListener.onCarStatusPoluentsInfoDetails();
		}
	};
	
}
