/*
 * Shows a database-configured list screen inside a navigation drawer, with a toolbar, search,
 * filter chips, generated buttons and a barcode box. configuration() turns a DetailTarget name
 * into the command ids for the list query and the scanner query, and resets the host's lower
 * detail levels. listRecyclerViewItems() runs the list query and hands the first result row to
 * fragmentConfiguration() and chipConfiguration(), which set up the screen. Barcodes from the
 * ZXing result, from three broadcast receivers or from typing all end as an ENTER key on the
 * barcode box, which onBarcodeKey() passes to barcodeData(). Item clicks store the item's tag in
 * the host's detail state and ask the host to replace this fragment with the next tab.
 */
package pl.rennero.mspeed.list;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.media.Ringtone;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.List;

import mehdi.sakout.fancybuttons.FancyButton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sqlite.database.sqlite.SQLiteDatabase;
import org.sqlite.database.sqlite.SQLiteStatement;

import pl.rennero.mspeed.ContainerActivity;
import pl.rennero.mspeed.R;
import pl.rennero.mspeed.database.helper.DatabaseHelper;
import pl.rennero.mspeed.interfaces.BackStackNavigator;
import pl.rennero.mspeed.interfaces.DataClickListener;
import pl.rennero.mspeed.interfaces.DataProvider;
import pl.rennero.mspeed.interfaces.FragemntDataProvider;
import pl.rennero.mspeed.interfaces.FragmentNavigator;
import pl.rennero.mspeed.interfaces.FragmentTag;
import pl.rennero.mspeed.json.utils.JSONUtils;
import pl.rennero.mspeed.text.DictionaryTextProvider;
import pl.rennero.mspeed.utils.BindUtils;
import pl.rennero.mspeed.utils.DataUtils;

/**
 * Also serves as the adapter's ItemListener and as the click target handed to BindUtils. The host
 * context is cast to DataProvider, BackStackNavigator, FragmentNavigator, AppCompatActivity and
 * ContainerActivity, so it must implement all of them.
 */
public class ListFragment extends Fragment implements FragmentTag, FragemntDataProvider, DataClickListener, ListRecyclerViewAdapter.ItemListener {

    /**
     * Returned by getFragmentTag() so the host can recognise this fragment kind.
     */
    public static final String FRAGMENT_TAG = "LIST";
    /**
     * Request code given to DataUtils.launchZXing; onActivityResult ignores any result that
     * carries a different code.
     */
    public final int ZXING_SCANNER = 100;
    private final boolean mPopupMenuEditMode = false;

    private Context mContext;
    /**
     * Command id and type of the configuration command whose rows fill the list. configuration()
     * sets them and activateBackFragment() restores the id.
     */
    private int mRequest;
    private int mRequestType;
    /**
     * Command id and type that barcodeData() uses to find the action for a scanned code. They are
     * INTEGER_EMPTY for DetailTab6 and DynamicList.
     */
    private int mScannerRequest;
    private int mScannerRequestType;
    private String mLastError = "";
    /**
     * Set while onActivityResult handles a scan result. onBarcodeKey ignores ENTER while it is
     * set, so the same barcode is not processed twice at once.
     */
    private boolean mLockRequest = false;
    /**
     * True while chips are built or re-checked in code. refreshFragment and the chip listener
     * return early while it is set, so chip changes made by the code do not trigger a reload.
     */
    private boolean mLockRefresh = false;
    /**
     * Back fragment handed to the host navigator. It is first taken from the host in onCreateView
     * and becomes this fragment when a DynamicList item opens another tab.
     */
    private Fragment mBackFragment = null;
    /**
     * Copies of mRequest and mBackFragment saved before a DynamicList item opens another tab;
     * activateBackFragment() puts them back. Only one level is kept, so a second such click
     * overwrites the first.
     */
    private int mBackRequest;
    private Fragment mBackRequestFragment;
    /**
     * Next-tab tag for the whole list, read from the Configuration JSON. INTEGER_EMPTY means none.
     */
    private int mNextTabTag;
    /**
     * DetailTarget name set by configuration(), such as "DetailTab2". It decides which host detail
     * setter the clicks use and is returned by getFragmentDetail().
     */
    private String FRAGMENT_DETAIL;
    private ListBroadcastReceiver listBroadcastReceiver=null;
    private ScannerDataWedgeReceiver scannerDataWedgeReceiver=null;
    private ScannerGenericReceiver scannerGenericReceiver=null;
    private BluebirdReceiver bluebirdReceiver=null;
    /**
     * Ringtone loaded after a list load that returned rows; barcodeData restarts it whenever
     * performAction returns a dialog.
     */
    private Ringtone mErrorRingtone = null;
    /**
     * Item clicks are ignored until the Configuration JSON's ItemClick flag turns this on.
     */
    private boolean mItemClick = false;
    private int mScannerButtonEditMode = View.GONE;
    private String mNextTab = "";
    /**
     * Visibility of the info badge as last bound from configuration. It is restored when the
     * search view closes, so a badge that configuration hid stays hidden.
     */
    private int listInfoBadgeState = View.GONE;
    /**
     * Name of the item layout handed to ListRecyclerViewAdapter. configuration() can replace it
     * through the RecyclerViewItem key before the view is created.
     */
    private String mRecyclerViewItem;
    /**
     * Dialog last returned by DataUtils.performAction. The next barcodeData call dismisses it
     * before it handles the new code.
     */
    private AlertDialog mAlertDialog=null;
    /**
     * Shared builder that newInstance prepares with the activity title and an OK button that only
     * dismisses. It is handed to performAction for each barcode.
     */
    private AlertDialog.Builder mDialogBuilder=null ;
    /**
     * Entries of the long-press action sheet. actionSheetData refills it on every long press, and
     * dialogItemClick reads it by position.
     */
    private List<DialogDataModel> mDialogDataModelList;
    private RecyclerView mListRecyclerView;

    public ListFragment() {
        // Required empty public constructor
    }

    /**
     * Replaces the context set in newInstance with the one the fragment is actually attached to,
     * so later lifecycle work uses that host.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    /**
     * Sets the context and defaults before attachment, so configuration() can read resources right
     * away. The dialog title is read through an AppCompatActivity cast, so the context must be an
     * AppCompatActivity.
     */
    public static ListFragment newInstance(Fragment previousFragment, Context context, JSONObject data) {
        ListFragment fragment = new ListFragment();
        fragment.mContext = context;
        // INTEGER_EMPTY is the "no tag" value; onItemClick adds NextTabTag to the navigation data
        // only when the value differs from it.
        fragment.mNextTabTag = context.getResources().getInteger(R.integer.INTEGER_EMPTY);
        fragment.mRecyclerViewItem = "list_recycler_view_item";
        fragment.mDialogBuilder= new AlertDialog.Builder(context);
        fragment.mDialogBuilder.setTitle(((AppCompatActivity) context).getTitle());
        fragment.mDialogBuilder.setPositiveButton(android.R.string.ok,(dialog, id) -> dialog.dismiss());
        return fragment;
    }

    /**
     * Chooses commands by DetailTarget; the names are matched without regard to case. For example,
     * {"DetailTarget":"DetailTab3","Detail1":12,"Detail2":40} gives list command 5 and scanner
     * command 9. It stores detail1 = 12 and detail2 = 40, and clears levels 3 and 4. Levels below
     * the chosen tab are reset, so a stale selection from deeper tabs is not kept.
     */
    @Override
    public void configuration(JSONObject configuration) {
        // Stored into every detail level that lies below the chosen tab, marking it as not
        // selected.
        int mIntegerEmpty = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
        if(JSONUtils.has(configuration,"RecyclerViewItem")) {
            mRecyclerViewItem = (String) JSONUtils.get(configuration,"RecyclerViewItem");
        }
        // Without DetailTarget, FRAGMENT_DETAIL stays null and the request fields keep their
        // default of 0.
        if(JSONUtils.has(configuration,"DetailTarget")) {
            FRAGMENT_DETAIL = (String) JSONUtils.get(configuration,"DetailTarget");
            // Top level: fixed list command 3 and scanner command 7. All four detail levels are
            // cleared because no parent is selected yet.
            if (FRAGMENT_DETAIL.equalsIgnoreCase("DetailTab1")) {
                mRequest = 3;
                mRequestType =  mContext.getResources().getInteger(R.integer.LIST_CONFIGURATION_TYPE);
                mScannerRequest = 7;
                mScannerRequestType = mContext.getResources().getInteger(R.integer.SCANNER_CONFIGURATION_TYPE);
                ((DataProvider) mContext).setDetail1(mIntegerEmpty);
                ((DataProvider) mContext).setDetail2(mIntegerEmpty);
                ((DataProvider) mContext).setDetail3(mIntegerEmpty);
                ((DataProvider) mContext).setDetail4(mIntegerEmpty);
            }
            // Second level: commands 4 and 8. The parent id comes from Detail1 when present;
            // otherwise the host keeps its current detail1.
            if (FRAGMENT_DETAIL.equalsIgnoreCase("DetailTab2")) {
                mRequest = 4;
                mRequestType =  mContext.getResources().getInteger(R.integer.LIST_CONFIGURATION_TYPE);
                mScannerRequest = 8;
                mScannerRequestType = mContext.getResources().getInteger(R.integer.SCANNER_CONFIGURATION_TYPE);
                int Detail1;
                if(JSONUtils.has(configuration,"Detail1")) {
                    Detail1 = (int) JSONUtils.get(configuration,"Detail1");
                    ((DataProvider) mContext).setDetail1(Detail1);
                }
                ((DataProvider) mContext).setDetail2(mIntegerEmpty);
                ((DataProvider) mContext).setDetail3(mIntegerEmpty);
                ((DataProvider) mContext).setDetail4(mIntegerEmpty);
            }
            // Third level: commands 5 and 9. Detail1 and Detail2 are carried in when present, and
            // levels 3 and 4 are cleared.
            if (FRAGMENT_DETAIL.equalsIgnoreCase("DetailTab3")) {
                mRequest = 5;
                mRequestType =  mContext.getResources().getInteger(R.integer.LIST_CONFIGURATION_TYPE);
                mScannerRequest = 9;
                mScannerRequestType = mContext.getResources().getInteger(R.integer.SCANNER_CONFIGURATION_TYPE);
                int Detail1;
                int Detail2;
                if(JSONUtils.has(configuration,"Detail1")) {
                    Detail1 = (int) JSONUtils.get(configuration,"Detail1");
                    ((DataProvider) mContext).setDetail1(Detail1);
                }
                if(JSONUtils.has(configuration,"Detail2")) {
                    Detail2 = (int) JSONUtils.get(configuration,"Detail2");
                    ((DataProvider) mContext).setDetail2(Detail2);
                }
                ((DataProvider) mContext).setDetail3(mIntegerEmpty);
                ((DataProvider) mContext).setDetail4(mIntegerEmpty);
            }
            // Fourth level: commands 6 and 10. Up to three parent ids are carried in and level 4
            // is cleared.
            if (FRAGMENT_DETAIL.equalsIgnoreCase("DetailTab4")) {
                mRequest = 6;
                mRequestType =  mContext.getResources().getInteger(R.integer.LIST_CONFIGURATION_TYPE);
                mScannerRequest = 10;
                mScannerRequestType = mContext.getResources().getInteger(R.integer.SCANNER_CONFIGURATION_TYPE);
                int Detail1;
                int Detail2;
                int Detail3;
                if(JSONUtils.has(configuration,"Detail1")) {
                    Detail1 = (int) JSONUtils.get(configuration,"Detail1");
                    ((DataProvider) mContext).setDetail1(Detail1);
                }
                if(JSONUtils.has(configuration,"Detail2")) {
                    Detail2 = (int) JSONUtils.get(configuration,"Detail2");
                    ((DataProvider) mContext).setDetail2(Detail2);
                }
                if(JSONUtils.has(configuration,"Detail3")) {
                    Detail3 = (int) JSONUtils.get(configuration,"Detail3");
                    ((DataProvider) mContext).setDetail3(Detail3);
                }
                ((DataProvider) mContext).setDetail4(mIntegerEmpty);

            }
            if (FRAGMENT_DETAIL.equalsIgnoreCase("DetailTab6")) {
                // Here the list command comes from the MobileRequestType key instead of a fixed
                // number. There is no scanner command, so scanner lookups use INTEGER_EMPTY.
                mRequest = (int) JSONUtils.get(configuration,"MobileRequestType");
                mRequestType = mContext.getResources().getInteger(R.integer.LIST_CONFIGURATION_TYPE);
                mScannerRequest = mIntegerEmpty;
                mScannerRequestType = mContext.getResources().getInteger(R.integer.SCANNER_CONFIGURATION_TYPE);
                ((DataProvider) mContext).setDetail6(mIntegerEmpty);
            }
            if (FRAGMENT_DETAIL.equalsIgnoreCase("InventoryList")) {
                // Inventory list: list command from MobileRequestType, scanner command 11; the
                // selected inventory is cleared.
                mRequest = (int) JSONUtils.get(configuration,"MobileRequestType");
                mRequestType = mContext.getResources().getInteger(R.integer.LIST_CONFIGURATION_TYPE);
                mScannerRequest = 11;
                mScannerRequestType = mContext.getResources().getInteger(R.integer.SCANNER_CONFIGURATION_TYPE);
                ((DataProvider) mContext).setInventory(mIntegerEmpty);
            }
            if (FRAGMENT_DETAIL.equalsIgnoreCase("InventoryPositionList")) {
                // Position list: list command from MobileRequestType, scanner command 12; the
                // selected position is cleared.
                mRequest = (int) JSONUtils.get(configuration,"MobileRequestType");
                mRequestType = mContext.getResources().getInteger(R.integer.LIST_CONFIGURATION_TYPE);
                mScannerRequest = 12;
                mScannerRequestType = mContext.getResources().getInteger(R.integer.SCANNER_CONFIGURATION_TYPE);
                ((DataProvider) mContext).setInventoryPosition(mIntegerEmpty);
            }
            if (FRAGMENT_DETAIL.equalsIgnoreCase("DynamicList")) {
                // Dynamic list: list command from MobileRequestType and no scanner command; the
                // selected dynamic item is cleared.
                mRequest = (int) JSONUtils.get(configuration,"MobileRequestType");
                mRequestType = mContext.getResources().getInteger(R.integer.LIST_CONFIGURATION_TYPE);
                mScannerRequest = mIntegerEmpty;
                mScannerRequestType = mContext.getResources().getInteger(R.integer.SCANNER_CONFIGURATION_TYPE);
                ((DataProvider) mContext).setDynamicItem(mIntegerEmpty);
            }
        }
    }

