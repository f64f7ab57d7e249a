/*
 * Reads sensor settings rows from the database, checks location permissions and the GPS provider,
 * then starts, refreshes or stops GPS listeners that write accepted fixes into a database table.
 * backgroundWork runs bindRequest, validateRequest and prepareRequest in that order on a new
 * thread, and mState keeps a second run from starting while one is marked RUNNABLE. A continuous
 * listener filters fixes by satellite count, elapsed time and distance moved. A one-shot listener
 * asks for a single GPS fix at most once per configured interval. Both hand each accepted fix to
 * saveLocationData on its own thread, and the mRequest list and the listener fields are shared
 * between runs.
 */
package pl.rennero.mspeed.service;

import android.Manifest.permission;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.time.DateUtils;
import org.sqlite.database.sqlite.SQLiteStatement;

import pl.rennero.mspeed.R;
import pl.rennero.mspeed.database.helper.DatabaseHelper;
import pl.rennero.mspeed.interfaces.JobIntegrator;
import pl.rennero.mspeed.text.DictionaryTextProvider;

/**
 * Closeable so an owner can stop continuous GPS updates; close touches only the continuous
 * listener.
 */
public class LocationServiceJob implements Closeable {
    private Context mContext;

    private JobIntegrator mJobIntegrator;

    /**
     * NEW after construction, RUNNABLE while a worker thread runs, and WAITING once that thread
     * finishes; backgroundWork returns at once while it reads RUNNABLE.
     */
    public volatile Thread.State mState;

    private volatile singleLocationListener mSingleLocationListener = null;

    private volatile locationListener mLocationListener = null;

    /**
     * The same list instance is cleared and refilled by bindRequest on every run, so callers
     * should not keep it across runs.
     */
    private volatile List<locationRequest> mRequest = null;

    /**
     * Read once in the constructor and used to pick the language of error toasts; a later language
     * change is not seen by this object.
     */
    private volatile int mCurrentLanguage;

