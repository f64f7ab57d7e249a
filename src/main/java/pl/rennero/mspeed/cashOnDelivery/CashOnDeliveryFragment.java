/*
 * Shows a cash-on-delivery payment form whose labels, buttons and starting amount come from
 * database rows, and passes the entered values back to the host. The host must implement both
 * BackStackNavigator and DataProvider, because mContext is cast to each. On start or refresh, the
 * request chosen in configuration() drives a query, and each returned row is bound to the form's
 * views one column at a time. Confirm either launches the PAYMAX flow with request code 600 or
 * goes straight to DataUtils.buttonClick. After a successful PAYMAX result, onActivityResult
 * stores the response and repeats the confirm click, and fragmentData merges that response into
 * the outgoing JSON.
 */
package pl.rennero.mspeed.cashOnDelivery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;

import pl.rennero.mspeed.R;
import pl.rennero.mspeed.database.helper.DatabaseHelper;
import pl.rennero.mspeed.interfaces.BackStackNavigator;
import pl.rennero.mspeed.interfaces.DataProvider;
import pl.rennero.mspeed.interfaces.FragemntDataProvider;
import pl.rennero.mspeed.interfaces.FragmentTag;
import pl.rennero.mspeed.json.utils.JSONUtils;
import pl.rennero.mspeed.utils.BindUtils;
import pl.rennero.mspeed.utils.DataUtils;
import pl.rennero.mspeed.utils.DecimalDigitsInputFilter;

//************************************************************
public class CashOnDeliveryFragment extends Fragment implements FragmentTag, FragemntDataProvider {

    //------------------------------------------------------------
    // Configuration.
    //------------------------------------------------------------
    private int mRequest;
    /**
     * mRequest and mRequestType are set in configuration() and read when the query is built in
     * cashOnDeliveryData. Until configuration() runs, both keep the Java default of 0.
     */
    private int mRequestType;

    //------------------------------------------------------------
    // Context for internal use.
    //------------------------------------------------------------
    private Context mContext;

    //------------------------------------------------------------
    // Tag
    //------------------------------------------------------------
    public static final String FRAGMENT_TAG = "CASH_ON_DELIVERY";
    /**
     * Every instance reports the same static FRAGMENT_TAG.
     */
    @Override
    public String getFragmentTag() {return FRAGMENT_TAG;}
    /**
     * The detail string is a fixed literal, separate from the tag.
     */
    @Override
    public String getFragmentDetail() {return "CODTab";}

    //------------------------------------------------------------
    // Payment request code
    //------------------------------------------------------------
    public final int PAYMAX_REQUEST = 600;

    //------------------------------------------------------------
    // Dealing with tabStack and back pressed
    //------------------------------------------------------------
    private Fragment mBackFragment = null;

    //------------------------------------------------------------
    // PAYMAX response
    //------------------------------------------------------------
    private JSONObject paymaxResponse = null;

    //------------------------------------------------------------
    // New instance. Only the context is used.
    //------------------------------------------------------------
    public static CashOnDeliveryFragment newInstance(Fragment backFragment, Context context, JSONObject data) {
        // onAttach later overwrites the stored context with the one the fragment is attached to,
        // so the value passed here matters only for calls made before attaching.
        CashOnDeliveryFragment fragment = new CashOnDeliveryFragment();
        fragment.mContext = context;
        return fragment;
    }

