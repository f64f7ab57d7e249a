/*
 * Holds the display data for one list row: the constructor fills every field with a default, and
 * fromCursor then overwrites fields from the current row of a database cursor. Text fields start
 * as empty strings, visibility fields as View.GONE, integer tags as the INTEGER_EMPTY resource
 * value, and colors as the colorAccent resource or a fixed badge color. fromCursor looks up each
 * named column with DatabaseHelper.getColumnIndex and writes a field only when that index is
 * greater than INTEGER_EMPTY. Images arrive either as blobs or as a JSON definition drawn by
 * DataUtils.iconData, and are kept as ByteArrayInputStreams that their getters rewind on each
 * call.
 */
package pl.rennero.mspeed.list;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.rennero.mspeed.R;
import pl.rennero.mspeed.database.helper.DatabaseHelper;
import pl.rennero.mspeed.json.utils.JSONUtils;
import pl.rennero.mspeed.utils.DataUtils;

/**
 * Class that stores data of a single list item
 */

public class ListDataModel implements Serializable {
    // General info
    private final Context mContext;
    /**
     * Row identifier read from the "Tag" column; it stays INTEGER_EMPTY until fromCursor finds a
     * non-null value.
     */
    private int mTag;
    private int mIconTag;

    // Table references in database
    private String mNextTab;
    /**
     * Filled from the "NextTab", "NextTabTag" and "NextTabRecyclerViewItem" columns; fromCursor
     * turns a null into "" or INTEGER_EMPTY.
     */
    private int mNextTabTag;
    private String mNextTabRecyclerViewItem;

    /**
     * Left at INTEGER_EMPTY when the "PostRequest" column is absent or null.
     */
    private int mPostRequest;
    private String mUri; 
    private String mTitle;
    private String mSubtitle;  // Detail1
    private String mDetail;  // Detail2
    private String mSubdetail;  // Detail3
    private String mFooter;  // Detail4
    /**
     * Raw text of the "Detail" column, stored unparsed; it is not the same as mDetail, which comes
     * from "Detail2".
     */
    private String mDetailConfiguration;
    /**
     * Kept as the raw string from the "Text.Color" column; nothing in this class parses it into a
     * color int.
     */
    private String mTitleColor;  // Color for displayed text
    /**
     * Either the "Icon" blob or an icon drawn from "IconDefinition". Read it through getImage,
     * which rewinds the stream so each caller starts at the first byte.
     */
    private InputStream mImage;
    private String mImageText;
    /**
     * Built from the "InformationIcon" blob and rewound by getInformationImage in the same way as
     * mImage.
     */
    private InputStream mInformationImage;

    /**
     * Each of the indicator fields holds View.GONE or View.VISIBLE. fromCursor only ever switches
     * it to VISIBLE and never back to GONE.
     */
    private int mImageIndicator;
    private String mImageIndicatorText;
    private int mRightIndicator;
    private String mRightIndicatorText;
    private int mBootomLeftIndicator;
    private String mBootomLeftIndicatorText;
    private int mBootomRightIndicator;
    private String mBootomRightIndicatorText;
    /**
     * Not read from the cursor. It changes only through setChecked, which other classes in the
     * package can call.
     */
    private boolean mChecked;
    /**
     * Starts as View.GONE; only the package-level setCheckboxState changes it.
     */
    private int mCheckboxState;
    /**
     * Set to VISIBLE by fromCursor when the "Indicator" column holds a non-empty JSON array.
     */
    private int mIndicatorState;
    /**
     * Indicator labels are never filled from the cursor; they change only through their
     * package-level setters.
     */
    private String mIndicator1;
    private String mIndicator2;
    private String mIndicator3;
    private String mIndicator4;
    /**
     * All four indicator colors start as the colorAccent resource.
     */
    private int mIndicatorColor1;
    private int mIndicatorColor2;
    private int mIndicatorColor3;
    private int mIndicatorColor4;


