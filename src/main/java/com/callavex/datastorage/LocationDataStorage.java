package com.callavex.datastorage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A {@link SQLiteOpenHelper} that keeps a table of location points (time, latitude, longitude, altitude, speed,
 * bearing and accuracy), where every element is stored in a column of the table.
 *
 */
public class LocationDataStorage extends SQLiteOpenHelper {


    public static final String LOCATION_DATABASE_NAME = "LOCATION_DATABASE.db";
    public static final String LOCATION_DATA_TABLE_NAME = "LOCATION_POINTS";
    public static final String LOCATION_DATA_COLUMN_ID = "ID";
    public static final String LOCATION_DATA_COLUMN_TIME = "TIME";
    public static final String LOCATION_DATA_COLUMN_LATITUDE = "LATITUDE";
    public static final String LOCATION_DATA_COLUMN_LONGITUDE = "LONGITUDE";
    public static final String LOCATION_DATA_COLUMN_ALTITUDE = "ALTITUDE";
    public static final String LOCATION_DATA_COLUMN_SPEED = "SPEED";
    public static final String LOCATION_DATA_COLUMN_BEARING = "BEARING";
    public static final String LOCATION_DATA_COLUMN_ACCURACY = "ACCURACY";

    public LocationDataStorage( Context context ) {
        // Version 1. Raising this number runs onUpgrade, which discards every stored point.
        super( context, LOCATION_DATABASE_NAME, null, 1 );
    }

    /**
     * It creates the table of location points.
     *
     * @param db The database where the table is going to be created.
     */
    @Override
    public void onCreate( SQLiteDatabase db ) {

        // TIME holds milliseconds as an integer, so the range and delete queries compare it
        // numerically.
        String command = "create table " + LOCATION_DATA_TABLE_NAME + " (" +
                LOCATION_DATA_COLUMN_ID + " integer primary key autoincrement, " +
                LOCATION_DATA_COLUMN_TIME + " integer, " +
                LOCATION_DATA_COLUMN_LATITUDE + " real, " +
                LOCATION_DATA_COLUMN_LONGITUDE + " real, " +
                LOCATION_DATA_COLUMN_ALTITUDE + " real, " +
                LOCATION_DATA_COLUMN_SPEED + " real, " +
                LOCATION_DATA_COLUMN_BEARING + " real, " +
                LOCATION_DATA_COLUMN_ACCURACY + " real);";

        db.execSQL( command );
    }

