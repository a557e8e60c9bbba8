// Stand-in for Play services' ad id service, which TrackingManager.init reaches by reflection:
// one random id for the life of the process, and a limit-ad-tracking flag that the host sets.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient {
    private static final String id = UUID.randomUUID().toString();
    public static boolean limitAdTracking = false;

    public static Info getAdvertisingIdInfo(Context context) {
        return new Info();
    }

    public static class Info {
        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }
}
