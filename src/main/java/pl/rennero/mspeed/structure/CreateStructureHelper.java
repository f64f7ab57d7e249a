/*
 * Builds the app's SQLite schema and seed data in numbered steps, and brings an existing schema in
 * line with a bundled model database. Each step runs SQL kept in string resources through the
 * shared connection from DatabaseHelper.self, then records its step number by running the
 * INSERT_DATABASE_VERSION and UPDATE_DATABASE_VERSION statements through databaseVersion.
 * currentDatabaseVersion reads the recorded number back, and returns DATABASE_VERSION_EMPTY until
 * the version table exists. The model-driven methods copy the raw model resource to model.db
 * beside the database, attach it, run their SQL and detach it, and they also try to detach on
 * failure. The step methods report failure as false and keep the exception text in mLastError.
 */
package pl.rennero.mspeed.structure;

import android.content.Context;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;

import java.io.File;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.sqlite.database.sqlite.SQLiteDatabase;
import org.sqlite.database.sqlite.SQLiteStatement;

import pl.rennero.mspeed.R;
import pl.rennero.mspeed.database.helper.DatabaseHelper;
import pl.rennero.mspeed.database.helper.MetadataHelper;
import pl.rennero.mspeed.interfaces.JobIntegrator;
import pl.rennero.mspeed.utils.DataUtils;

/**
 * Apart from mLastError, an instance keeps no state between calls; it holds only the context and
 * the names given at construction. Every public step can be called on its own, and the order in
 * which a caller runs them decides which version number is recorded last.
 */
public class CreateStructureHelper
{
    /**
     * Holds exception.toString() from the most recent failure caught by a step method, and this
     * class never resets it, so after a later success it still shows the older failure.
     * databaseVersion, copyRawResource, dictionaryText and detachQuietly only print their
     * exceptions and never write here, so a false caused by them leaves the previous text in
     * place.
     */
    public String mLastError = "";
    private final Context mContext;
    /**
     * Used only to create the directory and passed to MetadataHelper. Queries go through
     * DatabaseHelper.self, and the model-file paths come from the DATABSE_NAME resource rather
     * than from this field.
     */
    private final String mDatabase;
    /**
     * Only forwarded to MetadataHelper in currentDatabaseVersion; no other shown code reads it.
     */
    private final int mVersion;

    public CreateStructureHelper(Context context, String database, int version)
    {
        mContext = context;
        mDatabase = database;
        mVersion = version;

        // getDatabasePath gives the file's location in the app's databases directory, and creating
        // its parent here means the directory exists before any database file is opened or a model
        // copy is written into it. mkdirs returns false when the directory already exists, and
        // that result is ignored.
        File file = mContext.getDatabasePath (mDatabase);
        file.getParentFile().mkdirs();
    }

    /**
     * Reads the step number last recorded by the version statements, falling back to
     * DATABASE_VERSION_EMPTY in three cases: the version table is absent, the query returns no row
     * or a NULL Version, or the query throws. Only the thrown case also fills mLastError. For
     * example, on a fresh install the table check fails and no SQL is run at all.
     */
    public int currentDatabaseVersion()
    {
        MetadataHelper metadata = new MetadataHelper(mContext, mDatabase, mVersion);

        // The table is looked for through MetadataHelper before querying, so a database where the
        // version table was never created returns the empty value instead of failing inside
        // SELECT_DATABASE_VERSION.
        if (!metadata.table().contains(mContext.getString(R.string.DATABSE_VERSION_TABLE)))
            return mContext.getResources().getInteger(R.integer.DATABASE_VERSION_EMPTY);

        try
        {
            String sql = mContext.getResources().getString(R.string.SELECT_DATABASE_VERSION);

            DatabaseHelper database = DatabaseHelper.self(mContext);
            SQLiteDatabase connection = database.getWritableDatabase();
            // The try-with-resources closes the cursor even when the method returns from inside
            // the block.
            try (Cursor cursor = connection.rawQuery(sql, null))
            {
                // Only the first row is read, so any further rows the select returns are ignored.
                // The select must supply a column named Version for the lookup below.
                if (cursor.moveToFirst())
                {
                    int index = cursor.getColumnIndex("Version");
                    if (!cursor.isNull(index))
                        return cursor.getInt(index);
                }
            }
        }
        catch (Exception exception)
        {
            mLastError = exception.toString();
            exception.printStackTrace();
        }

        // Reached after an empty result, a NULL Version or a caught exception.
        return mContext.getResources().getInteger(R.integer.DATABASE_VERSION_EMPTY);
    }

    /**
     * Runs the given SQL with version as its single bind argument, so the statement is expected to
     * take exactly one parameter. Failures are printed and turn into false without touching
     * mLastError. Every caller in this class ignores that result, so a step still reports true
     * when recording its number failed.
     */
    public boolean databaseVersion(String sql, int version)
    {
        try
        {
            DatabaseHelper database = DatabaseHelper.self(mContext);
            SQLiteDatabase connection = database.getWritableDatabase();
            // This is the connection's own write handle, so the statement runs on whatever
            // connection DatabaseHelper.self keeps open for the other steps.
            connection.execSQL(sql, new Object[] { version });

            return true;
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }

        return false;
    }

    /**
     * Creates the version storage and records DATABASE_VERSION in it. Because the create statement
     * runs first, a failure there skips the recording and returns false with mLastError set.
     */
    public boolean createDatabaseVersion()
    {
        try
        {
            String sql = mContext.getResources().getString(R.string.CREATE_DATABASE_VERSION);

            DatabaseHelper database = DatabaseHelper.self(mContext);
            SQLiteDatabase connection = database.getWritableDatabase();
            // execSQL runs a single statement, so CREATE_DATABASE_VERSION must hold exactly one.
            connection.execSQL(sql);

            int version = mContext.getResources().getInteger(R.integer.DATABASE_VERSION);

            sql = mContext.getResources().getString(R.string.INSERT_DATABASE_VERSION);
            // The insert's outcome is not checked, so the update below runs in either case, always
            // with the same number. Every step in this class repeats this insert-then-update pair.
            databaseVersion(sql, version);

            sql = mContext.getResources().getString(R.string.UPDATE_DATABASE_VERSION);
            databaseVersion(sql, version);

            return true;
        }
        catch (Exception exception)
        {
            mLastError = exception.toString();
            exception.printStackTrace();
        }

        return false;
    }

