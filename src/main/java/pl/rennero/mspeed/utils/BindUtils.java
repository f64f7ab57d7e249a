/*
 * Applies properties from a JSON object onto Android widgets, with one static bind overload per
 * widget type. The text-bearing overloads share one pattern: when the resource-named dictionary
 * key holds a number, a DictionaryTextProvider turns that dictionary number, the context's current
 * language and the text number into the shown string; otherwise a literal "Text" field is used.
 * Flags such as "Visible" and "HitTest" are read leniently as Boolean, String or, in some
 * overloads, Integer, and absent keys leave the widget as it was. For menus, bindStandardMenu
 * builds a JSON array that bind(Menu) walks, passing each entry to bind(MenuItem).
 */
package pl.rennero.mspeed.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Html;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.amulyakhare.textdrawable.TextDrawable;
import com.github.gcacace.signaturepad.views.SignaturePad;
import com.google.android.material.chip.Chip;

import mehdi.sakout.fancybuttons.FancyButton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.rennero.mspeed.R;
import pl.rennero.mspeed.interfaces.DataClickListener;
import pl.rennero.mspeed.interfaces.DataProvider;
import pl.rennero.mspeed.json.utils.JSONUtils;
import pl.rennero.mspeed.text.DictionaryTextProvider;

/**
 * Holds no state. The bind overload that runs is chosen at compile time from the declared type of
 * the widget argument, so an EditText held in a TextView variable goes through the TextView
 * version.
 */
public class BindUtils {

