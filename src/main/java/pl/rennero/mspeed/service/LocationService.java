/*
 * Runs a foreground Android service that repeatedly drives a LocationServiceJob on a
 * java.util.Timer. onCreate loads the sqliteX native library, registers two notification channels,
 * puts the service in the foreground with an ongoing notification and builds the job.
 * onStartCommand deletes stored location data and starts the timer, which calls
 * job.backgroundWork. The timer and job fields are shared by these lifecycle callbacks. When the
 * job calls onFinish, or the task is removed, an exact alarm restarts the service 30 seconds
 * later, and onDestroy cancels the timer and closes the job.
 */
package pl.rennero.mspeed.service;

import android.annotation.SuppressLint;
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
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import pl.rennero.mspeed.R;
import pl.rennero.mspeed.database.helper.DatabaseHelper;
import pl.rennero.mspeed.interfaces.JobIntegrator;
import pl.rennero.mspeed.log.Log;

public class LocationService extends Service implements JobIntegrator {
	public static final String CHANNEL_ID = "mspeed.channel";
	public static final String SERVICE_CHANNEL_ID = "mspeed.locationservice.channel";

	/**
	 * Period in seconds, converted to milliseconds both for the timer period and for the restart
	 * alarm delay, so 30 becomes 30000 ms.
	 */
	public static final int JOB_SCHEDULE_TIME = 30;
	/**
	 * Serves as the foreground notification id and as the request code of that notification's
	 * PendingIntent.
	 */
	public static final int JOB_TAG = 999;

	private Timer timer;
	private LocationServiceJob job;

	public static final String TAG = "LOCATION_SERVICE";

	public LocationService() {
		super();
	}

	@RequiresApi(api = Build.VERSION_CODES.O)
	@Override
	public void onCreate() {
		super.onCreate();
		try {
			// Loaded first, so if it throws, the catch skips channel setup, startForeground and
			// job creation.
			System.loadLibrary("sqliteX");

			// On API 26 and later a notification can only be posted to an existing channel, so
			// both channels are created before startForeground.
			this.createNotificationChannel(CHANNEL_ID);
			this.createNotificationChannel(SERVICE_CHANNEL_ID);

			this.startForeground(JOB_TAG, this.notification("2023.04.26.1604", null));

			{
				// The service is passed for both constructor arguments. The job is later driven by
				// the timer and closed in onDestroy.
				job = new LocationServiceJob(this, this);
			}

			Log.log(this, this.getClass().getName().concat(".log"), "onCreate", true);

		} catch (Exception e) {
			Log.LogE(this, this.getClass().getName(), e);
			e.printStackTrace();
		}
	}

	private void cleanLocationData(Context ctx) {
		try {
			// The SQL comes from a string resource and runs on the shared writable database. A
			// failure is logged and swallowed.
			String qry = getResources().getString(R.string.DELETE_LOCATION_DATA);
			DatabaseHelper.self(ctx).getWritableDatabase().execSQL(qry);
		} catch (Exception e) {
			Log.LogE(this, this.getClass().getName(), e);
			e.printStackTrace();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		try {

			// Runs on every start command, including alarm-triggered restarts, so stored location
			// data is cleared each time the service is started again.
			this.cleanLocationData(this);

			this.startTimer();
		} catch (Exception e) {
			Log.LogE(this, this.getClass().getName(), e);
			e.printStackTrace();
		}
		Log.log(this, this.getClass().getName().concat(".log"), "onStartCommand", true);
		// START_STICKY asks the system to recreate the service after it is killed and to call
		// onStartCommand again.
		return Service.START_STICKY;
	}

	private void startTimer() {
		try {

			// set a new Timer - if one is already running, cancel it to avoid two running
			// at the same time
			if (this.timer != null) {
				this.timer.cancel();
			}
			// A cancelled Timer cannot be reused, so each start builds a fresh one.
			this.timer = new Timer();

			// build timer task method

			TimerTask timerTask = new TimerTask() {
				public void run() {
					// Runs on the Timer's own background thread, not on the main thread.
					job.backgroundWork();
				}
			};

			// The first run comes after 1000 ms, then fixed-delay repeats follow every 30000 ms.
			this.timer.schedule(timerTask, 1000, TimeUnit.SECONDS.toMillis(JOB_SCHEDULE_TIME));

			Log.log(this, this.getClass().getName().concat(".log"), "startTimer", true);

		} catch (Exception e) {
			Log.LogE(this, this.getClass().getName(), e);
			e.printStackTrace();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * broadcast, broadcastRefresh, postNotification and playErrorSound have empty bodies, so these
	 * calls from the job have no effect in this service.
	 */
	@Override
	public void broadcast(JSONObject data) {
	}

	@Override
	public void broadcastRefresh() {
	}

	@Override
	public void postNotification(String id, String msg) {
	}

	/**
	 * Builds the ongoing, local-only notification and returns null if any step throws.
	 */
	private Notification notification(String tick, String msg) {
		try {
			Uri appPackage = Uri.fromParts("package", getPackageName(), null);
			// Tapping the notification opens this app's system settings page.
			Intent it = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appPackage);

			PendingIntent p = PendingIntent.getActivity(this, JOB_TAG, it, pendingIntentFlag());

			NotificationCompat.Builder b;
			// Builders without a channel id are only used below API 26, where channels do not
			// exist.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				b = new NotificationCompat.Builder(this, CHANNEL_ID);
			} else {
				b = new NotificationCompat.Builder(this);
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				b.setVisibility(Notification.VISIBILITY_PUBLIC);
			}

			Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher_gray);

			b.setOngoing(true);
			b.setLocalOnly(true);
			b.setContentTitle(tick);
			b.setContentText(msg);
			b.setContentIntent(p);
			b.setLargeIcon(bitmap);
			b.setSmallIcon(R.mipmap.ic_launcher_gray);

			// Together with setOnlyAlertOnce, updates to this notification do not sound again.
			b.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY);
			b.setOnlyAlertOnce(true);

			return b.build();
		} catch (Exception e) {
			Log.LogE(this, this.getClass().getName(), e);
			e.printStackTrace();
		}

