package com.dormetix.ad.core;

import static com.dormetix.ad.core.AdTestSupport.app;
import static com.dormetix.ad.core.AdTestSupport.load;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dormetix.ad.core.support.AdException;
import com.duapps.ad.DuNativeAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SerialLoadTest {

    @Test
    public void setupInitialisesDuWithItsMappingAndRefusesNoConfig() {
        AdTestSupport config = AdTestSupport.setup(false).serial("p", "du").place("du", "p", "11");
        DuNativeAd.serve("11", "Du title", "Du text", "Install", null, null, 4.5, 1);
        AdTestSupport.Events events = new AdTestSupport.Events();
        HolaNativeAd ad = load("p", events);
        assertEquals(Arrays.asList("loaded"), events.list);
        assertEquals("Du title", ad.getTitle());

        // a pid that the mapping does not hold gets no ad from DU
        config.place("du", "q", "12").serial("q", "du");
        DuNativeAd.serve("12", "t", "x", "c", null, null, 1, 1);
        events = new AdTestSupport.Events();
        load("q", events);
        assertTrue(events.list.get(0).startsWith("error"));

        try {
            AdSettings.setup(app(), false, null);
            fail();
        } catch (AdException expected) {
        }
    }

    @Test
    public void serialListMovesOnToTheNextNetworkAndReportsOnce() {
        AdTestSupport.setup(true).serial("p", "fb", "du").place("fb", "p", "fb-1").place("du", "p", "11");
        DuNativeAd.serve("11", "Du title", "Du text", "Install", "http://i/icon", "http://i/img", 4.5, 1);
        AdTestSupport.Events events = new AdTestSupport.Events();
        HolaNativeAd ad = load("p", events);
        AdTestSupport.waitFor(() -> true);

        assertEquals(Arrays.asList("loaded"), events.list);
        assertTrue(ad.isLoaded());
        assertTrue(ad.isAdType("du"));
        assertFalse(ad.isAdType("fb"));
        // debug: DU prefixes its channel, HolaNativeAd the type
        assertEquals("du:1Du title", ad.getTitle());
        assertEquals("du:1Du text", ad.getText());
        assertEquals(4.5f, ad.getRate(), 0.001);
        assertEquals("Install", ad.getCallToAction());
        assertEquals("http://i/icon", ad.getIconUrl());
        assertEquals("http://i/img", ad.getCoverUrl());
        assertFalse(ad.isExpired());

        events = new AdTestSupport.Events();
        ad = load("p", events);
        AdTestSupport.waitFor(() -> true);
        assertEquals(1, events.list.size());
        assertTrue(events.list.get(0).startsWith("error"));
        assertFalse(ad.isLoaded());
        assertEquals("", ad.getTitle());
        assertEquals(-1f, ad.getRate(), 0);
    }
}
