/*
 * Shows a form where the user picks an anomaly from a configured list, adds a description and
 * commits it. configuration() must run before the view is built, because prepareContent() reads
 * the title and the list from mAnomalyConfiguration. mDialogItems and mSelectedAnomaly link the
 * choice dialog, the commit step and fragmentData(). On commit with a "backFragment" key, the
 * result goes to that screen. Otherwise the configured Command runs, then the PostRequest button
 * or, failing that, the back fragment.
 */
package pl.rennero.mspeed.anomaly;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.sqlite.database.sqlite.SQLiteDatabase;

import pl.rennero.mspeed.R;
import pl.rennero.mspeed.database.helper.DatabaseHelper;
import pl.rennero.mspeed.interfaces.BackStackNavigator;
import pl.rennero.mspeed.interfaces.DataProvider;
import pl.rennero.mspeed.interfaces.FragemntDataProvider;
import pl.rennero.mspeed.interfaces.FragmentNavigator;
import pl.rennero.mspeed.interfaces.FragmentTag;
import pl.rennero.mspeed.json.utils.JSONUtils;
import pl.rennero.mspeed.text.DictionaryTextProvider;
import pl.rennero.mspeed.utils.BindUtils;
import pl.rennero.mspeed.utils.DataUtils;

/**
 * Anomaly report ("AnomalyTab"), modelled on ScannerAnomayFragment: the anomaly is picked from the
 * configured list and described, then stored and sent, and the previous screen comes back.
 * <p>
 * The configuration carries the keys of ScannerAnomayFragment: "title" (bound JSON), "anomaly" (the list,
 * each item a JSON object with the text under "anomaly") and optionally "backFragment"/"requestCode".
 * It comes at the top level (a server response with "redirect": "AnomalyTab") or under
 * "ScannerConfiguration" (a configuration row with DetailTarget AnomalyTab, see DataUtils.response()).
 */
public class AnomalyFragment extends Fragment implements FragmentTag, FragemntDataProvider {

    public static final String FRAGMENT_TAG = "ANOMALY";

    /**
     * Returned by getFragmentDetail() and written under the JSON_DATA_ACTIVE_TAB key by
     * fragmentData().
     */
    private static final String FRAGMENT_DETAIL = "AnomalyTab";

    private Context mContext;
    private Fragment mBackFragment = null;
    private JSONObject mConfiguration = new JSONObject();
    /**
     * Either the whole configuration or its ScannerConfiguration object; it supplies the title,
     * the anomaly list and backFragment/requestCode, and is copied into the commit result.
     */
    private JSONObject mAnomalyConfiguration = new JSONObject();
    /**
     * Key is an item's JSON text and value its display text; insertion order keeps both
     * collections aligned, so a dialog position indexes the same item in each. Two items with
     * identical JSON collapse into one entry.
     */
    private final Map<String, String> mDialogItems = new LinkedHashMap<>();
    /**
     * The JSON text (a key of mDialogItems) of the chosen item; null means nothing chosen, and
     * commit() refuses to proceed while it is null.
     */
    private String mSelectedAnomaly = null;
    private String mCommand = "";
    /**
     * Starts at INTEGER_EMPTY, read as "no post request" by commit().
     */
    private int mPostRequest;

    public AnomalyFragment() {
    }

