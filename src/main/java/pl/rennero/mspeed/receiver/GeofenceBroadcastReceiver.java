/*
 * Receives geofencing events from the Google Play services location API. An event with an error is
 * logged with its error code and dropped. For enter, dwell or exit transitions, each triggering
 * geofence is stored through INSERT_GEOFENCE, inside a transaction, as JSON holding its request id
 * and the triggering coordinates. It is then unregistered so it does not fire again. Other
 * transitions are ignored, and any exception is logged.
 */
package pl.rennero.mspeed.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.sqlite.database.sqlite.SQLiteDatabase;

import pl.rennero.mspeed.R;
import pl.rennero.mspeed.database.helper.DatabaseHelper;
import pl.rennero.mspeed.log.Log;

public class GeofenceBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
            if (geofencingEvent.hasError()) {
                String errorMessage = "error: " + geofencingEvent.getErrorCode();
                Log.LogE(context, this.getClass().getName(), errorMessage);
                return;
            }

            // Get the transition type.
            int geofenceTransition = geofencingEvent.getGeofenceTransition();

            // Test that the reported transition was of interest.
            if ((geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) ||
                    (geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL) ||
                    (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT)) {

                // All geofences in one event share this single triggering location, so geofences
                // triggered together are stored with the same coordinates.
                Location mLocation = geofencingEvent.getTriggeringLocation();

                List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
                for (Geofence geofence : triggeringGeofences) {
                    saveGeofence(context, geofence, mLocation);
                }
            }
        } catch (Exception e) {
            android.util.Log.e("GeofenceReceiver", toString() + " > " + e.toString());
            Log.LogE(context, this.getClass().getName(), e);
            e.printStackTrace();
        }
    }

    private void saveGeofence(Context context, Geofence geofence, Location mLocation) {

        try {
            JSONObject jsonObject = new JSONObject();
            // These three keys are what openOrExecute receives together with the INSERT_GEOFENCE
            // text.
            jsonObject.put("geofenceKey", geofence.getRequestId());
            jsonObject.put("geofenceLongitude", mLocation.getLongitude());
            jsonObject.put("geofenceLatitude", mLocation.getLatitude());

            //<editor-fold desc="INSERT GEOFENCE">
            String rawQuery = context.getResources().getString(R.string.INSERT_GEOFENCE);

            SQLiteDatabase db = DatabaseHelper.self(context).getWritableDatabase();

            try {
                db.beginTransaction();

                // If this throws, setTransactionSuccessful is skipped and endTransaction rolls the
                // insert back. The catch below then also skips the removal, so the geofence stays
                // registered.
                DatabaseHelper.self(context).openOrExecute(context, rawQuery, db, jsonObject);

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            //</editor-fold>

            GeofencingClient geofencingClient = LocationServices.getGeofencingClient(context);
            List<String> list = new ArrayList<>();
            list.add(geofence.getRequestId());
            // Removal runs only after the insert has committed. The returned task is not observed,
            // so a failed removal goes unnoticed here.
            geofencingClient.removeGeofences(list);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
