/*
 * Shows a vehicle confirmation form with date and time fields, labels, a memo and a commit button,
 * all filled from a configuration row read from the database. configuration() sets the request id
 * and type that the query in vehicleConfirmData uses; until it runs, both ints are 0. onCreateView
 * registers the fragment and its back target with the hosting activity, wires the pickers and the
 * commit click. onStart and refreshFragment(true) then run the query and bind each column's JSON
 * to its view through BindUtils. fragmentData copies the current field texts back into a JSON
 * object. The context must implement BackStackNavigator and DataProvider.
 */
package pl.rennero.mspeed.vehicle;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;
import org.sqlite.database.sqlite.SQLiteDatabase;

import pl.rennero.mspeed.R;
import pl.rennero.mspeed.database.helper.DatabaseHelper;
import pl.rennero.mspeed.interfaces.BackStackNavigator;
import pl.rennero.mspeed.interfaces.DataProvider;
import pl.rennero.mspeed.interfaces.FragemntDataProvider;
import pl.rennero.mspeed.interfaces.FragmentTag;
import pl.rennero.mspeed.json.utils.JSONUtils;
import pl.rennero.mspeed.utils.BindUtils;
import pl.rennero.mspeed.utils.DataUtils;

public class VehicleConfirmFragment extends Fragment implements FragmentTag, FragemntDataProvider {

    public static final String FRAGMENT_TAG = "VEHICLE_CONFIRM";
    /**
     * Comes from newInstance or, if null, from the activity in onCreateView; it is cast to
     * BackStackNavigator and DataProvider, so it must implement both.
     */
    private Context mContext;
    /**
     * Fragment to go back to
     */
    private Fragment mBackFragment = null;
    /**
     * Selected request configuration
     */
    private int mRequest;
    /**
     * Configuration type
     */
    private int mRequestType;


    /**
     * A no-argument constructor lets Android recreate the fragment; a recreated instance has a
     * null mContext until onCreateView fills it.
     */
    public VehicleConfirmFragment() {
    }

    /**
     * Creates fragment bound to the given context
     *
     * @return A new instance of fragment VehicleConfirmFragment.
     */
    public static VehicleConfirmFragment newInstance(Fragment backFragment, Context context, JSONObject data) {
        // Only the context is kept; backFragment and data are not stored, so mBackFragment stays
        // null until onCreateView takes the activity's back fragment.
        VehicleConfirmFragment fragment = new VehicleConfirmFragment();
        fragment.mContext = context;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Nothing is restored, so mRequest and mRequestType after recreation depend on
        // configuration() being called again.
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_vehicle_confirm, container, false);

        //Set as current fragment
        if (mContext == null) {
            // Covers recreation, where newInstance was not used and mContext is null.
            mContext = getActivity();
        }
        ((BackStackNavigator) mContext).setCurrentFragment(this);

        // The back target is read from the activity once and written back on each view creation.
        // This keeps the activity pointing at the same fragment while this one is shown.
        if (mBackFragment == null) {
            mBackFragment = ((BackStackNavigator) getActivity()).getBackFragment();
        }
        ((BackStackNavigator) getActivity()).setBackFragment(mBackFragment);

        //Initialize current date and time
        Calendar date = Calendar.getInstance();
        // These values only seed the pickers when they are built; the dialogs are re-seeded each
        // time they open.
        int currentYear = date.get(Calendar.YEAR);
        int currentMonth = date.get(Calendar.MONTH);
        int currentDay = date.get(Calendar.DAY_OF_MONTH);
        int currentHour = date.get(Calendar.HOUR_OF_DAY);
        int currentMinutes = date.get(Calendar.MINUTE);

        Button button = view.findViewById(R.id.vehicleConfirm);
        button.setOnClickListener(v -> {
            // The button's tag must hold an Integer by the time it is clicked; a null or
            // non-Integer tag makes this cast throw.
            int butttonTag = (int) v.getTag();
            DataUtils.buttonClick(mContext, getView(), butttonTag);
        });

