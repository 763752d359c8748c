/*
 * Tests how NetworkRequester builds requests, retries them and reports errors. It uses the shared
 * test server and a second local HttpServer, failing, whose answers startFailing configures. Every
 * request to failing is recorded in failingBodies, so the list's size is the attempt count.
 * stopFailing runs after each test so that no server is left running.
 */
package cc.selvozo.linkactive.network.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cc.selvozo.linkactive.AdServerTest;
import cc.selvozo.linkactive.LinkedME;
import cc.selvozo.linkactive.data.LMGeo;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

public class NetworkRequesterTest extends AdServerTest {
    private HttpServer failing;
    private final List<String> failingBodies = new ArrayList<>();

    /**
     * A server that answers the first failures with the status, or after the delay, then 200. It
     * records each POST's body, or each GET's query.
     */
    private String startFailing(final int status, final int failures, final int delayMs) throws IOException {
        // Port 0 lets the system pick a free port, which is read back from getAddress to build the
        // URL.
        failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody(); Scanner scanner = new Scanner(in, "UTF-8")) {
                // The \A delimiter makes the scanner read the whole body as one token; a GET has
                // an empty body and leaves no token, so its raw query is recorded instead.
                failingBodies.add(scanner.useDelimiter("\\A").hasNext() ? scanner.next()
                        : exchange.getRequestURI().getRawQuery());
            }
            // attempt is 1-based and counts every request so far; requests 1 to failures get the
            // delay, if any, and the chosen status, and later ones get 200. For example, with
            // failures 2, attempts 1 and 2 answer 503 and attempt 3 answers 200.
            int attempt = failingBodies.size();
            if (attempt <= failures && delayMs > 0) {
                try {
                    Thread.sleep(delayMs);
                } catch (InterruptedException e) {
                    return;
                }
            }
            byte[] body = "{\"code\":0}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(attempt <= failures ? status : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // A cached pool handles requests on separate threads, so a delayed answer does not hold
        // back the next request.
        failing.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        failing.start();
        return "http://127.0.0.1:" + failing.getAddress().getPort() + "/ad/sdk/get_ad";
    }

    @After
    public void stopFailing() {
        if (failing != null) {
            failing.stop(0);
        }
    }

    @Test
    public void postAddsTheSdkDeviceAndAppFields() throws Exception {
        // ad_position_id is given at top level but must be sent only inside the app object, as the
        // last assertion checks.
        JSONObject params = new JSONObject().put("ad_position_id", "demo").put("ad_code", "11");
        ServerResponse response = new NetworkRequester(app).post(params, server.baseUrl() + "/ad/sdk/record_status",
                "record_status", 0);

        assertEquals(200, response.getStatusCode());
        assertEquals(0, response.getObject().getInt("code"));
        JSONObject sent = received("/ad/sdk/record_status").get(0).body;
        assertEquals("11", sent.getString("ad_code"));
        assertEquals(1, sent.getInt("is_sdk"));
        // sdk_version is the literal "android" followed by the SDK_VERSION constant.
        assertEquals("android" + NetworkRequester.SDK_VERSION, sent.getString("sdk_version"));
        assertEquals(0, sent.getInt("test"));
        assertEquals("Android", sent.getJSONObject("device").getString("os"));
        assertTrue(sent.getJSONObject("device").getInt("w") > 0);
        assertEquals(KEY, sent.getJSONObject("app").getString("linkedme_key"));
        assertEquals("demo", sent.getJSONObject("app").getString("ad_position_id"));
        assertTrue(!sent.has("ad_position_id"));
    }

    @Test
    public void serverErrorsAreRetriedTwiceWithTheSameRequest() throws Exception {
        // Two 503 answers and then 200: the post returns 200 after three attempts, so it retries
        // twice, and every attempt sends the same body.
        String url = startFailing(503, 2, 0);
        JSONObject params = new JSONObject().put("ad_position_id", "demo");
        assertEquals(200, new NetworkRequester(app).post(params, url, "get_ad", 0).getStatusCode());
        assertEquals(3, failingBodies.size());
        for (String body : failingBodies) {
            assertEquals("demo", new JSONObject(body).getJSONObject("app").getString("ad_position_id"));
        }

        failingBodies.clear();
        stopFailing();
        // Three 500 answers use up all attempts, so the GET returns the last 500 after three
        // tries; the path is switched to the openapi one used for GET.
        url = startFailing(500, 3, 0).replace("/ad/sdk/", "/ad/openapi/v2/");
        LMGeo geo = new LMGeo();
        geo.setLat(30);
        params = new JSONObject().put("imei", "1").put("ad_position_id", "demo").put("geo", geo);
        assertEquals(500, new NetworkRequester(app).get(url, params, "get", 0).getStatusCode());
        assertEquals(3, failingBodies.size());
        for (String query : failingBodies) {
            // The query carries app as URL-encoded JSON that starts with the moved ad_position_id,
            // and the LMGeo value is serialised as a nested object.
            assertTrue(query, query.contains("app=" + URLEncoder.encode("{\"ad_position_id\":\"demo\"", "UTF-8")));
            assertTrue(query, query.contains(URLEncoder.encode("\"geo\":{\"lat\":30", "UTF-8")));
        }
    }

    @Test
    public void errorCodes() throws Exception {
        // Each answer is delayed by 1500 ms against a 300 ms timeout, so all three attempts time
        // out and the call returns -111.
        String url = startFailing(200, 3, 1500);
        assertEquals(-111, new NetworkRequester(app).post(new JSONObject(), url, "get_ad", 300).getStatusCode());
        assertEquals(3, failingBodies.size());

        // With the server stopped, the connection is refused and the call returns
        // ERR_NO_CONNECTION.
        failing.stop(0);
        assertEquals(NetworkRequester.ERR_NO_CONNECTION,
                new NetworkRequester(app).post(new JSONObject(), url, "get_ad", 300).getStatusCode());

        // A null key makes request preparation fail before anything is sent, so the server records
        // no request.
        LinkedME.init(app, null);
        assertEquals(NetworkRequester.ERR_PREPARE_FAILED, new NetworkRequester(app).post(new JSONObject(),
                server.baseUrl() + "/ad/sdk/record_status", "record_status", 0).getStatusCode());
        assertTrue(received("/ad/sdk/record_status").isEmpty());
    }
}
