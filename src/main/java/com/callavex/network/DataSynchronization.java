package com.callavex.network;

import android.content.Context;
import android.util.Log;

import com.callavex.datastorage.DataStorage;
import com.callavex.datastorage.InfoStorage;
import com.callavex.utils.Consts;
import com.callavex.utils.SimpleFileCompression;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static and shared by the static methods. Each new instance replaces the context and
 * the communicator and starts one more thread.
 */
public class DataSynchronization {

	private static Context mContext;
	private static Thread mSynchronizeDataThread;
	private static ServerCommunication mServerCommunicator;
	private static final String TAG = "CALLAVEX_DATA_SYNC";

	private static boolean mIsRunning = true; // Flag to stop the synchronization
												// thread
	private static boolean mIsSynchronizingHistoricalData = false; // true if historical data files are being
																	// synchronized (used to avoid multithreading problems)
	private static boolean mIsSynchronizingDtcs = false; // true if dtc files are being
															// synchronized (used to avoid multithread problems)
	private static boolean mIsSynchronizingAlarms = false; // true if alarm files are being
															// synchronized (used to avoid multithread problems)
	private static boolean mIsSynchronizingTripSummary = false; // true if trip summary files are being
																// synchronized (used to avoid multithread problems)
	private static boolean mIsSynchronizingTrack = false; // true if track files are being
	// synchronized (used to avoid multithread problems)

	/**
	 * Constructor; starts the background synchronization thread
	 * 
	 * @param context
	 */
	public DataSynchronization(Context context) {

		mContext = context;

		mIsRunning = true;

		// Instantiate Server Communicator
		mServerCommunicator = new ServerCommunication(mContext);

		mSynchronizeDataThread = new Thread(synchronizeDataRunnable);
		mSynchronizeDataThread.start();

	}

	/**
	 * Destroy the synchronization thread
	 */
	public void destroy() {
		mIsRunning = false;

		// mIsRunning is cleared before the interrupt so that the loop, once woken from its sleep,
		// sees false at its next check and ends instead of starting another pass.
		mSynchronizeDataThread.interrupt();
	}

	/**
	 * Synchronizes all pending historical, alarm, dtc and trip summary files
	 * immediately, as long as a network connection is available
	 */
	public static void doManualDataSynchronization() {

		// Without a connection the method returns at once and sends nothing.
		boolean internetOn = NetworkUtils.isNetworkConnected(mContext);
		if (internetOn == false) {
			return;
		}

		// The background loop keeps running during the manual pass; the busy flags below keep the
		// two from sending the same category at once.
		if (mServerCommunicator.assertsServerSetup()) {
			File[] historicalDataFiles = DataStorage
					.getFinishedHistoricalDataFiles();
			File[] summaryDataFiles = DataStorage
					.getFinishedTripSummaryDataFiles();
			File[] alarmsDataFiles = DataStorage
					.getFinishedAlarmsDataFiles();
			File[] dtcsDataFiles = DataStorage
					.getFinishedDtcsFiles();

			int historicalNumber = 0;
			int summaryNumber = 0;
			int alarmsNumber = 0;
			int dtcsNumber = 0;

			if (historicalDataFiles != null) {
				historicalNumber = historicalDataFiles.length;
			}
			if (summaryDataFiles != null) {
				summaryNumber = summaryDataFiles.length;
			}
			if (alarmsDataFiles != null) {
				alarmsNumber = alarmsDataFiles.length;
			}
			if (dtcsDataFiles != null) {
				dtcsNumber = dtcsDataFiles.length;
			}

			try {
				if (historicalNumber > 0
						&& mIsSynchronizingHistoricalData == false) {
					// The manual pass uses doFlush true, so every finished file is sent while
					// connected, whatever its age.
					doSynchronizeHistoricalFiles(true);
				}
			} catch (Exception e) {
				// Clearing the flag here keeps one failed pass from blocking historical files on
				// later passes; the other categories below follow the same pattern.
				mIsSynchronizingHistoricalData = false;
				e.printStackTrace();
			}

			// If there are alarm files to send
			try {
			if (alarmsNumber > 0
					&& mIsSynchronizingAlarms == false) {
				doSynchronizeAlarmsFiles(true);

			}
			}catch (Exception e) {
				mIsSynchronizingAlarms = false;
				e.printStackTrace();
			}
			
			// If there are dtc files to send
			try {
			if (dtcsNumber > 0
					&& mIsSynchronizingDtcs == false) {
				doSynchronizeDtcsFiles(true);

			}
			}catch (Exception e) {
				mIsSynchronizingDtcs = false;
				e.printStackTrace();
			}
			
			// If there are summary files to send
			try {
			// Trip summaries are sent only after up to three further historical passes, so
			// historical files go first whenever both are pending.
			if (summaryNumber > 0
					&& mIsSynchronizingTripSummary == false) {
				// Sync historical files up to three more times before
				// sending the trip summaries
				for (int i = 0; i < 3; i++) {

					// This reads the length of the array fetched at the start of the method, so
					// the count is the same on all three passes; each doSynchronizeHistoricalFiles
					// call fetches its own fresh list.
					if (historicalDataFiles != null) {
						historicalNumber = historicalDataFiles.length;
					}
					
					try {
					if (historicalNumber > 0
							&& mIsSynchronizingHistoricalData == false) {
						doSynchronizeHistoricalFiles(true);
					}
					}
					catch (Exception e123) {
						mIsSynchronizingHistoricalData = false;
						e123.printStackTrace();
					}

				}

				doSynchronizeTripSummaryFiles(true);
			}
			}catch (Exception e) {
				mIsSynchronizingTripSummary = false;
				e.printStackTrace();
			}
			

		}

	}

