/*
 * Runnable that holds a remote response together with its context, view, progress dialog, request
 * data and flags. When run, it passes all twelve values unchanged to
 * DataUtils._lambda$commitRemoteResponse$28, so the response can be handled later, for example on
 * another thread. The values are final and fixed when the task is built.
 */
package pl.rennero.mspeed.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;

import org.json.JSONObject;

public final class DataUtilsLambda37 implements Runnable {
    public final Context context;
    public final String response;
    /**
     * A boxed Boolean, so a null value is passed through to DataUtils without being unboxed here.
     */
    public final Boolean successful;
    public final String error;
    public final JSONObject config;
    public final View view;
    public final ProgressDialog dialog;
    public final String data;
    public final boolean background;
    public final int type;
    public final String action;
    public final String responseMessage;

    public DataUtilsLambda37(Context context, String response, Boolean successful, String error, JSONObject config, View view, ProgressDialog dialog, String data, boolean background, int type, String action, String responseMessage) {
        this.context = context;
        this.response = response;
        this.successful = successful;
        this.error = error;
        this.config = config;
        this.view = view;
        this.dialog = dialog;
        this.data = data;
        this.background = background;
        this.type = type;
        this.action = action;
        this.responseMessage = responseMessage;
    }

    @Override
    public final void run() {
        // Arguments follow the constructor's order exactly; the target's parameter order must stay
        // in step with it.
        DataUtils._lambda$commitRemoteResponse$28(context, response, successful, error, config, view, dialog, data, background, type, action, responseMessage);
    }
}
