/*
 * Runs a server-driven inventory screen. It shows HTML from a warehouse endpoint in a web view,
 * binds the close and add-inventory buttons from the server's JSON, and sends barcodes typed on
 * the keyboard, read by the camera scanner or delivered by scanner broadcasts. Every request goes
 * through invokeRemote. It reads the endpoint and payload from the host's warehouse data, calls
 * the endpoint on a worker thread and passes the JSON reply to commitResponse, which updates the
 * warehouse data and the UI on the UI thread. The warehouse data is the shared state: barcode
 * entry, dialog answers and closing each write into it before the next request sends it. The host
 * context is cast to DataProvider, BackStackNavigator, FragmentNavigator and AppCompatActivity, so
 * it must be all of these.
 */
package pl.rennero.mspeed.scanner;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import im.delight.android.webview.AdvancedWebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.rennero.mspeed.R;
import pl.rennero.mspeed.database.helper.DatabaseHelper;
import pl.rennero.mspeed.interfaces.BackStackNavigator;
import pl.rennero.mspeed.interfaces.DataClickListener;
import pl.rennero.mspeed.interfaces.DataProvider;
import pl.rennero.mspeed.interfaces.FragemntDataProvider;
import pl.rennero.mspeed.interfaces.FragmentNavigator;
import pl.rennero.mspeed.interfaces.FragmentTag;
import pl.rennero.mspeed.interfaces.OnTaskCompleted;
import pl.rennero.mspeed.json.utils.JSONUtils;
import pl.rennero.mspeed.text.DictionaryTextProvider;
import pl.rennero.mspeed.utils.BindUtils;
import pl.rennero.mspeed.utils.DataUtils;

/**
 * Keeps the last HTML and button definitions received from the server, so a recreated view can
 * show them again without a new request.
 */
public class InventoryScannerFragment extends Fragment implements FragmentTag, FragemntDataProvider, OnTaskCompleted, DataClickListener {
    public static final String FRAGMENT_TAG = "INVENTORY_SCANNER";
    /**
     * Request codes sent to the server as requestCode; WELCOME is used for the first request when
     * configuration supplied no request code.
     */
    public static final int WELCOME = 1;
    public static final int ADD_INVENTORY = 2;
    public static final int CLOSE_INVENTORY = 3;
    public static final int PACKAGE_SCAN = 4;

    /**
     * Request code for the camera scan launched by the scanner button; onActivityResult acts only
     * on results carrying this value.
     */
    public final int ZXING_SCANNER = 100;
    /**
     * Replaced by the configuration's alias when present, and reported as the active tab by
     * fragmentData and getFragmentDetail.
     */
    private String FRAGMENT_DETAIL = "InventoryScanner";
    private DataWedgeReceiver dataWedgeReceiver = null;
    private GenericReceiver genericReceiver = null;
    private BluebirdReceiver bluebirdReceiver = null;
    private Fragment mBackFragment = null;
    /**
     * While true, onBarcodeKey ignores keys and onActivityResult ignores results; onActivityResult
     * sets it while it handles a scan result.
     */
    private boolean mLockRequest = false;
    /**
     * Button definitions from the last response, rebound to the buttons when onCreateView finds
     * cached content.
     */
    private JSONObject mButtonClose;
    private JSONObject mButtonAddIventory;
    private Context mContext;
    /**
     * Last HTML from the server; when non-null, onCreateView shows it instead of sending a new
     * request.
     */
    private String mContent;
    private int mRequest;
    private int mRequestType;
    /**
     * Starts as the INTEGER_EMPTY sentinel and is set only by configuration(); onCreateView sends
     * it as the first request, or WELCOME when it is still the sentinel.
     */
    private int mRequestCode;

    public InventoryScannerFragment() {
    }

