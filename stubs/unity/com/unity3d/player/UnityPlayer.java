// Stand-in for the Unity engine's UnityPlayer: only what TrackingManagerAccesser reads.
// A Unity game brings the real class; this one stays out of the SDK's jar.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