	/**
	 * Synchronize historical data
	 * 
	 * @param doFlush
	 *            : true if files should be sent whenever a network connection
	 *            is available
	 */
	private static synchronized void doSynchronizeHistoricalFiles(boolean doFlush) {
		// The busy flag is set before the work and cleared after it. If an exception escapes, only
		// the caller's catch clears it; without that, this category would never be sent again.
		mIsSynchronizingHistoricalData = true;

		// Sync all closed files for HistoricalData ( files not written to
		// anymore )
		File[] filesToSynchronize = DataStorage
				.getFinishedHistoricalDataFiles();

		// The listing is fetched again here and may differ from the count the caller checked. A
		// null array throws, and the caller's catch resets mIsSynchronizingHistoricalData.
		int totalFilesToSync = filesToSynchronize.length;

		for (int i = 0; i < totalFilesToSync; i++) {
			Log.i("SYNC", "HIST");
			synchronizeHistoricalDataFile(filesToSynchronize[i], doFlush);
		}

		mIsSynchronizingHistoricalData = false;

	}

	/**
	 * Try to sync one file only with the server
	 * 
	 * @param fileToSynchronize
	 *            : file in question to be syncronized
	 * @return true, if the file has been syncronized, false otherwise
	 */
	private static boolean synchronizeHistoricalDataFile(
			File fileToSynchronize, boolean doFlush) {
		boolean isFileSynchronized = false;
		boolean canDoSync = canSynchronizeFile(fileToSynchronize, doFlush);
		File zippedFileToSynchronize;
		if (canDoSync) {

			// A file that already has the "zip-" prefix is sent as it is; any other file is zipped
			// into a sibling, for example dir/ABC123/h1 becomes dir/ABC123/zip-h1.
			if (fileToSynchronize.getName().contains("zip-") == false) {

				// First zip the file
				String destinationPath = fileToSynchronize.getParent() + "/zip-"
						+ fileToSynchronize.getName();

				String[] items = { fileToSynchronize.getAbsolutePath() };
				SimpleFileCompression.zip(items, destinationPath);
				zippedFileToSynchronize = new File(destinationPath);

			} else {
				// file is already zipped
				zippedFileToSynchronize = fileToSynchronize;
			}

			// The VIN is the name of the folder holding the file, so dir/ABC123/h1 gives "ABC123".
			String historicalDataFolder = fileToSynchronize.getParent();
			String vinCode = historicalDataFolder
					.substring(historicalDataFolder
							.lastIndexOf(File.separator) + 1);

			// Check for valid VIN 
			if ( vinCode.contains(" ")  == false ) {

				// Now try to send the zip file
				String result = mServerCommunicator.sendHistoricalDataFile(
						vinCode, zippedFileToSynchronize);

				// OK, TRIP_EXISTS and INVALID_JSON remove both the zip and the source.
				// INVALID_ZIP, PARAMETER_ERROR and ERROR remove only the zip, so the source is
				// zipped again on a later pass. Any other result leaves both files. A null result
				// throws here, and the caller's catch clears the busy flag.
				if (result.equals("OK")) {

					// the historical file was succesfully sent, delete files
					// from phone
					isFileSynchronized = true;

					DataStorage.deleteFile(zippedFileToSynchronize);
					DataStorage.deleteFile(fileToSynchronize);

				} else {
					// The file was already synced, no need to sync it again
					if (result.equals("TRIP_EXISTS")) {

						isFileSynchronized = true;

						DataStorage.deleteFile(zippedFileToSynchronize);
						DataStorage.deleteFile(fileToSynchronize);

					} else {
						if (result.equals("INVALID_ZIP")) {
							isFileSynchronized = false;
							DataStorage.deleteFile(zippedFileToSynchronize);
						} else {
							if (result.equals("INVALID_JSON")) {
								isFileSynchronized = true;
								DataStorage.deleteFile(zippedFileToSynchronize);


								try {
									// Store a log item for this issue
									JSONObject sensorData = DataStorage
											.loadJSONFile(fileToSynchronize);

									DataStorage
											.storeTrackActions(
													Consts.Action.SYNC_ERROR_INVALID_JSON,
													sensorData.toString());

								} catch (Exception e) {


								}
								// The source goes only after the log item was read from it.
								DataStorage.deleteFile(fileToSynchronize);

							} else {
								if (result.equals("PARAMETER_ERROR")) {
									isFileSynchronized = false;
									DataStorage
											.deleteFile(zippedFileToSynchronize);
								} else {

									if (result.equals("ERROR")) {
										isFileSynchronized = false;
										DataStorage
												.deleteFile(zippedFileToSynchronize);

									}

								}

							}
						}
					}

				}
			} // END if valid VIN
			else {
				// cannot use the file as the VIN is invalid
				// delete the folder
				File invalidFolder = fileToSynchronize.getParentFile();
				DataStorage.deleteInvalidFolder(invalidFolder);
			}

		}

		return isFileSynchronized;

	}

