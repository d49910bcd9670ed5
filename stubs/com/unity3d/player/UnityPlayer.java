/*
 * Stand-in for Unity's player, not Unity itself: only what the plug-ins call. The game sets
 * currentActivity; UnitySendMessage prints each message as one line on standard output, so a run
 * shows what the game receives. As Unity does, it loads the native library that implements the
 * plug-ins' native proxies (the stand-in in stubs/unity_native.c).
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    static {
        System.loadLibrary("unity");
    }

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + ": " + message);
    }
}
