/*
 * Checks under Robolectric how the install-referrer receivers turn a referrer broadcast into a
 * stored event URL under "referrerUrl" in the "InstallReferrer" preferences, and how
 * CustomInstallReceiver hands the broadcast on to other receivers. Two test receivers record what
 * reaches them in the static passedOn list, which setUp empties. passReferrerTo registers those
 * receivers, and CustomInstallReceiver with optional PASS_REFERRER_TO metadata, in the shadow
 * package manager. Tests either call onReceive directly or send a real broadcast and idle the main
 * looper so that manifest receivers run.
 */
package com.dortelix.hunt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InstallReceiversTest {
    static final String INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";
    /**
     * Static because the framework, not the test, creates the receivers that write here.
     */
    static List<String> passedOn = new ArrayList<>();

    public static class FirstAppReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps the referrer extra so a test can see that the forwarded intent still carries
            // it.
            passedOn.add("first:" + intent.getStringExtra("referrer"));
        }
    }

    public static class SecondAppReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            passedOn.add("second");
        }
    }

    private Application app;
    private SharedPreferences preferences;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        preferences = app.getSharedPreferences("InstallReferrer", Context.MODE_PRIVATE);
        // The static list outlives each test instance, so it must be emptied here.
        passedOn.clear();
    }

    static Intent referrerIntent(String referrer) {
        return new Intent(INSTALL_REFERRER).putExtra("referrer", referrer);
    }

    @Test
    public void installReceiverStoresInstallUrlAndBroadcastsProcess() {
        new InstallReceiver().onReceive(app, referrerIntent("campaign^^click42"));

        // For referrer "campaign^^click42" the stored URL carries the part after "^^" as rf twice,
        // then an=; InstallReceiver stores it even without the gating prefix.
        assertTrue(preferences.getString("referrerUrl", "").startsWith(Constants.EVENT_URL_BASE_PATH + "eventid=1001&rf=click42&rf=click42&an="));
        // The process broadcast is expected to be the first intent broadcast.
        assertEquals("com.dortelix.hunt.track.process", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void installReceiverIgnoresMissingReferrerAndOtherActions() {
        // One intent lacks the referrer extra and the other has a different action; neither may
        // store a URL or broadcast.
        new InstallReceiver().onReceive(app, new Intent(INSTALL_REFERRER));
        new InstallReceiver().onReceive(app, new Intent("other.ACTION").putExtra("referrer", "click42"));

        assertFalse(preferences.contains("referrerUrl"));
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    @Test
    public void manifestReceiverHandsOnFirstGatedReferrerOnly() {
        // An upper-case prefix still passes the gate, so the comparison ignores case.
        app.sendBroadcast(referrerIntent("9A115815^^click42"));
        shadowOf(Looper.getMainLooper()).idle();
        String stored = preferences.getString("referrerUrl", "");
        assertTrue(stored.contains("eventid=1001&rf=click42"));

        // A second gated referrer with another part must leave the first stored URL unchanged.
        app.sendBroadcast(referrerIntent("9a115815^^other"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(stored, preferences.getString("referrerUrl", ""));
    }

    @Test
    public void referrerWithoutPrefixIsNotStoredAndPrefixWithoutPartStoresNoRf() {
        // A referrer without the gating prefix stores nothing.
        new CustomInstallReceiver().onReceive(app, referrerIntent("0000^^click42"));
        assertNull(preferences.getString("referrerUrl", null));

        // Emptied so that contains below sees only what the second call stores.
        preferences.edit().clear().commit();
        // The prefix alone, with no "^^" part, still stores a URL, but without rf.
        new CustomInstallReceiver().onReceive(app, referrerIntent("9a115815"));
        assertFalse(preferences.getString("referrerUrl", "").contains("rf="));
        assertTrue(preferences.contains("referrerUrl"));
    }

    private void passReferrerTo(String value) {
        ActivityInfo custom = new ActivityInfo();
        custom.packageName = app.getPackageName();
        custom.name = CustomInstallReceiver.class.getName();
        // With a null value metaData stays null, which tests the default forwarding.
        if (value != null) {
            custom.metaData = new Bundle();
            custom.metaData.putString("PASS_REFERRER_TO", value);
        }
        shadowOf(app.getPackageManager()).addOrUpdateReceiver(custom);
        for (Class<?> receiver : new Class<?>[] {FirstAppReceiver.class, SecondAppReceiver.class}) {
            ComponentName name = new ComponentName(app, receiver);
            // IfNotPresent keeps repeated calls in one test from registering a receiver twice.
            shadowOf(app.getPackageManager()).addReceiverIfNotPresent(name);
            shadowOf(app.getPackageManager()).addIntentFilterForReceiver(name, new IntentFilter(INSTALL_REFERRER));
        }
    }

    @Test
    public void passesBroadcastToAllOtherReceiversByDefault() {
        passReferrerTo(null);
        new CustomInstallReceiver().onReceive(app, referrerIntent("9a115815^^click42"));
        // Both receivers get the intent, in the order they were registered, with its referrer
        // extra intact.
        assertEquals(List.of("first:click42", "second"), passedOn);
    }

    @Test
    public void passesBroadcastToNextReceiverOnlyOrNone() {
        passReferrerTo("ONLY_NEXT");
        // A referrer without the gating prefix is still forwarded; ONLY_NEXT reaches just the
        // first receiver.
        new CustomInstallReceiver().onReceive(app, referrerIntent("other"));
        assertEquals(List.of("first:other"), passedOn);

        passedOn.clear();
        // Reset so that the NONE call starts from the same state as the ONLY_NEXT call.
        preferences.edit().clear().commit();
        passReferrerTo("NONE");
        new CustomInstallReceiver().onReceive(app, referrerIntent("other"));
        assertTrue(passedOn.isEmpty());
    }
}
