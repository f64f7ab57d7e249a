/*
 * Runnable that captures eight values when built and, when run, hands them unchanged to
 * DataUtils._lambda$perform$6. This lets that call be posted to a thread or handler. Because the
 * fields are final, the call always uses the values fixed at construction, not any state current
 * at run time.
 */
package pl.rennero.mspeed.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;

import org.json.JSONObject;

public final class DataUtilsLambda31 implements Runnable {
    public final Context context;
    public final View view;
    public final ProgressDialog dialog;
    public final String data;
    public final boolean background;
    public final JSONObject config;
    public final int type;
    public final int typeData;

    public DataUtilsLambda31(Context context, View view, ProgressDialog dialog, String data, boolean background, JSONObject config, int type, int typeData) {
        this.context = context;
        this.view = view;
        this.dialog = dialog;
        this.data = data;
        this.background = background;
        this.config = config;
        this.type = type;
        this.typeData = typeData;
    }
    @Override
    public final void run() {
        // Argument order matches the target's parameter list and the constructor's order; changing
        // one means changing both.
        DataUtils._lambda$perform$6(context, view, dialog, data, background, config, type, typeData);
    }
}
