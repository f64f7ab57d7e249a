/*
 * Runs one synchronisation pass per call of backgroundWork: it looks up the configured endpoint,
 * collects the pending rows of each table into one JSON payload, sends it, and applies the reply
 * inside a single database transaction. Tables are found by the SELECT_COMMIT_TABLES query, and
 * each row becomes JSON through DatabaseHelper.cursorToJSONObject. Results reach the user only
 * through the JobIntegrator: a refresh after applied commands, plus a notification and a free-form
 * broadcast when the reply carries them. Every failure is logged and swallowed, so the caller's
 * schedule keeps running.
 */
package pl.rennero.mspeed.service;

import android.content.Context;
import android.database.Cursor;

import java.io.Closeable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.sqlite.database.sqlite.SQLiteDatabase;

import pl.rennero.mspeed.R;
import pl.rennero.mspeed.database.helper.DatabaseHelper;
import pl.rennero.mspeed.deployment.ClientDeploymentHelper;
import pl.rennero.mspeed.interfaces.JobIntegrator;
import pl.rennero.mspeed.json.utils.JSONUtils;
import pl.rennero.mspeed.utils.DataUtils;

/**
 * Data synchronisation run by DataService every JOB_SCHEDULE_TIME seconds: rows that wait to be
 * sent (CommitState > 0 in every table that has that column) go to the DATA_SERVICE_ENDPOINT with
 * the current user's Fingerprint, also when none wait (the answer brings what the server has for
 * the user); the answer's EndpointData commands (bind queries acknowledging CommitState) are applied and
 * the screens are told to refresh.
 */
public class DataServiceJob implements Closeable {
    private Context mContext;

    private JobIntegrator mJobIntegrator;

    DataServiceJob(Context context, JobIntegrator jobIntegrator) {
        super();
        mContext = context;
        mJobIntegrator = jobIntegrator;
    }

    /**
     * synchronized keeps passes on the same instance from interleaving their sends and their reply
     * handling.
     */
    public synchronized void backgroundWork() {
        try {
            JSONObject endpoint = new ClientDeploymentHelper(mContext).endpoint(mContext.getResources().getInteger(R.integer.DATA_SERVICE_ENDPOINT));
            // Without an Endpoint key no request is made, and the pending rows wait for a later
            // pass.
            if (!endpoint.has("Endpoint"))
                return;

            SQLiteDatabase database = DatabaseHelper.self(mContext).getWritableDatabase();
            JSONArray tables = new JSONArray();
            try (Cursor table = database.rawQuery(mContext.getResources().getString(R.string.SELECT_COMMIT_TABLES), null)) {
                while (table.moveToNext()) {
                    String name = table.getString(0);
                    JSONArray rows = new JSONArray();
                    // The rowid comes first under the name RowId, followed by all columns, so each
                    // sent row carries its local row identity.
                    try (Cursor row = database.rawQuery("select rowid as \"RowId\", * from \"" + name + "\" where \"CommitState\" > 0", null)) {
                        while (row.moveToNext())
                            rows.put(DatabaseHelper.cursorToJSONObject(mContext, row));
                    }
                    // Tables with no pending rows are left out, so Tables may be an empty array;
                    // the request is still sent.
                    if (rows.length() > 0)
                        tables.put(new JSONObject().put("Table", name).put("Data", rows));
                }
            }
            JSONObject payload = new JSONObject().put("Tables", tables).put("DeviceId", DataUtils.deviceId(mContext))
                    .put("Fingerprint", DatabaseHelper.self(mContext).currentFingerprint(mContext));
            JSONObject response = DataUtils.requestEndpointData(mContext, endpoint, false, payload.toString());
            // A null reply ends the pass with nothing applied; the rows keep CommitState above
            // zero and go out again on the next pass.
            if (response == null)
                return;

            if (JSONUtils.has(response, "EndpointData")) {
                JSONArray endpointData = (JSONArray) JSONUtils.get(response, "EndpointData");
                // All commands run in one transaction: if any of them throws, endTransaction
                // without setTransactionSuccessful rolls them all back. The exception then lands
                // in the catch below, and the notification and broadcast of this reply are
                // skipped.
                database.beginTransaction();
                try {
                    for (int i = 0; i < endpointData.length(); i++) {
                        JSONObject data = endpointData.getJSONObject(i);
                        DatabaseHelper.self(mContext).openOrExecute(mContext, (String) JSONUtils.get(data, "Command"), database, data);
                    }
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
                // An empty EndpointData array still opens and commits an empty transaction, but it
                // triggers no refresh.
                if (endpointData.length() > 0)
                    mJobIntegrator.broadcastRefresh();
            }
            if (JSONUtils.has(response, "Notification")) {
                JSONObject notification = (JSONObject) JSONUtils.get(response, "Notification");
                mJobIntegrator.postNotification((String) JSONUtils.get(notification, "Title"), (String) JSONUtils.get(notification, "Text"));
            }
            if (JSONUtils.has(response, "Broadcast"))
                mJobIntegrator.broadcast((JSONObject) JSONUtils.get(response, "Broadcast"));
        } catch (Exception e) {
            // The error goes to the app log, logcat and stderr, and it is not rethrown.
            pl.rennero.mspeed.log.Log.LogE(mContext, getClass().getName(), e);
            android.util.Log.e("backgroundWork", toString() + " > " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Nothing to release; Closeable only lets the job be used in try-with-resources.
     */
    @Override
    public void close() {
    }
}
