/*
 * Shows a form for a package's length, width, height and weight, sends the values to a server
 * endpoint and, once the server accepts them, stores them in the scanner configuration and
 * navigates back. The host context is cast to BackStackNavigator, DataProvider, FragmentNavigator
 * and AppCompatActivity, so it must implement all of them. configuration() has to run before the
 * view is created, because onCreateView binds the title from mConfiguration. A commit click runs
 * commit on the UI thread, then the request and commitResponse on a worker thread, and the final
 * navigation is posted back to the UI thread.
 */
package pl.rennero.mspeed.scanner;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.Iterator;

import org.json.JSONObject;

import pl.rennero.mspeed.R;
import pl.rennero.mspeed.interfaces.BackStackNavigator;
import pl.rennero.mspeed.interfaces.DataProvider;
import pl.rennero.mspeed.interfaces.FragemntDataProvider;
import pl.rennero.mspeed.interfaces.FragmentNavigator;
import pl.rennero.mspeed.interfaces.FragmentTag;
import pl.rennero.mspeed.json.utils.JSONUtils;
import pl.rennero.mspeed.text.DictionaryTextProvider;
import pl.rennero.mspeed.utils.BindUtils;
import pl.rennero.mspeed.utils.DataUtils;

public class ParametrisationFragment extends Fragment implements FragmentTag, FragemntDataProvider {

    public final static String FRAGMENT_TAG = "SCANNER_PARAMETRISATION";

    /**
     * Host activity, cast to the navigation and data interfaces throughout; set by newInstance, or
     * taken from getActivity() in onCreate.
     */
    private Context mContext;
    /**
     * Written under the active-tab key by fragmentData; replaced by the configuration's "alias"
     * when one is present.
     */
    private String FRAGMENT_DETAIL = "ScannerParametrisation";
    /**
     * Fragment to return to, exchanged with the activity each time the view is created.
     */
    private Fragment mBackFragment = null;
    /**
     * Configuration passed to configuration(), held by reference, so the dimensions written on
     * success land in the caller's object and travel whole to the back fragment.
     */
    private JSONObject mConfiguration;

    /**
     * Only the context is stored here; the configuration arrives separately through
     * configuration().
     */
    public static ParametrisationFragment newInstance(Fragment backFragment, Context context, JSONObject args) {
        ParametrisationFragment fragment = new ParametrisationFragment();

        fragment.mContext = context;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the framework recreates the fragment without newInstance, the context is unset, so
        // the attached activity is used.
        if (mContext == null) mContext = getActivity();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View self = inflater.inflate(R.layout.fragment_parametrisation, container, false);
        if (mContext != null){
            ((BackStackNavigator) mContext).setCurrentFragment(this);
        }

        // Restore back fragment
        if (mBackFragment == null){
            // The first view creation takes the back fragment from the activity; later recreations
            // keep this fragment's copy and push it back to the activity on the next line.
            mBackFragment = ((BackStackNavigator) getActivity()).getBackFragment();
        }
        ((BackStackNavigator) getActivity()).setBackFragment(mBackFragment);

        // Every label comes from the system dictionary in the user's current language, looked up
        // by a fixed negative entry id.
        DictionaryTextProvider textProvider = new DictionaryTextProvider(mContext);
        int LANGUAGE = ((DataProvider) mContext).getCurrentLanguage();
        int DICTIONARY = mContext.getResources().getInteger(R.integer.SYSTEM_DICTIONARY);

        Button commit = (Button) self.findViewById(R.id.parametrisationCommit);
        commit.setText(textProvider.text(DICTIONARY, LANGUAGE, -844, null));
        // Hides the soft keyboard first, then reads the form and sends it through commit.
        commit.setOnClickListener((View v) -> {
            DataUtils.hideSoftKeyboard(mContext, v);
            commit(self);
        });

        ((TextView) self.findViewById(R.id.length)).setText(textProvider.text(DICTIONARY, LANGUAGE, -761, null));
        ((TextView) self.findViewById(R.id.width)).setText(textProvider.text(DICTIONARY, LANGUAGE, -760, null));
        ((TextView) self.findViewById(R.id.height)).setText(textProvider.text(DICTIONARY, LANGUAGE, -759, null));
        ((TextView) self.findViewById(R.id.weight)).setText(textProvider.text(DICTIONARY, LANGUAGE, -758, null));

        prepareContent(self, mConfiguration);
        return self;
    }

