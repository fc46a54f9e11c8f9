/*
 * Stand-in for the Unity engine's UnityPlayer, which is not rebuilt here: only the call this
 * plug-in makes. A message to the game is logged as one line, so a run shows it and a test reads it.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnitySendMessage", gameObject + "." + method + "(" + message + ")");
    }
}
