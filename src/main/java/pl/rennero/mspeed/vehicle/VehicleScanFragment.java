/*
 * Shows a vehicle VIN scan screen: it inflates the layout, sends the commit and cancel clicks to
 * DataUtils.buttonClick, and launches a ZXing scan from the scanner button. On each start it runs
 * a configuration query through DatabaseHelper and binds labels and controls from every returned
 * row. The query depends on mRequest and mRequestType, which only configuration sets. mContext,
 * set only in newInstance, must be both a BackStackNavigator and a DataProvider. A scan result is
 * written into the VIN field, and fragmentData later copies that field into the outgoing JSON as
 * "ScanVin".
 */
package pl.rennero.mspeed.vehicle;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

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

public class VehicleScanFragment extends Fragment  implements FragmentTag, FragemntDataProvider {

    public final static String FRAGMENT_TAG = "VEHICLE_SCAN";
    /**
     * Request code passed to the ZXing launch and matched again in onActivityResult to pick out
     * the scan result.
     */
    public final int ZXING_SCANNER = 300;
    /**
     * Only newInstance assigns this; onCreateView casts it to BackStackNavigator and the data
     * methods use it for resources and database access.
     */
    private Context mContext;
    private int mRequest, mRequestType;
    /**
     * Kept across view recreation, so every rebuild of the view hands the navigator the same back
     * target that was captured the first time.
     */
    private Fragment mBackFragment = null;

    public VehicleScanFragment() {

    }

    public static VehicleScanFragment newInstance(Fragment fragment, Context context, JSONObject configure) {
        VehicleScanFragment fragmentDetail = new VehicleScanFragment();
        fragmentDetail.mContext = context;

        return fragmentDetail;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vehicle_scan, container, false);
        ((BackStackNavigator) mContext).setCurrentFragment(this);

        //Remember the back fragment once and hand it back to the navigator
        if (this.mBackFragment == null) {
            mBackFragment = ((BackStackNavigator) getActivity()).getBackFragment();
        }
      ((BackStackNavigator) getActivity()).setBackFragment(this.mBackFragment);

        Button button = view.findViewById(R.id.vehicleScanCommit);
        // The cast unboxes the button tag, so the tag must be an Integer when clicked: a null tag
        // throws NullPointerException and any other type throws ClassCastException.
        button.setOnClickListener(v -> { DataUtils.buttonClick(mContext, getView(),(int) v.getTag()); });

        button = view.findViewById(R.id.vehicleScanCancel);
        button.setOnClickListener(v -> { DataUtils.buttonClick(mContext, getView(),(int) v.getTag()); });

        button = view.findViewById(R.id.vehicleCommitVINScanner);
        button.setOnClickListener(v -> {  DataUtils.launchZXing(this, mContext, ZXING_SCANNER); });

