/*
 * Shows a form for writing a new message or a reply, and fills its subject, body, reply title,
 * hints and save button from the rows of a configuration query. The host context is cast to
 * BackStackNavigator and DataProvider. It supplies the active language, the query parameters and
 * the current-fragment slot. Until configuration stores a DetailRequest, the request id and type
 * passed to configurationCommand stay 0. newMessageData(View) clears the fields and runs the
 * query, then hands each row to newMessageData(View, Cursor), which binds whichever JSON columns
 * the row has. fragmentData returns what the user typed, and refreshFragment clears and reloads
 * the form.
 */
package pl.rennero.mspeed.message;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;
import org.sqlite.database.sqlite.SQLiteDatabase;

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

/**
 * A simple {@link Fragment} subclass. Use the
 * {@link NewMessageFragment#newInstance} factory method to create an instance
 * of this fragment.
 */
public class NewMessageFragment extends Fragment implements FragmentTag, FragemntDataProvider {

    /**
     * Context from newInstance, or the attached one if none was given. It is cast to
     * BackStackNavigator and DataProvider, so it must implement both.
     */
    private Context mContext;
    public static final String FRAGMENT_TAG = "NEW_MESSAGE";

    /**
     * Set together by configuration from "DetailRequest" and the DETAIL_CONFIGURATION_TYPE
     * resource. Together they choose the command that newMessageData runs.
     */
    private int mRequest;
    private int mRequestType;

    public NewMessageFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of this fragment bound to
     * the given context.
     *
     * @return A new instance of fragment NewMessageFragment.
     */
    public static NewMessageFragment newInstance(Fragment backFragment, Context context, JSONObject fragmentParameters) {
        // Only the context is kept; backFragment and fragmentParameters are not used here.
        NewMessageFragment fragment = new NewMessageFragment();
        fragment.mContext = context;

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A context given to newInstance takes precedence. The attach context is used only when
        // the fragment was built through the empty constructor, as the framework does when it
        // recreates fragments.
        if (this.mContext == null) {
            this.mContext = context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_new_message, container, false);

        // set current fragment
        ((BackStackNavigator) this.mContext).setCurrentFragment(this);

        // fill the message fields
        newMessageData(root);

        // The button caption is text entry 29 of the system dictionary, in the active language.
        int activeDictionaryId = ((DataProvider) this.mContext).getCurrentLanguage();
        int systemDictionaryId = this.mContext.getResources().getInteger(R.integer.SYSTEM_DICTIONARY);
        String saveMessageBtnText = new DictionaryTextProvider(this.mContext).text(systemDictionaryId,
                activeDictionaryId,
                29,
                null);

        // save message button
        Button saveMessageBtn = root.findViewById(R.id.saveMessage);
        saveMessageBtn.setText(saveMessageBtnText);

        // On click, the button's tag, cast to Integer, is passed with the current view to
        // DataUtils.buttonClick.
        saveMessageBtn.setOnClickListener(v -> {
            DataUtils.buttonClick(
                    this.mContext,
                    this.getView(),
                    (Integer) v.getTag());
        });

        return root;
    }

    /**
     * The form is filled again each time the fragment starts. On first display it is therefore
     * filled twice, once in onCreateView and once here, and text typed before a restart is
     * cleared.
     */
    @Override
    public void onStart() {
        super.onStart();

        // fill the message fields
        newMessageData(this.getView());
    }

