package com.callavex.main;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.callavex.datastorage.InfoStorage;
import com.callavex.ui.TypefaceTextView;
import com.callavex.utils.DateUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Details screen for the car's failures: the number of failures, the failure codes (DTCs) stored
 * from the car and when the last new code was read. The host activity must implement
 * FailuresInfoFragmentListener to receive the home and close clicks.
 */
public class FailuresInfoDetailsFragment extends Fragment
{
	// Per state, as on the car status cards: 0 = normal (yellow), 1 = alert (tangerine), 2 =
	// danger (red). PoluentsInfoDetailsFragment uses the same sets.
	static final int[] STATE_HOME_ICONS = { R.drawable.callavex_v2_details_ic_home_yellow,
			R.drawable.callavex_v2_details_ic_home_tangerine, R.drawable.callavex_v2_details_ic_home_red };
	static final int[] STATE_CLOSE_ICONS = { R.drawable.callavex_v2_details_ic_close_yellow,
			R.drawable.callavex_v2_details_ic_close_tangerine, R.drawable.callavex_v2_details_ic_close_red };
	static final int[] STATE_COLORS = { R.color.callavex_v2_default_yellow_dark,
			R.color.callavex_v2_default_tangerine_dark, R.color.callavex_v2_default_red_dark };
	private static final int[] STATE_FAILURES_ICONS = { R.drawable.callavex_v2_car_status_ic_failures_yellow,
			R.drawable.callavex_v2_car_status_ic_failures_tangerine, R.drawable.callavex_v2_car_status_ic_failures_red };
	private static final int[] STATE_DATE_ICONS = { R.drawable.callavex_v2_details_ic_date_yellow,
			R.drawable.callavex_v2_details_ic_date_tangerine, R.drawable.callavex_v2_details_ic_date_red };

	private Context mContext;

	private ImageView mImHome;

	private ImageView mImClose;

	private ImageView mImIcon;

	private TypefaceTextView mTvNumber;

	private ImageView mImLastDtcIcon;

	private TypefaceTextView mTvLastDtcLabel;
	private TypefaceTextView mTvLastDtcValue;

	private TypefaceTextView mTvDtcsValue;

	// Member variables
	private FailuresInfoFragmentListener mFailuresInfoFragmentListener;

	public interface FailuresInfoFragmentListener
	{
		void onFailuresInfoDetailsClickHome();

		void onFailuresInfoDetailsClickClose();
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		try
		{
			// A failed cast is only logged and leaves the listener null for the click handlers.
			mFailuresInfoFragmentListener = (FailuresInfoFragmentListener) activity;
		}
		catch (ClassCastException ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// The application context is kept for storage access.
		mContext = getActivity().getApplicationContext();

		View v = inflater.inflate(R.layout.fragment_details_failures_info, container, false);

		mImHome = (ImageView) v.findViewById(R.id.failuresInfoDetailsImHome);
		mImClose = (ImageView) v.findViewById(R.id.failuresInfoDetailsImClose);
		mImIcon = (ImageView) v.findViewById(R.id.failuresInfoDetailsImIcon);
		mTvNumber = (TypefaceTextView) v.findViewById(R.id.failuresInfoDetailsTvNumber);
		mImLastDtcIcon = (ImageView) v.findViewById(R.id.failuresInfoDetailsImLastDtcIcon);
		mTvLastDtcLabel = (TypefaceTextView) v.findViewById(R.id.failuresInfoDetailsTvLastDtcLabel);
		mTvLastDtcValue = (TypefaceTextView) v.findViewById(R.id.failuresInfoDetailsTvLastDtcValue);
		mTvDtcsValue = (TypefaceTextView) v.findViewById(R.id.failuresInfoDetailsTvDtcsValue);

		mImClose.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mFailuresInfoFragmentListener.onFailuresInfoDetailsClickClose();
			}
		});

		mImHome.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mFailuresInfoFragmentListener.onFailuresInfoDetailsClickHome();
			}
		});

		return v;
	}

	@Override
	public void onResume()
	{
		// Reloaded on every resume, so codes stored meanwhile show up.
		super.onResume();

		populateFailuresInfoDetailsFragment();
	}

	private void populateFailuresInfoDetailsFragment()
	{
		JSONArray dtcs = InfoStorage.getVehicleDtcs(mContext);

		// The backend's count is shown when it is stored; otherwise the stored codes are counted.
		int numberOfFailures = (dtcs == null) ? 0 : dtcs.length();
		JSONObject failuresInfo = InfoStorage.loadCarStatusFailuresInfo(mContext);
		if (failuresInfo != null)
		{
			try
			{
				numberOfFailures = failuresInfo.getInt("number_of_failures");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		// As on the car status card, there is no tangerine step: any failure is red.
		setScreenState(numberOfFailures == 0 ? CarStatusFragment.CAR_STATUS_STATE_YELLOW : CarStatusFragment.CAR_STATUS_STATE_RED);
		mTvNumber.setText(numberOfFailures + "");

		// One code per line, newest first as the service stores them.
		StringBuilder codes = new StringBuilder();
		for (int i = 0; dtcs != null && i < dtcs.length(); i++)
		{
			codes.append(i > 0 ? "\n" : "").append(dtcs.optString(i));
		}
		mTvDtcsValue.setText(codes.length() > 0 ? codes.toString() : getString(R.string.failures_info_no_codes));

		// The time is stored in milliseconds; 0 means no code was ever read.
		long timeOfLastDtc = InfoStorage.getVehicleTimeOfLastDtc(mContext);
		if (timeOfLastDtc > 0)
		{
			String isoDate = DateUtils.toUTCIsoFormatDate(timeOfLastDtc);
			mTvLastDtcValue.setText(DateUtils.getLiteralDateDescription(isoDate, getResources()));
		}
		else
		{
			mTvLastDtcValue.setText(getString(R.string.failures_info_never));
		}
	}

	@SuppressWarnings("deprecation")
	private void setScreenState(int state)
	{
		int color = getResources().getColor(STATE_COLORS[state]);
		mImHome.setImageResource(STATE_HOME_ICONS[state]);
		mImClose.setImageResource(STATE_CLOSE_ICONS[state]);
		mImIcon.setImageResource(STATE_FAILURES_ICONS[state]);
		mTvNumber.setTextColor(color);
		mImLastDtcIcon.setImageResource(STATE_DATE_ICONS[state]);
		mTvLastDtcLabel.setTextColor(color);
		mTvLastDtcValue.setTextColor(color);
	}
}