	/**
	 * doSynchronizeDtcFiles
	 * 
	 * 
	 */
	private static synchronized void doSynchronizeDtcsFiles(boolean doFlush) {
		mIsSynchronizingDtcs = true;

		// Sync all closed files for DtcData ( files not written to anymore )
		File[] filesToSynchronize = DataStorage
				.getFinishedDtcsFiles();
		float totalFilesToSync = filesToSynchronize.length;

		for (int i = 0; i < totalFilesToSync; i++) {

			synchronizeDtcsDataFile(filesToSynchronize[i], doFlush); 

		}

		mIsSynchronizingDtcs = false;

	}

	/**
	 * Try to sync one file only with the server
	 * 
	 * @param fileToSynchronize
	 *            : file in question to be syncronized
	 * @return true, if the file has been syncronized, false otherwise
	 */
	private static boolean synchronizeDtcsDataFile(File fileToSynchronize,
			boolean doFlush) {

		boolean isFileSynchronized = false;
		boolean canDoSync = canSynchronizeFile(fileToSynchronize, doFlush);

		if (canDoSync) { 

			JSONObject vehicleDtcList = DataStorage
					.loadJSONFile(fileToSynchronize);
			isFileSynchronized = mServerCommunicator
					.sendVehicleDtcs(vehicleDtcList);

			if (isFileSynchronized == true) {
				DataStorage.deleteFile(fileToSynchronize);
			}

		}

		return isFileSynchronized;

	}
	
	/**
	 * doSynchronizeAlarmFiles
	 * 
	 * 
	 */
	private static synchronized void doSynchronizeAlarmsFiles(boolean doFlush) {
		mIsSynchronizingAlarms = true;

		// Sync all closed files for AlarmData ( files not written to anymore )
		File[] filesToSynchronize = DataStorage
				.getFinishedAlarmsDataFiles();
		float totalFilesToSync = filesToSynchronize.length;

		for (int i = 0; i < totalFilesToSync; i++) {

			synchronizeAlarmsDataFile(filesToSynchronize[i], doFlush); 

		}

		mIsSynchronizingAlarms = false;

	}

