/*
 * Feeds an ExpandableListView with one group per trip header and exactly one child per group
 * holding that trip's details. Groups come from a list by position. The child is found by looking
 * up the header's trip number in a map, so the map keys must match the header numbers. Both view
 * methods reuse convertView when given and inflate a layout otherwise. They refill every field and
 * reset visibility on each call, so recycled rows keep no stale values. Distance, CO2, consumption
 * and grade show one decimal, speeds are whole numbers, expenses are split into whole and cents
 * parts, and a zero hour is hidden.
 */
package com.callavex.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;

import com.callavex.main.R;

import java.util.ArrayList;
import java.util.HashMap;

public class TripsDetailsAdapter extends BaseExpandableListAdapter 
{
	//  OBJECTS
	//  =======
	private Context mContext;
	private ArrayList<TripsDetailsHeader> mListDataHeader; // header titles
	/**
	 * Keyed by trip number (TripsDetailsHeader.getNumber()), not by group position.
	 */
	private HashMap<Integer, TripsDetailsItem> mListDataChild;	

	// ------------------------------------------------------------
	// Constructor
	// ------------------------------------------------------------
	public TripsDetailsAdapter(Context context, ArrayList<TripsDetailsHeader> listDataHeader,		
			HashMap<Integer, TripsDetailsItem> listChildData) {
		// The list and map are kept by reference, not copied.
		this.mContext = context;
		this.mListDataHeader = listDataHeader;
		this.mListDataChild = listChildData;
	}

	/** {@inheritDoc} */
	@Override
	public Object getChild(int groupPosition, int childPosition) 
	{
		// childPosition is ignored because each group has one child; a trip number missing from
		// the map makes this return null.
		return this.mListDataChild.get(mListDataHeader.get(groupPosition).getNumber());
	}

	/** {@inheritDoc} */
	@Override
	public long getChildId(int groupPosition, int childPosition) 
	{
		// Always 0 in practice, since getChildrenCount returns 1.
		return childPosition;
	}

