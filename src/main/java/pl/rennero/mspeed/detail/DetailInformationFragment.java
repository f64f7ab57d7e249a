/*
 * Builds a detail screen at run time by turning JSON element descriptions into views inside one
 * vertical container. configuration() picks the data source: a composite response object, a remote
 * data array, or a request id used to query configuration SQL. onCreateView and refreshFragment
 * check those sources in that order. Each source yields JSON objects; the one keyed
 * DetailInformationLabel is bound to the toolbar title, and every other one goes to
 * prepareElement. prepareElement creates label, button or progress views, and button clicks go
 * back to DataUtils.buttonClick. The host context must implement BackStackNavigator and
 * DataProvider, because both are cast from mContext without checks.
 */
package pl.rennero.mspeed.detail;

import android.content.Context;
import android.database.Cursor;
import android.graphics.text.LineBreaker;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.sqlite.database.sqlite.SQLiteDatabase;

import pl.rennero.mspeed.R;
import pl.rennero.mspeed.database.helper.DatabaseHelper;
import pl.rennero.mspeed.interfaces.BackStackNavigator;
import pl.rennero.mspeed.interfaces.DataProvider;
import pl.rennero.mspeed.interfaces.FragemntDataProvider;
import pl.rennero.mspeed.interfaces.FragmentTag;
import pl.rennero.mspeed.json.utils.JSONUtils;
import pl.rennero.mspeed.utils.BindUtils;
import pl.rennero.mspeed.utils.DataUtils;

public class DetailInformationFragment extends Fragment implements FragmentTag, FragemntDataProvider {

    public static final String FRAGMENT_TAG = "DETAIL_INFORMATION";
    private Context mContext;
    /**
     * Request id passed to configurationCommand when neither JSON source is set. It stays 0 when
     * configuration never finds one of its three keys.
     */
    private int mRequest;
    private Fragment mBackFragment = null;
    /**
     * Holds the whole configuration object, not one field of it. compositeResponse later walks
     * every key of this object, including the flag key itself.
     */
    private JSONObject mCompositeResponse = null;
    private JSONArray mRemoteData = null;
    /**
     * Only the context is kept here; onAttach replaces it with the attached context anyway.
     */
    public static DetailInformationFragment newInstance(Fragment backFragment, Context context, JSONObject data) {
        DetailInformationFragment fragment = new DetailInformationFragment();
        fragment.mContext = context;
        return fragment;
    }

