/*
 * Renders a report as a vertical list of question cards and saves the answers either locally or to
 * an endpoint. configuration() chooses the report, the detail text and the flags. onCreateView
 * then builds the cards; each card is tagged with its question model and a ReportAnswerModel that
 * the widget listeners update. Rendering pauses at branching switch questions and at barcode
 * questions, and the next cards are added after the user's choice or the scan reply. Saving
 * validates the cards and needs fine location permission; it then writes rows in one database
 * transaction, posts a JSON payload on a worker thread and reacts to keys in the reply, or in menu
 * mode hands the payload to the host. The context is cast to several host interfaces, so the
 * hosting activity must implement all of them.
 */
package pl.rennero.mspeed.report;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.media.Ringtone;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Xml;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.github.gcacace.signaturepad.views.SignaturePad;
import com.google.android.material.snackbar.Snackbar;
import com.watermark.androidwm.WatermarkBuilder;
import com.watermark.androidwm.bean.WatermarkText;
import id.zelory.compressor.Compressor;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sqlite.database.sqlite.SQLiteDatabase;
import org.sqlite.database.sqlite.SQLiteStatement;
import org.xmlpull.v1.XmlSerializer;

import pl.rennero.mspeed.R;
import pl.rennero.mspeed.database.helper.DatabaseHelper;
import pl.rennero.mspeed.deployment.ClientDeploymentHelper;
import pl.rennero.mspeed.interfaces.BackStackNavigator;
import pl.rennero.mspeed.interfaces.DataProvider;
import pl.rennero.mspeed.interfaces.FragemntDataProvider;
import pl.rennero.mspeed.interfaces.FragmentNavigator;
import pl.rennero.mspeed.interfaces.FragmentTag;
import pl.rennero.mspeed.json.utils.JSONUtils;
import pl.rennero.mspeed.list.RecyclerViewAdapter;
import pl.rennero.mspeed.list.RecyclerViewItemDataModel;
import pl.rennero.mspeed.log.Log;
import pl.rennero.mspeed.report.ReportDataModel.reportQuestionDataModel;
import pl.rennero.mspeed.text.DictionaryTextProvider;
import pl.rennero.mspeed.utils.BindUtils;
import pl.rennero.mspeed.utils.DataUtils;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

/**
 * Report screen. Builds the answer widgets for the question kinds (float range, photo,
 * barcode) and handles photo capture, gallery picking, barcode scanning and sending
 * answers to an endpoint.
 */
public class ReportFragment extends Fragment implements FragmentTag, FragemntDataProvider, RecyclerViewAdapter.ItemListener {
    /**
     * Request codes shared by requestPermissions and startActivityForResult.
     * onRequestPermissionsResult and onActivityResult branch on them to resume the action that was
     * waiting for a permission or for another app's result.
     */
    static final int REQUEST_CAMERA = 101;
    static final int REQUEST_GALLERY = 102;
    static final int REQUEST_IMAGE_CAPTURE = 103;
    static final int REQUEST_IMAGE_GALLERY = 104;
    static final int REQUEST_LOCATION = 105;
    static final int REQUEST_BARCODE_SCANNER = 106;
    static final int REQUEST_CROPPER_CAPTURE = 107;
    static final int REQUEST_FILE_PREVIEW = 107;
    /**
     * Tag under which the host finds this fragment. getFragmentTag returns the same literal, so
     * the two must be changed together.
     */
    public static final String FRAGMENT_TAG = "REPORT";

    /**
     * The report whose questions are rendered. It stays null until configuration() picks one, and
     * onCreateView then draws nothing. Endpoint replies and configuration can append questions to
     * it through reportData(JSONArray), so its question list grows while the screen is open.
     */
    public ReportDataModel mReport;

    /**
     * Index of a host button that DataUtils.buttonClick presses after a successful save or a
     * finished endpoint request. Only values above INTEGER_EMPTY count, and configuration() resets
     * it to INTEGER_EMPTY before reading PostRequest.
     */
    public int mPostRequest;

    /**
     * Host context, set by newInstance or, when the fragment was created another way, by onCreate.
     * Nearly every method casts it to DataProvider, BackStackNavigator, FragmentNavigator or
     * AppCompatActivity, so the hosting activity has to implement all of these.
     */
    private Context mContext;

    /**
     * Text resolved by detailData from a configuration query. It travels as CustomData in every
     * answer object and barcode payload, and it is bound as the fourteenth parameter of each
     * locally inserted answer row, so it must not become null.
     */
    private String mDetail = "";
    // Dictionary error text stored when requestEndpointData() fails.
    private String mLastError = "";

    /**
     * The photo button pressed last. Its tag is the RecyclerView of that question, which addPhoto
     * needs when the camera, editor or gallery result arrives later in onActivityResult.
     */
    private WeakReference<View> mView;
    /**
     * Field that receives the camera scanner's text. invokeBarcodeScanner sets it just before
     * launching the scanner, and onActivityResult reads it when the result comes back.
     */
    private WeakReference<EditText> mEditText;

    /**
     * Menu mode flag. configuration() sets it to false before reading MenuReport, and it is
     * unboxed in onCreateView and in both save paths, so configuration() has to run before the
     * view is created. In menu mode the save button uses another text id, no progress dialog is
     * shown, and the payload goes back to the host instead of to an endpoint.
     */
    private Boolean mMenuRaport;

    // On-demand report value sent by commitOnDemandReport()
    private int mOnDemandReport;

    /**
     * Camera output target. requestCameraPhoto creates it before the capture intent starts.
     * onActivityResult then either replaces it with a compressed copy or deletes it when the
     * capture is cancelled.
     */
    private File mFile = null;

    /**
     * Re-entrancy guard for selectQuestionSwitchChange. It is set while this code itself calls
     * setChecked or renders follow-up questions, so those programmatic changes return early
     * instead of running the branching and card removal logic again.
     */
    private boolean mLock = false;
    /**
     * True once some field has taken, or has been scheduled to take, initial focus during the
     * current render. Render paths reset it first, so only the first empty text or barcode field
     * gets focus; a focus attribute on a question can also set or clear it.
     */
    private boolean mHasFocus = false;

    /**
     * Broadcast receivers for hardware scanners, created and registered in onStart and
     * unregistered in onStop.
     */
    private scannerDataWedgeReceiver scannerDataWedgeReceiver = null;
    private scannerGenericReceiver scannerGenericReceiver = null;

    /**
     * The last response or error dialog shown. A new one hides it first, so server messages do not
     * pile up on screen.
     */
    private AlertDialog mAlertDialog = null;

    /**
     * Factory used by the host. It keeps the context and starts with no on-demand report; the
     * report, the detail text and the flags are filled in later by configuration(), and
     * OnDemandReport there can replace the empty value set here.
     */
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
        // The same empty marker is returned when the query yields no row, when the result lacks a
        // ReportIndex column and when anything throws, so callers need only one comparison.
        final int integerEmpty = context.getResources().getInteger(R.integer.INTEGER_EMPTY);
        try {
            String nextReportQuery = context.getResources().getString(R.string.NEXT_REPORT);
            JSONObject data = ((DataProvider) context).getData();
            // NEXT_REPORT is a SQL string resource run through DatabaseHelper.simpleOpen with the
            // host's data JSON as parameters. The try-with-resources block closes the cursor on
            // every return path.
            SQLiteDatabase writeable = DatabaseHelper.self(context).getWritableDatabase();
            try (Cursor cursor = DatabaseHelper.self(context).simpleOpen(context, nextReportQuery, writeable, data)) {
                if (!cursor.moveToFirst()) return integerEmpty;

                int columnIndex = DatabaseHelper.getColumnIndex(cursor, "ReportIndex");
                // A column index equal to INTEGER_EMPTY is treated as a missing column.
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
        // Fallback for a fragment created without newInstance, for example when the system
        // restores it. The activity then serves as the host context.
        if (mContext == null) mContext = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Tells the host which fragment is current, so host-side back handling and refreshes reach
        // this instance.
        if (mContext != null) {
            ((BackStackNavigator) mContext).setCurrentFragment(this);
        }

        // The inflated layout provides the scroll view, the question container, the toolbar title
        // and the save button used below.
        View view = inflater.inflate(R.layout.fragment_report, container, false);
        final LinearLayout container_ = ((LinearLayout) view.findViewById(R.id.reportContainer));
        // Any views already inside the container are dropped before the questions are added, so
        // cards never appear twice.
        container_.removeAllViewsInLayout();
        container_.setVisibility(View.VISIBLE);

        final int langId = ((DataProvider) mContext).getCurrentLanguage();
        final DictionaryTextProvider dt = new DictionaryTextProvider(mContext);

        if (mReport != null) {
            final int dictionaryId = mReport.getDictionaryId();
            final int textId = mReport.getTextId();

            // The toolbar title comes from the report's own dictionary and text ids, resolved in
            // the current language.
            String toolbarTitle = dt.text(dictionaryId, langId, textId, null);
            ((TextView) view.findViewById(R.id.reportToolbarTitle)).setText(toolbarTitle);

            // The save label defaults to a system dictionary text whose id depends on menu mode.
            // saveDictionaryId and saveTextId in the report attribute JSON override either part,
            // and a malformed attribute leaves the defaults in place.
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
            // Visibility follows the report's save state, which a barcode endpoint reply can
            // change later through its SaveState key.
            saveButton.setVisibility(mReport.getSaveState() ? View.VISIBLE : View.GONE);
            // Save flow: first validate every card, then make sure fine location permission is
            // held, then pick the save path. Without the permission, the request is made and the
            // flow resumes in onRequestPermissionsResult, which repeats the same choice of path.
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
                // A non-empty report attribute sends the answers to an endpoint described by that
                // attribute. Otherwise menu mode hands the payload back to the host, and every
                // other report is written to the local database. onRequestPermissionsResult
                // repeats this order and must stay in step with it.
                if (!mReport.getAttribute().isEmpty()) {
                    saveReport(currentLocation, mReport.getAttribute(), null);
                } else if (mMenuRaport) {
                    saveReport(currentLocation, null, null);
                } else {
                    saveReport(currentLocation);
                }
            });

            // Rendering starts from the first question, because a start index of INTEGER_EMPTY
            // turns off skipping. mHasFocus is cleared so the first empty field can take focus.
            final int integerEmpty = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
            mHasFocus = false;
            renderReportQuestions(integerEmpty, container_, mReport, false, false);
        }

