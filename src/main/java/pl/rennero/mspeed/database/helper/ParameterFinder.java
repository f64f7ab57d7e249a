package pl.rennero.mspeed.database.helper;

import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.util.TablesNamesFinder;

import org.json.JSONObject;

import pl.rennero.mspeed.json.utils.JSONUtils;

/*
 * Named parameters (:Name) of a sql text.
 *
 * A parameter is a ':' followed by letters, digits or '_'; the whole name
 * is taken, so :Attachment never matches the beginning of :AttachmentName.
 * Text inside quoted literals ('...'), quoted identifiers ("...", [...], `...`)
 * and comments (line and block comments) is never searched, and '::' is not a parameter.
 * Names are matched case-insensitively with the keys of the JSONObject (JSONUtils.get).
 * Values are inlined as sql literals: strings (and any other object) quoted
 * with ' doubled, numbers as they are, booleans as 1/0, null as NULL.
 */
public class ParameterFinder {

    /**
     * Written for null, JSONObject.NULL, NaN and infinite numbers.
     */
    private static final String NULL_LITERAL = "NULL";

    private final Statement mStatement;

    public ParameterFinder(Statement statement) {
        mStatement = statement;
    }

    /*
     * The distinct parameter names (without ':', as written) in order of their
     * first occurrence in statement.toString(). This is the numbering SQLite gives
     * named parameters, so the position in the list + 1 is the bind index.
     * */
    public List<String> getNamedParameters() {
        List<String> names = new ArrayList<>();
        if (mStatement == null) {
            return names;
        }

        for (String name : parse(mStatement.toString(), null, false, false)) {
            // A repeated name keeps its first position. For "a = :Id OR b = :Name OR c = :Id" the
            // list is [Id, Name], so :Name binds at index 2.
            if (!names.contains(name)) {
                names.add(name);
            }
        }
        return names;
    }

    /*
     * The table names of the statement, as written in the sql.
     * */
    public List<String> getTableList() {
        if (mStatement == null) {
            return new ArrayList<>();
        }

        try {
            // Any failure of TablesNamesFinder yields an empty list.
            return new TablesNamesFinder().getTableList(mStatement);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return new ArrayList<>();
    }

    /*
     * Fills the parameters that have a value in the JSONObject,
     * the others are left in the sql as they are.
     * */
    public static String replaceParameters(String sql, JSONObject data) {
        StringBuilder result = new StringBuilder();
        // Parameters without a value stay in the text as ":Name".
        parse(sql, data, false, true, result);
        return result.toString();
    }

    /*
     * Fills every parameter, NULL where the JSONObject has no value.
     * */
    public static String forceParameters(String sql, JSONObject data) {
        StringBuilder result = new StringBuilder();
        parse(sql, data, true, true, result);
        return result.toString();
    }

    public static String forceParameters(Statement statement, JSONObject data) {
        if (statement == null) {
            // A null statement gives an empty string, not "NULL".
            return "";
        }
        return forceParameters(statement.toString(), data);
    }

    private static List<String> parse(String sql, JSONObject data, boolean force, boolean fill) {
        return parse(sql, data, force, fill, new StringBuilder());
    }

    /*
     * Walks the sql once, copying it into result. Every parameter found is added
     * to the returned list and, when fill is set, replaced by its literal.
     * */
    private static List<String> parse(String sql, JSONObject data, boolean force, boolean fill, StringBuilder result) {
        List<String> parameters = new ArrayList<>();
        if (sql == null) {
            return parameters;
        }

        int length = sql.length();
        int i = 0;
        while (i < length) {
            char c = sql.charAt(i);

            // A quoted run is copied up to the next closing character, or to the end when
            // unclosed. A doubled quote works as a close and a reopen: in 'it''s :x' the :x is
            // never seen.
            if (c == '\'' || c == '"' || c == '`' || c == '[') {
                char close = c == '[' ? ']' : c;
                int end = sql.indexOf(close, i + 1);
                end = end < 0 ? length : end + 1;
                result.append(sql, i, end);
                i = end;
            } else if (c == '-' && i + 1 < length && sql.charAt(i + 1) == '-') {
                int end = sql.indexOf('\n', i + 2);
                end = end < 0 ? length : end + 1;
                result.append(sql, i, end);
                i = end;
            } else if (c == '/' && i + 1 < length && sql.charAt(i + 1) == '*') {
                int end = sql.indexOf("*/", i + 2);
                end = end < 0 ? length : end + 2;
                result.append(sql, i, end);
                i = end;
            } else if (c == ':' && i + 1 < length && sql.charAt(i + 1) == ':') {
                int end = i + 2;
                while (end < length && isNameChar(sql.charAt(end))) {
                    end += 1;
                }
                result.append(sql, i, end);
                i = end;
            } else if (c == ':' && i + 1 < length && isNameChar(sql.charAt(i + 1))) {
                int end = i + 1;
                while (end < length && isNameChar(sql.charAt(end))) {
                    end += 1;
                }
                String name = sql.substring(i + 1, end);
                parameters.add(name);

                Object value = (fill && data != null) ? JSONUtils.get(data, name) : null;
                // JSONObject.NULL in the data counts as a value and becomes NULL even without
                // force.
                if (fill && (value != null || force)) {
                    result.append(literal(value));
                } else {
                    result.append(sql, i, end);
                }
                i = end;
            } else {
                result.append(c);
                i += 1;
            }
        }
        return parameters;
    }

    private static boolean isNameChar(char c) {
        // Character.isLetterOrDigit also accepts non-ASCII letters and digits.
        return Character.isLetterOrDigit(c) || c == '_';
    }

    private static String literal(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return NULL_LITERAL;
        }

        if (value instanceof Boolean) {
            return ((Boolean) value) ? "1" : "0";
        }

        if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            if (Double.isNaN(number) || Double.isInfinite(number)) {
                return NULL_LITERAL;
            }
            String text = value.toString();
            /* a negative number after '-' must not become a '--' comment */
            return text.startsWith("-") ? "(" + text + ")" : text;
        }

        // Any other object, JSONObject and JSONArray included, is quoted as its toString text.
        return "'" + value.toString().replace("'", "''") + "'";
    }
}
