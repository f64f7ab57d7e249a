/*
 * Signs a user in against a remote service in two POST round trips and, on success, stores the
 * returned user and license rows in the local SQLite database. The caller builds loginPayload(),
 * which first fetches a per-user salt through salt(saltEndpoint()) so the password can be hashed.
 * The caller then passes loginEndpoint() and that payload to login(). Every step reports failure
 * through the shared mLastError string rather than by throwing, and later steps stop as soon as it
 * is non-empty. Endpoint descriptions and fingerprints come from ClientDeploymentHelper, selected
 * by resource integers.
 */
package pl.rennero.mspeed.login;

import android.content.Context;
import android.net.SSLCertificateSocketFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.sqlite.database.sqlite.SQLiteDatabase;

import pl.rennero.mspeed.R;
import pl.rennero.mspeed.database.helper.DatabaseHelper;
import pl.rennero.mspeed.deployment.ClientDeploymentHelper;
import pl.rennero.mspeed.interfaces.DataProvider;
import pl.rennero.mspeed.interfaces.ErrorProvider;
import pl.rennero.mspeed.json.utils.JSONUtils;
import pl.rennero.mspeed.text.DictionaryTextProvider;
import pl.rennero.mspeed.utils.DataUtils;

/**
 * Implements ErrorProvider so that the DataUtils hashing calls, which receive this, can report
 * problems through setErrorMessage into the same mLastError that the network steps use.
 */
public class LoginHelper implements ErrorProvider {
    private final String mUsername ;
    private final String mPassword;
    /**
     * Salt returned by the most recent hashPassword call; it stays empty until loginPayload has
     * run.
     */
    private String mSalt="";

    private final Context mContext;
    /**
     * An empty string means no error so far. Nothing in this class clears it apart from
     * setErrorMessage, so an error set by one step makes every later check see a failure.
     */
    public String mLastError = "";
    /**
     * The context must also implement DataProvider, because salt and login cast it to read the
     * current language. A failed cast is caught there and recorded as the error text.
     */
    LoginHelper(Context context, String username, String password)
    {
        mUsername = username;
        mPassword = password;

        mContext = context;
    }

    /**
     * Returns the endpoint description for the salt service. On a helper error it copies the
     * message and returns an empty object, and salt() then fails when it reads the Endpoint key.
     */
    private JSONObject saltEndpoint()
    {
        JSONObject results = new JSONObject();

        ClientDeploymentHelper clientDeploymentHelper = new ClientDeploymentHelper(mContext);
        results = clientDeploymentHelper.endpoint(mContext.getResources().getInteger(R.integer.SALT_ENDPOINT));
        if (!clientDeploymentHelper.mLastError.isEmpty())
        {
            mLastError = clientDeploymentHelper.mLastError;
            return new JSONObject();
        }

        return results;
    }
    /**
     * Same lookup as saltEndpoint but for the authenticate service. Callers hand its result to
     * login().
     */
    public JSONObject loginEndpoint()
    {
        JSONObject results = new JSONObject();

        ClientDeploymentHelper clientDeploymentHelper = new ClientDeploymentHelper(mContext);
        results = clientDeploymentHelper.endpoint(mContext.getResources().getInteger(R.integer.AUTHENTICATE_ENDPOINT));
        if (!clientDeploymentHelper.mLastError.isEmpty())
        {
            mLastError = clientDeploymentHelper.mLastError;
            return new JSONObject();
        }

        return results;
    }
    /**
     * Fingerprint string for the salt endpoint, sent inside the salt payload. Returns "" when
     * ClientDeploymentHelper reports an error.
     */
    private String saltFingerprint()
    {
        String results = "";

        ClientDeploymentHelper clientDeploymentHelper = new ClientDeploymentHelper(mContext);
        results = clientDeploymentHelper.endpointFingerprint(mContext.getResources().getInteger(R.integer.SALT_ENDPOINT));
        if (!clientDeploymentHelper.mLastError.isEmpty())
        {
            mLastError = clientDeploymentHelper.mLastError;
            return "";
        }

        return results;
    }