    /**
     * Scales by the display density and rounds to the nearest pixel, e.g. 5 dp at density 1.5
     * gives 7.5, which rounds to 8 px. At density 2.0, 8 dp gives exactly 16 px.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    // TextView

    public static void bind(Context context, TextView textView, View markerView, JSONObject data) {
        // A new provider is built on each call. The string its text method returns for the
        // dictionary, language and text numbers is what the view shows.
        DictionaryTextProvider textProvider = new DictionaryTextProvider(context);

        // The dictionary and text field names come from string resources, so renaming them there
        // changes which JSON keys are read. The literal keys below ("Text", "Visible" and the
        // rest) are fixed in code.
        String dictionaryKey = context.getResources().getString(R.string.JSON_DICTIONARY);
        String textKey = context.getResources().getString(R.string.JSON_TEXT);

        // The context must implement DataProvider; any other context throws ClassCastException
        // here, before any property is bound.
        int currentLang = ((DataProvider)context).getCurrentLanguage();

        // Taken only when the dictionary key is present and not JSON null, so a null dictionary
        // falls through to the literal "Text" branch.
        if (JSONUtils.has(data, dictionaryKey) && !JSONUtils.isNull(data, dictionaryKey)) {
            // The unboxing cast requires an Integer; a Long or Double value would throw
            // ClassCastException.
            int d = (int)JSONUtils.get(data, dictionaryKey);

            if (JSONUtils.has(data, textKey)) {
                Object jsonText = JSONUtils.get(data, textKey);
                // Placeholder kept when the text value is neither Integer nor String, for example
                // a Double, so the provider is still called with this number. A String that is not
                // a valid integer makes parseInt throw NumberFormatException.
                int i = -99999999;
                if (jsonText instanceof Integer) {
                    i = (int)jsonText;
                }
                if (jsonText instanceof String) {
                    i = Integer.parseInt((String)jsonText);
                }
                // Dictionary text is set as plain text in this overload, while the literal "Text"
                // branch below is parsed as HTML.
                String text = textProvider.text(d, currentLang, i, null);

                textView.setText(text);
            }
        } else {
            // The literal text is cast to String, so a numeric "Text" value throws
            // ClassCastException. When get yields null, the view is cleared rather than left
            // unchanged.
            if (JSONUtils.has(data, "Text")) {
                Object s = JSONUtils.get(data, "Text");
                if (s != null) {
                    // API 24 and up need the flags overload of fromHtml; older releases only have
                    // the single-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        textView.setText(Html.fromHtml((String)s, Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        textView.setText(Html.fromHtml((String)s));
                    }
                } else {
                    textView.setText("");
                }
            }
        }

        // setTextSize with a bare number uses scaled pixels (sp), so 14 renders like a 14sp XML
        // size. A fractional JSON value would fail the int cast.
        if (JSONUtils.has(data, "fontSize") && !JSONUtils.isNull(data, "fontSize")) {
            textView.setTextSize((int)JSONUtils.get(data, "fontSize"));
        }

        // Margins are raw pixels with no dpToPx conversion. Each side replaces only its own value
        // and keeps the other three, and nothing happens when the parent's layout params carry no
        // margins.
        if (JSONUtils.has(data, "marginLeft")) {
            int value = (int)JSONUtils.get(data, "marginLeft");
            ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
            if(layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
                marginLayoutParams.setMargins(value, marginLayoutParams.topMargin, marginLayoutParams.rightMargin, marginLayoutParams.bottomMargin);
            }
        }
        if (JSONUtils.has(data, "marginRight")) {
            int value = (int)JSONUtils.get(data, "marginRight");
            ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
            if(layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
                marginLayoutParams.setMargins(marginLayoutParams.leftMargin, marginLayoutParams.topMargin, value, marginLayoutParams.bottomMargin);
            }
        }
        if (JSONUtils.has(data, "marginBottom")) {
            int value = (int)JSONUtils.get(data, "marginBottom");
            ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
            if(layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
                marginLayoutParams.setMargins(marginLayoutParams.leftMargin, marginLayoutParams.topMargin, marginLayoutParams.rightMargin, value);
            }
        }
        if (JSONUtils.has(data, "marginTop")) {
            int value = (int)JSONUtils.get(data, "marginTop");
            ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
            if(layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
                marginLayoutParams.setMargins(marginLayoutParams.leftMargin, value, marginLayoutParams.rightMargin, marginLayoutParams.bottomMargin);
            }
        }

        // Bolds "ToolLabel" views, compared case-insensitively. A later "Font.Normal" of true
        // resets this, because that branch runs afterwards.
        if (JSONUtils.has(data, "Class") && ((String)JSONUtils.get(data, "Class")).equalsIgnoreCase("ToolLabel")) {
            textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
        }
        // The font flags run in a fixed order: Normal first resets the typeface to the default,
        // then Italic and Bold apply on top of whatever typeface the view then has. Each flag is
        // true for Boolean true, any-case "true" or Integer 1; "1" as a string counts as false
        // here.
        if (JSONUtils.has(data, "Font.Normal")) {

            Object s = JSONUtils.get(data, "Font.Normal");

            boolean fontNormal = false;
            if (s instanceof Boolean) {
                fontNormal = (boolean)s;
            }
            if (s instanceof String) {
                fontNormal = ((String)s).equalsIgnoreCase("true");
            }
            if (s instanceof Integer) {
                fontNormal = (int)s == 1;
            }

            if (fontNormal) {
                textView.setTypeface(null, Typeface.NORMAL);
            }
        }
        if (JSONUtils.has(data, "Font.Italic")) {
            Object s = JSONUtils.get(data, "Font.Italic");

            boolean fontItalic = false;
            if (s instanceof Boolean) {
                fontItalic = (boolean)s;
            }
            if (s instanceof String) {
                fontItalic = ((String)s).equalsIgnoreCase("true");
            }
            if (s instanceof Integer) {
                fontItalic = (int)s == 1;
            }

            if (fontItalic) {
                textView.setTypeface(textView.getTypeface(), Typeface.ITALIC);
            }
        }
        if (JSONUtils.has(data, "Font.Bold")) {
            Object s = JSONUtils.get(data, "Font.Bold");

            boolean fontBold = false;
            if (s instanceof Boolean) {
                fontBold = (boolean)s;
            }
            if (s instanceof String) {
                fontBold = ((String)s).equalsIgnoreCase("true");
            }
            if (s instanceof Integer) {
                fontBold = (int)s == 1;
            }

            if (fontBold) {
                textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
            }
        }

        // False hides with GONE, so the view gives up its layout space. Values of other types,
        // such as a Double, leave visibility unchanged.
        if (JSONUtils.has(data, "Visible")) {
            Object s = JSONUtils.get(data, "Visible");
            if (s instanceof Boolean) {
                textView.setVisibility((boolean)s ? View.VISIBLE : View.GONE);
            }
            if (s instanceof String) {
                textView.setVisibility(((String)s).equalsIgnoreCase("true") ? View.VISIBLE : View.GONE);
            }
            if (s instanceof Integer) {
                textView.setVisibility((int)s == 1 ? View.VISIBLE : View.GONE);
            }
        }
        // Only Boolean and String values are honoured here, so an Integer HitTest is ignored for
        // plain TextViews. Focusable in touch mode is set along with focusable so that both input
        // modes behave the same.
        if (JSONUtils.has(data, "HitTest")) {
            Object i = JSONUtils.get(data, "HitTest");
            if (i instanceof Boolean) {
                boolean focusable = (boolean)i;
                textView.setFocusable(focusable);
                textView.setFocusableInTouchMode(focusable);
            }
            if (i instanceof String) {
                boolean focusable = ((String)i).equalsIgnoreCase("true");
                textView.setFocusable(focusable);
                textView.setFocusableInTouchMode(focusable);
            }
        }
    }

    // EditText

    public static void bind(Context context, EditText editText, View markerView, JSONObject data) {
        DictionaryTextProvider textProvider = new DictionaryTextProvider(context);

        String dictionaryKey = context.getResources().getString(R.string.JSON_DICTIONARY);
        String textKey = context.getResources().getString(R.string.JSON_TEXT);

        int currentLang = ((DataProvider)context).getCurrentLanguage();

        if (JSONUtils.has(data, dictionaryKey) && !JSONUtils.isNull(data, dictionaryKey)) {
            int d = (int)JSONUtils.get(data, dictionaryKey);

            if (JSONUtils.has(data, textKey)) {
                Object jsonText = JSONUtils.get(data, textKey);
                // Unlike the TextView overload there is no placeholder: any non-String value is
                // cast straight to int, so a Double or Long throws ClassCastException.
                int i = jsonText instanceof String ? Integer.parseInt((String)jsonText) : (int)jsonText;

                // Dictionary text is HTML-parsed in this overload, the same way as the literal
                // text.
                String text = textProvider.text(d, currentLang, i, null);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    editText.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
                } else {
                    editText.setText(Html.fromHtml(text));
                }
            }
        } else {
            if (JSONUtils.has(data, "Text")) {
                Object s = JSONUtils.get(data, "Text");
                if (s != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        editText.setText(Html.fromHtml((String)s, Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        editText.setText(Html.fromHtml((String)s));
                    }
                } else {
                    editText.setText("");
                }
            }
        }

        if (JSONUtils.has(data, "Class") && ((String)JSONUtils.get(data, "Class")).equalsIgnoreCase("ToolLabel")) {
            editText.setTypeface(editText.getTypeface(), Typeface.BOLD);
        }
        if (JSONUtils.has(data, "Gravity")) {
            // Passed straight to setGravity, so the JSON must hold the combined
            // android.view.Gravity flag bits as an int.
            int gravity = (int)JSONUtils.get(data, "Gravity");
            editText.setGravity(gravity);
        }
        if (JSONUtils.has(data, "MaxLines")) {
            int i = (int)JSONUtils.get(data, "MaxLines");
            editText.setMaxLines(i);
        }
        // Stored under the dictionary_tag key rather than the plain tag, so readers must call
        // getTag(R.id.dictionary_tag).
        if (JSONUtils.has(data, "Tag")) {
            int i = (int)JSONUtils.get(data, "Tag");
            editText.setTag(R.id.dictionary_tag, i);
        }
        // This overload also accepts Integer 1 as true, unlike the TextView version.
        if (JSONUtils.has(data, "HitTest")) {
            Object i = JSONUtils.get(data, "HitTest");
            if (i instanceof Boolean) {
                boolean focusable = (boolean)i;
                editText.setFocusable(focusable);
                editText.setFocusableInTouchMode(focusable);
            }
            if (i instanceof Integer) {
                boolean focusable = ((int)i == 1);
                editText.setFocusable(focusable);
                editText.setFocusableInTouchMode(focusable);
            }
            if (i instanceof String) {
                boolean focusable = ((String)i).equalsIgnoreCase("true");
                editText.setFocusable(focusable);
                editText.setFocusableInTouchMode(focusable);
            }
        }

        if (JSONUtils.has(data, "Visible")) {
            Object i = JSONUtils.get(data, "Visible");
            if (i instanceof Boolean) {
                editText.setVisibility((boolean)i ? View.VISIBLE : View.GONE);
            }
            if (i instanceof Integer) {
                editText.setVisibility((int)i == 1 ? View.VISIBLE : View.GONE);
            }
            if (i instanceof String) {
                editText.setVisibility(((String)i).equalsIgnoreCase("true") ? View.VISIBLE : View.GONE);
            }
        }
    }

    public static void bind(Context context, Toolbar toolbar, View markerView, JSONObject data) {
        DictionaryTextProvider textProvider = new DictionaryTextProvider(context);

        String dictionaryKey = context.getResources().getString(R.string.JSON_DICTIONARY);
        String textKey = context.getResources().getString(R.string.JSON_TEXT);

        int currentLang = ((DataProvider)context).getCurrentLanguage();

        // The title is set only from the dictionary; there is no literal "Text" fallback for
        // toolbars.
        if (JSONUtils.has(data, dictionaryKey) && !JSONUtils.isNull(data, dictionaryKey)) {
            int d = (int)JSONUtils.get(data, dictionaryKey);

            if (JSONUtils.has(data, textKey)) {
                Object jsonText = JSONUtils.get(data, textKey);
                int i = jsonText instanceof String ? Integer.parseInt((String)jsonText) : (int)jsonText;

                String text = textProvider.text(d, currentLang, i, null);

                toolbar.setTitle(text);
            }
        }

        // Only Boolean and String values are read here; an Integer Visible is ignored.
        if (JSONUtils.has(data, "Visible")) {
            Object s = JSONUtils.get(data, "Visible");
            if (s instanceof Boolean) {
                toolbar.setVisibility((boolean)s ? View.VISIBLE : View.GONE);
            }
            if (s instanceof String) {
                toolbar.setVisibility(((String)s).equalsIgnoreCase("true") ? View.VISIBLE : View.GONE);
            }
        }
    }

    // Chip

    public static void bind(Context context, Chip chip, View markerView, JSONObject data) {
        DictionaryTextProvider textProvider = new DictionaryTextProvider(context);

        String dictionaryKey = context.getResources().getString(R.string.JSON_DICTIONARY);
        String textKey = context.getResources().getString(R.string.JSON_TEXT);

        int currentLang = ((DataProvider)context).getCurrentLanguage();

        if (JSONUtils.has(data, dictionaryKey) && !JSONUtils.isNull(data, dictionaryKey)) {
            int d = (int)JSONUtils.get(data, dictionaryKey);

            if (JSONUtils.has(data, textKey)) {
                Object jsonText = JSONUtils.get(data, textKey);
                int i = jsonText instanceof String ? Integer.parseInt((String)jsonText) : (int)jsonText;
                chip.setText(textProvider.text(d, currentLang, i, null));
            }
        } else {
            if (JSONUtils.has(data, "Text")) {
                Object s = JSONUtils.get(data, "Text");
                // Chip text is set as-is and not parsed as HTML.
                if (s != null) {
                    chip.setText((String)s);
                } else {
                    chip.setText("");
                }
            }
        }

        if (JSONUtils.has(data, "TagString")) {
            // Stored under the chip_tag key and cast to String, so a numeric TagString throws
            // ClassCastException.
            String i = (String)JSONUtils.get(data, "TagString");
            chip.setTag(R.id.chip_tag, i);
        }
        if (JSONUtils.has(data, "Checked")) {
            Object i = JSONUtils.get(data, "Checked");
            if (i instanceof Boolean) {
                chip.setChecked((boolean)i);
            }
            if (i instanceof Integer) {
                chip.setChecked((int)i == 1);
            }
            if (i instanceof String) {
                // The string "1" also counts as checked here, unlike the other string flags in
                // this class, which accept only "true".
                boolean checked = ((String)i).equalsIgnoreCase("true") || ((String)i).equalsIgnoreCase("1");
                chip.setChecked(checked);
            }
        }
    }

    public static void bind(Context context, Button button, View markerView, JSONObject data) {
        DictionaryTextProvider textProvider = new DictionaryTextProvider(context);

        String dictionaryKey = context.getResources().getString(R.string.JSON_DICTIONARY);
        String textKey = context.getResources().getString(R.string.JSON_TEXT);

        int currentLang = ((DataProvider)context).getCurrentLanguage();

        if (JSONUtils.has(data, dictionaryKey) && !JSONUtils.isNull(data, dictionaryKey)) {
            int d = (int)JSONUtils.get(data, dictionaryKey);

            if (JSONUtils.has(data, textKey)) {
                Object jsonText = JSONUtils.get(data, textKey);
                int i = jsonText instanceof String ? Integer.parseInt((String)jsonText) : (int)jsonText;
                button.setText(textProvider.text(d, currentLang, i, null));
            }
        } else {
            if (JSONUtils.has(data, "Text")) {
                Object s = JSONUtils.get(data, "Text");
                if (s != null) {
                    button.setText((String)s);
                } else {
                    button.setText("");
                }
            }
        }

        if (JSONUtils.has(data, "Tag")) {
            int i = (int)JSONUtils.get(data, "Tag");
            // An integer Tag goes into the plain view tag, which getTag() returns.
            button.setTag(i);
        }
        if (JSONUtils.has(data, "TagString")) {
            String s = (String)JSONUtils.get(data, "TagString");
            // TagString is keyed by the button's own view id, so it must be read back with
            // getTag(button.getId()) and does not replace the plain tag set just above.
            button.setTag(button.getId(), s);
        }

        if (JSONUtils.has(data, "Visible")) {
            Object s = JSONUtils.get(data, "Visible");
            if (s instanceof Boolean) {
                button.setVisibility((boolean)s ? View.VISIBLE : View.GONE);
            }
            if (s instanceof String) {
                button.setVisibility(((String)s).equalsIgnoreCase("true") ? View.VISIBLE : View.GONE);
            }
            if (s instanceof Integer) {
                button.setVisibility((int)s == 1 ? View.VISIBLE : View.GONE);
            }
        }
        if (JSONUtils.has(data, "HitTest")) {
            Object i = JSONUtils.get(data, "HitTest");
            if (i instanceof Boolean) {
                button.setFocusable((boolean)i);
            }
            if (i instanceof String) {
                button.setFocusable(((String)i).equalsIgnoreCase("true"));
            }
        }

        if (JSONUtils.has(data, "TintColor")) {
            // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
            // IllegalArgumentException for a string it cannot parse.
            String t = (String)JSONUtils.get(data, "TintColor");


            // From Lollipop on, the colour tints the existing background and keeps its shape.
            // Earlier versions replace the background with a flat colour.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                button.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(t)));
            } else {
                button.setBackgroundColor(Color.parseColor(t));
            }
        }

        // Unlike the TextView overload, the layout params type is checked once for all four
        // margins; values are again raw pixels.
        if (button.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            if (JSONUtils.has(data, "marginLeft")) {
                int value = (int)JSONUtils.get(data, "marginLeft");
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) button.getLayoutParams();
                marginLayoutParams.setMargins(value, marginLayoutParams.topMargin, marginLayoutParams.rightMargin, marginLayoutParams.bottomMargin);
            }
            if (JSONUtils.has(data, "marginRight")) {
                int value = (int)JSONUtils.get(data, "marginRight");
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) button.getLayoutParams();
                marginLayoutParams.setMargins(marginLayoutParams.leftMargin, marginLayoutParams.topMargin, value, marginLayoutParams.bottomMargin);
            }
            if (JSONUtils.has(data, "marginBottom")) {
                int value = (int)JSONUtils.get(data, "marginBottom");
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) button.getLayoutParams();
                marginLayoutParams.setMargins(marginLayoutParams.leftMargin, marginLayoutParams.topMargin, marginLayoutParams.rightMargin, value);
            }
            if (JSONUtils.has(data, "marginTop")) {
                int value = (int)JSONUtils.get(data, "marginTop");
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) button.getLayoutParams();
                marginLayoutParams.setMargins(marginLayoutParams.leftMargin, value, marginLayoutParams.rightMargin, marginLayoutParams.bottomMargin);
            }
        }
    }

    public static void bind(Context context, RadioButton button, View markerView, JSONObject data) {
        DictionaryTextProvider textProvider = new DictionaryTextProvider(context);

        String dictionaryKey = context.getResources().getString(R.string.JSON_DICTIONARY);
        String textKey = context.getResources().getString(R.string.JSON_TEXT);

        int currentLang = ((DataProvider)context).getCurrentLanguage();

        if (JSONUtils.has(data, dictionaryKey) && !JSONUtils.isNull(data, dictionaryKey)) {
            int d = (int)JSONUtils.get(data, dictionaryKey);

            if (JSONUtils.has(data, textKey)) {
                Object jsonText = JSONUtils.get(data, textKey);
                int i = jsonText instanceof String ? Integer.parseInt((String)jsonText) : (int)jsonText;
                button.setText(textProvider.text(d, currentLang, i, null));
            }
        } else {
            if (JSONUtils.has(data, "Text")) {
                Object s = JSONUtils.get(data, "Text");
                if (s != null) {
                    button.setText((String)s);
                } else {
                    button.setText("");
                }
            }
        }

        if (JSONUtils.has(data, "Tag")) {
            int i = (int)JSONUtils.get(data, "Tag");
            // The integer Tag becomes the plain view tag.
            button.setTag(i);
        }

        // Stored as a Boolean under disable_payment_tag. Integer values are ignored, so the tag
        // stays unset when the JSON holds 0 or 1.
        if (JSONUtils.has(data, "DisablePayment")) {
            Object i = JSONUtils.get(data, "DisablePayment");
            if (i instanceof Boolean) {
                button.setTag(R.id.disable_payment_tag, (boolean)i);
            }
            if (i instanceof String) {
                button.setTag(R.id.disable_payment_tag, ((String)i).equalsIgnoreCase("true"));
            }
        }

        if (JSONUtils.has(data, "Visible")) {
            Object s = JSONUtils.get(data, "Visible");
            // Integer, Boolean and String are all accepted; false, 0 or any non-"true" string
            // hides the button with GONE.
            if (s instanceof Integer) {
                button.setVisibility((int)s == 1 ? View.VISIBLE : View.GONE);
            }
            if (s instanceof Boolean) {
                button.setVisibility((boolean) s ? View.VISIBLE : View.GONE);
            }
            if (s instanceof String) {
                button.setVisibility(((String) s).equalsIgnoreCase("true") ? View.VISIBLE : View.GONE);
            }
        }
        if (JSONUtils.has(data, "HitTest")) {
            Object i = JSONUtils.get(data, "HitTest");
            if (i instanceof Boolean) {
                button.setFocusable((boolean)i);
            }
            if (i instanceof String) {
                button.setFocusable(((String)i).equalsIgnoreCase("true"));
            }
        }

        // Only Boolean or any-case "true" check the button; an Integer Checked value is ignored
        // here.
        if (JSONUtils.has(data, "Checked")) {
            Object i = JSONUtils.get(data, "Checked");
            if (i instanceof Boolean) {
                button.setChecked((boolean)i);
            }
            if (i instanceof String) {
                button.setChecked(((String)i).equalsIgnoreCase("true"));
            }
        }
    }

    // Menu

    public static void bind(Context context, MenuItem menuItem, DataClickListener clickListener, JSONObject data) {
        DictionaryTextProvider textProvider = new DictionaryTextProvider(context);

        String dictionaryKey = context.getResources().getString(R.string.JSON_DICTIONARY);
        String textKey = context.getResources().getString(R.string.JSON_TEXT);

        String iconTextKey = context.getResources().getString(R.string.JSON_ICON_TEXT);
        String iconResourceKey = context.getResources().getString(R.string.JSON_ICON_RESOURCE);
        String iconResourceNameKey = context.getResources().getString(R.string.JSON_ICON_RESOURCE_NAME);
        int currentLang = ((DataProvider)context).getCurrentLanguage();

        // Starts empty, so the title is blank when neither branch below sets it. A dictionary key
        // that is present but JSON null skips both branches: the first because of isNull, the
        // second because has is true.
        String text = "";
        if (JSONUtils.has(data, dictionaryKey) && !JSONUtils.isNull(data, dictionaryKey)) {
            int d = (int) JSONUtils.get(data, dictionaryKey);
            if (JSONUtils.has(data, textKey)) {
                Object jsonText = JSONUtils.get(data, textKey);
                int i = jsonText instanceof String ? Integer.parseInt((String)jsonText) : (int)jsonText;

                text = textProvider.text(d, currentLang, i, null);
            }
        }
        // Without a dictionary the text key holds the title itself
        if (!JSONUtils.has(data, dictionaryKey) && JSONUtils.has(data, textKey)) {
            // Cast to String, so a numeric text value with no dictionary throws
            // ClassCastException.
            text = (String) JSONUtils.get(data, textKey);
        }
        menuItem.setTitle(text);

        // The three icon keys are applied in order (letter drawable, resource id, resource name),
        // so when several are present the last one wins.
        if (JSONUtils.has(data, iconTextKey)) {
            String text2 = (String)JSONUtils.get(data, iconTextKey);

            // Draws the given text inside a grey circle as the icon.
            menuItem.setIcon(TextDrawable.builder()
                    .buildRound(text2, Color.GRAY));
        }

        if (JSONUtils.has(data, iconResourceKey)) {
            int id = (int)JSONUtils.get(data, iconResourceKey);
            menuItem.setIcon(id);
        }

        if (JSONUtils.has(data, iconResourceNameKey)) {
            String id = (String)JSONUtils.get(data, iconResourceNameKey);

            // getIdentifier returns 0 when the package has no drawable with that name.
            int resId = context.getResources().getIdentifier(id, "drawable", context.getPackageName());
            menuItem.setIcon(resId);
        }
        // The listener receives the original item and its whole JSON object, so extra fields such
        // as a tag can be read on click. Returning true marks the click as handled.
        menuItem.setOnMenuItemClickListener(item -> {
            clickListener.onClick(menuItem, data);

            return true;
        });
    }

    /**
     * Adds one item per array element, in array order.
     */
    public static void bind(Context context, Menu menu, DataClickListener clickListener, JSONArray items) {
        for (int i = 0; i < items.length(); i++) {

            try {
                // Each element must be a JSONObject; another type throws ClassCastException, which
                // the JSONException catch below does not handle.
                JSONObject buttonData = (JSONObject)items.get(i);

                // Added with an empty title; bind then sets the real title, icon and listener.
                MenuItem menuItem = menu.add("");
                BindUtils.bind(context, menuItem, clickListener, buttonData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a one-entry menu from the system dictionary number in the integer resources.
     */
    public static void bindStandardMenu(Context context, Menu menu, DataClickListener clickListener) {
        String dictionaryKey = context.getResources().getString(R.string.JSON_DICTIONARY);
        String textKey = context.getResources().getString(R.string.JSON_TEXT);
        String iconResourceKey = context.getResources().getString(R.string.JSON_ICON_RESOURCE);
        String tagKey = context.getResources().getString(R.string.JSON_TAG);

        int dictionary = context.getResources().getInteger(R.integer.SYSTEM_DICTIONARY);

        JSONArray buttons = new JSONArray();

        JSONObject loginButtonData = new JSONObject();
        try {
            loginButtonData.put(dictionaryKey, dictionary);
            // Text and tag both hold -999. bind(MenuItem) reads only the text, but the whole
            // object, tag included, reaches the click listener.
            loginButtonData.put(textKey, -999);
            loginButtonData.put(tagKey, -999);

            buttons.put(loginButtonData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        BindUtils.bind(context, menu, clickListener, buttons);
    }

    // SignaturePad

    public static void bind(Context context, SignaturePad signaturePad, View markerView, JSONObject data) {
        // The stroke width is in pixels and is drawn on the marker's background, not on the pad
        // itself.
        if (JSONUtils.has(data, "StrokeWidth")) {
            int strokeWidth = (int)JSONUtils.get(data, "StrokeWidth");

            // markerView must contain a RelativeLayout with id relativeLayout whose background is
            // a GradientDrawable; otherwise this line or the cast below fails.
            RelativeLayout layout = (RelativeLayout)markerView.findViewById(R.id.relativeLayout);

            GradientDrawable drawable = (GradientDrawable)layout.getBackground();


            // On releases before Lollipop the stroke is left unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                drawable.setStroke(strokeWidth, context.getResources().getColor(R.color.colorAccent));
            }
        }
    }

    // FancyButton

    public static void bind(Context context, FancyButton fancyButton, View markerView, JSONObject data) {
        DictionaryTextProvider textProvider = new DictionaryTextProvider(context);

        String dictionaryKey = context.getResources().getString(R.string.JSON_DICTIONARY);
        String textKey = context.getResources().getString(R.string.JSON_TEXT);

        int currentLang = ((DataProvider)context).getCurrentLanguage();

        // Same text and tag rules as the Button overload; literal text is not HTML-parsed.
        if (JSONUtils.has(data, dictionaryKey) && !JSONUtils.isNull(data, dictionaryKey)) {
            int d = (int)JSONUtils.get(data, dictionaryKey);

            if (JSONUtils.has(data, textKey)) {
                Object jsonText = JSONUtils.get(data, textKey);
                int i = jsonText instanceof String ? Integer.parseInt((String)jsonText) : (int)jsonText;
                fancyButton.setText(textProvider.text(d, currentLang, i, null));
            }
        } else {
            if (JSONUtils.has(data, "Text")) {
                Object s = JSONUtils.get(data, "Text");
                if (s != null) {
                    fancyButton.setText((String)s);
                } else {
                    fancyButton.setText("");
                }
            }
        }

        if (JSONUtils.has(data, "Tag")) {
            int i = (int)JSONUtils.get(data, "Tag");
            fancyButton.setTag(i);
        }
        if (JSONUtils.has(data, "TagString")) {
            String s = (String)JSONUtils.get(data, "TagString");
            // Keyed by the button's own id, so it is read back with getTag(fancyButton.getId()).
            fancyButton.setTag(fancyButton.getId(), s);
        }

        if (JSONUtils.has(data, "Visible")) {
            Object s = JSONUtils.get(data, "Visible");
            if (s instanceof Boolean) {
                fancyButton.setVisibility((boolean)s ? View.VISIBLE : View.GONE);
            }
            if (s instanceof String) {
                fancyButton.setVisibility(((String)s).equalsIgnoreCase("true") ? View.VISIBLE : View.GONE);
            }
            if (s instanceof Integer) {
                fancyButton.setVisibility((int)s == 1 ? View.VISIBLE : View.GONE);
            }
        }
        // Only Boolean or String HitTest values change focusability, and touch-mode focus is not
        // set.
        if (JSONUtils.has(data, "HitTest")) {
            Object i = JSONUtils.get(data, "HitTest");
            if (i instanceof Boolean) {
                fancyButton.setFocusable((boolean)i);
            }
            if (i instanceof String) {
                fancyButton.setFocusable(((String)i).equalsIgnoreCase("true"));
            }
        }
    }

    // ProgressBar

    public static void bind(Context context, ProgressBar progressBar, View markerView, JSONObject data) {

        // Max is applied before Value, so the progress is clamped against the new maximum. For
        // example, Max 50 followed by Value 80 shows 50.
        if (JSONUtils.has(data, "Max")) {
            int max = (int)JSONUtils.get(data, "Max");
            progressBar.setMax(max);
        }
        if (JSONUtils.has(data, "Value")) {
            int value = (int)JSONUtils.get(data, "Value");
            progressBar.setProgress(value);
        }

        if (JSONUtils.has(data, "Visible")) {
            Object s = JSONUtils.get(data, "Visible");
            if (s instanceof Boolean) {
                progressBar.setVisibility((boolean)s ? View.VISIBLE : View.GONE);
            }
            if (s instanceof String) {
                progressBar.setVisibility(((String)s).equalsIgnoreCase("true") ? View.VISIBLE : View.GONE);
            }
            if (s instanceof Integer) {
                progressBar.setVisibility((int)s == 1 ? View.VISIBLE : View.GONE);
            }
        }
    }

    // View

    public static void bind(Context context, View view, View markerView, JSONObject data) {
        // The generic fallback for any other View type binds visibility and nothing else.
        if (JSONUtils.has(data, "Visible")) {
            Object s = JSONUtils.get(data, "Visible");
            if (s instanceof Boolean) {
                view.setVisibility((boolean)s ? View.VISIBLE : View.GONE);
            }
            if (s instanceof String) {
                view.setVisibility(((String)s).equalsIgnoreCase("true") ? View.VISIBLE : View.GONE);
            }
            if (s instanceof Integer) {
                view.setVisibility((int)s == 1 ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * A RelativeLayout argument resolves to this more specific overload rather than the View one,
     * so its "Visible" key has no effect.
     */
    public static void bind(Context context, RelativeLayout view, View markerView, JSONObject data) {

    }

    public static void bind(Context context, ImageView view, View markerView, JSONObject data) {
        if (JSONUtils.has(data, "Visible")) {
            Object s = JSONUtils.get(data, "Visible");
            if (s instanceof Boolean) {
                view.setVisibility((boolean)s ? View.VISIBLE : View.GONE);
            }
            if (s instanceof String) {
                view.setVisibility(((String)s).equalsIgnoreCase("true") ? View.VISIBLE : View.GONE);
            }
            if (s instanceof Integer) {
                view.setVisibility((int)s == 1 ? View.VISIBLE : View.GONE);
            }
        }

        // "content" holds Base64 image bytes. Invalid Base64 makes decode throw
        // IllegalArgumentException.
        if (JSONUtils.has(data, "content")) {
            Object s = JSONUtils.get(data, "content");
            if (s instanceof String) {
                byte[] decodedString = Base64.decode((String)s, Base64.DEFAULT);
                // decodeByteArray returns null when the bytes are not a supported image, and
                // passing null clears the image.
                Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

                view.setImageBitmap(decodedByte);
            }
        }
    }

}
