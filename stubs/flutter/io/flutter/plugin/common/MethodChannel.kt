/*
 * Stand-in for Flutter's MethodChannel: binds a handler to a channel name on the messenger, and
 * passes calls to Dart on to the messenger's Dart side.
 */
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
	interface Result {
		fun success(result: Any?)

		fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

		fun notImplemented()
	}

	fun interface MethodCallHandler {
		fun onMethodCall(call: MethodCall, result: Result)
	}

	fun setMethodCallHandler(handler: MethodCallHandler?) {
		if (handler == null) messenger.methodHandlers.remove(name) else messenger.methodHandlers[name] = handler
	}

	fun invokeMethod(method: String, arguments: Any?) {
		messenger.dartSide?.invoke(name, method, arguments)
	}
}
