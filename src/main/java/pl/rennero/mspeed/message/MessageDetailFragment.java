/*
 * Shows one message's detail screen: onCreateView inflates the layout, labels the reply and
 * attachment buttons from dictionary text, then runs a database query and binds each returned
 * row's JSON onto the title, subtitle, header, body, button and divider views. configuration must
 * run before onCreateView so that mRequest and mRequestType pick the query; if it never finds
 * either key, both keep their default of 0. The context is the host activity, cast to navigator
 * and data-provider interfaces to register this fragment, read the back fragment, current
 * language, query data and mail index. The two-argument messageDetailData binds one row, either as
 * a prepared single-control row or as a row with one JSON column per control.
 */
package pl.rennero.mspeed.message;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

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
import pl.rennero.mspeed.log.Log;
import pl.rennero.mspeed.text.DictionaryTextProvider;
import pl.rennero.mspeed.utils.BindUtils;
import pl.rennero.mspeed.utils.DataUtils;

/**
 * The host identifies the fragment through FragmentTag and FragemntDataProvider: getFragmentTag
 * gives "MESSAGE_DETAIL" and getFragmentDetail gives "MessageDetailTab".
 */
public class MessageDetailFragment extends Fragment implements FragmentTag, FragemntDataProvider {

    public static final String FRAGMENT_TAG = "MESSAGE_DETAIL";

    /**
     * Set first by newInstance and then replaced in onAttach; every cast to BackStackNavigator,
     * DataProvider or FragmentNavigator relies on it being the host activity.
     */
    private Context mContext;

    /**
     * Request id handed to configurationCommand, taken from "DetailRequest" or else "NextTabTag".
     */
    private int mRequest;
    /**
     * Whenever configuration sets mRequest it also sets this to the DETAIL_CONFIGURATION_TYPE
     * resource.
     */
    private int mRequestType;
    private final String mLastError = "";
    /**
     * Read from the activity only while still null in onCreateView, then handed back through
     * setBackFragment after the buttons are wired.
     */
    private Fragment mBackFragment = null;

    /**
     * Keeps the context so configuration can read resources even if it runs before onAttach.
     */
    public static MessageDetailFragment newInstance(Fragment backFragment,
                                                    Context context,
                                                    JSONObject data) {
        MessageDetailFragment message1Fragment = new MessageDetailFragment();

        message1Fragment.mContext = context;

        return message1Fragment;
    }

    @Override
    public String getFragmentTag() {
        return FRAGMENT_TAG;
    }

    /**
     * "DetailRequest" wins when both keys exist; with neither key the fields keep whatever they
     * held before.
     */
    @Override
    public void configuration(JSONObject configuration) {

        if (JSONUtils.has(configuration,
                "DetailRequest")) {
            mRequest = (int) JSONUtils.get(configuration,
                    "DetailRequest");
            mRequestType = mContext.getResources().
                    getInteger(R.integer.DETAIL_CONFIGURATION_TYPE);
        } else {
            if (JSONUtils.has(configuration,
                    "NextTabTag")) {
                mRequest = (int) JSONUtils.get(configuration,
                        "NextTabTag");
                mRequestType = mContext.getResources().
                        getInteger(R.integer.DETAIL_CONFIGURATION_TYPE);
            }
        }

    }

