/*
 * Shows a permission request screen whose header, rationale text and enable button are filled in
 * from a JSON configuration. Pressing the button asks for the permission or permissions named
 * under "permission" through EasyPermissions. The configuration comes from the two-argument
 * constructor or from configuration(). It is saved as a string under "configuration" in the
 * instance state, and onCreate restores it only when nothing was set before. The view reads the
 * configuration only in onCreateView, so it must be set before the view is built.
 */
package pl.rennero.mspeed.permission;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.rennero.mspeed.ContainerActivity;
import pl.rennero.mspeed.R;
import pl.rennero.mspeed.interfaces.FragemntDataProvider;
import pl.rennero.mspeed.interfaces.FragmentTag;
import pl.rennero.mspeed.json.utils.JSONUtils;
import pl.rennero.mspeed.utils.BindUtils;

import pub.devrel.easypermissions.EasyPermissions;

public class PermissionFragment extends Fragment implements FragmentTag, FragemntDataProvider {
    /**
     * Holds the context from the constructor, or else the one from onAttach. It is cast to
     * Activity when permissions are requested, so it must be the hosting activity.
     */
    private Context mContext;
    private JSONObject mConfiguration;

    public static final String FRAGMENT_TAG = "STRUCTURE_FRAGMENT";

    public PermissionFragment(){
    }

    public PermissionFragment(Context context, JSONObject conf){
        mContext = context;
        mConfiguration = conf;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The no-argument constructor, which the framework uses when it recreates the fragment,
        // leaves mContext null, so the attach context fills it. A context passed to the
        // constructor is kept.
        if (mContext == null) {
            mContext = context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A configuration that was already set wins over the saved copy. If the saved string is
        // not valid JSON, the error is printed and mConfiguration stays null.
        if (mConfiguration == null && savedInstanceState != null && savedInstanceState.containsKey("configuration")) {
            try {
                mConfiguration = new JSONObject(savedInstanceState.getString("configuration"));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mConfiguration != null) {
            // Bundle cannot hold a JSONObject, so the configuration is saved as its string form
            // and parsed again in onCreate.
            outState.putString("configuration", mConfiguration.toString());
        }
    }

    @Override
    public void refreshFragment(boolean refresh, View view) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_permission, container, false);
        // The header is the activity title, then the space string resource, then a fixed suffix.
        // getActivity() is non-null here because the view is built only while the fragment is
        // attached.
        String title = getActivity().getTitle() + getString(R.string.space) + "2023.04.26.1604";
        ((TextView) v.findViewById(R.id.permissionHeader)).setText(title);

        // Both sections are optional. When a key is missing, its view keeps the text from the
        // layout.
        if(JSONUtils.has(mConfiguration, "rationale" )){
            JSONObject rationaleConfig = (JSONObject)JSONUtils.get(mConfiguration, "rationale" );
            TextView onEnterText = (TextView) v.findViewById(R.id.permissionRationale);
            BindUtils.bind(mContext, onEnterText, v, rationaleConfig);
        }
        if(JSONUtils.has(mConfiguration, "enablePermission" )){
            JSONObject enableConfig = (JSONObject)JSONUtils.get(mConfiguration, "enablePermission" );
            Button enableButton = (Button)  v.findViewById(R.id.enablePermission);
            BindUtils.bind(mContext, enableButton, v, enableConfig);
        }
        ((Button) v.findViewById(R.id.enablePermission)).setOnClickListener(enablePress->{
            EnablePermission();
        });

        return v;
    }

    @Override
    public void configuration(JSONObject configuration) {
        // Only views created after this call see the new configuration, because binding happens in
        // onCreateView.
        mConfiguration = configuration;
    }

    private void EnablePermission() {
        if(JSONUtils.has(mConfiguration, "permission")){
            try {
                // The permission entry is either a single name or an array of names.
                Object permissionObj = JSONUtils.get(mConfiguration, "permission");
                // For an array such as ["a","b"], each element is read with getString into a
                // two-element String[]. All of them go in one request that shares one request
                // code.
                if (permissionObj instanceof JSONArray) {
                    String[] perms = new String[((JSONArray) permissionObj).length()];
                    for (int index = 0; index < ((JSONArray) permissionObj).length(); index++) {
                        perms[index] = ((JSONArray) permissionObj).getString(index);
                    }

                    // Passing a null rationale leaves the explanation text to EasyPermissions. The
                    // host activity tells this result apart by
                    // ContainerActivity.REQUEST_PERMISSION.
                    EasyPermissions.requestPermissions(
                            (Activity) mContext, null, ContainerActivity.REQUEST_PERMISSION, perms);
                    return;
                }
                // Any value that is not an array is cast to String. A number or an object throws
                // ClassCastException, which is printed, and no request is made.
                String perms = (String)permissionObj;
                EasyPermissions.requestPermissions(
                            (Activity) mContext, null, ContainerActivity.REQUEST_PERMISSION, perms);
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }

    @Override
    public JSONObject fragmentData(JSONObject data) {
        // Returns the given data unchanged, so this fragment adds nothing to it.
        return data;
    }

    @Override
    public String getFragmentTag() {
        return FRAGMENT_TAG;
    }

    @Override
    public String getFragmentDetail() {
        return "";
    }
}