    /**
     * Same shape as createDatabaseVersion: runs CREATE_DICTIONARY_TEXT, then records
     * DICTIONARY_TEXT. If the create throws, nothing is recorded.
     */
    public boolean createDictionaryText()
    {
        try
        {
            String sql = mContext.getResources().getString(R.string.CREATE_DICTIONARY_TEXT);

            DatabaseHelper database = DatabaseHelper.self(mContext);
            SQLiteDatabase connection = database.getWritableDatabase();
            connection.execSQL(sql);

            int version = mContext.getResources().getInteger(R.integer.DICTIONARY_TEXT);

            sql = mContext.getResources().getString(R.string.INSERT_DATABASE_VERSION);
            databaseVersion(sql, version);

            sql = mContext.getResources().getString(R.string.UPDATE_DATABASE_VERSION);
            databaseVersion(sql, version);

            return true;
        }
        catch (Exception exception)
        {
            mLastError = exception.toString();
            exception.printStackTrace();
        }

        return false;
    }

    /**
     * Builds a JSON object from the four arguments under key names taken from resources, without
     * touching the database. On Android's org.json a null text removes that key, so the object
     * then carries only the three ids. If a put throws a JSONException it is printed, and the
     * object is returned holding whatever puts succeeded before it.
     */
    public JSONObject dictionaryText(int dictionaryId, int textId, int languageId, String text)
    {
        String jsonDictionaryId = mContext.getResources().getString(R.string.JSON_DICTIONARY_ID);
        String jsonTextId = mContext.getResources().getString(R.string.JSON_TEXT_ID);
        String jsonLanguageId = mContext.getResources().getString(R.string.JSON_DATABASE_LANGUAGE_ID);
        String jsonText = mContext.getResources().getString(R.string.JSON_TEXT);

        JSONObject properties = new JSONObject();
        try
        {
            properties.put(jsonDictionaryId, dictionaryId);
            properties.put(jsonLanguageId, languageId);
            properties.put(jsonTextId, textId);
            properties.put(jsonText, text);
        }
        catch (JSONException exception)
        {
            exception.printStackTrace();
        }

        return properties;
    }

    /**
     * Inserts one settings row keyed -1 that carries a JSON text, then records GLOBAL_SETTINGS.
     * The insert executes before any recording, so a failing insert (for example, when the row
     * already exists and the SQL rejects duplicates) returns false and leaves the version
     * unrecorded.
     */
    public boolean insertGlobalSettings()
    {
        try
        {
            String insertGlobalSettings = mContext.getResources().getString(R.string.INSERT_GLOBAL_SETTINGS);

            DatabaseHelper database = DatabaseHelper.self(mContext);
            SQLiteDatabase connection = database.getWritableDatabase();
            SQLiteStatement statement = connection.compileStatement(insertGlobalSettings);

            String jsonUserId = mContext.getResources().getString(R.string.JSON_USER_ID);
            String jsonUsernameKeyboard = mContext.getResources().getString(R.string.JSON_USERNAME_KEYBOARD);
            String jsonPasswordKeyboard = mContext.getResources().getString(R.string.JSON_PASSWORD_KEYBOARD);
            String jsonOperatorVisible = mContext.getResources().getString(R.string.JSON_OPERATOR_VISIBLE);

            // The stored text is an object with user id -1, both keyboard values 4 and the
            // operator flag true. updateGlobalSettings writes the same four values, so the two
            // methods must be kept in step.
            JSONObject values = new JSONObject();
            values.put(jsonUserId, -1);
            values.put(jsonUsernameKeyboard, 4);
            values.put(jsonPasswordKeyboard, 4);
            values.put(jsonOperatorVisible, true);

            // Parameter 1 gets the row key -1 and parameter 2 the serialized JSON.
            // updateGlobalSettings uses the opposite order.
            statement.clearBindings();
            statement.bindLong(1, -1);
            statement.bindString(2, values.toString());
            statement.execute();

            int version = mContext.getResources().getInteger(R.integer.GLOBAL_SETTINGS);

            String sql = mContext.getResources().getString(R.string.INSERT_DATABASE_VERSION);
            databaseVersion(sql, version);

            sql = mContext.getResources().getString(R.string.UPDATE_DATABASE_VERSION);
            databaseVersion(sql, version);

            return true;
        }
        catch (Exception exception)
        {
            mLastError = exception.toString();
            exception.printStackTrace();
        }

        return false;
    }

