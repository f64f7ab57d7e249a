package pl.rennero.mspeed.report;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import java.io.File;
import java.lang.ref.WeakReference;
import org.json.JSONArray;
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
import pl.rennero.mspeed.list.RecyclerViewAdapter;
import pl.rennero.mspeed.text.DictionaryTextProvider;
import pl.rennero.mspeed.utils.DataUtils;

public class ReportFragment extends Fragment implements FragmentTag, FragemntDataProvider, RecyclerViewAdapter.ItemListener {
    static final int REQUEST_CAMERA = 101;
    static final int REQUEST_GALLERY = 102;
    static final int REQUEST_IMAGE_CAPTURE = 103;
    static final int REQUEST_IMAGE_GALLERY = 104;
    static final int REQUEST_LOCATION = 105;
    static final int REQUEST_BARCODE_SCANNER = 106;
    static final int REQUEST_CROPPER_CAPTURE = 107;
    static final int REQUEST_FILE_PREVIEW = 107;
    public static final String FRAGMENT_TAG = "REPORT";

    public ReportDataModel mReport;

    public int mPostRequest;

    private Context mContext;

    private String mDetail = "";
    private String mLastError = "";

    private WeakReference<View> mView;
    private WeakReference<EditText> mEditText;

    private Boolean mMenuRaport;

    private int mOnDemandReport;

    private File mFile = null;

    private boolean mLock = false;
    private boolean mHasFocus = false;

    private scannerDataWedgeReceiver scannerDataWedgeReceiver = null;
    private scannerGenericReceiver scannerGenericReceiver = null;

    private AlertDialog mAlertDialog = null;

    public static ReportFragment newInstance(Fragment fragment, Context context, JSONObject data) {
        ReportFragment reportFragment = new ReportFragment();
        reportFragment.mContext = context;
        reportFragment.mOnDemandReport = context.getResources().getInteger(R.integer.INTEGER_EMPTY);
        return reportFragment;
    }

