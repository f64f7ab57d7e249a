/*
 * Loads a report definition from the app's SQLite database, through DatabaseHelper, into a tree of
 * plain objects: the report, its questions and each question's answer elements. The constructor
 * runs the report query and fills the report through fromCursor. Setting the report index there
 * loads the question rows. Each question's own index setter then loads its elements, either from a
 * fixed element query or, for MULTIPLE_CHOICE_LIST questions, from the rows its command returns.
 * All nested classes read one static Context, so a ReportDataModel or commandElement must be
 * created first. Most database and JSON errors are printed and swallowed, so a failed load leaves
 * defaults or partly filled lists instead of throwing.
 */
package pl.rennero.mspeed.report;

import android.content.Context;
import android.database.Cursor;
import android.util.SparseArray;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sqlite.database.sqlite.SQLiteDatabase;

import pl.rennero.mspeed.ContainerActivity;
import pl.rennero.mspeed.R;
import pl.rennero.mspeed.database.helper.DatabaseHelper;
import pl.rennero.mspeed.interfaces.DataProvider;
import pl.rennero.mspeed.json.utils.JSONUtils;

/**
 * Report-level model. It holds the report row's ids, flags and attribute JSON, plus the list of
 * questions loaded for its index.
 */
@SuppressWarnings("ALL")
public class ReportDataModel {
    /**
     * mTag receives the ReportId column and mIndex the Index column. mIndex is the key passed to
     * the question query. Both start at the INTEGER_EMPTY resource value until a row is read.
     */
    private long mTag;
    private int mIndex;
    private String mCode;
    private String mVersion;
    private int mDictionaryId;
    private int mTextId;
    private boolean mTemporaryStore;
    /**
     * Defaults to true in the constructor. The SaveState column can change it, and a SaveState key
     * inside the attribute JSON can override it again afterwards.
     */
    private boolean mSaveState;
    private String mAttribute;
    /**
     * setIndex clears and refills this same list instance, so a reference taken from getQuestions
     * sees every reload.
     */
    private ArrayList<reportQuestionDataModel> mQuestions;
    /**
     * Static, so every report, question, element and commandElement shares it. Each new
     * ReportDataModel replaces it for all existing objects. The nested constructors call
     * mContext.getResources(), so they throw a NullPointerException while this is still null.
     */
    static private Context mContext;

    /**
     * Defaults are set before the query runs, so a report id with no row still leaves a usable
     * empty model with an empty question list.
     */
    public ReportDataModel(Context _context, int _report_id) {
        // The INTEGER_EMPTY resource is the shared "unset" marker for ids and indexes here. The
        // fromCursor methods also compare column positions against it to decide whether a column
        // exists.
        mTag = _context.getResources().getInteger(R.integer.INTEGER_EMPTY);
        mIndex = _context.getResources().getInteger(R.integer.INTEGER_EMPTY);
        mContext = _context;
        mCode = "";
        mVersion = "";
        mTemporaryStore = false;
        mSaveState = true;
        mAttribute = "";
        mQuestions = new ArrayList<>();
        // Must come last: fromCursor overwrites the defaults above through the setters, and that
        // includes loading the question list.
        prepareReportData(_report_id);
    }

    // INFO: Custom Getters & Setters
    public long getTag() {
        return mTag;
    }

    public void setTag(long _tag) {
        mTag = _tag;
    }

    public long getIndex() {
        return mIndex;
    }

    /**
     * Not a plain setter: it synchronously queries the question rows for this index, and each
     * question in turn queries its elements. Calling it again with the same index re-runs all
     * those queries.
     */
    public void setIndex(int _index) {
        mIndex = _index;
        mQuestions = prepareReportQuestionData(mIndex);
    }

    public String getCode() {
        return mCode;
    }