        return view;
    }

    @Override
    public void onStart() {
        // Two receivers feed scanner text into the form: one for the mspeed.scan action and one
        // for the generic decode action. They are exported because the broadcasts come from other
        // apps. A failure is only logged, so the screen still starts.
        super.onStart();
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("mspeed.scan");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            scannerDataWedgeReceiver = new scannerDataWedgeReceiver();
            ContextCompat.registerReceiver(mContext, scannerDataWedgeReceiver, intentFilter, ContextCompat.RECEIVER_EXPORTED);

            IntentFilter intentFilter1 = new IntentFilter();
            intentFilter1.addAction("android.intent.ACTION_DECODE_DATA");
            intentFilter1.addCategory(Intent.CATEGORY_DEFAULT);
            scannerGenericReceiver = new scannerGenericReceiver();
            ContextCompat.registerReceiver(mContext, scannerGenericReceiver, intentFilter1, ContextCompat.RECEIVER_EXPORTED);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // Unregistering mirrors onStart. unregisterReceiver throws for a receiver that is not
            // registered, so the catch keeps a failed registration from breaking onStop.
            mContext.unregisterReceiver(scannerDataWedgeReceiver);
            mContext.unregisterReceiver(scannerGenericReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Endpoint save. The payload is built on the calling thread from the views; the request, the
     * reply handling and any print step then run on a worker thread, and UI work from there is
     * posted with runOnUiThread. A reply dialog button can call this method again with
     * overridenMetadata, so the server receives the user's choice.
     */
    private boolean saveReport(Location location, String savedMetadata, JSONObject overridenMetadata) {
        try {
            final int integerEmpty = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
            // Cleared so that the toast in the worker's finally block only reports a network error
            // from this call.
            mLastError = "";
            final int langId = ((DataProvider) mContext).getCurrentLanguage();
            final int dictionaryId = mContext.getResources().getInteger(R.integer.SYSTEM_DICTIONARY);
            final DictionaryTextProvider dt = new DictionaryTextProvider(mContext);
            // Two system dictionary texts for the progress dialog: one shown while sending, and
            // one swapped in when the reply asks for printing.
            final String sendingMessage = dt.text(dictionaryId, langId, -951, null);
            final String printingMessage = dt.text(dictionaryId, langId, -950, null);
            final ProgressDialog progressDialog = new ProgressDialog(mContext);

            // The dialog is titled with the activity title, cannot be cancelled and spins until
            // the worker's finally block dismisses it.
            progressDialog.setTitle(((AppCompatActivity) mContext).getTitle());
            progressDialog.setMessage(sendingMessage);
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);

            // Menu mode returns before any network work, so no dialog is shown there.
            if (!mMenuRaport) {
                progressDialog.show();
            }

            // Null metadata becomes an empty JSON object, so parsing and the later key lookups
            // always have an object to read.
            String saveMetadata = savedMetadata == null ? new JSONObject().toString() : savedMetadata;
            final JSONObject jsonSaveMetadata = new JSONObject(saveMetadata);

            String saveEndpoint = "";

            int requestType, requestBaseType;
            // The endpoint and both request types are read only outside menu mode and only when
            // SaveEndpoint is present; the two type keys are read together with it. Otherwise both
            // types are INTEGER_EMPTY and the endpoint stays empty.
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

            // The payload normally comes from the current views. An overriding object, such as an
            // earlier reply merged with Positive and Negative flags, replaces it completely.
            JSONObject jsonSavePayload = savePayload(location, requestBaseType, requestType);
            if (overridenMetadata != null) {
                jsonSavePayload = overridenMetadata;
            }

            // Effectively final copies, so the worker lambda and the dialog callbacks can capture
            // them.
            String finalSaveEndpoint = saveEndpoint;
            JSONObject finalJsonSavePayload = jsonSavePayload;
            String finalSaveMetadata = saveMetadata;
            // Menu mode hands the whole payload to the host as the fragment response and navigates
            // back; nothing is sent or stored here.
            if (mMenuRaport) {
                ((DataProvider) mContext).setFragmentResponse(finalJsonSavePayload.toString());
                ((BackStackNavigator) mContext).activateBackFragment();
                return true;
            }

            // Networking runs off the main thread, because Android refuses network access on the
            // main thread. Everything the worker changes on screen is posted back with
            // runOnUiThread.
            new Thread(() -> {
                try {
                    int printRequestType = integerEmpty;

                    // Encode makes the request body URL-encoded, and the same flag is reused for
                    // the print request.
                    boolean saveEncode = JSONUtils.has(jsonSaveMetadata, "Encode") ? (boolean) JSONUtils.get(jsonSaveMetadata, "Encode") : false;

                    int printRequestBaseType = integerEmpty;
                    String printEndpoint = "";
                    // Print settings come from the same metadata: the print endpoint plus its two
                    // request types. All three stay empty unless PrintEndpoint is present.
                    if (JSONUtils.has(jsonSaveMetadata, "PrintEndpoint")) {
                        printEndpoint = (String) JSONUtils.get(jsonSaveMetadata, "PrintEndpoint");
                        printRequestType = (int) JSONUtils.get(jsonSaveMetadata, "PrintEndpointRequestType");
                        printRequestBaseType = (int) JSONUtils.get(jsonSaveMetadata, "PrintEndpointRequestBaseType");
                    }

                    // On any failure the call returns null and leaves a network error text in
                    // mLastError, which the finally block shows as a toast.
                    JSONObject jsonResult = requestEndpointData(finalSaveEndpoint, saveEncode, finalJsonSavePayload);

                    // Every reaction below needs a Response key. A reply without one does nothing
                    // beyond the finally block.
                    if (JSONUtils.has(jsonResult, "Response")) {
                        // ClearQuestions set to 1 empties the question list, so ReportData in the
                        // same reply replaces the questions instead of being appended.
                        if (JSONUtils.has(jsonResult, "ClearQuestions") && (int) JSONUtils.get(jsonResult, "ClearQuestions") == 1) {
                            mReport.getQuestions().clear();
                        }

                        // ClearContent set to 1 removes all cards on the UI thread.
                        if (JSONUtils.has(jsonResult, "ClearContent") && (int) JSONUtils.get(jsonResult, "ClearContent") == 1) {
                            ((AppCompatActivity) mContext).runOnUiThread(()->clearContent(false));
                        }

                        // New questions are appended to the model, and rendering starts at the old
                        // question count. With 5 questions before and 3 in ReportData, the new
                        // questions sit at positions 5 to 7 and rendering is asked to start at 5,
                        // so the earlier cards are not drawn again.
                        if (JSONUtils.has(jsonResult, "ReportData")) {
                            mHasFocus = false;

                            int questionCount = mReport.getQuestions().size();
                            JSONArray jsonArray = (JSONArray) JSONUtils.get(jsonResult, "ReportData");
                            reportData(jsonArray);

                            // The container is looked up on the worker thread; only the rendering
                            // itself is posted to the UI thread.
                            LinearLayout container = getView().findViewById(R.id.reportContainer);

                            ((AppCompatActivity) mContext).runOnUiThread(
                                    ()->renderReportQuestions(questionCount, container, mReport, false, false)
                            );
                        }

                        // Any Response other than 1 ends the request. The dialog closes, and
                        // requestErrorResponse shows the error dialog, toast or snackbar from the
                        // reply, or opens its next tab.
                        int save_response = (int) JSONUtils.get(jsonResult, "Response");

                        if (save_response != 1) {
                            ((AppCompatActivity) mContext).runOnUiThread(() -> progressDialog.dismiss());
                            requestErrorResponse(null, jsonResult);
                            return;
                        }

                        // Commands in the reply run against the local database before printing or
                        // navigation.
                        commitEndpointResponse(jsonResult);

                        // Printing happens only when the reply sets Print to 1 and the metadata
                        // named a print endpoint. printPayload adds the request fields to the save
                        // reply itself, and the print call's return value replaces jsonResult, so
                        // the following Response check reads the printer's answer.
                        boolean sendToPrinter = (JSONUtils.has(jsonResult, "Print") && (int) JSONUtils.get(jsonResult, "Print") == 1);

                        if (sendToPrinter && printEndpoint != null && !printEndpoint.isEmpty()) {
                            ((AppCompatActivity) mContext).runOnUiThread(() -> progressDialog.setMessage(printingMessage));
                            JSONObject jsonPrintPayload = printPayload(printRequestBaseType, printRequestType, jsonResult);
                            jsonResult = print(printEndpoint, saveEncode, jsonPrintPayload);
                        }

                        progressDialog.dismiss();

                        // A reply without Response keeps the save result. When the printer call
                        // fails, print returns the payload it was given, so a failed print still
                        // carries the save reply's Response of 1 and counts as success.
                        if (JSONUtils.has(jsonResult, "Response")) {
                            save_response = (int) JSONUtils.get(jsonResult, "Response");
                        }

                        if (save_response == 1) {

                            // A non-empty DialogMessage asks the user first. Either button resends
                            // through saveReport after DEFAULT_SLEEP_TIME, with the sent payload
                            // merged with the reply, DialogMessage removed, and Positive/Negative
                            // set to 1/0 or 0/1. The return here skips the cycle update, the
                            // on-demand call and navigation until that resend succeeds.
                            if (JSONUtils.has(jsonResult, "DialogMessage")) {
                                String dialogMsg = (String) JSONUtils.get(jsonResult, "DialogMessage");
                                if (dialogMsg != null && !dialogMsg.isEmpty()) {
                                    String positiveButtonText_ = ((DataProvider) mContext).getPositiveButtonText();
                                    String positiveButtonText = JSONUtils.has(jsonResult, "PositiveButtonText") ? (String) JSONUtils.get(jsonResult, "PositiveButtonText") : positiveButtonText_;

                                    String negativeButtonText_ = ((DataProvider) mContext).getNegativeButtonText();
                                    String negativeButtonText = JSONUtils.has(jsonResult, "NegativeButtonText") ? (String) JSONUtils.get(jsonResult, "NegativeButtonText") : negativeButtonText_;

                                    // cancelable is an integer flag in the reply. Any value other
                                    // than 1, or a missing key, keeps the dialog modal.
                                    boolean cancelable = JSONUtils.has(jsonResult, "cancelable") ? (int) JSONUtils.get(jsonResult, "cancelable") == 1 : false;
                                    // rightClone merges the sent payload with the reply. Removing
                                    // DialogMessage from the copy keeps the prompt text out of the
                                    // resent data; whether the server asks again depends on its
                                    // next reply.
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
                                                        // The resend is posted to the main looper after the
                                                        // configured delay, and saveReport then builds a new
                                                        // progress dialog and worker for it.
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

                            // Success path: the report cycle is updated in the local database, the
                            // on-demand endpoint is notified in the background, and back
                            // navigation is unblocked before the reply is presented.
                            final SQLiteDatabase writeable = DatabaseHelper.self(mContext).getWritableDatabase();
                            final JSONObject jsonResult_ = jsonResult;

                            commitReportCycle(writeable);

                            commitOnDemandReport();

                            ((BackStackNavigator) mContext).setBackStackBlocked(false);

                            // Presentation order: a toast, else a response message dialog, else a
                            // snackbar; each of these calls finalizeEndpointRequest itself. If
                            // none applies, finalizeEndpointRequest runs here. When it did not
                            // press a post-request button, the post-request button is pressed, or
                            // the screen goes back unless the reply names a non-empty NextTab.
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

                                // File handling from the reply runs unless a toast was shown.
                                DataUtils.requestFileResponse(mContext, getView(), jsonResult);
                            }
                        } else {
                            // A Response other than 1 after printing is reported like any other
                            // error.
                            requestErrorResponse(null, jsonResult);
                        }
                    }
                } catch (Exception e) {
                    // Whatever happened, the progress dialog is closed on the UI thread and any
                    // stored network error is shown.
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

    /**
     * Notifies the on-demand report endpoint after a save. The field is copied into a local before
     * the thread starts, so a later configuration() call cannot change the value that is sent.
     */
    private void commitOnDemandReport(){
        int onDemandReport = mOnDemandReport;
        new Thread(() -> {
            try{
                JSONObject object = new ClientDeploymentHelper(mContext).endpoint(mContext.getResources().getInteger(R.integer.MOBILE_ON_DEMAND_REPORT_ENDPOINT));
                // The endpoint description comes from ClientDeploymentHelper; an absent or empty
                // one means nothing is sent.
                if(null == object || 0 ==object.length()) return;
                // The request carries the user index, the on-demand report value, the REMOTE_SET
                // request type, the device id and fixed version fields.
                JSONObject request = new JSONObject();
                request.put("Index", DatabaseHelper.self(mContext).currentUserIndex(mContext));
                request.put("OnDemandReport", onDemandReport);
                request.put("RequestType", mContext.getResources().getInteger(R.integer.REMOTE_SET));
                request.put("DeviceId", DataUtils.deviceId(mContext));
                request.put("VersionName", "2023.04.26.1604");
                request.put("VersionCode", 496);

                // Sent without URL encoding, and the reply is not used.
                DataUtils.requestEndpointData(mContext, object, false, request.toString());

            } catch (Exception exception) {
                // Errors go to the application log and to logcat but never reach the user.
                Log.LogE(mContext, getClass().getName(), exception);
                android.util.Log.e("commitOnDemandReport", toString() + " > " + exception.toString());
                exception.printStackTrace();
            }
        }).start();
    }

    // Shows the toast message returned by the server, if any, and finishes the endpoint request
    private boolean requestToastResponse(JSONObject responseJSON, String endPoint){
        // The second argument is not an address: it is handed to finalizeEndpointRequest, which
        // parses it as JSON for navigation keys. The method returns true only when a non-empty
        // ToastMessage is shown, letting callers fall through to the next presentation.
        if (responseJSON.has("ToastMessage")) {
            String toastMessage = (String) JSONUtils.get(responseJSON, "ToastMessage");
            if (!"".equalsIgnoreCase(toastMessage)) {
                ((AppCompatActivity) mContext).runOnUiThread(()->{
                            // Navigation runs before the toast appears, both on the UI thread.
                            finalizeEndpointRequest(endPoint);
                    Toast.makeText(mContext, toastMessage, Toast.LENGTH_LONG).show();
                });
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Posts a print request and returns the printer's JSON. Headers carry the device id, the user
     * index and a RequestToken hashed from the payload, and CurrentLanguage is written into the
     * passed object itself. A 302 follows the Location header by calling this method again, a 200
     * parses the body, and any other status or failure returns the passed object.
     */
    private JSONObject print(String address, boolean deployment, JSONObject jsonObject) {
        HttpURLConnection connection = null;
        try {
            try {
                connection = (HttpURLConnection) new URL(address).openConnection();

                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);

                connection.setRequestProperty("Accept", "application/json");
                connection.addRequestProperty("DeviceId", DataUtils.deviceId(mContext));
                connection.addRequestProperty("Index", String.valueOf(((DataProvider) mContext).getCurrentUserIndex()));
                // This changes the caller's object, so the language key is also present in
                // whatever is returned on failure.
                jsonObject.put("CurrentLanguage", DatabaseHelper.self(mContext).currentLanguage(mContext));

                String payload = jsonObject.toString();
                // The token is always computed over the raw JSON text, even when the body is sent
                // URL-encoded.
                connection.setRequestProperty("RequestToken", DataUtils.hashPayload(mContext, jsonObject.toString(), null));

                try (OutputStream outputStream = connection.getOutputStream()) {
                    // When deployment is true the body is the URL-encoded JSON, otherwise the
                    // plain JSON. getBytes uses the platform default charset.
                    outputStream.write((deployment ? Uri.encode(jsonObject.toString()) : payload).getBytes());
                    outputStream.flush();
                    // getInputStream throws for error statuses, which lands in the catch below and
                    // returns the payload.
                    try (InputStream inputStream = connection.getInputStream()) {
                        if (connection.getResponseCode() == 302) {
                            return print(connection.getHeaderField("Location"), deployment, jsonObject);
                        } else if (connection.getResponseCode() == 200) {
                            return new JSONObject(DataUtils.readBuffer(inputStream));
                        }
                    }
                }
                // Any status other than 200 or 302 also returns the request object itself.
                return jsonObject;
            } finally {
                connection.disconnect();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            Log.LogE(mContext, getClass().getName(), exception);
        }
        return jsonObject;
    }

    /**
     * Posts the save payload and returns the reply as JSON. Like print, it sends DeviceId and
     * Index headers and a RequestToken over the raw JSON, and follows a 302 by calling itself with
     * the Location header. Any other status has its body parsed; a failure stores a network error
     * text in mLastError and returns null.
     */
    private JSONObject requestEndpointData(String address, boolean deployment, JSONObject jsonObject) {
        String networkError = "";
        try {
            int language = ((DataProvider)mContext).getCurrentLanguage();
            // The error text is looked up before connecting, so it is ready inside the catch.
            networkError = new DictionaryTextProvider(mContext).text(mContext.getResources().getInteger(R.integer.SYSTEM_DICTIONARY), language, -890, null);
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(address).openConnection();

                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);

                connection.setRequestProperty("Accept", "application/json");
                connection.addRequestProperty("DeviceId", DataUtils.deviceId(mContext));
                connection.addRequestProperty("Index", String.valueOf(((DataProvider) mContext).getCurrentUserIndex()));
                jsonObject.put("CurrentLanguage", DatabaseHelper.self(mContext).currentLanguage(mContext));

                String payload = jsonObject.toString();
                connection.setRequestProperty("RequestToken", DataUtils.hashPayload(mContext, jsonObject.toString(), null));

                try (OutputStream outputStream = connection.getOutputStream()) {
                    // Body encoding follows the deployment flag, which is the Encode setting from
                    // the save metadata.
                    outputStream.write((deployment ? Uri.encode(jsonObject.toString()) : payload).getBytes());
                    outputStream.flush();
                    try (InputStream inputStream = connection.getInputStream()) {
                        if (connection.getResponseCode() == 302) {
                            // Each redirect hop sends the same object again, with CurrentLanguage
                            // already added.
                            return requestEndpointData(connection.getHeaderField("Location"), deployment, jsonObject);
                        }
                        return new JSONObject(DataUtils.readBuffer(inputStream));
                    }
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            mLastError = networkError;
            return null;
        }
    }

    // Builds the payload for saving the report together with its answers
    private JSONObject savePayload(Location location, int request, int requestType){
        // Envelope for an endpoint save: user index, fingerprint, local and UTC device times,
        // device id, report index, the two request type values and the ReportData array built from
        // the cards. If a step throws, the fields added so far are still returned.
        JSONObject payload = new JSONObject();
        try {
            payload.put("Index", ((DataProvider) mContext).getCurrentUserIndex());
            payload.put("Fingerprint", ((DataProvider) mContext).getFingerprint());
            payload.put("DeviceDateTime", ((DataProvider) mContext).getDeviceDateTime());
            payload.put("DeviceUTCDateTime", ((DataProvider) mContext).getDeviceUTCDateTime());
            payload.put("DeviceId", DataUtils.deviceId(mContext));
            payload.put("ReportIndex", mReport.getIndex());
            payload.put("Request", request);
            payload.put("RequestType", requestType);
            payload.put("ReportData", reportJsonData(location));
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return payload;
    }

    // Adds the request, request type and user index to the given payload
    private JSONObject printPayload(int request, int requestType, JSONObject payload){
        // Adds the request fields to the given object in place, not to a copy. saveReport passes
        // the save reply, so the print request is that reply plus Request, RequestType and Index.
        try {
            payload.put("Request", request);
            payload.put("RequestType", requestType);
            payload.put("Index", ((DataProvider) mContext).getCurrentUserIndex());
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return payload;
    }

    /**
     * Appends the answer objects of one card to jsonArray and returns the same array. Serial
     * barcode cards give one object per scanned entry and photo cards one per photo; choice types
     * give exactly one object; other types give one per element answer, or a single object when
     * the answer has no elements. Errors are logged, and the array is returned as far as it got.
     */
    private JSONArray reportQuestionJsonData(JSONArray jsonArray, Location location, ReportDataModel.reportQuestionDataModel dataModel, ReportAnswerModel answerModel, String commitDate, String guid, long index) {
        try{
            if(dataModel.getQuestionType() == ReportDataModel.QUESTION_TYPE.BARCODE_SCANNER_QUESTION){
                boolean multibarcode = false;
                if(null != dataModel.getAttribute() && !"".equalsIgnoreCase(dataModel.getAttribute())){
                    JSONObject attribute = new JSONObject(dataModel.getAttribute());
                    // serialBarcode in the question attribute switches to the list form. A missing
                    // key or an empty attribute keeps the single-value form.
                    if(JSONUtils.has(attribute, "serialBarcode")){
                        multibarcode = (Boolean) JSONUtils.get(attribute, "serialBarcode");
                    }
                }
                if(multibarcode){
                    // The answer value here is the JSONArray of title objects that
                    // evaluateQuestionData just stored. Before each object is built, the
                    // question's value is set to that entry's title.
                    JSONArray answers = (JSONArray) answerModel.getValue();
                    for (int i = 0; i < answers.length(); i++) {
                        dataModel.setValue(JSONUtils.get((JSONObject) answers.get(i), "title"));
                        jsonArray.put(reportQuestionJsonData(dataModel, answerModel, commitDate, guid, index, location));
                    }
                    return jsonArray;
                }

            }

            // These choice types produce exactly one object whatever the number of elements; the
            // whole-answer builder folds the element answers into its Value.
            if(dataModel.getQuestionType() == ReportDataModel.QUESTION_TYPE.MULTIPLE_CHOICE_LIST){
                jsonArray.put(reportQuestionJsonData(dataModel, answerModel, commitDate, guid,  index, location));

            }else if(dataModel.getQuestionType() == ReportDataModel.QUESTION_TYPE.YES_NO_QUESTION){
                jsonArray.put(reportQuestionJsonData(dataModel, answerModel, commitDate, guid,  index, location));

            }else if(dataModel.getQuestionType() == ReportDataModel.QUESTION_TYPE.YES_NO_EMPTY_QUESTION){
                jsonArray.put(reportQuestionJsonData(dataModel, answerModel, commitDate, guid,  index, location));

            }else if(dataModel.getQuestionType() == ReportDataModel.QUESTION_TYPE.SINGLE_CHOICE_QUESTION){
                jsonArray.put(reportQuestionJsonData(dataModel, answerModel, commitDate, guid,  index, location));

            }else if(dataModel.getQuestionType() == ReportDataModel.QUESTION_TYPE.SINGLE_CHOICE_LIST){
                jsonArray.put(reportQuestionJsonData(dataModel, answerModel, commitDate, guid,  index, location));

            }else if(dataModel.getQuestionType() == ReportDataModel.QUESTION_TYPE.PHOTO_QUESTION){
                // The photo answer holds a WeakReference to the list adapter, set in
                // preparePhotoQuestion and addPhoto. Each photo becomes an object whose Value is
                // the image file encoded as Base64.
                if(null != answerModel.getValue()){
                    Object value = ((WeakReference) answerModel.getValue()).get();
                    RecyclerViewAdapter adapter = (RecyclerViewAdapter) value;
                    for (int i = 0; i < adapter.mValues.size(); i++) {
                        jsonArray.put(reportQuestionJsonData(dataModel, adapter.mValues.get(i), commitDate, guid,  index, location));
                    }
                }
            }else{
                // Remaining types with element answers get one object per element answer. Without
                // element answers, the answer's own value is sent.
                if(answerModel.getReportElementAnswers().size() > 0){
                    for (int i = 0; i < answerModel.getReportElementAnswers().size(); i++){
                        jsonArray.put(reportQuestionJsonData(dataModel, answerModel.getReportElementAnswers().get(i), commitDate, guid,  index, location));
                    }
                }else{
                    jsonArray.put(reportQuestionJsonData(dataModel, answerModel, commitDate, guid,  index, location));
                }
            }
        }catch (Exception exception){
            exception.printStackTrace();
        }
        return jsonArray;
    }

    /**
     * Serializes every rendered question card into one JSONArray for the endpoint. Only CardView
     * children tagged with a question model are used, in screen order, and each is refreshed by
     * evaluateQuestionData before being serialized.
     */
    private JSONArray reportJsonData(Location location){
        JSONArray jsonArray = new JSONArray();
        try{
            LinearLayout mainLinearLayout = getView().findViewById(R.id.reportContainer);
            // All objects of one submission share the same GMT commit time, GUID and answer index,
            // so the receiver can group them.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            String commitDate = simpleDateFormat.format(System.currentTimeMillis());
            String guid = UUID.randomUUID().toString();
            // The millisecond clock is cast to int, which keeps only its low 32 bits as a signed
            // value: 1,700,000,000,000 ms becomes -807,049,216.
            long index = (int) Calendar.getInstance().getTimeInMillis();
            for (int i = 0; i < mainLinearLayout.getChildCount(); i++) {
                if(mainLinearLayout.getChildAt(i) instanceof CardView){
                    if(mainLinearLayout.getChildAt(i).getTag() instanceof ReportDataModel.reportQuestionDataModel){
                        Object answerModel = mainLinearLayout.getChildAt(i).getTag(R.id.report_answer_tag);
                        ReportDataModel.reportQuestionDataModel dataModel = (ReportDataModel.reportQuestionDataModel) mainLinearLayout.getChildAt(i).getTag();
                        ReportAnswerModel answer = (ReportAnswerModel) answerModel;
                        evaluateQuestionData((CardView) mainLinearLayout.getChildAt(i), dataModel, answer);
                        jsonArray = reportQuestionJsonData(jsonArray, location, dataModel, answer, commitDate, guid,  index);
                    }
                }
            }
        }catch (Exception exception){
            exception.printStackTrace();
        }
        return jsonArray;
    }

    /**
     * Refreshes the answer of a serial barcode card from its list. Only barcode questions whose
     * attribute has serialBarcode set to true are touched. The first ConstraintLayout inside the
     * card and the first RecyclerView inside that are used, and their item titles become a
     * JSONArray of title objects stored as the answer value. If any piece is missing, the method
     * returns without a change.
     */
    private void evaluateQuestionData(CardView cardView, ReportDataModel.reportQuestionDataModel dataModel, ReportAnswerModel answerModel){

        if(dataModel.getQuestionType() == ReportDataModel.QUESTION_TYPE.BARCODE_SCANNER_QUESTION){
            try{
                if(null == dataModel.getAttribute() || "".equalsIgnoreCase(dataModel.getAttribute())){
                    return;
                }else{
                    JSONObject object = new JSONObject(dataModel.getAttribute());
                    boolean evaluate = false;
                    if(JSONUtils.has(object, "serialBarcode")){
                        boolean onBarcode = (Boolean) JSONUtils.get(object, "serialBarcode");
                        if(onBarcode){
                            evaluate = true;
                        }
                    }
                    if(!evaluate){
                        return;
                    }
                }

                ConstraintLayout constraintLayout = null;
                for (int i = 0; i < cardView.getChildCount(); i++) {
                    if(cardView.getChildAt(i) instanceof ConstraintLayout){
                        constraintLayout = (ConstraintLayout) cardView.getChildAt(i);
                        break;
                    }
                }

                if(null == constraintLayout){
                    return;
                }

                RecyclerView recyclerView = null;
                for (int i = 0; i < constraintLayout.getChildCount(); i++) {
                    if(constraintLayout.getChildAt(i) instanceof RecyclerView){
                        recyclerView = (RecyclerView) constraintLayout.getChildAt(i);
                        break;
                    }
                }

                if(null == recyclerView){
                    return;
                }

                RecyclerViewAdapter adapter = (RecyclerViewAdapter) recyclerView.getAdapter();
                JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < adapter.mValues.size(); i++) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("title", adapter.mValues.get(i).getTitle());
                    jsonArray.put(jsonObject);
                }

                answerModel.setValue(jsonArray);


            }catch (Exception exception){
                exception.printStackTrace();
            }
        }
    }

    /**
     * Answer object for a single photo. Value is DataUtils.encodeBase64File applied to the item's
     * image path, so the image content travels in the request. Location fields are added only when
     * a location is known, and null is returned when building fails.
     */
    private JSONObject reportQuestionJsonData(ReportDataModel.reportQuestionDataModel dataModel, RecyclerViewItemDataModel reportElementAnswerModel, String commitDate, String guid, long index, Location location) {
        JSONObject jsonObject = new JSONObject();
        try{
            jsonObject.put("AnswerIndex", index);
            jsonObject.put("Fingerprint", ((DataProvider)mContext).getFingerprint());
            jsonObject.put("ReportIndex", dataModel.getReportIndex());
            jsonObject.put("ReportVersion", mReport.getVersion());
            jsonObject.put("QuestionIndex", dataModel.getIndex());
            jsonObject.put("Value", DataUtils.encodeBase64File(reportElementAnswerModel.getImageUri()));
            jsonObject.put("Comment", dataModel.getComment());
            jsonObject.put("UserId", ((DataProvider)mContext).getCurrentUserId());
            jsonObject.put("UserIndex", ((DataProvider)mContext).getCurrentUserIndex());
            jsonObject.put("CommitDate", commitDate);
            if(null != location){
                jsonObject.put("Longitude", location.getLongitude());
                jsonObject.put("Latitude", location.getLatitude());
                jsonObject.put("LocationTime", DataUtils.unixToDatetime(mContext, location.getTime()));
                jsonObject.put("CurrentTime", ((DataProvider)mContext).getDeviceDateTime());
            }
            jsonObject.put("CustomData", mDetail);
            jsonObject.put("Guid", guid);
            return jsonObject;
        }catch (Exception exception){
            exception.printStackTrace();
        }
        return null;
    }

    /**
     * Answer object for one element answer. Value is that element's raw value, and
     * QuestionElementIndex is not set here. Location fields appear only with a known location.
     */
    private JSONObject reportQuestionJsonData(ReportDataModel.reportQuestionDataModel reportQuestionDataModel, ReportAnswerModel.reportElementAnswerModel reportElementAnswerModel, String commitDate, String guid, long answerIndex, Location location) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("AnswerIndex", answerIndex);
            jsonObject.put("Fingerprint", ((DataProvider) mContext).getFingerprint());
            jsonObject.put("ReportIndex", reportQuestionDataModel.getReportIndex());
            jsonObject.put("ReportVersion", mReport.getVersion());
            jsonObject.put("QuestionIndex", reportQuestionDataModel.getIndex());
            jsonObject.put("Value", reportElementAnswerModel.getValue());
            jsonObject.put("Comment", reportQuestionDataModel.getComment());
            jsonObject.put("UserId", ((DataProvider) mContext).getCurrentUserId());
            jsonObject.put("UserIndex", ((DataProvider) mContext).getCurrentUserIndex());
            jsonObject.put("CommitDate", commitDate);
            if (location != null) {
                jsonObject.put("Longitude", location.getLongitude());
                jsonObject.put("Latitude", location.getLatitude());
                jsonObject.put("LocationTime", DataUtils.unixToDatetime(mContext, location.getTime()));
                jsonObject.put("CurrentTime", ((DataProvider) mContext).getDeviceDateTime());
            }
            jsonObject.put("CustomData", mDetail);
            jsonObject.put("Guid", guid);
            return jsonObject;
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * Answer object for a whole answer, shaped by question type. Types not handled below that have
     * elements return null.
     */
    private JSONObject reportQuestionJsonData(ReportDataModel.reportQuestionDataModel reportQuestion, ReportAnswerModel reportAnswerModel, String commitDate, String guid, long answerIndex, Location location) {
        String value = "";
        int questionElementIndex = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
        JSONObject jsonObject = new JSONObject();
        try {
            // Multiple choice list: the command keys of elements whose answer is the Integer 1 are
            // joined with commas. Element answers are matched to elements by position, so both
            // lists must keep the same order; answers 1, 0, 1 over keys A, B, C give "A,C".
            if (reportQuestion.getQuestionType() == ReportDataModel.QUESTION_TYPE.MULTIPLE_CHOICE_LIST) {
                String commandKey = "";
                for (int i = 0; i < reportAnswerModel.getReportElementAnswers().size(); ++i) {
                    Object object = reportAnswerModel.getReportElementAnswers().get(i).getValue();
                    if (!(object instanceof Integer) || (Integer) object != 1) continue;
                    if ("".equalsIgnoreCase(commandKey)) {
                        commandKey = reportQuestion.getElements().get(i).getCommandKey();
                        continue;
                    }
                    commandKey = commandKey + ",".concat(reportQuestion.getElements().get(i).getCommandKey());
                }
                jsonObject.put("AnswerIndex", answerIndex);
                jsonObject.put("Fingerprint", ((DataProvider) mContext).getFingerprint());
                jsonObject.put("ReportIndex", reportQuestion.getReportIndex());
                jsonObject.put("ReportVersion", mReport.getVersion());
                jsonObject.put("QuestionIndex", reportQuestion.getIndex());
                jsonObject.put("Value", commandKey);
                jsonObject.put("Comment", reportQuestion.getComment());
                jsonObject.put("UserId", ((DataProvider) mContext).getCurrentUserId());
                jsonObject.put("UserIndex", ((DataProvider) mContext).getCurrentUserIndex());
                jsonObject.put("CommitDate", commitDate);
                if (location != null) {
                    jsonObject.put("Longitude", location.getLongitude());
                    jsonObject.put("Latitude", location.getLatitude());
                    jsonObject.put("LocationTime", DataUtils.unixToDatetime(mContext, location.getTime()));
                    jsonObject.put("CurrentTime", ((DataProvider) mContext).getDeviceDateTime());
                }
                jsonObject.put("CustomData", mDetail);
                jsonObject.put("Guid", guid);
                return jsonObject;
            }
            // Single choice list: Value is the selected command key as text, QuestionElementIndex
            // is always INTEGER_EMPTY, and the comment comes from the answer model. String.valueOf
            // turns a missing selection into the text "null".
            if (reportQuestion.getQuestionType() == ReportDataModel.QUESTION_TYPE.SINGLE_CHOICE_LIST) {
                jsonObject.put("AnswerIndex", answerIndex);
                jsonObject.put("Fingerprint", ((DataProvider) mContext).getFingerprint());
                jsonObject.put("ReportIndex", reportQuestion.getReportIndex());
                jsonObject.put("ReportVersion", mReport.getVersion());
                jsonObject.put("QuestionIndex", reportQuestion.getIndex());
                jsonObject.put("QuestionElementIndex", questionElementIndex);
                jsonObject.put("Value", String.valueOf(reportAnswerModel.getValue()));
                jsonObject.put("Comment", reportAnswerModel.getComment());

                jsonObject.put("UserId", ((DataProvider) mContext).getCurrentUserId());
                jsonObject.put("UserIndex", ((DataProvider) mContext).getCurrentUserIndex());
                jsonObject.put("CommitDate", commitDate);
                if (location != null) {
                    jsonObject.put("Longitude", location.getLongitude());
                    jsonObject.put("Latitude", location.getLatitude());
                    jsonObject.put("LocationTime", DataUtils.unixToDatetime(mContext, location.getTime()));
                    jsonObject.put("CurrentTime", ((DataProvider) mContext).getDeviceDateTime());
                }
                jsonObject.put("CustomData", mDetail);
                jsonObject.put("Guid", guid);
                return jsonObject;
            }
            // Yes/no and single choice send 1 or 0 in Value. QuestionElementIndex is the selected
            // element's index or, when nothing is selected, the last element visited, because the
            // index is recorded before the selection test. With elements 11 and 12 and no
            // selection, the object carries 12 and "0".
            if (reportQuestion.getQuestionType() == ReportDataModel.QUESTION_TYPE.YES_NO_QUESTION
                    || reportQuestion.getQuestionType() == ReportDataModel.QUESTION_TYPE.YES_NO_EMPTY_QUESTION
                    || reportQuestion.getQuestionType() == ReportDataModel.QUESTION_TYPE.SINGLE_CHOICE_QUESTION) {
                Object object;
                // 1 when an element answer is selected, 0 otherwise
                int selected = 0;
                for (int j = 0; j < reportAnswerModel.getReportElementAnswers().size(); ++j) {
                    object = reportAnswerModel.getReportElementAnswers().get(j).getValue();
                    questionElementIndex = reportAnswerModel.getReportElementAnswers().get(j).getQuestionElementIndex();
                    if (!(object instanceof Integer) || (Integer) object != 1) continue;
                    selected = 1;
                    break;
                }
                jsonObject.put("AnswerIndex", answerIndex);
                jsonObject.put("Fingerprint", ((DataProvider) mContext).getFingerprint());
                jsonObject.put("ReportIndex", reportQuestion.getReportIndex());
                jsonObject.put("ReportVersion", mReport.getVersion());
                jsonObject.put("QuestionIndex", reportQuestion.getIndex());
                jsonObject.put("QuestionElementIndex", questionElementIndex);
                jsonObject.put("Value", String.valueOf(selected));
                jsonObject.put("Comment", reportQuestion.getComment());
                jsonObject.put("UserId", ((DataProvider) mContext).getCurrentUserId());
                jsonObject.put("UserIndex", ((DataProvider) mContext).getCurrentUserIndex());
                jsonObject.put("CommitDate", commitDate);
                if (location != null) {
                    jsonObject.put("Longitude", location.getLongitude());
                    jsonObject.put("Latitude", location.getLatitude());
                    jsonObject.put("LocationTime", DataUtils.unixToDatetime(mContext, location.getTime()));
                    jsonObject.put("CurrentTime", ((DataProvider) mContext).getDeviceDateTime());
                }
                jsonObject.put("CustomData", mDetail);
                jsonObject.put("Guid", guid);
                return jsonObject;
            }
            // Questions without elements send the answer value as text, but only when the question
            // model itself holds a value. A barcode answer whose text is empty falls back to the
            // question's value.
            if (reportQuestion.getElements().size() == 0) {
                jsonObject.put("AnswerIndex", answerIndex);
                jsonObject.put("Fingerprint", ((DataProvider) mContext).getFingerprint());
                jsonObject.put("ReportIndex", reportQuestion.getReportIndex());
                jsonObject.put("ReportVersion", mReport.getVersion());
                jsonObject.put("QuestionIndex", reportQuestion.getIndex());

                if (reportQuestion.getValue() != null) {
                    value = String.valueOf(reportAnswerModel.getValue());
                    if (reportQuestion.getQuestionType() == ReportDataModel.QUESTION_TYPE.BARCODE_SCANNER_QUESTION &&
                            (value == null || "".equalsIgnoreCase(value))) {
                        value = String.valueOf(reportQuestion.getValue());
                    }
                    jsonObject.put("Value", value);
                }
                jsonObject.put("Comment", reportQuestion.getComment());
                jsonObject.put("UserId", ((DataProvider) mContext).getCurrentUserId());
                jsonObject.put("UserIndex", ((DataProvider) mContext).getCurrentUserIndex());
                jsonObject.put("CommitDate", commitDate);
                if (location != null) {
                    jsonObject.put("Longitude", location.getLongitude());
                    jsonObject.put("Latitude", location.getLatitude());
                    jsonObject.put("LocationTime", DataUtils.unixToDatetime(mContext, location.getTime()));
                    jsonObject.put("CurrentTime", ((DataProvider) mContext).getDeviceDateTime());
                }
                jsonObject.put("CustomData", mDetail);
                jsonObject.put("Guid", guid);
                return jsonObject;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }

    /**
     * Local save. All answer rows, the report data update and the report cycle update run in one
     * transaction, so a failure in any of them rolls all of them back, and navigation happens only
     * after the commit. The INSERT statement is compiled once and rebound for each row.
     */
    private void saveReport(Location location) {
        try {
            int integerEmpty = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
            int userId = ((DataProvider)mContext).getCurrentUserId();
            // answer index taken from the clock, truncated to int range
            long answerIndex = (int) Calendar.getInstance().getTimeInMillis();
            String insertSql = this.getResources().getString(R.string.INSERT_REPORT_ANSWER);
            DatabaseHelper databaseHelper = DatabaseHelper.self(mContext);
            SQLiteDatabase database = databaseHelper.getWritableDatabase();

            // The statement is closed by try-with-resources after the transaction has ended.
            try (SQLiteStatement statement = database.compileStatement(insertSql)) {
                database.beginTransaction();
                try {
                    // Order inside the transaction: insert the rows, mark the data for this answer
                    // index, update the report cycle, then start the on-demand notification. The
                    // notification runs on its own thread and is not undone by a rollback.
                    this.saveReportData(statement, location, userId, answerIndex);
                    this.commitReportData(database, answerIndex);
                    this.commitReportCycle(database);
                    this.commitOnDemandReport();
                    // Without this call, endTransaction rolls back; an exception above skips it.
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            }
            ((BackStackNavigator) mContext).setBackStackBlocked(false);
            // After a successful commit the back stack is unblocked, and either the post-request
            // button is pressed or the screen goes back. An exception anywhere skips navigation
            // and leaves the form open.
            if (mPostRequest > integerEmpty) {
                DataUtils.buttonClick(mContext, getView(), mPostRequest);
            } else {
                ((BackStackNavigator) mContext).activateBackFragment();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Runs the UPDATE_REPORT_CYCLE statement for this report. The endpoint path calls it outside
     * any transaction.
     */
    private void commitReportCycle(SQLiteDatabase database) {
        String sql = this.getResources().getString(R.string.UPDATE_REPORT_CYCLE);
        database.execSQL(sql, new Object[]{this.mReport.getIndex()});
    }

    /**
     * Runs UPDATE_REPORT_DATA with 1 and the answer index, in that order, as its two parameters.
     */
    private void commitReportData(SQLiteDatabase database, long answerIndex) {
        String sql = this.getResources().getString(R.string.UPDATE_REPORT_DATA);
        database.execSQL(sql, new Object[]{1, answerIndex});
    }

    /**
     * Inserts one or more rows per rendered question card with the compiled statement. Parameters
     * by position: 1 answer index, 2 fingerprint, 3 report index, 4 report version, 5 question
     * index, 6 question element index, 7 value, 8 comment, 9 always null, 10 user id, 11 GMT
     * creation time, 12 and 13 longitude and latitude, 14 detail text, 15 a GUID shared by the
     * whole save.
     */
    private void saveReportData(SQLiteStatement statement, Location location, int userId, long answerIndex) {
        Object elementAnswer;
        ArrayList photos;
        LinearLayout linearLayout = getView().findViewById(R.id.reportContainer);
        int integerEmpty = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
        String fingerprint = ((DataProvider)mContext).getFingerprint();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        // One creation time and one GUID are shared by all rows of this save.
        String createDate = simpleDateFormat.format(System.currentTimeMillis());
        String uuid = UUID.randomUUID().toString();
        // Labelled so that the inner loops of the choice-list and photo branches can move straight
        // on to the next card.
        questions: for (int i = 0; i < linearLayout.getChildCount(); ++i) {
            // Skips any child that is not a card carrying a question model.
            if (!(linearLayout.getChildAt(i) instanceof CardView) ||
                    !(((CardView) linearLayout.getChildAt(i)).getTag() instanceof ReportDataModel.reportQuestionDataModel)) continue;

            CardView cardView;
            ReportDataModel.reportQuestionDataModel reportQuestion = (ReportDataModel.reportQuestionDataModel) ((CardView) (cardView = (CardView) linearLayout.getChildAt(i))).getTag();
            ReportAnswerModel reportAnswer = (ReportAnswerModel) cardView.getTag(R.id.report_answer_tag);
            // Multiple choice list: the command keys of elements answered with Integer 1 are
            // joined by commas, then one row is written with a null element index. Element answers
            // and question elements are matched by position.
            if (reportQuestion.getQuestionType() == ReportDataModel.QUESTION_TYPE.MULTIPLE_CHOICE_LIST) {
                String value = "";
                int j = 0;
                while (true) {
                    if (j < reportAnswer.getReportElementAnswers().size()) {
                        Object elementValue = reportAnswer.getReportElementAnswers().get(j).getValue();
                        if (elementValue instanceof Integer && (Integer) elementValue == 1) {
                            value = "".equalsIgnoreCase(value) ?
                                    reportQuestion.getElements().get(j).getCommandKey() :
                                    value + ",".concat(reportQuestion.getElements().get(j).getCommandKey());
                        }
                        ++j;
                        continue;
                    }
                    // clearBindings resets every parameter to NULL, so anything not bound for this
                    // row, such as the coordinates when there is no location, is stored as NULL
                    // instead of keeping the previous row's value.
                    statement.clearBindings();
                    statement.bindLong(1, answerIndex);
                    statement.bindString(2, fingerprint);
                    statement.bindLong(3, reportQuestion.getReportIndex());
                    // The version is the report's, the same for every row of the save.
                    statement.bindString(4, mReport.getVersion());
                    statement.bindLong(5, reportQuestion.getIndex());
                    statement.bindNull(6);
                    statement.bindString(7, value);
                    statement.bindString(8, reportQuestion.getComment());
                    statement.bindNull(9);
                    statement.bindLong(10, userId);
                    statement.bindString(11, createDate);
                    if (location != null) {
                        statement.bindDouble(12, location.getLongitude());
                        statement.bindDouble(13, location.getLatitude());
                    }
                    statement.bindString(14, mDetail);
                    statement.bindString(15, uuid);
                    statement.execute();
                    continue questions;
                }
            }


            int index;
            // Single choice list: one row whose value is the selected command key as text and
            // whose element index is INTEGER_EMPTY.
            if (reportQuestion.getQuestionType() == ReportDataModel.QUESTION_TYPE.SINGLE_CHOICE_LIST) {
                statement.clearBindings();
                statement.bindLong(1, answerIndex);
                statement.bindString(2, fingerprint);
                statement.bindLong(3, reportQuestion.getReportIndex());
                statement.bindString(4, mReport.getVersion());
                statement.bindLong(5, reportQuestion.getIndex());
                statement.bindLong(6, integerEmpty);
                statement.bindString(7, String.valueOf(reportAnswer.getValue()));
                statement.bindString(8, reportQuestion.getComment());
                statement.bindNull(9);
                statement.bindLong(10, userId);
                statement.bindString(11, createDate);
                if (location != null) {
                    statement.bindDouble(12, location.getLongitude());
                    statement.bindDouble(13, location.getLatitude());
                }
                statement.bindString(14, mDetail);
                statement.bindString(15, uuid);
                statement.execute();
                continue;
            }

            // Yes/no and single choice: one row with value 1 or 0. The element index is that of
            // the selected element, or of the last element answer when none is selected, or
            // INTEGER_EMPTY when there are no element answers.
            if (reportQuestion.getQuestionType() == ReportDataModel.QUESTION_TYPE.YES_NO_QUESTION ||
                    reportQuestion.getQuestionType() == ReportDataModel.QUESTION_TYPE.YES_NO_EMPTY_QUESTION ||
                    reportQuestion.getQuestionType() == ReportDataModel.QUESTION_TYPE.SINGLE_CHOICE_QUESTION) {

                int j = integerEmpty;
                // 1 when an element answer is selected, 0 otherwise
                int selected = 0;
                for (index = 0; index < reportAnswer.getReportElementAnswers().size(); ++index) {
                    Object elementValue = reportAnswer.getReportElementAnswers().get(index).getValue();
                    j = reportAnswer.getReportElementAnswers().get(index).getQuestionElementIndex();
                    if (!(elementValue instanceof Integer) || (Integer) elementValue != 1) continue;
                    selected = 1;
                    break;

                }

                statement.clearBindings();
                statement.bindLong(1, answerIndex);
                statement.bindString(2, fingerprint);
                statement.bindLong(3, reportQuestion.getReportIndex());
                statement.bindString(4, mReport.getVersion());
                statement.bindLong(5, reportQuestion.getIndex());
                statement.bindLong(6, j);
                statement.bindString(7, String.valueOf(selected));
                statement.bindString(8, reportQuestion.getComment());
                statement.bindNull(9);
                statement.bindLong(10, userId);
                statement.bindString(11, createDate);
                if (location != null) {
                    statement.bindDouble(12, location.getLongitude());
                    statement.bindDouble(13, location.getLatitude());
                }
                statement.bindString(14, mDetail);
                statement.bindString(15, uuid);
                statement.execute();
                continue;
            }

            // Photos: one row per image holding the file path, not its content; the endpoint path
            // sends Base64 instead. An answer without an adapter reference writes nothing.
            if (reportQuestion.getQuestionType() == ReportDataModel.QUESTION_TYPE.PHOTO_QUESTION) {
                if (reportAnswer.getValue() != null) {
                    photos = ((RecyclerViewAdapter) ((WeakReference) reportAnswer.getValue()).get()).mValues;
                    index = 0;
                    while (true) {
                        // Reaching the end of the photo list moves on to the next card.
                        if (index >= photos.size()) continue questions;
                        statement.clearBindings();
                        statement.bindLong(1, answerIndex);
                        statement.bindString(2, fingerprint);
                        statement.bindLong(3, reportQuestion.getReportIndex());
                        statement.bindString(4, mReport.getVersion());
                        statement.bindLong(5, reportQuestion.getIndex());
                        statement.bindNull(6);
                        statement.bindString(7, ((RecyclerViewItemDataModel) photos.get(index)).getImageUri());
                        // String.valueOf turns a missing comment into the text "null".
                        statement.bindString(8, String.valueOf(reportAnswer.getComment()));
                        statement.bindNull(9);
                        statement.bindLong(10, userId);
                        statement.bindString(11, createDate);
                        if (location != null) {
                            statement.bindDouble(12, location.getLongitude());
                            statement.bindDouble(13, location.getLatitude());
                        }
                        statement.bindString(14, mDetail);
                        statement.bindString(15, uuid);
                        statement.execute();
                        ++index;
                    }
                }
                continue;
            }

            // Questions with no element answers: one row, with the value left NULL when the answer
            // has none.
            if (reportAnswer.getReportElementAnswers().size() == 0) {
                statement.clearBindings();
                statement.bindLong(1, answerIndex);
                statement.bindString(2, fingerprint);
                statement.bindLong(3, reportQuestion.getReportIndex());
                statement.bindString(4, mReport.getVersion());
                statement.bindLong(5, reportQuestion.getIndex());
                statement.bindNull(6);
                if (reportAnswer.getValue() != null) {
                    statement.bindString(7, String.valueOf(reportAnswer.getValue()));
                }
                statement.bindString(8, String.valueOf(reportAnswer.getComment()));
                statement.bindNull(9);
                statement.bindLong(10, userId);
                statement.bindString(11, createDate);
                if (location != null) {
                    statement.bindDouble(12, location.getLongitude());
                    statement.bindDouble(13, location.getLatitude());
                }
                statement.bindString(14, mDetail);
                statement.bindString(15, uuid);
                statement.execute();
                continue;
            }

            // Otherwise one row per element answer, each with its own element index and value and
            // the question's comment.
            if (reportAnswer.getReportElementAnswers().size() > 0) {
                for (index = 0; index < reportAnswer.getReportElementAnswers().size(); ++index) {
                    elementAnswer = reportAnswer.getReportElementAnswers().get(index);
                    statement.clearBindings();
                    statement.bindLong(1, answerIndex);
                    statement.bindString(2, fingerprint);
                    statement.bindLong(3, reportQuestion.getReportIndex());
                    statement.bindString(4, mReport.getVersion());
                    statement.bindLong(5, reportQuestion.getIndex());
                    statement.bindLong(6, ((ReportAnswerModel.reportElementAnswerModel) elementAnswer).getQuestionElementIndex());
                    if (((ReportAnswerModel.reportElementAnswerModel) elementAnswer).getValue() != null) {
                        statement.bindString(7, String.valueOf(((ReportAnswerModel.reportElementAnswerModel) elementAnswer).getValue()));
                    }
                    statement.bindString(8, reportQuestion.getComment());
                    statement.bindNull(9);
                    statement.bindLong(10, userId);
                    statement.bindString(11, createDate);
                    if (location != null) {
                        statement.bindDouble(12, location.getLongitude());
                        statement.bindDouble(13, location.getLatitude());
                    }
                    statement.bindString(14, mDetail);
                    statement.bindString(15, uuid);
                    statement.execute();
                }
            }
        }
    }

    /**
     * Validates the cards from top to bottom and stops at the first invalid one, which is
     * highlighted and scrolled into view. Returns true only when every card passed, and an
     * exception counts as a failure. Cards without a question tag pass through validateQuestion
     * and are judged there.
     */
    private boolean saveReport() {
        try {
            DataUtils.hideSoftKeyboard(mContext, getView());
            boolean valid = true;
            LinearLayout container = getView().findViewById(R.id.reportContainer);
            for (int j = 0; j < container.getChildCount(); j++)
                if (container.getChildAt(j) instanceof CardView) {
                    if (!validateQuestion((CardView) container.getChildAt(j))) {
                        valid = false;
                        markQuestion((CardView) container.getChildAt(j), true);
                        break;
                    }
                }
            if (valid)
                return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Highlights a card when isComment is true, or restores its white background otherwise.
     * Highlighting also scrolls the report so the card's top, less its top margin passed through
     * dpToPx, is at the top of the ScrollView. The scroll is posted to the main thread queue
     * instead of running inline.
     */
    private void markQuestion(CardView questionView, boolean isComment) {
        try {
            if (isComment)
                questionView.setCardBackgroundColor(Color.parseColor("#FF8A65"));
            else
                questionView.setCardBackgroundColor(Color.WHITE);

            if (isComment) {
                Handler handler = new Handler();
                handler.post(() -> {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) questionView.getLayoutParams();
                    int offSet = (int) questionView.getY() - BindUtils.dpToPx(mContext, params.topMargin);
                    ((ScrollView) getView().findViewById(R.id.reportScrollView)).scrollTo(0, offSet);
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Checks one card against its question's rules in this order: a required comment must be
     * present; a non-label question with element answers is valid exactly when some element answer
     * is a non-zero Integer, and the remaining checks are skipped; text answers must respect
     * MinValue and MaxValue as length bounds; photo questions need at least one photo when
     * required and at least MinValue photos; finally, a required question needs a non-null answer
     * value. Cards lacking either tag, and any exception, give false.
     */
    private boolean validateQuestion(CardView questionView) {
        try {
            Object questionDataModelObject = questionView.getTag();
            if (questionDataModelObject instanceof ReportDataModel.reportQuestionDataModel) {
                ReportDataModel.reportQuestionDataModel questionDataModel = (ReportDataModel.reportQuestionDataModel)questionDataModelObject;
                Object questionAnswerObject = questionView.getTag(R.id.report_answer_tag);
                if (questionAnswerObject instanceof ReportAnswerModel) {
                    ReportAnswerModel questionAnswer = (ReportAnswerModel) questionAnswerObject;
                    if (questionDataModel.getCommentRequired()) {
                        String comment = String.valueOf(questionAnswer.getComment());
                        if (comment == null || comment.isEmpty())
                            return false;
                    }
                    if (questionDataModel.getQuestionType() != ReportDataModel.QUESTION_TYPE.LABEL_QUESTION) {
                        if (questionAnswer.getReportElementAnswers().size() > 0) {
                            for (int j = 0; j < questionAnswer.getReportElementAnswers().size(); j++) {
                                ReportAnswerModel.reportElementAnswerModel elementAnswer = (ReportAnswerModel.reportElementAnswerModel)questionAnswer.getReportElementAnswers().get(j);
                                Object value = elementAnswer.getValue();
                                if (value != null) {
                                    if (value instanceof Integer) {
                                        if ((Integer)value != 0)
                                            return true;
                                    }
                                }
                            }
                            // nie zaznaczono opcji w elementach odpowiedzi
                            return false;
                        }
                    }

                    // Length bounds for text: with MinValue "3" the text "ab" fails, and an empty
                    // bound string turns off that side. A non-numeric bound throws, and the card
                    // counts as invalid.
                    if (questionDataModel.getQuestionType() == ReportDataModel.QUESTION_TYPE.TEXT_QUESTION) {
                        if (!"".equalsIgnoreCase(questionDataModel.getMinValue())) {
                            int minLength = Integer.parseInt(questionDataModel.getMinValue());
                            if (questionAnswer.getValue() instanceof  String) {
                                if (String.valueOf(questionAnswer.getValue()).length() < minLength)
                                    return false;
                            }
                        }
                        if (!"".equalsIgnoreCase(questionDataModel.getMaxValue())) {
                            int maxLength = Integer.valueOf(questionDataModel.getMaxValue());
                            if (questionAnswer.getValue() instanceof  String) {
                                if (String.valueOf(questionAnswer.getValue()).length() > maxLength)
                                    return false;
                            }
                        }
                    }

                    // Photo count: with MinValue "2" and one photo the card fails even when it is
                    // not required. An unparsable MinValue counts as 0.
                    if (questionDataModel.getQuestionType() == ReportDataModel.QUESTION_TYPE.PHOTO_QUESTION) {
                        int minValue = NumberUtils.toInt(questionDataModel.getMinValue(), 0);
                        Object object = questionAnswer.getValue();
                        if (object instanceof WeakReference) {
                            RecyclerViewAdapter adapter = (RecyclerViewAdapter) ((WeakReference) object).get();
                            if (adapter.mValues.size() == 0) {
                                // nie wgrano zadnego zdjecia i pytanie jest wymagane
                                if (questionDataModel.getRequired()) {
                                    return false;
                                }
                            }
                            if (adapter.mValues.size() < minValue) {
                                // nie wgrano wymaganej ilości zdjęć
                                return false;
                            }
                        }
                    }

                    if (questionDataModel.getRequired()) {
                        if (questionAnswer.getValue() != null)
                            return true;
                        else
                            return false;
                    } else
                        return true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (permissions.length == 0 || grantResults.length == 0)
            return;
        if (requestCode == REQUEST_CAMERA && permissions[0].equals(Manifest.permission.CAMERA))
            if (grantResults[0] == PERMISSION_GRANTED)
                requestCameraPhoto();
        if (requestCode == REQUEST_GALLERY && permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            if (grantResults[0] == PERMISSION_GRANTED)
                requestGalleryPhoto();
        // Location granted: the same choice of save path as the save button, with validation
        // already done before the permission request.
        if (requestCode == REQUEST_LOCATION && permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION))
            if (grantResults[0] == PERMISSION_GRANTED) {
                Location currentLocation = DataUtils.getCurrentLocation(mContext);
                if (!mReport.getAttribute().isEmpty()) {
                    saveReport(currentLocation, mReport.getAttribute(), null);
                } else if (mMenuRaport) {
                    saveReport(currentLocation, null, null);
                } else {
                    saveReport(currentLocation);
                }
            }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent imageReturnedIntent) {
        try {
            // zdjecie z aparatu
            if (requestCode == REQUEST_IMAGE_CAPTURE) {
                // The captured file is compressed, the compressed file is copied into a fresh
                // application temporary file with the same extension, that file is added to the
                // list, and the compressed temporary file is deleted. A cancelled capture deletes
                // the empty target file.
                if (resultCode == RESULT_OK && mFile != null) {
                    File image = new Compressor(mContext).compressToFile(mFile);
                    String extension = FilenameUtils.getExtension(mFile.getName());
                    mFile = DataUtils.createApplicationTemporaryFile(mContext, extension);
                    FileUtils.copyFile(image, mFile);
                    addPhoto(mFile.getName(), mFile.getPath(), photoMode.CAMERA);
                    image.delete();
                } else if (resultCode == RESULT_CANCELED && mFile != null) {
                    mFile.delete();
                }
            }

            // plik zapisany przez edytor obrazu
            if (requestCode == REQUEST_CROPPER_CAPTURE) {
                if (resultCode == RESULT_OK && imageReturnedIntent != null) {
                    // The editor reports its output path in the savedPath extra. The file is
                    // copied into a new temporary file; anything but a PDF is then overwritten by
                    // a compressed copy, while a PDF stays as delivered. GALLERY mode is used, so
                    // no burst retake follows.
                    String savedPath = imageReturnedIntent.getStringExtra("savedPath");
                    File file = new File(savedPath);
                    String extension = FilenameUtils.getExtension(file.getName());
                    mFile = DataUtils.createApplicationTemporaryFile(mContext, extension);
                    if (file.exists() && mFile != null) {
                        FileUtils.copyFile(file, mFile);
                        if (!extension.equalsIgnoreCase("pdf")) {
                            File image = new Compressor(mContext).compressToFile(file);
                            FileUtils.copyFile(image, mFile);
                            image.delete();
                        }
                        addPhoto(mFile.getName(), mFile.getPath(), photoMode.GALLERY);
                    }
                }
            }

            // skaner kodow kreskowych
            if (requestCode == REQUEST_BARCODE_SCANNER) {
                // The scanner text is written into the remembered field and an Enter press is
                // simulated, so endpointKeyListiner processes it exactly like typed input.
                String result = DataUtils.parseZXingResponse(resultCode, imageReturnedIntent);
                if (result != null && !result.isEmpty()) {
                    EditText editText = mEditText.get();
                    editText.setText(result);
                    editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 0, 0, KeyEvent.KEYCODE_ENTER, 0));
                }
            }

            // zdjecie z galerii
            if (requestCode == REQUEST_IMAGE_GALLERY) {
                // The picked content is copied through the content resolver into a new jpg
                // temporary file, compressed in place and added to the list.
                if (resultCode == RESULT_OK && imageReturnedIntent != null && imageReturnedIntent.getData() != null) {
                    try (InputStream inputStream = mContext.getContentResolver().openInputStream(imageReturnedIntent.getData())) {
                        File file = DataUtils.createApplicationTemporaryFile(mContext, "jpg");
                        if (inputStream != null && file != null) {
                            FileUtils.copyInputStreamToFile(inputStream, file);
                            File image = new Compressor(mContext).compressToFile(file);
                            FileUtils.copyFile(image, file);
                            addPhoto(file.getName(), file.getPath(), photoMode.GALLERY);
                            image.delete();
                        }
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Adds a new image to the list behind the photo button pressed last. The button's tag must be
     * that RecyclerView, and the card is two parents above the list. After the image is added, the
     * question references the adapter, an optional watermark is burned into the file, the list is
     * resized, and burst mode may reopen the camera.
     */
    private  void addPhoto(String filename, String uri, photoMode mode) {
        try {
            if (!(mView.get().getTag() instanceof RecyclerView))
                return;

            RecyclerView recyclerView = (RecyclerView) mView.get().getTag();
            CardView questionView = (CardView) recyclerView.getParent().getParent();
            // Clears a highlight left over from a failed validation.
            markQuestion(questionView, false);

            // The item tag is the millisecond time and the title its local date-time text, both
            // taken from one Calendar.
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String tag = sdf.format(calendar.getTime());
            RecyclerViewItemDataModel model = new RecyclerViewItemDataModel(mContext);
            model.setTag(calendar.getTimeInMillis());
            model.setTitle(tag);
            model.setFileName(filename);
            model.setImageUri(uri);
            RecyclerViewAdapter adapter = (RecyclerViewAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                ArrayList<RecyclerViewItemDataModel> values = adapter.mValues;
                values.add(model);
                adapter.notifyDataSetChanged();
                recyclerView.scrollToPosition(values.size()-1);
            }

            if (recyclerView.getTag() instanceof ReportDataModel.reportQuestionDataModel) {
                ReportDataModel.reportQuestionDataModel question = (ReportDataModel.reportQuestionDataModel) recyclerView.getTag();
                // The question's value becomes a WeakReference to the adapter, the same form
                // preparePhotoQuestion stores in the answer.
                question.setValue(new WeakReference<>(adapter));

                String watermark = question.getWatermark();
                // A non-empty watermark is drawn in red at the top-left corner, and the file is
                // rewritten as JPEG at quality 100, replacing its previous bytes.
                if (!"".equalsIgnoreCase(watermark)) {
                    // dodaj watermark
                    File imgFile = new  File(uri);
                    Uri imgUri = Uri.fromFile(imgFile);
                    // The file is decoded through MediaStore from a file URI to feed the watermark
                    // builder.
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), imgUri);
                    WatermarkText watermarkText = new WatermarkText(watermark).setPositionX(0.0).setPositionY(0.0).setTextColor(Color.RED).setTextAlpha(250).setTextSize(15);
                    Bitmap bitmap_out = WatermarkBuilder.create(mContext, bitmap).loadWatermarkText(watermarkText).getWatermark().getOutputImage();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    bitmap_out.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    byte[] bitmapdata = bos.toByteArray();
                    FileOutputStream fos = new FileOutputStream(imgFile);
                    fos.write(bitmapdata);
                    fos.flush();
                    fos.close();
                }
            }

            // The list sits inside the report's ScrollView with nested scrolling off, so its
            // height is set explicitly to one 60 dp row per photo.
            recyclerViewSize(recyclerView);

            // w trybie seryjnym kolejne zdjecie, dopoki nie ma minimalnej liczby
            boolean photoQuestion = false;
            ReportDataModel.reportQuestionDataModel question = (ReportDataModel.reportQuestionDataModel) recyclerView.getTag();
            // Burst mode: while the list holds fewer photos than MinValue, the camera reopens
            // after the scroll. With MinValue 3, the first and second photos each reopen it and
            // the third does not; gallery picks never trigger it.
            if (!"".equalsIgnoreCase(question.getMinValue()) && adapter != null) {
                int minValue = Integer.parseInt(question.getMinValue());
                if (question.getBurstMode()) {
                    if (adapter.getItemCount() < minValue)
                        photoQuestion = true;
                }
            }
            boolean finalPhotoQuestion = photoQuestion;
            Handler handler = new Handler();
            // Posted to the main thread queue, so the scroll and any burst-mode camera launch
            // happen after this method has returned.
            handler.post(() -> {
                int offSet = (int) ((CardView) recyclerView.getParent().getParent()).getY();
                ((ScrollView) getView().findViewById(R.id.reportScrollView)).scrollTo(0, offSet);
                if (finalPhotoQuestion) {
                    if (mode == photoMode.CAMERA)
                        requestCameraPhoto();
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Origin of a photo. Only CAMERA lets burst mode relaunch the camera.
     */
    private enum photoMode { CAMERA, GALLERY }

    /**
     * Removes every card. Passing true leaves the container hidden, as configuration() does before
     * a new report is chosen; passing false leaves it visible and empty, ready to be rendered
     * again.
     */
    public void clearContent(boolean isLayoutVisible) {
        try {
            if (getView() != null) {
                LinearLayout container = getView().findViewById(R.id.reportContainer);
                container.setVisibility(View.GONE);
                container.removeAllViewsInLayout();
                container.setVisibility(isLayoutVisible ? View.GONE : View.VISIBLE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Adds cards for the report's questions in list order and stops where the rest depends on user
     * input. Positions before startId are skipped when startId is above INTEGER_EMPTY. Alternative
     * and child questions are left out unless they are the start question and the matching start
     * flag is set. Rendering stops after a switch question that has a follow-up index and after a
     * barcode question, and the first empty text or barcode field gets focus.
     */
    private void renderReportQuestions(int startId, LinearLayout linearLayout, ReportDataModel report, boolean startAlternative, boolean startChild) {
        try {
            int integerEmpty = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
            for (int i = 0; i < report.getQuestions().size(); i++) {
                ReportDataModel.reportQuestionDataModel question = report.getQuestions().get(i);
                // przy wznowieniu pomijamy pytania przed pytaniem startowym
                if ((startId > integerEmpty) && (i < startId))
                    continue;
                // startAlternative lets a branch jump render its target even though it is marked
                // alternative; startChild does the same for child questions.
                boolean alternative = question.getAlternative();
                if (startAlternative && (i == startId))
                    alternative = false;
                boolean child = question.getChildQuestion();
                if (startChild && (i == startId))
                    child = false;
                // czy pytanie alternatywne i czy pytanie podrzedne
                if ((question.getQuestionType().ordinal() > 0) && !alternative && !child) {
                    // The enum constant with ordinal 0 is never rendered. Each card is built in
                    // layers: the card with its answer model, the inner layout, the title, the
                    // divider, and then the type-specific content.
                    CardView questionView = prepareReportCard(linearLayout, question);
                    ConstraintLayout containerView = prepareReportCardLayout(questionView, question);
                    TextView toolbarView = prepareQuestionToolbar(containerView, question);
                    View dividerView = prepareQuestionToolbarDivider(toolbarView, containerView);
                    int refId = prepareQuestionContent(dividerView, containerView, question);
                    // A result above INTEGER_EMPTY comes only from switch questions whose elements
                    // name a follow-up, and the later questions then wait until a switch is
                    // changed.
                    if (refId > integerEmpty)
                        return;
                    else {
                        if ((question.getQuestionType() == ReportDataModel.QUESTION_TYPE.BARCODE_SCANNER_QUESTION) ||
                                (question.getQuestionType() == ReportDataModel.QUESTION_TYPE.TEXT_QUESTION))
                            for (int viewId = 0; viewId < containerView.getChildCount(); viewId++)
                                if (containerView.getChildAt(viewId) instanceof EditText) {
                                    EditText editText = (EditText) containerView.getChildAt(viewId);
                                    // The focus request is delayed by 100 ms and mHasFocus is set
                                    // right away, so only the first empty field of a pass is
                                    // focused.
                                    if (("".equalsIgnoreCase(editText.getText().toString()) && ! mHasFocus)) {
                                        Handler handler = new Handler(Looper.getMainLooper());
                                        handler.postDelayed(() -> {
                                            ((AppCompatActivity) mContext).runOnUiThread(() -> {
                                                try {
                                                    editText.requestFocus();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            });
                                        }, 100);
                                        mHasFocus = true;
                                    }
                                }
                        // Questions after a barcode question are drawn only when the scan's
                        // endpoint reply arrives; performEndpointRequest renders from the
                        // following position.
                        if (question.getQuestionType() == ReportDataModel.QUESTION_TYPE.BARCODE_SCANNER_QUESTION)
                            return;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the answer widgets for a question type. Only the switch family returns something
     * other than INTEGER_EMPTY: the largest next-question index among its elements. Single check
     * lists share the dialog builder of single choice lists, edit questions share the text
     * builder, and the three date and time types share the picker builder.
     */
    private int prepareQuestionContent(View anchorView, ConstraintLayout container, ReportDataModel.reportQuestionDataModel question) {
        int result = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
        switch (question.getQuestionType()) {
            case TEXT_QUESTION:
                prepareTextQuestion(anchorView, container, question);
                break;
            case INTEGER_QUESTION:
                prepareIntegerQuestion(anchorView, container, question);
                break;
            case SINGLE_CHOICE_LIST:
                prepareSingleChoiceQuestion(anchorView, container, question);
                break;
            case SINGLE_CHECK_LIST_QUESTION:
                prepareSingleChoiceQuestion(anchorView, container, question);
                break;
            case MULTIPLE_CHOICE_LIST:
            case SINGLE_CHOICE_QUESTION:
            case MULTIPLE_CHOICE_QUESTION:
            case YES_NO_QUESTION:
            case YES_NO_EMPTY_QUESTION:
                result = prepareSwitchQuestion(anchorView, container, question);
                break;
            case SIGNATURE_QUESTION:
                prepareSignatureQuestion(anchorView, container, question);
                break;
            case BARCODE_SCANNER_QUESTION:
                prepareBarcodeQuestion(anchorView, container, question);
                break;
            case PHOTO_QUESTION:
                preparePhotoQuestion(anchorView, container, question);
                break;
            case FLOAT_QUESTION:
                prepareFloatQuestion(anchorView, container, question);
                break;
            case LABEL_QUESTION:
                prepareLabelQuestion(anchorView, container, question);
                break;
            case DATETIME_QUESTION:
            case TIME_QUESTION:
            case DATE_QUESTION:
                prepareDateTimeQuestion(anchorView, container, question);
                break;
            case EDIT_QUESTION:
                prepareTextQuestion(anchorView, container, question);
                break;
            case CURRENT_LOCATION_QUESTION:
                prepareCurrentLocationQuestion(anchorView, container, question);
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Reads the current location once, while the card is built. The card shows longitude and
     * latitude with eight decimals, a button opens a geo URI, and the answer becomes an XML
     * document with the coordinates and times. Longitude 10.5 and latitude 20.25 show as
     * "10.50000000" above "20.25000000" and open
     * "geo:20.25000000,10.50000000?q=20.25000000,10.50000000(label)", latitude first.
     */
    private void prepareCurrentLocationQuestion(View anchorView, ConstraintLayout container, ReportDataModel.reportQuestionDataModel question) {
        ConstraintLayout.LayoutParams buttonParams = new ConstraintLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.leftMargin = BindUtils.dpToPx(mContext, 0);
        buttonParams.topMargin = BindUtils.dpToPx(mContext, 12);
        buttonParams.rightMargin = BindUtils.dpToPx(mContext, 20);
        buttonParams.bottomMargin = BindUtils.dpToPx(mContext, 0);
        buttonParams.rightToRight = container.getId();
        buttonParams.topToBottom = anchorView.getId();
        buttonParams.bottomToBottom = container.getId();

        int systemDictionaryId = mContext.getResources().getInteger(R.integer.SYSTEM_DICTIONARY);
        int currentLanguage = ((DataProvider) mContext).getCurrentLanguage();
        DictionaryTextProvider textProvider = new DictionaryTextProvider(mContext);
        // Button caption from the system dictionary; it is also used as the label inside the geo
        // URI.
        String elementText = textProvider.text(systemDictionaryId, currentLanguage, -813, null);
        // skonstruuj pozycje
        Button button = new Button(mContext);
        button.setId(ViewCompat.generateViewId());
        button.setLayoutParams(buttonParams);
        button.setText(elementText);

        ConstraintLayout.LayoutParams textParams = new ConstraintLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.leftMargin = BindUtils.dpToPx(mContext, 20);
        textParams.topMargin = BindUtils.dpToPx(mContext, 12);
        textParams.rightMargin = BindUtils.dpToPx(mContext, 20);
        textParams.bottomMargin = BindUtils.dpToPx(mContext, 0);
        textParams.leftToLeft = container.getId();
        textParams.rightToLeft = button.getId();
        textParams.topToBottom = anchorView.getId();
        textParams.bottomToBottom = container.getId();

        TextView resultView = new TextView(mContext);
        resultView.setId(ViewCompat.generateViewId());
        resultView.setTag(question);
        resultView.setLayoutParams(textParams);
        resultView.setGravity(Gravity.TOP);

        CardView questionView = (CardView) container.getParent();
        ReportAnswerModel reportAnswerModel = (ReportAnswerModel) questionView.getTag(R.id.report_answer_tag);

        if (Build.VERSION.SDK_INT >= 23)
            resultView.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Medium);
        else
            resultView.setTextAppearance(mContext, android.R.style.TextAppearance_DeviceDefault_Medium);

        Location currentLocation = DataUtils.getCurrentLocation(mContext);
        // Locale.ENGLISH makes the decimal separator a dot whatever the device locale.
        resultView.setText(String.format(Locale.ENGLISH, "%.8f\n%.8f", currentLocation.getLongitude(), currentLocation.getLatitude()));

        String mapUri = String.format(Locale.ENGLISH, "geo:%.8f,%.8f?q=%.8f,%.8f(%s)", currentLocation.getLatitude(), currentLocation.getLongitude(), currentLocation.getLatitude(), currentLocation.getLongitude(), button.getText());
        button.setOnClickListener(view -> { DataUtils.launchUri(mContext, mapUri); });

        // XML form of the location: a root element holding one location element with longitude,
        // latitude, location time, device time, and Location.toString as the comment. It is stored
        // in both the question and the answer.
        try {
            StringWriter sw = new StringWriter();
            XmlSerializer xmlSerializer = Xml.newSerializer();
            xmlSerializer.setOutput(sw);
            xmlSerializer.startDocument(null, true);
            xmlSerializer.startTag(null, "root");
            xmlSerializer.startTag(null, "location");
            xmlSerializer.attribute(null, "longitude", String.valueOf(currentLocation.getLongitude()));
            xmlSerializer.attribute(null, "latitude", String.valueOf(currentLocation.getLatitude()));
            xmlSerializer.attribute(null, "locationTime", DataUtils.unixToDatetime(mContext, currentLocation.getTime()));
            xmlSerializer.attribute(null, "currentTime", ((DataProvider) mContext).getDeviceDateTime());
            xmlSerializer.attribute(null, "comment", currentLocation.toString());
            xmlSerializer.endTag(null, "location");
            xmlSerializer.endTag(null, "root");
            xmlSerializer.endDocument();
            xmlSerializer.flush();
            String xmlResult = sw.toString();

            question.setValue(xmlResult);
            reportAnswerModel.setValue(xmlResult);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        container.addView(resultView);
        container.addView(button);
    }

    /**
     * Signature pad whose drawing becomes the answer. Finishing a stroke compresses the bitmap to
     * JPEG at quality 100 and stores it Base64-encoded without line breaks in both answer and
     * question. Clearing the pad sets both to null, so a required signature fails validation.
     */
    private void prepareSignatureQuestion(View questionSubText, ConstraintLayout l, ReportDataModel.reportQuestionDataModel modelData) {
        final SignaturePad signature = new SignaturePad(mContext, null);

        signature.setId(ViewCompat.generateViewId());
        signature.setTag(modelData);
        signature.setFocusable(!modelData.getReadOnly());
        signature.setFocusableInTouchMode(!modelData.getReadOnly());
        signature.setPenColor(mContext.getResources().getColor(R.color.colorAccent));
        signature.setMinimumHeight(200);
        // Equal minimum and maximum stroke widths give a line of constant thickness.
        signature.setMinWidth(1.0f);
        signature.setMaxWidth(1.0f);
        signature.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {
            }

            @Override
            public void onSigned() {
                if (signature.getTag() instanceof ReportDataModel.reportQuestionDataModel) {
                    try {
                        // The pad sits in the card's ConstraintLayout, so the card is two parents
                        // up.
                        CardView cw = (CardView) signature.getParent().getParent();
                        ReportAnswerModel a = (ReportAnswerModel) cw.getTag(R.id.report_answer_tag);
                        ReportDataModel.reportQuestionDataModel tag = (ReportDataModel.reportQuestionDataModel) signature.getTag();
                        a.setQuesttionIndex(tag.getIndex());
                        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                            Bitmap b = signature.getSignatureBitmap();
                            b.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                            String b64Signature = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
                            a.setValue(b64Signature);
                            tag.setValue(b64Signature);
                            markQuestion(cw, false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onClear() {
                if (signature.getTag() instanceof ReportDataModel.reportQuestionDataModel) {
                    try {
                        CardView cw = (CardView) signature.getParent().getParent();
                        ReportAnswerModel a = (ReportAnswerModel) cw.getTag(R.id.report_answer_tag);
                        ReportDataModel.reportQuestionDataModel tag = (ReportDataModel.reportQuestionDataModel) signature.getTag();
                        a.setQuesttionIndex(tag.getIndex());
                        a.setValue(null);
                        tag.setValue(null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        ConstraintLayout.LayoutParams lpts = new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        lpts.leftMargin = BindUtils.dpToPx(mContext, 20);
        lpts.topMargin = BindUtils.dpToPx(mContext, 12);
        lpts.rightMargin = BindUtils.dpToPx(mContext, 20);
        lpts.bottomMargin = BindUtils.dpToPx(mContext, 0);
        lpts.leftToLeft = l.getId();
        lpts.rightToRight = l.getId();
        lpts.topToBottom = questionSubText.getId();
        lpts.bottomToBottom = l.getId();
        signature.setLayoutParams(lpts);
        l.addView(signature);
    }

    /**
     * Date, time and date-time questions use a field that cannot be typed in and opens pickers on
     * focus. DATE uses the date picker alone with "yyyy-MM-dd", TIME uses the time picker alone
     * with "HH:mm", and DATETIME chains the date picker into the time picker with "yyyy-MM-dd
     * HH:mm". A chosen value goes into the field, the answer and the question.
     */
    private void prepareDateTimeQuestion(View questionSubText, ConstraintLayout l, ReportDataModel.reportQuestionDataModel modelData) {

        EditText questionValueEditText = new EditText(mContext);

        questionValueEditText.setId(ViewCompat.generateViewId());
        questionValueEditText.setTag(modelData);
        // TYPE_NULL keeps the soft keyboard from opening for this field.
        questionValueEditText.setInputType(InputType.TYPE_NULL);
        questionValueEditText.setFocusable(!modelData.getReadOnly());
        questionValueEditText.setFocusableInTouchMode(!modelData.getReadOnly());


        ConstraintLayout.LayoutParams lpts = new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        lpts.leftMargin = BindUtils.dpToPx(mContext, 20);
        lpts.topMargin = BindUtils.dpToPx(mContext, 12);
        lpts.rightMargin = BindUtils.dpToPx(mContext, 20);
        lpts.bottomMargin = BindUtils.dpToPx(mContext, 0);
        lpts.leftToLeft = l.getId();
        lpts.rightToRight = l.getId();
        lpts.topToBottom = questionSubText.getId();
        lpts.bottomToBottom = l.getId();
        questionValueEditText.setLayoutParams(lpts);
        l.addView(questionValueEditText);

        CardView q = ((CardView)l.getParent());
        ReportAnswerModel reportAnswerData = (ReportAnswerModel)q.getTag(R.id.report_answer_tag);
        // Shared by both pickers: the date picker writes the day into it, and the time picker then
        // adds hours and minutes to that same day.
        final Calendar startDate = Calendar.getInstance();

        int year = startDate.get(Calendar.YEAR);
        int month = startDate.get(Calendar.MONTH);
        int day = startDate.get(Calendar.DAY_OF_MONTH);
        int hour = startDate.get(Calendar.HOUR_OF_DAY);
        int minute = startDate.get(Calendar.MINUTE);

        TimePickerDialog timePickerDialog = new TimePickerDialog(mContext, (view, hourOfDay, minute1) -> {
            startDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
            startDate.set(Calendar.MINUTE, minute1);

            // Format by question type; a TIME answer looks like 14:30.
            String format1 = modelData.getQuestionType() == ReportDataModel.QUESTION_TYPE.TIME_QUESTION ? "HH:mm" : "yyyy-MM-dd HH:mm";
            format1 = modelData.getQuestionType() == ReportDataModel.QUESTION_TYPE.DATE_QUESTION ? "yyyy-MM-dd" : format1;
            SimpleDateFormat format = new SimpleDateFormat(format1);
            questionValueEditText.setText(format.format(startDate.getTimeInMillis()));
            markQuestion(q, false);
            reportAnswerData.setValue(format.format(startDate.getTimeInMillis()));
            modelData.setValue(format.format(startDate.getTimeInMillis()));


        }, hour, minute, true);


        // For DATETIME questions the chosen date is not stored yet; the time picker opens, and its
        // callback stores the combined value.
        DatePickerDialog datePickerDialog = new DatePickerDialog(mContext, (view, year1, month1, dayOfMonth) -> {
            startDate.set(year1, month1, dayOfMonth);
            if (modelData.getQuestionType() == ReportDataModel.QUESTION_TYPE.DATE_QUESTION) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                questionValueEditText.setText(format.format(startDate.getTimeInMillis()));
                markQuestion(q, false);
                reportAnswerData.setValue(format.format(startDate.getTimeInMillis()));
                modelData.setValue(format.format(startDate.getTimeInMillis()));
            } else {
                timePickerDialog.show();
            }

        }, year, month, day);

        if (modelData.getQuestionType() == ReportDataModel.QUESTION_TYPE.TIME_QUESTION) {
            // Focus opens the picker preset to the current time or date. Focus is first handed to
            // the container, so the field loses it again and the next tap triggers this listener
            // once more.
            questionValueEditText.setOnFocusChangeListener((view, b) -> {
                if (b) {
                    getView().findViewById(R.id.reportContainer).requestFocus();
                    Calendar c = Calendar.getInstance();
                    timePickerDialog.updateTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
                    timePickerDialog.show();
                }
            });
        } else {
            questionValueEditText.setOnFocusChangeListener((view, b) -> {
                if (b) {
                    getView().findViewById(R.id.reportContainer).requestFocus();
                    Calendar c = Calendar.getInstance();
                    datePickerDialog.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
                    datePickerDialog.show();
                }
            });
        }
        // A default value is parsed with the format of the question type and stored. If parsing
        // fails, the raw default text stays in the field but no answer is set. Without a default,
        // the field shows the question's current value.
        if (modelData.getDefaultValue() != null) {
            try {
                questionValueEditText.setText(String.valueOf(modelData.getDefaultValue()));
                String format1 = modelData.getQuestionType() == ReportDataModel.QUESTION_TYPE.TIME_QUESTION ? "HH:mm" : "yyyy-MM-dd HH:mm";
                format1 = modelData.getQuestionType() == ReportDataModel.QUESTION_TYPE.DATE_QUESTION ? "yyyy-MM-dd" : format1;
                SimpleDateFormat format = new SimpleDateFormat(format1, Locale.getDefault());
                Date date = format.parse(String.valueOf(modelData.getDefaultValue()));
                startDate.setTime(date);
                questionValueEditText.setText(format.format(startDate.getTimeInMillis()));
                reportAnswerData.setValue(format.format(startDate.getTimeInMillis()));
                modelData.setValue(format.format(startDate.getTimeInMillis()));

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (modelData.getValue() == null) {
                questionValueEditText.setText(null);
            } else {
                questionValueEditText.setText((String) modelData.getValue());
            }

        }
    }

    /**
     * Read-only question: label entries from the complex content are stacked under the title,
     * followed by a text built from the elements' dictionary texts, one per line, or by HTML from
     * the default value when the question has an attribute. That text becomes the value of both
     * question and answer, so label cards count as answered.
     */
    private void prepareLabelQuestion(View questionSubText, ConstraintLayout l, ReportDataModel.reportQuestionDataModel modelData) {
        int SYSTEM_DICT_LANG = ((DataProvider) mContext).getCurrentLanguage();
        View last = null;
        JSONArray complexContent = modelData.getComplexContent();
        for (int i = 0; i < complexContent.length(); i++) {
            try {
                JSONObject property = complexContent.getJSONObject(i);

                String className = (String)JSONUtils.get(property, "class");
                //ignore items which are not labels
                if (StringUtils.containsIgnoreCase(className, "label")){
                    ConstraintLayout.LayoutParams lps = new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT);
                    lps.leftMargin = BindUtils.dpToPx(mContext, 20);
                    lps.topMargin = BindUtils.dpToPx(mContext, 12);
                    lps.rightMargin = BindUtils.dpToPx(mContext, 20);
                    lps.bottomMargin = BindUtils.dpToPx(mContext, 0);
                    lps.leftToLeft = l.getId();
                    lps.rightToRight = l.getId();

                    // Each label is placed under the previous one, and the first under the
                    // divider.
                    lps.topToBottom = (last == null) ? questionSubText.getId() : last.getId();

                    TextView complexText = new TextView(mContext);
                    complexText.setId(ViewCompat.generateViewId());
                    complexText.setLayoutParams(lps);
                    BindUtils.bind(mContext, complexText, null, property);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        complexText.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Medium);
                    } else {
                        complexText.setTextAppearance(mContext, android.R.style.TextAppearance_DeviceDefault_Medium);
                    }
                    l.addView(complexText);
                    last = complexText;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }


        }
        ConstraintLayout.LayoutParams lps = new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        lps.leftMargin = BindUtils.dpToPx(mContext, 20);
        lps.topMargin = BindUtils.dpToPx(mContext, 12);
        lps.rightMargin = BindUtils.dpToPx(mContext, 20);
        lps.bottomMargin = BindUtils.dpToPx(mContext, 0);
        lps.leftToLeft = l.getId();
        lps.rightToRight = l.getId();

        // The value text sits under the last label, or under the divider when there is none.
        lps.topToBottom = (complexContent.length() > 0 && last != null) ? last.getId() :questionSubText.getId();
        lps.bottomToBottom = l.getId();


        TextView questionValueTextView = new TextView(mContext);
        questionValueTextView.setId(ViewCompat.generateViewId());
        questionValueTextView.setTag(modelData);


        questionValueTextView.setLayoutParams(lps);
        questionValueTextView.setGravity(Gravity.TOP);
        CardView q = ((CardView) l.getParent());
        ReportAnswerModel reportAnswerData = (ReportAnswerModel)q.getTag(R.id.report_answer_tag);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            questionValueTextView.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Medium);
        } else {
            questionValueTextView.setTextAppearance(mContext, android.R.style.TextAppearance_DeviceDefault_Medium);
        }
        DictionaryTextProvider dictionary = new DictionaryTextProvider(mContext);
        for (int i = 0; i < modelData.getElements().size(); i++) {
            int val = modelData.getElements().get(i).getTextId();
            String title = dictionary.text(modelData.getElements().get(i).getDictionaryId(), SYSTEM_DICT_LANG, val, null);
            if (title!= null && !title.isEmpty()) {
                // Element texts are joined with newlines; an element with an empty text adds
                // nothing.
                questionValueTextView.setText(i > 0 ? ((String) questionValueTextView.getText()).concat("\n").concat(title) : ((String) questionValueTextView.getText()).concat(title));
            }
        }
        if (!"".equalsIgnoreCase(modelData.getAttribute())){
            try{
                String htmlText = String.valueOf(modelData.getDefaultValue());
                // A non-empty default text is rendered as HTML and replaces the element texts.
                if (!"".equalsIgnoreCase(htmlText)){
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        questionValueTextView.setText(Html.fromHtml(htmlText, Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        questionValueTextView.setText(Html.fromHtml(htmlText));
                    }
                }

                JSONObject jsonObject = new JSONObject(modelData.getAttribute());
                // A focus attribute of true or 1 marks focus as taken, which keeps later fields
                // from being focused automatically; false or another integer clears the mark.
                if(JSONUtils.has(jsonObject, "focus")){
                    Object focus = JSONUtils.get(jsonObject, "focus");
                    if (focus instanceof Boolean) mHasFocus = (Boolean)focus;
                    if (focus instanceof Integer) mHasFocus = ((Integer)focus) ==1;
                }

            }
            catch(Exception ex){
                ex.printStackTrace();
            }
        }



        modelData.setValue(questionValueTextView.getText());
        reportAnswerData.setValue(questionValueTextView.getText());
        l.addView(questionValueTextView);
    }

    /**
     * Single choice list: a field that cannot be typed in and opens a single-choice dialog of
     * command values resolved against the host's data. Choosing an item stores its key as the
     * answer, replaces the child questions of this card, and applies the item's requirement
     * overrides to other cards.
     */
    private void prepareSingleChoiceQuestion(View questionSubText, ConstraintLayout l, ReportDataModel.reportQuestionDataModel modelData) {

        ConstraintLayout.LayoutParams lps = new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        lps.leftMargin = BindUtils.dpToPx(mContext, 20);
        lps.topMargin = BindUtils.dpToPx(mContext, 12);
        lps.rightMargin = BindUtils.dpToPx(mContext, 20);
        lps.bottomMargin = BindUtils.dpToPx(mContext, 0);
        lps.leftToLeft = l.getId();
        lps.rightToRight = l.getId();
        lps.topToBottom = questionSubText.getId();
        lps.bottomToBottom = l.getId();

        int EMPTY_VALUE_IDX = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
        CharSequence[] listOfChoices = prepareDialogItems(modelData);



        final EditText choiceQuestionView = new EditText(mContext);
        choiceQuestionView.setId(ViewCompat.generateViewId());
        choiceQuestionView.setTag(modelData);


        choiceQuestionView.setLayoutParams(lps);
        choiceQuestionView.setInputType(InputType.TYPE_NULL);
        choiceQuestionView.setSingleLine();
        choiceQuestionView.setFocusableInTouchMode(true);
        l.addView(choiceQuestionView);
        CardView q = (CardView)choiceQuestionView.getParent().getParent();
        final ReportAnswerModel reportAnswerData = (ReportAnswerModel)q.getTag(R.id.report_answer_tag);
        markQuestion(q, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // The clicked position is kept in the list view's tag until OK is pressed. The dialog is
        // built once per card, so the tag survives between openings.
        builder.setSingleChoiceItems(listOfChoices, -1, (dialog, which) -> ((AlertDialog) dialog).getListView().setTag(which));

        // A selection at or below the empty index clears the answer.
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            ListView lw = ((AlertDialog) dialog).getListView();
            // On a first opening without a click the tag is null, which also takes the clearing
            // branch.
            if ((lw.getTag() instanceof Integer) && (((Integer) lw.getTag()).intValue() > EMPTY_VALUE_IDX)) {
                // The position indexes the command values, recomputed here from the host's data.
                ReportDataModel.commandElement selected = modelData.getCommandValues(((DataProvider) mContext).getData()).get((Integer) lw.getTag());
                // Cards added for this question's previous choice are removed before the new
                // choice's child questions are added. renderReportQuestion appends them at the end
                // of the report, and each is tagged with this question's index so the next change
                // can find it.
                clearChildQuestions(modelData.getIndex());
                try{
                    JSONArray childQuestions = selected.getChildQuestion();
                    if(childQuestions != null){
                        for (int j = 0; j < childQuestions.length(); j++) {
                            JSONObject jo = childQuestions.getJSONObject(j);
                            int qIdx = (int)JSONUtils.get(jo, "QuestionIndex");
                            CardView newQS = renderReportQuestion(qIdx);
                            newQS.setTag(R.id.report_child_question_tag, modelData.getIndex());
                        }
                    }

                }
                catch (Exception ex){
                    ex.printStackTrace();
                }

                choiceQuestionView.setText(selected.getValue());
                markQuestion(q, false);
                reportAnswerData.setValue(selected.getKey());
                // The selected item's attribute may change the Required flag of other questions.
                actualizeQuestion(q, selected.getAttribute());

            } else {
                reportAnswerData.setValue(null);
                choiceQuestionView.setText(null);
            }

            dialog.dismiss();
        });
        final AlertDialog d = builder.create();
        // Focus opens the dialog unless the question is read-only. Focus moves to the container
        // first, so a later tap on the field fires the listener again.
        choiceQuestionView.setOnFocusChangeListener((view, b) -> {
            if (b) {
                if (!modelData.getReadOnly()) {
                    getView().findViewById(R.id.reportContainer).requestFocus();
                    d.show();
                }
            }
        });

        if (modelData.getValue() == null) {
            choiceQuestionView.setText(null);
        } else {
            choiceQuestionView.setText((String) modelData.getValue());
        }

        // An item flagged as selected in the command values overrides the stored text and sets the
        // answer key when the card is built.
        JSONObject data = ((DataProvider) mContext).getData();
        for (int i = 0; i < modelData.getCommandValues(data).size(); i++) {
            if (modelData.getCommandValues(data).get(i).getSelected()) {
                choiceQuestionView.setText(modelData.getCommandValues(data).get(i).getValue());
                reportAnswerData.setValue(modelData.getCommandValues(data).get(i).getKey());
                break;
            }
        }

    }
    /**
     * Removes the cards tagged as children of the question with this index. Walking backwards
     * keeps the positions of children not yet visited stable while removing.
     */
    private void clearChildQuestions(int idx){
        LinearLayout mLayout = getView().findViewById(R.id.reportContainer);
        for (int i = mLayout.getChildCount() - 1; i >= 0; i--) {
            View child= mLayout.getChildAt(i);
            if (child instanceof CardView){
                Object tag = child.getTag(R.id.report_child_question_tag);
                if ((tag != null) && ((int)tag == idx)) {
                    mLayout.removeView(child);
                }
            }
        }
    }
    /**
     * Applies each object of the array in turn; a null array does nothing.
     */
    private void actualizeQuestion(CardView cw, JSONArray qs){
        if (qs == null) {
            return;
        }
        try{
            for (int i = 0; i < qs.length(); i++) {
                JSONObject qo = qs.getJSONObject(i);
                if (qo != null){
                    actualizeQuestion(cw, qo);
                }
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Clears the highlight of every card, then sets Required on the card whose question index
     * equals QuestionIndex: 1 makes it required, any other number optional. Without QuestionIndex
     * the target index is INTEGER_EMPTY.
     */
    private void actualizeQuestion(CardView cw, JSONObject qo) {
        if (qo == null) {
            return;
        }
        try{
            LinearLayout mLayout = getView().findViewById(R.id.reportContainer);
            for(int i=0; i<mLayout.getChildCount(); i++) {
                if (mLayout.getChildAt(i) instanceof CardView){
                    markQuestion((CardView)mLayout.getChildAt(i), false);
                    Object tag = mLayout.getChildAt(i).getTag();
                    if (tag instanceof ReportDataModel.reportQuestionDataModel) {
                        int qIdx = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
                        if(JSONUtils.has(qo, "QuestionIndex")){
                            qIdx = (int)JSONUtils.get(qo, "QuestionIndex");
                        }
                        if(((ReportDataModel.reportQuestionDataModel) tag).getIndex() == qIdx){
                            if(JSONUtils.has(qo, "Required")){
                                int required = (int)JSONUtils.get(qo, "Required");
                                ((ReportDataModel.reportQuestionDataModel) tag).setRequired(required == 1);

                            }
                        }
                    }
                }
            }

        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Dialog texts in the same order as getCommandValues, so a clicked position indexes straight
     * back into those values.
     */
    private CharSequence[] prepareDialogItems(ReportDataModel.reportQuestionDataModel modelData) {
        JSONObject data = ((DataProvider) mContext).getData();
        CharSequence[] cs = new CharSequence[modelData.getCommandValues(data).size()];
        for (int i = 0; i < modelData.getCommandValues(data).size(); i++) {
            cs[i] = modelData.getCommandValues(data).get(i).getValue();
        }
        return cs;
    }

    /**
     * Decimal number field. Typed text goes through textChanged into the answer, and a
     * MinMaxFilter limits the value when the bounds allow. Comma and dot both count as the decimal
     * separator in the bounds.
     */
    private void prepareFloatQuestion(View view, ConstraintLayout layoutAbsolute,
                                      reportQuestionDataModel model) {
        //Set parameters for the EditText
        ConstraintLayout.LayoutParams paramsQuestionC = new ConstraintLayout.LayoutParams(0,
                ConstraintLayout.LayoutParams.WRAP_CONTENT);

        paramsQuestionC.leftMargin = BindUtils.dpToPx(mContext, 20);
        paramsQuestionC.topMargin = BindUtils.dpToPx(mContext, 12);
        paramsQuestionC.rightMargin = BindUtils.dpToPx(mContext, 20);
        paramsQuestionC.bottomMargin = BindUtils.dpToPx(mContext, 0);
        paramsQuestionC.leftToLeft = layoutAbsolute.getId();
        paramsQuestionC.rightToRight = layoutAbsolute.getId();
        paramsQuestionC.topToBottom = view.getId();
        paramsQuestionC.bottomToBottom = layoutAbsolute.getId();

        final EditText editText = new EditText(mContext);
        editText.setId(ViewCompat.generateViewId());
        editText.setTag(model);
        editText.setLayoutParams(paramsQuestionC);
        editText.setGravity(Gravity.TOP);
        editText.setMaxLines(1);
        editText.setSingleLine(true);
        // setRawInputType picks a numeric keyboard with sign and decimal keys without changing how
        // the text is displayed.
        editText.setRawInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED|InputType.TYPE_NUMBER_FLAG_DECIMAL);
        if (model.getValue() == null) {
            editText.setText(null);
        } else {
            editText.setText((String)model.getValue());
        }

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                textChanged(editText, s);
            }
        });

        float min = NumberUtils.toFloat(model.getMinValue().replace(",","."), 0);
        float max = NumberUtils.toFloat(model.getMaxValue().replace(",","."), 0);
        // The filter is installed only when the two parsed bounds add up to more than zero, and
        // unparsable bounds count as 0. Bounds 1 and 10 install it; bounds -10 and 5, whose sum is
        // -5, leave the field unrestricted.
        if ((min + max) > 0) {
            MinMaxFilter filter = new MinMaxFilter();
            // if not parseable will stay default
            if (NumberUtils.isParsable(model.getMinValue().replace(",","."))) {
                filter.setMinValue(min);
            }
            if (NumberUtils.isParsable(model.getMaxValue().replace(",","."))) {
                filter.setMaxValue(max);
            }
            editText.setFilters(new InputFilter[]{ filter });
        }

        layoutAbsolute.addView(editText);
        // When the question has an attribute, a non-empty default value is put into the field and
        // also passed straight to textChanged, so the answer holds it.
        if (!"".equalsIgnoreCase(model.getAttribute())) {
            try {
                String value = String.valueOf(model.getDefaultValue());
                if (!"".equalsIgnoreCase(value)) {
                    editText.setText(value);
                    textChanged(editText, new SpannableStringBuilder(value));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Full-width button with 15 dp side margins and a system dictionary caption; the caller adds
     * its vertical constraints.
     */
    private Button preparePhotoQuestionButton(int dictionary, int language, int message) {
        //Set parameters for the Button
        ConstraintLayout.LayoutParams paramsQuestionC = new ConstraintLayout.LayoutParams(0,
                ConstraintLayout.LayoutParams.WRAP_CONTENT);

        paramsQuestionC.leftMargin = BindUtils.dpToPx(mContext, 15);
        paramsQuestionC.rightMargin = BindUtils.dpToPx(mContext, 15);

        final Button button = new Button(mContext);
        button.setId(ViewCompat.generateViewId());
        button.setLayoutParams(paramsQuestionC);
        button.setText(new DictionaryTextProvider(mContext).text(dictionary, language, message, null));

        return button;
    }

    /**
     * List for photos or scanned codes: an empty adapter with this fragment as its item listener,
     * stable ids, one column, and nested scrolling off so the surrounding ScrollView handles
     * scrolling.
     */
    private RecyclerView prepareQuestionRecyclerView() {
        //Set parameters for the RecyclerView
        ConstraintLayout.LayoutParams paramsQuestionC = new ConstraintLayout.LayoutParams(0,
                ConstraintLayout.LayoutParams.WRAP_CONTENT);
        paramsQuestionC.leftMargin = BindUtils.dpToPx(mContext, 15);
        paramsQuestionC.topMargin = BindUtils.dpToPx(mContext, 20);
        paramsQuestionC.rightMargin = BindUtils.dpToPx(mContext, 15);
        paramsQuestionC.bottomMargin = BindUtils.dpToPx(mContext, 20);

        RecyclerView recyclerView = new RecyclerView(mContext);
        recyclerView.setId(ViewCompat.generateViewId());
        recyclerView.setLayoutParams(paramsQuestionC);
        recyclerView.setNestedScrollingEnabled(false);

        RecyclerViewAdapter adapter = new RecyclerViewAdapter(mContext,
                R.layout.simple_recycler_view_item, recyclerViewItems(), this);
        // Stable ids let the RecyclerView track items across notifyDataSetChanged calls.
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new GridLayoutManager(mContext, 1, RecyclerView.VERTICAL, false));

        return recyclerView;
    }

    private ArrayList<RecyclerViewItemDataModel> recyclerViewItems() {
        return new ArrayList<RecyclerViewItemDataModel>();
    }

    /**
     * Photo question: a gallery button at the bottom, a camera button above it, and the photo list
     * between the divider and the camera button. Both buttons carry the list in their tag and the
     * list carries the question. The answer keeps a WeakReference to the adapter, and validation
     * and saving read the photos from it.
     */
    private void preparePhotoQuestion(View view, ConstraintLayout layoutAbsolute,
                                      reportQuestionDataModel model) {
        try {
            int currentLanguage = ((DataProvider)mContext).getCurrentLanguage();
            int dictionary = mContext.getResources().getInteger(R.integer.SYSTEM_DICTIONARY);

            Button button = preparePhotoQuestionButton(dictionary, currentLanguage, -952);
            // Both handlers first remember the pressed button, because addPhoto later finds the
            // list through its tag.
            button.setOnClickListener(v -> addGalleryPhoto(v) );
            ViewGroup.LayoutParams paramsCamera = button.getLayoutParams();
            ((ConstraintLayout.LayoutParams)paramsCamera).leftToLeft = layoutAbsolute.getId();
            ((ConstraintLayout.LayoutParams)paramsCamera).rightToRight = layoutAbsolute.getId();
            ((ConstraintLayout.LayoutParams)paramsCamera).bottomMargin = BindUtils.dpToPx(mContext, 0);
            ((ConstraintLayout.LayoutParams)paramsCamera).bottomToBottom = layoutAbsolute.getId();

            Button buttonCamera = preparePhotoQuestionButton(dictionary, currentLanguage, -5);

            buttonCamera.setTag(model.getAttribute());
            buttonCamera.setOnClickListener(v -> addCameraPhoto(v) );
            ViewGroup.LayoutParams paramsCameraButton = buttonCamera.getLayoutParams();
            ((ConstraintLayout.LayoutParams)paramsCameraButton).leftToLeft = layoutAbsolute.getId();
            ((ConstraintLayout.LayoutParams)paramsCameraButton).rightToRight = layoutAbsolute.getId();
            ((ConstraintLayout.LayoutParams)paramsCameraButton).bottomMargin = BindUtils.dpToPx(mContext, 0);
            ((ConstraintLayout.LayoutParams)paramsCameraButton).bottomToTop = button.getId();

            RecyclerView recyclerView = prepareQuestionRecyclerView();
            ViewGroup.LayoutParams recyclerViewParams = recyclerView.getLayoutParams();
            ((ConstraintLayout.LayoutParams)recyclerViewParams).leftToLeft = layoutAbsolute.getId();
            ((ConstraintLayout.LayoutParams)recyclerViewParams).rightToRight = layoutAbsolute.getId();
            ((ConstraintLayout.LayoutParams)recyclerViewParams).bottomMargin = BindUtils.dpToPx(mContext, 0);
            ((ConstraintLayout.LayoutParams)recyclerViewParams).topToBottom = view.getId();
            ((ConstraintLayout.LayoutParams)recyclerViewParams).bottomToTop = buttonCamera.getId();

            // tag both buttons with the list their photos go to
            buttonCamera.setTag(recyclerView);
            button.setTag(recyclerView);
            recyclerView.setTag(model);

            // keep a reference to the adapter in the answer
            ReportAnswerModel answer = (ReportAnswerModel)( (CardView)(layoutAbsolute.getParent()))
                    .getTag(R.id.report_answer_tag);
            // The RecyclerView holds the adapter strongly, so this weak reference stays valid
            // while the card exists.
            answer.setValue(new WeakReference<>(recyclerView.getAdapter()));

            layoutAbsolute.addView(button);
            layoutAbsolute.addView(buttonCamera);
            layoutAbsolute.addView(recyclerView);
        } catch (Exception e) {
            Log.LogE(mContext, getClass().getName(), e);
            e.printStackTrace();
        }
    }

    /**
     * Sets the list height to 60 dp per item; with 3 photos that is 180 dp, converted to pixels.
     */
    private void recyclerViewSize(RecyclerView recyclerView) {
        try {
            // height is the sum of all row heights
            recyclerView.getLayoutParams().height =
                    (recyclerView.getAdapter().getItemCount() * BindUtils.dpToPx(mContext, 60));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a camera photo for the pressed button. The camera settings JSON comes from the
     * database unless the button tag is a non-empty string. A package entry in it can send the
     * capture to one of two external tools instead of the camera. Otherwise the CAMERA permission
     * is checked and, if it is missing, requested, and onRequestPermissionsResult continues from
     * there.
     */
    private void addCameraPhoto(View view) {
        try {
            mView = new WeakReference<>(view);

            String jsonString = DatabaseHelper.cameraSettings(mContext);
            if (view.getTag() instanceof String) {
                if (!((String)view.getTag()).isEmpty()) {
                    jsonString = (String)view.getTag();
                }
            }
            if (!jsonString.isEmpty()) {
                JSONObject jsonObject = new JSONObject(jsonString);
                if (JSONUtils.has(jsonObject, "package")) {
                    Object object = JSONUtils.get(jsonObject, "package");
                    if (object instanceof String) {
                        if (object != null && !((String)object).isEmpty()) {
                            String packageName = (String)object;
                            // This tool's result is handled under REQUEST_CROPPER_CAPTURE, which
                            // reads the savedPath extra.
                            if (packageName.equalsIgnoreCase("pl.rennero.cropper")) {
                                DataUtils.launchCropper(this, mContext, REQUEST_CROPPER_CAPTURE);
                                return;
                            } else if (packageName.equalsIgnoreCase("com.microsoft.office.officelens")) {
                                DataUtils.launchOfficeLens(this, mContext);
                                return;
                            }
                        }
                    }
                }
            }

            // Check did we already have permission granted for this.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    ActivityCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
                return;
            }
            requestCameraPhoto();
        } catch (Exception e) {
            Log.LogE(mContext, getClass().getName(), e);
            e.printStackTrace();
        }
    }

    /**
     * Opens a camera app that writes into a new temporary jpg. From API 24 a FileProvider content
     * URI, with the package name as authority, is used, because plain file URIs may not be handed
     * to other apps there. Nothing happens when no camera app exists or the file cannot be
     * created.
     */
    private void requestCameraPhoto() {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Ensure that there's a camera activity to handle the intent
            if (intent.resolveActivity(mContext.getPackageManager()) != null) {
                // Create the File where the photo should go
                mFile = DataUtils.createTemporaryFile(mContext, "jpg");
                if (mFile != null) {
                    Uri uri;
                    // Continue only if the File was successfully created
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        uri = FileProvider.getUriForFile(mContext,
                                mContext.getPackageName(),
                                mFile);
                    } else {
                        uri = Uri.fromFile(mFile);
                    }
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
                }
            }
        } catch (Exception e) {
            Log.LogE(mContext, getClass().getName(), e);
            e.printStackTrace();
        }
    }

    /**
     * Remembers the pressed button for addPhoto, then opens the picker, or requests storage
     * permission first when it is missing.
     */
    private void addGalleryPhoto(View view) {
        try {
            mView = new WeakReference<>(view);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    ActivityCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_GALLERY);
                return;
            }
            requestGalleryPhoto();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for image content; from API 19 the choice is narrowed to JPEG and PNG.
     */
    private void requestGalleryPhoto() {
        try {
            final String [] mimeTypes = {"image/jpeg", "image/png"};

            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            }
            startActivityForResult(intent, REQUEST_IMAGE_GALLERY);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Barcode question: the list of scanned codes under the divider, the entry field below it, and
     * an optional scanner button at the bottom. Enter in the field either adds the code to the
     * list for serial questions or sends it to the question's endpoint.
     */
    private void prepareBarcodeQuestion(View view, ConstraintLayout layoutAbsolute,
                                        reportQuestionDataModel model) {
        //Set parameters for the Button
        ConstraintLayout.LayoutParams paramsQuestionC = new ConstraintLayout.LayoutParams(0,
                ConstraintLayout.LayoutParams.WRAP_CONTENT);
        ConstraintLayout.LayoutParams paramsEditC = new ConstraintLayout.LayoutParams(0,
                ConstraintLayout.LayoutParams.WRAP_CONTENT);

        int currentLanguage = ((DataProvider)mContext).getCurrentLanguage();
        int dictionary = mContext.getResources().getInteger(R.integer.SYSTEM_DICTIONARY);
        String buttonLabel = new DictionaryTextProvider(mContext)
                .text(dictionary, currentLanguage, -981, null);

        final EditText editText = new EditText(mContext);
        editText.setId(ViewCompat.generateViewId());
        editText.setSingleLine();
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setGravity(Gravity.CENTER);
        editText.setTag(model);

        // check if we need to clear editText after scanning item
        boolean serialBarcode = false;

        // Attribute options: serialBarcode collects codes in the list, and inputMode
        // physicalScanner suppresses the soft keyboard, through a flag from API 21 and through
        // TYPE_NULL before that.
        if (!"".equalsIgnoreCase(model.getAttribute())) {
            try {
                final JSONObject jsonObject = new JSONObject(model.getAttribute());
                serialBarcode = JSONUtils.has(jsonObject, "serialBarcode") ?
                                (boolean) JSONUtils.get(jsonObject, "serialBarcode") :
                                false;

                if (JSONUtils.has(jsonObject, "inputMode")) {
                    Object object = JSONUtils.get(jsonObject, "inputMode");
                    if (object != null) {
                        String string = (String) object;
                        if ("physicalScanner".equalsIgnoreCase(string)) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                editText.setShowSoftInputOnFocus(false);
                            } else {
                                editText.setInputType(InputType.TYPE_NULL);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The first barcode field of a render pass asks for focus after 100 ms unless another
        // field already has it.
        if (!mHasFocus) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> {
                    ((AppCompatActivity)mContext).runOnUiThread(() -> {
                        try {
                            editText.requestFocus();
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    });
                }, 100);
        }

        if (model.getDefaultValue() != null) {
            editText.setText(String.valueOf(model.getDefaultValue()));
        }

        editText.setOnKeyListener((view1, keyCode, event) -> endpointKeyListiner(view1, keyCode, event));

        // The camera scanner button is shown only when the ScannerButton configuration value is
        // "1".
        int visibility = View.GONE;
        try {
            final DatabaseHelper databaseHelper = DatabaseHelper.self(mContext);
            String entry = databaseHelper.configurationValue(mContext, "ScannerButton");
            if (String.valueOf(1).equalsIgnoreCase(entry)) {
                visibility = View.VISIBLE;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        final Button button = new Button(mContext);
        button.setId(ViewCompat.generateViewId());
        button.setText(buttonLabel);
        button.setTag(editText);
        button.setOnClickListener(v -> invokeBarcodeScanner(v) );
        button.setVisibility(visibility);
        // The button's caption becomes the field hint only for serial questions whose button is
        // hidden.
        editText.setHint(!serialBarcode || (visibility == View.VISIBLE) ? "" : buttonLabel);

        RecyclerView recyclerView = prepareQuestionRecyclerView();
        recyclerView.setTag(model);

        // ActivateScanner set to 1 clicks the visible button once it has been laid out, which
        // opens the scanner right away.
        if ((visibility == View.VISIBLE) && (model.getAttribute() != null) &&
                !"".equalsIgnoreCase(model.getAttribute())) {
            try {
                JSONObject attribute = new JSONObject(model.getAttribute());
                if (JSONUtils.has(attribute, "ActivateScanner")) {
                    if (((int) JSONUtils.get(attribute, "ActivateScanner")) == 1) {
                        button.post(() -> button.performClick());
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // EditText constraints
        paramsEditC.leftMargin = BindUtils.dpToPx(mContext, 20);
        paramsEditC.topMargin = BindUtils.dpToPx(mContext, 12);
        paramsEditC.rightMargin = BindUtils.dpToPx(mContext, 20);
        paramsEditC.bottomMargin = BindUtils.dpToPx(mContext, 0);

        paramsEditC.leftToLeft = layoutAbsolute.getId();
        paramsEditC.rightToRight = layoutAbsolute.getId();
        paramsEditC.topToBottom = recyclerView.getId();
        paramsEditC.bottomToTop = button.getId();

        // Button constraints
        paramsQuestionC.leftMargin = BindUtils.dpToPx(mContext,20);
        paramsQuestionC.topMargin = BindUtils.dpToPx(mContext,12);
        paramsQuestionC.rightMargin = BindUtils.dpToPx(mContext, 20);
        paramsQuestionC.bottomMargin = BindUtils.dpToPx(mContext, 0);

        paramsQuestionC.leftToLeft = layoutAbsolute.getId();
        paramsQuestionC.rightToRight = layoutAbsolute.getId();
        paramsQuestionC.topToBottom = editText.getId();
        paramsQuestionC.bottomToBottom = layoutAbsolute.getId();

        // RecyclerView constraints
        ViewGroup.LayoutParams recyclerViewParams = recyclerView.getLayoutParams();
        ((ConstraintLayout.LayoutParams)recyclerViewParams).leftToLeft = layoutAbsolute.getId();
        ((ConstraintLayout.LayoutParams)recyclerViewParams).rightToRight = layoutAbsolute.getId();
        ((ConstraintLayout.LayoutParams)recyclerViewParams).bottomMargin = BindUtils.dpToPx(mContext, 0);
        ((ConstraintLayout.LayoutParams)recyclerViewParams).topToBottom = view.getId();
        ((ConstraintLayout.LayoutParams)recyclerViewParams).bottomToTop = editText.getId();

        editText.setLayoutParams(paramsEditC);
        button.setLayoutParams(paramsQuestionC);
        recyclerView.setLayoutParams(recyclerViewParams);

        layoutAbsolute.addView(recyclerView);
        layoutAbsolute.addView(editText);
        layoutAbsolute.addView(button);
    }

    /**
     * The button's tag is its entry field, which is remembered weakly for onActivityResult before
     * the scanner is launched.
     */
    private void invokeBarcodeScanner(View view) {
        try {
            Object object = view.getTag();
            if (object instanceof EditText) {
                mEditText = new WeakReference<>((EditText)object);
                DataUtils.launchZXing(this, mContext, REQUEST_BARCODE_SCANNER);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles Enter in a barcode field, and blank text is ignored. For questions whose attribute
     * contains serialBarcode, the field is cleared and the code goes to the list. Otherwise back
     * navigation is blocked and the code is sent to the endpoint. Returns false for other keys, so
     * they are processed normally.
     */
    private Boolean endpointKeyListiner(View view, int keyCode, KeyEvent event) {
        try {
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {

                DataUtils.hideSoftKeyboard(mContext, getView());

                if (!((EditText) view).getText().toString().trim().isEmpty()) {
                    CardView cardView = (CardView) view.getParent().getParent();
                    markQuestion(cardView, false);
                    String code = ((EditText) view).getText().toString();

                    if (view.getTag() instanceof reportQuestionDataModel) {
                        reportQuestionDataModel model = (reportQuestionDataModel)view.getTag();
                        if ((model.getAttribute() != null) &&
                                !"".equalsIgnoreCase(model.getAttribute())) {
                            try {
                                JSONObject jsonObject = new JSONObject(model.getAttribute());
                                if (JSONUtils.has(jsonObject, "serialBarcode")) {
                                    ((EditText) view).setText("");
                                    // on serial barcode add item to the RecyclerView list.
                                    return serialBarcodeData(view, code);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // block back navigation while the endpoint action runs
                    ((BackStackNavigator)mContext).setBackStackBlocked(true);

                    return endpointData(view, code);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Appends the code as a list item with tag -1 to the first RecyclerView of the card's
     * ConstraintLayout, scrolls to it, and gives focus back to the field. Always returns true,
     * which consumes the Enter key.
     */
    private Boolean serialBarcodeData(View view, String code) {
        try {
            CardView cardView = (CardView) view.getParent().getParent();
            RecyclerViewItemDataModel item = new RecyclerViewItemDataModel(mContext);
            item.setTag(-1L);
            item.setTitle(code);
            ConstraintLayout constraintLayout = null;

            for(int i = 0; i < cardView.getChildCount(); i++) {
                View cardChild = cardView.getChildAt(i);
                if (cardChild instanceof ConstraintLayout) {
                    constraintLayout = (ConstraintLayout)cardChild;
                    break;
                }
            }
            if (constraintLayout != null) {
                RecyclerView recyclerView = null;
                for (int i = 0; i < constraintLayout.getChildCount(); i++) {
                    View constraintChild = constraintLayout.getChildAt(i);
                    if (constraintChild instanceof RecyclerView) {
                        recyclerView = ((RecyclerView)constraintChild);
                        break;
                    }
                }
                if (recyclerView != null) {
                    RecyclerViewAdapter adapter = (RecyclerViewAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.mValues.add(item);
                        adapter.notifyDataSetChanged();
                        recyclerView.scrollToPosition(adapter.mValues.size()-1);
                    }
                }
            }
        } finally {
            // Refocusing in finally keeps the field ready for the next scan even when adding the
            // item fails.
            view.requestFocus();
        }
        return true;
    }

    /**
     * Stores the code as the question and answer value, removes every card that follows this
     * question, then posts the endpoint request to the view's queue. Returns true when the field
     * carries a question model.
     */
    private boolean endpointData(View view, String code) {
        try {
            if (view.getTag() instanceof reportQuestionDataModel) {
                reportQuestionDataModel model = (reportQuestionDataModel)view.getTag();
                model.setValue(code);

                CardView cardView = (CardView) view.getParent().getParent();
                ReportAnswerModel answer = (ReportAnswerModel)(cardView
                        .getTag(R.id.report_answer_tag));
                answer.setValue(code);

                ((AppCompatActivity) mContext).runOnUiThread(() -> cleanContent(model));

                // Endpoint settings come from the question model. The cleanContent call above has
                // already run, because runOnUiThread executes at once on the main thread, where
                // key events arrive.
                int mEndpointRequestBaseType = model.getEndpointRequestBaseType();
                int mEndpointRequestType = model.getmEndpointRequestType();
                String endpoint = model.getEndpoint();

                // The payload is built and sent from a posted task. performEndpointRequest
                // receives the endpoint address in its parameter named barcode.
                view.post(() -> {
                    JSONObject jsonPayload = requestEndpointPayload(mEndpointRequestBaseType,
                            mEndpointRequestType, endpoint, model, code);
                    performEndpointRequest(view, jsonPayload, endpoint, model, answer);
                });
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Sends a barcode payload and applies the reply; the barcode parameter holds the endpoint
     * address, and an empty one returns at once. A null reply clears the value. Response -999
     * returns to the login screen. Any value other than 1 clears the value and shows the error.
     * Response 1 either asks a DialogMessage question and resends, or commits the reply, renders
     * the following questions and shows its messages.
     */
    private void performEndpointRequest(final View target, final JSONObject data, final String barcode, final ReportDataModel.reportQuestionDataModel question, ReportAnswerModel answer) {
        if ("".equalsIgnoreCase(barcode)) return;
        int language = ((DataProvider) mContext).getCurrentLanguage();
        int request = mContext.getResources().getInteger(R.integer.SYSTEM_DICTIONARY);
        String text = new DictionaryTextProvider(mContext).text(request, language, -987, null);
        ProgressDialog requestProgressDialog = new ProgressDialog(mContext);
        requestProgressDialog.setTitle(((AppCompatActivity) mContext).getTitle());
        requestProgressDialog.setMessage(text);
        requestProgressDialog.setCancelable(false);
        requestProgressDialog.setIndeterminate(true);
        // Worker thread: the progress dialog is shown through runOnUiThread, and the finally block
        // at the end unblocks back navigation on every exit, even while a DialogMessage question
        // is still open.
        new Thread(() -> {
            try {
                ((AppCompatActivity) mContext).runOnUiThread(requestProgressDialog::show);
                JSONObject result = null;
                try {
                    // The progress dialog is hidden in the finally block whether the request
                    // succeeds or throws.
                    result = requestEndpointData(data, barcode, question.getEndpointEncode());
                } finally {
                    ((AppCompatActivity) mContext).runOnUiThread(requestProgressDialog::hide);
                }
                // This overload returns null on any failure; the question and answer are cleared
                // and back navigation is unblocked.
                if (result == null) {
                    question.setValue(null);
                    answer.setValue(null);
                    ((BackStackNavigator) mContext).setBackStackBlocked(false);
                    return;
                }
                if (JSONUtils.has(result, "Response")) {
                    int response = (int) JSONUtils.get(result, "Response");
                    Boolean errorSound = false;
                    if (JSONUtils.has(result, "errorSound")) {
                        Object errorSoundValue = JSONUtils.get(result, "errorSound");
                        // errorSound may be a boolean or the integer 1. The ringtone is stopped
                        // first, so a sound that is already playing starts again.
                        errorSound = ((errorSoundValue instanceof Boolean) ? (Boolean) errorSoundValue : false) ||
                                ((errorSoundValue instanceof Integer) ? ((int) errorSoundValue == 1) : false);
                        Ringtone errorRingtone = DatabaseHelper.errorRingtoneSettings(mContext);
                        if (errorSound && errorRingtone != null)
                            ((AppCompatActivity) mContext).runOnUiThread(() -> {
                                try {
                                    errorRingtone.stop();
                                    errorRingtone.play();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            });
                    }
                    // response -999 sends the user back to the login screen
                    if (response == -999) {
                        ((BackStackNavigator) mContext).setBackFragment("LOGIN_FRAGMENT");
                        ((BackStackNavigator) mContext).activateBackFragment();
                    }
                    // A rejected code clears the question, the answer and the field. SaveState in
                    // the reply can still show or hide the save button.
                    if (response != 1) {
                        question.setValue(null);
                        answer.setValue(null);
                        ((AppCompatActivity) mContext).runOnUiThread(() -> {
                            if (target instanceof EditText) ((EditText) target).setText("");
                        });
                        requestErrorResponse(target, result);
                        if (JSONUtils.has(result, "SaveState")) {
                            int index = (int) JSONUtils.get(result, "SaveState");
                            mReport.setSaveState(index == 1);
                            ((AppCompatActivity) mContext).runOnUiThread(() -> ((Button) getView().findViewById(R.id.reportSave)).setVisibility(mReport.getSaveState() ? View.VISIBLE : View.GONE));
                        }
                    } else {
                        String dialogMessage = null;
                        Boolean cancelable = false;
                        if (JSONUtils.has(result, "DialogMessage"))
                            dialogMessage = (String) JSONUtils.get(result, "DialogMessage");
                        if (dialogMessage != null && !dialogMessage.isEmpty()) {
                            String defaultPositiveButton = ((DataProvider) mContext).getPositiveButtonText();
                            String positiveButton = JSONUtils.has(result, "PositiveButtonText")
                                    ? (String) JSONUtils.get(result, "PositiveButtonText") : defaultPositiveButton;
                            String defaultNegativeButton = ((DataProvider) mContext).getNegativeButtonText();
                            String negativeButton = JSONUtils.has(result, "NegativeButtonText")
                                    ? (String) JSONUtils.get(result, "NegativeButtonText") : defaultNegativeButton;
                            if (JSONUtils.has(result, "cancelable"))
                                cancelable = ((int) JSONUtils.get(result, "cancelable") == 1);
                            // The resend carries the sent request merged with the reply, without
                            // DialogMessage and with Positive/Negative set to 1/0 or 0/1. Back
                            // navigation is blocked again for it.
                            JSONObject repeatData = JSONUtils.rightClone(data, result);
                            repeatData.remove("DialogMessage");
                            Boolean finalCancelable = cancelable;
                            String finalDialogMessage = dialogMessage;
                            ((AppCompatActivity) mContext).runOnUiThread(() -> {
                                AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
                                dialog.setTitle(((AppCompatActivity) mContext).getTitle());
                                dialog.setMessage(finalDialogMessage);
                                dialog.setCancelable(finalCancelable);
                                dialog.setPositiveButton(positiveButton, (dialog12, which12) -> {
                                    try {
                                        dialog12.dismiss();
                                        repeatData.put("Positive", 1);
                                        repeatData.put("Negative", 0);
                                        new Thread(() -> {
                                            ((BackStackNavigator) mContext).setBackStackBlocked(true);
                                            ((AppCompatActivity) mContext).runOnUiThread(() -> {
                                                performEndpointRequest(target, repeatData, barcode, question, answer);
                                            });
                                        }).start();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                });
                                dialog.setNegativeButton(negativeButton, (dialog1, which1) -> {
                                    try {
                                        dialog1.dismiss();
                                        repeatData.put("Positive", 0);
                                        repeatData.put("Negative", 1);
                                        new Thread(() -> {
                                            ((BackStackNavigator) mContext).setBackStackBlocked(true);
                                            ((AppCompatActivity) mContext).runOnUiThread(() -> {
                                                performEndpointRequest(target, repeatData, barcode, question, answer);
                                            });
                                        }).start();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                });
                                dialog.create().show();
                            });
                        } else {
                            // Accepted code without a question: commands run, SaveState and
                            // ClearContent apply, ReportData questions are appended, and questions
                            // after this one are rendered from the next position. A barcode
                            // question at position 2 renders from position 3 until the next
                            // stopping point.
                            commitEndpointResponse(result);
                            if (JSONUtils.has(result, "SaveState")) {
                                int index = (int) JSONUtils.get(result, "SaveState");
                                mReport.setSaveState(index == 1);
                                ((AppCompatActivity) mContext).runOnUiThread(() -> ((Button) getView().findViewById(R.id.reportSave)).setVisibility(mReport.getSaveState() ? View.VISIBLE : View.GONE));
                            }
                            if (JSONUtils.has(result, "ClearContent"))
                                if (((int) JSONUtils.get(result, "ClearContent")) == 1)
                                    ((AppCompatActivity) mContext).runOnUiThread(() -> clearContent(false));
                            if (JSONUtils.has(result, "ReportData")) {
                                mHasFocus = false;
                                reportData((JSONArray) JSONUtils.get(result, "ReportData"));
                            }
                            ((AppCompatActivity) mContext).runOnUiThread(() -> {
                                LinearLayout container = getView().findViewById(R.id.reportContainer);
                                renderReportQuestions(mReport.getQuestions().indexOf(question) + 1, container, mReport, false, false);
                                target.setEnabled(false); // close last answer
                            });
                            ((BackStackNavigator) mContext).setBackStackBlocked(false);
                            // All three presentations run independently here, and each passes the
                            // question's attribute as the navigation token.
                            requestToastResponse(result, question.getAttribute());
                            requestSnackbarResponse(result, question.getAttribute());
                            requestMessageResponse(result, question.getAttribute());
                            // PostRequest in the reply presses that host button on the UI thread.
                            if (JSONUtils.has(result, "PostRequest")) {
                                int postRequest = (int) JSONUtils.get(result, "PostRequest");
                                ((AppCompatActivity) mContext).runOnUiThread(() -> DataUtils.buttonClick(mContext, getView(), postRequest));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                ((BackStackNavigator) mContext).setBackStackBlocked(false);
            }
        }).start();
    }

    /**
     * Shows SnackbarMessage on the UI thread after finalizeEndpointRequest. Returns false for a
     * missing or empty message, so callers can try another presentation.
     */
    private Boolean requestSnackbarResponse(JSONObject result, String token) {
        if (result.has("SnackbarMessage")) {
            String message = (String) JSONUtils.get(result, "SnackbarMessage");
            if (!"".equalsIgnoreCase(message)) {
                ((AppCompatActivity) mContext).runOnUiThread(() -> {
                    finalizeEndpointRequest(token);
                    ShowSnackbar(message);
                });
                return true;
            }
        }
        return false;
    }

    /**
     * Request for a barcode endpoint: the scanned value, the report and question indexes, the
     * language, the two request type values, the detail text, the user index under both UserId and
     * Index, the fingerprint and the device id.
     */
    private JSONObject requestEndpointPayload(int index, int type, String barcode, ReportDataModel.reportQuestionDataModel question, String value) {
        JSONObject rv = new JSONObject();
        try {
            rv.put("Barcode", value);
            rv.put("ReportIndex", question.getReportIndex());
            rv.put("QuestionIndex", question.getIndex());
            rv.put("Language", ((DataProvider) mContext).getCurrentLanguage());
            rv.put("Request", index);
            rv.put("RequestType", type);
            rv.put("CustomData", mDetail);

            rv.put("UserId", ((DataProvider) mContext).getCurrentUserIndex());
            rv.put("Index", ((DataProvider) mContext).getCurrentUserIndex());
            rv.put("Fingerprint", ((DataProvider) mContext).getFingerprint());
            rv.put("DeviceId", DataUtils.deviceId(mContext));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return rv;
    }

    /**
     * Applies navigation keys from a JSON token, which is the reply in saveReport and the question
     * attribute in performEndpointRequest. NextTabRedirect presses that button and returns false
     * at once. Otherwise PreviousTab sets the back target, NextTab replaces the fragment, and a
     * post-request button is pressed. Returns true only in that last case; an empty, null or
     * unparsable token gives false.
     */
    private Boolean finalizeEndpointRequest(String token) {
        try {
            if ("".equalsIgnoreCase(token) || token == null) return false;
            JSONObject tokenObject = new JSONObject(token);
            int emptyInteger = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
            if (JSONUtils.has(tokenObject, "NextTabRedirect")) {
                int index = (int) JSONUtils.get(tokenObject, "NextTabRedirect");
                DataUtils.buttonClick(mContext, getView(), index);
                return false;
            }
            if (JSONUtils.has(tokenObject, "PreviousTab"))
                ((BackStackNavigator) mContext).setBackFragment((String) JSONUtils.get(tokenObject, "PreviousTab"));
            if (JSONUtils.has(tokenObject, "NextTab"))
                ((FragmentNavigator) mContext).replaceFragment((String) JSONUtils.get(tokenObject, "NextTab"), new JSONObject());
            if (mPostRequest > emptyInteger) {
                DataUtils.buttonClick(mContext, getView(), mPostRequest);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Runs the reply's Command, and each Command of the EndpointData array, against the local
     * database with the object carrying the command as parameters.
     */
    private void commitEndpointResponse(JSONObject data) {
        try {
            if (JSONUtils.has(data, "Command")) {
                String command = (String) JSONUtils.get(data, "Command");
                if (command != null && !command.isEmpty()) performEndpointCommand(command, data);
            }
            if (JSONUtils.has(data, "EndpointData")) {
                Object object = JSONUtils.get(data, "EndpointData");
                if (object instanceof JSONArray) {
                    commitEndpointResponse((JSONArray) object);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Commands run in array order. The last detailCommand seen runs once at the end through
     * getDetailData.
     */
    private void commitEndpointResponse(JSONArray data) {
        String detailCommand = "";
        try {
            for (int i = 0; i < data.length(); i++) {
                JSONObject item = data.getJSONObject(i);
                if (JSONUtils.has(item, "Command")) {
                    performEndpointCommand((String) JSONUtils.get(item, "Command"), item);
                    if (JSONUtils.has(item, "detailCommand"))
                        detailCommand = (String) JSONUtils.get(item, "detailCommand");
                }
            }
            if (!"".equalsIgnoreCase(detailCommand)) getDetailData(detailCommand);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs detailCommand and copies the Detail1 to Detail4 columns of its first row to the host;
     * each missing column is skipped.
     */
    private void getDetailData(String detailCommand) {
        try {
            int emptyValue = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
            JSONObject parameters = ((DataProvider) mContext).getData();
            SQLiteDatabase database = DatabaseHelper.self(mContext).getWritableDatabase();
            Cursor objectsToRedownload = DatabaseHelper.self(mContext).simpleOpen(mContext, detailCommand, database, parameters);
            if (objectsToRedownload.moveToFirst()) {
                int detail1 = DatabaseHelper.getColumnIndex(objectsToRedownload, "Detail1");
                if (detail1 > emptyValue) {
                    int detail1Value = objectsToRedownload.getInt(detail1);
                    ((DataProvider) mContext).setDetail1(detail1Value);
                }
                int detail2 = DatabaseHelper.getColumnIndex(objectsToRedownload, "Detail2");
                if (detail2 > emptyValue) {
                    int detail2Value = objectsToRedownload.getInt(detail2);
                    ((DataProvider) mContext).setDetail2(detail2Value);
                }
                int detail3 = DatabaseHelper.getColumnIndex(objectsToRedownload, "Detail3");
                if (detail3 > emptyValue) {
                    int detail3Value = objectsToRedownload.getInt(detail3);
                    ((DataProvider) mContext).setDetail3(detail3Value);
                }
                int detail4 = DatabaseHelper.getColumnIndex(objectsToRedownload, "Detail4");
                if (detail4 > emptyValue) {
                    int detail4Value = objectsToRedownload.getInt(detail4);
                    ((DataProvider) mContext).setDetail4(detail4Value);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows ResponseMessage in a dialog whose OK button runs finalizeEndpointRequest with the
     * token, and returns true when a message was scheduled. Any previous response dialog is hidden
     * first.
     */
    private boolean requestMessageResponse(JSONObject object, String token) {
        try {
            if (JSONUtils.has(object, "ResponseMessage")) {
                String message = (String) JSONUtils.get(object, "ResponseMessage");
                if (message != null && !message.isEmpty()) {
                    Boolean cancelable = false;
                    if (JSONUtils.has(object, "cancelable"))
                        cancelable = ((int) JSONUtils.get(object, "cancelable") == 1);
                    Boolean finalCancelable = cancelable;
                    ((AppCompatActivity) mContext).runOnUiThread(() -> {
                        if (mAlertDialog != null) mAlertDialog.hide();
                        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
                        dialog.setTitle(((AppCompatActivity) mContext).getTitle());
                        dialog.setMessage(message);
                        dialog.setCancelable(finalCancelable);
                        dialog.setPositiveButton(android.R.string.ok, (dialog1, which1) -> {
                            dialog1.dismiss();
                            finalizeEndpointRequest(token);
                        });
                        mAlertDialog = dialog.show();
                    });
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Executes one command through DatabaseHelper.openOrExecute on the writable database, passing
     * the JSON as parameters; failures are only logged.
     */
    private void performEndpointCommand(String command, JSONObject data) {
        try {
            SQLiteDatabase database = DatabaseHelper.self(mContext).getWritableDatabase();
            DatabaseHelper.self(mContext).openOrExecute(mContext, command, database, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Presents a rejected reply. A non-empty ErrorMessage shows a dialog whose OK button clears
     * the target field. Otherwise ErrorToast, ErrorSnackbar and a non-empty NextTab are each
     * applied when present. A null target, as passed from saveReport, leaves fields alone.
     */
    private void requestErrorResponse(final View target, JSONObject res) {
        try {
            String errorMessage = "";
            if (JSONUtils.has(res, "ErrorMessage"))
                errorMessage = (String) JSONUtils.get(res, "ErrorMessage");
            if (errorMessage != null && !errorMessage.isEmpty()) {
                boolean cancelable = JSONUtils.has(res, "cancelable") && (((int) JSONUtils.get(res, "cancelable")) == 1);
                String finalErrorMessage = errorMessage;
                ((AppCompatActivity) mContext).runOnUiThread(() -> {
                    if (mAlertDialog != null) mAlertDialog.hide();
                    AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
                    dialog.setTitle(((AppCompatActivity) mContext).getTitle());
                    dialog.setMessage(finalErrorMessage);
                    dialog.setCancelable(cancelable);
                    dialog.setPositiveButton(android.R.string.ok, (dialog1, which1) -> {
                        if (target instanceof EditText) {
                            ((EditText) target).setText("");
                        }
                        dialog1.dismiss();
                    });
                    mAlertDialog = dialog.show();
                });
            } else {
                if (JSONUtils.has(res, "ErrorToast")) {
                    String toast = (String) JSONUtils.get(res, "ErrorToast");
                    if (toast != null)
                        ((AppCompatActivity) mContext).runOnUiThread(() -> Toast.makeText(mContext, toast, Toast.LENGTH_LONG).show());
                }
                if (JSONUtils.has(res, "ErrorSnackbar")) {
                    String snackbar = (String) JSONUtils.get(res, "ErrorSnackbar");
                    if (snackbar != null)
                        ((AppCompatActivity) mContext).runOnUiThread(() -> ShowSnackbar(snackbar));
                }
                if (JSONUtils.has(res, "NextTab")) {
                    String next = (String) JSONUtils.get(res, "NextTab");
                    if (!"".equalsIgnoreCase(next))
                        ((AppCompatActivity) mContext).runOnUiThread(() -> ((FragmentNavigator) mContext).replaceFragment(next, new JSONObject()));


                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //-------------------------------------------------------------------------
    //#
    //#   Events and rules
    //#   ----------------
    //#
    //------------------------------------------------------------------------

    private void ShowSnackbar(String message) {
        // Long snackbar on the fragment view with a larger text appearance; it needs the view to
        // exist.
        Snackbar snackbar = Snackbar.make(getView(), message, Snackbar.LENGTH_LONG);
        TextView textView = (TextView) (snackbar.getView()).findViewById(R.id.snackbar_text);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            textView.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Large);
        } else {
            textView.setTextAppearance(mContext, android.R.style.TextAppearance_DeviceDefault_Large);
        }
        snackbar.show();
    }

    //-------------------------------------------------------------------------
    //#
    //#   Data accessors
    //#   --------------
    //#
    //------------------------------------------------------------------------

    private JSONObject requestEndpointData(JSONObject data, String endpoint, boolean escape) {
        // Barcode endpoint request. It sends the DeviceId header and a RequestToken but no Index
        // header, adds CurrentLanguage to the data, and URL-encodes the body when escape is set. A
        // 302 continues through the save-path overload, which sets mLastError on failure; here a
        // failure returns null with no stored message.
        HttpURLConnection connection = null;
        try {
            try {
                URL url = new URL(endpoint);

                connection = (HttpURLConnection) url.openConnection();

                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setRequestProperty("Accept", "application/json");
                connection.addRequestProperty("DeviceId", DataUtils.deviceId(mContext));
                data.put("CurrentLanguage", DatabaseHelper.self(mContext).currentLanguage(mContext));

                String payload = data.toString();
                connection.setRequestProperty("RequestToken", DataUtils.hashPayload(mContext, payload, null));

                try (OutputStream out = connection.getOutputStream()) {
                    if (escape) {
                        out.write(Uri.encode(data.toString()).getBytes());
                    } else {
                        out.write(payload.getBytes());
                    }
                    out.flush();
                    try (InputStream is = connection.getInputStream()) {
                        // Follow a temporary redirect to the new location
                        if (connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
                            String redirect = connection.getHeaderField("Location");
                            return requestEndpointData(redirect, escape, data);
                        }
                        return new JSONObject(DataUtils.readBuffer(is));
                    }
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Free text question: label entries from the complex content are stacked under the title, and
     * the field goes below the last of them. Edits flow into the answer through textChanged.
     * Attribute options supply a default value, view bindings, initial focus, the scanner input
     * mode and a hint.
     */
    private void prepareTextQuestion(View topCard, ConstraintLayout cl, ReportDataModel.reportQuestionDataModel question) {
        int currentLanguage = ((DataProvider) mContext).getCurrentLanguage();

        View topView = null;
        JSONArray elementList = question.getComplexContent();
        for (int index = 0; index < elementList.length(); index++) {
            try {
                JSONObject partElement = elementList.getJSONObject(index);
                if (StringUtils.containsIgnoreCase((String) JSONUtils.get(partElement, "class"), "label")) {
                    ConstraintLayout.LayoutParams clp = new ConstraintLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                    clp.leftMargin = BindUtils.dpToPx(mContext, 20);
                    clp.topMargin = BindUtils.dpToPx(mContext, 12);
                    clp.rightMargin = BindUtils.dpToPx(mContext, 20);
                    clp.bottomMargin = BindUtils.dpToPx(mContext, 0);
                    clp.leftToLeft = cl.getId();
                    clp.rightToRight = cl.getId();
                    clp.topToBottom = (topView == null ? topCard.getId() : topView.getId());

                    TextView text = new TextView(mContext);
                    text.setId(ViewCompat.generateViewId());
                    text.setLayoutParams(clp);
                    BindUtils.bind(mContext, text, null, partElement);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        text.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Medium);
                    } else {
                        text.setTextAppearance(mContext, android.R.style.TextAppearance_DeviceDefault_Medium);
                    }

                    cl.addView(text);

                    topView = text;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        ConstraintLayout.LayoutParams elp = new ConstraintLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        elp.leftMargin = BindUtils.dpToPx(mContext, 20);
        elp.topMargin = BindUtils.dpToPx(mContext, 12);
        elp.rightMargin = BindUtils.dpToPx(mContext, 20);
        elp.bottomMargin = BindUtils.dpToPx(mContext, 0);
        elp.leftToLeft = cl.getId();
        elp.rightToRight = cl.getId();
        elp.topToBottom = (topView != null ? topView.getId() : topCard.getId());
        elp.bottomToBottom = cl.getId();

        EditText edit = new EditText(mContext);
        edit.setId(ViewCompat.generateViewId());
        edit.setTag(question);
        edit.setLayoutParams(elp);
        edit.setGravity(Gravity.TOP);

        // EDIT questions are single-line; free text questions may wrap.
        if (question.getQuestionType() == ReportDataModel.QUESTION_TYPE.EDIT_QUESTION) {
            edit.setSingleLine();
        }
        if (question.getQuestionType() == ReportDataModel.QUESTION_TYPE.DATETIME_QUESTION) {
            edit.setSingleLine();
            edit.setInputType(InputType.TYPE_CLASS_DATETIME);
        }
        if (question.getQuestionType() == ReportDataModel.QUESTION_TYPE.DATE_QUESTION) {
            edit.setSingleLine();
            edit.setInputType(InputType.TYPE_DATETIME_VARIATION_DATE | InputType.TYPE_CLASS_DATETIME);
        }
        if (question.getQuestionType() == ReportDataModel.QUESTION_TYPE.TIME_QUESTION) {
            edit.setSingleLine();
            edit.setInputType(InputType.TYPE_DATETIME_VARIATION_TIME | InputType.TYPE_CLASS_DATETIME);
        }

        if (question.getValue() == null) {
            edit.setText(null);
        } else {
            edit.setText((String) question.getValue());
        }
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Not used at the moment!
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Not used at the moment!
            }

            @Override
            public void afterTextChanged(Editable text) {
                textChanged(edit, text);
            }
        });
        cl.addView(edit);

        // The default value is applied before the other options. A focus value of true schedules
        // focus after 100 ms; false clears the flag, so a later field may still be focused.
        if (!"".equalsIgnoreCase(question.getAttribute())) {
            try {
                String defaultValue = String.valueOf(question.getDefaultValue());
                if (!"".equalsIgnoreCase(defaultValue)) {
                    edit.setText(defaultValue);
                    textChanged(edit, new SpannableStringBuilder(defaultValue));
                }
                // The attribute JSON is also passed to BindUtils.bind together with the fragment
                // view.
                JSONObject attributesSet = new JSONObject(question.getAttribute());
                BindUtils.bind(mContext, edit, getView(), attributesSet);
                if (JSONUtils.has(attributesSet, "focus")) {
                    Object focus = JSONUtils.get(attributesSet, "focus");
                    if (focus instanceof Boolean) {
                        mHasFocus = (Boolean) focus;
                    }
                    if (focus instanceof Integer) {
                        mHasFocus = (Integer) focus == 1;
                    }
                    if (mHasFocus) {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(() -> ((AppCompatActivity) mContext).runOnUiThread(() -> {
                            try {
                                edit.requestFocus();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }), 100);
                    }
                }
                if (JSONUtils.has(attributesSet, "inputMode")) {
                    Object inputMode = JSONUtils.get(attributesSet, "inputMode");
                    if (inputMode != null) {
                        if ("physicalScanner".equalsIgnoreCase((String) inputMode)) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                edit.setShowSoftInputOnFocus(false);
                            } else {
                                edit.setInputType(InputType.TYPE_NULL);
                            }
                        }
                    }
                }

                // A dictionary prompt needs both promptDictionaryId and promptTextId. promptText
                // is applied afterwards and wins, and an empty prompt removes the hint.
                if (JSONUtils.has(attributesSet, "promptDictionaryId")) {
                    int promptDictionaryId = (int) JSONUtils.get(attributesSet, "promptDictionaryId");
                    if (JSONUtils.has(attributesSet, "promptTextId")) {
                        int promptTextId = (int) JSONUtils.get(attributesSet, "promptTextId");
                        String promptText = new DictionaryTextProvider(mContext).text(
                                promptDictionaryId,
                                currentLanguage,
                                promptTextId,
                                null
                        );
                        edit.setHint("".equalsIgnoreCase(promptText) ? null : promptText);
                    }
                }
                if (JSONUtils.has(attributesSet, "promptText")) {
                    String promptText = (String) JSONUtils.get(attributesSet, "promptText");
                    edit.setHint("".equalsIgnoreCase(promptText) ? null : promptText);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Whole number question, built like the text question but single-line, with signed integer
     * input, not focusable when read-only, and limited by a MinMaxFilter that rejects decimal
     * separators.
     */
    private void prepareIntegerQuestion(View topCard, ConstraintLayout cl, ReportDataModel.reportQuestionDataModel question) {
        int currentLanguage = ((DataProvider) mContext).getCurrentLanguage();

        View topView = null;
        JSONArray elementList = question.getComplexContent();
        for (int index = 0; index < elementList.length(); index++) {
            try {
                JSONObject partElement = elementList.getJSONObject(index);
                if (StringUtils.containsIgnoreCase((String) JSONUtils.get(partElement, "class"), "label")) {
                    ConstraintLayout.LayoutParams clp = new ConstraintLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                    clp.leftMargin = BindUtils.dpToPx(mContext, 20);
                    clp.topMargin = BindUtils.dpToPx(mContext, 12);
                    clp.rightMargin = BindUtils.dpToPx(mContext, 20);
                    clp.bottomMargin = BindUtils.dpToPx(mContext, 0);
                    clp.leftToLeft = cl.getId();
                    clp.rightToRight = cl.getId();
                    clp.topToBottom = (topView == null ? topCard.getId() : topView.getId());

                    TextView text = new TextView(mContext);
                    text.setId(ViewCompat.generateViewId());
                    text.setLayoutParams(clp);
                    BindUtils.bind(mContext, text, null, partElement);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        text.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Medium);
                    } else {
                        text.setTextAppearance(mContext, android.R.style.TextAppearance_DeviceDefault_Medium);
                    }

                    cl.addView(text);

                    topView = text;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        ConstraintLayout.LayoutParams elp = new ConstraintLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        elp.leftMargin = BindUtils.dpToPx(mContext, 20);
        elp.topMargin = BindUtils.dpToPx(mContext, 12);
        elp.rightMargin = BindUtils.dpToPx(mContext, 20);
        elp.bottomMargin = BindUtils.dpToPx(mContext, 0);
        elp.leftToLeft = cl.getId();
        elp.rightToRight = cl.getId();
        elp.topToBottom = (topView != null ? topView.getId() : topCard.getId());
        elp.bottomToBottom = cl.getId();

        EditText edit = new EditText(mContext);
        edit.setId(ViewCompat.generateViewId());
        edit.setTag(question);
        edit.setLayoutParams(elp);

        edit.setSingleLine();
        edit.setFocusable(!question.getReadOnly());
        edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Not used at the moment!
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Not used at the moment!
            }

            @Override
            public void afterTextChanged(Editable text) {
                textChanged(edit, text);
            }
        });

        // Bounds are read with toInt, so a bound that is not a whole number becomes 0. As for
        // decimals, the filter is installed only when the bounds add up to more than zero, for
        // example 1 and 99.
        float minimum = NumberUtils.toInt(question.getMinValue().replace(",", "."), 0);
        float maximum = NumberUtils.toInt(question.getMaxValue().replace(",", "."), 0);
        if (minimum + maximum > 0) {
            MinMaxFilter filter = new MinMaxFilter();
            filter.setAllowSeparator(false);
            if (NumberUtils.isParsable(question.getMinValue().replace(",", "."))) {
                filter.setMinValue(minimum);
            }
            if (NumberUtils.isParsable(question.getMaxValue().replace(",", "."))) {
                filter.setMaxValue(maximum);
            }
            edit.setFilters(new InputFilter[]{filter});
        }

        cl.addView(edit);

        if (!"".equalsIgnoreCase(question.getAttribute())) {
            try {
                String defaultValue = String.valueOf(question.getDefaultValue());
                if (!"".equalsIgnoreCase(defaultValue)) {
                    edit.setText(defaultValue);
                    textChanged(edit, new SpannableStringBuilder(defaultValue));
                }
                JSONObject attributesSet = new JSONObject(question.getAttribute());
                if (JSONUtils.has(attributesSet, "focus")) {
                    Object focus = JSONUtils.get(attributesSet, "focus");
                    if (focus instanceof Boolean) {
                        mHasFocus = (Boolean) focus;
                    }
                    if (focus instanceof Integer) {
                        mHasFocus = (Integer) focus == 1;
                    }
                    if (mHasFocus) {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(() -> ((AppCompatActivity) mContext).runOnUiThread(() -> {
                            try {
                                edit.requestFocus();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }), 100);
                    }
                }
                if (JSONUtils.has(attributesSet, "promptDictionaryId")) {
                    int promptDictionaryId = (int) JSONUtils.get(attributesSet, "promptDictionaryId");
                    if (JSONUtils.has(attributesSet, "promptTextId")) {
                        int promptTextId = (int) JSONUtils.get(attributesSet, "promptTextId");
                        String promptText = new DictionaryTextProvider(mContext).text(
                                promptDictionaryId,
                                currentLanguage,
                                promptTextId,
                                null
                        );
                        edit.setHint("".equalsIgnoreCase(promptText) ? null : promptText);
                    }
                }
                if (JSONUtils.has(attributesSet, "promptText")) {
                    String promptText = (String) JSONUtils.get(attributesSet, "promptText");
                    edit.setHint("".equalsIgnoreCase(promptText) ? null : promptText);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies the field's text into the card's answer and into the question model. Empty text
     * stores null, so a required question fails validation, and non-empty text removes a
     * validation highlight.
     */
    private void textChanged(View view, Editable text) {
        try {
            if (view.getTag() instanceof ReportDataModel.reportQuestionDataModel) {
                CardView card = (CardView) view.getParent().getParent();
                ReportAnswerModel currentAnswer = (ReportAnswerModel) card.getTag(R.id.report_answer_tag);
                ReportDataModel.reportQuestionDataModel tag = (ReportDataModel.reportQuestionDataModel) view.getTag();
                // The answer also records the index of the question it belongs to.
                currentAnswer.setQuesttionIndex(tag.getIndex());
                if (text != null && !text.toString().isEmpty()) {
                    currentAnswer.setValue(text.toString());
                    tag.setValue(text.toString());
                    markQuestion(card, false);
                } else {
                    currentAnswer.setValue(null);
                    tag.setValue(null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Switch for one element, with 8 dp margins. Its tag is the element, which
     * selectQuestionSwitchChange reads.
     */
    private Switch prepareSelectQuestionSwitch(ReportDataModel.reportQuetionElementDataModel element) {
        ConstraintLayout.LayoutParams clp = new ConstraintLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        clp.leftMargin = BindUtils.dpToPx(mContext, 8);
        clp.topMargin = BindUtils.dpToPx(mContext, 8);
        clp.rightMargin = BindUtils.dpToPx(mContext, 8);
        clp.bottomMargin = BindUtils.dpToPx(mContext, 8);

        Switch button = new Switch(mContext);
        button.setId(ViewCompat.generateViewId());
        button.setTag(element);
        button.setLayoutParams(clp);
        return button;
    }

    /**
     * Element caption: multiple choice lists show the element's command value; other types use the
     * dictionary text, replaced by Text from the element attribute when present.
     */
    private TextView prepareSelectQuestionTextView(ReportDataModel.reportQuestionDataModel pReportQestionDataModel, ReportDataModel.reportQuetionElementDataModel pReportQuestionElementDataModel) {
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = BindUtils.dpToPx(mContext, 20);
        layoutParams.topMargin = BindUtils.dpToPx(mContext, 20);
        layoutParams.rightMargin = BindUtils.dpToPx(mContext, 20);
        layoutParams.bottomMargin = BindUtils.dpToPx(mContext, 0);

        String questionElementText;

        if (pReportQestionDataModel.getQuestionType() == ReportDataModel.QUESTION_TYPE.MULTIPLE_CHOICE_LIST) {
            questionElementText = pReportQuestionElementDataModel.getCommandValue();
        } else {
            int questionElementTextId = pReportQuestionElementDataModel.getTextId();
            int questionLanguage = ((DataProvider) mContext).getCurrentLanguage();
            int questionDictionary = pReportQuestionElementDataModel.getDictionaryId();
            questionElementText = new DictionaryTextProvider(mContext).text(questionDictionary, questionLanguage, questionElementTextId, null);

            if (!"".equalsIgnoreCase(pReportQuestionElementDataModel.getAttribute())) {
                try {
                    JSONObject json = new JSONObject(pReportQuestionElementDataModel.getAttribute());
                    if (JSONUtils.has(json, "Text")) {
                        questionElementText = (String) JSONUtils.get(json, "Text");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        TextView qestionElementTextView = new TextView(mContext);
        qestionElementTextView.setId(ViewCompat.generateViewId());
        qestionElementTextView.setLayoutParams(layoutParams);
        qestionElementTextView.setText(questionElementText);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            qestionElementTextView.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Medium);
        } else {
            qestionElementTextView.setTextAppearance(mContext, android.R.style.TextAppearance_DeviceDefault_Medium);
        }

        return qestionElementTextView;
    }

    /**
     * Reacts to a switch of a choice question: records the answer, enforces single selection or
     * the maximum count, shows the comment field, and rebuilds the following cards according to
     * branching. mLock suppresses the calls caused by this method's own setChecked and rendering.
     */
    private void selectQuestionSwitchChange(CompoundButton buttonView, boolean isChecked) {
        try {
            if (mLock) {
                return;
            }
            DataUtils.hideSoftKeyboard(mContext, getView());

            int INTEGER_EMPTY = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);

            if (!(buttonView.getTag() instanceof ReportDataModel.reportQuetionElementDataModel)) {
                return;
            }

            ReportDataModel.reportQuetionElementDataModel questionElement = (ReportDataModel.reportQuetionElementDataModel) buttonView.getTag();

            LinearLayout reportConstraintLayout = (LinearLayout) getView().findViewById(R.id.reportContainer);

            // The owning question is looked up by the element's question index.
            ReportDataModel.reportQuestionDataModel question = null;
            for (int questionIndex = 0; questionIndex < mReport.getQuestions().size(); questionIndex++) {
                if (mReport.getQuestions().get(questionIndex).getIndex() == questionElement.getQuestionIndex()) {
                    question = mReport.getQuestions().get(questionIndex);
                    break;
                }
            }

            ConstraintLayout questionContainerConstraintLayout = (ConstraintLayout) buttonView.getParent();
            CardView questionCardView = (CardView) questionContainerConstraintLayout.getParent();
            ReportAnswerModel reportAnswerModel = (ReportAnswerModel) questionCardView.getTag(R.id.report_answer_tag);
            reportAnswerModel.setQuesttionIndex(question.getIndex());

            // Single-selection types: every element answer is set to 1 for the toggled element and
            // 0 for the others, before it is known whether the switch was checked or unchecked.
            if (!((question.getQuestionType() == ReportDataModel.QUESTION_TYPE.MULTIPLE_CHOICE_LIST) || (question.getQuestionType() == ReportDataModel.QUESTION_TYPE.MULTIPLE_CHOICE_QUESTION))) {
                for (int reportElementAnswerIndex = 0; reportElementAnswerIndex < reportAnswerModel.getReportElementAnswers().size(); reportElementAnswerIndex++) {
                    int questionElementIndex = reportAnswerModel.getReportElementAnswers().get(reportElementAnswerIndex).getQuestionElementIndex();
                    reportAnswerModel.getReportElementAnswers().get(reportElementAnswerIndex).setValue((questionElementIndex == questionElement.getIndex()) ? 1 : 0);
                }
            }

            // Maximum for multiple choice: counting stops once the answers already set to 1 reach
            // MaxValue, and the new check is then undone under the lock. With MaxValue 2 and two
            // answers at 1, checking a third switch reverts it; its own answer is not yet set, so
            // it is not counted.
            if (((question.getQuestionType() == ReportDataModel.QUESTION_TYPE.MULTIPLE_CHOICE_LIST) || (question.getQuestionType() == ReportDataModel.QUESTION_TYPE.MULTIPLE_CHOICE_QUESTION))
                    && !"".equalsIgnoreCase(question.getMaxValue())) {
                int maxValue = Integer.parseInt(question.getMaxValue());
                if ((maxValue > 0) && (isChecked == true)) {
                    int ischecked = 0;
                    for (int reportElementAnswerIndex = 0; reportElementAnswerIndex < reportAnswerModel.getReportElementAnswers().size(); reportElementAnswerIndex++) {
                        Object answerValue = reportAnswerModel.getReportElementAnswers().get(reportElementAnswerIndex).getValue();

                        if ((answerValue != null) && (((Integer) answerValue).intValue() == 1)) {
                            ischecked++;
                        }
                        if (ischecked >= maxValue) {
                            mLock = true;
                            try {
                                buttonView.setChecked(false);
                            } finally {
                                mLock = false;
                            }
                            return;
                        }
                    }
                }
            }

            // Multiple choice: only the toggled element's answer changes, to 1 or 0.
            if ((question.getQuestionType() == ReportDataModel.QUESTION_TYPE.MULTIPLE_CHOICE_LIST) || (question.getQuestionType() == ReportDataModel.QUESTION_TYPE.MULTIPLE_CHOICE_QUESTION)) {
                for (int reportElementAnswerIndex = 0; reportElementAnswerIndex < reportAnswerModel.getReportElementAnswers().size(); reportElementAnswerIndex++) {
                    int questionElementIndex = reportAnswerModel.getReportElementAnswers().get(reportElementAnswerIndex).getQuestionElementIndex();
                    if (questionElementIndex == questionElement.getIndex()) {
                        reportAnswerModel.getReportElementAnswers().get(reportElementAnswerIndex).setValue((isChecked) ? 1 : 0);
                    }
                }
            }

            if (isChecked) {
                markQuestion(questionCardView, false);
            }

            // Checking an element of a single-selection question turns the other switches off
            // under the lock, like radio buttons.
            if (isChecked && ((question.getQuestionType() != ReportDataModel.QUESTION_TYPE.MULTIPLE_CHOICE_LIST) && (question.getQuestionType() != ReportDataModel.QUESTION_TYPE.MULTIPLE_CHOICE_QUESTION))) {
                try {
                    mLock = true;
                    for (int switchIndex = 0; switchIndex < questionContainerConstraintLayout.getChildCount(); switchIndex++) {
                        if (questionContainerConstraintLayout.getChildAt(switchIndex) instanceof Switch) {
                            Switch questionSwitch = (Switch) questionContainerConstraintLayout.getChildAt(switchIndex);
                            if (questionSwitch.getId() != buttonView.getId()) {
                                questionSwitch.setChecked(false);
                            }
                        }
                    }
                } finally {
                    mLock = false;
                }
            }

            // Unchecking a single choice clears the question's value and sets the toggled answer
            // back to 0.
            if (isChecked == false && (question.getQuestionType() == ReportDataModel.QUESTION_TYPE.SINGLE_CHOICE_QUESTION)) {
                question.setValue(null);
                for (int reportElementAnswerIndex = 0; reportElementAnswerIndex < reportAnswerModel.getReportElementAnswers().size(); reportElementAnswerIndex++) {
                    int questionElementIndex = reportAnswerModel.getReportElementAnswers().get(reportElementAnswerIndex).getQuestionElementIndex();
                    if (questionElementIndex == questionElement.getIndex()) {
                        reportAnswerModel.getReportElementAnswers().get(reportElementAnswerIndex).setValue((isChecked) ? 1 : 0);
                    }
                }
            }

            // Unchecking a yes/no switch checks the other switch without the lock, so that
            // switch's own listener runs the checked path. A yes/no question therefore never stays
            // with nothing selected.
            if (isChecked == false && question.getQuestionType() == ReportDataModel.QUESTION_TYPE.YES_NO_QUESTION) {
                for (int questionElementIndex = 0; questionElementIndex < questionContainerConstraintLayout.getChildCount(); questionElementIndex++) {
                    if (questionContainerConstraintLayout.getChildAt(questionElementIndex) instanceof Switch) {
                        Switch questionSwitch = (Switch) questionContainerConstraintLayout.getChildAt(questionElementIndex);
                        if (questionSwitch.getId() != buttonView.getId()) {
                            questionSwitch.setChecked(true);
                        }
                    }
                }
                return;
            }

            // The comment field is the EditText tagged with comment_tag. It is visible while some
            // checked switch belongs to an element that requires a comment, and the question then
            // requires one; when hidden, the comment text is cleared.
            EditText questionEditText = null;
            for (int editTextIndex = 0; editTextIndex < questionContainerConstraintLayout.getChildCount(); editTextIndex++) {
                if (questionContainerConstraintLayout.getChildAt(editTextIndex) instanceof EditText) {
                    questionEditText = (EditText) questionContainerConstraintLayout.getChildAt(editTextIndex);
                    if ((questionEditText.getTag(R.id.comment_tag) instanceof Boolean) && ((Boolean) questionEditText.getTag(R.id.comment_tag)) == true) {
                        break;
                    } else {
                        questionEditText = null;
                    }
                }
            }

            question.setCommentRequired(false);
            if (questionEditText != null) {

                question.setCommentRequired(questionElement.getCommentRequired());

                int editTextVisibility = View.GONE;
                for (int switchIndex = 0; switchIndex < questionContainerConstraintLayout.getChildCount(); switchIndex++) {
                    if (questionContainerConstraintLayout.getChildAt(switchIndex) instanceof Switch) {
                        Switch questionSwitch = (Switch) questionContainerConstraintLayout.getChildAt(switchIndex);
                        if (questionSwitch.getTag() instanceof ReportDataModel.reportQuetionElementDataModel) {
                            ReportDataModel.reportQuetionElementDataModel qe = (ReportDataModel.reportQuetionElementDataModel) questionSwitch.getTag();

                            if (questionSwitch.isChecked() && qe.getCommentRequired()) {
                                editTextVisibility = View.VISIBLE;
                                question.setCommentRequired(qe.getCommentRequired());
                                break;
                            }
                        }
                    }
                }

                questionEditText.setVisibility(editTextVisibility);

                if (editTextVisibility == View.GONE) {
                    question.setComment("");
                    questionEditText.setText("");
                } else {
                    question.setComment(String.valueOf(reportAnswerModel.getComment()));
                    questionEditText.setText(String.valueOf(reportAnswerModel.getComment()));
                }
            }

            int nextQuestionIndex = INTEGER_EMPTY;

            LinearLayout reportContainer = (LinearLayout) getView().findViewById(R.id.reportContainer);
            CardView questionContainer = (CardView) buttonView.getParent().getParent();
            // An alternative question drops every card after its own.
            if (question.getAlternative()) {
                for (int cardViewIndex = reportContainer.getChildCount() - 1; cardViewIndex >= 0; cardViewIndex--) {
                    if (reportContainer.getChildAt(cardViewIndex) == questionContainer) {
                        break;
                    } else {
                        reportContainer.removeView(reportContainer.getChildAt(cardViewIndex));
                    }
                }
            }

            // A question counts as branching when any element names a follow-up index; such a
            // question also drops every card after its own.
            for (int questionElementIndex = 0; questionElementIndex < question.getElements().size(); questionElementIndex++) {
                nextQuestionIndex = question.getElements().get(questionElementIndex).getNextQuestionIndex();
                if (nextQuestionIndex > INTEGER_EMPTY) {
                    break;
                }
            }

            if (nextQuestionIndex > INTEGER_EMPTY) {
                for (int cardViewIndex = reportContainer.getChildCount() - 1; cardViewIndex >= 0; cardViewIndex--) {
                    if (reportContainer.getChildAt(cardViewIndex) == questionContainer) {
                        break;
                    } else {
                        reportContainer.removeView(reportContainer.getChildAt(cardViewIndex));
                    }
                }
            }

            // stays true when the question card is not in the container
            boolean lastQuestionOnList = true;

            // Follow-up questions are rendered only when this card is now the last one, so
            // changing an earlier card in a non-branching part does not duplicate the cards below
            // it.
            for (int childIndex = reportContainer.getChildCount() - 1; childIndex >= 0; childIndex--) {
                if (reportContainer.getChildAt(childIndex) == questionContainer) {
                    if (childIndex == reportContainer.getChildCount() - 1) {
                        lastQuestionOnList = true;
                    } else {
                        lastQuestionOnList = false;
                    }
                }
            }

            // A checked element with a follow-up renders from the follow-up's position with
            // startAlternative set, so the target shows even when it is marked alternative. An
            // element that jumps to question 40 renders from wherever question 40 sits in the
            // list.
            int questionJumpIndex = questionElement.getNextQuestionIndex();
            if (isChecked && questionJumpIndex > INTEGER_EMPTY) {
                for (int questionJumpIndexOnList = 0; questionJumpIndexOnList < mReport.getQuestions().size(); questionJumpIndexOnList++) {
                    if (mReport.getQuestions().get(questionJumpIndexOnList).getIndex() == questionJumpIndex) {
                        mLock = true;
                        try {
                            // Rendering runs under the lock, so the switches it creates cannot
                            // trigger this method.
                            if (lastQuestionOnList) {
                                renderReportQuestions(questionJumpIndexOnList, reportConstraintLayout, mReport, true, false);
                            }
                        } finally {
                            mLock = false;
                        }
                        return;
                    }
                }
            }

            // Otherwise rendering continues from the next non-alternative question after this one.
            int nextQuestionOnList = mReport.getQuestions().indexOf(question) + 1;

            for (int reportQuestionIndex = nextQuestionOnList; reportQuestionIndex < mReport.getQuestions().size(); reportQuestionIndex++) {
                if (mReport.getQuestions().get(reportQuestionIndex).getAlternative() == false) {
                    mLock = true;

                    try {
                        if (lastQuestionOnList) {
                            renderReportQuestions(reportQuestionIndex, reportConstraintLayout, mReport, false, false);
                        }
                    } finally {
                        mLock = false;
                    }
                    return;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one card for the question with the given index and appends it at the end of the
     * report. Returns the card, or null when no question has that index or building fails. An
     * empty barcode field in the card gets focus unless another field has it.
     */
    private CardView renderReportQuestion(int questionIndex) {

        try {
            LinearLayout reportContainer = (LinearLayout) getView().findViewById(R.id.reportContainer);
            int INTEGER_EMPTY = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);

            for (int reportQuestionIndex = 0; reportQuestionIndex < mReport.getQuestions().size(); reportQuestionIndex++) {
                ReportDataModel.reportQuestionDataModel reportQuestionDataModel = mReport.getQuestions().get(reportQuestionIndex);

                if (reportQuestionDataModel.getIndex() == questionIndex) {
                    CardView questionCardView = prepareReportCard(reportContainer, reportQuestionDataModel);
                    ConstraintLayout questionConstraintLayout = prepareReportCardLayout(questionCardView, reportQuestionDataModel);
                    TextView questionTextView = prepareQuestionToolbar(questionConstraintLayout, reportQuestionDataModel);
                    View questionToolbar = prepareQuestionToolbarDivider(questionTextView, questionConstraintLayout);
                    int nextIndex = prepareQuestionContent(questionToolbar, questionConstraintLayout, reportQuestionDataModel);

                    if (nextIndex > INTEGER_EMPTY) {
                        return questionCardView;
                    } else {
                        if (reportQuestionDataModel.getQuestionType() == ReportDataModel.QUESTION_TYPE.BARCODE_SCANNER_QUESTION) {
                            for (int questionContainerChildIndex = 0; questionContainerChildIndex < questionConstraintLayout.getChildCount(); questionContainerChildIndex++) {
                                if (questionConstraintLayout.getChildAt(questionContainerChildIndex) instanceof EditText) {
                                    EditText barcodeEditTest = (EditText) questionConstraintLayout.getChildAt(questionContainerChildIndex);
                                    if ("".equalsIgnoreCase(barcodeEditTest.getText().toString())) {
                                        if (mHasFocus == false) {
                                            Handler uiHandler = new Handler(Looper.getMainLooper());
                                            uiHandler.postDelayed(
                                                    () -> {
                                                        ((AppCompatActivity)mContext).runOnUiThread(
                                                        () -> {
                                                            try {
                                                                barcodeEditTest.requestFocus();
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        });
                                                    }, 100);
                                            mHasFocus = true;
                                        }
                                    }

                                }
                            }
                        }
                        return questionCardView;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;

    }

    /**
     * Removes every card whose question comes later by ordinal number, resetting those questions'
     * values and element values first. Walking backwards keeps removals from shifting cards not
     * yet visited.
     */
    private void cleanContent(ReportDataModel.reportQuestionDataModel reportQuestionDataModel) {
        try {

            LinearLayout reportContainer = (LinearLayout) getView().findViewById(R.id.reportContainer);

            for (int viewIndex = reportContainer.getChildCount() - 1; viewIndex >= 0; viewIndex--) {
                View childView = reportContainer.getChildAt(viewIndex);
                if (childView instanceof CardView) {
                    if (childView.getTag() instanceof ReportDataModel.reportQuestionDataModel) {
                        if (((ReportDataModel.reportQuestionDataModel) childView.getTag()).getOrdinalNumber() > reportQuestionDataModel.getOrdinalNumber()) {

                            cleanQuestion((ReportDataModel.reportQuestionDataModel) childView.getTag());

                            reportContainer.removeView(childView);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the question's value and every element's value, so a redrawn card starts empty.
     */
    private void cleanQuestion(ReportDataModel.reportQuestionDataModel reportQuestionDataModel) {
        try {
            reportQuestionDataModel.setValue(null);

            for (int questionElementIndex = 0; questionElementIndex < reportQuestionDataModel.getElements().size(); questionElementIndex++) {
                ReportDataModel.reportQuetionElementDataModel element = reportQuestionDataModel.getElements().get(questionElementIndex);
                element.setValue(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Switch group for choice questions: one row per element, with the caption on the left and the
     * switch on the right, centred on the caption. Each row sits under the previous one, and the
     * first under the divider. A comment field follows, tagged with comment_tag and shown at first
     * according to the question. Returns the largest next-question index among the elements.
     */
    private int prepareSwitchQuestion(View parentView, ConstraintLayout questionConstraintLayout, ReportDataModel.reportQuestionDataModel reportQuestionDataModel) {
        int lastNonLinearQuestionSelectIndex = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
        int nextQuestionIndex = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);

        for (int questionSelectIndex = 0; questionSelectIndex < reportQuestionDataModel.getElements().size(); questionSelectIndex++) {
            ReportDataModel.reportQuetionElementDataModel questionElement = reportQuestionDataModel.getElements().get(questionSelectIndex);

            if (questionElement.getNextQuestionIndex() > nextQuestionIndex) {
                nextQuestionIndex = questionElement.getNextQuestionIndex();
            }

            Switch questionSelect = prepareSelectQuestionSwitch(questionElement);

            questionSelect.setOnCheckedChangeListener(this::selectQuestionSwitchChange);

            ConstraintLayout.LayoutParams questionSwitchLayoutParams = (ConstraintLayout.LayoutParams) questionSelect.getLayoutParams();
            questionSwitchLayoutParams.rightToRight = questionConstraintLayout.getId();

            TextView qestionElementTextView = prepareSelectQuestionTextView(reportQuestionDataModel, questionElement);

            ConstraintLayout.LayoutParams questionElementTextViewLayoutParams = (ConstraintLayout.LayoutParams) qestionElementTextView.getLayoutParams();
            questionElementTextViewLayoutParams.leftToLeft = questionConstraintLayout.getId();
            questionElementTextViewLayoutParams.rightToLeft = questionSelect.getId();

            questionSwitchLayoutParams.topToTop = qestionElementTextView.getId();
            questionSwitchLayoutParams.bottomToBottom = qestionElementTextView.getId();

            if (questionSelectIndex == 0) {
                questionElementTextViewLayoutParams.topToBottom = parentView.getId();
            } else {
                questionElementTextViewLayoutParams.topToBottom = lastNonLinearQuestionSelectIndex;
            }

            questionConstraintLayout.addView(questionSelect);
            questionConstraintLayout.addView(qestionElementTextView);

            // Keeps the id of the last caption, so the next row and the comment field can be
            // chained under it.
            lastNonLinearQuestionSelectIndex = qestionElementTextView.getId();
        }

        ConstraintLayout.LayoutParams editTextLayoutParams = new ConstraintLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        editTextLayoutParams.leftMargin = BindUtils.dpToPx(mContext, 18);
        editTextLayoutParams.topMargin = BindUtils.dpToPx(mContext, 30);
        editTextLayoutParams.rightMargin = BindUtils.dpToPx(mContext, 18);
        editTextLayoutParams.bottomMargin = BindUtils.dpToPx(mContext, 0);

        editTextLayoutParams.leftToLeft = questionConstraintLayout.getId();
        editTextLayoutParams.rightToRight = questionConstraintLayout.getId();
        editTextLayoutParams.topToBottom = lastNonLinearQuestionSelectIndex;
        editTextLayoutParams.bottomToBottom = questionConstraintLayout.getId();

        int questionCommentLanguage = ((DataProvider) mContext).getCurrentLanguage();
        int questionCommentDictionary = mContext.getResources().getInteger(R.integer.SYSTEM_DICTIONARY);
        int questionCommentTextId = -982; // hint text of the comment field
        String questionComment = new DictionaryTextProvider(mContext).text(questionCommentDictionary, questionCommentLanguage, questionCommentTextId, null);

        final EditText editText = new EditText(mContext);
        editText.setId(ViewCompat.generateViewId());
        editText.setTag(reportQuestionDataModel);
        editText.setTag(R.id.comment_tag, true);
        editText.setLayoutParams(editTextLayoutParams);
        editText.setGravity(Gravity.TOP);
        editText.setHint(questionComment);
        editText.setVisibility(reportQuestionDataModel.getCommentVisibility());
        questionConstraintLayout.addView(editText);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                commentChanged(editText, editable);
            }
        });

        return nextQuestionIndex;
    }

    /**
     * Copies the comment into the answer and the question; empty text stores null. A non-empty
     * comment removes a validation highlight.
     */
    private void commentChanged(EditText editText, Editable editable) {
        try {
            if (editText.getTag() instanceof ReportDataModel.reportQuestionDataModel) {
                CardView questionCardView = (CardView) editText.getParent().getParent();
                ReportAnswerModel reportAnswerModel = (ReportAnswerModel) questionCardView.getTag(R.id.report_answer_tag);
                ReportDataModel.reportQuestionDataModel question1 = (ReportDataModel.reportQuestionDataModel) editText.getTag();
                if (editable != null && !editable.toString().isEmpty()) {
                    question1.setComment(editable.toString());
                    reportAnswerModel.setComment(editable.toString());
                    markQuestion(questionCardView, false);
                } else {
                    reportAnswerModel.setComment(null);
                    question1.setComment(null);
                }
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A 1 dp divider drawn with the theme's listDivider, 8 dp below the title; the obtained
     * attributes are recycled after use.
     */
    private View prepareQuestionToolbarDivider(TextView qestionTextView, ConstraintLayout questionConstraintLayout) {
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);

        layoutParams.height = BindUtils.dpToPx(mContext, 1);
        layoutParams.topMargin = BindUtils.dpToPx(mContext, 8);

        layoutParams.leftToLeft = questionConstraintLayout.getId();
        layoutParams.rightToRight = questionConstraintLayout.getId();
        layoutParams.topToBottom = qestionTextView.getId();

        View questionToolbar = new View(mContext);
        questionToolbar.setId(ViewCompat.generateViewId());
        questionToolbar.setLayoutParams(layoutParams);

        final int[] attrs = new int[]{
                android.R.attr.listDivider
        };
        final TypedArray ta = mContext.obtainStyledAttributes(attrs);
        questionToolbar.setBackground(ta.getDrawable(0));
        ta.recycle();

        questionConstraintLayout.addView(questionToolbar);
        return questionToolbar;
    }

    /**
     * Question title: the question's own text when it is non-empty, otherwise its dictionary text
     * in the current language.
     */
    private TextView prepareQuestionToolbar(ConstraintLayout parent, ReportDataModel.reportQuestionDataModel question)
    {
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = BindUtils.dpToPx(mContext, 15);
        layoutParams.topMargin = BindUtils.dpToPx(mContext, 8);
        layoutParams.rightMargin = BindUtils.dpToPx(mContext, 15);

        layoutParams.topToTop = parent.getId();
        layoutParams.leftToLeft = parent.getId();
        layoutParams.rightToRight = parent.getId();

        TextView label = new TextView(mContext);
        label.setLayoutParams(layoutParams);
        label.setId(ViewCompat.generateViewId());
        label.setTag(question);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            label.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Medium);
        else label.setTextAppearance(mContext, android.R.style.TextAppearance_DeviceDefault_Medium);

        int questionTextId = question.getTextId();
        int dictionaryId = question.getDictionaryId();
        int languageId = ((DataProvider) mContext).getCurrentLanguage();
        String label_text = question.getText();
        if ("".equalsIgnoreCase(label_text))
            label.setText(new DictionaryTextProvider(mContext).text(dictionaryId, languageId, questionTextId, null));
        else label.setText(label_text);
        parent.addView(label);
        return label;
    }

    /**
     * Inner layout of a card, tagged with the question and padded 20 dp at the bottom; every
     * widget of the question is placed in it.
     */
    private ConstraintLayout prepareReportCardLayout(CardView card, ReportDataModel.reportQuestionDataModel question)
    {
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);

        layoutParams.topToTop = card.getId();
        layoutParams.bottomToBottom = card.getId();
        layoutParams.leftToLeft = card.getId();
        layoutParams.rightToRight = card.getId();

        ConstraintLayout cardLayout = new ConstraintLayout(mContext);
        cardLayout.setLayoutParams(layoutParams);
        cardLayout.setTag(question);
        cardLayout.setId(ViewCompat.generateViewId());
        cardLayout.setPadding(0, 0, 0, BindUtils.dpToPx(mContext, 20));
        card.addView(cardLayout);
        return cardLayout;
    }

    /**
     * Card for one question, appended to the container with 10 dp margins. It carries the question
     * as its plain tag and a new ReportAnswerModel under report_answer_tag. Validation, saving and
     * every widget listener reach the answer through these tags.
     */
    private CardView prepareReportCard(LinearLayout container, ReportDataModel.reportQuestionDataModel question)
    {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = BindUtils.dpToPx(mContext, 10);
        layoutParams.topMargin = BindUtils.dpToPx(mContext, 10);
        layoutParams.rightMargin = BindUtils.dpToPx(mContext, 10);
        layoutParams.bottomMargin = BindUtils.dpToPx(mContext, 10);

        ReportAnswerModel answer = new pl.rennero.mspeed.report.ReportAnswerModel(mContext, question);

        CardView card = new CardView(mContext);
        card.setLayoutParams(layoutParams);
        card.setTag(question);
        card.setTag(R.id.report_answer_tag, answer);
        card.setId(ViewCompat.generateViewId());
        card.setCardBackgroundColor(Color.WHITE);
        container.addView(card);
        return card;
    }

    /**
     * A forced refresh redraws every card from the current model. It uses the passed view or, when
     * that is null, the fragment view, and does nothing without either.
     */
    @Override
    public void refreshFragment(boolean force, View view)
    {
        int emptyInt = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
        if (view == null) view = getView();
        if (force && view != null)
        {
                clearContent(false);
                renderReportQuestions(emptyInt, (LinearLayout) view.findViewById(R.id.reportContainer), mReport, false, false);
        }
    }

    /**
     * Chooses the report and its context from a configuration object. State is reset and the
     * container hidden first. Menu mode is then read from the host data, and the report is loaded
     * by the first matching key group: Detail, then DetailConfiguration, then DetailTarget and
     * PopupDetailTarget. Later keys can block back navigation, set the on-demand value, append
     * questions, fall back to NextTabTag, set the post request, reload through PopupDetailRequest
     * and set the back fragment.
     */
    @Override
    public void configuration(JSONObject configuration)
    {
        try
        {
            int emptyInt = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
            mMenuRaport = false;
            mPostRequest = emptyInt;
            mReport = null;
            clearContent(true);
            String dataFragment = mContext.getResources().getString(R.string.JSON_DATA_FRAGMENT);
            // MenuReport lives in a JSON string stored in the host data under the
            // JSON_DATA_FRAGMENT key.
            if (JSONUtils.has(((DataProvider) mContext).getData(), dataFragment))
            {
                String dataJSON = ((DataProvider) mContext).getData().getString(dataFragment);
                JSONObject jsonObject = new JSONObject(dataJSON);
                if (JSONUtils.has(jsonObject, "MenuReport"))
                    mMenuRaport = (Boolean) JSONUtils.get(jsonObject, "MenuReport");
            }
            // Detail: the detail text comes from the query, and the report number from the host's
            // Detail6.
            if (JSONUtils.has(configuration, "Detail"))
            {


                mDetail = detailData((String) JSONUtils.get(configuration, "Detail"));
                mReport = reportData(((DataProvider) mContext).getDetail6());
            }
            else if (JSONUtils.has(configuration, "DetailConfiguration"))
            {
                // DetailConfiguration: the report number comes from DetailRequest, else from
                // NextTabTag, else it is INTEGER_EMPTY.
                mDetail = detailData((String) JSONUtils.get(configuration, "DetailConfiguration"));
                int reportRequestId = emptyInt;
                if (JSONUtils.has(configuration, "DetailRequest"))
                {
                    reportRequestId = (int) JSONUtils.get(configuration, "DetailRequest");
                }
                else if (JSONUtils.has(configuration, "NextTabTag"))
                {
                    reportRequestId = (int) JSONUtils.get(configuration, "NextTabTag");
                }
                mReport = reportData(reportRequestId);
            }
            else
            {
                // Target keys load a report only when their detail query produced non-empty text.
                // A popup target, when present, replaces the detail text and, when that text is
                // non-empty, the report.
                if (JSONUtils.has(configuration, "DetailTarget"))
                {
                    mDetail = detailData((String) JSONUtils.get(configuration, "DetailTarget"));

                    if (!"".equalsIgnoreCase(mDetail))
                        mReport = reportData((int) JSONUtils.get(configuration, "DetailRequest"));
                }
                if (JSONUtils.has(configuration, "PopupDetailTarget"))
                {
                    mDetail = detailData((String) JSONUtils.get(configuration, "PopupDetailTarget"));
                    if (!"".equalsIgnoreCase(mDetail)) mReport = reportData((int) JSONUtils.get(configuration, "PopupDetailRequest"));
                }
            }
            if (mReport != null && !"".equalsIgnoreCase(mReport.getAttribute()))
            {
                JSONObject attribute = new JSONObject(mReport.getAttribute());
                // blockBackstack true in the report attribute blocks back navigation; false
                // unblocks it.
                if (JSONUtils.has(attribute, "blockBackstack"))
                {
                    boolean canGoBack = (boolean) JSONUtils.get(attribute, "blockBackstack");
                    ((BackStackNavigator) mContext).setBackStackBlocked(canGoBack);
                }
            }
            if (JSONUtils.has(configuration, "OnDemandReport"))
            {
                mOnDemandReport = (int) JSONUtils.get(configuration, "OnDemandReport");
            }
            // In the configuration, blockBackstack may be an integer, where only 1 blocks and
            // other values leave the state unchanged, or a boolean, which sets the state either
            // way.
            if (JSONUtils.has(configuration, "blockBackstack"))
            {
                Object canGoBack = JSONUtils.get(configuration, "blockBackstack");
                if (canGoBack instanceof Integer)
                    if (((int) canGoBack) == 1)
                            ((BackStackNavigator) mContext).setBackStackBlocked(true);
                if (canGoBack instanceof Boolean)
                    ((BackStackNavigator) mContext).setBackStackBlocked((boolean) canGoBack);
            }
            // Questions in ReportData are appended to the report chosen above; without a report
            // nothing is added.
            if (JSONUtils.has(configuration, "ReportData"))
            {
                reportData((JSONArray) JSONUtils.get(configuration, "ReportData"));
            }
            // NextTabTag loads a report only when none has been chosen yet.
            if (JSONUtils.has(configuration, "NextTabTag") && mReport == null)
            {

                mDetail = detailData((String) JSONUtils.get(configuration, "DetailConfiguration"));
                mReport = reportData((int) JSONUtils.get(configuration, "NextTabTag"));
            }
            if (JSONUtils.has(configuration, "PostRequest"))
            {
                mPostRequest = (int) JSONUtils.get(configuration, "PostRequest");

            }
            // PopupDetailRequest reloads the report and the detail text even when one was chosen
            // above.
            if (JSONUtils.has(configuration, "PopupDetailRequest"))
            {
                mDetail = detailData((String) JSONUtils.get(configuration, "PopupDetailTarget"));
                mReport = reportData((int) JSONUtils.get(configuration, "PopupDetailRequest"));
            }
            // PreviousTab names the fragment that back navigation returns to.
            if (JSONUtils.has(configuration, "PreviousTab"))
            {
                String previousTabTag = (String) JSONUtils.get(configuration, "PreviousTab");
                Fragment previousTab = ((BackStackNavigator) mContext).getFragment("", previousTabTag);
                ((BackStackNavigator) mContext).setBackFragment(previousTab);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Resolves a detail tag by running it as a query with the host data as parameters and
     * returning the first row's Value column. A null or empty tag gives "", and a null cursor
     * returns the tag itself. No row, no Value column or an exception give "". The cursor is
     * closed in every case.
     */
    private String detailData(String tag)
    {
        try
        {
            if (tag == null || "".equalsIgnoreCase(tag)) return "";
            int emptyInt = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
            JSONObject data = ((DataProvider) mContext).getData();
            SQLiteDatabase db = DatabaseHelper.self(mContext).getWritableDatabase();
            Cursor cursor = DatabaseHelper.self(mContext).simpleOpen(mContext, tag, db, data);
            if (cursor == null)
            {
                return tag;
            }
            else
                try
                {
                    if (cursor.moveToFirst())
                    {
                        int valueIndex = DatabaseHelper.getColumnIndex(cursor, "Value");
                        if (valueIndex > emptyInt)
                        {
                            return cursor.getString(valueIndex);
                        }
                    }
                    return "";
                }
                finally
                {
                    if (cursor != null) cursor.close();
                }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return "";
    }

    private ReportDataModel reportData(int request)
    {
        return new ReportDataModel(mContext, request);
    }

    /**
     * Appends questions to the current report; items may be JSON objects or strings holding JSON.
     * An exception stops at the failing item and keeps the items already added.
     */
    private void reportData(JSONArray reportData)
    {
        try
        {
            for (int i = 0; i < reportData.length(); i++)
            {
                JSONObject item = null;
                if (reportData.get(i) instanceof String)
                    item = new JSONObject((String) reportData.get(i));
                else item = (JSONObject) reportData.get(i);
                // Each question is built by fromJSON and added at the end, so the positions of
                // existing questions stay the same.
                mReport.getQuestions().add(new ReportDataModel.reportQuestionDataModel().fromJSON(item));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Opens a list item's file in an external viewer, using a FileProvider content URI with read
     * permission and a MIME type guessed from the file extension.
     */
    @Override
    public void onItemClick(RecyclerViewItemDataModel item)
    {
        try
        {

            Intent view = new Intent();
            view.setAction(Intent.ACTION_VIEW);
            view.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            File file = new File(item.getImageUri());
            // The variable named barcode holds the file's content URI.
            Uri barcode = FileProvider.getUriForFile(mContext, mContext.getPackageName(), file);
            String ext = MimeTypeMap.getFileExtensionFromUrl(barcode.toString());
            view.setDataAndType(barcode, MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext));
            mContext.startActivity(view);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Delete button of a list item: removes the file from disk and the item from the list, then
     * sets the list height to 60 dp per remaining item.
     */
    @Override
    public void onButtonClick(RecyclerView recyclerView, RecyclerViewItemDataModel item)
    {
        try
        {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                File file = new File(item.getImageUri());
                if (file.exists()) file.delete();
                ((RecyclerViewAdapter) adapter).mValues.remove(item);
                adapter.notifyDataSetChanged();
                int newHeight = adapter.getItemCount()* BindUtils.dpToPx(mContext, 60);
                recyclerView.getLayoutParams().height = newHeight;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();

        }
    }

    /**
     * Input filter for number fields. A change is accepted (null) when the text it would produce
     * parses within the set bounds, and rejected ("") otherwise; bounds that were never set do not
     * limit. The candidate text is the existing text followed by the typed text, whatever the
     * cursor position.
     */
    public class MinMaxFilter implements InputFilter
    {
        private float mMinValue;
        private float mMaxValue;
        /**
         * Each bound applies only after its setter has been called.
         */
        private boolean mMinSet = false;
        private boolean mMaxSet = false;
        /**
         * When false, comma and dot are rejected, as in integer fields.
         */
        private boolean mAllowSeparator = true;

        public void setMinValue(float minValue)
        {
            mMinValue = minValue;
            mMinSet = true;
        }

        public void setMaxValue(float maxValue)
        {
            mMaxValue = maxValue;
            mMaxSet = true;
        }

        public void setAllowSeparator(boolean allowSeparator)
        {
            mAllowSeparator = allowSeparator;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
        {
            try
            {
                if (!mAllowSeparator && ",".equalsIgnoreCase(source.toString()))
                    return "";
                if (!mAllowSeparator && ".".equalsIgnoreCase(source.toString()))
                    return "";
                // Spaces and plus signs are never accepted.
                if (" ".equalsIgnoreCase(source.toString()))
                    return "";
                // Commas are treated as dots, so either one can be typed as the separator.
                String output = dest.toString().replace(",", ".") + source.toString().replace(",", ".");
                // A second separator is rejected: with "1.5" already present, typing "," is
                // refused.
                if (dest.toString().replace(",", ".").contains(".") && ".".equalsIgnoreCase(source.toString().replace(",", ".")))
                    return "";
                if ("+".equalsIgnoreCase(source.toString()))
                    return "";
                // A separator cannot start the text, and a minus sign is accepted only as the
                // first character.
                if ("".equalsIgnoreCase(dest.toString()) && ",".equalsIgnoreCase(source.toString()))
                    return "";
                if ("".equalsIgnoreCase(dest.toString()) && ".".equalsIgnoreCase(source.toString()))
                    return "";
                if (!"".equalsIgnoreCase(dest.toString()) && "-".equalsIgnoreCase(source.toString()))
                    return "";
                // Unparsable text counts as 0, so a lone "-" is accepted only when 0 lies within
                // the bounds; with a minimum of 1 the minus sign cannot even be typed. Typing "5"
                // after "12" with a maximum of 100 gives 125 and is refused.
                float input = NumberUtils.toFloat(output);
                if ((!mMinSet || input >= mMinValue) && (!mMaxSet || input <= mMaxValue))
                    return null;
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            // Out-of-range input and any exception both end here and reject the change.
            return "";
        }
    }

    @Override
    public JSONObject fragmentData(JSONObject intent)
    {
        return intent;
    }

    @Override
    public String getFragmentDetail()
    {
        return "ReportTab";
    }

    @Override
    public String getFragmentTag()
    {
        return "REPORT";
    }

    /**
     * Receives scanner broadcasts with the mspeed.scan action. The text comes from one extra name
     * or, when that is absent, from an alternative name. It is trimmed and put into the field with
     * id listBarcodeEdit when that field is visible, and an Enter press is simulated so the
     * field's key listener handles it.
     */
    private class scannerDataWedgeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String data_string = intent.getStringExtra("com.symbol.datawedge.data_string");
                // Fall back to the older DataWedge extra name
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

    /**
     * Receives generic decode broadcasts and writes the barcode_string extra into whichever
     * EditText has focus, followed by a simulated Enter; an empty string is ignored. In a barcode
     * field this reaches endpointKeyListiner just like typed input.
     */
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
