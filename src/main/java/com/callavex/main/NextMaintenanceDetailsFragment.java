/*
 * Shows the details of a car's next maintenance: on every resume it loads the stored
 * next-maintenance JSON, fills in the mileage bar, the date, the cost and the lists of changes and
 * verifications, and colours the screen by how much of a 10000 km interval has been driven.
 * onCreateView binds every view and then calls initialize to wire the listeners. onResume, which
 * runs after those steps, populates the views, so the views and mContext already exist by then.
 * The chosen colour state also sets the arrow drawables that the expand and collapse handlers read
 * later. The home, close and done clicks are passed to the host activity through the listener
 * interface.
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
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.callavex.datastorage.InfoStorage;
import com.callavex.ui.AnimationManagement;
import com.callavex.ui.TypefaceButton;
import com.callavex.ui.TypefaceTextView;
import com.callavex.utils.DateUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that the host activity creates through newInstance. The activity receives its
 * navigation clicks by implementing NextMaintenanceDetailsFragmentListener.
 */
public class NextMaintenanceDetailsFragment extends Fragment
{
	/**
	 * Application context, set in onCreateView and passed to InfoStorage when the data is loaded
	 * in onResume.
	 */
	private Context mContext;

	private ImageView mImHome;

	private ImageView mImClose;

	/**
	 * SeekBar that shows the driven percentage of the interval. initialize blocks touches on it,
	 * so only the code changes its value.
	 */
	private SeekBar mPbMileageLeft;

	private ImageView mImIcon;

	private TypefaceTextView mTvMileageLeftValue;
	private TypefaceTextView mTvMileageLeftUnit;

	private TypefaceTextView mTvEstimatesLabel;

	private ImageView mImDateIcon;

	private TypefaceTextView mTvDateLabel;
	private TypefaceTextView mTvDateValue;

	private ImageView mImCostIcon;

	private TypefaceTextView mTvCostLabel;
	private TypefaceTextView mTvCostValue;

	private TypefaceTextView mTvDescriptionLabel;

	private LinearLayout mLyDescriptionChangesHeader;

	private ImageView mImDescriptionChangesIcon;

	private TypefaceTextView mTvDescriptionChangesLabel;

	private ImageView mImDescriptionChangesExpand;

	private LinearLayout mLyDescriptionChangesContent;

	private TypefaceTextView mTvDescriptionChangesValue;

	private LinearLayout mLyDescriptionVerificationsHeader;

	private ImageView mImDescriptionVerificationsIcon;

	private TypefaceTextView mTvDescriptionVerificationsLabel;

	private ImageView mImDescriptionVerificationsExpand;

	private LinearLayout mLyDescriptionVerificationsContent;

	private TypefaceTextView mTvDescriptionVerificationsValue;

	/**
	 * Its click is forwarded to the listener as the "done" callback. The background is restyled by
	 * setScreenState.
	 */
	private TypefaceButton mBtMaintenanceDone;

	// Member variables
	private NextMaintenanceDetailsFragmentListener mNextMaintenanceDetailsFragmentListener;
	private Bundle mArguments;
	/**
	 * Drawables applied to the section arrows on collapse and on expand. setScreenState replaces
	 * both with the variant for the current colour. The click handlers read these fields when a
	 * click happens, so later toggles use the new colour.
	 */
	private int mExpandResourceDown = R.drawable.callavex_v2_details_ic_down_yellow;
	private int mExpandResourceUp = R.drawable.callavex_v2_details_ic_up_yellow;

	/**
	 * Builds the fragment with an arguments bundle under the keys "someInt" and "someTitle".
	 * setArguments must run before the fragment is attached, which is why it is set here rather
	 * than later.
	 */
	public static NextMaintenanceDetailsFragment newInstance(int pageNumber,
	                                                         String someTitle)
	{
		NextMaintenanceDetailsFragment nextMaintenanceDetailsFragment = new NextMaintenanceDetailsFragment();
		Bundle arguments = new Bundle();
		arguments.putInt("someInt", pageNumber);
		arguments.putString("someTitle", someTitle);
		nextMaintenanceDetailsFragment.setArguments(arguments);
		return nextMaintenanceDetailsFragment;
	}

