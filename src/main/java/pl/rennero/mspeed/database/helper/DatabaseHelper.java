/*
 * Wraps an SQLite database from the org.sqlite Android bindings: it keeps one cached helper and
 * runs SQL text taken from string resources or from Configuration rows. Query text is rewritten
 * (JSONString( becomes json_quote(, and DesktopCircleTag / Global blocks are chosen), split on
 * semicolons that sit outside quotes, and filled from a JSONObject through ParameterFinder before
 * it runs. Query paths return the open Cursor of one select, and the caller has to close it.
 * openOrExecute works as an upsert: when the query finds no rows it inserts the JSONObject values
 * into the query's table, and when it finds rows it builds an UPDATE from the cursor's column
 * names and the query's WHERE text. cursorToJSONObject turns the current row into JSON, and many
 * small readers fetch single settings, falling back to a default value when there is no row or an
 * error occurs. Errors are logged instead of thrown, and many paths also store the message in
 * mLastError.
 */
package pl.rennero.mspeed.database.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.Statements;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.update.Update;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sqlite.database.sqlite.SQLiteDatabase;
import org.sqlite.database.sqlite.SQLiteOpenHelper;
import org.sqlite.database.sqlite.SQLiteStatement;

import pl.rennero.mspeed.R;
import pl.rennero.mspeed.interfaces.DataProvider;
import pl.rennero.mspeed.json.utils.JSONUtils;
import pl.rennero.mspeed.log.Log;
import pl.rennero.mspeed.utils.DataUtils;