    /**
     * Compiles one configuration INSERT and executes it six times, once per configuration id, then
     * records SYSTEM_CONFIGURATION. Parameter 1 is the id and 2 the description from resources; 3
     * through 11 are fixed positional values. The connection and statement are obtained before the
     * try, so a failure there reaches the caller as an exception rather than false.
     */
    public boolean insertSystemConfigurationData()
    {
        String sql = mContext.getResources().getString(R.string.INSERT_SYSTEM_CONFIGURATION);

        DatabaseHelper database = DatabaseHelper.self(mContext);
        SQLiteDatabase connection = database.getWritableDatabase();
        SQLiteStatement statement = connection.compileStatement(sql);
        try
        {
            int configurationId = mContext.getResources().getInteger(R.integer.FULLSCREEN_CONFIGURATION);
            String description = mContext.getResources().getString(R.string.FULLSCREEN_CONFIGURATION_NAME);

            // Every parameter left unbound after clearBindings is NULL. This row binds 1 to 7, 10
            // and 11, so 8 and 9 are inserted as NULL.
            statement.clearBindings();
            statement.bindLong(1, configurationId);
            statement.bindString(2, description);
            statement.bindLong(3, 1);
            statement.bindLong(4, mContext.getResources().getInteger(R.integer.SYSTEM_DICTIONARY));
            statement.bindLong(5, -2);
            statement.bindLong(6, -1);
            statement.bindLong(7, 1);
            statement.bindLong(10, 0);
            statement.bindLong(11, 1);
            statement.execute();

            configurationId = mContext.getResources().getInteger(R.integer.LOGIN_CONFIGURATION);
            description = mContext.getResources().getString(R.string.LOGIN_CONFIGURATION_NAME);

            statement.clearBindings();
            statement.bindLong(1, configurationId);
            statement.bindString(2, description);
            statement.bindLong(3, 0);
            statement.bindLong(4, mContext.getResources().getInteger(R.integer.SYSTEM_DICTIONARY));
            // Each row pairs two negative numbers at 5 and 6 and uses SYSTEM_DICTIONARY at 4. Here
            // they are -4 and -3, against -2 and -1 in the row above.
            statement.bindLong(5, -4);
            statement.bindLong(6, -3);
            statement.bindLong(7, 1);
            statement.bindLong(10, 0);
            statement.bindLong(11, 1);
            statement.execute();

            configurationId = mContext.getResources().getInteger(R.integer.CURRENT_USER_CONFIGURATION);
            description = mContext.getResources().getString(R.string.CURRENT_USER_CONFIGURATION_NAME);

            // The current-user row differs from its neighbours: 3 is -1, 4 to 7 are NULL and 10
            // and 11 are 1 and 0. The explicit bindNull calls give the same result as leaving
            // those positions unbound after clearBindings.
            statement.clearBindings();
            statement.bindLong(1, configurationId);
            statement.bindString(2, description);
            statement.bindLong(3, -1);
            statement.bindNull(4);
            statement.bindNull(5);
            statement.bindNull(6);
            statement.bindNull(7);
            statement.bindLong(10, 1);
            statement.bindLong(11, 0);
            statement.execute();

            configurationId = mContext.getResources().getInteger(R.integer.CAMERA_CONFIGURATION);
            description = mContext.getResources().getString(R.string.CAMERA_CONFIGURATION_NAME);
            String property = mContext.getResources().getString(R.string.CAMERA_CONFIGURATION_ENUM);

            // Clearing matters most around this row. The camera row binds 8 to its enum string,
            // and without clearBindings the satellite row that follows would insert that same
            // string at 8 instead of NULL.
            statement.clearBindings();
            statement.bindLong(1, configurationId);
            statement.bindString(2, description);
            statement.bindLong(3, 2);
            statement.bindLong(4, mContext.getResources().getInteger(R.integer.SYSTEM_DICTIONARY));
            statement.bindLong(5, -6);
            statement.bindLong(6, -5);
            statement.bindNull(7);
            statement.bindString(8, property);
            statement.bindLong(10, 0);
            statement.bindLong(11, 1);
            statement.execute();

            configurationId = mContext.getResources().getInteger(R.integer.SATELLITE_LIMIT_CONFIGURATION);
            description = mContext.getResources().getString(R.string.SATELLITE_LIMIT_CONFIGURATION_NAME);

            statement.clearBindings();
            statement.bindLong(1, configurationId);
            statement.bindString(2, description);
            // Position 3 runs 1, 0, -1, 2 in the rows above; this row uses 999 there and 3 at
            // position 7.
            statement.bindLong(3, 999);
            statement.bindLong(4, mContext.getResources().getInteger(R.integer.SYSTEM_DICTIONARY));
            statement.bindLong(5, -983);
            statement.bindLong(6, -984);
            statement.bindLong(7, 3);
            statement.bindLong(10, 0);
            statement.bindLong(11, 1);
            statement.execute();

            configurationId = mContext.getResources().getInteger(R.integer.CARD_PAYMENT_CONFIGURATION);
            description = mContext.getResources().getString(R.string.CARD_PAYMENT_CONFIGURATION_NAME);
            property = mContext.getResources().getString(R.string.CARD_PAYMENT_CONFIGURATION_ENUM);
            String defaultValue = mContext.getResources().getString(R.string.CARD_PAYMENT_DEFAULT_CONFIGURATION_VALUE);

            // The card payment row is the only one here that binds all of 7, 8 and 9: a fixed text
            // at 7, an enum from resources at 8 and a default value from resources at 9.
            statement.clearBindings();
            statement.bindLong(1, configurationId);
            statement.bindString(2, description);
            statement.bindLong(3, 3);
            statement.bindLong(4, mContext.getResources().getInteger(R.integer.SYSTEM_DICTIONARY));
            statement.bindLong(5, -974);
            statement.bindLong(6, -975);
            statement.bindString(7, "paymax mpos");
            statement.bindString(8, property);
            statement.bindString(9, defaultValue);
            statement.bindLong(10, 0);
            statement.bindLong(11, 1);
            statement.execute();

            // The version is recorded only after all six inserts succeed. This method begins no
            // transaction, so if, say, the fourth execute throws, the first three rows stay
            // inserted and nothing is recorded.
            int version = mContext.getResources().getInteger(R.integer.SYSTEM_CONFIGURATION);
            sql = mContext.getResources().getString(R.string.INSERT_DATABASE_VERSION);
            databaseVersion(sql, version);

            sql = mContext.getResources().getString(R.string.UPDATE_DATABASE_VERSION);
            databaseVersion(sql, version);

            return true;
        }
        catch (Exception exception)
        {
            mLastError = exception.toString();
            exception.printStackTrace();
        }

        return false;
    }

    /**
     * Inserts three service rows, each with a name from resources and a flag: 1 for the data and
     * location services and 0 for the geofence service. Then it records APPLICATION_SERVICE_DATA.
     */
    public boolean insertApplicationService()
    {
        try
        {
            String sql = mContext.getResources().getString(R.string.INSERT_APPLICATION_SERVICE);

            DatabaseHelper database = DatabaseHelper.self(mContext);
            SQLiteDatabase connection = database.getWritableDatabase();
            SQLiteStatement statement = connection.compileStatement(sql);

            // The same compiled statement is reused, so clearBindings before each row keeps values
            // from the previous row from carrying over.
            statement.clearBindings();
            statement.bindString(1, mContext.getResources().getString(R.string.DATA_SERVICE));
            statement.bindLong(2, 1);
            statement.execute();

            statement.clearBindings();
            statement.bindString(1, mContext.getResources().getString(R.string.LOCATION_SERVICE));
            statement.bindLong(2, 1);
            statement.execute();

            statement.clearBindings();
            statement.bindString(1, mContext.getResources().getString(R.string.GEOFENCE_SERVICE));
            statement.bindLong(2, 0);
            statement.execute();

            int version = mContext.getResources().getInteger(R.integer.APPLICATION_SERVICE_DATA);

            sql = mContext.getResources().getString(R.string.INSERT_DATABASE_VERSION);
            databaseVersion(sql, version);

            sql = mContext.getResources().getString(R.string.UPDATE_DATABASE_VERSION);
            databaseVersion(sql, version);

            return true;
        }
        catch (Exception exception)
        {
            mLastError = exception.toString();
            exception.printStackTrace();
        }

        return false;
    }