    /**
     * Stores the context and sets the request fields to the INTEGER_EMPTY resource sentinel; the
     * configuration JSON is applied separately through configuration().
     */
    public static InventoryScannerFragment newInstance(Fragment backFragment, Context context, JSONObject configuration) {
        InventoryScannerFragment fragment = new InventoryScannerFragment();
        fragment.mContext = context;
        fragment.mRequest = context.getResources().getInteger(R.integer.INTEGER_EMPTY);
        fragment.mRequestType = context.getResources().getInteger(R.integer.INTEGER_EMPTY);
        fragment.mRequestCode = context.getResources().getInteger(R.integer.INTEGER_EMPTY);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try{
            AdvancedWebView webView = getView().findViewById(R.id.webView);
            webView.setVisibility(View.GONE);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without newInstance the context field is unset, so the hosting activity is used; every
        // later cast of mContext relies on this being the activity.
        if (mContext == null) {
            mContext = getActivity();
        }
        // Sentinel value read once here so the posted first request below can compare mRequestCode
        // against it.
        int INTEGER_EMPTY = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
        View rootView = inflater.inflate(R.layout.fragment_inventory_scanner, container, false);

        // Tells the host this fragment is now current, so back navigation and data requests reach
        // it.
        if (mContext !=null) {
            ((BackStackNavigator)mContext).setCurrentFragment(InventoryScannerFragment.this);
        }
        Button navigation = rootView.findViewById(R.id.navigation);
        navigation.setVisibility(View.GONE);

        // Lets prepare scanner button.
        boolean isScanner = DatabaseHelper.scannerSettings(mContext);
        // The camera scanner button is shown only when the database scanner setting is on; its
        // text and click handler are set only in that case.
        Button scannerButton = rootView.findViewById(R.id.scannerButton);
        scannerButton.setVisibility(isScanner == true ? View.VISIBLE : View.GONE);

        int language = ((DataProvider) mContext).getCurrentLanguage();
        int dictionary = mContext.getResources().getInteger(R.integer.SYSTEM_DICTIONARY);
        DictionaryTextProvider textProvider = new DictionaryTextProvider(mContext);
        if(scannerButton.getVisibility() == View.VISIBLE) {
            scannerButton.setText(textProvider.text(dictionary, language, -981, null));
            scannerButton.setOnClickListener(view -> {
                // Starts the camera scanner with ZXING_SCANNER as the request code; the result
                // arrives in onActivityResult.
                DataUtils.launchZXing(this, mContext, ZXING_SCANNER);
            });
        }
        
        // Lets prepare add inventory button.
        Button addInventoryButton = rootView.findViewById(R.id.addInventory);
        addInventoryButton.setText(textProvider.text(dictionary, language, -756, null));
        // Both buttons start hidden; what they show afterwards is left to BindUtils.bind with the
        // server's button JSON, either from the cache below or from a response.
        addInventoryButton.setVisibility(View.GONE);
        addInventoryButton.setOnClickListener(view -> {
            addInventory(rootView);
        });

        // Lets prepare close inventory button.
        Button closeButton = rootView.findViewById(R.id.close);
        closeButton.setText(textProvider.text(dictionary, language, -757, null));
        closeButton.setVisibility(View.GONE);
        closeButton.setOnClickListener(view -> {
            closeInventory(rootView);
        });

        ImageView navigationIndicator = rootView.findViewById(R.id.navigationIndicator);
        navigationIndicator.setVisibility(View.GONE);
        TextView navigationIndicatorText = rootView.findViewById(R.id.navigationIndicatorText);
        navigationIndicatorText.setVisibility(View.GONE);

        // With cached content the last page and buttons are restored locally; otherwise a request
        // is sent, so the server is called only once per fragment instance unless a user action
        // triggers more.
        if(mContent != null) {
            commitHtmlContent(rootView, mContent);
            if(mButtonClose != null) {
                BindUtils.bind(mContext, closeButton, rootView, mButtonClose);
            }
            if(mButtonAddIventory != null) {
                BindUtils.bind(mContext, addInventoryButton, rootView, mButtonAddIventory);
            }
        }else{
            InventoryScannerFragment thiz = this;
            // Posting defers the request until the view is attached. Example: mRequestCode still
            // equal to INTEGER_EMPTY sends WELCOME (1), while a configured requestCode 4 sends
            // PACKAGE_SCAN. No progress dialog is shown for this request.
            rootView.post(() -> {
                invokeRemote(mRequestCode == INTEGER_EMPTY ? WELCOME : mRequestCode, rootView, mContext, thiz, false);
            });
        }

        // Prepare navigation drawer.
        prepareNavigationView(rootView);
        // Toolbar clicked.
        Toolbar toolbar = rootView.findViewById(R.id.inventoryToolbar);
        // The toolbar's navigation icon opens the drawer from the start edge; getView() is used
        // because the click comes after the view exists.
        toolbar.setNavigationOnClickListener(v -> {
            DrawerLayout drawer = getView().findViewById(R.id.inventoryDrawerLayout);
            drawer.openDrawer(GravityCompat.START);
        });

        // Barcode.
        EditText barcodeInput = rootView.findViewById(R.id.inventoryBarcode);
        // Process barcode input from hand scanner.
        barcodeInput.setOnKeyListener((v, keyCode, event) -> { return onBarcodeKey(v, keyCode, event); });
        // Force barcode input to gain focus.
        barcodeInput.requestFocus();
        // The back fragment is taken from the host on the first view creation and handed back on
        // every later one, so recreation keeps the same back target.
        if(mBackFragment == null) {
            mBackFragment = ((BackStackNavigator) getActivity()).getBackFragment();
        }
        ((BackStackNavigator) getActivity()).setBackFragment(mBackFragment);

        return rootView;
    }

    private void addInventory(View rootView) {
        try{
            invokeRemote(ADD_INVENTORY, rootView, mContext, this,false);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Static so that worker-thread callbacks can call it through runOnUiThread without an
     * instance; callers must be on the UI thread. Mode 0 is
     * WebSettings.MIXED_CONTENT_ALWAYS_ALLOW, so http resources load inside the page. The HTML is
     * loaded as UTF-8 text and the web view is then made visible.
     */
    public static void commitHtmlContent(View rootView, String content) {
        try{
            AdvancedWebView webView = rootView.findViewById(R.id.webView);
            WebSettings webSettings = webView.getSettings();
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
                webSettings.setMixedContentMode(0);
            }
            webSettings.setDefaultTextEncodingName("utf-8");
            webView.loadData(content, "text/html; charset=UTF-8", "UTF-8");
            webView.setVisibility(View.VISIBLE);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Returns without doing anything when there is no warehouse data or when its endpoint is
     * missing, not a string or empty. The payload is built on the calling thread before the worker
     * thread starts. Only the network call and commitResponse run on the worker. A null response
     * is dropped. The progress dialog is dismissed in the finally block on the UI thread, so it
     * closes even when the request throws.
     */
    public static void invokeRemote(int requestCode, final View rootView, final Context mContext, final InventoryScannerFragment globalFragment, boolean showProgress) {
        try{
            JSONObject data = ((DataProvider) mContext).getWarehouseData();
            if(data == null) {
                return;
            }

            String endpoint = "";
            if(JSONUtils.has(data, "endpoint") && JSONUtils.get(data, "endpoint") instanceof String) {
                endpoint = (String) JSONUtils.get(data, "endpoint");
            }
            if("".equalsIgnoreCase(endpoint)) {
                return;
            }

            ProgressDialog progressDialog = null;
            if(showProgress) {
                // The progress message is dictionary entry -987 in the host's current language,
                // and the dialog cannot be cancelled by the user.
                int language = ((DataProvider) mContext).getCurrentLanguage();
                int dictionary = mContext.getResources().getInteger(R.integer.SYSTEM_DICTIONARY);
                DictionaryTextProvider textProvider = new DictionaryTextProvider(mContext);
                String progress = textProvider.text(dictionary, language, -987, null);
                progressDialog = new ProgressDialog(mContext);
                progressDialog.setTitle(((AppCompatActivity) mContext).getTitle());
                progressDialog.setMessage(progress);
                progressDialog.setCancelable(false);
                progressDialog.setIndeterminate(true);
                progressDialog.show();
            }

            // The payload is the current warehouse data plus requestCode, unless requestCode is
            // the INTEGER_EMPTY sentinel; in that case the warehouse data's own requestCode, if
            // any, is sent unchanged.
            JSONObject payload = invokePayload(requestCode, mContext);
            // Copies into effectively final locals so the worker lambda can capture them.
            String finalEndpoint = endpoint;
            final ProgressDialog finalProgressDialog = progressDialog;
            Thread task = new Thread(() ->{
                try{
                    JSONObject response = DataUtils.requestEndpointData(mContext, finalEndpoint, true, payload);
                    if(response != null) {
                        commitResponse(rootView, mContext, globalFragment, response);
                    }
                } finally {
                    if(showProgress) {
                        ((AppCompatActivity) mContext).runOnUiThread(() -> finalProgressDialog.dismiss());
                    }
                }
            });
            task.start();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs on the worker thread, so every UI change inside is posted with runOnUiThread. Nothing
     * happens unless the reply has a "response" key. A value of 0 triggers error handling, but the
     * other keys below are still processed. Warehouse data is stored before the dialog is handled,
     * so a dialog answer is sent together with the data from this same reply.
     */
    public static void commitResponse(View rootView, Context mContext, InventoryScannerFragment globalFragment, JSONObject data) {
        try{
            if(JSONUtils.has(data, "response") == true) {
                // Cast to int, so "response" must be a JSON integer; any other type throws and the
                // rest of the reply is skipped by the catch.
                int response = (int) JSONUtils.get(data, "response");
                if(response == 0) {
                    commitErrorResponse(rootView, mContext, data);
                }

                if(JSONUtils.has(data, "warehouseData") == true) {
                    // Replaces the host's shared warehouse data; the next payload, barcode or
                    // dialog answer is built from this object.
                    JSONObject inventoryData = (JSONObject) JSONUtils.get(data, "warehouseData");
                    ((DataProvider) mContext).setWarehouseData(inventoryData);
                }

                if(JSONUtils.has(data, "htmlContent") == true) {
                    Object resource = JSONUtils.get(data, "htmlContent");
                    if(resource instanceof String) {
                        String htmlContent = (String) resource;
                        // Caches the HTML so onCreateView can restore it after the view is
                        // recreated.
                        globalFragment.mContent = globalFragment != null ? htmlContent : globalFragment.mContent;
                        ((AppCompatActivity) mContext).runOnUiThread(() -> InventoryScannerFragment.commitHtmlContent(rootView, htmlContent));
                    }
                }

                if(JSONUtils.has(data, "closeButton") == true) {
                    Object resource = JSONUtils.get(data, "closeButton");
                    if(resource instanceof JSONObject) {
                        // Caches the close button definition for view recreation and binds it now
                        // on the UI thread; a value that is not a JSON object is ignored.
                        globalFragment.mButtonClose = (JSONObject) resource;
                        Button closeButton = rootView.findViewById(R.id.close);
                        JSONObject buttonClose = (JSONObject) resource;
                        ((AppCompatActivity) mContext).runOnUiThread(() -> BindUtils.bind(globalFragment.mContext, closeButton, rootView, buttonClose));
                    }
                }
                if(JSONUtils.has(data, "addInventoryButton") == true) {
                    Object resource = JSONUtils.get(data, "addInventoryButton");
                    if(resource instanceof JSONObject) {
                        // Same pattern for the add-inventory button; a value that is not a JSON
                        // object is ignored.
                        globalFragment.mButtonAddIventory = (JSONObject) resource;
                        Button closeButton = rootView.findViewById(R.id.addInventory);
                        JSONObject buttonClose = (JSONObject) resource;
                        ((AppCompatActivity) mContext).runOnUiThread(() -> BindUtils.bind(globalFragment.mContext, closeButton, rootView, buttonClose));
                    }
                }
                if(JSONUtils.has(data, "toolboxData") == true) {
                    // Switches the host to the "ScannerToolbox" fragment and passes it the toolbox
                    // data.
                    JSONObject tabData = (JSONObject) JSONUtils.get(data, "toolboxData");
                    ((AppCompatActivity) mContext).runOnUiThread(() -> {
                        ((FragmentNavigator) mContext).replaceFragment("ScannerToolbox", tabData);
                    });
                }
                if(JSONUtils.has(data, "dialogMessage") == true) {
                    InventoryScannerFragment.commitDialog(rootView, mContext, globalFragment, data);
                }
                // Switches to the tab named by "redirect" and passes it the whole reply; because
                // this runs last in the chain, earlier keys of the same reply are handled first.
                if(JSONUtils.has(data, "redirect") == true) {
                    String tabID = (String) JSONUtils.get(data, "redirect");
                    ((AppCompatActivity)mContext).runOnUiThread(() -> {
                        ((FragmentNavigator)mContext).replaceFragment(tabID, data);
                    });
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Returns early when the message is null or empty. Button texts come from the reply or, when
     * absent, from the host's defaults. Both buttons write their choice into the payload, store it
     * as warehouse data and, after DEFAULT_SLEEP_TIME, send it with a progress dialog. Example:
     * pressing the negative button sends the payload with positive=false and negative=true.
     */
    private static void commitDialog(View rootView, Context mContext, InventoryScannerFragment globalFragment, JSONObject data){
        try {
            final String alertMessage = (String) JSONUtils.get(data, "DialogMessage");
            if(alertMessage == null || alertMessage.isEmpty()) {
                return;
            }
            final String globalPositiveButtonText = ((DataProvider) mContext).getPositiveButtonText();
            final String alertPositiveButtonText = JSONUtils.has(data, "PositiveButtonText") == false ? globalPositiveButtonText : (String) JSONUtils.get(data, "PositiveButtonText");
            final String globalNegativeButtonText = ((DataProvider) mContext).getNegativeButtonText();
            final String alertNegativeButtonText = JSONUtils.has(data, "NegativeButtonText") == false ? globalNegativeButtonText : (String) JSONUtils.get(data, "NegativeButtonText");
            // Cancelable only when "cancelable" is the integer 1; a missing key or any other
            // number gives a dialog that must be answered with a button.
            final boolean cancelable = JSONUtils.has(data, "cancelable") && (int) JSONUtils.get(data, "cancelable") == 1;
            // With the sentinel, neither invokePayload here nor the later invokeRemote adds a
            // requestCode, so the answer is sent under whatever requestCode the warehouse data
            // already carries.
            final int requestCode = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
            JSONObject warehouseData = invokePayload(requestCode, mContext);
            // Removing the message keeps the answer payload from carrying the dialog text back to
            // the server.
            warehouseData.remove("DialogMessage");
            ((AppCompatActivity) mContext).runOnUiThread(() -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(((AppCompatActivity)mContext).getTitle());
                builder.setMessage(alertMessage);
                builder.setCancelable(cancelable);
                builder.setPositiveButton(alertPositiveButtonText, (DialogInterface.OnClickListener) (dialogInterface, i) -> {
                    try {
                        dialogInterface.dismiss();
                        warehouseData.put("positive", true);
                        warehouseData.put("negative", false);
                        ((DataProvider) mContext).setWarehouseData(warehouseData);
                        int DEFAULT_SLEEP_TIME = mContext.getResources().getInteger(R.integer.DEFAULT_SLEEP_TIME);
                        // Main-looper handler, so the delayed resend starts from the UI thread,
                        // where invokeRemote can show its progress dialog.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(() -> {
                            invokeRemote(requestCode, rootView, mContext, globalFragment, true );
                        }, DEFAULT_SLEEP_TIME);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                });
                builder.setNegativeButton(alertNegativeButtonText, (DialogInterface.OnClickListener) (dialogInterface, i) -> {
                    try {
                        dialogInterface.dismiss();
                        warehouseData.put("positive", false);
                        warehouseData.put("negative", true);
                        ((DataProvider) mContext).setWarehouseData(warehouseData);
                        int DEFAULT_SLEEP_TIME = mContext.getResources().getInteger(R.integer.DEFAULT_SLEEP_TIME);
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(() -> {
                            invokeRemote(requestCode, rootView, mContext, globalFragment, true );
                        }, DEFAULT_SLEEP_TIME);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            });
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Example: with request 2 the warehouse data gets "requestCode": 2; with the INTEGER_EMPTY
     * sentinel it is returned without that change. An empty object is returned if the put throws a
     * JSONException.
     */
    public static JSONObject invokePayload(int request, Context mContext){
        JSONObject payload = new JSONObject();
        try{
            int INTEGER_EMPTY = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
            payload = ((DataProvider) mContext).getWarehouseData();
            if(request != INTEGER_EMPTY) {
                payload.put("requestCode", request);
            }
        }catch(JSONException ex){
            ex.printStackTrace();
            return new JSONObject();
        }
        return payload;
    }

    // When keyboard hit enter.
    private boolean onBarcodeKey(View view, int keyCode, KeyEvent event) {
        try{
            if(mLockRequest) {
                return false;
            }
            if(event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }
            if(keyCode == KeyEvent.KEYCODE_ENTER) {
                if(((EditText)view).getText().toString().trim().isEmpty() == true) {
                    return false;
                }

                String barcode = ((EditText)view).getText().toString();
                try {
                    DataUtils.hideSoftKeyboard(mContext, view);
                    int request = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
                    // The barcode goes into the shared warehouse data, and invokeRemote sends it
                    // there as part of the payload; the sentinel request keeps the current
                    // requestCode.
                    JSONObject payload = ((DataProvider) mContext).getWarehouseData();
                    payload.put("barcode", barcode);
                    invokeRemote(request, getView(), mContext, this, true);
                } finally {
                    ((EditText)view).setText("");
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return false;
    }

    // When error occured.
    public static void commitErrorResponse(View rootView, Context mContext, JSONObject data) {
        try {
            String ErrorMessage = JSONUtils.has(data, "ErrorMessage") ? (String) JSONUtils.get(data, "ErrorMessage") : "";
            if(ErrorMessage == null || ErrorMessage.isEmpty()) {
                if(JSONUtils.has(data, "ErrorToast") == true) {
                    final String ErrorToast = (String) JSONUtils.get(data, "ErrorToast");
                    if(ErrorToast != null) {
                        ((AppCompatActivity) mContext).runOnUiThread(() -> {
                            Toast.makeText(mContext, ErrorToast, Toast.LENGTH_LONG).show();
                        });
                    }
                }
                if(JSONUtils.has(data, "ErrorSnackbar") == true) {
                    final String ErrorSnackbar = (String) JSONUtils.get(data, "ErrorSnackbar");
                    if(ErrorSnackbar != null) {
                        ((AppCompatActivity) mContext).runOnUiThread(() -> {
                            DataUtils.ShowSnackbar(rootView, mContext, ErrorSnackbar);
                        });
                    }
                }

                if(JSONUtils.has(data, "NextTab") == true) {
                    final String NextTab = (String) JSONUtils.get(data, "NextTab");
                    // An empty NextTab is skipped; otherwise the named tab opens with an empty
                    // JSON object as its data.
                    if(!"".equalsIgnoreCase(NextTab)) {
                        ((AppCompatActivity)mContext).runOnUiThread(() -> {
                            ((FragmentNavigator) mContext).replaceFragment(NextTab, new JSONObject());
                        });
                    }
                }
            }
            else {
                final String alertMessage = ErrorMessage;
                // As in commitDialog, only the integer 1 makes the error dialog cancelable.
                final boolean cancelable = JSONUtils.has(data, "cancelable") == false ? false : (int) JSONUtils.get(data, "cancelable") == 1;
                ((AppCompatActivity) mContext).runOnUiThread(() -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle(((AppCompatActivity)mContext).getTitle());
                    builder.setMessage(alertMessage);
                    builder.setCancelable(cancelable);
                    builder.setPositiveButton(android.R.string.ok, (DialogInterface.OnClickListener) (dialog, i) -> {
                        dialog.dismiss();
                    });
                    builder.show();
                });
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    // Close inventory button clicked.
    private void closeInventory(View rootView) {
        try{
            JSONObject warehouseData = ((DataProvider) mContext).getWarehouseData();
            if(JSONUtils.has(warehouseData, "requestCode")) {
                warehouseData.put("_requestCode", JSONUtils.get(warehouseData, "requestCode"));
                ((DataProvider) mContext).setWarehouseData(warehouseData);
            }
            invokeRemote(CLOSE_INVENTORY, rootView, mContext, this,false);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void refreshFragment(boolean hasChanged, View rootView) {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Registers three broadcast receivers, one per scanner broadcast action. They are exported so
     * scanner services in other apps can deliver to them, and each writes into the barcode field
     * and replays Enter. onStop unregisters all three, so they are active only between onStart and
     * onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            // Prepare DataWedge receiver.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("mspeed.scan");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.dataWedgeReceiver = new DataWedgeReceiver();
            ContextCompat.registerReceiver(mContext, this.dataWedgeReceiver, intentFilter, ContextCompat.RECEIVER_EXPORTED);

            // Prepare Generic reciever.
            IntentFilter genericFilter = new IntentFilter();
            genericFilter.addAction("android.intent.ACTION_DECODE_DATA");
            genericFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.genericReceiver = new GenericReceiver();
            ContextCompat.registerReceiver(mContext, genericReceiver, genericFilter, ContextCompat.RECEIVER_EXPORTED);

            // Prepare Bluebird reciever.
            IntentFilter bleBirdFilter = new IntentFilter();
            bleBirdFilter.addAction("kr.co.bluebird.android.bbapi.action.BARCODE_CALLBACK_DECODING_DATA");
            bleBirdFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.bluebirdReceiver = new BluebirdReceiver();
            ContextCompat.registerReceiver(mContext, bluebirdReceiver, bleBirdFilter, ContextCompat.RECEIVER_EXPORTED);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Unregisters the receivers registered in onStart; if one call throws, the catch skips the
     * unregister calls after it.
     */
    @Override
    public void onStop() {
        super.onStop();
        try {
            // Unregister scanner recievers.
            mContext.unregisterReceiver(this.dataWedgeReceiver);
            mContext.unregisterReceiver(this.genericReceiver);
            mContext.unregisterReceiver(this.bluebirdReceiver);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Ignores results while locked and results for other request codes. A result is also ignored
     * when the barcode field is hidden. A non-empty barcode is written to the field and, after
     * CLICK_SLEEP_TIME, Enter is replayed so onBarcodeKey sends it. The delayed task clears the
     * lock first, because onBarcodeKey returns early while the lock is set. The finally block
     * clears the lock on every exit, early return included.
     */
    @Override
    public void onActivityResult(int requestCode, final int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if(mLockRequest == true) {
            return;
        }
        mLockRequest = true;
        try{
            if(requestCode == ZXING_SCANNER) {
                try{
                    EditText barcodeInput = getView().findViewById(R.id.inventoryBarcode);
                    if(barcodeInput.getVisibility() != View.VISIBLE) {
                        return;
                    }
                    String barcode = DataUtils.parseZXingResponse(resultCode, intent);
                    if(!barcode.isEmpty()) {
                        barcodeInput.setText(barcode);
                        getView().postDelayed(() -> {
                            mLockRequest = false;
                            barcodeInput.dispatchKeyEvent(new KeyEvent(0L, 0L, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0));
                        }, mContext.getResources().getInteger(R.integer.CLICK_SLEEP_TIME));
                    }
                }catch(Exception ex){
                    Log.e("onActivityResult", toString() + " > " + ex.toString());
                    ex.printStackTrace();
                }
            }
        }finally {
            mLockRequest = false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public String getFragmentDetail() {
        return FRAGMENT_DETAIL;
    }

    /**
     * Returns true only when the drawer was open and is now being closed, and false when there was
     * nothing to close.
     */
    @Override
    public boolean closeDrawerLayout() {
        DrawerLayout drawerLayout = getView().findViewById(R.id.inventoryDrawerLayout);
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return true;
        }else{
            return false;
        }
    }

    /**
     * Records this fragment's detail name, the alias when configured, under the active-tab key of
     * the given data, and returns the same object.
     */
    @Override
    public JSONObject fragmentData(JSONObject data) {
        try{
            data.put(getResources().getString(R.string.JSON_DATA_ACTIVE_TAB), FRAGMENT_DETAIL);
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return data;
    }

    /**
     * Applies the alias, replaces the warehouse data with "InventoryConfiguration", and stores
     * "requestCode". It must run before onCreateView for the request code to choose the first
     * request.
     */
    @Override
    public void configuration(JSONObject configuration) {
        if(JSONUtils.has(configuration, "alias")) {
            FRAGMENT_DETAIL = (String) JSONUtils.get(configuration, "alias");
        }
        if(JSONUtils.has(configuration, "InventoryConfiguration") == true) {
            JSONObject inventoryConfiguration = (JSONObject) JSONUtils.get(configuration, "InventoryConfiguration");
            ((DataProvider) mContext).setWarehouseData(inventoryConfiguration);
        }
        if(JSONUtils.has(configuration, "requestCode") == true) {
            mRequestCode = (int) JSONUtils.get(configuration, "requestCode");
        }
    }

    /**
     * Clears the drawer menu and reads the first row of the navigation configuration for the
     * host's data. The "Detail" JSON is bound to the header toolbar and the "Items" JSON array to
     * the menu. A query or parse failure is logged, and the standard items are still appended
     * afterwards. try-with-resources closes the cursor.
     */
    private void prepareNavigationViewData(View rootView, Toolbar toolbar) {
        if(rootView == null) {
            rootView = getView();
        }
        NavigationView navigationView = rootView.findViewById(R.id.navigationView);
        Menu drawerMenu = navigationView.getMenu();
        drawerMenu.clear();
        JSONObject data = ((DataProvider) mContext).getData();
        try(Cursor cursor = DatabaseHelper.self(mContext).navigationViewConfiguration(mContext, data)){
            if (cursor.moveToFirst()) {
                String decodedCursor = cursor.getString(cursor.getColumnIndex("Detail"));
                JSONObject json = new JSONObject(decodedCursor);
                if(toolbar != null) {
                    BindUtils.bind(mContext, toolbar, rootView, json);
                }

                String navigationMenu = cursor.getString(cursor.getColumnIndex("Items"));
                JSONArray navigationData = new JSONArray(navigationMenu);
                BindUtils.bind(mContext, drawerMenu, this::onClick,navigationData);
            }
        }catch(Exception ex){
            Log.e("prepareNavigationView", toString() + " > " + ex.toString());
            ex.printStackTrace();
        }
        // Apply standard menu items.
        BindUtils.bindStandardMenu(mContext, drawerMenu, this::onClick);
    }

    /**
     * Inflates a new drawer header, sets the activity title on its toolbar and binds the
     * navigation data. If the binding leaves the title empty, the activity title is put back.
     * Returns without work when there is no view yet.
     */
    private void prepareNavigationView(View rootView) {
        if(rootView == null) {
            rootView = getView();
        }
        if(rootView == null) {
            return;
        }
        try{
            NavigationView navigationView = rootView.findViewById(R.id.navigationView);
            // A null tint list keeps menu icons in their own colours instead of the default tint.
            navigationView.setItemIconTintList(null);
            View headerView = navigationView.inflateHeaderView(R.layout.navigation_header);
            Toolbar toolbar = headerView.findViewById(R.id.navigationToolbar);
            toolbar.setTitle(getActivity().getTitle());
            prepareNavigationViewData(rootView, toolbar);
            if(toolbar.getTitle().toString().isEmpty()) {
                toolbar.setTitle(getActivity().getTitle());
            }
        } catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void onClick(Object view, JSONObject data) {

    }

    @Override
    public String getFragmentTag() {
        return FRAGMENT_TAG;
    }

    @Override
    public void onTaskFinish() {

    }

    @Override
    public void onTaskFinish(JSONObject JSONObject) {

    }

    @Override
    public void onProgress(JSONObject JSONObject) {

    }

    // Implementation of DataWedge recievier.
    private class DataWedgeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            try {
                String symbol = intent.getStringExtra("com.symbol.datawedge.data_string");
                if (symbol == null) {
                    symbol = intent.getStringExtra("com.motorolasolutions.emdk.datawedge.data_string");
                }
                EditText barcodeInput = getView().findViewById(R.id.inventoryBarcode);
                if(barcodeInput.getVisibility() != View.VISIBLE) {
                    return;
                }
                barcodeInput.setText(symbol.trim());
                barcodeInput.dispatchKeyEvent(new KeyEvent(0L, 0L, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0));
            }catch(Exception ex){
                Log.e("DataWedgeReceiver", toString() + " > " + ex.toString());
                ex.printStackTrace();
            }
        }
    }

    /**
     * Same flow as the receiver above, reading the "barcode_string" extra; a missing extra makes
     * trim() throw, which the catch logs.
     */
    private class GenericReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            try {
                String symbol = intent.getStringExtra("barcode_string");
                EditText barcodeInput = getView().findViewById(R.id.inventoryBarcode);
                if(barcodeInput.getVisibility() != View.VISIBLE) {
                    return;
                }
                barcodeInput.setText(symbol.trim());
                barcodeInput.dispatchKeyEvent(new KeyEvent(0L, 0L, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0));
            }catch(Exception ex){
                Log.e("scannerGenericReceiver", toString() + " > " + ex.toString());
                ex.printStackTrace();
            }
        }
    }

    /**
     * Reads the barcode as a byte array; new String(byte[]) decodes it with the platform's default
     * charset before trimming and the same Enter replay.
     */
    private class BluebirdReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            try {
                Bundle b = intent.getExtras();
                byte[] barcodeBytes = b.getByteArray("EXTRA_BARCODE_DECODING_DATA");
                EditText barcodeInput = getView().findViewById(R.id.inventoryBarcode);
                if(barcodeInput.getVisibility() != View.VISIBLE) {
                    return;
                }
                barcodeInput.setText(new String(barcodeBytes).trim());
                barcodeInput.dispatchKeyEvent(new KeyEvent(0L, 0L, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0));
            }catch(Exception ex){
                Log.e("bluebirdReceiver", toString() + " > " + ex.toString());
                ex.printStackTrace();
            }
        }
    }
}
