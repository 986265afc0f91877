/*
 * Holds one snapshot of vehicle readings as plain fields, each set on its own. A field never set
 * reads as 0. Six fields have getters: engine temperature, load, rpm, speed, throttle position and
 * trip mileage. The rest can only be written here. Nothing is synchronized.
 */
package com.callavex.dataprocessing;

/** The latest real-time snapshot of the vehicle, filled by RealTimeDataProcessing. */
public class RealTimeDynamics {
	private long mDistanceWithMilOn;
	private int mFuelStatus1;
	private int mFuelStatus2;
	private int mGearEngaged;
	private int mEngineTemperature;
	private int mIntakeAirTemperature;
	/**
	 * Load and throttle position are doubles, while the other readings are ints or longs.
	 */
	private double mLoadPercentage;
	private int mMaf;
	private int mMap;
	private int mRpm;
	private int mSpeed;
	private double mThrottlePosition;
	private long mTripMileage;

	/**
	 * Each setter stores its value as given, with no range check or conversion.
	 */
	public void setDistanceWithMilOn(long distanceWithMilOn) {
		mDistanceWithMilOn = distanceWithMilOn;
	}

	public void setFuelStatus1(int fuelStatus1) {
		mFuelStatus1 = fuelStatus1;
	}

	public void setFuelStatus2(int fuelStatus2) {
		mFuelStatus2 = fuelStatus2;
	}

	public void setGearEngaged(int gearEngaged) {
		mGearEngaged = gearEngaged;
	}

	public void setEngineTemperature(int engineTemperature) {
		mEngineTemperature = engineTemperature;
	}

	public int getEngineTemperature() {
		return mEngineTemperature;
	}

	public void setIntakeAirTemperature(int intakeAirTemperature) {
		mIntakeAirTemperature = intakeAirTemperature;
	}

	public void setLoadPercentage(double loadPercentage) {
		mLoadPercentage = loadPercentage;
	}

	public double getLoadPercentage() {
		return mLoadPercentage;
	}

	public void setMaf(int maf) {
		mMaf = maf;
	}

	public void setMap(int map) {
		mMap = map;
	}

	public void setRpm(int rpm) {
		mRpm = rpm;
	}

	public int getRpm() {
		return mRpm;
	}

	public void setSpeed(int speed) {
		mSpeed = speed;
	}

	public int getSpeed() {
		return mSpeed;
	}

	public void setThrottlePosition(double throttlePosition) {
		mThrottlePosition = throttlePosition;
	}

	public double getThrottlePosition() {
		return mThrottlePosition;
	}

	public void setTripMileage(long tripMileage) {
		mTripMileage = tripMileage;
	}

	public long getTripMileage() {
		return mTripMileage;
	}
}
