/*
 * Serves as the SDK's single entry point and holds what the rest of the SDK shares: the
 * application context, PrefHelper, SystemObserver, one thread pool and a buffer of instrumentation
 * values. init must run first, because AdRequest and ImageLoader reach the shared instance through
 * getLinkActiveInstance and use it without a null check. Ad requests run on the same pool as the
 * check-list report. Instrumentation values pile up through addExtraInstrumentationData until the
 * next AdRequest empties them with takeInstrumentationData.
 */
package cc.selvozo.linkactive;

import android.content.Context;

import cc.selvozo.linkactive.network.AdRequest;
import cc.selvozo.linkactive.network.http.NetworkRequester;
import cc.selvozo.linkactive.network.http.ServerResponse;
import cc.selvozo.linkactive.referral.PrefHelper;
import cc.selvozo.linkactive.utils.ADUtils;
import cc.selvozo.linkactive.utils.ApiPaths;
import cc.selvozo.linkactive.utils.SystemObserver;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's start. The app calls {@link #init(Context, String)} once with its key; the ad forms
 * then reach the SDK through {@link #getLinkActiveInstance()}.
 */
public class LinkedME {
    public static final String TAG = "LinkedME";

    /**
     * Null until init has run; each init call replaces it with a new instance.
     */
    private static LinkedME linkActiveInstance;

    private final Context applicationContext;
    private final PrefHelper prefHelper;
    private final SystemObserver systemObserver;
    /**
     * A cached pool: each task reuses an idle thread or gets a new one, so a slow ad request never
     * queues behind the check-list report.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * A LinkedHashMap keeps the order in which keys were added. A repeated key replaces its value
     * but keeps its first position.
     */
    private final Map<String, String> instrumentationData = new LinkedHashMap<>();

    private LinkedME(Context context) {
        // The application context is kept rather than the one passed in, so the shared instance
        // never holds an Activity.
        applicationContext = context.getApplicationContext();
        prefHelper = PrefHelper.getInstance(applicationContext);
        systemObserver = new SystemObserver(applicationContext);
    }

    /**
     * Keeps the app's key, and reports the installed apps of the check list once its interval has
     * passed.
     */
    public static synchronized LinkedME init(Context context, String linkedMeKey) {
        final LinkedME instance = new LinkedME(context);
        instance.prefHelper.setLinkedMeKey(linkedMeKey);
        // The report does network I/O, so it goes to the pool rather than running inside init on
        // the caller's thread. It uses the local instance, not the static field.
        instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                instance.reportCheckList();
            }
        });
        // The static field is set after the report is scheduled. Ad forms can only reach the SDK
        // once init has returned.
        linkActiveInstance = instance;
        return instance;
    }

    /**
     * Returns null before init.
     */
    public static LinkedME getLinkActiveInstance() {
        return linkActiveInstance;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public SystemObserver getSystemObserver() {
        return systemObserver;
    }

    /**
     * Runs the request off the main thread; its listener is called on the main thread.
     */
    public void executeRequest(AdRequest request) {
        executor.execute(request);
    }

    /**
     * The next ad request sends these values.
     */
    public void addExtraInstrumentationData(String key, String value) {
        synchronized (instrumentationData) {
            instrumentationData.put(key, value);
        }
    }

    /**
     * Hands the collected values to an ad request and starts collecting anew.
     */
    public Map<String, String> takeInstrumentationData() {
        synchronized (instrumentationData) {
            // Copying and clearing inside one lock means a value added from another thread lands
            // in this batch or the next one, and is never dropped between the two steps.
            Map<String, String> data = new LinkedHashMap<>(instrumentationData);
            instrumentationData.clear();
            return data;
        }
    }

    /**
     * Fetches the check list, checks which of its apps are installed and posts the result. Runs
     * off the main thread.
     */
    void reportCheckList() {
        long now = System.currentTimeMillis();
        // The interval is stored in seconds and the time in milliseconds, hence the factor 1000.
        // Example: last report at 1,000,000 ms with an interval of 3600 s waits until 4,600,000
        // ms. On first use both are 0, so the report always runs.
        if (now < prefHelper.getCheckListTime() + prefHelper.getCheckListInterval() * 1000) {
            PrefHelper.DebugInner("检查列表未到上报时间");
            return;
        }
        String sdkUrl = prefHelper.getApiBaseUrl() + ApiPaths.sdkPath;
        NetworkRequester requester = new NetworkRequester(applicationContext);
        try {
            JSONObject params = new JSONObject();
            // Sends the version saved by the last successful report.
            params.put(ApiPaths.CheckListField.P_CHKLST_VERSION.getValue(), prefHelper.getCheckListVersion());
            ServerResponse response = requester.get(sdkUrl + ApiPaths.AdApiEndpoint.AdChkLst.getValue(), params,
                    ApiPaths.AdApiEndpoint.AdChkLst.getValue(), 0);
            // A missing body and a body without the list field both end in null and are handled by
            // the same failure branch.
            JSONObject checkList = response.getObject() == null ? null
                    : response.getObject().optJSONObject(ApiPaths.CheckListField.P_CHKLST.getValue());
            if (response.getStatusCode() != 200 || checkList == null) {
                PrefHelper.DebugInner("检查列表获取失败：" + response.getStatusCode());
                return;
            }
            String version = checkList.optString(ApiPaths.CheckListField.VERSION.getValue());
            JSONArray list = checkList.optJSONArray(ApiPaths.CheckListField.LIST.getValue());
            JSONArray installed = new JSONArray();
            // A missing list skips the loop, so an empty result array is still posted.
            for (int i = 0; list != null && i < list.length(); i++) {
                if (ADUtils.isAppInstalled(applicationContext, list.optString(i))) {
                    installed.put(list.optString(i));
                }
            }
            JSONObject result = new JSONObject();
            result.put(ApiPaths.CheckListField.P_CHKLST_VERSION.getValue(), version);
            result.put(ApiPaths.CheckListField.P_CHKLST_RESULT.getValue(), installed);
            ServerResponse posted = requester.post(result, sdkUrl + ApiPaths.AdApiEndpoint.AdChkRslt.getValue(),
                    ApiPaths.AdApiEndpoint.AdChkRslt.getValue(), 0);
            // Version, interval and time are saved only after a 200 answer to the post. After any
            // failure the old time stays, and the next init tries again.
            if (posted.getStatusCode() == 200) {
                // A missing interval reads as 0, so the next init reports again.
                prefHelper.setCheckList(version, checkList.optLong(ApiPaths.CheckListField.INTERVAL.getValue()), now);
            }
        } catch (JSONException e) {
            PrefHelper.DebugInner("检查列表上报失败：" + e.getMessage());
        }
    }
}
