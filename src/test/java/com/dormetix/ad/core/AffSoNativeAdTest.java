/*
 * Robolectric tests of the "an" and "so" ad types against StubServer: each test sets placement p
 * (or s) to a single serial type, queues a canned JSON offer, loads a HolaNativeAd through
 * AdTestSupport.load, then asserts on the listener events, the ad's fields and the requests the
 * stub server recorded. start and stop run around each test, so the server state and the
 * AdTestSupport config are fresh per test.
 */
package com.dormetix.ad.core;

import static com.dormetix.ad.core.AdTestSupport.app;
import static com.dormetix.ad.core.AdTestSupport.load;
import static com.dormetix.ad.core.AdTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AffSoNativeAdTest {
    /**
     * One offer whose URLs carry [placement], [app] and [gaid] macros; the first test checks that
     * the click and impression URLs arrive with these replaced.
     */
    static final String OFFER = "{\"code\":0,\"data\":[{\"id\":\"o1\",\"title\":\"An title\",\"text\":\"An text\","
            + "\"cta\":\"Go\",\"rating\":\"4.2\",\"icon\":\"http://i.adserver.example/icon.png\","
            + "\"img\":\"http://i.adserver.example/cover.png\","
            + "\"clkUrl\":\"http://i.adserver.example/click?p=[placement]&app=[app]\","
            + "\"clkLogUrl\":\"http://i.adserver.example/clklog?p=[placement]\","
            + "\"impUrl\":\"http://i.adserver.example/imp?p=[placement]&app=[app]&g=[gaid]\"}]}";

    AdTestSupport config;

    /** Offers for placement p; impression and click-log pings are accepted (a failed one is retried). */
    static void serveOffer() {
        // Queues OFFER for placement p at /ad and empty bodies at both ping paths, so the pings
        // succeed.
        StubServer.offers("/ad", "p", OFFER);
        StubServer.file("/imp", new byte[0]);
        StubServer.file("/clklog", new byte[0]);
    }

    @Before
    public void start() throws Exception {
        StubServer.start();
        // setup(true) turns debug on; placement p tries only the "an" type and maps to provider id
        // p.
        config = AdTestSupport.setup(true).serial("p", "an").place("an", "p", "p");
    }

    @After
    public void stop() {
        StubServer.stop();
    }

    /**
     * Filters the recorded requests by prefix, keeping their order.
     */
    static List<String> requests(String prefix) {
        List<String> found = new java.util.ArrayList<>();
        for (String request : StubServer.requests()) {
            if (request.startsWith(prefix)) {
                found.add(request);
            }
        }
        return found;
    }

    @Test
    public void anLoadsOffersSendsImpressionOnceAndHandlesClicks() {
        serveOffer();
        AdTestSupport.Events events = new AdTestSupport.Events();
        HolaNativeAd ad = load("p", events);
        // Only "loaded" is expected, with no "data" event before it.
        assertEquals(Collections.singletonList("loaded"), events.list);
        // The title is expected with the type as prefix: "An title" becomes "an:An title".
        assertEquals("an:An title", ad.getTitle());
        assertEquals(4.2f, ad.getRate(), 0.001);
        String request = requests("/ad?").get(0);
        // The /ad request must carry pid as a, the placement, and a gaid parameter.
        assertTrue(request, request.contains("a=pid-1&"));
        assertTrue(request, request.contains("&placement=p&"));
        assertTrue(request, request.contains("&gaid=00000000-0000-0000-0000-000000000000&"));

        Button button = new Button(app());
        FrameLayout parent = new FrameLayout(app());
        AtomicInteger runs = new AtomicInteger();
        ad.setOnAdClickRunnable(runs::incrementAndGet);
        // Registering the same view twice must still send a single impression.
        ad.registerViewForInteraction(parent, new java.util.ArrayList<View>(Collections.singletonList(button)));
        ad.registerViewForInteraction(parent, new java.util.ArrayList<View>(Collections.singletonList(button)));
        waitFor(() -> requests("/imp").size() > 0);
        // All three macros are replaced: [placement] by p, [app] by pid, and [gaid] as well.
        assertEquals(Collections.singletonList("/imp?p=p&app=pid-1&g="), requests("/imp"));

        // A click should open the filled-in click URL as an ACTION_VIEW activity, report "clicked"
        // and run the click runnable once.
        button.performClick();
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://i.adserver.example/click?p=p&app=pid-1", intent.getDataString());
        assertEquals("clicked", events.list.get(1));
        assertEquals(1, runs.get());
        // The click log is sent once and the click adds no second impression.
        waitFor(() -> requests("/clklog").size() == 1);
        assertEquals(1, requests("/imp").size());

        List<View> views = new java.util.ArrayList<View>(Collections.singletonList(button));
        // Unregistering leaves the caller's view list as it was.
        ad.registerViewForInteraction(parent, views);
        ad.unregisterViews();
        assertEquals(Collections.singletonList(button), views);
    }

    @Test
    public void anAnswerWithErrorCodeEndsInError() {
        // A nonzero code fails the load with that code in the message.
        StubServer.offers("/ad", "p", "{\"code\":3,\"data\":[]}");
        AdTestSupport.Events events = new AdTestSupport.Events();
        load("p", events);
        assertEquals(Collections.singletonList("error:result code error:3"), events.list);

        // an offer without a click URL is no ad
        StubServer.offers("/ad", "p", "{\"code\":0,\"data\":[{\"id\":\"a\",\"title\":\"no click\"}]}");
        // serial is set again before the second load.
        config.serial("p", "an");
        events = new AdTestSupport.Events();
        load("p", events);
        assertEquals(Collections.singletonList("error:result is empty"), events.list);
    }

    @Test
    public void soSendsAdTypesSkipsEntriesWithoutClickAndPicksCoverByAdType() {
        // soTypes {1, 3} should reach the request as ad_type=1,3, followed by exclude with the
        // app's package name.
        config.soTypes = new int[] {1, 3};
        config.serial("s", "so").place("so", "s", "s");
        // The first entry has no clkUrl and is skipped; the second has adType 1, and its superImg
        // is expected as the cover.
        StubServer.offers("/spads", "s", "{\"code\":0,\"data\":[{\"id\":\"a\",\"title\":\"no click\"},"
                + "{\"id\":\"b\",\"title\":\"So\",\"clkUrl\":\"http://c\",\"adType\":1,\"img\":\"http://img\","
                + "\"superImg\":\"http://super\",\"banner\":\"http://banner\"}]}");
        AdTestSupport.Events events = new AdTestSupport.Events();
        HolaNativeAd ad = load("s", events);
        assertEquals(Collections.singletonList("loaded"), events.list);
        assertEquals("so:So", ad.getTitle());
        assertEquals("http://super", ad.getCoverUrl());
        String request = requests("/spads?").get(0);
        assertTrue(request, request.contains("&ad_type=1,3&exclude=" + app().getPackageName()));

        // This answer has no code field yet must still load; with adType 3 the cover comes from
        // banner instead of superImg.
        StubServer.offers("/spads", "s", "{\"data\":[{\"id\":\"c\",\"clkUrl\":\"http://c\",\"adType\":3,"
                + "\"img\":\"http://img\",\"superImg\":\"http://super\",\"banner\":\"http://banner\"}]}");
        config.serial("s", "so");
        ad = load("s", new AdTestSupport.Events());
        assertEquals("http://banner", ad.getCoverUrl());
    }
}