	/**
	 * Try to sync one file only with the server
	 * 
	 * @param fileToSynchronize
	 *            : file in question to be syncronized
	 * @return true, if the file has been syncronized, false otherwise
	 */
	private static boolean synchronizeAlarmsDataFile(File fileToSynchronize,
			boolean doFlush) {

		boolean isFileSynchronized = false;
		boolean canDoSync = canSynchronizeFile(fileToSynchronize, doFlush);

		if (canDoSync) { 

			JSONObject vehicleAlarmList = DataStorage
					.loadJSONFile(fileToSynchronize);
			isFileSynchronized = mServerCommunicator
					.sendVehicleAlarms(vehicleAlarmList);

			if (isFileSynchronized == true) {
				DataStorage.deleteFile(fileToSynchronize);
			}

		}

		return isFileSynchronized;

	}

	/**
	 * try to sync all trip summary files; a file is deleted if succesfully
	 * sent to server
	 */
	private static synchronized void doSynchronizeTripSummaryFiles(boolean doFlush) {
		mIsSynchronizingTripSummary = true;

		// Sync all closed files for TripSummaryData ( files not written to
		// anymore )
		File[] filesToSynchronize = DataStorage
				.getFinishedTripSummaryDataFiles();
		float totalFilesToSync = filesToSynchronize.length;

		for (int i = 0; i < totalFilesToSync; i++) {

			synchronizeTripSummaryDataFile(filesToSynchronize[i], doFlush); 

		}

		mIsSynchronizingTripSummary = false;

	}

