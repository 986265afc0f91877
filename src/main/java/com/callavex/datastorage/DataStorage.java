package com.callavex.datastorage;

import android.content.Context;
import android.os.Environment;

import com.callavex.obd.OBDDeviceReceiveInterface;
import com.callavex.utils.Consts;
import com.callavex.utils.DateUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * This class converts the information received from the device into files. It also uses the location database
 * to add the stored points to the historical data and to delete old ones. It implements
 * {@link OBDDeviceReceiveInterface}
 *
 *
 */

public class DataStorage implements OBDDeviceReceiveInterface {

    private static String mCurrentVehicleCode = null;
    private static LocationDataStorage mLocationDataStorage = null;
    private static Context mContext = null;

    /**
     *
     * Constructor method. It also creates the folders of the current vehicle in which the historical data, alarms
     * and trip summary files will be stored
     *
     * @param vehicleCode   the device code of the OBD device that is connected
     * @param ctx           the context in which this object is created
     */
    public DataStorage(String vehicleCode, Context ctx){
        // These fields are static, so every instance shares them. The last DataStorage constructed
        // sets the vehicle folder and the location database that all the static store methods use.
        this.mCurrentVehicleCode = vehicleCode;
        this.mContext = ctx;
        this.mLocationDataStorage = new LocationDataStorage(this.mContext);
        // The per-vehicle folders are created up front because the store methods open their files
        // directly and never create a parent folder. mkdirs also creates "/Orvanta" and the
        // category folder when they are missing.
        File storageDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Orvanta/historical-data/" + this.mCurrentVehicleCode);
        if(!storageDirectory.exists()){
            storageDirectory.mkdirs();
        }
        File alarmsDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Orvanta/alarms/" + this.mCurrentVehicleCode);
        if(!alarmsDirectory.exists()){
            alarmsDirectory.mkdirs();
        }

        File tripSummaryDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Orvanta/trip-summary/" + this.mCurrentVehicleCode);
        if(!tripSummaryDirectory.exists()){
            tripSummaryDirectory.mkdirs();
        }
    }


    /**
     *
     * It deletes a file from the File System of the device given the File object
     *
     * @param fileToDelete  the file that needs to be deleted
     */
    public static void deleteFile(File fileToDelete){
        fileToDelete.delete();
    }