    /**
     * Clears the fields, sets the default hints, then binds every row of the configured query. Any
     * exception is printed and swallowed, so a failing query leaves the fields empty with only the
     * default hints.
     */
    private void newMessageData(View view) {
        try {
            // clean subject and memo text
            EditText newMessageMemo = (EditText) view.findViewById(R.id.newMessageBody);
            newMessageMemo.setText("");

            EditText newMessageSubject = view.findViewById(R.id.newMessageTitle);
            newMessageSubject.setText("", TextView.BufferType.EDITABLE);

            TextView replyTitle = view.findViewById(R.id.replyMessageTitle);
            replyTitle.setText("");

            int activeDictionaryId = ((DataProvider) this.mContext).getCurrentLanguage();
            int systemDictionaryId = this.mContext.getResources().getInteger(R.integer.SYSTEM_DICTIONARY);
            // Text entry -986 of the system dictionary is used as the placeholder for both title
            // fields. A SubjectLabel column may later replace it on the subject field.
            String hint = new DictionaryTextProvider(this.mContext).text(systemDictionaryId,
                    activeDictionaryId,
                    -986,
                    null);

            newMessageSubject.setHint(hint);
            replyTitle.setHint(hint);

            String command = DatabaseHelper.self(this.mContext).configurationCommand(this.mContext, this.mRequest, this.mRequestType);

            SQLiteDatabase db = DatabaseHelper.self(this.mContext).getWritableDatabase();

            JSONObject parameters = ((DataProvider) this.mContext).getData();

            // Try-with-resources closes the cursor; the database from getWritableDatabase stays
            // open.
            try (Cursor cursor = DatabaseHelper.self(this.mContext).simpleOpen(this.mContext, command, db, parameters)) {

                // Rows are applied in order, so a later row that binds the same view overwrites
                // what an earlier row set.
                if (cursor.moveToFirst()) {
                    while (cursor.isAfterLast() == false) {
                        newMessageData(view, cursor);
                        cursor.moveToNext();
                    }
                }
            }

            // Focus goes to the reply title when it is visible. The subject editor asks for focus
            // afterwards, so when both are visible the subject editor ends up focused.
            TextView titleView = (TextView) ((TextView) view.findViewById(R.id.replyMessageTitle));
            if (titleView.getVisibility() == View.VISIBLE) {
                titleView.requestFocus();

            }
            EditText titleEditView = ((EditText) view.findViewById(R.id.newMessageTitle));
            if (titleEditView.getVisibility() == View.VISIBLE) {
                titleEditView.requestFocus();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Each recognised column is optional: it counts as present only when getColumnIndex returns
     * more than INTEGER_EMPTY. Its string must parse as a JSON object, which is passed to
     * BindUtils.bind. A parse or bind failure stops the remaining columns of that row only.
     */
    private void newMessageData(View view, Cursor cursor) {
        int emptyValue = this.mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
        try {
            int subjectLabelColumnIndex = DatabaseHelper.getColumnIndex(cursor, "SubjectLabel");
            if (subjectLabelColumnIndex > emptyValue) {
                EditText newMessageSubject = view.findViewById(R.id.newMessageTitle);
                JSONObject message = new JSONObject(cursor.getString(subjectLabelColumnIndex));
                BindUtils.bind(this.mContext, newMessageSubject, view, message);
                // For SubjectLabel, the bound text is moved into the hint and the field is
                // emptied, so the label shows as a placeholder.
                newMessageSubject.setHint(newMessageSubject.getText().toString());
                newMessageSubject.setText("");
            }

            // NewMessageSubject is handled after SubjectLabel, so in the same row its bound text
            // stays as the field's content rather than becoming a hint.
            int newMessageSubjectColumnIndex = DatabaseHelper.getColumnIndex(cursor, "NewMessageSubject");
            if (newMessageSubjectColumnIndex > emptyValue) {
                EditText newMessageSubject = view.findViewById(R.id.newMessageTitle);
                JSONObject message = new JSONObject(cursor.getString(newMessageSubjectColumnIndex));
                BindUtils.bind(this.mContext, newMessageSubject, view, message);
            }

            int memoColumnIndex = DatabaseHelper.getColumnIndex(cursor, "NewMessageMemo");
            if (memoColumnIndex > emptyValue) {
                EditText newMessageMemo = (EditText) view.findViewById(R.id.newMessageBody);
                JSONObject message = new JSONObject(cursor.getString(memoColumnIndex));
                BindUtils.bind(this.mContext, newMessageMemo, view, message);
                newMessageMemo.setFocusable(true);
            }

            int labelColumnIndex = DatabaseHelper.getColumnIndex(cursor, "NewMessageLabel");
            if (labelColumnIndex > emptyValue) {
                EditText newMessageMemo = (EditText) view.findViewById(R.id.newMessageBody);
                // For NewMessageLabel, the body's Editable is read before binding. The "HitTest"
                // key is dropped from the JSON first, the bound text becomes the hint, and the
                // saved Editable is set back so body text bound earlier stays in place.
                Editable temp = newMessageMemo.getText();
                JSONObject message = new JSONObject(cursor.getString(labelColumnIndex));
                message.remove("HitTest");
                BindUtils.bind(this.mContext, newMessageMemo, view, message);
                newMessageMemo.setHint(newMessageMemo.getText().toString());
                newMessageMemo.setText(temp);
            }

            int replySubjectColumnIndex = DatabaseHelper.getColumnIndex(cursor, "ReplySubject");
            if (replySubjectColumnIndex > emptyValue) {
                TextView replyMessageTitle = view.findViewById(R.id.replyMessageTitle);
                JSONObject message = new JSONObject(cursor.getString(replySubjectColumnIndex));
                BindUtils.bind(this.mContext, replyMessageTitle, view, message);
            }

            int replySubjectLabelColumnIndex = DatabaseHelper.getColumnIndex(cursor, "ReplySubjectLabel");
            if (replySubjectLabelColumnIndex > emptyValue) {
                TextView replyMessageTitle = view.findViewById(R.id.replyMessageTitle);
                JSONObject message = new JSONObject(cursor.getString(replySubjectLabelColumnIndex));
                BindUtils.bind(this.mContext, replyMessageTitle, view, message);
                // The bound reply label gets a "Re: " prefix. For example, a bound "Order 5"
                // becomes "Re: Order 5".
                replyMessageTitle.setText("Re: ".concat(replyMessageTitle.getText().toString()));
            }

            int saveColumnIndex = DatabaseHelper.getColumnIndex(cursor, "NewMessageSave");
            if (saveColumnIndex > emptyValue) {
                Button saveMessageBtn = view.findViewById(R.id.saveMessage);
                JSONObject message = new JSONObject(cursor.getString(saveColumnIndex));
                BindUtils.bind(this.mContext, saveMessageBtn, view, message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the current body and subject as strings. The reply title is put as the TextView's
     * CharSequence. The same JSONObject is returned after it has been changed; any exception, such
     * as a missing view, is printed and the object returned as is.
     */
    @Override
    public JSONObject fragmentData(JSONObject fragmentData) {
        try {
            fragmentData.put("NewMessageMemo", ((EditText) this.getView().findViewById(R.id.newMessageBody)).getText().toString());
            fragmentData.put("NewMessageSubject", ((EditText) this.getView().findViewById(R.id.newMessageTitle)).getText().toString());
            fragmentData.put("ReplySubjectLabel", ((TextView) this.getView().findViewById(R.id.replyMessageTitle)).getText());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fragmentData;
    }

    /**
     * The view argument is ignored; getView() is refilled. A true refresh therefore discards text
     * the user has typed.
     */
    @Override
    public void refreshFragment(boolean refresh, View view) {
        if (refresh) {
            newMessageData(this.getView());
        }
    }

    /**
     * Only "DetailRequest" is read; without it, the request id and type keep their previous
     * values.
     */
    @Override
    public void configuration(JSONObject configuration) {
        if (JSONUtils.has(configuration, "DetailRequest") == true) {
            this.mRequest = (int) JSONUtils.get(configuration, "DetailRequest");
            this.mRequestType = this.mContext.getResources().getInteger(R.integer.DETAIL_CONFIGURATION_TYPE);

        }
    }

    @Override
    public String getFragmentDetail() {
        // Fixed detail name reported for this screen.
        return "NewMessageTab";
    }

    @Override
    public String getFragmentTag() {
        return NewMessageFragment.FRAGMENT_TAG;
    }

}
