/*
 * Sends a password reset request as a form-encoded POST and turns the server's JSON reply into
 * either an error or an informational text. resetPassword() looks up the reset endpoint from
 * deployment configuration. The private overload then opens the connection, builds the payload
 * (which itself fetches the endpoint fingerprint) and parses the response. Each step reports
 * failure by writing mLastError instead of throwing, and the caller reads mLastError and
 * mInformation afterwards, so one instance serves one request.
 */
package pl.rennero.mspeed.password;

import android.content.Context;
import android.net.SSLCertificateSocketFactory;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.json.JSONObject;

import pl.rennero.mspeed.R;
import pl.rennero.mspeed.deployment.ClientDeploymentHelper;
import pl.rennero.mspeed.interfaces.DataProvider;
import pl.rennero.mspeed.json.utils.JSONUtils;
import pl.rennero.mspeed.text.DictionaryTextProvider;
import pl.rennero.mspeed.utils.DataUtils;

/**
 * Reset password helper.
 */
public class ResetPasswordHelper {

    /**
     * Outcome fields read by the caller after resetPassword(), where an empty string means nothing
     * to report. mLastError holds exception text or the raw response body, and mInformation holds
     * a server or dictionary message.
     */
    public String mLastError = "";
    String mInformation = "";
    private final Context mContext;
    private final String mControlNumber;
    private final String mPassword1;
    private final String mPassword2;
    private final String mUsername;

    /**
     * The argument order here (control number before username) differs from ResetPasswordTask's
     * constructor, so callers must match it by position.
     */
    ResetPasswordHelper(Context context, String controlNumber, String username, String password1, String password2) {
        mControlNumber = controlNumber;
        mUsername = username;
        mPassword1 = password1;
        mPassword2 = password2;
        mContext = context;
    }

    /**
     * Resolves the endpoint configuration whose index is the PASSWORD_RESET_ENDPOINT integer
     * resource. On a deployment error it copies the message and returns an empty object; the later
     * getString("Endpoint") then throws and the request ends in the catch block.
     */
    private JSONObject resetEndpoint() {
        ClientDeploymentHelper deployment = new ClientDeploymentHelper(mContext);
        JSONObject endpoint;
        int integer;

        integer = mContext.getResources().getInteger(R.integer.PASSWORD_RESET_ENDPOINT);
        endpoint = deployment.endpoint(integer);
        if (!deployment.mLastError.isEmpty()) {
            mLastError = deployment.mLastError;
            return new JSONObject();
        }

        return endpoint;
    }

    /**
     * Same lookup as resetEndpoint, but for the endpoint's fingerprint. On failure it records the
     * error and returns an empty string, and the mLastError check after resetPayload() stops on
     * that.
     */
    private String resetFingerprint() {
        ClientDeploymentHelper deployment = new ClientDeploymentHelper(mContext);
        String fingerprint;
        int integer;

        integer = mContext.getResources().getInteger(R.integer.PASSWORD_RESET_ENDPOINT);
        fingerprint = deployment.endpointFingerprint(integer);
        if (!deployment.mLastError.isEmpty()) {
            mLastError = deployment.mLastError;
            return "";
        }

        return fingerprint;
    }

    /**
     * JSON key names come from string resources so they match the server contract. The object is
     * sent as one URI-encoded form field, e.g. {"k":"a b"} becomes
     * data=%7B%22k%22%3A%22a%20b%22%7D. Even after an exception the partial payload is returned,
     * so callers detect failure through mLastError, not the return value.
     */
    private String resetPayload() {
        String fingerprint;
        String username, password1, password2, control_number;
        JSONObject payload = new JSONObject();

        try {
            fingerprint = mContext.getResources().getString(R.string.JSON_FINGERPRINT);
            username = mContext.getResources().getString(R.string.JSON_USERNAME);
            password1 = mContext.getResources().getString(R.string.JSON_PASSWORD1);
            password2 = mContext.getResources().getString(R.string.JSON_PASSWORD2);
            control_number = mContext.getResources().getString(R.string.JSON_CONTROL_NUMBER);

            payload.put(fingerprint, resetFingerprint());
            payload.put(username, mUsername);
            payload.put(password1, mPassword1);
            payload.put(password2, mPassword2);
            payload.put(control_number, mControlNumber);
        } catch (Exception e) {
            mLastError = e.toString();
            e.printStackTrace();
        }

        return "data=" + Uri.encode(payload.toString());
    }

    /**
     * Joins all lines without their line breaks, which is enough for a JSON body. On an
     * IOException it records the error and returns whatever was read so far.
     */
    private String readBuffer(InputStream inputStream) {
        BufferedReader bufReader;
        String inputBuff = "";

        bufReader = new BufferedReader(new InputStreamReader(inputStream));
        try {
            for (String line; (line = bufReader.readLine()) != null; ) {
                inputBuff += line;
            }
        } catch (IOException e) {
            mLastError = e.toString();
            e.printStackTrace();
        }
        return inputBuff;
    }

