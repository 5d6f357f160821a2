/*
 * Part of the Flutter stand-in: plays the Dart side of the app's channels. It launches MainActivity
 * on a device with connected Wi-Fi, sends method calls to a channel and waits for the reply while
 * the main looper runs, listens to event channels, records the calls plugins make to Dart, and
 * performs the device acts that jobs wait for. Like the system, it runs the services the app
 * starts and destroys those it stops or that stop themselves.
 */
package dartside

import android.app.Activity
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.dortelix.valmerex.MainActivity
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

sealed class Reply {
	data class Success(val value: Any?) : Reply()

	data class Error(val code: String, val message: String?) : Reply()

	object NotImplemented : Reply()
}

class DartSide {
	lateinit var controller: ActivityController<MainActivity>
	val activity: MainActivity get() = controller.get()
	val messenger: BinaryMessenger get() = activity.flutterEngine!!.dartExecutor.binaryMessenger
	val context: Context get() = RuntimeEnvironment.getApplication()

	private val services = LinkedHashMap<String, ServiceController<out Service>>()
	private var startId = 0
	private val lastStartIds = HashMap<String, Int>()

	/** Every event sent on a listened channel, and every call a plugin made to Dart. */
	val events = CopyOnWriteArrayList<Pair<String, Any?>>()
	val dartCalls = CopyOnWriteArrayList<Triple<String, String, Any?>>()
	var onEvent: (String, Any?) -> Unit = { _, _ -> }
	var onDartCall: (String, String, Any?) -> Unit = { _, _, _ -> }

	fun launch(intent: Intent? = null): MainActivity {
		connectWifi()
		// The device had the app installed from an APK file, by no store.
		shadowOf(context.packageManager).setInstallSourceInfo(context.packageName, null, null)
		controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
		bindDart()
		runFor(0)
		return activity
	}

	private fun bindDart() {
		messenger.dartSide = { channel, method, arguments ->
			dartCalls.add(Triple(channel, method, arguments))
			onDartCall(channel, method, arguments)
		}
	}

