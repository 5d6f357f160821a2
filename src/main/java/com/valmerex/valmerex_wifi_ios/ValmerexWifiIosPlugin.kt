/*
 * Bridges a Flutter method channel to Android Wi‑Fi and connectivity services: it disconnects from
 * or disables the current Wi‑Fi network, adds hotspot network suggestions, opens connectivity
 * settings and requests a specific hotspot through a WifiNetworkSpecifier. Blocking disconnect and
 * disable work runs on one background worker thread and posts its reply back through mainHandler,
 * while hotspot requests are issued and answered on the main looper. A successful hotspot request
 * leaves its callback and Network in valmerexWifiCallback and valmerexWifiNetwork, which
 * bindProcessToValmerexWifi reuses and releaseValmerexLocalWifiRequest clears. Each hotspot
 * request walks an ordered list of steps and moves on after each failure until one connects or all
 * have failed.
 */
package com.valmerex.valmerex_wifi_ios

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.MacAddress
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.net.wifi.WifiNetworkSuggestion
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Dispatches channel calls by method name and answers each through its Result, either directly on
 * the calling thread or later via mainHandler.
 */
class ValmerexWifiIosPlugin : FlutterPlugin, MethodCallHandler {
  /**
   * Both lateinit fields are set in onAttachedToEngine, so any use before attach throws.
   */
  private lateinit var channel: MethodChannel
  private lateinit var appContext: Context
  /**
   * Posts to the main looper; it carries replies from the worker thread and also receives the
   * network callbacks.
   */
  private val mainHandler = Handler(Looper.getMainLooper())

  /** Disconnect-only retry loop (does not wait before / after). */
  private val disconnectAttempts = DISCONNECT_ATTEMPTS
  /**
   * The pause falls only between attempts, so 4 attempts give 3 pauses, 3 × 400 = 1200 ms of sleep
   * per retry loop.
   */
  private val disconnectPauseMs = DISCONNECT_PAUSE_MS

  /**
   * Set before each network request and again in onAvailable; cleared on unavailability, bind
   * failure, a throwing request and release.
   */
  private var valmerexWifiCallback: ConnectivityManager.NetworkCallback? = null
  /**
   * Set in onAvailable and cleared again if binding fails, so it is non-null only after a step
   * fully succeeded.
   */
  private var valmerexWifiNetwork: Network? = null

  /**
   * Parsed from the securityMode argument; decides which passphrase types are tried for
   * suggestions and specifiers.
   */
  private enum class HotspotSecurityPref {
    WPA2_ONLY,
    WPA3_ONLY,
    TRANSITIONAL,
  }

  /**
   * One hotspot request attempt; label is reported back as "step", and securityMode is the label
   * prefix before "_", e.g. "wpa3" from "wpa3_bssid".
   */
  private data class Step(
    val bssid: String?,
    val label: String,
    val securityMode: String,
    /// true → 请求时移除 [NetworkCapabilities.NET_CAPABILITY_INTERNET]；false → 保留默认能力。
    val stripInternetCapability: Boolean,
  )

  private fun hotspotSecurityPrefFromCall(call: MethodCall): HotspotSecurityPref {
    /**
     * Trims and lowercases, so " WPA3 " maps to WPA3_ONLY, while null, blank or any other value
     * such as "wpa2" or "open" falls back to WPA2_ONLY.
     */
    return when (call.argument<String>("securityMode")?.trim()?.lowercase(Locale.ROOT)) {
      "wpa3" -> HotspotSecurityPref.WPA3_ONLY
      "transitional" -> HotspotSecurityPref.TRANSITIONAL
      else -> HotspotSecurityPref.WPA2_ONLY
    }
  }

