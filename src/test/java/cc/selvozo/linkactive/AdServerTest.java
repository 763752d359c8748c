/*
 * Starts each test with a fresh Robolectric application whose SDK talks to a local AdServer.
 * Subclasses get helpers to drive the main looper, inspect received requests and show views.
 * startSdk starts the server, points the API base URL at it and runs the beforeInit hook before it
 * initializes the SDK, so hooks shape what init sees. waitFor and runFor advance the main looper
 * in small real-time steps, so replies from the server and delayed work posted by the SDK meet.
 * Recorder turns ad callbacks into strings in events, which tests compare as text.
 */
package cc.selvozo.linkactive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import cc.selvozo.linkactive.callback.OnAdStatusListener;
import cc.selvozo.linkactive.callback.OnSplashAdListener;
import cc.selvozo.linkactive.data.AdInfo;
import cc.selvozo.linkactive.referral.PrefHelper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.AdServer;

/**
 * Base of the tests: the SDK started with a key against the stand-in ad server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AdServerTest {
    protected static final String KEY = "test-key";
    protected AdServer server;
    protected Application app;
    /**
     * What an ad form told the app through a {@link Recorder}: "getAd true", "ready",
     * "exposure &lt;adid&gt;", "click &lt;adid&gt;" and "close".
     */
    protected final List<String> events = new ArrayList<>();
    protected final Recorder recorder = new Recorder();

    /**
     * Records the callbacks of every ad form into {@link #events}; a splash's ticks are ignored.
     */
    protected class Recorder extends OnAdStatusListener implements OnSplashAdListener {
        @Override
        public void onGetAd(boolean isReady) {
            events.add("getAd " + isReady);
        }

        @Override
        public void onReady() {
            events.add("ready");
        }

        @Override
        public void onExposure(AdInfo adInfo) {
            events.add("exposure " + adInfo.getAdid());
        }

        @Override
        public void onClick(AdInfo adInfo) {
            events.add("click " + adInfo.getAdid());
        }

        @Override
        public void onClose() {
            events.add("close");
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    }

    /**
     * The bid choice of a form that shows one ad, given the adid it shows for a position (null
     * for none): type 2 only when enabled and supported, an installed app's bid before a web
     * fallback, nothing without one.
     */
    protected void assertChoosesOneBid(Function<String, String> shownAdid) {
        // The order matters, because each step changes device state that the next one relies on.
        // Type 2 is checked first with WebView present but the setting off, then with the setting
        // on but WebView absent; only the third call has both.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WEBVIEW, true);
        assertEquals("type-zero-ad", shownAdid.apply("type_two"));
        PrefHelper.getInstance(app).setTypeTwoAdEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WEBVIEW, false);
        assertEquals("type-zero-ad", shownAdid.apply("type_two"));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WEBVIEW, true);
        assertEquals("type-two-ad", shownAdid.apply("type_two"));

        // installApp lasts for the rest of the test, so "choice" can return the fallback only
        // before that call.
        assertEquals("fallback-ad", shownAdid.apply("choice"));
        installApp("com.example.advertiser");
        assertEquals("installed-ad", shownAdid.apply("choice"));
        assertNull(shownAdid.apply("no_fallback"));
    }

    /**
     * Real-time mark of the last step. step advances the looper clock by exactly the real time
     * elapsed since this mark, so scheduled delays match wall time.
     */
    private long lastStep = System.currentTimeMillis();

    /**
     * Exposures are reported only in a shown window, which Robolectric reports only when asked.
     */
    private static final String WINDOWS_VISIBLE = "robolectric.areWindowsMarkedVisible";

    @Before
    public void startSdk() throws IOException {
        // Set before the SDK starts, and cleared in stopServer so it does not carry over to other
        // tests in the same JVM.
        System.setProperty(WINDOWS_VISIBLE, "true");
        app = RuntimeEnvironment.getApplication();
        server = AdServer.start(0);
        // Set before init so the SDK's requests go to this test's server.
        PrefHelper.getInstance(app).setApiBaseUrl(server.baseUrl());
        beforeInit();
        LinkedME.init(app, KEY);
    }

    /**
     * What the device holds before the app starts the SDK.
     */
    protected void beforeInit() {
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty(WINDOWS_VISIBLE);
    }

    /**
     * Runs the main looper, its clock kept with the real one, until the condition holds.
     */
    protected void waitFor(String what, BooleanSupplier condition) {
        // A 10 second real-time limit. The condition is checked only after each step, so even a
        // condition that already holds costs one 10 ms step.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            step();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("timed out waiting for " + what);
    }

    /**
     * Runs the main looper for about the given time.
     */
    protected void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    private void step() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        long now = System.currentTimeMillis();
        // idleFor advances the looper clock and runs everything due by then, so tasks posted with
        // delays run once their time has actually passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - lastStep));
        lastStep = now;
    }

    protected List<AdServer.Request> received(String path) {
        List<AdServer.Request> list = new ArrayList<>();
        for (AdServer.Request request : server.received()) {
            if (request.path.equals(path)) {
                list.add(request);
            }
        }
        return list;
    }

    /**
     * The record_status reports of an event code.
     */
    protected List<AdServer.Request> reports(String adCode) {
        List<AdServer.Request> list = new ArrayList<>();
        for (AdServer.Request request : received("/ad/sdk/record_status")) {
            if (adCode.equals(request.body.optString("ad_code"))) {
                list.add(request);
            }
        }
        return list;
    }

    protected void awaitReport(String adCode, String adid) {
        // Passes as soon as any record_status report with this code names this adid; earlier or
        // extra reports do not cause a failure.
        waitFor("report " + adCode + " of " + adid, () -> {
            for (AdServer.Request request : reports(adCode)) {
                if (adid.equals(request.body.optString("adid"))) {
                    return true;
                }
            }
            return false;
        });
    }

    protected void installApp(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * An activity of the host app showing the view.
     */
    protected Activity show(View view, int width, int height) {
        // setup runs the activity through create, start and resume, so the view is attached once
        // the looper idles.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(view, new ViewGroup.LayoutParams(width, height));
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Plays the page's load in the web view that a form holds before it puts it on screen.
     */
    protected WebView loadPage(Object form) throws IllegalAccessException {
        // Only fields declared by the form's own class are searched, and the first WebView field
        // found is used; fields inherited from superclasses are not seen.
        for (Field field : form.getClass().getDeclaredFields()) {
            if (WebView.class.isAssignableFrom(field.getType())) {
                field.setAccessible(true);
                WebView webView = (WebView) field.get(form);
                // Fires onPageFinished on the form's WebViewClient with the last loaded URL, since
                // Robolectric's WebView does not load pages itself.
                shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
                return webView;
            }
        }
        throw new AssertionError("no web view in " + form);
    }
}
