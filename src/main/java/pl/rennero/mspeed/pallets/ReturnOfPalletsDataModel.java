/*
 * Holds one row of the pallet-return list: a box name, a declared and a counted amount, an integer
 * tag, and the delete label and visibility for the row. The constructor sets the defaults;
 * fromCursor then overwrites only the fields whose columns exist in the current cursor row.
 */
package pl.rennero.mspeed.pallets;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import pl.rennero.mspeed.R;
import pl.rennero.mspeed.database.helper.DatabaseHelper;

public class ReturnOfPalletsDataModel {

    private final Context mContext;
    private int mTag;
    private String mBox;
    private Integer mDeclaredAmout;
    private Integer mAmount;
    private String mDeleteLabel;
    private int mDeleteVisibility;

    public ReturnOfPalletsDataModel(Context context) {
        // The tag starts at the INTEGER_EMPTY resource value, the same sentinel used to detect
        // missing columns.
        this.mTag = context.getResources().getInteger(R.integer.INTEGER_EMPTY);
        this.mContext = context;
        this.mBox = "";
        this.mAmount = this.mDeclaredAmout = 0;
        this.mDeleteLabel = "";
        // Delete stays hidden unless fromCursor reads a DeleteVisible value of 1.
        this.mDeleteVisibility = View.GONE;
    }

    public int getTag() {
        return mTag;
    }

    public void setTag(int tag) {
        this.mTag = tag;
    }

    public String getBox() {
        return mBox;
    }

    public void setBox(String box) {
        this.mBox = box;
    }

    public Integer getDeclaredAmout() {
        return mDeclaredAmout;
    }

    public void setDeclaredAmout(Integer declaredAmout) {
        this.mDeclaredAmout = declaredAmout;
    }

    public Integer getAmount() {
        return mAmount;
    }

    public void setAmount(Integer amount) {
        this.mAmount = amount;
    }

    public String getDeleteLabel() {
        return mDeleteLabel;
    }

    public void setDeleteLabel(String deleteLabel) {
        this.mDeleteLabel = deleteLabel;
    }

    public int getDeleteVisibility() {
        return mDeleteVisibility;
    }

    public void setDeleteVisibility(int deleteVisibility) {
        this.mDeleteVisibility = deleteVisibility;
    }

    /**
     * A column counts only when its index is above INTEGER_EMPTY. When the Tag column exists but
     * is NULL, the method returns at once, so box, amounts and visibility keep their constructor
     * defaults.
     */
    public void fromCursor(Cursor cursor) {

        int emptyValue = this.mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);

        int tagColumnIndex = DatabaseHelper.getColumnIndex(cursor, "Tag");
        if (tagColumnIndex > emptyValue) {

            if (cursor.isNull(tagColumnIndex)) {
                return;
            }

            this.setTag(cursor.getInt(tagColumnIndex));
        }

        int boxColumnIndex = DatabaseHelper.getColumnIndex(cursor, "Box");
        if (boxColumnIndex > emptyValue) {
            this.setBox(cursor.getString(boxColumnIndex));
        }

        int declaredAmountIndex = DatabaseHelper.getColumnIndex(cursor, "DeclaredAmount");
        if (declaredAmountIndex > emptyValue) {
            this.setDeclaredAmout(cursor.getInt(declaredAmountIndex));
        }

        int amountIndex = DatabaseHelper.getColumnIndex(cursor, "Amount");
        if (amountIndex > emptyValue) {
            this.setAmount(cursor.getInt(amountIndex));
        }

        int deleteVisibleIndex = DatabaseHelper.getColumnIndex(cursor, "DeleteVisible");
        if (deleteVisibleIndex > emptyValue) {
            // Only the value 1 changes visibility. Any other value leaves the current visibility
            // unchanged rather than setting it to GONE.
            if (cursor.getInt(deleteVisibleIndex) == 1) {
                this.setDeleteVisibility(View.VISIBLE);
            }
        }
    }
}