	/** Sends a method call; the returned function gives its reply once one came, else null. */
	fun send(channel: String, method: String, arguments: Any? = null): () -> Reply? {
		// A recreated activity has a new engine: its messenger is the one plugins call Dart on.
		bindDart()
		val handler = messenger.methodHandlers[channel] ?: return { Reply.NotImplemented }
		var reply: Reply? = null
		handler.onMethodCall(
			MethodCall(method, arguments),
			object : MethodChannel.Result {
				override fun success(result: Any?) { reply = Reply.Success(result) }

				override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
					reply = Reply.Error(errorCode, errorMessage)
				}

				override fun notImplemented() { reply = Reply.NotImplemented }
			},
		)
		return { reply }
	}

	fun call(channel: String, method: String, arguments: Any? = null, timeoutMs: Long = 120_000): Reply {
		val reply = send(channel, method, arguments)
		runUntil(timeoutMs) { reply() != null }
		return reply() ?: Reply.Error("timeout", "no reply within $timeoutMs ms")
	}

	/** The success value of a call; fails on any other reply. */
	fun value(channel: String, method: String, arguments: Any? = null): Any? =
		when (val reply = call(channel, method, arguments)) {
			is Reply.Success -> reply.value
			else -> throw AssertionError("$channel $method answered $reply")
		}

	fun listen(channel: String) {
		val handler = messenger.streamHandlers[channel] ?: throw IllegalStateException("no stream handler on $channel")
		handler.onListen(null, object : EventChannel.EventSink {
			override fun success(event: Any?) {
				events.add(channel to event)
				onEvent(channel, event)
			}

			override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = success(mapOf("error" to errorCode, "message" to errorMessage))

			override fun endOfStream() = success("end_of_stream")
		})
	}

	fun cancel(channel: String) {
		messenger.streamHandlers[channel]?.onCancel(null)
	}

	/**
	 * Runs the main looper until [done] holds or [timeoutMs] of real time passes; the device clock
	 * moves by the real time that passed, [clockRate] times over, so timers and retries come round.
	 */
	fun runUntil(timeoutMs: Long, clockRate: Long = 10, done: () -> Boolean): Boolean {
		var now = System.currentTimeMillis()
		val end = now + timeoutMs
		val looper = shadowOf(Looper.getMainLooper())
		while (true) {
			looper.idle()
			runServices()
			if (done()) return true
			if (System.currentTimeMillis() > end) return false
			Thread.sleep(2)
			val before = now
			now = System.currentTimeMillis()
			looper.idleFor(Duration.ofMillis((now - before) * clockRate))
		}
	}

	fun runFor(millis: Long) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
		runServices()
	}

	/** The running instance of a service of the app, or null. */
	@Suppress("UNCHECKED_CAST")
	fun <T : Service> service(type: Class<T>): T? = services[type.name]?.get() as T?

	private fun runServices() {
		val application = shadowOf(RuntimeEnvironment.getApplication())
		while (true) {
			val intent = application.nextStartedService ?: break
			val name = intent.component?.className ?: continue
			@Suppress("UNCHECKED_CAST")
			val controller = services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create() }
			lastStartIds[name] = ++startId
			controller.withIntent(intent).startCommand(0, startId)
		}
		while (true) {
			val intent = application.nextStoppedService ?: break
			services.remove(intent.component?.className)?.destroy()
		}
		// stopSelf(startId) stops a service only when startId is its latest start.
		services.values.filter { shadowOf(it.get()).run { isStoppedBySelf || stopSelfId == lastStartIds[it.get().javaClass.name] } }.forEach {
			services.remove(it.get().javaClass.name)
			it.destroy()
		}
		shadowOf(Looper.getMainLooper()).idle()
	}

	/** A new intent delivered to the running activity. */
	fun deliverIntent(intent: Intent) {
		controller.newIntent(intent)
		runFor(0)
	}

	/** Answers the activity last started for a result; [uris] become the picked content. */
	fun answerStartedForResult(ok: Boolean, uris: List<android.net.Uri> = emptyList()): Intent? {
		runFor(0)
		val started = shadowOf(activity).nextStartedActivityForResult ?: return null
		val data = Intent()
		if (uris.isNotEmpty()) {
			data.data = uris.first()
			data.clipData = android.content.ClipData.newRawUri(null, uris.first()).apply { uris.drop(1).forEach { addItem(android.content.ClipData.Item(it)) } }
		}
		shadowOf(activity).receiveResult(started.intent, if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED, data)
		runFor(0)
		return started.intent
	}

	/** A system locale change, as the activity's configuration change; the language tag e.g. "fr-FR". */
	fun changeLocale(languageTag: String) {
		val configuration = Configuration(activity.resources.configuration)
		configuration.setLocale(Locale.forLanguageTag(languageTag))
		Locale.setDefault(Locale.forLanguageTag(languageTag))
		controller.configurationChange(configuration)
	}

	fun setCallState(state: Int) {
		shadowOf(context.getSystemService(TelephonyManager::class.java)).setCallState(state)
		runFor(0)
	}

	/** Answers the Wi-Fi networks the app requested: available, or unavailable. Returns how many. */
	fun answerNetworkRequests(available: Boolean): Int {
		runFor(0)
		val manager = context.getSystemService(ConnectivityManager::class.java)!!
		val requested = shadowOf(manager).networkCallbacks.filter { it.javaClass.name.startsWith("com.valmerex") }
		requested.forEach { if (available) it.onAvailable(manager.activeNetwork!!) else it.onUnavailable() }
		runFor(0)
		return requested.size
	}

	/**
	 * A web view of [width]×[height] pixels in the activity's content, as the Dart side shows one.
	 * Robolectric's WebView has no provider to lay it out: its frame is set as layout would.
	 */
	fun showWebView(width: Int, height: Int): WebView {
		val webView = WebView(activity)
		activity.addContentView(webView, ViewGroup.LayoutParams(width, height))
		runFor(50)
		mapOf("mRight" to width, "mBottom" to height).forEach { (field, value) ->
			View::class.java.getDeclaredField(field).apply { isAccessible = true }.setInt(webView, value)
		}
		return webView
	}

	fun closeDialog(): Boolean {
		runFor(0)
		val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } ?: return false
		dialog.cancel()
		runFor(0)
		return true
	}

	/** The notifications shown: id, channel, title, text, subtext and the chronometer's base, if one runs. */
	fun notifications(): List<Map<String, Any?>> =
		context.getSystemService(NotificationManager::class.java)!!.activeNotifications.map { shown ->
			val extras = shown.notification.extras
			mapOf(
				"id" to shown.id,
				"channel" to shown.notification.channelId,
				"title" to extras.getCharSequence("android.title")?.toString(),
				"text" to extras.getCharSequence("android.text")?.toString(),
				"subText" to extras.getCharSequence("android.subText")?.toString(),
				"chronometer" to if (extras.getBoolean("android.showChronometer")) shown.notification.`when` else null,
			)
		}

	private fun connectWifi() {
		val manager = context.getSystemService(ConnectivityManager::class.java)!!
		val info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
		shadowOf(manager).setActiveNetworkInfo(info)
		val capabilities = ShadowNetworkCapabilities.newInstance()
		shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
		shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
		shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
		shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
	}
}
