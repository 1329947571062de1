package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for Unity's UnityPlayer, which the Unity engine brings when it loads the plug-in; the
 * engine is not rebuilt here. It holds the game's current Activity and delivers each message by
 * logging it under one tag, so that a run shows what the game object receives.
 */
public class UnityPlayer {

	public static final String TAG = "UnityPlayer";

	public static Activity currentActivity;

	/**
	 * Only logs it; Unity calls that game object's method.
	 */
	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i(TAG, gameObject + "." + method + "(" + message + ")");
	}
}
