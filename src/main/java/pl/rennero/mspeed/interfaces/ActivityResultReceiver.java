/*
 * Contract for an object that can chain to another receiver and be handed an activity result: the
 * request code, the result code and the intent.
 */
package pl.rennero.mspeed.interfaces;

import android.content.Intent;

public interface ActivityResultReceiver {
    void setActivityResultReceiver(ActivityResultReceiver d);
    ActivityResultReceiver getActivityResultReceiver();
    void activityResult(int requestCode, int resultCode, Intent data);
}