	/** {@inheritDoc} */
	@Override
	public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) 
	{
		// Each group has one child, the details object of that group's trip.
		final TripsDetailsItem trip = (TripsDetailsItem) getChild(groupPosition, childPosition);

		// Child layout
		if (convertView == null) 
		{
			// Inflation happens only when no recycled row is passed in.
			LayoutInflater infalInflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.custom_details_trips_item, null);
		}

		// UI 
		TypefaceTextView tripsDetailsTvTotalKmValue 		= (TypefaceTextView) convertView.findViewById(R.id.tripsDetailsTvTotalKmValue);
		TypefaceTextView tripsDetailsTvExpensesValue 		= (TypefaceTextView) convertView.findViewById(R.id.tripsDetailsTvExpensesValue);
		TypefaceTextView tripsDetailsTvExpensesUnity 		= (TypefaceTextView) convertView.findViewById(R.id.tripsDetailsTvExpensesUnity);
		TypefaceTextView tripsDetailsTvCo2Value 			= (TypefaceTextView) convertView.findViewById(R.id.tripsDetailsTvCo2Value);
		TypefaceTextView tripsDetailsTvConsumptionValue 	= (TypefaceTextView) convertView.findViewById(R.id.tripsDetailsTvConsumptionValue);
		TypefaceTextView tripsDetailsTvAverageSpeedValue 	= (TypefaceTextView) convertView.findViewById(R.id.tripsDetailsTvAverageSpeedValue);
		TypefaceTextView tripsDetailsTvMaxSpeedValue 		= (TypefaceTextView) convertView.findViewById(R.id.tripsDetailsTvMaxSpeedValue);
		TypefaceTextView tripsDetailsTvStoppedTimeValue 	= (TypefaceTextView) convertView.findViewById(R.id.tripsDetailsTvStoppedTimeValue);
		TypefaceTextView tripsDetailsTvTotalTimeHoursValue 	= (TypefaceTextView) convertView.findViewById(R.id.tripsDetailsTvTotalTimeHoursValue);
		TypefaceTextView tripsDetailsTvTotalTimeHoursUnity 	= (TypefaceTextView) convertView.findViewById(R.id.tripsDetailsTvTotalTimeHoursUnity);
		TypefaceTextView tripsDetailsTvTotalTimeMinutesValue= (TypefaceTextView) convertView.findViewById(R.id.tripsDetailsTvTotalTimeMinutesValue);
		TypefaceTextView tripsDetailsTvGradeValue 	= (TypefaceTextView) convertView.findViewById(R.id.tripsDetailsTvGradeValue);
		
		// ---------- SET VALUES
		tripsDetailsTvTotalKmValue.setText(String.format("%.1f", trip.getTotalKm()));

		// Expenses
		// Rounds the amount to whole cents and splits it into whole and cent parts. Example:
		// 12.05 gives 12 and 5, shown as "12" and ",05  R$".
		long totalCents = Math.round(100 * trip.getExpenses());
		// Whole part of the amount, from the rounded cent total.
		int integerCents = (int) (totalCents / 100); 
		int doubleCents = (int) (totalCents % 100);
		String cents;
		// Pads single-digit cents so that 5 shows as "05" and not "5".
		if (doubleCents < 10) {
			cents = "0" + doubleCents;
		} else {
			cents = "" + doubleCents;
		}
		
		tripsDetailsTvExpensesValue.setText("" + integerCents);
		tripsDetailsTvExpensesUnity.setText("," + cents + "  R$");
		
		// The value is divided by 1000 before formatting, so 12340 shows as "12.3". String.format
		// uses the default locale, so the decimal separator follows the device settings.
		tripsDetailsTvCo2Value.setText(String.format("%.1f", trip.getGco2()/1000.0));
		tripsDetailsTvConsumptionValue.setText(String.format("%.1f", trip.getFuelConsumption()));
		// %.0f rounds to a whole number, so 87.6 shows as "88".
		tripsDetailsTvAverageSpeedValue.setText(String.format("%.0f", trip.getAverageSpeed()));
		tripsDetailsTvMaxSpeedValue.setText(String.format("%.0f", trip.getMaxSpeed()));
		
		// Shown exactly as the getter returns it, with no formatting.
		tripsDetailsTvStoppedTimeValue.setText("" + trip.getPercentStopped());
		
		// Trip time - Hours and minutes
		int hours = trip.getTripTimeHours();
		// Minutes are zero-padded the same way as cents.
		int minutes = trip.getTripTimeMinutes();
		String stringMinutes;

		if (minutes < 10)
		{
			stringMinutes = "0" + minutes;
		}
		else
		{
			stringMinutes = "" + minutes;
		}

		// The hour part shows only when positive: 0 h 7 min shows just "07", while 1 h 5 min shows
		// "1" and "05".
		if ( hours > 0 )
		{
			tripsDetailsTvTotalTimeHoursValue.setText("" + hours);
			// Recycled views may have been hidden before
			tripsDetailsTvTotalTimeHoursValue.setVisibility(View.VISIBLE);
			tripsDetailsTvTotalTimeHoursUnity.setVisibility(View.VISIBLE);
		}
		else
		{
			tripsDetailsTvTotalTimeHoursValue.setVisibility(View.GONE);
			tripsDetailsTvTotalTimeHoursUnity.setVisibility(View.GONE);
		}
		
		tripsDetailsTvTotalTimeMinutesValue.setText(stringMinutes);
		
		tripsDetailsTvGradeValue.setText(String.format("%.1f", trip.getGrade()));
		
		return convertView;
	}

	/** {@inheritDoc} */
	@Override
	public int getChildrenCount(int groupPosition) 
	{
		// Only one children for each trip details item.
		return 1;
	}

	/** {@inheritDoc} */
	@Override
	public Object getGroup(int groupPosition) 
	{
		return this.mListDataHeader.get(groupPosition);
	}

	/** {@inheritDoc} */
	@Override
	public int getGroupCount() 
	{
		return this.mListDataHeader.size();
	}

	/** {@inheritDoc} */
	@Override
	public long getGroupId(int groupPosition) {
		// The group id is just the position.
		return groupPosition;
	}

	/** {@inheritDoc} */
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) 
	{
		// Headers are read by position from the list given to the constructor.
		final TripsDetailsHeader groupHeader = (TripsDetailsHeader) getGroup(groupPosition);
		if (convertView == null) 
		{
			LayoutInflater infalInflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.custom_details_trips_group, null);
		}

		// UI
		TypefaceTextView tvTripNumber 				 		= (TypefaceTextView) convertView.findViewById(R.id.tripsDetailsTvTripNumber);
		TypefaceTextView tripsDetailsTvTripStartHoursValue	= (TypefaceTextView) convertView.findViewById(R.id.tripsDetailsTvTripStartHoursValue);
		TypefaceTextView tripsDetailsTripStartHoursUnity	= (TypefaceTextView) convertView.findViewById(R.id.tripsDetailsTvTripStartHoursUnity);
		TypefaceTextView tripsDetailsTvTripStartMinutesValue= (TypefaceTextView) convertView.findViewById(R.id.tripsDetailsTvTripStartMinutesValue);
		
		TypefaceTextView tripsDetailsTvTripEndHoursValue	= (TypefaceTextView) convertView.findViewById(R.id.tripsDetailsTvTripEndHoursValue);
		TypefaceTextView tripsDetailsTripEndHoursUnity		= (TypefaceTextView) convertView.findViewById(R.id.tripsDetailsTvTripEndHoursUnity);
		TypefaceTextView tripsDetailsTvTripEndMinutesValue 	= (TypefaceTextView) convertView.findViewById(R.id.tripsDetailsTvTripEndMinutesValue);
		
		TypefaceTextView tripsDetailsTvTripDistanceValue 	= (TypefaceTextView) convertView.findViewById(R.id.tripsDetailsTvTripDistanceValue);
		// Icon that shows whether the group is expanded; it is set again on every bind.
		ImageView tripMore = (ImageView) convertView.findViewById(R.id.tripDetailsGroupImChangesExpand);

		// ------- SET VALUES
		tvTripNumber.setText("" +groupHeader.getNumber());

		// Start - Hours and minutes
		if ( groupHeader.getStartDateHour() > 0 )
		{
			tripsDetailsTvTripStartHoursValue.setText("" + groupHeader.getStartDateHour());
			// Recycled views may have been hidden before
			tripsDetailsTvTripStartHoursValue.setVisibility(View.VISIBLE);
			tripsDetailsTripStartHoursUnity.setVisibility(View.VISIBLE);
		}
		else
		{
			tripsDetailsTvTripStartHoursValue.setVisibility(View.GONE);
			tripsDetailsTripStartHoursUnity.setVisibility(View.GONE);
		}
		
		// Start minutes are zero-padded, so 9 shows as "09".
		int minutes = groupHeader.getStartDateMinute();
		String stringMinutes;
		if (minutes < 10)
		{
			stringMinutes = "0" + minutes;
		}
		else
		{
			stringMinutes = "" + minutes;
		}
		tripsDetailsTvTripStartMinutesValue.setText(stringMinutes);
		
		// End - Hours and minutes
		if ( groupHeader.getEndDateHour() > 0 )
		{
			// The end hour uses the same rule as the start hour: hidden when 0, shown otherwise,
			// with visibility reset for recycled rows.
			tripsDetailsTvTripEndHoursValue.setText("" + groupHeader.getEndDateHour());
			tripsDetailsTvTripEndHoursValue.setVisibility(View.VISIBLE);
			tripsDetailsTripEndHoursUnity.setVisibility(View.VISIBLE);
		}
		else
		{
			tripsDetailsTvTripEndHoursValue.setVisibility(View.GONE);
			tripsDetailsTripEndHoursUnity.setVisibility(View.GONE);
		}
		
		// The start's stringMinutes variable is reused for the end minutes.
		minutes = groupHeader.getEndDateMinute();
		if (minutes < 10)
		{
			stringMinutes = "0" + minutes;
		}
		else
		{
			stringMinutes = "" + minutes;
		}
		tripsDetailsTvTripEndMinutesValue.setText(stringMinutes);
		
		// The trip distance is shown with one decimal.
		tripsDetailsTvTripDistanceValue.setText(String.format("%.1f", groupHeader.getDistance()));
		
		if ( isExpanded )
		{
			// The hide icon is shown while the group is open and the show icon while it is
			// collapsed.
			tripMore.setImageResource(R.drawable.callavex_v2_ic_hide_default);
		}
		else
		{
			tripMore.setImageResource(R.drawable.callavex_v2_ic_show_default);
		}
		return convertView;
	}

	/** {@inheritDoc} */
	@Override
	public boolean hasStableIds() 
	{
		// Ids are plain positions, so they cannot identify the same item after the data changes.
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Detail rows accept clicks.
		return true;
	}

}
