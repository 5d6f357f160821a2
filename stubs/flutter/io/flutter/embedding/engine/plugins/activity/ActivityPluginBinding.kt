/* Stand-in for Flutter's ActivityPluginBinding: the activity and its activity-result listeners. */
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import android.content.Intent
import io.flutter.plugin.common.PluginRegistry
import java.util.concurrent.CopyOnWriteArrayList

class ActivityPluginBinding(val activity: Activity) {
	private val resultListeners = CopyOnWriteArrayList<PluginRegistry.ActivityResultListener>()

	fun addActivityResultListener(listener: PluginRegistry.ActivityResultListener) {
		resultListeners.add(listener)
	}

	fun removeActivityResultListener(listener: PluginRegistry.ActivityResultListener) {
		resultListeners.remove(listener)
	}

	/** Hands a result to each listener until one consumes it, as Flutter does. */
	fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
		resultListeners.any { it.onActivityResult(requestCode, resultCode, data) }
}
