package com.unity3d.player;

import android.util.Log;

/** Stand-in for Unity's player: UnitySendMessage logs (tag "UnityPlayer") what the game's scripts would receive. */
public class UnityPlayer {

	public static void UnitySendMessage(String object, String method, String message) {
		Log.i("UnityPlayer", object + "." + method + "(" + message + ")");
	}
}
