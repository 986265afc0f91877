/*
 * Holds the figures of one trip in plain mutable fields: the constructor fills them all at once,
 * and getters and setters then read or change them one by one. Nothing is computed or checked
 * here, so any rules on units or ranges belong to the code that builds it.
 */
package com.callavex.ui;

public class TripsDetailsItem {
	
	private int number;
	private double totalKm;
	private double gCo2;
	private double averageSpeed;
	private int percentStopped;
	private double expenses;
	private double fuelConsumption;
	private double maxSpeed;
	private int tripTimeHours;
	private int tripTimeMinutes;
	private double grade;
	private int coins;
	
	/**
	 * Arguments map to fields in the order given. The argument named gCO2PerKm is kept in gCo2 and
	 * read back with getGco2, in whatever unit the caller passed.
	 */
	public TripsDetailsItem(int number, double totalKm, double gCO2PerKm,
			double averageSpeed, int percentStopped, double expenses,
			double fuelConsumption, double maxSpeed, int tripTimeHours,
			int tripTimeMinutes, double grade, int coins) {

		this.number = number;
		this.totalKm = totalKm;
		this.gCo2 = gCO2PerKm;
		this.averageSpeed = averageSpeed;
		this.percentStopped = percentStopped;
		this.expenses = expenses;
		this.fuelConsumption = fuelConsumption;
		this.maxSpeed = maxSpeed;
		// Hours and minutes are stored as given, with no carry between them, so 0 hours and 90
		// minutes stays that way instead of becoming 1 hour 30.
		this.tripTimeHours = tripTimeHours;
		this.tripTimeMinutes = tripTimeMinutes;
		this.grade = grade;
		this.coins = coins;
		
	}

	public void setNumber(int number) {
		this.number = number;
	}
	
	public int getNumber() {
		return this.number;
	}
	
	/**
	 * The int is widened into the double field, so a fractional distance such as 12.5 can only
	 * come in through the constructor. The gCo2, average speed and max speed setters take int in
	 * the same way.
	 */
	public void setTotalKm(int totalKm) {
		this.totalKm = totalKm;
	}
	
	public double getTotalKm() {
		return this.totalKm;
	}
	
	public void setGco2(int gCo2) {
		this.gCo2 = gCo2;
	}
	
	public double getGco2() {
		return this.gCo2;
	}
	
	public void setAverageSpeed(int averageSpeed) {
		this.averageSpeed = averageSpeed;
	}
	
	public double getAverageSpeed() {
		return this.averageSpeed;
	}
	
	public void setPercentStopped(int percentStopped) {
		this.percentStopped = percentStopped;
	}
	
	public int getPercentStopped() {
		return this.percentStopped;
	}
	
	public void setExpenses(double expenses) {
		this.expenses = expenses;
	}
	
	public double getExpenses() {
		return this.expenses;
	}
	
	public void setFuelConsumption(double fuelConsumption) {
		this.fuelConsumption = fuelConsumption;
	}
	
	public double getFuelConsumption() {
		return this.fuelConsumption;
	}
	
	public void setMaxSpeed(int maxSpeed) {
		this.maxSpeed = maxSpeed;
	}
	
	public double getMaxSpeed() {
		return this.maxSpeed;
	}
	
	public void setTripTimeHours(int tripTimeHours) {
		this.tripTimeHours = tripTimeHours;
	}
	
	public int getTripTimeHours() {
		return this.tripTimeHours;
	}
	
	public void setTripTimeMinutes(int tripTimeMinutes) {
		this.tripTimeMinutes = tripTimeMinutes;
	}
	
	public int getTripTimeMinutes() {
		return this.tripTimeMinutes;
	}
	
	public void setGrade(double grade) {
		this.grade = grade;
	}
	
	public double getGrade() {
		return this.grade;
	}
	
	public void setCoins(int coins) {
		this.coins = coins;
	}
	
	public int getCoins() {
		return this.coins;
	}
}
