/*
 * Drives the TrackingManager singleton against a local EventServer, which the SDK's HTTPS traffic
 * reaches through the proxy system properties; each request target is rebuilt into a full URL and
 * queued in hits. Because the singleton outlives each test, setUp resets its fields, the
 * ad-tracking flag and ANDROID_ID. A test seeds the stored install URL, then calls init,
 * trackEvent, makeEventHit or invalidate, and polls hits while idling the main looper so that
 * posted work and broadcasts run. The tests cover which id is appended, when the stored URL is
 * sent and removed, silence while offline, redirects and the Unity bridge.
 */
package com.dortelix.hunt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;

import com.android.vending.PlayStore;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;

import example.tracker.EventServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TrackingManagerTest {
    /**
     * The install URL the receivers store for the referrer part click42.
     */
    private static final String STORED = Constants.EVENT_URL_BASE_PATH + "eventid=1001&rf=click42";

    /**
     * Filled on the server's thread and read on the test thread, hence a blocking queue.
     */
    private final BlockingQueue<String> hits = new LinkedBlockingQueue<>();
    private ServerSocket server;
    private Application app;
    private TrackingManager manager;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is then given to the proxy property.
        server = EventServer.start(0, target -> {
            // The server sees only the request target, so resolving it against the base path gives
            // back a full URL comparable with Constants.EVENT_URL_BASE_PATH strings.
            String hit = URI.create(Constants.EVENT_URL_BASE_PATH).resolve(target).toString();
            hits.add(hit);
            // hop=1 answers 302 to hop=2, hop=2 answers 307 to hop=3, anything else 200; a
            // redirect adds a Location header after the status.
            int hop = hit.endsWith("hop=1") ? 302 : hit.endsWith("hop=2") ? 307 : 200;
            return hop == 200 ? "200 OK" : hop + " Redirect\r\nLocation: " + Constants.EVENT_URL_BASE_PATH + "hop=" + (hop == 302 ? 2 : 3);
        });
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "" + server.getLocalPort());

        app = RuntimeEnvironment.getApplication();
        manager = TrackingManager.getInstance();
        // The singleton keeps these from the previous test, so each test clears them.
        manager.advertiserId = null;
        manager.installReceiver = null;
        manager.clickId = null;
        manager.disableAndroidIdFallback = false;
        AdvertisingIdClient.limitAdTracking = false;
        // A fixed ANDROID_ID lets tests compare the exact aid= value.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    /**
     * Up to 100 polls of 100 ms, about 10 s, idling the main looper before each; a null result
     * means no hit arrived, which the negative tests assert.
     */
    private String nextHit() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String hit = hits.poll(100, TimeUnit.MILLISECONDS);
            if (hit != null)
                return hit;
        }
        return null;
    }

    private void store(String url) {
        app.getSharedPreferences("InstallReferrer", Context.MODE_PRIVATE).edit().putString("referrerUrl", url).commit();
    }

    private boolean stored() {
        return app.getSharedPreferences("InstallReferrer", Context.MODE_PRIVATE).contains("referrerUrl");
    }

    /**
     * Waits at most 100 times 50 ms, about 5 s, and returns quietly on timeout, leaving the
     * caller's next assertion to fail.
     */
    private static void awaitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
            Thread.sleep(50);
    }

    private void awaitProcessReceiver() throws InterruptedException {
        awaitUntil(() -> !shadowOf(app).getReceiversForIntent(new Intent("com.dortelix.hunt.track.process")).isEmpty());
    }

    @Test
    public void initSendsStoredInstallUrlWithAdvertisingId() throws Exception {
        store(STORED);
        manager.init(app);
        String hit = nextHit();
        // The advertising id is appended right after the stored URL; other parameters may follow.
        assertTrue(hit, hit.startsWith(STORED + "&advid=" + AdvertisingIdClient.getAdvertisingIdInfo(app).getId()));
        assertFalse(hit.contains("&aid="));

        // sent once: the next start waits for a referrer instead of sending it again
        awaitUntil(() -> !stored());
        // With nothing stored, init is expected to register the install receiver instead.
        manager.init(app);
        awaitProcessReceiver();
        assertNotNull(manager.installReceiver);
    }

    @Test
    public void initFallsBackToAndroidIdUnlessDisabled() throws Exception {
        store(STORED);
        // With ad tracking limited there is no ad id, so the ANDROID_ID is appended as aid; the
        // exact match shows that nothing else is added.
        AdvertisingIdClient.limitAdTracking = true;
        manager.init(app);
        assertEquals(STORED + "&aid=a1b2c3", nextHit());

        manager.disableAndroidIdFallbackOnNoAdvertisementId(true);
        // Waits for the first send to remove its URL, so that removal cannot land after the new
        // store.
        awaitUntil(() -> !stored());
        store(STORED);
        manager.init(app);
        // With the fallback disabled, the URL goes out with no id at all.
        assertEquals(STORED, nextHit());
    }

    @Test
    public void noHitsWhileOffline() throws Exception {
        // A null active network counts as offline, so neither the stored URL nor the event may be
        // sent.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        store(STORED);
        manager.init(app);
        manager.trackEvent("purchase", "42");
        assertNull(nextHit());
    }

    @Test
    public void referrerAfterInitSendsInstallHitWithReferrerTimes() throws Exception {
        manager.init(app);
        awaitProcessReceiver();
        // The click and install-begin seconds given here come back in the hit as rct and ibt.
        PlayStore.install(app, "9a115815^^click42", 1700000000L, 1700000100L);
        app.sendBroadcast(InstallReceiversTest.referrerIntent("9a115815^^click42"));

        String hit = nextHit();
        assertTrue(hit, hit.startsWith(STORED));
        assertTrue(hit, hit.contains("&advid=") && hit.contains("&rct=1700000000&ibt=1700000100"));
        awaitUntil(() -> !stored());
        assertFalse(stored());
    }

    @Test
    public void noInstallHitWithoutPlayStoreOrAfterInvalidate() throws Exception {
        manager.init(app);
        awaitProcessReceiver();
        // Without the Play Store installed, the referrer alone brings no install hit.
        new InstallReceiver().onReceive(app, InstallReceiversTest.referrerIntent("click42"));
        assertNull(nextHit());

        PlayStore.install(app, "click42", 1, 2);
        // After invalidate, the process broadcast finds no receiver, so no hit follows.
        manager.invalidate();
        assertNull(manager.installReceiver);
        app.sendBroadcast(new Intent("com.dortelix.hunt.track.process"));
        assertNull(nextHit());
    }

    @Test
    public void trackEventSendsNameValueAndDefaultQuery() throws Exception {
        manager.init(app);
        // Waits for the ad id lookup, so that both events carry advid.
        awaitUntil(() -> manager.advertiserId != null);
        manager.trackEvent("purchase", "42");
        manager.trackEvent("level", "7"); // right after the first: both go out
        String first = nextHit(), second = nextHit();
        // The two events may arrive in either order, so the hit is picked by content.
        String hit = first.contains("purchase") ? first : second;
        // An event hit carries the value as eventid, then the ad id, and later the package as an.
        assertTrue(hit, hit.startsWith(Constants.EVENT_URL_BASE_PATH + "&eventName=purchase&eventid=42&advid="));
        assertTrue(hit, hit.contains("&an=com.dortelix.hunt&m="));
        assertTrue(second, (first + second).contains("&eventName=level&eventid=7&advid="));
    }

    @Test
    public void eventHitFollowsRedirects() throws Exception {
        // makeEventHit follows the 302 and then the 307, so three requests arrive in order.
        manager.makeEventHit(Constants.EVENT_URL_BASE_PATH + "hop=1");
        assertEquals(Constants.EVENT_URL_BASE_PATH + "hop=1", nextHit());
        assertEquals(Constants.EVENT_URL_BASE_PATH + "hop=2", nextHit());
        assertEquals(Constants.EVENT_URL_BASE_PATH + "hop=3", nextHit());
        // An immediate poll shows that no fourth request followed the 200.
        assertNull(hits.poll());
    }

    @Test
    public void unityBridgeDrivesTheOneTrackingManager() throws Exception {
        // The bridge takes its context from UnityPlayer.currentActivity, so it is set before init.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        TrackingManagerAccesser.disableAndroidIdFallbackOnNoAdvertisementId(true);
        TrackingManagerAccesser.init();
        awaitProcessReceiver();
        assertNotNull(manager.installReceiver);
        TrackingManagerAccesser.trackEvent("level", "7");
        assertTrue(nextHit().contains("&eventName=level&eventid=7"));

        TrackingManagerAccesser.invalidate();
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent("com.dortelix.hunt.track.process")).isEmpty());
        // invalidate unregisters the receiver but leaves the fallback setting as it was.
        assertTrue(manager.disableAndroidIdFallback);
    }
}
