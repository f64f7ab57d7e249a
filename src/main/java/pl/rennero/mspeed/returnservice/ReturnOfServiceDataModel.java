/*
 * Models one row of a return-of-service list: four detail texts each with a View visibility state,
 * a checked flag, a document, a photo with its label, three JSON configurations and an amount. The
 * constructor sets empty strings, View.GONE states, a zero amount and the INTEGER_EMPTY value as
 * tag. fromCursor then overwrites fields from the cursor's current row, for each column that is
 * present and non-null. getJSON exports a subset of the fields under different key names.
 * fromCursor never moves the cursor, so the caller must position it first.
 */
package pl.rennero.mspeed.returnservice;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import org.json.JSONObject;

import pl.rennero.mspeed.R;
import pl.rennero.mspeed.database.helper.DatabaseHelper;

public class ReturnOfServiceDataModel {
    private final Context mContext;
    /**
     * Starts as the INTEGER_EMPTY resource value. fromCursor stops reading when the Tag column
     * holds NULL.
     */
    private int mTag;
    private String mDetail1;
    private String mDetail2;
    private String mDetail3;
    private String mDetail4;
    /**
     * Holds View visibility constants, View.GONE by default, taken as stored from the matching
     * state column.
     */
    private int mDetail1State;
    private int mDetail2State;
    private int mDetail3State;
    private int mDetail4State;
    /**
     * Defaults to false. fromCursor sets it to true only for a stored value of exactly 1.
     */
    private boolean mChecked;
    private String mDocument;
    /**
     * These three stay null when their column is missing, NULL, empty or not valid JSON.
     */
    private JSONObject mDocumentPhotoLabelConfiguration;
    private JSONObject mDocumentPhotoConfiguration;
    private JSONObject mDocumentConfiguration;
    /**
     * The constructor does not set this field, so it stays null until setDocumentPhoto is called.
     */
    private String mDocumentPhoto;
    private String mPhotoLabel;
    /**
     * Boxed, so setAmount(null) is accepted. The constructor starts it at 0.
     */
    private Integer mAmount;

    public ReturnOfServiceDataModel(Context context) {
        mTag = context.getResources().getInteger(R.integer.INTEGER_EMPTY);

        mContext = context;

        mDetail1 = "";
        mDetail2 = "";
        mDetail3 = "";
        mDetail4 = "";

        mDetail1State = View.GONE;
        mDetail2State = View.GONE;
        mDetail3State = View.GONE;
        mDetail4State = View.GONE;

        mDocument = "";
        mPhotoLabel = "";

        mDocumentConfiguration = null;
        mDocumentPhotoConfiguration = null;
        mDocumentPhotoLabelConfiguration = null;

        mAmount = 0;
    }

    public int getTag() {
        return mTag;
    }

    public void setTag(int tag) {
        this.mTag = tag;
    }

    public String getDetail1() {
        return mDetail1;
    }

    public void setDetail1(String detail1) {
        this.mDetail1 = detail1;
    }

    public String getDetail2() {
        return mDetail2;
    }

    public void setDetail2(String detail2) {
        this.mDetail2 = detail2;
    }

    public String getDetail3() {
        return mDetail3;
    }

    public void setDetail3(String detail3) {
        this.mDetail3 = detail3;
    }

    public String getDetail4() {
        return mDetail4;
    }

    public void setDetail4(String detail4) {
        this.mDetail4 = detail4;
    }

    public int getDetail1State() {
        return mDetail1State;
    }

    public void setDetail1State(int detail1State) {
        this.mDetail1State = detail1State;
    }

    public int getDetail2State() {
        return mDetail2State;
    }

    public void setDetail2State(int detail2State) {
        this.mDetail2State = detail2State;
    }

    public int getDetail3State() {
        return mDetail3State;
    }

    public void setDetail3State(int detail3State) {
        this.mDetail3State = detail3State;
    }

    public int getDetail4State() {
        return mDetail4State;
    }

    public void setDetail4State(int detail4State) {
        this.mDetail4State = detail4State;
    }