  /** 按安全偏好生成连接步骤：有 BSSID 时先试 BSSID，再试仅 SSID。 */
  private fun buildHotspotConnectCoreSteps(
    macForSpec: String?,
    pwdNonEmpty: Boolean,
    pref: HotspotSecurityPref,
  ): List<Pair<String?, String>> {
    // Each pair is (BSSID or null, mode label); e.g. TRANSITIONAL with a BSSID on API 30+ yields
    // wpa2_bssid, wpa2_ssid, wpa3_bssid, wpa3_ssid.
    val steps = mutableListOf<Pair<String?, String>>()
    // Without a password the security preference is ignored and only open‑network steps are
    // produced.
    if (!pwdNonEmpty) {
      if (macForSpec != null) {
        steps.add(Pair(macForSpec, "open_bssid"))
      }
      steps.add(Pair(null, "open_ssid"))
      return steps
    }
    return when (pref) {
      HotspotSecurityPref.WPA2_ONLY -> {
        if (macForSpec != null) {
          steps.add(Pair(macForSpec, "wpa2_bssid"))
        }
        steps.add(Pair(null, "wpa2_ssid"))
        steps
      }
      HotspotSecurityPref.WPA3_ONLY -> {
        // WPA3 passphrases need API 30; below it WPA3_ONLY produces the same WPA2 steps as
        // WPA2_ONLY.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          if (macForSpec != null) {
            steps.add(Pair(macForSpec, "wpa3_bssid"))
          }
          steps.add(Pair(null, "wpa3_ssid"))
        } else {
          if (macForSpec != null) {
            steps.add(Pair(macForSpec, "wpa2_bssid"))
          }
          steps.add(Pair(null, "wpa2_ssid"))
        }
        steps
      }
      HotspotSecurityPref.TRANSITIONAL -> {
        if (macForSpec != null) {
          steps.add(Pair(macForSpec, "wpa2_bssid"))
        }
        steps.add(Pair(null, "wpa2_ssid"))
        // TRANSITIONAL always tries WPA2 first and appends the WPA3 steps only on API 30+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          if (macForSpec != null) {
            steps.add(Pair(macForSpec, "wpa3_bssid"))
          }
          steps.add(Pair(null, "wpa3_ssid"))
        }
        steps
      }
    }
  }

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // The application context serves every service lookup and starts the settings screens, which
    // is why those intents add FLAG_ACTIVITY_NEW_TASK.
    appContext = binding.applicationContext
    channel = MethodChannel(binding.binaryMessenger, CHANNEL_NAME)
    channel.setMethodCallHandler(this)
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
    // Detaching also drops any held hotspot request and the process network binding.
    releaseValmerexLocalWifiRequest()
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    // Handed to the worker thread because the retry loop sleeps between disconnect calls.
    when (call.method) {
      "disconnectFromWifi" -> runDisconnectRetriesOnly(result)
      "disableCurrentSavedWifiNetwork" -> submitWifiAssist("disable_saved_failed", result) {
        // Runs on the worker thread; the returned map becomes the success value posted back on the
        // main thread.
        val wifi = appContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        disableResolvedWifiNetworks(wifi)
      }
      "releaseForeignWifiStack" -> submitWifiAssist("release_foreign_wifi_failed", result) {
        val wifi = appContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        bindProcessNetworkToNoneIfPossible()
        val beforeAny = wifiDisconnectWithRetries(wifi)
        // Two extra disconnect calls follow the retry loop, each after 280 ms and with results
        // ignored, so about 1200 + 560 = 1760 ms of sleep pass before disabling.
        repeat(2) {
          try {
            Thread.sleep(280)
          } catch (_: InterruptedException) {
          }
          try {
            wifi.disconnect()
          } catch (_: Exception) {
          }
        }
        val disableOut = disableResolvedWifiNetworks(wifi)
        // disconnectAnyTrue reflects only the retry loop, not the two extra calls.
        mapOf(
          "disconnectAnyTrue" to beforeAny,
          "disconnectAttempts" to disconnectAttempts,
          "disable" to disableOut,
        )
      }
      "requestLocalOnlyWifi" -> {
        // WifiNetworkSpecifier needs API 29; older devices get ok=false with "api_lt_29" instead
        // of a channel error.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
          result.success(mapOf("ok" to false, "reason" to "api_lt_29"))
          return
        }
        // Returns at once; the reply is sent later from the main looper.
        handleRequestLocalOnlyWifi(call, result)
      }
      "bindProcessToValmerexWifi" -> handleBindProcessToValmerexWifi(call, result)
      "releaseValmerexLocalWifi" -> {
        // Always reports ok=true because the release swallows its exceptions.
        releaseValmerexLocalWifiRequest()
        result.success(mapOf("ok" to true))
      }
      "addHotspotNetworkSuggestion" -> {
        try {
          // The SSID is trimmed but the password is not, so a password of spaces passes the empty
          // check here.
          val ssid = call.argument<String>("ssid")?.trim().orEmpty()
          val password = call.argument<String>("password").orEmpty()
          // Both values are required, so open networks cannot be suggested through this call.
          if (ssid.isEmpty() || password.isEmpty()) {
            result.success(mapOf("ok" to false, "reason" to "ssid_or_password_empty"))
            return
          }
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            result.success(mapOf("ok" to false, "reason" to "api_lt_29"))
            return
          }
          val wifiManager = appContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
          val pref = hotspotSecurityPrefFromCall(call)
          val suggestions = mutableListOf<WifiNetworkSuggestion>()
          // Same mapping as the step builder: WPA3_ONLY falls back to WPA2 below API 30, and
          // TRANSITIONAL adds a second WPA3 suggestion on API 30+.
          when (pref) {
            HotspotSecurityPref.WPA2_ONLY -> {
              suggestions.add(
                WifiNetworkSuggestion.Builder()
                  .setSsid(ssid)
                  .setWpa2Passphrase(password)
                  .build()
              )
            }
            HotspotSecurityPref.WPA3_ONLY -> {
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                suggestions.add(
                  WifiNetworkSuggestion.Builder()
                    .setSsid(ssid)
                    .setWpa3Passphrase(password)
                    .build()
                )
              } else {
                suggestions.add(
                  WifiNetworkSuggestion.Builder()
                    .setSsid(ssid)
                    .setWpa2Passphrase(password)
                    .build()
                )
              }
            }
            HotspotSecurityPref.TRANSITIONAL -> {
              suggestions.add(
                WifiNetworkSuggestion.Builder()
                  .setSsid(ssid)
                  .setWpa2Passphrase(password)
                  .build()
              )
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                suggestions.add(
                  WifiNetworkSuggestion.Builder()
                    .setSsid(ssid)
                    .setWpa3Passphrase(password)
                    .build()
                )
              }
            }
          }
          // All suggestions go in one call; any status other than the success constant gives
          // ok=false with the raw status number.
          val status = wifiManager.addNetworkSuggestions(suggestions)
          val ok = status == WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS
          result.success(
            mapOf(
              "ok" to ok,
              "status" to status,
              "securityMode" to pref.name.lowercase(Locale.ROOT),
            ),
          )
        } catch (e: Exception) {
          // Exceptions from the builders or the service become the "suggestion_failed" error.
          result.error("suggestion_failed", e.message, null)
        }
      }
      "openInternetConnectivityPanel" -> {
        try {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // API 29+ opens the internet connectivity panel, older versions the Wi‑Fi settings
            // screen; true only means startActivity did not throw.
            val intent = Intent("android.settings.panel.action.INTERNET_CONNECTIVITY")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            appContext.startActivity(intent)
            result.success(true)
          } else {
            val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            appContext.startActivity(intent)
            result.success(true)
          }
        } catch (e: Exception) {
          result.error("open_panel_failed", e.message, null)
        }
      }
      else -> result.notImplemented()
    }
  }

  /**
   * Every task shares the single worker thread, so assist calls run one after another; the map or
   * exception message is posted back to the main thread to answer the Result.
   */
  private fun submitWifiAssist(
    errorCode: String,
    result: Result,
    work: () -> Map<String, Any?>,
  ) {
    wifiAssistExecutor.execute {
      try {
        val map = work()
        mainHandler.post { result.success(map) }
      } catch (e: Exception) {
        mainHandler.post { result.error(errorCode, e.message, null) }
      }
    }
  }

  /**
   * Same worker/main-thread pattern as submitWifiAssist, but replies with a bare Boolean.
   */
  private fun runDisconnectRetriesOnly(result: Result) {
    wifiAssistExecutor.execute {
      try {
        bindProcessNetworkToNoneIfPossible()
        val wifi = appContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val anyTrue = wifiDisconnectWithRetries(wifi)
        mainHandler.post { result.success(anyTrue) }
      } catch (e: Exception) {
        mainHandler.post { result.error("disconnect_failed", e.message, null) }
      }
    }
  }

  private fun bindProcessNetworkToNoneIfPossible() {
    // A missing service or a throwing bind does nothing, so callers can always proceed to
    // disconnect.
    val connectivityManager =
      appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
    try {
      connectivityManager.bindProcessToNetwork(null)
    } catch (_: Exception) {
    }
  }

  /** Calls disconnect repeatedly; true if any call reported success. */
  private fun wifiDisconnectWithRetries(wifi: WifiManager): Boolean {
    // For example, if only the third of four disconnect calls returns true, the result is still
    // true; exceptions count as false.
    var any = false
    for (i in 0 until disconnectAttempts) {
      try {
        if (wifi.disconnect()) {
          any = true
        }
      } catch (_: Exception) {
      }
      // Skips the pause after the last attempt.
      if (i < disconnectAttempts - 1) {
        try {
          Thread.sleep(disconnectPauseMs)
        } catch (_: InterruptedException) {
        }
      }
    }
    return any
  }

  /**
   * Strips one pair of surrounding quotes: "\"Cam\"" becomes Cam, while a blank value or "\"\""
   * becomes null.
   */
  private fun normalizeQuotedSsid(raw: String?): String? {
    if (raw == null || raw.isBlank()) return null
    var s = raw.trim()
    // The length check keeps a lone quote character, which both starts and ends with a quote, from
    // reaching substring(1, 0), which would throw.
    if (s.startsWith("\"") && s.endsWith("\"") && s.length >= 2) {
      s = s.substring(1, s.length - 1).trim()
    }
    return if (s.isBlank()) null else s
  }

  /**
   * 解析当前关联网络对应的 networkId：优先采用 `WifiInfo` 的 id，
   * 没有有效 id 时再按同名 SSID 扫描已保存配置。
   */
  private fun resolveNetworkIdsForCurrentAssociation(wifi: WifiManager): List<Int> {
    // The set removes duplicate ids and keeps insertion order for the returned list.
    val out = mutableSetOf<Int>()
    val wifiInfo = wifi.connectionInfo ?: return out.toList()
    val nid = wifiInfo.networkId
    // A negative networkId means the connection info carries no usable id.
    if (nid >= 0) {
      out.add(nid)
    }
    // Returning here still keeps a valid id; e.g. nid 5 with an unreadable SSID yields [5].
    val ssid = normalizeQuotedSsid(wifiInfo.ssid) ?: return out.toList()

    // 已有有效 id 时仅采用该 id，不再按 SSID 扫描。
    if (out.isNotEmpty()) {
      return out.toList()
    }

    try {
      // A null list or a thrown exception leaves only what was already collected, which is empty
      // at this point.
      val configs = wifi.configuredNetworks ?: return out.toList()
      for (w in configs) {
        val id = w.networkId
        if (id < 0) continue
        val cfgSsid = normalizeQuotedSsid(w.SSID) ?: continue
        // Case-insensitive match, so several saved configurations sharing the SSID all get
        // disabled.
        if (cfgSsid.equals(ssid, ignoreCase = true)) {
          out.add(id)
        }
      }
    } catch (_: Exception) {
    }

    return out.toList()
  }

  private fun disableResolvedWifiNetworks(wifi: WifiManager): Map<String, Any?> {
    val ids = resolveNetworkIdsForCurrentAssociation(wifi)
    // Nothing is disabled or disconnected when no id was found.
    if (ids.isEmpty()) {
      return mapOf(
        "ok" to false,
        "reason" to "no_network_id",
        "networkIds" to emptyList<Int>(),
        "disableNetworkResults" to emptyList<Boolean>(),
      )
    }
    // perId lines up with ids by index.
    val perId = ArrayList<Boolean>(ids.size)
    var disableAnyTrue = false
    for (id in ids) {
      val v = try {
        wifi.disableNetwork(id)
      } catch (_: Exception) {
        false
      }
      perId.add(v)
      if (v) disableAnyTrue = true
    }
    // Disconnect runs even when every disable call failed.
    val dc = try {
      wifi.disconnect()
    } catch (_: Exception) {
      false
    }
    return mapOf(
      // 任一 disableNetwork 成功，或 disconnect 成功即视为 ok。
      "ok" to (disableAnyTrue || dc),
      "disableNetworkAggregate" to disableAnyTrue,
      "disableNetworkResults" to perId,
      "disconnect" to dc,
      "networkIds" to ids,
    )
  }

  private fun releaseValmerexLocalWifiRequest() {
    val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
    valmerexWifiCallback?.let { cb ->
      try {
        cm.unregisterNetworkCallback(cb)
      } catch (_: Exception) {
      }
    }
    // Fields are cleared even if unregistering threw, so later calls see no held network.
    valmerexWifiCallback = null
    valmerexWifiNetwork = null
    try {
      // Also drops the process binding, whichever network it pointed to.
      cm.bindProcessToNetwork(null)
    } catch (_: Exception) {
    }
  }

  /** 按 `use` 参数将进程绑定到已获取的网络，或解除绑定。 */
  private fun handleBindProcessToValmerexWifi(call: MethodCall, result: Result) {
    // A missing "use" argument means unbind.
    val wantBind = call.argument<Boolean>("use") ?: false
    val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
      ?: run {
        result.success(mapOf("handled" to false, "reason" to "no_cm"))
        return
      }
    if (wantBind) {
      // Only a network from a successful hotspot request can be bound; after release this is null.
      val n = valmerexWifiNetwork
      if (n == null) {
        result.success(mapOf("handled" to false, "reason" to "no_valmerex_network"))
        return
      }
      val ok = try {
        cm.bindProcessToNetwork(n)
      } catch (_: Exception) {
        false
      }
      // handled is true once a bind was tried; ok carries the bind result.
      result.success(mapOf("handled" to true, "ok" to ok))
    } else {
      try {
        cm.bindProcessToNetwork(null)
      } catch (_: Exception) {
      }
      // Unbinding always reports ok=true, even if the call threw.
      result.success(mapOf("handled" to true, "ok" to true))
    }
  }

  private fun handleRequestLocalOnlyWifi(call: MethodCall, result: Result) {
    val ssid = call.argument<String>("ssid")?.trim() ?: ""
    val password = call.argument<String>("password")
    val bssidRaw = call.argument<String>("bssid")?.trim()
    val securityPref = hotspotSecurityPrefFromCall(call)
    // Worked values: missing gives 55000, 200000 is capped at 120000 and 1000 is raised to 5000.
    val timeoutMsOverall = (call.argument<Number>("timeoutMs")?.toLong() ?: 55_000L).coerceIn(5_000L, 120_000L)
    val hidden = (call.argument<Boolean>("isHiddenSsid") == true)

    if (ssid.isEmpty()) {
      result.success(mapOf("ok" to false, "reason" to "ssid_empty"))
      return
    }

    // A blank password counts as none, so only open‑network steps are planned.
    val hasPw = !password.isNullOrBlank()
    val bssid: String? =
      if (!bssidRaw.isNullOrEmpty()) {
        try {
          MacAddress.fromString(bssidRaw)
          bssidRaw
        } catch (_: Exception) {
          null
        }
      } else {
        null
      }

    // Local helper that reads the outer password; returning null ends the step with
    // "bad_bssid_or_spec" instead of throwing.
    fun buildSpecifier(
      useSsid: String,
      useHidden: Boolean,
      useBssid: String?,
      step: Step,
    ): WifiNetworkSpecifier? {
      val builder =
        WifiNetworkSpecifier.Builder()
          .setSsid(useSsid)
      // The hidden SSID flag is applied only on API 30+ and ignored below.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && useHidden) {
        builder.setIsHiddenSsid(true)
      }
      if (!useBssid.isNullOrEmpty()) {
        try {
          builder.setBssid(MacAddress.fromString(useBssid))
        } catch (_: Exception) {
          return null
        }
      }
      // The password is trimmed here, matching the non-blank check used for hasPw.
      val pwTrim = password?.trim().orEmpty()
      if (pwTrim.isNotEmpty()) {
        if (step.securityMode == "wpa3") {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            builder.setWpa3Passphrase(pwTrim)
          } else {
            // Matches the API check in the step builder, which plans wpa3 steps only on API 30+.
            return null
          }
        } else {
          builder.setWpa2Passphrase(pwTrim)
        }
      }
      return builder.build()
    }

    fun attempt(
      attemptPlan: Step,
      cm: ConnectivityManager,
      timeoutMs: Long,
      done: (Map<String, Any?>) -> Unit,
    ) {
      val spec = buildSpecifier(ssid, hidden, attemptPlan.bssid, attemptPlan)
      if (spec == null) {
        done(
          mapOf(
            "ok" to false,
            "reason" to "bad_bssid_or_spec",
            "securityMode" to attemptPlan.securityMode,
            "step" to attemptPlan.label,
            "stripInternet" to attemptPlan.stripInternetCapability,
          ),
        )
        return
      }
      val req =
        NetworkRequest.Builder()
          .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
          .apply {
            // Removes the internet capability the request builder includes by default, so the
            // request does not ask for internet access.
            if (attemptPlan.stripInternetCapability) {
              removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            }
          }
          .setNetworkSpecifier(spec)
          .build()

      // Only the first of onAvailable or onUnavailable proceeds, so done runs at most once per
      // attempt even if the callback fires again.
      val latch = AtomicBoolean(false)
      val callback =
        object : ConnectivityManager.NetworkCallback() {
          override fun onAvailable(network: Network) {
            if (!latch.compareAndSet(false, true)) return
            // On success the callback stays registered, which keeps the requested network held. It
            // is unregistered only by releaseValmerexLocalWifiRequest.
            valmerexWifiNetwork = network
            valmerexWifiCallback = this
            val bound = try {
              cm.bindProcessToNetwork(network)
            } catch (_: Exception) {
              false
            }
            // When binding fails the request is unregistered and the shared fields are cleared
            // before reporting.
            if (!bound) {
              try {
                cm.unregisterNetworkCallback(this)
              } catch (_: Exception) {
              }
              valmerexWifiCallback = null
              valmerexWifiNetwork = null
              done(
                mapOf(
                  "ok" to false,
                  "reason" to "bindProcessToNetwork_failed",
                  "securityMode" to attemptPlan.securityMode,
                  "step" to attemptPlan.label,
                  "stripInternet" to attemptPlan.stripInternetCapability,
                ),
              )
            } else {
              done(
                mapOf(
                  "ok" to true,
                  "reason" to "onAvailable",
                  "securityMode" to attemptPlan.securityMode,
                  "step" to attemptPlan.label,
                  "stripInternet" to attemptPlan.stripInternetCapability,
                ),
              )
            }
          }

          // Fires when the request times out or cannot be met; the callback is unregistered so the
          // next step starts without it.
          override fun onUnavailable() {
            if (!latch.compareAndSet(false, true)) return
            try {
              cm.unregisterNetworkCallback(this)
            } catch (_: Exception) {
            }
            // Clears the shared field only if it still points to this callback.
            if (valmerexWifiCallback == this) {
              valmerexWifiCallback = null
            }
            valmerexWifiNetwork = null
            done(
              mapOf(
                "ok" to false,
                "reason" to "onUnavailable",
                "securityMode" to attemptPlan.securityMode,
                "step" to attemptPlan.label,
                "stripInternet" to attemptPlan.stripInternetCapability,
              ),
            )
          }
        }

      // Stored before requesting so a release arriving meanwhile can unregister the pending
      // request.
      valmerexWifiCallback = callback
      try {
        // Callbacks run on mainHandler, the same thread as this flow, so the valmerexWifi fields
        // are only touched there. The timeout fits in an Int because perStep is at most 15000.
        cm.requestNetwork(req, callback, mainHandler, timeoutMs.toInt())
      } catch (e: Exception) {
        // A throwing request reports failure with the exception message, and runStep then tries
        // the next step.
        valmerexWifiCallback = null
        done(
          mapOf(
            "ok" to false,
            "reason" to "request_threw",
            "detail" to (e.message ?: ""),
            "securityMode" to attemptPlan.securityMode,
            "step" to attemptPlan.label,
            "stripInternet" to attemptPlan.stripInternetCapability,
          ),
        )
      }
    }

    // The whole sequence runs on the main looper; releasing first drops any earlier hotspot
    // request and binding.
    mainHandler.post {
      releaseValmerexLocalWifiRequest()

      val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
      if (cm == null) {
        result.success(mapOf("ok" to false, "reason" to "no_connectivity_service"))
        return@post
      }

      // Steps chain through postDelayed rather than a loop; the Result is answered once, on the
      // first success or after the last step.
      fun runStep(stepIndex: Int, steps: List<Step>, perStepTimeoutMs: Long) {
        if (stepIndex >= steps.size) {
          result.success(
            mapOf(
              "ok" to false,
              "reason" to "all_attempts_unavailable",
              "stepsTried" to steps.size,
              "perStepTimeoutMs" to perStepTimeoutMs,
              "hint" to
                "If all steps failed: wrong password, AP not beaconing yet, hidden SSID (try isHiddenSsid), or OEM requires manual join in Wi‑Fi settings.",
            ),
          )
          return
        }
        // Releasing before each step unregisters whatever the previous step left behind.
        releaseValmerexLocalWifiRequest()
        val plan = steps[stepIndex]
        attempt(plan, cm, perStepTimeoutMs) { res ->
          val ok = res["ok"] == true
          // On success the network stays held and bound until a later release.
          if (ok) {
            result.success(res)
          } else {
            // 失败后稍候再试下一步。
            mainHandler.postDelayed(
              {
                runStep(stepIndex + 1, steps, perStepTimeoutMs)
              },
              500L,
            )
          }
        }
      }

      // Every planned pair is tried twice, first without and then with the internet capability.
      val ordered = buildHotspotConnectCoreSteps(bssid, hasPw, securityPref)
      val stepsPlanned = ArrayList<Step>()
      /* 先：移除 INTERNET 能力的请求。 */
      for ((attemptBssid, modeRaw) in ordered) {
        // E.g. WPA2_ONLY with a BSSID gives wpa2_bssid_noInternetCap, wpa2_ssid_noInternetCap,
        // wpa2_bssid_anyNetCaps, wpa2_ssid_anyNetCaps.
        stepsPlanned.add(
          Step(
            bssid = attemptBssid,
            label = modeRaw + "_noInternetCap",
            securityMode = modeRaw.substringBefore("_"),
            stripInternetCapability = true,
          ),
        )
      }
      /* 后：保留默认能力的请求。 */
      for ((attemptBssid, modeRaw) in ordered) {
        stepsPlanned.add(
          Step(
            bssid = attemptBssid,
            label = modeRaw + "_anyNetCaps",
            securityMode = modeRaw.substringBefore("_"),
            stripInternetCapability = false,
          ),
        )
      }

      // Worked values: 55000 over 4 steps gives 13750; over 8 steps 6875 is raised to 7000; an
      // open SSID-only request with 2 steps caps 27500 at 15000.
      val perStep = (timeoutMsOverall / stepsPlanned.size.coerceAtLeast(1)).coerceIn(7_000L, 15_000L)
      runStep(0, stepsPlanned, perStep)
    }
  }

  /**
   * The executor lives in the companion object, so every plugin instance in the process shares the
   * one worker thread.
   */
  companion object {
    private const val CHANNEL_NAME = "com.valmerex.valmerex_wifi_ios/android_wifi"
    /**
     * Used for both disconnect retry loops, and reported back as disconnectAttempts.
     */
    private const val DISCONNECT_ATTEMPTS = 4
    private const val DISCONNECT_PAUSE_MS = 400L

    /** Single daemon worker thread that runs the Wi-Fi assist tasks one after another. */
    private val wifiAssistExecutor: ExecutorService =
      Executors.newSingleThreadExecutor { r ->
        Thread(r, "valmerex-wifi-assist").apply { isDaemon = true }
      }
  }
}
