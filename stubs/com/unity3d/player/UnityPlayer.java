// Stand-in for Unity's UnityPlayer (a whole engine, not rebuilt): each message that the activity
// sends to the game is written to the Android log under one tag, so a run shows, and a test reads,
// what the game would receive.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

	public static final String TAG = "Unity";

	/**
	 * Only logs; Unity calls the method on the named GameObject.
	 */
	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i(TAG, gameObject + "." + method + ": " + message);
	}
}
