/*
 * Captures a barcode from three sources and sends each one through the same Enter-key handler on
 * the detailScanner field. The sources are typed input, a ZXing camera scan returned through
 * onActivityResult, and broadcasts from hardware scanners. The handler stores the barcode in the
 * host's DataProvider, runs a configuration query, and passes the first row as JSON to
 * DataUtils.performAction, which can return a dialog. Broadcast receivers are registered in
 * onStart and unregistered in onStop. When the view is created, the toolbar title and button label
 * are bound from a configuration row chosen by the static mNextTabTag. The host must be an
 * AppCompatActivity that also implements BackStackNavigator and DataProvider.
 */
package pl.rennero.mspeed.detail;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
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

public class DetailScanner extends Fragment implements FragmentTag, FragemntDataProvider {
    public static final String FRAGMENT_TAG = "DETAIL_SCANNER";
    /**
     * Static, so it is shared by every instance; configuration() sets it and onCreateView uses it
     * to pick the binding query, and it stays 0 until first set.
     */
    private static int mNextTabTag;

    private Context mContext;
    /**
     * Request code passed to launchZXing and matched again in onActivityResult.
     */
    public final int ZXING_SCANNER = 200;
    /**
     * Fragment to return to; if still null when the view is built, it is taken from the host
     * navigator.
     */
    private Fragment mBackFragment = null;

    private DetailScanner.scannerDataWedgeReceiver scannerDataWedgeReceiver = null;
    private DetailScanner.scannerGenericReceiver scannerGenericReceiver = null;

    /**
     * One builder is reused for every dialog that performAction shows; its title is the activity
     * title and its OK button only dismisses.
     */
    private AlertDialog.Builder mDialogBuilder =null;
    /**
     * Last dialog returned by performAction, dismissed before the next barcode is handled so that
     * only one is left open.
     */
    private AlertDialog mAlertDialog= null;

