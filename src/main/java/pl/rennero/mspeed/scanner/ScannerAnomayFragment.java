/*
 * Lets the user pick an anomaly from a list supplied in the configuration, add a free-text
 * description and send both back to the fragment named in the configuration. prepareContent binds
 * the title and turns the "anomaly" array into mDialogItems and a single-choice dialog that opens
 * when the read-only code field gains focus. The dialog's OK button fills that field and tags it
 * with the chosen option's JSON string, and commit refuses to continue until that tag exists.
 * configuration() has to run before the view is created, since prepareContent reads
 * mConfiguration.
 */
package pl.rennero.mspeed.scanner;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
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

public class ScannerAnomayFragment extends Fragment implements FragmentTag, FragemntDataProvider {

    public final static String FRAGMENT_TAG = "SCANNER_ANOMALY";

    private Context mContext;
    private String FRAGMENT_DETAIL = "ScannerAnomaly";
    private Fragment mBackFragment = null;
    private JSONObject mConfiguration;
    /**
     * Maps each anomaly option's full JSON text to its display string; created only in
     * newInstance. The dialog pairs the position in values() with the same position in keySet(),
     * which matches while the map is not changed in between. Options with identical JSON collapse
     * into one entry.
     */
    private Map<String, String> mDialogItems;

    /**
     * Stores the context and creates the empty dialog map; the configuration arrives separately
     * through configuration().
     */
    public static ScannerAnomayFragment newInstance(Fragment backFragment, Context context, JSONObject args) {
        ScannerAnomayFragment fragment = new ScannerAnomayFragment();

        fragment.mContext = context;
        fragment.mDialogItems = new HashMap<>();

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
        final View self = inflater.inflate(R.layout.fragment_scanner_anomay, container, false);
        if (mContext != null){
            ((BackStackNavigator) mContext).setCurrentFragment(this);
        }

        // Restore back fragment
        if (mBackFragment == null){
            // The first view creation takes the back fragment from the activity; later recreations
            // keep this fragment's copy and push it back.
            mBackFragment = ((BackStackNavigator) getActivity()).getBackFragment();
        }
        ((BackStackNavigator) getActivity()).setBackFragment(mBackFragment);

        int LANGUAGE = ((DataProvider) mContext).getCurrentLanguage();
        int DICTIONARY = mContext.getResources().getInteger(R.integer.SYSTEM_DICTIONARY);
        DictionaryTextProvider textProvider = new DictionaryTextProvider(mContext);

        Button commit = (Button) self.findViewById(R.id.scannerAnomalyCommit);
        commit.setText(textProvider.text(DICTIONARY, LANGUAGE, -764, null));
        // The click only delegates; commit hides the keyboard for both text fields itself.
        commit.setOnClickListener((View v) -> {
            commit(self);
        });

        prepareContent(self, mConfiguration);
        return self;
    }

