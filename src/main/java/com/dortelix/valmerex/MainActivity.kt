/*
 * Hosts the Flutter UI and connects it to native Android features through a set of method channels
 * and one event channel, all registered in configureFlutterEngine. Launch intents are captured in
 * onCreate and onNewIntent and stored in SharedPreferences, and Dart later reads them once through
 * get-and-clear calls. Audio focus changes and phone call states go to Dart as plain strings on
 * one shared event sink. A system locale change does not recreate the activity at once. The new
 * locale is recorded, a splash-like overlay covers the screen, and the recreate runs a frame
 * later. The recreate is dropped if the locale switches back before it runs.
 */
package com.dortelix.valmerex

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView

import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen

import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener

import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import org.json.JSONArray
import org.json.JSONObject

class MainActivity : FlutterFragmentActivity() {
	/**
	 * Alpha 128 of 255 is about half opacity. It is passed as the second scrim of the light
	 * navigation bar style in onCreate.
	 */
	private val legacyNavigationBarScrim = Color.argb(128, 27, 27, 27)
	/**
	 * Each channel name must equal the string used on the Dart side. The first group uses a
	 * different prefix from the later ones, so the prefixes cannot be swapped.
	 */
	private val channelName = "com.dortelix.memoketai/recording_service"
	private val firebaseConfigChannelName = "com.dortelix.memoketai/firebase_config"
	private val mediaStoreChannelName = "com.dortelix.memoketai/media_store"
	private val notificationLaunchChannelName = "com.dortelix.memoketai/notification_launch"
	private val appUpgradeChannelName = "com.dortelix.valmerex/app_upgrade"
	private val appNavigationChannelName = "com.dortelix.valmerex/app_navigation"
	private val installReferrerChannelName = "com.dortelix.valmerex/install_referrer"
	private val onePagerEditorKeyboardChannelName =
		"com.dortelix.valmerex/one_pager_editor_keyboard"
	private val generalH5WebViewChannelName = "com.dortelix.valmerex/general_h5_webview"
	private val vibrateChannelName = "com.dortelix.valmerex/vibrate"
	/**
	 * The launch intent payload is stored here as a JSON string until
	 * getAndClearLastNotificationIntentExtras reads it and removes it.
	 */
	private val notificationPrefsName = "valmerex_notification_debug"
	private val notificationIntentKey = "last_notification_intent_extras"
	/**
	 * The most recent shared content URI is stored here until getAndClearLastSharedContentUri
	 * reads it and removes it.
	 */
	private val sharedImportPrefsName = "valmerex_shared_import"
	private val sharedImportUriKey = "last_shared_content_uri"
	private val importFileTimeResolver = ImportFileTimeResolver()
	/**
	 * Built from the application context on first use. The checkout and review bridges below are
	 * built from the activity itself.
	 */
	private val backgroundUploadBridge by lazy {
		BackgroundUploadBridge(applicationContext)
	}
	private val shopifyCheckoutBridge by lazy {
		ShopifyCheckoutBridge(this)
	}
	private val storeReviewRequestBridge by lazy {
		StoreReviewRequestBridge(this)
	}
	/**
	 * A new bridge is created on every configureFlutterEngine call. The old one is disposed first,
	 * and onDestroy disposes the current one and nulls the field.
	 */
	private var wifiSuggestionApprovalBridge: WifiSuggestionApprovalBridge? = null
	/**
	 * The language-tag list the current UI was built with. A recreate is owed whenever
	 * observedLocaleSignature differs from this value.
	 */
	private var appliedLocaleSignature = ""
	private var observedLocaleSignature = ""
	/**
	 * localeRestartScheduled stops a second recreate from being queued while one is already
	 * posted. pendingLocaleRestart records that the observed locale differs from the applied one.
	 */
	private var localeRestartScheduled = false
	private var pendingLocaleRestart = false
	/**
	 * The overlay shown while a locale recreate is pending. It is null when no overlay is
	 * attached.
	 */
	private var localeRestartOverlay: View? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		// installSplashScreen must run before super.onCreate, and so must the window styling
		// below.
		installSplashScreen()

		enableEdgeToEdge(
			statusBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
			navigationBarStyle =
				SystemBarStyle.light(Color.TRANSPARENT, legacyNavigationBarScrim),
		)
		if (
			android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q
		) {
			// This API exists from Q onward. Turning it off stops the system from drawing its own
			// contrast scrim over the transparent navigation bar.
			window.isNavigationBarContrastEnforced = false
		}

