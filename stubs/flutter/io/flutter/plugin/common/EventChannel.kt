/* Stand-in for Flutter's EventChannel: binds a stream handler to a channel name on the messenger. */
package io.flutter.plugin.common

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
	interface EventSink {
		fun success(event: Any?)

		fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

		fun endOfStream()
	}

	interface StreamHandler {
		fun onListen(arguments: Any?, events: EventSink?)

		fun onCancel(arguments: Any?)
	}

	fun setStreamHandler(handler: StreamHandler?) {
		if (handler == null) messenger.streamHandlers.remove(name) else messenger.streamHandlers[name] = handler
	}
}