    /**
     * Inserts one configuration row whose default value is the device's first notification sound,
     * then records SYSTEM_CONFIGURATION_1. The statement is compiled before the try, so a failure
     * there reaches the caller as an exception.
     */
    public boolean insertSystemConfiguration1()
    {
        String sql = mContext.getResources().getString(R.string.INSERT_SYSTEM_CONFIGURATION);

        DatabaseHelper database = DatabaseHelper.self(mContext);
        SQLiteDatabase connection = database.getWritableDatabase();
        SQLiteStatement statement = connection.compileStatement(sql);
        try
        {
            int configurationId = mContext.getResources().getInteger(R.integer.ERROR_SCAN_SOUND_CONFIGURATION);
            String description = mContext.getResources().getString(R.string.ERROR_SCAN_SOUND_CONFIGURATION_NAME);
            String property = mContext.getResources().getString(R.string.ERROR_SCAN_SOUND_CONFIGURATION_ENUM);

            // These defaults stand when the device offers no notification sound: index -1 and an
            // empty title end up at positions 9 and 7.
            int indexSound = -1;
            String soundName = "";

            // Default to the first available notification sound
            RingtoneManager ringtoneManager = new RingtoneManager(mContext);
            ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
            Cursor cursor = ringtoneManager.getCursor();

            // A fresh cursor sits before its first row. An empty one reports isAfterLast, so the
            // block is skipped. Otherwise moveToNext lands on row 0, so indexSound becomes 0
            // whenever at least one sound exists. For example, with ten notification sounds the
            // index is 0 and the title is that of the first sound.
            if (!cursor.isAfterLast())
            {
                if (cursor.moveToNext())
                {
                    indexSound = cursor.getPosition();
                    Ringtone ringtone = ringtoneManager.getRingtone(indexSound);

                    // A null title keeps the empty name, because bindString below does not accept
                    // null.
                    if (ringtone.getTitle(mContext) != null)
                        soundName = ringtone.getTitle(mContext);
                }
            }

            statement.clearBindings();
            statement.bindLong(1, configurationId);
            statement.bindString(2, description);
            // Binding 8 before 7 has no effect, since parameters are addressed by position. The
            // row stores the sound title at 7, the enum at 8 and the cursor index at 9; positions
            // 10 and 11 are both 0 here.
            statement.bindLong(3, 4);
            statement.bindLong(4, mContext.getResources().getInteger(R.integer.SYSTEM_DICTIONARY));
            statement.bindLong(5, -969);
            statement.bindLong(6, -972);
            statement.bindString(8, property);
            statement.bindString(7, soundName);
            statement.bindLong(9, indexSound);
            statement.bindLong(10, 0);
            statement.bindLong(11, 0);
            statement.execute();

            int version = mContext.getResources().getInteger(R.integer.SYSTEM_CONFIGURATION_1);
            sql = mContext.getResources().getString(R.string.INSERT_DATABASE_VERSION);
            databaseVersion(sql, version);

            sql = mContext.getResources().getString(R.string.UPDATE_DATABASE_VERSION);
            databaseVersion(sql, version);

            return true;
        }
        catch (Exception exception)
        {
            mLastError = exception.toString();
            exception.printStackTrace();
        }

        return false;
    }

    /**
     * Inserts five configuration rows with position 3 running 6 through 10, then records
     * SYSTEM_CONFIGURATION_2. Only the last row sets 11 to 1, and position 7 is 1 or 0 per row.
     */
    public boolean insertSystemConfiguration2()
    {
        String sql = mContext.getResources().getString(R.string.INSERT_SYSTEM_CONFIGURATION);

        DatabaseHelper database = DatabaseHelper.self(mContext);
        SQLiteDatabase connection = database.getWritableDatabase();
        SQLiteStatement statement = connection.compileStatement(sql);
        try
        {
            int configurationId = mContext.getResources().getInteger(R.integer.OBJECT_VISIBILITY_CONFIGURATION);
            String description = mContext.getResources().getString(R.string.OBJECT_VISIBILITY_CONFIGURATION_NAME);

            // As in the other insert methods, clearing before each row leaves 8 and 9 NULL,
            // because none of these rows binds them.
            statement.clearBindings();
            statement.bindLong(1, configurationId);
            statement.bindString(2, description);
            statement.bindLong(3, 6);
            statement.bindLong(4, mContext.getResources().getInteger(R.integer.SYSTEM_DICTIONARY));
            statement.bindLong(5, -961);
            statement.bindLong(6, -962);
            statement.bindLong(7, 1);
            statement.bindLong(10, 0);
            statement.bindLong(11, 0);
            statement.execute();

            configurationId = mContext.getResources().getInteger(R.integer.SCANNER_VISIBILITY_CONFIGURATION);
            description = mContext.getResources().getString(R.string.SCANNER_VISIBILITY_CONFIGURATION_NAME);

            statement.clearBindings();
            statement.bindLong(1, configurationId);
            statement.bindString(2, description);
            statement.bindLong(3, 7);
            statement.bindLong(4, mContext.getResources().getInteger(R.integer.SYSTEM_DICTIONARY));
            statement.bindLong(5, -954);
            statement.bindLong(6, -955);
            statement.bindLong(7, 1);
            statement.bindLong(10, 0);
            statement.bindLong(11, 0);
            statement.execute();

            configurationId = mContext.getResources().getInteger(R.integer.LIST_FOOTER_SUMMARY_CONFIGURATION);
            description = mContext.getResources().getString(R.string.FOOTER_SUMMARY_NAME);

            statement.clearBindings();
            statement.bindLong(1, configurationId);
            statement.bindString(2, description);
            statement.bindLong(3, 8);
            statement.bindLong(4, mContext.getResources().getInteger(R.integer.SYSTEM_DICTIONARY));
            statement.bindLong(5, -866);
            statement.bindLong(6, -867);
            statement.bindLong(7, 0);
            statement.bindLong(10, 0);
            statement.bindLong(11, 0);
            statement.execute();

            configurationId = mContext.getResources().getInteger(R.integer.LIST_HEADER_GROUPS_CONFIGURATION);
            description = mContext.getResources().getString(R.string.HEADER_GROUPS_NAME);

            statement.clearBindings();
            statement.bindLong(1, configurationId);
            statement.bindString(2, description);
            statement.bindLong(3, 9);
            statement.bindLong(4, mContext.getResources().getInteger(R.integer.SYSTEM_DICTIONARY));
            statement.bindLong(5, -864);
            statement.bindLong(6, -865);
            statement.bindLong(7, 0);
            statement.bindLong(10, 0);
            statement.bindLong(11, 0);
            statement.execute();

            configurationId = mContext.getResources().getInteger(R.integer.ANIMATIONS_CONFIGURATION);
            description = mContext.getResources().getString(R.string.ANIMATIONS_NAME);

            statement.clearBindings();
            statement.bindLong(1, configurationId);
            statement.bindString(2, description);
            statement.bindLong(3, 10);
            statement.bindLong(4, mContext.getResources().getInteger(R.integer.SYSTEM_DICTIONARY));
            statement.bindLong(5, -811);
            statement.bindLong(6, -812);
            statement.bindLong(7, 1);
            statement.bindLong(10, 0);
            statement.bindLong(11, 1);
            statement.execute();

            int version = mContext.getResources().getInteger(R.integer.SYSTEM_CONFIGURATION_2);
            sql = mContext.getResources().getString(R.string.INSERT_DATABASE_VERSION);
            databaseVersion(sql, version);

            sql = mContext.getResources().getString(R.string.UPDATE_DATABASE_VERSION);
            databaseVersion(sql, version);

            return true;
        }
        catch (Exception exception)
        {
            mLastError = exception.toString();
            exception.printStackTrace();
        }

        return false;
    }