    /**
     *
     * It is executed when the database version changes; it drops the old table and creates it again.
     *
     * @param db            the database where the statements are executed
     * @param oldVersion    the older version of the database
     * @param newVersion    the new version of the database
     */
    @Override
    public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion ) {
        // No migration is done. All location points are lost when the version changes.
        db.execSQL( "DROP TABLE IF EXISTS " + LOCATION_DATA_TABLE_NAME );
        onCreate( db );
    }

    /**
     *
     * It creates a location point in the database with all the data to be stored.
     *
     * @param time      the time in miliseconds since Unix Time
     * @param latitude  the latitude of the current location
     * @param longitude the longitude of the current location
     * @param altitude  the altitude of the current location
     * @param speed     the speed of the current location
     * @param bearing   the bearing of the current location
     * @param accuracy  the accuracy of the current location
     * @return          always true
     */
    public boolean insertLocationPoint( long time, double latitude, double longitude, double altitude, float speed, float bearing, float accuracy ) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put( LOCATION_DATA_COLUMN_TIME, time );
        contentValues.put( LOCATION_DATA_COLUMN_LATITUDE, latitude );
        contentValues.put( LOCATION_DATA_COLUMN_LONGITUDE, longitude );
        contentValues.put( LOCATION_DATA_COLUMN_ALTITUDE, altitude );
        contentValues.put( LOCATION_DATA_COLUMN_SPEED, speed );
        contentValues.put( LOCATION_DATA_COLUMN_BEARING, bearing );
        contentValues.put( LOCATION_DATA_COLUMN_ACCURACY, accuracy );
        db.insert( LOCATION_DATA_TABLE_NAME, null, contentValues );
        // The row id returned by insert is not checked, so true is returned whether or not the row
        // was added.
        return true;
    }

    /**
     * It updates an already stored location point with the data given.
     *
     * @param id        the id in the table of the location point
     * @param time      the time in miliseconds since Unix Time
     * @param latitude  the latitude of the current location
     * @param longitude the longitude of the current location
     * @param altitude  the altitude of the current location
     * @param speed     the speed of the current location
     * @param bearing   the bearing of the current location
     * @param accuracy  the accuracy of the current location
     * @return          always true
     */
    public boolean updateLocationPoint( Integer id, long time, double latitude, double longitude, double altitude, float speed, float bearing, float accuracy ) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put( LOCATION_DATA_COLUMN_TIME, time );
        contentValues.put( LOCATION_DATA_COLUMN_LATITUDE, latitude );
        contentValues.put( LOCATION_DATA_COLUMN_LONGITUDE, longitude );
        contentValues.put( LOCATION_DATA_COLUMN_ALTITUDE, altitude );
        contentValues.put( LOCATION_DATA_COLUMN_SPEED, speed );
        contentValues.put( LOCATION_DATA_COLUMN_BEARING, bearing );
        contentValues.put( LOCATION_DATA_COLUMN_ACCURACY, accuracy );
        db.update( LOCATION_DATA_TABLE_NAME, contentValues, LOCATION_DATA_COLUMN_ID + " = ?", new String[]{Integer.toString(id)} );
        return true;
    }

    /**
     *
     * It returns the total number of rows in the database
     *
     * @return the number of entries in the database
     */
    public int getNumberOfRows(){
        // queryNumEntries returns a long, which is narrowed to int here.
        int numRows = (int) DatabaseUtils.queryNumEntries(this.getReadableDatabase(), LOCATION_DATA_TABLE_NAME);
        return numRows;
    }

    /**
     * It deletes a row in the database given the id of the Location Point.
     *
     * @param id    the id of the location point in the database
     * @return      the number of rows affected by this operation
     */
    public Integer deleteLocationPoint( Integer id ) {
        SQLiteDatabase db = this.getWritableDatabase();
        int rows = db.delete( LOCATION_DATA_TABLE_NAME, LOCATION_DATA_COLUMN_ID + " = ?",
                new String[]{Integer.toString(id)} );
        return rows;
    }

    /**
     *
     * It deletes the rows whose time is less than the given startTime
     *
     * @param startTime the time in miliseconds since Unix Time
     * @return          the number of rows affected by this operation
     */
    public Integer deleteOlderLocationPoints(long startTime){
        SQLiteDatabase  db = this.getWritableDatabase();
        // Strict less-than, so a point whose time equals startTime is kept. With a null where-args
        // array, the time is embedded as a number literal.
        int rows = db.delete(LOCATION_DATA_TABLE_NAME, LOCATION_DATA_COLUMN_TIME + " < " + Long.toString(startTime), null);
        // Closing here does not end the helper: the next getWritableDatabase or
        // getReadableDatabase call opens it again.
        db.close();
        return rows;
    }

    /**
     *
     * It returns all the information of a Location Point with the id given in the database
     *
     * @param id    the id in the dataset of the location point
     * @return      the cursor with all the data of the current data set
     */
    public Cursor getDataById( int id ) {
        SQLiteDatabase db = this.getReadableDatabase();
        String command = "select * from " + LOCATION_DATA_TABLE_NAME + " where " + LOCATION_DATA_COLUMN_ID + " = " +  id;
        // The database stays open: the cursor is filled only when it is read, and closing it is
        // left to the caller.
        Cursor res =  db.rawQuery(command, null );
        return res;
    }

    /**
     *
     * It returns all the location points whose time is between the two given times, both included
     *
     * @param startTime the time in miliseconds since Unix Time
     * @param endTime   the time in miliseconds since Unix Time
     * @return          the cursor with all the data of the current data set
     */
    public Cursor getDataBetweenTimes( long startTime, long endTime ) {
        SQLiteDatabase db = this.getReadableDatabase();
        // Both bounds are inclusive. There is no ORDER BY, so the SQL does not fix the row order.
        String command = "select * from " + LOCATION_DATA_TABLE_NAME + " where " + LOCATION_DATA_COLUMN_TIME + " >= " +  startTime + " and " + LOCATION_DATA_COLUMN_TIME + " <= " + endTime;
        Cursor res =  db.rawQuery(command, null );
        return res;
    }


    /**
     *
     * It returns a JSON array with all the info of the location points stored between the given times. It is used
     * in the {@link DataStorage} class to add the locations to the historical data of a trip
     *
     * @param startTime the start time of the trip that is being stored
     * @param endTime   the end time of the trip that is being stored
     * @return          the array with the location points
     */
    public JSONArray getLocationsArray(long startTime, long endTime){
        JSONArray locations = new JSONArray();
        Cursor  c = getDataBetweenTimes(startTime, endTime);
        // On an empty result the count is 0, so the loop does not run and an empty array is
        // returned.
        c.moveToFirst();
        int points = c.getCount();
        for(int i=0; i < points; i++){
            // Float columns are widened to double when put into the JSON object.
            float locationAccuracy = c.getFloat(c.getColumnIndex(LOCATION_DATA_COLUMN_ACCURACY));
            double locationAltitude = c.getDouble(c.getColumnIndex(LOCATION_DATA_COLUMN_ALTITUDE));
            float locationBearing = c.getFloat(c.getColumnIndex(LOCATION_DATA_COLUMN_BEARING));
            double locationLatitude = c.getDouble(c.getColumnIndex(LOCATION_DATA_COLUMN_LATITUDE));
            double locationLongitude = c.getDouble(c.getColumnIndex(LOCATION_DATA_COLUMN_LONGITUDE));
            float locationSpeed = c.getFloat(c.getColumnIndex(LOCATION_DATA_COLUMN_SPEED));
            long locationTime = c.getLong(c.getColumnIndex(LOCATION_DATA_COLUMN_TIME));
            JSONObject locationPoint = new JSONObject();
            try {
                // JSONObject.put rejects NaN and infinite numbers. The point is then still added,
                // holding only the keys put before the failing one.
                locationPoint.put("accuracy",locationAccuracy);
                locationPoint.put("altitude",locationAltitude);
                locationPoint.put("bearing",locationBearing);
                locationPoint.put("latitude",locationLatitude);
                locationPoint.put("longitude",locationLongitude);
                locationPoint.put("speed",locationSpeed);
                locationPoint.put("time",locationTime);
            }
            catch (JSONException je){
                je.printStackTrace();
            }
            locations.put(locationPoint);
            c.moveToNext();
        }
        // Closing the cursor is left to this method, because getDataBetweenTimes returns it open.
        c.close();
        return locations;
    }

}
