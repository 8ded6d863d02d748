package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for Unity's player class, which the Unity engine supplies on a phone. It holds only the
 * members the plug-in calls and is left out of the plug-in jar.
 */
public class UnityPlayer {
	public static Activity currentActivity;

	/**
	 * Only logs the message, tagged Unity, unlike Unity, which calls the named GameObject's
	 * method.
	 */
	public static void UnitySendMessage(String gameObject, String methodName, String message)
	{
		Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
	}
}
