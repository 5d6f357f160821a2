package com.dortelix.valmerex

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/**
 * Answers Dart whether the user approved this app's Wi-Fi network suggestions (the ones the Wi-Fi
 * plugin adds for the device hotspot). dispose unbinds the channel.
 */
class WifiSuggestionApprovalBridge(context: Context, messenger: BinaryMessenger) {
    private val appContext = context.applicationContext
    private val channel = MethodChannel(messenger, CHANNEL_NAME)

    init {
        channel.setMethodCallHandler { call, result ->
            if (call.method == "getApprovalStatus") answerApprovalStatus(result) else result.notImplemented()
        }
    }

    /**
     * The system reports the current status to a newly added listener at once; the first report
     * answers Dart and the listener is removed. A status the system cannot give reads "unknown".
     */
    private fun answerApprovalStatus(result: MethodChannel.Result) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            result.success("unsupported")
            return
        }
        val wifiManager = appContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val listener = object : WifiManager.SuggestionUserApprovalStatusListener {
            private var answered = false

            override fun onUserApprovalStatusChange(status: Int) {
                if (answered) return
                answered = true
                wifiManager.removeSuggestionUserApprovalStatusListener(this)
                result.success(statusName(status))
            }
        }
        try {
            wifiManager.addSuggestionUserApprovalStatusListener(ContextCompat.getMainExecutor(appContext), listener)
        } catch (e: Exception) {
            Log.w("WifiSuggestionApproval", "approval status unavailable: ${e.message}")
            listener.onUserApprovalStatusChange(WifiManager.STATUS_SUGGESTION_APPROVAL_UNKNOWN)
        }
    }

    private fun statusName(status: Int): String = when (status) {
        WifiManager.STATUS_SUGGESTION_APPROVAL_PENDING -> "pending"
        WifiManager.STATUS_SUGGESTION_APPROVAL_APPROVED_BY_USER -> "approved_by_user"
        WifiManager.STATUS_SUGGESTION_APPROVAL_REJECTED_BY_USER -> "rejected_by_user"
        WifiManager.STATUS_SUGGESTION_APPROVAL_APPROVED_BY_CARRIER_PRIVILEGE -> "approved_by_carrier_privilege"
        else -> "unknown"
    }

    fun dispose() {
        channel.setMethodCallHandler(null)
    }

    private companion object {
        const val CHANNEL_NAME = "com.dortelix.valmerex/wifi_suggestion_approval"
    }
}