		return null;
	}

	@RequiresApi(api = Build.VERSION_CODES.O)
	private void createNotificationChannel(String channelId) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationManager manager = this.getSystemService(NotificationManager.class);

				// Creates the channel only when none exists with this id. The id doubles as the
				// visible channel name.
				NotificationChannel channel = manager.getNotificationChannel(channelId);

				if (channel == null) {
					channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT);

					manager.createNotificationChannel(channel);

				}
			}
		} catch (Exception e) {
			Log.LogE(this, this.getClass().getName(), e);
			e.printStackTrace();
		}
	}

	@Override
	public void playErrorSound() {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// The timer is stopped before the job is closed, so no new tick is scheduled against a
			// closed job.
			this.stoptimertask();
			this.job.close();
			this.job = null;
			Log.log(this, this.getClass().getName().concat(".log"), "onDestroy", true);
		} catch (Exception e) {
			Log.LogE(this, this.getClass().getName(), e);
			e.printStackTrace();
		}
	}

	private void stoptimertask() {
		try {
			// stop the timer, if it's not already null
			if (this.timer != null) {
				this.timer.cancel();
				this.timer = null;
				Log.log(this, this.getClass().getName().concat(".log"), "stoptimertask", true);
			}
		} catch (Exception e) {
			Log.LogE(this, this.getClass().getName(), e);
			e.printStackTrace();
		}
	}

	@Override
	public void onFinish() {
		// schedule a restart of the service after the job interval
		try {

			// The alarm time is wall-clock now plus 30000 ms. RTC_WAKEUP wakes the device when it
			// fires.
			long interval = TimeUnit.SECONDS.toMillis(JOB_SCHEDULE_TIME);
			long restartServiceAt = System.currentTimeMillis() + interval;

			// Request code 0 with FLAG_UPDATE_CURRENT gives onFinish and onTaskRemoved the same
			// PendingIntent. Setting an alarm with it replaces any pending restart instead of
			// adding a second one.
			PendingIntent restartServicePI = PendingIntent.getService(this, 0, new Intent(this, LocationService.class),
					pendingIntentFlag());

			AlarmManager alarmService = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// From API 23 this variant lets the alarm fire even while the device is idle in
				// Doze.
				alarmService.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, restartServiceAt, restartServicePI);
			} else {
				alarmService.setExact(AlarmManager.RTC_WAKEUP, restartServiceAt, restartServicePI);
			}

			Log.log(this, this.getClass().getName().concat(".log"), "onFinish", true);

		} catch (Exception e) {
			Log.LogE(this, this.getClass().getName(), e);
			e.printStackTrace();
		}
	}

	@SuppressLint({"WrongConstant", "UnspecifiedImmutableFlag"})
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		try {
			long interval = TimeUnit.SECONDS.toMillis(JOB_SCHEDULE_TIME);
			long restartServiceAt = System.currentTimeMillis() + interval;

			PendingIntent restartServicePI = PendingIntent.getService(this, 0, new Intent(this, LocationService.class),
					pendingIntentFlag());

			AlarmManager alarmService = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				alarmService.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, restartServiceAt, restartServicePI);
			} else {
				alarmService.setExact(AlarmManager.RTC_WAKEUP, restartServiceAt, restartServicePI);
			}

			// Also restarts the timer at once, replacing any running one, so work continues before
			// the alarm fires.
			this.startTimer();

			Log.log(this, this.getClass().getName().concat(".log"), "onTaskRemoved", true);
		} catch (Exception e) {
			Log.LogE(this, this.getClass().getName(), e);
			android.util.Log.e("onTaskRemoved", this.toString().concat(" > ").concat(e.toString()));
			e.printStackTrace();
		}
	}

	@Override
	public void postToast(String msg) {
		try {
			LocationService self = this;
			// Toasts need a looper thread. Posting to the main looper lets callers on the timer
			// thread use this method.
			new Handler(Looper.getMainLooper()).post(() -> {
				try {
					Toast.makeText(self, msg, Toast.LENGTH_SHORT).show();

					Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						// A 200 ms one-shot pulse. Amplitude -1 is the platform default amplitude.
						v.vibrate(VibrationEffect.createOneShot(200, -1));
					} else {
						v.vibrate(200);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			});
		} catch (Exception e) {
			Log.LogE(this, this.getClass().getName(), e);
			android.util.Log.e("postToast", this.toString().concat(" > ").concat(e.toString()));
			e.printStackTrace();
		}
	}

	public int pendingIntentFlag() {
		// FLAG_IMMUTABLE is available from API 23. Older versions get FLAG_UPDATE_CURRENT alone,
		// which replaces the extras of an existing matching PendingIntent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
		}
		return PendingIntent.FLAG_UPDATE_CURRENT;
	}
}