		super.onCreate(savedInstanceState)
		val initialConfiguration = resources.configuration
		// Both signatures start equal, so the activity starts with no restart pending.
		appliedLocaleSignature = localeSignature(initialConfiguration)
		observedLocaleSignature = appliedLocaleSignature
		// Captures the intent of a cold start. onNewIntent covers launches into an activity that
		// is already running.
		cacheNotificationIntentExtras(intent, "onCreate")
		cacheSharedImportUri(intent)
	}

	override fun onConfigurationChanged(newConfig: Configuration) {
		super.onConfigurationChanged(newConfig)
		// This is delivered only for configuration changes the activity handles itself. Other
		// changes recreate it without reaching here.
		updateObservedLocale(localeSignature(newConfig))
		maybeRestartForLocale()
	}

	/**
	 * Example: the applied signature is "en-US". A change to "fr-FR" sets pendingLocaleRestart. A
	 * change back to "en-US" before the posted recreate runs clears it and removes the overlay. A
	 * repeat of the observed value changes nothing, and an empty signature is ignored.
	 */
	private fun updateObservedLocale(signature: String) {
		if (signature.isEmpty()) {
			return
		}
		if (signature == observedLocaleSignature) {
			return
		}
		observedLocaleSignature = signature
		if (signature == appliedLocaleSignature) {
			pendingLocaleRestart = false
			hideLocaleRestartOverlay()
			Log.i("LocaleRestart", "System locale changed back; restart cancelled")
			return
		}

		pendingLocaleRestart = true
		Log.i(
			"LocaleRestart",
			"System locale changed at onConfigurationChanged: " +
				"$appliedLocaleSignature -> $observedLocaleSignature",
		)
	}

	/**
	 * The overlay is shown first so the screen stays covered while the activity is recreated. The
	 * recreate is deferred past the next animation frame and one more message, so the overlay can
	 * be drawn first.
	 */
	private fun maybeRestartForLocale() {
		if (!pendingLocaleRestart || localeRestartScheduled) return
		if (isFinishing || isDestroyed) return

		showLocaleRestartOverlay()
		localeRestartScheduled = true
		val rootView = window.decorView
		rootView.postOnAnimation {
			rootView.post {
				localeRestartScheduled = false
				// The locale may have switched back, or the activity may be finishing, while the
				// work was queued. So the state is checked again before recreating.
				if (!pendingLocaleRestart || isFinishing || isDestroyed) return@post

				pendingLocaleRestart = false
				appliedLocaleSignature = observedLocaleSignature
				Log.i("LocaleRestart", "Recreating Activity for system locale change")
				recreate()
			}
		}
	}

	/**
	 * Calling this again reuses the existing overlay, so only one is ever attached. It is
	 * clickable and focusable so touches and focus do not reach the Flutter view under it.
	 */
	private fun showLocaleRestartOverlay(): View {
		localeRestartOverlay?.let { return it }

		val overlay = View(this).apply {
			setBackgroundResource(R.drawable.launch_background)
			isClickable = true
			isFocusable = true
		}
		addContentView(
			overlay,
			ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT,
			),
		)
		overlay.bringToFront()
		localeRestartOverlay = overlay
		return overlay
	}

	private fun hideLocaleRestartOverlay() {
		// Removes the overlay only if it still has a parent, then forgets it so the next show
		// builds a fresh one.
		val overlay = localeRestartOverlay ?: return
		(overlay.parent as? ViewGroup)?.removeView(overlay)
		localeRestartOverlay = null
	}

	private fun localeSignature(configuration: Configuration): String {
		// Produces a comma-separated list such as "en-US,zh-TW". A change in the order of
		// preferred locales also counts as a change.
		return configuration.locales.toLanguageTags()
	}

	// ── AudioFocus state ──
	private var audioFocusEventSink: EventChannel.EventSink? = null
	/**
	 * Kept so that abandonAudioFocus can release the same request object that was granted.
	 */
	private var audioFocusRequest: AudioFocusRequest? = null
	/**
	 * Holds the registered callback so stopPhoneCallListener can unregister it. It is cast back
	 * with as?.
	 */
	private var phoneCallCallback: Any? = null // TelephonyCallback on API 31+, else PhoneStateListener

	/**
	 * Both permanent and transient loss map to "focus_lost". Any other code, such as a transient
	 * gain, sends nothing.
	 */
	private val focusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
		val event = when (focusChange) {
			AudioManager.AUDIOFOCUS_LOSS -> "focus_lost"
			AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> "focus_lost"
			AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> "focus_ducked"
			AudioManager.AUDIOFOCUS_GAIN -> "focus_gained"
			else -> null
		}
		if (event != null) {
			Log.i("AudioFocus", "Focus change: $event ($focusChange)")
			// Sends on the UI thread, because Flutter event sinks must be used from the platform
			// thread.
			runOnUiThread { audioFocusEventSink?.success(event) }
		}
	}

	override fun onDestroy() {
		// The orphan notification cleanup runs only while a recording session is active. The
		// foreground service stop and the listener and bridge teardown below run on every destroy,
		// and super.onDestroy runs last.
		if (RecordingSessionStore.isActive(this)) {
			Log.w(
				"RecordingFgService",
				"MainActivity.onDestroy with active recording session: stopping foreground service",
			)
			RecordingNotificationChannelHandler.cleanupIfOrphan(this)
		}
		DeviceRecordingForegroundService.stop(this)
		stopPhoneCallListener()
		abandonAudioFocus()
		backgroundUploadBridge.dispose()
		wifiSuggestionApprovalBridge?.dispose()
		wifiSuggestionApprovalBridge = null
		super.onDestroy()
	}

	override fun onNewIntent(intent: android.content.Intent) {
		super.onNewIntent(intent)
		// setIntent makes later getIntent calls return this newer intent rather than the launch
		// one.
		setIntent(intent)
		cacheNotificationIntentExtras(intent, "onNewIntent")
		cacheSharedImportUri(intent)
	}

	override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
		super.configureFlutterEngine(flutterEngine)
		// The has() check keeps NoteImagePickerPlugin from being added twice to the same engine.
		if (!flutterEngine.plugins.has(NoteImagePickerPlugin::class.java)) {
			flutterEngine.plugins.add(NoteImagePickerPlugin())
		}
		RecordingBatterySettingsBridge.register(
			applicationContext,
			flutterEngine.dartExecutor.binaryMessenger,
		)
		// Disposes any bridge from an earlier engine setup before replacing it, so only one stays
		// bound.
		wifiSuggestionApprovalBridge?.dispose()
		wifiSuggestionApprovalBridge = WifiSuggestionApprovalBridge(
			this,
			flutterEngine.dartExecutor.binaryMessenger,
		)
		RecordingNotificationChannelHandler.cleanupIfOrphan(this)
		MethodChannel(
			flutterEngine.dartExecutor.binaryMessenger,
			appNavigationChannelName,
		).setMethodCallHandler { call, result ->
			when (call.method) {
				"moveTaskToBack" -> result.success(moveTaskToBack(true))
				else -> result.notImplemented()
			}
		}
		MethodChannel(flutterEngine.dartExecutor.binaryMessenger, channelName).setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
			if (call.method == "syncDeviceRecordingNotification") {
				// This method is handled before the notification handler sees the call. Unmatched
				// calls then pass to RecordingNotificationChannelHandler.handle, and only calls it
				// refuses reach the when below.
				DeviceRecordingForegroundService.sync(this, call, result)
				return@setMethodCallHandler
			}
			if (RecordingNotificationChannelHandler.handle(this, call, result)) {
				return@setMethodCallHandler
			}
			when (call.method) {
				"beginWifiTransferForeground" -> {
					try {
						val intent = android.content.Intent(this, WifiTransferForegroundService::class.java)
						// ContextCompat.startForegroundService already falls back to startService
						// below O. That is why the audio import branch calls it without this
						// check.
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
							androidx.core.content.ContextCompat.startForegroundService(this, intent)
						} else {
							startService(intent)
						}
						result.success(true)
					} catch (e: Exception) {
						// Start failures reach Dart as SERVICE_ERROR results instead of being
						// thrown on the platform thread.
						result.error("SERVICE_ERROR", "Failed to start WiFi transfer foreground: ${e.message}", null)
					}
				}
				"beginAudioImportForeground" -> {
					try {
						val intent = android.content.Intent(this, AudioImportForegroundService::class.java)
						androidx.core.content.ContextCompat.startForegroundService(this, intent)
						result.success(true)
					} catch (e: Exception) { result.error("SERVICE_ERROR", e.message, null) }
				}
				"endWifiTransferForeground" -> {
					try {
						val intent = android.content.Intent(this, WifiTransferForegroundService::class.java)
						// stopService on a service that is not running does not throw. It just
						// returns false, and the result here is still true.
						stopService(intent)
						result.success(true)
					} catch (e: Exception) {
						result.error("SERVICE_ERROR", "Failed to stop WiFi transfer foreground: ${e.message}", null)
					}
				}
				"endAudioImportForeground" -> {
					try {
						val intent = android.content.Intent(this, AudioImportForegroundService::class.java)
						stopService(intent)
						result.success(true)
					} catch (e: Exception) { result.error("SERVICE_ERROR", e.message, null) }
				}
				else -> result.notImplemented()
			}
		}

		MethodChannel(flutterEngine.dartExecutor.binaryMessenger, notificationLaunchChannelName).setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
			val method = call.method
			// Reads the payload, then removes it, so each stored payload is handed to Dart at most
			// once. Dart receives null when nothing is stored.
			if (method == "getAndClearLastNotificationIntentExtras") {
				try {
					val prefs = getSharedPreferences(notificationPrefsName, MODE_PRIVATE)
					val json = prefs.getString(notificationIntentKey, null)
					if (json != null) {
						prefs.edit().remove(notificationIntentKey).apply()
					}
					result.success(json)
				} catch (e: Exception) {
					result.error("NOTIFICATION_INTENT_ERROR", "Failed to read notification intent extras: ${e.message}", null)
				}
				return@setMethodCallHandler
			}
			result.notImplemented()
		}

		MethodChannel(
			flutterEngine.dartExecutor.binaryMessenger,
			installReferrerChannelName,
		).setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
			if (call.method == "getInstallReferrer") {
				// The result is completed later, from the referrer client's callback rather than
				// here.
				readInstallReferrer(result)
				return@setMethodCallHandler
			}
			result.notImplemented()
		}

		MethodChannel(
			flutterEngine.dartExecutor.binaryMessenger,
			onePagerEditorKeyboardChannelName,
		).setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
			if (call.method == "show") {
				showOnePagerEditorKeyboard(result)
				return@setMethodCallHandler
			}
			result.notImplemented()
		}

		MethodChannel(
			flutterEngine.dartExecutor.binaryMessenger,
			generalH5WebViewChannelName,
		).setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
			if (call.method == "applyGeneralH5ZoomSettings") {
				applyGeneralH5ZoomSettings(result)
				return@setMethodCallHandler
			}
			result.notImplemented()
		}

		MethodChannel(flutterEngine.dartExecutor.binaryMessenger, appUpgradeChannelName).setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
			when (call.method) {
				"getInstallSource" -> {
					try {
						result.success(getInstallSource())
					} catch (e: Exception) {
						result.error("INSTALL_SOURCE_ERROR", "Failed to read install source: ${e.message}", null)
					}
				}
				"installApk" -> {
					try {
						val apkPath = call.argument<String>("apkPath")
						// A null, empty or whitespace-only apkPath is rejected before any file
						// check.
						if (apkPath.isNullOrBlank()) {
							result.error("INVALID_ARGS", "apkPath is empty", null)
						} else {
							result.success(installApk(apkPath))
						}
					} catch (e: Exception) {
						result.error("INSTALL_APK_ERROR", "Failed to install apk: ${e.message}", null)
					}
				}
				"ensureInstallPermission" -> {
					try {
						result.success(ensureInstallPermission())
					} catch (e: Exception) {
						result.error("INSTALL_PERMISSION_ERROR", "Failed to check install permission: ${e.message}", null)
					}
				}
				else -> result.notImplemented()
			}
		}

		setupMediaStoreChannel(flutterEngine)
		setupVibrateChannel(flutterEngine)
		setupAudioFocusChannel(flutterEngine)
		VoiceProfileRecordingService.register(
			applicationContext,
			flutterEngine.dartExecutor.binaryMessenger,
		)
		backgroundUploadBridge.register(flutterEngine.dartExecutor.binaryMessenger)
		shopifyCheckoutBridge.register(flutterEngine.dartExecutor.binaryMessenger)
		storeReviewRequestBridge.register(flutterEngine.dartExecutor.binaryMessenger)
	}

	/**
	 * The target is the largest visible WebView by area. Widths are widened to Long before
	 * multiplying so the product cannot overflow Int. If none is found yet, one retry is posted to
	 * the decor view, but Dart is answered false at once and the retry's outcome is only logged.
	 */
	private fun applyGeneralH5ZoomSettings(result: MethodChannel.Result) {
		try {
			fun apply(webView: WebView) {
				webView.settings.apply {
					// Honors the page's viewport and does not zoom out to fit the overview. Pinch
					// zoom is enabled, and the on-screen zoom buttons are hidden.
					useWideViewPort = true
					loadWithOverviewMode = false
					setSupportZoom(true)
					setBuiltInZoomControls(true)
					displayZoomControls = false
				}
			}

			val webView = findVisibleWebViews(window.decorView)
				.maxByOrNull { view ->
					view.width.toLong() * view.height.toLong()
				}
			if (webView == null) {
				window.decorView.post {
					findVisibleWebViews(window.decorView)
						.maxByOrNull { view ->
							view.width.toLong() * view.height.toLong()
						}
						?.let { retryWebView ->
							apply(retryWebView)
							Log.i("MainActivity", "Applied general H5 zoom settings (retry)")
						}
				}
				result.success(false)
				return
			}

			apply(webView)
			Log.i("MainActivity", "Applied general H5 zoom settings to WebView")
			result.success(true)
		} catch (e: Exception) {
			Log.e("MainActivity", "applyGeneralH5ZoomSettings failed: ${e.message}", e)
			result.error("H5_ZOOM_ERROR", e.message, null)
		}
	}

	/**
	 * Focus is requested at once and then again after 60 ms. After that it restarts input on the
	 * WebView, asks the insets controller (R and later) and the IME to show the keyboard, and
	 * answers true if either the IME reports shown or the WebView holds focus. It answers false if
	 * there is no WebView or it detached in the meantime.
	 */
	private fun showOnePagerEditorKeyboard(result: MethodChannel.Result) {
		val webView = findVisibleWebViews(window.decorView).maxByOrNull { view ->
			view.width.toLong() * view.height.toLong()
		}
		if (webView == null) {
			result.success(false)
			return
		}

		webView.isFocusable = true
		webView.isFocusableInTouchMode = true
		webView.requestFocusFromTouch()
		webView.requestFocus(View.FOCUS_DOWN)

		webView.postDelayed({
			if (!webView.isAttachedToWindow) {
				result.success(false)
				return@postDelayed
			}

			webView.requestFocus(View.FOCUS_DOWN)
			val inputMethodManager =
				getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
			inputMethodManager.restartInput(webView)
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
				webView.windowInsetsController?.show(WindowInsets.Type.ime())
			}
			val shown = inputMethodManager.showSoftInput(
				webView,
				InputMethodManager.SHOW_IMPLICIT,
			)
			result.success(shown || webView.hasFocus())
		}, 60L)
	}

	/**
	 * Depth-first walk that includes the root itself. It also searches inside matching WebViews,
	 * since they are ViewGroups. Only views that are shown and have a non-zero width and height
	 * are collected.
	 */
	private fun findVisibleWebViews(root: View): List<WebView> {
		val webViews = mutableListOf<WebView>()
		if (root is WebView && root.isShown && root.width > 0 && root.height > 0) {
			webViews.add(root)
		}
		if (root is ViewGroup) {
			for (index in 0 until root.childCount) {
				webViews.addAll(findVisibleWebViews(root.getChildAt(index)))
			}
		}
		return webViews
	}

	/**
	 * Opens one referrer connection per call. OK answers with a map of the referrer fields, every
	 * other response code answers null, and the finally block closes the connection after that
	 * single read. If startConnection itself throws, the client is closed and Dart gets
	 * INSTALL_REFERRER_ERROR.
	 */
	private fun readInstallReferrer(result: MethodChannel.Result) {
		val client = InstallReferrerClient.newBuilder(this).build()
		try {
			client.startConnection(object : InstallReferrerStateListener {
				override fun onInstallReferrerSetupFinished(responseCode: Int) {
					try {
						when (responseCode) {
							InstallReferrerClient.InstallReferrerResponse.OK -> {
								val response = client.installReferrer
								result.success(
									mapOf(
										"installReferrer" to response.installReferrer,
										"referrerClickTimestampSeconds" to
											response.referrerClickTimestampSeconds,
										"installBeginTimestampSeconds" to
											response.installBeginTimestampSeconds,
										"googlePlayInstantParam" to
											response.googlePlayInstantParam,
									),
								)
							}
							InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED,
							InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE,
							InstallReferrerClient.InstallReferrerResponse
								.SERVICE_DISCONNECTED -> result.success(null)
							InstallReferrerClient.InstallReferrerResponse
								.DEVELOPER_ERROR -> result.success(null)
							else -> result.success(null)
						}
					} catch (e: Exception) {
						result.error(
							"INSTALL_REFERRER_ERROR",
							"Failed to read install referrer: ${e.message}",
							null,
						)
					} finally {
						try {
							client.endConnection()
						} catch (_: Exception) {
						}
					}
				}

				override fun onInstallReferrerServiceDisconnected() {
				}
			})
		} catch (e: Exception) {
			try {
				client.endConnection()
			} catch (_: Exception) {
			}
			result.error(
				"INSTALL_REFERRER_ERROR",
				"Failed to connect install referrer service: ${e.message}",
				null,
			)
		}
	}
	/**
	 * The event stream carries both focus strings and phone-state strings, so Dart must tell them
	 * apart by value. Here requestFocus only starts the phone call listener, and abandonFocus
	 * releases audio focus and stops that listener.
	 */
	private fun setupAudioFocusChannel(flutterEngine: FlutterEngine) {
		val eventChannel = EventChannel(flutterEngine.dartExecutor.binaryMessenger, "com.dortelix.valmerex/audio_focus_events")
		val methodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.dortelix.valmerex/audio_focus")

		eventChannel.setStreamHandler(object : EventChannel.StreamHandler {
			override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
				audioFocusEventSink = events
				Log.i("AudioFocus", "Flutter listening for audio focus events")
			}
			override fun onCancel(arguments: Any?) { audioFocusEventSink = null }
		})

		methodChannel.setMethodCallHandler { call, result ->
			when (call.method) {
				"requestFocus" -> {
					startPhoneCallListener()
					result.success(true)
				}
				"abandonFocus" -> {
					abandonAudioFocus()
					stopPhoneCallListener()
					result.success(true)
				}
				"isInCall" -> {
					val telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
					val callState = try {
						telephonyManager.callState
					} catch (e: Exception) {
						Log.w("AudioFocus", "callState unavailable: ${e.javaClass.simpleName}")
						-1 // -1 = unknown
					}
					// An unknown call state is reported as null.
					result.success(if (callState >= 0) callState != TelephonyManager.CALL_STATE_IDLE else null)
				}
				else -> result.notImplemented()
			}
		}
	}

	/**
	 * The O and later request is stored in audioFocusRequest so it can be abandoned later. The
	 * older stream-based call passes the same focusChangeListener, which the older abandon path
	 * matches on.
	 */
	private fun requestAudioFocus(): Boolean {
		val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
				.setAudioAttributes(
					AudioAttributes.Builder()
						.setUsage(AudioAttributes.USAGE_MEDIA)
						.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
						.build()
				)
				.setOnAudioFocusChangeListener(focusChangeListener)
				.build()
			val result = audioManager.requestAudioFocus(audioFocusRequest!!)
			return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
		} else {
			@Suppress("DEPRECATION")
			val result = audioManager.requestAudioFocus(
				focusChangeListener,
				AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN
			)
			return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
		}
	}

	private fun abandonAudioFocus() {
		val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// On O and later this does nothing when no request was ever built.
			audioFocusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
		} else {
			@Suppress("DEPRECATION")
			audioManager.abandonAudioFocus(focusChangeListener)
		}
	}

	private fun startPhoneCallListener() {
		// Any earlier callback is removed first, so repeated requestFocus calls keep a single
		// registered TelephonyCallback.
		stopPhoneCallListener()
		val telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			try {
				val callback = object : TelephonyCallback(), TelephonyCallback.CallStateListener {
					override fun onCallStateChanged(state: Int) {
						val event = when (state) {
							TelephonyManager.CALL_STATE_RINGING -> "phone_ringing"
							TelephonyManager.CALL_STATE_OFFHOOK -> "phone_offhook"
							TelephonyManager.CALL_STATE_IDLE -> "phone_idle"
							else -> null
						}
						if (event != null) {
							Log.i("AudioFocus", "Phone state: $event")
							runOnUiThread {
								audioFocusEventSink?.success(event)
							}
						}
					}
				}
				// Registered on the main executor, so onCallStateChanged runs on the main thread.
				// runOnUiThread then runs the send immediately.
				telephonyManager.registerTelephonyCallback(mainExecutor, callback)
				phoneCallCallback = callback
				Log.i("AudioFocus", "Phone call listener registered (API 31+)")
			} catch (e: Exception) {
				Log.e("AudioFocus", "Failed to register TelephonyCallback: ${e.javaClass.simpleName}: ${e.message}")
				// Fallback: use legacy listener if TelephonyCallback fails
				try {
					@Suppress("DEPRECATION")
					telephonyManager.listen(object : android.telephony.PhoneStateListener() {
						override fun onCallStateChanged(state: Int, phoneNumber: String?) {
							val event = when (state) {
								TelephonyManager.CALL_STATE_RINGING -> "phone_ringing"
								TelephonyManager.CALL_STATE_OFFHOOK -> "phone_offhook"
								TelephonyManager.CALL_STATE_IDLE -> "phone_idle"
								else -> null
							}
							if (event != null) {
								Log.i("AudioFocus", "Phone state (legacy): $event")
								runOnUiThread { audioFocusEventSink?.success(event) }
							}
						}
					}.also { phoneCallCallback = it }, android.telephony.PhoneStateListener.LISTEN_CALL_STATE)
					Log.i("AudioFocus", "Phone call listener registered (legacy fallback)")
				} catch (e2: Exception) {
					Log.e("AudioFocus", "Legacy listener also failed: ${e2.message}")
				}
			}
		} else {
			try {
				@Suppress("DEPRECATION")
				telephonyManager.listen(object : android.telephony.PhoneStateListener() {
					override fun onCallStateChanged(state: Int, phoneNumber: String?) {
						val event = when (state) {
							TelephonyManager.CALL_STATE_RINGING -> "phone_ringing"
							TelephonyManager.CALL_STATE_OFFHOOK -> "phone_offhook"
							TelephonyManager.CALL_STATE_IDLE -> "phone_idle"
							else -> null
						}
						if (event != null) {
							Log.i("AudioFocus", "Phone state: $event")
							runOnUiThread {
								audioFocusEventSink?.success(event)
							}
						}
					}
				}.also { phoneCallCallback = it }, android.telephony.PhoneStateListener.LISTEN_CALL_STATE)
				Log.i("AudioFocus", "Phone call listener registered (legacy)")
			} catch (e: Exception) {
				Log.e("AudioFocus", "Phone listener failed: ${e.message}")
			}
		}
	}

	/**
	 * Unregisters the stored TelephonyCallback, or the legacy PhoneStateListener, and clears the
	 * reference.
	 */
	private fun stopPhoneCallListener() {
		val telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			(phoneCallCallback as? TelephonyCallback)?.let {
				telephonyManager.unregisterTelephonyCallback(it)
			}
		}
		@Suppress("DEPRECATION")
		(phoneCallCallback as? android.telephony.PhoneStateListener)?.let {
			telephonyManager.listen(it, android.telephony.PhoneStateListener.LISTEN_NONE)
		}
		phoneCallCallback = null
	}

	private fun setupVibrateChannel(flutterEngine: FlutterEngine) {
		MethodChannel(
			flutterEngine.dartExecutor.binaryMessenger,
			vibrateChannelName,
		).setMethodCallHandler { call, result ->
			when (call.method) {
				"vibrate" -> {
					try {
						// A missing durationMs defaults to 300 ms. The value is then clamped, so
						// 5000 becomes 1000 and 5 becomes 20. Any exception is answered false
						// rather than as an error.
						val requestedDurationMs = call.argument<Number>("durationMs")?.toLong() ?: 300L
						val durationMs = requestedDurationMs.coerceIn(20L, 1_000L)
						val vibrated = vibrateForTap(durationMs)
						Log.i("Vibrate", "tap vibrate ok=$vibrated durationMs=$durationMs")
						result.success(vibrated)
					} catch (e: Exception) {
						Log.w("Vibrate", "vibrate failed: ${e.message}")
						result.success(false)
					}
				}
				else -> result.notImplemented()
			}
		}
	}

	/**
	 * On S and later the default vibrator comes from VibratorManager. Amplitude 180 falls in the
	 * 1–255 range of createOneShot. API 33 and later tag the vibration as touch feedback, O to 32
	 * pass sonification audio attributes, and older versions vibrate by duration alone. Returns
	 * true once the request is issued, not when the vibration is confirmed.
	 */
	private fun vibrateForTap(durationMs: Long): Boolean {
		@Suppress("DEPRECATION")
		val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			val manager =
				getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
			manager.defaultVibrator
		} else {
			getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
		}
		if (!vibrator.hasVibrator()) {
			Log.w("Vibrate", "device reports no vibrator")
			return false
		}

		// Made only in the branches that use it: VibrationEffect does not exist below O.
		val tapEffect by lazy {
			VibrationEffect.createOneShot(
				durationMs,
				180,
			)
		}
		when {
			Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
				vibrator.vibrate(
					tapEffect,
					VibrationAttributes.Builder()
						.setUsage(VibrationAttributes.USAGE_TOUCH)
						.build(),
				)
			}
			Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> {
				@Suppress("DEPRECATION")
				vibrator.vibrate(
					tapEffect,
					AudioAttributes.Builder()
						.setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
						.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
						.build(),
				)
			}
			else -> {
				@Suppress("DEPRECATION")
				vibrator.vibrate(durationMs)
			}
		}
		return true
	}

	private fun setupMediaStoreChannel(flutterEngine: FlutterEngine) {
		MethodChannel(flutterEngine.dartExecutor.binaryMessenger, mediaStoreChannelName).setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
			when (call.method) {
				"getImportFileCreatedAtMs" -> {
					try {
						val filePath = call.argument<String>("filePath")
						val fileName = call.argument<String>("fileName")
						val fileSize = call.argument<Number>("fileSize")?.toLong()
						val sourceUri = call.argument<String>("sourceUri")
						// An empty path or name, a missing size or a negative size answers null
						// without calling the resolver. For example, fileSize -1 gives null.
						// sourceUri may be null and is passed through.
						if (filePath.isNullOrEmpty() || fileName.isNullOrEmpty() || fileSize == null || fileSize < 0) {
							result.success(null)
						} else {
							result.success(
								importFileTimeResolver.resolve(contentResolver, sourceUri, filePath, fileName, fileSize)
							)
						}
					} catch (e: Exception) {
						Log.w("MediaStore", "getImportFileCreatedAtMs failed: ${e.message}")
						result.success(null)
					}
				}
				"getAndClearLastSharedContentUri" -> {
					try {
						val prefs = getSharedPreferences(sharedImportPrefsName, MODE_PRIVATE)
						val raw = prefs.getString(sharedImportUriKey, null)
						if (raw != null) {
							prefs.edit().remove(sharedImportUriKey).apply()
						}
						result.success(raw)
					} catch (_: Exception) {
						result.success(null)
					}
				}
				else -> result.notImplemented()
			}
		}
	}

	/**
	 * Below O no per-app permission is needed, so the answer is "ok". Otherwise, when installs are
	 * not yet allowed, the settings screen for this package is opened and "permission_required" is
	 * returned at once, without waiting for the user.
	 */
	private fun ensureInstallPermission(): String {
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) return "ok"
		if (packageManager.canRequestPackageInstalls()) return "ok"
		val intent = android.content.Intent(
			android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
			android.net.Uri.parse("package:$packageName")
		)
		intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
		startActivity(intent)
		return "permission_required"
	}

	/**
	 * Possible answers are "file_missing", "permission_required" or "ok". "ok" only means the
	 * system installer was launched. The authority must equal the FileProvider authority declared
	 * for this package. The read grant lets the installer open the content URI.
	 */
	private fun installApk(apkPath: String): String {
		val file = java.io.File(apkPath)
		if (!file.exists() || !file.isFile) return "file_missing"
		val permission = ensureInstallPermission()
		if (permission != "ok") return "permission_required"
		val authority = "${packageName}.fileprovider"
		val uri = androidx.core.content.FileProvider.getUriForFile(this, authority, file)
		val intent = android.content.Intent(android.content.Intent.ACTION_VIEW)
		intent.setDataAndType(uri, "application/vnd.android.package-archive")
		intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
		intent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
		startActivity(intent)
		return "ok"
	}

	/**
	 * On R and later getInstallSourceInfo is used, and it throws if the package is not found,
	 * which the caller turns into INSTALL_SOURCE_ERROR. The Play Store package maps to
	 * "google_play", a null installer to "manual_apk", and any other installer to "other_store".
	 */
	private fun getInstallSource(): String {
		val installer = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
			packageManager.getInstallSourceInfo(packageName).installingPackageName
		} else {
			@Suppress("DEPRECATION")
			packageManager.getInstallerPackageName(packageName)
		}
		return when (installer) {
			"com.android.vending" -> "google_play"
			null -> "manual_apk"
			else -> "other_store"
		}
	}

	private fun cacheNotificationIntentExtras(intent: android.content.Intent?, source: String) {
		if (intent == null) return
		val extras = intent.extras
		val extrasJson: Any = if (extras == null) JSONObject.NULL else bundleToJson(extras)
		// Intents with no extras, or with only Flutter tooling flags, return early. In that case
		// any earlier stored payload is kept instead of being overwritten.
		if (extras == null || extras.isEmpty() || bundleLooksLikeFlutterToolingOnly(extras)) return
		val payload = JSONObject()
		payload.put("source", source)
		// The payload records where it was captured, the wall-clock time, and the intent's action,
		// data, categories, flags and converted extras. Missing parts are stored as JSON null.
		payload.put("capturedAt", System.currentTimeMillis())
		payload.put("action", intent.action ?: JSONObject.NULL)
		payload.put("data", intent.dataString ?: JSONObject.NULL)
		payload.put("categories", intent.categories?.let { JSONArray(it.toList()) } ?: JSONObject.NULL)
		payload.put("flags", intent.flags)
		payload.put("extras", extrasJson)
		getSharedPreferences(notificationPrefsName, MODE_PRIVATE)
			.edit()
			.putString(notificationIntentKey, payload.toString())
			.apply()
	}

	/**
	 * Writes only when a share URI is found, so ordinary launches leave a stored URI in place
	 * until Dart reads it.
	 */
	private fun cacheSharedImportUri(intent: android.content.Intent?) {
		val uriString = extractSharedImportUri(intent) ?: return
		getSharedPreferences(sharedImportPrefsName, MODE_PRIVATE)
			.edit()
			.putString(sharedImportUriKey, uriString)
			.apply()
	}

	/**
	 * Only ACTION_SEND and ACTION_SEND_MULTIPLE are considered. For a multiple share, only the
	 * first URI is kept. TIRAMISU and later use the type-checked extra getters.
	 */
	private fun extractSharedImportUri(intent: android.content.Intent?): String? {
		if (intent == null) return null
		val action = intent.action ?: return null
		if (
			action != android.content.Intent.ACTION_SEND &&
				action != android.content.Intent.ACTION_SEND_MULTIPLE
		) {
			return null
		}

		if (action == android.content.Intent.ACTION_SEND) {
			val uri =
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
					intent.getParcelableExtra(
						android.content.Intent.EXTRA_STREAM,
						android.net.Uri::class.java,
					)
				} else {
					@Suppress("DEPRECATION")
					intent.getParcelableExtra<android.net.Uri>(android.content.Intent.EXTRA_STREAM)
				}
			return uri?.toString()
		}

		val uris =
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
				intent.getParcelableArrayListExtra(
					android.content.Intent.EXTRA_STREAM,
					android.net.Uri::class.java,
				)
			} else {
				@Suppress("DEPRECATION")
				intent.getParcelableArrayListExtra<android.net.Uri>(android.content.Intent.EXTRA_STREAM)
			}
		return uris?.firstOrNull()?.toString()
	}

	/**
	 * Returns true only when every key is one of the listed tooling keys. For example,
	 * {"trace-startup"} gives true and {"trace-startup", "route"} gives false. An empty bundle
	 * gives false.
	 */
	private fun bundleLooksLikeFlutterToolingOnly(bundle: android.os.Bundle): Boolean {
		val keys = bundle.keySet()
		if (keys.isEmpty()) return false
		val toolingKeys = setOf(
			"enable-checked-mode",
			"enable-dart-profiling",
			"verify-entry-points",
			"trace-startup",
			"start-paused",
			"delete-data-on-start",
			"cached_engine_id",
			"dart-flags",
			"snapshot",
		)
		return keys.all { toolingKeys.contains(it) }
	}

	/**
	 * Converts each value through anyToJsonValue, which calls back here for nested bundles.
	 */
	private fun bundleToJson(bundle: android.os.Bundle): JSONObject {
		val out = JSONObject()
		for (key in bundle.keySet()) {
			out.put(key, anyToJsonValue(bundle.get(key)))
		}
		return out
	}

	/**
	 * Nested bundles, object arrays and ArrayLists are converted recursively. Primitive arrays are
	 * copied element by element. Every other value is stored as its toString text, so an Int 5
	 * becomes "5" and true becomes "true".
	 */
	private fun anyToJsonValue(value: Any?): Any {
		if (value == null) return JSONObject.NULL
		return when (value) {
			is android.os.Bundle -> bundleToJson(value)
			is Array<*> -> JSONArray(value.map { anyToJsonValue(it) })
			is IntArray -> JSONArray(value.toList())
			is LongArray -> JSONArray(value.toList())
			is DoubleArray -> JSONArray(value.toList())
			is BooleanArray -> JSONArray(value.toList())
			is ArrayList<*> -> JSONArray(value.map { anyToJsonValue(it) })
			else -> value.toString()
		}
	}
}
