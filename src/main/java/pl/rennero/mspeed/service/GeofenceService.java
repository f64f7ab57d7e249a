/*
 * Keeps the platform geofence registrations in step with the geofence rows of the local database,
 * as a foreground service that runs again every 30 seconds. Unless mState marks a pass as already
 * running, each onStartCommand calls bindGeofence, which walks the SELECT_GEOFENCE query. Rows
 * that are active and not finished are registered through GeofencingClient, and rows with Active 0
 * or a set Finish flag are unregistered. A default SharedPreferences entry keyed by the geofence
 * code records each successful registration so later passes skip it, and removal clears it.
 * onFinish then arms an exact alarm that starts the service again and marks the state as waiting;
 * transitions reach GeofenceBroadcastReceiver through one shared PendingIntent.
 */
package pl.rennero.mspeed.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.drakeet.support.toast.ToastCompat;

import org.json.JSONObject;

import pl.rennero.mspeed.ContainerActivity;
import pl.rennero.mspeed.R;
import pl.rennero.mspeed.database.helper.DatabaseHelper;
import pl.rennero.mspeed.interfaces.JobIntegrator;
import pl.rennero.mspeed.receiver.GeofenceBroadcastReceiver;

/**
 * Also acts as the completion listener of each addGeofences task, so failed registrations get
 * logged.
 */
public class GeofenceService extends Service implements JobIntegrator, OnCompleteListener<Void> {
    public static final String TAG = "GEOFENCE_SERVICE";
    public static final int JOB_SCHEDULE_TIME = 30; // sec
    public static final int JOB_TAG = 999;
    public static final String CHANNEL_ID = "mspeed.channel";
    /**
     * Uses its own channel for posted notifications, while CHANNEL_ID holds the same string as the
     * foreground channel in DataService.
     */
    public static final String SERVICE_CHANNEL_ID = "mspeed.geofenceservice.channel";
    /**
     * Values of the Active column; GEOFENCE_ACTIVE is also compared against the Finish column.
     */
    private static final int GEOFENCE_ACTIVE = 1;
    private static final int GEOFENCE_DISABLE = 0;
    private GeofencingClient mGeofencingClient;
    /**
     * Built lazily on first use, then reused for every registration.
     */
    private PendingIntent mPendingIntent = null;
    /**
     * Thread.State serves only as a flag: NEW before the first pass, RUNNABLE while a binding pass
     * runs, WAITING once onFinish has armed the next alarm. volatile makes each write visible
     * across threads.
     */
    private volatile Thread.State mState = Thread.State.NEW;

