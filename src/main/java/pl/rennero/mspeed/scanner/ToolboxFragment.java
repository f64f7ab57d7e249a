/*
 * Builds a screen of labels, buttons and progress bars from the configuration, one view per
 * JSON-object entry, and lets buttons open other fragments. prepareContent clears the container
 * and walks the configuration keys: "title" is bound to the fixed title view and every other
 * object-valued entry goes to prepareElement, which picks the widgets from the entry's "class"
 * string. A button carries its "warehouseData" as its tag, and onButtonClick uses that tag both to
 * find the target fragment and as the data handed to it. configuration() has to run before the
 * view is created.
 */
package pl.rennero.mspeed.scanner;

import android.content.Context;
import android.os.Bundle;
import android.text.Layout;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Iterator;

import org.json.JSONObject;

import pl.rennero.mspeed.R;
import pl.rennero.mspeed.interfaces.BackStackNavigator;
import pl.rennero.mspeed.interfaces.FragemntDataProvider;
import pl.rennero.mspeed.interfaces.FragmentNavigator;
import pl.rennero.mspeed.interfaces.FragmentTag;
import pl.rennero.mspeed.json.utils.JSONUtils;
import pl.rennero.mspeed.utils.BindUtils;

public class ToolboxFragment extends Fragment implements FragmentTag, FragemntDataProvider {

    public final static String FRAGMENT_TAG = "SCANNER_TOOLBOX";

    private Context mContext;
    private String FRAGMENT_DETAIL = "ScannerToolbox";
    /**
     * Fragment to return to, exchanged with the activity each time the view is created.
     */
    private Fragment mBackFragment = null;
    /**
     * Configuration passed to configuration(); each of its object-valued entries describes one
     * widget.
     */
    private JSONObject mConfiguration;

    /**
     * Only the context is stored here; the configuration arrives separately through
     * configuration().
     */
    public static ToolboxFragment newInstance(Fragment backFragment, Context context, JSONObject args) {
        ToolboxFragment fragment = new ToolboxFragment();

        fragment.mContext = context;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the framework recreates the fragment without newInstance, the context is unset, so
        // the attached activity is used.
        if (mContext == null) mContext = getActivity();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View self = inflater.inflate(R.layout.fragment_toolbox, container, false);
        if (mContext != null){
            ((BackStackNavigator) mContext).setCurrentFragment(this);
        }

        // Restore back fragment
        if (mBackFragment == null){
            // The first view creation takes the back fragment from the activity; later recreations
            // keep this fragment's copy and push it back.
            mBackFragment = ((BackStackNavigator) getActivity()).getBackFragment();
        }
        ((BackStackNavigator) getActivity()).setBackFragment(mBackFragment);

        prepareContent(self, mConfiguration);
        return self;
    }

