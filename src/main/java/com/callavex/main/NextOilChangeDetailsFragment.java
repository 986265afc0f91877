/*
 * Shows the details screen for the car's next oil change, built from a JSON record loaded through
 * InfoStorage, and reports clicks on its home, close and done controls to the host activity.
 * onAttach takes the activity as the listener, onCreateView inflates the layout, finds the views
 * and wires their handlers, and onResume fills them in again on every resume. Filling computes how
 * much of the change interval has been driven, picks a yellow, tangerine or red color scheme from
 * that percentage, and writes the remaining km, expected date and cost range. Views are only
 * recolored, never hidden; when no record is stored the layout keeps its own defaults.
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
import android.widget.SeekBar;

import com.callavex.datastorage.InfoStorage;
import com.callavex.ui.TypefaceButton;
import com.callavex.ui.TypefaceTextView;
import com.callavex.utils.DateUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class NextOilChangeDetailsFragment extends Fragment {
    /**
     * Application context captured in onCreateView and used by
     * populateNextOilChangeDetailsFragment to load storage; it is set before onResume runs, since
     * the view is created first.
     */
    private Context mContext;
    private Bundle mArguments;
    /**
     * Host activity cast in onAttach; the click handlers call it without a null check, so the
     * activity must implement the interface.
     */
    private NextOilChangeDetailsFragmentListener mNextOilChangeDetailsFragmentListener;
    private ImageView mImHome;
    private ImageView mImClose;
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
    private ImageView mImDescriptionChangesIcon;
    private TypefaceTextView mTvDescriptionChangesValue;
    private TypefaceButton mBtOilChangeDone;

    /**
     * Packs the page number and title into the arguments bundle under the keys someInt and
     * someTitle, the bundle that onCreate later keeps in mArguments.
     */
    public static NextOilChangeDetailsFragment newInstance(int page, String title) {
        NextOilChangeDetailsFragment fragment = new NextOilChangeDetailsFragment();
        Bundle args = new Bundle();
        args.putInt("someInt", page);
        args.putString("someTitle", title);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Callbacks the host activity implements so that navigation and the done action stay outside
     * this fragment.
     */
    public interface NextOilChangeDetailsFragmentListener {
        void onNextOilChangeDetailsClickHome();

        void onNextOilChangeDetailsClickClose();

        void onNextOilChangeDetailsClickDone();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // If the activity does not implement the interface, the cast throws, the stack trace
            // is printed and the listener stays null.
            mNextOilChangeDetailsFragmentListener = (NextOilChangeDetailsFragmentListener) activity;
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
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Taken here because populateNextOilChangeDetailsFragment runs from onResume, which comes
        // after this method.
        mContext = getActivity().getApplicationContext();

        // Inflating with attachToRoot false leaves adding the view to the container to the
        // fragment manager.
        View v = inflater.inflate(R.layout.fragment_details_next_oil_change, parent, false);

        mImHome = (ImageView) v.findViewById(R.id.nextOilChangeDetailsImHome);
        mImClose = (ImageView) v.findViewById(R.id.nextOilChangeDetailsImClose);
        mPbMileageLeft = (SeekBar) v.findViewById(R.id.nextOilChangeDetailsPbMileageLeft);
        mImIcon = (ImageView) v.findViewById(R.id.nextOilChangeDetailsImIcon);
        mTvMileageLeftValue = (TypefaceTextView) v.findViewById(R.id.nextOilChangeDetailsTvMileageLeft);
        mTvMileageLeftUnit = (TypefaceTextView) v.findViewById(R.id.nextOilChangeDetailsTvMileageLeftUnit);
        mTvEstimatesLabel = (TypefaceTextView) v.findViewById(R.id.nextOilChangeDetailsTvEstimatesLabel);
        mImDateIcon = (ImageView) v.findViewById(R.id.nextOilChangeDetailsImDateIcon);
        mTvDateLabel = (TypefaceTextView) v.findViewById(R.id.nextOilChangeDetailsTvDateLabel);
        mTvDateValue = (TypefaceTextView) v.findViewById(R.id.nextOilChangeDetailsTvDateValue);
        mImCostIcon = (ImageView) v.findViewById(R.id.nextOilChangeDetailsImCostIcon);
        mTvCostLabel = (TypefaceTextView) v.findViewById(R.id.nextOilChangeDetailsTvCostLabel);
        mTvCostValue = (TypefaceTextView) v.findViewById(R.id.nextOilChangeDetailsTvCostValue);
        mTvDescriptionLabel = (TypefaceTextView) v.findViewById(R.id.nextOilChangeDetailsTvDescriptionLabel);
        mImDescriptionChangesIcon = (ImageView) v.findViewById(R.id.nextOilChangeDetailsImChangesIcon);
        mTvDescriptionChangesValue = (TypefaceTextView) v.findViewById(R.id.nextOilChangeDetailsTvChangesValue);
        mBtOilChangeDone = (TypefaceButton) v.findViewById(R.id.nextOilChangeDetailsBtOilChangeDone);

        // Must run after all the lookups above, because it attaches listeners to the fields they
        // fill.
        initialize();

        return v;
    }

    /**
     * Registers the touch blocker and the three click handlers that forward to the listener.
     */
    public void initialize() {

        // Consume all touches so the bar only displays progress and can't be dragged
        mPbMileageLeft.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true marks every event as handled, so the SeekBar never moves its
                // thumb or changes progress.
                return true;
            }
        });

        mImClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNextOilChangeDetailsFragmentListener.onNextOilChangeDetailsClickClose();
            }
        });

        mImHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNextOilChangeDetailsFragmentListener.onNextOilChangeDetailsClickHome();
            }
        });

        mBtOilChangeDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNextOilChangeDetailsFragmentListener.onNextOilChangeDetailsClickDone();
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

        // Reloading on every resume shows stored changes made while this screen was in the
        // background.
        populateNextOilChangeDetailsFragment();
    }

    /**
     * Reads the stored next-oil-change record into locals with defaults, derives the progress
     * percentage and color state, then writes the text and progress views; a null record leaves
     * the views untouched.
     */
    private void populateNextOilChangeDetailsFragment() {
        JSONObject nextOilChange = InfoStorage.loadCarStatusNextOilChange(mContext);
        if (nextOilChange != null) {

            // Defaults used when a key is missing or the JSON read throws: 0 km remaining, no
            // date, 0.00 costs and a 5000 km interval.
            int remainingKm = 0;
            int expectedKm = 0;
            String expectedDate = null;
            String expectedDateSlashed;
            double minValue = 0;
            double maxValue = 0;
            int lastChangeKm;
            // Replaced only when last_change_km is present, as expected_km minus last_change_km;
            // if expected_km is missing then, it stays 0 and the interval comes out negative.
            int totalKm = 5000;
            // Keys are read in order inside one try, so a value of the wrong type stops the reads
            // there: fields read earlier keep their values and the rest keep their defaults.
            try {
                if (nextOilChange.has("remaining_km")) {
                    remainingKm = nextOilChange.getInt("remaining_km");
                    // Clamping to 0 keeps driven km at most the interval, so with a positive
                    // interval progress tops out at 100.
                    if (remainingKm < 0) {
                        remainingKm = 0;
                    }
                }
                if (nextOilChange.has("expected_km")) {
                    expectedKm = nextOilChange.getInt("expected_km");
                }
                if (nextOilChange.has("expected_date")) {
                    expectedDate = nextOilChange.getString("expected_date");
                }
                if (nextOilChange.has("expected_cost_min")) {
                    minValue = nextOilChange.getDouble("expected_cost_min");
                }
                if (nextOilChange.has("expected_cost_max")) {
                    maxValue = nextOilChange.getDouble("expected_cost_max");
                }
                if (nextOilChange.has("last_change_km")) {
                    lastChangeKm = nextOilChange.getInt("last_change_km");
                    // For example expected_km 12000 and last_change_km 10000 give a 2000 km
                    // interval.
                    totalKm = expectedKm - lastChangeKm;
                }
            } catch (JSONException e) {
                // ignore
            }

            // Percentage of the change interval already driven
            int progress = (int) (((double) (totalKm - remainingKm) / totalKm) * 100);
            // Under 80 percent is yellow, 80 to 97 is tangerine, and 98 or more is red. For
            // example, 4000 of 5000 km driven gives 80, which is tangerine.
            if (progress < CarStatusFragment.CAR_STATUS_SEVERITY_YELLOW) {
                setScreenState(CarStatusFragment.CAR_STATUS_STATE_YELLOW);
            } else if (progress < CarStatusFragment.CAR_STATUS_SEVERITY_TANGERINE) {
                setScreenState(CarStatusFragment.CAR_STATUS_STATE_TANGERINE);
            } else {
                setScreenState(CarStatusFragment.CAR_STATUS_STATE_RED);
                // Only the red state swaps the main icon; the yellow and tangerine branches leave
                // it as it was.
                mImIcon.setImageResource(R.drawable.callavex_v2_details_next_maintenance_notification);
            }

            // Concatenating with an empty string turns the int into its decimal text.
            mTvMileageLeftValue.setText(remainingKm + "");
            mPbMileageLeft.setProgress(progress);

            // Today's date in the format DateUtils uses, so both dates passed to getDayCount share
            // that format.
            String currentDate = DateUtils.toIsoFormatDate(System.currentTimeMillis());
            if (expectedDate != null) {
                // A JSON null read with getString comes back as the text null, so this check and
                // the missing-key branch below both show the analyzing message.
                if (!expectedDate.equals("null")) {
                    // A count above 180 shows the far-away message instead of a specific date;
                    // otherwise the date is shown converted by getSlashedDate.
                    if (DateUtils.getDayCount(currentDate, expectedDate) > 180) {
                        mTvDateValue.setText(getString(R.string.next_oil_change_far_away));
                    } else {
                        expectedDateSlashed = DateUtils.getSlashedDate(expectedDate);
                        mTvDateValue.setText(expectedDateSlashed);
                    }
                } else {
                    mTvDateValue.setText(getString(R.string.next_oil_change_analyzing));
                }
            } else {
                mTvDateValue.setText(getString(R.string.next_oil_change_analyzing));
            }

            // Both bounds get the currency prefix and two decimals, for example 49.5 and 80 become
            // the prefix, 49.50, a dash, the prefix and 80.00. String.format without a locale uses
            // the device default, so the decimal separator follows it, and missing bounds show as
            // 0.00.
            mTvCostValue.setText(getString(R.string.unities_cypher) + String.format("%.2f", minValue) + " - " + getString(R.string.unities_cypher) + String.format("%.2f", maxValue));
        }
    }

    @SuppressWarnings("deprecation")
    private void setScreenState(int state) {
        switch (state) {
            case CarStatusFragment.CAR_STATUS_STATE_YELLOW:
                mImHome.setImageResource(R.drawable.callavex_v2_details_ic_home_yellow);
                mImClose.setImageResource(R.drawable.callavex_v2_details_ic_close_yellow);
                // The Resources getDrawable and getColor forms without a theme argument are the
                // deprecated ones that the annotation above silences.
                mPbMileageLeft.setProgressDrawable(getResources().getDrawable(R.drawable.default_progress_bar_yellow));
                mTvEstimatesLabel.setTextColor(getResources().getColor(R.color.callavex_v2_default_yellow_dark));
                mImDateIcon.setImageResource(R.drawable.callavex_v2_details_ic_date_yellow);
                mTvDateLabel.setTextColor(getResources().getColor(R.color.callavex_v2_default_yellow_dark));
                mTvDateValue.setTextColor(getResources().getColor(R.color.callavex_v2_default_yellow_dark));
                mImCostIcon.setImageResource(R.drawable.callavex_v2_details_ic_cost_yellow);
                mTvCostLabel.setTextColor(getResources().getColor(R.color.callavex_v2_default_yellow_dark));
                mTvCostValue.setTextColor(getResources().getColor(R.color.callavex_v2_default_yellow_dark));
                mTvDescriptionLabel.setTextColor(getResources().getColor(R.color.callavex_v2_default_yellow_dark));
                mImDescriptionChangesIcon.setImageResource(R.drawable.callavex_v2_details_ic_next_maintenance_yellow);
                mBtOilChangeDone.setBackground(getResources().getDrawable(R.drawable.default_state_button_yellow));
                break;
            case CarStatusFragment.CAR_STATUS_STATE_TANGERINE:
                mImHome.setImageResource(R.drawable.callavex_v2_details_ic_home_tangerine);
                mImClose.setImageResource(R.drawable.callavex_v2_details_ic_close_tangerine);
                mPbMileageLeft.setProgressDrawable(getResources().getDrawable(R.drawable.default_progress_bar_tangerine));
                mTvEstimatesLabel.setTextColor(getResources().getColor(R.color.callavex_v2_default_tangerine_dark));
                mImDateIcon.setImageResource(R.drawable.callavex_v2_details_ic_date_tangerine);
                mTvDateLabel.setTextColor(getResources().getColor(R.color.callavex_v2_default_tangerine_dark));
                mTvDateValue.setTextColor(getResources().getColor(R.color.callavex_v2_default_tangerine_dark));
                mImCostIcon.setImageResource(R.drawable.callavex_v2_details_ic_cost_tangerine);
                mTvCostLabel.setTextColor(getResources().getColor(R.color.callavex_v2_default_tangerine_dark));
                mTvCostValue.setTextColor(getResources().getColor(R.color.callavex_v2_default_tangerine_dark));
                mTvDescriptionLabel.setTextColor(getResources().getColor(R.color.callavex_v2_default_tangerine_dark));
                mImDescriptionChangesIcon.setImageResource(R.drawable.callavex_v2_details_ic_next_maintenance_tangerine);
                mBtOilChangeDone.setBackground(getResources().getDrawable(R.drawable.default_state_button_tangerine));
                break;
            case CarStatusFragment.CAR_STATUS_STATE_RED:
                mImHome.setImageResource(R.drawable.callavex_v2_details_ic_home_red);
                mImClose.setImageResource(R.drawable.callavex_v2_details_ic_close_red);
                mPbMileageLeft.setProgressDrawable(getResources().getDrawable(R.drawable.default_progress_bar_red));
                mTvEstimatesLabel.setTextColor(getResources().getColor(R.color.callavex_v2_default_red_dark));
                mImDateIcon.setImageResource(R.drawable.callavex_v2_details_ic_date_red);
                mTvDateLabel.setTextColor(getResources().getColor(R.color.callavex_v2_default_red_dark));
                mTvDateValue.setTextColor(getResources().getColor(R.color.callavex_v2_default_red_dark));
                mImCostIcon.setImageResource(R.drawable.callavex_v2_details_ic_cost_red);
                mTvCostLabel.setTextColor(getResources().getColor(R.color.callavex_v2_default_red_dark));
                mTvCostValue.setTextColor(getResources().getColor(R.color.callavex_v2_default_red_dark));
                mTvDescriptionLabel.setTextColor(getResources().getColor(R.color.callavex_v2_default_red_dark));
                mImDescriptionChangesIcon.setImageResource(R.drawable.callavex_v2_details_ic_next_maintenance_red);
                mBtOilChangeDone.setBackground(getResources().getDrawable(R.drawable.default_state_button_red));
                break;
            default:
                // do nothing
        }
    }
}
