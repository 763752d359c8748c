/*
 * Wraps one SharedPreferences file for the SDK's key, API base URL, debug flag, type-2 switch,
 * downloaded-app list and check-list state. It also supplies static debug logging that reads the
 * current instance. Retry count and interval are fixed constants, not stored. Every write uses
 * apply, so it reaches memory at once and the disk later.
 */
package cc.selvozo.linkactive.referral;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.util.ArrayMap;
import android.util.Log;

import cc.selvozo.linkactive.LinkedME;
import cc.selvozo.linkactive.utils.JsonUtils;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's settings and state, kept in SharedPreferences, and its debug log switch.
 */
public class PrefHelper {
    private static final String SHARED_PREF_FILE = "linkactive_referral_shared_pref";
    /**
     * Returned by getLinkedMeKey when no key has been saved.
     */
    public static final String NO_STRING_VALUE = "lkme_no_value";
    private static final String DEFAULT_API_BASE_URL = "https://api.adsdk.example";

    private static final String KEY_LINKEDME_KEY = "lkme_linkedme_key";
    private static final String KEY_DEBUG = "lkme_debug";
    private static final String KEY_API_BASE_URL = "lkme_api_base_url";
    private static final String KEY_DOWNLOAD_APP_INFO = "lkme_download_app_info";
    private static final String KEY_TYPE_TWO_AD_ENABLED = "lkme_type_two_ad_enabled";
    private static final String KEY_CHKLST_VERSION = "lkme_chklst_version";
    private static final String KEY_CHKLST_INTERVAL = "lkme_chklst_interval";
    private static final String KEY_CHKLST_TIME = "lkme_chklst_time";

    /**
     * Two retries after the first attempt, one second apart.
     */
    private static final int DEFAULT_RETRY_COUNT = 2;
    private static final int DEFAULT_RETRY_INTERVAL = 1000;

    private static PrefHelper prefHelper;
    private final Context context;
    private final SharedPreferences prefs;

    private PrefHelper(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(SHARED_PREF_FILE, Context.MODE_PRIVATE);
    }

    /**
     * One instance per application context.
     */
    public static synchronized PrefHelper getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // The application context is compared by identity, and a different one replaces the shared
        // instance.
        if (prefHelper == null || prefHelper.context != appContext) {
            prefHelper = new PrefHelper(appContext);
        }
        return prefHelper;
    }

    /**
     * Logs only in debug mode.
     */
    public static void Debug(String tag, String message) {
        // Nothing is logged before the first getInstance call, because prefHelper is still null
        // then.
        if (prefHelper != null && prefHelper.isDebug() && message != null) {
            Log.i(tag, message);
        }
    }

    /**
     * The SDK's internal traces, under LinkedME.TAG, also only in debug mode.
     */
    public static void DebugInner(String message) {
        Debug(LinkedME.TAG, message);
    }

    public boolean isDebug() {
        return prefs.getBoolean(KEY_DEBUG, false);
    }

    /**
     * The app turns on debug mode: the SDK's logs, and requests sent as test requests.
     */
    public void setDebug(boolean debug) {
        prefs.edit().putBoolean(KEY_DEBUG, debug).apply();
    }

    /**
     * Debug mode as the app set it from outside; NetworkRequester marks requests as tests with it.
     */
    public boolean getExternDebug() {
        // Reads the same flag as isDebug.
        return isDebug();
    }

    public String getLinkedMeKey() {
        return prefs.getString(KEY_LINKEDME_KEY, NO_STRING_VALUE);
    }

    public void setLinkedMeKey(String key) {
        prefs.edit().putString(KEY_LINKEDME_KEY, key).apply();
    }

    /**
     * The ad API's base URL, without a trailing "/"; paths are ApiPaths.sdkPath + endpoint.
     */
    public String getApiBaseUrl() {
        return prefs.getString(KEY_API_BASE_URL, DEFAULT_API_BASE_URL);
    }

    public void setApiBaseUrl(String url) {
        prefs.edit().putString(KEY_API_BASE_URL, url).apply();
    }

    public int getRetryCount() {
        return DEFAULT_RETRY_COUNT;
    }

    public int getRetryInterval() {
        return DEFAULT_RETRY_INTERVAL;
    }

    /**
     * Whether type-2 ads, shown in a web view, may be chosen; off until the app turns it on.
     */
    public boolean isTypeTwoAdEnabled() {
        return prefs.getBoolean(KEY_TYPE_TWO_AD_ENABLED, false);
    }

    public void setTypeTwoAdEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_TYPE_TWO_AD_ENABLED, enabled).apply();
    }

    /**
     * The apps that LMDownloadService downloaded, each a map of ApiPaths.AdField keys to strings.
     */
    public ArrayList<ArrayMap<String, String>> getDownloadAppInfo() {
        ArrayList<ArrayMap<String, String>> list = new ArrayList<>();
        try {
            // The list is stored as one JSON array string; a missing value reads as an empty
            // array.
            JSONArray array = new JSONArray(prefs.getString(KEY_DOWNLOAD_APP_INFO, "[]"));
            for (int i = 0; i < array.length(); i++) {
                ArrayMap<String, String> info = new ArrayMap<>();
                info.putAll(JsonUtils.toMap(array.getJSONObject(i)));
                list.add(info);
            }
        } catch (JSONException e) {
            DebugInner("下载应用信息解析失败：" + e.getMessage());
        }
        return list;
    }

    /**
     * The method is synchronized because it reads, extends and writes the whole array back. Two
     * concurrent adds would otherwise each write back an array that lacks the other's entry.
     */
    public synchronized void addDownloadAppInfo(Map<String, String> info) {
        try {
            JSONArray array = new JSONArray(prefs.getString(KEY_DOWNLOAD_APP_INFO, "[]"));
            array.put(new JSONObject(info));
            prefs.edit().putString(KEY_DOWNLOAD_APP_INFO, array.toString()).apply();
        } catch (JSONException e) {
            DebugInner("下载应用信息保存失败：" + e.getMessage());
        }
    }

    public String getCheckListVersion() {
        return prefs.getString(KEY_CHKLST_VERSION, "");
    }

    /**
     * Seconds to wait before the check list is fetched again.
     */
    public long getCheckListInterval() {
        return prefs.getLong(KEY_CHKLST_INTERVAL, 0);
    }

    /**
     * When the check list was last reported, in milliseconds.
     */
    public long getCheckListTime() {
        return prefs.getLong(KEY_CHKLST_TIME, 0);
    }

    /**
     * All three values go through one editor, so they are saved together.
     */
    public void setCheckList(String version, long interval, long time) {
        prefs.edit().putString(KEY_CHKLST_VERSION, version).putLong(KEY_CHKLST_INTERVAL, interval)
                .putLong(KEY_CHKLST_TIME, time).apply();
    }
}