    void resetPassword() {
        resetPassword(resetEndpoint());
    }

    /**
     * The endpoint object must hold an "Endpoint" URL string, and this method overwrites that key
     * when it follows a redirect.
     */
    private void resetPassword(JSONObject endpoint) {
        HttpURLConnection httpConnection = null;
        String addressURL, inputBuffer = "";
        URL url;

        try {
            addressURL = endpoint.getString("Endpoint");
            url = new URL(addressURL);
            httpConnection = (HttpURLConnection) url.openConnection();
            if (httpConnection instanceof HttpsURLConnection) {
                boolean verifyHost = true;
                if (JSONUtils.has(endpoint, "VerifyHost")) {
                    Object obj = JSONUtils.get(endpoint, "VerifyHost");
                    if (obj instanceof Integer && (int) obj == 0) {
                        verifyHost = false;
                    }
                }
                if (!verifyHost) {
                    SSLContext context = SSLContext.getDefault();
                    ((HttpsURLConnection) httpConnection).setSSLSocketFactory(context.getSocketFactory());
                    ((HttpsURLConnection) httpConnection).setSSLSocketFactory(SSLCertificateSocketFactory.getInsecure(0, null));
                    ((HttpsURLConnection) httpConnection).setHostnameVerifier(new HostnameVerifier() {
                        public boolean verify(String calledHost, SSLSession s) {
                            return true; // Accept any host name
                        }
                    });
                }
            }
            // The device identifier header uses a resource-defined name. Request properties must
            // be set before the output stream is opened, because the connection is established at
            // that point.
            httpConnection.addRequestProperty(mContext.getResources().getString(R.string.JSON_DEVICE_ID), DataUtils.deviceId(mContext));
            httpConnection.setRequestMethod("POST");
            httpConnection.setDoInput(true);
            httpConnection.setDoOutput(true);
            httpConnection.setRequestProperty("Accept", "application/json");

            // Building the payload also triggers the fingerprint lookup. An error from either has
            // already been written to mLastError, so in that case nothing is sent.
            String urlParameters = resetPayload();

            if (!mLastError.isEmpty()) { // Payload could not be built
                return;
            }

            // Writes the form body as raw bytes; the payload is already URI-encoded, so it is
            // plain ASCII.
            DataOutputStream outputStream = new DataOutputStream(httpConnection.getOutputStream());
            outputStream.writeBytes(urlParameters);
            outputStream.flush();
            outputStream.close();

            // getInputStream() completes the request before the status is checked. On a 302 the
            // Location header replaces Endpoint in the same object, and the whole request is
            // repeated with a fresh payload. The recursive call closes its own connection, and
            // this one is closed in finally.
            try (InputStream inputStream = httpConnection.getInputStream()) {
                if (httpConnection.getResponseCode() == 302) {
                    endpoint.put("Endpoint", httpConnection.getHeaderField("Location"));
                    resetPassword(endpoint);
                    return;
                }
                inputBuffer = readBuffer(inputStream);
            }

            // An unparsable body throws and ends up in mLastError through the catch. A body that
            // parses to an empty object is stored raw as the error.
            JSONObject responseData = new JSONObject(inputBuffer);
            String result, message, dictionary, text;

            if (responseData.length() == 0) {
                mLastError = inputBuffer;
                return;
            }

            result = mContext.getResources().getString(R.string.JSON_RESULT);
            message = mContext.getResources().getString(R.string.JSON_MESSAGE);
            dictionary = mContext.getResources().getString(R.string.JSON_DICTIONARY);
            text = mContext.getResources().getString(R.string.JSON_TEXT);

            DictionaryTextProvider provider = new DictionaryTextProvider(mContext);
            // Precondition: the context must implement DataProvider; otherwise the
            // ClassCastException is caught and becomes mLastError.
            int language = ((DataProvider) mContext).getCurrentLanguage();

            int resValue;

            // A result equal to INTEGER_EMPTY with a message yields the server's text as-is. A
            // result of 0 with a dictionary id yields localized text for that dictionary and text
            // id. Any other combination leaves both outcome fields empty, which the task treats as
            // success. A reply without a result key is reported raw as an error.
            if (responseData.has(result)) {
                resValue = responseData.getInt(result);
                if (resValue == mContext.getResources().getInteger(R.integer.INTEGER_EMPTY) && responseData.has(message)) {
                    mInformation = responseData.getString(message);
                } else if (resValue == 0 && responseData.has(dictionary)) {
                    mInformation = provider.text(responseData.getInt(dictionary), language, (Integer) JSONUtils.get(responseData, text), null);
                }
            } else {
                mLastError = inputBuffer;
            }
        } catch (Exception e) {
            mLastError = e.toString();
            e.printStackTrace();
        } finally {
            // Runs on every path, including the early returns and the redirect branch.
            if (httpConnection != null)
                httpConnection.disconnect();
        }
    }
}
