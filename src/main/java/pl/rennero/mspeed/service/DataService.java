/*
 * Runs a foreground service that drives a repeating background job. onCreate posts the ongoing
 * notification and builds a DataServiceJob, passing this service as both its context and its
 * JobIntegrator. Each onStartCommand restarts a java.util.Timer that calls job.backgroundWork()
 * every JOB_SCHEDULE_TIME seconds. The job reports back through the JobIntegrator callbacks here,
 * which show a toast with a short vibration, post a tap-to-open notification, send a broadcast
 * named by the package, or play the configured error ringtone. onFinish and onTaskRemoved arm an
 * exact alarm that starts the service again 30 seconds later, and onDestroy cancels the timer and
 * closes the job.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.Ringtone;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import pl.rennero.mspeed.ContainerActivity;
import pl.rennero.mspeed.R;
import pl.rennero.mspeed.database.helper.DatabaseHelper;
import pl.rennero.mspeed.interfaces.JobIntegrator;

/**
 * Every JobIntegrator callback below catches its own exceptions, so a failing toast, notification
 * or broadcast never throws back into the caller.
 */
public class DataService extends Service implements JobIntegrator {
    public static final String TAG = "DATA_SERVICE";

    /**
     * Serves both as the period of the job timer and as the delay of the restart alarms; TimeUnit
     * turns 30 into 30000 ms.
     */
    public static final int JOB_SCHEDULE_TIME = 30; // sec
    /**
     * Used both as the foreground notification id and as the request code of the settings
     * PendingIntent.
     */
    public static final int JOB_TAG = 999;

    /**
     * The foreground notification uses CHANNEL_ID, while notifications posted for the job use
     * SERVICE_CHANNEL_ID.
     */
    public static final String CHANNEL_ID = "mspeed.channel";
    public static final String SERVICE_CHANNEL_ID = "mspeed.service.channel";
    /**
     * Null before the first start and after stoptimertask; startTimer always replaces it together
     * with timerTask.
     */
    private Timer timer;
    private DataServiceJob job;
    private TimerTask timerTask;


