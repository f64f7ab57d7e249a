/*
 * Holds one group row's tag, title and subtitle, filled either through its setters or by
 * fromCursor from a database cursor. The setters turn null text into an empty string, so the
 * getters never return null text. fromCursor reads only the columns the cursor reports, and the
 * kept Context lets it look up the INTEGER_EMPTY resource.
 */
package pl.rennero.mspeed.list;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import pl.rennero.mspeed.R;
import pl.rennero.mspeed.database.helper.DatabaseHelper;

public class ListGroupDataModel implements Serializable{

    private int mTag;
    private String mTitle;
    private String mSubtitle;

    private final Context mContext;

    /**
     * Tag starts at the INTEGER_EMPTY resource value and both texts start empty, so an object read
     * from no matching columns still returns usable values.
     */
    ListGroupDataModel(Context context){
        mContext = context;
        mTag = context.getResources().getInteger(R.integer.INTEGER_EMPTY);
        mTitle = "";
        mSubtitle = "";
    }

    public int getTag() {
        return mTag;
    }

    public void setTag(int tag) { this.mTag = tag; }

    public String getTitle() { return mTitle; }

    public void setTitle(String title) {
        mTitle = title == null ? "" : title;
    }

    public String getSubtitle() { return mSubtitle; }

    public void setSubtitle(String subtitle) {
        mSubtitle = subtitle == null ? "" : subtitle;
    }

    void fromCursor(Cursor c) {
        String columnName;
        int columnIndex;

        // A column is read only when its index is greater than this value; any other result skips
        // that column.
        final int INTEGER_EMPTY = (int) mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);

        columnName = "Tag";
        columnIndex = DatabaseHelper.getColumnIndex(c, columnName);
        if (columnIndex > INTEGER_EMPTY) {
            // A null Tag ends the read early, so Text and Detail1 keep their defaults even when
            // the cursor has them.
            if (c.isNull(columnIndex)) return;
            setTag(c.getInt(columnIndex));
        }

        // Text fills the title and Detail1 the subtitle, and the setters turn any null into an
        // empty string.
        columnName = "Text";
        columnIndex = DatabaseHelper.getColumnIndex(c, columnName);
        if (columnIndex > INTEGER_EMPTY) {
            setTitle(c.getString(columnIndex));
        }

        columnName = "Detail1";
        columnIndex = DatabaseHelper.getColumnIndex(c, columnName);
        if (columnIndex > INTEGER_EMPTY) {
            setSubtitle(c.getString(columnIndex));
        }
    }
}