	/**
	 * Takes the host activity as the click listener.
	 */
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		// The host activity is expected to implement NextMaintenanceDetailsFragmentListener. If
		// the cast fails, only the stack trace is printed and the listener field is not assigned.
		try
		{
			mNextMaintenanceDetailsFragmentListener = (NextMaintenanceDetailsFragmentListener) activity;
		}
		catch (ClassCastException ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Keeps the arguments bundle that newInstance supplied.
		mArguments = getArguments();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// The application context is used instead of the activity so that the stored reference
		// does not depend on the activity instance.
		mContext = getActivity().getApplicationContext();
		
		// inflate the layout
		View v = inflater.inflate(R.layout.fragment_details_next_maintenance,
				container, false);

		mImHome = (ImageView) v
				.findViewById(R.id.nextMaintenanceDetailsImHome);

		mImClose = (ImageView) v
				.findViewById(R.id.nextMaintenanceDetailsImClose);

		mPbMileageLeft = (SeekBar) v
				.findViewById(R.id.nextMaintenanceDetailsPbMileageLeft);

		mImIcon = (ImageView) v
				.findViewById(R.id.nextMaintenanceDetailsImIcon);
		
		mTvMileageLeftValue = (TypefaceTextView) v
				.findViewById(R.id.nextMaintenanceDetailsTvMileageLeft);
		mTvMileageLeftUnit = (TypefaceTextView) v
				.findViewById(R.id.nextMaintenanceDetailsTvMileageLeftUnit);

		mTvEstimatesLabel = (TypefaceTextView) v
				.findViewById(R.id.nextMaintenanceDetailsTvEstimatesLabel);

		mImDateIcon = (ImageView) v
				.findViewById(R.id.nextMaintenanceDetailsImDateIcon);

		mTvDateLabel = (TypefaceTextView) v
				.findViewById(R.id.nextMaintenanceDetailsTvDateLabel);
		mTvDateValue = (TypefaceTextView) v
				.findViewById(R.id.nextMaintenanceDetailsTvDateValue);

		mImCostIcon = (ImageView) v
				.findViewById(R.id.nextMaintenanceDetailsImCostIcon);

		mTvCostLabel = (TypefaceTextView) v
				.findViewById(R.id.nextMaintenanceDetailsTvCostLabel);
		mTvCostValue = (TypefaceTextView) v
				.findViewById(R.id.nextMaintenanceDetailsTvCostValue);
		
		mTvDescriptionLabel = (TypefaceTextView) v
				.findViewById(R.id.nextMaintenanceDetailsTvDescriptionLabel);

		mLyDescriptionChangesHeader = (LinearLayout) v
				.findViewById(R.id.nextMaintenanceDetailsLyChangesHeader);
		
		mImDescriptionChangesIcon = (ImageView) v
				.findViewById(R.id.nextMaintenanceDetailsImChangesIcon);

		mTvDescriptionChangesLabel = (TypefaceTextView) v
				.findViewById(R.id.nextMaintenanceDetailsTvChangesLabel);

		mImDescriptionChangesExpand = (ImageView) v
				.findViewById(R.id.nextMaintenanceDetailsImChangesExpand);

		mLyDescriptionChangesContent = (LinearLayout) v
				.findViewById(R.id.nextMaintenanceDetailsLyChangesContent);

		mTvDescriptionChangesValue = (TypefaceTextView) v
				.findViewById(R.id.nextMaintenanceDetailsTvChangesValue);
		
		mLyDescriptionVerificationsHeader = (LinearLayout) v
				.findViewById(R.id.nextMaintenanceDetailsLyVerificationsHeader);
		
		mImDescriptionVerificationsIcon = (ImageView) v
				.findViewById(R.id.nextMaintenanceDetailsImVerificationsIcon);

		mTvDescriptionVerificationsLabel = (TypefaceTextView) v
				.findViewById(R.id.nextMaintenanceDetailsTvVerificationsLabel);

		mImDescriptionVerificationsExpand = (ImageView) v
				.findViewById(R.id.nextMaintenanceDetailsImVerificationsExpand);

		mLyDescriptionVerificationsContent = (LinearLayout) v
				.findViewById(R.id.nextMaintenanceDetailsLyVerificationsContent);

		mTvDescriptionVerificationsValue = (TypefaceTextView) v
				.findViewById(R.id.nextMaintenanceDetailsTvVerificationsValue);
		
		mBtMaintenanceDone = (TypefaceButton) v
				.findViewById(R.id.nextMaintenanceDetailsBtMaintenanceDone);

		// Must run after every findViewById above, since the listeners it installs use these
		// fields.
		initialize();

		return v;
	}

