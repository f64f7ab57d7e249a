/*
 * Manages client deployment: it builds a JSON payload describing the device and its database
 * state, posts it to a configured HTTP(S) endpoint, and applies what comes back to the local
 * SQLite database. Endpoint rows, deployment commands, the deployment version and the deployment
 * sequence are written through DatabaseHelper, each inside its own transaction. Endpoint addresses
 * and the accept-host flag can also be read from a JSON configuration file, matched to this app by
 * comparing each product signature with the activity title. Most methods report failure by
 * returning null, false, an empty value or a default version, and record the exception text in
 * mLastError.
 */
package pl.rennero.mspeed.deployment;

import android.content.Context;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.SSLCertificateSocketFactory;
import android.os.Build;
import android.os.Environment;
import android.util.JsonReader;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sqlite.database.sqlite.SQLiteDatabase;
import org.sqlite.database.sqlite.SQLiteStatement;

import pl.rennero.mspeed.R;
import pl.rennero.mspeed.database.helper.DatabaseHelper;
import pl.rennero.mspeed.database.helper.MetadataHelper;
import pl.rennero.mspeed.json.utils.JSONUtils;
import pl.rennero.mspeed.structure.CreateStructureHelper;
import pl.rennero.mspeed.text.DictionaryTextProvider;
import pl.rennero.mspeed.utils.DataUtils;

/**
 * Every instance method reads its JSON key names, SQL text and bind indices from the Android
 * resources of the supplied context, so those resources define the wire and table format.
 */
public class ClientDeploymentHelper {
    /**
     * Holds the text of the last exception caught by most methods here. Both endpoint requests
     * check it right after building the payload and return null when it is non-empty.
     */
    public String mLastError = "";
    /**
     * Used for resources, the database helper singleton and the content resolver. Several methods
     * cast it to AppCompatActivity to read the title, so it must be an activity for those paths.
     */
    private final Context mContext;

