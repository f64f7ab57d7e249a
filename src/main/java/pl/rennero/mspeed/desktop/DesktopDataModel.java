package pl.rennero.mspeed.desktop;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

import pl.rennero.mspeed.R;
import pl.rennero.mspeed.database.helper.DatabaseHelper;
import pl.rennero.mspeed.json.utils.JSONUtils;
import pl.rennero.mspeed.utils.DataUtils;

/**
 * Class that stores data of a single desktop tile,
 * one row of the desktop configuration sql.
 *
 * Columns read (names are case-insensitive, all optional):
 * <ul>
 *     <li>Visible - integer 0/1 (or 'true'/'false'); missing or NULL: visible</li>
 *     <li>Enabled - integer 0/1 (or 'true'/'false'); missing or NULL: enabled</li>
 *     <li>Text - text of the tile</li>
 *     <li>Icon - BLOB with the image of the tile</li>
 *     <li>ImageId - id of a row of the Image table, used when there is no Icon</li>
 *     <li>IconDefinition - JSON: "backgroundColor" colours the tile background;
 *         "color" + "text" (+ "textColor") draw a text icon when there is no Icon / ImageId</li>
 *     <li>Badge - text of the badge, no badge when empty or NULL</li>
 *     <li>BadgeImage - name of the drawable shown behind the badge text
 *         (default R.drawable.decktop_background)</li>
 * </ul>
 * Every column except BLOBs is also given by getJsonObject(), the data of a tile click:
 * Tag (integer, the desktop circle tag), CircleClickTag, NextTabTag, Detail1..6,
 * ResponseMessage, ToastMessage and so on. A "{json}" column is merged into it.
 * ItemLabel and DesktopBadge of the same row are read by DesktopFragment.
 */

public class DesktopDataModel {
    private final Context mContext;

    private boolean mVisible;
    private boolean mEnabled;
    private String mText;
    private JSONObject mIconDefinition;
    private byte[] mImage;
    private String mBadge;
    private int mBadgeImage;
    private JSONObject mJsonObject;

    // Constructor that sets all default values
    public DesktopDataModel(Context context) {
        mContext = context;
        mVisible = true;
        mEnabled = true;
        mText = "";
        mIconDefinition = null;
        mImage = null;
        mBadge = "";
        mBadgeImage = R.drawable.decktop_background;
        mJsonObject = new JSONObject();
    }

    public boolean getVisible() {
        return mVisible;
    }

    public boolean getEnabled() {
        return mEnabled;
    }

    public String getText() {
        return mText;
    }

    public JSONObject getIconDefinition() {
        return mIconDefinition;
    }

    // A new stream on every call, the adapter decodes it each time the tile is bound
    public InputStream getImage() {
        return mImage == null ? null : new ByteArrayInputStream(mImage);
    }

    public String getBadge() {
        return mBadge;
    }

    public int getBadgeImage() {
        return mBadgeImage;
    }

    public JSONObject getJsonObject() {
        return mJsonObject;
    }

    // Assign data from cursor to variables
    public void fromCursor(Cursor cursor) {
        // A column counts as present only when its index is above INTEGER_EMPTY.
        int empty = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);

        // Built from every column, independent of the tile fields read below.
        mJsonObject = rowToJson(cursor);

        int visibleIndex = DatabaseHelper.getColumnIndex(cursor, "Visible");
        if (visibleIndex > empty) {
            // NULL reads as true (see readBoolean), so a NULL Visible keeps the tile shown.
            mVisible = readBoolean(cursor, visibleIndex);
        }

        int enabledIndex = DatabaseHelper.getColumnIndex(cursor, "Enabled");
        if (enabledIndex > empty) {
            mEnabled = readBoolean(cursor, enabledIndex);
        }

        int textIndex = DatabaseHelper.getColumnIndex(cursor, "Text");
        if (textIndex > empty) {
            mText = cursor.isNull(textIndex) ? "" : cursor.getString(textIndex);
        }

        int imageIndex = DatabaseHelper.getColumnIndex(cursor, "Icon");
        if (imageIndex > empty) {
            // A NULL Icon leaves mImage null, so ImageId and then IconDefinition can still supply
            // one.
            if (!cursor.isNull(imageIndex)) {
                mImage = cursor.getBlob(imageIndex);
            }
        }

