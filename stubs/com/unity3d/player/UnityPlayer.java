// Stand-in for Unity's player, the host engine that loads these plug-ins; it is not rebuilt here.
// It holds only the field the plug-ins read: the activity the game runs in, set by the host.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
