/*
 * Shows the settings screen: it loads setting rows for a configuration from the database into
 * SettingsDataModel objects, lists them in a single-column RecyclerView and reacts to taps and
 * switch changes reported by the adapter. Taps on list-type rows open a choice dialog for a
 * notification sound, a paired Bluetooth imaging device or entries from the row's enum table,
 * while toggles change the numeric value. Each accepted change is written back through
 * setSynchronizeEvents(true) and the list is redrawn with notifyDataSetChanged. The host context
 * is cast to BackStackNavigator and DataProvider, so it must implement both.
 */
package pl.rennero.mspeed.settings;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.sqlite.database.sqlite.SQLiteDatabase;

import pl.rennero.mspeed.R;
import pl.rennero.mspeed.database.helper.DatabaseHelper;
import pl.rennero.mspeed.interfaces.BackStackNavigator;
import pl.rennero.mspeed.interfaces.DataProvider;
import pl.rennero.mspeed.interfaces.FragemntDataProvider;
import pl.rennero.mspeed.interfaces.FragmentTag;
import pl.rennero.mspeed.json.utils.JSONUtils;
import pl.rennero.mspeed.text.DictionaryTextProvider;
import pl.rennero.mspeed.utils.BindUtils;

public class SettingsFragment extends Fragment implements
        FragmentTag,
        FragemntDataProvider,
        SettingsRecyclerViewAdapter.ItemListener,
        SettingsRecyclerViewAdapter.SwitchListener {

    private Context mContext;
    /**
     * Selects which settings rows are loaded and is passed as is, even when null, to the database
     * helper.
     */
    private JSONObject mConfiguration;
    private RecyclerView mSettingsRecyclerView;
    /**
     * Collects paired imaging devices across printer dialogs; it is only ever added to, so a
     * device seen once stays listed for the fragment's lifetime.
     */
    private Set<BluetoothDevice> mPrinters;

    /**
     * The configuration is kept both in the field and as JSON text in the arguments bundle, so
     * onCreate can rebuild it when the system recreates the fragment through the empty constructor
     * and the fields start out null.
     */
    public static SettingsFragment newInstance(Fragment instance,
                                               Context context,
                                               JSONObject configuration) {

        SettingsFragment settingsFragment = new SettingsFragment();
        settingsFragment.mConfiguration = configuration;
        settingsFragment.mContext = context;
        if (configuration != null) {
            Bundle args = new Bundle();
            args.putString("configuration", configuration.toString());
            settingsFragment.setArguments(args);
        }

        return settingsFragment;
    }

    public SettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation only the arguments survive, so the context falls back to the attached
        // one and the configuration is parsed again; a parse error leaves it null.
        if (mContext == null) {
            mContext = getContext();
        }
        if (mConfiguration == null && getArguments() != null && getArguments().getString("configuration") != null) {
            try {
                mConfiguration = new JSONObject(getArguments().getString("configuration"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Registers this fragment as current with the host before filling the list, which needs the
     * context to be a BackStackNavigator.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Creating new fragment view
        View v = inflater.inflate(R.layout.fragment_settings, container, false);

        ((BackStackNavigator)mContext).setCurrentFragment(this);

        //Settings
        prepareSettings(v);

        return v;
    }

    //Member variables
    public static String FRAGMENT_TAG = "SETTINGS_FRAGMENT";
    @Override
    public String getFragmentTag(){
        return FRAGMENT_TAG;
    }

    /**
     * The cursor is closed by try-with-resources once the models are built. The first row's
     * ConfigurationLabel holds a JSON format that BindUtils applies to the toolbar title;
     * malformed JSON only skips the title. Every row then becomes one model, except that a row
     * whose Configuration is 'FullScreen' is dropped because the comparison ignores case.
     */
    void prepareSettings(View v) {

        //Settings
        int invalidIndex = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
        ArrayList<SettingsDataModel> settingsDataModel = new ArrayList<>();
        try (Cursor settings = DatabaseHelper.self(mContext).settingsConfiguration(mContext, mConfiguration))   {
            if (settings.moveToFirst())   {
                int columnIndex;
                //Properties labels
                columnIndex = settings.getColumnIndex("ConfigurationLabel");
                if (columnIndex != invalidIndex)   {
                    //Updating title
                    TextView title = v.findViewById(R.id.settingsToolbarTitle);

                    //Bind title
                    JSONObject propertyFormat;
                    try {
                        propertyFormat = new JSONObject(settings.getString(columnIndex));
                        BindUtils.bind(mContext, title, v, propertyFormat);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                //Settings
                while (!settings.isAfterLast()) {
                    SettingsDataModel data = new SettingsDataModel(mContext);
                    // fromCursor reads only the current row, so moveToNext must follow for the
                    // loop to end.
                    data.fromCursor(settings);

                    if (!data.getConfiguration().equalsIgnoreCase("fullscreen")) {
                        //Add to array
                        settingsDataModel.add(data);
                    }

                    settings.moveToNext();
                }
            }
        }

        final SettingsRecyclerViewAdapter adapter = new SettingsRecyclerViewAdapter(mContext, settingsDataModel, this, this);

        mSettingsRecyclerView = v.findViewById(R.id.settingsRecyclerView);
        mSettingsRecyclerView.setAdapter(adapter);
        // One vertical, non-reversed column makes the grid behave as a plain list.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(mContext, 1, GridLayoutManager.VERTICAL, false);
        mSettingsRecyclerView.setLayoutManager(gridLayoutManager);
    }

    /**
     * Lists notification sounds from the RingtoneManager cursor and preselects the first whose
     * title equals the current subtitle, ignoring case; with no match the INTEGER_EMPTY value is
     * passed as the checked item. The same cursor backs the dialog list, so it is closed only on
     * cancel or on OK.
     */
    private void setRingtone(final SettingsDataModel data) {
        RingtoneManager manager = new RingtoneManager(mContext);
        manager.setType(RingtoneManager.TYPE_NOTIFICATION);
        final Cursor cursor = manager.getCursor();
        final int invalidIndex = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
        int selectedItem = invalidIndex;

        int columnIndex = RingtoneManager.TITLE_COLUMN_INDEX;
        //Pre-select value from set data
        if (columnIndex > invalidIndex && cursor.moveToFirst())   {
            while (!cursor.isAfterLast()) {
                if (cursor.getString(columnIndex).equalsIgnoreCase(data.getSubtitle()))   {
                    selectedItem = cursor.getPosition();
                    break;
                }
                cursor.moveToNext();
            }
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
        dialogBuilder.setTitle(data.getTitle());

        // Each tap stops the previous preview before playing the tapped sound, so only one preview
        // plays; labels come from the cursor's title column.
        dialogBuilder.setSingleChoiceItems(cursor, selectedItem, cursor.getColumnName(RingtoneManager.TITLE_COLUMN_INDEX), (dialog, which) -> {
            //Play selected ringtone once more when newly selected
            final RingtoneManager ringtoneManager = manager;

            ringtoneManager.stopPreviousRingtone();

            Ringtone ringtone = ringtoneManager.getRingtone(which);

            ringtone.play();
        });

        dialogBuilder.setCancelable(true);

        dialogBuilder.setOnCancelListener(dialog -> cursor.close());

        // Saves the checked sound: its title becomes the subtitle and its list position as text
        // the enum value, e.g. the third entry stores '2'. The subtitle is what the next dialog
        // matches to preselect.
        dialogBuilder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            AlertDialog alertDialog = (AlertDialog) dialog;

            ListView listView = alertDialog.getListView();

            int index = listView.getCheckedItemPosition();

            String ringtoneTitle = manager.getRingtone(index).getTitle(mContext);

            data.setSubtitle(ringtoneTitle);
            data.setEnumValue(String.valueOf(index));
            data.setSynchronizeEvents(true);

            mSettingsRecyclerView.getAdapter().notifyDataSetChanged();

            cursor.close();

            dialog.dismiss();
        });

        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Builds choices from the table named by the row's enum, where each row's value column holds a
     * JSON object. When JSONUtils.get returns null for its value key, the text comes from the
     * dictionary using the object's dictionary and text ids in the current language; a string is
     * used as is and an integer as its decimal text. Because value lives outside the loop, a row
     * without a value key repeats the previous row's text. values and valuesJSON are appended
     * together, so one index picks both a label and its JSON.
     */
    private void setEnumValue(final SettingsDataModel data) {
        try {
            int invalidIndex = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
            String dictionaryName = mContext.getResources().getString(R.string.JSON_DICTIONARY);
            String textName = mContext.getResources().getString(R.string.JSON_TEXT);
            int currentLanguage = ((DataProvider) mContext).getCurrentLanguage();
            DictionaryTextProvider dictionaryTextProvider = new DictionaryTextProvider(mContext);

            List<String> values = new ArrayList<>();
            List<JSONObject> valuesJSON = new ArrayList<>();

            String tableName = data.getEnum();

            int columnIndex;
            int selectedItem = invalidIndex;

            //Open connection to database and create query
            SQLiteDatabase db = DatabaseHelper.self(mContext).getWritableDatabase();
            try (Cursor cursor = DatabaseHelper.self(mContext).open(mContext, tableName, db, null))   {
                if (cursor.moveToFirst()) {
                    columnIndex = DatabaseHelper.getColumnIndex(cursor, "value");

                    //Pre-select value from set data
                    String value = "";
                    while (!cursor.isAfterLast()) {
                        try {
                            JSONObject jsonObject = new JSONObject(cursor.getString(columnIndex));

                            if (JSONUtils.has(jsonObject, "value")) {
                                //Get Enum value
                                if (JSONUtils.get(jsonObject, "value") == null) {
                                    //Value from dictionary
                                    value = dictionaryTextProvider.text(
                                            (int) JSONUtils.get(jsonObject, dictionaryName),
                                            currentLanguage,
                                            (int) JSONUtils.get(jsonObject, textName),
                                            null);
                                }
                                else    {
                                    //Get Enum string value
                                    if (JSONUtils.get(jsonObject, "value") instanceof String)   {
                                        value = (String) JSONUtils.get(jsonObject, "value");
                                    }

                                    //Get Enum integer value
                                    if (JSONUtils.get(jsonObject, "value") instanceof Integer)   {
                                        value = String.valueOf((int) JSONUtils.get(jsonObject, "value"));
                                    }
                                }
                            }

                            if(value != null) {
                                // There is no break, so when several rows match the subtitle the
                                // last one is preselected.
                                if (value.equalsIgnoreCase(data.getSubtitle())) {
                                    selectedItem = cursor.getPosition();
                                }
                            }

                            values.add(value);
                            valuesJSON.add(jsonObject);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        cursor.moveToNext();
                    }
                }
            }

            CharSequence[] buttons = values.toArray(new CharSequence[values.size()]);

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
            dialogBuilder.setTitle(data.getTitle());
            dialogBuilder.setSingleChoiceItems(buttons, selectedItem, (dialog, which) -> {});

            dialogBuilder.setCancelable(true);
            dialogBuilder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                AlertDialog alertDialog = (AlertDialog) dialog;

                ListView listView = alertDialog.getListView();

                int index = listView.getCheckedItemPosition();

                // Saves only when the checked position is above the INTEGER_EMPTY value: the label
                // becomes the subtitle and the whole JSON object as text becomes the enum value
                // written by setSynchronizeEvents.
                if (index > invalidIndex) {
                    data.setSubtitle(listView.getItemAtPosition(index).toString());
                    data.setEnumValue(valuesJSON.get(index).toString());
                    data.setSynchronizeEvents(true);
                    mSettingsRecyclerView.getAdapter().notifyDataSetChanged();
                }
                dialog.dismiss();
            });

            AlertDialog alertDialog = dialogBuilder.create();
            alertDialog.show();

        }
        catch (Exception e) {
            // Any failure while reading the table or building the dialog is printed and no dialog
            // appears.
            e.printStackTrace();
        }
    }

    /**
     * Picks the dialog by configuration key, ignoring case: the scan error sound key opens the
     * sound picker, the printer key the printer picker, and any other row with an enum the enum
     * list. The adapter forwards clicks only for rows with a non-empty enum, so the sound and
     * printer rows reach here only when their enum is set.
     */
    @Override
    public void onItemClick(final SettingsDataModel data) {

        //Scan error sound
        String printerConfiguration = getResources().getString(R.string.ERROR_SCAN_SOUND_CONFIGURATION_NAME);
        if (data.getConfiguration().equalsIgnoreCase(printerConfiguration))   {
            //Set scan sound
            setRingtone(data);
            return;
        }

        //Connect to bluetooth printer
        printerConfiguration = getResources().getString(R.string.PRINTER_NAME);
        if (data.getConfiguration().equalsIgnoreCase(printerConfiguration))   {
            //Set printer
            setPrinter(data);
            return;
        }

        if (!data.getEnum().isEmpty()) {
            setEnumValue(data);
        }
    }

    /**
     * Offers paired devices whose major class is imaging, labelled in the set's iteration order,
     * with nothing preselected (-1). On OK the checked position is mapped back through
     * mPrinters.toArray(), which lines up with the buttons only while the set is unchanged between
     * building and confirming; the device name becomes the subtitle and its hardware address the
     * enum value. A missing adapter or a refused Bluetooth call ends in the catch with no dialog.
     */
    private void setPrinter(final SettingsDataModel data) {
        try {
            Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();

            if (mPrinters == null) {
                mPrinters = new HashSet<>();
            }

            for (BluetoothDevice device : pairedDevices) {
                if (device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING) {
                    mPrinters.add(device);
                }
            }

            CharSequence[] buttons = new CharSequence[mPrinters.size()];

            int i = 0;
            for (BluetoothDevice printer : mPrinters) {
                buttons[i] = printer.getName();
                i++;
            }

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
            dialogBuilder.setTitle(data.getTitle());

            dialogBuilder.setSingleChoiceItems(buttons, -1, (dialog, which) -> {});

            dialogBuilder.setCancelable(true);

            dialogBuilder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                AlertDialog alertDialog = (AlertDialog) dialog;

                ListView listView = alertDialog.getListView();

                int index = listView.getCheckedItemPosition();

                // Covers an empty set and OK pressed with no row checked.
                if (mPrinters.size() > 0 && index >= 0) {
                    BluetoothDevice bluetoothDevice = (BluetoothDevice) mPrinters.toArray()[index];

                    data.setSubtitle(bluetoothDevice.getName());
                    data.setEnumValue(bluetoothDevice.getAddress());
                    data.setSynchronizeEvents(true);
                    mSettingsRecyclerView.getAdapter().notifyDataSetChanged();
                }

                dialog.dismiss();
            });

            AlertDialog alertDialog = dialogBuilder.create();
            alertDialog.show();

        } catch (Exception e)   {
            e.printStackTrace();
        }
    }

    /**
     * Stores the switch as 1 or 0 and persists it at once; for the animation and tablet keys the
     * host DataProvider is updated too.
     */
    @Override
    public void OnCheckedChangeListener(boolean state, SettingsDataModel data) {

        data.setValue(state ? 1 : 0);
        data.setSynchronizeEvents(true);

        //Update system animation configuration in parent activity
        String animationsConfiguration = getResources().getString(R.string.ANIMATIONS_NAME);
        if (data.getConfiguration().equalsIgnoreCase(animationsConfiguration))   {
            ((DataProvider) mContext).setSystemAnimations(data.getValue() == 1);
        }

        //Update Tablet/Handheld configuration in parent activity
        String handheldConfiguration = getResources().getString(R.string.TABLET_NAME);
        if (data.getConfiguration().equalsIgnoreCase(handheldConfiguration))   {
            ((DataProvider) mContext).setTablet(data.getValue() == 1);
        }
    }
    /**
     * Adds the active tab name under the JSON_DATA_ACTIVE_TAB key to the caller's object and
     * returns that same object; a failure is printed and the object comes back as it was.
     */
    @Override
    public JSONObject fragmentData(JSONObject data) {
        try {
            //Active tab name
            data.put(getResources().getString(R.string.JSON_DATA_ACTIVE_TAB), "ConfigurationTab");
        }   catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * Left empty, so refresh and configuration pushes have no effect; the list is built only in
     * onCreateView.
     */
    @Override
    public void refreshFragment(boolean blocking, View view) {

    }

    @Override
    public void configuration(JSONObject configuration) {

    }

    @Override
    public String getFragmentDetail() {
        return "";
    }
}
