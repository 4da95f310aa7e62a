/*
 * Checks HolaNativeAd against a local StubServer in four areas: image preloading with a
 * caller-supplied processor, the error when one image cannot be fetched, click and impression
 * reporting on registered views, and silence after destroy. Before each test the server is
 * started, placement p is routed to the single type "an" with fatKey set, and AffSoNativeAdTest
 * serves an offer. The server is stopped after each test, so files served in one test are gone in
 * the next.
 */
package com.dormetix.ad.core;

import static com.dormetix.ad.core.AdTestSupport.app;
import static com.dormetix.ad.core.AdTestSupport.load;
import static com.dormetix.ad.core.AdTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.dormetix.common.MD5Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ImageAndInteractionTest {

    @Before
    public void start() throws Exception {
        StubServer.start();
        AdTestSupport config = AdTestSupport.setup(false).serial("p", "an").place("an", "p", "p");
        config.fatKey = true;
        AffSoNativeAdTest.serveOffer();
    }

    @After
    public void stop() {
        StubServer.stop();
    }

    /**
     * Encodes a blank RGB image of the given size as PNG bytes, so the ad's decoder gets real,
     * decodable data; the 40x20 cover makes the halving below easy to check.
     */
    static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    @Test
    public void preloadDownloadsDecodesAndProcessesCoverAndIcon() throws Exception {
        StubServer.file("/cover.png", png(40, 20));
        StubServer.file("/icon.png", png(16, 16));
        HolaNativeAd ad = new HolaNativeAd(app(), "p");
        ad.setPreloadImage(true);
        List<Boolean> processed = new ArrayList<>();
        // The processor halves each bitmap and records its isIcon flag; the expected order false,
        // true means the cover is processed before the icon.
        ad.setImageProcessor((bitmap, isIcon) -> {
            processed.add(isIcon);
            return Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, false);
        });
        AdTestSupport.Events events = new AdTestSupport.Events();
        ad.setAdListener(events);
        ad.loadAd();
        waitFor(events::done);

        assertEquals(Arrays.asList("data", "loaded"), events.list);
        assertEquals(Arrays.asList(false, true), processed);
        // The 40x20 cover halved by the processor gives 20x10, and the 16-pixel icon gives 8, so
        // the ad keeps the processed bitmap, not the downloaded one.
        assertEquals(20, ad.getCover().getWidth());
        assertEquals(10, ad.getCover().getHeight());
        assertEquals(8, ad.getIcon().getWidth());
        // The cache file is named by the MD5 digest of the image URL and sits in the configured
        // image folder, so equal URLs map to one file.
        File cover = HolaNativeAd.getCacheFilePath(app(), "http://i.adserver.example/cover.png");
        assertEquals(MD5Utils.digest("http://i.adserver.example/cover.png"), cover.getName());
        assertEquals(new File(AdSettings.getImagePath(app())), cover.getParentFile());
        assertTrue(cover.exists());
    }

    @Test
    public void imageThatFailsToDownloadEndsInError() throws Exception {
        // Only the cover is served, so the icon download fails: the data event still comes first,
        // then the bitmap error, and no cache file is left for the icon.
        StubServer.file("/cover.png", png(40, 20));
        HolaNativeAd ad = new HolaNativeAd(app(), "p");
        ad.setPreloadImage(true);
        AdTestSupport.Events events = new AdTestSupport.Events();
        ad.setAdListener(events);
        ad.loadAd();
        waitFor(events::done);
        assertEquals(Arrays.asList("data", "error:bitmap download or decode error"), events.list);
        assertFalse(HolaNativeAd.getCacheFilePath(app(), "http://i.adserver.example/icon.png").exists());
    }

    @Test
    public void fatKeyClickRegistersAtFirstClickAndUnregisterClearsListeners() {
        AdTestSupport.Events events = new AdTestSupport.Events();
        HolaNativeAd ad = load("p", events);
        Button button = new Button(app());
        ad.registerViewForInteraction(new FrameLayout(app()), new ArrayList<View>(Collections.singletonList(button)));
        // Registering the views alone sends no impression; the /imp request is expected only after
        // the first click.
        assertTrue(AffSoNativeAdTest.requests("/imp").isEmpty());

        button.performClick();
        assertEquals(Arrays.asList("loaded", "clicked"), events.list);
        // The click starts an activity whose data is the served click URL, carrying p and app as
        // query parameters.
        assertEquals("http://i.adserver.example/click?p=p&app=pid-1",
                shadowOf(app()).getNextStartedActivity().getDataString());
        // The impression request is sent off the click path, so the test polls until exactly one
        // /imp request has arrived.
        waitFor(() -> AffSoNativeAdTest.requests("/imp").size() == 1);

        ad.unregisterViews();
        // unregisterViews removes the click listener that registration set on each view.
        assertFalse(button.hasOnClickListeners());
    }

    @Test
    public void noCallbackReachesTheAppAfterDestroy() throws Exception {
        HolaNativeAd ad = new HolaNativeAd(app(), "p");
        AdTestSupport.Events events = new AdTestSupport.Events();
        ad.setAdListener(events);
        ad.loadAd();
        // destroy is called right after loadAd, while the ad request is still in flight.
        ad.destroy();
        waitFor(() -> AffSoNativeAdTest.requests("/ad?").size() == 1);
        // The sleep and the extra waitFor give any late callback time to be delivered before
        // checking that none reached the listener.
        Thread.sleep(300);
        waitFor(() -> true);
        assertTrue(events.list.isEmpty());
        assertTrue(ad.isDestroyed());
        assertNull(ad.getCover());
    }
}
