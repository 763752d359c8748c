/*
 * Carries a request's outcome: the tag, the status code and an optional body. The body is given as
 * raw bytes to the constructor, while the parsed JSON object or array is set afterwards through
 * setters. Either JSON form may stay null, and callers such as AdRequest and LinkedME check
 * getObject for null.
 */
package cc.selvozo.linkactive.network.http;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What a request got back: the status code (or one of NetworkRequester's error codes), and the
 * body as a JSON object, a JSON array or, for images, the bytes.
 */
public class ServerResponse {
    private final String tag;
    private final int statusCode;
    private final byte[] bytes;
    private JSONObject jsonObject;
    private JSONArray jsonArray;

    public ServerResponse(String tag, int statusCode) {
        // This constructor leaves the bytes null, as AdRequest uses it for the offline error.
        this(tag, statusCode, null);
    }

    public ServerResponse(String tag, int statusCode, byte[] bytes) {
        this.tag = tag;
        this.statusCode = statusCode;
        this.bytes = bytes;
    }

    public String getTag() {
        return tag;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public void setJsonObject(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public JSONObject getObject() {
        return jsonObject;
    }

    public void setJsonArray(JSONArray jsonArray) {
        this.jsonArray = jsonArray;
    }

    public JSONArray getArray() {
        return jsonArray;
    }
}
