/*
 * Shows one day's trips in an expandable list, one group per trip, and reports close and home
 * clicks to the host activity. onCreate reads the day's date and a position from the arguments.
 * onCreateView binds the views and click listeners, and each onResume rebuilds the list from
 * stored trip data. The stored daily trips are used when their date matches; otherwise the stored
 * last-days history is searched for that date. The position is handed back unchanged when close is
 * clicked.
 */
package com.callavex.main;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.callavex.datastorage.InfoStorage;
import com.callavex.ui.TripsDetailsAdapter;
import com.callavex.ui.TripsDetailsHeader;
import com.callavex.ui.TripsDetailsItem;
import com.callavex.ui.TypefaceTextView;
import com.callavex.utils.DateUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TripsDetailsFragment extends Fragment {
	
	/**
	 * Argument keys read in onCreate: the date string of the day to show, and an int passed back
	 * to the listener on close.
	 */
	public static final String TRIP_DETAILS_DATE = "TRIP_DETAILS_DATE";
	public static final String TRIP_DETAILS_DATE_POSITION = "TRIP_DETAILS_DATE_POSITION";
	
	private Context mContext;
	private Bundle mArguments;
	/**
	 * Host activity cast in onAttach; it stays null if the activity does not implement the
	 * interface, since the cast failure is only logged.
	 */
	private TripsDetailsFragmentListener mTripsDetailsFragmentListener;
	
	private String mCurrentTripsDate;
	private int mDatePosition;
	
	private ImageView mImClose;
	private ImageView mImHome;
	private TypefaceTextView mTvDateDay;
	private TypefaceTextView mTvDateMonthAndYear;
	private ExpandableListView mExpendableListView;
	private LinearLayout mLyNoData;
	
	private ArrayList<TripsDetailsHeader> mTripDetailsHeaders;
	/**
	 * Per-trip detail rows keyed by the 1-based trip number that each header also holds, not by
	 * list index.
	 */
	private HashMap<Integer, TripsDetailsItem> mTripsDetailsItems;
	private TripsDetailsAdapter mTripsDetailsAdapter;
	
	public static TripsDetailsFragment newInstance(int someInt, String someTitle) {
        TripsDetailsFragment tripsDetailsFragment = new TripsDetailsFragment();
        Bundle args = new Bundle();  
        args.putInt("someInt", someInt);
        args.putString("someTitle", someTitle);
        tripsDetailsFragment.setArguments(args);
        return tripsDetailsFragment;
    }
	
	public TripsDetailsFragment() {}
	
	/**
	 * Implemented by the host activity; close receives the position taken from the arguments.
	 */
	public interface TripsDetailsFragmentListener {
		public void onTripsDetailsClickClose(int dataPosition);
		public void onTripsDetailsClickHome();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {
			mTripsDetailsFragmentListener = (TripsDetailsFragmentListener)activity;
		}
		catch (ClassCastException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A missing date key gives null, so no stored day can match and the no-data layout shows;
		// a missing position reads as 0.
		mArguments = getArguments();
		mCurrentTripsDate = mArguments.getString(TRIP_DETAILS_DATE);
		mDatePosition = mArguments.getInt(TRIP_DETAILS_DATE_POSITION);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		     Bundle savedInstanceState) {
		
		// Set here, before onResume first passes it to storage and to the adapter.
		mContext = this.getActivity().getApplicationContext();
		
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_details_trips, container, false);
		
		// get layouts and set properties
		mImHome = (ImageView) view.findViewById(R.id.tripsDetailsImHome);
		mImClose = (ImageView) view.findViewById(R.id.tripsDetailsImClose);
		mTvDateDay = (TypefaceTextView) view.findViewById(R.id.tripsDetailsTvDateDay);
		mTvDateMonthAndYear = (TypefaceTextView) view.findViewById(R.id.tripsDetailsTvDateMonthAndYear);
		mExpendableListView = (ExpandableListView) view.findViewById(R.id.tripsDetailsLvList);
		mLyNoData = (LinearLayout) view.findViewById(R.id.tripsDetailsLyNoData);
		
		initialize();
		
		return view;
	}
	
	/**
	 * Wires the two buttons, so it must run after onCreateView has found them.
	 */
	public void initialize() {
		mImClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTripsDetailsFragmentListener.onTripsDetailsClickClose(mDatePosition);
			}
		});
		
		mImHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTripsDetailsFragmentListener.onTripsDetailsClickHome();
			}
		});
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so coming back to this screen reloads storage and rebuilds the
		// list.
		populateTripsDetailsFragment();
	}
	
	
	
	/**
	 * Finds the stored day matching mCurrentTripsDate and switches between the list and the
	 * no-data layout. It then builds one header and one item for each entry of that day's trips
	 * array and sets a new adapter.
	 */
	private void populateTripsDetailsFragment() {

		JSONObject tripDetails = null;

		// Today's trips missing or without a date send the search to the last days. An exception
		// clears tripDetails, so a null result leads to the no-data layout, never a wrong day.
		try {
			tripDetails = InfoStorage.loadDailyTrips(mContext);
			String date = tripDetails == null ? "" : tripDetails.optString("date");
			if (!date.equals(mCurrentTripsDate)) {
				tripDetails = InfoStorage.loadLastDaysTrips(mContext);
				// A missing days key throws here and ends in the catch below.
				JSONArray daysTrip = tripDetails.getJSONArray("days");
				int length = daysTrip.length();
				for (int i = 0; i < length; i++) {
					tripDetails = daysTrip.getJSONObject(i);
					date = tripDetails.getString("date");
					if (date.equals(mCurrentTripsDate)) {
						break;
					} else {
						// Clearing on each mismatch means a search that finds no matching day ends
						// with null.
						tripDetails = null;
					}
				}
			}
		}
		catch (Exception e) {
			tripDetails = null;
		}
		
		if (tripDetails == null) {
			mExpendableListView.setVisibility(View.GONE);
			mLyNoData.setVisibility(View.VISIBLE);
			return;
		} else {
			mExpendableListView.setVisibility(View.VISIBLE);
			mLyNoData.setVisibility(View.GONE);
		}
		
		// New collections on every call, so a resume never appends to the previous run's trips.
		mTripDetailsHeaders = new ArrayList<TripsDetailsHeader>();
		mTripsDetailsItems = new HashMap<Integer, TripsDetailsItem>();
		
		try {
			
			// Without a date key the two date views keep whatever text they already had.
			if (tripDetails.has("date")) {
				String date = tripDetails.getString("date");
				int day = DateUtils.getDayFromIsoDate(date);
				int month = DateUtils.getMonthFromIsoDate(date);
				int year = DateUtils.getYearFromIsoDate(date);
				mTvDateDay.setText(DateUtils.parseUnitaryNumber(day));
				mTvDateMonthAndYear.setText(DateUtils.parseUnitaryNumber(month) + "/" + year);
			}
			
			JSONArray trips = tripDetails.getJSONArray("trips");
			
			int tripsLength = trips.length();
			
			for (int i = 0 ; i < tripsLength ; i++) {
				JSONObject trip = trips.getJSONObject(i);
				// Every trip starts from these values, so a key that a trip lacks never shows the
				// previous trip's value
				int startDateHour = 0;
				int startDateMinute = 0;
				int endDateHour = 0;
				int endDateMinute = 0;
				double kmTravelled = 0.0;
				double co2Emitted = 0.0;
				double averageSpeed = 0.0;
				int percentageStopped = 0;
				double fuelExpenses = 0.0;
				double fuelSpent = 0.0;
				double maximumSpeed = 0.0;
				int tripTimeHours = 0;
				int tripTimeMinutes = 0;
				double grade = 0.0;
				int coins = 0;

				// Trip numbers start at 1 and also serve as the key of the item map.
				int numberTrip = i + 1;
				
				// Header
				if (trip.has("start_date")) {
					String startDate = trip.getString("start_date");
					startDateHour = DateUtils.getHourFromIsoDate(startDate);
					startDateMinute = DateUtils.getMinuteFromIsoDate(startDate);
				}
				if (trip.has("end_date")) {
					String endDate = trip.getString("end_date");
					endDateHour = DateUtils.getHourFromIsoDate(endDate);
					endDateMinute = DateUtils.getMinuteFromIsoDate(endDate);
				}
				if (trip.has("km")) {
					kmTravelled = trip.getDouble("km");
				}

				// Item
				if (trip.has("gco2")) {
					co2Emitted = trip.getDouble("gco2");
				}
				if (trip.has("average_speed")) {
					averageSpeed = trip.getDouble("average_speed");
				}
				if (trip.has("percent_stopped")) {
					percentageStopped = trip.getInt("percent_stopped");
				}
				if (trip.has("fuel_expenses")) {
					fuelExpenses = trip.getDouble("fuel_expenses");
				}
				if (trip.has("fuel")) {
					fuelSpent = trip.getDouble("fuel");
				}
				if (trip.has("max_speed")) {
					maximumSpeed = trip.getDouble("max_speed");
				}
				if (trip.has("duration")) {
					// The value is treated as seconds and split into whole hours and leftover
					// minutes, dropping leftover seconds. For example, 5430 gives 1 hour and (5430
					// - 3600) / 60 = 30 minutes. abs keeps minutes non-negative for a negative
					// value, so -90 gives 0 hours and 1 minute.
					int tripTime = trip.getInt("duration");
					tripTimeHours = tripTime / 3600;
					tripTimeMinutes = Math.abs((tripTime - tripTimeHours * 3600)/ 60);
				}
				if (trip.has("grade")) {
					// The stored grade is scaled by ten, so 0.85 becomes 8.5.
					grade = trip.getDouble("grade") * 10;
				}
				if (trip.has("coins")) {
					coins = trip.getInt("coins");
				}
				
				// Adding to arrayList
				TripsDetailsHeader tripDetailsHeader = new TripsDetailsHeader(
						numberTrip,
						startDateHour,
						startDateMinute,
						endDateHour,
						endDateMinute,
						kmTravelled);
				mTripDetailsHeaders.add(tripDetailsHeader);
				
				// Each item also carries the total number of trips for the day.
				TripsDetailsItem tripDetailsItem = new TripsDetailsItem(
						tripsLength,
						kmTravelled,
						co2Emitted,
						averageSpeed,
						percentageStopped,
						fuelExpenses,
						fuelSpent,
						maximumSpeed,
						tripTimeHours,
						tripTimeMinutes,
						grade,
						coins);
				mTripsDetailsItems.put(numberTrip, tripDetailsItem);
			}
			
			mTripsDetailsAdapter = new TripsDetailsAdapter(mContext, mTripDetailsHeaders, mTripsDetailsItems);
			mExpendableListView.setAdapter(mTripsDetailsAdapter);
			
		} catch (JSONException e) {
			// A JSONException skips the adapter update, so the visible list keeps its previous
			// adapter, or none on first load. The date views may already have been updated by
			// then.
			e.printStackTrace();
		}
	}
}
