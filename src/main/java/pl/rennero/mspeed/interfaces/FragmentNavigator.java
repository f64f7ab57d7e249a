/*
 * Contract for replacing the shown fragment, chosen by an action name and given JSON parameters.
 */
package pl.rennero.mspeed.interfaces;

import org.json.JSONObject;

public interface FragmentNavigator {
    void replaceFragment(String action, JSONObject params);
}