    /**
     * Rewrites the JSON text of the row keyed -1 with the same values insertGlobalSettings stores.
     * Unlike the insert steps it records no version number; updateVersion can record one
     * separately.
     */
    public boolean updateGlobalSettings()
    {
        try
        {
            String sql = mContext.getResources().getString(R.string.UPDATE_GLOBAL_SETTINGS);

            DatabaseHelper database = DatabaseHelper.self(mContext);
            SQLiteDatabase connection = database.getWritableDatabase();
            SQLiteStatement statement = connection.compileStatement(sql);

            String jsonUserId = mContext.getResources().getString(R.string.JSON_USER_ID);
            String jsonUsernameKeyboard = mContext.getResources().getString(R.string.JSON_USERNAME_KEYBOARD);
            String jsonPasswordKeyboard = mContext.getResources().getString(R.string.JSON_PASSWORD_KEYBOARD);
            String jsonOperatorVisible = mContext.getResources().getString(R.string.JSON_OPERATOR_VISIBLE);

            JSONObject values = new JSONObject();
            values.put(jsonUserId, -1);
            values.put(jsonUsernameKeyboard, 4);
            values.put(jsonPasswordKeyboard, 4);
            values.put(jsonOperatorVisible, true);

            // Parameter order is the reverse of the insert: the JSON text at 1 and the key -1 at
            // 2, so UPDATE_GLOBAL_SETTINGS must place its placeholders to match.
            statement.clearBindings();
            statement.bindString(1, values.toString());
            statement.bindLong(2, -1);
            statement.execute();

            return true;
        }
        catch (Exception exception)
        {
            mLastError = exception.toString();
            exception.printStackTrace();
        }

        return false;
    }

    /**
     * Inserts a configuration row whose position 7 is 1 when DataUtils.isTablet reports a tablet
     * and 0 otherwise, then records CREATE_TABLET_CONFIGURATION. The try-with-resources closes the
     * compiled statement after the version statements have run.
     */
    public boolean createTabletConfiguration()
    {
        String sql = mContext.getResources().getString(R.string.INSERT_SYSTEM_CONFIGURATION);

        DatabaseHelper database = DatabaseHelper.self(mContext);
        SQLiteDatabase connection = database.getWritableDatabase();
        try
        {
            try (SQLiteStatement statement = connection.compileStatement(sql))
            {
                int configurationId = mContext.getResources().getInteger(R.integer.TABLET_CONFIGURATION);
                String description = mContext.getResources().getString(R.string.TABLET_NAME);

                boolean tablet = DataUtils.isTablet(mContext);
                // The device check happens once, when this step runs, so the stored value reflects
                // the device at that moment.
                int yesIsTablet = tablet ? 1 : 0;

                statement.clearBindings();
                statement.bindLong(1, configurationId);
                statement.bindString(2, description);
                statement.bindLong(3, 11);
                statement.bindLong(4, mContext.getResources().getInteger(R.integer.SYSTEM_DICTIONARY));
                statement.bindLong(5, -801);
                statement.bindLong(6, -802);
                statement.bindLong(7, yesIsTablet);
                statement.bindLong(10, 0);
                statement.bindLong(11, 1);
                statement.execute();

                int currentConfiguration = mContext.getResources().getInteger(R.integer.CREATE_TABLET_CONFIGURATION);

                sql = mContext.getResources().getString(R.string.INSERT_DATABASE_VERSION);
                databaseVersion(sql, currentConfiguration);

                sql = mContext.getResources().getString(R.string.UPDATE_DATABASE_VERSION);
                databaseVersion(sql, currentConfiguration);
            }

            return true;
        }
        catch (Exception exception)
        {
            mLastError = exception.toString();
            exception.printStackTrace();
        }

        return false;
    }