    @Override
    public void configuration(JSONObject jsond) {
        // The flag counts only as Integer 1 or Boolean true. A value such as 0, false or the
        // string "1" leaves mCompositeResponse null.
        if (JSONUtils.has(jsond,"compositeResponse")) {
            final Object compositeResponse = JSONUtils.get(jsond,"compositeResponse");
            if ( compositeResponse instanceof Integer && (int)compositeResponse == 1) {
                mCompositeResponse = jsond;
            }
            if ( compositeResponse instanceof Boolean && (Boolean)compositeResponse) {
                mCompositeResponse = jsond;
            }
        }

        if (JSONUtils.has(jsond,"remoteData") ) {
            // The value must already be a JSONArray; any other type throws ClassCastException out
            // of configuration.
            mRemoteData = (JSONArray) JSONUtils.get(jsond,"remoteData");
        }

        // Key priority for the request id is NextTabTag, then DetailRequest, then
        // MobileRequestType. The first key present wins even if the others are also set.
        if(JSONUtils.has(jsond,"NextTabTag")) {
            mRequest = (Integer) JSONUtils.get(jsond,"NextTabTag");
        }
        else if(JSONUtils.has(jsond,"DetailRequest")) {
            mRequest =  (Integer) JSONUtils.get(jsond,"DetailRequest");
        } else if(JSONUtils.has(jsond,"MobileRequestType")) {
            mRequest =  (Integer) JSONUtils.get(jsond,"MobileRequestType");
        }
        if (JSONUtils.has(jsond,"PreviousTab") ) {
            String previousTab = (String) JSONUtils.get(jsond,"PreviousTab");
            // Needs mContext to be a BackStackNavigator, so configuration must run after the
            // context is set. An unknown tag returns null and leaves the back fragment unchanged.
            Fragment x = ((BackStackNavigator) mContext).getFragment("", previousTab);
            if ( x != null) {
                ((BackStackNavigator) mContext).setBackFragment(x);
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_detail_information, container, false);
        if ( mContext != null ) {
            ((BackStackNavigator) mContext).setCurrentFragment(this);
        }

        // The back target is read from the activity only the first time. Later view rebuilds reuse
        // it, so returning to this fragment does not change where Back leads.
        if ( mBackFragment == null ) {
            mBackFragment = ((BackStackNavigator)getActivity()).getBackFragment();
        }

        ((BackStackNavigator)getActivity()).setBackFragment(mBackFragment);

        // Source priority is composite response, then remote data array, then the database query;
        // refreshFragment repeats the same order.
        if ( mCompositeResponse != null ) {
            compositeResponse(view);
        } else
        if ( mRemoteData != null ) {
            remoteDataResponse(view);
        }
        else {
            detailInformationData(view);
        }
        return view;
    }

    private void remoteDataResponse(View view) {
        try {
            LinearLayout container = view.findViewById(R.id.datailInformationContainer);
            // Clears views from a previous build, so a refresh rebuilds the list instead of
            // appending duplicates.
            container.removeAllViewsInLayout();
            for ( int i = 0; i < mRemoteData.length(); i++) {
                JSONObject element = mRemoteData.getJSONObject(i);
                // Every element needs a string "name". One failing element stops the rest of the
                // loop, because a single try wraps it.
                if (((String)JSONUtils.get(element, "name")).equalsIgnoreCase("DetailInformationLabel")) {
                    TextView toolbarTitle = view.findViewById(R.id.detailInformationTitle);
                    BindUtils.bind(mContext, toolbarTitle, view, element);
                }
                else {
                    prepareElement(container, view, element);
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void compositeResponse(View view) {
        try {
            LinearLayout container = view.findViewById(R.id.datailInformationContainer);
            container.removeAllViewsInLayout();
            for( Iterator<String> iter = mCompositeResponse.keys(); iter.hasNext(); ) {
                String key = iter.next();
                // Each key has its own try, so a non-string value or bad JSON text skips only that
                // key. For example, the "compositeResponse" flag itself is an Integer or Boolean,
                // so its cast fails and it is skipped.
                try {
                    String value = (String) mCompositeResponse.get(key);
                    JSONObject jsond = new JSONObject(value);
                    if ( key.equalsIgnoreCase("DetailInformationLabel") ) {
                        TextView toolbarTitle = view.findViewById(R.id.detailInformationTitle);
                        BindUtils.bind(mContext, toolbarTitle, view, jsond);
                        continue;
                    }
                    prepareElement(container, view, jsond);
                }
                catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void detailInformationData(View view) {
        LinearLayout container = view.findViewById(R.id.datailInformationContainer);
        container.removeAllViewsInLayout();
        // The host's current data is passed with the SQL to simpleOpen.
        JSONObject config = ((DataProvider) mContext).getData();
        try {
            final int detailConfigurationType = mContext.getResources().getInteger(R.integer.DETAIL_CONFIGURATION_TYPE);
            String sql = DatabaseHelper.self(mContext).configurationCommand(mContext, mRequest, detailConfigurationType);
            SQLiteDatabase db = DatabaseHelper.self(mContext).getWritableDatabase();
            try (Cursor c = DatabaseHelper.self(mContext).simpleOpen(mContext, sql, db, config)) {
                // Only the first row is read, and each column holds one element as JSON text. An
                // empty result leaves the container empty, and the title stays unbound.
                if (c.moveToFirst()) {
                    for (int i = 0; i < c.getColumnCount(); i++) {
                        String jsonTxt = c.getString(i);
                        JSONObject jsond = new JSONObject(jsonTxt);
                        if (c.getColumnName(i).equalsIgnoreCase("DetailInformationLabel")) {
                            TextView toolbarTitle = view.findViewById(R.id.detailInformationTitle);
                            BindUtils.bind(mContext, toolbarTitle, view, jsond);
                            continue;
                        }
                        prepareElement(container, view, jsond);
                    }
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void prepareElement(LinearLayout container, View rootView, JSONObject jsond) {
        // Matching is case-insensitive substring, and the three checks below are independent ifs.
        // A class containing both "label" and "button" adds two views, and a missing or unknown
        // class adds none.
        String view_class="";
        if (JSONUtils.has(jsond,"class") ) {
            view_class = (String) JSONUtils.get(jsond,"class");
        }
        if (StringUtils.containsIgnoreCase(view_class, "label") ||
                StringUtils.containsIgnoreCase(view_class, "EmptySpace") ) {
            TextView txt = new TextView(mContext);
            int style = android.R.style.TextAppearance_DeviceDefault_Medium;
            if (JSONUtils.has(jsond, "Text")) {
                // An element whose Text is exactly empty gets the small appearance. For example,
                // an EmptySpace with Text "" ends up Small and then 8sp.
                if ("".equalsIgnoreCase(String.valueOf( JSONUtils.get(jsond, "Text")) )) {
                    style = android.R.style.TextAppearance_DeviceDefault_Small;
                }
            }
            if (view_class.equalsIgnoreCase("ToolLabel")) {
                style = android.R.style.TextAppearance_DeviceDefault_Large;
            }
            // The context-free setTextAppearance overload exists only from API 23; older devices
            // use the deprecated context form.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                txt.setTextAppearance(style);
            } else {
                txt.setTextAppearance(mContext, style);
            }
            // These explicit sizes must come after setTextAppearance, because the appearance also
            // sets a text size and would override them. ToolLabel gets 19sp, Label 17sp and
            // EmptySpace 8sp; other label classes keep the appearance size.
            if (view_class.equalsIgnoreCase("ToolLabel")) {
                txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
            }
            if (view_class.equalsIgnoreCase("Label")) {
                txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            }
            if (view_class.equalsIgnoreCase("EmptySpace")) {
                txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);

            }
            // Inter-word justification is only available from API 29, so older devices keep
            // default alignment.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                txt.setJustificationMode(LineBreaker.JUSTIFICATION_MODE_INTER_WORD);
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Margins are given in dp and converted to pixels for the current screen density.
            params.leftMargin = BindUtils.dpToPx(mContext, 20);
            params.rightMargin = BindUtils.dpToPx(mContext, 20);
            params.topMargin = BindUtils.dpToPx(mContext, 8);
            txt.setLayoutParams(params);
            // bind fills the view's content from the element JSON before the view joins the
            // container.
            BindUtils.bind(mContext, txt, rootView, jsond);
            container.addView(txt);
        }
        if (StringUtils.containsIgnoreCase(view_class, "button")) {
            Button button = new Button(mContext);
            LinearLayout.LayoutParams layParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layParams.leftMargin = BindUtils.dpToPx(mContext, 20);
            layParams.rightMargin = BindUtils.dpToPx(mContext, 20);
            layParams.topMargin = BindUtils.dpToPx(mContext, 16);
            button.setLayoutParams(layParams);
            BindUtils.bind(mContext, button, rootView, jsond);
            // onButtonClick reads the button's tag as an int, so bind must have set an Integer
            // tag.
            button.setOnClickListener(this::onButtonClick);
            container.addView(button);
        }
        if (StringUtils.containsIgnoreCase(view_class, "progress")) {
            ProgressBar pBar = new ProgressBar(mContext, null, android.R.attr.progressBarStyleHorizontal);
            LinearLayout.LayoutParams layParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layParams.leftMargin = BindUtils.dpToPx(mContext, 20);
            layParams.rightMargin = BindUtils.dpToPx(mContext, 20);
            layParams.topMargin = BindUtils.dpToPx(mContext, 16);
            pBar.setLayoutParams(layParams);
            BindUtils.bind(mContext, pBar, rootView, jsond);
            container.addView(pBar);
        }
    }

    @Override
    public void refreshFragment(boolean isCurrent, View view) {
        if ( isCurrent) {
            if ( mCompositeResponse != null ) {
                compositeResponse(getView());
            } else if ( mRemoteData != null ) {
                remoteDataResponse(getView());
            } else {
                detailInformationData(getView());
            }
        }
    }

    private void onButtonClick(View view) {
        try {
            // A missing or non-Integer tag throws; the exception is caught and logged, so the
            // click does nothing.
            DataUtils.buttonClick(mContext, getView(), (int) view.getTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public JSONObject fragmentData(JSONObject config) {
        return config;
    }

    @Override
    public String getFragmentDetail() {
        return "";
    }

    @Override
    public String getFragmentTag() {
        return FRAGMENT_TAG;
    }
}