    /**
     * Only the "title" key is handled, binding its JSON object to the title view; other keys are
     * read and ignored. Each key has its own catch, so a bad title does not stop the loop, and the
     * outer catch covers a null configuration.
     */
    private void prepareContent(View self, JSONObject configuration){
        try {
            Iterator<String> keys = configuration.keys();
            while (keys.hasNext()){
                String key = keys.next();
                try {
                    Object value = configuration.get(key);

                    if (key.equalsIgnoreCase("title")){
                        TextView title = (TextView) self.findViewById(R.id.parametrisationTitle);
                        BindUtils.bind(mContext, title, self, (JSONObject) value);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the request from the payload returned by BarcodeScannerFragment.invokePayload,
     * replaces its dimension keys with the form's non-empty fields and posts it to the payload's
     * endpoint on a new thread. Nothing is sent when "endpoint" is missing, not a String, or
     * empty. A field holding "12.5" is sent as the number 12.5; text that Double.parseDouble
     * rejects throws NumberFormatException, the outer catch swallows it, and no request is made.
     */
    private void commit(View self){
        try {
            JSONObject args = BarcodeScannerFragment.invokePayload(8, mContext);
            String endpoint;
            if (JSONUtils.has(args, "endpoint") && JSONUtils.get(args, "endpoint") instanceof String){
                endpoint = (String) JSONUtils.get(args, "endpoint");
            } else {
                endpoint = "";
            }
            if ("".equalsIgnoreCase(endpoint)){
                return;
            }

            // requestData is the same object as args, not a copy; old dimensions are removed first
            // so an emptied field is left out of the request rather than resending an earlier
            // value.
            JSONObject requestData = args;
            requestData.remove("length");
            requestData.remove("width");
            requestData.remove("height");
            requestData.remove("weight");

            EditText length = (EditText) self.findViewById(R.id.lengthValue);
            if (!"".equalsIgnoreCase(length.getText().toString())){
                requestData.put("length", Double.parseDouble(length.getText().toString()));
            }
            EditText width = (EditText) self.findViewById(R.id.widthValue);
            if (!"".equalsIgnoreCase(width.getText().toString())){
                requestData.put("width", Double.parseDouble(width.getText().toString()));
            }
            EditText height = (EditText) self.findViewById(R.id.heightValue);
            if (!"".equalsIgnoreCase(height.getText().toString())){
                requestData.put("height", Double.parseDouble(height.getText().toString()));
            }
            EditText weight = (EditText) self.findViewById(R.id.weightValue);
            if (!"".equalsIgnoreCase(weight.getText().toString())){
                requestData.put("weight", Double.parseDouble(weight.getText().toString()));
            }
            // The request runs off the UI thread; a null result ends the flow, and commitResponse
            // continues on this worker thread.
            Thread thread = new Thread(() -> {
                try {
                    JSONObject result = DataUtils.requestEndpointData(mContext, endpoint, true, requestData);
                    if (result != null) {
                        commitResponse(self, result);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            thread.start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches on the integer "response" field of the reply: 0 goes to BarcodeScannerFragment's
     * error handler, 1 saves the dimensions through commitParametrisation, and a missing field or
     * any other value does nothing. A non-integer value fails the cast and is swallowed by the
     * catch.
     */
    private void commitResponse(View self, JSONObject args){
        try {
            int action = -1;
            if (JSONUtils.has(args, "response")){
                action = (int) JSONUtils.get(args, "response");
            } else {
                return;
            }
            if (action == 0){
                BarcodeScannerFragment.commitErrorResponse(self, mContext, args);
            } else if (action == 1){
                commitParametrisation(self);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the same four fields as commit, this time writing them into mConfiguration, so the
     * dimensions are stored only after the server answered with response 1.
     */
    private void commitParametrisation(View self){
        try {
            // Removing first means a field left empty clears a dimension saved earlier instead of
            // keeping it.
            mConfiguration.remove("length");
            mConfiguration.remove("width");
            mConfiguration.remove("height");
            mConfiguration.remove("weight");

            EditText length = (EditText) self.findViewById(R.id.lengthValue);
            if (!"".equalsIgnoreCase(length.getText().toString())){
                mConfiguration.put("length", Double.parseDouble(length.getText().toString()));
            }
            EditText width = (EditText) self.findViewById(R.id.widthValue);
            if (!"".equalsIgnoreCase(width.getText().toString())){
                mConfiguration.put("width", Double.parseDouble(width.getText().toString()));
            }
            EditText height = (EditText) self.findViewById(R.id.heightValue);
            if (!"".equalsIgnoreCase(height.getText().toString())){
                mConfiguration.put("height", Double.parseDouble(height.getText().toString()));
            }
            EditText weight = (EditText) self.findViewById(R.id.weightValue);
            if (!"".equalsIgnoreCase(weight.getText().toString())){
                mConfiguration.put("weight", Double.parseDouble(weight.getText().toString()));
            }

            // Without a "backFragment" entry the values are stored but the screen stays; with one,
            // the whole configuration and request code 9 are handed to that fragment.
            String redirectTo;
            if (JSONUtils.has(mConfiguration, "backFragment")) {
                redirectTo = (String) JSONUtils.get(mConfiguration, "backFragment");
                JSONObject data = new JSONObject();
                data.put("ScannerConfiguration", mConfiguration);
                // The replace call is posted with runOnUiThread because this method is reached
                // from the worker thread started in commit.
                data.put("requestCode", 9);

                ((AppCompatActivity) mContext).runOnUiThread(() -> {
                    ((FragmentNavigator) mContext).replaceFragment(redirectTo, data);
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void refreshFragment(boolean preInit, View self) {

    }

    @Override
    public String getFragmentDetail() {
        return FRAGMENT_DETAIL;
    }

    /**
     * Puts FRAGMENT_DETAIL under the resource-named active-tab key of the caller's object and
     * returns that same object; a failure is only logged.
     */
    @Override
    public JSONObject fragmentData(JSONObject fragmentData) {
        try {
            fragmentData.put(getResources().getString(R.string.JSON_DATA_ACTIVE_TAB), FRAGMENT_DETAIL);
        } catch (Exception ex){
            ex.printStackTrace();
        }
        return fragmentData;
    }

    /**
     * Takes the alias, when present, as FRAGMENT_DETAIL and keeps the configuration by reference
     * for prepareContent and commitParametrisation.
     */
    @Override
    public void configuration(JSONObject configurationData) {
        if (JSONUtils.has(configurationData, "alias")){
            FRAGMENT_DETAIL = (String) JSONUtils.get(configurationData, "alias");
        }
        mConfiguration = configurationData;
    }

    @Override
    public String getFragmentTag() {
        return FRAGMENT_TAG;
    }
}
