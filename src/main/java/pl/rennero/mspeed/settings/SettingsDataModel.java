/*
 * Holds one settings row as shown in the list and writes changes to it back to the database.
 * fromCursor fills the title, subtitle, enum name, numeric value, configuration key and read-only
 * flag from the cursor's current row, resolving title and subtitle through the dictionary in the
 * current language. Callers then change the subtitle, enum value or value and call
 * setSynchronizeEvents(true), which binds those fields into the update statement. Whether the enum
 * name is empty decides both how a row is read and which fields are written.
 */
package pl.rennero.mspeed.settings;

import android.content.Context;
import android.database.Cursor;

import org.sqlite.database.sqlite.SQLiteDatabase;
import org.sqlite.database.sqlite.SQLiteStatement;

import pl.rennero.mspeed.R;
import pl.rennero.mspeed.database.helper.DatabaseHelper;
import pl.rennero.mspeed.interfaces.DataProvider;
import pl.rennero.mspeed.text.DictionaryTextProvider;

public class SettingsDataModel {
    private String mTitle;
    private String mSubtitle;
    private int mValue;
    /**
     * When not empty, the fragment opens a table by this name to list the choices; empty marks a
     * switch-style setting that uses mValue instead.
     */
    private String mEnum;
    private String mEnumValue;
    private String mConfiguration;
    private boolean mReadOnly;
    /**
     * Used for resources, the dictionary lookup and the database helper; fromCursor also casts it
     * to DataProvider, so it must implement that interface.
     */
    private final Context mContext;

    public SettingsDataModel(Context context){
        super();
        mTitle = "";
        mSubtitle = "";
        mValue = 0;
        mEnum = "";
        mEnumValue = "";
        mConfiguration = "";
        mReadOnly = false;
        mContext = context;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public void setSubtitle(String mSubtitle) {
        this.mSubtitle = mSubtitle;
    }

    public int getValue() {
        return mValue;
    }

    public void setValue(int mValue) {
        this.mValue = mValue;
    }

    public String getEnum() {
        return mEnum;
    }

    private void setEnum(String mEnum) {
        this.mEnum = mEnum;
    }

    private String getEnumValue() { return mEnumValue; }

    public void setEnumValue(String mEnumValue) { this.mEnumValue = mEnumValue; }

    public String getConfiguration() {
        return mConfiguration;
    }

    public void setConfiguration(String mConfiguration) {
        this.mConfiguration = mConfiguration;
    }

    public boolean getReadOnly() {
        return mReadOnly;
    }

    private void setReadOnly(boolean readOnly) {
        this.mReadOnly = readOnly;
    }

    public void fromCursor(Cursor cursor) {
        int currentLanguage = ((DataProvider) mContext).getCurrentLanguage(); //Current language

        DictionaryTextProvider dictionaryTextProvider = new DictionaryTextProvider(mContext);

        int columnIndex;
        // A column is read only when getColumnIndex returns more than this resource value; the
        // same value is also left in mValue when no Value column is read as a number.
        int invalidIndex = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);

        //Get properties indexes and values from Cursor
        int dictionaryId = invalidIndex;    //Dictionary Id
        int titleId = invalidIndex;         //Title Id
        int subtitleId = invalidIndex;      //Detail Id

        String valueEnum = "";
        String dictionaryValue = "";
        String title = "";
        String subtitle = "";
        int value = invalidIndex;
        boolean readOnly = false;
        String configuration = "";

        columnIndex = cursor.getColumnIndex("DictionaryId");
        if (columnIndex > invalidIndex)   {
            dictionaryId = cursor.getInt(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("TextId");
        if (columnIndex > invalidIndex)   {
            titleId = cursor.getInt(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("DetailTextId");
        if (columnIndex > invalidIndex)   {
            subtitleId = cursor.getInt(columnIndex);
        }

        //Title
        title = dictionaryTextProvider.text(dictionaryId,
                currentLanguage,
                titleId,
                null);

        //Subtitle
        subtitle = dictionaryTextProvider.text(dictionaryId,
                currentLanguage,
                subtitleId,
                null);

        // Title and subtitle are already resolved, so enum text can overwrite the dictionary
        // subtitle. Example: Enum 'Sizes' with Value 'Large' sets the subtitle to 'Large' and
        // keeps the empty default value; an Enum column that is null with Value 1 keeps the
        // dictionary subtitle and stores 1; with no Enum column, Value is also read as an integer.
        columnIndex = cursor.getColumnIndex("Enum");
        if (columnIndex > invalidIndex)   {
            //Settings Enum
            if (!cursor.isNull(columnIndex)) {
                valueEnum = cursor.getString(columnIndex);

                columnIndex = cursor.getColumnIndex("Value");
                if (columnIndex > invalidIndex)   {
                    //Settings enum selected data
                    if (!cursor.isNull(columnIndex)) {
                        dictionaryValue = cursor.getString(columnIndex);

                        subtitle = dictionaryValue;  //Subtitle
                    }
                }
            }   else {
                //Settings Enum with no data
                columnIndex = cursor.getColumnIndex("Value");
                if (columnIndex > invalidIndex)   {
                    value = cursor.getInt(columnIndex);
                }
            }
        }
        else   {
            //Settings without Enum
            columnIndex = cursor.getColumnIndex("Value");
            if (columnIndex > invalidIndex)   {
                value = cursor.getInt(columnIndex);
            }
        }

        columnIndex = cursor.getColumnIndex("ReadOnly");
        if (columnIndex > invalidIndex)   {
            readOnly = false;
            // Only exactly 1 marks the row read-only; any other integer leaves it false.
            if (cursor.getInt(columnIndex) == 1)   {
                readOnly = true;
            }
        }

        columnIndex = cursor.getColumnIndex("Configuration");
        if (columnIndex > invalidIndex)   {
            configuration = cursor.getString(columnIndex);
        }

        SettingsDataModel dataModel = new SettingsDataModel(mContext);

        // Results go into this instance, so callers create a model first and then call fromCursor
        // on it.
        setTitle(title);
        setSubtitle(subtitle);
        setEnum(valueEnum);
        setValue(value);
        setConfiguration(configuration);
        setReadOnly(readOnly);
    }

    /**
     * Does nothing when state is false. The binding order must match the placeholders of the
     * stored query: a switch setting binds null, null and the number, e.g. toggling on gives null,
     * null, 1, then the configuration key; an enum setting binds enum name, chosen enum value and
     * subtitle text. Any failure, including compiling the query, is printed and not reported to
     * the caller.
     */
    public void setSynchronizeEvents(boolean state){
        if (!state) return;

        SQLiteDatabase db = DatabaseHelper.self(mContext).getWritableDatabase();

        String query = mContext.getResources().getString(R.string.UPDATE_SYSTEM_CONFIGURATION_DATA);

        try(SQLiteStatement statement = db.compileStatement(query))   {
            if (getEnum().isEmpty()) {
                statement.bindNull(1);
                statement.bindNull(2);
                statement.bindLong(3, getValue());
            }else{
                statement.bindString(1, getEnum());
                statement.bindString(2, getEnumValue());
                statement.bindString(3, getSubtitle());
            }
            statement.bindString(4, getConfiguration());

            statement.execute();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
