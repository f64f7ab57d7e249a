/*
 * Loads print content from a remote endpoint, binds it into a printable layout, and prints a
 * snapshot of that layout to a Bluetooth thermal printer. configuration() must run first: it
 * parses the DetailConfiguration string into mConfiguration and the remote request fields that
 * prepareContent(View) uses when onCreateView starts loading. Loading runs on a worker thread, and
 * every view change is posted back to the UI thread. The toolbar's print item captures the print
 * container as a bitmap on the UI thread, then sends it through ThermalPrinter on another thread.
 * After a successful print it can run a configured follow-up button action through DataUtils.
 */
package pl.rennero.mspeed.printer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.rennero.mspeed.R;
import pl.rennero.mspeed.database.helper.DatabaseHelper;
import pl.rennero.mspeed.interfaces.BackStackNavigator;
import pl.rennero.mspeed.interfaces.DataProvider;
import pl.rennero.mspeed.interfaces.FragemntDataProvider;
import pl.rennero.mspeed.interfaces.FragmentTag;
import pl.rennero.mspeed.json.utils.JSONUtils;
import pl.rennero.mspeed.text.DictionaryTextProvider;
import pl.rennero.mspeed.utils.BindUtils;
import pl.rennero.mspeed.utils.DataUtils;

public class PrinterFragment extends Fragment implements FragmentTag, FragemntDataProvider {
    public static final String FRAGMENT_TAG = "PRINTER";
    private Context mContext;
    private JSONObject mConfiguration = null;
    /**
     * The remote request id and type are copied into the body of the content request as "Request"
     * and "RequestType".
     */
    private int mRemoteRequest;
    private int mRemoteRequestType;

    private String mRemoteUrl;
    private int mRequest;
    private int mRequestType;
    /**
     * Stays 0 unless "PostRequest" is configured. The follow-up action runs only when this is
     * greater than the INTEGER_EMPTY resource.
     */
    private int mPostRequest;

