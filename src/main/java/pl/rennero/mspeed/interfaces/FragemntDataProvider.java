/*
 * Contract for fragments that take JSON data and configuration and can refresh their view, with a
 * flag telling whether the refresh comes from a job.
 */
package pl.rennero.mspeed.interfaces;

import android.view.View;

import org.json.JSONObject;

public interface FragemntDataProvider {
    JSONObject fragmentData(JSONObject data);
    void configuration(JSONObject configuration);
    void refreshFragment(boolean fromJob, View fragmentView);
}
