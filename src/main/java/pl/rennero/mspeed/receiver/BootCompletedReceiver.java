/*
 * Starts the app's background services after boot, choosing them from the database. It loads the
 * sqliteX native library, runs SELECT_SERVICE with the single argument "1", and compares each
 * row's Service column case-insensitively with the DATA_SERVICE, LOCATION_SERVICE and
 * GEOFENCE_SERVICE resource strings. Each match starts the corresponding foreground service, and
 * each launcher acts only when the intent action is ACTION_BOOT_COMPLETED. Before the geofence
 * service starts, preference entries keyed by the codes of unfinished geofences are removed.
 * Failures are caught and printed, so onReceive does not throw.
 */
package pl.rennero.mspeed.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import pl.rennero.mspeed.R;
import pl.rennero.mspeed.database.helper.DatabaseHelper;
import pl.rennero.mspeed.service.DataService;
import pl.rennero.mspeed.service.GeofenceService;
import pl.rennero.mspeed.service.LocationService;

public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        launchService(context, intent);
    }

    private void launchService(Context context, Intent intent) {
        try {
            // Loaded before the first database call. If loading fails, the catch below ends the
            // method and no service starts.
            System.loadLibrary("sqliteX");

            //<editor-fold desc="SELECT LAUNCH SERVICE">
            String selectQuery;
            Cursor cursor = null;

            selectQuery = context.getResources().getString(R.string.SELECT_SERVICE);

            cursor = DatabaseHelper.self(context).getWritableDatabase().rawQuery(selectQuery, new String[]{String.valueOf(1)});

            // An empty result starts no service.
            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndex("Service");
                while (!cursor.isAfterLast()) {
                    String service = cursor.getString(index);

                    // The three checks are independent. A row naming none of the services is
                    // skipped, and a repeated row starts the same service again.
                    if (service.equalsIgnoreCase(context.getResources().getString(R.string.DATA_SERVICE))) {
                        launchDataService(context, intent);
                    }
                    if (service.equalsIgnoreCase(context.getResources().getString(R.string.LOCATION_SERVICE))) {
                        launchLocationService(context, intent);
                    }
                    if (service.equalsIgnoreCase(context.getResources().getString(R.string.GEOFENCE_SERVICE))) {
                        launchGeofenceService(context, intent);
                    }

                    cursor.moveToNext();
                }
            }
            //</editor-fold>
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void launchDataService(Context context, Intent intent) {
        try {
            // The action is tested here, not in onReceive, so any other action still runs the
            // query but starts nothing.
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                Intent intentDataService = new Intent(context, DataService.class);
                ContextCompat.startForegroundService(context.getApplicationContext(), intentDataService);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void launchLocationService(Context context, Intent intent) {
        try {
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                Intent intentLocationService = new Intent(context, LocationService.class);
                ContextCompat.startForegroundService(context.getApplicationContext(), intentLocationService);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void launchGeofenceService(Context context, Intent intent) {
        try {
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                // Runs before the service starts. It catches its own errors, so a failure there
                // still lets the geofence service start.
                recreateGeofence(context);

                Intent intentLocationService = new Intent(context, GeofenceService.class);
                ContextCompat.startForegroundService(context.getApplicationContext(), intentLocationService);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void recreateGeofence(Context context) {
        String selectQuery;

        try {
            //<editor-fold desc="SELECT GEOFENCE">
            selectQuery = context.getResources().getString(R.string.SELECT_GEOFENCE);

            try (Cursor cursor = DatabaseHelper.self(context).getWritableDatabase().rawQuery(selectQuery, new String[]{})) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        int index = cursor.getColumnIndex("Finish");

                        // A NULL or 0 Finish value counts as unfinished. For example, Finish = 0
                        // removes the preference entry and Finish = 1 keeps it.
                        if ((cursor.isNull(index)) || (cursor.getInt(index) == 0)) {
                            String geofenceCode = cursor.getString(cursor.getColumnIndex("GeofenceCode"));
                            // The contains check means codes with no stored preference cause no
                            // write. apply() commits asynchronously.
                            if (PreferenceManager.getDefaultSharedPreferences(context).contains(geofenceCode)) {
                                // remove
                                PreferenceManager.getDefaultSharedPreferences(context).edit().remove(geofenceCode).apply();
                            }
                        }

                        cursor.moveToNext();
                    }
                }
            }
            //</editor-fold>
        } catch (Exception e) {
            // The same error goes to logcat, to the app's own log and to standard error.
            Log.e("bindRequest", toString() + " > " + e.toString());
            pl.rennero.mspeed.log.Log.LogE(context, this.getClass().getName(), e);
            e.printStackTrace();
        }
    }
}
