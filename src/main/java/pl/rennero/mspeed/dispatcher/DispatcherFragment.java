/*
 * Shows a dated list of dispatcher rows fetched from a remote endpoint. The user can shift the
 * date by swiping header rows, and can open detail screens or popup actions for tapped or
 * long-pressed rows. The endpoint, request ids, toolbar items and popup items come from SQL
 * configuration commands run through DatabaseHelper, with the host's shared JSON data as bind
 * values. The host context is cast to DataProvider, BackStackNavigator and FragmentNavigator, so
 * it must implement them. Each refresh runs refreshFragment on a new worker thread, which queries
 * the configuration, posts the request and hands the DispatcherData array to the adapter on the UI
 * thread. configuration must set mRequest and mRequestType before a refresh, because
 * remoteConfiguration reads them to pick its command.
 */
package pl.rennero.mspeed.dispatcher;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.sqlite.database.sqlite.SQLiteDatabase;

import pl.rennero.mspeed.R;
import pl.rennero.mspeed.database.helper.DatabaseHelper;
import pl.rennero.mspeed.interfaces.BackStackNavigator;
import pl.rennero.mspeed.interfaces.DataProvider;
import pl.rennero.mspeed.interfaces.FragemntDataProvider;
import pl.rennero.mspeed.interfaces.FragmentNavigator;
import pl.rennero.mspeed.interfaces.FragmentTag;
import pl.rennero.mspeed.json.utils.JSONUtils;
import pl.rennero.mspeed.list.DialogDataModel;
import pl.rennero.mspeed.text.DictionaryTextProvider;
import pl.rennero.mspeed.utils.DataUtils;

public class DispatcherFragment extends Fragment implements FragmentTag, FragemntDataProvider, DispatcherRecyclerViewAdapter.ItemListener {
    /**
     * Returned by getFragmentTag, which is the value the host identifies this fragment by.
     */
    public static final String FRAGMENT_TAG = "DISPATCHER";
    private final AlertDialog mAlertDialog = null;
/**
 * Fragment that was current when the view was first created; it is captured once and re-registered
 * as the host's back target on every onCreateView, so re-creating the view keeps the original back
 * target.
 */
private Fragment mBackFragment = null;
    /**
     * Row last tapped or long-pressed; while set, fragmentData adds its element, index, waypoint
     * and request. onItemClick clears it in its finally block, while onLongClick leaves it set.
     */
    private DispatcherDataModel mItem;
    private RecyclerView mDispatcherRecyclerView;
    private Context mContext;
    private AlertDialog.Builder mDialogBuilder = null;
    private ProgressDialog progressDialog = null;
    /**
     * Popup entries rebuilt by actionSheetData on each long press; dialog positions index into
     * this list, so it must not change between building the dialog and a click.
     */
    private List<DialogDataModel> mDialogDataModelList;
    /**
     * Day the list is for, sent as RequestDate by fragmentData; it starts three days before today
     * and moves one day per completed header swipe. It is written on the UI thread and read by
     * refresh workers.
     */
    private Date mRequestDate;
    /**
     * Configuration id and type read by remoteConfiguration; only configuration sets them, so
     * until then both stay 0.
     */
    private int mRequest;
    private int mRequestType;
    /**
     * JSON text merged into each refresh request, empty meaning no filter; it is taken from the
     * host's fragment response and reset to empty by the toolbar refresh entry.
     */
    private String mRequestFilter;
    /**
     * Created in onCreateView and attached to the list through an ItemTouchHelper; onStart and
     * pull-to-refresh reset its gesture flags.
     */
    private SwipeController mSwipeController;

