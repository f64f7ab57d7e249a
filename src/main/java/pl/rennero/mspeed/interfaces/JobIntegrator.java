/*
 * Callbacks a job uses to post notifications and toasts, play an error sound, broadcast JSON or a
 * refresh, and report that it has finished.
 */
package pl.rennero.mspeed.interfaces;

import org.json.JSONObject;

public interface JobIntegrator {
    void postNotification(String Title, String Text);
    void onFinish();
    void postToast(String text);
    void playErrorSound();
    void broadcast(JSONObject param);
    void broadcastRefresh();
}