    /**
     * Only the context is stored here, so texts and resources are available before onAttach; the
     * PostRequest starts as "none".
     */
    public static AnomalyFragment newInstance(Fragment backFragment, Context context, JSONObject args) {
        AnomalyFragment fragment = new AnomalyFragment();

        fragment.mContext = context;
        fragment.mPostRequest = context.getResources().getInteger(R.integer.INTEGER_EMPTY);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A context set by newInstance() is kept; the attach context is used only when none was
        // given.
        if (mContext == null) {
            mContext = context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View self = inflater.inflate(R.layout.fragment_anomaly, container, false);
        if (mContext != null) {
            ((BackStackNavigator) mContext).setCurrentFragment(this);
        }

        // Restore back fragment
        if (mBackFragment == null) {
            mBackFragment = ((BackStackNavigator) getActivity()).getBackFragment();
        }
        ((BackStackNavigator) getActivity()).setBackFragment(mBackFragment);

        int LANGUAGE = ((DataProvider) mContext).getCurrentLanguage();
        int DICTIONARY = mContext.getResources().getInteger(R.integer.SYSTEM_DICTIONARY);
        DictionaryTextProvider textProvider = new DictionaryTextProvider(mContext);

        EditText anomaly = self.findViewById(R.id.anomalyCode);
        // Negative ids are texts of the system dictionary; -762 is reused by commit() as the
        // warning when no anomaly is chosen.
        anomaly.setHint(textProvider.text(DICTIONARY, LANGUAGE, -762, null));
        anomaly.setOnClickListener((View v) -> showAnomalyDialog(self));

        EditText description = self.findViewById(R.id.anomalyDescription);
        description.setHint(textProvider.text(DICTIONARY, LANGUAGE, -763, null));

        Button commit = self.findViewById(R.id.anomalyCommit);
        commit.setText(textProvider.text(DICTIONARY, LANGUAGE, -764, null));
        commit.setOnClickListener((View v) -> commit(self));

        // Runs last, after the listeners exist, and resets any earlier selection.
        prepareContent(self);
        return self;
    }

    private void prepareContent(View self) {
        // Cleared first so that a refresh rebuilds the list instead of appending to it, and a
        // selection that may no longer exist is dropped.
        mDialogItems.clear();
        mSelectedAnomaly = null;

        EditText anomaly = self.findViewById(R.id.anomalyCode);
        anomaly.setText("");

        try {
            if (JSONUtils.has(mAnomalyConfiguration, "title")) {
                Object value = JSONUtils.get(mAnomalyConfiguration, "title");
                if (value instanceof JSONObject) {
                    TextView title = self.findViewById(R.id.anomalyTitle);
                    BindUtils.bind(mContext, title, self, (JSONObject) value);
                }
            }

            if (JSONUtils.has(mAnomalyConfiguration, "anomaly")) {
                Object value = JSONUtils.get(mAnomalyConfiguration, "anomaly");
                if (value instanceof JSONArray) {
                    prepareDialogItems((JSONArray) value);
                }
            }
        } catch (Exception e) {
            // A failure leaves whatever was already built (title or items) in place.
            e.printStackTrace();
        }
    }

    private void prepareDialogItems(JSONArray anomalies) {
        for (int i = 0; i < anomalies.length(); i++) {
            try {
                // Each item has its own try, so one malformed entry is skipped and the rest still
                // appear.
                JSONObject option = anomalies.getJSONObject(i);

                Object text = JSONUtils.get(option, "anomaly");
                if (text != null) {
                    // For {"id":3,"anomaly":"Damaged"} the dialog shows "Damaged" and the stored
                    // key is the whole object's JSON text; items without "anomaly" are left out.
                    mDialogItems.put(option.toString(), String.valueOf(text));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void showAnomalyDialog(View self) {
        // With no configured items, clicking the field does nothing.
        if (mDialogItems.isEmpty()) {
            return;
        }

        final EditText anomaly = self.findViewById(R.id.anomalyCode);
        final TextView title = self.findViewById(R.id.anomalyTitle);
        final String[] keys = mDialogItems.keySet().toArray(new String[0]);
        final CharSequence[] items = mDialogItems.values().toArray(new CharSequence[0]);
        // -1 shows the list with nothing checked; otherwise the index in keys equals the index in
        // items, because both come from the same LinkedHashMap.
        final int checkedItem = mSelectedAnomaly == null ? -1 : Arrays.asList(keys).indexOf(mSelectedAnomaly);

        // The bound title names the dialog; without one, the field hint does.
        CharSequence dialogTitle = title.getText() != null && title.getText().length() > 0 ? title.getText() : anomaly.getHint();

        new AlertDialog.Builder(mContext)
                .setTitle(dialogTitle)
                .setSingleChoiceItems(items, checkedItem, (dialogInterface, which) -> {
                    // the chosen item's text goes into the field, its JSON is kept for the result
                    mSelectedAnomaly = keys[which];
                    anomaly.setText(items[which]);
                    dialogInterface.dismiss();
                })
                .show();
    }

    private void commit(View self) {
        try {
            EditText anomaly = self.findViewById(R.id.anomalyCode);
            EditText description = self.findViewById(R.id.anomalyDescription);
            DataUtils.hideSoftKeyboard(mContext, anomaly);
            DataUtils.hideSoftKeyboard(mContext, description);

            // Without a choice, nothing is stored, sent or navigated; only a snackbar appears.
            if (mSelectedAnomaly == null) {
                int LANGUAGE = ((DataProvider) mContext).getCurrentLanguage();
                int DICTIONARY = mContext.getResources().getInteger(R.integer.SYSTEM_DICTIONARY);
                DictionaryTextProvider textProvider = new DictionaryTextProvider(mContext);

                Snackbar.make(self, textProvider.text(DICTIONARY, LANGUAGE, -762, null), Snackbar.LENGTH_LONG).show();
                return;
            }

            // reached from a scanner: as ScannerAnomayFragment does, the result goes back to that screen as its
            // ScannerConfiguration, which it stores as its warehouse data and posts to its endpoint with requestCode
            if (JSONUtils.has(mAnomalyConfiguration, "backFragment")) {
                // Copied through its text so the configuration object is not altered; the result
                // holds every configuration key, plus the chosen item parsed back into an object
                // and the description.
                JSONObject result = new JSONObject(mAnomalyConfiguration.toString());
                result.put("anomaly", new JSONObject(mSelectedAnomaly));
                result.put("anomalyDescription", description.getText().toString());

                String redirectTo = (String) JSONUtils.get(result, "backFragment");
                JSONObject data = new JSONObject();
                data.put("ScannerConfiguration", result);
                // If the configuration has no requestCode, JSONUtils.get gives null and org.json's
                // put then leaves the key out.
                data.put("requestCode", JSONUtils.get(result, "requestCode"));
                ((FragmentNavigator) mContext).replaceFragment(redirectTo, data);
                return;
            }

            // reached from a configuration row: its Command stores the anomaly and its PostRequest sends it,
            // both with the data of fragmentData() (anomaly, anomalyDescription)
            if (mCommand != null && !mCommand.isEmpty()) {
                // The Command runs with the host's data, which includes what fragmentData() puts
                // there.
                SQLiteDatabase database = DatabaseHelper.self(mContext).getWritableDatabase();
                DatabaseHelper.self(mContext).openOrExecute(mContext, mCommand, database, ((DataProvider) mContext).getData());
            }

            // as DataUtils does for PostRequest: INTEGER_NULL (a NULL column) means none
            int emptyValue = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
            int nullValue = mContext.getResources().getInteger(R.integer.INTEGER_NULL);
            // Only a value above both sentinel values counts as a button id; DataUtils.buttonClick
            // then takes over, so the back fragment is not activated.
            if (mPostRequest > emptyValue && mPostRequest > nullValue) {
                DataUtils.buttonClick(mContext, self, mPostRequest);
                return;
            }

            ((BackStackNavigator) mContext).activateBackFragment();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void refreshFragment(boolean preInit, View self) {
        // Rebuilds title and list from the current configuration, but only while the view exists.
        if (getView() != null) {
            prepareContent(getView());
        }
    }

    @Override
    public String getFragmentDetail() {
        return FRAGMENT_DETAIL;
    }

    @Override
    public JSONObject fragmentData(JSONObject fragmentData) {
        try {
            // The active tab is written on every call; the selection fields only while the view
            // exists.
            fragmentData.put(mContext.getResources().getString(R.string.JSON_DATA_ACTIVE_TAB), FRAGMENT_DETAIL);

            View self = getView();
            if (self != null) {
                EditText description = self.findViewById(R.id.anomalyDescription);
                // The chosen item is sent as its JSON text, or "" when nothing is chosen.
                fragmentData.put("anomaly", mSelectedAnomaly == null ? "" : mSelectedAnomaly);
                fragmentData.put("anomalyDescription", description.getText().toString());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return fragmentData;
    }

    @Override
    public void configuration(JSONObject configurationData) {
        // Null becomes an empty object; a ScannerConfiguration given as anything other than a JSON
        // object is ignored, and the top level is used.
        mConfiguration = configurationData == null ? new JSONObject() : configurationData;
        mAnomalyConfiguration = mConfiguration;

        if (JSONUtils.has(mConfiguration, "ScannerConfiguration")) {
            Object scannerConfiguration = JSONUtils.get(mConfiguration, "ScannerConfiguration");
            if (scannerConfiguration instanceof JSONObject) {
                mAnomalyConfiguration = (JSONObject) scannerConfiguration;
            }
        }

        // Reset on every call so a previous configuration's Command does not carry over; a
        // non-string Command counts as none.
        mCommand = "";
        if (JSONUtils.has(mConfiguration, "Command")) {
            Object command = JSONUtils.get(mConfiguration, "Command");
            mCommand = command instanceof String ? (String) command : "";
        }

        // Only an Integer value is taken; any other type leaves "none".
        mPostRequest = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
        if (JSONUtils.has(mConfiguration, "PostRequest")) {
            Object postRequest = JSONUtils.get(mConfiguration, "PostRequest");
            if (postRequest instanceof Integer) {
                mPostRequest = (Integer) postRequest;
            }
        }

        // Remember Previous Fragment in case of back navigation.
        if (JSONUtils.has(mConfiguration, "PreviousTab")) {
            Object previousTab = JSONUtils.get(mConfiguration, "PreviousTab");
            if (previousTab instanceof String) {
                // When found, the previous tab becomes both the activity's and this screen's back
                // fragment, so onCreateView() keeps it.
                Fragment fragment = ((BackStackNavigator) mContext).getFragment("", (String) previousTab);
                if (fragment != null) {
                    ((BackStackNavigator) mContext).setBackFragment(fragment);
                    mBackFragment = fragment;
                }
            }
        }
    }

    @Override
    public String getFragmentTag() {
        return FRAGMENT_TAG;
    }
}
