/* Stand-in for Flutter's ActivityAware: a plugin told about the activity it serves. */
package io.flutter.embedding.engine.plugins.activity

interface ActivityAware {
	fun onAttachedToActivity(binding: ActivityPluginBinding)

	fun onDetachedFromActivityForConfigChanges()

	fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)

	fun onDetachedFromActivity()
}
