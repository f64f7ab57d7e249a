/*
 * Holds one list row's tag, texts, image data, file name and the visibility of its delete button,
 * filled by the setters or by fromCursor from a database cursor. Every text setter turns null into
 * an empty string. The kept Context lets fromCursor read the INTEGER_EMPTY resource that decides
 * which cursor columns are read.
 */
package pl.rennero.mspeed.list;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import pl.rennero.mspeed.R;
import pl.rennero.mspeed.database.helper.DatabaseHelper;

public class RecyclerViewItemDataModel {
    /**
     * Stored as a long, but the constructor and fromCursor only supply int values, which are
     * widened on assignment.
     */
    private long mTag;
    private String mTitle;
    private String mSubtitle;
    private String mImageBase64;
    private String mImageUri;
    private String mFileName;
    /**
     * Holds a View visibility constant that the adapter passes straight to the button.
     */
    private int mDeleteState;

    private final Context mContext;

    public RecyclerViewItemDataModel(Context context){
        // Starts at the INTEGER_EMPTY resource value, with every text empty and the delete button
        // visible.
        mTag = (int) context.getResources().getInteger(R.integer.INTEGER_EMPTY);
        mContext = context;
        mTitle = "";
        mSubtitle = "";
        mImageBase64 = "";
        mImageUri = "";
        mFileName = "";
        mDeleteState = View.VISIBLE;
    }

    public long getTag() {
        return mTag;
    }

    public void setTag(long tag) { this.mTag = tag; }

    public String getTitle() { return mTitle; }

    public void setTitle(String title) {
        mTitle = title == null ? "" : title;
    }

    public String getSubtitle() { return mSubtitle; }

    public void setSubtitle(String subtitle) {
        mSubtitle = subtitle == null ? "" : subtitle;
    }

    public String getImageBase64() {
        return mImageBase64;
    }

    public void setImageBase64( String imageBase64) {
        mImageBase64 = imageBase64 == null ? "" : imageBase64;
    }

    public String getImageUri() {
        return mImageUri;
    }

    public void setImageUri( String imageUri) {
        mImageUri = imageUri == null ? "" : imageUri;
    }

    public String getFileName() { return mFileName; }

    public void setFileName(String fileName) {
        mFileName = fileName == null ? "" : fileName;
    }

    public int getDeleteState(){ return mDeleteState; }

    public void setDeleteState(int deleteButtonState) {  mDeleteState = deleteButtonState; }

    public void fromCursor(Cursor c) {
        String columnName;
        int columnIndex;

        // A column is read only when its index is greater than this value; any other result leaves
        // that field unchanged.
        final int INTEGER_EMPTY = (int) mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);

        columnName = "Tag";
        columnIndex = (int) DatabaseHelper.getColumnIndex(c, columnName);
        if (columnIndex > INTEGER_EMPTY) {
            // A null Tag stops the read, so every later column keeps its current value.
            if (c.isNull(columnIndex)) return;
            setTag(c.getInt(columnIndex));
        }

        columnName = "Title";
        columnIndex = (int) DatabaseHelper.getColumnIndex(c, columnName);
        if (columnIndex > INTEGER_EMPTY) {
            setTitle(c.getString(columnIndex));
        }

        columnName = "Subtitle";
        columnIndex = (int) DatabaseHelper.getColumnIndex(c, columnName);
        if (columnIndex > INTEGER_EMPTY) {
            setSubtitle(c.getString(columnIndex));
        }

        columnName = "FileName";
        columnIndex = (int) DatabaseHelper.getColumnIndex(c, columnName);
        if (columnIndex > INTEGER_EMPTY) {
            setFileName(c.getString(columnIndex));
        }

        // No column fills mImageUri; it changes only through setImageUri.
        columnName = "ImageBase64";
        columnIndex = (int) DatabaseHelper.getColumnIndex(c, columnName);
        if (columnIndex > INTEGER_EMPTY) {
            setImageBase64(c.getString(columnIndex));
        }

        columnName = "Delete";
        columnIndex = (int) DatabaseHelper.getColumnIndex(c, columnName);
        if (columnIndex > INTEGER_EMPTY) {
            // A stored 1 shows the delete button, and 0 or any other number hides it; for example,
            // Delete = 2 gives View.GONE.
            int boolValueDeleted = c.getInt(columnIndex);
            setDeleteState(boolValueDeleted == 1? View.VISIBLE : View.GONE );
        }
    }
}
