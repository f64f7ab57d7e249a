/*
 * Runs the password reset off the UI thread after a configured delay and routes its outcome to an
 * OnTaskCompleted listener. doInBackground creates a ResetPasswordHelper. An error or information
 * text is wrapped into a dialog-type JSON message and sent through publishProgress, so
 * onProgressUpdate hands it to onProgress on the UI thread. Only when the helper reports neither
 * does mResult become true, and onPostExecute then calls onTaskFinish.
 */
package pl.rennero.mspeed.password;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

import pl.rennero.mspeed.R;
import pl.rennero.mspeed.interfaces.OnTaskCompleted;

/**
 * Reset password task
 */
public class ResetPasswordTask extends AsyncTask<Void, JSONObject, Void> {

    /**
     * Held weakly, so the task does not keep the context from being collected; each use fetches it
     * with get().
     */
    private final WeakReference<Context> mContext;
    public String mLastError = "";
    private final OnTaskCompleted mTaskCompleted;
    private String mControlNumber;
    private String mInformation = "";
    private String mPassword1;
    private String mPassword2;
    /**
     * Set only after a reset that produced neither an error nor information, and read in
     * onPostExecute.
     */
    private boolean mResult = false;
    private String mUsername;

    ResetPasswordTask(WeakReference<Context> context, String username, String password1, String password2, String controlNumber, OnTaskCompleted taskCompleted) {
        mUsername = username;
        mPassword1 = password1;
        mPassword2 = password2;
        mControlNumber = controlNumber;
        mContext = context;
        mTaskCompleted = taskCompleted;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            ResetPasswordHelper helper;
            Context context;

            // Reset first, so an interrupted sleep leaves the task reporting nothing at all: no
            // progress message and no finish call.
            mResult = false;
            context = mContext.get();
            Thread.sleep(context.getResources().getInteger(R.integer.DEFAULT_SLEEP_TIME));
            helper = new ResetPasswordHelper(context, mControlNumber, mUsername, mPassword1, mPassword2);
            helper.resetPassword();

            // An error takes precedence over information. Each branch publishes once and returns
            // with mResult still false.
            if (!helper.mLastError.isEmpty()) {
                mLastError = helper.mLastError;
                publishError();
                return null;
            }
            if (!helper.mInformation.isEmpty()) {
                mInformation = helper.mInformation;
                publishInformation();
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
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        if (mResult) {
            mTaskCompleted.onTaskFinish();
        }
    }

    /**
     * Each publishProgress call passes exactly one message, so only the first element is used.
     */
    @Override
    protected void onProgressUpdate(JSONObject... result) {
        mTaskCompleted.onProgress(result[0]);
    }

    /**
     * doInBackground calls this only when mLastError is empty, so String.format puts an empty
     * string into any %s in the information text.
     */
    public void publishInformation() {
        if (mInformation.isEmpty())
            return;

        Context context = mContext.get();
        String mTag = context.getString(R.string.MESSAGE_TYPE);
        String mMessageType = context.getResources().getString(R.string.MESSAGE_TYPE_DIALOG);
        String mMessageText = context.getResources().getString(R.string.MESSAGE);

        JSONObject message = new JSONObject();
        try {
            message.put(mTag, mMessageType);
            message.put(mMessageText, String.format(mInformation, mLastError));
        } catch (JSONException je) {
            je.printStackTrace();
        }
        publishProgress(message);
    }

    /**
     * Builds the same message shape as publishInformation, but carries the error text without
     * formatting.
     */
    public void publishError() {
        if (mLastError.isEmpty())
            return;

        Context context = mContext.get();
        String mTag = context.getString(R.string.MESSAGE_TYPE);
        String mMessageType = context.getResources().getString(R.string.MESSAGE_TYPE_DIALOG);
        String mMessageText = context.getResources().getString(R.string.MESSAGE);

        JSONObject message = new JSONObject();
        try {
            message.put(mTag, mMessageType);
            message.put(mMessageText, mLastError);
        } catch (JSONException je) {
            je.printStackTrace();
        }
        publishProgress(message);
    }
}
