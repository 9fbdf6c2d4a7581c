// Stand-in for Unity's own UnityPlayer, which Unity's jar supplies in the game: it only logs what Unity would deliver.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer
{
    /**
     * Logs the game object, method and message, under the tag "UnityPlayer", as
     * "gameObject.method message".
     */
    public static void UnitySendMessage(String gameObject, String method, String message)
    {
        // Unity's own UnitySendMessage calls the named method on the named game object; this stub
        // delivers nothing and only writes the log line that the tests read.
        Log.i("UnityPlayer", gameObject + "." + method + " " + message);
    }
}
