/*
 * Stand-in for Flutter's FlutterFragmentActivity: it creates an engine in onCreate, lets the app
 * configure it (by default registering GeneratedPluginRegistrant, as Flutter does), attaches the
 * plugins to the activity, passes activity results to them and detaches them on destroy. No
 * Flutter view is drawn: the content is an empty frame.
 */
package io.flutter.embedding.android

import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

open class FlutterFragmentActivity : ComponentActivity() {
	var flutterEngine: FlutterEngine? = null
		private set
	private var activityBinding: ActivityPluginBinding? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(FrameLayout(this))
		val engine = FlutterEngine(this)
		flutterEngine = engine
		configureFlutterEngine(engine)
		activityBinding = ActivityPluginBinding(this).also { engine.plugins.attachToActivity(it) }
	}

	open fun configureFlutterEngine(flutterEngine: FlutterEngine) {
		Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
			.getMethod("registerWith", FlutterEngine::class.java)
			.invoke(null, flutterEngine)
	}

	@Deprecated("Deprecated in Android")
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		if (activityBinding?.onActivityResult(requestCode, resultCode, data) != true) {
			@Suppress("DEPRECATION")
			super.onActivityResult(requestCode, resultCode, data)
		}
	}

	override fun onDestroy() {
		flutterEngine?.plugins?.detachAll()
		super.onDestroy()
	}
}
