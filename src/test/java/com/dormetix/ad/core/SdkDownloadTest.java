/*
 * Checks downloading of SDK jars against a local StubServer: a JSON info file names the jar URL
 * and a checksum, and the jar is saved under the SDK folder only when the checksum matches and the
 * URL is https. Further checks cover repeated attempts being held back, older jars of the same SDK
 * being deleted, and a failed download leaving the installed jar. SdkDownloadUtils.sDownloadingSdk
 * holds the keys of downloads in progress, and the tests poll it to know when a download is over.
 */
package com.dormetix.ad.core;

import static com.dormetix.ad.core.AdTestSupport.app;
import static com.dormetix.ad.core.AdTestSupport.load;
import static com.dormetix.ad.core.AdTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dormetix.ad.core.utils.SdkDownloadUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SdkDownloadTest {
    static final byte[] JAR = "bridge jar".getBytes(StandardCharsets.UTF_8);
    AdTestSupport config;

    @Before
    public void start() throws Exception {
        StubServer.start();
        StubServer.file("/sdk/bridge.jar", JAR);
        config = AdTestSupport.setup(false);
    }

    @After
    public void stop() {
        StubServer.stop();
    }

    /**
     * Counts recorded request paths with the given prefix, so the same path requested twice counts
     * 2.
     */
    static long count(String path) {
        return StubServer.requests().stream().filter(r -> r.startsWith(path)).count();
    }

    static void info(String name, String checksum) {
        info(name, checksum, "https");
    }

    /**
     * Serves /sdk/<name>.json holding the jar URL with the given scheme and the checksum; the
     * two-argument overload uses https.
     */
    static void info(String name, String checksum, String scheme) {
        StubServer.file("/sdk/" + name + ".json", ("{\"url\":\"" + scheme + "://d.adserver.example/sdk/bridge.jar\","
                + "\"checksum\":\"" + checksum + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void wrongChecksumLeavesNoJarAndRetriesAreThrottled() throws Exception {
        config.serial("p", "gg").place("gg", "p", "unit-1");
        // The checksum 123 does not match the jar bytes, so the jar is fetched once and then
        // discarded.
        info("ggna7571000-1", "123");
        AdTestSupport.Events events = new AdTestSupport.Events();
        load("p", events);
        // The first load gets no ad, since the jar is not in place yet, while the download runs in
        // the background.
        assertEquals("error:no ad loaded", events.list.get(0));
        waitFor(() -> count("/sdk/bridge.jar") == 1 && SdkDownloadUtils.sDownloadingSdk.isEmpty());
        assertFalse(new File(AdSettings.getSdkDownloadTargetPath(app()), "ggna7571000-1.jar").exists());

        config.serial("p", "gg");
        load("p", new AdTestSupport.Events());
        // a download starts synchronously by marking its key
        assertTrue(SdkDownloadUtils.sDownloadingSdk.isEmpty());
        // The info file was fetched only once, so the second load started no new download.
        assertEquals(1, count("/sdk/ggna7571000-1.json"));
    }

    @Test
    public void imJarIsDownloadedCheckedMovedAndOldOnesCleaned() throws Exception {
        config.imPropertyId = "acc-1";
        config.serial("p", "im").place("im", "p", "123");
        // The checksum is computed from the jar bytes themselves, so the downloaded jar passes the
        // check.
        info("inmobi-510-1", AdTestSupport.crc32(JAR, true));
        // An older inmobi jar already in the folder is expected to be deleted once the new one is
        // in place.
        File old = new File(AdSettings.getSdkDownloadTargetPath(app()), "inmobi-400-1.jar");
        Files.write(old.toPath(), JAR);
        File jar = new File(AdSettings.getSdkDownloadTargetPath(app()), "inmobi-510-1.jar");
        load("p", new AdTestSupport.Events());
        waitFor(jar::exists);
        assertTrue(count("/sdk/inmobi-510-1.json") == 1);
        assertEquals(new String(JAR, StandardCharsets.UTF_8), new String(Files.readAllBytes(jar.toPath()), StandardCharsets.UTF_8));
        assertFalse(old.exists());
    }

    static SdkDownloadUtils.Sdk sdk(final String key) {
        return new SdkDownloadUtils.Sdk() {
            @Override
            public String getKey(Context context) {
                return key;
            }

            @Override
            public String getDownloadInfoUrl(Context context) {
                // The info URL ends in -1.json, and the tests expect the jar to be saved as
                // <key>-1.jar.
                return "https://d.adserver.example/sdk/" + key + "-1.json";
            }
        };
    }

    @Test
    public void jarOverPlainHttpIsRefusedAndAFailedDownloadKeepsTheInstalledJar() throws Exception {
        // The info names an http URL: the jar is never requested and no file is written.
        info("plain-1", AdTestSupport.crc32(JAR, true), "http");
        SdkDownloadUtils.downloadSdk(app(), sdk("plain"));
        waitFor(SdkDownloadUtils.sDownloadingSdk::isEmpty);
        assertEquals(1, count("/sdk/plain-1.json"));
        assertEquals(0, count("/sdk/bridge.jar"));
        assertFalse(new File(AdSettings.getSdkDownloadTargetPath(app()), "plain-1.jar").exists());

        // no info is served for this one
        File installed = new File(AdSettings.getSdkDownloadTargetPath(app()), "other-1.jar");
        Files.write(installed.toPath(), JAR);
        // The info request for other fails, and the jar already installed under that name is left
        // as it was.
        SdkDownloadUtils.downloadSdk(app(), sdk("other"));
        waitFor(SdkDownloadUtils.sDownloadingSdk::isEmpty);
        assertTrue(installed.exists());
    }
}