    /**
     * Inserts a configuration row that takes the ERROR_SCAN_SOUND_CONFIGURATION_ENUM resource at
     * position 8, with NULL at 7 and -1 at 9, then records CREATE_PRINTER_CONFIGURATION.
     */
    public boolean createPrinterConfiguration()
    {
        String propertyEnum = mContext.getResources().getString(R.string.ERROR_SCAN_SOUND_CONFIGURATION_ENUM);

        String sql = mContext.getResources().getString(R.string.INSERT_SYSTEM_CONFIGURATION);

        DatabaseHelper database = DatabaseHelper.self(mContext);
        SQLiteDatabase connection = database.getWritableDatabase();
        try
        {
            // The statement is closed by the try-with-resources, including when execute throws and
            // control passes to the outer catch.
            try (SQLiteStatement statement = connection.compileStatement(sql))
            {
                int configurationId = mContext.getResources().getInteger(R.integer.PRINTER_CONFIGURATION);
                String description = mContext.getResources().getString(R.string.PRINTER_NAME);

                statement.clearBindings();
                statement.bindLong(1, configurationId);
                statement.bindString(2, description);
                statement.bindLong(3, 12);
                statement.bindLong(4, mContext.getResources().getInteger(R.integer.SYSTEM_DICTIONARY));
                statement.bindLong(5, -787);
                statement.bindLong(6, -786);
                statement.bindNull(7);
                statement.bindString(8, propertyEnum);
                statement.bindLong(9, -1);
                statement.bindLong(10, 0);
                statement.bindLong(11, 1);
                statement.execute();

                int currentConfiguration = mContext.getResources().getInteger(R.integer.CREATE_PRINTER_CONFIGURATION);

                sql = mContext.getResources().getString(R.string.INSERT_DATABASE_VERSION);
                databaseVersion(sql, currentConfiguration);

                sql = mContext.getResources().getString(R.string.UPDATE_DATABASE_VERSION);
                databaseVersion(sql, currentConfiguration);
            }

            return true;
        }
        catch (Exception exception)
        {
            mLastError = exception.toString();
            exception.printStackTrace();
        }

        return false;
    }

    /**
     * Records an arbitrary step number with the same insert-then-update pair. databaseVersion
     * catches its own failures, so this catch only sees failures from the resource lookups, and
     * the method returns true even if both statements failed.
     */
    public boolean updateVersion(int version)
    {
        try
        {
            String sql = mContext.getResources().getString(R.string.INSERT_DATABASE_VERSION);
            databaseVersion(sql, version);

            sql = mContext.getResources().getString(R.string.UPDATE_DATABASE_VERSION);
            databaseVersion(sql, version);

            return true;
        }
        catch (Exception exception)
        {
            mLastError = exception.toString();
            exception.printStackTrace();
        }

        return false;
    }

    /**
     * Copies a raw resource byte for byte to the destination path; Commons IO FileUtils.copyToFile
     * replaces any existing file there. Failures are printed and return false without setting
     * mLastError, so the model-based methods that call this return false with no new message.
     */
    public boolean copyRawResource(int resource, String destination)
    {
        try
        {
            InputStream source = mContext.getResources().openRawResource(resource);
            FileUtils.copyToFile(source, new File(destination));

            return true;
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }

        return false;
    }

    /**
     * Copies the model, attaches it, runs the icon insert and update commands through
     * DatabaseHelper.executeCommand and detaches the model again. The model file sits in the same
     * directory as the DATABSE_NAME database: for a database in directory D, it is D/model.db.
     */
    public boolean updateIcons()
    {
        try
        {
            String databaseName = mContext.getResources().getString(R.string.DATABSE_NAME);
            File databasePath = mContext.getDatabasePath(databaseName);
            String rootDirectory = databasePath.getParentFile().getPath();

            File modelFile = new File(rootDirectory, "model.db");
            String modelPath = modelFile.getPath();

            // The model is copied again on every call, so the attached file always matches the raw
            // resource bundled with the running app.
            if (!copyRawResource(R.raw.model, modelPath))
                return false;

            String attachModel = mContext.getResources().getString(R.string.ATTACH_MODEL);
            // String.format puts the model path into the ATTACH_MODEL template, so the template
            // must take exactly one string argument.
            attachModel = String.format(attachModel, modelPath);

            String detachModel = mContext.getResources().getString(R.string.DETACH_MODEL);

            String sqlIcons = mContext.getResources().getString(R.string.INSERT_ALL_ICONS);
            String sqlStatement = mContext.getResources().getString(R.string.UPDATE_ALL_ICONS);

            try
            {
                DatabaseHelper database = DatabaseHelper.self(mContext);
                SQLiteDatabase connection = database.getWritableDatabase();

                // The two commands run only while the model is attached, with the insert before
                // the update; the detach follows on the success path.
                connection.execSQL(attachModel);
                DatabaseHelper.self(mContext).executeCommand(mContext, connection, sqlIcons);
                DatabaseHelper.self(mContext).executeCommand(mContext, connection, sqlStatement);
                connection.execSQL(detachModel);
            }
            catch (Exception exception)
            {
                // Any failure after the copy first tries a detach, then rethrows the same
                // exception so the outer catch records it in mLastError and returns false.
                detachQuietly(detachModel);
                throw exception;
            }

            return true;
        }
        catch (Exception exception)
        {
            mLastError = exception.toString();
            exception.printStackTrace();
        }

        return false;
    }

    /**
     * Same attach, run and detach sequence as updateIcons, using the dictionary text insert and
     * update commands.
     */
    public boolean updateDictionaryText()
    {
        try
        {
            String databaseName = mContext.getResources().getString(R.string.DATABSE_NAME);
            File databasePath = mContext.getDatabasePath(databaseName);
            String rootDirectory = databasePath.getParentFile().getPath();

            File modelFile = new File(rootDirectory, "model.db");
            String modelPath = modelFile.getPath();

            if (!copyRawResource(R.raw.model, modelPath))
                return false;

            String attachModel = mContext.getResources().getString(R.string.ATTACH_MODEL);
            attachModel = String.format(attachModel, modelPath);

            String detachModel = mContext.getResources().getString(R.string.DETACH_MODEL);

            String sqlText = mContext.getResources().getString(R.string.INSERT_ALL_DICTIONARY_TEXT);
            String sqlStatement = mContext.getResources().getString(R.string.UPDATE_ALL_DICTIONARY_TEXT);

            try
            {
                DatabaseHelper database = DatabaseHelper.self(mContext);
                SQLiteDatabase connection = database.getWritableDatabase();

                connection.execSQL(attachModel);
                // The insert runs before the update; if the insert throws, the update is skipped
                // and the catch below still detaches.
                DatabaseHelper.self(mContext).executeCommand(mContext, connection, sqlText);
                DatabaseHelper.self(mContext).executeCommand(mContext, connection, sqlStatement);
                connection.execSQL(detachModel);
            }
            catch (Exception exception)
            {
                detachQuietly(detachModel);
                throw exception;
            }

            return true;
        }
        catch (Exception exception)
        {
            mLastError = exception.toString();
            exception.printStackTrace();
        }

        return false;
    }

