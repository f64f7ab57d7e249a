/*
 * Turns configuration tags into UI actions. A tag resolves to a database query, and the first
 * row's Response column picks what happens: launch an external app, ask a confirm question, or
 * copy the row through response() into a JSONObject. The private perform then applies that object:
 * messages first, then navigation, the camera flow, a map hand-off or a remote request. Remote
 * requests run on worker threads that show a progress dialog and POST JSON with a hashed
 * RequestToken header. The reply goes to commitRemoteResponse, which may run SQL commands, ask and
 * resend, or re-enter perform on the UI thread. Two static fields share the last dialog and the
 * error ringtone between these paths.
 */
package pl.rennero.mspeed.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.Ringtone;
import android.net.SSLCertificateSocketFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.util.Base64OutputStream;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.amulyakhare.textdrawable.TextDrawable;
import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sqlite.database.sqlite.SQLiteDatabase;

import pl.rennero.mspeed.ContainerActivity;
import pl.rennero.mspeed.R;
import pl.rennero.mspeed.attachment.AttachmentFragment;
import pl.rennero.mspeed.database.helper.DatabaseHelper;
import pl.rennero.mspeed.desktop.DesktopDataModel;
import pl.rennero.mspeed.interfaces.ActivityResultReceiver;
import pl.rennero.mspeed.interfaces.BackStackNavigator;
import pl.rennero.mspeed.interfaces.DataProvider;
import pl.rennero.mspeed.interfaces.ErrorProvider;
import pl.rennero.mspeed.interfaces.FragmentNavigator;
import pl.rennero.mspeed.interfaces.PermisionResultReceiver;
import pl.rennero.mspeed.json.utils.JSONUtils;
import pl.rennero.mspeed.log.Log;
import pl.rennero.mspeed.login.LoginFragment;
import pl.rennero.mspeed.login.LoginProgressFragment;
import pl.rennero.mspeed.report.ReportFragment;
import pl.rennero.mspeed.structure.CreateStructureHelper;
import pl.rennero.mspeed.text.DictionaryTextProvider;
import pl.rennero.speedmap.common.Length;
import pl.rennero.speedmap.common.LengthUnit;
import pl.rennero.speedmap.common.Time;
import pl.rennero.speedmap.common.TimeUnit;
import pl.rennero.speedmap.common.UnitUtilsKt;
import pl.rennero.speedmap.common.Weight;
import pl.rennero.speedmap.common.WeightUnit;
import pl.rennero.speedmap.json.JsonParser;
import pl.rennero.speedmap.layer.model.AllLayerCheckCondition;
import pl.rennero.speedmap.layer.model.CircleTrigger;
import pl.rennero.speedmap.layer.model.DistanceLayerCheckCondition;
import pl.rennero.speedmap.layer.model.LayerPoint;
import pl.rennero.speedmap.layer.model.LayersConfig;
import pl.rennero.speedmap.layer.model.MapLayer;
import pl.rennero.speedmap.layer.model.PeriodLayerCheckCondition;
import pl.rennero.speedmap.layer.model.PointTriggerType;
import pl.rennero.speedmap.location.model.CurrentLocation;
import pl.rennero.speedmap.location.model.DefinedLocation;
import pl.rennero.speedmap.location.model.EncodedPoints;
import pl.rennero.speedmap.location.model.ExactPoints;
import pl.rennero.speedmap.location.model.PathPointInfo;
import pl.rennero.speedmap.location.model.Position;
import pl.rennero.speedmap.location.model.RouteLocation;
import pl.rennero.speedmap.location.model.RouteLocationType;
import pl.rennero.speedmap.location.model.SequentialPathPointsInfo;
import pl.rennero.speedmap.routing.model.Restriction;
import pl.rennero.speedmap.routing.model.RouteRequest;
import pl.rennero.speedmap.routing.model.RouteRestrictionsPenalty;
import pl.rennero.speedmap.routing.model.RoutingOptions;
import pl.rennero.speedmap.routing.model.RoutingRequestIssue;
import pl.rennero.speedmap.routing.model.RoutingRestrictions;
import pl.rennero.speedmap.routing.model.RoutingType;
import pl.rennero.speedmap.routing.model.TunnelCategory;
import pl.rennero.speedmap.security.KeysParser;
import pl.rennero.speedmap.security.SecurityProvider;
import pl.rennero.speedmap.trace.model.SingleTraceRequest;
import pl.rennero.speedmap.vehicle.model.EmissionType;
import pl.rennero.speedmap.vehicle.model.TrailerModel;
import pl.rennero.speedmap.vehicle.model.Truck;
import pl.rennero.speedmap.vehicle.model.TruckModel;
import pl.rennero.speedmap.vehicle.model.TruckType;

/**
 * All members are static. Many methods cast the Context they receive to AppCompatActivity,
 * DataProvider, FragmentNavigator or other interfaces, so callers must pass an activity that
 * implements every interface the chosen path uses.
 */
public class DataUtils {

    /**
     * Last dialog shown by requestMessageResponse or requestErrorResponse. Each new one dismisses
     * it before taking its place, and the map-view and remote-request branches of perform dismiss
     * it before they start.
     */
    private static AlertDialog _alertDialog;
    /**
     * Error ringtone from the settings. Each private perform call re-reads it, and
     * executeRemoteRequest loads it when it is still null. Every play() call is posted to the UI
     * thread through runOnUiThread.
     */
    private static Ringtone _errorRingtone;

