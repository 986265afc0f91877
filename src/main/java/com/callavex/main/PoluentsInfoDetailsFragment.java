package com.callavex.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.callavex.datastorage.InfoStorage;
import com.callavex.ui.TypefaceTextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Details screen for the car's pollutants: the emissions score and the pollution level that the
 * backend sends. The host activity must implement PoluentsInfoFragmentListener to receive the
 * home and close clicks.
 */
public class PoluentsInfoDetailsFragment extends Fragment
{
	// The red state has no pollutants icon of its own and shows the notification icon instead.
	private static final int[] STATE_POLUENTS_ICONS = { R.drawable.callavex_v2_car_status_ic_poluents_yellow,
			R.drawable.callavex_v2_car_status_ic_poluents_tangerine, R.drawable.callavex_v2_details_next_maintenance_notification };
	private static final int[] STATE_PROGRESS_BARS = { R.drawable.default_progress_bar_yellow,
			R.drawable.default_progress_bar_tangerine, R.drawable.default_progress_bar_red };

	private Context mContext;

	private ImageView mImHome;

	private ImageView mImClose;

	private ImageView mImIcon;

	private TypefaceTextView mTvScore;

	private SeekBar mPbLevel;

	private ImageView mImLevelIcon;

	private TypefaceTextView mTvLevelLabel;
	private TypefaceTextView mTvLevelValue;

	// Member variables
	private PoluentsInfoFragmentListener mPoluentsInfoFragmentListener;

	public interface PoluentsInfoFragmentListener
	{
		void onPoluentsInfoDetailsClickHome();

		void onPoluentsInfoDetailsClickClose();
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		try
		{
			// A failed cast is only logged and leaves the listener null for the click handlers.
			mPoluentsInfoFragmentListener = (PoluentsInfoFragmentListener) activity;
		}
		catch (ClassCastException ex)
		{
			ex.printStackTrace();
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// The application context is kept for storage access.
		mContext = getActivity().getApplicationContext();

		View v = inflater.inflate(R.layout.fragment_details_poluents_info, container, false);

		mImHome = (ImageView) v.findViewById(R.id.poluentsInfoDetailsImHome);
		mImClose = (ImageView) v.findViewById(R.id.poluentsInfoDetailsImClose);
		mImIcon = (ImageView) v.findViewById(R.id.poluentsInfoDetailsImIcon);
		mTvScore = (TypefaceTextView) v.findViewById(R.id.poluentsInfoDetailsTvScore);
		mPbLevel = (SeekBar) v.findViewById(R.id.poluentsInfoDetailsPbLevel);
		mImLevelIcon = (ImageView) v.findViewById(R.id.poluentsInfoDetailsImLevelIcon);
		mTvLevelLabel = (TypefaceTextView) v.findViewById(R.id.poluentsInfoDetailsTvLevelLabel);
		mTvLevelValue = (TypefaceTextView) v.findViewById(R.id.poluentsInfoDetailsTvLevelValue);

		// the level bar is display-only, so touches are swallowed
		mPbLevel.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return true;
			}
		});

		mImClose.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mPoluentsInfoFragmentListener.onPoluentsInfoDetailsClickClose();
			}
		});

		mImHome.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mPoluentsInfoFragmentListener.onPoluentsInfoDetailsClickHome();
			}
		});

		return v;
	}

	@Override
	public void onResume()
	{
		// Reloaded on every resume, so data pushed meanwhile shows up.
		super.onResume();

		populatePoluentsInfoDetailsFragment();
	}

	private void populatePoluentsInfoDetailsFragment()
	{
		JSONObject poluentsInfo = InfoStorage.loadCarStatusPoluentsInfo(mContext);
		// With no stored data, nothing is set and the views keep their layout defaults.
		if (poluentsInfo != null)
		{
			String score = "A";
			int level = 0;
			try
			{
				// Read in the order the car status card reads them.
				level = poluentsInfo.getInt("level");
				score = poluentsInfo.getString("score");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}

			// The level is a percentage, with the car status thresholds: under 80 yellow, 80 to
			// 97 tangerine, 98 and above red.
			if (level < CarStatusFragment.CAR_STATUS_SEVERITY_YELLOW)
			{
				setScreenState(CarStatusFragment.CAR_STATUS_STATE_YELLOW);
			}
			else if (level < CarStatusFragment.CAR_STATUS_SEVERITY_TANGERINE)
			{
				setScreenState(CarStatusFragment.CAR_STATUS_STATE_TANGERINE);
			}
			else
			{
				setScreenState(CarStatusFragment.CAR_STATUS_STATE_RED);
			}

			mTvScore.setText(score);
			mPbLevel.setProgress(level);
			mTvLevelValue.setText(level + "%");
		}
	}

	@SuppressWarnings("deprecation")
	private void setScreenState(int state)
	{
		int color = getResources().getColor(FailuresInfoDetailsFragment.STATE_COLORS[state]);
		mImHome.setImageResource(FailuresInfoDetailsFragment.STATE_HOME_ICONS[state]);
		mImClose.setImageResource(FailuresInfoDetailsFragment.STATE_CLOSE_ICONS[state]);
		mImIcon.setImageResource(STATE_POLUENTS_ICONS[state]);
		mTvScore.setTextColor(color);
		mPbLevel.setProgressDrawable(getResources().getDrawable(STATE_PROGRESS_BARS[state]));
		mImLevelIcon.setImageResource(STATE_POLUENTS_ICONS[state]);
		mTvLevelLabel.setTextColor(color);
		mTvLevelValue.setTextColor(color);
	}
}