    /**
     * The attached context replaces the one given to newInstance, so later casts use the live
     * host.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View result = inflater.inflate(R.layout.fragment_message_detail, container, false);

        ((BackStackNavigator) mContext).setCurrentFragment(this);

        // Caching the back fragment means a view recreated for this instance keeps the same back
        // target.
        if (mBackFragment == null) {
            mBackFragment = (((BackStackNavigator) getActivity()).getBackFragment());
        }

        // Language and dictionary id together pick the localized string; entry 48 of the system
        // dictionary becomes the reply button label.
        int mCurrentLanguage = ((DataProvider) mContext).getCurrentLanguage();
        int mDictionary = mContext.getResources().getInteger(R.integer.SYSTEM_DICTIONARY);

        DictionaryTextProvider txt = new DictionaryTextProvider(mContext);

        String txtD = txt.text(mDictionary,
                mCurrentLanguage,
                48,
                null);

        Button replyButton = result.findViewById(R.id.messageReplyButton);

        replyButton.setText(txtD);
        // The click passes the button's tag, unboxed to int, to DataUtils.buttonClick, so the tag
        // must hold an Integer by the time the user taps.
        replyButton.setOnClickListener((view) -> {
            DataUtils.buttonClick(mContext,
                    getView(),
                    (int) view.getTag());
        });

        // Entry 72 of the user dictionary labels the attachment button, which starts GONE.
        int mUserDictionary = mContext.getResources().getInteger(R.integer.USER_DICTIONARY);

        txtD = txt.text(mUserDictionary,
                mCurrentLanguage,
                72,
                null);

        Button attachmentButton = result.findViewById(R.id.messageAttachment);

        attachmentButton.setText(txtD);
        attachmentButton.setVisibility(View.GONE);
        // On tap, builds {"currentMessageId": mail index} and asks the host to swap in
        // "AttachmentTab"; a failure in put or replaceFragment is only printed.
        attachmentButton.setOnClickListener((view) -> {
            JSONObject sender = new JSONObject();

            try {
                sender.put("currentMessageId", ((DataProvider) mContext).getMailIndex());
                ((FragmentNavigator) mContext).replaceFragment("AttachmentTab",
                        sender);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

      ((BackStackNavigator) getActivity()).setBackFragment(mBackFragment);

        // Row binding runs after the default labels and visibility are set, so data from the query
        // can override them.
        messageDetailData(result);

        return result;
    }

    /**
     * A column counts as present only when its index is greater than the INTEGER_EMPTY resource
     * value; the same test picks the prepared-row form via the "JSON.Prepare" column.
     */
    private void messageDetailData(final View view, final Cursor cursor) {
        int mEmpty = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);