    public void setCode(String _code) {
        // A null is stored as an empty string so callers can compare codes without null checks.
        // setVersion and the other string setters follow the same rule.
        mCode = _code == null ? "" : _code;
    }

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String _version) {
        mVersion = _version == null ? "" : _version;
    }

    public int getDictionaryId() {
        return mDictionaryId;
    }

    public void setDictionaryId(int _dictionary_id) {
        mDictionaryId = _dictionary_id;
    }

    public int getTextId() {
        return mTextId;
    }

    public void setTextId(int _text_id) {
        mTextId = _text_id;
    }

    public boolean getTemporaryStore() {
        return mTemporaryStore;
    }

    public void setTemporaryStore(boolean _temporary_store) {
        mTemporaryStore = _temporary_store;
    }

    public boolean getSaveState() {
        return mSaveState;
    }

    public void setSaveState(boolean _save_state) {
        mSaveState = _save_state;
    }

    public String getAttribute() {
        return mAttribute;
    }

    /**
     * The text is kept as given, or as "" for null. It is also parsed as a JSON object: if it has
     * a SaveState key, save state becomes true only for the value 1. For example, {"SaveState":0}
     * turns save state off, overriding the column value.
     */
    public void setAttribute(String _attribute) {
        _attribute = _attribute == null ? "" : _attribute;
        JSONObject attribute;
        try {
            if (!"".equalsIgnoreCase(_attribute)) {
                attribute = new JSONObject(_attribute);
                if (JSONUtils.has(attribute, "SaveState")) {
                    // The (int) cast needs an Integer back from JSONUtils.get. Any other type
                    // throws, the catch only prints it, and save state keeps its previous value.
                    setSaveState((int) JSONUtils.get(attribute, "SaveState") == 1);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The assignment comes after the try, so text that is not valid JSON is still stored as it
        // is.
        mAttribute = _attribute;
    }

    public ArrayList<reportQuestionDataModel> getQuestions() {
        return mQuestions;
    }

    // INFO: Class Methods
    private void prepareReportData(int _report_id) {
        // Runs the SELECT_REPORT query text kept in string resources, with the report id as its
        // only argument, and reads just the first row. With no row it returns and the constructor
        // defaults stay. After filling, a SoftInputMode key in the attribute JSON is applied to
        // the hosting window.
        try {
            String lQuery = mContext.getResources().getString(R.string.SELECT_REPORT);
            String[] lArguments = {String.valueOf(_report_id)};
            // try-with-resources closes the cursor on the early return and when an exception is
            // thrown.
            try (Cursor lCursor = DatabaseHelper.self(mContext).getReadableDatabase().rawQuery(lQuery, lArguments)) {
                if (!lCursor.moveToFirst()) return;
                fromCursor(lCursor);
                if (getAttribute() != null && !"".equalsIgnoreCase(getAttribute())) {
                    JSONObject att = new JSONObject(getAttribute());
                    if (JSONUtils.has(att, "SoftInputMode")) {
                        // The mode number goes unchanged to Window.setSoftInputMode. The context
                        // must be a ContainerActivity; otherwise the cast throws, the catch prints
                        // it, and the report data already loaded by fromCursor stays in place.
                        int mode = (int) JSONUtils.get(att, "SoftInputMode");
                        ((ContainerActivity) mContext).getWindow().setSoftInputMode(mode);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the shared list, then adds one question per row of SELECT_REPORT_QUESTION for the
     * given report index, in cursor order. It returns the same list object, which setIndex assigns
     * back to mQuestions. No rows gives an empty list. An exception partway through keeps the
     * questions added before it.
     */
    private ArrayList<reportQuestionDataModel> prepareReportQuestionData(int _report_index) {
        try {
            mQuestions.clear();
            String lQuery = mContext.getResources().getString(R.string.SELECT_REPORT_QUESTION);
            try (Cursor lCursor = DatabaseHelper.self(mContext).getReadableDatabase().rawQuery(lQuery, new String[]{String.valueOf(_report_index)})) {
                if (!lCursor.moveToFirst()) return mQuestions;
                while (!lCursor.isAfterLast()) {
                    // Each question's fromCursor ends by loading that question's elements, so this
                    // loop runs one extra element query (or command) per question row.
                    mQuestions.add(new ReportDataModel.reportQuestionDataModel().fromCursor(lCursor));
                    lCursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mQuestions;
    }

    // INFO: Utils Methods
    public ReportDataModel fromCursor(Cursor _cursor) {
        // Copies each known column of the cursor's current row through the setters and returns
        // this. A position not greater than INTEGER_EMPTY means the column is absent, and that
        // field keeps its current value. The cursor is not moved. An exception skips all columns
        // after the one that failed.
        try {
            int int_empty = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);

            int column_position_report_id = DatabaseHelper.getColumnIndex(_cursor, "ReportId");
            // ReportId is read with getInt and widened to the long tag.
            if (column_position_report_id > int_empty) setTag(_cursor.getInt(column_position_report_id));

            int column_position_index = DatabaseHelper.getColumnIndex(_cursor, "Index");
            // Setting the index here loads the questions immediately, while the report cursor is
            // still open.
            if (column_position_index > int_empty) setIndex(_cursor.getInt(column_position_index));

            int column_position_code = DatabaseHelper.getColumnIndex(_cursor, "Code");
            if (column_position_code > int_empty) setCode(_cursor.getString(column_position_code));

            int column_position_version = DatabaseHelper.getColumnIndex(_cursor, "Version");
            if (column_position_version > int_empty) setVersion(_cursor.getString(column_position_version));

            int column_position_dictionary_value = DatabaseHelper.getColumnIndex(_cursor, "DictionaryId");
            if (column_position_dictionary_value > int_empty) setDictionaryId(_cursor.getInt(column_position_dictionary_value));

            int column_position_text_id = DatabaseHelper.getColumnIndex(_cursor, "TextId");
            if (column_position_text_id > int_empty) setTextId(_cursor.getInt(column_position_text_id));

            int column_position_temporary_store = DatabaseHelper.getColumnIndex(_cursor, "TemporaryStore");
            // For boolean columns, a NULL value keeps the current flag. Any integer other than 1
            // means false; for example, 2 gives false.
            if (column_position_temporary_store > int_empty && !_cursor.isNull(column_position_temporary_store)) setTemporaryStore(_cursor.getInt(column_position_temporary_store) == 1);

            int column_position_save_state = DatabaseHelper.getColumnIndex(_cursor, "SaveState");
            // This column is read before Attribute on purpose. setAttribute runs below, so a
            // SaveState key inside the attribute JSON takes precedence over this column.
            if (column_position_save_state > int_empty && !_cursor.isNull(column_position_save_state)) setSaveState(_cursor.getInt(column_position_save_state) == 1);

            int column_position_attribute = DatabaseHelper.getColumnIndex(_cursor, "Attribute");
            if (column_position_attribute > int_empty && !_cursor.isNull(column_position_attribute)) setAttribute(_cursor.getString(column_position_attribute));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return this;
    }

    /**
     * setQuestionType maps stored integers to these constants by position, so their order is the
     * storage format. For example, 0 is EMPTY_ENUM, 11 SINGLE_CHOICE_LIST, 12 MULTIPLE_CHOICE_LIST
     * and 20 CURRENT_LOCATION_QUESTION. Inserting or reordering constants changes how existing
     * rows and JSON are read.
     */
    public enum QUESTION_TYPE {EMPTY_ENUM, TEXT_QUESTION, FLOAT_QUESTION, INTEGER_QUESTION, YES_NO_QUESTION, YES_NO_EMPTY_QUESTION, SINGLE_CHOICE_QUESTION, MULTIPLE_CHOICE_QUESTION, SIGNATURE_QUESTION, PHOTO_QUESTION, BARCODE_SCANNER_QUESTION, SINGLE_CHOICE_LIST, MULTIPLE_CHOICE_LIST, EDIT_QUESTION, DATE_QUESTION, LABEL_QUESTION, TIME_QUESTION, DATETIME_QUESTION, CUSTOM_TIME_QUESTION, SINGLE_CHECK_LIST_QUESTION, CURRENT_LOCATION_QUESTION}

    // INFO: Dependency Classes
    public static class reportQuestionDataModel {
        /**
         * One question of a report: its row fields, a typed question kind, a command used to fetch
         * option rows, and its answer elements. mTag holds the ReportQuestionId column.
         */
        private long mTag;
        private int mIndex;
        private int mReportIndex;
        private int mOrdinalNumber;
        private int mNumber;
        /**
         * Stays null until a type is set. setIndex treats null like any other type that is not
         * MULTIPLE_CHOICE_LIST and uses the fixed element query.
         */
        private QUESTION_TYPE mQuestionType;
        /**
         * Text handed to DatabaseHelper.simpleOpen both by the dynamic element load and by
         * getCommandValues.
         */
        private String mCommand;
        private boolean mRequired;
        private boolean mAlternative;
        private boolean mChildQuestion;
        private boolean mReadOnly;
        private boolean mBurstMode;
        private String mMinValue;
        private String mMaxValue;
        private String mAttribute;
        private String mEndpoint;
        private int mEndpointRequestBaseType;
        private int mEndpointRequestType;
        private int mDictionaryId;
        private int mTextId;
        private String mText;
        /**
         * Nothing in this class reads it; it holds whatever the caller stores.
         */
        private Object mValue;
        private ArrayList<reportQuetionElementDataModel> mElements;
        /**
         * Final cache. getCommandValues fills it once and returns the same instance afterwards.
         */
        private final SparseArray<commandElement> mCommandValues;
        /**
         * 8 and 0 are the values of View.GONE and View.VISIBLE. The element loaders use the same
         * pair, so the comment field starts hidden.
         */
        private int mCommentVisibility;
        private boolean mCommentRequired;
        private String mComment;
        private JSONArray mComplexContent;

        /**
         * Reads the shared static context for every default, so an outer ReportDataModel or a
         * commandElement must have been created first.
         */
        public reportQuestionDataModel() {
            mTag = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
            mIndex = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
            mReportIndex = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
            mOrdinalNumber = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
            mNumber = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
            mQuestionType = null;
            mCommand = "";
            mRequired = false;
            mAlternative = false;
            mChildQuestion = false;
            mReadOnly = false;
            mBurstMode = false;
            mMinValue = "";
            mMaxValue = "";
            mAttribute = "";
            mEndpoint = "";
            mEndpointRequestBaseType = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
            mEndpointRequestType = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
            mDictionaryId = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
            mTextId = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
            mText = "";
            mValue = null;
            mComment = "";
            mElements = new ArrayList<>();
            mCommandValues = new SparseArray<>();
            mCommentVisibility = 8;
            mCommentRequired = false;
            mComplexContent = new JSONArray();
        }

        // INFO: Custom Getters & Setters
        public long getTag() {
            return mTag;
        }

        public void setTag(long _tag) {
            mTag = _tag;
        }

        public int getIndex() {
            return mIndex;
        }

        /**
         * Chooses where elements come from by the current question type, so the type must be set
         * before the index. For MULTIPLE_CHOICE_LIST the command must be set too. fromCursor and
         * fromJSON both keep that order. Both loaders clear and refill the current mElements list.
         */
        public void setIndex(int _index) {
            mIndex = _index;
            if (getQuestionType() == QUESTION_TYPE.MULTIPLE_CHOICE_LIST)
                mElements = prepareDynamicElementData(mIndex);
            else mElements = prepareReportQuestionElementData(mIndex);
        }

        public int getReportIndex() {
            return mReportIndex;
        }

        public void setReportIndex(int _report_index) {
            mReportIndex = _report_index;
        }

        public int getOrdinalNumber() {
            return mOrdinalNumber;
        }

        public void setOrdinalNumber(int _ordinal_number) {
            mOrdinalNumber = _ordinal_number;
        }

        public int getNumber() {
            return mNumber;
        }

        public void setNumber(int _number) {
            mNumber = _number;
        }

        public QUESTION_TYPE getQuestionType() {
            return mQuestionType;
        }

        public void setQuestionType(int _question_type) {
            // Converts by ordinal: 12 gives MULTIPLE_CHOICE_LIST. A negative value or one of 21 or
            // more throws ArrayIndexOutOfBoundsException. The loaders here catch it, which skips
            // every field after QuestionType in that load, including the element load.
            mQuestionType = QUESTION_TYPE.values()[_question_type];
        }

        public String getCommand() {
            return mCommand;
        }

        public void setCommand(String _command) {
            mCommand = _command == null ? "" : _command;
        }

        public boolean getRequired() {
            return mRequired;
        }

        public void setRequired(boolean _required) {
            mRequired = _required;
        }

        public boolean getAlternative() {
            return mAlternative;
        }

        public void setAlternative(boolean _alternative) {
            mAlternative = _alternative;
        }

        public boolean getChildQuestion() {
            return mChildQuestion;
        }

        public void setChildQuestion(boolean _child_question) {
            mChildQuestion = _child_question;
        }

        public boolean getReadOnly() {
            return mReadOnly;
        }

        public void setReadOnly(boolean _read_only) {
            mReadOnly = _read_only;
        }

        public boolean getBurstMode() {
            return mBurstMode;
        }

        public void setBurstMode(boolean _burst_mode) {
            mBurstMode = _burst_mode;
        }

        public String getMinValue() {
            return mMinValue;
        }

        public void setMinValue(String _min_value) {
            mMinValue = _min_value == null ? "" : _min_value;
        }

        public String getMaxValue() {
            return mMaxValue;
        }

        public void setMaxValue(String _max_value) {
            mMaxValue = _max_value == null ? "" : _max_value;
        }

        public String getAttribute() {
            // Returns null rather than "" when no attribute is set. getEndpointEncode and
            // getWatermark check for null before parsing.
            return "".equalsIgnoreCase(mAttribute) ? null : mAttribute;
        }

        public void setAttribute(String _attribute) {
            mAttribute = _attribute == null ? "" : _attribute;
        }

        public String getEndpoint() {
            return mEndpoint;
        }

        public void setEndpoint(String _endpoint) {
            mEndpoint = _endpoint == null ? "" : _endpoint;
        }

        public int getEndpointRequestBaseType() {
            return mEndpointRequestBaseType;
        }

        public void setEndpointRequestBaseType(int _request_base_type) {
            mEndpointRequestBaseType = _request_base_type;
        }

        public int getmEndpointRequestType() {
            return mEndpointRequestType;
        }

        public void setEndpointRequestType(int _request_type) {
            mEndpointRequestType = _request_type;
        }

        public int getDictionaryId() {
            return mDictionaryId;
        }

        public void setDictionaryId(int _dictionary_id) {
            mDictionaryId = _dictionary_id;
        }

        public int getTextId() {
            return mTextId;
        }

        public void setTextId(int _text_id) {
            mTextId = _text_id;
        }

        public String getText() {
            return mText;
        }

        public void setText(String _text) {
            mText = _text == null ? "" : _text;
        }

        public Object getValue() {
            return mValue;
        }

        public void setValue(Object _value) {
            mValue = _value;
        }

        public String getComment() {
            // setComment stores null as given, and this getter maps it to "".
            return mComment == null ? "" : mComment;
        }

        public void setComment(String _comment) {
            mComment = _comment;
        }

        public int getCommentVisibility() {
            return mCommentVisibility;
        }

        public void setCommentVisibility(int _comment_visibilty) {
            mCommentVisibility = _comment_visibilty;
        }

        public boolean getCommentRequired() {
            return mCommentRequired;
        }

        public void setCommentRequired(boolean _comment_required) {
            mCommentRequired = _comment_required;
        }

        public JSONArray getComplexContent() {
            return mComplexContent;
        }

        public void setComplexContent(JSONArray _complex_content) {
            // null is replaced by an empty array. Since the constructor also starts with an empty
            // array, getComplexContent does not return null.
            mComplexContent = _complex_content == null ? new JSONArray() : _complex_content;
        }

        public ArrayList<reportQuetionElementDataModel> getElements() {
            return mElements;
        }

        public void setElements(ArrayList<reportQuetionElementDataModel> _elements) {
            // Replaces the list object itself. A later setIndex clears and refills whatever list
            // was set here.
            mElements = _elements;
        }

        // INFO: Class Methods
        private ArrayList<reportQuetionElementDataModel> prepareDynamicElementData(int _questionIndex) {
            // Builds elements from the question's Command, handed to DatabaseHelper.simpleOpen on
            // the writable database with the hosting DataProvider's data as arguments. Each row of
            // the returned cursor becomes one element carrying the question index, a positional
            // index, Key and Value, optional comment flags and child questions. The context must
            // implement DataProvider, or the cast throws and an empty list is returned.
            try {
                mElements.clear();
                SQLiteDatabase db = DatabaseHelper.self(mContext).getWritableDatabase();
                JSONObject args = ((DataProvider) mContext).getData();

                try (Cursor lCursor = DatabaseHelper.self(mContext).simpleOpen(mContext, getCommand(), db, args)) {
                    // Returning inside try-with-resources closes the cursor. The list is empty at
                    // this point because it was cleared above.
                    if (!lCursor.moveToFirst()) return mElements;
                    int int_empty = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
                    for(; !lCursor.isAfterLast(); lCursor.moveToNext()) {
                        reportQuetionElementDataModel lElement = new reportQuetionElementDataModel();
                        lElement.setQuestionIndex(_questionIndex);
                        // The index is the 0-based cursor position, so the third row gets 2. These
                        // indexes are positional, not stored ids.
                        lElement.setIndex(lCursor.getPosition());
                        lElement.setCommandKey(lCursor.getString(DatabaseHelper.getColumnIndex(lCursor,"Key")));
                        lElement.setCommandValue(lCursor.getString(DatabaseHelper.getColumnIndex(lCursor,"Value")));
                        boolean comment = false;
                        int column_position_comment = DatabaseHelper.getColumnIndex(lCursor, "Comment");
                        if (column_position_comment > int_empty) comment = lCursor.getInt(column_position_comment) == 1;
                        // A missing Comment column, or any value other than 1, gives 8 (hidden).
                        // Only 1 gives 0 (shown).
                        lElement.setCommentVisibility(comment ? 0 : 8);
                        int column_position_child_question = DatabaseHelper.getColumnIndex(lCursor, "ChildQuestion");
                        if (column_position_child_question > int_empty && !lCursor.isNull(column_position_child_question)) {
                            String child_question = lCursor.getString(column_position_child_question);
                            // An empty string keeps the constructor's empty JSONArray. Malformed
                            // JSON throws a JSONException, caught outside the loop, which ends the
                            // whole load and keeps the earlier rows.
                            if (!"".equalsIgnoreCase(child_question)) lElement.setChildQuestion(new JSONArray(child_question));
                        }

                        boolean comment_required = false;
                        int column_comment_required = DatabaseHelper.getColumnIndex(lCursor, "CommentRequired");
                        if (column_comment_required > int_empty) comment_required = lCursor.getInt(column_comment_required) == 1;
                        lElement.setCommentRequired(comment_required);

                        mElements.add(lElement);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return mElements;
        }

        /**
         * The fixed path: runs SELECT_REPORT_QUESTION_ELEMENT from string resources with the
         * question index, and builds one element per row through the element's fromCursor, in
         * cursor order. No rows gives an empty list. An error keeps the rows already added.
         */
        private ArrayList<reportQuetionElementDataModel> prepareReportQuestionElementData(int _question_index) {
            try {
                mElements.clear();

                String lQuery = mContext.getResources().getString(R.string.SELECT_REPORT_QUESTION_ELEMENT);
                try (Cursor lCursor = DatabaseHelper.self(mContext).getReadableDatabase().rawQuery(lQuery, new String[]{String.valueOf(_question_index)})) {
                    if (!lCursor.moveToFirst()) return mElements;
                    while (!lCursor.isAfterLast()) {
                        mElements.add(new reportQuetionElementDataModel().fromCursor(lCursor));
                        lCursor.moveToNext();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return mElements;
        }

        /**
         * Lazily loads and caches the command's rows as commandElements keyed by cursor position
         * (0, 1, 2, ...). append suits these rising keys. The command runs only while the cache is
         * empty, so args is used on the first load that returns rows and ignored afterwards. A
         * command that returns no rows leaves the cache empty, and the next call runs it again.
         */
        public SparseArray<commandElement> getCommandValues(JSONObject args) {
            try {
                if (mCommandValues.size() == 0) {
                    SQLiteDatabase db = DatabaseHelper.self(mContext).getWritableDatabase();
                    try (Cursor lCursor = DatabaseHelper.self(mContext).simpleOpen(mContext, getCommand(), db, args)) {
                        if (lCursor.moveToFirst()) {
                            while (!lCursor.isAfterLast()) {
                                int index = lCursor.getPosition();
                                commandElement ce = new commandElement(mContext).fromCursor(lCursor);
                                mCommandValues.append(index, ce);
                                lCursor.moveToNext();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return mCommandValues;
        }

        // INFO: Utils Methods

        public reportQuestionDataModel fromCursor(Cursor _cursor) {
            // Uses the same column-presence rule as the report's fromCursor and returns this. The
            // cursor is not moved. An exception skips every column after the failing one.
            try {
                int int_empty = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);

                int column_position_report_question_id = DatabaseHelper.getColumnIndex(_cursor, "ReportQuestionId");
                if (column_position_report_question_id > int_empty) setTag(_cursor.getInt(column_position_report_question_id));

                int column_position_report_index = DatabaseHelper.getColumnIndex(_cursor, "ReportIndex");
                if (column_position_report_index > int_empty) setReportIndex(_cursor.getInt(column_position_report_index));

                int column_position_ordinal_number = DatabaseHelper.getColumnIndex(_cursor, "OrdinalNumber");
                if (column_position_ordinal_number > int_empty) setOrdinalNumber(_cursor.getInt(column_position_ordinal_number));

                // Number is read from the OrdinalNumber column, so after a cursor load it equals
                // the ordinal number.
                int column_position_number = DatabaseHelper.getColumnIndex(_cursor, "OrdinalNumber");
                if (column_position_number > int_empty) setNumber(_cursor.getInt(column_position_number));

                int column_position_order_question_type = DatabaseHelper.getColumnIndex(_cursor, "QuestionType");
                // An out-of-range type ends this method here, so none of the later fields or the
                // elements are loaded.
                if (column_position_order_question_type > int_empty) setQuestionType(_cursor.getInt(column_position_order_question_type));

                int column_position_command = DatabaseHelper.getColumnIndex(_cursor, "Command");
                if (column_position_command > int_empty) setCommand(_cursor.getString(column_position_command));

                int column_position_required = DatabaseHelper.getColumnIndex(_cursor, "Required");
                if (column_position_required > int_empty && !_cursor.isNull(column_position_required)) setRequired(_cursor.getInt(column_position_required) == 1);

                int column_position_child_question = DatabaseHelper.getColumnIndex(_cursor, "ChildQuestion");
                if (column_position_child_question > int_empty && !_cursor.isNull(column_position_child_question)) setChildQuestion(_cursor.getInt(column_position_child_question) == 1);

                int column_position_alternative = DatabaseHelper.getColumnIndex(_cursor, "Alternative");
                if (column_position_alternative > int_empty && !_cursor.isNull(column_position_alternative)) setAlternative(_cursor.getInt(column_position_alternative) == 1);

                int column_position_read_only = DatabaseHelper.getColumnIndex(_cursor, "ReadOnly");
                if (column_position_read_only > int_empty && !_cursor.isNull(column_position_read_only)) setReadOnly(_cursor.getInt(column_position_read_only) == 1);

                int column_position_burst_mode = DatabaseHelper.getColumnIndex(_cursor, "BurstMode");
                if (column_position_burst_mode > int_empty && !_cursor.isNull(column_position_burst_mode)) setBurstMode(_cursor.getInt(column_position_burst_mode) == 1);

                int column_position_min_value = DatabaseHelper.getColumnIndex(_cursor, "MinValue");
                if (column_position_min_value > int_empty) setMinValue(_cursor.getString(column_position_min_value));

                int column_position_max_value = DatabaseHelper.getColumnIndex(_cursor, "MaxValue");
                if (column_position_max_value > int_empty) setMaxValue(_cursor.getString(column_position_max_value));

                column_position_max_value = DatabaseHelper.getColumnIndex(_cursor, "MaxValue");
                if (column_position_max_value > int_empty) setMaxValue(_cursor.getString(column_position_max_value));

                int column_position_attribute = DatabaseHelper.getColumnIndex(_cursor, "Attribute");
                // Unlike the boolean columns, string columns are read even when NULL. The setters
                // turn a null string into "".
                if (column_position_attribute > int_empty) setAttribute(_cursor.getString(column_position_attribute));

                int column_position_endpoint = DatabaseHelper.getColumnIndex(_cursor, "Endpoint");
                if (column_position_endpoint > int_empty) setEndpoint(_cursor.getString(column_position_endpoint));

                int column_position_request_base_type = DatabaseHelper.getColumnIndex(_cursor, "EndpointRequestBaseType");
                if (column_position_request_base_type > int_empty) setEndpointRequestBaseType(_cursor.getInt(column_position_request_base_type));

                int column_position_request_type = DatabaseHelper.getColumnIndex(_cursor, "EndpointRequestType");
                if (column_position_request_type > int_empty) setEndpointRequestType(_cursor.getInt(column_position_request_type));

                int column_position_dictionary_value = DatabaseHelper.getColumnIndex(_cursor, "DictionaryId");
                if (column_position_dictionary_value > int_empty) setDictionaryId(_cursor.getInt(column_position_dictionary_value));

                int column_position_text_id = DatabaseHelper.getColumnIndex(_cursor, "TextId");
                if (column_position_text_id > int_empty) setTextId(_cursor.getInt(column_position_text_id));

                int column_position_question_index = DatabaseHelper.getColumnIndex(_cursor,"QuestionIndex");
                // Kept last: setIndex loads the elements using the question type and command read
                // above. An absent QuestionIndex column means no elements are loaded.
                if(column_position_question_index > int_empty)   setIndex(_cursor.getInt(column_position_question_index));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return this;
        }

        /**
         * Reads a defaultValue string from the attribute JSON and hands it to simpleOpen with the
         * DataProvider's data. It returns the first row's "value" column by SQLite type: INTEGER
         * as an Integer, FLOAT as a Double, and other types through getString. For example, a
         * stored 3.5 comes back as Double 3.5. A missing key, empty string, no rows, missing
         * column or NULL all give "".
         */
        public Object getDefaultValue() {
            if ("".equalsIgnoreCase(getAttribute())) return "";
            String q = "";
            int int_empty = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
            try {
                JSONObject att = new JSONObject(getAttribute());
                // defaultValue must be a JSON string. Another type fails the cast, is printed, and
                // leaves q empty, so "" is returned.
                if (JSONUtils.has(att, "defaultValue")) q = (String) JSONUtils.get(att, "defaultValue");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if ("".equalsIgnoreCase(q)) return "";
            // Unlike the parsing above, exceptions from opening or reading this cursor are not
            // caught here and reach the caller.
            SQLiteDatabase db = DatabaseHelper.self(mContext).getWritableDatabase();
            JSONObject args = ((DataProvider) mContext).getData();

            try(Cursor cursor = DatabaseHelper.self(mContext).simpleOpen(mContext, q, db, args)) {
                if (!cursor.moveToFirst()) return "";
                // This is Cursor.getColumnIndex with the lowercase name "value", not the
                // DatabaseHelper helper used elsewhere.
                int pos = cursor.getColumnIndex("value");
                if (pos > int_empty) {
                    if (cursor.isNull(pos)) {
                        return "";
                    } else {
                        switch (cursor.getType(pos)) {
                            case Cursor.FIELD_TYPE_INTEGER:
                                return cursor.getInt(pos);
                            case Cursor.FIELD_TYPE_FLOAT:
                                return cursor.getDouble(pos);
                            default:
                                return cursor.getString(pos);
                        }
                    }
                }
            }
            return "";
        }

        /**
         * Fills the question from a JSON object with the same keys as the columns and returns
         * this. Each present value is cast to Integer, String or JSONArray, and a value of another
         * type throws, which stops every later key. Flags are true only for the integer 1.
         * Elements come from the database through setIndex unless an Elements key replaces them.
         */
        public reportQuestionDataModel fromJSON(JSONObject jsonObject) {
            try {
                if (JSONUtils.has(jsonObject, "ReportQuestionId"))
                    setTag((Integer) JSONUtils.get(jsonObject, "ReportQuestionId"));
                if (JSONUtils.has(jsonObject, "ReportIndex"))
                    setReportIndex((Integer) JSONUtils.get(jsonObject, "ReportIndex"));
                if (JSONUtils.has(jsonObject, "OrdinalNumber")) {
                    // One key fills both the ordinal number and the number, matching the cursor
                    // loader.
                    int ordinal_number = (Integer) JSONUtils.get(jsonObject, "OrdinalNumber");
                    setOrdinalNumber(ordinal_number);
                    setNumber(ordinal_number);
                }
                if (JSONUtils.has(jsonObject, "QuestionType"))
                    setQuestionType((Integer) JSONUtils.get(jsonObject, "QuestionType"));
                if (JSONUtils.has(jsonObject, "Command"))
                    setCommand((String) JSONUtils.get(jsonObject, "Command"));
                // Placed after QuestionType and Command so setIndex picks the right element
                // source. The database load still runs even when the JSON also carries Elements.
                if (JSONUtils.has(jsonObject, "QuestionIndex"))
                    setIndex((Integer) JSONUtils.get(jsonObject, "QuestionIndex"));
                if (JSONUtils.has(jsonObject, "Required"))
                    setRequired((Integer) JSONUtils.get(jsonObject, "Required") == 1);
                if (JSONUtils.has(jsonObject, "ChildQuestion"))
                    setChildQuestion((Integer) JSONUtils.get(jsonObject, "ChildQuestion") == 1);
                if (JSONUtils.has(jsonObject, "Alternative"))
                    setAlternative((Integer) JSONUtils.get(jsonObject, "Alternative") == 1);
                if (JSONUtils.has(jsonObject, "ReadOnly"))
                    setReadOnly((Integer) JSONUtils.get(jsonObject, "ReadOnly") == 1);
                if (JSONUtils.has(jsonObject, "BurstMode"))
                    setBurstMode((Integer) JSONUtils.get(jsonObject, "BurstMode") == 1);
                if (JSONUtils.has(jsonObject, "MinValue"))
                    setMinValue((String) JSONUtils.get(jsonObject, "MinValue"));
                if (JSONUtils.has(jsonObject, "MaxValue"))
                    setMaxValue((String) JSONUtils.get(jsonObject, "MaxValue"));
                if (JSONUtils.has(jsonObject, "Attribute")) {
                    Object att = JSONUtils.get(jsonObject, "Attribute");
                    // The attribute may arrive as text or as a nested object. An object is stored
                    // as its JSON text, and any other type is ignored.
                    if(att instanceof String) setAttribute((String) att);
                    if(att instanceof JSONObject) setAttribute(att.toString());
                }

                if (JSONUtils.has(jsonObject, "Endpoint"))
                    setEndpoint((String) JSONUtils.get(jsonObject, "Endpoint"));
                if (JSONUtils.has(jsonObject, "EndpointRequestBaseType"))
                    setEndpointRequestBaseType((Integer) JSONUtils.get(jsonObject, "EndpointRequestBaseType"));
                if (JSONUtils.has(jsonObject, "EndpointRequestType"))
                    setEndpointRequestType((Integer) JSONUtils.get(jsonObject, "EndpointRequestType"));
                if (JSONUtils.has(jsonObject, "DictionaryId"))
                    setDictionaryId((Integer) JSONUtils.get(jsonObject, "DictionaryId"));
                if (JSONUtils.has(jsonObject, "TextId"))
                    setTextId((Integer) JSONUtils.get(jsonObject, "TextId"));
                if (JSONUtils.has(jsonObject, "Text"))
                    setText((String) JSONUtils.get(jsonObject, "Text"));
                if (JSONUtils.has(jsonObject, "ComplexContent"))
                    setComplexContent((JSONArray) JSONUtils.get(jsonObject, "ComplexContent"));
                // Replaces the database-loaded elements with a new list built only from the JSON
                // objects, in array order. Building it runs no queries. A non-object entry throws
                // and stops the rest, and setElements is then not reached.
                if (JSONUtils.has(jsonObject, "Elements")) {
                    ArrayList<reportQuetionElementDataModel> _data = new ArrayList<reportQuetionElementDataModel>();
                    JSONArray jsonArray = (JSONArray) JSONUtils.get(jsonObject, "Elements");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject dataObject = jsonArray.getJSONObject(i);
                        _data.add(new reportQuetionElementDataModel().fromJSON(dataObject));
                    }
                    setElements(_data);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return this;
        }

        /**
         * Reads the Encode key from the attribute JSON. It returns false when there is no
         * attribute, the text does not parse, the key is missing, or the value is not a JSON
         * boolean, in which case the cast throws and is printed.
         */
        public boolean getEndpointEncode() {
            if (getAttribute() != null && !"".equalsIgnoreCase(getAttribute())) {
                try {
                    JSONObject att = new JSONObject(getAttribute());
                    if (JSONUtils.has(att, "Encode")) return (boolean) JSONUtils.get(att, "Encode");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return false;
        }

        /**
         * A literal watermark key takes precedence over watermarkQuery. The query goes through
         * simpleOpen with the DataProvider's data, and the text in the first column of the first
         * row is returned. No attribute, neither key, no rows or any error gives "".
         */
        public String getWatermark() {
            try {
                if (getAttribute() != null && !"".equalsIgnoreCase(getAttribute())) {
                    JSONObject attribute = new JSONObject(getAttribute());
                    if (JSONUtils.has(attribute, "watermark"))
                        return (String) JSONUtils.get(attribute, "watermark");
                    else if (JSONUtils.has(attribute, "watermarkQuery")) {
                        String query = (String) JSONUtils.get(attribute, "watermarkQuery");
                        SQLiteDatabase db = DatabaseHelper.self(mContext).getWritableDatabase();
                        JSONObject args = ((DataProvider) mContext).getData();

                        try (Cursor lCursor = DatabaseHelper.self(mContext).simpleOpen(mContext, query, db, args)) {
                            if (!lCursor.moveToFirst()) return "";
                            return lCursor.getString(0);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }
    }

    /**
     * One answer option of a question. It is built by the fixed element query, from dynamic
     * command rows, or from JSON. The constructor and most setters are package-private, so only
     * code in this package creates or fills elements.
     */
    public static class reportQuetionElementDataModel {
        private long mTag;
        private int mIndex;
        private int mQuestionIndex;
        private int mNumber;
        private String mCode;
        private String mAttribute;
        /**
         * Stays at INTEGER_EMPTY when the column is absent or NULL.
         */
        private int mNextQuestionIndex;
        private int mTextId;
        private int mDictionaryId;
        private int mGroupIndex;
        private String mCommandKey;
        private String mCommandValue;
        private Object mValue;
        private int mCommentVisibility;
        private boolean mCommentRequired;
        private JSONArray mChildQuestion;

        /**
         * Reads the shared static context for its defaults, so it needs an earlier ReportDataModel
         * or commandElement.
         */
        reportQuetionElementDataModel() {
            mTag = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
            mIndex = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
            mQuestionIndex = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
            mNumber = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
            mCode = "";
            mAttribute = "";
            mNextQuestionIndex = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
            mTextId = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
            mDictionaryId = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
            mGroupIndex = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
            mCommandKey = "";
            mCommandValue = "";
            mCommentVisibility = 8;
            mCommentRequired = false;
            mChildQuestion = new JSONArray();
        }

        // INFO: Custom Getters & Setters
        public long getTag() {
            return mTag;
        }

        public void setTag(long _tag) {
            mTag = _tag;
        }

        public int getIndex() {
            return mIndex;
        }

        public void setIndex(int _index) {
            mIndex = _index;
        }

        public int getQuestionIndex() {
            return mQuestionIndex;
        }

        void setQuestionIndex(int number) {
            mQuestionIndex = number;
        }

        public int getNumber() {
            return mNumber;
        }

        void setNumber(int number) {
            mNumber = number;
        }

        public String getCode() {
            return mCode;
        }

        void setCode(String _code) {
            mCode = _code == null ? "" : _code;
        }

        public String getAttribute() {
            return mAttribute;
        }

        void setAttribute(String _attribute) {
            mAttribute = _attribute == null ? "" : _attribute;
        }

        public int getNextQuestionIndex() {
            return mNextQuestionIndex;
        }

        void setNextQuestionIndex(int _next_question_index) {
            mNextQuestionIndex = _next_question_index;
        }

        public int getTextId() {
            return mTextId;
        }

        public void setTextId(int _text_id) {
            mTextId = _text_id;
        }

        public int getDictionaryId() {
            return mDictionaryId;
        }

        public void setDictionaryId(int _dictionary_id) {
            mDictionaryId = _dictionary_id;
        }

        public int getGroupIndex() {
            return mGroupIndex;
        }

        void setGroupIndex(int _group_index) {
            mGroupIndex = _group_index;
        }

        public String getCommandKey() {
            return mCommandKey;
        }

        void setCommandKey(String _command_key) {
            mCommandKey = _command_key == null ? "" : _command_key;
        }

        public String getCommandValue() {
            return mCommandValue;
        }

        void setCommandValue(String _command_value) {
            mCommandValue = _command_value == null ? "" : _command_value;
        }

        public Object getValue() {
            return mValue;
        }

        public void setValue(Object _value) {
            mValue = _value;
        }

        public int getCommentVisibility() {
            return mCommentVisibility;
        }

        void setCommentVisibility(int _comment_visibilty) {
            mCommentVisibility = _comment_visibilty;
        }

        public boolean getCommentRequired() {
            return mCommentRequired;
        }

        void setCommentRequired(boolean _comment_required) {
            mCommentRequired = _comment_required;
        }

        public JSONArray getChildQuestion() {
            return mChildQuestion;
        }

        void setChildQuestion(JSONArray _child_question) {
            mChildQuestion = _child_question;
        }

        // INFO: Utils Methods
        public reportQuetionElementDataModel fromCursor(Cursor _cursor) {
            // Copies each present column of the current row and returns this. A position not
            // greater than INTEGER_EMPTY means absent. NextQuestionIndex is skipped when NULL, so
            // it keeps INTEGER_EMPTY. ChildQuestion is parsed as a JSON array, and an empty string
            // keeps the default empty array. Any exception stops the columns after it and is
            // printed.
            try {
                int int_empty = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
                int column_position;

                column_position = DatabaseHelper.getColumnIndex(_cursor, "QuestionElementId");
                if (column_position > int_empty) setTag(_cursor.getInt(column_position));

                column_position = DatabaseHelper.getColumnIndex(_cursor, "Index");
                if (column_position > int_empty) setIndex(_cursor.getInt(column_position));

                column_position = DatabaseHelper.getColumnIndex(_cursor, "QuestionIndex");
                if (column_position > int_empty) setQuestionIndex(_cursor.getInt(column_position));

                column_position = DatabaseHelper.getColumnIndex(_cursor, "OrdinalNumber");
                // The element's number comes from the OrdinalNumber column, as in the question
                // loader.
                if (column_position > int_empty) setNumber(_cursor.getInt(column_position));

                column_position = DatabaseHelper.getColumnIndex(_cursor, "Code");
                if (column_position > int_empty) setCode(_cursor.getString(column_position));

                column_position = DatabaseHelper.getColumnIndex(_cursor, "Attribute");
                if (column_position > int_empty) setAttribute(_cursor.getString(column_position));

                column_position = DatabaseHelper.getColumnIndex(_cursor, "NextQuestionIndex");
                if (column_position > int_empty && !_cursor.isNull(column_position))
                    setNextQuestionIndex(_cursor.getInt(column_position));

                column_position = DatabaseHelper.getColumnIndex(_cursor, "TextId");
                if (column_position > int_empty) setTextId(_cursor.getInt(column_position));

                column_position = DatabaseHelper.getColumnIndex(_cursor, "DictionaryId");
                if (column_position > int_empty)
                    setDictionaryId(_cursor.getInt(column_position));

                column_position = DatabaseHelper.getColumnIndex(_cursor, "GroupIndex");
                if (column_position > int_empty) setGroupIndex(_cursor.getInt(column_position));

                column_position = DatabaseHelper.getColumnIndex(_cursor, "ChildQuestion");
                if (column_position > int_empty && !_cursor.isNull(column_position)) {
                    String child_question = _cursor.getString(column_position);
                    if (!"".equalsIgnoreCase(child_question))
                        setChildQuestion(new JSONArray(child_question));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return this;
        }

        /**
         * Reads only the listed keys. Group index, command key and value, comment settings and
         * child questions keep their constructor defaults. Each value must be an Integer or String
         * as cast, otherwise the exception stops the remaining keys. An Attribute that is neither
         * text nor an object is ignored.
         */
        public reportQuetionElementDataModel fromJSON(JSONObject jsonObject) {
            try {
                if (JSONUtils.has(jsonObject, "QuestionElementId"))
                    setTag((int) JSONUtils.get(jsonObject, "QuestionElementId"));
                if (JSONUtils.has(jsonObject, "Index"))
                    setIndex((Integer) JSONUtils.get(jsonObject, "Index"));
                if (JSONUtils.has(jsonObject, "QuestionIndex"))
                    setQuestionIndex((Integer) JSONUtils.get(jsonObject, "QuestionIndex"));
                if (JSONUtils.has(jsonObject, "OrdinalNumber"))
                    setNumber((Integer) JSONUtils.get(jsonObject, "OrdinalNumber"));
                if (JSONUtils.has(jsonObject, "Code"))
                    setCode((String) JSONUtils.get(jsonObject, "Code"));
                if (JSONUtils.has(jsonObject, "Attribute")) {
                    Object att = JSONUtils.get(jsonObject, "Attribute");
                    if(att instanceof String) setAttribute((String) att);
                    if(att instanceof JSONObject) setAttribute(att.toString());
                }
                if (JSONUtils.has(jsonObject, "NextQuestionIndex"))
                    setNextQuestionIndex((Integer) JSONUtils.get(jsonObject, "NextQuestionIndex"));
                if (JSONUtils.has(jsonObject, "TextId"))
                    setTextId((Integer) JSONUtils.get(jsonObject, "TextId"));
                if (JSONUtils.has(jsonObject, "DictionaryId"))
                    setDictionaryId((Integer) JSONUtils.get(jsonObject, "DictionaryId"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return this;
        }
    }

    /**
     * One key/value row of a question command, as cached by getCommandValues, with an optional
     * selected flag and JSON arrays for attribute and child questions. Unset fields stay null,
     * unlike the element class, which starts with an empty array.
     */
    public static class commandElement {
        private String mKey;
        private String mValue;
        private boolean mSelected;
        private JSONArray mAttribute;
        private JSONArray mChildQuestion;

        commandElement(Context context) {
            // This class has no context field of its own. The assignment writes the outer static
            // context and so replaces it for every report, question and element.
            mContext = context;
        }

        public String getKey() {
            return mKey;
        }

        public void setKey(String _key) {
            mKey = _key == null ? "" : _key;
        }

        public String getValue() {
            return mValue;
        }

        public void setValue(String _value) {
            mValue = _value == null ? "" : _value;
        }

        public boolean getSelected() {
            return mSelected;
        }

        void setSelected(boolean _selected) {
            mSelected = _selected;
        }

        public JSONArray getAttribute() {
            return mAttribute;
        }

        void setAttribute(JSONArray _attribute) {
            mAttribute = _attribute;
        }

        public JSONArray getChildQuestion() {
            return mChildQuestion;
        }

        void setChildQuestion(JSONArray _child_question) {
            mChildQuestion = _child_question;
        }

        // INFO: Utils Methods
        public commandElement fromCursor(Cursor _cursor) {
            // Key and Value are read without a presence check. Selected, Attribute and
            // ChildQuestion are read only when present, and the last two are parsed as JSON
            // arrays. This method has no outer catch, so other exceptions reach the caller;
            // getCommandValues catches them.
            int column_position = DatabaseHelper.getColumnIndex(_cursor, "Key");
            setKey(_cursor.getString(column_position));

            column_position = DatabaseHelper.getColumnIndex(_cursor, "Value");
            setValue(_cursor.getString(column_position));

            column_position = DatabaseHelper.getColumnIndex(_cursor, "Selected");
            // Selected is true only for 1. A missing column leaves it false.
            if (column_position > mContext.getResources().getInteger(R.integer.INTEGER_EMPTY))
                setSelected(_cursor.getInt(column_position) == 1);

            column_position = DatabaseHelper.getColumnIndex(_cursor, "Attribute");
            if ((column_position > mContext.getResources().getInteger(R.integer.INTEGER_EMPTY)) && !_cursor.isNull(column_position)) {
                String attribute = _cursor.getString(column_position);
                // An empty string skips parsing. A JSONException is printed and leaves the
                // attribute null, and the child question column is still read afterwards.
                if (!"".equalsIgnoreCase(attribute)) try {
                    setAttribute(new JSONArray(attribute));
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }

            column_position = DatabaseHelper.getColumnIndex(_cursor, "ChildQuestion");
            if ((column_position > mContext.getResources().getInteger(R.integer.INTEGER_EMPTY)) && !_cursor.isNull(column_position)) {
                String child_question = _cursor.getString(column_position);
                if (!"".equalsIgnoreCase(child_question)) try {
                    setChildQuestion(new JSONArray(child_question));
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            return this;
        }
    }
}
