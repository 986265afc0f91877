/*
 * Turns real-time OBD readings delivered as JSON into a shared RealTimeDynamics object and pushes
 * that object to registered listeners. onReceiveRealTimeData parses the fields and copies them
 * into the single RealTimeDynamics instance. It then dispatches through
 * notifyRealTimeInfoChangesToAll, which picks the listener method by name. The other receive
 * callbacks accept their data and ignore it.
 */
package com.callavex.dataprocessing;

import com.callavex.obd.OBDDeviceReceiveInterface;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RealTimeDataProcessing implements OBDDeviceReceiveInterface{
	/**
	 * Listeners are kept in insertion order with duplicates allowed, so a listener added twice is
	 * notified twice.
	 */
	private ArrayList<RealTimeInfoInterface> mRealTimeInfoListeners = new ArrayList<RealTimeInfoInterface>();
	/**
	 * One instance is reused for every update, so listeners receive the same object each time, and
	 * its values change when the next packet arrives.
	 */
	private RealTimeDynamics mRealTimeDynamics = new RealTimeDynamics();
	
	public void addRealTimeInfoListener(RealTimeInfoInterface listener) {
		mRealTimeInfoListeners.add(listener);
	}
	
	private void notifyRealTimeInfoChangesToAll(String methodName, Object parameterObj) {
		for(RealTimeInfoInterface object : mRealTimeInfoListeners)
			notifyRealTimeInfoChanges(object, methodName, parameterObj);
	}
	
	/**
	 * The listener method is chosen by string, and an unmatched name does nothing. For
	 * onMileageChanged the Integer is unboxed and widened to the long parameter.
	 */
	private void notifyRealTimeInfoChanges(RealTimeInfoInterface listener, String methodName, Object parameterObj) {
		if(methodName.equals("onMileageChanged"))
			listener.onMileageChanged((Integer)parameterObj);
		
		else if(methodName.equals("onRealTimeDynamicsUpdate"))
			listener.onRealTimeDynamicsUpdate((RealTimeDynamics)parameterObj);			
	}
	
	
	@Override
	public void onReceiveRealTimeData(JSONObject realTimeData) {	
		// Every field starts at 0, so a value missing from the JSON still yields a number when it
		// is copied below.
		int speed = 0;
		int rpm = 0;
		int engineTemperature = 0;
		int intakeAirTemperature = 0;
		double throttlePosition = 0;
		double loadPercentage = 0;
		int MAP = 0;
		int MAF = 0;
		int fuelStatus1 = 0;
		int fuelStatus2 = 0;
		long tripMileage = 0;
		long distanceWithMilOn = 0;
		int gearEngaged = 0;
		
		// Fields are read in order inside one try block, so the first missing or non-numeric key
		// throws and leaves that field and every later field at its default. For example, if
		// "mileage" is absent, speed, RPM and engine temperature keep their parsed values. Intake
		// air temperature, throttle, load, both fuel statuses, distance with MIL on, MAP and MAF
		// stay 0, and gearEngaged stays 0 instead of -1.
		try {
			speed 				=  realTimeData.getInt("speed");
			rpm 				=  realTimeData.getInt("RPM");
			engineTemperature 	=  realTimeData.getInt("engineTemperature");
			tripMileage			= realTimeData.getLong("mileage");
			intakeAirTemperature=  realTimeData.getInt("intakeAirTemperature");
			throttlePosition	= realTimeData.getDouble("throttlePosition");
			loadPercentage 		= realTimeData.getDouble("loadPercentage");
			fuelStatus1		 	= realTimeData.getInt("fuelStatus1");
			fuelStatus2 		= realTimeData.getInt("fuelStatus2");
			distanceWithMilOn	= realTimeData.getInt("distanceWithMilOn");
			
			// gearEngaged is never read from the JSON, and it becomes -1 only when every required
			// key has parsed.
			gearEngaged = -1;
			
			// MAP and MAF are optional: isNull is true for a missing key or a JSON null, and in
			// that case they stay 0.
			if(!realTimeData.isNull("MAP"))
				MAP = realTimeData.getInt("MAP");
			if(!realTimeData.isNull("MAF"))
				MAF = realTimeData.getInt("MAF");
		} catch (JSONException e) {	}

		 
		// The setters run even after a parse failure, so each call still sends listeners a full
		// update, with the defaults filling the gaps.
		mRealTimeDynamics.setDistanceWithMilOn(distanceWithMilOn);
		mRealTimeDynamics.setFuelStatus1(fuelStatus1);
		mRealTimeDynamics.setFuelStatus2(fuelStatus2);
		mRealTimeDynamics.setGearEngaged(gearEngaged);
		mRealTimeDynamics.setEngineTemperature(engineTemperature);
		mRealTimeDynamics.setIntakeAirTemperature(intakeAirTemperature);
		mRealTimeDynamics.setLoadPercentage(loadPercentage);
		mRealTimeDynamics.setMaf(MAF);
		mRealTimeDynamics.setMap(MAP);
		mRealTimeDynamics.setRpm(rpm);
		mRealTimeDynamics.setSpeed(speed);
		mRealTimeDynamics.setThrottlePosition(throttlePosition);
		mRealTimeDynamics.setTripMileage(tripMileage);
		
		//notify listeners that new data has been received
		notifyRealTimeInfoChangesToAll("onRealTimeDynamicsUpdate", mRealTimeDynamics);
	
	}
	
	
	
	/**
	 * The remaining packet types are accepted to satisfy the interface and discarded here.
	 */
	@Override
	public void onReceiveDataPacket(long packetNumber) {
	}

	@Override
	public void onReceiveSerialNumber(String serialNumber) {
	}

	@Override
	public void onReceiveVIN(String vinNumber) {
	}

	@Override
	public void onReceivePing(long lastDate) {
	}

	@Override
	public void onReceiveTripId(long mTripId) {
	}

	@Override
	public void onReceiveHistoricalData(JSONObject positions) {
	}

	@Override
	public void onReceiveAlarmsData(JSONObject alarms) {
	}

	@Override
	public void onReceiveTripSummaryData(JSONObject tripData) {
	}

	@Override
	public void onReceivePendingDtcs(JSONObject pendingCodes) {
	}

	@Override
	public void onReceiveStoredDtcs(JSONObject storedCodes) {
	}
}
