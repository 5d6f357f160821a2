/*
 * Registers a channel whose single method reports, as a boolean, whether the system exempts this
 * app's package from battery optimizations.
 */
package com.dortelix.valmerex

import android.content.Context
import android.os.PowerManager
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

object RecordingBatterySettingsBridge {
    fun register(context: Context, messenger: BinaryMessenger) {
        // The application context is captured so the handler does not keep an activity alive.
        val appContext = context.applicationContext
        MethodChannel(messenger, "com.dortelix.valmerex/recording_battery").setMethodCallHandler { call, result ->
            if (call.method != "isIgnoringBatteryOptimizations") {
                result.notImplemented()
                return@setMethodCallHandler
            }
            try {
                // A null or unexpected service object is reported as "unavailable" rather than
                // crashing.
                val powerManager = appContext.getSystemService(Context.POWER_SERVICE) as? PowerManager
                if (powerManager == null) {
                    result.error("unavailable", "PowerManager unavailable", null)
                    return@setMethodCallHandler
                }
                result.success(powerManager.isIgnoringBatteryOptimizations(appContext.packageName))
            } catch (error: Exception) {
                result.error("query_failed", error.message, null)
            }
        }
    }
}
