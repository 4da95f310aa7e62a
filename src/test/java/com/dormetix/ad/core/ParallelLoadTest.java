package com.dormetix.ad.core;

import static com.dormetix.ad.core.AdTestSupport.load;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.duapps.ad.DuNativeAd;
import com.facebook.ads.NativeAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ParallelLoadTest {
    AdTestSupport config;

    @Before
    public void setUp() {
        config = AdTestSupport.setup(false);
        AdSettings.setCustomAdAccessFactory((type, hola, provider) -> "cu".equals(type) ? AdTestSupport.access("cu", null) : null);
        AdSettings.setParallelLoadTimeout(1000);
    }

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
        assertTrue(ad.isAdType("du"));

        // nothing served any more: FB's kept success is returned once DU has failed
        events = new AdTestSupport.Events();
        ad = load("p", events);
        assertEquals(Collections.singletonList("loaded"), events.list);
        assertEquals("Fb", ad.getTitle());

        events = new AdTestSupport.Events();
        load("p", events);
        assertEquals(Collections.singletonList("error:all failed"), events.list);
    }

    @Test
    public void secondWhenFirstFailsAndFirstSuccessAtTheTimeout() {
        parallel("p", "du", "11", "fb", "fb-1");
        NativeAd.serve("fb-1", "Fb", "", "", null, null, null);
        AdTestSupport.Events events = new AdTestSupport.Events();
        assertEquals("Fb", load("p", events).getTitle());
        assertEquals(Collections.singletonList("loaded"), events.list);

        parallel("q", "cu", "c1", "fb", "fb-1");
        NativeAd.serve("fb-1", "Fb2", "", "", null, null, null);
        events = new AdTestSupport.Events();
        long start = SystemClock.uptimeMillis();
        HolaNativeAd ad = load("q", events);
        assertTrue(SystemClock.uptimeMillis() - start >= 1000);
        assertEquals(Collections.singletonList("loaded"), events.list);
        assertEquals("Fb2", ad.getTitle());
    }
}
