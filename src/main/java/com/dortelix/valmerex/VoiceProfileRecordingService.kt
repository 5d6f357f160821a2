/*
 * Keeps the process running as a microphone foreground service with an ongoing low-priority
 * notification while the Dart side records a voice profile. Dart starts and stops it through the
 * voice_profile_recording channel that register binds. A null intent, a failed promotion or a
 * system timeout ends the service.
 */
package com.dortelix.valmerex

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

class VoiceProfileRecordingService : Service() {
  companion object {
    private const val TAG = "VoiceProfileFgService"
    const val NOTIFICATION_ID = 3003
    const val CHANNEL_ID = "valmerex_voice_profile"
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

  private val notificationManager: NotificationManager by lazy {
    getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val channel = NotificationChannel(
        CHANNEL_ID,
        getString(R.string.notif_voice_profile_title),
        NotificationManager.IMPORTANCE_LOW
      ).apply {
        description = getString(R.string.notif_voice_profile_text)
        setShowBadge(false)
      }
      notificationManager.createNotificationChannel(channel)
    }
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (intent == null) {
      stopSelf()
      return START_NOT_STICKY
    }
    try {
      if (Build.VERSION.SDK_INT >= 29) {
        startForeground(NOTIFICATION_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
      } else {
        startForeground(NOTIFICATION_ID, buildNotification())
      }
    } catch (e: Exception) {
      Log.w(TAG, "startForeground failed, abort voice profile recording: ${e.javaClass.simpleName} ${e.message}")
      stopSelf()
      return START_NOT_STICKY
    }
    Log.i(TAG, "Voice profile recording foreground service started")
    return START_NOT_STICKY
  }

  override fun onTimeout(startId: Int, fgsType: Int) {
    Log.w(TAG, "voice profile recording foreground service timed out, stopping")
    stopSelf()
  }

  override fun onDestroy() {
    stopForeground(STOP_FOREGROUND_REMOVE)
    notificationManager.cancel(NOTIFICATION_ID)
    super.onDestroy()
  }

  private fun buildNotification(): Notification {
    val openIntent = Intent(this, MainActivity::class.java).apply {
      flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
    }
    val openPendingIntent = PendingIntent.getActivity(
      this,
      0,
      openIntent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    return NotificationCompat.Builder(this, CHANNEL_ID)
      .setContentTitle(getString(R.string.notif_voice_profile_title))
      .setContentText(getString(R.string.notif_voice_profile_text))
      .setSmallIcon(android.R.drawable.ic_btn_speak_now)
      .setContentIntent(openPendingIntent)
      .setOngoing(true)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setCategory(NotificationCompat.CATEGORY_SERVICE)
      .build()
  }
}
