/*
 * Helpers for org.json objects: case-insensitive key lookup and removal, plus two ways of copying
 * keys from one object into another. Each lookup scans the keys with equalsIgnoreCase and stops at
 * the first match. With both "id" and "ID" present, whichever key the iterator yields first wins.
 */
package pl.rennero.mspeed.json.utils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {
    /**
     * A null object yields false instead of throwing.
     */
    public static boolean has(JSONObject object, String name) {
        if(object == null) {
            return false;
        }

        Iterator<String> it = object.keys();

        while (it.hasNext()) {
            String key = it.next();
            if (key.equalsIgnoreCase(name)) {
                return true;
            }
        }

        return false;
    }

    /**
     * A key holding JSON null and a missing key both return null, so callers cannot tell the two
     * apart.
     */
    public static Object get(JSONObject object, String name) {
        Iterator<String> it = object.keys();

        while (it.hasNext()) {
            String key = it.next();
            if (key.equalsIgnoreCase(name)) {
                try {
                    if(object.isNull(key)) {
                        return null;
                    }

                    return object.get(key);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }

        return null;
    }

    /**
     * True for missing keys as well as for keys whose value is JSON null.
     */
    public static Boolean isNull(JSONObject object, String name) {
        return get(object, name) == null;
    }

    /**
     * Mutates and returns the same object. Each key is checked through isNull, which rescans the
     * keys case-insensitively; for example, {"a":null,"b":1} becomes {"b":1}.
     */
    public static JSONObject removeNullElements(JSONObject object)  {
        Iterator<String> it = object.keys();

        while (it.hasNext()) {
            String key = it.next();
            if (isNull(object, key)) {
                it.remove();
            }
        }

        return object;
    }

    /**
     * Copies only the keys of obj2 that obj1 lacks, ignoring case, so obj1's values win. For
     * example, {"Id":1} with {"id":2,"x":3} gives {"Id":1,"x":3}. obj1 is mutated and returned.
     */
    public static JSONObject rightClone(JSONObject obj1, JSONObject obj2) {
        try {
            Iterator<String> i = obj2.keys();
            while(i.hasNext()) {
                String key = i.next();
                if(!JSONUtils.has(obj1, key)) {
                    obj1.put(key, obj2.get(key));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return obj1;
    }

    /**
     * Every key of obj2 overwrites obj1, so obj2 wins. Keys are matched case-sensitively here, so
     * {"Id":1} with {"id":2} keeps both keys. Keys copied before an exception remain in obj1.
     */
    public static JSONObject rightMerge(JSONObject obj1, JSONObject obj2) {
        try {
            Iterator<String> i = obj2.keys();
            while(i.hasNext()) {
                String key = i.next();
                obj1.put(key, obj2.get(key));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return obj1;
    }

    public static void remove(JSONObject object, String name) {
        Iterator<String> it = object.keys();

        while (it.hasNext()) {
            String key = it.next();
            // Only the first case-insensitive match is removed; returning at once stops the
            // iteration right after the object has changed.
            if (key.equalsIgnoreCase(name)) {
                try {
                    object.remove(key);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
