/*
 * Stand-in for Flutter's FlutterEngine: no Dart VM, only the messenger the channels bind to and
 * the plugin registry. Plugins are attached to the engine when added and, when ActivityAware, to
 * the activity the engine serves.
 */
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine(context: Context) {
	class DartExecutor {
		val binaryMessenger = BinaryMessenger()
	}

	inner class Plugins {
		private val added = LinkedHashMap<Class<out FlutterPlugin>, FlutterPlugin>()
		private var activityBinding: ActivityPluginBinding? = null

		fun has(pluginClass: Class<out FlutterPlugin>): Boolean = added.containsKey(pluginClass)

		fun add(plugin: FlutterPlugin) {
			if (has(plugin.javaClass)) return
			added[plugin.javaClass] = plugin
			plugin.onAttachedToEngine(pluginBinding)
			activityBinding?.let { (plugin as? ActivityAware)?.onAttachedToActivity(it) }
		}

		internal fun attachToActivity(binding: ActivityPluginBinding) {
			activityBinding = binding
			added.values.filterIsInstance<ActivityAware>().forEach { it.onAttachedToActivity(binding) }
		}

		internal fun detachAll() {
			if (activityBinding != null) added.values.filterIsInstance<ActivityAware>().forEach { it.onDetachedFromActivity() }
			activityBinding = null
			added.values.forEach { it.onDetachedFromEngine(pluginBinding) }
			added.clear()
		}
	}

	val dartExecutor = DartExecutor()
	private val pluginBinding = FlutterPlugin.FlutterPluginBinding(context.applicationContext, dartExecutor.binaryMessenger)
	val plugins = Plugins()
}