    // Badges
    private String mBadge1;
    /**
     * Raw int taken from the "BadgeNState" column. Since it starts as View.GONE, it is meant to
     * hold a visibility constant.
     */
    private int mBadge1State;
    private int mBadge1TextColor;
    /**
     * Background color int. It stays at the fixed default unless a "BadgeNColor" string parses
     * through Color.parseColor.
     */
    private int mBadge1Color;
    private String mBadge2;
    private int mBadge2State;
    private int mBadge2TextColor;
    private int mBadge2Color;
    private String mBadge3;
    private int mBadge3State;
    private int mBadge3TextColor;
    private int mBadge3Color;

    // Constructor that sets all default values
    public ListDataModel(Context context) {
        // INTEGER_EMPTY is the "unset" marker for integer fields. fromCursor also compares column
        // indexes against it, so the same resource value controls both.
        mTag = context.getResources().getInteger(R.integer.INTEGER_EMPTY);
        mIconTag = context.getResources().getInteger(R.integer.INTEGER_EMPTY);
        // The context is kept because fromCursor needs it later to read INTEGER_EMPTY again.
        mContext = context;
        mNextTab = "";
        mNextTabTag = context.getResources().getInteger(R.integer.INTEGER_EMPTY);
        mNextTabRecyclerViewItem = "";
        mPostRequest = context.getResources().getInteger(R.integer.INTEGER_EMPTY);
        mUri = "";
        mTitle = "";
        mSubtitle = "";
        mDetail = "";
        mSubdetail = "";
        mFooter = "";
        mDetailConfiguration = "";
        mTitleColor = "";
        mImage = null;
        mImageText = "";
        mInformationImage = null;
        // Every visibility field starts hidden. A view shows one only after fromCursor or a setter
        // marks it VISIBLE.
        mImageIndicator = View.GONE;
        mRightIndicator = View.GONE;
        mImageIndicatorText = "";
        mRightIndicatorText = "";
        mBootomLeftIndicator = View.GONE;
        mBootomLeftIndicatorText = "";
        mBootomRightIndicator = View.GONE;
        mBootomRightIndicatorText = "";
        mChecked = false;
        mCheckboxState = View.GONE;
        mIndicatorState = View.GONE;
        mIndicator1 = "";
        mIndicator2 = "";
        mIndicator3 = "";
        mIndicator4 = "";
        // Colors are resolved once here from resources. Later changes to the theme do not reach a
        // model that already exists.
        mIndicatorColor1 = context.getResources().getColor(R.color.colorAccent);
        mIndicatorColor2 = context.getResources().getColor(R.color.colorAccent);
        mIndicatorColor3 = context.getResources().getColor(R.color.colorAccent);
        mIndicatorColor4 = context.getResources().getColor(R.color.colorAccent);
        mBadge1 = "";
        mBadge1State = View.GONE;
        mBadge1TextColor = context.getResources().getColor(R.color.colorAccent);
        // All three badges share this parsed default background color until a cursor row supplies
        // a different one.
        mBadge1Color = Color.parseColor("#FD8469");
        mBadge2 = "";
        mBadge2State = View.GONE;
        mBadge2TextColor = context.getResources().getColor(R.color.colorAccent);
        mBadge2Color = Color.parseColor("#FD8469");
        mBadge3 = "";
        mBadge3State = View.GONE;
        mBadge3TextColor = context.getResources().getColor(R.color.colorAccent);
        mBadge3Color = Color.parseColor("#FD8469");
    }

    public int getTag() {
        return mTag;
    }

    public void setTag(int tag) {
        mTag = tag;
    }

    public int getIconTag() {
        return mIconTag;
    }

    public void setIconTag(int tag) {
        mIconTag = tag;
    }

    String getNextTab() {
        return mNextTab;
    }

    private void setNextTab(String nextTab) {
        mNextTab = nextTab;
    }

    int getNextTabTag() {
        return mNextTabTag;
    }

