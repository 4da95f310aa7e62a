/*
 * Runs loads through HolaNativeAd for several network types and checks how each network's answer
 * is mapped onto the ad's getters. Each test configures placement p with AdTestSupport.setup,
 * serial and place, queues ads with the network classes' serve calls, then loads through
 * AdTestSupport.load. Further checks cover the batch manager built by HolaNativeAd, fall-through
 * from a failing network to the next in a serial list, forwarding of package-added broadcasts, and
 * the button labels of the qq adapter as a download progresses.
 */
package com.dormetix.ad.core;

import static com.dormetix.ad.core.AdTestSupport.app;
import static com.dormetix.ad.core.AdTestSupport.load;
import static com.dormetix.ad.core.AdTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.dormetix.ad.core.access.GDTNativeAd;
import com.duapps.ad.DuNativeAd;
import com.duapps.ad.base.DuAdNetwork;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworksTest {

    @Test
    public void fbLoadsWithFiveStarRatingAndAdsManagerUsesProviderPlacement() {
        AdTestSupport.setup(false).serial("p", "fb").place("fb", "p", "fb-1");
        // A rating of 8 out of 10 is expected as 4 from getRate, i.e. scaled to five stars: 8 / 10
        // * 5 = 4.
        NativeAd.serve("fb-1", "Fb", "Body", "Open", "http://icon", "http://cover", new NativeAd.Rating(8, 10));
        HolaNativeAd ad = load("p", new AdTestSupport.Events());
        assertEquals(4f, ad.getRate(), 0.001);
        assertEquals("Body", ad.getText());
        assertEquals("http://cover", ad.getCoverUrl());

        NativeAd.serve("fb-1", "A", "", "", null, null, null);
        NativeAd.serve("fb-1", "B", "", "", null, null, null);
        NativeAd.serve("fb-1", "C", "", "", null, null, null);
        // Three ads are queued but the manager is built with 2, so only A and B are expected; the
        // loop in onAdsLoaded drains nextNativeAd until it gives null.
        NativeAdsManager manager = HolaNativeAd.newInstanceFbNativeAdsManager(app(), "p", 2);
        List<String> loaded = new ArrayList<>();
        manager.setListener(new NativeAdsManager.Listener() {
            @Override
            public void onAdsLoaded() {
                for (NativeAd next; (next = manager.nextNativeAd()) != null; ) {
                    loaded.add(next.getAdTitle());
                }
            }

            @Override
            public void onAdError(com.facebook.ads.AdError error) {
                loaded.add("error");
            }
        });
        manager.loadAds();
        // The listener is called asynchronously, so the test polls until titles or an error have
        // been recorded.
        waitFor(() -> !loaded.isEmpty());
        assertEquals(Arrays.asList("A", "B"), loaded);
    }

    @Test
    public void duUsesConfiguredFacebookIdsAndErrorsReachTheNextNetwork() {
        AdTestSupport config = AdTestSupport.setup(false).serial("p", "du", "fb").place("du", "p", "11")
                .place("fb", "p", "fb-1");
        // The du entry uses the ids set in duFbIds, so the ad served under fb-du-x, not one under
        // placement id 11, is what loads.
        config.duFbIds = Collections.singletonList("fb-du-x");
        DuNativeAd.serve("fb-du-x", "Du via fb", "", "", null, null, 2, 2);
        assertEquals("Du via fb", load("p", new AdTestSupport.Events()).getTitle());

        NativeAd.serve("fb-1", "Fb", "", "", null, null, null);
        config.serial("p", "du", "fb");
        HolaNativeAd ad = load("p", new AdTestSupport.Events());
        assertTrue(ad.isAdType("fb"));
        // Nothing is served for du this time, so its load fails with code 1001, recorded as
        // du:1001 in accessErrors, and the fb entry loads instead.
        assertEquals(Collections.singletonList("du:1001"), config.accessErrors);

        // A package-added broadcast handed to AdSettings reaches DuAdNetwork with the package name
        // taken from the package: URI.
        AdSettings.onPackageAddRecieved(app(), new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.x")));
        assertEquals(Collections.singletonList("com.x"), DuAdNetwork.ADDED_PACKAGES);
    }

    @Test
    public void qqLoadsThroughAdapterAndFollowsTheAppStatus() {
        AdTestSupport config = AdTestSupport.setup(false).serial("p", "qq").place("qq", "p", "pos-1");
        config.gdtAppId = "gdt-app";
        // The served rating 8 is expected as 4 from getRate, and the image URL becomes the cover
        // URL.
        NativeADDataRef ref = NativeAD.serve("pos-1", "Qq", "Desc", "http://icon", "http://img", 8, true, 0);
        AdTestSupport.Events events = new AdTestSupport.Events();
        HolaNativeAd ad = load("p", events);
        assertEquals("Qq", ad.getTitle());
        assertEquals("Desc", ad.getText());
        assertEquals(4f, ad.getRate(), 0.001);
        assertEquals("http://img", ad.getCoverUrl());
        assertEquals("点击下载", ad.getCallToAction());

        List<String> labels = new ArrayList<>();
        ((GDTNativeAd) ad.getCurrentNativeAd()).setBtnUpdateCallback(gdt -> labels.add(gdt.getCallToAction().toString()));
        Button button = new Button(app());
        ad.registerViewForInteraction(new FrameLayout(app()), new ArrayList<View>(Collections.singletonList(button)));
        // Registering the views counts one exposure on the served data reference before any click.
        assertEquals(1, ref.getExposureCount());
        button.performClick();
        assertEquals(Arrays.asList("loaded", "clicked"), events.list);
        // Label updates after the click come through the main looper: idle runs the first update,
        // and one more second of looper time yields the 50% step and the final label.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("下载中:0%"), labels);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("下载中:0%", "下载中:50%", "点击安装"), labels);

        // With gdtAppId cleared, the load is expected to fail with no ad loaded even though an ad
        // is served for pos-1.
        config.gdtAppId = null;
        NativeAD.serve("pos-1", "Qq", "Desc", null, null, 8, false, 0);
        config.serial("p", "qq");
        events = new AdTestSupport.Events();
        load("p", events);
        assertEquals(Collections.singletonList("error:no ad loaded"), events.list);
    }
}