    public boolean getChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        this.mChecked = checked;
    }

    public String getDocument() {
        return mDocument;
    }

    public void setDocument(String document) {
        this.mDocument = document;
    }

    public String getPhotoLabel() {
        // The setter accepts null, so null is mapped to "" here and getJSON always receives a
        // string for the label.
        return mPhotoLabel == null ? "" : mPhotoLabel;
    }

    public void setPhotoLabel(String photoLabel) {
        this.mPhotoLabel = photoLabel;
    }

    public String getDocumentPhoto() {
        return mDocumentPhoto;
    }

    public void setDocumentPhoto(String documentPhoto) {
        this.mDocumentPhoto = documentPhoto;
    }

    public JSONObject getDocumentConfiguration() {
        return mDocumentConfiguration;
    }

    public void setDocumentConfiguration(JSONObject documentConfiguration) {
        this.mDocumentConfiguration = documentConfiguration;
    }

    public JSONObject getDocumentPhotoConfiguration() {
        return mDocumentPhotoConfiguration;
    }

    public void setDocumentPhotoConfiguration(JSONObject documentPhotoConfiguration) {
        this.mDocumentPhotoConfiguration = documentPhotoConfiguration;
    }

    public JSONObject getDocumentPhotoLabelConfiguration() {
        return mDocumentPhotoLabelConfiguration;
    }

    public void setDocumentPhotoLabelConfiguration(JSONObject documentPhotoLabelConfiguration) {
        this.mDocumentPhotoLabelConfiguration = documentPhotoLabelConfiguration;
    }

    public Integer getAmount() {
        return mAmount;
    }

    public void setAmount(Integer amount) {
        this.mAmount = amount;
    }

    public void fromCursor(Cursor cursor) {
        // A column counts as present only when its index is above this INTEGER_EMPTY value. Absent
        // columns leave their field unchanged.
        int flag = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
        int index;

        //<editor-fold desc="Tag">
        index = DatabaseHelper.getColumnIndex(cursor, "Tag");
        if (index > flag) {
            // A NULL Tag returns before any other column is read, so the rest of the model keeps
            // its earlier values. For example, a row with Tag NULL and Detail1 "abc" leaves
            // getDetail1() at "". A missing Tag column, by contrast, only skips to Detail1.
            if (cursor.isNull(index)) return;
            setTag(cursor.getInt(index));
        }
        //</editor-fold>

        //<editor-fold desc="Detail1">
        index = DatabaseHelper.getColumnIndex(cursor, "Detail1");
        if (index > flag) {
            // NULL keeps the default or earlier value instead of writing null into the field.
            if (!cursor.isNull(index)) {
                setDetail1(cursor.getString(index));
            }
        }
        //</editor-fold>

        //<editor-fold desc="Detail2">
        index = DatabaseHelper.getColumnIndex(cursor, "Detail2");
        if (index > flag) {
            if (!cursor.isNull(index)) {
                setDetail2(cursor.getString(index));
            }
        }
        //</editor-fold>

        //<editor-fold desc="Detail3">
        index = DatabaseHelper.getColumnIndex(cursor, "Detail3");
        if (index > flag) {
            if (!cursor.isNull(index)) {
                setDetail3(cursor.getString(index));
            }
        }
        //</editor-fold>

        //<editor-fold desc="Detail4">
        index = DatabaseHelper.getColumnIndex(cursor, "Detail4");
        if (index > flag) {
            if (!cursor.isNull(index)) {
                setDetail4(cursor.getString(index));
            }
        }
        //</editor-fold>

        //<editor-fold desc="Detail1State">
        index = DatabaseHelper.getColumnIndex(cursor, "Detail1State");
        // Stored integers are used as they are. Nothing checks that they are valid View visibility
        // values.
        if (index > flag) {
            if (!cursor.isNull(index)) {
                setDetail1State(cursor.getInt(index));
            }
        }
        //</editor-fold>

        //<editor-fold desc="Detail2State">
        index = DatabaseHelper.getColumnIndex(cursor, "Detail2State");
        if (index > flag) {
            if (!cursor.isNull(index)) {
                setDetail2State(cursor.getInt(index));
            }
        }
        //</editor-fold>

        //<editor-fold desc="Detail3State">
        index = DatabaseHelper.getColumnIndex(cursor, "Detail3State");
        if (index > flag) {
            if (!cursor.isNull(index)) {
                setDetail3State(cursor.getInt(index));
            }
        }
        //</editor-fold>

        //<editor-fold desc="Detail4State">
        index = DatabaseHelper.getColumnIndex(cursor, "Detail4State");
        if (index > flag) {
            if (!cursor.isNull(index)) {
                setDetail4State(cursor.getInt(index));
            }
        }
        //</editor-fold>

        //<editor-fold desc="Checked">
        index = DatabaseHelper.getColumnIndex(cursor, "Checked");
        if (index > flag) {
            if (!cursor.isNull(index)) {
                // Only 1 maps to true; 0, 2 and -1 all give false.
                setChecked(cursor.getInt(index) == 1);
            }
        }
        //</editor-fold>

        //<editor-fold desc="Document">
        index = DatabaseHelper.getColumnIndex(cursor, "Document");
        if (index > flag) {
            if (!cursor.isNull(index)) {
                setDocument(cursor.getString(index));
            }
        }
        //</editor-fold>

        //<editor-fold desc="DocumentConfiguration">
        index = DatabaseHelper.getColumnIndex(cursor, "DocumentConfiguration");
        if (index > flag) {
            // An empty string is skipped before parsing, so the field stays null. A malformed
            // value is caught below and also leaves the field unchanged.
            if ((!cursor.isNull(index)) && (!"".equalsIgnoreCase(cursor.getString(index)))) {
                try {
                    setDocumentConfiguration(new JSONObject(cursor.getString(index)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        //</editor-fold>

        //<editor-fold desc="DocumentPhotoConfiguration">
        index = DatabaseHelper.getColumnIndex(cursor, "DocumentPhotoConfiguration");
        if (index > flag) {
            if ((!cursor.isNull(index)) && (!"".equalsIgnoreCase(cursor.getString(index)))) {
                try {
                    setDocumentPhotoConfiguration(new JSONObject(cursor.getString(index)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        //</editor-fold>

        //<editor-fold desc="DocumentPhotoLabelConfiguration">
        index = DatabaseHelper.getColumnIndex(cursor, "DocumentPhotoLabelConfiguration");
        if (index > flag) {
            if ((!cursor.isNull(index)) && (!"".equalsIgnoreCase(cursor.getString(index)))) {
                try {
                    setDocumentPhotoLabelConfiguration(new JSONObject(cursor.getString(index)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        //</editor-fold>

        //<editor-fold desc="Amount">
        index = DatabaseHelper.getColumnIndex(cursor, "Amount");
        if (index > flag) {
            if (!cursor.isNull(index)) {
                // NULL keeps the prior amount, which is 0 for a new model.
                setAmount(cursor.getInt(index));
            }
        }
        //</editor-fold>
    }

    /**
     * The key names differ from the column names fromCursor reads: Detail1 becomes ServiceDetail1,
     * Document becomes ServiceDocument, DocumentPhoto becomes ServicePhoto and PhotoLabel becomes
     * ServiceLabel. The detail states and the three configurations are not exported.
     */
    public JSONObject getJSON() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("Tag", getTag());
            jsonObject.put("ServiceDetail1", getDetail1());
            jsonObject.put("ServiceDetail2", getDetail2());
            jsonObject.put("ServiceDetail3", getDetail3());
            jsonObject.put("ServiceDetail4", getDetail4());
            jsonObject.put("ServiceDocument", getDocument());
            // org.json's put removes the key when given a null value, so ServicePhoto is absent
            // until a photo is set. The same holds for null details, a null document or a null
            // amount.
            jsonObject.put("ServicePhoto", getDocumentPhoto());
            jsonObject.put("ServiceLabel", getPhotoLabel());
            jsonObject.put("Amount", getAmount());
            // Checked is written as 1 or 0, the same encoding fromCursor reads back.
            jsonObject.put("Checked", getChecked() ? 1 : 0);
        } catch (Exception e) {
            // Any exception is printed, and the partly filled object is still returned.
            e.printStackTrace();
        }

        return jsonObject;
    }
}
