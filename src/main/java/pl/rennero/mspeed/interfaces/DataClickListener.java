/*
 * Callback for a clicked item, passed together with its JSON data.
 */
package pl.rennero.mspeed.interfaces;

import org.json.JSONObject;

public interface DataClickListener {
    public void onClick(Object item, JSONObject data);
}