    private void setNextTabTag(int nextTabTag) {
        mNextTabTag = nextTabTag;
    }

    String getNextTabRecyclerViewItem() {
        // Returns "" instead of null, because the public setter below stores whatever it is given,
        // including null.
        return mNextTabRecyclerViewItem == null ? "" : mNextTabRecyclerViewItem;
    }

    public void setNextTabRecyclerViewItem(String nextTabRecyclerViewItem) {
        mNextTabRecyclerViewItem = nextTabRecyclerViewItem;
    }

    int getPostRequest() {
        return mPostRequest;
    }

    private void setPostRequest(int postRequest) {
        mPostRequest = postRequest;
    }

    public String getUri() {
        return mUri;
    }

    public void setUri(String uri) {
        // A null URI becomes "", so callers can compare the result or call methods on it without a
        // null check. The title, subtitle, detail and footer setters below do the same.
        mUri = uri == null ? "" : uri;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title == null ? "" : title;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public void setSubtitle(String subtitle) {
        mSubtitle = subtitle == null ? "" : subtitle;
    }

    public String getDetail() {
        return mDetail;
    }

    public void setDetail(String detail) {
        mDetail = detail == null ? "" : detail;
    }

    public String getSubdetail() {
        return mSubdetail;
    }

    public void setSubdetail(String subdetail) {
        mSubdetail = subdetail;
    }

    public String getFooter() {
        return mFooter;
    }

    public void setFooter(String footer) {
        mFooter = footer == null ? "" : footer;
    }

    String getDetailConfiguration() {
        return mDetailConfiguration;
    }

    private void setDetailConfiguration(String detailConfiguration) {
        mDetailConfiguration = detailConfiguration == null ? "" : detailConfiguration;
    }

    String getTitleColor() {
        return mTitleColor;
    }

    private void setTitleColor(String titleColor) {
        mTitleColor = titleColor == null ? "" : titleColor;
    }

    /**
     * Rewinding matters because a renderer may read the same stream more than once, for example
     * when a list row is bound again. Without the reset, the second read would get no bytes.
     */
    InputStream getImage() {
        try {
            if (mImage != null) {
                // For a ByteArrayInputStream, reset goes back to the mark, which defaults to the
                // first byte. The catch below is there only because InputStream.reset declares
                // IOException.
                mImage.reset();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mImage;
    }

    private void setImage(InputStream image) {
        mImage = image;
    }

    String getImageText() {
        return mImageText;
    }

    private void setImageText(String imageText) {
        mImageText = imageText;
    }

    /**
     * Same rewind-then-return rule as getImage. It returns null when no "InformationIcon" blob was
     * read.
     */
    InputStream getInformationImage() {
        try {
            if (mInformationImage != null) {
               mInformationImage.reset();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mInformationImage;
    }

    private void setInformationImage(InputStream mInformationImage) {
        this.mInformationImage = mInformationImage;
    }

    int getImageIndicator() {
        return mImageIndicator;
    }

    private void setImageIndicator(int imageIndicator) {
        mImageIndicator = imageIndicator;
    }

    String getImageIndicatorText() {
        return mImageIndicatorText;
    }

    private void setImageIndicatorText(String imageIndicatorText) {
        mImageIndicatorText = imageIndicatorText == null ? "" : imageIndicatorText;
    }

    int getRightIndicator() {
        return mRightIndicator;
    }

    public void setRightIndicator(int rightIndicator) {
        mRightIndicator = rightIndicator;
    }

    String getRightIndicatorText() {
        return mRightIndicatorText;
    }

    public void setRightIndicatorText(String rightIndicatorText) {
        mRightIndicatorText = rightIndicatorText;
    }

    int getBootomLeftIndicator() {
        return mBootomLeftIndicator;
    }

    public void setBootomLeftIndicator(int bootomLeftIndicator) {
        mBootomLeftIndicator = bootomLeftIndicator;
    }

    String getBootomLeftIndicatorText() {
        return mBootomLeftIndicatorText;
    }

    public void setBootomLeftIndicatorText(String bootomLeftIndicatorText) {
        mBootomLeftIndicatorText = bootomLeftIndicatorText;
    }

    int getBootomRightIndicator() {
        return mBootomRightIndicator;
    }

    public void setBootomRightIndicator(int bootomRightIndicator) {
        mBootomRightIndicator = bootomRightIndicator;
    }

    String getBootomRightIndicatorText() {
        return mBootomRightIndicatorText;
    }

    public void setBootomRightIndicatorText(String bootomRightIndicatorText) {
        mBootomRightIndicatorText = bootomRightIndicatorText;
    }

    boolean getChecked() {
        return mChecked;
    }

    /**
     * Visible only within the package, so only list classes can toggle the checked flag.
     */
    void setChecked(boolean checked) {
        mChecked = checked;
    }

    public int getCheckboxState() {
        return mCheckboxState;
    }

    void setCheckboxState(int checkboxState) {
        mCheckboxState = checkboxState;
    }

    int getIndicatorState() {
        return mIndicatorState;
    }

    void setIndicatorState(int indicatorState) {
        mIndicatorState = indicatorState;
    }

    public String getIndicator1() {
        return mIndicator1;
    }

    void setIndicator1(String indicator1) {
        mIndicator1 = indicator1;
    }

    public int getIndicatorColor1() {
        return mIndicatorColor1;
    }

    void setIndicatorColor1(int indicatorColor1) {
        mIndicatorColor1 = indicatorColor1;
    }

    public String getIndicator2() {
        return mIndicator2;
    }

    void setIndicator2(String indicator2) {
        mIndicator2 = indicator2;
    }

    public int getIndicatorColor2() {
        return mIndicatorColor2;
    }

    void setIndicatorColor2(int indicatorColor2) {
        mIndicatorColor2 = indicatorColor2;
    }

    public String getIndicator3() {
        return mIndicator3;
    }

    void setIndicator3(String indicator3) {
        mIndicator3 = indicator3;
    }

    public int getIndicatorColor3() {
        return mIndicatorColor3;
    }

    void setIndicatorColor3(int indicatorColor3) {
        mIndicatorColor3 = indicatorColor3;
    }

    public String getIndicator4() {
        return mIndicator4;
    }

    void setIndicator4(String indicator4) {
        mIndicator4 = indicator4;
    }

    public int getIndicatorColor4() {
        return mIndicatorColor4;
    }

    void setIndicatorColor4(int indicatorColor4) {
        mIndicatorColor4 = indicatorColor4;
    }

    String getBadge1() {
        return mBadge1;
    }

    private void setBadge1(String badge1) {
        mBadge1 = badge1;
    }

    int getBadge1State() {
        return mBadge1State;
    }

    private void setBadge1State(int badge1State) {
        mBadge1State = badge1State;
    }

    int getBadge1TextColor() {
        return mBadge1TextColor;
    }

    private void setBadge1TextColor(int badge1TextColor) {
        mBadge1TextColor = badge1TextColor;
    }

    int getBadge1Color() {
        return mBadge1Color;
    }

    private void setBadge1Color(int badge1Color) {
        mBadge1Color = badge1Color;
    }

    String getBadge2() {
        return mBadge2;
    }

    private void setBadge2(String badge2) {
        mBadge2 = badge2;
    }

    int getBadge2State() {
        return mBadge2State;
    }

    private void setBadge2State(int badge2State) {
        mBadge2State = badge2State;
    }

    int getBadge2TextColor() {
        return mBadge2TextColor;
    }

    private void setBadge2TextColor(int badge2TextColor) {
        mBadge2TextColor = badge2TextColor;
    }

    int getBadge2Color() {
        return mBadge2Color;
    }

    private void setBadge2Color(int badge2Color) {
        mBadge2Color = badge2Color;
    }

    String getBadge3() {
        return mBadge3;
    }

    private void setBadge3(String badge3) {
        mBadge3 = badge3;
    }

    int getBadge3State() {
        return mBadge3State;
    }

    private void setBadge3State(int badge3State) {
        mBadge3State = badge3State;
    }

    int getBadge3TextColor() {
        return mBadge3TextColor;
    }

    private void setBadge3TextColor(int badge3TextColor) {
        mBadge3TextColor = badge3TextColor;
    }

    int getBadge3Color() {
        return mBadge3Color;
    }

    private void setBadge3Color(int badge3Color) {
        mBadge3Color = badge3Color;
    }

    // Assign data from cursor to variables
    public void fromCursor(Cursor cursor) {
        // The INTEGER_EMPTY resource value acts as the lower bound. A column is read only when its
        // index is strictly greater than it.
        int empty = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);

        int tagIndex = DatabaseHelper.getColumnIndex(cursor, "Tag");
        if (tagIndex > empty) {
            // A present but null "Tag" ends the method right away. Every later column is then
            // skipped, and the other fields keep the values they had, either the constructor
            // defaults or earlier ones.
            if (cursor.isNull(tagIndex)) {
                return;
            }
            setTag(cursor.getInt(tagIndex));
        }

        int iconTagIndex = DatabaseHelper.getColumnIndex(cursor, "IconTag");
        // A null IconTag is ignored, so the existing value (INTEGER_EMPTY by default) stays in
        // place.
        if (iconTagIndex > empty) {
            if (!cursor.isNull(iconTagIndex)) {
                setIconTag(cursor.getInt(iconTagIndex));
            }
        }

        int nextTabIndex = DatabaseHelper.getColumnIndex(cursor, "NextTab");
        if (nextTabIndex > empty) {
            // Unlike IconTag, a null NextTab clears the field to "". So the value from an earlier
            // call is overwritten, not kept.
            setNextTab(cursor.isNull(nextTabIndex) ? "" : cursor.getString(nextTabIndex));
        }

        int nextTabTagIndex = DatabaseHelper.getColumnIndex(cursor, "NextTabTag");
        if (nextTabTagIndex > empty) {
            // A null NextTabTag resets the field to INTEGER_EMPTY instead of leaving the old
            // value.
            setNextTabTag(cursor.isNull(nextTabTagIndex) ? empty : cursor.getInt(nextTabTagIndex));
        }

        int recyclerViewItemNextTabIndex = DatabaseHelper.getColumnIndex(cursor, "NextTabRecyclerViewItem");
        if (recyclerViewItemNextTabIndex > empty) {
            setNextTabRecyclerViewItem(cursor.isNull(recyclerViewItemNextTabIndex) ? "" : cursor.getString(recyclerViewItemNextTabIndex));
        }

        int postIndex = DatabaseHelper.getColumnIndex(cursor, "PostRequest");
        if (postIndex > empty) {
            if (!cursor.isNull(postIndex)) {
                setPostRequest(cursor.getInt(postIndex));
            }
        }

        int uriIndex = DatabaseHelper.getColumnIndex(cursor, "Uri");
        if (uriIndex > empty) {
            // getString may give null for a null column. setUri turns that into "". The title,
            // color, detail, footer and configuration setters below handle null the same way.
            setUri(cursor.getString(uriIndex));
        }

        int titleIndex = DatabaseHelper.getColumnIndex(cursor, "Text");
        if (titleIndex > empty) {
            setTitle(cursor.getString(titleIndex));
        }

        int titleColorIndex = DatabaseHelper.getColumnIndex(cursor, "Text.Color");
        if (titleColorIndex > empty) {
            setTitleColor(cursor.getString(titleColorIndex));
        }

        int subtitleIndex = DatabaseHelper.getColumnIndex(cursor, "Detail1");
        if (subtitleIndex > empty) {
            setSubtitle(cursor.getString(subtitleIndex));
        }

        int detailIndex = DatabaseHelper.getColumnIndex(cursor, "Detail2");
        if (detailIndex > empty) {
            setDetail(cursor.getString(detailIndex));
        }

        int subdetailIndex = DatabaseHelper.getColumnIndex(cursor, "Detail3");
        if (subdetailIndex > empty) {
            setSubdetail(cursor.getString(subdetailIndex));
        }

        int footerIndex = DatabaseHelper.getColumnIndex(cursor, "Detail4");
        if (footerIndex > empty) {
            setFooter(cursor.getString(footerIndex));
        }

        // The bare "Detail" column fills the configuration string, not the "Detail1"–"Detail4"
        // text lines above.
        int detailConfigurationIndex = DatabaseHelper.getColumnIndex(cursor, "Detail");
        if (detailConfigurationIndex > empty) {
            setDetailConfiguration(cursor.getString(detailConfigurationIndex));
        }

        // A non-null "Icon" blob is wrapped in a stream over the byte array that getCursor
        // returned.
        int imageIndex = DatabaseHelper.getColumnIndex(cursor, "Icon");
        if (imageIndex > empty) {
            if (!cursor.isNull(imageIndex)) {
                byte[] blob = cursor.getBlob(imageIndex);
                setImage(new ByteArrayInputStream(blob));
            }
        }

        int imageDefinitionIndex = DatabaseHelper.getColumnIndex(cursor, "IconDefinition");
        if (imageDefinitionIndex > empty) {
            if (!cursor.isNull(imageDefinitionIndex)) {
                try {
                    // IconDefinition is read after Icon. If it holds a valid definition, its drawn
                    // image replaces any blob image set just above.
                    JSONObject json = new JSONObject(cursor.getString(imageDefinitionIndex));
                    // The definition needs both "color" and "text" to draw anything. If either key
                    // is missing, mImage keeps its earlier value.
                    if (JSONUtils.has(json, "color")) {
                        String color = (String) JSONUtils.get(json, "color");
                        if (JSONUtils.has(json, "text")) {
                            String text = (String) JSONUtils.get(json, "text");

                            String textColor = "";
                            if (JSONUtils.has(json, "textColor")) {
                                textColor = (String) JSONUtils.get(json, "textColor");
                            }

                            // An absent or empty textColor falls back to white text. For example,
                            // {"color":"red","text":"AB"} draws "AB" in white on a red background.
                            byte[] blob = DataUtils.iconData(text, Color.parseColor(color), "".equals(textColor) ? Color.WHITE : Color.parseColor(textColor));
                            setImage(new ByteArrayInputStream(blob));
                        }
                    }
                } catch (Exception e) {
                    // Any failure is printed and then ignored: invalid JSON, a value that is not a
                    // string, or a color Color.parseColor rejects. mImage then keeps whatever the
                    // "Icon" column set.
                    e.printStackTrace();
                }
            }
        }

        // Handled the same way as "Icon": a non-null blob becomes a stream, and a null value
        // leaves the field unchanged.
        int informationImageIndex = DatabaseHelper.getColumnIndex(cursor, "InformationIcon");
        if (informationImageIndex > empty) {
            if (!cursor.isNull(informationImageIndex)) {
                byte[] blob = cursor.getBlob(informationImageIndex);
                setInformationImage(new ByteArrayInputStream(blob));
            }
        }

        // Set indicator
        int iconIndicatorIndex = DatabaseHelper.getColumnIndex(cursor, "IconIndicator");
        if (iconIndicatorIndex > empty) {
            if (!cursor.isNull(iconIndicatorIndex)) {
                // Only whether the value is null matters here. Any non-null content, even 0 or "",
                // makes the image indicator visible.
                setImageIndicator(View.VISIBLE);
            }
        }

        // Set indicator text
        int iconIndicatorTextIndex = DatabaseHelper.getColumnIndex(cursor, "IconIndicatorText");
        if (iconIndicatorTextIndex > empty) {
            if (!cursor.isNull(iconIndicatorTextIndex)) {
                // Text is set separately from visibility, so text can be stored while its
                // indicator stays hidden.
                setImageIndicatorText(cursor.getString(iconIndicatorTextIndex));
            }
        }

        // Set right indicator
        int rightIndicatorIndex = DatabaseHelper.getColumnIndex(cursor, "RightIndicator");
        if (rightIndicatorIndex > empty) {
            if (!cursor.isNull(rightIndicatorIndex)) {
                // Presence alone makes the right indicator visible, just as with IconIndicator.
                setRightIndicator(View.VISIBLE);
            }
        }

        // Set indicator text
        int rightIndicatorTextIndex = DatabaseHelper.getColumnIndex(cursor, "RightIndicatorText");
        if (rightIndicatorTextIndex > empty) {
            if (!cursor.isNull(rightIndicatorTextIndex)) {
                setRightIndicatorText(cursor.getString(rightIndicatorTextIndex));
            }
        }

        // Set bootom left indicator
        int bottomLeftIndicatorIndex = DatabaseHelper.getColumnIndex(cursor, "BootomLeftIndicator");
        if (bottomLeftIndicatorIndex > empty) {
            if (!cursor.isNull(bottomLeftIndicatorIndex)) {
                // The bottom-left indicator follows the same null check. The column names are
                // spelled "Bootom" to match the database.
                setBootomLeftIndicator(View.VISIBLE);
            }
        }

        // Set indicator text
        int bottomLeftIndicatorTextIndex = DatabaseHelper.getColumnIndex(cursor, "BootomLeftIndicatorText");
        if (bottomLeftIndicatorTextIndex > empty) {
            if (!cursor.isNull(bottomLeftIndicatorTextIndex)) {
                setBootomLeftIndicatorText(cursor.getString(bottomLeftIndicatorTextIndex));
            }
        }

        // Set bootom right indicator
        int bottomRightIndicatorIndex = DatabaseHelper.getColumnIndex(cursor, "BootomRightIndicator");
        if (bottomRightIndicatorIndex > empty) {
            if (!cursor.isNull(bottomRightIndicatorIndex)) {
                // The bottom-right indicator follows the same rule: any non-null value shows it.
                setBootomRightIndicator(View.VISIBLE);
            }
        }

        // Set indicator text
        int BRIndexTextIndex = DatabaseHelper.getColumnIndex(cursor, "BootomRightIndicatorText");
        if (BRIndexTextIndex > empty) {
            if (!cursor.isNull(BRIndexTextIndex)) {
                setBootomRightIndicatorText(cursor.getString(BRIndexTextIndex));
            }
        }

        int indicatorsIndex = DatabaseHelper.getColumnIndex(cursor, "Indicator");
        // The column must hold a JSON array. Only its length is used here, and none of its
        // elements reach mIndicator1–4.
        if (indicatorsIndex > empty && !cursor.isNull(indicatorsIndex)) {
            try {
                JSONArray json = new JSONArray(cursor.getString(indicatorsIndex));
                // An empty array "[]" leaves the indicators hidden. Any element at all shows them.
                if (json.length() > 0) {
                    setIndicatorState(View.VISIBLE);
                }
            } catch (JSONException e) {
                // If the indicator text cannot be parsed, mIndicatorState keeps its current value
                // and processing moves on to the badges.
                e.printStackTrace();
            }
        }

        // Set badges
        int badge1ndex = DatabaseHelper.getColumnIndex(cursor, "Badge1");
        if (badge1ndex > empty) {
            if (!cursor.isNull(badge1ndex)) {
                // A null badge text leaves the field at its default "".
                setBadge1(cursor.getString(badge1ndex));
            }
        }

        int badge1StateIndex = DatabaseHelper.getColumnIndex(cursor, "Badge1State");
        if (badge1StateIndex > empty) {
            if (!cursor.isNull(badge1StateIndex)) {
                // The stored state is the raw integer from the database. It is assumed to be a
                // View visibility constant such as View.VISIBLE.
                setBadge1State(cursor.getInt(badge1StateIndex));
            }
        }

        int badge1TextColorIndex = DatabaseHelper.getColumnIndex(cursor, "Badge1TextColor");
        if (badge1TextColorIndex > empty) {
            if (!cursor.isNull(badge1TextColorIndex)) {
                // This call is not inside a try block. If Color.parseColor rejects the string, it
                // throws IllegalArgumentException out of fromCursor, and the remaining badge
                // columns are not read.
                setBadge1TextColor(Color.parseColor(cursor.getString(badge1TextColorIndex)));
            }
        }

        int badge1ColorIndex = DatabaseHelper.getColumnIndex(cursor, "Badge1Color");
        if (badge1ColorIndex > empty) {
            if (!cursor.isNull(badge1ColorIndex)) {
                // Same parsing as the text color. A valid string replaces the fixed default
                // background for badge 1.
                setBadge1Color(Color.parseColor(cursor.getString(badge1ColorIndex)));
            }
        }

        int badge2ndex = DatabaseHelper.getColumnIndex(cursor, "Badge2");
        if (badge2ndex > empty) {
            if (!cursor.isNull(badge2ndex)) {
                // Badge 2 repeats badge 1's rules: null columns keep defaults, and color strings
                // go through Color.parseColor.
                setBadge2(cursor.getString(badge2ndex));
            }
        }

        int badge2StateIndex = DatabaseHelper.getColumnIndex(cursor, "Badge2State");
        if (badge2StateIndex > empty) {
            if (!cursor.isNull(badge2StateIndex)) {
                setBadge2State(cursor.getInt(badge2StateIndex));
            }
        }

        int badge2TextColorIndex = DatabaseHelper.getColumnIndex(cursor, "Badge2TextColor");
        if (badge2TextColorIndex > empty) {
            if (!cursor.isNull(badge2TextColorIndex)) {
                setBadge2TextColor(Color.parseColor(cursor.getString(badge2TextColorIndex)));
            }
        }

        int badge2ColorIndex = DatabaseHelper.getColumnIndex(cursor, "Badge2Color");
        if (badge2ColorIndex > empty) {
            if (!cursor.isNull(badge2ColorIndex)) {
                // A malformed Badge2Color string throws here as well, before any of badge 3's
                // columns are read.
                setBadge2Color(Color.parseColor(cursor.getString(badge2ColorIndex)));
            }
        }

        int badge3Index = DatabaseHelper.getColumnIndex(cursor, "Badge3");
        if (badge3Index > empty) {
            if (!cursor.isNull(badge3Index)) {
                // Badge 3 follows the same sequence: text, state, text color, then background
                // color.
                setBadge3(cursor.getString(badge3Index));
            }
        }

        int badge3StateIndex = DatabaseHelper.getColumnIndex(cursor, "Badge3State");
        if (badge3StateIndex > empty) {
            if (!cursor.isNull(badge3StateIndex)) {
                setBadge3State(cursor.getInt(badge3StateIndex));
            }
        }

        int badge3TextColorIndex = DatabaseHelper.getColumnIndex(cursor, "Badge3TextColor");
        if (badge3TextColorIndex > empty) {
            if (!cursor.isNull(badge3TextColorIndex)) {
                setBadge3TextColor(Color.parseColor(cursor.getString(badge3TextColorIndex)));
            }
        }

        int badge3ColorIndex = DatabaseHelper.getColumnIndex(cursor, "Badge3Color");
        if (badge3ColorIndex > empty) {
            if (!cursor.isNull(badge3ColorIndex)) {
                // This is the last column read. A parse failure here leaves every earlier field
                // already set.
                setBadge3Color(Color.parseColor(cursor.getString(badge3ColorIndex)));
            }
        }
    }
}
