/*
 * Runs a manual data synchronization on one thread while a second thread polls DataSynchronization
 * every 500 ms for the number of files left. It broadcasts a progress fraction under
 * "ACTION_SERVICE_MANUAL_DATA_SYNC". Progress during the sync is scaled to stay below 1. A fixed
 * ramp of PROCESSING_BUFFER steps then carries it to 1, after which a finished broadcast is sent
 * and the service stops itself. The threads share only DataSynchronization's remaining count, and
 * the polling thread never waits for the sync thread to end.
 */
package com.callavex.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.callavex.network.DataSynchronization;

public class ManualDataSynchronizationService extends Service
{
	//  ATRIBUTSS
	//  =========
	private boolean isRunning = false;
	/**
	 * Counted once per start and used as the denominator for all progress values.
	 */
	private int mTotalFilesToSync;
	private int mRemainingFilesToSync;
	/**
	 * 180 steps of 500 ms make a 90-second final ramp; the same value also sets how much of the
	 * bar the sync phase can fill.
	 */
	private int PROCESSING_BUFFER = 180; // Medida em intervalos de 500 ms.
	
	private static final String TAG = "ManualDataSync";

	// ------------------------------------------------------------
	// onCreate()
	// ------------------------------------------------------------
	@Override
	public void onCreate()
	{
		Log.i(TAG, "Service onCreate");
		isRunning = true;
	}

	// ------------------------------------------------------------
	// onStartCommand()
	// ------------------------------------------------------------
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.i(TAG, "Service onStartCommand");

		// Counted before either thread starts, so the checking thread never reads it unset.
		mTotalFilesToSync = DataSynchronization.getTotalNumberOfFilesToSynchronize();

		// Thread that performs the data synchronization
		new Thread(new Runnable()
		{
			public void run()
			{
				DataSynchronization.doManualDataSynchronization();

			}
		}).start();

		// Thread that performs the checking of the data synchronization
		new Thread(new Runnable()
		{
			public void run()
			{
				double progress = 0.0;
				int counter = 0;
				// Read once before the loop so that the loop is skipped entirely when nothing is
				// left to sync.
				mRemainingFilesToSync = DataSynchronization.getTotalNumberOfFilesToSynchronize();
				// Keeps polling while files remain or until at least mTotalFilesToSync ticks have
				// passed. With zero files the loop does not run.
				while ( mRemainingFilesToSync > 0 || counter < mTotalFilesToSync)
				{
					mRemainingFilesToSync = DataSynchronization.getTotalNumberOfFilesToSynchronize();
					// Share of files done; with 20 files total and 5 remaining this gives 0.75.
					progress = (double)(mTotalFilesToSync - mRemainingFilesToSync) / ((double) mTotalFilesToSync );
					// Scaling by total/(total+buffer) caps this phase: with 20 files, 20/200 =
					// 0.1, so 0.75 becomes 0.075.
					progress = progress * ( ((double)mTotalFilesToSync) / ((double)mTotalFilesToSync + PROCESSING_BUFFER) );
					sendProgressMessage(progress);
					// Counts poll ticks, so the loop runs at least mTotalFilesToSync times even if
					// the count reaches zero sooner.
					counter++;
					
					try 
					{
						// An interrupt only shortens this wait; polling carries on.
						Thread.sleep(500);
					} catch (InterruptedException e) 
					{	   			
						// Nothing
					}
				}
				
				// Fake synchronization delay
				double progressRemaining = 1 - progress;
				double aux;
				// Moves linearly from the last progress to 1: from 0.1, step 1 sends 0.105 and
				// step 180 sends exactly 1.0.
				for ( int i = 1; i <= PROCESSING_BUFFER; i++ )
				{
					aux = progress + ((double)i / (double)PROCESSING_BUFFER) * progressRemaining;
					sendProgressMessage(aux);
					try 
					{
						Thread.sleep(500);
					} catch (InterruptedException e) 
					{	   			
						// Nothing
					}
				}
				
				// Sent only after the ramp completes; stopSelf then ends the service, which runs
				// onDestroy.
				sendSynchronizationFinishedMessage();
				stopSelf();
			}
		}).start();
		
		// START_STICKY lets the system recreate the service after its process is killed, which
		// calls onStartCommand again and starts both threads anew.
		return START_STICKY;
	}

	// ------------------------------------------------------------
	// IBinder()
	// ------------------------------------------------------------
	@Override
	public IBinder onBind(Intent arg0)
	{
		Log.i(TAG, "Service onBind");
		// The service can only be started, not bound.
		return null;
	}

	// ------------------------------------------------------------
	// onDestroy()
	// ------------------------------------------------------------
	@Override
	public void onDestroy()
	{
		isRunning = false;
		Log.i(TAG, "Service onDestroy");
	}

	// ------------------------------------------------------------
	// sendProgressMessage()
	// ------------------------------------------------------------
	private void sendProgressMessage(double progress)
	{
		// Receivers registered for this action read the double extra to draw the progress.
		Intent progressIntent = new Intent("ACTION_SERVICE_MANUAL_DATA_SYNC");
		progressIntent.putExtra("SERVICE_VALUE_DATA_SYNC_PROGRESS", progress);

		sendBroadcast(progressIntent);
	}
	
	// ------------------------------------------------------------
	// sendSynchronizationFinishedMessage()
	// ------------------------------------------------------------
	private void sendSynchronizationFinishedMessage()
	{
		// Uses the same action as progress updates; receivers tell the two apart by which extra is
		// present.
		Intent progressIntent = new Intent("ACTION_SERVICE_MANUAL_DATA_SYNC");
		progressIntent.putExtra("SERVICE_VALUE_DATA_SYNC_FINISHED", "SERVICE_VALUE_DATA_SYNC_FINISHED");

		sendBroadcast(progressIntent);
	}

}
