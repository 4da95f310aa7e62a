/*
 * Robolectric tests of the "gg" type, which runs through a bridge jar the library downloads;
 * GGNativeAdImpl's static serve methods queue the ad the bridge answers with for unit-1. Before
 * each test the stub server offers the jar with its CRC32, the app's class loader is pointed at
 * the test classes, and placement p maps to unit-1; the first test in the process also triggers
 * the jar download and waits for it, noting that in the static sBridgeLoaded.
 */
package com.dormetix.ad.core;

import static com.dormetix.ad.core.AdTestSupport.app;
import static com.dormetix.ad.core.AdTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.Button;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.dormetix.ad.core.access.GGNativeAd;
import com.dormetix.ad.google.nativead.GGNativeAdAdapter;
import com.dormetix.ad.google.nativead.impl.GGNativeAdImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class GGNativeAdTest {
    static boolean sBridgeLoaded;
    AdTestSupport config;

    @Before
    public void start() throws Exception {
        StubServer.start();
        StubServer.file("/sdk/bridge.jar", SdkDownloadTest.JAR);
        // Records the expected jar name with the decimal CRC32 of the exact bytes served.
        SdkDownloadTest.info("ggna7571000-1", AdTestSupport.crc32(SdkDownloadTest.JAR, false));
        AdTestSupport.hostClassLoader();
        config = AdTestSupport.setup(false).place("gg", "p", "unit-1");
        if (!sBridgeLoaded) {
            // the first request of the process only fetches the bridge jar
            config.serial("p", "gg");
            AdTestSupport.load("p", new AdTestSupport.Events());
            // Waits for the jar, named after the info entry, to appear under the SDK download
            // path.
            waitFor(new File(AdSettings.getSdkDownloadTargetPath(app()), "ggna7571000-1.jar")::exists);
            sBridgeLoaded = true;
        }
    }

    @After
    public void stop() {
        StubServer.stop();
    }

    /**
     * The drawable is a blank bitmap of the given size, so tests can check dimensions and
     * orientation.
     */
    static GGNativeAdAdapter.Image image(String uri, int width, int height) {
        return new GGNativeAdImpl.ImageImpl(Uri.parse(uri),
                new BitmapDrawable(app().getResources(), Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)));
    }

    HolaNativeAd load(AdTestSupport.Events events) {
        // Sets p to a single serial "gg" entry before every load.
        config.serial("p", "gg");
        return AdTestSupport.load("p", events);
    }

    @Test
    public void appInstallAndContentAdsLoadAndTallImagesAreRefused() {
        // App-install ad with an 8x8 icon and a 40x20 cover; the width checks below confirm that
        // the served bitmaps are the ones used.
        GGNativeAdImpl.serveAppInstallAd("unit-1", "Gg", "Body", "Install", "Play", "Free", 4.5,
                image("http://icon", 8, 8), image("http://cover", 40, 20));
        HolaNativeAd ad = load(new AdTestSupport.Events());
        assertEquals("Gg", ad.getTitle());
        assertEquals("Body", ad.getText());
        assertEquals("Install", ad.getCallToAction());
        assertEquals(4.5f, ad.getRate(), 0.001);
        assertEquals("http://cover", ad.getCoverUrl());
        assertEquals(40, ad.getCover().getWidth());
        assertEquals(8, ad.getIcon().getWidth());

        // In a content ad the logo becomes the icon, and with no rating the rate reads 0.
        GGNativeAdImpl.serveContentAd("unit-1", "Content", "B", "More", "Adv", image("http://logo", 6, 6), null);
        ad = load(new AdTestSupport.Events());
        assertEquals("Content", ad.getTitle());
        assertEquals("http://logo", ad.getIconUrl());
        assertEquals(0f, ad.getRate(), 0);

        // A 20x40 cover is taller than wide; with verticalGG off the load is expected to fail with
        // code -10088.
        GGNativeAdImpl.serveAppInstallAd("unit-1", "Tall", "", "", "", "", null, null, image("http://tall", 20, 40));
        AdTestSupport.Events events = new AdTestSupport.Events();
        load(events);
        assertEquals(Collections.singletonList("error:gg errorcode:-10088"), events.list);

        // Allowing vertical images lets the same tall ad load.
        config.verticalGG = true;
        GGNativeAdImpl.serveAppInstallAd("unit-1", "Tall", "", "", "", "", null, null, image("http://tall", 20, 40));
        assertEquals("Tall", load(new AdTestSupport.Events()).getTitle());
    }

    @Test
    public void wrappedViewIsRegisteredClickedAndPutBack() {
        GGNativeAdImpl.serveAppInstallAd("unit-1", "Gg", "", "", "", "", null, null, null);
        AdTestSupport.Events events = new AdTestSupport.Events();
        HolaNativeAd ad = load(events);
        GGNativeAd gg = (GGNativeAd) ad.getCurrentNativeAd();
        LinearLayout parent = new LinearLayout(app());
        FrameLayout custom = new FrameLayout(app());
        Button button = new Button(app());
        custom.addView(button);
        parent.addView(custom);
        // a sibling after the custom view stays after it
        parent.addView(new View(app()));

        // wrapperContentView puts the ad view at custom's place, index 0 of parent, with custom
        // inside it.
        gg.wrapperContentView(custom);
        assertSame(gg.getAdView(), parent.getChildAt(0));
        assertSame(custom, gg.getAdView().getChildAt(0));
        GGNativeAdAdapter.AdViewElements elements = new GGNativeAdAdapter.AdViewElements();
        elements.callToActionView = button;
        // Registering the button as the call-to-action view makes its click report "clicked".
        gg.registerView(elements);
        assertTrue(ad.hasRegisterInteraction());
        button.performClick();
        assertEquals(Arrays.asList("loaded", "clicked"), events.list);

        // Unregistering puts custom back at index 0 and keeps the sibling, so parent again has two
        // children.
        ad.unregisterViews();
        assertSame(custom, parent.getChildAt(0));
        assertEquals(2, parent.getChildCount());
        assertTrue(!ad.hasRegisterInteraction());
    }
}