        //Confirmation date
        EditText vehicleConfirmDate = view.findViewById(R.id.vehicleConfirmDate);
        // The date and time pickers share one Calendar, so a date pick and a time pick combine in
        // it. The picker's zero-based month goes straight into Calendar.set, which is also
        // zero-based, so no adjustment is needed.
        DatePickerDialog dateDialog = new DatePickerDialog(mContext, (view1, year, month, dayOfMonth) -> {
            date.set(year, month, dayOfMonth);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            vehicleConfirmDate.setText(dateFormat.format(date.getTimeInMillis()));
        }, currentYear, currentMonth, currentDay);

        // Focus is moved to the toolbar title before the dialog opens, so the field loses focus
        // again and the next tap reopens the picker.
        vehicleConfirmDate.setOnFocusChangeListener((view13, b) -> {
            if (b) {
                getView().findViewById(R.id.vehicleConfirmToolbarTitle)
                        .requestFocus();

                //Show new date dialog
                Calendar currentDate = Calendar.getInstance();
                // The dialog reopens on the current year and month but on the day held in the
                // shared calendar, which is the last picked day or the day the view was created.
                dateDialog.updateDate(
                        currentDate.get(Calendar.YEAR),
                        currentDate.get(Calendar.MONTH),
                        date.get(Calendar.DAY_OF_MONTH)
                );
                dateDialog.show();
            }
        });

        //Confirmation time
        EditText vehicleConfirmTime = view.findViewById(R.id.vehicleConfirmTime);
        // The true flag selects 24-hour mode, matching the HH:mm format written to the field.
        TimePickerDialog timeDialog = new TimePickerDialog(mContext, (view12, hour, minute) -> {
            date.set(Calendar.HOUR_OF_DAY, hour);
            date.set(Calendar.MINUTE, minute);
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
            vehicleConfirmTime.setText(timeFormat.format(date.getTimeInMillis()));
        }, currentHour, currentMinutes, true);

