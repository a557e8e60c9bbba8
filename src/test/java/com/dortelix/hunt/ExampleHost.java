package com.dortelix.hunt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.PlayStore;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The start: hosts the SDK under Robolectric as a Unity game on a device does. Not part of the test suite; run by
// mvn test -Dtest=ExampleHost -Dport=<event server port> -Dreferrer=<referrer> -DeventName=<name> -DeventValue=<value>
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    @Test
    public void run() throws Exception {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", System.getProperty("port", "8080"));
        String referrer = System.getProperty("referrer", "9a115815^^click42");
        Application app = RuntimeEnvironment.getApplication();

        long now = System.currentTimeMillis() / 1000;
        PlayStore.install(app, referrer, now - 120, now - 60);
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        TrackingManagerAccesser.init();
        awaitHits();

        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        awaitHits();
        TrackingManagerAccesser.trackEvent(System.getProperty("eventName", "purchase"), System.getProperty("eventValue", "42"));
        awaitHits();
    }

    // runs what Android has queued on the main thread, then waits for the SDK's own threads
    private static void awaitHits() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getClass().getName().startsWith("com.dortelix.hunt"))
                thread.join(10000);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
