/*
 * Launches ExampleActivity through Robolectric, waits until its image view is visible with a
 * drawable, and checks that the get_ad request carried the key the activity passed to init.
 */
package cc.selvozo.linkactive.example;

import static org.junit.Assert.assertEquals;

import android.view.View;

import cc.selvozo.linkactive.AdServerTest;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ExampleActivityTest extends AdServerTest {

    @Test
    public void theExampleShowsItsAd() throws Exception {
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        waitFor("the ad", () -> activity.adView.getVisibility() == View.VISIBLE && activity.adView.getDrawable() != null);
        assertEquals("your-linkedme-key", received("/ad/sdk/get_ad").get(0).body.getJSONObject("app")
                .getString("linkedme_key"));
    }
}
