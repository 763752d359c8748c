/*
 * Holds what one request sends: URL, tag and JSON parameters, fixed at construction.
 */
package cc.selvozo.linkactive.network.http;

import org.json.JSONObject;

/**
 * What a request sends: its URL, its tag and its JSON parameters.
 */
public class RequestParams {
    private final String url;
    private final String tag;
    private final JSONObject params;

    public RequestParams(String url, String tag, JSONObject params) {
        this.url = url;
        this.tag = tag;
        this.params = params;
    }

    public String getUrl() {
        return url;
    }

    public String getTag() {
        return tag;
    }

    public JSONObject getParams() {
        // Returns the stored object itself. AdRequest adds instrumentation values to it directly,
        // which also changes the caller's JSONObject.
        return params;
    }
}