        vehicleConfirmTime.setOnFocusChangeListener((view12, b) -> {
            if (b) {
                getView().findViewById(R.id.vehicleConfirmToolbarTitle)
                        .requestFocus();

                //Initialize current date and time
                Calendar currentTime = Calendar.getInstance();
                // The time dialog always reopens at the current time, not at the last picked time.
                timeDialog.updateTime(
                        currentTime.get(Calendar.HOUR_OF_DAY),
                        currentTime.get(Calendar.MINUTE)
                );
                timeDialog.show();
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so returning to the fragment re-queries and rebinds; getView is
        // available because onCreateView has already returned.
        vehicleConfirmData(getView());
    }

    /**
     * Populates layout with data.
     *
     * @param inflatedView Inflated view
     */
    private void vehicleConfirmData(View inflatedView) {
        try {

            //Setting default value for fragment title
            TextView fragmentTitle = inflatedView.findViewById(R.id.vehicleConfirmToolbarTitle);
            // Clearing the title first means a row without a header column leaves it empty rather
            // than showing earlier text.
            fragmentTitle.setText("");

            //Creating database query
            String query = DatabaseHelper.self(mContext).configurationCommand(
                    mContext,
                    mRequest,
                    mRequestType );

            //Open or create database for writing
            SQLiteDatabase database = DatabaseHelper.self(mContext)
                    .getWritableDatabase();

            //Data with configuration, that should include DetailRequest or MobileRequestType
            JSONObject data = ((DataProvider) mContext).getData();

            //Executing database query
            Cursor cursor = DatabaseHelper.self(mContext).simpleOpen(mContext, query, database, data);

            // Every row is bound in turn, so when several rows carry the same column, the last
            // row's value is what the view shows.
            try {
                if ( cursor.moveToFirst() ) {
                    while ( !cursor.isAfterLast() ) {

                        vehicleConfirmData(inflatedView, cursor);

                        cursor.moveToNext();
                    }
                }
            } finally {
                // If simpleOpen returned null, moveToFirst has already thrown; this check skips
                // close and the outer catch prints the exception.
                if ( cursor != null ) {
                    cursor.close();
                }
            }
        } catch ( Exception exception ) {
            // On failure the views keep whatever was bound before the error, with the title
            // already cleared.
            exception.printStackTrace();
        }
    }

    /**
     * Binds template data with configuration
     *
     * @param inflatedView Inflated fragment view
     * @param cursor       Datbase cursor
     */
    private void vehicleConfirmData(View inflatedView, Cursor cursor) {

        // A column is bound only when its index is greater than the INTEGER_EMPTY resource value,
        // so DatabaseHelper.getColumnIndex must report absent columns at or below that value.
        int emptyTag = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);

        // Each column holds JSON text; a null or malformed value makes new JSONObject throw, which
        // skips every column after it in this row.
        try {
            //Fragment header
            int fragmentHeaderIndex = DatabaseHelper.getColumnIndex(cursor,"VehicleConfirmHeaderLabel");
            if ( fragmentHeaderIndex > emptyTag ) {
                TextView fragmentHeader = inflatedView.findViewById(R.id.vehicleConfirmToolbarTitle);
                String data = cursor.getString(fragmentHeaderIndex);
                JSONObject dataObject = new JSONObject(data);
                BindUtils.bind(mContext, fragmentHeader, inflatedView, dataObject);
            }

            //Date and time label
            int dateTimeLabelIndex = DatabaseHelper.getColumnIndex(cursor,"VehicleConfirmLabel1");
            if ( dateTimeLabelIndex > emptyTag ) {
                TextView dateTimeLabel = inflatedView.findViewById(R.id.vehicleConfirmDateTimeLabel);
                String data = cursor.getString(dateTimeLabelIndex);
                JSONObject dataObject = new JSONObject(data);
                BindUtils.bind(mContext, dateTimeLabel, inflatedView, dataObject);
            }

            //Date
            int dateIndex = DatabaseHelper.getColumnIndex(cursor,"VehicleConfirmDate");
            if ( dateIndex > emptyTag ) {
                EditText vehicleConfirmDate = inflatedView.findViewById(R.id.vehicleConfirmDate);
                String data = cursor.getString(dateIndex);
                JSONObject dataObject = new JSONObject(data);
                BindUtils.bind(mContext, vehicleConfirmDate, inflatedView, dataObject);
                // TYPE_NULL stops the soft keyboard from opening, so the date can only be set
                // through the picker.
                vehicleConfirmDate.setInputType(InputType.TYPE_NULL);
            }

            //Time
            int timeIndex = DatabaseHelper.getColumnIndex(cursor,"VehicleConfirmTime");
            if ( timeIndex > emptyTag ) {
                EditText vehicleConfirmTime = inflatedView.findViewById(R.id.vehicleConfirmTime);
                String data = cursor.getString(timeIndex);
                JSONObject dataObject = new JSONObject(data);
                BindUtils.bind(mContext, vehicleConfirmTime, inflatedView, dataObject);
                // As with the date, the time is entered only through its picker.
                vehicleConfirmTime.setInputType(InputType.TYPE_NULL);
            }

            //Description label
            int descriptionLabelIndex = DatabaseHelper.getColumnIndex(cursor,"VehicleConfirmLabel2");
            if ( descriptionLabelIndex > emptyTag ) {
                TextView descriptionLabel = inflatedView.findViewById(R.id.vehicleConfirmDescriptionLabel);
                String data = cursor.getString(descriptionLabelIndex);
                JSONObject dataObject = new JSONObject(data);
                BindUtils.bind(mContext, descriptionLabel, inflatedView, dataObject);
            }

            //description
            int descriptionIndex = DatabaseHelper.getColumnIndex(cursor,"VehicleConfirmMemo");
            if ( descriptionIndex > emptyTag ) {
                TextView vehicleConfirmDescription = inflatedView.findViewById(R.id.vehicleConfirmDescription);
                String data = cursor.getString(descriptionIndex);
                JSONObject dataObject = new JSONObject(data);
                BindUtils.bind(mContext, vehicleConfirmDescription, inflatedView, dataObject);
            }

            //Commit button
            int commitTextIndex = DatabaseHelper.getColumnIndex(cursor,"VehicleConfirmCommit");
            if ( commitTextIndex > emptyTag ) {
                Button vehicleConfirmCommit = inflatedView.findViewById(R.id.vehicleConfirm);
                String data = cursor.getString(commitTextIndex);
                JSONObject dataObject = new JSONObject(data);
                BindUtils.bind(mContext, vehicleConfirmCommit, inflatedView, dataObject);
            }

            // PreviousTab holds a fragment tag that the activity resolves and sets as the back
            // target. Because this runs from onStart, after onCreateView, it overrides the back
            // fragment set there.
            int backFragmentIndex = DatabaseHelper.getColumnIndex(cursor, "PreviousTab");
            if (backFragmentIndex > emptyTag) {
                String previousTag = cursor.getString(backFragmentIndex);
                Fragment fragment = ((BackStackNavigator) mContext).getFragment("", previousTag);
                ((BackStackNavigator) mContext).setBackFragment(fragment);
            }

        } catch ( Exception exception ) {
            exception.printStackTrace();
        }
    }

    /**
     * @param data JSON objest
     * @return JSON object with data from the fragment
     */
    @Override
    public JSONObject fragmentData(JSONObject data) {

        // Writes into and returns the caller's object, overwriting these five keys; date and time
        // hold the picker-formatted texts. A null data or a missing view throws and is caught, so
        // the object can come back partly filled.
        try {
            data.put(
                    "VehicleConfirmDate",
                    ((EditText) getView().findViewById(R.id.vehicleConfirmDate)).getText()
            );
            data.put(
                    "VehicleConfirmTime",
                    ((EditText) getView().findViewById(R.id.vehicleConfirmTime)).getText()
            );
            data.put(
                    "VehicleConfirmLabel1",
                    ((TextView) getView().findViewById(R.id.vehicleConfirmDateTimeLabel)).getText()
            );
            data.put(
                    "VehicleConfirmLabel2",
                    ((TextView) getView().findViewById(R.id.vehicleConfirmDescriptionLabel)).getText()
            );
            data.put(
                    "VehicleConfirmMemo",
                    ((TextView) getView().findViewById(R.id.vehicleConfirmDescription)).getText()
            );

        } catch ( Exception exception ) {
            exception.printStackTrace();
        }

        return data;
    }

    /**
     * Pulls templates and rebinds data with fragment view
     *
     * @param showIndicator Data is reloaded only when true
     * @param inflatedView  Fragment view
     */
    @Override
    public void refreshFragment(boolean showIndicator, View inflatedView) {
        // The passed inflatedView is not used; binding always goes to getView().
        if ( !showIndicator ) {
            return;
        }

        vehicleConfirmData(getView());
    }

    /**
     * Resets to the INTEGER_EMPTY request and the detail configuration type, then takes the id
     * from rootData. mRequestType stays DETAIL_CONFIGURATION_TYPE whichever key supplies the id.
     */
    @Override
    public void configuration(JSONObject rootData) {
        //Detail configuration is initialized with empty value
        mRequest = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
        mRequestType = mContext.getResources().getInteger(R.integer.DETAIL_CONFIGURATION_TYPE);

        //If data is not empty it should contain mobile request type or detail request id
        if ( rootData != null ) {
            if (
                    JSONUtils.has(rootData,"MobileRequestType")
            ) {
                mRequest = (int) JSONUtils.get(rootData,"MobileRequestType");
            }

            // Checked after MobileRequestType, so when both keys are present DetailRequest wins.
            if (
                    JSONUtils.has(rootData,"DetailRequest")
            ) {
                mRequest = (int) JSONUtils.get(rootData,"DetailRequest");
            }
        }
    }

    @Override
    public String getFragmentDetail() {
        // A fixed detail name, separate from FRAGMENT_TAG.
        return "VehicleConfrmTab";
    }

    @Override
    public String getFragmentTag() {
        return FRAGMENT_TAG;
    }
}
