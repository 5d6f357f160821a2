package com.dortelix.valmerex

import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import androidx.core.content.ContextCompat
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/**
 * Keeps the process in the foreground, as a microphone service, while the Dart side records a
 * voice profile. Dart starts and stops it through the channel that register binds.
 */
class VoiceProfileRecordingService : GuardForegroundService(
  tag = "VoiceProfileFgService",
  notificationId = 3003,
  channelId = "valmerex_voice_profile",
  titleRes = R.string.notif_voice_profile_title,
  textRes = R.string.notif_voice_profile_text,
  smallIcon = android.R.drawable.ic_btn_speak_now,
  foregroundServiceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
) {
  companion object {
    const val CHANNEL_NAME = "com.dortelix.valmerex/voice_profile_recording"

    fun register(context: Context, messenger: BinaryMessenger) {
      val appContext = context.applicationContext
      MethodChannel(messenger, CHANNEL_NAME).setMethodCallHandler { call, result ->
        val intent = Intent(appContext, VoiceProfileRecordingService::class.java)
        when (call.method) {
          "start" -> try {
            ContextCompat.startForegroundService(appContext, intent)
            result.success(true)
          } catch (e: Exception) {
            result.error("SERVICE_ERROR", e.message, null)
          }
          "stop" -> {
            appContext.stopService(intent)
            result.success(true)
          }
          else -> result.notImplemented()
        }
      }
    }
  }
}
