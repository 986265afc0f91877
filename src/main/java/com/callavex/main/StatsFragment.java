/*
 * Shows driving statistics for one day at a time, drawn from two sources that InfoStorage loads:
 * the current day and a stored array of previous days. On every resume, getListOfDayStats merges
 * them into mDaysStatsArray, and parseDayStats fills the cards from the entry at mDatePosition.
 * The two arrow images move mDatePosition through that list and re-render the day each time.
 * Tapping any card sends the shown day's date and its position to the host activity through
 * StatsFragmentListener, which onAttach casts from the activity. onCreate reads the start
 * position, onCreateView binds the views and installs listeners, and onResume fills them, in that
 * order.
 */
package com.callavex.main;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.callavex.datastorage.InfoStorage;
import com.callavex.ui.AnimationManagement;
import com.callavex.ui.TypefaceTextView;
import com.callavex.utils.DateUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatsFragment extends Fragment
{
    /*************************************************************************************/
    /* UI Fields                                                                         */
    /*************************************************************************************/
    private AnimationManagement mAnimationManager;

    // Layouts regarding the summary stats
    private RelativeLayout mLyStatsMain;
    private LinearLayout mLyStatsDayCards;
    /**
     * Shown instead of the day cards when the selected day has a count_trips of zero or could not
     * be read.
     */
    private RelativeLayout mLyStatsDayCardsNoData;
    /**
     * Replaces mLyStatsMain when nothing is stored or the merged list of days ends up empty.
     */
    private RelativeLayout mLySummaryNoData;
    /**
     * Steps to the next higher index (mDatePosition + 1) and is hidden once the last index is
     * shown.
     */
    private ImageView mImDateSelectorLeft;
    /**
     * Steps to the next lower index (mDatePosition - 1) and is hidden at index 0.
     */
    private ImageView mImDateSelectorRight;
    private TypefaceTextView mTvDateDayOfWeek;
    private TypefaceTextView mTvDateComplete;

    private RelativeLayout mLyKm;
    private TypefaceTextView mTvKmValue;
    private TypefaceTextView mTvKmValueMean;

    private RelativeLayout mLyAverageSpeed;
    private TypefaceTextView mTvAverageSpeedValue;
    private TypefaceTextView mTvAverageSpeedValueMean;

    private RelativeLayout mLyDrivingTime;
    private TypefaceTextView mTvDrivingTimeHoursValue;
    /**
     * Together with the hours value, hidden when the driving time is under one hour.
     */
    private TypefaceTextView mTvDrivingTimeHoursUnity;
    private TypefaceTextView mTvDrivingTimeMinutesValue;
    private TypefaceTextView mTvDrivingTimeValueMean;

    private RelativeLayout mLyFuelConsumption;
    private TypefaceTextView mTvFuelConsumptionValue;
    private TypefaceTextView mTvFuelConsumptionValueMean;

    private RelativeLayout mLyFuelCosts;
    private TypefaceTextView mTvFuelCostsValue;
    /**
     * Holds the comma, the two cent digits and the currency sign that follow the whole part of the
     * cost.
     */
    private TypefaceTextView mTvFuelCostsUnity;
    private TypefaceTextView mTvFuelCostsValuePerLiter;
    private TypefaceTextView mTvFuelCostsValueMean;

    private RelativeLayout mLyIdleTime;
    private TypefaceTextView mTvIdleTimePercentValue;
    private TypefaceTextView mTvIdleTimePercentValueMean;

    /*************************************************************************************/
    /* Other Fields                                                                      */
    /*************************************************************************************/
    private Context mContext;
    /**
     * Each entry holds one day under the key "day". Index 0 is the current day when it is newer
     * than the first stored day, and the first stored day otherwise. The list is rebuilt on every
     * populateStatsFragment.
     */
    private ArrayList<JSONObject> mDaysStatsArray;
    /**
     * Index into mDaysStatsArray of the day shown. The arrow listeners keep it within 0..size-1 by
     * undoing any step that would leave that range.
     */
    private int mDatePosition;
    private Bundle mArguments;
    /**
     * Date string of the day parseDayStats last read, passed to the listener when a card is
     * tapped. It stays null until a day has been read.
     */
    private String mCurrentTripsDate;
    //Container Activity must implement this interface
    private StatsFragmentListener mStatsFragmentListener;

    public interface StatsFragmentListener
    {
        /**
         * Receives the date of the day on screen and its index in mDaysStatsArray.
         */
        public void onStatsClickTripsDetails(String currentTripsDate, int datePos);
    }

    /**
     * New instance. One can set arguments.
     * 
     * @param int sectionNumber
     * @param String text
     * @return StatsFragment
     */
    public static StatsFragment newInstance(int sectionNumber, String text)
    {
        StatsFragment summary = new StatsFragment();
        Bundle bundle = new Bundle();
        // These keys differ from the one onCreate reads. Bundle.getInt returns 0 for a missing
        // key, so a fragment made here starts at position 0.
        bundle.putInt("someInt", sectionNumber);
        bundle.putString("someTitle", text);
        summary.setArguments(bundle);
        return summary;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // If the activity does not implement the interface, the exception is only printed and
            // mStatsFragmentListener stays null.
            mStatsFragmentListener = (StatsFragmentListener) activity;

        } catch (ClassCastException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mArguments = getArguments();
        // Arguments must have been set before this runs. A missing key yields 0, and a value of -1
        // is mapped to 0 later in initialize.
        mDatePosition = mArguments.getInt("TRIP_DETAILS_DATE_POSITION");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // The application context is used here only for the InfoStorage loads.
        mContext = getActivity().getApplicationContext();

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_main_stats, container, false);

        // Summary Layouts
        mLyStatsMain = (RelativeLayout) v.findViewById(R.id.summaryLyMain);
        mLyStatsDayCards = (LinearLayout) v.findViewById(R.id.summaryLyDayCards);
        mLyStatsDayCardsNoData = (RelativeLayout) v.findViewById(R.id.summaryLyDayCardsNoData);
        mLySummaryNoData = (RelativeLayout) v.findViewById(R.id.summaryLyNoData);
        mImDateSelectorLeft = (ImageView) v.findViewById(R.id.summaryImDateSelectorLeft);
        mImDateSelectorRight = (ImageView) v.findViewById(R.id.summaryImDateSelectorRight);
        mTvDateDayOfWeek = (TypefaceTextView) v.findViewById(R.id.summaryTvDateDayOfWeek);
        mTvDateComplete = (TypefaceTextView) v.findViewById(R.id.summaryTvDateComplete);
        mLyKm = (RelativeLayout) v.findViewById(R.id.summaryLyKm);
        mTvKmValue = (TypefaceTextView) v.findViewById(R.id.summaryTvKmValue);
        mTvKmValueMean = (TypefaceTextView) v.findViewById(R.id.summaryTvKmMean);
        mLyAverageSpeed = (RelativeLayout) v.findViewById(R.id.summaryLyAverageSpeed);
        mTvAverageSpeedValue = (TypefaceTextView) v.findViewById(R.id.summaryTvAverageSpeedValue);
        mTvAverageSpeedValueMean = (TypefaceTextView) v.findViewById(R.id.summaryTvAverageSpeedMean);
        mLyDrivingTime = (RelativeLayout) v.findViewById(R.id.summaryLyDrivingTimeHours);
        mTvDrivingTimeHoursValue = (TypefaceTextView) v.findViewById(R.id.summaryTvDrivingTimeHoursValue);
        mTvDrivingTimeHoursUnity = (TypefaceTextView) v.findViewById(R.id.summaryTvDrivingTimeHoursUnity);
        mTvDrivingTimeMinutesValue = (TypefaceTextView) v.findViewById(R.id.summaryTvDrivingTimeMinutesValue);
        mTvDrivingTimeValueMean = (TypefaceTextView) v.findViewById(R.id.summaryTvDrivingTimeMean);

        mLyFuelConsumption = (RelativeLayout) v.findViewById(R.id.summaryLyFuelConsumption);
        mTvFuelConsumptionValue = (TypefaceTextView) v.findViewById(R.id.summaryTvFuelConsumptionValue);
        mTvFuelConsumptionValueMean = (TypefaceTextView) v.findViewById(R.id.summaryTvFuelConsumptionMean);
        mLyFuelCosts = (RelativeLayout) v.findViewById(R.id.summaryLyFuelCosts);
        mTvFuelCostsValue = (TypefaceTextView) v.findViewById(R.id.summaryTvFuelCostsValue);
        mTvFuelCostsUnity = (TypefaceTextView) v.findViewById(R.id.summaryTvFuelCostsUnity);
        mTvFuelCostsValuePerLiter = (TypefaceTextView) v.findViewById(R.id.summaryTvFuelCostsValuePerLiter);
        mTvFuelCostsValueMean = (TypefaceTextView) v.findViewById(R.id.summaryTvFuelCostsMean);
        mLyIdleTime = (RelativeLayout) v.findViewById(R.id.summaryLyIdleTimePercent);
        mTvIdleTimePercentValue = (TypefaceTextView) v.findViewById(R.id.summaryTvIdleTimePercentValue);
        mTvIdleTimePercentValueMean = (TypefaceTextView) v.findViewById(R.id.summaryTvIdleTimePercentMean);

        // Must run after every view above is bound, because it installs listeners on them.
        initialize();

        return v;
    }

    private void initialize()
    {

        // A position of -1 is treated as the first entry in the list.
        if (mDatePosition == -1)
        {
            mDatePosition = 0;
        }

        mImDateSelectorLeft.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                boolean isRecent = false;

                // Computed on each click because populateStatsFragment may have rebuilt the list
                // since the last click.
                int lastDatePosition = mDaysStatsArray.size() - 1;
                mDatePosition++;
                // Example with three days at position 1: the position becomes 2, which is not
                // above 2, so day 2 is shown; since 3 > 2, this arrow is then hidden.
                if (mDatePosition <= lastDatePosition)
                {
                    mImDateSelectorRight.setVisibility(View.VISIBLE);
                    if (0 == mDatePosition)
                        isRecent = true;
                    parseDayStats(mDaysStatsArray.get(mDatePosition), isRecent);
                    if (mDatePosition + 1 > lastDatePosition)
                    {
                        mImDateSelectorLeft.setVisibility(View.INVISIBLE);
                    }
                } else
                {
                    // No older day: the arrow goes and the newest day stays without a newer one.
                    mDatePosition--;
                    mImDateSelectorLeft.setVisibility(View.INVISIBLE);
                }
            }
        });

        // Moves toward index 0, so after any step an older day exists and the left arrow is shown
        // again.
        mImDateSelectorRight.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                boolean isRecent = false;
                mImDateSelectorLeft.setVisibility(View.VISIBLE);
                mDatePosition--;
                // Example at position 1: the position becomes 0, that day is rendered, and because
                // -1 < 0 this arrow is hidden.
                if (mDatePosition >= 0)
                {
                    if (0 == mDatePosition)
                        isRecent = true;
                    parseDayStats(mDaysStatsArray.get(mDatePosition), isRecent);
                    if (mDatePosition - 1 < 0)
                    {
                        mImDateSelectorRight.setVisibility(View.INVISIBLE);
                    }
                } else
                {
                    // Undoes the step so the position never goes below 0.
                    mDatePosition++;
                }
            }
        });
        
        // All six cards share one listener, so a tap on any of them opens the details for the same
        // day.
        mLyKm.setOnClickListener(goToDetailsListener);
        mLyAverageSpeed.setOnClickListener(goToDetailsListener);
        mLyDrivingTime.setOnClickListener(goToDetailsListener);
        mLyFuelConsumption.setOnClickListener(goToDetailsListener);
        mLyFuelCosts.setOnClickListener(goToDetailsListener);
        mLyIdleTime.setOnClickListener(goToDetailsListener);
    }
    
    private View.OnClickListener goToDetailsListener = new View.OnClickListener() 
    {
        @Override
        public void onClick(View v)
        {
            // Sends the date parseDayStats last stored together with the current index.
            mStatsFragmentListener.onStatsClickTripsDetails(mCurrentTripsDate, mDatePosition);
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Rebuilding on every resume picks up days that were stored while the fragment was paused.
        populateStatsFragment();
    }

    public void populateStatsFragment()
    {
        // Index 0 has no newer day, so the right arrow is hidden.
        if (mDatePosition == 0)
        {
            mImDateSelectorRight.setVisibility(View.INVISIBLE);
        }
        /* This is the current driving day stats */
        JSONObject daysStats = InfoStorage.loadDailyStats(mContext);

        /* These are the stats of the previous days */
        JSONObject daysArrayStats = InfoStorage.loadLastDaysStats(mContext);
        // Only when both sources are absent is the whole summary replaced by the no-data layout.
        if (daysStats == null && daysArrayStats == null)
        {
            mLyStatsMain.setVisibility(View.GONE);
            mLySummaryNoData.setVisibility(View.VISIBLE);
        } else
        {
            /* Setting up stats of the selected day on layout */
            getListOfDayStats();
            // Stored days without a readable day, and no current day, leave the list empty.
            boolean hasDays = !mDaysStatsArray.isEmpty();
            mLyStatsMain.setVisibility(hasDays ? View.VISIBLE : View.GONE);
            mLySummaryNoData.setVisibility(hasDays ? View.GONE : View.VISIBLE);
            // mDatePosition keeps its value from earlier navigation or from the arguments, so the
            // same index is shown again after a resume.
            if (hasDays)
                parseDayStats(mDaysStatsArray.get(mDatePosition), true);

        }
    }

    public void getListOfDayStats()
    {
        // Both sources are loaded again here, independently of the loads in populateStatsFragment.
        JSONObject daysArrayStats = InfoStorage.loadLastDaysStats(mContext);
        JSONObject daysStats = InfoStorage.loadDailyStats(mContext);

        /* Stats of each previous day */
        JSONArray daysArrayStatsArray;

        // A fresh list on each call keeps repeated resumes from piling up duplicate days.
        mDaysStatsArray = new ArrayList<JSONObject>();
        if (daysArrayStats != null)
        {
            try
            {
                // If "days" is missing this throws before the loop runs, so the list stays empty
                // and the current day is not added either.
                daysArrayStatsArray = daysArrayStats.getJSONArray("days");

                for (int i = 0; i < daysArrayStatsArray.length(); ++i)
                {
                    // The wrapping gives stored days the same {"day": {...}} shape as the daily
                    // stats object, which is read with getJSONObject("day").
                    JSONObject item = new JSONObject();
                    item.put("day", daysArrayStatsArray.getJSONObject(i));
                    mDaysStatsArray.add(item);
                }

                if (daysStats != null)
                {
                    String newDaysStatsDate = daysStats.getJSONObject("day").getString("date");
                    if (mDaysStatsArray.size() > 0)
                    {
                        String lastDaysStatsDate = mDaysStatsArray.get(0).getJSONObject("day").getString("date");

                        // The current day is prepended only when DateUtils.isFirstDateGreater
                        // reports its date as later than the first stored day's date. Otherwise
                        // the stored day at index 0 stands in for it.
                        if (DateUtils.isFirstDateGreater(newDaysStatsDate, lastDaysStatsDate))
                        {
                            mDaysStatsArray.add(0, daysStats);
                        }
                    }
                    else
                    {
                        // When the stored array is empty, the current day becomes the only entry.
                        mDaysStatsArray.add(0, daysStats);
                    }
                }
            } catch (JSONException e)
            {
                // A JSON failure partway through leaves the days that were already added in the
                // list.
                e.printStackTrace();
            } catch (IndexOutOfBoundsException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            try
            {
                // If daysStats is null, the list gets a null entry. parseDayStats then catches the
                // NullPointerException and shows the no-trips layout.
                mDaysStatsArray.add(0, daysStats);
            } catch (IndexOutOfBoundsException e)
            {
                e.printStackTrace();
            }
            
        }

    }

    public void parseDayStats(JSONObject daysStats, boolean isRecent)
    {
        // Stays 0 if reading fails, which sends control to the no-trips branch below.
        int countTrips = 0;
        try
        {
            countTrips = daysStats.getJSONObject("day").getInt("count_trips");
            String dateValue = daysStats.getJSONObject("day").getString("date");
            // Stored before the date calls below, so it is updated even if one of them throws.
            mCurrentTripsDate = dateValue;

            int day = DateUtils.getDayFromIsoDate(dateValue);
            int month = DateUtils.getMonthFromIsoDate(dateValue);
            int year = DateUtils.getYearFromIsoDate(dateValue);

            mTvDateDayOfWeek.setText(DateUtils.getDayOfWeek(dateValue, true, true, getResources()));
            // The date is shown in day/month/year order.
            mTvDateComplete.setText(DateUtils.parseUnitaryNumber(day) + "/" + DateUtils.parseUnitaryNumber(month) + "/" + year);

        } catch (JSONException e)
        {
            e.printStackTrace();
        } catch (NullPointerException e)
        {
            e.printStackTrace();
        }

        if (countTrips > 0)
        {
            // day has trips: show the stats cards
            mLyStatsDayCards.setVisibility(View.VISIBLE);
            mLyStatsDayCardsNoData.setVisibility(View.GONE);

            try
            {
                JSONObject daysStatsInner = daysStats.getJSONObject("day");

                // A missing key leaves the view with the text it last held, which may come from
                // another day.
                if (daysStatsInner.has("km"))
                {
                    // Rounded to the nearest whole kilometre: 12.5 becomes 13.
                    long kmValue = Math.round(daysStatsInner.getDouble("km"));
                    mTvKmValue.setText("" + kmValue);
                }

                if (daysStatsInner.has("average_speed"))
                {
                    int averageSpeedValue = daysStatsInner.getInt("average_speed");
                    mTvAverageSpeedValue.setText("" + averageSpeedValue);
                }

                if (daysStatsInner.has("time_driving"))
                {
                    double drivingTimeValue = daysStatsInner.getInt("time_driving");
                    // time_driving is in seconds. For 5400 s: hours = 1, and (5400 % 3600) / 60 = 30
                    // minutes. The hour views are hidden below one hour.
                    int duration = (int) drivingTimeValue / 3600;
                    int minutes = ((int) drivingTimeValue % 3600) / 60;

                    if (duration > 0)
                    {
                        mTvDrivingTimeHoursValue.setVisibility(View.VISIBLE);
                        mTvDrivingTimeHoursUnity.setVisibility(View.VISIBLE);
                    } else
                    {
                        mTvDrivingTimeHoursValue.setVisibility(View.GONE);
                        mTvDrivingTimeHoursUnity.setVisibility(View.GONE);
                    }
                    mTvDrivingTimeHoursValue.setText("" + duration);
                    mTvDrivingTimeMinutesValue.setText("" + minutes);
                }

                if (daysStatsInner.has("fuel"))
                {
                    double fuelValue = daysStatsInner.getDouble("fuel");
                    // "%.1f" formats with the default locale: 6.84 becomes "6.8", with that
                    // locale's decimal separator.
                    mTvFuelConsumptionValue.setText("" + String.format("%.1f", fuelValue));
                }

                if (daysStatsInner.has("fuel_costs"))
                {
                    double fuelCostsValue = daysStatsInner.getDouble("fuel_costs");
                    // fuel_price must be present whenever fuel_costs is. Otherwise getDouble
                    // throws, and every field after this one is skipped.
                    double fuelCostsValuePerLiter = daysStatsInner.getDouble("fuel_price");
                    // The cost is rounded to whole cents and split into units and cents. 12.344
                    // becomes "12" and ",34  R$", and 3.05 gets a leading zero: ",05  R$".
                    long fuelCostsCents = Math.round(fuelCostsValue * 100);
                    int fuelCostsInteger = (int) (fuelCostsCents / 100);
                    int fuelCostsPlaces = (int) (fuelCostsCents % 100);
                    String doublePlaces;
                    if (fuelCostsPlaces < 10)
                    {
                        doublePlaces = "0" + fuelCostsPlaces;
                    } else
                    {
                        doublePlaces = "" + fuelCostsPlaces;
                    }

                    mTvFuelCostsValue.setText("" + fuelCostsInteger);
                    mTvFuelCostsUnity.setText("," + doublePlaces + "  R$");
                    mTvFuelCostsValuePerLiter.setText("R$/L " + String.format("%.2f", fuelCostsValuePerLiter));
                } else
                {
                    // Without fuel_costs, the cost and the price per litre fall back to zero
                    // placeholders.
                    mTvFuelCostsValue.setText("0");
                    mTvFuelCostsUnity.setText(",0R$");
                    mTvFuelCostsValuePerLiter.setText("R$/L " + String.format("%.2f", 0.0000));
                }

                if (daysStatsInner.has("stopped_percentage"))
                {
                    double idleTimePercentValue = daysStatsInner.getDouble("stopped_percentage");
                    // The stored value is a fraction, and the cast truncates it: 0.257 becomes 25.
                    mTvIdleTimePercentValue.setText("" + (int) (idleTimePercentValue * 100));
                }

                if (daysStatsInner.has("km_mean"))
                {
                    // Example: 12.6 becomes 13. Each mean below is written only when it is above
                    // zero; otherwise the view keeps its earlier text.
                    long kmValueMean = Math.round(daysStatsInner.getDouble("km_mean"));
                    String kmMean = getString(R.string.stats_my_mean) + kmValueMean + getString(R.string.unities_kilometers);
                    if (kmValueMean > 0)
                        mTvKmValueMean.setText(kmMean);
                }

                if (daysStatsInner.has("average_speed_mean"))
                {
                    int averageSpeedValueMean = daysStatsInner.getInt("average_speed_mean");
                    String averageSpeedMean = getString(R.string.stats_my_mean) + averageSpeedValueMean + getString(R.string.unities_speed);
                    if (averageSpeedValueMean > 0)
                        mTvAverageSpeedValueMean.setText(averageSpeedMean);
                }

                if (daysStatsInner.has("time_driving_mean"))
                {
                    double drivingTimeValueMeanInt = daysStatsInner.getInt("time_driving_mean");
                    // Split as for time_driving: 3720 s gives "1H 2MIN", and 1500 s gives "25MIN".
                    int durationMean = (int) drivingTimeValueMeanInt / 3600;
                    int minutesMean = ((int) drivingTimeValueMeanInt % 3600) / 60;
                    String drivingTimeMean = getString(R.string.stats_my_mean);
                    if (durationMean > 0)
                    {
                        drivingTimeMean += (durationMean + "H " + minutesMean + "MIN");
                    } else
                    {
                        drivingTimeMean += (minutesMean + "MIN");
                    }
                    if (drivingTimeValueMeanInt > 0.0)
                        mTvDrivingTimeValueMean.setText(drivingTimeMean);
                }

                if (daysStatsInner.has("fuel_mean"))
                {
                    double fuelValueMean = daysStatsInner.getDouble("fuel_mean");
                    String fuelMean = getString(R.string.stats_my_mean) + String.format("%.1f", fuelValueMean) + getString(R.string.unities_consumption);
                    if (fuelValueMean > 0.0)
                        mTvFuelConsumptionValueMean.setText(fuelMean);
                }

                if (daysStatsInner.has("fuel_costs_mean"))
                {
                    double fuelCostsValueMean = daysStatsInner.getDouble("fuel_costs_mean");
                    // Two decimals: 45.5 becomes "45.50".
                    String fuelCostsMean = getString(R.string.stats_my_mean) + "R$ " + String.format("%.2f", fuelCostsValueMean);
                    if (fuelCostsValueMean > 0.0)
                        mTvFuelCostsValueMean.setText(fuelCostsMean);
                }

                if (daysStatsInner.has("stopped_percentage_mean"))
                {
                    // The cast truncates: 0.129 becomes 12, and anything below 0.01 becomes 0, so
                    // no mean text is set.
                    int idleTimePercentValueMean = (int) (daysStatsInner.getDouble("stopped_percentage_mean") * 100);
                    String idleTimePercentMean = getString(R.string.stats_my_mean) + idleTimePercentValueMean + "%";
                    if (idleTimePercentValueMean > 0)
                        mTvIdleTimePercentValueMean.setText(idleTimePercentMean);
                }

            } catch (JSONException e)
            {
                e.printStackTrace();
            } catch (IndexOutOfBoundsException e)
            {
                e.printStackTrace();
            } catch (NullPointerException e)
            {
                e.printStackTrace();
            }

        } else
        {
            // no trips on this day
            mLyStatsDayCards.setVisibility(View.GONE);
            mLyStatsDayCardsNoData.setVisibility(View.VISIBLE);
        }
    }
}