    // Required empty public constructor
    public PrinterFragment() {
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param previous      Parameter 1.
     * @param context       Parameter 2.
     * @param configuration Parameter 3.
     * @return A new instance of fragment PrinterFragment.
     */
    public static PrinterFragment newInstance(Fragment previous, Context context, JSONObject configuration) {
        PrinterFragment fragment = new PrinterFragment();
        fragment.mContext = context;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to the hosting activity. Later code casts mContext to AppCompatActivity,
        // BackStackNavigator and DataProvider, so the host must implement all three.
        if (mContext == null) mContext = getActivity();
        // Forces landscape each time the fragment is created, so the layout that gets captured for
        // printing is the wide one.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_printer, container, false);

        // Registers this fragment with the host navigator as the one currently shown.
        if (mContext != null) {
            ((BackStackNavigator) mContext).setCurrentFragment(this);
        }

        try {
            TextView onEnterText = (TextView) v.findViewById(R.id.printTitle);
            // The title section is optional. Without it, printTitle keeps its text from the
            // layout.
            if (JSONUtils.has(mConfiguration, "PrintTitle")) {
                JSONObject configuration = (JSONObject) JSONUtils.get(mConfiguration, "PrintTitle");
                if (configuration != null) {
                    BindUtils.bind(mContext, onEnterText, v, configuration);
                }
            }

            setHasOptionsMenu(true);
            Toolbar printBar = v.findViewById(R.id.printToolbar);
            printBar.inflateMenu(R.menu.printer_menu);
            View printContainer = v.findViewById(R.id.printContainer);
            printBar.getMenu().findItem(R.id.printContent).setOnMenuItemClickListener(item -> {
                try {

                    // Disabling the item blocks a second print job while one is running. The
                    // finally block on the worker thread enables it again, whatever the outcome.
                    printBar.getMenu().findItem(R.id.printContent).setEnabled(false);
                    // Focus and pressed state are cleared so that no highlight is drawn into the
                    // snapshot. The drawing cache is built and read on the UI thread before the
                    // worker starts.
                    printContainer.clearFocus();
                    printContainer.setPressed(false);
                    printContainer.setDrawingCacheEnabled(true);
                    printContainer.buildDrawingCache(true);
                    // The bitmap is taken from the cache before the cache is destroyed, and the
                    // worker thread prints from it.
                    Bitmap b = Bitmap.createBitmap(printContainer.getDrawingCache());
                    printContainer.destroyDrawingCache();
                    printContainer.setDrawingCacheEnabled(false);
                    Thread printWork = new Thread(() -> {
                        try {
                            // An empty address or "-1" means no printer is configured. In that
                            // case the worker shows a dictionary message in a toast instead of
                            // printing.
                            String deviceAddress = DatabaseHelper.printerDevice(mContext);
                            int empty = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
                            if (!"".equalsIgnoreCase(deviceAddress) && !"-1".equalsIgnoreCase(deviceAddress)) {
                                // try-with-resources closes the Bluetooth socket that
                                // ThermalPrinter opened. The two-second sleep keeps the socket
                                // open that long after writing before it closes.
                                try (ThermalPrinter tp = new ThermalPrinter(mContext, deviceAddress)) {
                                    // Longer side scaled to 1200 and then rotated 90 degrees. For
                                    // example, a 1600x800 container becomes 1200x600 and then
                                    // 600x1200.
                                    tp.printImage(b, 1200, 90, ThermalPrinter.Justification.Center);
                                    Thread.sleep(2000);
                                }
                                // The follow-up action is posted to the UI thread because
                                // DataUtils.buttonClick works with the fragment's view.
                                if (mPostRequest > empty) {
                                    ((AppCompatActivity) mContext).runOnUiThread(() -> {
                                        DataUtils.buttonClick(mContext, v, mPostRequest);
                                    });
                                }
                            } else {
                                // Reached when no printer address is stored. The message text is
                                // looked up in the system dictionary for the current language.
                                int language = ((DataProvider) mContext).getCurrentLanguage();
                                int dictionary = mContext.getResources().getInteger(R.integer.SYSTEM_DICTIONARY);
                                String text = new DictionaryTextProvider(mContext).text(dictionary, language, -784,null);
                                ((AppCompatActivity) mContext).runOnUiThread(() -> Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show());
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        } finally {
                            ((AppCompatActivity) mContext).runOnUiThread(() -> printBar.getMenu().findItem(R.id.printContent).setEnabled(true));
                        }
                    });
                    printWork.start();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return true;
            });

            // Starts the background load. Its results are bound into the view after onCreateView
            // has returned it.
            prepareContent(v);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return v;
    }

    /**
     * Called on the worker thread, so every bind is posted to the UI thread. "Control" is matched
     * without regard to case against logo, footerlogo, content and header, and any other value is
     * ignored. Posts run in array order, so for two items aimed at the same view, the later one
     * binds last.
     */
    private void prepareContent(JSONArray content, View view) {
        try {
            for (int i = 0; i < content.length(); i++) {
                JSONObject data = content.getJSONObject(i);
                String target = (String) JSONUtils.get(data, "Control");
                if ("logo".equalsIgnoreCase(target)) {
                    ((AppCompatActivity) mContext).runOnUiThread(() -> {
                        ImageView target_v = (ImageView) view.findViewById(R.id.logo);
                        BindUtils.bind(mContext, target_v, view, data);
                    });
                }
                if ("footerlogo".equalsIgnoreCase(target)) {
                    ((AppCompatActivity) mContext).runOnUiThread(() -> {
                        ImageView target_v = (ImageView) view.findViewById(R.id.footerlogo);
                        BindUtils.bind(mContext, target_v, view, data);
                    });
                }
                if ("content".equalsIgnoreCase(target)) {
                    ((AppCompatActivity) mContext).runOnUiThread(() -> {
                        TextView target_v = (TextView) view.findViewById(R.id.content);
                        BindUtils.bind(mContext, target_v, view, data);
                    });
                }
                if ("header".equalsIgnoreCase(target)) {
                    ((AppCompatActivity) mContext).runOnUiThread(() -> {
                        TextView target_v = (TextView) view.findViewById(R.id.header);
                        BindUtils.bind(mContext, target_v, view, data);
                    });
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The progress dialog is built on the calling UI thread but shown and hidden from the worker
     * through runOnUiThread. The request body is a copy of RemoteData plus the request ids, the
     * current language under two keys, and the user index.
     */
    private void prepareContent(View view) {
        try {
            int language = ((DataProvider) mContext).getCurrentLanguage();
            int dictionary = mContext.getResources().getInteger(R.integer.SYSTEM_DICTIONARY);
            String text = new DictionaryTextProvider(mContext).text(dictionary, language, -987,null);
            final ProgressDialog progressDialog = new ProgressDialog(mContext);
            progressDialog.setTitle(((AppCompatActivity) mContext).getTitle());
            progressDialog.setMessage(text);
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);

            // If "RemoteData" is missing, the toString call on the next line fails. The outer
            // catch prints the error and no request is sent.
            JSONObject remoteData = (JSONObject) JSONUtils.get(mConfiguration, "RemoteData");
            // Copying through toString keeps the added keys out of mConfiguration, so a repeated
            // load starts from the same RemoteData.
            JSONObject data = new JSONObject(remoteData.toString());
            data.put("Request", mRemoteRequest);
            data.put("RequestType", mRemoteRequestType);
            data.put("Language", ((DataProvider) mContext).getCurrentLanguage());
            data.put("CurrentLanguage", ((DataProvider) mContext).getCurrentLanguage());
            data.put("UserId", ((DataProvider) mContext).getCurrentUserIndex());

            Thread printWork = new Thread(() -> {
                try {
                    ((AppCompatActivity) mContext).runOnUiThread(progressDialog::show);
                    try {
                        JSONObject request = new JSONObject();
                        request.put("Endpoint", mRemoteUrl);
                        JSONObject response = DataUtils.requestEndpointData(mContext, request, true, data.toString());
                        if (response != null) {
                            // A nonzero "response" value means success, and its optional
                            // PrintContent array is bound. Zero hides the dialog and passes the
                            // response to the shared error handler. A null response binds nothing.
                            if (((int) JSONUtils.get(response, "response")) != 0) {
                                if (JSONUtils.has(response, "PrintContent")) {
                                    JSONArray fields = (JSONArray) JSONUtils.get(response, "PrintContent");
                                    prepareContent(fields, view);
                                }
                            } else {
                                ((AppCompatActivity) mContext).runOnUiThread(progressDialog::hide);
                                DataUtils.requestErrorResponse(mContext, view, response);
                            }
                        }
                    } finally {
                        ((AppCompatActivity) mContext).runOnUiThread(progressDialog::hide);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            });
            printWork.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void refreshFragment(boolean refresh, View view) {

    }

    @Override
    public String getFragmentTag() {
        return FRAGMENT_TAG;
    }

    @Override
    public String getFragmentDetail() {
        // Fixed detail value reported to the host for this fragment.
        String result = "PrinterTab";
        return result;
    }

    @Override
    public void configuration(JSONObject configuration) {

        try {
            // DetailConfiguration holds a JSON string, not an object. RemoteRequest,
            // RemoteRequestType and RemoteUrl are read without checks. Any failure there is caught
            // below, which also skips the PreviousTab handling, because both steps share one try
            // block.
            if (JSONUtils.has(configuration, "DetailConfiguration")) {
                Object data = JSONUtils.get(configuration, "DetailConfiguration");
                if(data!=null) {
                    mConfiguration = new JSONObject((String) data);
                    mRemoteRequest = (int) JSONUtils.get(mConfiguration, "RemoteRequest");
                    mRemoteRequestType = (int) JSONUtils.get(mConfiguration, "RemoteRequestType");
                    mRemoteUrl = (String) JSONUtils.get(mConfiguration, "RemoteUrl");
                    if (JSONUtils.has(mConfiguration, "PostRequest")) {
                        mPostRequest = (int) JSONUtils.get(mConfiguration, "PostRequest");
                    }
                }
            }

            // The PreviousTab name is resolved through the host navigator. When a fragment is
            // found, it becomes the back target for this screen.
            if (JSONUtils.has(configuration, "PreviousTab")) {
                String previous = (String) JSONUtils.get(configuration, "PreviousTab");
                Fragment nextFragment = ((BackStackNavigator) mContext).getFragment("", previous);
                if (nextFragment != null) {
                    ((BackStackNavigator) mContext).setBackFragment(nextFragment);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public JSONObject fragmentData(JSONObject data) {
        return data;
    }
}