        return view;
    };

    @Override
    public void onStart() {
        super.onStart();
        // Reloads the configuration each time the fragment starts, so returning to the screen
        // rebinds labels and controls from the current pager data.
        vehicleScanData(getView());

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == ZXING_SCANNER) {
            try {
                String vin = DataUtils.parseZXingResponse(resultCode, data);
                // An empty parsed result leaves whatever VIN is already in the field unchanged.
                if (!vin.isEmpty()) {
                    EditText editText = getView().findViewById(R.id.vehicelCommitVIN);

                    // Posting defers the text update to the view's message queue, so it runs on
                    // the UI thread after this callback returns.
                    getView().post(() -> { editText.setText(vin); });
                }
            } catch (Exception e) {
                // Any failure, such as a missing view, is only logged, so a bad scan never crashes
                // the screen.
                Log.e("onActivityResult", this.toString().concat(" > ").concat(e.toString()));
                e.printStackTrace();
            }
        }

    };

    private void vehicleScanData(View view) {
        try {
            TextView textView = view.findViewById(R.id.vehicleScanToolbarTitle);
            // The title is cleared first, so if no row carries a VehicleScanLabel column it stays
            // blank rather than showing text from a previous load.
            textView.setText("");

            // The query comes from the request and type set in configuration and is opened with
            // the DataProvider's pager data. Rows are applied in order, so a later row overrides
            // earlier bindings for the same column.
            String query = DatabaseHelper.self(mContext).configurationCommand(mContext, mRequest, mRequestType);
            SQLiteDatabase db = DatabaseHelper.self(mContext).getWritableDatabase();
            JSONObject pagerData = ((DataProvider) mContext).getData();
            try (Cursor cursor = DatabaseHelper.self(mContext).simpleOpen(mContext, query, db, pagerData)  ) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        vehicleScanData(view, cursor);
                        cursor.moveToNext();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    };

    private void vehicleScanData(View view, Cursor cursor) {
        Button button;
        TextView textView;
        int idx;
        // A column counts as present only when its index is greater than this resource value.
        // Every column is optional, and an absent one leaves its widget untouched.
        int intEmpty = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);

        try {
            idx = DatabaseHelper.getColumnIndex(cursor, "ScanVin");
            if (idx > intEmpty) {
                textView = view.findViewById(R.id.vehicelCommitVIN);
                // Each present column holds JSON binding settings. Invalid JSON throws into the
                // shared catch, which skips the remaining columns of this row.
                JSONObject settings = new JSONObject(cursor.getString(idx));
                BindUtils.bind(mContext, textView, view, settings);
            }
            idx = DatabaseHelper.getColumnIndex(cursor, "VinScanner");
            if (idx > intEmpty) {
                button = view.findViewById(R.id.vehicleCommitVINScanner);
                JSONObject settings = new JSONObject(cursor.getString(idx));
                BindUtils.bind(mContext, button, view, settings);
            }
            idx = DatabaseHelper.getColumnIndex(cursor, "VehicleCommitDataLabel");
            if (idx > intEmpty) {
                textView = view.findViewById(R.id.vehicleCommitStateToolbar);
                JSONObject settings = new JSONObject(cursor.getString(idx));
                BindUtils.bind(mContext, textView, view, settings);
            }
            idx = DatabaseHelper.getColumnIndex(cursor, "VehicleScanLabel");
            if (idx > intEmpty) {
                textView = view.findViewById(R.id.vehicleScanToolbarTitle);
                JSONObject settings = new JSONObject(cursor.getString(idx));
                BindUtils.bind(mContext, textView, view, settings);
            }
            idx = DatabaseHelper.getColumnIndex(cursor, "ScanVinLabel");
            if (idx > intEmpty) {
                textView = view.findViewById(R.id.vehicleCommitVINToolbar);
                JSONObject settings = new JSONObject(cursor.getString(idx));
                BindUtils.bind(mContext, textView, view, settings);
            }
            idx = DatabaseHelper.getColumnIndex(cursor, "ScanConfirmLabel");
            if (idx > intEmpty) {
                button = view.findViewById(R.id.vehicleScanCommit);
                JSONObject settings = new JSONObject(cursor.getString(idx));
                BindUtils.bind(mContext, button, view, settings);
            }
            idx = DatabaseHelper.getColumnIndex(cursor, "CancelLabel");
            if (idx > intEmpty) {
                button = view.findViewById(R.id.vehicleScanCancel);
                JSONObject settings = new JSONObject(cursor.getString(idx));
                BindUtils.bind(mContext, button, view, settings);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    };

    @Override
    public String getFragmentDetail() {
        return "VehicleScanTab";
    }

    @Override
    public String getFragmentTag() {
        return FRAGMENT_TAG;
    }

    @Override
    public JSONObject fragmentData(JSONObject data) {
        try {
            // The VIN is added to the caller's object, and that same object is returned. If the
            // view is gone, the exception is printed and data comes back without ScanVin.
            EditText editText = (EditText) getView().findViewById(R.id.vehicelCommitVIN);
            data.put("ScanVin", editText.getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    @Override
    public void refreshFragment(boolean refresh, View view) {
        // A false flag does nothing; a true one reloads everything from the fragment's current
        // view.
        if(!refresh) return;
        vehicleScanData(getView());
    }

    @Override
    public void configuration(JSONObject configure) {
        // Defaults used when configure is null or lacks the keys: an empty request and the detail
        // configuration type.
        mRequest = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
        mRequestType = mContext.getResources().getInteger(R.integer.DETAIL_CONFIGURATION_TYPE);

        if(configure != null) {
            // All three keys write mRequest, and they are checked in this order, so the last one
            // present wins. For example, DetailRequest 5 with NextTabTag 7 leaves mRequest at 7.
            // None of them changes mRequestType.
            if(JSONUtils.has(configure, "MobileRequestType")) mRequest = (int) JSONUtils.get(configure, "MobileRequestType");
            if(JSONUtils.has(configure, "DetailRequest")) mRequest = (int) JSONUtils.get(configure, "DetailRequest");
            if(JSONUtils.has(configure, "NextTabTag")) mRequest = (int) JSONUtils.get(configure, "NextTabTag");
        }
    }
}