/**
 * onCreate, onUpgrade and onDowngrade are empty, so this class never creates or migrates tables.
 * SQLiteDatabase, SQLiteStatement and SQLiteOpenHelper come from the org.sqlite bindings, not from
 * android.database.sqlite.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * The instance that self() creates on its first call and hands out after that. finalize closes
     * it.
     */
    private static DatabaseHelper mDatabaseHelper;
    /**
     * Holds the text of the latest caught failure from the query, execute and single-value
     * methods. It starts empty and is only ever overwritten, so after a later call succeeds it
     * still shows the older failure.
     */
    public String mLastError = "";


    /**
     * The database file is resolved through getDatabasePath, so FileName is a name inside the
     * app's database folder and not a full path. Only the application context is handed to the
     * base class.
     */
    public DatabaseHelper(Context context, final String FileName, final int VERSION) {

        super(context.getApplicationContext(),
                context.getDatabasePath(FileName).getPath(), null, VERSION);

        // Creates the parent folder of the database file so that opening the file can succeed even
        // when that folder does not exist yet. The result of mkdirs is not checked.
        File file = new File(context.getDatabasePath(FileName).getPath());
        file = file.getParentFile();
        file.mkdirs();

        // Turns on write-ahead logging before the first open. onConfigure turns it on again for
        // each connection that gets configured.
        this.setWriteAheadLoggingEnabled(true);
    }

    /**
     * synchronized, so threads that call this at the same moment on first use still build one
     * helper. The file name and version are read from resources only on that first call, and later
     * calls ignore their context apart from returning the cached helper.
     */
    public static synchronized DatabaseHelper self(Context context) {
        if (mDatabaseHelper == null) {
            String FileName = context.getResources().getString(R.string.DATABSE_NAME);
            int VERSION = context.getResources().getInteger(R.integer.CURRENT_VERSION);
            mDatabaseHelper = new DatabaseHelper(context, FileName, VERSION);
        }
        return mDatabaseHelper;
    }

    /*
     * Fills an already created JSONObject with the appropriate data types from
     * the Cursor, using the columnNames in the Cursor as the tag.
     * */
    public static JSONObject cursorToJSONObject(Context context, Cursor cursor, JSONObject JSONObject) {


        // Reads only the row where the cursor currently stands, so the caller must move it first,
        // for example with moveToFirst. Columns are handled left to right, so a later column with
        // the same name as an earlier one replaces the earlier value.
        try {
            for (int i = 0; i < cursor.getColumnCount(); i += 1) {

                // With org.json, putting null removes the key, so a NULL column leaves no key at
                // all. It does not produce a JSON null.
                if (cursor.isNull(i)) {
                    JSONObject.put(cursor.getColumnName(i), null);
                } else {
                    // A ReportData column holds JSON array text and is stored as a parsed array.
                    // An empty string adds no key. Malformed text throws JSONException, which ends
                    // the loop at the outer catch, and the columns after it are left out.
                    if (StringUtils.equalsIgnoreCase(cursor.getColumnName(i), "ReportData")) {
                        if (!"".equalsIgnoreCase(cursor.getString(i))) {
                            JSONObject.put(cursor.getColumnName(i), new JSONArray(cursor.getString(i)));
                        }
                    } /* merge the properties of the json column */
                    else if (StringUtils.equalsIgnoreCase(cursor.getColumnName(i), "{json}")) {
                        // A column named {json} holds object text whose properties are merged in
                        // through JSONUtils.rightClone. The merged result replaces the working
                        // object, so callers must use the returned JSONObject and not their own
                        // reference.
                        if (!"".equalsIgnoreCase(cursor.getString(i))) {
                            JSONObject = JSONUtils.rightClone(JSONObject, new JSONObject(cursor.getString(i)));
                        }
                    }
                    /*
                     * A value holding a path inside the files
                     * directory of the application is added as
                     * the Base64 content of that file together
                     * with its path and extension.
                     * */
                    else {
                        // Any failure while reading or encoding the file is logged here. The code
                        // then falls through to the type switch, which stores the raw column text
                        // instead.
                        try {
                            String local_path = context.getFilesDir().getPath();
                            // The match is a plain substring test against the app's files folder.
                            // For example, a Photo column holding "<filesDir>/photos/a.jpg"
                            // produces Photo = the Base64 content, Photo_filepath_ = the path and
                            // Photo_extension_ = "jpg".
                            if (cursor.getString(i).contains(local_path)) {
                                String filepath_with_name = cursor.getString(i);
                                String filename = cursor.getColumnName(i);
                                String extension = FilenameUtils.getExtension(filepath_with_name);
                                String stringBase64 = DataUtils.encodeBase64File(filepath_with_name);
                                // An empty encoding skips the three keys and falls through, so the
                                // path text is stored as an ordinary string.
                                if (!stringBase64.isEmpty()) {
                                    JSONObject.put(filename, stringBase64);
                                    JSONObject.put(filename + "_filepath_", filepath_with_name);
                                    JSONObject.put(filename + "_extension_", extension);
                                    // Skips the type switch so that the Base64 value is not
                                    // overwritten by the plain path.
                                    continue;
                                }
                            }
                        } catch (Exception exception) {
                            Log.log(context, "databaseHelperBase64.error", exception.toString(), true);
                            exception.printStackTrace();
                        }

                        // Values that are not files are stored according to the SQLite storage
                        // type of the column in this row.
                        int COLUMN_TYPE = cursor.getType(i);
                        switch (COLUMN_TYPE) {
                            case Cursor.FIELD_TYPE_NULL:
                                JSONObject.put(cursor.getColumnName(i), null);
                                break;
                            case Cursor.FIELD_TYPE_INTEGER:
                                long integerValue = cursor.getLong(i);
                                // Narrows to int when casting loses nothing. For example, 42 is
                                // stored as Integer 42, while 3000000000 does not survive the cast
                                // and stays a Long.
                                if (integerValue == (int) integerValue)
                                    JSONObject.put(cursor.getColumnName(i), (int) integerValue);
                                else
                                    JSONObject.put(cursor.getColumnName(i), integerValue);
                                break;
                            case Cursor.FIELD_TYPE_FLOAT:
                                JSONObject.put(cursor.getColumnName(i), cursor.getDouble(i));
                                break;
                            // TEXT and any other storage type are stored as the text that
                            // getString returns.
                            default:
                                JSONObject.put(cursor.getColumnName(i), cursor.getString(i));
                                break;
                        }
                    }
                }

            }
        } catch (JSONException exception) {
            // A JSON failure stops the loop at that column, and the partly filled object is still
            // returned.
            Log.log(context, "databaseHelper.error", exception.toString(), true);
            exception.printStackTrace();
        }

        return JSONObject;
    }


    /**
     * Same conversion, into a new empty JSONObject.
     */
    public static JSONObject cursorToJSONObject(Context context, Cursor cursor) {
        return cursorToJSONObject(context, cursor, new JSONObject());
    }

    /**
     * Matches names ignoring case and returns the index of the first match, or -1 when no column
     * matches. For example, "reportdata" finds a column named ReportData.
     */
    public static int getColumnIndex (final Cursor cursor, final String columnName) {
        List<String> columNames = Arrays.asList ((cursor.getColumnNames()));
        for (int i = 0; i < columNames.size(); i += 1) {
            if (columnName.equalsIgnoreCase(columNames.get(i))) {
                return i;
            }
        }
        return -1;
    }


    /**
     * Runs the SELECT_SQLITE_VERSION resource and returns the first column of the first row. It
     * returns "" when there is no row or an error occurs. It goes through the cached helper's
     * writable database.
     */
    public static String databaseVersion(Context context) {

        try {
            String sql = context.getResources().getString(R.string.SELECT_SQLITE_VERSION);
            try (Cursor cursor = self(context).getWritableDatabase().rawQuery(sql, null)) {
                if (cursor.moveToFirst()) {
                    return cursor.getString(0);
                }
            }
        } catch (Exception exception) {
            Log.log(context, "databaseHelper.error", exception.toString(), true);
            exception.printStackTrace();
        }
        return "";
    }

    /**
     * Looks up the ScannerButton setting. The result is true only when the stored integer is
     * exactly 1, so 0, 2, NULL, a missing row or an error all give false.
     */
    public static boolean scannerSettings(Context context) {

        try {
            String sql = context.getResources().getString(R.string.SELECT_SETTINGS_VALUE);
            try (Cursor cursor = self(context).getWritableDatabase()
                    .rawQuery(sql,
                            new String[]{"ScannerButton"})) {
                if (cursor.moveToFirst() && !cursor.isNull(0)) {
                    return cursor.getInt(0) == 1;
                }
            }
        } catch (Exception exception) {
            Log.log(context, "databaseHelper.error", exception.toString(), true);
            exception.printStackTrace();
        }
        return false;
    }


    /**
     * Looks up the Camera setting's enum text. It returns "" when the value is missing, NULL or
     * fails to load.
     */
    public static String cameraSettings(Context context) {

        try {
            String sql = context.getResources().getString(R.string.SELECT_SETTINGS_ENUM);
            try (Cursor cursor = self(context).getWritableDatabase()
                    .rawQuery(sql,
                            new String[]{"Camera"})) {
                if (cursor.moveToFirst() && !cursor.isNull(0)) {
                    return cursor.getString(0);
                }
            }
        } catch (Exception exception) {
            Log.log(context, "databaseHelper.error", exception.toString(), true);
            exception.printStackTrace();
        }
        return "";
    }

    /*
     * Returns the notification ringtone stored
     * under the ErrorScanSound setting.
     * */

    public static Ringtone errorRingtoneSettings(Context context) {

        // The ErrorScanSound setting holds an integer position in the device's list of
        // notification ringtones, not a URI.
        try {
            String sql = context.getResources().getString(R.string.SELECT_SETTINGS_ENUM);
            try (Cursor cursor = self(context).getWritableDatabase()
                    .rawQuery(sql,
                            new String[]{"ErrorScanSound"})) {
                if (cursor.moveToFirst() && !cursor.isNull(0)) {
                    // The RingtoneManager has to be given the notification type and have its
                    // cursor loaded before getRingtone(int) can resolve the stored position
                    // against that list.
                    RingtoneManager ringtoneManager = new RingtoneManager(context);
                    ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
                    ringtoneManager.getCursor();
                    return ringtoneManager.getRingtone(cursor.getInt(0));
                }
            }
        } catch (Exception exception) {
            Log.log(context, "databaseHelper.error", exception.toString(), true);
            exception.printStackTrace();
        }
        // null means there is no stored setting, a NULL value, or a failed lookup. Callers must
        // check for it before playing.
        return null;
    }


    /**
     * Looks up the Printer setting's enum text. Unlike cameraSettings, the fallback here is null
     * rather than "".
     */
    public static String printerDevice(Context context) {

        try {
            String sql = context.getResources().getString(R.string.SELECT_SETTINGS_ENUM);
            try (Cursor cursor = self(context).getWritableDatabase().rawQuery(sql, new String[]{"Printer"})) {
                if (cursor.moveToFirst() && !cursor.isNull(0)) {
                    return cursor.getString(0);
                }
            }
        } catch (Exception exception) {
            Log.log(context, "databaseHelper.error", exception.toString(), true);
            exception.printStackTrace();
        }
        return null;
    }

    /**
     * Creates no tables, so every table that the resource queries read must already be in the
     * database file.
     */
    public void onCreate(SQLiteDatabase db) {
    }

    /**
     * Closes the helper cached in mDatabaseHelper when the garbage collector finalizes a
     * DatabaseHelper.
     */
    @Override
    protected void finalize(){
        if(mDatabaseHelper != null) {
            mDatabaseHelper.close();
        }
    }


    /**
     * Empty, so a higher VERSION resource leaves the schema as it is, while the base class records
     * the new version number.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Empty override of the base downgrade hook, so a lower VERSION resource is accepted and the
     * schema is left untouched.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Splits SQL text on ';' except inside single-quoted literals. Tokens keep their surrounding
     * whitespace. For example, "insert into t values('a;b'); select 1" gives "insert into t
     * values('a;b')" and " select 1". Two ';' in a row give an empty token: "a;;b" gives "a", ""
     * and "b". Empty input gives an empty list.
     */
    public List<String> simpleSplit(String string) {
        List<String> tokens = new ArrayList<>();
        int beginIndex = 0;
        char quoteChar = "'".charAt(0);
        char delimiter = ";".charAt(0);
        CharacterIterator iterator = new StringCharacterIterator(string);
        char c = iterator.first();
        // Despite its name, this flag is true while the scan is outside a quoted literal. Each '
        // flips it, so a doubled '' inside a literal flips it twice and leaves it where it was.
        // Double-quoted identifiers are not tracked.
        boolean insideQuotes = true;
        while (c != CharacterIterator.DONE) {
            if (c == quoteChar) {
                insideQuotes = !insideQuotes;
            }
            if (insideQuotes) {
                if (c == delimiter) {
                    // The token ends just before the ';', and the next token begins right after
                    // it.
                    tokens.add(string.substring(beginIndex, iterator.getIndex()));
                    beginIndex = iterator.getIndex() + 1;
                }
            }
            c = iterator.next();
        }
        // The text after the last ';' becomes a token only when it is not blank, so "select 1;\n"
        // yields a single token.
        if (beginIndex < string.length()) {
            String rest = string.substring(beginIndex);
            if (!rest.trim().isEmpty()) {
                tokens.add(rest);
            }
        }
        return tokens;
    }

    /**
     * Runs for each connection the base class configures, which keeps write-ahead logging on for
     * every connection it opens.
     */
    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        db.enableWriteAheadLogging();
    }

    /*
     * Splits the script on semicolons outside quotes and executes
     * every command; "&#59" stands for an escaped semicolon.
     */
    public void executeCommand(Context context, SQLiteDatabase transaction, String query)
    {
        // Failures are caught here and not rethrown. Callers such as openOrExecute go on with
        // their next command, and the failure only shows up in the log and in mLastError.
        try
        {
            // The rewrite to json_quote( happens on the whole script before splitting.
            List<String> listOfCommands = this.simpleSplit(query.replace("JSONString(", "json_quote("));
            for (int i = 0; i < listOfCommands.size(); i++)
            {
                // Each token runs as its own execSQL. "&#59" becomes ';' only after splitting, so
                // it can carry a semicolon that must not split the script. For example, "update t
                // set a='x&#59y'" runs with 'x;y'. If one command fails, the ones after it do not
                // run, but the ones before it stay applied unless the caller's transaction is
                // rolled back.
                transaction.execSQL(listOfCommands.get(i).replace("&#59", ";"));
            }
        }
        catch (Exception exception)
        {
            mLastError = exception.toString();
            Log.log(context, "databaseHelper.error", mLastError, true);
            exception.printStackTrace();
        }
    }


    /*
     * Executes every command of the sql text with the parameters
     * taken from the JSONObject and returns the cursor of the last one.
     * The text between the DesktopCircleTag / Global markers
     * is selected before splitting.
     * */
    public Cursor simpleOpen(Context context,
                             String queryOriginal,
                             SQLiteDatabase transaction,
                             JSONObject JSONObject) {

        // The name of the JSON key that chooses which conditional block of the script to use comes
        // from resources.
        String DesktopCircleTag = context.getResources().getString(R.string.JSON_DESKTOP_CIRCLE_TAG);
        String sql = org.apache.commons.lang3.StringUtils.replace(queryOriginal, "JSONString(", "json_quote(");
        Object OptionValue = JSONUtils.get(JSONObject, DesktopCircleTag);
        String FilterValues, global;
        if (OptionValue != null) {
            FilterValues = org.apache.commons.lang3.StringUtils.substringBetween(sql,"/* {if DesktopCircleTag=" + String.valueOf(OptionValue) + "} */", "/* {endif} */");
            // The Global block is added only when a DesktopCircleTag value exists. It is appended
            // with no separator, so the text before it needs a closing ';' for the two to be split
            // into separate commands.
            global = org.apache.commons.lang3.StringUtils.substringBetween(sql,"/* {if Global} */", "/* {endif} */");
            if ((FilterValues != null && !"".equalsIgnoreCase(FilterValues))) {
                sql = FilterValues;
            }
            if ((global != null && !"".equalsIgnoreCase(global))) {
                sql += global;
            }
        }

        // Every token except the last is executed. The last one is run as a query.
        List<String> tokens = this.simpleSplit(sql);
        String parameterSearch = null;
        try {
            for (int i = 0; i < tokens.size(); i += 1) {

                String commandSql = tokens.get(i);
                if (i == tokens.size() - 1)
                {
                    // ParameterFinder.forceParameters builds the final text from the command and
                    // the JSONObject, and that text runs with no bind arguments.
                    parameterSearch = ParameterFinder.forceParameters(commandSql, JSONObject);
                    Cursor cursor = transaction.rawQuery(parameterSearch, null);
                    // The open cursor goes to the caller, who must close it. Commands run through
                    // execSQL earlier in the loop are not undone here.
                    return cursor;
                }
                else
                {
                    parameterSearch = ParameterFinder.forceParameters(commandSql, JSONObject);
                    transaction.execSQL(parameterSearch);
                }
            }

        } catch (Exception exception) {
            // The stored message puts the text of the command that failed first, followed by the
            // exception.
            mLastError = parameterSearch.concat("\n\t".concat(exception.toString()));
            Log.log(context, "databaseHelper.error", mLastError, true);
            exception.printStackTrace();
        }
        // null comes back after a failure, or when splitting produced no tokens.
        return null;
    }

    /*
     * Executes the parsed commands of the sql text with the parameters
     * taken from the JSONObject and returns the cursor of the first select.
     * */
    public Cursor open(Context context, String queryOriginal, SQLiteDatabase transaction, JSONObject JSONObject) {

        // Stays null unless a Select statement is reached.
        Cursor cursor = null;
        String sql = queryOriginal.replace("JSONString(", "json_quote(");

        String modified_sql_command;
        try {

            // JSqlParser parses the whole script first, so a syntax error anywhere in it means
            // nothing is executed.
            Statements statements = CCJSqlParserUtil.parseStatements(sql);
            List<Statement> listStatements = statements.getStatements();

            for (int i = 0; i < listStatements.size(); i += 1) {

                Statement statement = listStatements.get(i);
                // Insert and Update statements are compiled and bound by their named parameters.
                // Delete statements run as the parser prints them, without any parameters.
                if (statement instanceof Insert)
                    insert(transaction, statement, JSONObject);
                if (statement instanceof Update)
                    update(transaction, statement, JSONObject);
                if (statement instanceof Delete)
                    transaction.execSQL(statement.toString());
                // Returns at the first Select, so statements after it in the script are never
                // executed. Its parameters are filled into the text by forceParameters.
                if (statement instanceof Select) {
                    modified_sql_command = ParameterFinder.forceParameters(statement, JSONObject);
                    return transaction.rawQuery(modified_sql_command, null);
                }
            }

        } catch (Exception exception) {
            mLastError = exception.toString();
            Log.log(context, "databaseHelper.error", mLastError, true);
            exception.printStackTrace();
        }
        return cursor;
    }

    /*
     * Insert, update and delete commands are executed directly. For any other
     * command the query decides: when it returns no rows the JSONObject values
     * are inserted into its table, otherwise the found rows are updated.
     */

    public void openOrExecute(Context context, String queryOriginal,
                              SQLiteDatabase transaction, JSONObject JSONObject) {

        // i is declared outside the loop. Preparation errors are caught separately from execution
        // errors so that the method can return before running anything.
        int i = 0;
        String FilterValues, global, sql, parameterSearch = null;
        List<String> tokens;
        try {
            // Unlike simpleOpen, JSONString( is not rewritten here. executeCommand rewrites it
            // later, for the insert, update and delete branches only.
            sql = queryOriginal;
            String DesktopCircleTag = context.getResources().getString(R.string.JSON_DESKTOP_CIRCLE_TAG);
            Object OptionValue = JSONUtils.get(JSONObject, DesktopCircleTag);
            if (OptionValue != null)
            {
                // Chooses the DesktopCircleTag and Global blocks the same way simpleOpen does, but
                // reads them from queryOriginal.
                FilterValues = org.apache.commons.lang3.StringUtils.substringBetween(queryOriginal,
                        "/* {if DesktopCircleTag=" + String.valueOf(OptionValue) + "} */", "/* {endif} */");
                global = org.apache.commons.lang3.StringUtils.substringBetween(queryOriginal,
                        "/* {if Global} */", "/* {endif} */");
                if ((FilterValues != null && ! "".equalsIgnoreCase(FilterValues)))
                {
                    sql = FilterValues;
                }
                if ((global != null && ! "".equalsIgnoreCase(global)))
                {
                    sql += global;
                }
            }

            tokens = this.simpleSplit(sql);
        } catch (Exception exception) {
            mLastError = exception.toString();
            Log.log(context, "databaseHelper.error", mLastError, true);
            exception.printStackTrace();
            return;
        }

        try {
            for (i = 0; i < tokens.size(); i += 1) {
                String commandSql = tokens.get(i);
                // The branch is picked from the first keyword of the trimmed token, ignoring case,
                // so " Update t ..." takes the update path. All three data-changing branches go
                // through executeCommand, which logs its own failures, so a failed command there
                // does not end this loop.
                if (StringUtils.startsWithIgnoreCase(commandSql.trim(), "insert")) {
                    parameterSearch = ParameterFinder.forceParameters(commandSql, JSONObject);
                    this.executeCommand(context, transaction, parameterSearch);
                }
                else if (StringUtils.startsWithIgnoreCase(commandSql.trim(), "update")) {
                    parameterSearch = ParameterFinder.forceParameters(commandSql, JSONObject);
                    this.executeCommand(context, transaction, parameterSearch);
                }
                else if (StringUtils.startsWithIgnoreCase(commandSql.trim(), "delete")) {
                    parameterSearch = ParameterFinder.forceParameters(commandSql, JSONObject);
                    this.executeCommand(context, transaction, parameterSearch);
                }
                else
                {
                    // Any other token is treated as a query that decides insert or update. For
                    // example, for "select Qty from Stock where Id = 5" with {Qty: 3}, no rows
                    // leads to inserting Qty = 3 into Stock, and existing rows lead to UPDATE
                    // Stock SET "Qty" = :Qty WHERE Id = 5. Only the columns the query selects are
                    // written.
                    parameterSearch = ParameterFinder.forceParameters(commandSql, JSONObject);
                    try (Cursor cursor = transaction.rawQuery(parameterSearch, null);
                    ) {
                        if (!cursor.moveToFirst()) {
                            // The table name and the WHERE text are taken from the command after
                            // parameters have been filled in, not from the raw token.
                            simpleInsert(context, transaction, parameterSearch, cursor, JSONObject);
                        }
                        else {
                            simpleUpdate(context, transaction, parameterSearch, cursor, JSONObject);
                        }
                    }
                }
            }

        } catch (Exception exception) {
            // Records the last command that had parameters filled in, together with the exception.
            mLastError = parameterSearch + "\n\t" + exception.toString();
            Log.log(context, "databaseHelper.error", mLastError, true);
            exception.printStackTrace();
        }
    }

    /**
     * The i-th name from getNamedParameters is bound to position i + 1, so the list must follow
     * the order of the placeholders. Integer, Double, Boolean and String values are bound. A
     * missing value binds NULL, and any other type leaves the slot unbound, which SQLite reads as
     * NULL.
     */
    public void insert(SQLiteDatabase transaction, Statement statement, JSONObject JSONObject) {

        String sql;

        ParameterFinder pf = new ParameterFinder(statement);
        sql = statement.toString();
        SQLiteStatement insertStatement = transaction.compileStatement(sql);

        List<String> list = pf.getNamedParameters();
        for (int i = 0; i < list.size(); i += 1) {
            Object OptionValue = JSONUtils.get(JSONObject, list.get(i));
            if (OptionValue == null) {
                insertStatement.bindNull(i + 1);
            }

            if (OptionValue != null) {

                if (OptionValue instanceof Integer)
                    insertStatement.bindLong(i + 1, (Integer) OptionValue);

                if (OptionValue instanceof Double)
                    insertStatement.bindDouble(i + 1, (Double) OptionValue);

                if (OptionValue instanceof Boolean) {
                    // Booleans are stored as 1 for true and 0 for false.
                    Long longValue = ((Boolean) OptionValue) ? 1L : 0L;
                    insertStatement.bindLong(i + 1, longValue);
                }

                if (OptionValue instanceof String)
                    insertStatement.bindString(i + 1, (String) OptionValue);
            }
        }

        insertStatement.execute();

    }


    /*
     * Inserts the JSONObject values of the cursor's columns
     * into the first table of the statement.
     * */
    public void insert(SQLiteDatabase transaction,
                       Statement statement,
                       Cursor cursor,
                       JSONObject JSONObject) {

        // Uses the first table that ParameterFinder finds in the statement. When none of the
        // cursor's columns has a JSON value, no row is inserted.
        ParameterFinder pf = new ParameterFinder(statement);
        String table = pf.getTableList().get(0);

        ContentValues insertValues = cursorValues(cursor, JSONObject);
        if (insertValues.size() > 0)
            transaction.insert(table, null, insertValues);
    }


    /**
     * Pulls the table name out of the text after the first "from", ignoring case, and matches it
     * anywhere, including inside identifiers. Each cut is made only when its marker is found at a
     * position greater than ZERO.
     */
    public String table(Context context, String SQL) {
        int ZERO = context.getResources().getInteger(R.integer.INTEGER_EMPTY);
        String tabelName = "";
        try {
            int point = StringUtils.indexOfIgnoreCase(SQL, "from");
            if (point > ZERO) {
                // For example, "select a from [Stock] where b=1" becomes " [Stock] where b=1",
                // then " [Stock] ", then "Stock] ", and finally "Stock". A name in double quotes
                // is stripped the same way.
                SQL = StringUtils.substring(SQL, point + 4, StringUtils.length(SQL));
                point = StringUtils.indexOfIgnoreCase(SQL, "where");
                if (point > ZERO) {
                    SQL = StringUtils.left(SQL, point);
                }

                point = StringUtils.indexOfIgnoreCase(SQL, "\"");
                if (point > ZERO) {
                    SQL = StringUtils.substring(SQL, point + 1, StringUtils.length(SQL));
                }

                point = StringUtils.indexOfIgnoreCase(SQL, "\"");
                if (point > ZERO) {
                    SQL = StringUtils.left(SQL, point);
                }

                point = StringUtils.indexOfIgnoreCase(SQL, "[");
                if (point > ZERO) {
                    SQL = StringUtils.substring(SQL, point + 1, StringUtils.length(SQL));
                }

                point = StringUtils.indexOfIgnoreCase(SQL, "]");
                if (point > ZERO) {
                    SQL = StringUtils.left(SQL, point);
                }

                // The text left between "from" and "where", minus any quotes or brackets, is
                // trimmed and returned. Without a "from" beyond ZERO the result is "".
                tabelName = SQL.trim();
            }
        } catch (Exception exception) {
            Log.log(context, "databaseHelperTable.error", exception.toString(), true);
            exception.printStackTrace();
        }
        return tabelName;
    }

    /**
     * Returns everything after the first "where", so any trailing clauses such as ORDER BY are
     * kept. It returns "" when "where" is absent or is not found beyond ZERO.
     */
    public String where(Context context, String SQL) {
        int ZERO = context.getResources().getInteger(R.integer.INTEGER_EMPTY);
        String whereSQL = "";
        try {
            int point = StringUtils.indexOfIgnoreCase(SQL, "where");
            if (point > ZERO) {
                whereSQL = StringUtils.substring(SQL, point + 5, StringUtils.length(SQL));
            }
        } catch (Exception exception) {
            Log.log(context, "databaseHelperTable.error", exception.toString(), true);
            exception.printStackTrace();
        }
        return whereSQL;
    }

    /**
     * Inserts the JSON values of the cursor's columns into the table parsed out of the query text.
     * When no column has a value, no row is inserted.
     */
    public void simpleInsert(Context context, SQLiteDatabase transaction,
                             String queryOriginal, Cursor cursor, JSONObject JSONObject) {

        String tabelName = table(context, queryOriginal);
        ContentValues insertValues = cursorValues(cursor, JSONObject);
        if (insertValues.size() > 0)
            transaction.insert(tabelName, null, insertValues);
    }

    /**
     * Binds parameters the same way insert does: by position, in the order of getNamedParameters,
     * with the same four value types.
     */
    public void delete(SQLiteDatabase transaction, Statement statement, JSONObject JSONObject)
    {
        String sql;

        ParameterFinder pf = new ParameterFinder(statement);
        sql = statement.toString();
        SQLiteStatement insertStatement = transaction.compileStatement(sql);

        List<String> list = pf.getNamedParameters();
        for (int i = 0; i < list.size(); i += 1) {
            Object OptionValue = JSONUtils.get(JSONObject, list.get(i));
            if (OptionValue == null) {
                insertStatement.bindNull(i + 1);
            }

            if (OptionValue != null) {

                if (OptionValue instanceof Integer)
                    insertStatement.bindLong(i + 1, (Integer) OptionValue);

                if (OptionValue instanceof Double)
                    insertStatement.bindDouble(i + 1, (Double) OptionValue);

                if (OptionValue instanceof Boolean) {
                    Long longValue = ((Boolean) OptionValue) ? 1L : 0L;
                    insertStatement.bindLong(i + 1, longValue);
                }

                if (OptionValue instanceof String)
                    insertStatement.bindString(i + 1, (String) OptionValue);
            }
        }

        insertStatement.execute();
    }


    /**
     * Same binding as insert, used by open for Update statements.
     */
    public void update(SQLiteDatabase transaction, Statement statement, JSONObject JSONObject)
    {
        String sql;

        ParameterFinder pf = new ParameterFinder(statement);
        sql = statement.toString();
        SQLiteStatement insertStatement = transaction.compileStatement(sql);

        List<String> list = pf.getNamedParameters();
        for (int i = 0; i < list.size(); i += 1)
        {
            Object OptionValue = JSONUtils.get(JSONObject, list.get(i));

            if (OptionValue == null)
            {
                insertStatement.bindNull(i + 1);
            }

            if (OptionValue != null)
            {

                if (OptionValue instanceof Integer)
                    insertStatement.bindLong(i + 1, (Integer) OptionValue);

                if (OptionValue instanceof Double)
                    insertStatement.bindDouble(i + 1, (Double) OptionValue);

                if (OptionValue instanceof Boolean) {
                    Long longValue = ((Boolean) OptionValue) ? 1L : 0L;
                    insertStatement.bindLong(i + 1, longValue);
                }

                if (OptionValue instanceof String)
                    insertStatement.bindString(i + 1, (String) OptionValue);
            }
        }

        insertStatement.execute();
    }


    /**
     * Turns a select statement into an UPDATE over its first table and its WHERE. When
     * prepareUpdate returns null, because no column matched or the generated text would not parse,
     * nothing is executed.
     */
    public void update(Context context, SQLiteDatabase transaction, Statement statement,
                       Cursor cursor, JSONObject JSONObject) {

        statement = prepareUpdate(context, statement, cursor, JSONObject);

        if (statement == null) { return; }
        String sql = statement.toString();
        SQLiteStatement updateStatement = transaction.compileStatement(sql);

        ParameterFinder pf = new ParameterFinder(statement);
        List<String> list = pf.getNamedParameters();

        for (int i = 0; i < list.size(); i += 1) {

            // The generated placeholders end in "_", such as :Qty_. The JSON key is looked up with
            // every underscore removed, so a column named Unit_Price is looked up as UnitPrice.
            Object OptionValue = JSONUtils.get(JSONObject, list.get(i).replace("_", ""));

            if (OptionValue == null) {
                updateStatement.bindNull(i + 1);
            }

            if (OptionValue != null) {

                if (OptionValue instanceof Integer)
                    updateStatement.bindLong(i + 1, (Integer) OptionValue);

                if (OptionValue instanceof Double)
                    updateStatement.bindDouble(i + 1, (Double) OptionValue);

                if (OptionValue instanceof Boolean) {
                    Long longValue = ((Boolean) OptionValue) ? 1L : 0L;
                    updateStatement.bindLong(i + 1, longValue);
                }

                if (OptionValue instanceof String)
                    updateStatement.bindString(i + 1, (String) OptionValue);
            }
        }

        updateStatement.execute();
    }



    /**
     * The generated :Column placeholders are filled in by forceParameters, and the statement then
     * runs with no bind arguments. A null or empty result from prepareUpdate means no update is
     * issued.
     */
    public void simpleUpdate (Context context, SQLiteDatabase transaction,
                              String queryOriginal, Cursor cursor, JSONObject JSONObject) {
        String sql = prepareUpdate(context, queryOriginal, cursor, JSONObject);
        if (sql == null || "".equalsIgnoreCase(sql)) {return;}
        sql = ParameterFinder.forceParameters(sql, JSONObject);
        SQLiteStatement updateStatement = transaction.compileStatement(sql);
        updateStatement.execute();
    }



    /*
     * The update line looks like the following:
     * UPDATE Table SET "Column" = :Column, ... WHERE <where of the query>
     */
    public String prepareUpdate(Context context, String queryOriginal, Cursor cursor, JSONObject jsonObject) {

        // Builds text of the form UPDATE table SET "A" = :A, "B" = :B WHERE ..., using only the
        // cursor's columns that the JSONObject has.
        StringBuilder sqlUpdate = new StringBuilder();

        String table = table(context, queryOriginal);

        sqlUpdate.append("UPDATE ");
        // When no table name could be parsed, the statement is built without one.
        if (table != null && ! "".equalsIgnoreCase(table)) {
            sqlUpdate.append(table).append(" ");
        }

        sqlUpdate.append("SET ");

        String[] set = cursor.getColumnNames();
        List<String> items = new ArrayList();
        for (String columnName : set) {

            if (JSONUtils.has(jsonObject, columnName)) {

                String quotedName = "\"" + columnName + "\"";
                // CommitState is reduced by the given amount and clamped at zero. For example,
                // stored 5 and given 3 gives 2, stored 2 and given 3 gives 0, and a NULL stored
                // value counts as 0. Inside coalesce the column name is not quoted.
                if (columnName.equalsIgnoreCase("CommitState"))
                {
                    /* CommitState is decreased by the given value, but never below zero */
                    items.add(quotedName
                            .concat(" = case ")
                            .concat(" when coalesce(")
                            .concat(columnName).concat(", 0)").concat(" - :").concat(columnName)
                            .concat(" < 0 then 0 ")
                            .concat(" else coalesce(")
                            .concat(columnName).concat(", 0)").concat(" - :").concat(columnName)
                            .concat(" end"));
                }
                else
                {
                    items.add(quotedName
                            .concat(" = ")
                            .concat(":").concat(columnName));
                }

            }
        }

        // With no matching column there is nothing to set, so null tells the caller to skip the
        // update.
        if (items.size() == 0) {
            return null;
        }

        Iterator iterator = items.iterator();
        while(iterator.hasNext()) {
            sqlUpdate.append((String) iterator.next());
            if (iterator.hasNext()) {
                sqlUpdate.append(", ");
            }
        }
        sqlUpdate.append(" ");

        // The WHERE text is taken from the query text. where() returns "" rather than null when
        // there is no clause.
        String whereSQL = where(context, queryOriginal);
        if (whereSQL != null) {
            sqlUpdate.append("WHERE ").append(whereSQL);
        }

        try {
            return sqlUpdate.toString();

        } catch (Exception exception) {
            Log.log(context, "databaseHelper.error", exception.toString(), true);
            exception.printStackTrace();
        }
        return null;
    }

    /*
     * Prepare an update statement of the appropriate design basing on information in Cursor,
     * with the WHERE range of the select statement.
     * */
    public Statement prepareUpdate(Context context, Statement statement, Cursor cursor, JSONObject JSONObject) {


        // Same layout as the text version above, except that placeholders get a trailing "_".
        // update(Context, ...) relies on that suffix when it strips underscores to find the JSON
        // keys.
        StringBuilder sqlUpdate = new StringBuilder();
        ParameterFinder parameterFinder = new ParameterFinder(statement);
        List<String> tables = parameterFinder.getTableList();

        sqlUpdate.append("UPDATE ");
        if (tables.size() > 0) {
            sqlUpdate.append(tables.get(0)).append(" ");
        }

        sqlUpdate.append("SET ");

        String[] set = cursor.getColumnNames();
        List<String> items = new ArrayList();
        for (String columnName : set) {

            // Only the cursor's columns that also have a key in the JSONObject are set.
            if (JSONUtils.has(JSONObject, columnName)) {
                String quotedName = "\"" + columnName + "\"";
                if (columnName.equalsIgnoreCase("CommitState"))
                {
                    items.add(quotedName
                            .concat(" = case ")
                            .concat(" when coalesce(")
                            .concat(columnName).concat(", 0)").concat(" - :").concat(columnName).concat("_")
                            .concat(" < 0 then 0 ")
                            .concat(" else coalesce(")
                            .concat(columnName).concat(", 0)").concat(" - :").concat(columnName).concat("_")
                            .concat(" end"));
                }
                else
                {
                    items.add(quotedName
                        .concat(" = ")
                        .concat(":").concat(columnName).concat("_"));
                }
            }
        }

        if (items.size() == 0) {
            return null;
        }
        Iterator iterator = items.iterator();
        while(iterator.hasNext()) {
            sqlUpdate.append((String) iterator.next());
            if (iterator.hasNext()) {
                sqlUpdate.append(", ");
            }
        }
        sqlUpdate.append(" ");

        /*
         * Specify the Update range.
         * */

        PlainSelect plainSelect = (PlainSelect) ((Select) statement).getSelectBody();
        // The cast just above requires a Select whose body is a PlainSelect. Any other body throws
        // ClassCastException, which this method does not catch.
        Expression where;
        if (plainSelect != null) {
            where = plainSelect.getWhere();
            if (where != null) {
                // The WHERE expression is printed by JSqlParser and copied unchanged, so the
                // update touches the same rows the select reads.
                sqlUpdate.append("WHERE ").append(where);
            }
        }

        try {
            // The text is parsed back into a Statement so that update() can read its named
            // parameters through ParameterFinder. A parse failure is logged and gives null.
            return CCJSqlParserUtil.parse(sqlUpdate.toString());
        } catch (JSQLParserException e) {
            Log.log(context, "databaseHelper.error", e.toString(), true);
            e.printStackTrace();
        }
        return null;
    }


    /**
     * For each cursor column, the JSON value stored under the bare column name is put in under the
     * double-quoted name. The quotes keep names such as Index, which SQLite reserves, usable in
     * the generated INSERT. Integer, Double, Float, Boolean (as 1 or 0) and String values are
     * copied, and any other type or missing key is skipped.
     */
    public ContentValues cursorValues(Cursor cursor, JSONObject JSONObject) {
        ContentValues contentValues = new ContentValues();

        String[] columnNames = cursor.getColumnNames();
        for (String columnNameOriginal : columnNames) {
            Object OptionValue;
            String columnName = "\"" + columnNameOriginal + "\"";
            OptionValue = JSONUtils.get(JSONObject, columnNameOriginal);
            if (OptionValue != null) {
                if (OptionValue instanceof Integer)
                    contentValues.put(columnName, (Integer) OptionValue);
                if (OptionValue instanceof Double)
                    contentValues.put(columnName, (Double) OptionValue);
                if (OptionValue instanceof Float)
                    contentValues.put(columnName, (Float) OptionValue);
                if (OptionValue instanceof Boolean) {
                    int value = ((Boolean) OptionValue) ? 1 : 0;
                    contentValues.put(columnName, value);
                }
                if (OptionValue instanceof String)
                    contentValues.put(columnName, (String) OptionValue);
            }
        }
        return contentValues;
    }

    /**
     * The THEME_LOGIN_LOGO resource text is the bind argument of the blob query. The whole blob is
     * held in memory behind the returned stream. No row gives null, and a NULL blob fails inside
     * the try and also gives null.
     */
    public InputStream getLogo(Context context){

        String originalSql = context.getResources().getString(R.string.THEME_LOGIN_LOGO);

        InputStream returnInputStream = null;

        String sqlql = context.getResources().getString(R.string.SELECT_BLOB_THEME_VALUE);

        try (Cursor cursor = getReadableDatabase().rawQuery(sqlql, new String[]{originalSql});) {
            if (cursor.moveToFirst()) {
                byte[] imageBlob = cursor.getBlob(0);
                returnInputStream = new ByteArrayInputStream(imageBlob);
            }
        } catch (Exception exception) {
            mLastError = exception.toString();
            Log.log(context, "databaseHelper.error", mLastError, true);
            exception.printStackTrace();
        }

        return returnInputStream;

    }


    /**
     * Reads the Icon blob of the given record into memory. If the result has no Icon column,
     * getColumnIndex returns -1, the read fails and is caught, and the method returns null.
     */
    public InputStream getImage(Context context, int imageRecordId){

        String sql = context.getResources().getString(R.string.SELECT_IMAGE_VALUE);

        InputStream returnInputStream = null;

        try (Cursor cursor = getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(imageRecordId)});) {
            if (cursor.moveToFirst()) {
                byte[] imageBlob = cursor.getBlob(cursor.getColumnIndex("Icon"));
                returnInputStream = new ByteArrayInputStream(imageBlob);
            }
        } catch (Exception exception) {
            mLastError = exception.toString();
            Log.log(context, "databaseHelper.error", mLastError, true);
            exception.printStackTrace();
        }
        return returnInputStream;
    }

    /**
     * Returns the Value column of the matching configuration row, or null. A null argument is
     * bound as the text "null" by String.valueOf.
     */
    public String configurationValue(Context context, final String records){

        String sql = context.getResources().getString(R.string.SELECT_SYSTEM_CONFIGURATION);

        try (Cursor cursor = getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(records)});) {
            if (cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex("Value"));
             }
        } catch (Exception exception) {
            mLastError = exception.toString();
            Log.log(context, "databaseHelper.error", mLastError, true);
            exception.printStackTrace();
        }
        return null;
    }

    /**
     * Runs the same configuration query as configurationValue but returns the EnumValue column.
     */
    public String configurationEnumValue(Context context, final String records){

        String sql = context.getResources().getString(R.string.SELECT_SYSTEM_CONFIGURATION);

        try (Cursor cursor = getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(records)});) {
            if (cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex("EnumValue"));
            }
        } catch (Exception exception) {
            mLastError = exception.toString();
            Log.log(context, "databaseHelper.error", mLastError, true);
            exception.printStackTrace();
        }
        return null;
    }

    /**
     * Binds -1 to the global settings query and parses its Value column as a JSON object. Invalid
     * JSON is caught and logged, and the method returns null.
     */
    public JSONObject globalSettings(Context context){

        String sql = context.getResources().getString(R.string.SELECT_GLOBAL_SETTINGS);

        try (Cursor cursor = getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(-1)});) {
            if (cursor.moveToFirst()) {
                String value = cursor.getString(cursor.getColumnIndex("Value"));
                return new JSONObject(value);
            }
        } catch (Exception exception) {
            mLastError = exception.toString();
            Log.log(context, "databaseHelper.error", mLastError, true);
            exception.printStackTrace();
        }
        return null;
    }

    /**
     * Maps each language name to its id. When two rows share a name, the later row wins.
     */
    public Map<String, Integer> language(Context context){

        String sql = context.getResources().getString(R.string.SELECT_DATABASE_LANGUAGE);

        Map<String, Integer> mapLanguages = Collections.synchronizedMap(new HashMap<String, Integer>());

        SQLiteDatabase transaction = getWritableDatabase();
        try (Cursor cursor = transaction.rawQuery(sql, new String[]{String.valueOf(1)});) {
            if (cursor.moveToFirst()) {

                int columnLanguage = cursor.getColumnIndex("DatabaseLanguageId");
                int columnName = cursor.getColumnIndex("DatabaseLanguage");

                while (!cursor.isAfterLast()) {
                    mapLanguages.put(cursor.getString(columnName), cursor.getInt(columnLanguage));
                    cursor.moveToNext();
                }
                // At least one row gives a filled map, and no rows gives null rather than an empty
                // map, so callers must check for null.
                return mapLanguages;
            }
        } catch (Exception exception) {
            mLastError = exception.toString();
            Log.log(context, "databaseHelper.error", mLastError, true);
            exception.printStackTrace();
        }
        return null;
    }

    /**
     * Maps operator names to ids with the same rules as language(): later duplicates win, and no
     * rows or a failure gives null.
     */
    public Map<String, Integer> mobileOperator(Context context){

        String sql = context.getResources().getString(R.string.SELECT_MOBILE_OPERATOR);

        Map<String, Integer> mapOperators = Collections.synchronizedMap(new HashMap<String, Integer>());

        try (Cursor cursor = getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(1)});) {
            if (cursor.moveToFirst()) {

                int columnOperator = cursor.getColumnIndex("MobileOperatorId");
                int columnName = cursor.getColumnIndex("Name");

                while (!cursor.isAfterLast()) {
                    mapOperators.put(cursor.getString(columnName), cursor.getInt(columnOperator));
                    cursor.moveToNext();
                }
                return mapOperators;
            }
        } catch (Exception exception) {
            mLastError = exception.toString();
            Log.log(context, "databaseHelper.error", mLastError, true);
            exception.printStackTrace();
        }

        return null;
    }

    /**
     * Falls back to the INTEGER_EMPTY resource value when there is no row or a failure occurs.
     */
    public int currentLanguage(Context context){

        String sql = context.getResources().getString(R.string.SELECT_CURRENT_LANGUAGE);
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(1)});) {
            if (cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndex("DatabaseLanguageId"));
            }
        } catch (Exception exception) {
            mLastError = exception.toString();
            Log.log(context, "databaseHelper.error", mLastError, true);
            exception.printStackTrace();
        }
        return context.getResources().getInteger(R.integer.INTEGER_EMPTY);
    }

    /**
     * languageId goes in as a bind argument of the update resource. A failure is logged and is not
     * reported to the caller.
     */
    public void setCurrentLanguage(Context context, final int languageId){

        String sql = context.getResources().getString(R.string.UPDATE_CURRENT_LANGUAGE);
        try {
            getWritableDatabase().execSQL(sql, new Object[]{languageId});
        } catch (Exception exception) {
            mLastError = exception.toString();
            Log.log(context, "databaseHelper.error", mLastError, true);
            exception.printStackTrace();
        }
    }

    /**
     * Returns MobileOperatorId from the current-operator query, or INTEGER_EMPTY.
     */
    public int currentMobileOperator(Context context){

        String sql = context.getResources().getString(R.string.SELECT_CURRENT_OPERATOR);
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(1)});) {
            if (cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndex("MobileOperatorId"));
            }
        } catch (Exception exception) {
            mLastError = exception.toString();
            Log.log(context, "databaseHelper.error", mLastError, true);
            exception.printStackTrace();
        }
        return context.getResources().getInteger(R.integer.INTEGER_EMPTY);
    }
    /**
     * currentUser, currentUserName, currentUserIndex, currentUserId and currentFingerprint each
     * run the same current-user query on their own and read one column from it.
     */
    public String currentUser(Context context){

        String sql = context.getResources().getString(R.string.SELECT_CURRENT_USER);
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(1)});) {
            if (cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex("Symbol"));
            }
        } catch (Exception exception) {
            mLastError = exception.toString();
            Log.log(context, "databaseHelper.error", mLastError, true);
            exception.printStackTrace();
        }
        return "";
    }

    public String currentUserName(Context context){

        String sql = context.getResources().getString(R.string.SELECT_CURRENT_USER);
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(1)});) {
            if (cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex("Name"));
            }
        } catch (Exception exception) {
            mLastError = exception.toString();
            Log.log(context, "databaseHelper.error", mLastError, true);
            exception.printStackTrace();
        }
        return "";
    }


    /**
     * Index is read by its exact column name. A missing column makes the read fail, and
     * INTEGER_EMPTY is returned.
     */
    public int currentUserIndex(Context context){

        String sql = context.getResources().getString(R.string.SELECT_CURRENT_USER);
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(1)});) {
            if (cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndex("Index"));
            }
        } catch (Exception exception) {
            mLastError = exception.toString();
            Log.log(context, "databaseHelper.error", mLastError, true);
            exception.printStackTrace();
        }
        return context.getResources().getInteger(R.integer.INTEGER_EMPTY);
    }
    public int currentUserId(Context context){

        String sql = context.getResources().getString(R.string.SELECT_CURRENT_USER);
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(1)});) {
            if (cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndex("UserId"));
            }
        } catch (Exception exception) {
            mLastError = exception.toString();
            Log.log(context, "databaseHelper.error", mLastError, true);
            exception.printStackTrace();
        }
        return context.getResources().getInteger(R.integer.INTEGER_EMPTY);
    }

    /**
     * Runs with no bind arguments and reads the sequence column, falling back to INTEGER_EMPTY.
     */
    public int currentConfigurationSequence(Context context){

        String sql = context.getResources().getString(R.string.SELECT_CURRENT_CONFIGURATION_SEQUENCE);
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, new String[]{});) {
            if (cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndex("sequence"));
            }
        } catch (Exception exception) {
            mLastError = exception.toString();
            Log.log(context, "databaseHelper.error", mLastError, true);
            exception.printStackTrace();
        }
        return context.getResources().getInteger(R.integer.INTEGER_EMPTY);
    }


    /*
    * Returns the SQL command stored in the Configuration data
    * for the given configuration type, or an empty text.
    * */
    public String configurationCommand(Context context, int configurationType)
    {
        // Stays "" when preparation fails, when no row is found, or when the query fails.
        String listOfValues = "";
        String ConfigurationTypeParameter;
        String CurrentLanguageParameter;
        String sql;

        SQLiteDatabase transaction = getWritableDatabase();
        try
        {
            // The language bind argument is always 1 here. It does not come from
            // currentLanguage().
            int CurrentLanguage = 1;
            sql = context.getResources().getString(R.string.SELECT_CONFIGURATION_REQUEST_TYPE);
            ConfigurationTypeParameter = String.valueOf(configurationType);
            CurrentLanguageParameter = String.valueOf(CurrentLanguage);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            return listOfValues;
        }
        // The bind order is the configuration type and then the language, and it has to match the
        // placeholders of SELECT_CONFIGURATION_REQUEST_TYPE.
        try (Cursor cursor = transaction.rawQuery(sql, new String[]{ConfigurationTypeParameter, CurrentLanguageParameter});)
        {

            if (cursor.moveToFirst())
            {
                listOfValues = cursor.getString(cursor.getColumnIndex("Sql"));
            }
        }
        catch (Exception exception)
        {
            Log.log(context, "databaseHelper.error", exception.toString(), true);
            exception.printStackTrace();
        }
        return listOfValues;
    }


    /**
     * Like the single-argument overload, but it uses SELECT_CONFIGURATION with three bind
     * arguments in this order: type, tag, language.
     */
    public String configurationCommand(final Context context, int configurationType, int configurationTag)
    {
        String listOfValues = "";
        String ConfigurationTypeParameter;
        String CurrentLanguageParameter;
        String sql;
        SQLiteDatabase transaction;
        try
        {
            transaction = getReadableDatabase();
            int CurrentLanguage = 1;
            sql = context.getResources().getString(R.string.SELECT_CONFIGURATION);
            ConfigurationTypeParameter = String.valueOf(configurationType);
            CurrentLanguageParameter = String.valueOf(CurrentLanguage);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            return listOfValues;
        }
        // An empty string comes back when no configuration row matches. Callers pass that text
        // straight to simpleOpen or open.
        try (Cursor cursor = transaction.rawQuery(sql, new String[]{ConfigurationTypeParameter, String.valueOf(configurationTag), CurrentLanguageParameter});)
        {

            if (cursor.moveToFirst())
            {
                listOfValues = cursor.getString(cursor.getColumnIndex("Sql"));
            }
        }
        catch (Exception exception)
        {
            Log.log(context, "databaseHelper.error", exception.toString(), true);
            exception.printStackTrace();
        }
        return listOfValues;
    }


    /*
     * Opens the desktop configuration; empty arguments fall back
     * to the default desktop configuration and its type.
     */
    public Cursor desktopConfiguration(final Context context, int configurationTag, int configurationType) {

        final int ZERO = context.getResources().getInteger(R.integer.INTEGER_EMPTY);
        final int DESKTOP_CONFIGURATION = context.getResources().getInteger(R.integer.DESKTOP_CONFIGURATION);
        final int DESKTOP_CONFIGURATION_TYPE = context.getResources().getInteger(R.integer.DESKTOP_CONFIGURATION_TYPE);


        // A zero tag or type falls back to the desktop configuration values from resources.
        if (configurationTag == ZERO)
            configurationTag = DESKTOP_CONFIGURATION;


        if (configurationType == ZERO)
            configurationType = DESKTOP_CONFIGURATION_TYPE;

        // The values are passed to configurationCommand tag first and type second, so
        // configurationTag fills that method's configurationType slot.
        String sql = this.configurationCommand(context, configurationTag, configurationType);

        SQLiteDatabase transaction = null;
        try {
            transaction = getReadableDatabase();
            // The context must implement DataProvider to supply the parameter JSON. If it does
            // not, the cast fails and is caught, and the method returns null.
            JSONObject JSONObject = ((DataProvider) context).getData();
            // The cursor that simpleOpen returns is still open, and the caller must close it.
            return this.simpleOpen(context, sql, transaction, JSONObject);
        } catch (Exception exception) {
            Log.log(context, "databaseHelper.error", exception.toString(), true);
            exception.printStackTrace();
        }

        return null;
    }

    public Cursor navigationViewConfiguration(Context context, JSONObject JSONObjectCurrentData) {

        // The integer resources are turned into strings and parsed back to int, which leaves their
        // values unchanged.
        String configurationTypeParameter = String.valueOf(context.getResources().getInteger(R.integer.MULTI_VIEW_CONFIGURATION));
        String configurationTagParameter = String.valueOf(context.getResources().getInteger(R.integer.NAVIGATION_VIEW_CONFIGURATION_TYPE));
        String sql = this.configurationCommand(context, Integer.parseInt(configurationTypeParameter),
                Integer.parseInt(configurationTagParameter));

        SQLiteDatabase transaction = getWritableDatabase();
        try {
            // Runs the navigation configuration through simpleOpen against the writable database.
            // The returned cursor must be closed by the caller.
            return this.simpleOpen(context, sql, transaction, JSONObjectCurrentData);
        } catch (Exception exception) {
            Log.log(context, "databaseHelper.error", exception.toString(), true);
            exception.printStackTrace();
        }
        return null;
    }

    public Cursor settingsConfiguration(Context context, JSONObject JSONObjectCurrentData) {

        // The settings configuration runs through open, the JSqlParser path, so the cursor of its
        // first Select is returned and any statements after it are skipped.
        String configurationType = String.valueOf(context.getResources().getInteger(R.integer.SETTINGS_CONFIGURATION));
        int configurationTag = context.getResources().getInteger(R.integer.DETAIL_CONFIGURATION_TYPE);
        String sql = this.configurationCommand(context, Integer.parseInt(configurationType), configurationTag);

        SQLiteDatabase transaction = getWritableDatabase();
        try {
            return this.open(context, sql, transaction, JSONObjectCurrentData);
        } catch (Exception exception) {
            mLastError = exception.toString();
            Log.log(context, "databaseHelper.error", mLastError, true);
            exception.printStackTrace();
        }
        return null;
    }

    public List<String> services(Context context) {
        /*
         * Returns the Service column of every row
         * of the service query as a list
         * */
        String originalSql = context.getResources().getString(R.string.SELECT_SERVICE);

        // Returns an empty list, never null, when there are no rows or the query fails.
        List<String> serviceList = new ArrayList<>();

        SQLiteDatabase transaction = getWritableDatabase();

        // Binds 1 to the service query and collects the Service column of each row in order.
        try (Cursor cursor = transaction.rawQuery(originalSql, new String[]{String.valueOf(1)});) {
            if (cursor.moveToFirst()) {
                int serviceColumn = cursor.getColumnIndex("Service");
                while (!cursor.isAfterLast()) {
                    serviceList.add(cursor.getString(serviceColumn));
                    cursor.moveToNext();
                }
            }
        } catch (Exception exception) {
            mLastError = exception.toString();
            Log.log(context, "databaseHelper.error", mLastError, true);
            exception.printStackTrace();
        }
        return serviceList;
    }



    /**
     * Returns the current user's Fingerprint column, or "" when there is no row or a failure
     * occurs.
     */
    public String currentFingerprint(Context context){

        String sql = context.getResources().getString(R.string.SELECT_CURRENT_USER);
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(1)});) {
            if (cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex("Fingerprint"));
            }
        } catch (Exception exception) {
            mLastError = exception.toString();
            Log.log(context, "databaseHelper.error", mLastError, true);
            exception.printStackTrace();
        }
        return "";
    }

}