    /**
     * Returns the index of the next periodic report, or INTEGER_EMPTY when there is none.
     */
    public static int periodReport(Context context) {
        final int integerEmpty = context.getResources().getInteger(R.integer.INTEGER_EMPTY);
        try {
            String nextReportQuery = context.getResources().getString(R.string.NEXT_REPORT);
            JSONObject data = ((DataProvider) context).getData();
            SQLiteDatabase writeable = DatabaseHelper.self(context).getWritableDatabase();
            try (Cursor cursor = DatabaseHelper.self(context).simpleOpen(context, nextReportQuery, writeable, data)) {
                if (!cursor.moveToFirst()) return integerEmpty;

                int columnIndex = DatabaseHelper.getColumnIndex(cursor, "ReportIndex");
                if (columnIndex == integerEmpty) return integerEmpty;

                return cursor.getInt(columnIndex);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return integerEmpty;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mContext != null) {
            ((BackStackNavigator) mContext).setCurrentFragment(this);
        }

        View view = inflater.inflate(R.layout.fragment_report, container, false);
        final LinearLayout container_ = ((LinearLayout) view.findViewById(R.id.reportContainer));
        container_.removeAllViewsInLayout();
        container_.setVisibility(View.VISIBLE);

        final int langId = ((DataProvider) mContext).getCurrentLanguage();
        final DictionaryTextProvider dt = new DictionaryTextProvider(mContext);

        if (mReport != null) {
            final int dictionaryId = mReport.getDictionaryId();
            final int textId = mReport.getTextId();

            String toolbarTitle = dt.text(dictionaryId, langId, textId, null);
            ((TextView) view.findViewById(R.id.reportToolbarTitle)).setText(toolbarTitle);

            int saveDictionaryId = mContext.getResources().getInteger(R.integer.SYSTEM_DICTIONARY);
            int saveTextId = mMenuRaport ? -918 : 29;

            if (!"".equalsIgnoreCase(mReport.getAttribute())) {
                try {
                    JSONObject jsonAttr = new JSONObject(mReport.getAttribute());
                    if (JSONUtils.has(jsonAttr, "saveDictionaryId")) {
                        saveDictionaryId = (int) JSONUtils.get(jsonAttr, "saveDictionaryId");
                    }

                    if (JSONUtils.has(jsonAttr, "saveTextId")) {
                        saveTextId = (int) JSONUtils.get(jsonAttr, "saveTextId");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            final Button saveButton = ((Button) view.findViewById(R.id.reportSave));
            String saveButtonTitle = dt.text(saveDictionaryId, langId, saveTextId, null);
            saveButton.setText(saveButtonTitle);
            saveButton.setVisibility(mReport.getSaveState() ? View.VISIBLE : View.GONE);
            saveButton.setOnClickListener((View view1) -> {
                if (!saveReport()) return;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
                        return;
                    }
                }

                Location currentLocation = DataUtils.getCurrentLocation(mContext);
                if (!mReport.getAttribute().isEmpty()) {
                    saveReport(currentLocation, mReport.getAttribute(), null);
                } else if (mMenuRaport) {
                    saveReport(currentLocation, null, null);
                } else {
                    saveReport(currentLocation);
                }
            });

            final int integerEmpty = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
            mHasFocus = false;
            renderReportQuestions(integerEmpty, container_, mReport, false, false);
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("mspeed.scan");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            scannerDataWedgeReceiver = new scannerDataWedgeReceiver();
            mContext.registerReceiver(scannerDataWedgeReceiver, intentFilter);

            IntentFilter intentFilter1 = new IntentFilter();
            intentFilter1.addAction("android.intent.ACTION_DECODE_DATA");
            intentFilter1.addCategory(Intent.CATEGORY_DEFAULT);
            scannerGenericReceiver = new scannerGenericReceiver();
            mContext.registerReceiver(scannerGenericReceiver, intentFilter1);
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


    private boolean saveReport(Location location, String savedMetadata, JSONObject overridenMetadata) {
        try {
            final int integerEmpty = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
            mLastError = "";
            final int langId = ((DataProvider) mContext).getCurrentLanguage();
            final int dictionaryId = mContext.getResources().getInteger(R.integer.SYSTEM_DICTIONARY);
            final DictionaryTextProvider dt = new DictionaryTextProvider(mContext);
            final String sendingMessage = dt.text(dictionaryId, langId, -951, null);
            final String printingMessage = dt.text(dictionaryId, langId, -950, null);
            final ProgressDialog progressDialog = new ProgressDialog(mContext);

            progressDialog.setTitle(((AppCompatActivity) mContext).getTitle());
            progressDialog.setMessage(sendingMessage);
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);

            if (!mMenuRaport) {
                progressDialog.show();
            }

            String saveMetadata = savedMetadata == null ? new JSONObject().toString() : savedMetadata;
            final JSONObject jsonSaveMetadata = new JSONObject(saveMetadata);

            String saveEndpoint = "";

            int requestType, requestBaseType;
            if (!mMenuRaport && jsonSaveMetadata.length() > 0) {
                if (JSONUtils.has(jsonSaveMetadata, "SaveEndpoint")) {
                    saveEndpoint = (String) JSONUtils.get(jsonSaveMetadata, "SaveEndpoint");
                    requestType = (int) JSONUtils.get(jsonSaveMetadata, "SaveEndpointRequestType");
                    requestBaseType = (int) JSONUtils.get(jsonSaveMetadata, "SaveEndpointRequestBaseType");
                } else {
                    requestType = integerEmpty;
                    requestBaseType = integerEmpty;
                }
            } else {
                requestType = integerEmpty;
                requestBaseType = integerEmpty;
            }

            JSONObject jsonSavePayload = savePayload(location, requestBaseType, requestType);
            if (overridenMetadata != null) {
                jsonSavePayload = overridenMetadata;
            }

            String finalSaveEndpoint = saveEndpoint;
            JSONObject finalJsonSavePayload = jsonSavePayload;
            String finalSaveMetadata = saveMetadata;
            if (mMenuRaport) {
                ((DataProvider) mContext).setFragmentResponse(finalJsonSavePayload.toString());
                ((BackStackNavigator) mContext).activateBackFragment();
                return true;
            }

            new Thread(() -> {
                try {
                    int printRequestType = integerEmpty;

                    boolean saveEncode = JSONUtils.has(jsonSaveMetadata, "Encode") ? (boolean) JSONUtils.get(jsonSaveMetadata, "Encode") : false;

                    int printRequestBaseType = integerEmpty;
                    String printEndpoint = "";
                    if (JSONUtils.has(jsonSaveMetadata, "PrintEndpoint")) {
                        printEndpoint = (String) JSONUtils.get(jsonSaveMetadata, "PrintEndpoint");
                        printRequestType = (int) JSONUtils.get(jsonSaveMetadata, "PrintEndpointRequestType");
                        printRequestBaseType = (int) JSONUtils.get(jsonSaveMetadata, "PrintEndpointRequestBaseType");
                    }

                    JSONObject jsonResult = requestEndpointData(finalSaveEndpoint, saveEncode, finalJsonSavePayload);

                    if (JSONUtils.has(jsonResult, "Response")) {
                        if (JSONUtils.has(jsonResult, "ClearQuestions") && (int) JSONUtils.get(jsonResult, "ClearQuestions") == 1) {
                            mReport.getQuestions().clear();
                        }

                        if (JSONUtils.has(jsonResult, "ClearContent") && (int) JSONUtils.get(jsonResult, "ClearContent") == 1) {
                            ((AppCompatActivity) mContext).runOnUiThread(()->clearContent(false));
                        }

                        if (JSONUtils.has(jsonResult, "ReportData")) {
                            mHasFocus = false;

                            int qstmt = mReport.getQuestions().size();
                            JSONArray jsonArray = (JSONArray) JSONUtils.get(jsonResult, "ReportData");
                            reportData(jsonArray);

                            LinearLayout container = getView().findViewById(R.id.reportContainer);

                            ((AppCompatActivity) mContext).runOnUiThread(
                                    ()->renderReportQuestions(qstmt, container, mReport, false, false)
                            );
                        }

                        int save_response = (int) JSONUtils.get(jsonResult, "Response");

                        if (save_response != 1) {
                            ((AppCompatActivity) mContext).runOnUiThread(() -> progressDialog.dismiss());
                            requestErrorResponse(null, jsonResult);
                            return;
                        }

                        commitEndpointResponse(jsonResult);

                        boolean sendToPrinter = (JSONUtils.has(jsonResult, "Print") && (int) JSONUtils.get(jsonResult, "Print") == 1);

                        if (sendToPrinter && printEndpoint != null && !printEndpoint.isEmpty()) {
                            ((AppCompatActivity) mContext).runOnUiThread(() -> progressDialog.setMessage(printingMessage));
                            JSONObject jsonPrintPayload = printPayload(printRequestBaseType, printRequestType, jsonResult);
                            jsonResult = print(printEndpoint, saveEncode, jsonPrintPayload);
                        }

                        progressDialog.dismiss();

                        if (JSONUtils.has(jsonResult, "Response")) {
                            save_response = (int) JSONUtils.get(jsonResult, "Response");
                        }

                        if (save_response == 1) {

                            if (JSONUtils.has(jsonResult, "DialogMessage")) {
                                String dialogMsg = (String) JSONUtils.get(jsonResult, "DialogMessage");
                                if (dialogMsg != null && !dialogMsg.isEmpty()) {
                                    String positiveButtonText_ = ((DataProvider) mContext).getPositiveButtonText();
                                    String positiveButtonText = JSONUtils.has(jsonResult, "PositiveButtonText") ? (String) JSONUtils.get(jsonResult, "PositiveButtonText") : positiveButtonText_;

                                    String negativeButtonText_ = ((DataProvider) mContext).getNegativeButtonText();
                                    String negativeButtonText = JSONUtils.has(jsonResult, "NegativeButtonText") ? (String) JSONUtils.get(jsonResult, "NegativeButtonText") : negativeButtonText_;

                                    boolean cancelable = JSONUtils.has(jsonResult, "cancelable") ? (int) JSONUtils.get(jsonResult, "cancelable") == 1 : false;
                                    final JSONObject jsonResult_ = JSONUtils.rightClone(finalJsonSavePayload, jsonResult);
                                    jsonResult_.remove("DialogMessage");

                                    ((AppCompatActivity) mContext).runOnUiThread(() -> {
                                        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                        builder.setTitle(((AppCompatActivity) mContext).getTitle());
                                        builder.setMessage(dialogMsg);
                                        builder.setCancelable(cancelable);
                                        builder.setPositiveButton(positiveButtonText,
                                                (DialogInterface dialog, int which) -> {
                                                    try {
                                                        dialog.dismiss();
                                                        jsonResult_.put("Positive", 1);
                                                        jsonResult_.put("Negative", 0);

                                                        final int dialogSleepTime = mContext.getResources().getInteger(R.integer.DEFAULT_SLEEP_TIME);
                                                        new Handler(Looper.getMainLooper()).postDelayed(()->saveReport(location, finalSaveMetadata, jsonResult_), dialogSleepTime);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                });

                                        builder.setNegativeButton(negativeButtonText,
                                                (DialogInterface dialog, int which) -> {
                                                    try {
                                                        dialog.dismiss();
                                                        jsonResult_.put("Positive", 0);
                                                        jsonResult_.put("Negative", 1);

                                                        final int dialogSleepTime = mContext.getResources().getInteger(R.integer.DEFAULT_SLEEP_TIME);
                                                        new Handler(Looper.getMainLooper()).postDelayed(()->saveReport(location, finalSaveMetadata, jsonResult_), dialogSleepTime);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                });
                                        builder.create().show();
                                    });

                                    return;
                                }
                            }

                            final SQLiteDatabase writeable = DatabaseHelper.self(mContext).getWritableDatabase();
                            final JSONObject jsonResult_ = jsonResult;

                            commitReportCycle(writeable);

                            commitOnDemandReport();

                            ((BackStackNavigator) mContext).setBackStackBlocked(false);

                            if (!requestToastResponse(jsonResult_, jsonResult.toString())) {
                                if (!requestMessageResponse(jsonResult, jsonResult.toString())) {

                                    if (!requestSnackbarResponse(jsonResult, jsonResult.toString())) {
                                        ((AppCompatActivity) mContext).runOnUiThread(() -> {

                                            if (!finalizeEndpointRequest(jsonResult_.toString())) {

                                                if (mPostRequest > integerEmpty) {
                                                    DataUtils.buttonClick(mContext, getView(), mPostRequest);
                                                } else if (!(JSONUtils.has(jsonResult_, "NextTab") && !"".equalsIgnoreCase((String) JSONUtils.get(jsonResult_, "NextTab")))) {
                                                    ((BackStackNavigator) mContext).activateBackFragment();
                                                }
                                            }
                                        });
                                    }
                                }

                                DataUtils.requestFileResponse(mContext, getView(), jsonResult);
                            }
                        } else {
                            requestErrorResponse(null, jsonResult);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    ((AppCompatActivity) mContext).runOnUiThread(() -> {
                        progressDialog.dismiss();
                        if (mLastError != null && !"".equalsIgnoreCase(mLastError)) {
                            Toast.makeText(mContext, mLastError, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    private class scannerDataWedgeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String data_string = intent.getStringExtra("com.symbol.datawedge.data_string");
                if (data_string == null) {
                    data_string = intent.getStringExtra("com.motorolasolutions.emdk.datawedge.data_string");
                }

                EditText editText = getView().findViewById(R.id.listBarcodeEdit);

                if (editText.getVisibility() == View.VISIBLE) {
                    editText.setText(data_string.trim());
                    editText.dispatchKeyEvent(new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_ENTER, 0));
                }
            } catch (Exception e) {
                android.util.Log.e("DataWedgeReceiver", toString() + " > " + e.toString());
                e.printStackTrace();
            }
        }
    }

    private class scannerGenericReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String data_string = intent.getStringExtra("barcode_string");

                if ("".equalsIgnoreCase(data_string)) return;

                View currentFocus = getView().findFocus();
                if (currentFocus instanceof EditText) {
                    EditText edit = (EditText) currentFocus;

                    edit.setText(data_string.trim());
                    edit.dispatchKeyEvent(new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_ENTER, 0));
                }
            } catch (Exception e) {
                android.util.Log.e("scannerGenericReceiver", toString() + " > " + e.toString());
                e.printStackTrace();
            }
        }
    }
}
