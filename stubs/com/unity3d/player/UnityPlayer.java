/*
 * Stand-in for the Unity engine, which loads the plugin and provides this class in its own classes.jar.
 * It is not part of the plugin's jar: it only prints what a Unity game object would receive and queues it
 * for the example and the tests.
 */
package com.unity3d.player;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class UnityPlayer
{
	/** "<gameObject> <methodName> <message>" for each call, in order. */
	public static final BlockingQueue <String> messages = new LinkedBlockingQueue <String> ();

	public static void UnitySendMessage (String gameObject, String methodName, String message)
	{
		String text = gameObject + " " + methodName + " " + message;
		System.out.println ("UnitySendMessage " + text);
		messages.add (text);
	}
}
