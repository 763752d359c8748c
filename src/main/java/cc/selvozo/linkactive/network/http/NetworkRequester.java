/*
 * Sends blocking HTTP GET and POST requests and turns each reply, or each failure, into a
 * ServerResponse that carries a status code and, when one arrives, a parsed JSON body or a raw
 * byte body. Before sending, the private add* helpers fill a copy of the caller's params with SDK,
 * device, app and key fields, chosen by which endpoint the url contains. A status of 500 or more,
 * or a socket timeout, makes the method sleep for the PrefHelper retry interval and call itself
 * again with a higher retryNumber, until the PrefHelper retry count is reached. Every request
 * overwrites the shared roundTripTime field and reports it as instrumentation data, and binary
 * reads borrow buffers from the shared bufferPool.
 */
package cc.selvozo.linkactive.network.http;

import android.content.Context;
import android.os.Build;
import android.os.NetworkOnMainThreadException;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import cc.selvozo.linkactive.LinkedME;
import cc.selvozo.linkactive.data.LMGeo;
import cc.selvozo.linkactive.referral.PrefHelper;
import cc.selvozo.linkactive.utils.ApiPaths;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkRequester {
	public static final String LINKEDME_KEY = "linkedme_key";
	/**
	 * Pool of byte buffers used when reading binary responses.
	 */
	protected final BufferPool bufferPool;

	/**
	 * Hold the prefHelper instance to all derived classes.
	 */
	protected PrefHelper prefHelper;

	/**
	 * <p>
	 * Milliseconds measured while setting up the last request, reported as instrumentation data.
	 * </p>
	 */
	private int roundTripTime = 0;

	/**
	 * <p>
	 * Error code, used when there is no network connection to the internet.
	 * </p>
	 */
	public static final int ERR_NO_CONNECTION = -1009;

	/**
	 * Returned when adding SDK, device, app or key fields to the params fails, including when
	 * addAppParams finds no key set, so no network call is made.
	 */
	public static final int ERR_PREPARE_FAILED = -1234;

	/**
	 * Current version of the sdk
	 */
	public static final String SDK_VERSION = "1.1.8";

	/**
	 * Static, so every instance builds its BufferPool with the same size; readConnectionBytes then
	 * asks the pool for 1024-byte buffers.
	 */
	private static int bufferSize = 4096;

	/**
	 * 实例化一个NetworkRequester。
	 * 
	 * @param context
	 *            An instance of {@link Context} used to access the shared preferences.
	 */
	public NetworkRequester(Context context) {
		// Shared preferences supply the key, the debug flag, the retry count and the retry
		// interval that the request methods read on each call.
		prefHelper = PrefHelper.getInstance(context);
		bufferPool = new BufferPool(bufferSize);
	}

	/**
	 * 读取服务器返回
	 * 
	 * @param inStream
	 *            InputStream from which to read the server response.
	 * @return ServerResponse object containing the JSON object posted back from server.
	 */
	private ServerResponse readResponseStream(InputStream inStream, final int responseCode, final String url,
											  boolean log) {
		// The response keeps the url and status code even when the stream is null or empty, or
		// when its text parses as neither a JSON object nor a JSON array; in those cases it simply
		// has no JSON body.
		ServerResponse response = new ServerResponse(url, responseCode);
		BufferedReader reader = null;
		try {
			if (inStream != null) {
				reader = new BufferedReader(new InputStreamReader(inStream));
				// Only the first line is read, so the server's JSON has to arrive on a single line
				// to be parsed in full.
				String returnStr = reader.readLine();
				if (log) {
					PrefHelper.Debug(LinkedME.TAG, "returned" + returnStr);
				}
				if (returnStr != null) {
					try {
						// The text is tried as a JSON object first and only then as a JSON array,
						// so a reply such as [1,2] ends up in the array slot.
						response.setJsonObject(new JSONObject(returnStr));
					} catch (JSONException je) {
						try {
							response.setJsonArray(new JSONArray(returnStr));
						} catch (JSONException ex) {
							if (log) {
								PrefHelper.Debug(getClass().getSimpleName(), "JSON exception: " + ex.getMessage());
							}
						}
					}
				}
			}
		} catch (IOException ex) {
			if (log) {
				PrefHelper.Debug(getClass().getSimpleName(), "IO exception: " + ex.getMessage());
			}
		} finally {
			// Errors while closing are only logged, and the response built above is still
			// returned.
			try {
				if (inStream != null) {
					inStream.close();
				}
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				if (log) {
					PrefHelper.Debug(getClass().getSimpleName(), "IO exception: " + e.getMessage());
				}
			}
		}
		return response;
	}

	private ServerResponse readImageResponse(HttpURLConnection connection, final int responseCode, final String url,
											 boolean log) {
		try {
			// The whole body is read into memory; on an IO error the result falls back to a
			// response with the status code and no body.
			return new ServerResponse(url, responseCode, readConnectionBytes(connection));
		} catch (IOException ex) {
			if (log) {
				PrefHelper.Debug(getClass().getSimpleName(), "IO exception: " + ex.getMessage());
			}
		}
		return new ServerResponse(url, responseCode);
	}

	private byte[] readConnectionBytes(HttpURLConnection connection) throws IOException {
		InputStream inputStream = null;
		byte[] buffer = null;
		// The Content-Length header is passed as the size hint; HttpURLConnection gives -1 when
		// that header is absent.
		PooledByteStream dataStream = new PooledByteStream(this.bufferPool, connection.getContentLength());
		try {
			inputStream = connection.getInputStream();
			if (inputStream == null) {
				throw new IOException();
			}
			// The borrowed buffer goes back to the pool in the finally block, whether the read
			// loop finishes or throws.
			buffer = this.bufferPool.getBuf(1024);
			// The loop copies chunks until read returns -1 at the end of the stream, writing only
			// the bytes actually read each time.
			for (int read = inputStream.read(buffer); read != -1; read = inputStream.read(buffer)) {
				dataStream.write(buffer, 0, read);
			}
			return dataStream.toByteArray();
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
			this.bufferPool.returnBuf(buffer);
			dataStream.close();
		}
	}

	/**
	 * Performs a Get Method
	 *
	 * @param url
	 *            A {@link String} containing the url to be hit.
	 * @param params
	 *            A JSON object identifying the parameters to be set for this get method.
	 * @param tag
	 *            A {@link String} used to identify this URL in the timing variables.
	 * @param timeout
	 *            An int as the timeout value for the get to complete.
	 * @return An instance of {@link ServerResponse} containing the response from the server.
	 */
	public ServerResponse get(final String url, final JSONObject params, final String tag, final int timeout) {
		// Public entry point for GET: it starts at retry number 0 with logging turned on.
		return this.executeGet(url, params, tag, timeout, 0, true);
	}

	/**
	 * Marks the request as coming from the SDK and adds the version string, which reads
	 * "android1.1.8" for the current constant. The test flag is kept when the caller already set
	 * it to a nonzero value; otherwise it becomes 1 when extern debug is on and 0 when it is off.
	 */
	private boolean addSdkParams(JSONObject post, int retryNumber) {
		try {
			post.put(ApiPaths.DeviceParam.LKME_IS_SDK.getValue(), 1);
			post.put(ApiPaths.DeviceParam.LKME_SDK_VERSION.getValue(), "android" + SDK_VERSION);
			int lkme_test = post.optInt(ApiPaths.DeviceParam.LKME_TEST.getValue(), 0);
			if (lkme_test == 0) {
				post.put(ApiPaths.DeviceParam.LKME_TEST.getValue(), prefHelper.getExternDebug() ? 1 : 0);
			}
		} catch (JSONException e) {
			return false;
		}
		return true;
	}

	private boolean addDeviceParams(JSONObject post, int retryNumber) {
		try {
			// putOpt leaves out a field whose value is null, so a device that cannot report its
			// IMEI, Android id or OS name simply lacks that key.
			JSONObject deviceInfo = new JSONObject();
			deviceInfo.putOpt(ApiPaths.DeviceParam.LKME_IMEI.getValue(), LinkedME.getLinkActiveInstance().getSystemObserver()
					.getImei());
			deviceInfo.putOpt(ApiPaths.DeviceParam.LKME_ANDROID_ID.getValue(), LinkedME.getLinkActiveInstance()
					.getSystemObserver().getAndroidId());
			deviceInfo.putOpt(ApiPaths.DeviceParam.LKME_OS.getValue(), LinkedME.getLinkActiveInstance().getSystemObserver()
					.getOsName());
			deviceInfo.put(ApiPaths.DeviceParam.LKME_OS_VERSION.getValue(), LinkedME.getLinkActiveInstance()
					.getSystemObserver().getOsVersion());
			deviceInfo.put(ApiPaths.DeviceParam.LKME_OS_VERSION_INT.getValue(), LinkedME.getLinkActiveInstance()
					.getSystemObserver().getOsVersionInt());
			deviceInfo.put(ApiPaths.DeviceParam.LKME_MAC.getValue(), LinkedME.getLinkActiveInstance().getSystemObserver()
					.getMacAddress());
			deviceInfo.putOpt(ApiPaths.DeviceParam.LKME_SCRWIDTH.getValue(), LinkedME.getLinkActiveInstance()
					.getSystemObserver().getDisplayMetrics().widthPixels);
			deviceInfo.putOpt(ApiPaths.DeviceParam.LKME_SCRHEIGHT.getValue(), LinkedME.getLinkActiveInstance()
					.getSystemObserver().getDisplayMetrics().heightPixels);
			deviceInfo.putOpt(ApiPaths.DeviceParam.LKME_PPI.getValue(), LinkedME.getLinkActiveInstance().getSystemObserver()
					.getDisplayMetrics().densityDpi);
			deviceInfo.put(ApiPaths.DeviceParam.LKME_MAKE.getValue(), LinkedME.getLinkActiveInstance().getSystemObserver()
					.getDeviceMake());
			deviceInfo.put(ApiPaths.DeviceParam.LKME_MODEL.getValue(), LinkedME.getLinkActiveInstance().getSystemObserver()
					.getDeviceModel());
			deviceInfo.put(ApiPaths.DeviceParam.LKME_IP.getValue(), LinkedME.getLinkActiveInstance().getSystemObserver()
					.getIpAddress());
			deviceInfo.put(ApiPaths.DeviceParam.LKME_CARRIER.getValue(), LinkedME.getLinkActiveInstance().getSystemObserver()
					.getCarrier());
			deviceInfo.put(ApiPaths.DeviceParam.LKME_CONNECTIONTYPE.getValue(), LinkedME.getLinkActiveInstance().getSystemObserver()
					.getConnectionType(LinkedME.getLinkActiveInstance().getSystemObserver().isNetworkConnected()));
			// When a caller has placed an LMGeo under the geo key, it is turned into a nested
			// lat/lon object, removed from the top level and placed inside the device object. The
			// value stored under that key has to be an LMGeo for the cast to work.
			if (post.opt(ApiPaths.DeviceParam.LKME_GEO.getValue()) != null) {
				LMGeo lmGeo = (LMGeo) post.opt(ApiPaths.DeviceParam.LKME_GEO.getValue());
				JSONObject deviceGeo = new JSONObject();
				deviceGeo.putOpt(ApiPaths.DeviceParam.LKME_LAT.getValue(), lmGeo.getLat());
				deviceGeo.putOpt(ApiPaths.DeviceParam.LKME_LON.getValue(), lmGeo.getLon());
				post.remove(ApiPaths.DeviceParam.LKME_GEO.getValue());
				deviceInfo.put(ApiPaths.DeviceParam.LKME_GEO.getValue(), deviceGeo);

			}

			// All device fields travel as one nested object under the device field rather than at
			// the top level.
			post.put(ApiPaths.AdField.DEVICE.getValue(), deviceInfo);
		} catch (JSONException e) {
			return false;
		}
		return true;
	}

	private boolean addAppParams(JSONObject post, int retryNumber) {
		try {
			JSONObject appInfo = new JSONObject();
			// The ad position id moves from the top level into the app object, and it becomes an
			// empty string when the caller did not give one.
			appInfo.putOpt(ApiPaths.AdField.AD_POSITION_ID.getValue(),
					post.optString(ApiPaths.AdField.AD_POSITION_ID.getValue(), ""));
			post.remove(ApiPaths.AdField.AD_POSITION_ID.getValue());
			appInfo.putOpt(ApiPaths.DeviceParam.LKME_APP_VERSION.getValue(), LinkedME.getLinkActiveInstance()
					.getSystemObserver().getAppVersionName());
			appInfo.putOpt(ApiPaths.DeviceParam.LKME_APP_NAME.getValue(), LinkedME.getLinkActiveInstance()
					.getSystemObserver().getAppName());
			appInfo.putOpt(ApiPaths.AdField.WECHAT_VER.getValue(), LinkedME.getLinkActiveInstance().getSystemObserver().getWechatVersion());
			// NO_STRING_VALUE marks an unset key. The request is refused rather than sent without
			// one.
			if (TextUtils.equals(prefHelper.getLinkedMeKey(), PrefHelper.NO_STRING_VALUE)) {
				return false;
			}
			appInfo.put(LINKEDME_KEY, prefHelper.getLinkedMeKey());
			post.put(ApiPaths.AdField.APP.getValue(), appInfo);
		} catch (JSONException e) {
			return false;
		}
		return true;
	}

	/**
	 * Used for the check-list and check-result endpoints. Unlike addAppParams, a missing key does
	 * not fail here; the key field is just left out, while the SDK version is always added.
	 */
	private boolean addKeyParams(JSONObject post) {
		try {
			if (!TextUtils.equals(prefHelper.getLinkedMeKey(), PrefHelper.NO_STRING_VALUE)) {
				post.put(LINKEDME_KEY, prefHelper.getLinkedMeKey());
			}
			post.put(ApiPaths.DeviceParam.LKME_SDK_VERSION.getValue(), "android" + SDK_VERSION);
		} catch (JSONException e) {
			return false;
		}
		return true;
	}

	/**
	 * Used whenever a caller passes a timeout of zero or less, and applied to both the connect
	 * timeout and the read timeout.
	 */
	private static final int DEFAULT_TIMEOUT_MS = 5000;

    /**
     * The add* helpers change a copy of params, so the caller's object is left as it was. Retries
     * call this again with the same url and params, and the added fields are built anew.
     */
    private ServerResponse executeGet(final String url, final JSONObject params, final String tag, int timeout,
                                      int retryNumber, boolean log) {
        HttpURLConnection connection = null;
        // This default is what the caller gets if no later branch replaces the response.
        ServerResponse response = new ServerResponse(tag, ERR_NO_CONNECTION);
        JSONObject postParams = new JSONObject();
        if (timeout <= 0) {
            timeout = DEFAULT_TIMEOUT_MS;
        }
        String finalUrl = url;
        // The condition reduces to this: the url must not contain "lm_type=image", and it must
        // contain either the open API v2 path or the check-list endpoint. Any other url is
        // requested exactly as given, and params are not added to it.
        if (!(url.contains("lm_type=image") || (!url.contains(ApiPaths.openApiV2Path) && !url
                .contains(ApiPaths.AdApiEndpoint.AdChkLst.getValue())))) {
            JSONObject getParams = new JSONObject();
            // Copying first means the add* helpers below change only getParams, so the caller's
            // params can be reused unchanged on a retry.
            for (Iterator i = params.keys(); i.hasNext(); ) {
                String key = (String) i.next();
                try {
                    getParams.put(key, params.get(key));
                } catch (JSONException e) {
                }
            }
            if (url.contains(ApiPaths.AdApiEndpoint.AdGetAd.getValue())) {
                // An ad request with a missing or empty IMEI in params stops here with code -118,
                // before any other fields are added or any network call is made.
                if (TextUtils.isEmpty(getParams.optString(ApiPaths.DeviceParam.LKME_IMEI.getValue(), ""))) {
                    return new ServerResponse(tag, -118);
                }

                // The checks short-circuit in order, SDK then device then app, so the first one
                // that fails stops the rest and the request becomes ERR_PREPARE_FAILED.
                if (!addSdkParams(getParams, retryNumber) || !addDeviceParams(getParams, retryNumber)
                        || !addAppParams(getParams, retryNumber)) {
                    return new ServerResponse(tag, ERR_PREPARE_FAILED);
                }
            } else if (url.contains(ApiPaths.AdApiEndpoint.AdChkLst.getValue())) {
                if (!addKeyParams(getParams)) {
                    return new ServerResponse(tag, ERR_PREPARE_FAILED);
                }
            } else if (!addSdkParams(getParams, retryNumber)) {
                return new ServerResponse(tag, ERR_PREPARE_FAILED);
            }
            if (params != null) {
                Iterator i = getParams.keys();
                while (i.hasNext()) {
                    String key = (String) i.next();
                    try {
                        // getString turns every value into text, so nested objects such as the
                        // device and app objects go into the query as their JSON text.
                        postParams.put(key, getParams.getString(key));
                    } catch (JSONException e) {
                    }
                }
            }
            // If buildQueryUrl returns null, new URL fails below, the general Exception handler
            // catches it and the result is code 500.
            finalUrl = buildQueryUrl(finalUrl, postParams);
        }
        try {
            if (log) {
                PrefHelper.Debug(LinkedME.TAG, "getting " + finalUrl);
            }
            // The time measured covers URL parsing, the TLS setup and openConnection with its
            // timeouts, but not the wait for the server, which starts at getResponseCode.
            roundTripTime = 0;
            long reqStartTime = System.currentTimeMillis();
            URL urlObj = new URL(finalUrl);
            // Below KitKat (API 19), the default HTTPS socket factory is swapped for a
            // TlsSocketFactory built on a TLSv1 context. setDefaultSSLSocketFactory is static, so
            // the change also applies to other HttpsURLConnections in the process.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                SSLContext sc = SSLContext.getInstance("TLSv1");
                sc.init(null, null, null);
                HttpsURLConnection.setDefaultSSLSocketFactory(new TlsSocketFactory(sc.getSocketFactory()));
            }
            connection = (HttpURLConnection) urlObj.openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setDoInput(true);

            roundTripTime = (int) (System.currentTimeMillis() - reqStartTime);
            if (LinkedME.getLinkActiveInstance() != null) {
                // The instrumentation key is the tag, a dash and the round-trip name, so each tag
                // keeps only its latest timing.
                LinkedME.getLinkActiveInstance().addExtraInstrumentationData(tag + "-"
                        + ApiPaths.DeviceParam.Last_Round_Trip_Time.getValue(), String.valueOf(roundTripTime));
            }

            // This call sends the request and waits for the status line, so connection and read
            // timeouts surface here as exceptions.
            final int responseCode = connection.getResponseCode();
            // Retries happen by recursion with the original url and params. For example, with a
            // retry count of 2, a server that keeps answering 503 gets three attempts, and the
            // last 503 is then read as a normal response. Each attempt's connection is
            // disconnected only after the nested call returns.
            if (responseCode >= 500 && retryNumber < prefHelper.getRetryCount()) {
                try {
                    Thread.sleep(prefHelper.getRetryInterval());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                retryNumber++;
                PrefHelper.DebugInner("Get请求发生Internet异常，正在尝试第" + retryNumber + "次请求。");
                return executeGet(url, params, tag, timeout, retryNumber, log);
            } else {
                try {
                    // Image handling is chosen by the tag, not the url, and the tag is stored as
                    // the response's url. A non-200 status with no error stream is read from the
                    // normal input stream.
                    if (responseCode == 200 || connection.getErrorStream() == null) {
                        if (tag.contains("lm_type=image")) {
                            response = readImageResponse(connection, connection.getResponseCode(), tag, log);
                        } else {
                            response = readResponseStream(connection.getInputStream(), connection.getResponseCode(),
                                    tag, log);
                        }
                    } else if (null != connection) {
                        response = readResponseStream(connection.getErrorStream(), connection.getResponseCode(), tag,
                                log);
                    }
                } catch (FileNotFoundException e) {
                    if (log) {
                        PrefHelper.Debug(LinkedME.TAG, "A resource conflict occurred with this request " + tag);
                    }
                    response = readResponseStream(null, connection.getResponseCode(), tag, log);
                }
            }
        } catch (SocketException ex) {
            // Connection failures and unknown hosts both map to ERR_NO_CONNECTION, a timeout that
            // has used up its retries maps to -111, and every other failure maps to 500.
            response = new ServerResponse(tag, ERR_NO_CONNECTION);
            if (log) {
                PrefHelper.Debug(getClass().getSimpleName(), "Http connect exception: " + ex.getMessage());
            }
        } catch (SocketTimeoutException sex) {
            // Timeouts use the same retryNumber counter as 5xx replies, so a mix of the two still
            // stops at the retry count.
            if (retryNumber < prefHelper.getRetryCount()) {
                try {
                    Thread.sleep(prefHelper.getRetryInterval());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                retryNumber++;
                PrefHelper.DebugInner("Get请求发生SocketTimeoutException异常，正在尝试第" + retryNumber + "次请求。");
                return executeGet(url, params, tag, timeout, retryNumber, log);
            }
            response = new ServerResponse(tag, -111);
        } catch (UnknownHostException e) {
            response = new ServerResponse(tag, ERR_NO_CONNECTION);
            if (log) {
                PrefHelper.Debug(getClass().getSimpleName(), "Http connect exception: " + e.getMessage());
            }
        } catch (IOException ex) {
            response = new ServerResponse(tag, 500);
            if (log) {
                PrefHelper.Debug(getClass().getSimpleName(), "IO exception: " + ex.getMessage());
            }
        } catch (NoSuchAlgorithmException e) {
            response = new ServerResponse(tag, 500);
            if (log) {
                PrefHelper.Debug(getClass().getSimpleName(), "IO exception: " + e.getMessage());
            }
        } catch (KeyManagementException e) {
            response = new ServerResponse(tag, 500);
            if (log) {
                PrefHelper.Debug(getClass().getSimpleName(), "IO exception: " + e.getMessage());
            }
        } catch (Exception ex) {
            response = new ServerResponse(tag, 500);
            if (log) {
                PrefHelper.Debug(getClass().getSimpleName(), "IO exception: " + ex.getMessage());
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return response;
    }

	/**
	 * <p>
	 * Performs a Post Method
	 * </p>
	 * 
	 * @param params
	 *            A JSON object identifying the parameters to be set for this post method.
	 * @param url
	 *            A {@link String} containing the url to be hit.
	 * @param tag
	 *            A {@link String} defining the destination for this post method. Used for debug logging and timing.
	 * @param timeout
	 *            An int as the timeout value for the post to complete.
	 * @return An instance of {@link ServerResponse} containing the response from the server.
	 */
	public ServerResponse post(final JSONObject params, final String url, final String tag, final int timeout) {
		// Public POST entry point: it starts at retry number 0 with logging turned on, while
		// postWithLogging lets the caller choose logging.
		return this.executePost(params, url, tag, timeout, 0, true);
	}

	public ServerResponse postWithLogging(final JSONObject params, final String url, final String tag,
			final int timeout, boolean log) {
		return this.executePost(params, url, tag, timeout, 0, log);
	}

	/**
	 * 执行post行为
	 * 
	 * @param params
	 *            请求参数
	 * @param url
	 *            请求url
	 * @param tag
	 *            网络请求标记
	 * @param timeout
	 *            超时时间
	 * @param retryNumber
	 *            重试次数
	 * @param log
	 *            是否打印log
	 * @return server reponse
	 */
private ServerResponse executePost(final JSONObject params, final String url, final String tag,
		final int timeout, int retryNumber, boolean log) {
	HttpURLConnection connection = null;
	ServerResponse response = new ServerResponse(tag, ERR_NO_CONNECTION);
	int finalTimeout = timeout;
	if (finalTimeout <= 0) {
		finalTimeout = DEFAULT_TIMEOUT_MS;
	}

	OutputStreamWriter postWriter;

	JSONObject postParams = new JSONObject();
	try {
		// The copy keeps the caller's params untouched, so a retry adds the SDK, device and app
		// fields to a clean copy once more.
		Iterator i = params.keys();
		while (i.hasNext()) {
			String key = (String) i.next();
			try {
				postParams.put(key, params.get(key));
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		}
		// Check-result requests get only the key and SDK version; every other POST must get all
		// three field groups, or it ends as ERR_PREPARE_FAILED.
		if (url.contains(ApiPaths.AdApiEndpoint.AdChkRslt.getValue())) {
			if (!addKeyParams(postParams)) {
				return new ServerResponse(tag, ERR_PREPARE_FAILED);
			}
		} else {
			if (!addSdkParams(postParams, retryNumber) || !addDeviceParams(postParams, retryNumber)
					|| !addAppParams(postParams, retryNumber)) {
				return new ServerResponse(tag, ERR_PREPARE_FAILED);
			}
		}

		if (log) {
			PrefHelper.Debug(LinkedME.TAG, "posting to " + url);
		}
		if (log) {
			// toString(4) pretty-prints the body for the log only; the body that is sent uses
			// compact toString.
			PrefHelper.Debug(LinkedME.TAG, "Post value = " + postParams.toString(4));
		}
		URL urlObj = new URL(url);
		// Same process-wide TLSv1 socket factory swap as in executeGet, for devices below KitKat.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			SSLContext sc = SSLContext.getInstance("TLSv1");
			sc.init(null, null, null);
			HttpsURLConnection.setDefaultSSLSocketFactory(new TlsSocketFactory(sc.getSocketFactory()));
		}
		connection = (HttpURLConnection) urlObj.openConnection();
		connection.setConnectTimeout(finalTimeout);
		connection.setReadTimeout(finalTimeout);
		connection.setDoInput(true);
		// The body is sent as JSON, and a JSON reply is asked for through the Accept header.
		connection.setDoOutput(true);
		connection.setRequestProperty("Accept", "application/json");
		connection.setRequestProperty("Content-type", "application/json");
		connection.setRequestMethod("POST");
		roundTripTime = 0;
		// getOutputStream opens the connection, so here roundTripTime includes connecting, unlike
		// the GET timing.
		long reqStartTime = System.currentTimeMillis();
		postWriter = new OutputStreamWriter(connection.getOutputStream());
		roundTripTime = (int) (System.currentTimeMillis() - reqStartTime);
		if (LinkedME.getLinkActiveInstance() != null) {
			LinkedME.getLinkActiveInstance().addExtraInstrumentationData(
					tag + "-" + ApiPaths.DeviceParam.Last_Round_Trip_Time.getValue(), String.valueOf(roundTripTime));
		}
		postWriter.write(postParams.toString());
		postWriter.flush();

		final int responseCode = connection.getResponseCode();
		// Retries send the caller's params again, with finalTimeout; the added fields are built anew.
		if (responseCode >= 500 && retryNumber < prefHelper.getRetryCount()) {
			try {
				Thread.sleep(prefHelper.getRetryInterval());
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			retryNumber++;
			PrefHelper.DebugInner("Post请求发生Internet异常，正在尝试第" + retryNumber + "次请求。");
			return executePost(params, url, tag, finalTimeout, retryNumber, log);
		} else {
			try {
				// Reading follows executeGet, except that POST has no image branch: every body is
				// parsed as JSON text.
				if (responseCode == 200 || connection.getErrorStream() == null) {
					response = readResponseStream(connection.getInputStream(), connection.getResponseCode(), tag,
							log);
				} else if (null != connection) {
					response = readResponseStream(connection.getErrorStream(), connection.getResponseCode(), tag,
							log);
				}
			} catch (FileNotFoundException e) {
				// A FileNotFoundException from getInputStream means an error status such as 404;
				// the response keeps that code and has no body.
				if (log) {
					PrefHelper.Debug(LinkedME.TAG, "A resource conflict occurred with this request " + tag);
				}
				response = readResponseStream(null, connection.getResponseCode(), tag, log);
			}
		}
	} catch (SocketException ex) {
		response = new ServerResponse(tag, ERR_NO_CONNECTION);
		if (log) {
			PrefHelper.Debug(getClass().getSimpleName(), "Http connect exception: " + ex.getMessage());
		}
	} catch (UnknownHostException e) {
		response = new ServerResponse(tag, ERR_NO_CONNECTION);
		if (log) {
			PrefHelper.Debug(getClass().getSimpleName(), "Http connect exception: " + e.getMessage());
		}
	} catch (SocketTimeoutException sex) {
		// A timed-out POST is sent again with the same params after the retry interval, until the
		// retry count is reached, and then ends as -111.
		if (retryNumber < prefHelper.getRetryCount()) {
			try {
				Thread.sleep(prefHelper.getRetryInterval());
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			retryNumber++;
			PrefHelper.DebugInner("Post请求发生SocketTimeoutException异常，正在尝试第" + retryNumber + "次请求。");
			return executePost(params, url, tag, finalTimeout, retryNumber, log);
		}
		response = new ServerResponse(tag, -111);
	} catch (Exception ex) {
		// Any other failure becomes code 500. On API 11 and later, a NetworkOnMainThreadException
		// also writes a log line saying these synchronous methods must not run on the main thread.
		response = new ServerResponse(tag, 500);
		if (log) {
			PrefHelper.Debug(getClass().getSimpleName(), "Exception: " + ex.getMessage());
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
				&& ex instanceof NetworkOnMainThreadException) {
			Log.i(LinkedME.TAG,
					"LinkedME Error: Don't call our synchronous methods on the main thread!!!");
		}
	} finally {
		if (connection != null) {
			connection.disconnect();
		}
	}
	return response;
}

	@Nullable
	private String buildQueryUrl(String baseUrl, JSONObject postParams) {
        StringBuilder urlStringBuilder = new StringBuilder();
        urlStringBuilder.append(baseUrl);
        if (postParams != null) {
            JSONArray keys = postParams.names();
            if (keys != null) {
                boolean first = true;
                for (int i = 0, length = keys.length(); i < length; i++) {
                    String key;
                    try {
                        key = keys.getString(i);
                        if (first && !baseUrl.contains("?")) {
                            urlStringBuilder.append("?");
                            first = false;
                        } else {
                            urlStringBuilder.append("&");
                        }
                        String value = postParams.getString(key);
                        urlStringBuilder.append(key).append("=").append(URLEncoder.encode(value,"utf-8"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return null;
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        return null;
                    }
                }
            }
		}
        return urlStringBuilder.toString();
    }
}