	/**
	 * Try to sync one file only with the server
	 * 
	 * @param fileToSynchronize
	 *            : file in question to be synchronized
	 * @return true, if the file has been synchronized, false otherwise
	 */
	private static boolean synchronizeTripSummaryDataFile(
			File fileToSynchronize, boolean doFlush) {
		boolean isFileSynchronized = false;
		JSONObject vehicleTripSummary;
		boolean canDoSync = canSynchronizeFile(fileToSynchronize, doFlush);

		try {
			// The summary is parsed even when canDoSync is false. If "number" is missing, a
			// JSONException skips the send and the file is kept for a later pass.
			vehicleTripSummary = DataStorage.loadJSONFile(fileToSynchronize);
			// A file that can't be loaded can never be sent: it is removed, and the loop goes on.
			if (vehicleTripSummary == null) {
				DataStorage.deleteFile(fileToSynchronize);
				return false;
			}
			long tripNo = vehicleTripSummary.getLong("number");
			long endDate = 0;
			if (vehicleTripSummary.has("date_end")) {
				endDate = vehicleTripSummary.getLong("date_end");
			}

			if (canDoSync) {
				isFileSynchronized = mServerCommunicator
						.sendVehicleTripSummary(vehicleTripSummary, tripNo);
				if (isFileSynchronized == true) {
					DataStorage.deleteFile(fileToSynchronize);

					// date_end is in seconds and the stored time is in milliseconds, so 90 becomes
					// 90000. If date_end is absent or 0, the last-sent time is not changed.
					if (endDate > 0) {
						InfoStorage
								.setLastTripSentToServerTime(endDate * 1000, mContext);
					}

				}

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return isFileSynchronized;
	}

	
	// TRACK
	
	/**
	 * try to sync all track files; a file is deleted if succesfully sent to
	 * server
	 */
	private static synchronized void doSynchronizeTrackFiles(boolean doFlush) {
		mIsSynchronizingTrack = true;

		// Sync all closed files for TrackData ( files not written to
		// anymore )
		File[] filesToSynchronize = DataStorage
				.getFinishedTrackFiles();
		float totalFilesToSync = filesToSynchronize.length;


		for (int i = 0; i < totalFilesToSync; i++) {

			synchronizeTrackDataFile(filesToSynchronize[i], doFlush); 

		}

		mIsSynchronizingTrack = false;

	}

	/**
	 * Try to sync one file only with the server
	 * 
	 * @param fileToSynchronize
	 *            : file in question to be synchronized
	 * @return true, if the file has been synchronized, false otherwise
	 */
	private static boolean synchronizeTrackDataFile(
			File fileToSynchronize, boolean doFlush) {
		boolean isFileSynchronized = false;
		JSONObject vehicleTrackAction;
		boolean canDoSync = canSynchronizeFile(fileToSynchronize, doFlush);



		if (canDoSync) {
			vehicleTrackAction = DataStorage.loadJSONFile(fileToSynchronize);
			
			// A file that cannot be loaded is deleted without being sent, so it is not retried on
			// every pass.
			if ( vehicleTrackAction != null ) { 
			
				isFileSynchronized = mServerCommunicator
						.sendTrackAction( vehicleTrackAction);
	
				if (isFileSynchronized == true) {
					DataStorage.deleteFile(fileToSynchronize);
	
				}
			} else {
				// file could not be loaded, delete it
				Log.i(TAG, "track null");
				DataStorage.deleteFile(fileToSynchronize);
			}

		}

		return isFileSynchronized;
	}
	
	
	
	/**
	 * Decides whether a file may be sent now, depending on the flush flag,
	 * the network state and the age of the file
	 * 
	 * @param file
	 * @param doFlush
	 * @return true if the file can be synchronized
	 */
	private static boolean canSynchronizeFile(File file, boolean doFlush) {
		boolean result = false;

		// With doFlush set, being connected is enough; the network state and the file's age are
		// ignored.
		if (doFlush) {
			result = NetworkUtils.isNetworkConnected(mContext);
		} else {
			int networkState = NetworkUtils.getNetworkState(mContext);
			// No network never allows a send.
			if (networkState == NetworkUtils.NETWORK_NONE) {
				result = false;
				return result;
			}
			if (networkState == NetworkUtils.NETWORK_MOBILE) {
				long lastModified = file.lastModified();
				long currentTimeMillis = System.currentTimeMillis();
				long oneHour = 3600 * 1000;
				// Only on a mobile link does file age matter. A file modified 30 minutes ago is
				// 1,800,000 ms old, which is under 3,600,000 ms, so it waits. No network and Wi-Fi
				// do not depend on age.
				if (currentTimeMillis - lastModified > oneHour) {
					result = true;
				} else {
					result = false;
				}
			}
			if (networkState == NetworkUtils.NETWORK_WIFI) {
				result = true;
			}

		}

		return result;

	}

	/**
	 * This method returns the total number of files that await synchronization
	 * 
	 * @return
	 */
	public static int getTotalNumberOfFilesToSynchronize() {

		// Track files are not counted. If one listing throws NullPointerException, the ones after
		// it stay null and count as zero.
		File historicalDataFiles[] = null;
		File summaryDataFiles[] = null;
		File alarmsDataFiles[] = null;
		File dtcsDataFiles[] = null;

		try {

			historicalDataFiles = DataStorage
					.getFinishedHistoricalDataFiles();
			summaryDataFiles = DataStorage.getFinishedTripSummaryDataFiles();
			alarmsDataFiles = DataStorage
					.getFinishedAlarmsDataFiles();
			dtcsDataFiles = DataStorage
					.getFinishedDtcsFiles();
		} catch (NullPointerException ex) {

		}

		int possible_nr = 0;
		int summary_nr = 0;
		int alarms_nr = 0;
		int dtcs_nr = 0;

		if (historicalDataFiles != null) {
			possible_nr = historicalDataFiles.length;
		}
		if (summaryDataFiles != null) {
			summary_nr = summaryDataFiles.length;
		}
		if (alarmsDataFiles != null) {
			alarms_nr = alarmsDataFiles.length;
		}
		if (dtcsDataFiles != null) {
			dtcs_nr = dtcsDataFiles.length;
		}

		int totalFilesToSynchronize = possible_nr + summary_nr + alarms_nr + dtcs_nr;

		return totalFilesToSynchronize;
	}

	/**
	 * This method returns the total number of summary files that await
	 * synchronization
	 * 
	 * @return
	 */
	public static int getTotalNumberOfTripSummariesToSynchronize() {

		// A NullPointerException from the listing is treated as no pending summaries.
		File summaryDataFiles[] = null;

		try {

			summaryDataFiles = DataStorage.getFinishedTripSummaryDataFiles();

		} catch (NullPointerException ex) {

		}

		int possible_nr = 0;

		if (summaryDataFiles != null) {
			possible_nr = summaryDataFiles.length;
		}

		return possible_nr;
	}

	private Runnable synchronizeDataRunnable = new Runnable() {

		@Override
		public void run() {

			// Each pass handles historical, alarm, dtc, trip summary and then track files. Track
			// files are sent only from here, never from the manual pass.
			while (mIsRunning) {

				// Check if network is on

				if (NetworkUtils.isNetworkConnected(mContext) == true) {


					// Nothing is listed or sent until the server setup check passes; the loop then
					// just sleeps until the next pass.
					if (mServerCommunicator.assertsServerSetup()) {

						File[] historicalDataFiles = DataStorage
								.getFinishedHistoricalDataFiles();
						File[] summaryDataFiles = DataStorage
								.getFinishedTripSummaryDataFiles();
						File[] alarmsDataFiles = DataStorage
								.getFinishedAlarmsDataFiles();
						File[] dtcsDataFiles = DataStorage
								.getFinishedDtcsFiles();

						// track
						File[] trackDataFiles = DataStorage
								.getFinishedTrackFiles();
						// /track


						int possible_nr = 0;
						int summary_nr = 0;
						int alarms_nr = 0;
						int dtcs_nr = 0;
						int track_nr = 0;

						if (historicalDataFiles != null) {
							possible_nr = historicalDataFiles.length;
						}
						if (summaryDataFiles != null) {
							summary_nr = summaryDataFiles.length;
						}
						if (alarmsDataFiles != null) {
							alarms_nr = alarmsDataFiles.length;
						}
						if (dtcsDataFiles != null) {
							dtcs_nr = dtcsDataFiles.length;
						}
						// track
						if (trackDataFiles != null) {
							track_nr = trackDataFiles.length;
						}
						// /track

						// If there are historical data files to send
						try {
						if (possible_nr > 0
								&& mIsSynchronizingHistoricalData == false) {

							doSynchronizeHistoricalFiles(false);

						}
						}catch (Exception e) {
							mIsSynchronizingHistoricalData = false;
							e.printStackTrace();
						}

						// If there are alarm files to send
						try {
						if (alarms_nr > 0
								&& mIsSynchronizingAlarms == false) {

							doSynchronizeAlarmsFiles(false);

						}
						}catch (Exception e) {
							mIsSynchronizingAlarms = false;
							e.printStackTrace();
						}
						
						// If there are dtc files to send
						try {
						if (dtcs_nr > 0
								&& mIsSynchronizingDtcs == false) {

							doSynchronizeDtcsFiles(false);

						}
						}catch (Exception e) {
							mIsSynchronizingDtcs = false;
							e.printStackTrace();
						}

						// If there are summary files to send
						try {
						if (summary_nr > 0
								&& mIsSynchronizingTripSummary == false) {

							// Sync historical files up to three more times
							// before sending the trip summaries
							for (int i = 0; i < 3; i++) {

								if (historicalDataFiles != null) {
									possible_nr = historicalDataFiles.length;
								}

								try {
								if (possible_nr > 0
										&& mIsSynchronizingHistoricalData == false) {
									doSynchronizeHistoricalFiles(false);
								}
								}
								catch (Exception e) {
									mIsSynchronizingHistoricalData = false;
									e.printStackTrace();
								}

							}

							// Do synchronization the tripSummary
							doSynchronizeTripSummaryFiles(false);

						}
						}catch (Exception e) {
							mIsSynchronizingTripSummary = false;
							e.printStackTrace();
						}

						// track
						try {

							if (track_nr > 0
									&& mIsSynchronizingTrack == false) {
								doSynchronizeTrackFiles(false);

							}

						}
						catch (Exception e) {
							mIsSynchronizingTrack = false;
							e.printStackTrace();
						}

						// /track

					}

				}

				try {
					int minutes = 10;
					// 10 * 60 * 1000 = 600,000 ms between passes. destroy() interrupts this sleep,
					// and the loop then rechecks mIsRunning.
					Thread.sleep(minutes * 60 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}

		}

	};

}