    public ClientDeploymentHelper( Context context)
    {
        mContext = context;
    }
    /**
     * On Android Q (API 29) and later this reports true without checking for a file. On older
     * versions it is true only when the configured file name exists in the public Downloads
     * directory. Any exception gives false.
     */
    public static Boolean hasJsonConfiguration(Context context)
    {
        try {
            String lJsonFile = context.getResources().getString(R.string.JSON_CONFIGURATION_FILE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return true;
            }
            // Before Q the shared Downloads folder is read directly. jsonFileAcceptHost and
            // jsonFileEndpoint fall back to this same path when no local copy exists.
            File lDownloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File lFile = new File(lDownloadDir, lJsonFile);
            if ( lFile.exists() )
                return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Copies the bundled raw configuration resource into the app's private files directory under
     * the configured file name, replacing any file already there. Errors are only printed, so
     * callers learn of failure through hasLocalJsonConfiguration.
     */
    public static void copyLocalJsonConfiguration(Context context)
    {
        try {

            InputStream lJsonConfiguration = context.getResources().openRawResource(R.raw.configuration);
            byte[] bytes = IOUtils.toByteArray(lJsonConfiguration);
            // An empty raw resource writes nothing, so an existing local copy is left untouched.
            if (bytes.length > 0) {
                String lJsonFile = context.getResources().getString(R.string.JSON_CONFIGURATION_FILE);
                File file = new File(context.getFilesDir(), lJsonFile);
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    fos.write(bytes);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Reports whether the private copy written by copyLocalJsonConfiguration, or by the URI copy
     * in the json* readers, is present. Any exception gives false.
     */
    public static Boolean hasLocalJsonConfiguration(Context context)
    {
        try {
            String lJsonFile = context.getResources().getString(R.string.JSON_CONFIGURATION_FILE);
            File file = new File(context.getFilesDir(), lJsonFile);
            if ( file.exists() )
                return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Builds the request body sent by both endpoint methods. It holds the device id, the device
     * language id, the structure version from CreateStructureHelper, the current deployment
     * version and the activity title, each under a key name taken from resources.
     */
    private String clientDeploymentPayload() {
        int lCurrentVersion = mContext.getResources().getInteger(R.integer.CURRENT_VERSION);
        String lDatabaseName = mContext.getResources().getString(R.string.DATABSE_NAME);
        String lJsonDeviceId = mContext.getResources().getString(R.string.JSON_DEVICE_ID);
        String lJsonLanguageId = mContext.getResources().getString(R.string.JSON_LANGUAGE_ID);
        String lJsonStructureVersion = mContext.getResources().getString(R.string.JSON_CORE_VERSION);
        String lJsonDatabaseVersion = mContext.getResources().getString(R.string.JSON_DATABASE_VERSION);
        String lJsonApplicationTitle= mContext.getResources().getString(R.string.JSON_APPLICATION_TITLE);

        DictionaryTextProvider lTextProvider = new DictionaryTextProvider(mContext);
        // The database name and CURRENT_VERSION resource passed here are the same values
        // currentDeploymentVersion uses for its MetadataHelper.
        CreateStructureHelper lCreateStructureHelper = new CreateStructureHelper(mContext, lDatabaseName, lCurrentVersion);

        JSONObject lJsonBody = new JSONObject();
        try {
            lJsonBody.put(lJsonDeviceId, DataUtils.deviceId(mContext));
            lJsonBody.put(lJsonLanguageId, lTextProvider.deviceLanguageId());
            lJsonBody.put(lJsonStructureVersion, lCreateStructureHelper.currentDatabaseVersion());
            lJsonBody.put(lJsonDatabaseVersion, currentDeploymentVersion());
            // Only JSONException is caught here, so a context that is not an AppCompatActivity
            // throws ClassCastException out of this method to the caller.
            lJsonBody.put(lJsonApplicationTitle, ((AppCompatActivity)mContext).getTitle());
        } catch (JSONException e) {
            // Setting mLastError here makes the callers abandon the request, even though a partly
            // filled body is still returned.
            mLastError = e.toString();
            e.printStackTrace();
        }
        return lJsonBody.toString();
    };

    /**
     * Posts the payload to the URL stored under "Endpoint" in endpointObject and returns the whole
     * response as an in-memory stream. Returns null on any error, with mLastError set. acceptHost
     * is passed on unchanged when a redirect is followed.
     */
    public InputStream endpointInputStream(JSONObject endpointObject, boolean acceptHost) {
        HttpURLConnection lEndpointConnection = null;
        try {
            lEndpointConnection = (HttpURLConnection) new URL(endpointObject.getString("Endpoint")).openConnection();
            if (lEndpointConnection instanceof HttpsURLConnection && acceptHost) {
                HttpsURLConnection secureConnection = (HttpsURLConnection) lEndpointConnection;
                SSLSocketFactory socketFactory = SSLCertificateSocketFactory.getInsecure(0, null);
                secureConnection.setSSLSocketFactory(socketFactory);
                secureConnection.setHostnameVerifier((s, sslSession) -> true);
            }
            try {
                lEndpointConnection.setRequestMethod("POST");
                lEndpointConnection.setDoInput(true);
                lEndpointConnection.setDoOutput(true);
                lEndpointConnection.setRequestProperty("Accept", "application/json");
                // The payload has to be built before anything is written. A non-empty mLastError,
                // whether from building it or left over from earlier calls, stops the request
                // here.
                String deploymentPayloadText = clientDeploymentPayload();
                if (!mLastError.isEmpty()) {
                    return null;
                }
                // Opening the output stream sends the request. The body goes out as raw bytes with
                // no charset header set.
                try (DataOutputStream dos = new DataOutputStream(lEndpointConnection.getOutputStream())) {
                    dos.writeBytes(deploymentPayloadText);
                    dos.flush();
                    dos.close();
                    try(InputStream is = lEndpointConnection.getInputStream()) {
                        // follow the redirect to the new endpoint
                        if (lEndpointConnection.getResponseCode() == 302) {
                            // The caller's endpointObject is modified in place. After a 302
                            // response its "Endpoint" is replaced by the Location header, so the
                            // caller keeps the redirected address after the recursive call
                            // returns.
                            endpointObject.put("Endpoint", lEndpointConnection.getHeaderField("Location"));
                            return endpointInputStream(endpointObject, acceptHost);
                        } else
                            return new ByteArrayInputStream(DataUtils.readBuffer(is).getBytes());
                    }
                } catch (Exception e) {
                    mLastError = e.toString();
                    e.printStackTrace();
                }
            } catch (Exception e) {
                mLastError = e.toString();
                e.printStackTrace();
            }
            // Reached when an inner catch has recorded the error; the connection is still closed
            // by the finally below.
            return null;
        } catch (Exception e) {
            mLastError = e.toString();
            e.printStackTrace();
        } finally {
            // The connection is closed on every path, including a successful return. This is why
            // the response is copied into a ByteArrayInputStream first, since that copy stays
            // readable after disconnect and supports reset() for length(InputStream).
            if ( lEndpointConnection != null) {
                lEndpointConnection.disconnect();
            }
        }
        return null;
    }
    /**
     * Scans the top-level object of the response for the key named by the JSON_STRUCTURE resource,
     * compared ignoring case. When found, the reader is returned positioned on that key's value,
     * and the caller must consume and close it. When the key is missing or an I/O error occurs,
     * the reader and the wrapped stream are closed and null is returned.
     */
    public JsonReader structure(InputStream inputStream)
    {
        String lJsonStructure = mContext.getResources().getString(R.string.JSON_STRUCTURE);
        JsonReader lJsonStructureReader = new JsonReader(new InputStreamReader(inputStream));
        try {
            lJsonStructureReader.beginObject();
            while (lJsonStructureReader.hasNext()) {
                String lJsonReferenceName = lJsonStructureReader.nextName();
                // Returning here leaves the reader open and inside the top-level object, so the
                // remaining keys are never read.
                if (lJsonReferenceName.equalsIgnoreCase(lJsonStructure)) {
                    return lJsonStructureReader;
                }
                // Any value under a different key, including nested objects or arrays, is skipped
                // as a whole.
                lJsonStructureReader.skipValue();
            }
            lJsonStructureReader.endObject();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Only reached when the key was absent or reading failed. Closing the reader also closes
        // the input stream the caller passed in.
        try {
            lJsonStructureReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Rewinds the stream and returns the last deployment version listed inside its structure
     * array, or 0 when the stream cannot be reset, the key is absent or parsing fails.
     */
    public int length(InputStream inputStream)
    {
        int mDeploymentVersion = 0;
        try {
            // reset() lets this read a stream that structure() has already consumed. For the
            // ByteArrayInputStream from endpointInputStream it rewinds to the start, since no mark
            // is set. A stream without mark support throws here, and 0 is returned.
            inputStream.reset();
        } catch (IOException e) {
            e.printStackTrace();
            return mDeploymentVersion;
        }
        String lJsonStructure = mContext.getResources().getString(R.string.JSON_STRUCTURE);
        JsonReader lJsonStructureReader = new JsonReader(new InputStreamReader(inputStream));
        try {
            lJsonStructureReader.beginObject();
            while (lJsonStructureReader.hasNext()) {
                String lJsonReferenceName = lJsonStructureReader.nextName();
                if (lJsonReferenceName.equalsIgnoreCase(lJsonStructure)) {
                    // The finally block below still closes the reader after this return, so the
                    // stream is closed whichever way the method leaves.
                    return length(lJsonStructureReader);
                }
                lJsonStructureReader.skipValue();
            }
            lJsonStructureReader.endObject();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                lJsonStructureReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return mDeploymentVersion;
    }

    // Returns the last database version found in the structure array
    public int length(JsonReader inputReader) {
        // For an array of objects whose version keys hold 3 then 5, this returns 5. An object
        // without the key leaves the previous value, and an empty array or a value that is not an
        // array returns 0.
        int mDeploymentVersion = 0;
        String lJsonDatabaseVersion = mContext.getResources().getString(R.string.JSON_DATABASE_VERSION);
        try {
            inputReader.beginArray();
        } catch (IOException e) {
            e.printStackTrace();
            return mDeploymentVersion;
        }
        try {
            try {
                while (inputReader.hasNext()) {
                    // Each array element must be an object, or beginObject throws. The IOException
                    // catch below then returns whatever version had been read so far.
                    inputReader.beginObject();
                    try {
                     while (inputReader.hasNext()) {
                        String lJsonReferenceName = inputReader.nextName();
                        if (lJsonReferenceName.equalsIgnoreCase(lJsonDatabaseVersion)) {
                            // Later objects overwrite earlier ones, so the result depends on array
                            // order and is not the maximum. For example, versions 7 then 2 give 2.
                            mDeploymentVersion = inputReader.nextInt();
                        } else {
                            inputReader.skipValue();
                        }
                    }
                    } finally {
                        // endObject and endArray run in finally blocks so the reader stays in step
                        // on the normal path. If the scan failed partway, these calls can throw
                        // again, and that is also caught below.
                        inputReader.endObject();
                    }
                }
            } finally {
                inputReader.endArray();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mDeploymentVersion;
    }

    /**
     * Like endpointInputStream, but the endpoint is a plain URL string and the response body is
     * parsed into a JSONObject. Returns null on any error, with mLastError set.
     */
    public JSONObject endpointData(String endpoint, boolean acceptHost) {
        HttpURLConnection lEndpointConnection = null;
        try {
            lEndpointConnection = (HttpURLConnection)new URL(endpoint).openConnection();
            try {
                lEndpointConnection.setRequestMethod("POST");
                lEndpointConnection.setDoInput(true);
                lEndpointConnection.setDoOutput(true);
                lEndpointConnection.setRequestProperty("Accept", "application/json");
                // For HTTPS the default SSLContext's socket factory is installed first. When
                // acceptHost is true, both the factory and the hostname verifier are then
                // replaced.
                if (lEndpointConnection instanceof HttpsURLConnection) {
                    SSLContext sslContext = SSLContext.getDefault();
                    SSLSocketFactory socketFactory = sslContext.getSocketFactory();
                    HttpsURLConnection secureConnection = (HttpsURLConnection) lEndpointConnection;
                    secureConnection.setSSLSocketFactory(socketFactory);
                    if (acceptHost)
                    {
                        socketFactory = SSLCertificateSocketFactory.getInsecure(0, null);
                        secureConnection.setSSLSocketFactory(socketFactory);
                        secureConnection.setHostnameVerifier((hostname, session) -> true);
                    }
                }
                // As in endpointInputStream, a non-empty mLastError, whether from this payload or
                // from an earlier call, ends the request before anything is sent.
                String deploymentPayloadText = clientDeploymentPayload();
                if ( !mLastError.isEmpty() ) {
                    return null;
                }
                try (DataOutputStream dos = new DataOutputStream(lEndpointConnection.getOutputStream())) {
                    // The writer encodes the payload with the platform default charset, which is
                    // UTF-8 on Android, so non-ASCII titles survive here.
                    OutputStreamWriter osw = new OutputStreamWriter(dos);
                    osw.write(deploymentPayloadText);
                    osw.flush();
                    osw.close();
                    dos.close();

                    try(InputStream is = lEndpointConnection.getInputStream()) {
                        // follow the redirect to the new endpoint
                        if (lEndpointConnection.getResponseCode() == 302) {
                            // The redirect target becomes a fresh call that builds and sends the
                            // payload again. Each hop opens a new connection, and the current one
                            // is closed by the finally block below.
                            return endpointData(lEndpointConnection.getHeaderField("Location"), acceptHost);
                        } else
                            return new JSONObject(DataUtils.readBuffer(is));
                    }
                } catch (Exception e) {
                    mLastError = e.toString();
                    e.printStackTrace();
                }
            } catch (Exception e) {
                mLastError = e.toString();
                e.printStackTrace();
            }
            return null;
        } catch (Exception e) {
            mLastError = e.toString();
            e.printStackTrace();
        } finally {
            if ( lEndpointConnection != null) {
                lEndpointConnection.disconnect();
            }
        }
        return null;
    }
    /**
     * Inserts one row for each element of the endpoint array with a single compiled statement in
     * one transaction. The endpoint type, address, fingerprint and active values are all required.
     * Any missing key or SQL error rolls back every row, records mLastError and returns false.
     */
    public boolean insertEndpointData(JSONArray jsonConfiguration)
    {
        SQLiteDatabase lWritableDatabase = null;
        try {
            String lInsertCommand = mContext.getResources().getString(R.string.INSERT_ENDPOINT_DATA);
            String lJsonEndpoint = mContext.getResources().getString(R.string.JSON_ENDPOINT);
            String lJsonEndpointType = mContext.getResources().getString(R.string.JSON_ENDPOINT_TYPE);
            String lJsonFingerprint = mContext.getResources().getString(R.string.JSON_FINGERPRINT);
            String lJsonActive = mContext.getResources().getString(R.string.JSON_ACTIVE);
            String lJsonVerifyHost = mContext.getResources().getString(R.string.JSON_VERIFY_HOST);
            // The bind positions are 1-based SQLite parameter indices taken from resources. They
            // must match the placeholder order in the INSERT_ENDPOINT_DATA SQL.
            int lEndpointTypeIndex = mContext.getResources().getInteger(R.integer.ENDPOINT_TYPE_INDEX);
            int lEndpointIndex = mContext.getResources().getInteger(R.integer.ENDPOINT_INDEX);
            int lFingerprintIndex = mContext.getResources().getInteger(R.integer.FINGERPRINT_INDEX);
            int lVerifyHostIndex = mContext.getResources().getInteger(R.integer.VERIFY_HOST_INDEX);
            int lActiveIndex = mContext.getResources().getInteger(R.integer.ACTIVE_INDEX);

            DatabaseHelper lDatabaseHelper = DatabaseHelper.self(mContext);
            lWritableDatabase = lDatabaseHelper.getWritableDatabase();

            // Without setTransactionSuccessful, endTransaction rolls back. So one bad element
            // discards the rows inserted before it.
            lWritableDatabase.beginTransaction();
            try {
                SQLiteStatement lInsert = lWritableDatabase.compileStatement( lInsertCommand ) ;

                for (int i=0; i < jsonConfiguration.length(); i++) {
                    JSONObject jsonEndpoint = jsonConfiguration.getJSONObject(i);

                    lInsert.bindLong(lEndpointTypeIndex, jsonEndpoint.getInt(lJsonEndpointType));
                    lInsert.bindString(lEndpointIndex, jsonEndpoint.getString(lJsonEndpoint));
                    lInsert.bindString(lFingerprintIndex, jsonEndpoint.getString(lJsonFingerprint));

                    // A missing verify-host key is stored as 0.
                    if ( JSONUtils.has(jsonEndpoint,lJsonVerifyHost))
                        lInsert.bindLong(lVerifyHostIndex, jsonEndpoint.getInt(lJsonVerifyHost));
                    else
                        lInsert.bindLong(lVerifyHostIndex, 0);

                    lInsert.bindLong(lActiveIndex, jsonEndpoint.getInt(lJsonActive));
                    lInsert.execute();
                    // Clearing the bindings stops a value from one element carrying over into the
                    // next execution.
                    lInsert.clearBindings();
                }
                lWritableDatabase.setTransactionSuccessful();
            } finally {
                lWritableDatabase.endTransaction();
            }
            return true;
        }
        catch (Exception e)
        {
            mLastError = e.toString();
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Applies the same array as insertEndpointData through the UPDATE_ENDPOINT_DATA SQL, using the
     * same resource-defined bind indices. Any failure rolls the whole update back and returns
     * false with mLastError set.
     */
    public boolean updateEndpointData(JSONArray jsonConfiguration)
    {
        SQLiteDatabase lWritableDatabase = null;

        try {
            String lUpdateCommand = mContext.getResources().getString(R.string.UPDATE_ENDPOINT_DATA);
            String lJsonEndpoint = mContext.getResources().getString(R.string.JSON_ENDPOINT);
            String lJsonEndpointType = mContext.getResources().getString(R.string.JSON_ENDPOINT_TYPE);
            String lJsonFingerprint = mContext.getResources().getString(R.string.JSON_FINGERPRINT);
            String lJsonVerifyHost = mContext.getResources().getString(R.string.JSON_VERIFY_HOST);
            String lJsonActive = mContext.getResources().getString(R.string.JSON_ACTIVE);
            int lEndpointTypeIndex = mContext.getResources().getInteger(R.integer.ENDPOINT_TYPE_INDEX);
            int lEndpointIndex = mContext.getResources().getInteger(R.integer.ENDPOINT_INDEX);
            int lFingerprintIndex = mContext.getResources().getInteger(R.integer.FINGERPRINT_INDEX);
            int lVerifyHostIndex = mContext.getResources().getInteger(R.integer.VERIFY_HOST_INDEX);
            int lActiveIndex = mContext.getResources().getInteger(R.integer.ACTIVE_INDEX);

            DatabaseHelper lDatabaseHelper = DatabaseHelper.self(mContext);
            lWritableDatabase = lDatabaseHelper.getWritableDatabase();
            // If getWritableDatabase or any resource lookup throws, the outer catch handles it and
            // no transaction is started.
            lWritableDatabase.beginTransaction();
            try {
                SQLiteStatement lUpdate = lWritableDatabase.compileStatement(lUpdateCommand);

                for (int i=0; i < jsonConfiguration.length(); i++) {
                    JSONObject jsonEndpoint = jsonConfiguration.getJSONObject(i);

                    // Bindings are set by index, so the order of these calls does not matter. Only
                    // the indices must match the placeholders in the update SQL.
                    lUpdate.bindString(lEndpointIndex, jsonEndpoint.getString(lJsonEndpoint));
                    lUpdate.bindLong(lEndpointTypeIndex, jsonEndpoint.getInt(lJsonEndpointType));
                    lUpdate.bindString(lFingerprintIndex, jsonEndpoint.getString(lJsonFingerprint));

                    if ( JSONUtils.has(jsonEndpoint, lJsonVerifyHost))
                        lUpdate.bindLong(lVerifyHostIndex, jsonEndpoint.getInt(lJsonVerifyHost));
                    else
                        lUpdate.bindLong(lVerifyHostIndex, 0);

                    lUpdate.bindLong(lActiveIndex, jsonEndpoint.getInt(lJsonActive));

                    lUpdate.execute();
                    lUpdate.clearBindings();
                }
                lWritableDatabase.setTransactionSuccessful();
            }
            catch (Exception e)
            {
                mLastError = e.toString();
                e.printStackTrace();
                // The finally block still ends the transaction after this return, and because it
                // was not marked successful, every update in it is rolled back.
                return false;
            } finally {
                lWritableDatabase.endTransaction();
            }
        }
        catch (Exception e) {
            mLastError = e.toString();
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Looks up the endpoint array under the JSON_ENDPOINT key, which is also the per-element
     * address key. It inserts those rows and then updates them. Returns false when the key is
     * absent, when either step fails, or on any JSON error.
     */
    public boolean writeEndpointConfiguration(JSONObject jsonConfiguration)
    {
        String lJsonEndpoint = mContext.getResources().getString(R.string.JSON_ENDPOINT);
        try
        {
            if ( jsonConfiguration.has(lJsonEndpoint) ) {
                JSONArray jsonEndpoints = jsonConfiguration.getJSONArray(lJsonEndpoint);
                // The update only runs if every insert committed. Each step uses its own
                // transaction, so a failing update leaves the inserted rows in place.
                if ( insertEndpointData(jsonEndpoints) )
                    return updateEndpointData(jsonEndpoints);
                return false;
            }
        }
        catch (Exception e)
        {
            mLastError = e.toString();
            e.printStackTrace();
            return false;
        }
        return false;
    }
    /**
     * Runs a command only when version is above the stored deployment version, or is -999.
     * Otherwise nothing happens and true is still returned. For example, with stored version 4, a
     * version of 5 runs and records 5, while 4 is skipped. The command and the version write share
     * one transaction.
     */
    public boolean writeDeploymentConfiguration(String command, int version) {
        try {
            // -999 forces the command without recording a deployment version
            if (version > currentDeploymentVersion() || version == -999) {
                // DatabaseHelper.self is called twice. Both the command and the version update
                // must use this same database object so they commit or roll back together.
                SQLiteDatabase lWritableDatabase = DatabaseHelper.self(mContext).getWritableDatabase();
                lWritableDatabase.beginTransaction();
                try {
                    DatabaseHelper.self(mContext).executeCommand(mContext, lWritableDatabase, command);
                    // With -999 the stored version stays as it was, so the command can be applied
                    // again later.
                    if ( version != -999 ) {
                        try (SQLiteStatement lWriteSequence = lWritableDatabase.compileStatement(mContext.getResources().getString(R.string.UPDATE_DEPLOYMENT_VERSION))) {
                            lWriteSequence.bindLong(1, version);
                            lWriteSequence.execute();
                        }
                    }
                    lWritableDatabase.setTransactionSuccessful();
                }
                finally {
                    lWritableDatabase.endTransaction();
                }
            }
        }
        catch (Exception e)
        {
            mLastError = e.toString();
            e.printStackTrace();
            return false;
        }
        // true also covers the skipped case, so callers cannot tell from the result whether the
        // command ran.
        return true;
    }
    /**
     * Reads the database-version number and the command text from a single deployment object. Both
     * are applied only when that number is greater than the stored deployment version. Returns
     * false, with mLastError set, on a missing key or any failure, and true when the object was
     * applied or skipped.
     */
    public boolean writeDeploymentConfiguration(JSONObject jsonConfiguration)
    {
        SQLiteDatabase lWritableDatabase = null;
        try {
            int mDeploymentVersion = currentDeploymentVersion();
            lWritableDatabase = DatabaseHelper.self(mContext).getWritableDatabase();
            String lJsonCommand = mContext.getResources().getString(R.string.JSON_COMMAND);
            String lJsonDeploymentVersionName = mContext.getResources().getString(R.string.JSON_DATABASE_VERSION);
            // getInt throws when the version key is missing or not numeric. The outer catch turns
            // that into false before any transaction starts.
            int lDeploymentVersion = jsonConfiguration.getInt(lJsonDeploymentVersionName);
            // An equal or lower version is skipped, which makes re-sending the same deployment
            // harmless.
            if ( mDeploymentVersion < lDeploymentVersion ) {
                lWritableDatabase.beginTransaction();
                try {
                    String lCommand = jsonConfiguration.getString(lJsonCommand);
                    DatabaseHelper.self(mContext).executeCommand(mContext, lWritableDatabase, lCommand);
                    // Writing the new version inside the same transaction as the command means a
                    // failed command leaves the old version. The same object can then be retried.
                    try (SQLiteStatement lWriteSequence = lWritableDatabase.compileStatement(mContext.getResources().getString(R.string.UPDATE_DEPLOYMENT_VERSION))) {
                        lWriteSequence.bindLong(1, lDeploymentVersion);
                        lWriteSequence.execute();
                    }
                    lWritableDatabase.setTransactionSuccessful();
                }
                finally {
                    lWritableDatabase.endTransaction();
                }
            }
        }
        catch (Exception e)
        {
            mLastError = e.toString();
            e.printStackTrace();
            return false;
        }
        return true;
    }
    /**
     * Returns the DeploymentVersion column of the first row from the SELECT_DEPLOYMENT_VERSION
     * query. DEPLOYMENT_VERSION_EMPTY is returned when the DatabaseVersion table is not listed by
     * MetadataHelper, when there are no rows, when the value is NULL, or on any error. The payload
     * builder and both writeDeploymentConfiguration methods compare against this value.
     */
    public int currentDeploymentVersion() {
        try {
            String lSelectCommand = mContext.getResources().getString( R.string.SELECT_DEPLOYMENT_VERSION);

            String lDatabaseName = mContext.getResources().getString(R.string.DATABSE_NAME);
            int lVersion = mContext.getResources().getInteger(R.integer.CURRENT_VERSION);

            MetadataHelper lCurrentDatabaseVersion = new MetadataHelper(mContext, lDatabaseName, lVersion);
            // Checking the table list first keeps the query from failing on a database whose
            // structure has not been created yet.
            if ( !lCurrentDatabaseVersion.table().contains("DatabaseVersion") )
                return mContext.getResources().getInteger(R.integer.DEPLOYMENT_VERSION_EMPTY);

            SQLiteDatabase lReadableDatabase = DatabaseHelper.self(mContext).getReadableDatabase();

            try (Cursor lCursor = lReadableDatabase.rawQuery( lSelectCommand, null ))
            {
                if (lCursor.moveToFirst())
                {
                    String lDeploymentVersionName = "DeploymentVersion";
                    int lDeploymentVersionNameIndex = lCursor.getColumnIndex( lDeploymentVersionName );
                    // A NULL value falls through to the empty-version resource, so a row without a
                    // version is treated like a fresh database.
                    if ( !lCursor.isNull(lDeploymentVersionNameIndex )) {
                        return lCursor.getInt(lDeploymentVersionNameIndex);
                    }
                }
            }
            catch (Exception e)
            {
                mLastError = e.toString();
                e.printStackTrace();
            }
        }
        catch (Exception e)
        {
            mLastError = e.toString();
            e.printStackTrace();
        }
        return mContext.getResources().getInteger(R.integer.DEPLOYMENT_VERSION_EMPTY);
    }
    /**
     * Returns the first row of the SELECT_ENDPOINT_VALUE query as a JSONObject. The query is bound
     * with the endpoint type and the constant 1, in that order. No row or any error gives an empty
     * JSONObject, not null.
     */
    public JSONObject endpoint(int endpointType) {
        try {
            String lSelectCommand = mContext.getResources().getString(R.string.SELECT_ENDPOINT_VALUE);

            DatabaseHelper lDatabaseHelper = DatabaseHelper.self(mContext);
            SQLiteDatabase lReadableDatabase = lDatabaseHelper.getReadableDatabase();

            // The two selection arguments fill the query's placeholders in order, both passed as
            // strings.
            try (Cursor lCursor = lReadableDatabase.rawQuery(lSelectCommand, new String[]{String.valueOf(endpointType), String.valueOf(1)})) {

                if (lCursor.moveToFirst()) {
                    return DatabaseHelper.cursorToJSONObject(mContext, lCursor);
                }
            }
        } catch (Exception e) {
            mLastError = e.toString();
            e.printStackTrace();
        }
        return new JSONObject();
    }
    /**
     * Runs SELECT_ENDPOINT_FINGERPRINT with the same two arguments as endpoint(int) and returns
     * the Fingerprint column of the first row. An empty string stands for no row, a NULL value or
     * any error.
     */
    public String endpointFingerprint(int endpointType) {
        try {
            String lSelectCommand = mContext.getResources().getString(R.string.SELECT_ENDPOINT_FINGERPRINT);

            DatabaseHelper lDatabaseHelper = DatabaseHelper.self(mContext);
            SQLiteDatabase lReadableDatabase = lDatabaseHelper.getReadableDatabase();

            try (Cursor lCursor = lReadableDatabase.rawQuery(lSelectCommand, new String[]{String.valueOf(endpointType), String.valueOf(1)})) {

                if (lCursor.moveToFirst()) {
                    String lColumnName = "Fingerprint";
                    int lColumnNameIndex = lCursor.getColumnIndex( lColumnName );
                    if ( !lCursor.isNull(lColumnNameIndex) )
                        return lCursor.getString(lColumnNameIndex);
                }
            }
        } catch (Exception e) {
            mLastError = e.toString();
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Parses an SMS body as JSON and returns the "server" value of the first "product" entry whose
     * "signature" equals the activity title. A null body, invalid JSON, no match, or any exception
     * gives an empty string, and mLastError is not set here.
     */
    public String parseEndpointSmsBody(String body) {
        if ( body == null )
            return "";
        try {
            JSONObject jsonBody = new JSONObject(body);
            if ( JSONUtils.has(jsonBody, "product") ) {
                JSONArray products = jsonBody.getJSONArray("product");
                for (int i = 0; i < products.length(); i++) {
                    JSONObject product = products.getJSONObject(i);
                    String signature = product.getString("signature");
                    // The title is compared with equals, so case and whitespace must match
                    // exactly. The first matching product wins.
                    if (((AppCompatActivity)mContext).getTitle().equals(signature)) {
                        return (String)JSONUtils.get(product, "server");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns the accept-host boolean of the product in the configuration file whose signature
     * equals the activity title. The file is read from the private copy when present, otherwise
     * from Downloads. No file, no match, a missing key or any error gives false.
     */
    public boolean jsonFileAcceptHost() {
        try {
            String lJsonFile = mContext.getResources().getString(R.string.JSON_CONFIGURATION_FILE);
            String lJsonProduct = mContext.getResources().getString(R.string.JSON_CONFIGURATION_FILE_PRODUCT);
            String lJsonServer = mContext.getResources().getString(R.string.JSON_CONFIGURATION_FILE_SERVER);
            String lJsonSignature = mContext.getResources().getString(R.string.JSON_CONFIGURATION_FILE_SIGNATURE);
            String lJsonAcceptHost = mContext.getResources().getString(R.string.JSON_CONFIGURATION_FILE_ACCEPT_HOST);
            File lDownloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File lFile = new File(lDownloadDir, lJsonFile);
            // When the app holds any persisted URI permission, the first one is taken as the
            // configuration source. Its content is copied over the private copy before reading, so
            // it replaces any earlier local file on every call.
            List<UriPermission> permittedUris = mContext.getContentResolver().getPersistedUriPermissions();
            if ( permittedUris.size() > 0 ) {
                try (InputStream inputStream = mContext.getContentResolver().openInputStream(permittedUris.get(0).getUri())) {
                    FileUtils.copyInputStreamToFile(inputStream, new File(mContext.getFilesDir(), lJsonFile));
                }
            }
            // prefer the local copy over the download directory
            File lLocalFile = new File(mContext.getFilesDir(), lJsonFile);
            // The private copy, if present, always replaces the Downloads path chosen above.
            if ( lLocalFile.exists() )
                lFile = new File(lLocalFile, "");
            if ( lFile.exists() ) {
                try (FileInputStream fis = new FileInputStream(lFile)) {
                    String json = "";
                    try {
                        json = DataUtils.readBuffer(fis);
                    } finally {
                        try {
                            fis.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    JSONObject root = null;
                    try {
                        root = new JSONObject(json);
                        if (root.has(lJsonProduct)) {
                            JSONArray products = root.getJSONArray(lJsonProduct);
                            for (int i = 0; i < products.length(); i++) {
                                JSONObject product = products.getJSONObject(i);
                                String signature = product.getString(lJsonSignature);
                                if (((AppCompatActivity) mContext).getTitle().equals(signature)) {
                                    // getBoolean throws JSONException when the key is missing.
                                    // That is caught below and the method returns false, so later
                                    // products are not checked.
                                    return product.getBoolean(lJsonAcceptHost);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        mLastError = e.toString();
                        e.printStackTrace();
                    }
                } catch (FileNotFoundException e) {
                    mLastError = e.toString();
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Always returns an empty string.
     */
    public String smsEndpoint() {
        return "";
    }

    /**
     * Follows the same steps as jsonFileAcceptHost: copy from the first persisted URI, prefer the
     * private copy over Downloads, then match the product signature with the activity title. It
     * returns that product's server string instead. No file, no match or any error gives an empty
     * string.
     */
    public String jsonFileEndpoint() {
        try {
            String lJsonFile = mContext.getResources().getString(R.string.JSON_CONFIGURATION_FILE);
            String lJsonProduct = mContext.getResources().getString(R.string.JSON_CONFIGURATION_FILE_PRODUCT);
            String lJsonServer = mContext.getResources().getString(R.string.JSON_CONFIGURATION_FILE_SERVER);
            String lJsonSignature = mContext.getResources().getString(R.string.JSON_CONFIGURATION_FILE_SIGNATURE);
            File lDownloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File lFile = new File(lDownloadDir, lJsonFile);
            // Calling both this method and jsonFileAcceptHost copies the URI content twice. Each
            // call reads whatever the document holds at that moment.
            List<UriPermission> permittedUris = mContext.getContentResolver().getPersistedUriPermissions();
            if ( permittedUris.size() > 0 ) {
                try (InputStream inputStream = mContext.getContentResolver().openInputStream(permittedUris.get(0).getUri())) {
                    FileUtils.copyInputStreamToFile(inputStream, new File(mContext.getFilesDir(), lJsonFile));
                }
            }
            // prefer the local copy over the download directory
            File lLocalFile = new File(mContext.getFilesDir(), lJsonFile);
            if ( lLocalFile.exists() )
                lFile = new File(lLocalFile, "");
            if ( lFile.exists() ) {
                try (FileInputStream fis = new FileInputStream(lFile)) {
                    String json = "";
                    try {
                        json = DataUtils.readBuffer(fis);
                    } finally {
                        try {
                            fis.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    JSONObject root = null;
                    try {
                        root = new JSONObject(json);
                        if (root.has(lJsonProduct)) {
                            JSONArray products = root.getJSONArray(lJsonProduct);
                            for (int i = 0; i < products.length(); i++) {
                                JSONObject product = products.getJSONObject(i);
                                String signature = product.getString(lJsonSignature);
                                if (((AppCompatActivity) mContext).getTitle().equals(signature)) {
                                    // The first product whose signature matches decides the
                                    // result. A match without a server key throws JSONException,
                                    // and an empty string is returned.
                                    return product.getString(lJsonServer);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        mLastError = e.toString();
                        e.printStackTrace();
                    }
                } catch (FileNotFoundException e) {
                    mLastError = e.toString();
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
    /**
     * Binds the given sequence as parameter 1 of UPDATE_DEPLOYMENT_SEQUENCE and commits it in its
     * own transaction. Returns true on success and false on any exception.
     */
    public boolean writeSequence(int lDeploymentSequence) {
        SQLiteDatabase lWritableDatabase = null;
        try {
            lWritableDatabase = DatabaseHelper.self(mContext).getWritableDatabase();
            lWritableDatabase.beginTransaction();
            try {
                try( SQLiteStatement lWriteSequence = lWritableDatabase.compileStatement(mContext.getResources().getString( R.string.UPDATE_DEPLOYMENT_SEQUENCE ))) {
                    lWriteSequence.bindLong(1, lDeploymentSequence);
                    lWriteSequence.execute();
                }
                lWritableDatabase.setTransactionSuccessful();
            }
            finally {
                lWritableDatabase.endTransaction();
            }
        }
        catch (Exception e)
        {
            // Unlike most methods in this class, this catch does not set mLastError, so callers
            // only get the false result.
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
