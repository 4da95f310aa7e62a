/*
 * Checks parallel loading: every entry of a placement's list is requested at once, the first in
 * list order that succeeds is returned, and later successes are kept for the next load of that
 * placement. setUp installs a custom factory that answers only type cu and sets a parallel timeout
 * of 1000 ms. parallel() writes a placement's list into the config, and each test then loads in
 * turn and checks which ad comes back and how long it took.
 */
package com.dormetix.ad.core;

import static com.dormetix.ad.core.AdTestSupport.load;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.dormetix.ad.core.access.NativeAdAccess;
import com.duapps.ad.DuNativeAd;
import com.facebook.ads.NativeAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ParallelLoadTest {
    AdTestSupport config;

    @Before
    public void setUp() {
        config = AdTestSupport.setup(false);
        // The factory builds an access for cu and returns null for any other type, leaving those
        // to the built-in networks.
        AdSettings.setCustomAdAccessFactory((type, hola, provider) -> "cu".equals(type) ? AdTestSupport.access("cu", null) : null);
        AdSettings.setParallelLoadTimeout(1000);
    }

    /**
     * Reads the varargs as type/id pairs: "du", "11", "fb", "fb-1" gives two items, and an odd
     * trailing value is dropped by the integer division.
     */
    void parallel(String placement, String... typesAndIds) {
        PendingAdFactory.FixedPlacementItem[] items = new PendingAdFactory.FixedPlacementItem[typesAndIds.length / 2];
        for (int i = 0; i < items.length; i++) {
            items[i] = new PendingAdFactory.FixedPlacementItem(typesAndIds[2 * i], typesAndIds[2 * i + 1]);
        }
        config.parallel.put(placement, Arrays.asList(items));
    }

    @Test
    public void firstInListOrderWinsAndOtherSuccessGoesToTheNextAd() {
        // DU answers after FB: its result takes one more post
        parallel("p", "du", "11", "fb", "fb-1");
        DuNativeAd.serve("11", "Du", "", "", null, null, 3, 1);
        NativeAd.serve("fb-1", "Fb", "", "", null, null, null);
        AdTestSupport.Events events = new AdTestSupport.Events();
        HolaNativeAd ad = load("p", events);
        assertEquals(Collections.singletonList("loaded"), events.list);
        // du is first in the list, so it wins even though fb answered earlier.
        assertTrue(ad.isAdType("du"));

        // nothing served any more: FB's kept success is returned once DU has failed
        events = new AdTestSupport.Events();
        ad = load("p", events);
        assertEquals(Collections.singletonList("loaded"), events.list);
        assertEquals("Fb", ad.getTitle());

        events = new AdTestSupport.Events();
        load("p", events);
        // With both kept results used up, the third load finds nothing and reports all failed.
        assertEquals(Collections.singletonList("error:all failed"), events.list);
    }

    @Test
    public void secondWhenFirstFailsAndFirstSuccessAtTheTimeout() {
        parallel("p", "du", "11", "fb", "fb-1");
        NativeAd.serve("fb-1", "Fb", "", "", null, null, null);
        AdTestSupport.Events events = new AdTestSupport.Events();
        // Nothing is served for du, so it fails and fb, the second entry, is returned.
        assertEquals("Fb", load("p", events).getTitle());
        assertEquals(Collections.singletonList("loaded"), events.list);

        parallel("q", "cu", "c1", "fb", "fb-1");
        NativeAd.serve("fb-1", "Fb2", "", "", null, null, null);
        events = new AdTestSupport.Events();
        long start = SystemClock.uptimeMillis();
        HolaNativeAd ad = load("q", events);
        // The cu entry gives no result by itself, so the load waits out the full 1000 ms timeout
        // and then returns the fb success.
        assertTrue(SystemClock.uptimeMillis() - start >= 1000);
        assertEquals(Collections.singletonList("loaded"), events.list);
        assertEquals("Fb2", ad.getTitle());
    }

    @Test
    public void anExpiredCachedAdIsDroppedForTheNextCachedOne() {
        List<NativeAdAccess> made = new ArrayList<>();
        AdSettings.setCustomAdAccessFactory((type, hola, provider) -> {
            if (!"cu".equals(type)) {
                return null;
            }
            // Each cu access made is recorded, so the test can mark one expired and check which
            // one is returned.
            made.add(AdTestSupport.access("cu", true));
            return made.get(made.size() - 1);
        });
        parallel("p", "fb", "fb-1", "cu", "c1");
        // two loads in flight: FB wins both, each keeps its custom success
        NativeAd.serve("fb-1", "Fb", "", "", null, null, null);
        NativeAd.serve("fb-1", "Fb", "", "", null, null, null);
        AdTestSupport.Events first = new AdTestSupport.Events(), second = new AdTestSupport.Events();
        for (AdTestSupport.Events events : Arrays.asList(first, second)) {
            HolaNativeAd ad = new HolaNativeAd(AdTestSupport.app(), "p");
            ad.setAdListener(events);
            ad.loadAd();
        }
        AdTestSupport.waitFor(() -> first.done() && second.done());
        // Marking the first kept cu access expired makes the next load skip it for the second one;
        // made.size() staying 2 shows no new access was requested.
        AdTestSupport.EXPIRED.add(made.get(0));

        HolaNativeAd ad = load("p", new AdTestSupport.Events());
        assertSame(made.get(1), ad.getCurrentNativeAd());
        assertEquals(2, made.size());

        // a custom access that answers at once, first in the list
        parallel("s", "cu", "c0", "cu", "c1");
        assertEquals("cu", load("s", new AdTestSupport.Events()).getTitle());
    }
}