    // define the Handler
    private static final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
             super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
        }
    }

    /**
     * Exceptions are logged, not thrown, so the object may exist with only the fields assigned
     * before the failure.
     */
    LocationServiceJob(Context context, JobIntegrator jobIntegrator){
        super();
        try {
            mState = Thread.State.NEW;
            mContext = context;
            mJobIntegrator = jobIntegrator;
            mRequest = new ArrayList<>();
            mCurrentLanguage = getCurrentLanguage();
        } catch (Exception ex){
            android.util.Log.e("locationServiceJob", this.toString().concat(" > ").concat(ex.toString()));
            ex.printStackTrace();
        }
    }

    /**
     * Returns the language id from the first row of SELECT_CURRENT_LANGUAGE queried with argument
     * "1", or the INTEGER_EMPTY resource value when there is no row or the query fails.
     */
    private int getCurrentLanguage(){
        final int integerGetCurrentLanguage = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
        try{
            String sql = mContext.getResources().getString(R.string.SELECT_CURRENT_LANGUAGE);
            try (Cursor data = DatabaseHelper.self(mContext).getWritableDatabase().rawQuery(sql, new String[]{String.valueOf(1)})) {
                if (data.moveToFirst()) {
                    int currentLanguage = data.getInt(DatabaseHelper.getColumnIndex(data, "DatabaseLanguageId"));
                    return currentLanguage;
                }
            }
        } catch (Exception ex){
            android.util.Log.e("getCurrentLanguage", this.toString().concat(" > ").concat(ex.toString()));
            ex.printStackTrace();
        }
        return integerGetCurrentLanguage;
    }

    /**
     * Returns at once; the database reads, checks and listener changes all happen on a new thread.
     */
    public void backgroundWork(){
        try {
            if(mState == Thread.State.RUNNABLE) return;
            mState = Thread.State.RUNNABLE;
            // The finally block sets WAITING even after an early return or an exception, so the
            // next backgroundWork call can run again.
            new Thread() {
                public void run() {
                    try {
                        mRequest = bindRequest();
                        // If any active category 0 request fails its checks, no listener is
                        // created, refreshed or stopped on this run.
                        if(!validateRequest()){
                            return;
                        }
                        prepareRequest();
                    } catch (Exception ex) {
                        android.util.Log.e("mServiceHandler.post", this.toString().concat(" > ").concat(ex.toString()));
                        ex.printStackTrace();
                    } finally {
                        mState = Thread.State.WAITING;
                    }
                }
            }.start();
        } catch (Exception ex){
            android.util.Log.e("backgroundWork", this.toString().concat(" > ").concat(ex.toString()));
            ex.printStackTrace();
        }
    }

    /**
     * Only category 0 rows are handled; a name of "locationrequest" (case ignored) drives the
     * one-shot listener, "location" drives the continuous one, and any other name is skipped.
     */
    private void prepareRequest(){
        try {
            if(mRequest == null){
                return;
            }
            for(int i = 0; i < mRequest.size(); i++) {
                if(mRequest.get(i).getCategory() == 0){
                    if(mRequest.get(i).getName().equalsIgnoreCase("locationrequest")){
                        prepareSingleLocationRequest(mRequest.get(i));
                    }
                    if(mRequest.get(i).getName().equalsIgnoreCase("location")){
                        prepareLocationRequest(mRequest.get(i));
                    }
                }
            }
        } catch (Exception ex){
            android.util.Log.e("prepareRequest", this.toString().concat(" > ").concat(ex.toString()));
            ex.printStackTrace();
        }
    }

    /**
     * The continuous listener is created once and reused: an inactive row removes its updates and
     * drops it, while an active row reapplies its thresholds and registers for updates again on
     * every run.
     */
    private void prepareLocationRequest(locationRequest request){
        try {
            if(request.getActive() && mLocationListener == null){
                mLocationListener = new locationListener(request);
            }
            if(!request.getActive() && mLocationListener != null){
                mLocationListener.close();
                mLocationListener = null;
            }
            if(request.getActive()){
                mLocationListener.updateState(request);
            }
        } catch (Exception ex){
            android.util.Log.e("prepareLocation", this.toString().concat(" > ").concat(ex.toString()));
            ex.printStackTrace();
        }
    }

    /**
     * The one-shot listener is created once while active; an inactive row only drops the
     * reference, and an active row lets updateState decide whether a new fix is due.
     */
    private void prepareSingleLocationRequest(locationRequest request){
        try {
            if(request.getActive() && mSingleLocationListener == null){
                mSingleLocationListener = new singleLocationListener(request);
            }
            if(!request.getActive()){
                mSingleLocationListener = null;
            }
            if(request.getActive()){
                mSingleLocationListener.updateState(request);
            }
        } catch (Exception ex){
            android.util.Log.e("prepareSingleLocation", this.toString().concat(" > ").concat(ex.toString()));
            ex.printStackTrace();
        }
    }

    /**
     * Stops at the first category 0 request that fails; an exception thrown during the loop is
     * logged and the method still returns true.
     */
    private boolean validateRequest(){
        try {
            for (int i = 0; i < mRequest.size(); i++) {
                if (mRequest.get(i).getCategory() == 0) {
                    if(!validateLocationRequest(mRequest.get(i))){
                        return false;
                    }
                }
            }
        } catch (Exception ex){
            android.util.Log.e("validateRequest", this.toString().concat(" > ").concat(ex.toString()));
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * Inactive requests pass. Active ones need coarse and fine location permission and an enabled
     * GPS provider; each failure posts the same dictionary text as a toast and returns false.
     */
    private boolean validateLocationRequest(locationRequest request){
        try {
            if(!request.getActive()) {
                return true;
            }
            final int currentLanguage = mCurrentLanguage;
            // This id comes from the ErrorBodyText column, because fromCursor stores that column
            // as the message id.
            final int textId = request.mErrorMessageTextId;
            final int dictId = request.getErrorDictionaryId();
            final DictionaryTextProvider textProvider = new DictionaryTextProvider(mContext);
            if (ContextCompat.checkSelfPermission(mContext, permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                String text = textProvider.text(dictId, currentLanguage, textId, null);
                mJobIntegrator.postToast(text);
                return false;
            }
            if (ContextCompat.checkSelfPermission(mContext, permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                String text = textProvider.text(dictId, currentLanguage, textId, null);
                mJobIntegrator.postToast(text);
                return false;
            }
            LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                String text = textProvider.text(dictId, currentLanguage, textId, null);
                mJobIntegrator.postToast(text);
                return false;
            }
        } catch (Exception ex){
            android.util.Log.e("validateLocationRequest", this.toString().concat(" > ").concat(ex.toString()));
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * Runs SELECT_SENSOR with the argument "SatelliteLimit" and adds one locationRequest per row;
     * on failure the list holds only the rows read before it, since it was cleared first.
     */
    private List<locationRequest> bindRequest(){
        try {
            mRequest.clear();
            String sql = mContext.getResources().getString(R.string.SELECT_SENSOR);
            try (Cursor data = DatabaseHelper.self(mContext).getWritableDatabase().rawQuery(sql, new String[]{"SatelliteLimit"})) {
                if (data.moveToFirst()) {
                    while (!data.isAfterLast()) {
                        mRequest.add(new locationRequest().fromCursor(data));
                        data.moveToNext();
                    }
                }
            }
        } catch (Exception ex) {
            pl.rennero.mspeed.log.Log.LogE(mContext, this.getClass().getName(), ex);
            android.util.Log.e("bindRequest", this.toString().concat(" > ").concat(ex.toString()));
            ex.printStackTrace();
        }
        return mRequest;
    }

    /**
     * Inserts one row per fix and runs on the short-lived threads started by the listeners; errors
     * are logged and the fix is lost.
     */
    private void saveLocationData(String sensor, Location location){
        try {
            int satellites = 0;
            // When the fix has no extras, or no satellites entry, the count is stored as 0 instead
            // of stopping the insert.
            try {
                Bundle locationExtra = location.getExtras();
                satellites = locationExtra.getInt("satellites");
            } catch (Exception ex) {
                android.util.Log.e("satellites", this.toString().concat(" > ").concat(ex.toString()));
                ex.printStackTrace();
            }
            // query database
            String sql = mContext.getResources().getString(R.string.INSERT_LOCATION_DATA);
            // A new statement is compiled on each call, so concurrent saves from separate threads
            // do not share bound values.
            SQLiteStatement statement = DatabaseHelper.self(mContext).getWritableDatabase().compileStatement(sql);
            statement.bindDouble(1, location.getLatitude());
            statement.bindDouble(2, location.getLongitude());
            statement.bindLong(3, 1L);
            statement.bindDouble(4, location.getAltitude());
            statement.bindDouble(5, location.getSpeed());
            statement.bindDouble(6, location.getBearing());
            statement.bindDouble(7, location.getBearing());
            statement.bindDouble(8, location.getAccuracy());
            statement.bindLong(9, 1L);
            statement.bindLong(10, satellites);
            // The tag tells rows apart by source: "LocationSensor" for the continuous listener and
            // "LocationRequestSensor" for the one-shot listener.
            statement.bindString(11, sensor);
            statement.execute();
        } catch (Exception e) {
            pl.rennero.mspeed.log.Log.LogE(mContext, this.getClass().getName(), e);
            e.printStackTrace();
        }
    }

    /**
     * Holds the thresholds from its request plus the last saved fix and its save time, which
     * onLocationChanged compares new fixes against.
     */
    public final class locationListener implements LocationListener, Closeable {
        private int mTimeOffset;
        private int mDistanceOffset;
        private int mSatellites;
        private Location mLastLocation = null;
        private Date mLastRequest;

        locationListener(locationRequest request){
            mTimeOffset = request.getTimeOffset();
            mDistanceOffset = request.getDistanceOffset();
            mSatellites = request.getSatelliteLimit();
        }

        /**
         * Registers with zero minimum time and distance on the main looper, so every fix arrives
         * on the main thread and all filtering happens in onLocationChanged.
         */
        public void updateState(locationRequest request){
            mTimeOffset = request.getTimeOffset();
            mDistanceOffset = request.getDistanceOffset();
            mSatellites = request.getSatelliteLimit();
            LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this, Looper.getMainLooper());
        }

        /**
         * Saves a fix if it is the first, if more than mTimeOffset ms have passed since the last
         * save, or if it lies more than mDistanceOffset metres from the last saved fix. For
         * example, with 5000 ms and 10 m, a fix 3 s later and 12 m away is saved, but one 3 s
         * later and 4 m away is skipped.
         */
        @Override
        public void onLocationChanged(Location location) {
            try {
                int satellites = 0;
                try {
                    Bundle locationExtra = location.getExtras();
                    satellites = locationExtra.getInt("satellites");
                    // Fixes seen by fewer satellites than the limit are dropped; if the count
                    // cannot be read, the exception is caught and the fix is not filtered by
                    // satellites.
                    if(satellites < mSatellites){
                        return;
                    }
                } catch (Exception ex) {
                    android.util.Log.e("satellites", this.toString().concat(" > ").concat(ex.toString()));
                    ex.printStackTrace();
                }
                if(mLastLocation == null) {
                    mLastLocation = location;
                    mLastRequest = Calendar.getInstance().getTime();
                    // The insert runs off the main thread because this callback runs on the main
                    // looper.
                    new Thread(() -> saveLocationData("LocationSensor", location)).start();
                    return;
                }
                if(Calendar.getInstance().getTime().after(DateUtils.addMilliseconds(mLastRequest, mTimeOffset))) {
                    mLastLocation = location;
                    mLastRequest = Calendar.getInstance().getTime();
                    new Thread(() -> saveLocationData("LocationSensor", location)).start();
                    return;
                }
                if(Math.abs(mLastLocation.distanceTo(location)) > mDistanceOffset) {
                    mLastLocation = location;
                    mLastRequest = Calendar.getInstance().getTime();
                    new Thread(() -> saveLocationData("LocationSensor", location)).start();
                }
            } catch (Exception ex){
                android.util.Log.e("onLocationChanged", this.toString().concat(" > ").concat(ex.toString()));
                ex.printStackTrace();
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        /**
         * Removes this listener from GPS updates; the owner clears its reference so the next
         * active run builds a new one.
         */
        @Override
        public void close() {
            try{
                LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
                if(locationManager != null){
                    locationManager.removeUpdates(this);
                }
            } catch (Exception ex){
                android.util.Log.e("close", this.toString().concat(" > ").concat(ex.toString()));
                ex.printStackTrace();
            }
        }
    }

    /**
     * The interval is final and taken from the first request, so later updateState calls cannot
     * change it; mLastRequest moves when a fix arrives, not when one is asked for.
     */
    public final class singleLocationListener implements LocationListener {
        private final int mTimeOffset;
        private Date mLastRequest;
        singleLocationListener(locationRequest request){
            mTimeOffset = request.getTimeOffset();
            // start one interval in the past so the first request fires at once
            mLastRequest = DateUtils.addMilliseconds(Calendar.getInstance().getTime(), -mTimeOffset);
        }

        /**
         * With a 60000 ms interval and the last fix at time t, a call at t plus 30 s does nothing
         * and a call at t plus 61 s asks for one GPS fix.
         */
        public void updateState(locationRequest request){
            if(Calendar.getInstance().getTime().after(DateUtils.addMilliseconds(mLastRequest, mTimeOffset))) {
                LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
                locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, Looper.getMainLooper());
            }
        }

        @Override
        public void onLocationChanged(Location location) {
            // Resetting the time here starts the next interval from the moment this fix arrived.
            new Thread(() -> saveLocationData("LocationRequestSensor", location)).start();
            mLastRequest = Calendar.getInstance().getTime();
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    /**
     * Clears the field before closing the old listener, so a later prepare run sees null and
     * creates a fresh listener.
     */
    @Override
    public void close(){
        final locationListener listener = mLocationListener;
        mLocationListener = null;
        if(listener != null){
            listener.close();
        }
    }

    /**
     * One settings row for a sensor. It is an inner class because it reads the INTEGER_EMPTY
     * resource through mContext.
     */
    public final class locationRequest {
        private String mName;
        private int mCategory;
        private int mErrorDictionaryId;
        private int mErrorTitleTextId;
        private int mErrorMessageTextId;
        private int mTimeOffset;
        private int mDistanceOffset;
        private int mAngle;
        private int mSatelliteLimit;
        private boolean mActive;

        locationRequest(){
            final int offset = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
            mName = "";
            mCategory = offset;
            mErrorDictionaryId = offset;
            mErrorTitleTextId = offset;
            mErrorMessageTextId = offset;
            mTimeOffset = offset;
            mDistanceOffset = offset;
            mAngle = offset;
            mActive = false;
            // A row without a SatelliteLimit column keeps a limit of 3 satellites.
            mSatelliteLimit = 3;
        }

        public String getName() {
            return mName;
        }
        public void setName(String name) {
            mName = name;
        }

        public int getCategory() {
            return mCategory;
        }
        public void setCategory(int category) {
            mCategory = category;
        }

        public int getErrorDictionaryId() {
            return mErrorDictionaryId;
        }
        public void setErrorDictionaryId(int errorDictionaryId) {
            mErrorDictionaryId = errorDictionaryId;
        }

        public int getErrorTitleTextId() {
            return mErrorTitleTextId;
        }
        public void setErrorTitleTextId(int errorTitleTextId) {
            mErrorTitleTextId = errorTitleTextId;
        }

        public int getErrorMessageTextId() {
            return mErrorMessageTextId;
        }
        public void setErrorMessageTextId(int errorMessageTextId) {
            mErrorMessageTextId = errorMessageTextId;
        }

        public int getTimeOffset() {
            return mTimeOffset;
        }
        public void setTimeOffset(int timeOffset) {
            mTimeOffset = timeOffset;
        }

        public int getDistanceOffset() {
            return mDistanceOffset;
        }
        public void setDistanceOffset(int distanceOffset) {
            mDistanceOffset = distanceOffset;
        }

        public int getAngle() {
            return mAngle;
        }
        public void setAngle(int angle) {
            mAngle = angle;
        }

        public boolean getActive() {
            return mActive;
        }
        public void setActive(boolean active) {
            mActive = active;
        }

        public int getSatelliteLimit() {
            return mSatelliteLimit;
        }
        public void setSatelliteLimit(int satelliteLimit) {
                mSatelliteLimit = satelliteLimit;
        }

        /**
         * Each setter runs only when its column index is greater than INTEGER_EMPTY, so absent
         * columns keep the constructor defaults, and Active is true only for the value 1.
         */
        public locationRequest fromCursor(Cursor data){
            final int offset = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
            int index;
            index = DatabaseHelper.getColumnIndex(data, "Name");
            if(index > offset){
                setName(data.getString(index));
            }
            index = DatabaseHelper.getColumnIndex(data, "Category");
            if(index > offset){
                setCategory(data.getInt(index));
            }
            index = DatabaseHelper.getColumnIndex(data, "ErrorDictionary");
            if(index > offset){
                setErrorDictionaryId(data.getInt(index));
            }
            // The ErrorMessageText column fills the title id and ErrorBodyText fills the message
            // id, which is the one validateLocationRequest shows.
            index = DatabaseHelper.getColumnIndex(data, "ErrorMessageText");
            if(index > offset){
                setErrorTitleTextId(data.getInt(index));
            }
            index = DatabaseHelper.getColumnIndex(data, "ErrorBodyText");
            if(index > offset){
                setErrorMessageTextId(data.getInt(index));
            }
            index = DatabaseHelper.getColumnIndex(data, "MinTime");
            if(index > offset){
                setTimeOffset(data.getInt(index));
            }
            index = DatabaseHelper.getColumnIndex(data, "MinDistance");
            if(index > offset){
                setDistanceOffset(data.getInt(index));
            }
            index = DatabaseHelper.getColumnIndex(data, "Angle");
            if(index > offset){
                setAngle(data.getInt(index));
            }
            index = DatabaseHelper.getColumnIndex(data, "Active");
            if(index > offset){
                setActive(data.getInt(index) == 1);
            }
            index = DatabaseHelper.getColumnIndex(data, "SatelliteLimit");
            if(index > offset){
                setSatelliteLimit(data.getInt(index));
            }
            // For one-shot rows the Sleep column replaces MinTime as the interval between single
            // requests.
            if(this.getName().equalsIgnoreCase("locationrequest")){
                index = DatabaseHelper.getColumnIndex(data, "Sleep");
                if(index > offset){
                    setTimeOffset(data.getInt(index));
                }
            }
            return this;
        }
    }
}