    /**
     * Fingerprint for the authenticate endpoint, used by loginPayload. Returns "" and copies the
     * helper's error on failure.
     */
    private String loginFingerprint()
    {
        String results = "";

        ClientDeploymentHelper clientDeploymentHelper = new ClientDeploymentHelper(mContext);
        results = clientDeploymentHelper.endpointFingerprint(mContext.getResources().getInteger(R.integer.AUTHENTICATE_ENDPOINT));
        if (!clientDeploymentHelper.mLastError.isEmpty())
        {
            mLastError = clientDeploymentHelper.mLastError;
            return "";
        }

        return results;
    }
    /**
     * Posts saltPayload() to the URL under the object's Endpoint key and returns the salt from the
     * JSON reply. Returns "" whenever any check fails, leaving the reason in mLastError. The reply
     * is checked in order: non-empty object, presence of the result key, server message,
     * dictionary text, and finally the salt key.
     */
    String salt(JSONObject jsonObject)
    {

        String result = "";
        HttpURLConnection urlConnection = null;

            try {
                URL url = new URL(jsonObject.getString("Endpoint"));
                    urlConnection = (HttpURLConnection) url.openConnection();

                    // This is an alias, not a copy: the redirect branch below overwrites Endpoint
                    // in the caller's object, so the caller sees the new URL afterwards.
                    JSONObject endpoint = jsonObject;
                    if (urlConnection instanceof HttpsURLConnection)
                    {
                        boolean verifyHost = true;
                        Object verifyHostValue;
                        if (JSONUtils.has(endpoint, "VerifyHost") && (verifyHostValue = JSONUtils.get(endpoint, "VerifyHost")) instanceof Integer && (Integer) verifyHostValue == 0)
                            verifyHost = false;
                        // Certificate and host name checks are skipped only when the endpoint sets VerifyHost to 0
                        if (!verifyHost)
                        {
                            SSLSocketFactory sf = SSLCertificateSocketFactory.getInsecure(0, null);
                            ((HttpsURLConnection)urlConnection).setSSLSocketFactory(sf);
                            ((HttpsURLConnection)urlConnection).setHostnameVerifier((hostname, session) -> true);
                        }
                    }
                    // Device identifier header; the header name itself comes from a string
                    // resource.
                    urlConnection.addRequestProperty(mContext.getResources().getString(R.string.JSON_DEVICE_ID), DataUtils.deviceId(mContext));
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestProperty("Accept", "application/json");

                    // If building the payload set mLastError (for example when the fingerprint
                    // lookup failed), the method returns before any body is written.
                    String urlParameters = saltPayload();
                    // The token is derived from exactly the string written below, so the payload
                    // must not change between these two lines.
                    urlConnection.setRequestProperty("RequestToken", DataUtils.hashPayload(mContext, urlParameters, null));
                    if (!mLastError.isEmpty())
                        return "";

                    JSONObject responseJSON;
                    // writeBytes keeps only the low byte of each char. That is enough here because
                    // Uri.encode output is plain ASCII.
                    DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                    wr.writeBytes(urlParameters);
                    wr.flush();
                    wr.close();
                     // For error statuses getInputStream throws an IOException, which the outer
                     // catch records as the error text.
                     InputStream inputStream = urlConnection.getInputStream();

                    String response = "";
                    try {
                        // HttpURLConnection already follows most redirects on its own, so this
                        // branch mainly sees a 302 it declined, such as a switch between http and
                        // https. The retry reuses the same object, so VerifyHost carries over, and
                        // each redirect adds one level of recursion.
                        if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP)
                        {
                            jsonObject.put("Endpoint",urlConnection.getHeaderField("Location"));
                            String newResult = salt(jsonObject);
                            return newResult;
                        }
                        else
                            response = readBuffer(inputStream);
                    }
                    finally
                    {
                        // This finally block also runs on the redirect return, so the first
                        // response stream is closed before the recursive result is handed back.
                        if (inputStream != null)
                            inputStream.close();
                    }


                    try {
                        // A body that is not JSON throws here and is recorded by the inner catch
                        // below.
                        responseJSON = new JSONObject(response);
                        // An empty object carries no result code, so the raw body becomes the
                        // error text.
                        if (responseJSON.length() == 0)
                        {
                            mLastError = response;
                            return "";
                        }
                        String JSON_RESULT = mContext.getResources().getString(R.string.JSON_RESULT);
                        String JSON_MESSAGE = mContext.getResources().getString(R.string.JSON_MESSAGE);
                        String JSON_DICTIONARY = mContext.getResources().getString(R.string.JSON_DICTIONARY);
                        String JSON_TEXT = mContext.getResources().getString(R.string.JSON_TEXT);
                        String JSON_SALT = mContext.getResources().getString(R.string.JSON_SALT);
                        DictionaryTextProvider dictionaryTextProvider = new DictionaryTextProvider(mContext);
                        int currentLanguage = ((DataProvider) mContext).getCurrentLanguage();

                        // Without a result code the reply cannot be classified, so the raw body is
                        // kept as the error.
                        if (!responseJSON.has(JSON_RESULT))
                        {
                            mLastError = response;
                            return "";
                        }

                        int responseResult = responseJSON.getInt(JSON_RESULT);
                        // An INTEGER_EMPTY result counts as an error only when a message
                        // accompanies it. Otherwise the code falls through to the later checks.
                        if ((responseResult == mContext.getResources().getInteger(R.integer.INTEGER_EMPTY)) && responseJSON.has(JSON_MESSAGE))
                        {
                            mLastError = responseJSON.getString(JSON_MESSAGE);
                            return "";
                        }
                        // Result 0 with a dictionary id is turned into localized text by
                        // dictionary id, current language and text id. If the text key is missing,
                        // getInt throws and the exception text becomes the error.
                        if (responseResult == 0 && responseJSON.has(JSON_DICTIONARY)) {
                            mLastError = dictionaryTextProvider.text(responseJSON.getInt(JSON_DICTIONARY), currentLanguage, responseJSON.getInt(JSON_TEXT), null);
                            return "";
                        }
                        // The key is the resource name in lower case; for a resource value of
                        // "Salt" the reply must contain "salt". If the key is absent, result stays
                        // "" and mLastError is left untouched.
                        if (responseJSON.has(JSON_SALT.toLowerCase()))
                            result = responseJSON.getString(JSON_SALT.toLowerCase());
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                        mLastError = ex.toString();
                    }
                }
            catch (Exception e)
            {
                mLastError = e.toString();
                e.printStackTrace();
            }
            finally
            {
                // Runs on every path, including the early returns and the redirect retry, so each
                // attempt releases its connection.
                if (urlConnection != null)
                    urlConnection.disconnect();
            }
        return result;
    }
    /**
     * Sends the caller's login payload using the same transport as salt. Returns the parsed reply
     * on success or on a reset-password result, and null with mLastError set otherwise. A normal
     * success also rewrites the user and license tables and a settings file before returning.
     */
    JSONObject login(JSONObject jsonObject, String payload)
    {
        HttpURLConnection urlConnection = null;
         try {
             URL url = new URL(jsonObject.getString("Endpoint"));
                    urlConnection = (HttpURLConnection) url.openConnection();

                    JSONObject endpoint = jsonObject;
                    if (urlConnection instanceof HttpsURLConnection)
                    {
                        boolean verifyHost = true;
                        Object verifyHostValue;
                        if (JSONUtils.has(endpoint, "VerifyHost") && (verifyHostValue = JSONUtils.get(endpoint, "VerifyHost")) instanceof Integer && (Integer) verifyHostValue == 0)
                            verifyHost = false;
                        // Certificate and host name checks are skipped only when the endpoint sets VerifyHost to 0
                        if (!verifyHost)
                        {
                            SSLSocketFactory sf = SSLCertificateSocketFactory.getInsecure(0, null);
                            ((HttpsURLConnection)urlConnection).setSSLSocketFactory(sf);
                            ((HttpsURLConnection)urlConnection).setHostnameVerifier((hostname, session) -> true);
                        }
                    }
                    urlConnection.addRequestProperty(mContext.getResources().getString(R.string.JSON_DEVICE_ID), DataUtils.deviceId(mContext));
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestProperty("Accept", "application/json");
                    // The token covers the caller's payload. An error left by loginPayload, such
                    // as a failed salt fetch or a failed hash, makes the method return null here
                    // without sending anything.
                    urlConnection.setRequestProperty("RequestToken", DataUtils.hashPayload(mContext, payload, null));
                    if (!mLastError.isEmpty())
                        return null;

                    JSONObject responseJSON;
                    // getBytes uses the platform default charset; the encoded payload is ASCII, so
                    // the bytes match what hashPayload saw.
                    OutputStream os = urlConnection.getOutputStream();
                    try {
                        os.write(payload.getBytes());
                        os.flush();
                        os.close();
                        InputStream inputStream = urlConnection.getInputStream();
                        String response = "";
                        try {
                            // Same redirect handling as salt: the Endpoint is replaced in the
                            // caller's object and the same payload is re-sent.
                            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP)
                            {
                                jsonObject.put("Endpoint",urlConnection.getHeaderField("Location"));
                                JSONObject newResult = login(jsonObject, payload);
                                return newResult;
                            }
                            else
                                response = readBuffer(inputStream);
                        }
                        finally
                        {
                            if (inputStream != null)
                                inputStream.close();
                        }
                        try {
                            responseJSON = new JSONObject(response);
                            if (responseJSON.length() == 0)
                            {
                                mLastError = response;
                                return null;
                            }
                            String JSON_RESULT = mContext.getResources().getString(R.string.JSON_RESULT);
                            String JSON_MESSAGE = mContext.getResources().getString(R.string.JSON_MESSAGE);
                            String JSON_DICTIONARY = mContext.getResources().getString(R.string.JSON_DICTIONARY);
                            String JSON_TEXT = mContext.getResources().getString(R.string.JSON_TEXT);
                            DictionaryTextProvider dictionaryTextProvider = new DictionaryTextProvider(mContext);
                            int currentLanguage = ((DataProvider) mContext).getCurrentLanguage();

                            if (!responseJSON.has(JSON_RESULT))
                            {
                                mLastError = response;
                                return null;
                            }

                            int responseResult = (int)JSONUtils.get(responseJSON, JSON_RESULT);
                            // With INTEGER_EMPTY, a server message takes precedence over
                            // dictionary text. If neither key is present, control continues to the
                            // reset and zero checks.
                            if ((responseResult == mContext.getResources().getInteger(R.integer.INTEGER_EMPTY)))
                            {
                                if ( responseJSON.has(JSON_MESSAGE))
                                {
                                    mLastError = (String)JSONUtils.get(responseJSON, JSON_MESSAGE);
                                    return null;
                                }
                                else if (responseJSON.has(JSON_DICTIONARY)) {
                                    // When the dictionary lookup yields an empty string, a fixed
                                    // text from the system dictionary is used instead, so the
                                    // error is never left blank.
                                    mLastError = dictionaryTextProvider.text((int)JSONUtils.get(responseJSON, JSON_DICTIONARY), currentLanguage, (int)JSONUtils.get(responseJSON, JSON_TEXT), null);
                                    if (mLastError.isEmpty()) {
                                        String messageTemplate = dictionaryTextProvider.text(mContext.getResources().getInteger(R.integer.SYSTEM_DICTIONARY), currentLanguage,  -980, null);
                                        mLastError = messageTemplate;
                                    }
                                    return null;
                                }
                            }
                            // A reset-password result returns the reply untouched, with nothing
                            // stored and no error set. The caller must inspect the result code to
                            // tell it apart from a normal login.
                            int resetPassword = mContext.getResources().getInteger(R.integer.RESET_PASSWORD);
                            if (responseResult == resetPassword)
                            {

                                return responseJSON;
                            }
                            // Result 0 with a dictionary id is a refusal. Its text is resolved the
                            // same way as above, including the system-dictionary fallback.
                            if (responseResult == 0 && responseJSON.has(JSON_DICTIONARY)) {
                                mLastError = dictionaryTextProvider.text((int)JSONUtils.get(responseJSON, JSON_DICTIONARY), currentLanguage, (int)JSONUtils.get(responseJSON, JSON_TEXT), null);
                                if (mLastError.isEmpty()) {
                                    String messageTemplate = dictionaryTextProvider.text(mContext.getResources().getInteger(R.integer.SYSTEM_DICTIONARY), currentLanguage,  -980, null);
                                    mLastError = messageTemplate;
                                }
                                return null;
                            }
                            //Login succeeded, so store the user and license information
                            SQLiteDatabase database = DatabaseHelper.self(mContext).getWritableDatabase();
                            // All statements share one transaction. The user row is stored and
                            // marked active first, then old license rows are deleted before the
                            // new ones are inserted, so the fresh rows are not removed. Each query
                            // resource is bound against responseJSON by openOrExecute.
                            try {
                                database.beginTransaction();
                                String query = mContext.getResources().getString(R.string.BIND_QUERY_USER);
                                DatabaseHelper.self(mContext).openOrExecute(mContext, query, database, responseJSON);
                                //Mark the last logged user as the active one
                                query = mContext.getResources().getString(R.string.UPDATE_USER_ACTIVE);
                                DatabaseHelper.self(mContext).openOrExecute(mContext, query, database, responseJSON);
                                //Delete old license application details
                                query = mContext.getResources().getString(R.string.DELETE_LICENSE_APPLICATION);
                                DatabaseHelper.self(mContext).openOrExecute(mContext, query, database, responseJSON);
                                //Delete old license module details
                                query = mContext.getResources().getString(R.string.DELETE_LICENSE_MODULE);
                                DatabaseHelper.self(mContext).openOrExecute(mContext, query, database, responseJSON);
                                //Create license application details
                                query = mContext.getResources().getString(R.string.BIND_QUERY_LICENSE_APPLICATION);
                                // Both license arrays are optional. Each element is bound as its
                                // own object; an element that is not a JSONObject throws before
                                // the transaction is marked successful, so every write is rolled
                                // back.
                                if (JSONUtils.has(responseJSON, "LicenseApplication")) {
                                    JSONArray dataArray = (JSONArray) JSONUtils.get(responseJSON, "LicenseApplication");
                                    for (int i = 0; i < dataArray.length(); i++) {
                                        DatabaseHelper.self(mContext).openOrExecute(mContext, query, database, (JSONObject) dataArray.get(i));
                                    }
                                }
                                //Create license module details
                                query = mContext.getResources().getString(R.string.BIND_QUERY_LICENSE_MODULE);
                                if (JSONUtils.has(responseJSON, "LicenseModule")) {
                                    JSONArray dataArray = (JSONArray) JSONUtils.get(responseJSON, "LicenseModule");
                                    for (int i = 0; i < dataArray.length(); i++) {
                                        DatabaseHelper.self(mContext).openOrExecute(mContext, query, database, (JSONObject) dataArray.get(i));
                                    }
                                }
                                // The transaction is marked successful before the settings file is
                                // written, so a failure after this point no longer undoes the
                                // stored rows. The two reads below run inside the still-open
                                // transaction and see the new data.
                                database.setTransactionSuccessful();
                                String currentUser = DatabaseHelper.self(mContext).currentUser(mContext);
                                int currentUserId = DatabaseHelper.self(mContext).currentUserId(mContext);
                                // Produces a file body such as
                                // {"currentUser":"name","currentUserId":7}.
                                JSONObject jsonObjectSettings = new JSONObject();
                                jsonObjectSettings.put("currentUser", currentUser);
                                jsonObjectSettings.put("currentUserId", currentUserId);

                                try {
                                    // Writes settings.json into the public Documents directory
                                    // through the content resolver in "w" mode. Failures here are
                                    // only printed and do not set mLastError, so the login still
                                    // succeeds. mkdir creates only the last directory level.
                                    File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
                                    if (!path.exists())
                                        path.mkdir();
                                    File file = new File(path, "settings.json");
                                    ParcelFileDescriptor pfd = mContext.getContentResolver().openFileDescriptor(Uri.fromFile(file), "w");
                                    try (FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor())) {
                                        OutputStreamWriter writer = new OutputStreamWriter(fileOutputStream);
                                        writer.write(jsonObjectSettings.toString());
                                        writer.close();
                                        fileOutputStream.flush();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                            catch (Exception e)
                            {
                                // The error is recorded, yet execution still reaches the return of
                                // responseJSON below. A non-null result therefore needs an
                                // mLastError check as well.
                                mLastError = e.toString();
                                e.printStackTrace();
                            }
                            finally {
                                // Commits when setTransactionSuccessful was reached and rolls back
                                // otherwise.
                                database.endTransaction();
                            }

                            return responseJSON;
                        }
                        catch (Exception ex)
                        {
                            // Parsing and reading failures after the request end in null with the
                            // exception text as the error.
                            ex.printStackTrace();
                            mLastError = ex.toString();
                            return null;
                        }
                    }
                    finally
                    {
                        if (os != null)
                            os.close();
                    }
            }
            catch (Exception e)
            {
                // Connection and request failures, including HTTP error statuses, end here with
                // null.
                mLastError = e.toString();
                e.printStackTrace();
                return null;
            }
            finally
            {
                if (urlConnection != null)
                     urlConnection.disconnect();
            }
    }
    /**
     * Builds the form body data=<percent-encoded JSON> holding the salt fingerprint and the user
     * name. For example {"k":"a b"} becomes data=%7B%22k%22%3A%22a%20b%22%7D.
     */
    private String saltPayload()
    {
        String results = "";

        JSONObject jsonObject = new JSONObject();
        try {
            String JSON_FINGERPRINT = mContext.getResources().getString(R.string.JSON_FINGERPRINT);
            String JSON_USERNAME = mContext.getResources().getString(R.string.JSON_USERNAME);
            jsonObject.put(JSON_FINGERPRINT, saltFingerprint());
            jsonObject.put(JSON_USERNAME, mUsername);
        }
        catch (Exception e)
        {
            mLastError = e.toString();
            e.printStackTrace();
        }
        // The body is still built after an exception, containing whichever keys were added before
        // it.
        results = "data=" +  Uri.encode(jsonObject.toString());
        return results;
    }
    /**
     * Performs the whole salt round trip through hashPassword, so it does network I/O and cannot
     * run on Android's main thread. Besides the hashed password, the JSON carries fixed version
     * fields and the current language read from the database.
     */
    public String loginPayload()
    {
        String results = "";

        JSONObject jsonObject = new JSONObject();
        try {
            String JSON_FINGERPRINT = mContext.getResources().getString(R.string.JSON_FINGERPRINT);
            String JSON_USERNAME = mContext.getResources().getString(R.string.JSON_USERNAME);
            String JSON_PASSWORD = mContext.getResources().getString(R.string.JSON_PASSWORD);
            jsonObject.put(JSON_FINGERPRINT, loginFingerprint());
            jsonObject.put(JSON_USERNAME, mUsername);
            // hashPassword returns "" on failure and leaves the reason in mLastError. login then
            // refuses to send the payload.
            jsonObject.put(JSON_PASSWORD, hashPassword(mPassword));

            jsonObject.put("VersionName", "2023.04.26.1604");
            jsonObject.put("VersionCode", 496);
            jsonObject.put("CurrentLanguage",  DatabaseHelper.self(mContext).currentLanguage(mContext));
        }
        catch (Exception e)
        {
            mLastError = e.toString();
            e.printStackTrace();
        }
        results = "data=" +  Uri.encode(jsonObject.toString());
        return results;
    }

    /**
     * Fetches the salt, then builds base = sha1(mPassword) + "{" + salt + "}" as bytes. It hashes
     * h = sha512(base), repeats h = sha512(h + base) for 4998 rounds, and returns sha512String(h +
     * base). That makes 5000 SHA-512 applications in all, and the server must follow the same
     * scheme.
     */
    private String hashPassword(String password)
    {
        mSalt = salt(saltEndpoint());
        // A failed salt fetch skips hashing entirely and yields "".
        if (mLastError.isEmpty())
        {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream( );
            byte byteArray[];
            try {
                // String.getBytes uses the default charset for the digest text, the braces and the
                // salt.
                outputStream.write(DataUtils.sha1(mPassword, this).getBytes( ));
                outputStream.write("{".getBytes( ));
                outputStream.write(mSalt.getBytes( ));
                outputStream.write("}".getBytes( ));

                byteArray = outputStream.toByteArray( );
            }
            catch(Exception e)
            {
                mLastError = e.toString();
                e.printStackTrace();
                return "";
            }

            // this is handed to DataUtils as the ErrorProvider, so digest errors land in
            // mLastError through setErrorMessage.
            byte [] last = DataUtils.sha512(byteArray, this);
            for (int i=1;i<4999;i++)
            {
               // Each round hashes the previous digest followed by the full base bytes, not the
               // digest alone.
               byte[] caly = addArray(last, byteArray);
                last = DataUtils.sha512(caly, this);
            }

            return DataUtils.sha512String(addArray(last, byteArray), this);
        }
        else
            return "";
    }

    /**
     * Reads the stream line by line and joins the lines without their terminators, so "a\nb"
     * becomes "ab". This is harmless for JSON. On an IOException the text read so far is returned
     * and the error is recorded.
     */
    private String readBuffer(InputStream inputStream)
    {
        StringBuilder sb = new StringBuilder();
        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
        String read;
        try {
            while ((read = br.readLine()) != null) {
                sb.append(read);
            }
        }
        catch (IOException ex)
        {
            mLastError = ex.toString();
            ex.printStackTrace();
        }

        return sb.toString();
    }
    /**
     * Concatenates two arrays into a new one, for example [1,2] and [3] become [1,2,3]; neither
     * input is modified.
     */
    private byte [] addArray(byte[] byteArray, byte[] extraByteArray)
    {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream( );
        byte[] results;
        try {
            outputStream.write(byteArray);
            outputStream.write(extraByteArray);
            results = outputStream.toByteArray( );
        }
        catch (Exception e)
        {
            mLastError = e.toString();
            e.printStackTrace();
            return null;
        }
        return results;
    }

    /**
     * Callback used by the DataUtils hashing calls. It replaces any earlier error text rather than
     * appending to it.
     */
    @Override
    public void setErrorMessage(String errorMessage) {
        mLastError = errorMessage;
    }
}
