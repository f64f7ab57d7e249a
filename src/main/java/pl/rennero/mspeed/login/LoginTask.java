/*
 * Runs the login off the UI thread and reports the outcome to an OnTaskCompleted callback.
 * doInBackground waits a configured time, asks LoginHelper to log in with its endpoint and
 * payload, and keeps the JSON result. If the helper records an error, publishError sends a
 * dialog-type message through publishProgress to onProgress. Otherwise mResult is set and
 * onPostExecute passes the JSON result to onTaskFinish.
 */
package pl.rennero.mspeed.login;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

import pl.rennero.mspeed.R;
import pl.rennero.mspeed.interfaces.OnTaskCompleted;

public class LoginTask extends AsyncTask<Void, JSONObject, Void> {

    /**
     * Copied from the helper; non-empty after a failed login, and only then is an error published.
     */
    public String mLastError = "";
    public JSONObject mJSONResult = null;
    /**
     * Gates onPostExecute: true only when login finished without a helper error.
     */
    private boolean mResult = false;

    private final String mUsername;
    private final String mPassword;

    /**
     * Held weakly so that the task does not keep the context alive.
     */
    private final WeakReference<Context> mContext;

    private final OnTaskCompleted mTaskCompleted;

    LoginTask(WeakReference<Context> context, String username, String password, OnTaskCompleted taskCompleted) {

        mUsername = username;
        mPassword = password;

        mContext = context;
        mTaskCompleted = taskCompleted;
    }

    @Override
    protected Void doInBackground(Void... args) {
        try {
            mResult = false;
            Context context = mContext.get();

            // Waits DEFAULT_SLEEP_TIME milliseconds before the request. An interrupt is caught
            // below and leaves mResult false, so neither callback runs.
            Thread.sleep(context.getResources().getInteger(R.integer.DEFAULT_SLEEP_TIME));

            LoginHelper loginHeler = new LoginHelper(context,mUsername, mPassword);
            mJSONResult = loginHeler.login(loginHeler.loginEndpoint(), loginHeler.loginPayload());
            // The helper reports failure through its mLastError string, not through an exception.
            if (!loginHeler.mLastError.isEmpty()) {
                mLastError = loginHeler.mLastError;
                publishError();
                return null;
            }
            mResult = true;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPreExecute() {

        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Void v) {

        super.onPostExecute(v);
        // Runs on the UI thread. On failure nothing is called here, because the error was already
        // delivered through onProgress.
        if (mResult) {
            mTaskCompleted.onTaskFinish(mJSONResult);
        }

    }

    @Override
    protected void onProgressUpdate(JSONObject... values) {

        // Only the first published value is forwarded; publishError sends exactly one.
        mTaskCompleted.onProgress(values[0]);
    }

    /**
     * Builds an object with the message type set to the dialog type and the error text as the
     * message, which is the shape that onProgress checks. publishProgress then delivers it on the
     * UI thread.
     */
    private void publishError() {

        if (mLastError.isEmpty()) {
            return;
        }

        String MESSAGE_TYPE = mContext.get().getString(R.string.MESSAGE_TYPE);
        String MESSAGE_TYPE_DIALOG = mContext.get().getResources().getString(R.string.MESSAGE_TYPE_DIALOG);
        String MESSAGE = mContext.get().getResources().getString(R.string.MESSAGE);

        JSONObject error = new JSONObject();
        try {
            error.put(MESSAGE_TYPE, MESSAGE_TYPE_DIALOG);
            error.put(MESSAGE, mLastError);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        publishProgress(error);
    }
}