	/**
	 * Hides both description sections and installs the click handlers. It does not load any data;
	 * that happens in populateNextMaintenanceDetailsFragment on each resume.
	 */
	public void initialize()
	{
		final AnimationManagement animationManager = new AnimationManagement();

		// The changes section starts collapsed. Its header toggles on visibility: GONE means
		// expand, and anything else means collapse.
		mLyDescriptionChangesContent.setVisibility(View.GONE);
		mLyDescriptionChangesHeader.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mLyDescriptionChangesContent.getVisibility() == View.GONE)
				{
					// Expands the section and swaps the arrow to the "up" drawable of the current
					// colour state.
					animationManager.expand(mLyDescriptionChangesContent,
							mImDescriptionChangesExpand, mExpandResourceUp);
				}
				else
				{
					animationManager.collapse(mLyDescriptionChangesContent,
							mImDescriptionChangesExpand, mExpandResourceDown);
				}
			}
		});

		// The same collapse and expand behaviour for the verifications section, which uses its own
		// content layout and arrow.
		mLyDescriptionVerificationsContent.setVisibility(View.GONE);
		mLyDescriptionVerificationsHeader
				.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (mLyDescriptionVerificationsContent.getVisibility() == View.GONE)
						{
							animationManager.expand(
									mLyDescriptionVerificationsContent,
									mImDescriptionVerificationsExpand,
									mExpandResourceUp);
						}
						else
						{
							animationManager.collapse(
									mLyDescriptionVerificationsContent,
									mImDescriptionVerificationsExpand,
									mExpandResourceDown);
						}
					}
				});

		// the mileage bar is display-only, so touches are swallowed
		mPbMileageLeft.setOnTouchListener(new View.OnTouchListener()
		{
			@SuppressLint("ClickableViewAccessibility") @Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Returning true consumes every touch event, so the user cannot drag the thumb.
				return true;
			}
		});

		mImClose.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// All three navigation handlers call the listener stored in onAttach without
				// checking it first.
				mNextMaintenanceDetailsFragmentListener
						.onNextMaintenanceDetailsClickClose();
			}
		});

		mImHome.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mNextMaintenanceDetailsFragmentListener
						.onNextMaintenanceDetailsClickHome();
			}
		});
		
		mBtMaintenanceDone.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mNextMaintenanceDetailsFragmentListener
						.onNextMaintenanceDetailsClickDone();
			}
		});
	}

	/**
	 * Only defers to the superclass; no extra work is done here.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Re-reads the stored data each time the fragment becomes visible, so any changes saved
		// while it was paused are shown.
		populateNextMaintenanceDetailsFragment();
	}	

	/**
	 * Reads the stored next-maintenance JSON and fills every data view, choosing the colour state
	 * from the mileage. If InfoStorage returns null, nothing is changed and the views keep what
	 * they showed before.
	 */
	private void populateNextMaintenanceDetailsFragment()
	{
		JSONObject nextMaintenance = InfoStorage.loadCarStatusNextMaintenance(mContext);
		
		// Defaults used for any key that is missing: 0 km, no date, empty lists and zero cost.
		int kmRemaining = 0;
		@SuppressWarnings("unused")
		int kmNextMaintenance = 0;
		String dateNextMaintenance = null;
		String changes = "";
		String verifications = "";
		double estimatedCost = 0F;
		
		if (nextMaintenance != null)
		{
			// A single try block covers all the keys. A JSONException stops further parsing, but
			// the values read before it are kept and still displayed below.
			try
			{
				if (nextMaintenance.has("remaining_km"))
				{
					kmRemaining = nextMaintenance.getInt("remaining_km");
					
					// A negative remaining distance (the maintenance is overdue) is shown as 0.
					// This also caps the progress at 100.
					if (kmRemaining < 0)
					{
						kmRemaining = 0;
					}
				}
				
				if (nextMaintenance.has("expected_km"))
				{
					kmNextMaintenance = nextMaintenance.getInt("expected_km");
				}
				
				if (nextMaintenance.has("expected_date"))
				{
					dateNextMaintenance = nextMaintenance.getString("expected_date");
					
					// A JSON null read through getString arrives as the text "null", so it is
					// treated the same as a missing date.
					if (dateNextMaintenance.equals("null"))
					{
						dateNextMaintenance = null;
					}
				}
				
				if (nextMaintenance.has("changes_list"))
				{
					JSONArray changesList = nextMaintenance.getJSONArray("changes_list");
					
					int size = changesList.length();
					
					// Each entry's "title" becomes one line of the form "- title". For example,
					// two entries give "- A\n- B\n". An empty array leaves the text empty.
					for (int i = 0; i < size; i++)
					{
						changes += "- " + changesList.getJSONObject(i).getString("title") + "\n";
					}
				}
				
				if (nextMaintenance.has("verifications_list"))
				{
					JSONArray verificationsList = nextMaintenance.getJSONArray("verifications_list");
					
					int size = verificationsList.length();
					
					for (int i = 0; i < size; i++)
					{
						verifications += "- " + verificationsList.getJSONObject(i).getString("title") + "\n";
					}
				}
				
				if (nextMaintenance.has("expected_cost"))
				{
					estimatedCost = nextMaintenance.getDouble("expected_cost");
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		
			// percentage of the 10000 km interval already driven
			int progress = (int) ((double) (10000 - kmRemaining) / 10000 * 100);
			// The thresholds come from CarStatusFragment. Below the yellow threshold the screen is
			// yellow, below the tangerine threshold it is tangerine, and otherwise it is red.
			int state = CarStatusFragment.CAR_STATUS_STATE_YELLOW;
					
			if (progress < CarStatusFragment.CAR_STATUS_SEVERITY_YELLOW)
			{
				state = CarStatusFragment.CAR_STATUS_STATE_YELLOW;
				setScreenState(state);
			}
			else if (progress < CarStatusFragment.CAR_STATUS_SEVERITY_TANGERINE)
			{
				state = CarStatusFragment.CAR_STATUS_STATE_TANGERINE;
				setScreenState(state);
			}
			else
			{
				state = CarStatusFragment.CAR_STATUS_STATE_RED;
				setScreenState(state);
				
				// Only the red state replaces the main icon with the notification drawable. The
				// other states leave whatever icon is already set.
				mImIcon.setImageResource(R.drawable.callavex_v2_details_next_maintenance_notification);
			}
			
			mTvMileageLeftValue.setText(kmRemaining + "");
			
			mPbMileageLeft.setProgress(progress);
			
			// Today's date in the ISO form that DateUtils produces, used as the start of the day
			// count below.
			String today = DateUtils.toIsoFormatDate(System.currentTimeMillis());
			
			String endDate = dateNextMaintenance;
			
			// With no usable date, the "analyzing" text is shown. A date more than 180 days after
			// today shows the "far away" text. Any other date is shown in slashed form; for
			// example, a date 200 days away shows the "far away" text.
			if (dateNextMaintenance != null)
			{
				if (dateNextMaintenance.equals("null"))
				{
					mTvDateValue.setText(getString(R.string.next_maintenance_analyzing));
				}
				else if (DateUtils.getDayCount(today, endDate) > 180)
				{
					mTvDateValue.setText(getString(R.string.next_maintenance_far_away));
				}
				else
				{
					mTvDateValue.setText(DateUtils.getSlashedDate(dateNextMaintenance));
				}
			}
			else
			{
				mTvDateValue.setText(getString(R.string.next_maintenance_analyzing));
			}
			
			// Formats the cost with two decimals after the currency string; for example, 123.456
			// becomes "123.46". String.format uses the default locale, so the decimal separator
			// follows the device settings.
			mTvCostValue.setText(getString(R.string.unities_cypher) + " " + String.format("%.2f", estimatedCost));
			
			// Both texts end with a newline when at least one item was listed.
			mTvDescriptionChangesValue.setText(changes);
			mTvDescriptionVerificationsValue.setText(verifications);
		}
	}

	// 0 = normal (yellow), 1 = alert (tangerine), 2 = danger (red)
	private void setScreenState(int state)
	{
		switch (state)
		{
			case CarStatusFragment.CAR_STATUS_STATE_YELLOW:
			{
				mImHome
						.setImageResource(R.drawable.callavex_v2_details_ic_home_yellow);
				
				mImClose
						.setImageResource(R.drawable.callavex_v2_details_ic_close_yellow);

				mPbMileageLeft.setProgressDrawable(getResources().getDrawable(
						R.drawable.default_progress_bar_yellow));

				mTvEstimatesLabel.setTextColor(getResources().getColor(
						R.color.callavex_v2_default_yellow_dark));
				
				mImDateIcon
						.setImageResource(R.drawable.callavex_v2_details_ic_date_yellow);
				
				mTvDateLabel.setTextColor(getResources().getColor(
						R.color.callavex_v2_default_yellow_dark));
				mTvDateValue.setTextColor(getResources().getColor(
						R.color.callavex_v2_default_yellow_dark));

				
				mImCostIcon
						.setImageResource(R.drawable.callavex_v2_details_ic_cost_yellow);
				
				mTvCostLabel.setTextColor(getResources().getColor(
						R.color.callavex_v2_default_yellow_dark));
				mTvCostValue.setTextColor(getResources().getColor(
						R.color.callavex_v2_default_yellow_dark));
				
				mTvDescriptionLabel.setTextColor(getResources().getColor(
						R.color.callavex_v2_default_yellow_dark));
				
				mImDescriptionChangesIcon
						.setImageResource(R.drawable.callavex_v2_details_ic_next_maintenance_yellow);
				
				mTvDescriptionChangesLabel.setTextColor(getResources().getColor(
						R.color.callavex_v2_default_yellow_dark));

				// The arrows are reset to the "down" drawable of the new colour whenever the state
				// is applied.
				mImDescriptionChangesExpand
						.setImageResource(R.drawable.callavex_v2_details_ic_down_yellow);

				mImDescriptionVerificationsIcon
						.setImageResource(R.drawable.callavex_v2_details_ic_next_maintenance_yellow);
				
				mTvDescriptionVerificationsLabel.setTextColor(getResources().getColor(
						R.color.callavex_v2_default_yellow_dark));

				mImDescriptionVerificationsExpand
						.setImageResource(R.drawable.callavex_v2_details_ic_down_yellow);
				
				mBtMaintenanceDone
						.setBackground(getResources()
								.getDrawable(R.drawable.default_state_button_yellow));

				// Stored so that the header click handlers installed in initialize pick up the
				// colour of the current state.
				mExpandResourceDown = R.drawable.callavex_v2_details_ic_down_yellow;
				mExpandResourceUp = R.drawable.callavex_v2_details_ic_up_yellow;
				
				break;
			}
			// Same set of views as the yellow case, using the tangerine drawables and colour.
			case CarStatusFragment.CAR_STATUS_STATE_TANGERINE:
			{
				mImHome
						.setImageResource(R.drawable.callavex_v2_details_ic_home_tangerine);
				
				mImClose
						.setImageResource(R.drawable.callavex_v2_details_ic_close_tangerine);

				mPbMileageLeft.setProgressDrawable(getResources().getDrawable(
										R.drawable.default_progress_bar_tangerine));

				mTvEstimatesLabel.setTextColor(getResources().getColor(
						R.color.callavex_v2_default_tangerine_dark));
				
				mImDateIcon
						.setImageResource(R.drawable.callavex_v2_details_ic_date_tangerine);
				
				mTvDateLabel.setTextColor(getResources().getColor(
						R.color.callavex_v2_default_tangerine_dark));
				mTvDateValue.setTextColor(getResources().getColor(
						R.color.callavex_v2_default_tangerine_dark));

				
				mImCostIcon
						.setImageResource(R.drawable.callavex_v2_details_ic_cost_tangerine);
				
				mTvCostLabel.setTextColor(getResources().getColor(
						R.color.callavex_v2_default_tangerine_dark));
				mTvCostValue.setTextColor(getResources().getColor(
						R.color.callavex_v2_default_tangerine_dark));
				
				mTvDescriptionLabel.setTextColor(getResources().getColor(
						R.color.callavex_v2_default_tangerine_dark));
				
				mImDescriptionChangesIcon
						.setImageResource(R.drawable.callavex_v2_details_ic_next_maintenance_tangerine);
				
				mTvDescriptionChangesLabel.setTextColor(getResources().getColor(
						R.color.callavex_v2_default_tangerine_dark));

				mImDescriptionChangesExpand
						.setImageResource(R.drawable.callavex_v2_details_ic_down_tangerine);

				mImDescriptionVerificationsIcon
						.setImageResource(R.drawable.callavex_v2_details_ic_next_maintenance_tangerine);
				
				mTvDescriptionVerificationsLabel.setTextColor(getResources().getColor(
						R.color.callavex_v2_default_tangerine_dark));

				mImDescriptionVerificationsExpand
						.setImageResource(R.drawable.callavex_v2_details_ic_down_tangerine);
				
				mBtMaintenanceDone
						.setBackground(getResources()
								.getDrawable(R.drawable.default_state_button_tangerine));

				mExpandResourceDown = R.drawable.callavex_v2_details_ic_down_tangerine;
				mExpandResourceUp = R.drawable.callavex_v2_details_ic_up_tangerine;
				
				break;
			}
			// Same set of views again, using the red drawables and colour. The main icon for this
			// state is set by the caller.
			case CarStatusFragment.CAR_STATUS_STATE_RED:
			{
				mImHome
						.setImageResource(R.drawable.callavex_v2_details_ic_home_red);
				
				mImClose
						.setImageResource(R.drawable.callavex_v2_details_ic_close_red);

				mPbMileageLeft.setProgressDrawable(getResources().getDrawable(
										R.drawable.default_progress_bar_red));

				mTvEstimatesLabel.setTextColor(getResources().getColor(
						R.color.callavex_v2_default_red_dark));
				
				mImDateIcon
						.setImageResource(R.drawable.callavex_v2_details_ic_date_red);
				
				mTvDateLabel.setTextColor(getResources().getColor(
						R.color.callavex_v2_default_red_dark));
				mTvDateValue.setTextColor(getResources().getColor(
						R.color.callavex_v2_default_red_dark));

				
				mImCostIcon
						.setImageResource(R.drawable.callavex_v2_details_ic_cost_red);
				
				mTvCostLabel.setTextColor(getResources().getColor(
						R.color.callavex_v2_default_red_dark));
				mTvCostValue.setTextColor(getResources().getColor(
						R.color.callavex_v2_default_red_dark));
				
				mTvDescriptionLabel.setTextColor(getResources().getColor(
						R.color.callavex_v2_default_red_dark));
				
				mImDescriptionChangesIcon
						.setImageResource(R.drawable.callavex_v2_details_ic_next_maintenance_red);
				
				mTvDescriptionChangesLabel.setTextColor(getResources().getColor(
						R.color.callavex_v2_default_red_dark));

				mImDescriptionChangesExpand
						.setImageResource(R.drawable.callavex_v2_details_ic_down_red);

				mImDescriptionVerificationsIcon
						.setImageResource(R.drawable.callavex_v2_details_ic_next_maintenance_red);
				
				mTvDescriptionVerificationsLabel.setTextColor(getResources().getColor(
						R.color.callavex_v2_default_red_dark));

				mImDescriptionVerificationsExpand
						.setImageResource(R.drawable.callavex_v2_details_ic_down_red);
				
				mBtMaintenanceDone
						.setBackground(getResources()
								.getDrawable(R.drawable.default_state_button_red));

				mExpandResourceDown = R.drawable.callavex_v2_details_ic_down_red;
				mExpandResourceUp = R.drawable.callavex_v2_details_ic_up_red;
				
				break;
			}
		}
	}

	/**
	 * Must be implemented by the host activity. Each method is called once per click on the home
	 * image, the close image or the done button.
	 */
	public interface NextMaintenanceDetailsFragmentListener
	{
		public abstract void onNextMaintenanceDetailsClickHome();		
		public abstract void onNextMaintenanceDetailsClickClose();		
		public abstract void onNextMaintenanceDetailsClickDone();		
	}
}
