/*
 * Turns a flat JSON object, given as text or as a JSONObject, into an ArrayMap of String keys to
 * String values.
 */
package cc.selvozo.linkactive.utils;

import android.support.v4.util.ArrayMap;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    public static Map<String, String> toMap(String string) throws JSONException {
        return toMap(new JSONObject(string));
    }

    public static Map<String, String> toMap(JSONObject jsonObject) throws JSONException {
        Map<String, String> map = new ArrayMap<>();
        if (jsonObject != JSONObject.NULL) {
            map = jsonObjectToMap(jsonObject);
        }
        return map;
    }

    private static Map<String, String> jsonObjectToMap(JSONObject jsonobject) throws JSONException {
        Map<String, String> map = new ArrayMap<>();
        Iterator<String> keys = jsonobject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // The cast requires every value to be a JSON string. A number, boolean, nested object
            // or array throws ClassCastException, and no partial map is returned.
            map.put(key, (String) jsonobject.get(key));

        }
        return map;
    }
}