    /**
     * Opens the URI with ACTION_VIEW only when some activity resolves it. The result is true
     * whether or not anything was started, so a web-browser response counts as handled either way.
     */
    public static boolean launchUri(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if(intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
        return true;
    }

    /**
     * Opens the system settings page for this application; menuItemClick uses it for the
     * RESPONSE_PACKAGE_DETAIL tag.
     */
    private static boolean lanunchPackageDetails(Context context) {
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri));
        return true;
    }

    /**
     * Shows a non-cancelable dialog that sums up the package, build, device and database state;
     * menuItemClick uses it for RESPONSE_APPLICATION_INFO. The context must be an
     * AppCompatActivity because its title and window are used.
     */
    private static boolean applicationInformation(Context context) {
        String database = context.getResources().getString(R.string.DATABSE_NAME);
        int databaseVersion = context.getResources().getInteger(R.integer.CURRENT_VERSION);

        // Only currentDatabaseVersion() is read from this helper, for the last line of the
        // message.
        CreateStructureHelper structureHelper = new CreateStructureHelper(context, database, databaseVersion);
        String message =   context.getPackageName().concat("\n")
                            .concat("release").concat(" ").concat(String.valueOf(496)).concat("\n")
                            .concat("2023.04.26.1604").concat("\n")
                            .concat(Build.DEVICE).concat(" ").concat(Build.DISPLAY);

        // The security patch level field exists from API 23, so it is appended only on those
        // releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            message = message.concat("\n").concat("security patch: ").concat(Build.VERSION.SECURITY_PATCH);
        }

        // A serial line is added only below API 28. On API 26 and 27 Build.getSerial() is used in
        // place of the deprecated Build.SERIAL field.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
                message = message.concat("\n").concat("serial: ").concat(Build.getSerial());
            } else {
                message = message.concat("\n").concat("serial: ").concat(Build.SERIAL);
            }

        }

        // The database lines give the SQLite library version, the current configuration sequence
        // and the schema version reported by the structure helper.
        message = message.concat("\n")
                .concat("sqlite: ").concat(DatabaseHelper.databaseVersion(context)).concat("\n")
                .concat("sequence: ").concat(String.valueOf(DatabaseHelper.self(context).currentConfigurationSequence(context))).concat("\n")
                .concat("database version: ").concat(String.valueOf(structureHelper.currentDatabaseVersion()));

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(((AppCompatActivity) context).getTitle());
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setCancelable(false);
        // Closing the dialog re-applies sticky immersive mode with the navigation bar hidden on
        // the activity's decor view.
        alertDialogBuilder.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
            dialogInterface.dismiss();
            ((AppCompatActivity) context).getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        });

        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
        return true;
    }

    /**
     * Starts the system folder picker on API 26 and later, preset to pickerInitialUri. The chosen
     * tree arrives in the activity's onActivityResult under the given request code. On older
     * releases nothing happens.
     */
    @TargetApi(26)
    public static void openDirectory(Context context, int request, Uri pickerInitialUri) {
            if(Build.VERSION.SDK_INT >= 26) {
                // Choose a directory using the system's file picker.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, pickerInitialUri);
                ((AppCompatActivity)context).startActivityForResult(intent, request);
            }
    }


    /**
     * Reads a content URI as text through the content resolver. Lines are joined with no
     * separator, so a file holding a, newline, b comes back as "ab". Any failure, including a null
     * stream from the resolver, returns an empty string.
     */
    public static String readFromUri(Context context, Uri uri) {
        try {
            StringBuilder stringBuilder = new StringBuilder();
            try (InputStream inputStream =
                         context.getContentResolver().openInputStream(uri);
                 BufferedReader reader = new BufferedReader(
                         new InputStreamReader(inputStream))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }
            }
            return stringBuilder.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Drains the stream line by line with the same joining rule as readFromUri. On an IOException
     * the partial text is thrown away and "" is returned. The stream is not closed here;
     * requestEndpointData closes it through its try-with-resources.
     */
    public static String readBuffer(InputStream inputStream) {
            String line = "";
            StringBuilder sb = new StringBuilder();

        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
        try {
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            sb = new StringBuilder();
        }
        return sb.toString();
    }


    /**
     * Supplies the DeviceId request header. Without READ_PHONE_STATE it returns "". Below API 26
     * the telephony device id is used. From API 26 the IMEI is used, and when that is null, empty
     * or throws, the secure ANDROID_ID setting replaces it. An exception keeps whatever value was
     * obtained before it.
     */
    public static String deviceId(Context activity) {
        String deviceId = "";
        try {
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return "";
            } else {
                    TelephonyManager telephonyManager  = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        deviceId = telephonyManager.getDeviceId();
                    } else {
                        try {
                            // getImei can throw a SecurityException where access is restricted.
                            // The exception is printed and deviceId stays empty, so the ANDROID_ID
                            // fallback below takes over.
                            deviceId = telephonyManager!=null? telephonyManager.getImei() : "";
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if(deviceId == null || "".equalsIgnoreCase(deviceId)) {
                            deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
                        }
                    }

                    // This second fallback also covers the pre-26 path, where getDeviceId can
                    // return null.
                    if(deviceId == null || deviceId.isEmpty()) {
                            deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
                    }


            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return deviceId;
    }

    /**
     * Launches the remote-support app, trying the store build's package first and then a vendor
     * build's. When neither is installed, it shows system dictionary text -998 formatted with the
     * app's display name and offers the store listing. Returns true only when the app was actually
     * started.
     */
    private static boolean launchTeamViewer(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.teamviewer.quicksupport.market");
        if(intent == null) {
            intent = context.getPackageManager().getLaunchIntentForPackage("com.teamviewer.quicksupport.samsung");
        }

        if(intent == null) {
            int dictionary = context.getResources().getInteger(R.integer.SYSTEM_DICTIONARY);
            int lang = ((DataProvider)context).getCurrentLanguage();
            DictionaryTextProvider dictionaryTextProvider = new DictionaryTextProvider(context);
            String message =  dictionaryTextProvider.text(dictionary, lang, -998, null);

            String negativeButton = ((DataProvider) context).getNegativeButtonText();
            String positiveButton = ((DataProvider) context).getPositiveButtonText();

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(((AppCompatActivity)context).getTitle());
            builder.setMessage(String.format(message, "TeamViewer"));
            builder.setCancelable(false);
            builder.setPositiveButton(positiveButton,(dialogInterface, i) -> {
                dialogInterface.dismiss();
                launchUri(context, "market://details?id=com.teamviewer.quicksupport.market");
            });
            builder.setNegativeButton(negativeButton, (dialogInterface, i) -> dialogInterface.dismiss());
            builder.create().show();
            return false;
        } else {
            context.startActivity(intent);
            return true;
        }
    }

    /**
     * Applies a response object built by response() or received from a server, then acts on
     * nextTag, which is the response code. Side effects run in a fixed order: error sound, Detail1
     * to Detail6 setters, message dialog, toast, snackbar. Stop may then end processing; otherwise
     * navigation or a request follows, depending on nextTag. There is no try block here, so a
     * failed cast propagates to the caller. The boolean mostly reports whether a fragment, the
     * camera flow or a chained perform took over.
     */
    private static boolean perform(Context context, View view, int nextTag, JSONObject data, SQLiteDatabase database) {
        // The ringtone is re-read from settings on every call, and stop() is called on it before
        // anything else is processed.
        _errorRingtone = DatabaseHelper.errorRingtoneSettings(context);

        if(_errorRingtone != null) {
            _errorRingtone.stop();
        }

        // errorSound may arrive as a Boolean or as the integer 1; any other type counts as false.
        // The key is removed after reading, so a later pass over the same object does not play the
        // tone again.
        if(JSONUtils.has(data,"errorSound")) {
            Object errorSound = JSONUtils.get(data, "errorSound");
            boolean performErrorSound = errorSound instanceof Boolean ? ((Boolean) errorSound).booleanValue() : false;
                    performErrorSound = errorSound instanceof Integer ? ((int)errorSound == 1 ? true : false) : performErrorSound;
                    JSONUtils.remove(data,"errorSound");

                if(performErrorSound) {
                    if (_errorRingtone != null) {
                        ((AppCompatActivity) context).runOnUiThread(() -> {
                            try {
                                _errorRingtone.stop();
                                _errorRingtone.play();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });
                    }
                }
            }

        // Detail1 to Detail6 are pushed into the DataProvider. A non-null value must be an
        // Integer, because the cast throws for any other type.
        if(JSONUtils.has(data,"Detail1")) {
            Object itemDetail = JSONUtils.get(data, "Detail1");
            if(itemDetail != null) {
                int value = (int)itemDetail;
                ((DataProvider) context).setDetail1(value);

            }
        }

        if(JSONUtils.has(data,"Detail2")) {
            Object itemDetail = JSONUtils.get(data, "Detail2");
            if(itemDetail != null) {
                int value = (int)itemDetail;
                ((DataProvider) context).setDetail2(value);
            }
        }

        if(JSONUtils.has(data,"Detail3")) {
            Object itemDetail = JSONUtils.get(data, "Detail3");
            if(itemDetail != null) {
                int value = (int)itemDetail;
                ((DataProvider) context).setDetail3(value);
            }
        }

        if(JSONUtils.has(data,"Detail4")) {
            Object itemDetail = JSONUtils.get(data, "Detail4");
            if(itemDetail != null) {
                int value = (int)itemDetail;
                ((DataProvider) context).setDetail4(value);
            }
        }

        if(JSONUtils.has(data,"Detail5")) {
            Object itemDetail = JSONUtils.get(data, "Detail5");
            if(itemDetail != null) {
                int value = (int)itemDetail;
                ((DataProvider) context).setDetail5(value);
            }
        }

        if(JSONUtils.has(data,"Detail6")) {
            Object itemDetail = JSONUtils.get(data, "Detail6");
            if(itemDetail != null) {
                int value = (int)itemDetail;
                ((DataProvider) context).setDetail6(value);
            }
        }

        // A non-empty ResponseMessage is shown in an OK dialog titled with the activity title.
        // Unlike requestErrorResponse, this dialog is not stored in _alertDialog, so a later
        // message does not replace it.
        if(data.has("ResponseMessage")) {
            String message = (String) JSONUtils.get(data,"ResponseMessage");
            if(!"".equalsIgnoreCase(message)) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setTitle(((AppCompatActivity)context).getTitle());
                alertDialogBuilder.setMessage(message);
                alertDialogBuilder.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> dialogInterface.dismiss());
                alertDialogBuilder.show();
            }
        }

        // A non-empty ToastMessage is shown as a long toast.
        if(data.has("ToastMessage")) {
            String message = (String) JSONUtils.get(data,"ToastMessage");
            if(!"".equalsIgnoreCase(message)) {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        }

        // SnackbarDictionary and SnackbarText, which must both be present, pick a localized text
        // for the current language from the given database. Each element of the TextArgument JSON
        // array replaces the next "%s" in order: "Saved %s of %s" with ["3","5"] becomes "Saved 3
        // of 5". Arguments beyond the last placeholder change nothing.
        if(JSONUtils.has(data,"SnackbarDictionary")) {
            int dictionaryIndex = (int)JSONUtils.get(data,"SnackbarDictionary");
            int dictionaryText = (int) JSONUtils.get(data,"SnackbarText");

            int lang = ((DataProvider)context).getCurrentLanguage();
            DictionaryTextProvider dictionaryTextProvider = new DictionaryTextProvider(context);
            String message =  dictionaryTextProvider.text(dictionaryIndex, lang, dictionaryText, database);

            if(JSONUtils.has(data,"TextArgument")) {
                String textArgument = (String) JSONUtils.get(data,"TextArgument");
                try {
                    JSONArray arguments = new JSONArray(textArgument);
                    for(int arg=0; arg<arguments.length();arg++) {
                        message = message.replaceFirst("%s", arguments.getString(arg));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            final String finalMessage = message;
            if(!"".equalsIgnoreCase(message)) {
                // The snackbar goes through a Handler on the calling thread's looper with zero
                // delay, so it appears after the current message finishes. This requires the
                // caller to be on a looper thread.
                Handler handler = new Handler();
                handler.postDelayed(() -> Snackbar.make(view, finalMessage, Snackbar.LENGTH_LONG).show(),0);
            }
        }

        // Stop is read as a boolean. When it is true, navigation below is skipped and
        // StopResponse, if present, becomes the return value.
        if(data.has("Stop") && (boolean) JSONUtils.get(data,"Stop") == true) {
            if(JSONUtils.has(data,"StopResponse")) {
                    return (boolean) JSONUtils.get(data,"StopResponse");
            } else {
                // Stop without StopResponse ends the processing here.
                    return true;
            }
        }

        // INTEGER_EMPTY marks "no next tag" and INTEGER_NULL marks "no post request". Both come
        // from resources and are compared by value below.
        int emptyValue = context.getResources().getInteger(R.integer.INTEGER_EMPTY);
        int nullValue = context.getResources().getInteger(R.integer.INTEGER_NULL);

        // With no next tag, the data itself may chain. CircleClickTag runs another configuration
        // first, and its result is ignored. Tag then runs the configuration it names, using
        // NextTabTag as that run's next tag when present, and that result is returned.
        if(nextTag == emptyValue) {
            if(JSONUtils.has(data,"CircleClickTag")) {
                perform(context, view, (int)JSONUtils.get(data,"CircleClickTag"), emptyValue);
            }

            if(JSONUtils.has(data,"Tag")) {
                int tag = (int) JSONUtils.get(data,"Tag");

                if(JSONUtils.has(data,"NextTabTag")) {
                    nextTag = (int) JSONUtils.get(data,"NextTabTag");
                }

                return perform(context, view, tag, nextTag);
            }
        }

        int RESPONSE_REFRESH = context.getResources().getInteger(R.integer.RESPONSE_REFRESH);
        int RESPONSE_RETURN = context.getResources().getInteger(R.integer.RESPONSE_RETURN);
        int RESPONSE_DETAIL = context.getResources().getInteger(R.integer.RESPONSE_DETAIL);
        int RESPONSE_CAMERA_REQUEST = context.getResources().getInteger(R.integer.RESPONSE_CAMERA_REQUEST);
        int RESPONSE_GALLERY_REQUEST = context.getResources().getInteger(R.integer.RESPONSE_GALLERY_REQUEST);
        int RESPONSE_EXECUTE_REPORT = context.getResources().getInteger(R.integer.RESPONSE_EXECUTE_REPORT);
        int RESPONSE_REMOTE_REQUEST = context.getResources().getInteger(R.integer.RESPONSE_REMOTE_REQUEST);
        int RESPONSE_MAPVIEW = context.getResources().getInteger(R.integer.RESPONSE_MAPVIEW);

        final String DETAIL_TARGET = context.getResources().getString(R.string.RESPONSE_ELEMENT_DETAIL_TARGET);

        // Camera request: a new AttachmentFragment is registered as both the activity-result and
        // the permission-result receiver before configuration(data) is called. Results that arrive
        // after that call therefore reach this fragment.
        if(nextTag == RESPONSE_CAMERA_REQUEST) {
            AttachmentFragment fragment = AttachmentFragment.newInstance(null, context, data);
            ((ActivityResultReceiver)context).setActivityResultReceiver(fragment);
            ((PermisionResultReceiver)context).setPermisionResultReceiver(fragment);
            fragment.configuration(data);
            return true;
        }

        // A refresh with a DetailTarget replaces the fragment registered under that tag and passes
        // it the whole data object.
        if(nextTag == RESPONSE_REFRESH && JSONUtils.has(data,DETAIL_TARGET)) {
            String fragmentTag = (String)JSONUtils.get(data, DETAIL_TARGET);
            ((FragmentNavigator) context).replaceFragment(fragmentTag, data);
            return true;
        }

        // Map view: the points are requested on a worker thread behind a non-cancelable progress
        // dialog, then launchMapView hands them to the navigation app. RemoteRequest,
        // RemoteRequestType and RemoteUrl are required. RemoteData must be a JSON object string;
        // anything else fails to parse, and the catch below skips the request without a message.
        if(nextTag == RESPONSE_MAPVIEW) {
            if(_alertDialog != null) {
                _alertDialog.dismiss();
            }

            int lang = ((DataProvider)context).getCurrentLanguage();
            int dictionary = context.getResources().getInteger(R.integer.SYSTEM_DICTIONARY);

            DictionaryTextProvider dictionaryTextProvider = new DictionaryTextProvider(context);
            String message =  dictionaryTextProvider.text(dictionary, lang, -987, database);

            final ProgressDialog progress = new ProgressDialog(context);
            progress.setTitle(((AppCompatActivity)context).getTitle());
            progress.setMessage(message);
            progress.setCancelable(false);
            progress.setIndeterminate(true);

            int remoteRequest = (int)JSONUtils.get(data,"RemoteRequest");
            int remoteRequestType = (int)JSONUtils.get(data,"RemoteRequestType");
            String remoteUrl = (String)JSONUtils.get(data,"RemoteUrl");
            // PostRequest defaults to INTEGER_NULL. The worker runs it only when the value is
            // greater than that.
            int postRequest = JSONUtils.has(data,"PostRequest") ? (int)JSONUtils.get(data,"PostRequest") : nullValue;
            String payload = String.valueOf(JSONUtils.get(data,"RemoteData"));
            boolean encode = false;

            // Encode accepts a Boolean or the integer 1, like errorSound. When it is set, the body
            // is URI-encoded before sending.
            if(JSONUtils.has(data,"Encode")) {
                Object encodeData = JSONUtils.get(data,"Encode");
                encode = encodeData instanceof Boolean ? ((Boolean) encodeData).booleanValue() : false;
                encode = encodeData instanceof Integer ? ((int)encodeData == 1 ? true : false) : encode;
            }

            try {
                // The body is RemoteData plus the request codes, the current language and the user
                // index. These puts overwrite keys of the same name that come from RemoteData.
                JSONObject createRemote = new JSONObject(payload);
                createRemote.put("Request", remoteRequest);
                createRemote.put("RequestType", remoteRequestType);
                createRemote.put("Language", ((DataProvider)context).getCurrentLanguage());
                createRemote.put("UserId", ((DataProvider)context).getCurrentUserIndex());

                boolean finalEncode = encode;
                // Runs off the UI thread because remoteRequestResponse sleeps and does blocking
                // network I/O. It posts its own UI work back through runOnUiThread.
                Thread t = new Thread(() -> {
                    JSONObject mapViewData = remoteRequestResponse(context, view, progress, remoteUrl, finalEncode, createRemote, postRequest);
                    if(mapViewData!=null) {
                        // launchMapView runs on this worker thread; its own failures are caught
                        // and printed inside it.
                        launchMapView(context, mapViewData);
                        if(postRequest > nullValue) executePostRequest(context, view, postRequest);
                    }
                });
                t.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        // Generic remote request: the same preparation as the map view, plus Fingerprint and
        // DeviceId from the DataProvider. Index defaults to the user index when RemoteData does
        // not supply one.
        if(nextTag == RESPONSE_REMOTE_REQUEST) {
            if(_alertDialog != null) {
                _alertDialog.dismiss();
            }

            int lang = ((DataProvider)context).getCurrentLanguage();
            int dictionary = context.getResources().getInteger(R.integer.SYSTEM_DICTIONARY);

            DictionaryTextProvider dictionaryTextProvider = new DictionaryTextProvider(context);
            String message =  dictionaryTextProvider.text(dictionary, lang, -987, database);

            final ProgressDialog progress = new ProgressDialog(context);
            progress.setTitle(((AppCompatActivity)context).getTitle());
            progress.setMessage(message);
            progress.setCancelable(false);
            progress.setIndeterminate(true);

            int remoteRequest = (int)JSONUtils.get(data,"RemoteRequest");
            int remoteRequestType = (int)JSONUtils.get(data,"RemoteRequestType");
            String remoteUrl = (String)JSONUtils.get(data,"RemoteUrl");
            int postRequest = JSONUtils.has(data,"PostRequest") ? (int)JSONUtils.get(data,"PostRequest") : nullValue;
            String payload = String.valueOf(JSONUtils.get(data,"RemoteData"));
            boolean encode = false;

            if(JSONUtils.has(data,"Encode")) {
                Object encodeData = JSONUtils.get(data,"Encode");
                encode = encodeData instanceof Boolean ? ((Boolean) encodeData).booleanValue() : false;
                encode = encodeData instanceof Integer ? ((int)encodeData == 1 ? true : false) : encode;
            }

            try {
                JSONObject createRemote = new JSONObject(payload);
                createRemote.put("Request", remoteRequest);
                createRemote.put("RequestType", remoteRequestType);
                createRemote.put("Language", ((DataProvider)context).getCurrentLanguage());
                createRemote.put("UserId", ((DataProvider)context).getCurrentUserIndex());
                createRemote.put("Fingerprint", ((DataProvider)context).getFingerprint());
                createRemote.put("DeviceId", ((DataProvider)context).getSerial());

                if(!JSONUtils.has(createRemote,"Index")) {
                    createRemote.put("Index", ((DataProvider)context).getCurrentUserIndex());
                }

                boolean finalEncode = encode;
                int finalPostRequest = postRequest;
                // executeRemoteRequest returns true only when the reply completed without a dialog
                // or a PostRequest of its own. Only then does the configured post request run,
                // posted to the UI thread by executePostRequest.
                Runnable runnable = () -> {
                    if(executeRemoteRequest(context, view, progress, remoteUrl, finalEncode, createRemote, finalPostRequest))
                        if(finalPostRequest > nullValue ) executePostRequest(context, view, finalPostRequest);
                };
                Thread t = new Thread(runnable);
                t.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Report execution always opens the ReportTab fragment with this data.
        if(nextTag == RESPONSE_EXECUTE_REPORT) {
            ((FragmentNavigator) context).replaceFragment("ReportTab", data);
            return true;
        }

        // Return and detail codes behave like refresh: the fragment named by DetailTarget is
        // shown.
        if((nextTag == RESPONSE_RETURN || nextTag == RESPONSE_DETAIL) && JSONUtils.has(data,DETAIL_TARGET)) {
            String fragmentTag = (String)JSONUtils.get(data, DETAIL_TARGET);
            ((FragmentNavigator) context).replaceFragment(fragmentTag, data);
            return true;
        }

        // Any other code still navigates when DetailTarget is present. This includes the map-view
        // and remote-request branches above, which do not return. Without DetailTarget the result
        // is false.
        if(JSONUtils.has(data,DETAIL_TARGET)) {
            String fragmentTag = (String)JSONUtils.get(data, DETAIL_TARGET);
            ((FragmentNavigator) context).replaceFragment(fragmentTag, data);
            return true;
        }
        return false;
    }

    /**
     * Hands a list of points to the navigation app as a SingleTraceRequest. If the app is not
     * installed, the install prompt is shown and nothing else happens. If data has no mapView
     * entry, the method returns silently. Any parsing error is printed and the launch is
     * abandoned.
     */
    private static void launchMapView(Context context, JSONObject data) {
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage("pl.rennero.speedmap");
            if(intent == null) {
                int dictionary = context.getResources().getInteger(R.integer.SYSTEM_DICTIONARY);
                int lang = ((DataProvider)context).getCurrentLanguage();
                DictionaryTextProvider dictionaryTextProvider = new DictionaryTextProvider(context);
                String message =  dictionaryTextProvider.text(dictionary, lang, -998, null);

                String negativeButton = ((DataProvider) context).getNegativeButtonText();
                String positiveButton = ((DataProvider) context).getPositiveButtonText();

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(((AppCompatActivity)context).getTitle());
                builder.setMessage(String.format(message, "renneRo SpeedMap"));
                builder.setCancelable(false);
                builder.setPositiveButton(positiveButton, (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                    launchUri(context, "market://details?id=pl.rennero.speedmap");

                });
                builder.setNegativeButton(negativeButton,(dialogInterface, i) -> dialogInterface.dismiss());
                builder.create().show();
                return;
            } else {
                if (!JSONUtils.has(data, "mapView")) return;

                // The calendar is moved one day ahead before it is passed with the parsed public
                // key to accessKey, whose result becomes the access extra.
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.DATE, 1);
                String publicKey = "-----BEGIN PUBLIC KEY-----" +
                        "MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEAst84ChUqrPS1uYKF0GRw" +
                        "vQSzZiWve9d6KWaybayEorDKzw2Mnlw81wJQ+8tEeeMqY4Va8HuJYbWu/8h4jGfQ" +
                        "KmwgDcODQpHlUYIjylumdAiEdQbqCNgilEMSCxHGvWh7jQS3SHeAdHVp5yHPKaKS" +
                        "fS1WbX8gLMpyP+2bUvRVoP/uIZyfmhjJTk4wYZWwMrlpa8Ycxz9uhpaXwg0iAWol" +
                        "mNNsy3t8nSVQV1eX5RMIJP9sw4U9A/J+gcW08IgTp58nOxNVDLHC2WC7tL3JPcLq" +
                        "CXEmVjHp+EZ4l29EzEVqebHOgXQfqiEJi34Fqwu410HS3vFr/o/TTn3tIJN9nSmE" +
                        "VKL0pS+TRVPYp1ruUNfsMbGpycHKRA1hUKmpJJlaFMHAlmNbMvZ3f0wmPRpTR9Sd" +
                        "ObhhZCPLY+bgrQdt/zWIxTfToeqDkrYdIHRlwirEa1597SzlOOv4CpLn/aitlvvJ" +
                        "Q51yUt5jzMy7kmNYtMITiuVUfTlEi5ztlcnick2q28uiGfOwrz3zawSNsqBM5azC" +
                        "evFpCag1rGxXQhN6+b0Iib1quFpbIjxU4tytmXH8WMnjcgDYFhkaqV1QWQUQoEVd" +
                        "yZmRoqUFajc6g3Ytv+qGAAx7MNn9SUii4AmIF1JWmeI7WLffA2EnaQDrkUrESssJ" +
                        "KgeRuHazwrY8TB9WpqAi9bECAwEAAQ==" +
                        "-----END PUBLIC KEY-----";

                // SecurityProvider is built from the hash algorithm chosen for this API level, a
                // Base64 codec and a clock supplier that returns the current time.
                SecurityProvider securityProvider = new SecurityProvider(
                        SecurityProvider.Companion.androidHashAlgorithm(Build.VERSION.SDK_INT),
                        new Base64Provider(),
                        () -> Calendar.getInstance()
                );

                intent.putExtra("access", securityProvider.accessKey(calendar, new KeysParser(new Base64Provider()).publicKey(publicKey)));

                JSONArray mapPoints = (JSONArray)JSONUtils.get(data,"mapView");
                List<Position> positions = new ArrayList<>();
                List<PathPointInfo> labels = new ArrayList<>();
                // Each mapView element gives one Position. longitude and latitude accept integers
                // or doubles and default to 0. radius must be a Double and defaults to -2. Any
                // other number type throws and abandons the launch.
                for(int i=0; i<mapPoints.length(); i++) {
                    JSONObject mapPoint = mapPoints.getJSONObject(i);

                    float longitude = 0f;
                    if(JSONUtils.has(mapPoint,"longitude")) {
                        Object longitudeData = JSONUtils.get(mapPoint, "longitude");
                        if(longitudeData != null) {
                            longitude = longitudeData instanceof Integer ? ((Integer) longitudeData).floatValue() : ((Double) longitudeData).floatValue();
                        }
                    }

                    float latitude = 0f;
                    if(JSONUtils.has(mapPoint,"latitude")) {
                        Object latitudeData = JSONUtils.get(mapPoint, "latitude");
                        if(latitudeData != null) {
                            latitude = latitudeData instanceof Integer ? ((Integer) latitudeData).floatValue() : ((Double) latitudeData).floatValue();
                        }
                    }

                    double radius = -2;
                    if(JSONUtils.has(mapPoint,"radius")) {
                        Object radiusData = JSONUtils.get(mapPoint, "radius");
                        if(radiusData != null) {
                            radius = (double)radiusData;
                        }
                    }

                    positions.add(new Position(latitude, longitude, radius));
                    // Labels are collected only for points that have a non-empty label. Three
                    // points where only the first and third are labelled give two label entries
                    // for three positions.
                    if (JSONUtils.has(mapPoint, "label")) {
                        String label = (String) JSONUtils.get(mapPoint, "label");
                        if(label != null && !"".equalsIgnoreCase(label)) {
                            labels.add(new PathPointInfo(label, null));
                        }
                    }
                }

                // The points go out as exact positions with a default radius of -2, paired with
                // the sequential label list.
                ExactPoints points = new ExactPoints(positions, -2.0);
                SequentialPathPointsInfo pathPointsInfo = new SequentialPathPointsInfo(labels);
                SingleTraceRequest traceRequest = new SingleTraceRequest(points, pathPointsInfo);

                // The trace request is serialized with the shared JsonParser and travels as the
                // SingleTraceRequest string extra.
                String json = JsonParser.INSTANCE.writeValueAsString(traceRequest);


                // NEW_TASK together with CLEAR_TASK starts the navigation app in a fresh task and
                // replaces anything it had open.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("SingleTraceRequest", json);
                context.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the configuration named by request with no next tag. The call is posted with
     * runOnUiThread because callers are often worker threads.
     */
    private static void executePostRequest(Context context, View view, int request) {
        try {
            int nextTag = context.getResources().getInteger(R.integer.INTEGER_EMPTY);

            ((AppCompatActivity)context).runOnUiThread(() -> perform(context, view, request, nextTag));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Map-view worker step: shows the progress dialog, waits DEFAULT_SLEEP_TIME and posts the body
     * to url. It then dismisses the dialog on the UI thread and shows any snackbar text in the
     * reply. Returns the parsed reply, or null when the wait or the request failed. The finally
     * block dismisses the dialog on every path.
     */
    private static JSONObject remoteRequestResponse(Context context, View view, ProgressDialog progress, String url, boolean encode, JSONObject remoteRequest, int postRequest) {
        try {
                ((AppCompatActivity)context).runOnUiThread(progress::show);
                Thread.sleep(context.getResources().getInteger(R.integer.DEFAULT_SLEEP_TIME));
                JSONObject data = new JSONObject();
                data.put("Endpoint",url);
                JSONObject responseRemote = requestEndpointData(context, data, encode, remoteRequest.toString());
                ((AppCompatActivity)context).runOnUiThread(()-> {
                    progress.dismiss();
                    snackbarResponse(context, view, responseRemote);
                });
                return responseRemote;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ((AppCompatActivity)context).runOnUiThread(progress::dismiss);
        }
        return null;
    }

    /**
     * Remote-request worker. It sends the body, plays the error tone if asked, and resends while
     * the reply says Repeat=1. commitRemoteResponse then applies the reply, and printing, report
     * and snackbar output may follow. Returns true only when the caller should run its configured
     * post request; null replies, error codes, dialogs, a PostRequest of its own and exceptions
     * all give false. It must run off the UI thread because of Thread.sleep and blocking I/O.
     */
    private static boolean executeRemoteRequest(Context context, View view, ProgressDialog progress, String url, boolean encode, JSONObject remoteRequest, int postRequest) {
        try {
            int emptyValue = context.getResources().getInteger(R.integer.INTEGER_EMPTY);
            int lang = ((DataProvider)context).getCurrentLanguage();
            int dictionary = context.getResources().getInteger(R.integer.SYSTEM_DICTIONARY);
            // The -950 system text is fetched up front and used as the progress message while a
            // print request is sent.
            String message = new DictionaryTextProvider(context).text(dictionary, lang, -950, null);

            ((AppCompatActivity)context).runOnUiThread(progress::show);
            Thread.sleep(context.getResources().getInteger(R.integer.DEFAULT_SLEEP_TIME));
            JSONObject data = new JSONObject();
            data.put("Endpoint",url);
            JSONObject responseRemote = requestEndpointData(context, data, encode, remoteRequest.toString());
            // A null reply means the HTTP exchange failed, since requestEndpointData returns null
            // on any exception. The finally block still dismisses the progress dialog.
            if(responseRemote == null) return false;

            // The tone is loaded here only when no earlier perform call has set it.
            if(_errorRingtone == null) {_errorRingtone = DatabaseHelper.errorRingtoneSettings(context); }

            if(JSONUtils.has(responseRemote,"errorSound")) {
                Object errorSound = JSONUtils.get(responseRemote, "errorSound");
                boolean performErrorSound = errorSound instanceof Boolean ? ((Boolean) errorSound).booleanValue() : false;
                performErrorSound = errorSound instanceof Integer ? ((int)errorSound == 1 ? true : false) : performErrorSound;
                if(performErrorSound) {
                    if (_errorRingtone != null) {
                        ((AppCompatActivity) context).runOnUiThread(() -> {
                            try {
                                _errorRingtone.stop();
                                _errorRingtone.play();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });
                    }
                }
            }


            // Repeat=1 resends at once. The reply is merged into a copy of the request, null
            // entries are dropped, and the three button flags and Repeat are removed so they are
            // not sent in the next round. The recursion continues until a reply no longer asks to
            // repeat, and each level's finally dismisses the dialog again.
            if(JSONUtils.has(responseRemote,"Repeat")) {
                Object repeat = JSONUtils.get(responseRemote, "Repeat");
                if(repeat instanceof Integer && ((int)repeat == 1)) {
                    JSONObject remoteRequest_copy = new JSONObject(remoteRequest.toString());
                    JSONUtils.rightMerge(remoteRequest_copy,responseRemote);
                    remoteRequest_copy = JSONUtils.removeNullElements(remoteRequest_copy);

                    remoteRequest_copy.remove("Positive");
                    remoteRequest_copy.remove("Negative");
                    remoteRequest_copy.remove("Neutral");
                    remoteRequest_copy.remove("Repeat");

                    return executeRemoteRequest(context, view, progress, url, encode, remoteRequest_copy, postRequest);
                }
            }

            // commitRemoteResponse returns false for an error code or when it opened a
            // confirmation dialog. In both cases printing, report and snackbar handling are
            // skipped here.
            boolean responseFlowGranted = commitRemoteResponse(context, view, responseRemote, remoteRequest, postRequest, url, encode, progress);
            if(responseFlowGranted==true) {

                // Printing needs Print equal to 1 and a non-empty PrintEndpoint.
                // PrintEndpointRequestType and PrintEndpointRequestBaseType must then be integers,
                // or the cast ends the method with false.
                boolean print = false;
                if(JSONUtils.has(responseRemote,"Print")) {
                    if((int)JSONUtils.get(responseRemote, "Print") == 1) print = true;
                }
                String endpointPrint = ""; int requestPrint=emptyValue;int basePrint=emptyValue;

                if(JSONUtils.has(responseRemote,"PrintEndpoint")) {
                    endpointPrint =  (String) JSONUtils.get(responseRemote,"PrintEndpoint");
                    requestPrint = (int)JSONUtils.get(responseRemote,"PrintEndpointRequestType");
                    basePrint = (int)JSONUtils.get(responseRemote,"PrintEndpointRequestBaseType");
                }

                if(print==true && endpointPrint != null && !endpointPrint.isEmpty() ) {
                    ((AppCompatActivity)context).runOnUiThread(()-> progress.setMessage(message));
                    // The print body is a clone of the reply with Request set to the base type and
                    // RequestType set to the print type, following printPayload's argument order,
                    // and without DialogMessage. It is sent synchronously on this thread and its
                    // reply is ignored.
                    JSONObject printRequest = printPayload(basePrint, requestPrint, JSONUtils.rightClone(responseRemote,new JSONObject()));
                    printRequest.remove("DialogMessage");
                    JSONObject printEndpointRequest = new JSONObject();
                    printEndpointRequest.put("Endpoint",endpointPrint);
                    requestEndpointData(context, printEndpointRequest, encode, printRequest.toString());
                }

                ((AppCompatActivity)context).runOnUiThread(()-> {
                    progress.dismiss();
                    reportResponse(context, view, responseRemote);
                });

                ((AppCompatActivity)context).runOnUiThread(()-> {
                    progress.dismiss();
                    snackbarResponse(context, view, responseRemote);
                });

                // A PostRequest inside the reply takes precedence over the configured one.
                if(JSONUtils.has(responseRemote,"PostRequest")) {
                    Object postRequestData = JSONUtils.get(responseRemote,"PostRequest");
                    if(postRequestData instanceof Integer) {
                        executePostRequest(context, view, (int)postRequestData);
                        // the response already started its own post request
                        return false;
                    }
                }

                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ((AppCompatActivity)context).runOnUiThread(progress::dismiss);
        }
        return false;
    }

    /**
     * When the reply has a ReportIndex, opens ReportTab with DetailRequest, DetailConfiguration
     * and ReportData taken from the reply.
     */
    private static void reportResponse(Context context, View view, JSONObject remoteResponse) {
        if(JSONUtils.has(remoteResponse, "ReportIndex")) {
            JSONObject detailRequest = new JSONObject();
            try {
                detailRequest.put("DetailRequest", JSONUtils.get(remoteResponse, "ReportIndex"));
                detailRequest.put("DetailConfiguration", JSONUtils.get(remoteResponse, "DetailConfiguration"));
                detailRequest.put("ReportData", JSONUtils.get(remoteResponse, "ReportData"));
                ((FragmentNavigator)context).replaceFragment("ReportTab",detailRequest);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows snackbars driven by the server: a dictionary text from SnackbarDictionary plus
     * SnackbarText, and a raw ToastSnackbar string, both with TextArgument substitution and each
     * posted to the UI thread. Each object in an EndpointData array is processed the same way,
     * recursively. An error is printed and stops further processing of this object.
     */
    private static void snackbarResponse(Context context, View view, JSONObject remoteResponse) {
        try {
            if(JSONUtils.has(remoteResponse,"SnackbarDictionary")) {
                int dictionary = (int) JSONUtils.get(remoteResponse, "SnackbarDictionary");
                int text = (int) JSONUtils.get(remoteResponse, "SnackbarText");
                int lang = ((DataProvider) context).getCurrentLanguage();

                DictionaryTextProvider dictionaryTextProvider = new DictionaryTextProvider(context);

                String message = dictionaryTextProvider.text(dictionary, lang, text, null);

                if(JSONUtils.has(remoteResponse,"TextArgument")) {
                    String textArgument = (String) JSONUtils.get(remoteResponse,"TextArgument");
                    try {
                        JSONArray arguments = new JSONArray(textArgument);
                        for(int arg=0; arg<arguments.length();arg++) {
                            message = message.replaceFirst("%s", arguments.getString(arg));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                final String finalMessage = message;
                if (!"".equalsIgnoreCase(message)) {
                    ((AppCompatActivity) context).runOnUiThread(() -> Snackbar.make(view, finalMessage, Snackbar.LENGTH_LONG).show());
                }
            }

            // Despite its key name, ToastSnackbar is shown as a snackbar, not a toast.
            if(JSONUtils.has(remoteResponse,"ToastSnackbar")) {
                String message = (String) JSONUtils.get(remoteResponse, "ToastSnackbar");

                if(JSONUtils.has(remoteResponse,"TextArgument")) {
                    String textArgument = (String) JSONUtils.get(remoteResponse,"TextArgument");
                    try {
                        JSONArray arguments = new JSONArray(textArgument);
                        for(int arg=0; arg<arguments.length();arg++) {
                            message = message.replaceFirst("%s", arguments.getString(arg));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                final String finalMessage = message;
                if (!"".equalsIgnoreCase(message)) {
                    ((AppCompatActivity) context).runOnUiThread(() -> Snackbar.make(view, finalMessage, Snackbar.LENGTH_LONG).show());
                }
            }

            // An EndpointData element that is not a JSON object makes getJSONObject throw, which
            // ends the loop through the outer catch.
            if(JSONUtils.has(remoteResponse,"EndpointData")) {
                Object endpointData = JSONUtils.get(remoteResponse,"EndpointData");

                if(endpointData  instanceof JSONArray) {
                    for(int a=0; a<((JSONArray)endpointData).length(); a++) {
                        JSONObject epData = ((JSONArray)endpointData).getJSONObject(a);
                        snackbarResponse(context, view, epData);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Overwrites Request and RequestType on the given object and returns that same object. A
     * failed put is printed and ignored.
     */
    private static JSONObject printPayload(int cloneRequest, int printRequest, JSONObject remoteRequest) {
        try {
            remoteRequest.put("Request", cloneRequest);
            remoteRequest.put("RequestType", printRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return remoteRequest;
    }

    /**
     * Applies a remote reply. Response 0 shows the error output and returns false. Any other code
     * shows ToastMessage and may open a confirmation dialog; that returns false, and a button
     * press resends the request. Otherwise it runs Command and any EndpointData commands, posts
     * perform with the Response code as next tag, opens an attached file and returns true. A reply
     * without Response, or an exception, also gives true.
     */
    private static boolean commitRemoteResponse(Context context, View view, JSONObject remoteResponse, JSONObject remoteRequest, int postRequest, String endpoint, boolean encode, ProgressDialog dialog) {
        try {
            if(JSONUtils.has(remoteResponse, "Response")) {
                // Response must be an Integer. Its value also becomes the nextTag for perform
                // below, so the server picks navigation the same way a local configuration row
                // does.
                int responseCode = (int) JSONUtils.get(remoteResponse,"Response");

                if(responseCode == 0) {
                    requestErrorResponse(context, view, remoteResponse);
                    return false;
                } else {

                    // ToastMessage is shown only when it is a non-empty String; other types are
                    // ignored.
                    if(remoteResponse.has("ToastMessage")) {
                        Object data = JSONUtils.get(remoteResponse,"ToastMessage");

                        if(data instanceof String) {
                            if (!"".equalsIgnoreCase((String) data)) {
                                ((AppCompatActivity) context).runOnUiThread(
                                        () -> Toast.makeText(context, (String) data, Toast.LENGTH_LONG).show());
                            }
                        }

                    }


                    // A non-empty DialogMessage turns the reply into a question. Button labels
                    // come from the reply's PositiveButtonText and NegativeButtonText strings,
                    // falling back to the DataProvider defaults when absent or empty. The neutral
                    // label defaults to empty.
                    if (JSONUtils.has(remoteResponse, "DialogMessage")) {
                        String message = (String) JSONUtils.get(remoteResponse, "DialogMessage");

                        if (message == null || message.isEmpty()) {

                        } else {
                            String positiveLabel = ((DataProvider) context).getPositiveButtonText();
                            String negativeLabel = ((DataProvider) context).getNegativeButtonText();
                            String neutralLabel = "";

                            if (JSONUtils.has(remoteResponse, "PositiveButtonText")) {
                                Object label = JSONUtils.get(remoteResponse, "PositiveButtonText");
                                if (label instanceof String) {
                                    positiveLabel = (String) label;
                                    positiveLabel = "".equalsIgnoreCase(positiveLabel) ? ((DataProvider) context).getPositiveButtonText() : positiveLabel;
                                }
                            }

                            if (JSONUtils.has(remoteResponse, "NegativeButtonText")) {
                                Object label = JSONUtils.get(remoteResponse, "NegativeButtonText");
                                if (label instanceof String) {
                                    negativeLabel = (String) label;
                                    negativeLabel = "".equalsIgnoreCase(negativeLabel) ? ((DataProvider) context).getNegativeButtonText() : negativeLabel;
                                }

                            }

                            // An empty neutral label leaves that button hidden, because
                            // AlertDialog does not show a button whose text is empty.
                            if (JSONUtils.has(remoteResponse, "NeutralButtonText")) {
                                Object label = JSONUtils.get(remoteResponse, "NeutralButtonText");
                                if (label instanceof String) {
                                    neutralLabel = (String) label;
                                    neutralLabel = "".equalsIgnoreCase(neutralLabel) ? "" : neutralLabel;
                                }
                            }

                            // The resend payload is JSONUtils.rightClone of the request and this
                            // reply, with DialogMessage removed. Its Cancelable entry accepts a
                            // Boolean or the integer 1 and defaults to false.
                            JSONObject clone = JSONUtils.rightClone(remoteRequest, remoteResponse);
                            clone.remove("DialogMessage");

                            Boolean cancelable = false;
                            if(JSONUtils.has(clone,"Cancelable")) {
                                Object o = JSONUtils.get(clone,"Cancelable");
                                if(o instanceof Boolean) cancelable = ((Boolean) o).booleanValue();
                                if(o instanceof Integer) cancelable = ((int)o == 1 ? true : false );
                            }

                            final Boolean finalCancelable = cancelable;
                            final String finalNegativeLabel = negativeLabel;
                            final String finalPositiveLabel = positiveLabel;
                            final String finalNeutralLabel = neutralLabel;
                            ((AppCompatActivity) context).runOnUiThread(() -> {
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle(((AppCompatActivity) context).getTitle());
                                builder.setMessage(message);
                                builder.setCancelable(finalCancelable);

                                // Each button sets Positive, Negative and Neutral so that exactly
                                // one is 1, then resends through executeRemoteRequest on a new
                                // thread, reusing the progress dialog. If that returns true and
                                // postRequest differs from INTEGER_NULL, the post request runs
                                // next.
                                builder.setPositiveButton(finalPositiveLabel, (dialogInterface, i) -> {
                                    try {
                                        dialogInterface.dismiss();
                                        clone.put("Positive", 1);
                                        clone.put("Negative", 0);
                                        clone.put("Neutral", 0);
                                        Thread t = new Thread(() -> {
                                            int nullResponse = context.getResources().getInteger(R.integer.INTEGER_NULL);
                                            if(executeRemoteRequest(context, view, dialog, endpoint, encode, clone, postRequest) == true) {
                                                if(postRequest != nullResponse) {
                                                    executePostRequest(context, view, postRequest);
                                                }
                                            }
                                        });
                                        t.start();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                });

                                // Negative=1 variant of the same resend.
                                builder.setNegativeButton(finalNegativeLabel, (dialogInterface, i) -> {
                                    try {
                                        dialogInterface.dismiss();
                                        clone.put("Positive", 0);
                                        clone.put("Negative", 1);
                                        clone.put("Neutral", 0);
                                        Thread t = new Thread(() -> {
                                            int nullResponse = context.getResources().getInteger(R.integer.INTEGER_NULL);
                                            if(executeRemoteRequest(context, view, dialog, endpoint, encode, clone, postRequest) == true) {
                                                if(postRequest != nullResponse) {
                                                    executePostRequest(context, view, postRequest);
                                                }
                                            }
                                        });
                                        t.start();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                });

                                // Neutral=1 variant of the same resend.
                                builder.setNeutralButton(finalNeutralLabel, (dialogInterface, i) -> {
                                    try {
                                        dialogInterface.dismiss();
                                        clone.put("Positive", 0);
                                        clone.put("Negative", 0);
                                        clone.put("Neutral", 1);
                                        Thread t = new Thread(() -> {
                                            int nullResponse = context.getResources().getInteger(R.integer.INTEGER_NULL);
                                            if(executeRemoteRequest(context, view, dialog, endpoint, encode, clone, postRequest) == true) {
                                                if(postRequest != nullResponse) {
                                                    executePostRequest(context, view, postRequest);
                                                }
                                            }
                                        });
                                        t.start();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                });

                                builder.create().show();
                            });
                            // False stops the caller's post-processing; the flow resumes from the
                            // button handlers.
                            return false;
                        }
                    }

                    // A non-empty Command string is executed against the writable database, with
                    // the reply supplying the parameters.
                    if(JSONUtils.has(remoteResponse,"Command")) {
                        String command = (String) JSONUtils.get(remoteResponse, "Command");
                        if (command == null || command.isEmpty()) {

                        } else {
                            performRemoteCommand(context, view, command, remoteResponse);
                        }
                    }

                    // When EndpointData is an array, each element's Command runs. snackbarResponse
                    // later walks the same array for its messages.
                    if(JSONUtils.has(remoteResponse,"EndpointData")) {
                        Object endpointData = JSONUtils.get(remoteResponse,"EndpointData");
                        if(endpointData  instanceof JSONArray) {
                            commitRemoteResponse(context, view, (JSONArray)endpointData);
                        }
                    }

                    ((AppCompatActivity)context).runOnUiThread(() -> perform(context, view, responseCode, remoteResponse, null));

                    // perform above is only posted to the UI thread, so an attached file may be
                    // opened before that posted call runs.
                    requestFileResponse(context,null, remoteResponse);

                    return true;
                }
            } else {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Decodes FileBase64 into a new file under the app's files directory, using
     * FileBase64Extension as the extension, and opens it with ACTION_VIEW through FileProvider.
     * The authority is the package name, so the manifest's provider must declare that authority.
     * The MIME type is inferred from the extension. Errors are printed and logged.
     */
    public static void requestFileResponse(Context context, View view, JSONObject remoteResponse) {
        try {
            if(JSONUtils.has(remoteResponse, "FileBase64")) {
                String fileBase64 = (String)JSONUtils.get(remoteResponse, "FileBase64");
                File file = DataUtils.createApplicationTemporaryFile(context, (String)JSONUtils.get(remoteResponse,"FileBase64Extension"));
                decodeBase64File(fileBase64, file);
                if(file==null) return;

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                Uri fileUri = FileProvider.getUriForFile(context, context.getPackageName(), file);

                String extension = MimeTypeMap.getFileExtensionFromUrl(fileUri.toString());
                intent.setDataAndType(fileUri, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
                context.startActivity(intent);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.LogE(context, Thread.currentThread().getStackTrace()[2].getMethodName(), e);
        }
    }

    /**
     * Runs the Command of each element in order. Because the try wraps the whole loop, one failing
     * element, such as an entry that is not an object, stops the remaining ones.
     */
    private static void commitRemoteResponse(Context context, View view, JSONArray responseArr) {
        try {
            for(int i=0;i<responseArr.length(); i++) {
                JSONObject response = responseArr.getJSONObject(i);
                if(JSONUtils.has(response,"Command")) {
                    String command = (String) JSONUtils.get(response, "Command");
                    performRemoteCommand(context, view, command, response);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Executes a command string sent by the server through DatabaseHelper.openOrExecute on the
     * writable database, with the reply as the parameter source. Failures are only printed.
     */
    private static void performRemoteCommand(Context context, View view, String command, JSONObject remoteResponse) {
        try {
                SQLiteDatabase writableDatabase = DatabaseHelper.self(context).getWritableDatabase();
                DatabaseHelper.self(context).openOrExecute(context, command, writableDatabase, remoteResponse);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows ResponseMessage as HTML in an OK dialog on the UI thread. It replaces _alertDialog and
     * plays the error tone when one is cached.
     */
    private static void requestMessageResponse(Context context, View view, JSONObject remoteResponse) {
        try{
            if(JSONUtils.has(remoteResponse, "ResponseMessage")) {
                String message = (String) JSONUtils.get(remoteResponse, "ResponseMessage");
                if (message == null || message.isEmpty()) {

                } else {
                    // Html.fromHtml with a mode flag exists from API 24; older releases use the
                    // single-argument form.
                    Spanned span = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? Html.fromHtml(message, Html.FROM_HTML_MODE_COMPACT) : Html.fromHtml(message);
                    ((AppCompatActivity) context).runOnUiThread(() -> {
                        if (_alertDialog != null) {
                            _alertDialog.dismiss();
                        }

                        if (_errorRingtone != null) {
                            _errorRingtone.play();
                        }

                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                        alertDialogBuilder.setTitle(((AppCompatActivity) context).getTitle());
                        alertDialogBuilder.setMessage(span);
                        alertDialogBuilder.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> dialogInterface.dismiss());

                        _alertDialog = alertDialogBuilder.show();
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a long snackbar anchored to view; it must be called on the UI thread.
     */
    public static void ShowSnackbar(View view, Context context, String message) {
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Shows the error parts of a reply, each only when non-empty and each posted to the UI thread.
     * ErrorMessage becomes an HTML dialog that replaces _alertDialog, ErrorToast a toast and
     * ErrorSnackbar a snackbar.
     */
    public static void requestErrorResponse(Context context, View view, JSONObject remoteResponse) {
        try{
            if(JSONUtils.has(remoteResponse, "ErrorMessage")) {
                String message = (String) JSONUtils.get(remoteResponse, "ErrorMessage");
                if (message == null || message.isEmpty()) {

                } else {
                    Spanned span = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? Html.fromHtml(message, Html.FROM_HTML_MODE_COMPACT) : Html.fromHtml(message);
                    ((AppCompatActivity) context).runOnUiThread(() -> {
                        if (_alertDialog != null) {
                            _alertDialog.dismiss();
                        }

                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                        alertDialogBuilder.setTitle(((AppCompatActivity) context).getTitle());
                        alertDialogBuilder.setMessage(span);
                        alertDialogBuilder.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> dialogInterface.dismiss());

                        _alertDialog = alertDialogBuilder.show();
                    });
                }
            }

            // ErrorToast and ErrorSnackbar do not depend on ErrorMessage, so one reply can trigger
            // all three.
            if(JSONUtils.has(remoteResponse,"ErrorToast")) {
                String errorLabel = (String)JSONUtils.get(remoteResponse,"ErrorToast");
                if(errorLabel!=null && !errorLabel.isEmpty()) {
                    ((AppCompatActivity)context).runOnUiThread(()-> Toast.makeText(context, errorLabel, Toast.LENGTH_LONG).show());
                }
            }

            if(JSONUtils.has(remoteResponse,"ErrorSnackbar")) {
                String errorLabel = (String)JSONUtils.get(remoteResponse,"ErrorSnackbar");
                if(errorLabel!=null && !errorLabel.isEmpty()) {
                    ((AppCompatActivity)context).runOnUiThread(()-> ShowSnackbar(view, context, errorLabel));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Convenience form: puts url, and VerifyHost copied from data, into the connection descriptor
     * and sends data.toString() as the body. The other overload returns null when the request
     * fails, and that null is passed on. An empty object is returned only when building the
     * descriptor throws.
     */
    public static JSONObject requestEndpointData(Context context, String url, boolean encode, JSONObject data) {
        try {
            JSONObject remoteData = new JSONObject();
            remoteData.put("Endpoint",url);
            if(JSONUtils.has(data,"VerifyHost")) {
                remoteData.put("VerifyHost", JSONUtils.get(data,"VerifyHost"));
            }
            return requestEndpointData(context, remoteData, encode, data.toString());
        } catch (Exception e) {
            e.printStackTrace();
            Log.LogE(context,"requestEndpointData",e);
        }
        return new JSONObject();
    }

    /**
     * Performs one POST: Endpoint gives the URL and formData the body, optionally URI-encoded.
     * Headers carry Accept application/json, the device id and RequestToken. The reply body is
     * parsed as a JSON object, and a 302 repeats the call against the Location header with the
     * same body. Any exception, including a reply that is not JSON, returns null.
     */
    public static JSONObject requestEndpointData(Context context, JSONObject data, boolean encode, String formData) {
        try {
            HttpURLConnection urlConnection;
            URL urlpath;
            String urlAddress = data.getString("Endpoint");
            urlpath = new URL(urlAddress);
            urlConnection = (HttpURLConnection) urlpath.openConnection();
            if(urlConnection instanceof  HttpsURLConnection) {
                // certificate and host checks are skipped only when VerifyHost is 0
                boolean verifyHost = true;
                if(JSONUtils.has(data,"VerifyHost")) {
                    Object o = JSONUtils.get(data, "VerifyHost");
                    verifyHost = o instanceof Integer ? ((int)o == 0 ? false : true) : true;
                }
                if(verifyHost==false) {
                    SSLSocketFactory permissive = SSLCertificateSocketFactory.getInsecure(0, null);
                    ((HttpsURLConnection) urlConnection).setSSLSocketFactory(permissive);
                    ((HttpsURLConnection) urlConnection).setHostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String s, SSLSession sslSession) {
                            return true;
                        }
                    });
                }
            }
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.addRequestProperty("DeviceId", deviceId(context));

            // RequestToken is computed over formData before any URI encoding is applied.
            String payloadHash = DataUtils.hashPayload(context, formData, null);
            urlConnection.setRequestProperty("RequestToken", payloadHash);

            try (OutputStream os = urlConnection.getOutputStream()) {
                // getBytes() uses the platform default charset, which is UTF-8 on Android.
                byte input[] = encode ? Uri.encode(formData).getBytes() : formData.getBytes();
                os.write(input, 0, input.length);
                os.flush();

                try (InputStream in = urlConnection.getInputStream()) {

                    // The status is read after the input stream is opened. A 302 writes the new
                    // Endpoint into the caller's data object and recurses, and the finally block
                    // disconnects each connection.
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
                        data.put("Endpoint", urlConnection.getHeaderField("Location"));
                        return  requestEndpointData(context, data, encode, formData);
                    } else {
                        return new JSONObject(readBuffer(in));
                    }
                }
            } finally {
                urlConnection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Main entry for a configuration query. data is merged into the DataProvider's container, the
     * query runs, and the first row's Response column decides. Remote-support and browser
     * responses launch directly. A row with a dialog asks the user and re-runs the same query with
     * Positive and Negative set. Otherwise response() turns the row into data for the private
     * perform, with Response as next tag. No row, a pending dialog or an exception gives false,
     * and the exception is logged.
     */
    public static boolean perform(Context context, View view, String configuration, JSONObject data, int nextTag, SQLiteDatabase database) {
        try {
            JSONObject container = ((DataProvider) context).getData();
            if(data!=null) JSONUtils.rightClone(container,data);

            // Without a database from the caller, the shared writable database from DatabaseHelper
            // is used.
            SQLiteDatabase databaseOpen = database == null ? DatabaseHelper.self(context).getWritableDatabase() : database;

            // The cursor closes when this block ends. The dialog callbacks below use only
            // container, never the cursor.
            try (Cursor cursor = DatabaseHelper.self(context).simpleOpen(context, configuration, databaseOpen, container)) {
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        // Response must be a column of the query; without it getInt throws and the
                        // method ends in the catch.
                        int response = cursor.getInt(cursor.getColumnIndex("Response"));
                        int TEAM_VIEWER = context.getResources().getInteger(R.integer.RESPONSE_TEAMVIEWER);
                        int ANY_DESK = context.getResources().getInteger(R.integer.RESPONSE_ANYDESK);
                        int WEB_BROWSER = context.getResources().getInteger(R.integer.RESPONSE_WEBBROWSER);

                        if (response == TEAM_VIEWER) {
                            return launchTeamViewer(context);
                        } else if (response == ANY_DESK) {
                            return launchAnyDesk(context);
                        } else if (response == WEB_BROWSER) {
                            // A web-browser response takes its target from the ResponseUri column.
                            int index = cursor.getColumnIndex("ResponseUri");
                            String uri = cursor.getString(index);
                            return launchUri(context, uri);
                        }
                        JSONObject dataAll = DatabaseHelper.cursorToJSONObject(context, cursor);
                        int lang = ((DataProvider) context).getCurrentLanguage();

                        // A dialog is considered when DialogDictionary or DialogMessage is
                        // present. The dictionary text wins, and DialogMessage is used only when
                        // that text is empty. When DialogText is present, DialogDictionary must
                        // also be an integer.
                        if (dataAll.has("DialogDictionary") || JSONUtils.has(dataAll, "DialogMessage")) {
                            String body = "";
                            DictionaryTextProvider dictionaryTextProvider = new DictionaryTextProvider(context);
                            if (JSONUtils.has(dataAll, "DialogText")) {
                                int dialogDictionary = (int) JSONUtils.get(dataAll, "DialogDictionary");
                                int dialogText = (int) JSONUtils.get(dataAll, "DialogText");
                                body = dictionaryTextProvider.text(dialogDictionary, lang, dialogText, null);
                            }

                            if (JSONUtils.has(dataAll, "DialogMessage")) {
                                body = "".equalsIgnoreCase(body) ? (String) JSONUtils.get(dataAll, "DialogMessage") : body;
                            }


                            if (JSONUtils.has(dataAll, "TextArgument")) {
                                String textArgument = (String) JSONUtils.get(dataAll, "TextArgument");
                                try {
                                    JSONArray arguments = new JSONArray(textArgument);
                                    for (int arg = 0; arg < arguments.length(); arg++) {
                                        body = body.replaceFirst("%s", arguments.getString(arg));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }

                            // Button captions are system dictionary entries -995 and -994 in the
                            // current language.
                            String positiveButton = dictionaryTextProvider.text(context.getResources().getInteger(R.integer.SYSTEM_DICTIONARY), lang, -995, null);

                            String negativeButton = dictionaryTextProvider.text(context.getResources().getInteger(R.integer.SYSTEM_DICTIONARY), lang, -994, null);

                            // An empty body skips the dialog, and the row is processed normally.
                            if (!"".equalsIgnoreCase(body)) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle(((AppCompatActivity) context).getTitle());
                                builder.setMessage(body);
                                builder.setCancelable(false);
                                // A button press clears the dialog keys, sets Positive and
                                // Negative to 1 and 0 or 0 and 1, and runs the same configuration
                                // again with the updated container. If the query still returns
                                // dialog columns, the dialog appears again.
                                builder.setPositiveButton(positiveButton, (dialogInterface, i) -> {
                                    try {
                                        container.remove("DialogDictionary");
                                        container.remove("DialogText");
                                        container.remove("Positive");
                                        container.remove("Negative");

                                        container.put("Positive", 1);
                                        container.put("Negative", 0);
                                        perform(context, view, configuration, container, nextTag, database);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                });

                                builder.setNegativeButton(negativeButton, (dialogInterface, i) -> {
                                    try {
                                        container.remove("DialogDictionary");
                                        container.remove("DialogText");
                                        container.remove("Positive");
                                        container.remove("Negative");

                                        container.put("Positive", 0);
                                        container.put("Negative", 1);
                                        perform(context, view, configuration, container, nextTag, database);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                });

                                builder.show();
                                return false;
                            }
                        }


                        // response() copies the row into a fresh object, which the private perform
                        // applies with the Response value as its next tag.
                        JSONObject configurationOutput = response(context, view, cursor, response, nextTag, database);
                        return perform(context, view, response, configurationOutput, database);

                    } else {
                        return false;
                    }
                } else {
                    return  false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.log(context, "perform.error", e.toString(), true);
        }
        return false;
    }


    /**
     * Same install-or-launch pattern as launchTeamViewer, for another remote-support package.
     */
    private static boolean launchAnyDesk(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.anydesk.anydeskandroid");
        if(intent == null) {
            int dictionary = context.getResources().getInteger(R.integer.SYSTEM_DICTIONARY);
            int lang = ((DataProvider)context).getCurrentLanguage();
            DictionaryTextProvider dictionaryTextProvider = new DictionaryTextProvider(context);
            String message =  dictionaryTextProvider.text(dictionary, lang, -998, null);

            String negativeButton = ((DataProvider) context).getNegativeButtonText();
            String positiveButton = ((DataProvider) context).getPositiveButtonText();

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(((AppCompatActivity)context).getTitle());
            builder.setMessage(String.format(message, "AnyDesk"));
            builder.setCancelable(false);
            builder.setPositiveButton(positiveButton,(dialogInterface, i) -> {
                dialogInterface.dismiss();
                launchUri(context, "market://details?id=com.anydesk.anydeskandroid");
            });
            builder.setNegativeButton(negativeButton, (dialogInterface, i) -> dialogInterface.dismiss());
            builder.create().show();
            return false;
        } else {
            context.startActivity(intent);
            return true;
        }
    }

    /**
     * Resolves the configuration for configurationTag with the default detail type and runs it. An
     * empty query string returns false without touching the database.
     */
    public static boolean perform(Context context, View view, int configurationTag, int nextTag) {
        String configuration = configuration(context, configurationTag); if(configuration.isEmpty()) return false;
        return perform(context, view,  configuration, null, nextTag, null);
    }

        /**
         * Variant that picks the configuration by tag and a given column value. Only the
         * remote-support response gets special handling. Apart from that launch, the outcome of
         * the chained perform is not passed back, and false is returned.
         */
        public static boolean perform(Context context, View view, int configTagValue, int columnName, int nextTag) {
        String configuration = configuration(context, configTagValue, columnName); if(configuration.isEmpty()) return false;
        int emptyValue = context.getResources().getInteger(R.integer.INTEGER_EMPTY);
        JSONObject container = ((DataProvider) context).getData();

        try (Cursor cursor = DatabaseHelper.self(context).simpleOpen(context, configuration, DatabaseHelper.self(context).getWritableDatabase(), container)) {
            if (cursor.moveToFirst()) {
                int response = cursor.getInt(cursor.getColumnIndex("Response"));
                int TEAM_VIEWER = context.getResources().getInteger(R.integer.RESPONSE_TEAMVIEWER);
                if (response == TEAM_VIEWER) {
                    return launchTeamViewer(context);
                } else {
                    JSONObject configurationOutput = response(context, view, cursor, response, nextTag, null);
                    perform(context, view, response, configurationOutput, null);
                }
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Shows the row's ResponseMessage as a snackbar after DEFAULT_SLEEP_TIME. This happens only
     * when a Toast column exists, is not NULL and equals 1, and a ResponseMessage column exists
     * and is not NULL. response() calls it after resolving a Dictionary text.
     */
    private static void snackBar(Context context, View view, Cursor cursor) {
        int emptyValue = context.getResources().getInteger(R.integer.INTEGER_EMPTY);

        int index = cursor.getColumnIndex("Toast");
        // Column checks compare against INTEGER_EMPTY, which serves as the index of an absent
        // column.
        if(index==emptyValue) return;

        if(cursor.isNull(index)) return;

        int toast = cursor.getInt(index);
        if(toast != 1) return;

        int message_index = cursor.getColumnIndex("ResponseMessage");
        if(message_index==emptyValue) return;

        if(cursor.isNull(message_index)) return;

        String responseMessage =  cursor.getString(message_index);

        Handler handler = new Handler();
        handler.postDelayed(() -> Snackbar.make(view, responseMessage, Snackbar.LENGTH_LONG).show(),context.getResources().getInteger(R.integer.DEFAULT_SLEEP_TIME));
    }

    /**
     * Copies the current cursor row into a new JSONObject for the private perform, skipping
     * columns the query lacks. Which groups are read depends on response. Remote-request columns
     * are read only for RESPONSE_REMOTE_REQUEST. Navigation, report, scanner and text columns are
     * read only for detail, return, refresh, report, camera and gallery responses. A parsing error
     * stops the copy, but the partly filled object is still returned.
     */
    public static JSONObject response(Context context, View view, Cursor cursor, int response, int nextTag, SQLiteDatabase database) {
        int RESPONSE_REFRESH = context.getResources().getInteger(R.integer.RESPONSE_REFRESH);
        int RESPONSE_RETURN = context.getResources().getInteger(R.integer.RESPONSE_RETURN);
        int RESPONSE_DETAIL = context.getResources().getInteger(R.integer.RESPONSE_DETAIL);
        int RESPONSE_CAMERA_REQUEST = context.getResources().getInteger(R.integer.RESPONSE_CAMERA_REQUEST);
        int RESPONSE_GALLERY_REQUEST = context.getResources().getInteger(R.integer.RESPONSE_GALLERY_REQUEST);
        int RESPONSE_EXECUTE_REPORT = context.getResources().getInteger(R.integer.RESPONSE_EXECUTE_REPORT);
        int RESPONSE_REMOTE_REQUEST = context.getResources().getInteger(R.integer.RESPONSE_REMOTE_REQUEST);
        int emptyValue = context.getResources().getInteger(R.integer.INTEGER_EMPTY);

        JSONObject data = new JSONObject();
        try {
            // NextTabTag is set only for a real next tag. The private perform reads it when it
            // chains through a Tag.
            if(nextTag > emptyValue) {
                data.put("NextTabTag", nextTag);
            }


            // Encode becomes a Boolean: NULL gives false and 1 gives true.
            int encode_index = cursor.getColumnIndex("Encode");
            if(encode_index != emptyValue) {
                data.put("Encode", cursor.isNull(encode_index) ? false : cursor.getInt(encode_index) == 1 );
            }


            int recyclerViewRequestIndex = cursor.getColumnIndex("RecyclerViewRequest");
            if(recyclerViewRequestIndex != emptyValue) {
                data.put("RecyclerViewRequest", cursor.getInt(recyclerViewRequestIndex));
            }



            int recyclerViewItemIndex = cursor.getColumnIndex("RecyclerViewItem");
            if(recyclerViewItemIndex != emptyValue) {
                data.put("RecyclerViewItem", cursor.getString(recyclerViewItemIndex));
            }



            // Detail1 to Detail6 and Detail8 are copied as integers whenever their columns exist.
            int detail1 = cursor.getColumnIndex("Detail1");
            if(detail1 != emptyValue) {
                data.put("Detail1", cursor.getInt(detail1));
            }

            int detail2 = cursor.getColumnIndex("Detail2");
            if(detail2 != emptyValue) {
                data.put("Detail2", cursor.getInt(detail2));
            }

            int detail3 = cursor.getColumnIndex("Detail3");
            if(detail3 != emptyValue) {
                data.put("Detail3", cursor.getInt(detail3));
            }

            int detail4 = cursor.getColumnIndex("Detail4");
            if(detail4 != emptyValue) {
                data.put("Detail4", cursor.getInt(detail4));
            }

            int detail5 = cursor.getColumnIndex("Detail5");
            if(detail5 != emptyValue) {
                data.put("Detail5", cursor.getInt(detail5));
            }

            int detail6 = cursor.getColumnIndex("Detail6");
            if(detail6 != emptyValue) {
                data.put("Detail6", cursor.getInt(detail6));
            }

            int detail8 = cursor.getColumnIndex("Detail8");
            if(detail8 != emptyValue) {
                data.put("Detail8", cursor.getInt(detail8));
            }

            // These columns feed the map-view and remote-request branches of perform:
            // RemoteRequest, RemoteRequestType, PostRequest, PostRequestType, RemoteUrl and
            // RemoteData.
            if(response == RESPONSE_REMOTE_REQUEST) {
                int remoteRequestIndex = cursor.getColumnIndex("RemoteRequest");
                if(remoteRequestIndex != emptyValue) {
                    data.put("RemoteRequest", cursor.getInt(remoteRequestIndex));
                }

                int remoteRequestTypeIndex = cursor.getColumnIndex("RemoteRequestType");
                if(remoteRequestTypeIndex != emptyValue) {
                    data.put("RemoteRequestType", cursor.getInt(remoteRequestTypeIndex));
                }

                int postRequestIndex = cursor.getColumnIndex("PostRequest");
                if(postRequestIndex != emptyValue) {
                    data.put("PostRequest", cursor.getInt(postRequestIndex));
                }

                int postRequestTypeIndex = cursor.getColumnIndex("PostRequestType");
                if(postRequestTypeIndex != emptyValue) {
                    data.put("PostRequestType", cursor.getInt(postRequestTypeIndex));
                }

                int remoteUrlIndex = cursor.getColumnIndex("RemoteUrl");
                if(remoteUrlIndex != emptyValue) {
                    data.put("RemoteUrl", cursor.getString(remoteUrlIndex));
                }

                int remoteDataIndex = cursor.getColumnIndex("RemoteData");
                if(remoteDataIndex != emptyValue) {
                    data.put("RemoteData", cursor.getString(remoteDataIndex));
                }
            }

            // Navigation and content columns. ReportData must hold a JSON array, and
            // ScannerConfiguration and InventoryConfiguration must hold JSON objects. Malformed
            // text throws and ends the copy.
            if(response == RESPONSE_DETAIL || response == RESPONSE_RETURN || response == RESPONSE_REFRESH || response == RESPONSE_EXECUTE_REPORT || response == RESPONSE_CAMERA_REQUEST || response == RESPONSE_GALLERY_REQUEST) {
                int report_data = cursor.getColumnIndex("ReportData");
                if(report_data != emptyValue) {
                        if(!cursor.isNull(report_data)) {
                            String string =  cursor.getString(report_data);
                            data.put("ReportData", new JSONArray(string));
                        }
                }

                int scannerConfiguration = cursor.getColumnIndex("ScannerConfiguration");
                if(scannerConfiguration != emptyValue) {
                    if(!cursor.isNull(scannerConfiguration)) {
                        String string =  cursor.getString(scannerConfiguration);
                        data.put("ScannerConfiguration", new JSONObject(string));
                    }
                }


                int inventoryConfiguration = cursor.getColumnIndex("InventoryConfiguration");
                if(inventoryConfiguration != emptyValue) {
                    if(!cursor.isNull(inventoryConfiguration)) {
                        String string =  cursor.getString(inventoryConfiguration);
                        data.put("InventoryConfiguration", new JSONObject(string));
                    }
                }

                int postRequest = cursor.getColumnIndex("PostRequest");
                if(postRequest != emptyValue) {
                    data.put("PostRequest", cursor.getInt(postRequest));
                }

                int command = cursor.getColumnIndex("Command");
                if(command != emptyValue) {
                    data.put("Command", cursor.getString(command));
                }

                int cameraInvoke = cursor.getColumnIndex("CameraInvoke");
                if(cameraInvoke != emptyValue) {
                    data.put("CameraInvoke", cursor.getInt(cameraInvoke));
                }

                int detail_target = cursor.getColumnIndex("DetailTarget");
                if(detail_target != emptyValue) {
                    data.put("DetailTarget", cursor.getString(detail_target));
                }

                int detailConfiguration = cursor.getColumnIndex("DetailConfiguration");
                if(detailConfiguration != emptyValue) {
                    data.put("DetailConfiguration", cursor.getString(detailConfiguration));
                }

                int detail_request = cursor.getColumnIndex("DetailRequest");
                if(detail_request != emptyValue) {
                    if(!cursor.isNull(detail_request)) {
                        data.put("DetailRequest", cursor.getInt(detail_request));
                    }
                }

                int mobileRequest = cursor.getColumnIndex("MobileRequestType");
                if(mobileRequest != emptyValue) {
                    data.put("MobileRequestType", cursor.getInt(mobileRequest));
                }

                int detailList = cursor.getColumnIndex("DetailList");
                if(detailList != emptyValue) {
                    data.put("DetailList", cursor.getString(detailList));
                }

                int detailItemTag = cursor.getColumnIndex("DetailItemTag");
                if(detailItemTag != emptyValue) {
                    data.put("DetailItemTag", cursor.getInt(detailItemTag));
                }

                int previousTab = cursor.getColumnIndex("PreviousTab");
                if(previousTab != emptyValue) {
                    data.put("PreviousTab", cursor.getString(previousTab));
                }

                int previousRequest = cursor.getColumnIndex("PreviousRequest");
                if(previousRequest != emptyValue) {
                    data.put("PreviousRequest", cursor.getInt(previousRequest));
                }

                // Scanner is stored as a Boolean, with 1 meaning true.
                int scanner = cursor.getColumnIndex("Scanner");
                if(scanner != emptyValue) {
                    data.put("Scanner", cursor.getInt(scanner) == 1);
                }

                int sms = cursor.getColumnIndex("Sms");
                if(sms != emptyValue) {
                    data.put("Sms", cursor.getInt(sms));
                }

                int smsTo = cursor.getColumnIndex("SmsTo");
                if(smsTo != emptyValue) {
                    data.put("SmsTo", cursor.getString(smsTo));
                }

                int smsBody = cursor.getColumnIndex("SmsBody");
                if(smsBody != emptyValue) {
                    data.put("SmsBody", cursor.getString(smsBody));
                }

                // PostDictionary together with PostText resolves a localized text, stored as
                // postText. PostText must be a column of the row.
                int postDictionary = cursor.getColumnIndex("PostDictionary");
                if(postDictionary != emptyValue) {
                    if(!cursor.isNull(postDictionary)) {
                        int dictionary = cursor.getInt(postDictionary);
                        int dictionaryText = cursor.getInt(cursor.getColumnIndex("PostText"));

                        int lang = ((DataProvider)context).getCurrentLanguage();
                        DictionaryTextProvider dictionaryTextProvider = new DictionaryTextProvider(context);
                        String message =  dictionaryTextProvider.text(dictionary, lang, dictionaryText, database);

                        data.put("postText", message);
                    }
                }

                // Dictionary together with Text resolves the ResponseMessage that perform shows,
                // after TextArgument substitution, and may also trigger the delayed snackbar. The
                // snackbar keys, TextArgument and Stop below are copied only inside this block, so
                // a row without a Dictionary column never sets them.
                int dictionary = cursor.getColumnIndex("Dictionary");
                if(dictionary != emptyValue) {
                    if(!cursor.isNull(dictionary)) {
                        int dictionaryIndex = cursor.getInt(dictionary);
                        int dictionaryText = cursor.getInt(cursor.getColumnIndex("Text"));

                        int lang = ((DataProvider)context).getCurrentLanguage();
                        DictionaryTextProvider dictionaryTextProvider = new DictionaryTextProvider(context);
                        String message =  dictionaryTextProvider.text(dictionaryIndex, lang, dictionaryText, database);

                        int textArgument_index = cursor.getColumnIndex("TextArgument");
                        if(textArgument_index > emptyValue) {
                            String textArgument = cursor.getString(textArgument_index);
                            if(textArgument != null && !"".equalsIgnoreCase(textArgument)) {
                                try {
                                    JSONArray arguments = new JSONArray(textArgument);
                                    for(int arg=0; arg<arguments.length();arg++) {
                                        message = message.replaceFirst("%s", arguments.getString(arg));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        }

                        data.put("ResponseMessage", message );

                        snackBar(context, view, cursor);
                    }

                    int snackbarDictionary = cursor.getColumnIndex("SnackbarDictionary");
                    if(snackbarDictionary>emptyValue) {
                        if(!cursor.isNull(snackbarDictionary)) {
                            data.put("SnackbarDictionary", cursor.getInt(snackbarDictionary));
                        }
                    }

                    int snackbarText = cursor.getColumnIndex("SnackbarText");
                    if(snackbarText>emptyValue) {
                        if(!cursor.isNull(snackbarText)) {
                            data.put("SnackbarText", cursor.getInt(snackbarText));
                        }
                    }

                    int textArgument = cursor.getColumnIndex("TextArgument");
                    if(textArgument >emptyValue) {
                        if(!cursor.isNull(textArgument)) {
                            data.put("TextArgument", cursor.getString(textArgument));
                        }
                    }

                    // Stop and StopResponse become Booleans from 1/0 values; perform ends early
                    // when Stop is true.
                    int stop = cursor.getColumnIndex("Stop");
                    if(stop>emptyValue) {
                        data.put("Stop", cursor.getInt(stop) == 1);
                        int stopResponse = cursor.getColumnIndex("StopResponse");
                        if(stopResponse>emptyValue) {
                            data.put("StopResponse", cursor.getInt(stopResponse) == 1);
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return data;
    }
    
    /**
     * Uses the DETAIL_CONFIGURATION_TYPE resource as the configuration type.
     */
    public static String configuration(Context context, int tag) {
        return configuration(context, tag, context.getResources().getInteger(R.integer.DETAIL_CONFIGURATION_TYPE));
    }

    /**
     * INTEGER_EMPTY as tag selects the query by type alone; any other tag selects the query for
     * that tag and type.
     */
    public static String configuration(Context context, int tag, int configuration) {
        int EXISTING_CONFIGURATION = context.getResources().getInteger(R.integer.INTEGER_EMPTY);
        if(tag == EXISTING_CONFIGURATION) {
            return DatabaseHelper.self(context).configurationCommand(context, configuration);
        } else {
            return DatabaseHelper.self(context).configurationCommand(context, tag, configuration);
        }
    }

    /**
     * Menu clicks carry their tag under the JSON_TAG key. Two tags open local screens, the app
     * settings page and the application information dialog. Any other tag runs its configuration
     * with no next tag, and a missing tag returns false.
     */
    public static boolean menuItemClick(Context context, View view, JSONObject itemObject) {
        String JSON_TAG = context.getResources().getString(R.string.JSON_TAG);
        int emptyValue = context.getResources().getInteger(R.integer.INTEGER_EMPTY);

        if(JSONUtils.has(itemObject, JSON_TAG)) {
            int tag = (int)JSONUtils.get(itemObject, JSON_TAG);
            int packageDetails = context.getResources().getInteger(R.integer.RESPONSE_PACKAGE_DETAIL);
            int applicationInfo = context.getResources().getInteger(R.integer.RESPONSE_APPLICATION_INFO);

            if(tag == packageDetails) {
                return lanunchPackageDetails(context);
            }

            if(tag == applicationInfo) {
                return applicationInformation(context);
            }
            return perform(context, view, tag, emptyValue);
        } else {
            return false;
        }
    }

    /**
     * Desktop tiles pass their stored JSON straight into the private perform with INTEGER_EMPTY as
     * next tag. The object's own Tag, NextTabTag and CircleClickTag therefore decide what runs.
     */
    public static boolean desktopCircleClick(Context context, View view, DesktopDataModel item) {
        int tag = context.getResources().getInteger(R.integer.INTEGER_EMPTY);
        return perform(context, view, tag, item.getJsonObject(), null);
    }


    /**
     * Handles a popup menu choice selected by PopupItem. Navigation returns null after handing
     * off, and every other case returns the input data. There is no try around most cases, so a
     * wrong type under Data or another key throws to the caller.
     */
    public static JSONObject dialogItemClick(Context context, View view, JSONObject data) {
        int emptyValue = context.getResources().getInteger(R.integer.INTEGER_EMPTY);
        int POPUP_NAVIGATION = context.getResources().getInteger(R.integer.POPUP_NAVIGATION);
        int POPUP_DETAIL_DATA = context.getResources().getInteger(R.integer.POPUP_DETAIL_DATA);
        int POPUP_REPORT_EXECUTE = context.getResources().getInteger(R.integer.POPUP_REPORT_EXECUTE);

        int POPUP_CALL_MOBILE = context.getResources().getInteger(R.integer.POPUP_CALL_MOBILE);
        int POPUP_SEND_SMS = context.getResources().getInteger(R.integer.POPUP_SEND_SMS);
        int POPUP_REMOTE_REQUEST = context.getResources().getInteger(R.integer.POPUP_REMOTE_REQUEST);
        int POPUP_MAP_VIEW = context.getResources().getInteger(R.integer.POPUP_MAP_VIEW);

        if(JSONUtils.has(data,"PopupItem")) {
            int popupItem = (int) JSONUtils.get(data, "PopupItem");
            String uri = "";
            // Builds a directions URL. Data is the address with "; ;" and ";;" collapsed to ";"
            // and spaces turned into "+", so "Main St 5; ;Town" becomes "Main+St+5;Town".
            if (popupItem == POPUP_NAVIGATION) {
                if (JSONUtils.has(data, "Data")) {
                    uri = "https://www.google.com/maps?daddr=".concat(((String) JSONUtils.get(data, "Data")).replace("; ;", ";").replace(";;", ";").replace(" ", "+"));
                }

                if (JSONUtils.has(data, "WaypointData")) {
                    JSONArray waypoints = (JSONArray) JSONUtils.get(data, "WaypointData");
                    // WaypointData replaces the URL built above. Each latitude,longitude pair
                    // becomes a path segment, so two waypoints give dir//52.1,21.0/50.0,19.9/, and
                    // Data is appended after them.
                    uri = "https://www.google.com/maps/dir//";
                    for (int w = 0; w < waypoints.length(); w++) {
                        try {
                            JSONObject waypoint = waypoints.getJSONObject(w);
                            uri = uri.concat(String.valueOf(JSONUtils.get(waypoint, "latitude")).concat(",").concat(String.valueOf(JSONUtils.get(waypoint, "longitude")))).concat("/");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (JSONUtils.has(data, "Data")) {
                        uri = uri.concat(((String) JSONUtils.get(data, "Data")).replace("; ;", ";").replace(";;", ";").replace(" ", "+"));
                    }
                }

                // When module MOB_0050 is licensed, the whole data object goes to
                // launchNavigation, posted to the view's queue. Otherwise the URL opens in
                // whatever app handles it.
                boolean navigation = licenseModule(context, "MOB_0050");
                if (navigation) {
                    String jsonData = data.toString();
                    view.post(() -> launchNavigation(context, view, jsonData));
                } else {
                    launchUri(context, uri);
                }
                return null;
            }

            // Map view requires module MOB_0500, then runs the map-view branch of perform with
            // this data.
            if (popupItem == POPUP_MAP_VIEW) {
                boolean mapView = licenseModule(context, Arrays.asList("MOB_0500"));
                if(mapView)
                    perform(context, view, context.getResources().getInteger(R.integer.RESPONSE_MAPVIEW) , data , null);
            }

            // Data holds the configuration tag to run.
            if (popupItem == POPUP_DETAIL_DATA) {
                perform(context, view, (int) JSONUtils.get(data, "Data"), emptyValue);
            }

            // Report execution opens ReportTab with PopupDetailRequest taken from Data.
            // PopupDetailTarget from CustomData and PostRequest are added when present.
            if (popupItem == POPUP_REPORT_EXECUTE) {
                int dialogItemValue = (int) JSONUtils.get(data, "Data");
                JSONObject detailRequest = new JSONObject();
                try {
                    detailRequest.put("PopupDetailRequest", dialogItemValue);
                    if(JSONUtils.has(data,"CustomData")) {
                        detailRequest.put("PopupDetailTarget", (String) JSONUtils.get(data,"CustomData"));
                    }
                    if(JSONUtils.has(data,"PostRequest")) {
                        detailRequest.put("PostRequest", (int) JSONUtils.get(data,"PostRequest"));
                    }
                    ((FragmentNavigator) context).replaceFragment("ReportTab", detailRequest);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Dialing reads the lowercase data key, not Data, and opens the dialer prefilled
            // without placing the call.
            if (popupItem == POPUP_CALL_MOBILE && JSONUtils.has(data,"data")) {
                String phoneNumber = (String) JSONUtils.get(data, "data");
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:".concat(phoneNumber)));
                context.startActivity(intent);
            }

            // SMS opens a messaging app through an sms: URI with address and sms_body extras;
            // SmsBody defaults to empty.
            if (popupItem == POPUP_SEND_SMS && JSONUtils.has(data,"SmsTo")) {
                String smsTo = (String) JSONUtils.get(data, "SmsTo");
                String smsBody = "";

                if(JSONUtils.has(data,"SmsBody")) {
                    smsBody = (String) JSONUtils.get(data, "SmsBody");
                }

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.putExtra("address", smsTo);
                intent.putExtra("sms_body", smsBody);
                intent.setData(Uri.parse("sms:".concat(smsTo)));
                context.startActivity(intent);
            }

            // Remote requests reuse perform's remote-request branch with this data, so it must
            // carry RemoteRequest, RemoteRequestType, RemoteUrl and RemoteData.
            if (popupItem == POPUP_REMOTE_REQUEST) {
                perform(context, view, context.getResources().getInteger(R.integer.RESPONSE_REMOTE_REQUEST) , data , null);
            }
        }
        return data;
    }

    /**
     * Builds a truck RouteRequest from the popup data and starts the navigation app with it.
     * Vehicle and route defaults are set first and overwritten by any fields present. A parse
     * error stops reading later fields, but the route is still built from what was read. The
     * waypoints are always the current location followed by the destination.
     */
    private static void launchNavigation(Context context, View view, String data) {
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage("pl.rennero.speedmap");
            if(intent == null) {
                int dictionary = context.getResources().getInteger(R.integer.SYSTEM_DICTIONARY);
                int lang = ((DataProvider)context).getCurrentLanguage();
                DictionaryTextProvider dictionaryTextProvider = new DictionaryTextProvider(context);
                String message =  dictionaryTextProvider.text(dictionary, lang, -998, null);

                String negativeButton = ((DataProvider) context).getNegativeButtonText();
                String positiveButton = ((DataProvider) context).getPositiveButtonText();

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(((AppCompatActivity)context).getTitle());
                builder.setMessage(String.format(message, "renneRo SpeedMap"));
                builder.setCancelable(false);
                builder.setPositiveButton(positiveButton, (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                    launchUri(context, "market://details?id=pl.rennero.speedmap");

                });
                builder.setNegativeButton(negativeButton,(dialogInterface, i) -> dialogInterface.dismiss());
                builder.create().show();
                return;
            }

            // Defaults: zero dimensions and weights, 6 truck axles, 2 truck tires, Euro V
            // emission, 3 trailer axles and 12 trailer tires.
            Weight truckWeight = UnitUtilsKt.getZERO_TONNE();
            Length truckLength = UnitUtilsKt.getZERO_METRE();
            Length truckHeight = UnitUtilsKt.getZERO_METRE();
            Length truckWidth = UnitUtilsKt.getZERO_METRE();
            int truckAxles = 6;
            int truckTires = 2;
            Weight truckLoad = UnitUtilsKt.getZERO_TONNE();
            EmissionType truckEmission = EmissionType.EuroV;
            TruckType truckType = TruckType.Truck;
            Weight trailerWeight = UnitUtilsKt.getZERO_TONNE();
            Length trailerLength = UnitUtilsKt.getZERO_METRE();
            Length trailerHeight = UnitUtilsKt.getZERO_METRE();
            Length trailerWidth = UnitUtilsKt.getZERO_METRE();
            int trailerAxles = 3;
            int trailerTires = 12;

            // Routing restrictions are fixed here: toll roads and borders avoided, everything else
            // allowed, soft penalty, balanced routing, no tunnel category and no avoid areas.
            Restriction highways = Restriction.Allow;
            Restriction tollRoads = Restriction.Avoid;
            Restriction ferries = Restriction.Allow;
            Restriction trafficLoading = Restriction.Allow;
            Restriction dirtRoads = Restriction.Allow;
            Restriction tunnels = Restriction.Allow;
            Restriction sharpTurns = Restriction.Allow;
            Restriction steepInclines = Restriction.Allow;
            Restriction trafficCheckpoints = Restriction.Allow;
            Restriction borders = Restriction.Avoid;
            RouteRestrictionsPenalty penalty = RouteRestrictionsPenalty.Soft;

            RoutingType routeType = RoutingType.Balanced;
            HashSet avoidAreas = new HashSet<>();
            TunnelCategory tunnelRestriction = TunnelCategory.None;

            String profileId = "";
            String profileName = "";

            // Path defaults: no encoded polyline, precision 6 and radius -2.
            String encodedPath = "";
            int pathPrecision = 6;
            double pathDefaultRadius = -2;

            JSONObject o = new JSONObject(data);

            String destinationLabel = "";
            float latitude = 0f;
            float longitude = 0f;

            try {

                // Numeric vehicle fields accept integer or double JSON numbers and are taken as
                // tonnes or metres. Axle and tire counts must be integers.
                if (JSONUtils.has(o, "profileId")) {
                    Object truckId = JSONUtils.get(o, "profileId");
                    profileId = truckId != null ? (String) truckId : "";
                }
                if (JSONUtils.has(o, "profile")) {
                    Object truckName = JSONUtils.get(o, "profile");
                    profileName = truckName != null ? (String) truckName : "";
                }
                if (JSONUtils.has(o, "truckWeight")) {
                    Object lmTruckVneHmu = JSONUtils.get(o, "truckWeight");
                    if (lmTruckVneHmu != null) {
                        float weight = lmTruckVneHmu instanceof Integer ? ((Integer) lmTruckVneHmu).floatValue() : ((Double) lmTruckVneHmu).floatValue();
                        truckWeight = new Weight(weight, WeightUnit.Tonne);
                    }
                }
                if (JSONUtils.has(o, "truckLength")) {
                    Object lmTruckGroup1DlzOut = JSONUtils.get(o, "truckLength");
                    if (lmTruckGroup1DlzOut != null) {
                        float length = lmTruckGroup1DlzOut instanceof Integer ? ((Integer) lmTruckGroup1DlzOut).floatValue() : ((Double) lmTruckGroup1DlzOut).floatValue();
                        truckLength = new Length(length, LengthUnit.Metre);
                    }
                }
                if (JSONUtils.has(o, "truckHeight")) {
                    Object lmTruckGroup1WysOut = JSONUtils.get(o, "truckHeight");
                    if (lmTruckGroup1WysOut != null) {
                        float height = lmTruckGroup1WysOut instanceof Integer ? ((Integer) lmTruckGroup1WysOut).floatValue() : ((Double) lmTruckGroup1WysOut).floatValue();
                        truckHeight = new Length(height, LengthUnit.Metre);
                    }
                }
                if (JSONUtils.has(o, "truckWidth")) {
                    Object lmTruckGroup1SzerOut = JSONUtils.get(o, "truckWidth");
                    if (lmTruckGroup1SzerOut != null) {
                        float width = lmTruckGroup1SzerOut instanceof Integer ? ((Integer) lmTruckGroup1SzerOut).floatValue() : ((Double) lmTruckGroup1SzerOut).floatValue();
                        truckWidth = new Length(width, LengthUnit.Metre);
                    }
                }
                // A null truckAxles restores the default of 6.
                if (JSONUtils.has(o, "truckAxles")) {
                    Object lmTruckWiekOut = JSONUtils.get(o, "truckAxles");
                    truckAxles = lmTruckWiekOut != null ? (int) lmTruckWiekOut : 6;
                }
                if (JSONUtils.has(o, "truckTires")) {
                    Object lmTruckKategoriaIn = JSONUtils.get(o, "truckTires");
                    if (lmTruckKategoriaIn != null) {
                        truckTires = (int) lmTruckKategoriaIn;
                    }
                }
                if (JSONUtils.has(o, "truckLoad")) {
                    Object lmTruckLadownoscHmuOut = JSONUtils.get(o, "truckLoad");
                    if (lmTruckLadownoscHmuOut != null) {
                        float load = lmTruckLadownoscHmuOut instanceof Integer ? ((Integer) lmTruckLadownoscHmuOut).floatValue() : ((Double) lmTruckLadownoscHmuOut).floatValue();
                        truckLoad = new Weight(load, WeightUnit.Tonne);
                    }
                }
                // truckEmission must equal the name of an EmissionType constant; anything else
                // throws and stops parsing.
                if (JSONUtils.has(o, "truckEmission")) {
                    Object lmTruckIdEmisja = JSONUtils.get(o, "truckEmission");
                    if (lmTruckIdEmisja != null) {
                        truckEmission = EmissionType.valueOf((String) lmTruckIdEmisja);
                    }
                }
                if (JSONUtils.has(o, "trailerWeight")) {
                    Object lmTruckMasaPrzyczOut = JSONUtils.get(o, "trailerWeight");
                    if (lmTruckMasaPrzyczOut != null) {
                        float trailerMass = lmTruckMasaPrzyczOut instanceof Integer ? ((Integer) lmTruckMasaPrzyczOut).floatValue() : ((Double) lmTruckMasaPrzyczOut).floatValue();
                        trailerWeight = new Weight(trailerMass, WeightUnit.Tonne);
                    }
                }
                if (JSONUtils.has(o, "trailerLength")) {
                    Object chainA = JSONUtils.get(o, "trailerLength");
                    if (chainA != null) {
                        float trailerChain = chainA instanceof Integer ? ((Integer) chainA).floatValue() : ((Double) chainA).floatValue();
                        trailerLength = new Length(trailerChain, LengthUnit.Metre);
                    }
                }
                if (JSONUtils.has(o, "trailerHeight")) {
                    Object chainB = JSONUtils.get(o, "trailerHeight");
                    if (chainB != null) {
                        float trailerChain = chainB instanceof Integer ? ((Integer) chainB).floatValue() : ((Double) chainB).floatValue();
                        trailerHeight = new Length(trailerChain, LengthUnit.Metre);
                    }
                }
                if (JSONUtils.has(o, "trailerWidth")) {
                    Object chainC = JSONUtils.get(o, "trailerWidth");
                    if (chainC != null) {
                        float trailerChain = chainC instanceof Integer ? ((Integer) chainC).floatValue() : ((Double) chainC).floatValue();
                        trailerWidth = new Length(trailerChain, LengthUnit.Metre);
                    }
                }
                if (JSONUtils.has(o, "trailerAxles")) {
                    Object lmTruckWysOut = JSONUtils.get(o, "trailerAxles");
                    if (lmTruckWysOut != null) {
                        trailerAxles = (int) lmTruckWysOut;
                    }
                }
                if (JSONUtils.has(o, "trailerTires")) {
                    Object lmTruckSzerOut = JSONUtils.get(o, "trailerTires");
                    if (lmTruckSzerOut != null) {
                        trailerTires = (int) lmTruckSzerOut;
                    }
                }

                // pathPolyline, pathPrecision and pathRadius describe an encoded path. pathRadius
                // must be a double value.
                if (JSONUtils.has(o, "pathPolyline")) {
                    Object pathPolylineObj = JSONUtils.get(o, "pathPolyline");
                    encodedPath = pathPolylineObj != null ? (String) pathPolylineObj : "";
                }
                if (JSONUtils.has(o, "pathPrecision")) {
                    Object pathPrecisionObj = JSONUtils.get(o, "pathPrecision");
                    pathPrecision = pathPrecisionObj != null ? (int) pathPrecisionObj : 6;
                }
                if (JSONUtils.has(o, "pathRadius")) {
                    Object pathRadiusObj = JSONUtils.get(o, "pathRadius");
                    if (pathRadiusObj != null) {
                        pathDefaultRadius = (double) pathRadiusObj;
                    }
                }

                if (JSONUtils.has(o, "destinationLabel")) {
                    Object destinationLabelObj = JSONUtils.get(o, "destinationLabel");
                    destinationLabel = destinationLabelObj != null ? (String) destinationLabelObj : "";
                }

                // Destination coordinates must be doubles, that is, written with a decimal point
                // in the JSON. An integer value throws and stops parsing.
                if (JSONUtils.has(o, "destinationLatitude")) {
                    Object destinationLatitudeObj = JSONUtils.get(o, "destinationLatitude");
                    latitude = destinationLatitudeObj != null ? ((Double) destinationLatitudeObj).floatValue() : 0f;
                }

                if (JSONUtils.has(o, "destinationLongitude")) {
                    Object destinationLongitudeObj = JSONUtils.get(o, "destinationLongitude");
                    longitude = destinationLongitudeObj != null ? ((Double) destinationLongitudeObj).floatValue() : 0f;
                }


                // mapLayers is optional. When present, each layer's points become defined
                // locations, each with a navigate-alert circle trigger of distanceTrigger metres.
                // The Layers extra is attached only when the whole configuration parses.
                if (JSONUtils.get(o, "mapLayers") != null) {
                    JSONObject mapLayerConfiguration = (JSONObject) JSONUtils.get(o, "mapLayers");
                    List<MapLayer> layers = new ArrayList<>();
                    if (JSONUtils.get(mapLayerConfiguration, "layers") != null) {
                        JSONArray mapLayers = (JSONArray) JSONUtils.get(mapLayerConfiguration, "layers");
                        for (int i = 0; i < mapLayers.length(); i++) {
                            JSONObject jsonLayer = mapLayers.getJSONObject(i);
                            int type = (int) JSONUtils.get(jsonLayer, "type");
                            String label = (String) JSONUtils.get(jsonLayer, "label");
                            // type is an ordinal: 0 selects the first RouteLocationType constant,
                            // and a value past the last constant throws.
                            RouteLocationType routeLocationType = RouteLocationType.values()[type];

                            List<LayerPoint> layerPoints = new ArrayList<>();

                            if (JSONUtils.get(jsonLayer, "points") != null) {
                                JSONArray points = (JSONArray) JSONUtils.get(jsonLayer, "points");
                                for (int p = 0; p < points.length(); p++) {
                                    JSONObject point = points.getJSONObject(p);

                                    float layerPointLongitude = 0f;
                                    if (JSONUtils.get(point, "longitude") != null) {
                                        Object longitudeObj = JSONUtils.get(point, "longitude");
                                        layerPointLongitude = longitudeObj != null ? ((Double) longitudeObj).floatValue() : 0f;
                                    }

                                    float layerPointLatitude = 0f;
                                    if (JSONUtils.get(point, "latitude") != null) {
                                        Object latitudeObj = JSONUtils.get(point, "latitude");
                                        layerPointLatitude = latitudeObj != null ? ((Double) latitudeObj).floatValue() : 0f;
                                    }

                                    float triggerRadius = 0f;
                                    if (JSONUtils.get(point, "distanceTrigger") != null) {
                                        Object distanceTriggerObj = JSONUtils.get(point, "distanceTrigger");
                                        // distanceTrigger accepts integer or double metres and
                                        // defaults to 0. The layer point coordinates above must be
                                        // doubles.
                                        triggerRadius = distanceTriggerObj != null ? (distanceTriggerObj instanceof Integer ? ((Integer) distanceTriggerObj).floatValue() : ((Double) distanceTriggerObj).floatValue()) : 0f;
                                    }

                                    String positionLabel = (String) JSONUtils.get(point, "positionLabel");

                                    RouteLocation routeLocation = new RouteLocation(new DefinedLocation(positionLabel, new Position(layerPointLatitude, layerPointLongitude)));
                                    List cirlceTriggers = new ArrayList<>();
                                    CircleTrigger ct = new CircleTrigger(new Position(layerPointLatitude, layerPointLongitude), new Length(triggerRadius, LengthUnit.Metre), PointTriggerType.NavigateAlert);
                                    cirlceTriggers.add(ct);

                                    LayerPoint lp = new LayerPoint(routeLocation, cirlceTriggers);
                                    layerPoints.add(lp);
                                }
                            }
                            MapLayer mapLayer = new MapLayer(routeLocationType, label, layerPoints);
                            layers.add(mapLayer);
                        }
                    }

                    List layerCheckConditions = new ArrayList<>();

                    // checkDistance in metres and checkTime in seconds each add one check
                    // condition; the list may end up empty.
                    if (JSONUtils.has(mapLayerConfiguration, "checkDistance")) {
                        Object checkDistanceData = JSONUtils.get(mapLayerConfiguration, "checkDistance");
                        if (checkDistanceData != null) {
                            float distance = checkDistanceData instanceof Integer ? ((Integer)checkDistanceData).floatValue() : ((Double) checkDistanceData).floatValue();
                            Length checkDistance = new Length(distance, LengthUnit.Metre);
                            layerCheckConditions.add(new DistanceLayerCheckCondition(checkDistance));
                        }
                    }

                    if (JSONUtils.has(mapLayerConfiguration, "checkTime")) {
                        Object checkTimeData = JSONUtils.get(mapLayerConfiguration, "checkTime");
                        if (checkTimeData != null) {
                            float time = checkTimeData instanceof Integer ? ((Integer)checkTimeData).floatValue() : ((Double) checkTimeData).floatValue();
                            Time checkTime = new Time(time, TimeUnit.Second);
                            layerCheckConditions.add(new PeriodLayerCheckCondition(checkTime));
                        }
                    }

                    AllLayerCheckCondition allLayerCheckCondition = new AllLayerCheckCondition(layerCheckConditions);


                    LayersConfig layersConfig = new LayersConfig(layers, allLayerCheckCondition);
                    intent.putExtra("Layers", JsonParser.INSTANCE.writeValueAsString(layersConfig));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The encoded path is sent only when it is non-empty; otherwise the request's path
            // list is null.
            List encodedPoints = new ArrayList<>();
            if (!"".equalsIgnoreCase(encodedPath)) {
                encodedPoints.add(new EncodedPoints(encodedPath, pathPrecision, pathDefaultRadius));
            }

            Position destinationPosition = new Position(latitude, longitude, -1);
            DefinedLocation destinationLocation = new DefinedLocation(destinationLabel, destinationPosition, null, null);

            List waypoints = new ArrayList<>();
            waypoints.add(CurrentLocation.INSTANCE);
            waypoints.add(destinationLocation);

            // An empty profile id becomes "-1" and an empty profile name becomes "default".
            profileId = "".equalsIgnoreCase(profileId) ? "-1" : profileId;
            profileName = "".equalsIgnoreCase(profileName) ? "default" : profileName;

            TruckModel truck = new TruckModel(truckWeight, truckLength, truckHeight, truckHeight, truckWidth, truckAxles, truckTires, truckLoad, truckEmission, truckType);
            TrailerModel trailer = new TrailerModel(trailerWeight, trailerLength, trailerHeight, trailerWidth, trailerAxles, trailerTires);
            List<TrailerModel> trailers = new ArrayList<>();
            trailers.add(trailer);
            Truck profile = new Truck(profileId, profileName, truck, trailers);

            RoutingRestrictions restrictions = new RoutingRestrictions(highways, tollRoads, ferries, trafficLoading, dirtRoads, tunnels, sharpTurns, steepInclines, trafficCheckpoints, borders, penalty);
            RoutingOptions options = new RoutingOptions(0, profile, routeType, restrictions, null, avoidAreas, tunnelRestriction);

            RouteRequest routeRequest = new RouteRequest(waypoints, encodedPoints.size() == 0 ? null : encodedPoints, options);

            // isValid lists every issue. Their messages are joined one per line into a single
            // snackbar, and nothing is launched.
            List<RoutingRequestIssue> issues = routeRequest.isValid();

            if (!issues.isEmpty()) {
                StringBuilder stringBuilder = new StringBuilder();
                for (RoutingRequestIssue issue : issues) {
                    stringBuilder.append(issue.getMessage()).append("\n");
                }
                ShowSnackbar(view, context, stringBuilder.toString());
                return;
            }

            // Same access extra as launchMapView: a calendar one day ahead and the same public
            // key.
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DATE, 1);
            String publicKey = "-----BEGIN PUBLIC KEY-----" +
                    "MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEAst84ChUqrPS1uYKF0GRw" +
                    "vQSzZiWve9d6KWaybayEorDKzw2Mnlw81wJQ+8tEeeMqY4Va8HuJYbWu/8h4jGfQ" +
                    "KmwgDcODQpHlUYIjylumdAiEdQbqCNgilEMSCxHGvWh7jQS3SHeAdHVp5yHPKaKS" +
                    "fS1WbX8gLMpyP+2bUvRVoP/uIZyfmhjJTk4wYZWwMrlpa8Ycxz9uhpaXwg0iAWol" +
                    "mNNsy3t8nSVQV1eX5RMIJP9sw4U9A/J+gcW08IgTp58nOxNVDLHC2WC7tL3JPcLq" +
                    "CXEmVjHp+EZ4l29EzEVqebHOgXQfqiEJi34Fqwu410HS3vFr/o/TTn3tIJN9nSmE" +
                    "VKL0pS+TRVPYp1ruUNfsMbGpycHKRA1hUKmpJJlaFMHAlmNbMvZ3f0wmPRpTR9Sd" +
                    "ObhhZCPLY+bgrQdt/zWIxTfToeqDkrYdIHRlwirEa1597SzlOOv4CpLn/aitlvvJ" +
                    "Q51yUt5jzMy7kmNYtMITiuVUfTlEi5ztlcnick2q28uiGfOwrz3zawSNsqBM5azC" +
                    "evFpCag1rGxXQhN6+b0Iib1quFpbIjxU4tytmXH8WMnjcgDYFhkaqV1QWQUQoEVd" +
                    "yZmRoqUFajc6g3Ytv+qGAAx7MNn9SUii4AmIF1JWmeI7WLffA2EnaQDrkUrESssJ" +
                    "KgeRuHazwrY8TB9WpqAi9bECAwEAAQ==" +
                    "-----END PUBLIC KEY-----";


            SecurityProvider securityProvider = new SecurityProvider(
                    SecurityProvider.Companion.androidHashAlgorithm(Build.VERSION.SDK_INT),
                    new Base64Provider(),
                    () -> Calendar.getInstance()
            );

            intent.putExtra("access", securityProvider.accessKey(calendar, new KeysParser(new Base64Provider()).publicKey(publicKey)));

            // The route request is serialized with the shared JsonParser and passed as the
            // RouteRequest extra.
            String json = JsonParser.INSTANCE.writeValueAsString(routeRequest);


            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("RouteRequest", json);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the configuration for a button's tag with no next tag; the boolean result is dropped.
     */
    public static void buttonClick(Context context, View view, int tag) {
        perform(context, view, tag, context.getResources().getInteger(R.integer.INTEGER_EMPTY));
    }

    /**
     * Applies an item object. Response runs the private perform with it; then Dictionary plus Text
     * shows a localized message, with TextArgument substitution, through the supplied builder.
     * Returns the shown dialog, or null when there is no Dictionary.
     */
    public static AlertDialog performAction(Context context, View view, JSONObject object, AlertDialog.Builder builder) {
        if(JSONUtils.has(object,"Response")) {
            perform(context, view, (int)JSONUtils.get(object,"Response"), object, null);
        }

        if(JSONUtils.has(object,"Dictionary")) {
            int dictionaryIndex = (int)JSONUtils.get(object,"Dictionary");
            int dictionaryText = (int) JSONUtils.get(object,"Text");
            int lang = ((DataProvider)context).getCurrentLanguage();
            DictionaryTextProvider dictionaryTextProvider = new DictionaryTextProvider(context);
            String message =  dictionaryTextProvider.text(dictionaryIndex, lang, dictionaryText, null);

            if(JSONUtils.has(object,"TextArgument")) {
                String textArgument = (String) JSONUtils.get(object,"TextArgument");
                try {
                    JSONArray arguments = new JSONArray(textArgument);
                    for(int arg=0; arg<arguments.length();arg++) {
                        message = message.replaceFirst("%s", arguments.getString(arg));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            return builder.setMessage(message).show();
        }
        return null;
    }

    /**
     * Writes the decoded bytes of a Base64.DEFAULT string to file and replaces its contents.
     * Decoding or write failures are only printed.
     */
    public static void decodeBase64File(String base64, File file) {
        try {
            FileUtils.writeByteArrayToFile(file, Base64.decode(base64, Base64.DEFAULT));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole file and returns it as single-line Base64 (NO_WRAP). Any failure returns "".
     */
    public static String encodeBase64File(String path) {
        String encodedFile= "";
        try {
            FileInputStream input = new FileInputStream(new File(path));
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            Base64OutputStream b64 = new Base64OutputStream(output, Base64.NO_WRAP);
            byte[] buffer = new byte[1024];
            int len;
            // read returns -1 at end of file, which ends the loop.
            while ((len = input.read(buffer)) >= 0) {
                b64.write(buffer, 0, len);
            }
            // Closing the Base64 stream writes the final padded block, so the output is read only
            // after close.
            b64.flush();
            b64.close();

            encodedFile = new String(output.toByteArray(), StandardCharsets.UTF_8);
            output.close();
            input.close();
            return encodedFile;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return  encodedFile;
    }

    /**
     * Same encoding as encodeBase64File, but each character of the Base64 text is put into a
     * JSONArray as its byte value, so "QQ==" becomes [81,81,61,61]. A failure returns whatever the
     * array holds at that point.
     */
    public static JSONArray jsonArrayEncodeBase64File(String path) {
        JSONArray data = new JSONArray();
        try {
            FileInputStream input = new FileInputStream(new File(path));
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            Base64OutputStream b64 = new Base64OutputStream(output, Base64.NO_WRAP);
            byte[] buffer = new byte[1024];
            int len;
            while ((len = input.read(buffer)) >= 0) {
                b64.write(buffer, 0, len);
            }
            b64.flush();
            b64.close();

            byte[] x = output.toByteArray();
            for(int i=0;i<x.length;i++) {
                data.put(x[i]);
            }

            output.close();
            input.close();
            return data;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * Re-encodes the image as a JPEG at quality 100 and returns Base64.DEFAULT text, which
     * contains line breaks. A missing or empty file returns "". A file the decoder cannot read
     * leaves bm null, which also ends in "".
     */
    public static String encodeBase64Image(String imagePath) {
        try {
            File imageFile = new File(imagePath);
            if(!imageFile.exists()) {
                return "";
            } else {
                if(imageFile.length() <= 0) {
                    return "";
                }

                Bitmap bm = BitmapFactory.decodeFile(imagePath);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bm.compress(Bitmap.CompressFormat.JPEG, 100, baos); //bm is the bitmap object

                return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Starts the cropper app for a result. If the app is not installed, the install prompt is
     * shown. If module MOB_0060 is not licensed, text -836 appears as a snackbar on the fragment's
     * view. Otherwise the public Pictures folder is created if needed and passed as savePath, with
     * PDF output at A4 size.
     */
    public static boolean launchCropper(Fragment fragment, Context context, int resultCode) {
        Intent intent = null;
        try {
            intent = context.getPackageManager().getLaunchIntentForPackage("pl.rennero.cropper");
            if(intent==null) {
                int dictionary = context.getResources().getInteger(R.integer.SYSTEM_DICTIONARY);
                int lang = ((DataProvider)context).getCurrentLanguage();
                DictionaryTextProvider dictionaryTextProvider = new DictionaryTextProvider(context);
                String message =  dictionaryTextProvider.text(dictionary, lang, -998, null);

                String negativeButton = ((DataProvider) context).getNegativeButtonText();
                String positiveButton = ((DataProvider) context).getPositiveButtonText();

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(((AppCompatActivity)context).getTitle());
                builder.setMessage(String.format(message, "renneRo cropper"));
                builder.setCancelable(false);
                builder.setPositiveButton(positiveButton, (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                    launchUri(context, "market://details?id=pl.rennero.cropper");
                });
                builder.setNegativeButton(negativeButton, (dialogInterface, i) -> dialogInterface.dismiss());
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                return false;
            } else {

                boolean licensed = DataUtils.licenseModule(context, "MOB_0060");
                if(!licensed) {
                    int dictionary = context.getResources().getInteger(R.integer.SYSTEM_DICTIONARY);
                    int lang = ((DataProvider)context).getCurrentLanguage();
                    DictionaryTextProvider dictionaryTextProvider = new DictionaryTextProvider(context);
                    String message =  dictionaryTextProvider.text(dictionary, lang, -836, null);
                    Snackbar.make(fragment.getView(), message, Snackbar.LENGTH_LONG).show();
                    return false;
                } else {
                    File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                    if (!root.exists()) {
                        root.mkdirs();
                    }

                    // setFlags(0) drops FLAG_ACTIVITY_NEW_TASK, which getLaunchIntentForPackage
                    // sets and which would keep the result from reaching the fragment.
                    intent.setFlags(0);
                    intent.putExtra("savePath", root.getAbsolutePath());
                    intent.putExtra("saveFormat","pdf");
                    intent.putExtra("pdfDim","a4");


                    fragment.startActivityForResult(intent, resultCode);
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Starts a document-scanning app as a plain activity, with the usual install prompt when it is
     * not installed; no result is requested.
     */
    public static boolean launchOfficeLens(Fragment fragment, Context context) {
        Intent intent = null;
        try {
            intent = context.getPackageManager().getLaunchIntentForPackage("com.microsoft.office.officelens");
            if(intent==null) {
                int dictionary = context.getResources().getInteger(R.integer.SYSTEM_DICTIONARY);
                int lang = ((DataProvider)context).getCurrentLanguage();
                DictionaryTextProvider dictionaryTextProvider = new DictionaryTextProvider(context);
                String message =  dictionaryTextProvider.text(dictionary, lang, -998, null);

                String negativeButton = ((DataProvider) context).getNegativeButtonText();
                String positiveButton = ((DataProvider) context).getPositiveButtonText();

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(((AppCompatActivity)context).getTitle());
                builder.setMessage(String.format(message, "Office Lens"));
                builder.setCancelable(false);
                builder.setPositiveButton(positiveButton, (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                    launchUri(context, "market://details?id=com.microsoft.office.officelens");
                });
                builder.setNegativeButton(negativeButton, (dialogInterface, i) -> dialogInterface.dismiss());
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                return false;
            } else {
                // Clearing the flags drops FLAG_ACTIVITY_NEW_TASK from the launch intent.
                intent.setFlags(0);
                fragment.startActivity(intent);

                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Starts the payment app for a result. Every non-NULL column of the first row of configuration
     * type 12 is copied into extras first: floats as doubles, integers as ints and everything else
     * as strings.
     */
    public static boolean launchPaymax(Fragment fragment, Context context, int resultCode) {
            try {
                Intent intent = context.getPackageManager().getLaunchIntentForPackage("pl.rennero.mspeed.paymax");

                int emptyTag= context.getResources().getInteger(R.integer.INTEGER_EMPTY);

                if(intent==null) {
                    int dictionary = context.getResources().getInteger(R.integer.SYSTEM_DICTIONARY);
                    int lang = ((DataProvider)context).getCurrentLanguage();
                    DictionaryTextProvider dictionaryTextProvider = new DictionaryTextProvider(context);
                    String message =  dictionaryTextProvider.text(dictionary, lang, -998, null);

                    String negativeButton = ((DataProvider) context).getNegativeButtonText();
                    String positiveButton = ((DataProvider) context).getPositiveButtonText();

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(((AppCompatActivity)context).getTitle());
                    builder.setMessage(String.format(message, "mspeed paymax"));
                    builder.setCancelable(false);
                    builder.setPositiveButton(positiveButton, (dialogInterface, i) -> {
                        dialogInterface.dismiss();
                        launchUri(context, "market://details?id=pl.rennero.mspeed.paymax");
                    });
                    builder.setNegativeButton(negativeButton, (dialogInterface, i) -> dialogInterface.dismiss());
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                    return false;
                } else {

                    // a failing configuration query still launches the app, only without extras
                    try {
                        int configurationType = 12;
                        int tag = emptyTag;
                        String configuration = configuration(context, tag, configurationType);
                        SQLiteDatabase db = DatabaseHelper.self(context).getWritableDatabase();

                        JSONObject data = ((DataProvider) context).getData();

                        // The row's column names become the extra keys, so the query's column
                        // aliases decide what the payment app receives.
                        try (Cursor c = DatabaseHelper.self(context).simpleOpen(context, configuration, db, data)) {
                            if (c.moveToFirst()) {
                                for (int j = 0; j < c.getColumnCount(); j++) {
                                    if(!c.isNull(j)) {
                                        switch (c.getType(j)) {
                                            case Cursor.FIELD_TYPE_FLOAT:
                                                intent.putExtra(c.getColumnName(j), c.getDouble(j));
                                                break;
                                            case Cursor.FIELD_TYPE_INTEGER:
                                                intent.putExtra(c.getColumnName(j), c.getInt(j));
                                                break;
                                            case Cursor.FIELD_TYPE_STRING:
                                            default:
                                                intent.putExtra(c.getColumnName(j), c.getString(j));
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The default category and the clear-top flags are added to the launch intent
                    // before it is started for a result.
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    fragment.startActivityForResult(intent, resultCode);
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
    }

    /**
     * Starts a barcode scan for a result through the SCAN action. Either of two scanner packages
     * is enough, and the store prompt points at the first. parseZXingResponse reads the result.
     */
    public static boolean launchZXing(Fragment fragment, Context context, int resultCode) {
        Intent intent = null;
        try {
            intent = context.getPackageManager().getLaunchIntentForPackage("com.google.zxing.client.android");
            if(intent==null) {
                intent = context.getPackageManager().getLaunchIntentForPackage("com.srowen.bs.android");
            }

            if(intent==null) {
                int dictionary = context.getResources().getInteger(R.integer.SYSTEM_DICTIONARY);
                int lang = ((DataProvider)context).getCurrentLanguage();
                DictionaryTextProvider dictionaryTextProvider = new DictionaryTextProvider(context);
                String message =  dictionaryTextProvider.text(dictionary, lang, -998, null);

                String negativeButton = ((DataProvider) context).getNegativeButtonText();
                String positiveButton = ((DataProvider) context).getPositiveButtonText();

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(((AppCompatActivity)context).getTitle());
                builder.setMessage(String.format(message, "Barcode Scanner"));
                builder.setCancelable(false);
                builder.setPositiveButton(positiveButton, (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                    launchUri(context, "market://details?id=com.google.zxing.client.android");

                });
                builder.setNegativeButton(negativeButton,(dialogInterface, i) -> dialogInterface.dismiss());
                builder.create().show();
                return false;
            } else {
                Intent newIntent= new Intent("com.google.zxing.client.android.SCAN");
                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                fragment.startActivityForResult(newIntent, resultCode);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the SCAN_RESULT extra for RESULT_OK, or null if the extra is absent. Any other
     * result code, or a null intent, gives "".
     */
    public static String parseZXingResponse(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            try {
                return data.getStringExtra("SCAN_RESULT");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Creates an empty, uniquely named file in the public DCIM folder. The 13-digit current
     * millisecond count is the prefix, File.createTempFile adds random digits, and suffix becomes
     * the extension, so "jpg" gives a name ending in .jpg. A null context or any failure returns
     * null.
     */
    public static File createTemporaryFile(Context context, String suffix) {
        if(context!=null) {
            try {
                String imagePath = String.valueOf(Calendar.getInstance().getTimeInMillis());
                File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                        directory.mkdirs();
                    File file = File.createTempFile(imagePath,".".concat(suffix), directory);
                    return file;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Same as above, inside a subfolder of DCIM that is created if needed.
     */
    static File createTemporaryFile(Context context, String subfolder, String suffix) {
        if(context!=null) {
            try {
                String imagePath = String.valueOf(Calendar.getInstance().getTimeInMillis());
                File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                        directory = new File(directory, subfolder);
                        directory.mkdirs();

                File file = File.createTempFile(imagePath,".".concat(suffix), directory);
                return file;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;

    }


    /**
     * Creates a file in the app's private files directory with suffix as the name prefix and no
     * extension. File.createTempFile requires a prefix of at least three characters, so a shorter
     * one throws and null is returned.
     */
    public static File createApplicationTemporaryFile(Context context, String suffix, boolean recycle) {
        if(context!=null) {
            try {
                File root = context.getFilesDir();
                root.mkdirs();

                File file = File.createTempFile(suffix,"", root);
                return file;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Private-storage counterpart of createTemporaryFile: millisecond prefix, random digits and
     * the given extension under getFilesDir(). requestFileResponse uses it for downloaded
     * attachments.
     */
    public static File createApplicationTemporaryFile(Context context, String suffix) {
        if(context!=null) {
            try {
                String imagePath = String.valueOf(Calendar.getInstance().getTimeInMillis());
                File root = context.getFilesDir();
                        root.mkdirs();

                File file = File.createTempFile(imagePath,".".concat(suffix), root);
                return file;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Creates the file in a subfolder of the private files directory. With cleanSubdirectory true,
     * everything already in that subfolder is deleted first.
     */
    public static File createApplicationTemporaryFile(Context context, boolean cleanSubdirectory, String subfolder, String suffix) {
        if(context!=null) {
            try {
                String imagePath = String.valueOf(Calendar.getInstance().getTimeInMillis());
                File root = new File(context.getFilesDir(),subfolder);
                        root.mkdirs();
                        if(cleanSubdirectory) FileUtils.cleanDirectory(root);

                File file = File.createTempFile(imagePath,".".concat(suffix), root);
                return file;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Hides the keyboard for the view's window; a null view does nothing.
     */
    public static void hideSoftKeyboard(Context context, View view) {
        if(view!= null){
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Requests the keyboard for the view without forcing it (SHOW_IMPLICIT); the view normally
     * needs focus for this to work.
     */
    public static void showSoftKeyboard(Context context, View view) {
        if(view!= null){
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Returns the last known GPS fix, or else the passive provider's, without starting any
     * updates, so the result may be stale or null. Without location permission a SecurityException
     * is thrown, caught, and null is returned.
     */
    public static Location getCurrentLocation(Context context) {
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if(location == null) {
                    location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                }

                return location;
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Loads popup items for a configuration of type DETAIL_DICTIONARY_TYPE. Each row becomes one
     * object with ItemIndex and ItemText, plus ItemHint as an empty object whenever the hint is
     * not the empty string. An error returns the items collected so far.
     */
    public static JSONArray prepareDialogItems(int configuration, Context context) {
        JSONArray jsonArray = new JSONArray();
        try {
            int emptyValue = context.getResources().getInteger(R.integer.INTEGER_EMPTY);
            SQLiteDatabase db = DatabaseHelper.self(context).getWritableDatabase();
            String command = DataUtils.configuration(context, configuration, context.getResources().getInteger(R.integer.DETAIL_DICTIONARY_TYPE));
            JSONObject jsonObject = ((DataProvider)context).getData();

            try(Cursor cursor = DatabaseHelper.self(context).simpleOpen(context, command, db,jsonObject)) {
                if(cursor.moveToFirst()) {
                    // Rows are walked from the first to the last; when moveToFirst fails, the
                    // array stays empty.
                    while(!cursor.isAfterLast()) {
                        JSONObject json = new JSONObject();

                        int ItemIndex = DatabaseHelper.getColumnIndex(cursor, "ItemIndex");
                        if(ItemIndex > emptyValue) json.put("ItemIndex", cursor.getInt(ItemIndex));

                        int ItemText = DatabaseHelper.getColumnIndex(cursor, "ItemText");
                        if(ItemText > emptyValue) json.put("ItemText", cursor.getString(ItemText));

                        int ItemHint = DatabaseHelper.getColumnIndex(cursor, "ItemHint");
                        if(ItemHint > emptyValue) if(!"".equalsIgnoreCase(cursor.getString(ItemHint))) json.put("ItemHint", new JSONObject());

                        jsonArray.put(json);
                        cursor.moveToNext();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonArray;
    }

    /**
     * Returns the raw resource's bytes, using available() as the size and a single read(), or null
     * on an IOException.
     */
    public static byte[] iconData(Context context, int drawable) {
        InputStream inputStream = null;
        try {
            inputStream = context.getResources().openRawResource(drawable);
            byte[] data = new byte[inputStream.available()];
            inputStream.read(data);
            return data;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }


    /**
     * Renders a VectorDrawable at its intrinsic size into an ALPHA_8 bitmap, which keeps only
     * transparency, and returns it as PNG bytes. Any other drawable type, or an error, returns
     * null.
     */
    public static byte[] iconData(Context context, Drawable drawable) {
        try {

                if(drawable instanceof VectorDrawable) {
                Bitmap b = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ALPHA_8);
                final Canvas canvas = new Canvas(b);
                canvas.setBitmap(b);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                b.compress(Bitmap.CompressFormat.PNG, 100, stream);

                return stream.toByteArray();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return null;
    }

    /**
     * Round text icon at font size 50 with white text.
     */
    public static byte[] iconData(String text, int color) {
        return  iconData(text, 50, false, color, Color.WHITE);
    }

    public static byte[] iconData(String text, int color, int textColor) {
        return  iconData(text, 50, false, color, textColor);
    }

    public static byte[] iconData(String text, int size, boolean bold, int color) {
        return iconData(text,size,bold,color, Color.WHITE);
    }

    /**
     * Builds a round TextDrawable with the given font size, weight and colors, draws it on a
     * 128×128 bitmap through getBitmap and returns PNG bytes.
     */
    public static byte[] iconData(String text, int size, boolean bold, int color, int textColor) {
            TextDrawable.IConfigBuilder builder = TextDrawable.builder().beginConfig().fontSize(size);
            if(bold) builder = builder.bold();
                     builder = builder.textColor(textColor);

            TextDrawable drawable = builder.endConfig().buildRound(text, color);
            Bitmap bitmap =  getBitmap(drawable);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100 /*ignored for PNG*/, bos);

            return bos.toByteArray();
    }

    /**
     * A module counts as licensed when the LICENSE_MODULE query returns at least one row. Module
     * and ApplicationName, the app label, are put into the DataProvider's data object as query
     * parameters. Any error means not licensed.
     */
    public static boolean licenseModule(Context context, String module) {
            try {
                SQLiteDatabase db = DatabaseHelper.self(context).getWritableDatabase();
                String configuration = context.getResources().getString(R.string.LICENSE_MODULE);
                JSONObject jsonObject = ((DataProvider)context).getData();
                jsonObject.put("Module", module);
                jsonObject.put("ApplicationName", context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());

                try(Cursor cursor = DatabaseHelper.self(context).simpleOpen(context, configuration, db,jsonObject)) {
                    return cursor.moveToFirst();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
    }

    /**
     * True when any module in the list is licensed; after the first hit, short-circuiting skips
     * further queries. An empty list gives false.
     */
    public static boolean licenseModule(Context context, List<String> list) {
        try {
            boolean status = false;
                for(int i=0; i<list.size(); i++) {
                    if(status || licenseModule(context, list.get(i))) {
                        status = true;
                    } else {
                        status = false;
                    }
                }
            return status;
        } catch(Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Draws the drawable onto a fresh 128×128 ARGB_8888 bitmap.
     */
    static Bitmap getBitmap(TextDrawable d) {
        Canvas canvas = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        d.setBounds(0, 0, 128, 128);
        d.draw(canvas);
        return bitmap;
    }

    /**
     * Treats large and extra-large screen layouts as tablets.
     */
    public static boolean isTablet(Context activity) {
        try {
            return (activity.getResources().getConfiguration().screenLayout
                    & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Handles a scanned code whose android.intent.extra.KEY_EVENT value is REPORT. Nothing happens
     * while a report, login or login-progress fragment is current. Otherwise a ReportFragment is
     * built and configured with the code, and ContainerActivity opens ReportTab with the same
     * JSON.
     */
    public static void run(Context mActivity, JSONObject qrCodeJson) {
        if (qrCodeJson == null) return;
        try {
            if (!JSONUtils.has(qrCodeJson, "android.intent.extra.KEY_EVENT")) return;

            String value = (String) JSONUtils.get(qrCodeJson, "android.intent.extra.KEY_EVENT");
            if ("REPORT".equalsIgnoreCase(value)) {
                Fragment currentFragment = ((BackStackNavigator) mActivity).getCurrentFragment();
                if (currentFragment instanceof ReportFragment) return;
                if (currentFragment instanceof LoginFragment) return;
                if (currentFragment instanceof LoginProgressFragment) return;

                ReportFragment dialog = ReportFragment.newInstance(currentFragment, mActivity, qrCodeJson);
                dialog.configuration(qrCodeJson);

                // A code that does not set up a report leaves mReport null, and nothing opens.
                if (dialog.mReport == null) return;

                ((ContainerActivity) mActivity).replaceFragment("ReportTab", qrCodeJson);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Hex SHA-1 of the string's bytes in the default charset. The 20 digest bytes give 40
     * lowercase hex characters, each byte padded to two digits, so 0x0a becomes "0a". The
     * parameter is hashed as text, not read as a file. Returns "" if SHA-1 is unavailable.
     */
    public static String sha1(String fileName, ErrorProvider errorProvider) {
        String sha1hash = "";
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(fileName.getBytes());
            byte[] digest = md.digest();

            StringBuffer hexString = new StringBuffer();
            for (byte aMessageDigest : digest) {
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            sha1hash = hexString.toString();
            return sha1hash.toLowerCase();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            if(errorProvider!= null) {
                errorProvider.setErrorMessage(e.toString());
            }
        }
        return sha1hash;
    }

    /**
     * Hex form of a SHA-512 digest over payload: 64 bytes give 128 lowercase hex characters.
     * Returns null when the algorithm is unavailable.
     */
    public static String sha512String(byte[] payload, ErrorProvider errorProvider) {
            try {
                MessageDigest md = MessageDigest.getInstance("SHA-512");
                        md.update(payload);

                byte[] digest = md.digest();

                StringBuffer hexString = new StringBuffer();
                for (byte aMessageDigest : digest) {
                    String h = Integer.toHexString(0xFF & aMessageDigest);
                    while (h.length() < 2) h = "0".concat(h);
                    hexString.append(h);
                }

                return hexString.toString().toLowerCase();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                if(errorProvider != null) {
                    errorProvider.setErrorMessage(e.toString());
                }

                return null;
            }
    }

    /**
     * Raw 64-byte SHA-512 digest of payload, or null if the algorithm is unavailable.
     */
    public static byte[] sha512(byte[] payload, ErrorProvider errorProvider) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            md.update(payload);
            byte[] digest = md.digest();


            return digest;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            if(errorProvider!= null) {
                errorProvider.setErrorMessage(e.toString());
            }
            return null;
        }
    }

    /**
     * Produces the RequestToken value: the SHA-512, as hex, of the bytes "{" plus the SHA-1 hex of
     * payload plus "}". The 40-character inner hex makes a 42-byte input, and a successful result
     * is 128 hex characters. The payload length and elapsed time are logged at verbose level. Any
     * error returns "".
     */
    public static String hashPayload(Context context, String payload, ErrorProvider errorProvider) {
        try {
            long startMillis = System.currentTimeMillis();
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    outputStream.write("{".getBytes());

            String hash = DataUtils.sha1(payload, null);

                    outputStream.write(hash.getBytes());
                    outputStream.write("}".getBytes());
                    hash = sha512String(sha512(outputStream.toByteArray(), null), null);

                    long span = System.currentTimeMillis()-startMillis;
                    android.util.Log.v("hashPayload", payload.length() + " > time: " + span);
                return hash;

        } catch (Exception e) {
            e.printStackTrace();
            Log.LogE(context,Thread.currentThread().getStackTrace()[2].getMethodName(),e);
            if(errorProvider!= null) {
                errorProvider.setErrorMessage(e.toString());
            }

            return "";
        }
    }

    /**
     * Formats a timestamp as yyyy-MM-dd HH:mm:ss in the default time zone. The Date constructor
     * reads the value as milliseconds since the epoch, so a seconds value must be multiplied by
     * 1000 first. Returns null on error.
     */
    public static String unixToDatetime(Context context, long unixTime) {
        try {
            Date date = new Date(unixTime);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            return sdf.format(date);
        } catch (Exception e) {
            Log.LogE(context, "unixToDatetime", e);
            e.printStackTrace();
        }
        return null;
    }
}
