/*
 * Runs a barcode-scanning screen that sends each scanned code to a remote endpoint and renders
 * whatever the server sends back. A code can come from pressing Enter in the edit field, from a
 * camera scan result, or from the three broadcast receivers registered between onStart and onStop,
 * and each of these ends by pressing Enter on that same field. onBarcodeKey puts the code into the
 * activity's shared warehouse data and calls invokeRemote, which posts that object on a background
 * thread and hands the reply to commitResponse. commitResponse replaces the warehouse data and
 * then, on the UI thread, loads HTML, binds the close button, shows dialogs or messages, or swaps
 * fragments. The hosting activity must implement DataProvider, FragmentNavigator and
 * BackStackNavigator, because these paths cast the context to them.
 */
package pl.rennero.mspeed.scanner;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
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

public class BarcodeScannerFragment extends Fragment implements FragmentTag, FragemntDataProvider, OnTaskCompleted, DataClickListener {

  /**
   * Request-type codes sent to the server as "requestCode"; of these, closeRoute sends
   * ROUTE_CLOSE, and onCreateView sends the literal 1, which equals WELCOME.
   */
  public static final int WELCOME = 1;
  public static final int ROUTE = 2;
  public static final int HUB_GATE = 3;
  public static final int PACKAGE_SCAN = 4;
  public static final int PACKAGE_SCAN_REMOVE = 5;
  public static final int PACKAGE_ANOMALY = 6;
  public static final int PACKAGE_ANOMALY_REMOVE = 7;
  public static final int PACKAGE_PARAMETRISATION = 9;
  public static final int PACKAGE_PARAMETRISATION_CHECK = 8;
  public static final int ROUTE_CLOSE = 10;


  public static final String FRAGMENT_TAG = "BARCODE_SCANNER";
  /**
   * Request code passed when launching the camera scanner and matched again in onActivityResult.
   */
  public final int ZXING_SCANNER = 100;
  /**
   * getFragmentDetail returns this value and fragmentData writes it into payloads; configuration
   * replaces it with the "alias" value.
   */
  private String FRAGMENT_DETAIL = "BarcodeScanner";
  /**
   * Taken from the activity on the first view creation only, then handed back to the activity
   * every time the view is rebuilt, so the back target stays the same.
   */
  private Fragment mBackFragment = null;
  /**
   * True while a camera result is being handled; onBarcodeKey and onActivityResult drop input
   * while it is set.
   */
  private boolean mLockRequest = false;
  private int mRequest;
  private int mRequestType;
  /**
   * Request code of the first server call; if it still equals INTEGER_EMPTY, onCreateView sends 1
   * instead, and configuration can set it from "requestCode".
   */
  private int mRequestCode;
  private Context mContext;
  /**
   * Last HTML page from the server, kept so a rebuilt view can redraw it without a new request.
   */
  private String mContent;
  /**
   * Last close-button description from the server, bound again along with mContent when the view
   * is rebuilt.
   */
  private JSONObject mButtonClose;
  // DataWedge receiver
  private DataWedgeReceiver dataWedgeReceiver = null;
  // scanner generic receiver
  private GenericReceiver genericReceiver = null;
  // Bluebird receiver
  private BluebirdReceiver bluebirdReceiver = null;

  // Required empty public constructor
  public BarcodeScannerFragment() {
  }

  /**
   * Stores the context and sets the three request fields to INTEGER_EMPTY, so the first request is
   * code 1 unless configuration supplies another.
   */
  public static BarcodeScannerFragment newInstance(Fragment fragment, Context context, JSONObject routeData) {
    BarcodeScannerFragment bsf = new BarcodeScannerFragment();
    bsf.mContext = context;
    bsf.mRequest = context.getResources().getInteger(R.integer.INTEGER_EMPTY);
    bsf.mRequestType = context.getResources().getInteger(R.integer.INTEGER_EMPTY);
    bsf.mRequestCode = context.getResources().getInteger(R.integer.INTEGER_EMPTY);
    return bsf;
  }

