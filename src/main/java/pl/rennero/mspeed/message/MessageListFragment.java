/*
 * Shows the messages of one mailbox in a RecyclerView, with a drawer menu and a dialog for picking
 * the mailbox, all built from configuration rows read through DatabaseHelper. onCreateView builds
 * the drawer, then prepareMailBox loads the mailboxes and calls dialogItemClick, which sets
 * mRequest and mRequestType; prepareListData then uses those two fields to query the list rows.
 * Swipe-to-refresh, the mailbox dialog, drawer clicks and a sync broadcast all re-run that query
 * through swipeRefresh. Tapping a row opens a detail fragment, and a long press opens an action
 * sheet read from another configuration.
 */
package pl.rennero.mspeed.message;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.sqlite.database.sqlite.SQLiteDatabase;

import pl.rennero.mspeed.R;
import pl.rennero.mspeed.database.helper.DatabaseHelper;
import pl.rennero.mspeed.interfaces.BackStackNavigator;
import pl.rennero.mspeed.interfaces.DataClickListener;
import pl.rennero.mspeed.interfaces.DataProvider;
import pl.rennero.mspeed.interfaces.FragemntDataProvider;
import pl.rennero.mspeed.interfaces.FragmentNavigator;
import pl.rennero.mspeed.interfaces.FragmentTag;
import pl.rennero.mspeed.json.utils.JSONUtils;
import pl.rennero.mspeed.list.DialogDataModel;
import pl.rennero.mspeed.list.ListDataModel;
import pl.rennero.mspeed.list.ListRecyclerViewAdapter;
import pl.rennero.mspeed.text.DictionaryTextProvider;
import pl.rennero.mspeed.utils.BindUtils;
import pl.rennero.mspeed.utils.DataUtils;

/**
 * MessageListFragment is fragment allows to show the list of mail.
 */
public class MessageListFragment extends Fragment implements FragmentTag, FragemntDataProvider, DataClickListener, ListRecyclerViewAdapter.ItemListener {
    /**
     * Returned by getFragmentTag so the host navigator can identify this fragment.
     */
    public final static String FRAGMENT_TAG = "MESSAGE_LIST";
    /**
     * Set by newInstance, or by onCreate from the host activity; it is cast to DataProvider,
     * BackStackNavigator and FragmentNavigator, so the host must implement all of them.
     */
    private Context mContext = null;
    /**
     * Name of the row layout passed to the adapter; newInstance sets a default and configuration
     * may replace it.
     */
    private String mRecyclerViewItem;
    private String mLastError = "";
    /**
     * Kept so prepareNavigationView can remove the previous header before inflating a new one;
     * without this, each refresh would add another header.
     */
    private View mHeaderLayout = null;
    /**
     * Configuration tag for the list query, paired with mRequestType; both start at 0 and are
     * replaced by dialogItemClick when the selected mailbox carries a Tag.
     */
    private int mRequest = 0;
    private int mRequestType = 0;
    /**
     * Captured on the first onCreateView and restored to the navigator on every later view
     * creation.
     */
    private Fragment mBackFragment = null;
    /**
     * Action sheet entries, rebuilt by actionSheetData on each long press; positions match the
     * dialog's item indexes.
     */
    private List<DialogDataModel> mDialogDataModelList = null;
    /**
     * Mailboxes parsed from the Items array of the mail configuration row; positions match the
     * picker dialog's choices.
     */
    private List<DialogDataModel> mMailbox = null;
    private RecyclerView mListRecyclerView = null;
    /**
     * Registered in onStart and unregistered in onStop, so broadcasts only arrive while the
     * fragment is started.
     */
    private MessageListFragment.messageBroadcastReceiver messageBroadcastReceiver = null;

    public MessageListFragment() {
    }

    /**
     * Stores only the context and the default row layout; the JSON argument is not read here, and
     * configuration must be called separately to apply it.
     */
    public static MessageListFragment newInstance(Fragment mActivity, Context context, JSONObject jsonListConfiguration) {
        MessageListFragment fragment = new MessageListFragment();
        fragment.mContext = context;

        fragment.mRecyclerViewItem = "list_recycler_view_item";

        return fragment;
    }

