/*
 * Part of the Flutter stand-in: a console that plays the Dart side of the running app. Each line
 * is a method call, "CHANNEL METHOD [JSON arguments] [&]", or a device act (see README); a call
 * waits for its reply unless it ends in "&". Arguments of the form "@file:PATH" are sent as the
 * file's bytes; byte arrays in replies are written to files and printed as "@file:PATH".
 */
package dartside

import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.MediaStore
import android.telephony.TelephonyManager
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

fun main() {
	val result = JUnitCore.runClasses(ConsoleSession::class.java)
	result.failures.forEach { println("console failed: ${it.trace}") }
	System.exit(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(AppRunner::class)
class ConsoleSession {
	private val dart = DartSide()
	// Each session writes reply bytes to a folder of its own.
	private val outDir = java.nio.file.Files.createTempDirectory("dart-console").toFile()
	private var fileCount = 0
	private val pending = mutableListOf<Pair<String, () -> Reply?>>()

	@Test
	fun session() {
		dart.onEvent = { channel, event -> println("event $channel: ${show(event)}") }
		dart.onDartCall = { channel, method, arguments -> println("dart $channel $method: ${show(arguments)}") }
		dart.launch()
		Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")
		println("ready")
		// Lines are read on their own thread, so the app runs, its clock following real time,
		// while the console waits for the next one.
		val lines = java.util.concurrent.LinkedBlockingQueue<String>()
		Thread {
			System.`in`.bufferedReader().forEachLine { lines.put(it) }
			lines.put("quit")
		}.apply { isDaemon = true }.start()
		while (true) {
			printReplies()
			val line = lines.poll()?.trim() ?: run {
				dart.runUntil(5, clockRate = 1) { false }
				null
			} ?: continue
			if (line.isEmpty() || line.startsWith("#")) continue
			if (line == "quit") break
			try {
				perform(line)?.let(::println)
			} catch (e: Exception) {
				println("failed: $e")
			}
		}
		// Calls still running get their replies before the session ends.
		dart.runUntil(120_000, clockRate = 1) { printReplies(); pending.isEmpty() }
		dart.controller.pause().stop().destroy()
	}

	private fun perform(line: String): String? {
		val words = line.split(Regex("\\s+"), limit = 3)
		val rest = line.substringAfter(' ', "").trim()
		return when (words[0]) {
			"listen" -> { dart.listen(rest); "listening $rest" }
			"cancel" -> { dart.cancel(rest); "cancelled $rest" }
			"launch" -> {
				if (dart.runCatching { controller }.isSuccess) dart.controller.pause().stop().destroy()
				dart.launch(if (rest.isEmpty()) null else intentOf(JSONObject(rest)))
				"launched"
			}
			"intent" -> { dart.deliverIntent(intentOf(JSONObject(rest))); "delivered" }
			"answer" -> {
				val files = rest.split(Regex("\\s+")).drop(1)
				val started = dart.answerStartedForResult(words.getOrNull(1) == "ok", files.map { Uri.fromFile(File(it)) })
				if (started == null) "nothing was started for a result" else "answered ${started.action}"
			}
			"started" -> shadowStarted()
			"locale" -> { dart.changeLocale(rest); "locale $rest" }
			"callstate" -> {
				dart.setCallState(
					when (rest) {
						"ringing" -> TelephonyManager.CALL_STATE_RINGING
						"offhook" -> TelephonyManager.CALL_STATE_OFFHOOK
						else -> TelephonyManager.CALL_STATE_IDLE
					},
				)
				"call state $rest"
			}
			"network" -> "answered ${dart.answerNetworkRequests(rest == "available")} network request(s)"
			"dialog" -> if (dart.closeDialog()) "dialog closed" else "no dialog open"
			"notifications" -> show(dart.notifications())
			"webview" -> rest.split(Regex("\\s+")).map { it.toInt() }.let { (width, height) -> dart.showWebView(width, height); "web view ${width}x$height shown" }
			"media" -> {
				val files = rest.split(Regex("\\s+")).map { File(it) }
				files.forEach { dart.context.contentResolver.insert(MediaStore.Files.getContentUri("external"), MediaStoreStandIn.rowOf(it)) }
				"indexed ${files.size} file(s)"
			}
			"allow" -> {
				when (rest) {
					"installs" -> shadowOf(dart.context.packageManager).setCanRequestPackageInstalls(true)
					"battery" -> shadowOf(dart.context.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(dart.context.packageName, true)
					else -> return "unknown command: $line"
				}
				"allowed $rest"
			}
			"run" -> { dart.runUntil(rest.toLong(), clockRate = 1) { false }; "ran ${rest.toLong()} ms" }
			else -> {
				if (!words[0].contains('/') || words.size < 2) return "unknown command: $line"
				// A call ending in " &" does not wait for its reply, e.g. one that waits for a device act.
				val wait = !line.endsWith(" &")
				val arguments = words.getOrNull(2)?.removeSuffix("&")?.trim()?.takeIf { it.isNotEmpty() }?.let { fromJson(JSONTokener(it).nextValue()) }
				val method = words[1].removeSuffix("&").trim()
				val reply = dart.send(words[0], method, arguments)
				pending += (if (wait) "" else "$method: ") to reply
				if (wait) dart.runUntil(120_000, clockRate = 1) { printReplies(); reply() != null }
				null
			}
		}
	}

	/** Prints the replies that came; one to a call that did not wait names its method. */
	private fun printReplies() {
		pending.filter { it.second() != null }.forEach { (label, reply) ->
			when (val value = reply()) {
				is Reply.Success -> println("<- $label${show(value.value)}")
				is Reply.Error -> println("<- ${label}error ${value.code}: ${value.message}")
				else -> println("<- ${label}not implemented")
			}
			pending.removeAll { it.second === reply }
		}
	}

	private fun shadowStarted(): String {
		val started = shadowOf(dart.context as android.app.Application).peekNextStartedActivity()
			?: shadowOf(dart.activity).peekNextStartedActivity()
		return "started: ${started?.let { "${it.action} ${it.data ?: ""} ${it.type ?: ""}".trim() }}"
	}

	private fun intentOf(json: JSONObject): Intent {
		val intent = Intent(dart.context, com.dortelix.valmerex.MainActivity::class.java)
		json.optString("action").takeIf { it.isNotEmpty() }?.let { intent.action = it }
		json.optString("data").takeIf { it.isNotEmpty() }?.let { intent.data = Uri.parse(it) }
		json.optString("stream").takeIf { it.isNotEmpty() }?.let { intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(it)) }
		json.optJSONObject("extras")?.let { extras ->
			extras.keys().forEach { key ->
				when (val value = extras.get(key)) {
					is Int -> intent.putExtra(key, value)
					is Long -> intent.putExtra(key, value)
					is Boolean -> intent.putExtra(key, value)
					is Number -> intent.putExtra(key, value.toDouble())
					else -> intent.putExtra(key, value.toString())
				}
			}
		}
		return intent
	}

	/** JSON as Flutter's standard codec decodes it: maps, lists, ints, longs, doubles, strings, bytes. */
	private fun fromJson(value: Any?): Any? = when (value) {
		JSONObject.NULL, null -> null
		is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
		is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
		is String -> if (value.startsWith("@file:")) File(value.removePrefix("@file:")).readBytes() else value
		is java.math.BigDecimal -> value.toDouble()
		else -> value
	}

	private fun show(value: Any?): String = JSONObject.wrap(toJson(value))?.toString() ?: "null"

	private fun toJson(value: Any?): Any? = when (value) {
		null -> JSONObject.NULL
		is ByteArray -> File(outDir, "bytes-${++fileCount}.bin").apply { writeBytes(value) }.let { "@file:${it.path}" }
		is Map<*, *> -> JSONObject().apply { value.forEach { (k, v) -> put(k.toString(), toJson(v)) } }
		is List<*> -> JSONArray(value.map { toJson(it) })
		else -> value
	}
}