    /**
     * Use this factory method to create a new instance of this fragment.
     *
     * @param object
     * @return A new instance of fragment DispatcherFragment.
     */
    public static DispatcherFragment newInstance(Fragment fragment, Context context, JSONObject object) {
        // Builds the fragment with the host context and pre-made dialogs; the context must be an
        // AppCompatActivity implementing DataProvider, or the casts below throw
        // ClassCastException.
        DispatcherFragment dispatcherFragment = new DispatcherFragment();

        dispatcherFragment.mContext = context;
        dispatcherFragment.mDialogBuilder = new AlertDialog.Builder(dispatcherFragment.mContext);
        AppCompatActivity activity = (AppCompatActivity) context;
        dispatcherFragment.mDialogBuilder.setTitle(activity.getTitle());

        dispatcherFragment.mDialogBuilder.setPositiveButton(android.R.string.ok, (dialog1, id) -> dialog1.dismiss());

        int language = ((DataProvider) context).getCurrentLanguage();
        int dictionary = dispatcherFragment.mContext.getResources().getInteger(R.integer.SYSTEM_DICTIONARY);
        DictionaryTextProvider t = new DictionaryTextProvider(context);
        // The progress message is looked up in the system dictionary for the current language by a
        // fixed text index.
        String retrievingData = t.text(dictionary, language, -987, null);

        dispatcherFragment.progressDialog = new ProgressDialog(context);
        dispatcherFragment.progressDialog.setTitle(activity.getTitle());
        dispatcherFragment.progressDialog.setMessage(retrievingData);
        // Not cancelable, so the dialog stays until the request code dismisses it.
        dispatcherFragment.progressDialog.setCancelable(false);
        dispatcherFragment.progressDialog.setIndeterminate(true);

        Calendar date = Calendar.getInstance();
        // The default date is three days back, e.g. on the 10th the first request is for the 7th.
        date.add(Calendar.DAY_OF_MONTH, -3);
        dispatcherFragment.mRequestDate = date.getTime();

        dispatcherFragment.mRequestFilter = "";
        ((DataProvider) dispatcherFragment.mContext).setFragmentResponse("");

        return dispatcherFragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
        if (progressDialog == null) {
            int language = ((DataProvider) context).getCurrentLanguage();
            int dictionary = context.getResources().getInteger(R.integer.SYSTEM_DICTIONARY);
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle(((AppCompatActivity) context).getTitle());
            progressDialog.setMessage(new DictionaryTextProvider(context).text(dictionary, language, -987, null));
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
        }
        if (mRequestDate == null) {
            Calendar date = Calendar.getInstance();
            date.add(Calendar.DAY_OF_MONTH, -3);
            mRequestDate = date.getTime();
        }
        if (mRequestFilter == null) {
            mRequestFilter = "";
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before onCreateView, so a long press always has a list to clear and refill.
        mDialogDataModelList = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_dispatcher, container, false);

        // Only the first view creation records the back target; later calls reuse it.
        if (mBackFragment == null) {
            mBackFragment = ((BackStackNavigator) mContext).getCurrentFragment();
        }
        ((BackStackNavigator) mContext).setBackFragment(mBackFragment);
        ((BackStackNavigator) mContext).setCurrentFragment(this);

        // Locks this screen to landscape; toolbar menu items switch back to portrait before
        // leaving.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // The separate shadow view is made visible only below API 21.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            fragmentView.findViewById(R.id.dispatcherToolbarShadow).setVisibility(RecyclerView.VISIBLE);
        }

        ((DrawerLayout) fragmentView.findViewById(R.id.dispatcherDrawerLayout)).setScrimColor(0);

        setHasOptionsMenu(true);
        Toolbar toolbar = fragmentView.findViewById(R.id.dispatcherToolbar);

        // Inflating then clearing leaves the toolbar with an empty menu; prepareToolbarMenu adds
        // the configured entries later.
        toolbar.inflateMenu(R.menu.list_menu);
        Menu menu = toolbar.getMenu();
        menu.clear();

        mDispatcherRecyclerView = fragmentView.findViewById(R.id.dispatcherRecyclerView);
        DispatcherRecyclerViewAdapter dispatcherRecyclerViewAdapter = new DispatcherRecyclerViewAdapter(mContext, new ArrayList<>(), this);
        // Stable ids require the adapter to report a consistent id per item.
        dispatcherRecyclerViewAdapter.setHasStableIds(true);
        mDispatcherRecyclerView.setAdapter(dispatcherRecyclerViewAdapter);
        // One span, orientation 1 (vertical), not reversed: a plain vertical list.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(mContext, 1, 1, false);
        mDispatcherRecyclerView.setLayoutManager(gridLayoutManager);