    public int pendingIntentFlag() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        else
            return PendingIntent.FLAG_UPDATE_CURRENT;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Builds the same ongoing foreground notification as DataService, minus the priority and
     * ticker settings; it opens the app's system settings and returns null on failure.
     */
    private Notification notification(String title, String description) {
        try {
            Intent settingsIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
            PendingIntent notificationIntent = PendingIntent.getActivity(this, JOB_TAG, settingsIntent, pendingIntentFlag());
            NotificationCompat.Builder b;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                b = new NotificationCompat.Builder(this, CHANNEL_ID);
            } else {
                b = new NotificationCompat.Builder(this);
            }
            if (Build.VERSION.SDK_INT >= 21) b.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_gray);
            b.setOngoing(true);
            b.setLocalOnly(true);
            b.setContentTitle(title);
            b.setContentText(description);
            b.setContentIntent(notificationIntent);
            b.setLargeIcon(bitmap);
            b.setSmallIcon(R.mipmap.ic_launcher_gray);
            b.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY);
            b.setOnlyAlertOnce(true);
            return b.build();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Creates each channel on API 26+ only if it is not registered yet, using its id as the name.
     */
    private void createNotificationChannel(String key) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = getSystemService(NotificationManager.class);
                if (notificationManager.getNotificationChannel(key) == null) {
                    NotificationChannel serviceChannel = new NotificationChannel(key, key, NotificationManager.IMPORTANCE_DEFAULT);
                    notificationManager.createNotificationChannel(serviceChannel);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            System.loadLibrary("sqliteX");
            // The geofencing client is obtained before any start command, so bindGeofence can rely
            // on it.
            mGeofencingClient = LocationServices.getGeofencingClient(this);
            createNotificationChannel(CHANNEL_ID);
            createNotificationChannel(SERVICE_CHANNEL_ID);
            // Channels are created first because startForeground needs a valid channel for its
            // notification on API 26+.
            startForeground(JOB_TAG, notification("2023.04.26.1604", null));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        try {
            // skip while a previous binding pass is still running
            if (mState != Thread.State.RUNNABLE) {
                mState = Thread.State.RUNNABLE;
                try {
                    // The finally block arms the next alarm and sets WAITING even when binding
                    // throws, so the 30-second cycle continues.
                    bindGeofence(this);
                } finally {
                    onFinish();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // START_STICKY has the system recreate the service after a kill; the intent is not read,
        // so a null intent does not matter.
        return START_STICKY;
    }

    /**
     * Walks every row of the query and decides per row whether to add or remove its geofence. For
     * example, Active 1 with Finish null is added, Active 1 with Finish 1 is removed, and Active 0
     * is removed whatever Finish holds. Active values other than 0 or 1 fall through both branches
     * and leave the row untouched.
     */
    private void bindGeofence(Context context) {
        try {
            String jsonQuery = getResources().getString(R.string.SELECT_GEOFENCE);
            // try-with-resources closes the cursor after the walk; the query text comes from a
            // string resource and takes no arguments.
            try (Cursor localDbCursor = DatabaseHelper.self(context).getWritableDatabase().rawQuery(jsonQuery, new String[]{})) {
                if (localDbCursor.moveToFirst()) {
                    while (!localDbCursor.isAfterLast()) {
                        int geofenceable = localDbCursor.getInt(localDbCursor.getColumnIndex("Active"));
                        // an active but finished geofence is removed
                        if (geofenceable == GEOFENCE_ACTIVE) {
                            int index = localDbCursor.getColumnIndex("Finish");
                            if (!localDbCursor.isNull(index)) {
                                if (localDbCursor.getInt(index) == GEOFENCE_ACTIVE) {
                                    geofenceable = 0;
                                }
                            }
                        }
                        if (geofenceable == GEOFENCE_DISABLE) {
                            removeGeofence(localDbCursor);
                        } else if (geofenceable == GEOFENCE_ACTIVE) {
                            addGeofence(localDbCursor);
                        }
                        // The cursor advances after every row, whichever branch ran, so the loop
                        // ends when isAfterLast becomes true.
                        localDbCursor.moveToNext();
                    }
                }
            }
        } catch (Exception ex) {
            android.util.Log.e("bindRequest", toString() + " > " + ex.toString());
            pl.rennero.mspeed.log.Log.LogE(this, getClass().getName(), ex);
            ex.printStackTrace();
        }
    }

    /**
     * Turns one row into a single-geofence request and registers it, unless the preferences
     * already mark its code as registered.
     */
    private void addGeofence(Cursor localDbCursor) {
        try {
            // A column is read only when its index from getColumnIndex is above the INTEGER_EMPTY
            // resource value; otherwise the defaults of 0 or INTEGER_EMPTY remain.
            final int INTEGER_EMPTY = getResources().getInteger(R.integer.INTEGER_EMPTY);
            List<Geofence> geofenceList = new ArrayList<>();
            String geofenceId = localDbCursor.getString(localDbCursor.getColumnIndex("GeofenceCode"));
            int geofenceTypeId = INTEGER_EMPTY;
            int i = localDbCursor.getColumnIndex("GeofenceTypeId");
            if (i > INTEGER_EMPTY) {
                geofenceTypeId = localDbCursor.getInt(i);
            }
            double longitude = 0.0d;
            i = localDbCursor.getColumnIndex("Longitude");
            if (i > INTEGER_EMPTY) {
                longitude = localDbCursor.getDouble(i);
            }
            double latitude = 0.0d;
            i = localDbCursor.getColumnIndex("Latitude");
            if (i > INTEGER_EMPTY) {
                latitude = localDbCursor.getDouble(i);
            }
            int distance = 0;
            i = localDbCursor.getColumnIndex("Distance");
            if (i > INTEGER_EMPTY) {
                // Distance becomes the radius passed to setCircularRegion, which the geofencing
                // API takes in meters.
                distance = localDbCursor.getInt(i);
            }

            i = localDbCursor.getColumnIndex("Time");
            int loitering = 0;
            // Time is stored in seconds, while the loitering delay needs milliseconds, so 90
            // becomes 90000.
            if (i > INTEGER_EMPTY) loitering = localDbCursor.getInt(i) * 1000;

            // each geofence is registered only once
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(geofenceId, false)) return;

            // Type 1 watches entry, 2 exit and 4 dwell, the same values as the Geofence transition
            // constants. Each type also sets the matching initial trigger, so a device that is
            // already inside (or already outside, for exit) fires at once. Any other type adds
            // nothing to the list.
            GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
            switch (geofenceTypeId) {
                case 1:
                    geofenceList.add(new Geofence.Builder()
                            .setRequestId(geofenceId)
                            .setCircularRegion(latitude, longitude, distance)
                            .setExpirationDuration(Geofence.NEVER_EXPIRE)
                            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                            .build());
                    builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
                    break;
                case 2:
                    geofenceList.add(new Geofence.Builder()
                            .setRequestId(geofenceId)
                            .setCircularRegion(latitude, longitude, distance)
                            .setExpirationDuration(Geofence.NEVER_EXPIRE)
                            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                            .build());
                    builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_EXIT);
                    break;
                case 4:
                    // A dwell transition fires only after the device stays inside for the
                    // loitering delay read from Time.
                    geofenceList.add(new Geofence.Builder()
                            .setRequestId(geofenceId)
                            .setCircularRegion(latitude, longitude, distance)
                            .setExpirationDuration(Geofence.NEVER_EXPIRE)
                            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_DWELL)
                            .setLoiteringDelay(loitering)
                            .build());
                    builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_DWELL);
                    break;
            }

            builder.addGeofences(geofenceList);
            // The preference flag is written only in the success listener, so a failed add is
            // tried again on the next pass; onComplete logs the failure.
            mGeofencingClient.addGeofences(builder.build(), getGeofencePendingIntent()).addOnCompleteListener(this)
                    .addOnSuccessListener(unused -> PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(geofenceId, true).apply());

        } catch (Exception ex) {
            android.util.Log.e("addGeofence", toString() + " > " + ex.toString());
            pl.rennero.mspeed.log.Log.LogE(this, getClass().getName(), ex);
            ex.printStackTrace();
        }
    }

    /**
     * Returns the cached PendingIntent if there is one; every registration therefore targets the
     * same broadcast.
     */
    private PendingIntent getGeofencePendingIntent() {
        if (mPendingIntent != null) return mPendingIntent;
        Intent intent = new Intent(this, GeofenceBroadcastReceiver.class);
        // Must be mutable so the location service can add the transition details to the broadcast
        // Intent it sends.
        mPendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        return mPendingIntent;
    }

    /**
     * Unregisters a geofence by its code and drops its preference flag, so the code can be
     * registered again once its row becomes active.
     */
    private void removeGeofence(Cursor localDbCursor) {
        try {
            final int INTEGER_EMPTY = getResources().getInteger(R.integer.INTEGER_EMPTY);
            int i = localDbCursor.getColumnIndex("GeofenceCode");
            if (i > INTEGER_EMPTY) {
                String geofenceId = localDbCursor.getString(i);
                List<String> geofenceList = new ArrayList<>();
                geofenceList.add(geofenceId);
                // Removal is requested on every pass for each inactive row, whether or not that
                // geofence was ever registered.
                mGeofencingClient.removeGeofences(geofenceList);
                if (PreferenceManager.getDefaultSharedPreferences(this).contains(geofenceId)) {
                    PreferenceManager.getDefaultSharedPreferences(this)
                            .edit()
                            .remove(geofenceId)
                            .apply();
                }
            }
        } catch (Exception ex) {
            android.util.Log.e("removeGeofence", toString() + " > " + ex.toString());
            pl.rennero.mspeed.log.Log.LogE(this, getClass().getName(), ex);
            ex.printStackTrace();
        }
    }

    /**
     * This service holds no timer or job, so only the base cleanup runs.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Arms an exact wake-up alarm 30 s ahead that starts this service again, then sets WAITING so
     * the next onStartCommand runs a new pass. API 23+ may fire during Doze, API 19-22 use
     * setExact, and older versions use the inexact set.
     */
    @Override
    public void onFinish() {
        try {
            long millis = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(JOB_SCHEDULE_TIME);
            // The same request code and Intent are used each time, so a new alarm replaces the
            // pending one.
            PendingIntent service = PendingIntent.getService(this, 0, new Intent(this, GeofenceService.class), pendingIntentFlag());
            AlarmManager am = (AlarmManager) this.getSystemService(ALARM_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, millis, service);
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                am.setExact(AlarmManager.RTC_WAKEUP, millis, service);
            else
                am.set(AlarmManager.RTC_WAKEUP, millis, service);
            mState = Thread.State.WAITING;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * No broadcasts are sent from this service; both broadcast callbacks do nothing.
     */
    @Override
    public void broadcastRefresh() {
    }

    @Override
    public void broadcast(JSONObject json) {
    }

    /**
     * Shows the toast directly on the calling thread through ToastCompat, whose empty bad-token
     * listener ignores that window failure, then vibrates for 200 ms.
     */
    @Override
    public void postToast(String text) {
        try {
            final ToastCompat t = ToastCompat.makeText(GeofenceService.this, text, Toast.LENGTH_LONG);
            t.setBadTokenListener(t1 -> {
                // silence
            });
            t.show();
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                assert v != null;
                v.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                assert v != null;
                //noinspection deprecation
                v.vibrate(200);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Posts a notification on SERVICE_CHANNEL_ID that is dismissed when tapped and opens
     * ContainerActivity; the fixed id 0 makes each post replace the last.
     */
    @Override
    public void postNotification(String title, String text) {
        try {
            Intent resultIntent = new Intent(this, ContainerActivity.class);
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, pendingIntentFlag());
            Notification notification = new NotificationCompat.Builder(this, SERVICE_CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher_gray)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setOngoing(false)
                    .setAutoCancel(true)
                    .setContentIntent(resultPendingIntent)
                    .build();
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            notificationManager.notify(0, notification);
        } catch (Exception e) {
            pl.rennero.mspeed.log.Log.LogE(this, getClass().getName(), e);
            android.util.Log.e("postNotification", toString() + " > " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * No error sound is played by this service.
     */
    @Override
    public void playErrorSound() {
    }

    /**
     * Receives the result of each addGeofences task; only failures are logged, together with the
     * task's exception.
     */
    @Override
    public void onComplete(@NonNull Task<Void> task) {
        if (!task.isSuccessful()) {
            pl.rennero.mspeed.log.Log.LogE(this, getClass().getName(), task.getException());
        }
    }
}