        int imageIdIndex = DatabaseHelper.getColumnIndex(cursor, "ImageId");
        // Image priority: Icon, then ImageId, then the IconDefinition text icon. Each is used only
        // when the earlier ones gave nothing.
        if (imageIdIndex > empty && mImage == null) {
            if (!cursor.isNull(imageIdIndex)) {
                try (InputStream inputStream = DatabaseHelper.self(mContext).getImage(mContext, cursor.getInt(imageIdIndex))) {
                    if (inputStream != null) {
                        // Held as bytes so getImage() can hand out a fresh stream on every bind;
                        // try-with-resources closes the source stream.
                        mImage = IOUtils.toByteArray(inputStream);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        int imageDefinitionIndex = DatabaseHelper.getColumnIndex(cursor, "IconDefinition");
        if (imageDefinitionIndex > empty) {
            if (!cursor.isNull(imageDefinitionIndex)) {
                try {
                    JSONObject json = new JSONObject(cursor.getString(imageDefinitionIndex));
                    // Kept even when an image already exists, so "backgroundColor" still applies.
                    // It is also kept when the text icon below fails.
                    mIconDefinition = json;
                    if (mImage == null && JSONUtils.has(json, "color") && JSONUtils.has(json, "text")) {
                        // A non-string value throws ClassCastException and an unknown colour makes
                        // parseColor throw IllegalArgumentException. Both are caught, and the tile
                        // is left without a text icon.
                        String color = (String) JSONUtils.get(json, "color");
                        String text = (String) JSONUtils.get(json, "text");

                        String textColor = "";
                        if (JSONUtils.has(json, "textColor")) {
                            textColor = (String) JSONUtils.get(json, "textColor");
                        }

                        // A missing or empty textColor draws the text in white.
                        mImage = DataUtils.iconData(text, Color.parseColor(color), "".equals(textColor) ? Color.WHITE : Color.parseColor(textColor));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        int badgeIndex = DatabaseHelper.getColumnIndex(cursor, "Badge");
        if (badgeIndex > empty) {
            mBadge = cursor.isNull(badgeIndex) ? "" : cursor.getString(badgeIndex);
        }

        int badgeImageIndex = DatabaseHelper.getColumnIndex(cursor, "BadgeImage");
        if (badgeImageIndex > empty) {
            if (!cursor.isNull(badgeImageIndex)) {
                // getIdentifier returns 0 for an unknown name, and the default background is then
                // kept.
                int resId = mContext.getResources().getIdentifier(cursor.getString(badgeImageIndex), "drawable", mContext.getPackageName());
                if (resId != 0) {
                    mBadgeImage = resId;
                }
            }
        }
    }

    private static boolean readBoolean(Cursor cursor, int index) {
        if (cursor.isNull(index)) {
            return true;
        }
        // Strings count as true only for "1" or "true" in any case, after trimming; "yes" is
        // false.
        if (cursor.getType(index) == Cursor.FIELD_TYPE_STRING) {
            String value = cursor.getString(index).trim();
            return "1".equals(value) || "true".equalsIgnoreCase(value);
        }
        // A float column is truncated by getInt, so 0.5 reads as false.
        return cursor.getInt(index) != 0;
    }

    /*
     * The row as JSON, typed as DatabaseHelper.cursorToJSONObject does. BLOB columns
     * (Icon) are left out: cursorToJSONObject reads them with getString, which throws.
     * */
    private JSONObject rowToJson(Cursor cursor) {
        JSONObject json = new JSONObject();
        JSONObject merged = null;

        for (int i = 0; i < cursor.getColumnCount(); i += 1) {
            String columnName = cursor.getColumnName(i);
            try {
                switch (cursor.getType(i)) {
                    case Cursor.FIELD_TYPE_INTEGER:
                        json.put(columnName, cursor.getInt(i));
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        json.put(columnName, cursor.getDouble(i));
                        break;
                    case Cursor.FIELD_TYPE_STRING:
                        // The "{json}" column is not stored as a key; it is merged in after the
                        // loop. An empty value is skipped, and invalid JSON is caught and ignored.
                        if ("{json}".equalsIgnoreCase(columnName)) {
                            if (!"".equalsIgnoreCase(cursor.getString(i))) {
                                merged = new JSONObject(cursor.getString(i));
                            }
                        } else {
                            json.put(columnName, cursor.getString(i));
                        }
                        break;
                    // NULL and BLOB columns are left out of the JSON.
                    default:
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (merged != null) {
            // Applied after all columns are read, so the position of the "{json}" column does not
            // matter.
            json = JSONUtils.rightClone(json, merged);
        }
        return json;
    }
}