    /**
     * Same attach, run and detach sequence as updateIcons, using the language insert and update
     * commands.
     */
    public boolean updateDatabaseLanguage()
    {
        try
        {
            String databaseName = mContext.getResources().getString(R.string.DATABSE_NAME);
            File databasePath = mContext.getDatabasePath(databaseName);
            String rootDirectory = databasePath.getParentFile().getPath();

            File modelFile = new File(rootDirectory, "model.db");
            String modelPath = modelFile.getPath();

            if (!copyRawResource(R.raw.model, modelPath))
                return false;

            String attachModel = mContext.getResources().getString(R.string.ATTACH_MODEL);
            attachModel = String.format(attachModel, modelPath);

            String detachModel = mContext.getResources().getString(R.string.DETACH_MODEL);

            String sqlText = mContext.getResources().getString(R.string.INSERT_ALL_LANGUAGES);
            String sqlStatement = mContext.getResources().getString(R.string.UPDATE_ALL_LANGUAGES);

            try
            {
                DatabaseHelper database = DatabaseHelper.self(mContext);
                SQLiteDatabase connection = database.getWritableDatabase();

                connection.execSQL(attachModel);
                DatabaseHelper.self(mContext).executeCommand(mContext, connection, sqlText);
                DatabaseHelper.self(mContext).executeCommand(mContext, connection, sqlStatement);
                connection.execSQL(detachModel);
            }
            catch (Exception exception)
            {
                detachQuietly(detachModel);
                throw exception;
            }

            return true;
        }
        catch (Exception exception)
        {
            mLastError = exception.toString();
            exception.printStackTrace();
        }

        return false;
    }

    /**
     * Attaches a fresh model copy, then steps through the rows of SYNCHRONIZE_TABLES. For each row
     * it broadcasts a determinate progress message, waits TASK_SLEEP_TIME milliseconds and
     * executes the row's SQL. It returns true after detaching, including when the select returns
     * no rows.
     */
    public boolean synchronizeTables(String title, String description, JobIntegrator integrator)
    {
        try
        {
            // The pause is taken once per row, between the broadcast and the row's SQL, so n rows
            // take at least n times this many milliseconds.
            int sleep = mContext.getResources().getInteger(R.integer.TASK_SLEEP_TIME);

            String databaseName = mContext.getResources().getString(R.string.DATABSE_NAME);
            File databasePath = mContext.getDatabasePath(databaseName);
            String rootDirectory = databasePath.getParentFile().getPath();

            File modelFile = new File(rootDirectory, "model.db");
            String modelPath = modelFile.getPath();

            if (!copyRawResource(R.raw.model, modelPath))
                return false;

            String attachModel = mContext.getResources().getString(R.string.ATTACH_MODEL);
            attachModel = String.format(attachModel, modelPath);

            String detachModel = mContext.getResources().getString(R.string.DETACH_MODEL);

            String sqlSelect = mContext.getResources().getString(R.string.SYNCHRONIZE_TABLES);

            // Only the message keys and the progress type value come from resources; title and
            // description are supplied by the caller for each run.
            String jsonMessageType = mContext.getString(R.string.MESSAGE_TYPE);
            String valueMessageType = mContext.getResources().getString(R.string.MESSAGE_TYPE_PROGRESS);
            String jsonTitle = mContext.getResources().getString(R.string.TITLE);
            String jsonMessage = mContext.getResources().getString(R.string.MESSAGE);
            String jsonProgress = mContext.getResources().getString(R.string.PROGRESS);
            String jsonProgressMax = mContext.getResources().getString(R.string.PROGRESS_MAX);
            String jsonProgressDeterminated = mContext.getResources().getString(R.string.PROGRESS_DETERMINATED);

            try
            {
                DatabaseHelper database = DatabaseHelper.self(mContext);
                SQLiteDatabase connection = database.getWritableDatabase();

                connection.execSQL(attachModel);

                // Each row names an object and carries the SQL that brings it in line with the model
                try (Cursor cursor = connection.rawQuery(sqlSelect, null))
                {
                    // moveToFirst is false on an empty result, so nothing is broadcast or
                    // executed, and the detach below still runs.
                    if (cursor.moveToFirst())
                    {
                        while (!cursor.isAfterLast())
                        {
                            // The select must supply columns named name and sql. A row with a NULL
                            // name is not reported, but its SQL still runs.
                            int index = cursor.getColumnIndex("name");
                            if (!cursor.isNull(index))
                            {
                                // description is a format template that receives the object name
                                // as its only argument. A template that needs more arguments
                                // throws, which ends the run through the catch, with a detach.
                                String message = String.format(description, cursor.getString(index));

                                JSONObject properties = new JSONObject();
                                properties.put(jsonMessageType, valueMessageType);
                                properties.put(jsonTitle, title);
                                properties.put(jsonMessage, message);
                                properties.put(jsonProgressDeterminated, true);
                                // The maximum is the fixed row count and the progress is
                                // one-based. For example, with 4 rows the third row reports
                                // progress 3 of maximum 4.
                                properties.put(jsonProgressMax, cursor.getCount());
                                properties.put(jsonProgress, cursor.getPosition() + 1);

                                integrator.broadcast(properties);
                            }

                            // An InterruptedException from the pause is also an Exception, so an
                            // interrupted run detaches, fills mLastError and returns false.
                            Thread.sleep(sleep);

                            // A NULL sql makes the row a progress report only; any SQL that fails
                            // stops the loop, leaving changes from earlier rows in place.
                            index = cursor.getColumnIndex("sql");
                            if (!cursor.isNull(index))
                                connection.execSQL(cursor.getString(index));

                            cursor.moveToNext();
                        }
                    }
                }

                connection.execSQL(detachModel);
            }
            catch (Exception exception)
            {
                detachQuietly(detachModel);
                throw exception;
            }

            return true;
        }
        catch (Exception exception)
        {
            mLastError = exception.toString();
            exception.printStackTrace();
        }

        return false;
    }