    //---------------------------------------------------------------------
    // Constructor.
    //---------------------------------------------------------------------
    public CashOnDeliveryFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Every later cast to BackStackNavigator or DataProvider goes through mContext, so the
        // attaching context must implement both interfaces or those casts throw
        // ClassCastException.
        mContext = context;
    }

    //---------------------------------------------------------------------
    // onCreate.
    //---------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    //---------------------------------------------------------------------
    // onCreateView
    //---------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment container adds the returned view itself.
        View view = inflater.inflate(R.layout.fragment_cash_on_delivery, container, false);
        ((BackStackNavigator)mContext).setCurrentFragment(this);
        // The back target is read from the host only the first time a view is created. When the
        // view is created again, the saved fragment is pushed back to the host, restoring it even
        // if another screen changed the host's back fragment in between.
        if(mBackFragment == null) {
            mBackFragment = ((BackStackNavigator) getActivity()).getBackFragment();
        }
        ((BackStackNavigator) getActivity()).setBackFragment(mBackFragment);
        Button button = view.findViewById(R.id.paymentCancel);
        // Cancel forwards its own view tag to DataUtils.buttonClick. That tag must hold an
        // Integer, or the cast throws when the button is clicked.
        button.setOnClickListener(v -> DataUtils.buttonClick(mContext, getView(), (Integer)v.getTag()));
        button = view.findViewById(R.id.paymentConfirm);
        // Confirm goes through commitCashOnDelivery, which chooses between the PAYMAX launch and
        // the direct click path.
        button.setOnClickListener(v ->
                commitCashOnDelivery(v)
        );

        EditText editText = view.findViewById(R.id.paymentAmount);
        // Typing is limited to digits, comma and dot. The filter set on the next line then checks
        // each edit on top of that limit.
        editText.setKeyListener(DigitsKeyListener.getInstance("0123456789,."));
        editText.setFilters(new InputFilter[] { new DecimalDigitsInputFilter() });
        return view;
    }

    private void commitCashOnDelivery(View v) {
        RadioButton paymaxPaymentButton = (RadioButton) getView().findViewById(R.id.paymaxPayment);
        boolean disable = false;    //PAYMAX - jeżeli weryfikacja płatnika zakończyła się decyzją o braku uprawnień do obsługi Płatności
        // The disable flag comes from a tag on the PAYMAX radio button. When the tag is absent,
        // PAYMAX counts as allowed; when it is present, it must be a Boolean for the cast to
        // succeed.
        if(paymaxPaymentButton.getTag(R.id.disable_payment_tag) != null) {
            disable = (boolean) paymaxPaymentButton.getTag(R.id.disable_payment_tag);
        }
        // PAYMAX is launched only when its radio is checked and not disabled. Its result returns
        // through onActivityResult with PAYMAX_REQUEST, and that method then performs the confirm
        // click itself.
        if(paymaxPaymentButton.isChecked() && !disable) {
            /*
            PAYMAX
             */
            DataUtils.launchPaymax(this, mContext, PAYMAX_REQUEST);
        } else {
            // The keyboard is hidden before the click is forwarded with the clicked button's
            // Integer tag.
            DataUtils.hideSoftKeyboard(mContext, getView());
            DataUtils.buttonClick(mContext, getView(), (Integer) v.getTag());
        }
    }

    //---------------------------------------------------------------------
    // onStart. Read data from database and display.
    //---------------------------------------------------------------------
    @Override
    public void onStart() {
        super.onStart();
        // The form is reloaded from the database on every start, so the bindings reflect current
        // data. getView() is set here because onStart runs after onCreateView has returned the
        // view.
        cashOnDeliveryData(getView());
    }

    //---------------------------------------------------------------------
    // Fill data from form fields for database actions.
    //---------------------------------------------------------------------
    @Override
    public JSONObject fragmentData(JSONObject s) {
        // s is filled in place, and the same object is returned.
        try {
            if(paymaxResponse != null) {
                // The PAYMAX response is copied in first. The form fields written after it replace
                // any keys with the same name, because JSONObject.put overwrites existing
                // mappings.
                JSONUtils.rightClone(s, paymaxResponse);
            }
            s.put("paymentAmount", ((EditText)getView().findViewById(R.id.paymentAmount)).getText());
            s.put("paymentCurrency", ((TextView)getView().findViewById(R.id.paymentCurrency)).getText());
            s.put("paymentDescription", ((EditText)getView().findViewById(R.id.paymentDescription)).getText());
            // The radio states are stored as 1 or 0 rather than as booleans.
            s.put("cashPayment", ((RadioButton)getView().findViewById(R.id.cashPayment)).isChecked()?1:0);
            s.put("paymaxPayment", ((RadioButton)getView().findViewById(R.id.paymaxPayment)).isChecked()?1:0);
        } catch(Exception e) {
            // If anything fails, for example when there is no view yet, s is still returned with
            // only the keys written so far.
            e.printStackTrace();
        }
        return s;
    }

    @Override
    public void refreshFragment(boolean fragment_shown, View v) {
        // The passed view is not used. The reload uses getView() and runs only when the fragment
        // is shown.
        if(!fragment_shown) {
            return;
        }
        cashOnDeliveryData(getView());
    }

    //---------------------------------------------------------------------
    // Configuration method
    //---------------------------------------------------------------------
    @Override
    public void configuration(JSONObject extra) {
        // Both fields are reset to resource defaults on every call, so a call without the request
        // keys drops any earlier request.
        mRequest = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
        mRequestType = mContext.getResources().getInteger(R.integer.DETAIL_CONFIGURATION_TYPE);
        if (extra != null) {
            if (JSONUtils.has(extra, "MobileRequestType")) {
                // When both keys are present, DetailRequest is applied last and wins. For example,
                // MobileRequestType 3 and DetailRequest 7 leave mRequest at 7. Both values must be
                // Integers for the cast.
                mRequest = (int) JSONUtils.get(extra, "MobileRequestType");
            }
            if (JSONUtils.has(extra, "DetailRequest")) {
                mRequest = (int) JSONUtils.get(extra, "DetailRequest");
            }
            // Remember Previous Fragment in case of back navigation.
            if (JSONUtils.has(extra, "PreviousTab")) {
                String previousTab = (String) JSONUtils.get(extra, "PreviousTab");
                Fragment f = ((BackStackNavigator) mContext).getFragment("", previousTab);
                // The back target changes only when the lookup finds a fragment.
                if (f != null) {
                    ((BackStackNavigator) mContext).setBackFragment(f);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Other request codes and cancelled results are ignored, and paymaxResponse keeps whatever
        // it held before.
        if (requestCode == PAYMAX_REQUEST && resultCode == Activity.RESULT_OK) {
            try {
                // A null intent, or a missing or malformed "payment_result", throws and is logged
                // below. In that case no confirm click happens, and paymaxResponse keeps its
                // previous value because the assignment never completes.
                String result = intent.getStringExtra("payment_result");
                paymaxResponse = new JSONObject(result);
                Button button = (Button) getView().findViewById(R.id.paymentConfirm);
                // The confirm button's tag is replayed so the same buttonClick path as the
                // non-PAYMAX branch runs, now with paymaxResponse available to fragmentData.
                DataUtils.buttonClick(mContext, getView(), (Integer) button.getTag());
            } catch (Exception e) {
                Log.e("onActivityResult", toString().concat(" > ").concat(e.toString()));
                e.printStackTrace();
            }
        }
    }

    //------------------------------------------------------------
    // Method for reading form fields from database
    //------------------------------------------------------------
    private void cashOnDeliveryData(View view) {
        try {
            TextView toolbarTitle;
            toolbarTitle = view.findViewById(R.id.cashOnDeliveryToolbarTitle);
            // The title is cleared before the query, so it stays empty if no row supplies a
            // CODItem column.
            toolbarTitle.setText("");
            // The SQL comes from configurationCommand using mRequest and mRequestType, and it runs
            // with the host DataProvider's data. try-with-resources closes the cursor even when
            // binding throws.
            try (Cursor cursor = DatabaseHelper.self(mContext).simpleOpen(mContext,
                    DatabaseHelper.self(mContext).configurationCommand(mContext, mRequest, mRequestType),
                    DatabaseHelper.self(mContext).getWritableDatabase(),
                    ((DataProvider) mContext).getData())){
                if (cursor.moveToFirst()) {
                    // Rows are applied in order, so a later row overwrites any view an earlier row
                    // already bound.
                    while  (!cursor.isAfterLast()) {
                        cashOnDeliveryData(view, cursor);
                        cursor.moveToNext();
                    }
                }
            }
        } catch (Exception e) {
            // An exception here skips all remaining rows.
            e.printStackTrace();
        }
    }

    private void cashOnDeliveryData(View view, Cursor cursor){
        JSONObject extra;
        TextView toolbarTitle;
        int index;
        // A column counts as present only when its index is above the INTEGER_EMPTY resource
        // value, which is the same empty marker configuration() uses for mRequest.
        int empty = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
        // All columns share one try block. Malformed JSON in one column stops the remaining
        // columns of this row, including PreviousTab.
        try {
            index = DatabaseHelper.getColumnIndex(cursor, "CODItem");
            if (index > empty) {
                toolbarTitle = view.findViewById(R.id.cashOnDeliveryToolbarTitle);
                // Each column holds a JSON object as text, which BindUtils.bind receives together
                // with the target view and the root view.
                extra = new JSONObject(cursor.getString(index));
                BindUtils.bind(mContext,toolbarTitle,view,extra);
            }
            index = DatabaseHelper.getColumnIndex(cursor, "PaymentHeader");
            if (index > empty) {
                TextView header = view.findViewById(R.id.paymentHeader);
                extra = new JSONObject(cursor.getString(index));
                BindUtils.bind(mContext,header,view,extra);
            }
            index = DatabaseHelper.getColumnIndex(cursor, "PaymentMethodLabel");
            if(index > empty) {
                TextView label = view.findViewById(R.id.paymentMethodLabel);
                extra = new JSONObject(cursor.getString(index));
                BindUtils.bind(mContext,label,view,extra);
            }
            index = DatabaseHelper.getColumnIndex(cursor, "cash");
            if(index > empty) {
                RadioButton button = view.findViewById(R.id.cashPayment);
                extra = new JSONObject(cursor.getString(index));
                BindUtils.bind(mContext,button,view,extra);
            }
            index = DatabaseHelper.getColumnIndex(cursor, "paymax");
            if(index > empty) {
                RadioButton button = view.findViewById(R.id.paymaxPayment);
                extra = new JSONObject(cursor.getString(index));
                BindUtils.bind(mContext,button,view,extra);
            }

            index = DatabaseHelper.getColumnIndex(cursor, "PaymentAmountLabel");
            if(index > empty) {
                TextView label = view.findViewById(R.id.paymentAmountLabel);
                extra = new JSONObject(cursor.getString(index));
                BindUtils.bind(mContext,label,view,extra);
            }

            index = DatabaseHelper.getColumnIndex(cursor, "PaymentDescriptionLabel");
            if(index > empty) {
                TextView label = view.findViewById(R.id.paymentDescriptionLabel);
                extra = new JSONObject(cursor.getString(index));
                BindUtils.bind(mContext,label,view,extra);
            }

            index = DatabaseHelper.getColumnIndex(cursor, "PaymentValue");
            if(index > empty) {
                EditText value = view.findViewById(R.id.paymentAmount);
                extra = new JSONObject(cursor.getString(index));
                BindUtils.bind(mContext,value,view,extra);
                // The amount field takes focus whenever a PaymentValue column exists.
                value.requestFocus();
                // A String Value is shown as is, and a Number is shown through doubleValue, so 25
                // becomes "25.0". Any other type, such as a Boolean, throws ClassCastException,
                // which is caught below.
                if(JSONUtils.has(extra, "Value")) {
                    Object sValue = JSONUtils.get(extra, "Value");
                    if(sValue instanceof String) {
                        // setText runs after bind, so this text replaces whatever bind put in the
                        // field.
                        value.setText((String)sValue);
                    } else {
                        value.setText(String.valueOf(((Number) sValue).doubleValue()));
                    }
                }
            }
            index = DatabaseHelper.getColumnIndex(cursor, "PaymentCurrency");
            if(index > empty) {
                TextView textView = view.findViewById(R.id.paymentCurrency);
                extra = new JSONObject(cursor.getString(index));
                BindUtils.bind(mContext,textView,view,extra);
            }

            index = DatabaseHelper.getColumnIndex(cursor, "PaymentDescription");
            if(index > empty) {
                EditText value = view.findViewById(R.id.paymentDescription);
                extra = new JSONObject(cursor.getString(index));
                BindUtils.bind(mContext,value,view,extra);
            }

            index = DatabaseHelper.getColumnIndex(cursor, "CODConfirmLabel");
            if(index > empty) {
                Button button = view.findViewById(R.id.paymentConfirm);
                extra = new JSONObject(cursor.getString(index));
                BindUtils.bind(mContext,button,view,extra);
            }
            index = DatabaseHelper.getColumnIndex(cursor, "CODCancelLabel");
            if(index > empty) {
                Button button = view.findViewById(R.id.paymentCancel);
                extra = new JSONObject(cursor.getString(index));
                BindUtils.bind(mContext,button,view,extra);
            }

            // Remember Previous Fragment in case of back navigation.
            index = DatabaseHelper.getColumnIndex(cursor, "PreviousTab");
            if (index > empty) {
                // PreviousTab holds a plain fragment name, not JSON. The looked-up fragment is
                // passed to setBackFragment as is, whereas configuration() checks it for null
                // first.
                String previousTab = cursor.getString(index);
                Fragment f = ((BackStackNavigator) mContext).getFragment("", previousTab);
                ((BackStackNavigator) mContext).setBackFragment(f);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
