/*
 * Robolectric test of the "im" type, whose bridge jar is read from an app asset named by imAsset,
 * with InMobiNativeAdapterImpl.serve queuing the JSON content for placement 123. One test walks
 * through a first load, a successful load with click handling, and a load whose content is not
 * valid JSON.
 */
package com.dormetix.ad.core;

import static com.dormetix.ad.core.AdTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.dormetix.ad.inmobi.nativead.impl.InMobiNativeAdapterImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IMNativeAdTest {

    @Test
    public void sdkIsInitialisedFirstThenContentLoadsAndClicksOpenTheLandingUrl() throws Exception {
        AdTestSupport.hostClassLoader();
        AdTestSupport.addAsset("im.jar", SdkDownloadTest.JAR);
        AdTestSupport config = AdTestSupport.setup(false).serial("p", "im").place("im", "p", "123");
        config.imPropertyId = "acc-1";
        config.imAsset = "im.jar";
        InMobiNativeAdapterImpl.serve(123, "{\"title\":\"Im\",\"description\":\"Desc\",\"cta\":\"Get\","
                + "\"icon\":{\"url\":\"http://icon\"},\"screenshots\":{\"url\":\"http://shot\"},\"rating\":\"4.5\","
                + "\"landingURL\":\"http://land\"}");
        AdTestSupport.Events events = new AdTestSupport.Events();
        AdTestSupport.load("p", events);
        // The first load is expected to end in "no ad loaded"; only the next load returns content.
        assertEquals(Collections.singletonList("error:no ad loaded"), events.list);

        // serial is set again before each load.
        config.serial("p", "im");
        events = new AdTestSupport.Events();
        HolaNativeAd ad = AdTestSupport.load("p", events);
        assertEquals("Im", ad.getTitle());
        assertEquals("Desc", ad.getText());
        assertEquals("Get", ad.getCallToAction());
        assertEquals("http://icon", ad.getIconUrl());
        // The icon and screenshot URLs come from nested url fields, and the rating string becomes
        // the float 4.5.
        assertEquals("http://shot", ad.getCoverUrl());
        assertEquals(4.5f, ad.getRate(), 0.001);

        Button button = new Button(app());
        List<View> views = new ArrayList<View>(Collections.singletonList(button));
        ad.registerViewForInteraction(new FrameLayout(app()), views);
        // A click should open landingURL, report "clicked" and be counted once through
        // reportAdClick.
        button.performClick();
        assertEquals("http://land", shadowOf(app()).getNextStartedActivity().getDataString());
        assertEquals(Arrays.asList("loaded", "clicked"), events.list);
        assertEquals(1, InMobiNativeAdapterImpl.sReportedClicks);
        ad.unregisterViews();
        assertEquals(Collections.singletonList(button), views);

        // Content that is not valid JSON must fail the load with code -10085.
        InMobiNativeAdapterImpl.serve(123, "{bad json");
        config.serial("p", "im");
        events = new AdTestSupport.Events();
        AdTestSupport.load("p", events);
        assertEquals(Collections.singletonList("error:inmobi errorcode:-10085"), events.list);
    }
}
