/*
 * Static entry points for Unity scripts, each forwarding to the TrackingManager singleton. init
 * uses UnityPlayer.currentActivity as the context. Call
 * disableAndroidIdFallbackOnNoAdvertisementId before init if it should apply to a stored install
 * URL.
 */
package com.dortelix.hunt;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class TrackingManagerAccesser {
    public static void trackEvent ( final String event_name, final String event_value ){
        Log.i("tracker", "TrackingManagerAccesser trackEvent");
        TrackingManager.getInstance().trackEvent(event_name, event_value);
    }

    public static void init (){
        Log.i("tracker", "TrackingManagerAccesser init");
        // Must run before trackEvent; until then the manager has no context and drops events.
        TrackingManager.getInstance().init(UnityPlayer.currentActivity);
    }

    public static void disableAndroidIdFallbackOnNoAdvertisementId ( boolean shouldDisable ){
        Log.i("tracker", "TrackingManagerAccesser disableAndroidIdFallbackOnNoAdvertisementId");
        TrackingManager.getInstance().disableAndroidIdFallbackOnNoAdvertisementId(shouldDisable);
    }

    public static void invalidate (){
        Log.i("tracker", "TrackingManagerAccesser invalidate");
        TrackingManager.getInstance().invalidate();
    }
}
