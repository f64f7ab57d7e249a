/*
 * Picks a numeric dictionary language for the device and reads localized texts from the
 * application database. deviceLanguageId compares the default locale's language code with codes
 * kept in string resources and maps a match to an integer resource. text runs the query held in
 * the SELECT_DICTIONARY_TEXT resource with module, screen and text ids as arguments. When no
 * database is passed, it uses the shared DatabaseHelper. Unknown languages fall back to English,
 * and a missing row or any failure yields an empty string.
 */
package pl.rennero.mspeed.text;

import android.content.Context;
import android.database.Cursor;

import java.util.Locale;

import org.sqlite.database.sqlite.SQLiteDatabase;

import pl.rennero.mspeed.R;
import pl.rennero.mspeed.database.helper.DatabaseHelper;

/**
 * Helper class for texts from system dictionary
 */
public class DictionaryTextProvider {

    /**
     * Serves all resource lookups and is passed to DatabaseHelper when the caller supplies no
     * database.
     */
    private final Context mContext;

    /**
     * Initialize helper class with application context
     *
     * @param context application context
     */
    public DictionaryTextProvider(Context context) {
        this.mContext = context;
    }

    /**
     * Device language identifier
     *
     * @return dictionary identifier of the device language
     */
    public int deviceLanguageId() {
        // Locale.getLanguage gives a lowercase ISO 639 code such as "de"; matching is
        // case-insensitive against the codes in string resources, so a resource value of "DE"
        // would still match.
        String deviceLanguage = Locale.getDefault()
                .getLanguage();

        // Checks run in this fixed order and the first match returns; each branch yields the
        // integer resource for that language.
        if (deviceLanguage.equalsIgnoreCase(mContext.getString(R.string.ENGLISH_LANGUAGE))) {
            return mContext.getResources().getInteger(R.integer.ENGLISH);
        }

        if (deviceLanguage.equalsIgnoreCase(mContext.getString(R.string.GERMAN_LANGUAGE))) {
            return mContext.getResources().getInteger(R.integer.GERMAN);
        }

        if (deviceLanguage.equalsIgnoreCase(mContext.getString(R.string.FRENCH_LANGUAGE))) {
            return mContext.getResources().getInteger(R.integer.FRENCH);
        }

        if (deviceLanguage.equalsIgnoreCase(mContext.getString(R.string.POLISH_LANGUAGE))) {
            return mContext.getResources().getInteger(R.integer.POLISH);
        }

        if (deviceLanguage.equalsIgnoreCase(mContext.getString(R.string.ROMANIAN_LANGUAGE))) {
            return mContext.getResources().getInteger(R.integer.ROMANIAN);
        }

        if (deviceLanguage.equalsIgnoreCase(mContext.getString(R.string.HUNGARIAN_LANGUAGE))) {
            return mContext.getResources().getInteger(R.integer.HUNGARIAN);
        }

        if (deviceLanguage.equalsIgnoreCase(mContext.getString(R.string.CZECH_LANGUAGE))) {
            return mContext.getResources().getInteger(R.integer.CZECH);
        }

        if (deviceLanguage.equalsIgnoreCase(mContext.getString(R.string.SLOVAK_LANGUAGE))) {
            return mContext.getResources().getInteger(R.integer.SLOVAK);
        }

        if (deviceLanguage.equalsIgnoreCase(mContext.getString(R.string.LATVIAN_LANGUAGE))) {
            return mContext.getResources().getInteger(R.integer.LATVIAN);
        }

        if (deviceLanguage.equalsIgnoreCase(mContext.getString(R.string.BULGARIAN_LANGUAGE))) {
            return mContext.getResources().getInteger(R.integer.BULGARIAN);
        }

        // Any code not listed above, including an empty one, gets the English identifier.
        return mContext.getResources().getInteger(R.integer.ENGLISH);
    }

    /**
     * Text from application dictionary
     *
     * @param languageModule module text entry belongs to
     * @param languageScreen screen text entry belongs to
     * @param languageText   text identifier
     * @param database       database object
     * @return text from system dictionary
     */
    public String text(int languageModule, int languageScreen, int languageText, SQLiteDatabase database) {

        // The try covers resource, database and query failures alike, so every error path ends in
        // the empty-string return below.
        try {
            String select = mContext.getResources().getString(R.string.SELECT_DICTIONARY_TEXT);

            if (database == null) {
                // A null argument means the caller has no open database; the helper's writable
                // database is used instead.
                database = DatabaseHelper.self(mContext).getWritableDatabase();
            }

            // The three ids bind to the query's placeholders in this order (module, screen, text),
            // so reordering either the array or the query breaks lookups; for example ids 3, 12
            // and 7 are bound as "3", "12" and "7".
            String[] argument = new String[]{
                    String.valueOf(languageModule),
                    String.valueOf(languageScreen),
                    String.valueOf(languageText)
            };


            // Guards the case where the helper also returned no database.
            if (database == null) {
                return "";
            }

            // try-with-resources closes the cursor on every path, including the early return of
            // the found text.
            try (Cursor cursor = database.rawQuery(select, argument)) {
                // Only the first matching row is used; an empty result falls through to the
                // empty-string return.
                if (cursor.moveToFirst()) {
                    // getColumnIndex returns -1 when the query yields no column named "Text".
                    int textIndex = cursor.getColumnIndex("Text");
                    String text = cursor.getString(textIndex);
                    return text;
                }
            }

        } catch (Exception e) {
            // Callers cannot tell a failure from a missing text, because both come back as "".
            e.printStackTrace();
        }

        return "";
    }
}
