/*
 * Plain Robolectric tests of the helper classes, without the test server. They cover
 * DefaultLogger's level and debug gating, MD5 and parameter signing, the JSON and stream
 * utilities, run-time permission checks, and the Parcelable round trip of BidResponse and AdInfo.
 * The logger test depends on PrefHelper's debug flag, which it sets on the shared application.
 */
package cc.selvozo.linkactive.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import cc.selvozo.linkactive.data.AdInfo;
import cc.selvozo.linkactive.data.BidResponse;
import cc.selvozo.linkactive.log.DefaultLogger;
import cc.selvozo.linkactive.log.Logger;
import cc.selvozo.linkactive.referral.PrefHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    /**
     * The Robolectric application, used as the context for every helper.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void defaultLoggerLogsFromItsLevelUpAndOnlyInDebugMode() {
        DefaultLogger logger = new DefaultLogger(app);
        // Before debug mode is set, even an error is dropped and isLoggable reports false.
        logger.e("hidden");
        assertFalse(logger.isLoggable(Logger.ERROR));

        PrefHelper.getInstance(app).setDebug(true);
        logger.d("too low");
        logger.w("shown");
        logger.setLogLevel(Logger.VERBOSE);
        logger.v("now shown");
        new DefaultLogger(Logger.VERBOSE).e("no PrefHelper, so not shown");
        StringBuilder logged = new StringBuilder();
        // Only two lines pass: d is below the default level while w is at or above it, and after
        // setLogLevel(VERBOSE) v passes as well.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LinkedME")) {
            logged.append(item.type == Log.WARN ? "W:" : "V:").append(item.msg).append(' ');
        }
        assertEquals("W:shown V:now shown ", logged.toString());
    }

    @Test
    public void md5AndSignatures() throws Exception {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Utils.md5("abc"));
        assertEquals("", Md5Utils.md5(""));
        JSONObject params = new JSONObject().put("z", "b").put("y", "a");
        // signParams orders the entries by key (y before z), joins their values with &, appends
        // the key and hashes the result, so y=a and z=b give md5("a&bkey").
        assertEquals(Md5Utils.md5("a&bkey"), Md5Utils.signParams(params, "key"));
    }

    @Test
    public void jsonAndIoHelpers() throws Exception {
        assertEquals("1", JsonUtils.toMap("{\"a\":\"1\"}").get("a"));

        // The é takes two bytes in UTF-8, so "world" starts at byte 7: h, é, l, l, o and the space
        // add up to 7, and reading 5 bytes from there returns exactly "world".
        byte[] data = "héllo world".getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        IoUtils.copyStream(new ByteArrayInputStream(data), out);
        assertArrayEquals(data, out.toByteArray());
        // With a null charset the é still decodes correctly.
        assertEquals("héllo world", IoUtils.readString(new ByteArrayInputStream(data), null));
        assertArrayEquals("world".getBytes(StandardCharsets.UTF_8),
                IoUtils.skipAndReadBytes(new ByteArrayInputStream(data), 7, 5));

        File dir = new File(app.getCacheDir(), "tree");
        assertTrue(new File(dir, "a/b").mkdirs());
        assertTrue(new File(dir, "a/b/file").createNewFile());
        // Deleting the root takes the nested directories and file with it, returns true and leaves
        // no directory behind.
        assertTrue(IoUtils.deleteRecursively(dir));
        assertFalse(dir.exists());
    }

    @Test
    public void permissionsAreCheckedAtRunTime() {
        // The check fails until the shadow grants the permission and passes afterwards, so it
        // reads the grant each time it is called.
        assertFalse(PermissionUtils.checkPermission(app, Manifest.permission.READ_PHONE_STATE));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertTrue(PermissionUtils.checkPermission(app, Manifest.permission.READ_PHONE_STATE));
    }

    /**
     * Writes the value, rewinds the parcel so that reading starts at the beginning, and builds a
     * copy with the creator; without setDataPosition(0) the read would begin after the written
     * data.
     */
    private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    @Test
    public void bidsAndAdsSurviveAParcel() throws Exception {
        JSONObject json = new JSONObject("{\"search_id\":\"s1\",\"rid\":\"r1\",\"seatbid\":[{\"adid\":\"a1\","
                + "\"cid\":\"c1\",\"price\":5.5,\"ad_content\":{\"img\":[\"http://img.example/360X257.png\"],"
                + "\"pkg_name\":\"com.example.app\",\"download_way\":\"2\"}}],"
                + "\"track\":{\"imp_urls\":[\"http://t.example/imp\"],\"openstore_urls\":[\"http://t.example/store\"]}}");
        BidResponse response = roundTrip(BidResponse.fromJson(json), BidResponse.CREATOR);
        assertEquals("s1", response.getSearchId());
        assertEquals("http://t.example/imp", response.getTrack().getImpUrls().get(0));
        assertEquals("http://t.example/store", response.getTrack().getOpenstoreUrls().get(0));
        // The JSON has no size fields, so 360 and 257 come from the 360X257 part of the image URL.
        assertEquals(360, response.getSeatBid().get(0).getWidth());
        assertEquals(257, response.getSeatBid().get(0).getHeight());
        assertEquals("com.example.app", response.getSeatBid().get(0).getAdContent().getPkgName());
        // An empty seatbid with no track object gives a null track.
        assertNull(BidResponse.fromJson(new JSONObject("{\"seatbid\":[]}")).getTrack());

        // The track sits outside the seat bid in the JSON, so it is copied from the response
        // before the AdInfo is parceled.
        AdInfo adInfo = AdInfo.convertBid(response.getSeatBid().get(0));
        adInfo.setTrack(response.getTrack());
        AdInfo copy = roundTrip(adInfo, AdInfo.CREATOR);
        assertEquals("a1", copy.getAdid());
        assertEquals("http://img.example/360X257.png", copy.getImg_url());
        assertEquals("2", copy.getDownload_way());
        assertEquals(5.5f, copy.getPrice(), 0f);
        assertEquals("http://t.example/imp", copy.getTrack().getImpUrls().get(0));
    }
}