    /**
     * Returns FLAG_UPDATE_CURRENT, adding FLAG_IMMUTABLE from API 23, where that flag exists;
     * newer platforms reject PendingIntents that declare no mutability.
     */
    public int pendingIntentFlag() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        else
            return PendingIntent.FLAG_UPDATE_CURRENT;
    }


    /**
     * No binding is offered; the service is only ever started.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        try {
            System.loadLibrary("sqliteX");
            // The channels are created before startForeground because on API 26+ the foreground
            // notification must name an existing channel.
            createNotificationChannel(CHANNEL_ID);
            createNotificationChannel(SERVICE_CHANNEL_ID);
            // Enters the foreground under JOB_TAG with the ongoing notification, so the system
            // treats the service as user-visible work.
            startForeground(JOB_TAG, notification("2023.04.26.1604", null));
            // The service is passed twice: once as the Context and once as the JobIntegrator that
            // receives the job's callbacks.
            job = new DataServiceJob(this,this);
        }
        catch (Exception e) {
            pl.rennero.mspeed.log.Log.LogE(this, getClass().getName(), e);
            android.util.Log.e("onCreate", toString() + " > " + e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        try {
            // Each start command, including the restarts fired by the alarms from onFinish and
            // onTaskRemoved, replaces the running schedule rather than adding a second one.
            startTimer();
        }
        catch (Exception e) {
            pl.rennero.mspeed.log.Log.LogE(this, getClass().getName(), e);
            android.util.Log.e("onStartCommand", toString() + " > " + e.toString());
            e.printStackTrace();
        }
        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // never read here, so the null intent of a sticky restart does not matter.
        return START_STICKY;
    }

    private void startTimer() {
        // Cancelling first means at most one Timer thread per service instance.
        stoptimertask();
        timer = new Timer();
        timerTask = new TimerTask() {
            public void run() {
                job.backgroundWork();
            }
        };
        // The first run comes after 1000 ms. Later runs come 30000 ms after the previous run
        // actually began, because Timer.schedule uses fixed-delay timing.
        timer.schedule(timerTask, 1000, TimeUnit.SECONDS.toMillis(JOB_SCHEDULE_TIME));
    }

    @Override
    public void onTaskRemoved(Intent restart) {
        try {
            // Wall-clock target matching RTC_WAKEUP: for example, a current time of 1,000,000 ms
            // gives 1,030,000 ms.
            long waitMillis = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(JOB_SCHEDULE_TIME);
            // Request code 0 with the same explicit Intent yields the same PendingIntent each
            // time, so a new alarm replaces a pending one instead of stacking.
            PendingIntent restartService = PendingIntent.getService(this, 0, new Intent(this, DataService.class), pendingIntentFlag());
            AlarmManager alarmService = (AlarmManager) this.getSystemService(ALARM_SERVICE);
            // From API 23 the exact alarm may also fire during Doze; older versions fall back to
            // setExact.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                alarmService.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, waitMillis, restartService);
            else
                alarmService.setExact(AlarmManager.RTC_WAKEUP, waitMillis, restartService);
            startTimer();
        } catch (Exception e) {
            pl.rennero.mspeed.log.Log.LogE(this, getClass().getName(), e);
            android.util.Log.e("onTaskRemoved", toString() + " > " + e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // The timer is stopped before the job is closed, so no new timer run is scheduled
            // against the closed job.
            stoptimertask();
            job.close();
            job = null;
        } catch (Exception e) {
            pl.rennero.mspeed.log.Log.LogE(this, getClass().getName(), e);
            android.util.Log.e("onDestroy", toString() + " > " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Timer.cancel discards all future runs of this timer; a run already executing is allowed to
     * finish.
     */
    private void stoptimertask() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Creates the channel only on API 26+, where channels exist, and only when no channel with
     * this id is registered yet; the id doubles as the user-visible name.
     */
    private void createNotificationChannel(String key) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = getSystemService(NotificationManager.class);
                if (notificationManager.getNotificationChannel(key) == null) {
                    NotificationChannel serviceChannel = new NotificationChannel(key, key, NotificationManager.IMPORTANCE_DEFAULT);
                    serviceChannel.enableLights(true);
                    serviceChannel.setLightColor(Color.RED);
                    notificationManager.createNotificationChannel(serviceChannel);
                }
            }
        } catch (Exception e) {
            pl.rennero.mspeed.log.Log.LogE(this, getClass().getName(), e);
            android.util.Log.e("NotificationChannel", toString() + " > " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Builds the ongoing foreground notification, which opens this app's system settings page when
     * tapped; returns null if building throws.
     */
    private Notification notification(String title, String description) {
        try {
            Intent settingsIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
            PendingIntent notificationIntent = PendingIntent.getActivity(this, JOB_TAG, settingsIntent, pendingIntentFlag());
            NotificationCompat.Builder b;
            // From API 26 the builder is bound to CHANNEL_ID; older versions use the constructor
            // without a channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                b = new NotificationCompat.Builder(this, CHANNEL_ID);
            } else {
                b = new NotificationCompat.Builder(this);
            }
            // Public visibility shows the full content on the lock screen; the call is limited to
            // API 21+.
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
            // Limits sound and vibration to the first post of this notification id.
            b.setOnlyAlertOnce(true);
            // Priority affects only devices below API 26; on newer ones the channel importance
            // applies.
            b.setPriority(Notification.PRIORITY_HIGH);
            b.setTicker(getPackageName());
            return b.build();
        } catch (Exception e) {
            pl.rennero.mspeed.log.Log.LogE(this, getClass().getName(), e);
            android.util.Log.e("notification", toString() + " > " + e.toString());
            e.printStackTrace();
        }
        return null;
    }


    @Override
    public void onFinish() {
        try {
            long waitMillis = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(JOB_SCHEDULE_TIME);
            PendingIntent restartService = PendingIntent.getService(this, 0, new Intent(this, DataService.class), pendingIntentFlag());
            AlarmManager alarmService = (AlarmManager) this.getSystemService(ALARM_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                alarmService.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, waitMillis, restartService);
            else
                alarmService.setExact(AlarmManager.RTC_WAKEUP, waitMillis, restartService);
        }
        catch (Exception e) {
            pl.rennero.mspeed.log.Log.LogE(this, getClass().getName(), e);
            android.util.Log.e("onFinish", toString() + " > " + e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void postToast(String message) {
        try {
            DataService context = this;
            // The toast and vibration are posted to the main looper, because a Toast needs a
            // thread with a Looper and the Timer thread has none.
            Handler handler = new Handler(getMainLooper());
            handler.post(() -> {
                try {
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    // On API 26+ uses a one-shot 200 ms vibration at default strength; earlier
                    // versions use the deprecated millisecond call.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        assert vibrator != null;
                        vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));
                    } else {
                        assert vibrator != null;
                        //noinspection deprecation
                        vibrator.vibrate(200);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        } catch (Exception e) {
            pl.rennero.mspeed.log.Log.LogE(this, getClass().getName(), e);
            android.util.Log.e("postToast", toString() + " > " + e.toString());
            e.printStackTrace();
        }
    }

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
            // The fixed id 0 means each new notification replaces the previous one instead of
            // stacking.
            notificationManager.notify(0, notification);
        }
        catch (Exception e) {
            pl.rennero.mspeed.log.Log.LogE(this, getClass().getName(), e);
            android.util.Log.e("postNotification", toString() + " > " + e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void broadcastRefresh() {
        try {
            Intent intent = new Intent();
            intent.putExtra(Intent.ACTION_SYNC, true);
            intent.setAction(getPackageName());
            sendBroadcast(intent);
        } catch (Exception e) {
            pl.rennero.mspeed.log.Log.LogE(this, getClass().getName(), e);
            android.util.Log.e("broadcastRefresh", toString() + " > " + e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void broadcast(JSONObject json) {
        try {
            Intent intent = new Intent();
            intent.putExtra(Intent.ACTION_RUN, true);
            // The JSON travels as a string in EXTRA_TEXT, and setPackage limits delivery to this
            // app's own receivers.
            intent.putExtra(Intent.EXTRA_TEXT, json.toString());
            intent.setAction(getPackageName());
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        } catch (Exception e) {
            pl.rennero.mspeed.log.Log.LogE(this, getClass().getName(), e);
            android.util.Log.e("broadcastRefresh", toString() + " > " + e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void playErrorSound() {
        try {
            Ringtone r = DatabaseHelper.errorRingtoneSettings(this);
            if (r != null) {
                r.stop();
                r.play();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
