/*
 * Progress and finish callbacks for a task; the finish callback can carry a JSON result or
 * nothing.
 */
package pl.rennero.mspeed.interfaces;

import org.json.JSONObject;

public interface OnTaskCompleted {
    void onProgress(JSONObject result);
    void onTaskFinish(JSONObject result);
    void onTaskFinish();
}