    /**
     * The context must be an AppCompatActivity, because its title is read through a cast.
     */
    public static DetailScanner newInstance(Fragment backFragment, Context context, JSONObject data) {
        DetailScanner fragment = new DetailScanner();
        fragment.mContext = context;
        fragment.mBackFragment = backFragment;

        fragment.mDialogBuilder = new AlertDialog.Builder(context);
        fragment.mDialogBuilder.setTitle(((AppCompatActivity) context).getTitle());
        fragment.mDialogBuilder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            dialog.dismiss();
        });

        return fragment;
    }

    /**
     * Used when the framework recreates the fragment; the fields are then null, and onAttach
     * rebuilds the context and dialog builder.
     */
    public DetailScanner() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A context given to newInstance is kept; the attach context is used only after
        // recreation.
        if (mContext == null) {
            mContext = context;
        }
        if (mDialogBuilder == null) {
            mDialogBuilder = new AlertDialog.Builder(context);
            mDialogBuilder.setTitle(((AppCompatActivity) context).getTitle());
            mDialogBuilder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                dialog.dismiss();
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_detail_scanner, container, false);
        ((BackStackNavigator)getActivity()).setCurrentFragment(this);
        if ( mBackFragment == null ) {
            mBackFragment = ((BackStackNavigator)getActivity()).getBackFragment();
        }
        ((BackStackNavigator)getActivity()).setBackFragment(mBackFragment);

        Button detailScannerBarcode = view.findViewById(R.id.detailScannerBarcode);
        detailScannerBarcode.setOnClickListener(v -> {
            DataUtils.launchZXing(DetailScanner.this, mContext, ZXING_SCANNER);
        });

        // If the query returns no row, the layout keeps its default labels; any exception is
        // printed and the view is still returned.
        String sql = DataUtils.configuration(mContext, mNextTabTag);
        try {
            JSONObject config = ((DataProvider) mContext).getData();
            SQLiteDatabase db = DatabaseHelper.self(mContext).getWritableDatabase();
            try (Cursor c = DatabaseHelper.self(mContext).simpleOpen(mContext, sql, db, config)) {
                if (c.moveToFirst()) {
                    bindView(view, c);
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        EditText barcodeEdit = view.findViewById(R.id.detailScanner);
        // Focus lets keyboard-wedge scanners type straight into the field.
        barcodeEdit.requestFocus();

        barcodeEdit.setOnKeyListener((v, keyCode, event) -> {
            // Only ACTION_DOWN is handled, so a single Enter press is not processed twice on key
            // up.
            if ( event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                        EditText editText = (EditText) v;
                        // Blank or whitespace-only text returns false, so the key is not consumed
                        // and the text is left as it is.
                        if ( editText.getText().toString().trim().isEmpty()) {
                            return false;
                        }
                        // The untrimmed text is passed on; trimming is used only for the blank
                        // check.
                        String barcode = editText.getText().toString();
                        try {
                            DataUtils.hideSoftKeyboard(mContext, v);
                            return barcodeData(barcode);
                        } finally {
                            // The finally block clears the field even when barcodeData returns
                            // false or throws, so the next scan starts empty.
                            editText.setText("");
                        }
                    default:
                        break;
                }
            }
            return false;
        });

        return view;
    }

    /**
     * Returns true only when the query yields a row and performAction completes without an
     * exception; returns false when there is no row or an exception occurs.
     */
    private boolean barcodeData(String barcode) {
        if( mAlertDialog != null ) {
            mAlertDialog.dismiss();
        }
        ((DataProvider) mContext).setScanner(barcode);
        try {
            final int scannerConfigurationType = mContext.getResources().getInteger(R.integer.SCANNER_CONFIGURATION_TYPE);
            // Unlike onCreateView, this uses a fixed configuration id together with the scanner
            // configuration type from resources.
            String sql = DataUtils.configuration(mContext, 27, scannerConfigurationType);
            SQLiteDatabase db = DatabaseHelper.self(mContext).getWritableDatabase();
            JSONObject config = ((DataProvider) mContext).getData();
            try (Cursor c = DatabaseHelper.self(mContext).simpleOpen(mContext, sql, db, config)) {
                if ( !c.moveToFirst() ) {
                    return false;
                }
                final JSONObject jsonc = DatabaseHelper.cursorToJSONObject(mContext,c);
                // Kept so that the next barcode can dismiss this dialog first.
                mAlertDialog = DataUtils.performAction(mContext, getView(), jsonc, mDialogBuilder);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered on every start and paired with unregistering in onStop, so broadcasts reach
        // this fragment only while it is started.
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("mspeed.scan");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            scannerDataWedgeReceiver = new scannerDataWedgeReceiver();
            // Exported, so broadcasts sent from other apps, such as a scanner service, can be
            // delivered.
            ContextCompat.registerReceiver(mContext, scannerDataWedgeReceiver, intentFilter, ContextCompat.RECEIVER_EXPORTED);
            IntentFilter genericFilter = new IntentFilter();
            genericFilter.addAction("android.intent.ACTION_DECODE_DATA");
            genericFilter.addCategory("android.intent.category.DEFAULT");
            scannerGenericReceiver = new DetailScanner.scannerGenericReceiver();
            ContextCompat.registerReceiver(mContext, scannerGenericReceiver, genericFilter, ContextCompat.RECEIVER_EXPORTED);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            mContext.unregisterReceiver(scannerDataWedgeReceiver);
            mContext.unregisterReceiver(scannerGenericReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case ZXING_SCANNER:
                try {
                    EditText barcodeEdit = getView().findViewById(R.id.detailScanner);
                    // A ZXing result is ignored unless the field is visible, and an empty parsed
                    // result is also ignored.
                    if ( barcodeEdit.getVisibility() == View.VISIBLE ) {
                        String barcode = DataUtils.parseZXingResponse(resultCode, intent);
                        if ( !barcode.isEmpty()) {
                            barcodeEdit.setText(barcode);
                            // A synthetic Enter ACTION_DOWN runs the key listener, so a camera
                            // scan takes the same path as manual entry.
                            barcodeEdit.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_ENTER,0));
                        }
                    }
                } catch (Exception e) {
                    Log.e("onActivityResult" ,DetailScanner.this.toString().concat(" > ").concat(e.toString()));
                    e.printStackTrace();
                }
            default:
                break;
        }
    }

    // Receives barcodes from generic hardware scanners and submits them as if Enter was pressed.
    private class scannerGenericReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // If the extra is missing, trim throws a NullPointerException, which is caught and
                // logged below.
                String codedata = intent.getStringExtra("barcode_string");
                EditText barcodeEdit = getView().findViewById(R.id.detailScanner);
                if ( barcodeEdit.getVisibility() == View.VISIBLE ) {
                    barcodeEdit.setText(codedata.trim());
                    barcodeEdit.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_ENTER,0));
                }
            }
            catch(Exception e) {
                // toString here is the receiver's own, not the fragment's.
                Log.e("scannerGenericReceiver" ,toString().concat(" > ").concat(e.toString()));
                e.printStackTrace();
            }
        }
    }

    // Receives barcodes from DataWedge scanners, falling back to the older extra name.
    private class scannerDataWedgeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String codedata = intent.getStringExtra("com.symbol.datawedge.data_string");
                // Reads the second extra name only when the first one is absent.
                if (codedata == null) {
                    codedata = intent.getStringExtra("com.motorolasolutions.emdk.datawedge.data_string");
                }
                EditText barcodeEdit = getView().findViewById(R.id.detailScanner);
                if ( barcodeEdit.getVisibility() == View.VISIBLE ) {
                    // Trimmed before the synthetic Enter, unlike typed input.
                    barcodeEdit.setText(codedata.trim());
                    barcodeEdit.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_ENTER,0));
                }
            }
            catch(Exception e) {
                Log.e("DataWedgeReceiver" ,toString().concat(" > ").concat(e.toString()));
                e.printStackTrace();
            }
        }
    }

    /**
     * Each configured column holds a JSON binding spec for BindUtils; a column is bound only when
     * its index is greater than the INTEGER_EMPTY resource value.
     */
    private void bindView(View view, Cursor c) {
        try {
            // The threshold comes from resources rather than a literal, so the not-found marker is
            // defined in one place.
            final int empty = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
            int field = DatabaseHelper.getColumnIndex(c,"DetailBarcodeScanner");
            if ( field > empty ) {
                TextView toolbarTitle = view.findViewById(R.id.detailScannerToolbarTitle);
                BindUtils.bind(mContext, toolbarTitle, view, new JSONObject(c.getString(field)) );
            }
            field = DatabaseHelper.getColumnIndex(c,"DetailScannerLabel");
            if ( field > empty ) {
                Button barcodeLabel = view.findViewById(R.id.detailScannerBarcode);
                BindUtils.bind(mContext, barcodeLabel, view, new JSONObject(c.getString(field)) );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public JSONObject fragmentData(JSONObject jsonTab) {
        try {
            // Enter clears the field, so this normally holds only text that has not yet been
            // submitted.
            jsonTab.put("DetailBarcode", ((EditText) getView().findViewById(R.id.detailScanner)).getText().toString());
        } catch( Exception ex) {
            ex.printStackTrace();
        }
        return jsonTab;
    }

    @Override
    public void refreshFragment(boolean isCurrent, View view) {
    }

    @Override
    public void configuration(JSONObject jsond) {
        if(JSONUtils.has(jsond,"NextTabTag")) {
            // The cast assumes the value is an Integer, and because the field is static it changes
            // the query for every instance.
            mNextTabTag = (Integer) JSONUtils.get(jsond,"NextTabTag");
        }
    }

    @Override
    public String getFragmentDetail() {
        // Detail name the host uses for this tab.
        return "DetailScannerTab";
    }

    @Override
    public String getFragmentTag() {
        return FRAGMENT_TAG;
    }
}