    /**
     *
     * It creates a JSON object with the content of a file that is in the File System of the device
     *
     * @param fileToLoad    the file which information need to be converted to a JSON object
     * @return              a JSON object with the information stored in the file, or null if it could not be read
     */
    public static JSONObject loadJSONFile(File fileToLoad){
        // Stays null on any failure, so callers must handle a null result for a missing file or a
        // file whose content is not a JSON object.
        JSONObject jsonFile = null;
        try{
            StringBuilder builder = new StringBuilder();
            int ch;
            // The store methods write UTF-8 bytes, so the file is read back as UTF-8 text.
            try (Reader in = new InputStreamReader(new FileInputStream(fileToLoad), StandardCharsets.UTF_8)) {
                while((ch = in.read()) != -1){
                    builder.append((char)ch);
                }
            }
            jsonFile = new JSONObject(builder.toString());
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return jsonFile;
    }

    /**
     *
     * It stores a file with an action made on the application, with the date and the app version
     *
     * @param action    the action that is being stored
     */
    public static void storeTrackActions(Consts.Action action){
        File trackDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Orvanta/track");
        if(!trackDirectory.exists()){
            trackDirectory.mkdirs();
        }
        // The file name is the write time in milliseconds plus ".srl". The stream is opened
        // without append, so a name already in use is overwritten.
        File fileToStore = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Orvanta/track/" + System.currentTimeMillis() + ".srl");

        JSONObject trackFile = new JSONObject();
        try {
            trackFile.put("date", DateUtils.toIsoFormatDate(System.currentTimeMillis()));
            trackFile.put("action", action.toString());
            // The app version is a fixed literal here and in the other track and trip summary
            // writers, so a version change must be made in every place.
            trackFile.put("appVersion", "2.2");
            try (FileOutputStream out = new FileOutputStream(fileToStore, false)) {
                out.write(trackFile.toString().getBytes());
            }
        }
        catch (JSONException je){
            je.printStackTrace();
        }
        catch (FileNotFoundException fnfe){
            fnfe.printStackTrace();
        }
        catch (IOException ie){
            ie.printStackTrace();
        }
    }

    /**
     * Stores the user action together with an identifier
     *
     * @param action    the action made by the user
     * @param id        the identifier related to the action
     */
    public static void storeTrackActions(Consts.Action action, String id)
    {
        File trackDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Orvanta/track");
        if(!trackDirectory.exists()){
            trackDirectory.mkdirs();
        }
        // Same file naming as the single-argument overload: write time in milliseconds plus
        // ".srl".
        File fileToStore = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Orvanta/track/" + System.currentTimeMillis() + ".srl");

        JSONObject trackFile = new JSONObject();
        try {
            trackFile.put("date", DateUtils.toIsoFormatDate(System.currentTimeMillis()));
            trackFile.put("action", action.toString());
            trackFile.put("id", id);
            trackFile.put("appVersion", "2.2");
            try (FileOutputStream out = new FileOutputStream(fileToStore, false)) {
                out.write(trackFile.toString().getBytes());
            }
        }
        catch (JSONException je){
            je.printStackTrace();
        }
        catch (FileNotFoundException fnfe){
            fnfe.printStackTrace();
        }
        catch (IOException ie){
            ie.printStackTrace();
        }
        catch (NullPointerException npe){
            npe.printStackTrace();
        }

    }

    /**
     *
     * It returns all the files that have stored the actions that were made on the application
     *
     * @return an array with all the files that are stored, or null if the folder does not exist
     */
    public static File[] getFinishedTrackFiles(){
        File trackDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Orvanta/track");
        File[] trackFiles = null;
        if(trackDirectory.exists()){
            // listFiles returns every entry in the folder, not only ".srl" files.
            trackFiles = trackDirectory.listFiles();
        }
        return trackFiles;
    }

    /**
     *
     * It deletes all the files inside the given folder and then the folder itself
     *
     * @param invalidFolder the folder to delete
     */
    public static void deleteInvalidFolder(File invalidFolder){
        if(invalidFolder != null && invalidFolder.isDirectory()){
            File[] invalidFiles = invalidFolder.listFiles();
            // Only the direct entries are deleted. A subfolder that still has content stays, and
            // then the folder itself stays too.
            for(int i = 0; i < invalidFiles.length; i++){
                invalidFiles[i].delete();
            }
            // Deleted last, because File.delete does not remove a directory that still has
            // entries.
            invalidFolder.delete();
        }
    }


    /**
     *
     * It stores the DTCs (Diagnostic Trouble Codes) in a separate file. Each code is converted to a JSON Object
     * with the date, the code and its type
     *
     * @param dtcsCodes the DTC array returned by the OBD Device
     * @param dtcType   the kind of the DTC
     */
    public static void storeDtcs(JSONArray dtcsCodes, String dtcType){
        File dtcsDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Orvanta/dtcs");
        if(!dtcsDirectory.exists()){
            dtcsDirectory.mkdirs();
        }
        // Unlike the vehicle files, DTC files go into one shared folder with no vehicle code in
        // the path.
        File fileToStore = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Orvanta/dtcs/" + System.currentTimeMillis() + ".srl");

        JSONObject dtcsFile = new JSONObject();
        JSONArray dtcsArray = new JSONArray();
        try {
            // An empty code array still writes a file whose "dtcs" array is empty. A null array
            // throws NullPointerException, which is not caught here.
            for(int i = 0; i < dtcsCodes.length(); i++)
            {
                JSONObject dtc = new JSONObject();
                // Every entry gets the time of storage, not a time reported by the device.
                dtc.put("date", DateUtils.toIsoFormatDate(System.currentTimeMillis()));
                dtc.put("code", dtcsCodes.get(i));
                dtc.put("type", dtcType);
                dtcsArray.put(dtc);
            }
            dtcsFile.put("dtcs", dtcsArray);
            try (FileOutputStream out = new FileOutputStream(fileToStore, false)) {
                out.write(dtcsFile.toString().getBytes());
            }
        }
        catch (JSONException je){
            je.printStackTrace();
        }
        catch (FileNotFoundException fnfe){
            fnfe.printStackTrace();
        }
        catch (IOException ie){
            ie.printStackTrace();
        }

    }

    /**
     *
     * It returns all the files that have information about the DTC codes that were stored
     *
     * @return an array with all the files that are stored, or null if the folder does not exist
     */
    public static File[] getFinishedDtcsFiles()
    {
        File dtcsDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Orvanta/dtcs");
        File[] dtcsFiles = null;
        if(dtcsDirectory.exists()){
            dtcsFiles = dtcsDirectory.listFiles();
        }
        return dtcsFiles;
    }

    /**
     *
     * It stores a file with the historical data in the folder of the current vehicle. Before storing it, it adds the
     * location points recorded between the first and the last dynamics sample (times in seconds, widened by ten
     * seconds on each side)
     *
     * @param historicalData    a JSON Object with the historical data received from the device
     */
    private static void storeHistoricalDataFile(JSONObject historicalData){
        // These defaults are only used if no sample times can be read. In that case "locationData"
        // is never added.
        long startTime = System.currentTimeMillis();
        long endTime = 0;
        try {
            JSONArray dynamicsData = historicalData.getJSONArray("dynamicsData");
            // Sample times are in seconds and the database times are in milliseconds. For example,
            // a first sample at 1600 s gives 1,600,000 - 10,000 = 1,590,000 ms, and a last sample
            // at 1900 s gives 1,910,000 ms.
            startTime = dynamicsData.getJSONObject(0).getLong("time")*1000 - 10000;
            // The first and last array entries are taken as the earliest and latest samples, so
            // the array is expected in time order.
            endTime = dynamicsData.getJSONObject(dynamicsData.length() - 1).getLong("time")*1000 + 10000;
            JSONArray locationData = mLocationDataStorage.getLocationsArray(startTime, endTime);
            historicalData.put("locationData",locationData);
        }
        catch (JSONException je){
            je.printStackTrace();
        }
        // The write happens even when the location lookup failed. It relies on the vehicle folder
        // created by the constructor.
        File dataFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Orvanta/historical-data/" + mCurrentVehicleCode + "/" + System.currentTimeMillis() + ".srl");
        try {
            try (FileOutputStream out = new FileOutputStream(dataFile, false)) {
                out.write(historicalData.toString().getBytes());
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     *
     * It returns the files of the first vehicle folder that has historical data files; if none has any, the
     * listing of the last folder
     *
     * @return an array with the files that are stored
     */
    public static File[] getFinishedHistoricalDataFiles(){
        File historicalDataDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Orvanta/historical-data");
        // Null when the base folder does not exist. An empty folder gives an empty array, and then
        // the method returns null.
        File[] historicalDataFolder = historicalDataDirectory.listFiles();
        File[] historicalDataFiles = null;
        if(historicalDataFolder != null) {
            for (int i = 0; i < historicalDataFolder.length; i++) {
                // Each pass replaces the previous listing. The loop stops at the first vehicle
                // folder that has files, otherwise the listing of the last folder is kept.
                historicalDataFiles = historicalDataFolder[i].listFiles();
                if(historicalDataFiles.length > 0){
                    break;
                }
            }
        }
        return historicalDataFiles;
    }

    /**
     *
     * It stores a file with the alarms data in the folder of the current vehicle
     *
     * @param alarmsData    a JSON Object with the alarms data received from the device
     */
    private static void storeAlarmsDataFile(JSONObject alarmsData){
        // Same naming rule as the other stores: vehicle folder, then write time in milliseconds
        // plus ".srl".
        File dataFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Orvanta/alarms/" + mCurrentVehicleCode + "/" + System.currentTimeMillis() + ".srl");
        try {
            try (FileOutputStream out = new FileOutputStream(dataFile, false)) {
                out.write(alarmsData.toString().getBytes());
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     *
     * It returns the files of the first vehicle folder that has alarms data files; if none has any, the
     * listing of the last folder
     *
     * @return an array with the files that are stored
     */
    public static File[] getFinishedAlarmsDataFiles(){
        File alarmsDataDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Orvanta/alarms");
        File[] alarmsDataFolder = alarmsDataDirectory.listFiles();
        File[] alarmsDataFiles = null;
        if(alarmsDataFolder != null) {
            for (int i = 0; i < alarmsDataFolder.length; i++) {
                // Same selection rule as for historical data: the first folder with files wins,
                // otherwise the last folder's listing is kept.
                alarmsDataFiles = alarmsDataFolder[i].listFiles();
                if(alarmsDataFiles.length > 0){
                    break;
                }
            }
        }
        return alarmsDataFiles;
    }


    /**
     *
     * It stores a file with the trip summary data in the folder of the current vehicle, adding the date in which it
     * is stored and the app version
     *
     * @param tripSummaryData    a JSON Object with the trip summary data received from the device
     */
    private static void storeTripSummaryDataFile(JSONObject tripSummaryData){
        File dataFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Orvanta/trip-summary/" + mCurrentVehicleCode + "/" + System.currentTimeMillis() + ".srl");
        try {
            // The two extra keys are added to the caller's object. If adding them fails, the file
            // is still written without them.
            tripSummaryData.put("date_stored", DateUtils.toUTCIsoFormatDate(System.currentTimeMillis()));
            tripSummaryData.put("app_version", "2.2");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            try (FileOutputStream out = new FileOutputStream(dataFile, false)) {
                out.write(tripSummaryData.toString().getBytes());
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     *
     * It returns the files of the first vehicle folder that has trip summary files; if none has any, the
     * listing of the last folder
     *
     * @return an array with the files that are stored
     */
    public static File[] getFinishedTripSummaryDataFiles(){
        File tripSummaryDataDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Orvanta/trip-summary");
        File[] tripSummaryDataFolder = tripSummaryDataDirectory.listFiles();
        File[] tripSummaryDataFiles = null;
        if(tripSummaryDataFolder != null) {
            for (int i = 0; i < tripSummaryDataFolder.length; i++) {
                // Same selection rule as for historical data: the first folder with files wins,
                // otherwise the last folder's listing is kept.
                tripSummaryDataFiles = tripSummaryDataFolder[i].listFiles();
                if(tripSummaryDataFiles.length > 0){
                    break;
                }
            }
        }
        return tripSummaryDataFiles;
    }

    /**
     *
     * Callback from {@link OBDDeviceReceiveInterface}. It stores the received information in a file
     *
     * @param historicalData    the JSON Object with information about the historical data
     */
    @Override
    public void onReceiveHistoricalData(JSONObject historicalData){
        storeHistoricalDataFile(historicalData);
    }


    /**
     *
     * Callback from {@link OBDDeviceReceiveInterface}. It stores the received information in a file
     *
     * @param alarmsData    the JSON Object with information about the alarms data
     */
    @Override
    public void onReceiveAlarmsData(JSONObject alarmsData){
        storeAlarmsDataFile(alarmsData);
    }

    /**
     *
     * Callback from {@link OBDDeviceReceiveInterface}. It stores the received information in a file
     *
     * @param tripSummaryData    the JSON Object with information about the trip summary data
     */
    @Override
    public void onReceiveTripSummaryData(JSONObject tripSummaryData){
        storeTripSummaryDataFile(tripSummaryData);
    }

    /**
     *
     * Callback from {@link OBDDeviceReceiveInterface}. Not used here
     *
     * @param vin    the VIN number of the vehicle
     */
    @Override
    public void onReceiveVIN(String vin){

    }

    /**
     *
     * Callback from {@link OBDDeviceReceiveInterface}. Not used here
     *
     * @param serialNumber    the Serial Number of the device
     */
    @Override
    public void onReceiveSerialNumber(String serialNumber){

    }

    /**
     *
     * Callback from {@link OBDDeviceReceiveInterface}. Not used here
     *
     * @param realTimeData    the data that the device has gotten at real time
     */
    @Override
    public void onReceiveRealTimeData(JSONObject realTimeData){

    }

    @Override
    public void onReceiveTripId(long tripId){

    }

    /**
     *
     * Callback from {@link OBDDeviceReceiveInterface}. Not used here
     *
     * @param storedDtcs    the stored DTC codes gotten from the device
     */
    @Override
    public void onReceiveStoredDtcs(JSONObject storedDtcs){

    }

    /**
     *
     * Callback from {@link OBDDeviceReceiveInterface}. Not used here
     *
     * @param pendingDtcs    the pending DTC codes gotten from the device
     */
    @Override
    public void onReceivePendingDtcs(JSONObject pendingDtcs){

    }

    /**
     *
     * Callback from {@link OBDDeviceReceiveInterface}. It deletes the location points older than the last device
     * update time kept in {@link InfoStorage}
     *
     * @param lastDate  the date received with the ping
     */
    @Override
    public void onReceivePing(long lastDate){
        // The lastDate received with the ping is not used. The cutoff is the stored update time,
        // and points strictly older than it are removed.
        long time = InfoStorage.getLastDeviceUpdateTime(mContext);
        mLocationDataStorage.deleteOlderLocationPoints(time);
    }

    /**
     *
     * Callback from {@link OBDDeviceReceiveInterface}. Not used here
     *
     * @param packetNumber    the number of the data packet received
     */
    @Override
    public void onReceiveDataPacket(long packetNumber){

    }


}