    /**
     * Binds "title" and hands "anomaly" to prepareDialogItems. The dialog reads the title view's
     * text when it is built, so it shows the bound title only if "title" is iterated before
     * "anomaly". Per-key catches keep one bad entry from stopping the rest.
     */
    private void prepareContent(View self, JSONObject configuration){
        try {
            Iterator<String> keys = configuration.keys();
            while (keys.hasNext()){
                String key = keys.next();
                try {
                    Object value = configuration.get(key);

                    if (key.equalsIgnoreCase("title")){
                        TextView title = (TextView) self.findViewById(R.id.scannerAnomalyTitle);
                        BindUtils.bind(mContext, title, self, (JSONObject) value);
                        continue;
                    }

                    if (key.equalsIgnoreCase("anomaly")){
                        prepareDialogItems(self, (JSONArray) value);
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
     * Each element must be a JSON object with a String "anomaly" field; a failure on any element
     * ends the method before the dialog is built, keeping entries already added.
     */
    private void prepareDialogItems(View self, JSONArray anomalies){
        try {
            final int INTEGER_EMPTY = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
            for (int i=0; i < anomalies.length(); i++) {
                JSONObject option = (JSONObject) anomalies.getJSONObject(i);

                // The option's serialized JSON is the key, so commit can rebuild the full option
                // object from the field's tag.
                String key = option.toString();
                String value = (String) JSONUtils.get(option, "anomaly");
                mDialogItems.put(key, value);
            }

            TextView title = (TextView) self.findViewById(R.id.scannerAnomalyTitle);
            EditText anomaly = (EditText) self.findViewById(R.id.scannerAnomalyCode);
            // The field starts empty and TYPE_NULL keeps the soft keyboard from editing it, so its
            // text only comes from the dialog.
            anomaly.setText("");
            anomaly.setInputType(InputType.TYPE_NULL);
            CharSequence[] items = mDialogItems.values().toArray((new String[] {}));

            // INTEGER_EMPTY is both the initially checked position and the lower bound for a valid
            // pick; tapping an item stores its position as the list view's tag for the OK handler.
            final AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                    .setTitle(title.getText())
                    .setSingleChoiceItems(items, INTEGER_EMPTY, (DialogInterface dialogInterface, int i) -> {
                        ((AlertDialog) dialogInterface).getListView().setTag(i);
                    })
                    .setPositiveButton(android.R.string.ok,(DialogInterface dialogInterface, int i) -> {
                        // put the chosen item's text into the EditText and keep its JSON key as a tag
                        ListView listView = ((AlertDialog) dialogInterface).getListView();
                        // OK without a tapped item leaves the field and its tag unchanged.
                        // Example: tapping the third item sets the tag to 2, so OK shows items[2]
                        // and tags the field with the third key.
                        if ((listView.getTag() instanceof Integer) && (Integer) listView.getTag() > INTEGER_EMPTY) {
                            final int selectedPosition = (Integer) listView.getTag();
                            CharSequence itemValue = items[selectedPosition];
                            anomaly.setText(itemValue);
                            anomaly.setTag(R.id.list_menu_tag, mDialogItems.keySet().toArray()[selectedPosition]);
                        }
                        dialogInterface.dismiss();
                    });

            final AlertDialog dialog = builder.create();
            // Focus moves to the description before the dialog shows, so the code field loses
            // focus and the listener fires again next time it is focused.
            anomaly.setOnFocusChangeListener((View view, boolean hasFocuced) -> {
                if (hasFocuced){
                    getView().findViewById(R.id.scannerAnomalyDescription).requestFocus();
                    dialog.show();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Without the tag set by the dialog, a dictionary message is shown in a Snackbar and nothing
     * is saved. Otherwise the chosen option and the description are stored in mConfiguration, and
     * the configuration with its own "requestCode" goes to the "backFragment" fragment, called
     * directly because a click already runs on the UI thread.
     */
    private void commit(View self){
        try{
            EditText anomaly = (EditText) self.findViewById(R.id.scannerAnomalyCode);
            EditText description = (EditText) self.findViewById(R.id.scannerAnomalyDescription);
            DataUtils.hideSoftKeyboard(mContext, anomaly);
            DataUtils.hideSoftKeyboard(mContext, description);

            Object relatedEntity = anomaly.getTag(R.id.list_menu_tag);
            if (relatedEntity == null){
                int LANGUAGE = ((DataProvider) mContext).getCurrentLanguage();
                int DICTIONARY = mContext.getResources().getInteger(R.integer.SYSTEM_DICTIONARY);
                DictionaryTextProvider textProvider = new DictionaryTextProvider(mContext);

                Snackbar.make(self, textProvider.text(DICTIONARY, LANGUAGE, -762, null), Snackbar.LENGTH_LONG).show();
                return;
            }

            // The tag holds the option's JSON string, so this rebuilds the whole option object,
            // fields other than "anomaly" included.
            mConfiguration.put("anomaly", new JSONObject((String) relatedEntity));
            // Stores the object getText() returns, not a String copy.
            mConfiguration.put("anomalyDescription", description.getText());

            String redirectTo = "";
            // Without "backFragment" the choice is kept in mConfiguration but no navigation
            // happens.
            if (JSONUtils.has(mConfiguration, "backFragment")){
                redirectTo = (String) JSONUtils.get(mConfiguration, "backFragment");
                JSONObject data = new JSONObject();
                data.put("ScannerConfiguration", mConfiguration);
                data.put("requestCode", JSONUtils.get(mConfiguration, "requestCode"));
                ((FragmentNavigator) mContext).replaceFragment(redirectTo, data);
            }
        } catch (Exception ex){
            ex.printStackTrace();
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
     * returns that same object.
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
     * for prepareContent and commit.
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