        try {

            // A prepared row describes a single control named by "ControlName";
            // otherwise each control's JSON sits in its own column.
            if (DatabaseHelper.getColumnIndex(cursor,
                    "JSON.Prepare") > mEmpty) {
                // The whole row becomes one JSON object whose ControlName, compared
                // case-insensitively, chooses a single target view; names outside these seven are
                // ignored, and the dividers can only be bound in the column form below.
                JSONObject object = DatabaseHelper.cursorToJSONObject(mContext, cursor);

                if (JSONUtils.has(object,
                        "ControlName")) {
                    String name = (String) JSONUtils.get(object,
                            "ControlName");
                    if (name.equalsIgnoreCase("Account")) {
                        TextView textView = view.findViewById(R.id.messageTitle);
                        BindUtils.bind(mContext,
                                textView,
                                view,
                                object);
                    }
                    if (name.equalsIgnoreCase("MailHeaderLabel")) {
                        TextView textView = view.findViewById(R.id.messageSubtitle1);
                        BindUtils.bind(mContext,
                                textView,
                                view,
                                object);
                    }
                    if (name.equalsIgnoreCase("Time")) {
                        TextView textView = view.findViewById(R.id.messageSubtitle2);
                        BindUtils.bind(mContext,
                                textView,
                                view,
                                object);
                    }
                    if (name.equalsIgnoreCase("Subject")) {
                        TextView textView = view.findViewById(R.id.messageHeader);
                        BindUtils.bind(mContext,
                                textView,
                                view,
                                object);
                    }
                    if (name.equalsIgnoreCase("Body")) {
                        TextView textView = view.findViewById(R.id.messageBody);
                        BindUtils.bind(mContext,
                                textView,
                                view,
                                object);
                    }
                    if (name.equalsIgnoreCase("Attachment")) {
                        Button button = view.findViewById(R.id.messageAttachment);
                        BindUtils.bind(mContext,
                                button,
                                view,
                                object);
                    }
                    if (name.equalsIgnoreCase("Reply")) {
                        Button button = view.findViewById(R.id.messageReplyButton);
                        BindUtils.bind(mContext,
                                button,
                                view,
                                object);
                    }
                }
            } else {
                // Each column is parsed as its own JSON string, in this fixed order; a malformed
                // value throws, skipping the remaining columns of this row but not later rows.
                int index = DatabaseHelper.getColumnIndex(cursor,
                        "Account");
                if (index > mEmpty) {
                    JSONObject object = new JSONObject(cursor.getString(index));
                    TextView textView = view.findViewById(R.id.messageTitle);
                    BindUtils.bind(mContext,
                            textView,
                            view,
                            object);
                }
                index = DatabaseHelper.getColumnIndex(cursor,
                        "MailHeaderLabel");
                if (index > mEmpty) {
                    JSONObject object = new JSONObject(cursor.getString(index));
                    TextView textView = view.findViewById(R.id.messageSubtitle1);
                    BindUtils.bind(mContext,
                            textView,
                            view,
                            object);
                }
                index = DatabaseHelper.getColumnIndex(cursor,
                        "Time");
                if (index > mEmpty) {
                    JSONObject object = new JSONObject(cursor.getString(index));
                    TextView textView = view.findViewById(R.id.messageSubtitle2);
                    BindUtils.bind(mContext,
                            textView,
                            view,
                            object);
                }
                index = DatabaseHelper.getColumnIndex(cursor,
                        "Subject");
                if (index > mEmpty) {
                    JSONObject object = new JSONObject(cursor.getString(index));
                    TextView textView = view.findViewById(R.id.messageHeader);
                    BindUtils.bind(mContext,
                            textView,
                            view,
                            object);
                }
                index = DatabaseHelper.getColumnIndex(cursor,
                        "Body");
                if (index > mEmpty) {
                    JSONObject object = new JSONObject(cursor.getString(index));
                    TextView textView = view.findViewById(R.id.messageBody);
                    BindUtils.bind(mContext,
                            textView,
                            view,
                            object);
                }
                index = DatabaseHelper.getColumnIndex(cursor,
                        "Attachment");
                if (index > mEmpty) {
                    JSONObject object = new JSONObject(cursor.getString(index));
                    Button button = view.findViewById(R.id.messageAttachment);
                    BindUtils.bind(mContext,
                            button,
                            view,
                            object);
                }
                index = DatabaseHelper.getColumnIndex(cursor,
                        "Reply");
                if (index > mEmpty) {
                    JSONObject object = new JSONObject(cursor.getString(index));
                    Button button = view.findViewById(R.id.messageReplyButton);
                    BindUtils.bind(mContext,
                            button,
                            view,
                            object);
                }
                index = DatabaseHelper.getColumnIndex(cursor,
                        "messageDivider");
                if (index > mEmpty) {
                    JSONObject object = new JSONObject(cursor.getString(index));
                    View messageDivider = view.findViewById(R.id.messageDivider);
                    BindUtils.bind(mContext,
                            messageDivider,
                            view,
                            object);
                }
                index = DatabaseHelper.getColumnIndex(cursor,
                        "messageDivider2");
                if (index > mEmpty) {
                    JSONObject object = new JSONObject(cursor.getString(index));
                    View messageDivider = view.findViewById(R.id.messageDivider2);
                    BindUtils.bind(mContext,
                            messageDivider,
                            view,
                            object);
                }

            }

        } catch (Exception e) {
            // The exception is both printed and passed to Log.LogE; because it is caught here, the
            // caller's loop moves on to the next row.
            e.printStackTrace();

            Log.LogE(mContext,
                    getClass().getName(),
                    e);

        }

    }

    /**
     * Builds the query text from mRequest and mRequestType, runs it with the host's current data,
     * and binds every row in order, so a later row binding the same view wins.
     */
    private void messageDetailData(final View view) {
        try {
            String query = DatabaseHelper.self(mContext).configurationCommand(mContext,
                    mRequest,
                    mRequestType);

            SQLiteDatabase database = DatabaseHelper.self(mContext).getWritableDatabase();

            JSONObject usedData = ((DataProvider) mContext).getData();

            // try-with-resources closes the cursor even if binding a row throws.
            try (Cursor cursor = DatabaseHelper.self(mContext).simpleOpen(mContext,
                    query,
                    database,
                    usedData)) {
                // An empty result leaves moveToFirst false, so the views keep the defaults set in
                // onCreateView.
                if (cursor.moveToFirst()) {
                    while (!(cursor.isAfterLast())) {

                        messageDetailData(view, cursor);

                        cursor.moveToNext();
                    }
                }
            }

        } catch (Exception e) {
            // Failures building or opening the query are only printed, leaving the screen with its
            // default labels.
            e.printStackTrace();
        }
    }

    /**
     * Hands the given data back unchanged; this fragment adds nothing to it.
     */
    @Override
    public JSONObject fragmentData(JSONObject data) {
        return data;
    }

    @Override
    public void refreshFragment(boolean queue, View view) {
    }

    /**
     * Detail name reported to the host, separate from the "MESSAGE_DETAIL" tag.
     */
    @Override
    public String getFragmentDetail() {
        return "MessageDetailTab";
    }
}
