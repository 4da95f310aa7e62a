/*
 * Checks serial loading, where a placement's networks are tried one after another until one loads,
 * and the settings around it. The covered settings are setup validation, debug title prefixes, the
 * load timeout, the custom access factory, release of an ad that arrives after destroy, expiry
 * times per type and mode, and the image and SDK folder paths. Each test builds its config with
 * AdTestSupport.setup; the true case is the debug one, as the title prefixes and expiry values
 * checked here show.
 */
package com.dormetix.ad.core;

import static com.dormetix.ad.core.AdTestSupport.app;
import static com.dormetix.ad.core.AdTestSupport.load;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dormetix.ad.core.support.AdException;
import com.duapps.ad.DuNativeAd;

import com.facebook.ads.NativeAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
        // Placement q maps to id 12, which the DU mapping does not hold, so the load ends in an
        // error even with an ad served.
        assertTrue(events.list.get(0).startsWith("error"));

        try {
            // A null third argument is expected to throw AdException; fail() runs only if it does
            // not.
            AdSettings.setup(app(), false, null);
            fail();
        } catch (AdException expected) {
        }
    }

    @Test
    public void serialListMovesOnToTheNextNetworkAndReportsOnce() {
        // fb comes first but nothing is served for fb-1, so the load falls through to du.
        AdTestSupport.setup(true).serial("p", "fb", "du").place("fb", "p", "fb-1").place("du", "p", "11");
        DuNativeAd.serve("11", "Du title", "Du text", "Install", "http://i/icon", "http://i/img", 4.5, 1);
        AdTestSupport.Events events = new AdTestSupport.Events();
        HolaNativeAd ad = load("p", events);
        AdTestSupport.waitFor(() -> true);

        // Only one loaded event is reported although two networks were tried; the fb failure
        // reaches no listener.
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
        // The served du ad was used up, so the second load fails, and the failed ad gives an empty
        // title and a rating of -1.
        ad = load("p", events);
        AdTestSupport.waitFor(() -> true);
        assertEquals(1, events.list.size());
        assertTrue(events.list.get(0).startsWith("error"));
        assertFalse(ad.isLoaded());
        assertEquals("", ad.getTitle());
        assertEquals(-1f, ad.getRate(), 0);
    }

    @Test
    public void serialTimeoutMovesOnAndCustomFactoryAnswersItsOwnType() {
        AdTestSupport.setup(false).serial("p", "cu", "fb").place("cu", "p", "c1").place("fb", "p", "fb-1");
        List<String> asked = new ArrayList<>();
        AdSettings.setCustomAdAccessFactory((type, hola, provider) -> {
            asked.add(type + ":" + hola + ":" + provider);
            return "cu".equals(type) ? AdTestSupport.access("cu", null) : null;
        });
        // cu gives no result by itself, so the 1000 ms load timeout moves the list on to fb.
        AdSettings.setLoadTimeout(1000);
        NativeAd.serve("fb-1", "Fb title", "Fb text", "Open", null, null, null);
        AdTestSupport.Events events = new AdTestSupport.Events();
        HolaNativeAd ad = load("p", events);
        assertEquals(Arrays.asList("loaded"), events.list);
        assertEquals("Fb title", ad.getTitle());
        // The factory is asked for every entry with type, placement and provider id; for fb it
        // returns null and the built-in access is used.
        assertEquals(Arrays.asList("cu:p:c1", "fb:p:fb-1"), asked);

        // This factory returns an access for any type that answers at once, so cu, first in the
        // list, wins.
        AdSettings.setCustomAdAccessFactory((type, hola, provider) -> AdTestSupport.access(type, true));
        ad = load("p", new AdTestSupport.Events());
        assertEquals("cu", ad.getTitle());

        // an ad that loads after destroy is released
        com.dormetix.ad.core.access.NativeAdAccess late = AdTestSupport.access("cu", null);
        AdSettings.setCustomAdAccessFactory((type, hola, provider) -> late);
        ad = new HolaNativeAd(app(), "p");
        ad.loadAd();
        ad.destroy();
        // The listener registered on the access is fired by hand after destroy, and the ad is
        // expected to destroy the late access instead of keeping it.
        AdTestSupport.LISTENERS.get(late).onAdLoaded(late);
        assertTrue(AdTestSupport.DESTROYED.contains(late));
    }

    @Test
    public void expiryTableAndFolders() throws Exception {
        AdTestSupport config = AdTestSupport.setup(true);
        // A custom expiry of 1 ms for fb overrides the table; the other types keep the debug
        // table's values.
        config.customExpire.put("fb", 1L);
        assertEquals(1L, AdSettings.getExpireTime("fb"));
        assertEquals(3 * 60 * 1000L, AdSettings.getExpireTime("du"));
        assertEquals(3 * 60 * 1000L, AdSettings.getExpireTime("qq"));
        assertEquals(30 * 60 * 1000L, AdSettings.getExpireTime("an"));
        // FB in capitals does not pick up the custom value set for fb and gets 60 minutes.
        assertEquals(60 * 60 * 1000L, AdSettings.getExpireTime("FB"));
        config = AdTestSupport.setup(false);
        // A negative custom value is not used: in this mode fb falls back to 12 hours, and du gets
        // 40 minutes.
        config.customExpire.put("fb", -5L);
        assertEquals(12 * 60 * 60 * 1000L, AdSettings.getExpireTime("fb"));
        assertEquals(40 * 60 * 1000L, AdSettings.getExpireTime("du"));

        config.customExpire.put("fb", 1L);
        config.serial("p", "fb").place("fb", "p", "fb-1");
        NativeAd.serve("fb-1", "Fb", "", "", null, null, null);
        HolaNativeAd ad = load("p", new AdTestSupport.Events());
        // With a 1 ms expiry, 5 ms of sleep is enough for the loaded ad to count as expired.
        Thread.sleep(5);
        assertTrue(ad.isExpired());

        AdSettings.setDownloadPath("/tmp/ads/img", "/tmp/ads/sdk");
        assertEquals("/tmp/ads/img", AdSettings.getImagePath(app()));
        assertEquals("/tmp/ads/sdk", AdSettings.getSdkDownloadTargetPath(app()));
        // An empty image path and a null SDK path both fall back to the defaults: the app's sdk
        // dir and a folder named .ad.
        AdSettings.setDownloadPath("", null);
        assertEquals(app().getDir("sdk", 0).getAbsolutePath(), AdSettings.getSdkDownloadTargetPath(app()));
        assertEquals(".ad", new File(AdSettings.getImagePath(app())).getName());
        // before setup the set paths are not used
        AdSettings.setDownloadPath("/tmp/ads/img", "/tmp/ads/sdk");
        try {
            AdSettings.setup(app(), false, null);
        } catch (RuntimeException expected) {
        }
        assertEquals(app().getDir("sdk", 0).getAbsolutePath(), AdSettings.getSdkDownloadTargetPath(app()));
    }
}