    /**
     * Same flow as synchronizeTables, driven by the rows of SYNCHRONIZE_INDICES, with determinate
     * progress per row.
     */
    public boolean synchronizeIndices(String title, String description, JobIntegrator integrator)
    {
        try
        {
            int sleep = mContext.getResources().getInteger(R.integer.TASK_SLEEP_TIME);

            String databaseName = mContext.getResources().getString(R.string.DATABSE_NAME);
            File databasePath = mContext.getDatabasePath(databaseName);
            String rootDirectory = databasePath.getParentFile().getPath();

            File modelFile = new File(rootDirectory, "model.db");
            String modelPath = modelFile.getPath();

            if (!copyRawResource(R.raw.model, modelPath))
                return false;

            String attachModel = mContext.getResources().getString(R.string.ATTACH_MODEL);
            attachModel = String.format(attachModel, modelPath);

            String detachModel = mContext.getResources().getString(R.string.DETACH_MODEL);

            String sqlSelect = mContext.getResources().getString(R.string.SYNCHRONIZE_INDICES);

            String jsonMessageType = mContext.getString(R.string.MESSAGE_TYPE);
            String valueMessageType = mContext.getResources().getString(R.string.MESSAGE_TYPE_PROGRESS);
            String jsonTitle = mContext.getResources().getString(R.string.TITLE);
            String jsonMessage = mContext.getResources().getString(R.string.MESSAGE);
            String jsonProgress = mContext.getResources().getString(R.string.PROGRESS);
            String jsonProgressMax = mContext.getResources().getString(R.string.PROGRESS_MAX);
            String jsonProgressDeterminated = mContext.getResources().getString(R.string.PROGRESS_DETERMINATED);

            try
            {
                DatabaseHelper database = DatabaseHelper.self(mContext);
                SQLiteDatabase connection = database.getWritableDatabase();

                connection.execSQL(attachModel);

                try (Cursor cursor = connection.rawQuery(sqlSelect, null))
                {
                    if (cursor.moveToFirst())
                    {
                        while (!cursor.isAfterLast())
                        {
                            int index = cursor.getColumnIndex("name");
                            if (!cursor.isNull(index))
                            {
                                String message = String.format(description, cursor.getString(index));

                                JSONObject properties = new JSONObject();
                                properties.put(jsonMessageType, valueMessageType);
                                properties.put(jsonTitle, title);
                                properties.put(jsonMessage, message);
                                properties.put(jsonProgressDeterminated, true);
                                // As in synchronizeTables, the maximum is the total row count and
                                // progress counts from 1, so the last row reports progress equal
                                // to the maximum.
                                properties.put(jsonProgressMax, cursor.getCount());
                                properties.put(jsonProgress, cursor.getPosition() + 1);

                                integrator.broadcast(properties);
                            }

                            Thread.sleep(sleep);

                            index = cursor.getColumnIndex("sql");
                            // Each row's SQL runs after its broadcast and pause, so a listener
                            // sees an object named just before the change for that object is
                            // applied.
                            if (!cursor.isNull(index))
                                connection.execSQL(cursor.getString(index));

                            cursor.moveToNext();
                        }
                    }
                }

                connection.execSQL(detachModel);
            }
            catch (Exception exception)
            {
                detachQuietly(detachModel);
                throw exception;
            }

            return true;
        }
        catch (Exception exception)
        {
            mLastError = exception.toString();
            exception.printStackTrace();
        }

        return false;
    }

    /**
     * Same flow as synchronizeTables, driven by SYNCHRONIZE_COLUMNS, but its progress messages are
     * indeterminate: they carry neither a progress value nor a maximum.
     */
    public boolean synchronizeColumns(String title, String description, JobIntegrator integrator)
    {
        try
        {
            int sleep = mContext.getResources().getInteger(R.integer.TASK_SLEEP_TIME);

            String databaseName = mContext.getResources().getString(R.string.DATABSE_NAME);
            File databasePath = mContext.getDatabasePath(databaseName);
            String rootDirectory = databasePath.getParentFile().getPath();

            File modelFile = new File(rootDirectory, "model.db");
            String modelPath = modelFile.getPath();

            if (!copyRawResource(R.raw.model, modelPath))
                return false;

            String attachModel = mContext.getResources().getString(R.string.ATTACH_MODEL);
            attachModel = String.format(attachModel, modelPath);

            String detachModel = mContext.getResources().getString(R.string.DETACH_MODEL);

            String sqlSelect = mContext.getResources().getString(R.string.SYNCHRONIZE_COLUMNS);

            String jsonMessageType = mContext.getString(R.string.MESSAGE_TYPE);
            String valueMessageType = mContext.getResources().getString(R.string.MESSAGE_TYPE_PROGRESS);
            String jsonTitle = mContext.getResources().getString(R.string.TITLE);
            String jsonMessage = mContext.getResources().getString(R.string.MESSAGE);
            String jsonProgressDeterminated = mContext.getResources().getString(R.string.PROGRESS_DETERMINATED);

            try
            {
                DatabaseHelper database = DatabaseHelper.self(mContext);
                SQLiteDatabase connection = database.getWritableDatabase();

                connection.execSQL(attachModel);

                try (Cursor cursor = connection.rawQuery(sqlSelect, null))
                {
                    if (cursor.moveToFirst())
                    {
                        while (!cursor.isAfterLast())
                        {
                            int index = cursor.getColumnIndex("name");
                            if (!cursor.isNull(index))
                            {
                                String message = String.format(description, cursor.getString(index));

                                JSONObject properties = new JSONObject();
                                properties.put(jsonMessageType, valueMessageType);
                                properties.put(jsonTitle, title);
                                properties.put(jsonMessage, message);
                                // Setting the determinate flag to false tells the receiver not to
                                // expect counts. For example, with 3 rows the receiver gets three
                                // messages that differ only in their text.
                                properties.put(jsonProgressDeterminated, false);

                                integrator.broadcast(properties);
                            }

                            Thread.sleep(sleep);

                            index = cursor.getColumnIndex("sql");
                            // As in the other synchronize methods, a NULL sql skips execution, and
                            // a failing statement stops the loop without undoing earlier rows.
                            if (!cursor.isNull(index))
                                connection.execSQL(cursor.getString(index));

                            cursor.moveToNext();
                        }
                    }
                }

                connection.execSQL(detachModel);
            }
            catch (Exception exception)
            {
                detachQuietly(detachModel);
                throw exception;
            }

            return true;
        }
        catch (Exception exception)
        {
            mLastError = exception.toString();
            exception.printStackTrace();
        }

        return false;
    }

    /**
     * A best-effort detach used on error paths. If the attach itself never succeeded, this detach
     * fails too; that failure is only printed, so the caller goes on to rethrow the original
     * exception rather than this one.
     */
    private void detachQuietly(String detachModel)
    {
        try
        {
            DatabaseHelper.self(mContext).getWritableDatabase().execSQL(detachModel);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }
}