    /**
     * Views are appended in key iteration order. Entries whose value is not a JSON object, such as
     * a string "alias", fail the cast and are skipped by the inner catch; a null configuration
     * ends in the outer catch with an empty container.
     */
    private void prepareContent(View self, JSONObject configuration){
        try {
            LinearLayout container = (LinearLayout) self.findViewById(R.id.toolboxContainer);
            // Makes sure the container holds only widgets built from this configuration.
            container.removeAllViewsInLayout();

            Iterator<String> keys = configuration.keys();
            while (keys.hasNext()){
                String key = keys.next();
                try {
                    JSONObject element = (JSONObject) configuration.get(key);

                    if (key.equalsIgnoreCase("title")){
                        TextView title = (TextView) self.findViewById(R.id.toolboxTitle);
                        BindUtils.bind(mContext, title, self, element);
                        continue;
                    }

                    prepareElement(container, self, element);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Navigates only when the tag is a JSON object with a "redirect" entry, passing that whole
     * object as the new fragment's data; a button without "warehouseData" has no tag and does
     * nothing.
     */
    private void onButtonClick(View view){
        try {
            Object args = view.getTag();
            if (args instanceof JSONObject && JSONUtils.has((JSONObject) args, "redirect")){
                String redirectTo = (String) JSONUtils.get((JSONObject) args, "redirect");
                ((FragmentNavigator) mContext).replaceFragment(redirectTo, (JSONObject) args);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The three class checks are independent substring tests, so "LabelButton" yields both a text
     * view and a button; a class matching none, or an entry without "class" (treated as ""), adds
     * nothing.
     */
    private void prepareElement(LinearLayout container, View self, JSONObject element){
        String className = "";
        if (JSONUtils.has(element, "class")){
            className = (String) JSONUtils.get(element, "class");
        }

        if (org.apache.commons.lang3.StringUtils.containsIgnoreCase(className, "label") ||
                org.apache.commons.lang3.StringUtils.containsIgnoreCase(className, "EmptySpace")) {
            TextView value = new TextView(mContext);
            int textAppearanceMedium = android.R.style.TextAppearance_DeviceDefault_Medium;

            // Appearance is Medium by default, Small when "Text" is present and empty, and Large
            // for exactly "ToolLabel", which wins over the empty-text case because it is checked
            // later.
            if (JSONUtils.has(element, "Text") && "".equalsIgnoreCase((String.valueOf(JSONUtils.get(element, "Text"))))) {
                textAppearanceMedium = android.R.style.TextAppearance_DeviceDefault_Small;
            }
            if (className.equalsIgnoreCase("ToolLabel")){
                textAppearanceMedium = android.R.style.TextAppearance_DeviceDefault_Large;
            }

            // The setTextAppearance overload without a context needs API 23; older devices use the
            // one taking the context.
            if (android.os.Build.VERSION.SDK_INT >= 23) {
                value.setTextAppearance(textAppearanceMedium);
            } else {
                value.setTextAppearance(this.mContext, textAppearanceMedium);
            }

            // Explicit sizes override the appearance's size for three exact names: ToolLabel 19sp,
            // Label 17sp, EmptySpace 8sp; other names containing "label", such as "SubLabel", keep
            // the appearance size.
            if (className.equalsIgnoreCase("ToolLabel")){
                value.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
            }
            if (className.equalsIgnoreCase("Label")){
                value.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            }
            if (className.equalsIgnoreCase("EmptySpace")){
                value.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
            }

            // Inter-word justification needs API 29; earlier devices keep the default alignment.
            if(android.os.Build.VERSION.SDK_INT >= 29){
                value.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
            }

            // Full width with 20dp side margins and an 8dp top margin, converted to pixels for the
            // screen density.
            LinearLayout.LayoutParams layoutParams =new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.leftMargin = BindUtils.dpToPx(mContext, 20);
            layoutParams.rightMargin = BindUtils.dpToPx(mContext, 20);
            layoutParams.topMargin = BindUtils.dpToPx(mContext, 8);
            value.setLayoutParams(layoutParams);

            BindUtils.bind(mContext, value, self, element);
            container.addView(value);
        }

        if (org.apache.commons.lang3.StringUtils.containsIgnoreCase(className, "button")) {
            Button button = new Button(mContext);

            LinearLayout.LayoutParams layoutParams =new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.leftMargin = BindUtils.dpToPx(mContext, 20);
            layoutParams.rightMargin = BindUtils.dpToPx(mContext, 20);
            layoutParams.topMargin = BindUtils.dpToPx(mContext, 16);
            button.setLayoutParams(layoutParams);

            BindUtils.bind(mContext, button, self, element);
            button.setOnClickListener((View v) -> onButtonClick(v));

            // The tag is whatever "warehouseData" holds; onButtonClick acts only when it is a JSON
            // object.
            if (JSONUtils.has(element, "warehouseData")){
                Object args = JSONUtils.get(element, "warehouseData");
                button.setTag(args);
            }

            container.addView(button);
        }

        if (org.apache.commons.lang3.StringUtils.containsIgnoreCase(className, "progress")) {
            // The horizontal style is chosen through the default-style attribute; margins match
            // the buttons'.
            ProgressBar progress = new ProgressBar(mContext, null,
                    android.R.attr.progressBarStyleHorizontal);

            LinearLayout.LayoutParams layoutParams =new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.leftMargin = BindUtils.dpToPx(mContext, 20);
            layoutParams.rightMargin = BindUtils.dpToPx(mContext, 20);
            layoutParams.topMargin = BindUtils.dpToPx(mContext, 16);
            progress.setLayoutParams(layoutParams);

            BindUtils.bind(mContext, progress, self, element);
            container.addView(progress);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void refreshFragment(boolean preInit, View self) {

    }

    @Override
    public String getFragmentDetail() {
        return FRAGMENT_DETAIL;
    }

    /**
     * Puts FRAGMENT_DETAIL under the resource-named active-tab key of the caller's object and
     * returns that same object.
     */
    @Override
    public JSONObject fragmentData(JSONObject fragmentData) {
        try {
            fragmentData.put(getResources().getString(R.string.JSON_DATA_ACTIVE_TAB), FRAGMENT_DETAIL);
        } catch (Exception ex){
            ex.printStackTrace();
        }
        return fragmentData;
    }

    /**
     * Takes the alias, when present, as FRAGMENT_DETAIL and keeps the configuration by reference
     * for prepareContent.
     */
    @Override
    public void configuration(JSONObject configurationData) {
        if (JSONUtils.has(configurationData, "alias")){
            FRAGMENT_DETAIL = (String) JSONUtils.get(configurationData, "alias");
        }
        mConfiguration = configurationData;

    }

    @Override
    public String getFragmentTag() {
        return FRAGMENT_TAG;
    }
}
