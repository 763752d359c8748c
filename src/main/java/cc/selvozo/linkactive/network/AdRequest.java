/*
 * Runs one ad API call. The constructor builds the URL from the saved base URL, ApiPaths.sdkPath
 * and the endpoint. run, on a worker thread, merges the pending instrumentation values into the
 * parameters, posts them and hands the result to the main thread. onResult then calls the listener
 * exactly once, with either a BidResponse or an LMError, never both. LinkedME.init must have run
 * first, since run reads the shared instance without a null check.
 */
package cc.selvozo.linkactive.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cc.selvozo.linkactive.LinkedME;
import cc.selvozo.linkactive.callback.GetAdListener;
import cc.selvozo.linkactive.data.BidResponse;
import cc.selvozo.linkactive.network.http.NetworkRequester;
import cc.selvozo.linkactive.network.http.RequestParams;
import cc.selvozo.linkactive.network.http.RequestResult;
import cc.selvozo.linkactive.network.http.ServerResponse;
import cc.selvozo.linkactive.referral.LMError;
import cc.selvozo.linkactive.referral.PrefHelper;
import cc.selvozo.linkactive.utils.ApiPaths;
import cc.selvozo.linkactive.utils.SystemObserver;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An ad API request: posted through NetworkRequester off the main thread (LinkedME.executeRequest
 * runs it), its bids handed to the listener on the main thread.
 */
public class AdRequest implements Runnable {
    /**
     * The server answered 200, but with no body that parses as a bid response.
     */
    public static final int ERR_INVALID_RESPONSE = -1113;

    private final RequestParams requestParams;
    private final GetAdListener listener;
    private final SystemObserver systemObserver;
    private final Context context;

    public AdRequest(String endpoint, JSONObject params, GetAdListener listener, SystemObserver systemObserver,
                     Context context) {
        // The base URL is read when the request is built, so a later setApiBaseUrl does not change
        // a request already created.
        String url = PrefHelper.getInstance(context).getApiBaseUrl() + ApiPaths.sdkPath + endpoint;
        this.requestParams = new RequestParams(url, endpoint, params);
        this.listener = listener;
        this.systemObserver = systemObserver;
        this.context = context;
    }

    @Override
    public void run() {
        final RequestResult result = new RequestResult();
        result.setParams(requestParams);
        // When offline, no request is sent and the instrumentation values are not taken, so they
        // stay for the next request.
        if (!systemObserver.isNetworkConnected()) {
            result.setResponse(new ServerResponse(requestParams.getTag(), NetworkRequester.ERR_NO_CONNECTION));
        } else {
            JSONObject params = requestParams.getParams();
            try {
                // The values are put into the caller's JSONObject itself, and a key already in the
                // params is overwritten by the instrumentation value.
                for (Map.Entry<String, String> entry : LinkedME.getLinkActiveInstance().takeInstrumentationData().entrySet()) {
                    params.put(entry.getKey(), entry.getValue());
                }
            } catch (JSONException e) {
                PrefHelper.DebugInner(e.getMessage());
            }
            result.setResponse(new NetworkRequester(context).post(params, requestParams.getUrl(),
                    requestParams.getTag(), 0));
        }
        // The listener always runs on the main thread, whichever branch filled the result.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onResult(result);
            }
        });
    }

    private void onResult(RequestResult result) {
        ServerResponse response = result.getResponse();
        PrefHelper.Debug(LinkedME.TAG, result.getParams().getTag() + " 返回状态：" + response.getStatusCode());
        // Any non-200 code, including NetworkRequester's own error codes, becomes the LMError code
        // unchanged.
        if (response.getStatusCode() != 200) {
            listener.onResponse(null, new LMError("广告请求失败", response.getStatusCode()));
            return;
        }
        BidResponse bidResponse = null;
        if (response.getObject() != null) {
            // A parse error thrown by fromJson is caught, so a malformed body ends as
            // ERR_INVALID_RESPONSE instead of crashing on the main thread.
            try {
                bidResponse = BidResponse.fromJson(response.getObject());
            } catch (RuntimeException e) {
                PrefHelper.DebugInner("广告数据解析失败：" + e);
            }
        }
        // Reached for a null body, a parse failure or fromJson returning null.
        if (bidResponse == null) {
            listener.onResponse(null, new LMError("广告数据无法解析", ERR_INVALID_RESPONSE));
        } else {
            listener.onResponse(bidResponse, null);
        }
    }
}
