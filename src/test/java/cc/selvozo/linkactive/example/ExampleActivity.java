/*
 * Initialises the SDK with the app key, makes an LMImageView the whole content view and asks it
 * for the "demo" ad, so the request can carry that key.
 */
package cc.selvozo.linkactive.example;

import android.app.Activity;
import android.os.Bundle;

import cc.selvozo.linkactive.LinkedME;
import cc.selvozo.linkactive.view.LMImageView;

/**
 * A host app's screen, the README's usage example: the SDK started with the app's key and one ad
 * on screen.
 */
public class ExampleActivity extends Activity {
    /**
     * Package-private so ExampleActivityTest can read the view's visibility and drawable.
     */
    LMImageView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinkedME.init(this, "your-linkedme-key");
        adView = new LMImageView(this);
        setContentView(adView);
        adView.getAdWithFrame("demo");
    }
}
