/*
 * Plain stand-in for Unity's engine (com.unity3d.player.UnityPlayer), which is not rebuilt here.
 * It holds the current activity and logs every message sent to the C# side under the tag "Unity",
 * as "gameObject|method|message", so a run can read them.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
    public static final String TAG = "Unity";

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message)
    {
        Log.i(TAG, gameObject + "|" + method + "|" + message);
    }
}