        mSwipeController = new SwipeController();

        ItemTouchHelper itemTouchhelper = new ItemTouchHelper(this.mSwipeController);
        itemTouchhelper.attachToRecyclerView(mDispatcherRecyclerView);

        SwipeRefreshLayout swipeRefreshLayout = fragmentView.findViewById(R.id.dispatcherRefreshListLayout);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorAccent));

        swipeRefreshLayout.setOnRefreshListener(
                () -> {
                    try {
                        // The spinner stops at once; progress is shown by progressDialog instead.
                        swipeRefreshLayout.setRefreshing(false);

                        DispatcherRecyclerViewAdapter adapter = (DispatcherRecyclerViewAdapter) mDispatcherRecyclerView.getAdapter();
                        adapter.clear();
                        mDispatcherRecyclerView.getAdapter().notifyDataSetChanged();
                        // Resets the swipe flags so a gesture interrupted by the refresh cannot
                        // shift the date.
                        mSwipeController.resetState();
                        // Runs on a worker thread because refreshFragment blocks on the database
                        // and network and posts its UI changes back itself.
                        new Thread(() -> refreshFragment(true, null)).start();
                    } catch (Exception e) {
                        Log.e("swipeRefreshLayout", DispatcherFragment.this.toString().concat(" > ").concat(e.toString()));
                        e.printStackTrace();
                    }
                }
        );

        // build the toolbar menu once the view is laid out
        fragmentView.post(() -> prepareToolbarMenu(toolbar));

        // Initial load, taking the same path as pull-to-refresh.
        new Thread(() -> refreshFragment(true, null)).start();
        return fragmentView;
    }

    @Override
    public void onStart() {
        // Re-applies landscape when the screen returns, e.g. from a portrait report opened by a
        // menu item, and clears any half-finished swipe state.
        super.onStart();
        try {
            if (getActivity() != null) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            if (mSwipeController != null) {
                mSwipeController.resetState();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets the toolbar title and builds overflow entries from configuration rows: each row's Item
     * column holds a JSON array of item objects, concatenated in row order, and each item's
     * dictionary and text indexes give its label. Any exception stops the build, keeping the
     * entries already added.
     */
    private void prepareToolbarMenu(Toolbar toolbar) {
        try {
            int language = ((DataProvider) mContext).getCurrentLanguage();
            DictionaryTextProvider dt = new DictionaryTextProvider(mContext);

            int dictionary = mContext.getResources().getInteger(R.integer.SYSTEM_DICTIONARY);
            String menu = dt.text(dictionary, language, -919, null);
            ((TextView) getView().findViewById(R.id.dispatcherToolbarTitle)).setText(menu);

            int configuration = mContext.getResources().getInteger(R.integer.TOOLBAR_MENU_CONFIGURATION_TYPE);
            JSONArray allItems = new JSONArray();

            SQLiteDatabase db = DatabaseHelper.self(mContext).getWritableDatabase();
            String command = DatabaseHelper.self(mContext).configurationCommand(mContext, configuration);

            // Without a configuration command, neither configured items nor the refresh entry are
            // added.
            if (command != null && !"".equalsIgnoreCase(command)) {
                JSONObject bindObject = ((DataProvider) mContext).getData();

                try (Cursor cursor = DatabaseHelper.self(mContext).simpleOpen(mContext, command, db, bindObject)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        int column;
                        String content;
                        int empty = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);

                        while (!(cursor.isAfterLast())) {
                            column = cursor.getColumnIndex("Item");
                            // The column index is compared with the INTEGER_EMPTY resource, so
                            // rows lacking an Item column are skipped.
                            if (column > empty) {
                                content = cursor.getString(column);
                                // E.g. rows holding [a,b] and [c] yield three menu entries a, b,
                                // c.
                                JSONArray itemsInSection = new JSONArray(content);
                                for (int in = 0; in < itemsInSection.length(); in++) {
                                    allItems.put(itemsInSection.getJSONObject(in));
                                }
                            }
                            cursor.moveToNext();
                        }
                    }
                }

                for (int i = 0; i < allItems.length(); i++) {
                    final JSONObject jsonObject = allItems.getJSONObject(i);
                    int itemDictionaryIndex = (int) JSONUtils.get(jsonObject, "dictionary");
                    int itemTextIndex = (int) JSONUtils.get(jsonObject, "text");
                    String itemText = dt.text(itemDictionaryIndex, language, itemTextIndex, null);

                    MenuItem menuItem = toolbar.getMenu().add(itemText);
                    // Every configured entry goes to the overflow menu.
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

                    menuItem.setOnMenuItemClickListener(mi -> {
                        if (getActivity() != null) {
                            // Switches to portrait before opening the item, undoing the landscape
                            // lock.
                            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        }

                        JSONObject data = new JSONObject();

                        try {
                            // Marks the shared fragment data as a menu report before
                            // DataUtils.dialogItemClick handles the item.
                            data.put("MenuReport", true);
                            ((DataProvider) mContext).setFragmentData(data.toString());

                            DataUtils.dialogItemClick(mContext, getView(), jsonObject);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return true;
                    });

                }

                // The refresh entry is added last and only when at least one configured item
                // exists.
                if (allItems.length() > 0) {
                    String refreshItemText = dt.text(mContext.getResources().getInteger(R.integer.SYSTEM_DICTIONARY), language, -917, null);
                    MenuItem refreshList = toolbar.getMenu().add(refreshItemText);
                    refreshList.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                    refreshList.setOnMenuItemClickListener(mi -> {
                        ((DataProvider) mContext).setFragmentResponse("");
                        // Clearing both the pending response and the filter makes this refresh
                        // load the unfiltered list.
                        mRequestFilter = "";
                        new Thread(() -> refreshFragment(true, null)).start();
                        return true;
                    });

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

// ----------------------------------------------------------------------------------------------------------------
// Configuration
// ----------------------------------------------------------------------------------------------------------------

    private JSONObject remoteConfiguration() {
        // Runs the command chosen by mRequest and mRequestType with the host's shared data as bind
        // values, and converts the first row with DataUtils.response. Returns null when there are
        // no rows or anything throws; a throw also dismisses the progress dialog on the UI thread.
        JSONObject result = null;

        try {
            String command = DatabaseHelper.self(mContext).configurationCommand(mContext, mRequest, mRequestType);
            SQLiteDatabase db = DatabaseHelper.self(mContext).getWritableDatabase();

            JSONObject bindObject = ((DataProvider) mContext).getData();

            try (Cursor cursor = DatabaseHelper.self(mContext).simpleOpen(mContext, command, db, bindObject)) {
                if (cursor.moveToFirst()) {
                    int empty = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
                    int type = mContext.getResources().getInteger(R.integer.RESPONSE_REMOTE_REQUEST);
                    result = DataUtils.response(mContext, getView(), cursor, type, empty, null);
                }
            }
        } catch (Exception e) {
            getActivity().runOnUiThread(() -> progressDialog.dismiss());
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Builds list items from the 'DispatcherData' response array
     */

    private ArrayList<DispatcherDataModel> dispatcherRecyclerViewItems(View fragmentView, JSONArray dispatcherData) {
        // Makes one DispatcherDataModel per array element, in order; null input gives an empty
        // list. If an element fails to parse, the loop stops and the models built before it are
        // returned.
        ArrayList<DispatcherDataModel> dispatcherRecyclerViewItems = new ArrayList<>();

        if (dispatcherData != null) {
            try {
                for (int i = 0; i < dispatcherData.length(); i++) {
                    DispatcherDataModel dispatcherDataModel = new DispatcherDataModel(mContext);
                    dispatcherDataModel.fromJSON(dispatcherData.getJSONObject(i));
                    dispatcherRecyclerViewItems.add(dispatcherDataModel);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return dispatcherRecyclerViewItems;
    }


// -------------------------------------------------------------------
// Fragment
// -------------------------------------------------------------------

    @Override
    public JSONObject fragmentData(JSONObject jsonObject) {
        // Adds state to the caller's object and returns that same object. RequestDate is formatted
        // as year, month and day digits (yyyyMMdd). The four dispatcher fields appear only while
        // mItem is set. A failing put is printed, and the object is returned with whatever was
        // already added.
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            jsonObject.put("RequestDate", sdf.format(mRequestDate));
            if (mItem != null) {
                jsonObject.put("DispatcherElement", mItem.getElement());
                jsonObject.put("DispatcherIndex", mItem.getIndex());
                jsonObject.put("DispatcherWaypointIndex", mItem.getWaypoint());
                jsonObject.put("DispatcherRemoteRequest", mItem.getRequest());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }


    /**
     * Refresh fragment data
     */
    @Override
    public void refreshFragment(boolean refresh, View additionalDataView) {
        // Does nothing unless refresh is true and the adapter exists; additionalDataView is not
        // used. It runs on the caller's thread, which here is always a new worker thread, and
        // blocks there during the configuration query and the remote request.
        String remoteUrl;
        try {
            if (refresh) {
                if (mDispatcherRecyclerView.getAdapter() != null) {
                            // Clearing the list and showing the dialog are posted to the UI
                            // thread; the rest of the method continues without waiting.
                            getActivity().runOnUiThread(() -> {
                                ((DispatcherRecyclerViewAdapter) mDispatcherRecyclerView.getAdapter()).clear();
                                mDispatcherRecyclerView.getAdapter().notifyDataSetChanged();
                                progressDialog.show();
                            });

                            JSONObject data = remoteConfiguration();
                            // The configuration row supplies the remote request id, its type and
                            // the endpoint URL.
                            int request = (int) JSONUtils.get(data, "RemoteRequest");
                            int requestType = (int) JSONUtils.get(data, "RemoteRequestType");
                            remoteUrl = (String) JSONUtils.get(data, "RemoteUrl");

                            if (mContext != null) {
                                String tag = mContext.getResources().getString(R.string.JSON_DATA_FRAGMENT_RESPONSE);
                                data = ((DataProvider) mContext).getData();

                                // A response stored by another screen is consumed here. The shared
                                // value is cleared and, if non-empty, becomes the filter for this
                                // and later refreshes.
                                if (JSONUtils.has(data, tag)) {
                                    String fragmentResponseData = (String) JSONUtils.get(data, tag);
                                    ((DataProvider) mContext).setFragmentResponse("");

                                    if (fragmentResponseData != null && !"".equalsIgnoreCase(fragmentResponseData)) {
                                        mRequestFilter = fragmentResponseData;
                                    }
                                }

                            }

                            try {
                                JSONObject requestJSONData = ((DataProvider) mContext).getData();

                                requestJSONData.put("Request", request);
                                requestJSONData.put("RequestType", requestType);
                                requestJSONData.put("Language", ((DataProvider) mContext).getCurrentLanguage());
                                requestJSONData.put("UserId", ((DataProvider) mContext).getCurrentUserIndex());

                                // The filter is JSON text merged into the request by
                                // JSONUtils.rightClone; malformed text throws here, so the request
                                // is skipped and the exception printed.
                                if (!"".equalsIgnoreCase(mRequestFilter)) {
                                    JSONUtils.rightClone(requestJSONData, new JSONObject(mRequestFilter));
                                }

                                JSONObject dataEndpoint = new JSONObject();
                                // The endpoint URL is wrapped as an {"Endpoint": url} object for
                                // DataUtils.requestEndpointData.
                                dataEndpoint.put("Endpoint", remoteUrl);
                                executeRemoteRequest(mContext, getView(), progressDialog, dataEndpoint, false, requestJSONData);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                }
            }
        } catch (Exception e) {
            // On failure, the dialog shown at the start is dismissed so it cannot stay up, since
            // it is not cancelable.
            getActivity().runOnUiThread(() -> progressDialog.dismiss());
            Log.e("refreshFragment", this.toString().concat(" > ").concat(e.toString()));
            e.printStackTrace();
        }
    }


    /**
     * Blocks on DataUtils.requestEndpointData. If the reply has DispatcherData, it builds the
     * models on this thread and swaps them into the adapter on the UI thread. The dialog is
     * dismissed whether or not the reply had data, but not when the request throws.
     */
    private void executeRemoteRequest(Context context, View userInteractionView, ProgressDialog progressDialog, JSONObject remoteUrl, boolean groundRequest, JSONObject data) {
        try {
            JSONObject remoteData = DataUtils.requestEndpointData(context, remoteUrl, groundRequest, data.toString());

            if (JSONUtils.has(remoteData, "DispatcherData")) {
                JSONArray dispatcherData = (JSONArray) JSONUtils.get(remoteData, "DispatcherData");
                ArrayList<DispatcherDataModel> recyclerViewItems = dispatcherRecyclerViewItems(getView(), dispatcherData);
                // Clearing before addAll replaces rows from any other refresh that finished in
                // between, instead of appending to them.
                getActivity().runOnUiThread(() -> {
                    ((DispatcherRecyclerViewAdapter) mDispatcherRecyclerView.getAdapter()).clear();
                    ((DispatcherRecyclerViewAdapter) mDispatcherRecyclerView.getAdapter()).addAll(recyclerViewItems);
                    mDispatcherRecyclerView.getAdapter().notifyDataSetChanged();
                });
            }
            getActivity().runOnUiThread(() -> {
                progressDialog.dismiss();
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

//---------------------------------------------------------------------------------------------------------------
// Additional Data
//---------------------------------------------------------------------------------------------------------------

    @Override
    public void configuration(JSONObject jsonObject) {
        // Only a DetailRequest key changes anything: it sets the configuration id and fixes the
        // type to DETAIL_CONFIGURATION_TYPE; without the key, both keep their previous values.
        if (JSONUtils.has(jsonObject, "DetailRequest")) {
            mRequest = (int) JSONUtils.get(jsonObject, "DetailRequest");
            mRequestType = mContext.getResources().getInteger(R.integer.DETAIL_CONFIGURATION_TYPE);
        }
    }

// ----------------------------------------------------------------------------------------------------------------
// ItemClick
// ----------------------------------------------------------------------------------------------------------------

    @Override
    public void onItemClick(DispatcherDataModel item) {
        // Rows without a request do nothing. For other rows, the body is built on the UI thread. A
        // worker then shows the dialog, calls the row's URL and passes the reply to
        // detailDispatcherResponse on the UI thread.
        this.mItem = item;

        String remoteUrl;

        try {
            if (mItem.getRequest() != null) {
                remoteUrl = mItem.getRemoteUrl();
                JSONObject remoteData = ((DataProvider) mContext).getData();

                // Sends the row's own request id, paired with the fragment's current mRequestType.
                remoteData.put("Request", mItem.getRequest());
                remoteData.put("RequestType", mRequestType);
                remoteData.put("Language", ((DataProvider) mContext).getCurrentLanguage());
                remoteData.put("UserId", ((DataProvider) mContext).getCurrentUserIndex());

                Thread t = new Thread(() -> {
                    getActivity().runOnUiThread(() -> progressDialog.show());
                    try {
                        JSONObject dataEndpoint = new JSONObject();
                        try {
                            dataEndpoint.put("Endpoint", remoteUrl);
                        } catch (Exception e3) {
                            e3.printStackTrace();
                        }
                        JSONObject result = DataUtils.requestEndpointData(mContext, dataEndpoint, false, remoteData.toString());
                        getActivity().runOnUiThread(() -> detailDispatcherResponse(result));

                    } finally {
                        // The finally block dismisses the dialog even when the request throws on
                        // this worker thread.
                        getActivity().runOnUiThread(() -> progressDialog.dismiss());
                    }
                });
                t.start();

            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Clears the selection right after the worker starts, so fragmentData no longer
            // reports this row.
            mItem = null;
        }
    }

    /**
     * Flags the reply with compositeResponse true and asks the host to replace this fragment with
     * the one named by DetailTarget, passing the whole reply. Without DetailTarget nothing
     * changes; a null reply throws and is only printed.
     */
    private void detailDispatcherResponse(JSONObject detailData) {
        try {
            detailData.put("compositeResponse", true);
            if (JSONUtils.has(detailData, "DetailTarget")) {
                String detailTarget = (String) JSONUtils.get(detailData, "DetailTarget");
                ((FragmentNavigator) mContext).replaceFragment(detailTarget, detailData);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

// ----------------------------------------------------------------------------------------------------------------
// LongClick
// ----------------------------------------------------------------------------------------------------------------

    @Override
    public boolean onLongClick(DispatcherDataModel item) {
        // Keeps the row as mItem, so fragmentData reports it, and always consumes the long press.
        this.mItem = item;
        return prepareActionSheet(mItem);
    }

    private boolean prepareActionSheet(DispatcherDataModel mItem) {
        // actionSheetData must run first because it refills mDialogDataModelList; labels are
        // copied in the same order, so a clicked position maps to the matching model.
        CharSequence title = actionSheetData();
        List<CharSequence> list = new ArrayList<>();

        for (int i = 0; i < mDialogDataModelList.size(); i++) {
            list.add(mDialogDataModelList.get(i).getTitle());
        }

        // With no entries, no dialog appears, but the long press still counts as handled.
        if (mDialogDataModelList.size() == 0)
            return true;

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        builder.setTitle(title);

        builder.setItems(list.toArray(new CharSequence[0]), (dialog, item) -> {
            dialogItemClick(item);
        });
        builder.show();

        return true;
    }

    private CharSequence actionSheetData() {
        // The title falls back from the app label to the activity title; a non-null Title column
        // in any popup row overrides both, with the last such row winning.
        CharSequence title = mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()).toString();

        if (getActivity() != null) {
            title = getActivity().getTitle();
        }

        mDialogDataModelList.clear();

        Fragment currentFragment = ((BackStackNavigator) mContext).getCurrentFragment();
        ((DataProvider) mContext).setPopupActiveTab(((FragmentTag) currentFragment).getFragmentDetail());

        try {
            int POPUP_CONFIGURATION = mContext.getResources().getInteger(R.integer.POPUP_CONFIGURATION);
            int POPUP_CONFIGURATION_TYPE = mContext.getResources().getInteger(R.integer.POPUP_CONFIGURATION_TYPE);
            int empty = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);

            String command = DatabaseHelper.self(mContext).configurationCommand(mContext, POPUP_CONFIGURATION, POPUP_CONFIGURATION_TYPE);
            JSONObject data = ((DataProvider) mContext).getData();
            SQLiteDatabase db = DatabaseHelper.self(mContext).getWritableDatabase();

            try (Cursor cursor = DatabaseHelper.self(mContext).simpleOpen(mContext, command, db, data)) {
                if (cursor.moveToFirst()) {
                    while (!(cursor.isAfterLast())) {
                        int column = cursor.getColumnIndex("Title");
                        // Title and Items columns are used only when their index differs from the
                        // INTEGER_EMPTY resource.
                        if (column != empty) {
                            if (!cursor.isNull(column)) {
                                title = cursor.getString(column);
                            }
                        }

                        column = cursor.getColumnIndex("Items");
                        if (column != empty) {
                            String itemsContent = cursor.getString(column);
                            if (itemsContent != null) {
                                // Items arrays from all rows are appended in row order, e.g. rows
                                // with two and three items give five entries.
                                JSONArray itemsArray = new JSONArray(itemsContent);

                                for (int in = 0; in < itemsArray.length(); in++) {
                                    JSONObject jsonObject = itemsArray.getJSONObject(in);
                                    DialogDataModel dialogDataModel = new DialogDataModel(mContext);
                                    dialogDataModel.fromJSONObject(jsonObject);
                                    mDialogDataModelList.add(dialogDataModel);
                                }
                            }
                        }
                        cursor.moveToNext();
                    }
                }
            }
        } catch (Exception e) {
            Log.e("actionSheetData", this.toString().concat(" > ").concat(e.toString()));
            e.printStackTrace();
        }

        return title;

    }

    /**
     * item is the position chosen in the dialog built by prepareActionSheet, valid only while the
     * list is unchanged.
     */
    private void dialogItemClick(int item) {
        JSONObject dialogData = mDialogDataModelList.get(item).getData();
        DataUtils.dialogItemClick(mContext, getView(), dialogData);
    }

    @Override
    public String getFragmentTag() {
        return FRAGMENT_TAG;
    }

    @Override
    public String getFragmentDetail() {
        // actionSheetData reports this string to the host as the popup's active tab.
        return "DispatcherTab";
    }

    /**
     * Turns a horizontal swipe on a header row into a one-day date change instead of a removal.
     * onSwiped does nothing, because convertToAbsoluteDirection returns 0 on release, which leaves
     * the swipe unfinished so the row slides back.
     */
    class SwipeController extends ItemTouchHelper.Callback {
        /**
         * Set when the finger lifts or the touch is cancelled, then consumed by the next
         * convertToAbsoluteDirection call. It starts true, so the first call is consumed without a
         * date change.
         */
        private boolean mSwipeBack = true;
        /**
         * True unless the row being drawn is a header; a locked gesture neither moves the row nor
         * changes the date.
         */
        private boolean mLockGesture = true;
        /**
         * Direction recorded by onChildDraw and used for the date change on release.
         */
        private int mSwipeDirection;

        /**
         * With both flags true, the next convertToAbsoluteDirection call only clears the release
         * flag and changes nothing else.
         */
        public void resetState() {
            mSwipeBack = true;
            mLockGesture = true;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Left and right swipes only; no drag directions.
            return makeMovementFlags(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Rows cannot be reordered.
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {

        }

        @Override
        public int convertToAbsoluteDirection(int flags, int layoutDirection) {
            // Release path; it runs once per release because the flag is cleared immediately.
            if (mSwipeBack) {
                mSwipeBack = false;
                if (mLockGesture) {
                    return 0;
                }

                // a finished swipe moves the request date by one day
                if (mSwipeDirection == ItemTouchHelper.RIGHT) {
                    // E.g. a list for the 7th moves to the 8th after a swipe recorded as RIGHT
                    // (finger moving left), or to the 6th otherwise.
                    Calendar c = Calendar.getInstance();
                    c.setTime(mRequestDate);
                    c.add(Calendar.DATE, 1);

                    mRequestDate = c.getTime();
                } else {
                    Calendar c = Calendar.getInstance();
                    c.setTime(mRequestDate);
                    c.add(Calendar.DATE, -1);

                    mRequestDate = c.getTime();
                }
                // The old day's rows are cleared at once, so they are not shown while the worker
                // loads the new day.
                DispatcherRecyclerViewAdapter adapter = (DispatcherRecyclerViewAdapter) mDispatcherRecyclerView.getAdapter();
                adapter.clear();
                mDispatcherRecyclerView.getAdapter().notifyDataSetChanged();

                new Thread(() -> refreshFragment(true, null)).start();
                // Returning 0 allows no direction, so ItemTouchHelper treats the swipe as
                // unfinished and animates the row back.
                return 0;
            }
            return super.convertToAbsoluteDirection(flags, layoutDirection);
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            // A negative dX (finger moving left) is recorded as RIGHT, which advances the date;
            // any other dX, including 0, is recorded as LEFT.
            mSwipeDirection = (dX < 0 ? ItemTouchHelper.RIGHT : ItemTouchHelper.LEFT);

            // The holder must be a DispatcherRecyclerViewAdapter.ViewHolder; only header rows
            // unlock the gesture.
            mLockGesture = !(((DispatcherRecyclerViewAdapter.ViewHolder) viewHolder).mItem.getHeader());
            // Returning before super skips drawing the offset, so non-header rows stay in place.
            if (mLockGesture) return;

            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                // The release listener is installed only during an active swipe, not during idle
                // or drag drawing.
                setTouchListener(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }

            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }

        private void setTouchListener(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            // Replaces the list's touch listener on every swipe frame. Returning false leaves the
            // event to normal handling, so this listener only records the release.
            recyclerView.setOnTouchListener((v, event) -> {
                mSwipeBack = event.getAction() == MotionEvent.ACTION_CANCEL;
                mSwipeBack = mSwipeBack || event.getAction() == MotionEvent.ACTION_UP;

                return false;
            });
        }
    }
}