    /**
     * Must run before onCreateView, because prepareListData passes mRecyclerViewItem to the
     * adapter there; a missing key keeps the default.
     */
    public void configuration(JSONObject jsonListConfiguration) {

        if (JSONUtils.has(jsonListConfiguration, "RecyclerViewItem"))
            mRecyclerViewItem = (String) JSONUtils.get(jsonListConfiguration, "RecyclerViewItem");
    }

    /**
     * The two lists are created here and every loader assumes they are non-null; mContext falls
     * back to the activity when newInstance was not used.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mContext == null)
            mContext = getActivity();
        mMailbox = new ArrayList<>();
        mDialogDataModelList = new ArrayList<>();
    }

    /**
     * Builds the drawer, mailbox header and list in a fixed order, then wires swipe-to-refresh.
     */
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_message_list, container, false);
        ((BackStackNavigator) mContext).setCurrentFragment(this);

        // Before Lollipop there is no view elevation, so a separate shadow view is shown under the
        // toolbar.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
            rootView.findViewById(R.id.messageListToolbarShadow).setVisibility(View.VISIBLE);

        DrawerLayout drawerLayout = rootView.findViewById(R.id.messageListDrawerLayout);
        drawerLayout.setScrimColor(Color.TRANSPARENT);
        Toolbar toolbar = rootView.findViewById(R.id.messageListToolbar);
        // The drawer is looked up again through getView at click time instead of being captured
        // from rootView.
        toolbar.setNavigationOnClickListener(v -> {
            DrawerLayout drawerLayout1 = getView().findViewById(R.id.messageListDrawerLayout);
            drawerLayout1.openDrawer(GravityCompat.START);
        });

        TextView messageListTitle = rootView.findViewById(R.id.messageListTitle);
        // Tapping the title opens the mailbox picker; the clicked view is the title itself.
        messageListTitle.setOnClickListener(v -> mailboxDialog(v));

        int mLanguageId = ((DataProvider) mContext).getCurrentLanguage();
        int mSystemDictionary = mContext.getResources().getInteger(R.integer.SYSTEM_DICTIONARY);
        DictionaryTextProvider dictionaryTextProvider = new DictionaryTextProvider(mContext);

        Button newMessageButton = rootView.findViewById(R.id.newMessageButton);
        // Both labels come from the system dictionary in the provider's current language.
        newMessageButton.setText(dictionaryTextProvider.text(mSystemDictionary, mLanguageId, 47, null));

        TextView messageListEmptyData = rootView.findViewById(R.id.messageListEmptyData);
        messageListEmptyData.setText(dictionaryTextProvider.text(mSystemDictionary, mLanguageId, 46, null));

        // Only the first view creation reads the back fragment from the navigator; later
        // recreations push that same saved value back, and listRecyclerViewItems may then replace
        // it through a PreviousTab column.
        if (mBackFragment == null)
            mBackFragment = ((BackStackNavigator) getActivity()).getBackFragment();

        ((BackStackNavigator) getActivity()).setBackFragment(mBackFragment);

        // The order matters: prepareMailBox selects the mailbox and sets mRequest and
        // mRequestType, which prepareListData reads for its query.
        prepareNavigationView(rootView);
        prepareMailBox(rootView);
        prepareListData(rootView);

        final SwipeRefreshLayout swipeRefreshMessageListLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshMessageListLayout);
        swipeRefreshMessageListLayout.setColorSchemeColors(getResources().getColor(R.color.colorAccent));
        // Any refresh error is printed, and the spinner is stopped either way so it cannot stay
        // visible.
        swipeRefreshMessageListLayout.setOnRefreshListener(() -> {
            try {
                swipeRefresh();
            } catch (Exception e) {
                e.printStackTrace();
            }
            swipeRefreshMessageListLayout.setRefreshing(false);
        });

        return rootView;
    }

    /**
     * Listens for broadcasts whose action equals the package name; RECEIVER_NOT_EXPORTED keeps
     * other apps from delivering to it.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            IntentFilter intentNetwork = new IntentFilter();
            intentNetwork.addAction(mContext.getPackageName());
            messageBroadcastReceiver = new MessageListFragment.messageBroadcastReceiver();
            ContextCompat.registerReceiver(mContext, messageBroadcastReceiver, intentNetwork, ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An unregister failure, for example after a failed registration in onStart, is printed and
     * ignored.
     */
    @Override
    public void onStop() {
        super.onStop();
        try {
            mContext.unregisterReceiver(messageBroadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The checked entry is the mailbox whose title equals the current header text; indexOf gives
     * -1 when none matches, so no item is checked.
     */
    private void mailboxDialog(View view) {
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < mMailbox.size(); i++) {
            items.add(mMailbox.get(i).getTitle());
        }
        // With no mailboxes there is nothing to pick, so no dialog is shown.
        if (mMailbox.size() == 0)
            return;
        TextView messageListTitle = view.findViewById(R.id.messageListTitle);

        CharSequence[] linkedHashMapItems = items.toArray(new CharSequence[items.size()]);
        int indexItemChecked = items.indexOf(messageListTitle.getText().toString());
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("");

        // A choice dismisses the dialog, applies the mailbox by position and reloads the list with
        // the new request values.
        builder.setSingleChoiceItems(linkedHashMapItems, indexItemChecked, (dialog, which) -> {
            dialog.dismiss();
            dialogItemClick(getView(), which);
            swipeRefresh();

        });

        builder.show();
    }

    /**
     * Re-runs the list query with the current mRequest and mRequestType and replaces the adapter's
     * contents; it needs prepareListData to have set mListRecyclerView, and a live view for
     * getView.
     */
    private void swipeRefresh() {
        if (mListRecyclerView.getAdapter() != null) {


            ArrayList<ListDataModel> listData = listRecyclerViewItems(getView());

            ((ListRecyclerViewAdapter) mListRecyclerView.getAdapter()).clear();
            ((ListRecyclerViewAdapter) mListRecyclerView.getAdapter()).addAll(listData);
            mListRecyclerView.getAdapter().notifyDataSetChanged();
        }

    }

    private void prepareListData(View rootView) {

        // The first load runs here, so the empty-data label is already set when the view is
        // returned.
        ListRecyclerViewAdapter adapter = new ListRecyclerViewAdapter(mContext, listRecyclerViewItems(rootView), this, mRecyclerViewItem);

        adapter.setHasStableIds(true);

        mListRecyclerView = rootView.findViewById(R.id.messageListRecyclerView);
        mListRecyclerView.setAdapter(adapter);


        // A one-column vertical grid lays the rows out as a plain list.
        GridLayoutManager layoutManager = new GridLayoutManager(mContext, 1, LinearLayoutManager.VERTICAL, false);
        mListRecyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Runs the configuration command for mRequest and mRequestType, bound with the provider's
     * data, and turns each cursor row into a ListDataModel. The empty label is shown first and
     * hidden only when at least one row is kept, so a failed query or an empty result leaves it
     * visible and returns an empty list.
     */
    public ArrayList<ListDataModel> listRecyclerViewItems(View view) {

        final ArrayList<ListDataModel> listItems = new ArrayList<>();

        TextView emptyDataTextView = view.findViewById(R.id.messageListEmptyData);
        emptyDataTextView.setVisibility(View.VISIBLE);

        try {
            SQLiteDatabase database = DatabaseHelper.self(mContext).getWritableDatabase();
            String command = DatabaseHelper.self(mContext).configurationCommand(mContext, mRequest, mRequestType);
            JSONObject dataValues = ((DataProvider) mContext).getData();
            try (Cursor cursor = DatabaseHelper.self(mContext).simpleOpen(mContext, command, database, dataValues)) {
                if (cursor.moveToFirst()) {
                    int minusOne = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
                    while (!cursor.isAfterLast()) {
                        ListDataModel listDataModel = new ListDataModel(mContext);
                        listDataModel.fromCursor(cursor);
                        // When a PreviousTab column exists, each row's value that resolves to a
                        // fragment becomes the back fragment, so the last such row wins.
                        int previousTabColumnIndex = cursor.getColumnIndex("PreviousTab");
                        if (previousTabColumnIndex > minusOne) {
                            String previousTab = cursor.getString(previousTabColumnIndex);
                            Fragment fragment = ((BackStackNavigator) mContext).getFragment("", previousTab);
                            if (fragment != null)
                                ((BackStackNavigator) mContext).setBackFragment(fragment);
                        }

                        // Rows whose tag is not above INTEGER_EMPTY are dropped but still walked
                        // for PreviousTab.
                        if (listDataModel.getTag() > minusOne)
                            listItems.add(listDataModel);

                        cursor.moveToNext();
                    }
                    //Hide empty data text view
                    if (listItems.size() > 0)
                        emptyDataTextView.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return listItems;
    }

    /**
     * Chooses a mailbox by three rules, in order. If which is INTEGER_EMPTY and no mailbox id is
     * stored, the first mailbox is used; a real index picks mMailbox.get(which); otherwise the
     * mailbox whose Tag equals the stored id is searched. For example, which = INTEGER_EMPTY with
     * stored id 7 selects the entry with Tag 7. If nothing matches, the method returns and the
     * request fields keep their old values.
     */
    private void dialogItemClick(View view, int which) {

        DialogDataModel dialogDataModel = null;
        int minusOne = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
        int mailboxId = ((DataProvider) mContext).getMailboxId();

        if (which == minusOne && mailboxId == minusOne && mMailbox.size() > 0)
            dialogDataModel = mMailbox.get(0);

        if (dialogDataModel == null && which > minusOne)
            dialogDataModel = mMailbox.get(which);

        if (dialogDataModel == null && mailboxId != minusOne)
            for (int i = 0; i < mMailbox.size(); i++) {
                JSONObject jsonObject = mMailbox.get(i).getData();
                try {
                    // Tag must be an Integer; any other type throws, the error is printed and the
                    // search moves on.
                    if (JSONUtils.has(jsonObject, "Tag") && (Integer) JSONUtils.get(jsonObject, "Tag") == mailboxId) {
                        dialogDataModel = mMailbox.get(i);
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        if (dialogDataModel == null)
            return;

        // The request fields are reset before reading, so a mailbox without a Tag makes the list
        // query run with INTEGER_EMPTY values.
        int newMessageTag = minusOne;
        boolean newMessageIcon = false;
        mRequest = minusOne;
        mRequestType = minusOne;
        JSONObject data = dialogDataModel.getData();
        try {
            if (JSONUtils.has(data, "Tag")) {
                mRequest = (Integer) JSONUtils.get(data, "Tag");
                // The chosen id is stored in the provider so later selections with which =
                // INTEGER_EMPTY find the same mailbox.
                mRequestType = mContext.getResources().getInteger(R.integer.LIST_CONFIGURATION_TYPE);
                ((DataProvider) mContext).setMailboxId(mRequest);
            }
            // NewMessage is accepted as Integer 1, the string "true" in any case, or a Boolean;
            // any other value leaves the button hidden.
            if (JSONUtils.has(data, "NewMessage")) {
                Object value = JSONUtils.get(data, "NewMessage");
                if (value instanceof Integer)
                    newMessageIcon = ((Integer) value) == 1 ? true : false;
                if (value instanceof String)
                    newMessageIcon = "true".equalsIgnoreCase(String.valueOf(value));
                if (value instanceof Boolean)
                    newMessageIcon = (Boolean) value;
            }

            // Stored on the button's tag and handed to DataUtils.buttonClick; without the key it
            // stays INTEGER_EMPTY.
            if (JSONUtils.has(data, "NewMessageTag"))
                newMessageTag = (Integer) JSONUtils.get(data, "NewMessageTag");
        } catch (Exception e) {
            e.printStackTrace();
        }

        ((TextView) view.findViewById(R.id.messageListTitle)).setText(dialogDataModel.getTitle());
        Button mNewMessageButton = view.findViewById(R.id.newMessageButton);
        mNewMessageButton.setVisibility(newMessageIcon ? View.VISIBLE : View.GONE);
        mNewMessageButton.setTag(newMessageTag);
        // The mail index is reset before dispatch, so the new-message action does not point at a
        // previously opened mail.
        mNewMessageButton.setOnClickListener(v -> {
            ((DataProvider) mContext).setMailIndex(minusOne);
            DataUtils.buttonClick(mContext, view, (int) v.getTag());
        });
    }

    /*
     * Prepare mail box.
     */
    private void prepareMailBox(View view) {

        // Only the first row of the mail configuration is read; the app bar is shown only when
        // that row exists.
        int configurationTag = mContext.getResources().getInteger(R.integer.MAIL_CONFIGURATION);
        int configurationType = mContext.getResources().getInteger(R.integer.DETAIL_CONFIGURATION_TYPE);

        mMailbox.clear();
        // After loading, dialogItemClick is called with INTEGER_EMPTY so the stored mailbox id
        // decides the selection; an exception while reading skips that call, leaving the request
        // fields unchanged.
        try {
            String command = DatabaseHelper.self(mContext).configurationCommand(mContext, configurationTag, configurationType);
            JSONObject dataValues = ((DataProvider) mContext).getData();
            SQLiteDatabase database = DatabaseHelper.self(mContext).getWritableDatabase();
            try (Cursor cursor = DatabaseHelper.self(mContext).simpleOpen(mContext, command, database, dataValues)) {
                if (cursor.moveToFirst()) {
                    ((AppBarLayout) view.findViewById(R.id.messageListAppBarLayout)).setVisibility(View.VISIBLE);

                    int columnIndex = cursor.getColumnIndex("Items");
                    String items = cursor.getString(columnIndex);
                    JSONArray jsonDataDetailItems = new JSONArray(items);
                    for (int i = 0; i < jsonDataDetailItems.length(); i++) {
                        DialogDataModel mailboxDialogDataModel = new DialogDataModel(mContext);
                        mailboxDialogDataModel.fromJSONObject(jsonDataDetailItems.getJSONObject(i));
                        mMailbox.add(mailboxDialogDataModel);
                    }

                } else
                    ((AppBarLayout) view.findViewById(R.id.messageListAppBarLayout)).setVisibility(View.GONE);
            }
            //Select the current mailbox.
            dialogItemClick(view, mContext.getResources().getInteger(R.integer.INTEGER_EMPTY));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * Prepare navigation View for drawer layout.
     */
    private void prepareNavigationView(View rootview) {

        // A null tint list keeps each menu icon's own colours.
        NavigationView navigationView = rootview.findViewById(R.id.messageListNavigationView);
        navigationView.setItemIconTintList(null);

        // The old header is removed first, so repeated calls keep a single header.
        if (mHeaderLayout != null)
            navigationView.removeHeaderView(mHeaderLayout);

        mHeaderLayout = navigationView.inflateHeaderView(R.layout.navigation_header);
        Toolbar navigationToolbar = mHeaderLayout.findViewById(R.id.navigationToolbar);
        navigationToolbar.setTitle(getActivity().getTitle());

        JSONObject jsonDictionary = ((DataProvider) mContext).getData();
        // The first navigation row supplies Detail JSON, bound to the header toolbar, and an Items
        // array that rebuilds the drawer menu with onClick as its click handler.
        try (Cursor cursor = DatabaseHelper.self(mContext).navigationViewConfiguration(mContext, jsonDictionary)) {
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex("Detail");
                String recordDetail = cursor.getString(columnIndex);
                JSONObject jsonObject = new JSONObject(recordDetail);

                BindUtils.bind(mContext, navigationToolbar, rootview, jsonObject);

                columnIndex = cursor.getColumnIndex("Items");
                String detailItems = cursor.getString(columnIndex);
                JSONArray items = new JSONArray(detailItems);

                Menu drawerMenu = navigationView.getMenu();
                // The menu is cleared before binding, so a refresh does not duplicate items.
                drawerMenu.clear();

                BindUtils.bind(mContext, drawerMenu, this::onClick, items);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // If binding left the title empty, the activity title is restored.
        if (navigationToolbar.getTitle().toString().isEmpty())
            navigationToolbar.setTitle(getActivity().getTitle());
    }

    @Override
    public String getFragmentDetail() {
        return "MessageTab";
    }

    /**
     * Adds the active tab name under the JSON_DATA_ACTIVE_TAB key, changing and returning the same
     * object it was given.
     */
    @Override
    public JSONObject fragmentData(JSONObject jsonData) {
        try {
            jsonData.put(getResources().getString(R.string.JSON_DATA_ACTIVE_TAB), getFragmentDetail());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonData;
    }

    @Override
    public String getFragmentTag() {
        return FRAGMENT_TAG;
    }

    /**
     * Does nothing unless the flag is true; the rootView argument is not used, and the current
     * view from getView is rebuilt instead.
     */
    @Override
    public void refreshFragment(boolean swipetToRefresh, View rootView) {
        if (swipetToRefresh) {
            swipeRefresh();
            prepareNavigationView(getView());
        }
    }

    /**
     * Stores the id, then selects with which = INTEGER_EMPTY, so the mailbox is found by Tag, or
     * the first mailbox is used when the id is INTEGER_EMPTY.
     */
    private void mailboxChange(int mailboxId) {
        int minusOne = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
        ((DataProvider) mContext).setMailboxId(mailboxId);
        dialogItemClick(getView(), minusOne);
        swipeRefresh();
    }

    /**
     * Only MenuItem clicks are handled: the drawer is closed, then, after CLICK_SLEEP_TIME
     * milliseconds on a Handler bound to the calling thread's looper, an item with an Integer Tag
     * and no skip key switches mailbox, and any other item goes to DataUtils.menuItemClick.
     */
    @Override
    public void onClick(Object objectItem, JSONObject jsonObject) {
        try {
            mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
            if (objectItem instanceof MenuItem) {
                DrawerLayout drawerLayout = getView().findViewById(R.id.messageListDrawerLayout);
                drawerLayout.closeDrawer(GravityCompat.START);
            } else
                return;

            if (JSONUtils.has(jsonObject, "Tag") && !JSONUtils.has(jsonObject, "skip")) {
                final int tag = (Integer) JSONUtils.get(jsonObject, "Tag");

                int clickSleepTime = getResources().getInteger(R.integer.CLICK_SLEEP_TIME);
                final Handler handler = new Handler();
                handler.postDelayed(() -> mailboxChange(tag), clickSleepTime);
            } else {
                int clickSleepTime = getResources().getInteger(R.integer.CLICK_SLEEP_TIME);
                final Handler handler = new Handler();
                handler.postDelayed(() -> DataUtils.menuItemClick(mContext, getView(), jsonObject), clickSleepTime);
            }
        } catch (Exception e) {
            mLastError = e.toString();
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when it actually closed an open drawer, so the caller can tell whether the
     * action was used.
     */
    @Override
    public boolean closeDrawerLayout() {
        DrawerLayout drawerLayout = getView().findViewById(R.id.messageListDrawerLayout);
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return true;
        } else
            return false;
    }

    /**
     * The mail index is stored before the detail configuration query, which is bound with the
     * provider's data; the first row becomes the JSON passed to the MessageDetailTab fragment, and
     * no row means no navigation.
     */
    @Override
    public void onItemClick(ListDataModel model) {
        ((DataProvider) mContext).setMailIndex(model.getTag());

        try {
            int configurationTag = mContext.getResources().getInteger(R.integer.MAIL_DETAIL_CONFIGURATION);
            int configurationType = mContext.getResources().getInteger(R.integer.DETAIL_CONFIGURATION_TYPE);

            String command = DatabaseHelper.self(mContext).configurationCommand(mContext, configurationTag, configurationType);
            JSONObject dataValues = ((DataProvider) mContext).getData();

            SQLiteDatabase database = DatabaseHelper.self(mContext).getWritableDatabase();
            try (Cursor cursor = DatabaseHelper.self(mContext).simpleOpen(mContext, command, database, dataValues)) {
                if (cursor.moveToFirst()) {
                    JSONObject jsonDataToFragment = new JSONObject();
                    jsonDataToFragment = DatabaseHelper.cursorToJSONObject(mContext, cursor,
                            jsonDataToFragment);

                    ((FragmentNavigator) mContext).replaceFragment("MessageDetailTab", jsonDataToFragment);
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Rows whose checkbox state is 0 consume the long press without opening the action sheet.
     */
    @Override
    public boolean onLongClick(ListDataModel model) {

        if (model.getCheckboxState() == 0)
            return (true);

        ((DataProvider) mContext).setMailIndex(model.getTag());
        return prepareActionSheet(model);
    }

    @Override
    public void onMasterIconClick(ListDataModel model) {

    }

    @Override
    public void onCheckedChanged(boolean check, ListDataModel model) {

    }

    /**
     * Entries and title are reloaded on every call; with no entries no dialog is shown, but true
     * is still returned so the long press counts as handled.
     */
    private boolean prepareActionSheet(ListDataModel model) {
        CharSequence title = actionSheetData();

        List<String> items = new ArrayList<String>();
        for (int i = 0; i < mDialogDataModelList.size(); i++) {
            items.add(mDialogDataModelList.get(i).getTitle());
        }
        if (mDialogDataModelList.size() == 0) {
            return true;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(title);

        // The position chosen in the dialog indexes mDialogDataModelList, which holds the items in
        // the same order.
        builder.setItems(items.toArray(new CharSequence[0]), (dialog, which) -> actionSheetItemClick(which));
        builder.show();
        return true;
    }

    private void actionSheetItemClick(int which) {
        JSONObject jsonDataModel = mDialogDataModelList.get(which).getData();
        DataUtils.dialogItemClick(mContext, getView(), jsonDataModel);
    }

    /**
     * Reads every row of the action sheet configuration: each row with a Title column overwrites
     * the title, and each row's Items array is appended to the entries. The title falls back to
     * the activity title when no row has one or the query fails.
     */
    private CharSequence actionSheetData() {
        CharSequence title = getActivity().getTitle();
        mDialogDataModelList.clear();
        try {

            int minusOne = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
            int actionSheetConfiguration = 14;
            int actionSheetType = 5;
            String command = DatabaseHelper.self(mContext).configurationCommand(mContext, actionSheetConfiguration, actionSheetType);
            JSONObject dataValues = ((DataProvider) mContext).getData();
            SQLiteDatabase database = DatabaseHelper.self(mContext).getWritableDatabase();
            try (Cursor cursor = DatabaseHelper.self(mContext).simpleOpen(mContext, command, database, dataValues)) {
                if (cursor.moveToFirst()) while (!cursor.isAfterLast()) {

                    int columnIndex = cursor.getColumnIndex("Title");
                    // The Title column is read only when the cursor has it.
                    if(columnIndex!=minusOne)
                    title = cursor.getString(columnIndex);

                    columnIndex = cursor.getColumnIndex("Items");
                    if (columnIndex != minusOne) {
                        final String jsonDataDetailItems = cursor.getString(columnIndex);
                        // A null Items value adds no entries for that row.
                        if (jsonDataDetailItems != null) {
                            JSONArray jsonArray = new JSONArray(jsonDataDetailItems);

                            for (int i = 0; i < jsonArray.length(); i++) {
                                final JSONObject jsonRecord = jsonArray.getJSONObject(i);
                                DialogDataModel itemDialogDataModel = new DialogDataModel(mContext);
                                itemDialogDataModel.fromJSONObject(jsonRecord);
                                mDialogDataModelList.add(itemDialogDataModel);
                            }
                        }
                    }
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            Log.e("actionSheetData", toString() + " > " + e.toString());
            e.printStackTrace();
        }

        return title;
    }

    /**
     * messageBroadcastReceiver is a BroadcastReceiver subclass.
     */
    private class messageBroadcastReceiver extends BroadcastReceiver {

        /**
         * Refreshes only when the extras hold true under the Intent.ACTION_SYNC key; an intent
         * without extras throws, and the error is logged instead of refreshing.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getExtras().getBoolean(Intent.ACTION_SYNC))
                    refreshFragment(true, null);
            } catch (Exception exception) {
                Log.e("messageBroadcastReceiver", toString() + " > " + exception.toString());
                exception.printStackTrace();
            }
        }
    }
}