  /**
   * Returns without any request when the warehouse data is null or its "endpoint" is missing, not
   * a String, or empty. When indicator is true, a non-cancelable spinner appears before the thread
   * starts and is dismissed in the finally block on the UI thread, so it closes even if the
   * request or commitResponse throws.
   */
  public static void invokeRemote(final int requestCode, View fragmentView, Context context, BarcodeScannerFragment fragment, boolean indicator) {
    try {
      JSONObject warehouseData = ((DataProvider) context).getWarehouseData();
      if (warehouseData == null) return;

      String endpoint = "";
      Object tmpObject;
      if (JSONUtils.has(warehouseData, "endpoint")) {
        tmpObject = JSONUtils.get(warehouseData, "endpoint");
        if (tmpObject instanceof String) endpoint = (String) tmpObject;
      }
      // A missing or non-String endpoint leaves the empty string, which ends the call here.
      if ("".equalsIgnoreCase(endpoint)) return;
      final String url = endpoint;
      ProgressDialog p = null;
      if (indicator) {
        int currentLanguage = ((DataProvider) context).getCurrentLanguage();
        int dictionary = context.getResources().getInteger(R.integer.SYSTEM_DICTIONARY);
        DictionaryTextProvider dtp = new DictionaryTextProvider(context);
        // The spinner text is looked up in the system dictionary for the current language.
        String message = dtp.text(dictionary, currentLanguage, -987, null);
        p = new ProgressDialog(context);
        p.setTitle(((AppCompatActivity) context).getTitle());
        p.setMessage(message);
        p.setCancelable(false);
        p.setIndeterminate(true);
        p.show();
      }

      // The payload is built on the calling thread before the worker starts, so a barcode just
      // stored by onBarcodeKey is part of it.
      final JSONObject payload = invokePayload(requestCode, context);
      final ProgressDialog progress = p;
      // The endpoint call runs off the main thread; every view change made from the reply is
      // posted back with runOnUiThread.
      Thread executable = new Thread(() -> {
        try {
          JSONObject json = DataUtils.requestEndpointData(context, url, true, payload);
          // A null reply is ignored; only the spinner is dismissed.
          if (json != null) {
            commitResponse(fragmentView, context, fragment, json);
          }
        } finally {
          // hide progress window
          if (indicator) {
            ((AppCompatActivity) context).runOnUiThread(() -> progress.dismiss());
          }
        }
      });
      executable.start();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Runs on the worker thread and reads the reply's keys in a fixed order: response,
   * warehouseData, htmlContent, closeButton, toolboxData, dialogMessage, snackbarMessage,
   * redirect. Without a "response" key nothing else is read. One try block covers everything, so a
   * cast failure on one key skips all later keys. For example,
   * {"response":1,"htmlContent":"<p>ok</p>","snackbarMessage":"Saved"} loads the page and then
   * shows the snackbar.
   */
  public static void commitResponse(View fragmentView, Context context, BarcodeScannerFragment fragment, JSONObject json) {
    try {
      if (!JSONUtils.has(json, "response")) return;
      int response = (int) JSONUtils.get(json, "response");
      // The error path does not return, so the other keys in the same reply still apply after an
      // error message.
      if (response == 0) commitErrorResponse(fragmentView, context, json);
      Object tmpObject;
      // The server's object becomes the warehouse data that the next request sends, so each call
      // carries the state the server last returned.
      if (JSONUtils.has(json, "warehouseData")) {
        tmpObject = JSONUtils.get(json, "warehouseData");
        JSONObject warehouseData = (JSONObject) tmpObject;
        ((DataProvider) context).setWarehouseData(warehouseData);
      }
      if (JSONUtils.has(json, "htmlContent")) {
        tmpObject = JSONUtils.get(json, "htmlContent");
        if (tmpObject instanceof String) {
          final String htmlContent = (String) tmpObject;
          // The page is cached in the fragment so onCreateView can show it again without a
          // request.
          fragment.mContent = (fragment != null) ? htmlContent : fragment.mContent;
          ((AppCompatActivity) context).runOnUiThread(() -> {
            commitHtmlContent(fragmentView, htmlContent);
          });
        }
      }
      if (JSONUtils.has(json, "closeButton")) {
        tmpObject = JSONUtils.get(json, "closeButton");
        if (tmpObject instanceof JSONObject) {
          final JSONObject closeButtonData = (JSONObject) tmpObject;
          fragment.mButtonClose = closeButtonData;
          // The button is looked up on the worker thread, and only the binding is posted to the UI
          // thread.
          Button closeButton = fragmentView.findViewById(R.id.close);
          ((AppCompatActivity) context).runOnUiThread(() -> {
            BindUtils.bind(fragment.mContext, closeButton, fragmentView, closeButtonData);
          });
        }
      }
      // Replaces this screen with the "ScannerToolbox" fragment and passes the object as its data.
      if (JSONUtils.has(json, "toolboxData")) {
        JSONObject toolboxData = (JSONObject) JSONUtils.get(json, "toolboxData");
        ((AppCompatActivity) context).runOnUiThread(() -> {
          ((FragmentNavigator) context).replaceFragment("ScannerToolbox", toolboxData);
        });
      }
      // commitDialog posts its own UI work, so it is called straight from the worker thread.
      if (JSONUtils.has(json, "dialogMessage")) {
        commitDialog(fragmentView, context, fragment, json);
      }
      // A present but null value shows nothing; a non-String value throws and ends processing of
      // the remaining keys.
      if (JSONUtils.has(json, "snackbarMessage")) {
        tmpObject = JSONUtils.get(json, "snackbarMessage");
        final String snackbarMessage = (tmpObject != null) ? (String) tmpObject : null;
        if (snackbarMessage != null) {
          ((AppCompatActivity) context).runOnUiThread(() -> {
            DataUtils.ShowSnackbar(fragmentView, context, snackbarMessage);
          });
        }
      }
      // The whole reply is passed to the target fragment; because runnables are posted in order,
      // earlier UI updates from this reply run before the swap.
      if (JSONUtils.has(json, "redirect")) {
        String redirect = (String) JSONUtils.get(json, "redirect");
        ((AppCompatActivity) context).runOnUiThread(() -> {
          ((FragmentNavigator) context).replaceFragment(redirect, json);
        });
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Reads the text from the "DialogMessage" key and shows nothing when it is null or empty. Button
   * labels come from "PositiveButtonText" and "NegativeButtonText", or else from the DataProvider
   * defaults. Either button stores a positive/negative flag pair in the payload, makes it the
   * warehouse data, and sends it again with the spinner on.
   */
  private static void commitDialog(final View fragmentView, final Context context, final BarcodeScannerFragment fragment, JSONObject json) {
    try {
      String dialogMessage = (String) JSONUtils.get(json, "DialogMessage");
      if (dialogMessage != null && !dialogMessage.isEmpty()) {

        String defPositiveButtonText = ((DataProvider) context).getPositiveButtonText();
        String positiveButtonText = (JSONUtils.has(json, "PositiveButtonText")) ? (String) JSONUtils.get(json, "PositiveButtonText") : defPositiveButtonText;

        String defNegativeButtonText = ((DataProvider) context).getNegativeButtonText();
        String negativeButtonText = (JSONUtils.has(json, "NegativeButtonText")) ? (String) JSONUtils.get(json, "NegativeButtonText") : defNegativeButtonText;

        // The dialog can be cancelled only when "cancelable" is the integer 1; 0 or a missing key
        // keeps it modal.
        final boolean cancelable = (JSONUtils.has(json, "cancelable") && (int) JSONUtils.get(json, "cancelable") == 1) ? true : false;

        // INTEGER_EMPTY makes invokePayload leave any existing "requestCode" untouched, so the
        // answer goes back under the server's current step.
        final int tmpRequestCode = context.getResources().getInteger(R.integer.INTEGER_EMPTY);
        final JSONObject tmpPayload = invokePayload(tmpRequestCode, context);
        // Removed so the payload sent back with the user's choice carries no dialog text.
        tmpPayload.remove("DialogMessage");

        ((AppCompatActivity) context).runOnUiThread(() -> {

          AlertDialog.Builder builder = new AlertDialog.Builder(context);
          builder.setTitle(((AppCompatActivity) context).getTitle());
          builder.setMessage(dialogMessage);
          builder.setCancelable(cancelable);
          builder.setPositiveButton(positiveButtonText, (dialog, which) -> {
            try {
              dialog.dismiss();
              // record the user's choice in the payload
              tmpPayload.put("positive", true);
              tmpPayload.put("negative", false);
              ((DataProvider) context).setWarehouseData(tmpPayload);
              // The resend waits DEFAULT_SLEEP_TIME milliseconds on the main looper, after the
              // dialog has been dismissed.
              int sleep = context.getResources().getInteger(R.integer.DEFAULT_SLEEP_TIME);
              new Handler(Looper.getMainLooper()).postDelayed(() -> invokeRemote(tmpRequestCode, fragmentView, context, fragment, true), sleep);
            } catch (Exception e) {
              e.printStackTrace();
            }
          });
          builder.setNegativeButton(negativeButtonText, (dialog, which) -> {
            try {
              dialog.dismiss();
              // record the user's choice in the payload
              tmpPayload.put("positive", false);
              tmpPayload.put("negative", true);
              ((DataProvider) context).setWarehouseData(tmpPayload);
              int sleep = context.getResources().getInteger(R.integer.DEFAULT_SLEEP_TIME);
              new Handler(Looper.getMainLooper()).postDelayed(() -> invokeRemote(tmpRequestCode, fragmentView, context, fragment, true), sleep);
            } catch (Exception e) {
              e.printStackTrace();
            }
          });
          AlertDialog dialog = builder.create();
          dialog.show();
        });

      }

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Must run on the UI thread because it touches the WebView. It loads the string as inline HTML
   * and then makes the view visible.
   */
  public static void commitHtmlContent(final View v, final String value) {
    try {
      AdvancedWebView view = v.findViewById(R.id.webView);
      WebSettings webSettings = view.getSettings();
      // Mixed-content mode exists only from API 21, so older devices skip this setting.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        // method available from SDK 21 only
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
      }
      webSettings.setDefaultTextEncodingName("utf-8");
      // The charset in the MIME type and the encoding argument are both UTF-8, so non-ASCII text
      // shows correctly.
      view.loadData(value, "text/html; charset=UTF-8", "UTF-8");
      view.setVisibility(View.VISIBLE);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * A non-empty "ErrorMessage" shows a dialog with a single OK button and ignores the other error
   * keys. Without it, "ErrorToast", "ErrorSnackbar" and "NextTab" are each handled on their own,
   * and this returns before any dialog is built.
   */
  public static void commitErrorResponse(View fragmentView, Context context, final JSONObject json) {
    try {
      String errorMessage = (JSONUtils.has(json, "ErrorMessage")) ? (String) JSONUtils.get(json, "ErrorMessage") : "";
      if (errorMessage == null || errorMessage.isEmpty()) {
        if (JSONUtils.has(json, "ErrorToast")) {
          String toast = (String) JSONUtils.get(json, "ErrorToast");
          if (toast != null) {
            ((AppCompatActivity) context).runOnUiThread(() -> {
              Toast.makeText(context, toast, Toast.LENGTH_LONG).show();
            });
          }
        }
        if (JSONUtils.has(json, "ErrorSnackbar")) {
          String snackbar = (String) JSONUtils.get(json, "ErrorSnackbar");
          if (snackbar != null) {
            ((AppCompatActivity) context).runOnUiThread(() -> {
              DataUtils.ShowSnackbar(fragmentView, context, snackbar);
            });
          }
        }
        if (JSONUtils.has(json, "NextTab")) {
          String nextTab = (String) JSONUtils.get(json, "NextTab");
          // An empty tab name keeps the current screen; any other value opens that fragment with
          // an empty JSON object as its data.
          if (!"".equalsIgnoreCase(nextTab)) {
            ((AppCompatActivity) context).runOnUiThread(() -> {
              ((FragmentNavigator) context).replaceFragment(nextTab, new JSONObject());
            });
          }
        }
        return;
      }
      // Same rule as commitDialog: only the integer 1 allows the dialog to be cancelled.
      final boolean cancelable = (JSONUtils.has(json, "cancelable") && (int) JSONUtils.get(json, "cancelable") == 1) ? true : false;
      ((AppCompatActivity) context).runOnUiThread(() -> {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(((AppCompatActivity) context).getTitle());
        builder.setMessage(errorMessage);
        builder.setCancelable(cancelable);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
          dialog.dismiss();
        });
        AlertDialog dialog = builder.create();
        dialog.show();
      });

    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Prepare payload for request to remote endpoint
   *
   * @param requestCode - type of request
   */
  public static JSONObject invokePayload(int requestCode, Context context) {
    try {
      int emptyRequestCode = context.getResources().getInteger(R.integer.INTEGER_EMPTY);
      DataProvider warehouseDataProvider = (DataProvider) context;
      JSONObject warehouseData = warehouseDataProvider.getWarehouseData();
      // With INTEGER_EMPTY, the earlier "requestCode" in the data stays, so barcode and dialog
      // follow-ups repeat the server's current step; closeRoute passes 10 and replaces it.
      if (requestCode != emptyRequestCode) warehouseData.put("requestCode", requestCode);
      return warehouseData;
    } catch (JSONException e) {
      e.printStackTrace();
    }
    // Reached only when put throws JSONException; the caller then gets a new empty object.
    return new JSONObject();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    try {
      AdvancedWebView view = getView().findViewById(R.id.webView);
      view.setVisibility(View.GONE);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Builds the screen and registers this fragment as the activity's current one. When created
   * without newInstance, it uses the activity as context. It either redraws the cached server page
   * or schedules the first request.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    if (mContext == null) mContext = getActivity();
    int emptyRequestCode = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
    final View fragmentView = inflater.inflate(R.layout.fragment_barcode_scanner, container, false);
    if (mContext != null) {
      ((BackStackNavigator) mContext).setCurrentFragment(this);
    }
    Button navigationIndicator = fragmentView.findViewById(R.id.navigation);
    navigationIndicator.setVisibility(View.GONE);

    // The camera button is shown only when DatabaseHelper.scannerSettings returns true; only then
    // does it get a dictionary label and a click handler.
    boolean zxingVisibility = DatabaseHelper.scannerSettings(mContext);
    Button scannerButton = fragmentView.findViewById(R.id.scannerButton);
    scannerButton.setVisibility((zxingVisibility) ? View.VISIBLE : View.GONE);
    if (scannerButton.getVisibility() == View.VISIBLE) {
      int currentLanguage = ((DataProvider) mContext).getCurrentLanguage();
      int dictionary = mContext.getResources().getInteger(R.integer.SYSTEM_DICTIONARY);
      DictionaryTextProvider dtp = new DictionaryTextProvider(mContext);
      String label = dtp.text(dictionary, currentLanguage, -981, null);
      scannerButton.setText(label);
      scannerButton.setOnClickListener((v) -> {
        DataUtils.launchZXing(this, mContext, ZXING_SCANNER);
      });
    }
    {
      int currentLanguage = ((DataProvider) mContext).getCurrentLanguage();
      int dictionary = mContext.getResources().getInteger(R.integer.SYSTEM_DICTIONARY);
      DictionaryTextProvider dtp = new DictionaryTextProvider(mContext);
      Button close = fragmentView.findViewById(R.id.close);
      close.setText(dtp.text(dictionary, currentLanguage, -757, null));
      // The close button starts hidden; server-sent closeButton data is bound to it later.
      // Clicking it runs closeRoute.
      close.setVisibility(View.GONE);
      close.setOnClickListener((v) -> {
        closeRoute(fragmentView);
      });
    }
    {
      // initialize web view and indicator elements
      ImageView indicatorImage = fragmentView.findViewById(R.id.navigationIndicator);
      indicatorImage.setVisibility(View.GONE);
      TextView indicatorText = fragmentView.findViewById(R.id.navigationIndicatorText);
      indicatorText.setVisibility(View.GONE);
      // Cached HTML means the view is being rebuilt, so the page and close button are restored
      // with no server call.
      if (mContent != null) {
        commitHtmlContent(fragmentView, mContent);
        if (mButtonClose != null) {
          Button closeButton = fragmentView.findViewById(R.id.close);
          BindUtils.bind(mContext, closeButton, fragmentView, mButtonClose);
        }
      } else {
        // Posting runs the first request after onCreateView returns. Example: mRequestCode still
        // INTEGER_EMPTY sends 1; configuration with requestCode 2 sends 2.
        fragmentView.post(() -> {
          int requestCode = (mRequestCode == emptyRequestCode) ? 1 : mRequestCode;
          // The first request shows no spinner.
          invokeRemote(requestCode, fragmentView, mContext, this, false); // initial request
        });
      }
    }
    // initialize navigationView
    prepareNavigationView(fragmentView);
    // set navigation for toolbar
    Toolbar toolbar = fragmentView.findViewById(R.id.scannerToolbar);
    // The drawer is looked up when the navigation icon is clicked, through the fragment's current
    // view.
    toolbar.setNavigationOnClickListener((v) -> {
      DrawerLayout drawerLayout = (DrawerLayout) getView().findViewById(R.id.barcodeDrawerLayout);
      drawerLayout.openDrawer(Gravity.START);
    });

    EditText scannerBarcode = fragmentView.findViewById(R.id.scannerBarcode);
    scannerBarcode.setOnKeyListener(this::onBarcodeKey);
    scannerBarcode.requestFocus();

    if (mBackFragment == null) mBackFragment = ((BackStackNavigator) getActivity()).getBackFragment();
    ((BackStackNavigator) getActivity()).setBackFragment(mBackFragment);
    return fragmentView;
  }

  /**
   * Acts only on an ACTION_DOWN Enter key with non-blank text, and only while mLockRequest is
   * false. It always returns false, so the field still gets its default key handling. The field is
   * cleared in the finally block even when the send throws.
   */
  private boolean onBarcodeKey(View v, int keyCode, KeyEvent event) {
    try {
      if (mLockRequest) return false;
      if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
      if (keyCode == KeyEvent.KEYCODE_ENTER) {
        if (((EditText) v).getText().toString().trim().isEmpty()) return false;
        // Trimming is used only for the blank check; the text is stored exactly as typed. The
        // receivers trim their data before dispatching Enter.
        final String barcode = ((EditText) v).getText().toString();
        try {
          DataUtils.hideSoftKeyboard(mContext, v);
          int requestCode = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
          ((DataProvider) mContext).getWarehouseData().put("barcode", barcode);
          invokeRemote(requestCode, getView(), mContext, this, true);
        } finally {
          ((EditText) v).setText("");
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Copies the current "requestCode" into "_requestCode" before the send writes ROUTE_CLOSE over
   * it. For example, a step at 4 is sent as requestCode 10 with _requestCode 4. No spinner is
   * shown.
   */
  private void closeRoute(View v) {
    try {
      DataProvider dataProvider = (DataProvider) mContext;
      JSONObject warehouseData = dataProvider.getWarehouseData();
      if (JSONUtils.has(warehouseData, "requestCode")) {
        warehouseData.put("_requestCode", JSONUtils.get(warehouseData, "requestCode"));
        ((DataProvider) mContext).setWarehouseData(warehouseData);
      }
      invokeRemote(ROUTE_CLOSE, v, mContext, this, false);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Registers the three receivers on every start; onStop removes them, so broadcast scans arrive
   * only while the fragment is started. RECEIVER_EXPORTED lets broadcasts from other apps reach
   * them.
   */
  @Override
  public void onStart() {
    super.onStart();
    try {
      // register DataWedge receiver
      IntentFilter dwIntent = new IntentFilter();
      dwIntent.addAction("mspeed.scan");
      dwIntent.addCategory(Intent.CATEGORY_DEFAULT);
      dataWedgeReceiver = new DataWedgeReceiver();
      ContextCompat.registerReceiver(mContext, dataWedgeReceiver, dwIntent, ContextCompat.RECEIVER_EXPORTED);
      // register generic scanner receiver
      IntentFilter gcIntent = new IntentFilter();
      gcIntent.addAction("android.intent.ACTION_DECODE_DATA");
      gcIntent.addCategory(Intent.CATEGORY_DEFAULT);
      genericReceiver = new GenericReceiver();
      ContextCompat.registerReceiver(mContext, genericReceiver, gcIntent, ContextCompat.RECEIVER_EXPORTED);
      // register bluebird receiver
      IntentFilter bbIntent = new IntentFilter();
      bbIntent.addAction("kr.co.bluebird.android.bbapi.action.BARCODE_CALLBACK_DECODING_DATA");
      bbIntent.addCategory(Intent.CATEGORY_DEFAULT);
      bluebirdReceiver = new BluebirdReceiver();
      ContextCompat.registerReceiver(mContext, bluebirdReceiver, bbIntent, ContextCompat.RECEIVER_EXPORTED);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    // All three unregisters share one try block, so if the first one fails the other two are
    // skipped.
    try {
      mContext.unregisterReceiver(dataWedgeReceiver);
      mContext.unregisterReceiver(genericReceiver);
      mContext.unregisterReceiver(bluebirdReceiver);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  /**
   * Handles only the camera scanner result. It does nothing while locked, when the barcode field
   * is hidden, or when the parsed result is empty. Otherwise it fills the field and, after
   * CLICK_SLEEP_TIME milliseconds, dispatches Enter, which sends the code through onBarcodeKey.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (mLockRequest) return;
    switch (requestCode) {
      case ZXING_SCANNER: {
        try {
          mLockRequest = true;
          EditText scannerBarcode = getView().findViewById(R.id.scannerBarcode);
          if (scannerBarcode.getVisibility() == View.VISIBLE) {
            String contents = DataUtils.parseZXingResponse(resultCode, data);
            if (!contents.isEmpty()) {
              scannerBarcode.setText(contents);
              getView().postDelayed(() -> {
                // The lock is cleared before Enter is dispatched, since onBarcodeKey drops keys
                // while it is set.
                mLockRequest = false;
                scannerBarcode.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
              }, mContext.getResources().getInteger(R.integer.CLICK_SLEEP_TIME));
            }
          }
        } catch (Exception e) {
          Log.e("onActivityResult", this.toString().concat(" > ").concat(e.toString()));
          e.printStackTrace();
        } finally {
          mLockRequest = false;
        }
        break;
      }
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

  @Override
  public String getFragmentTag() {
    return FRAGMENT_TAG;
  }

  /**
   * Returns true only when it closed an open start-side drawer; otherwise it changes nothing and
   * returns false.
   */
  @Override
  public boolean closeDrawerLayout() {
    DrawerLayout drawerLayout = (DrawerLayout) getView().findViewById(R.id.barcodeDrawerLayout);
    if (drawerLayout.isDrawerOpen(Gravity.START)) {
      drawerLayout.closeDrawer(Gravity.START);
      return true;
    }
    return false;
  }

  @Override
  public JSONObject fragmentData(JSONObject payload) {
    try {
      payload.put(getResources().getString(R.string.JSON_DATA_ACTIVE_TAB), FRAGMENT_DETAIL);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return payload;
  }

  @Override
  public void configuration(JSONObject json) {
    if (JSONUtils.has(json, "alias")) FRAGMENT_DETAIL = (String) JSONUtils.get(json, "alias");
    if (JSONUtils.has(json, "ScannerConfiguration")) {
      JSONObject warehouseData = (JSONObject) JSONUtils.get(json, "ScannerConfiguration");
      // create initial structure
      ((DataProvider) mContext).setWarehouseData(warehouseData);
    }
    if (JSONUtils.has(json, "requestCode")) mRequestCode = (int) JSONUtils.get(json, "requestCode");

  }

  /**
   * Passed in prepareNavigationViewData as the click handler for navigation menu items; its body
   * is empty.
   */
  @Override
  public void onClick(Object v, final JSONObject json) {
  }

  @Override
  public void onProgress(JSONObject json) {
  }

  @Override
  public void onTaskFinish(JSONObject json) {
  }

  @Override
  public void onTaskFinish() {
  }

  @Override
  public void refreshFragment(boolean dataNeedsRefresh, View fragmentView) {
  }

  /**
   * Clears the menu, then reads the first row of the navigation configuration cursor: the "Detail"
   * JSON is bound to the header toolbar and the "Items" array becomes menu entries. The standard
   * menu is added afterwards in every case, including an empty cursor or a parse error.
   * try-with-resources closes the cursor.
   */
  private void prepareNavigationViewData(View fragmentView, Toolbar toolbar) {
    if (fragmentView == null) fragmentView = getView();
    NavigationView navigationView = fragmentView.findViewById(R.id.navigationView);
    Menu menu = navigationView.getMenu();
    menu.clear();
    JSONObject menuData = ((DataProvider) mContext).getData();
    try (Cursor cursor = DatabaseHelper.self(mContext).navigationViewConfiguration(mContext, menuData)) {
      if (cursor.moveToFirst()) {
        String jsonString = cursor.getString(cursor.getColumnIndex("Detail"));
        JSONObject json = new JSONObject(jsonString);
        if (toolbar != null) BindUtils.bind(mContext, toolbar, fragmentView, json);
        jsonString = cursor.getString(cursor.getColumnIndex("Items"));
        JSONArray array = new JSONArray(jsonString);
        BindUtils.bind(mContext, menu, this::onClick, array);
      }
    } catch (Exception e) {
      Log.e("prepareNavigationView", this.toString().concat(" > ").concat(e.toString()));
      e.printStackTrace();
    }
    BindUtils.bindStandardMenu(mContext, menu, this::onClick);
  }

  /**
   * Inflates a new header on each call. A null tint list keeps the icons in their own colours.
   */
  private void prepareNavigationView(View fragmentView) {
    if (fragmentView == null) fragmentView = getView();
    if (fragmentView == null) return;
    try {
      // initialize navigationView
      NavigationView navigationView = fragmentView.findViewById(R.id.navigationView);
      // define item icon tint list to use original colors only
      navigationView.setItemIconTintList(null);
      View header = navigationView.inflateHeaderView(R.layout.navigation_header);
      Toolbar toolbar = header.findViewById(R.id.navigationToolbar);
      // set fallback name for first start
      toolbar.setTitle(getActivity().getTitle());

      prepareNavigationViewData(fragmentView, toolbar);
      // If binding left the header title empty, the activity title is used again.
      if (toolbar.getTitle().toString().isEmpty()) {
        toolbar.setTitle(getActivity().getTitle());
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Reads the barcode from the first string extra, or from the second when the first is missing.
   * The trimmed text is put into the field and an Enter press is dispatched, so the code follows
   * the same path as typing. If the field is hidden the scan is dropped; a null barcode throws and
   * is only logged.
   */
  private class DataWedgeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      try {
        String barcode = intent.getStringExtra("com.symbol.datawedge.data_string");
        if (barcode == null) barcode = intent.getStringExtra("com.motorolasolutions.emdk.datawedge.data_string");
        EditText scannerBarcode = getView().findViewById(R.id.scannerBarcode);
        if (scannerBarcode.getVisibility() == View.VISIBLE) {
          scannerBarcode.setText(barcode.trim());
          scannerBarcode.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        }
      } catch (Exception e) {
        Log.e("DataWedgeReceiver", this.toString().concat(" > ").concat(e.toString()));
        e.printStackTrace();
      }
    }
  }

  /**
   * Reads the barcode from the "barcode_string" extra; otherwise it handles the scan like the
   * other receivers.
   */
  private class GenericReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      try {
        String barcode = intent.getStringExtra("barcode_string");
        EditText scannerBarcode = getView().findViewById(R.id.scannerBarcode);
        if (scannerBarcode.getVisibility() == View.VISIBLE) {
          scannerBarcode.setText(barcode.trim());
          scannerBarcode.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        }
      } catch (Exception e) {
        Log.e("scannerGenericReceiver", this.toString().concat(" > ").concat(e.toString()));
        e.printStackTrace();
      }
    }
  }

  /**
   * Reads the barcode as bytes and decodes them with the platform default charset before trimming;
   * missing extras throw and are only logged.
   */
  private class BluebirdReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      try {
        Bundle b = intent.getExtras();
        byte[] barcode = b.getByteArray("EXTRA_BARCODE_DECODING_DATA");
        EditText scannerBarcode = getView().findViewById(R.id.scannerBarcode);
        if (scannerBarcode.getVisibility() == View.VISIBLE) {
          scannerBarcode.setText(new String(barcode).trim());
          scannerBarcode.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        }
      } catch (Exception e) {
        Log.e("bluebirdReceiver", this.toString().concat(" > ").concat(e.toString()));
        e.printStackTrace();
      }
    }
  }
}
