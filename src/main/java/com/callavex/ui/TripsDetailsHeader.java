/*
 * Plain data holder for one trip's group row: its number, start and end times as separate hour and
 * minute ints, and distance. Values are stored as given, with no range checks.
 */
package com.callavex.ui;

// ------------------------------------------------------------
// GETTERS AND SETTERS
// ------------------------------------------------------------
public class TripsDetailsHeader 
{
	//  ATTRIBUTES
	//  ==========
	private double distance;
	private int startDateHour;
	private int startDateMinute;
	private int endDateHour;
	private int endDateMinute;
	private int number;
	
	// ------------------------------------------------------------
	// Constructor
	// ------------------------------------------------------------
	public TripsDetailsHeader(int number, int startDateHour, int startDateMinute, int endDateHour, int endDateMinute, double distance) 
	{
		// The argument order (number, start hour, start minute, end hour, end minute, distance)
		// differs from the order of the field declarations.
		this.number = number;
		this.startDateHour = startDateHour;
		this.startDateMinute = startDateMinute;
		this.endDateHour = endDateHour;
		this.endDateMinute = endDateMinute;
		this.distance = distance;
		
		
	}
	// ------------------------------------------------------------
	// Getters and Setters
	// ------------------------------------------------------------	
	public void setNumber(int number) 
	{
		// TripsDetailsAdapter uses this number as the key into its details map, so changing it
		// changes which details the row shows.
		this.number = number;
	}

	public int getNumber() 
	{
		return number;
	}

	public void setStartDateHour(int startDateHour) 
	{
		this.startDateHour = startDateHour;
	}

	/**
	 * TripsDetailsAdapter hides the hour part when this is 0.
	 */
	public int getStartDateHour() 
	{
		return startDateHour;
	}

	public void setStartDateMinute(int startDateMinute) {
		this.startDateMinute = startDateMinute;
	}

	public int getStartDateMinute() {
		return startDateMinute;
	}

	public void setEndDateHour(int endDateHour) 
	{
		this.endDateHour = endDateHour;
	}

	public int getEndDateHour() 
	{
		return endDateHour;
	}

	public void setEndDateMinute(int endDateMinute) 
	{
		this.endDateMinute = endDateMinute;
	}

	/**
	 * TripsDetailsAdapter pads this to two digits when it is below 10.
	 */
	public int getEndDateMinute() 
	{
		return endDateMinute;
	}

	public void setDistance(double distance) 
	{
		this.distance = distance;
	}

	/**
	 * TripsDetailsAdapter shows this rounded to one decimal.
	 */
	public double getDistance() 
	{
		return distance;
	}
}
