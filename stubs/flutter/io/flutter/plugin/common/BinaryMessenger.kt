/*
 * Stand-in for the Flutter engine's BinaryMessenger (the engine is not served anywhere reachable).
 * It holds the handlers that the app's channels register, by channel name, and hands calls that a
 * plugin makes to Dart to whoever plays the Dart side.
 */
package io.flutter.plugin.common

import java.util.concurrent.ConcurrentHashMap

class BinaryMessenger {
	val methodHandlers = ConcurrentHashMap<String, MethodChannel.MethodCallHandler>()
	val streamHandlers = ConcurrentHashMap<String, EventChannel.StreamHandler>()

	/** Receives every call a plugin makes to Dart: channel, method, arguments. */
	@Volatile
	var dartSide: ((String, String, Any?) -> Unit)? = null
}
