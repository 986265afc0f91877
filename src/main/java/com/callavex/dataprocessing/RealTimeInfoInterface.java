/*
 * Callbacks through which RealTimeDataProcessing pushes mileage and live dynamics to consumers.
 */
package com.callavex.dataprocessing;

public interface RealTimeInfoInterface {
	void onMileageChanged(long mileage);	
	void onRealTimeDynamicsUpdate(RealTimeDynamics realTimeDynamics);
}