    /**
     * Reloads the list only when refreshData is true, and does nothing while mLockRefresh is set.
     * The items are swapped into the existing adapter, so the RecyclerView keeps its adapter and
     * search filter object.
     */
    @Override
    public void refreshFragment(boolean refreshData,View view) {
        try {
            if(mLockRefresh)
                return;
            // A null view falls back to getView(). If that is also null, listRecyclerViewItems
            // returns an empty list and the adapter is emptied.
            if(view == null)
                view = getView();
            if(refreshData) {
                if(mListRecyclerView.getAdapter() !=null) {
                    // The query runs, and the first row configures the screen, before the adapter
                    // is cleared, so the old rows stay on screen until addAll.
                    ArrayList<ListDataModel> items = listRecyclerViewItems(view);
                    ((ListRecyclerViewAdapter) mListRecyclerView.getAdapter()).clear();
                    ((ListRecyclerViewAdapter) mListRecyclerView.getAdapter()).addAll(items);
                    mListRecyclerView.getAdapter().notifyDataSetChanged();
                    View view1 = view;
                    // The thread only posts prepareNavigationViewData to the UI thread, so the
                    // drawer menu is rebuilt after the current UI work finishes. It passes a null
                    // toolbar, so the drawer header is not bound again.
                    final Thread thread = new Thread(() -> {
                        try {
                            ((Activity)mContext).runOnUiThread(() -> prepareNavigationViewData(view1,null));

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                    thread.start();
                }
            }
        } catch (Exception e) {
            Log.e("refreshFragment", this.toString() + " > " + e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, before the view exists, so a long press can always refill it.
        mDialogDataModelList = new ArrayList<>();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Registers four receivers that onStop removes, so broadcasts are handled only while the
     * fragment is started. Every receiver is created anew on each start.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            IntentFilter filter = new IntentFilter();
            // The action is the package name and the receiver is not exported, so only broadcasts
            // from this app reach it.
            filter.addAction(mContext.getPackageName());
            listBroadcastReceiver = new ListBroadcastReceiver();
            ContextCompat.registerReceiver(mContext, listBroadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
            IntentFilter scannerIntentFilter = new IntentFilter();
            scannerIntentFilter.addAction("mspeed.scan");
            scannerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            scannerDataWedgeReceiver = new ScannerDataWedgeReceiver();
            // The scanner receivers are exported so that scan broadcasts sent by other
            // applications on the device can reach them.
            ContextCompat.registerReceiver(mContext, scannerDataWedgeReceiver, scannerIntentFilter, ContextCompat.RECEIVER_EXPORTED);
            IntentFilter scannerIntentFilter1 = new IntentFilter();
            scannerIntentFilter1.addAction("android.intent.ACTION_DECODE_DATA");
            scannerIntentFilter1.addCategory(Intent.CATEGORY_DEFAULT);
            scannerGenericReceiver = new ScannerGenericReceiver();
            ContextCompat.registerReceiver(mContext, scannerGenericReceiver, scannerIntentFilter1, ContextCompat.RECEIVER_EXPORTED);
            IntentFilter scannerIntentFilter2 = new IntentFilter();
            scannerIntentFilter2.addAction("kr.co.bluebird.android.bbapi.action.BARCODE_CALLBACK_DECODING_DATA");
            scannerIntentFilter2.addCategory(Intent.CATEGORY_DEFAULT);
            bluebirdReceiver = new BluebirdReceiver();
            ContextCompat.registerReceiver(mContext, bluebirdReceiver, scannerIntentFilter2, ContextCompat.RECEIVER_EXPORTED);
        } catch (Exception e) {
            // All registrations share one try block, so a failure in one skips those that follow
            // it.
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // Each call matches a registration from onStart. If one throws, for example for a
            // receiver that was never registered, the calls after it are skipped.
            mContext.unregisterReceiver(listBroadcastReceiver);
            mContext.unregisterReceiver(scannerDataWedgeReceiver);
            mContext.unregisterReceiver(scannerGenericReceiver);
            mContext.unregisterReceiver(bluebirdReceiver);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles only ZXING_SCANNER results. mLockRequest is set while the result is handled, and the
     * finally block clears it even when an error occurs.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if(mLockRequest)
            return;
        mLockRequest = true;
        try {
            if(requestCode == ZXING_SCANNER) {
                try {
                    EditText barcodeTextBox = (EditText) getView().findViewById(R.id.listBarcodeEdit);
                    // A hidden barcode box means this list has no scanner input, so the result is
                    // dropped, the same as in the broadcast receivers.
                    if (barcodeTextBox.getVisibility() == View.VISIBLE) {
                        String contents = DataUtils.parseZXingResponse(resultCode,intent);
                        // An empty parsed result leaves the box and the list unchanged.
                        if (!contents.isEmpty()) {
                            barcodeTextBox.setText(contents);
                            // ENTER is sent after CLICK_SLEEP_TIME instead of at once. By then the
                            // finally block has cleared mLockRequest, and the lambda clears it
                            // again, so onBarcodeKey accepts the key and processes the text.
                            getView().postDelayed(() -> {
                                mLockRequest = false;
                                barcodeTextBox.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0));
                            },mContext.getResources().getInteger(R.integer.CLICK_SLEEP_TIME));
                        }
                    }
                } catch (Exception e) {
                    Log.e("onActivityResult", this.toString() + " > " + e.toString());
                    e.printStackTrace();
                }
            }
        } finally {
            mLockRequest = false;
        }
    }

    /**
     * Builds the view with an empty adapter and fills it through refreshFragment before returning.
     * Menus, texts and listeners are set up here; fragmentConfiguration later shows or hides parts
     * according to the list query.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        // Registers this fragment as the host's current one; actionSheetData later reads it back
        // from the host.
        if (mContext != null)
            ((BackStackNavigator) mContext).setCurrentFragment(this);
        if (Build.VERSION.SDK_INT < 21)
            view.findViewById(R.id.listToolbarShadow).setVisibility(View.VISIBLE);
        TextView hiddenTextView = (TextView) view.findViewById(R.id.listItem);
        hiddenTextView.setVisibility(View.GONE);
        mListRecyclerView = (RecyclerView) view.findViewById(R.id.listRecyclerView);
        // The adapter starts empty and gets its items from refreshFragment below. Stable ids let
        // the RecyclerView keep the identity of rows across notifyDataSetChanged.
        ListRecyclerViewAdapter listRecyclerViewAdapter = new ListRecyclerViewAdapter(mContext, new ArrayList<>(), this,mRecyclerViewItem);
        listRecyclerViewAdapter.setHasStableIds(true);
        mListRecyclerView.setAdapter(listRecyclerViewAdapter);
        // A grid with one column that scrolls vertically, so each item takes a full row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(mContext, 1, GridLayoutManager.VERTICAL, false);
        mListRecyclerView.setLayoutManager(gridLayoutManager);
        DrawerLayout mDrawerLayout = (DrawerLayout) view.findViewById(R.id.listDrawerLayout);
        mDrawerLayout.setScrimColor(Color.TRANSPARENT);
        Toolbar toolbar = view.findViewById(R.id.listToolbar);
        // The navigation icon opens the drawer from the start edge. The drawer is looked up at
        // click time through getView().
        toolbar.setNavigationOnClickListener(v -> ((DrawerLayout) getView().findViewById(R.id.listDrawerLayout)).openDrawer(GravityCompat.START));
        setHasOptionsMenu(true);
        toolbar.inflateMenu(R.menu.list_menu);
        // Walks backwards so that removing an item does not move the items not yet visited. Only
        // the search item is kept; the others come from the database later.
        for (int i = toolbar.getMenu().size() - 1; i >= 0; i--) {
            if (toolbar.getMenu().getItem(i).getItemId() != R.id.app_bar_search) {
                toolbar.getMenu().removeItem(i);
            } else {
                if (mContext != null) {
                    SearchManager searchManager = (SearchManager) mContext.getSystemService(Context.SEARCH_SERVICE);
                    SearchView searchView = (SearchView) toolbar.getMenu().getItem(i).getActionView();
                    if (searchView != null) {
                        if (searchManager != null) {
                            searchView.setSearchableInfo(searchManager.getSearchableInfo(((AppCompatActivity) mContext).getComponentName()));
                            // Opening the search hides the info badge. Closing it restores
                            // listInfoBadgeState rather than VISIBLE, so a badge hidden by
                            // configuration stays hidden.
                            searchView.setOnSearchClickListener(v -> {
                                if (getView() != null) {
                                    FancyButton fancyButton = (FancyButton) getView().findViewById(R.id.listInfoBadge);
                                    if(fancyButton != null)
                                        fancyButton.setVisibility(View.GONE);
                                }
                            });
                            searchView.setOnCloseListener(() -> {
                                if (getView() != null) {
                                    FancyButton fancyButton = (FancyButton) getView().findViewById(R.id.listInfoBadge);
                                    if(fancyButton != null)
                                        fancyButton.setVisibility(listInfoBadgeState);
                                }
                                // Returning false lets the SearchView carry out its normal close.
                                return false;
                            });
                            // Both submitting and each change of the query filter the adapter.
                            // Returning false leaves the SearchView's default handling in place.
                            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                                @Override
                                public boolean onQueryTextSubmit(String s) {
                                    listRecyclerViewAdapter.getFilter().filter(s);
                                    return false;
                                }

                                @Override
                                public boolean onQueryTextChange(String s) {
                                    listRecyclerViewAdapter.getFilter().filter(s);
                                    return false;
                                }
                            });
                            // The inner plate of the SearchView, when it is found, gets a
                            // transparent background.
                            ViewGroup searchPlate = (ViewGroup) searchView.findViewById(R.id.search_plate);
                            if (searchPlate != null)
                                searchPlate.setBackgroundColor(Color.TRANSPARENT);
                        }
                    }
                }
            }
        }

        // The first creation takes the host's current back fragment. Later recreations reuse the
        // stored one, and in both cases it is registered with the host again.
        if (mBackFragment == null)
            mBackFragment = ((BackStackNavigator) getActivity()).getBackFragment();
        ((BackStackNavigator) getActivity()).setBackFragment(mBackFragment);

        /* Navigation*/
        ImageView navigationIndicator = view.findViewById(R.id.navigationIndicator);
        // The navigation indicator and its text start hidden; fragmentConfiguration shows them
        // when the list query supplies those columns.
        navigationIndicator.setVisibility(View.GONE);
        TextView textView = view.findViewById(R.id.navigationIndicatorText);
        textView.setVisibility(View.GONE);

        // The drawer header and menu are built once here. Later refreshes rebuild only the menu.
        prepareNavigationView(view);


        int mLanguage = ((DataProvider) mContext).getCurrentLanguage();
        int mDictionaryCommon = mContext.getResources().getInteger(R.integer.SYSTEM_DICTIONARY);
        DictionaryTextProvider dictionaryTextProvider = new DictionaryTextProvider(mContext);

        Button button = (Button) view.findViewById(R.id.listScanner);
        // The button caption, the empty-list text and the barcode hint are looked up by id in the
        // system dictionary, in the current language.
        CharSequence buttonText = dictionaryTextProvider.text(mDictionaryCommon, mLanguage, -981, null);
        button.setText(buttonText);
        button.setOnClickListener(view1 -> {
            // Starts a scan with ZXING_SCANNER as the request code; the result comes back through
            // onActivityResult.
            DataUtils.launchZXing(this,mContext,ZXING_SCANNER);
        });

        TextView listEmptyData = (TextView) view.findViewById(R.id.listEmptyData);
        CharSequence emptyText = dictionaryTextProvider.text(mDictionaryCommon, mLanguage, 46, null);
        listEmptyData.setText(emptyText);

        EditText barcodeTextBox = (EditText) view.findViewById(R.id.listBarcodeEdit);
        // An ENTER key on the box, typed or sent by a scanner path, is handled by onBarcodeKey.
        barcodeTextBox.setOnKeyListener(this::onBarcodeKey);
        emptyText = dictionaryTextProvider.text(mDictionaryCommon, mLanguage, -905, null);
        barcodeTextBox.setHint(emptyText);

        // The inflated view is passed in because getView() returns null until onCreateView has
        // returned.
        refreshFragment(true,view);
        SwipeRefreshLayout layout = view.findViewById(R.id.swipeRefreshListLayout);
        layout.setColorSchemeColors(getResources().getColor(R.color.colorAccent));
        // Pull-to-refresh reloads the items on the UI thread, then stops the spinner. Unlike
        // refreshFragment, it does not check mLockRefresh and does not rebuild the drawer menu.
        layout.setOnRefreshListener(() -> {
            try {
                if(mListRecyclerView.getAdapter() !=null) {
                    ArrayList<ListDataModel> items = listRecyclerViewItems(view);
                    ((ListRecyclerViewAdapter) mListRecyclerView.getAdapter()).clear();
                    ((ListRecyclerViewAdapter) mListRecyclerView.getAdapter()).addAll(items);
                    mListRecyclerView.getAdapter().notifyDataSetChanged();
                }
            } catch (Exception e) {
                Log.e("swipeRefreshLayout", this.toString() + " > " + e.toString());
                e.printStackTrace();
            }
            layout.setRefreshing(false);
        });

        return view;
    }

    /**
     * Looks up the scanner command for the barcode and either shows a confirmation dialog or runs
     * the configured action. Returns true when a row was found and performAction ran. Returns
     * false when no row came back, an error was caught, or a confirmation dialog is now open.
     */
    private boolean barcodeData(String barcode, JSONObject data) {
        // The dialog from the previous barcode is closed before the new one is handled.
        if(mAlertDialog !=null) {
            mAlertDialog.dismiss();
        }
        ((DataProvider) mContext).setBarcode(barcode);
        try {
            String scannerConfigurationCommand = DatabaseHelper.self(mContext).configurationCommand(mContext, mScannerRequest, mScannerRequestType);
            SQLiteDatabase writableDatabase = DatabaseHelper.self(mContext).getWritableDatabase();
            // Calls from onBarcodeKey pass null and use the host data. The confirmation buttons
            // pass the same object back with the Positive and Negative flags set.
            if (data == null)
                data = ((DataProvider) mContext).getData();
            try (Cursor scannerCursor = DatabaseHelper.self(mContext).simpleOpen(mContext, scannerConfigurationCommand, writableDatabase, data)) {
                if (scannerCursor.moveToFirst()) {
                    JSONObject configurationJsonObject = DatabaseHelper.cursorToJSONObject(mContext, scannerCursor);
                    // A DialogDictionary column in the row asks for confirmation before the action
                    // runs.
                    if (configurationJsonObject.has("DialogDictionary")) {
                        DictionaryTextProvider dictionaryTextProvider = new DictionaryTextProvider(mContext);
                        int DictionaryId = (int) JSONUtils.get(configurationJsonObject,"DialogDictionary");
                        int DictionaryText = (int) JSONUtils.get(configurationJsonObject,"DialogText");
                        int mLanguage = ((DataProvider) mContext).getCurrentLanguage();
                        CharSequence dialogText = dictionaryTextProvider.text(DictionaryId, mLanguage, DictionaryText, null);
                        // TextArgument holds a JSON array of strings that fill the %s placeholders
                        // from left to right. For example, "Move %s to %s" with ["A1","B2"]
                        // becomes "Move A1 to B2". Placeholders left over stay as they are, and
                        // extra strings change nothing.
                        if (JSONUtils.has(configurationJsonObject, "TextArgument")) {
                            String TextArgumentString = (String) JSONUtils.get(configurationJsonObject, "TextArgument");
                            try {
                                JSONArray textArgumentArray = new JSONArray(TextArgumentString);
                                int j = 0;
                                while (j < textArgumentArray.length()) {
                                    String constant = textArgumentArray.getString(j);
                                    dialogText = ((String) dialogText).replaceFirst("%s", constant);
                                    j++;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // Captions for the Yes and No style buttons, taken from the system
                        // dictionary.
                        String positiveTxt = (String) dictionaryTextProvider.text(mContext.getResources().getInteger(R.integer.SYSTEM_DICTIONARY), mLanguage, -995, null);
                        String negativeTxt = (String) dictionaryTextProvider.text(mContext.getResources().getInteger(R.integer.SYSTEM_DICTIONARY), mLanguage, -994, null);
                        // Empty dialog text skips the confirmation and goes on to performAction
                        // with the same row.
                        if (!"".equalsIgnoreCase((String) dialogText)) {
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
                            dialogBuilder.setTitle(((AppCompatActivity) mContext).getTitle());
                            dialogBuilder.setMessage(dialogText);
                            JSONObject finalData1 = data;
                            // Removes the dialog keys, sets Positive 1 and Negative 0, and repeats
                            // the lookup with the same barcode. The scanner command can then
                            // branch on the answer; if the row asks again, another dialog opens.
                            dialogBuilder.setPositiveButton(positiveTxt, (dlg, id) -> {
                                try {
                                    finalData1.remove("DialogDictionary");
                                    finalData1.remove("DialogText");
                                    finalData1.remove("Positive");
                                    finalData1.remove("Negative");
                                    finalData1.put("Positive", 1);
                                    finalData1.put("Negative", 0);
                                    barcodeData(barcode, finalData1);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            });
                            // Same as the positive button, but with Positive 0 and Negative 1.
                            dialogBuilder.setNegativeButton(negativeTxt, (dlg, id) -> {
                                try {
                                    finalData1.remove("DialogDictionary");
                                    finalData1.remove("DialogText");
                                    finalData1.remove("Positive");
                                    finalData1.remove("Negative");
                                    finalData1.put("Positive", 0);
                                    finalData1.put("Negative", 1);
                                    barcodeData(barcode, finalData1);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            });
                            dialogBuilder.show();
                            // Reports false because nothing ran yet; the lookup started by a
                            // button reports the real result.
                            return false;
                        }
                    }

                    // performAction returns a dialog or null. When it returns a dialog, the error
                    // ringtone is stopped first and then played, so it restarts from the
                    // beginning.
                    mAlertDialog = DataUtils.performAction(mContext, getView(), configurationJsonObject,mDialogBuilder);
                    if (mAlertDialog != null) {
                        if(mErrorRingtone != null) {
                            mErrorRingtone.stop();
                            mErrorRingtone.play();
                        }
                    }
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e("barcodeData", this.toString() + " > " + e.toString());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Runs the list command with the host data and returns its rows as models, keeping only rows
     * whose tag is above INTEGER_EMPTY. The empty label and the chips are reset first. Only when
     * rows exist is the screen configured from the first row and the ringtone reloaded.
     */
    public ArrayList<ListDataModel> listRecyclerViewItems(final View view) {
        if(view == null)
            return new ArrayList<>();
        ArrayList<ListDataModel> items = new ArrayList<ListDataModel>();
        try {
            TextView listEmptyData = view.findViewById(R.id.listEmptyData);
            // The empty label stays visible unless at least one item is added below.
            listEmptyData.setVisibility(View.VISIBLE);
            JSONObject data = ((DataProvider) mContext).getData();
            ChipGroup chipGroup = view.findViewById(R.id.chipGroup);
            chipGroup.setVisibility(View.GONE);
            // Old chips are removed so they can be rebuilt from the new result. Counting down
            // keeps the remaining positions valid as views are removed.
            for (int i=chipGroup.getChildCount(); i>=0; i--) {
                if(chipGroup.getChildAt(i) instanceof Chip) {
                    chipGroup.removeViewAt(i);
                }
            }
            SQLiteDatabase database = DatabaseHelper.self(mContext).getWritableDatabase();
            String commandSelect = DatabaseHelper.self(mContext).configurationCommand(mContext, mRequest, mRequestType);
            try (Cursor cursor = DatabaseHelper.self(mContext).simpleOpen(mContext, commandSelect, database, data)) {
                ((ContainerActivity) mContext).setDirection(ContainerActivity.directionType.NULL);
                // A null or empty cursor returns the empty list. The label stays visible, the
                // chips stay hidden and no configuration is applied.
                if(cursor == null || !cursor.moveToFirst())
                    return items;
                int tag = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
                // The cursor is still on the first row here, so both configurations come from that
                // row only.
                fragmentConfiguration(view,cursor);
                chipConfiguration(view,cursor);
                while (!cursor.isAfterLast()) {
                    ListDataModel listDataModel = new ListDataModel(mContext);
                    listDataModel.fromCursor(cursor);
                    if (listDataModel.getTag() > tag) // Only show records whose tag is above the empty value
                        items.add(listDataModel);
                    cursor.moveToNext();
                }
                if (items.size() > 0)
                    listEmptyData.setVisibility(View.GONE);
            }
            // Reached only when the query returned rows; the early return above skips it for an
            // empty result.
            mErrorRingtone = DatabaseHelper.errorRingtoneSettings(mContext);
        } catch (Exception e) {
            Log.e("listRecyclerViewItems", this.toString() + " > " + e.toString());
            e.printStackTrace();
        }
        return items;
    }

    /**
     * Builds filter chips from the first row's ChipConfiguration JSON array; BindUtils.bind sets
     * each chip's content and state. The chips behave as a single choice: checking one unchecks
     * the others and reloads the list.
     */
    private void chipConfiguration(View view, Cursor cursor) {
        int mIntegerEmpty = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
        int chipGroupIndex = cursor.getColumnIndex("ChipConfiguration");
        // Stops when the column index equals INTEGER_EMPTY; otherwise the column text must hold a
        // JSON array.
        if (chipGroupIndex == mIntegerEmpty)
            return;
        ChipGroup chipGroup = view.findViewById(R.id.chipGroup);
        // Held while the chips are built, so checked states set by BindUtils.bind do not start a
        // reload. The finally block releases it.
        mLockRefresh = true;
        try {
            JSONArray chips = new JSONArray(cursor.getString(chipGroupIndex));
            for (int i = 0; i < chips.length(); i++) {
                JSONObject item = chips.getJSONObject(i);
                Chip chip = (Chip) getLayoutInflater().inflate(R.layout.chip_filter, null, false);
                chip.setClickable(true);
                chip.setCheckable(true);
                chip.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if(mLockRefresh)
                        return;
                    // Checking a chip unchecks every other chip under the lock, so those changes
                    // do not each trigger a reload. The list is then reloaded once.
                    if(isChecked) {
                        mLockRefresh = true;
                        try {
                            for (int j = 0; j < chipGroup.getChildCount(); j++) {
                                if(chipGroup.getChildAt(j) instanceof Chip) {
                                    Chip childChip = (Chip) chipGroup.getChildAt(j);
                                    childChip.setChecked((childChip == buttonView) && isChecked);
                                }
                            }
                        } finally {
                            mLockRefresh = false;
                        }
                        // The reload runs listRecyclerViewItems, which removes every chip and
                        // builds them again from the new result.
                        refreshFragment(true, view);
                    } else {
                        // Unchecking the selected chip is undone, so once a chip is checked one
                        // stays checked.
                        buttonView.setChecked(true);
                    }
                });
                BindUtils.bind(mContext,chip,view,item);
                chipGroup.addView(chip);
            }
            // The group is shown only when at least one chip was defined.
            chipGroup.setVisibility(chips.length() > 0 ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mLockRefresh = false;
        }
    }

    /**
     * Applies the first row's columns to the screen: scanner controls, bound views, indicator,
     * keyboard type, back tab, generated buttons, info badge and the Configuration JSON flags. A
     * column counts as present only when its index is above INTEGER_EMPTY. Menu building is
     * posted, so it runs after the current UI work.
     */
    private void fragmentConfiguration(View view,Cursor cursor) {
        int mIntegerEmpty = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
        boolean mEditMode = false;
        boolean mSearchMode = false;
        boolean mShowToolbar = false;
        boolean mShowScannerButton = false;
        boolean mShowBarcodeEdit = false;
        // The badge state is reset on each load, so it reflects only the current row.
        listInfoBadgeState = View.GONE;
        // The Scanner column turns on the toolbar, the scanner button and the barcode box
        // together. ScannerBarcode and ScannerButton then override single parts. For example,
        // Scanner=1 and ScannerButton=0 show the toolbar and box but hide the button.
        int scannerIndex = cursor.getColumnIndex("Scanner");
        if (scannerIndex > mIntegerEmpty) {
            mShowBarcodeEdit = cursor.getInt(scannerIndex) == 1;
            mShowScannerButton = cursor.getInt(scannerIndex) == 1;
            mShowToolbar = cursor.getInt(scannerIndex) == 1;
        }
        int barcodeIndex = cursor.getColumnIndex("ScannerBarcode");
        if (barcodeIndex > mIntegerEmpty) {
            mShowBarcodeEdit = cursor.getInt(barcodeIndex) == 1;
        }
        int scannerButtonIndex = cursor.getColumnIndex("ScannerButton");
        if (scannerButtonIndex > mIntegerEmpty) {
            mShowScannerButton = cursor.getInt(scannerButtonIndex) == 1;
        }

        // The JSON here is bound to the hidden listItem view. A parse error is logged and the
        // other columns are still applied.
        int recyclerViewItemIndex = cursor.getColumnIndex("ListItem");
        if (recyclerViewItemIndex > mIntegerEmpty) {
            String recyclerViewItemString = cursor.getString(recyclerViewItemIndex);
            try {
                TextView recyclerViewItemTextView = view.findViewById(R.id.listItem);
                JSONObject recyclerViewItem = new JSONObject(recyclerViewItemString);
                BindUtils.bind(mContext, recyclerViewItemTextView, view, recyclerViewItem);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The JSON here is bound to the navigation button; a parse error only skips this step.
        int navigationIndex = cursor.getColumnIndex("Navigation");
        if (navigationIndex > mIntegerEmpty) {
            String navigationString = cursor.getString(navigationIndex);
            try {
                Button navigationButton = view.findViewById(R.id.navigation);
                JSONObject navigationItem = new JSONObject(navigationString);
                BindUtils.bind(mContext, navigationButton, view, navigationItem);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The JSON here is bound to the empty-list label, replacing the dictionary text set in
        // onCreateView.
        int emptyTextIndex = cursor.getColumnIndex("EmptyText");
        if (emptyTextIndex > mIntegerEmpty) {
            String emptyString = cursor.getString(emptyTextIndex);
            try {
                TextView emptyTextView = view.findViewById(R.id.listEmptyData);
                JSONObject emptyTextItem = new JSONObject(emptyString);
                BindUtils.bind(mContext, emptyTextView, view, emptyTextItem);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        int navigationIndicator = cursor.getColumnIndex("NavigationIndicator");
        if (navigationIndicator > mIntegerEmpty) {
            try {
                ImageView navigationIndicatorImageView = view.findViewById(R.id.navigationIndicator);
                // A null value hides the indicator; any other value is used directly as a View
                // visibility constant.
                int visibility = cursor.isNull(navigationIndicator)? View.GONE:cursor.getInt(navigationIndicator);
                navigationIndicatorImageView.setVisibility(visibility);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        int navigationIndicatorText = cursor.getColumnIndex("NavigationIndicatorText");
        if (navigationIndicatorText > mIntegerEmpty) {
            try {
                TextView navigationIndicatorTextView = view.findViewById(R.id.navigationIndicatorText);
                String text = cursor.isNull(navigationIndicatorText)? "":cursor.getString(navigationIndicatorText);
                // The text view is shown only when the text is not empty; a null value counts as
                // empty.
                navigationIndicatorTextView.setVisibility("".equalsIgnoreCase(text)? View.GONE:View.VISIBLE);
                navigationIndicatorTextView.setText(text);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Virtual Keyboard
        int inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        // ScannerKeyboard holds an InputType value for the barcode box. Without it, suggestions
        // are turned off.
        int keyboardIndex = cursor.getColumnIndex("ScannerKeyboard");
        if(keyboardIndex > mIntegerEmpty)
            inputType = cursor.getInt(keyboardIndex);

        // Previous Tab
        int previousTabIndex = cursor.getColumnIndex("PreviousTab");
        // When the host finds a fragment for the PreviousTab name, it becomes the back fragment,
        // replacing the one set in onCreateView.
        if(previousTabIndex > mIntegerEmpty) {
            String previousTabName = cursor.getString(previousTabIndex);
            Fragment previousTabFragment = ((BackStackNavigator) mContext).getFragment("",previousTabName);
            if(previousTabFragment != null) {
                ((BackStackNavigator) mContext).setBackFragment(previousTabFragment);
            }
        }

        // A ButtonArray that is not null and not empty replaces the generated buttons; a parse
        // error leaves the previous buttons in place.
        int buttonArrayIndex = DatabaseHelper.getColumnIndex(cursor, "ButtonArray");
        if(buttonArrayIndex > mIntegerEmpty) {
            if(!cursor.isNull(buttonArrayIndex)) {
                String buttonArrayString = cursor.getString(buttonArrayIndex);
                if(buttonArrayString != null && !"".equalsIgnoreCase(buttonArrayString)) {
                    try {
                        bindButtonArray(view, new JSONArray(buttonArrayString));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // After binding, the badge's visibility is remembered so closing the search can restore
        // it.
        int infoBadgeIndex = DatabaseHelper.getColumnIndex(cursor, "InfoBadge");
        if(infoBadgeIndex > mIntegerEmpty) {
            if(!cursor.isNull(infoBadgeIndex)) {
                String infoBadgeString = cursor.getString(infoBadgeIndex);
                if (infoBadgeString != null && !"".equalsIgnoreCase(infoBadgeString)) {
                    try {
                        JSONObject infoBadge = new JSONObject(cursor.getString(infoBadgeIndex));
                        FancyButton fancyButton = (FancyButton) view.findViewById(R.id.listInfoBadge);
                        BindUtils.bind(mContext, fancyButton, view, infoBadge);
                        listInfoBadgeState = fancyButton.getVisibility();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Reads flags from the Configuration JSON. Each flag accepts the string "true" in any
        // case, the Integer 1 or a Boolean. Any other type leaves the flag unchanged.
        int configurationIndex = cursor.getColumnIndex("Configuration");
        JSONArray popupMenuData = null;
        if (configurationIndex > mIntegerEmpty) {
            String configurationData = cursor.getString(configurationIndex);
            try {
                JSONObject configuration = new JSONObject(configurationData);
                if(JSONUtils.has(configuration,"ItemClick")) {
                    Object value = JSONUtils.get(configuration,"ItemClick");
                    if(value instanceof String)
                        mItemClick = "true".equalsIgnoreCase(String.valueOf(value));
                    if(value instanceof Integer)
                        mItemClick = (Integer) value == 1;
                    if(value instanceof Boolean)
                        mItemClick = (Boolean) value;
                }
                if(JSONUtils.has(configuration,"EditMode")) {
                    Object value = JSONUtils.get(configuration,"EditMode");
                    if(value instanceof String)
                        mEditMode = "true".equalsIgnoreCase(String.valueOf(value));
                    if(value instanceof Integer)
                        mEditMode = (Integer) value == 1;
                    if(value instanceof Boolean)
                        mEditMode = (Boolean) value;
                }
                if(JSONUtils.has(configuration,"SearchMode")) {
                    Object value = JSONUtils.get(configuration,"SearchMode");
                    if(value instanceof String)
                        mSearchMode = "true".equalsIgnoreCase(String.valueOf(value));
                    if(value instanceof Integer)
                        mSearchMode = (Integer) value == 1;
                    if(value instanceof Boolean)
                        mSearchMode = (Boolean) value;
                }
                // Configuration's Scanner flag controls only the toolbar and overrides the Scanner
                // column for it; the box and the button keep their column values.
                if(JSONUtils.has(configuration,"Scanner")) {
                    Object value = JSONUtils.get(configuration,"Scanner");
                    if(value instanceof String)
                        mShowToolbar = "true".equalsIgnoreCase(String.valueOf(value));
                    if(value instanceof Integer)
                        mShowToolbar = (Integer) value == 1;
                    if(value instanceof Boolean)
                        mShowToolbar = (Boolean) value;
                }
                // ScannerEditMode is read only while EditMode has not already enabled edit mode.
                if(JSONUtils.has(configuration,"ScannerEditMode") && !mEditMode) {
                    Object value = JSONUtils.get(configuration,"ScannerEditMode");
                    if(value instanceof String)
                        mEditMode = "true".equalsIgnoreCase(String.valueOf(value));
                    if(value instanceof Integer)
                        mEditMode = (Integer) value == 1;
                    if(value instanceof Boolean)
                        mEditMode = (Boolean) value;
                }
                if(JSONUtils.has(configuration,"ScannerButton")) {
                    Object value = JSONUtils.get(configuration,"ScannerButton");
                    if(value instanceof String)
                        mShowScannerButton = "true".equalsIgnoreCase(String.valueOf(value));
                    if(value instanceof Integer)
                        mShowScannerButton = (Integer) value == 1;
                    if(value instanceof Boolean)
                        mShowScannerButton = (Boolean) value;
                }
                if(JSONUtils.has(configuration,"ScannerButtonEditMode")) {
                    Object value = JSONUtils.get(configuration,"ScannerButtonEditMode");
                    boolean mScannerButtonEditModeValue = false;
                    if(value instanceof String)
                        mScannerButtonEditModeValue = "true".equalsIgnoreCase(String.valueOf(value));
                    if(value instanceof Integer)
                        mScannerButtonEditModeValue = (Integer) value == 1;
                    if(value instanceof Boolean)
                        mScannerButtonEditModeValue = (Boolean) value;
                    // Stored as a View visibility rather than a boolean.
                    mScannerButtonEditMode = mScannerButtonEditModeValue ? View.VISIBLE : View.GONE;
                }

                // NextTab and NextTabTag stay in the fields across reloads when a later row leaves
                // them out.
                if(JSONUtils.has(configuration,"NextTab")) {
                    mNextTab = (String) JSONUtils.get(configuration,"NextTab");
                }
                if(JSONUtils.has(configuration,"NextTabTag")) {
                    mNextTabTag = (Integer) JSONUtils.get(configuration,"NextTabTag");
                }
                // PopupMenuItem must be a JSON array; any other type fails the cast and is logged.
                if(JSONUtils.has(configuration,"PopupMenuItem")) {
                    Object value = JSONUtils.get(configuration,"PopupMenuItem");
                    popupMenuData = (JSONArray) value;
                }
            } catch(Exception e) {
                Log.e("fragmentConfiguration", this.toString() + " > " + e.toString());
                e.printStackTrace();
            }
        }
        Toolbar toolbar = view.findViewById(R.id.listToolbar);
        toolbar.setVisibility(mShowToolbar ? View.VISIBLE : View.GONE);

        Button mScannerButton = (Button) view.findViewById(R.id.listScanner);
        mScannerButton.setVisibility(mShowScannerButton ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.listScannerDivider).setVisibility(mShowScannerButton ? View.VISIBLE : View.GONE);

        EditText barcodeTextBox = (EditText) view.findViewById(R.id.listBarcodeEdit);
        // The box's tag is reset to INTEGER_EMPTY on each load.
        barcodeTextBox.setTag(mIntegerEmpty);
        barcodeTextBox.setInputType(inputType);
        barcodeTextBox.setVisibility(mShowBarcodeEdit ? View.VISIBLE : View.GONE);
        // Focus moves to the box whenever it is shown, so text entry goes there.
        if(mShowBarcodeEdit)
            barcodeTextBox.requestFocus();

        // Prepare Menu
        for (int i = toolbar.getMenu().size() - 1; i >= 0; i--) {
            if (toolbar.getMenu().getItem(i).getItemId() != R.id.app_bar_search) {
                toolbar.getMenu().removeItem(i);
            }
        }

        for (int i = toolbar.getMenu().size() - 1; i >= 0; i--) {
            if (toolbar.getMenu().getItem(i).getItemId() != R.id.app_bar_search) {
                toolbar.getMenu().removeItem(toolbar.getMenu().getItem(i).getItemId());
            }
        }

        // In edit mode with popup data, the posted builder stores that data and adds the edit
        // button. Otherwise the database toolbar menu is loaded. Edit mode without popup data adds
        // neither.
        if(mEditMode) {
            if(popupMenuData != null) {
                if(popupMenuData.length() > 0) {
                    JSONArray finalPopupMenuData = popupMenuData;
                    boolean finalMSearchMode2 = mSearchMode;
                    view.post(() -> prepareToolbarMenu(finalPopupMenuData, view, toolbar, true, finalMSearchMode2));
                }
            }
        } else {
            view.post(this::prepareToolbarMenu);
        }

        boolean finalMSearchMode1 = mSearchMode;
        // Posted last, and posts run in order on the main thread, so the search item's visibility
        // is set after the other menu work.
        view.post(() -> prepareToolbarMenu(null, view, toolbar, false, finalMSearchMode1));
    }

    /**
     * Builds the overflow menu from the TOOLBAR_MENU configuration command. The Item arrays from
     * every row are joined into one list before the entries are added. Returns early when there is
     * no command.
     */
    private void prepareToolbarMenu() {
        try {
            Toolbar toolbar = getView().findViewById(R.id.listToolbar);
            int mLanguage = ((DataProvider) mContext).getCurrentLanguage();
            DictionaryTextProvider dictionaryTextProvider = new DictionaryTextProvider(mContext);
            int mMenuType = mContext.getResources().getInteger(R.integer.TOOLBAR_MENU_CONFIGURATION_TYPE);
            JSONArray menu = new JSONArray();
            SQLiteDatabase writableDatabase = DatabaseHelper.self(mContext).getWritableDatabase();
            String menuConfigurationCommand = DatabaseHelper.self(mContext).configurationCommand(mContext, mMenuType);
            if(menuConfigurationCommand == null || "".equalsIgnoreCase(menuConfigurationCommand))
                return;
            JSONObject data = ((DataProvider) mContext).getData();
            try (Cursor cursor = DatabaseHelper.self(mContext).simpleOpen(mContext, menuConfigurationCommand, writableDatabase, data)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int mIntegerEmpty = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
                    while (!cursor.isAfterLast()) {
                        int menuIndex = cursor.getColumnIndex("Item");
                        if (menuIndex > mIntegerEmpty) {
                            JSONArray item = new JSONArray(cursor.getString(menuIndex));
                            for (int i = 0; i < item.length(); i++) {
                                menu.put(item.getJSONObject(i));
                            }
                        }
                        cursor.moveToNext();
                    }
                }
            }
            for (int i = 0; i < menu.length(); i++) {
                JSONObject item = menu.getJSONObject(i);
                // Each entry needs integer dictionary and text keys for its caption. A click
                // passes the whole entry to DataUtils.dialogItemClick.
                int dictionaryId = (int) JSONUtils.get(item,"dictionary");
                int textId = (int) JSONUtils.get(item,"text");
                CharSequence menuText = dictionaryTextProvider.text(dictionaryId, mLanguage, textId, null);
                MenuItem menuItem = toolbar.getMenu().add(menuText);
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                menuItem.setOnMenuItemClickListener(mi -> {
                    DataUtils.dialogItemClick(mContext,getView(),item);
                    return true;
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the generated buttons at the bottom of listLayout with new ones built from the
     * array, stacked upward. For three entries, button 0 sits above listInfoBadge, button 1 above
     * button 0, and button 2 above button 1.
     */
    private void bindButtonArray(View view, JSONArray buttonConfiguration) {
        try {
            ConstraintLayout layout = view.findViewById(R.id.listLayout);
            // Only buttons marked with the list_button_array tag set to true are removed, so
            // buttons from the layout file stay.
            for (int i=layout.getChildCount()-1; i>=0; i--) {
                View child = layout.getChildAt(i);
                if(child instanceof Button) {
                    Object tag = child.getTag(R.id.list_button_array);
                    if(tag != null) {
                        if(tag instanceof Boolean) {
                            if((Boolean) tag)
                                layout.removeView(child);
                        }
                    }
                }
            }

            Button previousButton = null;
            for(int i=0;i<buttonConfiguration.length(); i++) {
                JSONObject item = buttonConfiguration.getJSONObject(i);
                ConstraintLayout.LayoutParams cp = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
                cp.leftMargin = BindUtils.dpToPx(mContext, 16);
                cp.rightMargin = BindUtils.dpToPx(mContext, 16);
                cp.topMargin = BindUtils.dpToPx(mContext, 8);
                // The first button gets a 16 dp bottom gap to the badge; the others touch the
                // button below and have an 8 dp top margin.
                cp.bottomMargin = i != 0 ? 0 : BindUtils.dpToPx(mContext, 16);
                // previousButton is read only from the second pass on, after the first pass has
                // set it.
                cp.bottomToTop = i == 0 ? R.id.listInfoBadge : previousButton.getId();
                Button button = new Button(mContext);
                previousButton = button;
                // A generated id lets the next button anchor to this one.
                button.setId(ViewCompat.generateViewId());
                button.setTag(R.id.list_button_array,true);
                button.setLayoutParams(cp);
                BindUtils.bind(mContext,button,view,item);
                button.setOnClickListener(this::onButtonClick);
                layout.addView(button);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The view's plain tag is cast to Integer and passed to DataUtils.buttonClick; a tag of any
     * other type fails the cast.
     */
    private void onButtonClick(View view) {
        DataUtils.buttonClick(mContext, view,(Integer) view.getTag());
    }

    /**
     * Shows or hides the item checkboxes and unchecks every item. The new visibility of the last
     * item decides the menu. Visible checkboxes add the popup entries; hidden ones reset the menu
     * and add the edit button again. An empty list keeps GONE and takes the reset path. Returns
     * true so the menu click counts as handled.
     */
    private boolean editMode(View view, boolean searchVisible) {
        int visibility = View.GONE;
        ListRecyclerViewAdapter listRecyclerViewAdapter = ((ListRecyclerViewAdapter) mListRecyclerView.getAdapter());
        if(listRecyclerViewAdapter != null) {
            List<ListDataModel> mValues = listRecyclerViewAdapter.mValues;
            for(int i=0; i<mValues.size();i++) {
                int checkboxState = mValues.get(i).getCheckboxState();
                // Each item's checkbox visibility is inverted on its own: VISIBLE becomes GONE and
                // anything else becomes VISIBLE.
                visibility = (checkboxState == View.VISIBLE) ? View.GONE : View.VISIBLE;
                mValues.get(i).setCheckboxState(visibility);
                mValues.get(i).setChecked(false);
            }
            listRecyclerViewAdapter.notifyDataSetChanged();
        }
        Toolbar toolbar = view.findViewById(R.id.listToolbar);
        if(visibility == View.GONE) {
            for (int i = toolbar.getMenu().size() - 1; i >= 0; i--) {
                if (toolbar.getMenu().getItem(i).getItemId() != R.id.app_bar_search) {
                    toolbar.getMenu().removeItem(toolbar.getMenu().getItem(i).getItemId());
                }
            }
            prepareToolbarMenu(null, view, toolbar,true,searchVisible);
        } else {
            prepareToolbarMenu(toolbar);
        }
        return true;
    }

    /**
     * Adds the popup entries that the five-argument builder stored in the toolbar tag; each click
     * goes to editModeItemClick. If no data was stored, the loop cannot run and the caught
     * exception leaves the menu unchanged.
     */
    private void prepareToolbarMenu(Toolbar toolbar) {
        try {
            int mLanguage = ((DataProvider) mContext).getCurrentLanguage();
            DictionaryTextProvider dictionaryTextProvider = new DictionaryTextProvider(mContext);
            JSONArray popupMenuArray = (JSONArray) toolbar.getTag(R.id.list_menu_tag);
            for (int i=0; i<popupMenuArray.length(); i++) {
                JSONObject item = popupMenuArray.getJSONObject(i);
                int dictionaryId = (int) JSONUtils.get(item,"dictionary");
                int textId = (int) JSONUtils.get(item,"text");
                CharSequence menuText = dictionaryTextProvider.text(dictionaryId, mLanguage, textId, null);
                MenuItem menuItem = toolbar.getMenu().add(menuText);
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                menuItem.setOnMenuItemClickListener(mi -> editModeItemClick(item));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes one TemporaryTable row per checked item, then runs the chosen popup action. Returns
     * true when it finished, even with no adapter, and false when an exception was caught.
     */
    private boolean editModeItemClick(JSONObject item) {
        try {
            SQLiteDatabase database = DatabaseHelper.self(mContext).getWritableDatabase();
            // The table is emptied first, so it holds only the current selection when the action
            // runs.
            database.execSQL("delete from \"TemporaryTable\" ");
            int detail1 = ((DataProvider) mContext).getDetail1();
            int detail2 = ((DataProvider) mContext).getDetail2();
            int detail3 = ((DataProvider) mContext).getDetail3();
            int detail4 = ((DataProvider) mContext).getDetail4();
            int detail5 = ((DataProvider) mContext).getDetail5();
            int detail6 = ((DataProvider) mContext).getDetail6();
            int mIntegerEmpty = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
            String commandInsert = mContext.getResources().getString(R.string.INSERT_TEMPORARY_TABLE);
            SQLiteStatement sqLiteStatement = database.compileStatement(commandInsert);
            ListRecyclerViewAdapter listRecyclerViewAdapter = ((ListRecyclerViewAdapter) mListRecyclerView.getAdapter());
            if (listRecyclerViewAdapter != null) {
                List<ListDataModel> mValues = listRecyclerViewAdapter.mValues;
                for (int i = 0; i < mValues.size(); i++) {
                    if (mValues.get(i).getChecked()) {
                        mValues.get(i).setChecked(false);
                        // Only the level that matches this fragment is replaced by the item's tag;
                        // the other levels keep the host's values. For example, on DetailTab2 with
                        // detail1 = 12 and items 40 and 41 checked, the rows are (12, 40, …) and
                        // (12, 41, …).
                        if (getFragmentDetail().equalsIgnoreCase("DetailTab1")) detail1 = mValues.get(i).getTag();
                        if (getFragmentDetail().equalsIgnoreCase("DetailTab2")) detail2 = mValues.get(i).getTag();
                        if (getFragmentDetail().equalsIgnoreCase("DetailTab3")) detail3 = mValues.get(i).getTag();
                        if (getFragmentDetail().equalsIgnoreCase("DetailTab4")) detail4 = mValues.get(i).getTag();
                        if (getFragmentDetail().equalsIgnoreCase("DetailTab5")) detail5 = mValues.get(i).getTag();
                        if (getFragmentDetail().equalsIgnoreCase("DetailTab6")) detail6 = mValues.get(i).getTag();
                        // Bindings are cleared before each row, so no value from the previous row
                        // is left behind.
                        sqLiteStatement.clearBindings();
                        sqLiteStatement.bindLong(1, detail1);
                        sqLiteStatement.bindLong(2, detail2);
                        sqLiteStatement.bindLong(3, detail3);
                        sqLiteStatement.bindLong(4, detail4);
                        sqLiteStatement.bindLong(5, detail5);
                        sqLiteStatement.bindLong(6, detail6);
                        // The seventh parameter is INTEGER_EMPTY for every row.
                        sqLiteStatement.bindLong(7, mIntegerEmpty);
                        sqLiteStatement.execute();
                    }
                }
                // Runs after all rows are inserted, so the action can read the whole selection.
                DataUtils.dialogItemClick(mContext, getView(),item);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Stores the popup data, sets the search item's visibility and optionally adds the icon-only
     * edit button. A null popupMenuData keeps the data stored earlier.
     */
    private void prepareToolbarMenu(JSONArray popupMenuData, final View view, final Toolbar toolbar, final boolean editModeButton, final boolean searchVisible) {
        if(popupMenuData != null)
            toolbar.setTag(R.id.list_menu_tag,popupMenuData);
        // Stops at the first search item, since only one is expected.
        for (int i = toolbar.getMenu().size() - 1; i >= 0; i--) {
            if (toolbar.getMenu().getItem(i).getItemId() == R.id.app_bar_search) {
                toolbar.getMenu().getItem(i).setVisible(searchVisible);
                break;
            }
        }
        if(editModeButton) {
            MenuItem menuItemEditMode = toolbar.getMenu().add("");
            menuItemEditMode.setIcon(R.drawable.ic_touch_app);
            menuItemEditMode.setVisible(true);
            menuItemEditMode.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            // The edit button is always shown as an action and toggles edit mode, keeping the
            // search visibility it was created with.
            menuItemEditMode.setOnMenuItemClickListener(mi -> editMode(view,searchVisible));
        }
    }

    /**
     * Builds a new adapter from freshly loaded items and attaches it, replacing the adapter and
     * its search filter.
     */
    private void prepareListData(View view) {
        ArrayList<ListDataModel> itemsData = listRecyclerViewItems(view);
        ListRecyclerViewAdapter listRecyclerViewAdapter = new ListRecyclerViewAdapter(mContext, itemsData, this,mRecyclerViewItem);
        listRecyclerViewAdapter.setHasStableIds(true);
        mListRecyclerView = (RecyclerView) view.findViewById(R.id.listRecyclerView);
        mListRecyclerView.setAdapter(listRecyclerViewAdapter);
    }

    /**
     * Clears the drawer menu and refills it from the navigation configuration. The standard menu
     * entries are added afterwards, even when the query fails. Only the first row is read.
     */
    private void prepareNavigationViewData(View view,Toolbar toolbar) {
        if(view == null)
            view = getView();
        NavigationView navigationView = (NavigationView) view.findViewById(R.id.listNavigationView);
        Menu navigationMenu = navigationView.getMenu();
        navigationMenu.clear();
        JSONObject data = ((DataProvider) mContext).getData();
        try (Cursor cursor = DatabaseHelper.self(mContext).navigationViewConfiguration(mContext, data)) {
            if (cursor.moveToFirst()) {
                int detailIndex = cursor.getColumnIndex("Detail");
                String detailString = cursor.getString(detailIndex);
                JSONObject detail = new JSONObject(detailString);
                // The header toolbar is bound only when one is passed, which happens on the first
                // build from prepareNavigationView.
                if(toolbar != null) {
                    BindUtils.bind(mContext, toolbar, view, detail);
                }
                int itemsIndex = cursor.getColumnIndex("Items");
                String itemsString = cursor.getString(itemsIndex);
                JSONArray items = new JSONArray(itemsString);

                BindUtils.bind(mContext, navigationMenu,this::onClick, items);
            }
        } catch (Exception e) {
            Log.e("prepareNavigationView", this.toString() + " > " + e.toString());
            e.printStackTrace();
        }
        BindUtils.bindStandardMenu(mContext,navigationMenu,this::onClick);
    }

    /**
     * Inflates the drawer header and fills the drawer. Each call adds another header, so it is
     * called once from onCreateView.
     */
    private void prepareNavigationView(View view) {
        if(view == null)
            view = getView();
        if(view == null)
            return;
        try {
            NavigationView navigationView = (NavigationView) view.findViewById(R.id.listNavigationView);
            navigationView.setItemIconTintList(null);
            View headerView = navigationView.inflateHeaderView(R.layout.navigation_header);
            Toolbar toolbar = (Toolbar) headerView.findViewById(R.id.navigationToolbar);
            // The activity title is set before binding, and set again below if binding left it
            // empty.
            toolbar.setTitle(getActivity().getTitle());

            prepareNavigationViewData(view,toolbar);

            if(toolbar.getTitle().toString().isEmpty())
                toolbar.setTitle(getActivity().getTitle());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getFragmentDetail() {
        return FRAGMENT_DETAIL;
    }

    /**
     * Returns true only when the drawer was open and a close was requested; otherwise it returns
     * false.
     */
    @Override
    public boolean closeDrawerLayout() {
        DrawerLayout drawerLayout = (DrawerLayout) getView().findViewById(R.id.listDrawerLayout);
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return true;
        }
        return false;
    }

    /**
     * Replaces listChip in data with the current chips, for example [{"tag":3,"checked":true}].
     * Without a view, data is returned unchanged.
     */
    @Override
    public JSONObject fragmentData(JSONObject data) {
        View view = getView();
        if(view != null) {
            ChipGroup chipGroup = view.findViewById(R.id.chipGroup);
            data.remove("listChip");
            JSONArray chipState = new JSONArray();
            try {
                for (int i=0; i<chipGroup.getChildCount(); i++) {
                    if(chipGroup.getChildAt(i) instanceof Chip) {
                        Chip chip = (Chip) chipGroup.getChildAt(i);
                        JSONObject chipData = new JSONObject();
                        chipData.put("tag",chip.getTag(R.id.chip_tag));
                        chipData.put("checked",chip.isChecked());
                        chipState.put(chipData);
                    }
                }
                data.put("listChip",chipState);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * Handles only drawer menu items. The drawer close is requested first, and after
     * CLICK_SLEEP_TIME the active tab is recorded and the menu action runs.
     */
    @Override
    public void onClick( final Object source, final JSONObject configuration) {
        try {
            if(source instanceof MenuItem) {
                ((DrawerLayout) getView().findViewById(R.id.listDrawerLayout)).closeDrawer(GravityCompat.START);
                new Handler().postDelayed(() -> {
                    ((DataProvider) mContext).setMultiviewClickActiveTab(FRAGMENT_DETAIL);
                    DataUtils.menuItemClick(mContext,getView(), configuration);
                },getResources().getInteger(R.integer.CLICK_SLEEP_TIME));
            }
        } catch (Exception e) {
            mLastError = e.toString();
            Log.e("onClick", this.toString() + " > " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Opens a URI or navigates to the next tab for the clicked item, and records the item's tag in
     * the matching host detail level. Clicks are ignored unless ItemClick is enabled.
     */
    @Override
    public void onItemClick(ListDataModel listDataModel) {
        if(!mItemClick)
            return;
        // A visible checkbox means edit mode, where a click does not navigate.
        if(listDataModel.getCheckboxState() == View.VISIBLE)
            return;

        // An item with a URI only launches that URI; no tab navigation follows.
        if(!"".equalsIgnoreCase(listDataModel.getUri())) {
            DataUtils.launchUri(mContext,listDataModel.getUri());
            return;
        }

        int mIntegerEmpty = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
        ((DataProvider) mContext).setClickActiveTab(FRAGMENT_DETAIL);
        JSONObject data = new JSONObject();
        try {

            // The list-wide NextTabTag goes in first; the item's own value below overrides it when
            // it is set.
            if(mNextTabTag != mIntegerEmpty)
                data.put("NextTabTag", mNextTabTag);

            if(!(listDataModel.getDetailConfiguration() == null)) {
                if (!listDataModel.getDetailConfiguration().isEmpty())
                    data.put("DetailConfiguration", listDataModel.getDetailConfiguration());
            }
            if(!(listDataModel.getNextTab() == null)) {
                if (!listDataModel.getNextTab().isEmpty())
                    data.put("NextTab",listDataModel.getNextTab());
            }

            if(listDataModel.getNextTabTag() != mIntegerEmpty)
                data.put("NextTabTag",listDataModel.getNextTabTag());

            if(listDataModel.getPostRequest() != mIntegerEmpty)
                data.put("PostRequest",listDataModel.getPostRequest());

            if(!"".equals(listDataModel.getNextTabRecyclerViewItem()))
                data.put("RecyclerViewItem",listDataModel.getNextTabRecyclerViewItem());

            // Target order: the list's NextTab, then the item's NextTab, else DetailTab2. For
            // example, with both empty, tag 12 is stored as detail1 and DetailTab2 opens with
            // DetailTarget "DetailTab2". With the item's NextTab, DetailTarget is not added.
            if(FRAGMENT_DETAIL.equalsIgnoreCase("DetailTab1")) {
                ((DataProvider) mContext).setDetail1(listDataModel.getTag());
                if(!mNextTab.isEmpty()) {
                    data.put("DetailTarget", mNextTab);
                    ((FragmentNavigator) mContext).replaceFragment(mNextTab, data);
                } else if(listDataModel.getNextTab() != null && !listDataModel.getNextTab().isEmpty()) {
                    ((FragmentNavigator) mContext).replaceFragment(listDataModel.getNextTab(), data);
                } else  {
                    data.put("DetailTarget","DetailTab2");
                    ((FragmentNavigator) mContext).replaceFragment("DetailTab2", data);
                }
            }
            // Same order as level one, with DetailTab3 as the fallback.
            if(FRAGMENT_DETAIL.equalsIgnoreCase("DetailTab2")) {
                ((DataProvider) mContext).setDetail2(listDataModel.getTag());
                if(!mNextTab.isEmpty()) {
                    data.put("DetailTarget",mNextTab);
                    ((FragmentNavigator) mContext).replaceFragment(mNextTab, data);
                } else if(listDataModel.getNextTab() != null && !listDataModel.getNextTab().isEmpty()) {
                    ((FragmentNavigator) mContext).replaceFragment(listDataModel.getNextTab(), data);
                } else {
                    data.put("DetailTarget","DetailTab3");
                    ((FragmentNavigator) mContext).replaceFragment("DetailTab3", data);
                }
            }
            // Same order, with DetailTab4 as the fallback.
            if(FRAGMENT_DETAIL.equalsIgnoreCase("DetailTab3")) {
                ((DataProvider) mContext).setDetail3(listDataModel.getTag());
                if (!mNextTab.isEmpty()) {
                    data.put("DetailTarget",mNextTab);
                    ((FragmentNavigator) mContext).replaceFragment(mNextTab, data);
                } else if(listDataModel.getNextTab() != null && !listDataModel.getNextTab().isEmpty()) {
                    ((FragmentNavigator) mContext).replaceFragment(listDataModel.getNextTab(), data);
                } else {
                    data.put("DetailTarget","DetailTab4");
                    ((FragmentNavigator) mContext).replaceFragment("DetailTab4", data);
                }
            }
            // The last level has no fallback: with no NextTab anywhere, only the tag is stored.
            if(FRAGMENT_DETAIL.equalsIgnoreCase("DetailTab4")) {
                ((DataProvider) mContext).setDetail4(listDataModel.getTag());
                if (!mNextTab.isEmpty()) {
                    data.put("DetailTarget",mNextTab);
                    ((FragmentNavigator) mContext).replaceFragment(mNextTab, data);
                } else if(!(listDataModel.getNextTab() == null)) {
                    if (!listDataModel.getNextTab().isEmpty())
                        ((FragmentNavigator) mContext).replaceFragment(listDataModel.getNextTab(), data);
                }
            }
            // For the inventory list, NextTabTag also becomes MobileRequestType, which the next
            // list reads as its command id.
            if(FRAGMENT_DETAIL.equalsIgnoreCase("InventoryList")) {
                ((DataProvider) mContext).setInventory(listDataModel.getTag());
                if (!mNextTab.isEmpty()) {
                    data.put("DetailTarget",mNextTab);
                    if(mNextTabTag != mIntegerEmpty)
                        data.put("MobileRequestType", mNextTabTag);
                    ((FragmentNavigator) mContext).replaceFragment(mNextTab, data);
                } else if(!(listDataModel.getNextTab() == null)) {
                    if (!listDataModel.getNextTab().isEmpty()) {
                        data.put("DetailTarget", listDataModel.getNextTab());
                        if (listDataModel.getNextTabTag() != mIntegerEmpty)
                            data.put("MobileRequestType", listDataModel.getNextTabTag());
                        ((FragmentNavigator) mContext).replaceFragment(listDataModel.getNextTab(), data);
                    }
                }
            }
            // No fallback: without a NextTab, only the position is stored.
            if(FRAGMENT_DETAIL.equalsIgnoreCase("InventoryPositionList")) {
                ((DataProvider) mContext).setInventoryPosition(listDataModel.getTag());
                if (!mNextTab.isEmpty()) {
                    data.put("DetailTarget",mNextTab);
                    ((FragmentNavigator) mContext).replaceFragment(mNextTab, data);
                } else if(!(listDataModel.getNextTab() == null)) {
                    if (!listDataModel.getNextTab().isEmpty())
                        ((FragmentNavigator) mContext).replaceFragment(listDataModel.getNextTab(), data);
                }
            }
            // DetailTab6 goes to ReportTab, passing the item's detail configuration as Detail.
            if(FRAGMENT_DETAIL.equalsIgnoreCase("DetailTab6")) {
                ((DataProvider) mContext).setDetail6(listDataModel.getTag());
                data.put("DetailTarget","ReportTab");
                data.put("Detail",listDataModel.getDetailConfiguration());
                ((FragmentNavigator) mContext).replaceFragment("ReportTab", data);
            }
            // The item's NextTab comes before the list's here. Before moving on, the current
            // request and back fragment are saved and this fragment becomes the back fragment, so
            // activateBackFragment() can restore the list. getNextTab() must not be null on this
            // path.
            if(FRAGMENT_DETAIL.equalsIgnoreCase("DynamicList")) {
                data.put("MobileRequestType",listDataModel.getNextTabTag());
                data.put("DetailConfiguration",listDataModel.getDetailConfiguration());
                data.put("DetailRequest",listDataModel.getTag());
                ((DataProvider) mContext).setDynamicItem(listDataModel.getTag());
                if(!listDataModel.getNextTab().isEmpty()) {
                    mBackRequestFragment = mBackFragment;
                    mBackFragment = this;
                    mBackRequest = mRequest;
                    data.put("DetailTarget",listDataModel.getNextTab());
                    ((BackStackNavigator) mContext).setBackFragment(mBackFragment);
                    ((FragmentNavigator) mContext).replaceFragment(listDataModel.getNextTab(), data);
                }
                else if(!mNextTab.isEmpty()) {
                    mBackRequestFragment = mBackFragment;
                    mBackFragment = this;
                    mBackRequest = mRequest;
                    data.put("DetailTarget",mNextTab);
                    ((BackStackNavigator) mContext).setBackFragment(mBackFragment);
                    ((FragmentNavigator) mContext).replaceFragment(mNextTab, data);
                }
            }
        } catch (Exception e) {
            Log.e("onItemClick", this.toString() + " > " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * In edit mode, long clicks are consumed without opening the action sheet.
     */
    @Override
    public boolean onLongClick(ListDataModel listDataModel) {
        if(listDataModel.getCheckboxState() == View.VISIBLE)
            return true;
        // Action sheet
        return prepareActionSheet(listDataModel);
    }

    /**
     * Refills mDialogDataModelList from the popup configuration and returns the sheet title. The
     * title defaults to the activity title, and each row's Title replaces it, so the last row
     * wins. Items from every row are appended in order.
     */
    private CharSequence actionSheetData() {
        CharSequence title = getActivity().getTitle();
        mDialogDataModelList.clear();
        Fragment currentFragment = ((BackStackNavigator) mContext).getCurrentFragment();
        ((DataProvider) mContext).setPopupActiveTab(((FragmentTag) currentFragment).getFragmentDetail());
        try {
            int mPopupConfiguration = mContext.getResources().getInteger(R.integer.POPUP_CONFIGURATION);
            int mPopupConfigurationType = mContext.getResources().getInteger(R.integer.POPUP_CONFIGURATION_TYPE);
            int mIntegerEmpty = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
            String commandSelect = DatabaseHelper.self(mContext).configurationCommand(mContext, mPopupConfiguration, mPopupConfigurationType);
            JSONObject data = ((DataProvider) mContext).getData();
            SQLiteDatabase writableDatabase = DatabaseHelper.self(mContext).getWritableDatabase();
            try (Cursor cursor = DatabaseHelper.self(mContext).simpleOpen(mContext, commandSelect, writableDatabase, data)) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        int titleIndex = cursor.getColumnIndex("Title");
                        // Columns are tested against INTEGER_EMPTY with != here, unlike the > test
                        // used in fragmentConfiguration.
                        if (titleIndex != mIntegerEmpty) {
                            title = cursor.getString(titleIndex);
                        }
                        int itemsIndex = cursor.getColumnIndex("Items");
                        if (itemsIndex != mIntegerEmpty) {
                            String itemsString = cursor.getString(itemsIndex);
                            if (itemsString != null) {
                                JSONArray items = new JSONArray(itemsString);
                                for (int i = 0; i < items.length(); i++) {
                                    JSONObject object = items.getJSONObject(i);
                                    DialogDataModel dialogDataModel = new DialogDataModel(mContext);
                                    dialogDataModel.fromJSONObject(object);
                                    mDialogDataModelList.add(dialogDataModel);
                                }
                            }
                        }
                        cursor.moveToNext();
                    }
                }
            }
        } catch (Exception e) {
            Log.e("actionSheetData", this.toString() + " > " + e.toString());
            e.printStackTrace();
        }
        return title;
    }

    /**
     * Stores the pressed item's tag in the matching host level, then shows the action sheet. It
     * returns true in every case, so the long press always counts as handled.
     */
    private boolean prepareActionSheet(ListDataModel listDataModel) {
        if(FRAGMENT_DETAIL.equalsIgnoreCase("DetailTab1"))
            ((DataProvider) mContext).setDetail1(listDataModel.getTag());
        if(FRAGMENT_DETAIL.equalsIgnoreCase("DetailTab2"))
            ((DataProvider) mContext).setDetail2(listDataModel.getTag());
        if(FRAGMENT_DETAIL.equalsIgnoreCase("DetailTab3"))
            ((DataProvider) mContext).setDetail3(listDataModel.getTag());
        if(FRAGMENT_DETAIL.equalsIgnoreCase("DetailTab4"))
            ((DataProvider) mContext).setDetail4(listDataModel.getTag());
        if(FRAGMENT_DETAIL.equalsIgnoreCase("DynamicList"))
            ((DataProvider) mContext).setDynamicItem(listDataModel.getTag());
        if (FRAGMENT_DETAIL.equalsIgnoreCase("InventoryList"))
            ((DataProvider) mContext).setInventory(listDataModel.getTag());
        if (FRAGMENT_DETAIL.equalsIgnoreCase("InventoryPositionList"))
            ((DataProvider) mContext).setInventoryPosition(listDataModel.getTag());
        CharSequence title = actionSheetData();
        List<CharSequence> dialogItems = new ArrayList<>();
        for (int i = 0; i < mDialogDataModelList.size(); i++) {
            dialogItems.add(mDialogDataModelList.get(i).getTitle());
        }

        // No entries means no dialog; the press still counts as handled.
        if(mDialogDataModelList.size() == 0)
            return true;

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(title);
        // The chosen position indexes mDialogDataModelList in the order actionSheetData filled it.
        builder.setItems(dialogItems.toArray(new CharSequence[0]), (dlg, which) -> dialogItemClick(which));
        builder.show();

        return true;
    }

    /**
     * Runs the chosen entry's action after 100 ms. The list must not be refilled in that time,
     * since the entry is read by position when the delay ends.
     */
    private void dialogItemClick(int which) {
        ListFragment instance = this;
        getView().postDelayed(() -> {
            JSONObject data = mDialogDataModelList.get(which).getData();
            DataUtils.dialogItemClick(instance.mContext, getView(), data);
        },100);
    }

    @Override
    public void onCheckedChanged(boolean isChecked, ListDataModel listDataModel) {
        // Kept on the model so editModeItemClick can find the checked items.
        listDataModel.setChecked(isChecked);
    }

    /**
     * Only items with an icon tag react. The item's tag is stored for the current level, then the
     * icon tag is passed to DataUtils.buttonClick.
     */
    @Override
    public void onMasterIconClick(ListDataModel listDataModel) {
        int mIntegerEmpty = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
        if (listDataModel.getIconTag() != mIntegerEmpty) {
            if (FRAGMENT_DETAIL.equalsIgnoreCase("DetailTab1"))
                ((DataProvider) mContext).setDetail1(listDataModel.getTag());
            if (FRAGMENT_DETAIL.equalsIgnoreCase("DetailTab2"))
                ((DataProvider) mContext).setDetail2(listDataModel.getTag());
            if (FRAGMENT_DETAIL.equalsIgnoreCase("DetailTab3"))
                ((DataProvider) mContext).setDetail3(listDataModel.getTag());
            if (FRAGMENT_DETAIL.equalsIgnoreCase("DetailTab4"))
                ((DataProvider) mContext).setDetail4(listDataModel.getTag());
            if (FRAGMENT_DETAIL.equalsIgnoreCase("DetailTab6"))
                ((DataProvider) mContext).setDetail6(listDataModel.getTag());
            if (FRAGMENT_DETAIL.equalsIgnoreCase("DynamicList"))
                ((DataProvider) mContext).setDynamicItem(listDataModel.getTag());
            DataUtils.buttonClick(mContext, getView(),listDataModel.getIconTag());
        }
    }

    /**
     * Handles ENTER on the barcode box and returns whether the key was consumed. It returns false
     * while mLockRequest is set, for key-up events, other keys or blank text.
     */
    private boolean onBarcodeKey(View view, int i, KeyEvent keyEvent) {
        try {
            if(mLockRequest)
                return false;
            if(keyEvent.getAction() != KeyEvent.ACTION_DOWN)
                return false;
            if(i != KeyEvent.KEYCODE_ENTER)
                return false;
            // Blank text leaves the box unchanged and lets the key pass on.
            if(((EditText)view).getText().toString().trim().isEmpty()) {
                return false;
            }
            // The text is passed without trimming; the scanner receivers trim before they fill the
            // box.
            String barcode = ((EditText) view).getText().toString();
            try {
                // The box is cleared in the finally block, so each barcode is processed once even
                // if barcodeData throws.
                DataUtils.hideSoftKeyboard(mContext,view);
                return barcodeData(barcode, null);
            } finally {
                ((EditText) view).setText("");
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * If the back fragment is a ListFragment, the saved request and back fragment are restored,
     * the dynamic item is cleared and the list reloads in place. Otherwise the back fragment is
     * handed to the host.
     */
    public void activateBackFragment() {
        if(mBackFragment != null && mBackFragment instanceof ListFragment) {
            mRequest = mBackRequest;
            mBackFragment = mBackRequestFragment;

            int mIntegerEmpty = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
            ((DataProvider) mContext).setDynamicItem(mIntegerEmpty);

            refreshFragment(true,null);
        } else
            ((BackStackNavigator) mContext).setBackFragment(mBackFragment);
    }

    @Override
    public String getFragmentTag() {
        // Constant "LIST".
        return FRAGMENT_TAG;
    }

    /* -------- Receivers --------*/

    private class ListBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Bundle bundle = intent.getExtras();
                // Reloads only when the boolean extra keyed by Intent.ACTION_SYNC is true. An
                // intent without extras throws, and the exception is logged.
                boolean refresh = bundle.getBoolean(Intent.ACTION_SYNC);
                if(refresh) {
                    refreshFragment(true,null);
                }
            } catch (Exception e) {
                Log.e("listBroadcastReceiver", this.toString() + " > " + e.toString());
                e.printStackTrace();
            }
        }
    }

    private class ScannerDataWedgeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Reads the scan from the first extra key and, if that is null, from the second.
                String scannedData = intent.getStringExtra("com.symbol.datawedge.data_string");
                if (scannedData == null) {
                    scannedData = intent.getStringExtra("com.motorolasolutions.emdk.datawedge.data_string");
                }
                EditText barcodeTextBox = (EditText) getView().findViewById(R.id.listBarcodeEdit);
                // Scans are used only while the barcode box is visible.
                if (barcodeTextBox.getVisibility() == View.VISIBLE) {
                    // A scan is trimmed before it fills the box. If both keys are missing, the
                    // exception is logged and the scan is dropped.
                    barcodeTextBox.setText(scannedData.trim());
                    // Only a key-down event is sent, which is the only action onBarcodeKey
                    // handles, so each scan is processed once.
                    barcodeTextBox.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER,0));
                }
            } catch (Exception e) {
                Log.e("DataWedgeReceiver", this.toString() + " > " + e.toString());
                e.printStackTrace();
            }
        }
    }

    private class ScannerGenericReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // This action carries the scan as a string in the barcode_string extra.
                String scannedData = intent.getStringExtra("barcode_string");
                EditText barcodeTextBox = (EditText) getView().findViewById(R.id.listBarcodeEdit);
                if (barcodeTextBox.getVisibility() == View.VISIBLE) {
                    barcodeTextBox.setText(scannedData.trim());
                    barcodeTextBox.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER,0));
                }
            } catch (Exception e) {
                Log.e("scannerGenericReceiver", this.toString() + " > " + e.toString());
                e.printStackTrace();
            }
        }
    }

    private class BluebirdReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The scan arrives as bytes and is turned into text with the platform's default
                // charset.
                byte[] scannedData = intent.getExtras().getByteArray("EXTRA_BARCODE_DECODING_DATA");
                EditText barcodeTextBox = (EditText) getView().findViewById(R.id.listBarcodeEdit);
                if (barcodeTextBox.getVisibility() == View.VISIBLE) {
                    barcodeTextBox.setText(new String(scannedData).trim());
                    barcodeTextBox.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER,0));
                }
            } catch (Exception e) {
                Log.e("bluebirdReceiver", this.toString() + " > " + e.toString());
                e.printStackTrace();
            }
        }
    }
}
